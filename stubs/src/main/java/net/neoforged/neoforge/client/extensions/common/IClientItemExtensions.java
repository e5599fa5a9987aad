// Stand-in for NeoForge's IClientItemExtensions: client-only behaviour of an item, such as its custom renderer.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // Returns null here; NeoForge's default returns the game's own block-entity item renderer.
        return null;
    }
}
