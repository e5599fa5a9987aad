/*
 * Sets a call's mute state on the server through CallCoordinator.setMuted, once
 * canManageActiveCall accepts the sender for ownerId.
 */
package com.lanvotro.net;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CallMutePacket(UUID ownerId, UUID callId, boolean muted) implements CustomPacketPayload, Packets.DoDono
{
    public static final Type<CallMutePacket> TYPE = Packets.canal("linha_mudo");
    /**
     * The flag goes last as one boolean and is passed as it stands to setMuted, so it carries the
     * requested state rather than a switch.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CallMutePacket> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, CallMutePacket::ownerId, UUIDUtil.STREAM_CODEC, CallMutePacket::callId, ByteBufCodecs.BOOL,
                    CallMutePacket::muted, CallMutePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
