/*
 * Keeps each player's Gallery photos and saved Paint canvases as lists keyed by owner, and reads
 * and writes them as two flat NBT lists in the world save. Loading and every insertion go through
 * podar, which sorts a list newest first and trims it to its cap, so each list stays ordered by
 * time and bounded. The view builders copy and re-sort before cutting to the screen's limit.
 * Lookups such as foto and telaAtual return the stored objects themselves, so edits made through
 * them change the saved state.
 */
package com.lanvotro.store;

import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.data.gallery.GalleryView;
import com.lanvotro.data.paint.PaintCanvas;
import com.lanvotro.data.paint.PaintView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToLongFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tudo que o jogador guarda de mídia: as fotos da Galeria e as telas salvas
 * no Paint. São bens pessoais, independentes do chat.
 */
public final class MediaStore {

    /** Limites de guarda por jogador; a tela mostra só uma parte. */
    private static final int GUARDA_FOTOS = 128;
    private static final int GUARDA_TELAS = 16;

    private static final String K_FOTOS = "midia.fotos";
    private static final String K_TELAS = "midia.pintura";

    private final ProfileStore perfis;

    /**
     * LinkedHashMap keeps owners in first-seen order, and gravar writes them back in that order.
     */
    private final Map<UUID, List<GalleryPhoto>> fotos = new LinkedHashMap<>();

    /** Telas do Paint, gravadas numa lista separada das fotos. */
    private final Map<UUID, List<PaintCanvas>> telas = new LinkedHashMap<>();

    MediaStore(ProfileStore perfis) {
        this.perfis = perfis;
    }

    void carregar(CompoundTag raiz) {
        for (Tag bruto : raiz.getList(K_FOTOS, Tag.TAG_COMPOUND)) {
            // Entries without both UUIDs are skipped silently, and grouping uses the photo's own
            // ownerId. An exception from GalleryPhoto.load escapes this method; DeviceStore's
            // tentarDeposito then logs it and keeps whatever was already added.
            if (bruto instanceof CompoundTag item && item.hasUUID("id") && item.hasUUID("dono")) {
                GalleryPhoto foto = GalleryPhoto.load(item);
                album(foto.ownerId()).add(foto);
            }
        }
        // Pruning runs once, after every entry is read, so a save holding 130 photos for one owner
        // loads with only the 128 newest.
        fotos.values().forEach(lista -> podar(lista, GalleryPhoto::gameTime, GUARDA_FOTOS));
        for (Tag bruto : raiz.getList(K_TELAS, Tag.TAG_COMPOUND)) {
            if (bruto instanceof CompoundTag item && item.hasUUID("id") && item.hasUUID("dono")) {
                PaintCanvas tela = PaintCanvas.load(item);
                oficina(tela.ownerId()).add(tela);
            }
        }
        telas.values().forEach(lista -> podar(lista, PaintCanvas::editadoEm, GUARDA_TELAS));
    }

    void gravar(CompoundTag raiz) {
        ListTag listaFotos = new ListTag();
        for (List<GalleryPhoto> doDono : fotos.values()) {
            for (GalleryPhoto foto : doDono) {
                listaFotos.add(foto.save());
            }
        }
        raiz.put(K_FOTOS, listaFotos);
        ListTag listaTelas = new ListTag();
        for (List<PaintCanvas> doDono : telas.values()) {
            for (PaintCanvas tela : doDono) {
                listaTelas.add(tela.save());
            }
        }
        raiz.put(K_TELAS, listaTelas);
    }

    // --- Galeria ---

    /** O app de câmera bateu uma foto do ambiente. */
    public boolean fotografar(UUID donoId, ServerPlayer onde, String titulo, String legenda, String pixels) {
        guardarFoto(donoId, GalleryPhoto.create(donoId, titulo, "Camera", Coord.de(onde),
                legenda, pixels == null ? "" : pixels, onde.serverLevel().getGameTime()));
        return true;
    }

    public boolean organizar(UUID donoId, UUID fotoId, String titulo, String album, String legenda) {
        // False when the photo isn't found; otherwise whatever organize reports.
        return foto(donoId, fotoId).map(imagem -> imagem.organize(titulo, album, legenda)).orElse(false);
    }

    public boolean apagarFoto(UUID donoId, UUID fotoId) {
        return apagarFotos(donoId, Set.of(fotoId));
    }

    /** Apaga uma seleção inteira de uma vez. */
    public boolean apagarFotos(UUID donoId, Collection<UUID> fotoIds) {
        List<GalleryPhoto> doDono = fotos.get(donoId);
        // False when the owner has no album or no id matched; every matching id is removed in one
        // pass.
        return doDono != null && doDono.removeIf(imagem -> fotoIds.contains(imagem.id()));
    }

    public Optional<GalleryPhoto> foto(UUID donoId, UUID fotoId) {
        for (GalleryPhoto imagem : fotos.getOrDefault(donoId, List.of())) {
            if (imagem.id().equals(fotoId)) {
                return Optional.of(imagem);
            }
        }
        return Optional.empty();
    }

    public GalleryView galeria(UUID donoId) {
        List<GalleryPhoto> doDono = new ArrayList<>(fotos.getOrDefault(donoId, List.of()));
        // A copy is sorted, so the stored list is left untouched. The count passed is the full
        // total, taken before recortar cuts the list to GalleryView.TETO.
        doDono.sort(Comparator.comparingLong(GalleryPhoto::gameTime).reversed());
        return new GalleryView(recortar(doDono, GalleryView.TETO), doDono.size());
    }

    // --- Paint: tela viva e salvamento ---

    /**
     * Salva a tela atual do Paint: cria a primeira tela do jogador ou
     * regrava a mais recente.
     */
    public boolean salvarTela(UUID donoId, ServerPlayer onde, String titulo, String pixels) {
        List<PaintCanvas> doDono = oficina(donoId);
        if (doDono.isEmpty()) {
            doDono.add(PaintCanvas.create(donoId, titulo, pixels, onde.serverLevel().getGameTime()));
        } else {
            // Index 0 is the newest canvas because podar leaves the list sorted by editadoEm
            // descending. The podar call after the update restores that order.
            doDono.get(0).update(titulo, pixels, onde.serverLevel().getGameTime());
        }
        podar(doDono, PaintCanvas::editadoEm, GUARDA_TELAS);
        return true;
    }

    /** A tela editada por último. */
    public Optional<PaintCanvas> telaAtual(UUID donoId) {
        // Uses max rather than index 0, so the result does not depend on the list's current order.
        // Empty when the owner has no canvas.
        return telas.getOrDefault(donoId, List.of()).stream()
                .max(Comparator.comparingLong(PaintCanvas::editadoEm));
    }

    public PaintView pintura(UUID donoId) {
        List<PaintCanvas> doDono = new ArrayList<>(telas.getOrDefault(donoId, List.of()));
        doDono.sort(Comparator.comparingLong(PaintCanvas::editadoEm).reversed());
        return new PaintView(recortar(doDono, PaintView.TETO));
    }

    /** Arquiva a tela na Galeria como uma foto do Paint. */
    public GalleryPhoto arquivarTela(UUID donoId, ServerPlayer onde, PaintCanvas tela) {
        GalleryPhoto foto = GalleryPhoto.create(donoId, tela.title(), "Paint",
                Coord.pintura(onde), tela.bilheteDaFoto(),
                tela.pixels() == null ? "" : tela.pixels(), onde.serverLevel().getGameTime());
        guardarFoto(donoId, foto);
        return foto;
    }

    /**
     * O que carrega {@code foto}: os pixels quando presentes, senão a
     * referência {@code ref}.
     */
    public static String conteudoDe(GalleryPhoto foto) {
        String pixels = foto.pixels();
        // A null pixels value and an empty one both count as absent and fall back to ref.
        return pixels != null && !pixels.isEmpty() ? pixels : foto.ref();
    }

    /** Dá entrada numa foto já montada, com o mesmo teto de sempre. */
    void guardarFoto(UUID donoId, GalleryPhoto foto) {
        List<GalleryPhoto> doDono = album(donoId);
        doDono.add(foto);
        // The new photo is not protected from pruning: with 128 already stored, a 129th whose
        // gameTime is older than all of them sorts last and is cleared at once.
        podar(doDono, GalleryPhoto::gameTime, GUARDA_FOTOS);
    }

    private List<GalleryPhoto> album(UUID donoId) {
        return fotos.computeIfAbsent(donoId, qualquer -> new ArrayList<>());
    }

    private List<PaintCanvas> oficina(UUID donoId) {
        return telas.computeIfAbsent(donoId, qualquer -> new ArrayList<>());
    }

    private static <T> void podar(List<T> lista, ToLongFunction<T> quando, int teto) {
        // Example: with teto 16 and 18 canvases sorted newest first, indices 16 and 17, the two
        // oldest, are cleared through the subList view.
        lista.sort(Comparator.comparingLong(quando).reversed());
        if (lista.size() > teto) {
            lista.subList(teto, lista.size()).clear();
        }
    }

    private static <T> List<T> recortar(List<T> lista, int teto) {
        // Returns the given list itself when it fits; otherwise returns a separate copy of the
        // first teto items.
        return lista.size() <= teto ? lista : new ArrayList<>(lista.subList(0, teto));
    }
}
