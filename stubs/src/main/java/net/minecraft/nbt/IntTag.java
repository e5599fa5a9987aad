// Stand-in for the Minecraft 1.21.1 class net.minecraft.nbt.IntTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    /**
     * Always a new object here, unlike the game, which reuses cached tags for small values.
     */
    public static IntTag valueOf(int data) {
        return new IntTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public IntTag copy() {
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
        return this.data + "";
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof IntTag tag && this.data == tag.data;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(this.data);
    }
}
