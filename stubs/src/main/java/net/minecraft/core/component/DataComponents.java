// Stand-in for the Minecraft 1.21.1 class net.minecraft.core.component.DataComponents.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.level.saveddata.maps.MapId;

/**
 * These types carry only a name, with no codec or registry entry, unlike the game's registered
 * component types.
 */
public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = DataComponentType.named("minecraft:custom_data");
    public static final DataComponentType<Component> CUSTOM_NAME = DataComponentType.named("minecraft:custom_name");
    public static final DataComponentType<MapId> MAP_ID = DataComponentType.named("minecraft:map_id");
    public static final DataComponentType<WritableBookContent> WRITABLE_BOOK_CONTENT = DataComponentType.named("minecraft:writable_book_content");

    private DataComponents() {
    }
}
