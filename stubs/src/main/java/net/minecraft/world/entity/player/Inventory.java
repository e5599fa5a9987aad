// Stand-in for the Minecraft 1.21.1 class net.minecraft.world.entity.player.Inventory: 36 main slots, 4 armour, 1 off hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    private static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public static int getSelectionSize() {
        return SELECTION_SIZE;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(this.selected) ? this.items.get(this.selected) : ItemStack.EMPTY;
    }

    public int getContainerSize() {
        return this.items.size() + this.armor.size() + this.offhand.size();
    }

    private List<ItemStack> listFor(int slot) {
        if (slot < this.items.size()) {
            return this.items;
        }
        return slot < this.items.size() + this.armor.size() ? this.armor : this.offhand;
    }

    private int indexIn(int slot) {
        if (slot < this.items.size()) {
            return slot;
        }
        return slot < this.items.size() + this.armor.size() ? slot - this.items.size() : slot - this.items.size() - this.armor.size();
    }

    public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= this.getContainerSize()) {
            return ItemStack.EMPTY;
        }
        return this.listFor(slot).get(this.indexIn(slot));
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < this.getContainerSize()) {
            this.listFor(slot).set(this.indexIn(slot), stack);
        }
    }

    public int getFreeSlot() {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /** Merges the stack into matching stacks, then free slots; true when all of it went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        List<Integer> order = new ArrayList<>();
        order.add(this.selected);
        order.add(SLOT_OFFHAND);
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
        for (int slot : order) {
            ItemStack existing = this.getItem(slot);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack) && existing.getCount() < existing.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                existing.grow(moved);
                stack.shrink(moved);
                if (stack.isEmpty()) {
                    return true;
                }
            }
        }
        while (!stack.isEmpty()) {
            int free = this.getFreeSlot();
            // Minecraft empties the stack and returns true for a player with infinite materials
            // when nothing more fits; this stub has no such case and gives false.
            if (free < 0) {
                return false;
            }
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            this.items.set(free, stack.copyWithCount(moved));
            stack.shrink(moved);
        }
        return true;
    }

    public boolean contains(ItemStack wanted) {
        for (int i = 0; i < this.getContainerSize(); i++) {
            ItemStack stack = this.getItem(i);
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, wanted)) {
                return true;
            }
        }
        return false;
    }

    public void clearContent() {
        Collections.fill(this.items, ItemStack.EMPTY);
        Collections.fill(this.armor, ItemStack.EMPTY);
        Collections.fill(this.offhand, ItemStack.EMPTY);
    }

    /** Every item in the inventory gets its inventoryTick, the selected one marked as held. */
    public void tick() {
        // Only the 36 main slots tick here; Minecraft also ticks the armour and off-hand stacks,
        // each with its index inside its own list.
        for (int i = 0; i < this.items.size(); i++) {
            ItemStack stack = this.items.get(i);
            if (!stack.isEmpty()) {
                stack.inventoryTick(this.player.level(), this.player, i, this.selected == i);
            }
        }
    }

    public ListTag save(ListTag list) {
        for (int i = 0; i < this.getContainerSize(); i++) {
            ItemStack stack = this.getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag entry = new CompoundTag();
                entry.putByte("Slot", (byte) (i < INVENTORY_SIZE ? i : i < SLOT_OFFHAND ? 100 + i - INVENTORY_SIZE : 150));
                list.add(stack.save(RegistryAccess.EMPTY, entry));
            }
        }
        return list;
    }

    public void load(ListTag list) {
        this.clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parseOptional(RegistryAccess.EMPTY, entry);
            if (slot < INVENTORY_SIZE) {
                this.items.set(slot, stack);
            } else if (slot >= 100 && slot < 104) {
                this.armor.set(slot - 100, stack);
            } else if (slot == 150) {
                this.offhand.set(0, stack);
            }
        }
    }
}
