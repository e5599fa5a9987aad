// Stand-in for the Simple Voice Chat API: the client received decoded audio from the voice chat server.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

import java.util.UUID;

public abstract class ClientReceiveSoundEvent extends ClientEvent {

    private final UUID id;
    private final short[] rawAudio;

    protected ClientReceiveSoundEvent(VoicechatClientApi voicechat, UUID id, short[] rawAudio) {
        super(voicechat, false);
        this.id = id;
        this.rawAudio = rawAudio;
    }

    /** The id of the channel the audio came through. */
    public UUID getId() {
        return id;
    }

    /** 16-bit PCM, 48 kHz mono. */
    public short[] getRawAudio() {
        return rawAudio;
    }

    /** Audio of a static channel: heard the same wherever the listener stands. */
    public static final class StaticSound extends ClientReceiveSoundEvent {

        public StaticSound(VoicechatClientApi voicechat, UUID id, short[] rawAudio) {
            super(voicechat, id, rawAudio);
        }
    }
}
