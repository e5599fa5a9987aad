package fab.celular.net;

import java.util.Base64;
import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** A call's camera frame, both ways (compressed PNG {@code "PNG:"+Base64} or palette). */
public record CallFramePacket(UUID ownerId, UUID callId, String pixels) implements class_8710, Packets.DoDono {
    /**
     * Also caps the QUADRO codec in Packets, so a longer frame fails while decoding before
     * quadroAceitavel runs.
     */
    public static final int FRAME_MAX_LEN = 30_000;
    /** Largest accepted side of a PNG frame, in pixels. */
    public static final int QUADRO_LADO_MAX = 256;
    private static final String PREFIXO_PNG = "PNG:";
    /** Signature of a valid PNG (first 8 bytes). */
    private static final byte[] ASSINATURA_PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    /** Base64 characters needed to decode the 24-byte header (multiple of 4 so it decodes alone). */
    private static final int CABECALHO_B64 = 32;
    public static final class_8710.class_9154<CallFramePacket> TYPE = Packets.canal("linha_quadro");
    public static final class_9139<class_9129, CallFramePacket> STREAM_CODEC =
            class_9139.method_56436(class_4844.field_48453, CallFramePacket::ownerId, class_4844.field_48453,
                    CallFramePacket::callId, Packets.QUADRO, CallFramePacket::pixels, CallFramePacket::new);
    /** Bytes of the PNG signature plus the IHDR width and height. */
    private static final int CABECALHO_BYTES = 24;

    public CallFramePacket {
        // A null frame becomes empty, which quadroAceitavel accepts as "no frame".
        if (pixels == null) pixels = "";
    }

    /** Frame acceptable on the wire: bounded and safe to decode. */
    public static boolean quadroAceitavel(String quadro) {
        // Null and empty are accepted; any other string must be a PNG frame or a palette frame.
        if (quadro == null || quadro.isEmpty()) return true;
        if (quadro.length() > FRAME_MAX_LEN) return false;
        // Only a "PNG:" prefix selects the PNG path; anything else must pass the palette alphabet.
        return quadro.startsWith(PREFIXO_PNG)
                ? soBase64(quadro, PREFIXO_PNG.length()) && pngCabe(quadro, QUADRO_LADO_MAX)
                : soPaleta(quadro);
    }

    /**
     * Does the Base64 PNG's header declare a valid PNG whose side is within the bound?
     * Reads only the IHDR width/height from the first bytes, so an oversized image is rejected
     * without being decoded.
     */
    public static boolean pngCabe(String base64, int ladoMax) {
        if (base64 == null) return false;
        int inicio = base64.startsWith(PREFIXO_PNG) ? PREFIXO_PNG.length() : 0;
        // Shorter than 32 Base64 chars after the prefix means the header can't be read, so it is
        // rejected.
        if (base64.length() - inicio < CABECALHO_B64) return false;
        byte[] cabecalho;
        try {
            cabecalho = Base64.getDecoder().decode(base64.substring(inicio, inicio + CABECALHO_B64));
        } catch (IllegalArgumentException base64Torto) {
            return false;
        }
        if (cabecalho.length < CABECALHO_BYTES) return false;
        for (int i = 0; i < ASSINATURA_PNG.length; i++) {
            if (cabecalho[i] != ASSINATURA_PNG[i]) return false; // not a PNG
        }
        // IHDR: length (4 bytes, ignored), type "IHDR", width, height (big-endian int).
        if (cabecalho[12] != 'I' || cabecalho[13] != 'H' || cabecalho[14] != 'D' || cabecalho[15] != 'R') {
            return false;
        }
        int largura = inteiroGrande(cabecalho, 16);
        int altura = inteiroGrande(cabecalho, 20);
        // Each side must be between 1 and ladoMax; with 256, a 256x1 header passes and a 257x10
        // one fails.
        return largura > 0 && largura <= ladoMax && altura > 0 && altura <= ladoMax;
    }

    /** Big-endian int at {@code em} of the buffer (PNG/IHDR store width/height this way). */
    private static int inteiroGrande(byte[] dados, int em) {
        // Masking with 0xFF stops sign extension of negative bytes; a width with its top bit set
        // comes out negative and fails the > 0 check.
        return ((dados[em] & 0xFF) << 24) | ((dados[em + 1] & 0xFF) << 16)
                | ((dados[em + 2] & 0xFF) << 8) | (dados[em + 3] & 0xFF);
    }

    /** Only the Base64 alphabet from {@code inicio} on; empty data is rejected. */
    private static boolean soBase64(String quadro, int inicio) {
        // A prefix with no data after it is rejected.
        if (inicio >= quadro.length()) return false;
        for (int i = inicio; i < quadro.length(); i++) {
            char c = quadro.charAt(i);
            // Checks the alphabet only; padding position and length are not checked here.
            boolean base64 = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '+' || c == '/' || c == '=';
            if (!base64) return false;
        }
        return true;
    }

    /** Palette frames: lowercase hexadecimal digits and dots only. */
    private static boolean soPaleta(String quadro) {
        // An empty palette string passes, but quadroAceitavel has already accepted empty before
        // calling this.
        for (int i = 0; i < quadro.length(); i++) {
            char c = quadro.charAt(i);
            boolean tinta = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || c == '.';
            if (!tinta) return false;
        }
        return true;
    }

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
