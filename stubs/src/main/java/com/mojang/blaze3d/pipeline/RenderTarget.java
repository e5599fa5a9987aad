// Stand-in for Minecraft's RenderTarget: a framebuffer whose colour buffer is a BufferedImage.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};
    private BufferedImage color;

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean clearError) {
        this.destroyBuffers();
        this.createBuffers(width, height, clearError);
    }

    public void createBuffers(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
        this.viewWidth = width;
        this.viewHeight = height;
        this.color = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        this.frameBufferId = GlStateManager.glGenFramebuffers(this);
        this.colorTextureId = GlStateManager._genTexture(() -> this.color, true);
        this.clear(clearError);
    }

    public void destroyBuffers() {
        if (this.frameBufferId > -1) {
            GlStateManager._glDeleteFramebuffers(this.frameBufferId);
            this.frameBufferId = -1;
        }
        if (this.colorTextureId > -1) {
            GlStateManager._deleteTexture(this.colorTextureId);
            this.colorTextureId = -1;
        }
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        this.clearChannels[0] = red;
        this.clearChannels[1] = green;
        this.clearChannels[2] = blue;
        this.clearChannels[3] = alpha;
    }

    /**
     * clearError is ignored here, and the target stays bound afterwards; Minecraft's clear also
     * clears depth when useDepth is set, then unbinds.
     */
    public void clear(boolean clearError) {
        this.bindWrite(true);
        this.fillColor(this.clearChannels);
    }

    /** Fills the colour buffer with red, green, blue, alpha in 0..1. */
    public void fillColor(float[] channels) {
        if (this.color != null) {
            int argb = channel(channels[3]) << 24 | channel(channels[0]) << 16
                    | channel(channels[1]) << 8 | channel(channels[2]);
            Arrays.fill(((DataBufferInt) this.color.getRaster().getDataBuffer()).getData(), argb);
        }
    }

    private static int channel(float value) {
        return Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
    }

    /**
     * setViewport is ignored here, unlike Minecraft, which also sets the viewport to the target's
     * size when it is true.
     */
    public void bindWrite(boolean setViewport) {
        GlStateManager._glBindFramebuffer(36160, this.frameBufferId);
    }

    public void unbindWrite() {
        GlStateManager._glBindFramebuffer(36160, 0);
    }

    public int getColorTextureId() {
        return this.colorTextureId;
    }

    /** The colour buffer, top row first (stand-in access for the 2D drawing). */
    public BufferedImage image() {
        return this.color;
    }
}
