/*
 * Draws a row of equally wide text tabs on a filled band, colouring and underlining the selected
 * label, and turns a click into the index of the tab under the pointer. atual holds the selection;
 * a click on a different tab updates it and calls the callback, while setSelectedIndex changes it
 * silently.
 */
package fab.celular.gui.widgets;

import fab.celular.gui.DeviceTheme;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.class_327;
import net.minecraft.class_332;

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
    private final class_327 fonte;
    private int atual;

    public Tabs(int esq, int topo, int larg, int alt, List<String> labels,
                int selectedIndex, IntConsumer onChange, DeviceTheme tema, class_327 fonte) {
        this.esq = esq;
        this.topo = topo;
        this.larg = larg;
        this.alt = alt;
        this.rotulos = labels;
        this.atual = selectedIndex;
        this.aoMudar = onChange;
        this.tema = tema;
        this.fonte = fonte;
    }

    public int selectedIndex() {
        return atual;
    }

    public void setSelectedIndex(int index) {
        this.atual = index;
    }

    public void render(class_332 graphics, int mouseX, int mouseY, float partialFrame) {
        graphics.method_25294(esq, topo, esq + larg, topo + alt, tema.surfaceContainer);
        // An empty list draws only the band, and mouseClicked returns early too, so neither
        // divides by a zero tab count.
        if (rotulos.isEmpty()) {
            return;
        }
        // The slice width truncates: larg 100 with 3 tabs gives 33, leaving 1 pixel at the right
        // with no tab.
        int fatia = larg / rotulos.size();
        for (int i = 0; i < rotulos.size(); i++) {
            String rotulo = rotulos.get(i);
            int inicio = esq + i * fatia;
            boolean ativa = i == atual;
            int cor = ativa ? tema.primary : tema.onSurfaceVariant;
            // Each label is centred within its own slice from its measured width.
            int texX = inicio + (fatia - fonte.method_1727(rotulo)) / 2;
            int texY = topo + (alt - ALTURA_TEXTO) / 2;
            graphics.method_51433(fonte, rotulo, texX, texY, cor, false);
            if (ativa) {
                // The underline is 2 pixels tall along the band bottom, inset 4 from each side of
                // the slice.
                graphics.method_25294(inicio + RECUO_RISCO, topo + alt - RISCO,
                        inicio + fatia - RECUO_RISCO, topo + alt, tema.primary);
            }
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (rotulos.isEmpty()) {
            return false;
        }
        if (mouseX < esq || mouseX >= esq + larg || mouseY < topo || mouseY >= topo + alt) {
            return false;
        }
        int fatia = larg / rotulos.size();
        // A click 70 pixels in with slices of 33 gives tab 2; one at 99 gives 3, which the next
        // check rejects.
        int alvo = (int) ((mouseX - esq) / fatia);
        if (alvo < 0 || alvo >= rotulos.size()) {
            return false;
        }
        // Clicking the active tab is consumed without calling the callback.
        if (alvo != atual) {
            atual = alvo;
            if (aoMudar != null) {
                aoMudar.accept(atual);
            }
        }
        return true;
    }
}
