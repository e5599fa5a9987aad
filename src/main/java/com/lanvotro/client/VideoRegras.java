package com.lanvotro.client;

/**
 * Regras da camera na chamada de video, separadas do estado que as usa.
 */
public final class VideoRegras {

    private VideoRegras() {
    }

    /**
     * A camera liga ao CONECTAR: so na transicao de inativa para ativa, e so
     * em chamada de video.
     */
    static boolean ligarCameraAoConectar(boolean estavaAtiva, boolean estaAtiva, String kind) {
        // Only the change from inactive to active turns the camera on, so it is not switched back
        // on every frame of the call.
        return estaAtiva && !estavaAtiva && "video".equalsIgnoreCase(kind);
    }

    /**
     * Se o video aparece: sempre com a camera do outro; com a minha, so se a
     * tela nao foi dispensada.
     */
    public static boolean mostrarVideo(boolean dispensada, boolean minhaCam, boolean outroCam) {
        // The other person's camera overrides a dismissed screen.
        if (outroCam) return true; // a camera dele sempre mostra
        return !dispensada && minhaCam;
    }

    /**
     * De qual lado pegar a carga.
     *
     * <p>Tenta os lados na ordem e fica com a primeira carga nao vazia que
     * caiba no teto; senao usa a da paleta, se couber. Sem nada valido, null.
     */
    static String escolherCarga(java.util.function.IntFunction<String> noLado,
                                int[] lados, java.util.function.Supplier<String> paleta, int teto) {
        for (int lado : lados) {
            String carga = noLado.apply(lado);
            // An empty value or one longer than teto is skipped, and the next side is tried.
            if (carga != null && !carga.isEmpty() && carga.length() <= teto) return carga;
        }
        String ultimo = paleta.get();
        // The palette is checked by the same rules; null means no valid payload.
        return ultimo != null && !ultimo.isEmpty() && ultimo.length() <= teto ? ultimo : null;
    }
}
