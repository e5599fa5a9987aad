package fab.celular.plataforma;

import fab.celular.client.Autotest;
import fab.celular.client.AutotestMp;
import fab.celular.client.CallHud;
import fab.celular.client.CelularClient;
import fab.celular.client.DemoTour;
import fab.celular.client.DeviceClient;
import fab.celular.client.ViewfinderCapture;
import fab.celular.client.midi.SongPlayer;
import fab.celular.gui.WallpaperColors;

import net.minecraft.class_332;

/**
 * Ganchos dos ciclos do cliente, comuns aos carregadores.
 * Cada carregador só liga os seus eventos a estes métodos.
 */
public final class GanchosCliente {

    private GanchosCliente() {
    }

    /** Monta o cliente e inicia os autotestes e o tour de demonstração. */
    public static void aoPrepararCliente() {
        // The client is assembled before the autotests and the demo tour are initialised.
        CelularClient.montarCliente();
        Autotest.init();
        AutotestMp.init();
        DemoTour.init();
    }

    /** Tick do cliente: HUD de ligação, música e autotestes. */
    public static void tickCliente() {
        CallHud.aoTicar();
        SongPlayer.aoTicar();
        Autotest.aoTicar();
        AutotestMp.aoTicar();
        DemoTour.aoTicar();
    }

    /** Desenha o HUD de chamada. */
    public static void desenharHud(class_332 grafico, float parcial) {
        CallHud.desenhar(grafico, parcial);
    }

    /** Repassa o desenho do mundo à captura do visor da câmera. */
    public static void desenharNoMundo(Object contexto) {
        // The render context arrives as Object and is passed on unchanged, whatever type the
        // loader's event supplies.
        ViewfinderCapture.aoDesenharMundo(contexto);
    }

    /** Esquece o dispositivo deste mundo ao sair da sessão. */
    public static void aoSairDaSessao() {
        // Called on leaving a session so that device state from one world is not kept for the
        // next.
        DeviceClient.esquecerSessao();
    }

    /** Descarta as cores de papel de parede calculadas ao recarregar os recursos. */
    public static void aoRecarregarRecursos() {
        // Cached colours are dropped so they are recomputed from the reloaded resources.
        WallpaperColors.invalidate();
    }
}
