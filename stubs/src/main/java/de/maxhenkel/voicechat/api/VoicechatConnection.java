// Stand-in for the Simple Voice Chat API: an online player's link to the voice chat server.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {

    /** The player's client has the voice chat. */
    boolean isInstalled();

    /** The player's client is connected to the voice chat server. */
    boolean isConnected();

    /** The player has turned the voice chat off. */
    boolean isDisabled();

    ServerPlayer getPlayer();
}
