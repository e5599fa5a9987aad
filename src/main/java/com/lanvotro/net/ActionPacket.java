/*
 * Carries one app action from the client to the server. There, DeviceService.handleAction gets the
 * sender, owner, action and value once the sender passes the podeFalar check, with no extra owner
 * filter.
 */
package com.lanvotro.net;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ActionPacket(UUID ownerId, String action, String value) implements CustomPacketPayload, Packets.DoDono
{
    public static final int MAX_VALUE_LENGTH = 30_000;
    public static final int MAX_IMAGE_LENGTH = 26_000;

    public static final Type<ActionPacket> TYPE = Packets.canal("verbo_app");
    /**
     * Wire order is the owner UUID, then the action (at most 32 UTF-8 characters), then the value
     * (at most MAX_VALUE_LENGTH).
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ActionPacket> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, ActionPacket::ownerId, Packets.ETIQUETA, ActionPacket::action, Packets.CARGA, ActionPacket::value, ActionPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
