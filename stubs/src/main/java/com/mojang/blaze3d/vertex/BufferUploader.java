// Stand-in for Minecraft's BufferUploader: draws built meshes of textured quads.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.List;

/**
 * The quads take the shader texture of unit 0 and land in the bound framebuffer's image, through the
 * projection.
 */
public class BufferUploader {
    /**
     * Minecraft draws the mesh on the GPU with the bound shader, but this stub paints only QUADS
     * meshes into the target's image with Java2D and skips anything else. It uses each vertex's x,
     * y and uv with the shader colour and ignores the vertex colour.
     */
    public static void drawWithShader(MeshData mesh) {
        try (mesh) {
            RenderTarget target = GlStateManager.drawTarget();
            if (target == null || target.image() == null || mesh.mode() != VertexFormat.Mode.QUADS) return;
            int texture = RenderSystem.getShaderTexture(0);
            BufferedImage pixels = GlStateManager.texturePixels(texture);
            if (pixels == null) return;
            AffineTransform toPixels = RenderSystem.projectionToPixels(target.image().getWidth(), target.image().getHeight());
            Graphics2D g = target.image().createGraphics();
            g.setClip(RenderSystem.scissorArea(target.image().getHeight()));
            try {
                List<BufferBuilder.Vertex> vertices = mesh.vertices();
                for (int at = 0; at + 4 <= vertices.size(); at += 4) {
                    Point2D[] corners = new Point2D[4];
                    float[] u = new float[4], v = new float[4];
                    for (int i = 0; i < 4; i++) {
                        BufferBuilder.Vertex vertex = vertices.get(at + i);
                        corners[i] = toPixels.transform(new Point2D.Double(vertex.x, vertex.y), null);
                        u[i] = vertex.u;
                        v[i] = vertex.v;
                    }
                    drawTexturedQuad(g, pixels, GlStateManager.textureBottomUp(texture), false, corners, u, v, RenderSystem.getShaderColor());
                }
            } finally {
                g.dispose();
            }
        }
    }

    /**
     * Stand-in drawing: maps the texture (uv 0..1, v from the top unless {@code bottomUp}) onto the
     * quad with the given corners in pixels, tinted by {@code color} (red, green, blue, alpha),
     * sampled smoothly when {@code blur} or else by nearest texel, within the graphics' current clip.
     */
    public static void drawTexturedQuad(Graphics2D g, BufferedImage texture, boolean bottomUp, boolean blur, Point2D[] corners,
                                        float[] u, float[] v, float[] color) {
        int w = texture.getWidth(), h = texture.getHeight();
        double[] tx = new double[3], ty = new double[3];
        // Only corners 0, 1 and 3 set one affine texture map for the whole quad, so corner 2's uv
        // is ignored, unlike a GPU, which draws the quad as two interpolated triangles.
        int[] pick = {0, 1, 3};
        for (int i = 0; i < 3; i++) {
            tx[i] = u[pick[i]] * w;
            ty[i] = (bottomUp ? 1.0F - v[pick[i]] : v[pick[i]]) * h;
        }
        AffineTransform fromTexture = new AffineTransform(tx[1] - tx[0], ty[1] - ty[0], tx[2] - tx[0], ty[2] - ty[0], tx[0], ty[0]);
        AffineTransform toQuad = new AffineTransform(
                corners[1].getX() - corners[0].getX(), corners[1].getY() - corners[0].getY(),
                corners[3].getX() - corners[0].getX(), corners[3].getY() - corners[0].getY(),
                corners[0].getX(), corners[0].getY());
        try {
            toQuad.concatenate(fromTexture.createInverse());
        } catch (NoninvertibleTransformException flat) {
            return;
        }
        Path2D.Double quad = new Path2D.Double();
        quad.moveTo(corners[0].getX(), corners[0].getY());
        for (int i = 1; i < 4; i++) quad.lineTo(corners[i].getX(), corners[i].getY());
        quad.closePath();
        BufferedImage source = texture;
        if (color[0] != 1.0F || color[1] != 1.0F || color[2] != 1.0F) {
            source = new RescaleOp(new float[]{color[0], color[1], color[2], 1.0F}, new float[4], null).filter(texture, null);
        }
        Graphics2D quadGraphics = (Graphics2D) g.create();
        try {
            quadGraphics.setTransform(new AffineTransform());
            quadGraphics.clip(quad);
            quadGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, blur
                    ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            quadGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0.0F, Math.min(1.0F, color[3]))));
            quadGraphics.drawImage(source, toQuad, null);
        } finally {
            quadGraphics.dispose();
        }
    }
}
