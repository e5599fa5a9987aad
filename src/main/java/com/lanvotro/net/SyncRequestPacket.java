/*
 * Payload that carries only an owner UUID, so its wire form is just that one UUID.
 */
package com.lanvotro.net;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SyncRequestPacket(UUID ownerId) implements CustomPacketPayload, Packets.DoDono {
    public static final CustomPacketPayload.Type<SyncRequestPacket> TYPE = Packets.canal("pedir_espelho");

    /**
     * With a single field, composite reads the UUID and hands it straight to the record
     * constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncRequestPacket> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, SyncRequestPacket::ownerId, SyncRequestPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
