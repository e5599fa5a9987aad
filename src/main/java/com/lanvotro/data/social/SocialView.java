/*
 * Carries one client's snapshot of the social app (account flag, own profile, feed, followed
 * usernames, author profiles and DM threads) and moves it over the network. gravar writes the
 * fields in a fixed order and ler reads them back in that same order, so a change to one must be
 * mirrored in the other. Author profiles travel as a plain list and are re-keyed on read through
 * chave, the same key authorProfile uses for lookups.
 */
package com.lanvotro.data.social;

import com.lanvotro.data.Wire;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record SocialView(
        boolean hasAccount,
        SocialProfile profile,
        List<SocialPost> feed,
        Set<String> followingUsernames,
        Map<String, SocialProfile> authorProfiles,
        List<SocialDmThread> dms) {

    /** Teto do feed servido a um aparelho por view. */
    public static final int TETO_FEED = 48;

    /** Teto da lista de quem a conta segue neste pacote. */
    public static final int TETO_SEGUINDO = 128;

    /** Teto dos autores enviados junto do feed. */
    public static final int TETO_AUTORES = 64;

    /** Teto das conversas. */
    public  static final int TETO_CONVERSAS = 16;

    /**
     * Holds no account, a placeholder profile and empty immutable collections, so callers get
     * non-null parts before any real view arrives.
     */
    public static final SocialView EMPTY = new SocialView(false, SocialProfile.create(Wire.ZERO, "usuario", ""),
        List.of(), Set.of(), Map.of(), List.of());

    public static final StreamCodec<RegistryFriendlyByteBuf, SocialView> STREAM_CODEC = StreamCodec.of(
        SocialView::gravar, SocialView::ler);

    private static void gravar(RegistryFriendlyByteBuf buf, SocialView valor) {
        buf.writeBoolean(valor.hasAccount());
        SocialProfile.STREAM_CODEC.encode(buf, valor.profile());
        Wire.lista(buf, valor.feed(), TETO_FEED, SocialPost.STREAM_CODEC);
        // A null following set is written as empty, and the count is clamped to TETO_SEGUINDO
        // before it is written, so the count matches the number of names that follow.
        Set<String> seguindo = valor.followingUsernames() == null ? Set.of() : valor.followingUsernames();
        int quantos = Math.min(TETO_SEGUINDO, seguindo.size());
        buf.writeVarInt(quantos);
        int escritos = 0;
        for (String apelido : seguindo) {
            // The loop stops once quantos names have been written: with 200 followed names, 128 go
            // out and the rest are dropped, and the set's iteration order decides which ones are
            // kept.
            if (escritos++ >= quantos) break;
            Wire.txt(buf, apelido, SocialProfile.TETO_USUARIO);
        }
        Map<String, SocialProfile> autores = valor.authorProfiles() == null ? Map.of() : valor.authorProfiles();
        // Only the map values are sent; ler rebuilds the keys from each profile's username.
        Wire.lista(buf, new ArrayList<>(autores.values()), TETO_AUTORES, SocialProfile.STREAM_CODEC);
        Wire.lista(buf, valor.dms(), TETO_CONVERSAS, SocialDmThread.STREAM_CODEC);
    }

    private static SocialView ler(RegistryFriendlyByteBuf buf) {
        boolean temConta = buf.readBoolean();
        SocialProfile eu = SocialProfile.STREAM_CODEC.decode(buf);
        List<SocialPost> feed = Wire.lista(buf, TETO_FEED, SocialPost.STREAM_CODEC);
        // The reader clamps the declared count the same way, so the loop never reads more than
        // TETO_SEGUINDO names.
        int quantos = Math.min(TETO_SEGUINDO, buf.readVarInt());
        Set<String> seguindo = new LinkedHashSet<>(Math.max(4, quantos));
        for (int i = 0; i < quantos; i++) {
            seguindo.add(Wire.txt(buf, SocialProfile.TETO_USUARIO));
        }
        Map<String, SocialProfile> autores = new LinkedHashMap<>();
        for (SocialProfile conta : Wire.lista(buf, TETO_AUTORES, SocialProfile.STREAM_CODEC)) {
            // Profiles with a null username are skipped because chave would throw on null. Names
            // that differ only in case share one key, and the later profile wins.
            if (conta.username() != null) {
                autores.put(chave(conta.username()), conta);
            }
        }
        return new SocialView(temConta, eu, feed, seguindo, autores,
            Wire.lista(buf, TETO_CONVERSAS, SocialDmThread.STREAM_CODEC));
    }

    /**
     * Lookup is case-insensitive because keys are lowercased. It returns null for a null name, a
     * missing map or an unknown author.
     */
    public SocialProfile authorProfile(String username) {
        if (username == null || authorProfiles == null) return null;
        return authorProfiles.get(chave(username));
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the machine's default locale, so the Turkish
     * dotted-I rules, for example, never change a key.
     */
    public static String chave(String username) {
        return username.toLowerCase(Locale.ROOT);
    }
}
