/*
 * A network-only view of an open DM conversation, with no NBT form: the other user's id, name and
 * photo plus the recent messages. The writer passes messages through Wire.cauda capped at JANELA,
 * and the reader collects them with Wire.lista under the same cap, so both sides agree on a limit
 * of 32.
 */
package com.lanvotro.data.social;

import com.lanvotro.data.Wire;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A conversa aberta de uma DM: as ultimas mensagens com a outra pessoa. */
public record SocialDmThread(
        UUID otherUserId,
        String otherUsername,
        String otherPhoto,
        List<SocialDm> messages) {
    public static final int JANELA = 32;
    /** Teto da foto da outra pessoa na rede. */
    private static final int TETO_FOTO = 8192;

    /**
     * The photo uses the same 8192 cap as the photo field in SocialProfile.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SocialDmThread> STREAM_CODEC = StreamCodec.of(
            (buf, thread) -> {
                Wire.id(buf, thread.otherUserId());
                Wire.txt(buf, thread.otherUsername(), SocialProfile.TETO_USUARIO);
                Wire.txt(buf, thread.otherPhoto(), TETO_FOTO);
                Wire.cauda(buf, thread.messages(), JANELA, SocialDm.STREAM_CODEC);
            },
            buf -> new SocialDmThread(
                    Wire.id(buf),
                    Wire.txt(buf, SocialProfile.TETO_USUARIO),
                    Wire.txt(buf, TETO_FOTO),
                    Wire.lista(buf, JANELA, SocialDm.STREAM_CODEC)));
}
