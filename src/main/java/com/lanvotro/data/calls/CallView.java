/*
 * Snapshot of the current call as sent to the phone: voice availability, whether the player is on
 * a call, the call id, state, kind, title, own mute flag and up to 100 participants. The three
 * booleans travel as one flag byte written first, followed by the other fields in declaration
 * order. The participant list reuses CallParticipant's codec for each entry.
 */
package com.lanvotro.data.calls;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Instantâneo da chamada enviado ao celular.
 */
public record CallView(
    boolean voiceAvailable,
    boolean inCall,
    UUID callId,
    String state,
    String kind,
    String title,
    boolean selfMuted,
    List<CallParticipant> participants
) {

    /**
     * Idle snapshot with every flag off, state "idle", kind "none", an empty title and no
     * participants.
     */
    public static final CallView EMPTY = new CallView(
        false, false, new UUID(0L, 0L), "idle", "none", "", false, List.of()
    );

    /**
     * Returns the shared EMPTY when voice is unavailable; otherwise it builds an idle view that
     * differs from EMPTY only in voiceAvailable being true.
     */
    public static CallView ocioso(boolean voiceAvailable) {
        return voiceAvailable
            ? new CallView(true, false, new UUID(0L, 0L), "idle", "none", "", false, List.of())
            : EMPTY;
    }

    /**
     * Bound handed to the list codec for the participants list.
     */
    private static final int TETO_PARTICIPANTES = 100;
    
    /**
     * Bits 0 to 2 of the flag byte; a muted player on a call with voice available gives 1 | 2 | 4
     * = 7.
     */
    private static final int VOZ_DISPONIVEL = 1;
    private static final int NA_LINHA = 1 << 1;
    private static final int EU_MUDO = 1 << 2;

    private byte chaves() {
        int mascara = 0;
        if (voiceAvailable) mascara |= VOZ_DISPONIVEL;
        if (inCall)         mascara |= NA_LINHA;
        if (selfMuted)      mascara |= EU_MUDO;
        return (byte) mascara;
    }

    /**
     * Parameter order follows the codec fields: flag byte first, then id, state, kind, title and
     * participants.
     */
    private static CallView comChaves(byte mascara, UUID callId, String state,
                                       String kind, String title, List<CallParticipant> participants) {
        return new CallView(
            (mascara & VOZ_DISPONIVEL) != 0,
            (mascara & NA_LINHA)       != 0,
            callId, state, kind, title,
            (mascara & EU_MUDO)        != 0,
            participants
        );
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, CallView> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.BYTE, CallView::chaves,
        UUIDUtil.STREAM_CODEC, CallView::callId,
        ByteBufCodecs.stringUtf8(16), CallView::state,
        ByteBufCodecs.stringUtf8(16), CallView::kind,
        ByteBufCodecs.stringUtf8(48), CallView::title,
        CallParticipant.STREAM_CODEC.apply(ByteBufCodecs.list(TETO_PARTICIPANTES)), CallView::participants,
        CallView::comChaves
    );
}
