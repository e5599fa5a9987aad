// Stand-in for the Minecraft 1.21.1 class net.minecraft.network.VarLong.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class VarLong {
    private VarLong() {
    }

    public static long read(ByteBuf buffer) {
        long value = 0L;
        int shift = 0;
        byte current;
        do {
            current = buffer.readByte();
            value |= (long) (current & 0x7F) << shift;
            shift += 7;
            if (shift > 70) {
                // IllegalArgumentException here, where Minecraft throws a plain RuntimeException
                // with this message.
                throw new IllegalArgumentException("VarLong too big");
            }
        } while ((current & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(ByteBuf buffer, long value) {
        while ((value & -128L) != 0L) {
            buffer.writeByte((int) (value & 0x7FL) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte((int) value);
        return buffer;
    }
}
