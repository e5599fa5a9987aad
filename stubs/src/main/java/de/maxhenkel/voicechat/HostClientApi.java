// Stand-in for the Simple Voice Chat API (its host, the mod): the voice chat client's API, one for this process.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Connected while at least one player's client in this process is connected ({@link Voicechat#clientConnected}). */
final class HostClientApi extends HostApi implements VoicechatClientApi {

    final Set<UUID> players = ConcurrentHashMap.newKeySet();

    @Override
    public boolean isDisconnected() {
        return players.isEmpty();
    }

    @Override
    public boolean isMuted() {
        // No microphone exists, so there is nothing to mute.
        return false;
    }

    @Override
    public boolean isDisabled() {
        // Always false; the mod's client can report being disabled.
        return false;
    }

    @Override
    public boolean isPushToTalkKeyPressed() {
        // No push-to-talk key exists.
        return false;
    }
}
