package com.lanvotro.gui.widgets;

import com.lanvotro.gui.DeviceTheme;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;

/**
 * A fixed palette grid where each cell is its own color, with one cell drawn
 * as the current selection.
 *
 * <p>The colors are plain ARGB ints supplied by the caller; {@link DeviceTheme}
 * is only used to draw the selection marker.
 */
public class SwatchGrid {

    private final int esq;
    private final int topo;
    private final int larguraCelula;
    private final int alturaCelula;
    private final int colunas;
    private final int linhas;
    private final int[] cores;
    private final IntConsumer aoEscolher;
    private final DeviceTheme tema;

    /** Index into {@link #cores} of the cell currently marked selected. */
    private int escolhida;

    public SwatchGrid(int x, int y, int cellW, int cellH,
                      int columns, int[] colors,
                      int currentIndex, IntConsumer onPick,
                      DeviceTheme tema) {
        this.esq = x;
        this.topo = y;
        this.larguraCelula = cellW;
        this.alturaCelula = cellH;
        this.colunas = columns;
        // Ceiling division: 10 colors in 4 columns make 3 rows. Zero columns would throw
        // ArithmeticException here.
        this.linhas = (colors.length + columns - 1) / columns;
        this.cores = colors;
        this.escolhida = currentIndex;
        this.aoEscolher = onPick;
        this.tema = tema;
    }

    public int currentIndex() {
        return escolhida;
    }

    /**
     * No bounds check: an index outside the palette simply marks no cell.
     */
    public void setCurrentIndex(int index) {
        this.escolhida = index;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < cores.length; i++) {
            int cx = esq + (i % colunas) * larguraCelula;
            int cy = topo + (i / colunas) * alturaCelula;
            g.fill(cx, cy, cx + larguraCelula, cy + alturaCelula, cores[i]);
            if (i == escolhida) {
                // The selection outline is drawn one pixel outside the cell; neighboring cells
                // drawn later can cover part of it.
                g.renderOutline(cx - 1, cy - 1,
                        larguraCelula + 2, alturaCelula + 2, tema.onSurface);
            }
        }
    }

    /** @return true if the click landed inside the grid and selected a cell. */
    public boolean mouseClicked(double mx, double my, int button) {
        // Only left and top need a check here; the right and bottom bounds follow from the column
        // and row limits below.
        if (mx < esq || my < topo) {
            return false;
        }
        int coluna = (int) ((mx - esq) / larguraCelula);
        int linha = (int) ((my - topo) / alturaCelula);
        if (coluna >= colunas || linha >= linhas) {
            return false;
        }
        int alvo = linha * colunas + coluna;
        if (alvo >= cores.length) {
            // Last row may be short; clicks off the end hit nothing.
            return false;
        }
        // The callback sees the new index before escolhida is updated, so currentIndex() still
        // returns the old one during it.
        if (aoEscolher != null) {
            aoEscolher.accept(alvo);
        }
        escolhida = alvo;
        return true;
    }
}
