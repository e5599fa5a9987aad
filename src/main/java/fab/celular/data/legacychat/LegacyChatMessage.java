/*
 * Holds one chat message: its id, the sender's id and name, the text and the game time it was
 * sent. A message is built in three ways: `create` cuts the name and text to their ceilings with
 * `Wire.texto`; `ler` reads it back from the network; `load` reads it back from an NBT compound.
 * `gravar`/`ler` and `save`/`load` are matched pairs, so each pair must keep the same fields,
 * order and keys.
 */
package fab.celular.data.legacychat;

import fab.celular.data.Wire;

import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Uma mensagem do Chat. O nome do autor e o texto são cortados aos seus tetos.
 */
public record LegacyChatMessage(
        UUID id,
        UUID senderId,
        String senderName,
        String text,
        long gameTime) {

    /**
     * Ceilings for the name and the text, used by `create` and by both directions of the network
     * codec.
     */
    private static final int TETO_NOME = 32;
    private static final int TETO_TEXTO = 192;

    public static final class_9139<class_9129, LegacyChatMessage> STREAM_CODEC =
            class_9139.method_56437(LegacyChatMessage::gravar, LegacyChatMessage::ler);

    /**
     * Writes the fields in a fixed order: id, sender id, name, text, then time. `ler` reads them
     * back in that same order.
     */
    private static void gravar(class_9129 buf, LegacyChatMessage valor) {
        Wire.id(buf, valor.id());
        Wire.id(buf, valor.senderId());
        Wire.txt(buf, valor.senderName(), TETO_NOME);
        Wire.txt(buf, valor.text(), TETO_TEXTO);
        buf.method_52974(valor.gameTime());
    }

    private static LegacyChatMessage ler(class_9129 buf) {
        UUID chave = Wire.id(buf);
        UUID autor = Wire.id(buf);
        String nome = Wire.txt(buf, TETO_NOME);
        String corpo = Wire.txt(buf, TETO_TEXTO);
        // The long game time is read last because `gravar` writes it last.
        return new LegacyChatMessage(chave, autor, nome, corpo, buf.readLong());
    }

    public static LegacyChatMessage create(UUID autor, String apelido, String corpo, long quando) {
        // A fresh random id is made for each message, so two identical texts still get different
        // ids.
        return new LegacyChatMessage(UUID.randomUUID(), autor, Wire.texto(apelido, TETO_NOME),
                Wire.texto(corpo, TETO_TEXTO), quando);
    }

    /**
     * Unlike `create`, this path does not cut the name or text to their ceilings.
     */
    public static LegacyChatMessage load(class_2487 dados) {
        return new LegacyChatMessage(dados.method_25926("id"), dados.method_25926("de"),
                dados.method_10558("nome"), dados.method_10558("txt"), dados.method_10537("t"));
    }

    public class_2487 save() {
        class_2487 dados = new class_2487();
        dados.method_25927("id", id);
        dados.method_25927("de", senderId);
        dados.method_10582("nome", senderName);
        dados.method_10582("txt", text);
        dados.method_10544("t", gameTime);
        return dados;
    }
}
