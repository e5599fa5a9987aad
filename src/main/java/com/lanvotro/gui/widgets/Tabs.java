/*
 * Draws a strip of text tabs in equal-width slots, marks the selected one with color and an
 * underline, and changes the selection on click. render and mouseClicked both derive the slot
 * width as larg divided by the tab count, so click mapping matches the drawn slots.
 */
package com.lanvotro.gui.widgets;

import com.lanvotro.gui.DeviceTheme;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Bare-text tabs in equal-width slots, with a 2px primary underline under the
 * selected one.
 */
public class Tabs {

    private static final int RISCO = 2;
    private static final int RECUO_RISCO = 4;
    private static final int ALTURA_TEXTO = 9;

    private final int esq;
    private final int topo;
    private final int larg;
    private final int alt;
    private final List<String> rotulos;
    private final IntConsumer aoMudar;
    private final DeviceTheme tema;
    private final Font fonte;

    /**
     * Index of the selected tab; if it matches no tab, nothing is highlighted.
     */
    private int atual;

    public Tabs(int x, int y, int w, int h, List<String> tabs,
                int selectedIndex, IntConsumer onChange,
                DeviceTheme tema, Font fonte) {
        this.esq = x;
        this.topo = y;
        this.larg = w;
        this.alt = h;
        this.rotulos = tabs;
        this.atual = selectedIndex;
        this.aoMudar = onChange;
        this.tema = tema;
        this.fonte = fonte;
    }

    public int selectedIndex() {
        return atual;
    }

    /**
     * Sets the selection without calling the change callback.
     */
    public void setSelectedIndex(int index) {
        this.atual = index;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(esq, topo, esq + larg, topo + alt, tema.surfaceContainer);
        if (rotulos.isEmpty()) {
            return;
        }
        // Integer division drops the remainder: 100px across 3 tabs gives 33px slots, with 1px
        // unused at the right.
        int largBase = larg / rotulos.size();
        for (int i = 0; i < rotulos.size(); i++) {
            String rotulo = rotulos.get(i);
            int baseX = esq + i * largBase;
            boolean marcada = i == atual;
            int cor = marcada ? tema.primary : tema.onSurfaceVariant;
            g.drawString(fonte, rotulo,
                    baseX + (largBase - fonte.width(rotulo)) / 2,
                    topo + (alt - ALTURA_TEXTO) / 2,
                    cor, false);
            if (marcada) {
                // The underline is inset 4px from each side of its slot, so a 33px slot gets a
                // 25px line.
                g.fill(baseX + RECUO_RISCO, topo + alt - RISCO,
                        baseX + largBase - RECUO_RISCO, topo + alt, tema.primary);
            }
        }
    }

    /** @return true if the click landed on a tab in the strip. */
    public boolean mouseClicked(double mx, double my, int button) {
        // The empty-list check comes first, so the division below never divides by a zero tab
        // count.
        if (rotulos.isEmpty() || mx < esq || mx >= esq + larg
                || my < topo || my >= topo + alt) {
            return false;
        }
        int alvo = (int) ((mx - esq) / (larg / rotulos.size()));
        // Needed for the leftover pixels: with 33px slots, a click at esq + 99 gives index 3 and
        // is rejected.
        if (alvo < 0 || alvo >= rotulos.size()) {
            return false;
        }
        // A click on the tab that is already selected is still consumed but fires no callback.
        if (alvo != atual) {
            atual = alvo;
            if (aoMudar != null) {
                aoMudar.accept(alvo);
            }
        }
        return true;
    }
}
