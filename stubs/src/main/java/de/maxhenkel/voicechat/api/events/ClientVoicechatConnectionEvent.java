// Stand-in for the Simple Voice Chat API: the client connected to or disconnected from the voice chat server.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

public final class ClientVoicechatConnectionEvent extends ClientEvent {

    private final boolean connected;

    public ClientVoicechatConnectionEvent(VoicechatClientApi voicechat, boolean connected) {
        super(voicechat, false);
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
