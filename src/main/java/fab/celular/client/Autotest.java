/*
 * Runs a scripted tour of the phone from the client tick. aoTicar is called each tick, applies a
 * watchdog outside demo mode, and hands control to step. step is a state machine keyed by the
 * shared static phase, with t counting ticks inside the current phase. Each case fires actions and
 * screenshots at fixed t values, then sets the next phase and resets t, so the real order is 0, 1,
 * 2, 3, 35, 4, 5, 55, 56, 6, 65, 70, 75, 76, 8. Any exception from a step is logged and closes the
 * game, and only phase 8 writes the success marker.
 */
package fab.celular.client;

import fab.celular.CelularMod;
import fab.celular.data.ContactView;
import fab.celular.data.DeviceView;
import fab.celular.gui.AppIds;
import fab.celular.gui.CelularScreen;
import fab.celular.gui.apps.ChessApp;
import fab.celular.gui.apps.MessagesApp;
import fab.celular.gui.apps.SettingsApp;
import fab.celular.store.ImageVault;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_1011;
import net.minecraft.class_1267;
import net.minecraft.class_1268;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1940;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_3419;
import net.minecraft.class_442;
import net.minecraft.class_490;
import net.minecraft.class_5285;
import net.minecraft.class_5317;
import net.minecraft.class_5498;
import net.minecraft.class_7712;
import net.minecraft.class_7924;

/**
 * Automated tour of the phone that takes screenshots and checks results on the way.
 * Armed with -Dcelular.autotest=true: creates a fresh world, goes through the lock
 * screen, every launcher app, the control center, widgets, notifications, search,
 * the PIN, the light theme, chess, the item in the world and the camera, and closes
 * the game at the end, writing AUTOTEST_OK.txt in the screenshots folder.
 *
 * With -Dcelular.demo=true it only sets up the test world, gives the phone and
 * stays open.
 */
public final class Autotest {

    /**
     * Read once at class load; Boolean.getBoolean is true only when the system property equals
     * "true", ignoring case.
     */
    private static final boolean ENABLED = Boolean.getBoolean("celular.autotest");
    private static final boolean DEMO = Boolean.getBoolean("celular.demo");
    /**
     * Folder and world name; phase 0 runs in both modes, so the demo world is also deleted and
     * recreated on every launch.
     */
    private static final String WORLD = DEMO ? "celular_demo" : "celular_autotest";

    /**
     * Only static members; the class is never instantiated.
     */
    private Autotest() {}

    @SuppressWarnings("deprecation")
    public static void init() {
        // Only logs that the tour is armed; the tour itself is driven by aoTicar.
        if (!ENABLED && !DEMO) return;
        CelularMod.LOGGER.info("[Autotest] armed");
    }

    /**
     * Ticks elapsed in the current phase: each case increments it and compares against fixed
     * values, and every phase change resets it to 0.
     */
    private static int t = 0;
    /**
     * Index into AppIds.LAUNCHER walked by phase 4; phase 35 resets it to 0 right before switching
     * to phase 4.
     */
    private static int appIdx = 0;
    /**
     * Counts chess moves that autotestJogarUmLance reported as played; it is never reset, so its
     * cap of 2 holds for the whole run.
     */
    private static int lancesXadrez = 0;
    /** Gamma saved before the night screenshot, restored right after. */
    private static Double gammaAnterior = null;

    /**
     * Fixed at class initialization, so the 240 s total budget also covers waiting for the title
     * screen and creating the world.
     */
    private static final long STARTED_MS = System.currentTimeMillis();
    /**
     * Starts at -1 so that the very first tick sees phase 0 as a change and restarts the per-phase
     * clock.
     */
    private static int lastPhaseSeen = -1;
    private static long phaseSinceMs = System.currentTimeMillis();

    /**
     * Must be called once per client tick. Demo mode skips the watchdog, because demo deliberately
     * stays open in phase 99.
     */
    @SuppressWarnings("deprecation")
    public static void aoTicar() {
        if (!ENABLED && !DEMO) return;
        class_310 mc = class_310.method_1551();
        if (!DEMO) {
            long now = System.currentTimeMillis();
            // The change is noticed before step runs, so a phase set inside step starts its 90 s
            // clock on the following tick.
            if (phase != lastPhaseSeen) {
                lastPhaseSeen = phase;
                phaseSinceMs = now;
            }
            // Closes the game if the whole run or a single phase takes too long.
            if (now - STARTED_MS > 240_000 || now - phaseSinceMs > 90_000) {
                CelularMod.LOGGER.error("[Autotest] FAILED: watchdog (phase {} t={}) — closing",
                        phase, t);
                mc.method_1592();
                return;
            }
        }
        // Throwable is caught so that any failed check or unexpected error closes the game, rather
        // than leaving the tour stuck. The log names phase and t so the failing step can be
        // located.
        try {
            step(mc);
        } catch (Throwable ex) {
            CelularMod.LOGGER.error("[Autotest] FAILED at phase {} t={}", phase, t, ex);
            mc.method_1592();
        }
    }

    /** Current step of the tour; see the cases in {@link #step}. */
    private static int phase = 0;

    /**
     * Checks that the photo blob looks like a photo and not a flat color,
     * sampling the PNG pixels (or the raw bytes when it is not a PNG).
     */
    private static void exigirImagemComConteudo(byte[] cru) {
        // An absent or zero-length blob fails at once, because there is nothing to sample.
        if (cru == null || cru.length == 0) {
            throw new IllegalStateException("the photo blob never reached the client");
        }
        Set<Integer> cores = new HashSet<>();
        // Checks the first four bytes against the PNG signature: byte 0x89 followed by the letters
        // P, N, G.
        boolean png = cru.length > 4 && (cru[0] & 0xFF) == 0x89
                && cru[1] == 'P' && cru[2] == 'N' && cru[3] == 'G';
        if (png) {
            // try-with-resources closes the decoded image even when sampling throws.
            try (class_1011 img = class_1011.method_4309(new ByteArrayInputStream(cru))) {
                // Samples a grid about 24 cells across the shorter side. For example, 640x480
                // gives passo = 480/24 = 20, so 32 x 24 = 768 pixels are read. Anything under 24
                // px on the short side gives 0, which is raised to 1 so every pixel is read.
                int passo = Math.max(1, Math.min(img.method_4307(), img.method_4323()) / 24);
                for (int x = 0; x < img.method_4307(); x += passo)
                    for (int y = 0; y < img.method_4323(); y += passo)
                        cores.add(img.method_4315(x, y));
            } catch (IOException pngTorto) {
                throw new IllegalStateException("the photo blob is not a readable PNG", pngTorto);
            }
        } else {
            // Each signed byte becomes an int from -128 to 127, so this path can find at most 256
            // distinct values.
            for (byte c : cru) cores.add((int) c);
        }
        CelularMod.LOGGER.info("[Autotest] photo pixels: {} distinct color(s) in the sample", cores.size());
        // Fewer than 8 distinct colors in the sample counts as a flat frame.
        if (cores.size() < 8) {
            throw new IllegalStateException("the photo is a flat color (" + cores.size()
                    + " color(s) in the sample): the camera captured an empty frame");
        }
    }

    /**
     * Right-clicks the phone every 40 ticks until it reopens; fails once the
     * limit of ticks is passed.
     */
    private static void insistirNoCelular(class_310 mc, int t, int limite, String onde) {
        // Every multiple of 40 ticks is a click tick and returns before the limit check, so a
        // failure can only be raised on a later tick. With limite 200, clicks happen at t = 40,
        // 80, 120, 160 and 200, and the throw comes at t = 201, reporting 201/40 = 5 attempts.
        if (t % 40 == 0) {
            mc.field_1761.method_2919(mc.field_1724, class_1268.field_5808);
            return;
        }
        if (t <= limite) return;
        // These values only enrich the failure message: the class name of whatever screen is open,
        // and what the player holds.
        String tela = mc.field_1755 == null ? "none" : mc.field_1755.getClass().getSimpleName();
        String mao = mc.field_1724 == null ? "no player" : mc.field_1724.method_6047().method_7922();
        throw new IllegalStateException("phone did not reopen (" + onde + ") after "
                + t + " tick(s), with " + (t / 40) + " attempt(s): screen=" + tela + " hand=" + mao);
    }

    /** Saves a screenshot of the main framebuffer under the given name. */
    private static void shot(class_310 mc, String name) {
        // Saved under the game directory with a .png suffix added. The callback logs once the file
        // is written, and the numeric prefixes on the names order the images.
        class_318.method_22690(mc.field_1697, name + ".png",
                mc.method_1522(), c -> CelularMod.LOGGER.info("[Autotest] shot {}", name));
    }

    /** Sends a command as the player. */
    @SuppressWarnings("deprecation")
    private static void cmd(class_310 mc, String command) {
        // Callers pass commands without a leading slash.
        mc.field_1724.field_3944.method_45730(command);
    }

    /** Number of a contact saved by name, read from the device snapshot. */
    @SuppressWarnings("deprecation")
    private static String contactNumber(String name) {
        // Returns null while no snapshot has arrived yet or it has no contacts. Names match
        // case-insensitively and the first match wins, so for duplicate names the earlier
        // contact's number is used.
        DeviceView snap = DeviceClient.lastSnapshot();
        if (snap == null || snap.contacts() == null) return null;
        for (ContactView c : snap.contacts()) {
            if (name.equalsIgnoreCase(c.customName())) return c.number();
        }
        return null;
    }

    /** Switches the open Settings app to the given view. */
    @SuppressWarnings("deprecation")
    private static void settingsView(CelularScreen s, SettingsApp.SettingsView view) {
        // Does nothing when the active app is not Settings; the next screenshot then just shows
        // whatever app is open.
        if (s.activeAppInstance() instanceof SettingsApp settings) {
            settings.openView(view);
        }
    }

    @SuppressWarnings("deprecation")
    private static void step(class_310 mc) throws Exception {
        switch (phase) {
            // Fires once: as soon as the title-screen condition holds, the world is requested and
            // phase moves to 1, so the option changes below are applied a single time.
            case 0 -> {
                // Waits for the title menu, then creates a fresh world.
                if (mc.field_1755 instanceof class_442
                        && mc.method_18506() == null) {
                    // Mutes the music.
                    try {
                        // Sets the music volume to zero and saves the options. The catch keeps a
                        // missing option from aborting the tour.
                        mc.field_1690.method_45578(class_3419.field_15250)
                                .method_41748(0.0);
                        mc.field_1690.method_1640();
                    } catch (Throwable ignored) { /* any version without the option */ }
                    mc.field_1690.field_1837 = false;
                    mc.method_22683().method_36813(1280, 1000);
                    mc.field_1690.method_42474().method_41748(2);
                    mc.method_15993();
                    // world: remove existing, create new
                    Path save = mc.field_1697.toPath().resolve("saves").resolve(WORLD);
                    // Reverse order visits deeper paths before their parents, so each directory is
                    // already empty by the time it is deleted. The results of delete are ignored,
                    // so a file that cannot be removed leaves part of the old world on disk.
                    if (Files.isDirectory(save)) {
                        try (Stream<Path> s = Files.walk(save)) {
                            s.sorted(Comparator.reverseOrder())
                                    .forEach(p -> p.toFile().delete());
                        }
                    }
                    class_1940 settings =
                            new class_1940(WORLD,
                                    class_1934.field_9220, false,
                                    class_1267.field_5801, true,
                                    new class_1928(),
                                    class_7712.field_40260);
                    // Creation is asynchronous, so phase 1 only waits for the world and the player
                    // to appear.
                    mc.method_41735().method_41895(WORLD, settings,
                            new class_5285(1234L, false, false),
                            ra -> ra.method_30530(class_7924.field_41250)
                                    .method_40290(class_5317.field_25054).comp_349().method_45546(),
                            new class_442());
                    CelularMod.LOGGER.info("[Autotest] creating world");
                    phase = 1; t = 0;
                }
            }
            case 1 -> {
                // t only starts counting once a world and a player exist and no screen is open. t
                // == 40 therefore means 40 ticks of play with no screen in the way.
                if (mc.field_1687 == null || mc.field_1724 == null || mc.field_1755 != null) return;
                t++;
                // Noon with the daylight and weather cycles off keeps the lighting the same in
                // every screenshot; mob spawning is also turned off, and the phone is given to the
                // player.
                if (t == 40) { // creative, daytime, /give phone
                    cmd(mc, "gamemode creative");
                    cmd(mc, "time set noon");
                    cmd(mc, "gamerule doDaylightCycle false");
                    cmd(mc, "gamerule doMobSpawning false");
                    cmd(mc, "gamerule doWeatherCycle false");
                    cmd(mc, "weather clear");
                    cmd(mc, "give @s celular:celular");
                    // Demo mode posts a chat hint and parks in phase 99, which the default case
                    // ignores, so the game stays open.
                    if (DEMO) {
                        mc.field_1705.method_1743().method_1812(
                                class_2561.method_43470("§a[Modern Phone] Test world ready: right-click with the phone."));
                        CelularMod.LOGGER.info("[Autotest] demo mode: world ready, staying open");
                        phase = 99;
                        return;
                    }
                    phase = 2; t = 0;
                }
            }
            // Each perspective switch gets about 10 ticks before its screenshot so the new view
            // has rendered. The phone is then used with the main hand at t = 55.
            case 2 -> {
                t++;
                if (t == 20) {
                    // third person, to show the held item
                    mc.field_1690.method_31043(class_5498.field_26666);
                }
                if (t == 30) {
                    shot(mc, "00_item_terceira_pessoa");
                }
                if (t == 35) {
                    mc.field_1690.method_31043(class_5498.field_26664);
                }
                if (t == 45) {
                    shot(mc, "00_item_primeira_pessoa");
                }
                if (t == 55) {
                    // opens the phone
                    mc.field_1761.method_2919(mc.field_1724, class_1268.field_5808);
                    phase = 3; t = 0;
                }
            }
            case 3 -> {
                // t also counts while waiting for the screen, so the schedule below is measured
                // from the phase start. If the phone appears at t = 10, the lock-screen shot
                // follows 5 ticks later.
                if (mc.field_1755 instanceof CelularScreen s) {
                    t++;
                    if (t == 15) { shot(mc, "01_lockscreen"); }
                    // 0x101 is 257, the same Enter code that later phases pass to unlock.
                    if (t == 20) { s.method_25404(0x101, 0, 0); } // Enter
                    if (t == 35) { shot(mc, "02_home"); }
                    // Phase 35 runs before the app tour so that the bot's contact, messages, group
                    // and post already exist when phase 4 visits those apps.
                    if (t == 40) { phase = 35; t = 0; } // /phone bot and messages
                } else if (++t > 200) {
                    throw new IllegalStateException("phone did not open");
                }
            }
            // Each launcher app opens at t = 1, is captured at t = 15 and left at t = 20. Index 1
            // (Messages) stays until t = 64 to also capture a private thread, a group and the
            // status tab. With a launcher name such as "X Y" at index 3, the file is app_03_x_y.
            case 4 -> {
                if (!(mc.field_1755 instanceof CelularScreen s)) {
                    // The phone must stay open for the whole tour; a closed screen means an app
                    // crashed out or closed it.
                    throw new IllegalStateException("screen closed on app " + appIdx);
                }
                t++;
                if (t == 1) s.openApp(appIdx);
                if (t == 15) shot(mc, String.format("app_%02d_%s", appIdx,
                        AppIds.LAUNCHER[appIdx].toLowerCase()
                                .replace(' ', '_')));
                // opens the private thread with the bot Ana
                if (appIdx == 1 && t == 17 && s.activeAppInstance()
                        instanceof MessagesApp messages) {
                    // Ana's number comes from the device snapshot, filled in after the bot command
                    // of phase 35.
                    messages.openPrivateThread(contactNumber("Ana"));
                }
                if (appIdx == 1 && t == 30) shot(mc, "app_01b_mensagens_conversa");
                // the first group in the inbox, if there is one
                if (appIdx == 1 && t == 32
                        && s.activeAppInstance() instanceof MessagesApp messages) {
                    DeviceView snap = DeviceClient.lastSnapshot();
                    if (snap != null && snap.caixaDeMensagens() != null
                            && !snap.caixaDeMensagens().groups().isEmpty()) {
                        // The group is the one phase 35 creates at t == 60 when Ana exists. If the
                        // inbox has no groups, nothing opens but the screenshot at t == 45 is
                        // still taken.
                        messages.openGroup(snap.caixaDeMensagens().groups().get(0).groupId());
                    }
                }
                if (appIdx == 1 && t == 45) shot(mc, "app_01c_mensagens_grupo");
                // the status tab
                if (appIdx == 1 && t == 47
                        && s.activeAppInstance() instanceof MessagesApp messages) {
                    messages.openStatusTab();
                }
                if (appIdx == 1 && t == 60) shot(mc, "app_01d_mensagens_status");
                // Switches to the next app on the same tick and resets t, so that app opens on the
                // very next tick at t = 1. After the last index, phase 5 starts with t already at
                // 0.
                if (t == (appIdx == 1 ? 64 : 20)) {
                    s.openApp(-1); // back
                    t = 0; appIdx++;
                    if (appIdx >= AppIds.LAUNCHER.length) {
                        phase = 5;
                    }
                }
            }
            // Keys 67 and 72 toggle their pages, so each is pressed once to open and once to
            // close. Every Settings view gets 13 ticks to draw before its screenshot.
            case 5 -> {
                if (!(mc.field_1755 instanceof CelularScreen s)) {
                    throw new IllegalStateException("screen closed in phase 5");
                }
                t++;
                if (t == 1) s.method_25404(67, 0, 0); // control center
                if (t == 15) shot(mc, "03_central_controle");
                if (t == 20) s.method_25404(67, 0, 0); // close control center
                if (t == 25) s.method_25404(72, 0, 0); // widgets page
                if (t == 40) shot(mc, "04_widgets");
                if (t == 45) s.method_25404(72, 0, 0); // close widgets page
                if (t == 50) s.openApp(8); // Settings
                if (t == 52) settingsView(s, SettingsApp.SettingsView.AUDIO);
                if (t == 65) shot(mc, "04a_ajustes_som");
                if (t == 67) settingsView(s, SettingsApp.SettingsView.WALLPAPER);
                if (t == 80) shot(mc, "04b_ajustes_wallpaper");
                if (t == 82) settingsView(s, SettingsApp.SettingsView.THEME);
                if (t == 95) shot(mc, "04c_ajustes_tema");
                if (t == 97) settingsView(s, SettingsApp.SettingsView.ABOUT);
                if (t == 110) shot(mc, "04e_ajustes_sobre");
                if (t == 112) s.openApp(12); // 2048
                // The arrow loop presses every even tick from 102 to 138, while 2048 opens at 112,
                // so presses before that reach the app open at the time. The key is keys[(t/2)%4]:
                // t = 102 gives index 3 (up), 104 gives left, 106 down, 108 right.
                if (t > 100 && t < 140 && t % 2 == 0) {
                    int[] keys = {263, 264, 262, 265}; // left, down, right, up
                    s.method_25404(keys[(t / 2) % 4], 0, 0);
                }
                if (t == 150) shot(mc, "04d_2048_jogado");
                if (t == 155) s.openApp(-1);
                // creates a contact
                if (t == 160) DeviceClient.addContact(
                        mc.field_1724.method_5667(), "11999990001", "Maria Silva", "");
                if (t == 185) s.openApp(0); // open Contacts
                if (t == 200) shot(mc, "04e_contato_salvo");
                if (t == 205) s.openApp(-1);
                // sample notifications from several apps
                if (t == 210) {
                    // The fourth argument carries the contact number for the Messages entry and is
                    // empty for the others.
                    NotificationCenter.push("Messages",
                            "Maria Silva", "Hi! Up for a game tonight?", "11999990001");
                    NotificationCenter.push("Social",
                            "@joao posted", "The new server looks amazing", "");
                    NotificationCenter.push("Contacts",
                            "Missed call", "Pedro", "");
                }
                // Reopening the control center shows the notifications just pushed, for the 04f
                // screenshot.
                if (t == 215) s.method_25404(67, 0, 0);
                if (t == 230) shot(mc, "04f_notificacoes");
                if (t == 235) s.method_25404(67, 0, 0);
                // global search
                if (t == 240) s.method_25404(47, 0, 0); // "/" opens
                // Typed as characters through method_25400, after "/" has opened the search, so
                // the query is "ca".
                if (t == 245) { s.method_25400('c', 0); s.method_25400('a', 0); }
                if (t == 260) shot(mc, "04g_busca");
                if (t == 265) s.method_25404(256, 0, 0); // Escape closes
                if (t == 270) {
                    // one more notification, then the phone closes for the HUD toast
                    NotificationCenter.push("Messages",
                            "Maria Silva", "Get here soon!", "11999990001");
                    // Closing the phone right after the push lets phase 55 capture the
                    // notification as a HUD toast.
                    mc.method_1507(null);
                    phase = 55; t = 0;
                }
            }
            case 6 -> {
                t++;
                // The right-click at t == 20 is the first attempt; insistirNoCelular retries every
                // 40 ticks while the screen is still absent.
                if (t == 20) { mc.field_1761.method_2919(mc.field_1724, class_1268.field_5808); }
                if (t > 20 && mc.field_1755 instanceof CelularScreen s) {
                    if (t == 40) { shot(mc, "05_pin_keypad"); }
                    // unlocks with the PIN directly
                    if (t == 45) DeviceClient.tryUnlockPin(
                            mc.field_1724.method_5667(), "1234");
                    if (t == 60) s.method_25404(257, 0, 0); // home apos unlock
                    if (t == 75) shot(mc, "06_home_apos_pin");
                    if (t == 80) {
                        // clears the PIN and closes the phone
                        DeviceClient.clearPin(mc.field_1724.method_5667());
                        mc.method_1507(null);
                        phase = 65; t = 0;
                    }
                } else {
                    insistirNoCelular(mc, t, 200, "PIN");
                }
            }
            case 8 -> {
                t++;
                // Files.writeString throws if the screenshots folder does not exist. aoTicar then
                // logs a failure and closes anyway, so the missing marker file is what signals a
                // failed run.
                if (t == 30) {
                    File ok = new File(new File(
                            mc.field_1697, "screenshots"), "AUTOTEST_OK.txt");
                    Files.writeString(ok.toPath(), "ok");
                    CelularMod.LOGGER.info("[Autotest] done");
                    mc.method_1592();
                }
            }
            // Each action is spaced out in time, leaving a gap for the server reply and a fresh
            // snapshot before the next step reads ids or numbers from it.
            case 35 -> {
                // Generates content through the server's bot (command) and through
                // device actions; the snapshot that comes back shows the result.
                t++;
                UUID owner = mc.field_1724.method_5667();
                // Phase 70 later reads Ana's number again to challenge her at chess.
                if (t == 1) { cmd(mc, "phone bot Ana"); }
                if (t == 30) {
                    String num = contactNumber("Ana");
                    // Payloads are '|'-separated fields. Without Ana, only the private message is
                    // skipped; the note and the social account are still created.
                    if (num != null) DeviceClient.sendChatPrivateText(owner, num,
                            "Hi Ana! Want to explore the cave today?");
                    else CelularMod.LOGGER.warn("[Autotest] bot Ana did not show up in contacts");
                    DeviceClient.sendAction(owner, "notes.create",
                            "Shopping list|Iron, redstone, copper and a glass pane for the new phone||");
                    DeviceClient.sendAction(owner, "social.account", "dev||Builder of things");
                }
                if (t == 50) {
                    DeviceClient.sendAction(owner, "social.post", "|First post on the new server! 🚀|");
                }
                if (t == 60) {
                    String num = contactNumber("Ana");
                    // The group payload ends with Ana's number after an empty middle field; the
                    // group is only created when her number is known.
                    if (num != null) DeviceClient.sendAction(owner, "chat.group.create",
                            "Server crew||" + num);
                    DeviceClient.sendAction(owner, "chat.status.text", "1|Up for a game tonight? 🎮");
                }
                if (t == 90) {
                    // likes and comments the first post and writes in the first group
                    // without opening the apps (ids come from the snapshot)
                    DeviceView snap = DeviceClient.lastSnapshot();
                    // The like and the comment go to the first feed post, which is the post sent
                    // at t == 50 if it arrived.
                    if (snap != null && snap.redeSocial() != null
                            && !snap.redeSocial().feed().isEmpty()) {
                        String pid = snap.redeSocial().feed().get(0).id().toString();
                        DeviceClient.sendAction(owner, "social.like", pid);
                        DeviceClient.sendAction(owner, "social.comment",
                                pid + "|Looks amazing! 👏");
                    }
                    if (snap != null && snap.caixaDeMensagens() != null
                            && !snap.caixaDeMensagens().groups().isEmpty()) {
                        DeviceClient.sendChatGroupText(owner,
                                snap.caixaDeMensagens().groups().get(0).groupId().toString(),
                                "Everyone, meeting at spawn at 8pm!");
                    }
                }
                // Enters the app tour with appIdx reset so it starts at launcher index 0.
                if (t == 130) { phase = 4; t = 0; appIdx = 0; }
            }
            case 55 -> {
                // HUD toast with the phone closed
                t++;
                if (t == 10) shot(mc, "hud_toast");
                // opens the lock screen with the notifications
                if (t == 20) mc.field_1761.method_2919(mc.field_1724, class_1268.field_5808);
                // The lock-screen steps only run once the phone is open again; until then
                // insistirNoCelular keeps retrying for up to 200 ticks.
                if (t > 20 && mc.field_1755 instanceof CelularScreen s) {
                    if (t == 40) shot(mc, "04h_lockscreen_notificacoes");
                    if (t == 45) s.method_25404(257, 0, 0); // Enter
                    if (t == 50) s.method_25404(72, 0, 0);  // "Today" page
                    if (t == 65) shot(mc, "04i_pagina_hoje");
                    if (t == 70) s.method_25404(72, 0, 0);  // closes it
                    if (t == 75) { phase = 56; t = 0; }
                } else {
                    insistirNoCelular(mc, t, 200, "lockscreen notifications");
                }
            }
            case 56 -> {
                // sets a PIN so the next opening shows the keypad
                if (!(mc.field_1755 instanceof CelularScreen s)) {
                    throw new IllegalStateException("screen closed in phase 56");
                }
                t++;
                // The PIN is set while the phone is open, then the phone is closed, so the next
                // open in phase 6 lands on the keypad.
                if (t == 5) {
                    DeviceClient.setPin(mc.field_1724.method_5667(), "1234");
                    mc.method_1507(null); // close
                    phase = 6; t = 0;  // ← open and see the keypad
                }
            }
            case 65 -> {
                // Switches to the light theme through the server and takes
                // screenshots of a set of apps.
                t++;
                UUID owner = mc.field_1724.method_5667();
                if (t == 5) DeviceClient.sendAction(owner, "profile.theme", "light");
                if (t == 25) mc.field_1761.method_2919(mc.field_1724, class_1268.field_5808);
                if (t > 25 && mc.field_1755 instanceof CelularScreen s) {
                    if (t == 40) { s.method_25404(257, 0, 0); } // Enter -> home
                    if (t == 50) shot(mc, "light_home");
                    // Launcher indices captured in the light theme. Each gets a 25-tick slot: for
                    // i = 2, app 3 opens at t = 105, is captured at 119 and closed at 123.
                    int[] apps = {1, 0, 3, 8, 4, 5, 10, 11};
                    for (int i = 0; i < apps.length; i++) {
                        int base = 55 + i * 25;
                        if (t == base) s.openApp(apps[i]);
                        if (t == base + 14) shot(mc, "light_" + AppIds.LAUNCHER[apps[i]]
                                .toLowerCase().replace(' ', '_'));
                        if (t == base + 18) s.openApp(-1);
                    }
                    // With 8 apps this is t = 260. The theme goes back to dark, so later phases
                    // start from the dark theme.
                    if (t == 55 + apps.length * 25 + 5) {
                        DeviceClient.sendAction(owner, "profile.theme", "dark");
                        mc.method_1507(null);
                        phase = 70; t = 0;
                    }
                } else {
                    // The limit is 400 ticks, longer than the 200 used elsewhere.
                    insistirNoCelular(mc, t, 400, "light theme");
                }
            }
            // Chess: a game against the bot Ana, then the other screens of the app.
            case 70 -> {
                t++;
                UUID owner = mc.field_1724.method_5667();
                if (t == 1) {
                    // challenges the bot Ana created in phase 35
                    String num = contactNumber("Ana");
                    // The payload is the number followed by "|0". Without Ana, the later game
                    // screens are still captured, only without a live game.
                    if (num != null) DeviceClient.sendAction(owner, "chess.challenge", num + "|0");
                    else CelularMod.LOGGER.warn("[Autotest] chess: bot Ana has no number");
                }
                if (t == 25) mc.field_1761.method_2919(mc.field_1724, class_1268.field_5808);
                if (t > 25 && mc.field_1755 instanceof CelularScreen s) {
                    if (t == 40) s.method_25404(257, 0, 0);   // Enter -> home
                    if (t == 50) s.openApp(15);             // opens Chess

                    // 1: start screen, then the game against the bot if it accepted
                    if (t == 64) shot(mc, "app_15a_xadrez_inicio");
                    if (t == 70 && s.activeAppInstance()
                            instanceof ChessApp chess) {
                        if (!chess.autotestAbrirPartidaAtiva()) {
                            CelularMod.LOGGER.warn("[Autotest] chess: the bot has not accepted the challenge yet");
                        }
                    }
                    // 2: plays up to two moves against the bot
                    if (t > 74 && t < 210 && t % 5 == 0 && lancesXadrez < 2
                            && s.activeAppInstance() instanceof ChessApp chess
                            && chess.autotestJogarUmLance(owner)) {
                        lancesXadrez++;
                    }
                    if (t == 212) shot(mc, "app_15b_xadrez_partida");

                    // 3: resigns -> end of game
                    if (t == 218 && s.activeAppInstance()
                            instanceof ChessApp chess) chess.autotestDesistir(owner);
                    if (t == 240) shot(mc, "app_15c_xadrez_fim");

                    // 4: Chess in the light theme
                    if (t == 246) DeviceClient.sendAction(owner, "profile.theme", "light");
                    if (t == 254) s.openApp(-1);           // home
                    if (t == 258) s.openApp(15);           // Chess again
                    if (t == 272) shot(mc, "light_xadrez");
                    if (t == 276) DeviceClient.sendAction(owner, "profile.theme", "dark");

                    // 5: challenge panel
                    if (t == 290 && s.activeAppInstance()
                            instanceof ChessApp chess) chess.autotestAbrirDesafiar();
                    if (t == 304) shot(mc, "app_15d_xadrez_desafiar");
                    // 5b: local game against the phone
                    if (t == 308 && s.activeAppInstance()
                            instanceof ChessApp chess) chess.autotestJogarContraOCelular();
                    if (t == 330) shot(mc, "app_15e_xadrez_local");
                    // 6: review of a finished game
                    if (t == 336 && s.activeAppInstance()
                            instanceof ChessApp chess) {
                        if (!chess.autotestRevisarPartida()) {
                            CelularMod.LOGGER.warn("[Autotest] chess: no finished game to review");
                        }
                    }
                    if (t == 350) shot(mc, "app_15f_xadrez_revisao");
                    // 7: daily challenge
                    if (t == 356 && s.activeAppInstance()
                            instanceof ChessApp chess) chess.autotestDesafioDoDia();
                    if (t == 370) shot(mc, "app_15g_xadrez_desafio_do_dia");
                    // Logs whether the daily challenge was solved rather than failing, so a wrong
                    // result does not stop the tour.
                    if (t == 374 && s.activeAppInstance()
                            instanceof ChessApp chess)
                        CelularMod.LOGGER.info("[Autotest] chess: daily challenge solved = {}",
                                chess.autotestResolverDesafio());
                    if (t == 384) shot(mc, "app_15i_xadrez_desafio_resolvido");
                    // 8: promotion sheet
                    if (t == 390 && s.activeAppInstance()
                            instanceof ChessApp chess) chess.autotestFolhaDePromocao();
                    if (t == 398) shot(mc, "app_15j_xadrez_promocao");
                    // 9: settings
                    if (t == 402 && s.activeAppInstance()
                            instanceof ChessApp chess) chess.autotestAjustes();
                    if (t == 412) shot(mc, "app_15h_xadrez_ajustes");
                    // 10: reopens Chess and goes back to its start
                    if (t == 416) s.openApp(-1);       // home
                    if (t == 420) s.openApp(15);       // Chess again
                    if (t == 424 && s.activeAppInstance()
                            instanceof ChessApp chess) chess.autotestVoltarAoInicio();
                    if (t == 434) shot(mc, "app_15k_xadrez_ficha");
                    // The phone is closed so that phase 75 starts from the plain world view.
                    if (t == 440) {
                        CelularMod.LOGGER.info("[Autotest] chess: {} move(s) played", lancesXadrez);
                        mc.method_1507(null);
                        phase = 75; t = 0;
                    }
                } else {
                    insistirNoCelular(mc, t, 600, "chess");
                }
            }
            case 75 -> {
                // The phone item in the inventory, on the ground, in an item frame
                // and at night.
                t++;
                // Opens the player inventory for the item screenshot.
                if (t == 5) mc.method_1507(new class_490(mc.field_1724));
                if (t == 20) shot(mc, "07_item_inventario");
                if (t == 25) {
                    mc.method_1507(null);
                    // Yaw 0 makes the player face the positive z direction, so the dropped item at
                    // ~2 and the frame at ~3 are in view. The stone at ~4 gives the fixed frame a
                    // block to hang on. The maximal PickupDelay and Age values keep the item from
                    // being picked up or despawning.
                    cmd(mc, "tp @s ~ ~ ~ 0 14");
                    cmd(mc, "summon minecraft:item ~ ~0.2 ~2 {PickupDelay:32767s,Age:-32768s,Item:{id:\"celular:celular\",count:1}}");
                    cmd(mc, "setblock ~ ~1 ~4 minecraft:stone");
                    cmd(mc, "summon minecraft:item_frame ~ ~1 ~3 {Facing:2b,Fixed:1b,Item:{id:\"celular:celular\",count:1}}");
                }
                if (t == 55) shot(mc, "07_item_chao_quadro");
                if (t == 60) {
                    cmd(mc, "time set midnight");
                    // Gamma is forced to zero for a dark night shot, and the previous value is
                    // kept for the restore at t == 95.
                    gammaAnterior = mc.field_1690.method_42473().method_41753();
                    mc.field_1690.method_42473().method_41748(0.0);
                }
                if (t == 90) shot(mc, "07_item_noite");
                if (t == 95) {
                    // 6000 is noon, matching the noon set in phase 1.
                    cmd(mc, "time set 6000");
                    if (gammaAnterior != null) {
                        mc.field_1690.method_42473().method_41748(gammaAnterior);
                        gammaAnterior = null;
                    }
                    phase = 76; t = 0;
                }
            }
            case 76 -> {
                // Takes a photo with the camera and checks it in the gallery.
                t++;
                // Enter reaches home directly because the PIN was cleared in phase 6. The camera
                // (index 2) shoots with Space, and the gallery (index 4) should then hold the
                // photo.
                if (t == 5) mc.field_1761.method_2919(mc.field_1724, class_1268.field_5808);
                if (t > 5 && mc.field_1755 instanceof CelularScreen s) {
                    if (t == 20) s.method_25404(257, 0, 0);   // Enter -> home
                    if (t == 30) s.openApp(2);              // Camera
                    if (t == 55) s.method_25404(32, 0, 0);    // Space takes the photo
                    if (t == 75) shot(mc, "08a_camera_apos_foto");
                    if (t == 80) s.openApp(-1);
                    if (t == 85) s.openApp(4);              // Gallery
                    if (t == 110) shot(mc, "08b_galeria_com_foto");
                    if (t == 115) {
                        DeviceView retrato = DeviceClient.lastSnapshot();
                        // -1 marks a missing snapshot or gallery, as distinct from an empty
                        // gallery. Only the first 44 characters of the first photo's pixels value
                        // are logged.
                        int fotos = (retrato != null && retrato.gallery() != null)
                                ? retrato.gallery().photos().size() : -1;
                        String primeira = fotos > 0 ? retrato.gallery().photos().get(0).pixels() : "";
                        CelularMod.LOGGER.info("[Autotest] vault: {} photo(s) in the gallery, 1st = {} ({} chars)",
                                fotos, primeira.length() > 44 ? primeira.substring(0, 44) + "…" : primeira,
                                primeira.length());
                        // Both outcomes are checked: with a shader the gallery must stay empty,
                        // otherwise it must contain a photo with a non-empty value.
                        if (Shaders.ativo()) {
                            // With a shader on, the camera refuses to shoot: the gallery
                            // has to have stayed empty.
                            if (fotos > 0) {
                                throw new IllegalStateException("with a shader the camera saved a photo instead of refusing: "
                                        + primeira);
                            }
                        } else {
                            if (fotos <= 0) {
                                throw new IllegalStateException("the camera photo never reached the gallery");
                            }
                            if (primeira.isEmpty()) {
                                throw new IllegalStateException("the photo arrived EMPTY (the server refused the image)");
                            }
                        }
                    }
                    if (t == 122 && !Shaders.ativo()) {
                        // the stored photo must have real pixels, not a flat frame
                        DeviceView retrato = DeviceClient.lastSnapshot();
                        // The photo's pixels value is a reference: ImageVault.idDe turns it into
                        // an id, and DeviceClient.blob fetches the stored bytes that are then
                        // checked for real content.
                        String bilhete = (retrato != null && retrato.gallery() != null
                                && !retrato.gallery().photos().isEmpty())
                                ? retrato.gallery().photos().get(0).pixels() : "";
                        exigirImagemComConteudo(DeviceClient.blob(
                                ImageVault.idDe(bilhete)));
                    }
                    // Moves to phase 8, which writes the success marker 30 ticks later.
                    if (t == 125) { mc.method_1507(null); phase = 8; t = 0; }
                } else {
                    insistirNoCelular(mc, t, 200, "image vault");
                }
            }
            // Covers phase 99 and any other unused value. Since demo mode has no watchdog, the
            // game simply stays open.
            default -> { }
        }
    }
}
