/*
 * Bundles the theme flag and the private-thread, group and status lists into one network payload
 * for the messages screen. The codec writes the flag first and then the three lists, each through
 * Wire.lista with its own cap. The decoder reads them back in the same order, so the two lambdas
 * must always change together.
 */
package com.lanvotro.data.chat;

import com.lanvotro.data.Wire;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Tudo que o app Mensagens precisa, num único pacote: tema, conversas
 * privadas, grupos e status.
 */
public record MessagesView(boolean darkTheme, List<ThreadView> privateThreads, List<GroupView> groups,
        List<StatusPost> statuses) {
    // Tetos de cada lista no cabo.
    public static final int TETO_CONVERSAS = 16;
    public static final int TETO_GRUPOS = 16;
    public static final int TETO_STATUS = 64;

    /**
     * Ready-made value with light theme and no threads, groups or statuses.
     */
    public static final MessagesView EMPTY = new MessagesView(false, List.of(), List.of(), List.of());

    /**
     * Fields are positional on the wire, so reordering any write without the matching read shifts
     * every later field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MessagesView> STREAM_CODEC = StreamCodec.of(
            (buf, valor) -> {
                buf.writeBoolean(valor.darkTheme());
                Wire.lista(buf, valor.privateThreads(), TETO_CONVERSAS, ThreadView.STREAM_CODEC);
                Wire.lista(buf, valor.groups(), TETO_GRUPOS, GroupView.STREAM_CODEC);
                Wire.lista(buf, valor.statuses(), TETO_STATUS, StatusPost.STREAM_CODEC);
            },
            buf -> new MessagesView(
                    buf.readBoolean(),
                    Wire.lista(buf, TETO_CONVERSAS, ThreadView.STREAM_CODEC),
                    Wire.lista(buf, TETO_GRUPOS, GroupView.STREAM_CODEC),
                    Wire.lista(buf, TETO_STATUS, StatusPost.STREAM_CODEC)));
}
