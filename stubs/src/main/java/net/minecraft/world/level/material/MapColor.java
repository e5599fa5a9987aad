// Stand-in for the Minecraft 1.21.1 class net.minecraft.world.level.material.MapColor (packed id = base * 4 + brightness; its own spread palette).
package net.minecraft.world.level.material;

public class MapColor {
    private static final MapColor[] MATERIAL_COLORS = new MapColor[64];
    private static final int[] BRIGHTNESS = {180, 220, 255, 135};

    static {
        for (int id = 1; id < 62; id++) {
            // Greys first, then hues at three saturation/value steps.
            int rgb;
            if (id <= 7) {
                int v = 255 * (id - 1) / 6;
                rgb = v << 16 | v << 8 | v;
            } else {
                int step = id - 8;
                float hue = (step % 18) / 18.0F;
                float saturation = step < 18 ? 0.85F : step < 36 ? 0.5F : 0.9F;
                float value = step < 18 ? 0.9F : step < 36 ? 0.85F : 0.5F;
                rgb = java.awt.Color.HSBtoRGB(hue, saturation, value) & 0xFFFFFF;
            }
            new MapColor(id, rgb);
        }
    }

    public final int col;
    public final int id;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
        MATERIAL_COLORS[id] = this;
    }

    /** ARGB of a packed colour (base id * 4 + brightness); base 0 is transparent. */
    public static int getColorFromPackedId(int packedId) {
        int id = packedId >> 2;
        int brightness = BRIGHTNESS[packedId & 3];
        MapColor color = MATERIAL_COLORS[id];
        if (color == null || color.id == 0) {
            return 0;
        }
        int r = (color.col >> 16 & 255) * brightness / 255;
        int g = (color.col >> 8 & 255) * brightness / 255;
        int b = (color.col & 255) * brightness / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }
}
