package fab.celular.gui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import fab.celular.CelularMod;
import fab.celular.client.Shaders;

import java.util.Base64;

import net.minecraft.class_1011;
import net.minecraft.class_276;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_332;
import net.minecraft.class_6367;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Espelha a imagem da tela principal num framebuffer proprio, que serve de
 * visor da camera do celular e de fonte para fotos e paletas.
 */
public final class SceneMirror {

    private class_276 buffer;
    private int width = -1;
    private int height = -1;

    /** Cria ou recria o buffer no tamanho solicitado. */
    public void ensure(int w, int h) {
        // Zero or negative sizes are ignored and keep the current buffer as it is.
        if (w <= 0 || h <= 0) return;
        // Same size and an existing buffer means nothing to do; any size change disposes and
        // recreates.
        if (buffer != null && this.width == w && this.height == h) return;

        // Saves the currently bound framebuffer so it can be rebound after creating the new
        // buffer, which binds its own.
        int prior = GL11.glGetInteger(0x8CA6);

        dispose();
        try {
            buffer = new class_6367(w, h, true, class_310.field_1703);
            buffer.method_1236(0f, 0f, 0f, 0.0f);
            buffer.method_1230(class_310.field_1703);
            this.width = w;
            this.height = h;
        } catch (Throwable t) {
            CelularMod.LOGGER.warn(
                "[Modern Phone] viewfinder: could not create the {}x{} buffer: {}",
                w, h, t.toString());
            buffer = null;
        }

        // Runs on both success and failure, so the caller's binding is always restored.
        GlStateManager._glBindFramebuffer(0x8D40, prior);
    }

    public void dispose() {
        if (buffer == null) return;
        try {
            // Errors while freeing are swallowed; the field is cleared anyway so a later ensure
            // starts fresh.
            buffer.method_1238();
        } catch (Throwable ignored) {
        }
        buffer = null;
    }

    public boolean isReady() {
        return buffer != null;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Vincula o buffer como alvo de renderizacao. */
    public void ligarAlvo() {
        if (buffer == null) return;
        try {
            buffer.method_1235(true);
        } catch (Throwable ignored) {
        }
    }

    /** Libera o alvo e volta a vincular o framebuffer principal. */
    public void soltarAlvo() {
        try {
            if (buffer != null) buffer.method_1240();
            // Always rebinds the main framebuffer, even when there is no buffer, so later drawing
            // goes to the screen.
            class_310.method_1551().method_1522().method_1235(true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Recorte central {@code [x0, y0, x1, y1]} da fonte com a mesma proporcao
     * do destino.
     */
    private static int[] recorteProporcional(int srcW, int srcH, int dstW, int dstH) {
        double srcAr = (double) srcW / Math.max(1, srcH);
        double dstAr = (double) dstW / Math.max(1, dstH);
        // Source wider than destination trims the sides; e.g. 1920x1080 into 64x64 gives w = 1080
        // and x0 = 420.
        if (srcAr > dstAr) {
            int w = (int) Math.round(srcH * dstAr);
            int x0 = (srcW - w) / 2;
            return new int[] { x0, 0, x0 + w, srcH };
        } else if (dstAr > srcAr) {
            int h = (int) Math.round(srcW / dstAr);
            int y0 = (srcH - h) / 2;
            return new int[] { 0, y0, srcW, y0 + h };
        }
        return new int[] { 0, 0, srcW, srcH };
    }

    /** Aproxima o recorte em torno do centro; zoom fora de (0.05, 1) mantem o recorte. */
    private static int[] fechar(int[] roi, float zoom) {
        // Zoom 0.5 on a 1080 wide crop gives an inset of 270 per side, keeping the central 540
        // pixels.
        if (zoom >= 1f || zoom <= 0.05f) return roi;
        int insetX = Math.round((roi[2] - roi[0]) * (1f - zoom) / 2f);
        int insetY = Math.round((roi[3] - roi[1]) * (1f - zoom) / 2f);
        return new int[] { roi[0] + insetX, roi[1] + insetY,
                           roi[2] - insetX, roi[3] - insetY };
    }

    /** Copia o framebuffer atual para o buffer. */
    public void copiarDoPrincipal() { copiarDoPrincipal(1f); }

    /** Copia o framebuffer atual para o buffer, com zoom. */
    public void copiarDoPrincipal(float zoom) {
        // Without a buffer src stays null, so there is nothing to copy.
        class_276 src = buffer == null ? null : class_310.method_1551().method_1522();
        if (src == null) return;
        try {
            int[] roi = fechar(recorteProporcional(src.field_1482, src.field_1481,
                    buffer.field_1482, buffer.field_1481), zoom);
            int prevFbo = GL11.glGetInteger(0x8CA6);
            // Reads from whatever framebuffer is bound now, falling back to the main one's id only
            // when the query returns a negative value.
            int readFbo = prevFbo >= 0 ? prevFbo : src.field_1476;
            GlStateManager._glBindFramebuffer(0x8CA8, readFbo);
            GlStateManager._glBindFramebuffer(0x8CA9, buffer.field_1476);
            // Stretches the crop to the whole buffer, copying color only with linear filtering.
            GL30.glBlitFramebuffer(
                roi[0], roi[1], roi[2], roi[3],
                0, 0, buffer.field_1482, buffer.field_1481,
                0x4000, 0x2601);
            // Rebinds the read framebuffer for both read and draw, which may differ from the draw
            // binding before the copy.
            GlStateManager._glBindFramebuffer(0x8D40, readFbo);
        } catch (Throwable t) {
            CelularMod.LOGGER.warn("[Modern Phone] viewfinder: frame copy failed: {}",
                t.toString());
        }
    }

    /**
     * Pinta o conteudo do buffer no retangulo dado. Sem buffer ou com shaders
     * ativos, pinta um fundo escuro.
     */
    public void desenharEm(class_332 gfx, int x, int y, int sw, int sh) {
        // With shaders active the buffer contents are not used and a dark fill is drawn instead.
        if (buffer == null || Shaders.ativo()) {
            gfx.method_25294(x, y, x + sw, y + sh, 0xFF101820);
            return;
        }
        Matrix4f m = gfx.method_51448().method_23760().method_23761();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(class_757::method_34542);

        RenderSystem.setShaderTexture(0, buffer.method_30277());

        class_287 bd = class_289.method_1348().method_60827(
            class_293.class_5596.field_27382,
            class_290.field_1585);
        // The texture's v axis is flipped against screen y, so the bottom screen edge takes v = 0
        // and the image shows upright.
        bd.method_22918(m, x, y + sh, 0).method_22913(0f, 0f);
        bd.method_22918(m, x + sw, y + sh, 0).method_22913(1f, 0f);
        bd.method_22918(m, x + sw, y, 0).method_22913(1f, 1f);
        bd.method_22918(m, x, y, 0).method_22913(0f, 1f);
        class_286.method_43433(bd.method_60800());

        RenderSystem.disableBlend();
    }

    /** Le o buffer para a memoria; nulo sem buffer, com shaders ativos ou em falha. */
    private class_1011 baixar(String stage) {
        if (buffer == null || Shaders.ativo()) return null;
        try {
            // The returned image is owned here and must be closed by whoever receives it.
            return class_318.method_1663(buffer);
        } catch (Throwable t) {
            CelularMod.LOGGER.warn(
                "[Modern Phone] viewfinder/{}: buffer read failed: {}", stage, t.toString());
            return null;
        }
    }

    /**
     * Recorta o quadrado central do buffer e o reduz para {@code side} x {@code side}.
     * O chamador fecha a imagem devolvida.
     */
    private class_1011 recorteQuadrado(int side, String stage) {
        class_1011 full = side <= 0 ? null : baixar(stage);
        if (full == null) return null;
        class_1011 small = null;
        // Marks that small has passed to the caller, so finally closes it only when the copy
        // failed.
        boolean handed = false;
        try {
            small = new class_1011(class_1011.class_1012.field_4997, side, side, false);
            // Largest centered square of the buffer, e.g. 16 pixels trimmed per side on a 96x64
            // buffer.
            int src = Math.min(buffer.field_1482, buffer.field_1481);
            full.method_4300((buffer.field_1482 - src) / 2, (buffer.field_1481 - src) / 2,
                             src, src, small);
            handed = true;
            return small;
        } finally {
            // The full read is always closed; only the reduced copy leaves this method.
            full.close();
            if (small != null && !handed) small.close();
        }
    }

    /** Quadro quadrado reduzido; o chamador fecha a imagem. Nulo em falha. */
    public class_1011 grabSquare(int side) {
        try {
            return recorteQuadrado(side, "frame");
        } catch (Throwable t) {
            CelularMod.LOGGER.warn(
                "[Modern Phone] viewfinder/frame: downscale failed: {}", t.toString());
            return null;
        }
    }

    /** Foto quadrada codificada; vazia se nao houver imagem. */
    public String fotografar(int side) { return fotografar(side, 1f, Filter.NONE); }

    /** Foto quadrada com exposicao manual e filtro opcional. */
    public String fotografar(int side, float exposicao, Filter filter) {
        class_1011 tiny = recorteQuadrado(side, "photo");
        if (tiny == null) return "";
        try {
            // A value of 1 is skipped, so the default call changes no pixel.
            if (exposicao != 1f) multiplicarBrilho(tiny, side, side, exposicao);
            if (filter != null && filter != Filter.NONE) tingir(tiny, side, side, filter);
            // The photo is encoded through WirePhoto; codificarPng is not called here.
            return WirePhoto.codificar(tiny, side);
        } finally {
            tiny.close();
        }
    }

    /** Codifica a imagem como "PNG:" + Base64; vazio em falha. */
    private static String codificarPng(class_1011 tiny) {
        byte[] png;
        try {
            png = tiny.method_24036();
        } catch (Throwable t) {
            CelularMod.LOGGER.warn(
                "[Modern Phone] viewfinder/photo: PNG encoding failed: {}", t.toString());
            png = null;
        }
        return png == null || png.length == 0
            ? "" : "PNG:" + Base64.getEncoder().encodeToString(png);
    }

    /** Buffer inteiro reduzido e codificado pela paleta. */
    public String paletizar(int cols, int rows) {
        return paletizar(cols, rows, 1f, Filter.NONE);
    }

    /** Igual a anterior, com exposicao manual. */
    public String paletizar(int cols, int rows, float exposicao) {
        return paletizar(cols, rows, exposicao, Filter.NONE);
    }

    /** Igual a anterior, com filtro opcional. Vazio se nao houver imagem ou em falha. */
    public String paletizar(int cols, int rows, float exposicao, Filter filter) {
        class_1011 full = cols <= 0 || rows <= 0 ? null : baixar("palette");
        if (full == null) return "";
        try {
            class_1011 small = new class_1011(
                class_1011.class_1012.field_4997, cols, rows, false);
            try {
                // Scales the whole buffer without cropping, so the cols x rows grid may stretch
                // the image.
                full.method_4300(0, 0, buffer.field_1482, buffer.field_1481, small);
                /* O ganho automatico multiplica a exposicao manual; so clareia, nunca escurece. */
                float gain = exposicao * ganhoAutomatico(small, cols, rows);
                // Gains at or below 1 are skipped, so a manual exposure below 1 never darkens
                // here.
                if (gain > 1f) multiplicarBrilho(small, cols, rows, gain);
                if (filter != null && filter != Filter.NONE) tingir(small, cols, rows, filter);
                return PaletteEncoder.encode(small, cols, rows, false);
            } catch (Throwable t) {
                CelularMod.LOGGER.warn(
                    "[Modern Phone] viewfinder/palette: downscale or encoding failed: {}",
                    t.toString());
                return "";
            } finally {
                small.close();
            }
        } finally {
            full.close();
        }
    }

    /** Luminancia media alvo do ganho automatico e teto desse ganho. */
    private static final int LUMA_ALVO = 110;
    private static final float GANHO_MAXIMO = 12f;

    /**
     * Ganho pela luminancia media: 1 para cenas ja claras, ate
     * {@link #GANHO_MAXIMO} para cenas escuras.
     */
    private static float ganhoAutomatico(class_1011 tiny, int w, int h) {
        long soma = 0;
        // n is never zero here, since callers reject non-positive sizes before reading.
        int n = w * h;
        for (int i = 0; i < n; i++) {
            int x = i % w, y = i / w;
            int abgr = tiny.method_4315(x, y);
            int r = abgr & 0xFF, g = (abgr >> 8) & 0xFF, b = (abgr >> 16) & 0xFF;
            soma += luma(r, g, b);
        }
        // Integer mean of 0 to 255; e.g. mean 22 gives a gain of 110 / 22 = 5.
        int media = (int) (soma / n);
        if (media >= LUMA_ALVO) return 1f;
        // Max with 1 avoids dividing by zero in an all-black frame, which then gets the cap of 12.
        return Math.min(GANHO_MAXIMO, (float) LUMA_ALVO / Math.max(media, 1));
    }

    private static int luma(int r, int g, int b) {
        // Integer weights of 30, 59 and 11 percent; e.g. pure red 255 gives 76.
        return (r * 30 + g * 59 + b * 11) / 100;
    }

    private static void multiplicarBrilho(class_1011 tiny, int w, int h, float g) {
        int n = w * h;
        for (int i = 0; i < n; i++) {
            int x = i % w, y = i / w;
            int abgr = tiny.method_4315(x, y);
            // Each channel clamps at 255 on its own, so strong gains can shift hues toward white.
            int r = Math.min(255, (int) ((abgr & 0xFF) * g));
            int gr = Math.min(255, (int) (((abgr >> 8) & 0xFF) * g));
            int b = Math.min(255, (int) (((abgr >> 16) & 0xFF) * g));
            tiny.method_4305(x, y, montarAbgr(abgr >>> 24, r, gr, b));
        }
    }

    /** Filtros de cor aplicados as fotos. */
    public enum Filter { NONE, BW, SEPIA, COOL, WARM }

    /** Aplica o filtro a cada pixel, mantendo o alfa. */
    private static void tingir(class_1011 tiny, int w, int h, Filter f) {
        int n = w * h;
        for (int i = 0; i < n; i++) {
            int x = i % w, y = i / w;
            int abgr = tiny.method_4315(x, y);
            int r = abgr & 0xFF, g = (abgr >> 8) & 0xFF, b = (abgr >> 16) & 0xFF;
            int[] c = aplicarFiltro(f, r, g, b);
            tiny.method_4305(x, y, montarAbgr(abgr >>> 24, c[0], c[1], c[2]));
        }
    }

    private static int[] aplicarFiltro(Filter f, int r, int g, int b) {
        return switch (f) {
            // Black and white uses a plain channel mean rather than the weighted luma.
            case BW    -> { int y = (r + g + b) / 3; yield new int[] { y, y, y }; }
            case SEPIA -> { int y = luma(r, g, b);
                             yield new int[] { Math.min(255, y + 40),
                                               Math.min(255, y + 20),
                                               Math.max(0,   y - 30) }; }
            case COOL  -> new int[] { (int) (r * 0.85), g,
                                      Math.min(255, (int) (b * 1.20)) };
            case WARM  -> new int[] { Math.min(255, (int) (r * 1.20)), g,
                                      (int) (b * 0.85) };
            default    -> new int[] { r, g, b };
        };
    }

    /** Pixel ABGR. */
    private static int montarAbgr(int a, int r, int g, int b) {
        // Channels are not masked except alpha, so callers must pass values from 0 to 255.
        return ((a & 0xFF) << 24) | (b << 16) | (g << 8) | r;
    }
}
