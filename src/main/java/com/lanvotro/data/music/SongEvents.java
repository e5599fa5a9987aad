/*
 * Packs note events into a flat byte array, five bytes per event, with accessors, a writer, a
 * validator, a duration helper and a 64-bit hash over the raw bytes. Event i starts at byte i * 5,
 * so event 2 occupies bytes 10 to 14. duracaoTicks takes the last event's tick as the length,
 * which only holds for tapes that pass valido, since valido rejects any tick lower than the one
 * before it.
 */
package com.lanvotro.data.music;

/**
 * Fita de eventos: cada evento ocupa {@link #BYTES} bytes — tick (2 bytes,
 * big-endian), instrumento, nota e velocidade.
 */
public final class SongEvents {

    public static final int BYTES = 5;

    public static final int MAX_EVENTOS = 6000;

    public static final int MAX_TICKS = 12000;

    public static final int INSTRUMENTOS = 16;

    public static final int NOTAS = 25;

    public static final int MAX_BYTES = MAX_EVENTOS * BYTES;

    public static final int MAX_NOME = 32;

    private SongEvents() {
    }

    /**
     * Null becomes empty; newlines, carriage returns and section signs become spaces before
     * trimming. A name over 32 chars is cut to 32, or to 31 when the 32nd char is a high
     * surrogate, so a surrogate pair is never split.
     */
    public static String nomeLimpo(String nome) {
        if (nome == null) {
            return "";
        }
        String limpo = nome.replace('\n', ' ').replace('\r', ' ').replace('§', ' ').trim();
        if (limpo.length() <= MAX_NOME) {
            return limpo;
        }
        int fim = MAX_NOME;
        if (Character.isHighSurrogate(limpo.charAt(fim - 1))) {
            fim--;
        }
        return limpo.substring(0, fim);
    }

    public static int quantidade(byte[] fita) {
        return fita == null ? 0 : fita.length / BYTES;
    }

    /**
     * Tick is big-endian: the bytes 0x01 and 0x2C give 256 + 44 = 300.
     */
    public static int tick(byte[] fita, int i) {
        return ((fita[i * BYTES] & 0xFF) << 8) | (fita[i * BYTES + 1] & 0xFF);
    }

    public static int instrumento(byte[] fita, int i) {
        return fita[i * BYTES + 2] & 0xFF;
    }

    public static int nota(byte[] fita, int i) {
        return fita[i * BYTES + 3] & 0xFF;
    }

    public static int velocidade(byte[] fita, int i) {
        return fita[i * BYTES + 4] & 0xFF;
    }

    /**
     * Only the low 16 bits of tick and the low 8 bits of the other values are stored; the ranges
     * are enforced by valido, not here.
     */
    public static void escrever(byte[] fita, int i, int tick, int instrumento, int nota, int velocidade) {
        fita[i * BYTES] = (byte) ((tick >> 8) & 0xFF);
        fita[i * BYTES + 1] = (byte) (tick & 0xFF);
        fita[i * BYTES + 2] = (byte) instrumento;
        fita[i * BYTES + 3] = (byte) nota;
        fita[i * BYTES + 4] = (byte) velocidade;
    }

    public static int duracaoTicks(byte[] fita) {
        int n = quantidade(fita);
        return n == 0 ? 0 : tick(fita, n - 1);
    }

    public static boolean valido(byte[] fita) {
        // Empty tapes, lengths that are not a multiple of 5, and tapes over 30000 bytes are
        // rejected before any event is read.
        if (fita == null || fita.length == 0 || fita.length % BYTES != 0 || fita.length > MAX_BYTES) {
            return false;
        }
        int n = quantidade(fita);
        int anterior = 0;
        for (int i = 0; i < n; i++) {
            int tick = tick(fita, i);
            if (tick < anterior || tick > MAX_TICKS) {
                return false;
            }
            if (instrumento(fita, i) >= INSTRUMENTOS) {
                return false;
            }
            if (nota(fita, i) >= NOTAS) {
                return false;
            }
            int velocidade = velocidade(fita, i);
            // Velocity must be 1 to 127, alongside instrument below 16 and note below 25.
            if (velocidade == 0 || velocidade > 127) {
                return false;
            }
            anterior = tick;
        }
        return true;
    }

    // FNV-1a de 64 bits
    public static long assinatura(byte[] fita) {
        long h = 0xcbf29ce484222325L;
        for (byte b : fita) {
            h = (h ^ (b & 0xFF)) * 0x100000001b3L;
        }
        return h;
    }
}
