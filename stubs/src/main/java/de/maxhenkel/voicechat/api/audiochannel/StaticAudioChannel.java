// Stand-in for the Simple Voice Chat API: a channel whose audio reaches its targets' clients as static sound.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface StaticAudioChannel {

    /** Sends one Opus packet to every target whose voice chat is connected. */
    void send(byte[] opusData);

    void addTarget(VoicechatConnection connection);

    void removeTarget(VoicechatConnection connection);

    void clearTargets();

    void setBypassGroupIsolation(boolean bypass);

    /** The id of a registered volume category. */
    void setCategory(String category);

    /** Closed once the voice chat server that made it has stopped. */
    boolean isClosed();
}
