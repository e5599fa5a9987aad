// Stand-in for the Minecraft 1.21.1 class net.minecraft.world.level.saveddata.maps.MapItemSavedData: a 128x128 map's colours.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * No banners, frames or decorations are kept, loaded or saved, unlike Minecraft's map data.
 */
public class MapItemSavedData extends SavedData {
    public static final int SIZE = 128;
    public final int centerX;
    public final int centerZ;
    public final ResourceKey<Level> dimension;
    private final boolean trackingPosition;
    private final boolean unlimitedTracking;
    public final byte scale;
    public final boolean locked;
    public byte[] colors = new byte[SIZE * SIZE];

    private MapItemSavedData(int centerX, int centerZ, byte scale, boolean trackingPosition, boolean unlimitedTracking, boolean locked, ResourceKey<Level> dimension) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.trackingPosition = trackingPosition;
        this.unlimitedTracking = unlimitedTracking;
        this.locked = locked;
        this.dimension = dimension;
    }

    public static SavedData.Factory<MapItemSavedData> factory() {
        return new SavedData.Factory<>(() -> {
            throw new IllegalStateException("Should never create an empty map saved data");
        }, MapItemSavedData::load, DataFixTypes.SAVED_DATA_MAP_DATA);
    }

    /** A fresh map whose centre is the grid cell (of 128 << scale blocks) holding x, z. */
    public static MapItemSavedData createFresh(double x, double z, byte scale, boolean trackingPosition, boolean unlimitedTracking, ResourceKey<Level> dimension) {
        int cell = SIZE * (1 << scale);
        int centerX = Math.floorDiv((int) Math.floor(x) + 64, cell) * cell + cell / 2 - 64;
        int centerZ = Math.floorDiv((int) Math.floor(z) + 64, cell) * cell + cell / 2 - 64;
        return new MapItemSavedData(centerX, centerZ, scale, trackingPosition, unlimitedTracking, false, dimension);
    }

    public MapItemSavedData locked() {
        MapItemSavedData copy = new MapItemSavedData(this.centerX, this.centerZ, this.scale, this.trackingPosition, this.unlimitedTracking, true, this.dimension);
        copy.colors = this.colors.clone();
        copy.setDirty();
        return copy;
    }

    public void setColor(int x, int z, byte color) {
        this.colors[x + z * SIZE] = color;
        this.setDirty();
    }

    public static MapItemSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ResourceLocation dimensionId = ResourceLocation.tryParse(tag.getString("dimension"));
        // An unparseable dimension falls back to the overworld here, where Minecraft's loader
        // throws IllegalArgumentException.
        ResourceKey<Level> dimension = dimensionId == null ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, dimensionId);
        MapItemSavedData data = new MapItemSavedData(tag.getInt("xCenter"), tag.getInt("zCenter"), (byte) Math.max(0, Math.min(tag.getByte("scale"), 4)),
                !tag.contains("trackingPosition", CompoundTag.TAG_BYTE) || tag.getBoolean("trackingPosition"), tag.getBoolean("unlimitedTracking"), tag.getBoolean("locked"), dimension);
        byte[] colors = tag.getByteArray("colors");
        if (colors.length == SIZE * SIZE) {
            data.colors = colors;
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString("dimension", this.dimension.location().toString());
        tag.putInt("xCenter", this.centerX);
        tag.putInt("zCenter", this.centerZ);
        tag.putByte("scale", this.scale);
        tag.putByteArray("colors", this.colors);
        tag.putBoolean("trackingPosition", this.trackingPosition);
        tag.putBoolean("unlimitedTracking", this.unlimitedTracking);
        tag.putBoolean("locked", this.locked);
        return tag;
    }
}
