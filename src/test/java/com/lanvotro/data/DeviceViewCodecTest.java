/*
 * Encodes a fully populated DeviceView with its STREAM_CODEC into an in-memory buffer and decodes
 * it back. It checks that the result equals the original and that every byte was consumed, so
 * encoder and decoder must agree field by field.
 */
package com.lanvotro.data;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvotro.data.chat.ChatMessage;
import com.lanvotro.data.chat.GroupView;
import com.lanvotro.data.chat.MessagesView;
import com.lanvotro.data.chat.ThreadView;
import com.lanvotro.data.games.TetrisStats;
import com.lanvotro.data.games.chess.ChessView;
import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import org.junit.jupiter.api.Test;

class DeviceViewCodecTest {

    @Test
    void nestedViewSurvivesTheWire() {
        UUID eu = UUID.randomUUID();
        UUID ana = UUID.randomUUID();
        // This message carries a reaction map and a read-by set, so non-empty map and set
        // encodings are exercised, not only empty collections.
        ChatMessage oi = new ChatMessage(UUID.randomUUID(), ana, "Ana", "text", "oi, tudo bem?", "",
                1200L, false, 1300L, Map.of(eu, "\u2764"), Set.of(eu, ana));
        // The same photo message sits both in the thread with Ana and in the group, so each copy
        // must decode equal to the original.
        ChatMessage foto = ChatMessage.create(eu, "Eu", "photo", "img:42", "praia", 1400L);
        MessagesView caixa = new MessagesView(true,
                List.of(new ThreadView(ana, "Ana", "11912345678", List.of(oi, foto))),
                List.of(new GroupView(UUID.randomUUID(), "Turma", "", eu, List.of(eu), List.of(eu, ana),
                        List.of(foto), List.of("Eu", "Ana"))),
                List.of());
        // Fields not under test come from DeviceView.EMPTY. The rest use distinct non-default
        // values, so a swapped or dropped field breaks equality.
        DeviceView antes = new DeviceView(eu, "Eu", "21987654321", "Ocupado", "light", "", true, 2,
                List.of(new ContactView(ana, "11912345678", "Ana", "", true, true, true),
                        new ContactView(UUID.randomUUID(), "31911112222", "Bia", "")),
                new SearchResult(true, ana, "Ana", "11912345678", ""),
                caixa, DeviceView.EMPTY.redeSocial(), DeviceView.EMPTY.gallery(), DeviceView.EMPTY.notes(),
                DeviceView.EMPTY.globalChat(), new TetrisStats(10, 900, 3, 12), DeviceView.EMPTY.paint(),
                new ChessView(1250, 2, 1, 0, List.of(), 3, "Your move", ""), true, false);

        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        DeviceView.STREAM_CODEC.encode(buf, antes);
        DeviceView depois = DeviceView.STREAM_CODEC.decode(buf);
        assertEquals(antes, depois);
        // No bytes may be left over: a field that is written but never read would leave bytes
        // behind even if the values compared equal.
        assertEquals(0, buf.readableBytes());
    }
}
