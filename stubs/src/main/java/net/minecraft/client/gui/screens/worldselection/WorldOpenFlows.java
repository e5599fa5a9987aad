// Stand-in for Minecraft's WorldOpenFlows: creates a world and joins it; the host's start sets how.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    /** How the host creates a world and joins it; set by the start. */
    @FunctionalInterface
    public interface Opener {
        void createFreshLevel(Minecraft minecraft, String levelName, LevelSettings levelSettings, WorldOptions worldOptions,
                              Function<RegistryAccess, WorldDimensions> dimensionsGetter, Screen lastScreen);
    }

    private static Opener opener = (minecraft, levelName, levelSettings, worldOptions, dimensionsGetter, lastScreen) -> {
        throw new IllegalStateException("No world opener set");
    };

    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static void setOpener(Opener newOpener) {
        opener = newOpener;
    }

    /**
     * Only hands the call to the opener from setOpener, and throws when none is set, unlike
     * Minecraft, which creates and loads the world itself.
     */
    public void createFreshLevel(String levelName, LevelSettings levelSettings, WorldOptions worldOptions,
                                 Function<RegistryAccess, WorldDimensions> dimensionsGetter, Screen lastScreen) {
        opener.createFreshLevel(this.minecraft, levelName, levelSettings, worldOptions, dimensionsGetter, lastScreen);
    }
}
