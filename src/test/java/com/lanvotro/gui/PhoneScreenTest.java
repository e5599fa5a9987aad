package com.lanvotro.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvotro.Jogo;
import com.lanvotro.client.ClientPrefs;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.NotificationCenter;
import com.lanvotro.gui.apps.CalculatorApp;
import com.lanvotro.gui.apps.ContactsApp;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The phone screen as a user runs it: opened with the item, then taps and keys on it. */
class PhoneScreenTest {

    /** Spy mode off (config/celular-server.json), so the op player's own PIN is asked like anyone's. */
    @BeforeAll
    static void semModoEspiao() throws IOException {
        // The config directory may not exist yet on a fresh game directory, and the file has to be
        // written before any test starts the game.
        Files.createDirectories(Jogo.PASTA.resolve("config"));
        Files.writeString(Jogo.PASTA.resolve("config/celular-server.json"), "{\"spy_mode\": false}");
    }

    private static UUID eu() {
        return Minecraft.getInstance().player.getUUID();
    }

    /** The open phone, unlocked, on the home grid. */
    private static CelularScreen naHome() {
        CelularScreen tela = TelaDoCelular.abrir();
        // 257 is GLFW Enter: it unlocks only a phone without a PIN, so this works whatever state
        // the previous test left.
        if (tela.isLocked()) TelaDoCelular.tecla(tela, 257);
        TelaDoCelular.tocar(tela, 180, 518);                       // home button
        return tela;
    }

    /** Taps digit {@code d} on the lock screen's PIN keypad. */
    private static void digito(CelularScreen tela, int d) {
        // The keypad runs 1-9 and then puts 0 in the fourth row, so digit 0 is cell 10 and digit d
        // is cell d-1.
        int i = d == 0 ? 10 : d - 1;
        // Cells are 70 wide and 62 tall from (84, 212), and +26 aims at the cell's centre. For
        // digit 5 (cell 4) that is x = 84+70+26 = 180 and y = 212+62+26 = 300.
        TelaDoCelular.tocar(tela, 84 + (i % 3) * 70 + 26, 212 + (i / 3) * 62 + 26);
    }

    private static void pin(CelularScreen tela, String digitos) {
        // c - '0' expects a string of ASCII digits only.
        for (char c : digitos.toCharArray()) digito(tela, c - '0');
        Jogo.ticks(4);                                             // the verdict comes back as a PinResultPacket
    }

    /** Closes the phone (Esc on the home screen) and opens it again with the item. */
    private static CelularScreen reabrir(CelularScreen tela) {
        // Goes home first, so that Esc (256) closes the phone instead of leaving an app.
        TelaDoCelular.tocar(tela, 180, 518);
        TelaDoCelular.tecla(tela, 256);
        assertNull(Minecraft.getInstance().screen);
        return TelaDoCelular.abrir();
    }

    @Test
    void lockScreenUnlocksAndThePinKeypadFollowsTheServersVerdict() {
        // Only reopening locks the phone again, because naHome leaves it unlocked.
        CelularScreen tela = reabrir(naHome());
        assertTrue(tela.isLocked());
        TelaDoCelular.foto("lock-screen");
        TelaDoCelular.arrastar(tela, 180, 470, 180, 350);          // no PIN: a swipe up unlocks
        assertFalse(tela.isLocked());

        DeviceClient.setPin(eu(), "2580");                         // what Settings' "Set PIN" sends
        // The PIN is set on the server, so this waits up to 20 ticks for a snapshot that reports
        // it.
        assertTrue(Jogo.ate(() -> DeviceClient.lastSnapshot().hasPassword(), 20));
        tela = reabrir(tela);
        assertTrue(tela.isLocked() && DeviceClient.isLockPinPending(eu()));
        TelaDoCelular.tecla(tela, 257);                            // Enter no longer opens it
        assertTrue(tela.isLocked());
        pin(tela, "1111");
        assertTrue(tela.isLocked());
        assertEquals(true, TelaDoCelular.campo(tela, "senhaErrada"));
        TelaDoCelular.foto("pin-wrong");
        pin(tela, "2580");
        assertFalse(tela.isLocked());

        tela = reabrir(tela);
        pin(tela, "1111"); pin(tela, "2222"); pin(tela, "3333");   // three wrong ones lock the keypad out
        // bloqueioAteMs is an absolute Util.getMillis() deadline, so a running lockout is one
        // still later than now.
        assertTrue((long) TelaDoCelular.campo(tela, "bloqueioAteMs") > Util.getMillis());
        TelaDoCelular.foto("pin-lockout");
        pin(tela, "2580");                                         // swallowed while locked out
        assertTrue(tela.isLocked());

        // Removes the PIN so the other tests, which unlock with Enter, find an unprotected phone.
        DeviceClient.clearPin(eu());
        assertTrue(Jogo.ate(() -> !DeviceClient.lastSnapshot().hasPassword(), 20));
    }

    @Test
    void everyLauncherIconAndTheTodayPageOpenTheirApp() {
        CelularScreen tela = naHome();
        for (int app = 0; app < AppIds.LAUNCHER.length; app++) {
            TelaDoCelular.tocarIcone(tela, app);
            // App classes are matched by name prefix. "2048" is rewritten to "TwentyFortyEight"
            // because a Java class name cannot start with a digit.
            assertTrue(tela.activeAppInstance() != null
                    && tela.activeAppInstance().getClass().getSimpleName().startsWith(AppIds.LAUNCHER[app].replace("2048", "TwentyFortyEight")),
                    AppIds.LAUNCHER[app] + " opened " + tela.activeAppInstance());
            TelaDoCelular.tocar(tela, 180, 518);
            assertNull(tela.activeAppInstance());
        }
        TelaDoCelular.arrastar(tela, 300, 300, 80, 300);           // a swipe left: the Today page
        assertEquals(1, TelaDoCelular.campo(tela, "paginaHome"));
        TelaDoCelular.foto("today");
        TelaDoCelular.tocarIcone(tela, 10);                        // the dock stays live on Today
        assertEquals("MusicApp", tela.activeAppInstance().getClass().getSimpleName());
        TelaDoCelular.tocar(tela, 180, 518);
        TelaDoCelular.tocar(tela, 180, 430);                       // page dots go back to the grid
        assertEquals(0, TelaDoCelular.campo(tela, "paginaHome"));
        TelaDoCelular.tecla(tela, 72);                             // and H toggles Today
        assertEquals(1, TelaDoCelular.campo(tela, "paginaHome"));
        TelaDoCelular.tecla(tela, 72);
    }

    @Test
    void searchFindsAnAppAndAContact() {
        CelularScreen tela = naHome();
        List<String> linhas = Jogo.digitar("/phone bot Ana");
        // Keeps the two space-separated tokens after "number " on the last output line and drops
        // every non-digit, e.g. "number 555 0123" gives "5550123". If the line has no "number",
        // the digits of the whole line remain.
        String numero = linhas.get(linhas.size() - 1).replaceAll(".*number ([^ ]+ [^ ]+).*", "$1").replaceAll("\\D", "");
        DeviceClient.addContact(eu(), numero, "Ana Bot", "");
        assertTrue(Jogo.ate(() -> DeviceClient.lastSnapshot().contacts().stream().anyMatch(c -> numero.equals(c.number())), 20));

        TelaDoCelular.tocar(tela, 180, 53);                        // the search bar
        TelaDoCelular.escrever(tela, "zzq");                       // nothing matches: Enter does nothing
        TelaDoCelular.foto("search-none");
        TelaDoCelular.tecla(tela, 257);
        assertNull(tela.activeAppInstance());
        // Three Backspaces (259) erase "zzq", so the query becomes only "calc".
        for (int i = 0; i < 3; i++) TelaDoCelular.tecla(tela, 259);
        TelaDoCelular.escrever(tela, "calc");
        TelaDoCelular.tecla(tela, 257);
        assertInstanceOf(CalculatorApp.class, tela.activeAppInstance());

        TelaDoCelular.tocar(tela, 180, 518);
        TelaDoCelular.tocar(tela, 180, 53);
        TelaDoCelular.escrever(tela, "ana b");
        TelaDoCelular.foto("search-contact");
        // The y of the first result row is the sum of the offsets above it, so this sum must
        // follow the search list layout.
        TelaDoCelular.tocar(tela, 180, 42 + 36 + 16 + 14);        // first row under CONTACTS opens the card
        assertInstanceOf(ContactsApp.class, tela.activeAppInstance());
        assertEquals(numero, TelaDoCelular.campo(tela.activeAppInstance(), "openedNumber"));
    }

    @Test
    void controlCentreShadeAndRecents() {
        CelularScreen tela = naHome();
        // Calculator (9) and then app 11 are opened, so the recents trail must list 11 first and 9
        // second.
        TelaDoCelular.tocarIcone(tela, 9);
        TelaDoCelular.tocar(tela, 180, 518);
        TelaDoCelular.tocarIcone(tela, 11);
        TelaDoCelular.tocar(tela, 218, 518);                       // recents
        assertEquals(true, TelaDoCelular.campo(tela, "recentesAbertas"));
        assertEquals(List.of(11, 9), ((List<?>) TelaDoCelular.campo(tela, "trilhaRecentes")).subList(0, 2));
        TelaDoCelular.foto("recents");
        TelaDoCelular.tocar(tela, 180, 86 + 64 + 8 + 30);          // second card: Calculator again
        assertInstanceOf(CalculatorApp.class, tela.activeAppInstance());
        TelaDoCelular.tocar(tela, 218, 518);
        TelaDoCelular.tocar(tela, 330, 54);                        // Close all
        assertEquals(List.of(), TelaDoCelular.campo(tela, "trilhaRecentes"));

        List<String> linhas = Jogo.digitar("/phone bot Rui");
        String numero = linhas.get(linhas.size() - 1).replaceAll(".*number ([^ ]+ [^ ]+).*", "$1").replaceAll("\\D", "");
        // The payload is the bot's number and the text joined by '|'. The reply can take up to 200
        // ticks to become a notification.
        DeviceClient.sendAction(eu(), "chat.dm.text", numero + "|Hello there|");
        assertTrue(Jogo.ate(() -> NotificationCenter.unreadCount() > 0, 200));

        TelaDoCelular.tocar(tela, 180, 518);
        TelaDoCelular.tocar(tela, 180, 20);                        // the top strip opens the centre
        assertEquals(true, TelaDoCelular.campo(tela, "centralAberta"));
        // DND is read first and tapped twice, so the preference ends as it started.
        boolean dnd = ClientPrefs.dnd();
        TelaDoCelular.tocar(tela, 98, 115);                        // Do not disturb
        assertEquals(!dnd, ClientPrefs.dnd());
        TelaDoCelular.tocar(tela, 98, 115);
        TelaDoCelular.tocar(tela, 100, 233);                       // brightness at a quarter
        assertEquals(25, ClientPrefs.brightness());
        // Brightness and volume go back to full so later tests and screenshots are not dimmed or
        // quieter.
        TelaDoCelular.tocar(tela, 339, 233);                       // and back to full
        TelaDoCelular.tocar(tela, 180, 269);                       // master volume at half
        assertEquals(0.5, Minecraft.getInstance().options.getSoundSourceOptionInstance(SoundSource.MASTER).get(), 0.01);
        TelaDoCelular.tocar(tela, 339, 269);
        TelaDoCelular.foto("control-centre");
        // Relies on the DM sent above being the first notification card.
        TelaDoCelular.tocar(tela, 180, 337);                       // the first notification card opens its app
        assertEquals("MessagesApp", tela.activeAppInstance().getClass().getSimpleName());
    }
}
