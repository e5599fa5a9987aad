package fab.celular.gui;

/**
 * One "app" running inside the phone GUI. The shell handles the frame, status
 * bar and nav buttons; the active app draws its content and handles input.
 */
public interface DeviceApp {

    /**
     * The id is expected to be one of the AppIds strings so the shell can find its icon.
     */
    String id();

    /** Index into the theme's per-app accent table; an out-of-range index
     * falls back to the theme's generic accent. */
    int indiceDoApp();

    /** Accent color (ARGB) the shell should use while this app is in front. */
    int corDeDestaque(DeviceTheme theme);

    /** Lifecycle hook on open. */
    default void onOpen(AppContext contexto) {}

    /** Lifecycle hook on close. */
    default void onClose() {}

    /** Per-tick logic if any. */
    default void tick() {}

    /** Renders the app's content with the current mouse position;
     *  {@code fracao} is the partial tick. */
    void render(AppContext contexto, int mouseX, int mouseY, float fracao);

    // ───── Input ─────

    /** Returns {@code true} if the click was consumed by the app. */
    default boolean mouseClicked(AppContext contexto, double curX, double curY, int botao) {
        // All input defaults return false, so an app that ignores input lets the shell handle
        // every event.
        return false;
    }

    default boolean mouseDragged(AppContext contexto, double curX, double curY, int botao, double arrastoX, double arrastoY) {
        return false;
    }

    default boolean mouseReleased(AppContext contexto, double curX, double curY, int botao) {
        return false;
    }

    default boolean mouseScrolled(AppContext contexto, double curX, double curY, double scrollX, double scrollY) {
        return false;
    }

    default boolean keyPressed(AppContext contexto, int keyCode, int scanCode, int mods) {
        return false;
    }

    default boolean charTyped(AppContext contexto, char ch, int mods) {
        return false;
    }
}
