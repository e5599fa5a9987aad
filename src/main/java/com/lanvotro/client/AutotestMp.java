package com.lanvotro.client;

import com.lanvotro.CelularMod;
import com.lanvotro.client.midi.MidiSongs;
import com.lanvotro.client.midi.SongPlayer;
import com.lanvotro.data.DeviceView;
import com.lanvotro.data.calls.CallParticipant;
import com.lanvotro.data.calls.CallView;
import com.lanvotro.data.social.SocialPost;
import com.lanvotro.data.social.SocialProfile;
import com.lanvotro.data.social.SocialView;
import com.lanvotro.gui.Dialer;
import com.lanvotro.net.ActionPacket;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;

/**
 * Ensaio ponta a ponta de DUAS INSTÂNCIAS do jogo ligadas num servidor dedicado. Cada instância
 * assume um papel (-Dcelular.autotest.mp), conecta no servidor e se filma via Screenshot.
 *
 * <p>Fases: foto enviada à galeria do servidor · chamada de vídeo · vídeo com o celular fechado ·
 * voz nas duas pontas · mudo · encerrar · receber chamada · Social (seguir e troca de foto) · MIDIs.
 */
public final class AutotestMp {

	private static final String ROLE = System.getProperty("celular.autotest.mp", "");
	private static final String SERVER = System.getProperty("celular.autotest.server", "localhost:25565");
	/** Nome do OUTRO jogador; cada instância acha o número dele nos contatos. */
	private static final String PEER = System.getProperty("celular.autotest.peer", "");

	private static final boolean ENABLED = !ROLE.isEmpty();
	/**
	 * "demo": conecta, dá o celular, tira a foto inicial e FICA aberto, sem o resto do roteiro
	 * nem watchdog.
	 */
	private static final boolean DEMO = "demo".equals(ROLE);

	/**
	 * Papéis. "caller" liga, ativa o vídeo, encerra pela UI, depois recebe uma chamada e segue para
	 * o Social e os MIDIs. O outro papel recebe a primeira chamada, depois liga de volta e desliga.
	 */
	private static final boolean CALLER = "caller".equals(ROLE);

	// Ticks de espera pelo quadro remoto depois de pedir o vídeo.
	private static final int FRAME_WAIT_TICKS = 600;
	/** Ticks de espera pelo fim da chamada depois de pedir para desligar. */
	private static final int END_WAIT_TICKS = 600;

	// ---- state ----
	private static int phase = 0;
	private static int t = 0;
	private static boolean connecting = false;
	private static String peerNumber = null;
	private static int frameSeenAt = -1;
	private static int framesSentBaseline = 0;
	/** Chamada acompanhada pelas marcas de voz (re-setam a cada chamada nova). */
	private static java.util.UUID vozChamada = null;
	/** Marcas do canal de voz pro watchdog. ativaMs = quando a chamada virou ativa; vozProntaMs =
	 * quando os DOIS lados abriram a linha de voz. */
	private static long ativaMs = 0, vozProntaMs = 0;
	/** Quando este lado disparou o tom de teste. */
	private static long tomMs = 0;
	private static long desligueiMs = 0;
	/** Se a voz do outro lado já chegou nesta chamada. */
	private static boolean vozOuvida = false;

	// Watchdogs: um total da instância e um por fase, reiniciado a cada troca de fase.
	private static final long STARTED_MS = System.currentTimeMillis();
	private static int lastPhaseSeen = -1;
	private static long phaseSinceMs = System.currentTimeMillis();

	private AutotestMp() {}

	public static void init() {
		if (!ENABLED) return;
		CelularMod.LOGGER.info("[AutotestMp] armed: role={} server={} peer={}", ROLE, SERVER, PEER);
	}

	public static void aoTicar() {
		if (!ENABLED) return;
		// Papel do animador delega por completo.
		if (ShowMp.ATIVO) {
			ShowMp.aoTicar();
			// ShowMp takes over the tick completely when active, so none of this class's
			// watchdogs, state or screenshots run in that mode.
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		// O título distingue as duas janelas.
		mc.getWindow().setTitle(CALLER ? "Modern Phone call" : "Modern Phone other side");
		// Toasts atrapalham as fotos.
		mc.getToasts().clear();
		// Demo mode skips the watchdogs so the instance can stay open indefinitely for manual
		// play.
		if (!DEMO) {
			long agora = System.currentTimeMillis();
			// The per-phase watchdog restarts on every phase change; a phase that keeps moving
			// sub-steps without changing phase still counts as one phase for the 150 s limit.
			if (phase != lastPhaseSeen) {
				lastPhaseSeen = phase;
				phaseSinceMs = agora;
			}
			// 15 min no total ou 150 s numa mesma fase.
			if (agora - STARTED_MS > 15 * 60 * 1000L || agora - phaseSinceMs > 150_000L) {
				CelularMod.LOGGER.error("[AutotestMp] FAILED: watchdog (phase {} t={}) — closing", phase, t);
				mc.stop();
				return;
			}
		}
		// Any exception from a phase, including the IllegalStateException checks, is logged with
		// the phase and tick and closes the game, so a failed run never keeps going.
		try {
			// The voice marks are updated before the step so that falarQuandoPronto and vozChegou
			// see the current call's timestamps in the same tick.
			if (!DEMO) pulsoDaVoz();
			step(mc);
		} catch (Throwable e) {
			CelularMod.LOGGER.error("[AutotestMp] FAILED at phase " + phase + " t=" + t, e);
			mc.stop();
		}
	}

	private static void step(Minecraft mc) throws Exception {
		switch (phase) {
			case 0: // título → conecta no servidor dedicado
				// The connecting flag stops a second connection attempt while the title screen is
				// still showing during the connect.
				if (mc.screen instanceof net.minecraft.client.gui.screens.TitleScreen && !connecting) {
					connecting = true;
					mute(mc);
					mc.getWindow().setWindowed(1280, 1000);
					mc.options.guiScale().set(2);
					mc.resizeDisplay();
					// The window is sized and the GUI scale fixed before connecting so that every
					// screenshot from both instances has the same layout.
					com.lanvotro.client.DemoTour.encostarNoTopo(mc);
					net.minecraft.client.multiplayer.ServerData data =
							new net.minecraft.client.multiplayer.ServerData("Modern Phone MP", SERVER,
									net.minecraft.client.multiplayer.ServerData.Type.OTHER);
					net.minecraft.client.multiplayer.resolver.ServerAddress addr =
							net.minecraft.client.multiplayer.resolver.ServerAddress.parseString(SERVER);
					net.minecraft.client.gui.screens.ConnectScreen.startConnecting(
							new net.minecraft.client.gui.screens.TitleScreen(), mc, addr, data, false, null);
					CelularMod.LOGGER.info("[AutotestMp] connecting to {}", SERVER);
					phase = 1;
				}
				break;

			case 1: // espera entrar no mundo
				if (mc.screen instanceof net.minecraft.client.gui.screens.DisconnectedScreen)
					throw new IllegalStateException("disconnected while joining");
				// The step waits for no open screen as well as a player and level, so the loading
				// and connecting screens have closed before the timed steps start.
				if (mc.player != null && mc.level != null && mc.screen == null) {
					CelularMod.LOGGER.info("[AutotestMp] joined as {}", mc.player.getGameProfile().getName());
					t = 0;
					phase = 2;
				}
				break;

			case 2: // dá o celular, abre, destrava e tira a foto inicial
				t++;
				// Tick 20 gives the join time to settle before the give command; opening starts at
				// 40 so the item is already in hand.
				if (t == 20) cmd(mc, "give @s celular:celular");
				// openPhone is retried over a window of ticks because it throttles itself to one
				// try every 250 ms and an early try can miss.
				if (t >= 40 && t <= 70) openPhone(mc);
				if (t >= 50 && t <= 70) unlock(mc);

				if (t == 75) shot(mc, ROLE + "_00_home");
				if (t == 85) mc.setScreen(null);
				if (t == 95) {
					if (DEMO) {
						mc.gui.getChat().addMessage(Component.literal("§a[Modern Phone] Test server: right-click with the phone. The other player is " + PEER + "."));
						CelularMod.LOGGER.info("[AutotestMp] demo mode: ready, staying open");
						phase = 99; // fica parado, aberto
						break;
					}
					t = 0;
					phase = 3;
				}
				break;

			case 3: // acha o número do outro jogador (caller também espera ele estar online)
				t++;
				// A sync is requested every 40 ticks (t = 1, 41, 81, …) until the contacts
				// snapshot contains the peer.
				if (t % 40 == 1) DeviceClient.requestSync(me(mc));
				peerNumber = contactNumber(PEER);
				// Only the caller waits for the peer to be online, since calling an offline player
				// would fail; the callee only needs the number.
				if (peerNumber != null && (!CALLER || parOnline(mc))) {
					CelularMod.LOGGER.info("[AutotestMp] number of {} = {}{}", PEER, peerNumber,
							CALLER ? " (and they are already in the game)" : "");
					t = 0;
					phase = CALLER ? 4 : 20;
				}
				break;

			// ===================== CALLER =====================
			case 4: // tira uma foto e confere que ela chegou à galeria do servidor dedicado
				t++;
				if (mc.screen instanceof net.minecraft.client.gui.screens.DisconnectedScreen)
					throw new IllegalStateException("kicked from the server while sending the photo");
				if (t >= 1 && t <= 30) openPhone(mc);
				if (t >= 10 && t <= 30) unlock(mc);
				if (mc.screen instanceof com.lanvotro.gui.CelularScreen s) {
					if (t == 40) s.openApp(2); // Câmera
					// 32 is the key code of SPACE.
					if (t == 65) s.keyPressed(32, 0, 0); // SPACE = tirar foto
					if (t == 90) shot(mc, ROLE + "_04_camera");
					// The gallery check starts at t >= 130, which leaves 30 ticks after the sync
					// request for the snapshot to come back.
					if (t == 100) com.lanvotro.client.DeviceClient.requestSync(me(mc));
					if (t >= 130) {
						com.lanvotro.data.DeviceView snapN = com.lanvotro.client.DeviceClient.lastSnapshot();
						int qtd = snapN != null && snapN.gallery() != null ? snapN.gallery().photos().size() : -1;
						// px is only read when qtd > 0, so get(0) never runs on an empty gallery.
						int px = qtd > 0 ? snapN.gallery().photos().get(0).pixels().length() : -1;
						CelularMod.LOGGER.info("[AutotestMp] photo on dedicated server: {} in the gallery, 1st with {} chars (cap {})",
								qtd, px, ActionPacket.MAX_IMAGE_LENGTH);
						if (qtd <= 0) throw new IllegalStateException("the photo did not reach the server gallery");
						// px vazio = o servidor recusou a imagem.
						if (px <= 0) throw new IllegalStateException("the photo arrived EMPTY: the server refused the image (see imagemAceita in the log)");
						final int cap = ActionPacket.MAX_IMAGE_LENGTH;
						// 26000 characters is the limit for a photo on the wire; a larger encoding
						// means the size cap was not enforced.
						if (px > cap) throw new IllegalStateException("photo above the wire cap: " + px);
						mc.setScreen(null);
						t = 0;
						phase = 10;
					}
				}
				break;

			case 10: // abre o celular e liga pro outro
				t++;
				if (t >= 1 && t <= 30) openPhone(mc);
				if (t >= 10 && t <= 30) unlock(mc);
				if (t == 35) Dialer.ligarPara(me(mc), peerNumber);
				if (t == 60) {
					assertCallScreen(mc, "calling");
					shot(mc, "caller_10_chamando");
				}
				// The state is checked only after t > 60 so the "calling" screenshot is taken
				// before the call can move on.
				if (t > 60 && "active".equalsIgnoreCase(state())) {
					t = 0;
					frameSeenAt = -1;
					phase = 11;
				}
				break;

			case 11: // chamada ativa → voz, vídeo bidirecional, celular fechado, mudo, desligar
				t++;
				falarQuandoPronto(mc);
				if (t == 20) {
					assertCallScreen(mc, "active");
					shot(mc, "caller_11_ativa");
				}
				if (t == 30) {
					framesSentBaseline = DeviceClient.framesSent();
					if (mc.screen instanceof com.lanvotro.gui.CelularScreen s) s.requestVideoCall();
					if (!DeviceClient.isVideoSharingActive())
						throw new IllegalStateException("requestVideoCall() with an active call did not turn the camera on");
				}
				// Two-way video needs both a remote frame and at least one frame sent by this side
				// since the baseline, so seeing only the peer's frame is not enough.
				if (t > 30 && frameSeenAt < 0 && remoteFramePresent(mc) && sentFramesSinceBaseline() > 0)
					frameSeenAt = t;
				// This is checked exactly once, at t = 630, 600 ticks after the video request.
				if (t == 30 + FRAME_WAIT_TICKS && frameSeenAt < 0)
					throw new IllegalStateException("no two-way video: sent=" + sentFramesSinceBaseline() + " remoteFrame=" + remoteFramePresent(mc));
				// frameSeenAt is always greater than 30 once set, because it is only set while t >
				// 30, so > 0 means "seen".
				if (frameSeenAt > 0) {
					int d = t - frameSeenAt;
					if (d == 15) {
						CelularMod.LOGGER.info("[AutotestMp] remote frame present={} framesSent={}", remoteFramePresent(mc), sentFramesSinceBaseline());
						assertCallScreen(mc, "video");
						shot(mc, "caller_12_video");
					}
					// Vídeo com o celular fechado: a câmera segue mandando e o quadro remoto segue mudando.
					if (d == 35) fecharCelularNoVideo(mc);
					if (d == 60) shot(mc, "caller_13_hud_pip");
					if (d == 80) assertVideoComCelularFechado(mc);
					// Mute is toggled at d = 70 but checked at 95; the gap gives the server round
					// trip time to reflect selfMuted in the snapshot.
					if (d == 70) Dialer.alternarMudo(me(mc), callId(), false); // liga o mudo
					if (d == 95) {
						if (!snap().selfMuted()) throw new IllegalStateException("mute did not apply (rate limit?)");
						shot(mc, "caller_14_hud_mudo");
					}
					// The phone is reopened before hanging up so that the hang-up is done with the
					// call screen showing.
					if (d >= 105 && d <= 120) openPhone(mc);
					if (d == 125) Dialer.desligar(me(mc), callId());
					if (d > 125 && !inCall()) {
						t = 0;
						phase = 12;
					}
					// 600 ticks at 20 ticks per second is the 30 s named in the message.
					if (d == 125 + END_WAIT_TICKS) throw new IllegalStateException("the call did not end in 30 s after end was requested");
				}
				break;

			case 12: // chamada encerrada
				t++;
				if (t == 10) shot(mc, "caller_15_encerrada");
				if (t == 30) {
					mc.setScreen(null);
					t = 0;
					phase = 13;
				}
				break;

			case 13: // espera uma chamada chegando com o celular guardado
				// Requiring that this side has not accepted yet stops the just-ended call, or one
				// this side placed, from being mistaken for an incoming one.
				if (inCall() && "ringing".equalsIgnoreCase(state()) && !meAccepted(mc)) {
					t = 0;
					phase = 14;
				}
				break;

			case 14:
				t++;
				if (t == 12) shot(mc, "caller_16_recebendo_hud");
				if (t >= 22 && t <= 42) openPhone(mc);
				if (t == 45) {
					assertCallScreen(mc, "incoming");
					shot(mc, "caller_17_recebendo_tela");
				}
				if (t == 55) Dialer.atender(me(mc), callId());
				if (t > 55 && "active".equalsIgnoreCase(state())) {
					t = 0;
					frameSeenAt = -1;
					vozOuvida = false;
					phase = 15;
				}
				// Checked only after t > 55 so that the answer request has been sent; before that,
				// a call that vanished fails on the watchdog instead.
				if (t > 55 && !inCall()) throw new IllegalStateException("the peer call vanished before it was answered");
				break;

			case 15: // chamada 2 ativa → confere a voz do outro + vídeo; espera o outro desligar
				t++;
				// vozChegou throws once its deadline passes, so this line is also the timeout for
				// the peer's voice on call 2.
				if (!vozOuvida) vozOuvida = vozChegou("call 2 (Bob speaking)");
				if (t == 20) shot(mc, "caller_18_ativa2");
				if (t == 30) {
					framesSentBaseline = DeviceClient.framesSent();
					if (mc.screen instanceof com.lanvotro.gui.CelularScreen s) s.requestVideoCall();
				}
				if (t > 30 && frameSeenAt < 0 && remoteFramePresent(mc) && sentFramesSinceBaseline() > 0)
					frameSeenAt = t;
				if (t == 30 + FRAME_WAIT_TICKS && frameSeenAt < 0)
					throw new IllegalStateException("2nd call without two-way video");
				if (frameSeenAt > 0 && t - frameSeenAt == 15) shot(mc, "caller_19_video2");
				// t > 20 keeps a stale "not in call" from the first ticks from ending the phase at
				// once.
				if (!inCall() && vozOuvida && t > 20) {
					t = 0;
					phase = 16;
				}
				break;

			case 16:
				t++;
				if (t == 10) shot(mc, "caller_20_fim");
				if (t == 30) {
					t = 0;
					phase = 30;
				}
				break;

			// ===================== CALLEE =====================
			case 20: // espera a chamada chegar
				if (inCall() && "ringing".equalsIgnoreCase(state()) && !meAccepted(mc)) {
					t = 0;
					phase = 21;
				}
				break;

			case 21:
				t++;
				if (t == 12) shot(mc, "callee_10_recebendo_hud");
				if (t >= 22 && t <= 42) openPhone(mc);
				if (t == 45) {
					assertCallScreen(mc, "incoming");
					shot(mc, "callee_11_recebendo_tela");
				}
				if (t == 55) Dialer.atender(me(mc), callId());
				if (t > 55 && "active".equalsIgnoreCase(state())) {
					t = 0;
					frameSeenAt = -1;
					phase = 22;
				}
				if (t > 55 && !inCall()) throw new IllegalStateException("the call vanished before it was answered");
				break;

			case 22: // chamada 1 ativa → voz, vídeo, celular fechado; espera o outro desligar
				t++;
				if (!vozOuvida) vozOuvida = vozChegou("call 1 (Alice speaking)");
				if (t == 20) {
					assertCallScreen(mc, "active");
					shot(mc, "callee_12_ativa");
				}
				if (t == 30) {
					framesSentBaseline = DeviceClient.framesSent();
					if (mc.screen instanceof com.lanvotro.gui.CelularScreen s) s.requestVideoCall();
					if (!DeviceClient.isVideoSharingActive())
						throw new IllegalStateException("requestVideoCall() with an active call did not turn the camera on");
				}
				if (t > 30 && frameSeenAt < 0 && remoteFramePresent(mc) && sentFramesSinceBaseline() > 0)
					frameSeenAt = t;
				if (t == 30 + FRAME_WAIT_TICKS && frameSeenAt < 0)
					throw new IllegalStateException("no two-way video: sent=" + sentFramesSinceBaseline() + " remoteFrame=" + remoteFramePresent(mc));
				if (frameSeenAt > 0) {
					int d = t - frameSeenAt;
					if (d == 15) {
						CelularMod.LOGGER.info("[AutotestMp] remote frame present={} framesSent={}", remoteFramePresent(mc), sentFramesSinceBaseline());
						assertCallScreen(mc, "video");
						shot(mc, "callee_13_video");
					}
					if (d == 35) fecharCelularNoVideo(mc);
					if (d == 60) shot(mc, "callee_14_hud_pip");
					// inCall() is checked because the caller may already have hung up by d = 80; a
					// missing remote frame after a hang-up is not a failure here.
					if (d == 80 && inCall()) assertVideoComCelularFechado(mc);
				}
				// Leaving needs the call to have ended, the video to have been seen and the
				// caller's voice to have been heard, so a hang-up before video or voice keeps this
				// side waiting until the watchdog fires.
				if (!inCall() && frameSeenAt > 0 && vozOuvida) {
					t = 0;
					phase = 23;
				}
				break;

			case 23: // chamada encerrada → log de chamadas → liga de volta
				t++;
				if (t >= 1 && t <= 14) openPhone(mc);
				if (t == 20) shot(mc, "callee_15_encerrada");
				if (t >= 25 && t <= 45) unlock(mc);
				if (t == 55) openCallsTab(mc);
				if (t == 70) shot(mc, "callee_15b_log_chamadas");
				if (t == 80) {
					vozOuvida = false;
					// vozOuvida is reset before the second call so the check on the other side
					// starts from zero; the extra true argument to ligarPara is passed as the code
					// stands.
					Dialer.ligarPara(me(mc), peerNumber, true);
				}
				if (t == 105) {
					assertCallScreen(mc, "calling");
					shot(mc, "callee_16_chamando");
				}
				if (t > 105 && "active".equalsIgnoreCase(state())) {
					t = 0;
					frameSeenAt = -1;
					phase = 24;
				}
				break;

			case 24: // chamada 2 ativa → voz e vídeo; depois desliga
				t++;
				falarQuandoPronto(mc);
				if (t == 20) shot(mc, "callee_17_ativa2");
				if (t == 25) {
					framesSentBaseline = DeviceClient.framesSent();
					// The video is only requested if sharing is not already on, so a camera that
					// stayed on from the first call is not switched off by a second request.
					if (!DeviceClient.isVideoSharingActive() && mc.screen instanceof com.lanvotro.gui.CelularScreen s)
						s.requestVideoCall();
				}
				if (t > 25 && frameSeenAt < 0 && remoteFramePresent(mc) && sentFramesSinceBaseline() > 0)
					frameSeenAt = t;
				if (t == 25 + FRAME_WAIT_TICKS && frameSeenAt < 0)
					throw new IllegalStateException("2nd call without two-way video");
				if (frameSeenAt > 0) {
					int d = t - frameSeenAt;
					if (d == 15) shot(mc, "callee_18_video2");
					// Desliga 9 s depois do tom, dando tempo para a voz chegar ao outro lado.
					if (tomMs > 0 && desligueiMs == 0 && Util.getMillis() - tomMs > 9_000) {
						desligueiMs = Util.getMillis();
						Dialer.desligar(me(mc), callId());
					}
					if (desligueiMs > 0 && inCall() && Util.getMillis() - desligueiMs > 30_000)
						throw new IllegalStateException("the call did not end in 30 s after end was requested");
				}
				// t > 40 stops a stale "not in call" right after answering from ending the phase
				// early.
				if (!inCall() && t > 40) {
					t = 0;
					phase = 25;
				}
				break;

			case 25:
				t++;
				if (t == 15) shot(mc, "callee_19_fim");
				if (t == 40) {
					t = 0;
					phase = 40;
				}
				break;

			// ============ CALLER: Social e MIDI ============
			// As duas instâncias se sincronizam por arquivos de sinal (sinal/lerSinal).

			case 30: { // cria a conta Social
				t++;
				if (t == 1) mc.setScreen(null);
				if (t == 10)
					DeviceClient.createSocialAccount(me(mc), "alicemp", "", "");
				if (t > 10 && social() != null && social().hasAccount()) {
					sinal("alice_conta", "");
					t = 0;
					phase = 31;
				}
				if (t == 210) throw new IllegalStateException("Alice's Social account was not created");
				break;
			}

			case 31: { // o post do outro tem de chegar ao feed em até 2 s
				t++;
				String[] pronto = lerSinal("bob_pronto");
				if (pronto != null) {
					// The bob_pronto signal has the form timestamp, handle, post id, one per line,
					// as written in phase 40.
					bobHandle = pronto[1];
					bobPost = java.util.UUID.fromString(pronto[2]);
					SocialProfile conta = social() == null ? null : social().authorProfile(bobHandle);
					// The old photo is kept only once both the post and the author's profile are
					// visible, so phase 33 can tell a real change from the original photo.
					if (postNoFeed(bobPost) != null && conta != null) {
						fotoAntiga = conta.photo();
						CelularMod.LOGGER.info("[AutotestMp] Bob's post reached Alice in {} ms",
								System.currentTimeMillis() - Long.parseLong(pronto[0]));
						t = 0;
						phase = 32;
					} else if (System.currentTimeMillis() - Long.parseLong(pronto[0]) > 2_000)
						throw new IllegalStateException("Bob's new post did not reach Alice's feed in 2 s"
								+ " (post=" + (postNoFeed(bobPost) != null) + " authorProfile=" + (conta != null) + ")");
				}
				break;
			}

			case 32: // abre o Social, segue e deixa de seguir, conferindo os dois lados
				t++;
				if (t <= 30) openPhone(mc);
				if (t >= 10 && t <= 30) unlock(mc);
				if (t == 40 && mc.screen instanceof com.lanvotro.gui.CelularScreen s) s.openApp(3); // Social
				if (t == 55) shot(mc, "caller_30_social");
				if (t == 100) {
					marco = System.currentTimeMillis();
					// The signal is written before the follow request, so its timestamp is taken
					// before the change the other side measures.
					sinal("follow1", "");
					DeviceClient.followSocial(me(mc), bobHandle);
				}
				// sub goes 0 → 1 (follow seen here) → 2 (unfollow sent) → 3 (unfollow seen here) →
				// 0, and each step waits for the peer's acknowledgement signal.
				if (t > 100 && sub == 0) {
					if (sigo(bobHandle)) {
						CelularMod.LOGGER.info("[AutotestMp] follow: Alice's Following updated in {} ms",
								System.currentTimeMillis() - marco);
						sub = 1;
					} else if (System.currentTimeMillis() - marco > 2_000)
						throw new IllegalStateException("follow: Alice's Following did not update in 2 s");
				}
				if (sub == 1 && lerSinal("bob_viu_follow1") != null) { // o outro viu o seguidor
					shot(mc, "caller_31_seguindo");
					marco = System.currentTimeMillis();
					sinal("follow0", "");
					// The same followSocial call is sent a second time; the code expects the
					// second call to reverse the follow.
					DeviceClient.followSocial(me(mc), bobHandle);
					sub = 2;
				}
				if (sub == 2) {
					if (!sigo(bobHandle)) {
						CelularMod.LOGGER.info("[AutotestMp] unfollow: Alice's Following updated in {} ms",
								System.currentTimeMillis() - marco);
						sub = 3;
					} else if (System.currentTimeMillis() - marco > 2_000)
						throw new IllegalStateException("unfollow: Alice's Following did not update in 2 s");
				}
				if (sub == 3 && lerSinal("bob_viu_follow0") != null) { // e viu o unfollow
					sub = 0;
					t = 0;
					phase = 33;
				}
				break;

			case 33: { // troca da foto de perfil do outro: a nova chega, os pixels chegam, o post antigo segue no feed
				t++;
				String[] foto = lerSinal("foto");
				if (foto != null && sub == 0) {
					long enviada = Long.parseLong(foto[0]);
					SocialProfile conta = social().authorProfile(bobHandle);
					String atual = conta == null ? "" : conta.photo();
					// A photo that is empty or still equals the old one counts as not yet updated,
					// until the 2 s limit.
					if (!atual.isEmpty() && !atual.equals(fotoAntiga)) {
						fotoNova = atual;
						CelularMod.LOGGER.info("[AutotestMp] Bob's new profile photo reached Alice in {} ms",
								System.currentTimeMillis() - enviada);
						marco = System.currentTimeMillis();
						sub = 1;
					} else if (System.currentTimeMillis() - enviada > 2_000)
						throw new IllegalStateException("Bob's new profile photo did not reach Alice in 2 s (still the old one)");
				}
				if (sub == 1) {
					java.util.UUID img = bilhete(fotoNova);
					// The request for the image is repeated every tick until the blob is there or
					// 5 s have passed since the photo change was seen.
					if (img != null && com.lanvotro.client.DeviceClient.blob(img) == null) {
						com.lanvotro.client.DeviceClient.requestImage(img);
						if (System.currentTimeMillis() - marco > 5_000)
							throw new IllegalStateException("the pixels of Bob's new photo never arrived");
					} else
						sub = 2;
				}
				if (sub == 2) {
					SocialPost post = postNoFeed(bobPost);
					if (post == null || !bobHandle.equalsIgnoreCase(post.username()))
						throw new IllegalStateException("Bob's old post is gone from the feed after the photo change");
					// Abre o post antigo para a foto mostrar a foto nova do autor.
					if (mc.screen instanceof com.lanvotro.gui.CelularScreen s
							&& s.activeAppInstance() instanceof com.lanvotro.gui.apps.SocialApp app)
						app.openFromRef(bobPost.toString());
					tSub = t;
					sub = 3;
				}
				// 30 ticks after opening the old post, so it has rendered with the new author
				// photo before the screenshot.
				if (sub == 3 && t == tSub + 30) {
					shot(mc, "caller_32_post_antigo_foto_nova");
					sinal("alice_viu_foto", "");
					sub = 0;
					t = 0;
					phase = 34;
				}
				break;
			}

			case 34: // grava os MIDIs no disco, importa a pasta e abre a aba MIDI do app Músicas
				t++;
				if (t == 1) gravarMidis();
				if (t == 2)
					MidiSongs.importarPasta();
				// The check runs every 10 ticks and only once the import is done, so a
				// half-finished library does not fail it.
				if (t > 2 && t % 10 == 0 && !MidiSongs.ocupado()) {
					boolean todas = true;
					for (String n : NOMES_MIDI)
						todas &= indiceDaMusica(n) >= 0;
					if (todas) {
						if (mc.screen instanceof com.lanvotro.gui.CelularScreen s) {
							s.openApp(10); // Músicas
							if (s.activeAppInstance() instanceof com.lanvotro.gui.apps.MusicApp m)
								m.autotestAbaMidi();
						}
						t = 0;
						phase = 35;
					} else if (t > 300)
						throw new IllegalStateException("MIDI import failed: " + MidiSongs.recado()
								+ " (library has " + MidiSongs.lista().size() + ")");
				}
				break;

			case 35:
			case 36:
			case 37: { // toca cada MIDI pela UI e confere que ele foi ao ar
				t++;
				int i = phase - 35;
				if (mc.screen instanceof net.minecraft.client.gui.screens.DisconnectedScreen)
					throw new IllegalStateException("disconnected while playing MIDI #" + i);
				if (t == 5) {
					if (!(mc.screen instanceof com.lanvotro.gui.CelularScreen s)
							|| !(s.activeAppInstance() instanceof com.lanvotro.gui.apps.MusicApp m))
						throw new IllegalStateException("the Music app is not open for MIDI #" + i);
					if (!m.autotestSelecionar(indiceDaMusica(NOMES_MIDI[i])) || !m.autotestTocar(me(mc)))
						throw new IllegalStateException("could not select/play MIDI #" + i);
					marco = System.currentTimeMillis();
					// Play time is counted in world ticks, not wall time, so a slow client still
					// plays the full 640 ticks (32 s at 20 ticks per second).
					tickMusica = mc.level.getGameTime();
					sinal("midi" + i, "");
				}
				if (t > 5 && sub == 0) {
					com.lanvotro.client.midi.SongPlayer.Tocando minha = com.lanvotro.client.midi.SongPlayer.minha();
					// The name is cleaned twice, and compared with the name the player reports, so
					// cleaning more than once gives the same result.
					String esperado = com.lanvotro.data.music.SongEvents.nomeLimpo(
							com.lanvotro.data.music.SongEvents.nomeLimpo(NOMES_MIDI[i]));
					if (minha != null && esperado.equals(minha.musica())) {
						CelularMod.LOGGER.info("[AutotestMp] MIDI #{} ({} chars) on air as '{}'",
								i, NOMES_MIDI[i].length(), minha.musica());
						tSub = t;
						sub = 1;
					} else if (System.currentTimeMillis() - marco > 5_000) {
						shot(mc, "caller_falha_midi" + i);
						throw new IllegalStateException("MIDI #" + i + " (" + NOMES_MIDI[i].length()
								+ " chars) did not go on air: " + MidiSongs.recado());
					}
				}
				// Screenshot names come out as caller_33_midi, caller_34_midi and caller_35_midi
				// for i = 0..2.
				if (sub == 1 && t == tSub + 20) shot(mc, "caller_3" + (3 + i) + "_midi");
				// Passa ao próximo MIDI depois de 640 ticks do mundo tocando.
				if (sub == 1 && mc.level.getGameTime() - tickMusica > 640) {
					sub = 0;
					t = 0;
					// After the third MIDI (i == 2) the next phase is 38; otherwise phases 35 → 36
					// → 37.
					phase = i == 2 ? 38 : phase + 1;
				}
				break;
			}

			case 38: // para a música e espera o outro confirmar o fim
				t++;
				if (t == 1) {
					SongPlayer.pararTudo(me(mc));
					sinal("midi_fim", "");
				}
				if (lerSinal("bob_fim") != null) {
					t = 0;
					phase = 39;
				}
				break;

			case 39: // fim: marca OK, para o servidor e fecha
				t++;
				if (t == 10) shot(mc, "caller_40_fim");
				if (t == 20) ok(mc);
				// "stop" is sent as a server command and shuts down the dedicated server for both
				// instances, so it runs only after OK is written and the peer has confirmed
				// bob_fim.
				if (t == 40) cmd(mc, "stop");
				if (t == 80) mc.stop();
				break;

			// ============ CALLEE: Social e MIDI ============
			case 40: // cria a conta e um post, e avisa o outro
				t++;
				if (t == 1) mc.setScreen(null);
				if (t == 10)
					DeviceClient.createSocialAccount(me(mc), "bobmp", fotoSolida(0xFF2060E0), "");
				// The post is created once (sub goes to 1) so the feed is not filled with
				// duplicates while waiting.
				if (t > 10 && sub == 0 && social() != null && social().hasAccount()) {
					fotoAntiga = social().profile().photo();
					DeviceClient.createSocialPost(me(mc),
							"Old post", "Posted before the photo change", "");
					sub = 1;
				}
				if (sub == 1) {
					// Espera o próprio post aparecer no feed para anunciar handle e id.
					for (SocialPost post : social().feed())
						if (me(mc).equals(post.authorId())) {
							// Only this player's own post is announced; the handle and id go on
							// lines 2 and 3 after the timestamp.
							sinal("bob_pronto", social().profile().username() + "\n" + post.id());
							sub = 0;
							t = 0;
							phase = 41;
							break;
						}
				}
				if (t == 400) throw new IllegalStateException("Bob's Social account/post was not created");
				break;

			case 41: { // confere a contagem de seguidores depois do follow e do unfollow do outro
				t++;
				if (t <= 30) openPhone(mc);
				if (t >= 10 && t <= 30) unlock(mc);
				if (t == 40 && mc.screen instanceof com.lanvotro.gui.CelularScreen s) s.openApp(3); // Social
				// sub 0 waits for follow1 and expects 1 follower; sub 1 waits for follow0 and
				// expects 0.
				String[] f = lerSinal(sub == 0 ? "follow1" : "follow0");
				if (f != null) {
					int alvo = sub == 0 ? 1 : 0;
					int seguidores = social().profile().followers();
					long passou = System.currentTimeMillis() - Long.parseLong(f[0]);
					if (seguidores == alvo) {
						CelularMod.LOGGER.info("[AutotestMp] {}: Bob's follower count = {} after {} ms",
								sub == 0 ? "follow" : "unfollow", seguidores, passou);
						shot(mc, sub == 0 ? "callee_30_seguido" : "callee_31_deixou");
						sinal(sub == 0 ? "bob_viu_follow1" : "bob_viu_follow0", "");
						// The post-increment moves sub 0 → 1 after the follow; at 1 the unfollow
						// is done and the phase moves on.
						if (sub++ == 1) {
							sub = 0;
							t = 0;
							phase = 42;
						}
					} else if (passou > 2_000)
						throw new IllegalStateException((sub == 0 ? "follow" : "unfollow")
								+ ": Bob's follower count did not update in 2 s (still " + seguidores + ")");
				}
				break;
			}

			case 42: { // troca a foto de perfil e espera o outro ver; depois abre a aba MIDI
				t++;
				if (t == 10) {
					marco = System.currentTimeMillis();
					// The signal is written before the edit, so the peer's 2 s window starts
					// before the change is sent.
					sinal("foto", "");
					DeviceClient.editSocialProfile(me(mc), "",
							fotoSolida(0xFF20C040));
				}
				if (t > 10 && sub == 0) {
					String f = social().profile().photo();
					if (!f.isEmpty() && !f.equals(fotoAntiga)) sub = 1;
					else if (System.currentTimeMillis() - marco > 2_000)
						throw new IllegalStateException("Bob's own profile photo did not change in 2 s");
				}
				if (sub == 1 && lerSinal("alice_viu_foto") != null) {
					if (mc.screen instanceof com.lanvotro.gui.CelularScreen s) {
						s.openApp(10); // Músicas
						if (s.activeAppInstance() instanceof com.lanvotro.gui.apps.MusicApp m)
							m.autotestAbaMidi();
					}
					sub = 0;
					t = 0;
					phase = 43;
				}
				break;
			}

			case 43:
			case 44:
			case 45: { // ouve cada MIDI tocado pelo outro
				t++;
				int i = phase - 43;
				if (mc.screen instanceof net.minecraft.client.gui.screens.DisconnectedScreen)
					throw new IllegalStateException("disconnected while hearing MIDI #" + i);
				// Only songs from other players count, so this side confirms it heard the peer's
				// broadcast, not its own playback.
				com.lanvotro.client.midi.SongPlayer.Tocando dela = com.lanvotro.client.midi.SongPlayer.deOutros();
				String esperado = com.lanvotro.data.music.SongEvents.nomeLimpo(
						com.lanvotro.data.music.SongEvents.nomeLimpo(NOMES_MIDI[i]));
				if (dela != null && esperado.equals(dela.musica())) {
					CelularMod.LOGGER.info("[AutotestMp] Bob hears MIDI #{} as '{}'", i, dela.musica());
					shot(mc, "callee_3" + (3 + i) + "_midi");
					t = 0;
					phase = i == 2 ? 46 : phase + 1;
				} else {
					String[] s = lerSinal("midi" + i);
					// The 8 s timeout only starts once the peer has signalled that MIDI #i
					// started; before that, this side waits with no limit of its own and only the
					// watchdog applies.
					if (s != null && System.currentTimeMillis() - Long.parseLong(s[0]) > 8_000)
						throw new IllegalStateException("Bob did not hear MIDI #" + i
								+ " (heard: " + (dela == null ? "nothing" : "'" + dela.musica() + "'") + ")");
				}
				break;
			}

			case 46: // o outro terminou: marca OK, avisa e fecha
				t++;
				// sub guards against writing OK and bob_fim again on every tick while waiting 40
				// ticks to close.
				if (lerSinal("midi_fim") != null && sub == 0) {
					ok(mc);
					sinal("bob_fim", "");
					sub = 1;
					tSub = t;
				}
				if (sub == 1 && t == tSub + 40) mc.stop();
				break;
		}
	}

	/** Quadros enviados no momento em que o celular foi fechado. */
	private static int framesAoFechar = 0;
	/** Quadro remoto no momento de fechar o celular: tem de mudar depois. */
	private static String quadroAoFechar = null;

	/** Fecha o celular durante o vídeo e guarda o estado para comparar depois. */
	private static void fecharCelularNoVideo(Minecraft mc) {
		mc.setScreen(null);
		framesAoFechar = DeviceClient.framesSent();
		java.util.UUID peer = peerId(mc);
		quadroAoFechar = peer == null ? null : DeviceClient.remoteCameraFrame(peer);
	}

	/** Com o celular fechado, a câmera seguiu mandando e o quadro remoto foi atualizado. */
	private static void assertVideoComCelularFechado(Minecraft mc) {
		java.util.UUID peer = peerId(mc);
		String agoraQ = peer == null ? null : DeviceClient.remoteCameraFrame(peer);
		int enviados = DeviceClient.framesSent() - framesAoFechar;
		CelularMod.LOGGER.info("[AutotestMp] video with the phone closed: sent {} new frames, remote frame updated={}",
				enviados, agoraQ != null && agoraQ != quadroAoFechar);
		if (enviados <= 0)
			throw new IllegalStateException("phone closed: my camera stopped sending");
		if (agoraQ == null || agoraQ == quadroAoFechar)
			throw new IllegalStateException("phone closed: the remote video froze/vanished");
	}

	/** Progresso interno da fase atual. */
	private static int sub = 0;
	/** Valor de `t` numa marca dentro da fase. */
	private static int tSub = 0;
	/** Âncora de wall-clock para medir latências. */
	private static long marco = 0;
	/** Tick do mundo em que o MIDI atual começou a tocar. */
	private static long tickMusica = 0;
	/** Handle e id do post do outro jogador, e as fotos de perfil dele antes e depois da troca. */
	private static String bobHandle = "";
	private static java.util.UUID bobPost = null;
	private static String fotoAntiga = "";
	private static String fotoNova = "";

	/** Nomes dos MIDIs: 60 e 250 caracteres, e um com acentos, símbolos, emoji e código de formatação. */
	private static final String[] NOMES_MIDI = {
			("Sixty char MIDI name " + "abcdefghij".repeat(6)).substring(0, 60),
			("Two hundred fifty char MIDI name " + "0123456789".repeat(25)).substring(0, 250),
			"Ação & Ünïcødé — 日本語 ★ (remix) 🎵 [v2] {#1} ~'%20'! +=,; §c end",
	};

	private static long agora() {
		return System.currentTimeMillis();
	}

	private static SocialView social() {
		DeviceView snap = DeviceClient.lastSnapshot();
		return snap == null ? null : snap.redeSocial();
	}

	private static SocialPost postNoFeed(java.util.UUID id) {
		if (social() == null || id == null) return null;
		for (SocialPost post : social().feed()) if (id.equals(post.id())) return post;
		return null;
	}

	/** Se o handle está na lista de quem eu sigo. */
	private static boolean sigo(String handle) {
		if (social() == null) return false;
		for (String h : social().followingUsernames())
			if (h.equalsIgnoreCase(handle)) return true;
		return false;
	}

	/** UUID de uma foto no formato "img:<uuid>", ou null. */
	private static java.util.UUID bilhete(String foto) {
		if (foto == null || !foto.startsWith("img:")) return null;
		try {
			return java.util.UUID.fromString(foto.substring("img:".length()));
		} catch (IllegalArgumentException ruim) { return null; }
	}

	/** Foto 64×64 de uma cor só, codificada como string de foto. */
	private static String fotoSolida(int abgr) {
		try (com.mojang.blaze3d.platform.NativeImage img = new com.mojang.blaze3d.platform.NativeImage(64, 64, false)) {
			for (int y = 0; y < 64; y++)
				for (int x = 0; x < 64; x++)
					img.setPixelRGBA(x, y, abgr);
			// The second argument 64 matches the 64×64 image size.
			return com.lanvotro.gui.WirePhoto.codificar(img, 64);
		}
	}

	/** Pasta de sinais compartilhada pelas duas instâncias, ao lado do gameDirectory. */
	private static java.nio.file.Path sinais() {
		return Minecraft.getInstance().gameDirectory.toPath().toAbsolutePath().normalize()
				.getParent().resolve("mp_sinais");
	}

	/** Escreve um sinal: 1ª linha é o timestamp, depois o extra. */
	private static void sinal(String nome, String extra) {
		try {
			java.nio.file.Files.createDirectories(sinais());
			// The timestamp comes first so a reader can measure latency; the extra text may span
			// several lines.
			java.nio.file.Files.writeString(sinais().resolve(nome), agora() + "\n" + extra,
					java.nio.charset.StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("could not write signal " + nome, e);
		}
	}

	/** Linhas de um sinal; null se ele não existe ou ainda está sendo escrito. */
	private static String[] lerSinal(String nome) {
		java.nio.file.Path p = sinais().resolve(nome);
		if (!java.nio.file.Files.exists(p)) return null;
		try {
			String[] linhas = java.nio.file.Files.readString(p, java.nio.charset.StandardCharsets.UTF_8).split("\n");
			// A file that exists but is still empty reads as blank and counts as not present,
			// which covers a read while the file is being written.
			return linhas.length == 0 || linhas[0].isBlank() ? null : linhas;
		} catch (Exception meioEscrito) {
			return null;
		}
	}

	/** Índice da música na biblioteca de MIDIs, ou -1. */
	private static int indiceDaMusica(String nome) {
		List<MidiSongs.Song> lista = MidiSongs.lista();
		for (int i = 0; i < lista.size(); i++)
			if (nome.equals(lista.get(i).nome())) return i;
		return -1;
	}

	/** Apaga a pasta de MIDIs e grava nela um .mid sintético para cada nome de NOMES_MIDI. */
	private static void gravarMidis() throws Exception {
		java.nio.file.Path pasta = com.lanvotro.client.midi.MidiSongs.pasta();
		java.nio.file.Files.createDirectories(pasta);
		try (java.util.stream.Stream<java.nio.file.Path> velhos = java.nio.file.Files.list(pasta)) {
			// Old files are removed first so the imported library has exactly the three test songs
			// and the lookup by name can't match a stale one.
			for (java.nio.file.Path p : velhos.toList()) java.nio.file.Files.deleteIfExists(p);
		}
		for (int i = 0; i < NOMES_MIDI.length; i++) {
			// 48 notas curtas, tons diferentes para cada arquivo.
			javax.sound.midi.Sequence seq = new javax.sound.midi.Sequence(
					javax.sound.midi.Sequence.PPQ, 480);
			javax.sound.midi.Track trilha = seq.createTrack();
			for (int n = 0; n < 48; n++) {
				// Notes run 60–64, 63–67 and 66–70 for files 0, 1 and 2; each lasts 200 of the 240
				// ticks between notes at 480 PPQ.
				int nota = 60 + i * 3 + (n % 5);
				trilha.add(new javax.sound.midi.MidiEvent(
						new javax.sound.midi.ShortMessage(javax.sound.midi.ShortMessage.NOTE_ON, 0, nota, 100), n * 240L));
				trilha.add(new javax.sound.midi.MidiEvent(
						new javax.sound.midi.ShortMessage(javax.sound.midi.ShortMessage.NOTE_OFF, 0, nota, 0), n * 240L + 200));
			}
			java.io.ByteArrayOutputStream saida = new java.io.ByteArrayOutputStream();
			// MIDI file type 0, a single track.
			javax.sound.midi.MidiSystem.write(seq, 0, saida);
			java.nio.file.Files.write(pasta.resolve(NOMES_MIDI[i] + ".mid"), saida.toByteArray());
		}
	}

	private static UUID me(Minecraft mc) {
		return mc.player.getUUID();
	}

	private static CallView snap() {
		return DeviceClient.lastCallSnapshot();
	}

	private static long lastOpenTryMs = 0;

	private static UUID callId() {
		CallView s = snap();
		return s == null ? null : s.callId();
	}

	/** Se eu já atendi a chamada atual. */
	private static boolean meAccepted(Minecraft mc) {
		CallView s = snap();
		if (s == null || s.participants() == null) return false;
		for (CallParticipant p : s.participants())
			if (p.playerId().equals(me(mc))) return p.accepted();
		return false;
	}

	/** ID do outro participante, pra buscar o quadro remoto dele. */
	private static UUID peerId(Minecraft mc) {
		CallView s = snap();
		if (s == null || s.participants() == null) return null;
		for (CallParticipant p : s.participants())
			if (!p.playerId().equals(me(mc))) return p.playerId();
		return null;
	}

	private static boolean remoteFramePresent(Minecraft mc) {
		UUID peer = peerId(mc);
		if (peer == null) return false;
		String f = DeviceClient.remoteCameraFrame(peer);
		return f != null && !f.isEmpty();
	}

	private static boolean parOnline(Minecraft mc) {
		if (mc.getConnection() == null) return false;
		for (net.minecraft.client.multiplayer.PlayerInfo info : mc.getConnection().getOnlinePlayers())
			if (PEER.equalsIgnoreCase(info.getProfile().getName())) return true;
		return false;
	}

	/** Abre o celular usando o item na mão, no máximo uma tentativa a cada 250 ms. */
	private static void openPhone(Minecraft mc) {
		if (mc.screen instanceof com.lanvotro.gui.CelularScreen) return;
		long now = System.currentTimeMillis();
		// At most one use of the item every 250 ms, so one screen opening is not overlapped by a
		// second use.
		if (now - lastOpenTryMs < 250) return;
		lastOpenTryMs = now;
		mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
	}

	/** Destrava a tela com ENTER. */
	private static void unlock(Minecraft mc) {
		if (!(mc.screen instanceof com.lanvotro.gui.CelularScreen s)) return;
		if (s.isLocked())
			s.keyPressed(257, 0, 0);
	}

	/** Abre o app de mensagens na aba de chamadas. */
	private static void openCallsTab(Minecraft mc) {
		if (!(mc.screen instanceof com.lanvotro.gui.CelularScreen s)) return;
		s.openApp(1);
		if (s.activeAppInstance() instanceof com.lanvotro.gui.apps.MessagesApp mensagens)
			mensagens.openCallsTab();
	}

	/** Falha se o celular não estiver aberto ou a tela da chamada não estiver em tela cheia. */
	private static void assertCallScreen(Minecraft mc, String what) {
		if (!(mc.screen instanceof com.lanvotro.gui.CelularScreen s))
			throw new IllegalStateException("the phone is not open at '" + what + "'");
		if (!s.callFullscreen())
			throw new IllegalStateException("call screen did not take over at '" + what + "' (lockscreen/app on top) state=" + state());
	}

	/** Chamada ativa com pelo menos dois participantes, todos tendo atendido e com voz. */
	private static boolean vozPronta() {
		CallView s = snap();
		if (s == null || !s.inCall() || !"active".equalsIgnoreCase(s.state())) return false;
		// Fewer than two participants is never ready, even if all present have voice.
		if (s.participants() == null || s.participants().size() < 2) return false;
		for (CallParticipant p : s.participants())
			if (!p.accepted() || !p.hasVoice()) return false;
		return true;
	}

	/** Atualiza as marcas de voz da chamada atual; uma chamada nova zera as marcas. */
	private static void pulsoDaVoz() {
		java.util.UUID atual = callId();
		// A new call id resets all voice marks; a null id (no call) keeps the marks of the last
		// call.
		if (atual != null && !atual.equals(vozChamada)) {
			vozChamada = atual;
			ativaMs = 0;
			vozProntaMs = 0;
			tomMs = 0;
			desligueiMs = 0;
		}
		if (ativaMs == 0 && "active".equalsIgnoreCase(state())) ativaMs = Util.getMillis();
		if (vozProntaMs == 0 && vozPronta()) {
			vozProntaMs = Util.getMillis();
			CelularMod.LOGGER.info("[AutotestMp] voice line open on both sides");
		}
	}

	/** Pacotes de voz recebidos para considerar que a voz chegou. */
	private static final int PACOTES_DE_VOZ_MINIMOS = 60;
	/** Espera entre a linha de voz abrir e o tom ser disparado. */
	private static final long ESPERA_ANTES_DO_TOM_MS = 1_000;
	/** Duração considerada para o tom de teste. */
	private static final long TOM_DURACAO_MS = 2_000;
	/** Folga extra para a voz chegar do outro lado depois do tom. */
	private static final long ESPERA_DA_VOZ_MS = 6_000;
	private static final long ESPERA_DA_LINHA_MS = 15_000;

	/** Dispara o tom de teste uma vez por chamada, quando a linha de voz estiver aberta nos dois lados. */
	private static void falarQuandoPronto(Minecraft mc) {
		if (tomMs > 0) return; // já disparou nesta chamada
		if (vozProntaMs == 0) {
			if (ativaMs > 0 && Util.getMillis() - ativaMs > ESPERA_DA_LINHA_MS)
				throw new IllegalStateException("voice channel did not open on both sides in "
						+ ESPERA_DA_LINHA_MS / 1000 + " s — " + com.lanvotro.calls.VoiceStatus.resumo());
			return; // linha ainda não abriu
		}
		// The tone waits 1 s after both lines open so that the first packets are not lost while
		// the peer's line is still starting.
		if (Util.getMillis() - vozProntaMs < ESPERA_ANTES_DO_TOM_MS) return;
		tomMs = Util.getMillis();
		cmd(mc, "phone testvoice");
	}

	/** Se a voz do outro lado já chegou; falha se o prazo passar sem ela. */
	private static boolean vozChegou(String quando) {
		int pacotes = com.lanvotro.calls.VoiceStatus.pacotesRecebidos();
		int pico = com.lanvotro.calls.VoiceStatus.picoRecebido();
		// Both a packet count and a nonzero peak are needed, so silent packets alone don't count
		// as voice.
		if (pacotes >= PACOTES_DE_VOZ_MINIMOS && pico > 0) {
			CelularMod.LOGGER.info("[AutotestMp] voice at {}: {} packets, {} samples, peak {} ({})",
					quando, pacotes, com.lanvotro.calls.VoiceStatus.amostrasRecebidas(),
					pico, com.lanvotro.calls.VoiceStatus.resumo());
			return true;
		}
		// Prazo contado a partir da linha aberta; sem ela, a partir da chamada ativa.
		long prazo = vozProntaMs > 0 ? vozProntaMs + ESPERA_ANTES_DO_TOM_MS + TOM_DURACAO_MS + ESPERA_DA_VOZ_MS
				: ativaMs > 0 ? ativaMs + ESPERA_DA_LINHA_MS : 0;
		if (prazo != 0 && Util.getMillis() >= prazo)
			throw new IllegalStateException("voice did not arrive at " + quando + ": packets="
					+ pacotes + " (minimum " + PACOTES_DE_VOZ_MINIMOS + ") peak=" + pico
					+ " voiceLineOpen=" + (vozProntaMs > 0) + " stillInCall=" + inCall() + " — " + com.lanvotro.calls.VoiceStatus.resumo());
		return false;
	}

	private static int sentFramesSinceBaseline() {
		return DeviceClient.framesSent() - framesSentBaseline;
	}

	private static boolean inCall() {
		CallView s = snap();
		return s != null && s.inCall();
	}

	private static String state() {
		CallView s = snap();
		// A null state becomes "null" through valueOf, so comparisons with "active" and similar
		// fail instead of throwing.
		return s == null ? "" : String.valueOf(s.state());
	}

	/** Número do contato com esse nome, ou null. */
	private static String contactNumber(String name) {
		com.lanvotro.data.DeviceView snap = com.lanvotro.client.DeviceClient.lastSnapshot();
		if (snap == null || snap.contacts() == null) return null;
		for (com.lanvotro.data.ContactView c : snap.contacts())
			if (c.customName() != null && c.customName().equalsIgnoreCase(name)) return c.number();
		return null;
	}

	private static void shot(Minecraft mc, String name) {
		Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
				c -> CelularMod.LOGGER.info("[AutotestMp] shot {}", name));
	}

	private static void cmd(Minecraft mc, String command) {
		mc.player.connection.sendCommand(command);
	}

	/** Zera o volume geral; uma falha aqui não impede o teste. */
	private static void mute(Minecraft mc) {
		try {
			// The volume is muted because the test tone and MIDIs would otherwise play out loud on
			// both machines.
			mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(0.0);
		} catch (Throwable ignored) {
		}
	}

	private static void ok(Minecraft mc) throws Exception {
		// The OK file is written under screenshots with the role in its text, so each instance
		// leaves its own marker.
		File dir = new File(mc.gameDirectory, "screenshots");
		dir.mkdirs();
		Files.writeString(new File(dir, "AUTOTEST_MP_OK.txt").toPath(), "ok " + ROLE);
		CelularMod.LOGGER.info("[AutotestMp] done ({})", ROLE);
	}
}
