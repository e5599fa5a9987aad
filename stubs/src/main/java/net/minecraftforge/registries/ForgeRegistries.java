// Stand-in for Forge's ForgeRegistries: the game registries mods register into.
package net.minecraftforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

public final class ForgeRegistries {
    /**
     * Forge also has BLOCKS and other registries.
     */
    public static final IForgeRegistry<Item> ITEMS = () -> Registries.ITEM;

    private ForgeRegistries() {}
}
