/*
 * Holds a UUID codec that wraps each ByteBuf in a FriendlyByteBuf and delegates both the write and
 * the read to it.
 */
package com.lanvotro.compat;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public final class Codecs {

	private Codecs() {}

	public static final StreamCodec<ByteBuf, UUID> UUID = StreamCodec.of(
			(buf, valor) -> new FriendlyByteBuf(buf).m_130077_(valor),
			buf -> new FriendlyByteBuf(buf).m_130259_());
}
