// Stand-in host piece (Minecraft has no such class): the game window when a display exists. A java.awt
// frame shows the main render target; mouse and keys are queued for the client's main thread, which
// hands them to the open Screen in GUI coordinates (keys as GLFW codes).
package net.minecraft.client.main;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

final class HostDisplay {

    /** What the window saw, in window pixels and GLFW codes; the main thread turns it into game input. */
    interface Input {
        void mouseButton(double x, double y, int button, boolean pressed);

        void mouseMoved(double x, double y, boolean dragging, int button);

        void mouseScrolled(double x, double y, double amount);

        void key(int glfwKey, int scanCode, int modifiers, boolean pressed);

        void character(char character, int modifiers);

        void resized(int width, int height);

        void closed();
    }

    private final Frame frame;
    private final Canvas canvas;
    private final Queue<Runnable> events = new ConcurrentLinkedQueue<>();
    private volatile BufferedImage shown;
    private int pressedButton = -1;

    HostDisplay(String title, int width, int height, Input input) {
        canvas = new Canvas() {
            @Override
            public void update(Graphics graphics) {
                paint(graphics);
            }

            @Override
            public void paint(Graphics graphics) {
                BufferedImage image = shown;
                if (image != null) graphics.drawImage(image, 0, 0, getWidth(), getHeight(), null);
            }
        };
        canvas.setPreferredSize(new Dimension(width, height));
        canvas.setFocusTraversalKeysEnabled(false);
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                canvas.requestFocusInWindow();
                int button = button(event);
                pressedButton = button;
                events.add(() -> input.mouseButton(event.getX(), event.getY(), button, true));
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                int button = button(event);
                pressedButton = -1;
                events.add(() -> input.mouseButton(event.getX(), event.getY(), button, false));
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                int button = pressedButton;
                events.add(() -> input.mouseMoved(event.getX(), event.getY(), true, button));
            }

            @Override
            public void mouseMoved(MouseEvent event) {
                events.add(() -> input.mouseMoved(event.getX(), event.getY(), false, -1));
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent event) {
                double amount = -event.getPreciseWheelRotation();
                events.add(() -> input.mouseScrolled(event.getX(), event.getY(), amount));
            }
        };
        canvas.addMouseListener(mouse);
        canvas.addMouseMotionListener(mouse);
        canvas.addMouseWheelListener(mouse);
        canvas.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                int key = glfwKey(event.getKeyCode());
                int modifiers = modifiers(event);
                // Keys that glfwKey cannot map, such as Caps Lock, F13 and above or the keypad
                // operators, are dropped here, though GLFW has codes for them. The scan code
                // passed on is the AWT key code, not the platform scancode GLFW reports.
                if (key >= 0) events.add(() -> input.key(key, event.getKeyCode(), modifiers, true));
            }

            @Override
            public void keyReleased(KeyEvent event) {
                int key = glfwKey(event.getKeyCode());
                int modifiers = modifiers(event);
                if (key >= 0) events.add(() -> input.key(key, event.getKeyCode(), modifiers, false));
            }

            @Override
            public void keyTyped(KeyEvent event) {
                char character = event.getKeyChar();
                int modifiers = modifiers(event);
                if (character >= ' ' && character != KeyEvent.CHAR_UNDEFINED && character != 127) {
                    events.add(() -> input.character(character, modifiers));
                }
            }
        });
        canvas.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent event) {
                int newWidth = canvas.getWidth();
                int newHeight = canvas.getHeight();
                if (newWidth > 0 && newHeight > 0) events.add(() -> input.resized(newWidth, newHeight));
            }
        });
        frame = new Frame(title);
        frame.add(canvas);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                events.add(input::closed);
            }
        });
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        canvas.requestFocus();
    }

    /** Runs the queued input on the calling (main) thread. */
    void processEvents() {
        Runnable event;
        while ((event = events.poll()) != null) event.run();
    }

    /** Shows a copy of the image the frame drew. */
    void show(BufferedImage image, String title) {
        if (image == null) return;
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics graphics = copy.getGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();
        shown = copy;
        if (!title.equals(frame.getTitle())) frame.setTitle(title);
        canvas.repaint();
    }

    void close() {
        frame.dispose();
    }

    private static int button(MouseEvent event) {
        return switch (event.getButton()) {
            case MouseEvent.BUTTON1 -> 0;
            case MouseEvent.BUTTON3 -> 1;
            case MouseEvent.BUTTON2 -> 2;
            default -> event.getButton() - 1;
        };
    }

    private static int modifiers(InputEvent event) {
        int modifiers = 0;
        if (event.isShiftDown()) modifiers |= 1;
        if (event.isControlDown()) modifiers |= 2;
        if (event.isAltDown()) modifiers |= 4;
        if (event.isMetaDown()) modifiers |= 8;
        return modifiers;
    }

    /** The GLFW key code for an AWT one; -1 when GLFW has none. */
    static int glfwKey(int awt) {
        if (awt >= KeyEvent.VK_A && awt <= KeyEvent.VK_Z) return awt;
        if (awt >= KeyEvent.VK_0 && awt <= KeyEvent.VK_9) return awt;
        if (awt >= KeyEvent.VK_F1 && awt <= KeyEvent.VK_F12) return 290 + awt - KeyEvent.VK_F1;
        if (awt >= KeyEvent.VK_NUMPAD0 && awt <= KeyEvent.VK_NUMPAD9) return 320 + awt - KeyEvent.VK_NUMPAD0;
        return switch (awt) {
            case KeyEvent.VK_SPACE -> 32;
            case KeyEvent.VK_QUOTE -> 39;
            case KeyEvent.VK_COMMA -> 44;
            case KeyEvent.VK_MINUS -> 45;
            case KeyEvent.VK_PERIOD -> 46;
            case KeyEvent.VK_SLASH -> 47;
            case KeyEvent.VK_SEMICOLON -> 59;
            case KeyEvent.VK_EQUALS -> 61;
            case KeyEvent.VK_OPEN_BRACKET -> 91;
            case KeyEvent.VK_BACK_SLASH -> 92;
            case KeyEvent.VK_CLOSE_BRACKET -> 93;
            case KeyEvent.VK_BACK_QUOTE -> 96;
            case KeyEvent.VK_ESCAPE -> 256;
            case KeyEvent.VK_ENTER -> 257;
            case KeyEvent.VK_TAB -> 258;
            case KeyEvent.VK_BACK_SPACE -> 259;
            case KeyEvent.VK_INSERT -> 260;
            case KeyEvent.VK_DELETE -> 261;
            case KeyEvent.VK_RIGHT -> 262;
            case KeyEvent.VK_LEFT -> 263;
            case KeyEvent.VK_DOWN -> 264;
            case KeyEvent.VK_UP -> 265;
            case KeyEvent.VK_PAGE_UP -> 266;
            case KeyEvent.VK_PAGE_DOWN -> 267;
            case KeyEvent.VK_HOME -> 268;
            case KeyEvent.VK_END -> 269;
            // AWT gives one code for both sides of Shift, Control, Alt and Meta, so each maps to
            // GLFW's left-side code, and GLFW's right-side codes 344 to 347 never occur. Keypad
            // Enter likewise arrives here as 257, not as GLFW's 335.
            case KeyEvent.VK_SHIFT -> 340;
            case KeyEvent.VK_CONTROL -> 341;
            case KeyEvent.VK_ALT -> 342;
            case KeyEvent.VK_META -> 343;
            default -> -1;
        };
    }
}
