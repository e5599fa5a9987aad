/*
 * Routes data from the server to whatever client screen code has registered for it: opening the
 * phone, device snapshots, call state, notices and live camera frames. Each channel starts with a
 * do-nothing handler, so anything that arrives before registration is silently dropped. Each
 * setter ignores null, so a handler can be replaced but never cleared. The handlers are static
 * fields, so one registration serves the whole client.
 */
package fab.celular.data;

import fab.celular.data.calls.CallView;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * Ponte entre o que chega do servidor e a tela do celular, no ambiente cliente.
 */
public final class ClientBridge {
    private ClientBridge() {
    }

    /**
     * Each receive method calls its handler directly on the caller's thread, so an exception
     * thrown by the handler reaches the caller.
     */
    public static void openPhone(UUID ownerId) {
        opener.accept(ownerId);
    }

    public static void receiveSnapshot(DeviceView snapshot) {
        syncHandler.accept(snapshot);
    }

    public static void receberEstadoDaChamada(CallView sala) {
        callHandler.accept(sala);
    }

    public static void receiveNotice(String notice) {
        noticeHandler.accept(notice);
    }

    private static Consumer<UUID> opener = id -> {
    };
    private static Consumer<DeviceView> syncHandler = view -> {
    };
    private static Consumer<CallView> callHandler = call -> {
    };
    private static Consumer<String> noticeHandler = notice -> {
    };

    public static void setOpener(Consumer<UUID> handler) {
        if (handler != null) {
            opener = handler;
        }
    }

    public static void setSyncHandler(Consumer<DeviceView> handler) {
        if (handler != null) {
            syncHandler = handler;
        }
    }

    public static void aoSincronizarChamada(Consumer<CallView> handler) {
        if (handler != null) {
            callHandler = handler;
        }
    }

    public static void setNoticeHandler(Consumer<String> handler) {
        if (handler != null) {
            noticeHandler = handler;
        }
    }

    // Quadros da câmera ao vivo.
    private static CameraFrameSink frameSink = (from, callId, data) -> {
    };

    @FunctionalInterface
    public interface CameraFrameSink {
        void accept(UUID from, UUID callId, String data);
    }

    /**
     * This replaces the previous sink, so only the latest registration gets frames.
     */
    public static void aoChegarQuadro(CameraFrameSink sink) {
        if (sink != null) {
            frameSink = sink;
        }
    }

    /**
     * The sender, call id and frame string are passed through as they are; nothing here parses the
     * data.
     */
    public static void receberQuadroDaCamera(UUID from, UUID callId, String data) {
        frameSink.accept(from, callId, data);
    }
}
