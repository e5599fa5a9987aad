// Stand-in for Forge's ChannelBuilder: names a network channel and builds its payload protocol.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.payload.PayloadProtocol;

public class ChannelBuilder {
    private final ResourceLocation name;

    private ChannelBuilder(ResourceLocation name) {
        this.name = name;
    }

    public static ChannelBuilder named(ResourceLocation name) {
        return new ChannelBuilder(name);
    }

    /** Both ends run the same code here, so the version is not kept. */
    public ChannelBuilder networkProtocolVersion(int version) {
        return this;
    }

    public PayloadProtocol<FriendlyByteBuf, CustomPacketPayload> payloadChannel() {
        return new PayloadProtocol<>(name);
    }
}
