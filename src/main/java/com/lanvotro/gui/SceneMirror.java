/*
 * Keeps an offscreen render target that mirrors the game frame for a phone viewfinder. ensure
 * sizes the target, and ligarAlvo/soltarAlvo bind it for drawing. copiarDoPrincipal blits into it
 * a centred crop of the currently bound framebuffer, matched to the target's aspect ratio and
 * optionally zoomed. desenharEm draws it as a GUI quad, while grabSquare, fotografar and paletizar
 * read it back to the CPU, scale it, adjust brightness and tint, and pass it to an encoder. The
 * one buffer field is the shared state: drawing and reading fall back to a placeholder, null or ""
 * when it is missing or while Shaders.ativo() is true.
 */
package com.lanvotro.gui;

import com.lanvotro.CelularMod;
import com.lanvotro.client.Shaders;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Base64;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class SceneMirror {
   /**
    * Average luma that paletizar brightens a dark frame towards; frames at or above it keep gain
    * 1.
    */
   private static final int LUMA_ALVO = 110;
   /**
    * Caps the automatic gain, so even a nearly black frame is multiplied by at most 12.
    */
   private static final float GANHO_MAXIMO = 12.0F;
   /**
    * Offscreen target owned by this object: null until ensure succeeds, and null again after
    * dispose or a failed creation.
    */
   private RenderTarget buffer;
   /**
    * Size of the last successful creation, -1 before any; a failed recreation keeps the previous
    * values.
    */
   private int largura = -1;
   private int altura = -1;

   /**
    * Rebuilds only when no target exists or the size differs; non-positive sizes are ignored and
    * any current buffer stays. Example: ensure(64,64) twice builds once, then ensure(128,64)
    * destroys and rebuilds.
    */
   public void ensure(int larguraPedida, int alturaPedida) {
      if (larguraPedida > 0 && alturaPedida > 0) {
         if (this.buffer == null || this.largura != larguraPedida || this.altura != alturaPedida) {
            // remember the currently bound framebuffer so it can be restored afterwards
            int anterior = GL11.glGetInteger(36006);
            // The old target is destroyed first, so a failed creation leaves isReady() false
            // rather than keeping a buffer of the wrong size.
            this.dispose();

            try {
               this.buffer = new TextureTarget(larguraPedida, alturaPedida, true, Minecraft.ON_OSX);
               this.buffer.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
               // Cleared to transparent black, so nothing undefined shows before the first copy.
               this.buffer.clear(Minecraft.ON_OSX);
               this.largura = larguraPedida;
               this.altura = alturaPedida;
            } catch (Throwable semBuffer) {
               CelularMod.LOGGER.warn("[Modern Phone] viewfinder: could not create the {}x{} buffer: {}", larguraPedida, alturaPedida, semBuffer.toString());
               this.buffer = null;
            }

            // Runs whether or not creation succeeded, so the framebuffer bound before the call is
            // bound again.
            GlStateManager._glBindFramebuffer(36160, anterior);
         }
      }
   }

   /**
    * Errors from destroyBuffers are swallowed so the field is still cleared; width() and height()
    * keep their last values.
    */
   public void dispose() {
      if (this.buffer != null) {
         try {
            this.buffer.destroyBuffers();
         } catch (Throwable ignorado) {
         }

         this.buffer = null;
      }
   }

   public boolean isReady() {
      return this.buffer != null;
   }

   public int width() {
      return this.largura;
   }

   public int height() {
      return this.altura;
   }

   /**
    * Sends later draws into the mirror; pair it with soltarAlvo once finished.
    */
   public void ligarAlvo() {
      if (this.buffer != null) {
         try {
            this.buffer.bindWrite(true);
         } catch (Throwable ignorado) {
         }
      }
   }

   /**
    * Rebinds the main render target even when no mirror exists, so drawing returns to the screen
    * in every case.
    */
   public void soltarAlvo() {
      try {
         if (this.buffer != null) {
            this.buffer.unbindWrite();
         }

         Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
      } catch (Throwable ignorado) {
      }
   }

   // crops the source rectangle to the destination's aspect ratio, centred
   private static int[] recorteProporcional(int fonteW, int fonteH, int destinoW, int destinoH) {
      // Math.max(1, ...) keeps a zero height from dividing by zero; the result is {x0, y0, x1, y1}
      // in source pixels.
      double proporcaoFonte = (double)fonteW / Math.max(1, fonteH);
      double proporcaoDestino = (double)destinoW / Math.max(1, destinoH);
      if (proporcaoFonte > proporcaoDestino) {
         // Wider source: 1920x1080 into 64x64 gives desejada 1080 and margem 420, so the crop is
         // {420, 0, 1500, 1080}.
         int desejada = (int)Math.round(fonteH * proporcaoDestino);
         int margem = (fonteW - desejada) / 2;
         return new int[]{margem, 0, margem + desejada, fonteH};
      } else if (proporcaoDestino > proporcaoFonte) {
         // Taller source: 100x200 into a square gives desejada 100 and margem 50, so the crop is
         // {0, 50, 100, 150}.
         int desejada = (int)Math.round(fonteW / proporcaoDestino);
         int margem = (fonteH - desejada) / 2;
         return new int[]{0, margem, fonteW, margem + desejada};
      } else {
         return new int[]{0, 0, fonteW, fonteH};
      }
   }

   // shrinks the crop around its centre to the given fraction (zoom)
   private static int[] fechar(int[] corte, float fracao) {
      // Fractions of 1 or more, or of 0.05 or less, return the crop untouched. Example:
      // {420,0,1500,1080} at 0.5 gives margins of 270 on each axis, so the result is {690, 270,
      // 1230, 810}.
      if (!(fracao >= 1.0F) && !(fracao <= 0.05F)) {
         int margemX = Math.round((corte[2] - corte[0]) * (1.0F - fracao) / 2.0F);
         int margemY = Math.round((corte[3] - corte[1]) * (1.0F - fracao) / 2.0F);
         return new int[]{corte[0] + margemX, corte[1] + margemY, corte[2] - margemX, corte[3] - margemY};
      } else {
         return corte;
      }
   }

   public void copiarDoPrincipal() {
      this.copiarDoPrincipal(1.0F);
   }

   /**
    * Does nothing without a mirror; a failed blit is logged and the mirror keeps its earlier
    * content.
    */
   public void copiarDoPrincipal(float fracao) {
      RenderTarget principal = this.buffer == null ? null : Minecraft.getInstance().getMainRenderTarget();
      if (principal != null) {
         try {
            int[] corte = fechar(recorteProporcional(principal.width, principal.height, this.buffer.width, this.buffer.height), fracao);
            int ligado = GL11.glGetInteger(36006);
            // Copies from whatever framebuffer is bound at call time, falling back to the main
            // target's id only if the query returns a negative value; the crop itself is sized
            // from the main target.
            int origem = ligado >= 0 ? ligado : principal.frameBufferId;
            GlStateManager._glBindFramebuffer(36008, origem);
            GlStateManager._glBindFramebuffer(36009, this.buffer.frameBufferId);
            // Stretches the crop rectangle over the whole mirror.
            GL30.glBlitFramebuffer(corte[0], corte[1], corte[2], corte[3], 0, 0, this.buffer.width, this.buffer.height, 16384, 9729);
            // Rebinds the source framebuffer so the caller's rendering continues on it.
            GlStateManager._glBindFramebuffer(36160, origem);
         } catch (Throwable falhaDeCopia) {
            CelularMod.LOGGER.warn("[Modern Phone] viewfinder: frame copy failed: {}", falhaDeCopia.toString());
         }

      }
   }

   /**
    * Stretches the mirror into the given rectangle; with no mirror, or while Shaders.ativo() is
    * true, a solid placeholder is filled instead.
    */
   public void desenharEm(GuiGraphics grafico, int esquerda, int topo, int larg, int alt) {
      if (this.buffer != null && !Shaders.ativo()) {
         Matrix4f matriz = grafico.pose().last().pose();
         RenderSystem.enableBlend();
         RenderSystem.defaultBlendFunc();
         RenderSystem.setShader(GameRenderer::getPositionTexShader);
         RenderSystem.setShaderTexture(0, this.buffer.getColorTextureId());
         BufferBuilder quad = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
         // V runs upward: the bottom edge samples v=0 because OpenGL texture rows start at the
         // bottom, so the picture shows upright.
         quad.addVertex(matriz, esquerda, topo + alt, 0.0F).setUv(0.0F, 0.0F);
         quad.addVertex(matriz, esquerda + larg, topo + alt, 0.0F).setUv(1.0F, 0.0F);
         quad.addVertex(matriz, esquerda + larg, topo, 0.0F).setUv(1.0F, 1.0F);
         quad.addVertex(matriz, esquerda, topo, 0.0F).setUv(0.0F, 1.0F);
         BufferUploader.drawWithShader(quad.buildOrThrow());
         // Blending is switched off again so later GUI drawing doesn't inherit it.
         RenderSystem.disableBlend();
      } else {
         grafico.fill(esquerda, topo, esquerda + larg, topo + alt, 0xFF101820);
      }
   }

   /**
    * Reads the mirror back as a full-size image that the caller must close. Returns null with no
    * mirror, while shaders are active, or when the read fails; etapa only labels the log line.
    */
   private NativeImage baixar(String etapa) {
      if (this.buffer != null && !Shaders.ativo()) {
         try {
            return Screenshot.takeScreenshot(this.buffer);
         } catch (Throwable falha) {
            CelularMod.LOGGER.warn("[Modern Phone] viewfinder/{}: buffer read failed: {}", etapa, falha.toString());
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Scales the largest centred square of the mirror to lado x lado. Example: a 160x90 mirror
    * gives corte 90 at source offset (35, 0). The full image is always closed; the reduced one is
    * closed if resizing throws, otherwise it is returned for the caller to close.
    */
   private NativeImage recorteQuadrado(int lado, String etapa) {
      NativeImage cheia = lado <= 0 ? null : this.baixar(etapa);
      if (cheia == null) {
         return null;
      } else {
         NativeImage reduzida = null;
         boolean entregue = false;

         try {
            reduzida = new NativeImage(NativeImage.Format.RGBA, lado, lado, false);
            int corte = Math.min(this.buffer.width, this.buffer.height);
            cheia.resizeSubRectTo((this.buffer.width - corte) / 2, (this.buffer.height - corte) / 2, corte, corte, reduzida);
            entregue = true;
            return reduzida;
         } finally {
            cheia.close();
            if (reduzida != null && !entregue) {
               reduzida.close();
            }

         }
      }
   }

   /**
    * Turns any exception from the crop into a logged null; a non-null result must be closed by the
    * caller.
    */
   public NativeImage grabSquare(int lado) {
      try {
         return this.recorteQuadrado(lado, "frame");
      } catch (Throwable falhaDeEscala) {
         CelularMod.LOGGER.warn("[Modern Phone] viewfinder/frame: downscale failed: {}", falhaDeEscala.toString());
         return null;
      }
   }

   public String fotografar(int lado) {
      return this.fotografar(lado, 1.0F, SceneMirror.Filter.NONE);
   }

   /**
    * Returns "" when no image can be read. Unlike paletizar, any gain other than 1 is applied, so
    * values below 1 darken, and there is no automatic gain. Brightness runs before the tint. The
    * image is closed even if encoding throws, and that exception reaches the caller.
    */
   public String fotografar(int lado, float ganhoManual, Filter filtro) {
      NativeImage foto = this.recorteQuadrado(lado, "photo");
      if (foto == null) {
         return "";
      } else {
         String codificada;
         try {
            if (ganhoManual != 1.0F) {
               multiplicarBrilho(foto, lado, lado, ganhoManual);
            }

            if (filtro != null && filtro != SceneMirror.Filter.NONE) {
               tingir(foto, lado, lado, filtro);
            }

            codificada = WirePhoto.codificar(foto, lado);
         } finally {
            foto.close();
         }

         return codificada;
      }
   }

   /**
    * Builds "PNG:" plus Base64 PNG bytes, the prefix VideoTextures.getOrCreate decodes as PNG; a
    * failed or empty encoding yields "".
    */
   private static String codificarPng(NativeImage imagem) {
      byte[] bytes;
      try {
         bytes = imagem.asByteArray();
      } catch (Throwable falha) {
         CelularMod.LOGGER.warn("[Modern Phone] viewfinder/photo: PNG encoding failed: {}", falha.toString());
         bytes = null;
      }

      boolean vazio = bytes == null || bytes.length == 0;
      return vazio ? "" : "PNG:" + Base64.getEncoder().encodeToString(bytes);
   }

   public String paletizar(int colunas, int linhas) {
      return this.paletizar(colunas, linhas, 1.0F, SceneMirror.Filter.NONE);
   }

   public String paletizar(int colunas, int linhas, float ganhoManual) {
      return this.paletizar(colunas, linhas, ganhoManual, SceneMirror.Filter.NONE);
   }

   /**
    * Shrinks the whole mirror, with no crop, to colunas x linhas, and applies manual times
    * automatic gain only when the product exceeds 1. Example: average luma 55 gives an automatic
    * gain of 2.0, and a manual 0.4 makes 0.8, which is skipped, so manual gain never darkens here.
    * The tint follows, then PaletteEncoder; failures return "".
    */
   public String paletizar(int colunas, int linhas, float ganhoManual, Filter filtro) {
      NativeImage cheia = colunas > 0 && linhas > 0 ? this.baixar("palette") : null;
      if (cheia == null) {
         return "";
      } else {
         String resultado;
         try {
            NativeImage reduzida = new NativeImage(NativeImage.Format.RGBA, colunas, linhas, false);

            try {
               cheia.resizeSubRectTo(0, 0, this.buffer.width, this.buffer.height, reduzida);
               float ganho = ganhoManual * ganhoAutomatico(reduzida, colunas, linhas);
               if (ganho > 1.0F) {
                  multiplicarBrilho(reduzida, colunas, linhas, ganho);
               }

               if (filtro != null && filtro != SceneMirror.Filter.NONE) {
                  tingir(reduzida, colunas, linhas, filtro);
               }

               resultado = PaletteEncoder.encode(reduzida, colunas, linhas, false);
            } catch (Throwable falha) {
               CelularMod.LOGGER.warn("[Modern Phone] viewfinder/palette: downscale or encoding failed: {}", falha.toString());
               resultado = "";
            } finally {
               reduzida.close();
            }
         } finally {
            cheia.close();
         }

         return resultado;
      }
   }

   // brightens dark frames towards a target average luma, capped
   private static float ganhoAutomatico(NativeImage imagem, int w, int h) {
      // Summed as a long so many pixels of luma up to 255 cannot overflow.
      long soma = 0L;
      // paletizar only calls this with positive sizes, so total is never zero in the division
      // below.
      int total = w * h;

      for(int i = 0; i < total; ++i) {
         // Walks row by row (i = w is column 0 of row 1), reading red from the low byte of the
         // ABGR value.
         int abgr = imagem.getPixelRGBA(i % w, i / w);
         soma += luma(abgr & 255, abgr >> 8 & 255, abgr >> 16 & 255);
      }

      int media = (int)(soma / total);
      // Example: average 20 gives 110/20 = 5.5; average 5 gives 22, capped to 12; average 0 is
      // treated as 1 and also capped to 12.
      return media >= LUMA_ALVO ? 1.0F : Math.min(GANHO_MAXIMO, LUMA_ALVO / (float)Math.max(media, 1));
   }

   private static int luma(int vermelho, int verde, int azul) {
      // Integer weights summing to 100: pure red (255,0,0) gives 76 and white gives 255.
      return (vermelho * 30 + verde * 59 + azul * 11) / 100;
   }

   /**
    * Truncates each scaled channel and clamps it at 255, keeping alpha; with fator 1.5, 100
    * becomes 150 and 200 becomes 255.
    */
   private static void multiplicarBrilho(NativeImage imagem, int w, int h, float fator) {
      int total = w * h;

      for(int i = 0; i < total; ++i) {
         int coluna = i % w;
         int linha = i / w;
         int abgr = imagem.getPixelRGBA(coluna, linha);
         int vermelho = Math.min(255, (int)((abgr & 255) * fator));
         int verde = Math.min(255, (int)((abgr >> 8 & 255) * fator));
         int azul = Math.min(255, (int)((abgr >> 16 & 255) * fator));
         imagem.setPixelRGBA(coluna, linha, montarAbgr(abgr >>> 24, vermelho, verde, azul));
      }

   }

   private static void tingir(NativeImage imagem, int w, int h, Filter filtro) {
      int total = w * h;

      for(int i = 0; i < total; ++i) {
         int coluna = i % w;
         int linha = i / w;
         int abgr = imagem.getPixelRGBA(coluna, linha);
         int[] tingido = aplicarFiltro(filtro, abgr & 255, abgr >> 8 & 255, abgr >> 16 & 255);
         imagem.setPixelRGBA(coluna, linha, montarAbgr(abgr >>> 24, tingido[0], tingido[1], tingido[2]));
      }

   }

   /**
    * BW takes a plain average. SEPIA offsets the luma, so luma 100 gives (140, 120, 70). COOL cuts
    * red by 15% and lifts blue by 20%, WARM does the reverse, and any other value returns the
    * colour unchanged.
    */
   private static int[] aplicarFiltro(Filter filtro, int vermelho, int verde, int azul) {
      switch(filtro) {
      case BW: {
         int cinza = (vermelho + verde + azul) / 3;
         return new int[]{cinza, cinza, cinza};
      }
      case SEPIA: {
         int cinza = luma(vermelho, verde, azul);
         return new int[]{Math.min(255, cinza + 40), Math.min(255, cinza + 20), Math.max(0, cinza - 30)};
      }
      case COOL:
         // Scaling red down cannot pass 255, so only the raised channel needs clamping.
         return new int[]{(int)(vermelho * 0.85), verde, Math.min(255, (int)(azul * 1.2))};
      case WARM:
         return new int[]{Math.min(255, (int)(vermelho * 1.2)), verde, (int)(azul * 0.85)};
      default:
         return new int[]{vermelho, verde, azul};
      }
   }

   // NativeImage pixels are stored as ABGR
   private static int montarAbgr(int alfa, int vermelho, int verde, int azul) {
      // Only alpha is masked, so the colour arguments must already lie in 0–255 or they would
      // spill into neighbouring channels.
      return (alfa & 255) << 24 | azul << 16 | verde << 8 | vermelho;
   }

   /**
    * NONE makes both fotografar and paletizar skip the tint pass entirely.
    */
   public static enum Filter {
      NONE,
      BW,
      SEPIA,
      COOL,
      WARM;
   }
}
