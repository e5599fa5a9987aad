/*
 * Adapts the common Registrador onto the NeoForge PayloadRegistrar that CelularNeoForge opens
 * under version "cel-linha-2". Each registration method picks a direction: to the client, to the
 * server, or both through a DirectionalPayloadHandler. Every action is wrapped the same way: the
 * handler queues the work onto the main thread with enqueueWork. Any Throwable from the action is
 * caught and logged with the channel id instead of reaching the network layer.
 */
package com.lanvotro.neoforge;

import com.lanvotro.CelularMod;
import com.lanvotro.net.Registrador;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.DirectionalPayloadHandler;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * O nosso {@link Registrador}, na linguagem dos pacotes do NeoForge: registra
 * cada canal e embrulha o handler num enfileiramento para rodar na thread
 * principal, com as falhas apanhadas e registradas no log.
 */
final class RegistradorNeoForge implements Registrador {

    /**
     * Only used while Packets.registrarCanais runs inside the payload registration listener.
     */
    private final PayloadRegistrar mesa;

    RegistradorNeoForge(PayloadRegistrar mesa) {
        this.mesa = mesa;
    }

    @Override
    public <T extends CustomPacketPayload> void aoCliente(CustomPacketPayload.Type<T> tipo,
                                                          StreamCodec<RegistryFriendlyByteBuf, T> codec,
                                                          Consumer<T> acao) {
        mesa.playToClient(tipo, codec, descendo(tipo, acao));
    }

    @Override
    public <T extends CustomPacketPayload> void aoServidor(CustomPacketPayload.Type<T> tipo,
                                                           StreamCodec<RegistryFriendlyByteBuf, T> codec,
                                                           BiConsumer<ServerPlayer, T> acao) {
        mesa.playToServer(tipo, codec, subindo(tipo, acao));
    }

    @Override
    public <T extends CustomPacketPayload> void aoAmbos(CustomPacketPayload.Type<T> tipo,
                                                        StreamCodec<RegistryFriendlyByteBuf, T> codec,
                                                        Consumer<T> noCliente,
                                                        BiConsumer<ServerPlayer, T> noServidor) {
        // The first handler serves packets arriving on the client and the second serves those
        // arriving on the server; both share the same codec.
        mesa.playBidirectional(tipo, codec,
                new DirectionalPayloadHandler<>(descendo(tipo, noCliente), subindo(tipo, noServidor)));
    }

    private static <T extends CustomPacketPayload> IPayloadHandler<T> descendo(CustomPacketPayload.Type<T> tipo, Consumer<T> acao) {
        // The action runs later on the main thread, so its exceptions surface here rather than in
        // the network handler. Catching Throwable also holds back Errors.
        return (pacote, contexto) -> contexto.enqueueWork(() -> {
            try {
                acao.accept(pacote);
            } catch (Throwable falha) {
                queixa(tipo, falha);
            }
        });
    }

    private static <T extends CustomPacketPayload> IPayloadHandler<T> subindo(CustomPacketPayload.Type<T> tipo, BiConsumer<ServerPlayer, T> acao) {
        return (pacote, contexto) -> contexto.enqueueWork(() -> {
            try {
                // The sender is read inside the queued work. If it is not a ServerPlayer, the
                // packet is dropped without a log line.
                Player entidade = contexto.player();
                if (entidade instanceof ServerPlayer remetente) acao.accept(remetente, pacote);
            } catch (Throwable falha) {
                queixa(tipo, falha);
            }
        });
    }

    /** Registra no log a falha que um handler deixou escapar. */
    private static void queixa(CustomPacketPayload.Type<?> tipo, Throwable falha) {
        // The first argument fills the {} with the channel id; the throwable is passed as the
        // trailing argument.
        CelularMod.LOGGER.error("[Modern Phone] channel {} escaped the wrapper", tipo.id(), falha);
    }
}
