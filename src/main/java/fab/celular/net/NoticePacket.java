/*
 * Sends one short text line to the phone; RECADO caps it at 200 characters and
 * ClientBridge.receiveNotice shows it on the client.
 */
package fab.celular.net;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Server -> client: a short notice for the phone. */
public record NoticePacket(String text) implements class_8710 {
    public static final class_8710.class_9154<NoticePacket> TYPE = Packets.canal("recado_curto");
    /**
     * Single-field codec, so the record is just the string on the wire.
     */
    public static final class_9139<class_9129, NoticePacket> STREAM_CODEC =
            class_9139.method_56434(Packets.RECADO, NoticePacket::text, NoticePacket::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
