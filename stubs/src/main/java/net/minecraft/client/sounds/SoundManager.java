// Stand-in for Minecraft's SoundManager: plays are recorded (nothing is heard); delayed plays start on a later tick.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> playing = new ArrayList<>();
    private final Map<SoundInstance, Integer> delayed = new LinkedHashMap<>();
    private int tickCount;

    public void play(SoundInstance sound) {
        this.played.add(sound);
        if (sound.isLooping()) this.playing.add(sound);
    }

    public void playDelayed(SoundInstance sound, int delay) {
        this.delayed.put(sound, this.tickCount + delay);
    }

    public void stop(SoundInstance sound) {
        this.playing.remove(sound);
        this.delayed.remove(sound);
    }

    public void stop() {
        this.playing.clear();
        this.delayed.clear();
    }

    /**
     * The paused flag is ignored, so delayed plays still start while paused, where the game holds
     * its delay countdown during a pause.
     */
    public void tick(boolean paused) {
        this.tickCount++;
        Iterator<Map.Entry<SoundInstance, Integer>> waiting = this.delayed.entrySet().iterator();
        while (waiting.hasNext()) {
            Map.Entry<SoundInstance, Integer> entry = waiting.next();
            if (entry.getValue() <= this.tickCount) {
                waiting.remove();
                this.play(entry.getKey());
            }
        }
    }

    /** Stand-in: every sound played so far, oldest first. */
    public List<SoundInstance> played() {
        return this.played;
    }
}
