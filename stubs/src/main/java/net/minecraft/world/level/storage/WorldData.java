// Stand-in for the Minecraft 1.21.1 interface net.minecraft.world.level.storage.WorldData: what level.dat says about the world.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;

public interface WorldData {
    String getLevelName();

    GameType getGameType();

    boolean isHardcore();

    Difficulty getDifficulty();

    boolean isAllowCommands();

    GameRules getGameRules();
}
