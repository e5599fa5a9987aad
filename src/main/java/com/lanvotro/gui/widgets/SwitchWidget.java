/*
 * A two-state toggle built on the vanilla button: a press flips the state and reports it.
 * Rendering reads only the current state, so there is no animation between the two ends.
 */
package com.lanvotro.gui.widgets;

import com.lanvotro.gui.DeviceTheme;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.CommonComponents;

/**
 * A two-state switch: a track that turns primary when on, and an outlined
 * thumb that sits at the left end when off and the right end when on.
 */
public class SwitchWidget extends AbstractButton {

    private static final int LARGURA = 36;
    private static final int ALTURA = 20;
    /**
     * The thumb is 16px wide, so at the default 36px width it moves 20px between the off and on
     * positions.
     */
    private static final int PASTILHA = 16;
    /**
     * The track is inset 4px top and bottom, which leaves a 12px bar at the default 20px height
     * for the full-height thumb to overlap.
     */
    private static final int RECUO_TRILHO = 4;

    private final Consumer<Boolean> aoMudar;
    private final DeviceTheme tema;

    private boolean ligado;

    public SwitchWidget(int x, int y, boolean initialState, Consumer<Boolean> onToggle,
                        DeviceTheme tema) {
        super(x, y, LARGURA, ALTURA, CommonComponents.EMPTY);
        this.ligado = initialState;
        this.aoMudar = onToggle;
        this.tema = tema;
    }

    public boolean isChecked() {
        return ligado;
    }

    /**
     * Sets the state silently: unlike onPress, it does not invoke the toggle callback.
     */
    public void setChecked(boolean checked) {
        this.ligado = checked;
    }

    @Override
    public void onPress() {
        ligado = !ligado;
        if (aoMudar != null) {
            aoMudar.accept(ligado);
        }
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int esq = getX();
        int topo = getY();
        int larg = getWidth();
        int alt = getHeight();

        int corTrilho = ligado ? tema.primary : tema.outline;
        g.fill(esq, topo + RECUO_TRILHO, esq + larg, topo + alt - RECUO_TRILHO, corTrilho);

        // Uses getWidth(), so the on position follows any later width change.
        int pastilhaX = ligado ? esq + larg - PASTILHA : esq;
        int corPastilha = ligado ? tema.onPrimary : tema.surfaceContainerHigh;
        g.fill(pastilhaX, topo, pastilhaX + PASTILHA, topo + alt, corPastilha);
        g.renderOutline(pastilhaX, topo, PASTILHA, alt, tema.outline);
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput narrador) {
        defaultButtonNarrationText(narrador);
    }
}
