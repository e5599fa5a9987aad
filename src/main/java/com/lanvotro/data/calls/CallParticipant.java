/*
 * Describes one visible member of a call and carries it over the network. The six booleans are
 * packed into one byte by chaves and unpacked by comChaves. The codec writes the id, a name of at
 * most 32 chars, a number of at most 16 chars and that byte, then rebuilds the record from them in
 * the same order.
 */
package com.lanvotro.data.calls;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Um membro visível da chamada.
 */
public record CallParticipant(
    UUID playerId,
    String name,
    String number,
    boolean accepted,
    boolean muted,
    boolean online,
    boolean speaking,
    boolean videoOn,
    boolean hasVoice
) {

    /**
     * Each flag owns one bit, and bits 0 to 5 are used, so the mask always fits a byte; for
     * example accepted and online alone give 1 | 4 = 5.
     */
    private static final int ATENDEU = 1;
    private static final int MUDO = 1 << 1;
    private static final int CONECTADO = 1 << 2;
    private static final int FALANDO = 1 << 3;
    private static final int CAMERA = 1 << 4;
    private static final int TEM_CANAL = 1 << 5;

    /**
     * Builds the flag byte from the six booleans; it is the reverse of comChaves.
     */
    private byte chaves() {
        int mascara = 0;
        if (accepted) mascara |= ATENDEU;
        if (muted) mascara |= MUDO;
        if (online) mascara |= CONECTADO;
        if (speaking) mascara |= FALANDO;
        if (videoOn) mascara |= CAMERA;
        if (hasVoice) mascara |= TEM_CANAL;
        return (byte) mascara;
    }

    /**
     * Argument order must match the composite codec fields: id, name, number, then the flag byte.
     */
    private static CallParticipant comChaves(UUID playerId, String name, String number, byte mascara) {
        return new CallParticipant(
            playerId, name, number,
            (mascara & ATENDEU) != 0,
            (mascara & MUDO)     != 0,
            (mascara & CONECTADO) != 0,
            (mascara & FALANDO)   != 0,
            (mascara & CAMERA)      != 0,
            (mascara & TEM_CANAL)   != 0
        );
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, CallParticipant> STREAM_CODEC = StreamCodec.composite(
        UUIDUtil.STREAM_CODEC, CallParticipant::playerId,
        ByteBufCodecs.stringUtf8(32), CallParticipant::name,
        ByteBufCodecs.stringUtf8(16), CallParticipant::number,
        ByteBufCodecs.BYTE, CallParticipant::chaves,
        CallParticipant::comChaves
    );
}
