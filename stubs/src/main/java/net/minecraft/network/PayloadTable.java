// Stand-in host piece (Minecraft has no such class): the payload kinds the loader registered, each with
// its StreamCodec and its handler on each side. Connection listeners encode through it before sending
// and decode through it when a payload arrives, so every payload crosses as bytes.
package net.minecraft.network;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class PayloadTable {

    /** Where a payload arrived: the direction it came, the player behind it, and that side's main thread. */
    public interface Arrival {
        PacketFlow flow();

        Player player();

        /** Runs the task on the receiving side's main thread. */
        void execute(Runnable task);
    }

    @FunctionalInterface
    public interface Handler {
        void handle(CustomPacketPayload payload, Arrival arrival);
    }

    private record Kind(StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec,
                        Handler toClient, Handler toServer) {
    }

    private static final Map<ResourceLocation, Kind> KINDS = new ConcurrentHashMap<>();

    private PayloadTable() {}

    /** Registers a payload kind; a null handler means the kind does not travel that way. Registering again adds the missing direction. */
    public static void register(ResourceLocation id,
                                StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec,
                                Handler toClient, Handler toServer) {
        KINDS.merge(id, new Kind(codec, toClient, toServer), (old, added) -> new Kind(added.codec(),
                added.toClient() != null ? added.toClient() : old.toClient(),
                added.toServer() != null ? added.toServer() : old.toServer()));
    }

    /** The payload as bytes: its id, then what its registered StreamCodec writes. */
    @SuppressWarnings("unchecked")
    public static byte[] encode(CustomPacketPayload payload, PacketFlow flow, RegistryAccess registries) {
        ResourceLocation id = payload.type().id();
        Kind kind = KINDS.get(id);
        if (kind == null || (flow.isClientbound() ? kind.toClient() : kind.toServer()) == null) {
            throw new IllegalStateException("Payload " + id + " is not registered to travel " + flow);
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        buffer.writeResourceLocation(id);
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) kind.codec()).encode(buffer, payload);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        return bytes;
    }

    /** Decodes the bytes with the registered codec and hands the payload to the handler of the side it arrived on. */
    public static void receive(byte[] bytes, Arrival arrival, RegistryAccess registries) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), registries);
        ResourceLocation id = buffer.readResourceLocation();
        Kind kind = KINDS.get(id);
        Handler handler = kind == null ? null : arrival.flow().isClientbound() ? kind.toClient() : kind.toServer();
        if (handler == null) {
            throw new IllegalStateException("Payload " + id + " has no handler for " + arrival.flow());
        }
        CustomPacketPayload payload = kind.codec().decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " was larger than its codec read ("
                    + buffer.readableBytes() + " bytes left)");
        }
        handler.handle(payload, arrival);
    }
}
