/*
 * Wraps one CallView snapshot; the codec delegates wholly to CallView.STREAM_CODEC, and on the
 * client the snapshot goes to ClientBridge.receberEstadoDaChamada inside a handler that logs and
 * drops runtime failures.
 */
package fab.celular.net;

import fab.celular.data.calls.CallView;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Server -> client: the current state of a call. */
public record CallSyncPacket(CallView snapshot) implements class_8710 {
    public static final class_8710.class_9154<CallSyncPacket> TYPE = Packets.canal("espelho_linha");
    public static final class_9139<class_9129, CallSyncPacket> STREAM_CODEC =
            class_9139.method_56434(CallView.STREAM_CODEC, CallSyncPacket::snapshot, CallSyncPacket::new);
    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
