// Stand-in for the Minecraft 1.21.1 class net.minecraft.nbt.NbtUtils.
package net.minecraft.nbt;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public final class NbtUtils {
    private NbtUtils() {
    }

    public static IntArrayTag createUUID(UUID uuid) {
        return new IntArrayTag(UUIDUtil.uuidToIntArray(uuid));
    }

    public static UUID loadUUID(Tag tag) {
        // A null tag gives IllegalArgumentException here, NullPointerException in the game.
        if (tag == null || tag.getId() != Tag.TAG_INT_ARRAY) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag, but found " + (tag == null ? "nothing" : tag.getClass().getSimpleName()) + ".");
        }
        int[] bits = ((IntArrayTag) tag).getAsIntArray();
        if (bits.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + bits.length + ".");
        }
        return UUIDUtil.uuidFromIntArray(bits);
    }
}
