// Stand-in for LWJGL's GLFW: key and mouse constants and the window calls the code makes.
package org.lwjgl.glfw;

import java.util.HashMap;
import java.util.Map;

/**
 * There is no native window: the calls keep plain state, which the host's display and input read and
 * set.
 */
public class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_REPEAT = 2;

    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;
    public static final int GLFW_MOUSE_BUTTON_RIGHT = 1;
    public static final int GLFW_MOUSE_BUTTON_MIDDLE = 2;

    public static final int GLFW_MOD_SHIFT = 1;
    public static final int GLFW_MOD_CONTROL = 2;
    public static final int GLFW_MOD_ALT = 4;
    public static final int GLFW_MOD_SUPER = 8;

    public static final int GLFW_KEY_UNKNOWN = -1;
    public static final int GLFW_KEY_SPACE = 32;
    public static final int GLFW_KEY_APOSTROPHE = 39;
    public static final int GLFW_KEY_COMMA = 44;
    public static final int GLFW_KEY_MINUS = 45;
    public static final int GLFW_KEY_PERIOD = 46;
    public static final int GLFW_KEY_SLASH = 47;
    public static final int GLFW_KEY_0 = 48;
    public static final int GLFW_KEY_1 = 49;
    public static final int GLFW_KEY_2 = 50;
    public static final int GLFW_KEY_3 = 51;
    public static final int GLFW_KEY_4 = 52;
    public static final int GLFW_KEY_5 = 53;
    public static final int GLFW_KEY_6 = 54;
    public static final int GLFW_KEY_7 = 55;
    public static final int GLFW_KEY_8 = 56;
    public static final int GLFW_KEY_9 = 57;
    public static final int GLFW_KEY_A = 65;
    public static final int GLFW_KEY_B = 66;
    public static final int GLFW_KEY_C = 67;
    public static final int GLFW_KEY_D = 68;
    public static final int GLFW_KEY_E = 69;
    public static final int GLFW_KEY_F = 70;
    public static final int GLFW_KEY_G = 71;
    public static final int GLFW_KEY_H = 72;
    public static final int GLFW_KEY_I = 73;
    public static final int GLFW_KEY_J = 74;
    public static final int GLFW_KEY_K = 75;
    public static final int GLFW_KEY_L = 76;
    public static final int GLFW_KEY_M = 77;
    public static final int GLFW_KEY_N = 78;
    public static final int GLFW_KEY_O = 79;
    public static final int GLFW_KEY_P = 80;
    public static final int GLFW_KEY_Q = 81;
    public static final int GLFW_KEY_R = 82;
    public static final int GLFW_KEY_S = 83;
    public static final int GLFW_KEY_T = 84;
    public static final int GLFW_KEY_U = 85;
    public static final int GLFW_KEY_V = 86;
    public static final int GLFW_KEY_W = 87;
    public static final int GLFW_KEY_X = 88;
    public static final int GLFW_KEY_Y = 89;
    public static final int GLFW_KEY_Z = 90;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_ENTER = 257;
    public static final int GLFW_KEY_TAB = 258;
    public static final int GLFW_KEY_BACKSPACE = 259;
    public static final int GLFW_KEY_INSERT = 260;
    public static final int GLFW_KEY_DELETE = 261;
    public static final int GLFW_KEY_RIGHT = 262;
    public static final int GLFW_KEY_LEFT = 263;
    public static final int GLFW_KEY_DOWN = 264;
    public static final int GLFW_KEY_UP = 265;
    public static final int GLFW_KEY_PAGE_UP = 266;
    public static final int GLFW_KEY_PAGE_DOWN = 267;
    public static final int GLFW_KEY_HOME = 268;
    public static final int GLFW_KEY_END = 269;
    public static final int GLFW_KEY_F1 = 290;
    public static final int GLFW_KEY_F2 = 291;
    public static final int GLFW_KEY_F3 = 292;
    public static final int GLFW_KEY_KP_0 = 320;
    public static final int GLFW_KEY_KP_9 = 329;
    public static final int GLFW_KEY_KP_DECIMAL = 330;
    public static final int GLFW_KEY_KP_DIVIDE = 331;
    public static final int GLFW_KEY_KP_MULTIPLY = 332;
    public static final int GLFW_KEY_KP_SUBTRACT = 333;
    public static final int GLFW_KEY_KP_ADD = 334;
    public static final int GLFW_KEY_KP_ENTER = 335;
    public static final int GLFW_KEY_KP_EQUAL = 336;
    public static final int GLFW_KEY_LEFT_SHIFT = 340;
    public static final int GLFW_KEY_LEFT_CONTROL = 341;
    public static final int GLFW_KEY_LEFT_ALT = 342;
    public static final int GLFW_KEY_RIGHT_SHIFT = 344;
    public static final int GLFW_KEY_RIGHT_CONTROL = 345;
    public static final int GLFW_KEY_RIGHT_ALT = 346;

    private static final Map<Long, int[]> WINDOW_POSITIONS = new HashMap<>();
    private static final Map<Long, Boolean> WINDOWS_SHOWN = new HashMap<>();
    private static final boolean[] MOUSE_BUTTONS = new boolean[8];
    private static final boolean[] KEYS = new boolean[GLFW_KEY_RIGHT_ALT + 1];

    public static void glfwSetWindowPos(long window, int x, int y) {
        WINDOW_POSITIONS.put(window, new int[]{x, y});
    }

    public static void glfwGetWindowPos(long window, int[] x, int[] y) {
        int[] position = WINDOW_POSITIONS.getOrDefault(window, new int[2]);
        x[0] = position[0];
        y[0] = position[1];
    }

    public static void glfwShowWindow(long window) {
        WINDOWS_SHOWN.put(window, true);
    }

    public static void glfwHideWindow(long window) {
        WINDOWS_SHOWN.put(window, false);
    }

    public static int glfwGetWindowAttrib(long window, int attribute) {
        return WINDOWS_SHOWN.getOrDefault(window, true) ? 1 : 0;
    }

    public static int glfwGetMouseButton(long window, int button) {
        return button >= 0 && button < MOUSE_BUTTONS.length && MOUSE_BUTTONS[button] ? GLFW_PRESS : GLFW_RELEASE;
    }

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
