package fab.celular.data.games.chess;

import java.util.List;

/**
 * Problema do dia: posição curada em FEN + mate em 1 (a dica aponta o motivo). O dia
 * do calendário escolhe o problema.
 */
public final class ChessPuzzles {
    public record Puzzle(String fen, String dica) {
    }

    // posições com mate em 1 para as brancas
    public static final List<Puzzle> TODOS = List.of(
            new Puzzle("6k1/5ppp/8/8/8/8/8/R6K w -", "Back-rank mate: the rook enters the empty rank."),
            new Puzzle("7k/8/6K1/8/8/8/Q7/8 w -", "Queen to the back rank; the white king covers the escape."),
            new Puzzle("r1bqkbnr/pppp1ppp/2n5/4p3/2B1P3/5Q2/PPPP1PPP/RNB1K1NR w KQkq",
                    "Scholar's mate: f7 is the opening's weak square."),
            new Puzzle("6rk/6pp/8/6N1/8/8/8/6K1 w -", "Smothered mate: the king is trapped by its own pieces."),
            new Puzzle("6k1/8/6K1/8/8/8/8/R7 w -", "King and rook: the white king boxes it in, the rook mates."),
            new Puzzle("k7/6R1/8/8/8/8/8/4K2R w -", "Ladder mate: one rook cuts off the rank, the other mates."),
            new Puzzle("r4rk1/ppp2ppp/8/7Q/8/3B4/PPP2PPP/R4RK1 w -",
                    "Queen to h7, backed by the bishop on the diagonal."),
            new Puzzle("7k/R7/5N2/8/8/8/8/4K3 w -", "Arabian mate: the knight guards the rook beside the king."),
            new Puzzle("7k/4P3/6K1/8/8/8/8/8 w -", "Promote — the new piece mates on arrival."),
            new Puzzle("6k1/5ppp/8/8/8/8/5PPP/2Q3K1 w -", "The queen alone sweeps the back rank."));

    private ChessPuzzles() {
    }

    public static int indiceDoDia(long diaDoCalendario) {
        // floorMod keeps the index in range even for negative days, so day -1 maps to the last
        // puzzle.
        return Math.floorMod(diaDoCalendario, TODOS.size());
    }

    public static Puzzle doDia(long diaDoCalendario) {
        return TODOS.get(indiceDoDia(diaDoCalendario));
    }

    /**
     * FEN truncado (só peças + vez + roques — sem en-passant/contadores) vira a
     * Posicao do motor. Campos faltantes assumem padrão: sem en-passant, sem relógio.
     */
    public static ChessRules.Posicao posicao(Puzzle puzzle) {
        String[] partes = puzzle.fen().split(" ");
        // A FEN needs at least the pieces, side to move and castling fields, and anything shorter
        // falls back to the starting position.
        if (partes.length < 3) {
            return ChessRules.inicial();
        }
        StringBuilder tabuleiro = new StringBuilder(64);
        for (String fileira : partes[0].split("/")) {
            for (int i = 0; i < fileira.length(); i++) {
                char c = fileira.charAt(i);
                if (c >= '1' && c <= '8') {
                    // A digit expands to that many '.' empty squares, so "6k1" becomes six dots,
                    // then k, then one dot.
                    tabuleiro.append(String.valueOf('.').repeat(c - '0'));
                } else {
                    tabuleiro.append(c);
                }
            }
        }
        // Only a board of exactly 64 squares is accepted, and rows that are too long or too short
        // are rejected as a whole.
        if (tabuleiro.length() != 64) {
            return ChessRules.inicial(); // FEN malformado: volta à posição inicial
        }
        String roques = "-".equals(partes[2]) ? "" : partes[2];
        // There is no en-passant square (-1), the clock is 0 and the move number is 1, and any
        // side other than "w" means Black to move.
        return new ChessRules.Posicao(tabuleiro.toString(), "w".equals(partes[1]), roques, -1, 0, 1);
    }

    /** O mate em 1 daquela posição (aplicando-o, ehMate dá true); null se não houver. */
    public static ChessRules.Lance solucao(Puzzle puzzle) {
        ChessRules.Posicao pos = posicao(puzzle);
        // This returns the first mating move in the order legais gives, or null if the position
        // has no mate in 1.
        for (ChessRules.Lance lance : ChessRules.legais(pos)) {
            if (ehMate(ChessRules.aplicar(pos, lance))) {
                return lance;
            }
        }
        return null;
    }

    /** Mate confirmado pelas regras. */
    public static boolean ehMate(ChessRules.Posicao depois) {
        return ChessRules.avaliar(depois, 1, true) == ChessRules.Fim.XEQUE_MATE;
    }
}
