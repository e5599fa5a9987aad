/*
 * Forwards call actions for the owner UUID to DeviceClient after a local guard. Starting a call
 * needs a non-blank target string, while answering, hanging up and muting need a non-null session
 * id; input that fails the guard returns silently and nothing is sent.
 */
package fab.celular.gui;

import fab.celular.client.DeviceClient;

import java.util.UUID;

/** Thin wrappers over {@link fab.celular.client.DeviceClient} so UI callers
 * can place / answer / hang up calls with a single line. */
public final class Dialer {
    private Dialer() {}

    /**
     * Rejects null, empty and whitespace-only targets such as "  ".
     */
    private static boolean destinoValido(String alvo) { return alvo != null && !alvo.isBlank(); }

    public static void ligarPara(UUID dono, String identifier) {
        // Defaults to a voice call, not a video call.
        ligarPara(dono, identifier, false);
    }

    public static void ligarPara(UUID dono, String identifier, boolean videoCall) {
        if (!destinoValido(identifier)) return;
        DeviceClient.startPrivateCall(dono, identifier, videoCall);
    }

    public static void ligarProGrupo(UUID dono, String memberList) {
        if (!destinoValido(memberList)) return;
        DeviceClient.startGroupCall(dono, memberList);
    }

    public static void atender(UUID dono, UUID sessionId) {
        if (sessionId == null) return;
        DeviceClient.acceptCall(dono, sessionId);
    }

    public static void desligar(UUID dono, UUID sessionId) {
        if (sessionId == null) return;
        DeviceClient.endCall(dono, sessionId);
    }

    public static void alternarMudo(UUID dono, UUID sessionId, boolean jaMutado) {
        if (sessionId == null) return;
        // Sends the inverse of jaMutado, so passing true unmutes and passing false mutes.
        DeviceClient.setCallMuted(dono, sessionId, !jaMutado);
    }
}
