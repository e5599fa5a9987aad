/*
 * Mutable stored contact for one target player, saved as an NBT CompoundTag under fixed keys and
 * handed out as an immutable ContactView by snapshot(). The constructor and every mutator pass
 * their input through Numbers.normalizar or Wire.texto with the size caps below. The mutators
 * return whether anything changed.
 */
package com.lanvotro.data;

import com.lanvotro.store.ImageVault;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class ContactEntry {
    private static final int TETO_APELIDO = 32;
    private static final int TETO_RETRATO = 8192;
    /**
     * These key strings are the saved format; if one is renamed, tags written earlier are no
     * longer read under the new key.
     */
    private static final String K_ALVO = "alvo";
    private static final String K_LINHA = "num";
    private static final String K_APELIDO = "nome";
    private static final String K_RETRATO = "foto";

    private final UUID quem;
    private String linha;
    private String apelido;
    private String retrato;

    public ContactEntry(UUID alvo, String linhaDele, String comoChamo, String rosto) {
        this.quem = Objects.requireNonNull(alvo, "contactId");
        this.linha = Numbers.normalizar(linhaDele);
        this.apelido = Wire.texto(comoChamo, TETO_APELIDO);
        this.retrato = Wire.texto(rosto, TETO_RETRATO);
    }

    /**
     * The photo goes through ImageVault.naCarga first, and the constructor then still applies the
     * TETO_RETRATO cap.
     */
    public static ContactEntry load(CompoundTag dados) {
        return new ContactEntry(
                dados.getUUID(K_ALVO),
                dados.getString(K_LINHA),
                dados.getString(K_APELIDO),
                ImageVault.naCarga(dados.getString(K_RETRATO)));
    }

    public CompoundTag save() {
        CompoundTag dados = new CompoundTag();
        dados.putUUID(K_ALVO, quem);
        dados.putString(K_LINHA, linha);
        dados.putString(K_APELIDO, apelido);
        dados.putString(K_RETRATO, retrato);
        return dados;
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
     * A null or blank photo keeps the current one, so a name-only edit never clears the picture,
     * while the name is always replaced by its capped form. Returns false when both values end up
     * equal to the current ones.
     */
    public boolean update(String comoChamo, String rosto) {
        String proximoApelido = Wire.texto(comoChamo, TETO_APELIDO);
        String proximoRetrato = rosto == null || rosto.isBlank()
                ? retrato
                : Wire.texto(rosto, TETO_RETRATO);
        if (apelido.equals(proximoApelido) && retrato.equals(proximoRetrato)) {
            return false;
        }
        apelido = proximoApelido;
        retrato = proximoRetrato;
        return true;
    }

    public boolean syncPhoto(String rostoNovo) {
        String candidato = Wire.texto(rostoNovo, TETO_RETRATO);
        if (candidato.equals(retrato)) {
            return false;
        }
        retrato = candidato;
        return true;
    }

    /**
     * The input is first cut to at most DIGITOS digits. The number stays unchanged, and false is
     * returned, unless the result is 6, 9 or 11 digits long and differs from the current one. For
     * example "(12) 3456-7890" becomes "1234567890", which has 10 digits and is rejected.
     */
    public boolean syncNumber(String linhaNova) {
        String candidata = Numbers.normalizar(linhaNova);
        if (!Numbers.valido(candidata) || candidata.equals(linha)) {
            return false;
        }
        linha = candidata;
        return true;
    }
}
