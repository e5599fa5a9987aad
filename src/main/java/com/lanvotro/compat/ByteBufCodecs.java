/*
 * Static codecs that pair a writer and a reader over a Netty ByteBuf for booleans, bytes,
 * integers, longs, strings, byte arrays and lists, each built with StreamCodec.of. Boolean and
 * byte codecs call ByteBuf directly, while the integer, long, string and array codecs wrap the
 * buffer in a new FriendlyByteBuf on every call and delegate to it.
 */
package com.lanvotro.compat;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {

	private ByteBufCodecs() {}

	public static final StreamCodec<ByteBuf, Boolean> BOOL =
			StreamCodec.of((buf, valor) -> buf.writeBoolean(valor), ByteBuf::readBoolean);

	public static final StreamCodec<ByteBuf, Byte> BYTE =
			StreamCodec.of((buf, valor) -> buf.writeByte(valor.byteValue()), ByteBuf::readByte);

	public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
			(buf, valor) -> new FriendlyByteBuf(buf).m_130130_(valor),
			buf -> new FriendlyByteBuf(buf).m_130242_());

	public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(
			(buf, valor) -> new FriendlyByteBuf(buf).m_130103_(valor),
			buf -> new FriendlyByteBuf(buf).m_130258_());

	/**
	 * The same teto is passed to both the writing and the reading call.
	 */
	public static StreamCodec<ByteBuf, String> stringUtf8(int teto) {
		return StreamCodec.of(
				(buf, valor) -> new FriendlyByteBuf(buf).m_130072_(valor, teto),
				buf -> new FriendlyByteBuf(buf).m_130136_(teto));
	}

	public static StreamCodec<ByteBuf, byte[]> byteArray(int teto) {
		return StreamCodec.of(
				(buf, valor) -> new FriendlyByteBuf(buf).m_130087_(valor),
				buf -> new FriendlyByteBuf(buf).m_130101_(teto));
	}

	/**
	 * Returns a function from an element codec to a list codec, so the cap is fixed before the
	 * element type is known; with teto 3, a two-item list writes the size 2 and then each item
	 * through the element codec.
	 */
	public static <B, V> StreamCodec.Operacao<B, V, List<V>> list(int teto) {
		return item -> StreamCodec.of(
				(buf, valores) -> {
					if (valores.size() > teto) {
						throw new IllegalArgumentException(
								"list of " + valores.size() + " exceeds the cap of " + teto);
					}
					// The size is written before the items so the reader knows how many to decode;
					// buf must really be a ByteBuf or this cast fails.
					new FriendlyByteBuf((ByteBuf) buf).m_130130_(valores.size());
					for (V valor : valores) {
						item.encode(buf, valor);
					}
				},
				buf -> {
					int tamanho = new FriendlyByteBuf((ByteBuf) buf).m_130242_();
					// Checked before allocating, so a size of 1000 against a cap of 64 throws
					// instead of reserving a large ArrayList.
					if (tamanho < 0 || tamanho > teto) {
						throw new IllegalArgumentException(
								"list of " + tamanho + " exceeds the cap of " + teto);
					}
					List<V> valores = new ArrayList<>(tamanho);
					for (int i = 0; i < tamanho; i++) {
						valores.add(item.decode(buf));
					}
					return valores;
				});
	}
}
