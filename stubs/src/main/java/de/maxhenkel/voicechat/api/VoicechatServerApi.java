// Stand-in for the Simple Voice Chat API: the server side of the voice chat.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {

    /** A channel whose audio goes to its targets' clients, wherever they stand. */
    StaticAudioChannel createStaticAudioChannel(UUID channelId);

    /** The voice connection of an online player, or {@code null} when the player is not on the server. */
    VoicechatConnection getConnectionOf(UUID player);

    void registerVolumeCategory(VolumeCategory category);

    void unregisterVolumeCategory(VolumeCategory category);
}
