// Stand-in for the Minecraft 1.21.1 record net.minecraft.world.level.levelgen.WorldDimensions: here only whether the overworld is flat.
package net.minecraft.world.level.levelgen;

public record WorldDimensions(boolean flat) {
}
