package com.lanvotro.gui;

import java.io.File;
import java.lang.reflect.Method;

import com.lanvotro.Jogo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/** Test helper: the phone opened with the item, and taps and keys on it as the window hands them over. */
final class TelaDoCelular {

    private TelaDoCelular() {}

    /** Starts the game, gives the phone once, uses it and returns the open phone screen. */
    static CelularScreen abrir() {
        Minecraft mc = Jogo.abrir();
        // Reuses a phone that is already open instead of using the item again.
        if (mc.screen instanceof CelularScreen aberta) return aberta;
        // A phone is given only when the main hand is empty, so repeated opens reuse the one
        // already held.
        if (mc.player.getMainHandItem().isEmpty()) Jogo.digitar("/give @s celular:celular");
        Jogo.usarItem();
        if (!Jogo.ate(() -> mc.screen instanceof CelularScreen, 40)) throw new IllegalStateException("The phone did not open");
        Jogo.ticks(2);
        return (CelularScreen) mc.screen;
    }

    /** A tap (press and release) at the phone's own 360x540 coordinates, then a tick. */
    static void tocar(CelularScreen tela, double x, double y) {
        // Phone point to GUI coordinates: offset plus point times scale. At scale 1.5 and offset
        // 100, x 180 becomes 370.
        double gx = tela.phoneScreenOffsetX() + x * tela.phoneScale();
        double gy = tela.phoneScreenOffsetY() + y * tela.phoneScale();
        // Button 0 is the left button. Press and release land on the same point, so the tap is not
        // a drag.
        tela.mouseClicked(gx, gy, 0);
        tela.mouseReleased(gx, gy, 0);
        Jogo.ticks(1);
    }

    /** A drag with the left button from one point to another (phone coordinates), in eight moves, then a tick. */
    static void arrastar(CelularScreen tela, double x0, double y0, double x1, double y1) {
        double escala = tela.phoneScale(), ox = tela.phoneScreenOffsetX(), oy = tela.phoneScreenOffsetY();
        tela.mouseClicked(ox + x0 * escala, oy + y0 * escala, 0);
        for (int i = 1; i <= 8; i++) {
            // Point i of 8 along the line. The last two arguments are each step's distance in GUI
            // units.
            tela.mouseDragged(ox + (x0 + (x1 - x0) * i / 8) * escala, oy + (y0 + (y1 - y0) * i / 8) * escala, 0,
                    (x1 - x0) / 8 * escala, (y1 - y0) / 8 * escala);
        }
        tela.mouseReleased(ox + x1 * escala, oy + y1 * escala, 0);
        Jogo.ticks(1);
    }

    /** A key press (GLFW code), then a tick. */
    static void tecla(CelularScreen tela, int codigo) {
        tela.keyPressed(codigo, 0, 0);
        Jogo.ticks(1);
    }

    /** Types the text as the window does: for each character the key's press (GLFW code), then the character; then a tick. */
    static void escrever(CelularScreen tela, String texto) {
        for (char c : texto.toCharArray()) {
            // Only letters, digits and space get a key press. Their GLFW codes equal the
            // upper-case ASCII values, so the upper-cased char is the code; other characters
            // arrive only through charTyped.
            if (Character.isLetterOrDigit(c) || c == ' ') tela.keyPressed(Character.toUpperCase(c), 0, 0);
            tela.charTyped(c, 0);
        }
        Jogo.ticks(1);
    }

    /** Renders a frame and saves it as screenshots/{nome}.png under the game directory. */
    static File foto(String nome) {
        Minecraft mc = Minecraft.getInstance();
        try {
            Thread.sleep(400);                                     // the screen's animations run on the clock
        } catch (InterruptedException parou) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
        Jogo.ticks(1);
        // grab writes under gameDirectory/screenshots, and its message is ignored.
        Screenshot.grab(mc.gameDirectory, nome + ".png", mc.getMainRenderTarget(), recado -> { });
        return new File(new File(mc.gameDirectory, "screenshots"), nome + ".png");
    }

    /** Calls a private member of the screen or an app (geometry, hit tests) by name. */
    static Object chamar(Object alvo, String metodo, Object... argumentos) {
        // Walks up the superclasses and takes the first method matching name and argument count,
        // not argument types.
        for (Class<?> c = alvo.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(metodo) || m.getParameterCount() != argumentos.length) continue;
                try {
                    m.setAccessible(true);
                    // Static methods are invoked with no receiver.
                    return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : alvo, argumentos);
                } catch (ReflectiveOperationException falha) {
                    throw new IllegalStateException(falha);
                }
            }
        }
        throw new IllegalArgumentException("No " + metodo + " in " + alvo.getClass());
    }

    /** Reads a private field of the screen or an app. */
    static Object campo(Object alvo, String nome) {
        for (Class<?> c = alvo.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(nome);
                f.setAccessible(true);
                return f.get(alvo);
            } catch (NoSuchFieldException proxima) {
                // look in the superclass
            } catch (IllegalAccessException falha) {
                throw new IllegalStateException(falha);
            }
        }
        throw new IllegalArgumentException("No " + nome + " in " + alvo.getClass());
    }

    /** Taps the launcher icon of {@code app} (grid or dock), found with the screen's own hit test. */
    static void tocarIcone(CelularScreen tela, int app) {
        int x0 = 999, y0 = 999, x1 = -1, y1 = -1;
        // Tests every second phone point, 180 × 270 = 48,600 hit tests, and keeps the bounding box
        // of the icon's hits.
        for (int y = 0; y < 540; y += 2)
            for (int x = 0; x < 360; x += 2)
                if ((int) chamar(tela, "iconeSob", (double) x, (double) y) == app) {
                    x0 = Math.min(x0, x); y0 = Math.min(y0, y); x1 = Math.max(x1, x); y1 = Math.max(y1, y);
                }
        // x1 is still -1 when no point hit the icon.
        if (x1 < 0) throw new IllegalArgumentException("No icon for app " + app);
        tocar(tela, (x0 + x1) / 2.0, (y0 + y1) / 2.0);
    }
}
