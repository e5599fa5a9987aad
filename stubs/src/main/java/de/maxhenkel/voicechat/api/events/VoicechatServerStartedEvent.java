// Stand-in for the Simple Voice Chat API: the voice chat server is up; its API comes with the event.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public final class VoicechatServerStartedEvent extends ServerEvent {

    public VoicechatServerStartedEvent(VoicechatServerApi voicechat) {
        super(voicechat, false);
    }
}
