/*
 * Draws and runs a relaxation screen with a home menu and five activities: paced breathing, bubble
 * wrap, a rakeable sand tray, looping ambient sounds and a 25/5 focus timer, plus a daily mood
 * log. render picks a drawing method from the current mode, and mouseClicked, mouseDragged and
 * mouseReleased rebuild the same layout boxes through the shared caixa helpers, so a hit test
 * always matches what was drawn. tick moves every timed state forward from wall-clock fields:
 * breathing phase tones, the bubble refill, the sound timer and the end of a focus half. Counters,
 * volume and the mood log are kept through ClientPrefs; the mood log is one packed string that is
 * parsed again on each read.
 */
package fab.celular.gui.apps;

import fab.celular.client.ClientPrefs;
import fab.celular.client.NotificationCenter;
import fab.celular.client.Ringtones;
import fab.celular.gui.AppContext;
import fab.celular.gui.DeviceLayout;
import fab.celular.gui.DeviceTheme;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

/**
 * Calm — a device to slow down: guided breathing, a bubble-wrap little game,
 * a zen garden you can rake and rearrange, four ambient sounds with a timer, a
 * 25/5 focus cycle, and a one-tap-a-day mood journal with a weekly view.
 */
public final class CalmApp extends AppScreen {

    private static final int VERDE        = 0xFF5FC8B4; // calm sage accent
    private static final int VERDE_FUNDO = 0xFF2E6E66; // deeper sea, used to shade the accent
    private static final int CREME       = 0xFFF3E7D3; // bubble sheet, light theme
    private static final int CREME_ESC   = 0xFFE2D2B6; // popped bubble, light theme
    /**
     * Day sand colour; the three NOITE colours below replace it, the groove colour and the
     * shoulder colour when night mode is on.
     */
    private static final int AREIA       = 0xFFEADCC0;
    private static final int AREIA_SULCO = 0xFFC2AE85; // a line raked into the sand
    private static final int AREIA_LUZ   = 0xFFF7EFDD; // ...and the shoulder of it
    private static final int AREIA_NOITE = 0xFF2B3242;
    private static final int SULCO_NOITE = 0xFF3C465C;
    private static final int LUZ_NOITE   = 0xFF515F7C;
    private static final int PEDRA       = 0xFF8D8578;
    private static final int PEDRA_LUZ   = 0xFFB3AB9C;
    private static final int TINTA_ESCURA = 0xFF10221F; // text drawn ON the accent

    // ------------------------------------------------------------------ state
    public enum Modo { HOME, RESPIRA, POPIT, JARDIM, SONS, FOCO }

    /** The five mood faces, saddest to brightest. */
    private static final String[] HUMOR_NOME = {"Rough", "Low", "Normal", "Good", "Great"};
    /**
     * Indexed by the same mood value 0..4 as HUMOR_NOME; that value is also the number written to
     * the mood log.
     */
    private static final int[] HUMOR_COR = {0xFF7D8AA6, 0xFF8FA8D8, 0xFF6FC3C3, 0xFF7BD3A0, 0xFFF2C46B};

    /** A breathing pattern. Every phase is in seconds. */
    private record Ritmo(String nome, String dica, int[] fases) {
        /** One full lap through the pattern, in milliseconds. */
        long cicloMs() {
            // Each phase is converted to milliseconds and summed; zero-length phases add nothing.
            // For 4-7-8 the lap is 4000+7000+8000+0 = 19000 ms.
            long total = 0;
            for (int s : fases) total += s * 1000L;
            // The one-second floor keeps fase() from taking a remainder modulo zero if every phase
            // were 0.
            return Math.max(1000L, total);
        }
    }

    /**
     * Each fases array is read by position as inhale, hold, exhale, rest, matching FASE_NOME and
     * the cases in aberturaDoPeito; a 0 entry means that phase is skipped entirely.
     */
    private static final Ritmo[] RITMOS = {
            new Ritmo("4-7-8", "To wind down before sleep", new int[]{4, 7, 8, 0}),
            new Ritmo("Box",   "Four equal counts, steady focus", new int[]{4, 4, 4, 4}),
            new Ritmo("Relax", "Breathe out slower than you breathe in", new int[]{4, 0, 6, 0}),
    };
    /**
     * Indexed by Fase.indice, so the labels must stay in the same order as the entries of each
     * rhythm's fases array.
     */
    private static final String[] FASE_NOME = {"Inhale", "Hold", "Exhale", "Rest"};
    /**
     * minutosResp must hold one of these values for a length pill to show as selected.
     */
    private static final int[] MINUTOS_SESSAO = {1, 3, 5};

    /** Where we are inside a breathing session, and how far through that phase. */
    private record Fase(int indice, long dentroMs, long duracaoMs) {
        /**
         * Progress through the current phase from 0 to 1, clamped; the Math.max guards the divide
         * when duracaoMs is 0.
         */
        float fracao() { return Motion.clamp((float) dentroMs / Math.max(1L, duracaoMs)); }
    }

    /** One ambient track: a game sound looped at its own pitch. */
    private record Ambiente(String nome, String dica, class_3414 som, float tom, int cor) {}

    /**
     * Indexed by somAtivo; the home tile, the footer, the waveform colour and desenhoDoSom's
     * switch all use that same index.
     */
    private static final Ambiente[] AMBIENTES = {
            new Ambiente("Rain",     "Steady rain on the window",  class_3417.field_14946, 1.00f, 0xFF6FA8DC),
            new Ambiente("Wind",     "Wind moving across the field", class_3417.field_14572, 0.70f, 0xFF9FC7B8),
            new Ambiente("Campfire", "Logs crackling slowly",       class_3417.field_14993, 0.90f, 0xFFE39A5C),
            new Ambiente("Water",    "A deep, slow current",        class_3417.field_14951, 1.10f, 0xFF66C6C9),
    };
    /**
     * Indexed by indiceTemporizador; a value in minutes is turned into a wall-clock deadline in
     * fimDoSomMs.
     */
    private static final int[] MINUTOS_SOM = {0, 5, 15, 30}; // 0 = run until you stop it

    // pop-it: six across, eight down
    private static final int POP_COLUNAS = 6, POP_LINHAS = 8, POP_TOTAL = POP_COLUNAS * POP_LINHAS;
    /**
     * Delay between the last bubble popping and the sheet being cleared again by tick.
     */
    private static final long POP_RECARGA_MS = 900;

    // focus: 25 minutes of work, then a 5-minute break
    private static final long FOCO_MS  = 25 * 60_000L;
    /**
     * Both halves are in milliseconds, e.g. 25 * 60_000 = 1_500_000 ms for focus.
     */
    private static final long PAUSA_MS = 5 * 60_000L;

    /**
     * Chooses which drawing method render calls and which click handler mouseClicked uses; change
     * it only through abrir so the slide and drag resets go with it.
     */
    private Modo modo = Modo.HOME;
    /**
     * Restarted on every screen change; render reads it over 220 ms to slide and fade the new
     * screen in.
     */
    private final Motion.Timer entrada = new Motion.Timer();
    /** +1 when going deeper, -1 going back, so screens slide in from the matching side. */
    private int sentido = 1;
    /**
     * One animated hover value per control key, created on first use by realce and kept for the
     * life of the screen.
     */
    private final Map<String, Motion.Value> realces = new HashMap<>();

    // breathing
    private int ritmo = 0;
    /**
     * Session length in minutes; tick ends the session once decorridoResp reaches minutosResp *
     * 60_000.
     */
    private int minutosResp = 3;
    private boolean respSom = true;
    private long respInicioMs = 0; // wall clock when we last (re)started
    private long respGastoMs  = 0; // time already spent before the last pause
    /**
     * Decides whether decorridoResp adds the live time since respInicioMs to the banked
     * respGastoMs.
     */
    private boolean respRodando = false;
    /** The phase we have already announced, so the tone plays once per phase and not every tick. */
    private int faseTocada = -1;
    private final Motion.Timer respFim = new Motion.Timer(); // briefly shows the completion message

    // pop-it
    /** Wall clock when each bubble was last popped, 0 = still whole. */
    private final long[] estouradaEm = new long[POP_TOTAL];
    /**
     * Wall-clock time at which tick clears the sheet; 0 means no refill is pending.
     */
    private long recargaEm = 0;
    /**
     * Reset in onOpen, while ClientPrefs keeps the lifetime total.
     */
    private int popsDaSessao = 0; // pops since the app was opened

    // zen garden: lines raked across the sand, as normalised endpoints,
    // plus four stones as {x, y, size}
    private final List<float[]> tracos = new ArrayList<>();
    /**
     * Mutable: dragging a stone rewrites its x and y fractions. Size is a fraction of the tray
     * width and is used as a diameter, so a 0.11 stone in a 300 px tray has a radius of
     * round(16.5) = 17 px.
     */
    private final float[][] pedras = {{0.24f, 0.30f, 0.11f}, {0.63f, 0.20f, 0.075f}, {0.42f, 0.66f, 0.13f}, {0.79f, 0.58f, 0.085f}};
    private int pedraNoDedo = -1;          // which stone, if any, the pointer is holding
    private boolean noite = false;         // night colours for the sand
    private final Motion.Timer alisou = new Motion.Timer(); // the sweep shown after smoothing the sand
    /**
     * -1 means no stroke is in progress; mouseDragged then takes the first drag point as the start
     * instead of drawing from a stale one.
     */
    private float ultimoX = -1, ultimoY = -1; // last normalised drag point, to grow a brushstroke

    // sounds
    private int somAtivo = -1;        // index of the playing sound, -1 = none
    /**
     * Kept when a sound stops, so the next sound picked reuses the same timer choice.
     */
    private int indiceTemporizador = 0;
    private long fimDoSomMs = 0;      // 0 = no timer
    /** The looping ambience, one sound at a time and only while the app is open. */
    private net.minecraft.class_1109 vozAmbiente;
    private boolean arrastandoVolume = false;
    /** The volume the pointer grabbed, so the loop is only rebuilt if it actually MOVED on release. */
    private int volumeAoPegar = -1;

    // focus
    private boolean focoRodando = false;
    private boolean emPausa = false;       // which half of the cycle is on the clock
    private long focoFimMs = 0;            // wall clock the current half ends at (while running)
    private long focoRestanteMs = FOCO_MS; // what is left (while stopped, and for the ring)

    public CalmApp() { super("Calm", 16); }

    /**
     * Opening always lands on the home screen; breathing, focus and garden state are left as they
     * were.
     */
    @Override public void onOpen(AppContext ui) {
        modo = Modo.HOME; sentido = 1; entrada.start();
        popsDaSessao = 0;
    }

    @Override public void onClose() {
        // the ambient sound stops when the app closes
        pararAmbiente();
        // Drops any stone, volume drag or stroke in progress so a release missed while closed
        // cannot leave one stuck.
        pedraNoDedo = -1; arrastandoVolume = false; ultimoX = ultimoY = -1;
    }

    /**
     * Runs the time-driven checks in order: breathing end or phase tone, bubble refill, sound
     * timer, then end of a focus half.
     */
    @Override public void tick() {
        long agora = Motion.now();

        if (respRodando) {
            long decorrido = decorridoResp();
            // Completion is checked before the phase, so the last tick of a session ends it
            // instead of sounding a new phase.
            if (decorrido >= minutosResp * 60_000L) {
                pararRespiracao(true);
            } else {
                Fase f = fase(decorrido);
                if (f.indice() != faseTocada) { // exactly once per phase
                    faseTocada = f.indice();
                    if (respSom) somDeFase(f.indice());
                }
            }
        }
        // refill the sheet after the last bubble
        if (recargaEm > 0 && agora >= recargaEm) {
            recargaEm = 0;
            // The refill sets every timestamp back to 0, the "whole" marker that desenharPopit and
            // estourar test.
            for (int i = 0; i < POP_TOTAL; i++) estouradaEm[i] = 0;
        }
        // the sound timer ran out: stop quietly
        if (somAtivo >= 0 && fimDoSomMs > 0 && agora >= fimDoSomMs) pararAmbiente();

        // Only a running half can finish; terminarCicloDeFoco leaves the clock stopped at the next
        // half.
        if (focoRodando && agora >= focoFimMs) terminarCicloDeFoco();
    }

    public void abrir(Modo destino) {
        // Re-opening the current mode does nothing, so the slide animation does not restart.
        if (destino == null || destino == modo) return;
        // Going home slides in from the opposite side to going into an activity.
        sentido = (destino == Modo.HOME) ? -1 : 1;
        modo = destino;
        entrada.start();
        // Pending drags belong to the screen being left, so they are cleared.
        pedraNoDedo = -1; arrastandoVolume = false;
    }

    // ---------------------------------------------------------------- render

    @Override public void render(AppContext ui, int mx, int my, float partialTick) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        DeviceLayout lay = ui.layout();
        // The content area starts 22 px below the device screen top and reaches the navigation
        // bar, but is never shorter than 120 px; the mouse handlers compute the same box.
        int x = lay.screenX, y = lay.screenY + 22, w = lay.screenW;
        int h = Math.max(120, lay.navBarY - y);

        g.method_25294(x, y, x + w, y + h, v2Bg(th));

        Modo atual = modo;
        // Eased progress 0..1 of the 220 ms entrance; at t = 0 the content is 20 px off to the
        // side, at t = 1 it is in place.
        float t = entrada.t(220, Motion.OUT_CUBIC);
        // slide in from the side we came from, fading as it lands
        float desloc = (1f - t) * 20f * sentido;
        // The sideways shift is applied only between these two calls on the graphics' matrix
        // stack, so nothing drawn after the screen is offset.
        g.method_51448().method_22903();
        g.method_51448().method_46416(desloc, 0, 0);
        // The pointer x is shifted by the same amount so hover tests line up with the shifted
        // drawing.
        int cx = mx - Math.round(desloc);
        // Opacity never drops below 0.05, so the new screen is already faintly visible on its
        // first frame.
        Motion.withAlpha(g, Math.max(0.05f, t), () -> {
            switch (atual) {
                case HOME    -> desenharHome(ui, x, y, w, h, cx, my);
                case RESPIRA -> desenharRespira(ui, x, y, w, h, cx, my);
                case POPIT   -> desenharPopit(ui, x, y, w, h, cx, my);
                case JARDIM  -> desenharJardim(ui, x, y, w, h, cx, my);
                case SONS    -> desenharSons(ui, x, y, w, h, cx, my);
                case FOCO    -> desenharFoco(ui, x, y, w, h, cx, my);
            }
        });
        g.method_51448().method_22909();
    }

    // --------------------------------------------------------- shared layout

    /** The breath card on top, two rows of two tiles, and the mood card below. */
    private static int[] caixaCartao(int indice, int x, int y, int w) {
        // Card 0 and the mood card take the full inner width; tiles 1 to 4 split it into two
        // halves with a 10 px gap, e.g. width 300 gives larg 276 and meia 133.
        int pad = 12, larg = w - pad * 2, meia = (larg - 10) / 2;
        return switch (indice) {
            case 0 -> new int[]{x + pad, y + 52, larg, 100};
            case 1 -> new int[]{x + pad, y + 162, meia, 92};
            case 2 -> new int[]{x + pad + meia + 10, y + 162, meia, 92};
            case 3 -> new int[]{x + pad, y + 264, meia, 92};
            case 4 -> new int[]{x + pad + meia + 10, y + 264, meia, 92};
            // Any index other than 0 to 4 returns the mood card, which is index 5 at every call
            // site.
            default -> new int[]{x + pad, y + 366, larg, 96};
        };
    }

    private void desenharHome(AppContext ui, int x, int y, int w, int h, int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        class_327 bold = Fonts.bold();

        drawScaled(g, bold, "Calm", x + 16, y + 12, 1.6f, th.onSurface);
        draw(ui, resumoDoDia(), x + 16, y + 32, v2Muted(th));

        // --- the hero: breathing
        int[] c0 = caixaCartao(0, x, y, w);
        // Every hover key passed to realce must be unique, or two controls would share one
        // animated value.
        float hov0 = realce("home0", inside(mx, my, c0[0], c0[1], c0[2], c0[3]));
        // The hero colour moves toward the brighter accent from 10% to 22% as hover rises.
        roundedPanel(g, c0[0], c0[1], c0[2], c0[3], 18, misturar(VERDE_FUNDO, VERDE, 0.10f + hov0 * 0.12f), 0);
        ilustracaoRespirar(g, c0[0] + c0[2] - 62, c0[1] + c0[3] / 2);
        drawScaled(g, bold, "Breathe", c0[0] + 18, c0[1] + 22, 1.5f, 0xFFF2FFFB);
        draw(ui, RITMOS[ritmo].nome() + "  \u00b7  " + minutosResp + " min", c0[0] + 18, c0[1] + 46, 0xCCEAFFF8);
        draw(ui, respRodando ? "Session in progress" : "Tap to start", c0[0] + 18, c0[1] + 62, 0xAADDF7F0);
        pilulaSeta(g, c0[0] + 18, c0[1] + 74, hov0);

        // --- the rest, two to a row
        ladrilho(ui, 1, x, y, w, mx, my, "Bubble wrap", ClientPrefs.calmPops() + " pops", 0xFFE9A6C0);
        ladrilho(ui, 2, x, y, w, mx, my, "Zen garden", tracos.isEmpty() ? "Untouched" : "Your lines", 0xFFD9C79A);
        ladrilho(ui, 3, x, y, w, mx, my, "Sounds", somAtivo >= 0 ? AMBIENTES[somAtivo].nome() : "Rain, wind, fire", 0xFF7FC0E8);
        ladrilho(ui, 4, x, y, w, mx, my, "Focus", ClientPrefs.calmFocusDone() + " pomodoros", 0xFFB6A8E8);

        // --- the daily one, a single tap and it is logged
        int[] c5 = caixaCartao(5, x, y, w);
        roundedPanel(g, c5[0], c5[1], c5[2], c5[3], 18, v2Card(th), 0);
        draw(g, bold, "How are you today?", c5[0] + 14, c5[1] + 12, th.onSurface);
        // Read once per frame from the parsed log; null means nothing was logged today.
        Integer hoje = humorDeHoje();
        draw(ui, hoje == null ? "One tap a day \u2014 the rest is history." : "Today: " + HUMOR_NOME[hoje], c5[0] + 14, c5[1] + 26, v2Muted(th));
        for (int i = 0; i < 5; i++) {
            int[] cr = caixaCarinha(i, c5);
            // Compares the unboxed Integer with i; the null check comes first so an empty day
            // never unboxes.
            boolean escolhido = hoje != null && hoje == i;
            float hv = realce("humor" + i, inside(mx, my, cr[0], cr[1], cr[2], cr[2]));
            int raio = cr[2] / 2, meioX = cr[0] + raio, meioY = cr[1] + raio;
            if (escolhido) fillCircle(g, meioX, meioY, raio + 3, withAlpha(HUMOR_COR[i], 0x46));
            // Hovered faces rise by up to 2 px.
            carinha(g, meioX, meioY - Math.round(hv * 2f), raio, i, HUMOR_COR[i]);
        }
        // The week chart sits at the right end of the card, to the right of the five faces.
        semanaEmBarras(ui, c5[0] + c5[2] - 96, c5[1] + 44, 82, 34);
    }

    private String resumoDoDia() {
        // Shows the first of these that applies: a running session, then a playing sound, then
        // today's mood, then the default prompt.
        Integer hoje = humorDeHoje();
        if (respRodando) return "Breathing: " + RITMOS[ritmo].nome() + "\u2026";
        if (somAtivo >= 0) return AMBIENTES[somAtivo].nome() + " playing in the background";
        if (hoje != null) return "Today you logged: " + HUMOR_NOME[hoje].toLowerCase();
        return "Pick a way to slow down";
    }

    private void ladrilho(AppContext ui, int indice, int x, int y, int w,
            int mx, int my, String titulo, String apoio, int cor) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        int[] r = caixaCartao(indice, x, y, w);
        boolean sob = inside(mx, my, r[0], r[1], r[2], r[3]);
        // Keys home1 to home4 share the naming scheme with the hero's home0.
        float hv = realce("home" + indice, sob);

        g.method_51448().method_22903();
        // Hover scales the whole tile around its centre by at most 1.5%.
        Motion.scaleAround(g, r[0] + r[2] / 2f, r[1] + r[3] / 2f, 1f + hv * 0.015f);
        roundedPanel(g, r[0], r[1], r[2], r[3], 16, misturar(v2Card(th), v2High(th), hv), 0);
        int fx = r[0] + 12, fy = r[1] + 12, fw = r[2] - 24, fh = 40;
        // The illustration panel gets a fainter tint in the dark theme.
        roundedPanel(g, fx, fy, fw, fh, 12, withAlpha(cor, th.dark ? 0x2E : 0x3C), 0);
        switch (indice) {
            case 1 -> ilustracaoPopit(g, fx, fy, fw, fh, cor);
            case 2 -> ilustracaoJardim(g, fx, fy, fw, fh, cor);
            case 3 -> ilustracaoOndas(g, fx, fy, fw, fh, cor);
            // Index 4, the focus tile, falls into default and its drawing is centred instead of
            // boxed.
            default -> ilustracaoFoco(g, fx + fw / 2, fy + fh / 2, cor);
        }
        draw(g, Fonts.bold(), fit(ui, titulo, r[2] - 24), r[0] + 12, r[1] + 60, th.onSurface);
        draw(ui, fit(ui, apoio, r[2] - 24), r[0] + 12, r[1] + 74, v2Muted(th));
        g.method_51448().method_22909();
    }

    private static int[] caixaCarinha(int i, int[] cartao) {
        int lado = 26;
        // Returns {x, y, side}; five 26 px faces with 8 px gaps span 5 * 26 + 4 * 8 = 162 px from
        // the card's left padding.
        return new int[]{cartao[0] + 14 + i * (lado + 8), cartao[1] + 44, lado};
    }

    // ----------------------------------------------------------- illustrations
    // Everything below is drawn in code, not taken from icons.

    private void ilustracaoRespirar(class_332 g, int cx, int cy) {
        long t = relogioEnfeite();
        // One pulse every 6 s; with the decorative clock frozen, the phase stays 0.
        double fase = (t % 6000L) / 6000.0;
        // a soft pulse between two sizes
        float pulso = (float) (0.5 - Math.cos(fase * Math.PI * 2) * 0.5);
        int base = 14;
        for (int i = 3; i >= 1; i--) {
            // Three rings from outermost to innermost, each 8 px apart and growing up to 9 px with
            // the pulse; outer rings are drawn first and more faintly.
            int raio = Math.round(base + i * 8 + pulso * 9f);
            ring(g, cx, cy, raio, 2, withAlpha(0xFFFFFFFF, 0x1E + i * 0x0C));
        }
        fillCircle(g, cx, cy, Math.round(base + pulso * 5f), 0xFFEFFFFA);
    }

    private static void ilustracaoPopit(class_332 g, int x, int y, int w, int h, int cor) {
        int cols = 5, linhas = 3;
        // Spacing splits each axis into one more step than there are bubbles, so the 5 x 3 grid
        // keeps equal margins.
        int passoX = w / (cols + 1), passoY = h / (linhas + 1);
        for (int c = 0; c < cols; c++) {
            for (int l = 0; l < linhas; l++) {
                int px = x + passoX * (c + 1), py = y + passoY * (l + 1);
                // a few bubbles shown already popped
                boolean furada = (c + l) % 4 == 0;
                if (furada) fillCircle(g, px, py, 4, withAlpha(cor, 0x5A));
                else {
                    fillCircle(g, px, py, 4, cor);
                    fillCircle(g, px - 1, py - 1, 1, withAlpha(0xFFFFFFFF, 0x96));
                }
            }
        }
    }

    private static void ilustracaoJardim(class_332 g, int x, int y, int w, int h, int cor) {
        // three raked lines and two stones: a garden in miniature
        for (int linha = 0; linha < 3; linha++) {
            int base = y + 10 + linha * 10;
            for (int px = x + 6; px < x + w - 6; px += 2) {
                // Each line is a sine of 2 px amplitude, shifted by one radian per line so the
                // three do not run in step.
                int oy = (int) Math.round(Math.sin((px - x) / 7.0 + linha) * 2.0);
                g.method_25294(px, base + oy, px + 2, base + oy + 2, withAlpha(cor, 0xBE));
            }
        }
        roundedPanel(g, x + w - 26, y + h - 18, 14, 10, 5, PEDRA, 0);
        roundedPanel(g, x + 8, y + h - 14, 9, 7, 3, PEDRA_LUZ, 0);
    }

    private static void ilustracaoOndas(class_332 g, int x, int y, int w, int h, int cor) {
        // The gap spreads nine 4 px bars over the width minus 12 px of margin.
        int barras = 9, larg = 4, vao = (w - 12 - barras * larg) / (barras - 1);
        long t = relogioEnfeite();
        for (int i = 0; i < barras; i++) {
            double onda = Math.sin(t / 320.0 + i * 0.7);
            // The wave maps to heights between 8 px and 8 + (h - 16) * 0.55 px; for h = 40 that is
            // 8 to about 21 px.
            int alt = (int) Math.round(8 + (h - 16) * 0.5 * (1 + onda) * 0.55);
            int bx = x + 6 + i * (larg + vao);
            roundedPanel(g, bx, y + h / 2 - alt / 2, larg, alt, 2, cor, 0);
        }
    }

    private static void ilustracaoFoco(class_332 g, int cx, int cy, int cor) {
        // a ring of dots, mostly lit, around a small centre
        anelPontilhado(g, cx, cy, 15, 16, 0.7f, cor, withAlpha(cor, 0x46));
        fillCircle(g, cx, cy, 5, withAlpha(cor, 0x78));
    }

    // -------------------------------------------------------- breathe service

    private long decorridoResp() {
        // Time banked before the last pause plus, while running, the live time since the last
        // start.
        return respGastoMs + (respRodando ? Motion.now() - respInicioMs : 0);
    }

    /** Which phase we are in right now, and how far through it, worked out from the rhythm alone. */
    private Fase fase(long decorrido) {
        Ritmo r = RITMOS[ritmo];
        // Position inside the current lap; for 4-7-8 an elapsed 25000 ms gives 25000 % 19000 =
        // 6000 ms.
        long dentro = decorrido % r.cicloMs();
        for (int i = 0; i < r.fases().length; i++) {
            long dur = r.fases()[i] * 1000L;
            if (dur <= 0) continue;
            // Walks the phases subtracting each length: 6000 ms passes inhale (4000), leaving 2000
            // ms inside hold, so the result is Fase(1, 2000, 7000).
            if (dentro < dur) return new Fase(i, dentro, dur);
            dentro -= dur;
        }
        // Reached only if no phase has a positive length.
        return new Fase(0, 0, Math.max(1000L, r.fases()[0] * 1000L));
    }

    /** 0 = chest empty, 1 = full. Inhale fills it, an exhale empties it, and the
     *  holds sit still. */
    private static float aberturaDoPeito(Fase f) {
        // The phase fraction is eased so the disc starts and ends each breath slowly.
        float t = Motion.IN_OUT_CUBIC.apply(f.fracao());
        return switch (f.indice()) {
            case 0 -> t;          // inhale
            case 1 -> 1f;         // hold full
            case 2 -> 1f - t;     // exhale
            default -> 0f;        // hold empty
        };
    }

    private void desenharRespira(AppContext ui, int x, int y, int w, int h, int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        class_327 bold = Fonts.bold();

        cabecalhoSub(ui, x, y, w, "Breathing", mx, my);

        // --- the rhythm ----------------------------------------------------
        for (int i = 0; i < RITMOS.length; i++) {
            int[] r = caixaRitmo(i, x, y, w);
            boolean ativo = i == ritmo;
            float hv = realce("ritmo" + i, inside(mx, my, r[0], r[1], r[2], r[3]));
            // Unselected rhythm pills ease from the card colour toward the highlight colour as
            // hover rises.
            pill(g, r[0], r[1], r[2], r[3], ativo ? VERDE : misturar(v2High(th), v2Card(th), 1f - hv));
            drawCentered(g, bold, RITMOS[i].nome(), r[0], r[1] + (r[3] - 9) / 2, r[2], ativo ? v2OnAccent(VERDE) : v2Muted(th));
        }
        drawCentered(ui, RITMOS[ritmo].dica(), x, y + 66, w, v2Muted(th));

        // --- the circle ----------------------------------------------------
        long decorrido = decorridoResp();
        long total = minutosResp * 60_000L;
        // a paused session still shows where the breath was; a fresh one starts at "in"
        Fase f = (!respRodando && respGastoMs <= 0) ? new Fase(0, 0, 1000) : fase(decorrido);
        // Only a running session animates the disc; paused or idle it rests at 12% open.
        float abertura = respRodando ? aberturaDoPeito(f) : 0.12f;

        int meioX = x + w / 2, meioY = y + 200;
        int raioMin = 28, raioMax = 86;
        // The disc radius runs from 28 px empty to 86 px full, e.g. half open gives 28 + 0.5 * 58
        // = 57 px.
        int raio = Math.round(raioMin + abertura * (raioMax - raioMin));

        // session progress as a ring of dots
        anelPontilhado(g, meioX, meioY, 104, 52, Motion.clamp((float) decorrido / total), VERDE, withAlpha(v2Muted(th), 0x3C));
        // the breath itself: a filled disc with soft rings behind it
        for (int i = 3; i >= 1; i--) ring(g, meioX, meioY, raio + i * 9, 2, withAlpha(VERDE, 0x1A + (4 - i) * 0x16));
        fillCircle(g, meioX, meioY, raio, VERDE);
        fillCircle(g, meioX - raio / 3, meioY - raio / 3, Math.max(3, raio / 5), withAlpha(0xFFFFFFFF, 0x3C));

        String rotulo = respRodando ? FASE_NOME[f.indice()]
                : (respGastoMs > 0 ? "Paused" : "Ready?");
        textoEscaladoNoCentro(g, bold, rotulo, meioX, meioY - 12, 1.5f, TINTA_ESCURA);
        // Whole seconds left in the phase, rounded up: 7000 - 2000 ms gives 5, and 7000 - 2001 ms
        // gives ceil(4.999) = 5. Idle, it shows the first phase's length.
        String conta = respRodando ? String.valueOf((int) Math.ceil((f.duracaoMs() - f.dentroMs()) / 1000.0))
                : String.valueOf(RITMOS[ritmo].fases()[0]);
        textoEscaladoNoCentro(g, bold, conta, meioX, meioY + 6, 1.2f, withAlpha(TINTA_ESCURA, 0xBE));

        long resta = Math.max(0, total - decorrido);
        textoEscaladoNoCentro(g, bold, relogio(resta), meioX, y + 316, 1.4f, th.onSurface);
        // The completion line shows for 6 s after respFim starts; comecarRespiracao stops it.
        drawCentered(ui, (respFim.started() && respFim.elapsedMs() < 6000) ? "Session complete \u2014 nice work." : "Follow the circle: it grows as you breathe in.",
                x, y + 336, w, v2Muted(th));

        // --- time + sound --------------------------------------------------
        for (int i = 0; i < MINUTOS_SESSAO.length; i++) {
            int[] r = caixaMinutos(i, x, y, w);
            boolean ativo = MINUTOS_SESSAO[i] == minutosResp;
            float hv = realce("min" + i, inside(mx, my, r[0], r[1], r[2], r[3]));
            pill(g, r[0], r[1], r[2], r[3], ativo ? withAlpha(VERDE, 0x3C) : misturar(v2Card(th), v2High(th), hv));
            drawCentered(g, bold, MINUTOS_SESSAO[i] + " min", r[0], r[1] + (r[3] - 9) / 2, r[2], ativo ? VERDE : v2Muted(th));
        }

        int[] bt = caixaBotaoResp(x, y, w);
        float hb = realce("respbtn", inside(mx, my, bt[0], bt[1], bt[2], bt[3]));
        pill(g, bt[0], bt[1], bt[2], bt[3], misturar(VERDE, 0xFFFFFFFF, hb * 0.18f));
        drawCentered(g, bold, respRodando ? "Pause" : (respGastoMs > 0 ? "Resume" : "Start"),
                bt[0], bt[1] + (bt[3] - 9) / 2, bt[2], v2OnAccent(VERDE));

        int[] sw = caixaSomResp(x, y, w);
        draw(ui, "Soft sound each phase", sw[0] - 132, sw[1] + 6, v2Muted(th));
        v2Toggle(g, sw[0], sw[1], respSom, VERDE);
    }

    private static int[] caixaRitmo(int i, int x, int y, int w) {
        // Three pills share the width minus 24 px of padding and two 8 px gaps.
        int larg = (w - 24 - 16) / 3;
        return new int[]{x + 12 + i * (larg + 8), y + 36, larg, 26};
    }

    private static int[] caixaMinutos(int i, int x, int y, int w) {
        int larg = 74, total = larg * 3 + 16;
        // Three 74 px pills with 8 px gaps span 238 px, centred on the screen.
        return new int[]{x + (w - total) / 2 + i * (larg + 8), y + 356, larg, 28};
    }

    private static int[] caixaBotaoResp(int x, int y, int w) {
        return new int[]{x + 40, y + 396, w - 80, 36};
    }

    private static int[] caixaSomResp(int x, int y, int w) {
        // The toggle box; its label is drawn 132 px to the left, and cliqueRespira widens the hit
        // area to cover it.
        return new int[]{x + w - 52, y + 442, 36, 20};
    }

    private void comecarRespiracao() {
        respRodando = true;
        // Starts a new stretch of live time; any time already banked in respGastoMs is kept, which
        // makes this both start and resume.
        respInicioMs = Motion.now();
        // Forces the current phase's tone to play again on the next tick.
        faseTocada = -1;
        respFim.stop();
    }

    private void pararRespiracao(boolean concluiu) {
        // Banks the live time before clearing the flag, since decorridoResp stops adding live time
        // once it is false.
        if (respRodando) respGastoMs += Motion.now() - respInicioMs;
        respRodando = false;
        if (concluiu) {
            // Zero banked time makes the screen show Start and Ready? instead of Resume and
            // Paused.
            respGastoMs = 0; // a finished session is not a paused one
            respFim.start();
            if (respSom) nota(class_3417.field_14725.comp_349(), 0.5f, 1.5f);
            // and it gets a notification, same as a pomodoro
            NotificationCenter.push("Calm", "Breathing complete",
                    RITMOS[ritmo].nome() + " \u00b7 " + minutosResp + " min", "");
        }
    }

    /** A different tone per phase, so you can do it with your eyes shut: higher on the inhale,
     *  lower on the exhale, a bell on the holds. */
    private static void somDeFase(int indice) {
        switch (indice) {
            // The inhale and exhale use the same sound at different pitches; indices 1 and 3 both
            // fall through to the hold bell.
            case 0 -> nota(class_3417.field_14989.comp_349(), 0.30f, 1.05f); // inhale: up
            case 2 -> nota(class_3417.field_14989.comp_349(), 0.30f, 0.72f); // exhale: down
            default -> nota(class_3417.field_26980, 0.75f, 1.3f);              // a hold
        }
    }

    // ----------------------------------------------------------------- popit

    private void desenharPopit(AppContext ui, int x, int y, int w, int h, int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();

        cabecalhoSub(ui, x, y, w, "Bubble wrap", mx, my);

        int[] cartela = caixaCartela(x, y, w, h);
        // The sheet is dark in the dark theme and cream otherwise.
        roundedPanel(g, cartela[0], cartela[1], cartela[2], cartela[3], 22, th.dark ? 0xFF232A38 : CREME, 0);

        long agora = Motion.now();
        // Computed once for the frame; caixaBolha recomputes the same value from the same sheet.
        int lado = ladoDaBolha(cartela);
        for (int i = 0; i < POP_TOTAL; i++) {
            int[] b = caixaBolha(i, cartela);
            int meioX = b[0] + lado / 2, meioY = b[1] + lado / 2;
            // 2 px of each cell is left as space between bubbles.
            int raio = lado / 2 - 2;
            long marca = estouradaEm[i];

            if (marca == 0) {
                boolean sob = inside(mx, my, b[0], b[1], lado, lado);
                // A hovered whole bubble swells by 6%.
                int r = Math.round(raio * (sob ? 1.06f : 1f));
                // shadowed so it reads as a raised dome
                fillCircle(g, meioX, meioY + 1, r, withAlpha(0xFF000000, th.dark ? 0x28 : 0x1A));
                fillCircle(g, meioX, meioY, r, misturar(VERDE, 0xFFFFFFFF, sob ? 0.22f : 0.08f));
                fillCircle(g, meioX - r / 3, meioY - r / 3, Math.max(2, r / 4), withAlpha(0xFFFFFFFF, 0x82));
            } else {
                // a flattened, receding disc: easeOutBack makes it pop past and settle
                float t = Motion.reduced() ? 1f : Motion.OUT_BACK.apply(Motion.clamp((agora - marca) / 220f));
                // The popped disc shrinks to 66% of full radius; while OUT_BACK passes 1 it dips a
                // little smaller before settling.
                int r = Math.round(raio * (1f - 0.34f * t));
                fillCircle(g, meioX, meioY, r, th.dark ? 0xFF1A2029 : CREME_ESC);
                fillCircle(g, meioX, meioY - 1, Math.max(1, r - 3), th.dark ? 0xFF141A22 : 0xFFD8C8AC);
            }
        }

        // Counts whole bubbles each frame; 0 means the refill is pending.
        int restam = 0;
        for (long marca : estouradaEm) if (marca == 0) restam++;
        drawCentered(ui, restam == 0 ? "Filling back up\u2026" : restam + " bubbles left",
                x, cartela[1] + cartela[3] + 12, w, v2Muted(th));
        textoEscaladoNoCentro(ui.graphics(), Fonts.bold(), ClientPrefs.calmPops() + " pops in total", x + w / 2, cartela[1] + cartela[3] + 28, 1.2f, th.onSurface);
        if (popsDaSessao > 0) drawCentered(ui, "+" + popsDaSessao + " this visit", x, cartela[1] + cartela[3] + 48, w, withAlpha(VERDE, 0xDC));
    }

    private static int[] caixaCartela(int x, int y, int w, int h) {
        // The sheet is at most 340 px tall and leaves 130 px below it for the counters.
        int larg = w - 24, alt = Math.min(h - 130, 340);
        return new int[]{x + 12, y + 40, larg, alt};
    }

    /** The bubble is the largest square that fits, so shrinking the sheet shrinks the bubbles. */
    private static int ladoDaBolha(int[] cartela) {
        // The largest cell that fits 6 across and 8 down inside a 10 px margin, e.g. a 300 x 340
        // sheet gives min(280 / 6, 320 / 8) = min(46, 40) = 40 px.
        return Math.min((cartela[2] - 20) / POP_COLUNAS, (cartela[3] - 20) / POP_LINHAS);
    }

    private static int[] caixaBolha(int i, int[] cartela) {
        int lado = ladoDaBolha(cartela);
        // the grid is centred on the sheet
        int gradeW = lado * POP_COLUNAS, gradeH = lado * POP_LINHAS;
        // The grid is centred on both axes, which absorbs the margin left over by the integer
        // division.
        int x0 = cartela[0] + (cartela[2] - gradeW) / 2, y0 = cartela[1] + (cartela[3] - gradeH) / 2;
        return new int[]{x0 + (i % POP_COLUNAS) * lado, y0 + (i / POP_COLUNAS) * lado};
    }

    private void estourar(int i) {
        // A bubble can pop only once per sheet, so dragging back over popped bubbles adds no pops.
        if (estouradaEm[i] != 0) return;
        estouradaEm[i] = Motion.now();
        popsDaSessao++;
        ClientPrefs.addCalmPops(1);
        // higher rows pop at a higher pitch
        float tom = 0.85f + (POP_LINHAS - 1 - i / POP_COLUNAS) * 0.06f;
        Ringtones.pop(tom);
        // once every bubble is popped, the sheet refills after a short pause
        for (long marca : estouradaEm) if (marca == 0) return;
        recargaEm = Motion.now() + POP_RECARGA_MS;
    }

    // ------------------------------------------------------------ zen garden

    private void desenharJardim(AppContext ui, int x, int y, int w, int h, int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();

        cabecalhoSub(ui, x, y, w, "Zen garden", mx, my);

        int[] areia = caixaAreia(x, y, w, h);
        int corAreia = noite ? AREIA_NOITE : AREIA;
        int corSulco = noite ? SULCO_NOITE : AREIA_SULCO;
        int corLuz = noite ? LUZ_NOITE : AREIA_LUZ;
        roundedPanel(g, areia[0], areia[1], areia[2], areia[3], 20, corAreia, 0);

        // the rake's lines are clipped to the tray
        scissorLogical(ui, areia[0], areia[1], areia[0] + areia[2], areia[1] + areia[3]);
        try {
            for (float[] s : tracos) {
                // Normalised endpoints are scaled back to pixels with the tray's current size.
                float x1 = areia[0] + s[0] * areia[2], y1 = areia[1] + s[1] * areia[3];
                float x2 = areia[0] + s[2] * areia[2], y2 = areia[1] + s[3] * areia[3];
                // the rake is three teeth wide: a groove between two lighter shoulders
                float dx = x2 - x1, dy = y2 - y1;
                // The 0.001 floor keeps a zero-length piece from dividing by zero.
                float comp = (float) Math.max(0.001, Math.sqrt(dx * dx + dy * dy));
                float nx = -dy / comp, ny = dx / comp; // unit normal across the line
                for (int k = -1; k <= 1; k++) {
                    int cor = k == 0 ? corSulco : corLuz;
                    // Each piece is drawn three times, offset 5 px along the normal: the groove in
                    // the middle and lighter shoulders on both sides.
                    risco(g, x1 + nx * k * 5, y1 + ny * k * 5, x2 + nx * k * 5, y2 + ny * k * 5, 2, cor);
                }
            }
            // a light band sweeping across the sand after it was smoothed
            if (alisou.started() && alisou.elapsedMs() < 520 && !Motion.reduced()) {
                float t = alisou.t(520, Motion.OUT_CUBIC);
                // The sweep's leading edge crosses the tray from left to right over 520 ms.
                int faixa = areia[0] + Math.round(t * areia[2]);
                for (int i = 0; i < 26; i++) {
                    int px = faixa - i;
                    if (px < areia[0]) break;
                    // A 26-column band trailing the edge, fading from alpha 140 to 15; columns
                    // left of the tray are skipped.
                    g.method_25294(px, areia[1], px + 1, areia[1] + areia[3], withAlpha(corLuz, 140 - i * 5));
                }
            }
            // the stones last, drawn over the lines
            for (float[] p : pedras) {
                // The stone size is a fraction of the tray width and is halved to give the radius.
                int raio = Math.round(p[2] * areia[2] / 2f);
                int px = areia[0] + Math.round(p[0] * areia[2]), py = areia[1] + Math.round(p[1] * areia[3]);
                // Shadow, body and highlight, drawn in that order; the shadow sits 3 px lower.
                roundedPanel(g, px - raio, py - raio + 3, raio * 2, Math.max(6, raio + 4), raio, noite ? 0xFF1F2532 : 0xFFCDBB98, 0); // shadow
                roundedPanel(g, px - raio, py - raio, raio * 2, Math.max(6, (int) (raio * 1.5f)), raio, noite ? 0xFF6E7688 : PEDRA, 0);
                roundedPanel(g, px - raio + 3, py - raio + 2, Math.max(4, raio), Math.max(3, raio / 2), raio / 2, noite ? 0xFF98A2B6 : PEDRA_LUZ, 0);
            }
        } finally {
            semRecorte(ui);
        }

        if (tracos.isEmpty()) {
            drawCentered(ui, "Drag across the sand to rake it.", x, areia[1] + areia[3] / 2 - 12, w, noite ? 0xFF8FA0BC : 0xFF8A7A5A);
            drawCentered(ui, "The stones can be moved too.", x, areia[1] + areia[3] / 2 + 2, w, noite ? 0xFF7C8CA8 : 0xFF9A8A6A);
        }

        int[] btA = caixaAlisar(x, y, w, h);
        float hva = realce("alisar", inside(mx, my, btA[0], btA[1], btA[2], btA[3]));
        pill(g, btA[0], btA[1], btA[2], btA[3], misturar(VERDE, 0xFFFFFFFF, hva * 0.2f));
        drawCentered(g, Fonts.bold(), "Smooth the sand", btA[0], btA[1] + (btA[3] - 9) / 2, btA[2], v2OnAccent(VERDE));

        int[] btN = caixaNoite(x, y, w, h);
        draw(ui, "Night mode", btN[0] - 86, btN[1] + 6, v2Muted(th));
        v2Toggle(g, btN[0], btN[1], noite, VERDE);
    }

    private static int[] caixaAreia(int x, int y, int w, int h) {
        // Leaves 40 px for the header above and 60 px below for the smooth button and night
        // toggle.
        return new int[]{x + 12, y + 40, w - 24, h - 40 - 60};
    }

    private static int[] caixaAlisar(int x, int y, int w, int h) {
        return new int[]{x + 12, y + h - 48, 150, 32};
    }

    private static int[] caixaNoite(int x, int y, int w, int h) {
        return new int[]{x + w - 48, y + h - 42, 36, 20};
    }

    /** A line between two points, drawn as a run of squares so it needs no rotation. */
    private static void risco(class_332 g, float x1, float y1, float x2, float y2, int esp, int cor) {
        // One step per pixel along the longer axis, so consecutive squares touch; at least one
        // step, so a zero-length line still draws a square.
        int passos = (int) Math.max(1, Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)));
        for (int i = 0; i <= passos; i++) {
            float t = i / (float) passos;
            int px = Math.round(x1 + (x2 - x1) * t), py = Math.round(y1 + (y2 - y1) * t);
            g.method_25294(px, py, px + esp, py + esp, cor);
        }
    }

    // ----------------------------------------------------------------- sounds

    private void desenharSons(AppContext ui, int x, int y, int w, int h, int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        class_327 bold = Fonts.bold();

        cabecalhoSub(ui, x, y, w, "Ambient sounds", mx, my);

        for (int i = 0; i < AMBIENTES.length; i++) {
            int[] r = caixaSom(i, x, y, w);
            boolean ativo = i == somAtivo;
            float hv = realce("som" + i, inside(mx, my, r[0], r[1], r[2], r[3]));
            int cor = AMBIENTES[i].cor();
            roundedPanel(g, r[0], r[1], r[2], r[3], 16, ativo ? withAlpha(cor, 0x46) : misturar(v2Card(th), v2High(th), hv), 0);

            desenhoDoSom(g, i, r[0] + r[2] / 2, r[1] + 30, cor, v2Card(th), ativo);
            drawCentered(g, bold, AMBIENTES[i].nome(), r[0], r[1] + r[3] - 26, r[2], th.onSurface);
            drawCentered(ui, fit(ui, AMBIENTES[i].dica(), r[2] - 12), r[0], r[1] + r[3] - 14, r[2], v2Muted(th));
        }

        // --- a waveform: follows the volume while something plays, nearly flat otherwise
        int[] onda = caixaOndas(x, y, w);
        roundedPanel(g, onda[0], onda[1], onda[2], onda[3], 16, v2Card(th), 0);
        int cor = somAtivo >= 0 ? AMBIENTES[somAtivo].cor() : v2Muted(th);
        // While playing, amplitude follows volume with a 15% floor; with nothing playing it is a
        // near-flat 6%.
        float amp = somAtivo >= 0 ? Math.max(0.15f, ClientPrefs.calmVolume() / 100f) : 0.06f;
        // 26 bars of 4 px share the card width minus 24 px of padding.
        int barras = 26, larg = 4, vao = (onda[2] - 24 - barras * larg) / (barras - 1);
        long agora = relogioEnfeite();
        for (int i = 0; i < barras; i++) {
            // Two sines, slow and fast, mix 60/40 into a value between -1 and 1.
            double s = Math.sin(agora / 260.0 + i * 0.55) * 0.6 + Math.sin(agora / 90.0 + i * 1.7) * 0.4;
            // That value scales the bar between 10% and 100% of the available height times
            // amplitude, and a bar is never shorter than 3 px.
            int alt = Math.max(3, (int) Math.round((onda[3] - 26) * amp * (0.55 + 0.45 * s)));
            int bx = onda[0] + 12 + i * (larg + vao);
            roundedPanel(g, bx, onda[1] + onda[3] / 2 - alt / 2, larg, alt, 2, withAlpha(cor, 0xDC), 0);
        }

        // --- volume ----------------------------------------------------------
        int[] vol = caixaVolume(x, y, w);
        draw(g, bold, "Volume", vol[0], vol[1] - 14, th.onSurface);
        drawRight(ui, ClientPrefs.calmVolume() + "%", vol[0] + vol[2], vol[1] - 14, v2Muted(th));
        pill(g, vol[0], vol[1], vol[2], vol[3], v2High(th));
        // Filled width in pixels, e.g. a 200 px bar at 25% gives 50 px; the knob sits at the same
        // point.
        int cheio = Math.round(vol[2] * ClientPrefs.calmVolume() / 100f);
        // The fill is drawn at least as wide as it is tall, so a small value still shows rounded
        // ends.
        if (cheio > 0) pill(g, vol[0], vol[1], Math.max(vol[3], cheio), vol[3], VERDE);
        fillCircle(g, vol[0] + cheio, vol[1] + vol[3] / 2, 8, 0xFFFFFFFF);

        // --- the timer -------------------------------------------------------
        draw(g, bold, "Turn off after", x + 12, caixaTempo(0, x, y, w)[1] - 14, th.onSurface);
        for (int i = 0; i < MINUTOS_SOM.length; i++) {
            int[] r = caixaTempo(i, x, y, w);
            boolean ativo = i == indiceTemporizador;
            float hv = realce("tempo" + i, inside(mx, my, r[0], r[1], r[2], r[3]));
            pill(g, r[0], r[1], r[2], r[3], ativo ? withAlpha(VERDE, 0x46) : misturar(v2Card(th), v2High(th), hv));
            drawCentered(g, bold, MINUTOS_SOM[i] == 0 ? "Never" : MINUTOS_SOM[i] + " min", r[0], r[1] + (r[3] - 9) / 2, r[2], ativo ? VERDE : v2Muted(th));
        }

        String rodape;
        if (somAtivo < 0) rodape = "Pick a sound to start.";
        else if (fimDoSomMs > 0) rodape = AMBIENTES[somAtivo].nome() + " \u00b7 stops in " + relogio(Math.max(0, fimDoSomMs - Motion.now()));
        else rodape = AMBIENTES[somAtivo].nome() + " playing \u00b7 tap again to stop";
        drawCentered(ui, rodape, x, y + h - 26, w, v2Muted(th));
        if (somAtivo >= 0 && (ClientPrefs.semSom() || ClientPrefs.calmVolume() <= 0)) {
            drawCentered(ui, ClientPrefs.semSom() ? "Phone sounds are muted in Settings." : "Ambient volume is at 0.",
                    x, y + h - 14, w, withAlpha(0xFFFFB84A, 0xE6));
        }
    }

    private static int[] caixaSom(int i, int x, int y, int w) {
        int larg = (w - 24 - 10) / 2, alt = 96;
        // Two columns by two rows: i % 2 picks the column and i / 2 the row.
        return new int[]{x + 12 + (i % 2) * (larg + 10), y + 40 + (i / 2) * (alt + 10), larg, alt};
    }

    private static int[] caixaOndas(int x, int y, int w) {
        return new int[]{x + 12, y + 254, w - 24, 66};
    }

    private static int[] caixaVolume(int x, int y, int w) {
        return new int[]{x + 20, y + 344, w - 40, 12};
    }

    private static int[] caixaTempo(int i, int x, int y, int w) {
        // Four pills share the width minus 24 px of padding and three 8 px gaps.
        int larg = (w - 24 - 24) / 4;
        return new int[]{x + 12 + i * (larg + 8), y + 396, larg, 28};
    }

    private static void desenhoDoSom(class_332 g, int qual, int cx, int cy, int cor, int fundo, boolean ativo) {
        long t = relogioEnfeite();
        // Inactive illustrations are dimmer and hold still.
        int viva = ativo ? 0xFF : 0x96;
        switch (qual) {
            case 0 -> { // rain: drops falling from a cloud
                for (int i = 0; i < 7; i++) {
                    int px = cx - 24 + i * 8;
                    // Active drops fall 1 px per 5 ms and wrap after 26 px, each offset by 13 px
                    // so they are staggered.
                    int queda = ativo ? (int) ((t / 5 + i * 13) % 26) : (i % 3) * 6;
                    roundedPanel(g, px, cy - 12 + queda, 2, 7, 1, withAlpha(cor, viva), 0);
                }
                roundedPanel(g, cx - 20, cy - 20, 40, 12, 6, withAlpha(cor, 0x78), 0);
            }
            case 1 -> { // wind: strokes streaming across
                for (int i = 0; i < 3; i++) {
                    int base = cy - 8 + i * 8;
                    int fase = ativo ? (int) ((t / 12 + i * 20) % 40) : i * 6;
                    for (int px = cx - 26; px < cx + 26; px += 3) {
                        int oy = (int) Math.round(Math.sin((px + fase) / 8.0) * 2.0);
                        g.method_25294(px, base + oy, px + 2, base + oy + 2, withAlpha(cor, viva));
                    }
                }
            }
            case 2 -> { // fire: a flame that breathes
                // The active flame height swings between 13 and 19 px; inactive it stays at about
                // 15.
                double pulso = ativo ? (0.5 + Math.sin(t / 180.0) * 0.5) : 0.4;
                int alt = (int) Math.round(13 + pulso * 6);
                int chama = misturar(fundo, cor, ativo ? 1f : 0.62f);
                fillCircle(g, cx, cy + 4, 9, chama);
                for (int i = 0; i < alt; i++) {
                    // Half-width shrinks linearly from 8 px at the base to 1 px at the tip, giving
                    // a triangle built from one-pixel rows.
                    int meia = Math.max(1, (int) Math.round(8 * (1 - i / (double) alt)));
                    int py = cy - 3 - i;
                    g.method_25294(cx - meia, py, cx + meia, py + 1, chama);
                }
                fillCircle(g, cx, cy + 5, 4, misturar(chama, 0xFFFFF0C8, 0.8f));
                // the log under the flame
                roundedPanel(g, cx - 18, cy + 13, 36, 5, 2, misturar(fundo, 0xFF7A5230, ativo ? 1f : 0.7f), 0);
            }
            default -> { // water: three slow waves
                for (int i = 0; i < 3; i++) {
                    int base = cy - 6 + i * 9;
                    int fase = ativo ? (int) ((t / 9 + i * 30) % 60) : i * 10;
                    for (int px = cx - 26; px < cx + 26; px += 2) {
                        int oy = (int) Math.round(Math.sin((px + fase) / 6.0) * 3.0);
                        g.method_25294(px, base + oy, px + 2, base + oy + 2, withAlpha(cor, viva));
                    }
                }
            }
        }
    }

    private void alternarAmbiente(int i) {
        // one loop at a time: tapping the playing sound stops it, tapping another switches
        if (somAtivo == i) { pararAmbiente(); return; }
        pararAmbiente();
        somAtivo = i;
        int minutos = MINUTOS_SOM[indiceTemporizador];
        // The deadline is measured from this moment, using the timer choice already selected.
        fimDoSomMs = minutos > 0 ? Motion.now() + minutos * 60_000L : 0;
        iniciarLaco();
    }

    /** Starts the loop for whatever is selected. Honours the global mute and the app's own volume. */
    private void iniciarLaco() {
        // Silences any previous loop first, so a rebuild never stacks two loops.
        calarLaco();
        // When muted or at volume 0 the selection stays set but nothing plays; desenharSons then
        // shows a warning under the footer.
        if (somAtivo < 0 || ClientPrefs.semSom()) return;
        float volume = ClientPrefs.calmVolume() / 100f;
        if (volume <= 0f) return;
        Ambiente a = AMBIENTES[somAtivo];
        try {
            net.minecraft.class_1109 voz = new net.minecraft.class_1109(a.som().method_14833(),
                    net.minecraft.class_3419.field_15256, volume, a.tom(),
                    net.minecraft.class_1113.method_43221(), true, 0,
                    net.minecraft.class_1113.class_1114.field_5478, 0, 0, 0, true);
            net.minecraft.class_310.method_1551().method_1483().method_4873(voz);
            // The handle is saved only after the play call returns without throwing.
            vozAmbiente = voz;
        } catch (Throwable ignorado) { /* run silent rather than crash */ }
    }

    /** Stops the loop and clears the selection and its timer. */
    private void pararAmbiente() {
        calarLaco();
        // Stopping clears the deadline too, so the next sound starts with a fresh timer.
        somAtivo = -1;
        fimDoSomMs = 0;
    }

    private void calarLaco() {
        // The field is cleared before the stop call, so a failing stop still leaves no handle
        // behind.
        net.minecraft.class_1109 voz = vozAmbiente;
        vozAmbiente = null;
        if (voz == null) return;
        try { net.minecraft.class_310.method_1551().method_1483().method_4870(voz); }
        catch (Throwable ignorado) { }
    }

    // ------------------------------------------------------------------ focus

    private long restanteDoFoco() {
        // While running, the remaining time is worked out from the deadline and never goes below
        // 0.
        return focoRodando ? Math.max(0, focoFimMs - Motion.now()) : focoRestanteMs;
    }

    private void terminarCicloDeFoco() {
        // The half that just ended; the clock switches to the other half and stays stopped until
        // the user starts it.
        boolean eraFoco = !emPausa;
        focoRodando = false;
        emPausa = eraFoco;
        focoRestanteMs = eraFoco ? PAUSA_MS : FOCO_MS;
        // Only completed focus halves are counted, never breaks.
        if (eraFoco) ClientPrefs.addCalmFocusDone(1);
        nota(class_3417.field_14725.comp_349(), 0.6f, eraFoco ? 1.4f : 1.0f);
        NotificationCenter.push("Calm", eraFoco ? "Focus cycle complete" : "Break over",
                eraFoco ? "Stand up, drink water: 5-minute break." : "Back for another 25 minutes.", "");
    }

    private void desenharFoco(AppContext ui, int x, int y, int w, int h, int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        class_327 bold = Fonts.bold();

        cabecalhoSub(ui, x, y, w, "Focus", mx, my);

        long total = emPausa ? PAUSA_MS : FOCO_MS;
        long resta = restanteDoFoco();
        // Fraction done of the current half, e.g. 10 min left of 25 gives 1 - 0.4 = 0.6, which
        // lights 24 of the 40 dots.
        float feito = 1f - Motion.clamp((float) resta / total);

        int meioX = x + w / 2, meioY = y + 158;
        int cor = emPausa ? 0xFF7FC0E8 : VERDE;
        anelPontilhado(g, meioX, meioY, 82, 40, feito, cor, withAlpha(v2Muted(th), 0x3C));
        fillCircle(g, meioX, meioY, 62, v2Card(th));
        textoEscaladoNoCentro(g, bold, relogio(resta), meioX, meioY - 14, 2.0f, th.onSurface);
        drawCentered(ui, emPausa ? "Break" : "Focus", x, meioY + 12, w, withAlpha(cor, 0xE6));

        int[] bt = caixaFocoBotao(x, y, w);
        float hb = realce("focobtn", inside(mx, my, bt[0], bt[1], bt[2], bt[3]));
        pill(g, bt[0], bt[1], bt[2], bt[3], misturar(cor, 0xFFFFFFFF, hb * 0.18f));
        // Start shows only while stopped with the full half remaining; a running clock's remainder
        // drops below total at once, so resume and start are told apart.
        drawCentered(g, bold, focoRodando ? "Pause" : (resta == total ? "Start" : "Resume"),
                bt[0], bt[1] + (bt[3] - 9) / 2, bt[2], v2OnAccent(cor));

        int[] bz = caixaFocoZerar(x, y, w);
        float hz = realce("focozerar", inside(mx, my, bz[0], bz[1], bz[2], bz[3]));
        pill(g, bz[0], bz[1], bz[2], bz[3], misturar(v2Card(th), v2High(th), hz));
        drawCentered(g, bold, "Reset", bz[0], bz[1] + (bz[3] - 9) / 2, bz[2], v2Muted(th));

        drawCentered(ui, ClientPrefs.calmFocusDone() + " focus cycles done", x, y + 290, w, v2Muted(th));

        // --- mood journal, the same log as the home card
        int[] card = caixaDiario(x, y, w, h);
        roundedPanel(g, card[0], card[1], card[2], card[3], 18, v2Card(th), 0);
        draw(g, bold, "Mood journal", card[0] + 14, card[1] + 12, th.onSurface);
        Integer hoje = humorDeHoje();
        draw(ui, hoje == null ? "Log how your day went." : "Today: " + HUMOR_NOME[hoje], card[0] + 14, card[1] + 26, v2Muted(th));
        for (int i = 0; i < 5; i++) {
            int[] cr = caixaCarinhaDiario(i, card);
            float hv = realce("dhumor" + i, inside(mx, my, cr[0], cr[1], cr[2], cr[2]));
            int raio = cr[2] / 2;
            boolean escolhido = hoje != null && hoje == i;
            if (escolhido) fillCircle(g, cr[0] + raio, cr[1] + raio, raio + 3, withAlpha(HUMOR_COR[i], 0x50));
            carinha(g, cr[0] + raio, cr[1] + raio - Math.round(hv * 2f), raio, i, HUMOR_COR[i]);
        }
        semanaEmBarras(ui, card[0] + 14, card[1] + 92, card[2] - 28, 44);
    }

    private static int[] caixaFocoBotao(int x, int y, int w) {
        // 70 px narrower than the breathing button, to make room for the 60 px reset button and a
        // 10 px gap.
        return new int[]{x + 40, y + 244, w - 80 - 70, 34};
    }

    private static int[] caixaFocoZerar(int x, int y, int w) {
        int[] b = caixaFocoBotao(x, y, w);
        return new int[]{b[0] + b[2] + 10, b[1], 60, 34};
    }

    private static int[] caixaDiario(int x, int y, int w, int h) {
        // At most 150 px tall, and shorter on small screens.
        return new int[]{x + 12, y + 312, w - 24, Math.min(150, h - 322)};
    }

    private static int[] caixaCarinhaDiario(int i, int[] card) {
        int lado = 30;
        return new int[]{card[0] + 14 + i * (lado + 10), card[1] + 42, lado};
    }

    // ------------------------------------------------------------ mood store
    // "epochDay:mood" pairs packed into one string, separated by ';'.

    private static TreeMap<Long, Integer> humores() {
        TreeMap<Long, Integer> fora = new TreeMap<>();
        // For a log like "100:3;101:4", each piece is split at its first colon into a day number
        // and a mood.
        for (String parte : ClientPrefs.calmMoodLog().split(";")) {
            int corte = parte.indexOf(':');
            // Skips pieces with no colon or with nothing before it, including the single empty
            // piece an empty log splits into.
            if (corte <= 0) continue;
            try {
                int humor = Integer.parseInt(parte.substring(corte + 1).trim());
                // Moods outside 0..4 are dropped, so HUMOR_NOME and HUMOR_COR can be indexed
                // safely; a later entry for the same day overwrites an earlier one.
                if (humor < 0 || humor > 4) continue;
                fora.put(Long.parseLong(parte.substring(0, corte).trim()), humor);
            } catch (NumberFormatException ignorado) { }
        }
        return fora;
    }

    private static Integer humorDeHoje() {
        // Today is the local calendar day as an epoch-day number, the same key anotarHumor writes.
        return humores().get(java.time.LocalDate.now().toEpochDay());
    }

    private static void anotarHumor(int humor) {
        TreeMap<Long, Integer> mapa = humores();
        // Logging again on the same day replaces that day's mood.
        mapa.put(java.time.LocalDate.now().toEpochDay(), humor);
        // keep the thirty most recent days
        while (mapa.size() > 30) mapa.remove(mapa.firstKey());
        StringBuilder sb = new StringBuilder();
        for (var e : mapa.entrySet()) {
            // Rebuilt in ascending day order, in the same format that humores parses.
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        ClientPrefs.setCalmMoodLog(sb.toString());
    }

    private void semanaEmBarras(AppContext ui, int x, int y, int w, int h) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        TreeMap<Long, Integer> mapa = humores();
        long hoje = java.time.LocalDate.now().toEpochDay();
        // Each of the seven days gets a slot at least 6 px wide; bars are 4 to 18 px and 6 px
        // narrower than the slot, e.g. w = 82 gives slot 11 and bar 5.
        int passo = Math.max(6, w / 7);
        int larg = Math.max(4, Math.min(18, passo - 6));
        for (int i = 0; i < 7; i++) {
            // i = 0 is six days ago and i = 6 is today, so today is the rightmost bar.
            long dia = hoje - (6 - i);
            Integer humor = mapa.get(dia);
            int meio = x + i * passo + passo / 2;
            // a dot where you didn't write, a bar where you did: empty days don't get to be 0
            int alt = humor == null ? 3 : Math.round(h * (0.26f + humor * 0.17f));
            int cor = humor == null ? withAlpha(v2Muted(th), 0x3C) : HUMOR_COR[humor];
            roundedPanel(g, meio - larg / 2, y + h - alt, larg, alt, Math.min(4, larg / 2), cor, 0);
            textoEscaladoNoCentro(g, ui.font(), diaCurto(dia), meio, y + h + 2, 0.8f, v2Muted(th));
        }
    }

    private static String diaCurto(long epochDay) {
        String[] letras = {"M", "T", "W", "T", "F", "S", "S"};
        // getValue runs 1 for Monday to 7 for Sunday, so subtracting 1 indexes the letters from M.
        return letras[java.time.LocalDate.ofEpochDay(epochDay).getDayOfWeek().getValue() - 1];
    }

    // ----------------------------------------------------------------- input

    @Override public boolean mouseClicked(AppContext ui, double mx, double my, int botao) {
        DeviceLayout lay = ui.layout();
        // The same content box as render, so the boxes rebuilt by each click handler match the
        // drawn ones.
        int x = lay.screenX, y = lay.screenY + 22, w = lay.screenW;
        int h = Math.max(120, lay.navBarY - y);

        // The back button is tested before the screen's own controls on every screen except home.
        if (modo != Modo.HOME) {
            int[] v = caixaVoltar(x, y);
            if (inside(mx, my, v[0], v[1], v[2], v[3])) {
                abrir(Modo.HOME);
                return true;
            }
        }
        return switch (modo) {
            case HOME    -> cliqueHome(x, y, w, mx, my);
            case RESPIRA -> cliqueRespira(x, y, w, mx, my);
            case POPIT   -> cliquePopit(x, y, w, h, mx, my);
            case JARDIM  -> cliqueJardim(x, y, w, h, mx, my);
            case SONS    -> cliqueSons(x, y, w, mx, my);
            case FOCO    -> cliqueFoco(x, y, w, h, mx, my);
        };
    }

    private boolean cliqueHome(int x, int y, int w, double mx, double my) {
        // Only cards 0 to 4 open screens; index 0 maps to breathing through the default branch.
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
        // one tap on a face logs today's mood
        int[] card = caixaCartao(5, x, y, w);
        for (int i = 0; i < 5; i++) {
            int[] cr = caixaCarinha(i, card);
            if (inside(mx, my, cr[0], cr[1], cr[2], cr[2])) {
                anotarHumor(i);
                // The confirmation pitch rises with the mood, from 1.0 for the first face to 1.48
                // for the last.
                nota(class_3417.field_26980, 1.25f, 1.0f + i * 0.12f);
                return true;
            }
        }
        // Taps elsewhere on the mood card count as handled, but do nothing.
        return inside(mx, my, card[0], card[1], card[2], card[3]); // the card soaks the rest
    }

    private boolean cliqueRespira(int x, int y, int w, double mx, double my) {
        for (int i = 0; i < RITMOS.length; i++) {
            int[] r = caixaRitmo(i, x, y, w);
            if (inside(mx, my, r[0], r[1], r[2], r[3])) {
                // Switching rhythm restarts progress from zero and re-arms the phase tone; a
                // running session keeps running from the new start.
                if (i != ritmo) { ritmo = i; respGastoMs = 0; faseTocada = -1; if (respRodando) respInicioMs = Motion.now(); }
                return true;
            }
        }
        for (int i = 0; i < MINUTOS_SESSAO.length; i++) {
            int[] r = caixaMinutos(i, x, y, w);
            if (inside(mx, my, r[0], r[1], r[2], r[3])) {
                minutosResp = MINUTOS_SESSAO[i];
                respGastoMs = 0; // a new length is a new start, not a pause
                // Resetting the start here keeps a running session's elapsed time at 0 after a
                // length change.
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
        // The toggle's hit area reaches 140 px to the left so tapping its label also toggles it.
        if (inside(mx, my, sw[0] - 140, sw[1] - 4, 140 + sw[2], sw[3] + 8)) { respSom = !respSom; return true; }
        return false;
    }

    private boolean cliquePopit(int x, int y, int w, int h, double mx, double my) {
        int[] cartela = caixaCartela(x, y, w, h);
        // Returning false outside the sheet lets the tap pass on, which also applies to drags
        // through mouseDragged.
        if (!inside(mx, my, cartela[0], cartela[1], cartela[2], cartela[3])) return false;
        int lado = ladoDaBolha(cartela);
        for (int i = 0; i < POP_TOTAL; i++) {
            int[] b = caixaBolha(i, cartela);
            if (inside(mx, my, b[0], b[1], lado, lado)) { estourar(i); return true; }
        }
        return true; // the sheet itself eats the tap so a miss never falls through
    }

    private boolean cliqueJardim(int x, int y, int w, int h, double mx, double my) {
        int[] btA = caixaAlisar(x, y, w, h);
        if (inside(mx, my, btA[0], btA[1], btA[2], btA[3])) {
            tracos.clear();
            alisou.start();
            nota(class_3417.field_15074, 0.35f, 1.4f);
            return true;
        }
        int[] btN = caixaNoite(x, y, w, h);
        // The hit area reaches 94 px left to include the "Night mode" label.
        if (inside(mx, my, btN[0] - 94, btN[1] - 4, 94 + btN[2], btN[3] + 8)) { noite = !noite; return true; }

        int[] areia = caixaAreia(x, y, w, h);
        if (!inside(mx, my, areia[0], areia[1], areia[2], areia[3])) return false;
        // a tap that lands on a stone picks that stone up instead of raking
        pedraNoDedo = pedraEm(areia, mx, my);
        // The press point, as a fraction of the tray, becomes the start of the first rake piece.
        ultimoX = (float) ((mx - areia[0]) / areia[2]);
        ultimoY = (float) ((my - areia[1]) / areia[3]);
        return true;
    }

    private int pedraEm(int[] areia, double mx, double my) {
        for (int i = 0; i < pedras.length; i++) {
            float[] p = pedras[i];
            // The grab radius is 3 px larger than the drawn stone; where stones overlap, the
            // lowest index wins.
            int raio = Math.round(p[2] * areia[2] / 2f) + 3;
            double dx = mx - (areia[0] + p[0] * areia[2]), dy = my - (areia[1] + p[1] * areia[3]);
            if (dx * dx + dy * dy <= raio * raio) return i;
        }
        return -1;
    }

    private boolean cliqueSons(int x, int y, int w, double mx, double my) {
        for (int i = 0; i < AMBIENTES.length; i++) {
            int[] r = caixaSom(i, x, y, w);
            if (inside(mx, my, r[0], r[1], r[2], r[3])) { alternarAmbiente(i); return true; }
        }
        int[] vol = caixaVolume(x, y, w);
        // The volume hit area is padded by 10 px on every side so the thin bar is easy to grab.
        if (inside(mx, my, vol[0] - 10, vol[1] - 10, vol[2] + 20, vol[3] + 20)) {
            arrastandoVolume = true;
            // Kept to compare on release, so the loop is rebuilt only when the value changed.
            volumeAoPegar = ClientPrefs.calmVolume();
            aplicarVolume(vol, mx);
            return true;
        }
        for (int i = 0; i < MINUTOS_SOM.length; i++) {
            int[] r = caixaTempo(i, x, y, w);
            if (inside(mx, my, r[0], r[1], r[2], r[3])) {
                indiceTemporizador = i;
                int minutos = MINUTOS_SOM[i];
                // arming the timer while a sound runs starts the clock; picking a time with nothing playing does not
                fimDoSomMs = (somAtivo >= 0 && minutos > 0) ? Motion.now() + minutos * 60_000L : 0;
                return true;
            }
        }
        return false;
    }

    private void aplicarVolume(int[] vol, double mx) {
        // Pointer offset over bar width as a percentage, e.g. 50 px into a 200 px bar gives 25;
        // the clamp handles the padded area beyond either end.
        int pct = (int) Math.round((mx - vol[0]) * 100.0 / Math.max(1, vol[2]));
        ClientPrefs.setCalmVolume(Math.max(0, Math.min(100, pct)));
    }

    private boolean cliqueFoco(int x, int y, int w, int h, double mx, double my) {
        int[] bt = caixaFocoBotao(x, y, w);
        if (inside(mx, my, bt[0], bt[1], bt[2], bt[3])) {
            if (focoRodando) { // pausing freezes the number
                // Pausing banks the live remainder; resuming sets a new deadline from it.
                focoRestanteMs = restanteDoFoco();
                focoRodando = false;
            } else {
                focoFimMs = Motion.now() + focoRestanteMs;
                focoRodando = true;
            }
            return true;
        }
        int[] bz = caixaFocoZerar(x, y, w);
        if (inside(mx, my, bz[0], bz[1], bz[2], bz[3])) {
            // Reset always returns to a stopped, full focus half, whatever half was running.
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
                nota(class_3417.field_26980, 1.25f, 1.0f + i * 0.12f);
                return true;
            }
        }
        return false;
    }

    @Override public boolean mouseDragged(AppContext ui, double mx, double my, int botao, double dragX, double dragY) {
        DeviceLayout lay = ui.layout();
        int x = lay.screenX, y = lay.screenY + 22, w = lay.screenW;
        int h = Math.max(120, lay.navBarY - y);

        // Only a drag that began on the volume bar moves it.
        if (modo == Modo.SONS && arrastandoVolume) { aplicarVolume(caixaVolume(x, y, w), mx); return true; }
        // Each drag event is handled as a tap, so sweeping across the sheet pops every bubble it
        // crosses.
        if (modo == Modo.POPIT) return cliquePopit(x, y, w, h, mx, my); // run the finger down a sheet of bubble wrap

        if (modo != Modo.JARDIM) return false;
        int[] areia = caixaAreia(x, y, w, h);
        float rx = (float) ((mx - areia[0]) / areia[2]);
        float ry = (float) ((my - areia[1]) / areia[3]);
        if (pedraNoDedo >= 0) {
            float[] p = pedras[pedraNoDedo];
            // A held stone is kept between 6% and 94% of the tray on each axis.
            p[0] = Math.max(0.06f, Math.min(0.94f, rx));
            p[1] = Math.max(0.06f, Math.min(0.94f, ry));
            return true;
        }
        // the rake, as a chain of short pieces so a fast drag still looks like a line
        if (ultimoX < 0) { ultimoX = rx; ultimoY = ry; return true; }
        float dx = (rx - ultimoX) * areia[2], dy = (ry - ultimoY) * areia[3];
        // Movement is measured in pixels, so a piece is added only after 3 px or more; the start
        // point stays put until then.
        if (dx * dx + dy * dy < 9f) return true; // less than 3 pixels: wait for more movement
        // Each piece starts where the last one ended, so the stroke stays continuous.
        tracos.add(new float[]{ultimoX, ultimoY, rx, ry});
        ultimoX = rx; ultimoY = ry;
        while (tracos.size() > 260) tracos.remove(0); // keep at most 260 pieces, dropping the oldest
        return true;
    }

    @Override public boolean mouseReleased(AppContext ui, double mx, double my, int botao) {
        boolean tratado = false;
        if (arrastandoVolume) {
            arrastandoVolume = false;
            // rebuild the loop at the new volume once the drag ends
            if (somAtivo >= 0 && ClientPrefs.calmVolume() != volumeAoPegar) iniciarLaco();
            tratado = true;
        }
        if (pedraNoDedo >= 0) { pedraNoDedo = -1; tratado = true; }
        if (ultimoX >= 0) { ultimoX = ultimoY = -1; tratado = true; }
        // Reports handled only if some drag state was actually cleared.
        return tratado;
    }

    // ------------------------------------------------------------ shared bits

    private static int[] caixaVoltar(int x, int y) {
        return new int[]{x + 8, y + 4, 66, 24};
    }

    private void cabecalhoSub(AppContext ui, int x, int y, int w, String titulo, int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        int[] v = caixaVoltar(x, y);
        float hv = realce("voltar", inside(mx, my, v[0], v[1], v[2], v[3]));
        // The header band is painted over the screen's own content so the title area stays clear.
        g.method_25294(x, y, x + w, y + 32, v2Bg(th));
        // The hover pill fades in with hover and is skipped entirely while it is almost invisible.
        if (hv > 0.01f) pill(g, v[0], v[1], v[2], v[3], withAlpha(v2High(th), Math.round(hv * 255f)));
        int seta = v[0] + 12 - Math.round(hv * 2f);
        // Four columns, each 2 px taller than the last, form a left-pointing arrow that moves 2 px
        // left on hover.
        for (int i = 0; i < 4; i++) g.method_25294(seta + i, v[1] + 12 - i - 1, seta + i + 1, v[1] + 12 + i + 1, VERDE);
        draw(ui, "Back", v[0] + 18, v[1] + 8, VERDE);
        textoEscaladoNoCentro(g, Fonts.bold(), titulo, x + w / 2, y + 9, 1.2f, th.onSurface);
    }

    private static void pilulaSeta(class_332 g, int x, int y, float hover) {
        int larg = 58 + Math.round(hover * 4);
        pill(g, x, y, larg, 18, withAlpha(0xFFFFFFFF, 0x28));
        drawCentered(g, Fonts.bold(), "Open", x, y + 5, larg - 12, 0xFFEFFFFA);
        int ax = x + larg - 14;
        // The same four-column arrow mirrored, so it points right.
        for (int i = 0; i < 4; i++) g.method_25294(ax + i, y + 9 - (3 - i), ax + i + 1, y + 10 + (3 - i), 0xFFEFFFFA);
    }

    /** A ring of {@code total} dots, the first {@code fracao} of them lit. */
    private static void anelPontilhado(class_332 g, int cx, int cy, int raio, int total, float fracao, int aceso, int apagado) {
        // Lights the first round(fraction * total) dots, e.g. 0.7 of 16 lights 11.
        int quantos = Math.round(Motion.clamp(fracao) * total);
        for (int i = 0; i < total; i++) {
            double a = -Math.PI / 2 + 2 * Math.PI * i / total; // start at twelve and go clockwise
            int px = cx + (int) Math.round(Math.cos(a) * raio);
            int py = cy + (int) Math.round(Math.sin(a) * raio);
            boolean on = i < quantos;
            fillCircle(g, px, py, on ? 3 : 2, on ? aceso : apagado);
        }
    }

    /** A smiley drawn at {@code cx,cy}, five steps from frowning to grinning. */
    private static void carinha(class_332 g, int cx, int cy, int raio, int humor, int cor) {
        fillCircle(g, cx, cy, raio, cor);
        int olhoY = cy - raio / 4;
        int olhoX = Math.max(2, raio / 3);
        fillCircle(g, cx - olhoX, olhoY, Math.max(1, raio / 6), TINTA_ESCURA);
        fillCircle(g, cx + olhoX, olhoY, Math.max(1, raio / 6), TINTA_ESCURA);
        // the mouth is a parabola from frown to smile, one pixel-row per column so it never breaks
        float curva = (humor - 2) / 2f; // -1..1
        int meia = Math.max(3, raio / 2);
        int bocaY = cy + raio / 4;
        for (int i = -meia; i <= meia; i++) {
            float t = i / (float) meia;
            // With screen y growing downward, a positive curve puts the mouth's centre lower than
            // its ends (a smile); the second term raises the whole mouth by the same amount it
            // bows, so the face stays centred.
            int py = bocaY + Math.round(curva * (1f - t * t) * (raio / 3f)) - Math.round(curva * (raio / 6f));
            g.method_25294(cx + i, py, cx + i + 1, py + 2, TINTA_ESCURA);
        }
        if (humor == 2) g.method_25294(cx - meia, bocaY, cx + meia, bocaY + 2, TINTA_ESCURA); // straight, not absent
    }

    /** Clock for decorative motion: frozen at 0 when reduce-motion is on. */
    private static long relogioEnfeite() {
        // Animations that read this clock freeze in place when reduced motion is on.
        return Motion.reduced() ? 0 : Motion.now();
    }

    private static String relogio(long ms) {
        // Rounds up to whole seconds, so a running clock reaches 0:00 only at the end, e.g. 60001
        // ms gives 61 s and shows "1:01".
        long s = Math.max(0, ms + 999) / 1000;
        return String.format("%d:%02d", s / 60, s % 60);
    }

    private float realce(String chave, boolean sob) {
        // New keys start at 0 and ease toward their target with a 110 ms OUT_CUBIC curve.
        Motion.Value v = realces.computeIfAbsent(chave, k -> new Motion.Value(0f, 110, Motion.OUT_CUBIC));
        // The target is set every frame and the eased current value is returned, so the hover
        // fades in and out instead of snapping.
        v.set(sob ? 1f : 0f);
        return v.get();
    }

    private static int misturar(int a, int b, float t) {
        // Values of t outside 0..1 are clamped, so the result never goes past either colour.
        float k = Motion.clamp(t);
        int saida = 0;
        // Blends all four 8-bit channels, alpha included, e.g. black and white at 0.5 give
        // 0xFF808080.
        for (int desloc = 0; desloc <= 24; desloc += 8) {
            int ca = (a >> desloc) & 0xFF, cb = (b >> desloc) & 0xFF;
            saida |= Math.round(ca + (cb - ca) * k) << desloc;
        }
        return saida;
    }

    // Plays a sound through the phone's ringtone helper.
    private static void nota(net.minecraft.class_3414 som, float volume, float tom) { Ringtones.som(som, volume, tom); }
}
