package com.lanvotro.gui;

/**
 * What the phone shell sees of a mini-app: a stable {@link #id()}, an
 * {@link #indiceDoApp() index} naming its slice of the theme's per-app
 * accents, a {@link #render(AppContext, int, int, float) render} pass, and
 * optional lifecycle and input hooks so the container routes pointer, wheel
 * and keyboard events without an {@code instanceof} forest.
 *
 * <p>Input hooks return {@code true} when they consume the event; the
 * defaults ignore every event.
 */
public interface DeviceApp {

    /** Stable identifier of the app. */
    String id();

    /** Position in the app grid, which indexes the theme's per-app accent table. */
    int indiceDoApp();

    /** Theme-aware dominant color the app tints with. */
    int corDeDestaque(DeviceTheme tema);

    /** Runs when the app is opened. */
    default void onOpen(AppContext contexto) {
    }

    /** Runs when the app is closed. */
    default void onClose() {
    }

    /** Runs once per client tick while open. */
    default void tick() {
    }

    /** Renders the app body. */
    void render(AppContext contexto, int mouseX, int mouseY, float partialTick);

    /** Pointer press. Returns {@code true} when consumed. */
    default boolean mouseClicked(AppContext contexto, double curX, double curY, int botao) {
        // The default returns false, so an app that ignores an input type leaves the event for the
        // container.
        return false;
    }

    /** Pointer drag; {@code arrastoX} and {@code arrastoY} are the drag deltas. */
    default boolean mouseDragged(
            AppContext contexto, double curX, double curY, int botao, double arrastoX, double arrastoY) {
        return false;
    }

    /** Pointer release. */
    default boolean mouseReleased(AppContext contexto, double curX, double curY, int botao) {
        return false;
    }

    /** Scroll wheel; {@code rolaX}/{@code rolaY} are scroll deltas. */
    default boolean mouseScrolled(AppContext contexto, double curX, double curY, double rolaX, double rolaY) {
        return false;
    }

    /** Key press; returns {@code true} to consume. */
    default boolean keyPressed(AppContext contexto, int tecla, int varredura, int mods) {
        return false;
    }

    /** Typed character; returns {@code true} to consume. */
    default boolean charTyped(AppContext contexto, char caractere, int mods) {
        return false;
    }
}
