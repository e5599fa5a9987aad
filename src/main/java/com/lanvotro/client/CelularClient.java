package com.lanvotro.client;

import com.lanvotro.CelularMod;
import com.lanvotro.data.ClientBridge;

/**
 * Lado do CLIENTE do mod: liga a ponte de dados aos handlers do
 * {@link DeviceClient}.
 */
public final class CelularClient {
    private CelularClient() {}

    public static void montarCliente() {
        plugarPonte();
        // Registra que o sub-sistema cliente foi carregado.
        CelularMod.LOGGER.info("Modern Phone client UI bridge loaded.");
    }

    /**
     * Liga o "cano" de {@link ClientBridge} (server emite evento -> handler)
     * aos handlers reais do {@link DeviceClient} aqui no cliente.
     */
    private static void plugarPonte() {
        // Each handler is replaced by the last one set. Calling this twice only re-points it to
        // the same methods.
        ClientBridge.setOpener(owner -> DeviceClient.openPhone(owner));
        ClientBridge.setSyncHandler(DeviceClient::receiveSnapshot);
        ClientBridge.aoSincronizarChamada(DeviceClient::receberEstadoDaChamada);
        ClientBridge.aoChegarQuadro(DeviceClient::receberQuadroDaCamera);
        ClientBridge.setNoticeHandler(DeviceClient::notice);
    }
}
