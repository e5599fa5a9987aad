package fab.celular.client;

import fab.celular.data.calls.CallParticipant;
import fab.celular.data.calls.CallView;

import java.util.UUID;

/**
 * As regras da chamada, sem Minecraft em volta: para quem esta tocando,
 * quem ligou, qual e o outro lado e como a chamada terminou.
 */
public final class ChamadaRegras {
    private ChamadaRegras() {}

    private static boolean tocando(CallView c) {
        return c != null && c.inCall() && "ringing".equalsIgnoreCase(c.state());
    }

    private static CallParticipant participante(CallView c, UUID eu) {
        if (c == null || eu == null || c.participants() == null) return null;
        for (CallParticipant p : c.participants()) {
            if (p != null && eu.equals(p.playerId())) return p;
        }
        return null;
    }

    /** A chamada esta tocando para mim e eu ainda nao atendi. */
    public static boolean tocandoPara(CallView c, UUID eu) {
        CallParticipant meu = tocando(c) ? participante(c, eu) : null;
        return meu != null && !meu.accepted();
    }

    /** A chamada ainda toca e eu ja estou aceito nela: fui eu quem ligou. */
    public static boolean liguei(CallView c, UUID eu) {
        // While ringing, only the caller is already marked accepted, so an accepted participant in
        // a ringing call is the one who placed it.
        CallParticipant meu = tocando(c) ? participante(c, eu) : null;
        return meu != null && meu.accepted();
    }

    /** O outro lado da chamada (o NOME a mostrar): primeiro um participante que
     * ja aceitou; senao, qualquer outro que nao seja eu. */
    public static CallParticipant outroLado(CallView c, UUID eu) {
        if (c == null || c.participants() == null) return null;
        for (CallParticipant p : c.participants()) {
            // Someone who has accepted is preferred, so in a group call the name shown belongs to
            // someone actually connected.
            if (p != null && p.accepted() && !p.playerId().equals(eu)) return p; // EM CURSO
        }
        for (CallParticipant p : c.participants()) {
            if (p != null && !p.playerId().equals(eu)) return p; // CONVITE ainda tocando
        }
        return null;
    }

    /** Chamada recebida que nunca conectou e que nao fui eu quem encerrou. */
    public static boolean perdida(boolean conectou, boolean recebida, boolean encerreiEu) {
        return !conectou && recebida && !encerreiEu;
    }

    /** O rotulo de como a chamada terminou. */
    public static String rotuloDoFim(boolean conectou, boolean recebida, boolean encerreiEu) {
        // A call that connected always ends as "Call ended", no matter who hung up.
        if (conectou) return "Call ended";
        // Encerrei eu antes de conectar: recusei uma recebida ou cancelei a minha.
        if (encerreiEu) return recebida ? "Declined" : "Call canceled";
        return recebida ? "Missed call" : "No answer";
    }
}
