// Stand-in for NeoForge's FMLPaths: the game directory and the folders under it.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDirectory = Paths.get(".").toAbsolutePath().normalize();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Called by the host once it knows --gameDir. */
    public static void setup(Path gameDir) {
        gameDirectory = gameDir.toAbsolutePath().normalize();
    }

    public Path get() {
        return gameDirectory.resolve(relative);
    }
}
