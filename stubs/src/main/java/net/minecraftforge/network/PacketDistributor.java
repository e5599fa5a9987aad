// Stand-in for Forge's PacketDistributor: where a channel sends a payload (one player's client, or the server).
package net.minecraftforge.network;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    /**
     * Only PLAYER and SERVER exist in this stub; Forge also offers targets such as ALL.
     */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((player, payload) -> {
        if (player.connection != null) player.connection.send(payload);
    });

    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>((nothing, payload) -> {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("Cannot send a payload to the server while not connected");
        connection.send(payload);
    });

    private final BiConsumer<T, CustomPacketPayload> sender;

    private PacketDistributor(BiConsumer<T, CustomPacketPayload> sender) {
        this.sender = sender;
    }

    public PacketTarget with(T argument) {
        return new PacketTarget(payload -> sender.accept(argument, payload));
    }

    public PacketTarget noArg() {
        return with(null);
    }

    public static final class PacketTarget {
        private final java.util.function.Consumer<CustomPacketPayload> send;

        private PacketTarget(java.util.function.Consumer<CustomPacketPayload> send) {
            this.send = send;
        }

        public void send(CustomPacketPayload payload) {
            send.accept(payload);
        }
    }
}
