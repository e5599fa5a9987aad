/*
 * Gives the shared code its Forge answers: which side is running, whether a mod is loaded, the
 * config folder, this mod's version, the loader name, and sending payloads. Both send methods go
 * through RegistradorForge.canal(), so RegistradorForge.montar must have run first.
 */
package com.lanvotro.forge;

import com.lanvotro.plataforma.Servicos;

import java.nio.file.Path;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.PacketDistributor;

final class ServicosForge implements Servicos {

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
        // Returns "?" when the celular container is missing, and also when the lookup throws
        // anything.
        try {
            return ModList.get().getModContainerById("celular")
                    .map(container -> container.getModInfo().getVersion().toString())
                    .orElse("?");
        } catch (Throwable falha) {

            return "?";
        }
    }

    @Override
    public String carregador() {
        return "Forge";
    }

    @Override
    public void enviarAoJogador(ServerPlayer destino, CustomPacketPayload carga) {
        // Targets exactly one player, from the server side.
        RegistradorForge.canal().send(carga, PacketDistributor.PLAYER.with(destino));
    }

    @Override
    public void enviarAoServidor(CustomPacketPayload carga) {
        // Sends from the client to the server it is connected to.
        RegistradorForge.canal().send(carga, PacketDistributor.SERVER.noArg());
    }
}
