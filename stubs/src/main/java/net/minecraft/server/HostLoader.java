// Stand-in host piece (Minecraft has no such class): the mod loader the stand-in game runs as, NeoForge or
// Forge (-Dhost.loader=neoforge|forge, default neoforge), and the hooks the game calls into it.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public interface HostLoader {

    /** One [[mods]] entry of a mods.toml. */
    record ModInfo(String modId, String version) {
    }

    /** The loader chosen for this process. */
    static HostLoader get() {
        return Holder.INSTANCE;
    }

    final class Holder {
        private static final HostLoader INSTANCE = create(System.getProperty("host.loader", "neoforge"));

        private Holder() {}

        private static HostLoader create(String name) {
            return switch (name.toLowerCase(java.util.Locale.ROOT)) {
                case "neoforge" -> new net.neoforged.fml.ModLoader();
                case "forge" -> new net.minecraftforge.fml.ModLoader();
                default -> throw new IllegalArgumentException("Unknown -Dhost.loader=" + name + " (neoforge or forge)");
            };
        }
    }

    String name();

    /**
     * A real install has one loader. The stand-in holds both, so a start runs its main again inside a
     * class loader that leaves out the other loader's packages (net.minecraftforge under NeoForge,
     * net.neoforged under Forge): code that probes for them finds them missing. Answers false when
     * already inside it, and the caller goes on with its start; else runs the main there and answers true.
     */
    static boolean relaunchWithOneLoader(String mainClass, String[] args) throws Exception {
        ClassLoader current = HostLoader.class.getClassLoader();
        if (ONE_LOADER.equals(current.getName())) return false;
        boolean forge = "forge".equalsIgnoreCase(System.getProperty("host.loader", "neoforge"));
        String hidden = forge ? "net.neoforged." : "net.minecraftforge.";
        List<java.net.URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) urls.add(Paths.get(entry).toUri().toURL());
        }
        ClassLoader oneLoader = new java.net.URLClassLoader(ONE_LOADER, urls.toArray(new java.net.URL[0]), ClassLoader.getPlatformClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith(hidden)) throw new ClassNotFoundException(name + " (that loader is not installed)");
                return super.loadClass(name, resolve);
            }
        };
        Thread.currentThread().setContextClassLoader(oneLoader);
        try {
            Class.forName(mainClass, true, oneLoader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException failure) {
            if (failure.getCause() instanceof Exception exception) throw exception;
            throw (Error) failure.getCause();
        }
        return true;
    }

    /** The name of the class loader a start runs in. */
    String ONE_LOADER = "host-one-loader";

    /** Finds and constructs the mods, then posts the registration and setup events in this loader's order. */
    void loadMods(boolean client, Path gameDirectory);

    void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher);

    void serverTickPost(MinecraftServer server);

    void playerLoggedIn(ServerPlayer player);

    void playerLoggedOut(ServerPlayer player);

    void serverStopping(MinecraftServer server);

    void clientTickPost();

    /** The world has been drawn: the AFTER_LEVEL stage. */
    void renderLevelStage();

    /** Draws the HUD: the game's hotbar layer, and the mods' layers in their place. */
    void renderHud(GuiGraphics guiGraphics, DeltaTracker deltaTracker, LayeredDraw.Layer hotbar);

    void clientLoggingIn(LocalPlayer player);

    void clientLoggingOut(LocalPlayer player);

    /** The key mappings the mods registered. */
    List<KeyMapping> modKeyMappings();

    /** A creative tab's contents, as the game builds them: the tab's own items (when it is registered), then what the mods add through the loader's event. */
    List<ItemStack> creativeTabContents(ResourceKey<CreativeModeTab> tab);

    /** The tab's own items, when the tab is in the registry. */
    static List<ItemStack> ownTabItems(ResourceKey<CreativeModeTab> tabKey) {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(tabKey.location());
        if (tab == null) return new ArrayList<>();
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true));
        return new ArrayList<>(tab.getDisplayItems());
    }

    // ---- what both loaders share: reading mods.toml and finding the annotated classes ----

    /** The [[mods]] entries of the given mods.toml resource (the first copy on the class path). */
    static List<ModInfo> readModsToml(String resource) {
        List<ModInfo> mods = new ArrayList<>();
        ClassLoader classLoader = HostLoader.class.getClassLoader();
        try (InputStream in = classLoader.getResourceAsStream(resource)) {
            if (in == null) return mods;
            Map<String, String> current = null;
            for (String raw : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                String line = raw.strip();
                if (line.startsWith("[")) {
                    if (current != null) mods.add(toModInfo(current));
                    current = line.equals("[[mods]]") ? new LinkedHashMap<>() : null;
                    continue;
                }
                int equals = line.indexOf('=');
                if (current == null || equals < 0 || line.startsWith("#")) continue;
                String value = line.substring(equals + 1).strip();
                if (value.startsWith("\"") && value.lastIndexOf('"') > 0) value = value.substring(1, value.lastIndexOf('"'));
                current.put(line.substring(0, equals).strip(), value);
            }
            if (current != null) mods.add(toModInfo(current));
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read " + resource, failure);
        }
        return mods;
    }

    private static ModInfo toModInfo(Map<String, String> values) {
        String id = values.get("modId");
        return new ModInfo(id, values.getOrDefault("version", "0.0.0"));
    }

    /**
     * The classes annotated with {@code annotation}, by name: looked for in every class path directory
     * (following a manifest-only jar's Class-Path) and in every class path root holding {@code tomlResource}.
     */
    static List<Class<?>> findAnnotatedClasses(Class<? extends Annotation> annotation, String tomlResource) {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) addRoot(Paths.get(entry).toAbsolutePath().normalize(), roots, true);
        }
        try {
            Enumeration<URL> tomls = HostLoader.class.getClassLoader().getResources(tomlResource);
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                String text = url.toString();
                if (text.startsWith("jar:file:")) {
                    roots.add(Paths.get(URI.create(text.substring(4, text.indexOf("!/")))));
                } else if (text.startsWith("file:")) {
                    Path root = Paths.get(url.toURI());
                    for (int i = tomlResource.split("/").length; i > 0; i--) root = root.getParent();
                    roots.add(root);
                }
            }
        } catch (IOException | java.net.URISyntaxException failure) {
            throw new IllegalStateException("Cannot look for " + tomlResource, failure);
        }
        byte[] mark = annotation.descriptorString().getBytes(StandardCharsets.UTF_8);
        Set<String> names = new TreeSet<>();
        for (Path root : roots) scanRoot(root, tomlResource, mark, names);
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            try {
                Class<?> type = Class.forName(name, false, HostLoader.class.getClassLoader());
                if (type.isAnnotationPresent(annotation)) classes.add(type);
            } catch (ClassNotFoundException | LinkageError failure) {
                throw new IllegalStateException("Cannot load mod class " + name, failure);
            }
        }
        return classes;
    }

    private static void addRoot(Path entry, Set<Path> roots, boolean followManifest) {
        if (Files.isDirectory(entry)) {
            roots.add(entry);
            return;
        }
        if (!followManifest || !Files.isRegularFile(entry)) return;
        try (JarFile jar = new JarFile(entry.toFile())) {
            Manifest manifest = jar.getManifest();
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            if (classPath == null) return;
            URI base = entry.getParent().toUri();
            for (String more : classPath.trim().split("\\s+")) {
                if (!more.isEmpty()) addRoot(Paths.get(base.resolve(more)).toAbsolutePath().normalize(), roots, false);
            }
        } catch (IOException | RuntimeException ignored) {
            // not a jar we can read: nothing to follow
        }
    }

    private static void scanRoot(Path root, String tomlResource, byte[] mark, Set<String> names) {
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                        if (contains(Files.readAllBytes(file), mark)) {
                            names.add(className(root.relativize(file).toString().replace(File.separatorChar, '/')));
                        }
                    }
                }
            } else if (Files.isRegularFile(root)) {
                try (JarFile jar = new JarFile(root.toFile())) {
                    if (jar.getEntry(tomlResource) == null) return;
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        if (!entry.getName().endsWith(".class")) continue;
                        try (InputStream in = jar.getInputStream(entry)) {
                            if (contains(in.readAllBytes(), mark)) names.add(className(entry.getName()));
                        }
                    }
                }
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot scan " + root, failure);
        }
    }

    private static String className(String classFile) {
        return classFile.substring(0, classFile.length() - ".class".length()).replace('/', '.');
    }

    private static boolean contains(byte[] bytes, byte[] mark) {
        outer:
        for (int i = 0; i <= bytes.length - mark.length; i++) {
            for (int j = 0; j < mark.length; j++) {
                if (bytes[i + j] != mark[j]) continue outer;
            }
            return true;
        }
        return false;
    }
}
