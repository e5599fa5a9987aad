/*
 * Describes a Social profile and carries it over the network with its follower counts and the
 * watcher's follow flag, while NBT keeps only owner, name, photo and bio. create cleans the name,
 * caps photo and bio and starts the counts at zero and false; withCounts makes a reading copy with
 * real counts. load sends the stored values back through create, so a loaded profile always has
 * zero counts and false until withCounts is applied.
 */
package fab.celular.data.social;

import fab.celular.data.Wire;
import fab.celular.store.ImageVault;

import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Um perfil do Social: nome de usuario, foto e bio, e nas cópias de leitura os placares
 * de seguidores e se quem olha segue.
 */
public record SocialProfile(UUID ownerId, String username, String photo, String bio,
                            int followers, int following, boolean iFollow) {

    /** Teto do nome de usuario. */
    public static final int TETO_USUARIO = 24;
    /**
     * Caps for the photo and bio text, applied in create and again on the wire.
     */
    private static final int TETO_FOTO = 8192, TETO_BIO = 128;

    private static final String APELIDO_PADRAO = "usuario";

    /**
     * There is no key for followers, following or iFollow, so save drops them.
     */
    private static final String K_DONO = "dono", K_USUARIO = "user", K_FOTO = "foto", K_BIO = "bio";

    /** Placares e voto sao contexto de leitura (quem olha), nunca gravados. */
    public static SocialProfile create(UUID ownerId, String username, String photo) {
        return create(ownerId, username, photo, "");
    }

    public static SocialProfile create(UUID ownerId, String username, String photo, String bio) {
        return new SocialProfile(ownerId, cleanUsername(username),
                Wire.texto(photo, TETO_FOTO), Wire.texto(bio, TETO_BIO), 0, 0, false);
    }

    /** Cópia com os placares de seguidores e o voto de quem olha. */
    public SocialProfile withCounts(int followers, int following, boolean iFollow) {
        return new SocialProfile(ownerId, username, photo, bio, followers, following, iFollow);
    }

    public static final class_9139<class_9129, SocialProfile> STREAM_CODEC =
            class_9139.method_56437(SocialProfile::gravar, SocialProfile::ler);

    private static void gravar(class_9129 buf, SocialProfile value) {
        Wire.id(buf, value.ownerId());
        Wire.txt(buf, value.username(), TETO_USUARIO);
        Wire.txt(buf, value.photo(), TETO_FOTO);
        Wire.txt(buf, value.bio(), TETO_BIO);
        buf.method_10804(value.followers());
        buf.method_10804(value.following());
        buf.method_52964(value.iFollow());
    }

    /**
     * Reads follow gravar's order: id, name, photo, bio, then the two counts and the flag.
     */
    private static SocialProfile ler(class_9129 buf) {
        UUID ownerId = Wire.id(buf);
        String username = Wire.txt(buf, TETO_USUARIO);
        String photo = Wire.txt(buf, TETO_FOTO);
        String bio = Wire.txt(buf, TETO_BIO);
        return new SocialProfile(ownerId, username, photo, bio,
                buf.method_10816(), buf.method_10816(), buf.readBoolean());
    }

    public static SocialProfile load(class_2487 tag) {
        return create(tag.method_25926(K_DONO), tag.method_10558(K_USUARIO),
                ImageVault.naCarga(tag.method_10558(K_FOTO)),
                tag.method_10558(K_BIO));
    }

    public class_2487 save() {
        class_2487 tag = new class_2487();
        tag.method_25927(K_DONO, ownerId);
        tag.method_10582(K_USUARIO, username);
        tag.method_10582(K_FOTO, photo);
        tag.method_10582(K_BIO, bio == null ? "" : bio);
        return tag;
    }

    public static String cleanUsername(String username) {
        String base = Wire.texto(username, TETO_USUARIO).replace(' ', '_');
        while (base.startsWith("@")) {
            base = base.substring(1);
        }
        return base.isBlank() ? APELIDO_PADRAO : Wire.cortar(base, TETO_USUARIO);
    }
}
