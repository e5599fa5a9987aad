/*
 * Snapshot of notes sent in one packet; TETO, 64, is passed to Wire.lista on both write and read,
 * and each entry is encoded by NoteEntry.STREAM_CODEC.
 */
package com.lanvotro.data.notes;

import com.lanvotro.data.Wire;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record NotesView(List<NoteEntry> notes) {

    public static final int TETO = 64;

    public static final NotesView EMPTY = new NotesView(List.of());

    public static final StreamCodec<RegistryFriendlyByteBuf, NotesView> STREAM_CODEC =
            StreamCodec.of(
                    (buf, valor) -> Wire.lista(buf, valor.notes(), TETO, NoteEntry.STREAM_CODEC),
                    buf -> new NotesView(Wire.lista(buf, TETO, NoteEntry.STREAM_CODEC)));
}
