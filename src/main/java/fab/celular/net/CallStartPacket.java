/*
 * Asks the server to place a call; kind is capped at 16 characters by ROTULO and target at 256 by
 * DISCAGEM, and canSendVoicePacket must pass before CallCoordinator.startCall runs.
 */
package fab.celular.net;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Client -> server: start a call of the given kind to a target. */
public record CallStartPacket(UUID ownerId, String kind, String target) implements class_8710, Packets.DoDono {
    public static final class_8710.class_9154<CallStartPacket> TYPE = Packets.canal("linha_discar");
    /**
     * A string over its cap fails to decode, so the handler never sees it.
     */
    public static final class_9139<class_9129, CallStartPacket> STREAM_CODEC =
            class_9139.method_56436(class_4844.field_48453, CallStartPacket::ownerId, Packets.ROTULO, CallStartPacket::kind,
                    Packets.DISCAGEM, CallStartPacket::target, CallStartPacket::new);
    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
