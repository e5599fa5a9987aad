// Stand-in for Forge's Channel: sends payloads of a built channel to their target.
package net.minecraftforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class Channel<P extends CustomPacketPayload> {
    public void send(P payload, PacketDistributor.PacketTarget target) {
        target.send(payload);
    }
}
