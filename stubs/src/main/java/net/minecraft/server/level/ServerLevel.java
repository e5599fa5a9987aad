// Stand-in for the Minecraft 1.21.1 class net.minecraft.server.level.ServerLevel: a dimension's time, weather, players and saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapIndex;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final RandomSource random = RandomSource.create();
    /**
     * Each level keeps its own weather in this stub; in Minecraft other dimensions read the
     * overworld's level data. So the weather command, which sets only the overworld, leaves the
     * other levels here unchanged.
     */
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;
    private boolean raining;
    private boolean thundering;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder, server.registryAccess());
    }

    public DimensionDataStorage getDataStorage() {
        return this.dataStorage;
    }

    @Override
    public List<ServerPlayer> players() {
        return this.players;
    }

    @Override
    public GameRules getGameRules() {
        return this.server.getGameRules();
    }

    public void addNewPlayer(ServerPlayer player) {
        player.setLevel(this);
        if (!this.players.contains(player)) {
            this.players.add(player);
        }
    }

    public void removePlayerImmediately(ServerPlayer player) {
        this.players.remove(player);
    }

    /**
     * Only players are kept in this stub, and any other entity, such as a dropped item, is not
     * stored though true is returned; Minecraft adds the entity to the level.
     */
    public boolean addFreshEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            this.addNewPlayer(player);
        }
        return true;
    }

    /**
     * Only players are ticked here; Minecraft's level tick also runs its other entities, chunks
     * and block ticks.
     */
    public void tick() {
        this.advanceWeatherCycle();
        this.gameTime++;
        if (this.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) {
            this.dayTime++;
        }
        for (ServerPlayer player : this.players) {
            player.tick();
        }
    }

    private void advanceWeatherCycle() {
        if (this.getGameRules().getBoolean(GameRules.RULE_WEATHER_CYCLE)) {
            if (this.clearWeatherTime > 0) {
                this.clearWeatherTime--;
                this.thunderTime = this.thundering ? 0 : 1;
                this.rainTime = this.raining ? 0 : 1;
                this.thundering = false;
                this.raining = false;
            } else {
                if (this.thunderTime > 0) {
                    if (--this.thunderTime == 0) {
                        this.thundering = !this.thundering;
                    }
                } else {
                    this.thunderTime = this.thundering ? 3600 + this.random.nextInt(12000) : 12000 + this.random.nextInt(168000);
                }
                if (this.rainTime > 0) {
                    if (--this.rainTime == 0) {
                        this.raining = !this.raining;
                    }
                } else {
                    this.rainTime = this.raining ? 12000 + this.random.nextInt(12000) : 12000 + this.random.nextInt(168000);
                }
            }
        }
        // The levels move a little each tick toward the weather, as the sky slowly clouds over or clears.
        this.setThunderLevel(this.thunderLevel + (this.thundering ? 0.01F : -0.01F));
        this.setRainLevel(this.rainLevel + (this.raining ? 0.01F : -0.01F));
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = weatherTime;
        this.thunderTime = weatherTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    public MapId getFreeMapId() {
        return this.server.overworld().getDataStorage().computeIfAbsent(MapIndex.factory(), MapIndex.FILE_NAME).getFreeAuxValueForMap();
    }

    public void setMapData(MapId id, MapItemSavedData data) {
        this.server.overworld().getDataStorage().set(id.key(), data);
    }

    public MapItemSavedData getMapData(MapId id) {
        return this.server.overworld().getDataStorage().get(MapItemSavedData.factory(), id.key());
    }

    /** Writes the saved data of this level. */
    public void save() {
        this.dataStorage.save();
    }

    /** Time and weather, as level.dat keeps them. */
    public void writeLevelData(CompoundTag data) {
        data.putLong("Time", this.gameTime);
        data.putLong("DayTime", this.dayTime);
        data.putInt("clearWeatherTime", this.clearWeatherTime);
        data.putInt("rainTime", this.rainTime);
        data.putInt("thunderTime", this.thunderTime);
        data.putBoolean("raining", this.raining);
        data.putBoolean("thundering", this.thundering);
    }

    public void readLevelData(CompoundTag data) {
        this.gameTime = data.getLong("Time");
        this.dayTime = data.contains("DayTime") ? data.getLong("DayTime") : this.gameTime;
        this.clearWeatherTime = data.getInt("clearWeatherTime");
        this.rainTime = data.getInt("rainTime");
        this.thunderTime = data.getInt("thunderTime");
        this.raining = data.getBoolean("raining");
        this.thundering = data.getBoolean("thundering");
        this.rainLevel = this.raining ? 1.0F : 0.0F;
        this.thunderLevel = this.thundering ? 1.0F : 0.0F;
    }
}
