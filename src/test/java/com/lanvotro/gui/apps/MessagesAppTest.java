/*
 * Drives the Messages app through private chats with bots, group management and statuses, checking
 * results in the snapshot's message box and contacts. Bots are added with the /phone bot command
 * and their numbers are parsed from its reply. Taps are placed from the content rectangle that
 * area computes and from fixed offsets that match the app's layout, and the app's private scene
 * field is read to confirm which screen is showing. The last test builds a second ServerPlayer on
 * the integrated server and posts its status straight through DeviceStore, so the player has
 * someone else's status to like and reply to.
 */
package com.lanvotro.gui.apps;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvotro.Jogo;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.ContactView;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.chat.ChatMessage;
import com.lanvotro.data.chat.GroupView;
import com.lanvotro.data.chat.ThreadView;
import com.lanvotro.gui.AppIds;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.Fonts;
import com.lanvotro.store.DeviceStore;
import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class MessagesAppTest {

    private static String bot(String nome) {
        // The number is the text between the word "number" and the em dash in the command's first
        // reply line, reduced to its digits.
        String linha = Jogo.digitar("/phone bot " + nome).get(0);
        return Numbers.soDigitos(linha.substring(linha.indexOf("number") + 6, linha.indexOf('—')));
    }

    private static List<ChatMessage> conversa(String numero) {
        // Numbers are compared after normalizing the thread's number; with no matching thread an
        // empty list is returned, so polling callers just keep waiting.
        for (ThreadView t : DeviceClient.lastSnapshot().caixaDeMensagens().privateThreads())
            if (numero.equals(Numbers.normalizar(t.otherNumber()))) return t.messages();
        return List.of();
    }

    /** Messages opened from the launcher; its area as the app lays it out: x, y, width, height. */
    private static int[] area(CelularScreen tela) {
        DeviceLayout m = Aparelho.medidas(tela);
        int ay = m.screenY + 22;
        // The same rectangle the app draws in: 22 px below the screen top down to the nav bar, at
        // least 40 px tall.
        return new int[] {m.screenX, ay, m.screenW, Math.max(40, m.navBarY - ay)};
    }

    /** "+", the number typed in the "Message a number" field, then its row under Contacts; returns the open app. */
    private static MessagesApp conversarCom(CelularScreen tela, String numero) {
        MessagesApp app = Aparelho.abrirApp(tela, AppIds.MESSAGES, MessagesApp.class);
        int[] a = area(tela);
        // The "+" sits 44 px from the right edge, 22 px down; the field tapped next is the one the
        // typed number goes into.
        Aparelho.tocar(tela, a[0] + a[2] - 44, a[1] + 22);
        Aparelho.tocar(tela, a[0] + 60, a[1] + 124);
        Aparelho.escrever(tela, numero);
        // The matching contact's row is taken 174 px below the area top, tapped at its 24 px
        // centre.
        Aparelho.tocar(tela, a[0] + 60, a[1] + 174 + 24);
        return app;
    }

    /** Taps the first bubble of the open private chat: the message menu opens on it. */
    private static void tocarPrimeiraBolha(CelularScreen tela) {
        int[] a = area(tela);
        // The first bubble sits 48 px below the area top, under the chat header, plus half a row
        // and a small inset.
        Aparelho.tocar(tela, a[0] + a[2] / 2, a[1] + 48 + 24 + 6);
    }

    /** A row of the message menu of my own text message (Copy, Forward, Favorite, Edit, Delete, Cancel). */
    private static void tocarLinhaDoMenu(CelularScreen tela, int linha) {
        int[] a = area(tela);
        // The menu card is centred vertically: 42 + 26 + 6 × 22 + 8 = 208 px for six rows; with a
        // height of 400, cy = top + 96 and row 3 is tapped at top + 96 + 68 + 66 + 11 = top + 241.
        int cy = a[1] + (a[3] - (42 + 26 + 6 * 22 + 8)) / 2;
        Aparelho.tocar(tela, a[0] + a[2] / 2, cy + 68 + linha * 22 + 11);
    }

    @Test
    void myMessageIsReactedToEditedAndDeleted() {
        CelularScreen tela = Aparelho.ligar();
        String bia = bot("Bia");
        MessagesApp app = conversarCom(tela, bia);
        // conversarCom leaves the private chat open, which the app calls SOLO.
        assertEquals("SOLO", String.valueOf(Aparelho.estado(app, "scene")));
        Aparelho.escrever(tela, "primeira");
        Aparelho.tecla(tela, 257);
        // At least two messages: the player's own and the bot's reply.
        assertTrue(Jogo.ate(() -> conversa(bia).size() >= 2, 200));
        int[] a = area(tela);
        int cardW = Math.min(a[2] - 32, 230);
        tocarPrimeiraBolha(tela);
        assertEquals("MSG_MENU", String.valueOf(Aparelho.estado(app, "scene")));
        // The star is the third of six equal slots across the reaction card, which is centred and
        // at most 230 px wide, 20 px below the top of the 208 px menu card.
        Aparelho.tocar(tela, a[0] + (a[2] - cardW) / 2 + cardW / 6 * 2 + 10, a[1] + (a[3] - 208) / 2 + 20);   // ★
        tocarPrimeiraBolha(tela);
        tocarLinhaDoMenu(tela, 3);                                   // Edit
        assertEquals("MSG_TWEAK", String.valueOf(Aparelho.estado(app, "scene")));
        // Clears the whole text, so Save below gets an empty edit.
        Aparelho.apagar(tela, "primeira".length());                 // a blank edit is refused
        // The edit card is at most 250 px wide and 104 px tall, centred; Save is right-aligned 14
        // px in and 12 px above its bottom.
        int cx = a[0] + (a[2] - Math.min(a[2] - 28, 250)) / 2, cy = a[1] + (a[3] - 104) / 2;
        Aparelho.tocar(tela, cx + Math.min(a[2] - 28, 250) - 14 - 34, cy + 104 - 12 - 14);   // Save
        assertEquals("No text. Use Delete.", Aparelho.aviso(tela));
        Aparelho.tocar(tela, cx + 40, cy + 45);                      // back into the field
        Aparelho.escrever(tela, "primeira, editada");
        Aparelho.tocar(tela, cx + Math.min(a[2] - 28, 250) - 14 - 34, cy + 104 - 12 - 14);
        assertTrue(Jogo.ate(() -> "primeira, editada".equals(conversa(bia).get(0).body()), 40));
        ChatMessage editada = conversa(bia).get(0);
        // The reaction given before the edit is still there, keyed by the player's UUID.
        assertEquals("★", editada.reactions().get(Jogo.abrir().player.getUUID()));
        assertTrue(editada.editedGameTime() > 0);
        Aparelho.foto("messages-edited");
        tocarPrimeiraBolha(tela);
        tocarLinhaDoMenu(tela, 4);                                   // Delete, then Confirm
        assertEquals("ASK", String.valueOf(Aparelho.estado(app, "scene")));
        int askW = Math.min(a[2] - 28, 250), askX = a[0] + (a[2] - askW) / 2, askY = a[1] + (a[3] - 116) / 2;
        Aparelho.tocar(tela, askX + askW - 14 - 20, askY + 116 - 12 - 15);
        // A deleted message stays in the thread with its deleted flag set.
        assertTrue(Jogo.ate(() -> conversa(bia).get(0).deleted(), 40));
        Aparelho.foto("messages-deleted");
    }

    @Test
    void aDirectMessageToABotGetsItsReply() {
        CelularScreen tela = Aparelho.ligar();
        String ana = bot("Ana");
        MessagesApp app = Aparelho.abrirApp(tela, AppIds.MESSAGES, MessagesApp.class);
        int[] a = area(tela);
        int ax = a[0], ay = a[1], aw = a[2];
        Aparelho.tocar(tela, ax + aw - 16 - 28, ay + 22);          // "+": new chat
        // The field's y adds the app's header and row offsets, 124 px in all, the same point
        // conversarCom uses.
        Aparelho.tocar(tela, ax + 60, ay + 38 + 4 + 52 + 30);      // "Message a number" field
        Aparelho.escrever(tela, "123");
        Aparelho.tecla(tela, 257);
        assertEquals("Number must be 11 digits.", Aparelho.aviso(tela));
        // A number that is not 11 digits is refused and the app stays on its START scene.
        assertEquals("START", String.valueOf(Aparelho.estado(app, "scene")));
        // Removes the three digits typed before, so the field holds only the bot's number.
        Aparelho.apagar(tela, 3);
        Aparelho.escrever(tela, ana);
        Aparelho.tecla(tela, 257);
        Jogo.ticks(2);
        Aparelho.escrever(tela, "Oi Ana, tudo bem?");
        Aparelho.tecla(tela, 257);
        assertTrue(Jogo.ate(() -> conversa(ana).size() >= 2, 200));
        Aparelho.foto("messages-bot");
        List<ChatMessage> msgs = conversa(ana);
        assertEquals("Oi Ana, tudo bem?", msgs.get(0).body());
        // The second message is the bot's reply, not the player's own.
        assertNotEquals(Jogo.abrir().player.getUUID(), msgs.get(1).senderId());

        Aparelho.tecla(tela, 256);                                            // the chats, then the Calls tab: call her
        // Tapped at five sixths of the width, 16 px above the area bottom, where the Calls tab
        // sits.
        Aparelho.tocar(tela, ax + aw * 5 / 6, a[1] + a[3] - 16);
        assertEquals("DIALER", String.valueOf(Aparelho.estado(app, "scene")));
        List<ContactView> agenda = DeviceClient.lastSnapshot().contacts();
        int linha = agenda.indexOf(agenda.stream().filter(c -> c.number().equals(ana)).findFirst().orElseThrow());
        // The contacts list starts 48 px down, below a Recent section of a 22 px header plus 48 px
        // per call when there are recent calls, then a 22 px header of its own.
        int topo = ay + 48 + (DeviceClient.recentCalls().isEmpty() ? 0 : 22 + 48 * DeviceClient.recentCalls().size()) + 22;
        Aparelho.tocar(tela, ax + 60, topo + linha * 48 + 24);
        assertEquals("Ana is offline.", Aparelho.aviso(tela));             // the server's verdict: a bot takes no calls
    }

    @Test
    void aPhotoALocationAForwardAndTheContactCard() {
        CelularScreen tela = Aparelho.ligar();
        CameraApp camera = Aparelho.abrirApp(tela, AppIds.CAMERA, CameraApp.class);
        // A photo is shot first so the gallery picker below has something to offer.
        Aparelho.tocar(tela, (int) Aparelho.estado(camera, "discoCx"), (int) Aparelho.estado(camera, "discoCy"));
        assertTrue(Jogo.ate(() -> !DeviceClient.lastSnapshot().gallery().photos().isEmpty(), 40));
        String caio = bot("Caio"), dani = bot("Dani");
        // A message to Dani gives her a conversation, so she appears in the forward and chats
        // lists.
        conversarCom(tela, dani);
        Aparelho.escrever(tela, "oi Dani");
        Aparelho.tecla(tela, 257);
        assertTrue(Jogo.ate(() -> !conversa(dani).isEmpty(), 40));

        MessagesApp app = conversarCom(tela, caio);
        int[] a = area(tela);
        int ax = a[0], ay = a[1], aw = a[2], ah = a[3];
        Aparelho.tecla(tela, 257);                                            // nothing written
        assertEquals("Write something to send", Aparelho.aviso(tela));
        // The attach menu is 134 px tall and centred; its first row starts 36 px down and rows are
        // 30 px apart, so 15 and 45 are the first two rows' centres.
        int clipY = ay + (ah - 134) / 2 + 36;
        Aparelho.tocar(tela, ax + 22, ay + ah - 22);                          // "+": Attach
        Aparelho.tocar(tela, ax + aw / 2, clipY + 15);                        // Photo from Gallery
        // The photo picker is held by the phone screen, not by the app.
        Object seletor = Aparelho.estado(tela, "seletorAberto");
        int margem = (int) Aparelho.chamar(seletor, "margemDaGrade", Aparelho.chamar(seletor, "colunas"));
        // The grid's first cell starts 8 px plus the margin the picker computes for its column
        // count, and 34 px below the area top.
        Aparelho.tocar(tela, ax + 8 + margem + 12, ay + 30 + 4 + 12);       // the newest photo
        assertNotNull(Aparelho.estado(app, "outboundPhoto"));
        Aparelho.escrever(tela, "Olha isso");
        Aparelho.tecla(tela, 257);
        assertTrue(Jogo.ate(() -> conversa(caio).stream().anyMatch(msg -> "photo".equals(msg.type())), 40));
        Aparelho.tocar(tela, ax + 22, ay + ah - 22);
        Aparelho.tocar(tela, ax + aw / 2, clipY + 45);                        // My location
        assertTrue(Jogo.ate(() -> conversa(caio).stream().anyMatch(msg -> "location".equals(msg.type())), 40));
        Aparelho.foto("messages-photo-location");

        // Enter with an empty field sent nothing, so the photo is the chat's first bubble.
        tocarPrimeiraBolha(tela);                                             // the photo: Forward, Favorite, Delete, Cancel
        // The photo's menu has four rows: 42 + 26 + 4 × 22 + 8 = 164 px tall, and Forward is its
        // first row.
        int cy = ay + (ah - (42 + 26 + 4 * 22 + 8)) / 2;
        Aparelho.tocar(tela, ax + aw / 2, cy + 68 + 11);
        assertEquals("RELAY", String.valueOf(Aparelho.estado(app, "scene")));
        // The forward list leaves out the current chat, so Caio is skipped while counting rows up
        // to Dani.
        int linha = 0;
        for (Object c : (List<?>) Aparelho.chamar(app, "gatherConvos", Aparelho.contexto(tela))) {
            String ref = (String) Aparelho.chamar(c, "ref");
            if (ref.equals(caio)) continue;
            if (ref.equals(dani)) break;
            linha++;
        }
        // Forward list rows are 48 px tall and start 42 px below the area top.
        Aparelho.tocar(tela, ax + aw / 2, ay + 42 + linha * 48 + 24);
        assertEquals("Forwarded", Aparelho.aviso(tela));
        assertTrue(Jogo.ate(() -> conversa(dani).stream().anyMatch(msg -> "photo".equals(msg.type())), 40));

        Aparelho.tocar(tela, ax + 100, ay + 23);                              // the name in the header: the contact card
        assertEquals("CARD", String.valueOf(Aparelho.estado(app, "scene")));
        Aparelho.foto("messages-card");
        Aparelho.tocar(tela, ax + aw / 2, ay + 38 + 16 + 72 + 46 + 17);      // Message
        assertEquals("SOLO", String.valueOf(Aparelho.estado(app, "scene")));
        // The card's Message button reopens the chat with the same contact.
        assertEquals(caio, Aparelho.estado(app, "openDmNumber"));

        Aparelho.escrever(tela, "rascunho");                                  // unsent text, Esc, then Dani's chat from the list
        Aparelho.tecla(tela, 256);
        int daDani = 0;
        // The chats list is counted in full, with no skip, as it shows every conversation.
        for (Object c : (List<?>) Aparelho.chamar(app, "gatherConvos", Aparelho.contexto(tela))) {
            if (Aparelho.chamar(c, "ref").equals(dani)) break;
            daDani++;
        }
        // Chat rows are 56 px tall and start 82 px below the area top.
        Aparelho.tocar(tela, ax + aw / 2, ay + 82 + daDani * 56 + 28);
        assertEquals(dani, Aparelho.estado(app, "openDmNumber"));
        // The unsent draft in Caio's chat must not carry over into Dani's.
        assertEquals("", ((EditBox) Aparelho.estado(app, "writerField")).getValue());
    }

    /** Row of the contact with this number in the app's sorted contact lists (New group, Add member). */
    private static int linhaDoContato(MessagesApp app, String numero) {
        // Copied so the snapshot's list is not reordered, and sorted case-insensitively by the
        // app's own labelOf, the order its lists use; an absent number fails the test.
        List<ContactView> agenda = new ArrayList<>(DeviceClient.lastSnapshot().contacts());
        agenda.sort((a, b) -> ((String) Aparelho.chamar(app, "labelOf", a)).compareToIgnoreCase((String) Aparelho.chamar(app, "labelOf", b)));
        for (int i = 0; i < agenda.size(); i++) if (agenda.get(i).number().equals(numero)) return i;
        throw new AssertionError("no contact " + numero);
    }

    private static UUID idDoContato(String numero) {
        // Fails with NoSuchElementException when no contact has this number.
        return DeviceClient.lastSnapshot().contacts().stream().filter(c -> c.number().equals(numero)).findFirst().orElseThrow().contactId();
    }

    private static GroupView grupo(String nome) {
        // Null while the group has not reached the snapshot, which the polling waits rely on.
        return DeviceClient.lastSnapshot().caixaDeMensagens().groups().stream().filter(g -> g.name().equals(nome)).findFirst().orElse(null);
    }

    @Test
    void aGroupIsCreatedRenamedAndItsMembersAddedAndRemoved() {
        CelularScreen tela = Aparelho.ligar();
        // Three bots: two to start the group and one to add later.
        String eva = bot("Eva"), fabio = bot("Fabio"), gil = bot("Gil");
        MessagesApp app = Aparelho.abrirApp(tela, AppIds.MESSAGES, MessagesApp.class);
        int[] a = area(tela);
        int ax = a[0], ay = a[1], aw = a[2], ah = a[3];
        Aparelho.tocar(tela, ax + aw - 44, ay + 22);                        // "+"
        Aparelho.tocar(tela, ax + aw / 2, ay + 42 + 22);                    // New group
        // The Create chip is right-aligned, its width the text width plus 24, so the tap lands at
        // its centre.
        int criar = ax + aw - (Fonts.bold().width("Create") + 24) / 2;
        Aparelho.tocar(tela, criar, ay + 19);
        // Create with an empty name is refused.
        assertEquals("Name is required.", Aparelho.aviso(tela));
        EditBox nome = (EditBox) Aparelho.estado(app, "crewNameField");
        Aparelho.tocar(tela, nome.getX() + 4, nome.getY() + 6);
        Aparelho.escrever(tela, "Turma");
        // The contact list starts below the header, the name field and its section header.
        int lista = ay + 38 + 4 + 44 + 22;
        Aparelho.tocar(tela, ax + aw / 2, lista + linhaDoContato(app, eva) * 48 + 24);
        Aparelho.tocar(tela, ax + aw / 2, lista + linhaDoContato(app, fabio) * 48 + 24);
        Aparelho.tocar(tela, criar, ay + 19);
        assertTrue(Jogo.ate(() -> grupo("Turma") != null, 40));
        // Three members: the player and the two picked contacts.
        assertEquals(3, grupo("Turma").members().size());

        int linha = 0;                                                       // the group's row in the chats list
        for (Object c : (List<?>) Aparelho.chamar(app, "gatherConvos", Aparelho.contexto(tela))) {
            // The group's entry is found by its id appearing in the entry's toString.
            if (c.toString().contains(grupo("Turma").groupId().toString())) break;
            linha++;
        }
        Aparelho.tocar(tela, ax + aw / 2, ay + 82 + linha * 56 + 28);
        assertEquals("CREW", String.valueOf(Aparelho.estado(app, "scene")));
        Aparelho.tocar(tela, ax + 100, ay + 23);                             // the name: group info
        // The Edit chip uses the same right-aligned width formula as Create.
        Aparelho.tocar(tela, ax + aw - (Fonts.bold().width("Edit") + 24) / 2, ay + 19);
        // Removes the old name before typing the new one.
        Aparelho.apagar(tela, "Turma".length());
        Aparelho.escrever(tela, "Turma do Xadrez");
        Aparelho.tocar(tela, ax + aw - (Fonts.bold().width("Save") + 24) / 2, ay + 19);
        assertTrue(Jogo.ate(() -> grupo("Turma do Xadrez") != null, 40));

        // Two action buttons share the width with 14 px margins and a 6 px gap; Add member is the
        // left one.
        int actW = (aw - 34) / 2, ferramentas = ay + 38 + 108 + 16;
        Aparelho.tocar(tela, ax + 14 + actW / 2, ferramentas);               // Add member
        // In the add-member list rows start 62 px below the area top, in the same sorted order.
        Aparelho.tocar(tela, ax + aw / 2, ay + 38 + 24 + linhaDoContato(app, gil) * 48 + 24);
        UUID idGil = idDoContato(gil), idEva = idDoContato(eva);
        assertTrue(Jogo.ate(() -> grupo("Turma do Xadrez").members().contains(idGil), 40));
        // Lets the roster settle before its position is measured.
        Aparelho.tempoReal(4);

        GroupView turma = grupo("Turma do Xadrez");
        // The roster's top comes from the app itself, given the group view, so the row follows the
        // members' order in the group.
        int rosterY = (int) Aparelho.chamar(app, "crewRosterTop", ay, turma, true);
        Aparelho.tocar(tela, ax + aw / 2, rosterY + turma.members().indexOf(idEva) * 48 + 24);
        assertEquals("CREW_MEMBER", String.valueOf(Aparelho.estado(app, "scene")));
        // The member sheet is 124 px tall and centred; Remove is its row 72 px down.
        Aparelho.tocar(tela, ax + aw / 2, ay + (ah - 124) / 2 + 50 + 22 + 11);   // Remove, then Confirm
        int askW = Math.min(aw - 28, 250), askX = ax + (aw - askW) / 2, askY = ay + (ah - 116) / 2;
        Aparelho.tocar(tela, askX + askW - 14 - 20, askY + 116 - 12 - 15);
        assertTrue(Jogo.ate(() -> !grupo("Turma do Xadrez").members().contains(idEva), 40));
        // Still three: Gil added and Eva removed.
        assertEquals(3, grupo("Turma do Xadrez").members().size());
        Aparelho.foto("messages-group");
    }

    @Test
    void aStatusIsPostedAndAnothersLikedAndRepliedTo() {
        CelularScreen tela = Aparelho.ligar();
        MinecraftServer servidor = Jogo.servidor();
        // A second player built directly on the server, with a UUID derived from a fixed name so
        // it is the same every run.
        ServerPlayer bruno = new ServerPlayer(servidor, servidor.overworld(), new GameProfile(UUID.nameUUIDFromBytes("bruno".getBytes()), "Bruno"));
        String numeroDoBruno = DeviceStore.get(servidor).perfis().paraJogador(bruno).phoneNumber();
        // His status is posted straight to the store, so it is on the server before the app opens.
        DeviceStore.get(servidor).chat().publicarStatus(bruno, "text", "", "Bom dia!", "", 0);

        MessagesApp app = Aparelho.abrirApp(tela, AppIds.MESSAGES, MessagesApp.class);
        int[] a = area(tela);
        int ax = a[0], ay = a[1], aw = a[2], ah = a[3];
        Aparelho.tocar(tela, ax + aw - 44, ay + 22);                         // "+", his number, Enter
        Aparelho.tocar(tela, ax + 60, ay + 124);
        Aparelho.escrever(tela, numeroDoBruno);
        // Enter with a valid number opens a chat with him.
        Aparelho.tecla(tela, 257);
        // The Save chip's left edge depends on the context, so the app computes it.
        int salvar = (int) Aparelho.chamar(app, "saveChipLeft", Aparelho.contexto(tela), ax, aw);
        Aparelho.tocar(tela, salvar + 8, ay + 21 + 8);                       // "Save" to contacts
        assertTrue(Jogo.ate(() -> DeviceClient.lastSnapshot().contacts().stream().anyMatch(c -> c.number().equals(numeroDoBruno)), 40));
        Aparelho.tecla(tela, 256);                                           // back to the chats
        // The Status tab sits in the middle of the tab bar, 16 px above the area bottom.
        Aparelho.tocar(tela, ax + aw / 2, ay + ah - 16);                     // Status tab
        assertEquals("FEED", String.valueOf(Aparelho.estado(app, "scene")));

        Aparelho.tocar(tela, ax + aw / 2, ay + 48 + 30);                     // My status: the composer
        // The post button, 28 px from the right and 20 px above the area bottom.
        Aparelho.tocar(tela, ax + aw - 28, ay + ah - 20);                    // post with nothing in it
        assertEquals("Write something or pick a photo.", Aparelho.aviso(tela));
        EditBox campo = (EditBox) Aparelho.estado(app, "postField");
        Aparelho.tocar(tela, campo.getX() + 4, campo.getY() + 6);
        Aparelho.escrever(tela, "Jogando xadrez");
        Aparelho.tecla(tela, 257);
        UUID eu = Jogo.abrir().player.getUUID();
        assertTrue(Jogo.ate(() -> DeviceClient.lastSnapshot().caixaDeMensagens().statuses().stream()
                .anyMatch(st -> st.ownerId().equals(eu) && st.text().equals("Jogando xadrez")), 40));
        // Lets the feed settle so his status is where the next tap expects it.
        Aparelho.tempoReal(10);

        // His status sits in Recent updates, below the 66 px My status block and a 22 px header,
        // tapped at its centre.
        Aparelho.tocar(tela, ax + aw / 2, ay + 48 + 66 + 22 + 28);          // his status in Recent updates
        assertEquals("REEL", String.valueOf(Aparelho.estado(app, "scene")));
        // Like is 62 px from the right edge, on the viewer's bottom bar.
        Aparelho.tocar(tela, ax + aw - 62, ay + ah - 44 + 18);               // like
        assertTrue(Jogo.ate(() -> DeviceClient.lastSnapshot().caixaDeMensagens().statuses().stream()
                .anyMatch(st -> st.ownerId().equals(bruno.getUUID()) && st.likers().contains(eu)), 40));
        EditBox resposta = (EditBox) Aparelho.estado(app, "reelReplyField");
        Aparelho.tocar(tela, resposta.getX() + 4, resposta.getY() + 6);
        Aparelho.escrever(tela, "Bom dia pra voce!");
        Aparelho.tecla(tela, 257);
        assertEquals("Replied", Aparelho.aviso(tela));
        // The reply reaches the private chat with him, checked with endsWith so anything placed
        // before the typed text does not matter.
        assertTrue(Jogo.ate(() -> conversa(numeroDoBruno).stream().anyMatch(m -> m.body().endsWith("Bom dia pra voce!")), 40));
        Aparelho.foto("messages-status");
    }
}
