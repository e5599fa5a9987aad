package com.lanvotro.gui;

import com.lanvotro.client.DeviceClient;

import java.util.UUID;

/**
 * Thin facades over {@link DeviceClient}'s call entry points, gated on a
 * non-blank destination or a non-null call id. Pure delegation, no held state.
 */
public final class Dialer {

    private Dialer() {
    }

    /** A destination is dialable once it carries any non-blank text. */
    private static boolean destinoValido(String alvo) {
        return alvo != null && !alvo.isBlank();
    }

    /** Starts a voice-only private call; see {@link #ligarPara(UUID, String, boolean)}. */
    public static void ligarPara(UUID dono, String numero) {
        ligarPara(dono, numero, false);
    }

    /**
     * Starts a private call to the single {@code numero} target, with or
     * without video, when the destination is non-blank.
     */
    public static void ligarPara(UUID dono, String numero, boolean comVideo) {
        // A null or whitespace-only number sends nothing and reports nothing back to the caller.
        if (destinoValido(numero)) {
            DeviceClient.startPrivateCall(dono, numero, comVideo);
        }
    }

    /** Delegates to {@code DeviceClient.startGroupCall}; ignores a blank target list. */
    public static void ligarProGrupo(UUID dono, String numerosSeparadosPorVirgula) {
        if (destinoValido(numerosSeparadosPorVirgula)) {
            // The whole comma-separated string is checked only for being non-blank; the individual
            // numbers are not checked here.
            DeviceClient.startGroupCall(dono, numerosSeparadosPorVirgula);
        }
    }

    /** Delegates to {@code DeviceClient.acceptCall}; ignores a null call id. */
    public static void atender(UUID dono, UUID chamada) {
        if (chamada != null) {
            DeviceClient.acceptCall(dono, chamada);
        }
    }

    /** Delegates to {@code DeviceClient.endCall}; ignores a null call id. */
    public static void desligar(UUID dono, UUID chamada) {
        if (chamada != null) {
            DeviceClient.endCall(dono, chamada);
        }
    }

    /**
     * Toggles mute: pass the <em>current</em> muted flag and this sends its
     * inverse to {@code setCallMuted}. Ignores a null call id.
     */
    public static void alternarMudo(UUID dono, UUID chamada, boolean mudoAgora) {
        if (chamada != null) {
            // Passing the flag already inverted would leave the mute state as it is.
            DeviceClient.setCallMuted(dono, chamada, !mudoAgora);
        }
    }
}
