package fab.celular.data.games.chess;

import fab.celular.data.Wire;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * O que o servidor manda pro celular sobre o xadrez: o seu rating, o seu
 * placar, até {@value #TETO_PARTIDAS} partidas e um aviso.
 *
 * @param aviso           o texto do aviso, até {@value #TETO_AVISO} caracteres
 * @param ratingsDaAgenda ratings conhecidos, no formato
 *                        {@code uuid=rating;uuid=rating}
 */
public record ChessView(int rating, int vitorias, int derrotas, int empates,
                        List<ChessGameView> partidas, int avisoSeq, String aviso,
                        String ratingsDaAgenda) {

    /** Rating de gente que ainda não jogou uma partida sequer. */
    public static final int RATING_INICIAL = 1200;

    /**
     * The same limits are used on both sides of the codec, so the writer and the reader agree.
     */
    public static final int TETO_PARTIDAS = 16;
    private static final int TETO_AVISO = 96;

    /**
     * Limit on the text size of ratingsDaAgenda, passed to Wire.txt.
     */
    public static final int TETO_RATINGS = 2816;

    public static final ChessView EMPTY = new ChessView(RATING_INICIAL, 0, 0, 0,
            List.of(), 0, "", "");

    public static final class_9139<class_9129, ChessView> STREAM_CODEC =
            class_9139.<class_9129, ChessView>method_56437(
                    (buf, v) -> {
                        // Field order here must match the reading order in the decoder below.
                        buf.method_10804(v.rating());
                        buf.method_10804(v.vitorias());
                        buf.method_10804(v.derrotas());
                        buf.method_10804(v.empates());
                        Wire.lista(buf, v.partidas(), TETO_PARTIDAS, ChessGameView.STREAM_CODEC);
                        buf.method_10804(v.avisoSeq());
                        Wire.txt(buf, v.aviso(), TETO_AVISO);
                        Wire.txt(buf, v.ratingsDaAgenda(), TETO_RATINGS);
                    },
                    buf -> new ChessView(buf.method_10816(), buf.method_10816(), buf.method_10816(), buf.method_10816(),
                            Wire.lista(buf, TETO_PARTIDAS, ChessGameView.STREAM_CODEC), buf.method_10816(),
                            Wire.txt(buf, TETO_AVISO), Wire.txt(buf, TETO_RATINGS)));

    /** Vitórias, derrotas e empates somados. */
    public int partidasJogadas() {
        return vitorias + derrotas + empates;
    }

    /**
     * O rating de um jogador segundo {@code ratingsDaAgenda}. Ausente, ilegível
     * ou sem jogador, é {@link #RATING_INICIAL}.
     */
    public int ratingDe(UUID quem) {
        if (quem == null || ratingsDaAgenda.isEmpty()) return RATING_INICIAL;
        String alvo = quem.toString();
        // The "=" is part of the search, so the search only matches a UUID followed by its rating.
        // For example, "u1=1500;u2=1300" finds 1300 for u2.
        int corte = ratingsDaAgenda.indexOf(alvo + "=");
        if (corte < 0) return RATING_INICIAL;
        int inicio = corte + alvo.length() + 1;
        // The last entry has no ';' after it, so -1 means read to the end of the string.
        int fim = ratingsDaAgenda.indexOf(';', inicio);
        try {
            return Integer.parseInt(ratingsDaAgenda.substring(inicio, fim < 0 ? ratingsDaAgenda.length() : fim));
        } catch (NumberFormatException torto) {
            return RATING_INICIAL;
        }
    }
}
