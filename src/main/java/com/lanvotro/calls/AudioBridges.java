package com.lanvotro.calls;

import com.lanvotro.CelularMod;
import com.lanvotro.plataforma.Plataforma;

/**
 * Descobre qual voz existe e entrega o backend.
 *
 * <p>A ponte do Simple Voice Chat e carregada por reflexao, porque a classe dela
 * pode nao existir; por isso ela nao pode aparecer num import.
 */
public final class AudioBridges {

    private static final AudioBridge MUDA = new SilentAudioBridge();
    private static final String PONTE_SVC = "com.lanvotro.calls.svc.SvcAudioBridge";
    /**
     * Volatile so a bridge found on one thread is seen by the others; it stays null until a real
     * bridge is found.
     */
    private static volatile AudioBridge escolhida;

    private AudioBridges() {}

    public static AudioBridge backend() {
        AudioBridge atual = escolhida;
        if (atual != null) {
            return atual;
        }
        // Two threads can both search at the same time; both get a valid bridge, and the last
        // write wins.
        AudioBridge achada = procurar();
        // So a ponte de verdade fica guardada; a muda e procurada de novo na
        // proxima vez, para a voz ainda poder aparecer depois.
        if (achada != MUDA) {
            escolhida = achada;
        }
        return achada;
    }

    private static AudioBridge procurar() {
        // Either mod id counts, so an install with only the API still tries the bridge.
        if (!Plataforma.modCarregado("voicechat") && !Plataforma.modCarregado("voicechat_api")) {
            return MUDA;
        }
        try {
            // The bridge comes from its static instance() method, found by reflection. Anything
            // that is not an AudioBridge falls through to the silent one.
            Object ponte = Class.forName(PONTE_SVC).getMethod("instance").invoke(null);
            if (ponte instanceof AudioBridge tomada) {
                return tomada;
            }
        } catch (Throwable falha) {
            // Voz presente mas ponte indisponivel: celulares continuam, so sem som.
            CelularMod.LOGGER.debug("[Modern Phone] Simple Voice Chat voice bridge unavailable", falha);
        }
        return MUDA;
    }
}
