/*
 * Runs a scripted recording walkthrough of the phone inside a freshly created world, one step per
 * tick. It is enabled only by the celular.tour property and only while celular.autotest.mp is
 * unset or empty. aoTicar is the per-tick entry: it runs a watchdog, then passo, which dispatches
 * on the shared static phase counter fase and the tick counter t, then fotografar, which saves
 * screenshots at scripted (fase, t) pairs. Phase 0 builds the world, phase 1 sets up game state
 * and bot contacts, phases 2 to 19 drive the home screen and the apps with synthetic input in
 * logical phone coordinates, and phase 20 shuts down. Each phase advances through proxima, and any
 * exception or timeout closes the game instead of leaving the recording hanging.
 */
package fab.celular.client;

import fab.celular.CelularMod;
import fab.celular.data.ContactView;
import fab.celular.data.DeviceView;
import fab.celular.data.social.SocialPost;
import fab.celular.gui.CelularScreen;
import fab.celular.gui.apps.ChessApp;
import fab.celular.gui.apps.MessagesApp;
import fab.celular.gui.apps.MusicApp;
import fab.celular.gui.apps.SettingsApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_1267;
import net.minecraft.class_1268;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1940;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_442;
import net.minecraft.class_5285;
import net.minecraft.class_5317;
import net.minecraft.class_5498;
import net.minecraft.class_7712;
import net.minecraft.class_7924;

import org.lwjgl.glfw.GLFW;

/**
 * Tour de GRAVAÇÃO (-Dcelular.tour=true): cria um mundo próprio e
 * navega cada aplicativo com gestos (clique, arrasto, teclas) para
 * gravar o celular rodando dentro do Minecraft. Ao final fecha o jogo.
 */
public final class DemoTour {

    /**
     * Read once, at class initialization. The default "" makes a missing celular.autotest.mp count
     * as empty, so the tour runs when that property is absent or set to an empty string, and stays
     * off when it is set to anything else.
     */
    private static final boolean ATIVO =
            Boolean.getBoolean("celular.tour")
                    // Desligado quando o autoteste multiplayer está
                    // ativo.
                    && System.getProperty(
                               "celular.autotest.mp", "").isEmpty();

    /**
     * Used both as the save folder name under saves and as the world name, so the folder phase 0
     * deletes is the same one it recreates on every run.
     */
    private static final String MUNDO = "celular_tour";

    /**
     * Typed in phase 5, one character every two ticks starting at t=100. At 24 characters the last
     * one goes in at t=146. Any text up to 38 characters ends by t=174, before the publish tap at
     * t=175.
     */
    private static final String POST_DIGITADO =
            "Found a giant cave today";

    /**
     * Selects the case in passo. It is also read by fotografar, the watchdog and the error logs.
     * Only proxima changes it.
     */
    private static int fase = 0;
    /**
     * Tick count inside the current phase. Each phase increments it before its checks, so after
     * proxima resets it to 0 the first step sees t==1. Phase 0 never increments it, and phase 1
     * increments it only while no screen is open.
     */
    private static int t = 0;

    // Vigia: se a cadeia de telas travar, fecha o Minecraft em vez
    // de pendurar a gravação.
    private static final long INICIO_MS =
            System.currentTimeMillis();
    /**
     * Starts at -1 so that the very first tick counts as a phase change: it logs phase 0 and
     * resets faseDesdeMs.
     */
    private static int faseVista = -1;
    /**
     * Start time of the current phase. aoTicar resets it whenever fase changes, which is what
     * makes the 90-second limit apply per phase. Like INICIO_MS, it is first set when the class is
     * initialized, not when init is called.
     */
    private static long faseDesdeMs =
            System.currentTimeMillis();

    // Geometria da tela do celular em coordenadas lógicas.
    private static final int TELA_X = 8, TELA_Y = 12;
    private static final int TELA_W = 344, TELA_H = 516;
    private static final int APP_Y = 34;
    private static final int NAV_Y = 508;
    /**
     * Horizontal centre of the phone screen: TELA_X 8 plus half of TELA_W (344 / 2 = 172) gives
     * 180. Centred taps, scrolls and drags use it.
     */
    private static final int MEIO_X = 180;

    // Partida de xadrez contra o celular (fase 17): conta os lances
    // jogados e se a partida está aberta e online, para os lances do
    // laço nunca caírem no jogo local.
    private static int lancesXadrez = 0;
    /**
     * Set only from the return value of autotestAbrirPartidaAtiva. Once true, the later open
     * attempt and the local fallback are skipped and the move loop is enabled. Neither this nor
     * lancesXadrez is ever reset, since the tour runs a single time.
     */
    private static boolean partidaOnline = false;

    private DemoTour() {
    }

    /**
     * Only logs when armed. All tour state lives in static initializers, so the watchdog clocks
     * start when DemoTour is first loaded.
     */
    public static void init() {
        if (!ATIVO) {
            return;
        }
        CelularMod.LOGGER.info("[Tour] armed");
    }

    /** Um passo da gravação por tick. */
    public static void aoTicar() {
        // When the tour is off, each tick costs only this flag check.
        if (!ATIVO) {
            return;
        }
        class_310 mc =
                class_310.method_1551();
        long agora = System.currentTimeMillis();
        // Phase changes are detected here, one tick after proxima runs, rather than inside proxima
        // itself.
        if (fase != faseVista) {
            faseVista = fase;
            faseDesdeMs = agora;
            CelularMod.LOGGER.info(
                    "[Tour] phase {}", fase);
        }
        // Limites: 8 minutos no total e 90 s por fase.
        if (agora - INICIO_MS > 480_000
                || agora - faseDesdeMs > 90_000) {
            // Fires when the tour has run for more than 480,000 ms in total or the current phase
            // for more than 90,000 ms. One example is phase 2 waiting on a phone that never opens
            // for longer than 90 s. The early return skips passo and fotografar for this tick.
            CelularMod.LOGGER.error(
                    "[Tour] watchdog (phase "
                            + "{} t={}) — closing",
                    fase, t);
            mc.method_1592();
            return;
        }
        // Catches Throwable, so errors as well as exceptions end the tour. This includes the
        // IllegalStateException thrown by celular() when the phone screen has closed and the one
        // thrown by phase 2's open timeout. Both are logged with their stack trace before the game
        // closes.
        try {
            passo(mc);
            // Runs after passo, so a shot scheduled at (fase, t) captures the state after that
            // tick's step. If passo just called proxima, fase has already advanced and t is 0. No
            // entry uses t=0, so the tick that ends a phase is never photographed.
            fotografar(mc);
        } catch (Throwable e) {
            CelularMod.LOGGER.error(
                    "[Tour] failed at phase "
                            + "{} t={}",
                    fase, t, e);
            mc.method_1592();
        }
    }

    // --- Fotos (-Dcelular.tour.fotos=true) --------------------------
    // Capturas de tela em instantes fixos do roteiro.
    private static final boolean FOTOS =
            Boolean.getBoolean("celular.tour.fotos");

    /** Um instante do roteiro de fotos. */
    private record Foto(int fase, int tique, String nome) {
    }

    /**
     * Each entry fires only when fase and t match exactly. A tick has to be reached before its
     * phase's proxima. For example, phase 2 ends at t=215, so (2, 180) fires, but a tique of 216
     * would never fire. Names are numbered so the saved files sort in tour order.
     */
    private static final Foto[] ROTEIRO_DE_FOTOS = {
            new Foto(2, 70, "01_home"),
            new Foto(2, 112, "02_widgets"),
            new Foto(2, 180, "03_central_de_controle"),
            new Foto(3, 65, "04_contatos_ficha"),
            new Foto(3, 100, "05_contatos_chamadas"),
            new Foto(4, 95, "06_mensagens_conversa"),
            new Foto(4, 140, "07_mensagens_status"),
            new Foto(5, 75, "08_social_feed"),
            new Foto(5, 270, "09_social_publicacao"),
            new Foto(5, 400, "10_social_perfil"),
            new Foto(6, 75, "11_camera_visor"),
            new Foto(6, 140, "12_camera_selfie"),
            new Foto(7, 40, "13_galeria_mosaico"),
            new Foto(7, 85, "14_galeria_foto"),
            new Foto(8, 90, "15_notas"),
            new Foto(9, 130, "16_pintura_tracos"),
            new Foto(9, 155, "17_pintura_camadas"),
            new Foto(10, 110, "18_musica_tocando"),
            new Foto(11, 105, "19_relogio_cronometro"),
            new Foto(12, 95, "20_calculadora"),
            new Foto(13, 195, "21_tetris"),
            new Foto(14, 115, "22_2048"),
            new Foto(15, 70, "23_saude"),
            new Foto(16, 80, "24_clima"),
            new Foto(17, 180, "25_xadrez"),
            new Foto(18, 130, "26_calma_respiracao"),
            new Foto(19, 90, "27_ajustes_tema_claro"),
            new Foto(19, 130, "28_ajustes_papel_de_parede"),
            new Foto(19, 210, "29_home_tema_claro"),
    };

    /**
     * Scans the whole table on every tick. Each matching entry passes foto.nome() + ".png" as the
     * file name, together with a callback that logs the photo's name once the capture reports
     * back. Two entries with the same fase and tique would both be saved.
     */
    private static void fotografar(class_310 mc) {
        if (!FOTOS) {
            return;
        }
        for (Foto foto : ROTEIRO_DE_FOTOS) {
            if (foto.fase() == fase && foto.tique() == t) {
                class_318
                        .method_22690(
                                mc.field_1697,
                                foto.nome() + ".png",
                                mc.method_1522(), msg -> CelularMod.LOGGER
                                        .info("[Tour] photo "
                                                + "{}", foto.nome()));
            }
        }
    }

    /**
     * Only advances the counters. The watchdog timer and the phase log are updated on the next
     * aoTicar, when faseVista no longer matches.
     */
    private static void proxima() {
        fase++;
        t = 0;
    }

    /** Encosta a janela no topo do monitor. */
    static void encostarNoTopo(class_310 mc) {
        GLFW.glfwSetWindowPos(
                mc.method_22683().method_4490(),
                320,
                0);
    }

    /**
     * Commands are passed without a leading slash, as every phase 1 call does.
     */
    private static void cmd(
            class_310 mc, String comando) {
        mc.field_1724.field_3944
                .method_45730(comando);
    }

    /**
     * The player's UUID serves as the owner id for every DeviceClient call and for the music and
     * chess test hooks.
     */
    private static UUID dono(class_310 mc) {
        return mc.field_1724.method_5667();
    }

    /** Número de um contato pelo nome salvo. */
    private static String numeroDe(String nome) {
        DeviceView dev = DeviceClient.lastSnapshot();
        if (dev == null || dev.contacts() == null) {
            return null;
        }
        for (ContactView c : dev.contacts()) {
            if (nome.equalsIgnoreCase(c.customName())) {
                return c.number();
            }
        }
        return null;
    }

    /**
     * Returns the id of feed entry 0 of the latest snapshot, or null when there is no snapshot, no
     * social data or the feed is empty. Phase 5 calls it separately for the like and for the
     * comment, so each reads the feed as it stands at that tick.
     */
    private static UUID primeiraPublicacao() {
        DeviceView dev = DeviceClient.lastSnapshot();
        if (dev == null || dev.redeSocial() == null) {
            return null;
        }
        List<SocialPost> feed = dev.redeSocial().feed();
        return feed.isEmpty() ? null : feed.get(0).id();
    }

    /**
     * Converts a logical phone x to a screen x: lx * phoneScale + phoneScreenOffsetX. With scale 2
     * and offset 100, MEIO_X 180 maps to 460. All the scripted coordinates in passo go through
     * this and jy.
     */
    private static double jx(CelularScreen tela, double lx) {
        return lx * tela.phoneScale()
                + tela.phoneScreenOffsetX();
    }

    /**
     * Same conversion for y, using phoneScreenOffsetY.
     */
    private static double jy(CelularScreen tela, double ly) {
        return ly * tela.phoneScale()
                + tela.phoneScreenOffsetY();
    }

    /**
     * Sends a button-0 press at the converted point. A drag script pairs it with arrastar calls
     * and a soltar.
     */
    private static void pressionar(
            CelularScreen tela, double lx, double ly) {
        tela.method_25402(
                jx(tela, lx), jy(tela, ly), 0);
    }

    private static void soltar(
            CelularScreen tela, double lx, double ly) {
        tela.method_25406(
                jx(tela, lx), jy(tela, ly), 0);
    }

    /**
     * Press and release happen at the same point within one tick, so the screen sees a click with
     * no movement in between.
     */
    private static void toque(
            CelularScreen tela, double lx, double ly) {
        pressionar(tela, lx, ly);
        soltar(tela, lx, ly);
    }

    /**
     * The start point gets the full logical-to-screen conversion. The deltas are only scaled, not
     * offset, because they are relative movements. A logical delta of 4 at scale 2 becomes 8.
     */
    private static void arrastar(CelularScreen tela,
            double lx, double ly, double dx, double dyLogico) {
        tela.method_25403(jx(tela, lx), jy(tela, ly),
                0, dx * tela.phoneScale(),
                dyLogico * tela.phoneScale());
    }

    /**
     * The notch count is passed unscaled with no horizontal scroll. Scripts use negative values to
     * move down the content and positive values to move back up.
     */
    private static void rolar(CelularScreen tela,
            double lx, double ly, double notches) {
        tela.method_25401(jx(tela, lx), jy(tela, ly),
                0.0, notches);
    }

    /**
     * Sends only a key press, with scan code 0 and no modifiers, and never a matching release. The
     * parameter t is the screen and shadows the tick counter inside this method.
     */
    private static void tecla(CelularScreen t, int c) {
        t.method_25404(c, 0, 0);
    }

    /**
     * The current screen must be the phone. Otherwise the exception reaches aoTicar, which logs
     * the phase and closes the game, so an app phase cannot silently run against another screen.
     */
    private static CelularScreen celular(
            class_310 mc) {
        if (mc.field_1755 instanceof CelularScreen t) {
            return t;
        }
        throw new IllegalStateException(
                "the phone screen closed at phase "
                        + fase);
    }

    /** Vai direto a uma subtela de Ajustes (sem navegar a grade). */
    private static void abrirAjustes(
            CelularScreen tela,
            SettingsApp.SettingsView view) {
        // Does nothing when the active app is not a SettingsApp, for example if openApp(8) opened
        // something else.
        if (tela.activeAppInstance()
                instanceof SettingsApp s) {
            s.openView(view);
        }
    }

    /**
     * Each case is a tick-driven script. Actions are keyed to exact t values, so inserting a step
     * means checking any photo entries and later ticks of that phase. Most app phases end with
     * openApp(-1) and then, 7 ticks later, proxima, so the home screen shows between apps.
     */
    private static void passo(class_310 mc)
            throws Exception {
        switch (fase) {
            // Waits until the current screen is a class_442 and method_18506() returns null. It
            // then does all the setup in a single tick and calls proxima, so this branch runs only
            // once.
            case 0:
                // Espera o menu principal; ajusta opções e janela,
                // apaga o mundo antigo e cria um novo.
                if (mc.field_1755
                                instanceof class_442
                        && mc.method_18506() == null) {
                    mc.field_1690.field_1837 = false;
                    mc.field_1690.field_1842 = true;
                    // A 1920x1080 window when photos are on, otherwise 1280x1000.
                    mc.method_22683().method_36813(
                            FOTOS ? 1920 : 1280,
                            FOTOS ? 1080 : 1000);
                    mc.field_1690.method_42474()
                            .method_41748(2);
                    mc.method_15993();
                    if (FOTOS) {
                        // Janela em (0,0): screenshot = monitor.
                        GLFW
                                .glfwSetWindowPos(mc
                                        .method_22683()
                                        .method_4490(), 0, 0);
                    } else {
                        encostarNoTopo(mc);
                    }
                    // The world folder sits under saves in the directory from field_1697, the same
                    // directory fotografar passes to the screenshot call.
                    Path salvo = mc.field_1697.toPath()
                            .resolve("saves")
                            .resolve(MUNDO);
                    if (Files.isDirectory(salvo)) {
                        try (Stream<Path> arquivos =
                                Files.walk(salvo)) {
                            // Reverse order puts every path after its children, for example
                            // saves/celular_tour/region/x before saves/celular_tour/region. Files
                            // are therefore deleted before their folders, and each folder is
                            // already empty when its own delete runs.
                            arquivos
                                    .sorted(Comparator
                                            .reverseOrder())
                                    .forEach(p -> p
                                            .toFile()
                                            .delete());
                        }
                    }
                    // Creates the world settings under the same MUNDO name as the deleted folder.
                    class_1940 info = new class_1940(MUNDO,
                            class_1934.field_9220, false,
                            class_1267.field_5801, true,
                            new class_1928(),
                            class_7712.field_40260);
                    // Creates the world with the fixed seed 1234L. The generator preset taken from
                    // the registry depends on FOTOS, so photo runs and video runs get different
                    // terrain from the same seed.
                    mc.method_41735()
                            .method_41895(MUNDO, info,
                                    new class_5285(1234L,
                                            FOTOS, false),
                    reg -> reg.method_30530(class_7924
                                    .field_41250)
                            .method_40290(FOTOS
                                    ? class_5317.field_25050
                                    : class_5317.field_25054)
                            .comp_349()
                            .method_45546(),
                            new class_442());
                    CelularMod.LOGGER.info(
                            "[Tour] creating world");
                    proxima();
                }
                break;

            case 1:
                // The counter advances only while a world and a player exist and no screen is
                // open, so any screen that appears pauses this whole schedule.
                if (mc.field_1687 != null
                        && mc.field_1724 != null
                        && mc.field_1755 == null) {
                    t++;
                    UUID eu = dono(mc);
                    // Sets up the world and creates the two bots. At t=55 the script looks them
                    // up, 35 ticks later, and logs a warning if Ana is not yet in the snapshot.
                    if (t == 20) {
                        cmd(mc, "gamemode creative");
                        cmd(mc, "time set noon");
                        cmd(mc, "gamerule doDaylightCycle false");
                        cmd(mc, "gamerule doMobSpawning false");
                        cmd(mc, "gamerule doWeatherCycle false");
                        cmd(mc, "weather clear");
                        cmd(mc, "give @s celular:celular");
                        cmd(mc, "phone bot Ana");
                        cmd(mc, "phone bot Bruno");
                    }
                    if (t == 30) {
                        mc.field_1690.method_31043(
                                class_5498.field_26666);
                    }
                    if (t == 55) {
                        String ana = numeroDe("Ana");
                        if (ana != null) {
                            DeviceClient.sendChatPrivateText(
                                    eu, ana,
                                    "Hi Ana! Wanna explore the cave today?");
                        } else {
                            CelularMod.LOGGER.warn(
                            "[Tour] bot Ana did not show up in contacts");
                        }
                        // The payloads use '|' separators, and their layout is interpreted by
                        // whatever receives DeviceClient.sendAction.
                        DeviceClient.sendAction(eu,
                                "notes.create",
                                "Shopping list|Iron, redstone, "
                                        + "copper and a glass pane "
                                        + "for the new phone||");
                        DeviceClient.sendAction(eu,
                                "social.account",
                                "player||Builder of things");
                    }
                    if (t == 70) {
                        DeviceClient.sendAction(eu,
                                "social.post",
                                "|First post on the new server!|");
                        DeviceClient.sendAction(eu,
                                "social.post", "|New base finished. "
                                        + "Come take a look|");
                    }
                    if (t == 85) {
                        String ana = numeroDe("Ana");
                        String bruno = numeroDe("Bruno");
                        // The group needs both bot numbers. The status is sent regardless, and the
                        // chess challenge only needs Ana. That challenge is the match phase 17
                        // tries to open as an online game.
                        if (ana != null && bruno != null) {
                            DeviceClient.sendAction(eu,
                                    "chat.group.create",
                                    "Server crew||"
                                            + ana + "," + bruno);
                        }
                        DeviceClient.sendAction(eu,
                                "chat.status.text",
                                "1|Up for a game tonight?");
                        if (ana != null) {
                            DeviceClient.sendAction(eu,
                                    "chess.challenge",
                                    ana + "|0");
                        }
                    }
                    if (t == 95) {
                        mc.field_1690
                                .method_31043(class_5498
                                .field_26664);
                    }
                    if (t == 130) {
                        // Invoked with the player and class_1268.field_5808. Phase 2 then waits
                        // for a CelularScreen to appear.
                        mc.field_1761
                                .method_2919(mc.field_1724,
                                        class_1268.field_5808);
                        proxima();
                    }
                    break;
                }
                break;

            case 2: {
                // The same t counts the ticks spent waiting for the phone and the ticks after it
                // opens. If the phone opens on the 12th tick, the first scripted tick is t=13. If
                // waiting lasts past t=30 the ENTER press is skipped, and after more than 200
                // waiting ticks the phase throws.
                if (mc.field_1755 instanceof CelularScreen tela) {
                    t++;
                    if (t == 30) {
                        tecla(tela, GLFW.GLFW_KEY_ENTER);
                    }
                    if (t == 80) {
                        // H and C are each pressed twice. Photo 02 at t=112 falls between the two
                        // H presses and photo 03 at t=180 between the two C presses.
                        tecla(tela, 72); // H
                    }
                    if (t == 120) {
                        tecla(tela, 72); // H
                    }
                    if (t == 150) {
                        tecla(tela, 67); // C
                    }
                    if (t == 200) {
                        tecla(tela, 67); // C
                    }
                    if (t == 215) {
                        proxima();
                    }
                    break;
                }
                if (++t > 200) {
                    throw new IllegalStateException(
                            "the phone did not open");
                }
                break;
            }

            case 3: {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) {
                    // Contacts opens at t=1. After the tap at (100, 200), photo 04 is taken at
                    // t=65, before the ESC at t=75. Photo 05 at t=100 follows the tap at (260,
                    // 94).
                    tela.openApp(0);                 // Contatos
                }
                if (t == 35) {
                    toque(tela, 100, 200);
                }
                if (t == 75) {
                    tecla(tela, GLFW.GLFW_KEY_ESCAPE);
                }
                if (t == 90) {
                    toque(tela, 260, 94);
                }
                if (t == 105) {
                    tela.openApp(-1);                // volta ao início
                }
                if (t == 112) {
                    proxima();
                }
                break;
            }

            case 4: {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) {
                    tela.openApp(1);                 // Mensagens
                }
                if (t == 30 && tela.activeAppInstance()
                        instanceof MessagesApp msgs) {
                    // Runs only when Messages is the active app. Photo 06 at t=95 comes after the
                    // second message sent at t=60, and photo 07 at t=140 after the status tab
                    // opens at t=110.
                    msgs.openPrivateThread(numeroDe("Ana"));
                }
                if (t == 60) {
                    // Outra mensagem para Ana pelo servidor.
                    String ana = numeroDe("Ana");
                    if (ana != null) {
                        DeviceClient.sendChatPrivateText(
                                dono(mc), ana,
                                "Found a huge cave right nearby");
                    }
                }
                if (t == 110 && tela.activeAppInstance()
                        instanceof MessagesApp msgs2) {
                    msgs2.openStatusTab();
                }
                if (t == 145) {
                    tela.openApp(-1);
                }
                if (t == 152) {
                    proxima();
                }
                break;
            }

            case 5: {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) {
                    tela.openApp(3);                 // Social
                }
                if (t == 30) {
                    // Two scrolls of -1 and then one of +2 bring the feed back to where it started
                    // before the tap on + at t=85.
                    rolar(tela, MEIO_X, 300, -1);    // desce o feed
                }
                if (t == 45) {
                    rolar(tela, MEIO_X, 300, -1);
                }
                if (t == 65) {
                    rolar(tela, MEIO_X, 300, 2);     // sobe
                }
                if (t == 85) {
                    toque(tela, 318, 440);           // +
                }
                // Digitação viva: o título vai entrando na caixa.
                if (t >= 100
                        && t < 100 + POST_DIGITADO.length()
                                * 2
                        && (t - 100) % 2 == 0) {
                    // The character index is (t - 100) / 2. At t=106 that is index 3, the 'n' of
                    // "Found". The text goes to the screen through method_25400, not through
                    // tecla.
                    tela.method_25400(
                            POST_DIGITADO.charAt(
                                    (t - 100) / 2), 0);
                }
                if (t == 175) {
                    toque(tela, 292, 488);           // publicar
                }
                if (t == 200) {
                    toque(tela, 200, 140);           // abre 1º post
                }
                if (t == 225) {
                    // Liking at t=225 and commenting at t=255 both target whatever post is first
                    // in the latest snapshot, which may be the one just published at t=175.
                    // Nothing is sent while the feed is empty.
                    UUID post = primeiraPublicacao();
                    if (post != null) {
                        DeviceClient.sendAction(dono(mc),
                                "social.like",
                                post.toString());
                    }
                }
                if (t == 255) {
                    UUID post = primeiraPublicacao();
                    if (post != null) {
                        DeviceClient.sendAction(dono(mc),
                                "social.comment", post
                                        + "|Looks amazing, "
                                        + "congrats!");
                    }
                }
                if (t == 285) {
                    tecla(tela, GLFW.GLFW_KEY_ESCAPE);
                }
                if (t == 305) {
                    toque(tela, 250, 95);
                }
                if (t == 330) {
                    toque(tela, 100, 95);
                }
                if (t == 350) {
                    toque(tela, 178, 490);
                }
                if (t == 380) {
                    // Photo 10 at t=400 is taken after this tap at t=380 and before the return to
                    // the feed at t=415.
                    toque(tela, 308, 490);           // Perfil
                }
                if (t == 415) {
                    toque(tela, 48, 490);            // volta ao Feed
                }
                if (t == 430) {
                    tela.openApp(-1);
                }
                if (t == 437) {
                    proxima();
                }
                break;
            }

            case 6: {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) {
                    tela.openApp(2);                 // Câmera
                }
                if (t == 45) {
                    // X is pressed at t=45 and t=65, before photo 11 at t=75. F is pressed at
                    // t=115, before photo 12 at t=140.
                    tecla(tela, GLFW.GLFW_KEY_X);
                }
                if (t == 65) {
                    tecla(tela, GLFW.GLFW_KEY_X);
                }
                if (t == 85) {
                    tecla(tela, GLFW.GLFW_KEY_SPACE);
                }
                if (t == 115) {
                    tecla(tela, GLFW.GLFW_KEY_F);
                }
                if (t == 145) {
                    tela.openApp(-1);
                }
                if (t == 152) {
                    proxima();
                }
                break;
            }

            case 7: {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) {
                    tela.openApp(4);                 // Galeria
                }
                if (t == 45) {
                    // Photo 14 at t=85 shows this opened item, before ESC closes it at t=95.
                    toque(tela, 136, 298);           // abre uma foto
                }
                if (t == 95) {
                    tecla(tela, GLFW.GLFW_KEY_ESCAPE);
                }
                if (t == 110) {
                    tela.openApp(-1);
                }
                if (t == 117) {
                    proxima();
                }
                break;
            }

            case 8: {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) {
                    tela.openApp(5);                 // Notas
                }
                if (t == 40) {
                    toque(tela, MEIO_X, 120);
                }
                if (t == 100) {
                    tecla(tela, GLFW.GLFW_KEY_ESCAPE);
                }
                if (t == 115) {
                    tela.openApp(-1);
                }
                if (t == 122) {
                    proxima();
                }
                break;
            }

            case 9: {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) {
                    tela.openApp(6);                 // Pintura
                }
                if (t == 25) {
                    tecla(tela, GLFW.GLFW_KEY_C);
                }
                if (t == 50) {
                    tecla(tela, GLFW.GLFW_KEY_C);
                }
                // Tecla 4 e um traço na diagonal.
                if (t == 58) {
                    tecla(tela, GLFW.GLFW_KEY_4);
                }
                if (t == 62) {
                    // First stroke: press at (130, 220), then 24 drag steps from t=63 to t=86,
                    // each at (130 + 4k, 220 + 3k) with k = t - 62 and a delta of (4, 3). At t=86,
                    // k=24 gives (226, 292), which is exactly the release point at t=87.
                    pressionar(tela, 130, 220);
                }
                if (t > 62 && t <= 86) {
                    arrastar(tela, 130 + (t - 62) * 4,
                            220 + (t - 62) * 3, 4, 3);
                }
                if (t == 87) {
                    soltar(tela, 226, 292);
                }
                // Tecla 2 e um traço horizontal ondulado.
                if (t == 95) {
                    tecla(tela, GLFW.GLFW_KEY_2);
                }
                if (t == 100) {
                    pressionar(tela, 128, 310);
                }
                if (t > 100 && t <= 124) {
                    // Second stroke: x moves from 132 to 224 in steps of 4, ending at the release
                    // point (224, 310). y alternates between 304 on odd ticks and 310 on even
                    // ones, while the delta passed stays (4, 0). Photo 17 at t=155 falls between
                    // the two L presses.
                    arrastar(tela, 128 + (t - 100) * 4,
                            310 - (t % 2) * 6, 4, 0);
                }
                if (t == 125) {
                    soltar(tela, 224, 310);
                }
                if (t == 135) {
                    tecla(tela,
                            GLFW.GLFW_KEY_L);   // abre as camadas
                }
                if (t == 160) {
                    tecla(tela,
                            GLFW.GLFW_KEY_L);   // volta
                }
                if (t == 170) {
                    tela.openApp(-1);
                }
                if (t == 177) {
                    proxima();
                }
                break;
            }

            case 10: {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) {
                    tela.openApp(10);                // Música
                }
                if (t == 45
                        && tela.activeAppInstance()
                                instanceof MusicApp m) {
                    // Each test hook runs only if Music is the active app, so a wrong app index
                    // turns these steps into no-ops instead of errors. Photo 18 at t=110 follows
                    // the play call at t=85.
                    m.autotestAbaMidi();
                }
                if (t == 70
                        && tela.activeAppInstance()
                                instanceof MusicApp m2) {
                    m2.autotestSelecionar(1);
                }
                if (t == 85
                        && tela.activeAppInstance()
                                instanceof MusicApp m3) {
                    m3.autotestTocar(dono(mc));
                }
                if (t == 120) {
                    tela.openApp(-1);
                }
                if (t == 127) {
                    proxima();
                }
                break;
            }

            case 11: {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) {
                    tela.openApp(11);                // Relógio
                }
                if (t == 35) {
                    // Photo 19 at t=105 falls between the L press at t=90 and the second SPACE at
                    // t=110.
                    toque(tela, 223, 482);
                }
                if (t == 55) {
                    tecla(tela, GLFW.GLFW_KEY_SPACE);
                }
                if (t == 90) {
                    tecla(tela, GLFW.GLFW_KEY_L);
                }
                if (t == 110) {
                    tecla(tela, GLFW.GLFW_KEY_SPACE);
                }
                if (t == 125) {
                    toque(tela, 137, 482);
                }
                if (t == 150) {
                    tela.openApp(-1);
                }
                if (t == 157) {
                    proxima();
                }
                break;
            }

            case 12: {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) {
                    tela.openApp(9);                 // Calculadora
                }
                // 12 × 8 =, pelo teclado.
                if (t == 28) {
                    // The keys are spaced 6 to 10 ticks apart. Photo 20 at t=95 is taken after
                    // ENTER at t=60 and Q at t=85.
                    tecla(tela, GLFW.GLFW_KEY_1);
                }
                if (t == 34) {
                    tecla(tela, GLFW.GLFW_KEY_2);
                }
                if (t == 42) {
                    tecla(tela, GLFW.GLFW_KEY_KP_MULTIPLY);
                }
                if (t == 50) {
                    tecla(tela, GLFW.GLFW_KEY_8);
                }
                if (t == 60) {
                    tecla(tela, GLFW.GLFW_KEY_ENTER);
                }
                if (t == 85) {
                    tecla(tela, GLFW.GLFW_KEY_Q);
                }
                if (t == 105) {
                    tela.openApp(-1);
                }
                if (t == 112) {
                    proxima();
                }
                break;
            }

            case 13: {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) {
                    tela.openApp(7);                 // Tetris
                }
                if (t == 30) {
                    tecla(tela, GLFW.GLFW_KEY_ENTER);
                }
                // Cada peça, a cada 20 tiques: gira, vai à esquerda,
                // anda uma casa a mais à direita que a anterior e cai.
                if (t >= 40 && t < 200) {
                    // The window t=40 to 199 gives 8 slots of 20 ticks, with s from 0 to 7. In
                    // slot s=3 (t=100 to 119): UP at 102, LEFT at 104 through 108, RIGHT at 110,
                    // 111 and 112, SPACE at 117. With s at most 7, the RIGHT presses end by j=16,
                    // before the drop at j=17. Photo 21 at t=195 comes before the last drop at
                    // t=197.
                    int j = (t - 40) % 20, s = (t - 40) / 20;
                    if (j == 2) {
                        tecla(tela, GLFW.GLFW_KEY_UP);
                    }
                    if (j >= 4 && j <= 8) {
                        tecla(tela, GLFW.GLFW_KEY_LEFT);
                    }
                    if (j >= 10 && j < 10 + s) {
                        tecla(tela, GLFW.GLFW_KEY_RIGHT);
                    }
                    if (j == 17) {
                        tecla(tela, GLFW.GLFW_KEY_SPACE);
                    }
                }
                if (t == 210) {
                    tela.openApp(-1);
                }
                if (t == 217) {
                    proxima();
                }
                break;
            }

            case 14: {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) {
                    tela.openApp(12);                // 2048
                }
                // Padrão ←↓→↓, uma seta a cada 7 tiques.
                if (t >= 30 && t < 110 && t % 7 == 0) {
                    // The ticks used are the multiples of 7 from 35 to 105, 11 presses in all. The
                    // index is (t / 7) % 4, so t=35 gives 1 (DOWN), 42 gives RIGHT, 49 gives DOWN
                    // and 56 gives LEFT. The cycle therefore starts on DOWN.
                    int[] dir = {
                            GLFW.GLFW_KEY_LEFT,
                            GLFW.GLFW_KEY_DOWN,
                            GLFW.GLFW_KEY_RIGHT,
                            GLFW.GLFW_KEY_DOWN};
                    tecla(tela, dir[(t / 7) % 4]);
                }
                if (t == 125) {
                    tela.openApp(-1);
                }
                if (t == 132) {
                    proxima();
                }
                break;
            }

            case 15: {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) {
                    tela.openApp(13);                // Saúde
                }
                if (t == 35) {
                    // Two scrolls of -2 followed by one of +4 sum to zero, returning the cards to
                    // their starting position.
                    rolar(tela, MEIO_X, 300, -2);    // desce os cards
                }
                if (t == 55) {
                    rolar(tela, MEIO_X, 300, -2);
                }
                if (t == 75) {
                    rolar(tela, MEIO_X, 300, 4);     // volta ao topo
                }
                if (t == 90) {
                    tela.openApp(-1);
                }
                if (t == 97) {
                    proxima();
                }
                break;
            }

            case 16: {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) {
                    tela.openApp(14);                // Tempo
                }
                if (t == 35) {
                    pressionar(tela, MEIO_X, 300);
                }
                if (t > 35 && t <= 60) {
                    // 25 steps of -3 from t=36 to t=60 move x from 177 to 180 - 75 = 105, the
                    // point where soltar releases at t=61.
                    arrastar(tela,
                            MEIO_X - (t - 35) * 3, 300, -3, 0);
                }
                if (t == 61) {
                    soltar(tela, 105, 300);
                }
                if (t == 85) {
                    tela.openApp(-1);
                }
                if (t == 92) {
                    proxima();
                }
                break;
            }

            case 17: {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) {
                    tela.openApp(15);                // Xadrez
                }
                // Duas tentativas de abrir a partida ativa; sem ela,
                // cai no jogo local contra o celular.
                if ((t == 30 || t == 50) && !partidaOnline
                        && tela.activeAppInstance()
                                instanceof ChessApp c) {
                    // Two attempts, at t=30 and t=50, allow time for the challenge sent in phase 1
                    // to show up. If both fail, t=65 switches to the local game, and the move loop
                    // below stays off because partidaOnline remains false.
                    partidaOnline =
                            c.autotestAbrirPartidaAtiva();
                }
                if (t == 65 && !partidaOnline
                        && tela.activeAppInstance()
                                instanceof ChessApp c2) {
                    c2.autotestJogarContraOCelular();
                    CelularMod.LOGGER.warn("[Tour] "
                            + "chess: no match with "
                            + "the bot, fell back to "
                            + "the local game");
                }
                // Até 4 lances, só na partida online.
                if (t > 70 && t < 175 && t % 10 == 0
                        && lancesXadrez < 4 && partidaOnline
                        && tela.activeAppInstance()
                                instanceof ChessApp cc) {
                    // Move attempts fall on t = 80, 90 and so on up to 170, ten chances in all.
                    // Only calls that return true are counted, and the loop stops after 4
                    // successful moves. Photo 25 at t=180 comes before the count is logged at
                    // t=185.
                    if (cc.autotestJogarUmLance(dono(mc))) {
                        lancesXadrez++;
                    }
                }
                if (t == 185) {
                    CelularMod.LOGGER.info(
                            "[Tour] chess: {} move(s)",
                            lancesXadrez);
                    tela.openApp(-1);
                }
                if (t == 192) {
                    proxima();
                }
                break;
            }

            case 18: {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) {
                    tela.openApp(16);                // Calma
                }
                if (t == 40) {
                    toque(tela, MEIO_X, 130);
                }
                if (t == 75) {
                    toque(tela, MEIO_X, 448);
                }
                if (t == 145) {
                    tela.openApp(-1);
                }
                if (t == 152) {
                    proxima();
                }
                break;
            }

            case 19: {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) {
                    tela.openApp(8);                 // Ajustes
                }
                // Entra direto nas subtelas: tema (troca para o
                // claro) → papel de parede → destaque → início.
                if (t == 35) {
                    // Jumps straight to each subview, so the photos line up with them: theme at
                    // t=90 after the light theme is sent at t=60, wallpaper at t=130, and home at
                    // t=210. The home shot depends on openApp(-1) at t=195 and on proxima waiting
                    // until t=215.
                    abrirAjustes(tela,
                            SettingsApp.SettingsView.THEME);
                }
                if (t == 60) {
                    DeviceClient.sendAction(dono(mc),
                            "profile.theme", "light");
                }
                if (t == 100) {
                    abrirAjustes(tela,
                            SettingsApp.SettingsView.WALLPAPER);
                }
                if (t == 140) {
                    abrirAjustes(tela,
                            SettingsApp.SettingsView.ACCENT);
                }
                if (t == 175) {
                    abrirAjustes(tela,
                            SettingsApp.SettingsView.HUB);
                }
                if (t == 195) {
                    tela.openApp(-1);
                }
                if (t == 215) {
                    proxima();
                }
                break;
            }

            case 20:
                // Fecha o celular, muda a câmera e encerra o jogo.
                t++;
                if (t == 20) {
                    // method_1507(null) runs at t=20 of this phase.
                    mc.method_1507(null);
                }
                if (t == 30) {
                    mc.field_1690.method_31043(
                    class_5498.field_26666);
                }
                if (t == 80) {
                    CelularMod.LOGGER.info("[Tour] done");
                    mc.method_1592();
                    // Moves fase to 21, which has no case. If ticks keep arriving after the close
                    // call, the default branch does nothing, and the close and the "done" log are
                    // not repeated.
                    proxima();
                }
                break;

            // Reached only after phase 20, for any fase of 21 or more.
            default:
                break;
        }
    }
}
