// Stand-in for the Minecraft 1.21.1 class net.minecraft.nbt.NumericTag.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract long getAsLong();

    public abstract double getAsDouble();

    public int getAsInt() {
        return (int) this.getAsLong();
    }

    public byte getAsByte() {
        return (byte) this.getAsLong();
    }

    public float getAsFloat() {
        return (float) this.getAsDouble();
    }

    @Override
    public String toString() {
        return this.getAsString();
    }
}
