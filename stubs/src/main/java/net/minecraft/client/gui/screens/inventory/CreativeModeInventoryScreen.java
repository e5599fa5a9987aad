// Stand-in for Minecraft's CreativeModeInventoryScreen: the creative tabs and their items, taken with a click.
package net.minecraft.client.gui.screens.inventory;

import java.util.Iterator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.HostLoader;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/**
 * A row with each creative tab by its name over the selected tab's items (nine a row, the first 45, shown
 * by name as in InventoryScreen), which are what the loader builds for the tab; the hovered item shows its
 * tooltip. A click on an item puts it into the player's first free slot (the selected one when none is
 * free), and the server is told, as creative mode does.
 */
public class CreativeModeInventoryScreen extends AbstractContainerScreen {
    private final LocalPlayer player;
    private CreativeModeTab selectedTab;
    private List<ItemStack> items = List.of();

    public CreativeModeInventoryScreen(LocalPlayer player) {
        super(Component.empty());
        this.player = player;
    }

    @Override
    protected void init() {
        Iterator<CreativeModeTab> tabs = BuiltInRegistries.CREATIVE_MODE_TAB.iterator();
        if (this.selectedTab == null && tabs.hasNext()) this.selectTab(tabs.next());
    }

    private void selectTab(CreativeModeTab tab) {
        this.selectedTab = tab;
        this.items = HostLoader.get().creativeTabContents(
                ResourceKey.create(Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab)));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int left = (this.width - 195) / 2, top = (this.height - 136) / 2;
        graphics.fill(left, top, left + 195, top + 136, 0xFFC6C6C6);
        this.tabAt(graphics, mouseX, mouseY);
        ItemStack hovered = this.itemAt(graphics, mouseX, mouseY);
        if (!hovered.isEmpty()) graphics.renderComponentTooltip(this.font, getTooltipFromItem(this.minecraft, hovered), mouseX, mouseY);
    }

    /** Walks the tab row above the panel: draws it when graphics is given, and answers the tab under the mouse (or null). */
    private CreativeModeTab tabAt(GuiGraphics graphics, double mouseX, double mouseY) {
        CreativeModeTab hit = null;
        int x = (this.width - 195) / 2, y = (this.height - 136) / 2 - 16;
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            // Tabs are text boxes in one row here; Minecraft draws icon tabs above and below the
            // panel.
            int width = this.font.width(tab.getDisplayName()) + 8;
            if (graphics != null) {
                graphics.fill(x, y, x + width, y + 16, tab == this.selectedTab ? 0xFFC6C6C6 : 0xFF8B8B8B);
                graphics.drawString(this.font, tab.getDisplayName(), x + 4, y + 4, 0xFF404040, false);
            }
            if (mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + 16) hit = tab;
            x += width + 1;
        }
        return hit;
    }

    /** Walks the selected tab's slots: draws them when graphics is given, and answers the stack under the mouse (or empty). */
    private ItemStack itemAt(GuiGraphics graphics, double mouseX, double mouseY) {
        ItemStack hit = ItemStack.EMPTY;
        int left = (this.width - 195) / 2 + 9, top = (this.height - 136) / 2 + 18;
        for (int i = 0; i < Math.min(this.items.size(), 45); i++) {
            int x = left + i % 9 * 18, y = top + i / 9 * 18;
            if (graphics != null) this.renderSlot(graphics, x, y, this.items.get(i));
            if (mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18) hit = this.items.get(i);
        }
        return hit;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        CreativeModeTab tab = this.tabAt(null, mouseX, mouseY);
        ItemStack stack = this.itemAt(null, mouseX, mouseY);
        if (tab != null) {
            this.selectTab(tab);
        } else if (!stack.isEmpty()) {
            Inventory inventory = this.player.getInventory();
            int slot = inventory.getFreeSlot() < 0 ? inventory.selected : inventory.getFreeSlot();
            inventory.setItem(slot, stack.copy());
            this.minecraft.gameMode.handleCreativeModeItemAdd(stack.copy(), slot);
        } else {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        return true;
    }
}
