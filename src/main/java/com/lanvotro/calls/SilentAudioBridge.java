package com.lanvotro.calls;

/** A ponte sem voz: usada quando nenhum mod de voz responde. */
public final class SilentAudioBridge implements AudioBridge {
    @Override
    public boolean available() {
        // Always false, so calls are refused and every optional method stays a no-op.
        return false;
    }
}
