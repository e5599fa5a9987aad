package fab.celular.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import fab.celular.CelularMod;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_332;

/**
 * Resolves app ids to their launcher-icon PNG, but only if that file actually
 * exists in the loaded resources. Otherwise falls back to
 * {@code textures/gui/atalhos/fallback.png}.
 *
 * Minecraft logs a WARN line every time it is asked to draw a missing texture.
 * We check existence once and cache the result, so every subsequent draw
 * blits either the right icon or the fallback without log noise.
 */
public final class AppIcons {

    private static final String PASTA = "textures/gui/atalhos/";

    /** PNG size we author the icons at; always passed explicitly as the source size. */
    private static final int LADO_APP = 64;

    /**
     * Every id in POR_APP resolves under this same folder, so a missing file for any mapped app
     * ends up blitting this one; if it is missing too, the draw has nothing left to fall back on.
     */
    private static final class_2960 RESERVA = arquivo("fallback");

    /**
     * Keys must match the AppIds strings exactly; an id with no entry gets RESERVA from iconFor
     * without any existence check.
     */
    private static final Map<String, class_2960> POR_APP = new HashMap<>();
    /** Memoised existence checks. */
    private static final Map<class_2960, Boolean> EXISTENCIA = new HashMap<>();

    static {
        POR_APP.put(AppIds.CONTACTS,   arquivo("contacts"));
        POR_APP.put(AppIds.MESSAGES,   arquivo("messages"));
        POR_APP.put(AppIds.CAMERA,     arquivo("camera"));
        POR_APP.put(AppIds.SOCIAL,     arquivo("social"));
        POR_APP.put(AppIds.GALLERY,    arquivo("gallery"));
        POR_APP.put(AppIds.NOTES,      arquivo("notes"));
        POR_APP.put(AppIds.PAINT,      arquivo("paint"));
        POR_APP.put(AppIds.TETRIS,     arquivo("tetris"));
        POR_APP.put(AppIds.SETTINGS,   arquivo("settings"));
        POR_APP.put(AppIds.CALCULATOR, arquivo("calc"));
        POR_APP.put(AppIds.MUSIC,      arquivo("music"));
        POR_APP.put(AppIds.CLOCK,      arquivo("clock"));
        POR_APP.put(AppIds.TWENTY48,   arquivo("game2048"));
        POR_APP.put(AppIds.HEALTH,     arquivo("saude"));
        POR_APP.put(AppIds.WEATHER,    arquivo("clima"));
        POR_APP.put(AppIds.CHESS,      arquivo("xadrez"));
        POR_APP.put(AppIds.CALM,       arquivo("calma"));
    }

    private AppIcons() {}

    private static class_2960 arquivo(String nome) {
        return class_2960.method_60655("celular", PASTA + nome + ".png");
    }

    /** Return the texture id to use for {@code app}, defaulting to the
     * fallback if no specific icon is mapped. Does NOT check existence. */
    public static class_2960 iconFor(String app) {
        return POR_APP.getOrDefault(app, RESERVA);
    }

    /**
     * Blit the icon for {@code app} at (x, y) with size {@code lado}, but only
     * if the PNG actually exists in the resources — otherwise blit the
     * fallback icon.
     */
    public static void blit(class_332 g, String app, int x, int y, int lado) {
        class_2960 png = iconFor(app);
        // The existence check is keyed by texture id, so two apps sharing a PNG share one cached
        // answer, and only the first app name is logged.
        if (!existe(app, png)) {
            png = RESERVA;
        }
        // The source is always passed as 64, so an icon authored at another size is sampled as if
        // it were 64x64 and would be cropped or padded.
        escalar(g, png, x, y, lado, LADO_APP);
    }

    /** Draws {@code png} scaled to {@code lado}×{@code lado}, with the source
     * region and texture size given explicitly as {@code origem}. */
    @SuppressWarnings("deprecation")
    private static void escalar(class_332 g, class_2960 png,
                                 int x, int y, int lado, int origem) {
        RenderSystem.enableBlend();
        g.method_25293(png, x, y, lado, lado,
                0f, 0f, origem, origem, origem, origem);
    }

    /**
     * A true returned before the client is ready is never stored, so the real lookup runs again on
     * a later frame.
     */
    private static boolean existe(String app, class_2960 png) {
        Boolean sabido = EXISTENCIA.get(png);
        if (sabido != null) return sabido;

        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_1531() == null) {
            // Pre-init; defer the check, treat as "exists" so we don't poison the cache.
            return true;
        }
        class_3300 recursos = mc.method_1478();
        if (recursos == null) return true; // Same conservative fallback.

        boolean achou = recursos.method_14486(png).isPresent();
        // Only answers from a real resource lookup are cached, so the warning below prints at most
        // once per missing texture.
        EXISTENCIA.put(png, achou);
        if (!achou) {
            CelularMod.LOGGER.warn("Phone icon missing for app '{}' at {}", app, png);
        }
        return achou;
    }
}
