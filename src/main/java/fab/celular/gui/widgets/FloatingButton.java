/*
 * Draws a fixed 24-pixel square action button with a one-pixel offset shadow and a centred label,
 * and runs its action when a click lands inside the square. render and mouseClicked share the same
 * hit test, so the hover colour and the clickable area match.
 */
package fab.celular.gui.widgets;

import fab.celular.gui.DeviceTheme;

import net.minecraft.class_327;
import net.minecraft.class_332;

public class FloatingButton {
    private static final int LADO = 24;
    private static final int ALTURA_TEXTO = 9;

    private final int esq;
    private final int topo;
    private final String rotulo;
    private final Runnable acao;
    private final DeviceTheme tema;
    private final class_327 fonte;

    public FloatingButton(int esq, int topo, String rotulo, Runnable acao,
                          DeviceTheme tema, class_327 fonte) {
        this.esq = esq;
        this.topo = topo;
        this.rotulo = rotulo;
        this.acao = acao;
        this.tema = tema;
        this.fonte = fonte;
    }

    public int x() {
        return esq;
    }

    public int y() {
        return topo;
    }

    public void render(class_332 graphics, int mouseX, int mouseY, float partialFrame) {
        graphics.method_25294(esq + 1, topo + 1, esq + LADO + 1, topo + LADO + 1, tema.outline);
        int fundo = sobre(mouseX, mouseY) ? tema.primaryContainer : tema.primary;
        graphics.method_25294(esq, topo, esq + LADO, topo + LADO, fundo);
        // Centres the label from its measured width; a label wider than 24 gives a negative offset
        // and starts left of the button.
        int texX = esq + (LADO - fonte.method_1727(rotulo)) / 2;
        // (24 - 9) / 2 = 7, so the text starts 7 pixels down.
        int texY = topo + (LADO - ALTURA_TEXTO) / 2;
        graphics.method_51433(fonte, rotulo, texX, texY, tema.onPrimary, false);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!sobre(mouseX, mouseY)) {
            // Returning false lets the caller offer the click to other widgets; with a null
            // action, an inside click is still consumed.
            return false;
        }
        if (acao != null) {
            acao.run();
        }
        return true;
    }

    private boolean sobre(double mouseX, double mouseY) {
        // Right and bottom edges are exclusive, so the hit area is exactly 24 by 24.
        return mouseX >= esq && mouseX < esq + LADO && mouseY >= topo && mouseY < topo + LADO;
    }
}
