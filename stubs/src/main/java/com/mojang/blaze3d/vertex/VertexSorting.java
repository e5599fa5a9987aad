// Stand-in for Minecraft's VertexSorting: only the named sortings (nothing sorts in the 2D image).
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() { };
}
