package fab.celular.data.chat;

import fab.celular.data.Wire;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Uma conversa privada com outra pessoa, com o nome e o numero do outro lado ja resolvidos.
 * <p>
 * As mensagens enviadas sao a cauda da conversa, ate {@link #JANELA_ABERTA}.
 */
public record ThreadView(UUID otherId, String otherName, String otherNumber,
                         List<ChatMessage> messages) {

    /**
     * Separate from JANELA_ABERTA, which is the limit the codec uses.
     */
    public static final int JANELA = 12;
    /** Maximo de mensagens enviadas de uma conversa. */
    public static final int JANELA_ABERTA = 48;

    /** Limites usados pelo enquadramento. */
    private static final int TETO_NOME = 32;
    private static final int TETO_NUMERO = 16;

    public static final class_9139<class_9129, ThreadView> STREAM_CODEC = class_9139.method_56437(
            (buf, valor) -> {
                Wire.id(buf, valor.otherId());
                Wire.txt(buf, valor.otherName(), TETO_NOME);
                Wire.txt(buf, valor.otherNumber(), TETO_NUMERO);
                // Only the tail of the conversation is written, at most JANELA_ABERTA messages.
                // The reader accepts a list of the same cap.
                Wire.cauda(buf, valor.messages(), JANELA_ABERTA, ChatMessage.STREAM_CODEC);
            },
            buf -> new ThreadView(Wire.id(buf), Wire.txt(buf, TETO_NOME), Wire.txt(buf, TETO_NUMERO),
                    Wire.lista(buf, JANELA_ABERTA, ChatMessage.STREAM_CODEC)));
}
