// Stand-in for the Simple Voice Chat API: the client is about to send a frame of its microphone audio.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

public final class ClientSoundEvent extends ClientEvent {

    public ClientSoundEvent(VoicechatClientApi voicechat, short[] rawAudio) {
        // The rawAudio argument is dropped; the library's event gives it back through getRawAudio.
        super(voicechat, false);
    }
}
