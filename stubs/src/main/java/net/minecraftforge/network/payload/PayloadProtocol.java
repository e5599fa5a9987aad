// Stand-in for Forge's PayloadProtocol: the payload kinds of a channel, by direction.
package net.minecraftforge.network.payload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.Channel;

public class PayloadProtocol<B extends FriendlyByteBuf, P extends CustomPacketPayload> {
    final ResourceLocation name;
    final List<PayloadFlow<?, ?>> flows = new ArrayList<>();
    private Channel<P> built;

    public PayloadProtocol(ResourceLocation name) {
        this.name = name;
    }

    /** The play phase, whose payloads read and write registry-aware buffers. */
    public PayloadProtocol<RegistryFriendlyByteBuf, P> play() {
        return new PayloadProtocol<>(name);
    }

    public PayloadFlow<B, P> clientbound() {
        return flow(true, false);
    }

    public PayloadFlow<B, P> serverbound() {
        return flow(false, true);
    }

    public PayloadFlow<B, P> bidirectional() {
        return flow(true, true);
    }

    private PayloadFlow<B, P> flow(boolean toClient, boolean toServer) {
        PayloadFlow<B, P> flow = new PayloadFlow<>(this, toClient, toServer);
        flows.add(flow);
        return flow;
    }

    /** Registers every flow's payload kinds and closes the protocol to additions. */
    Channel<P> build() {
        if (built == null) {
            for (PayloadFlow<?, ?> flow : flows) flow.registerKinds();
            built = new Channel<>();
        }
        return built;
    }

    boolean isBuilt() {
        return built != null;
    }
}
