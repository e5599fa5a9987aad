/*
 * Runs one client through a scripted multiplayer test as a per-tick state machine. aoTicar is
 * called every tick: it runs a time watchdog, updates the voice timing fields and calls step,
 * where the static phase and the tick counter t choose the next action. Phases 0–3 are shared. The
 * caller then runs 4, 10–16 and 30–39, the callee runs 20–25 and 40–46, and demo mode parks at 99.
 * The two processes coordinate through timestamped signal files written by sinal and polled by
 * lerSinal, and check results against DeviceClient snapshots. Any exception thrown inside the
 * tick's try block is logged and closes the client.
 */
package fab.celular.client;

import fab.celular.CelularMod;
import fab.celular.calls.VoiceStatus;
import fab.celular.client.midi.MidiSongs;
import fab.celular.client.midi.SongPlayer;
import fab.celular.data.ContactView;
import fab.celular.data.DeviceView;
import fab.celular.data.calls.CallParticipant;
import fab.celular.data.calls.CallView;
import fab.celular.data.social.SocialPost;
import fab.celular.data.social.SocialProfile;
import fab.celular.data.social.SocialView;
import fab.celular.gui.CelularScreen;
import fab.celular.gui.Dialer;
import fab.celular.gui.WirePhoto;
import fab.celular.gui.apps.MessagesApp;
import fab.celular.gui.apps.MusicApp;
import fab.celular.gui.apps.SocialApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import net.minecraft.class_1011;
import net.minecraft.class_1268;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_3419;
import net.minecraft.class_412;
import net.minecraft.class_419;
import net.minecraft.class_442;
import net.minecraft.class_639;
import net.minecraft.class_640;
import net.minecraft.class_642;

/**
 * Autoteste multiplayer em servidor dedicado: duas instancias do cliente, uma por papel
 * ("caller" / "callee"), conectadas em {@code -Dcelular.autotest.server}.
 *
 * <p>Cobre ligacao com voz e video, rede social e musica MIDI entre os dois lados. A sincronia
 * entre os dois processos e feita por sinais em disco ({@code mp_sinais/<nome>}, ao lado da
 * pasta do jogo). Qualquer falha e registrada no log e fecha o cliente.
 */
public final class AutotestMp {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private AutotestMp() {}

    /** "caller" / "callee" / "demo" / "" (desligado). */
    private static final String ROLE = System.getProperty("celular.autotest.mp", "");
    /**
     * A host:port string, parsed at connect time in phase 0; the default applies when the property
     * is absent.
     */
    private static final String SERVER = System.getProperty("celular.autotest.server", "localhost:25565");
    /**
     * Compared case-insensitively with contact custom names (contactNumber) and with online player
     * names (parOnline), and echoed in the demo chat message.
     */
    private static final String PEER = System.getProperty("celular.autotest.peer", ""); // contato esperado
    /**
     * Any non-empty role arms the test. An unrecognised role is neither demo nor caller, so it
     * follows the callee branch from phase 3 onward.
     */
    private static final boolean ENABLED = !ROLE.isEmpty();
    /** Modo demo: so conecta, entrega o celular e fica aberto. */
    private static final boolean DEMO = "demo".equals(ROLE);
    /**
     * Selects the branch taken after phase 3 and the label passed at the top of aoTicar.
     */
    private static final boolean CALLER = "caller".equals(ROLE);

    /** Quantos ticks aguardar o quadro remoto de camera. */
    private static final int FRAME_WAIT_TICKS = 600;
    /** Quantos ticks aguardar o fim da chamada depois de desligar. */
    private static final int END_WAIT_TICKS = 600;

    /**
     * Current step of step(). The watchdog restarts its 150 s per-phase timer whenever this value
     * changes.
     */
    private static int phase = 0;
    /**
     * Ticks spent in the current phase, incremented once per tick by most phases. Scheduled
     * actions test exact values such as t == 75, so each fires once, and transitions reset t to 0.
     */
    private static int t = 0;
    /**
     * Keeps phase 0 from starting a second connection on a later tick.
     */
    private static boolean connecting = false;
    /**
     * Filled in phase 3 from the contacts list. Used by the dialer in phase 10 (caller) and phase
     * 23 (callee).
     */
    private static String peerNumber = null;
    /**
     * Value of t when both a remote frame and at least one newly sent frame were first seen; -1
     * means not yet. It is only set after t passes 30 (or 25), so it is positive once set, which
     * is why later checks test > 0.
     */
    private static int frameSeenAt = -1;
    /**
     * framesSent() value at the moment video is requested, so sentFramesSinceBaseline counts only
     * frames from this call.
     */
    private static int framesSentBaseline = 0;

    // Estado da voz da chamada atual (tempos em ms de class_156.method_658()).
    private static UUID vozChamada = null;
    /**
     * Clock time when the current call was first reported active; 0 means not yet. Starts the 15 s
     * deadline for the voice line.
     */
    private static long ativaMs = 0L;
    /**
     * Clock time when vozPronta first held. It is the base for the 1 s delay before the tone and
     * for vozChegou's deadline.
     */
    private static long vozProntaMs = 0L;
    /**
     * Clock time when the test tone command was sent. A non-zero value stops falarQuandoPronto
     * from sending it again, and the callee hangs up 9 s after it in phase 24.
     */
    private static long tomMs = 0L;
    /**
     * Clock time of the callee's hang-up in phase 24. It allows a single hang-up and starts the 30
     * s end check.
     */
    private static long desligueiMs = 0L;
    /**
     * Latched true by vozChegou and reset before the second call, so each call must hear voice on
     * its own.
     */
    private static boolean vozOuvida = false;

    /**
     * Only logs the configuration. All work happens in aoTicar.
     */
    public static void init() {
        if (!ENABLED) return;
        CelularMod.LOGGER.info("[AutotestMp] armed: role={} server={} peer={}", ROLE, SERVER, PEER);
    }

    /**
     * Entry point called every client tick. It returns at once when no role is set.
     */
    public static void aoTicar() {
        if (!ENABLED) return;
        // Demo do Show MP: a coreografia inteira e dirigida por {@link ShowMp}, sem o watchdog abaixo.
        if (ShowMp.ATIVO) {
            ShowMp.aoTicar();
            return;
        }
        // The client instance that every step reads its screen, player and world from.
        class_310 mc = class_310.method_1551();
        mc.method_22683().method_24286(CALLER ? "Modern Phone call" : "Modern Phone other side");
        mc.method_1566().method_2000();

        // WATCHDOG: fecha o cliente se o teste passar de 15 min ao todo ou ficar 150 s na mesma fase.
        if (!DEMO) {
            long now = System.currentTimeMillis();
            // lastPhaseSeen starts at -1, so the first tick records phase 0's start time. Each
            // later phase change restarts the per-phase clock.
            if (phase != lastPhaseSeen) {
                lastPhaseSeen = phase;
                phaseSinceMs = now;
            }
            // 900000 ms is the 15 min total, counted from class initialisation (STARTED_MS).
            // 150000 ms is the 150 s limit for one phase. Phases that only wait for the peer, such
            // as 13 and 20, are covered by this limit and not by their own timeouts.
            if (now - STARTED_MS > 900_000L || now - phaseSinceMs > 150_000L) {
                CelularMod.LOGGER.error("[AutotestMp] FAILED: watchdog (phase {} t={}) — closing", phase, t);
                mc.method_1592();
                return;
            }
        }
        // Voice timing is not tracked in demo mode. Any throwable from the voice pulse or the step
        // fails the run with the phase and t in the log.
        try {
            if (!DEMO) pulsoDaVoz();
            step(mc);
        } catch (Throwable e) {
            CelularMod.LOGGER.error("[AutotestMp] FAILED at phase " + phase + " t=" + t, e);
            mc.method_1592();
        }
    }

    /**
     * Each call performs at most the actions scheduled for the current phase and tick, then
     * returns. Waiting is done by staying in a phase across ticks, never by blocking.
     */
    private static void step(class_310 mc) throws Exception {
        switch (phase) {
            // Runs once, when the current screen is a class_442 and no connection has started. It
            // prepares the client, then opens a connection to SERVER using the server entry built
            // below.
            case 0 -> {
                if (mc.field_1755 instanceof class_442 && !connecting) {
                    connecting = true;
                    mute(mc);
                    mc.method_22683().method_36813(1280, 1000);
                    mc.field_1690.method_42474().method_41748(2);
                    mc.method_15993();
                    DemoTour.encostarNoTopo(mc);
                    // The server entry is named "Modern Phone MP" and points at SERVER. The
                    // address passed alongside it is SERVER parsed by class_639.method_2950.
                    class_642 data = new class_642("Modern Phone MP", SERVER, class_642.class_8678.field_45611);
                    class_412.method_36877(new class_442(), mc, class_639.method_2950(SERVER), data, false, null);
                    CelularMod.LOGGER.info("[AutotestMp] connecting to {}", SERVER);
                    phase = 1;
                }
            }
            case 1 -> {
                // A class_419 screen during the join is treated as a failed connection. Joining is
                // complete once a player and a world exist and no screen is open.
                if (mc.field_1755 instanceof class_419) {
                    throw new IllegalStateException("disconnected while joining");
                }
                if (mc.field_1724 != null && mc.field_1687 != null && mc.field_1755 == null) {
                    CelularMod.LOGGER.info("[AutotestMp] joined as {}", mc.field_1724.method_7334().getName());
                    t = 0;
                    phase = 2;
                }
            }
            case 2 -> { // comum aos dois: da o celular, abre, desbloqueia e tira a foto da home
                // Timeline: give the phone at t=20, try to open it at t=40–70 (throttled to every
                // 250 ms), press Enter to unlock at t=50–70, screenshot at 75, close at 85, branch
                // at 95.
                t++;
                if (t == 20) cmd(mc, "give @s celular:celular");
                if (t >= 40 && t <= 70) openPhone(mc);
                if (t >= 50 && t <= 70) unlock(mc);
                if (t == 75) shot(mc, ROLE + "_00_home");
                if (t == 85) mc.method_1507(null);
                if (t == 95) {
                    // Demo mode posts a chat hint and moves to phase 99, which matches only the
                    // default branch, so the client stays connected and idle. The watchdog is
                    // skipped for demo.
                    if (DEMO) {
                        mc.field_1705.method_1743().method_1812(class_2561.method_43470(
                                "§a[Modern Phone] Test server: right-click with the phone. The other player is " + PEER + "."));
                        CelularMod.LOGGER.info("[AutotestMp] demo mode: ready, staying open");
                        phase = 99;
                        return;
                    }
                    t = 0;
                    phase = 3;
                }
            }
            case 3 -> { // acha o numero do par (sync do contato)
                // A sync is requested at t = 1, 41, 81… The contacts are read from the latest
                // snapshot on every tick, so the number is picked up as soon as a sync answer
                // arrives.
                t++;
                if (t % 40 == 1) DeviceClient.requestSync(me(mc));
                peerNumber = contactNumber(PEER);
                // O caller so liga quando o par ja esta na lista de jogadores online.
                if (peerNumber != null && (!CALLER || parOnline(mc))) {
                    CelularMod.LOGGER.info("[AutotestMp] number of {} = {}{}", PEER, peerNumber,
                            CALLER ? " (and they are already in the game)" : "");
                    t = 0;
                    phase = CALLER ? 4 : 20;
                }
            }
            // ================= PAPEL: CALLER (Alice) =================
            case 4 -> { // tira uma foto e confere que ela chegou a galeria do dedicado
                // Phase 4 only advances while the phone screen is open. If it stays closed past
                // t=130, the watchdog ends the run.
                t++;
                if (mc.field_1755 instanceof class_419) {
                    throw new IllegalStateException("kicked from the server while sending the photo");
                }
                if (t >= 1 && t <= 30) openPhone(mc);
                if (t >= 10 && t <= 30) unlock(mc);
                if (mc.field_1755 instanceof CelularScreen s) {
                    if (t == 40) s.openApp(2);                    // app da camera
                    if (t == 65) s.method_25404(32, 0, 0);        // GLFW_KEY_SPACE -> shutter
                    if (t == 90) shot(mc, ROLE + "_04_camera");
                    if (t == 100) DeviceClient.requestSync(me(mc)); // snapshot traz a galeria do dedicado
                    // Checked on every tick from t=130, after the sync requested at t=100. fotos
                    // is -1 when no snapshot or gallery exists, and chars is -1 when there is no
                    // photo. A first photo with 18000 chars passes; zero photos, an empty photo or
                    // more than 26000 chars fails on the first check.
                    if (t >= 130) {
                        DeviceView snap = DeviceClient.lastSnapshot();
                        int fotos = snap == null || snap.gallery() == null ? -1 : snap.gallery().photos().size();
                        int chars = fotos > 0 ? snap.gallery().photos().get(0).pixels().length() : -1;
                        CelularMod.LOGGER.info("[AutotestMp] photo on dedicated server: {} in the gallery, 1st with {} chars (cap {})",
                                fotos, chars, 26000);
                        if (fotos <= 0) throw new IllegalStateException("the photo did not reach the server gallery");
                        // Foto vazia: o servidor recusou a imagem.
                        if (chars <= 0)
                            throw new IllegalStateException("the photo arrived EMPTY: the server refused the image (see imagemAceita in the log)");
                        if (chars > 26000)
                            throw new IllegalStateException("photo above the wire cap: " + chars);
                        mc.method_1507(null);
                        t = 0;
                        phase = 10;
                    }
                }
            }
            case 10 -> { // liga pro Bob pelo dialer
                // Same open and unlock window as phase 2, shifted to t=1–30. The dialer fires at
                // t=35, and the calling screen must be full-screen at t=60.
                t++;
                if (t >= 1 && t <= 30) openPhone(mc);
                if (t >= 10 && t <= 30) unlock(mc);
                if (t == 35) Dialer.ligarPara(me(mc), peerNumber);
                if (t == 60) {
                    assertCallScreen(mc, "calling");
                    shot(mc, "caller_10_chamando");
                }
                // Leaving for the active phase clears frameSeenAt, so the video check of phase 11
                // starts fresh.
                if (t > 60 && "active".equalsIgnoreCase(state())) { t = 0; frameSeenAt = -1; phase = 11; }
            }
            case 11 -> { // ativa: testa a voz, liga a camera e checa video nas 2 vias; fecha; mudo; desliga
                t++;
                // Called every tick: it waits for the voice line, sends the tone once, and throws
                // if the line does not open within 15 s of the call going active.
                falarQuandoPronto(mc);
                if (t == 20) {
                    assertCallScreen(mc, "active");
                    shot(mc, "caller_11_ativa");
                }
                // The baseline is read before video is requested, so frames sent before this point
                // do not count. Sharing must be active right after the request, or the tick fails.
                if (t == 30) {
                    framesSentBaseline = DeviceClient.framesSent();
                    if (mc.field_1755 instanceof CelularScreen s) s.requestVideoCall();
                    if (!DeviceClient.isVideoSharingActive())
                        throw new IllegalStateException("requestVideoCall() with an active call did not turn the camera on");
                }
                // Two-way video needs both a frame received from the peer and at least one frame
                // sent since the baseline.
                if (t > 30 && frameSeenAt < 0
                        && remoteFramePresent(mc) && sentFramesSinceBaseline() > 0) {
                    frameSeenAt = t;
                }
                // With FRAME_WAIT_TICKS = 600, the deadline is t = 630, 600 ticks after video was
                // requested.
                if (t == FRAME_WAIT_TICKS + 30 && frameSeenAt < 0) {
                    throw new IllegalStateException("no two-way video: sent=" + sentFramesSinceBaseline()
                            + " remoteFrame=" + remoteFramePresent(mc));
                }
                // Schedule relative to the first two-way frame (dt): screenshot at 15, close the
                // phone at 35, HUD screenshot at 60, mute at 70, check video with the phone closed
                // at 80, confirm mute at 95, reopen at 105–120, hang up at 125. The end of the
                // call is then awaited until dt = 725.
                if (frameSeenAt > 0) {
                    int dt = t - frameSeenAt;
                    if (dt == 15) {
                        CelularMod.LOGGER.info("[AutotestMp] remote frame present={} framesSent={}",
                                remoteFramePresent(mc), sentFramesSinceBaseline());
                        assertCallScreen(mc, "video");
                        shot(mc, "caller_12_video");
                    }
                    if (dt == 35) fecharCelularNoVideo(mc);  // fecha o celular com o video ligado
                    if (dt == 60) shot(mc, "caller_13_hud_pip");
                    if (dt == 80) assertVideoComCelularFechado(mc);
                    if (dt == 70) Dialer.alternarMudo(me(mc), callId(), false);
                    if (dt == 95) {
                        // selfMuted is read from the call snapshot, so the mute must have
                        // round-tripped through the server within 25 ticks of the toggle.
                        if (!snap().selfMuted())
                            throw new IllegalStateException("mute did not apply (rate limit?)");
                        shot(mc, "caller_14_hud_mudo");
                    }
                    if (dt >= 105 && dt <= 120) openPhone(mc);
                    if (dt == 125) Dialer.desligar(me(mc), callId());
                    // Any moment after the hang-up request at which the snapshot shows no call
                    // moves on to phase 12.
                    if (dt > 125 && !inCall()) { t = 0; phase = 12; }
                    if (dt == END_WAIT_TICKS + 125)
                        throw new IllegalStateException("the call did not end in 30 s after end was requested");
                }
            }
            case 12 -> { // encerrada por mim
                t++;
                if (t == 10) shot(mc, "caller_15_encerrada");
                // Clears the screen before phase 13, so the incoming call is seen on the HUD
                // first.
                if (t == 30) { mc.method_1507(null); t = 0; phase = 13; }
            }
            case 13 -> { // espera a chamada de volta do Bob
                // Has no tick counter: it waits, bounded only by the watchdog, for a ringing call
                // that this player has not accepted. This excludes a call this player has already
                // answered.
                if (inCall() && "ringing".equalsIgnoreCase(state()) && !meAccepted(mc)) {
                    t = 0; phase = 14;
                }
            }
            case 14 -> { // tocando: ve o HUD, atende pelo celular
                // Screenshot of the ringing HUD at t=12, phone opened at t=22–42, the incoming
                // screen must be full-screen at t=45, and the call is answered at t=55.
                t++;
                if (t == 12) shot(mc, "caller_16_recebendo_hud");
                if (t >= 22 && t <= 42) openPhone(mc);
                if (t == 45) {
                    assertCallScreen(mc, "incoming");
                    shot(mc, "caller_17_recebendo_tela");
                }
                if (t == 55) Dialer.atender(me(mc), callId());
                // The voice flag is cleared so this call must deliver voice on its own before
                // phase 15 can end.
                if (t > 55 && "active".equalsIgnoreCase(state())) { t = 0; frameSeenAt = -1; vozOuvida = false; phase = 15; }
                // After the answer, a call that disappears instead of turning active fails the
                // run.
                if (t > 55 && !inCall()) throw new IllegalStateException("the peer call vanished before it was answered");
            }
            case 15 -> { // ativa: espera ouvir a voz do Bob e o video nas 2 vias; o Bob desliga
                // In the second call the caller does not hang up; it waits for Bob to do so after
                // Bob's tone.
                t++;
                if (!vozOuvida) vozOuvida = vozChegou("call 2 (Bob speaking)");
                if (t == 20) shot(mc, "caller_18_ativa2");
                if (t == 30) {
                    framesSentBaseline = DeviceClient.framesSent();
                    // Unlike phase 11, whether sharing became active is not checked here.
                    if (mc.field_1755 instanceof CelularScreen s) s.requestVideoCall();
                }
                if (t > 30 && frameSeenAt < 0
                        && remoteFramePresent(mc) && sentFramesSinceBaseline() > 0) frameSeenAt = t;
                if (t == FRAME_WAIT_TICKS + 30 && frameSeenAt < 0)
                    throw new IllegalStateException("2nd call without two-way video");
                if (frameSeenAt > 0 && t - frameSeenAt == 15) shot(mc, "caller_19_video2");
                // The exit needs the call gone, Bob's voice heard and t past 20. A seen video
                // frame is not required, so the 630-tick video deadline only applies while the
                // call lasts.
                if (!inCall() && vozOuvida && t > 20) { t = 0; phase = 16; }
            }
            case 16 -> { // fim das chamadas
                t++;
                if (t == 10) shot(mc, "caller_20_fim");
                // Moves to the caller's social steps at phase 30.
                if (t == 30) { t = 0; phase = 30; }
            }
            // ================= PAPEL: CALLEE (Bob) =================
            case 20 -> { // espera a chamada da Alice chegar
                // Same wait as caller phase 13, bounded only by the watchdog.
                if (inCall() && "ringing".equalsIgnoreCase(state()) && !meAccepted(mc)) {
                    t = 0; phase = 21;
                }
            }
            case 21 -> { // tocando: ve o HUD, atende pelo celular
                // Same ringing and answer timeline as caller phase 14.
                t++;
                if (t == 12) shot(mc, "callee_10_recebendo_hud");
                if (t >= 22 && t <= 42) openPhone(mc);
                if (t == 45) {
                    assertCallScreen(mc, "incoming");
                    shot(mc, "callee_11_recebendo_tela");
                }
                if (t == 55) Dialer.atender(me(mc), callId());
                if (t > 55 && "active".equalsIgnoreCase(state())) { t = 0; frameSeenAt = -1; phase = 22; }
                if (t > 55 && !inCall()) throw new IllegalStateException("the call vanished before it was answered");
            }
            case 22 -> { // ativa: ouve a voz da Alice, liga a camera e checa video nas 2 vias
                // Mirrors caller phase 11's video check. The callee does not mute or hang up here;
                // it only listens for Alice's tone.
                t++;
                if (!vozOuvida) vozOuvida = vozChegou("call 1 (Alice speaking)");
                if (t == 20) {
                    assertCallScreen(mc, "active");
                    shot(mc, "callee_12_ativa");
                }
                if (t == 30) {
                    framesSentBaseline = DeviceClient.framesSent();
                    if (mc.field_1755 instanceof CelularScreen s) s.requestVideoCall();
                    if (!DeviceClient.isVideoSharingActive())
                        throw new IllegalStateException("requestVideoCall() with an active call did not turn the camera on");
                }
                if (t > 30 && frameSeenAt < 0
                        && remoteFramePresent(mc) && sentFramesSinceBaseline() > 0) {
                    frameSeenAt = t;
                }
                if (t == FRAME_WAIT_TICKS + 30 && frameSeenAt < 0) {
                    throw new IllegalStateException("no two-way video: sent=" + sentFramesSinceBaseline()
                            + " remoteFrame=" + remoteFramePresent(mc));
                }
                if (frameSeenAt > 0) {
                    int dt = t - frameSeenAt;
                    if (dt == 15) {
                        CelularMod.LOGGER.info("[AutotestMp] remote frame present={} framesSent={}",
                                remoteFramePresent(mc), sentFramesSinceBaseline());
                        assertCallScreen(mc, "video");
                        shot(mc, "callee_13_video");
                    }
                    if (dt == 35) fecharCelularNoVideo(mc);
                    if (dt == 60) shot(mc, "callee_14_hud_pip");
                    // Guarded by inCall, because Alice hangs up on her own dt schedule, which
                    // counts from her own first frame.
                    if (dt == 80 && inCall()) assertVideoComCelularFechado(mc);
                }
                // All three conditions are needed. If the call ends before video or voice was
                // confirmed, the phase stays put until the watchdog ends the run.
                if (!inCall() && frameSeenAt > 0 && vozOuvida) { t = 0; phase = 23; }
            }
            case 23 -> { // encerrada pela Alice: confere o registro e liga de volta com video
                t++;
                // Reopens the phone, screenshots the ended call at t=20, unlocks, and opens the
                // calls tab at t=55 for a log screenshot. At t=80 it clears the voice flag and
                // calls Alice back.
                if (t >= 1 && t <= 14) openPhone(mc);
                if (t == 20) shot(mc, "callee_15_encerrada");
                if (t >= 25 && t <= 45) unlock(mc);
                if (t == 55) openCallsTab(mc);
                if (t == 70) shot(mc, "callee_15b_log_chamadas");
                if (t == 80) {
                    vozOuvida = false;
                    Dialer.ligarPara(me(mc), peerNumber, true);
                }
                if (t == 105) {
                    assertCallScreen(mc, "calling");
                    shot(mc, "callee_16_chamando");
                }
                if (t > 105 && "active".equalsIgnoreCase(state())) { t = 0; frameSeenAt = -1; phase = 24; }
            }
            // In the second call the callee speaks. It hangs up more than 9000 ms after its own
            // tone, measured with the same clock as tomMs.
            case 24 -> { // ativa: fala, checa o video e desliga alguns segundos depois do tom
                t++;
                falarQuandoPronto(mc);
                if (t == 20) shot(mc, "callee_17_ativa2");
                if (t == 25) {
                    framesSentBaseline = DeviceClient.framesSent();
                    // Video is requested only if sharing is not already on. The 2nd-call video
                    // check then runs like the other phases, with the baseline taken at t=25.
                    if (!DeviceClient.isVideoSharingActive() && mc.field_1755 instanceof CelularScreen s) s.requestVideoCall();
                }
                if (t > 25 && frameSeenAt < 0
                        && remoteFramePresent(mc) && sentFramesSinceBaseline() > 0) frameSeenAt = t;
                if (t == FRAME_WAIT_TICKS + 25 && frameSeenAt < 0)
                    throw new IllegalStateException("2nd call without two-way video");
                if (frameSeenAt > 0) {
                    int dt = t - frameSeenAt;
                    if (dt == 15) shot(mc, "callee_18_video2");
                    if (tomMs > 0L && desligueiMs == 0L && class_156.method_658() - tomMs > 9000L) {
                        desligueiMs = class_156.method_658();
                        Dialer.desligar(me(mc), callId());
                    }
                    // Once hang-up is requested, the call must leave the snapshot within 30000 ms.
                    if (desligueiMs > 0L && inCall() && class_156.method_658() - desligueiMs > 30000L)
                        throw new IllegalStateException("the call did not end in 30 s after end was requested");
                }
                // t > 40 keeps the first ticks, before the call snapshot has settled, from ending
                // the phase.
                if (!inCall() && t > 40) { t = 0; phase = 25; }
            }
            case 25 -> { // fim das chamadas
                t++;
                if (t == 15) shot(mc, "callee_19_fim");
                // Moves to the callee's social steps at phase 40.
                if (t == 40) { t = 0; phase = 40; }
            }
            // ================= SOCIAL: CALLER (Alice) =================
            case 30 -> { // cria a conta da Alice
                t++;
                if (t == 1) mc.method_1507(null);
                // The account is created with handle "alicemp". Success is detected through the
                // snapshot's hasAccount, with a deadline at t=210.
                if (t == 10) DeviceClient.createSocialAccount(me(mc), "alicemp", "", "");
                if (t > 10 && social() != null && social().hasAccount()) {
                    sinal("alice_conta", "");
                    t = 0; phase = 31;
                }
                if (t == 210) throw new IllegalStateException("Alice's Social account was not created");
            }
            case 31 -> { // o post novo do Bob precisa aparecer no feed da Alice em ate 2 s
                t++;
                // The bob_pronto file has three lines: Bob's send time, his handle, and his post
                // id. UUID.fromString throws on a malformed id, which fails the tick.
                String[] oi = lerSinal("bob_pronto");
                if (oi != null) {
                    bobHandle = oi[1];
                    bobPost = UUID.fromString(oi[2]);
                    // The post and Bob's author profile must both be visible. The 2 s limit is
                    // measured from the timestamp Bob wrote, using this process's clock.
                    SocialProfile alBob = social() == null ? null : social().authorProfile(bobHandle);
                    if (postNoFeed(bobPost) != null && alBob != null) {
                        // Bob's current photo is remembered so phase 33 can tell when it has
                        // changed.
                        fotoAntiga = alBob.photo();
                        CelularMod.LOGGER.info("[AutotestMp] Bob's post reached Alice in {} ms",
                                agora() - Long.parseLong(oi[0]));
                        t = 0; phase = 32;
                    } else if (agora() - Long.parseLong(oi[0]) > 2_000L) {
                        throw new IllegalStateException("Bob's new post did not reach Alice's feed in 2 s (post="
                                + (postNoFeed(bobPost) != null) + " authorProfile=" + (alBob != null) + ")");
                    }
                }
            }
            case 32 -> { // Alice segue e deixa de seguir o Bob; cada lado confere o proprio grafo
                // Sub-steps: sub 0 waits for the follow to show in Alice's following list; sub 1
                // waits for Bob's confirmation signal and then unfollows; sub 2 waits for the
                // unfollow to show; sub 3 waits for Bob's second confirmation.
                t++;
                if (t <= 30) openPhone(mc);
                if (t >= 10 && t <= 30) unlock(mc);
                if (t == 40 && mc.field_1755 instanceof CelularScreen s) s.openApp(3);  // app social
                if (t == 55) shot(mc, "caller_30_social");

                if (t == 100) {
                    // The signal is written before the request, so Bob's 2 s window starts no
                    // later than the follow itself.
                    marco = agora();
                    sinal("follow1", "");
                    DeviceClient.followSocial(me(mc), bobHandle);
                }
                if (t > 100 && sub == 0) {
                    if (sigo(bobHandle)) {
                        CelularMod.LOGGER.info("[AutotestMp] follow: Alice's Following updated in {} ms", agora() - marco);
                        sub = 1;
                    } else if (agora() - marco > 2_000L) {
                        throw new IllegalStateException("follow: Alice's Following did not update in 2 s");
                    }
                }
                if (sub == 1 && lerSinal("bob_viu_follow1") != null) {
                    shot(mc, "caller_31_seguindo");
                    marco = agora();
                    sinal("follow0", "");
                    // The same followSocial call toggles, so a second call with the same handle
                    // removes the follow.
                    DeviceClient.followSocial(me(mc), bobHandle);  // segundo clique: deixa de seguir
                    sub = 2;
                }
                if (sub == 2) {
                    if (!sigo(bobHandle)) {
                        CelularMod.LOGGER.info("[AutotestMp] unfollow: Alice's Following updated in {} ms", agora() - marco);
                        sub = 3;
                    } else if (agora() - marco > 2_000L) {
                        throw new IllegalStateException("unfollow: Alice's Following did not update in 2 s");
                    }
                }
                if (sub == 3 && lerSinal("bob_viu_follow0") != null) {
                    // sub is reset before leaving, because the next phase also starts from sub 0.
                    sub = 0; t = 0; phase = 33;
                }
            }
            case 33 -> { // Bob trocou de foto: ela chega com os pixels e o post antigo continua no feed
                // Sub-steps: sub 0 waits for a changed photo, sub 1 fetches its pixels, sub 2
                // checks the old post and opens it, sub 3 takes the screenshot 30 ticks later.
                t++;
                String[] fot = lerSinal("foto");
                if (fot != null && sub == 0) {
                    long enviada = Long.parseLong(fot[0]);
                    SocialProfile alBob = social().authorProfile(bobHandle);
                    String atual = alBob == null ? "" : alBob.photo();
                    // An empty photo does not count as a change. The 2 s limit runs from the
                    // timestamp in Bob's foto signal.
                    if (!atual.isEmpty() && !atual.equals(fotoAntiga)) {
                        fotoNova = atual;
                        CelularMod.LOGGER.info("[AutotestMp] Bob's new profile photo reached Alice in {} ms",
                                agora() - enviada);
                        marco = agora();
                        sub = 1;
                    } else if (agora() - enviada > 2_000L) {
                        throw new IllegalStateException("Bob's new profile photo did not reach Alice in 2 s (still the old one)");
                    }
                }
                if (sub == 1) {
                    // A foto vem como "img:<UUID>"; os pixels sao pedidos a parte ate chegarem.
                    UUID img = bilhete(fotoNova);
                    // A photo that is not an img:<UUID> reference needs no separate fetch.
                    // Otherwise the image is requested on every tick until the blob arrives,
                    // within 5000 ms of marco.
                    if (img == null || DeviceClient.blob(img) != null) {
                        sub = 2;
                    } else {
                        DeviceClient.requestImage(img);
                        if (agora() - marco > 5_000L) throw new IllegalStateException("the pixels of Bob's new photo never arrived");
                    }
                }
                if (sub == 2) {
                    SocialPost post = postNoFeed(bobPost);
                    // The post must still exist and still carry Bob's handle as its author,
                    // compared case-insensitively.
                    if (post == null || !bobHandle.equalsIgnoreCase(post.username())) {
                        throw new IllegalStateException("Bob's old post is gone from the feed after the photo change");
                    }
                    if (mc.field_1755 instanceof CelularScreen s && s.activeAppInstance() instanceof SocialApp app) {
                        app.openFromRef(bobPost.toString());   // o post antigo, com a foto nova
                    }
                    // Remembers the tick so the screenshot is taken 30 ticks after the post is
                    // opened.
                    tSub = t;
                    sub = 3;
                }
                if (sub == 3 && t == tSub + 30) {
                    shot(mc, "caller_32_post_antigo_foto_nova");
                    sinal("alice_viu_foto", "");
                    sub = 0; t = 0; phase = 34;
                }
            }
            // ================= MIDI: CALLER (Alice) =================
            // Tres musicas com nomes de 60, 250 e caracteres variados; cada uma precisa tocar e chegar ao par.
            case 34 -> { // grava os 3 MIDIs, importa e abre a aba MIDI do app de musica
                // t=1 writes the three files, t=2 starts the import. From then on, every 10 ticks
                // once the import is no longer busy, all three names must be found in the library.
                // The first check that can fail is at t=310.
                t++;
                if (t == 1) gravarMidis();
                if (t == 2) {
                    fab.celular.client.midi.MidiSongs.importarPasta();
                }
                if (t > 2 && t % 10 == 0 && !fab.celular.client.midi.MidiSongs.ocupado()) {
                    boolean todas = true;
                    for (String n : NOMES_MIDI) {
                        todas &= indiceDaMusica(n) >= 0;
                    }
                    if (todas) {
                        if (mc.field_1755 instanceof CelularScreen s) {
                            // Switches to app 10 and its MIDI tab, which phases 35–37 expect to
                            // find open at t=5.
                            s.openApp(10);
                            if (s.activeAppInstance() instanceof MusicApp m) m.autotestAbaMidi();
                        }
                        t = 0; phase = 35;
                    } else if (t > 300) {
                        throw new IllegalStateException("MIDI import failed: " + fab.celular.client.midi.MidiSongs.recado()
                                + " (library has " + fab.celular.client.midi.MidiSongs.lista().size() + ")");
                    }
                }
            }
            case 35, 36, 37 -> { // toca cada MIDI e confere que ela entrou no ar
                t++;
                // i is 0, 1 and 2 for phases 35, 36 and 37, indexing NOMES_MIDI.
                int i = phase - 35;
                if (mc.field_1755 instanceof class_419) {
                    throw new IllegalStateException("disconnected while playing MIDI #" + i);
                }
                // At t=5 the song is selected by its library index and played. Wall time (marco)
                // is recorded for the 5 s on-air limit, and world time (tickMusica) for the
                // playing length. The midi<i> signal starts Bob's 8 s listening limit.
                if (t == 5) {
                    if (!(mc.field_1755 instanceof CelularScreen s) || !(s.activeAppInstance() instanceof MusicApp m))
                        throw new IllegalStateException("the Music app is not open for MIDI #" + i);
                    if (!m.autotestSelecionar(indiceDaMusica(NOMES_MIDI[i])) || !m.autotestTocar(me(mc)))
                        throw new IllegalStateException("could not select/play MIDI #" + i);
                    marco = agora();
                    tickMusica = mc.field_1687.method_8510();
                    sinal("midi" + i, "");
                }
                if (t > 5 && sub == 0) {
                    SongPlayer.Tocando minha = SongPlayer.minha();
                    String esperado = fab.celular.data.music.SongEvents.nomeLimpo(
                            fab.celular.data.music.SongEvents.nomeLimpo(NOMES_MIDI[i]));
                    // The song this player has on air must match the expected cleaned name
                    // exactly. The screenshot is taken 20 ticks after it is first seen.
                    if (minha != null && esperado.equals(minha.musica())) {
                        CelularMod.LOGGER.info("[AutotestMp] MIDI #{} ({} chars) on air as '{}'",
                                i, NOMES_MIDI[i].length(), minha.musica());
                        tSub = t;
                        sub = 1;
                    } else if (agora() - marco > 5_000L) {
                        shot(mc, "caller_falha_midi" + i);
                        throw new IllegalStateException("MIDI #" + i + " (" + NOMES_MIDI[i].length()
                                + " chars) did not go on air: " + fab.celular.client.midi.MidiSongs.recado());
                    }
                }
                if (sub == 1 && t == tSub + 20) shot(mc, "caller_3" + (3 + i) + "_midi");   // 33=m1, 34=m2, 35=m3
                // Deixa tocar 640 ticks de jogo antes de passar para a proxima.
                if (sub == 1 && mc.field_1687.method_8510() - tickMusica > 640) {
                    // After the third song the caller goes to 38. Otherwise it moves to the next
                    // song's phase with sub and t reset.
                    sub = 0; t = 0; phase = (i == 2) ? 38 : phase + 1;
                }
            }
            case 38 -> { // para tudo e espera o Bob confirmar o fim
                t++;
                // Stops all playback, then tells Bob the MIDI part is over. Waits, bounded only by
                // the watchdog, for bob_fim.
                if (t == 1) {
                    SongPlayer.pararTudo(me(mc));
                    sinal("midi_fim", "");
                }
                if (lerSinal("bob_fim") != null) { t = 0; phase = 39; }
            }
            case 39 -> { // fim
                // t=20 writes the success marker, t=40 sends the stop command, t=80 closes the
                // client.
                t++;
                if (t == 10) shot(mc, "caller_40_fim");
                if (t == 20) ok(mc);
                if (t == 40) cmd(mc, "stop");
                if (t == 80) mc.method_1592();
            }
            // ================= SOCIAL: CALLEE (Bob) =================
            case 40 -> { // cria a conta do Bob e publica um post antes de avisar a Alice
                // Creates "bobmp" with a solid-colour photo. Once the account exists (sub 0), it
                // records the photo and publishes a post; at sub 1 it scans the feed for a post by
                // this player.
                t++;
                if (t == 1) mc.method_1507(null);
                if (t == 10) DeviceClient.createSocialAccount(me(mc), "bobmp", fotoSolida(0xFF2060E0), "");
                if (t > 10 && sub == 0 && social() != null && social().hasAccount()) {
                    fotoAntiga = social().profile().photo();             // a "velha" que a Alice reconhece
                    DeviceClient.createSocialPost(me(mc), "Old post",
                            "Posted before the photo change", "");
                    sub = 1;
                }
                if (sub == 1) for (SocialPost p : social().feed()) {
                    if (me(mc).equals(p.authorId())) {
                        // The extra text is handle, newline, post id. After the timestamp line
                        // this gives the three lines phase 31 reads.
                        sinal("bob_pronto", social().profile().username() + "\n" + p.id());
                        sub = 0; t = 0; phase = 41; break;
                    }
                }
                // Deadline at t=400 for both the account and the post.
                if (t == 400) throw new IllegalStateException("Bob's Social account/post was not created");
            }
            case 41 -> { // ve a Alice seguir e deixar de seguir ao vivo
                t++;
                if (t <= 30) openPhone(mc);
                if (t >= 10 && t <= 30) unlock(mc);
                if (t == 40 && mc.field_1755 instanceof CelularScreen s) s.openApp(3);
                // Waits for follow1 while sub is 0 and follow0 while sub is 1. The follower count
                // must reach 1 and then 0 within 2 s of Alice's timestamp, so any other follower
                // makes it fail.
                String[] pedido = lerSinal(sub == 0 ? "follow1" : "follow0");
                if (pedido != null) {
                    int alvo = sub == 0 ? 1 : 0;
                    int seguidores = social().profile().followers();
                    long passou = agora() - Long.parseLong(pedido[0]);
                    if (seguidores == alvo) {
                        CelularMod.LOGGER.info("[AutotestMp] {}: Bob's follower count = {} after {} ms",
                                sub == 0 ? "follow" : "unfollow", seguidores, passou);
                        shot(mc, sub == 0 ? "callee_30_seguido" : "callee_31_deixou");
                        sinal(sub == 0 ? "bob_viu_follow1" : "bob_viu_follow0", "");
                        // sub++ == 1 is true only on the second confirmation. The first one just
                        // moves sub from 0 to 1.
                        if (sub++ == 1) { sub = 0; t = 0; phase = 42; }
                    } else if (passou > 2_000L) {
                        throw new IllegalStateException((sub == 0 ? "follow" : "unfollow")
                                + ": Bob's follower count did not update in 2 s (still " + seguidores + ")");
                    }
                }
            }
            case 42 -> { // Bob troca a propria foto ao vivo
                t++;
                // The foto signal is written before the edit request, so Alice's 2 s limit starts
                // no later than the change.
                if (t == 10) {
                    marco = agora();
                    sinal("foto", "");
                    DeviceClient.editSocialProfile(me(mc), "", fotoSolida(0xFF20C040));
                }
                if (t > 10 && sub == 0) {
                    String f = social().profile().photo();
                    // The change counts once the profile photo is non-empty and differs from the
                    // one recorded in phase 40.
                    if (!f.isEmpty() && !f.equals(fotoAntiga)) { sub = 1; }
                    else if (agora() - marco > 2_000L)
                        throw new IllegalStateException("Bob's own profile photo did not change in 2 s");
                }
                // After Alice confirms, Bob opens the music app's MIDI tab, where the songs Alice
                // plays will be heard.
                if (sub == 1 && lerSinal("alice_viu_foto") != null) {
                    if (mc.field_1755 instanceof CelularScreen s) {
                        s.openApp(10);
                        if (s.activeAppInstance() instanceof MusicApp m) m.autotestAbaMidi();
                    }
                    sub = 0; t = 0; phase = 43;
                }
            }
            // ================= MIDI: CALLEE (Bob) ouve o que a Alice toca =================
            case 43, 44, 45 -> {
                // Bob's phase for song i matches when a song played by another player has the
                // expected cleaned name. Before Alice's midi<i> signal exists it keeps waiting;
                // once the signal exists, it fails 8000 ms after Alice's timestamp.
                t++;
                int i = phase - 43;
                if (mc.field_1755 instanceof class_419) {
                    throw new IllegalStateException("disconnected while hearing MIDI #" + i);
                }
                SongPlayer.Tocando dela = SongPlayer.deOutros();
                String esperado = fab.celular.data.music.SongEvents.nomeLimpo(
                        fab.celular.data.music.SongEvents.nomeLimpo(NOMES_MIDI[i]));
                if (dela != null && esperado.equals(dela.musica())) {
                    CelularMod.LOGGER.info("[AutotestMp] Bob hears MIDI #{} as '{}'", i, dela.musica());
                    shot(mc, "callee_3" + (3 + i) + "_midi");
                    t = 0; phase = (i == 2) ? 46 : phase + 1;
                } else {
                    String[] pedido = lerSinal("midi" + i);
                    if (pedido != null && agora() - Long.parseLong(pedido[0]) > 8_000L) {
                        throw new IllegalStateException("Bob did not hear MIDI #" + i + " (heard: "
                                + (dela == null ? "nothing" : "'" + dela.musica() + "'") + ")");
                    }
                }
            }
            case 46 -> { // a Alice terminou: grava o OK, avisa e fecha
                t++;
                // On Alice's midi_fim, Bob writes his success marker and signals bob_fim once (sub
                // guards against repeats), then closes 40 ticks later.
                if (lerSinal("midi_fim") != null && sub == 0) { ok(mc); sinal("bob_fim", ""); sub = 1; tSub = t; }
                if (sub == 1 && t == tSub + 40) mc.method_1592();
            }
            // Phase 99 (demo) and any other unknown phase do nothing.
            default -> { }
        }
    }

    /** Ultima fase vista pelo watchdog e desde quando ela esta ativa. */
    private static int lastPhaseSeen = -1;
    /**
     * Both are set when the class is initialised, so the 15 min total includes the connection
     * phases.
     */
    private static long phaseSinceMs = System.currentTimeMillis();
    private static final long STARTED_MS = System.currentTimeMillis();

    // Video com o celular fechado: contagem e quadro remoto no momento do fechamento.
    private static int framesAoFechar = 0;
    private static String quadroAoFechar = null;

    // Estado das etapas social/MIDI.
    private static int sub = 0;
    /**
     * Tick t at which a sub-step began, for actions scheduled relative to it.
     */
    private static int tSub = 0;
    /**
     * Wall-clock start (agora) of the current timed check.
     */
    private static long marco = 0L;
    /**
     * World time when the current song started, compared against 640 ticks.
     */
    private static long tickMusica = 0L;
    /**
     * Bob's handle and post id as read from the bob_pronto signal by the caller.
     */
    private static String bobHandle = "";
    private static UUID bobPost = null;
    /**
     * Bob's photo before the change: recorded on Alice's side in phase 31 and on Bob's side in
     * phase 40. fotoNova holds the changed value Alice saw.
     */
    private static String fotoAntiga = "";
    private static String fotoNova = "";
    /** As 3 musicas MIDI do roteiro (fases 34-37 no caller, 43-45 no callee). */
    private static final String[] NOMES_MIDI = {
            ("Sixty char MIDI name " + "abcdefghij".repeat(6)).substring(0, 60),
            ("Two hundred fifty char MIDI name " + "0123456789".repeat(25)).substring(0, 250),
            "A\u00e7\u00e3o & \u00dcn\u00efc\u00f8d\u00e9 \u2014 \u65e5\u672c\u8a9e \u2605 (remix) \ud83c\udfb5 [v2] {#1} ~'%20'! +=,; \u00a7c end"};

    /**
     * Time of the last use attempt, for openPhone's 250 ms throttle.
     */
    private static long lastOpenTryMs = 0L;
    /**
     * At least 60 received voice packets with a non-zero peak count as heard voice.
     */
    private static final int PACOTES_DE_VOZ_MINIMOS = 60;
    /**
     * The tone is sent 1000 ms after the line opens. With the 2000 ms tone and 6000 ms of extra
     * wait, vozChegou's deadline is vozProntaMs + 9000 ms.
     */
    private static final long ESPERA_ANTES_DO_TOM_MS = 1000L;
    private static final long TOM_DURACAO_MS = 2000L;
    private static final long ESPERA_DA_VOZ_MS = 6000L;
    /**
     * The voice line must open within 15000 ms of the call going active. The same value is
     * vozChegou's deadline while the line is still closed.
     */
    private static final long ESPERA_DA_LINHA_MS = 15000L;

    /**
     * Clears the screen, then records the sent-frame count and the remote frame string at that
     * moment as the reference for assertVideoComCelularFechado.
     */
    private static void fecharCelularNoVideo(class_310 mc) {
        mc.method_1507(null);
        framesAoFechar = DeviceClient.framesSent();
        UUID peer = peerId(mc);
        quadroAoFechar = peer == null ? null : DeviceClient.remoteCameraFrame(peer);
    }

    /**
     * Own sending is checked first, then the remote side. If the peer cannot be found, agoraQ is
     * null and the check fails as frozen video.
     */
    private static void assertVideoComCelularFechado(class_310 mc) {
        UUID peer = peerId(mc);
        String agoraQ = peer == null ? null : DeviceClient.remoteCameraFrame(peer);
        int enviados = DeviceClient.framesSent() - framesAoFechar;
        // Quadro remoto atualizado = outra instancia de String desde o fechamento.
        boolean atualizado = agoraQ != null && agoraQ != quadroAoFechar;
        CelularMod.LOGGER.info("[AutotestMp] video with the phone closed: sent {} new frames, remote frame updated={}",
                enviados, atualizado);
        if (enviados <= 0) {
            throw new IllegalStateException("phone closed: my camera stopped sending");
        }
        if (atualizado) {
            return;
        }
        throw new IllegalStateException("phone closed: the remote video froze/vanished");
    }

    /**
     * Wall clock used for signal timestamps and cross-process delays. Voice timing uses
     * class_156.method_658 instead.
     */
    private static long agora() {
        return System.currentTimeMillis();
    }

    /**
     * Null when no device snapshot has arrived yet. Callers that dereference it without a check
     * rely on an earlier phase having seen it.
     */
    private static SocialView social() {
        DeviceView snap = DeviceClient.lastSnapshot();
        return snap == null ? null : snap.redeSocial();
    }

    /**
     * Linear scan of the latest feed. Returns null when there is no social view or no id.
     */
    private static SocialPost postNoFeed(UUID id) {
        if (social() == null || id == null) return null;
        for (SocialPost post : social().feed())
            if (id.equals(post.id())) return post;
        return null;
    }

    /**
     * Case-insensitive match against the latest following list. Returns false when there is no
     * social view.
     */
    private static boolean sigo(String handle) {
        if (social() == null) return false;
        for (String h : social().followingUsernames())
            if (h.equalsIgnoreCase(handle)) return true;
        return false;
    }

    /** Extrai o UUID de uma foto no formato "img:<UUID>". */
    private static UUID bilhete(String foto) {
        if (foto == null || !foto.startsWith("img:")) return null;
        try {
            return UUID.fromString(foto.substring("img:".length()));
        } catch (IllegalArgumentException ruim) {
            return null;
        }
    }

    /** Foto 64x64 de uma cor so, codificada para a rede. */
    private static String fotoSolida(int abgr) {
        try (class_1011 img = new class_1011(64, 64, false)) {
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    img.method_4305(x, y, abgr);
                }
            }
            return WirePhoto.codificar(img, 64);
        }
    }

    /** Pasta dos sinais compartilhada pelas duas instancias (ao lado da pasta do jogo). */
    private static Path sinais() {
        return class_310.method_1551().field_1697.toPath().toAbsolutePath().normalize().getParent().resolve("mp_sinais");
    }

    /** Grava um sinal: 1a linha e o horario em ms, o resto e o extra. */
    private static void sinal(String nome, String extra) {
        try {
            Files.createDirectories(sinais());
            Files.writeString(sinais().resolve(nome), agora() + "\n" + extra, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("could not write signal " + nome, e);
        }
    }

    /**
     * Returns null when the file is missing, when its first line is blank, or when reading fails.
     * split drops trailing empty strings, so "123\n" gives one element, while Bob's ready signal
     * gives three.
     */
    private static String[] lerSinal(String nome) {
        Path p = sinais().resolve(nome);
        if (!Files.exists(p)) return null;
        try {
            String[] linhas = Files.readString(p, StandardCharsets.UTF_8).split("\n");
            return linhas.length != 0 && !linhas[0].isBlank() ? linhas : null;
        } catch (Exception meioEscrito) {
            return null;
        }
    }

    /**
     * Exact, case-sensitive name match against the current library. Returns -1 when the song is
     * absent.
     */
    private static int indiceDaMusica(String nome) {
        List<MidiSongs.Song> lista = MidiSongs.lista();
        for (int i = 0; i < lista.size(); i++)
            if (nome.equals(lista.get(i).nome())) return i;
        return -1;
    }

    /** Limpa a pasta de MIDIs e grava as 3 musicas do roteiro. */
    private static void gravarMidis() throws Exception {
        Path pasta = MidiSongs.pasta();
        Files.createDirectories(pasta);
        try (Stream<Path> velhos = Files.list(pasta)) {
            for (Path p : velhos.toList()) {
                Files.deleteIfExists(p);
            }
        }
        for (int i = 0; i < NOMES_MIDI.length; i++) {
            Sequence seq = new Sequence(Sequence.PPQ, 480);
            Track trilha = seq.createTrack();
            for (int n = 0; n < 48; n++) {
                int nota = 60 + i * 3 + n % 5;
                trilha.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, nota, 100), n * 240L));
                trilha.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, nota, 0), n * 240L + 200L));
            }
            ByteArrayOutputStream saida = new ByteArrayOutputStream();
            MidiSystem.write(seq, 0, saida);
            Files.write(pasta.resolve(NOMES_MIDI[i] + ".mid"), saida.toByteArray());
        }
    }

    /**
     * Requires a player, so it is only called after phase 1 has joined.
     */
    private static UUID me(class_310 mc) {
        return mc.field_1724.method_5667();
    }

    /** Usa o celular da mao principal, no maximo a cada 250 ms. */
    private static void openPhone(class_310 mc) {
        // Does nothing while the phone screen is already open, and tries at most every 250 ms.
        // Phases can therefore call it on many consecutive ticks.
        if (mc.field_1755 instanceof CelularScreen) return;
        long now = System.currentTimeMillis();
        if (now - lastOpenTryMs < 250L) return;
        lastOpenTryMs = now;
        mc.field_1761.method_2919(mc.field_1724, class_1268.field_5808);
    }

    /**
     * Presses Enter only on a locked phone screen, so calling it every tick of a window is
     * harmless once unlocked.
     */
    private static void unlock(class_310 mc) {
        if (mc.field_1755 instanceof CelularScreen s && s.isLocked()) {
            s.method_25404(257, 0, 0);  // GLFW_KEY_ENTER
        }
    }

    /**
     * Opens app 1 and, if it is the messages app, switches it to the calls tab.
     */
    private static void openCallsTab(class_310 mc) {
        if (mc.field_1755 instanceof CelularScreen s) {
            s.openApp(1);
            if (s.activeAppInstance() instanceof MessagesApp app) app.openCallsTab();
        }
    }

    /**
     * what only labels the error message. The phone screen must be open and the call view must be
     * full-screen.
     */
    private static void assertCallScreen(class_310 mc, String what) {
        if (!(mc.field_1755 instanceof CelularScreen s)) {
            throw new IllegalStateException("the phone is not open at '" + what + "'");
        }
        if (!s.callFullscreen()) {
            throw new IllegalStateException("call screen did not take over at '" + what
                    + "' (lockscreen/app on top) state=" + state());
        }
    }

    /** Chamada ativa com pelo menos 2 participantes, todos aceitos e com voz. */
    private static boolean vozPronta() {
        // Returns false on the first participant who has not accepted or has no voice, and false
        // when there are fewer than two.
        CallView s = snap();
        if (s == null || !s.inCall() || !"active".equalsIgnoreCase(s.state())) return false;
        if (s.participants() == null || s.participants().size() < 2) return false;
        for (CallParticipant p : s.participants())
            if (!p.accepted() || !p.hasVoice()) return false;
        return true;
    }

    /** A cada tick: zera os tempos ao trocar de chamada e marca quando ficou ativa e quando a voz abriu. */
    private static void pulsoDaVoz() {
        UUID atual = callId();
        if (atual != null && !atual.equals(vozChamada)) {
            vozChamada = atual;
            ativaMs = 0L;
            vozProntaMs = 0L;
            tomMs = 0L;
            desligueiMs = 0L;
        }
        if (ativaMs == 0L && "active".equalsIgnoreCase(state())) {
            ativaMs = class_156.method_658();
        }
        if (vozProntaMs == 0L && vozPronta()) {
            vozProntaMs = class_156.method_658();
            CelularMod.LOGGER.info("[AutotestMp] voice line open on both sides");
        }
    }

    /** Manda o tom de teste uma vez, logo depois que a linha de voz abre dos dois lados. */
    private static void falarQuandoPronto(class_310 mc) {
        // The tone is sent at most once per call, as the chat command "phone testvoice", once the
        // line has been open for 1000 ms.
        if (tomMs > 0L) return;
        if (vozProntaMs == 0L) {
            if (ativaMs > 0L && class_156.method_658() - ativaMs > ESPERA_DA_LINHA_MS) {
                throw new IllegalStateException("voice channel did not open on both sides in 15 s \u2014 "
                        + VoiceStatus.resumo());
            }
            return;
        }
        if (class_156.method_658() - vozProntaMs < ESPERA_ANTES_DO_TOM_MS) return;
        tomMs = class_156.method_658();
        cmd(mc, "phone testvoice");
    }

    /** Verdadeiro quando chegaram pacotes de voz suficientes com som; falha se o prazo passar. */
    private static boolean vozChegou(String quando) {
        // Before the call is active, the deadline is 0 and the method never throws. With the line
        // open at time T, it throws at T + 9000 ms if 60 packets with sound have not arrived.
        int pacotes = VoiceStatus.pacotesRecebidos();
        int pico = VoiceStatus.picoRecebido();
        if (pacotes >= PACOTES_DE_VOZ_MINIMOS && pico > 0) {
            CelularMod.LOGGER.info("[AutotestMp] voice at {}: {} packets, {} samples, peak {} ({})",
                    quando, pacotes, VoiceStatus.amostrasRecebidas(), pico, VoiceStatus.resumo());
            return true;
        }
        long prazo = vozProntaMs > 0L ? vozProntaMs + ESPERA_ANTES_DO_TOM_MS + TOM_DURACAO_MS + ESPERA_DA_VOZ_MS
                : ativaMs > 0L ? ativaMs + ESPERA_DA_LINHA_MS : 0L;
        if (prazo != 0L && class_156.method_658() >= prazo) {
            throw new IllegalStateException("voice did not arrive at " + quando + ": packets=" + pacotes
                    + " (minimum 60) peak=" + pico + " voiceLineOpen=" + (vozProntaMs > 0L) + " stillInCall=" + inCall()
                    + " \u2014 " + VoiceStatus.resumo());
        }
        return false;
    }

    /**
     * Frames sent since the last baseline was taken.
     */
    private static int sentFramesSinceBaseline() {
        return DeviceClient.framesSent() - framesSentBaseline;
    }

    /**
     * Latest call snapshot. Every call-state helper below reads it fresh on each call.
     */
    private static CallView snap() {
        return DeviceClient.lastCallSnapshot();
    }

    private static boolean inCall() {
        CallView s = snap();
        return s != null && s.inCall();
    }

    /**
     * Empty when there is no snapshot, and "null" when the snapshot's state is null, so
     * comparisons with "active" or "ringing" are simply false.
     */
    private static String state() {
        CallView s = snap();
        return s == null ? "" : String.valueOf(s.state());
    }

    /**
     * Null when there is no snapshot. Then pulsoDaVoz resets nothing.
     */
    private static UUID callId() {
        CallView s = snap();
        return s == null ? null : s.callId();
    }
    /**
     * Uses the first participant entry with this player's id. Returns false when this player is
     * absent or there is no snapshot.
     */
    private static boolean meAccepted(class_310 mc) {
        CallView s = snap();
        if (s == null || s.participants() == null) return false;
        for (CallParticipant p : s.participants())
            if (p.playerId().equals(me(mc))) return p.accepted();
        return false;
    }
    /**
     * The first participant whose id differs from this player's. With more than two participants,
     * only that first one is used.
     */
    private static UUID peerId(class_310 mc) {
        CallView s = snap();
        if (s == null || s.participants() == null) return null;
        for (CallParticipant p : s.participants())
            if (!p.playerId().equals(me(mc))) return p.playerId();
        return null;
    }
    /** Presenca de um quadro de camera do outro participante. */
    private static boolean remoteFramePresent(class_310 mc) {
        UUID peer = peerId(mc);
        if (peer == null) return false;
        String f = DeviceClient.remoteCameraFrame(peer);
        return f != null && !f.isEmpty();
    }
    /**
     * Case-insensitive match of PEER against the names in the player list. Returns false when the
     * method_1562 handler is absent.
     */
    private static boolean parOnline(class_310 mc) {
        if (mc.method_1562() == null) return false;
        for (class_640 info : mc.method_1562().method_2880())
            if (PEER.equalsIgnoreCase(info.method_2966().getName())) return true;
        return false;
    }
    /**
     * The first contact whose custom name matches, ignoring case. Contacts without a custom name
     * are skipped.
     */
    private static String contactNumber(String name) {
        DeviceView snap = DeviceClient.lastSnapshot();
        if (snap == null || snap.contacts() == null) return null;
        for (ContactView c : snap.contacts())
            if (c.customName() != null && c.customName().equalsIgnoreCase(name)) return c.number();
        return null;
    }
    /**
     * Saves name.png under the game directory and logs once the saving callback runs.
     */
    private static void shot(class_310 mc, String name) {
        class_318.method_22690(mc.field_1697, name + ".png", mc.method_1522(),
                c -> CelularMod.LOGGER.info("[AutotestMp] shot {}", name));
    }
    /**
     * Sends the command text as given; callers pass it without a leading slash.
     */
    private static void cmd(class_310 mc, String command) {
        mc.field_1724.field_3944.method_45730(command);
    }
    /**
     * Sets the field_15250 volume option to 0. Any failure is swallowed so it cannot stop the
     * connection step.
     */
    private static void mute(class_310 mc) {
        try {
            mc.field_1690.method_45578(class_3419.field_15250).method_41748(0.0);
        } catch (Throwable ignored) { }
    }
    /**
     * Writes "ok <role>" to screenshots/AUTOTEST_MP_OK.txt as the success marker. A write failure
     * propagates and fails the run.
     */
    private static void ok(class_310 mc) throws Exception {
        File dir = new File(mc.field_1697, "screenshots");
        dir.mkdirs();
        Files.writeString(new File(dir, "AUTOTEST_MP_OK.txt").toPath(), "ok " + ROLE);
        CelularMod.LOGGER.info("[AutotestMp] done ({})", ROLE);
    }
}
