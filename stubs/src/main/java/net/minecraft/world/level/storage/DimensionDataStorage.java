// Stand-in for the Minecraft 1.21.1 class net.minecraft.world.level.storage.DimensionDataStorage: SavedData by name, in <folder>/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.mojang.logging.LogUtils;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

public class DimensionDataStorage {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    public Path getDataFile(String name) {
        return this.dataFolder.resolve(name + ".dat");
    }

    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = this.get(factory, name);
        if (data != null) {
            return data;
        }
        T fresh = factory.constructor().get();
        this.set(name, fresh);
        return fresh;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = this.cache.get(name);
        if (cached == null && !this.cache.containsKey(name)) {
            cached = this.readSavedData(factory, name);
            this.cache.put(name, cached);
        }
        return (T) cached;
    }

    private <T extends SavedData> T readSavedData(SavedData.Factory<T> factory, String name) {
        Path file = this.getDataFile(name);
        if (!Files.exists(file)) {
            return null;
        }
        try {
            // Reads the tag as stored; Minecraft's storage first upgrades it from its DataVersion
            // with the data fixer.
            CompoundTag root = NbtIo.readCompressed(file);
            return factory.deserializer().apply(root.getCompound("data"), this.registries);
        } catch (IOException | RuntimeException error) {
            LOGGER.error("Error loading saved data: {}", name, error);
            return null;
        }
    }

    public synchronized void set(String name, SavedData data) {
        this.cache.put(name, data);
    }

    /** Writes every dirty SavedData back to its file. */
    public synchronized void save() {
        this.cache.forEach((name, data) -> {
            if (data != null) {
                data.save(this.getDataFile(name).toFile(), this.registries);
            }
        });
    }
}
