// Stand-in for Forge's Channel: sends payloads of a built channel to their target.
package net.minecraftforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class Channel<P extends CustomPacketPayload> {
    private final ResourceLocation name;
    private final int protocolVersion;

    public Channel(ResourceLocation name, int protocolVersion) {
        this.name = name;
        this.protocolVersion = protocolVersion;
    }

    public ResourceLocation getName() {
        return name;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void send(P payload, PacketDistributor.PacketTarget target) {
        target.send(payload);
    }
}
