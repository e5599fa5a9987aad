package com.lanvotro.gui;

import com.lanvotro.net.ActionPacket;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Base64;

/**
 * Prepara uma foto para transmissao como texto. Pipeline: PNG original
 * dentro do limite de carga; senao reduzir para 256/160/96 em quadrado
 * e enviar PNG; por ultimo, grade de paleta 64x64.
 */
public final class WirePhoto {
  /** Lados da reducao em cascata. */
  private static final int[] LADOS = {256, 160, 96};

  /** Lado da imagem que o {@link PaletteEncoder} converte em grade. */
  private static final int LADO_PALETA = 64;

  private WirePhoto() {}

  /**
   * Codifica a imagem em texto de wire: {@code PNG:<base64>}.
   * Encolhe <b>somente se</b> grande demais para a transmissao.
   * Retorna {@code ""} em qualquer falha; nunca lanca para o chamador.
   */
  public static String codificar(NativeImage orig, int baseIdx) {
    // Any null image or non-positive base side yields "" without trying to encode anything.
    if (orig == null || baseIdx <= 0) return "";
    // Caminho principal: o PNG ORIGINAL, sem reduzir.
    String png = png(orig);
    if (cabe(png)) return png;

    // Reducao so como mal necessario: cascata, so abaixo do lado
    // original.
    for (int menor : LADOS) {
      // Only sides strictly smaller than baseIdx are tried; with baseIdx 200, 256 is skipped and
      // 160 then 96 are attempted.
      if (menor >= baseIdx) continue;
      String tentativa = reduzirEcodificar(orig, menor);
      if (cabe(tentativa)) return tentativa;
    }
    // Fallback extremo: nenhum PNG reduzido coube no limite.
    return paleta(orig);
  }

  private static boolean cabe(String texto) {
    // The limit counts characters of the whole text, including the "PNG:" prefix; an empty result
    // from a failed encode never fits.
    return texto != null && !texto.isEmpty() && texto.length() <= ActionPacket.MAX_IMAGE_LENGTH;
  }

  private static String png(NativeImage imagem) {
    try {
      byte[] bytes = imagem.asByteArray();
      if (bytes == null || bytes.length == 0) return "";
      return "PNG:" + Base64.getEncoder().encodeToString(bytes);
    } catch (Throwable falha) {
      return "";
    }
  }

  private static String reduzirEcodificar(NativeImage orig, int lado) {
    // The target is square, so a non-square source is stretched to lado x lado rather than
    // cropped; the try-with-resources frees the native buffer even on failure.
    try (NativeImage menor = new NativeImage(NativeImage.Format.RGBA, lado, lado, false)) {
      orig.resizeSubRectTo(0, 0, orig.getWidth(), orig.getHeight(), menor);
      return png(menor);
    } catch (Throwable falha) {
      return "";
    }
  }

  private static String paleta(NativeImage orig) {
    try (NativeImage grade = new NativeImage(NativeImage.Format.RGBA, LADO_PALETA, LADO_PALETA, false)) {
      orig.resizeSubRectTo(0, 0, orig.getWidth(), orig.getHeight(), grade);
      // The grid is always 64x64 here; any failure in resizing or encoding yields "".
      return PaletteEncoder.encode(grade, LADO_PALETA, LADO_PALETA, false);
    } catch (Throwable falha) {
      return "";
    }
  }

}
