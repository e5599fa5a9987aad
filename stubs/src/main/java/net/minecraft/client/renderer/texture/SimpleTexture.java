// Stand-in for Minecraft's SimpleTexture: a PNG loaded from the resources (assets/<ns>/<path>).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;
    private BufferedImage image;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }

    /**
     * Keeps the decoded pixels in memory and never reads the texture's .mcmeta blur and clamp
     * settings, which the game applies.
     */
    public void load(ResourceManager resourceManager) throws IOException {
        Resource resource = resourceManager.getResource(this.location)
                .orElseThrow(() -> new IOException("Missing resource " + this.location));
        try (InputStream input = resource.open(); NativeImage loaded = NativeImage.read(input)) {
            this.image = NativeImage.fromImage(loaded.image()).image();
        }
    }

    @Override
    public BufferedImage pixels() {
        return this.image;
    }
}
