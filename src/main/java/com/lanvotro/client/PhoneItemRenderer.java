package com.lanvotro.client;

import com.lanvotro.gui.WallpaperColors;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.time.LocalTime;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Renderizador do celular como item: na GUI desenha o ícone plano; nas demais
 * posições desenha o corpo montado e a tela (papel de parede, barra de status,
 * ícones de app e reflexo) por cima da face frontal.
 */
public final class PhoneItemRenderer extends BlockEntityWithoutLevelRenderer {

    // ---- modelos ----
    // CORPO = o celular montado inteiro; ICONE_PLANO = a versão plana usada na GUI do inventário.
    private static final ResourceLocation CORPO = arquivo("item/celular_mao");
    private static final ResourceLocation ICONE_PLANO = arquivo("item/celular_gui");

    /** Função que resolve os modelos extras; até ser instalada, devolve sempre null. */
    private static Function<ResourceLocation, BakedModel> busca =
            qualquer -> null;

    /**
     * A null argument is ignored, so once a lookup is installed it can only be replaced, never
     * cleared back to the default that yields the missing model.
     */
    public static void instalarBusca(Function<ResourceLocation, BakedModel> comoBuscar) {
        if (comoBuscar != null) busca = comoBuscar;
    }

    // Texturas da tela do celular.
    private static final ResourceLocation TEX_UI =
            arquivo("textures/gui/item/celular_ui.png");
    private static final ResourceLocation TEX_APPS =
            arquivo("textures/gui/item/celular_apps.png");

    // ---- geometria da tela (em px do modelo; a tela lógica tem 64x128) ----
    private static final float TELA_X0 = 4.85f;
    private static final float TELA_X1 = 11.15f;
    private static final float TELA_Y0 = 1.75f;
    private static final float TELA_Y1 = 14.35f;
    private static final float TELA_Z = 8.29f;
    private static final float LARGURA = 64f, ALTURA = 128f;
    /**
     * Screen scale: the model width 11.15 - 4.85 = 6.3 px over 64 logical units gives about 0.0984
     * px per unit; the height 14.35 - 1.75 = 12.6 px over 128 gives 0.0984375.
     */
    private static final float ESC_X = (TELA_X1 - TELA_X0) / LARGURA;
    private static final float ESC_Y = 0.0984375f;
    // Deslocamentos em Z de cada camada da tela, do fundo para a frente.
    private static final float C_BASE = 0.016f;
    /**
     * Each layer sits 0.004 px in front of the previous one, so later layers always win the depth
     * test against earlier ones even when they overlap exactly.
     */
    private static final float C_PAPEL = 0.020f;
    private static final float C_CROMO = 0.024f;
    private static final float C_STATUS = 0.028f;
    private static final float C_ICONES = 0.032f;
    private static final float C_REFLEXO = 0.036f;

    // ---- mapa do celular_ui.png (256x256) ----
    // Cada entrada é {u0, v0, u1, v1} em texels.
    private static final float[] UI_BRANCO = {2, 2, 6, 6};            // miolo sólido
    private static final float[] UI_DOISPONTOS = {160, 32, 176, 56};
    private static final float[] UI_WIFI = {0, 64, 32, 88};
    private static final float[] UI_SINAL = {32, 64, 64, 88};
    private static final float[] UI_BATERIA = {64, 64, 112, 88};
    private static final float[] UI_FURO = {112, 64, 144, 96};
    private static final float[] UI_DOCA = {0, 96, 128, 128};
    /**
     * Glyph d starts at u = d * 16, so digit 7 covers u 112..128 on the row v 32..56; values
     * outside 0-9 fall off that row.
     */
    private static float[] digito(int d) {          // dígitos 0-9 numa linha de 16x24px
        return new float[]{d * 16, 32, d * 16 + 16, 56};
    }

    // ---- ícones de app (celular_apps.png, 8 por linha, células de 32px) ----
    private static final int[] APPS_DOCA = {0, 1, 2, 10, 8};
    private static final int[] APPS_GRADE = {3, 4, 5, 6, 7, 9, 11, 12, 13, 14, 15, 16};

    /**
     * Shared, unsynchronized RNG; it is reseeded before every getQuads call, so quad selection is
     * the same on every frame.
     */
    private static final RandomSource SORTEIO = RandomSource.create();

    private static PhoneItemRenderer instancia;

    private PhoneItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    private static ResourceLocation arquivo(String caminho) {
        return ResourceLocation.fromNamespaceAndPath("celular", caminho);
    }

    /** Modelos extras que precisam ser carregados para este renderizador. */
    public static List<ResourceLocation> modelosExtras() {
        return List.of(CORPO, ICONE_PLANO);
    }

    /**
     * Lazily created on first use, because the constructor reads the Minecraft client instance,
     * which must already exist at that point.
     */
    public static BlockEntityWithoutLevelRenderer instancia() {
        if (instancia == null) instancia = new PhoneItemRenderer();
        return instancia;
    }

    @Override
    public void renderByItem(ItemStack pilha, ItemDisplayContext contexto,
                              PoseStack pose, MultiBufferSource buffers, int luz, int overlay) {
        if (contexto == ItemDisplayContext.GUI) {
            // Inventário: só o ícone plano.
            desenharModelo(modelo(ICONE_PLANO), pose,
                    buffers.getBuffer(Sheets.translucentCullBlockSheet()), luz, overlay);
            return;
        }

        // Demais contextos: corpo montado com luz de bloco mínima 7, mais a tela.
        int luzCorpo = LightTexture.pack(
                Math.max(LightTexture.block(luz), 7), LightTexture.sky(luz));
        // The body is lit with block light at least 7, so it never renders fully dark; sky light
        // passes through unchanged.
        desenharModelo(modelo(CORPO), pose,
                buffers.getBuffer(Sheets.cutoutBlockSheet()), luzCorpo, overlay);
        // The screen draws its own vertices at full brightness and ignores the light and overlay
        // values of the stack.
        desenharTela(pose, buffers);
    }

    /** Força o lote do buffer source a virar draw call para {@code tipo}. */
    private static void descarregar(MultiBufferSource buffers, RenderType tipo) {
        // Flushing only works on a BufferSource; any other MultiBufferSource leaves the vertices
        // batched, so the layer order then depends on the caller.
        if (buffers instanceof MultiBufferSource.BufferSource lote) {
            lote.endBatch(tipo);
        }
    }

    private static BakedModel modelo(ResourceLocation onde) {
        BakedModel assado = busca.apply(onde);
        // An unresolved model falls back to the missing model instead of null, so desenharModelo
        // never receives null.
        return assado != null ? assado : Minecraft.getInstance().getModelManager().getMissingModel();
    }

    /** Desenha todas as quads de um modelo assado no buffer dado. */
    private static void desenharModelo(BakedModel modelo, PoseStack pose, VertexConsumer vc,
                                        int luz, int overlay) {
        PoseStack.Pose m = pose.last();
        for (Direction lado : Direction.values()) {
            SORTEIO.setSeed(42L);
            emitir(m, vc, modelo.getQuads(null, lado, SORTEIO), luz, overlay);
        }
        SORTEIO.setSeed(42L);
        emitir(m, vc, modelo.getQuads(null, null, SORTEIO), luz, overlay);
    }

    private static void emitir(PoseStack.Pose m, VertexConsumer vc, List<BakedQuad> quads,
                                int luz, int overlay) {
        for (BakedQuad quad : quads) {
            vc.putBulkData(m, quad, 1f, 1f, 1f, 1f, luz, overlay);
        }
    }

    // ------------------------------------------------------------------
    // Tela (coordenadas lógicas 64x128, origem no topo-esquerda)
    // ------------------------------------------------------------------

    private void desenharTela(PoseStack pose, MultiBufferSource buffers) {
        PoseStack.Pose m = pose.last();
        int tinta = tintaDoBrilho();
        int acento = ClientPrefs.effectiveAccent();

        // Base escura da tela.
        RenderType base = RenderType.entityCutout(TEX_UI);
        sprite(m, buffers.getBuffer(base), 1.5f, 1.5f, 62.5f, 126.5f, C_BASE, UI_BRANCO,
                0xFF05070C, 0xFF05070C);
        // The base is flushed at once, so it reaches the GPU before the translucent layers drawn
        // over it.
        descarregar(buffers, base);

        // Papel de parede: imagem PNG ou degradê da cor de destaque.
        String papel = ClientPrefs.wallpaper();
        // A PNG wallpaper uses the whole texture (uv 0..1); any other value is turned into an
        // accent color and drawn as a vertical gradient, darker at the top (32%) than at the
        // bottom (10%).
        if (ClientPrefs.isPngWallpaper(papel)) {
            RenderType tipo = RenderType.entityTranslucentEmissive(papelDeParede(papel));
            quad(m, buffers.getBuffer(tipo), 0f, 0f, 64f, 128f, C_PAPEL,
                    0f, 0f, 1f, 1f, tinta, tinta);
            descarregar(buffers, tipo);
        } else {
            int cor = WallpaperColors.accentFor(papel);
            VertexConsumer fundo = ui(buffers);
            sprite(m, fundo, 0f, 0f, 64f, 128f, C_PAPEL, UI_BRANCO,
                    misturar(escurecer(cor, 0.32f), tinta), misturar(escurecer(cor, 0.10f), tinta));
        }

        VertexConsumer cromo = ui(buffers);
        // Painéis da doca e da faixa superior.
        sprite(m, cromo, 4f, 93f, 60f, 117f, C_CROMO, UI_DOCA,
                comAlfa(tinta, 52), comAlfa(tinta, 38));
        sprite(m, cromo, 4f, 11.4f, 60f, 18.4f, C_CROMO, UI_DOCA,
                comAlfa(tinta, 46), comAlfa(tinta, 34));
        // Barrinhas sob os ícones (3 linhas de 4).
        for (int linha = 0; linha < 3; linha++) {
            for (int coluna = 0; coluna < 4; coluna++) {
                float x = 4.5f + coluna * 14.5f;
                float y = 22f + linha * 22f;
                sprite(m, cromo, x + 2.2f, y + 13.2f, x + 9.3f, y + 14.4f, C_CROMO, UI_BRANCO,
                        comAlfa(tinta, 105), comAlfa(tinta, 105));
            }
        }
        // Indicadores de página e barra inferior.
        sprite(m, cromo, 29.6f, 86f, 31.2f, 87.6f, C_CROMO, UI_BRANCO, comAlfa(tinta, 210), comAlfa(tinta, 210));
        sprite(m, cromo, 32.8f, 86f, 34.4f, 87.6f, C_CROMO, UI_BRANCO, comAlfa(tinta, 90), comAlfa(tinta, 90));
        sprite(m, cromo, 23f, 122.4f, 41f, 123.9f, C_CROMO, UI_BRANCO, comAlfa(tinta, 190), comAlfa(tinta, 190));

        barraDeStatus(m, cromo, tinta, acento);
        // The wallpaper gradient, chrome and status bar share the same TEX_UI translucent buffer,
        // so this single flush sends all three before the app icons.
        descarregar(buffers, RenderType.entityTranslucentEmissive(TEX_UI));

        // Ícones de app: grade e doca.
        VertexConsumer apps = buffers.getBuffer(
                RenderType.entityTranslucentEmissive(TEX_APPS));
        for (int i = 0; i < APPS_GRADE.length; i++) {
            // Twelve grid icons fill 3 rows of 4; index 5 sits in column 1, row 1, at x = 19, y =
            // 44, which matches the bars drawn under it.
            float x = 4.5f + (i % 4) * 14.5f;
            float y = 22f + (i / 4) * 22f;
            icone(m, apps, APPS_GRADE[i], x, y, 11.5f, tinta);
        }
        for (int i = 0; i < APPS_DOCA.length; i++) {
            // Dock icons are 10.87 apart, so the fifth starts at 5.7 + 4 * 10.87 = 49.18 and ends
            // at 58.38, inside the dock panel that runs 4..60.
            icone(m, apps, APPS_DOCA[i], 5.7f + i * 10.87f, 100.4f, 9.2f, tinta);
        }
        descarregar(buffers, RenderType.entityTranslucentEmissive(TEX_APPS));

        // Reflexo com deslocamento dependente da orientação da pose.
        reflexo(m, ui(buffers), buffers);
    }

    // ------------------------------------------------------------------
    // Peças
    // ------------------------------------------------------------------

    private static String papelCache = "";
    private static ResourceLocation papelCacheRl;

    private static ResourceLocation papelDeParede(String id) {
        // Builds a new ResourceLocation only when the id changes, so the same wallpaper does not
        // allocate one every frame.
        if (papelCacheRl == null || !papelCache.equals(id)) {
            papelCache = id;
            papelCacheRl = arquivo("textures/gui/papeis/" + id + ".png");
        }
        return papelCacheRl;
    }

    private static VertexConsumer ui(MultiBufferSource buffers) {
        return buffers.getBuffer(RenderType.entityTranslucentEmissive(TEX_UI));
    }

    /** Linha de status: hora, furo da câmera, sinal, wifi e bateria. */
    private static void barraDeStatus(PoseStack.Pose m, VertexConsumer vc, int tinta, int acento) {
        LocalTime agora = LocalTime.now();
        int h = agora.getHour(), min = agora.getMinute();
        // The hour and minute each split into two digits, so 9:05 becomes {0, 9, -1, 0, 5}; the
        // colon takes the narrower advance of 2.9.
        int[] glifos = {h / 10, h % 10, -1, min / 10, min % 10}; // -1 = dois-pontos
        float x = 4f;
        for (int g : glifos) {
            // Each glyph quad is always 4.7 wide and centered on its advance, so the colon quad
            // spills 0.9 past its slot on each side.
            float avanco = g < 0 ? 2.9f : 4.7f;
            float meio = x + avanco / 2f;
            sprite(m, vc, meio - 2.35f, 2.4f, meio + 2.35f, 9.4f, C_STATUS,
                    g < 0 ? UI_DOISPONTOS : digito(g), tinta, tinta);
            x += avanco;
        }
        sprite(m, vc, 29.4f, 2.4f, 34.6f, 7.6f, C_STATUS, UI_FURO, 0xFFFFFFFF, 0xFFFFFFFF);
        sprite(m, vc, 36.2f, 3.4f, 42.6f, 8.2f, C_STATUS, UI_SINAL, tinta, tinta);
        sprite(m, vc, 43.2f, 3.4f, 49.6f, 8.2f, C_STATUS, UI_WIFI, tinta, tinta);
        float bx = 50.6f;
        sprite(m, vc, bx, 3.4f, bx + 9.6f, 8.2f, C_STATUS, UI_BATERIA, tinta, tinta);
        // The battery fill sits 0.001 in front of the battery outline so it is not hidden by it
        // within the same layer.
        sprite(m, vc, bx + 1f, 4.6f, bx + 7.5f, 7f, C_STATUS + 0.001f, UI_BRANCO,
                misturar(acento, tinta), misturar(acento, tinta));
    }

    /** Ícone de app numa célula de 32px da celular_apps.png, tingido. */
    private static void icone(PoseStack.Pose m, VertexConsumer vc, int app,
                               float x, float y, float lado, int tinta) {
        // With 8 cells per row, app 10 sits at column 2, row 1, so u = 64 and v = 32.
        float u = (app % 8) * 32f, v = (app / 8) * 32f;
        quad(m, vc, x, y, x + lado, y + lado, C_ICONES,
                u / 256f, v / 256f, (u + 32f) / 256f, (v + 32f) / 256f, tinta, tinta);
    }

    /** Faixa de reflexo (u 32..224, metade inferior da celular_ui.png) deslocada conforme a orientação. */
    private static void reflexo(PoseStack.Pose m, VertexConsumer vc, MultiBufferSource buffers) {
        // Normal da face (0,0,1) transformada pela pose.
        Vector3f normal = new Vector3f(0f, 0f, 1f).mul(m.normal());
        // Only the x tilt of the normal shifts the glare, clamped to ±30 texels; u0 ranges over
        // 2..62, which keeps the 192-texel strip inside the 256 width.
        float desloc = Mth.clamp(normal.x() * 1.6f, -1f, 1f) * 30f;
        float u0 = (32f + desloc) / 256f, u1 = (224f + desloc) / 256f;
        // Degradê de alfa do topo para a base.
        quad(m, vc, 0f, 0f, 64f, 128f, C_REFLEXO, u0, 0.5f, u1, 1f, 0x30FFFFFF, 0x14FFFFFF);
        descarregar(buffers, RenderType.entityTranslucentEmissive(TEX_UI));
    }

    // ------------------------------------------------------------------
    // Primitivas
    // ------------------------------------------------------------------

    private static void sprite(PoseStack.Pose m, VertexConsumer vc, float x0, float y0, float x1, float y1,
                                float camada, float[] s, int corTopo, int corBase) {
        quad(m, vc, x0, y0, x1, y1, camada, s[0] / 256f, s[1] / 256f, s[2] / 256f, s[3] / 256f,
                corTopo, corBase);
    }

    /** Quad na tela: coordenadas lógicas da tela -> coordenadas do modelo; y cresce pra baixo, como na UI. */
    private static void quad(PoseStack.Pose m, VertexConsumer vc, float x0, float y0, float x1, float y1,
                              float camada, float u0, float v0, float u1, float v1, int corTopo, int corBase) {
        float mx0 = (TELA_X0 + x0 * ESC_X) / 16f, mx1 = (TELA_X0 + x1 * ESC_X) / 16f;
        // Logical y grows downward while model y grows upward, so y is subtracted from the top
        // edge TELA_Y1.
        float my0 = (TELA_Y1 - y0 * ESC_Y) / 16f, my1 = (TELA_Y1 - y1 * ESC_Y) / 16f;
        // Coordinates are in model pixels; dividing by 16 converts them to block units.
        float mz = (TELA_Z + camada) / 16f;
        // The counter-clockwise order as seen from +Z keeps the face visible to the camera in
        // front of the screen.
        vertice(m, vc, mx0, my1, mz, u0, v1, corBase); // baixo-esquerda
        vertice(m, vc, mx1, my1, mz, u1, v1, corBase); // baixo-direita
        vertice(m, vc, mx1, my0, mz, u1, v0, corTopo); // cima-direita
        vertice(m, vc, mx0, my0, mz, u0, v0, corTopo); // cima-esquerda
    }

    private static void vertice(PoseStack.Pose m, VertexConsumer vc, float x, float y, float z, float u, float v, int cor) {
        // 0x00f000f0 packs full block and sky light, so the screen stays lit regardless of the
        // surroundings.
        vc.addVertex(m, x, y, z).setColor(cor).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0x00f000f0)
                .setNormal(m, 0f, 0f, 1f);
    }

    /** Cor cinza opaca derivada do brilho configurado (40% a 100%). */
    private static int tintaDoBrilho() {
        // The brightness is clamped to 0..100 and mapped to 0.4..1.0; for example 50 gives 0.7, so
        // c = 179 (0xFFB3B3B3).
        float f = 0.4f + 0.6f * Mth.clamp(ClientPrefs.brightness(), 0, 100) / 100f;
        int c = Math.round(255f * f);
        return 0xFF000000 | (c << 16) | (c << 8) | c;
    }

    private static int escurecer(int cor, float fator) {
        int r = Math.round(((cor >> 16) & 255) * fator);
        int g = Math.round(((cor >> 8) & 255) * fator);
        int b = Math.round((cor & 255) * fator);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int misturar(int a, int b) {
        // Each channel is multiplied and normalized by 255 with integer truncation; mixing with
        // white (255) keeps the value, and with 0 gives zero.
        int al = ((a >>> 24) * (b >>> 24) / 255) << 24;
        int r = (((a >> 16) & 255) * ((b >> 16) & 255) / 255) << 16;
        int g = (((a >> 8) & 255) * ((b >> 8) & 255) / 255) << 8;
        return al | r | g | ((a & 255) * (b & 255) / 255);
    }

    private static int comAlfa(int cor, int alfa) {
        // The alpha is clamped to 0..255 and replaces the original alpha; RGB is preserved.
        return (cor & 0x00FFFFFF) | (Mth.clamp(alfa, 0, 255) << 24);
    }
}
