package com.lanvotro.plataforma;

import java.nio.file.Path;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Everything common code needs from the loader it is running on.
 */
public interface Servicos {
    /** True when running on the client. */
    boolean ehCliente();

    /** Is another mod present? */
    boolean modCarregado(String modId);

    /** The game's configuration directory. */
    Path pastaConfig();

    /** The version string taken from the mod's own metadata. */
    String versaoDoMod();

    /** The loader's name, for display and diagnostics. */
    String carregador();

    /** Server-to-client send. */
    void enviarAoJogador(ServerPlayer destino, CustomPacketPayload carga);

    /** Client-to-server send. */
    void enviarAoServidor(CustomPacketPayload carga);
}
