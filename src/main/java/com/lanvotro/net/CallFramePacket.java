package com.lanvotro.net;

import java.util.Base64;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** One video frame flowing between the two phones of an active call. */
public record CallFramePacket(UUID ownerId, UUID callId, String pixels) implements CustomPacketPayload, Packets.DoDono
{
    /**
     * Kept equal to the QUADRO codec cap, so a frame the codec decodes also passes the length
     * check in quadroAceitavel.
     */
    public static final int FRAME_MAX_LEN = 30_000;

    /** The largest camera frame, in pixels per side. */
    public static final int QUADRO_LADO_MAX = 256;

    private static final String PREFIXO_PNG = "PNG:";

    /** The signature (the first eight bytes) every PNG opens with. */
    private static final byte[] ASSINATURA_PNG = {
            (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    /** The first 32 base64 characters decode to 24 bytes: the PNG signature,
     *  the IHDR length and tag, and the width and height. */
    private static final int CABECALHO_B64 = 32;

    public static final Type<CallFramePacket> TYPE = Packets.canal("linha_quadro");
    public static final StreamCodec<RegistryFriendlyByteBuf, CallFramePacket> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, CallFramePacket::ownerId, UUIDUtil.STREAM_CODEC, CallFramePacket::callId, Packets.QUADRO,
                    CallFramePacket::pixels, CallFramePacket::new);

    /**
     * 32 base64 characters carry 32 * 6 / 8 = 24 bytes, so CABECALHO_B64 and this value must
     * change together.
     */
    private static final int CABECALHO_BYTES = 24;

    /**
     * A null frame becomes empty so the codec can always encode it; an empty frame counts as
     * acceptable.
     */
    public CallFramePacket { if (pixels == null) pixels = ""; }

    /** True when a camera frame may be relayed: empty, or within
     *  {@link #FRAME_MAX_LEN} and either a palette line or a PNG within
     *  {@link #QUADRO_LADO_MAX}. */
    public static boolean quadroAceitavel(String quadro)
    {
        if (quadro == null || quadro.isEmpty()) return true;
        if (quadro.length() > FRAME_MAX_LEN) return false;
        return quadro.startsWith(PREFIXO_PNG)
                ? soBase64(quadro, PREFIXO_PNG.length()) && pngCabe(quadro, QUADRO_LADO_MAX)
                : soPaleta(quadro);
    }

    /**
     * True when {@code quadro} is a PNG (with or without the {@code PNG:} tag)
     * whose IHDR declares a width and height inside {@code 1..ladoMax}. It
     * decodes only the first 32 characters.
     */
    public static boolean pngCabe(String quadro, int ladoMax)
    {
        if (quadro == null) return false;

        // Skips the optional tag.
        int inicio = quadro.startsWith(PREFIXO_PNG) ? PREFIXO_PNG.length() : 0;
        // The whole header must be present before decoding; a shorter string could not hold a
        // width and height.
        if (quadro.length() - inicio < CABECALHO_B64) return false;

        byte[] cabecalho;
        try
        {
            cabecalho = Base64.getDecoder().decode(quadro.substring(inicio, inicio + CABECALHO_B64));
        }

        // Not base64 at all: reject the frame.
        catch (IllegalArgumentException base64Torto) { return false; }

        // A header ending in '=' padding decodes to fewer than 24 bytes, and it is rejected here
        // before the fixed offsets are read.
        if (cabecalho.length < CABECALHO_BYTES) return false;

        for (int i = 0; i < ASSINATURA_PNG.length; i++) if (cabecalho[i] != ASSINATURA_PNG[i]) return false;

        // Skip the 4-byte length and go straight to the "IHDR" tag.
        if (cabecalho[12] != 'I' || cabecalho[13] != 'H' || cabecalho[14] != 'D' || cabecalho[15] != 'R') return false;

        // Width and height are big-endian 32-bit ints.
        int largura = inteiroGrande(cabecalho, 16);
        int altura = inteiroGrande(cabecalho, 20);
        // A declared width with its top bit set reads as a negative int, so the > 0 test also
        // rejects widths of 2^31 and above.
        return largura > 0 && largura <= ladoMax && altura > 0 && altura <= ladoMax;
    }

    /**
     * Each byte is masked with 0xFF to stop sign extension; for example bytes 00 00 01 00 give
     * 256.
     */
    private static int inteiroGrande(byte[] dados, int em)
    {
        return ((dados[em] & 0xFF) << 24) | ((dados[em + 1] & 0xFF) << 16) | ((dados[em + 2] & 0xFF) << 8) | (dados[em + 3] & 0xFF);
    }

    private static boolean soBase64(String valor, int inicio)
    {
        // An empty body is not valid base64 here.
        if (inicio >= valor.length()) return false;
        for (int i = inicio; i < valor.length(); i++)
        {
            char c = valor.charAt(i);
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/' || c == '=';
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Only digits, lowercase a-f and '.' are allowed; uppercase hex is rejected.
     */
    private static boolean soPaleta(String valor)
    {
        for (int i = 0; i < valor.length(); i++)
        {
            char c = valor.charAt(i);
            boolean ok = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || c == '.';
            if (!ok) return false;
        }
        return true;
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
