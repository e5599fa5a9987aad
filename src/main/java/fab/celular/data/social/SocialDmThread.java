package fab.celular.data.social;

import fab.celular.data.Wire;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * A conversa com UMA pessoa: o id, o nome e o retrato dela e as últimas mensagens,
 * até {@link #JANELA} no pacote.
 */
public record SocialDmThread(UUID otherUserId, String otherUsername, String otherPhoto, List<SocialDm> messages) {

    /** Quantas mensagens, das últimas, viajam no pacote. */
    public static final int JANELA = 32;

    /** Teto do retrato no pacote. */
    private static final int TETO_FOTO = 8192;

    public static final class_9139<class_9129, SocialDmThread> STREAM_CODEC =
            class_9139.method_56437(SocialDmThread::gravar, SocialDmThread::ler);

    /**
     * Field order must match ler; cauda writes at most the last 32 messages.
     */
    private static void gravar(class_9129 buf, SocialDmThread value) {
        Wire.id(buf, value.otherUserId());
        Wire.txt(buf, value.otherUsername(), SocialProfile.TETO_USUARIO);
        Wire.txt(buf, value.otherPhoto(), TETO_FOTO);
        Wire.cauda(buf, value.messages(), JANELA, SocialDm.STREAM_CODEC);
    }

    /**
     * Reads back at most JANELA messages, matching the tail written by gravar.
     */
    private static SocialDmThread ler(class_9129 buf) {
        return new SocialDmThread(Wire.id(buf),
                Wire.txt(buf, SocialProfile.TETO_USUARIO), Wire.txt(buf, TETO_FOTO),
                Wire.lista(buf, JANELA, SocialDm.STREAM_CODEC));
    }
}
