package com.lanvotro.data.legacychat;

import com.lanvotro.data.Wire;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Thread do chat legado inteira num snapshot; viaja de uma vez, limitada a
 * {@link #TETO} mensagens.
 */
public record LegacyChatView(List<LegacyChatMessage> messages) {

    /**
     * Both encode and decode use this cap, so a longer list cannot be sent or accepted in one
     * snapshot.
     */
    public static final int TETO = 64;

    /**
     * Shared immutable empty snapshot.
     */
    public static final LegacyChatView EMPTY = new LegacyChatView(List.of());

    public static final StreamCodec<RegistryFriendlyByteBuf, LegacyChatView> STREAM_CODEC =
            StreamCodec.of(
                    (buf, valor) -> Wire.lista(buf, valor.messages(), TETO, LegacyChatMessage.STREAM_CODEC),
                    buf -> new LegacyChatView(Wire.lista(buf, TETO, LegacyChatMessage.STREAM_CODEC)));
}
