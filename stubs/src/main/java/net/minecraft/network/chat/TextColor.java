// Stand-in for the Minecraft 1.21.1 class net.minecraft.network.chat.TextColor.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
    }

    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        return formatting.isColor() ? new TextColor(formatting.getColor()) : null;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof TextColor color && this.value == color.value;
    }

    @Override
    public int hashCode() {
        return this.value;
    }

    /**
     * toString always gives hex; Minecraft names legacy colors, such as red.
     */
    @Override
    public String toString() {
        return String.format("#%06X", this.value);
    }
}
