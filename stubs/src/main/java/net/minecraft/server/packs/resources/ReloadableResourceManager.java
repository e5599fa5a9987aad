// Stand-in for Minecraft's ReloadableResourceManager: the client's resources, read from the classpath
// (assets/<namespace>/<path>), and the listeners run on each reload.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ReloadableResourceManager implements ResourceManager, AutoCloseable {
    private final String root;
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    /** {@code root} is "assets" for the client's resources, "data" for the server's. */
    public ReloadableResourceManager(String root) {
        this.root = root;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        String name = this.root + "/" + location.getNamespace() + "/" + location.getPath();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = ReloadableResourceManager.class.getClassLoader();
        URL url = loader.getResource(name);
        if (url == null) return Optional.empty();
        return Optional.of(new Resource(url.getProtocol(), () -> open(url)));
    }

    private static InputStream open(URL url) throws IOException {
        return url.openStream();
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        this.listeners.add(listener);
    }

    /** Runs every registered listener that takes the resource manager. */
    public void reload() {
        for (PreparableReloadListener listener : List.copyOf(this.listeners)) {
            if (listener instanceof ResourceManagerReloadListener simple) simple.onResourceManagerReload(this);
        }
    }

    @Override
    public void close() {
    }
}
