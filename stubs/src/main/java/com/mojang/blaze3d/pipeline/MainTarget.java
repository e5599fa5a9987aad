// Stand-in for Minecraft's MainTarget: the render target the game draws each frame into.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(true);
        this.resize(width, height, false);
    }
}
