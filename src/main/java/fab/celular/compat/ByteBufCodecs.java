/*
 * Static codecs pairing a writer and a reader over a Netty ByteBuf for booleans, bytes, integers,
 * longs, strings, byte arrays and capped lists. Boolean and byte use ByteBuf directly; the
 * integer, long, string and array codecs wrap the buffer in a fresh class_2540 on each call and
 * delegate to it.
 */
package fab.celular.compat;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;

public final class ByteBufCodecs {

	private ByteBufCodecs() {}

	public static final StreamCodec<ByteBuf, Boolean> BOOL =
			StreamCodec.of((buf, valor) -> buf.writeBoolean(valor), ByteBuf::readBoolean);

	public static final StreamCodec<ByteBuf, Byte> BYTE =
			StreamCodec.of((buf, valor) -> buf.writeByte(valor.byteValue()), ByteBuf::readByte);

	public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
			(buf, valor) -> new class_2540(buf).method_10804(valor),
			buf -> new class_2540(buf).method_10816());

	public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(
			(buf, valor) -> new class_2540(buf).method_10791(valor),
			buf -> new class_2540(buf).method_10792());

	/**
	 * One teto bounds both the written and the read string.
	 */
	public static StreamCodec<ByteBuf, String> stringUtf8(int teto) {
		return StreamCodec.of(
				(buf, valor) -> new class_2540(buf).method_10788(valor, teto),
				buf -> new class_2540(buf).method_10800(teto));
	}

	public static StreamCodec<ByteBuf, byte[]> byteArray(int teto) {
		return StreamCodec.of(
				(buf, valor) -> new class_2540(buf).method_10813(valor),
				buf -> new class_2540(buf).method_10803(teto));
	}

	/**
	 * Returns a function from an element codec to a list codec; with teto 3, a four-item list
	 * throws on write before anything reaches the buffer.
	 */
	public static <B, V> StreamCodec.Operacao<B, V, List<V>> list(int teto) {
		return item -> StreamCodec.of(
				(buf, valores) -> {
					if (valores.size() > teto) {
						throw new IllegalArgumentException(
								"list of " + valores.size() + " exceeds the cap of " + teto);
					}
					// Writing the count first lets the reader loop exactly that many times; the
					// cast fails if buf is not a ByteBuf.
					new class_2540((ByteBuf) buf).method_10804(valores.size());
					for (V valor : valores) {
						item.encode(buf, valor);
					}
				},
				buf -> {
					int tamanho = new class_2540((ByteBuf) buf).method_10816();
					// A negative or over-cap count is rejected before the ArrayList is sized, so
					// corrupt input cannot force a huge allocation.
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
