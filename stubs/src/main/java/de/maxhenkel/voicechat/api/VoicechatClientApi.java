// Stand-in for the Simple Voice Chat API: the client side of the voice chat.
package de.maxhenkel.voicechat.api;

public interface VoicechatClientApi extends VoicechatApi {

    boolean isDisconnected();

    boolean isMuted();

    boolean isDisabled();

    boolean isPushToTalkKeyPressed();
}
