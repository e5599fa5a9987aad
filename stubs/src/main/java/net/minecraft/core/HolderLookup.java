// Stand-in for the Minecraft 1.21.1 interface net.minecraft.core.HolderLookup.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
