// Stand-in for Minecraft's PlayerInfo: a player on the server's list, with the skin the client shows.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;
    private final boolean enforcesSecureChat;

    public PlayerInfo(GameProfile profile, boolean enforcesSecureChat) {
        this.profile = profile;
        this.enforcesSecureChat = enforcesSecureChat;
    }

    public GameProfile getProfile() {
        return this.profile;
    }

    public PlayerSkin getSkin() {
        // Always the UUID's default skin here, not the profile's own.
        return DefaultPlayerSkin.get(this.profile.getId());
    }
}
