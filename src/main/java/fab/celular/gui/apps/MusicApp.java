package fab.celular.gui.apps;

import fab.celular.client.ClientPrefs;
import fab.celular.client.midi.MidiSongs;
import fab.celular.client.midi.SongPlayer;
import fab.celular.gui.AppContext;
import fab.celular.gui.CelularScreen;
import fab.celular.gui.DeviceLayout;
import fab.celular.gui.DeviceTheme;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;
import fab.celular.gui.widgets.TextField;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_6880;
import net.minecraft.class_7833;

/**
 * App de música: toca os discos vanilla pelo canal da jukebox, então o volume
 * de Jukebox/Records já os regula. A aba MIDI importa arquivos .mid e os toca
 * para os jogadores em volta (ver SongPlayer).
 *
 * Uma voz por vez: {@code vozAtual} é estática e sobrevive ao fechar o app;
 * {@link #faixaAtual} decide o que a UI mostra. As capas são desenhadas por
 * código (gradientes com listras, selo no canto) e o fundo se tinge com a cor
 * da faixa atual.
 */
public final class MusicApp extends AppScreen {

    private record Disco(String nome, class_6880<class_3414> som) {}

    /**
     * Order matters: index 0 is what the play button starts when nothing is playing, and the idle
     * cover draws the first four entries as a 2x2 grid, so this array needs at least four discs.
     */
    private static final Disco[] ACERVO = new Disco[] {
        new Disco("C418 - 13", class_3417.field_14592),
        new Disco("C418 - Cat", class_3417.field_14744),
        new Disco("C418 - Blocks", class_3417.field_14829),
        new Disco("C418 - Chirp", class_3417.field_15039),
        new Disco("C418 - Far", class_3417.field_14944),
        new Disco("C418 - Mall", class_3417.field_15059),
        new Disco("C418 - Mellohi", class_3417.field_15169),
        new Disco("C418 - Stal", class_3417.field_14578),
        new Disco("C418 - Strad", class_3417.field_14656),
        new Disco("C418 - Ward", class_3417.field_14838),
        new Disco("C418 - 11", class_3417.field_14654),
        new Disco("C418 - Wait", class_3417.field_14759),
        new Disco("Lena Raine - Otherside", class_3417.field_35343),
        new Disco("Lena Raine - Pigstep", class_3417.field_23968)
    };

    /**
     * Durations in seconds, matched to ACERVO by index; the two arrays must stay in the same
     * order. duracaoSeg returns 180 for any index past the end of this array.
     */
    private static final int[] SEGUNDOS = { 178, 185, 345, 185, 174, 197, 96, 150, 188, 251, 71, 238, 195, 148 };

    /** Gradientes das capas (topo, base). */
    private static final int[][] PALETAS = {
        { -8635667, -2414729 },
        { -15817239, -14494738 },
        { -680437, -1096636 },
        { -15681151, -15817239 },
        { -1292135, -680437 },
        { -10262799, -15681151 }
    };

    // --- Estado global — um único para a vida inteira do mod --------------------
    // Nome da faixa em reprodução, legível de fora do app.
    public static volatile String NOW_PLAYING_NAME;
    private static class_1109 vozAtual;
    private static void anunciar(String nome) { NOW_PLAYING_NAME = nome; }

    /** Fim do timer de sono em System.currentTimeMillis; 0 = desligado.
     *  Sobrevive ao fechar o app: tickGlobalSleepTimer o checa e cala o som
     *  mesmo sem UI aberta. */
    private static long fimDoSonoMs = 0L;

    // --- Geometria das zonas empilhadas (relativa ao topo do palco). ----------
    private static final int CAPA_LADO = 104;
    private static final int CAPA_Y = 74;            // layout empilhado
    /**
     * These offsets build on each other. Changing one moves everything below it (SOB_CAPA 178,
     * TITULO_Y 190, TRILHA_Y 226, FILEIRA_Y 268, RUBRICA_Y 300, MOSAICO_Y 316).
     */
    private static final int SOB_CAPA = CAPA_Y + CAPA_LADO;
    private static final int TITULO_Y = SOB_CAPA + 12;
    private static final int TRILHA_Y = TITULO_Y + 36;
    private static final int FILEIRA_Y = TRILHA_Y + 42;
    private static final int RUBRICA_Y = FILEIRA_Y + 32;     // rubrica "Up next"
    private static final int MOSAICO_Y = RUBRICA_Y + 16;     // primeira linha de capas
    private static final int VAO = 12;
    private static final int ARTE_H = 92;            // capa
    private static final int LADRILHO_H = 122;       // capa + rótulo (2 linhas)
    private static final int BASE_LADRILHO = 100;    // alvo de afundo dos ladrilhos
    private static final int BASE_CARTAO = 200;      // alvo de afundo dos cartões MIDI
    /**
     * All pressable targets share one id space: Comando ordinals 0-4, these three ids 60-62, tiles
     * from 100 + i, MIDI cards from 200 + i. The ranges must not overlap, so tiles must stay below
     * 100.
     */
    private static final int ALVO_TOCAR_MIDI = 60;
    private static final int ALVO_BAIXAR = 61;
    private static final int ALVO_PASTA = 62;

    /** Chamado a cada tick: vence o timer de sono, respeita o mudo e avança a fila. */
    public static void tickGlobalSleepTimer() {
        // Sleep expiry and mute come before avancarFila, so a silenced track is already cleared
        // and the queue does not start the next one in the same tick.
        if (venceuOSono() || (vozAtual != null && ClientPrefs.semSom())) calarAudio();
        avancarFila();
    }

    // --- Abas ---------------------------------------------------------------------
    private static final String[] ABAS = { "Discs", "MIDI" };
    private static final int ABAS_Y = 42;
    private static final int ABAS_H = 28;

    private static final int URL_Y = 78;
    private static final int URL_H = 32;

    private static final int RECADO_Y = 118;
    private static final int LISTA_Y = 132;
    private static final int CARTAO_H = 52;
    private static final int VIZINHO_H = 56;        // cartão "Tocando por perto"
    private static final int RODAPE_H = 78;
    private static final int BOTAO_BAIXAR_W = 58;
    private static final int BOTAO_PASTA_W = 66;

    // --- Transportes: deslocamento do centro + raio; o TOCAR é o maior.
    private enum Comando {
        /**
         * dx is the offset from the center of the stage, and raio is both the drawn radius and the
         * click radius (plus 3 px).
         */
        ALEATORIO(-118, 17), ANTERIOR(-64, 19), TOCAR(0, 26), PROXIMA(64, 19), SONO(118, 17);
        private final int dx, raio;
        Comando(int dx, int raio) { this.dx = dx; this.raio = raio; }
    }
    private static final Comando[] FILEIRA = Comando.values();
    private static final Comando[] PULOS = { Comando.ANTERIOR, Comando.PROXIMA };

    /** Passos do timer de sono. */
    private static final long[] SONO_PASSOS = { 10 * 60_000L, 30 * 60_000L, 60 * 60_000L, 0L };
    /**
     * Paired by index with SONO_PASSOS.
     */
    private static final String[] SONO_ROTULOS = { "10 min", "30 min", "60 min", "off" };
    /** Limiares do tempo restante que escolhem o próximo passo do timer. */
    private static final long[] SONO_LIMIARES = { 1L, 11 * 60_000L, 31 * 60_000L };

    /** Área do app: da barra de status até a barra de navegação. */
    private record Palco(int x, int y, int w, int h) {
        static Palco de(AppContext ctx) {
            DeviceLayout l = ctx.layout();
            int topo = l.screenY + 22;
            // Height is at least 80, even if the navigation bar sits too close to the top.
            return new Palco(l.screenX, topo, l.screenW, Math.max(80, l.navBarY - topo));
        }
        int meio() { return x + w / 2; }
        int pe() { return y + h - 4; }
    }

    // --- UI state ---------------------------------------------------------------
    /** Faixa em reprodução (-1 = nenhuma). */
    private static int faixaAtual = -1;

    /**
     * Static so that playback progress survives closing and reopening the app.
     */
    private static long marcaInicioMs = 0L;
    private static boolean aleatorio = false;

    private int faixaDoFade = -1;                       // detecta troca e dispara o fade
    private final Motion.Scroll rolagem = new Motion.Scroll();
    private final Motion.Value giro = new Motion.Value(0f, 600, Motion.OUT_CUBIC);
    private final Motion.Value afundo = new Motion.Value(0f, 130, Motion.OUT_CUBIC);
    private final Motion.Timer trocaGlifo = new Motion.Timer();
    private final Motion.Timer anelAleatorio = new Motion.Timer();
    private final Motion.Timer anelSono = new Motion.Timer();
    // Fade da cor do fundo ao trocar de faixa.
    private final Motion.Timer fade = new Motion.Timer();
    /**
     * 0 stands for the theme color. Colors from entreCores always carry alpha 0xFF, so a real
     * color is never 0.
     */
    private int corDe = 0, corPara = 0;                 // 0 = ainda usa a cor do tema
    // Gradiente do fundo deste quadro, lido por fundoEm.
    private int fundoTopo, fundoY0, fundoY1, fundoBase;
    private float anguloVinil;     // graus
    private long ultimoFrameMs = Motion.now();
    private boolean glifoEraTocando;
    private int ladrilhoSobMouse = -1;
    private int alvoAfundado = -1, ladrilhoPendente = -1;
    private boolean arrastandoMosaico;
    /**
     * Static because the static avancarFila reads it to hold the queue still while the user drags
     * the bar.
     */
    private static boolean puxandoTrilha;
    private double arrastoY;
    private float fracaoTrilha;

    // --- Aba MIDI — estado de UI ------------------------------------------------
    /** 0 = discos · 1 = MIDI. */
    private int aba = 0;
    private TextField campoUrl;
    private final Motion.Scroll rolagemMidi = new Motion.Scroll();
    private int midiSelecionada = -1, cartaoPendente = -1;
    private boolean arrastandoMidi, puxandoVolume;
    private double arrastoMidiY;
    private int volumeArrastado = -1;

    public MusicApp() { super("Music", 10); }

    @Override
    public void render(AppContext ctx, int mouseX, int mouseY, float partialTick) {
        Palco p = Palco.de(ctx);
        class_332 g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        int accent = corDeDestaque(t);

        // Timer venceu ou o som parou por fora: limpa o estado.
        if (venceuOSono() || (faixaAtual >= 0 && vozAtual == null)) parar();

        // Troca de faixa: registra o alvo e dispara o fade.
        if (faixaDoFade != faixaAtual) {
            faixaDoFade = faixaAtual;
            if (faixaAtual >= 0) iniciarFade(corDaCapa(ACERVO[faixaAtual].nome(), 0));
        }

        girarVinil(faixaAtual >= 0);
        // The pressed target is released only after the spring back to 0 has finished, so the
        // release animation still scales the right element.
        if (alvoAfundado >= 0 && afundo.target() == 0f && !afundo.animating()) alvoAfundado = -1;
        // Topo tingido pela cor da faixa, dissolvendo no fundo do tema na
        // parte de baixo.
        int tinta = entreCores(corDe == 0 ? accent : corDe, corPara == 0 ? accent : corPara,
                fade.t(480L, Motion.OUT_CUBIC));
        fundoTopo = misturar(v2Bg(t), tinta, t.dark ? 0.34f : 0.20f);
        fundoY0 = p.y();
        fundoY1 = p.y() + Math.round(p.h() * 0.62f);
        fundoBase = v2Bg(t);
        g.method_25296(p.x(), p.y(), p.x() + p.w(), fundoY1, fundoTopo, fundoBase);
        g.method_25294(p.x(), fundoY1, p.x() + p.w(), p.y() + p.h(), fundoBase);

        desenharCabecalho(ctx, p);
        desenharAbas(ctx, p, accent);
        if (aba == 0) {
            desenharPlayer(ctx, p, accent, mouseX, mouseY);
            desenharMosaico(ctx, p, accent, mouseX, mouseY);
        } else {
            desenharMidi(ctx, p, accent, mouseX, mouseY);
        }
    }

    private void desenharCabecalho(AppContext ctx, Palco p) {
        DeviceTheme t = ctx.theme();
        drawScaled(ctx.graphics(), Fonts.bold(), "Music", p.x() + 16, p.y() + 12, 1.6f, t.onSurface);
        // Subtítulo: contagem do sono, tamanho do acervo ou da lista MIDI.
        String sobra = restaDoSono();
        String legenda;
        if (!sobra.isEmpty()) {
            legenda = "Stops in " + sobra;
        } else if (aba == 0) {
            legenda = "Your library \u00b7 " + ACERVO.length + " discs";
        } else {
            int quantas = MidiSongs.lista().size();
            legenda = quantas == 0
                ? "Import songs from .mid files"
                : quantas + (quantas == 1 ? " song \u00b7 heard 48 blocks away" : " songs \u00b7 heard 48 blocks away");
        }
        draw(ctx, legenda, p.x() + 16, p.y() + 30, v2Muted(t));
    }

    /** Duas pílulas; a da aba ativa ganha a cor de destaque. */
    private void desenharAbas(AppContext ctx, Palco p, int accent) {
        class_332 g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        int x = p.x() + 16, y = p.y() + ABAS_Y, w = p.w() - 32;
        pill(g, x, y, w, ABAS_H, withAlpha(t.onSurface, t.dark ? 18 : 14));
        int meia = w / 2;
        for (int i = 0; i < ABAS.length; i++) {
            boolean ativa = i == aba;
            int ix = x + i * meia;
            if (ativa) pill(g, ix + 2, y + 2, meia - 4, ABAS_H - 4, accent);
            drawCentered(g, ativa ? Fonts.bold() : ctx.font(), ABAS[i],
                ix, y + 9, meia, ativa ? v2OnAccent(accent) : v2Muted(t));
        }
    }

    // --- Player do topo ----------------------------------------------------------

    /** Avança o ângulo do vinil pelo tempo real do quadro; a velocidade é
     *  suavizada por {@code giro} ao tocar e ao parar. */
    private void girarVinil(boolean tocando) {
        long agora = Motion.now();
        // dt is capped at 0.1 s so that a long pause between frames does not make the disc jump.
        // The disc spins at 54 degrees per second at full speed.
        float dt = Math.min(0.1f, (agora - ultimoFrameMs) / 1000f);
        ultimoFrameMs = agora;
        giro.set(tocando ? 1f : 0f);
        if (!Motion.reduced()) {
            // With reduced motion the angle stays fixed, while giro still eases toward its target.
            anguloVinil = (anguloVinil + giro.get() * 54f * dt) % 360f;
        }
    }

    /** Fator de afundo do alvo pressionado (comando, ladrilho ou cartão). */
    private float escalaAfundada(int alvo) {
        return alvoAfundado == alvo ? 1f - 0.07f * afundo.get() : 1f;
    }

    private void afundar(int alvo) { alvoAfundado = alvo; afundo.snap(1f); }

    private void soltar() { if (alvoAfundado >= 0) afundo.set(0f); }

    private void desenharPlayer(AppContext ctx, Palco p, int accent, int mouseX, int mouseY) {
        class_332 g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        class_327 bold = Fonts.bold();
        int x = p.x(), y = p.y(), w = p.w();
        boolean tocando = faixaAtual >= 0 && faixaAtual < ACERVO.length;
        int cx = p.meio();

        // O vinil gira atrás da capa, aparecendo pela direita; o rótulo tem a cor da capa.
        int capaX = cx - CAPA_LADO / 2, capaY = y + CAPA_Y;
        if (tocando || giro.get() > 0.01f) {
            int vx = capaX + CAPA_LADO + 2, vy = capaY + CAPA_LADO / 2;
            g.method_51448().method_22903();
            g.method_51448().method_46416(vx, vy, 0f);
            g.method_51448().method_22907(class_7833.field_40718.rotationDegrees(anguloVinil));
            g.method_51448().method_46416(-vx, -vy, 0f);
            // While the disc spins down after stopping, no track is playing, so the label takes
            // its color from disc 0.
            String rotulo = ACERVO[tocando ? faixaAtual : 0].nome();
            fillCircle(g, vx, vy, 40, 0xFF20242E);          // disco
            ring(g, vx, vy, 40, 2, 0xFF2C313D);             // borda do vinil
            // Anéis de sulco + o rótulo colorido do núcleo.
            ring(g, vx, vy, 34, 1, 0x2EFFFFFF);
            ring(g, vx, vy, 27, 1, 0x22FFFFFF);
            ring(g, vx, vy, 21, 1, 0x1AFFFFFF);
            fillCircle(g, vx, vy, 13, corDaCapa(rotulo, 0));
            fillCircle(g, vx, vy, 4, v2Bg(t));               // furo central
            g.method_51448().method_22909();
        }
        if (tocando) {
            capa(g, capaX, capaY, CAPA_LADO, ACERVO[faixaAtual].nome(), true);
        } else {
            // Ociosa: mosaico 2x2 com as quatro primeiras capas.
            for (int q = 0; q < 4; q++) {
                capaChapada(g, capaX + (q & 1) * (CAPA_LADO / 2), capaY + (q >> 1) * (CAPA_LADO / 2),
                    CAPA_LADO / 2, CAPA_LADO / 2, ACERVO[q].nome());
            }
            selo(g, capaX, capaY, CAPA_LADO);
            arredondarSobreFundo(g, capaX, capaY, CAPA_LADO, CAPA_LADO, 16);
        }

        String titulo = tocando ? tituloDe(ACERVO[faixaAtual].nome()) : "Vanilla discs";
        String artista = tocando ? artistaDe(ACERVO[faixaAtual].nome()) : "Tap a cover to start";
        // The available width is divided by the 1.2 scale, because fit measures at scale 1.
        String tituloCurto = fit(bold, titulo, (int) ((w - 96) / 1.2f));
        textoEscaladoNoCentro(g, bold, tituloCurto, cx, y + TITULO_Y, 1.2f, t.onSurface);
        textoEscaladoNoCentro(g, ctx.font(), fit(ctx, artista, w - 60), cx, y + TITULO_Y + 18, 1f, v2Muted(t));
        // VU ao lado do título quando toca; o valor vem do relógio, não do áudio.
        if (tocando) {
            int meia = (int) (bold.method_1727(tituloCurto) * 1.2f) / 2;
            barrasVU(g, cx - meia - 8 - 13, y + TITULO_Y + 11, accent);
        }

        int dur = tocando ? duracaoSeg(faixaAtual) : 0;
        float corridos = tocando
            ? Math.max(0f, Math.min(dur, (System.currentTimeMillis() - marcaInicioMs) / 1000f)) : 0f;
        int trilhaX = x + 36, trilhaY = y + TRILHA_Y, trilhaW = w - 72;
        // While dragging, the bar follows the drag fraction, not the clock.
        float frac = puxandoTrilha ? fracaoTrilha : (dur > 0 ? corridos / dur : 0f);
        // Trilha fina com puxador circular.
        pill(g, trilhaX, trilhaY, trilhaW, 6, withAlpha(t.onSurface, t.dark ? 40 : 30));
        if (dur > 0) {
            int cheio = Math.round(trilhaW * frac);
            if (cheio > 6) pill(g, trilhaX, trilhaY, cheio, 6, accent);
            // The knob is kept 6 px inside each end of the bar.
            int puxadorX = Math.min(trilhaX + trilhaW - 6, Math.max(trilhaX + 6, trilhaX + cheio));
            boolean perto = puxandoTrilha || inside(mouseX, mouseY, trilhaX - 6, trilhaY - 10, trilhaW + 12, 20);
            int raio = puxandoTrilha ? 8 : (perto ? 7 : 6);
            if (puxandoTrilha) fillCircle(g, puxadorX, trilhaY + 3, raio + 4, withAlpha(accent, 60));
            fillCircle(g, puxadorX, trilhaY + 3, raio, 0xFFFFFFFF);
        }
        drawScaled(g, ctx.font(), mmss(Math.round(dur * frac)), trilhaX, trilhaY + 11, 0.85f, v2Muted(t));
        drawScaledRight(g, ctx.font(), mmss(dur), trilhaX + trilhaW, trilhaY + 11, 0.85f, v2Muted(t));

        // Fileira principal: aleatório · ⏮ ⏯ ⏭ · sono — 5 transportes, a
        // coluna central maior.
        int cy = y + FILEIRA_Y;
        boolean sonoLigado = fimDoSonoMs > System.currentTimeMillis();
        botaoDeEstado(g, t, cx + Comando.ALEATORIO.dx, cy, aleatorio, accent, anelAleatorio, Comando.ALEATORIO, true);
        botaoDeEstado(g, t, cx + Comando.SONO.dx, cy, sonoLigado, accent, anelSono, Comando.SONO, false);
        for (Comando salto : PULOS) {
            int bx = cx + salto.dx;
            g.method_51448().method_22903();
            Motion.scaleAround(g, bx, cy, escalaAfundada(salto.ordinal()));
            fillCircle(g, bx, cy, salto.raio, withAlpha(t.onSurface, t.dark ? 26 : 20));
            glifoPular(g, bx, cy, salto == Comando.PROXIMA, t.onSurface);
            g.method_51448().method_22909();
        }
        // TOCAR: o glifo antigo esmaece enquanto o novo aparece, com um pulso de escala.
        g.method_51448().method_22903();
        // For 300 ms after a press, the play button pulses from 1.12 down to 1.
        float pulo = trocaGlifo.running(300)
            ? 1f + 0.12f * (1f - trocaGlifo.t(300, Motion.OUT_CUBIC)) : 1f;
        Motion.scaleAround(g, cx, cy, escalaAfundada(Comando.TOCAR.ordinal()) * pulo);
        fillCircle(g, cx, cy, Comando.TOCAR.raio, accent);
        int sobreAccent = v2OnAccent(accent);
        boolean noAr = tocando;
        // Over the first 180 ms the old glyph fades out while the new one fades in. Before any
        // press the timer has not started and only the current glyph is drawn.
        float gt = trocaGlifo.started() ? trocaGlifo.t(180) : 1f;
        if (gt < 1f) {
            float f = gt;
            Motion.withAlpha(g, 1f - f, () -> glifoTocar(g, cx, cy, glifoEraTocando, sobreAccent));
            Motion.withAlpha(g, f, () -> glifoTocar(g, cx, cy, noAr, sobreAccent));
        } else glifoTocar(g, cx, cy, noAr, sobreAccent);
        g.method_51448().method_22909();
    }

    /** Botão de estado (aleatório/sono): preenchido com o destaque quando ligado;
     *  um anel que se expande marca o acionamento. */
    private void botaoDeEstado(class_332 g, DeviceTheme t, int cx, int cy, boolean ligado, int accent,
                               Motion.Timer pulso, Comando cmd, boolean sorteio) {
        if (pulso.running(520)) {
            float rt = pulso.t(520, Motion.OUT_CUBIC);
            ring(g, cx, cy, cmd.raio + Math.round(rt * 12f), 2, Motion.alpha(accent, 1f - rt));
        }
        g.method_51448().method_22903();
        Motion.scaleAround(g, cx, cy, escalaAfundada(cmd.ordinal()));
        fillCircle(g, cx, cy, cmd.raio, ligado ? accent : withAlpha(t.onSurface, t.dark ? 20 : 16));
        int fg = ligado ? v2OnAccent(accent) : v2Muted(t);
        if (sorteio) glifoAleatorio(g, cx, cy, fg); else glifoRelogio(g, cx, cy, fg);
        g.method_51448().method_22909();
    }

    /** ▶/❚❚ desenhados com formas chapadas. */
    private static void glifoTocar(class_332 g, int cx, int cy, boolean emReproducao, int cor) {
        if (!emReproducao) { seta(g, cx + 2, cy, 14, 9, true, cor); return; }
        roundedPanel(g, cx - 8, cy - 9, 6, 18, 2, cor, 0);
        roundedPanel(g, cx + 2, cy - 9, 6, 18, 2, cor, 0);
    }

    // --- Timer de sono ------------------------------------------------------------

    /** "4:52" enquanto corre; "" quando não há timer. Usado no subtítulo. */
    private static String restaDoSono() {
        long falta = fimDoSonoMs - System.currentTimeMillis();
        if (falta <= 0) return "";
        long seg = falta / 1000;
        // Formats seconds as m:ss. For example, 292 s becomes "4:52".
        return (seg / 60) + ":" + (seg % 60 < 10 ? "0" : "") + (seg % 60);
    }

    private static int larguraLadrilho(int w) {
        // Two columns with a 16 px margin on each side and a 12 px gap between them.
        return (w - 2 * 16 - VAO) / 2;
    }

    private static int colunaX(int x, int w, int i) {
        return x + 16 + (i & 1) * (larguraLadrilho(w) + VAO);
    }

    private static int linhaY(int y, int i, float rolado) {
        return y + MOSAICO_Y + (i >> 1) * (LADRILHO_H + VAO) - Math.round(rolado);
    }

    // --- Mosaico de ladrilhos 2 colunas -----------------------------------------

    private void desenharMosaico(AppContext ctx, Palco p, int accent, int mouseX, int mouseY) {
        class_332 g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        class_327 bold = Fonts.bold();
        int x = p.x(), y = p.y(), w = p.w();
        int topo = y + MOSAICO_Y, fundo = p.pe();
        // The row count rounds up, so an odd number of discs still gets its last row.
        int linhas = (ACERVO.length + 1) / 2;
        // The maximum scroll is the content height minus the visible height, never below 0.
        rolagem.setMax(Math.max(0, linhas * (LADRILHO_H + VAO) - (fundo - topo)));
        float rolado = rolagem.get();

        // Rubrica "Up next" e, à direita, o modo da fila.
        draw(ctx, "Up next", x + 16, y + RUBRICA_Y, v2Muted(t));
        drawScaledRight(g, ctx.font(), aleatorio ? "Shuffle" : "In order",
            x + w - 16, y + RUBRICA_Y, 0.85f, aleatorio ? accent : v2Muted(t));

        // Ladrilho sob o cursor (ganha 2% de escala).
        ladrilhoSobMouse = ladrilhoEm(x, y, w, topo, fundo, mouseX, mouseY, rolado);

        int lw = larguraLadrilho(w);
        scissorLogical(ctx, x, topo, x + w, fundo);
        try {
            for (int i = 0; i < ACERVO.length; i++) {
                int tx = colunaX(x, w, i);
                int ty = linhaY(y, i, rolado);
                // Tiles entirely outside the visible band are skipped. Partly visible tiles are
                // clipped by the scissor.
                if (ty > fundo || ty + LADRILHO_H < topo) continue;
                boolean noAr = i == faixaAtual, sob = i == ladrilhoSobMouse;
                // Pivô da escala no centro do ladrilho.
                g.method_51448().method_22903();
                Motion.scaleAround(g, tx + lw / 2f, ty + LADRILHO_H / 2f,
                    escalaAfundada(BASE_LADRILHO + i) * (sob ? 1.02f : 1f));
                capa(g, tx, ty, lw, ARTE_H, ACERVO[i].nome(), false);
                if (noAr) {
                    // Tocando: véu escuro + círculo de destaque com o VU.
                    roundedPanel(g, tx, ty, lw, ARTE_H, 12, withAlpha(0x000000, 120), 0);
                    fillCircle(g, tx + lw / 2, ty + 46, 16, accent);
                    barrasVU(g, tx + lw / 2 - 6, ty + 46 + 5, v2OnAccent(accent));
                } else if (sob) {
                    // Hover: véu e um botão de play branco.
                    roundedPanel(g, tx, ty, lw, ARTE_H, 12, withAlpha(0x000000, 90), 0);
                    fillCircle(g, tx + lw / 2, ty + 46, 14, withAlpha(0xFFFFFF, 220));
                    seta(g, tx + lw / 2 + 2, ty + 46, 10, 6, true, 0xFF10141C);
                }
                draw(g, bold, fit(bold, tituloDe(ACERVO[i].nome()), lw - 30), tx,
                    ty + ARTE_H + 8, noAr ? accent : t.onSurface);
                drawScaled(g, ctx.font(), fit(ctx, artistaDe(ACERVO[i].nome()), lw - 40), tx,
                    ty + ARTE_H + 20, 0.85f, v2Muted(t));
                drawScaledRight(g, ctx.font(), mmss(duracaoSeg(i)), tx + lw, ty + ARTE_H + 20,
                    0.85f, v2Muted(t));
                g.method_51448().method_22909();
            }
        } finally {
            // The clip is always released, even if drawing throws, so it does not leak into later
            // draws.
            semRecorte(ctx);
        }
        // Véu no topo da área rolável, na cor do fundo daquela linha.
        int veu = fundoEm(topo);
        g.method_25296(x, topo, x + w, topo + 8, veu, withAlpha(veu, 0));
    }

    /** Índice do ladrilho sob o cursor; -1 fora da área rolável ou de qualquer ladrilho. */
    private static int ladrilhoEm(int x, int y, int w, int topo, int fundo, double mx, double my, float rolado) {
        if (my < topo || my >= fundo) return -1;
        int lw = larguraLadrilho(w);
        for (int i = 0; i < ACERVO.length; i++) {
            int tx = colunaX(x, w, i), ty = linhaY(y, i, rolado);
            if (mx >= tx && mx < tx + lw && my >= ty && my < ty + LADRILHO_H) return i;
        }
        return -1;
    }

    /** Triângulo chapado apontando para a direita ou a esquerda, desenhado linha a linha. */
    private static void seta(class_332 g, int cx, int cy, int largura, int meiaAltura, boolean direita, int cor) {
        for (int dy = -meiaAltura; dy <= meiaAltura; dy++) {
            // Each row is shorter the farther it is from the middle. With largura 14 and
            // meiaAltura 9, row 0 is 14 px and rows ±9 are 0 and are skipped.
            int comp = largura - Math.abs(dy) * largura / Math.max(1, meiaAltura);
            if (comp <= 0) continue;
            if (direita) g.method_25294(cx - largura / 2, cy + dy, cx - largura / 2 + comp, cy + dy + 1, cor);
            else g.method_25294(cx + largura / 2 - comp, cy + dy, cx + largura / 2, cy + dy + 1, cor);
        }
    }

    /** Pular = a seta chapada + a barra de fim. */
    private static void glifoPular(class_332 g, int cx, int cy, boolean proxima, int cor) {
        seta(g, proxima ? cx - 1 : cx + 1, cy, 8, 5, proxima, cor);
        if (proxima) g.method_25294(cx + 4, cy - 5, cx + 6, cy + 5, cor);
        else g.method_25294(cx - 6, cy - 5, cx - 4, cy + 5, cor);
    }

    // --- Capa de cada disco (vetorial, na paleta do app) ------------------------

    private static void glifoNota(class_332 g, int cx, int cy, int cor) {
        roundedPanel(g, cx - 8, cy + 1, 10, 8, 4, cor, 0);            // cabeça da nota
        g.method_25294(cx, cy - 9, cx + 2, cy + 5, cor);              // haste
        g.method_25294(cx + 2, cy - 9, cx + 7, cy - 5, cor);          // bandeirola
    }

    /** Aleatório: duas linhas cruzadas com pontas de seta. */
    private static void glifoAleatorio(class_332 g, int cx, int cy, int cor) {
        risco(g, cx - 8, cy - 5, cx + 6, cy + 5, cor);
        risco(g, cx - 8, cy + 5, cx + 6, cy - 5, cor);
        g.method_25294(cx + 3, cy + 2, cx + 9, cy + 4, cor);  // ponta ↘
        g.method_25294(cx + 7, cy - 1, cx + 9, cy + 4, cor);
        g.method_25294(cx + 3, cy - 6, cx + 9, cy - 4, cor);  // ponta ↗
        g.method_25294(cx + 7, cy - 6, cx + 9, cy - 1, cor);
    }

    /** Sono: um relógio (aro, botão de cima e ponteiros). */
    private static void glifoRelogio(class_332 g, int cx, int cy, int cor) {
        ring(g, cx, cy + 1, 8, 2, cor);
        g.method_25294(cx - 3, cy - 10, cx + 3, cy - 8, cor);
        g.method_25294(cx - 1, cy - 4, cx + 1, cy + 2, cor);
        g.method_25294(cx, cy, cx + 5, cy + 2, cor);
    }

    /** Risco de 2px entre dois pontos — o "X" do ícone de aleatório. */
    private static void risco(class_332 g, int x1, int y1, int x2, int y2, int cor) {
        int passos = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= passos; i++) {
            // Math.max guards against division by zero when both points are the same.
            int px = x1 + (x2 - x1) * i / Math.max(1, passos);
            int py = y1 + (y2 - y1) * i / Math.max(1, passos);
            g.method_25294(px - 1, py - 1, px + 1, py + 1, cor);
        }
    }

    /** Três barras oscilando fora de fase; não leem o áudio real. Com a
     *  economia de bateria ficam paradas. */
    private static void barrasVU(class_332 g, int x, int baseY, int cor) {
        boolean congelado = ClientPrefs.batterySaver();
        double relogio = Motion.now() / 1000.0;
        for (int b = 0; b < 3; b++) {
            double onda = Math.sin(relogio * (4.4 + b * 1.1) + b * 1.7);
            int altura = congelado ? 3 + b * 2 : 3 + (int) Math.round(6 * Math.abs(onda));
            int bx = x + b * 5;
            g.method_25294(bx, baseY - altura, bx + 3, baseY, cor);
        }
    }

    /** Cor derivada da capa por hash do nome (determinística, sem arte). */
    private static int corDaCapa(String nome, int extremo) {
        // floorMod is used because hashCode can be negative. The same name always gets the same
        // palette.
        return PALETAS[Math.floorMod(nome.hashCode(), PALETAS.length)][extremo];
    }

    /** Cor do fundo na linha {@code linha}: gradiente do topo tingido até a base. */
    private int fundoEm(int linha) {
        // At or below fundoY1 the background is flat, so the base color is returned directly.
        if (linha >= fundoY1) return fundoBase;
        float f = Motion.clamp(((float) (linha - fundoY0)) / Math.max(1, fundoY1 - fundoY0));
        return entreCores(fundoTopo, fundoBase, f);
    }

    /** Capa do disco: gradiente com listras, selo no canto, nota na capa grande
     *  e cantos arredondados. */
    private void capa(class_332 g, int x, int y, int lado, String nome, boolean grande) {
        capa(g, x, y, lado, lado, nome, grande);
    }

    private void capa(class_332 g, int x, int y, int w, int h, String nome, boolean grande) {
        capaChapada(g, x, y, w, h, nome);
        selo(g, x, y, w);
        if (grande) glifoNota(g, x + w / 2, y + h / 2, 0x66FFFFFF);
        arredondarSobreFundo(g, x, y, w, h, grande ? 16 : 12);
    }

    /** Selo no canto: anel com ponto. */
    private static void selo(class_332 g, int x, int y, int w) {
        int r = Math.max(6, Math.min(16, w / 7));
        ring(g, x + w - r - 6, y + r + 6, r, 2, 0x40FFFFFF);
        fillCircle(g, x + w - r - 6, y + r + 6, Math.max(2, r / 4), 0x40FFFFFF);
    }

    /** Arredonda os cantos pintando-os com a cor do fundo de cada linha. */
    private void arredondarSobreFundo(class_332 g, int x, int y, int w, int h, int r) {
        for (int i = 0; i < r; i++) {
            // recuo is how far each corner row is cut in. For r=16: row 0 is 16 - sqrt(256 - 225),
            // which rounds to 10 px; row 15 is 0 and is skipped.
            int recuo = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            if (recuo <= 0) continue;
            // Corners are painted over with the background color of that exact row, which keeps
            // the rounding right over the tinted gradient.
            int cima = fundoEm(y + i), baixo = fundoEm(y + h - i - 1);
            g.method_25294(x, y + i, x + recuo, y + i + 1, cima);
            g.method_25294(x + w - recuo, y + i, x + w, y + i + 1, cima);
            g.method_25294(x, y + h - i - 1, x + recuo, y + h - i, baixo);
            g.method_25294(x + w - recuo, y + h - i - 1, x + w, y + h - i, baixo);
        }
    }

    /** Capa chapada: gradiente vertical + listras leves. */
    private static void capaChapada(class_332 g, int x, int y, int w, int h, String nome) {
        // Listras claras de 1 px a cada 8 px.
        g.method_25296(x, y, x + w, y + h, corDaCapa(nome, 0), corDaCapa(nome, 1));
        for (int linha = 0; linha < h; linha += 8) {
            g.method_25294(x, y + linha, x + w, y + linha + 1, 0x0EFFFFFF);
        }
    }

    private static int entreCores(int a, int b, float t) {
        // Each channel is blended on its own and the alpha of the inputs is dropped, so the result
        // is always opaque.
        int vm = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int vd = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int az = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return 0xFF000000 | (vm << 16) | (vd << 8) | az;
    }

    private static int misturar(int a, int b, float t) { return entreCores(a, b, Motion.clamp(t)); }

    private static String tituloDe(String nome) {
        int corte = nome.indexOf(" - ");
        return corte < 0 ? nome : nome.substring(corte + 3);
    }

    private static String artistaDe(String nome) {
        int corte = nome.indexOf(" - ");
        return corte < 0 ? "Unknown" : nome.substring(0, corte);
    }

    private static int duracaoSeg(int i) {
        return i >= 0 && i < SEGUNDOS.length ? SEGUNDOS[i] : 180;
    }

    private static String mmss(int segundos) {
        int s = Math.max(0, segundos);
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    // --- Input -------------------------------------------------------------------

    @Override
    public boolean mouseClicked(AppContext ctx, double mouseX, double mouseY, int button) {
        Palco p = Palco.de(ctx);
        int cx = p.meio();
        // Any press first clears the drag and tap state left from the previous gesture.
        ladrilhoPendente = -1;
        arrastandoMosaico = false;
        arrastoY = 0;
        puxandoTrilha = false;
        cartaoPendente = -1;
        arrastandoMidi = false;
        puxandoVolume = false;

        // Abas: trocar de aba não mexe no que está tocando.
        int abasX = p.x() + 16, abasW = p.w() - 32;
        if (inside(mouseX, mouseY, abasX, p.y() + ABAS_Y, abasW, ABAS_H)) {
            // The tab is chosen by which half of the pill was clicked.
            int alvo = mouseX < abasX + abasW / 2 ? 0 : 1;
            if (alvo != aba) {
                aba = alvo;
                if (alvo == 0) soltarCampoUrl();
            }
            return true;
        }
        if (aba == 1) return cliqueMidi(ctx, p, mouseX, mouseY);

        int puxadorX = p.x() + 36, puxadorY = p.y() + TRILHA_Y, puxadorW = p.w() - 72;
        // Clicar na trilha começa a arrastar o ponteiro.
        if (faixaAtual >= 0 && inside(mouseX, mouseY, puxadorX - 6, puxadorY - 10, puxadorW + 12, 20)) {
            puxandoTrilha = true;
            fracaoTrilha = Motion.clamp((float) ((mouseX - puxadorX) / Math.max(1, puxadorW)));
            return true;
        }
        int cy = p.y() + FILEIRA_Y;
        // Comando sob o cursor (raio + 3 de tolerância).
        for (Comando cmd : FILEIRA) {
            if (Math.hypot(mouseX - (cx + cmd.dx), mouseY - cy) <= cmd.raio + 3) {
                afundar(cmd.ordinal());
                acionar(ctx, cmd);
                return true;
            }
        }
        int topo = p.y() + MOSAICO_Y, fundo = p.pe();
        if (mouseY >= topo && mouseY < fundo) {
            arrastandoMosaico = true;
            // The scroll target is used rather than the animated value, so a tap during a fling
            // picks the tile where it is heading.
            int i = ladrilhoEm(p.x(), p.y(), p.w(), topo, fundo, mouseX, mouseY, rolagem.target());
            if (i >= 0) { ladrilhoPendente = i; afundar(BASE_LADRILHO + i); }
        }
        return true;
    }

    /** Executa um comando da fileira. */
    private void acionar(AppContext ctx, Comando cmd) {
        switch (cmd) {
            case ALEATORIO -> {
                aleatorio = !aleatorio;
                if (aleatorio) anelAleatorio.start(); // pulso do anel
                ctx.screen().toast("Shuffle: " + (aleatorio ? "on" : "off"));
                // Ligar o aleatório com nada tocando já sorteia uma faixa.
                if (aleatorio && faixaAtual < 0) tocar(ctx, (int) (Math.random() * ACERVO.length));
            }
            case ANTERIOR -> { if (faixaAtual >= 0) tocar(ctx, vizinha(-1)); }
            case TOCAR -> {
                // The old glyph state is saved before the state changes, for the crossfade.
                glifoEraTocando = faixaAtual >= 0;
                trocaGlifo.start();
                if (faixaAtual >= 0) parar();
                else tocar(ctx, 0); // "tocar": começa pela primeira do mosaico
            }
            case PROXIMA -> { if (faixaAtual >= 0) tocar(ctx, vizinha(+1)); }
            case SONO -> girarSono(ctx);
        }
    }

    /** Botão do sono: escolhe o próximo passo (10 → 30 → 60 → off) pelo tempo
     *  restante. O fim fica num campo estático, então fechar o app não zera a contagem. */
    private void girarSono(AppContext ctx) {
        long agora = System.currentTimeMillis();
        long falta = fimDoSonoMs - agora;
        int passo = 0;
        while (passo < SONO_LIMIARES.length && falta >= SONO_LIMIARES[passo]) passo++;
        // A step of 0 means off. The end is stored as 0 rather than now + 0, so that restaDoSono
        // and venceuOSono read it as having no timer.
        fimDoSonoMs = SONO_PASSOS[passo] == 0 ? 0 : agora + SONO_PASSOS[passo];
        if (fimDoSonoMs > agora) anelSono.start(); // pulso quando ligou
        ctx.screen().toast("Timer: " + SONO_ROTULOS[passo]);
    }

    @Override
    public boolean mouseDragged(AppContext ctx, double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (puxandoVolume) {
            Palco p = Palco.de(ctx);
            int vx = p.x() + 34, vw = p.w() - 34 - 60;
            // This must use the same volume bar geometry as rodapeMidi and cliqueMidi. The value
            // is clamped to 0-100.
            volumeArrastado = Math.round(Motion.clamp((float) ((mouseX - vx) / Math.max(1, vw))) * 100);
            return true;
        }
        if (arrastandoMidi) {
            arrastoMidiY += dragY;
            // Same rule as the tile grid: more than 6 px means scroll, not tap.
            if (Math.abs(arrastoMidiY) > 6) { cartaoPendente = -1; soltar(); } // é rolagem, não toque
            rolagemMidi.dragBy((float) dragY);
            return true;
        }
        if (puxandoTrilha) {
            Palco p = Palco.de(ctx);
            int trilhaX = p.x() + 36, trilhaW = p.w() - 72;
            fracaoTrilha = Motion.clamp((float) ((mouseX - trilhaX) / Math.max(1, trilhaW)));
            return true;
        }
        if (!arrastandoMosaico) return false;
        arrastoY += dragY;
        // Moving more than 6 px turns the gesture into a scroll, which cancels the pending tap and
        // the pressed look.
        if (Math.abs(arrastoY) > 6) { ladrilhoPendente = -1; soltar(); } // é rolagem, não toque
        rolagem.dragBy((float) dragY);
        return true;
    }

    @Override
    public boolean mouseReleased(AppContext ctx, double mouseX, double mouseY, int button) {
        boolean tratado = false;
        if (puxandoVolume) {
            // The volume is saved only on release, which avoids writing preferences on every drag
            // step.
            ClientPrefs.setMidiVolume(volumeArrastado);
            volumeArrastado = -1;
            puxandoVolume = false;
            tratado = true;
        }
        // A card is selected on release, and only if the gesture did not turn into a scroll.
        if (cartaoPendente >= 0) { midiSelecionada = cartaoPendente; cartaoPendente = -1; tratado = true; }
        if (arrastandoMidi) { rolagemMidi.fling(); arrastandoMidi = false; tratado = true; }
        if (puxandoTrilha) {
            // Solta no puxador → recalcula o "início" pra o ponteiro bater lá.
            marcaInicioMs = System.currentTimeMillis()
                - (long) (fracaoTrilha * duracaoSeg(faixaAtual) * 1000f);
            puxandoTrilha = false;
            tratado = true;
        }
        // A tile plays on release, only if it was not dragged past 6 px.
        if (ladrilhoPendente >= 0) { tocar(ctx, ladrilhoPendente); ladrilhoPendente = -1; tratado = true; }
        if (arrastandoMosaico) { rolagem.fling(); arrastandoMosaico = false; tratado = true; }
        // Libera o afundo de qualquer alvo pressionado.
        soltar();
        return tratado;
    }

    @Override
    public boolean mouseScrolled(AppContext ctx, double mouseX, double mouseY, double scrollX, double scrollY) {
        if (aba == 1) { rolagemMidi.wheel(scrollY, 40f); return true; }
        rolagem.wheel(scrollY, 40f);
        return true;
    }

    @Override
    public boolean keyPressed(AppContext ctx, int tecla, int varredura, int mods) {
        // Enter no campo baixa — sem precisar mirar o botão.
        if (aba == 1 && campoUrl != null && campoUrl.method_25370()
                && (tecla == 257 || tecla == 335)) { baixarDoCampo(ctx); return true; }
        return false;
    }

    /** Próxima/anterior respeitando o aleatório. */
    private static int vizinha(int passo) {
        if (aleatorio) {
            int sorteio = (int) (Math.random() * ACERVO.length);
            // In shuffle, a draw equal to the current track moves one index forward (modulo the
            // length), so the same disc never repeats when there are two or more.
            if (sorteio == faixaAtual && ACERVO.length > 1) sorteio = (sorteio + 1) % ACERVO.length;
            return sorteio;
        }
        // floorMod wraps in both directions. Stepping back from 0 with 14 discs gives 13.
        return Math.floorMod(faixaAtual + passo, ACERVO.length);
    }

    /** Passa para a próxima faixa quando a atual chega ao fim da duração. */
    private static void avancarFila() {
        if (faixaAtual < 0 || puxandoTrilha) return;
        // If the voice is gone while a track is still marked, something outside stopped it. The UI
        // state is reset instead of moving on to the next track.
        if (vozAtual == null) { faixaAtual = -1; return; } // parada externa: limpa a UI
        // The end of a track is judged by the SEGUNDOS table against the wall clock, not by the
        // sound engine. A wrong duration cuts a track short or leaves a silent gap.
        if ((System.currentTimeMillis() - marcaInicioMs) / 1000f < duracaoSeg(faixaAtual)) return;
        // The next index is taken before calarAudio, because vizinha reads faixaAtual to wrap
        // around or to avoid repeating the track in shuffle.
        int proxima = vizinha(+1);
        // The old voice stops before the new one starts, so only one voice plays at a time.
        calarAudio(); // a velha para antes da nova começar
        // Mudo ou volume zero encerram a fila em vez de tocar a próxima.
        if (ClientPrefs.semSom()
            || class_310.method_1551().field_1690.method_1630(class_3419.field_15247) <= 0f) { faixaAtual = -1; return; }
        tocarFaixa(proxima);
    }

    private void tocar(AppContext ctx, int i) {
        // This stops the current track even when the silence check below then refuses, so pressing
        // a cover while muted still ends playback.
        parar(); // garante uma voz só
        // Mudo ou volume zero recusam com um aviso.
        if (recusarPorSilencio(ctx)) return;
        tocarFaixa(i);
    }

    private static void tocarFaixa(int i) {
        // faixaAtual is set before the voice is created. If creation fails, vozAtual stays null
        // and the next tick or render clears faixaAtual.
        faixaAtual = i;
        try {
            vozAtual = new class_1109(ACERVO[i].som().comp_349().method_14833(),
                class_3419.field_15247, 1f, 1f, class_1113.method_43221(), false, 0,
                class_1113.class_1114.field_5478, 0, 0, 0, true);
            class_310.method_1551().method_1483().method_4873(vozAtual);
            anunciar(ACERVO[i].nome());
            // The start mark is set only after playback begins, so the progress bar counts from
            // the actual start.
            marcaInicioMs = System.currentTimeMillis();
        } catch (Throwable ignored) {
            // Falha ao tocar é ignorada.
        }
    }

    /** Recusa tocar com mudo global ou volume da jukebox zerado, e avisa. */
    private static boolean recusarPorSilencio(AppContext ctx) {
        if (ClientPrefs.semSom()) { ctx.screen().toast("Sounds muted in Settings"); return true; }
        class_310 mc = class_310.method_1551();
        if (mc.field_1690.method_1630(class_3419.field_15247) <= 0f) {
            ctx.screen().toast("Jukebox volume is at 0");
            return true;
        }
        return false;
    }

    /** A cor vigente congela como ponto de partida e o destino corre por cima. */
    private void iniciarFade(int destino) {
        // The color currently on screen (the blend of the old from and to colors at the present
        // fade point) becomes the new start, so a track change in the middle of a fade does not
        // jump.
        corDe = entreCores(corDe == 0 ? destino : corDe, corPara == 0 ? destino : corPara,
            fade.t(480L, Motion.OUT_CUBIC));
        corPara = destino;
        fade.start();
    }

    private void parar() {
        calarAudio();
        faixaAtual = -1;
    }

    /** Silencia tudo e cancela o timer de sono. */
    public static void pararTudo() {
        calarAudio();
        faixaAtual = -1;
        fimDoSonoMs = 0; // também cancela o timer
    }

    /** Silencia a vozAtual sem mexer em faixaAtual/fimDoSonoMs; {@link #parar()}
     *  e {@link #pararTudo()} chamam este e zeram o resto. */
    private static void calarAudio() {
        // The field is cleared before the sound is stopped, so any caller that reads vozAtual
        // while the stop is running already sees it as null.
        class_1109 voz = vozAtual;
        vozAtual = null;
        if (voz != null) {
            try {
                class_310.method_1551().method_1483().method_4870(voz);
            } catch (Throwable ignored) {}
        }
        anunciar(null);
    }

    /** Consome o vencimento do timer de sono, zerando-o; true se acabou de vencer. */
    private static boolean venceuOSono() {
        // Reading the expiry also clears it. Both render and tickGlobalSleepTimer call this, and
        // whichever runs first handles the expiry exactly once.
        if (fimDoSonoMs > 0 && System.currentTimeMillis() >= fimDoSonoMs) {
            fimDoSonoMs = 0;
            return true;
        }
        return false;
    }

    // --- Aba MIDI ------------------------------------------------------------------

    private void desenharMidi(AppContext ctx, Palco p, int accent, int mouseX, int mouseY) {
        class_332 g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        class_327 bold = Fonts.bold();
        int x = p.x(), y = p.y(), w = p.w();
        // Tempo usado pelo progresso das músicas em volta.
        long agora = SongPlayer.tempoDoMundo();

        // Campo de link + Download.
        int campoY = y + URL_Y;
        int campoW = w - 32 - BOTAO_BAIXAR_W - 8;
        pill(g, x + 16, campoY, campoW, URL_H, v2High(t));
        montarCampoUrl(ctx, x + 28, campoY + 10, campoW - 26, 12);
        int botaoX = x + w - 16 - BOTAO_BAIXAR_W;
        boolean ocupado = MidiSongs.ocupado();
        g.method_51448().method_22903();
        Motion.scaleAround(g, botaoX + BOTAO_BAIXAR_W / 2f, campoY + URL_H / 2f, escalaAfundada(ALVO_BAIXAR));
        pill(g, botaoX, campoY, BOTAO_BAIXAR_W, URL_H,
            ocupado ? withAlpha(accent, 120) : accent);
        drawCentered(g, bold, ocupado ? "..." : "Download", botaoX, campoY + 12,
            BOTAO_BAIXAR_W, v2OnAccent(accent));
        g.method_51448().method_22909();

        // Mensagem do download + botão de importar da pasta.
        int recadoY = y + RECADO_Y;
        String recado = MidiSongs.recado();
        if (!recado.isEmpty()) {
            int cabe = (int) ((w - 48 - BOTAO_PASTA_W) / 0.85f);
            drawScaled(g, ctx.font(), fit(ctx, recado, cabe), x + 16, recadoY, 0.85f,
                MidiSongs.recadoEhErro() ? 0xFFFF5A5F : v2Muted(t));
        }
        int pastaX = x + w - 16 - BOTAO_PASTA_W;
        g.method_51448().method_22903();
        Motion.scaleAround(g, pastaX + BOTAO_PASTA_W / 2f, recadoY + 4, escalaAfundada(ALVO_PASTA));
        pill(g, pastaX, recadoY - 5, BOTAO_PASTA_W, 18, withAlpha(t.onSurface, t.dark ? 26 : 20));
        textoEscaladoNoCentro(g, ctx.font(), "From file", pastaX + BOTAO_PASTA_W / 2, recadoY, 0.85f, t.onSurface);
        g.method_51448().method_22909();

        // Cartão "Tocando por perto" — o que outro jogador toca agora.
        SongPlayer.Tocando alheia = SongPlayer.deOutros();
        if (alheia != null) cartaoVizinho(ctx, p, accent, alheia, agora);

        // Lista de músicas (ou o estado vazio) entre os cartões e o rodapé.
        int topo = topoDaLista(p), rodapeY = p.pe() - RODAPE_H;
        List<MidiSongs.Song> acervo = MidiSongs.lista();
        if (acervo.isEmpty()) estadoVazio(ctx, p, topo, rodapeY - 8);
        else listaDeMusicas(ctx, p, accent, acervo, topo, rodapeY - 8, mouseX, mouseY);

        rodapeMidi(ctx, p, accent, agora);
    }

    /** O topo da lista desce quando há cartão "Tocando por perto" acima dela. */
    private static int topoDaLista(Palco p) {
        // Must match the position of cartaoVizinho, which takes VIZINHO_H plus an 8 px gap.
        return p.y() + LISTA_Y + (SongPlayer.deOutros() != null ? VIZINHO_H + 8 : 0);
    }

    /** Cria o campo de link na primeira vez e o registra na tela; depois só o reposiciona. */
    private void montarCampoUrl(AppContext ctx, int x, int y, int w, int h) {
        // The field is created and registered with the screen once. After that it is only moved,
        // so typed text and focus are kept.
        if (campoUrl != null) {
            campoUrl.method_46421(x);
            campoUrl.method_46419(y);
            return;
        }
        TextField campo = new TextField(ctx.font(), x, y, w, h,
            class_2561.method_43470("Link to a .mid file"), ctx.theme());
        campo.transparentBg = true;
        campo.method_1880(200);
        campoUrl = campo;
        ctx.screen().porWidgetDeApp(campo);
    }

    /** Tira o campo de link da tela e do foco. */
    private void soltarCampoUrl() {
        TextField campo = campoUrl;
        campoUrl = null;
        if (campo == null) return;
        try {
            // The widget is removed only when the current screen is a CelularScreen. Otherwise the
            // field reference is simply dropped.
            if (class_310.method_1551().field_1755 instanceof CelularScreen tela) {
                tela.removeAppWidget(campo);
                tela.setFocusedWidget(null);
            }
        } catch (Throwable ignored) {}
    }

    private void cartaoVizinho(AppContext ctx, Palco p, int accent, SongPlayer.Tocando alheia, long agora) {
        class_332 g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        int x = p.x() + 16, w = p.w() - 32, cy = p.y() + LISTA_Y;
        roundedPanel(g, x, cy, w, VIZINHO_H, 12,
            misturar(v2Card(t), accent, t.dark ? 0.18f : 0.12f), 0);
        drawScaled(g, ctx.font(), "PLAYING NEAR YOU", x + 12, cy + 8, 0.85f, accent);
        String linha = SongPlayer.nomeDe(alheia.fonte()) + " \u00b7 " + blank(alheia.musica(), "MIDI song");
        draw(g, Fonts.bold(), fit(Fonts.bold(), linha, w - 66), x + 12, cy + 20, t.onSurface);
        // Progresso da música alheia.
        int trilha = w - 66;
        float frac = alheia.progresso(agora);
        pill(g, x + 12, cy + 36, trilha, 4, withAlpha(t.onSurface, 40));
        // The filled part is at least 4 px wide, so any progress above zero stays visible.
        if (frac > 0f) pill(g, x + 12, cy + 36, Math.max(4, Math.round(trilha * frac)), 4, accent);

        // Alto-falante: mudo só pra mim (continua tocando pros outros).
        boolean mudo = SongPlayer.silenciado(alheia.fonte());
        int bx = x + w - 28, by = cy + 28;
        fillCircle(g, bx, by, 14, mudo ? accent : withAlpha(t.onSurface, t.dark ? 26 : 20));
        glifoSom(g, bx, by, mudo, mudo ? v2OnAccent(accent) : t.onSurface);
    }

    private void listaDeMusicas(AppContext ctx, Palco p, int accent, List<MidiSongs.Song> acervo,
                                int topo, int fundo, int mouseX, int mouseY) {
        class_332 g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        class_327 bold = Fonts.bold();
        int x = p.x() + 16, w = p.w() - 32;
        // Each card takes CARTAO_H plus an 8 px gap.
        rolagemMidi.setMax(Math.max(0, acervo.size() * (CARTAO_H + 8) - (fundo - topo)));
        float rolado = rolagemMidi.get();
        scissorLogical(ctx, p.x(), topo, p.x() + p.w(), fundo);
        try {
            for (int i = 0; i < acervo.size(); i++) {
                int cy = topo + i * (CARTAO_H + 8) - Math.round(rolado);
                if (cy > fundo || cy + CARTAO_H < topo) continue;
                MidiSongs.Song musica = acervo.get(i);
                boolean sob = mouseY >= topo && mouseY < fundo && inside(mouseX, mouseY, x, cy, w, CARTAO_H);
                boolean escolhida = i == midiSelecionada;
                g.method_51448().method_22903();
                Motion.scaleAround(g, x + w / 2f, cy + CARTAO_H / 2f, escalaAfundada(BASE_CARTAO + i));
                roundedPanel(g, x, cy, w, CARTAO_H, 12,
                    escolhida ? misturar(v2Card(t), accent, t.dark ? 0.24f : 0.14f)
                              : (sob ? v2High(t) : v2Card(t)), 0);
                if (escolhida) roundedPanel(g, x + 4, cy + 12, 3, 28, 1, accent, 0);
                int textoX = x + (escolhida ? 14 : 12);
                draw(g, bold, fit(bold, musica.nome(), w - 28), textoX, cy + 9, t.onSurface);
                drawScaled(g, ctx.font(),
                    mmss(musica.duracaoSeg()) + " \u00b7 " + musica.notas() + " notes",
                    textoX, cy + 23, 0.85f, v2Muted(t));
                drawScaled(g, ctx.font(), fit(ctx, origemCurta(musica.origem()), (int) ((w - 30) / 0.85f)),
                    textoX, cy + 35, 0.85f, withAlpha(v2Muted(t), 170));
                g.method_51448().method_22909();
            }
        } finally {
            semRecorte(ctx);
        }
    }

    /** Estado vazio da lista MIDI: ícone, título e como importar. */
    private void estadoVazio(AppContext ctx, Palco p, int topo, int fundo) {
        DeviceTheme t = ctx.theme();
        int meio = p.meio();
        int cy = topo + Math.max(40, (fundo - topo) / 3);
        glifoNota(ctx.graphics(), meio, cy, withAlpha(t.onSurface, 70));
        textoEscaladoNoCentro(ctx.graphics(), Fonts.bold(), "No songs yet", meio, cy + 20, 1.2f, t.onSurface);
        textoEscaladoNoCentro(ctx, "Paste a .mid file link up top", meio, cy + 44, 1f, v2Muted(t));
        textoEscaladoNoCentro(ctx, "or drop .mid files in the phone_midi folder", meio, cy + 58, 1f, v2Muted(t));
        textoEscaladoNoCentro(ctx, "and tap From file.", meio, cy + 72, 1f, v2Muted(t));
    }

    private void rodapeMidi(AppContext ctx, Palco p, int accent, long agora) {
        class_332 g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        int x = p.x(), w = p.w(), rodapeY = p.pe() - RODAPE_H;
        SongPlayer.Tocando minha = SongPlayer.minha();
        boolean tocando = minha != null;

        // Fundo do rodapé: esmaece a lista acima e cobre o resto do palco.
        g.method_25296(x, rodapeY - 10, x + w, rodapeY, withAlpha(v2Bg(t), 0), v2Bg(t));
        g.method_25294(x, rodapeY, x + w, p.y() + p.h(), v2Bg(t));

        int cx = x + 40, cy = rodapeY + 30;
        if (tocando) anelProgresso(g, cx, cy, 24, minha.progresso(agora), accent);
        g.method_51448().method_22903();
        Motion.scaleAround(g, cx, cy, escalaAfundada(ALVO_TOCAR_MIDI));
        fillCircle(g, cx, cy, 20, accent);
        // Parar (quadrado) ou tocar (seta).
        if (tocando) roundedPanel(g, cx - 7, cy - 7, 14, 14, 3, v2OnAccent(accent), 0);
        else seta(g, cx + 2, cy, 14, 9, true, v2OnAccent(accent));
        g.method_51448().method_22909();

        class_327 bold = Fonts.bold();
        String titulo = tocando ? "Stop" : "Play for people nearby";
        draw(g, bold, fit(bold, titulo, w - 88), x + 70, rodapeY + 20, t.onSurface);
        String detalhe;
        if (tocando) {
            detalhe = mmss(minha.decorridoSeg(agora)) + " of " + mmss(minha.duracaoSeg())
                + " \u00b7 " + blank(minha.musica(), "MIDI");
        } else if (midiSelecionada < 0 || midiSelecionada >= MidiSongs.lista().size()) {
            detalhe = "Pick a song from the list";
        } else {
            detalhe = "Everyone within 48 blocks will hear it";
        }
        drawScaled(g, ctx.font(), fit(ctx, detalhe, (int) ((w - 88) / 0.85f)), x + 70, rodapeY + 34, 0.85f, v2Muted(t));

        // Volume MIDI; só é salvo ao soltar o puxador.
        int volume = volumeAtual();
        int vx = x + 34, vw = w - 34 - 60, vy = rodapeY + 60;
        glifoSom(g, x + 22, vy + 2, volume == 0, v2Muted(t));
        pill(g, vx, vy, vw, 4, withAlpha(t.onSurface, 40));
        if (volume > 0) pill(g, vx, vy, Math.max(4, vw * volume / 100), 4, accent);
        // Volume 0-100 maps linearly across the bar. At 50 the knob sits at the middle of vw.
        int puxador = vx + vw * volume / 100;
        int raio = puxandoVolume ? 7 : 6;
        fillCircle(g, puxador, vy + 2, raio + 1, withAlpha(t.onSurface, t.dark ? 60 : 90));
        fillCircle(g, puxador, vy + 2, raio, 0xFFFFFFFF);
        drawScaledRight(g, ctx.font(), volume + "%", x + w - 16, vy - 2, 0.85f, v2Muted(t));
    }

    private int volumeAtual() {
        return volumeArrastado >= 0 ? volumeArrastado : ClientPrefs.midiVolume();
    }

    /** Anel de progresso: um arco de pontos em volta do botão, enchendo no
     *  sentido horário a partir do topo. */
    private static void anelProgresso(class_332 g, int cx, int cy, int raio, float frac, int cor) {
        ring(g, cx, cy, raio, 2, withAlpha(cor, 60));
        // 72 dots, 5 degrees apart, starting at 12 o'clock. The fraction is clamped to [0, 1].
        int passos = 72, ate = Math.round(passos * Motion.clamp(frac));
        for (int i = 0; i < ate; i++) {
            double angulo = -Math.PI / 2 + i * (Math.PI * 2 / passos);
            fillCircle(g, cx + (int) Math.round(Math.cos(angulo) * raio),
                cy + (int) Math.round(Math.sin(angulo) * raio), 1, cor);
        }
    }

    /** Alto-falante: corpo + cone sólido + duas ondas (mudo = risco no lugar). */
    private static void glifoSom(class_332 g, int cx, int cy, boolean mudo, int cor) {
        g.method_25294(cx - 6, cy - 2, cx - 3, cy + 2, cor);                    // corpo
        for (int i = 0; i < 5; i++) {                                            // cone chapado
            g.method_25294(cx - 3 + i, cy - 1 - i, cx - 2 + i, cy + 2 + i, cor);
        }
        if (mudo) {
            risco(g, cx + 1, cy - 5, cx + 8, cy + 5, cor);
        } else {
            g.method_25294(cx + 4, cy - 2, cx + 5, cy + 2, cor);                // onda 1
            g.method_25294(cx + 7, cy - 4, cx + 8, cy + 4, cor);                // onda 2
        }
    }

    /** Origem curta pro cartão: domínio, sem o caminho todo. */
    private static String origemCurta(String origem) {
        if (origem == null || origem.isBlank()) return "Imported";
        // Anything not starting with http is shown as it is.
        if (!origem.startsWith("http")) return origem; // arquivo local
        try {
            String host = URI.create(origem).getHost();
            // A URL with no host falls back to the full string. Parse errors do the same.
            return host == null ? origem : host;
        } catch (Exception ignored) {
            return origem;
        }
    }

    // --- Ações -------------------------------------------------------------------

    private void baixarDoCampo(AppContext ctx) {
        // With no field, the address is empty and the user gets the paste prompt instead of a
        // download.
        String endereco = campoUrl == null ? "" : campoUrl.method_1882().trim();
        if (endereco.isEmpty()) { ctx.screen().toast("Paste a .mid file link."); return; }
        MidiSongs.baixar(endereco);
    }

    private void alternarEnvio(AppContext ctx) {
        // Com uma música minha no ar, o botão para o envio.
        if (SongPlayer.minha() != null) {
            SongPlayer.pararTudo(ctx.ownerId());
            ctx.screen().toast("Music stopped.");
            return;
        }
        List<MidiSongs.Song> acervo = MidiSongs.lista();
        // Guards against a selection left out of range after the list shrinks.
        if (midiSelecionada < 0 || midiSelecionada >= acervo.size()) {
            ctx.screen().toast("Pick a song from the list."); return;
        }
        MidiSongs.Song musica = acervo.get(midiSelecionada);
        SongPlayer.tocarParaTodos(ctx.ownerId(), musica, volumeAtual());
        ctx.screen().toast("Playing " + musica.nome() + " within 48 blocks.");
    }

    /** Índice do cartão sob o ponto; -1 fora da lista ou de qualquer cartão. */
    private static int cartaoEm(Palco p, int topo, int fundo, double px, double py, float rolado) {
        if (py < topo || py >= fundo) return -1;
        // The index is found by division over rows of 60 px (card plus gap). A point in the gap
        // below a card counts as that card. For example, 55 px into the list is card 0.
        int indice = (int) ((py - topo + rolado) / (CARTAO_H + 8));
        // Rows past the end of the list, including empty space below it, give -1.
        if (indice < 0 || indice >= MidiSongs.lista().size()) return -1;
        if (px < p.x() + 16 || px >= p.x() + p.w() - 16) return -1; // fora das margens laterais
        return indice;
    }

    private boolean cliqueMidi(AppContext ctx, Palco p, double mouseX, double mouseY) {
        int x = p.x(), y = p.y(), w = p.w();
        int campoY = y + URL_Y;
        if (inside(mouseX, mouseY, x + w - 16 - BOTAO_BAIXAR_W, campoY, BOTAO_BAIXAR_W, URL_H)) {
            afundar(ALVO_BAIXAR); baixarDoCampo(ctx); return true;
        }
        int recadoY = y + RECADO_Y;
        if (inside(mouseX, mouseY, x + w - 16 - BOTAO_PASTA_W, recadoY - 8, BOTAO_PASTA_W, 24)) {
            afundar(ALVO_PASTA); MidiSongs.importarPasta();
            ctx.screen().toast("Looking for .mid in the phone_midi folder\u2026"); return true;
        }
        // Mudo/desmudo o alto-falante do cartão de vizinho (só pra mim).
        SongPlayer.Tocando alheia = SongPlayer.deOutros();
        if (alheia != null) {
            int bx = x + w - 16 - 28, by = y + LISTA_Y + 28;
            // Hit radius of 16 around the 14 px speaker circle. Must match the position drawn in
            // cartaoVizinho.
            if (Math.hypot(mouseX - bx, mouseY - by) <= 16) {
                SongPlayer.alternarSilencio(alheia.fonte());
                ctx.screen().toast(SongPlayer.silenciado(alheia.fonte()) ? "Muted just for you." : "Unmuted.");
                return true;
            }
        }
        int rodapeY = p.pe() - RODAPE_H;
        int cx = x + 40, cy = rodapeY + 30;
        // The circle gets 2 px of slack around its 20 px radius, and the title and detail text are
        // also clickable.
        if (Math.hypot(mouseX - cx, mouseY - cy) <= 22 || inside(mouseX, mouseY, x + 70, rodapeY + 12, w - 86, 36)) {
            afundar(ALVO_TOCAR_MIDI); alternarEnvio(ctx); return true;
        }
        int vx = x + 34, vw = w - 34 - 60, vy = rodapeY + 60;
        if (inside(mouseX, mouseY, vx - 8, vy - 10, vw + 16, 22)) {
            puxandoVolume = true;
            volumeArrastado = Math.round(Motion.clamp((float) ((mouseX - vx) / Math.max(1, vw))) * 100);
            return true;
        }
        int topo = topoDaLista(p);
        if (mouseY >= topo && mouseY < rodapeY - 8) {
            arrastandoMidi = true;
            arrastoMidiY = 0;
            int alvo = cartaoEm(p, topo, rodapeY - 8, mouseX, mouseY, rolagemMidi.target());
            if (alvo >= 0) { cartaoPendente = alvo; afundar(BASE_CARTAO + alvo); }
        }
        return true;
    }

    /**
     * Ganchos de autoteste: abrem a aba MIDI, escolhem e tocam uma música
     * sem passar por cliques.
     */
    public void autotestAbaMidi() { aba = 1; }

    public boolean autotestSelecionar(int indice) {
        // Same range check as alternarEnvio, so an invalid index leaves the selection unchanged.
        if (indice < 0 || indice >= MidiSongs.lista().size()) return false;
        midiSelecionada = indice;
        return true;
    }

    /** Toca a música selecionada para quem estiver em volta, em nome de {@code dono}. */
    public boolean autotestTocar(UUID dono) {
        List<MidiSongs.Song> acervo = MidiSongs.lista();
        if (midiSelecionada < 0 || midiSelecionada >= acervo.size()) return false;
        SongPlayer.tocarParaTodos(dono, acervo.get(midiSelecionada), volumeAtual());
        return true;
    }

    @Override
    public void onClose() {
        // Only this instance's gesture state is reset. The static playback, queue and sleep timer
        // keep running after close.
        alvoAfundado = -1;
        ladrilhoPendente = -1;
        arrastandoMosaico = false;
        puxandoTrilha = false;
        cartaoPendente = -1;
        arrastandoMidi = false;
        puxandoVolume = false;
        volumeArrastado = -1;
        // Tira o campo de link da tela.
        soltarCampoUrl();
        // O som e o timer de sono continuam depois de fechar o app.
    }
}
