// Stand-in for the Simple Voice Chat API: an event fired on the voice chat server.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public abstract class ServerEvent extends Event {

    private final VoicechatServerApi voicechat;

    protected ServerEvent(VoicechatServerApi voicechat, boolean cancellable) {
        super(cancellable);
        this.voicechat = voicechat;
    }

    public VoicechatServerApi getVoicechat() {
        return voicechat;
    }
}
