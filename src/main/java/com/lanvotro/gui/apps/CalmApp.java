/*
 * Runs a relaxation app screen that shows one mode at a time: a home of tiles, plus sub-screens
 * for guided breathing, bubble wrap, a sand garden, ambient sounds and a focus timer with a mood
 * journal. Drawing and clicking both switch on the current mode, and both read the same static box
 * helpers, so each hit area matches what was drawn. tick() moves the clock-driven state forward:
 * breathing phase sounds and session end, the bubble-wrap refill, the ambient sound deadline and
 * the focus/break hand-over. Session state lives in fields. Pop and focus counters, ambient volume
 * and the mood log are read from and written to ClientPrefs.
 */
package com.lanvotro.gui.apps;

import com.lanvotro.client.ClientPrefs;
import com.lanvotro.client.NotificationCenter;
import com.lanvotro.client.Ringtones;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.DeviceTheme;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * App "Calm": respiração guiada (4-7-8, box ou relax), plástico-bolha,
 * jardim de areia, sons ambientes, timer de foco de 25 min e diário do humor.
 *
 * Um {@link Modo} por vez, entrando e saindo com transição. Dentro de uma
 * sub-tela há um botão "Back" para voltar à home.
 */
public final class CalmApp extends AppScreen {

    // ---- Paleta -------------------------------------------------------------

    private static final int VERDE         = 0xFF5FC8B4;
    private static final int VERDE_FUNDO   = 0xFF2E6E66;
    private static final int CREME         = 0xFFF3E7D3;
    private static final int CREME_ESC     = 0xFFE2D2B6;
    private static final int AREIA         = 0xFFEADCC0;
    private static final int AREIA_SULCO   = 0xFFC2AE85;
    private static final int AREIA_LUZ     = 0xFFF7EFDD;
    private static final int AREIA_NOITE   = 0xFF2B3242;
    private static final int SULCO_NOITE   = 0xFF3C465C;
    private static final int LUZ_NOITE     = 0xFF515F7C;
    private static final int PEDRA         = 0xFF8D8578;
    private static final int PEDRA_LUZ     = 0xFFB3AB9C;
    private static final int TINTA_ESCURA  = 0xFF10221F;

    /**
     * Mood names indexed 0..4, parallel to HUMOR_COR; the index is the number stored in the mood
     * log and the value carinha uses to shape the mouth.
     */
    private static final String[] HUMOR_NOME = {"Rough", "Low", "Normal", "Good", "Great"};
    private static final int[] HUMOR_COR = {
            0xFF7D8AA6, 0xFF8FA8D8, 0xFF6FC3C3, 0xFF7BD3A0, 0xFFF2C46B
    };

    // ---- Estado da aba ------------------------------------------------------

    public enum Modo { HOME, RESPIRA, POPIT, JARDIM, SONS, FOCO }

    /**
     * The current screen; changed only through abrir(), which also restarts the entry transition.
     */
    private Modo modo = Modo.HOME;
    private final Motion.Timer entrada = new Motion.Timer();
    private int sentido = 1; // 1 = avança, -1 = volta (anima o sentido)
    /**
     * Hover animation values keyed by control name ("home0", "ritmo1", "voltar"…), created on
     * first use by realce(); each control needs a distinct key or two controls would share one
     * animation.
     */
    private final Map<String, Motion.Value> realces = new HashMap<>();

    // Respiração
    private record Ritmo(String nome, String dica, int[] fases) {
        /**
         * Sums the phase lengths in milliseconds, with a floor of one second so the modulo in
         * fase() never divides by zero; 4-7-8 gives 19000, Box 16000, Relax 10000.
         */
        long cicloMs() {
            long total = 0;
            for (int s : fases) total += s * 1000L;
            return Math.max(1000L, total);
        }
    }

    /**
     * Each fases array follows FASE_NOME order (inhale, hold, exhale, rest) in whole seconds; a 0
     * entry makes fase() skip that phase entirely.
     */
    private static final Ritmo[] RITMOS = {
            new Ritmo("4-7-8", "To wind down before sleep", new int[]{4, 7, 8, 0}),
            new Ritmo("Box", "Four equal counts, steady focus", new int[]{4, 4, 4, 4}),
            new Ritmo("Relax", "Breathe out slower than you breathe in", new int[]{4, 0, 6, 0})
    };
    /**
     * Indexed by Fase.indice(), so a rhythm must keep exactly four phases in this order.
     */
    private static final String[] FASE_NOME = {"Inhale", "Hold", "Exhale", "Rest"};
    /**
     * Session lengths offered as pills; a minutosResp value not in this list would leave no pill
     * highlighted.
     */
    private static final int[] MINUTOS_SESSAO = {1, 3, 5};

    private int ritmo = 0;
    private int minutosResp = 3;
    private boolean respSom = true;
    /**
     * Elapsed breathing time is split in two: respInicioMs marks the start of the stretch now
     * running, and respGastoMs holds the time banked from earlier stretches before a pause;
     * decorridoResp() adds them.
     */
    private long respInicioMs = 0;
    private long respGastoMs = 0;
    private boolean respRodando = false;
    /**
     * Index of the phase whose sound last played; -1 makes the next tick treat the current phase
     * as new and play its tone.
     */
    private int faseTocada = -1;
    /**
     * Started when a session completes and stopped on a new start; desenharRespira shows the
     * completion line while it is under six seconds old.
     */
    private final Motion.Timer respFim = new Motion.Timer();

    // Bubble wrap
    private static final int POP_COLUNAS = 6;
    private static final int POP_LINHAS = 8;
    /**
     * 6 × 8 = 48 bubbles, indexed row by row (i % columns, i / columns).
     */
    private static final int POP_TOTAL = POP_COLUNAS * POP_LINHAS;
    private static final long POP_RECARGA_MS = 900;
    /**
     * A non-zero entry is the Motion.now() time of the pop, which also drives the sinking
     * animation in desenharPopit.
     */
    private final long[] estouradaEm = new long[POP_TOTAL]; // 0 = viva
    /**
     * Non-zero only while a full sheet waits to refill; tick() clears every bubble once this time
     * passes.
     */
    private long recargaEm = 0;
    private int popsDaSessao = 0;

    // Jardim de areia
    private final List<float[]> tracos = new ArrayList<>(); // x1,y1,x2,y2 em 0..1
    /**
     * Per stone: centre x, centre y (both relative to the sand box) and a diameter as a fraction
     * of the box width; mouseDragged rewrites the first two while a stone is held.
     */
    private final float[][] pedras = {
            {0.24f, 0.30f, 0.110f}, {0.63f, 0.20f, 0.075f},
            {0.42f, 0.66f, 0.130f}, {0.79f, 0.58f, 0.085f}
    };
    /**
     * Index into pedras of the stone being dragged, or -1 when the drag rakes sand instead.
     */
    private int pedraNoDedo = -1;
    private boolean noite = false;
    private final Motion.Timer alisou = new Motion.Timer();
    /**
     * Last drag point in relative coordinates; -1 means no stroke is in progress, so the next drag
     * point only seeds the position.
     */
    private float ultimoX = -1, ultimoY = -1;

    // Sons ambientes
    /** Um ambiente pronto pra tocar: som do jogo + tom e cor de apoio. */
    private record Ambiente(String nome, String dica, SoundEvent som, float tom, int cor) {}

    /**
     * tom is the pitch given to the looping sound instance; cor tints the card, its drawing and
     * the wave bars.
     */
    private static final Ambiente[] AMBIENTES = {
            new Ambiente("Rain", "Steady rain on the window", SoundEvents.WEATHER_RAIN, 1.0f, 0xFF6FA8DC),
            new Ambiente("Wind", "Wind moving across the field", SoundEvents.ELYTRA_FLYING, 0.7f, 0xFF9FC7B8),
            new Ambiente("Campfire", "Logs crackling slowly", SoundEvents.FIRE_AMBIENT, 0.9f, 0xFFE39A5C),
            new Ambiente("Water", "A deep, slow current", SoundEvents.AMBIENT_UNDERWATER_LOOP, 1.1f, 0xFF66C6C9)
    };
    private static final int[] MINUTOS_SOM = {0, 5, 15, 30}; // 0 = nunca desliga
    /**
     * Index into AMBIENTES of the chosen sound, or -1 for none; it can stay set while nothing
     * audible plays, when sound is muted or the volume is zero.
     */
    private int somAtivo = -1;
    /**
     * Index into MINUTOS_SOM; kept while no sound plays and applied when the next sound starts.
     */
    private int indiceTemporizador = 0;
    /**
     * Absolute time at which tick() stops the ambient sound; 0 means no deadline.
     */
    private long fimDoSomMs = 0;
    /**
     * The looping instance last handed to the sound manager, or null; calarLaco clears it before
     * stopping it.
     */
    private SimpleSoundInstance vozAmbiente;
    private boolean arrastandoVolume = false;
    /**
     * Volume at the moment the slider was grabbed; mouseReleased restarts the loop only if the
     * value differs.
     */
    private int volumeAoPegar = -1;

    // Foco
    private static final long FOCO_MS = 25 * 60_000L;
    /**
     * Focus and break are one state machine: emPausa says which cycle is current; focoFimMs is the
     * absolute deadline while running; focoRestanteMs is the frozen remainder while paused or not
     * yet started.
     */
    private static final long PAUSA_MS = 5 * 60_000L;
    private boolean focoRodando = false;
    private boolean emPausa = false;
    private long focoFimMs = 0;
    private long focoRestanteMs = FOCO_MS;

    public CalmApp() { super("Calm", 0x10); }

    @Override
    public void onOpen(AppContext ui) {
        // Each opening returns to the home screen. Breathing and focus fields are left as they
        // are, and their time is measured from Motion.now() timestamps, so a running session goes
        // on counting while the app is away.
        modo = Modo.HOME;
        sentido = 1;
        entrada.start();
        popsDaSessao = 0; // sessão = uma visita; o placar acumulado vive em ClientPrefs
    }

    @Override
    public void onClose() {
        // O som ambiente para junto com o app; arrastos em curso são soltos.
        pararAmbiente();
        // Drag state is cleared here because a release may never arrive after closing, which would
        // leave a stone stuck to the pointer or a stroke joined to a stale point.
        pedraNoDedo = -1;
        arrastandoVolume = false;
        ultimoX = ultimoY = -1;
    }

    @Override
    public void tick() {
        long agora = Motion.now();
        // Checking the end first means the last tick of a session completes it rather than playing
        // a phase tone; the faseTocada comparison makes each phase sound once, not on every tick.
        if (respRodando) {
            long t = decorridoResp();
            if (t >= minutosResp * 60_000L) {
                pararRespiracao(true);
            } else {
                Fase f = fase(t);
                if (f.indice() != faseTocada) {
                    faseTocada = f.indice();
                    if (respSom) somDeFase(f.indice());
                }
            }
        }
        // The refill sets every slot back to 0 at once and then clears recargaEm so it runs a
        // single time.
        if (recargaEm > 0 && agora >= recargaEm) {
            recargaEm = 0;
            for (int i = 0; i < POP_TOTAL; i++) estouradaEm[i] = 0;
        }
        // The deadline is checked only while a sound is active and a timer is set; a zero deadline
        // means "Never".
        if (somAtivo >= 0 && fimDoSomMs > 0 && agora >= fimDoSomMs) {
            pararAmbiente();
        }
        // terminarCicloDeFoco flips between focus and break, so this one check handles both kinds
        // of cycle.
        if (focoRodando && agora >= focoFimMs) terminarCicloDeFoco();
    }

    /** Abre uma família do app; o sentido da entrada depende da direção da troca. */
    public void abrir(Modo destino) {
        // Opening the mode already shown does nothing, so the transition does not restart. Going
        // home slides with sentido -1 and any other mode with +1. Drags are dropped because hit
        // boxes change with the mode.
        if (destino == null || destino == modo) return;
        sentido = destino == Modo.HOME ? -1 : 1;
        modo = destino;
        entrada.start();
        pedraNoDedo = -1;
        arrastandoVolume = false;
    }

    @Override
    public void render(AppContext ui, int mx, int my, float partialTick) {
        GuiGraphics g = ui.graphics();
        DeviceTheme th = ui.theme();
        DeviceLayout lay = ui.layout();
        // The content area starts 22 px below the screen top and is at least 120 px tall;
        // mouseClicked and mouseDragged repeat this formula and must stay in step with it.
        int x = lay.screenX, y = lay.screenY + 22;
        int w = lay.screenW, h = Math.max(120, lay.navBarY - y);

        g.fill(x, y, x + w, y + h, v2Bg(th));

        // Transição entre modos: a tela desliza de lado enquanto acende.
        Modo atual = modo;
        // At the start of the transition desloc is 20 px in the direction sentido, and it falls to
        // 0 as t reaches 1. Going home (sentido -1) starts the content 20 px left and slides it
        // right.
        float t = entrada.t(220, Motion.OUT_CUBIC);
        float desloc = (1f - t) * 20f * sentido;
        g.pose().pushPose();
        g.pose().translate(desloc, 0f, 0f);
        // The pointer x is shifted back by the same offset so hover tests in the draw methods
        // match the translated drawing; alpha stays at least 0.05 so the first frame is not fully
        // blank.
        int cx = mx - Math.round(desloc); // os toques seguem o desenho deslocado
        Motion.withAlpha(g, Math.max(0.05f, t), () -> {
            switch (atual) {
                case HOME -> desenharHome(ui, x, y, w, h, cx, my);
                case RESPIRA -> desenharRespira(ui, x, y, w, h, cx, my);
                case POPIT -> desenharPopit(ui, x, y, w, h, cx, my);
                case JARDIM -> desenharJardim(ui, x, y, w, h, cx, my);
                case SONS -> desenharSons(ui, x, y, w, h, cx, my);
                case FOCO -> desenharFoco(ui, x, y, w, h, cx, my);
            }
        });
        g.pose().popPose();
    }

    // ---- HOME (ladrilhos) ---------------------------------------------------

    // Uma só definição de geometria: desenho e toque lêem da mesma fórmula.
    private static int[] caixaCartao(int i, int x, int y, int w) {
        // Returns {x, y, width, height}. Index 0 is the full-width Breathe card, 1–4 are a
        // two-column grid, and any other index is the mood card. With w = 300: larg = 276, lw =
        // 133, and tile 2 starts at x + 155.
        int m = 12, col = 10, larg = w - 2 * m, lw = (larg - col) / 2;
        return switch (i) {
            case 0 -> new int[]{x + m, y + 52, larg, 100};                        // Breathe: o carro-chefe
            case 1 -> new int[]{x + m, y + 162, lw, 92};                          // Bubble wrap
            case 2 -> new int[]{x + m + lw + col, y + 162, lw, 92};               // Zen garden
            case 3 -> new int[]{x + m, y + 264, lw, 92};                          // Sounds
            case 4 -> new int[]{x + m + lw + col, y + 264, lw, 92};               // Focus
            default -> new int[]{x + m, y + 366, larg, 96};                       // check-in diário do humor
        };
    }

    private void desenharHome(AppContext ui, int x, int y, int w, int h, int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme th = ui.theme();
        Font bold = Fonts.bold();

        // Cumprimento e um resumo do dia.
        drawScaled(g, bold, "Calm", x + 16, y + 12, 1.6f, th.onSurface);
        draw(ui, resumoDoDia(), x + 16, y + 32, v2Muted(th));

        int[] c0 = caixaCartao(0, x, y, w);
        // The Breathe card uses key "home0", the same key pattern ladrilho builds from its index,
        // so every tile keeps its own hover animation.
        float hov0 = realce("home0", inside(mx, my, c0[0], c0[1], c0[2], c0[3]));
        roundedPanel(g, c0[0], c0[1], c0[2], c0[3], 18,
                misturar(VERDE_FUNDO, VERDE, 0.10f + hov0 * 0.12f), 0);
        // The breathing rings are centred 62 px in from the card's right edge, halfway down the
        // card.
        ilustracaoRespirar(g, c0[0] + c0[2] - 62, c0[1] + c0[3] / 2);
        drawScaled(g, bold, "Breathe", c0[0] + 18, c0[1] + 22, 1.5f, 0xFFF2FFFB);
        draw(ui, RITMOS[ritmo].nome() + "  ·  " + minutosResp + " min",
                c0[0] + 18, c0[1] + 46, 0xCCEAFFF8);
        draw(ui, respRodando ? "Session in progress" : "Tap to start",
                c0[0] + 18, c0[1] + 62, 0xAADDF7F0);
        pilulaSeta(g, c0[0] + 18, c0[1] + 74, hov0);

        // The tile subtitles read the running totals from ClientPrefs and the current garden and
        // sound state, so the home screen reflects activity in the sub-screens.
        ladrilho(ui, 1, x, y, w, mx, my, "Bubble wrap",
                ClientPrefs.calmPops() + " pops", 0xFFE9A6C0);
        ladrilho(ui, 2, x, y, w, mx, my, "Zen garden",
                tracos.isEmpty() ? "Untouched" : "Your lines", 0xFFD9C79A);
        ladrilho(ui, 3, x, y, w, mx, my, "Sounds",
                somAtivo >= 0 ? AMBIENTES[somAtivo].nome() : "Rain, wind, fire",
                0xFF7FC0E8);
        ladrilho(ui, 4, x, y, w, mx, my, "Focus",
                ClientPrefs.calmFocusDone() + " pomodoros", 0xFFB6A8E8);

        // Como você está hoje? — um toque por dia, e a semana aparece
        // aqui como sete barrinhas (os 7 dias até hoje).
        int[] c5 = caixaCartao(5, x, y, w);
        roundedPanel(g, c5[0], c5[1], c5[2], c5[3], 18, v2Card(th), 0);
        draw(g, bold, "How are you today?", c5[0] + 14, c5[1] + 12, th.onSurface);
        // humorDeHoje() parses the whole mood log on each call, here once per frame; null means
        // nothing logged for today.
        Integer hoje = humorDeHoje();
        draw(ui, hoje == null ? "One tap a day — the rest is history."
                : "Today: " + HUMOR_NOME[hoje], c5[0] + 14, c5[1] + 26, v2Muted(th));
        for (int i = 0; i < 5; i++) {
            int[] cr = caixaCarinha(i, c5);
            boolean escolhido = hoje != null && hoje == i;
            // Faces are square: the box holds only x, y and a side, so the side is passed as both
            // width and height.
            float hv = realce("humor" + i,
                    inside(mx, my, cr[0], cr[1], cr[2], cr[2]));
            int raio = cr[2] / 2, meioX = cr[0] + raio, meioY = cr[1] + raio;
            if (escolhido) fillCircle(g, meioX, meioY, raio + 3, withAlpha(HUMOR_COR[i], 70));
            // Hover lifts a face by up to 2 px; the chosen face also gets a translucent halo 3 px
            // larger than itself.
            carinha(g, meioX, meioY - Math.round(hv * 2f), raio, i, HUMOR_COR[i]);
        }
        // The week chart sits 96 px in from the card's right edge and is 82 px wide, to the right
        // of the five faces.
        semanaEmBarras(ui, c5[0] + c5[2] - 96, c5[1] + 44, 82, 34);
    }

    /** A frase de abertura: o estado do aparelho em uma linha só. */
    private String resumoDoDia() {
        // Priority order for the one-line summary: a running breathing session, then a playing
        // ambient sound, then today's mood, then the default prompt.
        Integer hoje = humorDeHoje();
        if (respRodando) return "Breathing: " + RITMOS[ritmo].nome() + "…";
        if (somAtivo >= 0) return AMBIENTES[somAtivo].nome() + " playing in the background";
        if (hoje != null) return "Today you logged: " + HUMOR_NOME[hoje].toLowerCase();
        return "Pick a way to slow down";
    }

    private void ladrilho(AppContext ui, int indice, int x, int y, int w, int mx, int my,
                          String titulo, String apoio, int cor) {
        GuiGraphics g = ui.graphics();
        DeviceTheme th = ui.theme();
        int[] r = caixaCartao(indice, x, y, w);
        boolean sob = inside(mx, my, r[0], r[1], r[2], r[3]);
        float hv = realce("home" + indice, sob);

        g.pose().pushPose();
        // The whole tile scales by up to 1.5% around its own centre as hover rises; the push/pop
        // pair keeps that scale from leaking into later drawing.
        Motion.scaleAround(g, r[0] + r[2] / 2f, r[1] + r[3] / 2f, 1f + hv * 0.015f);
        roundedPanel(g, r[0], r[1], r[2], r[3], 16, misturar(v2Card(th), v2High(th), hv), 0);

        // Ilustração no topo do cartão.
        int fx = r[0] + 12, fy = r[1] + 12, fw = r[2] - 24, fh = 40;
        // The illustration backdrop uses a lighter tint in dark theme; the default branch serves
        // index 4, the focus tile.
        roundedPanel(g, fx, fy, fw, fh, 12, withAlpha(cor, th.dark ? 0x2E : 0x3C), 0);
        switch (indice) {
            case 1 -> ilustracaoPopit(g, fx, fy, fw, fh, cor);
            case 2 -> ilustracaoJardim(g, fx, fy, fw, fh, cor);
            case 3 -> ilustracaoOndas(g, fx, fy, fw, fh, cor);
            default -> ilustracaoFoco(g, fx + fw / 2, fy + fh / 2, cor);
        }

        draw(g, Fonts.bold(), fit(ui, titulo, r[2] - 24), r[0] + 12, r[1] + 60, th.onSurface);
        draw(ui, fit(ui, apoio, r[2] - 24), r[0] + 12, r[1] + 74, v2Muted(th));
        g.pose().popPose();
    }

    // Caixa de cada carinha do humor; desenho e toque usam a mesma.
    private static int[] caixaCarinha(int i, int[] cartao) {
        // Returns {x, y, side} for face i, stepping 34 px right per face, so face 4 starts 150 px
        // from the card's left edge.
        int lado = 26;
        return new int[]{cartao[0] + 14 + i * (lado + 8), cartao[1] + 44, lado};
    }

    // ---- Ilustrações --------------------------------------------------------

    /** Anéis encolhendo e crescendo em compasso de respiração. */
    private void ilustracaoRespirar(GuiGraphics g, int cx, int cy) {
        // One pulse every 6 s: pulso = 0.5 − cos(phase·2π)/2 runs 0 → 1 → 0. With reduced motion
        // the clock reads 0, so pulso stays 0 and the rings hold still.
        double fase = (relogioEnfeite() % 6000) / 6000.0;
        float pulso = (float) (0.5 - Math.cos(fase * Math.PI * 2) * 0.5); // 0→1→0
        int base = 14;
        // Rings are drawn outermost first; ring i has radius 14 + 8i plus up to 9 px of pulse, and
        // alpha 30 + 12i.
        for (int i = 3; i >= 1; i--) {
            int raio = Math.round(base + i * 8 + pulso * 9);
            ring(g, cx, cy, raio, 2, withAlpha(0xFFFFFFFF, 30 + i * 12));
        }
        fillCircle(g, cx, cy, Math.round(base + pulso * 5), 0xFFEFFFFA);
    }

    /** Uma folha cheia de bolinhas; algumas já estouradas (furinhos). */
    private static void ilustracaoPopit(GuiGraphics g, int x, int y, int w, int h, int cor) {
        int cols = 5, linhas = 3;
        // Dots sit on a 5 × 3 grid spaced w/(cols+1) apart. The "popped" ones follow the fixed
        // rule (c + l) % 4 == 0, so the picture does not depend on the real sheet.
        int passoX = w / (cols + 1), passoY = h / (linhas + 1);
        for (int c = 0; c < cols; c++) {
            for (int l = 0; l < linhas; l++) {
                int px = x + passoX * (c + 1), py = y + passoY * (l + 1);
                boolean furada = ((c + l) % 4 == 0);
                if (furada) fillCircle(g, px, py, 4, withAlpha(cor, 90));
                else {
                    fillCircle(g, px, py, 4, cor);
                    fillCircle(g, px - 1, py - 1, 1, withAlpha(0xFFFFFFFF, 150));
                }
            }
        }
    }

    /** Ondinhas de areia varrida + duas pedrinhas. */
    private static void ilustracaoJardim(GuiGraphics g, int x, int y, int w, int h, int cor) {
        for (int linha = 0; linha < 3; linha++) {
            int base = y + 10 + linha * 10;
            for (int px = x + 6; px < x + w - 6; px += 2) {
                // Three 2-px sine ripples 10 px apart with a 2 px swing; adding the line index to
                // the angle shifts each ripple so they do not line up.
                int oy = (int) Math.round(Math.sin((px - x) / 7.0 + linha) * 2);
                g.fill(px, base + oy, px + 2, base + oy + 2, withAlpha(cor, 190));
            }
        }
        roundedPanel(g, x + w - 26, y + h - 18, 14, 10, 5, PEDRA, 0);
        roundedPanel(g, x + 8, y + h - 14, 9, 7, 3, PEDRA_LUZ, 0);
    }

    /** Barrinhas de onda em altura desigual. */
    private static void ilustracaoOndas(GuiGraphics g, int x, int y, int w, int h, int cor) {
        int barras = 9, larg = 4;
        // The gap spreads nine 4-px bars over the width minus 12 px of margin. Bar height runs
        // from 8 to 8 + 0.55·(h − 16): with h = 40 that is 8 to about 21 px.
        int vao = (w - 12 - barras * larg) / (barras - 1);
        long agora = relogioEnfeite();
        for (int i = 0; i < barras; i++) {
            double onda = Math.sin(agora / 320.0 + i * 0.7);
            int alt = (int) Math.round(8 + (h - 16) * 0.5 * (1.0 + onda) * 0.55);
            int bx = x + 6 + i * (larg + vao);
            roundedPanel(g, bx, y + h / 2 - alt / 2, larg, alt, 2, cor, 0);
        }
    }

    /** Círculo de foco: anel tracejado e um pontinho no centro. */
    private static void ilustracaoFoco(GuiGraphics g, int cx, int cy, int cor) {
        // Sixteen dots with 70% lit gives round(11.2) = 11 lit dots.
        anelPontilhado(g, cx, cy, 15, 16, 0.7f, cor, withAlpha(cor, 70));
        fillCircle(g, cx, cy, 5, withAlpha(cor, 120));
    }

    // ---- RESPIRA ------------------------------------------------------------

    /** Fase atual da respiração, calculada do relógio. */
    private record Fase(int indice, long dentroMs, long duracaoMs) {
        float fracao() { return Motion.clamp((float) dentroMs / Math.max(1, duracaoMs)); }
    }

    private long decorridoResp() {
        // Only the stretch in progress is added live; paused time is not counted because
        // respGastoMs is banked when pausing.
        return respGastoMs + (respRodando ? Motion.now() - respInicioMs : 0);
    }

    /**
     * Finds the phase by taking elapsed time modulo the cycle and subtracting phase lengths in
     * order. For 4-7-8 at 25000 ms: 25000 % 19000 = 6000; past the 4000 ms inhale leaves 2000,
     * which falls in the 7000 ms hold, giving Fase(1, 2000, 7000).
     */
    private Fase fase(long decorrido) {
        int[] fs = RITMOS[ritmo].fases();
        long ciclo = RITMOS[ritmo].cicloMs();
        long dentro = decorrido % ciclo;
        for (int i = 0; i < fs.length; i++) {
            long dur = fs[i] * 1000L;
            if (dur <= 0) continue;
            if (dentro < dur) return new Fase(i, dentro, dur);
            dentro -= dur;
        }
        // Nunca deve acontecer (tem fase > 0), mas não derruba o relógio.
        return new Fase(0, 0, Math.max(1000L, fs[0] * 1000L));
    }

    /** Quão aberto está o peito (0..1) dado a fase — base do círculo animado. */
    private static float aberturaDoPeito(Fase f) {
        // The eased fraction drives both moving phases: the circle grows during the inhale,
        // shrinks during the exhale, and holds at full or empty otherwise.
        float t = Motion.IN_OUT_CUBIC.apply(f.fracao());
        float f1 = switch (f.indice()) {
            case 0 -> t;            // inspirando: abre devagar
            case 1 -> 1f;           // segurando: aberto
            case 2 -> 1f - t;       // expirando: fecha
            default -> 0f;          // relaxa: vazio e quieto
        };
        return f1;
    }

    private void desenharRespira(AppContext ui, int x, int y, int w, int h, int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme th = ui.theme();
        Font bold = Fonts.bold();
        cabecalhoSub(ui, x, y, w, "Breathing", mx, my);

        // Padrões
        for (int i = 0; i < RITMOS.length; i++) {
            int[] r = caixaRitmo(i, x, y, w);
            boolean ativo = i == ritmo;
            float hv = realce("ritmo" + i, inside(mx, my, r[0], r[1], r[2], r[3]));
            pill(g, r[0], r[1], r[2], r[3],
                    ativo ? VERDE : misturar(v2High(th), v2Card(th), 1f - hv));
            drawCentered(g, bold, RITMOS[i].nome(), r[0], r[1] + (r[3] - 9) / 2, r[2],
                    ativo ? v2OnAccent(VERDE) : v2Muted(th));
        }
        drawCentered(ui, RITMOS[ritmo].dica(), x, y + 66, w, v2Muted(th));

        long decorrido = decorridoResp();
        long total = minutosResp * 60_000L;
        Fase f = respRodando || respGastoMs > 0 ? fase(decorrido) : new Fase(0, 0, 1000);
        float abertura = respRodando ? aberturaDoPeito(f) : 0.12f;

        // Anel de progresso da sessão ao redor, e o círculo no centro.
        int meioX = x + w / 2, meioY = y + 200;
        int raio = Math.round(28 + abertura * 58);
        // Fifty-two dots track session progress; total is never zero because every session length
        // is at least one minute.
        anelPontilhado(g, meioX, meioY, 104, 52, Motion.clamp((float) decorrido / total),
                VERDE, withAlpha(v2Muted(th), 60));
        // The three halos sit 9, 18 and 27 px outside the circle, fading outward: alpha 92 for the
        // inner one and 48 for the outer one.
        for (int i = 3; i >= 1; i--) ring(g, meioX, meioY, raio + i * 9, 2, withAlpha(VERDE, 26 + (4 - i) * 22));
        fillCircle(g, meioX, meioY, raio, VERDE);
        fillCircle(g, meioX - raio / 3, meioY - raio / 3, Math.max(3, raio / 5), withAlpha(0xFFFFFFFF, 60));

        // Fase escrita no centro — o texto conta junto com a forma.
        String rotulo = respRodando ? FASE_NOME[f.indice()]
                : respGastoMs > 0 ? "Paused" : "Ready?";
        textoEscaladoNoCentro(g, bold, rotulo, meioX, meioY - 12, 1.5f, TINTA_ESCURA);
        // The countdown rounds up: 6999 ms left in a phase shows 7. While idle or paused it shows
        // the current rhythm's first phase length instead.
        String conta = respRodando
                ? String.valueOf((int) Math.ceil((f.duracaoMs() - f.dentroMs()) / 1000.0))
                : String.valueOf(RITMOS[ritmo].fases()[0]);
        textoEscaladoNoCentro(g, bold, conta, meioX, meioY + 6, 1.2f, withAlpha(TINTA_ESCURA, 0xBE));

        // Relógio grande da sessão.
        long resta = Math.max(0, total - decorrido);
        textoEscaladoNoCentro(g, bold, relogio(resta), meioX, y + 316, 1.4f, th.onSurface);
        // The completion line shows for six seconds after a finished session, then the instruction
        // returns.
        drawCentered(ui, respFim.started() && respFim.elapsedMs() < 6_000
                ? "Session complete — nice work." : "Follow the circle: it grows as you breathe in.",
                x, y + 336, w, v2Muted(th));

        // Minutos
        for (int i = 0; i < MINUTOS_SESSAO.length; i++) {
            int[] r = caixaMinutos(i, x, y, w);
            boolean ativo = MINUTOS_SESSAO[i] == minutosResp;
            float hv = realce("min" + i, inside(mx, my, r[0], r[1], r[2], r[3]));
            pill(g, r[0], r[1], r[2], r[3],
                    ativo ? withAlpha(VERDE, 60) : misturar(v2Card(th), v2High(th), hv));
            drawCentered(g, bold, MINUTOS_SESSAO[i] + " min", r[0], r[1] + (r[3] - 9) / 2, r[2],
                    ativo ? VERDE : v2Muted(th));
        }

        // Iniciar / pausar + alternância de som
        int[] bt = caixaBotaoResp(x, y, w);
        float hb = realce("respbtn", inside(mx, my, bt[0], bt[1], bt[2], bt[3]));
        pill(g, bt[0], bt[1], bt[2], bt[3], misturar(VERDE, 0xFFFFFFFF, hb * 0.18f));
        // Three labels from two fields: running shows Pause, banked time shows Resume, otherwise
        // Start.
        drawCentered(g, bold, respRodando ? "Pause" : respGastoMs > 0 ? "Resume" : "Start",
                bt[0], bt[1] + (bt[3] - 9) / 2, bt[2], v2OnAccent(VERDE));

        int[] sw = caixaSomResp(x, y, w);
        // The label is drawn 132 px left of the switch; cliqueRespira widens the switch's hit box
        // 140 px to the left so tapping the label toggles it too.
        draw(ui, "Soft sound each phase", sw[0] - 132, sw[1] + 6, v2Muted(th));
        v2Toggle(g, sw[0], sw[1], respSom, VERDE);
    }

    private static int[] caixaRitmo(int i, int x, int y, int w) {
        // Three equal pills with 8 px gaps inside 12 px margins; with w = 300 each is (300 − 24 −
        // 16) / 3 = 86 px wide.
        int m = 12, col = 8, larg = (w - 2 * m - 2 * col) / 3;
        return new int[]{x + m + i * (larg + col), y + 36, larg, 26};
    }

    private static int[] caixaMinutos(int i, int x, int y, int w) {
        // Three 74 px pills plus two 8 px gaps make 238 px, centred by the (w − total)/2 offset.
        int larg = 74, col = 8, total = 3 * larg + 2 * col;
        return new int[]{x + (w - total) / 2 + i * (larg + col), y + 356, larg, 28};
    }

    private static int[] caixaBotaoResp(int x, int y, int w) {
        return new int[]{x + 40, y + 396, w - 80, 36};
    }

    private static int[] caixaSomResp(int x, int y, int w) {
        return new int[]{x + w - 52, y + 442, 36, 20};
    }

    /**
     * respGastoMs is left intact so a start after a pause resumes. Setting faseTocada to -1 makes
     * the next tick play the current phase's tone, and stopping respFim hides the completion line.
     */
    private void comecarRespiracao() {
        respRodando = true;
        respInicioMs = Motion.now();
        faseTocada = -1;
        respFim.stop();
    }

    private void pararRespiracao(boolean concluiu) {
        // The running stretch must be banked before respRodando goes false, because
        // decorridoResp() counts the live stretch only while the flag is true.
        if (respRodando) respGastoMs += Motion.now() - respInicioMs;
        respRodando = false;
        // A completed session clears the banked time so the next Start begins at zero, then marks
        // completion, chimes if phase sounds are on and posts a notification.
        if (concluiu) {
            respGastoMs = 0;
            respFim.start();
            if (respSom) nota(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.5f, 1.5f);
            NotificationCenter.push("Calm", "Breathing complete",
                    RITMOS[ritmo].nome() + " · " + minutosResp + " min", "");
        }
    }

    /** Um tom macio por troca de fase — inalar sobe, exalar desce. */
    private static void somDeFase(int indice) {
        // Hold and rest share the default tone because both fall outside cases 0 and 2.
        switch (indice) {
            case 0 -> nota(SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.30f, 1.05f); // inspira: sobe
            case 2 -> nota(SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.30f, 0.72f); // expira: desce
            default -> nota(SoundEvents.AMETHYST_BLOCK_CHIME, 0.75f, 1.30f);     // segura / relaxa
        }
    }

    // ---- POP-IT -------------------------------------------------------------

    private void desenharPopit(AppContext ui, int x, int y, int w, int h, int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme th = ui.theme();
        cabecalhoSub(ui, x, y, w, "Bubble wrap", mx, my);

        int[] cartela = caixaCartela(x, y, w, h);
        roundedPanel(g, cartela[0], cartela[1], cartela[2], cartela[3], 22,
                th.dark ? 0xFF232A38 : 0xFFF3E7D3, 0);

        long agora = Motion.now();
        // The cell side is computed once per frame from the same card box that caixaBolha and
        // cliquePopit use, so drawing and hits agree.
        int lado = ladoDaBolha(cartela);
        for (int i = 0; i < POP_TOTAL; i++) {
            int[] b = caixaBolha(i, cartela);
            // Each bubble is centred in its square cell with a 2 px margin; hovered bubbles grow
            // by 6%.
            int meioX = b[0] + lado / 2, meioY = b[1] + lado / 2;
            int raio = lado / 2 - 2;
            long marca = estouradaEm[i];
            boolean sob = inside(mx, my, b[0], b[1], lado, lado);

            if (marca == 0) {
                int r = Math.round(raio * (sob ? 1.06f : 1.0f));
                // Bolhinha inteira: sombra, corpo, brilho no canto.
                fillCircle(g, meioX, meioY + 1, r, withAlpha(0xFF000000, th.dark ? 40 : 26));
                fillCircle(g, meioX, meioY, r, misturar(VERDE, 0xFFFFFFFF, sob ? 0.22f : 0.08f));
                fillCircle(g, meioX - r / 3, meioY - r / 3, Math.max(2, r / 4), withAlpha(0xFFFFFFFF, 130));
            } else {
                // Estourada: a bolha afunda com um leve repique.
                float t = Motion.reduced() ? 1f : Motion.OUT_BACK.apply(Motion.clamp((agora - marca) / 220f));
                int r = Math.round(raio * (1f - 0.34f * t));
                fillCircle(g, meioX, meioY, r, th.dark ? 0xFF1A2029 : 0xFFE2D2B6);
                fillCircle(g, meioX, meioY - 1, Math.max(1, r - 3), th.dark ? 0xFF141A22 : 0xFFD8C8AC);
            }
        }

        // restam reaches 0 only during the wait before the refill in tick(), which is when the
        // "Filling back up" line shows.
        int restam = 0;
        for (long marca : estouradaEm) if (marca == 0) restam++;
        drawCentered(ui, restam == 0 ? "Filling back up…" : restam + " bubbles left",
                x, cartela[1] + cartela[3] + 12, w, v2Muted(th));

        // Contador acumulado de estouros.
        textoEscaladoNoCentro(g, Fonts.bold(), ClientPrefs.calmPops() + " pops in total",
                x + w / 2, cartela[1] + cartela[3] + 28, 1.2f, th.onSurface);
        if (popsDaSessao > 0) {
            drawCentered(ui, "+" + popsDaSessao + " this visit",
                    x, cartela[1] + cartela[3] + 48, w, withAlpha(VERDE, 220));
        }
    }

    private static int[] caixaCartela(int x, int y, int w, int h) {
        int larg = w - 24;
        // The card is the content width minus margins and at most 340 px tall, leaving 130 px of
        // height for the header and the counters below it.
        int alt = Math.min(h - 130, 340);
        return new int[]{x + 12, y + 40, larg, alt};
    }

    private static int ladoDaBolha(int[] cartela) {
        // Takes the largest square that fits both ways after 20 px of padding. For a 276 × 340
        // card: (256)/6 = 42 and (320)/8 = 40, so cells are 40 px.
        return Math.min((cartela[2] - 20) / POP_COLUNAS, (cartela[3] - 20) / POP_LINHAS);
    }

    /**
     * Returns only the cell's top-left {x, y}; the side comes from ladoDaBolha. The grid is
     * centred inside the card, and bubble 13 lands in column 1, row 2.
     */
    private static int[] caixaBolha(int i, int[] cartela) {
        int lado = ladoDaBolha(cartela);
        int gradeW = lado * POP_COLUNAS, gradeH = lado * POP_LINHAS;
        int x0 = cartela[0] + (cartela[2] - gradeW) / 2;
        int y0 = cartela[1] + (cartela[3] - gradeH) / 2;
        return new int[]{x0 + (i % POP_COLUNAS) * lado, y0 + (i / POP_COLUNAS) * lado};
    }

    private void estourar(int i) {
        // Popping an already popped bubble returns at once; drags call this repeatedly over the
        // same bubble, and only the first touch counts, sounds and is saved.
        if (estouradaEm[i] != 0) return;
        estouradaEm[i] = Motion.now();
        popsDaSessao++;
        ClientPrefs.addCalmPops(1);
        // Tom sobe de leve nas linhas de cima — graves embaixo.
        float tom = 0.85f + (POP_LINHAS - 1 - i / POP_COLUNAS) * 0.06f;
        Ringtones.pop(tom);
        // Cartela inteira estourada: depois de um respiro, tudo volta inteiro.
        boolean toda = true;
        for (long marca : estouradaEm) if (marca == 0) { toda = false; break; }
        // Once the last bubble goes, the refill is scheduled 900 ms later; no bubble is alive
        // meanwhile, so this cannot be scheduled twice.
        if (toda) recargaEm = Motion.now() + POP_RECARGA_MS;
    }

    // ---- JARDIM DE AREIA ----------------------------------------------------

    private void desenharJardim(AppContext ui, int x, int y, int w, int h, int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme th = ui.theme();
        cabecalhoSub(ui, x, y, w, "Zen garden", mx, my);

        int[] areia = caixaAreia(x, y, w, h);
        // Night mode swaps all three sand colours together, and the stones pick their own night
        // colours below.
        int corAreia = noite ? AREIA_NOITE : AREIA;
        int corSulco = noite ? SULCO_NOITE : AREIA_SULCO;
        int corLuz = noite ? LUZ_NOITE : AREIA_LUZ;
        roundedPanel(g, areia[0], areia[1], areia[2], areia[3], 20, corAreia, 0);
        // Clipping keeps grooves and stones near the edge inside the sand; the finally block
        // removes the clip even if drawing throws.
        scissorLogical(ui, areia[0], areia[1], areia[0] + areia[2], areia[1] + areia[3]);
        try {
            // Sulcos: cada traço vira três linhas (sulco no meio, brilho dos lados).
            for (float[] s : tracos) {
                // Relative points are scaled to pixels, then a unit perpendicular offsets three
                // parallel lines by −5, 0 and +5 px. A horizontal stroke gives n = (0, 1), so the
                // lines stack vertically. The 0.001 floor guards zero-length strokes.
                float x1 = areia[0] + s[0] * areia[2], y1 = areia[1] + s[1] * areia[3];
                float x2 = areia[0] + s[2] * areia[2], y2 = areia[1] + s[3] * areia[3];
                float dx = x2 - x1, dy = y2 - y1;
                float comp = (float) Math.max(0.001, Math.sqrt(dx * dx + dy * dy));
                float nx = -dy / comp, ny = dx / comp; // perpendicular unitária
                for (int k = -1; k <= 1; k++) {
                    int cor = (k == 0) ? corSulco : corLuz;
                    risco(g, x1 + nx * k * 5, y1 + ny * k * 5, x2 + nx * k * 5, y2 + ny * k * 5, 2, cor);
                }
            }
            // Passe do alisar: uma faixa de luz varrendo a areia.
            if (alisou.started() && alisou.elapsedMs() < 520 && !Motion.reduced()) {
                float t = alisou.t(520, Motion.OUT_CUBIC);
                int faixa = areia[0] + Math.round(t * areia[2]);
                for (int i = 0; i < 26; i++) {
                    int px = faixa - i;
                    if (px < areia[0]) break;
                    g.fill(px, areia[1], px + 1, areia[1] + areia[3], withAlpha(corLuz, 140 - i * 5));
                }
            }
            // Pedras (com sombra suave embaixo de cada uma).
            for (float[] p : pedras) {
                // The stone radius is half its diameter fraction times the sand width: 0.110 × 276
                // / 2 gives 15 px. A shadow 3 px lower is drawn first, then the body, then a
                // highlight in the upper-left.
                int raio = Math.round(p[2] * areia[2] / 2f);
                int px = areia[0] + Math.round(p[0] * areia[2]);
                int py = areia[1] + Math.round(p[1] * areia[3]);
                roundedPanel(g, px - raio, py - raio + 3, raio * 2, Math.max(6, raio + 4), raio,
                        noite ? 0xFF1F2532 : 0xFFCDBB98, 0);
                roundedPanel(g, px - raio, py - raio, raio * 2, Math.max(6, (int) (raio * 1.5f)), raio,
                        noite ? 0xFF6E7688 : PEDRA, 0);
                roundedPanel(g, px - raio + 3, py - raio + 2, Math.max(4, raio), Math.max(3, raio / 2), raio / 2,
                        noite ? 0xFF98A2B6 : PEDRA_LUZ, 0);
            }
        } finally {
            semRecorte(ui);
        }

        // The hint shows only while the sand holds no strokes, so it vanishes with the first line
        // and returns after smoothing.
        if (tracos.isEmpty()) {
            drawCentered(ui, "Drag across the sand to rake it.", x,
                    areia[1] + areia[3] / 2 - 12, w, noite ? 0xFF8FA0BC : 0xFF8A7A5A);
            drawCentered(ui, "The stones can be moved too.", x,
                    areia[1] + areia[3] / 2 + 2, w, noite ? 0xFF7C8CA8 : 0xFF9A8A6A);
        }

        // Controles
        int[] btA = caixaAlisar(x, y, w, h);
        float hva = realce("alisar", inside(mx, my, btA[0], btA[1], btA[2], btA[3]));
        pill(g, btA[0], btA[1], btA[2], btA[3], misturar(VERDE, 0xFFFFFFFF, hva * 0.2f));
        drawCentered(g, Fonts.bold(), "Smooth the sand", btA[0], btA[1] + (btA[3] - 9) / 2,
                btA[2], v2OnAccent(VERDE));

        int[] btN = caixaNoite(x, y, w, h);
        // The label sits 86 px left of the switch; cliqueJardim's hit box reaches 94 px left so
        // the label is tappable.
        draw(ui, "Night mode", btN[0] - 86, btN[1] + 6, v2Muted(th));
        v2Toggle(g, btN[0], btN[1], noite, VERDE);
    }

    private static int[] caixaAreia(int x, int y, int w, int h) {
        // The sand leaves 40 px on top for the header and 60 px below for the smoothing button and
        // night switch.
        return new int[]{x + 12, y + 40, w - 24, h - 40 - 60};
    }

    private static int[] caixaAlisar(int x, int y, int w, int h) {
        return new int[]{x + 12, y + h - 48, 150, 32};
    }

    private static int[] caixaNoite(int x, int y, int w, int h) {
        return new int[]{x + w - 48, y + h - 42, 36, 20};
    }

    private static void risco(GuiGraphics g, float x1, float y1, float x2, float y2, int esp, int cor) {
        // Stamps an esp-sized square at each step, with one step per pixel along the longer axis
        // and at least one step: (0,0) → (10,4) gives 11 stamps.
        int passos = (int) Math.max(1, Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)));
        for (int i = 0; i <= passos; i++) {
            float t = i / (float) passos;
            int px = Math.round(x1 + (x2 - x1) * t), py = Math.round(y1 + (y2 - y1) * t);
            g.fill(px, py, px + esp, py + esp, cor);
        }
    }

    // ---- SONS ---------------------------------------------------------------

    private void desenharSons(AppContext ui, int x, int y, int w, int h, int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme th = ui.theme();
        Font bold = Fonts.bold();
        cabecalhoSub(ui, x, y, w, "Ambient sounds", mx, my);

        // Cartões dos ambientes
        for (int i = 0; i < AMBIENTES.length; i++) {
            int[] r = caixaSom(i, x, y, w);
            boolean ativo = i == somAtivo;
            float hv = realce("som" + i, inside(mx, my, r[0], r[1], r[2], r[3]));
            int cor = AMBIENTES[i].cor();
            roundedPanel(g, r[0], r[1], r[2], r[3], 16,
                    ativo ? withAlpha(cor, 70) : misturar(v2Card(th), v2High(th), hv), 0);
            desenhoDoSom(g, i, r[0] + r[2] / 2, r[1] + 30, cor, v2Card(th), ativo);
            drawCentered(g, bold, AMBIENTES[i].nome(), r[0], r[1] + r[3] - 26, r[2], th.onSurface);
            drawCentered(ui, fit(ui, AMBIENTES[i].dica(), r[2] - 12), r[0], r[1] + r[3] - 14, r[2], v2Muted(th));
        }

        // Barras que ondulam conforme o volume do som ativo.
        int[] onda = caixaOndas(x, y, w);
        roundedPanel(g, onda[0], onda[1], onda[2], onda[3], 16, v2Card(th), 0);
        int cor = somAtivo >= 0 ? AMBIENTES[somAtivo].cor() : v2Muted(th);
        // While a sound plays, bar height scales with the saved volume but never below 15%; with
        // no sound the bars idle at 6%.
        float amp = somAtivo >= 0 ? Math.max(0.15f, ClientPrefs.calmVolume() / 100f) : 0.06f;
        int barras = 26, larg = 4;
        int vao = (onda[2] - 24 - barras * larg) / (barras - 1);
        long agora = relogioEnfeite();
        for (int i = 0; i < barras; i++) {
            // Two sines weighted 0.6 and 0.4 give s in −1..1, so the factor 0.55 + 0.45s ranges
            // from 0.1 to 1, and each bar is at least 3 px tall.
            double s = Math.sin(agora / 260.0 + i * 0.55) * 0.6 + Math.sin(agora / 90.0 + i * 1.7) * 0.4;
            int alt = Math.max(3, (int) Math.round((onda[3] - 26) * amp * (0.55 + 0.45 * s)));
            int bx = onda[0] + 12 + i * (larg + vao);
            roundedPanel(g, bx, onda[1] + onda[3] / 2 - alt / 2, larg, alt, 2, withAlpha(cor, 220), 0);
        }

        // Volume
        int[] vol = caixaVolume(x, y, w);
        draw(g, bold, "Volume", vol[0], vol[1] - 14, th.onSurface);
        drawRight(ui, ClientPrefs.calmVolume() + "%", vol[0] + vol[2], vol[1] - 14, v2Muted(th));
        pill(g, vol[0], vol[1], vol[2], vol[3], v2High(th));
        // The fill length is the volume percentage of the track width, and the knob sits at its
        // end. The fill is at least as wide as it is tall so its rounded ends still draw at low
        // values.
        int cheio = Math.round(vol[2] * ClientPrefs.calmVolume() / 100f);
        if (cheio > 0) pill(g, vol[0], vol[1], Math.max(vol[3], cheio), vol[3], VERDE);
        fillCircle(g, vol[0] + cheio, vol[1] + vol[3] / 2, 8, 0xFFFFFFFF);

        // Temporizador
        draw(g, bold, "Turn off after", x + 12, caixaTempo(0, x, y, w)[1] - 14, th.onSurface);
        for (int i = 0; i < MINUTOS_SOM.length; i++) {
            int[] r = caixaTempo(i, x, y, w);
            boolean ativo = i == indiceTemporizador;
            float hv = realce("tempo" + i, inside(mx, my, r[0], r[1], r[2], r[3]));
            pill(g, r[0], r[1], r[2], r[3],
                    ativo ? withAlpha(VERDE, 70) : misturar(v2Card(th), v2High(th), hv));
            drawCentered(g, bold, MINUTOS_SOM[i] == 0 ? "Never" : MINUTOS_SOM[i] + " min",
                    r[0], r[1] + (r[3] - 9) / 2, r[2], ativo ? VERDE : v2Muted(th));
        }

        String rodape;
        if (somAtivo < 0) {
            rodape = "Pick a sound to start.";
        } else if (fimDoSomMs > 0) {
            rodape = AMBIENTES[somAtivo].nome() + " · stops in "
                    + relogio(Math.max(0, fimDoSomMs - Motion.now()));
        } else {
            rodape = AMBIENTES[somAtivo].nome() + " playing · tap again to stop";
        }
        drawCentered(ui, rodape, x, y + h - 26, w, v2Muted(th));
        // This warning covers the two cases where iniciarLaco starts nothing although a sound is
        // selected.
        if (somAtivo >= 0 && (ClientPrefs.semSom() || ClientPrefs.calmVolume() <= 0)) {
            drawCentered(ui, ClientPrefs.semSom() ? "Phone sounds are muted in Settings." : "Ambient volume is at 0.",
                    x, y + h - 14, w, withAlpha(0xFFFFB84A, 230));
        }
    }

    private static int[] caixaSom(int i, int x, int y, int w) {
        // Index % 2 picks the column and index / 2 the row; rows start at y + 40 and y + 146, and
        // the second row ends before the wave panel at y + 254.
        int larg = (w - 24 - 10) / 2, alt = 96;
        return new int[]{x + 12 + (i % 2) * (larg + 10), y + 40 + (i / 2) * (alt + 10), larg, alt};
    }

    private static int[] caixaOndas(int x, int y, int w) {
        return new int[]{x + 12, y + 254, w - 24, 66};
    }

    private static int[] caixaVolume(int x, int y, int w) {
        return new int[]{x + 20, y + 344, w - 40, 12};
    }

    private static int[] caixaTempo(int i, int x, int y, int w) {
        // Four equal pills with 8 px gaps between 12 px margins.
        int larg = (w - 24 - 24) / 4;
        return new int[]{x + 12 + i * (larg + 8), y + 396, larg, 28};
    }

    /** Desenho de cada ambiente: chuva, vento, fogueira e água. */
    private static void desenhoDoSom(GuiGraphics g, int qual, int cx, int cy, int cor, int fundo, boolean ativo) {
        // Active drawings animate from the decorative clock at full alpha; inactive ones use fixed
        // offsets at alpha 150. Under reduced motion the clock reads 0, so active ones freeze too.
        long agora = relogioEnfeite();
        int viva = ativo ? 255 : 150;
        switch (qual) {
            case 0 -> { // chuva: gotas caindo de uma nuvem
                for (int i = 0; i < 7; i++) {
                    int px = cx - 24 + i * 8;
                    // Each drop falls 0–25 px and loops, advancing 1 px every 5 ms, with the
                    // 13-step offset per drop spreading them out.
                    int queda = ativo ? (int) ((agora / 5 + i * 13) % 26) : (i % 3) * 6;
                    roundedPanel(g, px, cy - 12 + queda, 2, 7, 1, withAlpha(cor, viva), 0);
                }
                roundedPanel(g, cx - 20, cy - 20, 40, 12, 6, withAlpha(cor, 120), 0);
            }
            case 1 -> { // vento: três linhas onduladas
                for (int i = 0; i < 3; i++) {
                    int base = cy - 8 + i * 8;
                    int fase = ativo ? (int) ((agora / 12 + i * 20) % 40) : i * 6;
                    for (int px = cx - 26; px < cx + 26; px += 3) {
                        int oy = (int) Math.round(Math.sin((px + fase) / 8.0) * 2);
                        g.fill(px, base + oy, px + 2, base + oy + 2, withAlpha(cor, viva));
                    }
                }
            }
            case 2 -> { // fogueira: chama pulsando sobre uma tora
                // The fire pulses between 0 and 1 when active and rests at 0.4 otherwise, making
                // the flame 13–19 px tall.
                double pulso = ativo ? Math.sin(agora / 180.0) * 0.5 + 0.5 : 0.4;
                int alt = (int) Math.round(13 + pulso * 6);
                int chama = misturar(fundo, cor, ativo ? 1f : 0.62f);
                fillCircle(g, cx, cy + 4, 9, chama);
                for (int i = 0; i < alt; i++) {
                    // The flame is built one row at a time, narrowing from a half-width of 8 px at
                    // the base to 1 px at the tip.
                    int meia = Math.max(1, (int) Math.round(8 * (1.0 - (double) i / alt)));
                    int py = cy - 3 - i;
                    g.fill(cx - meia, py, cx + meia, py + 1, chama);
                }
                fillCircle(g, cx, cy + 5, 4, misturar(chama, 0xFFFFF0C8, 0.8f));
                roundedPanel(g, cx - 18, cy + 13, 36, 5, 2, misturar(fundo, 0xFF7A5230, ativo ? 1f : 0.7f), 0);
            }
            default -> { // água: ondas mais largas
                for (int i = 0; i < 3; i++) {
                    int base = cy - 6 + i * 9;
                    int fase = ativo ? (int) ((agora / 9 + i * 30) % 60) : i * 10;
                    for (int px = cx - 26; px < cx + 26; px += 2) {
                        int oy = (int) Math.round(Math.sin((px + fase) / 6.0) * 3);
                        g.fill(px, base + oy, px + 2, base + oy + 2, withAlpha(cor, viva));
                    }
                }
            }
        }
    }

    /** Toque no ambiente que já toca desliga; em outro, troca. */
    private void alternarAmbiente(int i) {
        // Tapping the active card stops it. Any other card stops the current loop first so only
        // one plays, then takes its deadline from the timer choice made now.
        if (somAtivo == i) {
            pararAmbiente();
            return;
        }
        pararAmbiente();
        somAtivo = i;
        int minutos = MINUTOS_SOM[indiceTemporizador];
        fimDoSomMs = minutos > 0 ? Motion.now() + minutos * 60_000L : 0;
        iniciarLaco();
    }

    /** (Re)começa o laço do ambiente ativo com o volume atual. */
    private void iniciarLaco() {
        // The old loop is silenced first, so calling this again replaces rather than layers the
        // sound. When muted or at zero volume it returns with somAtivo still set, so the screen
        // shows the sound as chosen along with a warning.
        calarLaco();
        if (somAtivo < 0 || ClientPrefs.semSom()) return;
        float volume = ClientPrefs.calmVolume() / 100f;
        if (volume <= 0f) return;
        Ambiente a = AMBIENTES[somAtivo];
        try {
            // The instance loops with no delay, no distance attenuation and a position relative to
            // the listener, so it plays at constant volume wherever the player is.
            SimpleSoundInstance voz = new SimpleSoundInstance(a.som().getLocation(), SoundSource.AMBIENT, volume,
                    a.tom(), SoundInstance.createUnseededRandom(), true, 0, SoundInstance.Attenuation.NONE,
                    0.0, 0.0, 0.0, true);
            Minecraft.getInstance().getSoundManager().play(voz);
            // vozAmbiente is set only after play() returns, so a failure leaves it null and
            // calarLaco has nothing to stop.
            vozAmbiente = voz;
        } catch (Throwable ignorado) {
            // Sem som, o app segue funcionando.
        }
    }

    private void pararAmbiente() {
        calarLaco();
        somAtivo = -1;
        fimDoSomMs = 0;
    }

    private void calarLaco() {
        // The field is cleared before stopping so it never refers to an instance that stop() may
        // have failed on.
        SimpleSoundInstance voz = vozAmbiente;
        vozAmbiente = null;
        if (voz == null) return;
        try {
            Minecraft.getInstance().getSoundManager().stop(voz);
        } catch (Throwable ignorado) {
            // Nada a fazer se o gerenciador de som falhar.
        }
    }

    // ---- FOCO ---------------------------------------------------------------

    /** Tempo útil: rodando = tempo até o fim; pausado = o que sobrou. */
    private long tempoDoFoco() {
        return focoRodando ? Math.max(0L, focoFimMs - Motion.now()) : focoRestanteMs;
    }

    /**
     * A finished focus cycle adds one to the saved count and loads a 5-minute break; a finished
     * break loads a fresh 25-minute focus. Neither starts by itself, because focoRodando is set
     * false, and the chime is higher after focus.
     */
    private void terminarCicloDeFoco() {
        boolean eraFoco = !emPausa;
        focoRodando = false;
        emPausa = eraFoco;
        focoRestanteMs = eraFoco ? PAUSA_MS : FOCO_MS;
        if (eraFoco) ClientPrefs.addCalmFocusDone(1);
        nota(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.6f, eraFoco ? 1.4f : 1.0f);
        NotificationCenter.push("Calm", eraFoco ? "Focus cycle complete" : "Break over",
                eraFoco ? "Stand up, drink water: 5-minute break." : "Back for another 25 minutes.", "");
    }

    private void desenharFoco(AppContext ui, int x, int y, int w, int h, int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme th = ui.theme();
        Font bold = Fonts.bold();
        cabecalhoSub(ui, x, y, w, "Focus", mx, my);

        // Progress is the used share of the current cycle's length: 10 minutes left of 25 gives
        // 0.6, so 24 of 40 dots are lit.
        long total = emPausa ? PAUSA_MS : FOCO_MS;
        long resta = tempoDoFoco();
        float feito = 1f - Motion.clamp((float) resta / total);
        int cor = emPausa ? 0xFF7FC0E8 : VERDE;
        int meioX = x + w / 2, meioY = y + 158;

        anelPontilhado(g, meioX, meioY, 82, 40, feito, cor, withAlpha(v2Muted(th), 60));
        fillCircle(g, meioX, meioY, 62, v2Card(th));
        textoEscaladoNoCentro(g, bold, relogio(resta), meioX, meioY - 14, 2.0f, th.onSurface);
        drawCentered(ui, emPausa ? "Break" : "Focus", x, meioY + 12, w, withAlpha(cor, 230));

        // Iniciar/pausar + zerar
        int[] bt = caixaFocoBotao(x, y, w);
        float hb = realce("focobtn", inside(mx, my, bt[0], bt[1], bt[2], bt[3]));
        pill(g, bt[0], bt[1], bt[2], bt[3], misturar(cor, 0xFFFFFFFF, hb * 0.18f));
        // "Start" appears only when nothing of the current cycle has been used yet, which covers a
        // fresh cycle and one just loaded by terminarCicloDeFoco.
        drawCentered(g, bold, focoRodando ? "Pause" : resta == total ? "Start" : "Resume",
                bt[0], bt[1] + (bt[3] - 9) / 2, bt[2], v2OnAccent(cor));

        int[] bz = caixaFocoZerar(x, y, w);
        float hz = realce("focozerar", inside(mx, my, bz[0], bz[1], bz[2], bz[3]));
        pill(g, bz[0], bz[1], bz[2], bz[3], misturar(v2Card(th), v2High(th), hz));
        drawCentered(g, bold, "Reset", bz[0], bz[1] + (bz[3] - 9) / 2, bz[2], v2Muted(th));

        drawCentered(ui, ClientPrefs.calmFocusDone() + " focus cycles done", x, y + 290, w, v2Muted(th));

        // Diário do humor: carinhas de hoje e a semana em barras.
        int[] card = caixaDiario(x, y, w, h);
        roundedPanel(g, card[0], card[1], card[2], card[3], 18, v2Card(th), 0);
        draw(g, bold, "Mood journal", card[0] + 14, card[1] + 12, th.onSurface);
        // The same mood log as the home card, with larger faces and a wider week chart; hover keys
        // use "dhumor" so they do not share animations with the home faces.
        Integer hoje = humorDeHoje();
        draw(ui, hoje == null ? "Log how your day went." : "Today: " + HUMOR_NOME[hoje],
                card[0] + 14, card[1] + 26, v2Muted(th));
        for (int i = 0; i < 5; i++) {
            int[] cr = caixaCarinhaDiario(i, card);
            float hv = realce("dhumor" + i, inside(mx, my, cr[0], cr[1], cr[2], cr[2]));
            int raio = cr[2] / 2;
            boolean escolhido = hoje != null && hoje == i;
            if (escolhido) fillCircle(g, cr[0] + raio, cr[1] + raio, raio + 3, withAlpha(HUMOR_COR[i], 80));
            carinha(g, cr[0] + raio, cr[1] + raio - Math.round(hv * 2f), raio, i, HUMOR_COR[i]);
        }
        semanaEmBarras(ui, card[0] + 14, card[1] + 92, card[2] - 28, 44);
    }

    private static int[] caixaFocoBotao(int x, int y, int w) {
        // The width leaves 70 px on the right for the 60 px Reset pill and its 10 px gap.
        return new int[]{x + 40, y + 244, w - 80 - 70, 34};
    }

    private static int[] caixaFocoZerar(int x, int y, int w) {
        int[] b = caixaFocoBotao(x, y, w);
        return new int[]{b[0] + b[2] + 10, b[1], 60, 34};
    }

    private static int[] caixaDiario(int x, int y, int w, int h) {
        // The card is capped at 150 px and shrinks on short screens to whatever remains below y +
        // 312.
        return new int[]{x + 12, y + 312, w - 24, Math.min(150, h - 322)};
    }

    private static int[] caixaCarinhaDiario(int i, int[] card) {
        int lado = 30;
        return new int[]{card[0] + 14 + i * (lado + 10), card[1] + 42, lado};
    }

    // ---- Humor da semana: um toque por dia, registrado no próprio ClientPrefs
    // como "epoch-dia:humor" separados por ";".

    /** Log do humor como mapa dia→humor; entradas inválidas são ignoradas. */
    private static TreeMap<Long, Integer> humores() {
        // Parses "day:mood" entries split on ";". An entry with no colon or an empty day part is
        // skipped, as is a mood outside 0..4 or a number that fails to parse. A repeated day keeps
        // the later entry because put overwrites.
        TreeMap<Long, Integer> fora = new TreeMap<>();
        for (String parte : ClientPrefs.calmMoodLog().split(";")) {
            int corte = parte.indexOf(':');
            if (corte <= 0) continue;
            try {
                int humor = Integer.parseInt(parte.substring(corte + 1).trim());
                if (humor < 0 || humor > 4) continue;
                fora.put(Long.parseLong(parte.substring(0, corte).trim()), humor);
            } catch (NumberFormatException ignorado) {
                // Entrada ruim não derruba a tela.
            }
        }
        return fora;
    }

    private static Integer humorDeHoje() {
        // The day key is today's epoch day from the local system clock and time zone, so "today"
        // follows the machine's calendar.
        return humores().get(LocalDate.now().toEpochDay());
    }

    /** Grava o humor de hoje, guardando só os 30 dias mais recentes. */
    private static void anotarHumor(int humor) {
        // A second tap on the same day replaces that day's mood. The oldest days are dropped until
        // 30 remain, and the TreeMap writes the log back sorted by day.
        TreeMap<Long, Integer> mapa = humores();
        mapa.put(LocalDate.now().toEpochDay(), humor);
        while (mapa.size() > 30) mapa.remove(mapa.firstKey());
        StringBuilder sb = new StringBuilder();
        for (var e : mapa.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        ClientPrefs.setCalmMoodLog(sb.toString());
    }

    /** Barras dos últimos 7 dias até hoje: dia sem toque fica baixinho e sem cor. */
    private void semanaEmBarras(AppContext ui, int x, int y, int w, int h) {
        GuiGraphics g = ui.graphics();
        DeviceTheme th = ui.theme();
        // Seven bars end with today at i = 6. A logged mood m sets the height to h·(0.26 + 0.17m):
        // with h = 34 that is 9 px for mood 0 up to 32 px for mood 4. A missing day gets a faint 3
        // px stub.
        TreeMap<Long, Integer> mapa = humores();
        long hoje = LocalDate.now().toEpochDay();
        // With w = 82 each day takes an 11 px slot holding a 5 px bar; the bar width is held
        // between 4 and 18 px.
        int passo = Math.max(6, w / 7), larg = Math.max(4, Math.min(18, passo - 6));
        for (int i = 0; i < 7; i++) {
            long dia = hoje - (6 - i);
            Integer humor = mapa.get(dia);
            int meio = x + i * passo + passo / 2;
            int alt = humor == null ? 3 : Math.round(h * (0.26f + humor * 0.17f));
            int cor = humor == null ? withAlpha(v2Muted(th), 60) : HUMOR_COR[humor];
            roundedPanel(g, meio - larg / 2, y + h - alt, larg, alt, Math.min(4, larg / 2), cor, 0);
            textoEscaladoNoCentro(g, ui.font(), diaCurto(dia), meio, y + h + 2, 0.8f, v2Muted(th));
        }
    }

    private static String diaCurto(long epochDay) {
        String[] letras = {"M", "T", "W", "T", "F", "S", "S"};
        // getDayOfWeek().getValue() runs 1 for Monday to 7 for Sunday, so subtracting 1 indexes
        // this Monday-first array.
        return letras[LocalDate.ofEpochDay(epochDay).getDayOfWeek().getValue() - 1];
    }

    // ---- Entrada ------------------------------------------------------------

    @Override
    public boolean mouseClicked(AppContext ui, double mx, double my, int botao) {
        DeviceLayout lay = ui.layout();
        int x = lay.screenX, y = lay.screenY + 22;
        int w = lay.screenW, h = Math.max(120, lay.navBarY - y);

        // Botão "Back" das sub-telas.
        if (modo != Modo.HOME) {
            int[] v = caixaVoltar(x, y);
            if (inside(mx, my, v[0], v[1], v[2], v[3])) {
                abrir(Modo.HOME);
                return true;
            }
        }
        return switch (modo) {
            case HOME -> cliqueHome(x, y, w, mx, my);
            case RESPIRA -> cliqueRespira(x, y, w, mx, my);
            case POPIT -> cliquePopit(x, y, w, h, mx, my);
            case JARDIM -> cliqueJardim(x, y, w, h, mx, my);
            case SONS -> cliqueSons(x, y, w, mx, my);
            case FOCO -> cliqueFoco(x, y, w, h, mx, my);
        };
    }

    private boolean cliqueHome(int x, int y, int w, double mx, double my) {
        // Only tiles 0–4 open modes; index 5 is the mood card, handled after the loop.
        for (int i = 0; i <= 4; i++) {
            int[] r = caixaCartao(i, x, y, w);
            if (!inside(mx, my, r[0], r[1], r[2], r[3])) continue;
            abrir(switch (i) {
                case 1 -> Modo.POPIT;
                case 2 -> Modo.JARDIM;
                case 3 -> Modo.SONS;
                case 4 -> Modo.FOCO;
                default -> Modo.RESPIRA;
            });
            return true;
        }
        int[] card = caixaCartao(5, x, y, w);
        for (int i = 0; i < 5; i++) {
            int[] cr = caixaCarinha(i, card);
            if (inside(mx, my, cr[0], cr[1], cr[2], cr[2])) {
                anotarHumor(i);
                // The chime rises by 0.12 in pitch per mood, from 1.0 for the lowest to 1.48 for
                // the highest.
                nota(SoundEvents.AMETHYST_BLOCK_CHIME, 1.25f, 1.0f + i * 0.12f);
                return true;
            }
        }
        // Toque no cartão do humor fora das carinhas também é consumido.
        return inside(mx, my, card[0], card[1], card[2], card[3]);
    }

    private boolean cliqueRespira(int x, int y, int w, double mx, double my) {
        for (int i = 0; i < RITMOS.length; i++) {
            int[] r = caixaRitmo(i, x, y, w);
            if (inside(mx, my, r[0], r[1], r[2], r[3])) {
                // Switching rhythm discards elapsed time; if a session is running it restarts from
                // zero with the new rhythm, and faseTocada -1 replays the first phase tone.
                if (i != ritmo) { ritmo = i; respGastoMs = 0; faseTocada = -1;
                    if (respRodando) respInicioMs = Motion.now(); }
                return true;
            }
        }
        for (int i = 0; i < MINUTOS_SESSAO.length; i++) {
            int[] r = caixaMinutos(i, x, y, w);
            if (inside(mx, my, r[0], r[1], r[2], r[3])) {
                // Choosing a length also discards elapsed time, so a paused session no longer
                // shows "Resume" and a running one restarts its clock.
                minutosResp = MINUTOS_SESSAO[i]; respGastoMs = 0;
                if (respRodando) respInicioMs = Motion.now();
                return true;
            }
        }
        int[] bt = caixaBotaoResp(x, y, w);
        if (inside(mx, my, bt[0], bt[1], bt[2], bt[3])) {
            if (respRodando) pararRespiracao(false);
            else comecarRespiracao();
            return true;
        }
        int[] sw = caixaSomResp(x, y, w);
        // The switch's hit box is widened 140 px left and 4 px up and down so the label beside it
        // also counts.
        if (inside(mx, my, sw[0] - 140, sw[1] - 4, 140 + sw[2], sw[3] + 8)) {
            respSom = !respSom;
            return true;
        }
        return false;
    }

    private boolean cliquePopit(int x, int y, int w, int h, double mx, double my) {
        int[] cartela = caixaCartela(x, y, w, h);
        // Taps outside the card are not consumed; taps inside are, even between bubbles.
        if (!inside(mx, my, cartela[0], cartela[1], cartela[2], cartela[3])) return false;
        int lado = ladoDaBolha(cartela);
        for (int i = 0; i < POP_TOTAL; i++) {
            int[] b = caixaBolha(i, cartela);
            if (inside(mx, my, b[0], b[1], lado, lado)) {
                estourar(i);
                return true;
            }
        }
        return true; // foi na cartela entre bolhas — o toque fica aqui
    }

    private boolean cliqueJardim(int x, int y, int w, int h, double mx, double my) {
        int[] btA = caixaAlisar(x, y, w, h);
        if (inside(mx, my, btA[0], btA[1], btA[2], btA[3])) {
            // Smoothing removes every stroke and starts the 520 ms sweep that desenharJardim
            // draws.
            tracos.clear();
            alisou.start();
            nota(SoundEvents.SAND_BREAK, 0.35f, 1.4f);
            return true;
        }
        int[] btN = caixaNoite(x, y, w, h);
        if (inside(mx, my, btN[0] - 94, btN[1] - 4, 94 + btN[2], btN[3] + 8)) {
            noite = !noite;
            return true;
        }
        int[] areia = caixaAreia(x, y, w, h);
        if (!inside(mx, my, areia[0], areia[1], areia[2], areia[3])) return false;
        // A press on a stone grabs it; any press in the sand also records the start point, so a
        // raking stroke begins exactly where the finger went down.
        pedraNoDedo = pedraEm(areia, mx, my);
        ultimoX = (float) ((mx - areia[0]) / areia[2]);
        ultimoY = (float) ((my - areia[1]) / areia[3]);
        return true;
    }

    private int pedraEm(int[] areia, double mx, double my) {
        for (int i = 0; i < pedras.length; i++) {
            float[] p = pedras[i];
            // The hit circle is 3 px larger than the drawn stone. Stones are tested in array
            // order, so where two overlap the earlier one in pedras is grabbed.
            int raio = Math.round(p[2] * areia[2] / 2f) + 3;
            double dx = mx - (areia[0] + p[0] * areia[2]);
            double dy = my - (areia[1] + p[1] * areia[3]);
            if (dx * dx + dy * dy <= raio * raio) return i;
        }
        return -1;
    }

    private boolean cliqueSons(int x, int y, int w, double mx, double my) {
        for (int i = 0; i < AMBIENTES.length; i++) {
            int[] r = caixaSom(i, x, y, w);
            if (inside(mx, my, r[0], r[1], r[2], r[3])) {
                alternarAmbiente(i);
                return true;
            }
        }
        int[] vol = caixaVolume(x, y, w);
        // The slider's hit area is padded 10 px on every side. The volume is recorded before the
        // first change so mouseReleased can tell whether it moved.
        if (inside(mx, my, vol[0] - 10, vol[1] - 10, vol[2] + 20, vol[3] + 20)) {
            arrastandoVolume = true;
            volumeAoPegar = ClientPrefs.calmVolume();
            aplicarVolume(vol, mx);
            return true;
        }
        for (int i = 0; i < MINUTOS_SOM.length; i++) {
            int[] r = caixaTempo(i, x, y, w);
            if (inside(mx, my, r[0], r[1], r[2], r[3])) {
                indiceTemporizador = i;
                int minutos = MINUTOS_SOM[i];
                // Changing the timer while a sound plays counts the new length from now; choosing
                // "Never" or having no sound clears the deadline.
                fimDoSomMs = somAtivo >= 0 && minutos > 0 ? Motion.now() + minutos * 60_000L : 0;
                return true;
            }
        }
        return false;
    }

    private void aplicarVolume(int[] vol, double mx) {
        // Maps the pointer to a percentage of the track and clamps it to 0..100: 65 px into a 260
        // px track gives 25%. The loop is not restarted here; mouseReleased does that.
        int pct = (int) Math.round((mx - vol[0]) * 100.0 / Math.max(1, vol[2]));
        ClientPrefs.setCalmVolume(Math.max(0, Math.min(100, pct)));
    }

    private boolean cliqueFoco(int x, int y, int w, int h, double mx, double my) {
        int[] bt = caixaFocoBotao(x, y, w);
        if (inside(mx, my, bt[0], bt[1], bt[2], bt[3])) {
            if (focoRodando) {
                // Pausar congela o tempo restante.
                focoRestanteMs = tempoDoFoco();
                focoRodando = false;
            } else {
                // Resuming turns the frozen remainder back into an absolute deadline, which tick()
                // then watches.
                focoFimMs = Motion.now() + focoRestanteMs;
                focoRodando = true;
            }
            return true;
        }
        int[] bz = caixaFocoZerar(x, y, w);
        if (inside(mx, my, bz[0], bz[1], bz[2], bz[3])) {
            // Reset always returns to a stopped, untouched 25-minute focus cycle, even from the
            // middle of a break.
            focoRodando = false;
            emPausa = false;
            focoRestanteMs = FOCO_MS;
            return true;
        }
        int[] card = caixaDiario(x, y, w, h);
        for (int i = 0; i < 5; i++) {
            int[] cr = caixaCarinhaDiario(i, card);
            if (inside(mx, my, cr[0], cr[1], cr[2], cr[2])) {
                anotarHumor(i);
                nota(SoundEvents.AMETHYST_BLOCK_CHIME, 1.25f, 1.0f + i * 0.12f);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(AppContext ui, double mx, double my, int botao, double dragX, double dragY) {
        DeviceLayout lay = ui.layout();
        int x = lay.screenX, y = lay.screenY + 22;
        int w = lay.screenW, h = Math.max(120, lay.navBarY - y);

        // The volume drag is checked before the mode tests so the slider keeps following the
        // pointer even when it moves off the track.
        if (modo == Modo.SONS && arrastandoVolume) {
            aplicarVolume(caixaVolume(x, y, w), mx);
            return true;
        }
        if (modo == Modo.POPIT) {
            // Passar o dedo atravessa a cartela inteira, como na folha de verdade.
            return cliquePopit(x, y, w, h, mx, my);
        }
        if (modo != Modo.JARDIM) return false;

        int[] areia = caixaAreia(x, y, w, h);
        float rx = (float) ((mx - areia[0]) / areia[2]);
        float ry = (float) ((my - areia[1]) / areia[3]);

        // Com uma pedra no dedo, ela segue o arrasto; senão, o arrasto risca a areia.
        if (pedraNoDedo >= 0) {
            // A held stone follows the pointer, clamped to 6–94% of the sand in each direction so
            // it stays on the sand.
            float[] p = pedras[pedraNoDedo];
            p[0] = Math.max(0.06f, Math.min(0.94f, rx));
            p[1] = Math.max(0.06f, Math.min(0.94f, ry));
            return true;
        }
        // The first drag point after a press or reset seeds the stroke without drawing.
        if (ultimoX < 0) { ultimoX = rx; ultimoY = ry; return true; }
        float dx = (rx - ultimoX) * areia[2], dy = (ry - ultimoY) * areia[3];
        // Moves under 3 px (squared distance under 9) are skipped so slow drags do not pile up
        // tiny segments. Only the newest 260 segments are kept, removing the oldest first.
        if (dx * dx + dy * dy < 9) return true; // ignora passos menores que 3px
        tracos.add(new float[]{ultimoX, ultimoY, rx, ry});
        ultimoX = rx; ultimoY = ry;
        while (tracos.size() > 260) tracos.remove(0);
        return true;
    }

    @Override
    public boolean mouseReleased(AppContext ui, double mx, double my, int botao) {
        boolean tratado = false;
        if (arrastandoVolume) {
            arrastandoVolume = false;
            // O laço só recomeça ao soltar, e só se o volume mudou.
            if (somAtivo >= 0 && ClientPrefs.calmVolume() != volumeAoPegar) iniciarLaco();
            tratado = true;
        }
        // A single release can end a volume drag, a stone drag and a stroke together; it reports
        // handled if any of them was active.
        if (pedraNoDedo >= 0) { pedraNoDedo = -1; tratado = true; }
        if (ultimoX >= 0) { ultimoX = ultimoY = -1; tratado = true; }
        return tratado;
    }

    // ---- Botão "Voltar" das sub-telas ---------------------------------------

    private static int[] caixaVoltar(int x, int y) {
        // A 66 × 24 box in the header's top-left; sub-screen controls start at y + 36 or lower, so
        // they do not overlap it.
        return new int[]{x + 8, y + 4, 66, 24};
    }

    private void cabecalhoSub(AppContext ui, int x, int y, int w, String titulo, int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme th = ui.theme();
        int[] v = caixaVoltar(x, y);
        float hv = realce("voltar", inside(mx, my, v[0], v[1], v[2], v[3]));
        // Fundo do cabeçalho; o realce do botão acende com o hover.
        g.fill(x, y, x + w, y + 32, v2Bg(th));
        if (hv > 0.01f) {
            pill(g, v[0], v[1], v[2], v[3], withAlpha(v2High(th), Math.round(hv * 255)));
        }
        // Seta desenhada à mão; recua de leve no hover.
        int seta = v[0] + 12 - Math.round(hv * 2);
        // Four one-pixel columns, each 2 px taller than the last toward the right, form a
        // left-pointing arrow; hover moves it up to 2 px left.
        for (int i = 0; i < 4; i++) {
            g.fill(seta + i, v[1] + 12 - i - 1, seta + i + 1, v[1] + 12 + i + 1, VERDE);
        }
        draw(ui, "Back", v[0] + 18, v[1] + 8, VERDE);
        textoEscaladoNoCentro(g, Fonts.bold(), titulo, x + w / 2, y + 9, 1.2f, th.onSurface);
    }

    private static void pilulaSeta(GuiGraphics g, int x, int y, float hover) {
        int larg = 58 + Math.round(hover * 4);
        pill(g, x, y, larg, 18, withAlpha(0xFFFFFFFF, 40));
        drawCentered(g, Fonts.bold(), "Open", x, y + 5, larg - 12, 0xFFEFFFFA);
        int ax = x + larg - 14;
        // Columns shrink toward the right, from 7 px to 1 px, forming a right-pointing arrow 14 px
        // in from the pill's end; hover widens the pill by up to 4 px.
        for (int i = 0; i < 4; i++) {
            g.fill(ax + i, y + 9 - (3 - i), ax + i + 1, y + 9 + (3 - i) + 1, 0xFFEFFFFA);
        }
    }

    // ---- Enfeites -----------------------------------------------------------

    /**
     * Anel tracejado (bolinhas) — parcial quando {@code fracao < 1}.
     */
    private static void anelPontilhado(GuiGraphics g, int cx, int cy, int raio, int total,
                                       float fracao, int aceso, int apagado) {
        // Dots start at the top (−π/2) and go clockwise on screen since y grows downward. The lit
        // count is the rounded fraction of the total, so 0.5 of 52 lights 26 dots, drawn slightly
        // larger.
        int quantos = Math.round(Motion.clamp(fracao) * total);
        for (int i = 0; i < total; i++) {
            double a = (i * Math.PI * 2 / total) - Math.PI / 2;
            int px = cx + (int) Math.round(Math.cos(a) * raio);
            int py = cy + (int) Math.round(Math.sin(a) * raio);
            boolean on = i < quantos;
            fillCircle(g, px, py, on ? 3 : 2, on ? aceso : apagado);
        }
    }

    /** Carinha do humor: bolinha colorida com olhos e boca conforme o humor 0..4. */
    private static void carinha(GuiGraphics g, int cx, int cy, int raio, int humor, int cor) {
        fillCircle(g, cx, cy, raio, cor);
        int olhoY = cy - raio / 4, olhoX = Math.max(2, raio / 3);
        fillCircle(g, cx - olhoX, olhoY, Math.max(1, raio / 6), TINTA_ESCURA);
        fillCircle(g, cx + olhoX, olhoY, Math.max(1, raio / 6), TINTA_ESCURA);
        // Boca: parábola do sorriso largo (humor 4) ao franzido (humor 0).
        float curva = (humor - 2) / 2f; // -1..1
        int meia = Math.max(3, raio / 2), bocaY = cy + raio / 4;
        for (int i = -meia; i <= meia; i++) {
            float t = i / (float) meia;
            int py = bocaY + Math.round(curva * (1f - t * t) * (raio / 3f)) - Math.round(curva * (raio / 6f));
            g.fill(cx + i, py, cx + i + 1, py + 2, TINTA_ESCURA);
        }
        // Mood 2 has curva 0, so the loop already draws a flat line; this adds a full-width bar on
        // the same row.
        if (humor == 2) g.fill(cx - meia, bocaY, cx + meia, bocaY + 2, TINTA_ESCURA);
    }

    private static long relogioEnfeite() {
        // Returning 0 under reduced motion freezes every decorative animation that reads this
        // clock, while timers keep using Motion.now().
        return Motion.reduced() ? 0 : Motion.now();
    }

    private static String relogio(long ms) {
        // Rounds up to whole seconds: 1 ms shows 0:01, 60000 ms shows 1:00 and 60001 ms shows
        // 1:01; negative input shows 0:00.
        long s = Math.max(0, ms + 999) / 1000;
        return String.format("%d:%02d", s / 60, s % 60);
    }

    private float realce(String chave, boolean sob) {
        // Each call sets the target to 1 while hovered and 0 otherwise and returns the current
        // value, so it must be called every frame for the animation to advance.
        Motion.Value v = realces.computeIfAbsent(chave, k -> new Motion.Value(0f, 110, Motion.OUT_CUBIC));
        v.set(sob ? 1f : 0f);
        return v.get();
    }

    private static int misturar(int a, int b, float t) {
        float k = Motion.clamp(t);
        int saida = 0;
        // Blends all four 8-bit channels, alpha included, linearly and independently. Halfway
        // between channel values 0x00 and 0xFF gives round(127.5) = 128.
        for (int desloc = 0; desloc <= 24; desloc += 8) {
            int ca = (a >> desloc) & 0xFF, cb = (b >> desloc) & 0xFF;
            saida |= Math.round(ca + (cb - ca) * k) << desloc;
        }
        return saida;
    }

    private static void nota(SoundEvent som, float volume, float tom) {
        // Every one-shot sound in the app goes through Ringtones, with volume and pitch passed
        // unchanged.
        Ringtones.som(som, volume, tom);
    }
}
