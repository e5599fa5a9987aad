package com.lanvotro.gui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Hand-drawn glyphs for the status bar &mdash; signal bars, the Wi-Fi arcs, and
 * the battery. Each glyph is pixel data drawn in the color the caller passes.
 *
 * <p>{@link #drawBattery} takes the battery percent and derives the fill
 * itself.
 */
public final class Glyphs {

    private Glyphs() { }

    /** Signal bars: the first {@code barras} of four drawn solid, the rest faint. */
    public static void drawSignal(GuiGraphics g, int x, int y,
                                   int cor, int barras) {
        // Four ascending bars: 1,2,3,4 px tall.
        int apagada = cor & 0x40FFFFFF;
        for (int i = 0; i < 4; i++) {
            int altura = i + 1;
            // A bar of height i+1 is drawn with its base on row y+4, so all bars share one
            // baseline; a count of 4 or more lights every bar.
            g.fill(x + i, y + 4 - altura, x + i + 1, y + 4,
                    i < barras ? cor : apagada);
        }
    }

    /** Wi-Fi parts: minimum strength, then the rect's x0, y0, x1, y1. */
    private static final int[][] ARCOS_WIFI = {
            {3, 0, 0, 4, 1},   // outer arc
            {2, 1, 1, 3, 2},   // middle arc
            {1, 1, 3, 3, 4},   // inner arc
            {0, 2, 3, 3, 4},   // dot
    };

    /**
     * Wi-Fi arcs: each part is drawn once {@code forca} reaches its minimum
     * strength; the dot is drawn for any non-negative strength.
     */
    public static void drawWifi(GuiGraphics g, int x, int y,
                                 int cor, int forca) {
        for (int[] arco : ARCOS_WIFI) {
            // Strength 3 draws all four parts, strength 0 only the dot, and a negative strength
            // draws nothing.
            if (forca >= arco[0]) {
                g.fill(x + arco[1], y + arco[2], x + arco[3], y + arco[4], cor);
            }
        }
    }

    /** Battery outline segments. */
    private static final int[][] CONTORNO_BATERIA = {
            {0, 0, 6, 1}, {0, 2, 6, 3}, {0, 0, 1, 3},   // body frame
            {5, 0, 6, 3},                               // right side
            {6, 1, 7, 2},                               // the tip
    };

    /** Inner fill cells drawn at 100%. */
    private static final int MIOLO_BATERIA = 4;

    /**
     * Battery outline (body frame and tip) plus a fill sized to the charge:
     * {@code percentage x 4 / 100} cells, with the percentage clamped to
     * {@code 0..100}.
     */
    public static void drawBattery(GuiGraphics g, int x, int y,
                                    int cor, int bateria) {
        for (int[] parte : CONTORNO_BATERIA) {
            g.fill(x + parte[0], y + parte[1], x + parte[2], y + parte[3], cor);
        }

        int porcento = Math.max(0, Math.min(bateria, 100));
        // Integer division rounds down: 49% gives 1 cell and 99% gives 3, so only 100% fills all
        // 4.
        int miolo = porcento * MIOLO_BATERIA / 100;
        g.fill(x + 1, y + 1, x + 1 + miolo, y + 2, cor);
    }
}
