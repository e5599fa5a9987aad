package fab.celular.data.chat;

import fab.celular.data.Wire;

import java.util.List;

import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * As conversas exibidas no app de mensagens: tema, conversas privadas, grupos e stories, cada lista
 * limitada no enquadramento.
 *
 * @param privateThreads conversas privadas, ate {@link #TETO_CONVERSAS}
 * @param groups grupos, ate {@link #TETO_GRUPOS}
 * @param statuses ate {@link #TETO_STATUS} stories
 */
public record MessagesView(boolean darkTheme, List<ThreadView> privateThreads, List<GroupView> groups,
        List<StatusPost> statuses) {

    public static final int TETO_CONVERSAS = 16;

    public static final int TETO_GRUPOS = 16;

    /** Maximo de stories enviados no snapshot. */
    public static final int TETO_STATUS = 64;

    /** Tema, conversas, grupos e stories, nessa ordem. */
    public static final class_9139<class_9129, MessagesView> STREAM_CODEC = class_9139.method_56437(
            (buf, valor) -> {
                // Fields are written in the same order the decoder reads them, so reordering
                // either side alone breaks decoding.
                buf.method_52964(valor.darkTheme());
                // Each list uses the same cap on write and read, so a change to a cap must stay
                // symmetric.
                Wire.lista(buf, valor.privateThreads(), TETO_CONVERSAS, ThreadView.STREAM_CODEC);
                Wire.lista(buf, valor.groups(), TETO_GRUPOS, GroupView.STREAM_CODEC);
                Wire.lista(buf, valor.statuses(), TETO_STATUS, StatusPost.STREAM_CODEC);
            },
            buf -> new MessagesView(buf.readBoolean(),
                    Wire.lista(buf, TETO_CONVERSAS, ThreadView.STREAM_CODEC),
                    Wire.lista(buf, TETO_GRUPOS, GroupView.STREAM_CODEC),
                    Wire.lista(buf, TETO_STATUS, StatusPost.STREAM_CODEC)));

    /**
     * Light theme with all three lists empty; safe to share because List.of() lists cannot be
     * modified.
     */
    public static final MessagesView EMPTY = new MessagesView(false, List.of(), List.of(), List.of());
}
