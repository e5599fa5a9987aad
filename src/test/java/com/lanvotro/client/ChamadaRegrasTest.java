/*
 * Checks ChamadaRegras's call rules on hand-built CallView values: whom a ringing call rings for,
 * who placed it, the other party in a call, whether a call counts as missed, and which label is
 * shown when a call ends.
 */
package com.lanvotro.client;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvotro.data.calls.CallParticipant;
import com.lanvotro.data.calls.CallView;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ChamadaRegrasTest {

    private static final UUID EU = UUID.randomUUID();
    private static final UUID ELE = UUID.randomUUID();

    /**
     * The fourth constructor argument is the answered flag. Every other field is fixed, so the
     * cases differ only in who answered.
     */
    private static CallParticipant membro(UUID id, boolean atendeu) {
        return new CallParticipant(id, "n", "1", atendeu, false, true, false, false, true);
    }

    private static CallView chamada(String estado, CallParticipant... quem) {
        return new CallView(true, true, UUID.randomUUID(), estado, "voice", "t", false, List.of(quem));
    }

    @Test
    void ringingSidesOtherSideAndEndLabels() {
        // In a RINGING call where ELE has answered and EU has not, the call rings for EU, and ELE
        // is the one who placed it.
        CallView tocando = chamada("RINGING", membro(ELE, true), membro(EU, false));
        assertTrue(ChamadaRegras.tocandoPara(tocando, EU));
        assertFalse(ChamadaRegras.liguei(tocando, EU));
        assertTrue(ChamadaRegras.liguei(tocando, ELE));
        // With the same members but state "active", neither rule holds. The empty view rings for
        // nobody.
        CallView ativa = chamada("active", membro(ELE, true), membro(EU, true));
        assertFalse(ChamadaRegras.tocandoPara(ativa, EU));
        assertFalse(ChamadaRegras.liguei(ativa, ELE));
        assertFalse(ChamadaRegras.tocandoPara(CallView.EMPTY, EU));

        UUID terceiro = UUID.randomUUID();
        // With three members, the other side for EU is ELE, who answered, not the unanswered
        // member listed before him. With EU alone there is no other side.
        CallView grupo = chamada("active", membro(EU, true), membro(terceiro, false), membro(ELE, true));
        assertEquals(ELE, ChamadaRegras.outroLado(grupo, EU).playerId());
        assertNull(ChamadaRegras.outroLado(chamada("active", membro(EU, true)), EU));

        // When the first flag is true the label is "Call ended" whatever the others are. When it
        // is false, the other two flags choose among four labels: for example (false, true, false)
        // gives "Missed call", and perdida is true for those same flags.
        assertTrue(ChamadaRegras.perdida(false, true, false));
        assertFalse(ChamadaRegras.perdida(false, true, true));
        assertEquals("Call ended", ChamadaRegras.rotuloDoFim(true, true, true));
        assertEquals("Declined", ChamadaRegras.rotuloDoFim(false, true, true));
        assertEquals("Call canceled", ChamadaRegras.rotuloDoFim(false, false, true));
        assertEquals("Missed call", ChamadaRegras.rotuloDoFim(false, true, false));
        assertEquals("No answer", ChamadaRegras.rotuloDoFim(false, false, false));
    }
}
