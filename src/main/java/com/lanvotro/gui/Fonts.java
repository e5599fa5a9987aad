package com.lanvotro.gui;

import com.lanvotro.CelularMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.resources.ResourceLocation;

/**
 * Typefaces for the phone shell, built once from the mod's bundled font
 * definitions.
 */
public final class Fonts {

    private static final ResourceLocation NORMAL = fonte("ui");

    private static final ResourceLocation PESADA = fonte("ui_bold");

    /** The mod's face under {@code assets/celular/font/<name>.json}. */
    private static ResourceLocation fonte(String nome) {
        // The location has no folder or extension; the font manager resolves it to the font
        // definition file.
        return ResourceLocation.fromNamespaceAndPath(
                "celular", nome);
    }

    private static Font normal;

    private static Font pesada;

    private Fonts() { }

    /** The regular UI face, built on first use. */
    public static Font ui() {
        // Lazy creation waits until the client exists; it is not synchronized, so calls are
        // expected on the render thread.
        if (normal == null) {
            normal = carregar(NORMAL);
        }
        return normal;
    }

    /** The bold UI face, built on first use. */
    public static Font bold() {
        if (pesada == null) {
            pesada = carregar(PESADA);
        }
        return pesada;
    }

    /**
     * Builds a font over the font set named by {@code id}. Falls back to the
     * default font rather than breaking the frame.
     */
    private static Font carregar(ResourceLocation id) {
        Minecraft mc = Minecraft.getInstance();
        try {
            return new Font(
                    ignorado -> mc.fontManager.getFontSetCached(id), false);
        } catch (Throwable falha) {
            CelularMod.LOGGER.warn(
                    "Fonts: falling back to the default font ({})", falha.toString());
            // On failure the vanilla font is cached as well, so the bundled face is not tried
            // again for the session.
            return mc.font;
        }
    }
}
