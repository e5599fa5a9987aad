/*
 * Drives the Camera and Gallery apps through the phone screen as a player would, and checks most
 * results in the client's latest device snapshot. Each test starts from Aparelho.ligar, opens apps
 * from the launcher, taps at points computed from the apps' private geometry fields and methods,
 * and polls with Jogo.ate until the server's answer reaches the snapshot. The first test shoots a
 * photo, a selfie and a black-and-white shot and inspects their pixels, then checks that a
 * self-timer switched off takes nothing. The second fills the gallery, then tries sharing, editing
 * and deleting one photo and then several.
 */
package com.lanvotro.gui.apps;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvotro.Jogo;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.AppIds;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.Fonts;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class CameraGalleryTest {

    /**
     * Re-reads the snapshot on every call, so a Jogo.ate condition built on it sees each update;
     * the tests treat index 0 as the newest photo.
     */
    private static List<GalleryPhoto> galeria() {
        return DeviceClient.lastSnapshot().gallery().photos();
    }

    /** The photo's pixels as the client gets them: inline PNG, or an img: blob asked of the server. */
    private static BufferedImage imagem(GalleryPhoto foto) throws IOException {
        // The text after the first four characters is either Base64 PNG data or a UUID; only the
        // "PNG:" prefix is tested, so any other prefix is read as an image id.
        String px = foto.pixels();
        if (px.startsWith("PNG:")) return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(px.substring(4))));
        UUID id = UUID.fromString(px.substring(4));
        DeviceClient.requestImage(id);
        // The blob comes back asynchronously; the assertion fails if it has not arrived within 40
        // ticks.
        assertTrue(Jogo.ate(() -> DeviceClient.blob(id) != null, 40));
        return ImageIO.read(new ByteArrayInputStream(DeviceClient.blob(id)));
    }

    /**
     * Unboxes the reflected field, so it must hold an int; a null field throws here.
     */
    private static int campo(Object app, String nome) {
        return (int) Aparelho.estado(app, nome);
    }

    /**
     * Taps the shutter disc at the centre the camera stores in discoCx and discoCy, read at tap
     * time so it follows the current layout.
     */
    private static void disparar(CelularScreen tela, CameraApp camera) {
        Aparelho.tocar(tela, campo(camera, "discoCx"), campo(camera, "discoCy"));
    }

    @Test
    void photoSelfieAndFilterReachTheGalleryWithTheWorldsPixels() throws IOException {
        CelularScreen tela = Aparelho.ligar();
        // Counted before any shot, so every check below is relative to whatever earlier tests left
        // in the gallery.
        int antes = galeria().size();
        CameraApp camera = Aparelho.abrirApp(tela, AppIds.CAMERA, CameraApp.class);
        // The text typed with the camera open is expected back as the photo's caption.
        Aparelho.escrever(tela, "Por do sol");
        disparar(tela, camera);
        assertTrue(Jogo.ate(() -> galeria().size() == antes + 1, 40));
        GalleryPhoto foto = galeria().get(0);
        assertEquals("Photo", foto.title());
        assertEquals("Por do sol", foto.caption());
        BufferedImage px = imagem(foto);
        // One pixel from the middle column, two rows below the top and three above the bottom; in
        // ARGB the low byte is blue and bits 16 to 23 are red.
        int ceu = px.getRGB(px.getWidth() / 2, 2), chao = px.getRGB(px.getWidth() / 2, px.getHeight() - 3);
        assertTrue((ceu & 0xFF) > ((ceu >> 16) & 0xFF), "sky is blue at the top");
        assertNotEquals(ceu, chao, "ground under the sky");
        Aparelho.foto("camera");

        // With the bold font and mode index 1, faixaModo returns an array whose entries 0 and 1
        // are used as the label's left edge and width, so the tap lands in its middle, 4 px below
        // modoY.
        int[] selfie = (int[]) Aparelho.chamar(camera, "faixaModo", Fonts.bold(), 1);
        Aparelho.tocar(tela, selfie[0] + selfie[1] / 2, campo(camera, "modoY") + 4);
        disparar(tela, camera);
        assertTrue(Jogo.ate(() -> galeria().size() == antes + 2, 40));
        assertEquals("Selfie", galeria().get(0).title());

        Aparelho.tocar(tela, campo(camera, "paletaCx"), campo(camera, "paletaCy"));       // the lens row
        // lenteCx(1) gives the x of the lens at index 1, tapped on the palette's row.
        Aparelho.tocar(tela, (int) Aparelho.chamar(camera, "lenteCx", 1), campo(camera, "paletaY"));   // B&W
        disparar(tela, camera);
        assertTrue(Jogo.ate(() -> galeria().size() == antes + 3, 40));
        BufferedImage cinza = imagem(galeria().get(0));
        int p = cinza.getRGB(cinza.getWidth() / 2, 2);
        // Only red and blue of the pixel are compared; equal values are taken as grey.
        assertEquals((p >> 16) & 0xFF, p & 0xFF, "B&W has no colour");
        Aparelho.foto("camera-bw");

        for (int tecla : new int[] {84, 84, 32, 84}) Aparelho.tecla(tela, tecla);   // T T: 10 s, Space counts down, T turns the timer off
        // Jogo.ate waits the full 40 ticks here, and the test passes only if the count never grows
        // in that time.
        assertFalse(Jogo.ate(() -> galeria().size() > antes + 3, 40));            // and no photo is taken
    }

    @Test
    void galleryListsDeletesOneAndManyAndSharesOnlyWithASocialAccount() {
        CelularScreen tela = Aparelho.ligar();
        CameraApp camera = Aparelho.abrirApp(tela, AppIds.CAMERA, CameraApp.class);
        // Counted after the camera is open, before the four shots.
        int antes = galeria().size();
        // The four shots are fired back to back without waiting between them, so the wait below
        // allows 60 ticks.
        for (int i = 0; i < 4; i++) disparar(tela, camera);
        assertTrue(Jogo.ate(() -> galeria().size() == antes + 4, 60));
        GalleryApp app = Aparelho.abrirApp(tela, AppIds.GALLERY, GalleryApp.class);
        List<int[]> cells = Aparelho.celulasDaGaleria(tela, app);
        // celulasDaGaleria keeps only cells holding a photo, so this checks that every gallery
        // photo is laid out in the mosaic.
        assertEquals(antes + 4, cells.size());
        Aparelho.foto("gallery");

        DeviceLayout m = Aparelho.medidas(tela);
        // The content rectangle as the gallery computes it: 22 px below the screen top down to the
        // nav bar, never shorter than 40; these are the arguments its geometry methods take.
        int x = m.screenX, y = m.screenY + 22, w = m.screenW, h = Math.max(40, m.navBarY - y);
        Aparelho.tocarCelula(tela, cells.get(0));
        assertNotNull(Aparelho.estado(app, "abertaId"));
        int[] cartao = (int[]) Aparelho.chamar(app, "caixaCartao", x, y, w, h);
        int acaoW = (int) Aparelho.chamar(app, "acaoW", w);
        // acaoX(x, w, index) gives the left edge of the card's action button at that index; the
        // buttons' row is taken 59 px below the card's top, and index 0 is Post.
        Aparelho.tocar(tela, (int) Aparelho.chamar(app, "acaoX", x, w, 0) + acaoW / 2, cartao[1] + 59);   // Post
        Jogo.ticks(3);
        assertEquals("Create a Social account first.", Aparelho.aviso(tela));
        // Saved so that the edit sequence below can be checked to leave the same photo open.
        Object aberta = Aparelho.estado(app, "abertaId");
        int[] folha = (int[]) Aparelho.chamar(app, "caixaFolha", x, y, w, h);
        Aparelho.tocar(tela, (int) Aparelho.chamar(app, "acaoX", x, w, 2) + acaoW / 2, cartao[1] + 59);   // Edit, a tap on the sheet, then the Delete key
        Aparelho.tocar(tela, folha[0] + 20, folha[1] + 20);
        Aparelho.tecla(tela, 261);
        // The Delete key pressed while editing must not delete the open photo.
        assertEquals(aberta, Aparelho.estado(app, "abertaId"));
        Aparelho.tecla(tela, 256);
        // Taken before deleting, because afterwards index 0 holds a different photo.
        UUID primeira = galeria().get(0).id();
        Aparelho.tocar(tela, (int) Aparelho.chamar(app, "acaoX", x, w, 3) + acaoW / 2, cartao[1] + 59);   // Delete
        assertTrue(Jogo.ate(() -> galeria().size() == antes + 3, 40));
        assertTrue(galeria().stream().noneMatch(f -> f.id().equals(primeira)));
        // Lets the delete animation finish before the selection boxes are measured.
        Aparelho.tempoReal(10);

        int[] escolher = (int[]) Aparelho.chamar(app, "caixaEscolher", x, y, w);
        int[] barra = (int[]) Aparelho.chamar(app, "caixaBarra", x, y, w, h);
        // A tap 14 px into the select box switches the gallery to picking photos.
        Aparelho.tocar(tela, escolher[0] + 14, escolher[1] + 14);
        Aparelho.tocar(tela, barra[0] + barra[2] / 2, barra[1] + barra[3] / 2);   // Delete with nothing picked
        Jogo.ticks(3);
        // The bar's Delete with no photo picked must leave the count unchanged.
        assertEquals(antes + 3, galeria().size());
        Aparelho.tocar(tela, escolher[0] + 14, escolher[1] + 14);
        // Cells are measured again because one photo is gone and the mosaic has moved.
        cells = Aparelho.celulasDaGaleria(tela, app);
        Aparelho.tocarCelula(tela, cells.get(0));
        Aparelho.tocarCelula(tela, cells.get(1));
        Aparelho.tocar(tela, barra[0] + barra[2] / 2, barra[1] + barra[3] / 2);
        // Picking two cells and tapping the bar deletes both in one action and reports the count
        // in the toast.
        assertEquals("2 photos deleted", Aparelho.aviso(tela));
        assertTrue(Jogo.ate(() -> galeria().size() == antes + 1, 40));
        Aparelho.foto("gallery-after");
    }
}
