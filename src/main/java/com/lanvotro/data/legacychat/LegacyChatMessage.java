/*
 * Immutable chat message holding its own id, sender id and name, text, and game time, with two
 * serialized forms: a network form through STREAM_CODEC, where ler must read fields in exactly the
 * order gravar writes them, and an NBT form through save and load under short keys. create is the
 * path for new messages; it draws a random id and passes name and text through Wire.texto with the
 * same caps the codec uses.
 */
package com.lanvotro.data.legacychat;

import com.lanvotro.data.Wire;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record LegacyChatMessage(UUID id, UUID senderId, String senderName, String text, long gameTime) {

    /**
     * These caps of 32 and 192 are shared by create and by both codec directions, so all three
     * stay in step when one constant changes.
     */
    private static final int TETO_NOME = 32;
    private static final int TETO_TEXTO = 192;

    public static final StreamCodec<RegistryFriendlyByteBuf, LegacyChatMessage> STREAM_CODEC =
            StreamCodec.of(LegacyChatMessage::gravar, LegacyChatMessage::ler);

    private static void gravar(RegistryFriendlyByteBuf buf, LegacyChatMessage valor) {
        Wire.id(buf, valor.id());
        Wire.id(buf, valor.senderId());
        Wire.txt(buf, valor.senderName(), TETO_NOME);
        Wire.txt(buf, valor.text(), TETO_TEXTO);
        buf.writeLong(valor.gameTime());
    }

    private static LegacyChatMessage ler(RegistryFriendlyByteBuf buf) {
        UUID chave = Wire.id(buf);
        UUID autor = Wire.id(buf);
        String nome = Wire.txt(buf, TETO_NOME);
        String corpo = Wire.txt(buf, TETO_TEXTO);
        // gameTime is read last because gravar writes it last; moving either side breaks every
        // field after it.
        return new LegacyChatMessage(chave, autor, nome, corpo, buf.readLong());
    }

    public static LegacyChatMessage create(UUID autor, String apelido,
                                                  String corpo, long quando) {
        return new LegacyChatMessage(
                UUID.randomUUID(), autor,
                Wire.texto(apelido, TETO_NOME), Wire.texto(corpo, TETO_TEXTO), quando);
    }

    public static LegacyChatMessage load(CompoundTag dados) {
        return new LegacyChatMessage(
                dados.getUUID("id"), dados.getUUID("de"),
                dados.getString("nome"), dados.getString("txt"), dados.getLong("t"));
    }

    public CompoundTag save() {
        CompoundTag dados = new CompoundTag();
        dados.putUUID("id", id);
        dados.putUUID("de", senderId);
        dados.putString("nome", senderName);
        dados.putString("txt", text);
        dados.putLong("t", gameTime);
        return dados;
    }
}
