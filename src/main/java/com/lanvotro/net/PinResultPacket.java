/*
 * Delivers the server's verdict on a PIN guess. On the client, ok true calls
 * DeviceClient.markPinUnlocked for ownerId, and false calls markPinFailed.
 */
package com.lanvotro.net;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server's verdict on the owner's PIN. */
public record PinResultPacket(UUID ownerId, boolean ok) implements CustomPacketPayload
{
    public static final Type<PinResultPacket> TYPE = Packets.canal("senha_veredito");
    /**
     * Owner UUID first, then one boolean.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PinResultPacket> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, PinResultPacket::ownerId, ByteBufCodecs.BOOL, PinResultPacket::ok, PinResultPacket::new);
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
