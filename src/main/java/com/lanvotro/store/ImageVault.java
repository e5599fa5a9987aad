package com.lanvotro.store;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Cofre acima do que cabe num campo do NBT: bytes de avatar, foto ou tela
 * viram um id curto ({@code img:<uuid>}) no campo, e a imagem mora aqui uma
 * vez só, deduplicada pelo conteúdo.
 *
 * <p>Transição: referências {@code PNG:<base64>} que chegam na carga migram
 * para cá na hora, e da próxima gravação ficam só {@code img:<uuid>}.
 */
public final class ImageVault {

    /** Prefixo da referência ao cofre. */
    public static final String PREFIXO = "img:";

    /** Formato antigo (base64 incrustado no campo), lido na carga e migrado. */
    private static final String MARCA_PNG = "PNG:";

    /** Tamanho de uma referência válida (prefixo + uuid). */
    private static final int TAMANHO_REFERENCIA = PREFIXO.length() + 36;

    /** Teto por imagem: um excedente vira vazio, não estoura. */
    public static final int TETO_BYTES = 384 * 1024;

    private static final String K_COFRE = "midia.cofre";
    private static final String K_ID = "id";
    private static final String K_PNG = "png";

    private final Map<UUID, byte[]> porId = new LinkedHashMap<>();
    /** Impressão do conteúdo → id: o mesmo PNG não entra duas vezes. */
    private final Map<String, UUID> porConteudo = new HashMap<>();

    /** Guarda os bytes e devolve a referência, ou "" se não for imagem válida. */
    public String guardar(byte[] png) {
        // Anything empty, null or over 384 KiB (393216 bytes) is refused with "", so the field
        // becomes empty and is not truncated.
        if (png == null || png.length == 0 || png.length > TETO_BYTES) {
            return "";
        }
        String impressao = impressao(png);
        // Identical bytes hash to the same SHA-256 hex string, so saving them again returns the
        // existing id.
        UUID id = porConteudo.get(impressao);
        if (id == null) {
            id = UUID.randomUUID();
            porId.put(id, png);
            porConteudo.put(impressao, id);
        }
        return PREFIXO + id;
    }

    /**
     * Converte o valor de um campo de imagem: referência válida passa
     * intacta, referência quebrada vira vazio, {@code PNG:} e a grade de
     * paleta vão para o cofre e viram referência. Outro texto volta como
     * está; base64 inválido vira vazio.
     */
    public String referenciar(String bruto) {
        if (bruto == null || bruto.isEmpty()) {
            return "";
        }
        // A value with the "img:" prefix is never stored again; it is only checked for length and
        // UUID form.
        if (bruto.startsWith(PREFIXO)) {
            return ehReferencia(bruto) ? bruto : "";
        }
        if (!bruto.startsWith(MARCA_PNG)) {
            // A paint grid is stored as its UTF-8 text bytes, 256 or 4096 bytes, not as a PNG.
            return ehGradeDePaleta(bruto) ? guardar(bruto.getBytes(StandardCharsets.UTF_8)) : bruto;
        }
        try {
            return guardar(Base64.getDecoder().decode(bruto.substring(MARCA_PNG.length())));
        } catch (IllegalArgumentException base64Torto) {
            return "";
        }
    }

    /** Grade de cor de pintura (16x16 ou 64x64 de nibbles, '.' para vazio). */
    private static boolean ehGradeDePaleta(String texto) {
        int n = texto.length();
        // Only 16x16 (256 chars) or 64x64 (4096 chars) grids qualify; any other text passes
        // through untouched.
        if (n != 64 * 64 && n != 16 * 16) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            char c = texto.charAt(i);
            boolean valida = c == '.' || (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f');
            if (!valida) {
                return false;
            }
        }
        return true;
    }

    /** Os bytes da imagem, ou vazio se a referência quebrou ou o id some. */
    public Optional<byte[]> ler(UUID id) {
        return Optional.ofNullable(id == null ? null : porId.get(id));
    }

    /**
     * Todo id {@code img:} que o estado cita, varrendo a árvore toda de tags.
     * Não precisa saber onde cada um mora: achou citado, sobrevive ao recolhe.
     */
    public static java.util.Set<UUID> vivasEm(net.minecraft.nbt.Tag no) {
        java.util.Set<UUID> achadas = new java.util.HashSet<>();
        colher(no, achadas);
        return achadas;
    }

    private static void colher(net.minecraft.nbt.Tag no, java.util.Set<UUID> achadas) {
        if (no instanceof CompoundTag composto) {
            for (String chave : composto.getAllKeys()) {
                colher(composto.get(chave), achadas);
            }
        } else if (no instanceof net.minecraft.nbt.ListTag lista) {
            for (net.minecraft.nbt.Tag item : lista) {
                colher(item, achadas);
            }
        } else if (no instanceof net.minecraft.nbt.StringTag texto) {
            UUID id = idDe(texto.getAsString());
            if (id != null) {
                achadas.add(id);
            }
        }
    }

    /**
     * Joga fora o que ninguém mais cita (foto apagada, avatar trocado). Roda
     * no save do mundo, com o snapshot de {@link #vivasEm}. Sem nenhuma
     * citação viva, nada é apagado.
     */
    public void recolher(java.util.Set<UUID> vivas) {
        // An empty set means no citations at all, and it keeps everything rather than wiping the
        // vault.
        if (vivas == null || vivas.isEmpty()) {
            return;
        }
        if (porId.keySet().removeIf(id -> !vivas.contains(id))) {
            // The hash index is cleaned only when something was removed, so that later dedup never
            // points at a deleted id.
            porConteudo.values().removeIf(id -> !porId.containsKey(id));
        }
    }

    public int quantidade() {
        return porId.size();
    }

    void carregar(CompoundTag raiz) {
        for (Tag bruto : raiz.getList(K_COFRE, Tag.TAG_COMPOUND)) {
            if (bruto instanceof CompoundTag item && item.hasUUID(K_ID)) {
                byte[] png = item.getByteArray(K_PNG);
                if (png.length > 0) {
                    UUID id = item.getUUID(K_ID);
                    porId.put(id, png);
                    // putIfAbsent keeps the first id for duplicate content; later ids still load
                    // and stay readable.
                    porConteudo.putIfAbsent(impressao(png), id);
                }
            }
        }
    }

    void gravar(CompoundTag raiz) {
        ListTag lista = new ListTag();
        for (Map.Entry<UUID, byte[]> imagem : porId.entrySet()) {
            CompoundTag item = new CompoundTag();
            item.putUUID(K_ID, imagem.getKey());
            item.putByteArray(K_PNG, imagem.getValue());
            lista.add(item);
        }
        raiz.put(K_COFRE, lista);
    }

    // --- Referências, usadas pela fachada e pelos stores ---

    public static boolean ehReferencia(String valor) {
        return idDe(valor) != null;
    }

    /** O id que a referência aponta, ou null para vazio/intruso/id quebrado. */
    public static UUID idDe(String valor) {
        // The length check comes first: "img:" plus 36 gives 40 characters, so longer or shorter
        // text is rejected before parsing.
        if (valor == null || valor.length() != TAMANHO_REFERENCIA
                || !valor.startsWith(PREFIXO)) {
            return null;
        }
        try {
            return UUID.fromString(valor.substring(PREFIXO.length()));
        } catch (IllegalArgumentException naoEhUuid) {
            return null;
        }
    }

    /** Cofre da fachada, setado só entre o load e o fim do mesmo load. */
    private static ImageVault emCarga;

    static void emCarga(ImageVault cofre) {
        emCarga = cofre;
    }

    /**
     * Um campo de referência na carga, onde o cofre está do lado: o id passa
     * intacto, a imagem antiga {@code PNG:} (e a grade de paleta) migra para o
     * cofre ali mesmo. Fora de um load devolve a entrada (ou "" para null).
     */
    public static String naCarga(String bruto) {
        // The static field is read once into a local, so the null check and the use see the same
        // vault.
        ImageVault cofre = emCarga;
        if (cofre == null) {
            return bruto == null ? "" : bruto;
        }
        return cofre.referenciar(bruto);
    }

    /**
     * Um campo de referência nascendo de bytes: durante um load os bytes vão
     * para o cofre e sai a referência. Fora de um load cai no {@code PNG:}.
     */
    public static String naCarga(byte[] png) {
        if (png == null || png.length == 0) {
            return "";
        }
        ImageVault cofre = emCarga;
        if (cofre == null) {
            // Outside a load the bytes stay inline as "PNG:"+base64; the next load moves them into
            // the vault.
            return MARCA_PNG + Base64.getEncoder().encodeToString(png);
        }
        return cofre.guardar(png);
    }

    private static String impressao(byte[] png) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
        } catch (NoSuchAlgorithmException semAlgoritmo) {
            // SHA-256 é obrigatório em toda JVM: o id aleatório só evita um
            // crash exótico, sem deduplicação.
            return UUID.randomUUID().toString();
        }
    }
}
