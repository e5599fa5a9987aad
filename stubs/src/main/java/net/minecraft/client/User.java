// Stand-in for Minecraft's User: the signed-in player (offline here).
package net.minecraft.client;

import java.util.UUID;

public class User {
    public User(String name, UUID uuid) {
    }
}
