// Stand-in for Minecraft's AbstractSoundInstance: the fields of a sound play.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation location;
    protected final RandomSource random;
    protected float pitch = 1.0F;
    protected boolean looping;

    /**
     * The sound source is dropped here, while the game keeps it for getSource().
     */
    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.location = location;
        this.random = random;
    }

    @Override
    public ResourceLocation getLocation() {
        return this.location;
    }

    @Override
    public boolean isLooping() {
        return this.looping;
    }

    @Override
    public float getPitch() {
        return this.pitch;
    }

    @Override
    public String toString() {
        return "SoundInstance[" + this.location + "]";
    }
}
