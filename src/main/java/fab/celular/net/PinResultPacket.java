/*
 * Carries the result of a PIN check as a payload. It holds the owner's UUID and a pass flag, and
 * TYPE ties it to its channel.
 */
package fab.celular.net;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/** Verdict of a PIN check for the phone's owner. */
public record PinResultPacket(UUID ownerId, boolean ok) implements class_8710 {
    public static final class_8710.class_9154<PinResultPacket> TYPE =
            Packets.canal("senha_veredito");
    /**
     * On the wire, ownerId comes first and then ok. Decoding rebuilds the record through its
     * constructor.
     */
    public static final class_9139<class_9129, PinResultPacket> STREAM_CODEC =
            class_9139.method_56435(class_4844.field_48453, PinResultPacket::ownerId,
                    class_9135.field_48547, PinResultPacket::ok,
                    PinResultPacket::new);

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
