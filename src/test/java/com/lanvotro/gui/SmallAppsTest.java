/*
 * Opens each small app from its launcher icon on the unlocked home screen, drives it with keys and
 * taps, and reads the app's state by field name from whichever app is active. The tests cover
 * Calculator, Clock (alarms, stopwatch and an alarm shown in the HUD after the phone is closed),
 * Calm, Health, Weather, Tetris and 2048. Several of them check that results reach the server
 * snapshot, ClientPrefs or the client config file. Clock's ALARMS list is static, so it is cleared
 * before and after use.
 */
package com.lanvotro.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvotro.Jogo;
import com.lanvotro.client.ClientPrefs;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.gui.apps.ClockApp;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import net.minecraft.client.Minecraft;
import net.minecraft.stats.Stats;
import org.junit.jupiter.api.Test;

/** The small apps as a user runs them: the phone opened with the item, the app's icon, then taps and keys. */
class SmallAppsTest {

    /** The open, unlocked phone with app {@code app} opened from its launcher icon. */
    private static CelularScreen abrirApp(int app) {
        CelularScreen tela = TelaDoCelular.abrir();
        if (tela.isLocked()) TelaDoCelular.tecla(tela, 257);
        // Going home first makes the icon index count from the launcher grid, whatever app was
        // open before.
        TelaDoCelular.tocar(tela, 180, 518);                       // home button
        TelaDoCelular.tocarIcone(tela, app);
        return tela;
    }

    /**
     * Reads the app that is active at the moment of the call, so it follows any switch of app
     * between calls.
     */
    private static Object campo(CelularScreen tela, String nome) {
        return TelaDoCelular.campo(tela.activeAppInstance(), nome);
    }

    @Test
    void calculatorAddsAndRefusesDivisionByZero() {
        CelularScreen tela = abrirApp(9);
        // Key codes 49 and 50 are the characters 1 and 2.
        for (int tecla : new int[] {49, 50}) TelaDoCelular.tecla(tela, tecla);   // 1 2
        tela.keyPressed(61, 0, 1);                                 // Shift+= is +
        for (int tecla : new int[] {51, 48, 61}) TelaDoCelular.tecla(tela, tecla); // 3 0 =
        // 12 + 30 = 42, and entry holds the result as a string.
        assertEquals("42", campo(tela, "entry"));
        TelaDoCelular.foto("calculator-42");
        // 47 is '/'; dividing 42 by 0 sets errored instead of giving a value.
        for (int tecla : new int[] {47, 48, 61}) TelaDoCelular.tecla(tela, tecla); // ÷ 0 =
        assertEquals(true, campo(tela, "errored"));
        TelaDoCelular.foto("calculator-error");
        TelaDoCelular.tecla(tela, 256);                            // Esc clears to AC
        assertEquals(false, campo(tela, "errored"));
        assertEquals("0", campo(tela, "entry"));
        TelaDoCelular.tecla(tela, 50);                             // 2
        tela.keyPressed(61, 0, 1);                                 // +
        // 332 is the keypad multiply. Pressed right after +, it replaces the operator, so the
        // result is 2 × 3 = 6 and not 2 + 3 = 5.
        for (int tecla : new int[] {332, 51, 61}) TelaDoCelular.tecla(tela, tecla); // × replaces +, 3 =
        assertEquals("6", campo(tela, "entry"));
    }

    @Test
    void clockAlarmRingsThroughTheHudAndStopwatchRuns() throws InterruptedException {
        ClockApp.ALARMS.clear();
        CelularScreen tela = abrirApp(11);
        TelaDoCelular.tocar(tela, 137, 485);                       // "Alarms" tab
        int[][] mostrador = {{120, 240}, {240, 120}, {120, 240}};  // 9:15, 3:45, then 9:15 again, which is dropped
        for (int[] pontos : mostrador) {
            TelaDoCelular.tocar(tela, 314, 424);                   // "+"
            TelaDoCelular.tocar(tela, pontos[0], 364);             // the dial: the hour
            TelaDoCelular.tocar(tela, pontos[1], 364);             // then the minutes
            TelaDoCelular.tocar(tela, 262, 474);                   // "Save"
        }
        // The list keeps insertion order and holds a time only once.
        assertEquals(java.util.List.of("09:15", "03:45"), ClockApp.ALARMS);
        TelaDoCelular.foto("clock-alarm");
        // The first alarm is 09:15, so only 03:45 should remain.
        TelaDoCelular.tocar(tela, 312, 168);                       // the first alarm's bin
        assertEquals(java.util.List.of("03:45"), ClockApp.ALARMS);
        ClockApp.ALARMS.clear();

        TelaDoCelular.tocar(tela, 223, 485);                       // "Stopwatch" tab
        TelaDoCelular.tocar(tela, 242, 292);                       // start
        // Wall-clock time has to pass here, not ticks, because the stopwatch total is compared
        // with 150 ms.
        Thread.sleep(150);
        TelaDoCelular.tocar(tela, 118, 292);                       // lap
        TelaDoCelular.tocar(tela, 242, 292);                       // stop
        assertEquals(false, campo(tela, "cronoLigado"));
        assertTrue((long) campo(tela, "cronoAcumuladoMs") >= 150);
        assertEquals(1, ((java.util.List<?>) campo(tela, "voltasMs")).size());
        TelaDoCelular.foto("clock-stopwatch");
        TelaDoCelular.tocar(tela, 118, 292);                       // reset
        TelaDoCelular.tocar(tela, 242, 292);                       // start
        Thread.sleep(150);
        TelaDoCelular.tocar(tela, 242, 292);                       // stop
        TelaDoCelular.tocar(tela, 242, 292);                       // start again
        // After reset, start, a 150 ms wait, stop and start again, this lap must include the time
        // before the pause, so the first entry of voltasMs is at least 150.
        TelaDoCelular.tocar(tela, 118, 292);                       // the first lap counts the time before the pause
        assertTrue((long) ((java.util.List<?>) campo(tela, "voltasMs")).get(0) >= 150);

        // The alarm's minute comes: with the phone closed the HUD rings it.
        LocalTime agora = LocalTime.now();
        // Both the current and the next minute are added, so the check still passes if the minute
        // turns over before the HUD check runs.
        for (LocalTime hora : new LocalTime[] {agora, agora.plusMinutes(1)})                  // this minute and the next
            ClockApp.ALARMS.add(String.format("%02d:%02d", hora.getHour(), hora.getMinute()));
        TelaDoCelular.tocar(tela, 180, 518);
        // Home, then Esc, closes the phone, so the alarm has to show up in the HUD and not in the
        // app.
        TelaDoCelular.tecla(tela, 256);
        Thread.sleep(1100);
        Jogo.ticks(2);
        // String.valueOf turns a missing overlay message into "null", so the check fails instead
        // of throwing.
        assertTrue(String.valueOf(Minecraft.getInstance().gui.getOverlayMessage()).contains("Alarm"));
        ClockApp.ALARMS.clear();
    }

    @Test
    void calmBreathingFocusAndMoodLog() {
        CelularScreen tela = abrirApp(16);
        TelaDoCelular.tocar(tela, 149, 457);                       // today's mood: the fourth face
        // The mood log stores entries as day:index; the fourth face is index 3 under today's epoch
        // day.
        assertTrue(ClientPrefs.calmMoodLog().contains(LocalDate.now().toEpochDay() + ":3"));
        TelaDoCelular.tocar(tela, 180, 136);                       // "Breathe"
        TelaDoCelular.tocar(tela, 180, 448);                       // "Start"
        assertEquals(true, campo(tela, "respRodando"));
        TelaDoCelular.foto("calm-breathe");
        TelaDoCelular.tocar(tela, 180, 448);                       // pause
        assertEquals(false, campo(tela, "respRodando"));
        TelaDoCelular.tocar(tela, 40, 50);                         // Back
        TelaDoCelular.tocar(tela, 263, 344);                       // "Focus"
        TelaDoCelular.tocar(tela, 145, 295);                       // start the 25 minutes
        assertEquals(true, campo(tela, "focoRodando"));
        TelaDoCelular.tocar(tela, 145, 295);                       // pause keeps what is left
        // 25 minutes is 1,500,000 ms; after the pause, the remaining time must be below that.
        assertTrue((long) campo(tela, "focoRestanteMs") < 25 * 60_000L);
        TelaDoCelular.foto("calm-focus");
    }

    @Test
    void healthShowsTheServersStatsAndWeatherTheLevel() {
        Jogo.abrir();
        Jogo.digitar("/time set 18000");                           // midnight
        Jogo.digitar("/weather rain");
        CelularScreen tela = abrirApp(13);
        // Calls the app's contador with the player's stats and PLAY_TIME, waiting up to 40 for a
        // positive count.
        assertTrue(Jogo.ate(() -> (int) TelaDoCelular.chamar(tela.activeAppInstance(), "contador",
                Minecraft.getInstance().player.getStats(), Stats.PLAY_TIME) > 0, 40));
        TelaDoCelular.foto("health");

        TelaDoCelular.tocar(tela, 180, 518);
        TelaDoCelular.tocarIcone(tela, 14);
        assertTrue(Jogo.ate(() -> Minecraft.getInstance().level.isRaining(), 100));   // the sky clouds over tick by tick
        TelaDoCelular.foto("weather");
        // The colour of the rainy-night sky, which is what the assertion message expects.
        int[] ceu = (int[]) TelaDoCelular.chamar(tela.activeAppInstance(), "ceu", true, true, false);
        double escala = Minecraft.getInstance().getWindow().getGuiScale();
        // GUI coordinates are multiplied by the window's GUI scale to index framebuffer pixels;
        // the sampled row is phone y 35.
        int py = (int) ((tela.phoneScreenOffsetY() + 35 * tela.phoneScale()) * escala);
        // Eight samples along that row at phone x 20, 60, …, 300, with alpha masked off; a single
        // match with ceu[0] is enough. For example, i = 2 is phone x 100.
        assertTrue(java.util.stream.IntStream.range(0, 8).anyMatch(i -> (Minecraft.getInstance().getMainRenderTarget().image()
                .getRGB((int) ((tela.phoneScreenOffsetX() + (20 + 40 * i) * tela.phoneScale()) * escala), py) & 0xFFFFFF) == (ceu[0] & 0xFFFFFF)),
                "the hero sky is the rainy-night sky");
        // Puts the weather and time back for the tests that follow.
        Jogo.digitar("/weather clear");
        Jogo.digitar("/time set 1000");
    }

    @Test
    void tetrisScoreReachesTheRanking() {
        CelularScreen tela = abrirApp(7);
        TelaDoCelular.tecla(tela, 257);                            // Enter starts
        // Key 32 is a hard drop; at most 200 drops are tried until perdeu is set.
        for (int i = 0; i < 200 && !(boolean) campo(tela, "perdeu"); i++) TelaDoCelular.tecla(tela, 32);  // hard drops until the stack tops out
        assertEquals(true, campo(tela, "perdeu"));
        int pontos = (int) campo(tela, "pontos");
        assertTrue(pontos > 0);
        Jogo.ticks(14);
        TelaDoCelular.tecla(tela, 257);                            // "Play again" sends the game
        // The first game is sent on Play again: one game played, with the high score equal to this
        // game's score.
        assertTrue(Jogo.ate(() -> DeviceClient.lastSnapshot().tetris().gamesPlayed() == 1, 20));
        assertEquals(pontos, DeviceClient.lastSnapshot().tetris().highScore());
        TelaDoCelular.tecla(tela, 258);                            // Tab: the ranking
        TelaDoCelular.foto("tetris-ranking");
        TelaDoCelular.tecla(tela, 258);                            // Tab closes it, Enter resumes
        TelaDoCelular.tecla(tela, 257);
        for (int i = 0; i < 200 && !(boolean) campo(tela, "perdeu"); i++) TelaDoCelular.tecla(tela, 32);
        Jogo.ticks(14);
        // Finds the Submit score button: contexto on the screen gives the layout, geo on the app
        // gives the geometry, ovB is the button, and its centre cx, cy is tapped.
        Object geo = TelaDoCelular.chamar(tela.activeAppInstance(), "geo",
                ((AppContext) TelaDoCelular.chamar(tela, "contexto", (Object) null)).layout(), 0, 2);
        Object enviar = TelaDoCelular.chamar(geo, "ovB");
        TelaDoCelular.tocar(tela, (int) TelaDoCelular.chamar(enviar, "cx"), (int) TelaDoCelular.chamar(enviar, "cy"));  // "Submit score"
        assertTrue(Jogo.ate(() -> DeviceClient.lastSnapshot().tetris().gamesPlayed() == 2, 20));
        TelaDoCelular.tecla(tela, 258);                            // Tab closes the ranking
        // The game was already submitted, so after 20 ticks gamesPlayed must still be 2.
        TelaDoCelular.tecla(tela, 257);                            // "Play again" does not send the same game again
        Jogo.ticks(20);
        assertEquals(2, DeviceClient.lastSnapshot().tetris().gamesPlayed());
    }

    @Test
    void twentyFortyEightKeepsTheBestScore() throws Exception {
        CelularScreen tela = abrirApp(12);
        // GLFW arrow keys right, down, left and up, cycled until a merge scores, for at most 60
        // presses.
        int[] setas = {262, 264, 263, 265};
        for (int i = 0; i < 60 && (int) campo(tela, "pontos") == 0; i++) TelaDoCelular.tecla(tela, setas[i % 4]);
        int pontos = (int) campo(tela, "pontos");
        assertTrue(pontos > 0);
        assertTrue(ClientPrefs.best2048() >= pontos);
        // Writes the prefs to disk so the config file can be checked for the best_2048 key.
        ClientPrefs.flush();
        assertTrue(Files.readString(Jogo.PASTA.resolve("config/celular-client.json")).contains("best_2048"));
        TelaDoCelular.foto("2048");
    }
}
