package com.lanvotro.gui.apps.paint;

import java.util.Arrays;

/**
 * O motor PURO dos pincéis do Paint sobre a matriz 64×64 de uma {@link PaintLayer}: estampas
 * ("stamps") ao longo de um traço (Bresenham) e um flood fill por cor.
 *
 * <p>Cada estampa faz SOURCE-OVER direto no {@code int[]} da camada.
 *
 * <p>Coordenadas: {@code x,y} na malha 0..63 da camada; fora da malha = ignorado.
 */
public final class BrushEngine {

    private BrushEngine() {}

    /**
     * Estampa UM ponto de pincel centrado em ({@code cx,cy}) na camada.
     *
     * @param color    ARGB do traço
     * @param size     tamanho do pincel (1 = ponto único)
     * @param flow     0..255 densidade/opacidade do traço
     */
    public static void stamp(PaintLayer layer, int cx, int cy, int color,
                             BrushKind kind, int size, int flow) {
        int ca = (color >>> 24) & 0xFF;
        // The eraser ignores the color's alpha and removes by flow alone.
        if (ca == 0 && kind != BrushKind.ERASER) return;
        int rgb = color & 0xFFFFFF;
        // Example: color alpha 200, flow 128 gives af 100.
        int af  = ca * flow / 255;          // alfa efetivo do traço
        int r   = Math.max(0, size - 1);    // raio em células (size 1 = o próprio ponto)
        switch (kind) {
            case ERASER -> {
                for (int y = -r; y <= r; y++) for (int x = -r; x <= r; x++) {
                    // The +r in r*r+r rounds the disc outward so small radii look round instead of
                    // diamond-shaped.
                    if (x * x + y * y <= r * r + r) apagar(layer, cx + x, cy + y, flow);
                }
            }
            case PENCIL -> varrer(layer, cx, cy, r, rgb, false, (dx, dy, px, py) ->
                    dx * dx + dy * dy > r * r + r ? 0 : af);
            case DITHER -> varrer(layer, cx, cy, r, rgb, false, (dx, dy, px, py) -> {
                if (dx * dx + dy * dy > r * r + r) return 0;
                return ((px + py) & 1) == 0 ? af : 0;     // xadrez 50%
            });
            // PIXEL ignores size and always paints one cell.
            case PIXEL -> encostar(layer, cx, cy, (af << 24) | rgb, false);
            case MARKER -> {
                // alfa diluído a 55% e acumulado sobre o que já existe
                int af2 = Math.round(ca * flow / 255f * 0.55f);
                if (af2 <= 0) break;
                varrer(layer, cx, cy, r, rgb, true, (dx, dy, px, py) ->
                        dx * dx + dy * dy > r * r + r ? 0 : af2);
            }
            case AIRBRUSH -> {
                // queda quadrática do centro para a borda, acumulando
                int raio = Math.max(1, size);
                varrer(layer, cx, cy, raio, rgb, true, (dx, dy, px, py) -> {
                    float f = dist(dx, dy);
                    if (f > raio) return 0;
                    float t = 1f - f / raio;
                    t *= t;
                    return Math.round(ca * flow / 255f * t * 0.6f);
                });
            }
            case CALLIGRAPHY -> varrer(layer, cx, cy, r, rgb, false, (dx, dy, px, py) -> {
                float f = dist(dx, dy);
                if (f > r + 0.5f) return 0;
                float borda = Math.max(0f, Math.min(1f, r + 1f - f));  // borda suavizada
                return Math.round(ca * flow / 255f * borda);
            });
        }
    }

    /** Corre um segmento de {@code (ax,ay)} até {@code (bx,by)} estampando a cada célula (Bresenham). */
    public static void stroke(PaintLayer layer, int ax, int ay, int bx, int by,
                              int color, BrushKind kind, int size, int flow) {
        int dx = Math.abs(bx - ax), sx = ax < bx ? 1 : -1;
        int dy = -Math.abs(by - ay), sy = ay < by ? 1 : -1;
        int err = dx + dy;
        int x = ax, y = ay;
        while (true) {
            // Every cell on the line is stamped, including both endpoints; ax==bx, ay==by stamps
            // once.
            stamp(layer, x, y, color, kind, size, flow);
            if (x == bx && y == by) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x += sx; }
            if (e2 <= dx) { err += dx; y += sy; }
        }
    }

    /**
     * Balde: flood fill por cor (4 vizinhos) a partir de ({@code sx,sy}). {@code tolerance} é a
     * diferença máxima por canal; 0 = cor exata.
     */
    public static void floodFill(PaintLayer layer, int sx, int sy, int newColor, int tolerance) {
        if (!PaintLayer.dentro(sx, sy)) return;     // ponto do clique fora da malha: nada começa
        int[] px = layer.pixels;
        int target = px[sy * 64 + sx];
        // Without this, filling with the same color would repaint forever in spirit but here just
        // wastes work; it also skips when nothing would change.
        if (target == newColor) return;
        boolean[] vis = new boolean[4096];
        // Starts small and doubles when full; vis keeps each row span filled once, bounding the
        // work.
        int[] stack = new int[256];
        int top = 0;
        stack[top++] = sy * 64 + sx;
        while (top > 0) {
            int idx = stack[--top];
            // An index can be pushed twice before it is visited, so it is checked again here.
            if (vis[idx] || !combina(px[idx], target, tolerance)) continue;
            // estende o trecho da linha para a esquerda e para a direita
            int y = idx / 64, row = y * 64;
            int left = idx - row, right = left;
            while (left > 0 && !vis[row + left - 1] && combina(px[row + left - 1], target, tolerance)) left--;
            while (right < 63 && !vis[row + right + 1] && combina(px[row + right + 1], target, tolerance)) right++;
            for (int x = left; x <= right; x++) {
                px[row + x] = newColor;
                vis[row + x] = true;
            }
            // enfileira os vizinhos verticais que ainda casam
            for (int x = left; x <= right; x++) {
                if (y > 0) {
                    int up = row - 64 + x;
                    if (!vis[up] && combina(px[up], target, tolerance)) {
                        if (top == stack.length) stack = Arrays.copyOf(stack, top * 2);
                        stack[top++] = up;
                    }
                }
                if (y < 63) {
                    int down = row + 64 + x;
                    if (!vis[down] && combina(px[down], target, tolerance)) {
                        if (top == stack.length) stack = Arrays.copyOf(stack, top * 2);
                        stack[top++] = down;
                    }
                }
            }
        }
    }

    // ── internals ───────────────────────────────────────────────────────────────

    /** Alfa do carimbo no ponto (dx,dy) do centro, na célula (px,py): 0..255. */
    @FunctionalInterface
    private interface Mancha { int alfa(int dx, int dy, int px, int py); }

    private static float dist(int dx, int dy) { return (float) Math.sqrt(dx * dx + dy * dy); }

    private static void varrer(PaintLayer layer, int cx, int cy, int r, int rgb,
                               boolean macio, Mancha mancha) {
        for (int y = -r; y <= r; y++) {
            int py = cy + y;
            for (int x = -r; x <= r; x++) {
                int a = mancha.alfa(x, y, cx + x, py);
                if (a > 0) encostar(layer, cx + x, py, (a << 24) | rgb, macio);
            }
        }
    }

    /** Pinta UMA célula com a cor {@code src}: {@code macio} sempre funde com o que já existe; sem
     *  {@code macio}, um alfa maior ou igual ao da célula a substitui, senão funde. */
    private static void encostar(PaintLayer layer, int x, int y, int src, boolean macio) {
        if (!PaintLayer.dentro(x, y)) return;
        int sa = (src >>> 24) & 0xFF;
        if (sa == 0) return;
        int idx = y * 64 + x;
        int dst = layer.pixels[idx];
        int da = (dst >>> 24) & 0xFF;
        // A stronger or equal opaque pixel replaces the cell outright, so a stroke does not darken
        // itself when stamps overlap.
        if (!macio && sa >= da) { layer.pixels[idx] = src; return; }
        layer.pixels[idx] = sobrepor(dst, src, sa, da);
    }

    /** SOURCE-OVER: {@code src} sobre {@code dst}, tudo em 0..255 (divisão inteira). */
    private static int sobrepor(int dst, int src, int sa, int da) {
        // Example: sa 128 over da 255 gives oa 255.
        int oa = sa + da * (255 - sa) / 255;
        if (oa == 0) return 0;
        int sr = (src >>> 16) & 0xFF, sg = (src >>> 8) & 0xFF, sb = src & 0xFF;
        int dr = (dst >>> 16) & 0xFF, dg = (dst >>> 8) & 0xFF, db = dst & 0xFF;
        int or = (sr * sa + dr * da * (255 - sa) / 255) / oa;
        int og = (sg * sa + dg * da * (255 - sa) / 255) / oa;
        int ob = (sb * sa + db * da * (255 - sa) / 255) / oa;
        return (oa << 24) | ((or & 0xFF) << 16) | ((og & 0xFF) << 8) | (ob & 0xFF);
    }

    private static void apagar(PaintLayer layer, int x, int y, int flow) {
        if (!PaintLayer.dentro(x, y)) return;
        int idx = y * 64 + x, dst = layer.pixels[idx];
        int da = (dst >>> 24) & 0xFF;
        if (da == 0) return;
        // Alpha drops by flow per stamp; when it reaches 0 the whole pixel becomes 0, clearing its
        // color too.
        int na = Math.max(0, da - flow);
        layer.pixels[idx] = na == 0 ? 0 : (na << 24) | (dst & 0xFFFFFF);
    }

    private static boolean combina(int a, int b, int tol) {
        if (tol <= 0) return a == b;
        // With tolerance > 0 all four channels, alpha included, must each be within tol.
        for (int sh = 0; sh <= 24; sh += 8) {   // por canal: alfa também entra na distância
            if (Math.abs(((a >>> sh) & 0xFF) - ((b >>> sh) & 0xFF)) > tol) return false;
        }
        return true;
    }
}
