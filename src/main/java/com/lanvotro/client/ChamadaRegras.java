/*
 * Reads one call snapshot from a given player's point of view: whether it is ringing for them,
 * whether they count as the one who dialed, who the other side is, and how a finished call is
 * labelled. The ringing checks share one rule. The state must be "ringing" and the player must
 * have an entry among the participants, and that entry's accepted flag decides between the two.
 */
package com.lanvotro.client;

import com.lanvotro.data.calls.CallParticipant;
import com.lanvotro.data.calls.CallView;

import java.util.UUID;

public final class ChamadaRegras {
    private ChamadaRegras() {}

    private static boolean tocando(CallView call) {
        // Comparing from the literal keeps a null state from throwing; it just yields false.
        return call != null && call.inCall() && "ringing".equalsIgnoreCase(call.state());
    }

    private static CallParticipant participante(CallView call,
                                                UUID quem) {
        if (call == null || quem == null || call.participants() == null) return null;
        for (CallParticipant participant : call.participants()) {
            if (participant != null && quem.equals(participant.playerId())) {
                return participant;
            }
        }
        return null;
    }

    public static boolean tocandoPara(CallView call, UUID quem) {
        // A player with no entry in the call gets false here and in liguei.
        CallParticipant meu = tocando(call) ? participante(call, quem) : null;
        return meu != null && !meu.accepted();
    }

    public static boolean liguei(CallView call, UUID quem) {
        CallParticipant meu = tocando(call) ? participante(call, quem) : null;
        return meu != null && meu.accepted();
    }

    /** O outro lado: prefere quem já aceitou; senão, qualquer outro participante. */
    public static CallParticipant outroLado(CallView call, UUID eu) {
        if (call == null || call.participants() == null) return null;
        for (CallParticipant participant : call.participants()) {
            if (participant != null && participant.accepted()
                    && !participant.playerId().equals(eu)) {
                return participant;
            }
        }
        // Fallback when no other participant has accepted yet, such as while still ringing.
        for (CallParticipant participant : call.participants()) {
            if (participant != null && !participant.playerId().equals(eu)) {
                return participant;
            }
        }
        return null;
    }

    /** Chamada recebida que não conectou e que eu não encerrei é chamada perdida. */
    public static boolean perdida(boolean atendida, boolean recebida,
                                  boolean encerreiEu) {
        return !atendida && recebida && !encerreiEu;
    }

    /**
     * Answered wins over everything. Otherwise, for example, recebida=true with encerreiEu=true
     * gives "Declined", and all false gives "No answer".
     */
    public static String rotuloDoFim(boolean atendida, boolean recebida,
                                     boolean encerreiEu) {
        if (atendida) return "Call ended";
        if (encerreiEu) return recebida ? "Declined" : "Call canceled";
        return recebida ? "Missed call" : "No answer";
    }
}
