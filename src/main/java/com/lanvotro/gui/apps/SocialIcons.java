/*
 * Builds resource locations for 32×32 PNG icons under the "celular" namespace and draws them onto
 * a GuiGraphics; the social set and the nested Contatos set differ only in folder. Both public
 * draw methods first call ready, which enables blending and tries to switch the texture to linear
 * filtering, then paint, which scales the whole image into the target box. blitTinted also
 * multiplies the caller's current shader color by the ARGB channels and afterwards puts the
 * earlier color back, so a tint combines with any color already set rather than replacing it.
 */
package com.lanvotro.gui.apps;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Ícones dos apps sociais e do app Contatos (PNG 32×32, em {@code textures/gui/social/} e
 * {@code textures/gui/contatos/}). Sempre desenhados por blit do PNG, com filtro linear e cor via
 * shader color.
 */
public final class SocialIcons {

    private static final String NAMESPACE = "celular";

    /**
     * Example: at("social", "curtir") gives celular:textures/gui/social/curtir.png; the file name
     * is passed without its extension.
     */
    private static ResourceLocation at(String folder, String file) {
        return ResourceLocation.fromNamespaceAndPath(NAMESPACE, "textures/gui/" + folder + "/" + file + ".png");
    }

    private static ResourceLocation social(String file) {
        return at("social", file);
    }

    /**
     * These only name paths, computed once at class initialisation; nothing here checks that the
     * PNG exists.
     */
    public static final ResourceLocation HOME = social("inicio");
    public static final ResourceLocation HOME_FILLED = social("inicio_cheio");
    public static final ResourceLocation SEARCH = social("busca");
    public static final ResourceLocation NOTIFICATIONS = social("avisos");
    public static final ResourceLocation MESSAGES = social("mensagens");
    public static final ResourceLocation PROFILE = social("perfil");

    public static final ResourceLocation MARCA = social("marca");
    public static final ResourceLocation VERIFIED = social("selo");
    public static final ResourceLocation TREND = social("alta");

    public static final ResourceLocation GLOBE = social("mundo");

    /** "Barra de ações" do post. */
    public static final ResourceLocation REPLY = social("responder");
    public static final ResourceLocation REPOSTAR = social("repostar");
    public static final ResourceLocation LIKE = social("curtir");
    public static final ResourceLocation LIKE_FILLED = social("curtido");
    public static final ResourceLocation VIEWS = social("visualizacoes");
    public static final ResourceLocation BOOKMARK = social("salvar");
    public static final ResourceLocation SHARE = social("compartilhar");
    public static final ResourceLocation MORE = social("mais");

    public static final ResourceLocation FAB_PEN = social("escrever");
    public static final ResourceLocation MEDIA = social("midia");
    public static final ResourceLocation GIF = social("gif");
    public static final ResourceLocation CAMERA = social("lente");
    public static final ResourceLocation SEND = social("enviar");

    /** Ícones do app Contatos ({@code textures/gui/contatos/}). */
    public static final class Contatos {

        /**
         * Reuses the outer class's private at(), which a nested class may call, so both sets share
         * one path scheme.
         */
        private static ResourceLocation c(String file) {
            return SocialIcons.at("contatos", file);
        }

        public static final ResourceLocation PHONE = c("phone");
        public static final ResourceLocation PHONE_FILLED = c("phone_filled");
        public static final ResourceLocation MESSAGE = c("message");
        public static final ResourceLocation VIDEO = c("video");
        public static final ResourceLocation CALL_IN = c("call_in");
        public static final ResourceLocation CALL_OUT = c("call_out");
        public static final ResourceLocation CALL_MISSED = c("call_missed");
        public static final ResourceLocation STAR = c("star");
        public static final ResourceLocation STAR_FILLED = c("star_filled");
        public static final ResourceLocation TRASH = c("trash");
        public static final ResourceLocation PENCIL = c("pencil");
        public static final ResourceLocation COPY = c("copy");
        public static final ResourceLocation PERSON_ADD = c("person_add");
        public static final ResourceLocation PLUS = c("plus");
        public static final ResourceLocation MORE = c("more");
        public static final ResourceLocation SEARCH = c("search");
        public static final ResourceLocation CLOSE = c("close");
        public static final ResourceLocation CHEVRON = c("chevron");
        public static final ResourceLocation CHEVRON_R = c("chevron_right");
        public static final ResourceLocation ID_CARD = c("id_card");
        public static final ResourceLocation ONLINE = c("online");
        public static final ResourceLocation CLOCK = c("clock");

        private Contatos() {}
    }

    /** Liga o filtro linear da textura antes do blit. */
    private static void linear(ResourceLocation sprite) {
        // Throwable is caught so that any failure while fetching the texture or changing its
        // filter still lets the icon be drawn, just with the filter left unchanged.
        try {
            // Blur on and mipmaps off: smooth scaling when a 32×32 icon is drawn at another size.
            Minecraft.getInstance().getTextureManager()
                    .getTexture(sprite).setFilter(true, false);
        } catch (Throwable ignored) {
            // falha ao obter a textura: desenha sem mudar o filtro
        }
    }

    private static void ready(ResourceLocation sprite) {
        // Blending is left enabled after the draw; PNG transparency depends on it being on.
        RenderSystem.enableBlend();
        linear(sprite);
    }

    private static void paint(GuiGraphics gfx, ResourceLocation sprite, int x, int y, int w, int h) {
        // Source region and texture size are both 32×32 from (0,0), so the full image is stretched
        // into w×h; other PNG sizes break this assumption.
        gfx.blit(sprite, x, y, w, h, 0.0F, 0.0F, 32, 32, 32, 32);
    }

    /** Desenha o ícone linear (sem tint). */
    public static void blit(GuiGraphics gfx, ResourceLocation sprite, int x, int y, int w, int h) {
        ready(sprite);
        paint(gfx, sprite, x, y, w, h);
    }

    /** Desenha o ícone tingido na cor ARGB, restaurando o shader color anterior. */
    public static void blitTinted(GuiGraphics gfx, ResourceLocation sprite,
                                  int x, int y, int w, int h, int argb) {
        ready(sprite);
        // The old values go into locals before setColor changes the shader color, so the restore
        // below uses the caller's color and not the tint.
        float[] prev = RenderSystem.getShaderColor();
        float pr = prev[0], pg = prev[1], pb = prev[2], pa = prev[3];
        // Example: argb 0x80FF0000 over a white shader color gives red 1.0, green 0, blue 0 and
        // alpha 128/255 ≈ 0.502; shifts 16, 8, 0 and 24 pick R, G, B and A.
        gfx.setColor(channel(argb, 16) * pr, channel(argb, 8) * pg,
                channel(argb, 0) * pb, channel(argb, 24) * pa);
        paint(gfx, sprite, x, y, w, h);
        // Without this restore, every later draw in the frame would keep the tint.
        gfx.setColor(pr, pg, pb, pa);
    }

    private static float channel(int argb, int shift) {
        // The unsigned shift keeps the alpha byte positive: 0xFF00FF00 shifted by 24 gives 0xFF,
        // so 1.0 and not a negative value.
        return ((argb >>> shift) & 0xFF) / 255f;
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private SocialIcons() {}
}
