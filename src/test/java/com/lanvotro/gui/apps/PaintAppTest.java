package com.lanvotro.gui.apps;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvotro.Jogo;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.paint.PaintCanvas;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.AppIds;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.apps.paint.LayerStack;
import com.lanvotro.store.DeviceStore;
import com.lanvotro.store.ImageVault;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.MapColor;
import org.junit.jupiter.api.Test;

class PaintAppTest {

    /**
     * The modifier bits match GLFW's (Shift 1, Ctrl 2). INK is the brush colour that every check
     * compares against.
     */
    private static final int SHIFT = 1, CTRL = 2, INK = 0xFF202830;

    @Test
    void drawsWithEachBrushOnLayersThenSavesExportsSharesAndMakesAMap() throws Exception {
        CelularScreen tela = Aparelho.ligar();
        PaintApp paint = Aparelho.abrirApp(tela, AppIds.PAINT, PaintApp.class);
        Jogo.ticks(2);
        // Each brush draws on its own row: 5, 14, 23, 32, 41 and 50, across columns 4 to 40.
        for (int k = 0; k < 6; k++) {               // Shift+1..6: pencil, airbrush, marker, calligraphy, dither, pixel
            tela.keyPressed(49 + k, 0, SHIFT);
            tela.keyPressed(51, 0, 0);              // 3: size 4
            traco(tela, paint, 5 + 9 * k, 4, 40);
        }
        tela.keyPressed(69, 0, 0);                  // E: eraser
        // The eraser cuts columns 20 to 30 out of the pencil row, which later shows as white at
        // (25, 5).
        traco(tela, paint, 5, 20, 30);
        tela.keyPressed(78, 0, CTRL);               // Ctrl+N: a new layer on top
        tela.keyPressed(66, 0, 0);                  // B: back to the brush
        traco(tela, paint, 60, 0, 63);
        LayerStack camadas = (LayerStack) Aparelho.estado(paint, "camadas");
        // There are three layers: the white base, the first drawing layer and the new top one.
        assertEquals(3, camadas.size());
        // A composite index is row * 64 + column, so 60 * 64 + 32 is the middle of the row drawn
        // on the new layer.
        assertEquals(INK, camadas.composite()[60 * 64 + 32]);
        tela.keyPressed(90, 0, CTRL);               // Ctrl+Z
        assertEquals(LayerStack.CANVAS_BG_ARGB, camadas.composite()[60 * 64 + 32]);
        tela.keyPressed(90, 0, CTRL | SHIFT);       // Ctrl+Shift+Z
        assertEquals(INK, camadas.composite()[60 * 64 + 32]);
        tela.keyPressed(76, 0, 0);                  // L: the layers sheet; the top layer's mode to Multiply
        Jogo.ticks(2);
        Object geo = Aparelho.chamar(paint, "geo", Aparelho.contexto(tela));
        int sy = (int) Aparelho.chamar(paint, "sheetTopFinal", geo);
        int[] modo = (int[]) Aparelho.chamar(paint, "blendRect", geo, sy), olho = (int[]) Aparelho.chamar(paint, "eyeRect", geo, sy);
        Aparelho.tocar(tela, modo[0] + 10, modo[1] + 9);
        tela.keyPressed(44, 0, 0);                  // ",": down to the white base, then hide it
        tela.keyPressed(44, 0, 0);
        Aparelho.tocar(tela, olho[0] + 12, olho[1] + 12);
        assertEquals(INK, camadas.composite()[60 * 64 + 32]);      // Multiply over nothing keeps its colour
        // The base is shown again so the saved PNG has white where the eraser went.
        Aparelho.tocar(tela, olho[0] + 12, olho[1] + 12);
        tela.keyPressed(76, 0, 0);

        tela.keyPressed(83, 0, CTRL);               // Ctrl+S: saved on the server as a PNG in the image vault
        Jogo.ticks(3);
        ServerPlayer jogador = Jogo.servidor().getPlayerList().getPlayers().get(0);
        DeviceStore loja = DeviceStore.get(Jogo.servidor());
        // The current canvas holds a reference into the image vault, not the pixels themselves.
        String ref = loja.midia().telaAtual(jogador.getUUID()).map(PaintCanvas::pixels).orElseThrow();
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(loja.cofre().ler(ImageVault.idDe(ref)).orElseThrow()));
        assertEquals(INK, png.getRGB(10, 5));                       // pencil
        assertEquals(0xFFFFFFFF, png.getRGB(25, 5));                // erased down to the white base
        // Row 41 is the dither brush, so neighbouring pixels differ.
        assertNotEquals(png.getRGB(10, 41), png.getRGB(11, 41));    // dither
        assertEquals(INK, png.getRGB(32, 50));                      // pixel brush, one cell
        // Two rows under the pixel brush the canvas stays white, even at size 4.
        assertEquals(0xFFFFFFFF, png.getRGB(32, 52));

        mais(tela, paint, 1);                       // Save to Gallery
        assertTrue(Jogo.ate(() -> DeviceClient.lastSnapshot().gallery().total() == 1, 20));
        mais(tela, paint, 3);                       // Send in Messages, with no chat open
        assertEquals("Open a chat in Messages first", Aparelho.aviso(tela));
        mais(tela, paint, 2);                       // Post to Social, with no account yet
        assertEquals("Create a Social account first.", Aparelho.aviso(tela));
        criarContaSocial(tela);
        // Making the account switched to Social, so Paint is opened again before posting.
        paint = Aparelho.abrirApp(tela, AppIds.PAINT, PaintApp.class);
        mais(tela, paint, 2);
        assertTrue(Jogo.ate(() -> DeviceClient.lastSnapshot().redeSocial().feed().stream()
                .anyMatch(p -> p.text().equals("Made in Paint")), 20));

        mais(tela, paint, 4);                       // Make a map
        Aparelho.foto("paint");
        ItemStack mapa = jogador.getInventory().items.stream().filter(i -> i.is(Items.FILLED_MAP)).findFirst().orElseThrow();
        // The map is 128 wide and each canvas cell becomes a 2x2 block, so canvas (10, 5) maps to
        // 10 * 128 + 20 and canvas (25, 5) to 10 * 128 + 50.
        byte[] cores = Jogo.servidor().overworld().getMapData(mapa.get(DataComponents.MAP_ID)).colors;
        assertTrue(brilho(cores[10 * 128 + 20]) < 100);             // the pencil line, canvas (10, 5) as a 2x2 block
        assertTrue(brilho(cores[10 * 128 + 50]) > 200);             // the erased gap
    }

    private static int brilho(byte cor) {
        // The byte is signed, so it is masked to the packed id range 0 to 255.
        int rgb = MapColor.getColorFromPackedId(cor & 0xFF);
        // This is the average of the three channels, from 0 for black to 255 for white.
        return ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) / 3;
    }

    /** A press on canvas cell (c0, row), a drag cell by cell to c1, then the release. */
    private static void traco(CelularScreen tela, PaintApp paint, int row, int c0, int c1) {
        int[] r = paint.canvasRect();
        // One canvas cell in screen pixels is the canvas width over 64, times the phone scale;
        // adding 0.5 of a cell aims at the cell's centre.
        double s = tela.phoneScale(), celula = r[2] / 64.0 * s;
        double y = tela.phoneScreenOffsetY() + r[1] * s + (row + 0.5) * celula;
        double x = tela.phoneScreenOffsetX() + r[0] * s + (c0 + 0.5) * celula;
        tela.mouseClicked(x, y, 0);
        // Every drag advances exactly one cell, so x ends on c1 and the release happens there.
        for (int c = c0 + 1; c <= c1; c++, x += celula) tela.mouseDragged(x + celula, y, 0, celula, 0);
        tela.mouseReleased(x, y, 0);
        Jogo.ticks(1);
    }

    /** M opens the More sheet; then a tap on its row {@code i}. */
    private static void mais(CelularScreen tela, PaintApp paint, int i) {
        tela.keyPressed(77, 0, 0);
        Jogo.ticks(2);
        AppContext ctx = Aparelho.contexto(tela);
        int topo = (int) Aparelho.chamar(paint, "sheetTopFinal", Aparelho.chamar(paint, "geo", ctx));
        // The +15 lands inside the row rather than on its top edge.
        Aparelho.tocar(tela, ctx.layout().screenX + 30, (int) Aparelho.chamar(paint, "moreRowY", topo, i) + 15);
        Jogo.ticks(3);
    }

    /** The Social app's join form: tap the handle field, type, tap the button. */
    private static void criarContaSocial(CelularScreen tela) {
        SocialApp social = Aparelho.abrirApp(tela, AppIds.SOCIAL, SocialApp.class);
        int[] f = (int[]) Aparelho.chamar(social, "frame", Aparelho.contexto(tela));
        Aparelho.tocar(tela, f[0] + f[2] / 2, (int) Aparelho.chamar(social, "joinNameY", f[1]) + 18);
        Aparelho.escrever(tela, "painter");
        Aparelho.tocar(tela, f[0] + f[2] / 2, (int) Aparelho.chamar(social, "joinCtaY", f[1], f[3]) + 18);
        assertTrue(Jogo.ate(() -> DeviceClient.lastSnapshot().redeSocial().hasAccount(), 20));
    }
}
