package com.lanvotro.client;

import com.lanvotro.data.calls.CallParticipant;
import com.lanvotro.data.calls.CallView;
import com.lanvotro.gui.CelularScreen;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Toque de chamada recebida fora da tela do celular e contador de chamadas
 * perdidas.
 */
public final class PocketRinger {

    private PocketRinger() {
    }

    // volatile porque pode ser escrita e lida em threads diferentes.
    private static volatile int perdidas = 0;

    private static UUID tocandoAgora = null;
    private static long ultimoToqueMs = 0L;
    private static int passo = 0;

    public static int missedCalls() {
        return perdidas;
    }

    public static void clearMissed() {
        perdidas = 0;
    }

    /**
     * Conta uma chamada perdida, envia a notificação e, se não houver tela aberta
     * nem modo silencioso, mostra um aviso acima da hotbar.
     */
    public static void registerMissed(String nome) {
        perdidas++;
        String quem = (nome == null || nome.isBlank()) ? "Unknown" : nome;
        NotificationCenter.push("Contacts", "Missed call", "from " + quem, "");

        try {
            Minecraft cliente = Minecraft.getInstance();
            // The overlay appears only with no screen open and with neither silent preference
            // enabled; the notification is pushed regardless.
            if (cliente.screen == null && cliente.gui != null && !ClientPrefs.calado() && !ClientPrefs.semSom()) {
                cliente.gui.setOverlayMessage(
                        Component.literal("\ud83d\udcf1 Missed call from " + quem),
                        false);
            }
        } catch (Throwable ignorada) {
            // aviso é opcional; falhas são ignoradas
        }
    }

    /** Toca enquanto o jogador local estiver sendo chamado; caso contrário, limpa o estado. */
    public static void onCallSnapshot(CallView chamada) {
        if (chamada == null || !chamada.inCall() || !"ringing".equalsIgnoreCase(chamada.state())) {
            esquecer();
            return;
        }
        Minecraft cliente = Minecraft.getInstance();
        if (cliente.player == null) return;
        if (!souOChamado(chamada, cliente.player.getUUID())) return;

        // A new callId restarts the ringtone sequence; repeated snapshots of the same call keep
        // the current step and time.
        if (!Objects.equals(chamada.callId(), tocandoAgora)) {
            tocandoAgora = chamada.callId();
            ultimoToqueMs = 0L;
            passo = 0;
        }

        // Com a tela do celular aberta, não toca daqui.
        if (cliente.screen instanceof CelularScreen) {
            // The call state stays registered here even while the ringtone is not played, so
            // closing the screen continues the same sequence.
            return;
        }

        tocarSeDeuTempo();
    }

    /** Toca o próximo passo do toque se já passou o período de Ringtones.periodMs(). */
    public static void tocarSeDeuTempo() {
        long agora = Util.getMillis();
        // Because ultimoToqueMs is reset to 0, the first step of a new call plays immediately.
        if (agora - ultimoToqueMs < Ringtones.periodMs()) return;
        ultimoToqueMs = agora;
        Ringtones.play(passo++);
    }

    private static long ultimoRetornoMs = 0L;

    /** Toca o sinal de chamada em curso no máximo a cada 2,4 s. */
    public static void tocarRetornoSeDeuTempo() {
        long agora = Util.getMillis();
        if (agora - ultimoRetornoMs < Ringtones.RINGBACK_PERIOD_MS) return;
        ultimoRetornoMs = agora;
        Ringtones.ringback();
    }

    /** O jogador está entre os participantes e ainda não atendeu? */
    private static boolean souOChamado(CallView chamada, UUID eu) {
        for (CallParticipant p : chamada.participants()) {
            // Only a participant who has not yet accepted counts, so the ringing stops for the
            // player once they answer.
            if (p.playerId().equals(eu) && !p.accepted()) {
                return true;
            }
        }
        return false;
    }

    public static void esquecer() {
        tocandoAgora = null;
        ultimoToqueMs = 0L;
        passo = 0;
    }
}
