package fab.celular.gui;
import fab.celular.calls.VoiceStatus;
import fab.celular.client.DeviceClient;
import fab.celular.client.Ringtones;
import fab.celular.client.SelfieCapture;
import fab.celular.data.Numbers;
import fab.celular.data.calls.CallParticipant;
import fab.celular.data.calls.CallView;
import java.util.Iterator;
import java.util.UUID;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class CelularScreen extends class_437 implements ScreenCallbacks {

    private final UUID dono;

    /** The call currently shown. */
    private CallView chamada;

    /** Textures for the incoming video frames, cached per participant. */
    private final VideoTextures cacheDeFrames = new VideoTextures();

    /** Whether the active call is shrunk into the strip above the app. Tapping the strip shows it again. */
    private boolean chamadaEncolhida = false;

    /** The call in which you turned your camera off while the other side had no video either. */
    private UUID videoFechadoNaChamada = null;

    /** Whether your own preview is drawn mirrored, as a front camera. */
    private boolean cameraFrontal = false;

    /** Whether the speaker button is on. */
    private boolean vivaVoz = false;

    /** The corner (0 to 3) where your camera preview rests. */
    private int cantoPip = 1;

    /** Where the camera preview is drawn right now; it follows its corner, or the cursor while dragged. */
    private final Motion.Value pipAnimX = new Motion.Value(0f, 260, Motion.OUT_CUBIC);
    private final Motion.Value pipAnimY = new Motion.Value(0f, 260, Motion.OUT_CUBIC);

    // Dragging the camera preview.
    private boolean puxandoPip = false;
    private int pegaPipDx = 0;
    private int pegaPipDy = 0;
    private boolean pipSaiuDoLugar = false;

    /** When the call screen was last touched; the video call controls fade out after a while. */
    private long msControlesTocados = 0L;

    /** Hover feedback for the call buttons. */
    private final Motion.Value[] luzBotaoChamada = valores(6, 100);

    /** Entry animation of the Answer / Decline buttons. */
    private final Motion.Timer animEntraChamada = new Motion.Timer();

    /** Frame rate of the other side's video; 0 while it is still connecting. */
    private int fpsDoOutro = 0;

    /** Last known cursor position, used for the buttons' hover. */
    private int cursorX = -1;
    private int cursorY = -1;

    // =====================================================================
    //  O RELÓGIO
    // =====================================================================

    /** Call duration as mm:ss. */
    private static String relogioDaChamada(long ms) {
        // Negative durations are clamped to 0, so a clock slightly behind shows 00:00 rather than
        // a minus sign. Example: 125000 ms gives 125 s, shown as "02:05". Minutes are not wrapped
        // into hours, so 3725000 ms shows "62:05".
        long s = Math.max(0L, ms) / 1000L;
        return doisDigitos((int)(s / 60L)) + ":" + doisDigitos((int)(s % 60L));
    }

    /**
     * Pads only single digits; values of 100 or more keep all their digits.
     */
    private static String doisDigitos(int v) { return v < 10 ? "0" + v : Integer.toString(v); }

    // =====================================================================
    //  ONDE ESTÁ O AUDIO
    // =====================================================================

    /**
     * Draws a pill saying why there is no voice in the call, or nothing when voice works.
     */
    private void avisoDeVoz(class_332 tela, int y) {
        CallView chamada = this.chamada;
        if (chamada == null) return;

        String aviso = null;
        // The checks run from the widest cause to the narrowest, so only the first reason that
        // applies is shown: no voice on the server, then your own voice link, then your mute, then
        // another participant.
        if (!chamada.voiceAvailable()) {
            aviso = "No voice: server has no Simple Voice Chat";
        } else if (VoiceStatus.instalado() && (!VoiceStatus.conectado() || VoiceStatus.desativado())) {
            aviso = "Voice disconnected — press V";
        } else if (VoiceStatus.instalado() && VoiceStatus.mudo()) {
            // The microphone muted in Simple Voice Chat itself, not the call's mute.
            aviso = "Mic muted in Simple Voice Chat — press V";
        } else {
            // The first participant without voice.
            for (CallParticipant p : chamada.participants()) {
                if (p.hasVoice()) continue;
                aviso = p.playerId().equals(meuId())
                        ? "No voice: you are not in Simple Voice Chat — press V"
                        : "No voice: " + nomeNaChamada(p) + " is not in Simple Voice Chat";
                break;
            }
        }
        if (aviso == null) return;

        // The text is cut 44 pixels narrower than the screen, leaving room for the 10 pixel
        // padding on each side of the pill plus a margin.
        aviso = encurtar(aviso, telaW() - 44);
        int larg = this.field_22793.method_1727(aviso) + 20;
        int x = telaX() + (telaW() - larg) / 2;

        capsula(tela, x, y, larg, 16, comAlfa(0xFFFB923C, 42));
        escrever(tela, aviso, x + 10, y + 4, 0xFFFBBF77);
    }

    // =====================================================================
    //  TOCANDO PRA VOCÊ
    // =====================================================================

    /** The incoming call: caller, number and the Answer / Decline buttons. */
    private void pintarChamandoVoce(class_332 tela) {
        int x = telaX(), y = telaY(), larg = telaW(), alt = telaH();

        fundoDaChamada(tela, 0xFF22C55E);

        CallParticipant quem = quemEstaLigando();
        String nome = nomeNaChamada(quem);
        boolean video = chamadaComVideo();

        textoNoMeio(tela, encurtar((video ? "Video call from " : "Voice call from ") + nome, larg - 24),
                x, y + 44, larg, 0xFFA3ACBC);
        avatarDaChamada(tela, quem, nome, x + (larg / 2), y + 150, 92, 0xFF22C55E, 1f);
        // Centred by hand for the 1.7 scale.
        textoEscalado(tela, Fonts.bold(), nome,
                x + (larg / 2) - (this.field_22793.method_1727(nome) * 17 / 20), y + 214, 1.7f, 0xFFF5F7FB);
        textoNoMeio(tela, quem == null ? "" : Numbers.formatar(quem.number()), x, y + 240, larg, 0xFFA3ACBC);
        avisoDeVoz(tela, y + 262);

        // The buttons pop in when the screen opens.
        float pop = animEntraChamada.t(320, Motion.OUT_BACK);
        // The OUT_BACK curve overshoots, so the discs briefly grow a little past 52 before
        // settling.
        int d = Math.round(52 * pop);
        int cy = y + alt - 96;
        int ax = x + (larg / 2) - 58;
        int rx = x + (larg / 2) + 58;

        disco(tela, ax, cy, d / 2, 0xFF22C55E);
        simboloDaChamada(tela, 7, ax, cy, 0xFFFFFFFF);
        textoNoMeio(tela, "Answer", ax - 40, cy + 34, 80, 0xFFF5F7FB);

        disco(tela, rx, cy, d / 2, 0xFFEF4444);
        simboloDaChamada(tela, 5, rx, cy, 0xFFFFFFFF);
        textoNoMeio(tela, "Decline", rx - 40, cy + 34, 80, 0xFFF5F7FB);
    }

    /** Your outgoing call while it rings on the other side. */
    private void pintarChamandoAlguem(class_332 tela) {
        int x = telaX(), y = telaY(), larg = telaW(), alt = telaH();
        int temaCor = tema().accent;
        fundoDaChamada(tela, temaCor);

        CallParticipant quem = quemEstaLigando();
        String nome = nomeNaChamada(quem);
        boolean video = chamadaComVideo();

        textoNoMeio(tela, video ? "Video call" : "Voice call", x, y + 44, larg, 0xFFA3ACBC);

        avatarDaChamada(tela, quem, nome, x + (larg / 2), y + 150, 92, temaCor, 1f);
        textoEscalado(tela, Fonts.bold(), nome,
                x + (larg / 2) - (this.field_22793.method_1727(nome) * 17 / 20), y + 214, 1.7f, 0xFFF5F7FB);

        // "Calling", "Calling.", "Calling..", "Calling..." every 420 ms.
        int pisca = (int)((Motion.now() / 420) % 4);
        // pisca runs 0 to 3; the min keeps substring within the three dots.
        textoNoMeio(tela, "Calling" + "...".substring(0, Math.min(3, pisca)), x, y + 240, larg, 0xFFA3ACBC);
        avisoDeVoz(tela, y + 262);

        pintarControlesDaChamada(tela, y + alt - 96, true);
    }

    /** The connected voice call: timer, the other person, who is speaking, and the controls. */
    private void pintarChamadaAtiva(class_332 tela) {
        int x = telaX(), y = telaY(), larg = telaW(), alt = telaH();
        int temaCor = tema().accent;
        fundoDaChamada(tela, temaCor);

        CallParticipant quem = quemEstaLigando();
        String nome = nomeNaChamada(quem);

        boolean eleFala = quem != null && quem.speaking();
        boolean euFalo = false;
        for (CallParticipant p : chamada.participants())
            if (p.playerId().equals(meuId()) && p.speaking() && !chamada.selfMuted()) euFalo = true;

        textoNoMeio(tela, relogioDaChamada(DeviceClient.callElapsedMs()), x, y + 44, larg, 0xFFA3ACBC);

        // The ring lights up while the other person speaks.
        avatarDaChamada(tela, quem, nome, x + (larg / 2), y + 150, 92, eleFala ? 0xFF22C55E : temaCor, eleFala ? 1f : 0f);
        textoEscalado(tela, Fonts.bold(), nome,
                x + (larg / 2) - (this.field_22793.method_1727(nome) * 17 / 20), y + 214, 1.7f, 0xFFF5F7FB);

        // Mute comes first so that "Mic off" wins even while someone is speaking.
        String status = chamada.selfMuted() ? "Mic off"
                : eleFala ? "Speaking" : euFalo ? "Speaking (you)" : "Connected";
        int corStatus = chamada.selfMuted() ? 0xFFEF4444
                : eleFala || euFalo ? 0xFF22C55E : 0xFFA3ACBC;
        int larStatus = this.field_22793.method_1727(status) + 20;
        capsula(tela, x + (larg - larStatus) / 2, y + 236, larStatus, 16, comAlfa(corStatus, 40));
        textoNoMeio(tela, status, x, y + 240, larg, corStatus);

        avisoDeVoz(tela, y + 260);
        pintarControlesDaChamada(tela, y + alt - 96, false);
    }

    // =====================================================================
    //  OS BOTÕES DA CHAMADA
    // =====================================================================

    /**
     * Mute, speaker, camera and end; in a connected call also the button above them that
     * shrinks the call.
     */
    private void pintarControlesDaChamada(class_332 tela, int cy, boolean saindo) {
        int n = 4;
        int d = 44, gap = 16;

        boolean mutado = chamada.selfMuted();
        boolean videoLigado = DeviceClient.isVideoSharingActive();
        int mx = this.cursorX, my = this.cursorY;

        botaoRedondo(tela, centroDoBotao(n, 0, d, gap), cy, d, mutado ? 0xFFEF4444 : 0xFF283041, 0xFFFFFFFF,
                mutado ? 1 : 0, mutado ? "Unmute" : "Mute", luzBotaoChamada[0], mx, my);
        botaoRedondo(tela, centroDoBotao(n, 1, d, gap), cy, d, vivaVoz ? comAlfa(0xFFFFFFFF, 220) : 0xFF283041, vivaVoz ? 0xFF111827 : 0xFFFFFFFF,
                4, "Speaker", luzBotaoChamada[1], mx, my);
        botaoRedondo(tela, centroDoBotao(n, 2, d, gap), cy, d, videoLigado ? 0xFF22C55E : 0xFF283041, 0xFFFFFFFF,
                videoLigado ? 2 : 3, videoLigado ? "Camera" : "Video", luzBotaoChamada[2], mx, my);
        botaoRedondo(tela, centroDoBotao(n, 3, d, gap), cy, d, 0xFFEF4444, 0xFFFFFFFF, 5,
                saindo ? "Cancel" : "End", luzBotaoChamada[3], mx, my);
        // The shrink button, only once the call is connected.
        if (!saindo) {
            int cx = telaX() + telaW() / 2;
            botaoRedondo(tela, cx, cy - 62, 30, comAlfa(0xFFFFFFFF, 26), 0xFFF5F7FB, 6, "",
                    luzBotaoChamada[4], mx, my);
        }
    }

    // =====================================================================
    //  CHAMADA DE VÍDEO
    // =====================================================================

    /**
     * The video call: the other side's frame as a square across the screen width (or their
     * avatar while their camera is off), your own preview, and controls that fade when idle.
     */
    private void pintarVideoChamada(class_332 tela) {
        int x = telaX(), y = telaY(), larg = telaW(), alt = telaH();

        CallParticipant quem = quemEstaLigando();
        String nome = nomeNaChamada(quem);

        tela.method_25294(x, y, x + larg, y + alt, 0xFF05070B);

        String jpeg = quem == null ? null : DeviceClient.remoteCameraFrame(quem.playerId());
        // A missing or empty frame falls back to the camera-off view instead of making a texture.
        class_2960 srcRemota = (jpeg == null || jpeg.isEmpty()) ? null
                : cacheDeFrames.getOrCreate(quem.playerId(), jpeg);

        recorteLogico(tela, x, y, larg, alt);
        if (srcRemota != null) {
            int lado = larg;
            // The frame is drawn as a square as wide as the screen and centred vertically; the
            // clip above crops it if it is taller than the screen.
            tela.method_25290(srcRemota, x, y + (alt - lado) / 2, 0, 0, lado, lado, lado, lado);
        } else {
            // Vertical gradient in 3-pixel bands.
            for (int i = 0; i < alt; i += 3)
                tela.method_25294(x, y + i, x + larg, Math.min(y + alt, y + i + 3),
                        misturarCor(0xFF161E2B, 0xFF070A10, i / (float)alt));
            avatarDaChamada(tela, quem, nome, x + (larg / 2), y + (alt / 2) - 30, 86, tema().accent, 0f);
            textoNoMeio(tela, encurtar("Camera off · " + nome, larg - 24),
                    x, y + (alt / 2) + 30, larg, 0xFFA3ACBC);
        }
        fimDoRecorte(tela);
        arredondarCantos(tela, x, y, larg, alt, 14, 0xFF05070B);

        avisoDeVoz(tela, y + 34);

        pintarMeuQuadradinho(tela);

        float ctl = this.opacidadeDosControles();
        // Below 1 percent opacity the controls are skipped entirely rather than drawn invisibly.
        if (ctl <= 0.01f) return;
        Motion.withAlpha(tela, ctl, () -> {

        // Top bar: name, timer and the other side's frame rate.
        tela.method_25294(x, y, x + larg, y + 30, 0xAA000000);
        escrever(tela, encurtar(nome, larg - 96), x + 12, y + 7, 0xFFF5F7FB);
        textoADireita(tela, relogioDaChamada(DeviceClient.callElapsedMs()),
                x + larg - 12, y + 7, 0xFFF5F7FB);
        escrever(tela, "Video", x + 12, y + 17, 0xFFA3ACBC);
        String qualidade = fpsDoOutro <= 0 ? "connecting" : fpsDoOutro + " fps";
        textoADireita(tela, qualidade, x + larg - 12, y + 17,
                comAlfa(fpsDoOutro >= 3 ? 0xFF22C55E : 0xFFFB923C, 200));

        // Bottom bar without labels: mute, camera, shrink, end.
        int barraY = y + alt - 62;
        tela.method_25294(x, barraY, x + larg, y + alt, 0xAA000000);
        int d = 38, gap = 14, cy = barraY + 26;
        boolean mutado = chamada.selfMuted();
        boolean camera = DeviceClient.isVideoSharingActive();
        int mx = this.cursorX, my = this.cursorY;
        botaoRedondo(tela, centroDoBotao(4, 0, d, gap), cy, d, mutado ? 0xFFEF4444 : 0xFF283041, 0xFFFFFFFF,
                mutado ? 1 : 0, "", luzBotaoChamada[0], mx, my);
        botaoRedondo(tela, centroDoBotao(4, 1, d, gap), cy, d, camera ? 0xFF22C55E : 0xFF283041, 0xFFFFFFFF,
                camera ? 2 : 3, "", luzBotaoChamada[1], mx, my);
        botaoRedondo(tela, centroDoBotao(4, 2, d, gap), cy, d, comAlfa(0xFFFFFFFF, 26), 0xFFF5F7FB, 6, "",
                luzBotaoChamada[2], mx, my);
        botaoRedondo(tela, centroDoBotao(4, 3, d, gap), cy, d, 0xFFEF4444, 0xFFFFFFFF, 5, "",
                luzBotaoChamada[3], mx, my);
        });
    }

    /**
     * Your own camera preview in a corner of the video call; it can be dragged.
     */
    private void pintarMeuQuadradinho(class_332 tela) {
        telaX();
        telaY();
        telaW();
        telaH();
        int pw = 84, ph = 84;
        int[] alvo = cantoDoPip(cantoPip, pw, ph);

        // Heads for its corner unless it is being dragged.
        if (!puxandoPip) {
            pipAnimX.set(alvo[0]);
            pipAnimY.set(alvo[1]);
        }
        int posX = Math.round(pipAnimX.get());
        int posY = Math.round(pipAnimY.get());

        tela.method_25294(posX - 1, posY - 1, posX + pw + 1, posY + ph + 1, 0xFF1B2230);
        recorteLogico(tela, posX, posY, pw, ph);
        SceneMirror preview = SelfieCapture.buffer();
        if (!DeviceClient.isVideoSharingActive()) {
            tela.method_25294(posX, posY, posX + pw, posY + ph, 0xFF11161F);
            textoNoMeio(tela, "Camera", posX, posY + (ph / 2) - 9, pw, 0xFFA3ACBC);
            textoNoMeio(tela, "off", posX, posY + (ph / 2) + 1, pw, 0xFFA3ACBC);
        } else if (preview != null && preview.isReady()) {
            // Front camera: flipped horizontally around the preview.
            if (cameraFrontal) {
                tela.method_51448().method_22903();
                tela.method_51448().method_46416(posX + pw, posY, 0);
                tela.method_51448().method_22905(-1f, 1f, 1f);
                preview.desenharEm(tela, 0, 0, pw, ph);
                tela.method_51448().method_22909();
            } else {
                preview.desenharEm(tela, posX, posY, pw, ph);
            }
        } else {
            tela.method_25294(posX, posY, posX + pw, posY + ph, 0xFF11161F);
            textoNoMeio(tela, "Starting…", posX, posY + (ph / 2) - 4, pw, 0xFFA3ACBC);
        }
        fimDoRecorte(tela);
        arredondarCantos(tela, posX, posY, pw, ph, 10, 0xFF05070B);

        int etqW = this.field_22793.method_1727("You") + 8;
        tela.method_25294(posX + 4, posY + ph - 13, posX + 4 + etqW, posY + ph - 3, 0x99000000);
        escrever(tela, "You", posX + 8, posY + ph - 12, 0xFFF5F7FB);
    }

    /** Top-left corner of the preview for each corner: 0 top left, 1 top right, 2 bottom right, 3 bottom left. */
    private int[] cantoDoPip(int canto, int pw, int ph) {
        int x = telaX(), y = telaY(), larg = telaW(), alt = telaH();
        int m = 10;
        // Any value outside 0, 2 and 3 falls to the top right corner, the same place as 1. The top
        // corners sit 38 below the screen top, clearing the 30 pixel top bar; the bottom ones sit
        // 72 up, clearing the 62 pixel control bar.
        return switch (canto) {
            case 0 -> new int[]{x + m, y + 38};
            case 2 -> new int[]{x + larg - pw - m, y + alt - ph - 72};
            case 3 -> new int[]{x + m, y + alt - ph - 72};
            default -> new int[]{x + larg - pw - m, y + 38};
        };
    }

    /**
     * Opacity of the video call controls: full for 3 seconds after the last touch, then a
     * 320 ms fade, or gone at once with reduced motion.
     */
    private float opacidadeDosControles() {
        long ocioso = Motion.now() - msControlesTocados;
        // With reduced motion there is no fade; the controls vanish as soon as the 3 seconds pass.
        if (ocioso < 3000) return 1f;
        if (Motion.reduced()) return 0f;
        // Example: 3160 ms idle gives 1 - 160 / 320 = 0.5.
        return 1f - Motion.clamp((ocioso - 3000) / 320f);
    }

    // =====================================================================
    //  A CHAMADA ENCOLHIDA
    // =====================================================================

    /**
     * The strip shown above the app while the call is shrunk: avatar, name, timer and a
     * hang-up button.
     */
    private void pintarFaixaDaChamada(class_332 tela) {
        int x = this.utilX(), larg = this.utilW(), y = this.utilY() - 4;
        CallParticipant quem = quemEstaLigando();
        String nome = nomeNaChamada(quem);
        boolean mutado = chamada.selfMuted();

        capsula(tela, x, y, larg, 26, comAlfa(mutado ? 0xFFEF4444 : 0xFF22C55E, 210));

        Avatars.draw(contexto(tela), quem == null ? null : quem.playerId(), nome,
                fotoDoContato(quem == null ? null : quem.playerId()), x + 4, y + 4, 18, 0);
        // Flushes the avatar before its corners are rounded with the strip colour over it.
        tela.method_51452();
        arredondarCantos(tela, x + 4, y + 4, 18, 18, 9, comAlfa(mutado ? 0xFFEF4444 : 0xFF22C55E, 210));

        String aviso = (mutado ? "Muted · " : "") + nome;
        escrever(tela, encurtar(aviso, larg - 90), x + 27, y + 9, 0xFF08110B);
        textoADireita(tela, relogioDaChamada(DeviceClient.callElapsedMs()),
                x + larg - 34, y + 9, 0xFF08110B);

        disco(tela, x + larg - 15, y + 13, 9, 0xFFEF4444);
        simboloDaChamada(tela, 5, x + larg - 15, y + 13, 0xFFFFFFFF);
    }

    // =====================================================================
    //  COMO FOI QUE TERMINOU
    // =====================================================================

    /**
     * A card saying how the last call ended, shown for two seconds: the duration if it
     * connected, otherwise the other person's name.
     */
    private void pintarCartaoDeEncerrada(class_332 tela) {
        long ha = Motion.now() - DeviceClient.lastEndedMs();
        // The card is skipped when no call has ended yet, or the end time lies in the future, or
        // more than 2000 ms have passed.
        if (DeviceClient.lastEndedMs() <= 0 || ha < 0 || ha > 2000) return;

        float entrou = Motion.clamp(ha / 220f);
        // Fades in over the first 220 ms and out over the last 200 ms; the smaller of the two sets
        // the opacity.
        float saiu = 1f - Motion.clamp((ha - 1800) / 200f);

        boolean desfecho = DeviceClient.lastEndedConnected();
        String titulo = DeviceClient.lastEndedTitle();
        String sub = desfecho ? relogioDaChamada(DeviceClient.lastEndedDurationMs())
                : DeviceClient.lastEndedName();

        int w = Math.max(150, this.field_22793.method_1727(titulo) + 60);
        int x = telaX() + (telaW() - w) / 2;
        // Starts 10 pixels low and rises into place with the overshoot of OUT_BACK.
        int y = telaY() + 60 + Math.round(10 * (1f - Motion.OUT_BACK.apply(entrou)));
        Motion.withAlpha(tela, Math.min(entrou, saiu), () -> {
            painel(tela, x, y, w, 44, 14, 0xF0141A24, comAlfa(desfecho ? 0xFF22C55E : 0xFFEF4444, 200));
            tela.method_51433(Fonts.bold(), titulo, x + (w - Fonts.bold().method_1727(titulo)) / 2,
                    y + 11, desfecho ? 0xFFF5F7FB : 0xFFEF4444, false);
            textoNoMeio(tela, sub, x, y + 26, w, 0xFFA3ACBC);
        });
    }

    // =====================================================================
    //  OS TOQUES
    // =====================================================================

    /** A click on the call screen or the strip, depending on the call's state. */
    private boolean cliqueNaChamada(double mx, double my) {
        CallView chamada = this.chamada;
        if (chamada == null || !chamada.inCall()) return false;
        UUID idDaChamada = chamada.callId();

        int x = telaX(), y = telaY(), larg = telaW(), alt = telaH();
        // Every click on the call resets the idle timer, so the video controls stay visible for
        // another 3 seconds.
        boolean controlesApagados = this.opacidadeDosControles() < 0.5f;
        msControlesTocados = Motion.now();

        if (estaTocandoPraMim()) {
            int cy = y + alt - 96;
            // The Answer and Decline discs sit 58 pixels either side of the centre, at the same cy
            // as in the incoming screen; the radius 28 is the full 52 pixel disc plus a small
            // margin, not the animated size, so a click during the pop-in still lands.
            if (dentroDoCirculo(mx, my, x + (larg / 2) - 58, cy, 28)) {
                Dialer.atender(dono, idDaChamada);
                Ringtones.confirm();
            } else if (dentroDoCirculo(mx, my, x + (larg / 2) + 58, cy, 28)) {
                Dialer.desligar(dono, idDaChamada);
            }
            // Every click during an incoming call is consumed, even one that misses both buttons,
            // so nothing behind the call screen reacts.
            return true;
        }

        // Your outgoing call, still ringing.
        if ("ringing".equalsIgnoreCase(chamada.state())) {
            cliqueNosControles(mx, my, y + alt - 96, true);
            return true;
        }
        // Any state other than ringing or active is swallowed here so that stray clicks do nothing
        // while the call is changing state.
        if (!"active".equalsIgnoreCase(chamada.state())) return true;

        if (chamadaEncolhida) {
            int ux = this.utilX(), uy = this.utilY() - 4, uw = this.utilW();
            // The hang-up disc is checked before the strip itself, because it lies inside the
            // strip; the other order would re-open the call instead of ending it.
            if (dentroDoCirculo(mx, my, ux + uw - 15, uy + 13, 11)) {
                Dialer.desligar(dono, idDaChamada);
                return true;
            }
            if (dentro(mx, my, ux, uy, uw, 26)) {
                chamadaEncolhida = false;
                return true;
            }
            // Outside the strip the click is not consumed, so the app below the shrunk call keeps
            // working.
            return false;
        }

        if (videoNaTela()) {
            // Grabbing the preview starts a drag.
            if (dentro(mx, my, Math.round(pipAnimX.get()), Math.round(pipAnimY.get()), 84, 84)) {
                puxandoPip = true;
                // Snapping to the rounded position stops any running animation, so the grab
                // offsets below are measured from exactly where the preview is drawn.
                pipAnimX.snap(Math.round(pipAnimX.get()));
                pipAnimY.snap(Math.round(pipAnimY.get()));
                // Keeping the offset between cursor and preview corner lets the preview move with
                // the cursor without jumping its corner under it.
                pegaPipDx = (int)mx - Math.round(pipAnimX.get());
                pegaPipDy = (int)my - Math.round(pipAnimY.get());
                pipSaiuDoLugar = false;
                return true;
            }

            // While the controls are faded out, a click only wakes them.
            if (controlesApagados) return true;

            // Mute, camera, shrink, end: the same order as drawn.
            int d = 38, gap = 14;
            int n = 4;
            // The video bar is drawn at barraY = y + alt - 62 with its buttons at barraY + 26, so
            // their centre is y + alt - 36; the two numbers must change together or clicks miss
            // the drawn buttons.
            int cy = y + alt - 36;
            if (dentroDoCirculo(mx, my, centroDoBotao(n, 0, d, gap), cy, d / 2 + 4)) {
                Dialer.alternarMudo(dono, idDaChamada, chamada.selfMuted());
            } else if (dentroDoCirculo(mx, my, centroDoBotao(n, 1, d, gap), cy, d / 2 + 4)) {
                boolean liga = !DeviceClient.isVideoSharingActive();
                ligarMinhaCamera(liga);
                // Turning your camera off while the other side has no video records this call, so
                // the video screen is not forced open again for it.
                if (!liga && !outroComVideo()) videoFechadoNaChamada = idDaChamada;
            } else if (dentroDoCirculo(mx, my, centroDoBotao(n, 2, d, gap), cy, d / 2 + 4)) {
                chamadaEncolhida = true;
            } else if (dentroDoCirculo(mx, my, centroDoBotao(n, 3, d, gap), cy, d / 2 + 4)) {
                Dialer.desligar(dono, idDaChamada);
            }
            return true;
        }

        cliqueNosControles(mx, my, y + alt - 96, false);
        return true;
    }

    /** A click on the voice call buttons, in the order they are drawn. */
    private void cliqueNosControles(double mx, double my, int cy, boolean saindo) {
        UUID idDaChamada = chamada.callId();
        int d = 44, gap = 16;
        // Hit radius is d / 2 + 4, four pixels wider than the drawn 44 disc, so a click just
        // outside the ring still counts; the order of the checks matches the order the buttons are
        // drawn in.
        if (dentroDoCirculo(mx, my, centroDoBotao(4, 0, d, gap), cy, d / 2 + 4)) {
            Dialer.alternarMudo(dono, idDaChamada, chamada.selfMuted());
        } else if (dentroDoCirculo(mx, my, centroDoBotao(4, 1, d, gap), cy, d / 2 + 4)) {
            vivaVoz = !vivaVoz;
        } else if (dentroDoCirculo(mx, my, centroDoBotao(4, 2, d, gap), cy, d / 2 + 4)) {
            ligarMinhaCamera(!DeviceClient.isVideoSharingActive());
        } else if (dentroDoCirculo(mx, my, centroDoBotao(4, 3, d, gap), cy, d / 2 + 4)) {
            Dialer.desligar(dono, idDaChamada);
        } else if (!saindo && dentroDoCirculo(mx, my, telaX() + telaW() / 2, cy - 62, 19)) {
            chamadaEncolhida = true;
        }
    }

}
