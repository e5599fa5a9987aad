// Stand-in for Minecraft's TextureTarget: an offscreen RenderTarget of a given size.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(useDepth);
        this.resize(width, height, clearError);
    }
}
