// Stand-in for the Minecraft 1.21.1 record net.minecraft.world.level.WorldDataConfiguration (no data packs here).
package net.minecraft.world.level;

public record WorldDataConfiguration() {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();
}
