// Stand-in for Minecraft's SoundInstance: what a sound play asks for.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    ResourceLocation getLocation();

    boolean isLooping();

    float getPitch();

    enum Attenuation {
        NONE,
        LINEAR
    }
}
