package fab.celular.gui;

import java.util.Arrays;

/**
 * Fixed 16-slot colour palette of the phone's UI, indexed 0..15 and keyed
 * by the hex digits {@code 0}..{@code f}.
 */
public final class ColorPalette {

    /**
     * Exactly 16 entries, one per hex digit in CHAR_DO_SLOT; both arrays must keep the same length
     * and order.
     */
    private static final int[] SLOTS = {
            0xFF202830, // 0
            0xFF6CA0DC, // 1
            0xFF6BA76B, // 2
            0xFFE8C58E, // 3
            0xFFB85C3E, // 4
            0xFF3A7AB8, // 5
            0xFFD9A56B, // 6
            0xFF8E6FB0, // 7
            0xFFE07B3D, // 8
            0xFF7C8794, // 9
            0xFF3C8A6E, // 10
            0xFFB4C95E, // 11
            0xFFC85A8E, // 12
            0xFFB6DAF0, // 13
            0xFFE9D672, // 14
            0xFFF1ECE2  // 15
    };

    /** Fallback when the position is out of range. */
    private static final int NEUTRO = 0xFFA0AAB5;

    /** char ↔ slot conversion table. {@code SLOT_DO_CHAR} is built once at startup from {@link #CHAR_DO_SLOT}. */
    private static final char[] CHAR_DO_SLOT = "0123456789abcdef".toCharArray();
    /**
     * The table covers ASCII only, and unmapped chars stay at -1, so uppercase hex digits are not
     * recognised.
     */
    private static final int[] SLOT_DO_CHAR = new int[128];

    static {
        Arrays.fill(SLOT_DO_CHAR, -1);
        for (int s = 0; s < CHAR_DO_SLOT.length; s++) {
            SLOT_DO_CHAR[CHAR_DO_SLOT[s]] = s;
        }
    }

    private ColorPalette() {}

    /** ARGB for a palette slot, or a neutral grey when out of range. */
    public static int colorOf(int indice) {
        return indice >= 0 && indice < SLOTS.length ? SLOTS[indice] : NEUTRO;
    }

    /** Hex char for a slot, or {@code '0'} when out of range. */
    public static char hexOf(int indice) {
        return indice >= 0 && indice < CHAR_DO_SLOT.length ? CHAR_DO_SLOT[indice] : '0';
    }

    /** Slot for a hex char, or {@code -1} if it isn't part of the palette. */
    public static int idxOfChar(char c) {
        // Chars at 128 or above return -1 without indexing the table.
        return c < SLOT_DO_CHAR.length ? SLOT_DO_CHAR[c] : -1;
    }

    /** Number of slots in the palette. */
    public static int count() {
        return SLOTS.length;
    }
}
