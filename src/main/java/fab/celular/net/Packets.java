package fab.celular.net;

import fab.celular.CelularMod;
import fab.celular.calls.CallCoordinator;
import fab.celular.client.DeviceClient;
import fab.celular.data.ClientBridge;
import fab.celular.server.DeviceService;
import fab.celular.server.SongRelay;

import io.netty.buffer.ByteBuf;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * The phone's wire channel: the shared codecs of the payloads and the registration of their
 * handlers.
 *
 * <p>Each payload addressed to the server carries the {@code ownerId} of the device it acts on,
 * and the server checks it before acting.
 */
public final class Packets {

    /** Protocol version of the phone's channel. */
    public static final int PROTOCOLO_VERSAO = 2;
    /**
     * Built from PROTOCOLO_VERSAO, e.g. version 2 gives "cel-linha-2".
     */
    public static final String PROTOCOLO = "cel-linha-" + PROTOCOLO_VERSAO;

    private Packets() {}

    /** Per-field string limits of the payloads. */
    static final class_9139<ByteBuf, String> ROTULO = class_9135.method_56364(16);
    static final class_9139<ByteBuf, String> ETIQUETA = class_9135.method_56364(32);
    static final class_9139<ByteBuf, String> DISCAGEM = class_9135.method_56364(256);
    static final class_9139<ByteBuf, String> RECADO = class_9135.method_56364(200);
    static final class_9139<ByteBuf, String> CARGA = class_9135.method_56364(ActionPacket.MAX_VALUE_LENGTH);
    static final class_9139<ByteBuf, String> QUADRO = class_9135.method_56364(CallFramePacket.FRAME_MAX_LEN);

    /** Payload type under the {@code celular} namespace. */
    static <T extends class_8710> class_8710.class_9154<T> canal(String nome) {
        // Every payload id is "celular:<name>", so names must be unique across all payloads.
        return new class_8710.class_9154<>(class_2960.method_60655("celular", nome));
    }

    /** Registers every payload with its codec and handlers. */
    public static void registrarCanais(Registrador mesa) {
        mesa.aoCliente(OpenDevicePacket.TYPE, OpenDevicePacket.STREAM_CODEC,
                noCliente("open the phone", p -> ClientBridge.openPhone(p.ownerId())));
        mesa.aoCliente(DeviceSyncPacket.TYPE, DeviceSyncPacket.STREAM_CODEC,
                noCliente("sync the phone", p -> ClientBridge.receiveSnapshot(p.snapshot())));

        // A null check means any player that passes podeFalar runs the action; the owner check is
        // then left to the DeviceService method.
        mesa.aoServidor(SyncRequestPacket.TYPE, SyncRequestPacket.STREAM_CODEC,
                noServidor("handle the sync request", null,
                        (dono, p) -> DeviceService.syncRequested(dono, p.ownerId())));
        mesa.aoServidor(ActionPacket.TYPE, ActionPacket.STREAM_CODEC,
                noServidor("run the app action", null,
                        (dono, p) -> DeviceService.handleAction(dono, p.ownerId(), p.action(), p.value())));

        mesa.aoServidor(ImageRequestPacket.TYPE, ImageRequestPacket.STREAM_CODEC,
                noServidor("handle the image request", null,
                        (dono, p) -> DeviceService.imagemPedida(dono, p.ownerId(), p.imageId())));

        mesa.aoCliente(ImageBlobPacket.TYPE, ImageBlobPacket.STREAM_CODEC,
                noCliente("receive the image pixels", Packets::entregarImagem));

        mesa.aoCliente(NoticePacket.TYPE, NoticePacket.STREAM_CODEC,
                noCliente("show the notice", p -> ClientBridge.receiveNotice(p.text())));

        mesa.aoCliente(PinResultPacket.TYPE, PinResultPacket.STREAM_CODEC,
                noCliente("apply the PIN result", Packets::aplicarVeredito));

        // Starting a call needs canSendVoicePacket for the packet's owner; accept, end and mute
        // use canManageActiveCall instead.
        mesa.aoServidor(CallStartPacket.TYPE, CallStartPacket.STREAM_CODEC,
                noServidor("start the call", DeviceService::canSendVoicePacket,
                        (dono, p) -> CallCoordinator.startCall(dono, p.kind(), p.target())));
        mesa.aoServidor(CallAcceptPacket.TYPE, CallAcceptPacket.STREAM_CODEC,
                noServidor("answer the call", DeviceService::canManageActiveCall,
                        (dono, p) -> CallCoordinator.acceptCall(dono, p.callId())));
        mesa.aoServidor(CallEndPacket.TYPE, CallEndPacket.STREAM_CODEC,
                noServidor("end the call", DeviceService::canManageActiveCall,
                        (dono, p) -> CallCoordinator.endCall(dono, p.callId())));
        mesa.aoServidor(CallMutePacket.TYPE, CallMutePacket.STREAM_CODEC,
                noServidor("toggle mute", DeviceService::canManageActiveCall,
                        (dono, p) -> CallCoordinator.setMuted(dono, p.callId(), p.muted())));
        mesa.aoCliente(CallSyncPacket.TYPE, CallSyncPacket.STREAM_CODEC,
                noCliente("sync the call", p -> ClientBridge.receberEstadoDaChamada(p.snapshot())));

        // Songs reach the server in chunks plus a control packet; nearby clients get a broadcast.
        mesa.aoServidor(SongChunkPacket.TYPE, SongChunkPacket.STREAM_CODEC,
                noServidor("receive the song chunk", DeviceService::podeUsarAparelho,
                        (dono, p) -> SongRelay.chunk(dono, p.songId(), p.index(), p.total(), p.data())));
        mesa.aoServidor(SongControlPacket.TYPE, SongControlPacket.STREAM_CODEC,
                noServidor("control the song", DeviceService::podeUsarAparelho,
                        (dono, p) -> SongRelay.controle(dono, p.songId(), p.name(), p.volume(), p.play())));
        mesa.aoCliente(SongBroadcastPacket.TYPE, SongBroadcastPacket.STREAM_CODEC,
                noCliente("play the nearby song", Packets::entregarMusica));

        // Two-way: clients send their camera frame up, the server relays it and clients draw it.
        mesa.aoAmbos(CallFramePacket.TYPE, CallFramePacket.STREAM_CODEC,
                noCliente("draw the remote frame", p -> ClientBridge.receberQuadroDaCamera(p.ownerId(), p.callId(), p.pixels())),
                noServidor("relay the frame", DeviceService::canSendCameraFrame,
                        (dono, p) -> CallCoordinator.broadcastCameraFrame(dono, p.callId(), p.pixels())));
    }

    /** Client handler: a failure is logged with context and dropped. */
    private static <T extends class_8710> Consumer<T> noCliente(String assunto, Consumer<T> acao) {
        return pacote -> {
            try {
                acao.accept(pacote);
            } catch (RuntimeException falha) {
                queixa(assunto, falha);
            }
        };
    }

    /**
     * Server handler: drops packets from players that may not talk, then runs the action if the
     * check ({@code pode}, {@code null} for none) passes for the packet's owner. A failure is
     * logged with context and dropped.
     */
    private static <T extends class_8710 & Packets.DoDono> BiConsumer<class_3222, T> noServidor(
            String assunto, BiPredicate<class_3222, UUID> pode, BiConsumer<class_3222, T> acao) {
        return (dono, pacote) -> {
            try {
                // podeFalar is checked before the per-payload test and drops the packet with no
                // reply.
                if (!DeviceService.podeFalar(dono)) return;
                // The test gets the packet's claimed ownerId, not the sender's own UUID, so each
                // check must compare the two itself.
                if (pode == null || pode.test(dono, pacote.ownerId())) {
                    acao.accept(dono, pacote);
                }
            } catch (RuntimeException falha) {
                queixa(assunto, falha);
            }
        };
    }

    private static void entregarMusica(SongBroadcastPacket musica) {
        DeviceClient.receiveSong(
                musica.sourceId(), musica.name(), musica.startTick(), musica.volume(), musica.events());
    }

    private static void entregarImagem(ImageBlobPacket imagem) {
        DeviceClient.receiveImageBlob(imagem.imageId(), imagem.png());
    }

    private static void aplicarVeredito(PinResultPacket veredito) {
        // A failed verdict only marks the failure on the client; nothing here counts attempts.
        if (veredito.ok()) {
            DeviceClient.markPinUnlocked(veredito.ownerId());
        } else {
            DeviceClient.markPinFailed(veredito.ownerId());
        }
    }

    private static void queixa(String assunto, Throwable falha) {
        CelularMod.LOGGER.error("[Modern Phone] could not {}", assunto, falha);
    }

    /**
     * Marker for the payloads that have an {@code ownerId} — lets the validating handler read the
     * owner without hard-coding each type.
     */
    interface DoDono {
        UUID ownerId();
    }
}
