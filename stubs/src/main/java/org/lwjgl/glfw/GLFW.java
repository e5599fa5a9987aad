// Stand-in for LWJGL's GLFW: key and mouse constants and the window calls the code makes.
package org.lwjgl.glfw;

/**
 * There is no native window: the window calls do nothing; the key and mouse calls keep plain state,
 * which the host's input sets.
 */
public class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;

    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;

    public static final int GLFW_KEY_SPACE = 32;
    public static final int GLFW_KEY_1 = 49;
    public static final int GLFW_KEY_2 = 50;
    public static final int GLFW_KEY_4 = 52;
    public static final int GLFW_KEY_8 = 56;
    public static final int GLFW_KEY_A = 65;
    public static final int GLFW_KEY_C = 67;
    public static final int GLFW_KEY_D = 68;
    public static final int GLFW_KEY_F = 70;
    public static final int GLFW_KEY_H = 72;
    public static final int GLFW_KEY_L = 76;
    public static final int GLFW_KEY_P = 80;
    public static final int GLFW_KEY_Q = 81;
    public static final int GLFW_KEY_R = 82;
    public static final int GLFW_KEY_S = 83;
    public static final int GLFW_KEY_V = 86;
    public static final int GLFW_KEY_W = 87;
    public static final int GLFW_KEY_X = 88;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_ENTER = 257;
    public static final int GLFW_KEY_TAB = 258;
    public static final int GLFW_KEY_RIGHT = 262;
    public static final int GLFW_KEY_LEFT = 263;
    public static final int GLFW_KEY_DOWN = 264;
    public static final int GLFW_KEY_UP = 265;
    public static final int GLFW_KEY_KP_MULTIPLY = 332;
    public static final int GLFW_KEY_KP_ENTER = 335;
    public static final int GLFW_KEY_LEFT_SHIFT = 340;
    public static final int GLFW_KEY_RIGHT_ALT = 346;

    private static final boolean[] MOUSE_BUTTONS = new boolean[8];
    /**
     * Keys above right alt (347, 348) always read released here, though GLFW tracks them.
     */
    private static final boolean[] KEYS = new boolean[GLFW_KEY_RIGHT_ALT + 1];

    public static void glfwSetWindowPos(long window, int x, int y) {
    }

    public static void glfwShowWindow(long window) {
    }

    public static int glfwGetMouseButton(long window, int button) {
        return button >= 0 && button < MOUSE_BUTTONS.length && MOUSE_BUTTONS[button] ? GLFW_PRESS : GLFW_RELEASE;
    }

    /**
     * The window argument is ignored; GLFW keeps key state per window.
     */
    public static int glfwGetKey(long window, int key) {
        return key >= 0 && key < KEYS.length && KEYS[key] ? GLFW_PRESS : GLFW_RELEASE;
    }

    /** Stand-in input: the host records a key going down or up. */
    public static void setKey(int key, boolean down) {
        if (key >= 0 && key < KEYS.length) KEYS[key] = down;
    }

    /** Stand-in input: the host records a mouse button going down or up. */
    public static void setMouseButton(int button, boolean down) {
        if (button >= 0 && button < MOUSE_BUTTONS.length) MOUSE_BUTTONS[button] = down;
    }
}
