package fab.celular.calls;

import fab.celular.CelularMod;
import fab.celular.data.UserProfile;
import fab.celular.data.calls.CallView;
import fab.celular.net.CallFramePacket;
import fab.celular.net.CallSyncPacket;
import fab.celular.plataforma.Plataforma;
import fab.celular.server.DeviceService;
import fab.celular.store.DeviceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The call state machine, kept on the server.
 *
 * <p>All live calls are kept in memory as {@linkplain CallSession call sessions}. The voice
 * channel of each call is set up through an {@linkplain AudioBridge audio bridge}; without
 * one, calls are refused.
 */
public final class CallCoordinator {

    /** Quiet period required between two outgoing calls from one player. */
    private static final long ESPERA_ENTRE_DISCAGENS_MS = 1_000L;

    /** Ticks between refreshes of each call's participant snapshot. */
    private static final int TICKS_ENTRE_RETRATOS = 10;

    /** Open rooms, keyed by room id. */
    private static final Map<UUID, CallSession> LINHAS = new HashMap<>();

    /** Which room a player belongs to. */
    private static final Map<UUID, UUID> LINHA_DE = new HashMap<>();

    /** When each player last dialled, for {@link #ESPERA_ENTRE_DISCAGENS_MS}. */
    private static final Map<UUID, Long> ULTIMA_DISCAGEM = new HashMap<>();

    private CallCoordinator() {}

    // -- Entry points. -------------------------------------------------------------------

    /**
     * A player has dialled a number.
     *
     * @param target the dialled number
     */
    public static void startCall(class_3222 quemDiscou, String kind, String target) {
        // Everything below runs on the server thread; the maps here are plain HashMaps with no
        // locking.
        UUID discador = quemDiscou.method_5667();
        MinecraftServer servidor = quemDiscou.field_13995;
        AudioBridge voz = AudioBridges.backend();

        // 1. Voice chat is required, and there is no group call.

        if (!voz.available() || "group".equalsIgnoreCase(kind)) {
            // Voice absence is reported first, even for a group request.
            recusar(quemDiscou, voz.available()
                    ? "Group calls aren't supported."
                    : "Voice chat mod missing on the server.");
            return;
        }

        // 2. Stops the same player from dialling repeatedly.

        if (discandoRapidoDemais(discador)) {
            // The cooldown is stamped before the number is validated, so a wrong number still
            // starts the one second wait.
            recusar(quemDiscou, "Wait a moment before calling again.");
            return;
        }

        // 3. The destination must be a number on this server.

        DeviceStore loja = DeviceStore.get(servidor);

        // Making sure the dialer has a profile.
        loja.getOrCreateProfile(quemDiscou);

        Optional<UserProfile> alvo = loja.profileByNumber(target);

        if (alvo.isEmpty()) {
            recusar(quemDiscou, "That number isn't on the server.");
            return;
        }

        UUID chamado = alvo.get().ownerId();

        // The callee must be online now; a number whose owner is offline is refused.
        boolean online = servidor.method_3760().method_14602(chamado) != null;
        // Check order decides the message: self call, offline, own busy line, then callee busy.
        String recusa = motivoDaRecusa(chamado.equals(discador), online,
                ocupado(discador), ocupado(chamado));
        if (recusa != null) {
            recusar(quemDiscou, recusa.replace("%s", alvo.get().ownerName()));
            return;
        }

        Set<UUID> gente = Set.of(discador, chamado);

        // The room is titled with the callee's name for both sides.
        CallSession linha = new CallSession(alvo.get().ownerName(), discador, gente, "video".equalsIgnoreCase(kind));

        LINHAS.put(linha.id, linha);
        // Both players are marked busy from the first ring, so a third dialer gets "Line busy."
        gente.forEach(quem -> LINHA_DE.put(quem, linha.id));

        avisar(servidor, gente);
    }

    /**
     * A player pressed Answer.
     *
     * <p>If this answer makes the room {@linkplain CallSession.Fase#ATIVA active}, the voice
     * line is opened.
     */
    public static void acceptCall(class_3222 quem, UUID callId) {
        CallSession linha = linhaDe(quem, callId);
        if (linha == null) return;

        // Only the answer that makes the room active opens voice; a repeat answer just resyncs.
        boolean primeiro = linha.atender(quem.method_5667());
        if (primeiro) abrirVoz(quem.field_13995, linha, AudioBridges.backend());

        avisar(quem.field_13995, linha.todos());
    }

    /** Any player hung up, at any point. Closes the room on the spot. */
    public static void endCall(class_3222 quem, UUID callId) {
        CallSession linha = linhaDe(quem, callId);
        if (linha == null) return;

        // Logged at info, unlike other closures, which only reach the debug log.
        CelularMod.LOGGER.info("[Modern Phone] {} hung up call {}", quem.method_7334().getName(), linha.id);

        desmontar(quem.field_13995, linha, CallSession.Desfecho.GANCHO);
    }

    /**
     * The mute button.
     *
     * <p>Updates both the room's mute state and the voice bridge at once.
     */
    public static void setMuted(class_3222 quem, UUID callId, boolean muted) {
        CallSession linha = linhaDe(quem, callId);
        if (linha == null) return;

        linha.chaveDoMudo(quem.method_5667(), muted);
        // The bridge is told even while ringing; abrirVoz reapplies the stored state when the line
        // opens.
        AudioBridges.backend().mudo(quem.method_5667(), muted);

        avisar(quem.field_13995, linha.todos());
    }

    // -- Syncing ----------------------------------------------------------------------------

    /** The current room as this one player should see it, or a blank slate. */
    public static void syncSelf(class_3222 quem) {
        Plataforma.enviarAoJogador(quem, new CallSyncPacket(retratoDe(quem.field_13995, quem.method_5667())));
    }

    /**
     * A camera frame from the sender, relayed to the others who have answered.
     *
     * <p>Only accepted for an active call the sender is in, and only if
     * {@linkplain CallFramePacket#quadroAceitavel acceptable}. An empty frame turns the
     * sender's camera off. Frames are not stored.
     */
    public static void broadcastCameraFrame(class_3222 remetente, UUID callId, String pixels) {
        UUID quem = remetente.method_5667();
        CallSession linha = LINHAS.get(callId);

        // The sender must belong to this exact room and it must be active; ringing calls drop
        // frames.
        if (linha == null || !callId.equals(LINHA_DE.get(quem)) || !linha.ativa()) return;

        // A null frame is treated as empty, which turns the camera off.
        String quadro = pixels == null ? "" : pixels;
        if (!CallFramePacket.quadroAceitavel(quadro)) return;

        // Stamped before relaying so the sender's own snapshot shows filming too.
        linha.carimbarCamera(quem, !quadro.isEmpty(), System.currentTimeMillis());

        CallFramePacket adiante = new CallFramePacket(quem, callId, quadro);
        // Only answered participants receive frames.
        for (UUID vizinho : linha.presentes()) {
            if (vizinho.equals(quem)) continue; // the sender is not sent their own frame

            class_3222 destino = remetente.field_13995.method_3760().method_14602(vizinho);
            if (destino != null) Plataforma.enviarAoJogador(destino, adiante);
        }
    }

    /**
     * Called every server tick. Acts on every {@value TICKS_ENTRE_RETRATOS} ticks:
     *
     * <ol>
     *   <li>a call left ringing too long is a missed call;</li>
     *   <li>an active call with a participant missing a voice channel gets its line opened again;</li>
     *   <li>everyone in a live call gets a fresh snapshot.</li>
     * </ol>
     */
    public static void serverTick(MinecraftServer servidor) {
        // Skips all work when no rooms are open; with ten ticks at twenty per second, snapshots go
        // out every half second.
        if (LINHAS.isEmpty() || servidor.method_3780() % TICKS_ENTRE_RETRATOS != 0) return;

        long agora = System.currentTimeMillis();
        AudioBridge voz = AudioBridges.backend();

        // Copied first: desmontar() mutates LINHAS and iterating it live is a crash.
        for (CallSession linha : new ArrayList<>(LINHAS.values())) {
            // Missed calls are torn down before any resync, so they never get one more ringing
            // snapshot.
            if (linha.esperouDemais(agora)) {
                desmontar(servidor, linha, CallSession.Desfecho.PERDIDA);
                continue;
            }

            // Only an active room needs a voice channel.
            if (linha.viva()) {
                // Retries opening the line until every answered participant has a channel,
                // covering players whose voice connected late.
                if (linha.ativa() && faltaCanal(linha, voz)) abrirVoz(servidor, linha, voz);
                avisar(servidor, linha.todos());
            }
        }
    }

    /** A player disconnected. Their room closes; their state is dropped. */
    public static void playerLeft(MinecraftServer servidor, UUID quem) {
        UUID linhaId = LINHA_DE.get(quem);
        CallSession linha = linhaId == null ? null : LINHAS.get(linhaId);

        if (linha != null) desmontar(servidor, linha, CallSession.Desfecho.QUEDA);

        // Removed again even without a room, clearing a stale mapping.
        LINHA_DE.remove(quem);
        ULTIMA_DISCAGEM.remove(quem);

        // Called after teardown so the bridge closes the line before forgetting the player.
        AudioBridges.backend().esquecer(quem);
    }

    /**
     * Throws every current call away and sends a fresh snapshot to the people who were in one.
     */
    public static void resetar(MinecraftServer servidor) {
        // Recipients gathered before shutdown clears the maps; afterwards they would get an idle
        // snapshot.
        List<UUID> gente = new ArrayList<>();
        for (CallSession linha : LINHAS.values()) gente.addAll(linha.todos());

        shutdown(servidor);
        avisar(servidor, gente);
    }

    /** Closes every open room and clears all call state. */
    public static void shutdown(MinecraftServer servidor) {
        AudioBridge voz = AudioBridges.backend();

        for (CallSession linha : new ArrayList<>(LINHAS.values())) {
            // Rooms are ended without the per-room resync that desmontar sends.
            linha.encerrar(CallSession.Desfecho.FAXINA);
            voz.fecharLinha(servidor, linha.id, linha.presentes());
        }

        LINHAS.clear();
        LINHA_DE.clear();
        ULTIMA_DISCAGEM.clear();
    }

    // -- Internals. ----------------------------------------------------------------------

    /**
     * The room {@code quem} may act on: theirs, by id, and still alive.
     *
     * <p>Every rejection answers with a fresh snapshot rather than silence, so a phone showing
     * a stale call corrects itself.
     */
    private static CallSession linhaDe(class_3222 quem, UUID callId) {
        // A null id yields no room and is handled like any other rejection.
        CallSession linha = LINHAS.get(callId);

        // A room ended but still present in the maps is rejected as well.
        if (linha == null || !linha.viva() || !linha.pertence(quem.method_5667())) {
            avisar(quem.field_13995, quem.method_5667());
            return null;
        }

        return linha;
    }

    /** Opens the room's audio line for everyone who answered and applies their mute state. */
    static void abrirVoz(MinecraftServer servidor, CallSession linha, AudioBridge voz) {
        // Only answered players join the line; the mute loop restores any mute set while ringing.
        voz.abrirLinha(servidor, linha.id, linha.titulo, linha.presentes());
        for (UUID quem : linha.presentes()) voz.mudo(quem, linha.calado(quem));
    }
    /** Whether any participant who answered has no voice channel yet. */
    private static boolean faltaCanal(CallSession linha, AudioBridge voz) {
        // An empty answered set returns false, so nothing reopens.
        for (UUID quem : linha.presentes()) if (!voz.temCanal(quem)) return true;
        return false;
    }
    /**
     * Order matters: the room is marked ended and unmapped before the snapshot, so everyone sees
     * idle.
     */
    private static void desmontar(MinecraftServer servidor, CallSession linha, CallSession.Desfecho porque) {
        linha.encerrar(porque);

        LINHAS.remove(linha.id);
        // Covers people who never answered, who are also freed to take new calls.
        linha.todos().forEach(LINHA_DE::remove);

        // Closed for answered players only, matching who abrirVoz added.
        AudioBridges.backend().fecharLinha(servidor, linha.id, linha.presentes());
        CelularMod.LOGGER.debug("[Modern Phone] call {} closed: {}", linha.id, porque.motivo);

        // Sent to the whole room, including the one who hung up.
        avisar(servidor, linha.todos());
    }

    // -- Small helpers. ------------------------------------------------------------------

    /**
     * @return the reason the dial was refused, or {@code null} when it may go through.
     *
     *         <p>{@code %s} stands for the callee's name, filled in by the caller.
     */
    static String motivoDaRecusa(boolean paraSiMesmo, boolean chamadoOnline,
                                 boolean euOcupado, boolean chamadoOcupado) {

        // Checks run in this order, so a self call is reported even when offline or busy.
        if (paraSiMesmo) return "You can't call your own number.";
        if (!chamadoOnline) return "%s is offline.";
        if (euOcupado) return "You're already on a call.";
        if (chamadoOcupado) return "Line busy.";

        return null;
    }

    private static void recusar(class_3222 quemDiscou, String motivo) {
        DeviceService.notice(quemDiscou, motivo);
        // The dialer always gets a snapshot after a refusal so the phone leaves its dialling
        // screen.
        avisar(quemDiscou.field_13995, quemDiscou.method_5667());
    }

    /** Whether {@code quem} is in a room. */
    public static boolean emChamada(UUID quem) {
        return ocupado(quem);
    }

    private static boolean ocupado(UUID quem) {
        return LINHA_DE.containsKey(quem);
    }

    /** @return true when {@code quem} is calling too fast; otherwise records the attempt. */
    private static boolean discandoRapidoDemais(UUID quem) {
        long agora = System.currentTimeMillis();
        Long anterior = ULTIMA_DISCAGEM.get(quem);

        // Strictly less than: a redial exactly 1000 ms later is allowed. A refused attempt does
        // not reset the timer.
        if (anterior != null && agora - anterior < ESPERA_ENTRE_DISCAGENS_MS) return true;

        ULTIMA_DISCAGEM.put(quem, agora);
        return false;
    }

    private static void avisar(MinecraftServer servidor, UUID quem) {
        avisar(servidor, List.of(quem));
    }

    private static void avisar(MinecraftServer servidor, Iterable<UUID> gente) {
        for (UUID quem : gente) {
            class_3222 destino = servidor.method_3760().method_14602(quem);
            // Offline players are skipped; they resync through syncSelf on return.
            if (destino != null)
                Plataforma.enviarAoJogador(destino, new CallSyncPacket(retratoDe(servidor, quem)));
        }
    }

    private static CallView retratoDe(MinecraftServer servidor, UUID espectador) {
        return retratoDe(servidor, espectador, AudioBridges.backend());
    }

    /** The snapshot for {@code espectador}, with the bridge passed in. */
    static CallView retratoDe(MinecraftServer servidor, UUID espectador, AudioBridge voz) {
        UUID linhaId = LINHA_DE.get(espectador);
        CallSession linha = linhaId == null ? null : LINHAS.get(linhaId);

        if (linha == null) {
            // Drops a mapping that points to a room that no longer exists.
            LINHA_DE.remove(espectador);
            return CallView.ocioso(voz.available());
        }
        return linha.retratoPara(espectador, servidor, voz);
    }
}
