// Stand-in for Minecraft's InventoryScreen: the player's inventory as a screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Slots show their items by name, and the hovered one its tooltip; entity models are not drawn here, so
 * renderEntityInInventory draws nothing.
 */
public class InventoryScreen extends Screen {
    private final Player player;

    public InventoryScreen(Player player) {
        super(Component.translatable("container.crafting"));
        this.player = player;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int left = (this.width - 176) / 2, top = (this.height - 166) / 2;
        graphics.fill(left, top, left + 176, top + 166, 0xFFC6C6C6);
        graphics.drawString(this.font, Component.translatable("container.inventory"), left + 8, top + 72, 0xFF404040, false);
        ItemStack hovered = ItemStack.EMPTY;
        for (int slot = 0; slot < 36; slot++) {
            int column = slot % 9, row = slot < 9 ? 3 : slot / 9 - 1;
            int x = left + 7 + column * 18, y = top + 83 + row * 18 + (slot < 9 ? 4 : 0);
            ItemStack stack = this.player.getInventory().getItem(slot);
            renderSlot(graphics, this.font, x, y, stack);
            if (mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18) hovered = stack;
        }
        if (!hovered.isEmpty()) graphics.renderComponentTooltip(this.font, getTooltipFromItem(this.minecraft, hovered), mouseX, mouseY);
    }

    /** Stand-in: an 18x18 slot at (x, y) showing its item by the first letter of its name. */
    static void renderSlot(GuiGraphics graphics, Font font, int x, int y, ItemStack stack) {
        graphics.fill(x, y, x + 18, y + 18, 0xFF8B8B8B);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, 0xFF8B8B8B - 0x00101010);
        if (!stack.isEmpty()) {
            String name = stack.getHoverName().getString();
            graphics.drawString(font, name.isEmpty() ? "?" : name.substring(0, 1), x + 6, y + 5, 0xFFFFFFFF, true);
        }
    }

    /** The inventory key closes it, as Esc does. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (this.minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            this.onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    public static void renderEntityInInventory(GuiGraphics graphics, float x, float y, float scale, Vector3f translate,
                                               Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {
    }
}
