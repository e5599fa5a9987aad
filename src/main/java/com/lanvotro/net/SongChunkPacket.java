/*
 * Carries one slice of a song upload, tagged with its owner, song id, index and total slice count,
 * so that the server can put the slices together in index order.
 */
package com.lanvotro.net;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SongChunkPacket(UUID ownerId, long songId, int index, int total, byte[] data) implements CustomPacketPayload, Packets.DoDono {
    /**
     * Largest slice in bytes. The codec enforces it on decode, and SongRelay.chunk checks it
     * again.
     */
    public static final int MAX_PEDACO = 4096;
    /**
     * SongRelay.chunk checks total against this value. Its separate byte cap of 34096 admits at
     * most 8 slices of 4096 bytes (8 × 4096 = 32768; 9 × 4096 = 36864).
     */
    public static final int MAX_PEDACOS = 9;

    public static final CustomPacketPayload.Type<SongChunkPacket> TYPE = Packets.canal("musica_pedaco");

    public static final StreamCodec<RegistryFriendlyByteBuf, SongChunkPacket> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, SongChunkPacket::ownerId,
            ByteBufCodecs.VAR_LONG, SongChunkPacket::songId,
            ByteBufCodecs.VAR_INT, SongChunkPacket::index,
            ByteBufCodecs.VAR_INT, SongChunkPacket::total,
            ByteBufCodecs.byteArray(MAX_PEDACO), SongChunkPacket::data,
            SongChunkPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
