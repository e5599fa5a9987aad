// Stand-in for Minecraft's DisconnectedScreen: says why the connection ended; Escape goes back.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    /**
     * Escape reaches this here and goes back; Minecraft's DisconnectedScreen ignores Escape.
     */
    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, this.height / 2 - 20, 0xFFAAAAAA);
        graphics.drawCenteredString(this.font, this.reason, this.width / 2, this.height / 2, 0xFFFFFFFF);
    }
}
