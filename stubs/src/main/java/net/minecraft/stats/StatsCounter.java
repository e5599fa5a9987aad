// Stand-in for the Minecraft 1.21.1 class net.minecraft.stats.StatsCounter.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public class StatsCounter {
    protected final Map<Stat<?>, Integer> stats = new ConcurrentHashMap<>();

    public void increment(Player player, Stat<?> stat, int amount) {
        this.setValue(player, stat, (int) Math.min((long) this.getValue(stat) + amount, Integer.MAX_VALUE));
    }

    public void setValue(Player player, Stat<?> stat, int value) {
        this.stats.put(stat, value);
    }

    public int getValue(Stat<?> stat) {
        return this.stats.getOrDefault(stat, 0);
    }

    /** Every stat with its value, as the statistics screen lists them. */
    public Map<Stat<?>, Integer> getValues() {
        return Map.copyOf(this.stats);
    }
}
