// Stand-in for the Minecraft 1.21.1 class net.minecraft.stats.StatType.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named by a plain string, unlike Minecraft's StatType, which is tied to a registry.
 */
public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> map = new ConcurrentHashMap<>();

    public StatType(String name) {
        this.name = name;
    }

    public Stat<T> get(T value) {
        return this.map.computeIfAbsent(value, key -> new Stat<>(this, key));
    }

    public String getName() {
        return this.name;
    }
}
