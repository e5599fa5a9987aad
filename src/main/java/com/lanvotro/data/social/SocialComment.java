/*
 * An immutable comment record with NBT and network forms. New comments go through create, which
 * draws a random id, cleans the username and caps the text at TETO_TEXTO. load and the decoder
 * rebuild the record from stored or received values without that cleaning. SocialPost keeps these
 * records in its comment list and sends a window of them.
 */
package com.lanvotro.data.social;

import com.lanvotro.data.Wire;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Um comentario de uma postagem. */
public record SocialComment(
        UUID id,
        UUID authorId,
        String username,
        String text,
        long gameTime) {
    public static final int TETO_TEXTO = 128;

    public static final StreamCodec<RegistryFriendlyByteBuf, SocialComment> STREAM_CODEC = StreamCodec.of(
            (buf, comment) -> {
                // The field order here must match the reader lambda below, and both sides use the
                // same caps.
                Wire.id(buf, comment.id());
                Wire.id(buf, comment.authorId());
                Wire.txt(buf, comment.username, SocialProfile.TETO_USUARIO);
                Wire.txt(buf, comment.text, TETO_TEXTO);
                buf.writeLong(comment.gameTime);
            },
            buf -> new SocialComment(
                    Wire.id(buf),
                    Wire.id(buf),
                    Wire.txt(buf, SocialProfile.TETO_USUARIO),
                    Wire.txt(buf, TETO_TEXTO),
                    buf.readLong()));

    /**
     * SocialPost.comment calls this after its own blank check.
     */
    public static SocialComment create(UUID authorId, String username, String text, long gameTime) {
        return new SocialComment(
                UUID.randomUUID(),
                authorId,
                SocialProfile.cleanUsername(username),
                Wire.texto(text, TETO_TEXTO),
                gameTime);
    }

    public static SocialComment load(CompoundTag tag) {
        // The keys are short and are the same ones SocialDm uses; "de" holds the author id.
        return new SocialComment(
                tag.getUUID("id"),
                tag.getUUID("de"),
                tag.getString("user"),
                tag.getString("txt"),
                tag.getLong("t"));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", this.id);
        tag.putUUID("de", this.authorId);
        tag.putString("user", this.username);
        tag.putString("txt", this.text);
        tag.putLong("t", this.gameTime);

        return tag;
    }
}
