// Stand-in for the Minecraft 1.21.1 interface net.minecraft.network.codec.ByteBufCodecs.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buffer, value) -> buffer.writeByte(value), ByteBuf::readByte);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);

    static StreamCodec<ByteBuf, String> stringUtf8(final int maxLength) {
        return StreamCodec.of((buffer, value) -> Utf8String.write(buffer, value, maxLength), buffer -> Utf8String.read(buffer, maxLength));
    }

    /**
     * Here, and in list, a size over the limit throws IllegalArgumentException in this stub, where
     * Minecraft throws Netty's EncoderException on write and DecoderException on read.
     */
    static StreamCodec<ByteBuf, byte[]> byteArray(final int maxLength) {
        return StreamCodec.of((buffer, value) -> {
            if (value.length > maxLength) {
                throw new IllegalArgumentException("ByteArray with size " + value.length + " is bigger than allowed " + maxLength);
            }
            VarInt.write(buffer, value.length);
            buffer.writeBytes(value);
        }, buffer -> {
            int length = VarInt.read(buffer);
            if (length < 0 || length > maxLength) {
                throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
            }
            byte[] bytes = new byte[length];
            buffer.readBytes(bytes);
            return bytes;
        });
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(final int maxSize) {
        return codec -> StreamCodec.of((buffer, values) -> {
            if (values.size() > maxSize) {
                throw new IllegalArgumentException("List size " + values.size() + " is larger than allowed " + maxSize);
            }
            VarInt.write(buffer, values.size());
            for (V value : values) {
                codec.encode(buffer, value);
            }
        }, buffer -> {
            int size = VarInt.read(buffer);
            if (size < 0 || size > maxSize) {
                throw new IllegalArgumentException(size + " elements exceeded max size of: " + maxSize);
            }
            List<V> values = new ArrayList<>(Math.min(size, 65536));
            for (int i = 0; i < size; i++) {
                values.add(codec.decode(buffer));
            }
            return values;
        });
    }
}
