package com.lanvotro.gui;
import com.lanvotro.calls.VoiceStatus;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.Ringtones;
import com.lanvotro.client.SelfieCapture;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.calls.CallParticipant;
import com.lanvotro.data.calls.CallView;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public class CelularScreen extends Screen implements ScreenCallbacks {
	// Jogador dono deste celular; usado nas ações da chamada (Dialer.*).
	private final UUID dono;

	// === Estado da chamada ===
	private CallView chamada;

	// Cache das texturas dos frames de câmera recebidos.
	private final VideoTextures cacheDeFrames = new VideoTextures();

	/** Chamada ativa encolhida na faixa fina em vez da tela cheia. */
	private boolean chamadaEncolhida = false;
	/** Chamada em que desliguei a câmera sem que o outro tivesse vídeo. */
	private UUID videoFechadoNaChamada = null;

	/** Espelhar meu vídeo no quadradinho (câmera frontal). */
	private boolean cameraFrontal = false;
	private boolean vivaVoz = false;         // loudspeaker

	/** Canto do quadradinho com meu vídeo: 0=TL 1=TR 2=BR 3=BL. */
	private int cantoPip = 1;
	// Posição animada do quadradinho com MEU vídeo
	private final Motion.Value pipAnimX = new Motion.Value(0, 260, Motion.OUT_CUBIC);
	private final Motion.Value pipAnimY = new Motion.Value(0, 260, Motion.OUT_CUBIC);
	// estado do arrasto: offset pro mouse no momento que segurou + se ja saiu do
	// lugar (um clique pequeno NAO conta como arrasto, senao o quadradinho "anda"
	// quando tu so queria tocar num botao).
	private boolean puxandoPip = false;
	private int pegaPipDx = 0;
	private int pegaPipDy = 0;
	private boolean pipSaiuDoLugar = false;

	/** Último momento (ms) em que tocaste nos controles — para ocultá-los depois de um tempo na chamada de vídeo. */
	private long msControlesTocados = 0L;

	// Brilho de hover dos botoes da chamada.
	private final Motion.Value[] luzBotaoChamada = valores(6, 100L);
	private final Motion.Timer animEntraChamada = new Motion.Timer();

	/**
	 * FPS do vídeo do OUTRO (recebido pela rede). Zero = ainda conectando ou sem vídeo.
	 */
	private int fpsDoOutro = 0;

	// Ultima posicao do cursor, usada para o hover dos botoes da chamada.
	private int cursorX = -1;
	private int cursorY = -1;

	/**
	 * A chamada tem vídeo? Vale se há vídeo na tela, se o outro manda vídeo, se eu transmito
	 * ou se a própria chamada é do tipo vídeo.
	 */
	private boolean chamadaComVideo() {
		// The kind comparison ignores case. Any one of the four sources is enough to treat the
		// call as video.
		return videoNaTela() || outroComVideo() || DeviceClient.isVideoSharingActive() || (chamada != null && "video".equalsIgnoreCase(chamada.kind()));
	}

	/** Tempo de chamada em MM:SS. */
	private static String relogioDaChamada(long ms) {
		// Negative elapsed time is shown as 00:00. 125000 ms gives "02:05", and minutes are not
		// wrapped, so 100 minutes prints as "100:00".
		long s = Math.max(0, ms) / 1000;
		return doisDigitos((int) (s / 60)) + ":" + doisDigitos((int) (s % 60));
	}

	private static String doisDigitos(int v) {
		return v < 10 ? "0" + v : Integer.toString(v);
	}

	/**
	 * Aviso de voz da chamada: servidor sem voz, voz desconectada, microfone mudo
	 * ou um participante sem voz.
	 */
	private void avisoDeVoz(GuiGraphics tela, int y) {
		// Read the field once into a local so the checks below all see the same call.
		CallView c = chamada;
		if (c == null) return;
		String aviso = null;
		if (!c.voiceAvailable()) {
			aviso = "No voice: server has no Simple Voice Chat";
		} else if (VoiceStatus.instalado() && (!VoiceStatus.conectado() || VoiceStatus.desativado())) {
			aviso = "Voice disconnected — press V";
		} else if (VoiceStatus.instalado() && VoiceStatus.mudo()) {
			aviso = "Mic muted in Simple Voice Chat — press V";
		} else {
			// o primeiro participante sem voz decide o aviso
			for (CallParticipant p : c.participants()) {
				if (!p.hasVoice()) {
					// The message depends on whether the first participant without voice is me or
					// someone else.
					aviso = p.playerId().equals(meuId())
							? "No voice: you are not in Simple Voice Chat — press V"
							: "No voice: " + nomeNaChamada(p) + " is not in Simple Voice Chat";
					break;
				}
			}
		}
		if (aviso == null) return;
		String t = encurtar(aviso, telaW() - 44);
		int pw = font.width(t) + 20;
		int px = telaX() + (telaW() - pw) / 2;
		capsula(tela, px, y, pw, 16, comAlfa(0xFFFB923C, 42));
		escrever(tela, t, px + 10, y + 4, 0xFFFBBF77);
	}

	// === TELAS DE CHAMADA ===

	/** Alguém está te ligando — atender/recusar. */
	private void pintarChamandoVoce(GuiGraphics tela) {
		int x = telaX(), y = telaY(), w = telaW(), h = telaH();
		fundoDaChamada(tela, 0xFF22C55E);

		CallParticipant caller = quemEstaLigando();
		String nome = nomeNaChamada(caller);

		boolean vídeo = chamadaComVideo();
		textoNoMeio(tela, encurtar((vídeo ? "Video call from " : "Voice call from ") + nome, w - 24), x, y + 44, w, 0xFFA3ACBC);
		avatarDaChamada(tela, caller, nome, x + w / 2, y + 150, 92, 0xFF22C55E, 1f);
		// Scaled text is 1.7 times the font width, so half of it is width * 17 / 20. For example,
		// a 40 px name shifts left by 34 to be centred.
		textoEscalado(tela, Fonts.bold(), nome, x + w / 2 - font.width(nome) * 17 / 20, y + 214, 1.7f, 0xFFF5F7FB);
		textoNoMeio(tela, caller == null ? "" : Numbers.formatar(caller.number()),
				x, y + 240, w, 0xFFA3ACBC);
		avisoDeVoz(tela, y + 262);

		float op = animEntraChamada.t(320, Motion.OUT_BACK);
		// OUT_BACK overshoots past 1, so the discs grow slightly larger than 52 before settling.
		int d = Math.round(52 * op);
		// answer: green circle, phone white above. decline: red circle, X.
		int cy = y + h - 96, ax = x + w / 2 - 58, rx = x + w / 2 + 58;
		disco(tela, ax, cy, d / 2, 0xFF22C55E);
		simboloDaChamada(tela, 7, ax, cy, 0xFFFFFFFF);
		textoNoMeio(tela, "Answer", ax - 40, cy + 34, 80, 0xFFF5F7FB);
		disco(tela, rx, cy, d / 2, 0xFFEF4444);
		simboloDaChamada(tela, 5, rx, cy, 0xFFFFFFFF);
		textoNoMeio(tela, "Decline", rx - 40, cy + 34, 80, 0xFFF5F7FB);
	}

	/** Tu ligaste: esperando o outro atender, com os controles da chamada. */
	private void pintarChamandoAlguem(GuiGraphics tela) {
		int x = telaX(), y = telaY(), w = telaW(), h = telaH();
		int destaque = tema().accent;  // cor de destaque do tema
		fundoDaChamada(tela, destaque);

		CallParticipant other = quemEstaLigando();  // o "outro lado" (na chamada 1→1)
		String nome = nomeNaChamada(other);
		boolean vídeo = chamadaComVideo();
		textoNoMeio(tela, vídeo ? "Video call" : "Voice call", x, y + 44, w, 0xFFA3ACBC);
		avatarDaChamada(tela, other, nome, x + w / 2, y + 150, 92, destaque, 1f);
		textoEscalado(tela, Fonts.bold(), nome, x + w / 2 - font.width(nome) * 17 / 20, y + 214, 1.7f, 0xFFF5F7FB);
		// "Calling..." com os pontinhos animando.
		int dots = (int) ((Motion.now() / 420L) % 4);
		// dots steps through 0 to 3 every 420 ms, a full cycle of 1680 ms. It goes from "Calling"
		// to "Calling...".
		textoNoMeio(tela, "Calling" + "...".substring(0, Math.min(3, dots)), x, y + 240, w, 0xFFA3ACBC);
		avisoDeVoz(tela, y + 262);
		pintarControlesDaChamada(tela, y + h - 96, true);
	}

	/** Conversa ATIVA (1→1 de áudio): relogio, status, controles. */
	private void pintarChamadaAtiva(GuiGraphics tela) {
		int x = telaX(), y = telaY(), w = telaW(), h = telaH();
		int destaque = tema().accent;  // cor de destaque do tema
		fundoDaChamada(tela, destaque);

		CallParticipant other = quemEstaLigando();
		String nome = nomeNaChamada(other);
		boolean otherSpeaking = other != null && other.speaking();
		boolean iSpeak = chamada.participants().stream()
				.anyMatch(p -> p.playerId().equals(meuId()) && p.speaking()) && !chamada.selfMuted();

		textoNoMeio(tela, relogioDaChamada(DeviceClient.callElapsedMs()), x, y + 44, w, 0xFFA3ACBC);
		avatarDaChamada(tela, other, nome, x + w / 2, y + 150, 92,
				otherSpeaking ? 0xFF22C55E : destaque, otherSpeaking ? 1f : 0f);
		textoEscalado(tela, Fonts.bold(), nome, x + w / 2 - font.width(nome) * 17 / 20, y + 214, 1.7f, 0xFFF5F7FB);

		// Status da chamada.
		String status = chamada.selfMuted() ? "Mic off"
				: otherSpeaking ? "Speaking" : iSpeak ? "Speaking (you)" : "Connected";
		int statusColor = chamada.selfMuted() ? 0xFFEF4444 : (otherSpeaking || iSpeak) ? 0xFF22C55E : 0xFFA3ACBC;
		int stw = font.width(status) + 20;
		capsula(tela, x + (w - stw) / 2, y + 236, stw, 16, comAlfa(statusColor, 40));
		textoNoMeio(tela, status, x, y + 240, w, statusColor);
		avisoDeVoz(tela, y + 260);

		pintarControlesDaChamada(tela, y + h - 96, false);
	}

	/**
	 * Fila de controles da chamada (mudo · viva-voz · câmera · encerrar), com rótulo embaixo.
	 * Na chamada ativa ganha também o botão de encolher acima da fila.
	 */
	private void pintarControlesDaChamada(GuiGraphics tela, int cy, boolean outgoing) {
		int d = 44, gap = 16;
		boolean mudo = chamada.selfMuted();
		boolean còmera = DeviceClient.isVideoSharingActive();
		int mx = cursorX, my = cursorY;
		// Hover slots 0 to 3 follow the button order left to right, and slot 4 is the shrink
		// button. The video bar reuses slots 0 to 3 for its own four buttons.
		botaoRedondo(tela, centroDoBotao(4, 0, d, gap), cy, d, mudo ? 0xFFEF4444 : 0xFF283041,
				0xFFFFFFFF, mudo ? 1 : 0, mudo ? "Unmute" : "Mute", luzBotaoChamada[0], mx, my);
		botaoRedondo(tela, centroDoBotao(4, 1, d, gap), cy, d, vivaVoz ? comAlfa(0xFFFFFFFF, 220) : 0xFF283041,
				vivaVoz ? 0xFF111827 : 0xFFFFFFFF, 4, "Speaker", luzBotaoChamada[1], mx, my);
		botaoRedondo(tela, centroDoBotao(4, 2, d, gap), cy, d, còmera ? 0xFF22C55E : 0xFF283041,
				0xFFFFFFFF, còmera ? 2 : 3, còmera ? "Camera" : "Video", luzBotaoChamada[2], mx, my);
		botaoRedondo(tela, centroDoBotao(4, 3, d, gap), cy, d, 0xFFEF4444,
				0xFFFFFFFF, 5, outgoing ? "Cancel" : "End", luzBotaoChamada[3], mx, my);
		if (!outgoing) {
			// botão de encolher a chamada para a faixa fina
			int cx = telaX() + telaW() / 2;
			// The shrink button sits 62 px above the row with a 30 px diameter. The click test
			// uses a radius of 19.
			botaoRedondo(tela, cx, cy - 62, 30, comAlfa(0xFFFFFFFF, 26), 0xFFF5F7FB, 6, "", luzBotaoChamada[4], mx, my);
		}
	}

	/**
	 * Chamada 1→1 de VÍDEO em tela cheia: o vídeo do outro (ou o avatar, com a câmera dele
	 * desligada), meu quadradinho e faixas de controle que somem quando paradas.
	 */
	private void pintarVideoChamada(GuiGraphics tela) {
		int x = telaX(), y = telaY(), w = telaW(), h = telaH();
		CallParticipant other = quemEstaLigando();
		String nome = nomeNaChamada(other);

		// fundo escuro atrás; o vídeo cobre tudo
		tela.fill(x, y, x + w, y + h, 0xFF05070B);

		// Textura do último frame recebido do outro, se houver.
		String frame = (other == null) ? null : DeviceClient.remoteCameraFrame(other.playerId());
		ResourceLocation rl = (frame != null && !frame.isEmpty())
				? cacheDeFrames.getOrCreate(other.playerId(), frame) : null;

		recorteLogico(tela, x, y, w, h);
		if (rl != null) {
			// Quadrado da largura da tela, centralizado na vertical.
			int side = w;
			// The square side equals the screen width and is centred vertically. When it is taller
			// than the screen, the logical clip trims the overflow.
			tela.blit(rl, x, y + (h - side) / 2, 0.0F, 0.0F, side, side, side, side);
		} else {
			// Sem vídeo do outro: gradiente escuro com o avatar dele.
			for (int i = 0; i < h; i += 3)
				tela.fill(x, y + i, x + w, Math.min(y + h, y + i + 3),
						misturarCor(0xFF161E2B, 0xFF070A10, i / (float) h));
			avatarDaChamada(tela, other, nome, x + w / 2, y + h / 2 - 30, 86, tema().accent, 0f);
			textoNoMeio(tela, encurtar("Camera off · " + nome, w - 24), x, y + h / 2 + 30, w, 0xFFA3ACBC);
		}
		fimDoRecorte(tela);
		arredondarCantos(tela, x, y, w, h, 14, 0xFF05070B);

		avisoDeVoz(tela, y + 34);
		pintarMeuQuadradinho(tela);

		// Faixas do topo e de baixo, esmaecidas depois de um tempo sem toque.
		float ctl = opacidadeDosControles();
		// Fully faded controls are not drawn at all.
		if (ctl <= 0.01f) return;
		Motion.withAlpha(tela, ctl, () -> {
			tela.fill(x, y, x + w, y + 30, 0xAA000000);
			escrever(tela, encurtar(nome, w - 96), x + 12, y + 7, 0xFFF5F7FB);
			textoADireita(tela, relogioDaChamada(DeviceClient.callElapsedMs()), x + w - 12, y + 7, 0xFFF5F7FB);
			escrever(tela, "Video", x + 12, y + 17, 0xFFA3ACBC);
			String q = fpsDoOutro <= 0 ? "connecting" : fpsDoOutro + " fps";
			// Below 3 fps the counter is drawn in orange, otherwise in green. Zero or less reads
			// "connecting".
			textoADireita(tela, q, x + w - 12, y + 17, comAlfa(fpsDoOutro >= 3 ? 0xFF22C55E : 0xFFFB923C, 200));

			// barra de baixo: mudo · câmera · encolher · encerrar
			int barY = y + h - 62;
			tela.fill(x, barY, x + w, y + h, 0xAA000000);
			int d = 38, gap = 14, cy = barY + 26;
			boolean mudo = chamada.selfMuted();
			boolean cam = DeviceClient.isVideoSharingActive();
			int mx = cursorX, my = cursorY;
			botaoRedondo(tela, centroDoBotao(4, 0, d, gap), cy, d, mudo ? 0xFFEF4444 : 0xFF283041,
					0xFFFFFFFF, mudo ? 1 : 0, "", luzBotaoChamada[0], mx, my);
			botaoRedondo(tela, centroDoBotao(4, 1, d, gap), cy, d, cam ? 0xFF22C55E : 0xFF283041,
					0xFFFFFFFF, cam ? 2 : 3, "", luzBotaoChamada[1], mx, my);
			botaoRedondo(tela, centroDoBotao(4, 2, d, gap), cy, d, comAlfa(0xFFFFFFFF, 26),
					0xFFF5F7FB, 6, "", luzBotaoChamada[2], mx, my);
			botaoRedondo(tela, centroDoBotao(4, 3, d, gap), cy, d, 0xFFEF4444,
					0xFFFFFFFF, 5, "", luzBotaoChamada[3], mx, my);
		});
	}

	/** Meu vídeo num quadradinho em um dos cantos; espelhado com a câmera frontal. */
	private void pintarMeuQuadradinho(GuiGraphics tela) {
		int x = telaX(), y = telaY(), w = telaW(), h = telaH();
		int pw = 84, ph = 84;

		int[] home = cantoDoPip(cantoPip, pw, ph);
		// Não arrastando: a animação persegue o canto escolhido.
		if (!puxandoPip) {
			pipAnimX.set(home[0]); pipAnimY.set(home[1]);
		}
		int px = Math.round(pipAnimX.get()), py = Math.round(pipAnimY.get());

		// moldura
		tela.fill(px - 1, py - 1, px + pw + 1, py + ph + 1, 0xFF1B2230);
		recorteLogico(tela, px, py, pw, ph);
		SceneMirror retrato = SelfieCapture.buffer();   // my buffer
		// Sharing off takes priority over any buffered frame, so "Camera off" shows even when a
		// picture is still held.
		if (!DeviceClient.isVideoSharingActive()) {
			tela.fill(px, py, px + pw, py + ph, 0xFF11161F); // camera off
			textoNoMeio(tela, "Camera", px, py + ph / 2 - 9, pw, 0xFFA3ACBC);
			textoNoMeio(tela, "off", px, py + ph / 2 + 1, pw, 0xFFA3ACBC);
		} else if (retrato != null && retrato.isReady()) {
			// espelhado horizontalmente com a câmera frontal
			if (cameraFrontal) {
				tela.pose().pushPose();
				tela.pose().translate(px + pw, py, 0);
				tela.pose().scale(-1f, 1f, 1f);
				retrato.desenharEm(tela, 0, 0, pw, ph);
				tela.pose().popPose();
			} else {
				retrato.desenharEm(tela, px, py, pw, ph);
			}
		} else {
			tela.fill(px, py, px + pw, py + ph, 0xFF11161F);
			textoNoMeio(tela, "Starting…", px, py + ph / 2 - 4, pw, 0xFFA3ACBC);
		}
		fimDoRecorte(tela);
		arredondarCantos(tela, px, py, pw, ph, 10, 0xFF05070B);
		// etiqueta "You"
		tela.fill(px + 4, py + ph - 13, px + 4 + font.width("You") + 8, py + ph - 3, 0x99000000);
		escrever(tela, "You", px + 8, py + ph - 12, 0xFFF5F7FB);
	}

	/** Posição (top-left) do quadradinho em um dos 4 cantos. 0=TL 1=TR 2=BR 3=BL. */
	private int[] cantoDoPip(int corner, int pw, int ph) {
		int x = telaX(), y = telaY(), w = telaW(), h = telaH();
		// base keeps the picture above the 62 px control bar, leaving a 10 px gap that matches the
		// side margin m.
		int m = 10, topo = 38, base = 72;  // base = acima da barra de controles
		return switch (corner) {
			case 0 -> new int[]{x + m, y + topo};                       // topo-esquerda
			case 2 -> new int[]{x + w - pw - m, y + h - ph - base};     // base-direita
			case 3 -> new int[]{x + m, y + h - ph - base};              // base-esquerda
			// Any value outside 0 to 3 falls back to the top-right corner, which is also the
			// initial cantoPip.
			default -> new int[]{x + w - pw - m, y + topo};             // topo-direita
		};
	}

	/**
	 * Opacidade dos controles de vídeo: inteira até 3s sem toque, depois esmaece até 0
	 * (some na hora com movimento reduzido).
	 */
	private float opacidadeDosControles() {
		long idle = Motion.now() - msControlesTocados;
		if (idle < 3000) return 1f;
		if (Motion.reduced()) return 0f;
		// The fade lasts 320 ms after the 3 s hold. At idle 3160 ms the opacity is 0.5, and from
		// 3320 ms it is 0.
		return 1f - Motion.clamp((idle - 3000) / 320f);
	}

	/**
	 * Faixa fina da chamada encolhida: avatar + nome + relogio à direita + botão vermelho de encerrar.
	 */
	private void pintarFaixaDaChamada(GuiGraphics tela) {
		int x = utilX(), w = utilW(), y = utilY() - 4;
		CallParticipant other = quemEstaLigando();
		String nome = nomeNaChamada(other);
		boolean mudo = chamada.selfMuted();

		capsula(tela, x, y, w, 26, comAlfa(mudo ? 0xFFEF4444 : 0xFF22C55E, 210));

		Avatars.draw(contexto(tela), other == null ? null : other.playerId(), nome,
				fotoDoContato(other == null ? null : other.playerId()), x + 4, y + 4, 18, 0);
		// Flush the avatar before painting the rounded corners so the corners end up on top of it.
		tela.flush();
		arredondarCantos(tela, x + 4, y + 4, 18, 18, 9,
				comAlfa(mudo ? 0xFFEF4444 : 0xFF22C55E, 210));

		String texto = (mudo ? "Muted · " : "") + nome;
		escrever(tela, encurtar(texto, w - 90), x + 27, y + 9, 0xFF08110B);

		textoADireita(tela, relogioDaChamada(DeviceClient.callElapsedMs()), x + w - 34, y + 9, 0xFF08110B);
		// vermelho encerrar à direita
		disco(tela, x + w - 15, y + 13, 9, 0xFFEF4444);
		simboloDaChamada(tela, 5, x + w - 15, y + 13, 0xFFFFFFFF);
	}

	/**
	 * Cartão curto de chamada encerrada, mostrado por 2s após o fim da chamada:
	 * entra deslizando e some com fade. Usa DeviceClient.lastEnded*.
	 */
	private void pintarCartaoDeEncerrada(GuiGraphics tela) {
		long desde = Motion.now() - DeviceClient.lastEndedMs();
		// The card is only shown for a recorded end within the last 2000 ms. A zero or negative
		// timestamp means no call has ended yet.
		if (DeviceClient.lastEndedMs() <= 0 || desde < 0 || desde > 2000) return;

		// It slides in over the first 220 ms.
		float in = Motion.clamp(desde / 220f);
		// It fades out between 1800 and 2000 ms. The alpha used is the smaller of the fade-in and
		// fade-out values.
		float saida = 1f - Motion.clamp((desde - 1800) / 200f);
		boolean connected = DeviceClient.lastEndedConnected();
		String titulo = DeviceClient.lastEndedTitle();
		String sub = connected ? relogioDaChamada(DeviceClient.lastEndedDurationMs())
				: DeviceClient.lastEndedName();

		// The width is at least 150, or the title plus 60 px of padding when that is wider.
		int w = Math.max(150, font.width(titulo) + 60);
		int x = telaX() + (telaW() - w) / 2;
		// OUT_BACK makes the card dip slightly past its resting y before settling 60 px below the
		// top.
		int y = telaY() + 60 + Math.round(10 * (1f - Motion.OUT_BACK.apply(in)));
		Motion.withAlpha(tela, Math.min(in, saida), () -> {
			painel(tela, x, y, w, 44, 14, 0xF0141A24, comAlfa(connected ? 0xFF22C55E : 0xFFEF4444, 200));
			tela.drawString(Fonts.bold(), titulo, x + (w - Fonts.bold().width(titulo)) / 2,
					y + 11, connected ? 0xFFF5F7FB : 0xFFEF4444, false);
			textoNoMeio(tela, sub, x, y + 26, w, 0xFFA3ACBC);
		});
	}

	private boolean cliqueNaChamada(double mx, double my) {
		CallView c = chamada;
		if (c == null || !c.inCall()) return false;
		UUID id = c.callId();
		int x = telaX(), y = telaY(), w = telaW(), h = telaH();

		// um toque acorda os controles de vídeo
		msControlesTocados = Motion.now();

		// Tocando para mim: só atender ou recusar.
		if (estaTocandoPraMim()) {
			int cy = y + h - 96;
			// The hit radius of 28 is a little above the painted radius of 26 (d = 52 at the end
			// of the entry animation).
			if (dentroDoCirculo(mx, my, x + w / 2 - 58, cy, 28)) {
				Dialer.atender(dono, id);
				Ringtones.confirm();
			} else if (dentroDoCirculo(mx, my, x + w / 2 + 58, cy, 28)) {
				Dialer.desligar(dono, id);
			}
			return true;
		}
		// chamando alguém: controles sem o botão de encolher.
		if ("ringing".equalsIgnoreCase(c.state())) {
			cliqueNosControles(mx, my, y + h - 96, true);
			return true;
		}
		// Any other state (neither ringing nor active) swallows the click so nothing behind the
		// call screen reacts.
		if (!"active".equalsIgnoreCase(c.state())) return true;

		// ---- CHAMADA ATIVA ----
		if (chamadaEncolhida) { // só a faixa fina
			int fx = utilX(), fw = utilW(), fy = utilY() - 4;
			if (dentroDoCirculo(mx, my, fx + fw - 15, fy + 13, 11)) {
				Dialer.desligar(dono, id);
				return true;
			}
			if (dentro(mx, my, fx, fy, fw, 26)) {
				chamadaEncolhida = false; // voltar a tela cheia
				return true;
			}
			// Outside the strip the click is not consumed, so the rest of the screen can handle
			// it.
			return false;
		}
		if (videoNaTela()) {
			// Segurar o quadradinho com meu vídeo começa o arrasto.
			if (dentro(mx, my, Math.round(pipAnimX.get()), Math.round(pipAnimY.get()), 84, 84)) {
				// From here on the drag is active, and the corner target is not reapplied while
				// painting.
				puxandoPip = true;
				// Snap both animated values to the current rounded spot before computing the grab
				// offset. Otherwise an animation still heading for a corner would keep moving
				// under the finger and the picture would jump.
				pipAnimX.snap(Math.round(pipAnimX.get()));  // pega NA POSIÇÃO atual (sem "pulo")
				pipAnimY.snap(Math.round(pipAnimY.get()));
				// Offset from the picture's top-left to the cursor at the moment of the grab.
				// Dragging keeps this offset so the picture does not re-centre on the pointer.
				pegaPipDx = (int) mx - Math.round(pipAnimX.get());
				pegaPipDy = (int) my - Math.round(pipAnimY.get());
				pipSaiuDoLugar = false;
				return true;
			}
			if (opacidadeDosControles() < 0.5f) {
				return true; // controles quase invisíveis: o toque só os acorda
			}
			// This matches the painted bar: barY is y + h - 62 and the button row is barY + 26,
			// which gives y + h - 36. Keep both in step if the bar height changes.
			int d = 38, gap = 14, cy = y + h - 36; // barra de baixo: mudo · câmera · encolher · encerrar
			// The hit radius is d / 2 + 4 (23 for d = 38), slightly larger than the painted circle
			// so near misses still count.
			if (dentroDoCirculo(mx, my, centroDoBotao(4, 0, d, gap), cy, d / 2 + 4)) {
				Dialer.alternarMudo(dono, id, c.selfMuted());
			} else if (dentroDoCirculo(mx, my, centroDoBotao(4, 1, d, gap), cy, d / 2 + 4)) {
				boolean on = !DeviceClient.isVideoSharingActive();      // liga/desliga minha câmera
				ligarMinhaCamera(on);
				if (!on && !outroComVideo()) videoFechadoNaChamada = id;
			} else if (dentroDoCirculo(mx, my, centroDoBotao(4, 2, d, gap), cy, d / 2 + 4)) {
				chamadaEncolhida = true;                           // encolhe para a faixa
			} else if (dentroDoCirculo(mx, my, centroDoBotao(4, 3, d, gap), cy, d / 2 + 4)) {
				Dialer.desligar(dono, id);
			}
			return true;
		}
		// voice call 1→1 ATIVA: 4 circulos (esq→dir) + encolher.
		cliqueNosControles(mx, my, y + h - 96, false);
		return true;
	}

	/** Controles da chamada de voz: esq→dir = mudo · viva-voz · câmera · encerrar; acima, encolher. */
	private void cliqueNosControles(double mx, double my, int cy, boolean outgoing) {
		UUID id = chamada.callId();
		int d = 44, gap = 16;
		if (dentroDoCirculo(mx, my, centroDoBotao(4, 0, d, gap), cy, d / 2 + 4)) {
			Dialer.alternarMudo(dono, id, chamada.selfMuted());
		} else if (dentroDoCirculo(mx, my, centroDoBotao(4, 1, d, gap), cy, d / 2 + 4)) {
			vivaVoz = !vivaVoz;
		} else if (dentroDoCirculo(mx, my, centroDoBotao(4, 2, d, gap), cy, d / 2 + 4)) {
			// liga/desliga minha câmera
			ligarMinhaCamera(!DeviceClient.isVideoSharingActive());
		} else if (dentroDoCirculo(mx, my, centroDoBotao(4, 3, d, gap), cy, d / 2 + 4)) {
			Dialer.desligar(dono, id);
		} else if (!outgoing && dentroDoCirculo(mx, my, telaX() + telaW() / 2, cy - 62, 19)) {
			chamadaEncolhida = true; // encolher (só na chamada ativa)
		}
	}

}
