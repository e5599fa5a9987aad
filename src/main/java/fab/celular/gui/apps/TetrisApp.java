/*
 * Runs a falling-block puzzle inside the simulated phone screen. Key and mouse handlers and tick()
 * change the board at once, while render() only reads that state plus timers and eased values to
 * animate it. Pieces are 16-bit masks of a 4x4 box taken from rotation tables built at class load;
 * they spawn from a shuffled seven-piece ring buffer that also feeds the three-piece preview. The
 * flags emJogo, perdeu and jaJogou choose between the title card, live play, the pause card and
 * the game-over card, and rankAberto lays a ranking sheet over all of them. render() and
 * mouseClicked() both rebuild the layout with geo() from the same card-button count. A run's score
 * goes to DeviceClient at most once, either on replay from the game-over card or through its
 * submit button.
 */
package fab.celular.gui.apps;

import fab.celular.client.ClientPrefs;
import fab.celular.client.DeviceClient;
import fab.celular.data.games.TetrisStats;
import fab.celular.gui.AppContext;
import fab.celular.gui.AppIcons;
import fab.celular.gui.DeviceLayout;
import fab.celular.gui.DeviceTheme;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.class_327;
import net.minecraft.class_332;
import org.lwjgl.glfw.GLFW;

/**
 * Tetris on the simulated screen.
 *
 * <p>Rules: ten columns, twenty rows, a seven-bag randomiser, one-deep hold
 * and a three-piece preview.
 *
 * <p>The game state changes at once on every input; movement, rotation,
 * locks and line clears are only animated when drawing, so input response
 * is untouched.
 */
public final class TetrisApp extends AppScreen {

    /**
     * The board is one flat array indexed row * COLUNAS + column, with row 0 at the top; pieces
     * move toward higher row numbers as they fall.
     */
    private static final int COLUNAS = 10;
    private static final int LINHAS = 20;

    // Each piece is four bits of a 4x4 box, bit = row * 4 + column, in its spawn orientation.
    private static final int[] NASCIMENTO = {
            0, 0b00001111_00000000, 0b00000110_01100000, 0b00000111_00100000,
            0b00000011_01100000, 0b00000110_00110000, 0b00000111_00010000, 0b00000111_01000000
    };
    /**
     * Number of distinct orientations per type. Index 0 is unused because type 0 marks an empty
     * cell. Type 2's spawn mask is a 2x2 square (bits 5, 6, 9, 10), so it keeps a single
     * orientation.
     */
    private static final int[] ORIENTACOES = {0, 4, 1, 4, 2, 2, 4, 4};

    /**
     * Turns a shape a quarter turn inside its 4x4 box, one set bit at a time. Types 1 and 2 map
     * cell (x, y) to (3 - y, x); types 3 to 7 map it to (y, 3 - x) and then shift it by AJUSTE_X
     * and AJUSTE_Y for this step. Example for type 1: its spawn cells (0..3, 2) become (1, 0..3),
     * that is bits 1, 5, 9 and 13.
     */
    private static int girarForma(int f, int tipo, int passo) {
        int saida = 0;
        // r &= r - 1 clears the lowest set bit, so the loop runs once per block: four times for
        // each mask in NASCIMENTO.
        for (int r = f; r != 0; r &= r - 1) {
            int bit = Integer.numberOfTrailingZeros(r);
            int x = bit & 0b11, y = bit >>> 2, nx, ny;
            // Example for type 3 at step 0: cell (1, 2), bit 9, goes to (2 - 1, 3 - 1 - 1) = (1,
            // 1), which is bit 5.
            if (tipo <= 2) { nx = 3 - y; ny = x; }
            else { nx = y + AJUSTE_X[passo]; ny = 3 - x + AJUSTE_Y[passo]; }
            saida |= 1 << (ny * 4 + nx);
        }
        return saida;
    }

    /**
     * Indexed by the rotation step passo. These arrays must be initialised before the static block
     * below runs, because girarForma reads them there and Java runs static initialisers in textual
     * order; declared below it, they would still be null.
     */
    private static final int[] AJUSTE_X = {-1, 0, 0, 0};
    private static final int[] AJUSTE_Y = {-1, -1, -1, 0};
    /**
     * FORMAS[tipo][giro] holds the mask for each orientation; FORMAS[0] stays null, which
     * alturaForma and miniatura check for.
     */
    private static final int[][] FORMAS = new int[NASCIMENTO.length][];
    static {
        // Precompute every orientation of each piece by rotating the spawn shape step by step.
        for (int tipo = 1; tipo < NASCIMENTO.length; tipo++) {
            // Entry 0 is the spawn mask and each later entry is the previous one turned once; the
            // turn computed after the last entry is discarded.
            int[] volta = new int[ORIENTACOES[tipo]];
            int f = NASCIMENTO[tipo];
            for (int passo = 0; passo < volta.length; passo++) {
                volta[passo] = f;
                f = girarForma(f, tipo, passo);
            }
            FORMAS[tipo] = volta;
        }
    }

    // Colour per piece type; index 0 is the empty cell.
    private static final int[] PALETA = {
            0xFF000000, 0xFF4CC9F0, 0xFFFFD166, 0xFFB388EB, 0xFF80ED99, 0xFFFF6B81, 0xFF6C8CFF, 0xFFFFA45B,
    };

    /**
     * Indexed by the number of rows cleared at once; for example, two rows at level 3 pay 300 * 3
     * = 900.
     */
    private static final int[] PREMIO = {0, 100, 300, 500, 800};   // Tetris scoring, times the level
    /**
     * Indexed by level. intervaloQueda clamps the index to 0..9, so level 1 waits 18 ticks and
     * level 9 and above wait 2.
     */
    private static final int[] RITMO = {20, 18, 16, 14, 12, 10, 8, 6, 4, 2}; // fall interval in ticks

    /**
     * IDs 0 to 5 index the ctrlCx, ctrlCy and ctrlR arrays that geo builds for the touch controls;
     * the rest only tag header and card buttons for press feedback.
     */
    private static final int BTN_LEFT = 0, BTN_ROTATE = 1, BTN_RIGHT = 2, BTN_SOFT = 3,
            BTN_HARD = 4, BTN_HOLD = 5, BTN_PAUSE = 6, BTN_RANK = 7, BTN_OV_A = 8, BTN_OV_B = 9,
            BTN_OV_C = 10;

    // Durations of the timed effects.
    private static final long PIECE_MS = 70, ROT_MS = 180, CLEAR_MS = 220, TRAIL_MS = 200,
            LOCK_MS = 240, TOAST_MS = 1500, OVER_MS = 280, PRESS_MS = 90, SPRING_MS = 240, NUM_MS = 260;

    // Board.
    private final int[] grade = new int[COLUNAS * LINHAS];
    /**
     * Used only for the bag shuffle in encherSaco.
     */
    private final Random sorteio = new Random();
    /**
     * Ring buffer of upcoming piece types, indices wrapped with & 15 for sixteen slots. It never
     * holds more than eight: puxarDoSaco adds seven only when the buffer is empty, and espiarSaco,
     * asked for at most one piece ahead, refills only while one or fewer remain.
     */
    private final int[] saco = new int[16];
    /**
     * sacoIni is the slot of the next piece to pull; sacoQtd is how many are queued from there on.
     */
    private int sacoIni, sacoQtd;
    /**
     * The live piece: its type (0 before the first spawn), a rotation index into FORMAS, and the
     * column and row of its box's top-left corner. The column can drop below zero when the shape's
     * left box columns are empty, because cabe only checks occupied cells.
     */
    private int tipoAtual, giro, colPeca = 3, linPeca;
    /**
     * The piece after the current one, which leads the preview, and the held type; 0 means none.
     */
    private int tipoNaFila, tipoGuardado;
    /**
     * Blocks a second hold until the next piece spawns; nascerPeca clears it.
     */
    private boolean guardaGasta;
    /**
     * relogio counts ticks since the last gravity step; nivel is recomputed as 1 + linhasFeitas /
     * 10 after each clear.
     */
    private int pontos, linhasFeitas, nivel = 1, relogio;
    /**
     * emJogo is true only during live play. perdeu marks the game-over card. jaJogou stays true
     * once any game has started, which keeps the title card from returning. enviado marks this
     * run's score as submitted.
     */
    private boolean emJogo, perdeu, jaJogou, enviado;
    /**
     * Ticks left during which the game-over card ignores clicks and Enter or Space; encerrar sets
     * it to 12.
     */
    private int travaCartao;
    /**
     * Whether the ranking sheet covers the app; rankT times its entrance.
     */
    private boolean rankAberto;
    private final Motion.Timer rankT = new Motion.Timer();

    // Falling piece in smoothed cell units (horizontal eases separately from gravity). The logical
    // column is updated first and the eased value follows, which keeps input instant; a rotation
    // pops the piece (about 10%) so state changes read as discrete events.
    private final Motion.Value visX = new Motion.Value(3, PIECE_MS, Motion.OUT_CUBIC);
    /**
     * Eased row of the piece, in cells; gravity steps ease it linearly across the fall interval.
     */
    private final Motion.Value visY = new Motion.Value(0, PIECE_MS, Motion.OUT_CUBIC);
    /**
     * Times the brief size pop after a successful rotation.
     */
    private final Motion.Timer rotPop = new Motion.Timer();

    // Button press feedback, then line clears and the trail left by a hard drop.
    private int botaoPreso = -1, botaoSolto = -1;
    /**
     * True for a mouse press, which only mouseReleased ends; false for a key press, which render
     * releases once PRESS_MS has passed.
     */
    private boolean presoNoDedo;
    /**
     * pressT times the press-down ease of botaoPreso, and releaseT times the spring-back of
     * botaoSolto.
     */
    private final Motion.Timer pressT = new Motion.Timer();
    private final Motion.Timer releaseT = new Motion.Timer();
    /**
     * Board rows, top to bottom, of up to four rows completed by the last lock, kept for the white
     * flash; qtdCheias says how many entries are valid.
     */
    private final int[] linhasCheias = new int[4];
    private int qtdCheias;
    private final int[] descida = new int[LINHAS];      // rows drop this many cells as they collapse
    private final Motion.Timer clearT = new Motion.Timer();
    /**
     * Snapshot of the last hard drop: shape mask, box column, first and last trail row, and
     * colour.
     */
    private int rastroForma, rastroCol, rastroDe, rastroAte, rastroCor;
    private final Motion.Timer trailT = new Motion.Timer();
    // Lock pop, frozen at the moment the piece settles.
    private int fixadoForma, fixadoCol, fixadoLin, fixadoCor;
    /**
     * Times the lock pop drawn from the fixado* snapshot.
     */
    private final Motion.Timer lockT = new Motion.Timer();
    /**
     * Text of the current banner; it is empty until the first avisar call.
     */
    private String toast = "";
    private final Motion.Timer toastT = new Motion.Timer();
    private final Motion.Timer overT = new Motion.Timer();
    /**
     * Shared by the title card and the pause and game-over cards so overT starts once per showing.
     * renderOverlay clears it during play, so the next card animates in again.
     */
    private boolean overShown;
    // HUD stat pop detection (previous rendered values).
    private int ultPontos = -1, ultLinhas = -1, ultNivel = -1;
    private final Motion.Timer scoreT = new Motion.Timer(), linesT = new Motion.Timer(), levelT = new Motion.Timer();

    public TetrisApp() {
        super("Tetris", 7);
    }

    /** Shape bits of a piece type in the given rotation. */
    private static int formaDe(int tipo, int giro) {
        // The modulo wraps any rotation count onto this type's orientations; for example, giro 3
        // on a two-orientation type gives entry 1.
        int[] volta = FORMAS[tipo];
        return volta[giro % volta.length];
    }

    /**
     * Returns a 4-bit mask with bit c set when any block sits in box column c.
     */
    private static int colunasDe(int forma) {
        // Folds the four 4-bit rows on top of each other. For type 3's mask 0x0720: 0x0720 |
        // 0x0072 | 0x0007 = 0x0777, whose low nibble 0b0111 marks columns 0 to 2.
        int dobrado = forma | (forma >>> 4) | (forma >>> 8) | (forma >>> 12);
        return dobrado & 0b1111;
    }

    /**
     * Returns a 4-bit mask with bit r set when any block sits in box row r.
     */
    private static int linhasDe(int forma) {
        // After the shifts, bit 4r holds the OR of row r's four bits, and the next line gathers
        // bits 0, 4, 8 and 12 into bits 0 to 3. For type 3's 0x0720 the result is 0b0110, meaning
        // rows 1 and 2.
        int dobrado = forma | (forma >>> 1) | (forma >>> 2) | (forma >>> 3);
        return (dobrado & 1) | ((dobrado >>> 3) & 2)
                | ((dobrado >>> 6) & 4) | ((dobrado >>> 9) & 8);
    }

    private record Rect(int x, int y, int w, int h) {
        /**
         * Half-open test: the left and top edges count as inside and the right and bottom edges do
         * not, so two touching rectangles never both claim a point.
         */
        boolean has(double mx, double my) {
            double dx = mx - x, dy = my - y;
            return dx >= 0 && dx < w && dy >= 0 && dy < h;
        }
        int cx() { return x + w / 2; }
        int cy() { return y + h / 2; }
    }

    // ------------------------------------------------------------ geometry

    private record Geo(int x, int y, int w, int h, int accent, int cell, int boardX, int boardY, int boardW, int boardH,
                       Rect hold, Rect next, Rect cScore, Rect cLines, Rect cLevel, Rect pause, Rect rank,
                       int[] ctrlCx, int[] ctrlCy, int[] ctrlR, Rect ovA, Rect ovB, Rect ovC, Rect sheetBack) {

        /**
         * Bounding square of a round control, built from its centre and radius; it is used both
         * for drawing and for hit tests.
         */
        Rect ctrl(int id) {
            return new Rect(ctrlCx[id] - ctrlR[id], ctrlCy[id] - ctrlR[id], ctrlR[id] * 2, ctrlR[id] * 2);
        }
        int cx() { return x + w / 2; }
    }

    /**
     * Lays out the screen: the board with a column of cards to its right,
     * the header buttons, the touch controls along the bottom and the
     * buttons of the pause, game-over or start card.
     */
    private static Geo geo(DeviceLayout ly, int accent, int botoes) {
        // The content starts 22 pixels below the top of the screen area and ends at the navigation
        // bar; the header takes 44 pixels and the controls take 94 at the bottom.
        int x = ly.screenX, y = ly.screenY + 22;
        int w = ly.screenW, h = ly.navBarY - y;
        int hdr = 44, controlsH = 94;
        int sideW = Math.max(84, Math.min(112, w / 3));
        int areaY = y + hdr + 4, areaH = h - hdr - 4 - controlsH;
        // The cell is the largest size that fits twenty rows in the play area's height and ten
        // columns in the width left beside the side column. Example: w = 300 gives sideW = 100,
        // and with areaH = 420 the cell is min(21, 162 / 10 = 16) = 16, making the board 160 by
        // 320.
        int cell = Math.min(areaH / LINHAS, (w - 28 - sideW - 10) / COLUNAS);
        // Floors the cell at 6 pixels, so on a very small screen the board can run past its area
        // instead of shrinking further.
        cell = Math.max(6, cell);

        int boardW = cell * COLUNAS, boardH = cell * LINHAS;
        // Centres the board, the 10-pixel gap and the side column as one group; in the example
        // above, boardX = x + (300 - 160 - 10 - 100) / 2 = x + 15.
        int boardX = x + (w - boardW - 10 - sideW) / 2;
        int boardY = areaY + (areaH - boardH) / 2;

        int sx = boardX + boardW + 10;
        // Side column: five cards of fixed height, the slack spread as gaps between them.
        int hHold = 52, hNext = Math.max(96, cell * 6), hScore = 44, hSmall = 38;
        int used = hHold + hNext + hScore + hSmall * 2;
        // Slack left between the five cards, never below 5 pixels. With a 16-pixel cell, hNext =
        // 96 and used = 268, so the gap is (320 - 268) / 4 = 13.
        int gap = Math.max(5, (boardH - used) / 4);
        int sy = boardY;
        Rect hold = new Rect(sx, sy, sideW, hHold); sy += hHold + gap;
        Rect next = new Rect(sx, sy, sideW, hNext); sy += hNext + gap;
        Rect cScore = new Rect(sx, sy, sideW, hScore); sy += hScore + gap;
        Rect cLines = new Rect(sx, sy, sideW, hSmall); sy += hSmall + gap;
        Rect cLevel = new Rect(sx, sy, sideW, hSmall);

        // Header buttons: ranking at the right edge, pause beside it.
        Rect rank = new Rect(x + w - 16 - 30, y + 7, 30, 30);
        // Pause sits 38 pixels left of the ranking button, which leaves an 8-pixel gap between the
        // two 30-pixel circles.
        Rect pause = new Rect(rank.x() - 38, y + 7, 30, 30);

        // Controls: a D-pad on the left, the three actions on the right.
        int ctrlBottom = y + h - 12;
        // All six controls share one row, centred 34 pixels above the bottom edge of the controls.
        int rowCy = ctrlBottom - 34;
        int padCx = x + 82, actCx = x + w - 74;
        int[] cx = new int[6], cy = new int[6], cr = new int[6];
        cx[BTN_LEFT] = padCx - 40;   cy[BTN_LEFT] = rowCy;   cr[BTN_LEFT] = 19;
        cx[BTN_SOFT] = padCx;        cy[BTN_SOFT] = rowCy;   cr[BTN_SOFT] = 19;
        cx[BTN_RIGHT] = padCx + 40;  cy[BTN_RIGHT] = rowCy;  cr[BTN_RIGHT] = 19;
        cx[BTN_HOLD] = actCx - 62;   cy[BTN_HOLD] = rowCy;   cr[BTN_HOLD] = 18;
        cx[BTN_HARD] = actCx - 20;   cy[BTN_HARD] = rowCy;   cr[BTN_HARD] = 19;   // in the middle of the action cluster
        cx[BTN_ROTATE] = actCx + 30; cy[BTN_ROTATE] = rowCy; cr[BTN_ROTATE] = 24;

        int btnW = Math.min(230, w - 64), btnH = 38, btnGap = 10;
        // Stacks botoes buttons so the last one ends 28 pixels above the bottom. With three
        // buttons, startY = y + h - 28 - 134, so ovC ends exactly at y + h - 28. ovC's rect is
        // built for one or two buttons too, but only the pause card draws it or tests clicks on
        // it.
        int btnX = x + (w - btnW) / 2, startY = y + h - 28 - (btnH * botoes + btnGap * Math.max(0, botoes - 1));
        Rect ovA = new Rect(btnX, startY, btnW, btnH);
        Rect ovB = new Rect(btnX, startY + btnH + btnGap, btnW, btnH);
        Rect ovC = new Rect(btnX, startY + (btnH + btnGap) * 2, btnW, btnH);

        // Back link at the top left of the ranking sheet.
        Rect sheetBack = new Rect(x + 8, y + 4, 66, 24);
        return new Geo(x, y, w, h, accent, cell, boardX, boardY, boardW, boardH,
                hold, next, cScore, cLines, cLevel, pause, rank, cx, cy, cr, ovA, ovB, ovC, sheetBack);
    }

    /**
     * Number of stacked card buttons the layout reserves: none during play, two on game over,
     * three on the pause card and one on the title card.
     */
    private int botoesDoCartao() {
        if (emJogo) return 0;   // playing: the controls are on the screen
        return perdeu ? 2 : jaJogou ? 3 : 1;
    }

    // ------------------------------------------------------------ lifecycle

    @Override
    public void onOpen(AppContext ctx) {
        // Each opening starts outside the ranking sheet, replays the card animation and drops any
        // press left over from the previous visit.
        rankAberto = false;
        overShown = false;
        release();
    }

    @Override
    public void onClose() {
        // Closing the app pauses a live game. jaJogou stays set, so reopening shows the pause card
        // rather than the title card.
        emJogo = false;
    }

    @Override
    public void tick() {
        // The card lock keeps counting down while no game is running, which is the only time it is
        // checked.
        if (travaCartao > 0) travaCartao--;
        if (!emJogo || perdeu) return;
        relogio++;
        // Example: at level 1 the piece drops one row every 18 ticks; descer(true) locks it
        // instead when the row below is blocked.
        if (relogio >= intervaloQueda()) {
            relogio = 0;
            descer(true);
        }
    }

    /**
     * Clamps the level into RITMO's range, so levels above 9 keep the fastest interval.
     */
    private int intervaloQueda() {
        int n = Math.max(0, nivel);
        return RITMO[Math.min(RITMO.length - 1, n)];
    }

    // ------------------------------------------------------------ rendering

    @Override
    public void render(AppContext ctx, int mx, int my, float dt) {
        class_332 g = ctx.graphics();
        DeviceTheme k = ctx.theme();
        // The layout is rebuilt every frame from the current layout and card state, the same
        // inputs mouseClicked uses.
        Geo a = geo(ctx.layout(), corDeDestaque(k), botoesDoCartao());
        // Only key presses can be left down here: they set no mouse-held flag, so no mouse release
        // would end them.
        if (botaoPreso >= 0 && !presoNoDedo && pressT.elapsedMs() > PRESS_MS) release();   // safety: no stuck press

        // Backdrop: a vertical shade toward the accent, kept subtle so the playfield stays the focus.
        int bg = k.dark ? 0xFF0A0E1C : 0xFFF2F5FF;
        // The bottom colour mixes the theme background toward the accent: 30% in dark mode, 16% in
        // light mode.
        int bottom = misturar(v2Bg(k), a.accent(), k.dark ? 0.30f : 0.16f);
        g.method_25296(a.x(), a.y(), a.x() + a.w(), a.y() + a.h(), bg, bottom);

        // The ranking sheet replaces the whole screen. It rises 18 pixels into place while fading
        // in over OVER_MS.
        if (rankAberto) {
            float p = rankT.t(OVER_MS);
            int rise = Math.round((1 - Motion.OUT_CUBIC.apply(p)) * 18);
            g.method_51448().method_22903();
            g.method_51448().method_46416(0, rise, 0);
            Motion.withAlpha(g, p, () -> renderRanking(ctx, a));
            g.method_51448().method_22909();
            return;
        }
        if (!jaJogou) { renderStartScreen(ctx, a); return; }   // open on a title card, not a running game
        // The draw order puts the banner and the pause or game-over card above the board and
        // controls.
        renderHeader(ctx, a);
        renderBoard(ctx, a);
        renderSide(ctx, a);
        renderControls(ctx, a);
        renderToast(ctx, a);
        renderOverlay(ctx, a);
    }

    /**
     * Title, the best-and-level line, and the pause and ranking buttons, each button scaled by its
     * own press animation.
     */
    private void renderHeader(AppContext ctx, Geo a) {
        class_332 g = ctx.graphics();
        DeviceTheme k = ctx.theme();
        class_327 f = Fonts.bold();
        drawScaled(g, f, "Tetris", a.x() + 16, a.y() + 12, 1.6f, k.onSurface);
        // Showing the larger of the stored best and the live score lets the header follow a run as
        // it beats the record.
        int hi = Math.max(ctx.snapshot().tetris().highScore(), pontos);
        draw(ctx, "Best " + hi + " \u00b7 Level " + nivel, a.x() + 16, a.y() + 30, v2Muted(k));

        g.method_51448().method_22903();
        Motion.scaleAround(g, a.pause().cx(), a.pause().cy(), btnScale(BTN_PAUSE));
        circleButton(g, a.pause(), BTN_PAUSE, k, 0);
        if (emJogo) { // pause bars
            int cx = a.pause().cx(), cy = a.pause().cy();
            g.method_25294(cx - 4, cy - 5, cx - 1, cy + 5, k.onSurface);
            g.method_25294(cx + 1, cy - 5, cx + 4, cy + 5, k.onSurface);
        } else triangle(g, a.pause().cx() + 1, a.pause().cy(), 6, 1, k.onSurface);
        g.method_51448().method_22909();

        g.method_51448().method_22903();
        Motion.scaleAround(g, a.rank().cx(), a.rank().cy(), btnScale(BTN_RANK));
        circleButton(g, a.rank(), BTN_RANK, k, 0);
        podiumGlyph(g, a.rank().cx(), a.rank().cy(), a.accent());
        g.method_51448().method_22909();
    }

    /**
     * The draw order sets the layering: locked blocks, trail, lock pop, ghost, live piece, and
     * finally the clear flash on top.
     */
    private void renderBoard(AppContext ctx, Geo a) {
        class_332 g = ctx.graphics();
        DeviceTheme k = ctx.theme();
        int s = a.cell(), bx = a.boardX(), by = a.boardY();

        // Framed glass well.
        roundedPanel(g, bx - 5, by - 5, a.boardW() + 10, a.boardH() + 10, 12,
                k.dark ? 0xF0141A28 : 0xF5FFFFFF, 0);
        // Draws a one-pixel dot at each of the 21 by 11 grid corners rather than full lines.
        int grid = k.dark ? 0x22FFFFFF : 0x14000000;
        for (int row = 0; row <= LINHAS; row++)
            for (int col = 0; col <= COLUNAS; col++)
                g.method_25294(bx + col * s - 1, by + row * s - 1, bx + col * s, by + row * s, grid);

        scissorLogical(ctx, bx, by, bx + a.boardW(), by + a.boardH());

        // Locked blocks; after a clear the remaining rows slide down into place.
        float collapse = clearT.running(CLEAR_MS) ? 1 - clearT.t(CLEAR_MS, Motion.OUT_CUBIC) : 0;
        // Blocks are already stored at their collapsed rows. While the clear runs they are drawn
        // descida rows higher and eased down as collapse goes from 1 to 0.
        for (int i = 0; i < grade.length; i++) {
            int v = grade[i];
            if (v == 0) continue;
            int row = i / COLUNAS, col = i % COLUNAS;
            // Example: a row with descida 2 on a 16-pixel cell starts 32 pixels up and reaches its
            // place when the timer ends.
            int dy = collapse > 0 ? -Math.round(descida[row] * s * collapse) : 0;
            blocoCheio(g, bx + col * s, by + row * s + dy, s - 1, PALETA[v]);
        }

        // Fading trail left by a hard drop.
        if (trailT.running(TRAIL_MS)) {
            float p = 1 - trailT.t(TRAIL_MS, Motion.OUT_CUBIC);
            // One vertical streak per occupied box column. Each runs from transparent at the top
            // to an alpha of up to 85 at the bottom, and it fades out over TRAIL_MS.
            for (int m = colunasDe(rastroForma); m != 0; m &= m - 1) {
                int col = rastroCol + Integer.numberOfTrailingZeros(m);
                if (col < 0 || col >= COLUNAS) continue;
                int x = bx + col * s;
                // The streak runs from rastroDe to the bottom of the piece's box and is cut at the
                // board's last row.
                g.method_25296(x + 1, by + Math.max(0, rastroDe) * s, x + s - 1,
                        by + Math.min(LINHAS, rastroAte + 1) * s, withAlpha(rastroCor, 0),
                        withAlpha(rastroCor, (int) (85 * p)));
            }
        }

        // Lock pop: the piece that just settled springs back from a slight overscale,
        // scaled about the centre of its box.
        if (lockT.running(LOCK_MS) && fixadoForma != 0) {
            // The scale starts at 1.14 and springs to 1 around the centre of the settled piece's
            // 4x4 box.
            float f = Motion.lerp(1.14f, 1f, lockT.t(LOCK_MS, Motion.SPRING));
            g.method_51448().method_22903();
            Motion.scaleAround(g, bx + (fixadoCol + 2f) * s, by + (fixadoLin + 2f) * s, f);
            for (int m = fixadoForma; m != 0; m &= m - 1) {
                int bit = Integer.numberOfTrailingZeros(m);
                int col = fixadoCol + (bit & 0b11), row = fixadoLin + (bit >>> 2);
                if (row >= 0 && row < LINHAS && col >= 0 && col < COLUNAS)
                    blocoCheio(g, bx + col * s, by + row * s, s - 1, fixadoCor);
            }
            g.method_51448().method_22909();
        }

        // Ghost piece + current piece, offset by the eased position.
        if (emJogo && !perdeu && tipoAtual > 0) {
            int f = formaDe(tipoAtual, giro);
            int cor = PALETA[tipoAtual];
            int pouso = alturaDePouso();
            // Offsets in pixels between the eased and the logical position. Cells are placed by
            // logical position and then shifted by these offsets, so they appear at the eased
            // spot.
            float dx = (visX.get() - colPeca) * s, dy = (visY.get() - linPeca) * s;

            g.method_51448().method_22903();                     // ghost: softer, snaps to the landing row
            g.method_51448().method_46416(dx, 0, 0);
            for (int m = f; m != 0; m &= m - 1) {
                int bit = Integer.numberOfTrailingZeros(m);
                int col = colPeca + (bit & 0b11), row = pouso + (bit >>> 2);
                // The last test fails for every cell when the landing row equals the piece's row,
                // so the ghost disappears once the piece already rests there. The ghost follows
                // the horizontal ease but not the vertical one.
                if (row >= 0 && row < LINHAS && col >= 0 && col < COLUNAS && row != linPeca + (bit >>> 2))
                    blocoFantasma(g, bx + col * s, by + row * s, s - 1, cor);
            }
            g.method_51448().method_22909();

            g.method_51448().method_22903();                     // current piece can pop on rotation
            g.method_51448().method_46416(dx, dy, 0);
            if (rotPop.running(ROT_MS)) {
                // The scale rises along a half sine to 1.10 at the midpoint of ROT_MS and then
                // returns to 1.
                float pop = 1 + 0.10f * (float) Math.sin(Math.PI * rotPop.t(ROT_MS));
                Motion.scaleAround(g, bx + (colPeca + 2f) * s, by + (linPeca + 2f) * s, pop);
            }
            for (int m = f; m != 0; m &= m - 1) {
                int bit = Integer.numberOfTrailingZeros(m);
                int col = colPeca + (bit & 0b11), row = linPeca + (bit >>> 2);
                if (row >= 0 && row < LINHAS && col >= 0 && col < COLUNAS)
                    blocoCheio(g, bx + col * s, by + row * s, s - 1, cor);
            }
            g.method_51448().method_22909();
        }

        // Cleared rows flash white and fade out.
        if (clearT.running(CLEAR_MS)) {
            float p = 1 - clearT.t(CLEAR_MS, Motion.OUT_CUBIC);
            // The flash band shrinks from a full cell to one pixel about the row's centre while
            // its alpha falls from 230 to 0.
            int lh = Math.max(1, (int) (s * p));
            for (int i = 0; i < qtdCheias; i++) {
                // The flash uses the row numbers from before the collapse, so it sits where the
                // cleared rows were.
                int yy = by + linhasCheias[i] * s + (s - lh) / 2;
                g.method_25294(bx, yy, bx + a.boardW(), yy + lh, withAlpha(0xFFFFFF, (int) (230 * p)));
            }
        }

        semRecorte(ctx);
    }

    /**
     * Hold card, next-piece card and the three stat cards, in the column geo placed beside the
     * board.
     */
    private void renderSide(AppContext ctx, Geo a) {
        class_332 g = ctx.graphics();
        DeviceTheme k = ctx.theme();

        int cor = k.dark ? 0xE61A1F2A : 0xF2FFFFFF;
        Rect h = a.hold();
        roundedPanel(g, h.x(), h.y(), h.w(), h.h(), 12, cor, 0);
        draw(ctx, "Hold", h.x() + 10, h.y() + 7, v2Muted(k));
        // The hold thumbnail drops to alpha 110 while the hold is used up for this piece.
        if (tipoGuardado > 0) miniatura(g, h.x(), h.y() + 20, h.w(), tipoGuardado, 6, guardaGasta ? 110 : 255);
        else drawCentered(ctx, "\u2014", h.x(), h.y() + 28, h.w(), v2Muted(k));

        Rect n = a.next();
        roundedPanel(g, n.x(), n.y(), n.w(), n.h(), 12, cor, 0);
        draw(ctx, "Next", n.x() + 10, n.y() + 7, v2Muted(k));
        // espiarSaco may refill the bag during drawing. A refill only appends a new shuffled set
        // behind the queued pieces, so the order already shown does not change.
        int[] fila = {tipoNaFila, espiarSaco(0), espiarSaco(1)};
        // Each preview slot takes a third of the card below its label, and at least 24 pixels.
        int slot = Math.max(24, (n.h() - 22) / 3);
        for (int i = 0; i < fila.length; i++) {
            if (fila[i] <= 0) continue;
            int mc = i == 0 ? 6 : 5;           // the next piece reads a touch larger than the ones behind it
            miniatura(g, n.x(), n.y() + 20 + i * slot + (slot - mc * 4) / 2, n.w(), fila[i], mc, i == 0 ? 255 : 170);
        }

        // Stat cards pop when their value changes.
        if (pontos != ultPontos) { if (ultPontos >= 0 && pontos - ultPontos >= 10) scoreT.start(); ultPontos = pontos; }
        // Lines and level pop on any change after the first frame, while the score card above pops
        // only on a gain of ten or more, so the single points from each soft drop or gravity step
        // do not trigger it.
        if (linhasFeitas != ultLinhas) { if (ultLinhas >= 0) linesT.start(); ultLinhas = linhasFeitas; }
        if (nivel != ultNivel) { if (ultNivel >= 0) levelT.start(); ultNivel = nivel; }
        cartaoStat(ctx, a.cScore(), "Score", String.valueOf(pontos), 1.6f, k.onSurface, scoreT);
        cartaoStat(ctx, a.cLines(), "Lines", String.valueOf(linhasFeitas), 1.2f, k.onSurface, linesT);
        cartaoStat(ctx, a.cLevel(), "Level", String.valueOf(nivel), 1.2f, a.accent(), levelT);
    }

    private void cartaoStat(AppContext ctx, Rect b, String rotulo, String valor, float escala, int cor, Motion.Timer t) {
        class_332 g = ctx.graphics();
        DeviceTheme k = ctx.theme();
        roundedPanel(g, b.x(), b.y(), b.w(), b.h(), 12, k.dark ? 0xE61A1F2A : 0xF2FFFFFF, 0);
        draw(ctx, rotulo, b.x() + 10, b.y() + 6, v2Muted(k));

        boolean pop = t.running(NUM_MS);
        if (pop) {   // punchy pop about the value's left edge
            g.method_51448().method_22903();
            // The pivot's y is the value's top plus half of a nine-pixel line times the scale. The
            // value starts 1.28 times larger and springs back to 1 over NUM_MS.
            Motion.scaleAround(g, b.x() + 10, b.y() + 17 + 4.5f * escala,
                    Motion.lerp(1.28f, 1f, t.t(NUM_MS, Motion.SPRING)));
        }
        drawScaled(g, Fonts.bold(), valor, b.x() + 10, b.y() + 17, escala, cor);
        if (pop) g.method_51448().method_22909();
    }

    private void renderControls(AppContext ctx, Geo a) {
        class_332 g = ctx.graphics();
        DeviceTheme k = ctx.theme();
        int cor = k.onSurface;

        // Plates behind the two button clusters.
        int padPlate = k.dark ? 0x33101725 : 0x22101725;
        // Each plate reaches from 29 pixels left of its first button to past its last one and is
        // 64 pixels tall around the shared row.
        int plateY = a.ctrlCy()[BTN_LEFT] - 32;
        roundedPanel(g, a.ctrlCx()[BTN_LEFT] - 29, plateY, a.ctrlCx()[BTN_RIGHT] - a.ctrlCx()[BTN_LEFT] + 58, 64, 26, padPlate, 0);
        roundedPanel(g, a.ctrlCx()[BTN_HOLD] - 28, plateY, a.ctrlCx()[BTN_ROTATE] - a.ctrlCx()[BTN_HOLD] + 62, 64, 26, padPlate, 0);

        // IDs 0 to 5 are exactly the six touch controls, in the order of the BTN_ constants.
        for (int id = 0; id < 6; id++) {
            boolean accent = id == BTN_ROTATE;     // rotate is drawn in the accent colour
            Rect bt = a.ctrl(id);
            g.method_51448().method_22903();
            Motion.scaleAround(g, bt.cx(), bt.cy(), btnScale(id));   // the buttons press and spring back
            // The returned fill lets the hold and rotate glyphs cut their gaps in the button's
            // current colour, whether or not it is pressed.
            int bg = circleButton(g, bt, id, k, accent ? a.accent() : 0);
            int cx = bt.cx(), cy = bt.cy();
            int ink = accent ? v2OnAccent(a.accent()) : cor;
            switch (id) {
                case BTN_LEFT -> triangle(g, cx - 1, cy, 8, 0, ink);
                case BTN_RIGHT -> triangle(g, cx + 1, cy, 8, 1, ink);
                case BTN_SOFT -> triangle(g, cx, cy, 8, 2, ink);
                case BTN_HARD -> { triangle(g, cx, cy - 4, 6, 2, ink); triangle(g, cx, cy + 2, 6, 2, ink);
                    g.method_25294(cx - 6, cy + 7, cx + 6, cy + 9, ink); }
                case BTN_HOLD -> holdGlyph(g, cx, cy, guardaGasta ? withAlpha(ink, 90) : ink, bg);
                // Only BTN_ROTATE reaches this branch.
                default -> rotateGlyph(g, cx, cy, ink, bg);
            }
            g.method_51448().method_22909();
        }
    }

    /**
     * Draws the banner only while toastT is running and a text has been set.
     */
    private void renderToast(AppContext ctx, Geo a) {
        if (toast.isEmpty() || !toastT.running(TOAST_MS)) return;
        class_332 g = ctx.graphics();
        long e = toastT.elapsedMs();
        // The pill drops in from 16 pixels above over the first 220 ms with overshoot, and its
        // alpha rises over the first 160 ms. Over the last 300 ms of TOAST_MS it fades while
        // rising 10 pixels.
        float in = Motion.OUT_BACK.apply(Motion.clamp(e / 220f));      // pops in with overshoot
        float out = Motion.clamp((e - TOAST_MS + 300) / 300f);         // fades out at the end
        float alpha = Motion.clamp(e / 160f) * (1 - out);
        // The pill is the text width plus 12 pixels of padding on each side, centred over the
        // board.
        int tw = ctx.font().method_1727(toast) + 24;
        int tx = a.boardX() + (a.boardW() - tw) / 2, ty = a.boardY() + 14 - Math.round((1 - in) * 16) - Math.round(out * 10);
        int ftw = tw;
        Motion.withAlpha(g, alpha, () -> {
            pill(g, tx, ty, ftw, 22, a.accent());
            drawCentered(g, Fonts.bold(), toast, tx, ty + 7, ftw, v2OnAccent(a.accent()));
        });
    }

    /**
     * Pause or game-over card, drawn only while no live game is running.
     */
    private void renderOverlay(AppContext ctx, Geo a) {
        if (emJogo) { overShown = false; return; }   // re-arm so the next card animates in
        if (!overShown) { overShown = true; overT.start(); }
        class_332 g = ctx.graphics();
        DeviceTheme k = ctx.theme();
        class_327 f = Fonts.bold();
        float p = overT.t(OVER_MS);
        // The card rises from 22 pixels below with an overshoot over OVER_MS while fading in.
        int rise = Math.round((1 - Motion.OUT_BACK.apply(p)) * 22);
        int hi = ctx.snapshot().tetris().highScore();
        // The badge shows when a positive run matches or beats the best score read from the
        // snapshot.
        boolean highlight = perdeu && pontos > 0 && pontos >= hi;

        Motion.withAlpha(g, p, () -> {
            // Wash over the screen.
            g.method_25294(a.x(), a.y(), a.x() + a.w(), a.y() + a.h(),
                    perdeu ? (k.dark ? 0xFF080B12 : 0xFFF2F5FA) : (k.dark ? 0xF7070A12 : 0xF7F2F5FA));
            g.method_51448().method_22903();
            g.method_51448().method_46416(0, rise, 0);
            if (perdeu) {
                int headY = a.y() + 58;
                if (highlight) {   // new high score badge
                    String badge = "NEW BEST";
                    int bw = ctx.font().method_1727(badge) + 28;
                    pill(g, a.x() + (a.w() - bw) / 2, headY - 34, bw, 22, 0xFFFFD166);
                    drawCentered(g, f, badge, a.x() + (a.w() - bw) / 2, headY - 27, bw, 0xFF10141C);
                }
                textoEscaladoNoCentro(g, f, "Game over", a.cx(), headY, 1.6f, 0xFFFF6B81);
                textoEscaladoNoCentro(g, f, String.valueOf(pontos), a.cx(), headY + 28, 3.2f, k.onSurface);
                drawCentered(ctx, "points", a.x(), headY + 70, a.w(), v2Muted(k));

                // The piece the run ended on.
                miniatura(g, a.x(), headY + 92, a.w(), Math.max(1, tipoAtual), 9, 255);

                // Three-up stat summary.
                int sy = headY + 140, colW = (a.w() - 64) / 3;
                fichaStat(ctx, a.x() + 32, sy, colW - 10, "Lines", String.valueOf(linhasFeitas), k.onSurface);
                fichaStat(ctx, a.x() + 32 + colW, sy, colW - 10, "Level", String.valueOf(nivel), a.accent());
                fichaStat(ctx, a.x() + 32 + colW * 2, sy, colW - 10, "Best", String.valueOf(Math.max(hi, pontos)), 0xFFFFD166);

                pillButton(ctx, a.ovA(), BTN_OV_A, "Play again", a.accent(), v2OnAccent(a.accent()));
                pillButton(ctx, a.ovB(), BTN_OV_B, "Submit score", v2High(k), k.onSurface);
            } else {
                // The pause content starts 120 pixels above the middle of the screen.
                int py = a.y() + a.h() / 2 - 120;
                pauseGlyph(g, a.cx(), py + 16, a.accent());
                textoEscaladoNoCentro(g, f, "Paused", a.cx(), py + 44, 1.6f, k.onSurface);
                drawCentered(ctx, pontos + " points \u00b7 " + linhasFeitas + " lines \u00b7 level " + nivel,
                        a.x(), py + 74, a.w(), v2Muted(k));
                pillButton(ctx, a.ovA(), BTN_OV_A, "Resume", a.accent(), v2OnAccent(a.accent()));
                pillButton(ctx, a.ovB(), BTN_OV_B, "Restart", v2High(k), k.onSurface);
                pillButton(ctx, a.ovC(), BTN_OV_C, "Exit", v2High(k), k.onSurface);
            }
            g.method_51448().method_22909();
        });
    }

    // --------------------------------------------------------- start screen

    /**
     * The title card shown before the first game: faint pieces falling in
     * the background, a logo, the personal bests, key help and a Play button.
     */
    private void renderStartScreen(AppContext ctx, Geo a) {
        class_332 g = ctx.graphics();
        DeviceTheme k = ctx.theme();
        class_327 f = Fonts.bold();
        if (!overShown) { overShown = true; overT.start(); }
        // The title card runs on its own 420 ms ease, reusing overT.
        float p = overT.t(420, Motion.OUT_CUBIC);

        // Falling pieces in the background.
        scissorLogical(ctx, a.x(), a.y(), a.x() + a.w(), a.y() + a.h());
        // Six decorative pieces in fixed columns, three near the left and three further right.
        int[] cols = {20, 62, 104, 240, 282, 324};
        int[] tipos = {1, 3, 6, 2, 7, 4};
        for (int i = 0; i < cols.length; i++) {
            long per = 5200 + i * 900L;
            // Each piece loops from top to bottom over 5.2 to 9.7 seconds, each offset by another
            // 1.7 seconds. With battery saver on, they freeze at fixed phases from 0.35 to 0.75.
            float ph = anim() ? (((Motion.now() + i * 1700L) % per) / (float) per) : 0.35f + i * 0.08f;
            // The phase maps to a y from 40 pixels above the screen to 40 pixels below its bottom,
            // so each piece enters and leaves fully past the edges.
            int px = a.x() + cols[i] - 20, py = a.y() - 40 + Math.round(ph * (a.h() + 80));
            miniatura(g, px, py, 40, tipos[i], 8, 26);   // ghost-faint so the title stays the subject
        }
        semRecorte(ctx);

        // The logo: a stack of three pieces that pops in, then the wordmark fades in.
        int ty = a.y() + 62, cx = a.cx();
        // Piece types stacked from top to bottom; each piece starts where the occupied rows of the
        // one above end.
        int[] pilha = {3, 1, 2};
        int oy = ty;
        for (int i = 0; i < pilha.length; i++) {
            // Piece i starts 0.16 later in progress, and the 1.5 factor lets all three finish
            // before p reaches 1: the last one lands at p = (1 + 0.32) / 1.5, about 0.88.
            float d = Motion.OUT_BACK.apply(Motion.clamp(p * 1.5f - i * 0.16f));   // each piece lands slightly later
            g.method_51448().method_22903();
            // Each piece grows from 60% to full size around a point 26 pixels below the top of the
            // logo.
            Motion.scaleAround(g, cx, ty + 26, 0.6f + 0.4f * d);
            miniatura(g, a.x(), oy, a.w(), pilha[i], 11, 255);
            g.method_51448().method_22909();
            // Example: types 3, 1 and 2 span 2, 1 and 2 rows, so with 11-pixel cells they start at
            // offsets 0, 22 and 33.
            oy += alturaForma(pilha[i]) * 11;
        }
        Motion.withAlpha(g, p, () -> {
            textoEscaladoNoCentro(g, f, "TETRIS", cx, ty + 84, 3.2f, k.onSurface);
            drawCentered(ctx, "Fit the pieces, clear lines, level up", a.x(), ty + 120, a.w(), v2Muted(k));

            // Personal bests at a glance.
            TetrisStats s = ctx.snapshot().tetris();
            int sy = ty + 142, colW = (a.w() - 64) / 3;
            fichaStat(ctx, a.x() + 32, sy, colW - 10, "Best", String.valueOf(s.highScore()), a.accent());
            fichaStat(ctx, a.x() + 32 + colW, sy, colW - 10, "Games", String.valueOf(s.gamesPlayed()), k.onSurface);
            fichaStat(ctx, a.x() + 32 + colW * 2, sy, colW - 10, "Lines", String.valueOf(s.linesCleared()), k.onSurface);

            // Key help.
            String[][] ajuda = {{"A D", "move"}, {"W", "rotate"}, {"S", "soft drop"}, {"Space", "hard drop"},
                    {"C", "hold"}, {"Tab", "ranking"}};
            // The help grid has three rows of 22 pixels and ends 22 pixels above the Play button.
            int hy = a.ovA().y() - 22 - 66, kw = 46;
            for (int i = 0; i < ajuda.length; i++) {
                // Entries alternate between two columns, filling left then right on each row.
                int kx = a.x() + 32 + (i % 2) * ((a.w() - 64) / 2), row = hy + (i / 2) * 22;
                pill(g, kx, row, kw, 18, v2High(k));
                drawCentered(ctx, ajuda[i][0], kx, row + 5, kw, k.onSurface);
                draw(ctx, ajuda[i][1], kx + kw + 10, row + 5, v2Muted(k));
            }
        });

        pillButton(ctx, a.ovA(), BTN_OV_A, "Play", a.accent(), v2OnAccent(a.accent()));
        Rect rk = a.rank();   // ranking is reachable before the first game, not only behind pause
        g.method_51448().method_22903();
        Motion.scaleAround(g, rk.cx(), rk.cy(), btnScale(BTN_RANK));
        circleButton(g, rk, BTN_RANK, k, 0);
        podiumGlyph(g, rk.cx(), rk.cy(), a.accent());
        g.method_51448().method_22909();
    }

    /**
     * A 44-pixel stat tile with a small label over a large value, used on the title card and the
     * game-over card.
     */
    private void fichaStat(AppContext ctx, int x, int y, int w, String rotulo, String valor, int cor) {
        class_332 g = ctx.graphics();
        DeviceTheme k = ctx.theme();
        roundedPanel(g, x, y, w, 44, 12, k.dark ? 0xE61A1F2A : 0xF2FFFFFF, 0);
        drawScaled(g, ctx.font(), rotulo, x + 10, y + 8, 0.85f, v2Muted(k));
        drawScaled(g, Fonts.bold(), valor, x + 10, y + 20, 1.6f, cor);
    }

    private static void pauseGlyph(class_332 g, int cx, int cy, int cor) {
        fillCircle(g, cx, cy, 20, withAlpha(cor, 50));
        g.method_25294(cx - 7, cy - 9, cx - 2, cy + 9, cor);
        g.method_25294(cx + 2, cy - 9, cx + 7, cy + 9, cor);
    }

    // -------------------------------------------------------------- ranking

    private record LinhaRank(String nome, String marca, int pontos) {}

    /**
     * Builds at most two rows, both for the local owner: the best score, and the last game when it
     * is positive and differs from the best.
     */
    private List<LinhaRank> rankRows(AppContext ctx) {
        TetrisStats s = ctx.snapshot().tetris();
        String nome = blank(ctx.snapshot().ownerName(), "You");
        List<LinhaRank> rows = new ArrayList<>(2);
        if (s.highScore() > 0) rows.add(new LinhaRank(nome, "Best", s.highScore()));
        if (s.score() > 0 && s.score() != s.highScore()) rows.add(new LinhaRank(nome, "Last game", s.score()));
        // Orders rows by points, highest first.
        rows.sort((u, v) -> Integer.compare(v.pontos(), u.pontos()));
        return rows;
    }

    /**
     * Back link, title and totals, then either an empty-state message or one card per ranking row.
     */
    private void renderRanking(AppContext ctx, Geo a) {
        class_332 g = ctx.graphics();
        DeviceTheme k = ctx.theme();
        class_327 f = Fonts.bold();
        Rect back = a.sheetBack();
        chevron(g, back.x() + 8, back.cy(), a.accent());
        draw(ctx, "Back", back.x() + 16, back.y() + 8, a.accent());
        textoEscaladoNoCentro(g, f, "Ranking", a.cx(), a.y() + 9, 1.2f, k.onSurface);
        TetrisStats s = ctx.snapshot().tetris();
        drawCentered(ctx, s.gamesPlayed() + " games \u00b7 " + s.linesCleared() + " lines total", a.x(), a.y() + 36, a.w(), v2Muted(k));

        List<LinhaRank> rows = rankRows(ctx);
        if (rows.isEmpty()) {
            int cy = a.y() + a.h() / 3;
            fillCircle(g, a.cx(), cy + 24, 40, withAlpha(a.accent(), 26));
            AppIcons.blit(g, id, a.x() + (a.w() - 48) / 2, cy, 48);
            textoEscaladoNoCentro(g, f, "Nothing here yet", a.cx(), cy + 62, 1.2f, k.onSurface);
            drawCentered(ctx, "Finish a game and submit your score.", a.x(), cy + 84, a.w(), v2Muted(k));
            return;
        }
        // Rows start 60 pixels down and are stacked 58 pixels apart.
        int y = a.y() + 60;
        for (int i = 0; i < rows.size(); i++) {
            LinhaRank r = rows.get(i);
            roundedPanel(g, a.x() + 12, y, a.w() - 24, 52, 12, v2Card(k), 0);
            // First place, second place and any later row each get their own medal colour.
            int medal = i == 0 ? 0xFFFFD166 : i == 1 ? 0xFFC0C7D4 : 0xFFCD7F32;
            fillCircle(g, a.x() + 12 + 26, y + 26, 14, withAlpha(medal, 46));
            textoEscaladoNoCentro(g, f, String.valueOf(i + 1), a.x() + 12 + 26, y + 18, 1.2f, medal);
            draw(ctx, fit(ctx, r.nome(), a.w() - 150), a.x() + 12 + 50, y + 14, k.onSurface);
            draw(ctx, r.marca(), a.x() + 12 + 50, y + 28, v2Muted(k));
            drawScaledRight(g, f, String.valueOf(r.pontos()), a.x() + a.w() - 24, y + 16, 1.6f, a.accent());
            y += 58;
        }
    }

    // ------------------------------------------------------------- drawing

    /** Draws a round button (fill + ring) and returns the fill colour for glyph bodies. */
    private int circleButton(class_332 g, Rect r, int id, DeviceTheme k, int accent) {
        boolean down = down(id);
        int base = accent != 0 ? accent : (k.dark ? 0xFF232A38 : 0xFFFFFFFF);
        // A pressed button darkens by 34 per channel and loses its ring.
        int bg = down ? escurecer(base, 34) : base;
        fillCircle(g, r.cx(), r.cy(), r.w() / 2, bg);
        if (!down) ring(g, r.cx(), r.cy(), r.w() / 2, 1, withAlpha(0xFFFFFF, k.dark ? 26 : 40));
        return bg;
    }

    private void pillButton(AppContext ctx, Rect r, int id, String txt, int bg, int fg) {
        class_332 g = ctx.graphics();
        g.method_51448().method_22903();
        Motion.scaleAround(g, r.cx(), r.cy(), btnScale(id));   // press feedback
        // Pressed pill buttons darken by 30 per channel.
        pill(g, r.x(), r.y(), r.w(), r.h(), down(id) ? escurecer(bg, 30) : bg);
        drawCentered(g, Fonts.bold(), txt, r.x(), r.y() + (r.h() - 9) / 2, r.w(), fg);
        g.method_51448().method_22909();
    }

    /** A locked block: a solid cell with a light top-left and dark bottom-right bevel. */
    private static void blocoCheio(class_332 g, int x, int y, int s, int cor) {
        // Cells of two pixels or less get a plain square of at least one pixel, with no bevel.
        if (s <= 2) {
            g.method_25294(x, y, x + Math.max(1, s), y + Math.max(1, s), cor);
            return;
        }
        // Thicker bevel on larger cells.
        int b = s >= 14 ? 2 : 1;
        // Every caller passes the cell size minus one as s, which leaves a one-pixel gap between
        // neighbouring blocks.
        g.method_25294(x, y, x + s, y + s, cor);
        g.method_25294(x, y, x + s, y + b, clarear(cor, 72));         // top lip
        g.method_25294(x, y, x + b, y + s, clarear(cor, 46));         // left lip
        // The bottom and right edges darken by 78 and 50, opposite the lighter top and left lips.
        g.method_25294(x, y + s - b, x + s, y + s, escurecer(cor, 78));
        g.method_25294(x + s - b, y, x + s, y + s, escurecer(cor, 50));
        if (s >= 9)
            g.method_25294(x + b + 1, y + b + 1, x + s / 2 + 1, y + b + 2, withAlpha(0xFFFFFF, 75)); // small specular dash
    }

    /** The landing outline: hairline rectangle plus a whisper of fill, clearly not a solid block. */
    private static void blocoFantasma(class_332 g, int x, int y, int s, int cor) {
        // Cells of two pixels or less are too small for an outline, so no ghost is drawn.
        if (s <= 2) return;
        int line = withAlpha(cor, 175);
        g.method_25294(x, y, x + s, y + 1, line);
        g.method_25294(x, y + s - 1, x + s, y + s, line);
        g.method_25294(x, y, x + 1, y + s, line);
        g.method_25294(x + s - 1, y, x + s, y + s, line);
        g.method_25294(x + 1, y + 1, x + s - 1, y + s - 1, withAlpha(cor, 38));
    }

    /** Height, in rows, of a piece as it sits in the box. */
    private static int alturaForma(int tipo) {
        // Returns 0 for the empty type or any type outside the table.
        if (tipo <= 0 || tipo >= FORMAS.length || FORMAS[tipo] == null) return 0;
        int n = linhasDe(NASCIMENTO[tipo]);
        if (n == 0) return 0;
        // Span from the lowest to the highest occupied row: type 3's row mask 0b0110 gives 32 - 29
        // - 1 = 2.
        return 32 - Integer.numberOfLeadingZeros(n) - Integer.numberOfTrailingZeros(n);
    }

    /**
     * Draws a type's spawn shape centred across a strip of width w, with its top occupied row at
     * y, at the given cell size and alpha.
     */
    private static void miniatura(class_332 g, int x, int y, int w, int tipo, int cell, int alpha) {
        if (tipo <= 0 || tipo >= FORMAS.length || FORMAS[tipo] == null) return;
        int f = NASCIMENTO[tipo];   // spawn orientation
        int mc = colunasDe(f);
        if (mc == 0) return;
        // Width in columns from the first to the last occupied column.
        int mw = 32 - Integer.numberOfLeadingZeros(mc) - Integer.numberOfTrailingZeros(mc);
        // Shifts left by the empty leading columns so that the occupied span is centred. Example
        // for type 3, cell 6, w 100: mc = 0b0111, the span is 3, so mx = x + (100 - 18) / 2 = x +
        // 41.
        int mx = x + (w - mw * cell) / 2 - Integer.numberOfTrailingZeros(mc) * cell;
        // Shifts up by the empty leading rows; type 3's first occupied row is row 1, so its box
        // starts one cell above y.
        int my = y - Integer.numberOfTrailingZeros(linhasDe(f)) * cell;
        int cor = withAlpha(PALETA[tipo], alpha);
        for (int m = f; m != 0; m &= m - 1) {
            int bit = Integer.numberOfTrailingZeros(m);
            blocoCheio(g, mx + (bit & 0b11) * cell, my + (bit >>> 2) * cell, cell - 1, cor);
        }
    }

    // ----------------------------------------------------------- glyphs

    private static void triangle(class_332 g, int cx, int cy, int s, int dir, int cor) {
        // dir 2 points down, dir 0 points left, and any other value points right. s is the
        // half-height of the sideways arrows and the row count of the downward one.
        for (int i = 0; i < s; i++) {
            if (dir == 2) g.method_25294(cx - s + i, cy - s / 2 + i, cx + s - i, cy - s / 2 + i + 1, cor);
            else if (dir == 0) g.method_25294(cx - s / 2 + i, cy - (i + 1), cx - s / 2 + i + 1, cy + (i + 1), cor);
            else g.method_25294(cx + s / 2 - i - 1, cy - (i + 1), cx + s / 2 - i, cy + (i + 1), cor);
        }
    }

    private static void rotateGlyph(class_332 g, int cx, int cy, int cor, int bg) {
        ring(g, cx, cy + 1, 7, 2, cor);                       // arc body
        g.method_25294(cx, cy - 8, cx + 10, cy + 1, bg);      // cut a gap in the ring
        triangle(g, cx + 6, cy - 4, 4, 1, cor);               // arrow head at the cut
    }

    private static void holdGlyph(class_332 g, int cx, int cy, int cor, int bg) {
        // A small box with a notch: reads as "stash this".
        g.method_25294(cx - 5, cy - 7, cx + 5, cy + 7, cor);
        // Cuts a triangle into the lower part of the box in the button's fill colour, narrowing
        // upward from the bottom edge.
        for (int i = 0; i < 5; i++) g.method_25294(cx - 5 + i, cy + 6 - i, cx + 5 - i, cy + 7 - i, bg);
    }

    private static void chevron(class_332 g, int cx, int cy, int cor) {
        // Two diagonal arms of 2-pixel squares meet at the left, forming a left-pointing chevron.
        for (int i = 0; i < 4; i++) {
            g.method_25294(cx + 2 - i, cy - 4 + i, cx + 4 - i, cy - 2 + i, cor);
            g.method_25294(cx + 2 - i, cy + 2 - i, cx + 4 - i, cy + 4 - i, cor);
        }
    }

    /**
     * Three bars: the middle one is tallest and at full colour, and the outer two are dimmer.
     */
    private static void podiumGlyph(class_332 g, int cx, int cy, int cor) {
        g.method_25294(cx - 7, cy + 1, cx - 3, cy + 6, withAlpha(cor, 170));
        g.method_25294(cx - 2, cy - 5, cx + 2, cy + 6, cor);
        g.method_25294(cx + 3, cy - 1, cx + 7, cy + 6, withAlpha(cor, 170));
    }

    // ------------------------------------------------------------- motion

    private boolean down(int id) { return botaoPreso == id; }

    /**
     * Keyboard press: render releases it after PRESS_MS.
     */
    private void press(int id) { press(id, false); }

    /**
     * Eases a button down and lets it spring back. {@code held} marks a
     * pointer press, which stays down until the mouse is released; other
     * presses let go on their own after {@link #PRESS_MS}.
     */
    private void press(int id, boolean held) {
        // A new press replaces any earlier one, and the replaced button gets no spring-back.
        botaoPreso = id;
        presoNoDedo = held;
        pressT.start();
    }

    private void release() {
        // With no button down there is nothing to spring back, so an earlier spring keeps running.
        if (botaoPreso < 0) return;
        botaoSolto = botaoPreso;
        releaseT.start();
        botaoPreso = -1;
    }

    private float btnScale(int id) {
        if (Motion.reduced()) return 1;
        // A pressed button eases from 1 to 0.94 over PRESS_MS. The last released one springs from
        // 0.94 back to 1 over SPRING_MS, and every other button stays at 1.
        if (id == botaoPreso) return Motion.lerp(1f, 0.94f, pressT.t(PRESS_MS, Motion.OUT_CUBIC));
        if (id == botaoSolto && releaseT.running(SPRING_MS)) return Motion.lerp(0.94f, 1f, releaseT.t(SPRING_MS, Motion.SPRING));
        return 1;
    }

    /**
     * Battery saver turns off the trail, lock pop, clear flash and banners, and freezes the
     * title-card pieces.
     */
    private static boolean anim() { return !ClientPrefs.batterySaver(); }

    // -------------------------------------------------------------- input

    @Override
    public boolean mouseClicked(AppContext ctx, double mx, double my, int botao) {
        // The same layout call as render, so hit areas follow the card-button count of the current
        // state.
        Geo a = geo(ctx.layout(), corDeDestaque(ctx.theme()), botoesDoCartao());

        // While the ranking sheet is up, only its Back link reacts and other clicks are swallowed.
        if (rankAberto) {
            if (a.sheetBack().has(mx, my)) openRanking(false);
            return true;
        }
        // The ranking button is checked before anything else on the screen, and it pauses a live
        // game as it opens.
        if (a.rank().has(mx, my)) {
            press(BTN_RANK, true);
            openRanking(true);
            emJogo = false;
            return true;
        }
        // The pause button exists only once a game has started. On the game-over card it gives
        // press feedback and nothing else.
        if (jaJogou && a.pause().has(mx, my)) {
            press(BTN_PAUSE, true);
            if (perdeu) return true;
            if (emJogo) emJogo = false;
            else if (jaJogou) emJogo = true;
            else novaPartida();
            return true;
        }

        // A card is up: clicks outside its buttons are consumed, and while travaCartao runs all
        // clicks are.
        if (!emJogo) {
            if (travaCartao > 0) return true;
            if (a.ovA().has(mx, my)) {
                press(BTN_OV_A, true);
                // Game over: submit, then start over. Pause card: resume. Title card: start the
                // first game.
                if (perdeu) reiniciar(ctx); else if (jaJogou) emJogo = true; else novaPartida();
                return true;
            }
            if (a.ovB().has(mx, my)) {
                press(BTN_OV_B, true);
                // Game over: submit, then show the ranking. Pause card: restart without submitting
                // the paused run. Title card: nothing.
                if (perdeu) { enviarPontos(ctx); openRanking(true); }   // submit opens the ranking it feeds
                else if (jaJogou) novaPartida();                        // restart
                return true;
            }
            // Exit exists only on the pause card.
            if (jaJogou && !perdeu && a.ovC().has(mx, my)) {
                press(BTN_OV_C, true);
                ctx.screen().openApp(-1);
                return true;
            }
            return true;
        }

        // Controls are checked in ID order and the first hit wins; a click between controls does
        // nothing but is still consumed.
        for (int i = 0; i < 6; i++) {
            if (!a.ctrl(i).has(mx, my)) continue;
            press(i, true);
            switch (i) {
                case BTN_LEFT -> deslocar(-1);
                case BTN_RIGHT -> deslocar(1);
                case BTN_ROTATE -> girar();
                case BTN_SOFT -> descer(false);
                case BTN_HARD -> despencar();
                default -> guardar();
            }
            return true;
        }
        return true;
    }

    @Override
    public boolean mouseReleased(AppContext ctx, double mx, double my, int botao) {
        // Any mouse release ends the held press, wherever the pointer is, and the release is
        // reported as not handled.
        release();
        return false;
    }

    /**
     * Closing the sheet only clears the flag; rankT is restarted on the next opening.
     */
    private void openRanking(boolean open) {
        rankAberto = open;
        if (open) rankT.start();
    }

    /**
     * Keys the game uses. While a card or the ranking is up they are consumed, so they have no
     * other effect.
     */
    private static boolean teclaDeJogo(int k) {
        return switch (k) {
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_S,
                 GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN,
                 GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_H, GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_V,
                 GLFW.GLFW_KEY_P, GLFW.GLFW_KEY_R, GLFW.GLFW_KEY_TAB,
                 GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_LEFT_SHIFT -> true;
            default -> false;
        };
    }

    @Override
    public boolean keyPressed(AppContext ctx, int key, int scancode, int mods) {
        if (key == GLFW.GLFW_KEY_TAB) {   // ranking is reachable from anywhere in the app
            openRanking(!rankAberto);
            // Opening the ranking pauses a live game, and closing it leaves the game paused.
            if (rankAberto) emJogo = false;
            return true;
        }
        if (rankAberto) {
            // Game keys close the ranking and are consumed; other keys pass through.
            boolean fecha = teclaDeJogo(key);
            if (fecha) openRanking(false);
            return fecha;
        }
        if (!emJogo) {
            // Enter and Space act like the card's first button, just as a click on ovA would.
            boolean acao = key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE;
            // While travaCartao runs, these keys fall through to the next return and are
            // swallowed.
            if (travaCartao <= 0 && acao) {
                press(BTN_OV_A);
                if (perdeu) reiniciar(ctx);
                else if (jaJogou) emJogo = true;
                else novaPartida();
                return true;
            }
            return teclaDeJogo(key);   // swallow the other game keys while a card is up
        }
        // Each action also presses its on-screen button for feedback, even though the key has
        // already acted.
        switch (key) {
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> { press(BTN_LEFT); deslocar(-1); }
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> { press(BTN_RIGHT); deslocar(1); }
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_R -> { press(BTN_ROTATE); girar(); }
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_V -> { press(BTN_SOFT); descer(false); }
            case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_H -> { press(BTN_HARD); despencar(); }
            case GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_LEFT_SHIFT -> { press(BTN_HOLD); guardar(); }
            // P only pauses; Resume or Enter on the pause card continues the game.
            case GLFW.GLFW_KEY_P -> emJogo = false;
            default -> { return teclaDeJogo(key); }
        }
        return true;
    }

    /**
     * Reached only from the game-over card. enviarPontos skips a run already submitted, so Submit
     * followed by Play again sends the score once.
     */
    private void reiniciar(AppContext ctx) {
        enviarPontos(ctx);
        novaPartida();
    }

    // ------------------------------------------------------------- logic

    private void novaPartida() {
        // Resets the board, score, level, flags and hold for a fresh run.
        Arrays.fill(grade, 0);
        pontos = 0;
        linhasFeitas = 0;
        nivel = 1;
        relogio = 0;
        perdeu = false;
        enviado = false;
        emJogo = true;
        jaJogou = true;
        tipoGuardado = 0;
        guardaGasta = false;
        // Drop any motion from a previous run so the board starts clean.
        clearT.stop();
        trailT.stop();
        toastT.stop();
        lockT.stop();
        // Emptying the queue discards pieces left over from the last run; sacoIni can stay where
        // it is because the buffer is a ring.
        sacoQtd = 0;
        // Seeds the next-piece slot so that nascerPeca can move it into play and pull another
        // behind it.
        tipoNaFila = puxarDoSaco();
        nascerPeca();
    }

    /** Seven-bag: each set of seven contains every piece once. */
    private void encherSaco() {
        int[] lote = {1, 2, 3, 4, 5, 6, 7};
        // Swaps slot i - 1 with a uniformly chosen slot in 0..i - 1, which gives every order of
        // the seven types equal odds.
        for (int i = lote.length; i > 1; i--) {   // Fisher-Yates
            int j = sorteio.nextInt(i), t = lote[i - 1];
            lote[i - 1] = lote[j];
            lote[j] = t;
        }
        for (int tipo : lote) {
            // Appends after the last queued slot, wrapping with & 15.
            saco[(sacoIni + sacoQtd) & 15] = tipo;
            sacoQtd++;
        }
    }

    private int puxarDoSaco() {
        if (sacoQtd == 0) encherSaco();
        int t = saco[sacoIni];
        // Advances the head around the ring.
        sacoIni = (sacoIni + 1) & 15;
        sacoQtd--;
        return t;
    }

    /**
     * Looks adiante pieces past the head without removing them, adding whole shuffled sets until
     * enough are queued.
     */
    private int espiarSaco(int adiante) {
        while (sacoQtd <= adiante) encherSaco();
        return saco[(sacoIni + adiante) & 15];
    }

    private void nascerPeca() {
        // Normally takes the queued next piece; the bag is pulled from directly only when none is
        // queued.
        tipoAtual = tipoNaFila != 0 ? tipoNaFila : puxarDoSaco();
        tipoNaFila = puxarDoSaco();
        giro = 0;
        colPeca = 3;
        linPeca = 0;
        guardaGasta = false;
        colarVisual();
        // A spawn that overlaps locked blocks ends the game at once, leaving that piece as
        // tipoAtual for the game-over card.
        if (!cabe(colPeca, linPeca, giro)) encerrar();
    }

    /**
     * Puts both eased coordinates straight onto the logical cell and stops any rotation pop, so a
     * new piece does not glide from where the last one was.
     */
    private void colarVisual() {
        visX.snap(colPeca);
        visY.snap(linPeca);
        rotPop.stop();
    }

    private void encerrar() {
        perdeu = true;
        emJogo = false;
        // Blocks the card's buttons and Enter or Space for 12 ticks after the loss.
        travaCartao = 12;
    }

    private void deslocar(int dir) {
        if (!emJogo || perdeu) return;
        // A blocked move is ignored without feedback.
        if (!cabe(colPeca + dir, linPeca, giro)) return;
        colPeca += dir;
        // The logical column changes at once, and the eased visual follows over PIECE_MS.
        visX.duration(PIECE_MS).easing(Motion.OUT_CUBIC).set(colPeca);
    }

    private void girar() {
        if (!emJogo || perdeu) return;
        // Type 2 has a single orientation, so novo equals giro and only the pop is visible.
        int novo = (giro + 1) % FORMAS[tipoAtual].length;
        // Try the turn in place, then nudged one and two columns to either side.
        for (int passo : NUDGE) {
            // Kicks are tried in NUDGE order and the first one that fits is kept. If none fits,
            // the piece keeps its rotation and column.
            if (!cabe(colPeca + passo, linPeca, novo)) continue;
            colPeca += passo;
            giro = novo;
            visX.duration(PIECE_MS).easing(Motion.OUT_CUBIC).set(colPeca);
            rotPop.start();
            return;
        }
    }

    private static final int[] NUDGE = {0, -1, 1, -2, 2};

    /**
     * pelaGravidade is true only when tick() calls this method; key and button soft drops pass
     * false.
     */
    private void descer(boolean pelaGravidade) {
        if (!emJogo || perdeu) return;
        // There is no lock delay: once the row below is blocked, the next gravity step or soft
        // drop locks the piece.
        if (!cabe(colPeca, linPeca + 1, giro)) {
            fixarPeca();
            return;
        }
        linPeca++;
        // Every row gained through descer scores one point, gravity steps included.
        pontos++;
        // Gravity eases linearly over the fall interval times 50 ms, with a minimum of 90 ms; 18
        // ticks at level 1 give 900 ms. Soft drops use the quick PIECE_MS ease.
        visY.duration(pelaGravidade ? Math.max(90, intervaloQueda() * 50L) : PIECE_MS)
                .easing(pelaGravidade ? Motion.LINEAR : Motion.OUT_CUBIC).set(linPeca);
    }

    private void despencar() {
        if (!emJogo || perdeu) return;
        int de = linPeca;
        while (cabe(colPeca, linPeca + 1, giro)) linPeca++;
        // Rows fallen. Each one scores two points, and the piece then locks at once.
        int caiu = linPeca - de;
        if (caiu > 0 && anim()) {   // leave a trail of the descent for a few frames
            rastroForma = formaDe(tipoAtual, giro);
            rastroCol = colPeca;
            // The trail covers at most the eight rows above the landing row and reaches down to
            // the bottom of the 4x4 box.
            rastroDe = Math.max(de, linPeca - 8);
            rastroAte = linPeca + 3;
            rastroCor = PALETA[tipoAtual];
            trailT.start();
        }
        pontos += caiu * 2;
        fixarPeca();
    }

    /**
     * Swaps the live piece with the hold slot, at most once per spawned piece.
     */
    private void guardar() {
        if (!emJogo || perdeu || guardaGasta) return;
        int trocado = tipoGuardado;
        tipoGuardado = tipoAtual;
        guardaGasta = true;
        // First hold: the current piece goes into the hold slot and the next piece spawns.
        // nascerPeca clears guardaGasta, so it has to be set again afterwards.
        if (trocado == 0) {
            nascerPeca();
            guardaGasta = true;
        } else {
            // The piece taken from hold restarts at column 3, row 0, rotation 0, wherever the
            // stored piece was.
            tipoAtual = trocado;
            giro = 0;
            colPeca = 3;
            linPeca = 0;
            colarVisual();
            if (!cabe(colPeca, linPeca, giro)) encerrar();
        }
    }

    private int alturaDePouso() {
        // Steps down one row at a time until the next row would not fit, as despencar does, but
        // without moving the piece.
        int y = linPeca;
        while (cabe(colPeca, y + 1, giro)) y++;
        return y;
    }

    /**
     * Tests a candidate position and rotation of the current type against the walls, the floor and
     * the locked cells.
     */
    private boolean cabe(int x, int y, int rot) {
        // With no live piece nothing fits, so moves are refused before the first spawn.
        if (tipoAtual <= 0) return false;
        for (int m = formaDe(tipoAtual, rot); m != 0; m &= m - 1) {
            int bit = Integer.numberOfTrailingZeros(m);
            int col = x + (bit & 0b11), row = y + (bit >>> 2);
            // Side walls and the floor block. Rows above the top (negative) are allowed and skip
            // the board lookup.
            if (col < 0 || col >= COLUNAS || row >= LINHAS) return false;
            if (row >= 0 && grade[row * COLUNAS + col] != 0) return false;
        }
        return true;
    }

    /**
     * Writes the live piece into the grid as its type, records the lock pop, clears rows and
     * spawns the next piece.
     */
    private void fixarPeca() {
        int f = formaDe(tipoAtual, giro);
        for (int m = f; m != 0; m &= m - 1) {
            int bit = Integer.numberOfTrailingZeros(m);
            int col = colPeca + (bit & 0b11), row = linPeca + (bit >>> 2);
            // Cells above the top are dropped silently; the game ends only when the next spawn
            // does not fit.
            if (row >= 0 && row < LINHAS && col >= 0 && col < COLUNAS)
                grade[row * COLUNAS + col] = tipoAtual;
        }
        if (anim()) {   // remember the settled piece for the lock pop
            fixadoForma = f; fixadoCol = colPeca; fixadoLin = linPeca; fixadoCor = PALETA[tipoAtual];
            lockT.start();
        }
        // Rows must be cleared before the next spawn, so that its fit test runs against the
        // collapsed board.
        varrerLinhas();
        nascerPeca();
    }

    private boolean linhaCompleta(int linha) {
        int base = linha * COLUNAS;
        // A row is full only when all ten cells are non-zero.
        for (int col = 0; col < COLUNAS; col++) if (grade[base + col] == 0) return false;
        return true;
    }

    /** Clears full rows (tracked so the fade-out can animate), then pays out and levels up. */
    private void varrerLinhas() {
        qtdCheias = 0;
        int mascara = 0, quantas = 0;
        for (int r = 0; r < LINHAS; r++) {
            if (linhaCompleta(r)) {
                mascara |= 1 << r;
                quantas++;
                // The flash list has four slots; a full row beyond that is still counted and
                // cleared, just not flashed.
                if (qtdCheias < linhasCheias.length) linhasCheias[qtdCheias++] = r;
            }
        }
        if (quantas == 0) return;
        // Each live row falls by the number of cleared rows beneath it; this is its cascade offset.
        Arrays.fill(descida, 0);
        // Compacts from the bottom up: escrita is the next row to fill and caiu counts the cleared
        // rows seen so far. Example: with rows 17 and 19 full, row 18 moves to 19 with descida 1,
        // and rows 16 and above move down two with descida 2.
        int escrita = LINHAS - 1, caiu = 0;
        for (int r = LINHAS - 1; r >= 0; r--) {
            if (((mascara >>> r) & 1) != 0) caiu++;
            else {
                // Rows below the lowest cleared row stay in place and skip the copy.
                if (escrita != r) System.arraycopy(grade, r * COLUNAS, grade, escrita * COLUNAS, COLUNAS);
                descida[escrita--] = caiu;   // only live rows move, by how many cleared rows lie beneath
            }
        }
        // The top caiu rows are emptied; their descida values are set, but no blocks remain there
        // to draw.
        while (escrita >= 0) { Arrays.fill(grade, escrita * COLUNAS, escrita * COLUNAS + COLUNAS, 0); descida[escrita--] = caiu; }
        linhasFeitas += quantas;

        if (anim()) clearT.start();   // rows white-flash, then fall into place
        // Pays at the level in force before this clear; for example, a four-row clear at level 2
        // earns 800 * 2 = 1600.
        pontos += PREMIO[Math.min(4, quantas)] * nivel;
        // The level comes from the total lines: 19 lines is level 2 and 20 lines is level 3.
        int novoNivel = 1 + linhasFeitas / 10;
        if (quantas >= 4) avisar("Tetris!");
        // If a four-row clear also raises the level, the level banner replaces the "Tetris!" one.
        if (novoNivel > nivel) { nivel = novoNivel; avisar("Level " + novoNivel + "!"); }
    }

    private void avisar(String texto) {
        // With battery saver on, no banner is set at all.
        if (!anim()) return;
        toast = texto;
        toastT.start();
    }

    private void enviarPontos(AppContext ctx) {
        // Only a positive score is sent, together with the owner ID and the lines cleared, and at
        // most once per run.
        if (pontos > 0 && !enviado) DeviceClient.registrarPartidaDeTetris(ctx.ownerId(), pontos, linhasFeitas);
        // Set even when nothing was sent, so a zero-point run is never sent later in the same run.
        enviado = true;
        // Submitting also ends live play.
        emJogo = false;
    }

    // -------------------------------------------------------------- colours

    private static int deslocarCanais(int c, int delta) {
        // Adds delta to each colour channel, clamps it to 0..255 and keeps the alpha. Example:
        // darkening 0xFF4CC9F0 by 78 gives red 0, green 123 and blue 162.
        int r = Math.min(255, Math.max(0, ((c >> 16) & 0xFF) + delta));
        int gr = Math.min(255, Math.max(0, ((c >> 8) & 0xFF) + delta));
        int b = Math.min(255, Math.max(0, (c & 0xFF) + delta));
        return (c & 0xFF000000) | (r << 16) | (gr << 8) | b;
    }

    private static int clarear(int c, int q) { return deslocarCanais(c, q); }

    private static int escurecer(int c, int q) { return deslocarCanais(c, -q); }

    /**
     * Linear per-channel mix from a (t = 0) to b (t = 1), truncating toward zero; the result is
     * always opaque. Example: black to white at t = 0.3 gives 76 in each channel.
     */
    private static int misturar(int a, int b, float t) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int r = (int) (ar + (br - ar) * t), gr = (int) (ag + (bg - ag) * t), bl = (int) (ab + (bb - ab) * t);
        return 0xFF000000 | (r << 16) | (gr << 8) | bl;
    }
}
