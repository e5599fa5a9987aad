// Stand-in for Minecraft's BufferBuilder: records vertices (position, uv, colour) for a mesh.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final List<Vertex> vertices = new ArrayList<>();
    private Vertex current;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        this.current = new Vertex(x, y, z);
        this.vertices.add(this.current);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        this.current.color = (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | (blue & 255);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        this.current.u = u;
        this.current.v = v;
        return this;
    }

    /**
     * Overlay, light and normal values are dropped by this stub, whereas Minecraft's BufferBuilder
     * writes them into the vertex whenever its format holds those elements.
     */
    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    public MeshData buildOrThrow() {
        if (this.vertices.isEmpty()) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(this.mode, List.copyOf(this.vertices));
    }

    public static final class Vertex {
        public final float x;
        public final float y;
        public final float z;
        public float u;
        public float v;
        public int color = 0xFFFFFFFF;

        Vertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
