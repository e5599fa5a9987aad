// Stand-in for Minecraft's RenderSystem: the render state the 2D image drawing reads.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;

/**
 * Shader colour, shader texture, projection and scissor are kept for the drawing; the rest of the GPU
 * state is accepted and ignored.
 */
public class RenderSystem {
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] clearColor = {0.0F, 0.0F, 0.0F, 0.0F};
    private static final int[] shaderTextures = new int[12];
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f savedProjectionMatrix = new Matrix4f();
    private static int[] scissor;

    /**
     * Empty here: the stub's drawing always blends source-over, whether or not blending is on,
     * unlike GL.
     */
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    /** Limits drawing to the box (GL window coordinates: x, y from the bottom edge, width, height). */
    public static void enableScissor(int x, int y, int width, int height) {
        scissor = new int[]{x, y, Math.max(0, width), Math.max(0, height)};
    }

    public static void disableScissor() {
        scissor = null;
    }

    /** Stand-in: the scissor box as a rectangle of image rows (top first) of a target this high, or null. */
    public static Rectangle scissorArea(int targetHeight) {
        return scissor == null ? null : new Rectangle(scissor[0], targetHeight - scissor[1] - scissor[3], scissor[2], scissor[3]);
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static float[] getShaderColor() {
        // Returns a copy, where the real method returns the live array, so writing to the result
        // changes nothing here.
        return Arrays.copyOf(shaderColor, 4);
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }

    public static void setShaderTexture(int unit, int texture) {
        shaderTextures[unit] = texture;
    }

    public static int getShaderTexture(int unit) {
        return shaderTextures[unit];
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
    }

    /**
     * Stand-in: the 2D part of the projection as a transform from GUI coordinates to pixels of a
     * target of the given size (z is dropped; GL's y up becomes the image's row order).
     */
    public static AffineTransform projectionToPixels(int width, int height) {
        Matrix4f m = projectionMatrix;
        return new AffineTransform(m.m00() * width / 2.0, -m.m01() * height / 2.0,
                m.m10() * width / 2.0, -m.m11() * height / 2.0,
                (m.m30() + 1.0) * width / 2.0, (1.0 - m.m31()) * height / 2.0);
    }

    public static void backupProjectionMatrix() {
        savedProjectionMatrix = projectionMatrix;
    }

    public static void restoreProjectionMatrix() {
        projectionMatrix = savedProjectionMatrix;
    }

    public static Matrix4fStack getModelViewStack() {
        return modelViewStack;
    }

    public static void applyModelViewMatrix() {
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
        clearColor[0] = red;
        clearColor[1] = green;
        clearColor[2] = blue;
        clearColor[3] = alpha;
    }

    public static float[] getClearColor() {
        return Arrays.copyOf(clearColor, 4);
    }

    /** Clears the bound draw framebuffer's colour (GL_COLOR_BUFFER_BIT) to the clear colour; depth has no buffer here. */
    public static void clear(int mask, boolean checkError) {
        if ((mask & GL11.GL_COLOR_BUFFER_BIT) == 0) return;
        RenderTarget target = GlStateManager.drawTarget();
        if (target == null) return;
        target.fillColor(clearColor);
    }
}
