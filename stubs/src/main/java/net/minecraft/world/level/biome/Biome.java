// Stand-in for the Minecraft 1.21.1 class net.minecraft.world.level.biome.Biome.
package net.minecraft.world.level.biome;

public class Biome {
    private final Precipitation precipitation;
    private final float baseTemperature;

    public Biome(Precipitation precipitation, float baseTemperature) {
        this.precipitation = precipitation;
        this.baseTemperature = baseTemperature;
    }

    public boolean hasPrecipitation() {
        return this.precipitation != Precipitation.NONE;
    }

    /**
     * Ignores pos; Minecraft picks SNOW or RAIN by the temperature there.
     */
    public Precipitation getPrecipitationAt(net.minecraft.core.BlockPos pos) {
        return this.precipitation;
    }

    public float getBaseTemperature() {
        return this.baseTemperature;
    }

    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
