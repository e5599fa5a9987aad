/*
 * Draws a clickable list row: a background that lightens under the pointer, a title, an optional
 * second line and an optional right-aligned glyph centered vertically in the row. The click test
 * reuses the same half-open bounds as the hover highlight.
 */
package com.lanvotro.gui.widgets;

import com.lanvotro.gui.DeviceTheme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * A list row: a title line, an optional secondary line beneath it, and an
 * optional glyph pinned to the right edge. A null or empty {@code trailing}
 * renders nothing there.
 */
public class ListRow {

    private static final int MARGEM = 6;
    /**
     * Title and secondary lines start 3px and 12px below the row top, both indented by MARGEM.
     */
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
    private final Font fonte;

    public ListRow(int x, int y, int w, int h,
                   String title, String subtitle, String trailing,
                   Runnable onClick, DeviceTheme tema, Font fonte) {
        this.esq = x;
        this.topo = y;
        this.larg = w;
        this.alt = h;
        this.titulo = title;
        this.apoio = subtitle;
        this.glifo = trailing;
        this.acao = onClick;
        this.tema = tema;
        this.fonte = fonte;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean hot = sobre(mouseX, mouseY);
        g.fill(esq, topo, esq + larg, topo + alt,
                hot ? tema.surfaceContainerHigh : tema.surfaceContainer);

        g.drawString(fonte, titulo, esq + MARGEM, topo + LINHA_TITULO,
                tema.onSurface, false);
        if (preenchido(apoio)) {
            g.drawString(fonte, apoio, esq + MARGEM, topo + LINHA_APOIO,
                    tema.onSurfaceVariant, false);
        }
        if (preenchido(glifo)) {
            // Right-aligns the glyph with MARGEM of padding: in a 100px row, a 10px-wide glyph
            // starts at esq + 100 - 10 - 6 = esq + 84.
            int tx = esq + larg - fonte.width(glifo) - MARGEM;
            // Centers on a 9px text height, so a 24px row puts the glyph (24 - 9) / 2 = 7px from
            // the top.
            int ty = topo + (alt - ALTURA_TEXTO) / 2;
            g.drawString(fonte, glifo, tx, ty, tema.onSurfaceVariant, false);
        }
    }

    public boolean mouseClicked(double mx, double my, int button) {
        // With no action the row returns false even for a hit, which lets the caller pass the
        // click on to something else.
        if (!sobre(mx, my) || acao == null) {
            return false;
        }
        acao.run();
        return true;
    }

    /**
     * Null and empty strings are both treated as absent.
     */
    private static boolean preenchido(String texto) {
        return texto != null && !texto.isEmpty();
    }

    private boolean sobre(double mx, double my) {
        return mx >= esq && mx < esq + larg && my >= topo && my < topo + alt;
    }
}
