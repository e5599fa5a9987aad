// Stand-in for Minecraft's MouseHandler: the pointer, handed to the open screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * Positions are window pixels, handed to the open screen in GUI coordinates; with no screen open the
 * buttons drive the attack and use bindings.
 */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return this.xpos;
    }

    public double ypos() {
        return this.ypos;
    }

    private double guiX(double x) {
        return x * this.minecraft.getWindow().getGuiScaledWidth() / this.minecraft.getWindow().getScreenWidth();
    }

    private double guiY(double y) {
        return y * this.minecraft.getWindow().getGuiScaledHeight() / this.minecraft.getWindow().getScreenHeight();
    }

    /** A button went down (action 1) or up (0). */
    public void onPress(long window, int button, int action, int modifiers) {
        boolean down = action == GLFW.GLFW_PRESS;
        GLFW.setMouseButton(button, down);
        Screen screen = this.minecraft.screen;
        if (screen != null) {
            double x = this.guiX(this.xpos), y = this.guiY(this.ypos);
            if (down) {
                this.activeButton = button;
                screen.mouseClicked(x, y, button);
            } else {
                this.activeButton = -1;
                screen.mouseReleased(x, y, button);
            }
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        KeyMapping.set(key, down);
        if (down) KeyMapping.click(key);
    }

    public void onMove(long window, double x, double y) {
        double dx = this.guiX(x) - this.guiX(this.xpos);
        double dy = this.guiY(y) - this.guiY(this.ypos);
        this.xpos = x;
        this.ypos = y;
        Screen screen = this.minecraft.screen;
        // With no screen open the game turns the camera; here the move is only recorded.
        if (screen == null) return;
        double gx = this.guiX(x), gy = this.guiY(y);
        screen.mouseMoved(gx, gy);
        if (this.activeButton != -1) screen.mouseDragged(gx, gy, this.activeButton, dx, dy);
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = this.minecraft.screen;
        if (screen != null) screen.mouseScrolled(this.guiX(this.xpos), this.guiY(this.ypos), xOffset, yOffset);
        else if (this.minecraft.player != null && yOffset != 0) {
            var inventory = this.minecraft.player.getInventory();
            inventory.selected = Math.floorMod(inventory.selected - (int) Math.signum(yOffset), 9);
        }
    }

    /**
     * Does nothing here; the game frees the cursor from the window.
     */
    public void releaseMouse() {
    }

    /**
     * Does nothing here; the game locks and hides the cursor.
     */
    public void grabMouse() {
    }
}
