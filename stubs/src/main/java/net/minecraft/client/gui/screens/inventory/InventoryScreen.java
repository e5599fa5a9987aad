// Stand-in for Minecraft's InventoryScreen: the player's inventory as a screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The hovered slot shows its item's tooltip; entity models are not drawn here, so renderEntityInInventory
 * draws nothing.
 */
public class InventoryScreen extends AbstractContainerScreen {
    private final Player player;

    public InventoryScreen(Player player) {
        super(Component.translatable("container.crafting"));
        this.player = player;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int left = (this.width - 176) / 2, top = (this.height - 166) / 2;
        graphics.fill(left, top, left + 176, top + 166, 0xFFC6C6C6);
        graphics.drawString(this.font, Component.translatable("container.inventory"), left + 8, top + 72, 0xFF404040, false);
        ItemStack hovered = ItemStack.EMPTY;
        // Only the 36 main and hotbar slots are drawn, unlike Minecraft, which also shows armor,
        // offhand and crafting slots.
        for (int slot = 0; slot < 36; slot++) {
            int column = slot % 9, row = slot < 9 ? 3 : slot / 9 - 1;
            int x = left + 7 + column * 18, y = top + 83 + row * 18 + (slot < 9 ? 4 : 0);
            ItemStack stack = this.player.getInventory().getItem(slot);
            this.renderSlot(graphics, x, y, stack);
            if (mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18) hovered = stack;
        }
        if (!hovered.isEmpty()) graphics.renderComponentTooltip(this.font, getTooltipFromItem(this.minecraft, hovered), mouseX, mouseY);
    }

    /**
     * Draws nothing in this stub, unlike Minecraft, which renders the entity at the given place
     * and pose.
     */
    public static void renderEntityInInventory(GuiGraphics graphics, float x, float y, float scale, Vector3f translate,
                                               Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {
    }
}
