/*
 * Derives an accent colour for each wallpaper id from its PNG under the celular textures path. It
 * samples a grid of pixels, weighting vivid ones more, averages them, then raises saturation and
 * brightness to fixed minimums. A missing or unreadable image gives a per-id fallback, and every
 * result, fallbacks included, is cached in a static map until invalidate clears it.
 */
package com.lanvotro.gui;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

public final class WallpaperColors {
   /**
    * About 40 samples along the shorter side of the image.
    */
   private static final int AMOSTRAS_POR_LADO = 40;
   private static final float SATURACAO_MINIMA = 0.55F;
   private static final float BRILHO_MINIMO = 0.92F;
   /**
    * Weight every sample gets even with no saturation, so grey areas still count.
    */
   private static final double PESO_BASE = 0.05;
   private static final Map<String, Integer> RESERVA = Map.of(
      "grid",
      -10443270,
      "stars",
      -5796870,
      "waves",
      -14494738,
      "plain_dark",
      -8460409,
      "plain_light",
      -15817239
   );
   /**
    * Used for ids absent from RESERVA.
    */
   private static final int RESERVA_PADRAO = -14494738;
   /**
    * A plain HashMap with no locking, filled once per id.
    */
   private static final Map<String, Integer> CACHE = new HashMap<>();

   private WallpaperColors() {
   }

   public static int accentFor(String wallpaperId) {
      // A null id is cached under the same key as "".
      return CACHE.computeIfAbsent(wallpaperId == null ? "" : wallpaperId, WallpaperColors::extrair);
   }

   public static void invalidate() {
      CACHE.clear();
   }

   private static int extrair(String id) {
      ResourceLocation png = ResourceLocation.fromNamespaceAndPath("celular", "textures/gui/papeis/" + id + ".png");

      try {
         // A missing resource gives the fallback, and so does any failure while opening or
         // decoding it.
         Optional<Resource> achado = Minecraft.getInstance().getResourceManager().getResource(png);
         if (achado.isEmpty()) {
            return reserva(id);
         } else {
            Resource recurso = achado.get();

            // Both the stream and the decoded image are closed when the block ends.
            try (InputStream entrada = recurso.open(); NativeImage img = NativeImage.read(entrada)) {
               return realcar(mediaPonderada(img), id);
            }
         }
      } catch (Throwable falha) {
         return reserva(id);
      }
   }

   // samples a grid of pixels, weighting saturated and bright ones more
   private static double[] mediaPonderada(NativeImage img) {
      double[] soma = new double[4];
      // Example: for 256x128, 128/40 = 3, so 86 x 43 pixels are sampled; images under 40 pixels on
      // a side use step 1.
      int passo = Math.max(1, Math.min(img.getWidth(), img.getHeight()) / AMOSTRAS_POR_LADO);

      for (int y = 0; y < img.getHeight(); y += passo) {
         for (int x = 0; x < img.getWidth(); x += passo) {
            int abgr = img.getPixelRGBA(x, y);
            int r = abgr & 255;
            int g = abgr >> 8 & 255;
            int b = abgr >> 16 & 255;
            float[] hsb = Color.RGBtoHSB(r, g, b, null);
            // Pure red (saturation 1, brightness 1) weighs 1.05 against 0.05 for grey, so it
            // counts 21 times as much.
            double peso = PESO_BASE + hsb[1] * hsb[1] * hsb[2];
            soma[0] += r * peso;
            soma[1] += g * peso;
            soma[2] += b * peso;
            soma[3] += peso;
         }
      }

      return soma;
   }

   private static int realcar(double[] soma, String id) {
      double peso = soma[3];
      // The total weight is zero only when no pixel was sampled.
      if (peso <= 0.0) {
         return reserva(id);
      } else {
         float[] hsb = Color.RGBtoHSB((int)(soma[0] / peso), (int)(soma[1] / peso), (int)(soma[2] / peso), null);
         // Keeps the hue and lifts saturation and brightness to the minimums: an average of
         // (100,50,50) becomes about (235,106,106).
         int rgb = Color.HSBtoRGB(hsb[0], Math.max(hsb[1], SATURACAO_MINIMA), Math.max(hsb[2], BRILHO_MINIMO));
         // Forces full alpha.
         return 0xFF000000 | rgb & 0x00FFFFFF;
      }
   }

   private static int reserva(String id) {
      return RESERVA.getOrDefault(id, RESERVA_PADRAO);
   }
}
