/*
 * Asks the server for one image's pixels; the request names both the device and the image, and
 * after podeFalar the server passes them with the sender to DeviceService.imagemPedida, with no
 * extra owner check registered.
 */
package fab.celular.net;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Client -> server: "I need the image {@code imageId} from the device {@code ownerId}". */
public record ImageRequestPacket(UUID ownerId, UUID imageId) implements class_8710, Packets.DoDono {
    public static final class_8710.class_9154<ImageRequestPacket> TYPE = Packets.canal("image_request");
    /**
     * Two UUIDs on the wire, ownerId before imageId.
     */
    public static final class_9139<class_9129, ImageRequestPacket> STREAM_CODEC =
            class_9139.method_56435(class_4844.field_48453, ImageRequestPacket::ownerId, class_4844.field_48453,
                    ImageRequestPacket::imageId, ImageRequestPacket::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
