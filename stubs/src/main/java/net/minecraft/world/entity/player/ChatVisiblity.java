// Stand-in for the Minecraft 1.21.1 enum net.minecraft.world.entity.player.ChatVisiblity.
package net.minecraft.world.entity.player;

public enum ChatVisiblity {
    FULL,
    SYSTEM,
    HIDDEN
}
