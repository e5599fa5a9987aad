// Stand-in for Minecraft's DynamicTexture: a texture over a NativeImage; what is drawn is the last upload().
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.AlphaComposite;
import java.awt.image.BufferedImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private BufferedImage uploaded;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        this.upload();
    }

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
        this.upload();
    }

    /**
     * Copies the current pixels into an ARGB image that the 2D drawing samples, where the game
     * sends them to the GPU; after close() it does nothing.
     */
    public void upload() {
        if (this.pixels == null) return;
        BufferedImage source = this.pixels.image();
        if (this.uploaded == null || this.uploaded.getWidth() != source.getWidth() || this.uploaded.getHeight() != source.getHeight()) {
            this.uploaded = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        }
        Graphics2D g = this.uploaded.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(source, 0, 0, null);
        g.dispose();
    }

    public NativeImage getPixels() {
        return this.pixels;
    }

    @Override
    public BufferedImage pixels() {
        return this.uploaded;
    }

    @Override
    public void close() {
        if (this.pixels != null) {
            this.pixels.close();
            this.pixels = null;
        }
        this.uploaded = null;
    }
}
