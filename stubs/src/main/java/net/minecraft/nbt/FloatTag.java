// Stand-in for the Minecraft 1.21.1 class net.minecraft.nbt.FloatTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag valueOf(float data) {
        return new FloatTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeFloat(data);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public FloatTag copy() {
        return this;
    }

    @Override
    public long getAsLong() {
        return (long) this.data;
    }

    @Override
    public double getAsDouble() {
        return this.data;
    }

    @Override
    public String getAsString() {
        return this.data + "f";
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof FloatTag tag && this.data == tag.data;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(this.data);
    }
}
