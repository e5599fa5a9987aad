package com.lanvotro.calls;

import com.lanvotro.data.UserProfile;
import com.lanvotro.data.calls.CallParticipant;
import com.lanvotro.data.calls.CallView;
import com.lanvotro.store.DeviceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Uma ligacao: as pessoas na linha, o toque, quem atendeu, quem esta mudo e os
 * recados de camera. Existe so enquanto a linha esta aberta.
 */
final class CallSession {

    /** Tempo que um recado de camera vale. */
    private static final long CAMERA_VALIDA_MS = 2500L;

    /** Quanto tempo sem ninguem atender ate a linha ser descartada. */
    private static final long PACIENCIA_MS = 45_000L;

    /** A fase da ligacao, com o rotulo que viaja para o celular. */
    enum Fase {
        TOCANDO("ringing"),
        ATIVA("active"),
        ENCERRADA("idle");

        final String rotulo;

        Fase(String rotulo) {
            this.rotulo = rotulo;
        }
    }

    /** Por que a ligacao acabou. */
    enum Desfecho {
        GANCHO("hung up"),
        PERDIDA("no answer"),
        QUEDA("someone left the server"),
        FAXINA("server closing calls");

        final String motivo;

        Desfecho(String motivo) {
            this.motivo = motivo;
        }
    }

    /**
     * A random id for each session; the client sends it back in accept, hang-up, mute and frame
     * commands.
     */
    final UUID id = UUID.randomUUID();
    /** O titulo da chamada: o nome de quem foi chamado. */
    final String titulo;
    private final Set<UUID> naLinha;
    private final Set<UUID> atenderam = new HashSet<>();
    private final Set<UUID> calados = new HashSet<>();
    private final Map<UUID, Long> cameraAte = new HashMap<>();
    /**
     * The ringing time is counted from when the session is created, not from the first snapshot
     * sent.
     */
    private final long tocandoDesde = System.currentTimeMillis();
    /** A ligacao foi discada como chamada de video. */
    final boolean videoPedido;

    private Fase fase = Fase.TOCANDO;
    /**
     * The starting value is GANCHO and stays that way until encerrar sets the real reason.
     */
    private Desfecho desfecho = Desfecho.GANCHO;

    CallSession(String titulo, UUID quemDiscou, Set<UUID> gente, boolean videoPedido) {
        this.titulo = titulo;
        this.videoPedido = videoPedido;
        // Copia imutavel de quem esta na linha.
        this.naLinha = Set.copyOf(gente);
        // Quem discou ja conta como dentro; o chamado soma ao atender.
        this.atenderam.add(quemDiscou);
    }

    Set<UUID> todos() {
        return naLinha;
    }

    Set<UUID> presentes() {
        // This set can be changed, so callers must not keep it as a snapshot of who is present.
        return atenderam;
    }

    boolean pertence(UUID quem) {
        return naLinha.contains(quem);
    }

    boolean viva() {
        return fase != Fase.ENCERRADA;
    }

    boolean ativa() {
        return fase == Fase.ATIVA;
    }

    String rotuloDaFase() {
        return fase.rotulo;
    }

    /** @return verdadeiro quando este atendimento torna a linha ativa e abre a voz. */
    boolean atender(UUID quem) {
        atenderam.add(quem);
        // A call needs at least two people who have answered. Since the caller counts from the
        // start, one answer from the callee is enough.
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
        if (calado) {
            this.calados.add(quem);
        } else {
            this.calados.remove(quem);
        }
    }

    boolean esperouDemais(long agora) {
        // Only a ringing call times out. A call ringing for 45001 ms is dropped as missed, but one
        // ringing for exactly 45000 ms is kept.
        return fase == Fase.TOCANDO && agora - tocandoDesde > PACIENCIA_MS;
    }

    void encerrar(Desfecho porque) {
        this.fase = Fase.ENCERRADA;
        this.desfecho = porque;
    }

    Desfecho desfecho() {
        return desfecho;
    }

    // ---- A camera ----

    void carimbarCamera(UUID quem, boolean temImagem, long agora) {
        if (temImagem) {
            // Each frame pushes the camera's validity out to 2.5 s. If frames stop, the video flag
            // goes off without any message being needed.
            cameraAte.put(quem, agora + CAMERA_VALIDA_MS);
        } else {
            cameraAte.remove(quem);
        }
    }

    // ---- O retrato ----

    /**
     * Como esta chamada aparece para {@code espectador}. Construido do zero a
     * cada retrato.
     */
    CallView retratoPara(UUID espectador, MinecraftServer servidor, AudioBridge voz) {
        DeviceStore loja = DeviceStore.get(servidor);
        long agora = System.currentTimeMillis();
        boolean ativa = ativa();
        boolean alguemFilmando = false;
        List<CallParticipant> gente = new ArrayList<>(naLinha.size());
        for (UUID quem : naLinha) {
            Optional<UserProfile> perfil = loja.profile(quem);
            ServerPlayer conectado = servidor.getPlayerList().getPlayer(quem);
            Long validade = cameraAte.get(quem);
            boolean filmando = validade != null && validade > agora;
            alguemFilmando |= filmando;
            gente.add(new CallParticipant(
                    quem,
                    perfil.map(UserProfile::ownerName).orElse("Unknown"),
                    perfil.map(UserProfile::phoneNumber).orElse("000000"),
                    atenderam.contains(quem),
                    calados.contains(quem),
                    conectado != null,
                    voz.falando(quem),
                    filmando,
                    // Durante o toque ninguem tem canal ainda, e isso e normal.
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

    /** "video" quando a chamada foi pedida com video ou alguem esta filmando; senao "voice". */
    static String rotuloDoTipo(boolean videoPedido, boolean alguemFilmando) {
        // A voice call becomes video while someone is filming, and goes back to voice once the
        // camera stamps expire.
        return videoPedido || alguemFilmando ? "video" : "voice";
    }
}
