/*
 * Asks for a fresh mirror of the owner's phone. The owner's UUID is its only content.
 */
package fab.celular.net;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Request for a fresh mirror of the owner's phone. */
public record SyncRequestPacket(UUID ownerId) implements class_8710, Packets.DoDono {
    public static final class_8710.class_9154<SyncRequestPacket> TYPE =
            Packets.canal("pedir_espelho");
    /**
     * A one-field codec: the UUID is the whole payload, and decoding passes it straight to the
     * constructor.
     */
    public static final class_9139<class_9129, SyncRequestPacket> STREAM_CODEC =
            class_9139.method_56434(class_4844.field_48453, SyncRequestPacket::ownerId,
                    SyncRequestPacket::new);

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
