// Stand-in for the Minecraft 1.21.1 interface net.minecraft.WorldVersion.
package net.minecraft;

public interface WorldVersion {
    String getName();
}
