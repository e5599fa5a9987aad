/*
 * Runs a 64×64, multi-layer paint screen for the device. Each frame, render builds a Geo from the
 * device layout and zoom, then draws the header, the canvas, the size slider, the tool dock and an
 * optional bottom sheet (color, layers or actions) on top. A click sets grab to a DragTarget,
 * mouseDragged routes later movement by it, and mouseReleased clears it. Strokes, fills,
 * transforms and layer actions call mark() first, so undo and redo can restore LayerStack
 * snapshots. The layers are composited into a dynamic texture, rebuilt only when telaSuja is set.
 * Saving sends the composite through DeviceClient as base64 PNG or as a 16-color palette string.
 */
package com.lanvotro.gui.apps;

import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.paint.PaintCanvas;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.ColorPalette;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.DeviceTheme;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;
import com.lanvotro.gui.apps.paint.BrushEngine;
import com.lanvotro.gui.apps.paint.BrushKind;
import com.lanvotro.gui.apps.paint.LayerStack;
import com.lanvotro.gui.apps.paint.PaintLayer;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.MapColor;

/**
 * Device app screen; onOpen, render, the mouse and key handlers and onClose are the entry points,
 * and all state below lives for the life of the instance.
 */
public final class PaintApp extends AppScreen {

    /**
     * Canvas size in cells. PX_TOTAL is 64*64. geo, clampPan, cycleZoom, pan, zoomAt, drawThumb
     * and the texture size use a literal 64, so these three constants and those literals have to
     * change together.
     */
    private static final int PX_COLS = 64;
    private static final int PX_ROWS = 64;
    private static final int PX_TOTAL = 4096;

    /**
     * BRUSH strokes with activeKind, ERASER strokes with BrushKind.ERASER, BUCKET floods on a
     * single click, and EYEDROPPER samples the canvas and then switches back to BRUSH.
     */
    public enum Tool { BRUSH, ERASER, BUCKET, EYEDROPPER }

    /**
     * A dock entry: the label shown in the header subtitle, the tool it selects and, for stroking
     * tools, the brush kind; kind is null for bucket and eyedropper.
     */
    private record ToolDef(String label, Tool tool, BrushKind kind) {}

    /**
     * Array order is the dock slot order. Slot i draws TOOL_ICONS[i] and selectSlot(i) reads
     * TOOLS[i]. Shift plus a digit key reaches only the first SIZE_STOPS.length slots.
     */
    private static final ToolDef[] TOOLS = {
        new ToolDef("Pencil", Tool.BRUSH, BrushKind.PENCIL),
        new ToolDef("Airbrush", Tool.BRUSH, BrushKind.AIRBRUSH),
        new ToolDef("Marker", Tool.BRUSH, BrushKind.MARKER),
        new ToolDef("Calligraphy", Tool.BRUSH, BrushKind.CALLIGRAPHY),
        new ToolDef("Dither", Tool.BRUSH, BrushKind.DITHER),
        new ToolDef("Pixel", Tool.BRUSH, BrushKind.PIXEL),
        new ToolDef("Eraser", Tool.ERASER, BrushKind.ERASER),
        new ToolDef("Bucket", Tool.BUCKET, null),
        new ToolDef("Eyedropper", Tool.EYEDROPPER, null)
    };

    /**
     * Builds a texture location in the "celular" namespace; for example "pencil" becomes
     * celular:textures/gui/pintura/pencil.png.
     */
    private static ResourceLocation pinturaIcon(String nome) {
        return ResourceLocation.fromNamespaceAndPath("celular", "textures/gui/pintura/" + nome + ".png");
    }

    /**
     * Parallel to TOOLS by index; drawToolIcon looks icons up by slot number, so both arrays must
     * keep the same order and length.
     */
    private static final ResourceLocation[] TOOL_ICONS = {
        pinturaIcon("pencil"),
        pinturaIcon("airbrush"),
        pinturaIcon("marker"),
        pinturaIcon("calligraphy"),
        pinturaIcon("dither"),
        pinturaIcon("pixel"),
        pinturaIcon("eraser"),
        pinturaIcon("bucket"),
        pinturaIcon("dropper")
    };

    /**
     * Indexed by header button id: 0 undo, 1 redo, 2 layers sheet, 3 more sheet. This matches the
     * switch in mouseClicked and the headerBtn calls in renderHeader.
     */
    private static final ResourceLocation[] HEADER_ICONS = {
        pinturaIcon("undo"),
        pinturaIcon("redo"),
        pinturaIcon("layers"),
        SocialIcons.MORE,
    };

    // Tool slots plus the ink swatch at the end of the dock.
    private static final int SLOTS = TOOLS.length + 1;

    /**
     * Row i of the More sheet runs runMoreAction case i and draws drawMoreIcon case i. The
     * second-to-last row is drawn in the warning red.
     */
    private static final String[] MORE_LABELS = {
        "Save drawing", "Save to Gallery", "Post to Social", "Send in Messages", "Make a map",
        "Flip horizontal", "Flip vertical", "Rotate 90°", "Invert colors",
        "Clear layer", "New drawing"
    };

    /**
     * Parallel to MORE_LABELS. A non-null entry puts a section title above that row, and moreRowY
     * adds 18 px for it.
     */
    private static final String[] MORE_SECTIONS = {
        "SHARE", null, null, null, null,
        "TRANSFORM", null, null, null,
        "LAYER", null
    };

    /**
     * Sheet slide-in and backdrop-dim duration in milliseconds.
     */
    private static final long SHEET_MS = 300;

    /**
     * Duration of the dock highlight sliding between tool slots.
     */
    private static final long TOOL_MS = 180;

    /**
     * Duration of the animated size value that drives the slider knob and the brush preview ring.
     */
    private static final long SIZE_MS = 140;

    /**
     * Spring-back duration shared by released header buttons and the ink swatch pop.
     */
    private static final long POP_MS = 240;

    /**
     * The bottom sheet that is open. While it is anything but NONE, sheetClick takes all clicks
     * and the canvas takes no input.
     */
    private enum Sheet { NONE, COLOR, LAYERS, MORE }

    /**
     * What the current drag edits: set on click, read in mouseDragged, reset to NONE by endDrag.
     */
    private enum DragTarget { NONE, CANVAS, SIZE, SV, HUE, FLOW, LAYER_OPACITY }

    /**
     * Layer stack being edited. It is replaced wholesale by "New drawing", by freshBase and by
     * undo/redo restores, so do not keep a reference to it or its layers across those calls.
     */
    private LayerStack camadas = new LayerStack();

    private int inkArgb = 0xFF202830;

    /**
     * Partner ink for swapInk; pickInk moves the old ink here whenever the color changes.
     */
    private int inkPrev = 0xFFFFFFFF;

    /**
     * HSV mirror of inkArgb, each in 0..1, driving the color sheet knobs. hsvToInk writes ink from
     * these values and inkToHsv reads them back from ink.
     */
    private float hsvHue = 0.58f;

    private float hsvSat = 0.28f;

    private float hsvVal = 0.19f;

    private Tool activeTool = Tool.BRUSH;

    private BrushKind activeKind = BrushKind.PENCIL;

    /**
     * Brush size, kept within 1..16 by applySizeDrag and by the SIZE_STOPS table.
     */
    private int tipSize = 2;

    /**
     * Stroke opacity 0..255, passed to BrushEngine. It is shown as tipFlow*100/255 percent, so 128
     * shows as 50%.
     */
    private int tipFlow = 255;

    /**
     * Zoom factor, only ever 1, 2 or 4. The visible span is 64/zoomStep cells per side.
     */
    private int zoomStep = 1;

    /**
     * Top-left visible cell, clamped by clampPan to 0..64-visible on both axes.
     */
    private int panCol = 0, panRow = 0;

    /**
     * Undo and redo stacks of LayerStack snapshots, newest at the head, each capped at HISTORY_MAX
     * by stash.
     */
    private final Deque<LayerStack> past = new ArrayDeque<>(), future = new ArrayDeque<>();

    /**
     * Recent colors, newest first in iteration order, alpha forced opaque, at most 8 entries.
     */
    private final LinkedHashSet<Integer> swatches = new LinkedHashSet<>();

    /**
     * Pixel string of the saved canvas once it has decoded; while it is non-null, loadSeed does
     * nothing on later opens.
     */
    private String seedCache = null;

    /**
     * True until something paints a cell; shows the draw hint. New drawing sets it again.
     */
    private boolean untouched = true;

    private Sheet sheet = Sheet.NONE;

    /**
     * Canvas grid rectangle recorded on each render for canvasRect; shotSide 0 means no frame has
     * been drawn yet.
     */
    private int shotX = -1, shotY = -1, shotSide = 0;

    /**
     * Canvas texture cache. telaSuja marks it for a rebuild, and telaXadrez remembers which
     * checker color is baked in, so a theme change also forces a rebuild.
     */
    private DynamicTexture telaTex;
    private net.minecraft.resources.ResourceLocation telaId;
    private boolean telaSuja = true;
    private int telaXadrez;

    private final Motion.Timer sheetT = new Motion.Timer();
    private final Motion.Scroll layersScroll = new Motion.Scroll();
    private int layersScrollPx = 0;
    private final Motion.Value toolV = new Motion.Value(0, TOOL_MS, Motion.OUT_CUBIC);
    private final Motion.Value sizeV = new Motion.Value(2, SIZE_MS, Motion.OUT_CUBIC);
    private final Motion.Timer colorPop = new Motion.Timer();
    private static final long OPEN_MS = 200;
    private final Motion.Timer openT = new Motion.Timer();
    /**
     * Header button id shown pressed, or -1. render releases a non-held press after PRESS_MS; a
     * held press waits for mouseReleased.
     */
    private int pressedBtn = -1;
    private boolean pressHeld;
    private final Motion.Timer pressT = new Motion.Timer();
    private int releasedBtn = -1;
    private final Motion.Timer releaseT = new Motion.Timer();
    private static final long PRESS_MS = 90;

    /**
     * Last cell of the live stroke, so each drag joins to it; -1 means no stroke point yet.
     */
    private int strokeCol = -1, strokeRow = -1;
    private boolean strokeLive = false;

    private DragTarget grab = DragTarget.NONE;
    /**
     * Track origin and length captured on click, so drag math reuses the layout from the moment of
     * the click. grabLayer pins the layer an opacity drag edits.
     */
    private int grabLayer = -1, grabChannel = -1, grabX, grabW, grabY, grabH;

    /**
     * Sheet layout offsets, all relative to the sheet top: color/props area, props card height and
     * the layer action row.
     */
    private static final int SV_H = 132, HUE_W = 20, PROPS_Y = 44, PROPS_H = 76, ACTIONS_Y = 130;
    private static final int LAYER_ROW_H = 40, LAYER_ROW_STEP = 44;

    /**
     * Prefix of a saved pixel string that holds a UUID image reference instead of pixel data.
     */
    private static final String PREFIXO_REF = "img:";

    public PaintApp() { super("Paint", 6); }

    /**
     * Layout for one frame. gridX/gridY is the top-left of the visible grid, cell is the pixel
     * size of one canvas cell, cells is the count of visible cells per side, dockY is the dock
     * top, and sizeY/sizeH span the vertical size slider.
     */
    private record Geo(int x, int y, int w, int h,
                       int gridX, int gridY, int cell, int cells,
                       int dockY, int sizeY, int sizeH) {
        int gridW() { return cell * cells; }
        int cardX() { return gridX - 8; }
        int cardY() { return gridY - 8; }
        /**
         * Card side is the grid plus 8 px of margin on each side, matching cardX and cardY.
         */
        int cardS() { return gridW() + 16; }
        int dockX() { return x + 8; }
        int dockW() { return w - 16; }
        int dockH() { return 44; }
        int slotD() { return 26; }
        int slotGap() { return 6; }
        /**
         * Centers the row of SLOTS circles in the dock. With SLOTS 10, slot 26 and gap 6, total =
         * 260+54 = 314; a 334 px dock gives inicio = dockX+10, and slot i sits 32 px further right
         * per index.
         */
        int slotX(int i) {
            int total = SLOTS * slotD() + (SLOTS - 1) * slotGap();
            int inicio = dockX() + (dockW() - total) / 2;
            return inicio + i * (slotD() + slotGap());
        }
        int slotCy() { return dockY + dockH() / 2; }
        int sizeX() { return x + 8; }
        int sizeW() { return 24; }
        int actD() { return 24; }
        int actY() { return y + 10; }
        /**
         * Right-aligns the four header buttons: the block is 4*24+18 = 114 px (three 6 px gaps)
         * and ends 12 px from the right edge; button i is offset by i*30.
         */
        int actX(int i) { return x + w - 12 - (4 * actD() + 18) + i * (actD() + 6); }
    }

    /**
     * Recomputes the whole layout from the device layout and zoom on each call, and clamps the pan
     * as a side effect. Example: w 200, availH 180, zoom 1 gives available 164, cells 64, cell
     * 164/64 = 2, a 128 px grid and gridX = x+36. cell never drops below 2, so on small screens
     * the grid can exceed the available space.
     */
    private Geo geo(AppContext env) {
        DeviceLayout l = env.layout();
        int x = l.screenX, y = l.screenY + 22, w = l.screenW;
        // The app area is at least 160 px tall even when the nav bar leaves less room.
        int h = Math.max(160, l.navBarY - y);
        int dockY = y + h - 54;
        int canvasTop = y + 52;
        int availH = Math.max(64, dockY - 8 - canvasTop);
        // 64, 32 or 16 visible cells for zoom 1, 2 or 4.
        int cells = Math.max(1, 64 / zoomStep);
        clampPan(cells);
        int available = Math.min(w - 36, availH - 16);
        int cell = Math.max(2, available / cells);
        int lado = cell * cells;
        // Size slider height: availH-40, clamped to 96..184 (PROPS_H+108), then centered beside
        // the canvas.
        int propsH = Math.max(96, Math.min(PROPS_H + 108, availH - 40));
        return new Geo(x, y, w, h,
            x + (w - lado) / 2, canvasTop + (availH - lado) / 2,
            cell, cells, dockY, canvasTop + (availH - propsH) / 2, propsH);
    }

    private static boolean overCanvas(Geo geo, double mx, double my) {
        return inside(mx, my, geo.gridX(), geo.gridY(), geo.gridW(), geo.gridW());
    }

    /**
     * Maps a screen point to a canvas cell by whole cells from the grid origin plus the pan
     * offset. Callers that paint check overCanvas first, so the offsets are not negative there.
     */
    private int[] cellUnder(Geo geo, double mx, double my) {
        int col = (int) ((mx - geo.gridX()) / geo.cell()) + panCol;
        int row = (int) ((my - geo.gridY()) / geo.cell()) + panRow;
        return new int[] { col, row };
    }

    /**
     * Keeps the pan window inside the 64-cell canvas. At zoom 2 the limit is 32, so a pan of 40
     * becomes 32 and -3 becomes 0.
     */
    private void clampPan(int visiveis) {
        int limite = Math.max(0, 64 - visiveis);
        panCol = Math.min(limite, Math.max(0, panCol));
        panRow = Math.min(limite, Math.max(0, panRow));
    }

    private void resetView() { zoomStep = 1; panCol = 0; panRow = 0; }

    /**
     * Steps 1 → 2 → 4 → 1, then re-clamps the pan for the new span.
     */
    private void cycleZoom() {
        zoomStep = zoomStep >= 4 ? 1 : zoomStep * 2;
        clampPan(64 / zoomStep);
    }

    /**
     * Moves the view a quarter of the visible span per press; at zoom 2 (32 cells) that is 8
     * cells.
     */
    private void pan(int dCol, int dRow) {
        int visiveis = 64 / zoomStep;
        int passo = Math.max(1, visiveis / 4);
        panCol += dCol * passo;
        panRow += dRow * passo;
        clampPan(visiveis);
    }

    /**
     * Reads the cell under the pointer at the old zoom, then centers the new view on it. Example:
     * pointer on cell (40,10), new zoom 4 gives a span of 16 and a pan of (32,2), which stays
     * within the clamp limit of 48.
     */
    private void zoomAt(AppContext env, double mx, double my, int novoZoom) {
        int[] alvo = cellUnder(geo(env), mx, my);
        zoomStep = novoZoom;
        int visiveis = 64 / zoomStep;
        panCol = alvo[0] - visiveis / 2;
        panRow = alvo[1] - visiveis / 2;
        clampPan(visiveis);
    }

    /**
     * Decodes the saved canvas (only until it first succeeds), starts the card zoom-in and clears
     * any stale header press.
     */
    @Override public void onOpen(AppContext env) {
        loadSeed(env);
        openT.start();
        release();
    }

    /**
     * Closes sheets without saving a swatch, drops drag state and frees the GPU texture; the next
     * render re-registers it.
     */
    @Override public void onClose() {
        sheet = Sheet.NONE;
        sheetT.stop();
        endDrag();
        release();
        liberarTela();
    }

    /**
     * Any failure while releasing is ignored. The fields are cleared and the dirty flag set
     * anyway, so telaTextura builds a new texture next time.
     */
    private void liberarTela() {
        if (telaId != null) {
            try { Minecraft.getInstance().getTextureManager().release(telaId); }
            catch (Throwable ignored) {}
        }
        telaId = null;
        telaTex = null;
        telaSuja = true;
    }

    /**
     * Draw order is back to front: background, header, canvas, slider, dock, and the sheet last so
     * its dim layer covers the rest.
     */
    @Override public void render(AppContext env, int hoverX, int hoverY, float partialTick) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        Geo geo = geo(env);
        shotX = geo.gridX(); shotY = geo.gridY(); shotSide = geo.gridW();
        if (pressedBtn >= 0 && !pressHeld && pressT.elapsedMs() > PRESS_MS) release();
        // Feeds the target size into the animated value; the slider knob and preview ring read
        // sizeV, which eases toward tipSize.
        sizeV.set(tipSize);

        g.fill(geo.x(), geo.y(), geo.x() + geo.w(), geo.y() + geo.h(), v2Bg(t));

        renderHeader(env, geo, hoverX, hoverY);
        renderCanvas(env, geo, hoverX, hoverY);
        renderSizeSlider(env, geo);
        renderDock(env, geo, hoverX, hoverY);
        if (sheet != Sheet.NONE) renderSheet(env, geo, hoverX, hoverY);
    }

    private void renderHeader(AppContext env, Geo geo, int hoverX, int hoverY) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        drawScaled(g, Fonts.bold(), "Paint", geo.x() + 16, geo.y() + 12, 1.6f, t.onSurface);
        // Example subtitle: "Pencil · 2 px · layer 1/1".
        String sub = toolName() + " · " + tipSize + " px · layer "
            + (camadas.activeIndex() + 1) + "/" + camadas.size();
        draw(env, fit(env, sub, geo.w() - 140), geo.x() + 16, geo.y() + 30, v2Muted(t));

        headerBtn(env, geo, 0, !past.isEmpty(), false, hoverX, hoverY);
        headerBtn(env, geo, 1, !future.isEmpty(), false, hoverX, hoverY);
        headerBtn(env, geo, 2, true, sheet == Sheet.LAYERS, hoverX, hoverY);
        headerBtn(env, geo, 3, true, sheet == Sheet.MORE, hoverX, hoverY);
    }

    /**
     * Draws one round header button scaled by its press animation. The hover zone is a 36 px
     * square around the center, wider than the 24 px disc, while the click in mouseClicked tests
     * only the exact disc box.
     */
    private void headerBtn(AppContext env, Geo geo, int btn, boolean enabled, boolean active,
                           int hoverX, int hoverY) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        int accent = corDeDestaque(t);
        int d = geo.actD(), cx = geo.actX(btn) + d / 2, cy = geo.actY() + d / 2;
        // Disabled or already active buttons get no hover fill.
        boolean hover = enabled && !active
            && inside(hoverX, hoverY, cx - 18, cy - 18, 36, 36);
        g.pose().pushPose();
        Motion.scaleAround(g, cx, cy, btnScale(btn));
        fillCircle(g, cx, cy, d / 2, active ? accent : hover ? v2Card(t) : v2High(t));
        // Active buttons use the on-accent color; disabled ones are muted and faded to alpha 80.
        int fg = active ? v2OnAccent(accent) : enabled ? t.onSurface : withAlpha(v2Muted(t), 80);
        int ico = 14;
        SocialIcons.blitTinted(g, HEADER_ICONS[btn], cx - ico / 2, cy - ico / 2, ico, ico, fg);
        g.pose().popPose();
    }

    private void press(int id, boolean held) {
        pressedBtn = id; pressHeld = held; pressT.start();
    }

    private void release() {
        if (pressedBtn < 0) return;
        releasedBtn = pressedBtn; releaseT.start(); pressedBtn = -1;
    }

    /**
     * Pressed buttons shrink to 0.94 over PRESS_MS; after release the last button springs back to
     * 1 over POP_MS. Reduced-motion mode skips both.
     */
    private float btnScale(int id) {
        if (Motion.reduced()) return 1f;
        if (id == pressedBtn)
            return Motion.lerp(1f, 0.94f, pressT.t(PRESS_MS, Motion.OUT_CUBIC));
        if (id == releasedBtn && releaseT.running(POP_MS))
            return Motion.lerp(0.94f, 1f, releaseT.t(POP_MS, Motion.SPRING));
        return 1f;
    }

    /**
     * Draws the canvas card, the composited pixels, the hint, the zoom badge, the hidden or locked
     * warning and the brush preview ring.
     */
    private void renderCanvas(AppContext env, Geo geo, int hoverX, int hoverY) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        int cardX = geo.cardX(), cardY = geo.cardY(), cardS = geo.cardS();

        // Opening animation scales the card from 0.97 to 1. The pose is pushed only while the
        // scale is below 1 and popped at the end of this method.
        float zoomIn = Motion.lerp(0.97f, 1f, openT.t(OPEN_MS, Motion.OUT_CUBIC));
        boolean zooming = zoomIn < 0.999f;
        if (zooming) {
            g.pose().pushPose();
            Motion.scaleAround(g, cardX + cardS / 2f, cardY + cardS / 2f, zoomIn);
        }
        tintPanel(g, cardX - 2, cardY + 5, cardS + 4, cardS, 16, t.dark ? 0x59000000 : 0x24000000);
        roundedPanel(g, cardX, cardY, cardS, cardS, 14, t.dark ? v2Card(t) : 0xFFE2E7EF, 0);

        int cell = geo.cell(), cells = geo.cells();
        int gx = geo.gridX(), gy = geo.gridY();
        int checkA = t.dark ? 0xFF262D3D : 0xFFE4E9F1;
        int checkB = t.dark ? 0xFF1E2431 : 0xFFF6F8FC;
        // Visible cell range, cut to the canvas bounds so the blit never reads past the 64×64
        // texture.
        int rowIni = Math.max(0, panRow), colIni = Math.max(0, panCol);
        int rowEnd = Math.min(64, panRow + cells), colEnd = Math.min(64, panCol + cells);

        ResourceLocation tela = telaTextura(checkA, checkB);
        if (tela != null) {
            RenderSystem.enableBlend();
            // Blits the visible sub-rectangle of the 64×64 texture, starting at texel
            // (colIni,rowIni) and stretched to cell pixels per texel.
            g.blit(tela, gx, gy, (colEnd - colIni) * cell, (rowEnd - rowIni) * cell,
                colIni, rowIni, colEnd - colIni, rowEnd - rowIni, 64, 64);
        }

        if (untouched && sheet == Sheet.NONE) {
            textoEscaladoNoCentro(g, Fonts.bold(), "Tap and drag to draw",
                cardX + cardS / 2, cardY + cardS / 2 - 4, 1f, 0xFF9AA3B2);
        }

        if (zoomStep > 1) {
            pill(g, cardX + cardS - 44, cardY + 8, 36, 18, 0xB3000000);
            drawCentered(env, zoomStep + "×", cardX + cardS - 44, cardY + 13, 36, 0xFFFFFFFF);
        }

        PaintLayer active = camadas.active();
        // A hidden layer is reported before a locked one when both apply.
        String aviso = !active.visible ? "Layer hidden" : active.locked ? "Layer locked" : null;
        if (aviso != null) {
            int lw = env.font().width(aviso) + 20;
            pill(g, cardX + (cardS - lw) / 2, cardY + cardS - 30, lw, 20, 0xFFFF5A5F);
            drawCentered(env, aviso, cardX + (cardS - lw) / 2, cardY + cardS - 24, lw, 0xFFFFFFFF);
        }

        // The preview ring shows only with no sheet open, while not dragging the size slider, and
        // while the pointer is over the grid.
        if (sheet == Sheet.NONE && grab != DragTarget.SIZE
           && hoverX >= gx && hoverX < gx + geo.gridW()
           && hoverY >= gy && hoverY < gy + geo.gridW()) {
            int r = switch (activeTool) {
                case BUCKET, EYEDROPPER -> 5;
                // The ring radius is the brush radius in cells times the cell size, at least 3 px;
                // bucket and eyedropper use a fixed 5 px.
                default -> Math.max(3, Math.round(previewRadius() * cell));
            };
            ring(g, hoverX, hoverY, r + 1, 1, 0x66000000);
            ring(g, hoverX, hoverY, r, 1, 0xCCFFFFFF);
        }
        if (zooming) g.pose().popPose();
    }

    /**
     * Returns the cached texture unless it is dirty or the checker color changed. The first call
     * allocates and registers a 64×64 texture. Each rebuild composites the layers over a 4×4-cell
     * checkerboard and applies swapRedBlue, the same swap decodePng does when reading, before
     * setPixelRGBA.
     */
    private net.minecraft.resources.ResourceLocation telaTextura(int checkA, int checkB) {
        if (telaId != null && !telaSuja && telaXadrez == checkA) return telaId;
        if (telaTex == null) {
            telaTex = new DynamicTexture(64, 64, true);
            telaId = Minecraft.getInstance().getTextureManager().register("celular_tela", telaTex);
        }
        com.mojang.blaze3d.platform.NativeImage img = telaTex.getPixels();
        // Without pixel memory nothing is drawn this frame; telaSuja stays true, so the next frame
        // tries again.
        if (img == null) return null;
        int[] flat = camadas.composite();
        for (int i = 0; i < PX_TOTAL; i++) {
            int col = i % PX_COLS, row = i / PX_COLS;
            // Checker parity on 4-cell blocks: cells 0..3 in both axes use checkA, and moving four
            // cells along either axis flips to checkB.
            int fundo = (((row >> 2) + (col >> 2)) & 1) == 0 ? checkA : checkB;
            img.setPixelRGBA(col, row, swapRedBlue(sobre(flat[i], fundo)));
        }
        telaTex.upload();
        telaSuja = false;
        telaXadrez = checkA;
        return telaId;
    }

    /**
     * Alpha-blends a pixel over an opaque background and returns an opaque result. Example: alpha
     * 128, top red 255 over background red 0 gives 255*128/255 = 128.
     */
    private static int sobre(int cima, int fundo) {
        int a = alphaOf(cima);
        if (a == 0) return fundo;
        if (a == 255) return cima;
        int r = ((cima >>> 16 & 0xFF) * a + (fundo >>> 16 & 0xFF) * (255 - a)) / 255;
        int v = ((cima >>> 8 & 0xFF) * a + (fundo >>> 8 & 0xFF) * (255 - a)) / 255;
        int b = ((cima & 0xFF) * a + (fundo & 0xFF) * (255 - a)) / 255;
        return 0xFF000000 | r << 16 | v << 8 | b;
    }

    /**
     * Vertical size slider: larger sizes sit higher, and the accent fill runs from the knob down
     * to the bottom of the track.
     */
    private void renderSizeSlider(AppContext env, Geo geo) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        int sx = geo.sizeX(), sy = geo.sizeY(), sw = geo.sizeW(), sh = geo.sizeH();
        int accent = corDeDestaque(t);
        pill(g, sx, sy, sw, sh, t.dark ? 0xF2242A38 : 0xFFE2E7EF);

        int trackX = sx + sw / 2 - 2, top = sy + 14, bottom = sy + sh - 14;
        roundedPanel(g, trackX, top, 4, bottom - top, 2, t.dark ? 0xFF3A4252 : 0xFFC3CAD6, 0);
        int knobY = sizeThumbY(geo);
        if (bottom > knobY) roundedPanel(g, trackX, knobY, 4, bottom - knobY, 2, accent, 0);
        fillCircle(g, sx + sw / 2, knobY, 9, 0xFFFFFFFF);
        ring(g, sx + sw / 2, knobY, 9, 1, withAlpha(t.onSurface, 60));
        // The center dot grows with size: round((size+2)/3), clamped to 1..6, so size 1 gives 1
        // and size 16 gives 6.
        int dot = Math.max(1, Math.min(6, Math.round((sizeV.get() + 2) / 3f)));
        fillCircle(g, sx + sw / 2, knobY, dot, accent);
    }

    /**
     * Maps size 1 to the track bottom and 16 to the top, 14 px inside the pill. Example: an
     * animated value of 8.5 gives f = 0.5, the middle of the track.
     */
    private int sizeThumbY(Geo geo) {
        int top = geo.sizeY() + 14, bottom = geo.sizeY() + geo.sizeH() - 14;
        float f = (sizeV.get() - 1) / 15f;
        return Math.round(bottom - f * (bottom - top));
    }

    /**
     * The pixel brush previews one cell at any size; other tools use the animated size, at least
     * 1.
     */
    private float previewRadius() {
        if (activeKind == BrushKind.PIXEL && activeTool == Tool.BRUSH) return 1f;
        return Math.max(1f, sizeV.get());
    }

    /**
     * Draws the tool dock and the ink swatch slot. The accent ring slides to the active slot
     * through toolV; if no slot matches, the ring stays at its last target.
     */
    private void renderDock(AppContext env, Geo geo, int hoverX, int hoverY) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        int accent = corDeDestaque(t);
        pill(g, geo.dockX(), geo.dockY(), geo.dockW(), geo.dockH(), v2Card(t));
        int cy = geo.slotCy();

        for (int i = 0; i < TOOLS.length; i++) {
            if (isActiveSlot(i)) { toolV.set(i); break; }
        }
        // Ring center = first slot center + animated index × slot pitch (32 px), so the ring
        // passes smoothly between slots.
        int ringCx = Math.round(geo.slotX(0) + geo.slotD() / 2f + toolV.get() * (geo.slotD() + geo.slotGap()));
        fillCircle(g, ringCx, cy, 15, withAlpha(accent, 60));
        fillCircle(g, ringCx, cy, 13, accent);

        for (int i = 0; i < TOOLS.length; i++) {
            int cx = geo.slotX(i) + geo.slotD() / 2;
            boolean active = isActiveSlot(i);
            boolean hover = !active && inside(hoverX, hoverY, geo.slotX(i), cy - 13, geo.slotD(), geo.slotD());
            if (hover) fillCircle(g, cx, cy, 13, v2High(t));
            drawToolIcon(g, i, cx, cy, active ? v2OnAccent(accent) : v2Muted(t));
        }

        // The ink swatch occupies the extra slot after the tools; the checker under it shows when
        // the ink is translucent.
        int cx = geo.slotX(TOOLS.length) + geo.slotD() / 2;
        boolean hoverInk = inside(hoverX, hoverY, geo.slotX(TOOLS.length), cy - 13, geo.slotD(), geo.slotD());
        g.pose().pushPose();
        Motion.scaleAround(g, cx, cy, colorPopScale());
        fillCircle(g, cx, cy, 13, t.dark ? 0xFFCED5E0 : 0xFF9AA3B2);
        checkerCircle(g, cx, cy, 11);
        fillCircle(g, cx, cy, 11, inkArgb);
        ring(g, cx, cy, 13, 2, sheet == Sheet.COLOR ? accent
            : hoverInk ? withAlpha(t.onSurface, 150) : withAlpha(t.onSurface, 90));
        g.pose().popPose();
    }

    /**
     * After pickInk changes the ink, the swatch swells to 1.22 and springs back over POP_MS.
     */
    private float colorPopScale() {
        return colorPop.running(POP_MS)
            ? Motion.lerp(1.22f, 1f, colorPop.t(POP_MS, Motion.SPRING)) : 1f;
    }

    /**
     * Brush slots match only when their kind equals activeKind; other tools match on the tool
     * alone.
     */
    private boolean isActiveSlot(int i) {
        ToolDef d = TOOLS[i];
        if (activeTool != d.tool()) return false;
        return d.tool() != Tool.BRUSH || activeKind == d.kind();
    }

    private String toolName() {
        for (ToolDef d : TOOLS) {
            if (activeTool == d.tool() && (d.tool() != Tool.BRUSH || activeKind == d.kind()))
                return d.label();
        }
        // Fallback label when no dock entry matches the current tool and kind.
        return "Brush";
    }

    /**
     * Restarts the slide animation and scrolls the layer list back to the top.
     */
    private void openSheet(Sheet s) {
        sheet = s;
        sheetT.start();
        layersScroll.snap(0);
    }

    /**
     * Asking for the sheet that is already open closes it.
     */
    private void toggleSheet(Sheet s) { openSheet(sheet == s ? Sheet.NONE : s); }

    /**
     * Leaving the color sheet this way records the current ink in the recents. More-sheet actions
     * set sheet directly and skip this.
     */
    private void closeSheet() {
        if (sheet == Sheet.COLOR) pushSwatch(inkArgb);
        sheet = Sheet.NONE;
    }

    /**
     * Sheet heights: COLOR is fixed; LAYERS grows 44 px per layer up to the screen height minus
     * 30; MORE ends 12 px below its last row. Example: 11 rows*30 + 3 sections*18 + 44 = 428, plus
     * 12 gives 440.
     */
    private int sheetHeight(Geo geo) {
        return switch (sheet) {
            case NONE -> 0;
            case COLOR -> 274;
            case LAYERS -> Math.min(geo.h() - 30, ACTIONS_Y + 34 + camadas.size() * LAYER_ROW_STEP + 10);
            case MORE -> moreRowY(0, MORE_LABELS.length) + 12;
        };
    }

    private int sheetTopFinal(Geo geo) { return geo.y() + geo.h() - sheetHeight(geo); }

    /**
     * Slides the sheet up from one full height below its final top. OUT_BACK can overshoot upward;
     * the panel is drawn 24 px taller than sh, which covers that gap.
     */
    private int sheetTop(Geo geo) {
        int sh = sheetHeight(geo);
        float e = Motion.OUT_BACK.apply(sheetT.t(SHEET_MS));
        return sheetTopFinal(geo) + Math.round((1f - e) * sh);
    }

    /**
     * Darkens the app behind the sheet up to alpha 0x99 as the slide progresses, then draws the
     * panel, the grab handle and the chosen content.
     */
    private void renderSheet(AppContext env, Geo geo, int hoverX, int hoverY) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        float dim = sheetT.t(SHEET_MS, Motion.OUT_CUBIC);
        g.fill(geo.x(), geo.y(), geo.x() + geo.w(), geo.y() + geo.h(),
            withAlpha(0x000000, Math.round(0x99 * dim)));

        int sy = sheetTop(geo), sh = sheetHeight(geo);
        roundedPanel(g, geo.x(), sy, geo.w(), sh + 24, 20, v2Card(t), 0);
        pill(g, geo.x() + geo.w() / 2 - 18, sy + 7, 36, 4, v2High(t));
        switch (sheet) {
            case COLOR -> renderColorSheet(env, geo, sy, hoverX, hoverY);
            case LAYERS -> renderLayersSheet(env, geo, sy, sh, hoverX, hoverY);
            case MORE -> renderMoreSheet(env, geo, sy, hoverX, hoverY);
            default -> {}
        }
    }

    /**
     * Rectangles are {x, y, width, height}; the saturation/value square takes the width left
     * beside the hue strip and a 10 px gap.
     */
    private static int[] svRect(Geo geo, int sy) {
        return new int[] { geo.x() + 16, sy + PROPS_Y, geo.w() - 32 - HUE_W - 10, SV_H };
    }

    private static int[] hueRect(Geo geo, int sy) {
        return new int[] { geo.x() + geo.w() - 16 - HUE_W, sy + PROPS_Y, HUE_W, SV_H };
    }

    /**
     * Stroke-opacity track, 18 px below the SV square.
     */
    private static int[] flowRect(Geo geo, int sy) {
        return new int[] { geo.x() + 16, sy + PROPS_Y + SV_H + 18, geo.w() - 32, 14 };
    }

    private static int recentsY(int sy) {
        return sy + PROPS_Y + SV_H + 52;
    }

    /**
     * Recent swatch centers start 29 px in from the left edge and are 30 px apart.
     */
    private static int recentCx(Geo geo, int i) {
        return geo.x() + 16 + 13 + i * 30;
    }

    /**
     * The SV square is drawn as one-pixel columns from white to the pure hue, then a
     * transparent-to-black vertical gradient on top. Saturation rises left to right and value
     * falls top to bottom, matching applySvDrag.
     */
    private void renderColorSheet(AppContext env, Geo geo, int sy, int hoverX, int hoverY) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        int x = geo.x(), w = geo.w();
        drawScaled(g, Fonts.bold(), "Color", x + 16, sy + 18, 1.2f, t.onSurface);

        fillCircle(g, x + w - 28, sy + 24, 14, t.dark ? 0xFFCED5E0 : 0xFF9AA3B2);
        checkerCircle(g, x + w - 28, sy + 24, 12);
        fillCircle(g, x + w - 28, sy + 24, 12, inkArgb);
        ring(g, x + w - 28, sy + 24, 14, 1, withAlpha(t.onSurface, 90));
        drawScaledRight(g, Fonts.bold(), hexOf(inkArgb), x + w - 48, sy + 20, 1f, v2Muted(t));

        int[] sv = svRect(geo, sy);
        int puro = hsvToArgb(hsvHue, 1f, 1f);
        for (int i = 0; i < sv[2]; i++) {
            float s = (float) i / Math.max(1, sv[2] - 1);
            g.fill(sv[0] + i, sv[1], sv[0] + i + 1, sv[1] + sv[3], mixArgb(0xFFFFFFFF, puro, s));
        }
        g.fillGradient(sv[0], sv[1], sv[0] + sv[2], sv[1] + sv[3], 0x00000000, 0xFF000000);
        // maskCorners paints the card color over the square's corners after its content, which
        // makes it look rounded.
        maskCorners(g, sv[0], sv[1], sv[2], sv[3], 12, v2Card(t));
        // The knob places saturation on x and inverted value on y, so value 1 sits at the top row.
        int knobX = sv[0] + Math.round(hsvSat * (sv[2] - 1));
        int knobY = sv[1] + Math.round((1f - hsvVal) * (sv[3] - 1));
        ring(g, knobX, knobY, 7, 2, 0xFFFFFFFF);
        ring(g, knobX, knobY, 9, 1, 0x99000000);

        int[] hu = hueRect(geo, sy);
        // The hue strip runs from hue 0 at the top to 1 at the bottom; hsvToArgb wraps 1 back to
        // 0, so both ends show the same color.
        for (int i = 0; i < hu[3]; i++) {
            g.fill(hu[0], hu[1] + i, hu[0] + hu[2], hu[1] + i + 1,
                hsvToArgb((float) i / Math.max(1, hu[3] - 1), 1f, 1f));
        }
        maskCorners(g, hu[0], hu[1], hu[2], hu[3], 9, v2Card(t));
        int hy = hu[1] + Math.round(hsvHue * (hu[3] - 1));
        roundedPanel(g, hu[0] - 3, hy - 3, hu[2] + 6, 6, 3, 0xFFFFFFFF, 0);
        roundedPanel(g, hu[0] - 1, hy - 1, hu[2] + 2, 2, 1, puro, 0);

        int[] fr = flowRect(geo, sy);
        drawScaled(g, env.font(), "STROKE OPACITY", x + 16, fr[1] - 13, 0.85f, v2Muted(t));
        drawScaledRight(g, Fonts.bold(), (tipFlow * 100 / 255) + "%", x + w - 16, fr[1] - 13, 0.85f, v2Muted(t));
        // A 6 px checkerboard under the opacity ramp shows the transparency.
        for (int xx = 0; xx < fr[2]; xx += 6) {
            for (int yy = 0; yy < fr[3]; yy += 6) {
                boolean d = ((xx / 6) + (yy / 6)) % 2 == 0;
                g.fill(fr[0] + xx, fr[1] + yy, Math.min(fr[0] + xx + 6, fr[0] + fr[2]),
                    Math.min(fr[1] + yy + 6, fr[1] + fr[3]), d ? 0xFF9AA3B2 : 0xFFD5DBE5);
            }
        }
        for (int i = 0; i < fr[2]; i++) {
            // The ramp goes from alpha 0 at the left to 255 at the right in the current ink color.
            int a = i * 255 / Math.max(1, fr[2] - 1);
            g.fill(fr[0] + i, fr[1], fr[0] + i + 1, fr[1] + fr[3], (a << 24) | (inkArgb & 0xFFFFFF));
        }
        maskCorners(g, fr[0], fr[1], fr[2], fr[3], 7, v2Card(t));
        // The knob maps tipFlow onto the track inset 7 px at each end. This matches grabX =
        // fr[0]+7 and grabW = fr[2]-14 set in colorSheetClick.
        int fx = fr[0] + tipFlow * (fr[2] - 14) / 255 + 7;
        fillCircle(g, fx, fr[1] + fr[3] / 2, 8, 0xFFFFFFFF);
        fillCircle(g, fx, fr[1] + fr[3] / 2, 5, 0xFF000000 | (inkArgb & 0xFFFFFF));

        int recY = recentsY(sy);
        drawScaled(g, env.font(), "RECENTS", x + 16, recY, 0.85f, v2Muted(t));
        int usadas = 0;
        // Shows at most 8 recents, in set order (newest first); colorSheetClick walks them the
        // same way, so positions match.
        for (int c : swatches) {
            if (usadas >= 8) break;
            int cx = recentCx(geo, usadas);
            boolean hov = inside(hoverX, hoverY, cx - 13, recY + 12, 26, 26);
            checkerCircle(g, cx, recY + 25, 12);
            fillCircle(g, cx, recY + 25, 12, c);
            ring(g, cx, recY + 25, 12, hov ? 2 : 1, hov ? corDeDestaque(t) : withAlpha(t.onSurface, 60));
            usadas++;
        }
        if (usadas == 0)
            draw(env, "Colors you use will appear here", x + 16, recY + 20, withAlpha(v2Muted(t), 150));
    }

    /**
     * Drops alpha; 0xFF12AB34 formats as "#12AB34".
     */
    private static String hexOf(int argb) { return String.format("#%06X", argb & 0xFFFFFF); }

    private static int alphaOf(int argb) { return argb >>> 24; }

    /**
     * Linear blend by fraction f (0 gives a, 1 gives b) with the alpha forced opaque.
     */
    private static int mixArgb(int a, int b, float f) {
        int r = Math.round((a >> 16 & 255) * (1 - f) + (b >> 16 & 255) * f);
        int gr = Math.round((a >> 8 & 255) * (1 - f) + (b >> 8 & 255) * f);
        int bl = Math.round((a & 255) * (1 - f) + (b & 255) * f);
        return 0xFF000000 | r << 16 | gr << 8 | bl;
    }

    /**
     * HSV to opaque RGB. Hue is wrapped into [0,1) and split into six sectors. Example: h 0.5, s
     * 1, v 1 gives sector 3 with f 0, so red = p = 0 and green = blue = 255.
     */
    private static int hsvToArgb(float h, float s, float v) {
        float hh = (h - (float) Math.floor(h)) * 6f;
        int sector = (int) hh;
        float f = hh - sector;
        int p = Math.round(255 * v * (1 - s)), q = Math.round(255 * v * (1 - s * f));
        int tt = Math.round(255 * v * (1 - s * (1 - f))), vv = Math.round(255 * v);
        return switch (sector % 6) {
            case 0 -> 0xFF000000 | vv << 16 | tt << 8 | p;
            case 1 -> 0xFF000000 | q << 16 | vv << 8 | p;
            case 2 -> 0xFF000000 | p << 16 | vv << 8 | tt;
            case 3 -> 0xFF000000 | p << 16 | q << 8 | vv;
            case 4 -> 0xFF000000 | tt << 16 | p << 8 | vv;
            default -> 0xFF000000 | vv << 16 | p << 8 | q;
        };
    }

    /**
     * RGB to HSV from the ink. For grays (max-min near zero) the hue is left unchanged, so the hue
     * knob keeps its place while saturation goes to 0. A negative hue such as -0.1 wraps to 0.9
     * through floor.
     */
    private void inkToHsv() {
        float r = (inkArgb >> 16 & 255) / 255f, g = (inkArgb >> 8 & 255) / 255f, b = (inkArgb & 255) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
        hsvVal = max;
        hsvSat = max <= 0 ? 0 : d / max;
        if (d > 1e-4f) {
            float h = max == r ? ((g - b) / d / 6f)
                : max == g ? (2f + (b - r) / d) / 6f : (4f + (r - g) / d) / 6f;
            hsvHue = h - (float) Math.floor(h);
        }
    }

    private void hsvToInk() { inkArgb = hsvToArgb(hsvHue, hsvSat, hsvVal); }

    /**
     * The layer list starts below the action row, 34 px past ACTIONS_Y.
     */
    private static int layersListTop(int sy) {
        return sy + ACTIONS_Y + 34;
    }

    /**
     * Row 0 is drawn at the list top and holds the topmost layer; scroll moves all rows up.
     */
    private int layerCardY(int sy, int fila, int scroll) {
        return layersListTop(sy) + fila * LAYER_ROW_STEP - scroll;
    }

    /**
     * Draws the active layer's properties card, the five action buttons and a scrolling, clipped
     * list of every layer, top layer first.
     */
    private void renderLayersSheet(AppContext env, Geo geo, int sy, int sh, int hoverX, int hoverY) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        int x = geo.x(), w = geo.w(), accent = corDeDestaque(t);
        PaintLayer ativa = camadas.active();

        drawScaled(g, Fonts.bold(), "Layers", x + 16, sy + 18, 1.2f, t.onSurface);
        drawScaled(g, env.font(), camadas.size() + " total", x + 16 + 62, sy + 21, 0.85f, v2Muted(t));
        int[] nb = newLayerRect(geo, sy);
        boolean hovNova = inside(hoverX, hoverY, nb[0], nb[1], nb[2], nb[3]);
        pill(g, nb[0], nb[1], nb[2], nb[3], hovNova ? withAlpha(accent, 220) : accent);
        drawCentered(env, "+ New layer", nb[0], nb[1] + 7, nb[2], v2OnAccent(accent));

        roundedPanel(g, x + 12, sy + PROPS_Y, w - 24, PROPS_H, 16, v2High(t), 0);
        drawThumb(g, ativa, x + 20, sy + PROPS_Y + 8, 30);
        draw(g, Fonts.bold(), fit(env, ativa.name, 120), x + 58, sy + PROPS_Y + 9, t.onSurface);
        drawScaled(g, env.font(), "layer " + (camadas.activeIndex() + 1) + " of " + camadas.size(),
            x + 58, sy + PROPS_Y + 22, 0.85f, v2Muted(t));

        int[] eye = eyeRect(geo, sy);
        fillCircle(g, eye[0] + 12, eye[1] + 12, 12, ativa.visible ? accent : v2Card(t));
        glyphEye(g, eye[0] + 12, eye[1] + 12, ativa.visible ? v2OnAccent(accent) : v2Muted(t), v2Card(t), ativa.visible);
        int[] lock = lockRect(geo, sy);
        fillCircle(g, lock[0] + 12, lock[1] + 12, 12, ativa.locked ? 0x55FF5A5F : v2Card(t));
        glyphLock(g, lock[0] + 12, lock[1] + 12, ativa.locked ? 0xFFFF5A5F : v2Muted(t));

        int[] blend = blendRect(geo, sy);
        boolean hovBlend = inside(hoverX, hoverY, blend[0], blend[1], blend[2], blend[3]);
        pill(g, blend[0], blend[1], blend[2], blend[3], hovBlend ? accent : v2Card(t));
        drawCentered(env, blendLabel(ativa), blend[0], blend[1] + 5, blend[2],
            hovBlend ? v2OnAccent(accent) : v2Muted(t));

        int tx = layerOpacityX(geo), tw = layerOpacityW(geo);
        int ty = sy + PROPS_Y + PROPS_H - 22;
        roundedPanel(g, tx, ty, tw, 6, 3, v2Card(t), 0);
        // Opacity 0..255 is scaled to track width. The accent fill is drawn only past 3 px, and
        // the knob stays 5 px inside each end.
        int fill = ativa.opacity * tw / 255;
        if (fill > 3) roundedPanel(g, tx, ty, fill, 6, 3, accent, 0);
        fillCircle(g, tx + Math.max(5, Math.min(tw - 5, fill)), ty + 3, 6, 0xFFFFFFFF);
        drawScaledRight(g, Fonts.bold(), (ativa.opacity * 100 / 255) + "%",
            x + w - 20, ty - 2, 0.85f, v2Muted(t));

        // Button order (duplicate, merge, move up, move down, delete) must match the switch in
        // layersSheetClick.
        for (int i = 0; i < 5; i++) {
            int cx = layerActionX(geo, i) + 12, cy = sy + ACTIONS_Y + 12;
            boolean hover = inside(hoverX, hoverY, layerActionX(geo, i), sy + ACTIONS_Y, 24, 24);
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
        drawScaledRight(g, env.font(), "duplicate · merge · move · delete",
            x + w - 16, sy + ACTIONS_Y + 9, 0.85f, withAlpha(v2Muted(t), 150));

        int listTop = layersListTop(sy);
        // Scroll range is the total row height minus the height from the list top to the sheet
        // bottom, never below 0.
        layersScroll.setMax(Math.max(0, camadas.size() * LAYER_ROW_STEP - (sy + sh - listTop)));
        layersScrollPx = layersScroll.getInt();
        int clipBottom = Math.min(geo.y() + geo.h(), sy + sh);
        // Clips the list to the visible part of the sheet; semRecorte below ends the clip.
        scissorLogical(env, geo.x(), listTop, geo.x() + geo.w(), clipBottom);
        int fila = 0;
        for (int i = camadas.size() - 1; i >= 0; i--, fila++) {
            int cy0 = layerCardY(sy, fila, layersScrollPx);
            // Rows wholly above or below the clip are skipped.
            if (cy0 + LAYER_ROW_H < listTop || cy0 > clipBottom) continue;
            PaintLayer cam = camadas.get(i);
            boolean atual = i == camadas.activeIndex();
            boolean hover = inside(hoverX, hoverY, x + 12, cy0, w - 24, LAYER_ROW_H);
            roundedPanel(g, x + 12, cy0, w - 24, LAYER_ROW_H, 12,
                hover ? v2High(t) : v2Card(t), 0);
            if (atual) tintPanel(g, x + 12, cy0, w - 24, LAYER_ROW_H, 12, withAlpha(accent, 60));
            if (atual) roundedPanel(g, x + 12, cy0 + 8, 4, 24, 2, accent, 0);
            drawThumb(g, cam, x + 24, cy0 + 5, 30);
            draw(g, Fonts.bold(), fit(env, cam.name, 120), x + 62, cy0 + 10,
                cam.visible ? t.onSurface : withAlpha(v2Muted(t), 170));
            drawScaled(g, env.font(), blendLabel(cam), x + 62, cy0 + 23, 0.85f, v2Muted(t));
            drawScaledRight(g, env.font(), (cam.opacity * 100 / 255) + "%",
                x + w - 26, cy0 + 15, 0.85f, v2Muted(t));
            if (!cam.visible) glyphEye(g, x + w - 60, cy0 + 20, v2Muted(t), v2Card(t), false);
            if (cam.locked) glyphLock(g, x + w - 80, cy0 + 20, 0xFFFF5A5F);
        }
        semRecorte(env);
    }

    private static int[] newLayerRect(Geo geo, int sy) {
        return new int[] { geo.x() + geo.w() - 16 - 100, sy + 14, 100, 22 };
    }

    private static int[] eyeRect(Geo geo, int sy) {
        return new int[] { geo.x() + geo.w() - 68, sy + PROPS_Y + 6, 24, 24 };
    }

    private static int[] lockRect(Geo geo, int sy) {
        return new int[] { geo.x() + geo.w() - 38, sy + PROPS_Y + 6, 24, 24 };
    }

    private static int[] blendRect(Geo geo, int sy) {
        return new int[] { geo.x() + 20, sy + PROPS_Y + PROPS_H - 28, 76, 18 };
    }

    private static int layerActionX(Geo geo, int i) {
        return geo.x() + 16 + i * 30;
    }

    private static int layerOpacityX(Geo geo) {
        return geo.x() + 106;
    }

    private static int layerOpacityW(Geo geo) {
        return geo.w() - 106 - 56;
    }

    private static String blendLabel(PaintLayer layer) {
        return switch (layer.blend) {
            case NORMAL -> "Normal";
            case MULTIPLY -> "Multiply";
            case ADD -> "Add";
            case SCREEN -> "Screen";
        };
    }

    /**
     * Nearest-neighbor thumbnail: target row yy reads source row yy*64/size, so at size 30 row 29
     * reads row 61. Transparent pixels show a 4 px checker, alpha is otherwise ignored, and hidden
     * layers are shifted 140/255 toward gray.
     */
    private void drawThumb(GuiGraphics g, PaintLayer layer, int x, int y, int size) {
        for (int yy = 0; yy < size; yy++) {
            int base = Math.min(63, yy * 64 / size) * 64;
            int py = y + yy;
            for (int xx = 0; xx < size; xx++) {
                int argb = layer.pixels[base + Math.min(63, xx * 64 / size)];
                int tom = alphaOf(argb) == 0 ? (((xx >> 2) + (yy >> 2)) & 1) == 0 ? 0xFFC9D0DC : 0xFFEDF1F7
                    : 0xFF000000 | (argb & 0x00FFFFFF);
                if (!layer.visible) tom = mix(tom, 0xFF5B6472, 140);
                g.fill(x + xx, py, x + xx + 1, py + 1, tom);
            }
        }
    }

    /**
     * Row y inside the More sheet: 30 px per row, plus 18 px before each titled row. Example i =
     * 5: sy+44, plus 18 for SHARE, plus 5*30, plus 18 for TRANSFORM, gives sy+230. Passing i =
     * length gives the end of the list.
     */
    private static int moreRowY(int sy, int i) {
        int y = sy + PROPS_Y;
        for (int k = 0; k < i; k++) {
            if (MORE_SECTIONS[k] != null) y += 18;
            y += 30;
        }
        if (i < MORE_SECTIONS.length && MORE_SECTIONS[i] != null) y += 18;
        return y;
    }

    private void renderMoreSheet(AppContext env, Geo geo, int sy, int hoverX, int hoverY) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        int x = geo.x(), w = geo.w();
        drawScaled(g, Fonts.bold(), "Actions", x + 16, sy + 18, 1.2f, t.onSurface);
        drawScaledRight(g, env.font(), camadas.size() + (camadas.size() == 1 ? " layer · " : " layers · ") + "64×64",
            x + w - 16, sy + 22, 0.85f, v2Muted(t));

        int accent = corDeDestaque(t);
        for (int i = 0; i < MORE_LABELS.length; i++) {
            int ry = moreRowY(sy, i);
            if (MORE_SECTIONS[i] != null) {
                // The section title sits 15 px above its row, inside the 18 px that moreRowY
                // reserves.
                drawScaled(g, Fonts.bold(), MORE_SECTIONS[i], x + 16, ry - 15, 0.85f, v2Muted(t));
            }
            boolean hover = inside(hoverX, hoverY, x + 8, ry, w - 16, 30);
            if (hover) roundedPanel(g, x + 8, ry, w - 16, 30, 10, v2High(t), 0);

            // Index length-2 is "Clear layer", tinted in the warning red.
            boolean danger = i == MORE_LABELS.length - 2;
            int tint = danger ? 0xFFFF5A5F : accent;
            fillCircle(g, x + 28, ry + 15, 11, withAlpha(tint, 56));
            drawMoreIcon(g, i, x + 28, ry + 15, mix(tint, 0xFFFFFFFF, 160));
            draw(env, MORE_LABELS[i], x + 48, ry + 11, danger ? 0xFFFF5A5F : t.onSurface);
            if (hover) glyphArrow(g, x + w - 26, ry + 15, withAlpha(v2Muted(t), 220));
        }
    }

    /**
     * Half-width of a circle of radius r at vertical offset dy, 0 past the edge. Example: r 6, dy
     * 4 gives sqrt(20) ≈ 4.47, rounded to 4.
     */
    private static int halfChord(int r, int dy) {
        return (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
    }

    /**
     * How far row i of a rounded corner is inset from the side. For r = 4: row 0 has d = 3 and
     * 4-sqrt(7) ≈ 1.35, so 1; row 3 has d = 0, so 0.
     */
    private static int cornerInset(int r, int i) {
        int d = r - 1 - i;
        return (int) Math.round(r - Math.sqrt((double) r * r - (double) d * d));
    }

    /**
     * Draws a line as steps+1 thick×thick squares, with steps the longer axis span and positions
     * stepped by integer division. Equal endpoints draw one square.
     */
    private static void diagLine(GuiGraphics g, int x0, int y0, int x1, int y1, int thick, int color) {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            int px = x0 + (x1 - x0) * i / Math.max(1, steps);
            int py = y0 + (y1 - y0) * i / Math.max(1, steps);
            g.fill(px, py, px + thick, py + thick, color);
        }
    }

    /**
     * Icons are tinted 16 px blits centered on the slot.
     */
    private static void drawToolIcon(GuiGraphics g, int pos, int cx, int cy, int c) {
        int ico = 16;
        SocialIcons.blitTinted(g, TOOL_ICONS[pos], cx - ico / 2, cy - ico / 2, ico, ico, c);
    }

    private static void glyphDuplicate(GuiGraphics g, int cx, int cy, int color) {
        roundedPanel(g, cx - 6, cy - 6, 8, 8, 2, withAlpha(color, 150), 0);
        roundedPanel(g, cx - 2, cy - 2, 8, 8, 2, color, 0);
    }

    /**
     * Two bars with a small downward wedge between them.
     */
    private static void glyphMerge(GuiGraphics g, int cx, int cy, int color) {
        roundedPanel(g, cx - 6, cy - 6, 12, 3, 1, withAlpha(color, 150), 0);
        roundedPanel(g, cx - 6, cy + 3, 12, 3, 1, color, 0);
        for (int i = 0; i < 3; i++) g.fill(cx - i, cy - 1 + i, cx + i + 1, cy + i, color);
    }

    /**
     * Two-pixel-wide strokes meeting at the center; up = true points the tip upward.
     */
    private static void glyphChevron(GuiGraphics g, int cx, int cy, int color, boolean up) {
        for (int i = 0; i < 4; i++) {
            int yy = up ? cy + 2 - i : cy - 2 + i;
            g.fill(cx - 4 + i, yy, cx - 2 + i, yy + 2, color);
            g.fill(cx + 2 - i, yy, cx + 4 - i, yy + 2, color);
        }
    }

    /**
     * Right-pointing chevron drawn from two 4-step diagonals.
     */
    private static void glyphArrow(GuiGraphics g, int cx, int cy, int color) {
        for (int i = 0; i < 4; i++) {
            g.fill(cx - 2 + i, cy - 4 + i, cx + i, cy - 2 + i, color);
            g.fill(cx - 2 + i, cy + 2 - i, cx + i, cy + 4 - i, color);
        }
    }

    private static void glyphTrash(GuiGraphics g, int cx, int cy, int color) {
        g.fill(cx - 5, cy - 5, cx + 5, cy - 3, color);
        g.fill(cx - 2, cy - 7, cx + 2, cy - 5, color);
        roundedPanel(g, cx - 4, cy - 3, 8, 9, 2, color, 0);
    }

    /**
     * The eye outline uses halfChord(6, dy*2) over rows -3..3, giving a shape half as tall as it
     * is wide. The top and bottom rows are filled and the middle rows get only edge pixels. A
     * closed eye adds a 2 px diagonal slash.
     */
    private static void glyphEye(GuiGraphics g, int cx, int cy, int color, int bg, boolean open) {
        for (int dy = -3; dy <= 3; dy++) {
            int hw = halfChord(6, dy * 2);
            if (hw <= 0) continue;
            if (dy == -3 || dy == 3) g.fill(cx - hw, cy + dy, cx + hw, cy + dy + 1, color);
            else {
                g.fill(cx - hw, cy + dy, cx - hw + 1, cy + dy + 1, color);
                g.fill(cx + hw - 1, cy + dy, cx + hw, cy + dy + 1, color);
            }
        }
        fillCircle(g, cx, cy, 2, color);
        if (!open) diagLine(g, cx - 6, cy - 6, cx + 5, cy + 5, 2, color);
    }

    private static void glyphLock(GuiGraphics g, int cx, int cy, int color) {
        g.fill(cx - 3, cy - 5, cx + 3, cy - 3, color);
        g.fill(cx - 3, cy - 5, cx - 1, cy, color);
        g.fill(cx + 1, cy - 5, cx + 3, cy, color);
        roundedPanel(g, cx - 5, cy - 1, 10, 7, 2, color, 0);
    }

    /**
     * Case i draws the icon for MORE_LABELS[i]; the default case (index 10, New drawing) draws a
     * plus.
     */
    private static void drawMoreIcon(GuiGraphics g, int i, int cx, int cy, int c) {
        switch (i) {
            case 0 -> {
                g.fill(cx - 5, cy - 5, cx + 5, cy + 5, withAlpha(c, 120));
                g.fill(cx - 3, cy - 5, cx + 3, cy - 1, c);
                g.fill(cx - 3, cy + 1, cx + 3, cy + 5, c);
            }
            case 1 -> {
                roundedPanel(g, cx - 6, cy - 5, 12, 10, 2, withAlpha(c, 120), 0);
                fillCircle(g, cx - 2, cy - 2, 2, c);
                for (int k = 0; k < 5; k++) g.fill(cx - 1 + k, cy + 3 - k, cx + 6, cy + 5, c);
            }
            case 2 -> {
                roundedPanel(g, cx - 6, cy - 5, 12, 9, 3, c, 0);
                g.fill(cx - 4, cy + 4, cx, cy + 6, c);
            }
            case 3 -> {
                for (int k = 0; k < 6; k++)
                    g.fill(cx - 6 + k, cy - 4 + k / 2, cx + 6 - k, cy - 2 + k / 2, c);
            }
            case 4 -> {
                roundedPanel(g, cx - 6, cy - 6, 12, 12, 2, withAlpha(c, 120), 0);
                roundedPanel(g, cx - 3, cy - 3, 6, 6, 1, c, 0);
            }
            case 5 -> {
                for (int k = 0; k < 5; k++) g.fill(cx - 6 + k, cy - 4 + k, cx - 5 + k, cy + 5 - k, c);
                for (int k = 0; k < 5; k++) g.fill(cx + 5 - k, cy - 4 + k, cx + 6 - k, cy + 5 - k, withAlpha(c, 150));
            }
            case 6 -> {
                for (int k = 0; k < 5; k++) g.fill(cx - 4 + k, cy - 6 + k, cx + 5 - k, cy - 5 + k, c);
                for (int k = 0; k < 5; k++) g.fill(cx - 4 + k, cy + 5 - k, cx + 5 - k, cy + 6 - k, withAlpha(c, 150));
            }
            case 7 -> {
                for (int dy = -5; dy <= 2; dy++) {
                    int outer = halfChord(5, dy), inner = Math.abs(dy) < 3 ? halfChord(3, dy) : 0;
                    if (outer <= 0) continue;
                    if (inner <= 0) g.fill(cx - outer, cy + dy, cx + outer, cy + dy + 1, c);
                    else {
                        g.fill(cx - outer, cy + dy, cx - inner, cy + dy + 1, c);
                        g.fill(cx + inner, cy + dy, cx + outer, cy + dy + 1, c);
                    }
                }
                for (int k = 0; k < 4; k++)
                    g.fill(cx + 2 + k / 2, cy - 6 + k, cx + 6 - k / 2, cy - 5 + k, c);
            }
            case 8 -> {
                fillCircle(g, cx, cy, 6, withAlpha(c, 120));
                for (int dy = -6; dy <= 6; dy++) {
                    int hw = halfChord(6, dy);
                    if (hw > 0) g.fill(cx, cy + dy, cx + hw, cy + dy + 1, c);
                }
            }
            case 9 -> {
                // Index 9 is a slanted wedge over a faded base bar.
                for (int k = 0; k < 6; k++) g.fill(cx - 6 + k, cy + 2 - k, cx + k, cy + 4 - k, c);
                g.fill(cx - 6, cy + 4, cx + 3, cy + 6, withAlpha(c, 150));
            }
            default -> {
                g.fill(cx - 6, cy - 1, cx + 6, cy + 1, c);
                g.fill(cx - 1, cy - 6, cx + 1, cy + 6, c);
            }
        }
    }

    /**
     * Filled rounded rectangle: one middle band, then the top and bottom r rows inset by
     * cornerInset. The radius is capped at half the shorter side, and empty or negative sizes draw
     * nothing.
     */
    private static void tintPanel(GuiGraphics g, int x, int y, int w, int h, int radius, int color) {
        if (w <= 0 || h <= 0) return;
        int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        g.fill(x, y + r, x + w, y + h - r, color);
        for (int i = 0; i < r; i++) {
            int inset = cornerInset(r, i);
            g.fill(x + inset, y + i, x + w - inset, y + i + 1, color);
            g.fill(x + inset, y + h - i - 1, x + w - inset, y + h - i, color);
        }
    }

    /**
     * Paints the background color over the four corner areas outside the radius, so content drawn
     * beforehand looks rounded; it only works when called after that content.
     */
    private static void maskCorners(GuiGraphics g, int x, int y, int w, int h, int r, int color) {
        for (int i = 0; i < r; i++) {
            int inset = cornerInset(r, i);
            if (inset <= 0) continue;
            g.fill(x, y + i, x + inset, y + i + 1, color);
            g.fill(x + w - inset, y + i, x + w, y + i + 1, color);
            g.fill(x, y + h - i - 1, x + inset, y + h - i, color);
            g.fill(x + w - inset, y + h - i - 1, x + w, y + h - i, color);
        }
    }

    /**
     * Fills a circle with a 4 px checker, row widths from halfChord; used under colors so
     * transparency shows.
     */
    private static void checkerCircle(GuiGraphics g, int cx, int cy, int r) {
        for (int dy = -r; dy <= r; dy++) {
            int meia = halfChord(r, dy);
            for (int xx = -meia; xx < meia; xx++) {
                boolean d = (((xx + r) >> 2) + ((dy + r) >> 2)) % 2 == 0;
                g.fill(cx + xx, cy + dy, cx + xx + 1, cy + dy + 1, d ? 0xFF9AA3B2 : 0xFFD5DBE5);
            }
        }
    }

    /**
     * Integer blend with amount/255 of b; amount 140 gives about 55% b. The result is opaque.
     */
    private static int mix(int a, int b, int amount) {
        int ia = 255 - amount;
        int r = ((a >> 16 & 255) * ia + (b >> 16 & 255) * amount) / 255;
        int g = ((a >> 8 & 255) * ia + (b >> 8 & 255) * amount) / 255;
        int bl = ((a & 255) * ia + (b & 255) * amount) / 255;
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    /**
     * Resets every drag and stroke field. mouseClicked calls it first, so a click never continues
     * the previous drag.
     */
    private void endDrag() {
        strokeLive = false;
        grab = DragTarget.NONE;
        grabLayer = grabChannel = -1;
        strokeCol = strokeRow = -1;
    }

    /**
     * Handles a click in priority order: an open sheet takes it, then the header buttons, the size
     * slider, the dock (which swallows clicks between slots too), the zoom badge and the canvas.
     * Every path returns true.
     */
    @Override public boolean mouseClicked(AppContext env, double mx, double my, int button) {
        // Any click may change pixels or layer state, so the texture is marked for a rebuild up
        // front.
        telaSuja = true;
        endDrag();
        Geo geo = geo(env);
        if (sheet != Sheet.NONE) return sheetClick(env, geo, mx, my);

        for (int i = 0; i < 4; i++) {
            if (inside(mx, my, geo.actX(i), geo.actY(), geo.actD(), geo.actD())) {
                press(i, true);
                switch (i) {
                    case 0 -> undo();
                    case 1 -> redo();
                    case 2 -> openSheet(Sheet.LAYERS);
                    default -> openSheet(Sheet.MORE);
                }
                return true;
            }
        }

        if (inside(mx, my, geo.sizeX(), geo.sizeY(), geo.sizeW(), geo.sizeH())) {
            grab = DragTarget.SIZE;
            // The grab track is inset 14 px at both ends, matching the track drawn in
            // renderSizeSlider.
            grabY = geo.sizeY() + 14;
            grabH = geo.sizeH() - 28;
            applySizeDrag(my);
            return true;
        }

        if (inside(mx, my, geo.dockX(), geo.dockY(), geo.dockW(), geo.dockH())) {
            for (int i = 0; i < SLOTS; i++) {
                if (!inside(mx, my, geo.slotX(i), geo.slotCy() - 13, geo.slotD(), geo.slotD()))
                    continue;
                if (i == TOOLS.length) openSheet(Sheet.COLOR);
                else selectSlot(i);
                return true;
            }
            return true;
        }

        // This hit box matches the zoom badge drawn in renderCanvas; clicking it goes back to zoom
        // 1 and no pan.
        if (zoomStep > 1
           && inside(mx, my, geo.cardX() + geo.cardS() - 44, geo.cardY() + 8, 36, 18)) {
            resetView();
            return true;
        }

        // Non-eyedropper clicks push undo history before the first paint, so one undo reverts the
        // whole stroke, and they start a live stroke from this cell. The eyedropper only samples,
        // with no history entry. Bucket also sets CANVAS, but mouseDragged does not extend
        // non-stroking tools.
        if (overCanvas(geo, mx, my)) {
            int[] alvo = cellUnder(geo, mx, my);
            if (activeTool != Tool.EYEDROPPER) {
                mark();
                strokeLive = true;
                grab = DragTarget.CANVAS;
                strokeCol = alvo[0];
                strokeRow = alvo[1];
            }
            // paintCell takes row first, then column.
            paintCell(alvo[1], alvo[0]);
            return true;
        }
        return true;
    }

    /**
     * Uses the settled sheet top, not the animated one, so clicks during the slide hit the final
     * layout. A click above the sheet closes it.
     */
    private boolean sheetClick(AppContext env, Geo geo, double mx, double my) {
        int sy = sheetTopFinal(geo);
        if (my < sy) { closeSheet(); return true; }
        return switch (sheet) {
            case COLOR -> colorSheetClick(geo, sy, mx, my);
            case LAYERS -> layersSheetClick(env, geo, sy, mx, my);
            case MORE -> moreSheetClick(env, geo, sy, mx, my);
            default -> true;
        };
    }

    /**
     * Hit areas are padded past the drawn controls (4 px around the SV square, 6/4 px around the
     * hue strip, 6/8 px around the flow track). The drag keeps the unpadded rectangle, so a click
     * in the padding clamps to the nearest edge.
     */
    private boolean colorSheetClick(Geo geo, int sy, double mx, double my) {
        int[] sv = svRect(geo, sy);
        if (inside(mx, my, sv[0] - 4, sv[1] - 4, sv[2] + 8, sv[3] + 8)) {
            grab = DragTarget.SV;
            grabX = sv[0]; grabW = sv[2]; grabY = sv[1]; grabH = sv[3];
            applySvDrag(mx, my);
            return true;
        }
        int[] hu = hueRect(geo, sy);
        if (inside(mx, my, hu[0] - 6, hu[1] - 4, hu[2] + 12, hu[3] + 8)) {
            grab = DragTarget.HUE;
            grabY = hu[1]; grabH = hu[3];
            applyHueDrag(my);
            return true;
        }
        int[] fr = flowRect(geo, sy);
        if (inside(mx, my, fr[0] - 6, fr[1] - 8, fr[2] + 12, fr[3] + 16)) {
            grab = DragTarget.FLOW;
            // The flow grab track is inset 7 px per side, matching where the knob is drawn.
            grabX = fr[0] + 7; grabW = fr[2] - 14;
            applyFlowDrag(mx);
            return true;
        }
        int recY = recentsY(sy);
        int usadas = 0;
        for (int c : swatches) {
            if (usadas >= 8) break;
            if (inside(mx, my, recentCx(geo, usadas) - 13, recY + 12, 26, 26)) {
                pickInk(c);
                return true;
            }
            usadas++;
        }
        return true;
    }

    /**
     * Visibility, lock, blend and opacity edits push no history entry. The five action buttons
     * call mark() before running, so an entry is pushed even when the action is refused with a
     * toast.
     */
    private boolean layersSheetClick(AppContext env, Geo geo, int sy, double mx, double my) {
        int[] nb = newLayerRect(geo, sy);
        if (inside(mx, my, nb[0], nb[1], nb[2], nb[3])) { addLayer(env); return true; }

        int[] eye = eyeRect(geo, sy);
        if (inside(mx, my, eye[0], eye[1], eye[2], eye[3])) {
            camadas.active().visible = !camadas.active().visible;
            return true;
        }
        int[] lock = lockRect(geo, sy);
        if (inside(mx, my, lock[0], lock[1], lock[2], lock[3])) {
            camadas.active().locked = !camadas.active().locked;
            return true;
        }
        int[] blend = blendRect(geo, sy);
        if (inside(mx, my, blend[0], blend[1], blend[2], blend[3])) {
            PaintLayer.BlendMode[] modos = PaintLayer.BlendMode.values();
            PaintLayer cam = camadas.active();
            // Cycles through BlendMode values in declaration order and wraps back to the first.
            cam.blend = modos[(cam.blend.ordinal() + 1) % modos.length];
            return true;
        }
        if (inside(mx, my, layerOpacityX(geo) - 6, sy + PROPS_Y + PROPS_H - 30,
                layerOpacityW(geo) + 12, 22)) {
            grab = DragTarget.LAYER_OPACITY;
            // Pins the layer index, so the drag keeps editing this layer; applyLayerOpacityDrag
            // ignores the drag if the index has gone out of range.
            grabLayer = camadas.activeIndex();
            grabX = layerOpacityX(geo); grabW = layerOpacityW(geo);
            applyLayerOpacityDrag(mx);
            return true;
        }

        for (int i = 0; i < 5; i++) {
            if (!inside(mx, my, layerActionX(geo, i), sy + ACTIONS_Y, 24, 24)) continue;
            mark();
            int idx = camadas.activeIndex();
            switch (i) {
                case 0 -> { if (!camadas.duplicateLayer(idx)) env.screen().toast("Max 8 layers"); }
                case 1 -> { if (!camadas.mergeDown(idx)) env.screen().toast("No layer below"); }
                case 2 -> camadas.moveUp(idx);
                case 3 -> camadas.moveDown(idx);
                default -> { if (!camadas.removeLayer(idx)) env.screen().toast("At least one layer required"); }
            }
            return true;
        }

        // Rows are hit-tested by height only, using the scroll target rather than the animated
        // position, in the same top-first order as drawing.
        int scroll = Math.round(layersScroll.target());
        int fila = 0;
        for (int i = camadas.size() - 1; i >= 0; i--, fila++) {
            int topo = layerCardY(sy, fila, scroll);
            if (my >= topo && my < topo + LAYER_ROW_H) {
                camadas.setActive(i);
                return true;
            }
        }
        return true;
    }

    /**
     * The sheet is set to NONE directly, skipping closeSheet's swatch step, before the chosen
     * action runs.
     */
    private boolean moreSheetClick(AppContext env, Geo geo, int sy, double mx, double my) {
        for (int i = 0; i < MORE_LABELS.length; i++) {
            if (inside(mx, my, geo.x() + 8, moreRowY(sy, i), geo.w() - 16, 30)) {
                sheet = Sheet.NONE;
                runMoreAction(env, i);
                return true;
            }
        }
        return true;
    }

    /**
     * Case numbers follow MORE_LABELS. Share and export actions save the drawing through
     * commitCanvas before notifying DeviceClient.
     */
    private void runMoreAction(AppContext env, int i) {
        switch (i) {
            case 0 -> commitCanvas(env);
            case 1 -> {
                commitCanvas(env);
                DeviceClient.exportPaintPhoto(env.ownerId());
                env.screen().toast("Saved to Gallery");
            }
            case 2 -> { commitCanvas(env); DeviceClient.sharePaintSocial(env.ownerId()); }
            case 3 -> sendToMessages(env);
            case 4 -> deliverAsMap(env);
            case 5 -> transformAll(PaintApp::flipH);
            case 6 -> transformAll(PaintApp::flipV);
            case 7 -> transformAll(PaintApp::rotate90);
            // Inverts only the active layer; fully transparent pixels keep their value.
            case 8 -> {
                mark();
                int[] px = camadas.active().pixels;
                for (int p = 0; p < px.length; p++) px[p] = invertRgb(px[p]);
            }
            case 9 -> { mark(); camadas.active().clear(); env.screen().toast("Layer cleared"); }
            // New drawing replaces the whole stack after mark(), so undo brings the old drawing
            // back.
            default -> {
                mark();
                camadas = new LayerStack();
                untouched = true;
                env.screen().toast("New drawing");
            }
        }
    }

    /**
     * Needs an open chat target from the screen; if there is none, only a toast is shown and
     * nothing is saved or sent.
     */
    private void sendToMessages(AppContext env) {
        String destino = env.screen().getChatTarget();
        if (destino.isEmpty()) {
            env.screen().toast("Open a chat in Messages first");
            return;
        }
        commitCanvas(env);
        DeviceClient.sharePaintChat(env.ownerId(), destino);
        env.screen().toast("Sent to " + Numbers.formatar(destino));
    }

    /**
     * History is pushed even when the stack is full and the add is refused.
     */
    private void addLayer(AppContext env) {
        mark();
        if (!camadas.addLayer()) env.screen().toast("Max 8 layers");
    }

    /**
     * Routes drag events by grab. Slider targets reapply their value from the pointer. CANVAS has
     * no return when painting is allowed, so it falls out of the switch to the stroke code below.
     * It returns false for a stroke that is not live, a non-stroking tool or a locked layer. With
     * no target, drags scroll the layers list.
     */
    @Override public boolean mouseDragged(AppContext env, double mx, double my,
            int button, double dx, double dy) {
        telaSuja = true;
        switch (grab) {
            case SIZE -> { applySizeDrag(my); return true; }
            case SV -> { applySvDrag(mx, my); return true; }
            case HUE -> { applyHueDrag(my); return true; }
            case FLOW -> { applyFlowDrag(mx); return true; }
            case LAYER_OPACITY -> { applyLayerOpacityDrag(mx); return true; }
            case CANVAS -> {
                boolean pinta = activeTool == Tool.BRUSH || activeTool == Tool.ERASER;
                if (!strokeLive || !pinta || camadas.active().locked) return false;
            }
            default -> {
                if (sheet == Sheet.LAYERS) {
                    layersScroll.dragBy((float) dy);
                    return true;
                }
                return false;
            }
        }
        Geo geo = geo(env);
        // Drag points off the canvas are dropped but the stroke stays live; coming back joins the
        // last in-canvas cell to the new one.
        if (!overCanvas(geo, mx, my)) return false;
        int[] alvo = cellUnder(geo, mx, my);
        extendStroke(alvo[0], alvo[1]);
        return true;
    }

    /**
     * With a previous point, BrushEngine draws the segment from it; otherwise a single stamp is
     * placed. Either way this cell becomes the next start.
     */
    private void extendStroke(int col, int row) {
        if (strokeCol >= 0 && strokeRow >= 0) {
            BrushEngine.stroke(camadas.active(), strokeCol, strokeRow, col, row,
                inkArgb, strokeKind(), tipSize, tipFlow);
            untouched = false;
        } else {
            paintCell(row, col);
        }
        strokeCol = col;
        strokeRow = row;
    }

    /**
     * The eraser tool always strokes with the eraser kind; any other tool uses the selected brush
     * kind.
     */
    private BrushKind strokeKind() {
        return activeTool == Tool.ERASER ? BrushKind.ERASER : activeKind;
    }

    /**
     * Ends the header press, hands the list any fling momentum and clears drag state. It returns
     * false, so release is not reported as consumed.
     */
    @Override public boolean mouseReleased(AppContext env, double mx, double my, int button) {
        release();
        layersScroll.fling();
        endDrag();
        return false;
    }

    /**
     * Bottom of the track gives size 1 and top gives 16. Example: grabH 100 and pointer 25 px
     * above the bottom gives f 0.25 and round(1+3.75) = 5.
     */
    private void applySizeDrag(double my) {
        int rel = (int) (grabY + grabH - my);
        float f = Math.max(0f, Math.min(1f, (float) rel / Math.max(1, grabH)));
        tipSize = Math.max(1, Math.min(16, Math.round(1 + f * 15)));
    }

    /**
     * x fraction becomes saturation and inverted y fraction becomes value, each clamped to 0..1,
     * then the ink is rebuilt.
     */
    private void applySvDrag(double mx, double my) {
        hsvSat = Motion.clamp((float) (mx - grabX) / Math.max(1, grabW - 1));
        hsvVal = 1f - Motion.clamp((float) (my - grabY) / Math.max(1, grabH - 1));
        hsvToInk();
    }

    private void applyHueDrag(double my) {
        hsvHue = Motion.clamp((float) (my - grabY) / Math.max(1, grabH - 1));
        hsvToInk();
    }

    /**
     * Example: grabW 200 and pointer 100 px in gives 100*255/200 = 127; positions past the ends
     * clamp to 0..255.
     */
    private void applyFlowDrag(double mx) {
        int rel = (int) (mx - grabX);
        tipFlow = Math.max(0, Math.min(255, rel * 255 / Math.max(1, grabW)));
    }

    private void applyLayerOpacityDrag(double mx) {
        if (grabLayer < 0 || grabLayer >= camadas.size()) return;
        int rel = (int) (mx - grabX);
        camadas.get(grabLayer).opacity = Math.max(0, Math.min(255, rel * 255 / Math.max(1, grabW - 1)));
    }

    /**
     * Marks the texture dirty and handles shortcuts by raw key code. Key 256 closes an open sheet
     * through closeSheet and is left unhandled when none is open. Keys 49 and up map to indexes
     * 0..5: with shift they select that dock slot, otherwise tipSize becomes SIZE_STOPS[index].
     */
    @Override public boolean keyPressed(AppContext env, int key, int scan, int mods) {
        telaSuja = true;
        boolean ctrl = (mods & 2) != 0;
        boolean shift = (mods & 1) != 0;
        if (key == 256) {
            if (sheet == Sheet.NONE) return false;
            closeSheet();
            return true;
        }
        int digito = key - 49;
        if (digito >= 0 && digito < SIZE_STOPS.length) {
            if (shift) selectSlot(digito);
            else tipSize = SIZE_STOPS[digito];
            return true;
        }
        switch (key) {
            // Key 90 without ctrl cycles zoom; with ctrl it undoes, and with ctrl and shift it
            // redoes.
            case 90 -> {
                // This break leaves the switch, so the method still returns true.
                if (!ctrl) { cycleZoom(); break; }
                if (shift) redo(); else undo();
            }
            case 89 -> { if (!ctrl) return false; redo(); }
            case 67 -> toggleSheet(Sheet.COLOR);
            case 76 -> toggleSheet(Sheet.LAYERS);
            case 77 -> toggleSheet(Sheet.MORE);
            case 78 -> { if (!ctrl) return false; addLayer(env); }
            // These keys set the tool only; activeKind is kept, so BRUSH returns to the last brush
            // kind.
            case 73 -> activeTool = Tool.EYEDROPPER;
            case 70 -> activeTool = Tool.BUCKET;
            case 69 -> activeTool = Tool.ERASER;
            case 66 -> activeTool = Tool.BRUSH;
            case 88 -> swapInk();
            case 91 -> stepSize(-1);
            case 93 -> stepSize(1);
            // Steps the active layer down or up, clamped to the stack bounds.
            case 44 -> camadas.setActive(Math.max(0, camadas.activeIndex() - 1));
            case 46 -> camadas.setActive(Math.min(camadas.size() - 1, camadas.activeIndex() + 1));
            case 87, 265 -> pan(0, -1);
            // Key 83 saves with ctrl and otherwise pans down like the other movement keys.
            case 83 -> { if (ctrl) commitCanvas(env); else pan(0, 1); }
            case 264 -> pan(0, 1);
            case 65, 263 -> pan(-1, 0);
            case 68, 262 -> pan(1, 0);
            default -> { return false; }
        }
        return true;
    }

    /**
     * With the layers sheet open the wheel scrolls the list, with the range rebuilt from the sheet
     * height the same way render does. Other sheets swallow the wheel. Otherwise it zooms around
     * the pointer.
     */
    @Override public boolean mouseScrolled(AppContext env, double mx, double my,
            double scrollX, double scrollY) {
        if (sheet == Sheet.LAYERS) {
            Geo geo = geo(env);
            layersScroll.setMax(Math.max(0, camadas.size() * LAYER_ROW_STEP
                - (sheetHeight(geo) - ACTIONS_Y - 34)));
            layersScroll.wheel(scrollY, 20f);
            return true;
        }
        if (sheet != Sheet.NONE) return true;
        if (scrollY == 0) return false;
        // Up doubles and down halves the zoom. Results outside 1..4 are ignored: zoom 1 scrolled
        // down gives 0 and returns false.
        int novoZoom = scrollY > 0 ? zoomStep * 2 : zoomStep / 2;
        if (novoZoom < 1 || novoZoom > 4) return false;
        zoomAt(env, mx, my, novoZoom);
        return true;
    }

    /**
     * Non-brush slots leave activeKind alone, so going back to BRUSH restores the last brush.
     */
    private void selectSlot(int i) {
        ToolDef d = TOOLS[i];
        activeTool = d.tool();
        if (d.tool() == Tool.BRUSH) activeKind = d.kind();
    }

    /**
     * Preset sizes for the digit keys and for the size step keys.
     */
    private static final int[] SIZE_STOPS = { 1, 2, 4, 8, 12, 16 };

    /**
     * Only an exact match counts; a slider size not in the table, such as 5, reports index 0.
     */
    private int stopIndex() {
        for (int i = SIZE_STOPS.length - 1; i >= 0; i--)
            if (SIZE_STOPS[i] == tipSize) return i;
        return 0;
    }

    /**
     * Moves one preset, clamped to the table. From size 5 a step down gives 1 and a step up gives
     * 2, because 5 counts as index 0.
     */
    private void stepSize(int dir) {
        int at = stopIndex() + dir;
        tipSize = SIZE_STOPS[Math.max(0, Math.min(SIZE_STOPS.length - 1, at))];
    }

    /**
     * Exchanges the current and previous ink and re-syncs the HSV knobs to the new ink.
     */
    private void swapInk() {
        int guarda = inkArgb;
        inkArgb = inkPrev;
        inkPrev = guarda;
        inkToHsv();
    }

    private int tipRadiusCells() {
        if (activeKind == BrushKind.PIXEL && activeTool == Tool.BRUSH) return 1;
        return Math.max(1, tipSize);
    }

    /**
     * The previous ink and the pop animation change only when the color actually differs, so
     * picking the same color again keeps the swap partner. The pick also moves the color to the
     * front of the recents.
     */
    private void pickInk(int argb) {
        if (argb != inkArgb) {
            inkPrev = inkArgb;
            colorPop.start();
        }
        inkArgb = argb;
        inkToHsv();
        pushSwatch(argb);
    }

    /**
     * Move-to-front with no duplicates, alpha forced opaque, capped at 8. Example: [A,B,C] with B
     * pushed becomes [B,A,C].
     */
    private void pushSwatch(int argb) {
        int chave = 0xFF000000 | (argb & 0x00FFFFFF);
        LinkedHashSet<Integer> anteriores = new LinkedHashSet<>(swatches);
        anteriores.remove(chave);
        swatches.clear();
        swatches.add(chave);
        for (int c : anteriores) {
            if (swatches.size() >= 8) break;
            swatches.add(c);
        }
    }

    /**
     * Undo and redo stacks each keep at most this many snapshots.
     */
    private static final int HISTORY_MAX = 20;

    /**
     * Cells outside the canvas are ignored. The eyedropper samples even on locked layers; every
     * other tool stops on a locked active layer. Bucket flood-fills from the cell with the ink,
     * and brush or eraser stamps one dab at tipSize and tipFlow.
     */
    private void paintCell(int row, int col) {
        if (col < 0 || col >= PX_COLS || row < 0 || row >= PX_ROWS) return;
        if (activeTool == Tool.EYEDROPPER) { sampleInk(row, col); return; }

        PaintLayer alvo = camadas.active();
        if (alvo.locked) return;

        if (activeTool == Tool.BUCKET) {
            BrushEngine.floodFill(alvo, col, row, inkArgb, 0);
        } else {
            BrushEngine.stamp(alvo, col, row, inkArgb, strokeKind(), tipSize, tipFlow);
        }
        untouched = false;
    }

    /**
     * Samples the composited canvas, not just the active layer. Fully transparent cells do not
     * change the ink, but the tool still switches back to brush.
     */
    private void sampleInk(int row, int col) {
        int amostra = camadas.composite()[row * PX_COLS + col];
        if (alphaOf(amostra) > 0) pickInk(0xFF000000 | (amostra & 0x00FFFFFF));
        activeTool = Tool.BRUSH;
    }

    /**
     * Applies op in place to every layer's pixel array under a single history entry.
     */
    private void transformAll(Consumer<int[]> op) {
        mark();
        for (int k = 0; k < camadas.size(); k++) op.accept(camadas.get(k).pixels);
    }

    private static void swap(int[] px, int i, int j) {
        int guarda = px[i];
        px[i] = px[j];
        px[j] = guarda;
    }

    /**
     * Mirrors each row left to right by swapping x with 63-x.
     */
    private static void flipH(int[] px) {
        for (int y = 0; y < PX_ROWS; y++) {
            int base = y * PX_COLS;
            for (int x = 0; x < PX_COLS / 2; x++) {
                swap(px, base + x, base + PX_COLS - 1 - x);
            }
        }
    }

    /**
     * Swaps row y with row 63-y over the top half.
     */
    private static void flipV(int[] px) {
        for (int y = 0; y < PX_ROWS / 2; y++) {
            int alto = y * PX_COLS, baixo = (PX_ROWS - 1 - y) * PX_COLS;
            for (int x = 0; x < PX_COLS; x++) swap(px, alto + x, baixo + x);
        }
    }

    /**
     * Transposes by swapping across the main diagonal (x > y only, so no pair is swapped twice),
     * then mirrors rows. The cell at (row a, col b) ends at (row b, col 63-a), a clockwise quarter
     * turn. This relies on the canvas being square.
     */
    private static void rotate90(int[] px) {
        for (int y = 0; y < PX_ROWS; y++) {
            for (int x = y + 1; x < PX_COLS; x++) {
                swap(px, y * PX_COLS + x, x * PX_COLS + y);
            }
        }
        flipH(px);
    }

    /**
     * Flips RGB bits and keeps alpha; fully transparent pixels are returned unchanged.
     */
    private static int invertRgb(int argb) {
        return alphaOf(argb) == 0 ? argb : (argb & 0xFF000000) | (~argb & 0x00FFFFFF);
    }

    /**
     * Pushes a snapshot of the current stack to the head and trims the oldest entries past
     * HISTORY_MAX.
     */
    private void stash(Deque<LayerStack> pilha) {
        pilha.push(camadas.snapshot());
        while (pilha.size() > HISTORY_MAX) pilha.removeLast();
    }

    /**
     * A new edit point invalidates the redo chain.
     */
    private void mark() {
        stash(past);
        future.clear();
    }

    /**
     * Saves the current state on the opposite stack before restoring, so undo followed by redo
     * brings it back. An empty source does nothing.
     */
    private void rewind(Deque<LayerStack> de, Deque<LayerStack> para) {
        if (de.isEmpty()) return;
        stash(para);
        camadas.restoreFrom(de.pop());
    }

    private void undo() { rewind(past, future); }
    private void redo() { rewind(future, past); }

    /**
     * Only the first saved canvas is loaded. seedCache is set only when decoding is done; a
     * referenced image that has not arrived yet returns false, so a later open tries again.
     */
    private void loadSeed(AppContext env) {
        if (seedCache != null) return;
        List<PaintCanvas> salvos = env.snapshot().paint().canvases();
        if (salvos.isEmpty()) return;
        String semente = salvos.get(0).pixels();
        if (decodeInto(semente)) seedCache = semente;
    }

    /**
     * Formats: "img:" plus a UUID, "PNG:" plus base64, or a string of palette characters. It
     * returns false only for null or a reference whose image is still pending. An empty string, or
     * a "PNG:" string of 8 characters or fewer, changes nothing but still returns true.
     */
    private boolean decodeInto(String pixels) {
        if (pixels == null) return false;
        if (pixels.startsWith(PREFIXO_REF)) return decodeRef(pixels);
        telaSuja = true;
        if (pixels.startsWith("PNG:") && pixels.length() > 8) decodePng(pixels.substring(4));
        else if (!pixels.isEmpty()) decodeLegacy(pixels);
        return true;
    }

    /**
     * A malformed UUID counts as done, so it is not retried. A missing image is requested from
     * DeviceClient and reported as pending.
     */
    private boolean decodeRef(String referencia) {
        UUID id;
        try {
            id = UUID.fromString(referencia.substring(PREFIXO_REF.length()));
        } catch (IllegalArgumentException referenciaTorta) {
            return true;
        }
        byte[] png = com.lanvotro.client.DeviceClient.blob(id);
        if (png == null) {
            com.lanvotro.client.DeviceClient.requestImage(id);
            return false;
        }
        telaSuja = true;
        decodePng(png);
        return true;
    }

    /**
     * Discards every layer and all of their contents by installing a new stack, then returns its
     * layer at index 1 as the decode target.
     */
    private PaintLayer freshBase() {
        camadas = new LayerStack();
        return camadas.get(1);
    }

    /**
     * Malformed base64 is ignored and the canvas is left as it was.
     */
    private void decodePng(String base64) {
        try {
            decodePng(Base64.getDecoder().decode(base64));
        } catch (IllegalArgumentException sPNG) {}
    }

    /**
     * Images that are not exactly 64×64 are rejected before freshBase, so the current drawing
     * survives. Read errors are swallowed.
     */
    private void decodePng(byte[] bytes) {
        try (NativeImage img = NativeImage.read(new ByteArrayInputStream(bytes))) {
            if (img.getWidth() != PX_COLS || img.getHeight() != PX_ROWS) {
                return;
            }
            PaintLayer destino = freshBase();

            for (int y = 0; y < PX_ROWS; y++)
                for (int x = 0; x < PX_COLS; x++)
                    destino.pixels[y * PX_COLS + x] = swapRedBlue(img.getPixelRGBA(x, y));
            untouched = false;
        } catch (Throwable sPNG) {}
    }

    /**
     * One character per cell in row-major order, up to 4096. Characters outside the palette leave
     * that cell as the new layer holds it, and a short string fills only a prefix.
     */
    private void decodeLegacy(String pixels) {
        PaintLayer destino = freshBase();
        int fim = Math.min(PX_TOTAL, pixels.length());
        for (int i = 0; i < fim; i++) {
            int idx = ColorPalette.idxOfChar(pixels.charAt(i));
            if (idx < 0) continue;
            destino.pixels[i] = 0xFF000000 | (ColorPalette.colorOf(idx) & 0xFFFFFF);
            untouched = false;
        }
    }

    /**
     * Exchanges bits 16-23 with bits 0-7 and keeps alpha and green; 0xFF112233 becomes 0xFF332211.
     */
    private static int swapRedBlue(int c) {
        return (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >>> 16) & 0xFF);
    }

    /**
     * Prefers the PNG form and falls back to the palette string when PNG encoding fails or is too
     * long.
     */
    private void commitCanvas(AppContext env) {
        String pacote = encodePng();
        if (pacote == null) pacote = encodePalette();
        DeviceClient.savePaint(env.ownerId(), "Paint", pacote);
        env.screen().toast("Drawing saved");
    }

    /**
     * Encodes the flattened composite as PNG through NativeImage. It returns null when the
     * "PNG:"-prefixed string would exceed 16384 characters or on any error.
     */
    private String encodePng() {
        try (NativeImage img = new NativeImage(NativeImage.Format.RGBA, PX_COLS, PX_ROWS, false)) {
            int[] flat = camadas.composite();
            for (int i = 0; i < PX_TOTAL; i++)
                img.setPixelRGBA(i % PX_COLS, i / PX_COLS, swapRedBlue(flat[i]));
            String pacote = "PNG:" + Base64.getEncoder().encodeToString(img.asByteArray());
            return pacote.length() > 16384 ? null : pacote;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Lossy fallback: layers are flattened, cells with alpha below 32 become '.', and every other
     * cell becomes the ColorPalette.hexOf character of the nearest of the first 16 palette colors
     * by RGB distance.
     */
    private String encodePalette() {
        int[] paleta = new int[16];
        for (int p = 0; p < paleta.length; p++) paleta[p] = ColorPalette.colorOf(p);
        int[] flat = camadas.composite();
        char[] saida = new char[PX_TOTAL];
        for (int i = 0; i < PX_TOTAL; i++)
            saida[i] = alphaOf(flat[i]) < 32 ? '.' : ColorPalette.hexOf(nearestIn(paleta, 0, flat[i], 0));
        return new String(saida);
    }

    /**
     * Packed map-color table, built lazily once and shared by all instances.
     */
    private static int[] mapTableCache = null;

    /**
     * Entry i is the color for packed id i. Ids whose lookup throws are stored as 0, and nearestIn
     * skips 0 entries.
     */
    private static int[] mapTable() {
        if (mapTableCache != null) return mapTableCache;
        int[] t = new int[256];
        for (int i = 0; i < t.length; i++) {
            try { t[i] = MapColor.getColorFromPackedId(i); }
            catch (Throwable invalido) { t[i] = 0; }
        }
        mapTableCache = t;
        return t;
    }

    /**
     * Squared RGB distance, ignoring alpha, computed in long. Black against white gives 3*255² =
     * 195075.
     */
    private static long rgbDist2(int a, int b) {
        int dr = (a >>> 16 & 0xFF) - (b >>> 16 & 0xFF);
        int dg = (a >>> 8 & 0xFF) - (b >>> 8 & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        return (long) dr * dr + (long) dg * dg + (long) db * db;
    }

    /**
     * Linear scan from index desde. The strict comparison keeps the lowest index on ties, and
     * padrao comes back if every entry is 0.
     */
    private static int nearestIn(int[] tabela, int desde, int argb, int padrao) {
        int melhor = padrao;
        long menor = Long.MAX_VALUE;
        for (int i = desde; i < tabela.length; i++) {
            if (tabela[i] == 0) continue;
            long d = rgbDist2(argb, tabela[i]);
            if (d < menor) { menor = d; melhor = i; }
        }
        return melhor;
    }

    /**
     * Cells with alpha below 32 map to 0; all others take the nearest table entry from index 4 up,
     * with 4 as the default.
     */
    private static byte mapColorFor(int argb) {
        if (alphaOf(argb) < 32) return 0;
        return (byte) nearestIn(mapTable(), 4, argb, 4);
    }

    // 128x128 map, each canvas pixel covering a 2x2 block.
    private byte[] toMapBytes() {
        // Output is row-major 128 wide, and source cell = output position / 2 on each axis.
        // Example: i = 129 is (1,1) on the map, which reads canvas cell (0,0).
        int[] flat = camadas.composite();
        byte[] saida = new byte[128 * 128];
        for (int i = 0; i < saida.length; i++) {
            int col = (i % 128) / 2, row = (i / 128) / 2;
            saida[i] = mapColorFor(flat[row * PX_COLS + col]);
        }
        return saida;
    }

    /**
     * Builds the map bytes from the current composite, saves the drawing, then hands the bytes to
     * DeviceClient as base64.
     */
    private void deliverAsMap(AppContext env) {
        String b64 = java.util.Base64.getEncoder().encodeToString(toMapBytes());
        commitCanvas(env);
        DeviceClient.paintToFrame(env.ownerId(), b64);
        env.screen().toast("Map added to inventory");
    }

    /**
     * External entry taking any format decodeInto reads; its pending/done result is ignored.
     */
    public void setPaintPixels(String encoded) { decodeInto(encoded); }

    /**
     * Returns the lossy 16-color palette form, never PNG or a reference.
     */
    public String getPaintPixels() { return encodePalette(); }

    /**
     * Canvas rectangle {x, y, width, height} from the last render, or null before the first frame.
     */
    public int[] canvasRect() {
        return shotSide <= 0 ? null : new int[] { shotX, shotY, shotSide, shotSide };
    }
}
