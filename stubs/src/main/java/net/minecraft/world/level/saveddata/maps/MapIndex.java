// Stand-in for the Minecraft 1.21.1 class net.minecraft.world.level.saveddata.maps.MapIndex: the last map id given out ("idcounts").
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

public class MapIndex extends SavedData {
    public static final String FILE_NAME = "idcounts";
    private int lastMapId = -1;

    public static SavedData.Factory<MapIndex> factory() {
        return new SavedData.Factory<>(MapIndex::new, MapIndex::load, DataFixTypes.SAVED_DATA_MAP_INDEX);
    }

    public static MapIndex load(CompoundTag tag, HolderLookup.Provider registries) {
        MapIndex index = new MapIndex();
        index.lastMapId = tag.contains("map", CompoundTag.TAG_ANY_NUMERIC) ? tag.getInt("map") : -1;
        return index;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("map", this.lastMapId);
        return tag;
    }

    public MapId getFreeAuxValueForMap() {
        this.lastMapId++;
        this.setDirty();
        return new MapId(this.lastMapId);
    }
}
