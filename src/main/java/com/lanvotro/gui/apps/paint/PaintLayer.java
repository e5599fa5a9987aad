package com.lanvotro.gui.apps.paint;

import java.util.Arrays;

/**
 * Uma camada da tela do Paint: a grade de 64x64 pixels mais o estado que o
 * painel de camadas manipula.
 */
public final class PaintLayer {

    /**
     * Pixels are stored row-major, so pixel (x, y) lives at index y * W + x; with W = 64, (3, 2)
     * is index 131.
     */
    public static final int W = 64;
    public static final int H = 64;
    public static final int LEN = W * H;

    /** As variantes de mescla que a tela sabe compor. */
    public enum BlendMode {
        NORMAL("Norm"),
        MULTIPLY("Mult"),
        ADD("Add"),
        SCREEN("Scr");

        public final String label;

        BlendMode(String label) {
            this.label = label;
        }
    }

    public String name;
    public boolean visible = true;
    public boolean locked = false;
    public int opacity = 255;
    public BlendMode blend = BlendMode.NORMAL;
    public int[] pixels = new int[LEN];

    public PaintLayer(String name) {
        this.name = name;
    }

    /**
     * Deep copy: the pixel array is cloned, so edits to the copy never reach this layer's pixels.
     */
    public PaintLayer copy() {
        PaintLayer out = new PaintLayer(name);
        out.visible = visible;
        out.locked = locked;
        out.opacity = opacity;
        out.blend = blend;
        out.pixels = pixels.clone();
        return out;
    }

    public void clear() {
        Arrays.fill(pixels, 0);
    }

    /**
     * Reads outside the 64x64 grid return 0 rather than throwing, so callers may probe past the
     * edges.
     */
    public int getPixel(int x, int y) {
        return dentro(x, y) ? pixels[y * W + x] : 0;
    }

    /**
     * Writes outside the grid are silently dropped.
     */
    public void setPixel(int x, int y, int c) {
        if (dentro(x, y)) {
            pixels[y * W + x] = c;
        }
    }

    static boolean dentro(int x, int y) {
        return x >= 0 && x < W && y >= 0 && y < H;
    }
}
