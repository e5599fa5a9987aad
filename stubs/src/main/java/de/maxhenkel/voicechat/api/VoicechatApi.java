// Stand-in for the Simple Voice Chat API: what both sides of the voice chat offer.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

public interface VoicechatApi {

    /** A new encoder; the stand-in's passes the PCM through as plain bytes. */
    OpusEncoder createEncoder();

    /** A new decoder; the stand-in's reads back what {@link #createEncoder()}'s encoder wrote. */
    OpusDecoder createDecoder();

    VolumeCategory.Builder volumeCategoryBuilder();
}
