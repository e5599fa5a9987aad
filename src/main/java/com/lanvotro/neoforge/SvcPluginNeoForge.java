package com.lanvotro.neoforge;

import com.lanvotro.CelularMod;
import com.lanvotro.calls.svc.SvcPlugin;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;

/**
 * A casca do plugin de voz para o NeoForge, achada pela anotação
 * {@code @ForgeVoicechatPlugin}. Só delega ao núcleo comum quando as classes
 * do NeoForge estão presentes; em outro carregador, fica inerte.
 */
@ForgeVoicechatPlugin
public final class SvcPluginNeoForge implements VoicechatPlugin {

    // Verdadeiro só se o jar estiver rodando sob o NeoForge.
    private static final boolean NESTE_CARREGADOR = existe("net.neoforged.fml.ModList");

    /**
     * The core is built even on other loaders, because getPluginId still delegates to it.
     */
    private final SvcPlugin nucleo = new SvcPlugin();

    private static boolean existe(String classe) {
        try {
            // Passing false skips class initialization, so the check only tests presence and has
            // no side effects.
            Class.forName(classe, false, SvcPluginNeoForge.class.getClassLoader());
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
        // Under another loader nothing is initialized, which leaves the core to that loader's own
        // shell.
        if (!NESTE_CARREGADOR) return;
        nucleo.initialize(api);
    }

    @Override
    public void registerEvents(EventRegistration registro) {
        if (!NESTE_CARREGADOR) {
            CelularMod.LOGGER.debug("[Modern Phone][voice] NeoForge shell skipped: another loader in use");
            return;
        }
        // The message is logged each time events are registered under NeoForge.
        CelularMod.LOGGER.info("[Modern Phone][voice] NeoForge shell took over the voice plugin");
        nucleo.registerEvents(registro);
    }
}
