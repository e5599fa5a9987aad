// Stand-in for Minecraft's ServerboundUseItemPacket: the client used the item in a hand.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ServerboundUseItemPacket(InteractionHand hand, int sequence, float yRot, float xRot) implements Packet<PacketListener> {
    public InteractionHand getHand() {
        return hand;
    }
}
