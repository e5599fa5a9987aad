/*
 * Pushes a device snapshot from the server to the client, where ClientBridge.receiveSnapshot takes
 * it.
 */
package com.lanvotro.net;

import com.lanvotro.data.DeviceView;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record DeviceSyncPacket(DeviceView snapshot) implements CustomPacketPayload
{
    public static final Type<DeviceSyncPacket> TYPE = Packets.canal("espelho_aparelho");
    /**
     * The snapshot is the only payload, so the layout is DeviceView.STREAM_CODEC alone.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DeviceSyncPacket> STREAM_CODEC =
            StreamCodec.composite(DeviceView.STREAM_CODEC, DeviceSyncPacket::snapshot, DeviceSyncPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
