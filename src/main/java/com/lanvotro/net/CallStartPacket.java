/*
 * Dials a call: the server passes the sender, kind and target to CallCoordinator.startCall only
 * after canSendVoicePacket accepts the sender for ownerId.
 */
package com.lanvotro.net;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The owner starts a call: {@code kind} is the kind of call, {@code target}
 * what was dialed.
 */
public record CallStartPacket(UUID ownerId, String kind, String target) implements CustomPacketPayload, Packets.DoDono
{
    public static final Type<CallStartPacket> TYPE = Packets.canal("linha_discar");
    /**
     * kind is capped at 16 UTF-8 characters and target at 256, so a longer value fails in the
     * codec before any handler runs.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CallStartPacket> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, CallStartPacket::ownerId, Packets.ROTULO, CallStartPacket::kind, Packets.DISCAGEM, CallStartPacket::target, CallStartPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
