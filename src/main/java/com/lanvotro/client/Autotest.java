/*
 * Runs a scripted client session as a state machine. Each call to aoTicar (one per tick, as the
 * counts here assume) runs the watchdog and then step. step dispatches on the static phase and
 * advances the static counter t, fires each action when t reaches a fixed value, then sets the
 * next phase with t back to zero. Phases run 0, 1, 2, 3, 35, 4, 5, 55, 56, 6, 65, 70, 75, 76, 8,
 * so the numbers are labels and not the order. Any exception from step is logged with its phase
 * and stops the client, and only reaching phase 8 writes the success marker.
 */
package com.lanvotro.client;

import com.lanvotro.CelularMod;
import com.lanvotro.gui.AppIds;
import com.lanvotro.gui.CelularScreen;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * End-to-end bot for {@code -Dcelular.autotest=true} ({@code -Dcelular.demo=true}
 * only prepares the world and stays open). Plays through the mod as a user: it
 * creates a world, opens the phone, walks every launcher app, exercises control
 * center, widgets, notifications, search, settings, the PIN lock, chess and the
 * camera, takes screenshots along the way and stops the client when done.
 */
public final class Autotest {
    /**
     * Read once from JVM system properties when the class initializes. With neither flag set, init
     * and aoTicar return at once and nothing else here runs.
     */
    private static final boolean ENABLED = Boolean.getBoolean("celular.autotest");

    private static final boolean DEMO = Boolean.getBoolean("celular.demo");
    /**
     * Separate save names keep the demo world and the test world apart. Phase 0 deletes and
     * recreates whichever one is active.
     */
    private static final String WORLD = DEMO ? "celular_demo" : "celular_autotest";

    /**
     * phase selects the case in step. t counts calls to step within the current phase and is reset
     * to 0 on every transition, so each schedule below is relative to entering its phase. appIdx
     * is the launcher index walked by phase 4.
     */
    private static int phase = 0;
    private static int t = 0;
    private static int appIdx = 0;

    /**
     * Moves accepted by the chess app in phase 70. The count is capped at 2 by the move loop and
     * is never reset.
     */
    private static int lancesXadrez = 0;
    /**
     * Holds the player's gamma while phase 75 forces it to 0 for the night shot; null means there
     * is nothing to restore.
     */
    private static Double gammaAnterior = null;

    private Autotest() {}

    /**
     * Only logs that the bot is armed; all the work happens in aoTicar.
     */
    public static void init() {
        if (!ENABLED && !DEMO) return;
        CelularMod.LOGGER.info("[Autotest] armed");
    }

    /**
     * Watchdog clocks. STARTED_MS is taken when the class initializes, so the 240 s total budget
     * includes waiting at the title screen and creating the world. lastPhaseSeen starts at -1 so
     * the first call records the current phase and its start time.
     */
    private static final long STARTED_MS = System.currentTimeMillis();
    private static int lastPhaseSeen = -1;
    private static long phaseSinceMs = System.currentTimeMillis();

    public static void aoTicar() {
        if (!ENABLED && !DEMO) return;
        Minecraft mc = Minecraft.getInstance();
        // The demo is meant to stay open indefinitely, so it skips the watchdog entirely.
        if (!DEMO) {
            // Watchdog: fail fast, with the phase in the message, instead of hanging.
            long now = System.currentTimeMillis();
            // A phase change restarts the per-phase clock. A phase that stalls for 90 s fails even
            // while the run as a whole is under 240 s: a phase entered at 60 s and stuck there
            // trips at 150 s.
            if (phase != lastPhaseSeen) { lastPhaseSeen = phase; phaseSinceMs = now; }
            if (now - STARTED_MS > 240_000 || now - phaseSinceMs > 90_000) {
                CelularMod.LOGGER.error("[Autotest] FAILED: watchdog (phase {} t={}) — closing", phase, t);
                mc.stop();
                return;
            }
        }
        // Catching Throwable turns a failed check or any unexpected error inside a phase into one
        // logged failure followed by a client stop.
        try {
            step(mc);
        } catch (Throwable ex) {
            CelularMod.LOGGER.error("[Autotest] FAILED at phase {} t={}", phase, t, ex);
            mc.stop();
        }
    }

    /**
     * The photo must be a real image when it reaches the client: a PNG is
     * sampled on a grid, any other data by its raw bytes, and fewer than 8
     * distinct colours counts as an empty frame.
     */
    private static void exigirImagemComConteudo(byte[] bytes) {
        // Null or empty means the vault lookup in phase 76 produced no bytes at all, which is
        // reported apart from a flat image.
        if (bytes == null || bytes.length == 0) {
            throw new IllegalStateException("the photo blob never reached the client");
        }
        java.util.Set<Integer> cores = new java.util.HashSet<>();
        // The first four bytes of the PNG signature (0x89, then P, N, G) choose the decoding path.
        // Anything else is judged by its distinct byte values, of which there can be at most 256.
        if (bytes.length > 4 && (bytes[0] & 0xFF) == 0x89
                && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            // try-with-resources frees the native image even when sampling throws.
            try (NativeImage img = NativeImage.read(new ByteArrayInputStream(bytes))) {
                // The stride is the shorter side divided by 24, at least 1. A 640x480 image gives
                // 480/24 = 20, so 32 x 24 = 768 pixels are read. A 10x10 image gives 0, clamped to
                // 1, so every pixel is read.
                int passo = Math.max(1, Math.min(img.getWidth(), img.getHeight()) / 24);
                for (int x = 0; x < img.getWidth(); x += passo)
                    for (int y = 0; y < img.getHeight(); y += passo)
                        cores.add(img.getPixelRGBA(x, y));
            } catch (java.io.IOException pngTorto) {
                throw new IllegalStateException("the photo blob is not a readable PNG", pngTorto);
            }
        } else {
            for (byte c : bytes) cores.add((int) c);
        }
        CelularMod.LOGGER.info("[Autotest] photo pixels: {} distinct color(s) in the sample", cores.size());
        // A uniform or nearly uniform frame, such as all black, yields only one or a few sampled
        // colours and fails this threshold of 8.
        if (cores.size() < 8) {
            throw new IllegalStateException("the photo is a flat color ("
                    + cores.size() + " color(s) in the sample): the camera captured an empty frame");
        }
    }

    /**
     * Keeps trying to open the phone — re-issuing the use every 40 ticks — and
     * fails with the elapsed ticks, the current screen and the held item once
     * {@code limite} ticks have passed.
     */
    private static void insistirNoCelular(net.minecraft.client.Minecraft mc, int t, int limite, String onde) {
        // On every multiple of 40 the use is re-sent and the method returns without checking the
        // limit. The failure can therefore only fire on the other ticks past limite.
        if (t % 40 == 0) {
            mc.gameMode.useItem(mc.player, net.minecraft.world.InteractionHand.MAIN_HAND);
            return;
        }
        // With limite 200, t=200 re-sends the use and t=201 passes the limit and throws, reporting
        // 201/40 = 5 attempts.
        if (t <= limite) return;
        String tela = mc.screen == null ? "none" : mc.screen.getClass().getSimpleName();
        String mao = mc.player == null ? "no player"
                : mc.player.getMainHandItem().getDescriptionId();
        throw new IllegalStateException("phone did not reopen (" + onde + ") after " + t
                + " tick(s), with " + (t / 40) + " attempt(s): screen=" + tela + " hand=" + mao);
    }

    private static void shot(Minecraft mc, String name) {
        // Screenshot.grab writes the PNG into the game directory's screenshots folder; the
        // callback only logs the name when the capture reports back.
        Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
                c -> CelularMod.LOGGER.info("[Autotest] shot {}", name));
    }

    /** Runs through {@code ClientPacketListener#sendCommand}, like a chat slash command from this player. */
    private static void cmd(Minecraft mc, String command) {
        // The command text carries no leading slash and runs with this player as its source, so @s
        // and relative coordinates refer to the player.
        mc.player.connection.sendCommand(command);
    }

    /**
     * Number of a saved contact by name, read from the client-side mirror,
     * or null when there is no such contact.
     */
    private static String contactNumber(String name) {
        // Reads whatever snapshot the client last received, so a contact added moments ago may not
        // be visible yet. Callers in phases 35 and 70 handle a null result by logging a warning
        // instead of failing.
        com.lanvotro.data.DeviceView snap = com.lanvotro.client.DeviceClient.lastSnapshot();
        if (snap == null || snap.contacts() == null) return null;
        for (com.lanvotro.data.ContactView c : snap.contacts()) {
            // Matching is case-insensitive on the custom name and the first match wins. A contact
            // without a custom name never matches, because equalsIgnoreCase(null) is false.
            if (name.equalsIgnoreCase(c.customName())) return c.number();
        }
        return null;
    }

    /**
     * Jumps the open {@link com.lanvotro.gui.apps.SettingsApp} to one view; does
     * nothing when another app is active.
     */
    private static void settingsView(com.lanvotro.gui.CelularScreen s,
                                     com.lanvotro.gui.apps.SettingsApp.SettingsView view) {
        // The pattern match both checks and binds the active app, so the call is ignored unless
        // Settings is active. This is why phase 5 opens Settings two ticks before its first view
        // switch.
        if (s.activeAppInstance()
                instanceof com.lanvotro.gui.apps.SettingsApp settings) {
            settings.openView(view);
        }
    }

    private static void step(Minecraft mc) throws Exception {
        // Actions fire on exact values of t, so a case acts only on the ticks it is called. Phases
        // that wait for a screen return early, and phase 3 still advances t while waiting.
        switch (phase) {
            case 0 -> { // title screen -> build the world everyone plays in
                // Waits until the title screen is shown and no overlay, such as the resource
                // loading overlay, covers it; t is not used in this phase.
                if (!(mc.screen instanceof TitleScreen) || mc.getOverlay() != null) return;
                // Muting the master volume is best effort. Any failure is swallowed so it cannot
                // abort the run.
                try { mc.options.getSoundSourceOptionInstance(net.minecraft.sounds.SoundSource.MASTER).set(0.0); mc.options.save(); } catch (Throwable ignored) {}
                // Turning off pause on lost focus keeps the world ticking when the window is not
                // focused. A fixed 1280x1000 window at GUI scale 2 keeps screenshots the same size
                // from run to run.
                mc.options.pauseOnLostFocus = false;
                mc.getWindow().setWindowed(1280, 1000);
                mc.options.guiScale().set(2);
                mc.resizeDisplay();
                // Drop any leftover world from a previous run (clean creation path).
                var save = mc.gameDirectory.toPath().resolve("saves").resolve(WORLD);
                if (java.nio.file.Files.isDirectory(save)) {
                    // Reverse path order visits children before their parent directories, so each
                    // folder is already empty when it is deleted. The result of File.delete is
                    // ignored.
                    try (var s = java.nio.file.Files.walk(save)) {
                        s.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                    }
                }
                // Creative and peaceful, not hardcore, and with commands allowed (the fifth
                // argument), which the phase 1 commands rely on.
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                        Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.DEFAULT);
                // Fixed seed 1234 on the flat preset, with no structures and no bonus chest, so
                // every run starts on the same terrain.
                mc.createWorldOpenFlows().createFreshLevel(WORLD, settings,
                        new WorldOptions(1234L, false, false),
                        registries -> registries.registryOrThrow(Registries.WORLD_PRESET)
                                .getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
                        new TitleScreen());
                CelularMod.LOGGER.info("[Autotest] creating world");
                // The transition happens right after creation is requested; phase 1 then waits for
                // the level itself.
                phase = 1; t = 0;
            }
            case 1 -> { // in-world: equip the phone via commands
                // t only advances once a level and player exist and no screen, such as a loading
                // screen, is open, so the 40-tick delay counts from actual gameplay.
                if (mc.level == null || mc.player == null || mc.screen != null) return;
                t++;
                if (t == 40) {
                    // Noon, no daylight cycle, no mob spawning and clear weather keep every later
                    // screenshot under the same conditions. The give command puts the phone in
                    // hand for the later uses.
                    cmd(mc, "gamemode creative");
                    cmd(mc, "time set noon");
                    cmd(mc, "gamerule doDaylightCycle false");
                    cmd(mc, "gamerule doMobSpawning false");
                    cmd(mc, "gamerule doWeatherCycle false");
                    cmd(mc, "weather clear");
                    cmd(mc, "give @s celular:celular");
                    if (DEMO) {
                        mc.gui.getChat().addMessage(Component.literal(
                                "§a[Modern Phone] Test world ready: right-click with the phone."));
                        CelularMod.LOGGER.info("[Autotest] demo mode: world ready, staying open");
                        // Phase 99 matches no case and falls to default, so the demo client simply
                        // idles with the phone in hand.
                        phase = 99;
                        return;
                    }
                    phase = 2; t = 0;
                }
            }
            case 2 -> { // third- and first-person item check, then use
                t++;
                // Each camera change gets 10 ticks before its screenshot so the view has time to
                // switch. The use at 55 opens the phone screen that phase 3 waits for.
                if (t == 20) mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
                if (t == 30) shot(mc, "00_item_terceira_pessoa");
                if (t == 35) mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
                if (t == 45) shot(mc, "00_item_primeira_pessoa");
                if (t == 55) { mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND); phase = 3; t = 0; }
            }
            case 3 -> { // lockscreen -> unlock -> home
                // While the phone is not open, t still increments and the phase fails past 200.
                // The same t continues once the screen opens, so the shots at 15 and 35 are timed
                // from the start of the phase, not from the opening.
                if (!(mc.screen instanceof CelularScreen s)) { if (++t > 200) throw new IllegalStateException("phone did not open"); return; }
                t++;
                if (t == 15) shot(mc, "01_lockscreen");
                // 257 is the GLFW code for Enter, which is used here and in later phases as the
                // unlock key.
                if (t == 20) s.keyPressed(257, 0, 0); // unlock
                if (t == 35) shot(mc, "02_home");
                // Moves to 35 rather than 4, so content is seeded before the app walk and the apps
                // have data to show.
                if (t == 40) { phase = 35; t = 0; }
            }
            case 4 -> { // open every launcher app, screenshot, then go home
                // Leaving the phone screen during the walk is fatal, and the message names the app
                // index that was open.
                if (!(mc.screen instanceof CelularScreen s)) throw new IllegalStateException("screen closed on app " + appIdx);
                t++;
                if (t == 1) s.openApp(appIdx);
                // The name is built from the index and the lower-cased label with spaces as
                // underscores: index 3 labelled Some App gives app_03_some_app.
                if (t == 15) shot(mc, String.format("app_%02d_%s", appIdx, AppIds.LAUNCHER[appIdx].toLowerCase().replace(' ', '_')));
                // Messages: private chat open, group thread open and status tab —
                // each state under its own screenshot
                if (appIdx == 1 && t == 17 && s.activeAppInstance() instanceof com.lanvotro.gui.apps.MessagesApp mensagens)
                    mensagens.openPrivateThread(contactNumber("Ana"));
                if (appIdx == 1 && t == 30) shot(mc, "app_01b_mensagens_conversa");
                // Opens the first group in the mailbox snapshot. With no group yet nothing opens,
                // but the shot at 45 still fires.
                if (appIdx == 1 && t == 32 && s.activeAppInstance() instanceof com.lanvotro.gui.apps.MessagesApp mensagens) {
                    com.lanvotro.data.DeviceView snap = com.lanvotro.client.DeviceClient.lastSnapshot();
                    if (snap != null && snap.caixaDeMensagens() != null && !snap.caixaDeMensagens().groups().isEmpty())
                        mensagens.openGroup(snap.caixaDeMensagens().groups().get(0).groupId());
                }
                if (appIdx == 1 && t == 45) shot(mc, "app_01c_mensagens_grupo");
                if (appIdx == 1 && t == 47 && s.activeAppInstance() instanceof com.lanvotro.gui.apps.MessagesApp mensagens) mensagens.openStatusTab();
                if (appIdx == 1 && t == 60) shot(mc, "app_01d_mensagens_status");
                // App 1 stays open for 64 ticks to fit its three extra states, and every other app
                // for 20. openApp(-1) returns home, and after the last launcher entry the walk
                // moves on to phase 5.
                if (t == (appIdx == 1 ? 64 : 20)) {
                    s.openApp(-1);
                    t = 0; appIdx++;
                    if (appIdx >= AppIds.LAUNCHER.length) phase = 5;
                }
            }
            case 5 -> { // control center, notifications, widgets, search, settings
                if (!(mc.screen instanceof CelularScreen s)) throw new IllegalStateException("screen closed in phase 5");
                t++;
                // Key codes are GLFW values: 67 is C, 72 is H, 47 is slash, 256 is Escape and 262
                // to 265 are the arrows. Each toggling key is pressed a second time to close what
                // it opened.
                if (t == 1) s.keyPressed(67, 0, 0); // 'c' -> control center
                if (t == 15) shot(mc, "03_central_controle");
                if (t == 20) s.keyPressed(67, 0, 0); // close
                if (t == 25) s.keyPressed(72, 0, 0); // 'h' -> widgets home page
                if (t == 40) shot(mc, "04_widgets");
                if (t == 45) s.keyPressed(72, 0, 0); // back to home
                // Settings opens at 50 and the view switches start at 52, since settingsView
                // ignores anything but an active SettingsApp.
                if (t == 50) s.openApp(8); // Settings -> sound settings view
                if (t == 52) settingsView(s, com.lanvotro.gui.apps.SettingsApp.SettingsView.AUDIO);
                if (t == 65) shot(mc, "04a_ajustes_som");
                if (t == 67) settingsView(s, com.lanvotro.gui.apps.SettingsApp.SettingsView.WALLPAPER);
                if (t == 80) shot(mc, "04b_ajustes_wallpaper");
                if (t == 82) settingsView(s, com.lanvotro.gui.apps.SettingsApp.SettingsView.THEME);
                if (t == 95) shot(mc, "04c_ajustes_tema");
                if (t == 97) settingsView(s, com.lanvotro.gui.apps.SettingsApp.SettingsView.ABOUT);
                if (t == 110) shot(mc, "04e_ajustes_sobre");
                if (t == 112) s.openApp(12); // 2048
                // Every even t from 102 to 138 sends an arrow chosen by (t/2)%4. For example,
                // t=114 gives 57%4 = 1, which is key 264 (down).
                if (t > 100 && t < 140 && t % 2 == 0) {
                    int[] keys = {263, 264, 262, 265}; // left/down/right/up
                    s.keyPressed(keys[(t / 2) % 4], 0, 0);
                }
                if (t == 150) shot(mc, "04d_2048_jogado");
                if (t == 155) s.openApp(-1);
                // The contact is sent through DeviceClient, and Contacts opens 25 ticks later so
                // the updated snapshot can arrive before the screenshot at 200.
                if (t == 160) com.lanvotro.client.DeviceClient.addContact(mc.player.getUUID(), "11999990001", "Maria Silva", "");
                if (t == 185) s.openApp(0);                 // Contacts: must now list Maria Silva
                if (t == 200) shot(mc, "04e_contato_salvo");
                if (t == 205) s.openApp(-1);
                if (t == 210) { // fresh notifications
                    // Three notifications go straight into the client-side NotificationCenter; the
                    // control center opened at 215 shows them.
                    com.lanvotro.client.NotificationCenter.push("Messages", "Maria Silva", "Hi! Up for a game tonight?", "11999990001");
                    com.lanvotro.client.NotificationCenter.push("Social", "@joao posted", "The new server looks amazing", "");
                    com.lanvotro.client.NotificationCenter.push("Contacts", "Missed call", "Pedro", "");
                }
                if (t == 215) s.keyPressed(67, 0, 0); // control center -> notifications
                if (t == 230) shot(mc, "04f_notificacoes");
                if (t == 235) s.keyPressed(67, 0, 0);
                if (t == 240) s.keyPressed(47, 0, 0); // '/' -> search
                // Two typed characters give the search a non-empty query for the shot at 260, and
                // Escape at 265 leaves the search.
                if (t == 245) { s.charTyped('c', 0); s.charTyped('a', 0); }
                if (t == 260) shot(mc, "04g_busca");
                if (t == 265) s.keyPressed(256, 0, 0);
                if (t == 270) {
                    com.lanvotro.client.NotificationCenter.push("Messages", "Maria Silva", "Get here soon!", "11999990001");
                    // A notification is pushed just before closing, so phase 55 has one to show as
                    // a toast and on the lockscreen.
                    mc.setScreen(null); // close -> lockscreen popup
                    phase = 55; t = 0;
                }
            }
            case 6 -> { // PIN keypad: reopen the locked phone, unlock with the PIN
                t++;
                // One use at 20. After that, insistirNoCelular re-sends it on every multiple of 40
                // until the screen appears, and fails past t=200.
                if (t == 20) mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
                if (t > 20) {
                    // Keep re-issuing the use until the phone opens (see insistirNoCelular).
                    if (!(mc.screen instanceof CelularScreen s)) {
                        insistirNoCelular(mc, t, 200, "PIN");
                        return;
                    }
                    if (t == 40) shot(mc, "05_pin_keypad");
                    // The unlock goes through DeviceClient rather than typed digits; Enter at 60
                    // then continues to home.
                    if (t == 45) com.lanvotro.client.DeviceClient.tryUnlockPin(mc.player.getUUID(), "1234");
                    if (t == 60) s.keyPressed(257, 0, 0); // home
                    if (t == 75) shot(mc, "06_home_apos_pin");
                    if (t == 80) {
                        // Clearing the PIN before closing keeps the later phases, which unlock
                        // with Enter only, from landing on the keypad.
                        com.lanvotro.client.DeviceClient.clearPin(mc.player.getUUID());
                        mc.setScreen(null);
                        phase = 65; t = 0;
                    }
                }
            }
            case 8 -> { // success marker + shutdown
                t++;
                // The marker goes into the screenshots folder next to the shots and is written
                // only when every earlier phase has passed. A failure to write it is caught by
                // aoTicar and reported as FAILED.
                if (t == 30) {
                    java.io.File ok = new java.io.File(new java.io.File(mc.gameDirectory, "screenshots"), "AUTOTEST_OK.txt");
                    java.nio.file.Files.writeString(ok.toPath(), "ok");
                    CelularMod.LOGGER.info("[Autotest] done");
                    mc.stop();
                }
            }
            case 35 -> { // chat, notes, social and groups, with bot Ana as the other side
                t++;
                java.util.UUID owner = mc.player.getUUID();
                // The bot is created by a server command and has 29 ticks to show up as a contact
                // before its number is looked up at 30.
                if (t == 1) cmd(mc, "phone bot Ana");
                if (t == 30) {
                    String num = contactNumber("Ana");
                    if (num != null) com.lanvotro.client.DeviceClient.sendChatPrivateText(
                            owner, num, "Hi Ana! Want to explore the cave today?");
                    else CelularMod.LOGGER.warn("[Autotest] bot Ana did not show up in contacts");
                    // a note and a social account
                    com.lanvotro.client.DeviceClient.sendAction(owner, "notes.create",
                            "Shopping list|Iron, redstone, copper and a glass pane for the new phone||");
                    // Action payloads are sent as one string of pipe-separated fields.
                    com.lanvotro.client.DeviceClient.sendAction(owner, "social.account", "dev||Builder of things");
                }
                if (t == 50) {
                    com.lanvotro.client.DeviceClient.sendAction(owner, "social.post",
                            "|First post on the new server! 🚀|");
                }
                // group with the bot as member + a status
                if (t == 60) {
                    String num = contactNumber("Ana");
                    if (num != null) com.lanvotro.client.DeviceClient.sendAction(owner,
                            "chat.group.create", "Server crew||" + num);
                    com.lanvotro.client.DeviceClient.sendAction(owner, "chat.status.text",
                            "1|Up for a game tonight? 🎮");
                }
                // like and comment the first post, then write in the first group:
                // only possible now that there are a post and a group
                if (t == 90) {
                    // By t=90 the post from 50 and the group from 60 are expected in the snapshot.
                    // If either is missing, its step is skipped without failing.
                    com.lanvotro.data.DeviceView snap = com.lanvotro.client.DeviceClient.lastSnapshot();
                    if (snap != null && snap.redeSocial() != null && !snap.redeSocial().feed().isEmpty()) {
                        String pid = snap.redeSocial().feed().get(0).id().toString();
                        com.lanvotro.client.DeviceClient.sendAction(owner, "social.like", pid);
                        com.lanvotro.client.DeviceClient.sendAction(owner, "social.comment", pid + "|Looks amazing! 👏");
                    }
                    if (snap != null && snap.caixaDeMensagens() != null && !snap.caixaDeMensagens().groups().isEmpty())
                        com.lanvotro.client.DeviceClient.sendChatGroupText(owner,
                                snap.caixaDeMensagens().groups().get(0).groupId().toString(),
                                "Everyone, meeting at spawn at 8pm!");
                }
                // The app walk starts from the first launcher entry, now with content in place.
                if (t == 130) { phase = 4; t = 0; appIdx = 0; } // walk through the apps with content
            }
            case 55 -> { // lockscreen notifications + Today page
                t++;
                // Taken with no screen open, so it captures the in-game toast for the notification
                // pushed at the end of phase 5.
                if (t == 10) shot(mc, "hud_toast");
                if (t == 20) mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND); // open on the lockscreen
                if (t > 20) {
                    // Same insisted open as phase 6.
                    if (!(mc.screen instanceof CelularScreen s)) {
                        insistirNoCelular(mc, t, 200, "lockscreen notifications");
                        return;
                    }
                    if (t == 40) shot(mc, "04h_lockscreen_notificacoes");
                    if (t == 45) s.keyPressed(257, 0, 0); // unlock
                    if (t == 50) s.keyPressed(72, 0, 0);  // widget home
                    if (t == 65) shot(mc, "04i_pagina_hoje");
                    if (t == 70) s.keyPressed(72, 0, 0);  // back
                    // Steps 45 to 70 run only once the screen is open, because earlier returns
                    // skip them.
                    if (t == 75) { phase = 56; t = 0; }
                }
            }
            case 56 -> { // lock with a PIN for the keypad test
                if (!(mc.screen instanceof CelularScreen s)) throw new IllegalStateException("screen closed in phase 56");
                t++;
                if (t == 5) {
                    // The PIN is set while the phone is still open, and closing it makes the next
                    // open in phase 6 ask for the PIN.
                    com.lanvotro.client.DeviceClient.setPin(mc.player.getUUID(), "1234");
                    mc.setScreen(null); // lock with PIN
                    phase = 6; t = 0;
                }
            }
            case 65 -> { // light theme: screenshot a set of apps
                t++;
                java.util.UUID owner = mc.player.getUUID();
                // The theme switches at 5, twenty ticks before the phone opens, and goes back to
                // dark before the phone closes at the end of the phase.
                if (t == 5) com.lanvotro.client.DeviceClient.sendAction(owner, "profile.theme", "light");
                if (t == 25) mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND); // lockscreen
                if (t > 25) {
                    // Same insisted open as phase 6.
                    if (!(mc.screen instanceof CelularScreen s)) {
                        insistirNoCelular(mc, t, 400, "light theme");
                        return;
                    }
                    if (t == 40) s.keyPressed(257, 0, 0); // unlock -> home
                    if (t == 50) shot(mc, "light_home");
                    // Launcher indices swept in the light theme. Entry i opens at 55 + 25i, is
                    // shot 14 ticks later and closed at 18. For example, i=7 opens app 11 at 230,
                    // is shot at 244 and closed at 248, and the phase ends at 55 + 8*25 + 5 = 260.
                    int[] apps = {1, 0, 3, 8, 4, 5, 10, 11};
                    for (int i = 0; i < apps.length; i++) {
                        int base = 55 + i * 25;
                        if (t == base) s.openApp(apps[i]);
                        if (t == base + 14) shot(mc, "light_" + AppIds.LAUNCHER[apps[i]].toLowerCase().replace(' ', '_'));
                        if (t == base + 18) s.openApp(-1);
                    }
                    if (t == 55 + apps.length * 25 + 5) {
                        com.lanvotro.client.DeviceClient.sendAction(owner, "profile.theme", "dark");
                        mc.setScreen(null); // close the phone
                        phase = 70; t = 0; // chess in both themes
                    }
                }
            }
            case 70 -> { // chess: board + replay, play through the board, finish by resignation
                t++;
                java.util.UUID owner = mc.player.getUUID();
                if (t == 1) {
                    // challenge bot Ana; the game opens once the bot accepts
                    String num = contactNumber("Ana");
                    // The challenge payload is the opponent number followed by |0. The game only
                    // exists after bot Ana accepts, which is why moves are tried over a long
                    // window.
                    if (num != null) com.lanvotro.client.DeviceClient.sendAction(owner,
                            "chess.challenge", num + "|0");
                    else CelularMod.LOGGER.warn("[Autotest] chess: bot Ana has no number");
                }
                if (t == 25) mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND); // lockscreen
                if (t > 25) {
                    // Same insisted open as phase 6.
                    if (!(mc.screen instanceof CelularScreen s)) {
                        // Chess allows the reopen up to t=600 before failing, the widest limit in
                        // the run.
                        insistirNoCelular(mc, t, 600, "chess");
                        return;
                    }
                    if (t == 40) s.keyPressed(257, 0, 0); // unlock -> home
                    if (t == 50) s.openApp(15);           // chess
                    if (t == 64) shot(mc, "app_15a_xadrez_inicio");
                    if (t == 70 && s.activeAppInstance()
                            instanceof com.lanvotro.gui.apps.ChessApp chess && !chess.autotestAbrirPartidaAtiva())
                        CelularMod.LOGGER.warn("[Autotest] chess: the bot has not accepted the challenge yet");
                    // play up to two moves as the owner
                    if (t > 74 && t < 210 && t % 5 == 0 && lancesXadrez < 2
                            && s.activeAppInstance()
                            instanceof com.lanvotro.gui.apps.ChessApp chess && chess.autotestJogarUmLance(owner))
                        lancesXadrez++;
                    // Moves are tried at t = 75, 80, ..., 205 (27 slots) and counted only when
                    // autotestJogarUmLance reports success, so a late acceptance still leaves room
                    // for two moves. The board is shot at 212 and the game resigned at 218.
                    if (t == 212) shot(mc, "app_15b_xadrez_partida");
                    if (t == 218 && s.activeAppInstance()
                            instanceof com.lanvotro.gui.apps.ChessApp chess) chess.autotestDesistir(owner);
                    if (t == 240) shot(mc, "app_15c_xadrez_fim"); // result panel
                    // board in the light theme (chess is not in the theme sweep)
                    if (t == 246) com.lanvotro.client.DeviceClient.sendAction(owner, "profile.theme", "light");
                    // Closing and reopening chess after the theme change at 246 means the shot at
                    // 272 is of a freshly opened chess app in the light theme.
                    if (t == 254) s.openApp(-1); if (t == 258) s.openApp(15);
                    if (t == 272) shot(mc, "light_xadrez");
                    if (t == 276) com.lanvotro.client.DeviceClient.sendAction(owner, "profile.theme", "dark");
                    // screens: challenge a friend, play against the phone, review a game
                    if (t == 290 && s.activeAppInstance()
                            instanceof com.lanvotro.gui.apps.ChessApp chess) chess.autotestAbrirDesafiar();
                    if (t == 304) shot(mc, "app_15d_xadrez_desafiar");
                    if (t == 308 && s.activeAppInstance()
                            instanceof com.lanvotro.gui.apps.ChessApp chess) chess.autotestJogarContraOCelular();
                    if (t == 330) shot(mc, "app_15e_xadrez_local");
                    if (t == 336 && s.activeAppInstance()
                            instanceof com.lanvotro.gui.apps.ChessApp chess && !chess.autotestRevisarPartida())
                        CelularMod.LOGGER.warn("[Autotest] chess: no finished game to review");
                    // Review needs a finished game, normally the one resigned at 218. Without one,
                    // only a warning is logged and the shot still runs.
                    if (t == 350) shot(mc, "app_15f_xadrez_revisao");
                    // daily challenge and its solution, then the promotion sheet and the settings
                    if (t == 356 && s.activeAppInstance()
                            instanceof com.lanvotro.gui.apps.ChessApp chess) chess.autotestDesafioDoDia();
                    if (t == 370) shot(mc, "app_15g_xadrez_desafio_do_dia");
                    // The solved result is only logged and never checked, so a wrong solution does
                    // not fail the run.
                    if (t == 374 && s.activeAppInstance()
                            instanceof com.lanvotro.gui.apps.ChessApp chess)
                        CelularMod.LOGGER.info("[Autotest] chess: daily challenge solved = {}",
                                chess.autotestResolverDesafio());
                    if (t == 384) shot(mc, "app_15i_xadrez_desafio_resolvido");
                    if (t == 390 && s.activeAppInstance()
                            instanceof com.lanvotro.gui.apps.ChessApp chess) chess.autotestFolhaDePromocao();
                    if (t == 398) shot(mc, "app_15j_xadrez_promocao");
                    if (t == 402 && s.activeAppInstance()
                            instanceof com.lanvotro.gui.apps.ChessApp chess) chess.autotestAjustes();
                    if (t == 412) shot(mc, "app_15h_xadrez_ajustes");
                    // Chess is reopened at 416 and 420 before autotestVoltarAoInicio, so the final
                    // shot at 434 starts from a fresh instance of the app.
                    if (t == 416) s.openApp(-1); if (t == 420) s.openApp(15);
                    if (t == 424 && s.activeAppInstance()
                            instanceof com.lanvotro.gui.apps.ChessApp chess) chess.autotestVoltarAoInicio();
                    if (t == 434) shot(mc, "app_15k_xadrez_ficha");
                    if (t == 440) {
                        CelularMod.LOGGER.info("[Autotest] chess: {} move(s) played", lancesXadrez);
                        // The phone is closed here because phase 75 opens the inventory screen
                        // itself.
                        mc.setScreen(null); // close the phone
                        phase = 75; t = 0;
                    }
                }
            }
            case 75 -> { // item shots: inventory, on the ground, in a frame, at night
                t++;
                if (t == 5) mc.setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(mc.player));
                if (t == 20) shot(mc, "07_item_inventario");
                if (t == 25) {
                    mc.setScreen(null);
                    // look slightly down, drop a phone item in front of the player and
                    // hang another one in an item frame on a stone block behind it
                    cmd(mc, "tp @s ~ ~ ~ 0 14");
                    cmd(mc, "summon minecraft:item ~ ~0.2 ~2 {PickupDelay:32767s,Age:-32768s,Item:{id:\"celular:celular\",count:1}}");
                    cmd(mc, "setblock ~ ~1 ~4 minecraft:stone");
                    cmd(mc, "summon minecraft:item_frame ~ ~1 ~3 {Facing:2b,Fixed:1b,Item:{id:\"celular:celular\",count:1}}");
                }
                if (t == 55) shot(mc, "07_item_chao_quadro");
                // Midnight with gamma 0 gives the darkest scene for the night shot. The previous
                // gamma is saved so it can be restored at 95.
                if (t == 60) { cmd(mc, "time set midnight"); gammaAnterior = mc.options.gamma().get(); mc.options.gamma().set(0.0); }
                if (t == 90) shot(mc, "07_item_noite");
                // Time 6000 is noon again, as set in phase 1. Gamma is restored only if it was
                // saved, and then the run moves on to phase 76.
                if (t == 95) { cmd(mc, "time set 6000"); if (gammaAnterior != null) { mc.options.gamma().set(gammaAnterior); gammaAnterior = null; } phase = 76; t = 0; }
            }
            case 76 -> { // camera + image vault: the photo must come back from the server
                t++;
                if (t == 5) mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
                if (t > 5) {
                    // Same insisted open as phase 6.
                    if (!(mc.screen instanceof CelularScreen s)) {
                        insistirNoCelular(mc, t, 200, "image vault");
                        return;
                    }
                    if (t == 20) s.keyPressed(257, 0, 0);   // unlock
                    if (t == 30) s.openApp(2);              // Camera
                    // 32 is the GLFW space key. The photo is taken 25 ticks after the camera
                    // opens, and the gallery is opened at 85 to show it.
                    if (t == 55) s.keyPressed(32, 0, 0);    // SPACE -> take the photo
                    if (t == 75) shot(mc, "08a_camera_apos_foto");
                    if (t == 80) s.openApp(-1);
                    if (t == 85) s.openApp(4);              // Gallery: the photo must be there
                    if (t == 110) shot(mc, "08b_galeria_com_foto");
                    if (t == 115) {
                        com.lanvotro.data.DeviceView retrato = com.lanvotro.client.DeviceClient.lastSnapshot();
                        // fotos is -1 when there is no snapshot or gallery, and 0 when the gallery
                        // is empty. Only the first photo's pixels string is examined, and the log
                        // shows at most its first 44 characters plus an ellipsis.
                        int fotos = retrato != null && retrato.gallery() != null ? retrato.gallery().photos().size() : -1;
                        String primeira = fotos > 0 ? retrato.gallery().photos().get(0).pixels() : "";
                        CelularMod.LOGGER.info("[Autotest] vault: {} photo(s) in the gallery, 1st = {} ({} chars)",
                                fotos, primeira.length() > 44 ? primeira.substring(0, 44) + "…" : primeira, primeira.length());
                        // The expected outcome depends on Shaders.ativo(). When it is true, any
                        // stored photo is a failure. When it is false, a photo must exist and its
                        // pixels string must be non-empty.
                        if (Shaders.ativo()) {
                            // With a shader active the camera must refuse to store a photo.
                            if (fotos > 0) throw new IllegalStateException(
                                    "with a shader the camera saved a photo instead of refusing: " + primeira);
                        } else if (fotos <= 0) {
                            throw new IllegalStateException("the camera photo never reached the gallery");
                        } else if (primeira.isEmpty()) {
                            throw new IllegalStateException("the photo arrived EMPTY (the server refused the image)");
                        }
                    }
                    // The stored photo must arrive as a real image, not a flat colour.
                    if (t == 122 && !Shaders.ativo()) {
                        // The first photo's pixels string is mapped to a vault id by
                        // ImageVault.idDe, and its bytes are fetched with DeviceClient.blob and
                        // judged by exigirImagemComConteudo. This step is skipped when
                        // Shaders.ativo() is true, since no photo is expected then.
                        com.lanvotro.data.DeviceView retrato = com.lanvotro.client.DeviceClient.lastSnapshot();
                        String bilhete = retrato != null && retrato.gallery() != null && !retrato.gallery().photos().isEmpty()
                                ? retrato.gallery().photos().get(0).pixels() : "";
                        byte[] blob = com.lanvotro.client.DeviceClient.blob(com.lanvotro.store.ImageVault.idDe(bilhete));
                        exigirImagemComConteudo(blob);
                    }
                    // Phase 8 needs no open screen; it only waits and then writes the marker.
                    if (t == 125) { mc.setScreen(null); phase = 8; t = 0; } // close -> phase 8 writes the marker
                }
            }
            // Phase 99 from the demo, and any number without a case, lands here and does nothing
            // on each call.
            default -> {}
        }
    }
}
