/*
 * Delivers an image's PNG bytes to the client, keyed by imageId, where Packets passes both to
 * DeviceClient.receiveImageBlob.
 */
package fab.celular.net;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/** Server -> client: the real pixels (PNG) of an image. */
public record ImageBlobPacket(UUID imageId, byte[] png) implements class_8710 {
    /** Largest PNG accepted for one image (384 KiB). */
    public static final int MAX_PNG = 393_216;
    public static final class_8710.class_9154<ImageBlobPacket> TYPE = Packets.canal("image_blob");
    /**
     * The byte-array codec is bounded by MAX_PNG, so an array above 393,216 bytes (384 × 1024) is
     * refused by the codec instead of crossing the wire.
     */
    public static final class_9139<class_9129, ImageBlobPacket> STREAM_CODEC =
            class_9139.method_56435(class_4844.field_48453, ImageBlobPacket::imageId,
                    class_9135.method_56895(MAX_PNG), ImageBlobPacket::png,
                    ImageBlobPacket::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
