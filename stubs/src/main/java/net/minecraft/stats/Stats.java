// Stand-in for the Minecraft 1.21.1 class net.minecraft.stats.Stats: the stat types and custom stats the project reads.
package net.minecraft.stats;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class Stats {
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>("custom");
    public static final StatType<Item> ITEM_USED = new StatType<>("used");
    public static final ResourceLocation PLAY_TIME = makeCustomStat("play_time");
    public static final ResourceLocation DEATHS = makeCustomStat("deaths");
    public static final ResourceLocation JUMP = makeCustomStat("jump");
    public static final ResourceLocation DAMAGE_DEALT = makeCustomStat("damage_dealt");
    public static final ResourceLocation WALK_ONE_CM = makeCustomStat("walk_one_cm");
    public static final ResourceLocation SPRINT_ONE_CM = makeCustomStat("sprint_one_cm");
    public static final ResourceLocation CROUCH_ONE_CM = makeCustomStat("crouch_one_cm");
    public static final ResourceLocation SWIM_ONE_CM = makeCustomStat("swim_one_cm");
    public static final ResourceLocation AVIATE_ONE_CM = makeCustomStat("aviate_one_cm");

    private Stats() {
    }

    /** The stat a name from {@link Stat#getName()} stands for, or null. */
    public static Stat<?> byName(String name) {
        int colon = name.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String value = name.substring(colon + 1);
        int dot = value.indexOf('.');
        ResourceLocation id = dot < 0 ? null : ResourceLocation.tryParse(value.substring(0, dot) + ":" + value.substring(dot + 1));
        if (id == null) {
            return null;
        }
        return switch (name.substring(0, colon)) {
            case "minecraft.custom" -> CUSTOM.get(id);
            case "minecraft.used" -> {
                Item item = BuiltInRegistries.ITEM.get(id);
                yield item == null ? null : ITEM_USED.get(item);
            }
            default -> null;
        };
    }

    /**
     * Takes no formatter and records the stat only in CUSTOM's cache, unlike Minecraft, which also
     * registers it in the custom stat registry.
     */
    private static ResourceLocation makeCustomStat(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        CUSTOM.get(id);
        return id;
    }
}
