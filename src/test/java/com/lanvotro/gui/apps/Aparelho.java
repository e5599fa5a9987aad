package com.lanvotro.gui.apps;

import com.lanvotro.Jogo;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.AppIds;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.DeviceLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/** Test helper for the app tests: the phone as a player holds it — opened with the item, taps and keys in the phone's own coordinates. */
final class Aparelho {

    private Aparelho() {}

    /** Starts the game, gives the phone, uses it and unlocks the lock screen; returns the open phone screen. */
    static CelularScreen ligar() {
        // When the phone is already on screen, no second phone is given or used, but the unlock
        // step below still runs.
        Minecraft mc = Jogo.abrir();
        if (!(mc.screen instanceof CelularScreen)) {
            Jogo.digitar("/give @s celular:celular");
            Jogo.usarItem();
            if (!Jogo.ate(() -> mc.screen instanceof CelularScreen, 40)) throw new IllegalStateException("the phone did not open");
        }
        CelularScreen tela = (CelularScreen) mc.screen;
        if (tela.isLocked()) {
            // GLFW 257 is Enter, which the lock screen takes as the unlock.
            tela.keyPressed(257, 0, 0);
            if (!Jogo.ate(() -> !tela.isLocked(), 40)) throw new IllegalStateException("the phone did not unlock");
        }
        return tela;
    }

    /** Taps the nav bar's home button when an app is open, then the app's icon on the launcher (press and release over it). */
    static <T> T abrirApp(CelularScreen tela, String id, Class<T> tipo) {
        if (tela.activeAppInstance() != null)
            tocar(tela, 180, (int) chamar(tela, "telaY") + (int) chamar(tela, "telaH") - 10);
        // Compared with iconeSob's answer, so both must number slots in the order of
        // AppIds.LAUNCHER.
        int indice = Arrays.asList(AppIds.LAUNCHER).indexOf(id);
        // Scans every 4 px and taps the first hit. That hit lies near the icon's top-left edge but
        // is still over the icon, which is all the tap needs.
        for (int y = 2; y < 560; y += 4)
            for (int x = 2; x < 360; x += 4)
                if ((int) chamar(tela, "iconeSob", (double) x, (double) y) == indice) {
                    tocar(tela, x, y);
                    // Throws ClassCastException when the app that opened is not of the asked type.
                    return tipo.cast(tela.activeAppInstance());
                }
        throw new IllegalStateException("no icon for " + id);
    }

    /** A tap at phone coordinates (x, y): press and release as the window sends them. */
    static void tocar(CelularScreen tela, double x, double y) {
        // Phone to window coordinates. With offset 100 and scale 1.5, x 20 lands at 130.
        double jx = tela.phoneScreenOffsetX() + x * tela.phoneScale();
        double jy = tela.phoneScreenOffsetY() + y * tela.phoneScale();
        tela.mouseClicked(jx, jy, 0);
        tela.mouseReleased(jx, jy, 0);
        tempoReal(6);
    }

    /** Runs ticks at the game's pace (20 a second): the screen's animations run on the wall clock. */
    static void tempoReal(int ticks) {
        // Each tick is followed by a 50 ms sleep, so 6 ticks take at least 0.3 s of wall time.
        for (int i = 0; i < ticks; i++) {
            Jogo.ticks(1);
            try {
                Thread.sleep(50);
            } catch (InterruptedException falha) {
                // Keeps the interrupt flag. The remaining sleeps then return at once.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The phone's layout as the apps get it (screen and content rectangles). */
    static DeviceLayout medidas(CelularScreen tela) {
        return contexto(tela).layout();
    }

    /** The context the screen hands its apps on input (layout, snapshot, owner). */
    static AppContext contexto(CelularScreen tela) {
        // The cast makes null one argument; a bare null would be taken as the whole varargs array,
        // and argumentos.length would throw.
        return (AppContext) chamar(tela, "contexto", (Object) null);
    }

    /** A field of the app's own screen state, read as it stands (the scene shown, a draft, a selection). */
    static Object estado(Object app, String campo) {
        try {
            // Only fields declared on the runtime class itself are found, not inherited ones.
            Field f = app.getClass().getDeclaredField(campo);
            f.setAccessible(true);
            return f.get(app);
        } catch (ReflectiveOperationException falha) {
            throw new IllegalStateException(falha);
        }
    }

    /** Runs one of the app's own members (its layout maths: where a button or a cell sits), by name. */
    static Object chamar(Object app, String metodo, Object... argumentos) {
        try {
            // The first method with this name and argument count wins, and argument types are not
            // checked. invoke unboxes boxed numbers for primitive parameters.
            for (Method m : app.getClass().getDeclaredMethods()) {
                if (!m.getName().equals(metodo) || m.getParameterCount() != argumentos.length) continue;
                m.setAccessible(true);
                return m.invoke(app, argumentos);
            }
        } catch (ReflectiveOperationException falha) {
            throw new IllegalStateException(falha);
        }
        throw new IllegalStateException("no " + metodo);
    }

    /** The gallery's mosaic cells as the app lays them out: {x, y, side} each, newest photo first. */
    static List<int[]> celulasDaGaleria(CelularScreen tela, GalleryApp app) {
        AppContext ctx = contexto(tela);
        DeviceLayout m = ctx.layout();
        int y = m.screenY + 22;
        Object plano = chamar(app, "montarMosaico", chamar(app, "listar", ctx), m.screenX, m.screenW,
                chamar(app, "tempoTopo", ctx, y));
        List<int[]> caixas = new ArrayList<>();
        // Cells without a photo are dropped, so the list length is the number of photos shown.
        for (Object c : (List<?>) chamar(plano, "celulas"))
            if (chamar(c, "foto") != null) caixas.add(new int[] {(int) chamar(c, "x"), (int) chamar(c, "y"), (int) chamar(c, "lado")});
        return caixas;
    }

    /** A tap on the middle of a gallery cell. */
    static void tocarCelula(CelularScreen tela, int[] c) {
        // For {10, 40, 80}, the tap lands at (50, 80).
        tocar(tela, c[0] + c[2] / 2, c[1] + c[2] / 2);
    }

    /** The toast the phone shows now. */
    static String aviso(CelularScreen tela) {
        // Gives "null" when no toast is set.
        return String.valueOf(estado(tela, "legendaDaFoto"));
    }

    /** Types the text a character at a time, as the window hands them on. */
    static void escrever(CelularScreen tela, String texto) {
        for (char c : texto.toCharArray()) tela.charTyped(c, 0);
    }

    /** Backspace, {@code vezes} times. */
    static void apagar(CelularScreen tela, int vezes) {
        // GLFW 259 is Backspace. No ticks run between presses.
        for (int i = 0; i < vezes; i++) tela.keyPressed(259, 0, 0);
    }

    /** A key press (GLFW code), then the ticks for what it set off. */
    static void tecla(CelularScreen tela, int tecla) {
        tela.keyPressed(tecla, 0, 0);
        tempoReal(6);
    }

    /** Lets the screen's answer and animations settle, then saves the frame as screenshots/{nome}.png under the game directory. */
    static File foto(String nome) {
        tempoReal(6);
        Minecraft mc = Minecraft.getInstance();
        Screenshot.grab(mc.gameDirectory, nome + ".png", mc.getMainRenderTarget(), recado -> { });
        // The same path Screenshot.grab writes a named shot to. The file is not checked to exist.
        return new File(new File(mc.gameDirectory, "screenshots"), nome + ".png");
    }
}
