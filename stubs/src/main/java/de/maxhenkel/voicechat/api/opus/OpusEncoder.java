// Stand-in for the Simple Voice Chat API: the Opus encoder (the stand-in's passes PCM through).
package de.maxhenkel.voicechat.api.opus;

public interface OpusEncoder {

    byte[] encode(short[] rawAudio);

    void close();
}
