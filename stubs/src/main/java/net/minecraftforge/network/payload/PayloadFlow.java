// Stand-in for Forge's PayloadFlow: payload kinds of one direction of a channel, each with its codec and handler.
package net.minecraftforge.network.payload;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PayloadTable;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.Channel;

public class PayloadFlow<B extends FriendlyByteBuf, P extends CustomPacketPayload> {
    private record Kind(CustomPacketPayload.Type<?> type, StreamCodec<?, ?> codec, BiConsumer<?, CustomPayloadEvent.Context> handler) {
    }

    private final PayloadProtocol<B, P> protocol;
    private final boolean toClient;
    private final boolean toServer;
    private final List<Kind> kinds = new ArrayList<>();

    PayloadFlow(PayloadProtocol<B, P> protocol, boolean toClient, boolean toServer) {
        this.protocol = protocol;
        this.toClient = toClient;
        this.toServer = toServer;
    }

    public <T extends P> PayloadFlow<B, P> add(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec,
                                               BiConsumer<T, CustomPayloadEvent.Context> handler) {
        if (protocol.isBuilt()) throw new IllegalStateException("Channel " + protocol.name + " is already built");
        kinds.add(new Kind(type, codec, handler));
        return this;
    }

    public Channel<P> build() {
        return protocol.build();
    }

    @SuppressWarnings("unchecked")
    void registerKinds() {
        for (Kind kind : kinds) {
            BiConsumer<CustomPacketPayload, CustomPayloadEvent.Context> handler =
                    (BiConsumer<CustomPacketPayload, CustomPayloadEvent.Context>) kind.handler();
            PayloadTable.Handler receive = (payload, arrival) -> handler.accept(payload, new CustomPayloadEvent.Context(arrival));
            PayloadTable.register(kind.type().id(),
                    (StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>) kind.codec(),
                    toClient ? receive : null, toServer ? receive : null);
        }
    }
}
