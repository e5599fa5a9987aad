/*
 * Runs a phone-style calculator that applies each operator immediately, left to right, with no
 * precedence. Mouse clicks and key presses both lead into press, rubOut and toClipboard, which
 * change the shared entry, held, armed and flag fields. render reads those same fields each frame,
 * along with animation timers keyed by element id. The static geometry helpers serve both render
 * and mouseClicked, so drawn shapes and hit areas come from the same numbers. The history tape
 * keeps the newest result first and stores up to three entries while showing two.
 */
package fab.celular.gui.apps;

import fab.celular.gui.AppContext;
import fab.celular.gui.DeviceLayout;
import fab.celular.gui.DeviceTheme;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/**
 * Calculator app: immediate-execution arithmetic with an operator rail, a row of
 * scientific function chips and a short history tape.
 *
 * Each operator's right-hand side is typed fresh, then folded into the
 * accumulator the moment the next operator (or "=") is pressed.
 */
public final class CalculatorApp extends AppScreen {

    /**
     * Display text, either as typed or as formatted by num. It may end in a dot, as in "12.", and
     * toNumber parses it back whenever it is folded.
     */
    private String entry = "0";
    /**
     * Left operand waiting for the armed operator; only fold, recall and wipe change it.
     */
    private double held = 0;
    /**
     * Pending binary operator label, matching a BINARY key; null means the next fold just loads
     * entry into held.
     */
    private String armed = null;
    /**
     * When true, the next digit or dot replaces entry instead of appending, so a shown result or
     * constant is not extended.
     */
    private boolean resetOnType = true;
    /**
     * Error state: press ignores everything but AC, and rubOut clears all state instead of
     * deleting a character.
     */
    private boolean broken = false;
    /**
     * True right after an operator press, so a second operator replaces the first instead of
     * folding the same entry twice.
     */
    private boolean justArmed = false;

    /**
     * The newest entry sits at index 0; logTape trims the list to three.
     */
    private final List<String[]> tape = new ArrayList<>();   // {expression, result}

    /**
     * Label of the element pressed last; squish shrinks only the element whose id equals it, and
     * litT times that spring.
     */
    private String litKey = null;
    private final Motion.Timer litT = new Motion.Timer();
    /**
     * Restarted by drawPanel whenever the shown text differs from lastNum; it drives the display's
     * slide-in.
     */
    private final Motion.Timer numT = new Motion.Timer();
    private String lastNum = "";
    /**
     * Restarted by logTape; it drives the newest history row's slide and fade.
     */
    private final Motion.Timer tapeT = new Motion.Timer();
    /**
     * One eased value per element id, such as "sci0", "op2" or "k41". Entries are created on first
     * use and never removed.
     */
    private final HashMap<String, Motion.Value> glowMap = new HashMap<>();

    /**
     * Keys laid out by row and column. The bottom row names "0" twice so it fills two columns, and
     * SLOTS drops the duplicate.
     */
    private static final String[][] PAD = {
        {"AC", "+/-", "%"}, {"7", "8", "9"}, {"4", "5", "6"}, {"1", "2", "3"}, {"0", "0", "."}
    };
    // The pad's right edge is the operator rail: one operator per row, highlighted while armed.
    private static final String[] RAIL = {"÷", "×", "−", "+", "="};
    private static final String[] SCI = {"√", "x²", "1/x", "π", "e"};
    /**
     * Row/column pairs of every drawn pad key, computed once: 15 cells minus the second "0" at row
     * 4, column 1 gives 14 slots, each drawn and hit-tested once.
     */
    private static final int[][] SLOTS = slots();
    private static int[][] slots() {
        List<int[]> s = new ArrayList<>();
        for (int r = 0; r < PAD.length; r++)
            for (int c = 0; c < PAD[r].length; c++)
                if (!(r == PAD.length - 1 && c == 1)) s.add(new int[] {r, c});
        return s.toArray(new int[0][]);
    }
    /**
     * Binary operations keyed by the same glyphs as RAIL; division by zero never reaches the
     * lambda because fold checks it first.
     */
    private static final Map<String, DoubleBinaryOperator> BINARY = Map.of(
        "+", (a, b) -> a + b, "−", (a, b) -> a - b,
        "×", (a, b) -> a * b, "÷", (a, b) -> a / b);
    /**
     * Non-digit key bindings; digits are handled by digitOf. MINUS maps to the rail's minus glyph,
     * not the ASCII hyphen, so BINARY finds it.
     */
    private static final Map<Integer, String> SHORTCUTS = shortcuts();
    private static Map<Integer, String> shortcuts() {
        Map<Integer, String> m = new HashMap<>();
        m.put(GLFW.GLFW_KEY_PERIOD, ".");        m.put(GLFW.GLFW_KEY_KP_DECIMAL, ".");
        m.put(GLFW.GLFW_KEY_KP_ADD, "+");        m.put(GLFW.GLFW_KEY_KP_SUBTRACT, "−");
        m.put(GLFW.GLFW_KEY_MINUS, "−");         m.put(GLFW.GLFW_KEY_KP_MULTIPLY, "×");
        m.put(GLFW.GLFW_KEY_KP_DIVIDE, "÷");     m.put(GLFW.GLFW_KEY_SLASH, "÷");
        m.put(GLFW.GLFW_KEY_ENTER, "=");         m.put(GLFW.GLFW_KEY_KP_ENTER, "=");
        // keyPressed intercepts Shift with EQUAL before this lookup, so the same key yields "+"
        // when shifted and "=" otherwise.
        m.put(GLFW.GLFW_KEY_EQUAL, "=");
        // Scientific bindings, which keyPressed checks late and only outside the error state. The
        // "e" chip has no key here.
        m.put(GLFW.GLFW_KEY_S, "√"); m.put(GLFW.GLFW_KEY_Q, "x²"); m.put(GLFW.GLFW_KEY_R, "1/x"); m.put(GLFW.GLFW_KEY_P, "π");
        return m;
    }

    // --- layout constants ---
    private static final int PAD_X = 16, CARD_Y = 8, CARD_H = 110;
    private static final int CHIP_Y = 124, CHIP_H = 30;
    /**
     * KEY_TOP is the pad's offset below the frame top; KEY_BOT is the margin kept below the last
     * row.
     */
    private static final int KEY_TOP = 162, KEY_BOT = 12, RAIL_W = 60;
    private static final int GAP_Y = 8, GAP_X = 16, HIST_ROW = 12;

    public CalculatorApp() { super("Calculator", 9); }

    // --- proportional pad geometry ---

    private static int[] frame(AppContext ui) {
        // Returns {x, y, width, height} of the app area. It starts 22 pixels below the screen top
        // and ends at the nav bar, but is never shorter than 80.
        DeviceLayout lay = ui.layout();
        int top = lay.screenY + 22;
        return new int[] {lay.screenX, top, lay.screenW,
                Math.max(80, lay.navBarY - top)};
    }

    /** Key diameter: as large as fits the vertical budget, kept within 22..58. */
    private static int diam(int sh) {
        // Subtracts the fixed offsets and four row gaps, then splits the rest across five rows. sh
        // = 456 gives (456 - 162 - 12 - 32) / 5 = 50; sh = 300 gives 18, which the clamp raises to
        // 22.
        int fitH = (sh - KEY_TOP - KEY_BOT - (PAD.length - 1) * GAP_Y) / PAD.length;
        return Math.max(22, Math.min(58, fitH));
    }

    /**
     * Three key columns, the two gaps between them, one more gap before the rail, then the rail:
     * diameter 50 gives 150 + 32 + 16 + 60 = 258.
     */
    private static int blockW(int sh) { return diam(sh) * 3 + GAP_X * 2 + GAP_X + RAIL_W; }

    /**
     * Centers the pad-plus-rail block horizontally in the frame.
     */
    private static int padLeft(int sx, int sw, int sh) { return sx + (sw - blockW(sh)) / 2; }

    private static int railLeft(int sx, int sw, int sh) { return padLeft(sx, sw, sh) + blockW(sh) - RAIL_W; }

    private static int keyLeft(int sx, int sw, int sh, int c) {
        return padLeft(sx, sw, sh) + c * (diam(sh) + GAP_X);
    }

    private static int keyTop(int sy, int sh, int r) {
        return sy + KEY_TOP + r * (diam(sh) + GAP_Y);
    }

    /**
     * Only the "0" slot at row 4, column 0 widens to cover two keys and the gap between them, so
     * it is drawn as a pill rather than a circle.
     */
    private static int keySpan(int sh, int r, int c) {
        return (r == PAD.length - 1 && c == 0) ? diam(sh) * 2 + GAP_X : diam(sh);
    }

    /**
     * Five equal chips separated by 8-pixel gaps inside the side padding: sw = 320 gives (320 - 32
     * - 32) / 5 = 51.
     */
    private static int chipSpan(int sw) { return (sw - PAD_X * 2 - 8 * (SCI.length - 1)) / SCI.length; }

    private static int chipLeft(int sx, int sw, int i) { return sx + PAD_X + i * (chipSpan(sw) + 8); }

    /**
     * Action button centers step left from the card's right edge by 34 pixels: index 0 (copy) is
     * rightmost, with index 1 (backspace) beside it.
     */
    private static int actCenter(int sx, int sw, int i) { return sx + sw - PAD_X - 16 - i * 34; }

    private static int actMiddle(int sy) { return sy + CARD_Y + 16; }

    /**
     * History rows start below the card's title line; mouseClicked uses the same origin.
     */
    private static int tapeTop(int sy) { return sy + CARD_Y + 34; }

    /** Smoothed 0..1 hover glow per element. */
    private float glow(String id, boolean active) {
        // Sets the target every frame and reads the eased current value, so hover fades in and out
        // over 110 ms instead of switching.
        Motion.Value v = glowMap.computeIfAbsent(id, k -> new Motion.Value(0f, 110L, Motion.OUT_CUBIC));
        v.set(active ? 1f : 0f);
        return v.get();
    }

    /** Tiny spring on the just-pressed element: shrinks and springs back. */
    private float squish(String id, float depth) {
        // Every other element keeps full size; the pressed one starts at depth and springs toward
        // 1 over 240 ms.
        if (!id.equals(litKey)) return 1f;
        return Motion.lerp(depth, 1f, litT.t(240L, Motion.SPRING));
    }

    @Override
    public void render(AppContext ui, int mouseX, int mouseY, float partialTick) {
        class_332 gfx = ui.graphics();
        DeviceTheme t = ui.theme();
        class_327 bold = Fonts.bold();
        int[] f = frame(ui);
        int sx = f[0], sy = f[1], sw = f[2], sh = f[3];
        int accent = corDeDestaque(t), muted = v2Muted(t);
        // Fills the frame background first; the panel, chips, rail and keys are then layered on
        // top in that order.
        gfx.method_25294(sx, sy, sx + sw, sy + sh, v2Bg(t));

        drawPanel(ui, gfx, t, bold, sx, sy, sw, accent, muted, mouseX, mouseY);

        // scientific function chips
        int cspan = chipSpan(sw);
        for (int i = 0; i < SCI.length; i++) {
            int cx = chipLeft(sx, sw, i);
            float g = glow("sci" + i, inside(mouseX, mouseY, cx, sy + CHIP_Y, cspan, CHIP_H));
            // Squish ids are the key labels, so a keyboard press of "√" animates this chip the
            // same as a click.
            float s = squish(SCI[i], 0.92f);
            // The calls on method_51448() before and after drawing confine the scale from
            // scaleAround to this chip.
            gfx.method_51448().method_22903();
            Motion.scaleAround(gfx, cx + cspan / 2f, sy + CHIP_Y + CHIP_H / 2f, s);
            pill(gfx, cx, sy + CHIP_Y, cspan, CHIP_H, blend(v2Card(t), v2High(t), g));
            textoEscaladoNoCentro(gfx, bold, SCI[i], cx + cspan / 2, sy + CHIP_Y + 8, 1f, accent);
            gfx.method_51448().method_22909();
        }

        // operator rail: one key per row, armed operator filled, "=" in the accent
        int dia = diam(sh);
        int bx = railLeft(sx, sw, sh), rt = sy + KEY_TOP;
        // Spans all five pad rows, so the rail backdrop lines up with the keypad's top and bottom.
        int rh = (dia + GAP_Y) * PAD.length - GAP_Y;
        roundedPanel(gfx, bx, rt, RAIL_W, rh, 30, withAlpha(accent, t.dark ? 14 : 12), 0);
        for (int r = 0; r < RAIL.length; r++) {
            String op = RAIL[r];
            int cy = keyTop(sy, sh, r) + dia / 2, cx = bx + RAIL_W / 2;
            boolean isEq = r == RAIL.length - 1, armedOp = op.equals(armed);
            // Hover uses a circle test around the key center; the click test in mouseClicked adds
            // 2 pixels of slack.
            float g = glow("op" + r, Math.hypot(mouseX - cx, mouseY - cy) <= dia / 2.0);
            float s = squish(op, 0.9f);
            gfx.method_51448().method_22903();
            Motion.scaleAround(gfx, cx, cy, s);
            // Fill priority: "=" always takes the accent, then the armed operator takes the
            // surface color, then a faint hover tint appears once the glow exceeds 0.01.
            if (isEq) fillCircle(gfx, cx, cy, dia / 2, accent);
            else if (armedOp) fillCircle(gfx, cx, cy, dia / 2, t.onSurface);
            else if (g > 0.01f) fillCircle(gfx, cx, cy, dia / 2, Motion.alpha(accent, g * 0.55f));
            opGlyph(gfx, op, cx, cy, isEq ? v2OnAccent(accent) : accent);
            gfx.method_51448().method_22909();
        }

        // circular keypad; "0" spans two circles
        for (int[] slot : SLOTS) {
            int r = slot[0], c = slot[1];
            String k = PAD[r][c];
            int x = keyLeft(sx, sw, sh, c), y = keyTop(sy, sh, r);
            int w = keySpan(sh, r, c);
            // Row 0 holds AC, +/- and %, which get their own base and label colors.
            boolean op = r == 0;
            int base = op ? (t.dark ? 0xFF454E60 : 0xFFD5DBE4) : (t.dark ? v2High(t) : 0xFFE4E9F1);
            int tgt = op ? (t.dark ? 0xFFF5F7FB : 0xFF10141C) : t.onSurface;
            float g = glow("k" + r + c, inside(mouseX, mouseY, x, y, w, dia));
            float s = squish(k, 0.9f);
            gfx.method_51448().method_22903();
            Motion.scaleAround(gfx, x + w / 2f, y + dia / 2f, s);
            // Hover moves the base up to 70 percent of the way toward the highlight color.
            int fill = blend(base, t.dark ? 0xFF5C6678 : 0xFFFFFFFF, g * 0.7f);
            // w equals dia for every key but "0", whose wider span makes it a pill.
            if (w == dia) fillCircle(gfx, x + dia / 2, y + dia / 2, dia / 2, fill);
            else pill(gfx, x, y, w, dia, fill);
            // Single characters draw at scale 2 and longer labels such as "AC" and "+/-" at 1.25;
            // keys under 46 pixels shrink both by 0.82.
            float digit = k.length() == 1 ? 2f : 1.25f;
            if (dia < 46) digit *= 0.82f;
            // Raises the text by half its scaled height: dia 50 and scale 2 put it at y + 25 - 9 =
            // y + 16.
            textoEscaladoNoCentro(gfx, bold, k, x + w / 2, y + (int) (dia / 2 - 4.5f * digit), digit, tgt);
            gfx.method_51448().method_22909();
        }
    }

    private void drawPanel(AppContext ui, class_332 g, DeviceTheme t, class_327 bold,
                           int sx, int sy, int sw, int accent, int muted, int mx, int my) {
        // The card spans the frame width minus PAD_X on each side; the history rows, the
        // pending-operator line and the display are all placed inside it.
        int cx = sx + PAD_X, cw = sw - PAD_X * 2;
        roundedPanel(g, cx, sy + CARD_Y, cw, CARD_H, 12, v2Card(t), 0);
        drawScaled(g, bold, "Calculator", cx + 14, sy + CARD_Y + 12, 0.85f, muted);

        // actions: copy the result, backspace one character
        for (int i = 0; i <= 1; i++) {
            int ax = actCenter(sx, sw, i), ay = actMiddle(sy);
            // The hover radius of 13 is one pixel larger than the drawn circle of 12 and matches
            // the click radius in mouseClicked.
            float g2 = glow("act" + i, Math.hypot(mx - ax, my - ay) <= 13);
            int base = blend(v2High(t), accent, g2 * 0.35f);
            g.method_51448().method_22903();
            // The squish ids "copiar" and "⌫" are the litKey values set by toClipboard and rubOut,
            // so keyboard C and Backspace animate these buttons too.
            Motion.scaleAround(g, ax, ay, squish(i == 0 ? "copiar" : "⌫", 0.9f));
            fillCircle(g, ax, ay, 12, base);
            if (i == 0) copyGlyph(g, ax, ay, t.onSurface);
            else backGlyph(g, ax, ay, t.onSurface, base);
            g.method_51448().method_22909();
        }

        // history: the last two results; click a line to recall its result
        int ry = tapeTop(sy);
        float tg = tapeT.t(220L, Motion.OUT_CUBIC);
        // The offset falls from 12 to 0 pixels as the tape animation runs, sliding the rows up
        // after each new entry.
        int slide = Math.round((1f - tg) * 12f);
        int rows = Math.min(2, tape.size());
        for (int i = 0; i < rows; i++) {
            String[] e = tape.get(i);
            // Index 0 is the newest entry and lands on the lower row; with two rows, the older one
            // sits HIST_ROW above it.
            int y = ry + (rows - 1 - i) * HIST_ROW + slide;
            // Only the newest row fades in with the animation, up to alpha 235; the older row
            // stays at a fixed 120.
            int alpha = i == 0 ? Math.round(235 * tg) : 120;
            float g2 = glow("h" + i, inside(mx, my, cx + 10, y - 2, cw - 20, HIST_ROW));
            if (g2 > 0.01f) pill(g, cx + 10, y - 3, cw - 20, HIST_ROW + 2, Motion.alpha(v2High(t), g2));
            int rx = cx + cw - 14;
            String out = e[1];
            drawScaled(g, bold, out, rx - (int) (bold.method_1727(out) * 0.85f), y, 0.85f, withAlpha(accent, alpha));
            // The result is right-aligned at rx; rx then moves left past its scaled width plus 4
            // pixels, so the expression ends just before it.
            rx -= (int) (bold.method_1727(out) * 0.85f) + 4;
            // fit shortens the expression to leave room for the result.
            String expr = fit(ui, e[0] + " =", cw - 110);
            drawScaled(g, ui.font(), expr, rx - (int) (ui.font().method_1727(expr) * 0.85f), y, 0.85f,
                    withAlpha(muted, alpha));
        }
        if (tape.isEmpty()) drawScaled(g, ui.font(), "No history yet", cx + 14, ry + 12, 0.85f, muted);

        // While an operator is pending, a small line shows the held operand and the operator, as
        // in "12 +".
        String mini = armed != null ? num(held) + " " + armed : "";
        drawScaledRight(g, ui.font(), mini, cx + cw - 14, sy + CARD_Y + 62, 0.85f, muted);

        // the display: a changed number slides up while fading in
        String shown = broken ? "Error" : neat(entry);
        // A new display string restarts the reveal, so each change slides up 6 pixels and fades
        // from 30 percent to full opacity over 140 ms.
        if (!shown.equals(lastNum)) { lastNum = shown; numT.start(); }
        float reveal = numT.t(140L, Motion.OUT_CUBIC);
        // Scales the text to fit the card's inner width, capped at 3.2. With cw = 280 there are
        // 252 pixels, so a 100-pixel-wide string draws at 2.52 while a 50-pixel one is capped at
        // 3.2.
        float c = Math.min(3.2f, (float) (cw - 28) / Math.max(1, bold.method_1727(shown)));
        int baseline = sy + CARD_Y + 78 + Math.round((1f - reveal) * 6f);
        int tone = broken ? 0xFFFF5A5F : t.onSurface;
        float ra = reveal;
        Motion.withAlpha(g, 0.30f + 0.70f * ra,
                () -> drawScaledRight(g, bold, shown, cx + cw - 14, baseline, c, tone));
    }

    // --- canvas operator glyphs (centered on the key's middle) ---

    private static void opGlyph(class_332 g, String op, int cx, int cy, int c) {
        // Any label other than the four binary glyphs draws the equals sign.
        switch (op) {
            case "÷" -> drawObelus(g, cx, cy, c);
            case "×" -> drawCross(g, cx, cy, c);
            case "−" -> drawBar(g, cx, cy, c);
            case "+" -> drawPlus(g, cx, cy, c);
            default -> drawEquals(g, cx, cy, c);
        }
    }

    private static void drawBar(class_332 g, int cx, int cy, int c) {
        g.method_25294(cx - 8, cy - 1, cx + 8, cy + 1, c);
    }

    private static void drawPlus(class_332 g, int cx, int cy, int c) {
        drawBar(g, cx, cy, c); g.method_25294(cx - 1, cy - 8, cx + 1, cy + 8, c);
    }

    private static void drawCross(class_332 g, int cx, int cy, int c) {
        // Steps a 2-pixel square along both diagonals from -6 to 6, forming an X 14 pixels wide.
        for (int i = -6; i <= 6; i++) {
            g.method_25294(cx + i - 1, cy + i - 1, cx + i + 1, cy + i + 1, c);
            g.method_25294(cx + i - 1, cy - i - 1, cx + i + 1, cy - i + 1, c);
        }
    }

    private static void drawObelus(class_332 g, int cx, int cy, int c) {
        drawBar(g, cx, cy, c);
        fillCircle(g, cx, cy - 6, 2, c);
        fillCircle(g, cx, cy + 6, 2, c);
    }

    private static void drawEquals(class_332 g, int cx, int cy, int c) {
        g.method_25294(cx - 8, cy - 5, cx + 8, cy - 3, c);
        g.method_25294(cx - 8, cy + 3, cx + 8, cy + 5, c);
    }

    private static void copyGlyph(class_332 g, int cx, int cy, int c) {
        // The back sheet uses the color at alpha 120, so the full-color front outline reads as
        // lying on top.
        int line = withAlpha(c, 120);
        g.method_25294(cx - 6, cy - 7, cx + 2, cy - 6, line);
        g.method_25294(cx - 6, cy - 7, cx - 5, cy + 1, line);
        g.method_25294(cx - 3, cy - 4, cx + 5, cy - 3, c);
        g.method_25294(cx - 3, cy + 5, cx + 5, cy + 6, c);
        g.method_25294(cx - 3, cy - 4, cx - 2, cy + 6, c);
        g.method_25294(cx + 4, cy - 4, cx + 5, cy + 6, c);
    }

    /** Backspace: a slanted tag with an × cut carved from the panel color. */
    private static void backGlyph(class_332 g, int cx, int cy, int c, int bg) {
        // Draws the tag's pointed left end as columns that grow one pixel per step, then its
        // rectangular body.
        for (int i = 0; i < 5; i++) g.method_25294(cx - 7 + i, cy - i, cx - 6 + i, cy + i + 1, c);
        g.method_25294(cx - 3, cy - 5, cx + 7, cy + 6, c);
        for (int i = 0; i < 5; i++) {
            // Overpaints two short diagonals in the button color, cutting an X into the body.
            g.method_25294(cx + i - 1, cy + i - 3, cx + i + 1, cy + i - 2, bg);
            g.method_25294(cx + i - 1, cy + 1 - i, cx + i + 1, cy + 2 - i, bg);
        }
    }

    /** Interpolates two ARGB colors (alpha included) — clamped t. */
    private static int blend(int from, int to, float t) {
        t = Motion.clamp(t);
        // Each channel, alpha included, is unpacked, interpolated and rounded separately before
        // repacking; >>> keeps alpha unsigned.
        int a = Math.round(Motion.lerp(from >>> 24, to >>> 24, t));
        int r = Math.round(Motion.lerp(from >> 16 & 0xFF, to >> 16 & 0xFF, t));
        int gg = Math.round(Motion.lerp(from >> 8 & 0xFF, to >> 8 & 0xFF, t));
        int b = Math.round(Motion.lerp(from & 0xFF, to & 0xFF, t));
        return a << 24 | r << 16 | gg << 8 | b;
    }

    // --- input ---

    private static String neat(String s) {
        if (s == null || s.isEmpty()) return "0";
        // Only a trailing ".0" is trimmed, so "5.0" shows as "5" while "5." and "0.5" are
        // unchanged.
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    @Override
    public boolean mouseClicked(AppContext ui, double mx, double my, int button) {
        int[] f = frame(ui);
        int sx = f[0], sy = f[1], sw = f[2], sh = f[3];
        int cx = sx + PAD_X, cw = sw - PAD_X * 2;

        // Hit tests run in a fixed order (action buttons, history rows, chips, rail, then pad),
        // and the first match wins.
        for (int i = 0; i <= 1; i++) {
            if (Math.hypot(mx - actCenter(sx, sw, i), my - actMiddle(sy)) <= 13) {
                if (i == 0) toClipboard(ui); else rubOut();
                return true;
            }
        }
        int rows = Math.min(2, tape.size());
        for (int i = 0; i < rows; i++) {
            // Rows are placed as in drawPanel, newest at the bottom, and clicking one recalls that
            // row's result.
            int y = tapeTop(sy) + (rows - 1 - i) * HIST_ROW;
            if (inside(mx, my, cx + 10, y - 3, cw - 20, HIST_ROW + 2)) {
                recall(tape.get(i)[1]);
                return true;
            }
        }
        int cspan = chipSpan(sw);
        for (int i = 0; i < SCI.length; i++) {
            if (inside(mx, my, chipLeft(sx, sw, i), sy + CHIP_Y, cspan, CHIP_H)) {
                press(SCI[i]);
                return true;
            }
        }
        int dia = diam(sh);
        int railCx = railLeft(sx, sw, sh) + RAIL_W / 2;
        for (int r = 0; r < RAIL.length; r++) {
            // The 2-pixel allowance beyond the key radius makes rail keys slightly easier to click
            // than their hover circle.
            if (Math.hypot(mx - railCx, my - (keyTop(sy, sh, r) + dia / 2.0)) <= dia / 2.0 + 2) {
                press(RAIL[r]);
                return true;
            }
        }
        for (int[] slot : SLOTS) {
            int kr = slot[0], kc = slot[1];
            if (inside(mx, my, keyLeft(sx, sw, sh, kc), keyTop(sy, sh, kr), keySpan(sh, kr, kc), dia)) {
                press(PAD[kr][kc]);
                return true;
            }
        }
        return true;   // stray clicks are swallowed
    }

    /** Loads a history result into the display for further math. */
    private void recall(String value) {
        // Clears the pending operator and the accumulator and sets resetOnType, so the recalled
        // number becomes the first operand and typing replaces it.
        entry = value; held = 0; armed = null; resetOnType = true; broken = false;
    }

    private void toClipboard(AppContext ui) {
        // The button animates even when the error state stops the copy.
        litKey = "copiar"; litT.start();
        if (broken) return;
        try {
            // The raw entry is passed on while the toast shows the neat form. Any Throwable is
            // swallowed, so a failure only skips the toast.
            class_310.method_1551().field_1774.method_1455(entry);
            ui.screen().toast("Copied: " + neat(entry));
        } catch (Throwable ignored) { }
    }

    private void rubOut() {
        litKey = "⌫"; litT.start();
        justArmed = false;
        // In the error state backspace acts as AC, which also clears the history.
        if (broken) { wipe(); return; }
        // Deletes one character only while typing; a shown result or a single character becomes
        // "0" instead. For example, "12.5" becomes "12.", but a result "8" becomes "0".
        if (!resetOnType && entry.length() > 1) entry = entry.substring(0, entry.length() - 1);
        else { entry = "0"; resetOnType = true; }
    }

    private void press(String key) {
        // litKey is set before the error check, so even ignored keys animate.
        litKey = key; litT.start();
        if (broken && !"AC".equals(key)) return;
        // Operators go to arm before justArmed is cleared, since arm needs its earlier value.
        if (BINARY.containsKey(key)) { arm(key); return; }
        // Any other key ends the operator run, so the next operator folds again.
        justArmed = false;
        switch (key) {
            case "AC" -> wipe();
            case "=" -> equalsNow();
            case "." -> typeDot();
            case "+/-" -> flipSign();
            case "%" -> percent();
            // Invalid inputs become NaN here, so oneArg's NaN check marks the display broken:
            // √(-4) and 1/0 both end in Error.
            case "√" -> oneArg(key, v -> v < 0 ? Double.NaN : Math.sqrt(v));
            case "x²" -> oneArg(key, v -> v * v);
            case "1/x" -> oneArg(key, v -> v == 0 ? Double.NaN : 1.0 / v);
            case "π" -> literal(Math.PI);
            case "e" -> literal(Math.E);
            default -> typeDigit(key);
        }
    }

    /** Folds the entry into the accumulator and arms the operator; right after another operator it only swaps it. */
    private void arm(String op) { if (!justArmed || armed == null) fold(); armed = op; resetOnType = true; justArmed = true; }

    private void equalsNow() {
        // The expression is captured before fold rewrites entry, for example "12 × 3" with the
        // result "36".
        String expr = armed != null ? num(held) + " " + armed + " " + entry : entry;
        fold();
        // A broken fold logs nothing, but the operator is still cleared below.
        if (!broken) logTape(expr, entry);
        armed = null; resetOnType = true;
    }

    private void typeDot() {
        // After a result, "." starts a fresh "0." rather than appending to the old number.
        if (resetOnType) { entry = "0"; resetOnType = false; }
        if (entry.indexOf('.') < 0) entry += ".";
    }

    private void typeDigit(String d) {
        if (resetOnType) { entry = d; resetOnType = false; return; }
        // Caps typed input at 12 characters, counting any sign and dot.
        if (entry.length() >= 12) return;
        // A lone "0" is replaced rather than prefixed, so 0 then 7 gives "7", not "07".
        entry = "0".equals(entry) ? d : entry + d;
    }

    private void flipSign() {
        // Zero is left unsigned; otherwise a leading minus is toggled on the text without changing
        // resetOnType.
        if ("0".equals(entry)) return;
        entry = entry.startsWith("-") ? entry.substring(1) : "-" + entry;
    }

    private void percent() {
        Double v = toNumber(entry);
        if (v == null) { broken = true; return; }
        // Divides only the current entry by 100, so 25 becomes 0.25; held and the armed operator
        // are untouched.
        entry = num(v / 100);
        resetOnType = true;
    }

    /**
     * num rounds to six decimals, so π enters as "3.141593".
     */
    private void literal(double v) { entry = num(v); resetOnType = true; }

    private void oneArg(String label, DoubleUnaryOperator fn) {
        Double v = toNumber(entry);
        if (v == null) { broken = true; return; }
        double out = fn.applyAsDouble(v);
        // Also catches overflow: x² of 1e200 gives Infinity and marks the display broken.
        if (Double.isNaN(out) || Double.isInfinite(out)) { broken = true; return; }
        // The tape expression uses the operand as formatted by num. held and armed stay as they
        // were, so 2 + √9 = still yields 5.
        String expr = switch (label) {
            case "x²" -> num(v) + "²";
            case "1/x" -> "1/" + num(v);
            default -> "√" + num(v);
        };
        entry = num(out);
        resetOnType = true;
        logTape(expr, entry);
    }

    private void logTape(String expr, String result) {
        // Newest first; the loop below keeps at most three entries.
        tape.add(0, new String[] {expr, result});
        while (tape.size() > 3) tape.remove(tape.size() - 1);
        tapeT.start();
    }

    /** Commits the entry into the accumulator; a dead end marks the display broken. */
    private void fold() {
        // An unparseable entry, including the "Error" text num leaves after an overflowing result,
        // marks the display broken.
        Double rhs = toNumber(entry);
        if (rhs == null) { broken = true; return; }
        // With no operator pending, the entry becomes the left operand as it is, and entry keeps
        // its typed form.
        if (armed == null) { held = rhs; return; }
        // Division by zero is refused before computing, leaving held unchanged.
        if ("÷".equals(armed) && rhs == 0) { broken = true; return; }
        DoubleBinaryOperator op = BINARY.get(armed);
        held = op == null ? rhs : op.applyAsDouble(held, rhs);
        // Held 2, armed +, entry 3 gives held 5 and entry "5". Pressing × next folds again, so 2 +
        // 3 × 4 gives 20, not 14.
        entry = num(held);
    }

    private void wipe() {
        entry = "0"; held = 0; armed = null; resetOnType = true; broken = false;
        // AC and Escape also empty the history.
        tape.clear();
    }

    // --- pure number helpers ---

    private static Double toNumber(String s) {
        // Returns null instead of throwing, so callers can set broken.
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return null; }
    }

    private static String num(double d) {
        // An infinite or NaN value becomes the literal text "Error".
        if (Double.isNaN(d) || Double.isInfinite(d)) return "Error";
        // Whole numbers under 1e12 print without a decimal part, so 5.0 becomes "5".
        if (d == Math.floor(d) && Math.abs(d) < 1e12) return Long.toString((long) d);
        // Locale.ROOT keeps "." as the decimal separator, so toNumber can parse the text back.
        String s = String.format(Locale.ROOT, "%.6f", d);
        // Trims trailing zeros, then a dangling dot: 0.125 gives "0.125000" and then "0.125",
        // while 1e-7 gives "0.000000", then "0.", then "0".
        if (s.indexOf('.') >= 0) s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        return s;
    }

    // --- keyboard ---

    private static String digitOf(int key) {
        // Relies on GLFW's contiguous key codes for 0 to 9, both on the main row and on the
        // keypad.
        int d = key - GLFW.GLFW_KEY_0;
        if (d >= 0 && d <= 9) return String.valueOf((char) ('0' + d));
        d = key - GLFW.GLFW_KEY_KP_0;
        if (d >= 0 && d <= 9) return String.valueOf((char) ('0' + d));
        return null;
    }

    @Override
    public boolean keyPressed(AppContext ui, int key, int scan, int mods) {
        // Digits are checked first, so Shift with a digit still types the digit.
        String digit = digitOf(key);
        if (digit != null) { press(digit); return true; }
        // Checked before the shortcut table, which would otherwise turn Shift with EQUAL into "=".
        if ((mods & GLFW.GLFW_MOD_SHIFT) != 0 && key == GLFW.GLFW_KEY_EQUAL) { press("+"); return true; }

        String mapped = SHORTCUTS.get(key);
        // Scientific mappings are held back here so that Backspace, Escape and C are tested first.
        boolean wrongMode = "√".equals(mapped) || "x²".equals(mapped)
                || "1/x".equals(mapped) || "π".equals(mapped);
        if (mapped != null && !wrongMode) { press(mapped); return true; }

        if (key == GLFW.GLFW_KEY_BACKSPACE) { rubOut(); return true; }
        if (key == GLFW.GLFW_KEY_ESCAPE) { wipe(); return true; }
        // C copies only when the display is not in error and the entry is not "0".
        if (key == GLFW.GLFW_KEY_C && !broken && !"0".equals(entry)) { toClipboard(ui); return true; }
        // scientific shortcuts come last and are ignored while the display shows an error
        if (wrongMode && !broken) { press(mapped); return true; }
        return false;   // unhandled keys pass through
    }
}
