package fab.celular.data;

import java.util.UUID;

import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Contato da agenda do dono: o número do contato, o apelido que o dono escolheu para
 * aquela pessoa e o retrato guardado.
 *
 * @param online se o contato está com o celular ligado.
 * @param registered se há alguém cadastrado para este contato.
 * @param saved se o contato está salvo na agenda do dono.
 */
public record ContactView(UUID contactId, String number, String customName, String photo,
                          boolean online, boolean registered, boolean saved) {
    private static final int TETO_NUMERO = 16;

    private static final int TETO_NOME = 32;
    private static final int TETO_FOTO = 8192;

    /** Contato salvo, ainda sem presença marcada. */
    public ContactView(UUID contactId, String number, String customName, String photo) {
        // The short form is for saved contacts only: saved is true, and presence starts as false
        // until comPresenca marks it.
        this(contactId, number, customName, photo, false, false, true);
    }

    public ContactView comPresenca(boolean oOutroTemOCelularLigado, boolean oOutroTemCadastro) {
        // Returns the same instance when nothing changes, so an unchanged agenda rebuilds no
        // records.
        if (oOutroTemOCelularLigado == online && oOutroTemCadastro == registered) {
            return this;
        }
        return new ContactView(contactId, number, customName, photo,
                oOutroTemOCelularLigado, oOutroTemCadastro, saved);
    }

    /**
     * Field order and caps must match exactly between the writer and the reader below; the three
     * booleans are read back in the same order online, registered, saved.
     */
    public static final class_9139<class_9129, ContactView> STREAM_CODEC = class_9139.method_56437(
            (buf, value) -> {
                Wire.id(buf, value.contactId());
                Wire.txt(buf, value.number(), TETO_NUMERO);
                Wire.txt(buf, value.customName(), TETO_NOME);
                Wire.txt(buf, value.photo(), TETO_FOTO);
                buf.method_52964(value.online());
                buf.method_52964(value.registered());
                buf.method_52964(value.saved());
            },
            buf -> new ContactView(
                    Wire.id(buf),
                    Wire.txt(buf, TETO_NUMERO),
                    Wire.txt(buf, TETO_NOME),
                    Wire.txt(buf, TETO_FOTO),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean()));
}
