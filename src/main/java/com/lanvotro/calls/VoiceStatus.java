package com.lanvotro.calls;

import com.lanvotro.CelularMod;

import java.util.UUID;
import java.util.function.Supplier;

/**
 * Estado da voz do lado do cliente.
 *
 * <p>O estado do mod de voz chega por uma sonda que devolve uma lista de bits:
 * conectado, mudo, desativado e push-to-talk. Alem disso, aqui se contam os
 * pacotes de audio recebidos e os quadros de microfone.
 */
public final class VoiceStatus {

    /** De quantos em quantos pacotes recebidos sai uma linha de log. */
    private static final int PACOTES_ENTRE_LINHAS = 50;

    private static volatile Supplier<boolean[]> sonda;
    private static volatile int pacotes;
    private static volatile long amostras;
    private static volatile int pico;
    private static volatile String canal = "";
    private static volatile int quadrosDeMicrofone;

    private VoiceStatus() {
    }

    /** Instala a sonda que informa o estado da voz. */
    public static void instalarSonda(Supplier<boolean[]> nova) {
        sonda = nova;
    }

    public static boolean instalado() {
        return sonda != null;
    }

    /**
     * Reads the probe's array again on every query; a missing index or a null array counts as
     * false.
     */
    private static boolean bit(int indice) {
        Supplier<boolean[]> viva = sonda;
        if (viva == null) {
            return false;
        }
        try {
            boolean[] estado = viva.get();
            // An array shorter than the index reads as off, so a probe with fewer bits still
            // works.
            return estado != null && estado.length > indice && estado[indice];
        } catch (Throwable semResposta) {
            // Sonda que falha conta como bit desligado.
            return false;
        }
    }

    public static boolean conectado() {
        return bit(0);
    }

    public static boolean mudo() {
        return bit(1);
    }

    public static boolean desativado() {
        return bit(2);
    }

    public static boolean pushToTalk() {
        return bit(3);
    }

    public static String resumo() {
        if (!instalado()) {
            return "voice mod missing on this client";
        }
        return "connected=" + conectado()
                + " muted=" + mudo()
                + " disabled=" + desativado()
                + " push-to-talk=" + pushToTalk()
                + " micFrames=" + quadrosDeMicrofone;
    }

    // ---- A voz recebida ----

    /** Zera os contadores de recepcao e de microfone. */
    public static void zerarRecepcao() {
        pacotes = 0;
        amostras = 0L;
        pico = 0;
        canal = "";
        quadrosDeMicrofone = 0;
    }

    /** Anota um pacote de audio recebido: conta, soma amostras e guarda o pico. */
    public static void anotarRecebido(UUID deQualCanal, short[] audio) {
        if (audio == null || audio.length == 0) {
            return;
        }
        int maior = 0;
        for (short amostra : audio) {
            // Math.abs on Short.MIN_VALUE gives 32768 here, because it is done as an int, so it
            // does not overflow.
            int valor = Math.abs(amostra);
            if (valor > maior) {
                maior = valor;
            }
        }
        // These are volatile increments, not atomic ones, so updates from different threads at the
        // same moment can be lost.
        pacotes++;
        amostras += audio.length;
        if (maior > pico) {
            pico = maior;
        }
        if (deQualCanal != null) {
            canal = deQualCanal.toString();
        }
        // For example, with 50 this logs at packets 50, 100, 150 and so on.
        if (pacotes % PACOTES_ENTRE_LINHAS == 0) {
            CelularMod.LOGGER.info(
                    "[Modern Phone][voice] received {} packets, peak {} ({} samples, channel {})",
                    pacotes, pico, amostras, canal);
        }
    }

    /** Conta um quadro de microfone captado. */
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
