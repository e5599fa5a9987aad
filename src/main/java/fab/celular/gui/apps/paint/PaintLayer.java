package fab.celular.gui.apps.paint;

import java.util.Arrays;

/**
 * Uma camada de pintura: grade 64×64 em ARGB (0 = vazio), com
 * visibilidade, trava, opacidade e modo de mistura. Sem dependência de Minecraft.
 */
public final class PaintLayer {

    public static final int W = 64;
    public static final int H = 64;
    public static final int LEN = W * H;

    /** Como a camada se mistura com as de baixo. */
    public enum BlendMode {
        NORMAL("Norm"),
        MULTIPLY("Mult"),
        ADD("Add"),
        SCREEN("Scr");

        public final String label;

        BlendMode(String label) { this.label = label; }
    }

    public String name;
    public boolean visible = true;
    public boolean locked = false;
    public int opacity = 255;           // 0..255
    public BlendMode blend = BlendMode.NORMAL;
    /**
     * Row-major order, so the index is y*64+x, and cell (3,2) is 131.
     */
    public int[] pixels = new int[LEN]; // um int ARGB por célula

    public PaintLayer(String name) { this.name = name; }

    /** Cópia profunda (usada ao duplicar camadas e nos snapshots). */
    public PaintLayer copy() {
        PaintLayer l = new PaintLayer(this.name);
        l.visible = this.visible;
        l.locked = this.locked;
        l.opacity = this.opacity;
        l.blend = this.blend;
        // The clone keeps copies from sharing pixel data with the original.
        l.pixels = this.pixels.clone();
        return l;
    }

    /** Deixa a camada toda transparente. */
    public void clear() {
        Arrays.fill(pixels, 0);
    }

    public int getPixel(int x, int y) {
        // Reads out of bounds return transparent, and writes out of bounds are ignored.
        return inBounds(x, y) ? pixels[y * W + x] : 0;
    }

    public void setPixel(int x, int y, int argb) {
        if (inBounds(x, y)) pixels[y * W + x] = argb;
    }

    static boolean inBounds(int x, int y) {
        return x >= 0 && x < W && y >= 0 && y < H;
    }
}
