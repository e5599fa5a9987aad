/*
 * Server entry point for the phone mod. Class initialization reflects over a fixed list of data
 * and packet types and reads each one's static codec field, logging the types that expose none.
 * registrarComandos builds the Brigadier /phone tree. The root, stats, calls and testvoice
 * commands read the current voice backend from AudioBridges, and calls and testvoice work only
 * when it is the SvcAudioBridge. The bot and reset commands change shared server state through
 * DeviceStore and CallCoordinator. Replies go through two helpers that differ only in the boolean
 * they pass to the source.
 */
package fab.celular;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import fab.celular.calls.AudioBridge;
import fab.celular.calls.AudioBridges;
import fab.celular.calls.CallCoordinator;
import fab.celular.calls.svc.SvcAudioBridge;
import fab.celular.data.ContactView;
import fab.celular.data.DeviceView;
import fab.celular.data.Numbers;
import fab.celular.data.SearchResult;
import fab.celular.data.UserProfile;
import fab.celular.data.calls.CallParticipant;
import fab.celular.data.calls.CallView;
import fab.celular.data.chat.ChatMessage;
import fab.celular.data.chat.GroupView;
import fab.celular.data.chat.MessagesView;
import fab.celular.data.chat.StatusPost;
import fab.celular.data.chat.ThreadView;
import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.data.gallery.GalleryView;
import fab.celular.data.games.TetrisStats;
import fab.celular.data.games.chess.ChessGameView;
import fab.celular.data.games.chess.ChessView;
import fab.celular.data.legacychat.LegacyChatMessage;
import fab.celular.data.legacychat.LegacyChatView;
import fab.celular.data.notes.NoteEntry;
import fab.celular.data.notes.NotesView;
import fab.celular.data.paint.PaintCanvas;
import fab.celular.data.paint.PaintView;
import fab.celular.data.social.SocialComment;
import fab.celular.data.social.SocialDm;
import fab.celular.data.social.SocialDmThread;
import fab.celular.data.social.SocialPost;
import fab.celular.data.social.SocialProfile;
import fab.celular.data.social.SocialView;
import fab.celular.net.ActionPacket;
import fab.celular.net.CallAcceptPacket;
import fab.celular.net.CallEndPacket;
import fab.celular.net.CallFramePacket;
import fab.celular.net.CallStartPacket;
import fab.celular.net.CallSyncPacket;
import fab.celular.net.DeviceSyncPacket;
import fab.celular.net.NoticePacket;
import fab.celular.net.OpenDevicePacket;
import fab.celular.net.PinResultPacket;
import fab.celular.net.SongBroadcastPacket;
import fab.celular.net.SongChunkPacket;
import fab.celular.net.SongControlPacket;
import fab.celular.net.SyncRequestPacket;
import fab.celular.plataforma.Plataforma;
import fab.celular.store.DeviceStore;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Ponto de entrada do Modern Phone no servidor.
 *
 * <p>Pré-carrega os tipos de rede, registra os comandos {@code /phone} via Brigadier e
 * delega à {@link Plataforma} o que depende do loader.
 */
public final class CelularMod {

    public static final String MODID = "celular";
    public static final Logger LOGGER = LogUtils.getLogger();

    private CelularMod() {
    }

    /** Versão do mod, informada pela plataforma. */
    public static String versao() {
        return Plataforma.versaoDoMod();
    }

    /** Todos os tipos de rede, pré-carregados por {@link #aquecer} na carga da classe. */
    private static final List<Class<?>> TIPOS_DE_REDE = List.of(
            CallParticipant.class, CallView.class, DeviceView.class, ContactView.class, SearchResult.class,
            MessagesView.class, ThreadView.class, GroupView.class, ChatMessage.class, StatusPost.class,
            SocialView.class, SocialProfile.class, SocialPost.class, SocialComment.class,
            SocialDmThread.class, SocialDm.class, GalleryView.class, GalleryPhoto.class, NotesView.class,
            NoteEntry.class, ChessGameView.class, ChessView.class, LegacyChatView.class,
            LegacyChatMessage.class, TetrisStats.class, PaintView.class, PaintCanvas.class,
            DeviceSyncPacket.class, CallSyncPacket.class, ActionPacket.class, CallStartPacket.class,
            CallAcceptPacket.class, CallEndPacket.class, CallFramePacket.class, SongChunkPacket.class,
            SongControlPacket.class, SongBroadcastPacket.class, OpenDevicePacket.class,
            SyncRequestPacket.class, PinResultPacket.class, NoticePacket.class);

    /** Linhas mostradas por {@code /phone help}. */
    private static final String[] AJUDA = {
            "[Modern Phone] Commands: /phone | version | help | stats | calls | testvoice | reset",
            "Call HUD: O=answer K=decline M=mute",
            "In the phone: ESC=close H=home C=control center  Quick: S=Set M=Mus K=Calc P=Cont L=Gal",
            "Camera: SPACE=take photo F=flip G=grid T=timer X=filter",
            "Calculator: 0-9 .+-*/=  Enter/Esc/Backspace  C=copy"
    };

    /** Duração do tom de teste. */
    private static final int TOM_DE_TESTE_MS = 2000;

    static {
        // Lê o codec de cada tipo, avisando no log quando falta.
        for (Class<?> tipo : TIPOS_DE_REDE) {
            // Static initializers run in textual order, so LOGGER and TIPOS_DE_REDE, declared
            // above, are already set when this loop runs.
            aquecer(tipo);
        }
    }

    /**
     * Resolve o {@code STREAM_CODEC} (ou, na falta dele, o {@code TYPE}) por reflexão,
     * avisando no log quando o tipo não expõe nenhum dos dois.
     */
    private static void aquecer(Class<?> tipo) {
        // STREAM_CODEC is tried first; when it is present and non-null, TYPE is never read, and
        // only a type lacking both produces the warning.
        Object codec = lerEstatico(tipo, "STREAM_CODEC");
        if (codec != null) {
            return;
        }
        if (lerEstatico(tipo, "TYPE") == null) {
            LOGGER.warn("[Modern Phone] preload: {} exposed neither STREAM_CODEC nor TYPE", tipo.getSimpleName());
        }
    }

    /** Lê um campo estático pelo nome, devolvendo {@code null} se ausente. */
    private static Object lerEstatico(Class<?> tipo, String campo) {
        try {
            // getDeclaredField sees only fields declared on this exact class, not inherited ones,
            // and reading with a null receiver works only for static fields.
            Field f = tipo.getDeclaredField(campo);
            // Reading a static field by reflection forces the type's class initialization now
            // rather than at its first use.
            return f.get(null);
        } catch (NoSuchFieldException semCampo) {
            // A missing field is an expected case here, because the caller falls back to TYPE, so
            // it is not logged.
            return null;
        } catch (Throwable falha) {
            // Any other failure, such as an access error on a non-public field or an error thrown
            // by the type's initializer, is logged and then treated like a missing field, so one
            // bad type never stops the preload loop.
            LOGGER.warn("[Modern Phone] preload of {} failed: {}", tipo.getSimpleName(), falha.toString());
            return null;
        }
    }

    /**
     * Calling this static method initializes the class, so the codec preload in the static block
     * has already run by the time the log line is written.
     */
    public static void montar() {
        LOGGER.info("Modern Phone core loaded with server-authoritative phone state.");
    }

    // ===== Registro Brigadier =====

    /**
     * Registra {@code /phone} e seus subcomandos, todos restritos a operadores (nível 2).
     */
    public static void registrarComandos(CommandDispatcher<class_2168> despachante) {
        // The requirement on the root node also guards every child added with then, because
        // Brigadier parsing never descends into a node the source cannot use.
        despachante.register(class_2170.<class_2168>method_9247("phone")
                .requires(quem -> quem.method_9259(2))
                .executes(ctx -> {
                    AudioBridge voz = AudioBridges.backend();
                    String estado = voz.available() ? "online" : "missing";
                    // With no SVC bridge the count is 0, so the status can read missing together
                    // with activeGroups=0.
                    int grupos = gruposAtivos(voz);
                    responder(ctx.getSource(), "[Modern Phone] SVC=" + estado
                            + " activeGroups=" + grupos + ". Use /phone version/help.");
                    // Returning 1 reports success to Brigadier; testvoice below returns 0 when it
                    // does nothing.
                    return 1;
                })
                .then(ramoVersao())
                .then(ramoAjuda())
                .then(ramoEstatisticas())
                .then(ramoChamadas())
                .then(ramoTomDeVoz())
                .then(ramoBot())
                .then(ramoReset()));
    }

    /** Grupos ativos vistos pela ponte, quando é o backend SVC; zero caso contrário. */
    private static int gruposAtivos(AudioBridge voz) {
        // Only the SVC bridge exposes a group count, so any other backend reports zero.
        if (voz instanceof SvcAudioBridge svc) {
            return svc.activeGroupCount();
        }
        return 0;
    }

    /**
     * Plain reply: passes false where anunciar passes true.
     */
    private static void responder(class_2168 destino, String texto) {
        destino.method_9226(() -> class_2561.method_43470(texto), false);
    }

    /** Resposta que também é transmitida aos operadores. */
    private static void anunciar(class_2168 destino, String texto) {
        destino.method_9226(() -> class_2561.method_43470(texto), true);
    }

    private static LiteralArgumentBuilder<class_2168> ramoVersao() {
        return class_2170.<class_2168>method_9247("version").executes(ctx -> {
            // The mod version comes from Plataforma on each call, while the voice chat version in
            // the text is fixed.
            responder(ctx.getSource(), "[Modern Phone] v" + versao() + " — "
                    + Plataforma.alvo() + " + Simple Voice Chat 2.6.x");
            return 1;
        });
    }

    private static LiteralArgumentBuilder<class_2168> ramoAjuda() {
        return class_2170.<class_2168>method_9247("help").executes(ctx -> {
            // Each entry of AJUDA is sent as its own reply, in array order.
            for (String linha : AJUDA) {
                responder(ctx.getSource(), linha);
            }
            return 1;
        });
    }

    private static LiteralArgumentBuilder<class_2168> ramoEstatisticas() {
        return class_2170.<class_2168>method_9247("stats").executes(ctx -> {
            MinecraftServer servidor = ctx.getSource().method_9211();
            AudioBridge voz = AudioBridges.backend();
            responder(ctx.getSource(), "[Modern Phone] online=" + servidor.method_3760().method_14574()
                    + " activeGroups=" + gruposAtivos(voz)
                    + " svc=" + (voz.available() ? "ok" : "missing"));
            return 1;
        });
    }

    private static LiteralArgumentBuilder<class_2168> ramoChamadas() {
        return class_2170.<class_2168>method_9247("calls").executes(ctx -> {
            class_2168 fonte = ctx.getSource();
            AudioBridge voz = AudioBridges.backend();
            // Any backend other than SvcAudioBridge gets the not-active reply, even if it reports
            // itself available, and the command still returns success.
            if (!(voz instanceof SvcAudioBridge svc)) {
                responder(fonte, "[Modern Phone] SVC backend not active.");
                return 1;
            }
            Set<UUID> chamadas = svc.activeCallIds();
            if (chamadas.isEmpty()) {
                responder(fonte, "[Modern Phone] No active calls.");
                return 1;
            }
            responder(fonte, "[Modern Phone] " + chamadas.size() + " active call(s):");
            for (UUID chamada : chamadas) {
                Set<UUID> participantes = svc.participantsOf(chamada);
                // A UUID string is always 36 characters long, so substring(0, 8) cannot fail and
                // shows the first hex group as a short call id.
                responder(fonte, "  • " + chamada.toString().substring(0, 8) + " ("
                        + participantes.size() + "): " + nomesDe(fonte.method_9211(), svc, participantes));
            }
            return 1;
        });
    }

    /** Resolve os nomes dos participantes a partir da lista de jogadores do servidor. */
    private static String nomesDe(MinecraftServer servidor, SvcAudioBridge svc, Set<UUID> participantes) {
        StringBuilder lista = new StringBuilder();
        for (UUID id : participantes) {
            class_3222 jogador = servidor.method_3760().method_14602(id);
            // A participant without a matching player falls back to the first 8 characters of the
            // UUID, as for call ids.
            String nome = jogador != null ? jogador.method_7334().getName() : id.toString().substring(0, 8);
            // Example: an online player and an absent muted participant render as "<name>, <8 hex
            // chars>[muted]".
            if (svc.isMuted(id)) {
                nome += "[muted]";
            }
            // The separator goes before every entry except the first, so an empty set yields an
            // empty string and there is no trailing comma.
            if (lista.length() > 0) {
                lista.append(", ");
            }
            lista.append(nome);
        }
        return lista.toString();
    }

    /**
     * Toca um tom de teste por {@value TOM_DE_TESTE_MS} ms pela voz do próprio executor,
     * quando ele está numa chamada ativa.
     */
    private static LiteralArgumentBuilder<class_2168> ramoTomDeVoz() {
        return class_2170.<class_2168>method_9247("testvoice").executes(ctx -> {
            class_2168 fonte = ctx.getSource();
            class_3222 jogador = fonte.method_9207();
            AudioBridge voz = AudioBridges.backend();
            if (!(voz instanceof SvcAudioBridge svc)) {
                responder(fonte, "[Modern Phone] No Simple Voice Chat on the server: no voice path to test.");
                return 0;
            }
            // tomDeTeste reports how many packets it sent; zero or less is taken to mean the
            // executor is not in an active call.
            int pacotes = svc.tomDeTeste(jogador.method_5667(), TOM_DE_TESTE_MS);
            if (pacotes <= 0) {
                responder(fonte, "[Modern Phone] Join an ACTIVE call before testing voice.");
                return 0;
            }
            // The mute check only adds a warning after the tone has already been handed to the
            // bridge, and the command still returns success.
            if (svc.isMuted(jogador.method_5667())) {
                responder(fonte, "[Modern Phone] Warning: you are muted on the call — the tone will not be sent.");
            }
            // Integer division: 2000 ms shows as 2 s, while a value such as 1500 would show as 1
            // s.
            responder(fonte, "[Modern Phone] Test tone: " + pacotes
                    + " packets of 20 ms sent through your voice (440 Hz, " + (TOM_DE_TESTE_MS / 1000) + " s).");
            return 1;
        });
    }

    /** {@code /phone bot <nome>} — cria um bot no servidor com número novo. */
    private static LiteralArgumentBuilder<class_2168> ramoBot() {
        // StringArgumentType.word() accepts a single unquoted token, so a bot name cannot contain
        // spaces.
        return class_2170.<class_2168>method_9247("bot")
                .then(class_2170.method_9244("name", StringArgumentType.word())
                        .executes(ctx -> {
                            class_3222 jogador = ctx.getSource().method_9207();
                            String nome = StringArgumentType.getString(ctx, "name");
                            DeviceStore dados = DeviceStore.get(jogador.field_13995);
                            long momento = jogador.method_51469().method_8510();
                            UserProfile bot = dados.createBot(nome, momento);
                            // The snapshot is taken after createBot, so the packet sent to the
                            // executor already includes the store change.
                            Plataforma.enviarAoJogador(jogador,
                                    new DeviceSyncPacket(dados.snapshotFor(jogador)));
                            // anunciar is used here and in reset because these commands change
                            // server state, unlike the read-only ones that use responder.
                            anunciar(ctx.getSource(), "[Modern Phone] Bot '" + nome
                                    + "' created with number " + Numbers.formatar(bot.phoneNumber())
                                    + " — add it to your contacts and send it a message; it replies automatically.");
                            return 1;
                        }));
    }

    /** {@code /phone reset} — limpa todas as chamadas ativas do servidor. */
    private static LiteralArgumentBuilder<class_2168> ramoReset() {
        return class_2170.<class_2168>method_9247("reset").executes(ctx -> {
            // The whole reset is handed to CallCoordinator with the server, and the announcement
            // is sent however many calls were cleared.
            CallCoordinator.resetar(ctx.getSource().method_9211());
            anunciar(ctx.getSource(), "[Modern Phone] All active calls cleared.");
            return 1;
        });
    }
}
