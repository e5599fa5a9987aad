/*
 * Keeps a fixed list of mate-in-one puzzles, and a calendar day number selects one of them.
 * `posicao` expands the puzzle's shortened FEN into the 64-character board string that
 * `ChessRules.Posicao` uses. `solucao` tries each legal move from that position and returns the
 * first one that `ehMate` accepts.
 */
package com.lanvotro.data.games.chess;

import java.util.List;

/** The puzzle of the day. All mates in one. */
public final class ChessPuzzles {

    /** Shortened FEN: board, side to move and castling field. */
    public record Puzzle(String fen, String dica) {}

    public static final List<Puzzle> TODOS = List.of(
            new Puzzle("6k1/5ppp/8/8/8/8/8/R6K w -", "Back-rank mate: the rook enters the empty rank."),
            new Puzzle("7k/8/6K1/8/8/8/Q7/8 w -", "Queen to the back rank; the white king covers the escape."),
            new Puzzle("r1bqkbnr/pppp1ppp/2n5/4p3/2B1P3/5Q2/PPPP1PPP/RNB1K1NR w KQkq",
                    "Scholar's mate: f7 is the opening's weak square."),
            new Puzzle("6rk/6pp/8/6N1/8/8/8/6K1 w -", "Smothered mate: the king is trapped by its own pieces."),
            new Puzzle("6k1/8/6K1/8/8/8/8/R7 w -", "King and rook: the white king boxes it in, the rook mates."),
            new Puzzle("k7/6R1/8/8/8/8/8/4K2R w -", "Ladder mate: one rook cuts off the rank, the other mates."),
            new Puzzle("r4rk1/ppp2ppp/8/7Q/8/3B4/PPP2PPP/R4RK1 w -", "Queen to h7, backed by the bishop on the diagonal."),
            new Puzzle("7k/R7/5N2/8/8/8/8/4K3 w -", "Arabian mate: the knight guards the rook beside the king."),
            new Puzzle("7k/4P3/6K1/8/8/8/8/8 w -", "Promote — the new piece mates on arrival."),
            new Puzzle("6k1/5ppp/8/8/8/8/5PPP/2Q3K1 w -", "The queen alone sweeps the back rank."));

    private ChessPuzzles() {}

    public static int indiceDoDia(long diaDoCalendario) {
        // `floorMod` keeps the index in 0..9 even for negative days. Day 23 gives 3, and day -1
        // gives 9.
        return Math.floorMod(diaDoCalendario, TODOS.size());
    }

    public static Puzzle doDia(long diaDoCalendario) {
        return TODOS.get(indiceDoDia(diaDoCalendario));
    }

    /** Builds the Posicao from the puzzle's FEN; a malformed FEN gives the initial position. */
    public static ChessRules.Posicao posicao(Puzzle p) {
        // Only three fields are read: board, side to move and castling. Any further fields are
        // ignored.
        String[] partes = p.fen().split(" ");
        if (partes.length < 3) return ChessRules.inicial();
        StringBuilder tab = new StringBuilder(64);
        for (String linha : partes[0].split("/")) {
            for (int i = 0; i < linha.length(); i++) {
                char c = linha.charAt(i);
                // A digit expands to that many empty squares. For example, "6k1" becomes six dots,
                // `k` and one dot, which makes 8 squares.
                if (c >= '1' && c <= '8') tab.append(String.valueOf('.').repeat(c - '0'));
                else tab.append(c);
            }
        }
        // Only the total is checked. A board that does not add up to 64 squares falls back to the
        // initial position, the same as a FEN with fewer than three fields.
        if (tab.length() != 64) return ChessRules.inicial();
        // "-" means no castling rights and is stored as an empty string.
        String roques = "-".equals(partes[2]) ? "" : partes[2];
        // Any side field other than "w" sets black to move.
        return new ChessRules.Posicao(tab.toString(), "w".equals(partes[1]),
                roques, -1, 0, 1);
    }

    /** The mating move, or null if no legal move mates. */
    public static ChessRules.Lance solucao(Puzzle p) {
        ChessRules.Posicao pos = posicao(p);
        // Moves are tried in the order `legais` returns them, so the first mating move found is
        // the one returned.
        for (ChessRules.Lance lance : ChessRules.legais(pos))
            if (ehMate(ChessRules.aplicar(pos, lance))) return lance;
        return null;
    }

    public static boolean ehMate(ChessRules.Posicao depois) {
        return ChessRules.avaliar(depois, 1, true)
                == ChessRules.Fim.XEQUE_MATE;
    }
}
