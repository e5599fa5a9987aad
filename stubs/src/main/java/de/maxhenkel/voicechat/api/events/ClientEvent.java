// Stand-in for the Simple Voice Chat API: an event fired on a voice chat client.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

public abstract class ClientEvent extends Event {

    private final VoicechatClientApi voicechat;

    protected ClientEvent(VoicechatClientApi voicechat, boolean cancellable) {
        super(cancellable);
        this.voicechat = voicechat;
    }

    public VoicechatClientApi getVoicechat() {
        return voicechat;
    }
}
