/*
 * Runs the mod inside one headless, in-process client opened through Jogo and checks what a player
 * sees: the /phone commands and their chat answers, linking and opening a phone, another player
 * using a linked phone, the item's tooltip and creative tabs, the server config file, and phone
 * data kept across a world restart. Every test shares the same client and world, so each calls
 * Jogo.abrir first, and several undo what they change (closing the screen, clearing the inventory,
 * restoring the game mode). Results are read right after a typed command, or after ticking until a
 * condition holds.
 */
package com.lanvotro;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.ContactView;
import com.lanvotro.data.UserProfile;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.item.CelularItem;
import com.lanvotro.net.DeviceSyncPacket;
import com.lanvotro.net.OpenDevicePacket;
import com.lanvotro.plataforma.CelularItens;
import com.lanvotro.store.DeviceStore;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void phoneCommandsAnswer() {
        Jogo.abrir();
        // Each command is checked against exactly the chat lines added after it, since digitar
        // returns only the messages past the chat's earlier size.
        assertEquals(List.of("[Modern Phone] SVC=online activeGroups=0. Use /phone version/help."), Jogo.digitar("/phone"));
        List<String> versao = Jogo.digitar("/phone version");
        assertEquals(List.of("[Modern Phone] v1.0.0 — Minecraft 1.21.1 · NeoForge + Simple Voice Chat 2.6.x"), versao);
        // Help is checked only by its line count, five.
        assertEquals(5, Jogo.digitar("/phone help").size());
        // online=1 expects the host player alone; tests that add a player make her leave through
        // sair.
        assertEquals(List.of("[Modern Phone] online=1 activeGroups=0 svc=ok"), Jogo.digitar("/phone stats"));
        assertEquals(List.of("[Modern Phone] No active calls."), Jogo.digitar("/phone calls"));
        assertEquals(List.of("[Modern Phone] All active calls cleared."), Jogo.digitar("/phone reset"));
    }

    @Test
    void phoneBotIsAContactWithANumberPushedToThePlayer() {
        Jogo.abrir();
        String linha = Jogo.digitar("/phone bot Ana").get(0);
        // The number is generated, so only the line's prefix is compared; the bot is then looked
        // up by its custom name in DeviceClient's last snapshot, and orElseThrow fails the test if
        // it is not there.
        assertTrue(linha.startsWith("[Modern Phone] Bot 'Ana' created with number ("), linha);
        ContactView ana = DeviceClient.lastSnapshot().contacts().stream()
                .filter(contato -> "Ana".equals(contato.customName())).findFirst().orElseThrow();
        assertFalse(ana.number().isEmpty());
    }

    @Test
    void aPlayerWithoutPermissionTwoGetsNoPhoneCommand() {
        Jogo.abrir();
        Jogo.Outro bia = Jogo.outroJogador("Bia");
        // Bia is not op, so the server rejects the phone command; her first system message is the
        // game's unknown-command text, and none of her messages may come from the mod.
        bia.handleChatCommand("phone version");
        // She leaves before the assertions, so a failing assertion still does not leave her logged
        // in for later tests.
        bia.sair();
        assertEquals("Unknown or incomplete command, see below for error", bia.mensagens.get(0));
        assertTrue(bia.mensagens.stream().noneMatch(m -> m.contains("[Modern Phone]")), bia.mensagens.toString());
    }

    @Test
    void firstUseLinksThePhoneAndOpensTheLockScreen() {
        Minecraft mc = Jogo.abrir();
        // Empties the inventory so the phone given next is a fresh, unlinked one.
        Jogo.digitar("/clear");
        Jogo.digitar("/give @s celular:celular");
        Jogo.usarItem();
        // The first use links the phone to the using player, named Dev here, and reports it on the
        // action bar.
        assertEquals("\uD83D\uDCF1 Linked to Dev", mc.gui.getOverlayMessage().getString());
        // The owner is read from the server's copy of the held stack.
        ItemStack celular = Jogo.servidor().getPlayerList().getPlayer(mc.player.getUUID()).getMainHandItem();
        assertEquals(mc.player.getUUID(), CelularItem.readOwner(celular));
        assertEquals("Dev", CelularItem.readOwnerName(celular));
        // The screen opens only after the server answers, so this ticks up to 20 times for it; it
        // opens locked.
        assertTrue(Jogo.ate(() -> mc.screen instanceof CelularScreen, 20));
        CelularScreen tela = (CelularScreen) mc.screen;
        assertTrue(tela.isLocked());
        // 257 is the GLFW Enter key; unlocking is not instant, hence up to 40 ticks.
        tela.keyPressed(257, 0, 0);
        assertTrue(Jogo.ate(() -> !tela.isLocked(), 40));
        // Closes the screen so later tests start with none open.
        mc.setScreen(null);
    }

    @Test
    void anotherPlayerUsingTheOwnersPhoneOpensTheOwnersPhone() {
        Minecraft mc = Jogo.abrir();
        Jogo.digitar("/give @s celular:celular");
        Jogo.usarItem();
        mc.setScreen(null);
        ServerPlayer dev = Jogo.servidor().getPlayerList().getPlayer(mc.player.getUUID());
        Jogo.Outro bia = Jogo.outroJogador("Bia");
        // Bia holds a copy of Dev's linked stack, so the phone she uses still names Dev as owner.
        bia.player.setItemInHand(InteractionHand.MAIN_HAND, dev.getMainHandItem().copy());
        // Clearing first means only payloads caused by this use are counted: a sync carrying Dev's
        // snapshot, then an open request for Dev's id, in that order.
        bia.recebidos.clear();
        bia.handleUseItem(InteractionHand.MAIN_HAND);
        bia.sair();
        assertEquals("\uD83D\uDCF1 Dev's phone", bia.mensagens.get(bia.mensagens.size() - 1));
        assertEquals(2, bia.recebidos.size());
        assertEquals(dev.getUUID(), ((DeviceSyncPacket) bia.recebidos.get(0)).snapshot().ownerId());
        assertEquals(new OpenDevicePacket(dev.getUUID()), bia.recebidos.get(1));
    }

    @Test
    void tooltipAndCreativeTabsShowThePhone() {
        Minecraft mc = Jogo.abrir();
        Jogo.digitar("/clear");
        tecla(mc, 69);                                                      // E, in creative: the creative inventory
        assertInstanceOf(CreativeModeInventoryScreen.class, mc.screen);
        // Drawn with the mouse at 0,0 only to learn where each tab label went.
        Quadro quadro = desenhar(mc, 0, 0);
        assertTrue(quadro.textos().keySet().containsAll(List.of("Modern Phone", "Tools & Utilities")), quadro.textos().keySet().toString());
        for (String aba : List.of("Tools & Utilities", "Modern Phone")) {
            int[] onde = quadro.textos().get(aba);
            // A click two pixels inside a label's first drawn position selects that tab.
            mc.screen.mouseClicked(onde[0] + 2, onde[1] + 2, 0);
            int[] slot = desenhar(mc, 0, 0).textos().get("P");             // the tab's only item, by its initial
            assertEquals(List.of("Phone", "Phone data lives on the server", "Right-click to link", "Modern Phone · by rafaelnunes"),
                    desenhar(mc, slot[0], slot[1]).dica(), aba);
        }
        // Clicking the item in the creative grid gives it to the player; the server inventory is
        // polled for up to 5 ticks.
        int[] slot = desenhar(mc, 0, 0).textos().get("P");
        mc.screen.mouseClicked(slot[0], slot[1], 0);
        ServerPlayer dev = Jogo.servidor().getPlayerList().getPlayer(mc.player.getUUID());
        assertTrue(Jogo.ate(() -> dev.getInventory().contains(new ItemStack(CelularItens.celular())), 5));
        tecla(mc, 69);                                                      // E again closes it
        assertNull(mc.screen);

        ItemStack celular = new ItemStack(CelularItens.celular());
        // A phone linked to a random owner named Rui, placed in the first slot; in the survival
        // inventory its third tooltip line (index 2) reads "Linked: Rui".
        CelularItem.writeOwner(celular, UUID.randomUUID(), "Rui");
        dev.getInventory().setItem(0, celular);
        Jogo.digitar("/gamemode survival");
        tecla(mc, 69);                                                      // E, in survival: the inventory
        assertInstanceOf(InventoryScreen.class, mc.screen);
        int[] rui = desenhar(mc, 0, 0).textos().get("P");
        assertEquals("Linked: Rui", desenhar(mc, rui[0], rui[1]).dica().get(2));
        // 256 is the GLFW Escape key; game mode and inventory are then restored for the other
        // tests.
        tecla(mc, 256);
        Jogo.digitar("/gamemode creative");
        Jogo.digitar("/clear");
    }

    /** A key pressed and released as the window hands it over (GLFW code), then a tick. */
    private static void tecla(Minecraft mc, int codigo) {
        // Action 1 is the press and 0 the release, both with the game window's own handle.
        mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), codigo, 0, 1, 0);
        mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), codigo, 0, 0, 0);
        // The tick lets the game act on the key, for example opening the inventory.
        Jogo.ticks(1);
    }

    /** What the open screen draws with the mouse at (x, y): each text where it first went, and the tooltip's lines. */
    private record Quadro(Map<String, int[]> textos, List<String> dica) {}

    /**
     * Renders the open screen once through a GuiGraphics subclass that records each string's
     * position and each tooltip line, then draws them as usual.
     */
    private static Quadro desenhar(Minecraft mc, int x, int y) {
        Quadro quadro = new Quadro(new HashMap<>(), new ArrayList<>());
        mc.screen.renderWithTooltip(new GuiGraphics(mc, mc.renderBuffers().bufferSource()) {
            @Override
            public int drawString(Font font, String texto, float tx, float ty, int cor, boolean sombra) {
                // putIfAbsent keeps a text's first position, so a label drawn again later does not
                // move its entry.
                quadro.textos().putIfAbsent(texto, new int[] {(int) tx, (int) ty});
                return super.drawString(font, texto, tx, ty, cor, sombra);
            }

            @Override
            public void renderComponentTooltip(Font font, List<Component> linhas, int mx, int my) {
                linhas.forEach(linha -> quadro.dica().add(linha.getString()));
                super.renderComponentTooltip(font, linhas, mx, my);
            }
        }, x, y, 0);
        return quadro;
    }

    @Test
    void serverConfigIsWrittenWithSpyModeOnFirstRead() throws Exception {
        Jogo.abrir();
        // The file lives in this JVM's own game directory; its spy_mode flag must be true.
        String json = Files.readString(Jogo.PASTA.resolve("config/celular-server.json"));
        assertTrue(JsonParser.parseString(json).getAsJsonObject().get("spy_mode").getAsBoolean());
    }

    @Test
    void phoneDataSurvivesLeavingAndRestartingTheWorld() {
        Jogo.abrir();
        Jogo.digitar("/phone bot Rui");
        String numero = DeviceClient.lastSnapshot().phoneNumber();
        ContactView rui = DeviceClient.lastSnapshot().contacts().stream()
                .filter(contato -> "Rui".equals(contato.customName())).findFirst().orElseThrow();
        // Leaving the world saves the phone data into the world's data folder, which must exist
        // afterwards.
        Main.stop();
        assertTrue(Files.exists(Jogo.PASTA.resolve("saves/world/data/celular_data.dat")));

        // abrir starts the game again because no world is open; the server must still hold the
        // bot's profile with the same number, and the client must get its own number back within
        // 20 ticks.
        Jogo.abrir();
        assertEquals(Optional.of(rui.number()), DeviceStore.get(Jogo.servidor()).profile(rui.contactId()).map(UserProfile::phoneNumber));
        assertTrue(Jogo.ate(() -> numero.equals(DeviceClient.lastSnapshot().phoneNumber()), 20));
    }
}
