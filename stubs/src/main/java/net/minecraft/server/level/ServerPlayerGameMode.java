// Stand-in for the Minecraft 1.21.1 class net.minecraft.server.level.ServerPlayerGameMode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return this.gameModeForPlayer;
    }

    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == this.gameModeForPlayer) {
            return false;
        }
        this.setGameModeForPlayer(gameType);
        return true;
    }

    /**
     * No previous game mode is recorded here, unlike Minecraft, which keeps the former mode on
     * each change.
     */
    void setGameModeForPlayer(GameType gameType) {
        this.gameModeForPlayer = gameType;
        gameType.updatePlayerAbilities(this.player.getAbilities());
    }

    public boolean isCreative() {
        return this.gameModeForPlayer.isCreative();
    }
}
