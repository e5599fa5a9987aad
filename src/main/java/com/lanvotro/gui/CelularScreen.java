package com.lanvotro.gui;
import com.lanvotro.CelularMod;
import com.lanvotro.calls.VoiceStatus;
import com.lanvotro.client.ChamadaRegras;
import com.lanvotro.client.ClientPrefs;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.MarcasDoMensageiro;
import com.lanvotro.client.NotificationCenter;
import com.lanvotro.client.PocketRinger;
import com.lanvotro.client.Ringtones;
import com.lanvotro.client.SelfieCapture;
import com.lanvotro.client.Shaders;
import com.lanvotro.client.SocialLeitura;
import com.lanvotro.client.VideoRegras;
import com.lanvotro.data.ContactView;
import com.lanvotro.data.DeviceView;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.calls.CallParticipant;
import com.lanvotro.data.calls.CallView;
import com.lanvotro.data.chat.ChatMessage;
import com.lanvotro.data.chat.ChatRegras;
import com.lanvotro.data.chat.GroupView;
import com.lanvotro.data.chat.ThreadView;
import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.data.notes.NoteEntry;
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
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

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
    /** Onde o PIP estava quando foi pego. */
    private float pipInicioX, pipInicioY;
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
            alvoX = Mth.clamp((cursorX - (telaX() + meiaLargura)) / meiaLargura, -1f, 1f) * 4f;
            alvoY = Mth.clamp((cursorY - (telaY() + meiaAltura)) / meiaAltura, -1f, 1f) * 4f;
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
        if (agora - msUltimoFrameEnviado < CALL_FRAME_PERIOD_MS) return;
        msUltimoFrameEnviado = agora;
        SceneMirror retrato = SelfieCapture.buffer();
        if (retrato != null && retrato.isReady()) {
            DeviceClient.sendCameraFrameAsync(dono, emCurso.callId(), retrato.grabSquare(CALL_FRAME_SIZE));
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

    /**
     * Desenha o aparelho: a carcaça e, por cima, a pilha de camadas da tela,
     * a barra de navegação, os avisos, os widgets do app e os modais.
     */
    private void pintarAparelho(GuiGraphics tela, int mx, int my, float parcial) {
        amortecerInclinacao();
        pintarCarcaca(tela);

        // Cursor mexeu: guarda o instante do movimento.
        if (mx != cursorFrameX || my != cursorFrameY) {
            cursorFrameX = mx;
            cursorFrameY = my;
            msControlesTocados = Motion.now();
        }
        if (callFullscreen()) {
            // Chamada em tela cheia: sem a pilha normal, sem barra de navegação.
            pintarCamadaChamada(tela);
            // Corners are trimmed after the call layer so they stay rounded over it, and the
            // notice is drawn afterwards so it is never clipped.
            aparaCantos(tela);
            pintarAviso(tela);
            return;
        }

        pintarPilhaNormal(tela, mx, my, parcial);
        // The order matters here. The corners are trimmed, then the brightness veil darkens only
        // the stack, then the call, navigation, notice, widgets and modals are drawn on top
        // without being dimmed.
        aparaCantos(tela);
        escurecerPorBrilho(tela);
        pintarCamadaChamada(tela);

        pintarNav(tela, mx, my);
        pintarAviso(tela);
        pintarWidgetsDoApp(tela, mx, my, parcial);
        pintarModais(tela, mx, my, parcial);
    }

    /**
     * A pilha de camadas normais — home ou app, trava, central e recentes —
     * sem a moldura nem a barra de navegação.
     */
    private void pintarPilhaNormal(GuiGraphics tela, int mx, int my, float parcial) {
        boolean destravando = animAbrir.running(260L);

        // A base só recebe o cursor quando nada a cobre e não está destravando.
        float central    = quantoCentralAgora();
        float recentes   = fadeRecentes.get();
        // Once a panel is more than half open, the layers beneath it stop receiving the cursor; -1
        // is passed as "cursor away" so nothing below reacts to hover.
        boolean tapado = central > 0.5f || recentes > 0.5f;
        int baseMx = tapado || destravando ? -1 : mx;
        int baseMy = tapado || destravando ? -1 : my;
        // The base is skipped while locked, or once a panel fully covers it, because it would be
        // invisible anyway.
        if (!trancado && central < 0.999f && recentes < 0.999f)
            pintarBase(tela, baseMx, baseMy, parcial, destravando);

        // Trava por cima da base; ao destravar, ela sobe e some.
        if (trancado) pintarTrava(tela, mx, my);
        else if (destravando) pintarTravaSubindo(tela);

        // Central de avisos descendo do topo.
        if (central > 0.002f)
            pintarCentralPorCima(tela, central > 0.5f ? mx : -1, central > 0.5f ? my : -1, central);

        // Recentes por cima da central.
        if (recentes > 0.002f)
            pintarRecentesPorCima(tela, recentes > 0.5f ? mx : -1, recentes > 0.5f ? my : -1, recentes);

        // Barra de status por cima do painel que mais cobre a tela.
        float cobre = Math.max(central, Math.max(recentes, (appAberto >= 0 || trancado) ? 0 : fadeBusca.get()));
        if (cobre > 0.002f)
            barraDeStatusSobrePainel(tela, cobre);
    }

    /** A trava subindo e sumindo ao destravar, com a home já pintada por baixo. */
    private void pintarTravaSubindo(GuiGraphics tela) {
        float e = animAbrir.t(260L, Motion.OUT_CUBIC);
        tela.pose().pushPose();
        // The lock rises up to 76 px as the eased value e goes from 0 to 1, and fades by 1 - e.
        tela.pose().translate(0, -e * 76, 0);
        recorteDaTela(tela);
        try {
            alphaBlock(tela, 1f - e, () -> pintarTrava(tela, -1, -1));
        } finally {
            tela.flush();
            tela.disableScissor();
            tela.pose().popPose();
        }
    }

    /** Véu escuro sobre a tela conforme o brilho escolhido. */
    private void escurecerPorBrilho(GuiGraphics tela) {
        int brilho = ClientPrefs.brightness(); // 0–100
        if (brilho >= 100) return; // brilho pleno = sem véu
        // Each missing point of brightness adds an alpha of 2, capped at 160 out of 255;
        // brightness 50 gives 100, and brightness 20 or below gives 160.
        int alfa = Math.min(160, (100 - brilho) * 2); // máx ~63% opaco
        tela.fill(telaX(), telaY(), telaX() + telaW(), telaY() + telaH(), alfa << 24);
    }

    /** Os widgets visíveis do app em foco. */
    private void pintarWidgetsDoApp(GuiGraphics tela, int mx, int my, float parcial) {
        if (callFullscreen()) return;
        for (Renderable r : widgetsDoApp)
            if (r instanceof AbstractWidget aw && aw.visible)
                aw.render(tela, mx, my, parcial);
    }

    /** Seletor de fotos e folha aberta; os já fechados são descartados. */
    private void pintarModais(GuiGraphics tela, int mx, int my, float parcial) {
        if (seletorAberto != null) {
            // Closed modals are dropped here, so a widget that closes itself disappears on the
            // next frame with no extra bookkeeping.
            if (seletorAberto.isClosed()) { seletorAberto = null; }
            else seletorAberto.render(tela, mx, my, parcial);
        }
        if (folhaAberta != null) {
            if (folhaAberta.isClosed()) folhaAberta = null;
            else folhaAberta.render(tela, mx, my, parcial);
        }
    }

    /** A base: a home, ou o app em foco crescendo ao abrir. */
    private void pintarBase(GuiGraphics tela, int mx, int my, float parcial, boolean destravando) {
        int cx = telaX() + telaW() / 2;
        int cy = telaY() + telaH() / 2;

        if (appAberto < 0) {
            // Ao destravar, a home cresce até o tamanho normal; depois de fechar
            // um app, ela encolhe de volta enquanto aparece.
            float escala = 1f, alfa = 1f;
            if (destravando) {
                float e = animAbrir.t(260L, Motion.OUT_BACK);
                // OUT_BACK can overshoot 1, so the home may briefly pass full size before settling
                // at a scale of 1.
                escala = 0.92f + 0.08f * e;
            } else if (animSaiApp.running(160L)) {
                float e = animSaiApp.t(160L, Motion.OUT_CUBIC);
                escala = 1.06f - 0.06f * e;
                alfa   = e;
            }
            pintarEscalado(tela, cx, cy, escala, alfa,
                    () -> pintarHome(tela, mx, my, parcial));
            return;
        }

        // O app abrindo: cresce a partir do centro e aparece.
        float t = animEntraApp.t(220L);
        // Once the opening finishes the app is drawn directly, avoiding the pose and alpha
        // transform cost.
        if (t >= 1f) { pintarApp(tela, mx, my, parcial); return; }
        float escala = 0.92f + 0.08f * Motion.OUT_BACK.apply(t);
        float alfa   = Motion.OUT_CUBIC.apply(t);
        pintarEscalado(tela, cx, cy, escala, alfa,
                () -> pintarApp(tela, mx, my, parcial));
    }

    // ---- Pinturas da central e dos recentes ----

    /** A central descendo do topo e aparecendo conforme {@code p}. */
    private void pintarCentralPorCima(GuiGraphics tela, int mx, int my, float p) {
        int top = telaY() + 22;
        int bottom = telaY() + telaH() - 20;
        tela.pose().pushPose();
        // A closed panel (p = 0) sits 42% of the usable height above its place, and it slides down
        // as p approaches 1.
        tela.pose().translate(0f, -(1f - p) * (bottom - top) * 0.42f, 0f);
        recorteDaTela(tela);
        try {
            alphaBlock(tela, p, () -> pintarCentral(tela, mx, my));
        } finally {
            tela.flush();
            tela.disableScissor();
            tela.pose().popPose();
        }
    }

    /** Os recentes aparecendo conforme {@code p}. */
    private void pintarRecentesPorCima(GuiGraphics tela, int mx, int my, float p) {
        alphaBlock(tela, p, () -> pintarRecentes(tela, mx, my));
    }

    /** Quanto a central está aberta: o dedo manda enquanto puxa. */
    private float quantoCentralAgora() {
        // While being dragged, the value follows the finger, clamped to 0..1, and ignores the
        // animation.
        return puxandoCentral ? Motion.clamp((float) puxaCentralBase) : quantoCentral.get();
    }

    /** Pinta com escala em torno de (cx, cy) e alfa; sem transformação quando ambos são ~1. */
    private void pintarEscalado(GuiGraphics tela, int cx, int cy, float escala, float alfa, Runnable escrever) {
        // With scale and alpha both about 1, the block is drawn without any transform or flush.
        if (escala >= 0.999f && escala <= 1.001f && alfa >= 0.999f) {
            escrever.run();
            return;
        }
        tela.pose().pushPose();
        Motion.scaleAround(tela, cx, cy, escala);
        try {
            alphaBlock(tela, alfa, escrever);
        } finally {
            tela.flush();
            tela.pose().popPose();
        }
    }

    /** Opacidade acumulada dos blocos de alfa em curso. */
    private float opacidadeCasca = 1f;

    /**
     * Pinta com o alfa dado, multiplicado pelo dos blocos de fora; ao sair,
     * restaura a opacidade de fora.
     */
    void alphaBlock(GuiGraphics tela, float alfa, Runnable escrever) {
        float outer = opacidadeCasca;
        // The effective alpha is the product of every enclosing block, clamped to 0..1; for
        // example 0.5 outside and 0.4 here gives 0.2, and nested fades therefore never brighten a
        // layer beyond its parent.
        float eff = Motion.clamp(outer * Motion.clamp(alfa));
        opacidadeCasca = eff;
        try {
            Motion.withAlpha(tela, eff, escrever);
        } finally {
            // The outer opacity is restored in finally so that an exception inside the block
            // cannot leave later drawing stuck at a lower alpha.
            opacidadeCasca = outer;             // restaura a do lado de fora
            // When the outer block was itself translucent, the shader colour is reset to the outer
            // alpha after flushing, so the rest of the enclosing block keeps fading. This is
            // skipped when this block drew at full alpha or at an alpha near zero.
            if (outer < 0.999f && eff < 0.999f && eff > 0.002f) {
                tela.flush();
                RenderSystem.setShaderColor(1f, 1f, 1f, outer);
            }
        }
    }

    // ---- Arredondamento da tela ----

    /** Recuo horizontal de um canto de raio {@code raio} na linha {@code linha} contada da borda. */
    private static int recuoDoCanto(int raio, int linha) {
        // The arc is measured from the circle's centre row, raio - 1. For radius 18, line 0 gives
        // sobra 17 and an indent of round(18 - sqrt(324 - 289)) = 12, while line 17 gives sobra 0
        // and an indent of 0.
        double sobra = raio - 1 - linha;
        return (int) Math.round(raio - Math.sqrt((double) raio * raio - sobra * sobra));
    }

    /** Cobre os quatro cantos da tela com a cor da carcaça e pinta o brilho do vidro. */
    private void aparaCantos(GuiGraphics tela) {
        int raio = 18;
        int carcaca = 0xFF05060A;
        int sx = telaX(), sy = telaY();
        int sxf = sx + telaW(), syf = sy + telaH();
        for (int dy = 0; dy < raio; dy++) {
            int fora = recuoDoCanto(raio, dy);
            // Rows whose indent rounds to 0 lie on the straight edge, so there is nothing to cover
            // there.
            if (fora <= 0) continue;
            // Row dy from the top and row dy from the bottom share the same indent, so one
            // calculation serves all four corners.
            int a = sy + dy, b = syf - 1 - dy;            // mesmo par de linhas
            tela.fill(sx,       a, sx + fora,   a + 1, carcaca);
            tela.fill(sxf - fora, a, sxf,        a + 1, carcaca);
            tela.fill(sx,       b, sx + fora,   b + 1, carcaca);
            tela.fill(sxf - fora, b, sxf,        b + 1, carcaca);
        }
        brilhoDoVidro(tela, sx, sy, telaW(), telaH(), raio);
    }

    /** Brilho do vidro da tela: topo mais claro, laterais e base mais apagadas. */
    private void brilhoDoVidro(GuiGraphics tela, int x, int y, int w, int h, int raio) {
        int cima   = comAlfa(0xFFFFFFFF, 34);
        int lado   = comAlfa(0xFFFFFFFF, 16);
        int baixo  = comAlfa(0xFFFFFFFF, 10);
        // Trechos retos das bordas, sem os cantos.
        tela.fill(x + raio,     y,         x + w - raio, y + 1,     cima);
        tela.fill(x + raio,     y + h - 1, x + w - raio, y + h,     baixo);
        tela.fill(x,            y + raio,  x + 1,        y + h - raio, lado);
        tela.fill(x + w - 1,    y + raio,  x + w,        y + h - raio, lado);
        // Cantos: um pixel por linha seguindo o arco.
        for (int dy = 0; dy < raio; dy++) {
            int fora = recuoDoCanto(raio, dy);
            int up = y + dy, dn = y + h - 1 - dy;
            tela.fill(x + fora,         up, x + fora + 1,         up + 1, cima);
            tela.fill(x + w - fora - 1, up, x + w - fora,         up + 1, cima);
            tela.fill(x + fora,         dn, x + fora + 1,         dn + 1, baixo);
            tela.fill(x + w - fora - 1, dn, x + w - fora,         dn + 1, baixo);
        }
    }

    // ---- Helpers de desenho ----

    /** Data longa em inglês estável, ex.: "Monday, March 4". */
    private static final java.time.format.DateTimeFormatter FMT_DIA_LONGO =
            java.time.format.DateTimeFormatter.ofPattern("EEEE, MMMM d", BRASIL);

    // =========================================================================
    //  A HOME
    // =========================================================================

    /** Lado dos ícones da home. */
    private static final int LADO_ICONE = 44;

    /** Medidas da home: busca, widget, grade de apps, indicador de página e doca. */
    private record HomeGeom(
            int searchY,
            int widgetY, int widgetH,
            int gridX, int gridStartY, int cols, int gap, int tileW, int tileH, int rows,
            int pageIndY, int linhaDaDoca, int alturaDoca) {}

    @FunctionalInterface
    private interface StatusGlyph {
        void escrever(int x);
    }

    /** Calcula a geometria da home; a grade fica centrada no espaço entre o widget e os pontos. */
    private HomeGeom medidasHome() {
        int y = utilY();
        int w = utilW();
        int alturaDoca = 60;
        int colunas = 4;
        int folga = 8;
        // The dock is 60 high, with a 4 px margin above the bottom of the usable area, and the
        // page dots sit 12 px above it.
        int yDaDoca = y + utilH() - 60 - 4;
        int yDosPontos = yDaDoca - 12;
        int yDoWidget = y + 28;
        int alturaWidget = 62;
        // Four columns with three 8 px gaps between them use up 24 px of the width.
        int larguraTile = (w - 24) / 4;
        // This is integer ceiling division; for example 13 grid apps gives 4 rows.
        int fileiras = (APPS_GRADE.length + 4 - 1) / 4;
        int larguraDaGrade = 4 * larguraTile + 24;
        int xDaGrade = utilX() + Math.max(0, (w - larguraDaGrade) / 2);
        int topoDaGrade = yDoWidget + alturaWidget + 8;
        int fimDaGrade = yDosPontos - 6;
        int vaoLivre = fimDaGrade - topoDaGrade;
        // The tile height shares the free space among the rows, minus the gaps, and is held to
        // 46..64 px. With too many rows the grid can therefore spill past the dots.
        int alturaTile = Mth.clamp((vaoLivre - 8 * (fileiras - 1)) / fileiras, 46, 64);
        int alturaDaGrade = fileiras * alturaTile + (fileiras - 1) * 8;
        // Any space left over is split above and below, centring the grid; if the grid overflows
        // it starts right at the top.
        int inicioDaGrade = topoDaGrade + Math.max(0, (vaoLivre - alturaDaGrade) / 2);
        return new HomeGeom(y, yDoWidget, alturaWidget, xDaGrade, inicioDaGrade, 4, 8, larguraTile, alturaTile,
                fileiras, yDosPontos, yDaDoca, 60);
    }

    private static final int[] APPS_DOCA = { 0, 1, 2, 10, 8 };
    private static final int[] APPS_GRADE = gradeSemADoca();

    /** Índices do lançador que não estão na doca. */
    private static int[] gradeSemADoca() {
        int[] doca = APPS_DOCA;
        // This assumes every dock index is unique and lies inside LANCADOR; otherwise the array
        // size would not match the number of apps left over.
        int[] saida = new int[LANCADOR.length - doca.length];
        int n = 0;
        for (int i = 0; i < LANCADOR.length; i++) {
            boolean naDoca = false;
            for (int d : doca) if (d == i) { naDoca = true; break; }
            if (!naDoca) saida[n++] = i;
        }
        return saida;
    }

    /** Posição do cursor no último frame pintado. */
    private int cursorFrameX = -1;
    private int cursorFrameY = -1;

    /** Disco cheio de raio {@code r} centrado em (cx, cy). */
    protected static void disco(GuiGraphics g, int cx, int cy, int r, int cor) {
        for (int dy = -r; dy <= r; dy++) {
            // Each row is a horizontal chord with a half-width of sqrt(r² - dy²); the +1 closes
            // the span on the right.
            int meia = (int) Math.round(Math.sqrt(r * r - dy * dy));
            g.fill(cx - meia, cy + dy, cx + meia + 1, cy + dy + 1, cor);
        }
    }

    /** Anel (borda de {@code grossura} px) centrado em (cx, cy). */
    protected static void aro(GuiGraphics g, int cx, int cy, int r, int grossura, int cor) {
        if (r <= 0) return;
        int miolo = Math.max(0, r - grossura);
        for (int dy = -r; dy <= r; dy++) {
            int fora = (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
            // Rows at or beyond the inner radius have no hole and are filled solid; the others are
            // split into two segments.
            int dentro = Math.abs(dy) >= miolo
                    ? 0
                    : (int) Math.round(Math.sqrt(Math.max(0, miolo * miolo - dy * dy)));
            if (dentro == 0) g.fill(cx - fora, cy + dy, cx + fora + 1, cy + dy + 1, cor);
            else {
                g.fill(cx - fora, cy + dy, cx - dentro, cy + dy + 1, cor);
                g.fill(cx + dentro, cy + dy, cx + fora + 1, cy + dy + 1, cor);
            }
        }
    }

    /** Retângulo de cantos arredondados com raio = metade do menor lado (cápsula). */
    protected static void capsula(GuiGraphics g, int x, int y, int w, int h, int cor) {
        if (w <= 0 || h <= 0) return;
        // The radius is half the smaller side, so the ends become semicircles.
        int raio = Math.min(h / 2, w / 2);
        g.fill(x + raio, y, x + w - raio, y + h, cor);
        for (int linha = 0; linha < raio; linha++) {
            int fora = recuoDoCanto(raio, linha);
            g.fill(x + fora, y + linha, x + w - fora, y + linha + 1, cor);
            g.fill(x + fora, y + h - linha - 1, x + w - fora, y + h - linha, cor);
        }
    }

    /**
     * Arredonda os cantos de um retângulo já pintado, cobrindo as pontas de
     * fora do arco com a cor {@code fundo}.
     */
    protected static void arredondarCantos(GuiGraphics g, int x, int y, int w, int h, int r, int fundo) {
        for (int linha = 0; linha < r; linha++) {
            int fora = recuoDoCanto(r, linha);
            if (fora <= 0) continue;
            int a = y + linha, b = y + h - 1 - linha;      // mesmo par de linhas
            g.fill(x, a, x + fora, a + 1, fundo);
            g.fill(x + w - fora, a, x + w, a + 1, fundo);
            g.fill(x, b, x + fora, b + 1, fundo);
            g.fill(x + w - fora, b, x + w, b + 1, fundo);
        }
    }

    /**
     * Anel de progresso (borda de {@code grossura} px): {@code fg} do topo até
     * {@code fracao} no sentido horário, {@code bg} no resto.
     */
    private static void arcoDeProgresso(GuiGraphics g, int cx, int cy, int r, int grossura, float fracao, int bg, int fg) {
        final double volta = Math.PI * 2;
        int externo = r * r, interno = (r - grossura) * (r - grossura);
        double ateAqui = Mth.clamp(fracao, 0f, 1f) * volta;
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                int dist = dx * dx + dy * dy;
                if (dist > externo || dist < interno) continue;
                // The arguments are swapped and dy negated so the angle starts at the top and
                // grows clockwise in screen coordinates, where y points down.
                double ang = Math.atan2(dx, -dy);          // 0 = topo, cresce no sentido horário
                if (ang < 0) ang += volta;
                g.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, ang <= ateAqui ? fg : bg);
            }
        }
    }

    /** Lupa de {@code cor} traçada à mão a partir de (x, y). */
    private static void lupa(GuiGraphics g, int x, int y, int cor) {
        // Aro: anel de um círculo centrado em (x+3.5, y+3.5).
        for (int dy = -3; dy <= 3; dy++) {
            // The value 10 is about 3.5² rounded, and 2 is the inner hole radius squared; only the
            // three central rows have a hole.
            int fora = (int) Math.round(Math.sqrt(Math.max(0, 10 - dy * dy)));
            boolean temMiolo = dy >= -1 && dy <= 1;
            int dentro = temMiolo ? (int) Math.round(Math.sqrt(Math.max(0, 2 - dy * dy))) : -1;
            if (!temMiolo) {
                g.fill(x + 3 - fora, y + 3 + dy, x + 4 + fora, y + 4 + dy, cor);
            } else {
                g.fill(x + 3 - fora, y + 3 + dy, x + 3 - dentro, y + 4 + dy, cor);
                g.fill(x + 4 + dentro, y + 3 + dy, x + 4 + fora, y + 4 + dy, cor);
            }
        }
        // Cabo em diagonal.
        for (int i = 0; i < 3; i++) g.fill(x + 6 + i, y + 6 + i, x + 8 + i, y + 8 + i, cor);
    }

    /** Texto com escala arbitrária. */
    protected static void textoEscalado(GuiGraphics g, Font f,
                                        String texto, int x, int y, float escala, int cor) {
        textoNaMatriz(g, f, texto, x, y, escala, cor);
    }

    /** Texto com escala, centrado em {@code xCentro}; a largura é {@code f.width × escala}. */
    private void textoEscaladoNoMeio(GuiGraphics g, Font f, String texto,
                                    int xCentro, int y, float escala, int cor) {
        // The scaled width is f.width times escala, so half of it is subtracted to centre the
        // text.
        textoNaMatriz(g, f, texto, xCentro - f.width(texto) * escala / 2f, y, escala, cor);
    }

    /** A escala vive só na matriz: empurra, pinta, restaura. */
    private static void textoNaMatriz(GuiGraphics g, Font f, String texto,
                                      float x, float y, float escala, int cor) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(escala, escala, 1f);
        g.drawString(f, texto, 0, 0, cor, false);
        g.pose().popPose();
    }

    // =========================================================================
    //  BUSCA DE APPS
    // =========================================================================

    /** A busca do lançador está aberta. */
    private boolean buscaAberta = false;
    /** O que foi digitado até agora. */
    private final StringBuilder textoBusca = new StringBuilder();
    /** Linhas da lista de resultados. */
    private final List<int[]> linhasBusca = new ArrayList<>();
    /** Ações dos resultados da busca. */
    private final List<Runnable> acoesBusca = new ArrayList<>();

    /** Abre a busca com o texto vazio. */
    private void abrirBusca() {
        buscaAberta = true;
        textoBusca.setLength(0);
        // The search fade is set to open here, and the fading itself is driven by the Value.
        fadeBusca.set(1f);
    }

    /** Fecha a busca. */
    private void fecharBusca() {
        buscaAberta = false;
        fadeBusca.set(0f);
    }

    /**
     * Anima o valor de índice {@code indice} rumo a aceso (1) ou apagado (0) e
     * devolve o valor atual; fora do vetor, devolve o alvo direto.
     */
    private float quantoAceso(Motion.Value[] values, int indice, boolean aceso) {
        // An index outside the array returns the target without animating, so no Value is ever
        // created or touched.
        if (indice < 0 || indice >= values.length) return aceso ? 1f : 0f;
        Motion.Value v = values[indice];
        v.set(aceso ? 1f : 0f);
        return v.get();
    }

    /** Texto sem acentos, em minúsculas e aparado; null vira "". */
    private static String semAcento(String s) {
        if (s == null) return "";
        String n = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return n.toLowerCase(java.util.Locale.ROOT).trim();
    }

    /** Search overlay: the live query, matching apps and, for a non-empty
     *  query, matching contacts (opens their card in Contacts). Each row's
     *  rect and action are recorded in {@link #linhasBusca}/{@link #acoesBusca}. */
    private void pintarBusca(GuiGraphics tela, int mx, int my) {
        // The contact rows share the same hover-light array as the app rows, indexed by how many
        // rows are shown so far. Up to 7 apps plus contacts up to 11 rows in total stay inside its
        // 12 slots.
        DeviceTheme t = tema();
        int sx = telaX(), sy = telaY(), sw = telaW(), sh = telaH();
        // Panel background.
        fundoDePainel(tela);
        int x = utilX(), y = utilY() + 0, w = utilW();
        // Live query field.
        painel(tela, x, y, w, 24, 12, vidro(40), comAlfa(t.accent, 170));
        lupa(tela, x + 10, y + 7, t.onSurface);
        String q = textoBusca.toString();
        boolean cursorPiscando = (Util.getMillis() / 500) % 2 == 0;
        if (q.isEmpty()) {
            escrever(tela, "Search" + (cursorPiscando ? "|" : ""), x + 26, y + 8, comAlfa(t.onSurface, 150));
        } else {
            escrever(tela, q + (cursorPiscando ? "|" : ""), x + 26, y + 8, t.onSurface);
        }

        // Row rects and actions are rebuilt on every paint, so clicks and Enter act on exactly
        // what the last frame showed. Index i in both lists always refers to the same row.
        linhasBusca.clear();
        acoesBusca.clear();
        // Both the query and the labels pass through semAcento before matching, so an accent typed
        // or left out on either side does not stop a match.
        String buscaLimpa = semAcento(q);
        int linhaY = y + 36;
        int mostrados = 0;

        // Matching apps.
        boolean header = false;
        // App rows stop at 7, which leaves room for contacts in the remaining hover-light slots.
        for (int i = 0; i < LANCADOR.length && mostrados < 7; i++) {
            String rotulo = AppIds.label(LANCADOR[i]);
            // An empty query lists every launcher app, up to the cap. A query matches either the
            // label or the raw app id.
            if (!buscaLimpa.isEmpty()
                    && !semAcento(rotulo).contains(buscaLimpa)
                    && !semAcento(LANCADOR[i]).contains(buscaLimpa)) continue;
            if (!header) { textoEspacado(tela, font, "APPS", x + 6, linhaY + 4, 1, comAlfa(t.onSurface, 150)); linhaY += 16; header = true; }
            float hv = quantoAceso(luzBusca, mostrados, dentro(mx, my, x, linhaY, w, 30));
            painel(tela, x, linhaY, w, 28, 10, vidro(Math.round(22 + 26 * hv)), 0);
            if (hv > 0.01f) {
                int barH = Math.round(18 * hv);
                painel(tela, x, linhaY + (28 - barH) / 2, 3, barH, 1, comAlfa(t.accent, 235), 0);
            }
            int empurraApp = Math.round(3 * hv);
            appIcon(tela, LANCADOR[i], x + 6 + empurraApp, linhaY + 4, 20);
            escrever(tela, rotulo, x + 34 + empurraApp, linhaY + 10, t.onSurface);
            if (mostrados == 0) selinhoEnter(tela, x + w - 10, linhaY + 8, t);
            // The index is copied into a final local because the lambda must capture a fixed
            // value, not the loop variable.
            final int aplic = i;
            linhasBusca.add(new int[]{x, linhaY, w, 28});
            acoesBusca.add(() -> { fecharBusca(); openApp(aplic); });
            linhaY += 31;
            mostrados++;
        }

        // Matching contacts (open their card in the Contacts app).
        if (!buscaLimpa.isEmpty() && estado != null && estado.contacts() != null) {
            boolean tituloContatos = false;
            for (ContactView c : estado.contacts()) {
                // 11 rows at most across apps and contacts keeps each row's index below the 12
                // hover-light slots.
                if (mostrados >= 11) break;
                // A blank or null custom name falls back to the number. If that is also null, the
                // substring below would fail, so a contact reaching it is expected to have a
                // name or a number.
                String nome = (c.customName() != null && !c.customName().isBlank()) ? c.customName() : c.number();
                // The number is compared with the raw query, not the accent-stripped one, so
                // digits match as typed.
                if (!semAcento(nome).contains(buscaLimpa)
                        && (c.number() == null || !c.number().contains(buscaLimpa))) continue;
                if (!tituloContatos) { textoEspacado(tela, font, "CONTACTS", x + 6, linhaY + 4, 1, comAlfa(t.onSurface, 150)); linhaY += 16; tituloContatos = true; }
                float hv = quantoAceso(luzBusca, mostrados, dentro(mx, my, x, linhaY, w, 30));
                painel(tela, x, linhaY, w, 28, 10, vidro(Math.round(22 + 26 * hv)), 0);
                if (hv > 0.01f) {
                    int barH = Math.round(18 * hv);
                    painel(tela, x, linhaY + (28 - barH) / 2, 3, barH, 1, comAlfa(t.accent, 235), 0);
                }
                int empurraContato = Math.round(3 * hv);
                disco(tela, x + 16 + empurraContato, linhaY + 14, 9, comAlfa(t.accent, 200));
                textoNoMeio(tela, nome.substring(0, 1).toUpperCase(), x + 8 + empurraContato, linhaY + 10, 16, 0xFFFFFFFF);
                escrever(tela, encurtar(nome, w - 130), x + 34 + empurraContato, linhaY + 5, t.onSurface);
                escrever(tela, Numbers.formatar(c.number()), x + 34 + empurraContato, linhaY + 16, comAlfa(t.onSurface, 165));
                if (mostrados == 0) selinhoEnter(tela, x + w - 10, linhaY + 8, t);
                else if (c.online()) disco(tela, x + w - 12, linhaY + 14, 3, 0xFF22C55E);
                linhasBusca.add(new int[]{x, linhaY, w, 28});
                final String achado = c.number();
                // Index 0 is assumed to open Contacts. The card opens only when the app that
                // became active is a ContactsApp.
                acoesBusca.add(() -> { fecharBusca(); openApp(0); if (activeAppInstance() instanceof ContactsApp contatos) contatos.openCard(achado); });
                linhaY += 31;
                mostrados++;
            }
        }

        if (mostrados == 0) {
            int vazioY = linhaY + 24;
            lupa(tela, x + w / 2 - 4, vazioY, comAlfa(t.onSurface, 120));
            textoNoMeio(tela, "No results", x, vazioY + 20, w, t.onSurface);
            textoNoMeio(tela, "Try another app or contact name", x, vazioY + 34, w, comAlfa(t.onSurface, 165));
        }
        // The hint sits 36 px above the bottom of the screen area, whatever the number of rows.
        textoNoMeio(tela, "Enter opens the first result  ·  Esc closes", x, sy + sh - 20 - 16, w, comAlfa(t.onSurface, 150));
    }

    /** Tiny "ENTER" affordance for the first spotlight result. */
    private void selinhoEnter(GuiGraphics tela, int xDireita, int y, DeviceTheme t) {
        // Rounded guide behind the return arrow.
        int larg = 18;
        painel(tela, xDireita - larg, y, larg, 13, 6, comAlfa(t.accent, 55), 0);
        // The arrow centre sits in the middle of the 18 px pill and 6 px down, roughly mid-height
        // of its 13 px.
        int cx = xDireita - larg / 2, cy = y + 6;
        int cor = comAlfa(t.accent, 245);
        tela.fill(cx - 4, cy, cx + 4, cy + 1, cor); // ⏎ stem
        tela.fill(cx + 3, cy - 3, cx + 4, cy + 1, cor); // ⏎ bend
        // Each step moves 1 px right and grows the column by 2 px, drawing a 3-column triangle
        // that points left at the stem's end.
        for (int i = 0; i < 3; i++) tela.fill(cx - 4 + i, cy - i, cx - 3 + i, cy + i + 1, cor); // ⏎ arrowhead
    }

    /**
     * Click on the search overlay. Runs the action of the row that was hit;
     * otherwise closes the search unless the click landed on the query field.
     * Always consumes the click.
     */
    private boolean cliqueNaBusca(double mx, double my) {
        for (int i = 0; i < linhasBusca.size(); i++) {
            int[] r = linhasBusca.get(i);
            // The first hit rect wins. Rows never overlap because each row advances 31 px and is
            // 28 px tall.
            if (dentro(mx, my, r[0], r[1], r[2], r[3])) { acoesBusca.get(i).run(); return true; }
        }
        // A click on the 24 px query field keeps the overlay open, while any other miss closes it.
        int y = utilY(); // query field: eat any stray click on it
        if (dentro(mx, my, utilX(), y, utilW(), 24)) return true;
        fecharBusca();
        return true;
    }

    /** Keyboard routing for the search overlay. */
    private boolean teclaNaBusca(int tecla) {
        if (!buscaAberta) return false;
        if (tecla == 256) { fecharBusca(); return true; } // Escape
        // Backspace on an empty query is ignored but still consumed.
        if (tecla == 259) { if (textoBusca.length() > 0) textoBusca.setLength(textoBusca.length() - 1); return true; } // Backspace
        if (tecla == 257 || tecla == 335) { // Enter / NumEnter → first result
            // Enter does nothing when nothing matched, but the key is still consumed.
            if (!acoesBusca.isEmpty()) acoesBusca.get(0).run();
            return true;
        }
        return true; // swallow everything else while the overlay is open
    }

    private boolean letraNaBusca(char c) {
        if (!buscaAberta) return false;
        // Control characters (below space) are dropped, and the query is capped at 24 characters.
        if (c >= ' ' && textoBusca.length() < 24) textoBusca.append(c);
        return true;
    }

    // =============================================================== Painting

    /** Deep dim plus a handful of slow, accent-colored dots. */
    private void pintarFundoDaJanela(GuiGraphics tela) {
        tela.fill(0, 0, this.width, this.height, 0xE6000000);

        int destaque = tema().accent;
        float fase = Motion.reduced() ? 0 : fasePapel();
        for (int i = 0; i < 7; i++) {
            // Each dot drifts at its own multiple of the phase and starts from a different offset.
            // floorMod keeps it on screen even when the sum is negative, and Math.max(1, …) avoids
            // a modulo by zero on a zero-size window.
            int px = Math.floorMod(Math.round(fase * (i + 2)) + i * 61, Math.max(1, this.width));
            int py = Math.floorMod(Math.round(fase * (i + 1)) + i * 37, Math.max(1, this.height));
            tela.fill(px, py, px + 2, py + 2, comAlfa(destaque, 70));
        }
    }

    /** Bezel, side buttons, screen well, the wallpaper (shifted by the
     *  {@link #inclinaX}/{@link #inclinaY} offset), camera hole and status bar. */
    private void pintarCarcaca(GuiGraphics tela) {
        // Frame.
        int px = molduraX, py = molduraY, pw = molduraW, ph = molduraH;
        sombra(tela, px - 6, py - 2, pw + 12, ph + 10);
        painel(tela, px, py, pw, ph, 26, 0xFF4A4A5C, 0);
        painel(tela, px + 1, py + 1, pw - 2, ph - 2, 25, 0xFF1C1F27, 0);
        // Top sheen.
        for (int i = 0; i < 6; i++) tela.fill(px + 30, py + 2 + i, px + pw - 30, py + 3 + i, comAlfa(0xFFFFFFFF, 26 - i * 4));
        // Side buttons.
        tela.fill(px - 2, py + 96, px, py + 124, 0xFF353A46);
        tela.fill(px - 2, py + 132, px, py + 160, 0xFF353A46);
        tela.fill(px + pw, py + 118, px + pw + 2, py + 166, 0xFF353A46);

        // Screen well.
        int sx = telaX(), sy = telaY();
        int sw = telaW(), sh = telaH();
        painel(tela, sx - 2, sy - 2, sw + 4, sh + 4, 20, 0xFF05060A, 0);
        painel(tela, sx, sy, sw, sh, 18, 0xFF000000, 0);

        // Parallax wallpaper, clipped to the screen.
        int wpDx = Math.round(inclinaX), wpDy = Math.round(inclinaY);
        // The direct path skips the flush and scissor cost when the tilt rounds to 0 px.
        if (wpDx == 0 && wpDy == 0) {
            // No offset → paint directly.
            pintarPapelDeParede(tela, sx, sy, sw, sh);
        } else {
            // Pending draws are flushed before the transform and scissor change, so earlier
            // geometry is not clipped or shifted with the wallpaper.
            tela.flush();
            tela.pose().pushPose();
            tela.pose().translate(wpDx, wpDy, 0.0F);
            // The clip uses the untranslated screen bounds, so the shifted wallpaper cannot spill
            // onto the bezel.
            recorteDaTela(tela, telaY(), telaY() + telaH());
            // 6 px over-scan on each side so the offset shows no empty strip.
            pintarPapelDeParede(tela, sx - 6, sy - 6, sw + 12, sh + 12);
            // Flushing again before the scissor is disabled makes the wallpaper's batched draws
            // respect the clip.
            tela.flush();
            tela.disableScissor();
            tela.pose().popPose();
        }

        // Punch-hole camera (fixed — it lives on the glass).
        furoDaCamera(tela);
        pintarBarraDeStatus(tela);
    }

    /** Front-camera punch-hole, shared by the frame and by the status bar
     *  repainted over panels. */
    private void furoDaCamera(GuiGraphics tela) {
        int hx = telaX() + telaW() / 2, hy = telaY() + 11;
        disco(tela, hx, hy, 5, 0xFF07080C);
        disco(tela, hx, hy, 3, 0xFF121826);
        tela.fill(hx - 1, hy - 2, hx + 1, hy - 1, comAlfa(0xFF9FB4D8, 170));
    }

    /**
     * Paints one status-bar item that fades in when present and out when
     * absent. Returns the horizontal space the item takes at its current fade,
     * or 0 when it is invisible or would reach the camera hole.
     */
    private int iconeDeStatus(GuiGraphics tela, int indice, int x, boolean present, int width, StatusGlyph glifo) {
        Motion.Value v = fadeStatus[indice];
        // The target is set on every frame, and the Motion value animates toward it over the 200
        // ms given at creation.
        v.set(present ? 1f : 0f);
        float a = v.get();
        if (a <= 0.002f) return 0;
        // Skip the glyph when it would sit under the camera.
        if (x + width > telaX() + telaW() / 2 - 10) return 0;
        alphaBlock(tela, a, () -> glifo.escrever(x));
        // Returning the faded width makes the following icons slide left smoothly while this one
        // fades out.
        return Math.round(width * a);
    }

    /** True while the status bar is being drawn over a panel; it then uses
     *  the theme's surface ink and the panel color. */
    private boolean statusSobrePainel = false;

    /** Cached wallpaper id and its texture location, so the location is only
     *  rebuilt when the wallpaper changes. */
    private String idPapelEmCache;
    private ResourceLocation papelEmCache;

    /**
     * Repaints the status bar + punch-hole over whatever a floating panel just
     * drew and fades it with the given amount, in step with the panel itself.
     */
    private void barraDeStatusSobrePainel(GuiGraphics tela, float quanto) {
        alphaBlock(tela, quanto, () -> {
            // The 22 px strip is refilled with the panel color first, so the status bar is drawn
            // over an opaque band rather than over panel content.
            tela.fill(telaX(), telaY(), telaX() + telaW(), telaY() + 22, corDoPainel());
            furoDaCamera(tela);
            statusSobrePainel = true;
            // The flag is reset in finally, so an exception while painting cannot leave later
            // frames in panel colors.
            try { pintarBarraDeStatus(tela); } finally { statusSobrePainel = false; }
        });
    }

    /** Number of home-screen pages. */
    private static final int PAGINAS_HOME = 2;

    /**
     * Paints the selected wallpaper: a PNG texture for PNG wallpapers,
     * otherwise one of the drawn patterns over the theme's wallpaper color.
     * Unknown ids fall back to "aurora".
     */
    private void pintarPapelDeParede(GuiGraphics tela, int x, int y, int w, int h) {
        DeviceTheme t = tema();
        int destaque = t.accent;
        tela.fill(x + 1, y + 1, x + w - 1, y + h - 1, t.wallpaper);

        String idPapel = ClientPrefs.wallpaper();
        // An id not in the known list, including null, falls back to "aurora" and is then drawn by
        // the default gradient branch.
        boolean known = false;
        for (String id : ClientPrefs.WALLPAPER_IDS) { if (id.equals(idPapel)) { known = true; break; } }
        if (!known) idPapel = "aurora";

        // ---- PNG wallpaper: texture from assets/celular/textures/gui/papeis/<id>.png ----
        if (ClientPrefs.isPngWallpaper(idPapel)) {
            // Only the id is compared, so the location object is built once per wallpaper change
            // rather than every frame.
            if (!idPapel.equals(idPapelEmCache)) {
                idPapelEmCache = idPapel;
                papelEmCache = ResourceLocation.fromNamespaceAndPath(
                        "celular", "textures/gui/papeis/" + idPapel + ".png");
            }
            try {
                tela.blit(papelEmCache, x + 1, y + 1, 0.0F, 0.0F, w - 2, h - 2, w - 2, h - 2);
                // On success the drawn patterns are skipped entirely. Any throwable during the
                // blit drops to the pattern switch with that PNG id.
                return;
            } catch (Throwable ignored) {
                // Unusable texture → fall through to the drawn patterns.
            }
        }

        switch (idPapel) {
            case "grid" -> {
                // Technical grid over the accent wash.
                for (int gx = x + 6; gx < x + w - 4; gx += 12) tela.fill(gx, y + 6, gx + 1, y + h - 4, comAlfa(destaque, 28));
                for (int gy = y + 6; gy < y + h - 4; gy += 12) tela.fill(x + 6, gy, x + w - 4, gy + 1, comAlfa(destaque, 28));
            }
            case "plain_dark" -> { /* theme wallpaper color only */ }
            case "plain_light" -> tela.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFEAF7FF);
            case "stars" -> {
                // Reseeding from time/400 gives the same star layout for 400 ms, then a new one,
                // which makes the stars twinkle. Reduced motion pins the seed to 0, so the field
                // stays still.
                int semente = Motion.reduced() ? 0 : (int) (Motion.now() / 400L);
                Random sorteio = new Random(semente);
                for (int i = 0; i < 30; i++) {
                    int sx = x + 4 + sorteio.nextInt(Math.max(1, w - 8));
                    int sy = y + 4 + sorteio.nextInt(Math.max(1, h - 8));
                    int cintila = sorteio.nextInt(5) + 2;
                    // The alpha is 120–360 by steps of 60. Values above 255 spill past bit 31
                    // after the shift, so the brightest two wrap to lower alphas.
                    int corEstrela = (cintila * 60) << 24 | 0xFFFFFF;
                    tela.fill(sx, sy, sx + 1, sy + 1, corEstrela);
                    boolean estrelaGraude = (i % 5 == 0);
                    if (estrelaGraude) {
                        tela.fill(sx - 1, sy, sx + 2, sy + 1, corEstrela);
                        tela.fill(sx, sy - 1, sx + 1, sy + 2, corEstrela);
                    }
                }
            }
            case "waves" -> {
                float wavePhase = Motion.reduced() ? 0 : fasePapel();
                for (int faixa = 8; faixa < h - 8; faixa += 4) {
                    // Each row is 4 px below the last and shifted 20° further in phase, so the
                    // rows form a wave that rolls as the phase advances.
                    double fase = (wavePhase + faixa * 5.0f) % 360.0f;
                    int desvio = (int) (4.0 * Math.sin(fase / 180.0 * Math.PI));
                    int ondaX = x + 6 + desvio;
                    int cor = comAlfa(destaque, 35 + (faixa % 3) * 15);
                    // The line is shortened on the right by the same offset it moves on the left,
                    // so it stays centred while it narrows and widens.
                    tela.fill(ondaX, y + faixa, x + w - 6 - desvio, y + faixa + 1, cor);
                }
            }
            default -> {
                for (int faixa = 0; faixa < h - 2; faixa += 2) {
                    // The alpha rises from 10 at the top to nearly 50 at the bottom, e.g. 10 +
                    // 40·100/200 = 30 halfway down a 200 px screen.
                    int a = 10 + (int) (40.0 * faixa / Math.max(1, h));
                    tela.fill(x + 1, y + 1 + faixa, x + w - 1, Math.min(y + h - 1, y + 3 + faixa), comAlfa(destaque, a));
                }
            }
        }
    }

    /** Status bar: clock, fading indicator icons, battery, Wi-Fi and signal. */
    private void pintarBarraDeStatus(GuiGraphics tela) {
        DeviceTheme t = tema();
        int sx = telaX(), sy = telaY(), sw = telaW();
        LocalDateTime agora = LocalDateTime.now();
        // Over a panel the text uses the theme ink, while on the wallpaper it always uses
        // near-white with a dark scrim.
        int tinta = statusSobrePainel ? t.onSurface : 0xFFF7F9FC;
        if (!statusSobrePainel) {
            tela.fill(sx + 1, sy + 1, sx + sw - 1, sy + 22, comAlfa(0xFF000000, 40));
        }
        Font bold = Fonts.bold();
        String time = FMT_HORA.format(agora);
        tela.drawString(bold, time, sx + 14, sy + 7, tinta, false);

        // Indicator icons after the clock.
        int cursor = sx + 14 + bold.width(time) + 8;
        int mid = sy + 11;
        int adminW = font.width("ADMIN") + 10;
        cursor += iconeDeStatus(tela, 0, cursor, estado != null && estado.ehOlhoDaEquipe(), adminW + 6, ix -> {
            painel(tela, ix, mid - 6, adminW, 12, 6, 0xFFE03737, 0);
            textoNoMeio(tela, "ADMIN", ix, mid - 4, adminW, 0xFFFFFFFF);
        });
        cursor += iconeDeStatus(tela, 1, cursor, contagemDoSelo(1) > 0, 10,
                ix -> disco(tela, ix + 3, mid, 3, 0xFFEF4444));
        cursor += iconeDeStatus(tela, 2, cursor, ClientPrefs.semSom(), 12, ix -> {
            // Muted speaker with a red slash.
            tela.fill(ix + 2, mid - 4, ix + 8, mid + 2, comAlfa(t.tertiary, 220));
            tela.fill(ix + 4, mid + 2, ix + 6, mid + 4, comAlfa(t.tertiary, 220));
            for (int i = 0; i < 9; i++) {
                tela.fill(ix + i, mid - 5 + i, ix + i + 1, mid - 4 + i, 0xFFEF4444);
            }
        });
        cursor += iconeDeStatus(tela, 3, cursor, MusicApp.NOW_PLAYING_NAME != null, 10,
                ix -> escrever(tela, "\u266a", ix, mid - 4, 0xFFEC4899));
        cursor += iconeDeStatus(tela, 4, cursor, ClientPrefs.dnd(), 12, ix -> {
            // Crescent moon.
            disco(tela, ix + 4, mid, 4, comAlfa(0xFFB4A7FF, 230));
            disco(tela, ix + 6, mid - 1, 3, comAlfa(0xFF000000, 200));
        });
        // The icon shows only for a call whose state is "active", compared without regard to case.
        boolean inCall = chamada != null && chamada.inCall() && "active".equalsIgnoreCase(chamada.state());
        cursor += iconeDeStatus(tela, 5, cursor, inCall, 10, ix -> {
            // Pulsing dot: red when muted, green otherwise.
            double fase = Motion.reduced() ? 0.25 : Motion.now() % 2000L / 2000.0;
            // The alpha swings between 30 and 250 over 2 s and is clamped at 80, so the dot never
            // fully vanishes. Reduced motion freezes it at the peak, where sin(π/2) gives 250.
            int callAlpha = Mth.clamp((int) (140.0 + 110.0 * Math.sin(fase * Math.PI * 2.0)), 80, 255);
            int rgb = chamada.selfMuted() ? 0xEF4444 : 0x22C55E;
            disco(tela, ix + 3, mid, 3, callAlpha << 24 | rgb);
        });

        // Battery percentage and gauge.
        int pctBateria = cargaBateria();
        int batteryColor = pctBateria < 20 ? 0xFFEF4444 : pctBateria < 40 ? 0xFFFB923C : tinta;
        String textoPct = pctBateria + "%";
        int right = sx + sw - 12;
        textoADireita(tela, textoPct, right, sy + 7, comAlfa(batteryColor, 235));
        // The gauge is placed left of the percent text: a 4 px gap, then 15 px of body and a 2 px
        // tip.
        int bx = right - font.width(textoPct) - 4 - 17;
        int by = sy + 7;
        tela.fill(bx, by, bx + 15, by + 8, comAlfa(tinta, 170));
        tela.fill(bx + 1, by + 1, bx + 14, by + 7, statusSobrePainel ? corDoPainel() : 0xFF0B0E14);
        tela.fill(bx + 15, by + 2, bx + 17, by + 6, comAlfa(tinta, 170));
        // The percentage is clamped to 0–100 and mapped onto 12 px of fill, always at least 1 px.
        // For example, 55% gives 12·55/100 = 6 px.
        int fillW = Math.max(1, 12 * Math.max(0, Math.min(100, pctBateria)) / 100);
        tela.fill(bx + 2, by + 2, bx + 2 + fillW, by + 6, batteryColor);

        // Wi-Fi arcs, dimmed while offline.
        int ondaX = bx - 16;
        int wc = comAlfa(tinta, estado != null && estado.online() ? 200 : 90);
        tela.fill(ondaX, by, ondaX + 11, by + 1, wc);
        tela.fill(ondaX + 2, by + 2, ondaX + 9, by + 3, wc);
        tela.fill(ondaX + 4, by + 4, ondaX + 7, by + 5, wc);
        tela.fill(ondaX + 5, by + 6, ondaX + 6, by + 8, wc);

        // Signal bars (the last one dimmed).
        int gx = ondaX - 16;
        for (int i = 0; i < 4; i++) {
            // The bars grow 2, 4, 6 and 8 px high and are aligned on the battery's bottom edge.
            int h = 2 + i * 2;
            tela.fill(gx + i * 3, by + 8 - h, gx + i * 3 + 2, by + 8, comAlfa(tinta, i < 3 ? 200 : 70));
        }
    }

    /** Um card de notificação. {@code appId} identifica o app de origem;
     *  {@code ref} carrega a referência do item, vazia quando não há. */
    private record NotificationItem(String titulo, String corpo, String appId, String ref) {
        /**
         * The short constructor attributes the notice to "Messages" with an empty ref.
         */
        NotificationItem(String titulo, String corpo) { this(titulo, corpo, "Messages", ""); }
    }

    // ---------- ponto de entrada ----------

    private void pintarHome(GuiGraphics tela, int mx, int my, float parcial) {
        int y = utilY(), h = utilH();
        int sx = telaX(), sw = telaW();
        // degradê escuro no rodapé da tela, por trás da doca.
        for (int i = 0; i < 70; i++) tela.fill(sx, y + h - 70 + i, sx + sw, y + h - 69 + i, comAlfa(0xFF000000, i / 3));

        HomeGeom gm = medidasHome();
        float off = deslocamentoHome();
        // Offsets within half a pixel count as at rest, so a settling animation that has not
        // reached exactly zero already uses the static path with hover.
        boolean sliding = Math.abs(off) > 0.5f;
        // durante o deslize pinta a página atual e a vizinha deslocadas, recortadas na tela e
        // sem hover. Offset zero segue o caminho estático.
        if (sliding) {
            recorteDaTela(tela);
            pintarPaginaHome(tela, paginaHome, -1, -1, gm, Math.round(off));
            // A negative offset means the content moves left, so the page to the right (index + 1)
            // comes into view; on the edges the neighbour falls outside 0..1 and is skipped.
            int neighbor = paginaHome + (off < 0f ? 1 : -1);
            if (neighbor >= 0 && neighbor < 2)
                pintarPaginaHome(tela, neighbor, -1, -1, gm, Math.round(off + (neighbor - paginaHome) * sw));
            tela.disableScissor();
        } else {
            pintarPaginaHome(tela, paginaHome, mx, my, gm, 0);
        }
        // pontinhos seguem a posição viva da página; a doca fica fixa e perde o hover no deslize.
        pintarPontinhos(tela, gm, paginaHome - off / sw);
        pintarDoca(tela, sliding ? -1 : mx, sliding ? -1 : my, gm.linhaDaDoca, gm.alturaDoca);
        // busca por cima de tudo enquanto o fade estiver visível.
        float sv = fadeBusca.get();
        // While the search is closing it still fades out, but it only receives the pointer while
        // buscaAberta is true; -1 coordinates keep the fading overlay from highlighting anything.
        if (sv > 0.002f) { final int smx = buscaAberta ? mx : -1, smy = buscaAberta ? my : -1; alphaBlock(tela, sv, () -> pintarBusca(tela, smx, smy)); }
    }

    /** Offset horizontal vivo das páginas da home: a prévia do gesto em curso
     *  ({@link #puxandoPagina}) ou a animação de {@link #assentaPagina}. */
    private float deslocamentoHome() {
        // While the finger is down, the raw drag value wins over the settle animation.
        return puxandoPagina ? puxaPaginaPx : assentaPagina.get();
    }

    /** Puxar numa borda (não há vizinha) amortece: o deslocamento se aproxima de
     *  42% da largura da tela sem passar dele. {@code px} negativo = o dedo vai
     *  para a vizinha da direita. */
    private float resistenciaNaBorda(float px, int page) {
        // Page 0 has no left neighbour and page 1 has no right one, so a positive pull on page 0
        // or a negative pull on page 1 is past the edge; pulls toward an existing neighbour pass
        // through unchanged.
        boolean pastEdge = (px > 0f && page == 0) || (px < 0f && page >= 1);
        if (!pastEdge) return px;
        float limit = telaW() * 0.42f;
        float a = Math.abs(px);
        // Rubber-band curve: limit*(1 - limit/(a+limit)) starts with slope 1 and tends to limit
        // but never reaches it. With screen width 300, limit = 126; pulling 126 px gives 63,
        // pulling 378 px gives 94.5.
        return Math.signum(px) * limit * (1f - limit / (a + limit));
    }

    /** Pinta uma das duas páginas da home (Apps/Hoje), empurrada {@code offsetX} em px. */
    private void pintarPaginaHome(GuiGraphics tela, int page, int mx, int my, HomeGeom gm, int offsetX) {
        if (offsetX != 0) {
            // The pose is pushed only when there is an offset, and the finally below pops it under
            // the same condition, so the matrix stack stays balanced even if painting throws.
            tela.pose().pushPose();
            tela.pose().translate(offsetX, 0, 0);
        }
        try {
            if (page == 1) pintarPaginaHoje(tela, utilX(), utilY() + 4, utilW());
            else           pintarGrade(tela, mx, my, gm);
        } finally {
            if (offsetX != 0) tela.pose().popPose();
        }
    }

    /** Entrada animada da grade: o timer reinicia quando a grade volta a ser pintada
     *  depois de mais de 200 ms sem ser. */
    private final Motion.Timer cascataGrade = new Motion.Timer();
    private long cascataGradeMs = 0;

    private void pintarGrade(GuiGraphics tela, int mx, int my, HomeGeom gm) {
        long nowMs = Motion.now();
        // Any gap over 200 ms between frames of the grid (another page, search, or another screen)
        // restarts the entry animation; consecutive frames keep the timer running.
        if (nowMs - cascataGradeMs > 200) cascataGrade.start();
        cascataGradeMs = nowMs;

        int x = utilX(), w = utilW();
        LocalDateTime agoraDt = LocalDateTime.now();

        // — search —
        float hSearch = quantoAceso(luzHome, 0, dentro(mx, my, x, gm.searchY, w, 22));
        painel(tela, x, gm.searchY, w, 22, 11, comAlfa(0xFFFFFFFF, Math.round(38 + 26 * hSearch)), 0);
        lupa(tela, x + 10, gm.searchY + 6, comAlfa(0xFFF7F9FC, 200));
        escrever(tela, "Search apps and contacts", x + 26, gm.searchY + 7, comAlfa(0xFFF7F9FC, 195));

        // — Widgets: relógio (esquerda) + não lidas (direita) —
        final int clockW = w - 100;
        final int batW   = 92;
        float hClock = quantoAceso(luzHome, 1, dentro(mx, my, x, gm.widgetY, clockW, gm.widgetH));
        painel(tela, x, gm.widgetY, clockW, gm.widgetH, 14, comAlfa(0xFFFFFFFF, Math.round(34 + 22 * hClock)), 0);
        tela.fill(x + 14, gm.widgetY + 1, x + clockW - 14, gm.widgetY + 2, comAlfa(0xFFFFFFFF, 40)); // fio de vidro
        textoEscalado(tela, Fonts.bold(), FMT_HORA.format(agoraDt), x + 14, gm.widgetY + 9, 2.6f, 0xFFF7F9FC);
        String dataDireita = FMT_DIA_CURTO.format(agoraDt);
        // Capitalises only the first character of the formatted date, since the locale's
        // abbreviated day name may come out in lower case.
        if (!dataDireita.isEmpty()) dataDireita = Character.toUpperCase(dataDireita.charAt(0)) + dataDireita.substring(1);
        String weather = climaAgora();
        // The weather part and its separator are omitted when climaAgora returns an empty string.
        escrever(tela, dataDireita + (weather.isEmpty() ? "" : "  ·  " + weather), x + 14, gm.widgetY + 42, comAlfa(0xFFF7F9FC, 215));

        // Widget do anel (direita): mostra a soma dos selos dos apps 1 e 3 e preenche
        // conforme a quantidade.
        int bx = x + w - batW;
        float hBat = quantoAceso(luzHome, 2, dentro(mx, my, bx, gm.widgetY, batW, gm.widgetH));
        painel(tela, bx, gm.widgetY, batW, gm.widgetH, 14, comAlfa(0xFFFFFFFF, Math.round(34 + 22 * hBat)), 0);
        tela.fill(bx + 14, gm.widgetY + 1, bx + batW - 14, gm.widgetY + 2, comAlfa(0xFFFFFFFF, 40));
        // The unread count sums the badges of apps 1 and 3 only.
        int unread = contagemDoSelo(1) + contagemDoSelo(3);
        anelDeNaoLidas(tela, bx + 26, gm.widgetY + gm.widgetH / 2, 19, 5, unread, cascataGrade.t(600, Motion.OUT_CUBIC));
        textoEscalado(tela, Fonts.bold(), String.valueOf(unread), bx + 50, gm.widgetY + 16, 1.6f, 0xFFF7F9FC);
        escrever(tela, rotuloDeNaoLidas(unread), bx + 50, gm.widgetY + 36, comAlfa(0xFFF7F9FC, 185));

        // — Grade de apps —
        for (int i = 0; i < APPS_GRADE.length; i++) {
            // Tiles fill row by row: index i goes to column i % cols and row i / cols.
            int col = i % gm.cols, r = i / gm.cols;
            int tx = gm.gridX + col * (gm.tileW + gm.gap);
            int ty = gm.gridStartY + r * (gm.tileH + gm.gap);
            pintarIconeComRotulo(tela, APPS_GRADE[i], tx, ty, gm.tileW, gm.tileH, dentro(mx, my, tx, ty, gm.tileW, gm.tileH));
        }
    }

    /**
     * Anel de não lidas: preenche conforme {@code naoLidas} (cheio a partir de 10, mínimo 14%).
     * 0 não lidas = anel inteiro em cor neutra; qualquer quantidade = arco na cor de destaque
     * do tema. {@code avanco} anima a entrada.
     */
    private void anelDeNaoLidas(GuiGraphics tela, int cx, int cy, int r, int grossura,
                                 int naoLidas, float avanco) {
        // With zero or a negative count the ring is drawn full in the neutral green, not empty.
        boolean vazio = naoLidas <= 0;
        // sem não lidas o arco já começa cheio; senão preenche graduado pela quantidade
        float fracao = vazio ? 1f : Mth.clamp(naoLidas / 10f, 0.14f, 1f);
        arcoDeProgresso(tela, cx, cy, r, grossura, fracao * avanco, comAlfa(0xFF000000, 70),
                vazio ? 0xFF34D399 : tema().accent);
    }

    /** Rótulo do anel: "All read" sem não lidas, senão "Unread". */
    private static String rotuloDeNaoLidas(int naoLidas) {
        return naoLidas <= 0 ? "All read" : "Unread";
    }

    /** Pontinhos de paginação. 2 pontos; o da página atual vira uma pílula.
     *  {@code pagePos} é a página viva durante a animação, assim os pontos
     *  deslizam enquanto a tela desliza. */
    private void pintarPontinhos(GuiGraphics tela, HomeGeom gm, float pagePos) {
        int x = utilX(), w = utilW();
        final int alturaPilula = 4;
        final float dotW = 4f, activeW = 12f, dotGap = 5f;

        // Largura de cada pontinho cresce com a proximidade da página viva; a fileira fica centrada.
        float[] larguras = new float[PAGINAS_HOME];
        float totalLarguraR = 0;
        for (int i = 0; i < PAGINAS_HOME; i++) {
            float ativo = Math.max(0f, 1f - Math.abs(i - pagePos));
            larguras[i] = dotW + (activeW - dotW) * ativo;
            // The gap is added only after the first dot, so the total width covers two dots and
            // one gap for centring.
            totalLarguraR += larguras[i] + (i < 1 ? dotGap : 0);
        }
        float curX = x + (w - totalLarguraR) / 2f;
        for (int i = 0; i < PAGINAS_HOME; i++) {
            float ativo = Math.max(0f, 1f - Math.abs(i - pagePos));
            // branco translúcido, fraco nas inativas, mais forte na ativa.
            int cor = comAlfa(0xFFF7F9FC, Math.round(80 + 160 * ativo));

            int px = Math.round(curX), py = gm.pageIndY, px1 = Math.round(curX + larguras[i]);
            // dois retângulos sobrepostos cortam os cantos da pílula.
            tela.fill(px + 1, py, px1 - 1, py + alturaPilula, cor);
            tela.fill(px, py + 1, px1, py + alturaPilula - 1, cor);
            curX += larguras[i] + dotGap;
        }
    }

    // ---------- tela de bloqueio ----------

    /** Avisos de um mesmo app agrupados num card. */
    private record LockGroup(String appId, int indiceDoApp, String titulo, String corpo, String ref, int quantos) { }

    private LockGeom medidasTrava(int groupCount) {
        // sy and sh skip 22 px at the top and 20 px at the bottom of the screen area.
        int sx = telaX(), sy = telaY() + 22, sw = telaW(), sh = telaH() - 22 - 20;
        int x = utilX(), w = utilW();

        // rodapé montado de baixo para cima: barra de gesto, dica, chevron, rótulos e botões.
        final int barH = 4, barW = 44;
        // The footer is derived bottom-up from the gesture bar, so moving barY shifts hint,
        // chevron, labels, buttons and the music pill together.
        final int barY = sy + sh - 24;
        final int barX = sx + sw / 2 - barW / 2;

        final int hintY = barY - 14;
        final int chevronY = hintY - 10;
        final int btnR = 19;
        final int labelY = chevronY - 20;
        // The buttons are centred btnR above a point 6 px over the labels, so the circle bottom
        // stays clear of the label text.
        final int btnCy = labelY - 6 - btnR;
        final int torchCx = x + 10 + btnR, camCx = x + w - 10 - btnR;

        // pílula de música tocando, acima dos botões.
        final boolean np = MusicApp.NOW_PLAYING_NAME != null;
        final int npH = 46, npY = btnCy - btnR - 14 - npH;
        // cards de notificação + aviso de chamada perdida
        final boolean missed = PocketRinger.missedCalls() > 0;
        final int missedH = 22;
        final int notifH = 46;
        final int notifGap = 6;
        final int notifY = sy + 186;                   // topo da pilha de cards

        // o aviso de chamada perdida fica logo acima da pilha; cabem até 3 cards
        // até a pílula de música (ou os botões).
        final int missedY = notifY - missedH - 8;
        // The stack ends 10 px above the music pill when it is showing, otherwise above the same
        // line the pill would start from over the buttons.
        final int notifBottom = (np ? npY : btnCy - btnR - 14) - 10;
        // Counts how many cards of height notifH fit from notifY down to notifBottom; adding one
        // notifGap accounts for the last card not needing a gap. With 160 px free that is (160 +
        // 6) / 52 = 3. Clamped at 0 when the space is negative.
        final int fits = Math.max(0, (notifBottom - notifY + notifGap)
            / (notifH + notifGap));
        // At most 3 cards, never more than fit and never more than there are groups.
        final int notifShown = Math.min(3, Math.min(fits, groupCount));

        return new LockGeom(sx, sy, sw, sh,
            x, w,
            sy + 16, sy + 58,   5.0f,          // relógio: linhas e escala
            sy + 112, sy + 128,                // data, linha do clima
            notifY, notifH, notifGap, notifShown,
            np, npY, npH,
            missed, missedY, missedH,
            btnR, btnCy, torchCx, camCx, labelY, chevronY, hintY,
            barX, barY, barW, barH);
    }

    /** Cor do vidro nas superfícies da tela de bloqueio: escuro no tema escuro,
     *  branco translúcido no claro. */
    private int vidroTrava(int alfaNoEscuro) {
        return tema().dark ? comAlfa(0xFF0B0E14, alfaNoEscuro)
                           : comAlfa(0xFFFFFFFF, Math.min(190, alfaNoEscuro + 20));
    }
    // Fio de brilho na borda do vidro.
    private int fioDoVidro() { return tema().dark ? comAlfa(0xFFFFFFFF, 46) : comAlfa(0xFFFFFFFF, 210); }
    /** Texto por cima do vidro: claro no tema escuro, escuro no claro. */
    private int textoNoVidro()     { return tema().dark ? 0xFFF7F9FC : 0xFF10131A; }
    private int textoFracoNoVidro(){ return tema().dark ? comAlfa(0xFFF7F9FC, 170) : comAlfa(0xFF10131A, 165); }

    /** Agrupa pelo appId, preservando a ordem da primeira aparição. Cada grupo vira um card. */
    private List<LockGroup> agruparAvisos() {
        List<LockGroup> saida = new ArrayList<>();
        for (NotificationItem n : avisosDaTrava()) {
            int idx = -1;
            for (int i = 0; i < saida.size(); i++) {
                // Linear lookup keeps groups in order of first appearance; cost grows with groups
                // times notices, which is fine for a short list.
                if (saida.get(i).appId().equals(n.appId())) { idx = i; break; }
            }
            if (idx >= 0) {
                LockGroup gp = saida.get(idx);
                // Records are immutable, so the group is replaced with a copy that has the count
                // incremented; title, body and ref stay those of the first notice of that app.
                saida.set(idx, new LockGroup(gp.appId(), gp.indiceDoApp(), gp.titulo(), gp.corpo(), gp.ref(), gp.quantos() + 1));
            } else {
                // If the appId is not found in the launcher, the group falls back to app index 1.
                int indiceDoApp = 1; // índice usado quando o appId não está no lançador
                for (int k = 0; k < LANCADOR.length; k++) {
                    if (LANCADOR[k].equals(n.appId())) { indiceDoApp = k; break; }
                }
                saida.add(new LockGroup(n.appId(), indiceDoApp, n.titulo(), n.corpo(), n.ref(), 1));
            }
        }
        return saida;
    }

    private void pintarTrava(GuiGraphics tela, int mx, int my) {
        DeviceTheme t = tema();
        List<LockGroup> groups = agruparAvisos();
        LockGeom g = medidasTrava(groups.size());
        LocalDateTime agora = LocalDateTime.now();
        Font bold = Fonts.bold();

        // restart the cascade animation whenever the number of notification groups changes
        if (groups.size() != gruposTravaAnterior) {
            gruposTravaAnterior = groups.size();
            cascataTrava.start();
        }

        tela.fill(g.sx(), g.sy(), g.sx() + g.sw(), g.sy() + g.sh(), comAlfa(0xFF000000, 44));
        for (int i = 0; i < 24; i++) {
            int a = 56 - i * 56 / 24;
            tela.fill(g.sx(), g.sy() + i, g.sx() + g.sw(), g.sy() + i + 1, comAlfa(0xFF000000, a));
            tela.fill(g.sx() + i, g.sy(), g.sx() + i + 1, g.sy() + g.sh(), comAlfa(0xFF000000, a / 2));
            tela.fill(g.sx() + g.sw() - i - 1, g.sy(), g.sx() + g.sw() - i, g.sy() + g.sh(), comAlfa(0xFF000000, a / 2));
        }
        for (int i = 0; i < 130; i++) {
            tela.fill(g.sx(), g.sy() + g.sh() - 130 + i, g.sx() + g.sw(), g.sy() + g.sh() - 129 + i,
                    comAlfa(0xFF000000, i * 105 / 130));
        }

        // While a PIN entry is pending, the keypad replaces the rest of the lock screen. The
        // darkening backdrop above is still drawn under it. It stays until the verdict is read,
        // so a right PIN reaches conferirRespostaDaSenha and unlocks.
        if (DeviceClient.isLockPinPending(dono) || esperandoServidor) {
            pintarTeclado(tela, mx, my);
            return;
        }

        // The clock block moves against the tilt at half strength for a parallax effect.
        int cdx = Math.round(-inclinaX * 0.5f), cdy = Math.round(-inclinaY * 0.5f);
        int cx = g.x() + cdx;
        String hh = doisDigitos(agora.getHour());
        String mm = doisDigitos(agora.getMinute());
        // The shadow pass is drawn first, offset 2 pixels, so the bright digits land on top of it.
        textoEscalado(tela, bold, hh, cx + 2, g.clockY() + cdy + 2, g.clockScale(), comAlfa(0xFF000000, 105));
        textoEscalado(tela, bold, mm, cx + 2, g.clockY2() + cdy + 2, g.clockScale(), comAlfa(0xFF000000, 105));
        textoEscalado(tela, bold, hh, cx, g.clockY() + cdy, g.clockScale(), 0xFFF7F9FC);
        textoEscalado(tela, bold, mm, cx, g.clockY2() + cdy, g.clockScale(), comAlfa(0xFFF7F9FC, 200));

        // The date is built with a fixed en-US locale, so weekday and month names don't follow the
        // system language.
        String dateStr = FMT_DIA_LONGO.format(agora).toUpperCase(BRASIL);
        textoEspacado(tela, font, dateStr, cx + 1, g.dateY() + cdy, 1, comAlfa(0xFFF7F9FC, 205));
        int kind = tipoDeClima();
        desenharClima(tela, kind, cx + 1, g.weatherY() + cdy - 1, comAlfa(0xFFF7F9FC, 205));
        escrever(tela, rotuloDoClima(kind), cx + 18, g.weatherY() + cdy, comAlfa(0xFFF7F9FC, 175));

        // The owner handle is hidden when there is no device state or no name.
        String owner = estado == null || estado.ownerName() == null ? "" : estado.ownerName();
        if (!owner.isBlank()) {
            textoADireita(tela, "@" + encurtar(owner, 90), g.x() + g.w() + cdx, g.weatherY() + cdy, comAlfa(0xFFF7F9FC, 170));
        }

        if (g.missed()) {
            int n = PocketRinger.missedCalls();
            // Hover glow slots in the luzTrava array: 0–2 are notification cards, 3 is now-playing
            // and 4 is missed calls. There are five slots in total, so at most three cards can
            // have their own glow.
            float hv = quantoAceso(luzTrava, 4, dentro(mx, my, g.x(), g.missedY(), g.w(), g.missedH()));
            painel(tela, g.x(), g.missedY(), g.w(), g.missedH(), 11, comAlfa(0xFFEF4444, Math.round(105 + 45 * hv)), 0);
            escrever(tela, n + (n > 1 ? " missed calls" : " missed call") + "   ·   tap to clear", g.x() + 12, g.missedY() + 7, 0xFFFFFFFF);
        }

        long stackMs = cascataTrava.elapsedMs();

        // The two plates behind the first card fan out by 5 pixels per layer and get narrower by 9
        // pixels per side per layer. They grow in with the first 220 ms of the cascade.
        if (g.notifShown() > 0) {
            float backE = cascataTrava.t(220, Motion.OUT_CUBIC);
            for (int b = 2; b >= 1; b--) {
                int by = g.notifY() - Math.round(b * 5 * backE);
                int inset = b * 9;
                painel(tela, g.x() + inset, by, g.w() - inset * 2, 18, 9,
                        vidroTrava(Math.round((120 - b * 30) * backE)), 0);
                tela.fill(g.x() + inset + 10, by, g.x() + g.w() - inset - 10, by + 1,
                        comAlfa(0xFFFFFFFF, Math.round((34 - b * 8) * backE)));
            }
        }

        for (int i = 0; i < g.notifShown(); i++) {
            LockGroup lg = groups.get(i);
            int cardY = g.notifCardY(i);
            // Each card starts 30 ms after the one above it and takes 220 ms to settle. Example:
            // at 100 ms card 0 is at 100/220 of its curve and card 3 has not started (negative
            // input clamps to 0). With reduced motion, or before the timer has started, every card
            // is fully shown.
            float ce = cascataTrava.started() && !Motion.reduced()
                    ? Motion.OUT_CUBIC.apply(Motion.clamp((stackMs - i * 30L) / 220f)) : 1f;
            // Cards still at the start of their curve are skipped outright rather than drawn fully
            // transparent.
            if (ce <= 0.002f) continue;
            // The card slides up into place from 12 pixels below as it eases in.
            int dy = Math.round((1f - ce) * 12f);
            float hv = quantoAceso(luzTrava, i, dentro(mx, my, g.x(), cardY, g.w(), g.notifH()));
            int cy = cardY + dy;
            // The "+N" badge counts the grouped items beyond the first. The title is shortened by
            // the badge width so the two don't overlap.
            int moreW = lg.quantos() > 1 ? font.width("+" + (lg.quantos() - 1)) + 12 : 0;
            alphaBlock(tela, ce, () -> {
                painel(tela, g.x(), cy, g.w(), g.notifH(), 14, vidroTrava(Math.round(150 + 40 * hv)), 0);
                tela.fill(g.x() + 14, cy, g.x() + g.w() - 14, cy + 1, fioDoVidro());
                appIcon(tela, lg.appId(), g.x() + 10, cy + 11, 24);
                int textX = g.x() + 44;
                if (moreW > 0) {
                    String more = "+" + (lg.quantos() - 1);
                    painel(tela, g.x() + g.w() - moreW - 10, cy + 7, moreW, 13, 6, comAlfa(t.accent, 225), 0);
                    textoNoMeio(tela, more, g.x() + g.w() - moreW - 10, cy + 10, moreW, 0xFF10131A);
                }
                textoEspacado(tela, bold, lg.appId().toUpperCase(BRASIL), textX, cy + 8, 1, textoFracoNoVidro());
                tela.drawString(bold, encurtar(lg.titulo(), g.w() - 66 - moreW), textX, cy + 19, textoNoVidro(), false);
                escrever(tela, encurtar(lg.corpo(), g.w() - 56), textX, cy + 31, textoFracoNoVidro());
            });
        }

        if (g.np()) {
            String npName = MusicApp.NOW_PLAYING_NAME;
            float hvNp = quantoAceso(luzTrava, 3, dentro(mx, my, g.x(), g.npY(), g.w(), g.npH()));
            painel(tela, g.x(), g.npY(), g.w(), g.npH(), 14, vidroTrava(Math.round(160 + 30 * hvNp)), 0);
            tela.fill(g.x() + 14, g.npY(), g.x() + g.w() - 14, g.npY() + 1, fioDoVidro());
            appIcon(tela, "Music", g.x() + 10, g.npY() + 10, 24);
            textoEspacado(tela, bold, "NOW PLAYING", g.x() + 44, g.npY() + 8, 1, textoFracoNoVidro());
            tela.drawString(bold, encurtar(npName == null ? "" : npName, g.w() - 66),
                    g.x() + 44, g.npY() + 19, textoNoVidro(), false);
            int trackX = g.x() + 44, trackW = g.w() - 58, trackY = g.npY() + g.npH() - 11;
            painel(tela, trackX, trackY, trackW, 3, 1, vidroTrava(tema().dark ? 80 : 60), 0);
            // Keeps at least 2 pixels of the progress bar filled so the bar is visible even at 0.
            int done = Math.max(2, Math.round(trackW * andamentoDaMusica()));
            painel(tela, trackX, trackY, done, 3, 1, comAlfa(t.accent, 235), 0);
        }

        pintarBotaoDaTrava(tela, g.torchCx(), g.btnCy(), g.btnR(), 1, mx, my, lanternaAcesa);
        pintarBotaoDaTrava(tela, g.camCx(), g.btnCy(), g.btnR(), 2, mx, my, false);
        textoEscaladoNoMeio(tela, font, "Flashlight", g.torchCx(), g.labelY(), 0.85f, comAlfa(0xFFF7F9FC, 195));
        textoEscaladoNoMeio(tela, font, "Camera", g.camCx(), g.labelY(), 0.85f, comAlfa(0xFFF7F9FC, 195));

        // Pulses the chevron alpha between about 35 and 205, with a period of about 2.26 s. The
        // clamp raises the low end to 40. Without animation it holds at 165.
        int pulse = comAnimacao() ? (int) (120 + 85 * Math.sin(Util.getMillis() / 360.0)) : 165;
        setinhaPraCima(tela, g.sx() + g.sw() / 2, g.chevronY(), comAlfa(0xFFF7F9FC, Mth.clamp(pulse, 40, 255)));
        textoNoMeio(tela, "Swipe up", g.sx(), g.hintY(), g.sw(), comAlfa(0xFFF7F9FC, 170));
        painel(tela, g.barX(), g.barY(), g.barW(), g.barH(), 2, comAlfa(0xFFF7F9FC, 215), 0);
    }

    /**
     * Draws a round lock-screen button: id 1 is the flashlight and id 2 is the camera. The hover
     * radius is 3 pixels larger than the drawn disc. The accent disc is full when the button is
     * on. Otherwise it grows over 600 ms while this button is held. Past 60% fill the glyph
     * switches to dark so it stays readable on the accent.
     */
    private void pintarBotaoDaTrava(GuiGraphics tela, int cx, int cy, int r, int id, int mx, int my, boolean on) {
        boolean hover = dentroDoCirculo(mx, my, cx, cy, r + 3);
        int base = vidroTrava(hover ? 175 : 130);
        disco(tela, cx, cy, r, base);
        contornoDeCirculo(tela, cx, cy, r, fioDoVidro());
        float fill = on ? 1f
                : (botaoTravaNoDedo == id
                    ? Motion.clamp((Motion.now() - msBotaoTrava) / 600f) : 0f);
        if (fill > 0f) {
            int destaque = tema().accent;
            disco(tela, cx, cy, Math.max(1, Math.round(r * fill)), comAlfa(destaque, on ? 235 : 190));
        }
        int glyph = fill > 0.6f ? 0xFF10131A : textoNoVidro();
        if (id == 1) desenharLanterna(tela, cx, cy, glyph);
        else desenharCamera(tela, cx, cy, glyph, fill > 0.6f ? comAlfa(tema().accent, 235) : base);
    }

    /**
     * Draws one character at a time so extra spacing can be added between glyphs.
     */
    private void textoEspacado(GuiGraphics g, Font f, String texto, int x, int y, int spacing, int cor) {
        int cx = x;
        for (int i = 0; i < texto.length(); i++) {
            String ch = String.valueOf(texto.charAt(i));
            g.drawString(f, ch, cx, y, cor, false);
            cx += f.width(ch) + spacing;
        }
    }

    private static void chevronDireita(GuiGraphics g, int cx, int cy, int cor) {
        for (int i = 0; i < 4; i++) {
            g.fill(cx - 2 + i, cy - 3 + i, cx - 1 + i, cy - 1 + i, cor);
            g.fill(cx - 2 + i, cy + 2 - i, cx - 1 + i, cy + 4 - i, cor);
        }
    }

    private static void setinhaPraCima(GuiGraphics g, int cx, int y, int cor) {
        for (int i = 0; i < 6; i++) {
            g.fill(cx - i - 1, y + i, cx - i + 1, y + i + 1, cor);
            g.fill(cx + i - 1, y + i, cx + i + 1, y + i + 1, cor);
        }
    }

    private static void contornoDeCirculo(GuiGraphics g, int cx, int cy, int r, int cor) {
        int prev = -1;
        for (int dy = -r; dy <= r; dy++) {
            int half = (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
            if (half > 0) {
                // thicken the outline where the edge moves steeply between rows
                int thick = prev < 0 ? half : Math.min(half, Math.max(1, Math.abs(half - prev) + 1));
                g.fill(cx - half, cy + dy, cx - half + thick, cy + dy + 1, cor);
                g.fill(cx + half - thick, cy + dy, cx + half, cy + dy + 1, cor);
                prev = half;
            }
        }
    }

    private static void desenharLanterna(GuiGraphics g, int cx, int cy, int cor) {
        g.fill(cx - 5, cy - 4, cx + 5, cy - 1, cor);
        g.fill(cx - 3, cy - 1, cx + 3, cy + 8, cor);
        g.fill(cx - 1, cy - 10, cx + 1, cy - 7, comAlfa(cor, 150));
        g.fill(cx - 6, cy - 9, cx - 4, cy - 8, comAlfa(cor, 110));
        g.fill(cx + 4, cy - 9, cx + 6, cy - 8, comAlfa(cor, 110));
    }

    private static void desenharCamera(GuiGraphics g, int cx, int cy, int cor, int holeColor) {
        g.fill(cx - 8, cy - 4, cx + 8, cy + 7, cor);
        g.fill(cx - 5, cy - 7, cx, cy - 4, cor);
        disco(g, cx, cy + 1, 4, holeColor);
        disco(g, cx, cy + 1, 2, cor);
    }

    private static int tipoDeClima() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 0;
        if (mc.level.isThundering()) return 2;
        if (mc.level.isRaining()) return 1;
        // A day is 24 000 ticks. The first half counts as day and the second half as night. Rain
        // and storm are checked first, so they win over the time of day.
        return (mc.level.getDayTime() % 24000L) < 12000L ? 0 : 3;
    }

    private static String rotuloDoClima(int kind) {
        return switch (kind) { case 1 -> "Rain"; case 2 -> "Storm"; case 3 -> "Clear night"; default -> "Clear sky"; };
    }

    private static void desenharClima(GuiGraphics g, int kind, int x, int y, int cor) {
        int cx = x + 6, cy = y + 6;
        if (kind == 0) {
            disco(g, cx, cy, 3, cor);
            int rayA = comAlfa(cor, 190);
            g.fill(cx, cy - 6, cx + 1, cy - 4, rayA); g.fill(cx, cy + 5, cx + 1, cy + 7, rayA);
            g.fill(cx - 6, cy, cx - 4, cy + 1, rayA); g.fill(cx + 5, cy, cx + 7, cy + 1, rayA);
            g.fill(cx - 4, cy - 4, cx - 3, cy - 3, rayA); g.fill(cx + 4, cy - 4, cx + 5, cy - 3, rayA);
            g.fill(cx - 4, cy + 4, cx - 3, cy + 5, rayA); g.fill(cx + 4, cy + 4, cx + 5, cy + 5, rayA);
        } else if (kind == 3) {
            int r = 5;
            for (int dy = -r; dy <= r; dy++) {
                // The moon is a radius-5 disc cut on the right by a radius-4 circle centred 2
                // pixels right and 1 pixel down, leaving a crescent.
                int half = (int) Math.round(Math.sqrt(r * r - dy * dy));
                int oy = dy + 1;
                int cut = 16 - oy * oy;
                int halfCut = cut > 0 ? (int) Math.round(Math.sqrt(cut)) : -1;
                int left = cx - half, right = cx + half;
                // Rows that miss the cutting circle (halfCut -1) keep the full disc width.
                if (halfCut >= 0) right = Math.min(right, cx + 2 - halfCut);
                if (right > left) g.fill(left, cy + dy, right, cy + dy + 1, cor);
            }
        } else {
            disco(g, cx - 3, cy - 1, 3, cor);
            disco(g, cx + 2, cy - 2, 4, cor);
            g.fill(cx - 6, cy - 1, cx + 6, cy + 2, cor);
            if (kind == 1) {
                for (int i = 0; i < 3; i++)
                    g.fill(cx - 4 + i * 4, cy + 4, cx - 3 + i * 4, cy + 7, comAlfa(cor, 190));
            } else {
                for (int i = 0; i < 3; i++) g.fill(cx + 1 - i, cy + 3 + i, cx + 3 - i, cy + 4 + i, 0xFFFFC53D);
                for (int i = 0; i < 3; i++) g.fill(cx - 2 + i, cy + 5 + i, cx + i, cy + 6 + i, 0xFFFFC53D);
            }
        }
    }

    private static String faixaTocando = null;
    private static long faixaDesdeMs = 0L;

    // progress is estimated from when the current track name was first seen, over 3 minutes
    private static float andamentoDaMusica() {
        String n = MusicApp.NOW_PLAYING_NAME;
        if (n == null) {
            faixaTocando = null;
            return 0f;
        }
        // A change of name, not of track, restarts the clock; two tracks with the same name in a
        // row keep running from the first one's start.
        if (!n.equals(faixaTocando)) {
            faixaTocando = n;
            faixaDesdeMs = Util.getMillis();
        }
        return Mth.clamp((Util.getMillis() - faixaDesdeMs) / 180000f, 0f, 1f);
    }

    /**
     * The test includes the edge, and it compares squared distances to avoid a square root.
     */
    private static boolean dentroDoCirculo(double px, double py, int cx, int cy, int r) {
        double dx = px - cx, dy = py - cy;
        return dx * dx + dy * dy <= (double) r * r;
    }


    private final StringBuilder digitos = new StringBuilder();
    private int  errosDeSenha   = 0;
    /**
     * Holds the epoch ms until which input is locked. 0 or any past time means unlocked.
     */
    private long bloqueioAteMs = 0L;    // 3 erros seguidos travam 30 s
    /**
     * 30 seconds.
     */
    private long bloqueioTotalMs = 30000L;
    private boolean senhaErrada = false;
    private int  digitosAnterior = 0;
    private final Motion.Timer popDigito = new Motion.Timer();
    private final Motion.Value[] luzTeclado = valores(12, 100L);
    private int teclaNoDedo = -1;
    private final Motion.Value afundaTecla = new Motion.Value(0f, 90L, Motion.OUT_CUBIC);

    private record PinGeom(int x, int y, int w, int clockY, float clockScale, int titleY,
            int dotsX, int dotsY, int dotR, int dotGap, int msgY,
            int padX, int padY, int keyD, int gapX, int gapY) {
        /**
         * Keys are laid out in a 3-column grid by index: index 4 is column 1, row 1.
         */
        int keyX(int i) { return padX + i % 3 * (keyD + gapX); }
        int keyY(int i) { return padY + i / 3 * (keyD + gapY); }
        int keyCx(int i) { return keyX(i) + keyD / 2; }
        int keyCy(int i) { return keyY(i) + keyD / 2; }
    }

    private PinGeom medidasTeclado() {
        int x = utilX(), w = utilW(), sy = telaY() + 22;
        int keyD = 52, gapX = 18, gapY = 10;
        int padW = 3 * keyD + 2 * gapX;
        int dotR = 6, dotGap = 16;
        // Four dots of diameter 12 with three gaps of 16 give a width of 96, centred within the
        // usable width.
        int dotsW = 4 * dotR * 2 + 3 * dotGap;
        return new PinGeom(x, sy, w,
                sy + 40, 2.8f, sy + 96,
                x + (w - dotsW) / 2, sy + 116, dotR, dotGap, sy + 146,
                x + (w - padW) / 2, sy + 178, keyD, gapX, gapY);
    }

    /**
     * Keypad letters indexed by digit key. The first key has no letters.
     */
    private static final String[] LETRAS_TECLA = {"", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

    private void pintarTeclado(GuiGraphics tela, int mx, int my) {
        conferirRespostaDaSenha();
        DeviceTheme t = tema();
        PinGeom p = medidasTeclado();
        int sx = telaX(), sy = telaY() + 22, sw = telaW(), sh = telaH() - 22 - 20;
        Font bold = Fonts.bold();

        // ---- fundo escuro (só cobre a área útil) ----
        tela.fill(sx, sy, sx + sw, sy + sh, comAlfa(0xFF05070C, 170));

        // Errar a senha CHACOALHA o teclado inteiro — translação horizontal na matriz basta.
        float shake = 0f;
        if (tremeSenha.running(360L)) {
            float st = tremeSenha.t(360L);
            // This is a decaying sine with 3 full swings (6π over t in 0..1), peaking at 5 px and
            // fading linearly to 0. For example, at st = 0.25 the shift is sin(1.5π)·5·0.75 =
            // −3.75 px.
            shake = (float) (Math.sin(st * Math.PI * 6.0) * 5.0 * (1f - st));
        }
        // Everything up to popPose is shifted, so the clock, dots, message and keys shake
        // together. The push and pop must stay paired.
        tela.pose().pushPose();
        tela.pose().translate(shake, 0f, 0f);

        // hora grande com sombra
        LocalDateTime agora = LocalDateTime.now();
        String hora = FMT_HORA.format(agora);
        int meioDaTela = p.x() + p.w() / 2;
        textoEscaladoNoMeio(tela, bold, hora, meioDaTela + 1, p.clockY() + 1, p.clockScale(), comAlfa(0xFF000000, 120));
        textoEscaladoNoMeio(tela, bold, hora, meioDaTela, p.clockY(), p.clockScale(), 0xFFF7F9FC);
        textoNoMeio(tela, esperandoServidor ? "Checking…" : "Enter PIN", p.x(), p.titleY(), p.w(),
                comAlfa(0xFFF7F9FC, 215));

        // ---- 4 bolinhas — preenchem com accent ao digitar ----
        if (digitos.length() != digitosAnterior) { digitosAnterior = digitos.length(); popDigito.start(); }
        for (int i = 0; i < 4; i++) {
            int dcx = p.dotsX() + p.dotR() + i * (p.dotR() * 2 + p.dotGap());
            int dcy = p.dotsY() + p.dotR();
            if (i < digitos.length()) {
                float pop = i == digitos.length() - 1 ? popDigito.t(260L, Motion.SPRING) : 1f;
                // The newest dot grows from 55% to 100% of dotR, never smaller than 2 px. For
                // example, with dotR = 6 at pop = 0 the radius is round(3.3) = 3.
                int rr = Math.max(2, Math.round(p.dotR() * (0.55f + 0.45f * pop)));
                disco(tela, dcx, dcy, rr, comAlfa(t.accent, 240));
            } else {
                disco(tela, dcx, dcy, p.dotR(), comAlfa(0xFF000000, 90));
                contornoDeCirculo(tela, dcx, dcy, p.dotR(), comAlfa(0xFFF7F9FC, 130));
            }
        }

        // ---- bloqueio por 3 erros (contagem) OU erro momentâneo ----
        long nowMs = Util.getMillis();
        if (bloqueioAteMs > nowMs) {
            long left = bloqueioAteMs - nowMs;
            // (left + 999) / 1000 rounds up, so the counter shows "1 s" until the lock actually
            // ends instead of showing "0 s" early.
            String msg = "Locked   ·   " + ((left + 999) / 1000) + " s";
            int cw = font.width(msg) + 20, bx = p.x() + (p.w() - cw) / 2;
            painel(tela, bx, p.msgY() - 4, cw, 18, 9, comAlfa(0xFFEF4444, 120), 0);
            textoNoMeio(tela, msg, p.x(), p.msgY(), p.w(), 0xFFFFFFFF);
            // Math.max(1, …) avoids dividing by zero. remain is clamped to 0..1, so the red bar
            // shrinks from full width toward 1 px.
            float remain = Motion.clamp((float) left / Math.max(1L, bloqueioTotalMs));
            painel(tela, bx + 6, p.msgY() + 16, cw - 12, 3, 1, comAlfa(0xFFFFFFFF, 55), 0);
            painel(tela, bx + 6, p.msgY() + 16, Math.max(1, Math.round((cw - 12) * remain)), 3, 1, comAlfa(0xFFEF4444, 235), 0);
        } else if (senhaErrada) {
            textoNoMeio(tela, "Wrong PIN", p.x(), p.msgY(), p.w(), 0xFFFF6B6E);
        }

        // ---- teclado 3x4 ----
        for (int i = 0; i < 12; i++) {
            int kx = p.keyX(i), ky = p.keyY(i);
            // Index 9 is Cancel. It is hit-tested as a square, while every other key is a circle
            // of radius keyD/2.
            if (i == 9) { // Cancel — só texto
                float hv = quantoAceso(luzTeclado, i, dentro(mx, my, kx, ky, p.keyD(), p.keyD()));
                textoNoMeio(tela, "Cancel", kx, ky + p.keyD() / 2 - 4, p.keyD(), comAlfa(0xFFF7F9FC, Math.round(165f + 70f * hv)));
                continue;
            }
            int kcx = p.keyCx(i), kcy = p.keyCy(i);
            float hv = quantoAceso(luzTeclado, i, dentroDoCirculo(mx, my, kcx, kcy, p.keyD() / 2));
            // feedback de botão: o disco encolhe ~6% enquanto a tecla está apertada
            float press = teclaNoDedo == i ? afundaTecla.get() : 0f;
            // While pressed, the disc shrinks by up to 6%. For example, with keyD = 40 at press =
            // 1, the radius is round(20·0.94) = 19.
            int kr = Math.round(p.keyD() / 2f * (1f - 0.06f * press));
            disco(tela, kcx, kcy, kr, tema().dark
                    ? comAlfa(0xFFFFFFFF, Math.round(30f + 26f * hv))
                    : comAlfa(0xFFFFFFFF, Math.round(205f + 40f * hv)));
            contornoDeCirculo(tela, kcx, kcy, kr, tema().dark
                    ? comAlfa(0xFFFFFFFF, Math.round(70f + 40f * hv))
                    : comAlfa(0xFF0B1220, Math.round(40f + 20f * hv)));
            if (i == 11) {
                desenharApagar(tela, kcx, kcy, textoNoVidro());
            } else {
                // Index 10 is the "0" key and index 11 is backspace. Indices 0..8 map to digits
                // 1..9, which is why LETRAS_TECLA has 9 entries.
                String digit = i == 10 ? "0" : String.valueOf(i + 1);
                textoEscaladoNoMeio(tela, bold, digit, kcx, kcy - 12, 1.7f, textoNoVidro());
                String letters = i == 10 ? "" : LETRAS_TECLA[i];
                if (!letters.isEmpty()) {
                    textoEscaladoNoMeio(tela, font, letters, kcx, kcy + 7, 0.8f, textoFracoNoVidro());
                }
            }
        }
        tela.pose().popPose();
    }

    /** Ícone de apagar: ponta à esquerda, retângulo à direita com um X dentro. */
    private static void desenharApagar(GuiGraphics g, int cx, int cy, int cor) {
        for (int i = 0; i < 7; i++) {
            g.fill(cx - 9 + i, cy - i, cx - 8 + i, cy - i + 1, cor);   // braço sobe da ponta esquerda
            g.fill(cx - 9 + i, cy + i, cx - 8 + i, cy + i + 1, cor);   // braço desce da ponta esquerda
        }
        g.fill(cx - 3, cy - 7, cx + 9, cy - 6, cor);            // topo do retângulo da direita
        g.fill(cx - 3, cy + 6, cx + 9, cy + 7, cor);            // base do retângulo
        g.fill(cx + 8, cy - 7, cx + 9, cy + 7, cor);            // borda da direita
        for (int i = 0; i < 5; i++) {                           // o X dentro do retângulo
            g.fill(cx + i, cy - 3 + i, cx + i + 1, cy - 2 + i, cor);     // diagonal ↘
            g.fill(cx + 4 - i, cy - 3 + i, cx + 5 - i, cy - 2 + i, cor); // diagonal ↙
        }
    }

    /** Clique do teclado. Dígito SÓ concatena; no 4º dígito já manda conferir no servidor. true = consumiu. */
    private boolean cliqueNoTeclado(double mx, double my) {
        long agora = Util.getMillis();
        // While locked or while waiting on the server, the method still returns true. The click is
        // swallowed, so it never reaches whatever lies behind the keypad.
        if (bloqueioAteMs > agora) return true;  // bloqueado: engole o clique
        if (esperandoServidor) return true;      // já conferindo: uma chamada por vez
        PinGeom p = medidasTeclado();
        for (int i = 0; i < 12; i++) {
            boolean hit = i == 9
                    ? dentro(mx, my, p.keyX(i), p.keyY(i), p.keyD(), p.keyD())
                    : dentroDoCirculo(mx, my, p.keyCx(i), p.keyCy(i), p.keyD() / 2);
            if (!hit) continue;
            // reinicia a animação de apertar a partir do zero
            teclaNoDedo = i; afundaTecla.duration(90L).easing(Motion.OUT_CUBIC); afundaTecla.snap(0f); afundaTecla.set(1f);
            Ringtones.tick();
            // Key 9 (Cancel) does two things. If there are digits, it clears them; if the field is
            // already empty, it closes the screen.
            if (i == 9) { if (digitos.length() > 0) { digitos.setLength(0); senhaErrada = false; } else onClose(); }
            else if (i == 11) { if (digitos.length() > 0) digitos.deleteCharAt(digitos.length() - 1); senhaErrada = false; }
            else if (digitos.length() < 4) {
                senhaErrada = false; digitos.append(i == 10 ? "0" : String.valueOf(i + 1));
                if (digitos.length() == 4) enviarSenha(); // 4º dígito: manda conferir
            }
            return true;
        }
        // A tap outside every key is consumed as well, so the PIN screen captures all clicks.
        return true; // toque fora das teclas também é consumido
    }

    /** Destrava na hora, a menos que o PIN esteja pendente. */
    private void tentarDestravar() {
        if (DeviceClient.isLockPinPending(dono)) return;
        destravarAgora();
    }

    /** App a abrir assim que o celular destravar (-1 = nenhum). */
    private int appDepoisDeAbrir = -1;
    /** Detalhe opcional (número da conversa privada ou UUID de grupo) a restaurar ao desbloquear. */
    private String refDepoisDeAbrir = "";

    /** Destrava e abre o app; com PIN pendente, guarda o app para abrir após o desbloqueio. */
    private void destravarEabrir(int posicaoDoApp) { destravarEabrir(posicaoDoApp, ""); }

    /** Mesmo atalho, mas também restaura o detalhe indicado por ref. */
    private void destravarEabrir(int posicaoDoApp, String ref) {
        // If the PIN is still pending, the app and ref are only stored here, and
        // conferirRespostaDaSenha opens them after a successful unlock. A null ref is stored as ""
        // so that later checks never see null.
        if (DeviceClient.isLockPinPending(dono)) {
            appDepoisDeAbrir = posicaoDoApp;
            refDepoisDeAbrir = ref == null ? "" : ref;
            return;
        }
        destravarAgora();
        abrirAppComRef(posicaoDoApp, ref);
    }

    /** Abre o app e restaura o detalhe indicado por ref; ref inválida é ignorada. */
    private void abrirAppComRef(int posicaoDoApp, String ref) {
        openApp(posicaoDoApp);
        // openApp always runs first. The ref is only applied when it is non-blank and the index
        // falls inside instanciasApp, so an out-of-range index does no more than openApp itself
        // does.
        if (ref == null || ref.isBlank() || posicaoDoApp < 0 || posicaoDoApp >= instanciasApp.length) return;
        if (instanciasApp[posicaoDoApp] instanceof SocialApp social) {
            social.openFromRef(ref);
            return;
        }
        if (instanciasApp[posicaoDoApp] instanceof ChessApp xadrez) {
            xadrez.openFromRef(ref);
            return;
        }
        if (!(instanciasApp[posicaoDoApp] instanceof MessagesApp mensagens)) return;
        // A ref made only of digits is read as a phone number for a private thread. Anything else
        // is tried as a group UUID, and a string that is not a UUID is silently ignored. Note that
        // allMatch on an empty stream is true, but blank refs have already returned above.
        if (ref.chars().allMatch(Character::isDigit)) mensagens.openPrivateThread(ref);
        else {
            try { mensagens.openGroup(UUID.fromString(ref)); } catch (IllegalArgumentException ignored) { }
        }
    }

    /** Manda os 4 dígitos pro servidor conferir. */
    private void enviarSenha() {
        // This guard keeps a partial PIN from being sent. cliqueNoTeclado calls this method only
        // when the length reaches exactly 4.
        if (digitos.length() != 4) return;
        String tentativa = digitos.toString();
        // The digits are cleared before the request is sent, and esperandoServidor then blocks
        // further clicks. So the typed PIN never stays on screen while it is being checked, and
        // only one request is ever in flight.
        digitos.setLength(0);
        DeviceClient.tryUnlockPin(dono, tentativa);
        esperandoServidor = true;
    }

    private boolean esperandoServidor = false;
    private static final int MAX_RECENTES = 5;

    /** Trata a resposta do servidor à senha enviada. */
    private void conferirRespostaDaSenha() {
        // Recusada: treme, toca o erro e conta; 3 erros seguidos travam 30 s.
        boolean recusada = DeviceClient.consumeLastPinFailed();
        if (recusada) {
            esperandoServidor = false;
            errosDeSenha++;
            senhaErrada = true;
            tremeSenha.start();
            Ringtones.error();
            digitos.setLength(0);
            // On the third consecutive rejection the count resets to zero, so after the 30 s lock
            // the user gets three fresh tries. The bar's full length comes from bloqueioTotalMs,
            // so it is set here together with the deadline.
            if (errosDeSenha >= 3) { bloqueioTotalMs = 30000L; bloqueioAteMs = Util.getMillis() + bloqueioTotalMs; errosDeSenha = 0; }
            return;
        }
        // PIN ainda pendente: continua esperando.
        if (DeviceClient.isLockPinPending(dono)) return;

        // Reaching this point means no failure and nothing pending. That also happens on frames
        // where no PIN was ever sent, so destravarAgora runs whenever the pin is not pending.
        esperandoServidor = false;
        errosDeSenha = 0;
        senhaErrada = false;
        destravarAgora();
        if (appDepoisDeAbrir < 0) return;

        abrirAppComRef(appDepoisDeAbrir, refDepoisDeAbrir);
        // The pending target is cleared after use so that a later unlock does not reopen the same
        // app.
        appDepoisDeAbrir = -1;
        refDepoisDeAbrir = "";
    }

    // =========================================================================
    //  TELA DE BLOQUEIO — notificações
    // =========================================================================

    /** Notificações não lidas do centro (até 20); em outro celular ou sem centro usado, monta a partir das conversas. */
    private List<NotificationItem> avisosDaTrava() {
        List<NotificationItem> saida = new ArrayList<>();
        // On a device owned by someone else, the local notification center is never read. The list
        // is always built from that device's conversations.
        if (!dono.equals(meuId())) return juntarAvisosDaTrava();
        for (NotificationCenter.Item item : NotificationCenter.items()) {
            if (item.read()) continue;
            saida.add(new NotificationItem(item.title(), item.body(), item.appId(), item.ref() == null ? "" : item.ref()));
            // The list is capped at 20 cards.
            if (saida.size() >= 20) break;
        }
        if (!saida.isEmpty()) return saida;
        // Centro já usado e sem pendências: não cai nas conversas.
        if (NotificationCenter.usada()) return saida;
        return juntarAvisosDaTrava();
    }

    /** Um aviso por conversa privada com mensagens devidas, a partir da última mensagem recebida. */
    private List<NotificationItem> juntarAvisosDaTrava() {
        List<NotificationItem> saida = new ArrayList<>();
        if (estado == null || estado.caixaDeMensagens() == null) return saida;
        for (ThreadView t : estado.caixaDeMensagens().privateThreads()) {
            if (t.messages().isEmpty()) continue;
            String numero = t.otherNumber() == null ? "" : t.otherNumber();
            // Ignora contatos "op:" e conversas sem mensagens devidas.
            if (numero.startsWith("op:") || ChatRegras.devidas(t.messages(), dono, null) == 0) continue;
            ChatMessage ultima = t.messages().get(t.messages().size() - 1);
            // Only the last message is shown, and only if someone other than the owner sent it and
            // it was not deleted. A null sender is skipped.
            if (ultima.senderId() == null || ultima.senderId().equals(dono) || ultima.deleted()) continue;
            String corpo = "photo".equals(ultima.type()) ? "[photo]" : ultima.body();
            saida.add(new NotificationItem(t.otherName(), corpo == null ? "" : corpo, "Messages", numero));
        }
        return saida;
    }

    /** Geometria da central de controle. */
    private record CcGeom(int x, int y, int w, int tileW, int tileH, int gridY,
                          int briY, int volY, int sliderH, int npY, boolean nowPlaying, int shadeY, int shadeH) {}

    private CcGeom medidasCentral() {
        int x = utilX(), y = utilY(), w = utilW(), h = utilH();
        int tileW = (w - 8) / 2, tileH = 54, gridY = y + 46, sliderH = 26;
        int briY = gridY + tileH * 2 + 8 + 16;
        int volY = briY + sliderH + 10;
        boolean np = MusicApp.NOW_PLAYING_NAME != null;
        int npY = volY + sliderH + 16;
        // The now-playing card takes 46 px only when a track name exists. Otherwise the shade
        // moves up into that space.
        int shadeY = npY + (np ? 46 : 0);
        // The notification shade always gets at least 60 px of height, even if that pushes it past
        // the bottom of the usable area.
        int shadeH = Math.max(60, y + h - shadeY - 4);
        return new CcGeom(x, y, w, tileW, tileH, gridY, briY, volY, sliderH, npY, np, shadeY, shadeH);
    }

    // =========================================================================
    //  CONTROLE CENTRAL — atalhos 2x2, sliders, música tocando e notificações.
    // =========================================================================
    private void pintarCentral(GuiGraphics tela, int mx, int my) {
        DeviceTheme t = tema();
        CcGeom g = medidasCentral();
        int x = g.x(), y = g.y(), w = g.w();

        fundoDePainel(tela);
        textoEscalado(tela, Fonts.bold(), "Control center", x, y + 4, 1.5f, t.onSurface);   // título
        boolean online = estado != null && estado.online();
        boolean voice = chamada != null && chamada.voiceAvailable();
        escrever(tela, (online ? "Server synced" : "Server syncing…") + "  ·  "
                + (voice ? "Voice available" : "Voice unavailable"), x, y + 24, comAlfa(t.onSurface, 175)); // legenda

        // atalhos 2x2 com ícone desenhado e 2 linhas (nome + estado)
        int col2 = x + g.tileW() + 8, row2 = g.gridY() + g.tileH() + 8;
        pintarAtalho(tela, x, g.gridY(), g.tileW(), g.tileH(), 0, "Do not disturb", ClientPrefs.dnd(), 0xFFA78BFA, mx, my);
        pintarAtalho(tela, col2, g.gridY(), g.tileW(), g.tileH(), 1, "Low Power Mode", ClientPrefs.batterySaver(), 0xFF34D399, mx, my);
        pintarAtalho(tela, x, row2, g.tileW(), g.tileH(), 2, "Airplane mode", ClientPrefs.aviao(), 0xFF60A5FA, mx, my);
        pintarAtalho(tela, col2, row2, g.tileW(), g.tileH(), 3, "Flashlight", lanternaAcesa, 0xFFFFD166, mx, my);
        // centralPronta is set after the first paint of the tiles. This way, tiles that are
        // already on when the panel opens do not play the "turn on" ring.
        centralPronta = true;

        // sliders animados
        int bri = ClientPrefs.brightness();
        polegarBrilho.set(bri / 100f);
        pintarRegua(tela, x, g.briY(), w, g.sliderH(), "Brightness", bri + "%", polegarBrilho.get(), t.accent);
        int vol = Math.round(volumeMestre() * 100f);
        polegarVolume.set(vol / 100f);
        pintarRegua(tela, x, g.volY(), w, g.sliderH(), "Volume", vol + "%", polegarVolume.get(), 0xFF60A5FA);

        String np = MusicApp.NOW_PLAYING_NAME;
        if (g.nowPlaying() && np != null) {
            painel(tela, x, g.npY(), w, 38, 12, vidro(30), 0);
            appIcon(tela, "Music", x + 8, g.npY() + 7, 24);
            tela.drawString(Fonts.bold(), encurtar(np, w - 70), x + 40, g.npY() + 9, t.onSurface, false);
            escrever(tela, "Now playing", x + 40, g.npY() + 21, comAlfa(t.onSurface, 160));
            long fase = Util.getMillis() / 100;
            for (int barraMusical = 0; barraMusical < 3; barraMusical++) {
                // Each bar's half-height moves between 2 and 6 px. The phase advances every 100
                // ms, and the bars are offset by 3 steps each so they don't move in sync.
                int meia = 2 + (int) (4 * Math.abs(Math.sin((fase + barraMusical * 3) / 4.0)));
                int bx = x + w - 28 + barraMusical * 5;
                tela.fill(bx, g.npY() + 19 - meia, bx + 3, g.npY() + 19 + meia, 0xFFF555A5);
            }
        }

        // notificações abaixo dos controles
        NotificationShade.render(contexto(tela), x, g.shadeY(), w, g.shadeH(), mx, my, false);
    }

    /**
     * Atalho: cápsula de vidro que tinge da cor dele quando ligado, anel ao ligar,
     * ícone desenhado, nome e estado on/off.
     */
    private void pintarAtalho(GuiGraphics tela, int x, int y, int w, int h, int glyph,
                              String rotulo, boolean on, int onColor, int mx, int my) {
        DeviceTheme t = tema();
        Motion.Value v = quantoAtalho[glyph];
        boolean wasOn = v.target() > 0.5f;
        // wasOn reads the previous target, so the ring plays only on the off→on edge and not on
        // every frame.
        if (on && !wasOn && centralPronta) anelAtalho[glyph].start();
        v.set(on ? 1f : 0f);                                                 // anima até o alvo
        float onV = v.get();                                                 // 0..1
        float hv = quantoAceso(luzCentral, glyph, dentro(mx, my, x, y, w, h));
        painel(tela, x, y, w, h, 14, vidro(Math.round(24f + 18f * hv)), 0);
        // 0.002 is the cut-off below which the tint is skipped, so a tile that has faded out draws
        // no almost-invisible layer.
        if (onV > 0.002f) painel(tela, x, y, w, h, 14, comAlfa(onColor, Math.round(52f * onV)), 0);
        int cx = x + 27, cy = y + h / 2;
        // o DISCO carrega o estado (apagado = vidro · ligado = cor cheia)
        disco(tela, cx, cy, 17, vidro(Math.round(52f + 26f * hv)));
        if (onV > 0.002f) disco(tela, cx, cy, 17, comAlfa(onColor, Math.round(255f * onV)));
        if (anelAtalho[glyph].running(200L)) {                                 // anel ao ligar
            float e = anelAtalho[glyph].t(200L, Motion.OUT_CUBIC);
            contornoDeCirculo(tela, cx, cy, 17 + Math.round(9f * e), comAlfa(onColor, Math.round(210f * (1f - e))));
        }
        // The icon colors move with onV. The foreground goes from onSurface toward a dark ink, and
        // the background from the theme glass toward the tile's color.
        int fg = misturarCor(comAlfa(t.onSurface, 225), 0xFF10131A, onV);
        int bg = misturarCor(t.dark ? 0xFF262B38 : 0xFFE6EAF2, onColor, onV);
        desenharAtalho(tela, glyph, cx, cy, fg, bg);
        int textX = x + 50;
        tela.drawString(Fonts.bold(), encurtar(rotulo, w - 56), textX, cy - 9, t.onSurface, false);  // nome bold
        escrever(tela, on ? "On" : "Off", textX, cy + 3, comAlfa(t.onSurface, 160));                // estado
    }

    /** Interpola cada canal (alfa incluso) entre duas cores. */
    private static int misturarCor(int from, int to, float t) {
        float f = Motion.clamp(t);
        int saida = 0;
        // Shifts 0, 8, 16 and 24 cover blue, green, red and alpha. >>> keeps the alpha byte from
        // sign-extending. For example, blending 0xFF000000 into 0x00000000 at t = 0.5 gives an
        // alpha of round(127.5) = 128.
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = from >>> shift & 0xFF, b = to >>> shift & 0xFF;
            saida |= Math.round(a + (b - a) * f) << shift;
        }
        return saida;
    }

    /** Ícones desenhados dos atalhos. */
    private void desenharAtalho(GuiGraphics g, int id, int cx, int cy, int fg, int bg) {
        switch (id) {
            case 0 -> { // crescente (DND)
                disco(g, cx, cy, 7, fg);
                // The crescent is made by drawing a background-colored disc offset up and to the
                // right over the foreground disc. The order matters.
                disco(g, cx + 4, cy - 3, 6, bg);
            }
            case 1 -> { // pilha (economia de bateria)
                g.fill(cx - 8, cy - 5, cx + 6, cy + 6, fg);
                // The inner background fill hollows out the battery body, and the fills after it
                // draw the bolt on top.
                g.fill(cx - 7, cy - 4, cx + 5, cy + 5, bg);
                g.fill(cx + 6, cy - 2, cx + 8, cy + 3, fg);
                g.fill(cx - 1, cy - 4, cx + 3, cy, fg);
                g.fill(cx - 4, cy, cx + 2, cy + 1, fg);
                g.fill(cx - 3, cy + 1, cx + 1, cy + 5, fg);
            }
            case 2 -> { // avião (modo avião)
                g.fill(cx - 1, cy - 9, cx + 2, cy + 7, fg); // fuselagem fina
                for (int i = 0; i < 6; i++) {
                    g.fill(cx - 2 - i, cy - 3 + i, cx + 3 + i, cy - 2 + i, fg); // asas
                }
                for (int i = 0; i < 3; i++) {
                    g.fill(cx - 1 - i, cy + 4 + i, cx + 2 + i, cy + 5 + i, fg); // cauda
                }
            }
            // Any id other than 0..2 falls through to the flashlight icon.
            default -> desenharLanterna(g, cx, cy - 1, fg); // 3: lanterna
        }
    }

    private void pintarRegua(GuiGraphics tela, int x, int y, int w, int h, String rotulo, String valor,
                             float frac, int cor) {
        DeviceTheme t = tema();
        float f = Mth.clamp(frac, 0f, 1f);
        // Capsule track + fill.
        painel(tela, x, y, w, h, h / 2, vidro(26), 0);
        // Fill width is rounded from the clamped fraction, e.g. w = 120 and frac 0.4 gives 48 px.
        int fillW = Math.round(w * f);
        // The fill is only drawn once it is wider than the capsule height; a narrower rounded
        // capsule would render wrongly, so small fractions show just the track.
        if (fillW > h) {
            painel(tela, x, y, fillW, h, h / 2, comAlfa(cor, 205), 0);
        }
        // Knob at the fill edge.
        int knobX = x + Mth.clamp(fillW, h / 2 + 3, w - h / 2 - 3);
        disco(tela, knobX, y + h / 2, h / 2 - 5, t.dark ? 0xFFFFFFFF : 0xFF2A3341);
        int txt = t.dark ? 0xFFFFFFFF : 0xFF0B1220;
        tela.drawString(Fonts.bold(), rotulo, x + h + 6, y + (h - 8) / 2, txt, false);
        textoADireita(tela, valor, x + w - h - 6, y + (h - 8) / 2, comAlfa(txt, 205));
    }

    // ---------- Recents ----------

    private void pintarRecentes(GuiGraphics tela, int mx, int my) {
        DeviceTheme t = tema();
        RecentsGeom rg = medidasRecentes();

        // Dim the screen below the status bar.
        tela.fill(telaX(), telaY() + 22, telaX() + telaW(), telaY() + telaH(),
            t.dark ? comAlfa(0xFF02030A, 215) : comAlfa(0xFFF7F9FC, 232));
        textoEscalado(tela, Fonts.bold(), "Recent apps", rg.x(), rg.y() + 4, 1.5f, t.onSurface);

        // "Close all" pill; its tint warms on hover.
        float hotClose = quantoAceso(luzRecentes, 5,
            dentro(mx, my, rg.closeX(), rg.closeY(), rg.closeW(), rg.closeH()));
        painel(tela, rg.closeX(), rg.closeY(), rg.closeW(), rg.closeH(), rg.closeH() / 2,
            vidro(Math.round(34 + 28 * hotClose)), 0);
        textoNoMeio(tela, "Close all", rg.closeX(), rg.closeY() + (rg.closeH() - 8) / 2, rg.closeW(), t.onSurface);

        if (trilhaRecentes.isEmpty()) {
            painel(tela, rg.x(), rg.listY(), rg.w(), 92, 14, vidro(24), 0);
            appIcon(tela, "Settings", rg.x() + rg.w() / 2 - 14, rg.listY() + 16, 28);
            textoNoMeio(tela, "No recent apps", rg.x(), rg.listY() + 54, rg.w(), t.onSurface);
            textoNoMeio(tela, "Apps you open will appear here", rg.x(), rg.listY() + 68, rg.w(), comAlfa(t.onSurface, 165));
            return;
        }

        int cardY = rg.listY();
        long since = cascataRecentes.elapsedMs();
        // At most five cards are drawn, matching the five card slots (0–4) in luzRecentes; index 5
        // there belongs to the Close-all pill.
        for (int i = 0; i < trilhaRecentes.size() && i < MAX_RECENTES; i++) {
            int aplic = trilhaRecentes.get(i);
            // Out-of-range entries in the recents trail are skipped, but they still do not advance
            // cardY, so later cards close the gap.
            if (aplic < 0 || aplic >= LANCADOR.length) continue;
            // Each card starts 30 ms after the previous one and takes 220 ms; card 2 begins at 60
            // ms and settles at 280 ms. With reduced motion or an unstarted timer every card is
            // fully shown at once.
            float e = cascataRecentes.started() && !Motion.reduced()
                ? Motion.OUT_CUBIC.apply(Motion.clamp((since - i * 30L) / 220f)) : 1f;
            // Cards rise into place from up to 18 px below: at e = 0.5 the card is drawn 9 px
            // lower than its slot.
            int cy = cardY + Math.round((1f - e) * 18f);
            float hv = quantoAceso(luzRecentes, i, dentro(mx, my, rg.x(), cardY, rg.w(), rg.cardH()));
            // Effectively-final copy of the launcher index so the lambda below can capture it.
            int appIdx2 = aplic;
            // Cards that have barely begun their entrance are skipped entirely rather than drawn
            // at near-zero alpha.
            if (e > 0.002f) {
                alphaBlock(tela, e, () -> {
                    // Card panel, slim accent edge, app icon, title + subtitle.
                    // Hover warms the tint and brightens the edge.
                    painel(tela, rg.x(), cy, rg.w(), rg.cardH(), 14, vidro(Math.round(30 + 28 * hv)), 0);
                    painel(tela, rg.x(), cy + 14, 4, rg.cardH() - 28, 2,
                        comAlfa(t.appAccent(appIdx2), Math.round(215 + 40 * hv)), 0);
                    appIcon(tela, LANCADOR[appIdx2], rg.x() + 12, cy + (rg.cardH() - 48) / 2, 48);
                    textoEscalado(tela, Fonts.bold(), AppIds.label(LANCADOR[appIdx2]), rg.x() + 72, cy + 18, 1.2f, t.onSurface);
                    escrever(tela, abertoHa(appIdx2), rg.x() + 72, cy + 38, comAlfa(t.onSurface, 175));
                    chevronDireita(tela, rg.x() + rg.w() - 18, cy + rg.cardH() / 2,
                        comAlfa(t.onSurface, Math.round(110 + 90 * hv)));
                });
            }
            cardY += rg.cardH() + rg.gap();
        }
    }

    private record RecentsGeom(int x, int y, int w, int cardH, int gap, int listY,
                               int closeX, int closeY, int closeW, int closeH) {}

    private RecentsGeom medidasRecentes() {
        int x = utilX(), y = utilY(), w = utilW();
        int closeW = font.width("Close all") + 26;
        return new RecentsGeom(x, y, w, 64, 8, y + 44,
            x + w - closeW, y + 1, closeW, 22);
    }

    /** Human "opened" recency for a recent-card subtitle. */
    private String abertoHa(int aplic) {
        Long ms = abertoAsMs.get(aplic);
        // An app with no recorded open time reads as freshly opened.
        if (ms == null) return "just now";
        // Clock skew or a future timestamp clamps to zero, so the subtitle never shows a negative
        // age. Example: 5,400,000 ms elapsed gives 90 min, shown as "1 hr ago" because hours are
        // truncated.
        long min = Math.max(0, System.currentTimeMillis() - ms) / 60000L;
        if (min < 1) return "just now";
        if (min < 60) return min + " min ago";
        return (min / 60) + " hr ago";
    }

    // ---------- "Today" home page ----------

    private final Motion.Timer animHoje = new Motion.Timer();
    private long animHojeMs = 0L;

    // ---------- Call screens ----------

    private static final int CALL_BG_TOP = 0xFF161E2B;    // gradient top
    private static final int CALL_BG_BOTTOM = 0xFF070A10; // gradient bottom
    private static final int CALL_GREEN = 0xFF22C55E;
    private static final int CALL_RED = 0xFFEF4444;
    private static final int CALL_TEXT = 0xFFF5F7FB;
    private static final int CALL_MUTED = 0xFFA3ACBC;
    private static final int CALL_BTN = 0xFF283041;       // dark button
    /** How long the "Call Ended" card stays on screen. */
    private static final long CALL_ENDED_CARD_MS = 2000L;
    private static final long CALL_CONTROLS_IDLE_MS = 3000L;


    private static final long CALL_FRAME_PERIOD_MS = 200L; // ~5 FPS
    private static final int CALL_FRAME_SIZE = 176;




    /** How long an alert popup stays up. */
    private static final long MS_AVISO = 2600L;

    private double rolagemAcumX;
    private double rolagemAcumY;
    private boolean rolagemUsada;
    private int destaqueEmCache;
    private static final int TINTA_PAPEL = 0xFFF7F9FC;

    private void pintarPaginaHoje(GuiGraphics tela, int x, int y, int w) {
        // Restart the ring animation when the page is drawn again after a
        // pause of more than 200 ms.
        long nowMs = Motion.now();
        // A gap over 200 ms means the page was not drawn on the previous frames, so the ring
        // animation replays on return instead of staying finished.
        if (nowMs - animHojeMs > 200L) animHoje.start();
        animHojeMs = nowMs;

        medidasHome();
        // Title + date.
        textoEscalado(tela, Fonts.bold(), "Today", x + 4, y - 2, 1.6f, TINTA_PAPEL);
        LocalDateTime agora = LocalDateTime.now();
        String dateStr = FMT_DIA_LONGO.format(agora);
        // The formatter's day name may start lower-case for the chosen locale, so only the first
        // character is upper-cased. The empty check avoids charAt(0) on an empty string.
        if (!dateStr.isEmpty()) dateStr = java.lang.Character.toUpperCase(dateStr.charAt(0)) + dateStr.substring(1);
        textoADireita(tela, dateStr, x + w - 4, y + 4, comAlfa(TINTA_PAPEL, 185));

        int cardY = y + 24;
        int half = (w - 8) / 2;
        // Unread count ring.
        painel(tela, x, cardY, half, 60, 14, comAlfa(0xFFFFFFFF, 34), 0);
        // Unread count is the sum of the badge counts for launcher indices 1 and 3.
        int unread = contagemDoSelo(1) + contagemDoSelo(3);
        tela.drawString(Fonts.bold(), "Unread", x + 12, cardY + 8, TINTA_PAPEL, false);
        float ringE = animHoje.t(600L, Motion.OUT_CUBIC);
        anelDeNaoLidas(tela, x + 24, cardY + 36, 16, 5, unread, ringE);
        textoEscalado(tela, Fonts.bold(), String.valueOf(unread), x + 46, cardY + 24, 1.6f, TINTA_PAPEL);
        escrever(tela, unread == 0 ? "All caught up" : unread == 1 ? "message" : "messages", x + 46, cardY + 44, comAlfa(TINTA_PAPEL, 185));
        // Connection.
        int rx = x + half + 8;
        painel(tela, rx, cardY, half, 60, 14, comAlfa(0xFFFFFFFF, 34), 0);
        boolean online = estado != null && estado.online();
        boolean voice = chamada != null && chamada.voiceAvailable();
        tela.drawString(Fonts.bold(), "Connection", rx + 12, cardY + 8, TINTA_PAPEL, false);
        disco(tela, rx + 16, cardY + 30, 4, online ? 0xFF22C55E : 0xFFFB923C);
        escrever(tela, encurtar(online ? "Synced" : "Syncing\u2026", half - 34), rx + 26, cardY + 26, TINTA_PAPEL);
        disco(tela, rx + 16, cardY + 46, 4, voice ? 0xFF22C55E : comAlfa(TINTA_PAPEL, 90));
        escrever(tela, encurtar(voice ? "Voice available" : "No voice", half - 34), rx + 26, cardY + 42, comAlfa(TINTA_PAPEL, voice ? 235 : 175));

        // Online now.
        int quantosOnline = 0;
        List<String> nomesOnline = new ArrayList<>();
        if (estado != null && estado.contacts() != null) {
            for (ContactView c : estado.contacts()) {
                if (c.online()) {
                    quantosOnline++;
                    // Only the first four online contacts get name chips; quantosOnline still
                    // counts all of them.
                    if (nomesOnline.size() < 4)
                        nomesOnline.add(c.customName() != null && !c.customName().isBlank() ? c.customName() : c.number());
                }
            }
        }
        int y2 = cardY + 68;
        painel(tela, x, y2, w, 44, 14, comAlfa(0xFFFFFFFF, 30), 0);
        tela.drawString(Fonts.bold(), "Online now", x + 12, y2 + 8, TINTA_PAPEL, false);
        textoADireita(tela, quantosOnline + (quantosOnline == 1 ? " contact" : " contacts"), x + w - 12, y2 + 8, comAlfa(TINTA_PAPEL, 185));
        if (!nomesOnline.isEmpty()) {
            int cx = x + 12;
            for (String n : nomesOnline) {
                int cw = font.width(n) + 18;
                // Chips stop at the first one that would overflow the card's right edge, even if a
                // later shorter name would fit.
                if (cx + cw > x + w - 8) break;
                painel(tela, cx, y2 + 22, cw, 14, 7, comAlfa(0xFF22C55E, 60), 0);
                disco(tela, cx + 7, y2 + 29, 2, 0xFF22C55E);
                escrever(tela, n, cx + 13, y2 + 25, TINTA_PAPEL);
                cx += cw + 6;
            }
        } else {
            escrever(tela, "No contacts online", x + 12, y2 + 26, comAlfa(TINTA_PAPEL, 180));
        }

        // First note.
        int y3 = y2 + 52;
        if (estado != null && estado.notes() != null && !estado.notes().notes().isEmpty()) {
            NoteEntry firstNote = estado.notes().notes().get(0);
            String titulo = firstNote.title() != null && !firstNote.title().isBlank() ? firstNote.title() : "(untitled note)";
            String preview = firstNote.body() == null ? "" : firstNote.body().replace('\n', ' ');
            painel(tela, x, y3, w, 40, 14, comAlfa(0xFFFFFFFF, 30), 0);
            appIcon(tela, "Notes", x + 10, y3 + 10, 20);
            tela.drawString(Fonts.bold(), encurtar(titulo, w - 50), x + 38, y3 + 8, TINTA_PAPEL, false);
            escrever(tela, encurtar(preview, w - 50), x + 38, y3 + 22, comAlfa(TINTA_PAPEL, 180));
            y3 += 48;
        }

        // Notification shade below Today's summary, when there is room for it.
        int[] lista = listaDeHoje(y);
        // The shade needs more than 60 px of height to be worth drawing; below that it is omitted.
        if (lista[1] > 60) {
            NotificationShade.render(contexto(tela), x, lista[0], w, lista[1], -1, -1,
                true);
        }
    }

    /** The notification list on Today: {top y, available height}. */
    private int[] listaDeHoje(int y) {
        // Mirrors the fixed layout in pintarPaginaHoje: 24 for the title row, 68 for the
        // unread/connection cards, 52 for Online now, plus 48 when the first-note card is shown.
        // Changing any of those heights there must be matched here.
        int y3 = y + 24 + 68 + 52;
        if (estado != null && estado.notes() != null && !estado.notes().notes().isEmpty())
            y3 += 48;
        // Second element is the height left above the page indicator with 10 px margin; it can be
        // zero or negative on short screens.
        return new int[]{y3, medidasHome().pageIndY - 10 - y3};
    }

    /** Full-screen opened app, under an accent title strip. */
    private void pintarApp(GuiGraphics tela, int mx, int my, float parcial) {
        DeviceTheme t = tema();
        int x = utilX(), y = utilY(), w = utilW(), h = utilH() - 18;
        // One gentle entrance: the surface settles up a few px.
        int lift = Math.round(6f * (1f - animEntraApp.t(220L, Motion.OUT_CUBIC)));
        painel(tela, x, y + lift, w, h - lift, 13, comAlfa(t.surfaceAlt, 228),
            comAlfa(t.appAccent(appAberto), 140));

        // Accent strip with the app's icon and name.
        int alturaBarraApp = 18;
        int corDoApp = t.appAccent(appAberto);
        tela.fill(x + 1, y + lift + 1, x + w - 1, y + lift + alturaBarraApp, comAlfa(corDoApp, 220));
        // appAberto must be a valid launcher index here; with the -1 "none open" value this
        // indexing would throw.
        appIcon(tela, LANCADOR[appAberto], x + 8, y + 8 + lift, 18);
        escrever(tela, AppIds.label(LANCADOR[appAberto]), x + 30, y + 10 + lift, t.onPrimary);

        DeviceApp aplic = instanciasApp[appAberto];
        // A null instance means the app could not be created, so a fallback message is drawn in
        // place of the app body.
        if (aplic != null) {
            AppContext contexto = contexto(tela);
            aplic.render(contexto, mx, my, parcial);
        } else {
            int yDeslocado = y + lift;
            escrever(tela, "This app failed to open.", x + 10, yDeslocado + 34, t.onSurfaceVariant);
            escrever(tela, "Go back home and try again.", x + 10, yDeslocado + 50, t.appAccent(2));
        }
    }

    public boolean callFullscreen() {
        CallView visao = chamada;
        if (visao == null || !visao.inCall()) return false;
        // A ringing call is always full-screen; minimising only applies once the call is active.
        if ("ringing".equalsIgnoreCase(visao.state())) return true;
        return "active".equalsIgnoreCase(visao.state()) && !chamadaEncolhida;
    }

    /** Whether the video call view is shown for the active call. */
    private boolean videoNaTela() {
        CallView visao = chamada;
        if (visao == null || !"active".equalsIgnoreCase(visao.state())) return false;
        // The video view is suppressed while the user's close mark matches this call's id; a new
        // call id therefore resets it.
        return VideoRegras.mostrarVideo(
            Objects.equals(visao.callId(), videoFechadoNaChamada),
            DeviceClient.isVideoSharingActive(),
            outroComVideo());
    }

    /**
     * True when the other party has their video on, or a camera frame from
     * them has been received.
     */
    private boolean outroComVideo() {
        CallParticipant other = quemEstaLigando();
        if (other == null) return false;
        if (other.videoOn()) return true;
        String f = DeviceClient.remoteCameraFrame(other.playerId());
        // An empty frame is treated as no video, since ligarMinhaCamera sends an empty frame to
        // clear the camera.
        return f != null && !f.isEmpty();
    }

    /**
     * Turns my camera on or off. Turning it off sends an empty frame during a
     * call; turning it on re-opens the video view and un-minimises the call.
     */
    private void ligarMinhaCamera(boolean ligar) {
        DeviceClient.setVideoSharingActive(ligar);
        if (!ligar) {
            // Clear my frame so nothing of it lingers.
            if (chamada != null && chamada.inCall()) {
                // The empty frame goes out only during a call; outside a call there is no call id
                // to address it to.
                DeviceClient.sendCameraFrame(dono, chamada.callId(), "");
            }
        } else {
            // Clear the closed-video mark and un-minimise the call.
            videoFechadoNaChamada = null;
            chamadaEncolhida = false;
        }
    }

    /** Draws whichever call surface is up. */
    private void pintarCamadaChamada(GuiGraphics tela) {
        CallView visao = chamada;
        // With no call in progress the ended-call card is drawn; it stays for CALL_ENDED_CARD_MS.
        if (visao == null || !visao.inCall()) {
            pintarCartaoDeEncerrada(tela);
            return;
        }
        // A call to ME is checked before the generic "ringing" state, since
        // an incoming ring is also state="ringing".
        if (estaTocandoPraMim()) {
            pintarChamandoVoce(tela);
            return;
        }
        // Our own outgoing ring.
        if ("ringing".equalsIgnoreCase(visao.state())) {
            pintarChamandoAlguem(tela);
            return;
        }
        if ("active".equalsIgnoreCase(visao.state())) {
            // Minimised strip, video view, or the audio call screen.
            if (chamadaEncolhida) {
                pintarFaixaDaChamada(tela);
            } else if (videoNaTela()) {
                pintarVideoChamada(tela);
            } else {
                pintarChamadaAtiva(tela);
            }
        }
    }

    /** Vertical gradient background with a glow that grows in on entrance. */
    private void fundoDaChamada(GuiGraphics tela, int glow) {
        int sx = telaX(), sy = telaY(), sw = telaW(), sh = telaH();
        int recorte = 3;
        // The gradient is drawn in 3 px bands; the last band is clipped to the screen bottom so it
        // never spills past sh.
        for (int i = 0; i < sh; i += recorte) {
            tela.fill(sx, sy + i, sx + sw, Math.min(sy + sh, sy + i + recorte),
                misturarCor(CALL_BG_TOP, CALL_BG_BOTTOM, (float) i / sh));
        }
        // Layered faint discs form the glow; they grow with the entrance animation.
        float e = animEntraChamada.t(600L, Motion.OUT_CUBIC);
        // Nine faint discs with radii 96 down to 32, each scaled by the entrance progress e; their
        // overlapping alpha builds the glow toward the centre.
        for (int r = 96; r > 24; r -= 8) {
            disco(tela, sx + sw / 2, sy + 150, Math.round(r * e), comAlfa(glow, 6));
        }
    }

    /** Sampled colour of the call background at screen-y. */
    private int corDoFundoEm(int y) {
        // Matches the band gradient so the avatar disc blends with the background behind it; y
        // above or below the screen clamps to the end colours.
        return misturarCor(CALL_BG_TOP, CALL_BG_BOTTOM, Motion.clamp((y - telaY()) / (float) telaH()));
    }

    /** Resolves a synced contact photo for a caller id (null when unknown/no photo). */
    private String fotoDoContato(UUID id) {
        if (id == null || estado == null || estado.contacts() == null) return null;
        for (ContactView c : estado.contacts()) {
            if (c.contactId() != null && c.contactId().equals(id)) return c.photo();
        }
        return null;
    }

    /**
     * Avatar for the call screens: a disc in the background colour, a 2px
     * ring, and pulsing halos whose strength follows {@code energy} (0…1).
     */
    private void avatarDaChamada(GuiGraphics tela, CallParticipant p, String nome,
                                  int cx, int cy, int size, int ringColor, float energy) {
        int bg = corDoFundoEm(cy);
        int halo = Math.round(size * 0.72f);
        if (energy > 0.01f && !Motion.reduced()) {
            // Three halos share one 1.8 s cycle, offset by a third each; each grows 26 px outward
            // while fading, and halos under alpha 5 are skipped.
            float fase = (Motion.now() % 1800) / 1800f;
            for (int k = 0; k < 3; k++) {
                float t = (fase + k / 3f) % 1f;
                int r = Math.round(halo + 4 + t * 26f);
                int a = Math.round(110f * (1f - t) * energy);
                if (a > 4) aro(tela, cx, cy, r, 2, comAlfa(ringColor, a));
            }
        }
        disco(tela, cx, cy, halo, bg);
        // The ring is bright only when energy is above one half, otherwise dimmed.
        aro(tela, cx, cy, halo, 2, comAlfa(ringColor, energy > 0.5f ? 230 : 110));
        UUID id = p == null ? null : p.playerId();
        Avatars.draw(contexto(tela), id, nome, fotoDoContato(id),
            cx - size / 2, cy - size / 2, size, bg);
    }

    /** Centre x of the i-th button in a centred row of n circles. */
    private int centroDoBotao(int n, int i, int d, int gap) {
        // Total row width for n buttons of diameter d; e.g. n = 3, d = 48, gap = 24 gives 192 px,
        // and button i = 1 is centred on the screen.
        int total = n * d + (n - 1) * gap;
        return telaX() + (telaW() - total) / 2 + i * (d + gap) + d / 2;
    }

    /**
     * A round call button: filled circle that grows 2px on hover, a glyph
     * and an optional caption.
     */
    private void botaoRedondo(GuiGraphics tela, int cx, int cy, int d, int bg, int fg,
                               int glyph, String rotulo, Motion.Value hover, int mx, int my) {
        // The hover hit area is 4 px larger than the drawn radius to make the round buttons easier
        // to hit.
        hover.set(dentroDoCirculo(mx, my, cx, cy, d / 2 + 4) ? 1f : 0f);
        int r = d / 2 + Math.round(2f * hover.get());
        disco(tela, cx, cy, r, bg);
        simboloDaChamada(tela, glyph, cx, cy, fg);
        if (rotulo != null && !rotulo.isEmpty()) {
            // The caption is centred in a fixed 60 px box under the button, so longer captions are
            // not given more width.
            textoNoMeio(tela, rotulo, cx - 30, cy + d / 2 + 7, 60, CALL_MUTED);
        }
    }

    /** Pixel-art glyphs for the call buttons, picked by id; ids 1 and 3 add a strike-through. */
    protected static void simboloDaChamada(GuiGraphics g, int id, int cx, int cy, int cor) {
        switch (id) {
            case 0, 1 -> {                                   // microphone
                g.fill(cx - 2, cy - 7, cx + 3, cy + 2, cor);
                g.fill(cx - 5, cy - 1, cx - 4, cy + 2, cor); // stand curve
                g.fill(cx + 4, cy - 1, cx + 5, cy + 2, cor);
                g.fill(cx - 5, cy + 2, cx + 5, cy + 3, cor);
                g.fill(cx - 1, cy + 3, cx + 1, cy + 6, cor); // stem
                g.fill(cx - 4, cy + 6, cx + 4, cy + 7, cor); // base
                if (id == 1) riscoDiagonal(g, cx, cy, cor);
            }
            case 2, 3 -> {
                g.fill(cx - 8, cy - 4, cx + 1, cy + 5, cor);
                for (int i = 0; i < 4; i++) {
                    g.fill(cx + 1 + i, cy - 1 - i, cx + 2 + i, cy + 2 + i, cor);
                }
                if (id == 3) riscoDiagonal(g, cx, cy, cor);
            }
            case 4 -> {
                g.fill(cx - 7, cy - 2, cx - 3, cy + 3, cor);
                for (int i = 0; i < 5; i++) {
                    g.fill(cx - 3 + i, cy - 2 - i, cx - 2 + i, cy + 3 + i, cor);
                }
                g.fill(cx + 4, cy - 2, cx + 5, cy + 3, cor);
                g.fill(cx + 6, cy - 4, cx + 7, cy + 5, cor);
            }
            case 5 -> {                                      // bar with raised ends
                g.fill(cx - 8, cy - 1, cx + 8, cy + 3, cor);
                g.fill(cx - 8, cy - 4, cx - 4, cy, cor);
                g.fill(cx + 4, cy - 4, cx + 8, cy, cor);
            }
            case 6 -> {                                      // chevron
                for (int i = 0; i < 5; i++) {
                    g.fill(cx - 6 + i, cy - 3 + i, cx - 4 + i, cy - 1 + i, cor);
                    g.fill(cx + 4 - i, cy - 3 + i, cx + 6 - i, cy - 1 + i, cor);
                }
            }
            default -> {
                g.fill(cx - 8, cy + 2, cx - 3, cy + 7, cor);
                g.fill(cx + 3, cy - 7, cx + 8, cy - 2, cor);
                for (int i = 0; i < 7; i++) {
                    g.fill(cx - 5 + i, cy + 3 - i, cx - 2 + i, cy + 6 - i, cor);
                }
            }
        }
    }

    /** The "struck-through" diagonal shared by the struck-out glyphs. */
    private static void riscoDiagonal(GuiGraphics g, int cx, int cy, int cor) {
        // Draws 2×2 steps from (-8,-8) to (+8,+8) relative to the centre, a diagonal about 18 px
        // long across the glyph.
        for (int i = -8; i <= 8; i++) g.fill(cx + i, cy + i, cx + i + 2, cy + i + 2, cor);
    }

    /**
     * The remote party's label: the call title when there is no participant,
     * else the contact's custom name when set, else the participant's name.
     */
    private String nomeNaChamada(CallParticipant p) {
        // With no participant the call's own title is used, or "?" when there is no call at all.
        if (p == null) return chamada == null ? "?" : chamada.title();
        if (estado != null && estado.contacts() != null) {
            for (ContactView c : estado.contacts()) {
                // Only a non-blank custom name for a contact whose id matches the participant's
                // player id replaces the participant's own name.
                if (c.contactId() != null && c.contactId().equals(p.playerId())
                    && c.customName() != null && !c.customName().isBlank()) {
                    return c.customName();
                }
            }
        }
        return p.name();
    }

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
		fundoDaChamada(tela, CALL_GREEN);

		CallParticipant caller = quemEstaLigando();
		String nome = nomeNaChamada(caller);

		boolean vídeo = chamadaComVideo();
		textoNoMeio(tela, encurtar((vídeo ? "Video call from " : "Voice call from ") + nome, w - 24), x, y + 44, w, CALL_MUTED);
		avatarDaChamada(tela, caller, nome, x + w / 2, y + 150, 92, CALL_GREEN, 1f);
		// Scaled text is 1.7 times the font width, so half of it is width * 17 / 20. For example,
		// a 40 px name shifts left by 34 to be centred.
		textoEscalado(tela, Fonts.bold(), nome, x + w / 2 - font.width(nome) * 17 / 20, y + 214, 1.7f, CALL_TEXT);
		textoNoMeio(tela, caller == null ? "" : Numbers.formatar(caller.number()),
				x, y + 240, w, CALL_MUTED);
		avisoDeVoz(tela, y + 262);

		float op = animEntraChamada.t(320, Motion.OUT_BACK);
		// OUT_BACK overshoots past 1, so the discs grow slightly larger than 52 before settling.
		int d = Math.round(52 * op);
		// answer: green circle, phone white above. decline: red circle, X.
		int cy = y + h - 96, ax = x + w / 2 - 58, rx = x + w / 2 + 58;
		disco(tela, ax, cy, d / 2, CALL_GREEN);
		simboloDaChamada(tela, 7, ax, cy, 0xFFFFFFFF);
		textoNoMeio(tela, "Answer", ax - 40, cy + 34, 80, CALL_TEXT);
		disco(tela, rx, cy, d / 2, CALL_RED);
		simboloDaChamada(tela, 5, rx, cy, 0xFFFFFFFF);
		textoNoMeio(tela, "Decline", rx - 40, cy + 34, 80, CALL_TEXT);
	}

	/** Tu ligaste: esperando o outro atender, com os controles da chamada. */
	private void pintarChamandoAlguem(GuiGraphics tela) {
		int x = telaX(), y = telaY(), w = telaW(), h = telaH();
		int destaque = tema().accent;  // cor de destaque do tema
		fundoDaChamada(tela, destaque);

		CallParticipant other = quemEstaLigando();  // o "outro lado" (na chamada 1→1)
		String nome = nomeNaChamada(other);
		boolean vídeo = chamadaComVideo();
		textoNoMeio(tela, vídeo ? "Video call" : "Voice call", x, y + 44, w, CALL_MUTED);
		avatarDaChamada(tela, other, nome, x + w / 2, y + 150, 92, destaque, 1f);
		textoEscalado(tela, Fonts.bold(), nome, x + w / 2 - font.width(nome) * 17 / 20, y + 214, 1.7f, CALL_TEXT);
		// "Calling..." com os pontinhos animando.
		int dots = (int) ((Motion.now() / 420L) % 4);
		// dots steps through 0 to 3 every 420 ms, a full cycle of 1680 ms. It goes from "Calling"
		// to "Calling...".
		textoNoMeio(tela, "Calling" + "...".substring(0, Math.min(3, dots)), x, y + 240, w, CALL_MUTED);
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

		textoNoMeio(tela, relogioDaChamada(DeviceClient.callElapsedMs()), x, y + 44, w, CALL_MUTED);
		avatarDaChamada(tela, other, nome, x + w / 2, y + 150, 92,
				otherSpeaking ? CALL_GREEN : destaque, otherSpeaking ? 1f : 0f);
		textoEscalado(tela, Fonts.bold(), nome, x + w / 2 - font.width(nome) * 17 / 20, y + 214, 1.7f, CALL_TEXT);

		// Status da chamada.
		String status = chamada.selfMuted() ? "Mic off"
				: otherSpeaking ? "Speaking" : iSpeak ? "Speaking (you)" : "Connected";
		int statusColor = chamada.selfMuted() ? CALL_RED : (otherSpeaking || iSpeak) ? CALL_GREEN : CALL_MUTED;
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
		botaoRedondo(tela, centroDoBotao(4, 0, d, gap), cy, d, mudo ? CALL_RED : CALL_BTN,
				0xFFFFFFFF, mudo ? 1 : 0, mudo ? "Unmute" : "Mute", luzBotaoChamada[0], mx, my);
		botaoRedondo(tela, centroDoBotao(4, 1, d, gap), cy, d, vivaVoz ? comAlfa(0xFFFFFFFF, 220) : CALL_BTN,
				vivaVoz ? 0xFF111827 : 0xFFFFFFFF, 4, "Speaker", luzBotaoChamada[1], mx, my);
		botaoRedondo(tela, centroDoBotao(4, 2, d, gap), cy, d, còmera ? CALL_GREEN : CALL_BTN,
				0xFFFFFFFF, còmera ? 2 : 3, còmera ? "Camera" : "Video", luzBotaoChamada[2], mx, my);
		botaoRedondo(tela, centroDoBotao(4, 3, d, gap), cy, d, CALL_RED,
				0xFFFFFFFF, 5, outgoing ? "Cancel" : "End", luzBotaoChamada[3], mx, my);
		if (!outgoing) {
			// botão de encolher a chamada para a faixa fina
			int cx = telaX() + telaW() / 2;
			// The shrink button sits 62 px above the row with a 30 px diameter. The click test
			// uses a radius of 19.
			botaoRedondo(tela, cx, cy - 62, 30, comAlfa(0xFFFFFFFF, 26), CALL_TEXT, 6, "", luzBotaoChamada[4], mx, my);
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
			textoNoMeio(tela, encurtar("Camera off · " + nome, w - 24), x, y + h / 2 + 30, w, CALL_MUTED);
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
			escrever(tela, encurtar(nome, w - 96), x + 12, y + 7, CALL_TEXT);
			textoADireita(tela, relogioDaChamada(DeviceClient.callElapsedMs()), x + w - 12, y + 7, CALL_TEXT);
			escrever(tela, "Video", x + 12, y + 17, CALL_MUTED);
			String q = fpsDoOutro <= 0 ? "connecting" : fpsDoOutro + " fps";
			// Below 3 fps the counter is drawn in orange, otherwise in green. Zero or less reads
			// "connecting".
			textoADireita(tela, q, x + w - 12, y + 17, comAlfa(fpsDoOutro >= 3 ? CALL_GREEN : 0xFFFB923C, 200));

			// barra de baixo: mudo · câmera · encolher · encerrar
			int barY = y + h - 62;
			tela.fill(x, barY, x + w, y + h, 0xAA000000);
			int d = 38, gap = 14, cy = barY + 26;
			boolean mudo = chamada.selfMuted();
			boolean cam = DeviceClient.isVideoSharingActive();
			int mx = cursorX, my = cursorY;
			botaoRedondo(tela, centroDoBotao(4, 0, d, gap), cy, d, mudo ? CALL_RED : CALL_BTN,
					0xFFFFFFFF, mudo ? 1 : 0, "", luzBotaoChamada[0], mx, my);
			botaoRedondo(tela, centroDoBotao(4, 1, d, gap), cy, d, cam ? CALL_GREEN : CALL_BTN,
					0xFFFFFFFF, cam ? 2 : 3, "", luzBotaoChamada[1], mx, my);
			botaoRedondo(tela, centroDoBotao(4, 2, d, gap), cy, d, comAlfa(0xFFFFFFFF, 26),
					CALL_TEXT, 6, "", luzBotaoChamada[2], mx, my);
			botaoRedondo(tela, centroDoBotao(4, 3, d, gap), cy, d, CALL_RED,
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
			textoNoMeio(tela, "Camera", px, py + ph / 2 - 9, pw, CALL_MUTED);
			textoNoMeio(tela, "off", px, py + ph / 2 + 1, pw, CALL_MUTED);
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
			textoNoMeio(tela, "Starting…", px, py + ph / 2 - 4, pw, CALL_MUTED);
		}
		fimDoRecorte(tela);
		arredondarCantos(tela, px, py, pw, ph, 10, 0xFF05070B);
		// etiqueta "You"
		tela.fill(px + 4, py + ph - 13, px + 4 + font.width("You") + 8, py + ph - 3, 0x99000000);
		escrever(tela, "You", px + 8, py + ph - 12, CALL_TEXT);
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
		if (idle < CALL_CONTROLS_IDLE_MS) return 1f;
		if (Motion.reduced()) return 0f;
		// The fade lasts 320 ms after the 3 s hold. At idle 3160 ms the opacity is 0.5, and from
		// 3320 ms it is 0.
		return 1f - Motion.clamp((idle - CALL_CONTROLS_IDLE_MS) / 320f);
	}

	/**
	 * Faixa fina da chamada encolhida: avatar + nome + relogio à direita + botão vermelho de encerrar.
	 */
	private void pintarFaixaDaChamada(GuiGraphics tela) {
		int x = utilX(), w = utilW(), y = utilY() - 4;
		CallParticipant other = quemEstaLigando();
		String nome = nomeNaChamada(other);
		boolean mudo = chamada.selfMuted();

		capsula(tela, x, y, w, 26, comAlfa(mudo ? CALL_RED : CALL_GREEN, 210));

		Avatars.draw(contexto(tela), other == null ? null : other.playerId(), nome,
				fotoDoContato(other == null ? null : other.playerId()), x + 4, y + 4, 18, 0);
		// Flush the avatar before painting the rounded corners so the corners end up on top of it.
		tela.flush();
		arredondarCantos(tela, x + 4, y + 4, 18, 18, 9,
				comAlfa(mudo ? CALL_RED : CALL_GREEN, 210));

		String texto = (mudo ? "Muted · " : "") + nome;
		escrever(tela, encurtar(texto, w - 90), x + 27, y + 9, 0xFF08110B);

		textoADireita(tela, relogioDaChamada(DeviceClient.callElapsedMs()), x + w - 34, y + 9, 0xFF08110B);
		// vermelho encerrar à direita
		disco(tela, x + w - 15, y + 13, 9, CALL_RED);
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
		if (DeviceClient.lastEndedMs() <= 0 || desde < 0 || desde > CALL_ENDED_CARD_MS) return;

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
			painel(tela, x, y, w, 44, 14, 0xF0141A24, comAlfa(connected ? CALL_GREEN : CALL_RED, 200));
			tela.drawString(Fonts.bold(), titulo, x + (w - Fonts.bold().width(titulo)) / 2,
					y + 11, connected ? CALL_TEXT : CALL_RED, false);
			textoNoMeio(tela, sub, x, y + 26, w, CALL_MUTED);
		});
	}

	private boolean cliqueNaChamada(double mx, double my) {
		CallView c = chamada;
		if (c == null || !c.inCall()) return false;
		UUID id = c.callId();
		int x = telaX(), y = telaY(), w = telaW(), h = telaH();

		// um toque acorda os controles de vídeo
		boolean controlesApagados = opacidadeDosControles() < 0.5f;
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
				pipInicioX = pipAnimX.get();
				pipInicioY = pipAnimY.get();
				pipSaiuDoLugar = false;
				return true;
			}
			if (controlesApagados) {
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

    /** Drag of the camera PiP; on release a tap flips the camera, a drag snaps to the nearest corner. */
    private boolean arrastarPip(double mx, double my, boolean release) {
        if (!puxandoPip) return false;
        msControlesTocados = Motion.now();
        float nx = (float) mx - pegaPipDx, ny = (float) my - pegaPipDy;
        // Once the picture is more than 2 px from where it was grabbed the gesture stays a drag
        // for the rest of the press, even if the finger returns; pipSaiuDoLugar is reset only by
        // whoever starts the grab.
        if (Math.abs(nx - pipInicioX) > 2 || Math.abs(ny - pipInicioY) > 2) pipSaiuDoLugar = true;
        pipAnimX.snap(nx);
        pipAnimY.snap(ny);
        if (release) {
            puxandoPip = false;
            if (!pipSaiuDoLugar) {
                cameraFrontal = !cameraFrontal;
            } else {
                // The 42 offset treats the PiP centre as 42 px from its top-left corner; the
                // corner is picked by which screen half that centre lies in.
                boolean right = (pipAnimX.get() + 42) > (telaX() + telaW() / 2f);
                boolean bottom = (pipAnimY.get() + 42) > (telaY() + telaH() / 2f);
                // Corner indexes run clockwise from top-left: 0, 1, 2 on the right-bottom, 3
                // bottom-left.
                cantoPip = bottom ? (right ? 2 : 3) : (right ? 1 : 0);
            }
        }
        return true;
    }

    private boolean estaTocandoPraMim() { return ChamadaRegras.tocandoPara(chamada, meuId()); }
    private CallParticipant quemEstaLigando() { return ChamadaRegras.outroLado(chamada, meuId()); }

    /** The local player's id, or the device owner while no player exists. */
    private UUID meuId() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null ? mc.player.getUUID() : dono;
    }

    /** Caption banner: rises with an overshoot, then drifts and fades out. */
    private void pintarAviso(GuiGraphics tela) {
        if (legendaDaFoto.isEmpty()) return;
        long e = Motion.now() - avisoDesdeMs;
        if (e < 0 || e > avisoDuraMs) return;
        float tin = Motion.clamp(e / 220f);
        // The fade-out covers only the last 180 ms of the duration; before that tout stays 0.
        float tout = e > avisoDuraMs - 180 ? Motion.clamp((e - (avisoDuraMs - 180)) / 180f) : 0f;
        // With reduced motion the banner appears fully at once and vanishes in a single step once
        // the fade window starts.
        if (Motion.reduced()) { tin = 1f; tout = tout > 0f ? 1f : 0f; }
        float alfa = Motion.clamp(Math.min(Motion.OUT_CUBIC.apply(tin), 1f - tout));
        if (alfa <= 0.002f) return;
        // The rise starts 14 px below its rest position and settles through OUT_BACK's overshoot;
        // during fade-out it drifts up to 10 px further down.
        int yDeslocado = Math.round((1f - Motion.OUT_BACK.apply(tin)) * 14f + tout * 10f);
        int x = molduraX + molduraW / 2, altura = 22;
        int w = font.width(legendaDaFoto) + 42;
        // On the home screen the banner sits above the dock; otherwise above the nav bar.
        boolean naHome = appAberto < 0 && !trancado && !callFullscreen();
        int baseY = naHome ? yDaDoca() - 38 : telaY() + telaH() - 20 - 32;
        int y = baseY + yDeslocado;
        alphaBlock(tela, alfa, () -> {
            int px = x - w / 2;
            painel(tela, px, y, w, altura, 11, comAlfa(0xFF0B0E14, 225), comAlfa(tema().accent, 160));
            disco(tela, px + 15, y + altura / 2, 8, comAlfa(tema().accent, 235));
            certinho(tela, px + 15, y + altura / 2, 0xFF0B0E14);
            escrever(tela, legendaDaFoto, px + 28, y + altura / 2 - 4, 0xFFF7F9FC);
        });
    }

    /** Check mark drawn as two strokes: short branch down-right, long branch up-right. */
    private static void certinho(GuiGraphics g, int x, int y, int cor) {
        for (int i = 0; i < 3; i++) // short: 3px
            g.fill(x - 4 + i, y - 1 + i, x - 3 + i, y + 1 + i, cor);
        for (int i = 0; i < 4; i++) // long: 4px — up to the right
            g.fill(x - 2 + i, y + 1 - i, x - 1 + i, y + 3 - i, cor);
    }

    /** Nav bar: back / home / recents, each with its own hover light and press sink. */
    private void pintarNav(GuiGraphics tela, int mx, int my) {
        int sx = telaX(), sw = telaW();
        int y = telaY() + telaH() - 20;
        int cx = sx + sw / 2;
        boolean escuro = tema().dark;
        tela.fill(sx + 1, y, sx + sw - 1, y + 20, escuro ? comAlfa(0xFF000000, 125) : comAlfa(0xFFF7F9FC, 200));
        int[] bx = {cx - 54, cx - 18, cx + 22};
        int[] bw = {32, 36, 32};
        float[] sink = new float[3];
        int realce = escuro ? 0xFFFFFFFF : 0xFF10131A;
        for (int i = 0; i < 3; i++) {
            float hv = quantoAceso(luzNav, i, dentro(mx, my, bx[i], y, bw[i], 20));
            float pr = navNoDedo == i ? afundaNav.get() : 0f;
            sink[i] = pr;
            int a = Math.round(40 * hv + 34 * pr); // hover highlight + extra while pressed
            if (a > 1) painel(tela, bx[i], y + 2, bw[i], 16, 8, comAlfa(realce, a), 0);
        }
        int gc = comAlfa(escuro ? 0xFFFFFFFF : 0xFF10131A, 225);
        int gy = y + 10;
        int bxc = cx - 54 + 16;                 // center of the back button
        int gyB = gy + Math.round(sink[0] * 2);
        for (int i = 0; i < 5; i++) tela.fill(bxc - 2 + i, gyB - i, bxc - 1 + i, gyB + i + 1, gc); // arrow facing left (back)
        int gyH = gy + Math.round(sink[1] * 2); // pressing sinks the icon by up to 2px
        for (int dy = -4; dy <= 4; dy++) {
            int half = (int) Math.round(Math.sqrt(Math.max(0, 20 - dy * dy)));
            int halfIn = (dy >= -2 && dy <= 2) ? (int) Math.round(Math.sqrt(Math.max(0, 6 - dy * dy))) : -1;
            if (halfIn < 0) tela.fill(cx - half, gyH + dy, cx + half + 1, gyH + dy + 1, gc);
            else {
                tela.fill(cx - half, gyH + dy, cx - halfIn, gyH + dy + 1, gc);
                tela.fill(cx + halfIn + 1, gyH + dy, cx + half + 1, gyH + dy + 1, gc);
            }
        }
        int rxc = cx + 22 + 16;                 // center of the recents button
        int gyR = gy + Math.round(sink[2] * 2);
        tela.fill(rxc - 4, gyR - 4, rxc + 5, gyR + 5, gc);
        tela.fill(rxc - 2, gyR - 2, rxc + 3, gyR + 3, comAlfa(escuro ? 0xFF10131A : 0xFFF7F9FC, 235));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int botao) {
        // Window coordinates → device model space: remove the frame margin, then undo the scale.
        mx = (mx - margemJanelaX) / escalaDoAparelho;
        my = (my - margemJanelaY) / escalaDoAparelho;
        // Only the left button runs the phone's own input; other buttons go to the base screen,
        // already in model space.
        if (botao != 0) return super.mouseClicked(mx, my, botao);
        // Per-press gesture state is cleared before any early return so a previous press's drag
        // cannot leak into this one.
        rolagemAcumX = rolagemAcumY = 0;
        rolagemUsada = false;
        appNoDedo = -1;
        puxandoPagina = false;
        puxaPaginaVel = 0f;
        puxaPaginaMs = Motion.now();
        // Modal picker and bottom sheet take the click first.
        if (seletorAberto != null) {
            boolean pego = seletorAberto.mouseClicked(mx, my, botao);
            // The picker is dropped whenever it closed, even if it did not consume the click, so a
            // closing click can still reach what lies below.
            if (seletorAberto.isClosed()) seletorAberto = null; // closed by this click
            if (pego) return true;
        }
        if (folhaAberta != null) {
            boolean pego = folhaAberta.mouseClicked(mx, my, botao);
            if (folhaAberta.isClosed()) folhaAberta = null; // closed by this click
            if (pego) return true;
        }
        // The call UI is tested before the lock check, so an active call stays usable on a locked
        // phone.
        if (cliqueNaChamada(mx, my)) return true;

        int navY = telaY() + telaH() - 20, cx = molduraX + molduraW / 2;
        // While locked, every click ends in the lock handler; nav bar, Control Center pull and
        // home are unreachable.
        if (trancado) {
            return cliqueNaTrava(mx, my);
        }
        if (cliqueNaBarraDeNavegacao(mx, my, cx, navY)) return true;
        // Top strip starts pulling the Control Center.
        if (dentro(mx, my, telaX(), telaY(), telaW(), 27)) {
            puxandoCentral = true;
            centralSaiuDoLugar = false;
            puxaCentralY0 = my;
            puxaCentralP0 = quantoCentral.get();
            puxaCentralBase = puxaCentralP0;
            return true;
        }
        if (centralAberta) {
            cliqueNaCentral(mx, my);
            return true;
        }
        if (recentesAbertas) {
            cliqueNosRecentes(mx, my);
            return true;
        }

        if (appAberto < 0) {
            return cliqueNaHome(mx, my);
        }

        // App open: its widgets first, then the app itself.
        boolean cliqueEmAlgumWidget = false;
        // Only visible AbstractWidgets under the point are offered the click; the first one that
        // accepts it takes focus and ends the search.
        for (Renderable r : widgetsDoApp) {
            if (r instanceof AbstractWidget aw && aw.visible) {
                boolean sobreEle = mx >= aw.getX() && mx < aw.getX() + aw.getWidth()
                        && my >= aw.getY() && my < aw.getY() + aw.getHeight();
                if (!sobreEle) continue;
                cliqueEmAlgumWidget = true;
                if (aw.mouseClicked(mx, my, botao)) {
                    darFoco(aw);
                    return true;
                }
            }
        }
        DeviceApp aplic = instanciasApp[appAberto];
        if (aplic == null) return super.mouseClicked(mx, my, botao);
        GuiEventListener focoAntes = getFocused();
        // If the app declines, the click falls back to the base screen and focus is left
        // untouched.
        if (!aplic.mouseClicked(contexto(null), mx, my, botao)) return super.mouseClicked(mx, my, botao);
        boolean appTrocouFoco = getFocused() != focoAntes;
        // Focus is dropped only when the click hit no widget and the app did not move focus
        // itself.
        if (!cliqueEmAlgumWidget && !appTrocouFoco) darFoco(null); // click outside any widget drops the focus
        return true;
    }

    /** Lock screen clicks: keypad while a PIN is pending, otherwise buttons, home indicator and cards. */
    private boolean cliqueNaTrava(double mx, double my) {
        // A pending PIN gives the keypad the whole lock screen; buttons and cards are not
        // hit-tested.
        if (DeviceClient.isLockPinPending(dono)) return cliqueNoTeclado(mx, my);

        List<LockGroup> avisos = agruparAvisos();
        LockGeom g = medidasTrava(avisos.size());
        // Hit circles are 3 px wider than the drawn button radius.
        if (dentroDoCirculo(mx, my, g.torchCx(), g.btnCy(), g.btnR() + 3))
            return segurarBotaoDaTrava(1);
        if (dentroDoCirculo(mx, my, g.camCx(), g.btnCy(), g.btnR() + 3))
            return segurarBotaoDaTrava(2);
        boolean noIndicadorDeHome = dentro(mx, my, g.sx() + g.sw() / 2 - 60, g.chevronY() - 8,
                120, (g.sy() + g.sh()) - g.chevronY() + 8);
        if (noIndicadorDeHome) {
            tentarDestravar();
            return true;
        }
        for (int i = 0; i < g.notifShown(); i++)
            if (dentro(mx, my, g.x(), g.notifCardY(i), g.w(), g.notifH())) {
                // Opening a card marks only that app as read, and only on the owner's own phone.
                if (dono.equals(meuId())) NotificationCenter.markReadByApp(avisos.get(i).appId());
                destravarEabrir(avisos.get(i).indiceDoApp(), avisos.get(i).ref());
                return true;
            }
        if (g.np() && dentro(mx, my, g.x(), g.npY(), g.w(), g.npH())) {
            destravarEabrir(10, "");
            return true;
        }
        if (g.missed() && dentro(mx, my, g.x(), g.missedY(), g.w(), g.missedH())) {
            PocketRinger.clearMissed();
            toast("Missed calls cleared");
        }
        // Every lock-screen click counts as handled, so nothing underneath ever sees it.
        return true; // empty areas swallow the touch
    }

    /** Holds a lock screen button (remembers which and when) and swallows the click. */
    private boolean segurarBotaoDaTrava(int qual) {
        botaoTravaNoDedo = qual;
        msBotaoTrava = Motion.now();
        return true;
    }

    private boolean cliqueNaBarraDeNavegacao(double mx, double my, int cx, int navY) {
        if (dentro(mx, my, cx - 18, navY, 36, 20)) { // center: home
            afundarNav(1);
            voltarParaHome();
            return true;
        }
        if (dentro(mx, my, cx + 22, navY, 32, 20)) { // right: recents
            afundarNav(2);
            definirRecentes(!recentesAbertas);
            definirCentral(false);
            return true;
        }
        if (!dentro(mx, my, cx - 54, navY, 32, 20)) return false;
        // Left: back. Settings below its hub go back to the hub; an open app goes home;
        // open trays close; otherwise the screen closes.
        afundarNav(0);
        // The pattern match also guards the cast below, so the reset runs only on a real
        // SettingsApp not already at its hub.
        boolean nosAjustesFundo = appAberto >= 0 && "Settings".equals(LANCADOR[appAberto])
                && instanciasApp[appAberto] instanceof SettingsApp ajustes && ajustes.view() != SettingsApp.SettingsView.HUB;
        if (nosAjustesFundo) {
            ((SettingsApp) instanciasApp[appAberto]).resetToHub();
        } else if (appAberto >= 0) {
            voltarParaHome();
        } else if (centralAberta || recentesAbertas) {
            definirCentral(false);
            definirRecentes(false);
        } else {
            onClose();
        }
        return true;
    }

    private void voltarParaHome() {
        openApp(-1);
    }

    private void abrirAjustes() {
        openApp(8);
    }

    private void darFoco(GuiEventListener alvo) {
        super.setFocused(alvo);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int botao, double puxaX, double puxaY) {
        mx = (mx - margemJanelaX) / escalaDoAparelho;
        my = (my - margemJanelaY) / escalaDoAparelho;
        puxaX /= escalaDoAparelho;
        puxaY /= escalaDoAparelho;
        if (arrastarPip(mx, my, false)) return true;
        // A held slider takes the drag only while the Control Center is still open.
        if (botao == 0 && centralAberta && reguaNoDedo != 0) {
            aplicarRegua(mx);
            return true;
        }
        if (botao == 0 && puxandoCentral) {
            // Pull distance maps to open fraction over 55% of the screen height minus the 22 px
            // top and 20 px nav strips, but never less than 60 px; with a 300 px screen the range
            // is 142.1, so a 71 px pull moves about 0.5.
            double range = Math.max(60, (telaH() - 22 - 20) * 0.55);
            double p = puxaCentralP0 + (my - puxaCentralY0) / range;
            puxaCentralBase = Mth.clamp(p, 0.0, 1.0);
            if (Math.abs(my - puxaCentralY0) > 4) centralSaiuDoLugar = true;
            return true;
        }
        if (botao == 0 && centralAberta) {
            CcGeom cg = medidasCentral();
            if (dentro(mx, my, cg.x(), cg.shadeY(), cg.w(), cg.shadeH())) {
                NotificationShade.dragBy((float) puxaY);
                return true;
            }
        }
        if (botao == 0 && !rolagemUsada) {
            rolagemAcumX += puxaX;
            rolagemAcumY += puxaY;
            // Swipe up on the lock screen unlocks.
            if (trancado && !DeviceClient.isLockPinPending(dono) && rolagemAcumY < -40) {
                rolagemUsada = true;
                tentarDestravar();
                return true;
            }
            if (!trancado && appAberto < 0 && !centralAberta && !recentesAbertas && !buscaAberta) {
                // A mostly horizontal drag on the home screen starts paging.
                if (!puxandoPagina && Math.abs(rolagemAcumX) > 6 && Math.abs(rolagemAcumX) > Math.abs(rolagemAcumY)) {
                    puxandoPagina = true;
                    appNoDedo = -1;
                    afundaIcone.duration(260L).easing(Motion.SPRING);
                    afundaIcone.set(0f);
                    // The base is the current settled offset in px, not the page index.
                    puxaPaginaBase = assentaPagina.get();
                    puxaPaginaMs = Motion.now();
                }
                if (puxandoPagina) {
                    long n = Motion.now();
                    // The elapsed time is floored at 1 ms so two drag events in the same
                    // millisecond cannot divide by zero; the velocity is in model px per second,
                    // e.g. a 12 px step over 8 ms gives 1500.
                    float dt = Math.max(1L, n - puxaPaginaMs) / 1000f;
                    puxaPaginaMs = n;
                    puxaPaginaVel = (float) puxaX / dt;
                    // The live offset is the offset at drag start plus the whole accumulated
                    // horizontal drag, so a drag that began mid-settle continues from where the
                    // page visibly was.
                    puxaPaginaPx = resistenciaNaBorda(puxaPaginaBase + (float) rolagemAcumX, paginaHome);
                    return true;
                }
            }
        }
        // The bounds check keeps a stale appAberto from indexing past the instances array.
        if (appAberto >= 0 && appAberto < instanciasApp.length && instanciasApp[appAberto] != null) {
            AppContext contexto = contexto(null);
            if (instanciasApp[appAberto].mouseDragged(contexto, mx, my, botao, puxaX, puxaY)) return true;
        }
        return super.mouseDragged(mx, my, botao, puxaX, puxaY);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int botao) {
        // The lock button hold ends on any release, before other handlers can return.
        botaoTravaNoDedo = 0;
        // Release coordinates are mapped into model space here because, unlike mouseClicked and
        // mouseDragged, the parameters keep their window values; the later app-release path maps
        // them again for the same reason.
        if (arrastarPip((mx - margemJanelaX) / escalaDoAparelho, (my - margemJanelaY) / escalaDoAparelho, true)) return true;
        if (teclaNoDedo >= 0) {
            afundaTecla.duration(260L).easing(Motion.SPRING);
            afundaTecla.set(0f);
        }
        if (navNoDedo >= 0) {
            afundaNav.duration(260L).easing(Motion.SPRING);
            afundaNav.set(0f);
        }
        // The shade is flung on every release whether or not it was dragged.
        NotificationShade.fling();
        if (puxandoCentral) {
            puxandoCentral = false;
            // A real drag opens past 35%; a plain tap on the strip toggles.
            boolean open = centralSaiuDoLugar ? puxaCentralBase > 0.35 : !centralAberta;
            definirCentral(open, (float) puxaCentralBase);
            if (open) Ringtones.confirm();
            return true;
        }
        if (puxandoPagina) {
            puxandoPagina = false;
            assentarPagina();
            return true;
        }
        if (appNoDedo >= 0) {
            int aplic = appNoDedo;
            appNoDedo = -1;
            afundaIcone.duration(260L).easing(Motion.SPRING);
            afundaIcone.set(0f);
            double rlx = (mx - margemJanelaX) / escalaDoAparelho;
            double rly = (my - margemJanelaY) / escalaDoAparelho;
            // The app opens only if the release is still over the pressed icon.
            if (!trancado && appAberto < 0 && !centralAberta && !recentesAbertas && iconeSob(rlx, rly) == aplic) {
                openApp(aplic);
            }
            return true;
        }
        if (iconeNoDedo >= 0 && afundaIcone.target() > 0.5f) {
            afundaIcone.duration(260L).easing(Motion.SPRING);
            afundaIcone.set(0f);
        }
        if (reguaNoDedo != 0) {
            // Brightness preferences are flushed on release; volume instead triggers a game
            // options save only if it actually changed.
            if (reguaNoDedo == 1) ClientPrefs.flush();
            reguaNoDedo = 0;
            if (volumeMexido) {
                volumeMexido = false;
                try {
                    Minecraft.getInstance().options.save();
                } catch (Throwable e) {
                    // saving the options is best effort
                }
            }
        }
        if (appAberto >= 0 && instanciasApp[appAberto] != null) {
            double lx = (mx - margemJanelaX) / escalaDoAparelho;
            double ly = (my - margemJanelaY) / escalaDoAparelho;
            if (instanciasApp[appAberto].mouseReleased(contexto(null), lx, ly, botao)) return true;
        }
        return super.mouseReleased(mx, my, botao);
    }

    // - Wheel ----------------------------------------------------------------------------------

    /**
     * Mouse wheel: scrolls the notification list when it is shown, else goes to the open app,
     * else to the screen.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double deltaX, double deltaY) {
        // Maps window coordinates into phone space: the margin is removed before dividing by the
        // scale. For example, with margin 40 and scale 2, window x 240 becomes phone x 100.
        mx = (mx - margemJanelaX) / escalaDoAparelho;
        my = (my - margemJanelaY) / escalaDoAparelho;
        // Notification list: shown in the Control Center and on the Today page of the unlocked home screen.
        if ((centralAberta || (appAberto < 0 && paginaHome == 1 && !trancado))
                && NotificationShade.inList(mx, my)) {
            NotificationShade.wheel(deltaY);
            return true;
        }
        if (appAberto >= 0) {
            DeviceApp aplic = instanciasApp[appAberto];
            if (aplic != null) {
                AppContext contexto = contexto(null); // no GuiGraphics needed just to scroll
                if (aplic.mouseScrolled(contexto, mx, my, deltaX, deltaY)) return true;
            }
        }
        // The converted coordinates go to the base screen, so any children receive phone-space
        // positions.
        return super.mouseScrolled(mx, my, deltaX, deltaY);
    }

    // - Text entry -----------------------------------------------------------------------------

    /**
     * Types a char; a handled printable char (>= space) plays the key tick.
     */
    @Override
    public boolean charTyped(char letra, int mods) {
        boolean escreveu = escreverLetra(letra, mods);
        // Control chars below space are forwarded but make no tick.
        if (escreveu && letra >= ' ') Ringtones.tick();
        return escreveu;
    }

    private boolean escreverLetra(char letra, int mods) {
        // On the unlocked home screen the search takes typed chars first, even when no field has
        // focus.
        if (appAberto < 0 && !trancado && letraNaBusca(letra)) return true; // search builds the home query
        // Forward to the focused field first, else the open app.
        GuiEventListener comFoco = getFocused();
        if (comFoco != null && comFoco.charTyped(letra, mods)) return true;
        if (appAberto >= 0) {
            DeviceApp aplic = instanciasApp[appAberto];
            if (aplic != null) {
                AppContext contexto = contexto(null); // no GuiGraphics needed just to forward a char
                if (aplic.charTyped(contexto, letra, mods)) return true;
            }
        }
        return super.charTyped(letra, mods);
    }

    // - Keys: unlock / back / search / settings / home hot keys --------------------------------

    @Override
    public boolean keyPressed(int tecla, int varredura, int mods) {
        // Open sheets get keys before any field / app / phone-global routing.
        if (seletorAberto != null && seletorAberto.keyPressed(tecla, varredura, mods)) {
            // A sheet may close itself while handling the key; drop the reference so later keys
            // and clicks skip it.
            if (seletorAberto.isClosed()) {
                seletorAberto = null;
            }
            return true;
        }
        if (folhaAberta != null && folhaAberta.keyPressed(tecla, varredura, mods)) {
            // Same as the picker: a closed sheet is released so routing falls through to the app
            // again.
            if (folhaAberta.isClosed()) folhaAberta = null;
            return true;
        }
        // Lock screen: Enter or Space try to unlock.
        if (trancado && (tecla == 257 || tecla == 32)) {
            tentarDestravar();
            return true;
        }
        // Search keys win over the hot keys below, so letters typed into the search box never
        // trigger H, C or the app shortcuts.
        if (appAberto < 0 && !trancado && teclaNaBusca(tecla)) return true; // search first
        // "/" or F3 opens the search on the home screen.
        if (appAberto < 0 && !trancado && !centralAberta && !recentesAbertas
                && (tecla == 47 || tecla == 292)) {
            abrirBusca();
            return true;
        }
        // Esc closes the Control Center and recents.
        if (centralAberta || recentesAbertas) {
            // Esc closes both overlays at once, then stops; it never reaches the app or the
            // close-screen checks below.
            if (tecla == 256) {
                definirCentral(false);
                definirRecentes(false);
                return true;
            }
        }
        // F1 opens Settings on its About page.
        if (tecla == 290 && !trancado) {
            abrirAjustes();
            // Settings may not open (for example, when the slot is empty), so About is only shown
            // when the open instance really is a SettingsApp.
            if (appAberto >= 0 && instanciasApp[appAberto] instanceof SettingsApp ajustes) {
                ajustes.openAbout();
            }
            return true;
        }
        // Home-screen hot keys.
        if (appAberto < 0 && !trancado) {
            // H: toggle Today; C: toggle Control Center.
            if (tecla == 72) {
                irParaPagina(paginaHome == 0 ? 1 : 0);
                return true;
            }
            if (tecla == 67) {
                alternarCentral();
                return true;
            }
            // Hot keys map letters to launcher indices; -1 means the key is not a shortcut.
            int alvo = -1;
            switch (tecla) {
                case 80 -> alvo = 0;
                case 75 -> alvo = 9;
                case 77 -> alvo = 10;
                case 76 -> alvo = 4;
                case 83 -> alvo = 8;
                default -> {
                }
            }
            if (alvo >= 0) {
                openApp(alvo);
                return true;
            }
        }
        // The focused field, then the open app, get the key.
        GuiEventListener comFoco = getFocused();
        if (comFoco != null && comFoco.keyPressed(tecla, varredura, mods)) return true;
        if (appAberto >= 0) {
            DeviceApp aplic = instanciasApp[appAberto];
            if (aplic != null) {
                AppContext contexto = contexto(null); // no GuiGraphics needed just to forward a key
                if (aplic.keyPressed(contexto, tecla, varredura, mods)) return true;
            }
        }
        // Esc during a fullscreen call closes the whole phone screen before the back-to-home case
        // is checked.
        if (tecla == 256 && callFullscreen()) {
            onClose();
            return true;
        }
        // Esc in an app that did not consume it returns home instead of closing the screen.
        if (tecla == 256 && appAberto >= 0) {
            voltarParaHome();
            return true;
        }

        // Movement keys are passed on to the game so the player can still walk; the rest go to the screen.
        if (repassarTeclaDeMovimento(tecla, varredura, true)) return false;
        return super.keyPressed(tecla, varredura, mods);
    }

    /**
     * Releases of movement keys are passed on to the game; the rest go to the screen.
     */
    @Override
    public boolean keyReleased(int tecla, int varredura, int mods) {
        if (repassarTeclaDeMovimento(tecla, varredura, false)) return false;
        return super.keyReleased(tecla, varredura, mods);
    }

    /**
     * Sets the movement/jump/sneak/sprint binding that matches the key as pressed or released
     * (clicking it on press). Returns whether the key is one of those bindings.
     */
    private boolean repassarTeclaDeMovimento(int tecla, int varredura, boolean apertando) {
        try {
            Options opcoes = Minecraft.getInstance().options;
            if (opcoes == null) return false;
            KeyMapping[] teclasDeAndar = {
                    opcoes.keyUp, opcoes.keyDown, opcoes.keyLeft, opcoes.keyRight,
                    opcoes.keyJump, opcoes.keyShift, opcoes.keySprint
            };
            InputConstants.Key codigo = InputConstants.getKey(tecla, varredura);
            for (KeyMapping atalhoDeTecla : teclasDeAndar) {
                if (atalhoDeTecla != null && atalhoDeTecla.matches(tecla, varredura)) {
                    // Sets the binding's held state directly, since the game does not poll keys
                    // while a screen is open; the release path clears it again.
                    KeyMapping.set(codigo, apertando);
                    // A press also counts one click, so single-press actions such as a jump fire
                    // once.
                    if (apertando) KeyMapping.click(codigo);
                    return true;
                }
            }
            return false;
        }
        catch (Throwable ignored) { return false; }
    }

    // - Mouse: home, dock, control center, recents ---------------------------------------------

    /**
     * The phone does not pause the game.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Tap on the home screen: search bar, widget, page dots, app grid and dock.
     */
    private boolean cliqueNaHome(double mx, double my) {
        int x = utilX();
        int w = utilW();

        HomeGeom gm = medidasHome();
        // Search overlay owns the whole surface while open.
        if (buscaAberta) {
            return cliqueNaBusca(mx, my);
        }
        if (paginaHome == 1) {
            // On Today the dots go back to the grid; the same strip on the grid goes to Today
            // further down.
            if (dentro(mx, my, x, gm.pageIndY - 6, w, 16)) {
                irParaPagina(0); // page dots
                return true;
            }
            int[] lista = listaDeHoje(utilY() + 4);
            // The list only takes taps when its height exceeds 60; a shorter list lets taps reach
            // the dock.
            if (lista[1] > 60) {
                if (dentro(mx, my, x, lista[0], w, lista[1])) {
                    // A tap on a card opens its app with the card's ref; any tap in the list is consumed.
                    String openId = NotificationShade.click(contexto(null), mx, my, x, lista[0], w, lista[1]);
                    if (openId != null) {
                        // Unknown ids from a card match no launcher entry and open nothing, but
                        // the tap is still consumed.
                        for (int i = 0; i < LANCADOR.length; i++) {
                            if (LANCADOR[i].equals(openId)) {
                                abrirAppComRef(i, NotificationShade.lastClickedRef());
                                break;
                            }
                        }
                    }
                    return true; // handled, never falls through to the dock behind the list
                }
            }
            return cliqueNaDoca(mx, my, gm.linhaDaDoca, gm.alturaDoca); // dock stays live
        }
        if (dentro(mx, my, x, gm.searchY, w, 22)) {
            abrirBusca();
            return true;
        }
        // Widget: the left block and the right mini block open their apps.
        if (dentro(mx, my, x, gm.widgetY, w - 100, gm.widgetH)) {
            openApp(11);
            return true;
        }
        if (dentro(mx, my, x + w - 92, gm.widgetY, 92, gm.widgetH)) {
            openApp(1);
            return true;
        }
        // Page dots switch to Today.
        if (dentro(mx, my, x, gm.pageIndY - 6, w, 16)) {
            irParaPagina(1);
            return true;
        }
        // Grid slots are filled row by row: slot i sits in column i % cols and row i / cols. With
        // 4 columns, slot 5 is at column 1, row 1.
        for (int i = 0; i < APPS_GRADE.length; i++) {
            int col = i % gm.cols;
            int faixa = i / gm.cols;
            int tx = gm.gridX + col * (gm.tileW + gm.gap);
            int ty = gm.gridStartY + faixa * (gm.tileH + gm.gap);
            if (dentro(mx, my, tx, ty, gm.tileW, gm.tileH)) {
                // A grid tap only dips the icon; opening is left to the release path.
                afundarIcone(APPS_GRADE[i]); // press dip
                return true;
            }
        }
        return cliqueNaDoca(mx, my, gm.linhaDaDoca, gm.alturaDoca);
    }

    /** Dock tap: shared by the app grid and Today. */
    private boolean cliqueNaDoca(double mx, double my, int linhaDaDoca, int alturaDoca) {
        int w = utilW();
        int larguraDoca = Math.min(w - 12, 300);
        int dockX = utilX() + (w - larguraDoca) / 2;
        int[] atalhosDaDoca = appsDaDoca();
        // Integer division leaves a few unused pixels at the right end of the dock. For example, a
        // width of 300 over 5 icons gives slots 60 wide.
        int larguraIcone = larguraDoca / atalhosDaDoca.length;
        for (int i = 0; i < atalhosDaDoca.length; i++) {
            if (dentro(mx, my, dockX + i * larguraIcone, linhaDaDoca, larguraIcone, alturaDoca)) {
                afundarIcone(atalhosDaDoca[i]);
                return true;
            }
        }
        // Every tap that reaches the dock is consumed, even in gaps or outside it, so home taps
        // never fall through to the screen.
        return true; // swallow (dock between icons)
    }

    /** Press dip: pin the pressed icon and start the dip-in curve. */
    private void afundarIcone(int aplic) {
        iconeNoDedo = aplic;
        appNoDedo = aplic;
        // A short ease-out dip as press feedback.
        afundaIcone.duration(90L).easing(Motion.OUT_CUBIC);
        // The dip snaps back to 0 before easing to 1, so a repeated press replays the full dip
        // instead of continuing from the current value.
        afundaIcone.snap(0f);
        afundaIcone.set(1f);
    }

    /**
     * The launcher id under the pointer (grid on the first page, or dock), or -1.
     */
    private int iconeSob(double mx, double my) {
        HomeGeom gm = medidasHome();
        int x = utilX();
        // The grid is only hit-tested on page 0; on Today only the dock can be under the pointer.
        if (paginaHome == 0) {
            for (int i = 0; i < APPS_GRADE.length; i++) {
                int tx = gm.gridX + (i % gm.cols) * (gm.tileW + gm.gap);
                int ty = gm.gridStartY + (i / gm.cols) * (gm.tileH + gm.gap);
                if (dentro(mx, my, tx, ty, gm.tileW, gm.tileH)) return APPS_GRADE[i];
            }
        }
        // The dock math matches cliqueNaDoca and pintarDoca; any change must be made in all three
        // places, or hits and drawing drift apart.
        int w = utilW();
        int larguraDoca = Math.min(w - 12, 300);
        int dockX = x + (w - larguraDoca) / 2;
        int[] atalhosDaDoca = appsDaDoca();
        int larguraIcone = larguraDoca / atalhosDaDoca.length;
        for (int i = 0; i < atalhosDaDoca.length; i++) {
            if (dentro(mx, my, dockX + i * larguraIcone, gm.linhaDaDoca, larguraIcone, gm.alturaDoca)) {
                return atalhosDaDoca[i];
            }
        }
        return -1;
    }

    /** Bottom-nav press: pin the dipped tile and start its dip. */
    private void afundarNav(int indice) {
        navNoDedo = indice;
        afundaNav.duration(90L).easing(Motion.OUT_CUBIC);
        // Same restart rule as the icon dip: snap to 0, then ease to 1.
        afundaNav.snap(0f);
        afundaNav.set(1f);
    }

    /** Click in the control center: toggle tiles first, then the two sliders, then the notification list. */
    private void cliqueNaCentral(double mx, double my) {
        CcGeom g = medidasCentral();
        int x = g.x();
        int w = g.w();
        // The four toggles form a 2x2 grid with 8 px gaps. Index order is DND, low power,
        // airplane, then flashlight.
        int col2 = x + g.tileW() + 8;
        int row2 = g.gridY() + g.tileH() + 8;
        int[] tx = {x, col2, x, col2};
        int[] ty = {g.gridY(), g.gridY(), row2, row2};
        for (int i = 0; i < 4; i++) {
            if (!dentro(mx, my, tx[i], ty[i], g.tileW(), g.tileH())) continue;
            switch (i) {
                case 0 -> {
                    boolean next = !ClientPrefs.dnd();
                    ClientPrefs.setDnd(next);
                    toast(next ? "Do not disturb on" : "Do not disturb off");
                }
                case 1 -> alternarEconomia();
                case 2 -> {
                    ClientPrefs.setAviao(!ClientPrefs.aviao());
                    // The toast reads the flag after it is set, so it always shows the new state.
                    toast(ClientPrefs.aviao() ? "Airplane mode on: calls and alerts are silenced" : "Airplane mode off");
                }
                default -> alternarLanterna();
            }
            Ringtones.ui(); // click sound for every toggle
            return;
        }
        if (dentro(mx, my, x, g.briY(), w, g.sliderH())) {
            reguaNoDedo = 1;
            // The first click already applies the value under the pointer; the drag keeps updating
            // it.
            aplicarRegua(mx);
        } else if (dentro(mx, my, x, g.volY(), w, g.sliderH())) {
            reguaNoDedo = 2;
            aplicarRegua(mx);
        } else {
            // Notification list: a tap on a card with an app closes the center and opens that app
            // with the card's ref.
            String openId = NotificationShade.click(contexto(null),
                    mx, my, x, g.shadeY(), w, g.shadeH());
            if (openId != null) {
                for (int i = 0; i < LANCADOR.length; i++) {
                    if (LANCADOR[i].equals(openId)) {
                        // The center closes before the app opens, so the app shows on top without
                        // the shade.
                        definirCentral(false);
                        abrirAppComRef(i, NotificationShade.lastClickedRef());
                        break;
                    }
                }
            }
        }
    }

    /** Slider drag: map the mouse x along the slider onto 0..1 (brightness and volume both applied live). */
    private void aplicarRegua(double mx) {
        CcGeom g = medidasCentral();
        // The pointer's position across the slider width gives a 0..1 value; Math.max keeps a zero
        // width from dividing by zero. For example, 50 px into a 200 px slider gives 0.25.
        float f = Mth.clamp((float) (mx - g.x()) / Math.max(1, g.w()), 0f, 1f);
        if (reguaNoDedo == 1) {
            // Whole percent, only written when it changes.
            int pct = Math.round(f * 100f);
            // The value is rounded to a whole percent, and a drag within the same percent writes
            // nothing.
            if (pct != ClientPrefs.brightness()) ClientPrefs.setBrilhoAoVivo(pct);
        } else if (reguaNoDedo == 2) {
            // Sets the game's master volume directly.
            definirVolumeMestre(f);
            // Records that the master volume was changed from the phone.
            volumeMexido = true;
        }
    }

    private void alternarEconomia() {
        toast(ClientPrefs.alternarEconomia() ? "Low power: 40% brightness, no animations" : "Low power off");
    }

    private void alternarLanterna() {
        // The field is static, so the flashlight state is shared by every instance of this screen
        // until esquecerAlternancias resets it.
        lanternaAcesa = !lanternaAcesa;
        toast(lanternaAcesa ? "Flashlight on (phone screen only)" : "Flashlight off");
    }

    /**
     * Resets the flashlight toggle.
     */
    public static void esquecerAlternancias() {
        lanternaAcesa = false;
    }

    /**
     * Master volume 0..1 from the game options, or 1 if it can't be read.
     */
    private static float volumeMestre() {
        try {
            return Minecraft.getInstance().options
                    .getSoundSourceOptionInstance(SoundSource.MASTER).get().floatValue();
        } catch (Throwable ignored) {
            // Falls back to full volume when the options cannot be read.
            return 1.0f;
        }
    }

    /** Write to vanilla (affects every sound; dragging our slider is the player's choice). */
    private static void definirVolumeMestre(float valor) {
        try {
            Minecraft.getInstance().options.getSoundSourceOptionInstance(SoundSource.MASTER)
                    .set((double) Mth.clamp(valor, 0f, 1f));
        } catch (Throwable ignored) {
        }
    }

    // - Tap a recents card to reopen it ---------------------------------------------------------

    /**
     * Tap in the app switcher: "Close All" empties the trail; otherwise a tap reopens its card.
     */
    private void cliqueNosRecentes(double mx, double my) {
        RecentsGeom rg = medidasRecentes();
        if (dentro(mx, my, rg.closeX(), rg.closeY(), rg.closeW(), rg.closeH())) {
            // Open times are cleared together with the trail, so the two stay in step.
            trilhaRecentes.clear();
            abertoAsMs.clear();
            definirRecentes(false);
            toast("Recent apps closed");
            return;
        }
        int cardY = rg.listY();
        // Only the first 5 cards are hit-tested, matching the number drawn; older entries in the
        // trail cannot be tapped.
        for (int i = 0; i < trilhaRecentes.size() && i < MAX_RECENTES; i++) {
            if (dentro(mx, my, rg.x(), cardY, rg.w(), rg.cardH())) {
                openApp(trilhaRecentes.get(i));
                return;
            }
            cardY += rg.cardH() + rg.gap();
        }
    }

    // - Home / launcher (iOS-style app grid) ---------------------------------------------------

    /** The app ids pinned to the bottom dock (see {@link #APPS_DOCA}). */
    private int[] appsDaDoca() {
        return APPS_DOCA;
    }

    /** A floating glass dock row of app icons at {@code linhaDaDoca}. */
    private void pintarDoca(GuiGraphics tela, double mx, double my, int linhaDaDoca, int alturaDoca) {
        int w = utilW();
        int larguraDoca = Math.min(w - 12, 300);
        int dockX = utilX() + (w - larguraDoca) / 2;
        painel(tela, dockX, linhaDaDoca, larguraDoca, alturaDoca, 16, comAlfa(-1, 46), 0);
        tela.fill(dockX + 16, linhaDaDoca + 1, dockX + larguraDoca - 16, linhaDaDoca + 2, comAlfa(-1, 70));
        int[] atalhosDaDoca = appsDaDoca();
        int larguraIcone = larguraDoca / atalhosDaDoca.length;
        for (int i = 0; i < atalhosDaDoca.length; i++) {
            int ix = dockX + i * larguraIcone;
            float hv = quantoAceso(luzDoca, i, dentro(mx, my, ix, linhaDaDoca, larguraIcone, alturaDoca));
            float press = iconeNoDedo == atalhosDaDoca[i] ? afundaIcone.get() : 0f;
            // Hovered icons lift and get a faint glass behind them.
            int gx = ix + (larguraIcone - 44) / 2;
            // Hover lifts the icon up to 2 px; 44 is the dock icon size, centered in its slot.
            int gy = linhaDaDoca + (alturaDoca - 44) / 2 - Math.round(2f * hv);
            if (hv > 0.01f)
                painel(tela, gx - 4, gy - 4, 52, 52, 14, comAlfa(-1, Math.round(30f * hv)), 0);
            pintarIconeSemRotulo(tela, atalhosDaDoca[i], gx, gy, 44, press);
        }
    }

    /** Y of the dock row. */
    private int yDaDoca() {
        return medidasHome().linhaDaDoca;
    }

    /** One home-screen tile: press-dipped icon, hover glass and lift, label, optional badge. */
    private void pintarIconeComRotulo(GuiGraphics tela, int aplic, int x, int y, int w, int h, boolean hover) {
        float hv = quantoAceso(luzGrade, aplic, hover);
        float press = iconeNoDedo == aplic ? afundaIcone.get() : 0f;
        // The icon size is the tile width minus 12, kept between 28 and 44. For example, a 50 px
        // tile gives a 38 px icon.
        int tamIcone = Math.min(44, Math.max(28, w - 12));
        int xIcone = x + (w - tamIcone) / 2;
        int iconY = y + 3 - Math.round(2f * hv); // lift toward the pointer
        if (hv > 0.01f) // faint glass under the lifted icon
            painel(tela, xIcone - 4, iconY - 4, tamIcone + 8, tamIcone + 8, 13,
                    comAlfa(-1, Math.round(34f * hv)), 0);
        pintarIconeAfundado(tela, aplic, xIcone, iconY, tamIcone, press);
        // Label one fixed gap below the icon; if it would cross the tile bottom it is skipped.
        int labelY = iconY + tamIcone + 4;
        // Allows up to 2 px of label overflow before the label is dropped.
        if (labelY + 8 <= y + h + 2) {
            String full = AppIds.label(LANCADOR[aplic]);
            // Shrinking down to 0.78 keeps the whole label; longer names are shortened past that.
            int maxW = w + 6; // allow overflow so long/wide names shrink a little instead of "..."
            int fullW = Math.max(1, font.width(full));
            // The label scale fits the name to maxW but never goes below 0.78. For example, maxW
            // 56 for a name 70 px wide gives 0.8.
            float ls = Mth.clamp((float) maxW / fullW, 0.78f, 1.0f); // smaller for longer names
            // The label is shortened at the unscaled width that fits maxW after scaling.
            String rotulo = encurtar(full, Math.round(maxW / ls));
            int lw = Math.round(font.width(rotulo) * ls);
            int lx = x + (w - lw) / 2;
            textoEscalado(tela, font, rotulo, lx + 1, labelY + 1, ls, comAlfa(0xFF000000, 110)); // shadow
            textoEscalado(tela, font, rotulo, lx, labelY, ls, comAlfa(0xFFF7F9FC, 235));           // label
        }
        pintarSelo(tela, aplic, xIcone, iconY, tamIcone); // notification badge (the app's count)
    }

    /** Icon only (for the dock), same press-dip feedback as the grid tiles. */
    private void pintarIconeSemRotulo(GuiGraphics tela, int aplic, int x, int y, int size, float press) {
        pintarIconeAfundado(tela, aplic, x, y, size, press);
        pintarSelo(tela, aplic, x, y, size);
    }

    /**
     * Draws the app's icon at the given position and size, with blending enabled.
     */
    static void appIcon(GuiGraphics tela, String appId, int x, int y, int size) {
        RenderSystem.enableBlend();
        AppIcons.blit(tela, appId, x, y, size);
    }

    /** {@link #appIcon} at the grid/dock's dip, scaled about the tile center. */
    private void pintarIconeAfundado(GuiGraphics tela, int aplic, int x, int y, int size, float press) {
        // A press near zero skips the pose push and draws plainly.
        if (Math.abs(press) <= 0.002f) {
            pintarQuadradoRedondo(tela, aplic, x, y, size, false);
            return;
        }
        tela.pose().pushPose();
        // A full press shrinks the icon to 94% about its center.
        Motion.scaleAround(tela, x + size / 2f, y + size / 2f, 1f - 0.06f * press);
        try {
            pintarQuadradoRedondo(tela, aplic, x, y, size, false);
        } finally {
            // The pose is popped in finally, so a failing draw cannot leave the stack unbalanced.
            tela.pose().popPose();
        }
    }

    /** Notification badge on an icon, springs in (scale-pop) when its count changes. */
    private void pintarSelo(GuiGraphics tela, int aplic, int xIcone, int iconY, int tamIcone) {
        int selo = contagemDoSelo(aplic);
        // Start a pop when the count changes to a positive value, then spring it in.
        if (selo != seloAnterior[aplic]) {
            seloAnterior[aplic] = selo;
            if (selo > 0) popSelo[aplic].start();
        }
        if (selo <= 0) return;
        // The badge label is capped at "99+"; its width is at least 12 px.
        String rotulo = selo > 99 ? "99+" : String.valueOf(selo);
        int bw = Math.max(12, font.width(rotulo) + 6);
        int bx = xIcone + tamIcone - bw + 4;
        int by = iconY - 4;
        // Springy pop 0.4 -> 1.0 about the badge center (only while animating; 1.0 is a no-op).
        float pop = popSelo[aplic].t(260L, Motion.SPRING);
        // The pop runs from 40% to full size; popping checks that the scale is within 0.5% of 1
        // before it skips the transform.
        float scale = 0.4f + 0.6f * pop;
        boolean popping = scale < 0.995f || scale > 1.005f;
        if (popping) {
            tela.pose().pushPose();
            Motion.scaleAround(tela, bx + bw / 2f, by + 6f, scale);
        }
        boolean naoLido = aplic == 1 || aplic == 3 || aplic == 0; // red badge for these apps
        painel(tela, bx, by, bw, 12, 6, naoLido ? 0xFFEF4444 : comAlfa(tema().accent, 245), 0);
        textoNoMeio(tela, rotulo, bx, by + 2, bw, naoLido ? -1 : 0xFF0B0E14);
        if (popping) tela.pose().popPose();
    }

    /**
     * App icon of a launcher slot; the hover flag is not used.
     */
    private void pintarQuadradoRedondo(GuiGraphics tela, int aplic, int x, int y, int size, boolean ignorado) {
        appIcon(tela, LANCADOR[aplic], x, y, size);
    }

    private static final int BEZEL = 8;
    private static final int CASE_TOP = 30;

    /**
     * Returns the badge number for a launcher slot. Slot 1 counts conversations with pending
     * messages and skips numbers starting with "op:", blocked numbers, and groups the owner is not
     * a member of. Slots 11 and 0 are capped at 9.
     */
    private int contagemDoSelo(final int aplic) {
        if (this.estado == null) return 0;
        if (aplic == 1 && this.estado.caixaDeMensagens() != null) {
            MarcasDoMensageiro.garantir(this.dono);
            int quantosTu = 0;
            for (final ThreadView t : this.estado.caixaDeMensagens().privateThreads()) {
                final String numero = t.otherNumber() == null ? "" : t.otherNumber();
                if (numero.startsWith("op:") || MarcasDoMensageiro.BLOQUEADOS.contains(numero)) continue;
                if (ChatRegras.devidas(t.messages(), this.dono, null) > 0) quantosTu++;
            }
            for (final GroupView g : this.estado.caixaDeMensagens().groups()) {
                if (!g.members().contains(this.dono)) continue;
                if (ChatRegras.devidas(g.messages(), this.dono, null) > 0) quantosTu++;
            }
            return quantosTu;
        }
        if (aplic == 4 && this.estado.gallery() != null) {
            return 0;
        }
        if (aplic == 10 && MusicApp.NOW_PLAYING_NAME != null) return 1;
        if (aplic == 11 && !ClockApp.ALARMS.isEmpty())
            return Math.min(ClockApp.ALARMS.size(), 9);
        if (aplic == 3 && this.estado.redeSocial() != null) {
            return SocialLeitura.selo(this.estado.redeSocial());
        }
        if (aplic == 0 && this.dono.equals(this.meuId()))
            return Math.min(PocketRinger.missedCalls(), 9);
        return 0;
    }

    @Override
    public void openApp(final int novoApp) {
        super.setFocused(null);
        final int previous = this.appAberto;
        // The app that was open gets onClose before the state changes, and only when its index is
        // in range and it has an instance.
        if (this.appAberto >= 0 && this.appAberto < this.instanciasApp.length
                && this.instanciasApp[this.appAberto] != null) this.instanciasApp[this.appAberto].onClose();
        this.definirCentral(false);
        this.definirRecentes(false);
        // The app is removed from the recents list before being put back at the front, so it never
        // shows up twice; a negative id (home) is removed but not added.
        this.trilhaRecentes.remove(Integer.valueOf(novoApp));
        if (novoApp >= 0) {
            this.trilhaRecentes.add(0, Integer.valueOf(novoApp));
            this.abertoAsMs.put(novoApp, System.currentTimeMillis());
        }
        this.animAbrir.stop();
        this.appNoDedo = -1;
        while (this.trilhaRecentes.size() > 6) this.trilhaRecentes.remove(this.trilhaRecentes.size() - 1);
        this.appAberto = novoApp;
        // Missed calls are cleared only when the phone belongs to the local player, which is the
        // same check the badge count uses.
        if (novoApp == 0 && this.dono.equals(this.meuId())) {
            PocketRinger.clearMissed();
        }
        if (novoApp >= 0) {
            this.animSaiApp.stop();
            this.animEntraApp.start();
        } else {
            this.animEntraApp.stop();
            // The exit animation runs only when an app was actually open before, so going home
            // from home does not animate.
            if (previous >= 0) this.animSaiApp.start();
        }
        if (novoApp >= 0 && novoApp < this.instanciasApp.length && this.instanciasApp[novoApp] != null) {
            this.instanciasApp[novoApp].onOpen(this.contexto(null));
            Ringtones.open();
        }
    }

    @Override
    public void toast(final String recado) {
        legendaDaFoto = recado;
        avisoDesdeMs = Motion.now();
        avisoDuraMs = MS_AVISO;
    }

    @Override
    public SceneMirror alvoDaCamera() {
        return fboCamera;
    }

    @Override
    public ImageCache cacheDeTextura() {
        return cacheDeTexturas;
    }

    @Override
    public void savePhotoToDisk(GalleryPhoto photo) {
        // The photo's own image is written, not the current game frame.
        File pastaDoJogo = Minecraft.getInstance().gameDirectory;
        File pastaDeFotos = new File(new File(pastaDoJogo, "screenshots"), "phone_photos");
        String nome = "photo_" + System.currentTimeMillis() + ".png";
        try (NativeImage imagem = ImageCache.decodificar(photo.pixels())) {
            if (imagem == null || !(pastaDeFotos.exists() || pastaDeFotos.mkdirs())) {
                toast("Save failed");
                return;
            }
            Files.write(new File(pastaDeFotos, nome).toPath(), imagem.asByteArray());
            toast("Saved to screenshots/phone_photos/" + nome);
        } catch (Throwable falhou) {
            CelularMod.LOGGER.warn("Failed to save photo: {}", falhou.toString());
            toast("Save failed");
        }
    }

    @Override
    public void savePhotoToDisk() {
        try {
            Minecraft mc = Minecraft.getInstance();
            File pastaDoJogo = mc.gameDirectory;
            File pastaDeFotos = new File(new File(pastaDoJogo, "screenshots"), "phone_photos");
            // The folder is created only when it is missing; if it cannot be made, saving stops
            // with a message.
            boolean temPasta = pastaDeFotos.exists() || pastaDeFotos.mkdirs();
            if (!temPasta) {
                toast("Couldn't create screenshots/phone_photos/");
                return;
            }
            String nome = "photo_" + System.currentTimeMillis() + ".png";
            // The name is relative to the game directory and already includes the subfolder, so
            // the file ends up in screenshots/phone_photos.
            Screenshot.grab(pastaDoJogo, "phone_photos/" + nome, mc.getMainRenderTarget(),
                    quandoPronto -> { });
            toast("Saved to screenshots/phone_photos/" + nome);
        } catch (Throwable falhou) {
            CelularMod.LOGGER.warn("Failed to save photo: {}", falhou.toString());
            toast("Save failed");
        }
    }

    @Override
    public void requestLock() {
        trancado = true;
        // Resetting to -1 makes the unlock tracking start fresh the next time the lock screen is
        // shown.
        gruposTravaAnterior = -1;
        animAbrir.stop();
    }

    @Override
    public Font font() {
        return this.font;
    }

    @Override
    public String getChatDraft() {
        return rascunhoConversa;
    }

    @Override
    public void setChatDraft(final String valor) {
        rascunhoConversa = valor == null ? "" : valor;
    }

    @Override
    public String getChatTarget() {
        return alvoConversa;
    }

    @Override
    public void setChatTarget(final String valor) {
        alvoConversa = valor == null ? "" : valor;
    }

    @Override
    public void drawButton(final GuiGraphics tela, final String texto, final int x, final int y, final int w, final int h) {
        this.botao(tela, texto, x, y, w, h);
    }

    @Override
    public void setFocusedWidget(final GuiEventListener componente) {
        this.darFoco(componente);
    }

    public float phoneScale() {
        return escalaDoAparelho;
    }

    public int phoneScreenOffsetX() {
        return margemJanelaX;
    }

    public int phoneScreenOffsetY() {
        return margemJanelaY;
    }

    @Override
    public void porWidgetDeApp(final Renderable componente) {
        this.widgetsDoApp.add(componente);
        if (componente instanceof AbstractWidget aw) {
            super.addRenderableWidget(aw);
        }
    }

    @Override
    public void removeAppWidget(final Renderable componente) {
        this.widgetsDoApp.remove(componente);
        if (componente instanceof AbstractWidget aw) {
            super.removeWidget(aw);
        }
    }

    @Override
    public void openBottomSheet(final BottomSheet sheet) {
        this.folhaAberta = sheet;
    }

    @Override
    public void fecharGaveta() {
        this.folhaAberta = null;
    }

    @Override
    public boolean gavetaAberta() {
        return this.folhaAberta != null && !this.folhaAberta.isClosed();
    }

    @Override
    public void openPicker(final PhotoPicker picker) {
        this.seletorAberto = picker;
    }

    @Override
    public void closePicker() {
        this.seletorAberto = null;
    }

    @Override
    public boolean isPickerOpen() {
        return this.seletorAberto != null && !this.seletorAberto.isClosed();
    }

    private AppContext contexto(final GuiGraphics tela) {
        // The context is reused only within one frame, matched by the same GuiGraphics object. A
        // null graphics object always builds a fresh context and is never cached.
        if (tela != null && contextoDoFrame != null && contextoDoFrame.graphics() == tela) {
            return contextoDoFrame;
        }
        final DeviceLayout medidas = new DeviceLayout(
                this.telaX(), this.telaY(), this.telaW(), this.telaH(),
                this.utilX(), this.utilY(), this.utilW(), this.utilH());
        final AppContext novo = new AppContext(tela, medidas, this.tema(), this.estado, this.chamada, this.dono, this,
                this.font);
        if (tela != null) contextoDoFrame = novo;
        return novo;
    }

    private DeviceTheme tema() {
        final String id = this.estado != null ? this.estado.themeId() : null;
        final int destaque = ClientPrefs.effectiveAccent();
        // The theme is rebuilt only when the theme id or the accent has changed; the id comparison
        // also treats null as a value of its own.
        if (temaEmCache == null || destaque != destaqueEmCache
                || (id == null ? idTemaEmCache != null : !id.equals(idTemaEmCache))) {
            idTemaEmCache = id;
            destaqueEmCache = destaque;
            temaEmCache = DeviceTheme.of(id, destaque);
        }
        return temaEmCache;
    }

    private String nomeDoTema() {
        final String id = this.estado != null ? this.estado.themeId() : null;
        if (id == null) return "Neon";
        for (int i = 0; i < IDS_TEMA.length; i++) if (IDS_TEMA[i].equals(id)) return NOMES_TEMA[i];
        return "Neon";
    }

    private String proximoTema() {
        final String id = this.estado != null ? this.estado.themeId() : null;
        if (id == null) return IDS_TEMA[0];
        for (int i = 0; i < IDS_TEMA.length; i++) {
            // Modulo wraps the last theme back to the first. An unknown id or null starts at the
            // first theme.
            if (IDS_TEMA[i].equals(id)) return IDS_TEMA[(i + 1) % IDS_TEMA.length];
        }
        return IDS_TEMA[0];
    }

    private int telaX() {
        return this.molduraX + BEZEL;
    }

    private int telaY() {
        return this.molduraY + BEZEL + 4;
    }

    private int telaW() {
        return this.molduraW - BEZEL * 2;
    }

    private int telaH() {
        // The screen height subtracts three bezels, one more than the width, which leaves room for
        // the 4 px top shift and the bottom area.
        return this.molduraH - BEZEL * 3;
    }

    private int utilX() {
        return this.telaX() + 12;
    }

    private int utilY() {
        return this.telaY() + 30;
    }

    private int utilW() {
        return this.telaW() - 24;
    }

    private int utilH() {
        // The usable height removes 30 px of header, 20 px of footer and 4 px of spacing.
        return this.telaH() - 30 - 20 - 4;
    }

    // Rounded rectangle built from fills; the corners are drawn row by row along a circle arc.
    private void painel(final GuiGraphics tela, final int x, final int y, final int w, final int h,
                        final int raio, final int cor, final int destaque) {
        if (w <= 0 || h <= 0) return;
        // The radius is capped at half the shorter side, so the corner insets never cross and the
        // two centre fills never get a negative span; a negative radius becomes 0 and draws a
        // plain rectangle.
        final int r = Math.max(0, Math.min(raio, Math.min(w, h) / 2));
        tela.fill(x + r, y, x + w - r, y + h, cor);
        tela.fill(x, y + r, x + w, y + h - r, cor);
        for (int i = 0; i < r; i++) {
            // Each row i of the corner is inset by r minus the circle's horizontal half-width at
            // that row, measured at the row's lower edge (r-1-i). For r=4, row 0 gives round(4 -
            // sqrt(16-9)) = round(1.35) = 1.
            final int inset = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            tela.fill(x + inset, y + i, x + w - inset, y + i + 1, cor);
            tela.fill(x + inset, y + h - i - 1, x + w - inset, y + h - i, cor);
        }
        // The highlight edges are drawn only when the colour's alpha byte is non-zero, so passing
        // an accent with alpha 0 turns them off.
        if (destaque >>> 24 != 0) {
            tela.fill(x + r, y, x + w - r, y + 1, destaque);
            tela.fill(x + r, y + h - 1, x + w - r, y + h, comAlfa(destaque, 70));
        }
    }

    private void sombra(final GuiGraphics tela, final int x, final int y, final int w, final int h) {
        tela.fill(x + 3, y + 5, x + w - 3, y + h, 0x66000000);
        tela.fill(x + 7, y + 9, x + w + 2, y + h + 4, 0x33000000);
    }

    private boolean comAnimacao() {
        return !ClientPrefs.batterySaver();
    }

    private static float suavizar(final float avanco) {
        final float c = Mth.clamp(avanco, 0f, 1f);
        // Ease-out quadratic applied to progress clamped to 0..1. An input of 0.5 gives 0.75.
        return 1f - (1f - c) * (1f - c);
    }

    private int corDoPainel() {
        return this.tema().dark ? comAlfa(0xFF0B0E14, 252) : comAlfa(0xFFF7F9FC, 252);
    }

    private void fundoDePainel(final GuiGraphics tela) {
        tela.fill(this.telaX(), this.telaY() + CASE_TOP - 8, this.telaX() + this.telaW(),
                this.telaY() + this.telaH(), this.corDoPainel());
    }

    private int vidro(final int alfaNoEscuro) {
        return this.tema().dark ? comAlfa(0xFFFFFFFF, alfaNoEscuro)
                : comAlfa(0xFF0B1220, Math.max(20, Math.round(alfaNoEscuro * 0.80f)));
    }

    private void irParaPagina(final int page) {
        // Requests for the current page or one outside 0..1 do nothing.
        if (page == paginaHome || page < 0 || page >= PAGINAS_HOME) return;
        // The animation starts from the current offset plus the jump distance and eases to 0, so
        // the move from the old page stays smooth instead of snapping.
        final float off = this.deslocamentoHome() + (page - paginaHome) * (float) this.telaW();
        paginaHome = page;
        puxandoPagina = false;
        assentaPagina.duration(240).easing(Motion.OUT_CUBIC);
        assentaPagina.snap(off);
        assentaPagina.set(0f);
    }

    private void assentarPagina() {
        final int sw = this.telaW();
        final float off = puxaPaginaPx;
        // The release point is projected about 0.16 s ahead using the drag velocity, so a fast
        // flick changes page even when the finger has moved less than the 26% threshold.
        final float projected = off + puxaPaginaVel * 0.16f;
        int alvo = paginaHome;
        // Only pages 0 and 1 exist; the bounds checks keep the target inside that range.
        if (projected < -sw * 0.26f && paginaHome < 1) alvo = paginaHome + 1;
        else if (projected > sw * 0.26f && paginaHome > 0) alvo = paginaHome - 1;
        // The rest offset is taken relative to the new page: moving one page forward shifts it by
        // one screen width. For a screen 200 wide with a -80 drag that settles on the next page,
        // 80 is left to animate back to 0.
        final float rest = off + (alvo - paginaHome) * sw;
        paginaHome = alvo;
        long dur = 240;
        final float speed = Math.abs(puxaPaginaVel);
        // A fast release settles in the time the remaining distance would take at that speed, kept
        // between 140 and 240 ms. At 120 px left and 600 px/s that is 200 ms.
        if (speed > 300f) {
            dur = Mth.clamp(Math.round(Math.abs(rest) / speed * 1000f), 140, 240);
        }
        assentaPagina.duration(dur).easing(Motion.OUT_CUBIC);
        assentaPagina.snap(rest);
        assentaPagina.set(0f);
        puxaPaginaVel = 0f;
    }

    private void destravarAgora() {
        trancado = false;
        animEntraApp.stop();
        animAbrir.start();
        Ringtones.confirm();
    }

    private void alternarCentral() {
        final boolean open = !centralAberta;
        this.definirCentral(open);
        if (open) Ringtones.confirm();
    }

    private void definirCentral(final boolean open) {
        this.definirCentral(open, -1f);
    }

    private void definirCentral(final boolean open, final float from) {
        // The shade and recents are mutually exclusive: opening either one closes the other.
        if (open) this.definirRecentes(false);
        centralAberta = open;
        // Preferences are flushed when the shade closes while a slider is still being held, so the
        // value being dragged is kept.
        if (reguaNoDedo == 1) {
            ClientPrefs.flush();
        }
        reguaNoDedo = 0;
        if (from >= 0f) quantoCentral.snap(from);
        quantoCentral.duration(260).easing(Motion.OUT_CUBIC);
        quantoCentral.set(open ? 1f : 0f);
        if (open) NotificationShade.restartEntry();
    }

    private void definirRecentes(final boolean open) {
        // Repeated calls with the same state return early, so the cascade timer restarts only when
        // recents actually opens.
        if (recentesAbertas == open) return;
        recentesAbertas = open;
        if (open) {
            this.definirCentral(false);
            cascataRecentes.start();
        }
        fadeRecentes.duration(220).easing(Motion.OUT_CUBIC);
        fadeRecentes.set(open ? 1f : 0f);
    }

    private void recorteLogico(final GuiGraphics tela, int x, int y, int w, int h) {
        final float sc = escalaDoAparelho;
        // Pending draws are flushed so the scissor change does not apply to geometry queued before
        // it.
        tela.flush();
        // Logical coordinates are scaled and shifted into window pixels before scissoring; floor
        // on the start and ceil on the end keep partial pixels inside the clip.
        tela.enableScissor((int) Math.floor(x * sc + margemJanelaX),
                (int) Math.floor(y * sc + margemJanelaY),
                (int) Math.ceil((x + w) * sc + margemJanelaX),
                (int) Math.ceil((y + h) * sc + margemJanelaY));
    }

    private void fimDoRecorte(final GuiGraphics tela) {
        tela.flush();
        tela.disableScissor();
    }

    private void recorteDaTela(final GuiGraphics tela) {
        this.recorteDaTela(tela, this.telaY() + CASE_TOP - 8, this.telaY() + this.telaH());
    }

    private void recorteDaTela(final GuiGraphics tela, final int topY, final int bottomY) {
        final float s = this.escalaDoAparelho;
        // The clip is inset by 1 px on each side so content does not paint over the screen edge.
        final int x1 = (int) Math.floor((this.telaX() + 1) * s + this.margemJanelaX);
        final int y1 = (int) Math.floor(topY * s + this.margemJanelaY);
        final int x2 = (int) Math.ceil((this.telaX() + this.telaW() - 1) * s + this.margemJanelaX);
        final int y2 = (int) Math.ceil(bottomY * s + this.margemJanelaY);
        tela.enableScissor(x1, y1, x2, y2);
    }

    private static boolean botaoEsquerdoPreso() {
        try {
            return GLFW.glfwGetMouseButton(Minecraft.getInstance().getWindow().getWindow(),
                    GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static int comAlfa(final int rgb, final int alfa) {
        // Alpha is clamped to 0..255 and replaces the colour's own alpha; the RGB part is kept
        // unchanged.
        return (Mth.clamp(alfa, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    private void escrever(final GuiGraphics tela, final String texto, final int x, final int y, final int cor) {
        tela.drawString(this.font, texto, x, y, cor, false);
    }

    private void textoADireita(final GuiGraphics tela, final String texto, final int xDireita, final int y, final int cor) {
        tela.drawString(this.font, texto, xDireita - this.font.width(texto), y, cor, false);
    }

    private void textoNoMeio(final GuiGraphics tela, final String texto, final int x, final int y, final int w, final int cor) {
        tela.drawString(this.font, texto, x + (w - this.font.width(texto)) / 2, y, cor, false);
    }

    private void textoEscaladoNoMeio(final GuiGraphics tela, final String texto, final int xCentro, final int y,
                                     final float scale, final int cor) {
        tela.pose().pushPose();
        tela.pose().translate(xCentro - this.font.width(texto) * scale / 2f, y, 0);
        tela.pose().scale(scale, scale, 1f);
        tela.drawString(this.font, texto, 0, 0, cor, false);
        tela.pose().popPose();
    }

    private void botao(final GuiGraphics tela, final String texto, final int x, final int y, final int w, final int h) {
        final int destaque = this.tema().accent;
        this.painel(tela, x, y, w, h, Math.max(5, h / 2), comAlfa(destaque, 78), comAlfa(destaque, 125));
        this.textoNoMeio(tela, texto, x, y + 5, w, this.tema().text);
    }

    private String encurtar(final String texto, final int larguraMax) {
        if (this.font.width(texto) <= larguraMax) return texto;
        String clipped = texto;
        // Characters are removed until the text plus "..." fits, but at least three characters are
        // always kept, so very narrow widths can still overflow.
        while (clipped.length() > 3 && this.font.width(clipped + "...") > larguraMax) {
            clipped = clipped.substring(0, clipped.length() - 1);
        }
        return clipped + "...";
    }

    private static boolean dentro(final double px, final double py, final int x, final int y, final int w, final int h) {
        // The hit box includes the left and top edges but excludes the right and bottom ones.
        return px >= x && py >= y && px < x + w && py < y + h;
    }
}
