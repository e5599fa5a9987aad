package com.lanvotro.net;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * The slice of the loader's channel registrar the protocol uses;
 * {@link Packets#registrarCanais(Registrador)} declares each channel once. A
 * channel flows to the client only, to the server only, or both ways - each
 * is its own call.
 */
public interface Registrador
{
    <T extends CustomPacketPayload> void aoCliente(CustomPacketPayload.Type<T> canal, StreamCodec<RegistryFriendlyByteBuf, T> codec, Consumer<T> acao);

    <T extends CustomPacketPayload> void aoServidor(CustomPacketPayload.Type<T> canal, StreamCodec<RegistryFriendlyByteBuf, T> codec, BiConsumer<ServerPlayer, T> acao);

    <T extends CustomPacketPayload> void aoAmbos(CustomPacketPayload.Type<T> canal, StreamCodec<RegistryFriendlyByteBuf, T> codec, Consumer<T> acaoCliente,
                                                 BiConsumer<ServerPlayer, T> acaoServidor);
}
