// Stand-in for Minecraft's DefaultPlayerSkin: the default skins, picked from the player's UUID.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    public static PlayerSkin get(UUID id) {
        int index = Math.floorMod(id.hashCode(), NAMES.length * 2);
        boolean slim = index >= NAMES.length;
        String name = NAMES[index % NAMES.length];
        ResourceLocation texture = ResourceLocation.withDefaultNamespace(
                "textures/entity/player/" + (slim ? "slim/" : "wide/") + name + ".png");
        return new PlayerSkin(texture, null, null, null, slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE, true);
    }
}
