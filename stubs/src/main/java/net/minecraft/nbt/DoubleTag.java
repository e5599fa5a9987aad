// Stand-in for the Minecraft 1.21.1 class net.minecraft.nbt.DoubleTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) {
        this.data = data;
    }

    public static DoubleTag valueOf(double data) {
        return new DoubleTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeDouble(data);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public long getAsLong() {
        // Casts toward zero, so -1.5 gives -1; the game floors here and gives -2.
        return (long) this.data;
    }

    @Override
    public double getAsDouble() {
        return this.data;
    }

    @Override
    public String getAsString() {
        return this.data + "d";
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof DoubleTag tag && this.data == tag.data;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(this.data);
    }
}
