// Stand-in for the Minecraft 1.21.1 class net.minecraft.stats.ServerStatsCounter.
package net.minecraft.stats;

/**
 * Unlike Minecraft's, this counter is never saved to or read from a stats file.
 */
public class ServerStatsCounter extends StatsCounter {
}
