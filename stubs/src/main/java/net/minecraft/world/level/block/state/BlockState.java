// Stand-in for Minecraft's BlockState: a block with its properties (blocks are not simulated here).
package net.minecraft.world.level.block.state;

public class BlockState {
}
