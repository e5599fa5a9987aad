/*
 * Runs a scripted client-side tour of the phone mod, one step per call to aoTicar, but only when
 * the system properties enable it. All state is static: fase picks a case in passo's switch, and t
 * counts ticks inside that phase. proxima is the only way forward, so every case must reach it on
 * some tick. Phase 0 prepares the window, deletes the previous tour world and creates a fresh one.
 * Phase 1 seeds state through commands and DeviceClient actions, phases 2–19 drive the phone
 * screen with synthetic input mapped from logical phone coordinates, and phase 20 stops the
 * client. After each step fotografar checks a (phase, tick) schedule, and a watchdog or any thrown
 * error also stops the client.
 */
package com.lanvotro.client;

import com.lanvotro.CelularMod;
import com.lanvotro.data.ContactView;
import com.lanvotro.data.DeviceView;
import com.lanvotro.data.social.SocialPost;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.apps.ChessApp;
import com.lanvotro.gui.apps.MessagesApp;
import com.lanvotro.gui.apps.MusicApp;
import com.lanvotro.gui.apps.SettingsApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.lwjgl.glfw.GLFW;

/**
 * Turnê automática do celular no cliente, ativada com {@code -Dcelular.tour=true}
 * (e desligada quando {@code celular.autotest.mp} está definido).
 *
 * <p>Cria um mundo novo, abre o aparelho e percorre os apps fase a fase.
 * Com {@code -Dcelular.tour.fotos=true} tira capturas nos pontos do roteiro.
 */
public final class DemoTour {

    /**
     * Read once at class initialization. Because getProperty defaults to "", an unset
     * celular.autotest.mp and an empty one both leave the tour active; only a non-empty value
     * disables it.
     */
    private static final boolean ATIVO =
            Boolean.getBoolean("celular.tour") && System.getProperty("celular.autotest.mp", "").isEmpty();

    /** Mundo que a turnê cria do zero a partir da tela de título. */
    private static final String MUNDO = "celular_tour";

    /** Texto digitado, letra a letra, na publicação do mural. */
    private static final String POST_DIGITADO = "Found a giant cave today";

    /**
     * Index of the current case in passo. It starts at 0 and changes only in proxima; once it
     * passes 20, the default case makes every tick a no-op.
     */
    private static int fase = 0;
    /** Tiques decorridos na fase atual. */
    private static int t = 0;
    /**
     * Set in phase 17 once ChessApp reports it opened an active match. It decides between the
     * online moves and the local fallback.
     */
    private static boolean partidaOnline = false;
    /**
     * Number of chess moves accepted in phase 17, capped at 4 by the move condition.
     */
    private static int lancesXadrez = 0;
    /**
     * Captured when the class loads, so the 8-minute budget counts from that moment and not from
     * phase 0.
     */
    private static final long INICIO_MS = System.currentTimeMillis();

    private DemoTour() {}

    /**
     * Only logs; the tour needs no setup beyond the static fields.
     */
    public static void init() {
        if (!ATIVO) return;
        CelularMod.LOGGER.info("[Tour] armed");
    }

    /**
     * Per-tick entry point. It checks the watchdog first, then runs one step and then the photo
     * check, so any failure in either stops the client.
     */
    public static void aoTicar() {
        if (!ATIVO) return;
        Minecraft mc = Minecraft.getInstance();
        long agora = System.currentTimeMillis();
        // faseVista starts at -1, so the first tick also logs phase 0 and restarts the per-phase
        // timer. After that, this branch fires only on the first tick after proxima.
        if (fase != faseVista) {
            faseVista = fase;
            faseDesdeMs = agora;
            CelularMod.LOGGER.info("[Tour] phase {}", fase);
        }
        // Watchdog: 8 minutos para a turnê inteira e 90 s por fase.
        if (agora - INICIO_MS > 480_000L || agora - faseDesdeMs > 90_000L) {
            CelularMod.LOGGER.error("[Tour] watchdog (phase {} t={}) — closing", fase, t);
            // Stopping is only requested, so the return keeps this tick from running another step
            // on a client that is shutting down.
            mc.stop();
            return;
        }
        // Photos run after passo, so a schedule entry sees t as already incremented by this tick.
        // For example, the tick on which phase 2 sets t to 70 also grabs 01_home.
        try {
            passo(mc);
            fotografar(mc);
        } catch (Throwable erro) {
            // Catching Throwable covers the IllegalStateException from celular() when the phone
            // screen closes mid-phase. The phase and tick are logged before the client stops.
            CelularMod.LOGGER.error("[Tour] failed at phase {} t={}", fase, t, erro);
            mc.stop();
        }
    }

    /** Fase vista no último tique; o watchdog conta o tempo desde a troca de fase. */
    private static int faseVista = -1;
    /**
     * Reset on every phase change; the 90 s per-phase limit is measured from here.
     */
    private static long faseDesdeMs = System.currentTimeMillis();

    /** Captura tirada quando a turnê está na fase e no tique indicados. */
    private record Foto(int fase, int tique, String nome) {}

    /**
     * Scanned in full on every tick. An entry can fire only if its tick comes before the tick on
     * which that phase calls proxima, because t restarts at 0 afterwards.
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
            new Foto(6, 140, "12_camera_selfie"), new Foto(7, 40, "13_galeria_mosaico"),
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
            new Foto(19, 210, "29_home_tema_claro")};

    /**
     * Also changes phase 0: it sets a larger window, a fixed window position, and a normal world
     * with structures instead of a flat one.
     */
    private static final boolean FOTOS = Boolean.getBoolean("celular.tour.fotos");

    private static void fotografar(Minecraft mc) {
        if (!FOTOS) return;
        for (Foto foto : ROTEIRO_DE_FOTOS) {
            if (foto.fase() == fase && foto.tique() == t) {
                // There is no break, so two entries with the same phase and tick would both be
                // grabbed. The callback only logs the name once the grab reports back.
                Screenshot.grab(mc.gameDirectory, foto.nome() + ".png", mc.getMainRenderTarget(),
                        mensagem -> CelularMod.LOGGER.info("[Tour] photo {}", foto.nome()));
            }
        }
    }

    /**
     * Resetting t here, combined with the t++ at the top of most cases, means the first counted
     * tick of each phase sees t == 1.
     */
    private static void proxima() {
        fase++;
        t = 0;
    }

    /** Leva a janela do jogo para o topo da tela. */
    static void encostarNoTopo(Minecraft mc) {
        // Places the window at screen position (320, 0); phase 0 uses this only when photos are
        // off.
        org.lwjgl.glfw.GLFW.glfwSetWindowPos(mc.getWindow().getWindow(), 320, 0);
    }

    /**
     * Sends the command text without a leading slash. It needs mc.player, which phase 1 checks
     * before any call.
     */
    private static void cmd(Minecraft mc, String comando) {
        mc.player.connection.sendCommand(comando);
    }

    /**
     * The local player's UUID, passed as the owner argument to every DeviceClient call.
     */
    private static UUID dono(Minecraft mc) {
        return mc.player.getUUID();
    }

    /** Número do contato com esse nome, pelo último snapshot do aparelho; null se não houver. */
    private static String numeroDe(String nome) {
        DeviceView retrato = DeviceClient.lastSnapshot();
        if (retrato == null || retrato.contacts() == null) return null;
        for (ContactView contato : retrato.contacts()) {
            // Matching is case-insensitive and the first match wins. A contact whose customName is
            // null simply fails equalsIgnoreCase and is skipped.
            if (nome.equalsIgnoreCase(contato.customName())) return contato.number();
        }
        return null;
    }

    /** Primeiro post do mural, pelo último snapshot do aparelho; null se não houver. */
    private static UUID primeiraPublicacao() {
        DeviceView retrato = DeviceClient.lastSnapshot();
        if (retrato == null || retrato.redeSocial() == null) return null;
        List<SocialPost> mural = retrato.redeSocial().feed();
        // Returns the id of element 0 of the feed as the snapshot holds it, whatever order the
        // snapshot uses.
        return mural.isEmpty() ? null : mural.get(0).id();
    }

    /**
     * Logical layout of the phone screen: origin (8, 12), size 344 by 516. The derived values are
     * APP_Y = 34, NAV_Y = 508 and MEIO_X = 180. For example, the contacts tap at MEIO_X + 80,
     * APP_Y + 60 lands on logical point (260, 94).
     */
    private static final int TELA_X = 8;
    private static final int TELA_Y = 12;
    private static final int TELA_W = 344;
    private static final int TELA_H = 516;
    private static final int APP_Y = TELA_Y + 22;
    private static final int NAV_Y = TELA_Y + TELA_H - 20;
    private static final int MEIO_X = TELA_X + TELA_W / 2;

    // Convertem coordenadas lógicas do aparelho em coordenadas da tela do jogo.
    private static double jx(CelularScreen tela, double logicoX) {
        // Scales first, then adds the offset. With a scale of 1.5 and an offset of 100, logical x
        // 180 maps to 370.
        return logicoX * tela.phoneScale() + tela.phoneScreenOffsetX();
    }

    private static double jy(CelularScreen tela, double logicoY) {
        return logicoY * tela.phoneScale() + tela.phoneScreenOffsetY();
    }

    private static void pressionar(CelularScreen tela, double x, double y) {
        // Left-button press at the mapped point.
        tela.mouseClicked(jx(tela, x), jy(tela, y), GLFW.GLFW_MOUSE_BUTTON_LEFT);
    }

    private static void soltar(CelularScreen tela, double x, double y) {
        tela.mouseReleased(jx(tela, x), jy(tela, y), GLFW.GLFW_MOUSE_BUTTON_LEFT);
    }

    /**
     * Press and release happen at the same point within one tick.
     */
    private static void toque(CelularScreen tela, double x, double y) {
        pressionar(tela, x, y);
        soltar(tela, x, y);
    }

    private static void arrastar(CelularScreen tela, double x, double y, double dx, double dy) {
        // The position is mapped with the offset, but the deltas are only scaled, because they are
        // distances rather than positions.
        tela.mouseDragged(jx(tela, x), jy(tela, y), GLFW.GLFW_MOUSE_BUTTON_LEFT,
                dx * tela.phoneScale(), dy * tela.phoneScale());
    }

    private static void rolar(CelularScreen tela, double x, double y, double quanto) {
        // Scrolls with a horizontal amount of 0 and a vertical amount of quanto, at the mapped
        // point.
        tela.mouseScrolled(jx(tela, x), jy(tela, y), 0, quanto);
    }

    private static void tecla(CelularScreen tela, int codigo) {
        // Sends only a key press, with scancode 0 and no modifiers; no release or charTyped
        // follows.
        tela.keyPressed(codigo, 0, 0);
    }

    /**
     * Throwing here lets aoTicar stop the client when the phone screen is gone, instead of sending
     * input to another screen.
     */
    private static CelularScreen celular(Minecraft mc) {
        if (mc.screen instanceof CelularScreen tela) return tela;
        throw new IllegalStateException("the phone screen closed at phase " + fase);
    }

    private static void abrirAjustes(CelularScreen tela, SettingsApp.SettingsView vista) {
        // Does nothing when the active app is not SettingsApp, so a late or failed app switch
        // skips the view change without an error.
        if (tela.activeAppInstance() instanceof SettingsApp ajustes) ajustes.openView(vista);
    }

    /**
     * Performs one tick of the current phase. Most cases increment t first and then act on exact
     * tick values, so an action fires at most once per phase.
     */
    private static void passo(Minecraft mc) throws Exception {
        switch (fase) {
            case 0 -> {
                // Espera a tela de título, já sem a tela de carregamento por cima.
                if (!(mc.screen instanceof TitleScreen)) return;
                // The loading overlay can sit on top of the title screen, so creating the world
                // waits until it is gone.
                if (mc.getOverlay() != null) return;
                // Keeps the run going when the window loses focus, and hides the HUD for the
                // screenshots.
                mc.options.pauseOnLostFocus = false;
                mc.options.hideGui = true;
                // The window is 1920x1080 with photos and 1280x1000 without. GUI scale 2 takes
                // effect through resizeDisplay.
                mc.getWindow().setWindowed(FOTOS ? 1920 : 1280, FOTOS ? 1080 : 1000);
                mc.options.guiScale().set(2);
                mc.resizeDisplay();
                if (FOTOS) {
                    GLFW.glfwSetWindowPos(mc.getWindow().getWindow(), 0, 0);
                } else {
                    encostarNoTopo(mc);
                }
                // Apaga o mundo de uma turnê anterior, se existir.
                Path salvo = mc.gameDirectory.toPath().resolve("saves").resolve(MUNDO);
                // Reverse order puts each path before its parent directory, so files are removed
                // before the folders that hold them. The result of delete is ignored.
                if (Files.isDirectory(salvo)) {
                    try (Stream<Path> arquivos = Files.walk(salvo)) {
                        arquivos.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                    }
                }
                // Creative, not hardcore, peaceful, with commands allowed. WorldOptions uses seed
                // 1234, generates structures only when FOTOS is on, and adds no bonus chest.
                LevelSettings guiador = new LevelSettings(MUNDO, GameType.CREATIVE, false,
                        Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.DEFAULT);
                // Mundo normal para as fotos, plano nas demais rodadas.
                mc.createWorldOpenFlows().createFreshLevel(MUNDO, guiador, new WorldOptions(1234L, FOTOS, false),
                        acervo -> acervo.registryOrThrow(Registries.WORLD_PRESET)
                                .getHolderOrThrow(FOTOS ? WorldPresets.NORMAL : WorldPresets.FLAT).value()
                                .createWorldDimensions(),
                        new TitleScreen());
                CelularMod.LOGGER.info("[Tour] creating world");
                // Moves on right away; phase 1 waits until the level and player exist.
                proxima();
            }
            case 1 -> {
                // Já no mundo: prepara o estado por comandos e ações do aparelho.
                if (mc.level == null || mc.player == null || mc.screen != null) return;
                // Counts only ticks with the world loaded and no screen open, so the schedule
                // pauses while any screen is showing.
                t++;
                UUID eu = dono(mc);
                // Bots are spawned at t 20 and their contacts are looked up at t 55. This leaves
                // ticks for a snapshot that lists them; if Ana is missing, only a warning is
                // logged.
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
                if (t == 30) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
                if (t == 55) {
                    String ana = numeroDe("Ana");
                    if (ana != null) DeviceClient.sendChatPrivateText(eu, ana, "Hi Ana! Wanna explore the cave today?");
                    else CelularMod.LOGGER.warn("[Tour] bot Ana did not show up in contacts");
                    DeviceClient.sendAction(eu, "notes.create",
                            "Shopping list|Iron, redstone, copper and a glass pane for the new phone||");
                    DeviceClient.sendAction(eu, "social.account", "player||Builder of things");
                }
                if (t == 70) {
                    DeviceClient.sendAction(eu, "social.post", "|First post on the new server!|");
                    DeviceClient.sendAction(eu, "social.post", "|New base finished. Come take a look|");
                }
                // Grupo, status e desafio de xadrez.
                if (t == 85) {
                    String ana = numeroDe("Ana");
                    String bruno = numeroDe("Bruno");
                    // The group is created only when both bot numbers were found. The status text
                    // and the chess challenge to Ana do not depend on Bruno.
                    if (ana != null && bruno != null) DeviceClient.sendAction(eu, "chat.group.create", "Server crew||" + ana + "," + bruno);
                    DeviceClient.sendAction(eu, "chat.status.text", "1|Up for a game tonight?");
                    if (ana != null) DeviceClient.sendAction(eu, "chess.challenge", ana + "|0");
                }
                if (t == 95) mc.options.setCameraType(CameraType.FIRST_PERSON);
                // Usa o item para abrir o celular.
                if (t == 130) {
                    // Uses the phone given at t 20 from the main hand. Phase 2 then waits for the
                    // phone screen to appear.
                    mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
                    proxima();
                }
            }
            case 2 -> {
                if (!(mc.screen instanceof CelularScreen tela)) {
                    // Waiting ticks also advance t, so the key schedule and photo ticks count from
                    // the use of the item. If the screen appears after 25 ticks, t is 26 on its
                    // first tick and Enter fires 4 ticks later. More than 200 waiting ticks fail
                    // the phase.
                    if (++t > 200) throw new IllegalStateException("the phone did not open");
                    return;
                }
                t++;
                // Key presses fall between the photos at t 70, 112 and 180.
                if (t == 30) tecla(tela, GLFW.GLFW_KEY_ENTER);
                if (t == 80) tecla(tela, GLFW.GLFW_KEY_H);
                if (t == 120) tecla(tela, GLFW.GLFW_KEY_H);
                if (t == 150) tecla(tela, GLFW.GLFW_KEY_C);
                if (t == 200) tecla(tela, GLFW.GLFW_KEY_C);
                if (t == 215) proxima();
            }
            case 3 -> {
                CelularScreen tela = celular(mc);
                t++;
                // Each app phase opens an app by index at t 1, calls openApp(-1) a few ticks
                // before proxima, and leaves the remaining ticks for the screen to settle.
                if (t == 1) tela.openApp(0);
                if (t == 35) toque(tela, 100, 200);
                if (t == 75) tecla(tela, GLFW.GLFW_KEY_ESCAPE);
                if (t == 90) toque(tela, MEIO_X + 80, APP_Y + 60);
                if (t == 105) tela.openApp(-1);
                if (t == 112) proxima();
            }
            case 4 -> {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) tela.openApp(1);
                // Passes whatever numeroDe returns, which is null if Ana is not among the
                // contacts.
                if (t == 30 && tela.activeAppInstance() instanceof MessagesApp mensagens) mensagens.openPrivateThread(numeroDe("Ana"));
                if (t == 60) {
                    String ana = numeroDe("Ana");
                    if (ana != null) DeviceClient.sendChatPrivateText(dono(mc), ana, "Found a huge cave right nearby");
                }
                if (t == 110 && tela.activeAppInstance() instanceof MessagesApp mensagens) mensagens.openStatusTab();
                if (t == 145) tela.openApp(-1);
                if (t == 152) proxima();
            }
            case 5 -> {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) tela.openApp(3);
                if (t == 30) rolar(tela, MEIO_X, 300, -1);
                if (t == 45) rolar(tela, MEIO_X, 300, -1);
                if (t == 65) rolar(tela, MEIO_X, 300, 2);
                if (t == 85) toque(tela, 318, 440);
                // Digita a publicação, um caractere a cada dois tiques.
                if (t >= 100 && t < 100 + POST_DIGITADO.length() * 2 && (t - 100) % 2 == 0)
                    tela.charTyped(POST_DIGITADO.charAt((t - 100) / 2), 0);
                // The text has 24 characters, typed on the even ticks from 100 to 146. This tap at
                // 175 therefore comes after the last character.
                if (t == 175) toque(tela, 292, 488);
                if (t == 200) toque(tela, 200, 140);
                if (t == 225) {
                    // The like and the comment both target the first post in the current snapshot,
                    // and each is skipped when the feed is empty.
                    UUID post = primeiraPublicacao();
                    if (post != null) DeviceClient.sendAction(dono(mc), "social.like", post.toString());
                }
                if (t == 255) {
                    UUID post = primeiraPublicacao();
                    if (post != null) DeviceClient.sendAction(dono(mc), "social.comment", post + "|Looks amazing, congrats!");
                }
                if (t == 285) tecla(tela, GLFW.GLFW_KEY_ESCAPE);
                if (t == 305) toque(tela, 250, 95);
                if (t == 330) toque(tela, 100, 95);
                if (t == 350) toque(tela, 178, 490);
                if (t == 380) toque(tela, 308, 490);
                if (t == 415) toque(tela, 48, 490);
                if (t == 430) tela.openApp(-1);
                if (t == 437) proxima();
            }
            case 6 -> {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) tela.openApp(2);
                if (t == 45) tecla(tela, GLFW.GLFW_KEY_X);
                if (t == 65) tecla(tela, GLFW.GLFW_KEY_X);
                if (t == 85) tecla(tela, GLFW.GLFW_KEY_SPACE);
                if (t == 115) tecla(tela, GLFW.GLFW_KEY_F);
                if (t == 145) tela.openApp(-1);
                if (t == 152) proxima();
            }
            case 7 -> {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) tela.openApp(4);
                if (t == 45) toque(tela, 136, 298);
                if (t == 95) tecla(tela, GLFW.GLFW_KEY_ESCAPE);
                if (t == 110) tela.openApp(-1);
                if (t == 117) proxima();
            }
            case 8 -> {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) tela.openApp(5);
                if (t == 40) toque(tela, MEIO_X, 120);
                if (t == 100) tecla(tela, GLFW.GLFW_KEY_ESCAPE);
                if (t == 115) tela.openApp(-1);
                if (t == 122) proxima();
            }
            case 9 -> {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) tela.openApp(6);
                if (t == 25) tecla(tela, GLFW.GLFW_KEY_C);
                if (t == 50) tecla(tela, GLFW.GLFW_KEY_C);
                if (t == 58) tecla(tela, GLFW.GLFW_KEY_4);
                // Primeiro traço, na diagonal.
                if (t == 62) pressionar(tela, 130, 220);
                // Makes 24 drags, from t 63 to 86, each moving 4 right and 3 down. At t 86 the
                // point is (226, 292), exactly where the release happens.
                if (t > 62 && t <= 86) arrastar(tela, 130 + (t - 62) * 4, 220 + (t - 62) * 3, 4, 3);
                if (t == 87) soltar(tela, 226, 292);
                if (t == 95) tecla(tela, GLFW.GLFW_KEY_2);
                // Segundo traço, horizontal em zigue-zague.
                if (t == 100) pressionar(tela, 128, 310);
                // At t 124 x reaches 224, the release point. y alternates between 310 and 304 with
                // the parity of t, while the reported delta stays (4, 0).
                if (t > 100 && t <= 124) arrastar(tela, 128 + (t - 100) * 4, 310 - (t % 2) * 6, 4, 0);
                if (t == 125) soltar(tela, 224, 310);
                if (t == 135) tecla(tela, GLFW.GLFW_KEY_L);
                if (t == 160) tecla(tela, GLFW.GLFW_KEY_L);
                if (t == 170) tela.openApp(-1);
                if (t == 177) proxima();
            }
            case 10 -> {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) tela.openApp(10);
                // Each music hook rechecks that the active app is MusicApp, so the step is skipped
                // if the app did not open.
                if (t == 45 && tela.activeAppInstance() instanceof MusicApp musica) musica.autotestAbaMidi();
                if (t == 70 && tela.activeAppInstance() instanceof MusicApp musica) musica.autotestSelecionar(1);
                if (t == 85 && tela.activeAppInstance() instanceof MusicApp musica) musica.autotestTocar(dono(mc));
                if (t == 120) tela.openApp(-1);
                if (t == 127) proxima();
            }
            case 11 -> {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) tela.openApp(11);
                if (t == 35) toque(tela, 223, 482);
                if (t == 55) tecla(tela, GLFW.GLFW_KEY_SPACE);
                if (t == 90) tecla(tela, GLFW.GLFW_KEY_L);
                if (t == 110) tecla(tela, GLFW.GLFW_KEY_SPACE);
                if (t == 125) toque(tela, 137, 482);
                if (t == 150) tela.openApp(-1);
                if (t == 157) proxima();
            }
            case 12 -> {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) tela.openApp(9);
                if (t == 28) tecla(tela, GLFW.GLFW_KEY_1);
                if (t == 34) tecla(tela, GLFW.GLFW_KEY_2);
                if (t == 42) tecla(tela, GLFW.GLFW_KEY_KP_MULTIPLY);
                if (t == 50) tecla(tela, GLFW.GLFW_KEY_8);
                if (t == 60) tecla(tela, GLFW.GLFW_KEY_ENTER);
                if (t == 85) tecla(tela, GLFW.GLFW_KEY_Q);
                if (t == 105) tela.openApp(-1);
                if (t == 112) proxima();
            }
            case 13 -> {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) tela.openApp(7);
                if (t == 30) tecla(tela, GLFW.GLFW_KEY_ENTER);
                // Uma peça a cada 20 tiques: gira, encosta à esquerda, anda para a direita e cai.
                if (t >= 40 && t < 200) {
                    // Ticks 40 to 199 give 8 pieces of 20 ticks each. Every piece is rotated at
                    // step 2, pushed left five times, moved right once per earlier piece, and
                    // dropped at step 17. For piece 3, the right presses fall on t 110, 111 and
                    // 112.
                    int passo = (t - 40) % 20;
                    int peca = (t - 40) / 20;
                    if (passo == 2) tecla(tela, GLFW.GLFW_KEY_UP);
                    if (passo >= 4 && passo <= 8) tecla(tela, GLFW.GLFW_KEY_LEFT);
                    if (passo >= 10 && passo < 10 + peca) tecla(tela, GLFW.GLFW_KEY_RIGHT);
                    if (passo == 17) tecla(tela, GLFW.GLFW_KEY_SPACE);
                }
                if (t == 210) tela.openApp(-1);
                if (t == 217) proxima();
            }
            case 14 -> {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) tela.openApp(12);
                // Fires on multiples of 7 from 35 to 105, which is 11 presses. The index (t / 7) %
                // 4 gives down, right, down, left, repeating from t 35.
                if (t >= 30 && t < 110 && t % 7 == 0) {
                    int[] setas = {GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_DOWN};
                    tecla(tela, setas[(t / 7) % 4]);
                }
                if (t == 125) tela.openApp(-1);
                if (t == 132) proxima();
            }
            case 15 -> {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) tela.openApp(13);
                if (t == 35) rolar(tela, MEIO_X, 300, -2);
                if (t == 55) rolar(tela, MEIO_X, 300, -2);
                if (t == 75) rolar(tela, MEIO_X, 300, 4);
                if (t == 90) tela.openApp(-1);
                if (t == 97) proxima();
            }
            case 16 -> {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) tela.openApp(14);
                if (t == 35) pressionar(tela, MEIO_X, 300);
                // Moves 3 units left per tick for 25 ticks, from MEIO_X (180) to 105, which
                // matches the release at MEIO_X - 75.
                if (t > 35 && t <= 60) arrastar(tela, MEIO_X - (t - 35) * 3, 300, -3, 0);
                if (t == 61) soltar(tela, MEIO_X - 75, 300);
                if (t == 85) tela.openApp(-1);
                if (t == 92) proxima();
            }
            case 17 -> {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) tela.openApp(15);
                // Tenta abrir a partida com o bot; se não houver, cai no jogo local.
                if ((t == 30 || t == 50) && !partidaOnline
                        && tela.activeAppInstance() instanceof ChessApp xadrez) {
                    // Tries at t 30 and again at t 50; once an attempt succeeds, later attempts
                    // are skipped.
                    partidaOnline = xadrez.autotestAbrirPartidaAtiva();
                }
                // If neither attempt opened a match, the local game starts. partidaOnline stays
                // false, so no online moves are tried.
                if (t == 65 && !partidaOnline && tela.activeAppInstance() instanceof ChessApp xadrez) {
                    xadrez.autotestJogarContraOCelular();
                    CelularMod.LOGGER.warn("[Tour] chess: no match with the bot, fell back to the local game");
                }
                // Até quatro lances na partida online, um a cada 10 tiques.
                if (t > 70 && t < 175 && t % 10 == 0 && lancesXadrez < 4
                        && partidaOnline && tela.activeAppInstance() instanceof ChessApp xadrez
                        && xadrez.autotestJogarUmLance(dono(mc))) lancesXadrez++;
                // Moves are tried on t 80, 90 and so on up to 170, which is 10 chances. Only the
                // calls that return true are counted, up to 4.
                if (t == 185) {
                    CelularMod.LOGGER.info("[Tour] chess: {} move(s)", lancesXadrez);
                    tela.openApp(-1);
                }
                if (t == 192) proxima();
            }
            case 18 -> {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) tela.openApp(16);
                if (t == 40) toque(tela, MEIO_X, 130);
                if (t == 75) toque(tela, MEIO_X, 448);
                if (t == 145) tela.openApp(-1);
                if (t == 152) proxima();
            }
            case 19 -> {
                CelularScreen tela = celular(mc);
                t++;
                if (t == 1) tela.openApp(8);
                if (t == 35) abrirAjustes(tela, SettingsApp.SettingsView.THEME);
                // The light theme is sent to the server while the theme view is showing. The
                // photos at t 90, 130 and 210 are taken after the change.
                if (t == 60) DeviceClient.sendAction(dono(mc), "profile.theme", "light");
                if (t == 100) abrirAjustes(tela, SettingsApp.SettingsView.WALLPAPER);
                if (t == 140) abrirAjustes(tela, SettingsApp.SettingsView.ACCENT);
                if (t == 175) abrirAjustes(tela, SettingsApp.SettingsView.HUB);
                if (t == 195) tela.openApp(-1);
                if (t == 215) proxima();
            }
            case 20 -> {
                // Fecha o celular, mostra o jogador e encerra o cliente.
                t++;
                // Closes the phone, switches to the front third-person camera at t 30, and stops
                // at t 80.
                if (t == 20) mc.setScreen(null);
                if (t == 30) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
                if (t == 80) {
                    CelularMod.LOGGER.info("[Tour] done");
                    mc.stop();
                    // Moves fase to 21, so any ticks before shutdown fall into the empty default
                    // case.
                    proxima();
                }
            }
            default -> { }
        }
    }
}
