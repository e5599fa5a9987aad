// Stand-in for Minecraft's GlStateManager: framebuffer binding over the stand-in's image framebuffers.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class GlStateManager {
    private static final Map<Integer, RenderTarget> FRAMEBUFFERS = new HashMap<>();
    private static final Map<Integer, Supplier<BufferedImage>> TEXTURES = new HashMap<>();
    private static final Map<Integer, Boolean> BOTTOM_UP = new HashMap<>();
    private static int nextFramebuffer = 1;
    private static int nextTexture = 1;
    static int readFramebuffer;
    static int drawFramebuffer;
    /** The default framebuffer (id 0): the window, which shows the main render target. */
    private static Supplier<RenderTarget> window = () -> null;

    public static void _glBindFramebuffer(int target, int framebuffer) {
        if (target == 36160 || target == 36008) readFramebuffer = framebuffer;
        if (target == 36160 || target == 36009) drawFramebuffer = framebuffer;
    }

    /**
     * Takes the target and maps the new id to it, unlike Minecraft's glGenFramebuffers, which
     * takes no argument and asks GL for a name.
     */
    public static int glGenFramebuffers(RenderTarget target) {
        int id = nextFramebuffer++;
        FRAMEBUFFERS.put(id, target);
        return id;
    }

    public static void _glDeleteFramebuffers(int framebuffer) {
        FRAMEBUFFERS.remove(framebuffer);
        if (readFramebuffer == framebuffer) readFramebuffer = 0;
        if (drawFramebuffer == framebuffer) drawFramebuffer = 0;
    }

    public static void setWindowFramebuffer(Supplier<RenderTarget> shown) {
        window = shown;
    }

    /** The framebuffer behind an id; 0 (and an unknown id) is the window. */
    public static RenderTarget framebuffer(int id) {
        RenderTarget target = FRAMEBUFFERS.get(id);
        return target != null ? target : window.get();
    }

    public static int drawFramebufferId() {
        return drawFramebuffer;
    }

    public static int readFramebufferId() {
        return readFramebuffer;
    }

    public static RenderTarget drawTarget() {
        return framebuffer(drawFramebuffer);
    }

    public static RenderTarget readTarget() {
        return framebuffer(readFramebuffer);
    }

    /**
     * Minecraft's _genTexture takes no argument; here the id is tied to a pixel supplier and a row
     * order.
     */
    public static int _genTexture(Supplier<BufferedImage> pixels, boolean bottomUp) {
        int id = nextTexture++;
        TEXTURES.put(id, pixels);
        BOTTOM_UP.put(id, bottomUp);
        return id;
    }

    public static void _deleteTexture(int texture) {
        TEXTURES.remove(texture);
        BOTTOM_UP.remove(texture);
    }

    public static BufferedImage texturePixels(int texture) {
        Supplier<BufferedImage> pixels = TEXTURES.get(texture);
        return pixels == null ? null : pixels.get();
    }

    /** Framebuffer colour textures are stored bottom row first, as on the GPU. */
    public static boolean textureBottomUp(int texture) {
        return BOTTOM_UP.getOrDefault(texture, false);
    }
}
