// Stand-in for the Minecraft 1.21.1 enum net.minecraft.util.datafix.DataFixTypes (no data fixer runs here: files are read as written).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_MAP_DATA,
    SAVED_DATA_MAP_INDEX,
    SAVED_DATA_RANDOM_SEQUENCES
}
