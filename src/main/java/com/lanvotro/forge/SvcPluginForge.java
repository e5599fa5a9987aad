/*
 * Acts as the voice chat plugin entry, discovered through @ForgeVoicechatPlugin, and hands all of
 * its work to the shared SvcPlugin. initialize and registerEvents do nothing unless Forge's
 * ModList class is present, while getPluginId always delegates.
 */
package com.lanvotro.forge;

import com.lanvotro.CelularMod;
import com.lanvotro.calls.svc.SvcPlugin;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;

@ForgeVoicechatPlugin
public final class SvcPluginForge implements VoicechatPlugin {

    /**
     * Checked once, when the class loads.
     */
    private static final boolean NESTE_CARREGADOR = existe("net.minecraftforge.fml.ModList");

    private final SvcPlugin nucleo = new SvcPlugin();

    private static boolean existe(String classe) {
        try {
            // Passing false checks that the class exists without running its static initializers.
            // Any Throwable counts as the class being absent.
            Class.forName(classe, false, SvcPluginForge.class.getClassLoader());
            return true;
        } catch (Throwable ausente) {
            return false;
        }
    }

    @Override
    public String getPluginId() {
        return nucleo.getPluginId();
    }

    @Override
    public void initialize(VoicechatApi api) {
        if (!NESTE_CARREGADOR) return;
        nucleo.initialize(api);
    }

    @Override
    public void registerEvents(EventRegistration registro) {
        if (!NESTE_CARREGADOR) return;
        CelularMod.LOGGER.info("[Modern Phone][voice] Forge shell took over the voice plugin");
        nucleo.registerEvents(registro);
    }
}
