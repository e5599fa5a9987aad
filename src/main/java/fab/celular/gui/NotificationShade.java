package fab.celular.gui;

import fab.celular.client.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * The notification shade body: a header with a title and a {@code Clear} pill, followed by a
 * scrollable list of notification cards. Animated values are backed by {@code Motion}.
 *
 * <p>It owns two motions:
 * <ul>
 *   <li><b>Staggered entry</b> — cards fade in and rise in sequence (30ms per index, 220ms each).
 *       The entry replays whenever the shade is shown again ({@link #restartEntry()}).</li>
 *   <li><b>Fade-out on Clear</b> — a snapshot of the cleared cards fades out while sliding right.</li>
 * </ul>
 *
 * <p>Per-card hover reuses {@link Motion.Value}. Clear is the only removal.
 *
 * <p>Geometry: 18px header (title left, {@code Clear} pill right) + 4px gap + list. Card = 34px,
 * 4px gap. {@link #render} returns the consumed height and {@link #click} receives the same box.
 */
public final class NotificationShade {

    private NotificationShade() {}

    /** Header height: title + clear pill. */
    private static final int HEADER_H = 18;
    /** Gap between the header and the list, and between cards. */
    private static final int GAP = 4;
    /** Card height. */
    private static final int CARD_H = 34;
    /** Clear pill height. */
    private static final int PILL_H = 16;

    /** Clear pill rectangle (screen coordinates), refreshed by the last layout. */
    private static int clearX, clearY, clearW;
    /** List rectangle. */
    private static int listX, listY, listW, listH;
    /** Number of items at the last layout. */
    private static int itemCount;

    /** Scroll of the list — wheel, drag and fling live here. */
    private static final Motion.Scroll SCROLL = new Motion.Scroll();
    /** Staggered-entry timeline. */
    private static final Motion.Timer ENTRY = new Motion.Timer();

    /** Fade-out of the cards removed by Clear. */
    private static final Motion.Timer CLEAR_FADE = new Motion.Timer();

    /** Per-card hover — one Value per slot, reused. */
    private static final Motion.Value[] HOVER = new Motion.Value[12];
    static {
        for (int i = 0; i < HOVER.length; i++) HOVER[i] = new Motion.Value(0f, 100, Motion.OUT_CUBIC);
    }
    /** Hover of the Clear pill. */
    private static final Motion.Value HOVER_CLEAR = new Motion.Value(0f, 100, Motion.OUT_CUBIC);

    /** Items snapshot still drawn during the Clear fade. */
    private static List<NotificationCenter.Item> dismissing = List.of();
    /** Time of the last render, used to detect the shade being shown again. */
    private static long lastRenderMs = 0L;
    /** Scroll value applied by the last render (maps slots to Y for click). */
    private static float renderedScroll = 0f;
    /** {@code ref} of the last card clicked. */
    private static String lastClickedRef = "";

    /** Light tone on the wallpaper. */
    private static final int ON_WALL = 0xFFF7F9FC;

    // ===== Scroll gestures =============================================================

    /** Replays the staggered entry (re-opening the shade). Also resets the scroll. */
    public static void restartEntry() {
        ENTRY.start();
        SCROLL.snap(0f);
    }

    /** Wheel: 22px per notch. */
    public static void wheel(double delta) { SCROLL.wheel(delta, 22f); }

    /** 1:1 drag of the list. */
    public static void dragBy(float dy) { SCROLL.dragBy(dy); }

    /** Inertial throw on release. */
    public static void fling() { SCROLL.fling(); }

    /** Whether the list (capture area) is under the coordinates — for the screen's touch routing. */
    public static boolean inList(double px, double py) { return inside(px, py, listX, listY, listW, listH); }

    // ===== Render ======================================================================

    /** Renders the shade inside the box and returns the consumed height. */
    public static int render(AppContext ctx, int x, int y, int w, int h, int mouseX, int mouseY,
                             boolean emWallpaper) {
        class_332 g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        class_327 font = ctx.font();
        class_327 bold = Fonts.bold();
        List<NotificationCenter.Item> shown = layout(ctx, x, y, w, h);
        int onS = emWallpaper ? ON_WALL : t.onSurface;
        int muted = emWallpaper ? withAlpha(ON_WALL, 175) : t.onSurfaceVariant;

        // Transition detector: the shade was not rendered in a while, so this is a new open.
        long nowMs = Motion.now();
        // Frames arrive far more often than every 200ms while the shade is open, so a larger gap
        // means it was hidden and shown again; the entry replays and the scroll returns to the
        // top.
        if (nowMs - lastRenderMs > 200) restartEntry();
        lastRenderMs = nowMs;

        // ---- Header: title + Clear pill ----
        draw(g, bold, "Notifications", x, y + 5, onS);
        HOVER_CLEAR.set(inside(mouseX, mouseY, clearX, clearY, clearW, PILL_H) ? 1f : 0f);
        float ch = HOVER_CLEAR.get();
        roundedPanel(g, clearX, clearY, clearW, PILL_H, 8, surface(t, emWallpaper, 31 + Math.round(20 * ch)));
        draw(g, font, "Clear", clearX + 8, clearY + 4, onS);

        // ---- Clear fade: frozen snapshot fading out and sliding right ----
        boolean clearing = CLEAR_FADE.running(180L) && !dismissing.isEmpty();
        // An empty center with no fade running shows the placeholder, which takes at most 24px
        // below the header.
        if (shown.isEmpty() && !clearing) {
            int space = Math.min(24, Math.max(0, h - HEADER_H - GAP));
            if (space > 0) {
                drawCentered(g, font, "No notifications", x, listY + (space - 8) / 2, w, muted);
            }
            return HEADER_H + GAP + space;
        }
        if (clearing) {
            float ca = CLEAR_FADE.t(180L);
            for (int i = 0; i < dismissing.size(); i++) {
                int cy = listY + i * (CARD_H + GAP);
                // The snapshot is not scrolled, so cards that would spill past the list are cut
                // off instead of clipped.
                if (cy + CARD_H > listY + listH) break;
                NotificationCenter.Item it = dismissing.get(i);
                alpha(g, 1f - ca, () -> drawCard(g, font, bold, it,
                        listX + Math.round(ca * 26f), cy, listW, t, emWallpaper, 0f));
            }
            // A fading snapshot keeps the full list height reserved so the layout does not
            // collapse mid-fade.
            return Math.min(h, HEADER_H + GAP + listH);
        }

        // ---- Normal list: scroll + staggered entry ----
        float scroll = SCROLL.get();
        // Kept so click maps slots to Y with the same scroll the user saw, not a value the fling
        // has moved since.
        renderedScroll = scroll;
        long entryMs = ENTRY.elapsedMs();
        // The scissor is used only when the content actually overflows. Otherwise the rising entry
        // offset could be clipped for no reason.
        boolean clip = SCROLL.max() > 0.5f;
        if (clip) beginClip(g, listX, listY, listW, listH);
        try {
            for (int i = 0; i < shown.size(); i++) {
                int cy = listY - Math.round(scroll) + i * (CARD_H + GAP);
                // Cards more than 2px outside the list are skipped; the 2px margin keeps edge rows
                // from popping in and out.
                if (cy + CARD_H < listY - 2 || cy > listY + listH + 2) continue; // off the clip
                // Stagger: card i starts at i*30ms and takes 220ms. OUT_CUBIC (no overshoot).
                float e = ENTRY.started() && !Motion.reduced()
                        ? Motion.OUT_CUBIC.apply(Motion.clamp((entryMs - i * 30L) / 220f)) : 1f;
                if (e <= 0.002f) continue; // not there yet — does not paint a phantom panel
                boolean hot = inside(mouseX, mouseY, listX, cy, listW, CARD_H)
                        && inside(mouseX, mouseY, listX, listY, listW, listH);
                float hv = hover(i, hot);
                // The card starts 14px lower and rises to its slot as e reaches 1.
                int my = cy + Math.round((1f - e) * 14f); // raise effect upon entry
                NotificationCenter.Item it = shown.get(i);
                // A final copy is needed so the lambda can capture it.
                float hvf = hv;
                alpha(g, e, () -> drawCard(g, font, bold, it, listX, my, listW, t, emWallpaper, hvf));
            }
        } finally {
            // Pops the scissor pushed in beginClip. It runs in finally so an exception cannot
            // leave later drawing clipped.
            if (clip) { g.method_51452(); g.method_44380(); }
        }
        // The reported height shrinks to the content for short lists, and the list height caps it
        // for long ones.
        int used = HEADER_H + GAP + Math.min(listH, itemCount * (CARD_H + GAP) - GAP);
        return Math.min(h, used);
    }

    /** Draws one card — shared between the normal list and the Clear fade. */
    private static void drawCard(class_332 g, class_327 font, class_327 bold, NotificationCenter.Item n,
                                 int cx, int cy, int w, DeviceTheme t, boolean emWallpaper, float hv) {
        int onS = emWallpaper ? ON_WALL : t.onSurface;
        int muted = emWallpaper ? withAlpha(ON_WALL, 175) : t.onSurfaceVariant;
        roundedPanel(g, cx, cy, w, CARD_H, 10, surface(t, emWallpaper, 31 + Math.round(20 * hv)));
        CelularScreen.appIcon(g, n.appId(), cx + 8, cy + 7, 20);
        String when = relativeTime(n.whenMs());
        int whenW = font.method_1727(when);
        drawRight(g, font, when, cx + w - 8, cy + 7, muted);
        int textX = cx + 34;
        // The title gets the space between the icon and the timestamp, plus a 6px gap, but never
        // less than 10px.
        int textW = Math.max(10, cx + w - 8 - whenW - 6 - textX);
        draw(g, bold, fit(bold, n.title(), textW), textX, cy + 7, n.read() ? muted : onS);
        // The body line has no timestamp beside it, so it can run to the right padding.
        draw(g, font, fit(font, n.body(), Math.max(10, cx + w - 8 - textX)), textX, cy + 19, muted);
    }

    // ===== Click =======================================================================

    /** Clicks on {@code Clear} or on a card. Returns the app it corresponds to (for open), or {@code null}. */
    public static String click(AppContext ctx, double px, double py, int x, int y, int w, int h) {
        // Layout is recomputed from the click box so hit areas match the current items, even if
        // render has not run since they changed.
        List<NotificationCenter.Item> shown = layout(ctx, x, y, w, h);
        if (inside(px, py, clearX, clearY, clearW, PILL_H)) {
            // Snapshot the items so they can fade out after the center is cleared.
            dismissing = new ArrayList<>(shown);
            CLEAR_FADE.start();
            NotificationCenter.clear();
            return null;
        }
        if (!inside(px, py, listX, listY, listW, listH)) return null;
        // Rows are tested even when they lie under the header, but the list bounds check above
        // rejects those clicks.
        for (int i = 0; i < shown.size(); i++) {
            int cy = listY - Math.round(renderedScroll) + i * (CARD_H + GAP);
            if (inside(px, py, listX, cy, listW, CARD_H)) {
                // Mark as read; the caller opens the app.
                NotificationCenter.markRead(i);
                lastClickedRef = shown.get(i).ref();
                return shown.get(i).appId();
            }
        }
        return null;
    }

    /** {@code ref} of the last card clicked. */
    public static String lastClickedRef() { return lastClickedRef == null ? "" : lastClickedRef; }

    // ===== Geometry ====================================================================

    /** List items snapshot + geometry of the header/pill/list for the render box and the click box. */
    private static List<NotificationCenter.Item> layout(AppContext ctx, int x, int y, int w, int h) {
        class_327 fb = ctx.font();
        clearW = fb.method_1727("Clear") + 16;
        clearX = x + w - clearW;
        clearY = y + 1; // vertical centering in the 18px header
        listX = x;
        listY = y + HEADER_H + GAP;
        listW = w;
        int budget = Math.max(0, h - HEADER_H - GAP);
        // The list height holds only whole cards: no partial card on the edge.
        listH = Math.max(0, (budget + GAP) / (CARD_H + GAP)) * (CARD_H + GAP) - GAP;
        // A budget below one card gives 0*38-4 = -4, which is raised to 0.
        if (listH < 0) listH = 0;
        List<NotificationCenter.Item> shown = NotificationCenter.items();
        itemCount = shown.size();
        int content = Math.max(0, itemCount * (CARD_H + GAP) - GAP);
        // The maximum scroll is the content overflow past the list; with 5 items and a 72px list
        // that is 186-72 = 114px. It is never negative, so a short list cannot scroll.
        SCROLL.setMax(Math.max(0, content - listH));
        return shown;
    }

    // ===== Motion helpers ==========================================================

    /** Global alpha (entry and Clear fade). */
    private static void alpha(class_332 g, float a, Runnable draw) {
        CelularScreen cs = CelularScreen.activeInstance();
        if (cs != null) cs.alphaBlock(g, a, draw);
        else Motion.withAlpha(g, a, draw);
    }

    /** Eased hover intensity for the {@code index} slot. */
    private static float hover(int index, boolean inside) {
        // Slots past the 12 pooled values get an instant, un-eased hover.
        if (index < 0 || index >= HOVER.length) return inside ? 1f : 0f;
        Motion.Value v = HOVER[index];
        v.set(inside ? 1f : 0f);
        return v.get();
    }

    /** Scissor clip in window coordinates, mapped through the phone's scale and offset. */
    private static void beginClip(class_332 g, int x, int y, int w, int h) {
        CelularScreen cs = CelularScreen.activeInstance();
        // With no active screen, identity scale and zero offset are used.
        float s = cs != null ? cs.phoneScale() : 1f;
        int ox = cs != null ? cs.phoneScreenOffsetX() : 0;
        int oy = cs != null ? cs.phoneScreenOffsetY() : 0;
        g.method_51452();
        // Rounds outward with floor and ceil so fractional scale never trims the list edge.
        g.method_44379((int) Math.floor(x * s + ox), (int) Math.floor(y * s + oy),
                (int) Math.ceil((x + w) * s + ox), (int) Math.ceil((y + h) * s + oy));
    }

    // ===== Helpers ====================================================================

    /**
     * Relative time: {@code just now}, minutes, hours; from a day on — {@code Yesterday}.
     */
    private static String relativeTime(long whenMs) {
        // Clamped so a timestamp in the future reads as "just now".
        long diff = Math.max(0, System.currentTimeMillis() - whenMs);
        long min = diff / 60000L;
        if (min < 1) return "just now";
        if (min < 60) return min + " min";
        long h = min / 60L;
        if (h < 24) return h + "h";
        // Anything 24 hours or older is labeled "Yesterday", however old it is.
        return "Yesterday";
    }

    private static void draw(class_332 g, class_327 font, String text, int x, int y, int color) {
        g.method_51433(font, text, x, y, color, false);
    }

    private static void drawRight(class_332 g, class_327 font, String text, int right, int y, int color) {
        g.method_51433(font, text, right - font.method_1727(text), y, color, false);
    }

    private static void drawCentered(class_332 g, class_327 font, String text, int x, int y, int w, int color) {
        g.method_51433(font, text, x + (w - font.method_1727(text)) / 2, y, color, false);
    }

    /** Cuts with {@code ...} if it does not fit in {@code maxW}. */
    private static String fit(class_327 font, String text, int maxW) {
        if (font.method_1727(text) <= maxW) return text;
        int end = text.length();
        while (end > 3 && font.method_1727(text.substring(0, end) + "...") > maxW) end--;
        return text.substring(0, end) + "...";
    }

    private static boolean inside(double px, double py, int x, int y, int w, int h) {
        // Half-open bounds: the right and bottom edges are outside, so adjacent cards never share
        // a pixel.
        return px - x >= 0 && px - x < w && py - y >= 0 && py - y < h;
    }

    /**
     * Surface by theme/layer: translucent white on a dark theme or over the wallpaper, translucent
     * dark on a light surface.
     */
    private static int surface(DeviceTheme t, boolean emWallpaper, int alpha) {
        return (t.dark || emWallpaper)
                ? withAlpha(0xFFFFFF, alpha)
                : withAlpha(0x0B1220, Math.max(20, Math.round(alpha * 0.80f)));
    }

    private static int withAlpha(int rgb, int a) {
        // Alpha is clamped to 0..255 so an overflowing hover value cannot corrupt the RGB bits.
        return (class_3532.method_15340(a, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /** Rounded rect via horizontal strips. */
    private static void roundedPanel(class_332 g, int x, int y, int w, int h, int r, int color) {
        if (w <= 0 || h <= 0) return;
        // The radius is capped at half the shorter side so the corners cannot overlap.
        int rr = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        g.method_25294(x + rr, y, x + w - rr, y + h, color);
        g.method_25294(x, y + rr, x + rr, y + h - rr, color);
        g.method_25294(x + w - rr, y + rr, x + w, y + h - rr, color);
        for (int i = 0; i < rr; i++) {
            double dy = (rr - 1) - i;
            // Insets each corner row by the circle chord. dy is measured from the row nearest the
            // straight edge.
            int inset = (int) Math.round(rr - Math.sqrt((double) rr * rr - dy * dy));
            g.method_25294(x + inset, y + i, x + rr, y + i + 1, color);
            g.method_25294(x + w - rr, y + i, x + w - inset, y + i + 1, color);
            g.method_25294(x + inset, y + h - i - 1, x + rr, y + h - i, color);
            g.method_25294(x + w - rr, y + h - i - 1, x + w - inset, y + h - i, color);
        }
    }
}
