// Stand-in for Minecraft's Overlay: a full-window layer over the screen (the loading overlay).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
    public abstract void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
