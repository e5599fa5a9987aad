package fab.celular.gui;

import net.minecraft.class_1011;

/**
 * Quantizes an image onto the {@link ColorPalette}, producing one palette character per pixel.
 *
 * <p>Pixels map to the nearest palette color by squared Euclidean distance on the RGB channels.
 * A pixel equal to the previously encoded pixel reuses the same character instead of searching
 * the palette again.
 *
 * <p>The output is written row by row, left to right. Pure: no GPU, no filesystem.
 */
public final class PaletteEncoder {
    private PaletteEncoder() {}

    /**
     * Encodes {@code image} as a palette-index string, flipped vertically.
     *
     * @param image  source pixels
     * @param width  pixel columns in the produced string
     * @param height pixel rows in the produced string
     * @return {@code width * height} palette characters, row by row
     */
    public static String encode(class_1011 image, int width, int height) {
        return encode(image, width, height, true);
    }

    /**
     * Encodes {@code image} as a palette-index string.
     *
     * @param image        source pixels, read in ABGR order; alpha is ignored when picking a color
     * @param width        pixel columns in the produced string
     * @param height       pixel rows in the produced string
     * @param flipVertical whether to read the image rows bottom to top
     * @return {@code width * height} palette characters, row by row
     */
    public static String encode(class_1011 image, int width, int height, boolean flipVertical) {
        char[] out = new char[width * height];
        int n = 0;
        int lastColor = 0;
        char lastHex = 0;
        boolean hasLast = false;

        for (int y = 0; y < height; y++) {
            // With the flip on, output row 0 comes from the image's bottom row.
            int sy = flipVertical ? (height - 1 - y) : y;
            for (int x = 0; x < width; x++) {
                int abgr = image.method_4315(x, sy);
                // Runs of identical pixels, alpha included, reuse the last character and skip the
                // palette search.
                if (hasLast && abgr == lastColor) {
                    out[n++] = lastHex;
                } else {
                    int r = abgr & 0xFF;
                    // ABGR layout: red is in the low byte and blue in bits 16-23. This is the
                    // reverse of the palette's ARGB ints.
                    int g = (abgr >>> 8) & 0xFF;
                    int b = (abgr >>> 16) & 0xFF;
                    char hex = ColorPalette.hexOf(nearest(r, g, b));
                    out[n++] = hex;
                    lastColor = abgr;
                    lastHex = hex;
                    hasLast = true;
                }
            }
        }
        return new String(out);
    }

    /** Palette channels and squared norms, precomputed for the nearest-color search. */
    private static final int N = ColorPalette.count();
    /**
     * Caches each palette color's channels and |c|² once, so the search avoids per-pixel
     * unpacking.
     */
    private static final int[] CANAL_R = new int[N], CANAL_G = new int[N], CANAL_B = new int[N], NORMA = new int[N];
    static {
        for (int k = 0; k < N; k++) {
            int c = ColorPalette.colorOf(k);
            int r = (c >>> 16) & 0xFF, g = (c >>> 8) & 0xFF, b = c & 0xFF;
            CANAL_R[k] = r; CANAL_G[k] = g; CANAL_B[k] = b; NORMA[k] = r * r + g * g + b * b;
        }
    }

    /**
     * Nearest palette color. Maximizing {@code 2 * dot - norm} ranks candidates like minimizing the
     * squared distance; on ties the lower index wins.
     */
    private static int nearest(int r, int g, int b) {
        int best = 0;
        int bestScore = Integer.MIN_VALUE;
        for (int k = 0; k < N; k++) {
            // |p-c|² = |p|² - 2p·c + |c|². Since |p|² is the same for every candidate, maximizing
            // 2p·c - |c|² picks the nearest. The values stay below 400,000, so there is no
            // overflow.
            int score = 2 * (r * CANAL_R[k] + g * CANAL_G[k] + b * CANAL_B[k]) - NORMA[k];
            // A strict comparison keeps the first of any tied candidates.
            if (score > bestScore) {
                bestScore = score;
                best = k;
            }
        }
        return best;
    }
}
