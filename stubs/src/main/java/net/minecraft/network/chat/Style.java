// Stand-in for the Minecraft 1.21.1 class net.minecraft.network.chat.Style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Keeps only a color and five flags; Minecraft's Style also stores and compares click and hover
 * events, insertion text and font.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);
    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    public Style withColor(TextColor color) {
        return new Style(color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated);
    }

    public Style withColor(ChatFormatting formatting) {
        return this.withColor(formatting == null ? null : TextColor.fromLegacyFormat(formatting));
    }

    public Style withBold(Boolean bold) {
        return new Style(this.color, bold, this.italic, this.underlined, this.strikethrough, this.obfuscated);
    }

    public Style withItalic(Boolean italic) {
        return new Style(this.color, this.bold, italic, this.underlined, this.strikethrough, this.obfuscated);
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(this.color, this.bold, this.italic, underlined, this.strikethrough, this.obfuscated);
    }

    public Style withStrikethrough(Boolean strikethrough) {
        return new Style(this.color, this.bold, this.italic, this.underlined, strikethrough, this.obfuscated);
    }

    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case OBFUSCATED -> new Style(this.color, this.bold, this.italic, this.underlined, this.strikethrough, true);
            case BOLD -> this.withBold(true);
            case STRIKETHROUGH -> this.withStrikethrough(true);
            case UNDERLINE -> this.withUnderlined(true);
            case ITALIC -> this.withItalic(true);
            case RESET -> EMPTY;
            default -> this.withColor(formatting);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        // Later formats still apply after RESET here, so RESET then BOLD gives bold; Minecraft's
        // applyFormats returns EMPTY as soon as it meets RESET.
        for (ChatFormatting formatting : formats) {
            style = style.applyFormat(formatting);
        }
        return style;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Style style
                && java.util.Objects.equals(this.color, style.color)
                && java.util.Objects.equals(this.bold, style.bold)
                && java.util.Objects.equals(this.italic, style.italic)
                && java.util.Objects.equals(this.underlined, style.underlined)
                && java.util.Objects.equals(this.strikethrough, style.strikethrough)
                && java.util.Objects.equals(this.obfuscated, style.obfuscated);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated);
    }
}
