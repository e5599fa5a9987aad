package fab.celular.data.paint;

import fab.celular.data.Wire;
import fab.celular.store.ImageVault;

import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Um canvas salvo do Paint: autor, título, os pixels e quando foi editado pela última vez.
 *
 * <p>{@link #pixels} é ou a GRADE (uma letra hex por pixel, '.' apagado), ou um
 * {@code PNG:} em base64, ou uma referência ao {@link ImageVault}. Normalizado na criação
 * e a cada edição.
 */
public final class PaintCanvas {

    /** Células do canvas padrão (64×64 = 4096). */
    public static final int CELULAS = 64 * 64;

    /** Teto do texto dos pixels no wire (e do {@code PNG:} filtrado). */
    public static final int TETO_GRADE = 16384;

    /** O prefixo que marca um {@code pixels} como PNG em vez de grade hex. */
    private static final String MARCA_PNG = "PNG:";

    /** Teto do título, nos dois caminhos. */
    private static final int TETO_TITULO = 48;
    private static final String TITULO_PADRAO = "Paint";

    private static final String K_ID = "id", K_DONO = "dono", K_TITULO = "titulo", K_PIXELS = "px", K_EDITADA = "edt";

    private final UUID id;
    private final UUID ownerId;
    private String title;
    private String pixels;
    private long updatedAt;

    private PaintCanvas(UUID id, UUID ownerId, String title, String pixels, long updatedAt) {
        this.id = id;
        this.ownerId = ownerId;
        this.title = nomear(title);
        // Normalized on every path, wire and NBT alike, so a canvas never holds an unnormalized
        // grid.
        this.pixels = pixelsLimpos(pixels, CELULAS);
        this.updatedAt = updatedAt;
    }

    /** Um canvas novo, com {@link #CELULAS} células. */
    public static PaintCanvas create(UUID ownerId, String title, String pixels, long gameTime) {
        // The id is always fresh and random here; only load and ler keep an existing id.
        return new PaintCanvas(UUID.randomUUID(), ownerId, title, pixels, gameTime);
    }

    public static final class_9139<class_9129, PaintCanvas> STREAM_CODEC =
            class_9139.method_56437(PaintCanvas::gravar, PaintCanvas::ler);

    /**
     * Field order must match ler exactly: id, owner, title, pixels, time.
     */
    private static void gravar(class_9129 buf, PaintCanvas canvas) {
        Wire.id(buf, canvas.id);
        Wire.id(buf, canvas.ownerId);
        Wire.txt(buf, canvas.title, TETO_TITULO);
        Wire.txt(buf, canvas.pixels, TETO_GRADE);
        buf.method_52974(canvas.updatedAt);
    }

    /**
     * Arguments are evaluated left to right, so the reads happen in the same order gravar wrote
     * them.
     */
    private static PaintCanvas ler(class_9129 buf) {
        return new PaintCanvas(Wire.id(buf), Wire.id(buf), Wire.txt(buf, TETO_TITULO),
                Wire.txt(buf, TETO_GRADE), buf.readLong());
    }

    /**
     * Pixels pass through ImageVault.naCarga before normalizing, and a vault reference then passes
     * intact.
     */
    public static PaintCanvas load(class_2487 tag) {
        return new PaintCanvas(tag.method_25926(K_ID), tag.method_25926(K_DONO), tag.method_10558(K_TITULO),
                ImageVault.naCarga(tag.method_10558(K_PIXELS)), tag.method_10537(K_EDITADA));
    }

    public class_2487 save() {
        class_2487 tag = new class_2487();
        tag.method_25927(K_ID, id);
        tag.method_25927(K_DONO, ownerId);
        tag.method_10582(K_TITULO, title);
        tag.method_10582(K_PIXELS, pixels);
        tag.method_10544(K_EDITADA, updatedAt);
        return tag;
    }

    /** Troca o conteúdo no mesmo id/autor; título em branco mantém o atual. */
    public boolean update(String title, String pixels, long gameTime) {
        // A blank title keeps the current one, and the kept title is run through nomear again.
        this.title = nomear(title.isBlank() ? this.title : title);
        this.pixels = pixelsLimpos(pixels, CELULAS);
        this.updatedAt = gameTime;
        // Always true; the return value carries no failure here.
        return true;
    }

    public UUID id() { return id; }
    public UUID ownerId() { return ownerId; }
    public String title() { return title; }
    public String pixels() { return pixels; }
    public long editadoEm() { return updatedAt; }

    /** O bilhete desta foto. */
    public String bilheteDaFoto() { return "paint:" + id; }

    private static String nomear(String title) {
        String limpo = Wire.texto(title, TETO_TITULO);
        // A blank or all-space title becomes "Paint" rather than staying empty.
        return limpo.isBlank() ? TITULO_PADRAO : limpo;
    }

    /**
     * Normaliza um pacote de pixels: referência ao {@link ImageVault} passa intacta,
     * {@code PNG:} fica só com chars de base64 (até {@link #TETO_GRADE}), e a grade vira
     * minúscula, char a char, com o que não é hex trocado por {@code .}. A grade é
     * padeada com {@code .} ou cortada em {@code celulas}.
     */
    public static String pixelsLimpos(String pixels, int celulas) {
        // Zero or negative cells yields "", not a grid, and is checked before building the blank
        // grid.
        if (celulas <= 0) {
            return "";
        }
        String vazia = ".".repeat(celulas);
        if (pixels == null || pixels.isBlank()) {
            // Null or blank input becomes a full erased grid, e.g. 4096 dots for CELULAS.
            return vazia;   // sem pintura nenhuma
        }
        // Checked before the PNG test, so a reference is never filtered or padded.
        if (ImageVault.ehReferencia(pixels)) {
            return pixels;
        }
        // Needs more than 4 chars after the prefix; a shorter "PNG:" falls through and is read as
        // a grid.
        if (pixels.startsWith(MARCA_PNG) && pixels.length() > MARCA_PNG.length() + 4) {
            /* Filtra char a char, mantendo só base64. */
            StringBuilder png = new StringBuilder(Math.min(pixels.length(), TETO_GRADE));
            png.append(MARCA_PNG);
            // Truncation counts the prefix, so at most 16384 chars are scanned, prefix included.
            int fim = Math.min(pixels.length(), TETO_GRADE);
            for (int i = MARCA_PNG.length(); i < fim; i++) {
                char c = pixels.charAt(i);
                boolean base64 = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                        || c == '+' || c == '/' || c == '=';
                if (base64) {
                    png.append(c);
                }
            }
            // If no base64 char survives, the result is the blank grid, never a bare "PNG:".
            return png.length() > MARCA_PNG.length() ? png.toString() : vazia;
        }
        StringBuilder grade = new StringBuilder(celulas);
        // Extra input past celulas is dropped; e.g. 5000 chars for 4096 cells keeps the first
        // 4096.
        for (int i = 0; i < pixels.length() && grade.length() < celulas; i++) {
            char c = Character.toLowerCase(pixels.charAt(i));
            boolean paleta = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f');
            grade.append(paleta ? c : '.');  // fora da paleta → apagado
        }
        // Short input is padded with erased cells, e.g. "ff" becomes "ff" plus 4094 dots.
        while (grade.length() < celulas) {
            grade.append('.');
        }
        return grade.toString();
    }
}
