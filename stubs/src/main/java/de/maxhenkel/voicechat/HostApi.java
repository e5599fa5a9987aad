// Stand-in for the Simple Voice Chat API (its host, the mod): the part of the host's API both sides share (codec, volume categories).
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VolumeCategory;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

/**
 * No Opus library exists here: the encoder writes each 16-bit sample as two bytes, high byte first,
 * and the decoder reads them back, so what a client receives is exactly the PCM that was sent.
 */
class HostApi implements VoicechatApi {

    @Override
    public OpusEncoder createEncoder() {
        return new PassThroughEncoder();
    }

    @Override
    public OpusDecoder createDecoder() {
        return new PassThroughDecoder();
    }

    @Override
    public VolumeCategory.Builder volumeCategoryBuilder() {
        return new CategoryBuilder();
    }

    private static final class PassThroughEncoder implements OpusEncoder {
        private volatile boolean closed;

        @Override
        public byte[] encode(short[] rawAudio) {
            if (closed) throw new IllegalStateException("encoder is closed");
            byte[] data = new byte[rawAudio.length * 2];
            for (int i = 0; i < rawAudio.length; i++) {
                data[2 * i] = (byte) (rawAudio[i] >> 8);
                data[2 * i + 1] = (byte) rawAudio[i];
            }
            return data;
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    private static final class PassThroughDecoder implements OpusDecoder {

        @Override
        public short[] decode(byte[] opusData) {
            if (opusData == null) return new short[0];
            short[] rawAudio = new short[opusData.length / 2];
            for (int i = 0; i < rawAudio.length; i++) {
                rawAudio[i] = (short) ((opusData[2 * i] << 8) | (opusData[2 * i + 1] & 0xFF));
            }
            return rawAudio;
        }
    }

    private record Category(String getId, String getName, String getDescription) implements VolumeCategory {
    }

    private static final class CategoryBuilder implements VolumeCategory.Builder {
        private String id;
        private String name;
        private String description;

        @Override
        public VolumeCategory.Builder setId(String id) {
            this.id = id;
            return this;
        }

        @Override
        public VolumeCategory.Builder setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public VolumeCategory.Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        @Override
        public VolumeCategory build() {
            if (id == null || name == null) throw new IllegalStateException("a volume category needs an id and a name");
            return new Category(id, name, description);
        }
    }
}
