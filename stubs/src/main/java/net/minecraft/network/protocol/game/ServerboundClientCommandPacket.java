// Stand-in for Minecraft's ServerboundClientCommandPacket: the client asks to respawn or for its statistics.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public record ServerboundClientCommandPacket(Action action) implements Packet<PacketListener> {
    public Action getAction() {
        return action;
    }

    public enum Action {
        /**
         * Only REQUEST_STATS is defined. The game's Action also has PERFORM_RESPAWN.
         */
        REQUEST_STATS
    }
}
