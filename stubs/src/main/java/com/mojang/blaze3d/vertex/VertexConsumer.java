// Stand-in for Minecraft's VertexConsumer: the vertex chain the renderers write.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f position = pose.transformPosition(x, y, z, new Vector3f());
        return this.addVertex(position.x(), position.y(), position.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return this.addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer setColor(int argb) {
        return this.setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return this.setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer setOverlay(int overlay) {
        return this.setUv1(overlay & 65535, overlay >> 16 & 65535);
    }

    default VertexConsumer setLight(int light) {
        return this.setUv2(light & 65535, light >> 16 & 65535);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.normal().transform(x, y, z, new Vector3f());
        return this.setNormal(normal.x(), normal.y(), normal.z());
    }

    /** Writes the quad's four corners (8 ints each: x, y, z, colour, u, v, light, normal) with the given tint, light and overlay. */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
                             int light, int overlay) {
        // No normal is written here, unlike Minecraft's putBulkData, which sets each vertex's
        // normal from the quad's facing transformed by the pose.
        int[] vertices = quad.getVertices();
        for (int at = 0; at + 8 <= vertices.length; at += 8) {
            this.addVertex(pose, Float.intBitsToFloat(vertices[at]), Float.intBitsToFloat(vertices[at + 1]),
                            Float.intBitsToFloat(vertices[at + 2]))
                    .setColor(red, green, blue, alpha)
                    .setUv(Float.intBitsToFloat(vertices[at + 4]), Float.intBitsToFloat(vertices[at + 5]))
                    .setOverlay(overlay)
                    .setLight(light);
        }
    }
}
