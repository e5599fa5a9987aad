package com.lanvotro.data.games.chess;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Opponent for solo games: scores each legal move one ply deep and picks randomly
 * among the best ones.
 */
public final class ChessBot {

    /** Approximate material value. */
    private static final int[] VALOR = {100, 320, 330, 500, 900, 0};
    private static final String TIPOS = "PNBRQK";

    /**
     * One shared generator drives both the tie-break pick and the small noise added to each score.
     */
    private static final Random SORTE = new Random();

    private ChessBot() {}

    public static ChessRules.Lance escolher(ChessRules.Posicao p) {
        List<ChessRules.Lance> legais = ChessRules.legais(p);
        // Null means the side to move has no legal move (mate or stalemate); callers must handle
        // it.
        if (legais.isEmpty()) return null;

        List<ChessRules.Lance> melhores = new ArrayList<>(4);
        int melhorNota = Integer.MIN_VALUE;
        for (ChessRules.Lance lance : legais) {
            int nota = notaDe(p, lance);
            if (nota > melhorNota) {
                melhorNota = nota;
                melhores.clear();
                melhores.add(lance);
            } else if (nota == melhorNota) {
                melhores.add(lance);
            }
        }
        // Empates dentro da mesma nota o jogo varia de partida para partida.
        return melhores.get(SORTE.nextInt(melhores.size()));
    }

    private static int notaDe(ChessRules.Posicao antes, ChessRules.Lance lance) {
        ChessRules.Posicao depois = ChessRules.aplicar(antes, lance);
        boolean xeque = ChessRules.emXeque(depois.tabuleiro(), depois.vezDasBrancas());
        // Mate outranks any material gain, since the highest ordinary score stays far below a
        // million.
        if (xeque && ChessRules.legais(depois).isEmpty()) return 1_000_000; // matei

        int nota = valor(antes.em(lance.para())); // ganho material
        // A promotion counts the new piece minus the pawn that disappears, so a queen adds 800.
        if (lance.promocao() != 0) nota += valor(lance.promocao()) - VALOR[0];
        if (xeque) nota += 60;
        nota += centralidade(lance.para()) * 4;

        // Leaving the opponent without legal moves and not in check gives away a draw.
        if (!xeque && ChessRules.legais(depois).isEmpty()) nota -= 500; // afogado
        // The 0..11 noise only reorders moves whose scores are within 11 of each other; material
        // differences are always larger.
        return nota + SORTE.nextInt(12); // sal mínimo
    }

    private static int valor(char peca) {
        if (peca == '.') return 0;
        int i = TIPOS.indexOf(Character.toUpperCase(peca));
        return i < 0 ? 0 : VALOR[i];
    }

    private static int centralidade(int casa) {
        int l = casa >> 3;
        int c = casa & 7;
        // Ranges from 3 on the four central squares down to 0 on the edge. Example: square 27 (row
        // 3, column 3) gives 3 - 1/2 = 3.
        return 3 - Math.max(Math.abs(l * 2 - 7), Math.abs(c * 2 - 7)) / 2;
    }
}
