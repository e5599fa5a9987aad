// Stand-in for the Simple Voice Chat API: one packet of a player's microphone audio, as the server gets it.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket {

    byte[] getOpusEncodedData();
}
