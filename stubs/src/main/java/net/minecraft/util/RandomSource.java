// Stand-in for the Minecraft 1.21.1 interface net.minecraft.util.RandomSource.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        return create(System.nanoTime());
    }

    /**
     * Backed by java.util.Random with only nextInt and setSeed, unlike Minecraft, which returns
     * its own LegacyRandomSource.
     */
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public void setSeed(long newSeed) {
                random.setSeed(newSeed);
            }
        };
    }

    int nextInt(int bound);

    void setSeed(long seed);
}
