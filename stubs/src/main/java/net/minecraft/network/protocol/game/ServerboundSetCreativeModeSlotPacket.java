// Stand-in for Minecraft's ServerboundSetCreativeModeSlotPacket: a player in creative puts a stack into a slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** The stand-in has no menus: the slot is the player's inventory slot. */
public record ServerboundSetCreativeModeSlotPacket(int slotNum, ItemStack itemStack) implements Packet<PacketListener> {
}
