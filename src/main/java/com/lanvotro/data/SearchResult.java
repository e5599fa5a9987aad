/*
 * Result of looking up a phone number, carried inside DeviceView and encoded by STREAM_CODEC. The
 * codec writes found, owner id, name (cap 32), number (cap 16) and photo (cap 1,000,000), and ler
 * must read them in that same order.
 */
package com.lanvotro.data;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record SearchResult(boolean found, UUID ownerId, String ownerName, String number, String photo) {
    /**
     * Has found set to false, the zero id and empty strings, so AgendaRegras never treats it as a
     * match.
     */
    public static final SearchResult EMPTY = new SearchResult(false, Wire.ZERO, "", "", "");

    public static final StreamCodec<RegistryFriendlyByteBuf, SearchResult> STREAM_CODEC = StreamCodec.of(
            SearchResult::gravar,
            SearchResult::ler);

    private static void gravar(RegistryFriendlyByteBuf buf, SearchResult valor) {
        buf.writeBoolean(valor.found());
        Wire.id(buf, valor.ownerId());
        Wire.txt(buf, valor.ownerName(), 32);
        Wire.txt(buf, valor.number(), 16);
        Wire.txt(buf, valor.photo(), 1000000);
    }

    private static SearchResult ler(RegistryFriendlyByteBuf buf) {
        boolean achou = buf.readBoolean();
        UUID dono = Wire.id(buf);
        String nome = Wire.txt(buf, 32);
        String numero = Wire.txt(buf, 16);
        return new SearchResult(achou, dono, nome, numero, Wire.txt(buf, 1000000));
    }
}
