// Stand-in for Minecraft's ToastComponent: the game's own toast queue (none are drawn here).
package net.minecraft.client.gui.components.toasts;

public class ToastComponent {
    /**
     * This does nothing; Minecraft's clears shown and queued toasts.
     */
    public void clear() {
    }
}
