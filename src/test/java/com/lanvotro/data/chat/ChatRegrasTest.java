/*
 * Checks the chat helpers: counting unread messages from a read anchor, first and last ids, age
 * labels measured in ticks, bubble heights, and wrapping text by a measured width.
 */
package com.lanvotro.data.chat;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ChatRegrasTest {

    private static final UUID EU = UUID.randomUUID();
    private static final UUID ELA = UUID.randomUUID();

    private static ChatMessage msg(UUID de, boolean apagada, Set<UUID> lidas) {
        return new ChatMessage(UUID.randomUUID(), de, "x", "text", "oi", "", 0L, apagada, 0L, Map.of(), lidas);
    }

    @Test
    void unreadCountRestartsAtTheReadAnchor() {
        // Only messages after the anchor count, and only those from others that the viewer has not
        // read and that are not deleted. After ancora that gives 2. Without an anchor, antiga and
        // ancora also count, giving 4. Without a viewer the count is 0.
        ChatMessage antiga = msg(ELA, false, Set.of());
        ChatMessage ancora = msg(ELA, false, Set.of());
        List<ChatMessage> janela = List.of(antiga, ancora,
                msg(ELA, false, Set.of()),          // counts
                msg(ELA, false, Set.of(EU)),        // already read
                msg(ELA, true, Set.of()),           // deleted
                msg(EU, false, Set.of()),           // mine
                msg(ELA, false, Set.of()));         // counts
        assertEquals(2, ChatRegras.devidas(janela, EU, ancora.id()));
        assertEquals(4, ChatRegras.devidas(janela, EU, null));
        assertEquals(0, ChatRegras.devidas(janela, null, null));
        assertEquals(antiga.id(), ChatRegras.primeiroId(janela));
        assertNull(ChatRegras.ultimoId(List.of()));
    }

    @Test
    void ageLabelsAndBubbleHeights() {
        // Ages are in ticks at 20 a second: 1,180 ticks (59 s) is "now", 144,000 ticks (7,200 s)
        // is "2h", and 1,728,000 ticks is "1d".
        assertEquals("now", ChatRegras.idade(59 * 20));
        assertEquals("2h", ChatRegras.idade(144_000));
        assertEquals("1d", ChatRegras.idade(86_400L * 20));
        assertEquals(31, ChatRegras.alturaDaBolha(0));
        assertEquals(53, ChatRegras.alturaDaBolha(3));
    }

    @Test
    void wrapsByMeasuredWidth() {
        // Null text becomes one empty line. Words break at spaces within width 5, a blank line
        // survives as "", and a word wider than the limit is cut into width-sized pieces.
        assertEquals(List.of(""), ChatRegras.dobrar(null, 10, String::length));
        assertEquals(List.of("aa bb", "cc", "", "d"), ChatRegras.dobrar("aa bb cc\n\nd", 5, String::length));
        assertEquals(List.of("abc", "def", "g"), ChatRegras.dobrar("abcdefg", 3, String::length));
    }
}
