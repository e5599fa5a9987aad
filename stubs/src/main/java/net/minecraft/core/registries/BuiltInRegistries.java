// Stand-in for the Minecraft 1.21.1 class net.minecraft.core.registries.BuiltInRegistries.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new MappedRegistry<>(Registries.CREATIVE_MODE_TAB);
    public static final Registry<SoundEvent> SOUND_EVENT = new MappedRegistry<>(Registries.SOUND_EVENT);
    /** A data-driven registry in the game; fixed here, as there are no data packs. */
    public static final Registry<WorldPreset> WORLD_PRESET = new MappedRegistry<>(Registries.WORLD_PRESET);

    /** Every built-in registry, in the order the game fills them. */
    public static final List<Registry<?>> REGISTRIES = List.of(SOUND_EVENT, ITEM, CREATIVE_MODE_TAB, WORLD_PRESET);

    private BuiltInRegistries() {
    }

    /** The built-in registries, as the registry access a world is made with. */
    public static RegistryAccess asRegistryAccess() {
        return RegistryAccess.of(REGISTRIES);
    }
}
