// Stand-in for Minecraft's Font: text measured and drawn with java.awt font metrics; lines are 9 high.
package net.minecraft.client.gui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.util.function.Function;

import net.minecraft.client.gui.font.FontSet;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Font {
    private static final ResourceLocation DEFAULT_FONT = ResourceLocation.withDefaultNamespace("default");
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, false);
    /** Baseline below the top of the line, in GUI pixels. */
    private static final int BASELINE = 7;
    public final int lineHeight = 9;
    private final Function<ResourceLocation, FontSet> fonts;
    /**
     * Never read here; the game's Font passes it on for every glyph lookup.
     */
    final boolean filterFishyGlyphs;

    public Font(Function<ResourceLocation, FontSet> fonts, boolean filterFishyGlyphs) {
        this.fonts = fonts;
        this.filterFishyGlyphs = filterFishyGlyphs;
    }

    private java.awt.Font face() {
        return this.fonts.apply(DEFAULT_FONT).face();
    }

    /** Drops the section-sign formatting codes, which are not drawn. */
    static String plain(String text) {
        if (text == null) return "";
        if (text.indexOf('\u00a7') < 0) return text;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) i++;
            else out.append(c);
        }
        return out.toString();
    }

    public int width(String text) {
        String plain = plain(text);
        if (plain.isEmpty()) return 0;
        // One AWT face for all text, so bold and other styles do not change the width here.
        return (int) Math.ceil(this.face().getStringBounds(plain, CONTEXT).getWidth());
    }

    public int width(Component text) {
        return this.width(text.getString());
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return this.plainSubstrByWidth(text, maxWidth, false);
    }

    /** The longest start (or end, with {@code tail}) of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        if (this.width(text) <= maxWidth) return text;
        int low = 0, high = text.length();
        while (low < high) {
            int middle = (low + high + 1) / 2;
            String candidate = tail ? text.substring(text.length() - middle) : text.substring(0, middle);
            if (this.width(candidate) <= maxWidth) low = middle;
            else high = middle - 1;
        }
        return tail ? text.substring(text.length() - low) : text.substring(0, low);
    }

    /** Stand-in drawing: the text with its line top at (x, y) in the graphics' current transform. */
    public void drawText(Graphics2D g, String text, float x, float y, int argb) {
        String plain = plain(text);
        if (plain.isEmpty()) return;
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(this.face());
        g.setColor(new java.awt.Color(argb, true));
        g.drawString(plain, x, y + BASELINE);
    }
}
