/*
 * Sends server events on to the device, call and song services. Login runs DeviceService's two
 * login calls and then syncs calls. Logout, server stop and each server tick call their services
 * in the fixed order listed here.
 */
package com.lanvotro.plataforma;

import com.lanvotro.server.DeviceService;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The mod's server hooks — login, logout, server stop and server tick — and the services behind them.
 */
public final class Ganchos {
    private Ganchos() {}

    public static void aoEntrar(ServerPlayer jogador) {
        DeviceService.registrarNoLogin(jogador);
        DeviceService.enviarRetratoInicial(jogador);
        com.lanvotro.calls.CallCoordinator.syncSelf(jogador);
    }

    public static void aoSair(ServerPlayer jogador) {
        DeviceService.playerLeft(jogador.getUUID());
        DeviceService.avisarPresenca(jogador);
        // Ends the leaving player's song, sending an end packet to its listeners, clears their
        // upload and cooldown state, and removes them from other players' sessions.
        com.lanvotro.server.SongRelay.playerLeft(jogador.server, jogador.getUUID());
        com.lanvotro.calls.CallCoordinator.playerLeft(jogador.server, jogador.getUUID());
    }

    public static void aoPararServidor(MinecraftServer servidor) {
        com.lanvotro.calls.CallCoordinator.shutdown(servidor);
        DeviceService.shutdown();
        com.lanvotro.server.SongRelay.shutdown();
    }

    public static void tickServidor(MinecraftServer servidor) {
        com.lanvotro.calls.CallCoordinator.serverTick(servidor);
        DeviceService.drenarSujos(servidor);
        DeviceService.tickBots(servidor);
        DeviceService.tickChess(servidor);
        // SongRelay does its sweep only on every twentieth server tick, so calling it on each tick
        // costs little.
        com.lanvotro.server.SongRelay.serverTick(servidor);
    }
}
