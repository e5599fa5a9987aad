package com.lanvotro.data.paint;

import com.lanvotro.data.Wire;
import com.lanvotro.store.ImageVault;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Um canvas publicado no app Paint.
 *
 * O campo da imagem tem tres formas:
 * <ul>
 *   <li><b>Grade em texto:</b> uma chave de paleta ({@code 0-9a-f}) por celula, {@code .} nas vazias.</li>
 *   <li><b>PNG:</b> o prefixo {@code PNG:} seguido do PNG em base64.</li>
 *   <li><b>Referencia do cofre:</b> uma referencia curta do {@link ImageVault}, mantida como esta.</li>
 * </ul>
 */
public final class PaintCanvas {
    /** Quantidade de celulas da grade em texto. */
    public static final int CELULAS = 4096;
    /** Teto do campo da imagem na rede e do PNG guardado. */
    public static final int TETO_GRADE = 16384;

    /** Prefixo que marca um PNG em base64 no campo dos pixels. */
    private static final String MARCA_PNG = "PNG:";

    private static final int TETO_TITULO = 48;

    private static final String TITULO_PADRAO = "Paint";

    // Chaves no NBT
    private static final String K_ID = "id";
    private static final String K_DONO = "dono";
    private static final String K_TITULO = "titulo";
    private static final String K_PIXELS = "px";
    private static final String K_EDITADA = "edt";

    private final UUID chave;
    private final UUID dono;
    private String titulo;
    /** Grade em texto, PNG em base64 ou referencia do cofre. */
    private String imagem;
    /** Game time da ultima edicao. */
    private long editada;

    private PaintCanvas(UUID chave, UUID dono, String titulo, String imagem, long editada) {
        this.chave = chave;
        this.dono = dono;
        this.titulo = nomear(titulo);
        // Normalizing here means every path in (create, load, network read) ends with the image
        // field in one of the three forms.
        this.imagem = pixelsLimpos(imagem, CELULAS);
        this.editada = editada;
    }

    /** Cria um canvas novo com chave aleatoria. */
    public static PaintCanvas create(UUID dono, String titulo, String pixels, long agora) {
        return new PaintCanvas(UUID.randomUUID(), dono, titulo, pixels, agora);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, PaintCanvas> STREAM_CODEC = StreamCodec.of(
            (buf, canvas) -> {
                Wire.id(buf, canvas.chave);
                Wire.id(buf, canvas.dono);
                Wire.txt(buf, canvas.titulo, TETO_TITULO);
                // TETO_GRADE is the limit of the whole field, so a longer vault reference or PNG
                // is bounded by the same limit on write and read.
                Wire.txt(buf, canvas.imagem, TETO_GRADE);
                buf.writeLong(canvas.editada);
            },
            buf -> new PaintCanvas(
                    Wire.id(buf),
                    Wire.id(buf),
                    Wire.txt(buf, TETO_TITULO),
                    Wire.txt(buf, TETO_GRADE),
                    buf.readLong()));

    public static PaintCanvas load(CompoundTag tag) {
        return new PaintCanvas(
                tag.getUUID(K_ID),
                tag.getUUID(K_DONO),
                tag.getString(K_TITULO),
                ImageVault.naCarga(tag.getString(K_PIXELS)),
                tag.getLong(K_EDITADA));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(K_ID, this.chave);
        tag.putUUID(K_DONO, this.dono);
        tag.putString(K_TITULO, this.titulo);
        tag.putString(K_PIXELS, this.imagem);
        tag.putLong(K_EDITADA, this.editada);
        return tag;
    }

    /** Atualiza o titulo (mantido se vier em branco), a imagem e o momento da edicao. */
    public boolean update(String titulo, String pixels, long em) {
        // A blank title keeps the current one; a null title throws here, since isBlank is called
        // before any null check.
        this.titulo = nomear(titulo.isBlank() ? this.titulo : titulo);
        this.imagem = pixelsLimpos(pixels, CELULAS);
        this.editada = em;

        // Always true: the edit is never refused here.
        return true;
    }

    public UUID id() { return this.chave; }

    public UUID ownerId() { return this.dono; }

    public String title() { return this.titulo; }

    public String pixels() { return this.imagem; }

    public long editadoEm() { return this.editada; }

    /** Chave da foto deste canvas. */
    public String bilheteDaFoto() { return "paint:" + this.chave; }

    private static String nomear(String nome) {
        String limpo = Wire.texto(nome, TETO_TITULO);

        return limpo.isBlank() ? TITULO_PADRAO : limpo;
    }

    /**
     * Normaliza o campo da imagem: a referencia do cofre passa intacta, o PNG fica so com os
     * caracteres base64 (ate {@link #TETO_GRADE}) e a grade em texto sai com exatamente
     * {@code celulas} chaves de paleta (as outras viram {@code .}).
     */
    public static String pixelsLimpos(String bruto, int celulas) {
        if (celulas <= 0) {
            return "";
        }

        // A grid with N cells always has exactly N characters, so an empty input becomes N dots,
        // e.g. 4096 dots for CELULAS.
        String vazia = ".".repeat(celulas);
        if (bruto == null || bruto.isBlank()) {
            return vazia;
        }

        // Referencia do cofre de imagens: nunca passa pelo filtro da grade.
        if (ImageVault.ehReferencia(bruto)) {
            // Checked before the PNG prefix and the grid filter, so a vault reference is never cut
            // down to palette keys or dots.
            return bruto;
        }

        // A prefix with four or fewer characters after it counts as grid text, not PNG, and
        // becomes mostly dots.
        if (bruto.startsWith(MARCA_PNG) && bruto.length() > MARCA_PNG.length() + 4) {
            StringBuilder png = new StringBuilder(Math.min(bruto.length(), TETO_GRADE));
            png.append(MARCA_PNG);
            // The cap counts the prefix too: the result never passes TETO_GRADE characters, which
            // the network write also uses as its limit.
            int fim = Math.min(bruto.length(), TETO_GRADE);
            for (int i = MARCA_PNG.length(); i < fim; ++i) {
                char c = bruto.charAt(i);
                boolean base64 = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                        || c == '+' || c == '/' || c == '=';
                if (base64) {
                    png.append(c);
                }
            }

            // If no base64 character survives, the field goes back to an empty grid instead of
            // keeping a bare prefix.
            return png.length() > MARCA_PNG.length() ? png.toString() : vazia;
        }

        StringBuilder limpo = new StringBuilder(celulas);
        // Extra input past celulas is ignored; uppercase keys are accepted because of toLowerCase,
        // e.g. "A" becomes "a".
        for (int i = 0; i < bruto.length() && limpo.length() < celulas; ++i) {
            char c = Character.toLowerCase(bruto.charAt(i));
            boolean valida = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f');

            // An invalid character still takes up its cell as a dot, so the later cells do not
            // shift position.
            limpo.append(valida ? c : '.');
        }
        while (limpo.length() < celulas) {
            limpo.append('.');
        }

        return limpo.toString();
    }
}
