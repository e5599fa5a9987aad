package fab.celular.data.gallery;

import fab.celular.data.Wire;

import java.util.List;

import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * A galeria como o app a ve: ate {@link #TETO} fotos.
 * <p>
 * Carrega junto o {@code total} de fotos, separado de {@code photos.size()}, ja que a lista enviada pode
 * ser menor que a galeria inteira.
 */
public record GalleryView(List<GalleryPhoto> photos, int total) {

    public static final int TETO = 64;

    public static final class_9139<class_9129, GalleryView> STREAM_CODEC = class_9139.method_56437(
            (buf, valor) -> {
                Wire.lista(buf, valor.photos(), TETO, GalleryPhoto.STREAM_CODEC);
                // A negative total is sent as 0.
                buf.method_10804(Math.max(0, valor.total()));
            },
            buf -> {
                List<GalleryPhoto> fotos = Wire.lista(buf, TETO, GalleryPhoto.STREAM_CODEC);
                // The total is read after the list, matching the write order.
                int total = buf.method_10816();
                // O total nunca fica abaixo do numero de fotos recebidas.
                return new GalleryView(fotos, Math.max(fotos.size(), total));
            });

    /** A galeria vazia. */
    public static final GalleryView EMPTY = new GalleryView(List.of());

    /** Galeria cujo total e o proprio tamanho da lista. */
    public GalleryView(List<GalleryPhoto> photos) {
        // The total equals the list size. EMPTY therefore has a total of 0.
        this(photos, photos.size());
    }
}
