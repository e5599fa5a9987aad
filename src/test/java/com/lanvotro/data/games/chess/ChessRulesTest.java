/*
 * Exercises ChessRules and ChessBot on positions built from the start or from board strings. It
 * covers move generation, pins, castling, en passant, promotion with its SAN, encode and decode
 * round trips, game-end detection, rewriting of old SAN letters, and the bot's choices. The jogar
 * helper plays coordinate moves and fails the test on the first illegal one.
 */
package com.lanvotro.data.games.chess;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvotro.data.games.chess.ChessRules.Fim;
import com.lanvotro.data.games.chess.ChessRules.Lance;
import com.lanvotro.data.games.chess.ChessRules.Posicao;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ChessRulesTest {

    /**
     * The parsed text supplies only the squares and the promotion piece. The move actually applied
     * is the legal one that procurar returns.
     */
    private static Posicao jogar(Posicao p, String... lances) {
        for (String texto : lances) {
            Lance l = Lance.deTexto(texto);
            Lance legal = ChessRules.procurar(p, l.de(), l.para(), l.promocao());
            assertNotNull(legal, "illegal: " + texto);
            p = ChessRules.aplicar(p, legal);
        }
        return p;
    }

    /** Board from rows written top (rank 8) to bottom (rank 1). */
    private static String tab(String... linhas) {
        // The rows join into one 64-character string, from a8 first to h1 last, with '.' marking
        // an empty square in these tests.
        return String.join("", linhas);
    }

    @Test
    void openingMovesEncodingAndPins() {
        Posicao inicio = ChessRules.inicial();
        // The opening position has 20 legal moves: 16 pawn moves and 4 knight moves. The a2 pawn
        // reaches only a3 and a4, and e2 to e5 is not legal, so procurar gives null.
        assertEquals(20, ChessRules.legais(inicio).size());
        assertEquals(List.of("a3", "a4"), ChessRules.legaisDe(inicio, ChessRules.casaDeTexto("a2"))
                .stream().map(l -> ChessRules.casaTexto(l.para())).toList());
        assertNull(ChessRules.procurar(inicio, ChessRules.casaDeTexto("e2"), ChessRules.casaDeTexto("e5"), '\0'));

        // After e2e4 the en passant square is e3, the square the pawn skipped, and it is black's
        // turn.
        Posicao p = jogar(inicio, "e2e4");
        assertEquals(ChessRules.casaDeTexto("e3"), p.enPassant());
        assertFalse(p.vezDasBrancas());
        assertEquals(p, ChessRules.decodificar(ChessRules.codificar(p)));
        // An unreadable string decodes to the initial position.
        assertEquals(inicio, ChessRules.decodificar("garbage"));

        // A pinned knight may not move: white Ne2 pinned by the black rook on e8.
        Posicao cravado = new Posicao(tab("....r..k", "........", "........", "........",
                "........", "........", "....N...", "....K..."), true, "", -1, 0, 1);
        assertTrue(ChessRules.legaisDe(cravado, ChessRules.casaDeTexto("e2")).isEmpty());
    }

    @Test
    void castlingEnPassantAndPromotion() {
        // After e4 e5 Nf3 Nc6 Bc4 Nf6, f1 and g1 are empty, so e1 to g1 is the king-side castle.
        // The rook lands on f1, and white loses both its rights, leaving "kq".
        Posicao p = jogar(ChessRules.inicial(), "e2e4", "e7e5", "g1f3", "b8c6", "f1c4", "g8f6");
        Lance roque = ChessRules.procurar(p, ChessRules.casaDeTexto("e1"), ChessRules.casaDeTexto("g1"), '\0');
        assertEquals("O-O", ChessRules.san(p, roque));
        Posicao depois = ChessRules.aplicar(p, roque);
        assertEquals('R', depois.em(ChessRules.casaDeTexto("f1")));
        assertEquals("kq", depois.roques());

        // Castling out of check is refused.
        Posicao emXeque = new Posicao(tab("....r..k", "........", "........", "........",
                "........", "........", "........", "R...K..R"), true, "KQ", -1, 0, 1);
        assertTrue(ChessRules.legaisDe(emXeque, ChessRules.casaDeTexto("e1")).stream()
                .noneMatch(l -> Math.abs((l.para() & 7) - 4) == 2));

        // After e4 a6 e5 d5, the pawn on e5 may take on d6 en passant, and the captured pawn is
        // removed from d5, not d6.
        Posicao ep = jogar(ChessRules.inicial(), "e2e4", "a7a6", "e4e5", "d7d5");
        Lance captura = ChessRules.procurar(ep, ChessRules.casaDeTexto("e5"), ChessRules.casaDeTexto("d6"), '\0');
        assertEquals("exd6", ChessRules.san(ep, captura));
        assertEquals(ChessRules.VAZIA, ChessRules.aplicar(ep, captura).em(ChessRules.casaDeTexto("d5")));

        // The pawn on g7 has four moves to the free g8, one per promotion piece. A queen there
        // checks the king on a8 along the empty rank, hence the "+".
        Posicao promo = new Posicao(tab("k.......", "......P.", "........", "........",
                "........", "........", "........", "K......."), true, "", -1, 0, 40);
        assertEquals(4, ChessRules.legaisDe(promo, ChessRules.casaDeTexto("g7")).size());
        Lance dama = ChessRules.procurar(promo, ChessRules.casaDeTexto("g7"), ChessRules.casaDeTexto("g8"), 'Q');
        assertEquals("g8=Q+", ChessRules.san(promo, dama));
        assertEquals('Q', ChessRules.aplicar(promo, dama).em(ChessRules.casaDeTexto("g8")));
    }

    @Test
    void endsOfTheGame() {
        // f3 e5 g4 Qh4 is checkmate. In the other cases, a repetition count of 3 ends even the
        // starting position, and a fifth argument of 100 ends the game under the fifty-move rule
        // only when the last flag is true.
        Posicao mate = jogar(ChessRules.inicial(), "f2f3", "e7e5", "g2g4", "d8h4");
        assertEquals(Fim.XEQUE_MATE, ChessRules.avaliar(mate, 1, true));
        // The black king on a8, with black to move, has no legal move and is not in check, so this
        // is stalemate.
        Posicao afogado = new Posicao(tab("k.......", "..Q.....", ".K......", "........",
                "........", "........", "........", "........"), false, "", -1, 0, 50);
        assertEquals(Fim.AFOGAMENTO, ChessRules.avaliar(afogado, 1, true));
        assertEquals(Fim.REPETICAO, ChessRules.avaliar(ChessRules.inicial(), 3, true));
        Posicao cinquenta = new Posicao(ChessRules.inicial().tabuleiro(), true, "KQkq", -1, 100, 60);
        assertEquals(Fim.CINQUENTA_LANCES, ChessRules.avaliar(cinquenta, 1, true));
        assertEquals(Fim.EM_JOGO, ChessRules.avaliar(cinquenta, 1, false));
        // King against king and knight is insufficient material.
        assertTrue(ChessRules.materialInsuficiente(tab("k.......", "........", "........", "...n....",
                "........", "........", "........", "K.......")));

        // Old letters are rewritten in place, each by its original meaning: T becomes R while R
        // becomes K. Applying one replacement after the other would instead turn "Td1" into "Kd1".
        List<String> antigos = new ArrayList<>(List.of("e4", "Cf6", "Td1", "Rg2", "e8=D"));
        ChessRules.migrarSanAntigo(antigos);
        assertEquals(List.of("e4", "Nf6", "Rd1", "Kg2", "e8=Q"), antigos);
    }

    @Test
    void botPlaysLegalMovesAndTakesTheMate() {
        Posicao p = ChessRules.inicial();
        // The bot plays both sides for up to 12 moves, stopping once the game ends, and each move
        // must be legal.
        for (int i = 0; i < 12 && ChessRules.avaliar(p, 1, true) == Fim.EM_JOGO; i++) {
            Lance escolhido = ChessBot.escolher(p);
            assertTrue(ChessRules.legais(p).contains(escolhido));
            p = ChessRules.aplicar(p, escolhido);
        }
        // After f3 e5 g4 the bot finds the mate Qh4. In the mated position it returns null.
        Posicao mateEmUm = jogar(ChessRules.inicial(), "f2f3", "e7e5", "g2g4");
        assertEquals("d8h4", ChessBot.escolher(mateEmUm).texto());
        assertNull(ChessBot.escolher(jogar(mateEmUm, "d8h4")));
    }
}
