/*
 * Asks the server to answer a call. CallCoordinator.acceptCall receives the sender and callId only
 * after canManageActiveCall accepts the sender for ownerId.
 */
package com.lanvotro.net;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CallAcceptPacket(UUID ownerId, UUID callId) implements CustomPacketPayload, Packets.DoDono
{
    public static final Type<CallAcceptPacket> TYPE = Packets.canal("linha_atender");
    /**
     * Two UUIDs go on the wire, owner first; ownerId is used only by the filter, not by
     * acceptCall.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CallAcceptPacket> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, CallAcceptPacket::ownerId, UUIDUtil.STREAM_CODEC, CallAcceptPacket::callId, CallAcceptPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
