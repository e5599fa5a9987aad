package com.lanvotro.gui;

import com.lanvotro.CelularMod;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * App icon lookup for the home-screen grid, backed by PNG textures under
 * {@code assets/celular/textures/gui/atalhos/}.
 *
 * <p>Lookups are by the {@link AppIds} identifier rather than a positional
 * index.
 */
public final class AppIcons {

    /** Folder (inside the mod's assets) holding the {@code 64x64} app icons. */
    private static final String PASTA = "textures/gui/atalhos/";

    /** Edge, in pixels, of the source PNG; used as the UV span for {@link #blit}. */
    private static final int LADO_APP = 64;

    /** Tile drawn for an app with no artwork of its own. */
    private static final ResourceLocation RESERVA = arquivo("fallback");

    /** {@link AppIds} id to its bundled PNG. */
    private static final Map<String, ResourceLocation> POR_APP = new HashMap<>();

    /** Cache of answers to "is this file readable?" so we never re-probe it. */
    private static final Map<ResourceLocation, Boolean> EXISTENCIA = new HashMap<>();

    static {
        // Each id must map to a PNG under the icons folder; an id left out of this map draws the
        // fallback tile and is never logged as missing.
        POR_APP.put(AppIds.CONTACTS, arquivo("contacts"));
        POR_APP.put(AppIds.MESSAGES, arquivo("messages"));
        POR_APP.put(AppIds.CAMERA, arquivo("camera"));
        POR_APP.put(AppIds.SOCIAL, arquivo("social"));
        POR_APP.put(AppIds.GALLERY, arquivo("gallery"));
        POR_APP.put(AppIds.NOTES, arquivo("notes"));
        POR_APP.put(AppIds.PAINT, arquivo("paint"));
        POR_APP.put(AppIds.TETRIS, arquivo("tetris"));
        POR_APP.put(AppIds.SETTINGS, arquivo("settings"));
        POR_APP.put(AppIds.CALCULATOR, arquivo("calc"));
        POR_APP.put(AppIds.MUSIC, arquivo("music"));
        POR_APP.put(AppIds.CLOCK, arquivo("clock"));
        POR_APP.put(AppIds.TWENTY48, arquivo("game2048"));
        POR_APP.put(AppIds.HEALTH, arquivo("saude"));
        POR_APP.put(AppIds.WEATHER, arquivo("clima"));
        POR_APP.put(AppIds.CHESS, arquivo("xadrez"));
        POR_APP.put(AppIds.CALM, arquivo("calma"));
    }

    private AppIcons() { }

    /** {@code assets/celular/textures/gui/atalhos/<nome>.png} from a file name. */
    private static ResourceLocation arquivo(String nome) {
        return ResourceLocation.fromNamespaceAndPath("celular", PASTA + nome + ".png");
    }

    /** Icon texture {@code app} picks, or the fallback tile when it has none. */
    public static ResourceLocation iconFor(String app) {
        return POR_APP.getOrDefault(app, RESERVA);
    }

    /**
     * Draws {@code app}'s icon scaled to a {@code (lado, lado)} square at
     * {@code (x, y)}, substituting the fallback tile when the app's texture
     * is missing.
     */
    public static void blit(GuiGraphics g, String app, int x, int y, int lado) {
        ResourceLocation png = iconFor(app);
        // A texture that failed the probe is swapped for the fallback, so the same missing file
        // only costs one resource lookup.
        if (!existe(app, png)) {
            png = RESERVA;
        }

        escalar(g, png, x, y, lado, LADO_APP);
    }

    /**
     * Draws {@code png} at {@code (x, y)} as a {@code lado}x{@code lado}
     * square, scaling the whole {@code origem}x{@code origem} source texture
     * down to the target. A square target on a square source keeps the aspect
     * ratio, so the icon is never distorted.
     */
    private static void escalar(GuiGraphics g, ResourceLocation png, int x, int y,
                                int lado, int origem) {
        RenderSystem.enableBlend();
        // Draws a lado by lado rectangle from the full 64x64 UV region, for example 64 source
        // pixels onto a 24 pixel tile.
        g.blit(png, x, y, lado, lado, 0f, 0f, origem, origem, origem, origem);
    }

    /**
     * Whether {@code png} is readable, probing the resource manager on first
     * access and caching the answer. {@code app} names the texture when a
     * missing file is logged.
     */
    private static boolean existe(String app, ResourceLocation png) {
        // The cache holds only definite answers; the early returns below put nothing in it, so the
        // probe runs again on a later call.
        Boolean sabido = EXISTENCIA.get(png);
        if (sabido != null) {
            return sabido.booleanValue();
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getTextureManager() == null) {
            // Returning true here draws the app's own texture path, which is not probed until the
            // client is ready.
            return true; // not loaded yet; assume present and probe again next time
        }
        ResourceManager recursos = mc.getResourceManager();
        if (recursos == null) {
            return true;
        }

        // The answer is cached before logging, so the warning is written at most once per texture.
        boolean achou = recursos.getResource(png).isPresent();
        EXISTENCIA.put(png, Boolean.valueOf(achou));

        if (!achou) {
            CelularMod.LOGGER.warn("Phone icon missing for app '{}' at {}", app, png);
        }
        return achou;
    }
}
