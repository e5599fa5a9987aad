package fab.celular.gui.apps;

import fab.celular.client.DeviceClient;
import fab.celular.data.Numbers;
import fab.celular.data.paint.PaintCanvas;
import fab.celular.gui.AppContext;
import fab.celular.gui.ColorPalette;
import fab.celular.gui.DeviceLayout;
import fab.celular.gui.DeviceTheme;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;
import fab.celular.gui.apps.paint.BrushEngine;
import fab.celular.gui.apps.paint.BrushKind;
import fab.celular.gui.apps.paint.LayerStack;
import fab.celular.gui.apps.paint.PaintLayer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/**
 * Paint: a 64x64 canvas built from a {@link LayerStack}, drawn with the tips of a
 * {@link BrushEngine}, with a 1x/2x/4x zoomed view that pans in whole-pixel steps.
 * The on-screen canvas rect is reported through {@link #canvasRect()}.
 */
public final class PaintApp extends AppScreen {

    private static final int PX_COLS = 64;
    private static final int PX_ROWS = 64;
    private static final int PX_TOTAL = 4096;

    /** The tool the primary gesture drives — distinct from the BRUSH TIP in use. */
    public enum Tool { BRUSH, ERASER, BUCKET, EYEDROPPER }

    private static final int[] SIZE_STOPS = { 1, 2, 4, 8, 12, 16 };

    private static final int HISTORY_MAX = 20;

    /** One slot of the tool dock; {@code kind} is only meaningful for BRUSH. */
    private record ToolDef(String label, Tool tool, BrushKind kind) {}

    private static final ToolDef[] TOOLS = {
        new ToolDef("Pencil",       Tool.BRUSH,       BrushKind.PENCIL),
        new ToolDef("Airbrush",     Tool.BRUSH,       BrushKind.AIRBRUSH),
        new ToolDef("Marker",       Tool.BRUSH,       BrushKind.MARKER),
        new ToolDef("Calligraphy",  Tool.BRUSH,       BrushKind.CALLIGRAPHY),
        new ToolDef("Dither",       Tool.BRUSH,       BrushKind.DITHER),
        new ToolDef("Pixel",        Tool.BRUSH,       BrushKind.PIXEL),
        new ToolDef("Eraser",       Tool.ERASER,      BrushKind.ERASER),
        new ToolDef("Bucket",       Tool.BUCKET,      null),
        new ToolDef("Eyedropper",   Tool.EYEDROPPER,  null),
    };

    // One monochrome glyph per tool, positionally aligned with TOOLS; drawn with a TINT.
    private static net.minecraft.class_2960 pinturaIcon(String nome) {
        return net.minecraft.class_2960.method_60655("celular", "textures/gui/pintura/" + nome + ".png");
    }

    private static final net.minecraft.class_2960[] TOOL_ICONS = {
        pinturaIcon("pencil"), pinturaIcon("airbrush"), pinturaIcon("marker"),
        pinturaIcon("calligraphy"), pinturaIcon("dither"), pinturaIcon("pixel"),
        pinturaIcon("eraser"), pinturaIcon("bucket"), pinturaIcon("dropper")
    };

    // Header action icons (Undo / Redo / Layers / More).
    private static final net.minecraft.class_2960[] HEADER_ICONS = {
        pinturaIcon("undo"), pinturaIcon("redo"), pinturaIcon("layers"), SocialIcons.MORE
    };

    private static final int SLOTS = TOOLS.length + 1; // tools + the detached ink slot

    private static final String[] MORE_LABELS = {
        "Save drawing", "Save to Gallery", "Post to Social", "Send in Messages", "Make a map",
        "Flip horizontal", "Flip vertical", "Rotate 90\u00b0", "Invert colors",
        "Clear layer", "New drawing"
    };

    private static final String[] MORE_SECTIONS = {
        "SHARE", null, null, null, null, "TRANSFORM", null, null, null, "LAYER", null
    };

    // Durations (ms) for motion.
    private static final long SHEET_MS = 300;
    private static final long TOOL_MS  = 180;
    private static final long SIZE_MS  = 140;
    private static final long POP_MS   = 240;
    private static final long PRESS_MS = 90;
    private static final long OPEN_MS  = 200;

    private enum Sheet { NONE, COLOR, LAYERS, MORE }

    private enum DragTarget { NONE, CANVAS, SIZE, SV, HUE, FLOW, LAYER_OPACITY }

    // ------------------------------------------------------------------ state

    private LayerStack stack = new LayerStack();

    /** Active ink, opaque ARGB. */
    private int inkArgb = 0xFF202830;

    /** The previous ink, restored by a swap. */
    private int inkPrev = 0xFFFFFFFF;

    /** The picker's colour as HSV, kept alongside {@link #inkArgb} so the knobs
     *  keep their place while dragging. */
    private float hsvHue = 0.58f;
    private float hsvSat = 0.28f;
    private float hsvVal = 0.19f;

    private Tool activeTool = Tool.BRUSH;
    private BrushKind activeKind = BrushKind.PENCIL;

    /** Tip radius in CANVAS pixels. */
    private int tipSize = 2;
    /** Tip opacity, 0..255. */
    private int tipFlow = 255;

    // ------------------------------------------------------------------ zoom & pan (display only, never saved)

    /** Zoom factor (the view shows {@code 64 / zoomStep} canvas pixels per side), and the
     *  canvas-pixel index that sits at the grid's top-left. Pan is clamped so the
     *  VISIBLE window never leaves the 64x64 canvas. */
    private int zoomStep = 1;
    private int panCol = 0;
    private int panRow = 0;

    private final Deque<LayerStack> past = new ArrayDeque<>();
    private final Deque<LayerStack> future = new ArrayDeque<>();
    private final LinkedHashSet<Integer> swatches = new LinkedHashSet<>();

    /** The saved drawing already loaded; guards against re-applying it. */
    private String seedCache = null;
    /** True until something has been painted; shows the drawing hint. */
    private boolean untouched = true;

    private Sheet sheet = Sheet.NONE;

    /** Canvas rect as last drawn, reported by {@link #canvasRect()}. */
    private int shotX = -1;
    private int shotY = -1;
    private int shotSide = 0;

    // ------------------------------------------------------------------ display texture

    /** The composite on screen, uploaded as a texture and DRAWN in one blit.
     *  Re-uploaded only while the pixels may have changed, so a still canvas costs nothing. */
    private net.minecraft.class_1043 telaTex;
    private net.minecraft.class_2960 telaId;
    private boolean telaSuja = true;
    private int telaXadrez;

    private final Motion.Timer sheetT = new Motion.Timer();
    /** Scroller for the layer panel. */
    private final Motion.Scroll layersScroll = new Motion.Scroll();
    private int layersScrollPx = 0; // captured each render

    // ---- motion ----

    private final Motion.Value toolV = new Motion.Value(0, TOOL_MS, Motion.OUT_CUBIC);
    private final Motion.Value sizeV = new Motion.Value(2, SIZE_MS, Motion.OUT_CUBIC);
    private final Motion.Timer colorPop = new Motion.Timer();
    private final Motion.Timer openT = new Motion.Timer();

    private int pressedBtn = -1;
    private boolean pressHeld;
    private final Motion.Timer pressT = new Motion.Timer();
    private int releasedBtn = -1;
    private final Motion.Timer releaseT = new Motion.Timer();

    // ---- gesture (set in input handlers) ----

    private int strokeCol = -1;   // previous canvas cell of the live stroke
    private int strokeRow = -1;
    private boolean strokeLive = false; // true while a stroke is allowed to extend

    private DragTarget grab = DragTarget.NONE;
    private int grabLayer = -1;   // layer whose opacity a drag is editing
    private int grabChannel = -1;
    private int grabX;
    private int grabW;
    private int grabY;
    private int grabH;

    private static final int SV_H = 132;
    private static final int HUE_W = 20;
    private static final int PROPS_Y = 44;
    private static final int PROPS_H = 76;
    private static final int ACTIONS_Y = 130;
    private static final int LAYER_ROW_H = 40;
    private static final int LAYER_ROW_STEP = 44;
    private static final String PREFIXO_REF = "img:";

    // ---- geometry ----------------------------------------------------

    public PaintApp() {
        super("Paint", 6);
    }

    /** Screen geometry for the current layout and zoom level. */
    private record Geo(int x, int y, int w, int h,
                       int gridX, int gridY, int cell, int cells,
                       int dockY, int sizeY, int sizeH) {
        int gridW() { return cell * cells; }

        // Card behind the canvas.
        int cardX() { return gridX - 8; }
        int cardY() { return gridY - 8; }
        int cardS() { return gridW() + 16; }

        // Bottom tool dock.
        int dockX() { return x + 8; }
        int dockW() { return w - 16; }
        int dockH() { return 44; }
        int slotD() { return 26; }
        int slotGap() { return 6; }

        /** Left edge of dock slot {@code i}, the run centred in the dock. */
        int slotX(int i) {
            // Example: 10 slots of 26 with 9 gaps of 6 makes a run of 314 px, which is centred in
            // dockW.
            int total = SLOTS * slotD() + (SLOTS - 1) * slotGap();
            return dockX() + (dockW() - total) / 2 + i * (slotD() + slotGap());
        }

        /** Vertical centre of the dock row. */
        int slotCy() { return dockY + dockH() / 2; }

        // Vertical size slider on the left.
        int sizeX() { return x + 8; }
        int sizeW() { return 24; }

        // Header button row: undo, redo, layers, actions.
        int actD() { return 24; }
        int actY() { return y + 10; }
        /** Left edge of header button {@code i}. 0 undo, 1 redo, 2 layers, 3 actions. */
        int actX(int i) {
            int right = x + w - 12;
            // Four 24 px buttons plus three 6 px gaps makes 114 px, ending 12 px from the right
            // edge.
            int total = 4 * actD() + 18;
            return right - total + i * (actD() + 6);
        }
    }

    private Geo geo(AppContext env) {
        DeviceLayout l = env.layout();
        int x = l.screenX;
        int y = l.screenY + 22;
        int w = l.screenW;
        int h = Math.max(160, l.navBarY - y);

        int dockY = y + h - 54;
        int gridAreaY = y + 52;
        int gridAreaH = Math.max(64, (dockY - 8) - gridAreaY);
        // cells is 64, 32 or 16 for zoom 1, 2 or 4.
        int cells = Math.max(1, PX_COLS / zoomStep);
        // geo() also clamps pan, so any render or click re-clamps after a layout change.
        clampPan(cells);
        // The grid renders only the visible WINDOW, drawn `cell` screen px to a canvas
        // pixel, so the on-screen span is cell * cells.
        int cell = Math.max(2, Math.min((w - 36) / cells, (gridAreaH - 16) / cells));
        int gridW = cell * cells;
        int gridX = x + (w - gridW) / 2;
        // Centring uses gridW for both axes because the grid is always square.
        int gridY = gridAreaY + (gridAreaH - gridW) / 2;

        int sizeH = Math.max(96, Math.min(184, gridAreaH - 40));
        int sizeY = gridAreaY + (gridAreaH - sizeH) / 2;

        return new Geo(x, y, w, h, gridX, gridY, cell, cells, dockY, sizeY, sizeH);
    }

    /** Is the point over the canvas grid? */
    private static boolean overCanvas(Geo g, double mx, double my) {
        return inside(mx, my, g.gridX(), g.gridY(), g.gridW(), g.gridW());
    }

    /** The full-canvas pixel under a point. May be out of range — callers
     *  guard with {@link #paintCell} / {@link #overCanvas}. */
    private int[] cellUnder(Geo g, double mx, double my) {
        // Casting to int truncates toward zero, so a point up to one cell left of the grid maps to
        // column panCol, not panCol-1. Callers check overCanvas first.
        int col = (int) ((mx - g.gridX()) / g.cell()) + panCol;
        int row = (int) ((my - g.gridY()) / g.cell()) + panRow;
        return new int[] { col, row };
    }

    /** Keep the visible window inside the canvas. */
    private void clampPan(int visiveis) {
        // Example: at 4x there are 16 visible cells, so pan ranges over 0..48. Both axes share one
        // max because the canvas is square.
        int max = Math.max(0, PX_COLS - visiveis);
        panCol = Math.min(max, Math.max(0, panCol));
        panRow = Math.min(max, Math.max(0, panRow));
    }

    /** Back to the whole canvas. Pan is meaningless at 1x, so it clears too. */
    private void resetView() {
        zoomStep = 1;
        panCol = 0;
        panRow = 0;
    }

    /** Step zoom: 1x -> 2x -> 4x -> 1x. */
    private void cycleZoom() {
        zoomStep = zoomStep >= 4 ? 1 : zoomStep * 2;
        clampPan(PX_COLS / zoomStep);
    }

    /** Pan the view by {@code dCol} / {@code dRow} steps of a quarter of the visible window. */
    private void pan(int dCol, int dRow) {
        int visiveis = PX_COLS / zoomStep;
        // The step is a quarter of the window. Example: 4x gives 16/4, which is 4 pixels. At 1x
        // the clamp pins pan to 0.
        int passo = Math.max(1, visiveis / 4);
        panCol += dCol * passo;
        panRow += dRow * passo;
        clampPan(visiveis);
    }

    /** Zoom AROUND the pixel under {@code (mx,my)}. */
    private void zoomAt(AppContext env, double mx, double my, int novoZoom) {
        Geo g = geo(env);
        int[] alvo = cellUnder(g, mx, my);
        zoomStep = novoZoom;
        int visiveis = PX_COLS / zoomStep;
        // Pan is centred on the target pixel and then clamped. Near edges the pixel no longer sits
        // mid-view.
        panCol = alvo[0] - visiveis / 2;
        panRow = alvo[1] - visiveis / 2;
        clampPan(visiveis);
    }

    // ------------------------------------------------------------------ open / close

    @Override
    public void onOpen(AppContext env) {
        loadSeed(env);
        openT.start();
        release();
    }

    @Override
    public void onClose() {
        sheet = Sheet.NONE;
        sheetT.stop();
        endDrag();
        release();
        liberarTela();
    }

    /** Free the display texture. It is re-created by the first render if the app opens again. */
    private void liberarTela() {
        if (telaId != null) {
            try { net.minecraft.class_310.method_1551().method_1531().method_4615(telaId); }
            catch (Throwable ignored) {}
        }
        telaId = null;
        telaTex = null;
        telaSuja = true; // forces a rebuild when the app re-opens
    }

    // ------------------------------------------------------------------ render

    @Override
    public void render(AppContext env, int hoverX, int hoverY, float partialTick) {
        class_332 g = env.graphics();
        DeviceTheme t = env.theme();
        Geo geo = geo(env);

        shotX = geo.gridX();
        shotY = geo.gridY();
        shotSide = geo.gridW();

        // A tap is instantaneous from input's point of view; give the button time to read.
        if (pressedBtn >= 0 && !pressHeld && pressT.elapsedMs() > PRESS_MS) release();
        // The animated size follows tipSize every frame, so a slider drag or key change glides the
        // thumb.
        sizeV.set(tipSize);

        g.method_25294(geo.x(), geo.y(), geo.x() + geo.w(), geo.y() + geo.h(), v2Bg(t));

        renderHeader(env, geo, hoverX, hoverY);
        renderCanvas(env, geo, hoverX, hoverY);
        renderSizeSlider(env, geo);
        renderDock(env, geo, hoverX, hoverY);

        if (sheet != Sheet.NONE) renderSheet(env, geo, hoverX, hoverY);
    }

    // ---- header: title, a status line and the action buttons.

    private void renderHeader(AppContext env, Geo geo, int hoverX, int hoverY) {
        class_332 g = env.graphics();
        DeviceTheme t = env.theme();

        drawScaled(g, Fonts.bold(), "Paint", geo.x() + 16, geo.y() + 12, 1.6f, t.onSurface);

        String sub = toolName() + " \u00b7 " + tipSize + " px"
                + " \u00b7 layer " + (stack.activeIndex() + 1) + "/" + stack.size();
        draw(env, fit(env, sub, geo.w() - 140), geo.x() + 16, geo.y() + 30, v2Muted(t));

        headerBtn(env, geo, 0, !past.isEmpty(), false, hoverX, hoverY); // undo
        headerBtn(env, geo, 1, !future.isEmpty(), false, hoverX, hoverY); // redo
        headerBtn(env, geo, 2, true, sheet == Sheet.LAYERS, hoverX, hoverY); // layers
        headerBtn(env, geo, 3, true, sheet == Sheet.MORE, hoverX, hoverY);   // more
    }

    /** One header button — a filled circle with a tinted icon. */
    private void headerBtn(AppContext env, Geo geo, int btn, boolean enabled,
                           boolean active, int hoverX, int hoverY) {
        class_332 g = env.graphics();
        DeviceTheme t = env.theme();
        int accent = corDeDestaque(t);
        int d = geo.actD();
        int cx = geo.actX(btn) + d / 2;
        int cy = geo.actY() + d / 2;
        boolean hover = enabled && !active && inside(hoverX, hoverY, cx - 18, cy - 18, 36, 36);

        // push and pop wrap the scale so it affects only this button.
        g.method_51448().method_22903();
        Motion.scaleAround(g, cx, cy, btnScale(btn));

        fillCircle(g, cx, cy, d / 2, active ? accent : hover ? v2Card(t) : v2High(t));

        int fg = active ? v2OnAccent(accent) : enabled ? t.onSurface : withAlpha(v2Muted(t), 80);
        int ico = 14;
        SocialIcons.blitTinted(g, HEADER_ICONS[btn], cx - ico / 2, cy - ico / 2, ico, ico, fg);

        g.method_51448().method_22909();
    }

    // ---- press feedback ---------------------------------------------

    /** Squish the button, let go, hold until it bounces back. */
    private void press(int id, boolean held) {
        pressedBtn = id;
        pressHeld = held;
        pressT.start();
    }

    private void release() {
        if (pressedBtn < 0) return;
        releasedBtn = pressedBtn;
        releaseT.start();
        pressedBtn = -1;
    }

    private float btnScale(int id) {
        if (Motion.reduced()) return 1f;
        if (id == pressedBtn) return Motion.lerp(1f, 0.94f, pressT.t(PRESS_MS, Motion.OUT_CUBIC));
        if (id == releasedBtn && releaseT.running(POP_MS)) {
            return Motion.lerp(0.94f, 1f, releaseT.t(POP_MS, Motion.SPRING));
        }
        return 1f;
    }

    // ---- canvas: drawn on its own card.

    private void renderCanvas(AppContext env, Geo geo, int hoverX, int hoverY) {
        class_332 g = env.graphics();
        DeviceTheme t = env.theme();

        int cardX = geo.cardX();
        int cardY = geo.cardY();
        int cardS = geo.cardS();

        // The canvas card scales in from 0.97 when the app opens.
        float zoomIn = Motion.lerp(0.97f, 1f, openT.t(OPEN_MS, Motion.OUT_CUBIC));
        boolean zooming = zoomIn < 0.999f;
        if (zooming) {
            g.method_51448().method_22903();
            Motion.scaleAround(g, cardX + cardS / 2f, cardY + cardS / 2f, zoomIn);
        }

        // A soft shadow under the card, then the card.
        tintPanel(g, cardX - 2, cardY + 5, cardS + 4, cardS, 16,
                t.dark ? 0x59000000 : 0x24000000);
        roundedPanel(g, cardX, cardY, cardS, cardS, 14, t.dark ? v2Card(t) : 0xFFE2E7EF, 0);

        int cell = geo.cell();
        int cells = geo.cells();
        int gx = geo.gridX();
        int gy = geo.gridY();

        int checkA = t.dark ? 0xFF262D3D : 0xFFE4E9F1;
        int checkB = t.dark ? 0xFF1E2431 : 0xFFF6F8FC;

        // Only the visible WINDOW of the canvas is drawn.
        int rowIni = Math.max(0, panRow);
        int colIni = Math.max(0, panCol);

        int rowEnd = Math.min(PX_ROWS, panRow + cells);
        int colEnd = Math.min(PX_COLS, panCol + cells);

        // ONE blit: the canvas composited over the checkerboard, uploaded on change.
        net.minecraft.class_2960 tela = telaTextura(checkA, checkB);
        if (tela != null) {
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            // The source region starts at the pan offset in texture pixels on a 64x64 texture.
            // Only the visible window is scaled up by cell.
            g.method_25293(tela, gx, gy,
                    (colEnd - colIni) * cell, (rowEnd - rowIni) * cell,
                    (float) colIni, (float) rowIni,
                    colEnd - colIni, rowEnd - rowIni, PX_COLS, PX_ROWS);
        }

        if (untouched && sheet == Sheet.NONE) {
            textoEscaladoNoCentro(g, Fonts.bold(), "Tap and drag to draw",
                    cardX + cardS / 2, cardY + cardS / 2 - 4, 1f, 0xFF9AA3B2);
        }

        // Zoom chip, shown only while zoomed; tapping it resets the view.
        if (zoomStep > 1) {
            pill(g, cardX + cardS - 44, cardY + 8, 36, 18, 0xB3000000);
            drawCentered(env, zoomStep + "\u00d7", cardX + cardS - 44, cardY + 13, 36, 0xFFFFFFFF);
        }

        PaintLayer active = stack.active();
        String aviso = !active.visible ? "Layer hidden" : active.locked ? "Layer locked" : null;
        if (aviso != null) {
            int lw = env.font().method_1727(aviso) + 20;
            pill(g, cardX + (cardS - lw) / 2, cardY + cardS - 30, lw, 20, 0xFFFF5A5F);
            drawCentered(env, aviso, cardX + (cardS - lw) / 2, cardY + cardS - 24, lw, 0xFFFFFFFF);
        }

        // Reticle: shows the disc a stroke will paint. Bucket and eyedropper show a
        // small fixed ring instead.
        if (sheet == Sheet.NONE && grab != DragTarget.SIZE
                && hoverX >= gx && hoverX < gx + geo.gridW() && hoverY >= gy && hoverY < gy + geo.gridW()) {
            int r = switch (activeTool) {
                case BUCKET, EYEDROPPER -> 5;
                default -> Math.max(3, Math.round(previewRadius() * cell));
            };
            ring(g, hoverX, hoverY, r + 1, 1, 0x66000000);
            ring(g, hoverX, hoverY, r, 1, 0xCCFFFFFF);
        }

        if (zooming) g.method_51448().method_22909();
    }

    /** The composite over the checkerboard, as a texture, rebuilt only when
     *  something changed. Null when the texture has no image. */
    private net.minecraft.class_2960 telaTextura(int checkA, int checkB) {
        // The cached texture is reused only when it is clean and the checker colour is unchanged.
        // A theme switch changes checkA and forces a rebuild.
        if (telaId != null && !telaSuja && telaXadrez == checkA) return telaId;
        if (telaTex == null) {
            telaTex = new net.minecraft.class_1043(PX_COLS, PX_ROWS, true);
            telaId = net.minecraft.class_310.method_1551().method_1531()
                    .method_4617("celular_tela", telaTex);
        }
        net.minecraft.class_1011 img = telaTex.method_4525();
        // With no backing image this returns null and the canvas is skipped for the frame.
        // telaSuja stays true, so the next frame retries.
        if (img == null) return null;
        int[] flat = stack.composite();
        for (int i = 0; i < PX_TOTAL; i++) {
            int col = i % PX_COLS;
            int row = i / PX_COLS;
            // 4x4-pixel checker tiles.
            int fundo = (((row >> 2) + (col >> 2)) & 1) == 0 ? checkA : checkB;
            // The composite is ARGB, while the texture's pixel writer is fed channel-swapped
            // values, hence swapRedBlue.
            img.method_4305(col, row, swapRedBlue(sobre(flat[i], fundo)));
        }
        telaTex.method_4524();
        telaSuja = false;
        telaXadrez = checkA;
        return telaId;
    }

    /** Source-over blend of {@code cima} onto {@code fundo}. */
    private static int sobre(int cima, int fundo) {
        int a = alphaOf(cima);
        // Alpha 0 and 255 are handled early, which also avoids rounding drift on fully opaque
        // pixels. The output is always opaque, since the background is.
        if (a == 0) return fundo;
        if (a == 255) return cima;
        // Example: a=128, top red 255, background red 0 gives 255*128/255, which is 128.
        int r = (((cima >>> 16) & 0xFF) * a + ((fundo >>> 16) & 0xFF) * (255 - a)) / 255;
        int v = (((cima >>> 8) & 0xFF) * a + ((fundo >>> 8) & 0xFF) * (255 - a)) / 255;
        int b = ((cima & 0xFF) * a + (fundo & 0xFF) * (255 - a)) / 255;
        return 0xFF000000 | (r << 16) | (v << 8) | b;
    }

    // ---- size slider: vertical, the thumb rides the size.

    private void renderSizeSlider(AppContext env, Geo geo) {
        class_332 g = env.graphics();
        DeviceTheme t = env.theme();

        int sx = geo.sizeX();
        int sy = geo.sizeY();
        int sw = geo.sizeW();
        int sh = geo.sizeH();
        int accent = corDeDestaque(t);

        pill(g, sx, sy, sw, sh, t.dark ? 0xF2242A38 : 0xFFE2E7EF);

        // Track, with the accent fill rising from the bottom to the thumb.
        int trackX = sx + sw / 2 - 2;
        int top = sy + 14;
        int bottom = sy + sh - 14;
        roundedPanel(g, trackX, top, 4, bottom - top, 2,
                t.dark ? 0xFF3A4252 : 0xFFC3CAD6, 0);

        int knobY = sizeThumbY(geo);
        if (bottom > knobY) roundedPanel(g, trackX, knobY, 4, bottom - knobY, 2, accent, 0);

        // Thumb: a white knob with an accent dot that grows with the size.
        fillCircle(g, sx + sw / 2, knobY, 9, 0xFFFFFFFF);
        ring(g, sx + sw / 2, knobY, 9, 1, withAlpha(t.onSurface, 60));
        // The dot grows one px per three sizes. Example: size 16 gives 18/3, which is 6. Size 1
        // gives 1.
        int dot = Math.max(1, Math.min(6, Math.round((sizeV.get() + 2f) / 3f)));
        fillCircle(g, sx + sw / 2, knobY, dot, accent);
    }

    private int sizeThumbY(Geo geo) {
        int top = geo.sizeY() + 14;
        int bottom = geo.sizeY() + geo.sizeH() - 14;
        // This maps tipSize 1 to the bottom and 16 to the top. Values outside that range would
        // fall off the track.
        float f = (sizeV.get() - 1f) / 15f; // 1..16 -> 0..1
        return Math.round(bottom - f * (bottom - top));
    }

    /** Preview radius, in canvas px. */
    private float previewRadius() {
        // The pixel brush previews a radius of 1 whatever the size. This matches tipRadiusCells.
        if (activeKind == BrushKind.PIXEL && activeTool == Tool.BRUSH) return 1f;
        return Math.max(1f, sizeV.get());
    }

    // ---- dock: one horizontal dock — tool slots (the SELECTED one sits on an
    //      accent disc) and the colour dot last.

    private void renderDock(AppContext env, Geo geo, int hoverX, int hoverY) {
        class_332 g = env.graphics();
        DeviceTheme t = env.theme();
        int accent = corDeDestaque(t);

        pill(g, geo.dockX(), geo.dockY(), geo.dockW(), geo.dockH(),
                v2Card(t));

        int cy = geo.slotCy();
        // The first matching slot becomes the motion target, so the disc slides between slots
        // instead of jumping.
        for (int i = 0; i < TOOLS.length; i++) {
            if (isActiveSlot(i)) {
                toolV.set(i);
                break;
            }
        }
        // The selection disc slides to the selected slot.
        int ringCx = Math.round(geo.slotX(0) + geo.slotD() / 2f + toolV.get() * (geo.slotD() + geo.slotGap()));
        fillCircle(g, ringCx, cy, 15, withAlpha(accent, 60));
        fillCircle(g, ringCx, cy, 13, accent);

        for (int i = 0; i < TOOLS.length; i++) {
            int cx = geo.slotX(i) + geo.slotD() / 2;
            boolean active = isActiveSlot(i);
            boolean hover = !active
                    && inside(hoverX, hoverY, geo.slotX(i), cy - 13, geo.slotD(), geo.slotD());
            if (hover) fillCircle(g, cx, cy, 13, v2High(t));
            drawToolIcon(g, i, cx, cy, active ? v2OnAccent(accent) : v2Muted(t));
        }

        // Ink dot: opens the colour sheet. A checker underneath shows through a
        // translucent ink; the ring turns accent while the colour sheet is open.
        int cx = geo.slotX(TOOLS.length) + geo.slotD() / 2;
        boolean hoverInk = inside(hoverX, hoverY, geo.slotX(TOOLS.length), cy - 13, geo.slotD(), geo.slotD());

        g.method_51448().method_22903();
        Motion.scaleAround(g, cx, cy, colorPopScale());
        fillCircle(g, cx, cy, 13, t.dark ? 0xFFCED5E0 : 0xFF9AA3B2);
        checkerCircle(g, cx, cy, 11);
        fillCircle(g, cx, cy, 11, inkArgb);
        ring(g, cx, cy, 13, 2, sheet == Sheet.COLOR ? accent
                : hoverInk ? withAlpha(t.onSurface, 150) : withAlpha(t.onSurface, 90));
        g.method_51448().method_22909();
    }

    /** A new ink arrives with a spring punch before it settles. */
    private float colorPopScale() {
        return colorPop.running(POP_MS) ? Motion.lerp(1.22f, 1f, colorPop.t(POP_MS, Motion.SPRING)) : 1f;
    }

    private boolean isActiveSlot(int i) {
        ToolDef s = TOOLS[i];
        if (activeTool != s.tool) return false;
        if (s.tool != Tool.BRUSH) return true;
        return activeKind == s.kind;
    }

    private String toolName() {
        for (ToolDef s : TOOLS) {
            if (activeTool != s.tool) continue;
            if (s.tool != Tool.BRUSH || activeKind == s.kind) return s.label;
        }
        // This label is only reached if activeKind has no brush slot.
        return "Brush";
    }

    // ------------------------------------------------------------------ sheets

    private void openSheet(Sheet s) {
        sheet = s;
        sheetT.start();
        layersScroll.snap(0);
    }

    private void toggleSheet(Sheet s) {
        // Opening the sheet that is already open closes it. This does not go through closeSheet,
        // so keyboard toggles do not record a swatch.
        openSheet(sheet == s ? Sheet.NONE : s);
    }

    private void closeSheet() {
        // The chosen colour is kept in the recents when the colour sheet closes.
        if (sheet == Sheet.COLOR) pushSwatch(inkArgb);
        sheet = Sheet.NONE;
    }

    private int sheetHeight(Geo geo) {
        return switch (sheet) {
            case NONE -> 0;
            case COLOR -> 274;
            // The height grows by 44 per layer, but it is capped to the screen minus 30 px. Past
            // that, the list scrolls.
            case LAYERS -> Math.min(geo.h() - 30, 164 + stack.size() * 44 + 10);
            // The MORE height is the y of a row one past the end, plus a 12 px margin.
            case MORE -> moreRowY(0, MORE_LABELS.length) + 12;
        };
    }

    private int sheetTopFinal(Geo geo) {
        return geo.y() + geo.h() - sheetHeight(geo);
    }

    private int sheetTop(Geo geo) {
        int h = sheetHeight(geo);
        // OUT_BACK overshoots: the sheet lands past its rest and springs back.
        float e = Motion.OUT_BACK.apply(sheetT.t(SHEET_MS));
        // At t=0 the top sits h px below its rest. OUT_BACK briefly takes e over 1, lifting it
        // above the rest.
        return sheetTopFinal(geo) + Math.round((1f - e) * h);
    }

    private void renderSheet(AppContext env, Geo geo, int hoverX, int hoverY) {
        class_332 g = env.graphics();
        DeviceTheme t = env.theme();

        float dim = sheetT.t(SHEET_MS, Motion.OUT_CUBIC);
        g.method_25294(geo.x(), geo.y(), geo.x() + geo.w(), geo.y() + geo.h(),
                withAlpha(0, Math.round(153f * dim)));

        int sy = sheetTop(geo);
        int sh = sheetHeight(geo);
        // Tall enough that the overshoot it springs past is offscreen, not on it.
        roundedPanel(g, geo.x(), sy, geo.w(), sh + 24, 20, v2Card(t), 0);
        pill(g, geo.x() + geo.w() / 2 - 18, sy + 7, 36, 4, v2High(t)); // grabber

        switch (sheet) {
            case COLOR -> renderColorSheet(env, geo, sy, hoverX, hoverY);
            case LAYERS -> renderLayersSheet(env, geo, sy, sh, hoverX, hoverY);
            case MORE -> renderMoreSheet(env, geo, sy, hoverX, hoverY);
            default -> { /* nothing */ }
        }
    }

    // ---- color sheet: SV/Hue/Opacity sliders over a recents row -----------

    /** Sheet-relative rects. {@code render} and the click handlers both read these, so
     *  a tap can only ever land on what is drawn. */
    private static int[] svRect(Geo g, int sy) {
        // The hue strip sits to the right of the field.
        return new int[] { g.x() + 16, sy + 44, g.w() - 32 - 20 - 10, 132 };
    }

    private static int[] hueRect(Geo g, int sy) {
        return new int[] { g.x() + g.w() - 16 - 20, sy + 44, 20, 132 };
    }

    private static int[] flowRect(Geo g, int sy) {
        return new int[] { g.x() + 16, sy + 44 + 132 + 18, g.w() - 32, 14 };
    }

    private static int recentsY(int sy) {
        return sy + 44 + 132 + 52;
    }

    private static int recentCx(Geo g, int i) {
        return g.x() + 16 + 13 + i * 30;
    }

    private void renderColorSheet(AppContext env, Geo geo, int sy, int hoverX, int hoverY) {
        class_332 g = env.graphics();
        DeviceTheme t = env.theme();
        int x = geo.x();
        int w = geo.w();

        drawScaled(g, Fonts.bold(), "Color", x + 16, sy + 18, 1.2f, t.onSurface);

        fillCircle(g, x + w - 28, sy + 24, 14, t.dark ? 0xFFCED5E0 : 0xFF9AA3B2);
        checkerCircle(g, x + w - 28, sy + 24, 12);
        fillCircle(g, x + w - 28, sy + 24, 12, inkArgb);
        ring(g, x + w - 28, sy + 24, 14, 1, withAlpha(t.onSurface, 90));
        drawScaledRight(g, Fonts.bold(), hexOf(inkArgb), x + w - 48, sy + 20, 1f, v2Muted(t));

        // SV field: saturation rises left to right (white to the pure hue), then a
        // gradient darkens it toward black at the bottom.
        int[] sv = svRect(geo, sy);
        int puro = hsvToArgb(hsvHue, 1f, 1f);
        for (int i = 0; i < sv[2]; i++) {
            // fs runs 0..1 across the width. Max(1, …) avoids dividing by zero on a 1 px field.
            float fs = (float) i / Math.max(1, sv[2] - 1);
            g.method_25294(sv[0] + i, sv[1], sv[0] + i + 1, sv[1] + sv[3], mixArgb(0xFFFFFFFF, puro, fs));
        }
        g.method_25296(sv[0], sv[1], sv[0] + sv[2], sv[1] + sv[3], 0x00000000, 0xFF000000);
        maskCorners(g, sv[0], sv[1], sv[2], sv[3], 12, v2Card(t));

        // Knob positions use (size-1), the same divisor as applySvDrag, so a click lands the knob
        // under the pointer.
        int knobX = sv[0] + Math.round(hsvSat * (sv[2] - 1));
        int knobY = sv[1] + Math.round((1f - hsvVal) * (sv[3] - 1));
        ring(g, knobX, knobY, 7, 2, 0xFFFFFFFF);
        ring(g, knobX, knobY, 9, 1, 0x99000000);

        // Hue strip, vertical: the hue runs top to bottom and the thumb is a bar
        // riding it, with rounded corners like the SV field.
        int[] hu = hueRect(geo, sy);
        for (int i = 0; i < hu[3]; i++) {
            g.method_25294(hu[0], hu[1] + i, hu[0] + hu[2], hu[1] + i + 1,
                    hsvToArgb((float) i / Math.max(1, hu[3] - 1), 1f, 1f));
        }
        maskCorners(g, hu[0], hu[1], hu[2], hu[3], 9, v2Card(t));
        int hy = hu[1] + Math.round(hsvHue * (hu[3] - 1));
        roundedPanel(g, hu[0] - 3, hy - 3, hu[2] + 6, 6, 3, 0xFFFFFFFF, 0);
        roundedPanel(g, hu[0] - 1, hy - 1, hu[2] + 2, 2, 1, puro, 0);

        // Opacity strip: checker under the ink's alpha ramp, transparent on the left
        // and opaque on the right.
        int[] fr = flowRect(geo, sy);
        drawScaled(g, env.font(), "STROKE OPACITY", x + 16, fr[1] - 13, 0.85f, v2Muted(t));
        drawScaledRight(g, Fonts.bold(), (tipFlow * 100 / 255) + "%", x + w - 16, fr[1] - 13, 0.85f, v2Muted(t));
        for (int xx = 0; xx < fr[2]; xx += 6) {
            for (int yy = 0; yy < fr[3]; yy += 6) {
                boolean d = (((xx / 6) + (yy / 6)) & 1) == 0;
                g.method_25294(fr[0] + xx, fr[1] + yy, Math.min(fr[0] + xx + 6, fr[0] + fr[2]),
                        Math.min(fr[1] + yy + 6, fr[1] + fr[3]), d ? 0xFF9AA3B2 : 0xFFD5DBE5);
            }
        }
        for (int i = 0; i < fr[2]; i++) {
            int alpha = i * 255 / Math.max(1, fr[2] - 1);
            g.method_25294(fr[0] + i, fr[1], fr[0] + i + 1, fr[1] + fr[3], (alpha << 24) | (inkArgb & 0xFFFFFF));
        }
        maskCorners(g, fr[0], fr[1], fr[2], fr[3], 7, v2Card(t));
        // The thumb travels 7 px inside each end. Example: flow 255 on a 214 px strip puts it at
        // 200+7.
        int fx = fr[0] + tipFlow * (fr[2] - 14) / 255 + 7;
        fillCircle(g, fx, fr[1] + fr[3] / 2, 8, 0xFFFFFFFF);
        fillCircle(g, fx, fr[1] + fr[3] / 2, 5, 0xFF000000 | (inkArgb & 0xFFFFFF));

        // Recents: recently chosen colours, newest first.
        int recY = recentsY(sy);
        drawScaled(g, env.font(), "RECENTS", x + 16, recY, 0.85f, v2Muted(t));
        int usadas = 0;
        for (Integer c : swatches) {
            if (usadas >= 8) break;
            int cx = recentCx(geo, usadas);
            boolean hov = inside(hoverX, hoverY, cx - 13, recY + 12, 26, 26);
            checkerCircle(g, cx, recY + 25, 12);
            fillCircle(g, cx, recY + 25, 12, c);
            ring(g, cx, recY + 25, 12, hov ? 2 : 1,
                    hov ? corDeDestaque(t) : withAlpha(t.onSurface, 60));
            usadas++;
        }
        if (usadas == 0) {
            draw(env, "Colors you use will appear here", x + 16, recY + 20,
                    withAlpha(v2Muted(t), 150));
        }
    }

    private static String hexOf(int argb) {
        return String.format("#%06X", argb & 0xFFFFFF);
    }

    private static int alphaOf(int argb) {
        return (argb >>> 24) & 0xFF;
    }

    private static int mixArgb(int a, int b, float f) {
        int r = Math.round(((a >> 16) & 0xFF) * (1 - f) + ((b >> 16) & 0xFF) * f);
        int g = Math.round(((a >> 8) & 0xFF) * (1 - f) + ((b >> 8) & 0xFF) * f);
        int bl = Math.round((a & 0xFF) * (1 - f) + (b & 0xFF) * f);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    private static int hsvToArgb(float h, float s, float v) {
        // The hue is wrapped into 0..1 and scaled to six sectors. A hue of exactly 1.0 wraps to 0,
        // which is red.
        h = (h - (float) Math.floor(h)) * 6f;
        int i = (int) h;
        float f = h - i;
        int p = Math.round(255 * v * (1 - s));
        int q = Math.round(255 * v * (1 - s * f));
        int tt = Math.round(255 * v * (1 - s * (1 - f)));
        int vv = Math.round(255 * v);
        return switch (i % 6) {
            case 0 -> 0xFF000000 | (vv << 16) | (tt << 8) | p;
            case 1 -> 0xFF000000 | (q << 16) | (vv << 8) | p;
            case 2 -> 0xFF000000 | (p << 16) | (vv << 8) | tt;
            case 3 -> 0xFF000000 | (p << 16) | (q << 8) | vv;
            case 4 -> 0xFF000000 | (tt << 16) | (p << 8) | vv;
            default -> 0xFF000000 | (vv << 16) | (p << 8) | q;
        };
    }

    /** Decompose the active ink into the picker's HSV. Used when the ink was picked
     *  somewhere other than the picker (a recent, the eyedropper, a swap). */
    private void inkToHsv() {
        float r = ((inkArgb >> 16) & 0xFF) / 255f;
        float g = ((inkArgb >> 8) & 0xFF) / 255f;
        float b = (inkArgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;
        hsvVal = max;
        hsvSat = max <= 0f ? 0f : d / max;
        // For greys the hue is undefined, so the previous hue is kept. Otherwise picking grey
        // would snap the hue knob to red.
        if (d <= 1e-4f) return; // grey: keep the previous hue
        float h;
        if (max == r) h = ((g - b) / d) / 6f;
        else if (max == g) h = (2f + (b - r) / d) / 6f;
        else h = (4f + (r - g) / d) / 6f;
        // The green-max branch can go negative, and wrapping keeps the hue in 0..1.
        hsvHue = h - (float) Math.floor(h);
    }

    /** Write the picker's HSV to the ink. */
    private void hsvToInk() {
        inkArgb = hsvToArgb(hsvHue, hsvSat, hsvVal);
    }

    // ---- layers sheet -------------------------------------------------

    /** Sheet-relative layer-list geometry, shared by render and the click handler. */
    private static int layersListTop(int sy) {
        return sy + 130 + 34;
    }

    private int layerCardY(int sy, int fila, int scroll) {
        return layersListTop(sy) + fila * 44 - scroll;
    }

    private void renderLayersSheet(AppContext env, Geo geo, int sy, int sh, int hoverX, int hoverY) {
        class_332 g = env.graphics();
        DeviceTheme t = env.theme();
        int x = geo.x();
        int w = geo.w();
        int accent = corDeDestaque(t);
        PaintLayer active = stack.active();

        drawScaled(g, Fonts.bold(), "Layers", x + 16, sy + 18, 1.2f, t.onSurface);
        drawScaled(g, env.font(), stack.size() + " total", x + 16 + 62, sy + 21, 0.85f, v2Muted(t));

        int[] nb = newLayerRect(geo, sy);
        boolean hovNova = inside(hoverX, hoverY, nb[0], nb[1], nb[2], nb[3]);
        pill(g, nb[0], nb[1], nb[2], nb[3], hovNova ? withAlpha(accent, 220) : accent);
        drawCentered(env, "+ New layer", nb[0], nb[1] + 7, nb[2], v2OnAccent(accent));

        // Selected-layer inspector.
        roundedPanel(g, x + 12, sy + 44, w - 24, 76, 16, v2High(t), 0);
        drawThumb(g, active, x + 20, sy + 44 + 8, 30);
        draw(g, Fonts.bold(), fit(env, active.name, 120), x + 58, sy + 44 + 9, t.onSurface);
        drawScaled(g, env.font(), "layer " + (stack.activeIndex() + 1) + " of " + stack.size(),
                x + 58, sy + 44 + 22, 0.85f, v2Muted(t));

        int[] eye = eyeRect(geo, sy);
        fillCircle(g, eye[0] + 12, eye[1] + 12, 12, active.visible ? accent : v2Card(t));
        glyphEye(g, eye[0] + 12, eye[1] + 12,
                active.visible ? v2OnAccent(accent) : v2Muted(t), v2Card(t), active.visible);

        int[] lock = lockRect(geo, sy);
        fillCircle(g, lock[0] + 12, lock[1] + 12, 12, active.locked ? 0x55FF5A5F : v2Card(t));
        glyphLock(g, lock[0] + 12, lock[1] + 12, active.locked ? 0xFFFF5A5F : v2Muted(t));

        int[] blend = blendRect(geo, sy);
        boolean hovBlend = inside(hoverX, hoverY, blend[0], blend[1], blend[2], blend[3]);
        pill(g, blend[0], blend[1], blend[2], blend[3], hovBlend ? accent : v2Card(t));
        drawCentered(env, blendLabel(active), blend[0], blend[1] + 5, blend[2],
                hovBlend ? v2OnAccent(accent) : v2Muted(t));

        // Opacity.
        int tx = layerOpacityX(geo);
        int tw = layerOpacityW(geo);
        int ty = sy + 44 + 76 - 22;
        roundedPanel(g, tx, ty, tw, 6, 3, v2Card(t), 0);
        int fill = active.opacity * tw / 255;
        if (fill > 3) roundedPanel(g, tx, ty, fill, 6, 3, accent, 0);
        fillCircle(g, tx + Math.max(5, Math.min(tw - 5, fill)), ty + 3, 6, 0xFFFFFFFF);
        drawScaledRight(g, Fonts.bold(), (active.opacity * 100 / 255) + "%", x + w - 20, ty - 2, 0.85f, v2Muted(t));

        // Actions.
        for (int i = 0; i < 5; i++) {
            int cx = layerActionX(geo, i) + 12;
            int cy = sy + 130 + 12;
            boolean hover = inside(hoverX, hoverY, layerActionX(geo, i), sy + 130, 24, 24);
            fillCircle(g, cx, cy, 12, hover ? accent : v2High(t));
            int fg = hover ? v2OnAccent(accent) : t.onSurface;
            switch (i) {
                case 0 -> glyphDuplicate(g, cx, cy, fg);
                case 1 -> glyphMerge(g, cx, cy, fg);
                case 2 -> glyphChevron(g, cx, cy, fg, true);
                case 3 -> glyphChevron(g, cx, cy, fg, false);
                default -> glyphTrash(g, cx, cy, hover ? v2OnAccent(accent) : 0xFFFF5A5F);
            }
        }
        drawScaledRight(g, env.font(), "duplicate \u00b7 merge \u00b7 move \u00b7 delete",
                x + w - 16, sy + 130 + 9, 0.85f, withAlpha(v2Muted(t), 150));

        // ---- the list ----

        int listTop = layersListTop(sy);
        // The scroll max is the total list height minus the visible band from listTop to the sheet
        // bottom.
        layersScroll.setMax(Math.max(0, stack.size() * 44 - (sy + sh - listTop)));
        layersScrollPx = layersScroll.getInt();

        // Clip to the visible list band, in logical coordinates.
        int clipBottom = Math.min(geo.y() + geo.h(), sy + sh);
        scissorLogical(env, geo.x(), listTop, geo.x() + geo.w(), clipBottom);
        int fila = 0;
        for (int i = stack.size() - 1; i >= 0; i--) {
            int cardTop = layerCardY(sy, fila, layersScrollPx);
            fila++;
            // Rows entirely outside the band are skipped. The scissor trims rows that are partly
            // inside.
            if (cardTop + 40 < listTop || cardTop > clipBottom) continue;

            PaintLayer cam = stack.get(i);
            boolean atual = i == stack.activeIndex();
            boolean hover = inside(hoverX, hoverY, x + 12, cardTop, w - 24, 40);

            roundedPanel(g, x + 12, cardTop, w - 24, 40, 12, hover ? v2High(t) : v2Card(t), 0);
            // Selected row: a faint accent wash plus a bar on the left.
            if (atual) tintPanel(g, x + 12, cardTop, w - 24, 40, 12,
                    withAlpha(accent, 60));
            if (atual) roundedPanel(g, x + 12, cardTop + 8, 4, 24, 2, accent, 0);

            drawThumb(g, cam, x + 24, cardTop + 5, 30);
            draw(g, Fonts.bold(), fit(env, cam.name, 120), x + 62, cardTop + 10,
                    cam.visible ? t.onSurface : withAlpha(v2Muted(t), 170));
            drawScaled(g, env.font(), blendLabel(cam), x + 62, cardTop + 23, 0.85f, v2Muted(t));
            drawScaledRight(g, env.font(), (cam.opacity * 100 / 255) + "%", x + w - 26, cardTop + 15, 0.85f, v2Muted(t));

            if (!cam.visible) glyphEye(g, x + w - 60, cardTop + 20, v2Muted(t), v2Card(t), false);
            if (cam.locked) glyphLock(g, x + w - 80, cardTop + 20, 0xFFFF5A5F);
        }
        semRecorte(env);
    }

    // Layer-inspector hit geometry, one source for render AND click.

    private static int[] newLayerRect(Geo g, int sy) {
        return new int[] { g.x() + g.w() - 16 - 100, sy + 14, 100, 22 };
    }

    private static int[] eyeRect(Geo g, int sy) {
        return new int[] { g.x() + g.w() - 68, sy + 44 + 6, 24, 24 };
    }

    private static int[] lockRect(Geo g, int sy) {
        return new int[] { g.x() + g.w() - 38, sy + 44 + 6, 24, 24 };
    }

    private static int[] blendRect(Geo g, int sy) {
        return new int[] { g.x() + 20, sy + 44 + 76 - 28, 76, 18 };
    }

    private static int layerActionX(Geo g, int i) {
        return g.x() + 16 + i * 30;
    }

    private static int layerOpacityX(Geo g) {
        return g.x() + 106;
    }

    private static int layerOpacityW(Geo g) {
        return g.w() - 106 - 56;
    }

    private static String blendLabel(PaintLayer l) {
        return switch (l.blend) {
            case NORMAL -> "Normal";
            case MULTIPLY -> "Multiply";
            case ADD -> "Add";
            case SCREEN -> "Screen";
        };
    }

    /** Nearest-neighbour layer thumb, with transparent pixels shown as a checkerboard
     *  and hidden layers dimmed. */
    private void drawThumb(class_332 g, PaintLayer l, int x, int y, int size) {
        for (int yy = 0; yy < size; yy++) {
            // One source row per UI row instead of a div+mod per pixel.
            int base = Math.min(PX_COLS - 1, yy * PX_COLS / size) * PX_COLS;
            int py = y + yy;
            for (int xx = 0; xx < size; xx++) {
                int argb = l.pixels[base + Math.min(PX_COLS - 1, xx * PX_COLS / size)];
                int tom;
                if (alphaOf(argb) == 0) {
                    tom = (((xx >> 2) + (yy >> 2)) & 1) == 0 ? 0xFFC9D0DC : 0xFFEDF1F7;
                } else {
                    tom = 0xFF000000 | (argb & 0xFFFFFF);
                }
                if (!l.visible) tom = mix(tom, 0xFF5B6472, 140);
                g.method_25294(x + xx, py, x + xx + 1, py + 1, tom);
            }
        }
    }

    // ---- more actions: a list of rows grouped under section labels, each with an icon.

    private static int moreRowY(int sy, int i) {
        int y = sy + 44;
        for (int k = 0; k < i; k++) {
            if (MORE_SECTIONS[k] != null) y += 18;
            y += 30;
        }
        // A row that opens a section gets an 18 px gap for the label drawn above it.
        if (i < MORE_SECTIONS.length && MORE_SECTIONS[i] != null) y += 18;
        return y;
    }

    private void renderMoreSheet(AppContext env, Geo geo, int sy, int hoverX, int hoverY) {
        class_332 g = env.graphics();
        DeviceTheme t = env.theme();
        int x = geo.x();
        int w = geo.w();

        drawScaled(g, Fonts.bold(), "Actions", x + 16, sy + 18, 1.2f, t.onSurface);
        drawScaledRight(g, env.font(),
                stack.size() + (stack.size() == 1 ? " layer \u00b7 " : " layers \u00b7 ")
                        + PX_COLS + "\u00d7" + PX_ROWS, x + w - 16, sy + 22, 0.85f, v2Muted(t));

        int accent = corDeDestaque(t);
        for (int i = 0; i < MORE_LABELS.length; i++) {
            int ry = moreRowY(sy, i);
            if (MORE_SECTIONS[i] != null) {
                drawScaled(g, Fonts.bold(), MORE_SECTIONS[i], x + 16, ry - 15, 0.85f, v2Muted(t));
            }
            boolean hover = inside(hoverX, hoverY, x + 8, ry, w - 16, 30);
            // Hover highlights the whole row.
            if (hover) roundedPanel(g, x + 8, ry, w - 16, 30, 10, v2High(t), 0);

            // This is the second-to-last label, "Clear layer". Reordering MORE_LABELS moves the
            // red styling.
            boolean danger = i == MORE_LABELS.length - 2; // Clear layer
            // Coloured symbol in a soft matching disc; the destructive row is red.
            int tint = danger ? 0xFFFF5A5F : accent;
            fillCircle(g, x + 28, ry + 15, 11, withAlpha(tint, 56));
            drawMoreIcon(g, i, x + 28, ry + 15, mix(tint, 0xFFFFFFFF, 160));
            draw(env, MORE_LABELS[i], x + 48, ry + 11, danger ? 0xFFFF5A5F : t.onSurface);
            if (hover) glyphArrow(g, x + w - 26, ry + 15, withAlpha(v2Muted(t), 220));
        }
    }

    // ---- procedural glyphs --------------------------------------------

    /** Half-width of a circle of radius {@code r} at vertical offset {@code dy}. */
    private static int halfChord(int r, int dy) {
        // max(0, …) stops the sqrt going NaN for |dy| > r, and gives a zero-width chord instead.
        return (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
    }

    /** How far a rounded rect of corner radius {@code r} pulls in at row-depth {@code i}
     *  (counted from its top edge). */
    private static int cornerInset(int r, int i) {
        int d = r - 1 - i;
        // Example: r=12, i=0 gives d=11, and 12-sqrt(23) rounds to 7 px of inset on the top row.
        return (int) Math.round(r - Math.sqrt((double) r * r - (double) d * d));
    }

    private static void diagLine(class_332 g, int x0, int y0, int x1, int y1, int thick, int color) {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            int px = x0 + (x1 - x0) * i / Math.max(1, steps);
            int py = y0 + (y1 - y0) * i / Math.max(1, steps);
            g.method_25294(px, py, px + thick, py + thick, color);
        }
    }

    /** The monochrome tool glyph, tinted. */
    private static void drawToolIcon(class_332 g, int pos, int cx, int cy, int c) {
        int ico = 16;
        SocialIcons.blitTinted(g, TOOL_ICONS[pos], cx - ico / 2, cy - ico / 2, ico, ico, c);
    }

    private static void glyphDuplicate(class_332 g, int cx, int cy, int color) {
        roundedPanel(g, cx - 6, cy - 6, 8, 8, 2, withAlpha(color, 150), 0);
        roundedPanel(g, cx - 2, cy - 2, 8, 8, 2, color, 0);
    }

    private static void glyphMerge(class_332 g, int cx, int cy, int color) {
        roundedPanel(g, cx - 6, cy - 6, 12, 3, 1, withAlpha(color, 150), 0);
        roundedPanel(g, cx - 6, cy + 3, 12, 3, 1, color, 0);
        for (int i = 0; i < 3; i++) g.method_25294(cx - i, cy - 1 + i, cx + i + 1, cy + i, color);
    }

    private static void glyphChevron(class_332 g, int cx, int cy, int color, boolean up) {
        for (int i = 0; i < 4; i++) {
            int yy = up ? cy + 2 - i : cy - 2 + i;
            g.method_25294(cx - 4 + i, yy, cx - 2 + i, yy + 2, color);
            g.method_25294(cx + 2 - i, yy, cx + 4 - i, yy + 2, color);
        }
    }

    private static void glyphArrow(class_332 g, int cx, int cy, int color) {
        for (int i = 0; i < 4; i++) {
            g.method_25294(cx - 2 + i, cy - 4 + i, cx + i, cy - 2 + i, color);
            g.method_25294(cx - 2 + i, cy + 2 - i, cx + i, cy + 4 - i, color);
        }
    }

    private static void glyphTrash(class_332 g, int cx, int cy, int color) {
        g.method_25294(cx - 5, cy - 5, cx + 5, cy - 3, color);
        g.method_25294(cx - 2, cy - 7, cx + 2, cy - 5, color);
        roundedPanel(g, cx - 4, cy - 3, 8, 9, 2, color, 0);
    }

    private static void glyphEye(class_332 g, int cx, int cy, int color, int bg, boolean open) {
        for (int dy = -3; dy <= 3; dy++) {
            int hw = halfChord(6, dy * 2);
            if (hw <= 0) continue;
            if (dy == -3 || dy == 3) g.method_25294(cx - hw, cy + dy, cx + hw, cy + dy + 1, color);
            else { g.method_25294(cx - hw, cy + dy, cx - hw + 1, cy + dy + 1, color);
                   g.method_25294(cx + hw - 1, cy + dy, cx + hw, cy + dy + 1, color); }
        }
        fillCircle(g, cx, cy, 2, color);
        if (!open) diagLine(g, cx - 6, cy - 6, cx + 5, cy + 5, 2, color);
    }

    private static void glyphLock(class_332 g, int cx, int cy, int color) {
        g.method_25294(cx - 3, cy - 5, cx + 3, cy - 3, color);
        g.method_25294(cx - 3, cy - 5, cx - 1, cy, color);
        g.method_25294(cx + 1, cy - 5, cx + 3, cy, color);
        roundedPanel(g, cx - 5, cy - 1, 10, 7, 2, color, 0);
    }

    /** Glyph per "Actions" row. Index order matches {@link #MORE_LABELS}. */
    private static void drawMoreIcon(class_332 g, int i, int cx, int cy, int c) {
        switch (i) {
            case 0 -> { // Save drawing
                g.method_25294(cx - 5, cy - 5, cx + 5, cy + 5, withAlpha(c, 120));
                g.method_25294(cx - 3, cy - 5, cx + 3, cy - 1, c);
                g.method_25294(cx - 3, cy + 1, cx + 3, cy + 5, c);
            }
            case 1 -> { // Save to Gallery -> picture frame
                roundedPanel(g, cx - 6, cy - 5, 12, 10, 2, withAlpha(c, 120), 0);
                fillCircle(g, cx - 2, cy - 2, 2, c);
                for (int k = 0; k < 5; k++) g.method_25294(cx - 1 + k, cy + 3 - k, cx + 6, cy + 5, c);
            }
            case 2 -> { // Post to Social -> bubble
                roundedPanel(g, cx - 6, cy - 5, 12, 9, 3, c, 0);
                g.method_25294(cx - 4, cy + 4, cx, cy + 6, c);
            }
            case 3 -> { // Send in Messages -> triangle
                for (int k = 0; k < 6; k++) g.method_25294(cx - 6 + k, cy - 4 + k / 2, cx + 6 - k, cy - 2 + k / 2, c);
            }
            case 4 -> { // Make a map -> framed square
                roundedPanel(g, cx - 6, cy - 6, 12, 12, 2, withAlpha(c, 120), 0);
                roundedPanel(g, cx - 3, cy - 3, 6, 6, 1, c, 0);
            }
            case 5 -> { // Flip horizontal
                for (int k = 0; k < 5; k++) g.method_25294(cx - 6 + k, cy - 4 + k, cx - 5 + k, cy + 5 - k, c);
                for (int k = 0; k < 5; k++) g.method_25294(cx + 5 - k, cy - 4 + k, cx + 6 - k, cy + 5 - k, withAlpha(c, 150));
            }
            case 6 -> { // Flip vertical
                for (int k = 0; k < 5; k++) g.method_25294(cx - 4 + k, cy - 6 + k, cx + 5 - k, cy - 5 + k, c);
                for (int k = 0; k < 5; k++) g.method_25294(cx - 4 + k, cy + 5 - k, cx + 5 - k, cy + 6 - k, withAlpha(c, 150));
            }
            case 7 -> { // Rotate 90
                for (int dy = -5; dy <= 2; dy++) {
                    int hw = halfChord(5, dy), in = Math.abs(dy) < 3 ? halfChord(3, dy) : 0;
                    if (hw <= 0) continue;
                    if (in <= 0) g.method_25294(cx - hw, cy + dy, cx + hw, cy + dy + 1, c);
                    else { g.method_25294(cx - hw, cy + dy, cx - in, cy + dy + 1, c); g.method_25294(cx + in, cy + dy, cx + hw, cy + dy + 1, c); }
                }
                for (int k = 0; k < 4; k++) g.method_25294(cx + 2 + k / 2, cy - 6 + k, cx + 6 - k / 2, cy - 5 + k, c);
            }
            case 8 -> { // Invert colors -> half/half circle
                fillCircle(g, cx, cy, 6, withAlpha(c, 120));
                for (int dy = -6; dy <= 6; dy++) {
                    int hw = halfChord(6, dy); if (hw > 0) g.method_25294(cx, cy + dy, cx + hw, cy + dy + 1, c);
                }
            }
            case 9 -> { // Clear layer -> eraser
                for (int k = 0; k < 6; k++) g.method_25294(cx - 6 + k, cy + 2 - k, cx + k, cy + 4 - k, c);
                g.method_25294(cx - 6, cy + 4, cx + 3, cy + 6, withAlpha(c, 150));
            }
            default -> { // New drawing -> plus
                g.method_25294(cx - 6, cy - 1, cx + 6, cy + 1, c);
                g.method_25294(cx - 1, cy - 6, cx + 1, cy + 6, c);
            }
        }
    }

    /** Fill a rounded rect with no outline, trimming the corners row by row. */
    private static void tintPanel(class_332 g, int x, int y, int w, int h, int radius, int color) {
        if (w <= 0 || h <= 0) return;
        // The radius is capped at half the shorter side so the top and bottom corner rows never
        // overlap.
        int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        g.method_25294(x, y + r, x + w, y + h - r, color);
        for (int i = 0; i < r; i++) {
            int inset = cornerInset(r, i);
            g.method_25294(x + inset, y + i, x + w - inset, y + i + 1, color);
            g.method_25294(x + inset, y + h - i - 1, x + w - inset, y + h - i, color);
        }
    }

    /** Paint {@code color} OVER the four corner wedges of a rect, so it reads as rounded
     *  against a background of that colour. */
    private static void maskCorners(class_332 g, int x, int y, int w, int h, int r, int color) {
        for (int i = 0; i < r; i++) {
            int inset = cornerInset(r, i);
            if (inset <= 0) continue;
            g.method_25294(x, y + i, x + inset, y + i + 1, color);                 // top-left
            g.method_25294(x + w - inset, y + i, x + w, y + i + 1, color);         // top-right
            g.method_25294(x, y + h - i - 1, x + inset, y + h - i, color);         // bottom-left
            g.method_25294(x + w - inset, y + h - i - 1, x + w, y + h - i, color); // bottom-right
        }
    }

    /** A circle filled with a checkerboard (the "transparent" look under an ink dot). */
    private static void checkerCircle(class_332 g, int cx, int cy, int r) {
        for (int dy = -r; dy <= r; dy++) {
            int meia = halfChord(r, dy);
            for (int xx = -meia; xx < meia; xx++) {
                // Offsets are shifted by r so the 4 px tiles line up from the circle's corner.
                // Shifting a negative number would tile unevenly.
                boolean d = (((xx + r) >> 2) + ((dy + r) >> 2)) % 2 == 0;
                g.method_25294(cx + xx, cy + dy, cx + xx + 1, cy + dy + 1, d ? 0xFF9AA3B2 : 0xFFD5DBE5);
            }
        }
    }

    private static int mix(int a, int b, int amount) {
        int ia = 255 - amount;
        int r = (((a >> 16) & 0xFF) * ia + ((b >> 16) & 0xFF) * amount) / 255;
        int g = (((a >> 8) & 0xFF) * ia + ((b >> 8) & 0xFF) * amount) / 255;
        int bl = ((a & 0xFF) * ia + (b & 0xFF) * amount) / 255;
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    // ------------------------------------------------------------------ input

    /** Reset every gesture the canvas owns, so a stroke never outlives a release or a new click. */
    private void endDrag() {
        strokeLive = false;
        grab = DragTarget.NONE;
        grabLayer = -1;
        grabChannel = -1;
        strokeCol = -1;
        strokeRow = -1;
    }

    @Override
    public boolean mouseClicked(AppContext env, double mx, double my, int button) {
        // Every click marks the texture dirty, because any handler below may change pixels. An
        // unneeded upload costs only one rebuild.
        telaSuja = true;
        // endDrag runs before routing so that a stroke or grab left over from an earlier press
        // cannot continue into this click.
        endDrag();
        Geo g = geo(env);

        // While a sheet is open it takes every click, so nothing underneath can be painted.
        if (sheet != Sheet.NONE) return sheetClick(env, g, mx, my);

        // Header buttons: undo / redo / layers / more.
        for (int i = 0; i < 4; i++) {
            if (!inside(mx, my, g.actX(i), g.actY(), g.actD(), g.actD())) continue;
            press(i, true);
            switch (i) {
                case 0 -> undo();
                case 1 -> redo();
                case 2 -> openSheet(Sheet.LAYERS);
                default -> openSheet(Sheet.MORE);
            }
            return true;
        }

        // Size slider.
        if (inside(mx, my, g.sizeX(), g.sizeY(), g.sizeW(), g.sizeH())) {
            grab = DragTarget.SIZE;
            grabY = g.sizeY() + 14;
            grabH = g.sizeH() - 28;
            applySizeDrag(my);
            return true;
        }

        // Dock.
        if (inside(mx, my, g.dockX(), g.dockY(), g.dockW(), g.dockH())) {
            for (int i = 0; i < SLOTS; i++) {
                if (!inside(mx, my, g.slotX(i), g.slotCy() - 13, g.slotD(), g.slotD())) continue;
                if (i == TOOLS.length) openSheet(Sheet.COLOR);
                else selectSlot(i);
                return true;
            }
            // A click in the dock gaps is still consumed, so it cannot fall through to the canvas.
            return true;
        }

        // While zoomed, the zoom chip resets the view instead of painting.
        if (zoomStep > 1 && inside(mx, my,
                g.cardX() + g.cardS() - 44, g.cardY() + 8, 36, 18)) {
            resetView();
            return true;
        }

        // Canvas.
        if (overCanvas(g, mx, my)) {
            int[] alvo = cellUnder(g, mx, my);
            if (activeTool != Tool.EYEDROPPER) {
                // The snapshot is taken before the first dab, so undo restores the state from
                // before the whole stroke. The eyedropper takes no snapshot because it never
                // changes pixels.
                mark();
                // One held stroke is ONE undo step even when a drag crosses pixels.
                strokeLive = true;
                grab = DragTarget.CANVAS;
                strokeCol = alvo[0];
                strokeRow = alvo[1];
            }
            // paintCell takes row before column, which is the reverse of cellUnder's {col, row}.
            paintCell(alvo[1], alvo[0]);
        }
        return true;
    }

    private boolean sheetClick(AppContext env, Geo g, double mx, double my) {
        int sy = sheetTopFinal(g);
        // Clicks above the sheet's resting top close it. The final top is used, not the animated
        // one, so a tap during the slide-in hits where the sheet will rest.
        if (my < sy) {
            closeSheet();
            return true;
        }
        return switch (sheet) {
            case NONE -> true;
            case COLOR -> colorSheetClick(g, sy, mx, my);
            case LAYERS -> layersSheetClick(env, g, sy, mx, my);
            case MORE -> moreSheetClick(env, g, sy, mx, my);
        };
    }

    private boolean colorSheetClick(Geo g, int sy, double mx, double my) {
        int[] sv = svRect(g, sy);
        // The hit area is padded by 4 px on each side so the edges of the field stay reachable.
        // applySvDrag clamps the result.
        if (inside(mx, my, sv[0] - 4, sv[1] - 4, sv[2] + 8, sv[3] + 8)) {
            grab = DragTarget.SV;
            grabX = sv[0];
            grabW = sv[2];
            grabY = sv[1];
            grabH = sv[3];
            applySvDrag(mx, my);
            return true;
        }

        int[] hu = hueRect(g, sy);
        if (inside(mx, my, hu[0] - 6, hu[1] - 4, hu[2] + 12, hu[3] + 8)) {
            grab = DragTarget.HUE;
            grabY = hu[1];
            grabH = hu[3];
            applyHueDrag(my);
            return true;
        }

        int[] fr = flowRect(g, sy);
        if (inside(mx, my, fr[0] - 6, fr[1] - 8, fr[2] + 12, fr[3] + 16)) {
            grab = DragTarget.FLOW;
            grabX = fr[0] + 7;
            grabW = fr[2] - 14;
            applyFlowDrag(mx);
            return true;
        }

        int recY = recentsY(sy);
        int usadas = 0;
        for (Integer c : swatches) {
            if (usadas >= 8) break;
            if (inside(mx, my, recentCx(g, usadas) - 13, recY + 12, 26, 26)) {
                pickInk(c);
                return true;
            }
            usadas++;
        }
        return true;
    }

    private boolean layersSheetClick(AppContext env, Geo g, int sy, double mx, double my) {
        int[] nb = newLayerRect(g, sy);
        if (inside(mx, my, nb[0], nb[1], nb[2], nb[3])) {
            addLayer(env);
            return true;
        }

        int[] eye = eyeRect(g, sy);
        if (inside(mx, my, eye[0], eye[1], eye[2], eye[3])) {
            stack.active().visible = !stack.active().visible;
            return true;
        }
        int[] lock = lockRect(g, sy);
        if (inside(mx, my, lock[0], lock[1], lock[2], lock[3])) {
            stack.active().locked = !stack.active().locked;
            return true;
        }
        int[] blend = blendRect(g, sy);
        if (inside(mx, my, blend[0], blend[1], blend[2], blend[3])) {
            PaintLayer.BlendMode[] modos = PaintLayer.BlendMode.values();
            PaintLayer cam = stack.active();
            cam.blend = modos[(cam.blend.ordinal() + 1) % modos.length];
            return true;
        }
        if (inside(mx, my, layerOpacityX(g) - 6, sy + 44 + 76 - 30,
                layerOpacityW(g) + 12, 22)) {
            grab = DragTarget.LAYER_OPACITY;
            grabLayer = stack.activeIndex();
            grabX = layerOpacityX(g);
            grabW = layerOpacityW(g);
            applyLayerOpacityDrag(mx);
            return true;
        }

        for (int i = 0; i < 5; i++) {
            if (!inside(mx, my, layerActionX(g, i), sy + 130, 24, 24)) continue;
            // Every stack mutation is undoable.
            mark();
            int idx = stack.activeIndex();
            switch (i) {
                case 0 -> { if (!stack.duplicateLayer(idx)) env.screen().toast("Max 8 layers"); }
                case 1 -> { if (!stack.mergeDown(idx)) env.screen().toast("No layer below"); }
                case 2 -> stack.moveUp(idx);
                case 3 -> stack.moveDown(idx);
                default -> { if (!stack.removeLayer(idx)) env.screen().toast("At least one layer required"); }
            }
            return true;
        }

        // Layer list: topmost layer first.
        int scroll = Math.round(layersScroll.target());
        int fila = 0;
        // Rows are listed top layer first, so row 0 maps to index size-1. This matches
        // renderLayersSheet.
        for (int i = stack.size() - 1; i >= 0; i--) {
            int topo = layerCardY(sy, fila, scroll);
            fila++;
            if (my >= topo && my < topo + 40) {
                stack.setActive(i);
                return true;
            }
        }
        return true;
    }

    private boolean moreSheetClick(AppContext env, Geo g, int sy, double mx, double my) {
        for (int i = 0; i < MORE_LABELS.length; i++) {
            if (!inside(mx, my, g.x() + 8, moreRowY(sy, i), g.w() - 16, 30)) continue;
            // The sheet is set to NONE directly instead of through closeSheet, so picking an
            // action does not push the ink into the recents.
            sheet = Sheet.NONE;
            runMoreAction(env, i);
            return true;
        }
        return true;
    }

    private void runMoreAction(AppContext env, int i) {
        switch (i) {
            case 0 -> commitCanvas(env);
            case 1 -> {
                // The drawing is saved first, then exported to the gallery.
                commitCanvas(env);
                DeviceClient.exportPaintPhoto(env.ownerId());
                env.screen().toast("Saved to Gallery");
            }
            case 2 -> {
                // The drawing is saved first, then shared to social.
                commitCanvas(env);
                DeviceClient.sharePaintSocial(env.ownerId());
            }
            case 3 -> sendToMessages(env);
            case 4 -> deliverAsMap(env);
            case 5 -> transformAll(PaintApp::flipH);
            case 6 -> transformAll(PaintApp::flipV);
            case 7 -> transformAll(PaintApp::rotate90);
            case 8 -> {
                // Only the active layer is inverted. Fully transparent pixels keep their value.
                mark();
                int[] px = stack.active().pixels;
                for (int p = 0; p < px.length; p++) px[p] = invertRgb(px[p]);
            }
            case 9 -> {
                mark();
                stack.active().clear();
                env.screen().toast("Layer cleared");
            }
            default -> {
                mark();
                // The new drawing can be undone, since mark() ran first and the old stack is in
                // history.
                stack = new LayerStack();
                untouched = true;
                env.screen().toast("New drawing");
            }
        }
    }

    /** Save the drawing and send it to the chat currently open in Messages. With no
     *  chat open nothing is sent and the user is told so. */
    private void sendToMessages(AppContext env) {
        String destino = env.screen().getChatTarget();
        // getChatTarget is expected to return "" rather than null when no chat is open.
        if (destino.isEmpty()) {
            env.screen().toast("Open a chat in Messages first");
            return;
        }
        commitCanvas(env);
        DeviceClient.sharePaintChat(env.ownerId(), destino);
        env.screen().toast("Sent to " + Numbers.formatar(destino));
    }

    private void addLayer(AppContext env) {
        mark();
        if (!stack.addLayer()) {
            env.screen().toast("Max 8 layers");
        }
    }

    @Override
    public boolean mouseDragged(AppContext env, double mx, double my, int button, double dx, double dy) {
        telaSuja = true;
        switch (grab) {
            case CANVAS -> {
                // Continue the stroke from the last cell to the one under the pointer.
                // Only brush and eraser extend strokes.
                boolean pinta = activeTool == Tool.BRUSH || activeTool == Tool.ERASER;
                // Bucket and eyedropper never extend strokes on drag. A locked layer makes the
                // drag unhandled instead of silently ignored.
                if (!strokeLive || !pinta || stack.active().locked) return false;
                Geo g = geo(env);
                // Leaving the canvas does not end the stroke. The next cell back on the canvas is
                // joined to the last cell inside it with a line.
                if (!overCanvas(g, mx, my)) return false;
                int[] alvo = cellUnder(g, mx, my);
                extendStroke(alvo[0], alvo[1]);
                return true;
            }
            case SIZE -> { applySizeDrag(my); return true; }
            case SV -> { applySvDrag(mx, my); return true; }
            case HUE -> { applyHueDrag(my); return true; }
            case FLOW -> { applyFlowDrag(mx); return true; }
            case LAYER_OPACITY -> { applyLayerOpacityDrag(mx); return true; }
            default -> {
                // Any other drag over the layers sheet scrolls the list.
                if (sheet == Sheet.LAYERS) {
                    layersScroll.dragBy((float) dy);
                    return true;
                }
                return false;
            }
        }
    }

    /** Extend the live stroke to canvas cell {@code (col,row)}; with no previous cell
     *  this degrades to a single dab. */
    private void extendStroke(int col, int row) {
        // strokeCol and strokeRow are -1 between strokes, so the first cell after a fresh start
        // stamps instead of drawing a line from nowhere.
        if (strokeCol >= 0 && strokeRow >= 0) {
            BrushEngine.stroke(stack.active(), strokeCol, strokeRow, col, row,
                    inkArgb, strokeKind(), tipSize, tipFlow);
            untouched = false;
        } else {
            paintCell(row, col);
        }
        strokeCol = col;
        strokeRow = row;
    }

    private BrushKind strokeKind() {
        return activeTool == Tool.ERASER ? BrushKind.ERASER : activeKind;
    }

    @Override
    public boolean mouseReleased(AppContext env, double mx, double my, int button) {
        release();
        // Fling runs on every release, including non-list drags. It only matters when dragBy moved
        // the list.
        layersScroll.fling(); // let the list coast after a drag
        endDrag();
        return false;
    }

    // ---- drag appliers --------------------------------------------------

    private void applySizeDrag(double my) {
        // Up is positive here. Example: grabH 100 and the pointer 25 px above the bottom gives f
        // 0.25, which rounds 1+3.75 to size 5.
        int rel = (int) (grabY + grabH - my);
        float f = Math.max(0f, Math.min(1f, (float) rel / Math.max(1, grabH)));
        tipSize = Math.max(1, Math.min(16, Math.round(1 + f * 15)));
    }

    /** Position inside the field sets saturation and value directly. */
    private void applySvDrag(double mx, double my) {
        hsvSat = Motion.clamp((float) (mx - grabX) / Math.max(1, grabW - 1));
        hsvVal = 1f - Motion.clamp((float) (my - grabY) / Math.max(1, grabH - 1));
        hsvToInk();
    }

    private void applyHueDrag(double my) {
        hsvHue = Motion.clamp((float) (my - grabY) / Math.max(1, grabH - 1));
        hsvToInk();
    }

    private void applyFlowDrag(double mx) {
        int rel = (int) (mx - grabX);
        // This divides by grabW, not grabW-1, so the right end of the strip reaches 255 only at or
        // past grabX+grabW.
        tipFlow = Math.max(0, Math.min(255, rel * 255 / Math.max(1, grabW)));
    }

    private void applyLayerOpacityDrag(double mx) {
        // The index is captured on press. If the stack changed since then and the index is out of
        // range, the drag does nothing.
        if (grabLayer < 0 || grabLayer >= stack.size()) return;
        int rel = (int) (mx - grabX);
        // Example: grabW 101 and the pointer 50 px in gives 50*255/100, which is 127.
        stack.get(grabLayer).opacity = Math.max(0, Math.min(255, rel * 255 / Math.max(1, grabW - 1)));
    }

    // ------------------------------------------------------------------ keyboard

    @Override
    public boolean keyPressed(AppContext env, int key, int scan, int mods) {
        telaSuja = true;
        boolean ctrl = (mods & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (mods & GLFW.GLFW_MOD_SHIFT) != 0;

        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (sheet == Sheet.NONE) return false;
            closeSheet();
            return true;
        }
        // GLFW keys 1..6 are consecutive, so their distance from KEY_1 selects SIZE_STOPS[0..5].
        // Other keys fall outside and become -1.
        int digito = key - GLFW.GLFW_KEY_1;
        if (digito < 0 || digito >= SIZE_STOPS.length) {
            digito = -1;
        }
        if (digito >= 0) {
            if (shift) { // Shift+digit selects a dock slot
                // Shift+1..6 selects only the first six dock slots. Slots 6..8 have no digit.
                selectSlot(digito);
            } else {
                tipSize = SIZE_STOPS[digito];
            }
            return true;
        }

        switch (key) {
            case GLFW.GLFW_KEY_B -> activeTool = Tool.BRUSH;
            case GLFW.GLFW_KEY_E -> activeTool = Tool.ERASER;
            case GLFW.GLFW_KEY_I -> activeTool = Tool.EYEDROPPER;
            case GLFW.GLFW_KEY_F -> activeTool = Tool.BUCKET;
            case GLFW.GLFW_KEY_C -> toggleSheet(Sheet.COLOR);
            case GLFW.GLFW_KEY_L -> toggleSheet(Sheet.LAYERS);
            case GLFW.GLFW_KEY_M -> toggleSheet(Sheet.MORE);
            case GLFW.GLFW_KEY_X -> swapInk();
            case GLFW.GLFW_KEY_LEFT_BRACKET -> stepSize(-1);
            case GLFW.GLFW_KEY_RIGHT_BRACKET -> stepSize(1);
            case GLFW.GLFW_KEY_COMMA -> stack.setActive(Math.max(0, stack.activeIndex() - 1));
            case GLFW.GLFW_KEY_PERIOD ->
                    stack.setActive(Math.min(stack.size() - 1, stack.activeIndex() + 1));
            case GLFW.GLFW_KEY_Z -> {
                // Plain Z cycles zoom (1x->2x->4x->1x); Ctrl+Z / Ctrl+Shift+Z undo/redo.
                if (!ctrl) cycleZoom();
                else if (shift) redo();
                else undo();
            }
            case GLFW.GLFW_KEY_Y -> { if (ctrl) redo(); else return false; }
            // Ctrl+S saves. Plain S pans down, matching WASD.
            case GLFW.GLFW_KEY_S -> { if (ctrl) commitCanvas(env); else pan(0, 1); }
            case GLFW.GLFW_KEY_N -> { if (ctrl) addLayer(env); else return false; }
            // Arrows and WASD pan the (zoomed) canvas.
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A -> pan(-1, 0);
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D -> pan(1, 0);
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_W -> pan(0, -1);
            case GLFW.GLFW_KEY_DOWN -> pan(0, 1);
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(AppContext env, double mx, double my, double scrollX, double scrollY) {
        if (sheet == Sheet.LAYERS) {
            Geo g = geo(env);
            // The list height here comes from the sheet height minus the header rows.
            // renderLayersSheet recomputes the max each frame from the actual top.
            int listH = sheetHeight(g) - 130 - 34;
            layersScroll.setMax(Math.max(0, stack.size() * 44 - listH));
            layersScroll.wheel(scrollY, 20f);
            return true;
        }
        if (sheet != Sheet.NONE) return true;
        if (scrollY == 0) return false;

        // The wheel zooms 1x/2x/4x around what is under the cursor.
        int novoZoom = scrollY > 0 ? zoomStep * 2 : zoomStep / 2; // wheel UP zooms in
        if (novoZoom < 1 || novoZoom > 4) return false;
        zoomAt(env, mx, my, novoZoom);
        return true;
    }

    // ------------------------------------------------------------------ tool ops

    private void selectSlot(int i) {
        ToolDef s = TOOLS[i];
        activeTool = s.tool;
        if (s.tool == Tool.BRUSH) activeKind = s.kind;
    }

    private int stopIndex() {
        for (int i = SIZE_STOPS.length - 1; i >= 0; i--) {
            // This looks for an exact stop. A size reached by the slider, such as 5, is not a stop
            // and falls back to index 0, so [ and ] then jump from stop 0.
            if (SIZE_STOPS[i] == tipSize) return i;
        }
        return 0;
    }

    private void stepSize(int dir) {
        int at = stopIndex() + dir;
        tipSize = SIZE_STOPS[Math.max(0, Math.min(SIZE_STOPS.length - 1, at))];
    }

    private void swapInk() {
        int guarda = inkArgb;
        inkArgb = inkPrev;
        inkPrev = guarda;
        inkToHsv();
    }

    /** Tip radius in CANVAS pixels. */
    private int tipRadiusCells() {
        // This currently has no caller among the methods here. It keeps the same pixel-brush rule
        // as previewRadius.
        if (activeKind == BrushKind.PIXEL && activeTool == Tool.BRUSH) return 1;
        return Math.max(1, tipSize);
    }

    /** Adopt a colour: the old ink becomes the previous one, and the new one goes
     *  into the recents. */
    private void pickInk(int argb) {
        // The previous ink only changes, and the pop only plays, when the colour is actually new.
        // Picking the current ink again still refreshes HSV and the recents.
        if (argb != inkArgb) {
            inkPrev = inkArgb;
            colorPop.start();
        }
        inkArgb = argb;
        inkToHsv();
        pushSwatch(argb);
    }

    private void pushSwatch(int argb) {
        // Recents are stored fully opaque, so tints differing only in alpha collapse into one
        // entry.
        Integer chave = 0xFF000000 | (argb & 0xFFFFFF);
        // The list is rebuilt from a copy so the new colour goes first and a duplicate moves to
        // the front. The total is capped at 8.
        java.util.LinkedHashSet<Integer> anteriores = new java.util.LinkedHashSet<>(swatches);
        anteriores.remove(chave);
        swatches.clear();
        swatches.add(chave);
        for (Integer c : anteriores) {
            if (swatches.size() >= 8) break;
            swatches.add(c);
        }
    }

    // ------------------------------------------------------------------ canvas ops

    private void paintCell(int row, int col) {
        // Cells outside 0..63 are dropped here. cellUnder may return them while zoomed or at the
        // grid edge.
        if (col < 0 || col >= PX_COLS || row < 0 || row >= PX_ROWS) return;

        if (activeTool == Tool.EYEDROPPER) {
            sampleInk(row, col);
            return;
        }
        PaintLayer alvo = stack.active();
        if (alvo.locked) return;

        if (activeTool == Tool.BUCKET) {
            BrushEngine.floodFill(alvo, col, row, inkArgb, 0);
        } else {
            BrushEngine.stamp(alvo, col, row, inkArgb, strokeKind(), tipSize, tipFlow);
        }
        untouched = false;
    }

    /** Eyedropper: samples the FLATTENED composite, so what you pick up is what you saw. */
    private void sampleInk(int row, int col) {
        int amostra = stack.composite()[row * PX_COLS + col];
        // A fully transparent sample leaves the ink unchanged, but the tool still switches back to
        // the brush.
        if (alphaOf(amostra) > 0) pickInk(0xFF000000 | (amostra & 0xFFFFFF));
        activeTool = Tool.BRUSH; // one sample, then back to the brush
    }

    /** Apply a transform to every layer as ONE undoable step. */
    private void transformAll(java.util.function.Consumer<int[]> op) {
        mark();
        for (int k = 0; k < stack.size(); k++) op.accept(stack.get(k).pixels);
    }

    private static void swap(int[] px, int i, int j) {
        int guarda = px[i];
        px[i] = px[j];
        px[j] = guarda;
    }

    private static void flipH(int[] px) {
        for (int y = 0; y < 64; y++) {
            int base = y * 64;
            for (int x = 0; x < 32; x++) swap(px, base + x, base + 63 - x);
        }
    }

    private static void flipV(int[] px) {
        for (int y = 0; y < 32; y++) {
            int alto = y * 64;
            int baixo = (63 - y) * 64;
            for (int x = 0; x < 64; x++) swap(px, alto + x, baixo + x);
        }
    }

    /** Rotate 90 degrees clockwise: transpose, then mirror. */
    private static void rotate90(int[] px) {
        for (int y = 0; y < 64; y++) {
            // Only pairs with x > y are swapped, so each off-diagonal pair is swapped once.
            // Swapping every pair would transpose twice and cancel out.
            for (int x = y + 1; x < 64; x++) swap(px, y * 64 + x, x * 64 + y);
        }
        // A transpose followed by a horizontal mirror gives a clockwise turn. Example: the
        // top-right pixel (63,0) ends at the bottom-right (63,63).
        flipH(px);
    }

    private static int invertRgb(int argb) {
        if (alphaOf(argb) == 0) return argb; // transparent stays transparent
        return (argb & 0xFF000000) | (~argb & 0xFFFFFF);
    }

    // ---- history: depth-20 snapshot stacks (layer operations are undoable too)

    private void stash(Deque<LayerStack> pilha) {
        pilha.push(stack.snapshot());
        while (pilha.size() > HISTORY_MAX) pilha.removeLast();
    }

    private void mark() {
        stash(past);
        future.clear();
    }

    private void rewind(Deque<LayerStack> de, Deque<LayerStack> para) {
        if (de.isEmpty()) return;
        // The current state goes onto the opposite stack before restoring. This lets undo and redo
        // round-trip without losing a step.
        stash(para);
        stack.restoreFrom(de.pop());
    }

    private void undo() {
        rewind(past, future);
    }

    private void redo() {
        rewind(future, past);
    }

    // ------------------------------------------------------------------ persistence

    private void loadSeed(AppContext env) {
        // Once a seed has decoded, later opens skip loading. Without this guard, reopening the app
        // would overwrite edits with the saved copy.
        if (seedCache != null) return; // never re-apply
        List<PaintCanvas> salvos = env.snapshot().paint().canvases();
        if (salvos.isEmpty()) return;
        String semente = salvos.get(0).pixels();
        // seedCache is only set when decodeInto returns true. An "img:" reference whose bytes have
        // not arrived returns false, so it is retried on the next open.
        if (decodeInto(semente)) seedCache = semente;
        // An image still fetching is NOT marked as seen: the next open asks again.
    }

    /** Load a saved drawing. Accepts an image reference ({@code "img:"} + UUID,
     *  fetched via {@link DeviceClient#blob(java.util.UUID)}), the {@code "PNG:"} base64
     *  format, or the legacy 4096-char palette format. Returns {@code false} when a
     *  reference's bytes are not here yet, so the caller can try again later. */
    private boolean decodeInto(String pixels) {
        if (pixels == null) return false;
        if (pixels.startsWith("img:")) return decodeRef(pixels);
        telaSuja = true;
        // The length check requires at least four characters after "PNG:". Anything shorter falls
        // to the legacy palette branch.
        if (pixels.startsWith("PNG:") && pixels.length() > 8) {
            decodePng(pixels.substring(4));
        } else if (!pixels.isEmpty()) {
            decodeLegacy(pixels);
        }
        return true;
    }

    /** Resolve an {@code "img:"} reference to bytes that have ALREADY arrived. */
    private boolean decodeRef(String referencia) {
        java.util.UUID id;
        try {
            id = java.util.UUID.fromString(referencia.substring("img:".length()));
        } catch (IllegalArgumentException referenciaTorta) {
            // A reference that does not parse as a UUID counts as handled and returns true.
            // Returning false here would re-request it on every open with no hope of success.
            return true; // corrupt reference: nothing to fetch
        }
        byte[] png = DeviceClient.blob(id);
        if (png == null) {
            DeviceClient.requestImage(id);
            // blob returns null while the bytes are missing. A fetch is requested and false is
            // returned, so the caller keeps the seed guard open.
            return false; // in flight: leave the guard open
        }
        telaSuja = true;
        decodePng(png);
        return true;
    }

    /** Swap in a fresh layer stack and return the layer at index 1 to receive the pixels. */
    private PaintLayer freshBase() {
        stack = new LayerStack();
        // The pixels go into index 1, not index 0, of a new LayerStack. This assumes a fresh stack
        // holds at least two layers. Every decode replaces the whole stack, so any open drawing
        // and its layers are dropped, though not the undo history.
        return stack.get(1);
    }

    private void decodePng(String base64) {
        try {
            decodePng(java.util.Base64.getDecoder().decode(base64));
        } catch (IllegalArgumentException torto) {
            // Corrupt base64: leave the drawing as it is.
        }
    }

    /** Decode a 64x64 PNG into a fresh base layer, swapping red and blue for each pixel.
     *  Anything other than a 64x64 image is ignored. */
    private void decodePng(byte[] bytes) {
        try (net.minecraft.class_1011 img = net.minecraft.class_1011.method_4309(
                new java.io.ByteArrayInputStream(bytes))) {
            // Only an exact 64x64 image is taken. Any other size returns before freshBase, so the
            // current drawing survives.
            if (img.method_4307() != PX_COLS || img.method_4323() != PX_ROWS) return;
            PaintLayer destino = freshBase();
            for (int y = 0; y < PX_ROWS; y++) {
                for (int x = 0; x < PX_COLS; x++) {
                    destino.pixels[y * PX_COLS + x] = swapRedBlue(img.method_4315(x, y));
                }
            }
            untouched = false;
        } catch (Throwable torto) {
            // Undecodable bytes: leave the drawing as it is.
        }
    }

    /** 4096 palette chars into ARGB. Unknown chars stay holes (alpha 0). */
    private void decodeLegacy(String pixels) {
        PaintLayer destino = freshBase();
        // Input shorter than 4096 characters fills only the leading pixels. Characters beyond 4096
        // are ignored.
        int fim = Math.min(PX_TOTAL, pixels.length());
        for (int i = 0; i < fim; i++) {
            int idx = ColorPalette.idxOfChar(pixels.charAt(i));
            if (idx < 0) continue; // unknown char -> stays a hole
            destino.pixels[i] = 0xFF000000 | (ColorPalette.colorOf(idx) & 0xFFFFFF);
            // The drawing hint clears only if at least one character decoded to a colour.
            untouched = false;
        }
    }

    /** Swap the R and B channels. */
    private static int swapRedBlue(int c) {
        // Exchanges bytes 0 and 2 and keeps alpha and green in place. Example: 0x80112233 becomes
        // 0x80332211. The conversion is its own inverse, so the same call serves upload, PNG
        // encode and PNG decode.
        return (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >>> 16) & 0xFF);
    }

    private void commitCanvas(AppContext env) {
        // PNG:<base64>; payloads over 16384 chars fall back to the legacy palette format.
        String pacote = encodePng();
        // encodePng can return null on failure or when its output is too long. The palette string
        // is always PX_TOTAL characters long.
        if (pacote == null) pacote = encodePalette();
        DeviceClient.savePaint(env.ownerId(), "Paint", pacote);
        env.screen().toast("Drawing saved");
    }

    /** The composite as {@code "PNG:"} + base64, or null when it fails or is too long. */
    private String encodePng() {
        try (net.minecraft.class_1011 img = new net.minecraft.class_1011(
                net.minecraft.class_1011.class_1012.field_4997, PX_COLS, PX_ROWS, false)) {
            int[] flat = stack.composite();
            for (int i = 0; i < PX_TOTAL; i++) {
                img.method_4305(i % PX_COLS, i / PX_COLS, swapRedBlue(flat[i]));
            }
            String pacote = "PNG:" + java.util.Base64.getEncoder().encodeToString(img.method_24036());
            // Payloads over 16384 characters return null, and the caller falls back to the palette
            // form.
            return pacote.length() > 16384 ? null : pacote; // too long -> legacy
        } catch (Throwable t) {
            return null;
        }
    }

    /** Legacy palette form: nearest palette index per pixel; alpha below 32 becomes '.'. */
    private String encodePalette() {
        int[] paleta = new int[16];
        for (int p = 0; p < paleta.length; p++) paleta[p] = ColorPalette.colorOf(p);
        int[] flat = stack.composite();
        char[] saida = new char[PX_TOTAL];
        for (int i = 0; i < PX_TOTAL; i++) {
            // Alpha below 32 is written as '.', and everything else goes to the nearest of palette
            // indices 0..15. Palette entries equal to 0 are skipped by nearestIn. If every entry
            // is skipped, index 0 is used.
            saida[i] = alphaOf(flat[i]) < 32 ? '.'
                    : ColorPalette.hexOf(nearestIn(paleta, 0, flat[i], 0));
        }
        return new String(saida);
    }

    // ---- maps: the drawing converted to 256-entry map colour ids ----

    private static int[] mapTableCache = null;

    private static int[] mapTable() {
        // The table is built once per class and shared by all instances. An entry whose lookup
        // throws becomes 0, which nearestIn then skips.
        if (mapTableCache != null) return mapTableCache;
        int[] tabela = new int[256];
        for (int i = 0; i < tabela.length; i++) {
            try {
                tabela[i] = net.minecraft.class_3620.method_38480(i);
            } catch (Throwable t) {
                tabela[i] = 0;
            }
        }
        mapTableCache = tabela;
        return tabela;
    }

    private static long rgbDist2(int a, int b) {
        int dr = ((a >>> 16) & 0xFF) - ((b >>> 16) & 0xFF);
        int dg = ((a >>> 8) & 0xFF) - ((b >>> 8) & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        return (long) dr * dr + (long) dg * dg + (long) db * db;
    }

    /** Nearest table index from {@code desde}; ignores zero entries, returns
     *  {@code padrao} when none qualify. */
    private static int nearestIn(int[] tabela, int desde, int argb, int padrao) {
        int melhor = padrao;
        long menor = Long.MAX_VALUE;
        for (int i = desde; i < tabela.length; i++) {
            // Entries equal to 0 never win, so colours whose lookup failed or were zero are never
            // chosen.
            if (tabela[i] == 0) continue;
            long d = rgbDist2(argb, tabela[i]);
            // The comparison is strict, so on equal distances the lowest index wins.
            if (d < menor) { menor = d; melhor = i; }
        }
        return melhor;
    }

    /** Nearest map colour id from index 4 on; alpha below 32 maps to 0. */
    private static byte mapColorFor(int argb) {
        if (alphaOf(argb) < 32) return 0;
        // The search starts at index 4, and 4 is also the fallback when nothing qualifies. Id 0 is
        // reserved for alpha below 32.
        return (byte) nearestIn(mapTable(), 4, argb, 4);
    }

    /** 128x128 map bytes: each canvas pixel covers 2x2 map pixels. */
    private byte[] toMapBytes() {
        int[] flat = stack.composite();
        byte[] saida = new byte[128 * 128];
        for (int i = 0; i < saida.length; i++) {
            // Each canvas pixel fills a 2x2 block of the 128x128 map. Example: map index 130,
            // which is x=2 and y=1, reads canvas column 1, row 0.
            int col = (i % 128) / 2;
            int row = (i / 128) / 2;
            saida[i] = mapColorFor(flat[row * PX_COLS + col]);
        }
        return saida;
    }

    private void deliverAsMap(AppContext env) {
        String b64 = java.util.Base64.getEncoder().encodeToString(toMapBytes());
        // The map bytes are computed before the save. Both come from the same unchanged composite,
        // so the order does not affect the content.
        commitCanvas(env); // the saved drawing updates too
        DeviceClient.paintToFrame(env.ownerId(), b64);
        env.screen().toast("Map added to inventory");
    }

    // ------------------------------------------------------------------ public API

    /** Load encoded pixels in any format {@link #decodeInto} accepts. */
    public void setPaintPixels(String encoded) {
        decodeInto(encoded);
    }

    /** The drawing in the 64x64, 16-colour palette form. */
    public String getPaintPixels() {
        // This always exports the lossy 16-colour form, not the PNG one.
        return encodePalette();
    }

    /** {@code {x, y, side, side}} of the canvas grid as last drawn, or {@code null}
     *  before it has been drawn. */
    public int[] canvasRect() {
        // shotSide stays 0 until the first render, so callers get null until then.
        if (shotSide <= 0) return null;
        return new int[] { shotX, shotY, shotSide, shotSide };
    }
}
