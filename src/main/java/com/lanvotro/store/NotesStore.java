package com.lanvotro.store;

import com.lanvotro.data.notes.NoteEntry;
import com.lanvotro.data.notes.NotesView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Bloco de notas pessoal de cada dono. A consulta e a alteração de uma nota
 * são sempre pelo par {@code dono+id}, então uma nota de alguém nunca é
 * alcançada por outra conta.
 *
 * <p>Cada caderno é podado para {@link #GUARDA} notas no carregamento e a cada
 * criação; o app só deixa criar enquanto o dono tem menos de 64, e o painel
 * lista no máximo as 64 mais recentes.
 */
public final class NotesStore {

    /** limite de notas guardadas por dono */
    private static final int GUARDA = 128;

    private static final String K_NOTAS = "notas";

    private final ProfileStore perfis;

    /** dono → suas notas */
    private final Map<UUID, List<NoteEntry>> cadernos = new LinkedHashMap<>();

    NotesStore(ProfileStore perfis) {
        this.perfis = perfis;
    }

    /** lê as notas com id e dono e poda cada caderno */
    void carregar(CompoundTag raiz) {
        for (Tag bruto : raiz.getList(K_NOTAS, Tag.TAG_COMPOUND)) {
            // A stored note without both an id and an owner is dropped silently, because lookups
            // always need the owner+id pair.
            if (bruto instanceof CompoundTag item
                    && item.hasUUID("id") && item.hasUUID("dono")) {
                NoteEntry nota = NoteEntry.load(item);
                caderno(nota.ownerId()).add(nota);
            }
        }
        // Pruning runs after every note is read, so a save that holds more than GUARDA notes for
        // one owner loses the oldest-edited ones right here.
        cadernos.values().forEach(NotesStore::podar);
    }

    void gravar(CompoundTag raiz) {
        ListTag lista = new ListTag();
        for (List<NoteEntry> doDono : cadernos.values()) {
            for (NoteEntry nota : doDono) {
                lista.add(nota.save());
            }
        }
        raiz.put(K_NOTAS, lista);
    }

    /**
     * Cria uma nota do zero. false (e caderno intocado) quando ela sairia em
     * branco — nem título, nem corpo, nem tarefas, nem lembrete — ou quando o
     * dono já tem 64 notas.
     */
    public boolean criar(UUID donoId, String titulo, String corpo, String tarefas,
                         String lembrete, int cor, boolean fixada, long quando) {
        if (titulo.isBlank() && corpo.isBlank() && tarefas.isBlank() && lembrete.isBlank()) {
            return false;
        }
        // The blank check comes first, so an empty note is refused even for an owner who is not
        // yet full.
        if (cheio(donoId)) {
            return false;
        }
        List<NoteEntry> doDono = caderno(donoId);
        doDono.add(NoteEntry.create(donoId, titulo, corpo, tarefas, lembrete, cor, fixada, quando));
        // Creation stops at 64, so this cut to GUARDA (128) only bites on a notebook that already
        // came in over the limit from a load.
        podar(doDono);
        return true;
    }

    /** o dono já tem 64 notas ou mais */
    public boolean cheio(UUID donoId) {
        // An owner with no notebook counts as zero notes, so asking this never creates an empty
        // entry in the map.
        return cadernos.getOrDefault(donoId, List.of()).size() >= 64;
    }

    /** edita uma nota NESTE dono, ou não edita nada */
    public boolean editar(UUID donoId, UUID notaId, String titulo, String corpo,
                          String tarefas, String lembrete, int cor, boolean fixada, long quando) {
        return nota(donoId, notaId)
                .map(alvo -> alvo.edit(titulo, corpo, tarefas, lembrete, cor, fixada, quando))
                .orElse(false);
    }

    public boolean apagar(UUID donoId, UUID notaId) {
        List<NoteEntry> doDono = cadernos.get(donoId);
        // Removal filters on id only within this owner's list; an id that belongs to another owner
        // leaves everything unchanged and returns false.
        return doDono != null && doDono.removeIf(nota -> nota.id().equals(notaId));
    }

    public Optional<NoteEntry> nota(UUID donoId, UUID notaId) {
        for (NoteEntry nota : cadernos.getOrDefault(donoId, List.of())) {
            if (nota.id().equals(notaId)) {
                return Optional.of(nota);
            }
        }
        return Optional.empty();
    }

    /**
     * As notas do dono, da editada mais recentemente para a mais antiga —
     * nunca mais de 64.
     */
    public NotesView painel(UUID donoId) {
        // Sorting a copy keeps the stored order untouched. With 70 notes, only the 64 edited most
        // recently are shown.
        List<NoteEntry> doDono = new ArrayList<>(cadernos.getOrDefault(donoId, List.of()));
        doDono.sort(Comparator.comparingLong(NoteEntry::editadoEm).reversed());
        // subList is only a view, so it is copied before it leaves the store.
        return new NotesView(doDono.size() <= NotesView.TETO ? doDono : new ArrayList<>(doDono.subList(0, NotesView.TETO)));
    }

    private List<NoteEntry> caderno(UUID donoId) {
        // This creates the list on first use, so only callers that add a note should reach it; the
        // read paths use getOrDefault instead.
        return cadernos.computeIfAbsent(donoId, qualquer -> new ArrayList<>());
    }

    /** mais recentes primeiro; corta o que passar de {@link #GUARDA} */
    private static void podar(List<NoteEntry> doDono) {
        doDono.sort(Comparator.comparingLong(NoteEntry::editadoEm).reversed());
        if (doDono.size() > GUARDA) {
            // Clearing the tail view shortens the list in place. With 130 notes, positions 128 and
            // 129, the oldest, are removed.
            doDono.subList(GUARDA, doDono.size()).clear();
        }
    }
}
