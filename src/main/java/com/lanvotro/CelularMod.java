/*
 * Sets up the mod's shared entry point: its mod id, its logger, the mod version and the op-only
 * /phone command tree. When the class is first initialized, every network type in the list is
 * warmed up by reading a static field reflectively, and a type that fails only produces a log
 * warning. Each subcommand looks up the voice backend through AudioBridges.backend() when it runs.
 * Call listing, mute flags and the test tone work only when that backend is an SvcAudioBridge. The
 * bot and reset subcommands change DeviceStore and CallCoordinator state and announce the result
 * to other ops.
 */
package com.lanvotro;

import com.lanvotro.calls.AudioBridge;
import com.lanvotro.calls.AudioBridges;
import com.lanvotro.calls.CallCoordinator;
import com.lanvotro.calls.svc.SvcAudioBridge;
import com.lanvotro.data.ContactView;
import com.lanvotro.data.DeviceView;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.SearchResult;
import com.lanvotro.data.UserProfile;
import com.lanvotro.data.calls.CallParticipant;
import com.lanvotro.data.calls.CallView;
import com.lanvotro.data.chat.ChatMessage;
import com.lanvotro.data.chat.GroupView;
import com.lanvotro.data.chat.MessagesView;
import com.lanvotro.data.chat.StatusPost;
import com.lanvotro.data.chat.ThreadView;
import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.data.gallery.GalleryView;
import com.lanvotro.data.games.TetrisStats;
import com.lanvotro.data.games.chess.ChessGameView;
import com.lanvotro.data.games.chess.ChessView;
import com.lanvotro.data.legacychat.LegacyChatMessage;
import com.lanvotro.data.legacychat.LegacyChatView;
import com.lanvotro.data.notes.NoteEntry;
import com.lanvotro.data.notes.NotesView;
import com.lanvotro.data.paint.PaintCanvas;
import com.lanvotro.data.paint.PaintView;
import com.lanvotro.data.social.SocialComment;
import com.lanvotro.data.social.SocialDm;
import com.lanvotro.data.social.SocialDmThread;
import com.lanvotro.data.social.SocialPost;
import com.lanvotro.data.social.SocialProfile;
import com.lanvotro.data.social.SocialView;
import com.lanvotro.net.ActionPacket;
import com.lanvotro.net.CallAcceptPacket;
import com.lanvotro.net.CallEndPacket;
import com.lanvotro.net.CallFramePacket;
import com.lanvotro.net.CallStartPacket;
import com.lanvotro.net.CallSyncPacket;
import com.lanvotro.net.DeviceSyncPacket;
import com.lanvotro.net.NoticePacket;
import com.lanvotro.net.OpenDevicePacket;
import com.lanvotro.net.PinResultPacket;
import com.lanvotro.net.SongBroadcastPacket;
import com.lanvotro.net.SongChunkPacket;
import com.lanvotro.net.SongControlPacket;
import com.lanvotro.net.SyncRequestPacket;
import com.lanvotro.plataforma.Plataforma;
import com.lanvotro.store.DeviceStore;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class CelularMod {
  public static final String MODID = "celular";
  /**
   * Static fields initialize in textual order, so LOGGER must stay above the static block;
   * otherwise aquecer would hit a null logger and the warning call inside the catch would throw.
   */
  public static final Logger LOGGER = LogUtils.getLogger();

  private CelularMod() {}

  /** Versão atual do mod, informada pela plataforma. */
  public static String versao() {
    // Asks the platform on every call, with no caching here.
    return Plataforma.versaoDoMod();
  }

  /* Tipos trafegados pela rede — enumerados uma vez e aquecidos no carregamento desta classe. */
  private static final List<Class<?>> TIPOS_DE_REDE =
      List.of(
          CallParticipant.class,
          CallView.class,
          DeviceView.class,
          ContactView.class,
          SearchResult.class,
          MessagesView.class,
          ThreadView.class,
          GroupView.class,
          ChatMessage.class,
          StatusPost.class,
          SocialView.class,
          SocialProfile.class,
          SocialPost.class,
          SocialComment.class,
          SocialDmThread.class,
          SocialDm.class,
          GalleryView.class,
          GalleryPhoto.class,
          NotesView.class,
          NoteEntry.class,
          ChessGameView.class,
          ChessView.class,
          LegacyChatView.class,
          LegacyChatMessage.class,
          TetrisStats.class,
          PaintView.class,
          PaintCanvas.class,
          // payloads
          DeviceSyncPacket.class,
          CallSyncPacket.class,
          ActionPacket.class,
          CallStartPacket.class,
          CallAcceptPacket.class,
          CallEndPacket.class,
          CallFramePacket.class,
          SongChunkPacket.class,
          SongControlPacket.class,
          SongBroadcastPacket.class,
          OpenDevicePacket.class,
          SyncRequestPacket.class,
          PinResultPacket.class,
          NoticePacket.class);

  static {
    // Runs once, when the class is initialized, for example on the first call to montar or
    // registrarComandos; TIPOS_DE_REDE is declared above, so it is already built and is walked in
    // list order.
    for (final Class<?> tipo : TIPOS_DE_REDE) {
      aquecer(tipo);
    }
  }

  /* Força a inicialização de cada tipo de rede lendo seu STREAM_CODEC (ou, na falta dele, TYPE).
  Falhas viram um aviso no log em vez de derrubar o carregamento; tipos sem nenhum dos dois
  campos também são avisados. */
  private static void aquecer(final Class<?> tipo) {
    // Reflectively reading a static field initializes its declaring class, so this read alone runs
    // the type's static initializer.
    final Object codec = lerEstatico(tipo, "STREAM_CODEC");
    // A missing STREAM_CODEC, a null one, or one whose read failed all fall through to TYPE, so a
    // single type can log more than one warning.
    if (codec != null) return; // caminho feliz: tipo com STREAM_CODEC direto
    if (lerEstatico(tipo, "TYPE") != null) return;
    // Only reached when neither field gave a non-null value.
    LOGGER.warn("[Modern Phone] preload: {} exposed neither STREAM_CODEC nor TYPE", tipo.getSimpleName());
  }

  /** Lê um campo estático por nome; retorna {@code null} se ele não existir ou se a leitura falhar (logando a falha). */
  private static Object lerEstatico(final Class<?> tipo, final String campo) {
    try {
      // getDeclaredField sees only fields declared on this exact class, not inherited ones; a
      // field that cannot be accessed ends in the Throwable branch below.
      final Field f = tipo.getDeclaredField(campo);
      return f.get(null);
    } catch (final NoSuchFieldException semCampo) {
      // An absent field is an expected case and is not logged; the caller decides whether to warn.
      return null;
    } catch (final Throwable falha) {
      // Catching Throwable also covers errors raised by the type's own static initializer, so one
      // broken type does not stop CelularMod from loading.
      LOGGER.warn("[Modern Phone] preload of {} failed: {}", tipo.getSimpleName(), falha.toString());
      return null;
    }
  }

  public static void montar() {
    // The log line is its only effect, but calling it also forces the static warm-up above if it
    // has not run yet.
    LOGGER.info("Modern Phone core loaded with server-authoritative phone state.");
  }

  /**
   * Registra o comando {@code /phone}, restrito a op (permission 2).
   *
   * <p>Subcomandos:
   *
   * <ul>
   *   <li>{@code /phone} — estado do backend de voz + dica para {@code version}/{@code help}.
   *   <li>{@code /phone version} — versão do mod + plataforma + backend de voz.
   *   <li>{@code /phone help} — atalhos de teclado do telefone (mensagem multi-linha).
   *   <li>{@code /phone stats} — jogadores online + grupos de voz ativos.
   *   <li>{@code /phone calls} — chamadas ativas e seus participantes.
   *   <li>{@code /phone testvoice} — tom de teste pela voz do jogador numa chamada ativa.
   *   <li>{@code /phone bot <nome>} — cria um contato-bot que responde mensagens automaticamente.
   *   <li>{@code /phone reset} — limpa as chamadas ativas do servidor.
   * </ul>
   */
  public static void registrarComandos(final CommandDispatcher<CommandSourceStack> despachante) {
    // The permission check sits on the root literal, so all child branches are unreachable without
    // level 2.
    despachante.register(
        Commands.literal("phone")
            .requires(quem -> quem.hasPermission(2))
            .executes(
                ctx -> {
                  final var voz = AudioBridges.backend();
                  // Status comes from the live backend on each run; the root command always
                  // returns 1, even when the backend is missing.
                  final String estado = voz.available() ? "online" : "missing";
                  final var grupos = gruposAtivos(voz);
                  responder(
                      ctx.getSource(),
                      "[Modern Phone] SVC="
                          + estado
                          + " activeGroups="
                          + grupos
                          + ". Use /phone version/help.");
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

  /* Helpers compartilhados entre subcomandos -------------------------------------------------

  Encapsulam o `sendSuccess` em duas formas: "local" (sem broadcast para ops) e "broadcast". */
  private static int gruposAtivos(final AudioBridge voz) {
    // Non-SVC backends report 0, so a 0 cannot tell "no groups" apart from "no SVC backend".
    if (voz instanceof SvcAudioBridge svc) return svc.activeGroupCount();
    return 0;
  }

  private static void responder(final CommandSourceStack destino, final String texto) {
    // Passing false shows the reply only to the sender; anunciar passes true so other ops see it
    // too.
    destino.sendSuccess(() -> Component.literal(texto), false);
  }

  /* `/phone version` -------------------------------------------------------------------------*/
  private static LiteralArgumentBuilder<CommandSourceStack> ramoVersao() {
    return Commands.literal("version")
        .executes(
            ctx -> {
              // The voice-chat part of the text is fixed and is not read from the detected
              // backend.
              responder(
                  ctx.getSource(),
                  "[Modern Phone] v"
                      + versao()
                      + " — "
                      + Plataforma.alvo()
                      + " + Simple Voice Chat 2.6.x");
              return 1;
            });
  }

  /* `/phone help` ----------------------------------------------------------------------------*/
  /* Atalhos de teclado do telefone, emitidos linha a linha no chat. */
  private static final String[] AJUDA = {
    "[Modern Phone] Commands: /phone | version | help | stats | calls | testvoice | reset",
    "Call HUD: O=answer K=decline M=mute",
    "In the phone: ESC=close H=home C=control center  Quick: S=Set M=Mus K=Calc P=Cont L=Gal",
    "Camera: SPACE=take photo F=flip G=grid T=timer X=filter",
    "Calculator: 0-9 .+-*/=  Enter/Esc/Backspace  C=copy",
  };

  private static LiteralArgumentBuilder<CommandSourceStack> ramoAjuda() {
    return Commands.literal("help")
        .executes(
            ctx -> {
              // One sendSuccess per line keeps each entry on its own chat line.
              for (final String linha : AJUDA) {
                responder(ctx.getSource(), linha);
              }
              return 1;
            });
  }

  /* `/phone stats` ---------------------------------------------------------------------------*/
  private static LiteralArgumentBuilder<CommandSourceStack> ramoEstatisticas() {
    return Commands.literal("stats")
        .executes(
            ctx -> {
              final MinecraftServer servidor = ctx.getSource().getServer();
              final AudioBridge voz = AudioBridges.backend();
              // Counts players currently on the server's player list.
              final var online = servidor.getPlayerList().getPlayerCount();
              final var chamadas = gruposAtivos(voz);
              responder(
                  ctx.getSource(),
                  "[Modern Phone] online="
                      + online
                      + " activeGroups="
                      + chamadas
                      + " svc="
                      + (voz.available() ? "ok" : "missing"));
              return 1;
            });
  }

  /* `/phone calls` ---------------------------------------------------------------------------*/
  private static LiteralArgumentBuilder<CommandSourceStack> ramoChamadas() {
    return Commands.literal("calls")
        .executes(
            ctx -> {
              final CommandSourceStack fonte = ctx.getSource();
              final AudioBridge ponte = AudioBridges.backend();
              if (ponte instanceof SvcAudioBridge svc) {
                // Listing order follows the iteration order of the set returned by the backend.
                final Set<UUID> chamadas = svc.activeCallIds();
                if (chamadas.isEmpty()) {
                  responder(fonte, "[Modern Phone] No active calls.");
                  return 1;
                }
                // With two calls this prints a header "2 active call(s):" followed by one bullet
                // per call.
                responder(fonte, "[Modern Phone] " + chamadas.size() + " active call(s):");
                for (final UUID chamada : chamadas) {
                  final var participantes = svc.participantsOf(chamada);
                  responder(
                      fonte,
                      "  • "
                          + chamada.toString().substring(0, 8)
                          + " ("
                          + participantes.size()
                          + "): "
                          + nomesDe(fonte.getServer(), svc, participantes));
                }
                return 1;
              }
              // Sem backend SVC: não há participantes a listar.
              responder(fonte, "[Modern Phone] SVC backend not active.");
              return 1;
            });
  }

  private static String nomesDe(
      final MinecraftServer servidor, final SvcAudioBridge svc, final Set<UUID> participantes) {
    final StringBuilder lista = new StringBuilder();
    for (final UUID id : participantes) {
      final var jogador = servidor.getPlayerList().getPlayer(id);
      // A participant who is not online on this server is shown by the same 8-character id prefix.
      String nome = jogador != null ? jogador.getGameProfile().getName() : id.toString().substring(0, 8);
      // The tag is appended with no space, e.g. "Steve[muted]".
      if (svc.isMuted(id)) nome += "[muted]";
      // A separator is added only before entries after the first, giving "Alex, Steve[muted]"; an
      // empty set yields an empty string.
      if (lista.length() > 0) lista.append(", ");
      lista.append(nome);
    }
    return lista.toString();
  }

  /* `/phone testvoice` -----------------------------------------------------------------------*/
  /* Envia um tom de teste pela voz do jogador; só funciona dentro de uma chamada ativa. */
  private static final int TOM_DE_TESTE_MS = 2000;

  private static LiteralArgumentBuilder<CommandSourceStack> ramoTomDeVoz() {
    return Commands.literal("testvoice")
        .executes(
            ctx -> {
              final CommandSourceStack fonte = ctx.getSource();
              // Throws a command error when run from the console or a command block, because a
              // player is needed to pick the voice to test.
              final ServerPlayer jogador = fonte.getPlayerOrException();
              final AudioBridge ponte = AudioBridges.backend();
              if (ponte instanceof SvcAudioBridge svc) {
                final int pacotes = svc.tomDeTeste(jogador.getUUID(), TOM_DE_TESTE_MS);
                // The backend's packet count doubles as the "in an active call" check; zero or
                // less returns 0, which marks the command as failed.
                if (pacotes <= 0) {
                  responder(fonte, "[Modern Phone] Join an ACTIVE call before testing voice.");
                  return 0;
                }
                // Checked after the tone is queued and only warns; the command still succeeds with
                // the packet count.
                if (svc.isMuted(jogador.getUUID())) {
                  responder(fonte, "[Modern Phone] Warning: you are muted on the call — the tone will not be sent.");
                }
                responder(
                    fonte,
                    "[Modern Phone] Test tone: "
                        + pacotes
                        + " packets of 20 ms sent through your voice (440 Hz, 2 s).");
                return 1;
              }
              // Any backend other than SvcAudioBridge has no voice path here, so the command
              // returns 0.
              responder(fonte, "[Modern Phone] No Simple Voice Chat on the server: no voice path to test.");
              return 0;
            });
  }

  /* `/phone bot <nome>` -----------------------------------------------------------------------

  Cria um contato-bot e reenvia o estado do aparelho ao jogador que executou o comando. */
  private static LiteralArgumentBuilder<CommandSourceStack> ramoBot() {
    return Commands.literal("bot")
        .then(
            Commands.argument("name", StringArgumentType.word())
                .executes(
                    ctx -> {
                      final var jogador =
                          ctx.getSource().getPlayerOrException();
                      final String nome = StringArgumentType.getString(ctx, "name");
                      final var dados = DeviceStore.get(jogador.server);
                      // The current game time of the executing player's level is passed with the
                      // name.
                      final UserProfile bot = dados.createBot(nome, jogador.serverLevel().getGameTime());
                      // Only the executing player receives the fresh snapshot, so the new bot
                      // shows on their phone right away.
                      Plataforma.enviarAoJogador(
                          jogador, new DeviceSyncPacket(dados.snapshotFor(jogador)));
                      // The message is broadcast so other ops see which bot was created and its
                      // formatted number.
                      anunciar(
                          ctx.getSource(),
                          "[Modern Phone] Bot '"
                              + nome
                              + "' created with number "
                              + Numbers.formatar(bot.phoneNumber())
                              + " — add it to your contacts and send it a message; it replies automatically.");
                      return 1;
                    }));
  }

  private static void anunciar(final CommandSourceStack destino, final String texto) {
    // true also sends the message to other ops and the admin log, unlike responder.
    destino.sendSuccess(() -> Component.literal(texto), true);
  }

  /* `/phone reset` ---------------------------------------------------------------------------*/
  /* Limpa todas as chamadas ativas do servidor. */
  private static LiteralArgumentBuilder<CommandSourceStack> ramoReset() {
    return Commands.literal("reset")
        .executes(
            ctx -> {
              // The coordinator clears the calls first; the announcement below is sent whatever
              // the reset did.
              CallCoordinator.resetar(
                  ctx.getSource().getServer());
              anunciar(
                  ctx.getSource(), "[Modern Phone] All active calls cleared.");
              return 1;
            });
  }
}
