/*
 * Describes one member of a call and encodes it for sending. The encoding writes the UUID, the
 * name capped at 32, the number capped at 16, then all six booleans packed into a single byte.
 * chaves builds that byte on write and comChaves unpacks it on read, so both must use the same
 * flag constants.
 */
package fab.celular.data.calls;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

 // Membro de uma chamada. Fica POR DENTRO de [CallView]: nao bate teto proprio, a lista toda
// ja e limitada pelo TETO_PARTICIPANTES.
public record CallParticipant(UUID playerId, String name, String number, boolean accepted,
        boolean muted, boolean online, boolean speaking, boolean videoOn, boolean hasVoice) {
    /**
     * One bit per boolean. For example, accepted, muted and videoOn give 0x01|0x02|0x10 = 0x13.
     * Bits 0x40 and 0x80 are never set, and comChaves ignores them.
     */
    private static final int ATENDEU = 0x01;
    private static final int MUDO = 0x02;
    private static final int CONECTADO = 0x04;
    private static final int FALANDO = 0x08;
    private static final int CAMERA = 0x10;
    private static final int TEM_CANAL = 0x20;

    /**
     * The order of the pairs is the encoding order, and comChaves receives the four decoded values
     * in that same order.
     */
    public static final class_9139<class_9129, CallParticipant> STREAM_CODEC =
            class_9139.method_56905(
                    class_4844.field_48453, CallParticipant::playerId,
                    class_9135.method_56364(32), CallParticipant::name,
                    class_9135.method_56364(16), CallParticipant::number,
                    class_9135.field_48548, CallParticipant::chaves,
                    CallParticipant::comChaves);

    private byte chaves() {
        int mascara = 0;
        if (accepted) mascara |= ATENDEU;
        if (muted) mascara |= MUDO;
        if (online) mascara |= CONECTADO;
        if (speaking) mascara |= FALANDO;
        if (videoOn) mascara |= CAMERA;
        if (hasVoice) mascara |= TEM_CANAL;
        return (byte) mascara;
    }

    private static CallParticipant comChaves(UUID playerId, String name, String number, byte mascara) {
        return new CallParticipant(playerId, name, number,
                (mascara & ATENDEU) != 0,
                (mascara & MUDO) != 0,
                (mascara & CONECTADO) != 0,
                (mascara & FALANDO) != 0,
                (mascara & CAMERA) != 0,
                (mascara & TEM_CANAL) != 0);
    }
}
