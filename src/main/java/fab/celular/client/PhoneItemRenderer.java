package fab.celular.client;

import fab.celular.gui.WallpaperColors;

import java.time.LocalTime;
import java.util.List;
import java.util.function.Function;

import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4722;
import net.minecraft.class_5819;
import net.minecraft.class_756;
import net.minecraft.class_765;
import net.minecraft.class_777;
import net.minecraft.class_811;

import org.joml.Vector3f;

/**
 * Renderizador do celular segurado: desenha o corpo do modelo feito à mão
 * ({@code celular_mao}) e, por cima, a tela com papel de parede, barra de
 * status, ícones dos aplicativos e um reflexo de vidro.
 */
public final class PhoneItemRenderer extends class_756 {

    /** Modelo do celular na mão. */
    private static final class_2960 CORPO = arquivo("item/celular_mao");
    /** Ícone plano usado no inventário. */
    private static final class_2960 ICONE_PLANO = arquivo("item/celular_gui");

    /** Forma de buscar um modelo assado; até ser instalada, devolve sempre null. */
    private static Function<class_2960, class_1087> busca = qualquer -> null;

    /** Instala a forma de buscar modelos assados; null é ignorado. */
    public static void instalarBusca(Function<class_2960, class_1087> comoBuscar) {
        if (comoBuscar != null) busca = comoBuscar;
    }

    private static final class_2960 TEX_UI = arquivo("textures/gui/item/celular_ui.png");
    private static final class_2960 TEX_APPS = arquivo("textures/gui/item/celular_apps.png");

    // Retângulo da tela no modelo, em pixels do modelo (0..16), e a tela
    // lógica de 64x128 que é mapeada sobre ele.
    private static final float TELA_X0 = 4.85f, TELA_X1 = 11.15f,
                               TELA_Y0 = 1.75f, TELA_Y1 = 14.35f,
                               TELA_Z = 8.29f;
    private static final float LARGURA = 64f, ALTURA = 128f;
    /**
     * Each logical pixel maps to a fraction of a model pixel: (11.15 - 4.85) / 64 is about 0.098
     * across and (14.35 - 1.75) / 128 is about 0.098 down, so the 1:2 logical screen keeps square
     * pixels.
     */
    private static final float ESC_X = (TELA_X1 - TELA_X0) / LARGURA;
    private static final float ESC_Y = (TELA_Y1 - TELA_Y0) / ALTURA;

    /** Deslocamentos em Z de cada camada da tela, de trás para a frente. */
    private static final float C_BASE = 0.016f;
    /**
     * Layers are 0.004 apart in Z so each one sits visibly in front of the last; drawing two
     * layers at the same offset lets them fight for depth.
     */
    private static final float C_PAPEL = 0.020f;
    private static final float C_CROMO = 0.024f;
    private static final float C_STATUS = 0.028f;
    private static final float C_ICONES = 0.032f;
    private static final float C_REFLEXO = 0.036f;

    // Trechos da folha de interface, em (x0, y0, x1, y1) sobre a folha de 256x256.
    private static final float[] UI_BRANCO = {2, 2, 6, 6};
    private static final float[] UI_DOISPONTOS = {160, 32, 176, 56};
    private static final float[] UI_WIFI = {0, 64, 32, 88};
    private static final float[] UI_SINAL = {32, 64, 64, 88};
    private static final float[] UI_BATERIA = {64, 64, 112, 88};
    private static final float[] UI_FURO = {112, 64, 144, 96};
    private static final float[] UI_DOCA = {0, 96, 128, 128};

    /** Trecho da folha com o dígito {@code d}. */
    private static float[] digito(int d) {
        // Digits sit side by side in one row of 16 px cells starting at y 32, so digit 3 covers x
        // 48..64; d must stay in 0..9.
        return new float[]{d * 16f, 32, d * 16f + 16, 56};
    }

    // Índices dos ícones na folha de aplicativos (células de 32 px, 8 por linha).
    private static final int[] APPS_DOCA = {0, 1, 2, 10, 8};
    /**
     * Twelve entries fill the 4 x 3 grid drawn in desenharTela; a longer array would spill into a
     * fourth row.
     */
    private static final int[] APPS_GRADE = {3, 4, 5, 6, 7, 9, 11, 12, 13, 14, 15, 16};

    private static final class_5819 SORTEIO = class_5819.method_43047();
    private static PhoneItemRenderer instancia;

    private PhoneItemRenderer() {
        super(class_310.method_1551().method_31975(),
                class_310.method_1551().method_31974());
    }

    private static class_2960 arquivo(String caminho) {
        return class_2960.method_60655("celular", caminho);
    }

    /** Modelos avulsos que precisam ser carregados e assados. */
    public static List<class_2960> modelosExtras() {
        return List.of(CORPO, ICONE_PLANO);
    }

    /** Instância compartilhada, criada na primeira chamada. */
    public static class_756 instancia() {
        // Created lazily because the constructor reads the running client, which must already
        // exist.
        if (instancia == null) instancia = new PhoneItemRenderer();
        return instancia;
    }

    @Override
    public void method_3166(class_1799 pilha, class_811 contexto, class_4587 pose,
                          class_4597 buffers, int luz, int overlay) {
        // The inventory slot draws only the flat icon and skips the screen entirely.
        if (contexto == class_811.field_4317) {
            // Inventário: só o ícone plano.
            desenharModelo(modelo(ICONE_PLANO), pose,
                    buffers.getBuffer(class_4722.method_24076()), luz, overlay);
            return;
        }

        // O corpo recebe no mínimo luz de bloco 7, mantendo a luz do céu.
        int luzCorpo = class_765.method_23687(
                Math.max(class_765.method_24186(luz), 7), class_765.method_24187(luz));
        desenharModelo(modelo(CORPO), pose, buffers.getBuffer(class_4722.method_24074()), luzCorpo,
                overlay);

        desenharTela(pose, buffers);
    }

    /** Descarrega o lote do tipo dado, se os buffers forem agrupados. */
    private static void descarregar(class_4597 buffers, class_1921 tipo) {
        // Flushing after each layer keeps the draw order fixed between render types; with
        // unbatched buffers there is nothing to flush.
        if (buffers instanceof class_4597.class_4598 lote) lote.method_22994(tipo);
    }

    private static class_1087 modelo(class_2960 onde) {
        class_1087 assado = busca.apply(onde);
        // Without an installed lookup, or for a model it lacks, the missing-model placeholder is
        // drawn instead of failing.
        return assado != null ? assado
                : class_310.method_1551().method_1554().method_4744();
    }

    /** Emite todos os quads de um modelo assado, com semente fixa. */
    private static void desenharModelo(class_1087 modelo, class_4587 pose, class_4588 vc,
                                     int luz, int overlay) {
        class_4587.class_4665 m = pose.method_23760();
        for (class_2350 lado : class_2350.values()) {
            // The random source is reseeded before every face so models with random variants
            // always render the same quads.
            SORTEIO.method_43052(42L);
            emitir(m, vc, modelo.method_4707(null, lado, SORTEIO), luz, overlay);
        }
        SORTEIO.method_43052(42L);
        emitir(m, vc, modelo.method_4707(null, null, SORTEIO), luz, overlay);
    }

    private static void emitir(class_4587.class_4665 m, class_4588 vc, List<class_777> quads,
                             int luz, int overlay) {
        // Cor sempre branca: os quads não são tingidos.
        for (class_777 quad : quads) {
            vc.method_22919(m, quad, 1f, 1f, 1f, 1f, luz, overlay);
        }
    }

    private void desenharTela(class_4587 pose, class_4597 buffers) {
        class_4587.class_4665 m = pose.method_23760();
        int tinta = tintaDoBrilho();
        int acento = ClientPrefs.effectiveAccent();

        // Moldura escura atrás da tela inteira.
        class_1921 base = class_1921.method_23576(TEX_UI);
        sprite(m, buffers.getBuffer(base), 1.5f, 1.5f, 62.5f, 126.5f, C_BASE, UI_BRANCO,
                0xFF05070C, 0xFF05070C);
        // The frame is flushed before the wallpaper so the wallpaper is drawn over it.
        descarregar(buffers, base);

        // Fundo da tela: papel de parede em PNG, ou um degradê na cor do papel.
        String papel = ClientPrefs.wallpaper();
        if (ClientPrefs.isPngWallpaper(papel)) {
            class_1921 tipo = class_1921.method_42600(papelDeParede(papel));
            // The PNG wallpaper uses the whole texture (UV 0..1), tinted by screen brightness.
            quad(m, buffers.getBuffer(tipo), 0, 0, LARGURA, ALTURA, C_PAPEL, 0, 0, 1, 1,
                    tinta, tinta);
            descarregar(buffers, tipo);
        } else {
            int cor = WallpaperColors.accentFor(papel);
            class_4588 fundo = ui(buffers);
            // The gradient runs from 32% of the wallpaper colour at the top to 10% at the bottom,
            // multiplied by the brightness tint.
            sprite(m, fundo, 0, 0, LARGURA, ALTURA, C_PAPEL, UI_BRANCO,
                    misturar(escurecer(cor, 0.32f), tinta),
                    misturar(escurecer(cor, 0.10f), tinta));
        }

        class_4588 cromo = ui(buffers);
        // Painéis da doca e da faixa de busca.
        sprite(m, cromo, 4, 93, 60, 117, C_CROMO, UI_DOCA,
                comAlfa(tinta, 52), comAlfa(tinta, 38));
        sprite(m, cromo, 4, 11.4f, 60, 18.4f, C_CROMO, UI_DOCA,
                comAlfa(tinta, 46), comAlfa(tinta, 34));

        // Traço de rótulo sob cada ícone da grade.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                // Same grid as the app icons: columns every 14.5 px and rows every 22 px, starting
                // at (4.5, 22).
                float x = 4.5f + j * 14.5f, y = 22 + i * 22f;
                sprite(m, cromo, x + 2.2f, y + 13.2f, x + 9.3f, y + 14.4f, C_CROMO,
                        UI_BRANCO, comAlfa(tinta, 105), comAlfa(tinta, 105));
            }
        }
        // Indicadores de página e barra de gesto.
        sprite(m, cromo, 29.6f, 86.0f, 31.2f, 87.6f, C_CROMO, UI_BRANCO,
                comAlfa(tinta, 210), comAlfa(tinta, 210));
        sprite(m, cromo, 32.8f, 86.0f, 34.4f, 87.6f, C_CROMO, UI_BRANCO,
                comAlfa(tinta, 90), comAlfa(tinta, 90));
        sprite(m, cromo, 23, 122.4f, 41, 123.9f, C_CROMO, UI_BRANCO,
                comAlfa(tinta, 190), comAlfa(tinta, 190));

        barraDeStatus(m, cromo, tinta, acento);
        // Flushed before the app sheet so icons land over the chrome and status bar.
        descarregar(buffers, class_1921.method_42600(TEX_UI));

        class_4588 apps = buffers.getBuffer(class_1921.method_42600(TEX_APPS));
        for (int i = 0; i < APPS_GRADE.length; i++) {
            // Four icons per row: i = 5 gives column 1, row 1, at (19, 44).
            float x = 4.5f + (i % 4) * 14.5f, y = 22 + (i / 4) * 22f;
            icone(m, apps, APPS_GRADE[i], x, y, 11.5f, tinta);
        }
        for (int i = 0; i < APPS_DOCA.length; i++) {
            // Five dock icons 10.87 px apart starting at x 5.7; the last one ends near 58.6,
            // inside the 4..60 dock panel.
            icone(m, apps, APPS_DOCA[i], 5.7f + i * 10.87f, 100.4f, 9.2f, tinta);
        }
        descarregar(buffers, class_1921.method_42600(TEX_APPS));

        // Reflexo de vidro por último, por cima de tudo.
        reflexo(m, ui(buffers), buffers);
    }

    private static String papelCache = "";
    private static class_2960 papelCacheRl;

    /** Textura do papel de parede, guardada enquanto o id não muda. */
    private static class_2960 papelDeParede(String id) {
        // The identifier is rebuilt only when the wallpaper id changes; the null check covers the
        // first call, when the cached id is still empty.
        if (papelCacheRl == null || !papelCache.equals(id)) {
            papelCache = id;
            papelCacheRl = arquivo("textures/gui/papeis/" + id + ".png");
        }
        return papelCacheRl;
    }

    private static class_4588 ui(class_4597 buffers) {
        return buffers.getBuffer(class_1921.method_42600(TEX_UI));
    }

    /** Relógio, furo da câmera, sinal, wi-fi e bateria. */
    private static void barraDeStatus(class_4587.class_4665 m, class_4588 vc, int tinta, int acento) {
        LocalTime agora = LocalTime.now();
        int h = agora.getHour(), min = agora.getMinute();
        // -1 marca os dois-pontos, que ocupam menos largura que um dígito.
        int[] rel = {h / 10, h % 10, -1, min / 10, min % 10};
        float x = 4.0f;
        for (int g : rel) {
            // Each glyph is centred in its slot, 4.7 px for a digit or 2.9 px for the colon, but
            // always drawn 4.7 px wide.
            float w = g < 0 ? 2.9f : 4.7f, cx = x + w / 2f;
            sprite(m, vc, cx - 2.35f, 2.4f, cx + 2.35f, 9.4f, C_STATUS,
                    g < 0 ? UI_DOISPONTOS : digito(g), tinta, tinta);
            x += w;
        }
        // The camera cutout ignores the brightness tint.
        sprite(m, vc, 29.4f, 2.4f, 34.6f, 7.6f, C_STATUS, UI_FURO, 0xFFFFFFFF, 0xFFFFFFFF);
        sprite(m, vc, 36.2f, 3.4f, 42.6f, 8.2f, C_STATUS, UI_SINAL, tinta, tinta);
        sprite(m, vc, 43.2f, 3.4f, 49.6f, 8.2f, C_STATUS, UI_WIFI, tinta, tinta);
        x = 50.6f;
        sprite(m, vc, x, 3.4f, x + 9.6f, 8.2f, C_STATUS, UI_BATERIA, tinta, tinta);
        // Preenchimento da bateria na cor de acento, logo à frente do contorno.
        sprite(m, vc, x + 1f, 4.6f, x + 7.5f, 7.0f, C_STATUS + 0.001f, UI_BRANCO,
                misturar(acento, tinta), misturar(acento, tinta));
    }

    /** Um ícone de aplicativo, lido da folha de 256x256 em células de 32 px. */
    private static void icone(class_4587.class_4665 m, class_4588 vc, int app, float x, float y,
                            float lado, int tinta) {
        // Eight cells per row: app 10 is at u 64, v 32.
        float u = (app % 8) * 32f, v = (app / 8) * 32f;
        quad(m, vc, x, y, x + lado, y + lado, C_ICONES,
                u / 256f, v / 256f,
                (u + 32) / 256f, (v + 32) / 256f, tinta, tinta);
    }

    /** Reflexo de vidro que desliza conforme a inclinação do celular. */
    private static void reflexo(class_4587.class_4665 m, class_4588 vc, class_4597 buffers) {
        // Screen normal turned by the pose; its X component is how far the phone is tilted
        // sideways.
        Vector3f luz = new Vector3f(0f, 0f, 1f).mul(m.method_23762());
        // The tilt is clamped to one unit, so the highlight moves at most 30 px of the sheet each
        // way.
        float desloc = class_3532.method_15363(luz.x() * 1.6f, -1f, 1f) * 30f;
        // The sampled window is 192 px wide, 32..224 shifted by up to 30, so it stays inside the
        // 256 px sheet.
        float u0 = (32 + desloc) / 256f, u1 = (224 + desloc) / 256f;
        quad(m, vc, 0, 0, LARGURA, ALTURA, C_REFLEXO,
                u0, 0.5f, u1, 1.0f, 0x30FFFFFF, 0x14FFFFFF);
        descarregar(buffers, class_1921.method_42600(TEX_UI));
    }

    /** Desenha um trecho da folha de interface. */
    private static void sprite(class_4587.class_4665 m, class_4588 vc, float x0, float y0,
                             float x1, float y1, float camada, float[] s, int corTopo, int corBase) {
        // Sheet regions are in pixels; dividing by 256 turns them into UV.
        quad(m, vc, x0, y0, x1, y1, camada, s[0] / 256f, s[1] / 256f, s[2] / 256f, s[3] / 256f,
                corTopo, corBase);
    }

    private static void quad(class_4587.class_4665 m, class_4588 vc, float x0, float y0, float x1,
                           float y1, float camada, float u0, float v0, float u1, float v1,
                           int corTopo, int corBase) {
        // Converte da tela lógica para o modelo; o Y é invertido porque o
        // topo da tela fica no alto do modelo.
        float mx0  = (TELA_X0 + x0 * ESC_X) / 16f;
        float mx1  = (TELA_X0 + x1 * ESC_X) / 16f;
        // Logical y grows downward while model y grows upward, so y 0 maps to TELA_Y1.
        float my0  = (TELA_Y1 - y0 * ESC_Y) / 16f;
        float my1  = (TELA_Y1 - y1 * ESC_Y) / 16f;
        float mz   = (TELA_Z + camada) / 16f;

        // Corners go bottom-left, bottom-right, top-right, top-left, with the bottom colour on the
        // lower two, giving a vertical gradient.
        vertice(m, vc, mx0, my1, mz, u0, v1, corBase);
        vertice(m, vc, mx1, my1, mz, u1, v1, corBase);
        vertice(m, vc, mx1, my0, mz, u1, v0, corTopo);
        vertice(m, vc, mx0, my0, mz, u0, v0, corTopo);
    }

    private static void vertice(class_4587.class_4665 m, class_4588 vc, float x, float y,
                              float z, float u, float v, int cor) {
        // Tela sempre com brilho máximo, independente da luz do ambiente.
        vc.method_56824(m, x, y, z)
                        .method_39415(cor)
                        .method_22913(u, v)
                        .method_22922(class_4608.field_21444)
                        .method_60803(15728880)
                        .method_60831(m, 0f, 0f, 1f);
    }

    /** Tinta cinza do brilho da tela: de 40% (brilho 0) a 100% (brilho 100). */
    private static int tintaDoBrilho() {
        // Brightness is clamped to 0..100; brightness 50 gives f = 0.7 and channel value 179.
        float f = 0.40f + 0.60f * class_3532.method_15340(ClientPrefs.brightness(), 0, 100) / 100f;
        int c = Math.round(255 * f);
        // Opaque grey built from one repeated channel.
        return 0xFF000000 | (c << 16) | (c << 8) | c;
    }

    private static int escurecer(int cor, float fator) {
        // The factor should be at most 1, or a channel can pass 255 and spill into the next one.
        int r = Math.round(((cor >> 16) & 0xFF) * fator);
        int g = Math.round(((cor >> 8) & 0xFF) * fator);
        int b = Math.round((cor & 0xFF) * fator);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Multiplicação canal a canal. */
    private static int misturar(int corA, int corB) {
        // >>> keeps the alpha byte unsigned; opaque times opaque stays 255.
        int al = ((corA >>> 24) * (corB >>> 24) / 255) << 24;
        int r = ((corA >> 16 & 0xFF) * (corB >> 16 & 0xFF) / 255) << 16;
        int g = ((corA >> 8 & 0xFF) * (corB >> 8 & 0xFF) / 255) << 8;
        return al | r | g | ((corA & 0xFF) * (corB & 0xFF) / 255);
    }

    private static int comAlfa(int cor, int alfa) {
        // Alpha is clamped to 0..255 and replaces the colour's own alpha.
        return (cor & 0xFFFFFF) | (class_3532.method_15340(alfa, 0, 255) << 24);
    }
}
