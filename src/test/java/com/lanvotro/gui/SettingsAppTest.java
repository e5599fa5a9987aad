/*
 * Drives the Settings app through the phone screen with taps and keys, then checks the results in
 * the client's last snapshot, in the server's stored profile or in ClientPrefs. Each test opens
 * the phone, unlocks it with Enter when it is locked, goes home and taps the Settings icon.
 * tocarLinha then scrolls the hub until the wanted row sits inside a tappable band. One test walks
 * through Theme, Accent, Wallpaper, Ringtone and About. The other shows that three digits set no
 * PIN, then sets the PIN 1234 on the Security view and removes it.
 */
package com.lanvotro.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvotro.Jogo;
import com.lanvotro.client.ClientPrefs;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.UserProfile;
import com.lanvotro.gui.apps.SettingsApp;
import com.lanvotro.store.DeviceStore;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** Settings as a user runs it: the phone opened with the item, taps on the hub rows and on each view. */
class SettingsAppTest {

    /** Opens the phone, unlocks it and taps the Settings icon. */
    private static SettingsApp abrirAjustes(CelularScreen tela) {
        if (tela.isLocked()) TelaDoCelular.tecla(tela, 257);
        TelaDoCelular.tocar(tela, 180, 518);                       // home button
        // Launcher index 8 is the Settings icon; the cast throws if any other app is active.
        TelaDoCelular.tocarIcone(tela, 8);
        return (SettingsApp) tela.activeAppInstance();
    }

    /** Taps hub row {@code linha} (Wi-Fi 0 … About 10), scrolling the hub first when it is below the fold. */
    private static void tocarLinha(CelularScreen tela, SettingsApp ajustes, int linha) {
        // At most 30 tries. Each reads the live scroll offset offY and asks the app for the row's
        // top, passing 34 minus that offset as the base, then adds 18 to aim inside the row.
        for (int i = 0; i < 30; i++) {
            int offY = (int) TelaDoCelular.campo(ajustes, "offY");
            int y = (int) TelaDoCelular.chamar(ajustes, "linhaHubY", 34 - offY, linha) + 18;
            // Only a y strictly between 80 and 490 is tapped. For example, offY 0 and a row top of
            // 480 gives 498, so the hub is scrolled instead.
            if (y > 80 && y < 490) {
                TelaDoCelular.tocar(tela, 150, y);
                return;
            }
            // One notch down at phone point (180, 300), turned into screen coordinates with the
            // phone's offset and scale; two ticks pass before offY is read again.
            tela.mouseScrolled(tela.phoneScreenOffsetX() + 180 * tela.phoneScale(), tela.phoneScreenOffsetY() + 300 * tela.phoneScale(), 0, -1);
            Jogo.ticks(2);
        }
        fail("Row " + linha + " never came into view");
    }

    /**
     * Reads the server-side profile straight from DeviceStore rather than the client snapshot;
     * orElseThrow fails the test if the player has none.
     */
    private static UserProfile perfil() {
        return DeviceStore.get(Jogo.servidor()).profile(Minecraft.getInstance().player.getUUID()).orElseThrow();
    }

    @Test
    void themeAccentWallpaperRingtoneAndAbout() {
        CelularScreen tela = TelaDoCelular.abrir();
        SettingsApp ajustes = abrirAjustes(tela);
        tocarLinha(tela, ajustes, 2);
        assertEquals(SettingsApp.SettingsView.THEME, ajustes.view());
        TelaDoCelular.tocar(tela, 260, 380);                       // "Light"
        // The snapshot is awaited first, so the stored profile checked on the next line has
        // already taken the change.
        assertTrue(Jogo.ate(() -> "light".equals(DeviceClient.lastSnapshot().themeId()), 20));
        assertEquals("light", perfil().themeId());
        TelaDoCelular.tocar(tela, 100, 300);                       // "Red"
        // Picking a colour replaces "light" in the same themeId, so the two choices are not stored
        // side by side.
        assertTrue(Jogo.ate(() -> "red".equals(DeviceClient.lastSnapshot().themeId()), 20));
        TelaDoCelular.foto("settings-theme");

        TelaDoCelular.tocar(tela, 40, 50);                         // Back
        tocarLinha(tela, ajustes, 3);
        TelaDoCelular.tocar(tela, 297, 265);                       // fourth swatch
        // A fixed swatch both sets the accent colour and turns automatic accent off.
        assertEquals(0xFFFF6B6B, ClientPrefs.accent());
        assertFalse(ClientPrefs.accentAuto());

        TelaDoCelular.tecla(tela, 256);                            // Esc goes back to the hub
        tocarLinha(tela, ajustes, 4);
        TelaDoCelular.tocar(tela, 72, 430);                        // "Grid"
        assertEquals("grid", ClientPrefs.wallpaper());
        TelaDoCelular.tocar(tela, 180, 518);
        TelaDoCelular.foto("settings-wallpaper-home");
        // The test keeps using the ajustes reference it took when Settings was first opened.
        TelaDoCelular.tocarIcone(tela, 8);

        tocarLinha(tela, ajustes, 6);
        String antes = ClientPrefs.ringtone();
        TelaDoCelular.tocar(tela, 150, 190);                       // ringtone row cycles
        // The row cycles, so the test only checks that the tone changed, not which tone it now is.
        assertNotEquals(antes, ClientPrefs.ringtone());

        TelaDoCelular.tecla(tela, 256);
        tocarLinha(tela, ajustes, 10);
        assertEquals(SettingsApp.SettingsView.ABOUT, ajustes.view());
        TelaDoCelular.foto("settings-about");
    }

    /** Key {@code i} of the PIN pad (0-8 = digits 1-9, 9 = delete, 10 = 0, 11 = confirm) on the Security view. */
    private static void tecla(CelularScreen tela, int i) {
        // A grid of 3 columns 62 wide and rows 54 high starting at (95, 134), with 23 added to aim
        // inside a key. Key 3 (digit 4) is column 0, row 1: x = 95 + 23 = 118, y = 134 + 54 + 23 =
        // 211.
        TelaDoCelular.tocar(tela, 95 + (i % 3) * 62 + 23, 134 + (i / 3) * 54 + 23);
    }

    @Test
    void pinIsSetOnlyWithFourDigitsAndCleared() {
        CelularScreen tela = TelaDoCelular.abrir();
        SettingsApp ajustes = abrirAjustes(tela);
        tocarLinha(tela, ajustes, 7);
        assertEquals(SettingsApp.SettingsView.SECURITY, ajustes.view());
        tecla(tela, 0); tecla(tela, 1); tecla(tela, 2);            // 1 2 3: three digits only
        TelaDoCelular.tocar(tela, 170, 372);                        // "Choose 4 digits"
        // A few ticks give any packet time to arrive before the server profile is checked for no
        // password.
        Jogo.ticks(3);
        assertFalse(perfil().hasPassword());
        tecla(tela, 3);                                             // 4
        TelaDoCelular.tocar(tela, 170, 372);                        // "Set PIN"
        assertTrue(Jogo.ate(() -> DeviceClient.lastSnapshot().hasPassword(), 20));
        // verifyPassword on the stored profile confirms that the digits reached the server in the
        // order 1, 2, 3, 4.
        assertTrue(perfil().verifyPassword("1234"));
        TelaDoCelular.foto("settings-pin-on");

        TelaDoCelular.tocar(tela, 260, 372);                        // "Remove PIN"
        assertTrue(Jogo.ate(() -> !DeviceClient.lastSnapshot().hasPassword(), 20));
        assertFalse(perfil().hasPassword());
    }
}
