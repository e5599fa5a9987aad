package fab.celular.data;

import fab.celular.store.ImageVault;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_2487;

/**
 * Contato salvo pelo dono, com apelido e retrato próprios.
 */
public final class ContactEntry {
    private static final int TETO_APELIDO = 32;
    private static final int TETO_RETRATO = 8192;

    private static final String K_ALVO = "alvo";
    private static final String K_LINHA = "num";
    private static final String K_APELIDO = "nome";
    private static final String K_RETRATO = "foto";

    private final UUID quem;
    private String linha;
    private String apelido;
    private String retrato;

    public ContactEntry(UUID contactId, String number, String customName, String photo) {
        this.quem = Objects.requireNonNull(contactId, "contactId");
        // The number is stored as digits only, cut to at most Numbers.DIGITS, whatever mask came
        // in.
        this.linha = Numbers.normalizar(number);
        // Nickname and portrait pass through Wire.texto with their caps, so the equals checks in
        // update compare values already cut the same way.
        this.apelido = Wire.texto(customName, TETO_APELIDO);
        this.retrato = Wire.texto(photo, TETO_RETRATO);
    }

    /** Lê do NBT salvo. */
    public static ContactEntry load(class_2487 tag) {
        return new ContactEntry(
                tag.method_25926(K_ALVO),
                tag.method_10558(K_LINHA),
                tag.method_10558(K_APELIDO),
                ImageVault.naCarga(tag.method_10558(K_RETRATO)));
    }

    public class_2487 save() {
        class_2487 tag = new class_2487();
        tag.method_25927(K_ALVO, quem);
        tag.method_10582(K_LINHA, linha);
        tag.method_10582(K_APELIDO, apelido);
        tag.method_10582(K_RETRATO, retrato);
        return tag;
    }

    public ContactView snapshot() {
        return new ContactView(quem, linha, apelido, retrato);
    }

    public UUID contactId() {
        return quem;
    }

    public String number() {
        return linha;
    }

    /**
     * Aplica um apelido e um retrato novos, se vieram. Foto que veio em branco <b>não</b>
     * zera a foto antiga.
     *
     * @return se algo mudou de verdade.
     */
    public boolean update(String customName, String photo) {
        String proximoApelido = Wire.texto(customName, TETO_APELIDO);
        // A null or blank photo keeps the old portrait, so a nickname-only edit does not erase the
        // photo; the nickname itself is always replaced.
        String proximoRetrato = photo == null || photo.isBlank()
                ? retrato
                : Wire.texto(photo, TETO_RETRATO);

        // Returns false without writing when both values already match, so callers can skip saving
        // and syncing.
        if (apelido.equals(proximoApelido) && retrato.equals(proximoRetrato)) {
            return false;
        }
        this.apelido = proximoApelido;
        this.retrato = proximoRetrato;
        return true;
    }

    /**
     * Anota o novo retrato de quem está salvo, se ele for outro.
     */
    public boolean syncPhoto(String nova) {
        String limpa = Wire.texto(nova, TETO_RETRATO);
        if (limpa.equals(retrato)) {
            return false;
        }
        this.retrato = limpa;
        return true;
    }

    /**
     * Alinha o número guardado com o atual de quem ele é, se o novo for válido e outro.
     */
    public boolean syncNumber(String nova) {
        String n = Numbers.normalizar(nova);
        // Invalid numbers, such as lengths other than 11, 9 or 6, are ignored and the old number
        // is kept.
        if (!Numbers.valido(n) || n.equals(linha)) {
            return false;
        }
        this.linha = n;
        return true;
    }
}
