// Stand-in for Minecraft's PacketListener: what handles the packets of one side of a connection.
package net.minecraft.network;

/**
 * Empty here, unlike Minecraft's, which declares methods.
 */
public interface PacketListener {
}
