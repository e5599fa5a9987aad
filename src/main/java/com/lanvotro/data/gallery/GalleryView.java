/*
 * Gallery payload made of a photo list plus a total that may exceed the list's size. The codec
 * writes the list with a cap of 64, then the total clamped to at least 0.
 */
package com.lanvotro.data.gallery;

import com.lanvotro.data.Wire;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * As fotos que o app Galeria mostra, com o total de fotos.
 */
public record GalleryView(List<GalleryPhoto> photos, int total) {
    /** Teto de fotos no cabo. */
    public static final int TETO = 64;

    public static final GalleryView EMPTY = new GalleryView(List.of());

    /**
     * Convenience form where the total is just the list size. EMPTY uses it, giving total 0.
     */
    public GalleryView(List<GalleryPhoto> photos) {
        this(photos, photos.size());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, GalleryView> STREAM_CODEC = StreamCodec.of(
            (buf, valor) -> {
                Wire.lista(buf, valor.photos(), TETO, GalleryPhoto.STREAM_CODEC);
                buf.writeVarInt(Math.max(0, valor.total()));
            },
            buf -> {
                List<GalleryPhoto> fotos = Wire.lista(buf, TETO, GalleryPhoto.STREAM_CODEC);
                // The total is raised to at least the number received. For example, 64 photos with
                // a total of 100 keeps 100.
                return new GalleryView(fotos, Math.max(fotos.size(), buf.readVarInt()));
            });
}
