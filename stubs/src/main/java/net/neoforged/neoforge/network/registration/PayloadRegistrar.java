// Stand-in for NeoForge's PayloadRegistrar: registers payload kinds, their codecs and handlers for the play phase.
package net.neoforged.neoforge.network.registration;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.PayloadTable;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        PayloadTable.register(type.id(), codec, wrap(handler), null);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        PayloadTable.register(type.id(), codec, null, wrap(handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        PayloadTable.register(type.id(), codec, wrap(handler), wrap(handler));
        return this;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> PayloadTable.Handler wrap(IPayloadHandler<T> handler) {
        return (payload, arrival) -> handler.handle((T) payload, new Context(arrival));
    }

    private record Context(PayloadTable.Arrival arrival) implements IPayloadContext {
        @Override
        public Player player() {
            return arrival.player();
        }

        @Override
        public PacketFlow flow() {
            return arrival.flow();
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            arrival.execute(() -> {
                try {
                    task.run();
                    done.complete(null);
                } catch (Throwable failure) {
                    done.completeExceptionally(failure);
                }
            });
            return done;
        }
    }
}
