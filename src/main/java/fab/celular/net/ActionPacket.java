package fab.celular.net;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Client -> server: an app action on the device of {@code ownerId}. The client only sends the
 * verb + a string; the server does the work.
 *
 * @param action the verb.
 * @param value  verb argument, empty string if none.
 */
public record ActionPacket(UUID ownerId, String action, String value) implements class_8710, Packets.DoDono {
    public static final class_8710.class_9154<ActionPacket> TYPE = Packets.canal("verbo_app");
    /**
     * Field order on the wire: owner UUID, then action capped by ETIQUETA (32), then value capped
     * by CARGA (MAX_VALUE_LENGTH).
     */
    public static final class_9139<class_9129, ActionPacket> STREAM_CODEC =
            class_9139.method_56436(
                    class_4844.field_48453, ActionPacket::ownerId,
                    Packets.ETIQUETA, ActionPacket::action,
                    Packets.CARGA, ActionPacket::value,
                    ActionPacket::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    /** Maximum length of an action value. */
    public static final int MAX_VALUE_LENGTH = 30_000;
    /** Maximum length of an image's Base64. */
    public static final int MAX_IMAGE_LENGTH = 26_000;
}
