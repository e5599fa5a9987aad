package com.lanvotro.gui.apps;

import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.DeviceTheme;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The calculator. A heavyweight right-aligned readout, with a small dimmed
 * pending line and a short history tape in one card, a row of scientific chips
 * under it, a tonal number pad and an operator rail with a filled accent "=".
 * Every key springs on press, glows on hover, and the readout pops on change,
 * all driven by {@link Motion}.
 *
 * Mouse is the main input path; the number row, numpad, arithmetic, '.', '=',
 * Backspace, Escape, 'c' (copy) and s/q/r/p (scientific) cover the keyboard.
 */
public final class CalculatorApp extends AppScreen {

    // ---- calculation state --------------------------------------------------
    private String entry = "0";
    private double heldValue = 0;
    private String pendingOp = null;
    private boolean startNewEntry = true;
    /** True while the last key was an operator, so a further operator only replaces it. */
    private boolean opJustArmed = false;
    private boolean errored = false;
    /** Recent {@code [expression, result]} tape, newest first, capped at three. */
    private final java.util.List<String[]> tape = new java.util.ArrayList<>();

    // ---- motion state -------------------------------------------------------
    private String litKey = null;
    private final Motion.Timer litT = new Motion.Timer();
    private final Motion.Timer numT = new Motion.Timer();
    private String lastNum = "";
    private final Motion.Timer tapeT = new Motion.Timer();
    private final HashMap<String, Motion.Value> glowMap = new HashMap<>();

    // ---- layout data (single source of truth, mirrors onClick) --------------
    private static final String[][] PAD = {
            {"AC", "+/-", "%"},
            {"7", "8", "9"},
            {"4", "5", "6"},
            {"1", "2", "3"},
            {"0", "0", "."}   // '0' owns two cells
    };
    /** Operator rail, top to bottom. {@code =} is the filled accent key. */
    private static final String[] RAIL = {"÷", "×", "−", "+", "="};
    /** The secondary scientific chips under the readout. */
    private static final String[] SCI = {"√", "x²", "1/x", "π", "e"};
    /** Each key's {@code {row, col}} slot; the cell right of {@code 0} is the
     *  wide key's second half and is skipped. */
    private static final int[][] SLOTS = slots();

    // ---- binary operators (one dispatch per op) -----------------------------
    private static final Map<String, DoubleBinaryOperator> BINARY = Map.of(
            "+", (a, b) -> a + b,
            "−", (a, b) -> a - b,
            "×", (a, b) -> a * b,
            "÷", (a, b) -> a / b);

    // ---- keyboard shortcuts (keyCode -> key label) ---------------------------
    private static final Map<Integer, String> SHORTCUTS = shortcuts();

    // ---- layout constants ---------------------------------------------------
    private static final int PAD_X      = 16;
    private static final int CARD_Y     = 8;   // the card hugs the top of the frame
    private static final int CARD_H     = 110; // header row + tape + readout
    private static final int CHIP_Y     = 124; // the five secondary chips, one row
    private static final int CHIP_H     = 30;
    private static final int KEY_TOP    = 162; // first keypad row
    private static final int KEY_BOT    = 12;  // space above the bottom nav
    private static final int RAIL_W     = 60;  // the operator rail column
    private static final int GAP_Y      = 8;
    private static final int GAP_X      = 16;
    private static final int HIST_ROW   = 12;  // height of one tape row

    public CalculatorApp() { super("Calculator", 9); }

    // ===== frame: the one source of truth for every rect =====================

    /** {@code {x, y, w, h}} of the content frame, derived live each call. */
    private static int[] frame(AppContext ui) {
        DeviceLayout lay = ui.layout();
        int y = lay.screenY + 22;
        // The frame starts 22 px below the screen top and keeps at least 80 px of height even when
        // the nav bar sits higher.
        return new int[]{lay.screenX, y, lay.screenW, Math.max(80, lay.navBarY - y)};
    }

    // The 3 number columns, the rail beside them and the 5 rows all scale
    // together with the frame height; the key top row is fixed under the
    // readout and chips.
    /** Key diameter: the keypad fits the row height and keeps a visible gutter. */
    private static int diam(int h) {
        // Vertical room for five rows: frame height minus the fixed top and bottom space and the
        // four gaps between rows.
        int avail = h - KEY_TOP - KEY_BOT - 4 * GAP_Y;
        // Each row gets a fifth of that, clamped to 22..58 px. For example, h = 400 gives (400 -
        // 162 - 12 - 32) / 5 = 38.
        return Math.max(22, Math.min(58, avail / 5));
    }

    /** Total width of the key block (three columns, their gaps and the rail column). */
    private static int blockW(int h) {
        // Three key columns with two gaps between them, one more gap before the rail, then the
        // rail itself. For example, d = 38 gives 114 + 32 + 16 + 60 = 222.
        return diam(h) * 3 + 2 * GAP_X + GAP_X + RAIL_W;
    }

    /** Left x of the key block, centred in the frame. */
    private static int padLeft(int fx, int fw, int h) {
        return fx + (fw - blockW(h)) / 2;
    }

    /** Left x of the operator rail column. */
    private static int railLeft(int fx, int fw, int h) {
        return padLeft(fx, fw, h) + blockW(h) - RAIL_W;
    }

    /** Left x of keypad column {@code col}. */
    private static int keyLeft(int fx, int fw, int h, int col) {
        return padLeft(fx, fw, h) + col * (diam(h) + GAP_X);
    }

    /** Top y of keypad row {@code row} (frame-relative). */
    private static int keyTop(int fy, int h, int row) {
        return fy + KEY_TOP + row * (diam(h) + GAP_Y);
    }

    /** Width of a keypad slot: the wide {@code 0} key owns two columns. */
    private static int keySpan(int h, int row, int col) {
        // Only row 4, column 0 is wide; the cell beside it is left out of SLOTS entirely.
        boolean wide = row == PAD.length - 1 && col == 0;
        return wide ? diam(h) * 2 + GAP_X : diam(h);
    }

    /** Cell width of the scientific chips (five across the frame). */
    private static int chipSpan(int fw) {
        // Five chips share the width inside the padding, with four GAP_Y gutters between them;
        // integer division can leave a few pixels unused on the right.
        return (fw - 2 * PAD_X - 4 * GAP_Y) / SCI.length;
    }

    /** Left x of scientific chip {@code i}. */
    private static int chipLeft(int fx, int fw, int i) {
        return fx + PAD_X + i * (chipSpan(fw) + GAP_Y);
    }

    /** Centre x of card action button {@code i}, counted from the right. */
    private static int actCenter(int fx, int fw, int i) {
        // Index 0 is the rightmost button, and each further button steps 34 px left.
        return fx + fw - PAD_X - 16 - i * 34;
    }

    private static int actMiddle(int fy) {
        return fy + CARD_Y + 16;
    }

    private static int tapeTop(int fy) {
        // Tape rows begin 34 px into the card, below the 12 px-radius action buttons centred at
        // +16.
        return fy + CARD_Y + 16 + 18; // rows hang under the action buttons
    }

    // ===== motion ============================================================

    private float glow(String key, boolean hover) {
        // One eased hover value is kept per on-screen element, keyed by a string, and created
        // lazily on first use.
        Motion.Value v = glowMap.computeIfAbsent(key, k -> new Motion.Value(0f, 110, Motion.OUT_CUBIC));
        v.set(hover ? 1f : 0f);
        return v.get();
    }

    /** Squish factor for {@code key}: a press compresses it to {@code min},
     *  then the spring-out restores it. */
    private float squish(String key, float min) {
        // Only the most recently pressed key animates; every other key draws at full size.
        if (!key.equals(litKey)) return 1f;
        return Motion.lerp(min, 1f, litT.t(240, Motion.SPRING));
    }

    // ===== drawing ===========================================================

    @Override
    public void render(AppContext ui, int mx, int my, float pt) {
        GuiGraphics g = ui.graphics();
        DeviceTheme th = ui.theme();
        Font bold = Fonts.bold();
        int[] f = frame(ui);
        int fx = f[0], fy = f[1], fw = f[2], fh = f[3];
        int accent = corDeDestaque(th), muted = v2Muted(th);

        g.fill(fx, fy, fx + fw, fy + fh, v2Bg(th));

        drawPanel(ui, g, th, bold, fx, fy, fw, accent, muted, mx, my);

        // ---- secondary scientific chips -------------------------------------
        int sw = chipSpan(fw);
        for (int i = 0; i < SCI.length; i++) {
            int cx = chipLeft(fx, fw, i), cy = fy + CHIP_Y;
            float hover = glow("sci" + i, inside(mx, my, cx, cy, sw, CHIP_H));
            float s = squish(SCI[i], 0.92f);
            g.pose().pushPose();
            Motion.scaleAround(g, cx + sw / 2f, cy + CHIP_H / 2f, s);
            pill(g, cx, cy, sw, CHIP_H, blend(v2Card(th), v2High(th), hover));
            textoEscaladoNoCentro(g, bold, SCI[i], cx + sw / 2, cy + 8, 1f, accent);
            g.pose().popPose();
        }

        // ---- operator rail (+, −, ×, ÷) and filled '=' key ------------------
        int kd = diam(fh), rX = railLeft(fx, fw, fh), ky = keyTop(fy, fh, 0);
        roundedPanel(g, rX, ky, RAIL_W, kd * RAIL.length + GAP_Y * (RAIL.length - 1), 30,
                withAlpha(accent, th.dark ? 0x0E : 0x0C), 0);
        for (int i = 0; i < RAIL.length; i++) {
            String op = RAIL[i];
            int cx = rX + RAIL_W / 2, cy = keyTop(fy, fh, i) + kd / 2;
            // Rail hover uses a circular test; the click test adds 2 px of slack to the radius.
            float hover = glow("op" + i, Math.hypot(mx - cx, my - cy) <= kd / 2.0);
            float s = squish(op, 0.90f);
            g.pose().pushPose();
            Motion.scaleAround(g, cx, cy, s);
            boolean equals = i == RAIL.length - 1;
            // The pending operator is drawn filled so the user can see which operation the next
            // entry will complete.
            boolean armed = op.equals(pendingOp);
            if (equals) {
                fillCircle(g, cx, cy, kd / 2, accent);
            } else if (armed) {
                // The pending operator stays lit.
                fillCircle(g, cx, cy, kd / 2, th.onSurface);
            } else if (hover > 0.01f) {
                fillCircle(g, cx, cy, kd / 2, Motion.alpha(accent, hover * 0.55f));
            }
            opGlyph(g, op, cx, cy, equals ? v2OnAccent(accent) : accent);
            g.pose().popPose();
        }

        // ---- number pad -----------------------------------------------------
        for (int[] slot : SLOTS) {
            int row = slot[0], col = slot[1];
            String label = PAD[row][col];
            int kx = keyLeft(fx, fw, fh, col);
            int kyy = keyTop(fy, fh, row);
            int kw = keySpan(fh, row, col);
            boolean utility = row == 0; // AC, +/-, %

            int keyBg = utility ? (th.dark ? 0xFF454E60 : 0xFFD5DBE4) : (th.dark ? v2High(th) : 0xFFE4E9F1);
            int keyFg = utility ? (th.dark ? 0xFFF5F7FB : 0xFF10141C) : th.onSurface;

            float hover = glow("k" + row + col, inside(mx, my, kx, kyy, kw, kd));
            float s = squish(label, 0.90f);
            g.pose().pushPose();
            Motion.scaleAround(g, kx + kw / 2f, kyy + kd / 2f, s);
            int fill = blend(keyBg, th.dark ? 0xFF5C6678 : 0xFFFFFFFF, hover * 0.7f);
            // Only the wide key has a span different from the diameter, so this test separates the
            // circles from the '0' pill.
            if (kw == kd) {
                // A single-width key is a circle; the wide '0' is a pill.
                fillCircle(g, kx + kd / 2, kyy + kd / 2, kd / 2, fill);
            } else {
                pill(g, kx, kyy, kw, kd, fill);
            }
            // Single-character labels draw larger than the word keys.
            float scale = label.length() == 1 ? 2.0f : 1.25f;
            if (kd < 46) scale *= 0.82f;            // keep glyphs inside the smaller keys
            // This centres the scaled text vertically, taking half the font's 9 px line height
            // times the scale.
            int cy = kyy + (int) (kd / 2 - 4.5f * scale);
            textoEscaladoNoCentro(g, bold, label, kx + kw / 2, cy, scale, keyFg);
            g.pose().popPose();
        }
    }

    /** The history card: action buttons, the recent tape, the pending operand, and
     *  the heavyweight right-aligned readout, all inside one rounded panel. */
    private void drawPanel(AppContext ui, GuiGraphics g, DeviceTheme th, Font bold,
                           int fx, int fy, int fw, int accent, int muted, int mx, int my) {
        int px = fx + PAD_X, pw = fw - 2 * PAD_X, py = fy + CARD_Y;
        roundedPanel(g, px, py, pw, CARD_H, 12, v2Card(th), 0);

        // Compact header + the two card actions: the section title sits small
        // at the card's left; copy + backspace share its right.
        drawScaled(g, bold, "Calculator", px + 14, py + 12, 0.85f, muted);

        for (int i = 0; i <= 1; i++) {
            int cx = actCenter(fx, fw, i), cy = py + 16;
            float hv = glow("act" + i, Math.hypot(mx - cx, my - cy) <= 13);
            int c = blend(v2High(th), accent, hv * 0.35f);
            float s = squish(i == 0 ? "copiar" : "\u232b", 0.90f);
            g.pose().pushPose();
            Motion.scaleAround(g, cx, cy, s);
            fillCircle(g, cx, cy, 12, c);
            if (i == 0) copyGlyph(g, cx, cy, th.onSurface);   // copy the readout
            else backGlyph(g, cx, cy, th.onSurface, c);       // backspace glyph
            g.pose().popPose();
        }

        // ---- recent calculations --------------------------------------------
        int ty = tapeTop(fy);
        float te = tapeT.t(220, Motion.OUT_CUBIC);
        int slide = Math.round((1f - te) * 12f);
        int shown = Math.min(2, tape.size());
        for (int i = 0; i < shown; i++) {
            String[] entry = tape.get(i);
            // Row 0 (newest) sits lowest, nearest the readout; only it fades in with the tape
            // timer, while the older row stays at a fixed dim alpha.
            int rowY = ty + (shown - 1 - i) * HIST_ROW + slide, alpha = (i == 0) ? Math.round(0xEB * te) : 0x78;
            float hv = glow("h" + i, inside(mx, my, px + 10, rowY - 2, pw - 20, HIST_ROW));
            if (hv > 0.01f) pill(g, px + 10, rowY - 3, pw - 20, HIST_ROW + 2, Motion.alpha(v2High(th), hv));
            // the result is the value; it leads, the expression follows in dim.
            int rx = px + pw - 14;
            String res = entry[1];
            drawScaled(g, bold, res, rx - (int) (bold.width(res) * 0.85f), rowY, 0.85f, withAlpha(accent, alpha));
            rx -= (int) (bold.width(res) * 0.85f) + 4;
            String expr = fit(ui, entry[0] + " =", pw - 110);
            drawScaled(g, ui.font(), expr, rx - (int) (ui.font().width(expr) * 0.85f), rowY, 0.85f, withAlpha(muted, alpha));
        }
        if (tape.isEmpty()) drawScaled(g, ui.font(), "No history yet", px + 14, ty + 12, 0.85f, muted);

        // ---- pending term, above the large readout --------------------------
        String pending = (pendingOp != null) ? (num(heldValue) + " " + pendingOp) : "";
        drawScaledRight(g, ui.font(), pending, px + pw - 14, py + 62, 0.85f, muted);

        // ---- heavyweight right-aligned result, pop on change ----------------
        String shown2 = errored ? "Error" : neat(entry);
        // The pop animation restarts only when the displayed text changes, not on every frame.
        if (!shown2.equals(lastNum)) { lastNum = shown2; numT.start(); }
        float ne = numT.t(140, Motion.OUT_CUBIC);
        // The readout scales down to fit the card width (minus 14 px padding each side) and is
        // capped at 3.2x; the max(1, ...) guards against zero-width text.
        float scale = Math.min(3.2f, (float) (pw - 28) / Math.max(1, bold.width(shown2)));
        int yBase = py + 78 + Math.round((1f - ne) * 6f);
        Motion.withAlpha(g, 0.3f + 0.7f * ne,
                () -> drawScaledRight(g, bold, shown2, px + pw - 14, yBase,
                        scale, errored ? 0xFFFF5A5F : th.onSurface));
    }

    // ===== drawn key glyphs: vector strokes, no font, exact at any scale =======
    private static void opGlyph(GuiGraphics g, String op, int cx, int cy, int color) {
        switch (op) {
            case "−"  -> drawBar(g, cx, cy, color);
            case "+"  -> drawPlus(g, cx, cy, color);
            case "×"  -> drawCross(g, cx, cy, color);
            case "÷"  -> drawObelus(g, cx, cy, color);
            default   -> drawEquals(g, cx, cy, color);
        }
    }

    private static void drawBar(GuiGraphics g, int cx, int cy, int c) {
        g.fill(cx - 8, cy - 1, cx + 8, cy + 1, c);
    }

    private static void drawPlus(GuiGraphics g, int cx, int cy, int c) {
        drawBar(g, cx, cy, c);
        g.fill(cx - 1, cy - 8, cx + 1, cy + 8, c);
    }

    private static void drawCross(GuiGraphics g, int cx, int cy, int c) {
        // Two diagonals stepped by single pixels read as a true ×.
        for (int i = -6; i <= 6; i++) {
            g.fill(cx + i - 1, cy + i - 1, cx + i + 1, cy + i + 1, c);
            g.fill(cx + i - 1, cy - i - 1, cx + i + 1, cy - i + 1, c);
        }
    }

    private static void drawObelus(GuiGraphics g, int cx, int cy, int c) {
        drawBar(g, cx, cy, c);
        fillCircle(g, cx, cy - 6, 2, c);
        fillCircle(g, cx, cy + 6, 2, c);
    }

    private static void drawEquals(GuiGraphics g, int cx, int cy, int c) {
        g.fill(cx - 8, cy - 5, cx + 8, cy - 3, c);
        g.fill(cx - 8, cy + 3, cx + 8, cy + 5, c);
    }

    /** Two offset page rectangles — the copy-to-clipboard affordance. */
    private static void copyGlyph(GuiGraphics g, int cx, int cy, int c) {
        int d = withAlpha(c, 0x78);                      // back sheet, dimmed
        g.fill(cx - 6, cy - 7, cx + 2, cy - 6, d);
        g.fill(cx - 6, cy - 7, cx - 5, cy + 1, d);
        g.fill(cx - 3, cy - 4, cx + 5, cy - 3, c);      // front sheet
        g.fill(cx - 3, cy + 5, cx + 5, cy + 6, c);
        g.fill(cx - 3, cy - 4, cx - 2, cy + 6, c);
        g.fill(cx + 4, cy - 4, cx + 5, cy + 6, c);
    }

    /** A drawn backspace glyph (arrow-left with a block and a punched-out x). */
    private static void backGlyph(GuiGraphics g, int cx, int cy, int c, int hole) {
        // Each column grows by one pixel up and down, forming a left-pointing triangle.
        for (int i = 0; i < 5; i++) g.fill(cx - 7 + i, cy - i, cx - 6 + i, cy + i + 1, c); // arrow
        g.fill(cx - 3, cy - 5, cx + 7, cy + 6, c);                                 // shaft
        for (int i = 0; i < 5; i++) {                                              // x, punched in the panel
            g.fill(cx + i - 1, cy + i - 3, cx + i + 1, cy + i - 2, hole);
            g.fill(cx + i - 1, cy + 1 - i, cx + i + 1, cy + 2 - i, hole);
        }
    }

    /** Blend {@code a} toward {@code b} by {@code t} (0..1), componentwise ARGB. */
    private static int blend(int a, int b, float t) {
        t = Motion.clamp(t);
        // The alpha is shifted with >>> so it stays unsigned; the other channels are masked to
        // 0..255.
        int aa = Math.round(Motion.lerp(a >>> 24, b >>> 24, t));
        int rr = Math.round(Motion.lerp((a >> 16) & 0xFF, (b >> 16) & 0xFF, t));
        int gg = Math.round(Motion.lerp((a >> 8) & 0xFF, (b >> 8) & 0xFF, t));
        int bb = Math.round(Motion.lerp(a & 0xFF, b & 0xFF, t));
        return (aa << 24) | (rr << 16) | (gg << 8) | bb;
    }

    /**
     * Only one trailing ".0" is dropped: "5.0" shows as 5, while "5." stays as typed while the
     * user enters a decimal.
     */
    private static String neat(String s) {
        if (s == null || s.isEmpty()) return "0";
        // trim a single trailing ".0"
        if (s.endsWith(".0")) return s.substring(0, s.length() - 2);
        return s;
    }

    // ===== input =============================================================

    @Override
    public boolean mouseClicked(AppContext ui, double mx, double my, int button) {
        int[] f = frame(ui);
        int fx = f[0], fy = f[1], fw = f[2], fh = f[3];

        int px = fx + PAD_X, pw = fw - 2 * PAD_X;

        // card actions (copy + backspace)
        for (int i = 0; i <= 1; i++) {
            if (Math.hypot(mx - actCenter(fx, fw, i), my - actMiddle(fy)) <= 13) {
                if (i == 0) toClipboard(ui); else rubOut();
                return true;
            }
        }
        // tape tap -> recall: load that result as the current entry
        int shown = Math.min(2, tape.size());
        for (int i = 0; i < shown; i++) {
            // These hit rows match the drawn rows without the slide offset, so a tap while the
            // tape animates in lands on the final position.
            int rowY = tapeTop(fy) + (shown - 1 - i) * HIST_ROW;
            if (inside(mx, my, px + 10, rowY - 3, pw - 20, HIST_ROW + 2)) {
                recall(tape.get(i)[1]);
                return true;
            }
        }
        // scientific chips
        int sw = chipSpan(fw);
        for (int i = 0; i < SCI.length; i++) {
            if (inside(mx, my, chipLeft(fx, fw, i), fy + CHIP_Y, sw, CHIP_H)) {
                press(SCI[i]);
                return true;
            }
        }
        // operator rail
        int kd = diam(fh), rCx = railLeft(fx, fw, fh) + RAIL_W / 2;
        for (int i = 0; i < RAIL.length; i++) {
            double cy = keyTop(fy, fh, i) + kd / 2.0;
            if (Math.hypot(mx - rCx, my - cy) <= kd / 2.0 + 2) {
                press(RAIL[i]);
                return true;
            }
        }
        // keypad
        for (int[] slot : SLOTS) {
            int row = slot[0], col = slot[1];
            if (inside(mx, my, keyLeft(fx, fw, fh, col), keyTop(fy, fh, row), keySpan(fh, row, col), kd)) {
                press(PAD[row][col]);
                return true;
            }
        }
        // Returning true always means a click in empty space is consumed here as well.
        return true; // swallow every click so it never reaches the shell
    }

    /** Put a past result back as the live entry (tap-to-recall). */
    private void recall(String result) {
        entry = result;
        // A recalled result starts a clean calculation: any pending operator and held value are
        // dropped.
        heldValue = 0; pendingOp = null; startNewEntry = true; errored = false;
    }

    private void toClipboard(AppContext ui) {
        litT.start(); litKey = "copiar";
        // The press spring plays even when the copy is refused because of an error.
        if (errored) return;
        try {
            Minecraft.getInstance().keyboardHandler.setClipboard(entry);
            ui.screen().toast("Copied: " + neat(entry));
        } catch (Throwable ignored) { }
    }

    /** Remove the last typed digit of the current entry; on an operator/fresh-
     *  entry state clear the live value back to 0, and after an error wipe all. */
    private void rubOut() {
        litT.start(); litKey = "\u232B";
        opJustArmed = false;
        if (errored) { wipe(); return; }
        // Backspace removes characters only while typing; on a result, operator or single
        // character it resets to "0". A lone "-" left after deleting the digits of "-5" makes the
        // next fold fail to parse and set the error flag.
        if (!startNewEntry && entry.length() > 1) {
            entry = entry.substring(0, entry.length() - 1);
        } else {
            entry = "0"; startNewEntry = true;
        }
    }

    private void press(String key) {
        // Re-arm the press spring even when an error locks further entry, so a
        // re-tap while errored still springs.
        litT.start(); litKey = key;
        // While errored, every key except AC is ignored after the spring restarts, so only AC (or
        // Escape, backspace, recall) leaves the error state.
        if (errored && !"AC".equals(key)) return;
        // The four binary operators are routed through BINARY first, so the switch below never
        // sees them.
        if (BINARY.containsKey(key)) { arm(key); return; }
        opJustArmed = false;
        switch (key) {
            case "AC" -> wipe();
            case "=" -> equalsNow();
            case "." -> typeDot();
            case "+/-" -> flipSign();
            case "%" -> percent();
            case "√" -> oneArg(key, v -> v < 0 ? Double.NaN : Math.sqrt(v));
            case "x²" -> oneArg(key, v -> v * v);
            case "1/x" -> oneArg(key, v -> v == 0 ? Double.NaN : 1 / v);
            case "π" -> literal(Math.PI);
            case "e" -> literal(Math.E);
            default -> typeDigit(key);
        }
    }

    /** Arm an operator: fold the running value, then wait for the next entry. */
    private void arm(String op) {
        if (!opJustArmed || pendingOp == null) fold();
        pendingOp = op; startNewEntry = true; opJustArmed = true;
    }

    /** '=': complete the pending operation against the live entry, record the
     *  sequence in the tape, and clear the pending operator. */
    private void equalsNow() {
        // The expression is captured before fold() runs, because fold() overwrites heldValue and
        // entry with the result.
        String expr = (pendingOp != null) ? (num(heldValue) + " " + pendingOp + " " + entry) : entry;
        fold();
        // The tape is logged with entry, which now holds the folded result; nothing is recorded
        // when fold() set the error flag.
        if (!errored) logTape(expr, entry);
        pendingOp = null; startNewEntry = true;
    }

    private void typeDot() {
        // A dot at the start of a fresh entry begins from "0.", not ".".
        if (startNewEntry) { entry = "0"; startNewEntry = false; }
        if (entry.indexOf('.') < 0) entry = entry + ".";
    }

    private void typeDigit(String digit) {
        // The first digit after an operator, '=' or recall replaces the entry outright.
        if (startNewEntry) { entry = digit; startNewEntry = false; return; }
        // The 12-character cap applies only after the first digit of an entry; a leading zero is
        // replaced, not appended to.
        if (entry.length() >= 12) return; // keep the readout inside the panel
        entry = "0".equals(entry) ? digit : entry + digit;
    }

    private void flipSign() {
        // Zero is never negated, so "-0" cannot appear.
        if ("0".equals(entry)) return;
        entry = entry.startsWith("-") ? entry.substring(1) : "-" + entry;
    }

    private void percent() {
        Double v = toNumber(entry);
        if (v == null) { errored = true; return; }
        entry = num(v / 100.0);
        startNewEntry = true;
    }

    /** Replace the entry with a numeric constant (π, e) and start a fresh entry. */
    private void literal(double value) {
        entry = num(value);
        startNewEntry = true;
    }

    /** Apply a unary scientific op to the entry in place, logging it to the tape. */
    private void oneArg(String fn, DoubleUnaryOperator f) {
        Double a = toNumber(entry);
        if (a == null) { errored = true; return; }
        double r = f.applyAsDouble(a);
        if (Double.isNaN(r) || Double.isInfinite(r)) { errored = true; return; }
        String expr = switch (fn) {
            case "x²" -> num(a) + "\u00B2";       // a²
            case "1/x" -> "1/" + num(a);
            default -> "\u221A" + num(a);        // √a
        };
        entry = num(r);
        startNewEntry = true;
        logTape(expr, entry);
    }

    /** Push a finished {@code [expression, result]} onto the tape, newest first,
     *  capped at three, and pop it in. */
    private void logTape(String expr, String result) {
        // Index 0 is always the newest entry; the render and click code both rely on this order.
        tape.add(0, new String[]{expr, result});
        while (tape.size() > 3) tape.remove(tape.size() - 1);
        tapeT.start();
    }

    /** Fold the live entry into the held value with the pending operator. */
    private void fold() {
        Double rhs = toNumber(entry);
        if (rhs == null) { errored = true; return; }
        if (pendingOp == null) { heldValue = rhs; return; }
        // Division by zero is caught here, before the op table runs, so it sets the error flag
        // instead of storing an infinite held value.
        if ("÷".equals(pendingOp) && rhs == 0) { errored = true; return; }
        // Dispatch the arithmetic through the op table — the one place each
        // binary operation is named.
        DoubleBinaryOperator op = BINARY.get(pendingOp);
        // An op missing from the table falls back to taking the right-hand side as the new held
        // value.
        heldValue = (op != null) ? op.applyAsDouble(heldValue, rhs) : rhs;
        // The entry is rewritten with the folded result, so chained operators show the running
        // total, e.g. 2 + 3 then × shows 5.
        entry = num(heldValue);
    }

    private void wipe() {
        entry = "0"; heldValue = 0; pendingOp = null; startNewEntry = true; errored = false;
        tape.clear();
    }

    private static Double toNumber(String s) {
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return null; }
    }

    private static String num(double v) {
        // This is the same "Error" text that toNumber later fails to parse, which puts the
        // calculator into the error state on the next use.
        if (Double.isNaN(v) || Double.isInfinite(v)) return "Error";
        // Whole values below 1e12 print through long with no decimal point; larger ones go to the
        // fixed-point path, which avoids long overflow.
        boolean whole = v == Math.floor(v) && Math.abs(v) < 1e12;
        if (whole) return Long.toString((long) v);
        // Locale.ROOT forces a '.' decimal separator, so toNumber can parse the text back on any
        // system locale.
        String s = String.format(Locale.ROOT, "%.6f", v);
        // Trailing zeros, then a dangling dot, are stripped: 0.250000 becomes 0.25 and 2.000000
        // becomes 2.
        if (s.indexOf('.') >= 0) s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        return s;
    }

    /** The '0'-'9' digit a key code names, or {@code null} if it isn't one.
     *  GLFW delivers the digit row as {@code 48..57} and the numpad as
     *  {@code 320..329}, so both map to the same '0'-'9' labels. */
    private static String digitOf(int keyCode) {
        // GLFW sends the main digit row as 48..57 and the numpad digits as 320..329; both produce
        // the same label.
        int d = keyCode - 48;          // main digit row '0'-'9'
        if (d >= 0 && d <= 9) return String.valueOf((char) ('0' + d));
        d = keyCode - 320;             // numpad '0'-'9'
        if (d >= 0 && d <= 9) return String.valueOf((char) ('0' + d));
        return null;
    }

    @Override
    public boolean keyPressed(AppContext ui, int keyCode, int scanCode, int modifiers) {
        String digit = digitOf(keyCode);
        if (digit != null) { press(digit); return true; }
        String key = SHORTCUTS.get(keyCode);
        // √ / x² / 1/x / π dispatch through the key path below (press() handles them).
        boolean scientific = "√".equals(key) || "x²".equals(key) || "1/x".equals(key) || "π".equals(key);
        // Checked before the shortcut lookup because key code 61 alone maps to "="; with the Shift
        // bit (modifier mask 1) set it must become "+" instead.
        if ((modifiers & 1) != 0 && keyCode == 61) { press("+"); return true; } // Shift+=  -> +
        // Scientific shortcuts are held back here so the Backspace, Escape and copy checks run
        // before them; they are pressed further down, and only when not errored.
        if (key != null && !scientific) { press(key); return true; }
        if (keyCode == 259) { rubOut(); return true; }       // Backspace (editing)
        if (keyCode == 256) { wipe(); return true; }          // Escape clears to AC
        // Copy fires only when there is a non-zero, non-error entry; otherwise the key falls
        // through and returns false, so the event is not consumed.
        if (keyCode == 67 && !errored && !"0".equals(entry)) { toClipboard(ui); return true; } // C
        // Scientific ops have no native key on many layouts, so back them with a
        // plain letter; they are ignored while errored.
        if (scientific && !errored) { press(key); return true; }
        return false;
    }

    // ===== hardcoded maps / slot derivation ==================================

    /** Build {@link #SLOTS}: every real cell, skipping the wide key's fill cell. */
    private static int[][] slots() {
        java.util.List<int[]> out = new java.util.ArrayList<>();
        for (int row = 0; row < PAD.length; row++)
            for (int col = 0; col < PAD[row].length; col++) {
                // This skipped cell must match the wide slot in keySpan, or the '0' would be drawn
                // and hit-tested twice.
                boolean wideFill = row == PAD.length - 1 && col == 1; // the '0' fill cell
                if (!wideFill) out.add(new int[]{row, col});
            }
        return out.toArray(new int[0][]);
    }

    /** The calculator's own keyboard shortcuts, keyed by GLFW key code. */
    private static Map<Integer, String> shortcuts() {
        Map<Integer, String> keys = new HashMap<>();
        // Key code 61 is also checked earlier in keyPressed, where it turns into "+" when Shift is
        // held.
        keys.put(46, "."); keys.put(330, ".");  // '.' and numpad decimal
        keys.put(334, "+"); keys.put(333, "\u2212"); keys.put(45, "\u2212"); // numpad +, numpad -, main -
        keys.put(332, "\u00D7"); keys.put(331, "\u00F7"); keys.put(47, "\u00F7"); // *,/
        keys.put(257, "="); keys.put(335, "="); keys.put(61, "="); // Enter, numpad-Enter, '='
        keys.put(83, "\u221A"); keys.put(81, "x\u00B2"); keys.put(82, "1/x"); keys.put(80, "\u03C0"); // s, q, r, p
        return keys;
    }
}
