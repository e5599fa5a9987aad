/*
 * Pushes one call's state from the server to the client, where ClientBridge.receberEstadoDaChamada
 * takes it; it has no owner field and is registered toward the client only.
 */
package com.lanvotro.net;

import com.lanvotro.data.calls.CallView;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A call's state, pushed by the server to the client. */
public record CallSyncPacket(CallView snapshot) implements CustomPacketPayload
{
    public static final Type<CallSyncPacket> TYPE = Packets.canal("espelho_linha");
    /**
     * The whole wire layout is CallView.STREAM_CODEC.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CallSyncPacket> STREAM_CODEC =
            StreamCodec.composite(CallView.STREAM_CODEC, CallSyncPacket::snapshot, CallSyncPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
