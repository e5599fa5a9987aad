/*
 * Shows a modal list of labelled actions over a dimmed screen. render paints a veil, the panel and
 * one row per item, shading the row under the pointer, and mouseClicked maps a click back onto the
 * same row grid before running that item's action. A click outside the panel, a click on a row, or
 * Escape sets the closed flag that the owner reads through isClosed.
 */
package fab.celular.gui.widgets;

import fab.celular.gui.DeviceTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_327;
import net.minecraft.class_332;

public class BottomSheet {
    private static final int VEU = 0x80000000;
    /**
     * Rows are 14 pixels tall and start 4 below the panel top; render and mouseClicked both use
     * these values, so a click lands on the row that was drawn.
     */
    private static final int ALTURA_LINHA = 14;
    private static final int RESPIRO = 4;

    public record SheetItem(String label, Runnable onClick) {}

    private final int esq;
    private final int topo;
    private final int larg;
    private final int alt;
    private final List<SheetItem> itens;
    private final DeviceTheme tema;
    private final class_327 fonte;
    private boolean fechado;

    public BottomSheet(int esq, int topo, int larg, int alt,
                       List<SheetItem> items, DeviceTheme tema, class_327 fonte) {
        this.esq = esq;
        this.topo = topo;
        this.larg = larg;
        this.alt = alt;
        // The list is copied, so later changes to the caller's list cannot shift the rows.
        this.itens = new ArrayList<>(items);
        this.tema = tema;
        this.fonte = fonte;
    }

    public boolean isClosed() {
        return fechado;
    }

    public void close() {
        fechado = true;
    }

    public void render(class_332 graphics, int mouseX, int mouseY, float partialFrame) {
        // The veil covers a fixed 4096-square area from the origin, not the measured screen size.
        graphics.method_25294(0, 0, 4096, 4096, VEU);
        graphics.method_25294(esq, topo, esq + larg, topo + alt, tema.surfaceContainer);
        graphics.method_49601(esq, topo, larg, alt, tema.outline);
        int linhaY = topo + RESPIRO;
        for (SheetItem rotulo : itens) {
            boolean sob = mouseX >= esq && mouseX < esq + larg
                    && mouseY >= linhaY && mouseY < linhaY + ALTURA_LINHA;
            if (sob) {
                graphics.method_25294(esq + 1, linhaY, esq + larg - 1, linhaY + ALTURA_LINHA,
                        tema.surfaceContainerHigh);
            }
            graphics.method_51433(fonte, rotulo.label(), esq + 8, linhaY + 3, tema.onSurface, false);
            linhaY += ALTURA_LINHA;
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (mouseX < esq || mouseX >= esq + larg || mouseY < topo || mouseY >= topo + alt) {
            fechado = true;
            return true;
        }
        // With topo 100, a click at y 125 gives (125 - 100 - 4) / 14 = 1, the second item.
        int alvo = (int) (mouseY - topo - RESPIRO) / ALTURA_LINHA;
        if (alvo >= 0 && alvo < itens.size()) {
            itens.get(alvo).onClick().run();
            fechado = true;
        }
        // A click inside the panel below the last row runs nothing and leaves the sheet open, but
        // it is still consumed.
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 = Escape
        if (keyCode != 256) {
            // Other keys return false so the owner can pass them on.
            return false;
        }
        fechado = true;
        return true;
    }
}
