/*
 * Carries a song from the server to one listening player: the source player's UUID, the song id,
 * its display name, the start tick, the volume and the full event bytes. The fields go on the wire
 * in the order the codec lists them.
 */
package com.lanvotro.net;

import com.lanvotro.data.music.SongEvents;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SongBroadcastPacket(UUID sourceId, long songId, String name, long startTick, int volume, byte[] events) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SongBroadcastPacket> TYPE = Packets.canal("musica_transmissao");

    /**
     * Client and server must agree on this field order. On decode the name is capped at 48
     * characters and the event array at SongEvents.MAX_BYTES. SongRelay signals a stop with this
     * packet, using an empty name, zero start and volume, and an empty array.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SongBroadcastPacket> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, SongBroadcastPacket::sourceId,
            ByteBufCodecs.VAR_LONG, SongBroadcastPacket::songId,
            ByteBufCodecs.stringUtf8(48), SongBroadcastPacket::name,
            ByteBufCodecs.VAR_LONG, SongBroadcastPacket::startTick,
            ByteBufCodecs.VAR_INT, SongBroadcastPacket::volume,
            ByteBufCodecs.byteArray(SongEvents.MAX_BYTES), SongBroadcastPacket::events,
            SongBroadcastPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
