// Stand-in for Minecraft's Gui: the in-game HUD.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.HostLoader;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The hotbar, the loader's and mods' layers (through the host loader), the recent chat lines and the
 * action-bar message.
 */
public class Gui {
    private static final int CHAT_LINES = 10;
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessageString;
    private int overlayMessageTime;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public ChatComponent getChat() {
        return this.chat;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        // animateColor is ignored here; the game uses it to cycle the action-bar text through
        // colours, as for the now-playing record message.
        this.overlayMessageString = message;
        this.overlayMessageTime = 60;
    }

    /** Stand-in: the action-bar message still showing, or null. */
    public Component getOverlayMessage() {
        return this.overlayMessageTime > 0 ? this.overlayMessageString : null;
    }

    public void tick(boolean paused) {
        if (this.overlayMessageTime > 0) this.overlayMessageTime--;
    }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (this.minecraft.options.hideGui) return;
        HostLoader.get().renderHud(graphics, deltaTracker, this::renderHotbar);
        this.renderChat(graphics);
        this.renderOverlayMessage(graphics);
    }

    /** Nine slots at the bottom centre, the selected one outlined; items show by their initial. */
    public void renderHotbar(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (this.minecraft.player == null) return;
        Inventory inventory = this.minecraft.player.getInventory();
        int left = graphics.guiWidth() / 2 - 91, top = graphics.guiHeight() - 22;
        graphics.fill(left, top, left + 182, top + 22, 0x80000000);
        for (int slot = 0; slot < 9; slot++) {
            int x = left + 1 + slot * 20;
            graphics.renderOutline(x, top + 1, 20, 20, slot == inventory.selected ? 0xFFFFFFFF : 0xFF8B8B8B);
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                String name = stack.getHoverName().getString();
                // The game draws each item's icon and stack count rather than a letter.
                graphics.drawCenteredString(this.minecraft.font, name.isEmpty() ? "?" : name.substring(0, 1), x + 10, top + 7, 0xFFFFFFFF);
            }
        }
    }

    private void renderChat(GuiGraphics graphics) {
        List<Component> messages = this.chat.recentMessages(10_000L);
        int bottom = graphics.guiHeight() - 40;
        int count = Math.min(CHAT_LINES, messages.size());
        for (int i = 0; i < count; i++) {
            Component line = messages.get(messages.size() - 1 - i);
            int y = bottom - (i + 1) * 9;
            graphics.fill(0, y, 320, y + 9, 0x80000000);
            graphics.drawString(this.minecraft.font, line, 2, y + 1, 0xFFFFFFFF);
        }
    }

    private void renderOverlayMessage(GuiGraphics graphics) {
        Component message = this.getOverlayMessage();
        if (message == null) return;
        graphics.drawCenteredString(this.minecraft.font, message, graphics.guiWidth() / 2, graphics.guiHeight() - 68, 0xFFFFFFFF);
    }
}
