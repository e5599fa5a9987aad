// Stand-in for Minecraft's Packet: one game packet; the stand-in's connection listeners turn the few the game sends into frames.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/**
 * The game's Packet declares handle and type methods; this one declares none.
 */
public interface Packet<T extends PacketListener> {
}
