// Stand-in for Minecraft's KeyboardHandler: keys and characters from the window.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * Keys and characters go to the open screen, or to the key bindings when no screen is open; the
 * clipboard is kept in memory.
 */
public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key went down (action 1), repeated (2) or up (0); codes are GLFW's. */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        // The window handle is ignored here; the game drops events from any window but its own.
        GLFW.setKey(key, action != GLFW.GLFW_RELEASE);
        Screen screen = this.minecraft.screen;
        if (screen != null) {
            if (action == GLFW.GLFW_RELEASE) screen.keyReleased(key, scanCode, modifiers);
            else screen.keyPressed(key, scanCode, modifiers);
            return;
        }
        InputConstants.Key pressed = InputConstants.getKey(key, scanCode);
        if (action == GLFW.GLFW_RELEASE) {
            KeyMapping.set(pressed, false);
        } else {
            KeyMapping.set(pressed, true);
            if (action == GLFW.GLFW_PRESS) KeyMapping.click(pressed);
        }
    }

    public void charTyped(long window, int codePoint, int modifiers) {
        Screen screen = this.minecraft.screen;
        if (screen == null) return;
        if (Character.charCount(codePoint) == 1) {
            screen.charTyped((char) codePoint, modifiers);
        } else {
            for (char c : Character.toChars(codePoint)) screen.charTyped(c, modifiers);
        }
    }

    public String getClipboard() {
        return this.clipboard;
    }

    public void setClipboard(String text) {
        this.clipboard = text == null ? "" : text;
    }
}
