package fab.celular.gui;

import java.awt.Color;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

/**
 * Extrai a cor de acento da imagem do papel de parede. Cada pixel amostrado pesa
 * pela saturacao ao quadrado vezes o brilho, de modo que cores vivas dominam a
 * media; o resultado e realcado ate uma saturacao e um brilho minimos. Se a
 * textura nao puder ser lida, usa uma cor de reserva por id.
 */
public final class WallpaperColors {

    /** Quantidade aproximada de amostras por lado da imagem. */
    private static final int      AMOSTRAS_POR_LADO = 40;
    private static final float    SATURACAO_MINIMA  = 0.55f;
    private static final float    BRILHO_MINIMO     = 0.92f;
    /** Peso base de cada pixel, para que a soma de pesos nunca seja zero. */
    private static final double   PESO_BASE         = 0.05;

    /**
     * Fallback ARGB values written as signed ints, used when the texture cannot be read.
     */
    private static final Map<String, Integer> RESERVA = Map.of(
        "grid",        -10443270,
        "stars",       -5796870,
        "waves",       -14494738,
        "plain_dark",  -8460409,
        "plain_light", -15817239
    );
    /** Reserva para ids sem cor propria. */
    private static final int RESERVA_PADRAO = -14494738;

    private static final Map<String, Integer> CACHE = new HashMap<>();

    private WallpaperColors() {
    }

    /** Acento ARGB do papel de parede {@code textures/gui/papeis/<id>.png}, em cache. */
    public static int accentFor(String wallpaperId) {
        // A null id is keyed as the empty string, and the result, including any fallback, stays
        // cached until invalidate.
        return CACHE.computeIfAbsent(wallpaperId == null ? "" : wallpaperId,
            WallpaperColors::extrair);
    }

    /** Esvazia o cache. */
    public static void invalidate() {
        CACHE.clear();
    }

    private static int extrair(String id) {
        class_2960 png = class_2960.method_60655("celular",
            "textures/gui/papeis/" + id + ".png");
        try {
            Optional<class_3298> recurso = class_310.method_1551()
                .method_1478().method_14486(png);
            if (recurso.isEmpty()) return reserva(id);
            try (InputStream in = recurso.get().method_14482();
                 class_1011 img = class_1011.method_4309(in)) {
                return realcar(mediaPonderada(img), id);
            }
        } catch (Throwable t) {
            return reserva(id);
        }
    }

    /** Vetor acumulado de R, G, B e do somatorio de pesos. */
    private static double[] mediaPonderada(class_1011 img) {
        double[] soma = new double[4];
        // A stride keeps about 40 samples on the shorter side, e.g. a 1920x1080 image uses a step
        // of 27.
        int passo = Math.max(1, Math.min(img.method_4307(), img.method_4323())
            / AMOSTRAS_POR_LADO);
        for (int y = 0; y < img.method_4323(); y += passo) {
            for (int x = 0; x < img.method_4307(); x += passo) {
                int abgr = img.method_4315(x, y);
                int r = abgr & 0xFF, g = (abgr >> 8) & 0xFF, b = (abgr >> 16) & 0xFF;
                float[] hsb = Color.RGBtoHSB(r, g, b, null);
                // A gray pixel weighs 0.05 and a vivid bright one up to 1.05, so vivid colors
                // dominate the mean.
                double peso = PESO_BASE + hsb[1] * hsb[1] * hsb[2];
                soma[0] += r * peso;
                soma[1] += g * peso;
                soma[2] += b * peso;
                soma[3] += peso;
            }
        }
        return soma;
    }

    /** Realca a media; sem peso, cai na reserva do id. */
    private static int realcar(double[] soma, String id) {
        double peso = soma[3];
        // Any sampled pixel adds at least PESO_BASE, so this only triggers on an image with no
        // pixels.
        if (peso <= 0) return reserva(id);
        float[] hsb = Color.RGBtoHSB((int) (soma[0] / peso), (int) (soma[1] / peso),
            (int) (soma[2] / peso), null);
        // Saturation and brightness are only raised, never lowered, so dull means become vivid.
        int rgb = Color.HSBtoRGB(hsb[0], Math.max(hsb[1], SATURACAO_MINIMA),
            Math.max(hsb[2], BRILHO_MINIMO));
        // Forces full opacity whatever the sampled alpha.
        return 0xFF000000 | (rgb & 0x00FFFFFF);
    }

    private static int reserva(String id) {
        return RESERVA.getOrDefault(id, RESERVA_PADRAO);
    }
}
