/*
 * Holds a UUID codec that wraps each ByteBuf in a class_2540 and delegates reading and writing to
 * it.
 */
package fab.celular.compat;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.class_2540;

public final class Codecs {

	private Codecs() {}

	public static final StreamCodec<ByteBuf, UUID> UUID = StreamCodec.of(
			(buf, valor) -> new class_2540(buf).method_10797(valor),
			buf -> new class_2540(buf).method_10790());
}
