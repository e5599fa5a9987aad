package fab.celular.client;

import fab.celular.CelularMod;
import fab.celular.calls.VoiceStatus;
import fab.celular.client.midi.SongPlayer;
import fab.celular.data.DeviceView;
import fab.celular.data.Numbers;
import fab.celular.data.calls.CallParticipant;
import fab.celular.data.calls.CallView;
import fab.celular.data.chat.GroupView;
import fab.celular.data.chat.ThreadView;
import fab.celular.data.legacychat.LegacyChatMessage;
import fab.celular.data.music.SongEvents;
import fab.celular.gui.CelularScreen;
import fab.celular.gui.PaletteEncoder;
import fab.celular.gui.apps.ClockApp;
import fab.celular.gui.apps.ContactsApp;
import fab.celular.gui.apps.GalleryApp;
import fab.celular.gui.apps.MusicApp;
import fab.celular.net.ActionPacket;
import fab.celular.net.CallAcceptPacket;
import fab.celular.net.CallEndPacket;
import fab.celular.net.CallFramePacket;
import fab.celular.net.CallMutePacket;
import fab.celular.net.CallStartPacket;
import fab.celular.net.ImageRequestPacket;
import fab.celular.net.SongChunkPacket;
import fab.celular.net.SongControlPacket;
import fab.celular.net.SyncRequestPacket;
import fab.celular.plataforma.Plataforma;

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

import net.minecraft.class_1011;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_746;

/**
 * Client-side helper invoked by the GUI when the player interacts with
 * the device. Keeps the last server snapshot for initialising newly
 * opened menus.
 */
public final class DeviceClient {

    private DeviceClient() {}

    private static DeviceView lastSnapshot = DeviceView.EMPTY;
    private static CallView lastCallSnapshot = CallView.EMPTY;

    public static DeviceView lastSnapshot() {
        return lastSnapshot;
    }

    public static CallView lastCallSnapshot() {
        return lastCallSnapshot;
    }

    /** The phone screen currently on display, if that is what is open. */
    private static CelularScreen telaAberta() {
        return class_310.method_1551().field_1755 instanceof CelularScreen c ? c : null;
    }

    /** Opens the phone screen with the last known device and call snapshots. */
    public static void openPhone(UUID ownerId) {
        class_310.method_1551().method_1507(new CelularScreen(ownerId, lastSnapshot, lastCallSnapshot));
    }

    public static void receiveSnapshot(DeviceView snapshot) {
        lastSnapshot = snapshot;
        CelularScreen open = telaAberta();
        if (open != null) {
            open.updateSnapshot(snapshot);
        }
        // Snapshot de outro dono (espectador): a tela atualiza, mas os
        // alertas só são avaliados para o próprio dono.
        var eu = meuId();
        // A snapshot for another owner still updates the open screen, but alert evaluation is
        // skipped; a null owner or a not-yet-known local player is treated as the own phone.
        if (snapshot.ownerId() != null && eu != null && !snapshot.ownerId().equals(eu)) {
            return;
        }
        // Inbox + Global Chat alerts (sound + action-bar banner) — runs
        // even with the GUI closed, since the snapshot keeps flowing.
        Alertas.avaliar(snapshot);
        ChessAlerts.aoReceber(snapshot);
    }

    public static void receberEstadoDaChamada(CallView instantaneo) {
        var eu = meuId();
        // Quem está me ligando está bloqueado? Então a chamada é encerrada
        // aqui, uma única vez por callId, e o estado não é aplicado.
        if (ChamadaRegras.tocandoPara(instantaneo, eu) && quemMeLigaEstaBloqueado(instantaneo, eu)) {
            // Snapshots keep arriving while the end request travels; remembering the callId sends
            // CallEndPacket only once per call.
            if (!Objects.equals(instantaneo.callId(), Cronometro.encerradaPorMimId)) {
                Cronometro.encerradaPorMimId = instantaneo.callId();
                Plataforma.enviarAoServidor(new CallEndPacket(eu, instantaneo.callId()));
            }
            return;
        }
        // The previous snapshot is kept because the tones, camera and end-of-call bookkeeping
        // below compare it with the new one; it must be read before lastCallSnapshot is
        // overwritten.
        var anterior = lastCallSnapshot;
        lastCallSnapshot = instantaneo;
        CelularScreen open = telaAberta();
        if (open != null) {
            open.updateCallSnapshot(instantaneo);
        }
        PocketRinger.onCallSnapshot(instantaneo);
        boolean estavaAtiva = ativa(anterior);
        boolean estaAtiva = ativa(instantaneo);
        // Tom de conectada ao entrar em 'active'; de encerrada ao sair.
        if (estaAtiva && !estavaAtiva) Ringtones.connected();
        if (estavaAtiva && !estaAtiva) Ringtones.ended();
        // VideoRegras decide se a câmera liga ao conectar.
        if (VideoRegras.ligarCameraAoConectar(estavaAtiva, /*euConectadaAgora=*/ estaAtiva,
                instantaneo == null ? null : instantaneo.kind())) {
            setVideoSharingActive(true);
        }
        // O quadro do lado remoto acompanha o videoOn dele no roster: flag
        // caiu, sai a imagem na mesma hora.
        if (instantaneo != null) {
            for (CallParticipant p : instantaneo.participants()) {
                if (!p.videoOn()) {
                    Video.recebidos.remove(p.playerId());
                }
            }
        }
        // Fim de chamada: zera o estado do vídeo, os caches do HUD e registra o encerramento.
        boolean acabou = anterior != null && anterior.inCall()
                && (instantaneo == null || !instantaneo.inCall());
        if (acabou) {
            Video.esquecerTudo();
            CallHud.limparCaches();
            Cronometro.encerrou(anterior);
        }
        // Relógio da chamada conectada.
        Cronometro.marcarAtiva(instantaneo);
        // Relógio do toque.
        Cronometro.marcarTocando(instantaneo);
    }

    /** O outro lado que me liga está na minha lista de bloqueio? */
    private static boolean quemMeLigaEstaBloqueado(CallView instantaneo, UUID eu) {
        var outro = ChamadaRegras.outroLado(instantaneo, eu);
        return outro != null && MarcasDoMensageiro.bloqueado(eu, Numbers.soDigitos(outro.number()));
    }

    private static boolean ativa(CallView instantaneo) {
        return instantaneo != null && instantaneo.inCall() && "active".equalsIgnoreCase(instantaneo.state());
    }

    /** Esquece tudo que seria do dono da sessão que acabou de cair. */
    public static void esquecerSessao() {
        lastSnapshot = DeviceView.EMPTY;
        lastCallSnapshot = CallView.EMPTY;
        // Quadro congelado do dono anterior não atravessa a fronteira.
        Video.esquecerTudo();
        // Only enviados is reset here; descartados keeps counting across sessions.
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
        // Resetting the counts to -1 makes the first snapshot of the next session silent again.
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
        // Airplane mode is switched off so a new session starts with sound and alerts enabled.
        ClientPrefs.setAviao(false);
        CelularScreen.esquecerAlternancias();
        PocketRinger.esquecer();
        PocketRinger.clearMissed();
        // Caches do HUD de chamada, imagens e música da sessão que acabou.
        CallHud.limparCaches();
        esquecerImagens();
        MusicApp.pararTudo();
        // Alarmes da sessão anterior não disparam depois.
        ClockApp.ALARMS.clear();
        ClockApp.FIRED_TODAY.clear();
    }

    /** Shows a transient notification — a toast when the phone UI is open, otherwise the HUD action bar. */
    public static void notice(String message) {
        CelularScreen open = telaAberta();
        if (open != null) {
            open.toast(message);
            return;
        }
        class_329 hud = class_310.method_1551().field_1705;
        if (hud != null) {
            // The second argument false shows the message as plain action-bar text.
            hud.method_1758(class_2561.method_43470("📱 " + message), false);
        }
    }

    public static void requestSync(UUID ownerId) {
        Plataforma.enviarAoServidor(new SyncRequestPacket(ownerId));
    }

    public static void sendAction(UUID ownerId, String action, String payload) {
        // Payload acima do teto do pacote é descartado sem enviar, só com log.
        if (payload != null && payload.length() > 30000) {
            CelularMod.LOGGER.warn("[Modern Phone] action '{}' dropped: {} chars, wire cap is {}",
                    action, payload.length(), 30000);
            return;
        }
        Plataforma.enviarAoServidor(new ActionPacket(ownerId, action, payload));
    }

    /**
     * Envia vários campos numa ação só, unidos por {@code |}; cada campo
     * passa antes por {@link #limpar(String)}.
     */
    private static void campos(UUID ownerId, String action, String... partes) {
        var limpos = new String[partes.length];
        for (int i = 0; i < partes.length; i++) {
            limpos[i] = limpar(partes[i]);
        }
        // Every field is passed through limpar, so a pipe inside a field becomes a slash and null
        // becomes empty, keeping the field count fixed for the server split.
        sendAction(ownerId, action, String.join("|", limpos));
    }

    /**
     * O {@code |} é o separador dos campos do payload; dentro de um campo
     * ele vira {@code /}, e {@code null} vira texto vazio.
     */
    private static String limpar(String bruto) {
        return bruto == null ? "" : bruto.replace('|', '/');
    }

    /** A identidade viaja como texto; um id nulo vira "null" em vez de lançar. */
    private static String id(UUID valor) {
        // A null UUID becomes the text "null" instead of throwing; the direct toString() calls
        // elsewhere throw on null.
        return String.valueOf(valor);
    }

    // ---------- Phone lock (Settings → Lock Screen + LockScreenApp) ----------

    /** Per-session PIN unlock state. */
    private static final class Trava {
        static final Set<UUID> liberados = new HashSet<>();
        static volatile boolean ultimaTentativaFalhou = false;
    }

    /** True when the phone should be rendering the lock screen instead of the home grid. */
    public static boolean isLockPinPending(UUID ownerId) {
        DeviceView snap = lastSnapshot;
        if (snap == null) return false;
        // O olho da equipe nunca vê a tela de bloqueio.
        if (snap.ehOlhoDaEquipe()) return false;
        if (!snap.hasPassword()) return false;
        // Unlock state is kept per owner in memory for the session only; esquecerSessao clears it.
        return !Trava.liberados.contains(ownerId);
    }

    /** Marks this phone as unlocked for the session. */
    public static void markPinUnlocked(UUID ownerId) {
        Trava.liberados.add(ownerId);
        Trava.ultimaTentativaFalhou = false;
    }

    public static void markPinFailed(UUID ownerId) {
        Trava.liberados.remove(ownerId);
        Trava.ultimaTentativaFalhou = true;
    }

    /**
     * Reads and clears the failure flag, so one failed attempt is reported once.
     */
    public static boolean consumeLastPinFailed() {
        boolean was = Trava.ultimaTentativaFalhou;
        Trava.ultimaTentativaFalhou = false;
        return was;
    }

    /** Forgets the unlock so the next open re-evaluates lock state. */
    public static void resetPinUnlock(UUID ownerId) {
        Trava.liberados.remove(ownerId);
        Trava.ultimaTentativaFalhou = false;
    }

    public static void tryUnlockPin(UUID ownerId, String pin) {
        sendAction(ownerId, "lock.open", pin);
    }

    public static void setPin(UUID ownerId, String pin) {
        sendAction(ownerId, "lock.pin.set", pin);
    }

    public static void clearPin(UUID ownerId) {
        sendAction(ownerId, "lock.pin.clear", "");
    }

    // ---------- Moderators (staff moderation overlay) ----------

    /** Apaga um post do feed social. */
    public static void opDeleteSocialPost(UUID ownerId, UUID postId) {
        sendAction(ownerId, "mod.post.delete", postId.toString());
    }

    /** Apaga um grupo pelo UUID. */
    public static void opDeleteChatGroup(UUID ownerId, UUID groupId) {
        sendAction(ownerId, "mod.group.delete", groupId.toString());
    }

    /** Apaga uma mensagem de um grupo pelo UUID do grupo e da mensagem. */
    public static void opDeleteChatMessage(UUID ownerId, UUID groupId, UUID messageId) {
        campos(ownerId, "mod.message.delete", id(groupId), id(messageId));
    }

    /** Apaga uma mensagem privada pelo UUID. */
    public static void opDeleteChatPrivateMessage(UUID ownerId, UUID messageId) {
        sendAction(ownerId, "mod.dm.delete", id(messageId));
    }

    // ---------- Notifications + inbox + chat banner ----------

    /**
     * Turns snapshot-to-snapshot inbox and Global Chat deltas into a
     * notification sound, an action-bar banner and Notification Center
     * entries. Runs on every snapshot, even with the GUI closed.
     */
    private static final class Alertas {

        private static final long DESCANSO_SOM_MS = 1500L;
        private static final int TETO_VISTOS = 1024;

        // Ids já arquivados, só em memória.
        private static final LinkedHashSet<UUID> vistos = new LinkedHashSet<>();

        private static int mensagensAntes = -1; // -1 = ainda não olhei nada (a primeira snapshot traz o histórico)
        private static int chatAntes = -1;
        private static long ultimoBipMs = 0L;

        private static final TriagemDeAlertas TRIAGEM = new TriagemDeAlertas();
        private static final TriagemSocial SOCIAL = new TriagemSocial();

        // Avisos sociais da última triagem (alimenta barra e som).
        private static List<TriagemSocial.Aviso> avisosSociais = List.of();

        static void avaliar(DeviceView agora) {
            int mensagens = totalDeMensagens(agora);
            int chat = agora.globalChat() != null ? agora.globalChat().messages().size() : 0;

            // mensagensAntes is -1 until the first snapshot and after esquecerSessao, so the first
            // snapshot of a session marks everything as seen without sound or banner.
            boolean estreia = mensagensAntes < 0;
            // Na estreia a triagem só marca o que já existe, sem avisar.
            List<TriagemDeAlertas.Aviso> avisos = arquivar(agora, estreia);

            if (estreia) {
                contar(mensagens, chat);
                return; // primeira leitura, silêncio
            }
            // In every early return the counts are still updated, so messages that arrived during
            // mute or cooldown do not bip later once sound is allowed.
            if (ClientPrefs.semSom() || ClientPrefs.calado()) {
                contar(mensagens, chat); // mudo/avião: a caixa contou, só o som fica de fora
                return;
            }

            long agoraMs = class_156.method_658();
            // DESCANSO_SOM_MS is the minimum gap between bips: with the last bip at 10000 ms, a
            // new delta at 11000 ms is counted silently and one at 11500 ms may sound.
            if (agoraMs - ultimoBipMs < DESCANSO_SOM_MS) {
                contar(mensagens, chat); // descanso entre bipes: conta, mas não toca
                return;
            }
            boolean chegouMensagem = !avisos.isEmpty();
            // Only a growth in the chat message count triggers the chat alert; if the server trims
            // the chat list, chatAntes is reset by contar without a sound.
            boolean chegouChat = chat > chatAntes;
            TriagemSocial.Aviso dm = null;
            // When several social alerts arrive, the last DM and the last non-post alert win; POST
            // entries are skipped here.
            TriagemSocial.Aviso social = null;
            for (TriagemSocial.Aviso a : avisosSociais) {
                if (a.tipo() == TriagemSocial.Tipo.DM) {
                    dm = a;
                    continue;
                }
                if (a.tipo() != TriagemSocial.Tipo.POST) {
                    social = a; // posts não bipam nem viram barra
                }
            }
            if (!(chegouMensagem || chegouChat || dm != null || social != null)) {
                contar(mensagens, chat);
                return;
            }

            ultimoBipMs = agoraMs;
            bip(chegouMensagem || dm != null); // DM merece o som de mensagem, separado do chat
            // The action-bar banner only shows with no screen open; the sound plays either way.
            if (class_310.method_1551().field_1755 == null) { // barra só com nenhuma tela aberta
                if (chegouMensagem) {
                    // avisos is non-empty in this branch, so the last entry names the sender.
                    barra(avisos.get(avisos.size() - 1).remetente() + " sent you a message");
                } else if (dm != null) {
                    barra(dm.titulo() + " sent you a message on Social");
                } else if (social != null) {
                    barra(social.titulo()); // o título social já chega formatado
                }

                if (chegouChat) {
                    barraMencao(agora);
                }
            }
            contar(mensagens, chat);
        }

        private static void contar(int mensagens, int chat) {
            mensagensAntes = mensagens;
            chatAntes = chat;
        }

        private static int totalDeMensagens(DeviceView agora) {
            if (agora.caixaDeMensagens() == null) return 0;
            int soma = 0;
            for (ThreadView conversa : agora.caixaDeMensagens().privateThreads()) soma += conversa.messages().size();
            for (GroupView grupo : agora.caixaDeMensagens().groups()) soma += grupo.messages().size();
            return soma;
        }

        /**
         * Tria o que chegou de novo na caixa de mensagens e na rede social,
         * empurra os avisos para o Notification Center e devolve os avisos
         * de mensagem. Com {@code soMarcar}, só registra o que já existe.
         */
        private static List<TriagemDeAlertas.Aviso> arquivar(DeviceView agora, boolean soMarcar) {
            UUID eu = meuId();
            MarcasDoMensageiro.garantir(agora.ownerId());
            // jaVisto is shared by the messages and social triage, so both draw on the same window
            // of TETO_VISTOS ids.
            var avisos = TRIAGEM.triar(agora.caixaDeMensagens(), agora.contacts(), eu, soMarcar,
                    Alertas::jaVisto, MarcasDoMensageiro::calada);
            for (var aviso : avisos) {
                NotificationCenter.push("Messages", aviso.titulo(),
                        aviso.corpo(), aviso.chave(), aviso.origem());
            }
            // Mensagens apagadas ou lidas no aparelho somem também do Notification Center.
            Set<UUID> apagadas = new HashSet<>();
            Set<UUID> lidas = new HashSet<>();
            TriagemDeAlertas.resolvidas(agora.caixaDeMensagens(), eu, apagadas, lidas);
            NotificationCenter.reconciliar(apagadas, lidas);
            // SOCIAL: mesma triagem, avisos no Notification Center.
            avisosSociais = SOCIAL.triar(agora.redeSocial(), eu, soMarcar, Alertas::jaVisto);
            for (var aviso : avisosSociais) {
                NotificationCenter.push("Social", aviso.titulo(), aviso.corpo(), aviso.ref());
            }
            return avisos;
        }

        /**
         * Dedupe em janela: lembra dos últimos TETO_VISTOS ids; passou da
         * janela, o mais antigo é esquecido.
         */
        private static boolean jaVisto(UUID id) {
            // A repeated id reports seen without refreshing its position, so eviction order is by
            // first sighting: with 1024 ids stored, the 1025th new id evicts the oldest.
            if (!vistos.add(id)) return true;
            if (vistos.size() > TETO_VISTOS) {
                Iterator<UUID> velho = vistos.iterator();
                velho.next();
                velho.remove(); // LinkedHashSet: primeiro é o mais antigo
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
            // The mention test is a case-insensitive substring check of "@" plus the owner name,
            // so "@Ana" also matches inside "@Anabel"; only the newest chat line is checked.
            if (!texto.toLowerCase().contains("@" + dono.toLowerCase())) return;
            barra(ultima.senderName() + " mentioned you in chat");
        }

        private static void barra(String texto) {
            // Any failure reaching the HUD is swallowed so an alert never breaks snapshot
            // processing.
            try {
                class_310.method_1551().field_1705.method_1758(
                        class_2561.method_43470("📱 " + texto), false);
            } catch (Throwable t) {
                // HUD indisponível: sem barra.
            }
        }
    }

    private static UUID meuId() {
        class_746 jogador = class_310.method_1551().field_1724;
        return jogador == null ? null : jogador.method_5667();
    }

    // ---------- Recent calls (Phone → Recents) ----------

    /** One entry of the on-device call log. Resets with the session. */
    public record RecentCall(UUID participantId, String name, String number,
            long whenMs, String kind, boolean accepted, boolean missed) {}

    private static final int TETO_RECENTES = 20;
    private static final Deque<RecentCall> RECENTES = new ArrayDeque<>();
    public static final int VIDEO_FRAME_SIZE = 176;
    public static final long VIDEO_FRAME_PERIOD_MS = 200L;

    public static List<RecentCall> recentCalls() {
        // A copy is returned so callers cannot change the log.
        return new ArrayList<>(RECENTES);
    }

    public static void clearRecentCalls() {
        RECENTES.clear();
    }

    public static void recordCall(UUID participantId, String name, String number,
            String kind, boolean accepted, boolean missed) {
        // Entries without a participant are not logged; null name and number become "?" and an
        // empty string.
        if (participantId == null) return;
        RECENTES.addFirst(new RecentCall(participantId, name == null ? "?" : name,
                number == null ? "" : number, System.currentTimeMillis(), kind, accepted, missed));
        // Newest entries go first, so trimming from the end keeps the TETO_RECENTES (20) most
        // recent calls.
        while (RECENTES.size() > TETO_RECENTES) {
            RECENTES.removeLast();
        }
    }

    /**
     * O relógio do aparelho: marca quando uma chamada conecta, quando toca
     * e quanto durou quando termina.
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

        // Qual chamada (callId) eu mesmo encerrei antes de ela conectar.
        static UUID encerradaPorMimId = null;

        // Relógio do toque: marcado no snapshot 'ringing' da mesma chamada.
        static UUID tocandoId = null;
        static long tocandoDesdeMs = 0L;

        /**
         * Called with the last snapshot that was in the call; its state tells whether the call had
         * connected before it ended.
         */
        static void encerrou(CallView morta) {
            UUID eu = meuId();
            List<CallParticipant> gente = morta.participants() == null
                    ? List.of() : morta.participants();
            conectou = "active".equalsIgnoreCase(morta.state());

            // Era eu quem ainda não tinha atendido?
            boolean euTocando = false;
            for (CallParticipant p : gente) {
                // If the local player appears in the roster without having accepted, the call was
                // ringing for me, which marks it as received.
                if (p != null && eu != null && eu.equals(p.playerId())) {
                    euTocando = !p.accepted();
                }
            }
            recebida = euTocando;
            // The mark set by endCall or by the blocked-caller path is consumed here, so it
            // applies to one call only.
            encerreiEu = morta.callId() != null && morta.callId().equals(encerradaPorMimId);
            encerradaPorMimId = null; // a marca é consumida pelo fim de chamada
            boolean perdida = ChamadaRegras.perdida(conectou, euTocando, encerreiEu);

            // Only the first participant other than me is recorded, so a group call produces a
            // single log entry and comQuem names that one person.
            for (CallParticipant p : gente) {
                if (p != null && p.playerId() != null && eu != null && !p.playerId().equals(eu)) {
                    recordCall(p.playerId(), p.name(), p.number(),
                            morta.kind(), conectou, perdida);
                    comQuem = p.name();
                    break;
                }
            }

            fimMs = class_156.method_658();
            // A call that never connected has ativaDesdeMs at 0 and gets duration 0; one active
            // from 5000 to 65000 ms gets 60000.
            duracaoMs = ativaDesdeMs > 0L ? fimMs - ativaDesdeMs : 0L;
            ativaDesdeMs = 0L;
            if (perdida) {
                PocketRinger.registerMissed(comQuem);
            }
        }

        /** Registra quando esta chamada entrou na fase de toque. */
        static void marcarTocando(CallView agora) {
            boolean tocando = agora != null && agora.inCall() && "ringing".equalsIgnoreCase(agora.state());
            if (!tocando) {
                tocandoId = null;
                tocandoDesdeMs = 0L;
            } else if (!Objects.equals(agora.callId(), tocandoId)) {
                tocandoId = agora.callId();
                tocandoDesdeMs = class_156.method_658();
            }
        }

        /** Grava o instante da primeira vez que a chamada é vista 'active'. */
        static void marcarAtiva(CallView agora) {
            boolean ativa = agora != null && agora.inCall() && "active".equalsIgnoreCase(agora.state());
            if (!ativa) {
                ativaId = null;
                return;
            }
            // Only the first active snapshot of a callId stamps the start and resets the voice
            // counters; later active snapshots leave the clock running.
            if (!Objects.equals(agora.callId(), ativaId)) {
                ativaId = agora.callId();
                ativaDesdeMs = class_156.method_658();
                // Conectou: zera a contagem de recepção do canal de voz.
                VoiceStatus.zerarRecepcao();
                CelularMod.LOGGER.info("[Modern Phone][voice] call active; {}", VoiceStatus.resumo());
            }
        }
    }

    /** Quando a chamada atual conectou (ms), ou 0 se ainda não conectou. */
    public static long callActiveSinceMs() {
        return Cronometro.ativaDesdeMs;
    }

    /** Tempo conversado na chamada atual (ms) — 0 enquanto não conecta. */
    public static long callElapsedMs() {
        long inicio = Cronometro.ativaDesdeMs;
        // Clamped at 0 in case the stored start is ahead of the current clock reading.
        return inicio > 0L ? Math.max(0L, class_156.method_658() - inicio) : 0L;
    }

    /** Instante de encerramento da última chamada (ms), ou 0 se nenhuma acabou. */
    public static long lastEndedMs() {
        return Cronometro.fimMs;
    }

    /** Duração conversada da última chamada encerrada (ms) — 0 se não conectou. */
    public static long lastEndedDurationMs() {
        return Cronometro.duracaoMs;
    }

    public static boolean lastEndedConnected() {
        return Cronometro.conectou;
    }

    /** Título do fim da última chamada, decidido por ChamadaRegras. */
    public static String lastEndedTitle() {
        return ChamadaRegras.rotuloDoFim(
                Cronometro.conectou, Cronometro.recebida, Cronometro.encerreiEu);
    }

    /** Instante em que a chamada atual começou a tocar — 0 fora desse estado. */
    public static long callRingingSinceMs() {
        return Cronometro.tocandoDesdeMs;
    }

    /** Com quem foi a última chamada encerrada. */
    public static String lastEndedName() {
        return Cronometro.comQuem;
    }

    /** Estado do vídeo da chamada: quadros recebidos por participante e contadores de envio. */
    private static final class Video {
        static final Map<UUID, String> recebidos = new ConcurrentHashMap<>();
        static final AtomicInteger enviados = new AtomicInteger();
        static final AtomicInteger descartados = new AtomicInteger();
        static final AtomicBoolean codificando = new AtomicBoolean();
        // Eu estou transmitindo meu vídeo?
        static volatile boolean transmitindo = false;

        static void esquecerTudo() {
            recebidos.clear();
            transmitindo = false;
            SelfieCapture.esquecer();
        }
    }

    /** Eu estou com a câmera ligada (transmitindo)? */
    public static boolean isVideoSharingActive() {
        return Video.transmitindo;
    }

    /** Liga/desliga a transmissão de vídeo; desligar também esquece a captura. */
    public static void setVideoSharingActive(boolean active) {
        Video.transmitindo = active;
        if (!active) {
            SelfieCapture.esquecer();
        }
    }

    /** Último quadro codificado da câmera do participante {@code playerId}, ou {@code null}. */
    public static String remoteCameraFrame(UUID playerId) {
        return Video.recebidos.get(playerId);
    }

    public static void clearRemoteFrames() {
        Video.recebidos.clear();
    }

    /** Quadros mandados/descartados na sessão. */
    public static int framesSent() {
        return Video.enviados.get();
    }

    public static int framesDropped() {
        return Video.descartados.get();
    }

    /** Grava o quadro recebido de {@code senderId} na chamada atual {@code callId}; carga vazia limpa. */
    public static void receberQuadroDaCamera(UUID senderId, UUID callId, String base64) {
        if (senderId == null) return;
        // The frame is kept only if it belongs to the call currently shown in the last call
        // snapshot; frames for an old or unknown callId are ignored, so a late packet cannot
        // revive an image after the call ends or changes.
        CallView atual = lastCallSnapshot;
        if (callId == null || atual == null || !atual.inCall() || !callId.equals(atual.callId())) return;
        if (base64 == null || base64.isEmpty()) {
            Video.recebidos.remove(senderId);
        } else {
            Video.recebidos.put(senderId, base64);
        }
    }

    /** Manda um quadro codificado da minha câmera ao servidor. */
    public static void sendCameraFrame(UUID ownerId, UUID callId, String pngBase64) {
        if (ownerId == null || callId == null) return;
        try {
            Plataforma.enviarAoServidor(new CallFramePacket(ownerId, callId,
                    pngBase64 == null ? "" : pngBase64));
        } catch (Throwable ignored) {
            // só este quadro se perde
        }
    }

    /**
     * Codifica o quadro numa thread de fundo e manda: PNG no maior lado de
     * {@link #LADOS_DO_QUADRO} que couber, senão a paleta
     * ({@link VideoRegras#escolherCarga} decide). Sem carga que caiba, o
     * quadro conta como descartado. Só um encode roda por vez; a imagem é
     * sempre fechada aqui.
     */
    public static void sendCameraFrameAsync(UUID ownerId, UUID callId, class_1011 frame) {
        if (frame == null) return;
        // compareAndSet lets only one encode run at a time; a frame that arrives while another is
        // still encoding is closed and dropped here, and it is not counted in descartados.
        if (ownerId == null || callId == null || !Video.codificando.compareAndSet(false, true)) {
            // Sem dono/chamada ou encode anterior ainda em curso: descarta este quadro.
            frame.close();
            return;
        }
        // The encode runs off the calling thread; the finally block below is the only place that
        // closes the frame and clears codificando, so an early return inside the task must stay
        // within the try.
        class_156.method_18349().execute(() -> {
            try {
                // The payload cap here, 30000, matches the sendAction cap; VideoRegras tries the
                // sides in LADOS_DO_QUADRO first and falls back to the palette supplier.
                String carga = VideoRegras.escolherCarga(
                        lado -> noLado(frame, lado), LADOS_DO_QUADRO,
                        () -> paletaDoQuadro(frame), 30000);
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
                frame.close();
                Video.codificando.set(false);
            }
        });
    }

    private static String codificar(class_1011 imagem) throws IOException {
        byte[] bytes = imagem.method_24036(); // PNG em memória
        if (bytes == null || bytes.length == 0) return null;
        return "PNG:" + Base64.getEncoder().encodeToString(bytes);
    }

    /** Lados do quadro tentados em PNG, do maior ao menor. */
    private static final int[] LADOS_DO_QUADRO = { 176, 88, 64, 48 };

    /** Lado do quadro quando vai como paleta. */
    private static final int LADO_PALETA_DO_QUADRO = 32;

    // ---------- Imagens de mensagens ----------
    // Cache dos blobs PNG recebidos e controle dos pedidos ao servidor.

    private static final int TETO_BLOBS = 64;
    private static final long RECHAMADA_MS = 5000L;
    private static final int TETO_PEDIDAS = 512;

    private static String noLado(class_1011 imagem, int lado) {
        try {
            // When the requested side is at least the smaller image dimension, the frame goes
            // unscaled; for example, a 64x64 source asked for 88 or 176 is encoded as 64x64.
            if (lado >= Math.min(imagem.method_4307(), imagem.method_4323())) {
                return codificar(imagem); // o quadro já é pequeno: vai como ele é
            }
            try (class_1011 menor = new class_1011(lado, lado, false)) {
                // The whole source is copied into the square target, so a non-square frame is
                // stretched to lado x lado rather than cropped.
                imagem.method_4300(0, 0, imagem.method_4307(), imagem.method_4323(), menor);
                return codificar(menor);
            }
        } catch (Throwable falha) {
            return null;
        }
    }

    private static String paletaDoQuadro(class_1011 imagem) {
        try {
            try (class_1011 menor = new class_1011(LADO_PALETA_DO_QUADRO, LADO_PALETA_DO_QUADRO, false)) {
                imagem.method_4300(0, 0, imagem.method_4307(), imagem.method_4323(), menor);
                return PaletteEncoder.encode(menor,
                        LADO_PALETA_DO_QUADRO, LADO_PALETA_DO_QUADRO, false);
            }
        } catch (Throwable falha) {
            return null;
        }
    }

    /** Manda um pedaço da música ao servidor. */
    public static void sendSongChunk(UUID ownerId, long songId, int index, int total, byte[] rawMidiSlice) {
        Plataforma.enviarAoServidor(new SongChunkPacket(ownerId, songId, index, total, rawMidiSlice));
    }

    /** Manda o controle de reprodução da minha música (toca/pausa + volume). */
    public static void sendSongControl(UUID ownerId, long songId, String songName, int volume, boolean play) {
        // O nome vai limpo pelo SongEvents.nomeLimpo().
        Plataforma.enviarAoServidor(new SongControlPacket(ownerId, songId, SongEvents.nomeLimpo(songName), volume, play));
    }

    /** Entrega ao SongPlayer uma música recebida de {@code sourceId}. */
    public static void receiveSong(UUID sourceId, String songName, long startTick, int volume, byte[] rawMidiBytes) {
        SongPlayer.receber(sourceId, songName, startTick, volume, rawMidiBytes);
    }

    // LRU dos blobs recebidos, em ordem de acesso.
    private static final Map<UUID, byte[]> BLOBS = new LinkedHashMap<UUID, byte[]>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, byte[]> maisAntiga) {
            return size() > TETO_BLOBS;
        }
    };
    // Quando cada imagem foi pedida pela última vez.
    private static final Map<UUID, Long> PEDIDAS = new HashMap<>();

    public static byte[] blob(UUID imageId) {
        return imageId == null ? null : BLOBS.get(imageId);
    }

    public static void receiveImageBlob(UUID imageId, byte[] png) {
        if (imageId == null || png == null || png.length == 0) return;
        BLOBS.put(imageId, png);
        // Receiving the blob clears the throttle entry, so a later eviction from BLOBS allows an
        // immediate new request.
        PEDIDAS.remove(imageId);
    }

    /** Pede a imagem ao servidor, no máximo uma vez a cada RECHAMADA_MS. */
    public static void requestImage(UUID imageId) {
        DeviceView snap = lastSnapshot;
        if (imageId == null || snap == null || snap.ownerId() == null) return;
        long agora = class_156.method_658();
        Long pedidaEm = PEDIDAS.get(imageId);
        // With a request younger than RECHAMADA_MS, nothing is sent: a request at t=1000 ms blocks
        // repeats until t=6000 ms.
        if (pedidaEm != null && agora - pedidaEm < RECHAMADA_MS) return;
        // Past TETO_PEDIDAS entries the whole throttle table is dropped at once rather than
        // trimmed; afterwards every image may be requested again immediately.
        if (PEDIDAS.size() > TETO_PEDIDAS) {
            PEDIDAS.clear();
        }
        PEDIDAS.put(imageId, agora);
        try {
            Plataforma.enviarAoServidor(new ImageRequestPacket(snap.ownerId(), imageId));
        } catch (Throwable ignored) {
            // pedido perdido; pode ser refeito depois de RECHAMADA_MS
        }
    }

    private static void esquecerImagens() {
        BLOBS.clear();
        PEDIDAS.clear();
    }

    // ---------- Phone contacts (Settings → Contacts) ----------

    public static void searchNumber(UUID ownerId, String number) {
        sendAction(ownerId, "contacts.lookup", number);
    }

    public static void addContact(UUID ownerId, String number, String nickname, String photo) {
        campos(ownerId, "contacts.add", number, nickname, photo);
    }

    public static void editContact(UUID ownerId, String number, String nickname, String photo) {
        campos(ownerId, "contacts.edit", number, nickname, photo);
    }

    public static void removeContact(UUID ownerId, String number) {
        sendAction(ownerId, "contacts.remove", number);
    }

    // ---------- Messenger ----------

    public static void setChatTheme(UUID ownerId, boolean dark) {
        sendAction(ownerId, "chat.theme", dark ? "dark" : "light");
    }

    public static void sendChatPrivateText(UUID ownerId, String number, String text) {
        campos(ownerId, "chat.dm.text", number, text, "");
    }

    public static void sendChatPrivatePhoto(UUID ownerId, String number, String photo, String caption) {
        campos(ownerId, "chat.dm.photo", number, photo, caption);
    }

    public static void sendChatPrivateLocation(UUID ownerId, String number, String caption) {
        campos(ownerId, "chat.dm.location", number, caption, "");
    }

    public static void editChatPrivateMessage(UUID ownerId, String number, UUID messageId, String newText) {
        campos(ownerId, "chat.dm.edit", number, id(messageId), newText);
    }

    public static void reactChatPrivateMessage(UUID ownerId, String number, UUID messageId, String emoji) {
        campos(ownerId, "chat.dm.react", number, id(messageId), emoji);
    }

    public static void deleteChatPrivateMessage(UUID ownerId, String number, UUID messageId) {
        campos(ownerId, "chat.dm.delete", number, id(messageId), "");
    }

    public static void markChatPrivateRead(UUID ownerId, String number) {
        sendAction(ownerId, "chat.dm.read", number);
    }

    public static void createChatGroup(UUID ownerId, String name, String photo, String numbersCsv) {
        campos(ownerId, "chat.group.create", name, photo, numbersCsv);
    }

    public static void sendChatGroupText(UUID ownerId, String groupId, String text) {
        campos(ownerId, "chat.group.text", groupId, text, "");
    }

    public static void sendChatGroupPhoto(UUID ownerId, String groupId, String photo, String caption) {
        campos(ownerId, "chat.group.photo", groupId, photo, caption);
    }

    public static void sendChatGroupLocation(UUID ownerId, String groupId, String caption) {
        campos(ownerId, "chat.group.location", groupId, caption, "");
    }

    public static void editChatGroupMessage(UUID ownerId, String groupId, UUID messageId, String newText) {
        campos(ownerId, "chat.group.edit", groupId, id(messageId), newText);
    }

    public static void reactChatGroupMessage(UUID ownerId, String groupId, UUID messageId, String emoji) {
        campos(ownerId, "chat.group.react", groupId, id(messageId), emoji);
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

    public static void renameChatGroup(UUID ownerId, String groupId, String name) {
        campos(ownerId, "chat.group.rename", groupId, name);
    }

    public static void forwardChatMessage(UUID ownerId, boolean toGroup, String target, UUID messageId) {
        campos(ownerId, toGroup ? "chat.group.forward" : "chat.dm.forward", target, id(messageId));
    }

    public static void requestChatHistory(UUID ownerId, String key, int count) {
        campos(ownerId, "chat.history", key, Integer.toString(count));
    }

    public static void setChatStatusText(UUID ownerId, String text) {
        setChatStatusText(ownerId, text, -1);
    }

    public static void setChatStatusText(UUID ownerId, String text, int backgroundColor) {
        // The colour goes first and the text second; -1 is the value used by the overload without
        // a colour.
        campos(ownerId, "chat.status.text", Integer.toString(backgroundColor), text);
    }

    public static void setChatStatusPhoto(UUID ownerId, String photo, String caption) {
        campos(ownerId, "chat.status.caption", photo, caption, "");
    }

    public static void toggleChatStatusLike(UUID ownerId, UUID statusAuthorId) {
        sendAction(ownerId, "chat.status.like", statusAuthorId.toString());
    }

    public static void markChatStatusViewed(UUID ownerId, UUID statusAuthorId) {
        sendAction(ownerId, "chat.status.view", statusAuthorId.toString());
    }

    public static void replyChatStatus(UUID ownerId, UUID statusAuthorId, String reply) {
        campos(ownerId, "chat.status.reply", id(statusAuthorId), reply, "");
    }

    // ---------- Calls ----------

    public static void startPrivateCall(UUID ownerId, String number) {
        startPrivateCall(ownerId, number, false);
    }

    public static void startPrivateCall(UUID ownerId, String number, boolean video) {
        // The call kind is "video" or "private"; the number is cleaned so a pipe cannot reach the
        // packet.
        Plataforma.enviarAoServidor(new CallStartPacket(ownerId, video ? "video" : "private", limpar(number)));
    }

    public static void startGroupCall(UUID ownerId, String numbersCsv) {
        Plataforma.enviarAoServidor(new CallStartPacket(ownerId, "group", limpar(numbersCsv)));
    }

    public static void acceptCall(UUID ownerId, UUID callId) {
        Plataforma.enviarAoServidor(new CallAcceptPacket(ownerId, callId));
    }

    public static void endCall(UUID ownerId, UUID callId) {
        // Encerrar antes de conectar fica marcado para o rótulo do fim da chamada.
        if (lastCallSnapshot != null && lastCallSnapshot.inCall()
                && Objects.equals(lastCallSnapshot.callId(), callId) && !ativa(lastCallSnapshot)) {
            Cronometro.encerradaPorMimId = callId;
        }
        Plataforma.enviarAoServidor(new CallEndPacket(ownerId, callId));
    }

    public static void setCallMuted(UUID ownerId, UUID callId, boolean muted) {
        Plataforma.enviarAoServidor(new CallMutePacket(ownerId, callId, muted));
    }

    // ---------- Social ----------

    public static void createSocialAccount(UUID ownerId, String username, String photo) {
        campos(ownerId, "social.account", username, photo, "");
    }

    public static void createSocialAccount(UUID ownerId, String username, String photo, String bio) {
        campos(ownerId, "social.account", username, photo, bio);
    }

    public static void editSocialProfile(UUID ownerId, String bio, String photo) {
        campos(ownerId, "social.profile.edit", bio, photo);
    }

    public static void createSocialPost(UUID ownerId, String title, String text, String photo) {
        campos(ownerId, "social.post", title, text, photo);
    }

    public static void deleteSocialPost(UUID ownerId, UUID postId) {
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

    public static void commentSocial(UUID ownerId, UUID postId, String text) {
        campos(ownerId, "social.comment", id(postId), text);
    }

    public static void followSocial(UUID ownerId, String username) {
        campos(ownerId, "social.follow", username);
    }

    public static void sendSocialDm(UUID ownerId, String recipient, String text) {
        campos(ownerId, "social.dm", recipient, text);
    }

    // ---------- Camera + gallery ----------

    public static void capturePhoto(UUID ownerId, String title, String caption) {
        capturePhoto(ownerId, title, caption, "", "back");
    }

    public static void capturePhoto(UUID ownerId, String title, String caption, String pixels, String side) {
        campos(ownerId, "camera.shot", title, caption, pixels, side);
    }

    public static void organizePhoto(UUID ownerId, UUID photoId, String title, String album, String caption) {
        campos(ownerId, "gallery.organize", id(photoId), title, album, caption);
    }

    public static void deletePhoto(UUID ownerId, UUID photoId) {
        sendAction(ownerId, "gallery.delete", photoId.toString());
    }

    public static void deletePhotos(UUID ownerId, Collection<UUID> photoIds) {
        // An empty collection sends nothing; ids are joined with pipes and need no cleaning since
        // UUID text has none.
        if (photoIds.isEmpty()) return;
        sendAction(ownerId, "gallery.delete.many",
                photoIds.stream().map(UUID::toString).collect(Collectors.joining("|")));
    }

    public static void sharePhotoChat(UUID ownerId, UUID photoId, String number) {
        campos(ownerId, "gallery.share.chat", id(photoId), number);
    }

    public static void sharePhotoSocial(UUID ownerId, UUID photoId) {
        sendAction(ownerId, "gallery.share.social", photoId.toString());
    }

    // ---------- Notes ----------

    public static void createNote(UUID ownerId, String title, String body, String tasks, String reminder, int color,
            boolean pinned) {
        campos(ownerId, "notes.create", title, body, tasks, reminder, String.valueOf(color), pinned ? "1" : "0");
    }

    public static void editNote(UUID ownerId, UUID noteId, String title, String body, String tasks, String reminder,
            int color, boolean pinned) {
        campos(ownerId, "notes.edit", id(noteId), title, body, tasks, reminder, String.valueOf(color),
                pinned ? "1" : "0");
    }

    public static void deleteNote(UUID ownerId, UUID noteId) {
        sendAction(ownerId, "notes.delete", noteId.toString());
    }

    public static void noteToBook(UUID ownerId, UUID noteId) {
        sendAction(ownerId, "notes.book", noteId.toString());
    }

    // ---------- Global Chat (Phone → Chat) ----------

    public static void sendGlobalChat(UUID ownerId, String text) {
        sendAction(ownerId, "legacy.chat.send", text);
    }

    // ---------- Games + paint ----------

    public static void registrarPartidaDeTetris(UUID ownerId, int points, int lines) {
        campos(ownerId, "games.tetris.score", Integer.toString(points), Integer.toString(lines));
    }

    public static void savePaint(UUID ownerId, String title, String pixels) {
        campos(ownerId, "paint.save", title, pixels);
    }

    public static void exportPaintPhoto(UUID ownerId) {
        sendAction(ownerId, "paint.export", "");
    }

    public static void sharePaintChat(UUID ownerId, String number) {
        sendAction(ownerId, "paint.share.chat", number);
    }

    public static void sharePaintSocial(UUID ownerId) {
        sendAction(ownerId, "paint.share.social", "");
    }

    public static void paintToFrame(UUID ownerId, String colorsBase64) {
        sendAction(ownerId, "paint.frame", colorsBase64);
    }
}
