package fab.celular.gui;

import fab.celular.CelularMod;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;

/**
 * Fonts the phone renders with: a regular and a bold weight, loaded lazily.
 * If loading fails, the vanilla default font is used instead.
 */
public final class Fonts {

    private static final class_2960 NORMAL =
            fonte("ui");

    private static final class_2960 PESADA =
            fonte("ui_bold");

    private static class_327 normal;
    private static class_327 pesada;

    private Fonts() {}

    private static class_2960 fonte(String nome) {
        return class_2960.method_60655("celular", nome);
    }

    /** Body text. */
    public static class_327 ui() {
        // The font is loaded on first use and kept. If loading fails, the vanilla font is cached
        // here, so the custom font is not retried.
        if (normal == null) normal = carregar(NORMAL);
        return normal;
    }

    /** Bold weight. */
    public static class_327 bold() {
        if (pesada == null) pesada = carregar(PESADA);
        return pesada;
    }

    private static class_327 carregar(class_2960 id) {
        class_310 mc = class_310.method_1551();
        try {
            // The font id is resolved lazily by the provider lambda each time it is asked.
            return new class_327(lugar -> mc.field_1708.method_57025(id),
                    false);
        } catch (Throwable problema) {
            // A broken pack should not take the whole phone down with it.
            CelularMod.LOGGER.warn("Fonts: falling back to the default font ({})",
                    problema.toString());
            // Any Throwable leads to the vanilla font, so a broken pack costs styling, not the
            // screen.
            return mc.field_1772;
        }
    }
}
