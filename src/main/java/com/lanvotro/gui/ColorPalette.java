package com.lanvotro.gui;

import java.util.Arrays;

/**
 * A 16-slot color palette, with each slot also addressable by a hex digit
 * ({@code 0..f}).
 */
public final class ColorPalette {

    /** AARRGGBB values for the 16 slots, in slot order. */
    private static final int[] SLOTS = {
        0xFF202830,
        0xFF6CA0DC,
        0xFF6BA76B,
        0xFFE8C58E,
        0xFFB85C3E,
        0xFF3A7AB8,
        0xFFD9A56B,
        0xFF8E6FB0,
        0xFFE07B3D,
        0xFF7C8794,
        0xFF3C8A6E,
        0xFFB4C95E,
        0xFFC85A8E,
        0xFFB6DAF0,
        0xFFE9D672,
        0xFFF1ECE2,
    };

    /** Color returned for a slot outside the palette. */
    private static final int NEUTRO = 0xFFA0AAB5;

    /** Slot of a hex digit, {@code -1} for any other character. */
    private static final int[] SLOT_DO_CHAR = new int[128];

    /** Hex digit of a slot. */
    private static final char[] CHAR_DO_SLOT = "0123456789abcdef".toCharArray();

    static {
        // Every ASCII character starts at -1, so only the sixteen lowercase hex digits map to a
        // slot.
        Arrays.fill(SLOT_DO_CHAR, -1);
        for (int slot = 0; slot < CHAR_DO_SLOT.length; slot++) {
            SLOT_DO_CHAR[CHAR_DO_SLOT[slot]] = slot;
        }
    }

    private ColorPalette() {
    }

    /** ARGB of a slot; an unknown slot resolves to the neutral color. */
    public static int colorOf(int slot) {
        if (slot >= 0 && slot < SLOTS.length) {
            return SLOTS[slot];
        }
        return NEUTRO;
    }

    /** Hex digit ({@code 0..f}) of a slot; an unknown slot is {@code '0'}. */
    public static char hexOf(int slot) {
        if (slot >= 0 && slot < CHAR_DO_SLOT.length) {
            return CHAR_DO_SLOT[slot];
        }
        return '0';
    }

    /** Slot a hex digit resolves to; an unknown digit is {@code -1}. */
    public static int idxOfChar(char c) {
        // Characters at or above 128 fall outside the table and get -1 without indexing it.
        if (c < SLOT_DO_CHAR.length) {
            return SLOT_DO_CHAR[c];
        }
        return -1;
    }

    /** How many slots the palette has. */
    public static int count() {
        return SLOTS.length;
    }
}
