package fab.celular.gui.apps.paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Pilha de camadas (índice 0 é a de baixo) + camada ativa + achatamento.
 * Também serve de snapshot profundo. Sem dependência de Minecraft.
 */
public final class LayerStack {

    /** Número máximo de camadas. */
    public static final int MAX_LAYERS = 8;

    /** Cor de fundo do canvas (branco opaco), em ARGB. */
    public static final int CANVAS_BG_ARGB = 0xFFFFFFFF;

    private final List<PaintLayer> layers = new ArrayList<>();
    private int active;

    /** Canvas novo: a camada "Base" preenchida de branco e uma "Layer 1"
     *  transparente, que começa ativa. */
    public LayerStack() {
        PaintLayer base = new PaintLayer("Base");
        Arrays.fill(base.pixels, CANVAS_BG_ARGB);
        layers.add(base);
        layers.add(new PaintLayer("Layer 1"));
        active = 1;
    }

    /**
     * This constructor builds an empty stack for snapshot, skipping the default layers.
     */
    private LayerStack(boolean unused) {}

    public int size() { return layers.size(); }
    public PaintLayer get(int i) { return layers.get(i); }
    public List<PaintLayer> all() { return Collections.unmodifiableList(layers); }
    public int activeIndex() { return active; }
    public PaintLayer active() {
        // A stale index is clamped to the top layer here instead of throwing.
        if (active < 0 || active >= layers.size()) active = layers.size() - 1;
        return layers.get(active);
    }
    public void setActive(int i) {
        if (i >= 0 && i < layers.size()) active = i;
    }

    /** Camada nova em cima, que passa a ser a ativa. */
    public boolean addLayer() {
        if (layers.size() >= MAX_LAYERS) return false;
        // The name uses the current size, so it can repeat names after removals.
        layers.add(new PaintLayer("Layer " + layers.size()));
        active = layers.size() - 1;
        return true;
    }

    /** Remove a camada N, mantendo no mínimo uma. */
    public boolean removeLayer(int i) {
        if (layers.size() <= 1 || i < 0 || i >= layers.size()) return false;
        layers.remove(i);
        adjustActive(i);
        return true;
    }

    public boolean duplicateLayer(int i) {
        if (layers.size() >= MAX_LAYERS || i < 0 || i >= layers.size()) return false;
        PaintLayer dup = layers.get(i).copy();
        dup.name += " copy";
        layers.add(i + 1, dup);
        active = i + 1;
        return true;
    }

    /** Troca a camada N com a N+1. */
    public boolean moveUp(int i) { return swap(i, i + 1); }
    public boolean moveDown(int i) { return swap(i, i - 1); }

    /** Funde a camada para dentro da de baixo e some com ela (merge down). */
    public boolean mergeDown(int i) {
        if (i <= 0 || i >= layers.size()) return false;
        PaintLayer top = layers.get(i);
        PaintLayer bottom = layers.get(i - 1);
        // The top layer's opacity and blend mode are baked into the bottom layer, which keeps its
        // own settings.
        if (top.visible && top.opacity > 0) composite(top, bottom.pixels);
        layers.remove(i);
        adjustActive(i);
        return true;
    }

    /** Achata o canvas de baixo pra cima, só camadas visíveis com opacidade > 0,
     *  cada uma no seu modo de mistura. */
    public int[] composite() {
        int[] out = new int[PaintLayer.LEN];
        for (PaintLayer layer : layers) {
            if (layer.visible && layer.opacity > 0) composite(layer, out);
        }
        return out;
    }

    private static void composite(PaintLayer layer, int[] out) {
        int op = layer.opacity;
        int[] px = layer.pixels;
        for (int i = 0; i < PaintLayer.LEN; i++) {
            int argb = px[i];
            int a = argb >>> 24;
            if (a == 0) continue;
            a = a * op / 255;
            if (a == 0) continue;
            out[i] = blend(out[i], (a << 24) | (argb & 0x00FFFFFF), layer.blend);
        }
    }

    /** Blend de uma célula: {@code src} (já com a opacidade da camada aplicada)
     *  por cima de {@code dst}. O alfa é sempre composto por OVER; o modo só
     *  muda a cor do {@code src}. */
    private static int blend(int dst, int src, PaintLayer.BlendMode mode) {
        int sa = (src >>> 24) & 0xFF;
        int sr = (src >>> 16) & 0xFF, sg = (src >>> 8) & 0xFF, sb = src & 0xFF;
        int da = (dst >>> 24) & 0xFF;
        int dr = (dst >>> 16) & 0xFF, dg = (dst >>> 8) & 0xFF, db = dst & 0xFF;
        int fr = (sr * (255 - da) + channel(mode, sr, dr) * da) / 255;
        int fg = (sg * (255 - da) + channel(mode, sg, dg) * da) / 255;
        int fb = (sb * (255 - da) + channel(mode, sb, db) * da) / 255;
        // The alpha never depends on the mode, e.g. sa 128 over da 255 gives 255.
        int oa = sa + da * (255 - sa) / 255;
        if (oa == 0) return 0;
        int daw = da * (255 - sa) / 255; // peso do dst não coberto pelo src
        int or = (fr * sa + dr * daw) / oa;
        int og = (fg * sa + dg * daw) / oa;
        int ob = (fb * sa + db * daw) / oa;
        return (oa << 24) | (or << 16) | (og << 8) | ob;
    }

    private static int channel(PaintLayer.BlendMode mode, int s, int d) {
        return switch (mode) {
            // Channel values stay within 0..255, so the packed result needs no masking.
            case MULTIPLY -> s * d / 255;
            case ADD -> Math.min(255, s + d);
            case SCREEN -> 255 - (255 - s) * (255 - d) / 255;
            default -> s;
        };
    }

    /** Snapshot profundo da pilha. */
    public LayerStack snapshot() {
        LayerStack s = new LayerStack(true);
        for (PaintLayer layer : layers) s.layers.add(layer.copy());
        s.active = this.active;
        return s;
    }

    /** Restaura a pilha a partir de um snapshot. */
    public void restoreFrom(LayerStack snap) {
        layers.clear();
        // Copying again keeps the snapshot reusable for more restores.
        for (PaintLayer layer : snap.layers) layers.add(layer.copy());
        this.active = snap.active;
    }

    private boolean swap(int a, int b) {
        if (a < 0 || a >= layers.size() || b < 0 || b >= layers.size()) return false;
        Collections.swap(layers, a, b);
        // The active selection follows the layer that moves.
        if (active == a) active = b;
        else if (active == b) active = a;
        return true;
    }

    private void adjustActive(int removed) {
        // Removing a layer below the active one shifts it down, so the same layer stays selected.
        if (removed < active) active--;
        if (active >= layers.size()) active = layers.size() - 1;
        if (active < 0) active = 0;
    }
}
