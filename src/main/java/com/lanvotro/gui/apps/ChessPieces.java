package com.lanvotro.gui.apps;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Peças do xadrez.
 *
 * Cada peça tem sua própria textura 64x64: {@code w_<tipo>.png} para as
 * brancas (letra maiúscula) e {@code b_<tipo>.png} para as pretas
 * (letra minúscula).
 */
final class ChessPieces {
  /** Letras dos tipos de peça. */
  private static final String TIPOS = "RNBKQP";

  /** Letra da peça → textura. */
  private static final Map<Character, ResourceLocation> MAPA = new HashMap<>();

  static {
    // Each letter gives two keys: uppercase for white, lowercase for black, both pointing to the
    // lowercase file name.
    for (char c : TIPOS.toCharArray()) {
      String tipo = String.valueOf(Character.toLowerCase(c));
      MAPA.put(Character.toUpperCase(c), arquivo("w_" + tipo));
      MAPA.put(Character.toLowerCase(c), arquivo("b_" + tipo));
    }
  }

  private ChessPieces() {}

  private static ResourceLocation arquivo(String nome) {
    return ResourceLocation.fromNamespaceAndPath(
        "celular", "textures/gui/xadrez/pecas/" + nome + ".png");
  }

  static ResourceLocation textura(char simbolo) {
    // Returns null for any symbol not in TIPOS in either case.
    return MAPA.get(simbolo);
  }

  static void desenhar(GuiGraphics g, char simbolo, int x, int y, int size) {
    desenhar(g, simbolo, x, y, size, 0xFFFFFFFF);
  }

  /**
   * Desenha a peça tingida pela cor ARGB, multiplicada sobre a cor atual
   * do shader. Peça desconhecida, tamanho menor que 4 ou cor totalmente
   * transparente não desenham nada.
   */
  static void desenhar(GuiGraphics g, char simbolo, int x, int y, int size, int cor) {
    ResourceLocation loc = MAPA.get(simbolo);
    if (loc == null || size < 4 || (cor >>> 24) == 0) {
      return;
    }
    RenderSystem.enableBlend();
    linear(loc);
    // The previous shader colour is kept so the tint multiplies it and can be restored afterwards.
    float[] antes = RenderSystem.getShaderColor();
    float ar = antes[0], ag = antes[1], ab = antes[2], aa = antes[3];
    // Opaque white leaves the colour unchanged, so setting and restoring are skipped.
    boolean tinta = cor != 0xFFFFFFFF;
    if (tinta) {
      g.setColor(canal(cor, 16) * ar, canal(cor, 8) * ag, canal(cor, 0) * ab, canal(cor, 24) * aa);
    }
    // A textura inteira (64x64) é escalada para o quadrado da peça.
    g.blit(loc, x, y, size, size, 0.0F, 0.0F, 64, 64, 64, 64);
    if (tinta) g.setColor(ar, ag, ab, aa);
  }

  private static float canal(int argb, int deslocamento) {
    return ((argb >>> deslocamento) & 255) / 255F;
  }

  /** Ativa o filtro linear na textura da peça. */
  private static void linear(ResourceLocation loc) {
    try {
      // Enables blur and disables mipmap on the texture so scaling from 64x64 looks smooth.
      Minecraft.getInstance().getTextureManager()
          .getTexture(loc).setFilter(true, false);
    } catch (Throwable ignorado) {
      // Sem textura disponível: mantém o filtro padrão.
    }
  }
}
