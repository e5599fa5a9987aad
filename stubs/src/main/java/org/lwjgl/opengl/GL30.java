// Stand-in for LWJGL's GL30: framebuffer blit between the stand-in's image framebuffers.
package org.lwjgl.opengl;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class GL30 {
    /** Copies a rectangle (GL coordinates, y up) of the read framebuffer onto the draw framebuffer. */
    public static void glBlitFramebuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
                                         int dstX1, int dstY1, int mask, int filter) {
        // Only colour is copied here; OpenGL also blits the depth and stencil buffers the mask
        // names.
        if ((mask & GL11.GL_COLOR_BUFFER_BIT) == 0) return;
        RenderTarget from = GlStateManager.readTarget();
        RenderTarget to = GlStateManager.drawTarget();
        if (from == null || to == null || from.image() == null || to.image() == null) return;
        BufferedImage source = from.image();
        if (from == to) source = copy(source);
        Graphics2D g = to.image().createGraphics();
        try {
            g.setComposite(AlphaComposite.Src);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, filter == GL11.GL_LINEAR
                    ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            int sourceHeight = from.image().getHeight();
            int targetHeight = to.image().getHeight();
            g.drawImage(source, dstX0, targetHeight - dstY1, dstX1, targetHeight - dstY0,
                    srcX0, sourceHeight - srcY1, srcX1, sourceHeight - srcY0, null);
        } finally {
            g.dispose();
        }
    }

    private static BufferedImage copy(BufferedImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }
}
