/*
 * Holds one comment on a Social post and moves it two ways: over the network through STREAM_CODEC
 * and to NBT through save and load. create draws a random id, cleans the name and caps the text,
 * while load rebuilds the record from the stored keys without redoing that cleaning.
 */
package fab.celular.data.social;

import fab.celular.data.Wire;

import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Um comentário no fio de um post do Social. */
public record SocialComment(UUID id, UUID authorId, String username,
                            String text, long gameTime) {

    /** Teto do texto de UM comentário. */
    public static final int TETO_TEXTO = 128;

    /**
     * Pairs gravar with ler, so both must keep the same field order.
     */
    public static final class_9139<class_9129, SocialComment> STREAM_CODEC =
            class_9139.method_56437(SocialComment::gravar, SocialComment::ler);

    private static void gravar(class_9129 buf, SocialComment value) {
        Wire.id(buf, value.id());
        Wire.id(buf, value.authorId());
        Wire.txt(buf, value.username(), SocialProfile.TETO_USUARIO);
        Wire.txt(buf, value.text(), TETO_TEXTO);
        buf.method_52974(value.gameTime());
    }

    private static SocialComment ler(class_9129 buf) {
        // Java evaluates arguments left to right, so these reads run in the order gravar wrote
        // them: id, author, name, text, time.
        return new SocialComment(Wire.id(buf), Wire.id(buf),
                Wire.txt(buf, SocialProfile.TETO_USUARIO),
                Wire.txt(buf, TETO_TEXTO), buf.readLong());
    }

    public static SocialComment create(UUID authorId, String username, String text, long gameTime) {
        return new SocialComment(UUID.randomUUID(), authorId, SocialProfile.cleanUsername(username),
                Wire.texto(text, TETO_TEXTO), gameTime);
    }

    /**
     * Keys must match save: 'de' is the author id, 'user' the name, 'txt' the text and 't' the
     * time.
     */
    public static SocialComment load(class_2487 tag) {
        return new SocialComment(tag.method_25926("id"), tag.method_25926("de"), tag.method_10558("user"),
                tag.method_10558("txt"), tag.method_10537("t"));
    }

    public class_2487 save() {
        class_2487 tag = new class_2487();
        tag.method_25927("id", id);
        tag.method_25927("de", authorId);
        tag.method_10582("user", username);
        tag.method_10582("txt", text);
        tag.method_10544("t", gameTime);
        return tag;
    }
}
