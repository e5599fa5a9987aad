// Stand-in for the Minecraft 1.21.1 class net.minecraft.network.FriendlyByteBuf: a netty ByteBuf wrapper with the game's helpers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.util.UUID;

import io.netty.util.ByteProcessor;

import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf extends ByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readVarInt() {
        return VarInt.read(this.source);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(this.source, value);
        return this;
    }

    public String readUtf() {
        return this.readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        return Utf8String.read(this.source, maxLength);
    }

    public FriendlyByteBuf writeUtf(String value) {
        return this.writeUtf(value, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        Utf8String.write(this.source, value, maxLength);
        return this;
    }

    public UUID readUUID() {
        return new UUID(this.source.readLong(), this.source.readLong());
    }

    public FriendlyByteBuf writeUUID(UUID value) {
        this.source.writeLong(value.getMostSignificantBits());
        this.source.writeLong(value.getLeastSignificantBits());
        return this;
    }

    public byte[] readByteArray() {
        return this.readByteArray(this.readableBytes());
    }

    /**
     * Throws IllegalArgumentException when the length is too large, unlike the game, which throws
     * netty's DecoderException.
     */
    public byte[] readByteArray(int maxLength) {
        int length = this.readVarInt();
        if (length < 0 || length > maxLength) {
            throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        this.source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        this.writeVarInt(bytes.length);
        this.source.writeBytes(bytes);
        return this;
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(this.readUtf(MAX_STRING_LENGTH));
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return this.writeUtf(id.toString());
    }

    private ByteBuf wrap(ByteBuf result) {
        return result == this.source ? this : result;
    }

    // Everything below hands the call to the wrapped netty buffer.
    @Override public int refCnt() { return this.source.refCnt(); }
    @Override public boolean release() { return this.source.release(); }
    @Override public boolean release(int a0) { return this.source.release(a0); }
    @Override public int capacity() { return this.source.capacity(); }
    @Override public ByteBuf capacity(int a0) { return this.wrap(this.source.capacity(a0)); }
    @Override public int maxCapacity() { return this.source.maxCapacity(); }
    @Override public ByteBufAllocator alloc() { return this.source.alloc(); }
    @Override public ByteOrder order() { return this.source.order(); }
    @Override public ByteBuf order(ByteOrder a0) { return this.wrap(this.source.order(a0)); }
    @Override public ByteBuf unwrap() { return this.wrap(this.source.unwrap()); }
    @Override public boolean isDirect() { return this.source.isDirect(); }
    @Override public boolean isReadOnly() { return this.source.isReadOnly(); }
    @Override public ByteBuf asReadOnly() { return this.wrap(this.source.asReadOnly()); }
    @Override public int readerIndex() { return this.source.readerIndex(); }
    @Override public ByteBuf readerIndex(int a0) { return this.wrap(this.source.readerIndex(a0)); }
    @Override public int writerIndex() { return this.source.writerIndex(); }
    @Override public ByteBuf writerIndex(int a0) { return this.wrap(this.source.writerIndex(a0)); }
    @Override public ByteBuf setIndex(int a0, int a1) { return this.wrap(this.source.setIndex(a0, a1)); }
    @Override public int readableBytes() { return this.source.readableBytes(); }
    @Override public int writableBytes() { return this.source.writableBytes(); }
    @Override public int maxWritableBytes() { return this.source.maxWritableBytes(); }
    @Override public int maxFastWritableBytes() { return this.source.maxFastWritableBytes(); }
    @Override public boolean isReadable() { return this.source.isReadable(); }
    @Override public boolean isReadable(int a0) { return this.source.isReadable(a0); }
    @Override public boolean isWritable() { return this.source.isWritable(); }
    @Override public boolean isWritable(int a0) { return this.source.isWritable(a0); }
    @Override public ByteBuf clear() { return this.wrap(this.source.clear()); }
    @Override public ByteBuf markReaderIndex() { return this.wrap(this.source.markReaderIndex()); }
    @Override public ByteBuf resetReaderIndex() { return this.wrap(this.source.resetReaderIndex()); }
    @Override public ByteBuf markWriterIndex() { return this.wrap(this.source.markWriterIndex()); }
    @Override public ByteBuf resetWriterIndex() { return this.wrap(this.source.resetWriterIndex()); }
    @Override public ByteBuf discardReadBytes() { return this.wrap(this.source.discardReadBytes()); }
    @Override public ByteBuf discardSomeReadBytes() { return this.wrap(this.source.discardSomeReadBytes()); }
    @Override public ByteBuf ensureWritable(int a0) { return this.wrap(this.source.ensureWritable(a0)); }
    @Override public int ensureWritable(int a0, boolean a1) { return this.source.ensureWritable(a0, a1); }
    @Override public boolean getBoolean(int a0) { return this.source.getBoolean(a0); }
    @Override public byte getByte(int a0) { return this.source.getByte(a0); }
    @Override public short getUnsignedByte(int a0) { return this.source.getUnsignedByte(a0); }
    @Override public short getShort(int a0) { return this.source.getShort(a0); }
    @Override public short getShortLE(int a0) { return this.source.getShortLE(a0); }
    @Override public int getUnsignedShort(int a0) { return this.source.getUnsignedShort(a0); }
    @Override public int getUnsignedShortLE(int a0) { return this.source.getUnsignedShortLE(a0); }
    @Override public int getMedium(int a0) { return this.source.getMedium(a0); }
    @Override public int getMediumLE(int a0) { return this.source.getMediumLE(a0); }
    @Override public int getUnsignedMedium(int a0) { return this.source.getUnsignedMedium(a0); }
    @Override public int getUnsignedMediumLE(int a0) { return this.source.getUnsignedMediumLE(a0); }
    @Override public int getInt(int a0) { return this.source.getInt(a0); }
    @Override public int getIntLE(int a0) { return this.source.getIntLE(a0); }
    @Override public long getUnsignedInt(int a0) { return this.source.getUnsignedInt(a0); }
    @Override public long getUnsignedIntLE(int a0) { return this.source.getUnsignedIntLE(a0); }
    @Override public long getLong(int a0) { return this.source.getLong(a0); }
    @Override public long getLongLE(int a0) { return this.source.getLongLE(a0); }
    @Override public char getChar(int a0) { return this.source.getChar(a0); }
    @Override public float getFloat(int a0) { return this.source.getFloat(a0); }
    @Override public float getFloatLE(int a0) { return this.source.getFloatLE(a0); }
    @Override public double getDouble(int a0) { return this.source.getDouble(a0); }
    @Override public double getDoubleLE(int a0) { return this.source.getDoubleLE(a0); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1) { return this.wrap(this.source.getBytes(a0, a1)); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2) { return this.wrap(this.source.getBytes(a0, a1, a2)); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) { return this.wrap(this.source.getBytes(a0, a1, a2, a3)); }
    @Override public ByteBuf getBytes(int a0, byte[] a1) { return this.wrap(this.source.getBytes(a0, a1)); }
    @Override public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { return this.wrap(this.source.getBytes(a0, a1, a2, a3)); }
    @Override public ByteBuf getBytes(int a0, ByteBuffer a1) { return this.wrap(this.source.getBytes(a0, a1)); }
    @Override public ByteBuf getBytes(int a0, OutputStream a1, int a2) throws IOException { return this.wrap(this.source.getBytes(a0, a1, a2)); }
    @Override public int getBytes(int a0, GatheringByteChannel a1, int a2) throws IOException { return this.source.getBytes(a0, a1, a2); }
    @Override public int getBytes(int a0, FileChannel a1, long a2, int a3) throws IOException { return this.source.getBytes(a0, a1, a2, a3); }
    @Override public CharSequence getCharSequence(int a0, int a1, Charset a2) { return this.source.getCharSequence(a0, a1, a2); }
    @Override public ByteBuf setBoolean(int a0, boolean a1) { return this.wrap(this.source.setBoolean(a0, a1)); }
    @Override public ByteBuf setByte(int a0, int a1) { return this.wrap(this.source.setByte(a0, a1)); }
    @Override public ByteBuf setShort(int a0, int a1) { return this.wrap(this.source.setShort(a0, a1)); }
    @Override public ByteBuf setShortLE(int a0, int a1) { return this.wrap(this.source.setShortLE(a0, a1)); }
    @Override public ByteBuf setMedium(int a0, int a1) { return this.wrap(this.source.setMedium(a0, a1)); }
    @Override public ByteBuf setMediumLE(int a0, int a1) { return this.wrap(this.source.setMediumLE(a0, a1)); }
    @Override public ByteBuf setInt(int a0, int a1) { return this.wrap(this.source.setInt(a0, a1)); }
    @Override public ByteBuf setIntLE(int a0, int a1) { return this.wrap(this.source.setIntLE(a0, a1)); }
    @Override public ByteBuf setLong(int a0, long a1) { return this.wrap(this.source.setLong(a0, a1)); }
    @Override public ByteBuf setLongLE(int a0, long a1) { return this.wrap(this.source.setLongLE(a0, a1)); }
    @Override public ByteBuf setChar(int a0, int a1) { return this.wrap(this.source.setChar(a0, a1)); }
    @Override public ByteBuf setFloat(int a0, float a1) { return this.wrap(this.source.setFloat(a0, a1)); }
    @Override public ByteBuf setFloatLE(int a0, float a1) { return this.wrap(this.source.setFloatLE(a0, a1)); }
    @Override public ByteBuf setDouble(int a0, double a1) { return this.wrap(this.source.setDouble(a0, a1)); }
    @Override public ByteBuf setDoubleLE(int a0, double a1) { return this.wrap(this.source.setDoubleLE(a0, a1)); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1) { return this.wrap(this.source.setBytes(a0, a1)); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2) { return this.wrap(this.source.setBytes(a0, a1, a2)); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) { return this.wrap(this.source.setBytes(a0, a1, a2, a3)); }
    @Override public ByteBuf setBytes(int a0, byte[] a1) { return this.wrap(this.source.setBytes(a0, a1)); }
    @Override public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { return this.wrap(this.source.setBytes(a0, a1, a2, a3)); }
    @Override public ByteBuf setBytes(int a0, ByteBuffer a1) { return this.wrap(this.source.setBytes(a0, a1)); }
    @Override public int setBytes(int a0, InputStream a1, int a2) throws IOException { return this.source.setBytes(a0, a1, a2); }
    @Override public int setBytes(int a0, ScatteringByteChannel a1, int a2) throws IOException { return this.source.setBytes(a0, a1, a2); }
    @Override public int setBytes(int a0, FileChannel a1, long a2, int a3) throws IOException { return this.source.setBytes(a0, a1, a2, a3); }
    @Override public ByteBuf setZero(int a0, int a1) { return this.wrap(this.source.setZero(a0, a1)); }
    @Override public int setCharSequence(int a0, CharSequence a1, Charset a2) { return this.source.setCharSequence(a0, a1, a2); }
    @Override public boolean readBoolean() { return this.source.readBoolean(); }
    @Override public byte readByte() { return this.source.readByte(); }
    @Override public short readUnsignedByte() { return this.source.readUnsignedByte(); }
    @Override public short readShort() { return this.source.readShort(); }
    @Override public short readShortLE() { return this.source.readShortLE(); }
    @Override public int readUnsignedShort() { return this.source.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return this.source.readUnsignedShortLE(); }
    @Override public int readMedium() { return this.source.readMedium(); }
    @Override public int readMediumLE() { return this.source.readMediumLE(); }
    @Override public int readUnsignedMedium() { return this.source.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return this.source.readUnsignedMediumLE(); }
    @Override public int readInt() { return this.source.readInt(); }
    @Override public int readIntLE() { return this.source.readIntLE(); }
    @Override public long readUnsignedInt() { return this.source.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return this.source.readUnsignedIntLE(); }
    @Override public long readLong() { return this.source.readLong(); }
    @Override public long readLongLE() { return this.source.readLongLE(); }
    @Override public char readChar() { return this.source.readChar(); }
    @Override public float readFloat() { return this.source.readFloat(); }
    @Override public float readFloatLE() { return this.source.readFloatLE(); }
    @Override public double readDouble() { return this.source.readDouble(); }
    @Override public double readDoubleLE() { return this.source.readDoubleLE(); }
    @Override public ByteBuf readBytes(int a0) { return this.wrap(this.source.readBytes(a0)); }
    @Override public ByteBuf readSlice(int a0) { return this.wrap(this.source.readSlice(a0)); }
    @Override public ByteBuf readRetainedSlice(int a0) { return this.wrap(this.source.readRetainedSlice(a0)); }
    @Override public ByteBuf readBytes(ByteBuf a0) { return this.wrap(this.source.readBytes(a0)); }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1) { return this.wrap(this.source.readBytes(a0, a1)); }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1, int a2) { return this.wrap(this.source.readBytes(a0, a1, a2)); }
    @Override public ByteBuf readBytes(byte[] a0) { return this.wrap(this.source.readBytes(a0)); }
    @Override public ByteBuf readBytes(byte[] a0, int a1, int a2) { return this.wrap(this.source.readBytes(a0, a1, a2)); }
    @Override public ByteBuf readBytes(ByteBuffer a0) { return this.wrap(this.source.readBytes(a0)); }
    @Override public ByteBuf readBytes(OutputStream a0, int a1) throws IOException { return this.wrap(this.source.readBytes(a0, a1)); }
    @Override public int readBytes(GatheringByteChannel a0, int a1) throws IOException { return this.source.readBytes(a0, a1); }
    @Override public CharSequence readCharSequence(int a0, Charset a1) { return this.source.readCharSequence(a0, a1); }
    @Override public int readBytes(FileChannel a0, long a1, int a2) throws IOException { return this.source.readBytes(a0, a1, a2); }
    @Override public ByteBuf skipBytes(int a0) { return this.wrap(this.source.skipBytes(a0)); }
    @Override public ByteBuf writeBoolean(boolean a0) { return this.wrap(this.source.writeBoolean(a0)); }
    @Override public ByteBuf writeByte(int a0) { return this.wrap(this.source.writeByte(a0)); }
    @Override public ByteBuf writeShort(int a0) { return this.wrap(this.source.writeShort(a0)); }
    @Override public ByteBuf writeShortLE(int a0) { return this.wrap(this.source.writeShortLE(a0)); }
    @Override public ByteBuf writeMedium(int a0) { return this.wrap(this.source.writeMedium(a0)); }
    @Override public ByteBuf writeMediumLE(int a0) { return this.wrap(this.source.writeMediumLE(a0)); }
    @Override public ByteBuf writeInt(int a0) { return this.wrap(this.source.writeInt(a0)); }
    @Override public ByteBuf writeIntLE(int a0) { return this.wrap(this.source.writeIntLE(a0)); }
    @Override public ByteBuf writeLong(long a0) { return this.wrap(this.source.writeLong(a0)); }
    @Override public ByteBuf writeLongLE(long a0) { return this.wrap(this.source.writeLongLE(a0)); }
    @Override public ByteBuf writeChar(int a0) { return this.wrap(this.source.writeChar(a0)); }
    @Override public ByteBuf writeFloat(float a0) { return this.wrap(this.source.writeFloat(a0)); }
    @Override public ByteBuf writeFloatLE(float a0) { return this.wrap(this.source.writeFloatLE(a0)); }
    @Override public ByteBuf writeDouble(double a0) { return this.wrap(this.source.writeDouble(a0)); }
    @Override public ByteBuf writeDoubleLE(double a0) { return this.wrap(this.source.writeDoubleLE(a0)); }
    @Override public ByteBuf writeBytes(ByteBuf a0) { return this.wrap(this.source.writeBytes(a0)); }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1) { return this.wrap(this.source.writeBytes(a0, a1)); }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1, int a2) { return this.wrap(this.source.writeBytes(a0, a1, a2)); }
    @Override public ByteBuf writeBytes(byte[] a0) { return this.wrap(this.source.writeBytes(a0)); }
    @Override public ByteBuf writeBytes(byte[] a0, int a1, int a2) { return this.wrap(this.source.writeBytes(a0, a1, a2)); }
    @Override public ByteBuf writeBytes(ByteBuffer a0) { return this.wrap(this.source.writeBytes(a0)); }
    @Override public int writeBytes(InputStream a0, int a1) throws IOException { return this.source.writeBytes(a0, a1); }
    @Override public int writeBytes(ScatteringByteChannel a0, int a1) throws IOException { return this.source.writeBytes(a0, a1); }
    @Override public int writeBytes(FileChannel a0, long a1, int a2) throws IOException { return this.source.writeBytes(a0, a1, a2); }
    @Override public ByteBuf writeZero(int a0) { return this.wrap(this.source.writeZero(a0)); }
    @Override public int writeCharSequence(CharSequence a0, Charset a1) { return this.source.writeCharSequence(a0, a1); }
    @Override public int indexOf(int a0, int a1, byte a2) { return this.source.indexOf(a0, a1, a2); }
    @Override public int bytesBefore(byte a0) { return this.source.bytesBefore(a0); }
    @Override public int bytesBefore(int a0, byte a1) { return this.source.bytesBefore(a0, a1); }
    @Override public int bytesBefore(int a0, int a1, byte a2) { return this.source.bytesBefore(a0, a1, a2); }
    @Override public int forEachByte(ByteProcessor a0) { return this.source.forEachByte(a0); }
    @Override public int forEachByte(int a0, int a1, ByteProcessor a2) { return this.source.forEachByte(a0, a1, a2); }
    @Override public int forEachByteDesc(ByteProcessor a0) { return this.source.forEachByteDesc(a0); }
    @Override public int forEachByteDesc(int a0, int a1, ByteProcessor a2) { return this.source.forEachByteDesc(a0, a1, a2); }
    @Override public ByteBuf copy() { return this.wrap(this.source.copy()); }
    @Override public ByteBuf copy(int a0, int a1) { return this.wrap(this.source.copy(a0, a1)); }
    @Override public ByteBuf slice() { return this.wrap(this.source.slice()); }
    @Override public ByteBuf retainedSlice() { return this.wrap(this.source.retainedSlice()); }
    @Override public ByteBuf slice(int a0, int a1) { return this.wrap(this.source.slice(a0, a1)); }
    @Override public ByteBuf retainedSlice(int a0, int a1) { return this.wrap(this.source.retainedSlice(a0, a1)); }
    @Override public ByteBuf duplicate() { return this.wrap(this.source.duplicate()); }
    @Override public ByteBuf retainedDuplicate() { return this.wrap(this.source.retainedDuplicate()); }
    @Override public int nioBufferCount() { return this.source.nioBufferCount(); }
    @Override public ByteBuffer nioBuffer() { return this.source.nioBuffer(); }
    @Override public ByteBuffer nioBuffer(int a0, int a1) { return this.source.nioBuffer(a0, a1); }
    @Override public ByteBuffer internalNioBuffer(int a0, int a1) { return this.source.internalNioBuffer(a0, a1); }
    @Override public ByteBuffer[] nioBuffers() { return this.source.nioBuffers(); }
    @Override public ByteBuffer[] nioBuffers(int a0, int a1) { return this.source.nioBuffers(a0, a1); }
    @Override public boolean hasArray() { return this.source.hasArray(); }
    @Override public byte[] array() { return this.source.array(); }
    @Override public int arrayOffset() { return this.source.arrayOffset(); }
    @Override public boolean hasMemoryAddress() { return this.source.hasMemoryAddress(); }
    @Override public long memoryAddress() { return this.source.memoryAddress(); }
    @Override public boolean isContiguous() { return this.source.isContiguous(); }
    @Override public String toString(Charset a0) { return this.source.toString(a0); }
    @Override public String toString(int a0, int a1, Charset a2) { return this.source.toString(a0, a1, a2); }
    @Override public int hashCode() { return this.source.hashCode(); }
    @Override public boolean equals(Object a0) { return this.source.equals(a0); }
    @Override public int compareTo(ByteBuf a0) { return this.source.compareTo(a0); }
    @Override public String toString() { return this.source.toString(); }
    @Override public ByteBuf retain(int a0) { return this.wrap(this.source.retain(a0)); }
    @Override public ByteBuf retain() { return this.wrap(this.source.retain()); }
    @Override public ByteBuf touch() { return this.wrap(this.source.touch()); }
    @Override public ByteBuf touch(Object a0) { return this.wrap(this.source.touch(a0)); }
}
