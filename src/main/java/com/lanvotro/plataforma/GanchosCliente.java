/*
 * Passes client events on to the client systems. Bootstrap and per-tick calls reach each listed
 * system in the order written. HUD drawing goes to the call HUD, world rendering to the viewfinder
 * capture, leaving a session to the device client, and resource reload to the wallpaper colour
 * cache.
 */
package com.lanvotro.plataforma;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The client mod's hooks — bootstrap, tick, HUD, world rendering, leaving a session and resource reload.
 */
public final class GanchosCliente {
    private GanchosCliente() {}

    public static void aoPrepararCliente() {
        com.lanvotro.client.CelularClient.montarCliente();
        com.lanvotro.client.Autotest.init();
        com.lanvotro.client.AutotestMp.init();
        com.lanvotro.client.DemoTour.init();
    }

    public static void tickCliente() {
        com.lanvotro.client.CallHud.aoTicar();
        com.lanvotro.client.midi.SongPlayer.aoTicar();
        com.lanvotro.client.Autotest.aoTicar();
        com.lanvotro.client.AutotestMp.aoTicar();
        com.lanvotro.client.DemoTour.aoTicar();
    }

    public static void desenharHud(GuiGraphics grafico, float parcial) {
        com.lanvotro.client.CallHud.desenhar(grafico, parcial);
    }

    /**
     * The render context is typed as Object, so each loader can pass its own context type through
     * unchanged.
     */
    public static void desenharNoMundo(Object contexto) {
        com.lanvotro.client.ViewfinderCapture.aoDesenharMundo(contexto);
    }

    public static void aoSairDaSessao() {
        com.lanvotro.client.DeviceClient.esquecerSessao();
    }

    public static void aoRecarregarRecursos() {
        com.lanvotro.gui.WallpaperColors.invalidate();
    }
}
