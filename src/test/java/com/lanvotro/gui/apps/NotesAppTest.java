/*
 * Drives the notes app with taps placed by calling the app's own private geometry methods through
 * Aparelho.chamar, and reads the result back from the client's last device snapshot. The test
 * creates two notes and appends text to one of them. In survival mode it exports that note to a
 * writable book, which needs and consumes a plain book from the inventory. It then deletes the
 * other note and saves a new one while search is open.
 */
package com.lanvotro.gui.apps;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvotro.Jogo;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.notes.NoteEntry;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.AppIds;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.DeviceLayout;
import java.util.List;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class NotesAppTest {

    /**
     * The snapshot can lag behind the server, which is why the assertions on notes poll with
     * Jogo.ate.
     */
    private static List<NoteEntry> notas() {
        return DeviceClient.lastSnapshot().notes().notes();
    }

    /** The notes app's area: x, y, width, height. */
    private static int[] area(CelularScreen tela) {
        DeviceLayout m = Aparelho.medidas(tela);
        int y = m.screenY + 22;
        // The height runs from the top of the content, 22 pixels under screenY, down to the nav
        // bar.
        return new int[] {m.screenX, y, m.screenW, m.navBarY - y};
    }

    private static void tocarCaixa(CelularScreen tela, int[] caixa) {
        Aparelho.tocar(tela, caixa[0] + caixa[2] / 2, caixa[1] + caixa[3] / 2);
    }

    private static void tocarBotao(CelularScreen tela, NotesApp app, String qual) {
        int[] a = area(tela);
        // The trash area takes no height argument, and every other name, in practice "livro",
        // falls through to pill 3, the Book export.
        int[] caixa = switch (qual) {
            case "nova" -> (int[]) Aparelho.chamar(app, "areaBarraNova", a[0], a[1], a[2], a[3]);
            case "salvar" -> (int[]) Aparelho.chamar(app, "areaSalvar", a[0], a[1], a[2], a[3]);
            case "lixeira" -> (int[]) Aparelho.chamar(app, "areaLixeira", a[0], a[1], a[2]);
            default -> (int[]) Aparelho.chamar(app, "areaPilula", a[0], a[1], a[2], a[3], 3);   // Book
        };
        tocarCaixa(tela, caixa);
    }

    /** Taps an editor field where it is drawn, then types into it. */
    private static void escreverEm(CelularScreen tela, NotesApp app, String campo, String texto) {
        EditBox caixa = (EditBox) Aparelho.estado(app, campo);
        Aparelho.tocar(tela, caixa.getX() + 4, caixa.getY() + caixa.getHeight() / 2);
        // Moving to the end makes typing append, so writing ", ovos" into "leite, pao" yields
        // "leite, pao, ovos".
        tela.keyPressed(269, 0, 0);   // End: after what is there
        Aparelho.escrever(tela, texto);
    }

    /** Taps the note's card on the board (unpinned column, as the app stacks it). */
    private static void abrirNota(CelularScreen tela, NotesApp app, String titulo) {
        int[] a = area(tela);
        AppContext ctx = Aparelho.contexto(tela);
        // Cards are stacked 10 pixels apart and start 16 pixels under the top of the content, each
        // sized for width a[2] - 28. For example, a top of 60 and a first card 40 high give a
        // first tap at 96, with the second card starting at 126.
        int y = (int) Aparelho.chamar(app, "topoConteudo", a[1]) + 16;
        for (NoteEntry n : notas()) {
            int altura = (int) Aparelho.chamar(app, "alturaCartao", ctx, n, a[2] - 28);
            if (n.title().equals(titulo)) {
                Aparelho.tocar(tela, a[0] + a[2] / 2, y + altura / 2);
                return;
            }
            // This relies on the snapshot listing the notes in the same order the board draws
            // them.
            y += altura + 10;
        }
        fail("no card " + titulo);
    }

    private static int quantos(Inventory inventario, Item item) {
        // Counts are summed across all stacks, so items split over several slots are still counted
        // together.
        return inventario.items.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    private static NoteEntry nota(String titulo) {
        return notas().stream().filter(n -> n.title().equals(titulo)).findFirst().orElse(null);
    }

    @Test
    void notesAreCreatedEditedDeletedAndExportedToABookThatCostsOne() {
        CelularScreen tela = Aparelho.ligar();
        NotesApp app = Aparelho.abrirApp(tela, AppIds.NOTES, NotesApp.class);
        tocarBotao(tela, app, "nova");
        // A new note that has not been saved yet cannot be exported.
        tocarBotao(tela, app, "livro");
        assertEquals("Save the note first", Aparelho.aviso(tela));
        escreverEm(tela, app, "campoTitulo", "Compras");
        escreverEm(tela, app, "campoCorpo", "leite, pao");
        tocarBotao(tela, app, "salvar");
        tocarBotao(tela, app, "nova");
        escreverEm(tela, app, "campoTitulo", "Ideias");
        escreverEm(tela, app, "campoCorpo", "um jogo de xadrez");
        tocarBotao(tela, app, "salvar");
        assertTrue(Jogo.ate(() -> nota("Compras") != null && nota("Ideias") != null, 40));
        Aparelho.foto("notes");

        abrirNota(tela, app, "Compras");
        escreverEm(tela, app, "campoCorpo", ", ovos");
        tocarBotao(tela, app, "salvar");
        assertTrue(Jogo.ate(() -> "leite, pao, ovos".equals(nota("Compras").body()), 40));

        // In survival mode the export needs a book from the inventory. Creative mode is restored
        // after the export.
        Jogo.digitar("/gamemode survival");
        Inventory inventario = Jogo.servidor().getPlayerList().getPlayers().get(0).getInventory();
        abrirNota(tela, app, "Compras");
        tocarBotao(tela, app, "livro");
        Jogo.ticks(3);
        assertEquals("You need a book to export this note.", Aparelho.aviso(tela));
        assertEquals(0, quantos(inventario, Items.WRITABLE_BOOK));
        Jogo.digitar("/give @s book 2");
        tocarBotao(tela, app, "livro");
        assertTrue(Jogo.ate(() -> quantos(inventario, Items.WRITABLE_BOOK) > 0, 40));
        assertEquals("Book created", Aparelho.aviso(tela));
        // Two books were given and the export consumed one, leaving one plain book.
        assertEquals(1, quantos(inventario, Items.BOOK));
        String pagina = inventario.items.stream().filter(s -> s.is(Items.WRITABLE_BOOK)).findFirst().orElseThrow()
                .get(DataComponents.WRITABLE_BOOK_CONTENT).pages().get(0).raw();
        assertTrue(pagina.contains("leite, pao, ovos"), pagina);
        tocarBotao(tela, app, "salvar");
        Jogo.digitar("/gamemode creative");

        abrirNota(tela, app, "Ideias");
        tocarBotao(tela, app, "lixeira");
        DeviceLayout m = Aparelho.medidas(tela);
        // The delete row's position is fixed relative to the nav bar, on the sheet that the trash
        // tap opens.
        Aparelho.tocar(tela, m.screenX + 40, m.navBarY - 70 + 4 + 7);    // "Delete note" on the sheet
        assertTrue(Jogo.ate(() -> nota("Ideias") == null, 40));
        assertNotNull(nota("Compras"));
        Aparelho.foto("notes-after");

        // The title is tapped at its middle without pressing End, because a new note's title
        // starts empty.
        tocarCaixa(tela, (int[]) Aparelho.chamar(app, "areaLupa", m.screenX, m.screenY + 22, m.screenW));   // search open, then a new note
        tocarBotao(tela, app, "nova");
        EditBox titulo = (EditBox) Aparelho.estado(app, "campoTitulo");
        Aparelho.tocar(tela, titulo.getX() + titulo.getWidth() / 2, titulo.getY() + titulo.getHeight() / 2);
        Aparelho.escrever(tela, "Lista");
        tocarBotao(tela, app, "salvar");
        assertTrue(Jogo.ate(() -> nota("Lista") != null, 40));
    }
}

