/*
 * Asks the server to hang up callId. CallCoordinator.endCall runs only when canManageActiveCall
 * accepts the sender for ownerId.
 */
package com.lanvotro.net;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CallEndPacket(UUID ownerId, UUID callId) implements CustomPacketPayload, Packets.DoDono
{
    public static final Type<CallEndPacket> TYPE = Packets.canal("linha_gancho");
    /**
     * Owner UUID, then call UUID; swapping the pairs here changes the byte layout that both sides
     * read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CallEndPacket> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, CallEndPacket::ownerId, UUIDUtil.STREAM_CODEC, CallEndPacket::callId, CallEndPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
