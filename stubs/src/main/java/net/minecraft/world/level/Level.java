// Stand-in for the Minecraft 1.21.1 class net.minecraft.world.level.Level: time, weather and players, usable on both sides.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    private static final Holder<Biome> PLAINS = new Holder.Reference<>(Biomes.PLAINS, new Biome(Biome.Precipitation.RAIN, 0.8F));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final GameRules gameRules = new GameRules();
    protected long gameTime;
    protected long dayTime;
    protected float rainLevel;
    protected float thunderLevel;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    public abstract List<? extends Player> players();

    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : this.players()) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public GameRules getGameRules() {
        return this.gameRules;
    }

    public long getGameTime() {
        return this.gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public long getDayTime() {
        return this.dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public int getMoonPhase() {
        return (int) (this.dayTime / 24000L % 8L + 8L) % 8;
    }

    /**
     * partialTick is ignored here; Minecraft's Level blends the previous and current rain level by
     * it.
     */
    public float getRainLevel(float partialTick) {
        return this.rainLevel;
    }

    public void setRainLevel(float rainLevel) {
        this.rainLevel = Math.max(0.0F, Math.min(rainLevel, 1.0F));
    }

    public float getThunderLevel(float partialTick) {
        return this.thunderLevel * this.getRainLevel(partialTick);
    }

    public void setThunderLevel(float thunderLevel) {
        this.thunderLevel = Math.max(0.0F, Math.min(thunderLevel, 1.0F));
    }

    public boolean isRaining() {
        return this.getRainLevel(1.0F) > 0.2F;
    }

    /**
     * No dimension check here; Minecraft's Level reports thunder only where the dimension has sky
     * light and no ceiling.
     */
    public boolean isThundering() {
        return this.getThunderLevel(1.0F) > 0.9F;
    }

    /**
     * Every position gives this one plains biome, whereas Minecraft's Level looks up the biome
     * stored there.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        return PLAINS;
    }

    /** Plays a sound for this side only; the world here makes no sound of its own. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }
}
