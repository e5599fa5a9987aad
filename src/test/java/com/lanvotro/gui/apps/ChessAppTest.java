/*
 * Plays the Chess app through taps: a full game against a bot added with the /phone bot command,
 * and the daily puzzle. Game state is read from the snapshot's chess games list or through the
 * app's own partidaCorrente, and the server's and the bot's replies are awaited with Jogo.ate.
 * Board taps go through casa, which turns a square name into a pixel centre from the app's private
 * board origin, square size and orientation; lance builds a move out of two such taps plus, for a
 * promotion, a tap on the piece sheet.
 */
package com.lanvotro.gui.apps;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvotro.Jogo;
import com.lanvotro.client.ClientPrefs;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.games.chess.ChessGameView;
import com.lanvotro.data.games.chess.ChessPuzzles;
import com.lanvotro.data.games.chess.ChessRules;
import com.lanvotro.gui.AppIds;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.DeviceLayout;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.Test;

class ChessAppTest {

    @Test
    void aGameWithTheBotThroughMovesDrawOfferResignationAndRematch() {
        CelularScreen tela = Aparelho.ligar();
        Jogo.digitar("/phone bot Rook");                    // a bot in the contacts
        ChessApp app = Aparelho.abrirApp(tela, AppIds.CHESS, ChessApp.class);
        DeviceLayout m = Aparelho.medidas(tela);
        // The bottom button row sits 26 px above the nav bar, two buttons with 12 px side margins
        // and an 8 px gap; with w = 360, botW = 164, so the first centre is x + 94 and the second
        // x + 266.
        int x = m.screenX, y = m.screenY + 22, w = m.screenW, botoesY = m.navBarY - 26, botW = (w - 32) / 2;
        Aparelho.tocar(tela, x + w - 90, y + 142);           // hub: "Challenge"
        Aparelho.tocar(tela, x + w / 2, y + 122);            // the first contact, no clock
        assertEquals("Challenge sent!", Aparelho.aviso(tela));
        // Up to 400 ticks, as the bot takes its time to accept.
        assertTrue(Jogo.ate(() -> !partidas().isEmpty() && partidas().get(0).emAndamento(), 400));   // the bot accepts
        Aparelho.tocar(tela, x + w / 2, y + 286);            // IN PROGRESS: the game
        ChessGameView jogo = partidas().get(0);
        assertEquals("Rook", jogo.adversarioNome());
        assertTrue(Jogo.ate(() -> partidas().get(0).minhaVez(), 400));   // as black, the bot opens
        // The player's colour is only known once the game starts, so the pawn and its targets are
        // picked from souBrancas.
        String peao = jogo.souBrancas() ? "e2" : "e7";
        casa(tela, app, peao);
        casa(tela, app, jogo.souBrancas() ? "e5" : "e4");    // three squares: not a legal move
        Jogo.ticks(3);
        // Counted after the refused move, so only the next legal move and the bot's reply are
        // counted.
        int antes = partidas().get(0).lances().size();
        // After an illegal target the selection is cleared, which the app marks with -1.
        assertEquals(-1, Aparelho.estado(app, "selecionada"));
        casa(tela, app, peao);
        casa(tela, app, jogo.souBrancas() ? "e4" : "e5");
        assertTrue(Jogo.ate(() -> partidas().get(0).lances().size() == antes + 2, 400));   // mine, then the bot's
        // The moves list holds target square names, and the entry at index antes is the player's
        // own move.
        assertEquals(jogo.souBrancas() ? "e4" : "e5", partidas().get(0).lances().get(antes));

        Aparelho.tocar(tela, x + 12 + botW / 2, botoesY + 11);          // "Offer draw"
        assertTrue(Jogo.ate(() -> partidas().get(0).empateOferecidoPorMim(), 20));
        Aparelho.tocar(tela, x + 20 + botW + botW / 2, botoesY + 11);   // "Resign", then the sheet's "Resign game"
        // The sheet's confirm button, 40 px in from the left and 62 px above the nav bar.
        Aparelho.tocar(tela, x + 40, m.navBarY - 62);
        assertTrue(Jogo.ate(() -> partidas().get(0).acabou(), 20));
        assertEquals("Resignation", partidas().get(0).motivo());
        // -1 is the resigning player's score.
        assertEquals(-1, partidas().get(0).meuPlacar());
        Aparelho.foto("chess-resigned");
        Aparelho.tocar(tela, x + w / 2, botoesY - 15);                  // "Review game": the first position

        Aparelho.tocar(tela, x + 12 + botW / 2, botoesY + 11);          // "Rematch": colours swap
        assertEquals("Rematch offered!", Aparelho.aviso(tela));
        assertTrue(Jogo.ate(() -> partidas().stream().anyMatch(ChessGameView::emAndamento), 400));
        // jogo still holds the view from before the rematch, so its colour is the old one and the
        // new game must have the opposite.
        assertEquals(!jogo.souBrancas(), partidas().stream().filter(ChessGameView::emAndamento).findFirst().orElseThrow().souBrancas());
        Aparelho.tocar(tela, x + 90, y + 142);               // hub: "Play" against the phone leaves the old review
        // -1 means no position is under review.
        assertEquals(-1, Aparelho.estado(app, "revisaoPly"));
    }

    @Test
    void theDailyChallengeResetsAWrongTryAndIsSolvedByTheMate() {
        CelularScreen tela = Aparelho.ligar();
        ChessApp app = Aparelho.abrirApp(tela, AppIds.CHESS, ChessApp.class);
        DeviceLayout m = Aparelho.medidas(tela);
        Aparelho.tocar(tela, m.screenX + m.screenW / 2, m.screenY + 22 + 203);   // the Daily Challenge card
        // The puzzle is picked by the current epoch day, the same key ClientPrefs must record once
        // it is solved.
        ChessPuzzles.Puzzle puzzle = ChessPuzzles.doDia(LocalDate.now().toEpochDay());
        ChessRules.Lance mate = ChessPuzzles.solucao(puzzle);
        // The wrong move is the first legal move that does not give mate; orElseThrow fails the
        // test if every legal move mates.
        ChessRules.Lance errado = ChessRules.legais(ChessPuzzles.posicao(puzzle)).stream()
                .filter(l -> !ChessPuzzles.ehMate(ChessRules.aplicar(ChessPuzzles.posicao(puzzle), l))).findFirst().orElseThrow();
        lance(tela, app, errado);
        // The wrong move is recorded first, then the position is reset, hence the wait for an
        // empty list.
        assertEquals(1, atual(app).lances().size());
        assertTrue(Jogo.ate(() -> atual(app).lances().isEmpty(), 400));        // the position comes back
        lance(tela, app, mate);
        assertTrue(atual(app).acabou());
        assertEquals("Challenge solved!", atual(app).motivo());
        assertEquals(LocalDate.now().toEpochDay(), ClientPrefs.chessPuzzleDay());
        Aparelho.foto("chess-puzzle");
        tela.keyPressed(256, 0, 0);                          // Esc: back to the hub
    }

    private static List<ChessGameView> partidas() {
        return DeviceClient.lastSnapshot().xadrez().partidas();
    }

    /**
     * The game the app is showing, found by the app itself from the snapshot's chess state.
     */
    private static ChessGameView atual(ChessApp app) {
        return (ChessGameView) Aparelho.chamar(app, "partidaCorrente", DeviceClient.lastSnapshot().xadrez());
    }

    /** Taps the from and to squares; a promotion takes the piece from the sheet once it has slid in. */
    private static void lance(CelularScreen tela, ChessApp app, ChessRules.Lance lance) {
        casa(tela, app, ChessRules.casaTexto(lance.de()));
        casa(tela, app, ChessRules.casaTexto(lance.para()));
        // The null character marks a move without promotion.
        if (lance.promocao() == '\0') return;
        Aparelho.tempoReal(8);                               // the sheet slides in
        DeviceLayout m = Aparelho.medidas(tela);
        // The piece's index in PROMOCOES picks its slot on a sheet 184 px wide, centred, with 46
        // px slots; index 0 is tapped at (screenW - 184) / 2 + 23 from the screen's left edge.
        int i = new String(ChessRules.PROMOCOES).indexOf(lance.promocao());
        Aparelho.tocar(tela, m.screenX + (m.screenW - 184) / 2 + i * 46 + 23, m.navBarY - 96 + 57);
    }

    /** A tap on the board square named like "e2", as the board is drawn (either side at the bottom). */
    private static void casa(CelularScreen tela, ChessApp app, String nome) {
        ChessGameView jogo = atual(app);
        int i = ChessRules.casaDeTexto(nome);
        // When black is drawn at the bottom the board is mirrored, so square index i is drawn at
        // 63 - i.
        if (!(boolean) Aparelho.chamar(app, "brancasEmbaixo", jogo, jogo.tabuleiro())) i = 63 - i;
        int lado = (int) Aparelho.estado(app, "casaPx");
        // Column is i & 7 and row i >> 3, each lado pixels wide: index 12 lands at column 4, row
        // 1, tapped at its centre.
        Aparelho.tocar(tela, (int) Aparelho.estado(app, "tabX") + (i & 7) * lado + lado / 2,
                (int) Aparelho.estado(app, "tabY") + (i >> 3) * lado + lado / 2);
    }
}
