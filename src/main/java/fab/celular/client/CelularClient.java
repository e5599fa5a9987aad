package fab.celular.client;

import fab.celular.CelularMod;
import fab.celular.data.ClientBridge;

public final class CelularClient {
    private CelularClient() {}

    /** Init do lado client: pluga os handlers na ponte. */
    public static void montarCliente() {
        plugarPonte();
        CelularMod.LOGGER.info("Modern Phone client UI bridge loaded.");
    }

    /**
     * Each bridge callback is routed to DeviceClient. Until this runs, the bridge has no handlers
     * from the client side.
     */
    private static void plugarPonte() {
        ClientBridge.setOpener(DeviceClient::openPhone);        // abrir celular
        ClientBridge.setSyncHandler(DeviceClient::receiveSnapshot); // snapshot do aparelho
        ClientBridge.aoSincronizarChamada(DeviceClient::receberEstadoDaChamada); // estado da chamada
        ClientBridge.aoChegarQuadro(DeviceClient::receberQuadroDaCamera); // video do outro lado
        ClientBridge.setNoticeHandler(DeviceClient::notice);    // avisos
    }
}
