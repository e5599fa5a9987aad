// Stand-in for the Minecraft 1.21.1 class net.minecraft.world.level.levelgen.WorldOptions.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    private final long seed;

    /**
     * Both flags are ignored, unlike Minecraft, which keeps them.
     */
    public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
        this.seed = seed;
    }

    public long seed() {
        return this.seed;
    }
}
