/*
 * Extends class_342 and draws its own backdrop. The constructor calls method_1858(false) and takes
 * the hint and text colour from the theme. method_48579 paints either a themed box or a bottom
 * line, then hands the rest of the drawing to the superclass.
 */
package fab.celular.gui.widgets;

import fab.celular.gui.DeviceTheme;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

public class TextField extends class_342 {
    /**
     * The field is public and mutable, and render reads it on every frame.
     */
    public boolean transparentBg = false;
    private final DeviceTheme tema;

    public TextField(class_327 font, int x, int y, int w, int h,
                     class_2561 hint, DeviceTheme tema) {
        super(font, x, y, w, h, hint);
        this.tema = tema;
        this.method_1858(false);
        this.method_47404(hint);
        this.method_1868(tema.onSurface);
    }

    @Override
    public void method_48579(class_332 graphics, int mouseX, int mouseY, float partialFrame) {
        int esq = this.method_46426();
        int topo = this.method_46427();
        int larg = this.method_25368();
        int alt = this.method_25364();
        // In transparent mode there is no fill; a one-pixel line along the bottom appears only
        // while method_25370 is true.
        if (transparentBg) {
            if (this.method_25370()) {
                graphics.method_25294(esq, topo + alt - 1, esq + larg, topo + alt, 0xCCFFFFFF);
            }
        } else {
            graphics.method_25294(esq, topo, esq + larg, topo + alt, tema.surfaceContainer);
            // The border switches between primary and outline on method_25370.
            graphics.method_49601(esq, topo, larg, alt,
                    this.method_25370() ? tema.primary : tema.outline);
        }
        // The superclass runs last, so its content is drawn over this backdrop.
        super.method_48579(graphics, mouseX, mouseY, partialFrame);
    }
}
