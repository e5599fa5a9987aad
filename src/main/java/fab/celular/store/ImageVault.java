package fab.celular.store;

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

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;

// Cofre de imagens do mundo: guarda os bytes deduplicados por SHA-256 e os entrega como
// referência curta "img:<uuid>".
public final class ImageVault {
    public static final String PREFIXO = "img:";
    // Forma antiga: PNG em base64 embutido no próprio texto.
    private static final String MARCA_PNG = "PNG:";
    /**
     * The length is 40: 4 for "img:" plus 36 for the textual form of a UUID.
     */
    private static final int TAMANHO_REFERENCIA = PREFIXO.length() + 36; // UUID textual
    /**
     * The cap is 384 * 1024 = 393216 bytes, checked against the raw bytes of each image.
     */
    public static final int TETO_BYTES = 384 * 1024;

    private static final String K_COFRE = "midia.cofre";
    private static final String K_ID = "id";
    private static final String K_PNG = "png";

    private final Map<UUID, byte[]> porId = new LinkedHashMap<>();
    // Impressão do conteúdo -> id: a mesma imagem guardada de novo reaproveita o id.
    private final Map<String, UUID> porConteudo = new HashMap<>();

    public String guardar(byte[] png) {
        // An empty string return means no image. Callers treat it as a missing image, not as a
        // reference.
        if (png == null || png.length == 0 || png.length > TETO_BYTES) {
            return ""; // vazio ou acima do teto não é guardado
        }
        String impressao = impressao(png);
        UUID id = porConteudo.get(impressao);
        // Identical bytes get the same id back, so storing the same image twice adds no entry.
        if (id == null) {
            id = UUID.randomUUID();
            porId.put(id, png);
            porConteudo.put(impressao, id);
        }
        return PREFIXO + id;
    }

    // Normaliza um campo de imagem: referência válida passa, "PNG:" em base64 e grade de paleta
    // viram referência, qualquer outro texto passa como veio.
    public String referenciar(String bruto) {
        if (bruto == null || bruto.isEmpty()) {
            return "";
        }
        // Referência malformada vira vazio.
        if (bruto.startsWith(PREFIXO)) {
            // A prefix followed by a malformed UUID is dropped rather than kept as free text.
            return ehReferencia(bruto) ? bruto : "";
        }
        if (!bruto.startsWith(MARCA_PNG)) {
            // A palette grid is stored as its UTF-8 text bytes, not as a PNG.
            return ehGradeDePaleta(bruto) ? guardar(bruto.getBytes(StandardCharsets.UTF_8)) : bruto;
        }
        try {
            return guardar(Base64.getDecoder().decode(bruto.substring(MARCA_PNG.length())));
        } catch (IllegalArgumentException base64Torto) {
            return ""; // base64 quebrado vira imagem ausente
        }
    }

    // Grade de paleta do paint: 4096 ou 256 caracteres, só '.', dígitos e a-f.
    private static boolean ehGradeDePaleta(String texto) {
        int n = texto.length();
        // The only accepted lengths are 4096 and 256, which are 64x64 and 16x16 grids. Uppercase
        // hex does not count.
        if (n != 4096 && n != 256) {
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

    public Optional<byte[]> ler(UUID id) {
        return Optional.ofNullable(id == null ? null : porId.get(id));
    }

    // Ids de imagem referenciados em qualquer texto do nbt, varrido recursivamente.
    public static Set<UUID> vivasEm(class_2520 no) {
        Set<UUID> achadas = new HashSet<>();
        colher(no, achadas);
        return achadas;
    }

    private static void colher(class_2520 no, Set<UUID> achadas) {
        if (no instanceof class_2487 composto) {
            for (String chave : composto.method_10541()) {
                colher(composto.method_10580(chave), achadas);
            }
        } else if (no instanceof class_2499 lista) {
            for (class_2520 item : lista) {
                colher(item, achadas);
            }
        } else if (no instanceof class_2519 texto) {
            // Só referências bem-formadas contam.
            UUID id = idDe(texto.method_10714());
            if (id != null) {
                achadas.add(id);
            }
        }
    }

    // Conjunto nulo ou vazio não apaga nada; senão, sai toda imagem fora do conjunto.
    public void recolher(Set<UUID> vivas) {
        if (vivas == null || vivas.isEmpty()) {
            return;
        }
        if (porId.keySet().removeIf(id -> !vivas.contains(id))) {
            // The content index is cleaned only when something was removed, and then it is rebuilt
            // so it matches the surviving ids.
            porConteudo.values().removeIf(id -> !porId.containsKey(id));
        }
    }

    public int quantidade() {
        return porId.size();
    }

    void carregar(class_2487 raiz) {
        for (class_2520 bruto : raiz.method_10554(K_COFRE, 10)) {
            if (bruto instanceof class_2487 item && item.method_25928(K_ID)) {
                byte[] png = item.method_10547(K_PNG);
                if (png.length > 0) {
                    UUID id = item.method_25926(K_ID);
                    porId.put(id, png);
                    // When two ids hold the same bytes, the first id loaded keeps the content
                    // index entry.
                    porConteudo.putIfAbsent(impressao(png), id);
                }
            }
        }
    }

    void gravar(class_2487 raiz) {
        class_2499 lista = new class_2499();
        for (Map.Entry<UUID, byte[]> imagem : porId.entrySet()) {
            class_2487 item = new class_2487();
            item.method_25927(K_ID, imagem.getKey());
            item.method_10570(K_PNG, imagem.getValue());
            lista.add(item);
        }
        raiz.method_10566(K_COFRE, lista);
    }

    // Valida só o formato "img:<uuid>", não o dono.
    public static boolean ehReferencia(String valor) {
        return idDe(valor) != null;
    }

    // O UUID de uma referência "img:<uuid>" bem-formada, ou null.
    public static UUID idDe(String valor) {
        if (valor == null || valor.length() != TAMANHO_REFERENCIA || !valor.startsWith(PREFIXO)) {
            return null;
        }
        try {
            return UUID.fromString(valor.substring(PREFIXO.length()));
        } catch (IllegalArgumentException naoEhUuid) {
            return null; // comprimento acaso válido, conteúdo não
        }
    }

    // Cofre do DeviceStore em carga, usado pelos loads dos stores para converter imagens em referências.
    private static ImageVault emCarga;

    static void emCarga(ImageVault cofre) {
        emCarga = cofre;
    }

    // Sem cofre em carga, o texto passa como veio.
    public static String naCarga(String bruto) {
        ImageVault cofre = emCarga;
        if (cofre == null) {
            // Outside a load, null becomes empty text and everything else passes through
            // unchanged.
            return bruto == null ? "" : bruto;
        }
        return cofre.referenciar(bruto);
    }

    // Sem cofre em carga, os bytes viram a forma antiga "PNG:" em base64.
    public static String naCarga(byte[] png) {
        if (png == null || png.length == 0) {
            return "";
        }
        ImageVault cofre = emCarga;
        return cofre == null ? MARCA_PNG + Base64.getEncoder().encodeToString(png) : cofre.guardar(png);
    }

    private static String impressao(byte[] png) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(png));
        } catch (NoSuchAlgorithmException semAlgoritmo) {
            // Without SHA-256 every image gets a unique print, so storage still works but
            // identical images are no longer shared.
            return UUID.randomUUID().toString(); // sem dedupe é ineficiência, não bug
        }
    }
}
