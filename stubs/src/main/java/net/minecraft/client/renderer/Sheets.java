// Stand-in for Minecraft's Sheets: the block-atlas render types.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class Sheets {
    private static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    public static RenderType cutoutBlockSheet() {
        return RenderType.entityCutout(BLOCK_ATLAS);
    }

    public static RenderType translucentCullBlockSheet() {
        // Returns the plain entity translucent type here, where the game uses its culling
        // item-entity translucent type.
        return RenderType.entityTranslucent(BLOCK_ATLAS);
    }
}
