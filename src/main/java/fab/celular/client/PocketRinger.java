package fab.celular.client;

import fab.celular.data.calls.CallParticipant;
import fab.celular.data.calls.CallView;
import fab.celular.gui.CelularScreen;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Toca o toque de chamada enquanto o jogador está recebendo uma ligação e
 * conta as chamadas perdidas.
 */
public final class PocketRinger {
    private static final long RINGBACK_PERIOD_MS = 2400;

    private static volatile int perdidas;

    public static int missedCalls() { return perdidas; }

    public static void clearMissed() { perdidas = 0; }

    /** Conta uma chamada perdida, gera a notificação e avisa no chat se nenhuma tela estiver aberta. */
    public static void registerMissed(String nome) {
        // Missed calls are counted even when sound is off; only the chat line respects quiet and
        // mute.
        perdidas++;
        String quem = (nome == null || nome.isBlank()) ? "Unknown" : nome;
        NotificationCenter.push("Contacts",
                "Missed call", "from " + quem, "");

        try {
            class_310 cliente = class_310.method_1551();
            // The chat line is shown only with no screen open and the HUD present, and when
            // neither silent nor mute is on.
            if (cliente.field_1755 == null && cliente.field_1705 != null
                    && !ClientPrefs.calado() && !ClientPrefs.semSom()) {
                cliente.field_1705.method_1758(class_2561.method_43470(
                        "\ud83d\udcf1 Missed call from " + quem), false);
            }
        } catch (Throwable ignored) {   }
    }

    /** Chamada que está tocando agora. */
    private static UUID tocandoAgora;

    /** Momento do último toque. */
    private static long ultimoToqueMs;

    /** Passo atual do toque, para alternar as notas. */
    private static int passo;

    /** Atualiza o toque a partir do estado da chamada; fora de "ringing", para de tocar. */
    public static void onCallSnapshot(CallView chamada) {
        if (chamada == null || !chamada.inCall()
                || !"ringing".equalsIgnoreCase(chamada.state())) {
            esquecer();
            return;
        }

        class_310 cliente = class_310.method_1551();
        if (cliente.field_1724 == null) return;
        // Only an unanswered participant hears the ringtone; the caller hears the ringback
        // instead.
        if (!souOChamado(chamada, cliente.field_1724.method_5667())) return;

        // Chamada nova: recomeça o toque do início.
        if (!Objects.equals(chamada.callId(), tocandoAgora)) {
            tocandoAgora = chamada.callId();
            ultimoToqueMs = 0;
            passo = 0;
        }

        // Com a tela do celular aberta, quem toca é a própria tela.
        if (cliente.field_1755 instanceof CelularScreen) return;

        tocarSeDeuTempo();
    }

    public static void tocarSeDeuTempo() {
        long agora = class_156.method_658();
        // With ultimoToqueMs at 0 the first call always plays; passo advances only when a note
        // actually plays.
        if (agora - ultimoToqueMs < Ringtones.periodMs()) return;
        ultimoToqueMs = agora;
        Ringtones.play(passo++);
    }

    private static long ultimoRetornoMs;

    /** Tom de retorno para quem está ligando, no máximo um a cada período. */
    public static void tocarRetornoSeDeuTempo() {
        long agora = class_156.method_658();
        // Same throttle as the ringtone, but on its own timestamp so the two don't share timing.
        if (agora - ultimoRetornoMs < RINGBACK_PERIOD_MS) return;
        ultimoRetornoMs = agora;
        Ringtones.ringback();
    }

    /** Verdadeiro se o jogador participa da chamada e ainda não atendeu. */
    private static boolean souOChamado(CallView chamada,
                                       UUID eu) {
        for (CallParticipant p : chamada.participants()) {
            if (p.playerId().equals(eu) && !p.accepted()) return true;
        }
        return false;
    }

    public static void esquecer() {
        tocandoAgora = null;
        ultimoToqueMs = 0;
        passo = 0;
    }

    private PocketRinger() {}
}
