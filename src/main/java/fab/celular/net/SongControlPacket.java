/*
 * Asks the server to start or stop playback of an uploaded song id. With play false,
 * SongRelay.controle only stops the sender's session. With play true, it checks the cooldowns and
 * the cache, clamps the volume to 0–100 and cleans the name before announcing.
 */
package fab.celular.net;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Player→server song control: starts or stops playback of an uploaded song.
 */
public record SongControlPacket(UUID ownerId, long songId, String name, int volume, boolean play)
        implements class_8710, Packets.DoDono {

    /** Maximum length of the song name. */
    public static final int MAX_NOME = 48;

    public static final class_8710.class_9154<SongControlPacket> TYPE =
            Packets.canal("musica_comando");
    /**
     * The name is encoded with MAX_NOME as its bound. The other fields follow record order.
     */
    public static final class_9139<class_9129, SongControlPacket> STREAM_CODEC =
            class_9139.method_56906(class_4844.field_48453, SongControlPacket::ownerId,
                    class_9135.field_48551, SongControlPacket::songId,
                    class_9135.method_56364(MAX_NOME), SongControlPacket::name,
                    class_9135.field_48550, SongControlPacket::volume,
                    class_9135.field_48547, SongControlPacket::play,
                    SongControlPacket::new);

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
