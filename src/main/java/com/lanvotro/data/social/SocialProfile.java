/*
 * Holds a player's public profile. The username, photo and bio are saved in NBT. The followers,
 * following and iFollow fields depend on the viewer, are never saved, and are filled in with
 * withCounts before STREAM_CODEC sends them. Both create and load run the name through
 * cleanUsername and cap the photo and bio, so stored and new profiles share the same limits.
 */
package com.lanvotro.data.social;

import com.lanvotro.data.Wire;
import com.lanvotro.store.ImageVault;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record SocialProfile(
        UUID ownerId,
        String username,
        String photo,
        String bio,
        int followers,
        int following,
        boolean iFollow) {
    /**
     * Comments, DMs, posts and DM threads also use this as the username cap on the wire.
     */
    public static final int TETO_USUARIO = 24;
    private static final int TETO_FOTO = 8192;
    private static final int TETO_BIO = 128;

    public static SocialProfile create(UUID ownerId, String username, String photo) {
        return create(ownerId, username, photo, "");
    }
    private static final String APELIDO_PADRAO = "usuario";

    public static SocialProfile create(UUID ownerId, String username, String photo, String bio) {
        return new SocialProfile(ownerId, cleanUsername(username), Wire.texto(photo, TETO_FOTO),
                Wire.texto(bio, TETO_BIO), 0, 0, false);
    }
    /** Copia com os contadores de seguidores/seguindo e se quem ve segue o dono. */
    public SocialProfile withCounts(int followers, int following, boolean iFollow) {
        return new SocialProfile(ownerId, username, photo, bio, followers, following, iFollow);
    }
    // Chaves no NBT
    private static final String K_DONO = "dono";
    private static final String K_USUARIO = "user";
    private static final String K_FOTO = "foto";
    private static final String K_BIO = "bio";

    public static final StreamCodec<RegistryFriendlyByteBuf, SocialProfile> STREAM_CODEC = StreamCodec.of(
            (buf, profile) -> {
                Wire.id(buf, profile.ownerId());
                Wire.txt(buf, profile.username(), TETO_USUARIO);
                Wire.txt(buf, profile.photo(), TETO_FOTO);
                Wire.txt(buf, profile.bio(), TETO_BIO);
                buf.writeVarInt(profile.followers());
                buf.writeVarInt(profile.following());
                buf.writeBoolean(profile.iFollow());
            },
            buf -> new SocialProfile(
                    Wire.id(buf),
                    Wire.txt(buf, TETO_USUARIO),
                    Wire.txt(buf, TETO_FOTO),
                    Wire.txt(buf, TETO_BIO),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readBoolean()));

    /**
     * This goes through create, so a loaded profile has zero counts and iFollow false until
     * withCounts is applied.
     */
    public static SocialProfile load(CompoundTag tag) {
        return create(
                tag.getUUID(K_DONO),
                tag.getString(K_USUARIO),
                ImageVault.naCarga(tag.getString(K_FOTO)),
                tag.getString(K_BIO));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(K_DONO, this.ownerId);
        tag.putString(K_USUARIO, this.username);
        tag.putString(K_FOTO, this.photo);
        // The record constructor does not check bio, so a null bio is stored as an empty string.
        tag.putString(K_BIO, this.bio == null ? "" : this.bio);

        return tag;
    }

    /** Espacos viram {@code _}, os {@code @} do inicio saem e o nome vazio vira o padrao. */
    public static String cleanUsername(String username) {
        // Example, if Wire.texto leaves the input unchanged: "@@ana maria" becomes "@@ana_maria"
        // after the replace, then "ana_maria" after the loop. "@@@" is stripped to an empty
        // string, so APELIDO_PADRAO is returned.
        String base = Wire.texto(username, TETO_USUARIO).replace(' ', '_');
        while (base.startsWith("@")) {
            base = base.substring(1);
        }

        return base.isBlank() ? APELIDO_PADRAO : Wire.cortar(base, TETO_USUARIO);
    }
}
