/*
 * Tells the receiving client to open the phone for ownerId's device through
 * ClientBridge.openPhone.
 */
package com.lanvotro.net;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server tells one player's client to open the phone for {@code ownerId}'s device. */
public record OpenDevicePacket(UUID ownerId) implements CustomPacketPayload
{
    public static final Type<OpenDevicePacket> TYPE = Packets.canal("abrir_aparelho");
    /**
     * A single owner UUID is the whole payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenDevicePacket> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, OpenDevicePacket::ownerId, OpenDevicePacket::new);
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
