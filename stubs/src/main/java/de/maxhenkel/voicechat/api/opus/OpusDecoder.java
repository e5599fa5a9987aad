// Stand-in for the Simple Voice Chat API: the Opus decoder (the stand-in's passes PCM through).
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {

    short[] decode(byte[] opusData);
}
