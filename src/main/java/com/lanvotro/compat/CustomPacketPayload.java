/*
 * Payloads report a Type record, which carries only the ResourceLocation id naming the payload
 * kind.
 */
package com.lanvotro.compat;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {

	Type<? extends CustomPacketPayload> type();

	record Type<T extends CustomPacketPayload>(ResourceLocation id) {}
}
