package fab.celular.plataforma;

import fab.celular.calls.CallCoordinator;
import fab.celular.server.DeviceService;
import fab.celular.server.SongRelay;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Ganchos dos ciclos do servidor e da sessão, comuns aos carregadores.
 * Cada carregador só liga os seus eventos a estes métodos.
 */
public final class Ganchos {

    private Ganchos() {
    }

    /** Jogador entrou: registra o aparelho e envia o estado inicial. */
    public static void aoEntrar(class_3222 jogador) {
        // Order on join: register the device, then send the initial snapshot, then sync call
        // state.
        DeviceService.registrarNoLogin(jogador);
        DeviceService.enviarRetratoInicial(jogador);
        CallCoordinator.syncSelf(jogador);
    }

    /**
     * Jogador saiu: some dos registros, avisa a presença e encerra música e chamadas.
     */
    public static void aoSair(class_3222 jogador) {
        // The player is removed from DeviceService before presence is announced. Music and calls
        // are then ended for the same UUID.
        DeviceService.playerLeft(jogador.method_5667());
        DeviceService.avisarPresenca(jogador);
        SongRelay.playerLeft(jogador.field_13995, jogador.method_5667());
        CallCoordinator.playerLeft(jogador.field_13995, jogador.method_5667());
    }

    /** Servidor parando: encerra as chamadas e descarta todo o resto. */
    public static void aoPararServidor(MinecraftServer servidor) {
        // Calls are shut down first and are the only step that gets the server. The other two only
        // drop their state.
        CallCoordinator.shutdown(servidor);
        DeviceService.shutdown();
        SongRelay.shutdown();
    }

    /** Tick do servidor: chamadas, aparelhos alterados, bots, xadrez e música. */
    public static void tickServidor(MinecraftServer servidor) {
        // Runs every server tick. SongRelay.serverTick does its own work only once every 20 ticks.
        CallCoordinator.serverTick(servidor);
        DeviceService.drenarSujos(servidor);
        DeviceService.tickBots(servidor);
        DeviceService.tickChess(servidor);
        SongRelay.serverTick(servidor);
    }
}
