/*
 * Sends one short text line from the server to ClientBridge.receiveNotice on the client.
 */
package com.lanvotro.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A brief notice line for the client. */
public record NoticePacket(String text) implements CustomPacketPayload
{
    public static final Type<NoticePacket> TYPE = Packets.canal("recado_curto");
    /**
     * RECADO caps the text at 200 UTF-8 characters, so longer notices fail to encode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NoticePacket> STREAM_CODEC =
            StreamCodec.composite(Packets.RECADO, NoticePacket::text, NoticePacket::new);
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
