package fab.celular.data.social;

import fab.celular.data.Wire;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Fotografia da rede que o jogador pode ver agora: a conta dele, o feed de
 * publicações, a lista de usernames que segue e as conversas privadas.
 *
 * Os perfis dos autores vão junto, em um mapa username → perfil, com a
 * chave normalizada por {@link #chave(String)}.
 */
public record SocialView(boolean hasAccount, SocialProfile profile, List<SocialPost> feed,
        Set<String> followingUsernames, Map<String, SocialProfile> authorProfiles, List<SocialDmThread> dms) {

    /**
     * Caps on the number of entries written and read per list; the encoder and decoder use the
     * same constant, so both sides stay in step.
     */
    public static final int TETO_FEED = 48;
    public static final int TETO_SEGUINDO = 128;
    public static final int TETO_AUTORES = 64;
    public static final int TETO_CONVERSAS = 16;

    /**
     * The empty view: no account, a placeholder profile with the username "usuario", and every
     * collection empty.
     */
    public static final SocialView EMPTY = new SocialView(false, SocialProfile.create(
            fab.celular.data.Wire.ZERO, "usuario", ""), List.of(), Set.of(), Map.of(), List.of());

    public static final class_9139<class_9129, SocialView> STREAM_CODEC = class_9139.method_56437(
            (b, v) -> {
                b.method_52964(v.hasAccount());
                SocialProfile.STREAM_CODEC.encode(b, v.profile());
                Wire.lista(b, v.feed(), TETO_FEED, SocialPost.STREAM_CODEC);
                // A null set is written as an empty list, so a decoder on the other side always
                // finds a count.
                Set<String> seguir = v.followingUsernames() == null ? Set.of() : v.followingUsernames();
                // Only the first TETO_SEGUINDO usernames in iteration order are sent; with 200
                // followed, 128 go out and 72 are dropped.
                int n = Math.min(TETO_SEGUINDO, seguir.size());
                b.method_10804(n);
                int i = 0;
                for (String s : seguir) {
                    if (i++ >= n) break;
                    // Each username is written with a length limit of 24, the same limit the
                    // decoder reads with.
                    Wire.txt(b, s, 24);
                }
                Map<String, SocialProfile> autores =
                        v.authorProfiles() == null ? Map.of() : v.authorProfiles();
                // Only the profiles go on the wire, not the map keys; the decoder rebuilds each
                // key from the profile's own username.
                Wire.lista(b, new ArrayList<>(autores.values()), TETO_AUTORES,
                        SocialProfile.STREAM_CODEC);
                Wire.lista(b, v.dms(), TETO_CONVERSAS, SocialDmThread.STREAM_CODEC);
            },
            b -> {
                boolean hasAccount = b.readBoolean();
                SocialProfile profile = SocialProfile.STREAM_CODEC.decode(b);
                List<SocialPost> feed = Wire.lista(b, TETO_FEED, SocialPost.STREAM_CODEC);
                // The count read is capped again, so a larger number on the wire never makes the
                // loop run more than 128 times.
                int n = Math.min(TETO_SEGUINDO, b.method_10816());
                // The set keeps the order in which usernames were written; the initial capacity
                // never goes below 4.
                Set<String> seguir = new LinkedHashSet<>(Math.max(4, n));
                for (int i = 0; i < n; i++) seguir.add(Wire.txt(b, 24));
                // chave normalizada pelo username, a mesma usada em authorProfile
                Map<String, SocialProfile> autores = new LinkedHashMap<>();
                for (SocialProfile p : Wire.lista(b, TETO_AUTORES, SocialProfile.STREAM_CODEC)) {
                    // Profiles without a username are skipped. If two usernames differ only in
                    // case, the later one overwrites the earlier.
                    if (p.username() != null) autores.put(chave(p.username()), p);
                }
                List<SocialDmThread> dms = Wire.lista(b, TETO_CONVERSAS, SocialDmThread.STREAM_CODEC);
                return new SocialView(hasAccount, profile, feed, seguir, autores, dms);
            });

    /** O perfil de um @username — o "quem é esse?" de um avatar na tela. */
    public SocialProfile authorProfile(String username) {
        // A null username or a null map gives null instead of throwing.
        if (username == null || authorProfiles == null) return null;
        return authorProfiles.get(chave(username));
    }

    /** Normalização dos usernames usada como chave no mapa de autores. */
    public static String chave(String username) {
        // Locale.ROOT keeps lowercasing independent of the system language, so "Ana" and "ANA" map
        // to the same key on every machine.
        return username.toLowerCase(Locale.ROOT);
    }
}
