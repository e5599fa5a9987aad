package fab.celular.gui.apps.paint;

import java.util.Arrays;

/**
 * Motor de pincéis — funções puras que carimbam numa camada (array de ARGB).
 * Sem dependência de Minecraft.
 *
 * <p>Os pincéis sólidos usam o disco {@code dx²+dy² <= r²+r}; o airbrush cai
 * suavemente do centro até a borda.
 */
public final class BrushEngine {

    private BrushEngine() {}

    /**
     * Carimba um ponto do pincel centrado em (cx,cy).
     * @param grossura o raio do disco é {@code grossura - 1} (mínimo 0)
     * @param fluxo 0..255, escala a opacidade da cor; na borracha, é quanto
     *      alfa é subtraído
     */
    public static void stamp(PaintLayer layer, int cx, int cy, int argb,
                             BrushKind kind, int grossura, int fluxo) {
        int a0 = (argb >>> 24) & 0xFF;
        // The eraser ignores the color, so it still works with a transparent argb.
        if (a0 == 0 && kind != BrushKind.ERASER) return; // cor transparente não pinta
        int rgb = argb & 0x00FFFFFF;
        // The flow scales alpha by integer division, e.g. alpha 200 at flow 128 gives 100.
        int fullA = a0 * fluxo / 255;
        int r = Math.max(0, grossura - 1);

        switch (kind) {
            case PIXEL -> // uma célula só
                putBlend(layer, cx, cy, (fullA << 24) | rgb, false);

            case PENCIL ->
                stampDisc(layer, cx, cy, r, rgb, false, (dx, dy, px, py) ->
                        (dx * dx + dy * dy <= discLimit(r)) ? fullA : 0);

            case DITHER ->
                // xadrez: só as células de paridade par
                stampDisc(layer, cx, cy, r, rgb, false, (dx, dy, px, py) -> {
                    if (dx * dx + dy * dy > discLimit(r)) return 0;
                    return ((px + py) & 1) == 0 ? fullA : 0;
                });

            case MARKER -> {
                // translúcido e acumulativo: escurece a cada passada
                int aMark = Math.round(a0 * fluxo / 255f * 0.55f);
                if (aMark <= 0) return;
                stampDisc(layer, cx, cy, r, rgb, true, (dx, dy, px, py) ->
                        (dx * dx + dy * dy <= discLimit(r)) ? aMark : 0);
            }

            case CALLIGRAPHY ->
                stampDisc(layer, cx, cy, r, rgb, false, (dx, dy, px, py) -> {
                    float d = dist(dx, dy);
                    if (d > r + 0.5f) return 0;
                    // borda suavizada pela distância ao raio
                    float f = Math.max(0f, Math.min(1f, (r + 1) - d));
                    return Math.round(a0 * fluxo / 255f * f);
                });

            case AIRBRUSH -> {
                // The airbrush uses grossura itself as its radius, not grossura - 1, and never
                // less than 1.
                int r2 = Math.max(1, grossura);
                stampDisc(layer, cx, cy, r2, rgb, true, (dx, dy, px, py) -> {
                    float d = dist(dx, dy);
                    if (d > r2) return 0;
                    // queda radial ao quadrado, a 60% da opacidade
                    float t = 1f - d / r2;
                    t *= t;
                    return Math.round(a0 * fluxo / 255f * t * 0.6f);
                });
            }

            case ERASER ->
                // apaga em todo o disco; a regra não pinta nada
                stampDisc(layer, cx, cy, r, 0, true, (dx, dy, px, py) -> {
                    if (dx * dx + dy * dy > discLimit(r)) return 0;
                    // This rule erases as a side effect and returns 0, so stampDisc never paints.
                    eraseAt(layer, cx + dx, cy + dy, fluxo);
                    return 0;
                });
        }
    }

    /**
     * Traço de A até B carimbando célula a célula (Bresenham).
     */
    public static void stroke(PaintLayer layer, int ax, int ay, int bx, int by,
                              int argb, BrushKind kind, int grossura, int fluxo) {
        int sx = ax < bx ? 1 : -1;
        int sy = ay < by ? 1 : -1;
        int dx = Math.abs(bx - ax);
        int dy = -Math.abs(by - ay);
        int err = dx + dy;
        int x = ax, y = ay;
        while (true) {
            stamp(layer, x, y, argb, kind, grossura, fluxo);
            if (x == bx && y == by) break;
            int e2 = 2 * err;
            // Both branches can fire in one step, which gives a diagonal move.
            if (e2 >= dy) { err += dy; x += sx; }
            if (e2 <= dx) { err += dx; y += sy; }
        }
    }

    /** Limite do disco arredondado: x²+y² <= raio²+raio. */
    private static int discLimit(int r) { return r * r + r; }

    /** Distância euclidiana do centro. */
    private static float dist(int dx, int dy) {
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Percorre o quadrado do raio e encosta a cor com o alfa que a regra
     * pedir; alfa 0 não toca. {@code blend} = acumular por cima em vez de
     * trocar. A regra recebe o desvio (dx,dy) e a coordenada na camada.
     */
    private static void stampDisc(PaintLayer layer, int cx, int cy, int r, int rgb,
                                  boolean blend, Rule rule) {
        for (int dy = -r; dy <= r; dy++) {
            int py = cy + dy;
            for (int dx = -r; dx <= r; dx++) {
                int px = cx + dx;
                int a = rule.alpha(dx, dy, px, py);
                if (a > 0) putBlend(layer, px, py, (a << 24) | rgb, blend);
            }
        }
    }

    /**
     * Encosta uma célula. Sem acumular, troca a célula quando o alfa novo
     * não é menor que o do fundo; nos demais casos compõe por cima (OVER).
     */
    private static void putBlend(PaintLayer layer, int x, int y, int argb, boolean blend) {
        if (!PaintLayer.inBounds(x, y)) return;
        int na = argb >>> 24;
        if (na == 0) return;
        int i = y * PaintLayer.W + x;
        int bg = layer.pixels[i];
        int obg = bg >>> 24;
        // Without blending, an equal or stronger alpha replaces the cell outright, including its
        // color.
        if (!blend && na >= obg) {
            layer.pixels[i] = argb;
            return;
        }
        // Standard OVER alpha: new 128 over 255 gives 255, and over 0 gives 128.
        int out = na + obg * (255 - na) / 255;
        if (out == 0) {
            layer.pixels[i] = 0;
            return;
        }
        layer.pixels[i] = (out << 24)
                | ((((((argb >>> 16) & 0xFF) * na + ((bg >>> 16) & 0xFF) * obg * (255 - na) / 255) / out) & 0xFF) << 16)
                | ((((((argb >>> 8) & 0xFF) * na + ((bg >>> 8) & 0xFF) * obg * (255 - na) / 255) / out) & 0xFF) << 8)
                | ((((argb & 0xFF) * na + (bg & 0xFF) * obg * (255 - na) / 255) / out) & 0xFF);
    }

    /**
     * A borracha subtrai {@code fluxo} do alfa; chegando a 0, a célula vira vazia.
     */
    private static void eraseAt(PaintLayer layer, int x, int y, int fluxo) {
        if (!PaintLayer.inBounds(x, y)) return;
        int i = y * PaintLayer.W + x;
        int argb = layer.pixels[i];
        int a = argb >>> 24;
        if (a == 0) return;
        int na = Math.max(0, a - fluxo);
        layer.pixels[i] = (na == 0) ? 0 : (na << 24) | (argb & 0x00FFFFFF);
    }

    // ── Balde (flood fill iterativo por linhas, pilha que cresce) ───────────

    /**
     * Balde com tolerância: a região conexa de cores parecidas (diferença por
     * canal até {@code tol}) vira a cor nova. {@code tol} 0 = só a mesma cor exata.
     */
    public static void floodFill(PaintLayer layer, int x, int y, int newArgb, int tol) {
        if (!PaintLayer.inBounds(x, y)) return;
        int[] p = layer.pixels;
        int target = p[y * PaintLayer.W + x];
        // An exact match with the fill color is a no-op; with tolerance, similar colors are still
        // refilled.
        if (target == newArgb) return;
        // Marking pixels seen stops refills when tol lets the new color match the target.
        boolean[] seen = new boolean[PaintLayer.LEN];
        int[] stack = new int[256]; // dobra de tamanho quando enche
        int sp = 0, cap = stack.length;
        stack[sp++] = y * PaintLayer.W + x;
        while (sp > 0) {
            int idx = stack[--sp];
            if (seen[idx] || !colorMatches(p[idx], target, tol)) continue;
            int py = idx / PaintLayer.W;
            int row = py * PaintLayer.W;
            int lx = idx - row, rx = lx;
            while (lx > 0 && !seen[row + lx - 1] && colorMatches(p[row + lx - 1], target, tol)) lx--;
            while (rx < PaintLayer.W - 1 && !seen[row + rx + 1] && colorMatches(p[row + rx + 1], target, tol)) rx++;
            for (int col = lx; col <= rx; col++) {
                p[row + col] = newArgb;
                seen[row + col] = true;
            }
            for (int col = lx; col <= rx; col++) {
                if (py > 0) {
                    int up = row - PaintLayer.W + col;
                    if (!seen[up] && colorMatches(p[up], target, tol)) {
                        // The stack grows only when full, so pushes never overflow, even on a
                        // 64×64 region.
                        if (sp == cap) { stack = Arrays.copyOf(stack, cap *= 2); }
                        stack[sp++] = up;
                    }
                }
                if (py < PaintLayer.H - 1) {
                    int dn = row + PaintLayer.W + col;
                    if (!seen[dn] && colorMatches(p[dn], target, tol)) {
                        if (sp == cap) { stack = Arrays.copyOf(stack, cap *= 2); }
                        stack[sp++] = dn;
                    }
                }
            }
        }
    }

    private static boolean colorMatches(int a, int b, int tol) {
        if (tol <= 0) return a == b;
        // All four channels, alpha included, must each fall within tol.
        for (int sh = 0; sh <= 24; sh += 8) {
            if (Math.abs(((a >>> sh) & 0xFF) - ((b >>> sh) & 0xFF)) > tol) return false;
        }
        return true;
    }

    /** A regra de um pincel: alfa pra cada ponto do disco; 0 = não toca. */
    @FunctionalInterface
    private interface Rule {
        int alpha(int dx, int dy, int px, int py);
    }
}
