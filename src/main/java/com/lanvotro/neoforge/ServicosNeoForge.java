/*
 * Answers the common Servicos queries for NeoForge by delegating to FML's static state for the
 * dist, mod list and config folder. Payloads are sent through PacketDistributor. The only state is
 * the mod version, which is read once and then cached.
 */
package com.lanvotro.neoforge;

import com.lanvotro.plataforma.Servicos;

import java.nio.file.Path;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A interface vista do NeoForge. {@link CelularNeoForge} a instala antes do
 * montador rodar, e apenas lá.
 */
final class ServicosNeoForge implements Servicos {

    /**
     * Filled lazily on the first versaoDoMod call, without locking; concurrent first calls would
     * just compute the same value twice.
     */
    private String versao;

    @Override
    public boolean ehCliente() {
        return FMLEnvironment.dist.isClient();
    }

    @Override
    public boolean modCarregado(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public Path pastaConfig() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public String versaoDoMod() {
        // A failed or missing lookup caches "?" as well, so it is never retried.
        if (versao == null) versao = lerVersao();
        return versao;
    }

    private static String lerVersao() {
        // Any Throwable from the lookup also yields "?".
        try {
            return ModList.get().getModContainerById("celular")
                    .map(container -> container.getModInfo().getVersion().toString())
                    .orElse("?");
        } catch (Throwable semContainer) {
            return "?";
        }
    }

    @Override
    public String carregador() {
        return "NeoForge";
    }

    @Override
    public void enviarAoJogador(ServerPlayer destino, CustomPacketPayload carga) {
        PacketDistributor.sendToPlayer(destino, carga);
    }

    @Override
    public void enviarAoServidor(CustomPacketPayload carga) {
        PacketDistributor.sendToServer(carga);
    }
}
