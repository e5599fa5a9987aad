// Stand-in for Minecraft's AbstractTexture: a texture with an id whose pixels the 2D drawing samples.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public abstract class AbstractTexture implements AutoCloseable {
    protected boolean blur;
    protected boolean mipmap;

    /** Blur samples the texture smoothly when it is scaled; otherwise the nearest texel is taken. */
    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public boolean blurred() {
        return this.blur;
    }

    /** Stand-in: the uploaded pixels (ARGB), or null when nothing was uploaded. */
    public abstract BufferedImage pixels();

    @Override
    public void close() {
    }
}
