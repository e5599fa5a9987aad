package com.lanvotro.gui;
import com.lanvotro.client.ChamadaRegras;
import com.lanvotro.client.ClientPrefs;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.PocketRinger;
import com.lanvotro.client.Ringtones;
import com.lanvotro.client.SelfieCapture;
import com.lanvotro.client.Shaders;
import com.lanvotro.data.DeviceView;
import com.lanvotro.data.calls.CallParticipant;
import com.lanvotro.data.calls.CallView;
import com.lanvotro.gui.apps.CalculatorApp;
import com.lanvotro.gui.apps.CalmApp;
import com.lanvotro.gui.apps.CameraApp;
import com.lanvotro.gui.apps.ChessApp;
import com.lanvotro.gui.apps.ClockApp;
import com.lanvotro.gui.apps.ContactsApp;
import com.lanvotro.gui.apps.GalleryApp;
import com.lanvotro.gui.apps.HealthApp;
import com.lanvotro.gui.apps.MessagesApp;
import com.lanvotro.gui.apps.MusicApp;
import com.lanvotro.gui.apps.NotesApp;
import com.lanvotro.gui.apps.PaintApp;
import com.lanvotro.gui.apps.SettingsApp;
import com.lanvotro.gui.apps.SocialApp;
import com.lanvotro.gui.apps.TetrisApp;
import com.lanvotro.gui.apps.TwentyFortyEightApp;
import com.lanvotro.gui.apps.WeatherApp;
import com.lanvotro.gui.widgets.BottomSheet;
import com.lanvotro.gui.widgets.PhotoPicker;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Tela que desenha e conduz o aparelho celular.
 */
public class CelularScreen extends Screen implements com.lanvotro.gui.ScreenCallbacks {

    // ───── parallax do papel de parede ────────────────────────────────────
    /** Inclinação amortecida que desloca o fundo. */
    private float inclinaX, inclinaY;
    /** Onde o dedo está, em pixels lógicos. */
    private int cursorX = -1, cursorY = -1;
    /** Botão da trava que já foi armado pelo toque. 0=nenhum, 1=lanterna, 2=câmera. */
    private int botaoTravaNoDedo = 0;
    /** Quando o dedo pôs o botão da trava; o tempo segurando conta daqui. */
    private long msBotaoTrava = 0L;

    /** Medidas da tela de trava. */
    private record LockGeom(int sx, int sy, int sw, int sh,
                            int x, int w, int clockY, int clockY2, float clockScale,
                            int dateY, int weatherY, int notifY, int notifH, int notifGap, int notifShown,
                            boolean np, int npY, int npH, boolean missed, int missedY, int missedH,
                            int btnR, int btnCy, int torchCx, int camCx,
                            int labelY, int chevronY, int hintY,
                            int barX, int barY, int barW, int barH) {

        /**
         * Top of notification card i: each card takes its height plus the gap. Example: notifY
         * 200, height 60, gap 8 puts card 2 at 336.
         */
        int notifCardY(int i) { return notifY + i * (notifH + notifGap); }
    }

    // ───── data sources ────────────────────────────────────────────────────

    private static final String[] LANCADOR = AppIds.LAUNCHER;
    /**
     * The constant is named BRASIL but holds an English (US) locale, so FMT_DIA_CURTO prints
     * English day and month abbreviations such as "Mon, Jan 5".
     */
    private static final Locale BRASIL = new Locale("en", "US");
    private static final DateTimeFormatter FMT_HORA = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter FMT_DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter FMT_DIA_CURTO = DateTimeFormatter.ofPattern("EEE, MMM d", BRASIL);
    private final List<Integer>  trilhaRecentes = new ArrayList<>();

    // ───── layout ────────────────────────────────────────────────────────────

    /** Virtual phone resolution — independent of GUI scale. */
    private static final int LARG_LOGICA = 360;
    private static final int ALT_LOGICA  = 540;

    /** Outer frame rect in virtual coords (recomputed in init). */
    private int molduraX, molduraY, molduraW, molduraH;

    /** Aparelho centralizado na janela, com escala entre 25% e 100%. */
    private float escalaDoAparelho = 1f;
    private int margemJanelaX = 0;
    private int margemJanelaY = 0;

    // ───── state ─────────────────────────────────────────────────

    private int     appAberto         = -1;
    private boolean trancado          = true;

    private static long     msSessao   = 0L;

    /**
     * Battery charge is always reported as 100.
     */
    private int  cargaBateria() { return 100; }

    /** Texto do clima do mundo, recalculado no máximo a cada 2 segundos. */
    private static String climaTexto = ""; private static long climaMs = 0L;
    private static String climaAgora() {
        long agora = Util.getMillis();
        // Returns the cached text while less than 2000 ms have passed; the level is only queried
        // again after that.
        if (agora - climaMs < 2000L) return climaTexto;
        climaMs = agora;
        ClientLevel lvl = Minecraft.getInstance().level;
        if (lvl == null) { climaTexto = ""; return climaTexto; }
        if (lvl.isThundering()) climaTexto = "⚡ Storm";
        else if (lvl.isRaining()) climaTexto = "☔ Rain";
        else climaTexto = (lvl.getDayTime() % 24000L) < 12000L ? "☀ Day" : "☾ Night";
        return climaTexto;
    }
    private boolean centralAberta = false;
    private boolean recentesAbertas = false;
    /** Página da home em exibição. */
    private int paginaHome = 0;

    // ──────────────────────────────────────────────────────────────
    // ── MOVIMENTO ───────────────────────────────────────────────────────

    private final Motion.Timer animAbrir       = new Motion.Timer();
    /** Assentamento animado da página da home. */
    private final Motion.Value assentaPagina = new Motion.Value(0f, 240L, Motion.OUT_CUBIC);
    /** Arrasto da página da home enquanto o dedo manda. */
    private float puxaPaginaPx, puxaPaginaBase, puxaPaginaVel; private long puxaPaginaMs; private boolean puxandoPagina;
    /** Ícone armado por toque na home. */
    private int appNoDedo = -1;
    /** Quanto a central de notificações está aberta. */
    private final Motion.Value quantoCentral = new Motion.Value(0f, 260L, Motion.OUT_CUBIC);
    private boolean puxandoCentral; private boolean centralSaiuDoLugar; private double puxaCentralY0, puxaCentralP0, puxaCentralBase;
    private final Motion.Value fadeRecentes    = new Motion.Value(0f, 220L, Motion.OUT_CUBIC);
    /** Cascata de entrada dos recentes. */
    private final Motion.Timer cascataRecentes = new Motion.Timer();
    private final Motion.Value fadeBusca       = new Motion.Value(0f, 160L, Motion.OUT_CUBIC);
    private final Motion.Timer animEntraApp  = new Motion.Timer();
    private final Motion.Timer animSaiApp   = new Motion.Timer();

    /** Índice do ícone que o dedo segurou na grade (-1 = nenhum). */
    private int iconeNoDedo = -1;
    private final Motion.Value afundaIcone = new Motion.Value(0f, 90L, Motion.OUT_CUBIC);

    // Pulsos de toque, um por botão.
    private final Motion.Value[] luzGrade      = valores(LANCADOR.length, 100L);
    private final Motion.Value[] luzDoca       = valores(8, 100L);
    private final Motion.Value[] luzBusca      = valores(12, 100L);
    private final Motion.Value[] luzRecentes   = valores(6, 100L);
    private final Motion.Value[] luzTrava      = valores(5, 100L);
    private final Motion.Value[] luzCentral    = valores(4, 100L);
    private final Motion.Value[] luzNav        = valores(3, 100L);
    private final Motion.Value[] luzHome       = valores(3, 100L);

    /** Animação dos atalhos da central. */
    private final Motion.Value[] quantoAtalho = valores(4, 200L);
    private final Motion.Timer[] anelAtalho = cronometros(4);

    // ──────────────────────────────────────────────────────────────
    // ── CENTRAL ─────────────────────────────────────────────────────────
    private boolean centralPronta = false;
    /** Polegares dos controles de brilho e volume da central. */
    private final Motion.Value polegarBrilho = new Motion.Value(1f, 90L, Motion.OUT_CUBIC);
    private final Motion.Value polegarVolume = new Motion.Value(1f, 90L, Motion.OUT_CUBIC);

    /** Selo anterior de cada app e a animação de pop quando ele muda. */
    private final int[] seloAnterior = new int[LANCADOR.length];
    private final Motion.Timer[] popSelo = cronometros(LANCADOR.length);

    private final Motion.Value[] fadeStatus    = valores(6, 200L);

    /** Ícone do rodapé que o dedo pressionou. */
    private int navNoDedo = -1;
    private final Motion.Value afundaNav = new Motion.Value(0f, 90L, Motion.OUT_CUBIC);

    /** Cascata quando o grupo de notificações aparece. */
    private final Motion.Timer cascataTrava = new Motion.Timer();
    private int gruposTravaAnterior = -1;
    /** Shake horizontal da tela ao errar o PIN. */
    private final Motion.Timer tremeSenha = new Motion.Timer();
    /** Início e duração do aviso na tela. */
    private long avisoDesdeMs = 0L, avisoDuraMs = 0L;
    /** Último passo do amortecimento da inclinação. */
    private long parallaxMs = Motion.now();
    /** Ids e nomes dos temas. */
    private static final String[] IDS_TEMA   = {"dark","neon","red","blue","purple","light"};
    private static final String[] NOMES_TEMA = {"Dark","Neon","Red","Blue","Purple","Light"};

    // ───── apps ──────────────────────────────────────────────────────

    private static Motion.Value[] valores(int quantidade, long duracaoMs) {
        Motion.Value[] tudo = new Motion.Value[quantidade];
        Arrays.setAll(tudo, i -> new Motion.Value(0f, duracaoMs, Motion.OUT_CUBIC));
        return tudo;
    }

    private static Motion.Timer[] cronometros(int quantidade) {
        Motion.Timer[] tudo = new Motion.Timer[quantidade];
        Arrays.setAll(tudo, i -> new Motion.Timer());
        return tudo;
    }

    /** Fase da animação do papel de parede. */
    private static float fasePapel() { return Motion.now() / 50f; }
    /** Lanterna do celular: estado deste cliente, não config. Vive só a sessão. */
    private static boolean lanternaAcesa = false;
    /** Régua que o dedo está segurando. */
    private int reguaNoDedo = 0;
    private boolean volumeMexido = false;
    /** Quando cada app foi aberto. */
    private final Map<Integer, Long> abertoAsMs = new HashMap<>();
    private String alvoConversa = "", rascunhoConversa = "";
    /** Alvo de captura da câmera. */
    private final SceneMirror fboCamera = new SceneMirror();
    private final VideoTextures cacheDeFrames = new VideoTextures();
    /** Legenda digitada antes do disparo. */
    private String legendaDaFoto = "";
    private final ImageCache cacheDeTexturas = new ImageCache();
    /** Folha de baixo aberta por cima do app. */
    private BottomSheet folhaAberta;
    /** Seletor de fotos modal por cima do app. */
    private PhotoPicker seletorAberto;
    private final List<Renderable> widgetsDoApp = new ArrayList<>();
    /** Instância de cada app do lançador. */
    private final DeviceApp[] instanciasApp = new DeviceApp[LANCADOR.length];
    private boolean appsCriados = false;
    /** Tema atual e o id de onde ele veio. */
    private DeviceTheme temaEmCache; private String idTemaEmCache;

    // ── chamada ─────────────────────────────────────────────────────────
    private UUID idChamadaChamando = null;      // id da chamada cujo toque já tocou (uma vez por chamada)
    private UUID idChamadaAtivaAnterior = null; // id da chamada ativa no tick anterior (detecta início e fim)

    /** Liga a própria câmera se a chamada já está ativa. */
    @Override
    public void requestVideoCall() {
        boolean jaConectada = chamada != null && chamada.inCall() && "active".equalsIgnoreCase(chamada.state());
        if (jaConectada) ligarMinhaCamera(true);
    }

    private boolean chamadaEncolhida = false;
    private UUID videoFechadoNaChamada = null;
    /** Câmera frontal (selfie) em vez da traseira — estado local na chamada. */
    private boolean cameraFrontal = false;
    /** Alto-falante ligado — estado local. */
    private boolean vivaVoz = false;
    private int cantoPip = 1;
    private final Motion.Value pipAnimX = new Motion.Value(0f, 260L, Motion.OUT_CUBIC), pipAnimY = new Motion.Value(0f, 260L, Motion.OUT_CUBIC);
    private boolean puxandoPip = false; private int pegaPipDx = 0, pegaPipDy = 0;
    /** Se o arrasto já tirou o PIP do lugar. */
    private boolean pipSaiuDoLugar = false;
    /** Quando os controles da chamada foram tocados pela última vez. */
    private long msControlesTocados = 0L;
    /** Pulsos de toque dos botões da chamada. */
    private final Motion.Value[] luzBotaoChamada = valores(6, 100L);
    /** Entrada da tela de chamada a cada nova chamada. */
    private final Motion.Timer animEntraChamada = new Motion.Timer();
    // FPS da câmera do amigo — quadro repetido não conta.
    private int fpsDoOutro = 0, framesDoOutro = 0;
    private long janelaFpsMs = 0L;
    private String frameDoOutroAnterior = null;

    // ───── estado do dono vindo do servidor ──────────────────────────────────────

    private final UUID dono;
    private DeviceView estado;

    /** Snapshot da chamada (ou {@link CallView#EMPTY} quando não há). */
    private CallView chamada;

    public CelularScreen(UUID dono, DeviceView estado, CallView chamada) {
        super(Component.translatable("screen.celular.aparelho"));
        this.dono    = dono;
        this.estado  = estado;
        this.chamada = chamada;
    }

    @Override
    protected void init() {
        font = Fonts.ui();
        encaixarNaJanela();

        // Apps are created and a sync requested only on the first init; later inits, such as after
        // a window resize, keep the same instances.
        if (!appsCriados) {
            criarApps();
            appsCriados = true;
            DeviceClient.requestSync(dono);
        }
        idTemaEmCache  = estado != null ? estado.themeId() : null;
        temaEmCache    = DeviceTheme.of(idTemaEmCache, ClientPrefs.accent());

        // Published here and cleared in removed only when it still points at this screen, so a
        // newer screen is not unset by an older one closing.
        EM_USO = this;
        // Chamada em curso já abre com a animação de entrada.
        if (chamada != null && chamada.inCall()) {
            animEntraChamada.start();
            msControlesTocados = Motion.now();
        }
    }

    /** Centraliza o aparelho lógico e ajusta a escala à janela. */
    private void encaixarNaJanela() {
        molduraW = LARG_LOGICA;
        molduraH = ALT_LOGICA;
        final int folga = 12;
        float cabeEmLargura = width / (float) (LARG_LOGICA + folga);
        float cabeEmAltura = height / (float) (ALT_LOGICA + folga);
        // The scale is the smaller of the width and height fits, clamped to 0.25..1, so the phone
        // never grows past its logical size. Example: a 300x400 window gives min(300/372, 400/552)
        // ≈ 0.72.
        escalaDoAparelho = Mth.clamp(Math.min(cabeEmLargura, cabeEmAltura), 0.25f, 1f);
        // The margins center the scaled phone; with the 0.25 floor on a tiny window they can go
        // negative and the phone overflows the window.
        margemJanelaX = (int) ((width - LARG_LOGICA * escalaDoAparelho) / 2f);
        margemJanelaY = (int) ((height - ALT_LOGICA * escalaDoAparelho) / 2f);
        molduraX = 0;
        molduraY = 0;
    }

    /** Instância do app aberto, ou null. */
    public DeviceApp activeAppInstance() {
        return (appAberto >= 0 && appAberto < instanciasApp.length) ? instanciasApp[appAberto] : null;
    }

    /** Tela aberta agora, para quem consulta de fora sem ter referência a ela. */
    private static CelularScreen EM_USO = null;
    public static CelularScreen activeInstance() { return EM_USO; }

    /** Verdadeiro só com o aparelho destravado e a câmera aberta. */
    public boolean wantsWorldCapture() {
        if (trancado) return false;
        // Only the Camera app wants world capture; every other app and the home screen return
        // false.
        if (appAberto >= 0 && "Camera".equals(LANCADOR[appAberto])) return true;

        return false;
    }

    private CameraType visaoAnterior = null;

    /** Aplica o modo de câmera {@code desejada}, guardando o modo do jogador pra
     *  restaurar depois. Só escreve quando o modo está diferente. */
    public void applyCameraTypeOverride(CameraType desejada) {
        try {
            Options opcoes = Minecraft.getInstance().options;
            if (opcoes == null) return;
            // The player's mode is saved only on the first override, so repeated calls never
            // replace it with a mode already forced here.
            if (visaoAnterior == null) visaoAnterior = opcoes.getCameraType();
            if (opcoes.getCameraType() != desejada) opcoes.setCameraType(desejada);
        } catch (Throwable ignored) {}
    }

    /** Devolve o modo de câmera guardado. */
    public void releaseCameraTypeOverride() {
        try {
            Options opcoes = Minecraft.getInstance().options;
            if (opcoes == null) return;
            // Restores only when something was saved, then clears it so a second release does
            // nothing.
            if (visaoAnterior != null) {
                opcoes.setCameraType(visaoAnterior);
                visaoAnterior = null;
            }
        } catch (Throwable ignored) {}
    }

    // ── mirror sizing per context ────────────────────────────────────
    /** Com a câmera aberta o alvo acompanha o tamanho da tela; fora dela fica em 384x384. */
    public void prepararAlvoDaCamera() {
        boolean naCamera = appAberto >= 0 && appAberto < LANCADOR.length
                && "Camera".equals(LANCADOR[appAberto]);
        if (!naCamera) { fboCamera.ensure(384, 384); return; }
        // Four times the screen size, kept between 256 and 1280 per side.
        int larguraAlvo = Math.min(1280, Math.max(256, telaW() * 4));
        int alturaAlvo = Math.min(1280, Math.max(256, telaH() * 4));
        fboCamera.ensure(larguraAlvo, alturaAlvo);
    }

    private void criarApps() {
        instalarApp(0, new ContactsApp());
        instalarApp(1, new MessagesApp());
        instalarApp(2, new CameraApp());
        instalarApp(3, new SocialApp());
        instalarApp(4, new GalleryApp());
        instalarApp(5, new NotesApp());
        instalarApp(6, new PaintApp());
        instalarApp(7, new TetrisApp());
        instalarApp(8, new SettingsApp());
        instalarApp(9, new CalculatorApp());
        instalarApp(10, new MusicApp());
        instalarApp(11, new ClockApp());
        instalarApp(12, new TwentyFortyEightApp());
        instalarApp(13, new HealthApp());
        instalarApp(14, new WeatherApp());
        instalarApp(15, new ChessApp());
        instalarApp(16, new CalmApp());
    }

    /** Registra a instância do app na posição do lançador. */
    private void instalarApp(int posicao, DeviceApp aplic) {
        // The position must match the LANCADOR index, since luzGrade, seloAnterior and popSelo are
        // sized and indexed by it.
        instanciasApp[posicao] = aplic;
    }

    @Override
    public void removed() {
        seletorAberto = null;
        folhaAberta = null;
        // Widgets and open overlays are dropped before the apps are closed and the texture, frame
        // and camera buffers are released.
        widgetsDoApp.clear();
        for (DeviceApp aplic : instanciasApp) {
            if (aplic != null) aplic.onClose();
        }
        cacheDeTexturas.close();
        fboCamera.dispose();
        cacheDeFrames.close();
        releaseCameraTypeOverride();
        // Desfaz o desbloqueio por PIN ao fechar.
        DeviceClient.resetPinUnlock(dono);
        // Solta as teclas que ficaram presas ao fechar a tela.
        try { KeyMapping.releaseAll(); } catch (Throwable ignored) {}
        if (EM_USO == this) EM_USO = null;
        super.removed();
    }

    public void updateSnapshot(DeviceView estado) {
        this.estado = estado;
        if (estado == null) return;
        // Aparelho alheio destravado com PIN pendente volta a trancar.
        if (!trancado && !dono.equals(meuId())) {
            if (DeviceClient.isLockPinPending(dono)) {
                DeviceClient.resetPinUnlock(dono);
                requestLock();
            }
        }
        semearDesenhoSalvo(estado);
        if (estado.gallery() != null) cacheDeTexturas.reconcile(estado);
    }

    /** Semeia o desenho salvo só no PaintApp vazio, sem sobrescrever o que está sendo desenhado. */
    private void semearDesenhoSalvo(DeviceView vindo) {
        // Slot 6 is where criarApps installs PaintApp.
        if (instanciasApp[6] instanceof PaintApp paint) {
            // A canvas that already has pixels is left alone, so an incoming snapshot never
            // overwrites drawing in progress.
            if (!paint.getPaintPixels().isBlank()) return;
            if (vindo.paint() == null || vindo.paint().canvases().isEmpty()) return;
            paint.setPaintPixels(vindo.paint().canvases().get(0).pixels());
        }
    }

    /** Snapshot nulo vira {@link CallView#EMPTY}. */
    public void updateCallSnapshot(CallView chamada) {
        // Null is stored as EMPTY so later reads of chamada do not need a null check.
        this.chamada = (chamada == null) ? CallView.EMPTY : chamada;
    }

    // ───── main tick ─────────────────────────────────────────────────────────

    public void tick() {
        pulsoBotoesDaTrava();
        DeviceApp naFrente = activeAppInstance();
        if (naFrente != null) naFrente.tick();
        pulsoToque();
        pulsoCameraDaSelfie();
        pulsoTransmissaoVideo();
    }

    /** Troca a câmera do mundo pra voltada ao jogador enquanto a selfie está
     *  no ar. Fora desse estado devolve o modo do jogador. */
    private void pulsoCameraDaSelfie() {
        boolean naCamera = appAberto >= 0 && appAberto < LANCADOR.length
                && "Camera".equals(LANCADOR[appAberto]);
        // The Camera app handles its own capture, so the view mode is not touched while it is
        // open.
        if (naCamera) return;
        // Com shaders ativos o modo de câmera não é forçado.
        boolean selfieNoAr = DeviceClient.isVideoSharingActive()
                && chamada != null && chamada.inCall() && "active".equalsIgnoreCase(chamada.state())
                && !Shaders.ativo();
        if (selfieNoAr) applyCameraTypeOverride(CameraType.THIRD_PERSON_FRONT);
        else releaseCameraTypeOverride();
    }

    public boolean isLocked() { return trancado; }

    /** Amortece a inclinação do fundo em direção ao cursor, só com a tela trancada. */
    private void amortecerInclinacao() {
        long agora = Motion.now();
        float segundos = Math.min(0.1f, (agora - parallaxMs) / 1000f);
        parallaxMs = agora;
        float alvoX = 0f, alvoY = 0f;
        if (trancado && comAnimacao() && cursorX >= 0) {
            float meiaLargura = telaW() / 2f, meiaAltura = telaH() / 2f;
            // Offset from the screen center, normalized to -1..1 and scaled to at most 4 pixels of
            // wallpaper shift.
            alvoX = Mth.clamp((float) (cursorX - (telaX() + meiaLargura)) / meiaLargura, -1f, 1f) * 4f;
            alvoY = Mth.clamp((float) (cursorY - (telaY() + meiaAltura)) / meiaAltura, -1f, 1f) * 4f;
        }
        // Frame-rate independent smoothing: each step closes 1 - e^(-9t) of the gap. At 60 fps
        // (t≈0.0167s) that is about 14% per frame. t is capped at 0.1s so a long pause cannot jump
        // past the target, and reduced motion snaps straight to it.
        float fatia = Motion.reduced() ? 1f : 1f - (float) Math.exp(-segundos * 9f);
        inclinaX += (alvoX - inclinaX) * fatia;
        inclinaY += (alvoY - inclinaY) * fatia;
    }

    /** Segurar um botão da trava por 600ms liga a lanterna ou abre a câmera. */
    private void pulsoBotoesDaTrava() {
        if (botaoTravaNoDedo == 0) return;
        LockGeom g = medidasTrava(0);
        int cx = botaoTravaNoDedo == 1 ? g.torchCx() : g.camCx();
        // The hold only counts while the button is down and the cursor stays within the button
        // radius plus 6 pixels of slack; leaving either cancels it.
        boolean aindaSegurando = trancado && botaoEsquerdoPreso()
                && dentroDoCirculo(cursorX, cursorY, cx, g.btnCy(), g.btnR() + 6);
        if (!aindaSegurando) { botaoTravaNoDedo = 0; return; }   // soltou antes de 600ms
        if (Motion.now() - msBotaoTrava < 600L) return;           // ainda não deu o tempo
        boolean eraLanterna = botaoTravaNoDedo == 1;
        // Cleared before acting so the action fires once per hold instead of on every later tick.
        botaoTravaNoDedo = 0;
        if (!eraLanterna) {
            destravarEabrir(2); // câmera: destrava e abre
            return;
        }
        alternarLanterna();
        Ringtones.ui();
    }

    private long msUltimoFrameEnviado = 0L;

    /** Com a chamada ativa e o vídeo ligado, manda no máximo um quadro da própria câmera a cada 200ms. */
    private void pulsoTransmissaoVideo() {
        CallView emCurso = chamada;
        boolean conectada = emCurso != null && emCurso.inCall() && "active".equalsIgnoreCase(emCurso.state());
        if (!conectada) return;
        pulsoFpsRemoto();
        if (!DeviceClient.isVideoSharingActive()) return;
        long agora = Util.getMillis();
        // Throttles to one frame per 200 ms, at most five frames a second.
        if (agora - msUltimoFrameEnviado < 200L) return;
        msUltimoFrameEnviado = agora;
        SceneMirror retrato = SelfieCapture.buffer();
        if (retrato != null && retrato.isReady()) {
            DeviceClient.sendCameraFrameAsync(dono, emCurso.callId(), retrato.grabSquare(176));
        }
    }

    /** Conta quadros diferentes da câmera remota por segundo. */
    private void pulsoFpsRemoto() {
        CallParticipant outro = quemEstaLigando();
        String quadro = outro == null ? null : DeviceClient.remoteCameraFrame(outro.playerId());
        // Only a frame that differs from the previous one counts, so a repeated image does not
        // inflate the rate.
        if (quadro != null && !quadro.equals(frameDoOutroAnterior)) {
            frameDoOutroAnterior = quadro;
            framesDoOutro++;
        }
        long agora = Util.getMillis();
        // The first call opens the window; after that the count is published and reset once 1000
        // ms have passed.
        if (janelaFpsMs == 0L) janelaFpsMs = agora;
        if (agora - janelaFpsMs >= 1000L) {
            fpsDoOutro = framesDoOutro;
            framesDoOutro = 0;
            janelaFpsMs = agora;
        }
    }

    // ───── input ────────────────────────────────────────────────────────────────

    private void pulsoToque() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        long agora = Util.getMillis();
        boolean conectadaAgora = chamada != null && chamada.inCall()
                && "active".equalsIgnoreCase(chamada.state());
        tocarChamandoPraMim();
        tocarRetornoDeChamada(agora);
        if (conectadaAgora) {
            // Nova chamada ativa reinicia a animação de entrada e os controles.
            if (!Objects.equals(chamada.callId(), idChamadaAtivaAnterior)) {
                animEntraChamada.start();
                msControlesTocados = agora;
            }
            idChamadaAtivaAnterior = chamada.callId();
        } else {
            // Any non-active state clears per-call state so the next call starts fresh.
            esquecerChamada();
        }
    }

    private void tocarChamandoPraMim() {
        // Toque de chamada recebida; a animação de entrada começa uma vez por chamada.
        if (!estaTocandoPraMim()) { idChamadaChamando = null; return; }
        UUID idAtual = chamada.callId();
        // The entry animation starts only when the ringing call id changes; the ringer itself is
        // asked every tick and decides its own timing.
        if (!Objects.equals(idAtual, idChamadaChamando)) {
            idChamadaChamando = idAtual;
            animEntraChamada.start();
        }
        PocketRinger.tocarSeDeuTempo();
    }

    private void tocarRetornoDeChamada(long agora) {
        // Quem ligou ouve o tom de retorno.
        if (ChamadaRegras.liguei(chamada, meuId())) PocketRinger.tocarRetornoSeDeuTempo();
    }

    private void esquecerChamada() {
        idChamadaAtivaAnterior = null;
        chamadaEncolhida = false;
        videoFechadoNaChamada = null;
        fpsDoOutro = 0; framesDoOutro = 0; frameDoOutroAnterior = null;
    }

    // ───── render ───────────────────────────────────────────────────────────────

    /** Contexto do frame em curso; zerado no início de cada render. */
    private AppContext contextoDoFrame;

    public void render(GuiGraphics tela, int mx, int my, float parcial) {
        contextoDoFrame = null;
        pintarFundoDaJanela(tela);
        // The mouse is mapped back into logical phone pixels with the same offset and scale
        // applied to the pose below, so hit tests use 360x540 coordinates. Example: scale 0.5 and
        // margin 100 turn mx=280 into 360.
        int lmx = (int) ((mx - margemJanelaX) / escalaDoAparelho);
        int lmy = (int) ((my - margemJanelaY) / escalaDoAparelho);
        cursorX = lmx;
        cursorY = lmy;
        tela.pose().pushPose();
        tela.pose().translate(margemJanelaX, margemJanelaY, 0);
        tela.pose().scale(escalaDoAparelho, escalaDoAparelho, 1f);
        // The pop sits in finally so an exception while painting cannot leave the translate and
        // scale on the pose stack.
        try {
            pintarAparelho(tela, lmx, lmy, parcial);
        } finally {
            tela.pose().popPose();
        }
    }
}
