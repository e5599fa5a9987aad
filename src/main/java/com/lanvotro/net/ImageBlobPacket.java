/*
 * Server-to-client reply with an image's raw PNG bytes, which the client passes on to
 * DeviceClient.receiveImageBlob keyed by imageId.
 */
package com.lanvotro.net;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server answers an {@link ImageRequestPacket} with the raw PNG, at most
 * {@link #MAX_PNG} bytes.
 */
public record ImageBlobPacket(UUID imageId, byte[] png) implements CustomPacketPayload
{
    /** PNG cap, in bytes. */
    public static final int MAX_PNG = 384 * 1024;

    public static final Type<ImageBlobPacket> TYPE = Packets.canal("image_blob");
    /**
     * byteArray(MAX_PNG) bounds the array at 384 * 1024 = 393,216 bytes, so a larger PNG fails in
     * the codec instead of reaching the client.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ImageBlobPacket> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, ImageBlobPacket::imageId, ByteBufCodecs.byteArray(MAX_PNG), ImageBlobPacket::png,
                    ImageBlobPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
