/*
 * Holds one direct message, shaped like SocialComment but with a sender and a 256-character text
 * cap. create assigns a random id and cleans the sender name and text. load reads the same NBT
 * keys as SocialComment with no extra cleaning, and STREAM_CODEC writes the five fields in
 * declaration order. SocialDmThread carries lists of these.
 */
package com.lanvotro.data.social;

import com.lanvotro.data.Wire;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record SocialDm(
        UUID id,
        UUID senderId,
        String senderUsername,
        String text,
        long gameTime) {
    public static final int TETO_TEXTO = 256;

    public static final StreamCodec<RegistryFriendlyByteBuf, SocialDm> STREAM_CODEC = StreamCodec.of(
            (buf, dm) -> {
        // The reader lambda consumes two ids, two strings and a long in exactly this order, so a
        // change on one side needs the same change on the other.
        Wire.id(buf, dm.id());
        Wire.id(buf, dm.senderId());
        Wire.txt(buf, dm.senderUsername, SocialProfile.TETO_USUARIO);
        Wire.txt(buf, dm.text, TETO_TEXTO);
        buf.writeLong(dm.gameTime);
    },
            buf -> new SocialDm(
                    Wire.id(buf),
                    Wire.id(buf),
                    Wire.txt(buf, SocialProfile.TETO_USUARIO),
                    Wire.txt(buf, TETO_TEXTO),
                    buf.readLong()));

    public static SocialDm create(UUID senderId, String senderUsername, String text, long gameTime) {
        return new SocialDm(
                UUID.randomUUID(),
                senderId,
                SocialProfile.cleanUsername(senderUsername),
                Wire.texto(text, TETO_TEXTO),
                gameTime);
    }

    /**
     * Only the text cap differs from SocialComment; both loads read the same five NBT keys.
     */
    public static SocialDm load(CompoundTag tag) {
        return new SocialDm(
                tag.getUUID("id"),
                tag.getUUID("de"),
                tag.getString("user"),
                tag.getString("txt"),
                tag.getLong("t"));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", this.id);
        tag.putUUID("de", this.senderId);
        tag.putString("user", this.senderUsername);
        tag.putString("txt", this.text);
        tag.putLong("t", this.gameTime);

        return tag;
    }
}
