package com.lanvotro.calls.svc;

import com.lanvotro.CelularMod;
import com.lanvotro.calls.VoiceStatus;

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

import java.util.UUID;

/**
 * Plugin do Simple Voice Chat: liga os eventos de voz à {@link SvcAudioBridge}
 * e ao {@link VoiceStatus}.
 */
public final class SvcPlugin implements VoicechatPlugin {

    /** Já avisou que o pacote do microfone não pode ser cancelado. */
    private static volatile boolean jaAvisouSemCancelar;

    /** O último registro assinado, para não assinar os eventos duas vezes no mesmo registro. */
    private static volatile EventRegistration mesaAssinada;

    /**
     * This id identifies the plugin to Simple Voice Chat.
     */
    @Override
    public String getPluginId() {
        return "celular";
    }

    @Override
    public void registerEvents(EventRegistration registro) {
        // The same registration object delivered again is ignored, so each event is not handled
        // twice. A new registration object subscribes again.
        if (registro == mesaAssinada) {
            CelularMod.LOGGER.warn("[Modern Phone][voice] second plugin wrapper ignored — voice events were already subscribed in this pass");
            return;
        }
        mesaAssinada = registro;
        CelularMod.LOGGER.info("[Modern Phone][voice] voice events subscribed (once)");
        registro.registerEvent(VoicechatServerStartedEvent.class, evento -> {
            // A new server start allows one more warning about packets that cannot be canceled.
            jaAvisouSemCancelar = false;
            SvcAudioBridge.instance().vozSubiu(evento.getVoicechat());
        });
        registro.registerEvent(VoicechatServerStoppedEvent.class, evento -> SvcAudioBridge.instance().vozCaiu());
        registro.registerEvent(MicrophonePacketEvent.class, this::aoOuvirMicrofone);

        // Eventos do cliente: instalam a sonda e anotam o áudio recebido e do microfone.
        registro.registerEvent(ClientVoicechatConnectionEvent.class, evento -> {
            // Any client event can be the first one, so each handler tries to install the probe.
            guardarSonda(evento);
            CelularMod.LOGGER.info("[Modern Phone][voice] voice chat {}", evento.isConnected() ? "connected" : "disconnected");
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
     * Instala uma vez só a sonda que lê do cliente o estado da voz: conectado,
     * mudo, desativado e tecla de falar pressionada.
     */
    private static void guardarSonda(ClientEvent evento) {
        // Installs the probe only once. Later events with a different client API leave the first
        // one in place.
        if (VoiceStatus.instalado()) return;
        VoicechatClientApi voz = evento.getVoicechat();
        if (voz == null) return;
        // The order of the array is connected, muted, disabled, push-to-talk.
        VoiceStatus.instalarSonda(() -> new boolean[] {
                !voz.isDisconnected(), voz.isMuted(), voz.isDisabled(), voz.isPushToTalkKeyPressed()});
    }

    private void aoOuvirMicrofone(MicrophonePacketEvent evento) {
        try {
            desviar(evento);
        } catch (Throwable falha) {
            CelularMod.LOGGER.warn("[Modern Phone] microphone packet dropped: {}", falha.toString());
        }
    }

    private void desviar(MicrophonePacketEvent evento) {
        UUID falante = quemFala(evento);
        if (falante == null) return;

        SvcAudioBridge ponte = SvcAudioBridge.instance();
        // Players who are not on a line get no timestamp and no forwarding, and their packet goes
        // on to proximity chat untouched.
        if (!ponte.naLinha(falante)) return; // fora de ligação: o SVC segue normalmente

        ponte.marcarFala(falante);
        // Cancela o pacote para a fala da ligação não ser ouvida por quem está por perto.
        if (evento.isCancellable()) {
            // Canceling happens before forwarding, so call audio never also reaches nearby
            // players, as long as the event can be canceled.
            evento.cancel();
        } else if (!jaAvisouSemCancelar) {
            jaAvisouSemCancelar = true;
            CelularMod.LOGGER.warn("[Modern Phone] this version of the voice mod does not allow canceling the packet — the call may be heard by nearby players");
        }
        MicrophonePacket pacote = evento.getPacket();
        // The audio is forwarded even when canceling was not possible, so the call keeps working.
        // Nearby players may still hear it.
        if (pacote != null) ponte.repassar(falante, pacote.getOpusEncodedData());
    }

    /** O UUID de quem mandou o pacote, ou {@code null} se não dá para saber. */
    private static UUID quemFala(MicrophonePacketEvent evento) {
        VoicechatConnection conexao = evento.getSenderConnection();
        if (conexao == null) return null;
        try {
            // Any failure to resolve the sender counts as an unknown speaker, and the packet is
            // left to Simple Voice Chat.
            return conexao.getPlayer().getUuid();
        } catch (Throwable falha) {
            return null;
        }
    }
}
