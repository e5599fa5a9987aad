/*
 * Runs one-to-one phone calls on the server, kept only in memory. Phone commands (dial, answer,
 * hang up, mute, camera frames) find the player's session through LINHA_DE and LINHAS, change it,
 * and then push a fresh CallView snapshot to everyone on the line through avisar. Every ten ticks,
 * serverTick drops calls that rang too long, reopens voice for active calls where someone lacks a
 * channel, and resends the snapshots. LINHAS and LINHA_DE are shared static maps that must change
 * together; desmontar and shutdown are the places that take a session out of both.
 */
package com.lanvotro.calls;

import com.lanvotro.CelularMod;
import com.lanvotro.data.UserProfile;
import com.lanvotro.data.calls.CallView;
import com.lanvotro.net.CallFramePacket;
import com.lanvotro.net.CallSyncPacket;
import com.lanvotro.plataforma.Plataforma;
import com.lanvotro.server.DeviceService;
import com.lanvotro.store.DeviceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Quem manda em quem falou com quem.
 *
 * <p>Uma pessoa so em uma chamada de cada vez. Cada chamada e uma sessao com
 * seu proprio id; o estado vive so na memoria do servidor.
 */
public final class CallCoordinator {

    /** Sessoes por id, e a sessao de cada jogador. */
    private static final Map<UUID, CallSession> LINHAS = new HashMap<>();
    /**
     * Maps each member of a session, whether they answered or not, to its session id; having a key
     * here is what makes a player count as busy.
     */
    private static final Map<UUID, UUID> LINHA_DE = new HashMap<>();
    /**
     * Time of each player's last dial that passed the cooldown, in epoch milliseconds; cleared
     * when the player leaves and on shutdown.
     */
    private static final Map<UUID, Long> ULTIMA_DISCAGEM = new HashMap<>();

    /**
     * With 1000 ms, a dial at t=5000 after one accepted at t=4500 is refused (500 < 1000), while
     * one at t=5600 passes and becomes the new reference.
     */
    private static final long ESPERA_ENTRE_DISCAGENS_MS = 1000L;
    /**
     * serverTick only does work when the tick count is a multiple of this, so tick 30 runs and
     * ticks 31 to 39 return at once.
     */
    private static final int TICKS_ENTRE_RETRATOS = 10;

    private CallCoordinator() {}

    // ---- Comandos que vem do celular ----

    public static void startCall(ServerPlayer quemDiscou, String kind, String target) {
        UUID discador = quemDiscou.getUUID();
        MinecraftServer servidor = quemDiscou.server;
        AudioBridge voz = AudioBridges.backend();

        // Voice is checked first, so with no voice the player gets the missing-mod message even
        // for a group call.
        if (!voz.available() || "group".equalsIgnoreCase(kind)) {
            recusar(quemDiscou, voz.available() ? "Group calls aren't supported."
                    : "Voice chat mod missing on the server.");
            return;
        }
        // The cooldown stamps the time when it passes, so a dial refused later (unknown number,
        // busy line) still starts the one-second wait.
        if (discandoRapidoDemais(discador)) {
            recusar(quemDiscou, "Wait a moment before calling again.");
            return;
        }

        DeviceStore loja = DeviceStore.get(servidor);
        loja.getOrCreateProfile(quemDiscou);
        Optional<UserProfile> alvo = loja.profileByNumber(target);
        if (alvo.isEmpty()) {
            recusar(quemDiscou, "That number isn't on the server.");
            return;
        }
        UUID chamado = alvo.get().ownerId();
        boolean online = servidor.getPlayerList().getPlayer(chamado) != null;
        // Checks run in order: self, offline, caller busy, callee busy. Only the offline text has
        // %s, which is filled with the callee's name.
        String recusa = motivoDaRecusa(chamado.equals(discador), online, ocupado(discador), ocupado(chamado));
        if (recusa != null) {
            recusar(quemDiscou, recusa.replace("%s", alvo.get().ownerName()));
            return;
        }

        // Set.of throws on duplicates, which cannot happen here because a call to one's own number
        // was refused above.
        Set<UUID> gente = Set.of(discador, chamado);
        CallSession linha = new CallSession(alvo.get().ownerName(), discador, gente, "video".equalsIgnoreCase(kind));
        LINHAS.put(linha.id, linha);
        gente.forEach(quem -> LINHA_DE.put(quem, linha.id));
        avisar(servidor, gente);
    }

    public static void acceptCall(ServerPlayer quem, UUID callId) {
        CallSession linha = linhaDe(quem, callId);
        if (linha == null) {
            return;
        }
        // atender returns true only on the move from ringing to active. If the caller sends
        // accept, the answered set stays at one, so voice opens only after the callee answers, and
        // only once.
        if (linha.atender(quem.getUUID())) {
            abrirVoz(quem.server, linha, AudioBridges.backend());
        }
        avisar(quem.server, linha.todos());
    }

    public static void endCall(ServerPlayer quem, UUID callId) {
        CallSession linha = linhaDe(quem, callId);
        if (linha == null) {
            return;
        }
        CelularMod.LOGGER.info("[Modern Phone] {} hung up call {}", quem.getGameProfile().getName(), linha.id);
        desmontar(quem.server, linha, CallSession.Desfecho.GANCHO);
    }

    public static void setMuted(ServerPlayer quem, UUID callId, boolean muted) {
        CallSession linha = linhaDe(quem, callId);
        if (linha == null) {
            return;
        }
        // The mute is stored on the session first, so abrirVoz can apply it again whenever voice
        // is reopened.
        linha.chaveDoMudo(quem.getUUID(), muted);
        AudioBridges.backend().mudo(quem.getUUID(), muted);
        avisar(quem.server, linha.todos());
    }

    public static void syncSelf(ServerPlayer quem) {
        Plataforma.enviarAoJogador(quem, new CallSyncPacket(retratoDe(quem.server, quem.getUUID())));
    }

    public static void broadcastCameraFrame(ServerPlayer remetente, UUID callId, String pixels) {
        UUID quem = remetente.getUUID();
        CallSession linha = LINHAS.get(callId);
        // So quem esta na chamada manda imagem, e so para quem mais esta nela.
        if (linha == null || !callId.equals(LINHA_DE.get(quem)) || !linha.ativa()) {
            return;
        }
        // A null frame becomes empty. An empty frame clears the sender's camera stamp, so the
        // camera flag turns off at once instead of waiting for it to expire.
        String quadro = pixels == null ? "" : pixels;
        if (!CallFramePacket.quadroAceitavel(quadro)) {
            return;
        }
        linha.carimbarCamera(quem, !quadro.isEmpty(), System.currentTimeMillis());
        CallFramePacket adiante = new CallFramePacket(quem, callId, quadro);
        // Only members who answered get the frame, never the sender.
        for (UUID vizinho : linha.presentes()) {
            if (vizinho.equals(quem)) {
                continue;
            }
            ServerPlayer destino = remetente.server.getPlayerList().getPlayer(vizinho);
            if (destino != null) {
                Plataforma.enviarAoJogador(destino, adiante);
            }
        }
    }

    // ---- Os hooks do servidor ----

    public static void serverTick(MinecraftServer servidor) {
        if (LINHAS.isEmpty() || servidor.getTickCount() % TICKS_ENTRE_RETRATOS != 0) {
            return;
        }
        long agora = System.currentTimeMillis();
        AudioBridge voz = AudioBridges.backend();
        // The loop runs over a copy because desmontar removes entries from LINHAS during
        // iteration.
        for (CallSession linha : new java.util.ArrayList<>(LINHAS.values())) {
            if (linha.esperouDemais(agora)) {
                desmontar(servidor, linha, CallSession.Desfecho.PERDIDA);
                continue;
            }
            if (!linha.viva()) {
                continue;
            }
            // Uses the default temCanal, which equals available(); with that default this only
            // fires when a bridge reports a missing channel.
            if (linha.ativa() && faltaCanal(linha, voz)) {
                abrirVoz(servidor, linha, voz);
            }
            avisar(servidor, linha.todos());
        }
    }

    public static void playerLeft(MinecraftServer servidor, UUID quem) {
        UUID linhaId = LINHA_DE.get(quem);
        CallSession linha = linhaId == null ? null : LINHAS.get(linhaId);
        if (linha != null) {
            desmontar(servidor, linha, CallSession.Desfecho.QUEDA);
        }
        // These cleanups run even when the player had no session.
        LINHA_DE.remove(quem);
        ULTIMA_DISCAGEM.remove(quem);
        AudioBridges.backend().esquecer(quem);
    }

    /** Derruba cada ligacao e avisa quem estava nelas. */
    public static void resetar(MinecraftServer servidor) {
        // Members are collected before shutdown clears the maps. Afterwards avisar finds no
        // session for them and sends each player the idle snapshot.
        List<UUID> gente = new java.util.ArrayList<>();
        for (CallSession linha : LINHAS.values()) {
            gente.addAll(linha.todos());
        }
        shutdown(servidor);
        avisar(servidor, gente);
    }

    /** Fecha todas as ligacoes e limpa o estado, sem avisar ninguem. */
    public static void shutdown(MinecraftServer servidor) {
        AudioBridge voz = AudioBridges.backend();
        for (CallSession linha : new java.util.ArrayList<>(LINHAS.values())) {
            // Only the answered members are passed to the voice line. The maps are cleared in one
            // go after the loop.
            linha.encerrar(CallSession.Desfecho.FAXINA);
            voz.fecharLinha(servidor, linha.id, linha.presentes());
        }
        LINHAS.clear();
        LINHA_DE.clear();
        ULTIMA_DISCAGEM.clear();
    }

    // ---- Nucleo ----

    private static CallSession linhaDe(ServerPlayer quem, UUID callId) {
        CallSession linha = LINHAS.get(callId);
        // A session is refused when it is unknown, has ended, or the player is not in it. The
        // player then gets a snapshot of their real state so the phone can catch up.
        if (linha == null || !linha.viva() || !linha.pertence(quem.getUUID())) {
            // Nem existe, acabou, ou nao e minha: manda o retrato atual para o
            // celular se corrigir.
            avisar(quem.server, quem.getUUID());
            return null;
        }
        return linha;
    }

    static void abrirVoz(net.minecraft.server.MinecraftServer servidor, CallSession linha,
                         com.lanvotro.calls.AudioBridge voz) {
        // After the line opens, each present member's stored mute is sent to voice, so earlier
        // mutes carry over.
        voz.abrirLinha(servidor, linha.id, linha.titulo, linha.presentes());
        for (UUID quem : linha.presentes()) {
            voz.mudo(quem, linha.calado(quem));
        }
    }

    /** Alguem presente na linha ainda nao tem canal de voz. */
    private static boolean faltaCanal(CallSession linha, com.lanvotro.calls.AudioBridge voz) {
        for (UUID quem : linha.presentes()) {
            if (!voz.temCanal(quem)) {
                return true;
            }
        }
        return false;
    }

    private static void desmontar(MinecraftServer servidor, CallSession linha, CallSession.Desfecho porque) {
        // Order matters: the session is removed from both maps before avisar, so retratoDe finds
        // nothing and each member gets the idle snapshot.
        linha.encerrar(porque);
        LINHAS.remove(linha.id);
        linha.todos().forEach(LINHA_DE::remove);
        AudioBridges.backend().fecharLinha(servidor, linha.id, linha.presentes());
        CelularMod.LOGGER.debug("[Modern Phone] call {} closed: {}", linha.id, porque.motivo);
        avisar(servidor, linha.todos());
    }

    /** Por que nao da para ligar agora. Nulo significa que pode. Vive aqui, fora do
     *  ServerPlayer, para poder ser provada sem subir um servidor. */
    static String motivoDaRecusa(boolean paraSiMesmo, boolean chamadoOnline,
                                 boolean euOcupado, boolean chamadoOcupado) {
        // Cases are checked in priority order, so a self-call to an offline number still reports
        // the self-call.
        if (paraSiMesmo) {
            return "You can't call your own number.";
        }
        if (!chamadoOnline) {
            return "%s is offline.";
        }
        if (euOcupado) {
            return "You're already on a call.";
        }
        if (chamadoOcupado) {
            return "Line busy.";
        }
        return null;
    }

    private static void recusar(ServerPlayer quemDiscou, String motivo) {
        DeviceService.notice(quemDiscou, motivo);
        avisar(quemDiscou.server, quemDiscou.getUUID());
    }

    /** Esta em ligacao agora? */
    public static boolean emChamada(UUID quem) {
        return ocupado(quem);
    }

    private static boolean ocupado(UUID quem) {
        // A ringing call counts too, so a caller waiting for an answer cannot start a second call.
        return LINHA_DE.containsKey(quem);
    }

    /** Barreira contra gente ligando sem parar: uma discagem por intervalo. */
    private static boolean discandoRapidoDemais(UUID quem) {
        long agora = System.currentTimeMillis();
        Long anterior = ULTIMA_DISCAGEM.get(quem);
        // A first dial has no entry and always passes.
        if (anterior != null && agora - anterior < ESPERA_ENTRE_DISCAGENS_MS) {
            return true;
        }
        ULTIMA_DISCAGEM.put(quem, agora);
        return false;
    }

    // ---- Empurrar o retrato para gente ----

    private static void avisar(MinecraftServer servidor, UUID quem) {
        avisar(servidor, List.of(quem));
    }

    private static void avisar(MinecraftServer servidor, Iterable<UUID> gente) {
        for (UUID quem : gente) {
            ServerPlayer destino = servidor.getPlayerList().getPlayer(quem);
            if (destino != null) {
                Plataforma.enviarAoJogador(destino, new CallSyncPacket(retratoDe(servidor, quem)));
            }
        }
    }

    private static CallView retratoDe(MinecraftServer servidor, UUID espectador) {
        return retratoDe(servidor, espectador, AudioBridges.backend());
    }

    static CallView retratoDe(MinecraftServer servidor, UUID espectador, com.lanvotro.calls.AudioBridge voz) {
        UUID linhaId = LINHA_DE.get(espectador);
        CallSession linha = linhaId == null ? null : LINHAS.get(linhaId);
        // An entry in LINHA_DE whose session is gone is removed here, and the idle view still
        // reports whether voice is available.
        if (linha == null) {
            LINHA_DE.remove(espectador);
            return CallView.ocioso(voz.available());
        }
        return linha.retratoPara(espectador, servidor, voz);
    }
}
