package fab.celular.calls;

import fab.celular.CelularMod;
import fab.celular.plataforma.Plataforma;

/**
 * Picks the audio integration for the running server.
 *
 * <p>{@link #backend()} always returns something, so callers never branch on whether voice
 * is present — they ask {@link AudioBridge#available()} the same way regardless.
 */
public final class AudioBridges {
    /**
     * One shared instance, so the identity check in backend() can tell the fallback apart.
     */
    private static final AudioBridge MUDA = new SilentAudioBridge();

    /**
     * Loaded by name so this class compiles and runs when the voice mod's classes are absent.
     */
    private static final String PONTE_SVC = "fab.celular.calls.svc.SvcAudioBridge";

    /** Only a real bridge is cached; the silent fallback is looked up again next time. */
    private static volatile AudioBridge escolhida;

    private AudioBridges() {}

    /**
     * Keeps retrying until a real bridge is found, so a voice mod that finishes loading late is
     * still picked up.
     */
    public static AudioBridge backend() {
        AudioBridge atual = escolhida;
        if (atual != null) return atual;

        AudioBridge achada = procurar();
        // Caching the fallback would lock voice off for the rest of the session.
        if (achada != MUDA) escolhida = achada;
        return achada;
    }

    private static AudioBridge procurar() {
        // Either mod id counts; without both, the reflective load is not attempted at all.
        if (!Plataforma.modCarregado("voicechat") && !Plataforma.modCarregado("voicechat_api")) {
            return MUDA;
        }

        try {
            // Throwable, not Exception, because a missing voice class surfaces as a linkage error.
            Object ponte = Class.forName(PONTE_SVC).getMethod("instance").invoke(null);
            // Anything that is not an AudioBridge falls through to the silent fallback.
            if (ponte instanceof AudioBridge tomada) return tomada;
        } catch (Throwable falha) {
            CelularMod.LOGGER.debug("[Modern Phone] Simple Voice Chat voice bridge unavailable", falha);
        }

        return MUDA;
    }
}
