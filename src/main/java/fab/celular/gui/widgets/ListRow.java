/*
 * Renders one clickable list entry: a background that changes colour under the pointer, a title,
 * an optional second line and an optional right-aligned glyph. A click inside its bounds runs the
 * row's action. Position and texts are fixed at construction, and the row keeps no state between
 * frames.
 */
package fab.celular.gui.widgets;

import fab.celular.gui.DeviceTheme;

import net.minecraft.class_327;
import net.minecraft.class_332;

public class ListRow {
    private static final int MARGEM = 6;
    private static final int LINHA_TITULO = 3;
    private static final int LINHA_APOIO = 12;
    private static final int ALTURA_TEXTO = 9;

    private final int esq;
    private final int topo;
    private final int larg;
    private final int alt;
    private final String titulo;
    private final String apoio;
    private final String glifo;
    private final Runnable acao;
    private final DeviceTheme tema;
    private final class_327 fonte;

    public ListRow(int esq, int topo, int larg, int alt, String title, String subtitle,
                   String trailingGlyph, Runnable onClick, DeviceTheme tema, class_327 fonte) {
        this.esq = esq;
        this.topo = topo;
        this.larg = larg;
        this.alt = alt;
        this.titulo = title;
        this.apoio = subtitle;
        this.glifo = trailingGlyph;
        this.acao = onClick;
        this.tema = tema;
        this.fonte = fonte;
    }

    public void render(class_332 graphics, int mouseX, int mouseY, float partialFrame) {
        int fundo = sobre(mouseX, mouseY) ? tema.surfaceContainerHigh : tema.surfaceContainer;
        graphics.method_25294(esq, topo, esq + larg, topo + alt, fundo);
        graphics.method_51433(fonte, titulo, esq + MARGEM, topo + LINHA_TITULO, tema.onSurface, false);
        // A null or empty subtitle or glyph is skipped, so a one-line row needs no placeholder
        // text.
        if (preenchido(apoio)) {
            graphics.method_51433(fonte, apoio, esq + MARGEM, topo + LINHA_APOIO,
                    tema.onSurfaceVariant, false);
        }
        if (preenchido(glifo)) {
            // Right-aligns the glyph 6 pixels from the edge: with esq 0, larg 120 and a glyph 6
            // wide, it starts at 108.
            int glifoX = esq + larg - fonte.method_1727(glifo) - MARGEM;
            // Centres the glyph vertically: a 24-tall row gives (24 - 9) / 2 = 7.
            int glifoY = topo + (alt - ALTURA_TEXTO) / 2;
            graphics.method_51433(fonte, glifo, glifoX, glifoY, tema.onSurfaceVariant, false);
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A row without an action still changes colour on hover, but it lets the click pass on by
        // returning false.
        if (!sobre(mouseX, mouseY) || acao == null) {
            return false;
        }
        acao.run();
        return true;
    }

    private static boolean preenchido(String texto) {
        return texto != null && !texto.isEmpty();
    }

    private boolean sobre(double mouseX, double mouseY) {
        // Edges are exclusive, so rows stacked with topo spaced by alt never both claim a click.
        return mouseX >= esq && mouseX < esq + larg && mouseY >= topo && mouseY < topo + alt;
    }
}
