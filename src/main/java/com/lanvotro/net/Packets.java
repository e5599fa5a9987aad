package com.lanvotro.net;

import com.lanvotro.CelularMod;
import com.lanvotro.calls.CallCoordinator;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.ClientBridge;
import com.lanvotro.server.DeviceService;
import com.lanvotro.server.SongRelay;

import io.netty.buffer.ByteBuf;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * The protocol's whole visible surface: the channel names, the field sizes the
 * stream codecs enforce, and the registration that wires each channel to its
 * handler.
 *
 * <p>
 * Each handler is guarded by {@link Packets#noCliente} or
 * {@link Packets#noServidor}, which log a failure under the channel's action
 * instead of letting it escape.
 * </p>
 */
public final class Packets
{
    /** The protocol version, part of {@link #PROTOCOLO}. */
    public static final int PROTOCOLO_VERSAO = 2;

    /** The protocol name, built from the version. */
    public static final String PROTOCOLO = "cel-linha-" + PROTOCOLO_VERSAO;

    // UTF-8 strings, each with a length cap for its field
    static final StreamCodec<ByteBuf, String> ROTULO = ByteBufCodecs.stringUtf8(16),            // call kind
            ETIQUETA = ByteBufCodecs.stringUtf8(32),                 // action name
            DISCAGEM = ByteBufCodecs.stringUtf8(256),                // call target
            RECADO = ByteBufCodecs.stringUtf8(200),                  // brief notice line
            CARGA = ByteBufCodecs.stringUtf8(ActionPacket.MAX_VALUE_LENGTH),
            QUADRO = ByteBufCodecs.stringUtf8(CallFramePacket.FRAME_MAX_LEN);

    /**
     * Holds only static members, so it is never instantiated.
     */
    private Packets()
    {
    }

    /** Every packet lives in the {@code celular} namespace under its own path. */
    static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> canal(String nome)
    {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("celular", nome));
    }

    /**
     * Wires every channel to its handler. Each one is guarded by its own
     * {@code try-catch} in {@link Packets#noCliente} or {@link Packets#noServidor},
     * and the log names the channel's action.
     */
    public static void registrarCanais(Registrador mesa)
    {
        // Server tells a client to open the phone.
        mesa.aoCliente(OpenDevicePacket.TYPE, OpenDevicePacket.STREAM_CODEC,
                noCliente("open the phone", p -> ClientBridge.openPhone(p.ownerId())));

        // Server pushes a device snapshot to the client.
        mesa.aoCliente(DeviceSyncPacket.TYPE, DeviceSyncPacket.STREAM_CODEC,
                noCliente("sync the phone", p -> ClientBridge.receiveSnapshot(p.snapshot())));

        // Requests from the client to the server.
        mesa.aoServidor(SyncRequestPacket.TYPE, SyncRequestPacket.STREAM_CODEC,
                noServidor("handle the sync request", null, (dono, p) -> DeviceService.syncRequested(dono, p.ownerId())));
        // Action and image requests pass null as the filter, so only podeFalar guards them.
        mesa.aoServidor(ActionPacket.TYPE, ActionPacket.STREAM_CODEC,
                noServidor("run the app action", null, (dono, p) -> DeviceService.handleAction(dono, p.ownerId(), p.action(), p.value())));
        mesa.aoServidor(ImageRequestPacket.TYPE, ImageRequestPacket.STREAM_CODEC,
                noServidor("handle the image request", null, (dono, p) -> DeviceService.imagemPedida(dono, p.ownerId(), p.imageId())));
        mesa.aoCliente(ImageBlobPacket.TYPE, ImageBlobPacket.STREAM_CODEC,
                noCliente("receive the image pixels", Packets::entregarImagem));

        // Server posts a brief notice to the client.
        mesa.aoCliente(NoticePacket.TYPE, NoticePacket.STREAM_CODEC,
                noCliente("show the notice", p -> ClientBridge.receiveNotice(p.text())));

        // Server's verdict on a PIN guess.
        mesa.aoCliente(PinResultPacket.TYPE, PinResultPacket.STREAM_CODEC,
                noCliente("apply the PIN result", Packets::aplicarVeredito));

        // --- calls ---------------------------------------------------------
        mesa.aoServidor(CallStartPacket.TYPE, CallStartPacket.STREAM_CODEC,
                noServidor("start the call", DeviceService::canSendVoicePacket, (dono, p) -> CallCoordinator.startCall(dono, p.kind(), p.target())));
        mesa.aoServidor(CallAcceptPacket.TYPE, CallAcceptPacket.STREAM_CODEC,
                noServidor("answer the call", DeviceService::canManageActiveCall, (dono, p) -> CallCoordinator.acceptCall(dono, p.callId())));
        mesa.aoServidor(CallEndPacket.TYPE, CallEndPacket.STREAM_CODEC,
                noServidor("end the call", DeviceService::canManageActiveCall, (dono, p) -> CallCoordinator.endCall(dono, p.callId())));
        mesa.aoServidor(CallMutePacket.TYPE, CallMutePacket.STREAM_CODEC,
                noServidor("toggle mute", DeviceService::canManageActiveCall, (dono, p) -> CallCoordinator.setMuted(dono, p.callId(), p.muted())));
        mesa.aoCliente(CallSyncPacket.TYPE, CallSyncPacket.STREAM_CODEC,
                noCliente("sync the call", p -> ClientBridge.receberEstadoDaChamada(p.snapshot())));

        // --- music streaming -----------------------------------------------
        mesa.aoServidor(SongChunkPacket.TYPE, SongChunkPacket.STREAM_CODEC,
                noServidor("receive the song chunk", DeviceService::podeUsarAparelho,
                        (dono, p) -> SongRelay.chunk(dono, p.songId(), p.index(), p.total(), p.data())));
        mesa.aoServidor(SongControlPacket.TYPE, SongControlPacket.STREAM_CODEC,
                noServidor("control the song", DeviceService::podeUsarAparelho,
                        (dono, p) -> SongRelay.controle(dono, p.songId(), p.name(), p.volume(), p.play())));
        mesa.aoCliente(SongBroadcastPacket.TYPE, SongBroadcastPacket.STREAM_CODEC,
                noCliente("play the nearby song", Packets::entregarMusica));

        // A camera frame goes both ways: relayed by the server, drawn by the
        // client.
        mesa.aoAmbos(CallFramePacket.TYPE, CallFramePacket.STREAM_CODEC,
                noCliente("draw the remote frame", p -> ClientBridge.receberQuadroDaCamera(p.ownerId(), p.callId(), p.pixels())),
                noServidor("relay the frame", DeviceService::canSendCameraFrame,
                        (dono, p) -> CallCoordinator.broadcastCameraFrame(dono, p.callId(), p.pixels())));
    }

    /**
     * Runs a client-side handler and logs a failure instead of letting it escape.
     *
     * @param assunto
     *            channel action ("open the phone"), inserted into the message
     * @param acao
     *            the handler
     *
     * @param <T>
     *            packet type
     *
     * @return the guarded handler
     */
    private static <T extends CustomPacketPayload> Consumer<T> noCliente(String assunto, Consumer<T> acao)
    {
        // Only RuntimeException is caught; an Error still propagates to the caller.
        return pacote ->
        {
            try
            {
                acao.accept(pacote);
            }

            catch (RuntimeException falha)
            {
                queixa(assunto, falha);
            }
        };
    }

    /** The server-side counterpart of {@link #noCliente}: a sender who may not
    {@link DeviceService#podeFalar speak} is dropped before any handler runs, and {@code
    crivo}, when not {@code null}, decides by the sender and the packet's {@link DoDono owner}. */
    private static <T extends CustomPacketPayload & DoDono> BiConsumer<ServerPlayer, T> noServidor(String assunto, BiPredicate<ServerPlayer, UUID> crivo,
                                                                                                    BiConsumer<ServerPlayer, T> acao)
    {
        // podeFalar runs before the filter, so a sender it refuses never reaches crivo or the
        // handler.
        return (dono, pacote) ->
        {
            try
            {
                // Senders who may not speak are dropped.
                if (!DeviceService.podeFalar(dono)) return;

                // The filter, when given, must accept the sender for the packet's owner.
                if (crivo == null || crivo.test(dono, pacote.ownerId())) acao.accept(dono, pacote);
            }

            catch (RuntimeException falha)
            {
                queixa(assunto, falha);
            }
        };
    }

    /** Hands a broadcast song to the client. */
    private static void entregarMusica(SongBroadcastPacket musica)
    {
        DeviceClient.receiveSong(musica.sourceId(), musica.name(), musica.startTick(), musica.volume(), musica.events());
    }

    /** Hands the image PNG that came back over the wire to the client. */
    private static void entregarImagem(ImageBlobPacket imagem)
    {
        DeviceClient.receiveImageBlob(imagem.imageId(), imagem.png());
    }

    /** Marks the PIN as unlocked or failed, whatever the server answered. */
    private static void aplicarVeredito(PinResultPacket veredito)
    {
        // Any answer other than ok is treated as a failed attempt.
        if (veredito.ok()) DeviceClient.markPinUnlocked(veredito.ownerId());
        else DeviceClient.markPinFailed(veredito.ownerId());
    }

    private static void queixa(String assunto, Throwable falha)
    {
        CelularMod.LOGGER.error("[Modern Phone] could not {}", assunto, falha);
    }

    /** The owner of the device a packet addresses. */
    interface DoDono { UUID ownerId(); }
}
