package com.lanvotro.gui.apps.paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Pilha de camadas do Paint: cada camada é uma matriz 64×64 e a composição é um passe de blend.
 * Máximo {@link #MAX_LAYERS}. Nasce com 2: a BASE ("Base", o papel branco) e a ATIVA
 * ("Layer 1", transparente, por cima).
 *
 * <p>Puro (zero import do jogo): composição, reorder, add/remove e o SNAPSHOT do undo.
 */
public final class LayerStack {

    /** Número máximo de camadas. */
    public static final int MAX_LAYERS = 8;
    /** Cor do papel da camada base: branco opaco. */
    public static final int CANVAS_BG_ARGB = 0xFFFFFFFF;

    private final List<PaintLayer> camadas = new ArrayList<>();
    private int ativa;

    /** Papel: a base BRANCA + a ativa vazia por cima. */
    public LayerStack() {
        PaintLayer base = new PaintLayer("Base");
        Arrays.fill(base.pixels, CANVAS_BG_ARGB);
        camadas.add(base);
        camadas.add(new PaintLayer("Layer 1"));
        ativa = 1;
    }

    /**
     * Only for snapshot: starts with no layers, so it must be filled before active() is called.
     */
    private LayerStack(boolean vazio) { this.ativa = 0; }

    // ── leitura ────────────────────────────────────────────────────────────────

    public int size() { return camadas.size(); }
    public PaintLayer get(int i) { return camadas.get(i); }
    /** A lista imutável das camadas, de baixo pra cima. */
    public java.util.List<PaintLayer> all() { return Collections.unmodifiableList(camadas); }
    public int activeIndex() { return ativa; }
    public PaintLayer active() {
        // Self-repairs a stale index to the top layer; on an empty stack this still fails.
        if (ativa < 0 || ativa >= camadas.size()) ativa = camadas.size() - 1;
        return camadas.get(ativa);
    }

    public void setActive(int i) { if (i >= 0 && i < camadas.size()) ativa = i; }

    // ── estrutura ──────────────────────────────────────────────────────────────

    /** Camada nova (transparente) no topo, que passa a ser a ativa. {@code false} no teto. */
    public boolean addLayer() {
        if (camadas.size() >= MAX_LAYERS) return false;
        // The name uses the current count, so after removals two layers may share a name.
        camadas.add(new PaintLayer("Layer " + camadas.size()));
        ativa = camadas.size() - 1;
        return true;
    }

    /** Remove {@code i}; recusa se for a única camada. */
    public boolean removeLayer(int i) {
        if (camadas.size() <= 1 || i < 0 || i >= camadas.size()) return false;
        camadas.remove(i);
        // Removing a layer below the active one shifts the index down so the same layer stays
        // active.
        ajustarAtiva(i);
        return true;
    }

    /** Duplica {@code i} logo acima (a cópia leva nome + conteúdo); a ativa passa pra cópia. */
    public boolean duplicateLayer(int i) {
        // The copy counts toward MAX_LAYERS, so duplicating at the cap is refused.
        if (camadas.size() >= MAX_LAYERS || i < 0 || i >= camadas.size()) return false;
        PaintLayer cópia = camadas.get(i).copy();
        cópia.name = cópia.name + " copy";
        camadas.add(i + 1, cópia);
        ativa = i + 1;
        return true;
    }

    /** Sobe {@code i} um nível (rumo ao topo da composição). */
    public boolean moveUp(int i) { return trocar(i, i + 1); }
    /** Desce {@code i} um nível. */
    public boolean moveDown(int i) { return trocar(i, i - 1); }

    /** Achata {@code i} dentro da de BAIXO e remove a de cima. {@code false} se não há camada debaixo. */
    public boolean mergeDown(int i) {
        if (i <= 0 || i >= camadas.size()) return false;
        PaintLayer cima = camadas.get(i), baixo = camadas.get(i - 1);
        // a de cima entra na de baixo com a opacidade e o modo dela
        if (cima.visible && cima.opacity > 0) {
            // Merging bakes the upper layer's opacity and mode into the lower layer's pixels; the
            // lower layer keeps its own opacity and mode for later compositing.
            compor(cima, baixo.pixels);
        }
        camadas.remove(i);
        ajustarAtiva(i);
        return true;
    }

    // ── composição ─────────────────────────────────────────────────────────────

    /** Composto flat de TODAS as camadas visíveis, sobre um fundo transparente. */
    public int[] composite() {
        // Starts transparent, so the white comes only from a visible base layer.
        int[] base = new int[4096];
        for (PaintLayer c : camadas) {
            if (!c.visible || c.opacity <= 0) continue;
            compor(c, base);
        }
        return base;
    }

    // ── undo ───────────────────────────────────────────────────────────────────

    /** Cópia PROFUNDA da pilha (todas as camadas, a ativa e a ordem). */
    public LayerStack snapshot() {
        LayerStack s = new LayerStack(true);
        for (PaintLayer c : camadas) s.camadas.add(c.copy());
        s.ativa = ativa;
        return s;
    }

    /** Volta a um {@linkplain #snapshot() passo guardado}: copia tudo pra dentro da pilha ATUAL. */
    public void restoreFrom(LayerStack estado) {
        camadas.clear();
        // Copies again so the stored snapshot stays unchanged and can be restored more than once.
        for (PaintLayer c : estado.camadas) camadas.add(c.copy());
        ativa = estado.ativa;
    }

    // ── internals ──────────────────────────────────────────────────────────────

    /** Compõe a camada {@code c} (opacidade+modo) sobre o buffer acumulado, IN-PLACE. */
    private static void compor(PaintLayer c, int[] base) {
        int op = c.opacity;
        int[] s = c.pixels;
        for (int i = 0; i < 4096; i++) {
            int sv = s[i];
            int sa = sv >>> 24;
            if (sa == 0) continue;
            // Example: pixel alpha 200 at opacity 128 composites with alpha 100.
            int a = sa * op / 255;
            if (a == 0) continue;
            base[i] = blend(base[i], (a << 24) | (sv & 0xFFFFFF), c.blend);
        }
    }

    /** Um pixel de camada {@code s} sobre o acumulado {@code d}: mistura de cor pelo modo, depois o
     *  SOURCE-OVER no alfa. */
    private static int blend(int d, int s, PaintLayer.BlendMode mode) {
        int sa = s >>> 24, sr = (s >>> 16) & 0xFF, sg = (s >>> 8) & 0xFF, sb = s & 0xFF;
        int da = d >>> 24, dr = (d >>> 16) & 0xFF, dg = (d >>> 8) & 0xFF, db = d & 0xFF;
        int mr = (sr * (255 - da) + ch(mode, sr, dr) * da) / 255;
        int mg = (sg * (255 - da) + ch(mode, sg, dg) * da) / 255;
        int mb = (sb * (255 - da) + ch(mode, sb, db) * da) / 255;
        int oa = sa + da * (255 - sa) / 255;
        if (oa == 0) return 0;
        // peso do fundo no source-over
        int dra = da * (255 - sa) / 255;
        int or = (mr * sa + dr * dra) / oa;
        int og = (mg * sa + dg * dra) / oa;
        int ob = (mb * sa + db * dra) / oa;
        return (oa << 24) | ((or & 0xFF) << 16) | ((og & 0xFF) << 8) | (ob & 0xFF);
    }

    private static int ch(PaintLayer.BlendMode m, int s, int d) {
        return switch (m) {
            case MULTIPLY -> s * d / 255;
            case SCREEN -> 255 - (255 - s) * (255 - d) / 255;
            case ADD -> Math.min(255, s + d);
            // Modes without a case fall back to normal: the layer color unchanged.
            default -> s; // demais modos: a cor da camada, intacta
        };
    }

    private boolean trocar(int a, int b) {
        if (a < 0 || a >= camadas.size() || b < 0 || b >= camadas.size()) return false;
        Collections.swap(camadas, a, b);
        // a ativa segue A CAMADA, não o índice
        if (ativa == a) ativa = b; else if (ativa == b) ativa = a;
        return true;
    }

    private void ajustarAtiva(int removida) {
        if (removida < ativa) ativa--;
        if (ativa >= camadas.size()) ativa = camadas.size() - 1;
        if (ativa < 0) ativa = 0;
    }
}
