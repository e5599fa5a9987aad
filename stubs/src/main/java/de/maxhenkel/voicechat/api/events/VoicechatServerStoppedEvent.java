// Stand-in for the Simple Voice Chat API: the voice chat server has stopped; its channels are closed.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public final class VoicechatServerStoppedEvent extends ServerEvent {

    public VoicechatServerStoppedEvent(VoicechatServerApi voicechat) {
        super(voicechat, false);
    }
}
