/*
 * Keeps each owner's gallery photos and paint canvases in per-owner lists. The lists are sorted
 * newest-first in place and trimmed to 128 photos and 16 canvases after loading and after every
 * addition. Load, save and the screen views read the same lists. Saving flattens every owner's
 * items into two flat lists, and the views work on sorted copies cut down for display.
 */
package fab.celular.store;

import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.data.gallery.GalleryView;
import fab.celular.data.paint.PaintCanvas;
import fab.celular.data.paint.PaintView;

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

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_3222;

// Galeria de fotos e telas de pintura de cada dono.
public final class MediaStore {
    // Quantas fotos e telas ficam por dono; as mais antigas saem.
    private static final int GUARDA_FOTOS = 128;
    /**
     * GUARDA_TELAS matches the 16-item cut in pintura, so the paint view never drops a kept
     * canvas.
     */
    private static final int GUARDA_TELAS = 16;

    private static final String K_FOTOS = "midia.fotos";
    private static final String K_TELAS = "midia.pintura";

    private final ProfileStore perfis;
    private final Map<UUID, List<GalleryPhoto>> fotos = new LinkedHashMap<>();
    private final Map<UUID, List<PaintCanvas>> telas = new LinkedHashMap<>();

    MediaStore(ProfileStore perfis) {
        this.perfis = perfis;
    }

    /**
     * Items are trimmed only after all of them are read, so the oldest are removed across the
     * whole owner list. For example, 130 saved photos for one owner leave 128.
     */
    void carregar(class_2487 raiz) {
        for (class_2520 bruto : raiz.method_10554(K_FOTOS, 10)) {
            // An entry must carry both id and dono, but it is filed under foto.ownerId().
            if (bruto instanceof class_2487 item && item.method_25928("id") && item.method_25928("dono")) {
                GalleryPhoto foto = GalleryPhoto.load(item);
                album(foto.ownerId()).add(foto);
            }
        }
        fotos.values().forEach(lista -> podar(lista, GalleryPhoto::gameTime, GUARDA_FOTOS));
        for (class_2520 bruto : raiz.method_10554(K_TELAS, 10)) {
            if (bruto instanceof class_2487 item && item.method_25928("id") && item.method_25928("dono")) {
                PaintCanvas tela = PaintCanvas.load(item);
                oficina(tela.ownerId()).add(tela);
            }
        }
        telas.values().forEach(lista -> podar(lista, PaintCanvas::editadoEm, GUARDA_TELAS));
    }

    void gravar(class_2487 raiz) {
        class_2499 listaFotos = new class_2499();
        for (List<GalleryPhoto> doDono : fotos.values()) {
            for (GalleryPhoto foto : doDono) {
                listaFotos.add(foto.save());
            }
        }
        raiz.method_10566(K_FOTOS, listaFotos);
        class_2499 listaTelas = new class_2499();
        for (List<PaintCanvas> doDono : telas.values()) {
            for (PaintCanvas tela : doDono) {
                listaTelas.add(tela.save());
            }
        }
        raiz.method_10566(K_TELAS, listaTelas);
    }

    /**
     * A null pixel string is stored as an empty one. The photo is tagged as Camera with the block
     * position from Coord.de and stamped with world time. It always returns true.
     */
    public boolean fotografar(UUID donoId, class_3222 onde, String titulo, String legenda, String pixels) {
        guardarFoto(donoId, GalleryPhoto.create(donoId, titulo, "Camera", Coord.de(onde),
                legenda, pixels == null ? "" : pixels, onde.method_51469().method_8510()));
        return true;
    }

    public boolean organizar(UUID donoId, UUID fotoId, String titulo, String album, String legenda) {
        // Returns false when the photo is missing; otherwise it returns what organize reports.
        return foto(donoId, fotoId).map(imagem -> imagem.organize(titulo, album, legenda)).orElse(false);
    }

    public boolean apagarFoto(UUID donoId, UUID fotoId) {
        return apagarFotos(donoId, Set.of(fotoId));
    }

    public boolean apagarFotos(UUID donoId, Collection<UUID> fotoIds) {
        List<GalleryPhoto> doDono = fotos.get(donoId);
        // Returns false both when the owner has no album and when no id matched.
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
        doDono.sort(Comparator.comparingLong(GalleryPhoto::gameTime).reversed());
        // The count is the full album size, so 100 photos produce a view with 64 items and a total
        // of 100.
        return new GalleryView(recortar(doDono, 64), doDono.size());
    }

    // Sem tela, cria uma; senão a mais recente é atualizada no lugar.
    public boolean salvarTela(UUID donoId, class_3222 onde, String titulo, String pixels) {
        // oficina creates an empty list for a new owner, unlike the read-only lookups that use
        // getOrDefault.
        List<PaintCanvas> doDono = oficina(donoId);
        if (doDono.isEmpty()) {
            doDono.add(PaintCanvas.create(donoId, titulo, pixels, onde.method_51469().method_8510()));
        } else {
            // Because podar keeps the list sorted by editadoEm descending, index 0 is the most
            // recent canvas. This method only ever creates the first one.
            doDono.get(0).update(titulo, pixels, onde.method_51469().method_8510());
        }
        // Sorts again after the update so that index 0 still holds the newest canvas on the next
        // call.
        podar(doDono, PaintCanvas::editadoEm, GUARDA_TELAS);
        return true;
    }

    public Optional<PaintCanvas> telaAtual(UUID donoId) {
        return telas.getOrDefault(donoId, List.of()).stream().max(Comparator.comparingLong(PaintCanvas::editadoEm));
    }

    public PaintView pintura(UUID donoId) {
        List<PaintCanvas> doDono = new ArrayList<>(telas.getOrDefault(donoId, List.of()));
        doDono.sort(Comparator.comparingLong(PaintCanvas::editadoEm).reversed());
        return new PaintView(recortar(doDono, 16));
    }

    // Copia a tela para a galeria como uma foto nova.
    public GalleryPhoto arquivarTela(UUID donoId, class_3222 onde, PaintCanvas tela) {
        // The location is only the dimension plus " paint". Null canvas pixels become an empty
        // string.
        GalleryPhoto foto = GalleryPhoto.create(donoId, tela.title(), "Paint", Coord.pintura(onde),
                tela.bilheteDaFoto(), tela.pixels() == null ? "" : tela.pixels(),
                onde.method_51469().method_8510());
        // guardarFoto applies the 128 cap, so archiving can push out the owner's oldest photo.
        guardarFoto(donoId, foto);
        return foto;
    }

    // Prefere os pixels; sem eles, usa a referência.
    public static String conteudoDe(GalleryPhoto foto) {
        String pixels = foto.pixels();
        // An empty pixel string counts as missing, the same as null.
        return pixels != null && !pixels.isEmpty() ? pixels : foto.ref();
    }

    void guardarFoto(UUID donoId, GalleryPhoto foto) {
        List<GalleryPhoto> doDono = album(donoId);
        doDono.add(foto);
        podar(doDono, GalleryPhoto::gameTime, GUARDA_FOTOS);
    }

    private List<GalleryPhoto> album(UUID donoId) {
        return fotos.computeIfAbsent(donoId, qualquer -> new ArrayList<>());
    }

    private List<PaintCanvas> oficina(UUID donoId) {
        return telas.computeIfAbsent(donoId, qualquer -> new ArrayList<>());
    }

    /**
     * The sort is stable, so items with equal times keep their insertion order. Only the tail past
     * the cap is cleared, which removes the oldest items.
     */
    private static <T> void podar(List<T> lista, ToLongFunction<T> quando, int teto) {
        lista.sort(Comparator.comparingLong(quando).reversed());
        if (lista.size() > teto) {
            lista.subList(teto, lista.size()).clear();
        }
    }

    private static <T> List<T> recortar(List<T> lista, int teto) {
        // Returns the same list when it is within the cap, and a copy of the first entries
        // otherwise.
        return lista.size() <= teto ? lista : new ArrayList<>(lista.subList(0, teto));
    }
}
