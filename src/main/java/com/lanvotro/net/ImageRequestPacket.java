package com.lanvotro.net;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Phone asks the server for the PNG pixels of an image; the bytes come back
 * as {@link ImageBlobPacket}.
 */
public record ImageRequestPacket(UUID ownerId, UUID imageId) implements CustomPacketPayload, Packets.DoDono
{
    /**
     * Passes only the podeFalar check, since it is registered with no filter; the answer comes on
     * its own channel.
     */
    public static final Type<ImageRequestPacket> TYPE = Packets.canal("image_request");
    public static final StreamCodec<RegistryFriendlyByteBuf, ImageRequestPacket> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, ImageRequestPacket::ownerId, UUIDUtil.STREAM_CODEC, ImageRequestPacket::imageId,
                    ImageRequestPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
