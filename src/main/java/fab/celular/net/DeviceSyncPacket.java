package fab.celular.net;

import fab.celular.data.DeviceView;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Server -> client: the curated state of the device. The server is the source of truth; the
 * client just stores and draws.
 */
public record DeviceSyncPacket(DeviceView snapshot) implements class_8710 {
    public static final class_8710.class_9154<DeviceSyncPacket> TYPE = Packets.canal("espelho_aparelho");
    /**
     * The whole payload is one DeviceView, using that view's own codec; the client applies it in
     * place of what it held.
     */
    public static final class_9139<class_9129, DeviceSyncPacket> STREAM_CODEC =
            class_9139.method_56434(DeviceView.STREAM_CODEC, DeviceSyncPacket::snapshot, DeviceSyncPacket::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
