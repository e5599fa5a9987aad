package com.lanvotro.gui.widgets;

import com.lanvotro.gui.DeviceTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.lwjgl.glfw.GLFW;

/**
 * A bottom sheet: a scrim dims the screen and a card of actions is drawn over
 * it, one row per item. A click outside the card, or Escape, dismisses it.
 */
public class BottomSheet {

    private static final int ALTURA_LINHA = 14;
    private static final int RESPIRO = 4;
    /** Translucent black scrim behind the sheet. */
    private static final int VEU = 0x80000000;

    /** One row: its label and what tapping it does. */
    public record SheetItem(String label, Runnable onClick) {
    }

    private final int esq;
    private final int topo;
    private final int larg;
    private final int alt;
    private final List<SheetItem> itens;
    private final DeviceTheme tema;
    private final Font fonte;

    private boolean fechado;

    public BottomSheet(int x, int y, int w, int h, List<SheetItem> itens,
                       DeviceTheme tema, Font fonte) {
        this.esq = x;
        this.topo = y;
        this.larg = w;
        this.alt = h;
        // Items are copied so later changes to the caller's list do not alter the rows on screen.
        this.itens = new ArrayList<>(itens);
        this.tema = tema;
        this.fonte = fonte;
    }

    public boolean isClosed() {
        return fechado;
    }

    public void close() {
        fechado = true;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Covers the whole screen with the scrim; 4096 is just a bound larger than any GUI area in
        // use.
        g.fill(0, 0, 4096, 4096, VEU);
        g.fill(esq, topo, esq + larg, topo + alt, tema.surfaceContainer);
        g.renderOutline(esq, topo, larg, alt, tema.outline);

        // Rows start RESPIRO pixels below the card top and are ALTURA_LINHA tall; mouseClicked
        // uses the same layout to map a click to a row.
        int y = topo + RESPIRO;
        for (SheetItem item : itens) {
            boolean hot = mouseX >= esq && mouseX < esq + larg
                    && mouseY >= y && mouseY < y + ALTURA_LINHA;
            if (hot) {
                g.fill(esq + 1, y, esq + larg - 1, y + ALTURA_LINHA,
                        tema.surfaceContainerHigh);
            }
            g.drawString(fonte, item.label(), esq + 8, y + 3, tema.onSurface, false);
            y += ALTURA_LINHA;
        }
    }

    /** True: a sheet consumes every click. A tap outside its card only dismisses. */
    public boolean mouseClicked(double mx, double my, int button) {
        if (mx < esq || mx >= esq + larg || my < topo || my >= topo + alt) {
            fechado = true;
            return true;
        }
        // Clicks in the top padding give a negative offset; the cast truncates toward zero, so
        // offsets from -1 to -13 become row 0 and run the first item. Clicks below the last row
        // fall past the list and leave the sheet open.
        int row = (int) (my - topo - RESPIRO) / ALTURA_LINHA;
        if (row >= 0 && row < itens.size()) {
            // The action runs before the sheet is marked closed, so isClosed() is still false
            // while the action runs.
            itens.get(row).onClick().run();
            fechado = true;
        }
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            fechado = true;
            return true;
        }
        return false;
    }
}
