// Stand-in for the Minecraft 1.21.1 class net.minecraft.locale.Language: en_us strings from every assets/<namespace>/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

public abstract class Language {
    private static volatile Language instance;

    /**
     * Loads on first call, where the game's Language loads its default instance when the class
     * initialises.
     */
    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = loadDefault();
                }
                current = instance;
            }
        }
        return current;
    }

    public abstract String getOrDefault(String key, String fallback);

    public String getOrDefault(String key) {
        return this.getOrDefault(key, key);
    }

    private static Language loadDefault() {
        Map<String, String> strings = new HashMap<>();
        // The game's own names for the few vanilla entries this stand-in has; the game's language files are not here.
        strings.put("item.minecraft.air", "Air");
        strings.put("item.minecraft.book", "Book");
        strings.put("item.minecraft.writable_book", "Book and Quill");
        strings.put("item.minecraft.filled_map", "Map");
        strings.put("itemGroup.tools", "Tools & Utilities");
        strings.put("gameMode.survival", "Survival Mode");
        strings.put("gameMode.creative", "Creative Mode");
        strings.put("gameMode.adventure", "Adventure Mode");
        strings.put("gameMode.spectator", "Spectator Mode");
        // Reads en_us.json of every namespace under assets, from folders or jars; the game's
        // default reads only the minecraft namespace file.
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(Paths.get(root.toURI()))) {
                        for (Path namespace : namespaces) {
                            Path file = namespace.resolve("lang/en_us.json");
                            if (Files.isRegularFile(file)) {
                                try (InputStream input = Files.newInputStream(file)) {
                                    readInto(input, strings);
                                }
                            }
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    URLConnection connection = root.openConnection();
                    if (connection instanceof JarURLConnection jarConnection) {
                        JarFile jar = jarConnection.getJarFile();
                        jar.stream().filter(entry -> entry.getName().matches("assets/[^/]+/lang/en_us\\.json")).forEach(entry -> {
                            try (InputStream input = jar.getInputStream(entry)) {
                                readInto(input, strings);
                            } catch (IOException unreadable) {
                                // a broken language file is skipped, as the game does
                            }
                        });
                    }
                }
            }
        } catch (Exception unreadable) {
            // no language files: keys show as themselves
        }
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return strings.getOrDefault(key, fallback);
            }
        };
    }

    private static void readInto(InputStream input, Map<String, String> strings) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            // Values are kept as written; the game rewrites unsupported format specifiers such as
            // %d into %s while loading.
            strings.put(entry.getKey(), entry.getValue().getAsString());
        }
    }
}
