package com.lanvotro.gui.apps.paint;

/**
 * Estilos de pincel do Paint. Todos operam numa matriz de células ({@link PaintLayer}); o desenho
 * de cada estilo fica em {@link BrushEngine}.
 */
public enum BrushKind {
    /**
     * Declaration order is the order values() returns, used wherever the brushes are listed.
     */
    PENCIL("Pencil", "P"), AIRBRUSH("Airbrush", "A"),
    MARKER("Marker", "M"), CALLIGRAPHY("Calligraphy", "C"),
    /**
     * PIXEL's glyph is a single dot.
     */
    DITHER("Dither", "D"), PIXEL("Pixel", "."), ERASER("Eraser", "X");

    public final String label;
    /** Glyph curto do ícone do pincel. */
    public final String glyph;

    BrushKind(String label, String glyph) {
        this.label = label;
        this.glyph = glyph;
    }
}
