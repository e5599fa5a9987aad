/*
 * Holds one player's current call state and encodes it. The encoding is a flags byte for
 * voiceAvailable, inCall and selfMuted, then callId, state (16), kind (16), title (48), and up to
 * TETO_PARTICIPANTES participants. EMPTY and ocioso supply the idle value used when there is no
 * call.
 */
package fab.celular.data.calls;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

// O teu estado de chamada nesta hora. Sem chamada vale [CallView.ocioso].
public record CallView(boolean voiceAvailable, boolean inCall, UUID callId, String state,
        String kind, String title, boolean selfMuted, List<CallParticipant> participants) {

    /**
     * ocioso(false) returns this same instance. ocioso(true) builds an otherwise identical view
     * that differs only in voiceAvailable.
     */
    public static final CallView EMPTY = new CallView(false, false,
            new UUID(0, 0), "idle", "none", "",
            false, List.of());

    public static CallView ocioso(boolean voz) {
        return voz ? new CallView(true, false,
                new UUID(0, 0), "idle", "none", "",
                false, List.of()) : EMPTY;
    }

    private static final int TETO_PARTICIPANTES = 100;

    private static final int VOZ_DISPONIVEL = 0x01;
    private static final int NA_LINHA = 0x02;
    private static final int EU_MUDO = 0x04;

    /**
     * The flags byte goes first even though selfMuted is the seventh record component; comChaves
     * puts each bit back into its record slot.
     */
    public static final class_9139<class_9129, CallView> STREAM_CODEC = class_9139.method_58025(
            class_9135.field_48548, CallView::chaves,
            class_4844.field_48453, CallView::callId,
            class_9135.method_56364(16), CallView::state,
            class_9135.method_56364(16), CallView::kind,
            class_9135.method_56364(48), CallView::title,
            CallParticipant.STREAM_CODEC.method_56433(class_9135.method_58000(TETO_PARTICIPANTES)), CallView::participants,
            CallView::comChaves);

    /**
     * Example: voice available and in a call but not muted gives 0x01|0x02 = 0x03.
     */
    private byte chaves() {
        int mascara = 0;
        if (voiceAvailable) mascara |= VOZ_DISPONIVEL;
        if (inCall) mascara |= NA_LINHA;
        if (selfMuted) mascara |= EU_MUDO;
        return (byte) mascara;
    }

    private static CallView comChaves(byte mascara, UUID callId, String state, String kind,
            String title, List<CallParticipant> participants) {
        return new CallView((mascara & VOZ_DISPONIVEL) != 0, (mascara & NA_LINHA) != 0,
                callId, state, kind, title, (mascara & EU_MUDO) != 0, participants);
    }
}
