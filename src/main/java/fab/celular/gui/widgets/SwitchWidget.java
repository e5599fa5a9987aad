/*
 * Implements an on/off toggle as a subclass of class_4264 with a fixed 36 by 20 size. method_25306
 * flips the state and reports it, and method_48579 draws a track and a square knob whose position
 * and colours follow the state. setChecked changes the state without calling the callback.
 */
package fab.celular.gui.widgets;

import fab.celular.gui.DeviceTheme;

import java.util.function.Consumer;

import net.minecraft.class_332;
import net.minecraft.class_4264;
import net.minecraft.class_5244;
import net.minecraft.class_6382;

public class SwitchWidget extends class_4264 {
    private static final int LARGURA = 36;
    private static final int ALTURA = 20;
    /**
     * The knob is 16 pixels wide, 4 less than the height.
     */
    private static final int PASTILHA = ALTURA - 4;
    private static final int RECUO_TRILHO = 4;

    private final Consumer<Boolean> aoMudar;
    private final DeviceTheme tema;
    private boolean ligado;

    public SwitchWidget(int esq, int topo, boolean on,
                        Consumer<Boolean> onChange, DeviceTheme tema) {
        super(esq, topo, LARGURA, ALTURA, class_5244.field_39003);
        this.ligado = on;
        this.aoMudar = onChange;
        this.tema = tema;
    }

    public boolean isChecked() {
        return ligado;
    }

    public void setChecked(boolean on) {
        this.ligado = on;
    }

    @Override
    public void method_25306() {
        // The state flips first, so the callback receives the new value.
        ligado = !ligado;
        if (aoMudar != null) {
            aoMudar.accept(ligado);
        }
    }

    @Override
    public void method_48579(class_332 graphics, int mouseX, int mouseY, float partialFrame) {
        int esq = this.method_46426();
        int topo = this.method_46427();
        int larg = this.method_25368();
        int alt = this.method_25364();
        int trilho = ligado ? tema.primary : tema.outline;
        // The track is inset 4 from top and bottom, 12 tall at height 20, while the knob spans the
        // full height.
        graphics.method_25294(esq, topo + RECUO_TRILHO, esq + larg, topo + alt - RECUO_TRILHO, trilho);
        // When on, the knob is flush right: esq + 36 - 16 = esq + 20.
        int pastilhaX = ligado ? esq + larg - PASTILHA : esq;
        int fundoPastilha = ligado ? tema.onPrimary : tema.surfaceContainerHigh;
        graphics.method_25294(pastilhaX, topo, pastilhaX + PASTILHA, topo + alt, fundoPastilha);
        graphics.method_49601(pastilhaX, topo, PASTILHA, alt, tema.outline);
    }

    @Override
    public void method_47399(class_6382 output) {
        this.method_37021(output);
    }
}
