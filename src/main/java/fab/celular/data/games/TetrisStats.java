package fab.celular.data.games;

import net.minecraft.class_2487;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Placar persistente do Tetris: pontos da última partida, recorde, número de
 * partidas e total de linhas.
 */
public record TetrisStats(int score, int highScore, int gamesPlayed, int linesCleared) {

    public static final TetrisStats EMPTY = new TetrisStats(0, 0, 0, 0);

    // Teto anti-fraude: a pontuação é declarada pelo aparelho, então não pode passar
    // de um limite plausível (e o recorde idem).
    private static final int MAX_PONTOS = 100_000;
    private static final int MAX_LINHAS = 100;

    public static final class_9139<class_9129, TetrisStats> STREAM_CODEC =
            class_9139.method_56437(
                    (buf, value) -> {
                        // Writes are varints in the fixed order score, high score, games, lines,
                        // and the reader must consume them in that same order.
                        buf.method_10804(value.score());
                        buf.method_10804(value.highScore());
                        buf.method_10804(value.gamesPlayed());
                        buf.method_10804(value.linesCleared());
                    },
                    buf -> new TetrisStats(buf.method_10816(), buf.method_10816(), buf.method_10816(), buf.method_10816())
            );

    public static TetrisStats load(class_2487 tag) {
        // Missing keys read as 0, and negative stored values are raised to 0, so a hand-edited tag
        // cannot leave negatives.
        return new TetrisStats(Math.max(0, tag.method_10550("pts")), Math.max(0, tag.method_10550("recorde")),
                Math.max(0, tag.method_10550("partidas")), Math.max(0, tag.method_10550("linhas")));
    }

    public class_2487 save() {
        class_2487 tag = new class_2487();
        tag.method_10569("pts", score);
        tag.method_10569("recorde", highScore);
        tag.method_10569("partidas", gamesPlayed);
        tag.method_10569("linhas", linesCleared);
        return tag;
    }

    /**
     * Registra uma partida encerrada. A pontuação vem do aparelho, então é sanitizada
     * com um teto plausível — linhas limitadas e pontos relacionados às linhas.
     */
    public TetrisStats submit(int submittedScore, int submittedLines) {
        // Negative line counts become 0 and large ones become MAX_LINHAS, so linesCleared can rise
        // by at most 100 per game.
        int lines = Math.max(0, Math.min(MAX_LINHAS, submittedLines));
        // The claimed score is clamped to [0, min(MAX_PONTOS, ceiling for those lines)], and the
        // high score only ever grows.
        int claimed = Math.max(0, Math.min(Math.min(MAX_PONTOS, tetoPlausivel(lines)), submittedScore));
        return new TetrisStats(claimed, Math.max(highScore, claimed),
                gamesPlayed + 1, linesCleared + lines);
    }

    /** Pontuação máxima plausível dado o nº de linhas. */
    private static int tetoPlausivel(int lines) {
        // Worked example: 0 lines caps at 1000, 4 lines at 1000+1600+1000 = 3600, and 100 lines at
        // 1_025_000, so MAX_PONTOS becomes the real cap.
        return 1000 + lines * lines * 100 + lines * 250;
    }
}
