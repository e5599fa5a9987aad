// Stand-in for Minecraft's User: the signed-in player's name and id (offline here).
package net.minecraft.client;

import java.util.UUID;

public class User {
    private final String name;
    private final UUID uuid;

    public User(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() {
        return this.name;
    }

    public UUID getProfileId() {
        return this.uuid;
    }
}
