/*
 * Shows a modal grid of photo thumbnails under a header bar, lets the pointer pick one or dismiss,
 * and scrolls the grid a row at a time. render and mouseClicked derive the same layout from
 * colunas(), margemDaGrade() and primeiraVisivel, so a click maps back onto the thumbnail drawn
 * under it. Picking, Cancel, a click outside the panel and Escape all set the closed flag, which
 * is read only through isClosed().
 */
package com.lanvotro.gui.widgets;

import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.gui.DeviceTheme;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.ImageCache;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

/**
 * A modal photo picker: a header bar with Cancel and a title above a panel of
 * 24x24 thumbnails, drawn over an opaque backdrop. Thumbnails come from the
 * given {@link ImageCache}. Picking a photo hands it to the callback and
 * closes the picker.
 */
public class PhotoPicker {

    private static final int LADO_MINIATURA = 24;
    private static final int VAO = 4;
    /**
     * Grid pitch: each thumbnail plus the gap after it, so column or row n starts n * 28px after
     * the first.
     */
    private static final int PASSO = LADO_MINIATURA + VAO;
    private static final int ALTURA_CABECALHO = 22;
    private static final int SANGRIA = 8;
    private static final int LINHA_TEXTO_CABECALHO = 7;

    private static final String CANCELAR = "Cancel";

    private final int esq;
    private final int topo;
    private final int larg;
    private final int alt;
    private final List<GalleryPhoto> fotos;
    private final Consumer<GalleryPhoto> aoEscolher;
    private final DeviceTheme tema;
    private final ImageCache cofre;

    /**
     * Index of the photo drawn in the top-left cell. It starts at 0, and scrolling keeps it a
     * multiple of the column count so that rows stay aligned.
     */
    private int primeiraVisivel;
    private boolean fechado;

    public PhotoPicker(int x, int y, int w, int h, List<GalleryPhoto> photos,
                       Consumer<GalleryPhoto> onPick, DeviceTheme tema,
                       ImageCache imageCache) {
        this.esq = x;
        this.topo = y;
        this.larg = w;
        this.alt = h;
        this.fotos = photos;
        this.aoEscolher = onPick;
        this.tema = tema;
        this.cofre = imageCache;
    }

    public boolean isClosed() {
        return fechado;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Font fonte = Fonts.ui();
        // Opaque black over the whole screen area comes first, so nothing behind the picker shows
        // through.
        g.fill(0, 0, 4096, 4096, 0xFF000000);
        desenharCabecalho(g, fonte);
        g.fill(esq, topo, esq + larg, topo + alt, tema.surfaceContainer);
        g.renderOutline(esq, topo, larg, alt, tema.outline);

        if (fotos.isEmpty()) {
            String a = "Snap one in the Camera app first";
            String b = "or draw in Paint to pick it here.";
            centralizar(g, fonte, a, topo + alt / 2 - 8);
            centralizar(g, fonte, b, topo + alt / 2 + 4);
        }

        int colunas = colunas();
        int margem = margemDaGrade(colunas);
        for (int i = primeiraVisivel; i < fotos.size(); i++) {
            int ordem = i - primeiraVisivel;
            int tx = esq + margem + (ordem % colunas) * PASSO;
            int ty = topo + VAO + (ordem / colunas) * PASSO;
            // Stops at the first thumbnail whose bottom would pass the panel's bottom edge; later
            // photos are reached by scrolling.
            if (ty + LADO_MINIATURA > topo + alt) {
                break;
            }
            GalleryPhoto foto = fotos.get(i);
            ResourceLocation textura = cofre.getOrCreate(foto.id(), foto.pixels());
            // When the cache gives no texture, a plain surfaceContainerHigh square fills the cell
            // instead.
            if (textura != null) {
                g.blit(textura, tx, ty, 0, 0,
                        LADO_MINIATURA, LADO_MINIATURA,
                        LADO_MINIATURA, LADO_MINIATURA);
            } else {
                g.fill(tx, ty, tx + LADO_MINIATURA, ty + LADO_MINIATURA,
                        tema.surfaceContainerHigh);
            }
        }
    }

    /**
     * True: a modal is eating every click. The header's Cancel and the
     * backdrop dismiss; inside the panel, a tap on a photo picks it and
     * dismisses.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        // The Cancel hit range runs from esq - 8 to esq + 4 + labelWidth. With a 30px label that
        // is esq - 8 up to esq + 34, so it reaches 4px left and 8px right of the label drawn at
        // esq - 4.
        int cabecalho = topoDoCabecalho();
        boolean noCabecalho = my >= cabecalho && my < cabecalho + ALTURA_CABECALHO;
        // Generous hit area around the Cancel label.
        if (noCabecalho && mx >= esq - SANGRIA
                && mx < esq - SANGRIA + VAO + Fonts.ui().width(CANCELAR) + SANGRIA) {
            fechado = true;
            return true;
        }
        if (mx < esq || mx >= esq + larg || my < topo || my >= topo + alt) {
            fechado = true;
            return true;
        }
        int colunas = colunas();
        // Offsets are measured from the first thumbnail's top-left corner. A click in the 4px gap
        // after a thumbnail still maps to that thumbnail, because dividing by PASSO covers the
        // tile plus its gap.
        int deslocX = (int) (mx - esq - margemDaGrade(colunas));
        int deslocY = (int) (my - topo - VAO);
        if (deslocX >= 0 && deslocY >= 0) {
            int coluna = deslocX / PASSO;
            if (coluna >= colunas) {
                return true;
            }
            // Rows cut off at the bottom in render are consumed but pick nothing.
            int linha = deslocY / PASSO;
            // Same fit test that render uses: with alt 100, row 2 ends at 4 + 56 + 24 = 84 and can
            // be picked, while row 3 would end at 112 and cannot.
            if (VAO + linha * PASSO + LADO_MINIATURA > alt) {
                return true;
            }
            int alvo = primeiraVisivel + linha * colunas + coluna;
            if (alvo >= 0 && alvo < fotos.size()) {
                if (aoEscolher != null) {
                    aoEscolher.accept(fotos.get(alvo));
                }
                // Closing happens even with no callback set, but only when the cell holds a photo;
                // an empty cell past the last photo is consumed and ignored.
                fechado = true;
            }
        }
        return true;
    }

    public boolean mouseScrolled(double mx, double my, double deltaX, double deltaY) {
        if (mx < esq || mx >= esq + larg || my < topo || my >= topo + alt) {
            return false;
        }
        // Positive deltaY moves back a row. With 10 photos in 4 columns, primeiraVisivel is capped
        // at (9 / 4) * 4 = 8. With no photos the cap works out to 0 or below, and the outer max
        // keeps it at 0.
        int colunas = colunas();
        // Scrolls by one full row; scrolling up stops at 0, and scrolling down stops at the row
        // holding the last photo.
        primeiraVisivel = Math.max(0, Math.min(
                primeiraVisivel + (deltaY > 0 ? -colunas : colunas),
                ((fotos.size() - 1) / colunas) * colunas));
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            fechado = true;
            return true;
        }
        return false;
    }

    /** Top edge of the header bar above the panel, clamped to the screen top. */
    private int topoDoCabecalho() {
        // With the panel at topo 30, the 22px header starts at 6 and ends at 28, 2px above the
        // panel.
        int y = Math.max(0, topo - 24);
        return y + ALTURA_CABECALHO > topo ? Math.max(0, topo - ALTURA_CABECALHO) : y;
    }

    private void desenharCabecalho(GuiGraphics g, Font fonte) {
        int y = topoDoCabecalho();
        int x0 = esq - SANGRIA;
        int x1 = esq + larg + SANGRIA;
        g.fill(x0, y, x1, y + ALTURA_CABECALHO, tema.surfaceContainer);
        g.fill(x0, y + ALTURA_CABECALHO - 1, x1, y + ALTURA_CABECALHO, tema.outline);
        g.drawString(fonte, CANCELAR, esq - VAO, y + LINHA_TEXTO_CABECALHO,
                tema.primary, false);
        String titulo = fotos.isEmpty() ? "No photos" : "Choose a photo";
        int tx = x0 + ((x1 - x0) - fonte.width(titulo)) / 2;
        g.drawString(fonte, titulo, tx, y + LINHA_TEXTO_CABECALHO, 0xFFFFFFFF, false);
    }

    private void centralizar(GuiGraphics g, Font fonte, String texto, int ty) {
        g.drawString(fonte, texto, esq + (larg - fonte.width(texto)) / 2,
                ty, tema.onSurfaceVariant, false);
    }

    private int colunas() {
        // Counts the columns that fit after a 4px gap on each side, with a minimum of one: larg
        // 120 gives (120 - 8) / 28 = 4.
        return Math.max(1, (larg - VAO * 2) / PASSO);
    }

    private int margemDaGrade(int colunas) {
        // Centers the grid, whose width leaves out the trailing gap: with larg 120 and 4 columns
        // the grid is 4 * 28 - 4 = 108 wide, and the margin is (120 - 108) / 2 = 6.
        return (larg - (colunas * PASSO - VAO)) / 2;
    }
}
