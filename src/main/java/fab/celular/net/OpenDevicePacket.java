/*
 * Tells the client which device to open; its ownerId goes to ClientBridge.openPhone, and a runtime
 * failure there is logged rather than thrown.
 */
package fab.celular.net;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Server -> client: open the device {@code ownerId} on this screen. */
public record OpenDevicePacket(UUID ownerId) implements class_8710 {
    public static final class_8710.class_9154<OpenDevicePacket> TYPE = Packets.canal("abrir_aparelho");
    /**
     * ownerId is the only field on the wire.
     */
    public static final class_9139<class_9129, OpenDevicePacket> STREAM_CODEC =
            class_9139.method_56434(class_4844.field_48453, OpenDevicePacket::ownerId, OpenDevicePacket::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
