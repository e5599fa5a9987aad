// Stand-in for Minecraft's FontSet: the typeface behind a font id, here a java.awt font.
package net.minecraft.client.gui.font;

import net.minecraft.resources.ResourceLocation;

public class FontSet implements AutoCloseable {
    private final ResourceLocation name;
    private final java.awt.Font face;

    public FontSet(ResourceLocation name, java.awt.Font face) {
        this.name = name;
        this.face = face;
    }

    /** Stand-in: the java.awt face the text is measured and drawn with. */
    public java.awt.Font face() {
        return this.face;
    }

    @Override
    public void close() {
    }
}
