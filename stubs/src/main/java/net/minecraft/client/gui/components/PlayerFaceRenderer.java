// Stand-in for Minecraft's PlayerFaceRenderer: draws the face and hat layer of a skin (64x64 layout).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerFaceRenderer {
    /**
     * The hat layer here is drawn as plainly as the face.
     */
    public static void draw(GuiGraphics graphics, PlayerSkin skin, int x, int y, int size) {
        draw(graphics, skin.texture(), x, y, size);
    }

    public static void draw(GuiGraphics graphics, ResourceLocation skinTexture, int x, int y, int size) {
        graphics.blit(skinTexture, x, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
        graphics.blit(skinTexture, x, y, size, size, 40.0F, 8.0F, 8, 8, 64, 64);
    }
}
