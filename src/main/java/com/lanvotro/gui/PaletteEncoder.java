package com.lanvotro.gui;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * Codifica um {@link NativeImage} numa grade de letras da paleta
 * ({@link ColorPalette}): um caractere por pixel, linha por linha,
 * cada um a cor mais próxima da paleta.
 */
public final class PaletteEncoder {

    private PaletteEncoder() {
    }

    private static final int N = ColorPalette.count();

    // A paleta como três inteiros por índice — evita desempacotar cada
    // canal do RGB a cada pixel.
    private static final int[] CANAL_R;
    private static final int[] CANAL_G;
    private static final int[] CANAL_B;
    private static final int[] NORMA;

    static {
        CANAL_R = new int[N];
        CANAL_G = new int[N];
        CANAL_B = new int[N];
        NORMA = new int[N];
        for (int i = 0; i < N; i++) {
            int cor = ColorPalette.colorOf(i);
            int r = (cor >>> 16) & 0xFF;
            int g = (cor >>> 8) & 0xFF;
            int b = cor & 0xFF;
            CANAL_R[i] = r;
            CANAL_G[i] = g;
            CANAL_B[i] = b;
            // Squared length of each palette colour, precomputed once for the distance shortcut in
            // maisProxima.
            NORMA[i] = r * r + g * g + b * b;
        }
    }

    /** Codifica a imagem como uma grade {@code larg×alt}, com as linhas invertidas. */
    public static String encode(NativeImage imagem, int larg, int alt) {
        return encode(imagem, larg, alt, true);
    }

    /**
     * Codifica a imagem como uma grade {@code larg×alt}.
     *
     * @param espelhar {@code true} para ler as linhas de baixo para cima;
     *                 {@code false} para lê-las na ordem da imagem.
     */
    public static String encode(NativeImage imagem, int larg, int alt, boolean espelhar) {
        // One char per pixel with no line separators. A reader must know larg to split the rows.
        char[] saida = new char[larg * alt];
        int destino = 0;
        int ultimaCor = 0;
        char ultimaLetra = 0;
        boolean temMemoria = false;

        for (int linha = 0; linha < alt; linha++) {
            // With espelhar set, the first output row is the bottom row of the image.
            int fonteY = espelhar ? (alt - 1 - linha) : linha;
            for (int x = 0; x < larg; x++) {
                // The value packs red in the low byte, then green, then blue, as the shifts below
                // read it.
                int abgr = imagem.getPixelRGBA(x, fonteY);
                // Runs of identical pixels reuse the last letter. temMemoria keeps the initial 0
                // from matching a real pixel value of 0.
                if (temMemoria && abgr == ultimaCor) {
                    saida[destino++] = ultimaLetra; // mesma cor do pixel anterior
                } else {
                    char letra = ColorPalette.hexOf(maisProxima(
                            abgr & 0xFF, (abgr >>> 8) & 0xFF, (abgr >>> 16) & 0xFF));
                    saida[destino++] = letra;
                    ultimaCor = abgr;
                    ultimaLetra = letra;
                    temMemoria = true;
                }
            }
        }
        return new String(saida);
    }

    /**
     * Índice da cor mais próxima da paleta, por distância euclidiana ao
     * quadrado.
     *
     * Minimizar {@code (r−Rᵢ)²+(g−Gᵢ)²+(b−Bᵢ)²} equivale a maximizar
     * {@code 2·(r·Rᵢ+g·Gᵢ+b·Bᵢ) − ‖Pᵢ‖²}, já que {@code ‖P‖²} é igual para
     * todos os {@code i}.
     */
    private static int maisProxima(int r, int g, int b) {
        int escolhido = 0;
        // Starting at MIN_VALUE makes index 0 win the first comparison. The strict > keeps the
        // lowest index on ties.
        int melhor = Integer.MIN_VALUE;
        for (int i = 0; i < N; i++) {
            // The largest value, 2*3*255*255=390150, fits easily in an int.
            int pontos = 2 * (r * CANAL_R[i] + g * CANAL_G[i] + b * CANAL_B[i]) - NORMA[i];
            if (pontos > melhor) {
                melhor = pontos;
                escolhido = i;
            }
        }
        return escolhido;
    }
}
