/*
 * Immutable, network-encodable view of one contact together with presence flags, written field by
 * field by STREAM_CODEC. Stored contacts build it with the four-argument constructor, and
 * DeviceView later sets online and registered through comPresenca.
 */
package com.lanvotro.data;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record ContactView(
        UUID contactId,
        String number,
        String customName,
        String photo,
        boolean online,
        boolean registered,
        boolean saved) {

    private static final int TETO_NUMERO = 16;
    private static final int TETO_NOME = 32;
    private static final int TETO_FOTO = 8192;

    /**
     * Defaults for a stored contact: offline, not registered, and saved set to true.
     */
    public ContactView(UUID quem, String linha, String apelido, String retrato) {
        this(quem, linha, apelido, retrato, false, false, true);
    }

    /**
     * Returns this when both flags already match, so unchanged contacts are not reallocated.
     */
    public ContactView comPresenca(boolean conectado, boolean cadastrado) {
        return conectado == online && cadastrado == registered
                ? this
                : new ContactView(contactId, number, customName, photo, conectado, cadastrado, saved);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, ContactView> STREAM_CODEC = StreamCodec.of(
            ContactView::gravar,
            ContactView::ler);

    /**
     * gravar and ler must list the fields in the same order with the same caps. The last boolean
     * read becomes saved.
     */
    private static void gravar(RegistryFriendlyByteBuf buf, ContactView valor) {
        Wire.id(buf, valor.contactId());
        Wire.txt(buf, valor.number(), TETO_NUMERO);
        Wire.txt(buf, valor.customName(), TETO_NOME);
        Wire.txt(buf, valor.photo(), TETO_FOTO);
        buf.writeBoolean(valor.online());
        buf.writeBoolean(valor.registered());
        buf.writeBoolean(valor.saved());
    }

    private static ContactView ler(RegistryFriendlyByteBuf buf) {
        UUID quem = Wire.id(buf);
        String numero = Wire.txt(buf, TETO_NUMERO);
        String apelido = Wire.txt(buf, TETO_NOME);
        String retrato = Wire.txt(buf, TETO_FOTO);
        boolean online = buf.readBoolean();
        boolean cadastrado = buf.readBoolean();
        return new ContactView(quem, numero, apelido, retrato, online, cadastrado, buf.readBoolean());
    }
}
