/*
 * Caches one GPU texture per participant UUID, built from a received frame string that is either
 * "PNG:" plus Base64 PNG data or one palette character per pixel of a 32x32 grid. getOrCreate
 * returns the cached texture while a participant's string is unchanged; when it changes, it
 * releases the old texture and decodes, uploads and registers a new one. close releases every
 * texture still held.
 */
package com.lanvotro.gui;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

public final class VideoTextures implements AutoCloseable {
   /**
    * Side of palette-painted frames, also exposed by size().
    */
   private static final int LADO = 32;
   private static final String PREFIXO_PNG = "PNG:";
   private static final int COR_VAZIA = 0xFFEAF7FF;
   private final Map<UUID, VideoTextures.Quadro> porParticipante = new HashMap<>();

   /**
    * Returns null for a null participant or a null or empty string. A failed decode or upload
    * stores nothing, so the next call with the same string tries again.
    */
   public ResourceLocation getOrCreate(UUID participante, String recebido) {
      if (participante != null && recebido != null && !recebido.isEmpty()) {
         VideoTextures.Quadro anterior = this.porParticipante.get(participante);
         if (anterior != null) {
            if (!anterior.origem().equals(recebido)) {
               this.descartar(participante);
            } else {
               return anterior.textura() == null ? null : anterior.id();
            }
         }

         // Any string without the "PNG:" prefix is read as palette characters.
         NativeImage imagem = recebido.startsWith(PREFIXO_PNG) ? decodificarPng(recebido) : pintarPaleta(recebido);
         return imagem == null ? null : this.enviarParaGpu(participante, recebido, imagem);
      } else {
         return null;
      }
   }

   private static NativeImage decodificarPng(String pixels) {
      try {
         // Everything after the prefix is Base64; bad Base64 or unreadable image data yields null.
         byte[] bytes = Base64.getDecoder().decode(pixels.substring(PREFIXO_PNG.length()));
         return NativeImage.read(new ByteArrayInputStream(bytes));
      } catch (Throwable pngInvalido) {
         return null;
      }
   }

   // one palette character per pixel; missing or unknown characters get the empty colour
   private static NativeImage pintarPaleta(String pixels) {
      // Always 32x32: characters past the first 1024 are ignored and missing ones take COR_VAZIA.
      NativeImage imagem = new NativeImage(NativeImage.Format.RGBA, LADO, LADO, false);

      try {
         for(int posicao = 0; posicao < LADO * LADO; ++posicao) {
            int argb = COR_VAZIA;
            if (posicao < pixels.length()) {
               int indice = ColorPalette.idxOfChar(pixels.charAt(posicao));
               if (indice != -1) {
                  argb = ColorPalette.colorOf(indice);
               }
            }

            int vermelho = argb >> 16 & 255;
            int verde = argb >> 8 & 255;
            int azul = argb & 255;
            // Swaps red and blue to turn the palette's ARGB into the image's ABGR, keeping alpha:
            // 0xFF112233 becomes 0xFF332211.
            int abgr = argb & 0xFF000000 | azul << 16 | verde << 8 | vermelho;
            imagem.setPixelRGBA(posicao % LADO, posicao / LADO, abgr);
         }

         return imagem;
      } catch (Throwable falhaDePintura) {
         // The half-painted image is closed so its native memory is not kept.
         fechar(imagem);
         return null;
      }
   }

   private ResourceLocation enviarParaGpu(UUID chave, String pixels, NativeImage imagem) {
      try {
         DynamicTexture textura = new DynamicTexture(imagem);
         // The texture manager generates a fresh location from this name for each upload.
         ResourceLocation id = Minecraft.getInstance().getTextureManager().register("celular_quadro", textura);
         this.porParticipante.put(chave, new VideoTextures.Quadro(pixels, textura, id));
         return id;
      } catch (Throwable semGpu) {
         fechar(imagem);
         return null;
      }
   }

   /**
    * Removes the entry first, then releases the registered location and closes the texture; each
    * step swallows its own errors so the other still runs.
    */
   private void descartar(UUID chave) {
      VideoTextures.Quadro velho = this.porParticipante.remove(chave);
      if (velho != null) {
         try {
            TextureManager gerente = Minecraft.getInstance().getTextureManager();
            if (gerente != null && velho.id() != null) {
               gerente.release(velho.id());
            }
         } catch (Throwable ignorado) {
         }

         if (velho.textura() != null) {
            try {
               velho.textura().close();
            } catch (Throwable ignorado) {
            }

         }
      }
   }

   @Override
   public void close() {
      // Keys are copied because descartar removes entries, which would break iteration over the
      // live key set.
      List<UUID> chaves = new ArrayList<>(this.porParticipante.keySet());

      for(UUID chave : chaves) {
         this.descartar(chave);
      }

      this.porParticipante.clear();
   }

   private static void fechar(NativeImage imagem) {
      try {
         imagem.close();
      } catch (Throwable ignorado) {
      }

   }

   public static int size() {
      return LADO;
   }

   /**
    * origem holds the source string so getOrCreate can tell whether a frame changed.
    */
   private record Quadro(String origem, DynamicTexture textura, ResourceLocation id) {
   }
}
