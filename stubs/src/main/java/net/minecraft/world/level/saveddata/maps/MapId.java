// Stand-in for the Minecraft 1.21.1 record net.minecraft.world.level.saveddata.maps.MapId.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
    public String key() {
        return "map_" + this.id;
    }
}
