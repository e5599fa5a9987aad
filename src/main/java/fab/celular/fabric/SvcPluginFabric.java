package fab.celular.fabric;

import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import fab.celular.calls.svc.SvcPlugin;

/**
 * Ponto de entrada do plugin do Simple Voice Chat no Fabric; repassa tudo
 * ao plugin comum.
 */
public final class SvcPluginFabric implements VoicechatPlugin {

    /** o plugin comum que faz o trabalho. */
    private final SvcPlugin miolo = new SvcPlugin();

    @Override
    public String getPluginId() {
        return miolo.getPluginId();
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        miolo.registerEvents(registration);
    }
}
