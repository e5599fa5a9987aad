package fab.celular.gui.apps;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Ícones 32×32 dos apps (assets/celular/textures/gui/&lt;pasta&gt;/), desenhados
 * com filtro linear e, se pedido, tingidos pela cor do shader.
 */
public final class SocialIcons {

    private static final String NAMESPACE = "celular";

    /**
     * Only joins strings, so a missing PNG is not noticed here; for example, at("social",
     * "inicio") gives path "textures/gui/social/inicio.png" in namespace "celular".
     */
    private static class_2960 at(String folder, String file) {
        return class_2960.method_60655(NAMESPACE, "textures/gui/" + folder + "/" + file + ".png");
    }

    private static class_2960 social(String file) {
        return at("social", file);
    }

    /**
     * Each value here is a path under the social folder, fixed at class initialization; the draw
     * methods take any of them as the sprite argument.
     */
    public static final class_2960 HOME = social("inicio");
    public static final class_2960 HOME_FILLED = social("inicio_cheio");
    public static final class_2960 SEARCH = social("busca");
    public static final class_2960 NOTIFICATIONS = social("avisos");
    public static final class_2960 MESSAGES = social("mensagens");
    public static final class_2960 PROFILE = social("perfil");
    public static final class_2960 MARCA = social("marca");
    public static final class_2960 VERIFIED = social("selo");
    public static final class_2960 TREND = social("alta");
    public static final class_2960 GLOBE = social("mundo");
    public static final class_2960 REPLY = social("responder");
    public static final class_2960 REPOSTAR = social("repostar");
    public static final class_2960 LIKE = social("curtir");
    public static final class_2960 LIKE_FILLED = social("curtido");
    public static final class_2960 VIEWS = social("visualizacoes");
    public static final class_2960 BOOKMARK = social("salvar");
    public static final class_2960 SHARE = social("compartilhar");
    public static final class_2960 MORE = social("mais");
    public static final class_2960 FAB_PEN = social("escrever");
    public static final class_2960 MEDIA = social("midia");
    public static final class_2960 GIF = social("gif");
    public static final class_2960 CAMERA = social("lente");
    public static final class_2960 SEND = social("enviar");

    /** Ícones do app Contatos (assets em gui/contatos/). */
    public static final class Contatos {
        /**
         * Same builder with folder "contatos", so STAR becomes textures/gui/contatos/star.png;
         * MORE and SEARCH share names with the outer constants but point to this other folder.
         */
        private static class_2960 c(String file) {
            return SocialIcons.at("contatos", file);
        }
        public static final class_2960 PHONE = c("phone");
        public static final class_2960 PHONE_FILLED = c("phone_filled");
        public static final class_2960 MESSAGE = c("message");
        public static final class_2960 VIDEO = c("video");
        public static final class_2960 CALL_IN = c("call_in");
        public static final class_2960 CALL_OUT = c("call_out");
        public static final class_2960 CALL_MISSED = c("call_missed");
        public static final class_2960 STAR = c("star");
        public static final class_2960 STAR_FILLED = c("star_filled");
        public static final class_2960 TRASH = c("trash");
        public static final class_2960 PENCIL = c("pencil");
        public static final class_2960 COPY = c("copy");
        public static final class_2960 PERSON_ADD = c("person_add");
        public static final class_2960 PLUS = c("plus");
        public static final class_2960 MORE = c("more");
        public static final class_2960 SEARCH = c("search");
        public static final class_2960 CLOSE = c("close");
        public static final class_2960 CHEVRON = c("chevron");
        public static final class_2960 CHEVRON_R = c("chevron_right");
        public static final class_2960 ID_CARD = c("id_card");
        public static final class_2960 ONLINE = c("online");
        public static final class_2960 CLOCK = c("clock");
        private Contatos() {}
    }

    /**
     * Asks the texture manager for this sprite's texture and sets its filter flags; any Throwable
     * from the lookup or the call is swallowed, so a failure here never stops the draw.
     */
    private static void linear(class_2960 sprite) {
        try {
            class_310.method_1551().method_1531()
                    .method_4619(sprite).method_4527(true, false);
        } catch (Throwable ignored) {
            // sem o filtro linear o ícone ainda é desenhado
        }
    }

    /** Prepara o blend e o filtro linear da textura. */
    private static void ready(class_2960 sprite) {
        // Blending must be on before the draw so the icon's transparent pixels let the background
        // show through.
        RenderSystem.enableBlend();
        linear(sprite);
    }

    /** Desenha a arte 32² na escala pedida. */
    private static void paint(class_332 gfx, class_2960 sprite, int x, int y, int w, int h) {
        // The source region is the full 32×32 of a 32×32 texture, so the art is scaled to w×h;
        // with w = h = 16 it is drawn at half size.
        gfx.method_25293(sprite, x, y, w, h, 0f, 0f, 32, 32, 32, 32);
    }

    /** Arte com as cores próprias. */
    public static void blit(class_332 gfx, class_2960 sprite, int x, int y, int w, int h) {
        ready(sprite);
        paint(gfx, sprite, x, y, w, h);
    }

    /** Idem, tingida pela cor ARGB via shader. */
    public static void blitTinted(class_332 gfx, class_2960 sprite, int x, int y, int w, int h, int argb) {
        ready(sprite);
        // Multiplica a cor do shader que já estava ativa e a restaura depois.
        float[] prev = RenderSystem.getShaderColor();
        // The previous channels are kept in locals before the color is changed, so the restore
        // below uses the old values.
        float pr = prev[0], pg = prev[1], pb = prev[2], pa = prev[3];
        // Arguments go in r, g, b, a order, while alpha sits in the top byte of argb; with argb
        // 0x80FF0000 and a previous color of 1,1,1,1 the result is 1, 0, 0, about 0.502.
        gfx.method_51422(chan(argb, 16) * pr, chan(argb, 8) * pg,
                chan(argb, 0) * pb, chan(argb, 24) * pa);
        paint(gfx, sprite, x, y, w, h);
        // Restoring the color keeps the tint from carrying over to later draws.
        gfx.method_51422(pr, pg, pb, pa);
    }

    /**
     * Extracts one 8-bit channel as 0..1; for example, shift 8 on 0x80FF7F00 reads 0x7F = 127,
     * which gives about 0.498.
     */
    private static float chan(int argb, int shift) {
        return ((argb >>> shift) & 0xFF) / 255f;
    }

    private SocialIcons() {}
}
