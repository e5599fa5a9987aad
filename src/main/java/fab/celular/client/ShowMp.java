/*
 * Runs a scripted two-client phone demo, one tick at a time, with each game process playing either
 * Alice or Bob. aoTicar is called every tick: it enforces a time limit, logs a heartbeat and then
 * calls passo, a state machine keyed by fase in which t counts the ticks spent in the current
 * phase. Phases 0 to 3 are shared: set up the client, connect, prepare the phone, then wait for
 * the GO file. After that Alice runs 10, 15, 16, 11, 12, 13, 14 and Bob runs 30, 34, 35, 31, 32,
 * 33; both end at 99, where nothing happens. The two clients never talk directly: they coordinate
 * through device and call snapshots read from DeviceClient and through empty marker files made by
 * sinal and polled by existe. The static fields are shared by all phases, so t and marca must be
 * reset whenever a phase hands over.
 */
package fab.celular.client;

import fab.celular.CelularMod;
import fab.celular.data.ContactView;
import fab.celular.data.DeviceView;
import fab.celular.data.calls.CallView;
import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.data.games.chess.ChessGameView;
import fab.celular.data.social.SocialPost;
import fab.celular.gui.CelularScreen;
import fab.celular.gui.DeviceApp;
import fab.celular.gui.Dialer;
import fab.celular.gui.apps.ChessApp;
import fab.celular.gui.apps.MessagesApp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1659;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_412;
import net.minecraft.class_442;
import net.minecraft.class_639;
import net.minecraft.class_640;
import net.minecraft.class_642;

import org.lwjgl.glfw.GLFW;

/**
 * Show com dois clientes num servidor só: Alice e Bob, cada um com o seu celular.
 *
 * Cada lado interage só com a SUA janela e sincroniza pelo estado do celular
 * (snapshot, chamada) e por arquivos-sinal em _video/.
 *
 * Timeline (tudo em tick):
 *  Alice: abre o celular → post "caught Bob on camera" → desafia o Bob no xadrez →
 *         manda mensagem pro Bob → atende a ligação em vídeo.
 *  Bob:   mexe nos apps → curte e comenta o post da Alice → aceita o xadrez →
 *         responde a mensagem → liga em vídeo pra Alice → desliga.
 */
final class ShowMp {

    /**
     * Any mode starting with "show" activates the script, but only the exact value "showa" selects
     * Alice, so any other show value, such as "showb", runs Bob's timeline.
     */
    static final boolean ATIVO = System.getProperty("celular.autotest.mp", "").startsWith("show");
    private static final boolean ALICE = "showa".equals(System.getProperty("celular.autotest.mp", ""));
    private static final String SERVER = System.getProperty("celular.autotest.server", "localhost:25565");
    /**
     * Name of the other player: phase 2 only advances once it matches both a tab-list entry and a
     * contact's custom name, ignoring case, and Alice's phase 3 uses it as a teleport target.
     */
    private static final String PEER = System.getProperty("celular.autotest.peer", "");
    /**
     * Both clients leave phase 3 only once this file exists; neither script creates it.
     */
    private static final File GO = new File(System.getProperty("celular.show.go", "C:/Celular/_video/show_go.txt"));

    /** Textos do roteiro, iguais nos dois lados. */
    private static final String MSG_ALICE = "Bob!! are you free?";
    /**
     * The scripted texts are typed one character every 2 ticks, so their lengths set the timing of
     * the later steps.
     */
    private static final String MSG_BOB = "always :) video call?";
    /**
     * Also the text Bob searches for at the top of his feed.
     */
    private static final String POST_ALICE = "caught Bob on camera";
    private static final String COMENT_BOB = "delete this right now";

    /**
     * Empty marker files: Alice creates POSTOU after publishing and MANDOU after sending her
     * message; Bob polls both.
     */
    private static final File POSTOU = new File("C:/Celular/_video/show_postou.txt");
    private static final File MANDOU = new File("C:/Celular/_video/show_mandou.txt");

    /**
     * Neither chess flag is ever reset, so each client opens and accepts a match at most once per
     * run.
     */
    private static boolean xadrezAberto = false; // partida ativa aberta no app
    private static boolean aceitouXadrez = false;
    /**
     * Counts only the moves the chess app reported as played.
     */
    private static int lances = 0;              // lances jogados pela Alice

    /**
     * batida counts every tick for the heartbeat; t restarts at 0 on each phase change.
     */
    private static int fase = 0, batida = 0;
    private static int t = 0;
    /**
     * Keeps phase 0 from starting a second connection on a later tick while the old screen is
     * still showing.
     */
    private static boolean conectando = false;
    /**
     * Refreshed every tick of phase 2 only, then kept for the rest of the run.
     */
    private static String numeroPar = null;
    /**
     * A value of -1 means no event has been seen yet. The checks use > 0, which works because t is
     * incremented before any check, so a recorded tick is never 0.
     */
    private static int marca = -1;
    private static int marca2 = -1;

    /** Início do show, para o watchdog. */
    private static final long INICIO_MS = System.currentTimeMillis();

    private ShowMp() {}

    /**
     * Called once per client tick; every step of the show runs from here.
     */
    static void aoTicar() {
        class_310 mc = class_310.method_1551();
        mc.method_22683().method_24286(ALICE ? "Modern Phone - Alice" : "Modern Phone - Bob");
        mc.method_1566().method_2000();

        // watchdog: depois de 8 minutos fecha o jogo de qualquer jeito
        if (System.currentTimeMillis() - INICIO_MS > 480000L) {
            CelularMod.LOGGER.error("[Show] watchdog — closing");
            mc.method_1592();
            return;
        }

        // Logs the state every 100 ticks, which makes it easy to see where one of the two clients
        // is stuck.
        if (++batida % 100 == 0) {
            CelularMod.LOGGER.info("[Show] beat fase={} t={} screen={} par={} online={} go={}",
                    fase, t, mc.field_1755 == null ? "-" : mc.field_1755.getClass().getSimpleName(),
                    numeroPar, mc.field_1724 != null && parOnline(mc), GO.exists());
        }
        // Any exception or error ends the run instead of leaving the client stuck halfway through
        // the script.
        try {
            passo(mc);
        } catch (Throwable e) {
            CelularMod.LOGGER.error("[Show] FAILED at phase " + fase + " t=" + t, e);
            mc.method_1592();
        }
    }

    private static void passo(class_310 mc) {
        switch (fase) {
            case 0 -> { // ajusta o cliente e conecta
                // Runs once, and only when the current screen is a class_442, method_18506 returns
                // null and no connection has been started yet.
                if (!(mc.field_1755 instanceof class_442) || mc.method_18506() != null || conectando) return;
                conectando = true;
                // A failure while setting this option is ignored, so the rest of the setup still
                // runs.
                try {
                    mc.field_1690.method_45578(class_3419.field_15250).method_41748(0.0);
                } catch (Throwable ignored) {}
                mc.field_1690.field_1837 = false;
                mc.field_1690.method_42524().method_41748(60);
                mc.field_1690.method_42433().method_41748(false);
                mc.field_1690.method_42539().method_41748(class_1659.field_7538);
                mc.method_22683().method_36813(916, 900);
                mc.field_1690.method_42474().method_41748(2);
                mc.method_15993();
                // Alice à esquerda, Bob à direita.
                long w = mc.method_22683().method_4490();
                GLFW.glfwSetWindowPos(w, ALICE ? 1930 : 2870, 70);
                GLFW.glfwShowWindow(w);

                class_642 info = new class_642("Modern Phone",
                        SERVER, class_642.class_8678.field_45611);
                class_412.method_36877(new class_442(), mc, class_639.method_2950(SERVER), info, false, null);
                CelularMod.LOGGER.info("[Show] connecting to {}", SERVER);
                // From here phase 1 waits for the join to finish.
                fase = 1;
            }
            case 1 -> { // entrou no server
                // Joining counts only once the player and world exist and no screen is open.
                if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1755 != null) return;
                CelularMod.LOGGER.info("[Show] joined as {}", mc.field_1724.method_7334().getName());
                t = 0; fase = 2;
            }
            case 2 -> { // os dois preparam o celular ao mesmo tempo
                t++;
                if (t == 10) {
                    cmd(mc, "gamemode creative");
                    cmd(mc, "clear @s");
                    cmd(mc, "give @s celular:celular");
                }
                // Alice: cena limpa + sempre dia.
                if (ALICE && t == 15) {
                    cmd(mc, "gamerule sendCommandFeedback false"); // não polui o chat filmado
                    cmd(mc, "gamerule doDaylightCycle false");     // o sol para de andar
                    cmd(mc, "gamerule doWeatherCycle false");      // chuva não vem
                    cmd(mc, "gamerule doMobSpawning false");
                    cmd(mc, "time set 6000");
                    cmd(mc, "weather clear");                      // e limpa o que já tinha
                }

                // abrir is retried every tick in this window, but it does nothing while the phone
                // is open and is throttled to once per 250 ms. destravar only acts while the phone
                // is locked, so repeating these calls is harmless.
                if (t >= 30 && t <= 60) abrir(mc);
                if (t >= 40 && t <= 60) destravar(mc);
                // Closes the phone at tick 75; the advance check below requires that no
                // CelularScreen is showing.
                if (t == 75) mc.method_1507(null);

                // cria a conta na rede social
                if (t == 80) {
                    // The action payload is a name and a bio separated by "||".
                    UUID eu = mc.field_1724.method_5667();
                    DeviceClient.sendAction(eu, "social.account",
                            ALICE ? "alice||Taking pictures of everything" : "bob||Explorer");
                }
                // Bob faz um primeiro post
                if (!ALICE && t == 95) {
                    DeviceClient.createSocialPost(
                            mc.field_1724.method_5667(), "", "First day on the server!", "");
                }
                // Asks for a fresh snapshot at t = 81, 121, 161 and so on, so the peer's contact
                // can show up in the data numeroDe reads.
                if (t > 75 && t % 40 == 1) DeviceClient.requestSync(mc.field_1724.method_5667());

                // segue quando o número do par está nos contatos e ele está online
                numeroPar = numeroDe(PEER);
                // Leaves the phase only after the account step at t 80, once the peer's number is
                // known, the peer is online and the phone is closed.
                if (t > 80 && numeroPar != null && parOnline(mc) && !(mc.field_1755 instanceof CelularScreen)) {
                    t = 0; fase = 3;
                }
            }
            case 3 -> { // Alice monta a cena; os dois esperam o sinal GO
                t++;
                if (ALICE && t == 5) {
                    // Moves the player to the top surface at its current position and sets yaw 0,
                    // pitch 0.
                    cmd(mc, "execute at @s positioned over motion_blocking_no_leaves run tp @s ~ ~ ~ 0 0");
                }
                if (ALICE && t == 15) {
                    // Lays a 9 by 10 grass floor one block below the player and clears a 9 by 5 by
                    // 10 space of air above it for the scene.
                    cmd(mc, "execute at @s run fill ~-4 ~-1 ~-3 ~4 ~-1 ~6 minecraft:grass_block");
                    cmd(mc, "execute at @s run fill ~-4 ~ ~-3 ~4 ~4 ~6 minecraft:air");
                }
                if (ALICE && t == 25) {
                    // Places Bob 3 blocks ahead facing yaw 180 while Alice faces yaw 0, so the two
                    // players face each other.
                    cmd(mc, "execute at @s run tp " + PEER + " ~ ~ ~3 180 0");
                    cmd(mc, "tp @s ~ ~ ~ 0 0");
                }
                if (ALICE && t == 45) cmd(mc, "kill @e[type=item]");
                // Sets up the scene view once at t 60; from t 61 on, each tick only polls the GO
                // file.
                if (t == 60) {
                    mc.field_1724.method_31548().field_7545 = 0;
                    mc.field_1705.method_1743().method_1808(false);
                    mc.field_1690.method_42539().method_41748(class_1659.field_7536);
                    CelularMod.LOGGER.info("[Show] ready");
                }
                if (t > 60 && GO.exists()) {
                    t = 0;
                    // Each side branches to the start of its own timeline.
                    fase = ALICE ? 10 : 30;
                }
            }

            /* ===== ALICE ===== */
            case 10 -> { // abre o celular, posta a foto e desafia o Bob no xadrez
                t++;
                if (t == 15) mc.field_1724.method_6104(class_1268.field_5808);
                if (t >= 25 && t <= 40) abrir(mc);
                if (t == 48) destravar(mc);
                if (t == 65) tela(mc).openApp(2);
                // From here on, tela throws if the phone is not open, and aoTicar then ends the
                // run; this is why each step assumes the earlier abrir window succeeded.
                if (t == 115) tela(mc).method_25404(32, 0, 0);
                if (t == 130) DeviceClient.requestSync(mc.field_1724.method_5667());
                if (t == 150) tela(mc).openApp(3);
                if (t == 165) DeviceClient.requestSync(mc.field_1724.method_5667());
                if (t == 180) toque(tela(mc), 318, 440);
                // The photo goes into the draft before the caption is typed, starting at t 200.
                if (t == 192) anexarUltimaFoto(tela(mc));
                // POST_ALICE has 20 characters, so they are typed at t = 200, 202, ..., 238, one
                // every 2 ticks.
                if (t >= 200 && t < 200 + POST_ALICE.length() * 2
                        && (t - 200) % 2 == 0)
                    tela(mc).method_25400(POST_ALICE.charAt((t - 200) / 2), 0);
                // With 20 characters, pub = 200 + 40 + 10 = 250: Post is tapped at 250, the marker
                // is created at 258 and a sync is requested at 270.
                int pub = 200 + POST_ALICE.length() * 2 + 10;
                if (t == pub) toque(tela(mc), 292, 488); // Post
                if (t == pub + 8) sinal(POSTOU); // avisa o Bob que postou
                if (t == pub + 20) DeviceClient.requestSync(mc.field_1724.method_5667());

                if (t == pub + 55) tela(mc).openApp(14);
                // Press at layout x 180, then 20 drag ticks (t 331 to 350) move left 3 units each,
                // ending at x 120, where the release happens at t 351.
                if (t == pub + 80) pressionarL(tela(mc), 180, 300);
                if (t > pub + 80 && t <= pub + 100)
                    arrastarL(tela(mc), 180 - (t - pub - 80) * 3, 300, -3, 0);
                if (t == pub + 101) soltarL(tela(mc), 120, 300);
                if (t == pub + 125) {
                    tela(mc).openApp(15); // Chess
                    // The challenge payload is the peer's number followed by "|0".
                    DeviceClient.sendAction(
                            mc.field_1724.method_5667(), "chess.challenge", numeroPar + "|0");
                    t = 0; fase = 15;
                }
            }
            case 11 -> { // espera a ligação do Bob tocar
                t++;
                CallView c = DeviceClient.lastCallSnapshot();
                // String.valueOf turns a null state into "null", which never matches "ringing", so
                // the client keeps waiting.
                if (c != null && c.inCall() && "ringing".equalsIgnoreCase(String.valueOf(c.state()))) {
                    t = 0; fase = 12;
                }
            }
            case 12 -> { // atende
                t++;
                // Answers 40 ticks after the ringing was seen, then waits for the call to become
                // active before moving on.
                if (t == 40) Dialer.atender(
                        mc.field_1724.method_5667(), callId());
                if (t > 40 && ativa()) { t = 0; fase = 13; }
            }
            case 13 -> { // chamada em vídeo até o Bob desligar
                t++;
                // Turns away at t 2, asks for video at t 25, turns back at t 150 and closes the
                // screen at t 155.
                if (t == 2) virar(mc, -40);
                if (t == 25 && mc.field_1755 instanceof CelularScreen s)
                    s.requestVideoCall();
                if (t == 150) {
                    virar(mc, 0);
                }
                if (t == 155) mc.method_1507(null);
                if (t == 185) mc.field_1724.method_6104(class_1268.field_5808);
                CallView c = DeviceClient.lastCallSnapshot();
                // Waits at least 40 ticks before treating a missing or ended call as the hang-up.
                if (t > 40 && (c == null || !c.inCall())) { t = 0; fase = 14; }
            }
            case 14 -> {
                t++;
                // Waits 60 ticks after the call ends, then parks in phase 99.
                if (t == 60) {
                    CelularMod.LOGGER.info("[Show] done");
                    fase = 99;
                }
            }
            case 15 -> { // xadrez: abre a partida e joga três lances
                t++;
                // Syncs at t = 1, 16, 31 and so on, so the match state in the chess app stays
                // current.
                if (t % 15 == 1) DeviceClient.requestSync(mc.field_1724.method_5667());
                // Tries every 5 ticks to open the active match until the app reports success.
                if (!xadrezAberto && t % 5 == 0
                        && tela(mc).activeAppInstance() instanceof ChessApp ch)
                    xadrezAberto = ch.autotestAbrirPartidaAtiva();
                // Tries one move every 12 ticks, up to three; only moves the app reports as played
                // are counted.
                if (xadrezAberto && t % 12 == 0 && lances < 3
                        && tela(mc).activeAppInstance() instanceof ChessApp ch
                        && ch.autotestJogarUmLance(mc.field_1724.method_5667())) {
                    lances++;
                    if (lances == 3) marca = t;
                }
                // Because && binds tighter than ||, this moves on 30 ticks after the third move,
                // or at t 420 at the latest, for example when the match never opened.
                if (marca > 0 && t - marca == 30 || t == 420) { marca = -1; t = 0; fase = 16; }
            }
            case 16 -> { // manda a mensagem pro Bob
                t++;
                if (t == 1) tela(mc).openApp(1);
                if (t == 18 && tela(mc).activeAppInstance() instanceof MessagesApp m)
                    m.openPrivateThread(numeroPar);
                // MSG_ALICE has 19 characters, typed at t 30 to 66, so ENTER (257) comes at 30 +
                // 38 + 6 = 74.
                if (t >= 30 && t < 30 + MSG_ALICE.length() * 2 && (t - 30) % 2 == 0)
                    tela(mc).method_25400(MSG_ALICE.charAt((t - 30) / 2), 0);
                if (t == 30 + MSG_ALICE.length() * 2 + 6) {
                    tela(mc).method_25404(257, 0, 0);
                    // Creates the marker right after sending, then waits in phase 11 for Bob's
                    // call.
                    sinal(MANDOU);
                    t = 0; fase = 11;
                }
            }

            /* ===== BOB ===== */
            case 33 -> {
                // Bob finishes 50 ticks after hanging up.
                t++;
                if (t == 50) {
                    CelularMod.LOGGER.info("[Show] done");
                    fase = 99;
                }
            }
            case 34 -> { // acha o post da Alice → curte e comenta
                t++;
                // Records the first tick at which Alice's post marker is seen.
                if (marca < 0 && existe(POSTOU)) marca = t; // Alice postou
                if (marca > 0 && marca2 < 0) {
                    // Syncs every 10 ticks, starting one tick after the marker, until the top of
                    // the feed is Alice's post.
                    if ((t - marca) % 10 == 1) DeviceClient
                            .requestSync(mc.field_1724.method_5667());
                    if (feedTopoDaAlice() != null) marca2 = t;
                }
                if (marca2 > 0) {
                    int d = t - marca2;
                    // Counted from the moment the post was found: tap at 15, like at 40, comment
                    // at 65 (payload "postId|text"), Esc at 105, hand-over at 115. Each action
                    // looks up the top post again.
                    if (d == 15) toque(tela(mc), 200, 140);
                    if (d == 40) DeviceClient.sendAction(
                            mc.field_1724.method_5667(), "social.like",
                            String.valueOf(feedTopoDaAlice()));
                    if (d == 65) DeviceClient.sendAction(
                            mc.field_1724.method_5667(), "social.comment",
                            feedTopoDaAlice() + "|" + COMENT_BOB);
                    if (d == 105) tela(mc).method_25404(256, 0, 0); // Esc
                    if (d == 115) { marca = -1; marca2 = -1; t = 0; fase = 35; }
                }
            }
            case 35 -> { // aceita o xadrez e joga até a mensagem da Alice chegar
                t++;
                if (t % 15 == 1) DeviceClient.requestSync(mc.field_1724.method_5667());

                // Starting at t 10, the client looks for an invite it did not send, accepts it
                // once (opening the chess app first if needed), then tries every 5 ticks to open
                // the match.
                if (!xadrezAberto && t >= 10) {
                    UUID convite = conviteDeXadrez();
                    // aceita o convite
                    if (convite != null && !aceitouXadrez) {
                        if (!(tela(mc).activeAppInstance() instanceof ChessApp))
                            tela(mc).openApp(15);
                        DeviceClient.sendAction(mc.field_1724.method_5667(),
                                "chess.accept", convite.toString());
                        aceitouXadrez = true;
                    }

                    if (aceitouXadrez && t % 5 == 0
                            && tela(mc).activeAppInstance() instanceof ChessApp ch) {
                        xadrezAberto = ch.autotestAbrirPartidaAtiva();
                    }
                }
                // joga um lance a cada 12 ticks
                if (xadrezAberto && t % 12 == 6
                        && tela(mc).activeAppInstance() instanceof ChessApp ch) {
                    ch.autotestJogarUmLance(mc.field_1724.method_5667());
                }
                // Leaves as soon as Alice's message marker exists, whether or not a match was ever
                // opened.
                if (existe(MANDOU)) { marca = -1; t = 0; fase = 31; }
            }

            case 30 -> { // abre o celular e mexe nos apps
                t++;
                if (t >= 20 && t <= 35) abrir(mc);
                if (t == 42) destravar(mc);
                if (t == 60) tela(mc).openApp(6);
                if (t == 78) tela(mc).method_25404(52, 0, 0);
                // Press at (120, 220), then 24 drag ticks step +5 and +3, so at t 106 the point is
                // (240, 292), where the release happens.
                if (t == 82) pressionarL(tela(mc), 120, 220);
                if (t > 82 && t <= 106)
                    arrastarL(tela(mc), 120 + (t - 82) * 5, 220 + (t - 82) * 3, 5, 3);
                if (t == 107) soltarL(tela(mc), 240, 292);
                if (t == 112) tela(mc).method_25404(67, 0, 0);
                if (t == 130) tela(mc).method_25404(67, 0, 0);
                if (t == 136) pressionarL(tela(mc), 110, 330);
                // This drag moves right 5 units per tick while y switches between 322 and 338
                // every 2 ticks; the release is at (230, 330).
                if (t > 136 && t <= 160)
                    arrastarL(tela(mc), 110 + (t - 136) * 5, 330 - (t % 4 < 2 ? 8 : -8), 5, 0);
                if (t == 161) soltarL(tela(mc), 230, 330);
                if (t == 180) tela(mc).openApp(7);
                if (t == 200) tela(mc).method_25404(257, 0, 0);
                // 120 ticks make 8 cycles of 15 ticks, with peca from 0 to 7. Each cycle presses
                // up once, left five times and right min(peca, 6) times, so 0, 1, ..., 6, 6, then
                // space.
                if (t >= 210 && t < 330) {
                    int passo = (t - 210) % 15, peca = (t - 210) / 15;
                    if (passo == 2) tela(mc).method_25404(265, 0, 0); // ↑
                    if (passo >= 3 && passo <= 7) tela(mc).method_25404(263, 0, 0); // ←
                    if (passo >= 8 && passo < 8 + Math.min(peca, 6))
                        tela(mc).method_25404(262, 0, 0); // →
                    if (passo == 14) tela(mc).method_25404(32, 0, 0); // espaço
                }
                if (t == 335) { tela(mc).openApp(3); t = 0; fase = 34; }
            }
            case 31 -> { // responde a mensagem da Alice e liga pra ela
                t++;
                // MANDOU already exists when this phase starts, so marca is set on the first tick,
                // t 1.
                if (marca < 0 && existe(MANDOU)) marca = t;
                if (marca > 0 && t - marca == 20) tela(mc).openApp(1);
                if (marca > 0 && t - marca == 40
                        && tela(mc).activeAppInstance() instanceof MessagesApp m)
                    m.openPrivateThread(numeroPar);
                // d counts from 60 ticks after the marker. MSG_BOB has 21 characters, typed at d 0
                // to 40; ENTER comes at d 50 and the call starts at d 77.
                int d = marca > 0 ? t - marca - 60 : -1;
                if (d >= 0 && d < MSG_BOB.length() * 2 && d % 2 == 0)
                    tela(mc).method_25400(MSG_BOB.charAt(d / 2), 0);
                if (d == MSG_BOB.length() * 2 + 8) tela(mc).method_25404(257, 0, 0);
                if (d == MSG_BOB.length() * 2 + 35) {
                    Dialer.ligarPara(mc.field_1724.method_5667(), numeroPar);
                    // marca is cleared so that phase 32 can reuse it for the moment the call
                    // becomes active.
                    marca = -1;
                    t = 0;
                    fase = 32; // espera a chamada ficar ativa
                }
            }
            case 32 -> {
                t++;
                // All later steps count from the first tick the call is seen as active.
                if (marca < 0 && ativa()) marca = t;
                if (marca > 0 && t - marca == 2) virar(mc, 220);
                if (marca > 0 && t - marca == 12 && mc.field_1755 instanceof CelularScreen s)
                    s.requestVideoCall(); // pede vídeo
                if (marca > 0 && t - marca == 150) virar(mc, 180);
                if (marca > 0 && t - marca == 155) mc.method_1507(null);
                if (marca > 0 && t - marca == 180) mc.field_1724.method_6104(class_1268.field_5808);
                // Reopens the phone between +215 and +230, so that tela and callId are ready for
                // the hang-up at +240.
                if (marca > 0 && t - marca >= 215 && t - marca <= 230) abrir(mc);
                if (marca > 0 && t - marca == 240) {
                    Dialer.desligar(mc.field_1724.method_5667(), callId());
                    t = 0; fase = 33;
                }
            }
            default -> { }
        }
    }

    /** Id do primeiro convite de xadrez recebido (não enviado por mim), ou null. */
    private static UUID conviteDeXadrez() {
        // Returns the first match in list order whose state is "convite" and that the player did
        // not send.
        DeviceView snap = DeviceClient.lastSnapshot();
        if (snap == null || snap.xadrez() == null) return null;
        for (ChessGameView g : snap.xadrez().partidas())
            if ("convite".equals(g.estado()) && !g.euConvidei()) return g.id();
        return null;
    }

    /** Toque (press + release no mesmo ponto), em coordenadas do layout do celular. */
    private static void toque(CelularScreen tela, double x, double y) {
        // Layout coordinates are scaled, then offset; for example, with scale 2 and offset 100,
        // layout x 318 becomes screen x 736.
        double jx = x * tela.phoneScale() + tela.phoneScreenOffsetX();
        double jy = y * tela.phoneScale() + tela.phoneScreenOffsetY();
        tela.method_25402(jx, jy, 0);
        tela.method_25406(jx, jy, 0);
    }

    /** Anexa a foto mais recente da galeria ao rascunho do app aberto, pelo campo draftPhoto. */
    private static void anexarUltimaFoto(CelularScreen tela) {
        // If there is no snapshot or the gallery is empty, the method logs and returns, and the
        // post goes out without a photo.
        DeviceView snap = DeviceClient.lastSnapshot();
        if (snap == null || snap.gallery() == null || snap.gallery().photos().isEmpty()) {
            CelularMod.LOGGER.warn("[Show] no photo in the gallery to attach");
            return;
        }
        // Takes entry 0 as the most recent photo.
        GalleryPhoto foto = snap.gallery().photos().get(0);
        try {
            DeviceApp app = tela.activeAppInstance();
            // getDeclaredField only finds a field declared on the app's own class, not on a
            // superclass. A missing field is logged and not rethrown, but a null active app would
            // throw here and end the run.
            Field f = app.getClass().getDeclaredField("draftPhoto");
            f.setAccessible(true);
            f.set(app, foto);
        } catch (ReflectiveOperationException e) {
            CelularMod.LOGGER.warn("[Show] could not attach the photo", e);
        }
    }

    // Coordenadas do layout do celular → coordenadas de tela.
    private static double lx(CelularScreen t, double x) { return x * t.phoneScale() + t.phoneScreenOffsetX(); }
    private static double ly(CelularScreen t, double y) { return y * t.phoneScale() + t.phoneScreenOffsetY(); }

    private static void pressionarL(CelularScreen t, double x, double y) {
        t.method_25402(lx(t, x), ly(t, y), 0);
    }
    private static void soltarL(CelularScreen t, double x, double y) {
        t.method_25406(lx(t, x), ly(t, y), 0);
    }
    /** Arrasto em coordenadas do layout: a delta sofre a mesma escala da posição. */
    private static void arrastarL(CelularScreen t, double x, double y, double dx, double dy) {
        // For example, at scale 2, a layout step of -3 is sent as -6 screen pixels, matching how
        // lx and ly scale the position.
        t.method_25403(lx(t, x), ly(t, y), 0, dx * t.phoneScale(), dy * t.phoneScale());
    }

    private static UUID feedTopoDaAlice() {
        DeviceView snap = DeviceClient.lastSnapshot();
        if (snap == null || snap.redeSocial() == null || snap.redeSocial().feed().isEmpty()) return null;
        // Returns the id only when the newest post contains POST_ALICE; otherwise it returns null,
        // and Bob keeps syncing.
        SocialPost topo = snap.redeSocial().feed().get(0); // post novo vai pro topo
        return topo.text() != null && topo.text().contains(POST_ALICE) ? topo.id() : null;
    }

    private static void sinal(File f) {
        // createNewFile does not fail on an existing file. An IOException is only logged, so the
        // run continues and the other client simply keeps waiting for the marker.
        try { f.createNewFile(); } catch (IOException e) {
            CelularMod.LOGGER.warn("[Show] signal {} failed", f, e);
        }
    }

    private static boolean existe(File f) { return f.exists(); }

    /** Vira o jogador para o yaw dado, com o pitch zerado. */
    private static void virar(class_310 mc, float yaw) {
        // Sets the current and previous yaw to the same value, so the turn happens in one step,
        // then turns the head and sets the pitch to 0.
        mc.field_1724.method_36456(yaw);
        mc.field_1724.field_5982 = yaw;
        mc.field_1724.method_5847(yaw);  // cabeça junto
        mc.field_1724.method_36457(0);
    }

    private static long ultimoAbrirMs = 0;

    /** Usa o item da mão principal para abrir o celular, no máximo uma vez a cada 250 ms. */
    private static void abrir(class_310 mc) {
        // The throttle uses wall-clock time, not ticks; the first call always passes because
        // ultimoAbrirMs starts at 0.
        if (mc.field_1755 instanceof CelularScreen) return;
        long agora = System.currentTimeMillis();
        if (agora - ultimoAbrirMs < 250) return;
        ultimoAbrirMs = agora;
        mc.field_1761.method_2919(mc.field_1724, class_1268.field_5808);
    }

    /** Desbloqueia o celular aberto com ENTER. */
    private static void destravar(class_310 mc) {
        // Only acts while the phone is locked, so repeated calls after unlocking do nothing.
        if (mc.field_1755 instanceof CelularScreen t && t.isLocked())
            t.method_25404(257, 0, 0); // ENTER
    }

    private static CelularScreen tela(class_310 mc) {
        if (mc.field_1755 instanceof CelularScreen s) return s;
        throw new IllegalStateException("phone screen not open");
    }

    private static boolean ativa() {
        CallView c = DeviceClient.lastCallSnapshot();
        // Active means the snapshot shows a call in progress with the state "active", ignoring
        // case; a missing snapshot counts as not active.
        return c != null && c.inCall() && "active".equalsIgnoreCase(String.valueOf(c.state()));
    }

    private static UUID callId() {
        CallView c = DeviceClient.lastCallSnapshot();
        // Returns null when there is no call snapshot, and that null is passed on to Dialer.
        return c == null ? null : c.callId();
    }

    private static long baseNotificacao = -1;

    /** Se chegou notificação nova desde a primeira consulta. */
    private static boolean chegouDe() {
        if (baseNotificacao < 0) baseNotificacao = NotificationCenter.lastPushMs();
        return NotificationCenter.lastPushMs() > baseNotificacao;
    }

    private static boolean parOnline(class_310 mc) {
        // Looks for PEER in the list from method_2880, ignoring case; without a method_1562
        // object, the peer counts as offline.
        if (mc.method_1562() == null) return false;
        for (class_640 info : mc.method_1562().method_2880())
            if (PEER.equalsIgnoreCase(info.method_2966().getName())) return true;
        return false;
    }

    private static String numeroDe(String nome) {
        DeviceView snap = DeviceClient.lastSnapshot();
        if (snap == null || snap.contacts() == null) return null;
        // Returns the number of the first contact whose custom name matches, ignoring case;
        // contacts without a custom name are skipped.
        for (ContactView c : snap.contacts())
            if (c.customName() != null && c.customName().equalsIgnoreCase(nome))
                return c.number();
        return null;
    }

    private static void cmd(class_310 mc, String cmd) {
        // Commands are written without a leading slash.
        mc.field_1724.field_3944.method_45730(cmd);
    }
}
