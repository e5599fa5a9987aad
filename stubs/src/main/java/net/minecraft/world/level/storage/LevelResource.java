// Stand-in for the Minecraft 1.21.1 class net.minecraft.world.level.storage.LevelResource.
package net.minecraft.world.level.storage;

/**
 * Only three of Minecraft's level resources are defined here.
 */
public class LevelResource {
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
    public static final LevelResource ROOT = new LevelResource(".");
    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    @Override
    public String toString() {
        return "/" + this.id;
    }
}
