// Stand-in for the Minecraft 1.21.1 class net.minecraft.network.chat.CommonComponents.
package net.minecraft.network.chat;

/**
 * Only EMPTY here; Minecraft's class holds many more shared components.
 */
public class CommonComponents {
    public static final Component EMPTY = Component.empty();
}
