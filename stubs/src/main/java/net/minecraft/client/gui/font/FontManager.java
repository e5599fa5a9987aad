// Stand-in for Minecraft's FontManager: font sets by id (all one java.awt sans-serif face) and the game font.
package net.minecraft.client.gui.font;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.resources.ResourceLocation;

public class FontManager implements AutoCloseable {
    private static final java.awt.Font FACE = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);
    private final Map<ResourceLocation, FontSet> fontSets = new HashMap<>();

    public FontSet getFontSetCached(ResourceLocation id) {
        // Any id gets a set here; Minecraft falls back to its missing-font set.
        return this.fontSets.computeIfAbsent(id, name -> new FontSet(name, FACE));
    }

    public Font createFont() {
        return new Font(this::getFontSetCached, false);
    }

    @Override
    public void close() {
        this.fontSets.clear();
    }
}
