/*
 * Checks the contact-list rules: filtering by name or number, keeping a remembered search result,
 * looking up a display name with a fallback, and deciding when the contact editor may save.
 */
package com.lanvotro.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class AgendaRegrasTest {

    private static final ContactView ANA = new ContactView(UUID.randomUUID(), "11912345678", "Ana", "");
    private static final ContactView BIA = new ContactView(UUID.randomUUID(), "21987654321", "Bia", "");

    @Test
    void filterSearchMemoryAndNames() {
        List<ContactView> agenda = List.of(ANA, BIA);
        // A blank query returns the same list instance. A name query ignores case, so "bI" finds
        // Bia. A number query matches digits despite punctuation, so "(11) 9" finds Ana's
        // 11912345678.
        assertSame(agenda, AgendaRegras.filtrar(agenda, "  "));
        assertEquals(List.of(BIA), AgendaRegras.filtrar(agenda, "bI"));
        assertEquals(List.of(ANA), AgendaRegras.filtrar(agenda, "(11) 9"));
        assertEquals(List.of(), AgendaRegras.filtrar(agenda, "zzz"));

        SearchResult velho = new SearchResult(true, UUID.randomUUID(), "Ana", "11912345678", "");
        SearchResult novo = new SearchResult(true, UUID.randomUUID(), "Bia", "21987654321", "");
        // The new result is kept when it matches the number. The old one is kept when the new one
        // is EMPTY and the old one still matches. Null is returned when neither matches.
        assertSame(novo, AgendaRegras.lembrarBusca(velho, novo, "21987654321"));
        assertSame(velho, AgendaRegras.lembrarBusca(velho, SearchResult.EMPTY, "11912345678"));
        assertNull(AgendaRegras.lembrarBusca(velho, novo, "3"));

        assertEquals("Bia", AgendaRegras.nomeDeExibicao(BIA.contactId(), agenda, "?"));
        assertEquals("?", AgendaRegras.nomeDeExibicao(UUID.randomUUID(), agenda, "?"));
    }

    @Test
    void editorNeedsNameAndFullNumber() {
        // An empty string counts as digits only. With the first flag false, a name and a
        // full-length number are required. With it true, an empty number passes but a blank name
        // still fails.
        assertTrue(AgendaRegras.soDigitosAscii(""));
        assertFalse(AgendaRegras.soDigitosAscii("12a"));
        assertTrue(AgendaRegras.editorPronto(false, "Ana", "11912345678"));
        assertFalse(AgendaRegras.editorPronto(false, "Ana", "119123"));
        assertTrue(AgendaRegras.editorPronto(true, "Ana", ""));
        assertFalse(AgendaRegras.editorPronto(true, " ", "11912345678"));
    }
}
