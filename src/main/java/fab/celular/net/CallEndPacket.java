/*
 * Names the call to hang up by its UUID, alongside the owning device; on the server it must pass
 * podeFalar and canManageActiveCall before CallCoordinator.endCall gets the sender and callId.
 */
package fab.celular.net;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Client -> server: end an active call. */
public record CallEndPacket(UUID ownerId, UUID callId) implements class_8710, Packets.DoDono {
    public static final class_8710.class_9154<CallEndPacket> TYPE = Packets.canal("linha_gancho");
    /**
     * Two UUIDs on the wire, ownerId first, then callId.
     */
    public static final class_9139<class_9129, CallEndPacket> STREAM_CODEC =
            class_9139.method_56435(class_4844.field_48453, CallEndPacket::ownerId, class_4844.field_48453, CallEndPacket::callId, CallEndPacket::new);
    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
