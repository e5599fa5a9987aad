package com.lanvotro.gui;

import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.DeviceView;
import com.lanvotro.data.chat.ChatMessage;
import com.lanvotro.data.chat.GroupView;
import com.lanvotro.data.chat.ThreadView;
import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.data.social.SocialPost;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Cache no cliente das texturas das fotos (galeria, feed, anexos de chat).
 * <p>
 * Aceita strings de pixels de 4096 caracteres (cada caractere = uma cor da {@link ColorPalette}),
 * PNG em base64 ({@code PNG:}) ou referências a blobs ({@code img:<uuid>}). O {@link ImageCache}
 * decodifica a string em uma {@link NativeImage} e a registra em um {@link DynamicTexture}.
 * {@link #getOrCreate(UUID, String)} é idempotente para a mesma string.
 * </p>
 * <p>
 * {@link #reconcile(DeviceView) reconcile} registra as fotos presentes no estado e libera os slots
 * que não foram tocados nos últimos {@value #VALIDADE_MS} ms, mantendo o consumo de memória da GPU
 * sob controle.
 * </p>
 */
public final class ImageCache implements AutoCloseable {

    /**
     * The palette format always yields a 64×64 image, so a palette string needs 4096 characters;
     * shorter strings get COR_VAZIA for the missing tail.
     */
    private static final int LADO = 64;
    private static final int PIXELS_DA_PALETA = LADO * LADO;
    private static final int COR_VAZIA = 0xFFEAF7FF; // cor para caracteres ausentes ou fora da paleta
    /** Prefixo que marca uma string como um PNG codificado em base64 (alta fidelidade). */
    private static final String PREFIXO_PNG = "PNG:";
    /** Prefixo que marca uma referência UUID a um blob obtido pelo {@link DeviceClient}. */
    private static final String PREFIXO_REF = "img:";
    /** Tempo sem toque após o qual um slot é liberado. */
    private static final long VALIDADE_MS = 30000L;

    private static final class Slot {
        final String origem;
        final DynamicTexture textura;
        final ResourceLocation id;
        long tocadoEm;

        Slot(final String origem, final DynamicTexture textura,
                final ResourceLocation id, final long tocadoEm) {
            this.origem = origem;
            this.textura = textura;
            this.id = id;
            this.tocadoEm = tocadoEm;
        }
    }

    private final Map<UUID, Slot> slots = new HashMap<>();

    /**
     * Retorna o {@link ResourceLocation} registrado para {@code chave}, decodificando a
     * string {@code pixels} se for a primeira vez ou se ela mudou.
     * Atualiza o carimbo de tempo a cada hit para que {@link #reconcile(DeviceView)}
     * possa podar entradas obsoletas.
     *
     * @return o id registrado, ou {@code null} se a string não decodificar para algo utilizável
     */
    public ResourceLocation getOrCreate(final UUID chave, final String pixels) {
        // Null key or empty string means nothing to draw; callers get null and no slot is created
        // or touched.
        if (chave == null || pixels == null || pixels.isEmpty()) return null;
        final Slot atual = slots.get(chave);
        if (atual != null) {
            // Same source string means the texture already matches, so only the timestamp is
            // refreshed and nothing is decoded again.
            if (atual.origem.equals(pixels)) {
                atual.tocadoEm = System.currentTimeMillis();
                return atual.id;
            }
            // A changed string for the same key frees the old texture before decoding, so a key
            // never holds two registered textures.
            descartar(chave);
        }
        final NativeImage imagem = decodificar(pixels);
        // A failed decode leaves the key without a slot, because the old one was already discarded
        // above.
        if (imagem == null) return null;
        final DynamicTexture textura;
        final ResourceLocation id;
        try {
            textura = new DynamicTexture(imagem);
            id = Minecraft.getInstance().getTextureManager().register("celular_foto", textura);
        } catch (Throwable falha) {
            // Falha ao criar/registrar a textura: libera a imagem decodificada.
            fechar(imagem);
            return null;
        }
        // The slot keeps the exact source string so the equality check above can detect a change
        // next time.
        slots.put(chave, new Slot(pixels, textura, id, System.currentTimeMillis()));
        return id;
    }

    /**
     * Garante que toda foto inline do estado esteja registrada e descarta
     * slots que não foram tocados recentemente para conter o uso de textura.
     */
    public void reconcile(final DeviceView estado) {
        if (estado == null) return;

        // Each section may be null in the state; a missing section registers nothing but pruning
        // still runs.
        if (estado.gallery() != null) {
            for (GalleryPhoto foto : estado.gallery().photos()) {
                subirInline(foto.id(), foto.pixels());
            }
        }
        if (estado.redeSocial() != null) {
            for (SocialPost publicacao : estado.redeSocial().feed()) {
                // Feed photos are checked first because a post's photo field may hold text that is
                // not an image.
                if (isPixelsString(publicacao.photo())) {
                    subirInline(publicacao.id(), publicacao.photo());
                }
            }
        }
        if (estado.caixaDeMensagens() != null) {
            for (ThreadView conversa : estado.caixaDeMensagens().privateThreads()) {
                subirAnexos(conversa.messages());
            }
            for (GroupView grupo : estado.caixaDeMensagens().groups()) {
                subirAnexos(grupo.messages());
            }
        }
        // Poda: libera os slots sem toque há mais de VALIDADE_MS.
        final long limite = System.currentTimeMillis() - VALIDADE_MS;
        // Removal goes through the iterator so the map can shrink while it is being walked.
        Iterator<Map.Entry<UUID, Slot>> it = slots.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Slot> entrada = it.next();
            if (entrada.getValue().tocadoEm < limite) {
                // The GL texture is released before the entry leaves the map, so no texture is
                // left registered without a slot.
                liberarGl(entrada.getValue());
                it.remove();
            }
        }
    }

    /**
     * Verdadeiro quando {@code texto} é uma das strings que
     * {@link #decodificar(String)} sabe consumir: uma referência {@code img:<uuid>} válida,
     * um marcador PNG ({@code PNG:} + base64) ou uma string de pixels da
     * {@link com.lanvotro.gui.ColorPalette} com pelo menos {@link #PIXELS_DA_PALETA} caracteres,
     * em que os primeiros {@link #PIXELS_DA_PALETA} são {@code '.'} ou caracteres da paleta.
     */
    public static boolean isPixelsString(final String texto) {
        if (texto == null || texto.isEmpty()) return false;
        if (texto.startsWith(PREFIXO_REF))
            return idDaReferencia(texto) != null;
        // Um PNG não passa no teste de paleta caractere-a-caractere, por isso é reconhecido pelo prefixo.
        if (texto.startsWith(PREFIXO_PNG)) return texto.length() > PREFIXO_PNG.length() + 4;
        // Only the first 4096 characters are checked, so a longer string is accepted and its extra
        // characters are ignored.
        if (texto.length() < PIXELS_DA_PALETA) return false;
        for (int i = 0; i < PIXELS_DA_PALETA; i++) {
            final char c = texto.charAt(i);
            if (c != '.' && ColorPalette.idxOfChar(c) < 0) return false;
        }
        return true;
    }

    @Override
    public void close() {
        // After close the cache is empty and can still be used again; new calls simply register
        // fresh textures.
        for (Slot slot : slots.values()) liberarGl(slot);
        slots.clear();
    }

    private void subirAnexos(final Iterable<ChatMessage> mensagens) {
        for (ChatMessage msg : mensagens) {
            if ("photo".equals(msg.type()) && isPixelsString(msg.body())) {
                subirInline(msg.id(), msg.body());
            }
        }
    }

    private void subirInline(final UUID chave, final String pixels) {
        // Referências img: não são pré-carregadas aqui; ficam para getOrCreate sob demanda.
        if (pixels != null && !pixels.startsWith(PREFIXO_REF)) getOrCreate(chave, pixels);
    }

    /** Dispatch do decodificador (blob referenciado / PNG em base64 / paleta 64×64). */
    static NativeImage decodificar(final String pixels) {
        if (pixels.startsWith(PREFIXO_REF)) return lerReferencia(pixels);
        return pixels.startsWith(PREFIXO_PNG) ? lerPng(pixels) : lerPaleta(pixels);
    }

    /**
     * Resolve um marcador {@code img:<uuid>} contra o cache de blobs do {@link DeviceClient}. Quando o
     * blob ainda não chegou, pede-o e devolve {@code null}.
     */
    private static NativeImage lerReferencia(final String referencia) {
        final UUID id = idDaReferencia(referencia);
        if (id == null) return null;
        byte[] bytes = DeviceClient.blob(id);
        // A missing blob returns null after the request, so a later getOrCreate with the same
        // string retries instead of caching a failure.
        if (bytes == null) {
            // Blob ainda ausente: solicita-o para uma próxima tentativa.
            DeviceClient.requestImage(id);
            return null;
        }
        // Blobs not starting with the PNG signature are read as UTF-8 palette text.
        if (!ehPng(bytes))
            return lerPaleta(new String(bytes, StandardCharsets.UTF_8)); // não é PNG: trata como paleta em texto
        try {
            return NativeImage.read(new ByteArrayInputStream(bytes));
        } catch (Throwable falha) {
            return null;
        }
    }

    /**
     * Only the first four bytes of the PNG signature are compared.
     */
    private static final byte[] ASSINATURA_PNG = {(byte) 0x89, 'P', 'N', 'G'};

    private static boolean ehPng(final byte[] bytes) {
        if (bytes.length < ASSINATURA_PNG.length) return false;
        for (int i = 0; i < ASSINATURA_PNG.length; i++) {
            if (bytes[i] != ASSINATURA_PNG[i]) return false;
        }
        return true;
    }

    /** UUID embutido em um marcador {@code img:}, ou {@code null} quando inválido. */
    private static UUID idDaReferencia(final String referencia) {
        try {
            return UUID.fromString(referencia.substring(PREFIXO_REF.length()));
        } catch (IllegalArgumentException falha) {
            return null;
        }
    }

    /** {@code PNG:} + PNG em base64 → resolução completa. */
    private static NativeImage lerPng(final String pixels) {
        try {
            byte[] bytes = Base64.getDecoder().decode(pixels.substring(PREFIXO_PNG.length()));
            return NativeImage.read(new ByteArrayInputStream(bytes));
        } catch (Throwable falha) {
            return null;
        }
    }

    /** Decodificador de {@value #PIXELS_DA_PALETA} caracteres da paleta em uma imagem 64×64. */
    private static NativeImage lerPaleta(final String pixels) {
        // The image is created before the try block, so any failure while filling it still closes
        // it.
        NativeImage imagem = new NativeImage(NativeImage.Format.RGBA, LADO, LADO, false);
        try {
            int disponiveis = pixels.length();
            for (int i = 0; i < PIXELS_DA_PALETA; i++) {
                int argb = COR_VAZIA;
                if (i < disponiveis) {
                    // Characters outside the palette, including '.', keep COR_VAZIA.
                    int slot = ColorPalette.idxOfChar(pixels.charAt(i));
                    if (slot >= 0) argb = ColorPalette.colorOf(slot);
                }
                // Row-major order: index i maps to x = i % 64, y = i / 64, so index 65 is pixel
                // (1, 1).
                imagem.setPixelRGBA(i % LADO, i / LADO, paraAbgr(argb));
            }
            return imagem;
        } catch (Throwable falha) {
            fechar(imagem);
            return null;
        }
    }

    /** A paleta armazena ARGB; NativeImage (RGBA) espera R/B trocados e ABGR armazenado como 0xAABBGGRR. */
    private static int paraAbgr(final int argb) {
        // Swaps the red and blue bytes while keeping alpha and green; for example 0xFF112233
        // becomes 0xFF332211.
        return (argb & 0xFF00FF00)
                | ((argb >>> 16) & 0xFF)
                | ((argb & 0xFF) << 16);
    }

    private void descartar(final UUID chave) {
        Slot removido = slots.remove(chave);
        if (removido != null) liberarGl(removido);
    }

    private static void liberarGl(final Slot slot) {
        try {
            TextureManager gerente = Minecraft.getInstance().getTextureManager();
            // Release and close run as separate steps, so a failure in one does not skip the
            // other.
            if (gerente != null && slot.id != null) gerente.release(slot.id);
        } catch (Throwable ignorado) {
            // ignora erro GL.
        }
        if (slot.textura != null) fecharTextura(slot.textura);
    }

    private static void fecharTextura(final DynamicTexture textura) {
        try {
            textura.close();
        } catch (Throwable ignorado) {
        }
    }

    private static void fechar(final NativeImage imagem) {
        try {
            imagem.close();
        } catch (Throwable ignorado) {
        }
    }
}
