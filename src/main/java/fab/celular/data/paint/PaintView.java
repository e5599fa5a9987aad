package fab.celular.data.paint;

import fab.celular.data.Wire;

import java.util.List;

import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * A lista de pinturas enviada no pacote, até {@link #TETO} canvases inteiros.
 */
public record PaintView(List<PaintCanvas> canvases) {

    /** Teto de canvases no pacote. */
    public static final int TETO = 16;

    /**
     * An empty, immutable list for when there is nothing to send.
     */
    public static final PaintView EMPTY = new PaintView(List.of());

    /**
     * Both directions cap at TETO, so a 17th canvas never travels.
     */
    public static final class_9139<class_9129, PaintView> STREAM_CODEC =
            class_9139.method_56437(
                    (buf, valor) -> Wire.lista(buf, valor.canvases(), TETO, PaintCanvas.STREAM_CODEC),
                    buf -> new PaintView(Wire.lista(buf, TETO, PaintCanvas.STREAM_CODEC)));
}
