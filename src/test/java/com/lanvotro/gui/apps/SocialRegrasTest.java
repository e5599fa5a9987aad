/*
 * Unit tests of SocialRegras: how a typed handle query is normalised, filtered and resolved to a
 * single handle, and the scroll-stickiness answers colarConversa and colarPublicacao give for
 * pairs of chat and post keys.
 */
package com.lanvotro.gui.apps;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class SocialRegrasTest {

    @Test
    void handleSearch() {
        List<String> handles = List.of("ana", "anabela", "bruno_lima");
        assertEquals("ana_lima", SocialRegras.normalizarBusca("  @@Ana  Lima "));
        assertEquals(handles, SocialRegras.filtrar(handles, " @ "));
        assertEquals(List.of("ana", "anabela"), SocialRegras.filtrar(handles, "AN"));
        // "@ANA" resolves to ana even though anabela also starts with "an". "a" matches two
        // handles, none of them exactly, and gives null. "bruno" picks bruno_lima as the only
        // match.
        assertEquals("ana", SocialRegras.escolherHandle(handles, "@ANA"));
        assertEquals("bruno_lima", SocialRegras.escolherHandle(handles, "bruno"));
        assertNull(SocialRegras.escolherHandle(handles, "a"));
        assertNull(SocialRegras.escolherHandle(handles, ""));
    }

    @Test
    void scrollStickiness() {
        assertTrue(SocialRegras.colarConversa(null, "chat|1", false));
        assertFalse(SocialRegras.colarConversa("chat|1", "chat|1", true));
        assertTrue(SocialRegras.colarConversa("chat|1", "post|1", false));
        assertFalse(SocialRegras.colarConversa("chat|1", "chat|2", false));
        assertTrue(SocialRegras.colarConversa("chat|1", "chat|2", true));
        assertFalse(SocialRegras.colarConversa("chat|1", null, true));

        assertFalse(SocialRegras.colarPublicacao(null, "post|1", true, true));
        assertFalse(SocialRegras.colarPublicacao("post|1", "chat|1", true, true));
        assertTrue(SocialRegras.colarPublicacao("post|1", "post|2", false, true));
        assertFalse(SocialRegras.colarPublicacao("post|1", "post|2", false, false));
    }
}
