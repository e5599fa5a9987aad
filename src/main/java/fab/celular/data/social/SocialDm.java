/*
 * Holds one direct message and moves it over the network through STREAM_CODEC and to NBT through
 * save and load. create gives each message a random id, cleans the sender's name and caps the text
 * at TETO_TEXTO, while load takes the stored values as they are.
 */
package fab.celular.data.social;

import fab.celular.data.Wire;

import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Uma DM: id, remetente, nome do remetente, texto e tempo (de/user/txt/t no NBT). */
public record SocialDm(UUID id, UUID senderId, String senderUsername,
                       String text, long gameTime) {

    /** Teto de UMA mensagem. */
    public static final int TETO_TEXTO = 256;

    /**
     * Pairs gravar with ler; a field added to one must be added to the other in the same place.
     */
    public static final class_9139<class_9129, SocialDm> STREAM_CODEC =
            class_9139.method_56437(SocialDm::gravar, SocialDm::ler);

    private static void gravar(class_9129 buf, SocialDm value) {
        Wire.id(buf, value.id());
        Wire.id(buf, value.senderId());
        Wire.txt(buf, value.senderUsername(), SocialProfile.TETO_USUARIO);
        Wire.txt(buf, value.text(), TETO_TEXTO);
        buf.method_52974(value.gameTime());
    }

    private static SocialDm ler(class_9129 buf) {
        // Arguments are evaluated left to right, matching gravar's order: id, sender, name, text,
        // time.
        return new SocialDm(Wire.id(buf), Wire.id(buf),
                Wire.txt(buf, SocialProfile.TETO_USUARIO),
                Wire.txt(buf, TETO_TEXTO), buf.readLong());
    }

    public static SocialDm create(UUID senderId, String senderUsername, String text, long gameTime) {
        return new SocialDm(UUID.randomUUID(), senderId, SocialProfile.cleanUsername(senderUsername),
                Wire.texto(text, TETO_TEXTO), gameTime);
    }

    /**
     * Uses the same keys as save, with 'de' for the sender id.
     */
    public static SocialDm load(class_2487 tag) {
        return new SocialDm(tag.method_25926("id"), tag.method_25926("de"), tag.method_10558("user"),
                tag.method_10558("txt"), tag.method_10537("t"));
    }

    public class_2487 save() {
        class_2487 tag = new class_2487();
        tag.method_25927("id", id);
        tag.method_25927("de", senderId);
        tag.method_10582("user", senderUsername);
        tag.method_10582("txt", text);
        tag.method_10544("t", gameTime);
        return tag;
    }
}
