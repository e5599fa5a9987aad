/*
 * Draws a 24px square button with a one-pixel offset shadow and a centered label, and runs its
 * action when a click lands inside the square. render and mouseClicked share the same half-open
 * hit test, so the hover highlight and the clickable area match exactly.
 */
package com.lanvotro.gui.widgets;

import com.lanvotro.gui.DeviceTheme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * A square floating action button with an offset outline shadow and its label
 * centered.
 */
public class FloatingButton {

    private static final int LADO = 24;
    /**
     * Assumed glyph height for vertical centering: with a 24px side the label sits (24 - 9) / 2 =
     * 7px below the top.
     */
    private static final int ALTURA_TEXTO = 9;

    private final int esq;
    private final int topo;
    private final String rotulo;
    private final Runnable acao;
    private final DeviceTheme tema;
    private final Font fonte;

    public FloatingButton(int x, int y, String label, Runnable onClick,
                          DeviceTheme tema, Font fonte) {
        this.esq = x;
        this.topo = y;
        this.rotulo = label;
        this.acao = onClick;
        this.tema = tema;
        this.fonte = fonte;
    }

    public int x() {
        return esq;
    }

    public int y() {
        return topo;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The outline-colored shadow is filled first, shifted one pixel right and down, so the
        // face drawn over it leaves only a 1px strip showing on the right and bottom edges.
        g.fill(esq + 1, topo + 1, esq + LADO + 1, topo + LADO + 1, tema.outline);
        boolean hot = sobre(mouseX, mouseY);
        g.fill(esq, topo, esq + LADO, topo + LADO,
                hot ? tema.primaryContainer : tema.primary);
        g.drawString(fonte, rotulo,
                esq + (LADO - fonte.width(rotulo)) / 2,
                topo + (LADO - ALTURA_TEXTO) / 2,
                tema.onPrimary, false);
    }

    public boolean mouseClicked(double mx, double my, int button) {
        if (!sobre(mx, my)) {
            return false;
        }
        if (acao != null) {
            acao.run();
        }
        // A hit is consumed even when no action is set.
        return true;
    }

    private boolean sobre(double mx, double my) {
        return mx >= esq && mx < esq + LADO && my >= topo && my < topo + LADO;
    }
}
