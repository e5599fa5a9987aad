// Stand-in for the Minecraft 1.21.1 enum net.minecraft.core.Direction.
package net.minecraft.core;

public enum Direction {
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST
}
