/*
 * Holds one player's view of a chess game and carries it over the network. The position stays an
 * encoded string that `tabuleiro` decodes on demand, so `minhaVez` and any board drawing go
 * through `ChessRules.decodificar`. `gravar` and `ler` form one codec and must keep exactly the
 * same field order and the same shifts. Moving, adding or dropping a field in one without the
 * other misaligns every field that follows it.
 */
package com.lanvotro.data.games.chess;

import com.lanvotro.data.Wire;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** What a player sees of a game — already seen from their side of the board. */
public record ChessGameView(
        UUID id,
        UUID adversarioId,
        String adversarioNome,
        String adversarioNumero,
        /** Opponent's profile photo. */
        String adversarioFoto,
        boolean souBrancas,
        /** convite | ativo | fim. */
        String estado,
        boolean euConvidei,
        String posicao, // posição codificada (ChessRules.decodificar)
        List<String> lances, // lances em SAN
        int resultado,
        String motivo,
        int msBrancas,
        int msPretas,
        int ultimoDe, // índice 0..63, -1 sem lance anterior (destacar no tabuleiro)
        int ultimoPara,
        int segundosParaResponder,
        boolean empateOferecidoPorMim,
        boolean empateOferecidoPraMim,
        /** Rating change for this player. */
        int deltaRating
) {
    /**
     * The values `estado` takes. `emAndamento` and `acabou` compare against these with `equals`,
     * so any other string counts as neither.
     */
    public static final String CONVITE = "convite";
    public static final String ATIVO = "ativo";
    public static final String FIM = "fim";

    /**
     * Caps the move list on both sides of the codec; a game longer than 600 moves reaches the
     * client without its later moves.
     */
    public static final int TETO_LANCES = 600;

    public ChessRules.Posicao tabuleiro() {
        return ChessRules.decodificar(posicao);
    }

    public boolean emAndamento() {
        return ATIVO.equals(estado);
    }

    public boolean acabou() {
        return FIM.equals(estado);
    }

    /**
     * Decodes the whole position on each call. It is true only while the state is `ativo` and the
     * side to move matches `souBrancas`.
     */
    public boolean minhaVez() {
        return emAndamento() && tabuleiro().vezDasBrancas() == souBrancas;

    }

    /** +1 venci, -1 perdi, 0 empate. Só vale encerrado. */
    public int meuPlacar() {
        // Result codes: 3 is a draw, 1 is a white win, 2 is a black win. Any other code also
        // yields 0, so a 0 here means a draw only once `acabou()` is true.
        if (resultado == 3) return 0; // empate
        if (resultado == 1) return souBrancas ? 1 : -1; // brancas venceram
        if (resultado == 2) return souBrancas ? -1 : 1; // pretas venceram
        return 0;
    }

    // =====================================================
    // Rede.
    // =====================================================

    private static final int TETO_NOME = 32;
    private static final int TETO_NUMERO = 16;
    private static final int TETO_FOTO = 8 * 1024;
    private static final int TETO_POSICAO = 96;
    private static final int TETO_SAN = 10;
    private static final int TETO_MOTIVO = 32;

    public static final StreamCodec<RegistryFriendlyByteBuf, ChessGameView> STREAM_CODEC =
            StreamCodec.of(ChessGameView::gravar, ChessGameView::ler);

    private static void gravar(RegistryFriendlyByteBuf b, ChessGameView v) {
        Wire.id(b, v.id());
        Wire.id(b, v.adversarioId());
        Wire.txt(b, v.adversarioNome(), TETO_NOME);
        Wire.txt(b, v.adversarioNumero(), TETO_NUMERO);
        Wire.txt(b, v.adversarioFoto(), TETO_FOTO);
        b.writeBoolean(v.souBrancas());
        Wire.txt(b, v.estado(), 12);
        b.writeBoolean(v.euConvidei());
        Wire.txt(b, v.posicao(), TETO_POSICAO);
        // The count is capped with the same `min` as the loop below, so the reader gets exactly as
        // many strings as the count says.
        b.writeVarInt(Math.min(TETO_LANCES, v.lances().size()));
        for (int i = 0; i < Math.min(TETO_LANCES, v.lances().size()); i++)
            Wire.txt(b, v.lances().get(i), TETO_SAN);
        b.writeVarInt(v.resultado());
        Wire.txt(b, v.motivo(), TETO_MOTIVO);
        // Clocks are clamped to zero before writing, so a negative remaining time arrives as 0.
        b.writeVarInt(Math.max(0, v.msBrancas()));
        b.writeVarInt(Math.max(0, v.msPretas()));
        // -1 = sem destaque; deslocado em 1 para ficar não negativo
        b.writeVarInt(v.ultimoDe() + 1);
        b.writeVarInt(v.ultimoPara() + 1);
        b.writeVarInt(Math.max(0, v.segundosParaResponder()));
        b.writeBoolean(v.empateOferecidoPorMim());
        b.writeBoolean(v.empateOferecidoPraMim());
        // The 1000 offset keeps rating changes down to -1000 non-negative. For example, -15 is
        // sent as 985 and read back as -15.
        b.writeVarInt(v.deltaRating() + 1000); // deslocado em 1000
    }

    private static ChessGameView ler(RegistryFriendlyByteBuf b) {
        UUID id = Wire.id(b);
        UUID advId = Wire.id(b);
        String nome = Wire.txt(b, TETO_NOME);
        String numero = Wire.txt(b, TETO_NUMERO);
        String foto = Wire.txt(b, TETO_FOTO);
        boolean brancas = b.readBoolean();
        String estado = Wire.txt(b, 12);
        boolean euConvidei = b.readBoolean();
        String posicao = Wire.txt(b, TETO_POSICAO);
        // The reader applies the cap again, so a count above 600 in the buffer reads only 600
        // strings.
        int qtd = Math.min(TETO_LANCES, b.readVarInt());
        List<String> lances = new ArrayList<>(Math.max(0, qtd));
        for (int i = 0; i < qtd; i++) lances.add(Wire.txt(b, TETO_SAN));
        int resultado = b.readVarInt();
        String motivo = Wire.txt(b, TETO_MOTIVO);
        // Java evaluates arguments left to right, so these inline reads consume the clocks,
        // squares, seconds, draw flags and rating delta in the order `gravar` wrote them.
        return new ChessGameView(id, advId, nome, numero, foto, brancas, estado, euConvidei,
                posicao, lances, resultado, motivo, b.readVarInt(), b.readVarInt(),
                b.readVarInt() - 1, b.readVarInt() - 1, b.readVarInt(),
                b.readBoolean(), b.readBoolean(), b.readVarInt() - 1000);
    }
}
