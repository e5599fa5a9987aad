// Stand-in for the Minecraft 1.21.1 class net.minecraft.SharedConstants.
package net.minecraft;

public class SharedConstants {
    public static final String VERSION_STRING = "1.21.1";
    public static final int WORLD_VERSION = 3955;
    public static final int TICKS_PER_SECOND = 20;
    private static final WorldVersion CURRENT_VERSION = new WorldVersion() {
        @Override
        public String getName() {
            return VERSION_STRING;
        }

        @Override
        public int getDataVersion() {
            return WORLD_VERSION;
        }
    };

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT_VERSION;
    }
}
