package fab.celular.data.legacychat;

import fab.celular.data.Wire;

import java.util.List;

import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Lista de mensagens do Chat enviada de uma vez, com no máximo {@value #TETO} registos.
 */
public record LegacyChatView(List<LegacyChatMessage> messages) {

    public static final int TETO = 64;
    /**
     * Shared empty view; List.of() is immutable, so callers cannot add to it.
     */
    public static final LegacyChatView EMPTY = new LegacyChatView(List.of());

    /**
     * Both directions use the same limit of 64 entries, so the sender and receiver agree on the
     * maximum list size.
     */
    public static final class_9139<class_9129, LegacyChatView> STREAM_CODEC =
            class_9139.method_56437(
                    (buf, valor) -> Wire.lista(buf, valor.messages(), TETO, LegacyChatMessage.STREAM_CODEC),
                    buf -> new LegacyChatView(Wire.lista(buf, TETO, LegacyChatMessage.STREAM_CODEC)));
}
