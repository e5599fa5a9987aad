/*
 * Lists the brush kinds that BrushEngine.stamp switches on, each carrying a display label and a
 * one-character glyph.
 */
package fab.celular.gui.apps.paint;

public enum BrushKind {
    PENCIL("Pencil", "P"),
    AIRBRUSH("Airbrush", "A"),
    MARKER("Marker", "M"),
    CALLIGRAPHY("Calligraphy", "C"),
    DITHER("Dither", "D"),
    PIXEL("Pixel", "."),
    ERASER("Eraser", "X");

    /** Nome do pincel. */
    public final String label;
    /** Símbolo curto do pincel. */
    public final String glyph;

    BrushKind(String label, String glyph) {
        this.label = label;
        this.glyph = glyph;
    }
}
