// Stand-in for the Minecraft 1.21.1 class net.minecraft.world.level.levelgen.presets.WorldPreset.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    private final boolean flat;

    /**
     * Holds only a flat flag, not Minecraft's dimension map.
     */
    public WorldPreset(boolean flat) {
        this.flat = flat;
    }

    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions(this.flat);
    }
}
