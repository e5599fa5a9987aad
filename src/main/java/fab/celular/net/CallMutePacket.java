/*
 * Carries the wanted microphone state as a boolean, not a flip, for one call on the owner's
 * device; the server hands it to CallCoordinator.setMuted once canManageActiveCall passes for
 * ownerId.
 */
package fab.celular.net;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/** Client -> server: toggle the microphone mute. */
public record CallMutePacket(UUID ownerId, UUID callId, boolean muted) implements class_8710, Packets.DoDono {
    public static final class_8710.class_9154<CallMutePacket> TYPE = Packets.canal("linha_mudo");
    /**
     * Three fields in order: two UUIDs, then the flag through the boolean codec.
     */
    public static final class_9139<class_9129, CallMutePacket> STREAM_CODEC =
            class_9139.method_56436(class_4844.field_48453, CallMutePacket::ownerId, class_4844.field_48453,
                    CallMutePacket::callId, class_9135.field_48547, CallMutePacket::muted,
                    CallMutePacket::new);
    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
