/*
 * Carries a request to answer an incoming call, naming the owner's device and the call by UUID;
 * the server runs CallCoordinator.acceptCall only after podeFalar and canManageActiveCall pass for
 * that owner.
 */
package fab.celular.net;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Client -> server: answer an incoming call. */
public record CallAcceptPacket(UUID ownerId, UUID callId) implements class_8710, Packets.DoDono {
    public static final class_8710.class_9154<CallAcceptPacket> TYPE = Packets.canal("linha_atender");
    /**
     * Wire order is ownerId, then callId, matching the record constructor.
     */
    public static final class_9139<class_9129, CallAcceptPacket> STREAM_CODEC =
            class_9139.method_56435(class_4844.field_48453, CallAcceptPacket::ownerId, class_4844.field_48453, CallAcceptPacket::callId, CallAcceptPacket::new);
    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
