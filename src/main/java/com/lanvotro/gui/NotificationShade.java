package com.lanvotro.gui;

import com.lanvotro.client.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Conteúdo do painel de notificações: cabeçalho com o botão Clear e a
 * lista rolável de cards.
 *
 *  - rolagem por roda, arrasto e fling (Motion.Scroll);
 *  - entrada por card: desliza de baixo com alpha, escalonada ~30 ms;
 *  - Clear leva a lista ao alpha 0 em 180 ms, com recuo lateral, e
 *    esvazia NotificationCenter no toque;
 *  - hover por card (Motion.Value por índice);
 *  - onWallpaper: a shade desenha sobre o wallpaper, então o texto
 *    pinta claro em vez das cores do tema.
 */
public final class NotificationShade {

    private static final int HEADER_H = 18;
    private static final int GAP = 4;
    private static final int CARD_H = 34;
    private static final int PILL_H = 16;

    private static final long CLEAR_FADE_MS = 180L;
    private static final long CARD_ENTER_STEP_MS = 30L;
    private static final long CARD_ENTER_MS = 220L;

    // Geometria computada no layout para o hit (mesma base, scroll aplicado)
    private static int clearX, clearY, clearW;
    private static int listX, listY, listW, listH;
    private static int itemCount;

    private static final Motion.Scroll SCROLL = new Motion.Scroll();
    private static final Motion.Timer ENTRY = new Motion.Timer();
    /** Fade de saída do Clear. */
    private static final Motion.Timer CLEAR_FADE = new Motion.Timer();
    /** Cards além desse número não animam o hover. */
    private static final int HOVER_SLOTS = 12;
    private static final Motion.Value[] HOVER = new Motion.Value[HOVER_SLOTS];
    static {
        for (int i = 0; i < HOVER.length; i++) {
            HOVER[i] = new Motion.Value(0, 100, Motion.OUT_CUBIC);
        }
    }
    private static final Motion.Value HOVER_CLEAR = new Motion.Value(0, 100, Motion.OUT_CUBIC);
    /** Snapshot que sofre o fade de saída do Clear (o estado vivo já foi
        esvaziado no toque). */
    private static List<NotificationCenter.Item> dismissing = List.of();

    /** Último frame desenhado; uma pausa longa reinicia a entrada. */
    private static long lastRenderMs = 0;
    /** Scroll usado no último render, para o hit do click bater com o desenho. */
    private static float renderedScroll = 0;

    /** ref do item clicado no último click(). */
    private static String lastClickedRef = "";

    private NotificationShade() {}

    /** Animação de entrada ao re-abrir o painel. */
    public static void restartEntry() {
        ENTRY.start();
        SCROLL.snap(0);
    }

    /** Roda do mouse. */
    public static void wheel(double deltaY) {
        SCROLL.wheel(deltaY, 22f);
    }

    public static void dragBy(float dy) {
        SCROLL.dragBy(dy);
    }

    public static void fling() {
        SCROLL.fling();
    }

    /** Se o ponto está sobre a região da lista. */
    public static boolean inList(double mx, double my) {
        return inside(mx, my, listX, listY, listW, listH);
    }

    /** Renderiza dentro da janela phone-space (x,y,w,maxH). Retorna a altura
        efetiva OCUPADA (cabeçalho + GAP + cards que cabem em maxH). */
    public static int render(AppContext ctx, int x, int y, int w, int maxH,
                             int mouseX, int mouseY, boolean onWallpaper) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        Font font = ctx.font();
        Font bold = Fonts.bold();

        List<NotificationCenter.Item> items = layout(ctx, x, y, w, maxH);

        int fg = onWallpaper ? ON_WALL : t.onSurface;
        int fgMuted = onWallpaper ? withAlpha(ON_WALL, 175) : t.onSurfaceVariant;

        long now = Motion.now();
        // A gap of more than 200 ms between frames counts as re-opening the panel. It restarts the
        // entry animation and snaps the scroll back to the top.
        if (now - lastRenderMs > 200) restartEntry();
        lastRenderMs = now;
        // Cabeçalho
        draw(g, bold, "Notifications", x, y + 5, fg);
        // Pílula do Clear ganha fundo mais forte no hover
        HOVER_CLEAR.set(inside(mouseX, mouseY, clearX, clearY, clearW, PILL_H) ? 1 : 0);
        float hotClear = HOVER_CLEAR.get();
        roundedPanel(g, clearX, clearY, clearW, PILL_H, PILL_H / 2,
                surface(t, onWallpaper, Math.round(31 + 20 * hotClear)));
        draw(g, font, "Clear", clearX + 8, clearY + 4, fg);

        // Fade de saída do Clear: a lista antiga some com um recuo lateral.
        boolean fading = CLEAR_FADE.running(CLEAR_FADE_MS) && !dismissing.isEmpty();
        if (items.isEmpty() && !fading) {
            // The empty message takes at most 24 px, and nothing when there is no room below the
            // header.
            int emptyH = Math.min(24, Math.max(0, maxH - HEADER_H - GAP));
            if (emptyH > 0) {
                drawCentered(g, font, "No notifications", x, listY + (emptyH - 8) / 2, w, fgMuted);
            }
            return HEADER_H + GAP + emptyH;
        }

        if (fading) {
            float e = CLEAR_FADE.t(CLEAR_FADE_MS);
            for (int i = 0; i < dismissing.size(); i++) {
                int cardY = listY + i * (CARD_H + GAP);
                // The fading list ignores scroll and stops at the first card that no longer fits
                // in listH.
                if (cardY + CARD_H > listY + listH) break;
                final var it = dismissing.get(i);
                final int slide = Math.round(26 * e);
                final int cy = cardY;
                alpha(g, 1f - e, () -> drawCard(g, font, bold, it, listX + slide, cy, listW, t, onWallpaper, 0));
            }
            // During the fade the full list height is reported, so the panel does not shrink
            // before the cards disappear.
            return Math.min(maxH, HEADER_H + GAP + listH);
        }

        float scroll = SCROLL.get();
        // Kept so click() can use the same offset as this frame.
        renderedScroll = scroll;
        long since = ENTRY.elapsedMs();
        // Só recorta quando há o que rolar
        boolean clip = SCROLL.max() > 0.5f;
        if (clip) beginClip(g, listX, listY, listW, listH);
        try {
            for (int i = 0; i < items.size(); i++) {
                int cardY = listY - Math.round(scroll) + i * (CARD_H + GAP);
                // Skips cards fully outside the list, with a 2 px margin so edge cards are not
                // dropped early.
                if (cardY + CARD_H < listY - 2 || cardY > listY + listH + 2) continue;
                // Staggered entry: card i starts i*30 ms after the timer and takes 220 ms. For
                // example, card 3 begins at 90 ms and finishes at 310 ms. With reduced motion or
                // no timer the cards are fully shown.
                float e = ENTRY.started() && !Motion.reduced()
                        ? Motion.OUT_CUBIC.apply(Motion.clamp((since - i * CARD_ENTER_STEP_MS)
                            / (float) CARD_ENTER_MS)) : 1f;
                if (e <= 0.002f) continue;
                float hv = hover(i, inside(mouseX, mouseY, listX, cardY, listW, CARD_H)
                        && inside(mouseX, mouseY, listX, listY, listW, listH));
                // Cards rise from 14 px below their slot while e goes from 0 to 1.
                final int cy = cardY + Math.round((1f - e) * 14f);
                final var it = items.get(i);
                final float hvf = hv;
                alpha(g, e, () -> drawCard(g, font, bold, it, listX, cy, listW, t, onWallpaper, hvf));
            }
        } finally {
            if (clip) {
                g.flush();
                g.disableScissor();
            }
        }

        // Altura realmente ocupada: cabeçalho + GAP + cards que cabem,
        // sem o GAP depois do último.
        int used = HEADER_H + GAP + Math.min(listH, itemCount * (CARD_H + GAP) - GAP);
        return Math.min(maxH, used);
    }

    /** Um card: fundo arredondado, ícone do app, título, corpo e hora relativa. */
    private static void drawCard(GuiGraphics g, Font font, Font bold,
                                 NotificationCenter.Item it, int x, int cardY, int w,
                                 DeviceTheme t, boolean onWallpaper, float hover) {
        int fg = onWallpaper ? ON_WALL : t.onSurface;
        int fgMuted = onWallpaper ? withAlpha(ON_WALL, 175) : t.onSurfaceVariant;
        roundedPanel(g, x, cardY, w, CARD_H, 10, surface(t, onWallpaper, Math.round(31 + 20 * hover)));
        CelularScreen.appIcon(g, it.appId(), x + 8, cardY + 7, 20);
        // Hora à direita
        String when = relativeTime(it.whenMs());
        int whenW = font.width(when);
        drawRight(g, font, when, x + w - 8, cardY + 7, fgMuted);
        // Texto: título bold encurtado para não invadir a hora
        int textX = x + 8 + 20 + 6;
        int titleW = Math.max(10, x + w - 8 - whenW - 6 - textX);
        draw(g, bold, fit(bold, it.title(), titleW), textX, cardY + 7,
                it.read() ? fgMuted : fg);
        draw(g, font, fit(font, it.body(), Math.max(10, x + w - 8 - textX)),
                textX, cardY + 19, fgMuted);
    }

    /** Toque: Clear limpa a fila; um item é marcado como lido e devolve
        seu appId. Fora disso, null. */
    public static String click(AppContext ctx, double mx, double my, int x, int y, int w, int maxH) {
        List<NotificationCenter.Item> items = layout(ctx, x, y, w, maxH);
        // Recompute the geometry with the same arguments as render so the hit areas match what was
        // drawn.
        if (inside(mx, my, clearX, clearY, clearW, PILL_H)) {
            // Snapshot ANTES de esvaziar: o estado vivo já não tem os cards.
            dismissing = new ArrayList<>(items);
            CLEAR_FADE.start();
            NotificationCenter.clear();
            return null;
        }
        if (!inside(mx, my, listX, listY, listW, listH)) return null;
        for (int i = 0; i < items.size(); i++) {
            // Mesmo slot do draw
            int cardY = listY - Math.round(renderedScroll) + i * (CARD_H + GAP);
            if (inside(mx, my, listX, cardY, listW, CARD_H)) {
                // Marks by position, so the index must match the order NotificationCenter.items()
                // returned in layout above.
                NotificationCenter.markRead(i);
                lastClickedRef = items.get(i).ref();
                return items.get(i).appId();
            }
        }
        return null;
    }

    /** ref do item clicado por último; vazio se nenhum. */
    public static String lastClickedRef() {
        return lastClickedRef == null ? "" : lastClickedRef;
    }

    private static List<NotificationCenter.Item> layout(AppContext ctx, int x, int y, int w, int maxH) {
        Font font = ctx.font();
        clearW = font.width("Clear") + 16;
        clearY = y + 1;
        clearX = x + w - clearW;
        listX = x;
        listY = y + HEADER_H + GAP;
        listW = w;
        int cabe = Math.max(0, maxH - HEADER_H - GAP);
        // Height is rounded down to whole cards with no trailing GAP. For maxH=100: cabe=78,
        // (78+4)/38=2 cards, so 2*38-4=72. With fewer than 34 pixels it computes -4, which the
        // next line clamps to 0.
        listH = Math.max(0, (cabe + GAP) / (CARD_H + GAP)) * (CARD_H + GAP) - GAP;
        if (listH < 0) listH = 0;
        List<NotificationCenter.Item> items = NotificationCenter.items();
        itemCount = items.size();
        int content = Math.max(0, itemCount * (CARD_H + GAP) - GAP);
        SCROLL.setMax(Math.max(0, content - listH));
        return items;
    }

    /** Desenha com alpha pela tela ativa, ou pelo Motion sem ela. */
    private static void alpha(GuiGraphics g, float a, Runnable draw) {
        CelularScreen cs = CelularScreen.activeInstance();
        if (cs != null) {
            cs.alphaBlock(g, a, draw);
        } else {
            Motion.withAlpha(g, a, draw);
        }
    }

    /** Hover de um card, amortecido pela animação deste índice.
        Índices além dos slots respondem na hora, sem animação. */
    private static float hover(int index, boolean hovered) {
        // Indices past HOVER_SLOTS, or negative ones, have no animation slot and switch instantly.
        if (index < 0 || index >= HOVER.length) {
            return hovered ? 1f : 0f;
        }
        Motion.Value v = HOVER[index];
        v.set(hovered ? 1 : 0);
        return v.get();
    }

    /** Scissor da região em phone-space, convertida para a tela. */
    private static void beginClip(GuiGraphics g, int x, int y, int w, int h) {
        CelularScreen cs = CelularScreen.activeInstance();
        float s = cs != null ? cs.phoneScale() : 1;
        int ox = cs != null ? cs.phoneScreenOffsetX() : 0;
        int oy = cs != null ? cs.phoneScreenOffsetY() : 0;
        // Flush first so quads already batched are drawn before the scissor starts clipping.
        g.flush();
        // Floor on the start and ceil on the end widen the box to cover partial pixels. With scale
        // 1.5 and x=3, the left edge is 4.5, which becomes 4.
        g.enableScissor((int) Math.floor(x * s + ox), (int) Math.floor(y * s + oy),
                (int) Math.ceil((x + w) * s + ox), (int) Math.ceil((y + h) * s + oy));
    }

    private static String relativeTime(long whenMs) {
        // Future timestamps clamp to 0 and show "just now". Anything 24 h or older always shows
        // "Yesterday".
        long diff = Math.max(0L, System.currentTimeMillis() - whenMs);
        long min = diff / 60_000L;
        if (min < 1) return "just now";
        if (min < 60) return min + " min";
        long h = min / 60L;
        if (h < 24) return h + "h";
        return "Yesterday";
    }

    private static void draw(GuiGraphics g, Font font, String s, int x, int y, int color) {
        g.drawString(font, s, x, y, color, false);
    }

    private static void drawRight(GuiGraphics g, Font font, String s, int rightX, int y, int color) {
        g.drawString(font, s, rightX - font.width(s), y, color, false);
    }

    private static void drawCentered(GuiGraphics g, Font font, String s, int x, int y, int w, int color) {
        g.drawString(font, s, x + (w - font.width(s)) / 2, y, color, false);
    }

    private static String fit(Font font, String s, int maxWidth) {
        if (font.width(s) <= maxWidth) return s;
        int end = s.length();
        while (end > 3 && font.width(s.substring(0, end) + "...") > maxWidth) end--;
        return s.substring(0, end) + "...";
    }

    private static boolean inside(double px, double py, int x, int y, int w, int h) {
        // Half-open test: the right and bottom edges are outside.
        return px - x >= 0 && px - x < w && py - y >= 0 && py - y < h;
    }

    // Fundo dos cards: escuro translúcido no tema claro, branco translúcido
    // no tema escuro ou sobre o wallpaper.
    private static int surface(DeviceTheme t, boolean onWallpaper, int alphaOnDark) {
        if (!t.dark && !onWallpaper) {
            // In the light theme the dark tint uses 80% of the alpha, never below 20. For example,
            // 31 becomes 25 and 51 becomes 41.
            return withAlpha(0x0B1220, Math.max(20, Math.round(alphaOnDark * 0.8f)));
        }
        return withAlpha(0xFFFFFF, alphaOnDark);
    }

    private static final int ON_WALL = 0xFFF7F9FC; // quase branco

    private static int withAlpha(int rgb, int alpha) {
        // Alpha is clamped to 0..255 so an out-of-range value cannot spill into the colour bits.
        return (Mth.clamp(alpha, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    private static void roundedPanel(GuiGraphics g, int x, int y, int w, int h, int radius, int color) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // The radius is capped at half the shorter side so the two corner arcs never overlap.
        int raio = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        g.fill(x + raio, y, x + w - raio, y + h, color);
        g.fill(x, y + raio, x + raio, y + h - raio, color);
        g.fill(x + w - raio, y + raio, x + w, y + h - raio, color);
        for (int linha = 0; linha < raio; linha++) {
            double altura = raio - 1 - linha;
            // The inset is the horizontal distance from the circle edge on this row. With raio=10
            // and linha=0, altura=9, sqrt(100-81)=4.36, so the inset is round(5.64)=6.
            int recuo = (int) Math.round(raio - Math.sqrt((double) raio * raio - altura * altura));
            g.fill(x + recuo, y + linha, x + raio, y + linha + 1, color);
            g.fill(x + w - raio, y + linha, x + w - recuo, y + linha + 1, color);
            g.fill(x + recuo, y + h - linha - 1, x + raio, y + h - linha, color);
            g.fill(x + w - raio, y + h - linha - 1, x + w - recuo, y + h - linha, color);
        }
    }
}
