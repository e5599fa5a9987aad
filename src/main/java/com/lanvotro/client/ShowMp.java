package com.lanvotro.client;

import com.lanvotro.CelularMod;
import com.lanvotro.data.ContactView;
import com.lanvotro.data.DeviceView;
import com.lanvotro.data.calls.CallView;
import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.data.games.chess.ChessGameView;
import com.lanvotro.data.social.SocialPost;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.DeviceApp;
import com.lanvotro.gui.Dialer;
import com.lanvotro.gui.apps.ChessApp;
import com.lanvotro.gui.apps.MessagesApp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.ChatVisiblity;

import org.lwjgl.glfw.GLFW;

/** Roteiro automatizado de demonstracao multiplayer: Alice e Bob, cada um numa instancia do cliente.
 *  Alice: foto, post, xadrez, mensagem e atende a videochamada.
 *  Bob: passeia pelos apps, curte e comenta o post da Alice, joga xadrez, responde e liga pra ela. */
final class ShowMp {
    /** Ativo so nas instancias subidas com -Dcelular.autotest.mp=show/showa (nunca numa sessao normal). */
    static final boolean ATIVO = System.getProperty("celular.autotest.mp", "").startsWith("show");
    /** true na janela da Alice (compara o valor inteiro: qualquer outro "show*" e o Bob). */
    private static final boolean ALICE = "showa".equals(System.getProperty("celular.autotest.mp", ""));
    private static final String SERVER = System.getProperty("celular.autotest.server", "localhost:25565");
    /** NOME do par; o numero e resolvido pelos contatos da sync. */
    private static final String PEER = System.getProperty("celular.autotest.peer", "");
    private static final File GO = new File(System.getProperty("celular.show.go", "C:/Celular/_video/show_go.txt"));
    private static final String MSG_ALICE = "Bob!! are you free?";
    private static final String MSG_BOB = "always :) video call?";
    private static final String POST_ALICE = "caught Bob on camera";
    private static final String COMENT_BOB = "delete this right now";
    /** Sinais Alice->Bob via arquivo. */
    private static final File POSTOU = new File(GO.getParentFile(), "show_postou.txt");
    private static final File MANDOU = new File(GO.getParentFile(), "show_mandou.txt");
    private static boolean xadrezAberto = false;
    private static boolean aceitouXadrez = false;
    private static int lances = 0;

    private ShowMp() {}

    private static int fase = 0;
    private static int batida = 0;
    private static int t = 0;
    private static boolean conectando = false;
    private static String numeroPar = null;
    private static int marca = -1;   // tick de referencia pra eventos agendados
    private static int marca2 = -1;

    /** Watchdog: derruba o cliente se o show passar de 8 minutos. */
    private static final long INICIO_MS = System.currentTimeMillis();

    static void aoTicar() {
        Minecraft mc = Minecraft.getInstance();
        mc.getWindow().setTitle(ALICE ? "Modern Phone - Alice" : "Modern Phone - Bob");
        // Silencia os toasts - sujam o video.
        mc.getToasts().clear();
        // 480_000 ms is 8 minutes, counted from class load, not from connecting.
        if (System.currentTimeMillis() - INICIO_MS > 480_000) {
            CelularMod.LOGGER.error("[Show] watchdog — closing");
            mc.stop();
            return;
        }
        if (++batida % 100 == 0) {
            CelularMod.LOGGER.info("[Show] beat fase={} t={} screen={} par={} online={} go={}",
                    fase, t, mc.screen == null ? "-" : mc.screen.getClass().getSimpleName(),
                    numeroPar, mc.player != null && parOnline(mc), GO.exists());
        }
        try {
            passo(mc);
        } catch (Throwable e) {
            CelularMod.LOGGER.error("[Show] FAILED at phase " + fase + " t=" + t, e);
            mc.stop();
        }
    }

    private static void passo(Minecraft mc) {
        switch (fase) {
            case 0 -> {                                          // conecta no servidor
                // Runs only once, from the title screen with no loading overlay; the conectando
                // flag keeps a second tick from starting a second connection before the screen
                // changes.
                if (!(mc.screen instanceof TitleScreen) || mc.getOverlay() != null || conectando) return;
                conectando = true;
                // Sem som, janelas em ponto fixo na tela.
                try { mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(0.0); } catch (Throwable ignored) {}
                mc.options.pauseOnLostFocus = false;
                mc.options.framerateLimit().set(60);
                mc.options.enableVsync().set(false);
                mc.options.chatVisibility().set(ChatVisiblity.FULL);
                mc.getWindow().setWindowed(916, 900);
                mc.options.guiScale().set(2);
                mc.resizeDisplay();
                // Alice na janela da esquerda, Bob na da direita.
                long w = mc.getWindow().getWindow();
                GLFW.glfwSetWindowPos(w, ALICE ? 1930 : 2870, 70);
                GLFW.glfwShowWindow(w);
                var data = new ServerData("Modern Phone", SERVER, ServerData.Type.OTHER);
                ConnectScreen.startConnecting(new TitleScreen(), mc,
                        ServerAddress.parseString(SERVER), data, false, null);
                CelularMod.LOGGER.info("[Show] connecting to {}", SERVER);
                fase = 1;
            }
            case 1 -> {                                          // esperar entrar no mundo
                if (mc.player == null || mc.level == null || mc.screen != null) return;
                CelularMod.LOGGER.info("[Show] joined as {}", mc.player.getGameProfile().getName());
                t = 0;
                fase = 2;
            }
            case 2 -> {                                          // ambientar e entregar o celular
                t++;
                if (t == 10) {
                    cmd(mc, "gamemode creative");
                    // Clearing first makes the phone the only item, so it ends up in hotbar slot
                    // 0, which phase 3 selects.
                    cmd(mc, "clear @s");               // esvazia o inventario: o celular cai no slot 0
                    cmd(mc, "give @s celular:celular");
                }
                // Ambientacao: mundo limpo (sem ciclo do dia, chuva ou spawn).
                if (ALICE && t == 15) {
                    // sem feedback de comando no chat
                    cmd(mc, "gamerule sendCommandFeedback false");
                    cmd(mc, "gamerule doDaylightCycle false");
                    cmd(mc, "gamerule doWeatherCycle false");
                    cmd(mc, "gamerule doMobSpawning false");     // sem mobs no meio do show
                    cmd(mc, "time set 6000");          // sempre meio-dia
                    cmd(mc, "weather clear");
                }
                // abre e destrava o celular (varias tentativas)
                if (t >= 30 && t <= 60) abrir(mc);
                if (t >= 40 && t <= 60) destravar(mc);
                if (t == 75) mc.setScreen(null);       // fecha o celular
                if (t == 80) {
                    UUID eu = mc.player.getUUID();
                    DeviceClient.sendAction(eu, "social.account",
                        ALICE ? "alice||Taking pictures of everything" : "bob||Explorer");
                }
                if (!ALICE && t == 95)                     // Bob: primeiro post no proprio perfil
                    DeviceClient.createSocialPost(mc.player.getUUID(), "", "First day on the server!", "");
                // Sync periodico.
                if (t > 75 && t % 40 == 1) DeviceClient.requestSync(mc.player.getUUID());
                // o numero do par vem dos contatos (pelo nome).
                numeroPar = numeroDe(PEER);
                // Moves on only when the peer's number is known from the contacts, the peer is on
                // the server's player list and the phone is closed; numeroPar is recomputed every
                // tick until then.
                if (t > 80 && numeroPar != null && parOnline(mc) && !(mc.screen instanceof CelularScreen)) {
                    t = 0;
                    fase = 3;
                }
            }
            case 3 -> {                                          // monta o cenario
                t++;
                if (ALICE && t == 5)                             // acima do terreno, na mesma coluna
                    cmd(mc, "execute at @s positioned over motion_blocking_no_leaves run tp @s ~ ~ ~ 0 0");
                // Chao de grama numa plataforma de 9x10 blocos, com o que estiver em cima apagado.
                if (ALICE && t == 15) {
                    cmd(mc, "execute at @s run fill ~-4 ~-1 ~-3 ~4 ~-1 ~6 minecraft:grass_block");
                    cmd(mc, "execute at @s run fill ~-4 ~ ~-3 ~4 ~4 ~6 minecraft:air");
                }
                if (ALICE && t == 25) {                          // poe o Bob a 3 blocos da Alice, de frente pra ela
                    // Bob is placed 3 blocks along +Z from Alice with yaw 180, and Alice is set to
                    // yaw 0, so the two face each other.
                    cmd(mc, "execute at @s run tp " + PEER + " ~ ~ ~3 180 0");
                    cmd(mc, "tp @s ~ ~ ~ 0 0");
                }
                if (ALICE && t == 45) cmd(mc, "kill @e[type=item]");   // limpa os itens soltos
                // Celular na mao (slot 0), chat limpo e escondido.
                if (t == 60) {
                    mc.player.getInventory().selected = 0;
                    mc.gui.getChat().clearMessages(false);
                    mc.options.chatVisibility().set(ChatVisiblity.HIDDEN);
                    CelularMod.LOGGER.info("[Show] ready");
                }
                // GO is an outside file; both clients wait on it, which gives a shared start after
                // setup.
                if (t > 60 && GO.exists()) {               // so continua quando o sinal GO aparecer
                    t = 0;
                    // Phase 10 is Alice's script and phase 30 is Bob's; from here the two follow
                    // different paths.
                    fase = ALICE ? 10 : 30;
                }
            }

            // ---------------- ALICE ----------------
            case 10 -> {                                         // foto e post
                t++;
                if (t == 15) mc.player.swing(InteractionHand.MAIN_HAND);
                if (t >= 25 && t <= 40) abrir(mc);
                if (t == 48) destravar(mc);
                if (t == 65) tela(mc).openApp(2);                                 // Camera
                if (t == 115) tela(mc).keyPressed(GLFW.GLFW_KEY_SPACE, 0, 0);                      // barra de espaco = fotografa
                if (t == 130) DeviceClient.requestSync(mc.player.getUUID());
                if (t == 150) tela(mc).openApp(3);
                if (t == 165) DeviceClient.requestSync(mc.player.getUUID());      // le a foto nova
                if (t == 180) toque(tela(mc), 318, 440);
                if (t == 192) anexarUltimaFoto(tela(mc));                         // anexa a foto
                // Post com legenda.
                if (t >= 200 && t < 200 + POST_ALICE.length() * 2 && (t - 200) % 2 == 0)
                    tela(mc).charTyped(POST_ALICE.charAt((t - 200) / 2), 0);
                // pub follows the caption length, so changing POST_ALICE moves every later step of
                // this phase along with it.
                int pub = 200 + POST_ALICE.length() * 2 + 10;
                if (t == pub) toque(tela(mc), 292, 488);                            // Post
                // The signal goes out only 8 ticks after the Post tap; Bob then syncs until the
                // post reaches the top of his feed, so he does not act on a stale feed.
                if (t == pub + 8) sinal(POSTOU);                            // post pronto -> sinal pro Bob
                if (t == pub + 20) DeviceClient.requestSync(mc.player.getUUID());   // atualiza o feed
                // App 14: segura, arrasta pra esquerda e solta.
                if (t == pub + 55) tela(mc).openApp(14);
                int sp = pub + 80;
                if (t == sp) pressionarL(tela(mc), 180, 300);
                // Each step moves 3 units left, matching the dx of -3; after 20 steps x is 180 -
                // 60 = 120, the point where soltarL releases.
                if (t > sp && t <= sp + 20) arrastarL(tela(mc), 180 - (t - sp) * 3, 300, -3, 0);
                if (t == sp + 21) soltarL(tela(mc), 120, 300);
                // The challenge is sent on the same tick the app opens; numeroPar is already
                // resolved, because phase 2 waits for it before moving on.
                if (t == sp + 45) {                        // abre o xadrez e desafia o Bob
                    tela(mc).openApp(15);                             // Chess
                    DeviceClient.sendAction(mc.player.getUUID(), "chess.challenge", numeroPar + "|0");
                    t = 0;
                    fase = 15;
                }
            }
            case 11 -> {                                         // espera a chamada do Bob
                t++;
                CallView c = DeviceClient.lastCallSnapshot();
                // State is compared without case and through String.valueOf, so a null state gives
                // "null" and never matches.
                if (c != null && c.inCall() && "ringing".equalsIgnoreCase(String.valueOf(c.state()))) {
                    t = 0;
                    fase = 12;
                }
            }
            case 12 -> {                                         // atende
                t++;
                // Answers 40 ticks after the ring is seen, so the ringing screen is on the video
                // first.
                if (t == 40) Dialer.atender(mc.player.getUUID(), callId());
                // The phase ends only once the snapshot reports the call as active; an answer that
                // fails leaves Alice waiting here.
                if (t > 40 && ativa()) {
                    t = 0;
                    fase = 13;
                }
            }
            case 13 -> {                                         // videochamada
                t++;
                // vira o jogador e liga o video
                if (t == 2) virar(mc, -40f);
                if (t == 25 && mc.screen instanceof CelularScreen s) s.requestVideoCall();
                if (t == 150) virar(mc, 0f);
                if (t == 155) mc.setScreen(null);          // fecha o celular
                if (t == 185) mc.player.swing(InteractionHand.MAIN_HAND);
                // sai quando a chamada acabar
                CallView c13 = DeviceClient.lastCallSnapshot();
                // After t = 40, a missing snapshot also counts as the call having ended.
                if (t > 40 && (c13 == null || !c13.inCall())) {
                    t = 0;
                    fase = 14;
                }
            }
            case 14 -> {                                         // fim
                t++;
                if (t == 60) {
                    CelularMod.LOGGER.info("[Show] done");
                    fase = 99;
                }
            }
            case 15 -> {                                         // espera o Bob aceitar e joga o xadrez
                t++;
                if (t % 15 == 1) DeviceClient.requestSync(mc.player.getUUID());
                // abre a partida ativa assim que ela existir
                if (!xadrezAberto && t % 5 == 0
                        && tela(mc).activeAppInstance() instanceof ChessApp xadrez) xadrezAberto = xadrez.autotestAbrirPartidaAtiva();
                // tres lances, um a cada 12 ticks
                if (xadrezAberto && t % 12 == 0 && lances < 3
                        && tela(mc).activeAppInstance() instanceof ChessApp xadrez
                        && xadrez.autotestJogarUmLance(mc.player.getUUID())) { lances++; if (lances == 3) marca = t; }
                // Leaves the chess phase 30 ticks after the third move, or at t == 420 regardless,
                // so Alice never stalls if the match fails to open or a move is refused.
                if ((marca > 0 && t - marca == 30) || t == 420) {   // 30 ticks depois do ultimo lance, ou tempo esgotado
                    marca = -1; t = 0; fase = 16;
                }
            }
            case 16 -> {                                         // mensagem pro Bob
                t++;
                if (t == 1) tela(mc).openApp(1);                 // Messages
                if (t == 18 && tela(mc).activeAppInstance() instanceof MessagesApp m)
                    m.openPrivateThread(numeroPar);
                // One character every 2 ticks from t = 30; the send falls 6 ticks after the window
                // closes, at t = 30 + 2*19 + 6 = 74 for the 19-character message.
                if (t >= 30 && t < 30 + MSG_ALICE.length() * 2 && (t - 30) % 2 == 0)
                    tela(mc).charTyped(MSG_ALICE.charAt((t - 30) / 2), 0);
                if (t == 30 + MSG_ALICE.length() * 2 + 6) {
                    tela(mc).keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);              // manda
                    // The file is created right after Enter, so Bob's reply timing starts from
                    // Alice's send, not from when the message arrives.
                    sinal(MANDOU);
                    t = 0;
                    fase = 11;                                   // aguarda a chamada do Bob
                }
            }

            // ---------------- BOB ----------------
            case 30 -> {                                         // abre o celular e passeia pelos apps
                t++;
                if (t >= 20 && t <= 35) abrir(mc);
                if (t == 42) destravar(mc);
                if (t == 60) tela(mc).openApp(6);
                if (t == 78) tela(mc).keyPressed(GLFW.GLFW_KEY_4, 0, 0);          // tecla 4
                // arrasto na diagonal
                if (t == 82) pressionarL(tela(mc), 120, 220);
                // 24 steps of (5, 3) take the drag from (120, 220) to (240, 292), where soltarL
                // releases.
                if (t > 82 && t <= 106) arrastarL(tela(mc), 120 + (t - 82) * 5, 220 + (t - 82) * 3, 5, 3);
                if (t == 107) soltarL(tela(mc), 240, 292);
                if (t == 112) tela(mc).keyPressed(GLFW.GLFW_KEY_C, 0, 0);                  // tecla C
                if (t == 130) tela(mc).keyPressed(GLFW.GLFW_KEY_C, 0, 0);
                // arrasto pro lado, em zigue-zague
                if (t == 136) pressionarL(tela(mc), 110, 330);
                // The y offset flips sign every 2 ticks (t % 4), swinging 8 units up and down
                // around 330 while x moves 5 per tick.
                if (t > 136 && t <= 160) arrastarL(tela(mc), 110 + (t - 136) * 5, 330 - ((t % 4 < 2) ? 8 : -8), 5, 0);
                if (t == 161) soltarL(tela(mc), 230, 330);
                if (t == 180) tela(mc).openApp(7);
                if (t == 200) tela(mc).keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);        // Enter
                // Oito ciclos de 15 ticks: navega com as setas ate o item seguinte e aperta espaco.
                if (t >= 210 && t < 330) {
                    // Eight 15-tick cycles over t = 210..329. In cycle peca, one up, five lefts,
                    // then min(peca, 6) rights, and space on step 14.
                    int passo = (t - 210) % 15, peca = (t - 210) / 15;
                    if (passo == 2) tela(mc).keyPressed(GLFW.GLFW_KEY_UP, 0, 0);              // seta pra cima
                    if (passo >= 3 && passo <= 7) tela(mc).keyPressed(GLFW.GLFW_KEY_LEFT, 0, 0);               // seta pra esquerda
                    // Capped at 6 rights, since steps 8 through 13 are the only ones before space
                    // on step 14.
                    if (passo >= 8 && passo < 8 + Math.min(peca, 6)) tela(mc).keyPressed(GLFW.GLFW_KEY_RIGHT, 0, 0);   // seta pra direita
                    if (passo == 14) tela(mc).keyPressed(GLFW.GLFW_KEY_SPACE, 0, 0);             // espaco
                }
                if (t == 335) {
                    tela(mc).openApp(3);
                    t = 0;
                    fase = 34;
                }
            }
            case 31 -> {                                         // espera mensagem da Alice e responde
                t++;
                // marca stays at its first value, so later ticks that still see the file do not
                // restart the timing.
                if (marca < 0 && existe(MANDOU)) marca = t;
                if (marca > 0 && t - marca == 20) tela(mc).openApp(1);
                if (marca > 0 && t - marca == 40
                        && tela(mc).activeAppInstance() instanceof MessagesApp m) m.openPrivateThread(numeroPar);
                // d counts ticks from 60 after Alice's message signal; it stays -1 until then, so
                // no typing, Enter or call fires before the signal is seen.
                int d = (marca > 0) ? t - marca - 60 : -1;
                if (d >= 0 && d < MSG_BOB.length() * 2 && d % 2 == 0)
                    tela(mc).charTyped(MSG_BOB.charAt(d / 2), 0);
                // Enter lands 8 ticks after the last character. With MSG_BOB at 21 characters,
                // typing covers d = 0..40 and Enter falls at d = 50.
                if (d == MSG_BOB.length() * 2 + 8) tela(mc).keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
                // The call starts 27 ticks after the send; marca is cleared because phase 32
                // reuses it to time from the moment the call turns active.
                if (d == MSG_BOB.length() * 2 + 35) {
                    Dialer.ligarPara(mc.player.getUUID(), numeroPar);
                    marca = -1;
                    t = 0;
                    fase = 32;
                }
            }
            case 32 -> {                                         // videochamada e desliga
                t++;
                // Everything below is timed from the first tick the call is active, not from when
                // the phase starts, because the answer delay on Alice's side varies.
                if (marca < 0 && ativa()) marca = t;
                if (marca > 0 && t - marca == 2) virar(mc, 220f);
                if (marca > 0 && t - marca == 12) {
                    if (mc.screen instanceof CelularScreen s) s.requestVideoCall();
                }
                if (marca > 0 && t - marca == 150) virar(mc, 180f);
                if (marca > 0 && t - marca == 155) mc.setScreen(null);   // fecha o celular
                if (marca > 0 && t - marca == 180) mc.player.swing(InteractionHand.MAIN_HAND);
                // Reopens the phone near the end, since it was closed at +155 and the hang-up is
                // sent while the phone is back on screen.
                if (marca > 0 && t - marca >= 215 && t - marca <= 230) abrir(mc);
                if (marca > 0 && t - marca == 240) {
                    Dialer.desligar(mc.player.getUUID(), callId());
                    t = 0;
                    fase = 33;
                }
            }
            case 33 -> {                                         // fim
                t++;
                if (t == 50) {
                    CelularMod.LOGGER.info("[Show] done");
                    fase = 99;
                }
            }
            case 34 -> {                                         // espera o POST da Alice, da o like
                t++;
                if (marca < 0 && existe(POSTOU)) marca = t;
                // Like/comentario so depois que o topo do feed for o post novo da Alice.
                if (marca > 0 && marca2 < 0) {
                    if ((t - marca) % 10 == 1) DeviceClient.requestSync(mc.player.getUUID());
                    if (feedTopoDaAlice() != null) marca2 = t;
                }
                if (marca2 > 0) {
                    int d = t - marca2;
                    if (d == 15) toque(tela(mc), 200, 140);
                    // The feed is read again here; if a sync has since moved the post off the top,
                    // the value sent is "null".
                    if (d == 40) DeviceClient.sendAction(mc.player.getUUID(), "social.like", String.valueOf(feedTopoDaAlice()));
                    if (d == 65) DeviceClient.sendAction(mc.player.getUUID(), "social.comment", feedTopoDaAlice() + "|" + COMENT_BOB);
                    if (d == 105) tela(mc).keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);    // ESC: sai do post
                    if (d == 115) {
                        marca = -1;
                        marca2 = -1;
                        t = 0;
                        fase = 35;                                   // xadrez
                    }
                }
            }
            case 35 -> {                                         // aceita o convite de xadrez e joga
                t++;
                if (t % 15 == 1) DeviceClient.requestSync(mc.player.getUUID());
                // Waits at least 10 ticks, so a sync has been requested before the snapshot is
                // checked for an invite.
                if (!xadrezAberto && t >= 10) {
                    UUID convite = conviteDeXadrez();
                    // aceitouXadrez makes the accept go out exactly once, even though the invite
                    // stays in the snapshot until the next sync.
                    if (convite != null && !aceitouXadrez) {
                        if (!(tela(mc).activeAppInstance() instanceof ChessApp))
                            tela(mc).openApp(15);
                        DeviceClient.sendAction(mc.player.getUUID(), "chess.accept", convite.toString());
                        aceitouXadrez = true;
                    }
                    // depois de aceitar, abre a partida ativa
                    if (aceitouXadrez && t % 5 == 0
                            && tela(mc).activeAppInstance() instanceof ChessApp xadrez) xadrezAberto = xadrez.autotestAbrirPartidaAtiva();
                }
                // Bob plays on t % 12 == 6, six ticks off Alice's t % 12 == 0 schedule, so the two
                // clients do not try to move on the same tick.
                if (xadrezAberto && t % 12 == 6
                        && tela(mc).activeAppInstance() instanceof ChessApp xadrez) xadrez.autotestJogarUmLance(mc.player.getUUID());
                // Bob has no fixed number of chess moves; Alice's message signal is what takes him
                // out of chess and into the reply phase.
                if (existe(MANDOU)) {
                    marca = -1;
                    t = 0;
                    fase = 31;
                }
            }
            default -> { }
        }
    }

    /** Toque em coordenada da tela do celular, traduzida pra janela do jogo e mandada como clique esquerdo. */
    private static void toque(CelularScreen tela, double x, double y) {
        // Phone screen coordinates are scaled and then shifted by the phone's offset in the
        // window; for example, x 100 at scale 2 with offset 50 gives 250.
        double jx = x * tela.phoneScale() + tela.phoneScreenOffsetX();
        double jy = y * tela.phoneScale() + tela.phoneScreenOffsetY();
        tela.mouseClicked(jx, jy, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        tela.mouseReleased(jx, jy, GLFW.GLFW_MOUSE_BUTTON_LEFT);
    }

    /** Poe a primeira foto da galeria no campo draftPhoto do app ativo (via reflexao). */
    private static void anexarUltimaFoto(CelularScreen tela) {
        DeviceView snap = DeviceClient.lastSnapshot();
        if (snap == null || snap.gallery() == null || snap.gallery().photos().isEmpty()) {
            CelularMod.LOGGER.warn("[Show] no photo in the gallery to attach");
            return;
        }
        GalleryPhoto foto = snap.gallery().photos().get(0);
        try {
            DeviceApp app = tela.activeAppInstance();
            // Sets a private field by name; if the active app has no draftPhoto field, a warning
            // is logged and the post goes out without a photo.
            Field campo = app.getClass().getDeclaredField("draftPhoto");
            campo.setAccessible(true);
            campo.set(app, foto);
        } catch (ReflectiveOperationException e) {
            CelularMod.LOGGER.warn("[Show] could not attach the photo", e);
        }
    }

    // coordenadas da tela do celular vertidas pra janela do jogo.
    private static double lx(CelularScreen tela, double x) { return x * tela.phoneScale() + tela.phoneScreenOffsetX(); }
    private static double ly(CelularScreen tela, double y) { return y * tela.phoneScale() + tela.phoneScreenOffsetY(); }
    private static void pressionarL(CelularScreen tela, double x, double y) { tela.mouseClicked(lx(tela, x), ly(tela, y), GLFW.GLFW_MOUSE_BUTTON_LEFT); }
    private static void soltarL(CelularScreen tela, double x, double y) { tela.mouseReleased(lx(tela, x), ly(tela, y), GLFW.GLFW_MOUSE_BUTTON_LEFT); }
    private static void arrastarL(CelularScreen tela, double x, double y, double dx, double dy) {
        // Drag deltas are scaled only, with no offset, because they are distances and not
        // positions.
        tela.mouseDragged(lx(tela, x), ly(tela, y), 0, dx * tela.phoneScale(), dy * tela.phoneScale());
    }

    /** Partida em convite que o outro jogador mandou (nao fui eu que convidei). */
    private static UUID conviteDeXadrez() {
        DeviceView snap = DeviceClient.lastSnapshot();
        if (snap == null || snap.xadrez() == null) return null;
        for (ChessGameView g : snap.xadrez().partidas())
            if ("convite".equals(g.estado()) && !g.euConvidei()) return g.id();
        return null;
    }

    /** id do post no topo do feed, se for o post da Alice; senao null. */
    private static UUID feedTopoDaAlice() {
        DeviceView snap = DeviceClient.lastSnapshot();
        if (snap == null || snap.redeSocial() == null || snap.redeSocial().feed().isEmpty()) return null;
        SocialPost topo = snap.redeSocial().feed().get(0);
        // Matches by text containing the caption, so the post is found through its contents; an
        // older post with the same text would also match.
        return (topo.text() != null && topo.text().contains(POST_ALICE)) ? topo.id() : null;
    }

    /** Sinal entre as instancias: cria o arquivo. */
    private static void sinal(File f) {
        // createNewFile leaves an existing file alone; the files are never deleted here, so a file
        // left from an earlier run signals at once.
        try { f.createNewFile(); } catch (IOException e) { CelularMod.LOGGER.warn("[Show] signal {} failed", f, e); }
    }

    private static boolean existe(File f) { return f.exists(); }

    // ---- pilotagem ----

    /** Vira o jogador pro yaw dado, olhando na horizontal. */
    private static void virar(Minecraft mc, float yaw) {
        mc.player.setYRot(yaw);
        // The previous-tick yaw is set as well, so the turn does not blend across the frame.
        mc.player.yRotO = yaw;
        mc.player.setYHeadRot(yaw);
        mc.player.setXRot(0f);
    }

    private static long ultimoAbrirMs = 0;   // intervalo minimo entre usos do item

    private static void abrir(Minecraft mc) {
        if (mc.screen instanceof CelularScreen) return;   // ja aberto
        long agora = System.currentTimeMillis();
        // 250 ms between uses, so repeated calls over a tick window do not open the phone more
        // than once.
        if (agora - ultimoAbrirMs < 250) return;
        ultimoAbrirMs = agora;
        mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
    }

    private static void destravar(Minecraft mc) {
        if (mc.screen instanceof CelularScreen s && s.isLocked())
            s.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);   // Enter na tela de bloqueio
    }

    private static CelularScreen tela(Minecraft mc) {
        if (!(mc.screen instanceof CelularScreen s))
            throw new IllegalStateException("phone screen not open");
        return s;
    }

    private static boolean ativa() {
        CallView c = DeviceClient.lastCallSnapshot();
        return c != null && c.inCall() && "active".equalsIgnoreCase(String.valueOf(c.state()));
    }

    private static UUID callId() {
        CallView c = DeviceClient.lastCallSnapshot();
        return c == null ? null : c.callId();
    }

    // ---- observacao ----

    private static long baseNotificacao = -1;

    private static boolean chegouDe() {
        // The first call stores the current push time as a baseline, so it returns false; later
        // calls are true only after a newer push.
        if (baseNotificacao < 0) baseNotificacao = NotificationCenter.lastPushMs();
        return NotificationCenter.lastPushMs() > baseNotificacao;
    }

    private static boolean parOnline(Minecraft mc) {
        if (mc.getConnection() == null) return false;
        for (PlayerInfo info : mc.getConnection().getOnlinePlayers())
            if (PEER.equalsIgnoreCase(info.getProfile().getName())) return true;
        return false;
    }

    /** numero salvo nos contatos com aquele nome - null ate o sync chegar (ou nao haver contato). */
    private static String numeroDe(String nome) {
        DeviceView snap = DeviceClient.lastSnapshot();
        if (snap == null || snap.contacts() == null) return null;
        for (ContactView c : snap.contacts())
            if (c.customName() != null && c.customName().equalsIgnoreCase(nome)) return c.number();
        return null;
    }

    private static void cmd(Minecraft mc, String comando) {
        mc.player.connection.sendCommand(comando);
    }
}
