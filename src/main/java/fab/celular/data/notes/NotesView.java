package fab.celular.data.notes;

import fab.celular.data.Wire;

import java.util.List;

import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Lista de notas enviada de uma vez, com no máximo {@value #TETO} registos. */
public record NotesView(List<NoteEntry> notes) {

    public static final int TETO = 64;
    public static final NotesView EMPTY = new NotesView(List.of());

    /**
     * Each note is encoded with NoteEntry.STREAM_CODEC, and the list is limited to 64 notes in
     * both directions.
     */
    public static final class_9139<class_9129, NotesView> STREAM_CODEC =
            class_9139.method_56437(
                    (buf, valor) -> Wire.lista(buf, valor.notes(), TETO, NoteEntry.STREAM_CODEC),
                    buf -> new NotesView(Wire.lista(buf, TETO, NoteEntry.STREAM_CODEC)));
}
