/*
 * Static hook table that routes incoming phone events to whatever client code has registered for
 * them. Each hook starts as a no-op and every setter ignores null, so the dispatch methods can
 * call through without checks. An event dispatched before its hook is registered is silently
 * discarded, and registering again replaces the earlier hook rather than adding to it.
 */
package com.lanvotro.data;

import com.lanvotro.data.calls.CallView;

import java.util.UUID;
import java.util.function.Consumer;

public final class ClientBridge {
    private static Consumer<UUID> aoAbrir = qualquer -> {};
    private static Consumer<DeviceView> aoSincronizar = qualquer -> {};
    private static Consumer<CallView> aoSincronizarChamada = qualquer -> {};
    private static Consumer<String> aoAvisar = qualquer -> {};
    /**
     * The frame hook receives the sender id, the call id and the image as a string.
     */
    private static CameraFrameSink aoReceberQuadro = (remetente, chamada, pixels) -> {};

    private ClientBridge() {}

    public static void setOpener(Consumer<UUID> destino) {
        if (destino != null) {
            aoAbrir = destino;
        }
    }

    public static void setSyncHandler(Consumer<DeviceView> destino) {
        if (destino != null) {
            aoSincronizar = destino;
        }
    }

    public static void aoSincronizarChamada(Consumer<CallView> destino) {
        if (destino != null) {
            aoSincronizarChamada = destino;
        }
    }

    public static void setNoticeHandler(Consumer<String> destino) {
        if (destino != null) {
            aoAvisar = destino;
        }
    }

    public static void aoChegarQuadro(CameraFrameSink destino) {
        if (destino != null) {
            aoReceberQuadro = destino;
        }
    }

    /**
     * Runs the registered hook synchronously on the calling thread.
     */
    public static void openPhone(UUID donoId) {
        aoAbrir.accept(donoId);
    }

    public static void receiveSnapshot(DeviceView retrato) {
        aoSincronizar.accept(retrato);
    }

    public static void receberEstadoDaChamada(CallView retrato) {
        aoSincronizarChamada.accept(retrato);
    }

    public static void receiveNotice(String aviso) {
        aoAvisar.accept(aviso);
    }

    public static void receberQuadroDaCamera(UUID quemMandou, UUID chamada, String imagem) {
        aoReceberQuadro.accept(quemMandou, chamada, imagem);
    }

    @FunctionalInterface
    public interface CameraFrameSink {
        void accept(UUID remetente, UUID chamada, String pixels);
    }
}
