package fab.celular.gui;

import net.minecraft.class_332;

/**
 * Tiny hand-drawn status-bar icons for the phone's small top bar.
 *
 * <p>All glyphs use only solid fills — no font glyphs, no atlas dependencies.
 */
public final class Glyphs {

    private Glyphs() {}

    /**
     * Four ascending bars — signal strength. {@code forca} is 0..4 (how
     * many bars to leave bright; the rest render faint).
     *
     * @param g       the gui graphics context
     * @param x       left edge of the glyph
     * @param y       top edge of the glyph
     * @param glifCor bright color for filled bars
     * @param forca   number of bars to draw bright (0..4)
     */
    public static void drawSignal(class_332 g, int x, int y, int glifCor, int forca) {
        // The mask keeps RGB and forces alpha to 0x40. For example, 0xFFFFFFFF becomes 0x40FFFFFF.
        int faixa = glifCor & 0x40FFFFFF;  // not-yet-filled bars, faint version
        for (int i = 0; i < 4; i++) {
            int h = (i + 1);
            // The bars share a bottom edge at y+4, with heights from 1 to 4 px.
            int by = y + 4 - h;
            g.method_25294(x + i, by, x + i + 1, by + h, i < forca ? glifCor : faixa);
        }
    }

    /**
     * Wi-Fi glyph: four segments, each drawn once {@code forca} reaches its
     * threshold (0..3).
     */
    public static void drawWifi(class_332 g, int x, int y, int glifCor, int forca) {
        // Each segment: {force_threshold, x1, y1, x2, y2}
        int[][] arcs = {
                {3, 0, 0, 4, 1},
                {2, 1, 1, 3, 2},
                {1, 1, 3, 3, 4},
                {0, 2, 3, 3, 4},
        };
        // Each segment is drawn once forca reaches its threshold, so any forca of 0 or more draws
        // at least the smallest segment. A forca of 3 or more shows all four.
        for (int[] s : arcs) {
            if (forca >= s[0]) g.method_25294(x + s[1], y + s[2], x + s[3], y + s[4], glifCor);
        }
    }

    /**
     * Battery outline with a fill level. 7×3 px. {@code nivel} is 0..100.
     * The terminal nub sits on the right edge.
     */
    public static void drawBattery(class_332 g, int x, int y, int glifCor, int nivel) {
        // Body: 0-6 wide × 0-3 tall, then a 1-px nub on the right.
        g.method_25294(x,     y,     x + 6, y + 1, glifCor);  // top
        // The body rows are y and y+2, which leaves only row y+1 as the interior.
        g.method_25294(x,     y + 2, x + 6, y + 3, glifCor);  // bottom
        g.method_25294(x,     y,     x + 1, y + 3, glifCor);  // left
        g.method_25294(x + 5, y,     x + 6, y + 3, glifCor);  // right
        g.method_25294(x + 6, y + 1, x + 7, y + 2, glifCor);  // nub

        // Interior fill: up to 4 px wide for the body (x+1..x+5).
        int cargaPx = Math.max(0, Math.min(nivel, 100)) * 4 / 100;
        g.method_25294(x + 1, y + 1, x + 1 + cargaPx, y + 2, glifCor);
    }
}
