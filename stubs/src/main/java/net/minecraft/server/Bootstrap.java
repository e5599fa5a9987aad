// Stand-in for the Minecraft 1.21.1 class net.minecraft.server.Bootstrap: fills the built-in registries once.
package net.minecraft.server;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

public class Bootstrap {
    private static volatile boolean isBootstrapped;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (isBootstrapped) {
            return;
        }
        isBootstrapped = true;
        // Loading each class registers its entries.
        SoundEvents.UI_BUTTON_CLICK.value();
        Items.AIR.asItem();
        CreativeModeTabs.TOOLS_AND_UTILITIES.location();
        WorldPresets.NORMAL.location();
    }
}
