/*
 * Carries one slice of a song upload from a client to the server, numbered index of total for a
 * songId. SongRelay.chunk gathers the slices per player until all of them arrive, then joins and
 * checks them.
 */
package fab.celular.net;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/** Client→server song payload chunk. */
public record SongChunkPacket(UUID ownerId, long songId, int index, int total, byte[] data)
        implements class_8710, Packets.DoDono {

    /** Maximum size of one slice, in bytes. */
    public static final int MAX_PEDACO = 4096;
    /**
     * SongRelay.chunk drops any slice whose total is above this. Eight slices of 4096 bytes come
     * to 32768, but SongRelay keeps only joined songs of 30000 bytes or less.
     */
    public static final int MAX_PEDACOS = 8;

    public static final class_8710.class_9154<SongChunkPacket> TYPE =
            Packets.canal("musica_pedaco");
    /**
     * Slice data is encoded with MAX_PEDACO as its bound.
     */
    public static final class_9139<class_9129, SongChunkPacket> STREAM_CODEC =
            class_9139.method_56906(class_4844.field_48453, SongChunkPacket::ownerId,
                    class_9135.field_48551, SongChunkPacket::songId,
                    class_9135.field_48550, SongChunkPacket::index,
                    class_9135.field_48550, SongChunkPacket::total,
                    class_9135.method_56895(MAX_PEDACO), SongChunkPacket::data,
                    SongChunkPacket::new);

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
