/*
 * Lays out a palette of colour cells row by row, outlines the selected index, and maps a click
 * back to a cell index. That index becomes the new selection and is reported to the callback. The
 * owner can read or overwrite the selection; an index that matches no cell shows no outline.
 */
package fab.celular.gui.widgets;

import fab.celular.gui.DeviceTheme;

import java.util.function.IntConsumer;

import net.minecraft.class_332;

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
    private int escolhida;

    public SwatchGrid(int esq, int topo, int cellW, int cellH, int columns,
                      int[] colors, int currentIndex, IntConsumer onPick, DeviceTheme tema) {
        this.esq = esq;
        this.topo = topo;
        this.larguraCelula = cellW;
        this.alturaCelula = cellH;
        this.colunas = columns;
        // Ceiling division: 10 colours in 4 columns gives (10 + 3) / 4 = 3 rows; columns must be
        // positive, because 0 throws here.
        this.linhas = (colors.length + columns - 1) / columns;
        this.cores = colors;
        this.escolhida = currentIndex;
        this.aoEscolher = onPick;
        this.tema = tema;
    }

    public int currentIndex() {
        return escolhida;
    }

    public void setCurrentIndex(int index) {
        this.escolhida = index;
    }

    public void render(class_332 graphics, int mouseX, int mouseY, float partialFrame) {
        for (int i = 0; i < cores.length; i++) {
            int cx = esq + (i % colunas) * larguraCelula;
            int cy = topo + (i / colunas) * alturaCelula;
            graphics.method_25294(cx, cy, cx + larguraCelula, cy + alturaCelula, cores[i]);
            if (i == escolhida) {
                // The outline sits one pixel outside the cell on every side.
                graphics.method_49601(cx - 1, cy - 1, larguraCelula + 2, alturaCelula + 2,
                        tema.onSurface);
            }
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left and top limits are tested here; the column and row counts below bound the
        // right and bottom.
        if (mouseX < esq || mouseY < topo) {
            return false;
        }
        int coluna = (int) ((mouseX - esq) / larguraCelula);
        int linha = (int) ((mouseY - topo) / alturaCelula);
        if (coluna >= colunas || linha >= linhas) {
            return false;
        }
        // The last row can be partial: with 10 colours and 4 columns, row 2, column 2 gives 10,
        // which has no cell and is rejected.
        int alvo = linha * colunas + coluna;
        if (alvo >= cores.length) {
            return false;
        }
        // The callback runs before the field changes, so currentIndex() still returns the previous
        // selection during it; clicking the selected cell fires it again.
        if (aoEscolher != null) {
            aoEscolher.accept(alvo);
        }
        this.escolhida = alvo;
        return true;
    }
}
