package fab.celular.calls;

import fab.celular.data.UserProfile;
import fab.celular.data.calls.CallParticipant;
import fab.celular.data.calls.CallView;
import fab.celular.store.DeviceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * One live call, in memory. It is not persisted.
 */
final class CallSession {
    /** How long a camera frame keeps a participant marked as filming. */
    private static final long CAMERA_VALIDA_MS = 2500L;

    /** Longest a call may ring before it counts as missed. */
    private static final long PACIENCIA_MS = 45000L;

    /**
     * Moves only forward: ringing to active to ended.
     */
    enum Fase {
        TOCANDO("ringing"),
        ATIVA("active"),
        ENCERRADA("idle");

        /** The status label sent in the {@link CallView}. */
        final String rotulo;

        Fase(String rotulo) {
            this.rotulo = rotulo;
        }
    }

    enum Desfecho {
        GANCHO("hung up"),
        PERDIDA("no answer"),
        QUEDA("someone left the server"),
        FAXINA("server closing calls");

        /** Plain reason, used in the log. */
        final String motivo;

        Desfecho(String motivo) {
            this.motivo = motivo;
        }
    }

    /**
     * Random per session; it is both the room key and the voice line id.
     */
    final UUID id = UUID.randomUUID();

    /** The name shown for this call: the callee's. */
    final String titulo;
    private final Set<UUID> naLinha;
    private final Set<UUID> atenderam = new HashSet<>();
    private final Set<UUID> calados = new HashSet<>();

    /**
     * Per-player camera presence, as the millisecond instant their last frame expires.
     *
     * <p>An expiry, not a flag: a player who stops sending frames stops counting as
     * filming without anything else having to arrive.
     */
    private final Map<UUID, Long> cameraAte = new HashMap<>();

    /** When the call started ringing, for the no-answer timeout. */
    private final long tocandoDesde;

    /** Whether the caller asked for a video call. */
    final boolean videoPedido;

    private Fase fase = Fase.TOCANDO;
    /**
     * Defaults to hang-up until encerrar records the real outcome.
     */
    private Desfecho desfecho = Desfecho.GANCHO;

    CallSession(String titulo, UUID quemDiscou, Set<UUID> gente, boolean videoPedido) {
        this.titulo = titulo;
        this.videoPedido = videoPedido;
        this.tocandoDesde = System.currentTimeMillis();
        // Copied so the room's membership cannot change after creation.
        this.naLinha = Set.copyOf(gente);
        // The caller counts as answered from the start, so one more answer activates the room.
        atenderam.add(quemDiscou);
    }

    /** The whole room, whether or not anyone has answered. */
    Set<UUID> todos() {
        return naLinha;
    }

    /** The people who have answered; the caller counts from the start. */
    Set<UUID> presentes() {
        return atenderam;
    }

    boolean pertence(UUID quem) {
        return naLinha.contains(quem);
    }

    /** The room has not ended. */
    boolean viva() {
        return fase != Fase.ENCERRADA;
    }

    /** The call is in progress. */
    boolean ativa() {
        return fase == Fase.ATIVA;
    }

    /** The phase as the panel spells it. */
    String rotuloDaFase() {
        return fase.rotulo;
    }

    /**
     * Marks {@code quem} as having answered.
     *
     * @return {@code true} exactly once: when this answer moved the room from ringing to
     * active, so the caller opens the voice line only once per call.
     */
    boolean atender(UUID quem) {
        // A set, so answering twice does not count twice.
        atenderam.add(quem);

        // Two answered players are enough even in a larger room; later answers return false.
        if (fase == Fase.TOCANDO && atenderam.size() >= 2) {
            fase = Fase.ATIVA;
            return true;
        }

        return false;
    }

    boolean calado(UUID quem) {
        return calados.contains(quem);
    }

    void chaveDoMudo(UUID quem, boolean calado) {
        if (calado) calados.add(quem);
        else calados.remove(quem);
    }

    /** Has this call rung too long and become a missed call? */
    boolean esperouDemais(long agora) {
        // Strictly more than 45000 ms; active calls never time out here.
        return fase == Fase.TOCANDO && agora - tocandoDesde > PACIENCIA_MS;
    }

    void encerrar(Desfecho porque) {
        fase = Fase.ENCERRADA;
        desfecho = porque;
    }

    Desfecho desfecho() {
        return desfecho;
    }

    /** Records a frame from {@code quem}; an empty one clears their camera at once. */
    void carimbarCamera(UUID quem, boolean temImagem, long agora) {
        // A frame at 10000 ms keeps the camera shown until 12500 ms.
        if (temImagem) cameraAte.put(quem, agora + CAMERA_VALIDA_MS);
        else cameraAte.remove(quem);
    }

    /**
     * The room as {@code espectador} may see it.
     *
     * @param voz the bridge used to read who is talking and who has a voice channel
     */
    CallView retratoPara(UUID espectador, MinecraftServer servidor, AudioBridge voz) {
        DeviceStore loja = DeviceStore.get(servidor);
        long agora = System.currentTimeMillis();
        boolean ativa = ativa();
        boolean alguemFilmando = false;

        List<CallParticipant> gente = new ArrayList<>(naLinha.size());
        for (UUID quem : naLinha) {
            Optional<UserProfile> perfil = loja.profile(quem);
            class_3222 conectado = servidor.method_3760().method_14602(quem);
            Long validade = cameraAte.get(quem);
            // An expiry equal to now already counts as off.
            boolean filmando = validade != null && validade > agora;
            alguemFilmando |= filmando;

            gente.add(new CallParticipant(quem,
                    perfil.map(UserProfile::ownerName).orElse("Unknown"),
                    perfil.map(UserProfile::phoneNumber).orElse("000000"),
                    atenderam.contains(quem),
                    calados.contains(quem),
                    conectado != null,
                    voz.falando(quem),
                    filmando,
                    // Counts as having a channel while the call is still ringing.
                    !ativa || voz.temCanal(quem)));
        }

        return new CallView(
                voz.available(),
                true,
                id,
                rotuloDaFase(),
                rotuloDoTipo(videoPedido, alguemFilmando),
                titulo,
                calados.contains(espectador),
                gente);
    }

    /** Video when it was asked for or anyone is filming; voice otherwise. */
    static String rotuloDoTipo(boolean videoPedido, boolean alguemFilmando) {
        // A voice call shows as video while anyone's camera frame is still valid.
        return videoPedido || alguemFilmando ? "video" : "voice";
    }
}
