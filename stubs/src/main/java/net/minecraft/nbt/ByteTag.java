// Stand-in for the Minecraft 1.21.1 class net.minecraft.nbt.ByteTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    public static ByteTag valueOf(boolean data) {
        // A new tag on each call, where the game hands out one cached tag per byte value; equals
        // still matches them.
        return new ByteTag((byte) (data ? 1 : 0));
    }

    public static ByteTag valueOf(byte data) {
        return new ByteTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(data);
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public long getAsLong() {
        return this.data;
    }

    @Override
    public double getAsDouble() {
        return this.data;
    }

    @Override
    public String getAsString() {
        return this.data + "b";
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ByteTag tag && this.data == tag.data;
    }

    @Override
    public int hashCode() {
        return Byte.hashCode(this.data);
    }
}
