package fab.celular.calls.svc;

import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientEvent;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import fab.celular.CelularMod;
import fab.celular.calls.VoiceStatus;

import java.util.UUID;

/**
 * The voice-chat plugin — a bridge between the voice mod and the calls.
 *
 * <p>Its core is {@link #aoOuvirMicrofone}: when someone on a call talks,
 * <strong>we cancel the packet</strong> so nearby players don't hear it, and push the
 * event's own Opus data, without decoding, into the call. Someone not on a call
 * talks normally.
 */
public final class SvcPlugin implements VoicechatPlugin {

    /** The "can't cancel" warning is said only once per voice server start. */
    private static volatile boolean jaAvisouSemCancelar;

    /**
     * The registration whose events we already subscribed to. If the same
     * registration comes in again, the handlers are not registered a second time.
     */
    private static volatile EventRegistration mesaAssinada;

    @Override
    public String getPluginId() {
        return "celular";
    }

    @Override
    public void registerEvents(EventRegistration registro) {
        // Same registration object means the plugin was loaded twice; handlers would otherwise run
        // twice per packet.
        if (registro == mesaAssinada) {
            CelularMod.LOGGER.warn(
                    "[Modern Phone][voice] second plugin wrapper ignored — voice events were already subscribed in this pass");
            return;
        }
        mesaAssinada = registro;
        CelularMod.LOGGER.info("[Modern Phone][voice] voice events subscribed (once)");

        // Voice started on the server: hand the API to the bridge.
        registro.registerEvent(VoicechatServerStartedEvent.class, evento -> {
            // Each voice server start allows the no-cancel warning once more.
            jaAvisouSemCancelar = false;
            SvcAudioBridge.instance().vozSubiu(evento.getVoicechat());
        });

        // Voice stopped: close the lines.
        registro.registerEvent(VoicechatServerStoppedEvent.class, evento -> SvcAudioBridge.instance().vozCaiu());

        // The microphone packet just arrived. Decide whether to divert it.
        registro.registerEvent(MicrophonePacketEvent.class, this::aoOuvirMicrofone);

        // Client-side events: keep the local voice state available to VoiceStatus.
        registro.registerEvent(ClientVoicechatConnectionEvent.class, evento -> {
            guardarSonda(evento);
            CelularMod.LOGGER.info("[Modern Phone][voice] voice chat {}",
                    evento.isConnected() ? "connected" : "disconnected");
        });
        registro.registerEvent(ClientReceiveSoundEvent.StaticSound.class, evento -> {
            guardarSonda(evento);
            VoiceStatus.anotarRecebido(evento.getId(), evento.getRawAudio());
        });
        registro.registerEvent(ClientSoundEvent.class, evento -> {
            guardarSonda(evento);
            VoiceStatus.anotarMicrofone();
        });
    }

    /**
     * Installs, once, a probe that reads the client's voice state: connected, muted,
     * disabled and push-to-talk pressed.
     */
    private static void guardarSonda(ClientEvent evento) {
        // The probe is installed once; later client events only skip here.
        if (VoiceStatus.instalado()) {
            return;
        }
        VoicechatClientApi voz = evento.getVoicechat();
        if (voz == null) {
            return;
        }
        // Order matters to VoiceStatus: connected, muted, disabled, push-to-talk pressed.
        VoiceStatus.instalarSonda(() -> new boolean[]{
                !voz.isDisconnected(),
                voz.isMuted(),
                voz.isDisabled(),
                voz.isPushToTalkKeyPressed()
        });
    }

    private void aoOuvirMicrofone(MicrophonePacketEvent evento) {
        try {
            // Any failure drops only this packet's diversion; the voice mod keeps handling events.
            desviar(evento);
        } catch (Throwable falha) {
            // A failure here must not break the voice mod's event handling.
            CelularMod.LOGGER.warn("[Modern Phone] microphone packet dropped: {}", falha.toString());
        }
    }

    private void desviar(MicrophonePacketEvent evento) {
        UUID falante = quemFala(evento);
        if (falante == null) {
            return;
        }
        SvcAudioBridge ponte = SvcAudioBridge.instance();
        // Players not on a call keep normal proximity voice.
        if (!ponte.naLinha(falante)) {
            return;
        }

        // Marked before cancelling, so a muted caller is still silenced nearby while not shown as
        // talking.
        ponte.marcarFala(falante);

        // If the packet can't be cancelled, the call may leak to nearby players;
        // warn once.
        if (evento.isCancellable()) {
            // Cancelling keeps the caller from also being heard nearby.
            evento.cancel();
        } else if (!jaAvisouSemCancelar) {
            jaAvisouSemCancelar = true;
            CelularMod.LOGGER.warn(
                    "[Modern Phone] this version of the voice mod does not allow canceling the packet — the call may be heard by nearby players");
        }

        MicrophonePacket pacote = evento.getPacket();
        if (pacote != null) {
            // The Opus data is relayed as is, with no decode or re-encode.
            ponte.repassar(falante, pacote.getOpusEncodedData());
        }
    }

    /**
     * Who's talking, from the connection that carried the packet; null if it can't
     * be told.
     */
    private static UUID quemFala(MicrophonePacketEvent evento) {
        VoicechatConnection conexao = evento.getSenderConnection();
        if (conexao == null) {
            return null;
        }
        try {
            // Any failure reading the player yields null, so the packet passes untouched.
            return conexao.getPlayer().getUuid();
        } catch (Throwable falha) {
            return null;
        }
    }
}
