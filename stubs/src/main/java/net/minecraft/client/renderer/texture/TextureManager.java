// Stand-in for Minecraft's TextureManager: textures by location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Textures load from the resources on first use; one that cannot be loaded draws as the
 * missing-texture checker.
 */
public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Stores the texture without loading it, whereas the game runs its load step first.
     */
    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture previous = this.byPath.put(path, texture);
        if (previous != null && previous != texture) previous.close();
    }

    public ResourceLocation register(String name, DynamicTexture texture) {
        int number = this.prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation path = ResourceLocation.withDefaultNamespace(String.format(java.util.Locale.ROOT, "dynamic/%s_%d", name, number));
        this.register(path, texture);
        return path;
    }

    public AbstractTexture getTexture(ResourceLocation path) {
        AbstractTexture texture = this.byPath.get(path);
        if (texture == null) {
            SimpleTexture loaded = new SimpleTexture(path);
            try {
                loaded.load(this.resourceManager);
                texture = loaded;
            } catch (Exception missing) {
                // Any exception falls back to the checker with no log line, where the game logs
                // I/O failures and crashes on other errors.
                texture = MissingTextureAtlasSprite.getTexture();
            }
            this.byPath.put(path, texture);
        }
        return texture;
    }

    public void release(ResourceLocation path) {
        AbstractTexture texture = this.byPath.remove(path);
        if (texture != null) texture.close();
    }

    @Override
    public void close() {
        this.byPath.values().forEach(AbstractTexture::close);
        this.byPath.clear();
    }
}
