/*
 * Mutable gallery photo holding ids, texts and an image string. The private constructor caps every
 * text with Wire.texto and normalizes the image. It keeps "img:" and "PNG:" strings cut to 8192
 * characters and turns any other string into a 64×64 palette grid of 4096 cells, or "" when a
 * character is invalid. create, the wire decoder and load all pass through that constructor, so
 * received and stored data get the same normalization. save writes a valid PNG as decoded bytes
 * and anything else as a string. Only title, album and caption can change after creation, through
 * organize.
 */
package com.lanvotro.data.gallery;

import com.lanvotro.data.Wire;
import com.lanvotro.store.ImageVault;

import java.util.Base64;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Uma foto na Galeria: dono, título, álbum, referência, local, legenda e a
 * imagem. A imagem é guardada como PNG:base64, "img:..." ou uma grade legada
 * de índices de paleta.
 */
public final class GalleryPhoto {
    /**
     * Target grid side. CELULAS is 64 × 64 = 4096 cells, one character each.
     */
    private static final int LADO = 64;
    private static final int CELULAS = LADO * LADO;

    /** Prefixo das imagens PNG em base64. */
    private static final String MARCA_PNG = "PNG:";

    private static final int TETO_TITULO = 48;
    private static final int TETO_ALBUM = 32;
    private static final int TETO_REF = 96;
    private static final int TETO_LOCAL = 64;
    private static final int TETO_LEGENDA = 96;
    /**
     * This is 8192 characters, used as the cap for PNG and "img:" strings on the wire and in the
     * constructor. A full 4096-cell grid fits under it.
     */
    private static final int TETO_PIXELS = 8 * 1024;

    private static final String K_ID = "id";
    private static final String K_DONO = "dono";
    private static final String K_TITULO = "titulo";
    private static final String K_ALBUM = "album";
    private static final String K_REF = "ref";
    private static final String K_LOCAL = "local";
    private static final String K_LEGENDA = "leg";
    private static final String K_PIXELS = "px";
    private static final String K_PNG = "png";
    private static final String K_TEMPO = "t";

    /**
     * Random UUID given by create. The ref string is derived from it.
     */
    private final UUID chave;
    private final UUID dono;
    private String titulo;
    private String colecao;
    /** Referência sintética ("foto:<uuid>"). */
    private final String etiqueta;
    private final String lugar;
    private String legenda;
    /** Imagem da foto ("" = sem imagem). */
    private final String imagem;
    private final long quando;

    private GalleryPhoto(UUID chave, UUID dono, String titulo, String colecao, String etiqueta, String lugar,
            String legenda, String imagem, long quando) {
        this.chave = chave;
        this.dono = dono;
        this.titulo = Wire.texto(titulo, TETO_TITULO);
        this.colecao = Wire.texto(colecao, TETO_ALBUM);
        this.etiqueta = Wire.texto(etiqueta, TETO_REF);
        this.lugar = Wire.texto(lugar, TETO_LOCAL);
        this.legenda = Wire.texto(legenda, TETO_LEGENDA);
        this.imagem = normalizarPixels(imagem);
        this.quando = quando;
    }

    /** Foto sem imagem. */
    public static GalleryPhoto create(UUID dono, String titulo, String colecao, String lugar, String legenda,
            long quando) {
        return create(dono, titulo, colecao, lugar, legenda, "", quando);
    }

    /** Título e álbum em branco recebem "Screenshot" e "Camera". */
    public static GalleryPhoto create(UUID dono, String titulo, String colecao, String lugar, String legenda,
            String imagem, long quando) {
        // The same UUID serves as the id and inside the "foto:" ref, so a newly created photo's
        // ref always names its own id.
        UUID nova = UUID.randomUUID();
        return new GalleryPhoto(nova, dono, titulo.isBlank() ? "Screenshot" : titulo,
                colecao.isBlank() ? "Camera" : colecao, "foto:" + nova, lugar, legenda, imagem, quando);
    }

    /**
     * The decoder's two Wire.id(buf) calls are evaluated left to right, reading the key and then
     * the owner in the order they were written.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GalleryPhoto> STREAM_CODEC = StreamCodec.of(
            (buf, valor) -> {
                Wire.id(buf, valor.chave);
                Wire.id(buf, valor.dono);
                Wire.txt(buf, valor.titulo, TETO_TITULO);
                Wire.txt(buf, valor.colecao, TETO_ALBUM);
                Wire.txt(buf, valor.etiqueta, TETO_REF);
                Wire.txt(buf, valor.lugar, TETO_LOCAL);
                Wire.txt(buf, valor.legenda, TETO_LEGENDA);
                Wire.txt(buf, valor.imagem, TETO_PIXELS);
                buf.writeLong(valor.quando);
            },
            buf -> new GalleryPhoto(Wire.id(buf), Wire.id(buf), Wire.txt(buf, TETO_TITULO),
                    Wire.txt(buf, TETO_ALBUM), Wire.txt(buf, TETO_REF), Wire.txt(buf, TETO_LOCAL),
                    Wire.txt(buf, TETO_LEGENDA), Wire.txt(buf, TETO_PIXELS), buf.readLong()));

    public static GalleryPhoto load(CompoundTag tag) {
        // The png byte key takes precedence, and the px string is read only when it is absent.
        String conteudo = tag.contains(K_PNG)
                ? ImageVault.naCarga(tag.getByteArray(K_PNG))
                : ImageVault.naCarga(tag.getString(K_PIXELS));
        return new GalleryPhoto(tag.getUUID(K_ID), tag.getUUID(K_DONO), tag.getString(K_TITULO),
                tag.getString(K_ALBUM), tag.getString(K_REF), tag.getString(K_LOCAL),
                tag.getString(K_LEGENDA), conteudo, tag.getLong(K_TEMPO));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(K_ID, chave);
        tag.putUUID(K_DONO, dono);
        tag.putString(K_TITULO, titulo);
        tag.putString(K_ALBUM, colecao);
        tag.putString(K_REF, etiqueta);
        tag.putString(K_LOCAL, lugar);
        tag.putString(K_LEGENDA, legenda);
        tag.putLong(K_TEMPO, quando);
        // bytesDoPng gives null for non-PNG or malformed base64, which keeps the image as text
        // under px instead.
        byte[] png = bytesDoPng();
        if (png != null) {
            tag.putByteArray(K_PNG, png);
        } else {
            tag.putString(K_PIXELS, imagem);
        }
        return tag;
    }

    /**
     * Muda título, álbum e legenda; título e álbum em branco são ignorados.
     * Devolve se houve mudança.
     */
    public boolean organize(String titulo, String colecao, String legenda) {
        // Inputs are capped before comparing, so the comparison matches what would be stored.
        String tituloNovo = Wire.texto(titulo, TETO_TITULO);
        String albumNovo = Wire.texto(colecao, TETO_ALBUM);
        String legendaNova = Wire.texto(legenda, TETO_LEGENDA);
        boolean mudou = !this.titulo.equals(tituloNovo)
                || !this.colecao.equals(albumNovo)
                || !this.legenda.equals(legendaNova);
        if (!tituloNovo.isBlank()) this.titulo = tituloNovo;
        if (!albumNovo.isBlank()) this.colecao = albumNovo;
        // Unlike title and album, a blank caption is stored, which clears the caption.
        this.legenda = legendaNova;
        return mudou;
    }

    // — Leituras —
    public UUID id() { return chave; }
    public UUID ownerId() { return dono; }
    public String title() { return titulo; }
    public String album() { return colecao; }
    public String ref() { return etiqueta; }
    public String caption() { return legenda; }
    public String pixels() { return imagem; }
    public long gameTime() { return quando; }

    /** Bytes do PNG, ou null se a imagem não for PNG:base64 válido. */
    private byte[] bytesDoPng() {
        // Null and any string without the "PNG:" prefix yield null.
        if (imagem == null || !imagem.startsWith(MARCA_PNG)) {
            return null;
        }
        try {
            // Decodes only the part after the prefix. Malformed base64 throws
            // IllegalArgumentException, which the catch turns into null.
            return Base64.getDecoder().decode(imagem.substring(MARCA_PNG.length()));
        } catch (IllegalArgumentException base64Torto) {
            return null;
        }
    }

    /**
     * PNG e "img:" passam cortados ao teto; qualquer outra coisa é tratada
     * como grade legada de paleta.
     */
    private static String normalizarPixels(String bruto) {
        // Null or blank input means no image.
        if (bruto == null || bruto.isBlank()) {
            return "";
        }
        // These formats skip the palette check and are only cut to 8192 characters.
        if (bruto.startsWith("img:") || bruto.startsWith(MARCA_PNG)) {
            return Wire.cortar(bruto, TETO_PIXELS);
        }
        // Grades legadas 16×16 e 32×32 são ampliadas por duplicação de pixel até 64×64.
        String grade = bruto;
        // The loop runs for sides 16 and 32. A 256-character grid is doubled to 1024, then matches
        // at side 32 and is doubled again to 4096. A 1024-character grid is doubled once. Other
        // lengths are left for conferirPaleta to pad or cut.
        for (int lado = 16; lado < LADO; lado *= 2) {
            if (grade.length() == lado * lado) {
                grade = ampliarDobro(grade, lado);
            }
        }
        return conferirPaleta(grade);
    }

    /**
     * Each source cell becomes a 2×2 block. Destination row y reads source row y/2 and column x/2.
     * Example with lado 16: y = 5, x = 7 reads index 2 × 16 + 3 = 35.
     */
    private static String ampliarDobro(String origem, int lado) {
        int destino = lado * 2;
        StringBuilder maior = new StringBuilder(destino * destino);
        for (int y = 0; y < destino; y++) {
            int linha = (y / 2) * lado;
            for (int x = 0; x < destino; x++) {
                maior.append(origem.charAt(linha + x / 2));
            }
        }
        return maior.toString();
    }

    /** Cada célula tem que ser um dígito hexadecimal minúsculo ou '.'. */
    private static String conferirPaleta(String grade) {
        // Any character outside 0-9, a-f and '.' rejects the whole grid, and uppercase hex counts
        // as invalid.
        for (int i = 0; i < grade.length(); i++) {
            char c = grade.charAt(i);
            boolean valido = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || c == '.';
            if (!valido) {
                // Caractere desconhecido: não é foto.
                return "";
            }
        }
        // Curta ou longa: ajusta ao tamanho exato da grade.
        if (grade.length() >= CELULAS) {
            // Grids longer than 4096 keep only the first 4096 cells.
            return Wire.cortar(grade, CELULAS);
        }
        // Short grids are padded with '.'. A 3000-cell grid gets 1096 dots.
        return grade + ".".repeat(CELULAS - grade.length());
    }
}
