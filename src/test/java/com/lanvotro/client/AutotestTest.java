/*
 * Runs the client inside this JVM, headless, with the celular.autotest property set. It advances
 * the client one tick at a time until the client stops itself or the tick limit is reached. It
 * then checks that the bot stopped the client and left both AUTOTEST_OK.txt and a gallery
 * screenshot in the game folder's screenshots directory.
 */
package com.lanvotro.client;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvotro.Jogo;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

class AutotestTest {

    /** The bot's phases take about 2,050 ticks; past this it hangs (its own watchdog would close it on wall time). */
    private static final int LIMITE_DE_TICKS = 3_000;

    @Test
    void theBotRunsEveryPhaseFromTheTitleScreenAndStopsTheClient() {
        System.setProperty("celular.autotest", "true");
        Minecraft mc = Main.startHeadless(Jogo.PASTA);
        int ticks = 0;
        while (mc.isRunning() && ticks++ < LIMITE_DE_TICKS) Main.tick(1);
        Main.stop();

        assertFalse(mc.isRunning(), "the bot did not stop the client within " + LIMITE_DE_TICKS + " ticks");
        Path fotos = Jogo.PASTA.resolve("screenshots");
        assertTrue(Files.exists(fotos.resolve("AUTOTEST_OK.txt")), "the bot stopped before its last phase (a FAILED line in the log)");
        assertTrue(Files.exists(fotos.resolve("08b_galeria_com_foto.png")));
    }
}
