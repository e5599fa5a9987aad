// Stand-in for the Minecraft 1.21.1 class net.minecraft.server.players.PlayerList: who is online, their files in <world>/playerdata, and the operators.
package net.minecraft.server.players;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

public class PlayerList {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Operators are held only in memory here, unlike Minecraft, which keeps them in an ops.json
     * file across restarts.
     */
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> ops = new ConcurrentHashMap<>();
    private final Path playerDataFolder;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.playerDataFolder = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
    }

    public ServerPlayer getPlayerForLogin(GameProfile profile) {
        return new ServerPlayer(this.server, this.server.overworld(), profile);
    }

    /** Puts the player in the world: its saved file if it has one, else the world spawn and default game mode. */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        this.server.noteSingleplayerOwner(player.getGameProfile());
        // Always places the player in the overworld, unlike Minecraft, which uses the dimension
        // saved in the player's file.
        ServerLevel level = this.server.overworld();
        CompoundTag saved = this.load(player);
        if (saved == null) {
            player.moveTo(this.server.getSpawnX() + 0.5, this.server.getSpawnY(), this.server.getSpawnZ() + 0.5, 0.0F, 0.0F);
            player.setGameMode(this.server.getDefaultGameType());
        }
        level.addNewPlayer(player);
        this.players.add(player);
        this.playersByUUID.put(player.getUUID(), player);
    }

    public CompoundTag load(ServerPlayer player) {
        Path file = this.playerDataFolder.resolve(player.getUUID() + ".dat");
        if (!Files.exists(file)) {
            return null;
        }
        try {
            CompoundTag tag = NbtIo.readCompressed(file);
            player.load(tag);
            return tag;
        } catch (IOException | RuntimeException error) {
            LOGGER.warn("Failed to load player data for {}", player.getGameProfile().getName(), error);
            return null;
        }
    }

    /**
     * Writes only the player's NBT file, with no backup copy; Minecraft's save also writes the
     * player's stats and advancements.
     */
    protected void save(ServerPlayer player) {
        try {
            Files.createDirectories(this.playerDataFolder);
            Path file = this.playerDataFolder.resolve(player.getUUID() + ".dat");
            Path temporary = this.playerDataFolder.resolve(player.getUUID() + ".dat.tmp");
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), temporary);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            LOGGER.warn("Failed to save player data for {}", player.getGameProfile().getName(), error);
        }
    }

    public void saveAll() {
        for (ServerPlayer player : this.players) {
            this.save(player);
        }
    }

    /** Saves the player and takes it out of the world and the list. */
    public void remove(ServerPlayer player) {
        this.save(player);
        player.serverLevel().removePlayerImmediately(player);
        this.players.remove(player);
        if (this.playersByUUID.get(player.getUUID()) == player) {
            this.playersByUUID.remove(player.getUUID());
        }
    }

    /**
     * Removes each player directly, unlike Minecraft, which disconnects each one with a
     * server-shutdown message.
     */
    public void removeAll() {
        for (ServerPlayer player : this.players) {
            this.remove(player);
        }
    }

    public List<ServerPlayer> getPlayers() {
        return this.players;
    }

    public int getPlayerCount() {
        return this.players.size();
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return this.playersByUUID.get(uuid);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : this.players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        this.server.sendSystemMessage(message);
        for (ServerPlayer player : this.players) {
            player.displayClientMessage(message, overlay);
        }
    }

    public void op(GameProfile profile) {
        this.ops.put(profile.getId(), this.server.getOperatorUserPermissionLevel());
    }

    public void deop(GameProfile profile) {
        this.ops.remove(profile.getId());
    }

    public boolean isOp(GameProfile profile) {
        return this.ops.containsKey(profile.getId());
    }

    /** The operator level of the profile, or 0. */
    public int getOpLevel(GameProfile profile) {
        return this.ops.getOrDefault(profile.getId(), 0);
    }
}
