package fab.celular.data.music;

/**
 * Formato compacto das músicas: 5 bytes por evento e fita de no máximo
 * {@value #MAX_EVENTOS} eventos ou {@value #MAX_BYTES} bytes.
 */
public final class SongEvents {

    /** Bytes por evento: tick alto/baixo, instrumento, nota, velocidade. */
    public static final int BYTES = 5;

    /** Número máximo de eventos numa fita. */
    public static final int MAX_EVENTOS = 6_000;

    /** Comprimento máximo de uma música, em ticks. */
    public static final int MAX_TICKS = 12_000;

    public static final int INSTRUMENTOS = 16;
    public static final int NOTAS = 25;

    /**
     * 6000 events times 5 bytes gives 30000 bytes.
     */
    public static final int MAX_BYTES = MAX_EVENTOS * BYTES;
    public static final int MAX_NOME = 32;

    private SongEvents() {
    }

    /** Nome sem quebras de linha nem códigos de formatação, cortado a {@value #MAX_NOME} caracteres. */
    public static String nomeLimpo(String nome) {
        if (nome == null) {
            return "";
        }
        String limpo = nome.replace('\n', ' ')
                .replace('\r', ' ')
                .replace('\u00A7', ' ')
                .trim();
        if (limpo.length() <= MAX_NOME) {
            return limpo;
        }
        int fim = MAX_NOME;
        // If the cut would fall after the first half of a surrogate pair, one char less is kept so
        // no lone surrogate remains.
        if (Character.isHighSurrogate(limpo.charAt(fim - 1))) {
            fim--;
        }
        return limpo.substring(0, fim);
    }

    public static int quantidade(byte[] fita) {
        // Trailing bytes that do not form a whole event are ignored; null counts as zero events.
        return fita == null ? 0 : fita.length / BYTES;
    }

    public static int tick(byte[] fita, int i) {
        // The tick is two bytes, high byte first, so it ranges from 0 to 65535; for example, bytes
        // 0x01 0x2C give 300.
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
     * Only the low 16 bits of tick and the low 8 bits of the other values are kept; range checks
     * are left to valido.
     */
    public static void escrever(byte[] fita, int i, int tick, int instrumento, int nota, int velocidade) {
        fita[i * BYTES] = (byte) ((tick >> 8) & 0xFF);
        fita[i * BYTES + 1] = (byte) (tick & 0xFF);
        fita[i * BYTES + 2] = (byte) instrumento;
        fita[i * BYTES + 3] = (byte) nota;
        fita[i * BYTES + 4] = (byte) velocidade;
    }

    /** Último tick da fita. */
    public static int duracaoTicks(byte[] fita) {
        int n = quantidade(fita);
        // This relies on ticks never decreasing, which valido enforces, so the last event holds
        // the longest tick.
        return n == 0 ? 0 : tick(fita, n - 1);
    }

    /**
     * Uma fita é válida quando não está vazia, cabe no limite, os ticks não
     * decrescem e todos os valores estão no seu domínio.
     */
    public static boolean valido(byte[] fita) {
        // Rejects null, empty, partial events and tapes over 30000 bytes before reading any event.
        if (fita == null || fita.length == 0 || fita.length % BYTES != 0 || fita.length > MAX_BYTES) {
            return false;
        }
        int n = quantidade(fita);
        // Starting at 0 allows a first event at tick 0 and makes each later tick at least the one
        // before.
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
            // Velocity must be between 1 and 127.
            if (velocidade == 0 || velocidade > 127) {
                return false;
            }
            anterior = tick;
        }
        return true;
    }

    /** Hash FNV-1a da fita. */
    public static long assinatura(byte[] fita) {
        // FNV-1a 64-bit offset basis; each byte is XORed in and then multiplied by the FNV prime.
        // A null tape throws here.
        long h = 0xCBF29CE484222325L;
        for (byte b : fita) {
            h = (h ^ (b & 0xFF)) * 0x100000001B3L;
        }
        return h;
    }

}
