// Stand-in for Minecraft's BlockEntityRenderDispatcher (block entities are not rendered here).
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
