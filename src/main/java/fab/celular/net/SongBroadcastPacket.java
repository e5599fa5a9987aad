/*
 * Carries one playback announcement from the server to a client: the source, the song id, the
 * display name, the start tick, the volume and the encoded events. SongRelay sends the full packet
 * when a listener joins. To stop a listener, it sends the same source and song id with an empty
 * name, a zero tick, zero volume and no events.
 */
package fab.celular.net;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/** Server→client playback event for one player in range. */
public record SongBroadcastPacket(UUID sourceId, long songId, String name, long startTick,
                                  int volume, byte[] events) implements class_8710 {
    public static final class_8710.class_9154<SongBroadcastPacket> TYPE =
            Packets.canal("musica_transmissao");
    /**
     * Fields go out in record order. The name bound equals MAX_NOME, and the events bound equals
     * SongRelay's 30000-byte song limit.
     */
    public static final class_9139<class_9129, SongBroadcastPacket> STREAM_CODEC =
            class_9139.method_58025(class_4844.field_48453, SongBroadcastPacket::sourceId,
                    class_9135.field_48551, SongBroadcastPacket::songId,
                    class_9135.method_56364(48), SongBroadcastPacket::name,
                    class_9135.field_48551, SongBroadcastPacket::startTick,
                    class_9135.field_48550, SongBroadcastPacket::volume,
                    class_9135.method_56895(30000), SongBroadcastPacket::events,
                    SongBroadcastPacket::new);

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
