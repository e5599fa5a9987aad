// Stand-in for Minecraft's MeshData: the vertices a BufferBuilder built.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class MeshData implements AutoCloseable {
    private final VertexFormat.Mode mode;
    private final List<BufferBuilder.Vertex> vertices;

    MeshData(VertexFormat.Mode mode, List<BufferBuilder.Vertex> vertices) {
        this.mode = mode;
        this.vertices = vertices;
    }

    public VertexFormat.Mode mode() {
        return this.mode;
    }

    public List<BufferBuilder.Vertex> vertices() {
        return this.vertices;
    }

    /**
     * Frees nothing here, whereas Minecraft's MeshData releases its native buffers on close.
     */
    @Override
    public void close() {
    }
}
