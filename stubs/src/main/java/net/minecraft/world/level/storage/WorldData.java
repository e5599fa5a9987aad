// Stand-in for the Minecraft 1.21.1 interface net.minecraft.world.level.storage.WorldData: what level.dat says about the world.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
