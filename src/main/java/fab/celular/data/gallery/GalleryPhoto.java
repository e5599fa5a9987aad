/*
 * Holds one gallery photo: its id, owner, editable title, album and caption, fixed ref and
 * location, image text and creation time. The constructor is the single entry point for every path
 * (create, STREAM_CODEC and load), so every value is capped by Wire.texto and the image is
 * normalized the same way whether it is new, received or loaded. The network codec sends all
 * fields as text. The NBT save stores a decodable "PNG:" image as raw bytes under "png" and
 * anything else as text under "px". After construction, only organize changes state.
 */
package fab.celular.data.gallery;

import fab.celular.data.Wire;
import fab.celular.store.ImageVault;

import java.util.Base64;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Uma foto na galeria.
 * <p>
 * A imagem em {@link #pixels()} e uma paleta de 64x64 caracteres ou um texto marcado com {@code "PNG:"}
 * (base64) ou {@code "img:"}; {@code ""} quando nao ha imagem valida.
 */
public final class GalleryPhoto {

    private static final int LADO = 64;
    /**
     * The palette grid has 64x64 = 4096 cells, one character per cell.
     */
    private static final int CELULAS = LADO * LADO;
    private static final String MARCA_PNG = "PNG:";

    // Tetos do enquadramento.
    private static final int TETO_TITULO = 48;
    private static final int TETO_ALBUM = 32;
    private static final int TETO_REF = 96;
    private static final int TETO_LOCAL = 64;
    private static final int TETO_LEGENDA = 96;
    private static final int TETO_PIXELS = 8 * 1024;

    /** Chaves no NBT. */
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

    private final UUID chave;
    private final UUID dono;
    /**
     * Title, album and caption are not final because organize reassigns them. The other fields
     * never change.
     */
    private String titulo;
    private String colecao;
    /**
     * For photos made by create, this is "foto:" followed by the photo's own id.
     */
    private final String etiqueta;
    private final String lugar;
    private String legenda;
    private final String imagem;
    /** Tempo de jogo em que a foto foi criada. */
    private final long quando;

    private GalleryPhoto(UUID chave, UUID dono, String titulo, String colecao, String etiqueta,
            String lugar, String legenda, String imagem, long quando) {
        this.chave = chave;
        this.dono = dono;
        // Each text is capped with its own ceiling, so values loaded from NBT or read from the
        // buffer get the same limits as new ones.
        this.titulo = Wire.texto(titulo, TETO_TITULO);
        this.colecao = Wire.texto(colecao, TETO_ALBUM);
        this.etiqueta = Wire.texto(etiqueta, TETO_REF);
        this.lugar = Wire.texto(lugar, TETO_LOCAL);
        this.legenda = Wire.texto(legenda, TETO_LEGENDA);
        this.imagem = normalizarPixels(imagem);
        this.quando = quando;
    }

    /** Foto sem imagem. */
    public static GalleryPhoto create(UUID dono, String titulo, String colecao, String lugar,
            String legenda, long quando) {
        return create(dono, titulo, colecao, lugar, legenda, "", quando);
    }

    /** Cria uma foto com id novo; titulo e album em branco recebem valores padrao. */
    public static GalleryPhoto create(UUID dono, String titulo, String colecao, String lugar,
            String legenda, String imagem, long quando) {
        // The id is random, and the ref derived from it on the next lines ties the two together.
        UUID nova = UUID.randomUUID();
        return new GalleryPhoto(nova, dono,
                titulo.isBlank() ? "Screenshot" : titulo,
                colecao.isBlank() ? "Camera" : colecao,
                "foto:" + nova,
                lugar, legenda, imagem, quando);
    }

    /**
     * The encoder writes id, owner, title, album, ref, location, caption, image, time. The decoder
     * reads them in that same order because Java evaluates constructor arguments left to right.
     * Reordering either side shifts every later field.
     */
    public static final class_9139<class_9129, GalleryPhoto> STREAM_CODEC = class_9139.method_56437(
            (buf, valor) -> {
                Wire.id(buf, valor.chave);
                Wire.id(buf, valor.dono);
                Wire.txt(buf, valor.titulo, TETO_TITULO);
                Wire.txt(buf, valor.colecao, TETO_ALBUM);
                Wire.txt(buf, valor.etiqueta, TETO_REF);
                Wire.txt(buf, valor.lugar, TETO_LOCAL);
                Wire.txt(buf, valor.legenda, TETO_LEGENDA);
                Wire.txt(buf, valor.imagem, TETO_PIXELS);
                buf.method_52974(valor.quando);
            },
            buf -> new GalleryPhoto(Wire.id(buf), Wire.id(buf), Wire.txt(buf, TETO_TITULO),
                    Wire.txt(buf, TETO_ALBUM), Wire.txt(buf, TETO_REF), Wire.txt(buf, TETO_LOCAL),
                    Wire.txt(buf, TETO_LEGENDA), Wire.txt(buf, TETO_PIXELS), buf.readLong()));

    public static GalleryPhoto load(class_2487 data) {
        // Usa os bytes do PNG quando existem; senao, o texto da paleta.
        String conteudo = data.method_10545(K_PNG)
                ? ImageVault.naCarga(data.method_10547(K_PNG))
                : ImageVault.naCarga(data.method_10558(K_PIXELS));
        return new GalleryPhoto(data.method_25926(K_ID), data.method_25926(K_DONO),
                data.method_10558(K_TITULO), data.method_10558(K_ALBUM), data.method_10558(K_REF),
                data.method_10558(K_LOCAL), data.method_10558(K_LEGENDA), conteudo,
                data.method_10537(K_TEMPO));
    }

    public class_2487 save() {
        class_2487 data = new class_2487();
        data.method_25927(K_ID, chave);
        data.method_25927(K_DONO, dono);
        data.method_10582(K_TITULO, titulo);
        data.method_10582(K_ALBUM, colecao);
        data.method_10582(K_REF, etiqueta);
        data.method_10582(K_LOCAL, lugar);
        data.method_10582(K_LEGENDA, legenda);
        data.method_10544(K_TEMPO, quando);
        // A null result means the image is not "PNG:" text or its base64 does not decode. In that
        // case the text itself is stored under "px".
        byte[] png = bytesDoPng();
        if (png != null) {
            data.method_10570(K_PNG, png);
        } else {
            data.method_10582(K_PIXELS, imagem);
        }
        return data;
    }

    public UUID id() {
        return chave;
    }

    public UUID ownerId() {
        return dono;
    }

    public String title() {
        return titulo;
    }

    public String album() {
        return colecao;
    }

    public String ref() {
        return etiqueta;
    }

    public String caption() {
        return legenda;
    }

    public String pixels() {
        return imagem;
    }

    public long gameTime() {
        return quando;
    }

    /** Atualiza titulo, album e legenda; devolve se algum deles mudou. Os demais campos nao mudam. */
    public boolean organize(String novoTitulo, String novoAlbum, String novaLegenda) {
        String tituloNormal = Wire.texto(novoTitulo, TETO_TITULO);
        String albumNormal = Wire.texto(novoAlbum, TETO_ALBUM);
        String legendaNormal = Wire.texto(novaLegenda, TETO_LEGENDA);
        // The change is measured against the capped new values before any assignment. A blank
        // title or album can therefore count as a change even though the next lines keep the old
        // value.
        boolean mudou = !titulo.equals(tituloNormal)
                || !colecao.equals(albumNormal)
                || !legenda.equals(legendaNormal);
        if (!tituloNormal.isBlank()) {
            titulo = tituloNormal;
        }
        if (!albumNormal.isBlank()) {
            colecao = albumNormal;
        }
        // Apagar a legenda é uma ação válida, ao contrário do título e do álbum.
        legenda = legendaNormal;
        return mudou;
    }

    /** Bytes do PNG embutido; nulo quando a imagem nao e PNG ou o base64 e invalido. */
    private byte[] bytesDoPng() {
        if (imagem == null || !imagem.startsWith(MARCA_PNG)) {
            return null;
        }
        try {
            // Only the part after the four-character marker is base64. Malformed input is caught
            // below and yields null instead of an exception.
            return Base64.getDecoder().decode(imagem.substring(MARCA_PNG.length()));
        } catch (IllegalArgumentException base64Torto) {
            return null;
        }
    }

    /**
     * Textos marcados sao apenas cortados. Paletas quadradas de 16×16 ou 32×32 são ampliadas por repetição
     * até 64×64; paleta inválida vira imagem ausente e paleta curta é completada com {@code '.'}.
     */
    private static String normalizarPixels(String bruto) {
        if (bruto == null || bruto.isBlank()) {
            return "";
        }
        // Marked images skip palette validation and padding. Their only limit is the TETO_PIXELS
        // cut.
        if (bruto.startsWith("img:") || bruto.startsWith("PNG:")) {
            return Wire.cortar(bruto, TETO_PIXELS);
        }
        String grade = bruto;
        // The loop runs for lado 16 and 32. A 256-character grid becomes 1024 at 16, then matches
        // 32x32 and becomes 4096, so it grows fourfold. A 1024-character grid doubles once. Any
        // other length passes through unchanged.
        for (int lado = 16; lado < LADO; lado *= 2) {
            if (grade.length() == lado * lado) {
                grade = ampliarDobro(grade, lado);
            }
        }
        return conferirPaleta(grade);
    }

    /**
     * Each source cell becomes a 2x2 block: destination (x, y) reads source (x/2, y/2). For
     * example, with lado 16, destination y=5, x=7 reads index (5/2)*16 + 7/2 = 32 + 3 = 35.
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

    private static String conferirPaleta(String grade) {
        for (int i = 0; i < grade.length(); i++) {
            char c = grade.charAt(i);
            // Only lowercase hex digits and '.' are accepted. One uppercase letter or any other
            // character turns the whole image into "".
            boolean valido = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || c == '.';
            if (!valido) {
                return "";
            }
        }
        // A valid grid longer than 4096 is cut to 4096 cells. A shorter one is padded with '.': a
        // 100-character grid gets 3996 dots.
        if (grade.length() >= CELULAS) {
            return Wire.cortar(grade, CELULAS);
        }
        return grade + ".".repeat(CELULAS - grade.length());
    }
}
