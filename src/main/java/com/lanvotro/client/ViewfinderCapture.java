package com.lanvotro.client;

import com.lanvotro.gui.CelularScreen;

/**
 * Captura do mundo para a camera do celular, feita ao desenhar o mundo.
 */
public final class ViewfinderCapture {

    private ViewfinderCapture() {
    }

    /**
     * Chamado ao desenhar o mundo. O contexto chega como {@code Object} e nao
     * eh usado aqui.
     */
    public static void aoDesenharMundo(Object contexto) {
        // Com shaders ativos, so a captura da selfie roda.
        SelfieCapture.capturarMundo();
        // The selfie capture always runs first; the world copy is skipped while shaders are
        // active.
        if (Shaders.ativo()) return;

        // Without an open screen asking for the image, nothing is copied.
        CelularScreen tela = CelularScreen.activeInstance();
        // So copia quando a tela aberta pede a imagem do mundo.
        if (tela == null || !tela.wantsWorldCapture()) return;

        // Prepara o alvo da camera e copia para ele o quadro principal.
        try {
            // The target is prepared before copying, so the copy never goes into a target that was
            // not set up.
            tela.prepararAlvoDaCamera();
            tela.alvoDaCamera().copiarDoPrincipal();
        } catch (Throwable ignorado) {
            // Falha na captura eh ignorada.
        }
    }
}
