// Stand-in for Minecraft's AbstractContainerScreen: what the inventory screens share (no menus here).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Slots show their items by the first letter of the name; the inventory key closes the screen, as Esc does. */
public abstract class AbstractContainerScreen extends Screen {
    protected AbstractContainerScreen(Component title) {
        super(title);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Stand-in: an 18x18 slot at (x, y) showing its item by the first letter of its name. */
    protected void renderSlot(GuiGraphics graphics, int x, int y, ItemStack stack) {
        // A grey box and a letter stand in for Minecraft's item icon and count.
        graphics.fill(x, y, x + 18, y + 18, 0xFF8B8B8B);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, 0xFF8B8B8B - 0x00101010);
        if (!stack.isEmpty()) {
            String name = stack.getHoverName().getString();
            graphics.drawString(this.font, name.isEmpty() ? "?" : name.substring(0, 1), x + 6, y + 5, 0xFFFFFFFF, true);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (this.minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            this.onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
