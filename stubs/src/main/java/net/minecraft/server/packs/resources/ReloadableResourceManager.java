// Stand-in for Minecraft's ReloadableResourceManager: resources read from the classpath (assets/<ns>/<path>).
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Finds files only on the classpath under root, unlike Minecraft's manager, which reads them from
 * loaded resource packs.
 */
public class ReloadableResourceManager implements ResourceManager {
    private final String root;

    /** {@code root} is "assets" for the client's resources. */
    public ReloadableResourceManager(String root) {
        this.root = root;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        String name = this.root + "/" + location.getNamespace() + "/" + location.getPath();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = ReloadableResourceManager.class.getClassLoader();
        URL url = loader.getResource(name);
        return url == null ? Optional.empty() : Optional.of(new Resource(url.getProtocol(), url::openStream));
    }
}
