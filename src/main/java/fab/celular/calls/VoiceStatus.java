package fab.celular.calls;

import fab.celular.CelularMod;

import java.util.UUID;
import java.util.function.Supplier;

/**
 * Client-side read-out of the voice mod's state, plus counters of received and sent audio.
 *
 * <p>The voice mod is only reached through the installed hook, so this class has no
 * dependency on its classes.
 */
public final class VoiceStatus {
    /** Received packets between two log lines. */
    private static final int PACOTES_ENTRE_LINHAS = 50;

    /**
     * Read into a local before use so a hook swap mid-call cannot yield null.
     */
    private static volatile Supplier<boolean[]> sonda;

    private static volatile int pacotes;
    private static volatile long amostras;
    private static volatile int pico;
    /**
     * Fields are volatile but updated without locking, so counts may drift if two threads write.
     */
    private static volatile String canal = "";

    /** Microphone frames this client has counted. */
    private static volatile int quadrosDeMicrofone;

    private VoiceStatus() {}

    /** Installs the hook that reports the voice mod's state. */
    public static void instalarSonda(Supplier<boolean[]> nova) {
        sonda = nova;
    }

    public static boolean instalado() {
        return sonda != null;
    }

    /**
     * Index order is fixed: 0 connected, 1 muted, 2 disabled, 3 push-to-talk.
     */
    private static boolean bit(int indice) {
        Supplier<boolean[]> viva = sonda;
        if (viva == null) return false;

        try {
            boolean[] estado = viva.get();
            // A short or null array reads as false instead of throwing.
            return estado != null && estado.length > indice && estado[indice];
        } catch (Throwable semResposta) {
            // No answer from the hook reads as false.
            return false;
        }
    }

    /** Is the voice connection up. */
    public static boolean conectado() { return bit(0); }

    /** Is the microphone muted. */
    public static boolean mudo() { return bit(1); }

    /** Has the voice chat been disabled. */
    public static boolean desativado() { return bit(2); }

    /** Is push-to-talk in use. */
    public static boolean pushToTalk() { return bit(3); }

    /** One line summarising the voice state. */
    public static String resumo() {
        if (!instalado()) return "voice mod missing on this client";
        return "connected=" + conectado()
                + " muted=" + mudo()
                + " disabled=" + desativado()
                + " push-to-talk=" + pushToTalk()
                + " micFrames=" + quadrosDeMicrofone;
    }

    /**
     * Clears counters and peak, but leaves the installed hook in place.
     */
    public static void zerarRecepcao() {
        pacotes = 0;
        amostras = 0L;
        pico = 0;
        canal = "";
        quadrosDeMicrofone = 0;
    }

    /** Counts a received audio packet and tracks its peak; logs every {@value PACOTES_ENTRE_LINHAS} packets. */
    public static void anotarRecebido(UUID deQualCanal, short[] audio) {
        // Empty packets are not counted, so the log cadence counts only real audio.
        if (audio == null || audio.length == 0) return;

        int maior = 0;
        for (short amostra : audio) {
            // Done in int because the absolute value of -32768 overflows a short.
            int valor = Math.abs(amostra);
            if (valor > maior) maior = valor;
        }

        pacotes++;
        amostras += audio.length;
        // Peak is the highest over all packets since the last reset, not for this packet.
        if (maior > pico) pico = maior;
        if (deQualCanal != null) canal = deQualCanal.toString();

        // Logs at packet 50, 100, 150 and so on.
        if (pacotes % PACOTES_ENTRE_LINHAS == 0) {
            CelularMod.LOGGER.info("[Modern Phone][voice] received {} packets, peak {} ({} samples, channel {})",
                    pacotes, pico, amostras, canal);
        }
    }

    public static void anotarMicrofone() {
        quadrosDeMicrofone++;
    }

    public static int pacotesRecebidos() {
        return pacotes;
    }

    public static long amostrasRecebidas() {
        return amostras;
    }

    public static int picoRecebido() {
        return pico;
    }

    public static int quadrosDeMicrofone() {
        return quadrosDeMicrofone;
    }
}
