/*
 * Payloads expose a Type record holding only a class_2960 id for their kind.
 */
package fab.celular.compat;

import net.minecraft.class_2960;

public interface CustomPacketPayload {

	Type<? extends CustomPacketPayload> type();

	record Type<T extends CustomPacketPayload>(class_2960 id) {}
}
