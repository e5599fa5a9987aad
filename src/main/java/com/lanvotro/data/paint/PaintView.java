/*
 * Wraps the canvases sent to a client browsing the paint gallery; each is encoded with
 * PaintCanvas.STREAM_CODEC through Wire.lista, and both sides use the TETO cap.
 */
package com.lanvotro.data.paint;

import com.lanvotro.data.Wire;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A galeria global pra quem navega: ate {@value #TETO} canvas. */
public record PaintView(List<PaintCanvas> canvases) {
    public static final int TETO = 16;

    public static final StreamCodec<RegistryFriendlyByteBuf, PaintView> STREAM_CODEC = StreamCodec.of(
            (buf, view) -> Wire.lista(buf, view.canvases(), TETO, PaintCanvas.STREAM_CODEC),
            buf -> new PaintView(Wire.lista(buf, TETO, PaintCanvas.STREAM_CODEC)));

    /**
     * A shared instance for when there is nothing to show; List.of() is immutable.
     */
    public static final PaintView EMPTY = new PaintView(List.of());
}
