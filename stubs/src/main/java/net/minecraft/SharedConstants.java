// Stand-in for the Minecraft 1.21.1 class net.minecraft.SharedConstants.
package net.minecraft;

public class SharedConstants {
    public static final String VERSION_STRING = "1.21.1";
    public static final int WORLD_VERSION = 3955;
    /**
     * Only a name; the game's also carries ids.
     */
    private static final WorldVersion CURRENT_VERSION = new WorldVersion() {
        @Override
        public String getName() {
            return VERSION_STRING;
        }
    };

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT_VERSION;
    }
}
