// Stand-in for the Minecraft 1.21.1 interface net.minecraft.core.RegistryAccess.
package net.minecraft.core;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = of(List.of());

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    static RegistryAccess of(List<Registry<?>> registries) {
        return new RegistryAccess() {
            @SuppressWarnings("unchecked")
            @Override
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                for (Registry<?> registry : registries) {
                    // Compared by identity, so an equal but separate key finds nothing; the game
                    // looks registries up in a map.
                    if (registry.key() == key) {
                        return Optional.of((Registry<E>) registry);
                    }
                }
                return Optional.empty();
            }
        };
    }
}
