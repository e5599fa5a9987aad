// Stand-in for Minecraft's BakedQuad: four vertices (8 ints each).
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

public class BakedQuad {
    protected final int[] vertices;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, boolean shade) {
        // Tint, direction and shade are dropped here; Minecraft keeps them.
        this.vertices = vertices;
    }

    public int[] getVertices() {
        return this.vertices;
    }
}
