// Stand-in for the Minecraft 1.21.1 class net.minecraft.nbt.StringTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.io.UTFDataFormatException;

public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    public static StringTag valueOf(String data) {
        return new StringTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        try {
            output.writeUTF(this.data);
        } catch (UTFDataFormatException tooLong) {
            // The game writes an empty string when the text does not fit the format's 65535 bytes.
            output.writeUTF("");
        }
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return this.data;
    }

    @Override
    public String toString() {
        // Always double quotes, unlike the game, which uses single quotes when the first quote
        // inside the text is a double one.
        return '"' + this.data.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof StringTag tag && this.data.equals(tag.data);
    }

    @Override
    public int hashCode() {
        return this.data.hashCode();
    }
}
