package fab.celular.data.games.chess;

import fab.celular.data.Wire;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Recorte de uma partida pra UMA das pontas (as cores e "quem convidou" variam).
 * Serve de convite, de partida em andamento e de registro.
 * A lista de lances é limitada a TETO_LANCES no pacote.
 */
public record ChessGameView(UUID id, UUID adversarioId, String adversarioNome, String adversarioNumero,
                            String adversarioFoto, boolean souBrancas, String estado, boolean euConvidei,
                            String posicao, List<String> lances, int resultado, String motivo,
                            int msBrancas, int msPretas, int ultimoDe, int ultimoPara,
                            int segundosParaResponder, boolean empateOferecidoPorMim,
                            boolean empateOferecidoPraMim, int deltaRating) {

    public static final String CONVITE = "convite";
    public static final String ATIVO = "ativo";
    public static final String FIM = "fim";
    /** Máximo de lances gravados e lidos no pacote. */
    public static final int TETO_LANCES = 600;

    // tetos de tamanho dos textos na codificação
    private static final int TETO_NOME = 32;
    private static final int TETO_NUMERO = 16;
    private static final int TETO_FOTO = 8 * 1024;
    private static final int TETO_POSICAO = 96;
    private static final int TETO_SAN = 10;
    private static final int TETO_MOTIVO = 32;

    public ChessRules.Posicao tabuleiro() {
        return ChessRules.decodificar(posicao);
    }

    public boolean emAndamento() {
        return ATIVO.equals(estado);
    }

    public boolean acabou() {
        return FIM.equals(estado);
    }

    /** É a vez DESTA ponta? */
    public boolean minhaVez() {
        // This decodes the FEN every time it is called, and it is always false outside ATIVO.
        return emAndamento() && tabuleiro().vezDasBrancas() == souBrancas;
    }

    /** O que o resultado diz pra esta ponta: 1 vitória, 0 empate, -1 derrota. */
    public int meuPlacar() {
        // 1 = vitória das brancas, 2 = vitória das pretas, 3 = empate
        if (resultado == 3) {
            return 0;
        }
        if (resultado == 1) {
            // Results 1 and 2 are given from the board's point of view and are flipped for this
            // side using souBrancas.
            return souBrancas ? 1 : -1;
        }
        if (resultado == 2) {
            return souBrancas ? -1 : 1;
        }
        // Any other code, such as a game with no result yet, counts as neutral, like a draw.
        return 0;
    }

    public static final class_9139<class_9129, ChessGameView> STREAM_CODEC =
            class_9139.method_56437(ChessGameView::gravar, ChessGameView::ler);

    /**
     * Field order here is the wire format, and ler must read the fields in exactly this sequence.
     */
    private static void gravar(class_9129 buf, ChessGameView v) {
        Wire.id(buf, v.id());
        Wire.id(buf, v.adversarioId());
        Wire.txt(buf, v.adversarioNome(), TETO_NOME);
        Wire.txt(buf, v.adversarioNumero(), TETO_NUMERO);
        Wire.txt(buf, v.adversarioFoto(), TETO_FOTO);
        buf.method_52964(v.souBrancas());
        // The state uses a fixed limit of 12 chars, which holds CONVITE, ATIVO and FIM, and ler
        // must read it with the same limit.
        Wire.txt(buf, v.estado(), 12);
        buf.method_52964(v.euConvidei());
        Wire.txt(buf, v.posicao(), TETO_POSICAO);
        // The count written must equal the number of strings that follow, so the loop below uses
        // the same clamp.
        buf.method_10804(Math.min(TETO_LANCES, v.lances().size()));
        for (int i = 0; i < Math.min(TETO_LANCES, v.lances().size()); i++) {
            Wire.txt(buf, v.lances().get(i), TETO_SAN);
        }
        buf.method_10804(v.resultado());
        Wire.txt(buf, v.motivo(), TETO_MOTIVO);
        buf.method_10804(Math.max(0, v.msBrancas()));
        buf.method_10804(Math.max(0, v.msPretas()));
        // varint não vai abaixo de 0: desloca o -1 de "nada a destacar" em +1
        buf.method_10804(v.ultimoDe() + 1);
        buf.method_10804(v.ultimoPara() + 1);
        buf.method_10804(Math.max(0, v.segundosParaResponder()));
        buf.method_52964(v.empateOferecidoPorMim());
        buf.method_52964(v.empateOferecidoPraMim());
        // The +1000 shift keeps deltas down to -1000 non-negative for the varint, and ler
        // subtracts the same 1000.
        buf.method_10804(v.deltaRating() + 1000); // desloca o delta (que pode ser negativo) em +1000
    }

    private static ChessGameView ler(class_9129 buf) {
        UUID id = Wire.id(buf);
        UUID advId = Wire.id(buf);
        String advNome = Wire.txt(buf, TETO_NOME);
        String advNumero = Wire.txt(buf, TETO_NUMERO);
        String advFoto = Wire.txt(buf, TETO_FOTO);
        boolean souBrancas = buf.readBoolean();
        String estado = Wire.txt(buf, 12);
        boolean euConvidei = buf.readBoolean();
        String posicao = Wire.txt(buf, TETO_POSICAO);
        // The count is clamped on read as well, so a sender cannot make the reader loop beyond
        // TETO_LANCES.
        int n = Math.min(TETO_LANCES, buf.method_10816());
        List<String> lances = new ArrayList<>(Math.max(0, n));
        for (int i = 0; i < n; i++) {
            lances.add(Wire.txt(buf, TETO_SAN));
        }
        return new ChessGameView(id, advId, advNome, advNumero, advFoto, souBrancas, estado, euConvidei,
                posicao, lances, buf.method_10816(), Wire.txt(buf, TETO_MOTIVO), buf.method_10816(), buf.method_10816(),
                buf.method_10816() - 1, buf.method_10816() - 1, buf.method_10816(),
                buf.readBoolean(), buf.readBoolean(), buf.method_10816() - 1000);
    }
}
