/*
 * Asks the server to start or stop the sender's song. With play true the relay starts the cached
 * song with the given id; with play false it stops whatever that player is playing.
 */
package com.lanvotro.net;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SongControlPacket(UUID ownerId, long songId, String name, int volume, boolean play) implements CustomPacketPayload, Packets.DoDono {
    /**
     * Longest name the codec accepts on decode. The relay also passes the name through
     * SongEvents.nomeLimpo before it broadcasts it.
     */
    public static final int MAX_NOME = 48;
    public static final CustomPacketPayload.Type<SongControlPacket> TYPE = Packets.canal("musica_comando");

    public static final StreamCodec<RegistryFriendlyByteBuf, SongControlPacket> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, SongControlPacket::ownerId,
            ByteBufCodecs.VAR_LONG, SongControlPacket::songId,
            ByteBufCodecs.stringUtf8(MAX_NOME), SongControlPacket::name,
            ByteBufCodecs.VAR_INT, SongControlPacket::volume,
            ByteBufCodecs.BOOL, SongControlPacket::play,
            SongControlPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
