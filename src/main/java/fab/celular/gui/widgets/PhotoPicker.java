/*
 * Opens a full-screen photo chooser: an opaque backdrop, a header strip with Cancel and a title
 * above the panel, and a scrolling grid of square thumbnails whose textures come from the image
 * cache. primeiraVisivel is the index of the first thumbnail shown and is shared by render,
 * mouseClicked and mouseScrolled. All three derive the same column count and left margin from the
 * panel width, so drawn cells and clicked cells agree. Picking a photo passes it to the callback
 * and then sets the closed flag; Cancel, a click outside the panel or Escape only set the flag,
 * which the owner reads through isClosed.
 */
package fab.celular.gui.widgets;

import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.gui.DeviceTheme;
import fab.celular.gui.Fonts;
import fab.celular.gui.ImageCache;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

public class PhotoPicker {
    private static final int VEU = 0xFF000000;
    private static final int LADO_MINIATURA = 24;
    private static final int VAO = 4;
    /**
     * One grid step is a thumbnail plus its gap, 28 pixels.
     */
    private static final int PASSO = LADO_MINIATURA + VAO;
    private static final int ALTURA_CABECALHO = 22;
    private static final int SANGRIA = 8;
    private static final String CANCELAR = "Cancel";
    private static final int LINHA_TEXTO_CABECALHO = 7;

    private final int esq;
    private final int topo;
    private final int larg;
    private final int alt;
    private final List<GalleryPhoto> fotos;
    private final Consumer<GalleryPhoto> aoEscolher;
    private final DeviceTheme tema;
    private final ImageCache cofre;
    private int primeiraVisivel;
    private boolean fechado;

    public PhotoPicker(int esq, int topo, int larg, int alt,
                       List<GalleryPhoto> photos, Consumer<GalleryPhoto> onPick,
                       DeviceTheme tema, ImageCache imageCache) {
        this.esq = esq;
        this.topo = topo;
        this.larg = larg;
        this.alt = alt;
        this.fotos = photos;
        this.aoEscolher = onPick;
        this.tema = tema;
        this.cofre = imageCache;
    }

    public boolean isClosed() {
        return fechado;
    }

    public void render(class_332 graphics, int mouseX, int mouseY, float partialFrame) {
        class_327 fonte = Fonts.ui();
        graphics.method_25294(0, 0, 4096, 4096, VEU);
        desenharCabecalho(graphics, fonte);
        graphics.method_25294(esq, topo, esq + larg, topo + alt, tema.surfaceContainer);
        graphics.method_49601(esq, topo, larg, alt, tema.outline);
        // With no photos, two hint lines sit 8 above and 4 below the panel middle, and the loop
        // below draws nothing.
        if (fotos.isEmpty()) {
            centralizar(graphics, fonte, "Snap one in the Camera app first", topo + alt / 2 - 8);
            centralizar(graphics, fonte, "or draw in Paint to pick it here.", topo + alt / 2 + 4);
        }
        int colunas = colunas();
        int margem = margemDaGrade(colunas);
        for (int i = primeiraVisivel; i < fotos.size(); i++) {
            int ordem = i - primeiraVisivel;
            // With larg 120 there are 4 columns and a margin of 6, so thumbnail order 5 sits at
            // column 1, row 1: tx = esq + 34, ty = topo + 32.
            int tx = esq + margem + (ordem % colunas) * PASSO;
            int ty = topo + VAO + (ordem / colunas) * PASSO;
            // Stops at the first row whose thumbnail would cross the panel bottom, so a partly
            // visible row is not drawn.
            if (ty + LADO_MINIATURA > topo + alt) {
                break;
            }
            GalleryPhoto foto = fotos.get(i);
            class_2960 textura = cofre.getOrCreate(foto.id(), foto.pixels());
            // A null texture from the cache draws a plain square in its place.
            if (textura != null) {
                graphics.method_25290(textura, tx, ty, 0.0F, 0.0F, LADO_MINIATURA, LADO_MINIATURA,
                        LADO_MINIATURA, LADO_MINIATURA);
            } else {
                graphics.method_25294(tx, ty, tx + LADO_MINIATURA, ty + LADO_MINIATURA,
                        tema.surfaceContainerHigh);
            }
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int cabecalho = topoDoCabecalho();
        boolean noCabecalho = mouseY >= cabecalho && mouseY < cabecalho + ALTURA_CABECALHO;
        // The Cancel hit span runs from 8 left of the panel to 4 left of it plus the label width
        // plus 8.
        if (noCabecalho && mouseX >= esq - SANGRIA
                && mouseX < esq - SANGRIA / 2 + Fonts.ui().method_1727(CANCELAR) + SANGRIA) {
            fechado = true;
            return true;
        }
        // Any other click outside the panel, including the rest of the header, closes without
        // picking.
        if (mouseX < esq || mouseX >= esq + larg || mouseY < topo || mouseY >= topo + alt) {
            fechado = true;
            return true;
        }
        int colunas = colunas();
        // Uses the same margin as render; a click in the left margin or the top gap gives a
        // negative offset and is ignored but consumed.
        int deslocX = (int) (mouseX - esq - margemDaGrade(colunas));
        int deslocY = (int) (mouseY - topo - VAO);
        if (deslocX < 0 || deslocY < 0) {
            return true;
        }
        // The 4-pixel gap right of and below each thumbnail counts as part of that cell.
        int coluna = deslocX / PASSO;
        if (coluna >= colunas) {
            return true;
        }
        // Rejects rows that render skipped: with alt 100, row 3 needs 4 + 84 + 24 = 112 > 100.
        if (VAO + (deslocY / PASSO) * PASSO + LADO_MINIATURA > alt) {
            return true;
        }
        // With primeiraVisivel 4 and 4 columns, row 1, column 2 gives 4 + 4 + 2 = 10.
        int alvo = primeiraVisivel + (deslocY / PASSO) * colunas + coluna;
        if (alvo < 0 || alvo >= fotos.size()) {
            return true;
        }
        if (aoEscolher != null) {
            aoEscolher.accept(fotos.get(alvo));
        }
        fechado = true;
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX < esq || mouseX >= esq + larg || mouseY < topo || mouseY >= topo + alt) {
            // Scrolls outside the panel return false so other widgets can take them.
            return false;
        }
        // With 10 photos and 4 columns the cap is (9 / 4) * 4 = 8; with no photos it is (-1 /
        // colunas) * colunas = 0, so the offset stays 0.
        int colunas = colunas();
        // Each notch moves one row. Scrolling up stops at 0, and scrolling down stops at the row
        // holding the last photo.
        primeiraVisivel = Math.max(0, Math.min(primeiraVisivel + (scrollY > 0 ? -colunas : colunas),
                ((fotos.size() - 1) / colunas) * colunas));
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 = Escape
        if (keyCode != 256) {
            return false;
        }
        fechado = true;
        return true;
    }

    private int topoDoCabecalho() {
        // Places the header so its bottom is 2 pixels above the panel, clamped at 0: topo 100
        // gives 76.
        int linha = Math.max(0, topo - ALTURA_CABECALHO - 2);
        return linha + ALTURA_CABECALHO > topo ? Math.max(0, topo - ALTURA_CABECALHO) : linha;
    }

    private void desenharCabecalho(class_332 graphics, class_327 fonte) {
        int faixa = topoDoCabecalho();
        int esquerda = esq - SANGRIA;
        int direita = esq + larg + SANGRIA;
        // The strip reaches 8 pixels past the panel on each side, and its last row is drawn in the
        // outline colour.
        graphics.method_25294(esquerda, faixa, direita, faixa + ALTURA_CABECALHO, tema.surfaceContainer);
        graphics.method_25294(esquerda, faixa + ALTURA_CABECALHO - 1, direita, faixa + ALTURA_CABECALHO,
                tema.outline);
        graphics.method_51433(fonte, CANCELAR, esq - SANGRIA / 2, faixa + LINHA_TEXTO_CABECALHO,
                tema.primary, false);
        String titulo = fotos.isEmpty() ? "No photos" : "Choose a photo";
        // The title is centred across the widened strip, not the panel.
        int titX = esquerda + (direita - esquerda - fonte.method_1727(titulo)) / 2;
        graphics.method_51433(fonte, titulo, titX, faixa + LINHA_TEXTO_CABECALHO, 0xFFFFFFFF, false);
    }

    private void centralizar(class_332 graphics, class_327 fonte, String texto, int linhaY) {
        int centro = esq + (larg - fonte.method_1727(texto)) / 2;
        graphics.method_51433(fonte, texto, centro, linhaY, tema.onSurfaceVariant, false);
    }

    private int colunas() {
        // There is always at least one column, even when the panel is narrower than a cell; larg
        // 120 gives (120 - 8) / 28 = 4.
        return Math.max(1, (larg - 2 * VAO) / PASSO);
    }

    private int margemDaGrade(int colunas) {
        // Centres the grid by splitting the leftover width, with the last gap added back: larg 120
        // and 4 columns give (120 - 112 + 4) / 2 = 6.
        return (larg - colunas * PASSO + VAO) / 2;
    }
}
