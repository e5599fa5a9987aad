package com.lanvotro.gui.widgets;

import com.lanvotro.gui.DeviceTheme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * A single-line {@link EditBox} wearing the device's surface treatment: a
 * flat {@code surfaceContainer} fill with a 1px outline that turns to the
 * primary color on focus. Value, caret and selection keep the vanilla
 * rendering.
 */
public class TextField extends EditBox {

    private final DeviceTheme tema;

    /**
     * When set, skip the panel fill and outline and draw only a white
     * underline across the bottom while focused.
     */
    public boolean transparentBg = false;

    public TextField(Font fonte, int x, int y, int w, int h, Component hint,
                     DeviceTheme tema) {
        super(fonte, x, y, w, h, hint);
        this.tema = tema;
        // The vanilla border is turned off because renderWidget draws this widget's own background
        // and outline.
        setBordered(false);
        setHint(hint);
        setTextColor(tema.onSurface);
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int esq = getX();
        int topo = getY();
        int larg = getWidth();
        int alt = getHeight();
        if (transparentBg) {
            // Mostly opaque white underline, only while focused.
            if (isFocused()) {
                g.fill(esq, topo + alt - 1, esq + larg, topo + alt, 0xCCFFFFFF);
            }
        } else {
            g.fill(esq, topo, esq + larg, topo + alt, tema.surfaceContainer);
            int cor = isFocused() ? tema.primary : tema.outline;
            g.renderOutline(esq, topo, larg, alt, cor);
        }
        // The parent draws after the custom background so the text, caret and selection sit on top
        // of it.
        super.renderWidget(g, mouseX, mouseY, partialTick);
    }
}
