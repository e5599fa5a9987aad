// Stand-in for the Minecraft 1.21.1 class net.minecraft.world.level.levelgen.presets.WorldPresets.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class WorldPresets {
    public static final ResourceKey<WorldPreset> NORMAL = register("normal", new WorldPreset(false));
    public static final ResourceKey<WorldPreset> FLAT = register("flat", new WorldPreset(true));

    private WorldPresets() {
    }

    /**
     * Registers each preset at class load into a built-in registry; Minecraft only makes the key
     * and fills a data-driven registry.
     */
    private static ResourceKey<WorldPreset> register(String name, WorldPreset preset) {
        ResourceKey<WorldPreset> key = ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.withDefaultNamespace(name));
        BuiltInRegistries.WORLD_PRESET.register(key, preset);
        return key;
    }
}
