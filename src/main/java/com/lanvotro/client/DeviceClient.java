/*
 * Client-side hub for the phone. It keeps the latest device and call snapshots pushed to the
 * client and forwards each one to an open CelularScreen. From consecutive snapshots it derives
 * notification sounds and overlay messages, call timing and outcome, recent-call history and
 * remote video frames. User actions leave as ActionPacket strings built by sendAction or campos,
 * or as dedicated call, song, image and camera-frame packets. All state is static and shared
 * across screens, esquecerSessao is the single place that resets it, and camera frames are encoded
 * on a background executor with at most one encode in flight.
 */
package com.lanvotro.client;

import com.lanvotro.CelularMod;
import com.lanvotro.calls.VoiceStatus;
import com.lanvotro.client.midi.SongPlayer;
import com.lanvotro.data.DeviceView;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.calls.CallParticipant;
import com.lanvotro.data.calls.CallView;
import com.lanvotro.data.chat.GroupView;
import com.lanvotro.data.chat.ThreadView;
import com.lanvotro.data.legacychat.LegacyChatMessage;
import com.lanvotro.data.music.SongEvents;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.PaletteEncoder;
import com.lanvotro.gui.apps.ClockApp;
import com.lanvotro.gui.apps.ContactsApp;
import com.lanvotro.gui.apps.GalleryApp;
import com.lanvotro.gui.apps.MusicApp;
import com.lanvotro.net.ActionPacket;
import com.lanvotro.net.CallAcceptPacket;
import com.lanvotro.net.CallEndPacket;
import com.lanvotro.net.CallFramePacket;
import com.lanvotro.net.CallMutePacket;
import com.lanvotro.net.CallStartPacket;
import com.lanvotro.net.ImageRequestPacket;
import com.lanvotro.net.SongChunkPacket;
import com.lanvotro.net.SongControlPacket;
import com.lanvotro.net.SyncRequestPacket;
import com.lanvotro.plataforma.Plataforma;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Static-only class: every field lives for the whole client session, so a phone screen reopened
 * later starts from the cached snapshots instead of waiting for a sync.
 */
public final class DeviceClient {
    private DeviceClient() {}

    /**
     * Starts as DeviceView.EMPTY rather than null. Each receiveSnapshot replaces it wholesale, and
     * esquecerSessao puts EMPTY back.
     */
    private static DeviceView aparelho = DeviceView.EMPTY;
    /**
     * Replaced by receberEstadoDaChamada, except when an incoming ringing call from a blocked
     * number is auto-rejected; in that case the previous value is kept.
     */
    private static CallView chamada = CallView.EMPTY;

    public static DeviceView lastSnapshot() { return aparelho; }
    public static CallView lastCallSnapshot() { return chamada; }

    /**
     * Returns null unless the current screen is a CelularScreen, so snapshot pushes and toasts are
     * skipped while the phone is closed.
     */
    private static CelularScreen telaAberta() {
        return Minecraft.getInstance().screen instanceof CelularScreen c ? c : null;
    }
    /**
     * The new screen is seeded with the cached snapshots so it can draw at once.
     */
    public static void openPhone(UUID owner) {
        Minecraft.getInstance().setScreen(new CelularScreen(owner, aparelho, chamada));
    }

    public static void receiveSnapshot(DeviceView recebido) {
        // The snapshot is stored and pushed to the screen before the ownership check, so a screen
        // showing any device stays current.
        aparelho = recebido;
        CelularScreen aberta = telaAberta();
        if (aberta != null) aberta.updateSnapshot(recebido);
        UUID eu = meuId();
        // Alerts run only when the snapshot has no owner, the local player is unknown, or the
        // owner is the local player. Another player's device never triggers sounds or
        // notifications here.
        if (recebido.ownerId() != null && eu != null && !recebido.ownerId().equals(eu)) return;
        Alertas.avaliar(recebido);
        ChessAlerts.aoReceber(recebido);
    }

    public static void receberEstadoDaChamada(CallView recebido) {
        UUID eu = meuId();
        // A call ringing for the local player from a blocked number is rejected automatically. The
        // call id is stored in encerradaPorMimId, so repeated snapshots of the same ringing call
        // send only one CallEndPacket. The return means the snapshot never reaches the screen, the
        // ringer or the timers.
        if (ChamadaRegras.tocandoPara(recebido, eu) && quemMeLigaEstaBloqueado(recebido, eu)) {
            if (!Objects.equals(recebido.callId(), Cronometro.encerradaPorMimId)) {
                Cronometro.encerradaPorMimId = recebido.callId();
                Plataforma.enviarAoServidor(new CallEndPacket(eu, recebido.callId()));
            }
            return;
        }
        // The previous snapshot is kept so the steps below can react to transitions rather than to
        // states.
        CallView anterior = chamada;
        chamada = recebido;
        CelularScreen aberta = telaAberta();
        if (aberta != null) aberta.updateCallSnapshot(recebido);

        PocketRinger.onCallSnapshot(recebido);

        // Ringtones fire only on edges. For example, ringing then active plays connected once, and
        // further active snapshots play nothing.
        boolean estavaAtiva = ativa(anterior);
        boolean estaAtiva = ativa(recebido);
        if (estaAtiva && !estavaAtiva) Ringtones.connected();
        if (estavaAtiva && !estaAtiva) Ringtones.ended();
        // VideoRegras decides from the transition and the call kind whether to switch the camera
        // on. This path only ever switches it on, never off.
        if (VideoRegras.ligarCameraAoConectar(
                estavaAtiva, estaAtiva, recebido == null ? null : recebido.kind())) {
            setVideoSharingActive(true);
        }

        if (recebido != null) {
            // Drops the cached frame of each participant whose video is off, so a frozen last
            // picture is not shown.
            for (CallParticipant p : recebido.participants()) {
                if (!p.videoOn()) Video.recebidos.remove(p.playerId());
            }
        }
        // A ringing call that stops also counts as ended, because this test uses inCall rather
        // than the active state. Cronometro.encerrou receives the previous snapshot, which still
        // carries the participants and final state of the call that ended.
        boolean acabou = anterior != null && anterior.inCall() && (recebido == null || !recebido.inCall());
        if (acabou) {
            Video.esquecerTudo();

            CallHud.limparCaches();
            Cronometro.encerrou(anterior);
        }
        // Runs after encerrou. encerrou reads and then zeroes ativaDesdeMs, and marcarAtiva may
        // stamp a new start time for a new active call.
        Cronometro.marcarAtiva(recebido);
        Cronometro.marcarTocando(recebido);
    }

    private static boolean quemMeLigaEstaBloqueado(CallView c, UUID eu) {
        // No other participant means not blocked. The number is passed through Numbers.soDigitos
        // before the lookup in MarcasDoMensageiro.
        CallParticipant outro = ChamadaRegras.outroLado(c, eu);
        return outro != null
               && MarcasDoMensageiro.bloqueado(eu, Numbers.soDigitos(outro.number()));
    }

    /**
     * Active means inCall with state "active", compared case-insensitively. Ringing or dialing
     * calls are not active.
     */
    private static boolean ativa(CallView instantaneo) {
        return instantaneo != null && instantaneo.inCall()
               && "active".equalsIgnoreCase(instantaneo.state());
    }

    /**
     * Returns every static cache in this class, and several in other apps, to their initial
     * values. Any new static state added here needs a matching reset line, or it leaks into the
     * next session.
     */
    public static void esquecerSessao() {
        aparelho = DeviceView.EMPTY;
        chamada = CallView.EMPTY;
        Video.esquecerTudo();
        Video.enviados.set(0);
        Cronometro.ativaDesdeMs = 0L;
        Cronometro.ativaId = null;
        Cronometro.fimMs = 0L;
        Cronometro.duracaoMs = 0L;
        Cronometro.conectou = false;
        Cronometro.comQuem = "";
        Cronometro.recebida = false;
        Cronometro.encerreiEu = false;
        Cronometro.encerradaPorMimId = null;
        Cronometro.tocandoId = null;
        Cronometro.tocandoDesdeMs = 0L;
        Alertas.vistos.clear();
        // A value of -1 means no baseline yet. The next avaliar treats its snapshot as a debut,
        // records the counts and stays silent.
        Alertas.mensagensAntes = -1;
        Alertas.TRIAGEM.esquecer();
        Alertas.SOCIAL.esquecer();
        SocialLeitura.esquecer();
        MarcasDoMensageiro.esquecerSessao();
        GalleryApp.esquecerCurtidas();
        Alertas.chatAntes = -1;
        Alertas.ultimoBipMs = 0L;
        Trava.liberados.clear();
        Trava.ultimaTentativaFalhou = false;
        RECENTES.clear();
        ContactsApp.esquecerFavoritos();
        ChessAlerts.reset();
        NotificationCenter.esquecer();
        ClientPrefs.setAviao(false);
        CelularScreen.esquecerAlternancias();
        PocketRinger.esquecer();
        PocketRinger.clearMissed();
        CallHud.limparCaches();
        esquecerImagens();

        MusicApp.pararTudo();

        ClockApp.ALARMS.clear();
        ClockApp.FIRED_TODAY.clear();
    }

    /**
     * Shows a toast when the phone is open. Otherwise it shows a HUD overlay line prefixed with
     * the phone emoji, and does nothing if the HUD is not there yet.
     */
    public static void notice(String texto) {
        CelularScreen aberta = telaAberta();
        if (aberta != null) { aberta.toast(texto); return; }
        Gui hud = Minecraft.getInstance().gui;
        if (hud != null) hud.setOverlayMessage(Component.literal("📱 " + texto), false);
    }

    public static void requestSync(UUID ownerId) {
        Plataforma.enviarAoServidor(new SyncRequestPacket(ownerId));
    }
    public static void sendAction(UUID ownerId, String action, String value) {
        // Values longer than ActionPacket.MAX_VALUE_LENGTH are dropped whole with a warning, not
        // truncated. A null value is passed on to the packet unchanged.
        if (value != null && value.length() > ActionPacket.MAX_VALUE_LENGTH) {
            CelularMod.LOGGER.warn("[Modern Phone] action '{}' dropped: {} chars, wire cap is {}",
                action, value.length(), ActionPacket.MAX_VALUE_LENGTH);
            return;
        }
        Plataforma.enviarAoServidor(new ActionPacket(ownerId, action, value));
    }

    /**
     * Builds one '|'-separated value from fixed positions. Each part has '|' replaced by '/' and
     * null replaced by "", so the field count never shifts. For example, parts "555", "Home|Work"
     * and null become "555|Home/Work|".
     */
    private static void campos(UUID ownerId, String action, String... partes) {
        String[] limpos = new String[partes.length];
        for (int i = 0; i < partes.length; i++) limpos[i] = limpar(partes[i]);
        sendAction(ownerId, action, String.join("|", limpos));
    }

    private static String limpar(String bruto) {
        return bruto == null ? "" : bruto.replace('|', '/');
    }

    /**
     * String.valueOf turns a null UUID into the text "null" instead of throwing.
     */
    private static String id(UUID uuid) { return String.valueOf(uuid); }

    /**
     * Tracks, for this session only, which owners' phones have passed the PIN, plus a one-shot
     * flag telling the UI that the last attempt failed.
     */
    private static final class Trava {
        static final Set<UUID> liberados = new HashSet<>();
        static volatile boolean ultimaTentativaFalhou = false;
    }

    /**
     * Checks the cached snapshot, not one fetched for ownerId. No password, or an ehOlhoDaEquipe
     * snapshot, means no PIN is needed.
     */
    public static boolean isLockPinPending(UUID ownerId) {
        DeviceView estado = aparelho;
        if (estado == null || estado.ehOlhoDaEquipe() || !estado.hasPassword()) return false;
        return !Trava.liberados.contains(ownerId);
    }

    public static void markPinUnlocked(UUID ownerId) {
        Trava.liberados.add(ownerId);
        Trava.ultimaTentativaFalhou = false;
    }

    public static void markPinFailed(UUID ownerId) {
        Trava.liberados.remove(ownerId);
        Trava.ultimaTentativaFalhou = true;
    }

    /**
     * Reads and clears the flag, so a failure is reported once.
     */
    public static boolean consumeLastPinFailed() {
        boolean falhou = Trava.ultimaTentativaFalhou;
        Trava.ultimaTentativaFalhou = false;
        return falhou;
    }

    public static void resetPinUnlock(UUID ownerId) {
        Trava.liberados.remove(ownerId);
        Trava.ultimaTentativaFalhou = false;
    }

    /**
     * Only sends the attempt. This method does not change Trava.
     */
    public static void tryUnlockPin(UUID ownerId, String senha) {
        sendAction(ownerId, "lock.open", senha);
    }

    public static void setPin(UUID ownerId, String senha) {
        sendAction(ownerId, "lock.pin.set", senha);
    }

    public static void clearPin(UUID ownerId) {
        sendAction(ownerId, "lock.pin.clear", "");
    }

    /**
     * The op* helpers use "mod."-prefixed actions. toString on a null postId throws
     * NullPointerException here, while id() would not.
     */
    public static void opDeleteSocialPost(UUID ownerId, UUID postId) {
        sendAction(ownerId, "mod.post.delete", postId.toString());
    }

    public static void opDeleteChatGroup(UUID ownerId, UUID groupId) {
        sendAction(ownerId, "mod.group.delete", groupId.toString());
    }

    public static void opDeleteChatMessage(UUID ownerId, UUID groupId, UUID messageId) {
        // Uses campos because two ids must be kept apart by '|'.
        campos(ownerId, "mod.message.delete", id(groupId), id(messageId));
    }

    public static void opDeleteChatPrivateMessage(UUID ownerId, UUID messageId) {
        sendAction(ownerId, "mod.dm.delete", id(messageId));
    }

    /**
     * Compares each own-device snapshot with the previous counts and the ids already seen, to
     * decide which notifications to push and whether to beep or show an overlay line.
     */
    private static final class Alertas {
        /**
         * Minimum gap between sounds. Snapshots arriving sooner still update the counts, silently.
         */
        private static final long DESCANSO_SOM_MS = 1500L;

        /**
         * Insertion-ordered set, so the oldest id can be evicted once the set grows past 1024
         * entries.
         */
        private static final int TETO_VISTOS = 1024;
        private static final LinkedHashSet<UUID> vistos = new LinkedHashSet<>();
        private static int mensagensAntes = -1;
        private static int chatAntes = -1;
        private static long ultimoBipMs = 0L;
        private static final TriagemDeAlertas TRIAGEM = new TriagemDeAlertas();
        private static final TriagemSocial SOCIAL = new TriagemSocial();

        /**
         * Social notices found by the latest arquivar call, read by avaliar during the same pass.
         */
        private static List<TriagemSocial.Aviso> avisosSociais = List.of();

        static void avaliar(DeviceView agora) {
            int mensagens = totalDeMensagens(agora);
            int chat = agora.globalChat() == null ? 0 : agora.globalChat().messages().size();
            // On the first snapshot after a reset, arquivar is told to only mark ids as seen. The
            // counts are recorded and nothing sounds. arquivar still runs when sound or
            // notifications are muted, so NotificationCenter stays up to date.
            boolean estreia = mensagensAntes < 0;

            List<TriagemDeAlertas.Aviso> avisos = arquivar(agora, estreia);
            if (estreia || ClientPrefs.semSom() || ClientPrefs.calado()) {

                contar(mensagens, chat);
                return;
            }

            long agoraMs = Util.getMillis();
            // For example, a last beep at 10 000 ms and a snapshot at 11 200 ms give a gap of
            // 1200, which is under 1500, so the snapshot is counted silently. A snapshot at 11 600
            // ms may beep.
            if (agoraMs - ultimoBipMs < DESCANSO_SOM_MS) { contar(mensagens, chat); return; }

            // Messenger arrival depends on new triage notices, while global chat arrival is only a
            // rise in the message count.
            boolean chegouMensagem = !avisos.isEmpty();
            boolean chegouChat = chat > chatAntes;

            TriagemSocial.Aviso dm = null;
            TriagemSocial.Aviso social = null;
            // Keeps the last DM notice and the last notice that is neither a DM nor a post. POST
            // notices are still pushed in arquivar but cause no sound or overlay line here.
            for (TriagemSocial.Aviso a : avisosSociais) {
                if (a.tipo() == TriagemSocial.Tipo.DM) dm = a;
                else if (a.tipo() != TriagemSocial.Tipo.POST) social = a;
            }

            if (chegouMensagem || chegouChat || dm != null || social != null) {
                ultimoBipMs = agoraMs;
                // A social DM uses the message sound, just like a messenger message.
                bip(chegouMensagem || dm != null);

                // Overlay lines appear only when no screen is open. Priority is messenger, then
                // social DM, then other social. The chat mention check runs on its own and can
                // overwrite the line shown first.
                if (Minecraft.getInstance().screen == null) {
                    if (chegouMensagem) {
                        // The sender of the last new notice is named.
                        barra(avisos.get(avisos.size() - 1).remetente() + " sent you a message");
                    } else if (dm != null) {
                        barra(dm.titulo() + " sent you a message on Social");
                    } else if (social != null) {
                        barra(social.titulo());
                    }
                    if (chegouChat) barraMencao(agora);
                }
            }
            contar(mensagens, chat);
        }

        private static void contar(int mensagens, int chat) {
            // Stores the baseline for the next comparison. Every return path in avaliar goes
            // through here.
            mensagensAntes = mensagens;
            chatAntes = chat;
        }

        private static int totalDeMensagens(DeviceView agora) {
            // Sums the message counts of private threads and groups. A null inbox counts as 0.
            if (agora.caixaDeMensagens() == null) return 0;
            int soma = 0;
            for (ThreadView conversa : agora.caixaDeMensagens().privateThreads()) {
                soma += conversa.messages().size();
            }
            for (GroupView grupo : agora.caixaDeMensagens().groups()) {
                soma += grupo.messages().size();
            }
            return soma;
        }

        private static List<TriagemDeAlertas.Aviso> arquivar(
                DeviceView agora, boolean apenasMarcar) {
            UUID eu = meuId();
            // Called with the owner before the triage, which consults MarcasDoMensageiro::calada
            // for each notice.
            MarcasDoMensageiro.garantir(agora.ownerId());
            List<TriagemDeAlertas.Aviso> avisos =
                    TRIAGEM.triar(agora.caixaDeMensagens(), agora.contacts(), eu, apenasMarcar,
                            Alertas::jaVisto, MarcasDoMensageiro::calada);
            for (TriagemDeAlertas.Aviso aviso : avisos) {
                NotificationCenter.push(
                        "Messages", aviso.titulo(), aviso.corpo(), aviso.chave(), aviso.origem());
            }

            Set<UUID> apagadas = new HashSet<>();
            Set<UUID> lidas = new HashSet<>();
            // Collects the ids of messages that were deleted or read, so NotificationCenter can
            // reconcile entries it already holds for them.
            TriagemDeAlertas.resolvidas(agora.caixaDeMensagens(), eu, apagadas, lidas);
            NotificationCenter.reconciliar(apagadas, lidas);

            avisosSociais = SOCIAL.triar(
                    agora.redeSocial(), eu, apenasMarcar, Alertas::jaVisto);
            for (TriagemSocial.Aviso aviso : avisosSociais) {
                NotificationCenter.push("Social", aviso.titulo(), aviso.corpo(), aviso.ref());
            }
            return avisos;
        }

        private static boolean jaVisto(UUID identificador) {
            // Returns true for an id already present. Otherwise it adds the id and, past 1024
            // entries, drops the oldest. An evicted id counts as new again if it reappears.
            if (!vistos.add(identificador)) return true;
            if (vistos.size() > TETO_VISTOS) {
                Iterator<UUID> fila = vistos.iterator();
                fila.next();
                fila.remove();
            }
            return false;
        }

        private static void bip(boolean deMensagem) {
            Ringtones.notificacao(deMensagem);
        }

        private static void barraMencao(DeviceView agora) {
            if (agora.globalChat() == null) return;
            List<LegacyChatMessage> linhas = agora.globalChat().messages();
            if (linhas.isEmpty()) return;
            LegacyChatMessage ultima = linhas.get(linhas.size() - 1);
            String dono = agora.ownerName();
            String texto = ultima.text();
            if (dono == null || dono.isBlank() || texto == null) return;

            if (!texto.toLowerCase().contains("@" + dono.toLowerCase())) return;
            barra(ultima.senderName() + " mentioned you in chat");
        }

        private static void barra(String texto) {
            // Every Throwable is swallowed, so a failed overlay never interrupts snapshot
            // processing.
            try {
                Minecraft.getInstance().gui.setOverlayMessage(
                        Component.literal("📱 " + texto), false);
            } catch (Throwable ignored) {

            }
        }
    }

    private static UUID meuId() {
        // Null when there is no local player, for example before joining a world.
        LocalPlayer jogador = Minecraft.getInstance().player;
        return jogador == null ? null : jogador.getUUID();
    }

    /**
     * One history entry. whenMs is wall-clock time from System.currentTimeMillis, unlike the
     * Util.getMillis timestamps in Cronometro.
     */
    public record RecentCall(
            UUID participantId,
            String name,
            String number,
            long whenMs,
            String kind,
            boolean accepted,
            boolean missed) {}

    /**
     * Newest call first, at most TETO_RECENTES entries.
     */
    private static final Deque<RecentCall> RECENTES = new ArrayDeque<>();
    private static final int TETO_RECENTES = 20;
    /**
     * Matches the largest side in LADOS_DO_QUADRO.
     */
    public static final int VIDEO_FRAME_SIZE = 176;
    public static final long VIDEO_FRAME_PERIOD_MS = 200L;

    /**
     * Returns a copy, so callers cannot change the history.
     */
    public static List<RecentCall> recentCalls() { return new ArrayList<>(RECENTES); }

    public static void clearRecentCalls() { RECENTES.clear(); }

    public static void recordCall(UUID participantId, String name, String number,
            String kind, boolean accepted, boolean missed) {
        // A null participant is ignored, a null name becomes "?" and a null number becomes "".
        // Adding a 21st entry drops the oldest one from the back.
        if (participantId == null) return;
        RECENTES.addFirst(new RecentCall(participantId, name == null ? "?" : name,
            number == null ? "" : number, System.currentTimeMillis(), kind, accepted, missed));
        while (RECENTES.size() > TETO_RECENTES) RECENTES.removeLast();
    }

    /**
     * Timing and outcome of the current and last call. A timestamp of 0 and a null id mean unset.
     */
    private static final class Cronometro {
        static long ativaDesdeMs = 0L;
        static UUID ativaId = null;
        static long fimMs = 0L;
        static long duracaoMs = 0L;
        static boolean conectou = false;
        static String comQuem = "";
        static boolean recebida = false;
        static boolean encerreiEu = false;
        /**
         * Id of a call the local player ended before it became active, either through endCall or
         * through the blocked-caller rejection. encerrou reads it and then clears it.
         */
        static UUID encerradaPorMimId = null;
        static UUID tocandoId = null;
        static long tocandoDesdeMs = 0L;

        /**
         * Derives the outcome from the last snapshot of the call that ended. The call counts as
         * received when the local player is a participant who had not accepted.
         * ChamadaRegras.perdida combines connected, received and ended-by-me into the missed flag.
         */
        static void encerrou(CallView morta) {
            UUID eu = meuId();
            List<CallParticipant> gente = morta.participants();
            if (gente == null) gente = List.of();

            conectou = "active".equalsIgnoreCase(morta.state());
            boolean euTocando = false;
            for (CallParticipant p : gente) {
                if (p != null && eu != null && eu.equals(p.playerId())) euTocando = !p.accepted();
            }
            recebida = euTocando;
            encerreiEu = morta.callId() != null && morta.callId().equals(encerradaPorMimId);
            encerradaPorMimId = null;
            boolean perdida = ChamadaRegras.perdida(conectou, euTocando, encerreiEu);

            // Records only the first participant who is not the local player, so a group call
            // yields one history entry. Nothing is recorded when the local player is unknown.
            for (CallParticipant p : gente) {
                if (p == null || p.playerId() == null || eu == null || p.playerId().equals(eu))
                    continue;
                recordCall(p.playerId(), p.name(), p.number(), morta.kind(), conectou, perdida);
                comQuem = p.name();
                break;
            }
            fimMs = Util.getMillis();
            // For example, active since 50 000 and ended at 110 000 gives 60 000 ms. A call that
            // never connected gets 0.
            duracaoMs = ativaDesdeMs > 0L ? fimMs - ativaDesdeMs : 0L;
            ativaDesdeMs = 0L;
            // If no other participant was found, comQuem still holds the name from an earlier
            // call.
            if (perdida) PocketRinger.registerMissed(comQuem);
        }

        /**
         * The ringing start time changes only when a new call id starts ringing, so repeated
         * ringing snapshots keep the original time. Any non-ringing snapshot clears it.
         */
        static void marcarTocando(CallView agora) {
            boolean tocando = agora != null && agora.inCall()
                              && "ringing".equalsIgnoreCase(agora.state());
            if (!tocando) { tocandoId = null; tocandoDesdeMs = 0L; return; }
            if (!Objects.equals(agora.callId(), tocandoId)) {
                tocandoId = agora.callId();
                tocandoDesdeMs = Util.getMillis();
            }
        }

        /**
         * A new active call id stamps the start time, resets voice reception stats and logs a
         * summary. Leaving the active state clears only ativaId, because encerrou needs
         * ativaDesdeMs to compute the duration.
         */
        static void marcarAtiva(CallView agora) {
            boolean ativa = agora != null && agora.inCall()
                            && "active".equalsIgnoreCase(agora.state());
            if (!ativa) { ativaId = null; return; }
            if (!Objects.equals(agora.callId(), ativaId)) {
                ativaId = agora.callId();
                ativaDesdeMs = Util.getMillis();
                VoiceStatus.zerarRecepcao();
                CelularMod.LOGGER.info(
                    "[Modern Phone][voice] call active; {}", VoiceStatus.resumo());
            }
        }
    }

    public static long callActiveSinceMs() { return Cronometro.ativaDesdeMs; }

    /**
     * Zero when no call is active. The result is clamped so it is never negative.
     */
    public static long callElapsedMs() {
        long inicio = Cronometro.ativaDesdeMs;
        return inicio > 0L ? Math.max(0L, Util.getMillis() - inicio) : 0L;
    }

    public static long lastEndedMs() { return Cronometro.fimMs; }

    public static long lastEndedDurationMs() { return Cronometro.duracaoMs; }

    public static boolean lastEndedConnected() { return Cronometro.conectou; }

    /**
     * The label comes from ChamadaRegras, based on the three flags of the last ended call.
     */
    public static String lastEndedTitle() {
        return ChamadaRegras.rotuloDoFim(
            Cronometro.conectou, Cronometro.recebida, Cronometro.encerreiEu);
    }

    public static long callRingingSinceMs() { return Cronometro.tocandoDesdeMs; }

    public static String lastEndedName() { return Cronometro.comQuem; }

    /**
     * Shared between the client thread and the background encoder, which is why it uses a
     * concurrent map and atomics. recebidos maps each participant to their latest encoded frame,
     * and codificando allows one encode at a time.
     */
    private static final class Video {
        static final Map<UUID, String> recebidos = new ConcurrentHashMap<>();
        static final AtomicInteger enviados = new AtomicInteger();
        static final AtomicInteger descartados = new AtomicInteger();
        static final AtomicBoolean codificando = new AtomicBoolean();
        static volatile boolean transmitindo = false;

        static void esquecerTudo() {
            recebidos.clear();
            transmitindo = false;
            SelfieCapture.esquecer();
        }
    }

    public static boolean isVideoSharingActive() { return Video.transmitindo; }

    /**
     * Turning sharing off also makes SelfieCapture forget its state.
     */
    public static void setVideoSharingActive(boolean ligado) {
        Video.transmitindo = ligado;
        if (!ligado) SelfieCapture.esquecer();
    }

    public static String remoteCameraFrame(UUID participante) {
        return Video.recebidos.get(participante);
    }

    public static void clearRemoteFrames() { Video.recebidos.clear(); }

    public static int framesSent() { return Video.enviados.get(); }

    public static int framesDropped() { return Video.descartados.get(); }

    /**
     * Accepts a frame only if it belongs to the call currently in progress, so frames for an older
     * call are ignored. An empty payload removes the sender's frame.
     */
    public static void receberQuadroDaCamera(UUID remetente, UUID callId,
           String pixels) {
        if (remetente == null) return;
        CallView atual = chamada;
        if (callId == null || atual == null || !atual.inCall()
            || !callId.equals(atual.callId())) return;
        if (pixels == null || pixels.isEmpty()) Video.recebidos.remove(remetente);
        else Video.recebidos.put(remetente, pixels);
    }

    public static void sendCameraFrame(UUID ownerId, UUID callId,
            String pixels) {
        // A null pixels value is sent as "", which receberQuadroDaCamera treats as clearing that
        // sender's frame. Send errors are swallowed.
        if (ownerId == null || callId == null) return;
        try {
            Plataforma.enviarAoServidor(new CallFramePacket(
                ownerId, callId, pixels == null ? "" : pixels));
        } catch (Throwable ignored) {

        }
    }

    /**
     * Takes ownership of imagem: it is closed on every path, either right away when rejected or in
     * the finally block after the job. While another encode is running, the new frame is closed
     * and skipped, not queued, and descartados does not count it.
     */
    public static void sendCameraFrameAsync(UUID ownerId, UUID callId, NativeImage imagem) {
        if (imagem == null) return;
        if (ownerId == null || callId == null
            || !Video.codificando.compareAndSet(false, true)) {
            imagem.close();
            return;
        }
        Util.backgroundExecutor().execute(() -> {
            try {
                // VideoRegras.escolherCarga receives a per-side encoder, the candidate sides, a
                // palette fallback and the packet's length cap. A null result means nothing fit,
                // and that frame is counted as dropped.
                String carga = VideoRegras.escolherCarga(
                    lado -> noLado(imagem, lado),
                    LADOS_DO_QUADRO,
                    () -> paletaDoQuadro(imagem),
                    CallFramePacket.FRAME_MAX_LEN);
                if (carga == null) {
                    Video.descartados.incrementAndGet();
                    CelularMod.LOGGER.debug("[Modern Phone] camera frame dropped: no size fits");
                    return;
                }
                sendCameraFrame(ownerId, callId, carga);
                Video.enviados.incrementAndGet();
            } catch (Throwable erro) {
                CelularMod.LOGGER.warn("[Modern Phone] frame encode failed: {}", erro.toString());
            } finally {
                imagem.close();
                // Releasing the flag in finally lets the next frame be encoded even after a
                // failure.
                Video.codificando.set(false);
            }
        });
    }

    /**
     * Encodes the image as PNG, then Base64, with a "PNG:" prefix. An empty result gives null.
     */
    private static String codificar(NativeImage imagem) throws IOException {
        byte[] png = imagem.asByteArray();
        return png == null || png.length == 0 ? null
            : "PNG:" + Base64.getEncoder().encodeToString(png);
    }

    /**
     * Candidate square sides handed to VideoRegras.escolherCarga.
     */
    private static final int[] LADOS_DO_QUADRO = {176, 88, 64, 48};

    private static final int LADO_PALETA_DO_QUADRO = 32;

    /**
     * Never upscales: when the side is at least the smaller dimension, the original is encoded.
     * Otherwise the whole image is squeezed into a side×side square without keeping its aspect
     * ratio. For a 176×100 image, side 176 encodes the original and side 88 resizes to 88×88. Any
     * failure gives null.
     */
    private static String noLado(NativeImage imagem, int lado) {
        try {
            if (lado >= Math.min(imagem.getWidth(), imagem.getHeight())) {
                return codificar(imagem);
            }
            try (NativeImage menor = new NativeImage(lado, lado, false)) {
                imagem.resizeSubRectTo(
                    0, 0, imagem.getWidth(), imagem.getHeight(), menor);
                return codificar(menor);
            }
        } catch (Throwable falha) {
            return null;
        }
    }

    /**
     * Last-resort payload: a 32×32 downscale encoded with PaletteEncoder, or null on failure.
     */
    private static String paletaDoQuadro(NativeImage imagem) {
        int lado = LADO_PALETA_DO_QUADRO;
        try {
            try (NativeImage menor = new NativeImage(lado, lado, false)) {
                imagem.resizeSubRectTo(
                    0, 0, imagem.getWidth(), imagem.getHeight(), menor);
                return PaletteEncoder.encode(menor, lado, lado, false);
            }
        } catch (Throwable falha) {

            return null;
        }
    }

    public static void sendSongChunk(UUID ownerId, long musicaId, int indice, int total,
            byte[] pedaco) {
        // The chunk is passed on unchanged; index and total come from the caller.
        Plataforma.enviarAoServidor(new SongChunkPacket(ownerId, musicaId, indice, total, pedaco));
    }

    public static void sendSongControl(UUID ownerId, long musicaId, String nome,
            int volume, boolean tocar) {
        // The name is cleaned by SongEvents.nomeLimpo before it is sent.
        Plataforma.enviarAoServidor(new SongControlPacket(
            ownerId, musicaId, SongEvents.nomeLimpo(nome), volume, tocar));
    }

    public static void receiveSong(UUID fonte, String nome, long tickInicio, int volume,
            byte[] eventos) {
        SongPlayer.receber(fonte, nome, tickInicio, volume, eventos);
    }

    /**
     * Caps: 64 cached image blobs, 5 seconds before the same image may be requested again, and 512
     * pending requests.
     */
    private static final int TETO_BLOBS = 64;
    private static final long RECHAMADA_MS = 5000L;
    private static final int TETO_PEDIDAS = 512;

    /**
     * The true third argument makes the map access-ordered, so get refreshes an entry.
     * removeEldestEntry then evicts the least recently used blob once there are more than 64.
     */
    private static final Map<UUID, byte[]> BLOBS =
        new LinkedHashMap<UUID, byte[]>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<UUID, byte[]> maisAntiga) {
                return size() > TETO_BLOBS;
            }
        };

    /**
     * Maps each image id to the Util.getMillis time it was last requested.
     */
    private static final Map<UUID, Long> PEDIDAS = new HashMap<>();

    public static byte[] blob(UUID imagem) {
        return imagem == null ? null : BLOBS.get(imagem);
    }

    public static void receiveImageBlob(UUID imagem, byte[] png) {
        // Null or empty data is ignored. Storing a blob also clears its pending mark, so a later
        // request is not throttled.
        if (imagem == null || png == null || png.length == 0) return;
        BLOBS.put(imagem, png);
        PEDIDAS.remove(imagem);
    }

    /**
     * Requests need a cached snapshot with an owner. For example, a request at 1000 ms blocks
     * repeats at 4000 ms but allows one at 6500 ms. Past 512 pending ids the whole map is cleared,
     * which resets the throttle for every image. The time is recorded before sending, so a failed
     * send also waits 5 seconds.
     */
    public static void requestImage(UUID imagem) {
        DeviceView estado = aparelho;
        if (imagem == null || estado == null || estado.ownerId() == null) return;
        long agora = Util.getMillis();
        Long pedidaEm = PEDIDAS.get(imagem);
        if (pedidaEm != null && agora - pedidaEm < RECHAMADA_MS) return;
        if (PEDIDAS.size() > TETO_PEDIDAS) PEDIDAS.clear();
        PEDIDAS.put(imagem, agora);
        try {
            Plataforma.enviarAoServidor(new ImageRequestPacket(estado.ownerId(), imagem));
        } catch (Throwable ignored) {

        }
    }

    private static void esquecerImagens() {
        BLOBS.clear();
        PEDIDAS.clear();
    }

    public static void searchNumber(UUID ownerId, String numero) {
        sendAction(ownerId, "contacts.lookup", numero);
    }

    /**
     * Three fields: number, label, photo. campos turns a null photo into "".
     */
    public static void addContact(UUID ownerId, String numero, String rotulo, String foto) {
        campos(ownerId, "contacts.add", numero, rotulo, foto);
    }

    public static void editContact(UUID ownerId, String numero, String rotulo, String foto) {
        campos(ownerId, "contacts.edit", numero, rotulo, foto);
    }

    public static void removeContact(UUID ownerId, String numero) {
        sendAction(ownerId, "contacts.remove", numero);
    }

    public static void setChatTheme(UUID ownerId, boolean escuro) {
        sendAction(ownerId, "chat.theme", escuro ? "dark" : "light");
    }

    public static void sendChatPrivateText(UUID ownerId, String numero, String texto) {
        // DM text, photo and location all send three fields, padding with "" so positions stay
        // fixed.
        campos(ownerId, "chat.dm.text", numero, texto, "");
    }

    public static void sendChatPrivatePhoto(UUID ownerId, String numero, String foto, String caption) {
        campos(ownerId, "chat.dm.photo", numero, foto, caption);
    }

    public static void sendChatPrivateLocation(UUID ownerId, String numero, String label) {
        campos(ownerId, "chat.dm.location", numero, label, "");
    }

    public static void editChatPrivateMessage(UUID ownerId, String numero, UUID messageId, String novoTexto) {
        // Fields: number, message id, new text.
        campos(ownerId, "chat.dm.edit", numero, id(messageId), novoTexto);
    }

    public static void reactChatPrivateMessage(UUID ownerId, String numero, UUID messageId, String reaction) {
        campos(ownerId, "chat.dm.react", numero, id(messageId), reaction);
    }

    public static void deleteChatPrivateMessage(UUID ownerId, String numero, UUID messageId) {
        campos(ownerId, "chat.dm.delete", numero, id(messageId), "");
    }

    public static void markChatPrivateRead(UUID ownerId, String numero) {
        sendAction(ownerId, "chat.dm.read", numero);
    }

    public static void createChatGroup(UUID ownerId, String nome, String foto, String numerosCsv) {
        // The CSV list travels as one field. limpar replaces only '|', so its commas are kept.
        campos(ownerId, "chat.group.create", nome, foto, numerosCsv);
    }

    public static void sendChatGroupText(UUID ownerId, String groupId, String texto) {
        campos(ownerId, "chat.group.text", groupId, texto, "");
    }

    public static void sendChatGroupPhoto(UUID ownerId, String groupId, String foto, String caption) {
        campos(ownerId, "chat.group.photo", groupId, foto, caption);
    }

    public static void sendChatGroupLocation(UUID ownerId, String groupId, String label) {
        campos(ownerId, "chat.group.location", groupId, label, "");
    }

    public static void editChatGroupMessage(UUID ownerId, String groupId, UUID messageId, String novoTexto) {
        campos(ownerId, "chat.group.edit", groupId, id(messageId), novoTexto);
    }

    public static void reactChatGroupMessage(UUID ownerId, String groupId, UUID messageId, String reaction) {
        campos(ownerId, "chat.group.react", groupId, id(messageId), reaction);
    }

    public static void deleteChatGroupMessage(UUID ownerId, String groupId, UUID messageId) {
        campos(ownerId, "chat.group.delete", groupId, id(messageId), "");
    }

    public static void markChatGroupRead(UUID ownerId, String groupId) {
        sendAction(ownerId, "chat.group.read", groupId);
    }

    public static void leaveChatGroup(UUID ownerId, String groupId) {
        sendAction(ownerId, "chat.group.leave", groupId);
    }

    public static void renameChatGroup(UUID ownerId, String groupId, String novoNome) {
        campos(ownerId, "chat.group.rename", groupId, novoNome);
    }

    public static void forwardChatMessage(UUID ownerId, boolean paraGrupo, String destino, UUID messageId) {
        campos(ownerId, paraGrupo ? "chat.group.forward" : "chat.dm.forward", destino, id(messageId));
    }

    public static void requestChatHistory(UUID ownerId, String chave, int quantas) {
        // The count travels as a decimal string.
        campos(ownerId, "chat.history", chave, Integer.toString(quantas));
    }

    /**
     * -1 is the background colour passed when none is given.
     */
    public static void setChatStatusText(UUID ownerId, String texto) {
        setChatStatusText(ownerId, texto, -1);
    }

    public static void setChatStatusText(UUID ownerId, String texto, int corDeFundo) {
        // The colour field comes first, then the text.
        campos(ownerId, "chat.status.text", Integer.toString(corDeFundo), texto);
    }

    public static void setChatStatusPhoto(UUID ownerId, String foto, String legenda) {
        campos(ownerId, "chat.status.caption", foto, legenda, "");
    }

    public static void toggleChatStatusLike(UUID ownerId, UUID autorDoStatus) {
        sendAction(ownerId, "chat.status.like", autorDoStatus.toString());
    }

    public static void markChatStatusViewed(UUID ownerId, UUID autorDoStatus) {
        sendAction(ownerId, "chat.status.view", autorDoStatus.toString());
    }

    public static void replyChatStatus(UUID ownerId, UUID autorDoStatus, String resposta) {
        campos(ownerId, "chat.status.reply", id(autorDoStatus), resposta, "");
    }

    public static void startPrivateCall(UUID ownerId, String numero) {
        startPrivateCall(ownerId, numero, false);
    }

    public static void startPrivateCall(UUID ownerId, String numero, boolean video) {
        // Kind is "video" or "private". The number goes through limpar, so null becomes "".
        Plataforma.enviarAoServidor(new CallStartPacket(ownerId,
            video ? "video" : "private", limpar(numero)));
    }

    public static void startGroupCall(UUID ownerId, String numerosCsv) {
        Plataforma.enviarAoServidor(new CallStartPacket(ownerId, "group", limpar(numerosCsv)));
    }

    public static void acceptCall(UUID ownerId, UUID callId) {
        Plataforma.enviarAoServidor(new CallAcceptPacket(ownerId, callId));
    }

    public static void endCall(UUID ownerId, UUID callId) {
        // Ending the current call before it is active sets encerradaPorMimId, so encerrou records
        // it as ended by the local player. Ending an active call leaves the mark unset.
        if (chamada != null && chamada.inCall()
            && Objects.equals(chamada.callId(), callId) && !ativa(chamada)) {
            Cronometro.encerradaPorMimId = callId;
        }
        Plataforma.enviarAoServidor(new CallEndPacket(ownerId, callId));
    }

    public static void setCallMuted(UUID ownerId, UUID callId, boolean mudo) {
        Plataforma.enviarAoServidor(new CallMutePacket(ownerId, callId, mudo));
    }

    public static void createSocialAccount(UUID ownerId, String handle, String profilePhoto) {
        // Same action as the four-argument overload, with an empty quote.
        campos(ownerId, "social.account", handle, profilePhoto, "");
    }

    public static void createSocialAccount(UUID ownerId, String handle, String profilePhoto,
            String profileQuote) {
        campos(ownerId, "social.account", handle, profilePhoto, profileQuote);
    }

    public static void editSocialProfile(UUID ownerId, String novaCitacao, String novaFoto) {
        campos(ownerId, "social.profile.edit", novaCitacao, novaFoto);
    }

    public static void createSocialPost(UUID ownerId, String titulo, String caption, String imagem) {
        campos(ownerId, "social.post", titulo, caption, imagem);
    }

    public static void deleteSocialPost(UUID ownerId, UUID postId) {
        // A null post id is sent as "", unlike like, unlike and repost, which throw on null.
        sendAction(ownerId, "social.post.delete", postId == null ? "" : postId.toString());
    }

    public static void likeSocial(UUID ownerId, UUID postId) {
        sendAction(ownerId, "social.like", postId.toString());
    }

    public static void dislikeSocial(UUID ownerId, UUID postId) {
        sendAction(ownerId, "social.unlike", postId.toString());
    }

    public static void repostSocial(UUID ownerId, UUID postId) {
        sendAction(ownerId, "social.repost", postId.toString());
    }

    public static void commentSocial(UUID ownerId, UUID postId, String texto) {
        campos(ownerId, "social.comment", id(postId), texto);
    }

    public static void followSocial(UUID ownerId, String alvo) {
        campos(ownerId, "social.follow", alvo);
    }

    public static void sendSocialDm(UUID ownerId, String handleDestino, String texto) {
        campos(ownerId, "social.dm", handleDestino, texto);
    }

    public static void capturePhoto(UUID ownerId, String titulo, String caption) {
        // Defaults to no pixels and the "back" camera.
        capturePhoto(ownerId, titulo, caption, "", "back");
    }

    public static void capturePhoto(UUID ownerId, String titulo, String caption,
            String pixels, String camera) {
        campos(ownerId, "camera.shot", titulo, caption, pixels, camera);
    }

    public static void organizePhoto(UUID ownerId, UUID photoId, String titulo,
            String albumNome, String caption) {
        campos(ownerId, "gallery.organize", id(photoId), titulo, albumNome, caption);
    }

    public static void deletePhoto(UUID ownerId, UUID photoId) {
        sendAction(ownerId, "gallery.delete", photoId.toString());
    }

    /**
     * An empty collection sends nothing. The ids are joined with '|' directly, without campos. A
     * large selection can exceed the value cap and be dropped whole by sendAction.
     */
    public static void deletePhotos(UUID ownerId, Collection<UUID> ids) {
        if (ids.isEmpty()) return;
        sendAction(ownerId, "gallery.delete.many",
            ids.stream().map(UUID::toString).collect(Collectors.joining("|")));
    }

    public static void sharePhotoChat(UUID ownerId, UUID photoId, String numero) {
        campos(ownerId, "gallery.share.chat", id(photoId), numero);
    }

    public static void sharePhotoSocial(UUID ownerId, UUID photoId) {
        sendAction(ownerId, "gallery.share.social", photoId.toString());
    }

    public static void createNote(UUID ownerId, String titulo, String body, String checklist,
            String lembreteLabel, int cor, boolean fixada) {
        // Six fields: colour as a decimal, and pinned as "1" or "0". editNote puts the note id
        // first, for seven.
        campos(ownerId, "notes.create",
            titulo, body, checklist, lembreteLabel, String.valueOf(cor), fixada ? "1" : "0");
    }

    public static void editNote(UUID ownerId, UUID noteId, String titulo, String body,
            String checklist, String lembreteLabel, int cor, boolean fixada) {
        campos(ownerId, "notes.edit", id(noteId),
            titulo, body, checklist, lembreteLabel, String.valueOf(cor), fixada ? "1" : "0");
    }

    public static void deleteNote(UUID ownerId, UUID noteId) {
        sendAction(ownerId, "notes.delete", noteId.toString());
    }

    public static void noteToBook(UUID ownerId, UUID noteId) {
        sendAction(ownerId, "notes.book", noteId.toString());
    }

    public static void sendGlobalChat(UUID ownerId, String text) {
        sendAction(ownerId, "legacy.chat.send", text);
    }

    public static void registrarPartidaDeTetris(UUID ownerId, int pontos, int linhas) {
        // Score and cleared lines are sent as two decimal fields.
        campos(ownerId, "games.tetris.score", Integer.toString(pontos), Integer.toString(linhas));
    }

    public static void savePaint(UUID ownerId, String titulo, String colorsBase64) {
        // Title, then the Base64 colours. The Base64 alphabet contains no '|', so the colours
        // survive limpar.
        campos(ownerId, "paint.save", titulo, colorsBase64);
    }
    public static void exportPaintPhoto(UUID ownerId) {
        sendAction(ownerId, "paint.export", "");
    }
    public static void sharePaintChat(UUID ownerId, String targetNumber) {
        sendAction(ownerId, "paint.share.chat", targetNumber);
    }
    public static void sharePaintSocial(UUID ownerId) {
        sendAction(ownerId, "paint.share.social", "");
    }

    public static void paintToFrame(UUID ownerId, String colorsBase64) {
        // Sent raw through sendAction, with no limpar step.
        sendAction(ownerId, "paint.frame", colorsBase64);
    }
}
