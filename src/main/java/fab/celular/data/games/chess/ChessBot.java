package fab.celular.data.games.chess;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Adversário simples do xadrez: escolhe o "melhor" lance por uma heurística
 * (material, promoção, xeque, mate, centralidade e evitar afogamento) com um toque de
 * variação para não repetir o mesmo jogo. Não é um motor de verdade.
 */
public final class ChessBot {
    // P N B R Q K
    private static final int[] VALOR = {100, 320, 330, 500, 900, 0};
    private static final String TIPOS = "PNBRQK";
    private static final Random SORTE = new Random();

    private ChessBot() {
    }

    /**
     * Escolhe um dos lances legais de maior nota, sorteando entre os empatados;
     * null quando não há lance legal.
     */
    public static ChessRules.Lance escolher(ChessRules.Posicao p) {
        List<ChessRules.Lance> opcoes = ChessRules.legais(p);
        if (opcoes.isEmpty()) {
            return null;
        }
        List<ChessRules.Lance> melhores = new ArrayList<>(4);
        int melhor = Integer.MIN_VALUE;
        for (ChessRules.Lance candidato : opcoes) {
            int nota = notaDe(p, candidato);
            if (nota > melhor) {
                melhor = nota;
                melhores.clear();
                melhores.add(candidato);
            } else if (nota == melhor) {
                melhores.add(candidato);
            }
        }
        // melhores is never empty here, because the first option always beats Integer.MIN_VALUE.
        return melhores.get(SORTE.nextInt(melhores.size()));
    }

    /** Nota heurística de um lance, com um pouco de ruído aleatório. */
    private static int notaDe(ChessRules.Posicao antes, ChessRules.Lance lance) {
        ChessRules.Posicao depois = ChessRules.aplicar(antes, lance);
        boolean deuXeque = ChessRules.emXeque(depois.tabuleiro(), depois.vezDasBrancas());
        // After the move it is the opponent's turn, so this check is on the side that just got
        // mated or checked.
        if (deuXeque && ChessRules.legais(depois).isEmpty()) {
            return 1_000_000; // xeque-mate: não tem o que pensar
        }
        // Captured material is whatever stood on the target square beforehand, with an empty
        // square worth 0.
        int nota = valor(antes.em(lance.para()));
        if (lance.promocao() != '\0') {
            // Promotion gains the new piece's value minus the pawn it replaces, for example +800
            // for a queen.
            nota += valor(lance.promocao()) - VALOR[0];
        }
        if (deuXeque) {
            nota += 60;
        }
        nota += centralidade(lance.para()) * 4;
        if (!deuXeque && ChessRules.legais(depois).isEmpty()) {
            nota -= 500; // afogamento sem querer é a pior entrega
        }
        // A random 0..11 breaks near-ties between moves of similar value, and since notaDe runs
        // once per move, the draw can change the winner.
        return nota + SORTE.nextInt(12);
    }

    private static int valor(char piece) {
        if (piece == '.') {
            return 0;
        }
        int idx = TIPOS.indexOf(Character.toUpperCase(piece));
        return idx < 0 ? 0 : VALOR[idx];
    }

    /** 0 (borda) a 3 (meio): empurra as peças para o centro. */
    private static int centralidade(int casa) {
        int rank = casa >> 3;
        int arquivo = casa & 7;
        // Worked example: a corner square (0) gives max(7,7)/2 = 3, so the result is 0, while d4
        // (27) gives max(1,1)/2 = 0, so the result is 3.
        return 3 - Math.max(Math.abs(rank * 2 - 7), Math.abs(arquivo * 2 - 7)) / 2;
    }
}
