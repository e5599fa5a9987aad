// Stand-in for the Minecraft 1.21.1 class net.minecraft.nbt.LongTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) {
        this.data = data;
    }

    /**
     * Always a new object here, unlike the game, which reuses cached tags for small values.
     */
    public static LongTag valueOf(long data) {
        return new LongTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeLong(data);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public LongTag copy() {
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
        return this.data + "L";
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof LongTag tag && this.data == tag.data;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.data);
    }
}
