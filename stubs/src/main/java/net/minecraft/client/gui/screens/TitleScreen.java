// Stand-in for Minecraft's TitleScreen: the main menu (the game's name; worlds and servers are opened by the host).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushPose();
        graphics.pose().translate(this.width / 2.0F, this.height / 4.0F, 0.0F);
        graphics.pose().scale(3.0F, 3.0F, 1.0F);
        // Draws the name as scaled text, where Minecraft's title screen shows a logo image and
        // menu buttons; this stub adds no buttons.
        graphics.drawCenteredString(this.font, "MINECRAFT", 0, 0, 0xFFFFFFFF);
        graphics.pose().popPose();
        graphics.drawString(this.font, "Minecraft 1.21.1", 2, this.height - 10, 0xFFFFFFFF);
    }
}
