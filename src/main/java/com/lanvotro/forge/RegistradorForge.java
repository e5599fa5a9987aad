/*
 * Implements Registrador on top of a Forge payload channel. montar builds the play-phase protocol
 * for celular:linha and lets Packets.registrarCanais add each packet to the clientbound,
 * serverbound or bidirectional flow. It then builds the channel and keeps it in a static field,
 * which ServicosForge reads to send. Every handler marks its packet as handled and queues the real
 * work on the main thread, logging any failure instead of letting it escape.
 */
package com.lanvotro.forge;

import com.lanvotro.CelularMod;
import com.lanvotro.net.Packets;
import com.lanvotro.net.Registrador;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.payload.PayloadFlow;
import net.minecraftforge.network.payload.PayloadProtocol;

final class RegistradorForge implements Registrador {

    /**
     * Stays null until montar runs, and canal() returns this field as it stands.
     */
    private static Channel<CustomPacketPayload> canal;

    private final PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> desce;
    private final PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> sobe;
    private final PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> duasMaos;

    /**
     * All three flows come from the one protocol, so packets added to any of them end up on the
     * same channel.
     */
    private RegistradorForge(PayloadProtocol<RegistryFriendlyByteBuf, CustomPacketPayload> jogo) {
        this.desce = jogo.clientbound();
        this.sobe = jogo.serverbound();
        this.duasMaos = jogo.bidirectional();
    }

    static void montar() {
        PayloadProtocol<RegistryFriendlyByteBuf, CustomPacketPayload> jogo =
                ChannelBuilder.named(ResourceLocation.fromNamespaceAndPath("celular", "linha"))
                        .networkProtocolVersion(2)
                        .payloadChannel()
                        .play();

        RegistradorForge mesa = new RegistradorForge(jogo);
        Packets.registrarCanais(mesa);
        // The channel is built only after registrarCanais returns, so every add call has already
        // landed in the protocol.
        canal = mesa.desce.build();
    }

    static Channel<CustomPacketPayload> canal() {
        return canal;
    }

    @Override
    public <T extends CustomPacketPayload> void aoCliente(CustomPacketPayload.Type<T> tipo,
                                                          StreamCodec<RegistryFriendlyByteBuf, T> codec,
                                                          Consumer<T> acao) {
        // The decoded packet is passed to the client action on the main thread.
        desce.add(tipo, codec,
                (pacote, contexto) -> naThreadPrincipal(contexto, () -> acao.accept(pacote)));
    }

    @Override
    public <T extends CustomPacketPayload> void aoServidor(CustomPacketPayload.Type<T> tipo,
                                                           StreamCodec<RegistryFriendlyByteBuf, T> codec,
                                                           BiConsumer<ServerPlayer, T> acao) {
        sobe.add(tipo, codec, (pacote, contexto) -> comRemetente(contexto, pacote, acao));
    }

    @Override
    public <T extends CustomPacketPayload> void aoAmbos(CustomPacketPayload.Type<T> tipo,
                                                        StreamCodec<RegistryFriendlyByteBuf, T> codec,
                                                        Consumer<T> noCliente,
                                                        BiConsumer<ServerPlayer, T> noServidor) {
        duasMaos.add(tipo, codec, (pacote, contexto) -> {
            // The side is decided per packet: the client branch runs noCliente, and the server
            // branch goes through the sender check.
            if (contexto.isClientSide()) {
                naThreadPrincipal(contexto, () -> noCliente.accept(pacote));
            } else {
                comRemetente(contexto, pacote, noServidor);
            }
        });
    }

    private static <T> void comRemetente(CustomPayloadEvent.Context contexto, T pacote,
                                         BiConsumer<ServerPlayer, T> acao) {
        // A packet without a sending player is marked handled and dropped, and its action never
        // runs.
        ServerPlayer remetente = contexto.getSender();
        if (remetente == null) {

            contexto.setPacketHandled(true);
            return;
        }
        naThreadPrincipal(contexto, () -> acao.accept(remetente, pacote));
    }

    private static void naThreadPrincipal(CustomPayloadEvent.Context contexto, Runnable trabalho) {
        // Marks the packet handled before queuing the work, and catches every Throwable inside the
        // queued task, so a failing action only logs the error and the packet is lost.
        contexto.setPacketHandled(true);
        contexto.enqueueWork(() -> {
            try {
                trabalho.run();
            } catch (Throwable falha) {

                CelularMod.LOGGER.error("[Modern Phone] packet dropped on the way to the game", falha);
            }
        });
    }
}
