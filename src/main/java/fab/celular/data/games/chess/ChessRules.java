package fab.celular.data.games.chess;

import java.util.ArrayList;
import java.util.List;

/**
 * O motor de xadrez. Toda a regra fica aqui, pura, sem interface e sem rede.
 *
 * <p>Uma {@link Posicao} é <b>imutável</b>: aplicar um {@link Lance} devolve uma
 * nova {@code Posicao}.
 *
 * <p>O tabuleiro é um {@code String} de 64 caracteres, fileira 8 primeiro
 * (a8..h8) e h1 no fim, lido por índice {@code fileira*8+coluna}. As brancas
 * são maiúsculas, as pretas minúsculas, e as letras são as inglesas
 * ({@code K Q R B N P}); casa vazia é {@code '.'}.
 */
public final class ChessRules {

    private ChessRules() {}

    /** Uma casa vazia. */
    public static final char VAZIA = '.';

    /** A posição de abertura. */
    private static final String TABULEIRO_INICIAL =
            "rnbqkbnr"      // 8  (fileira de cima, pretas)
            + "pppppppp"    // 7
            + "........"    // 6
            + "........"    // 5
            + "........"    // 4
            + "........"    // 3
            + "PPPPPPPP"    // 2
            + "RNBQKBNR";   // 1  (fileira de baixo, brancas)

    // Saltos por estilo. Deslizantes andam até topar.
    private static final int[][] SALTOS = {{-2, -1}, {-2, 1}, {-1, -2}, {-1, 2}, {1, -2}, {1, 2}, {2, -1}, {2, 1}};
    private static final int[][] DIAGONAIS = {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}};
    private static final int[][] RETAS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    private static final int[][] VIZINHAS = {{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};

    /** Para o que a peça vira ao chegar na fileira de promoção. */
    public static final char[] PROMOCOES = {'q', 'r', 'b', 'n'};

    // ---------------------------------------------------------------------
    // Tipos
    // ---------------------------------------------------------------------

    /**
     * A posição por inteiro: as peças e tudo o que muda regra o que vem depois.
     *
     * @param tabuleiro     64 caracteres, fileira 8 primeiro
     * @param vezDasBrancas quem move agora
     * @param roques        dos direitos que ainda restam: {@code K Q k q}, ou nenhum
     * @param enPassant     a casa que um peão acabou de pular, ou -1
     * @param meiosLances   a regra dos 50 lances: zera a cada captura ou peão movido
     * @param lance         o número do lance (começa em 1 e sobe a cada rodada preta)
     */
    public record Posicao(String tabuleiro, boolean vezDasBrancas, String roques, int enPassant, int meiosLances, int lance) {

        /** A peça na casa {@code casa}, 0 em a8. */
        public char em(int casa) {
            return tabuleiro.charAt(casa);
        }

        /**
         * A chave da posição pra contagem de repetição: peças, de quem é a vez e
         * os direitos. Pra lance e regra dos 50 não entra: dependem do histórico,
         * e duas posições iguais no tabuleiro são iguais pra repetição mesmo que
         * tenham chegado por caminhos diferentes.
         */
        public String chave() {
            // The en passant square goes in as a number, -1 when there is none. Two boards that
            // differ only in whether en passant is possible therefore get different keys.
            return tabuleiro + (vezDasBrancas ? "w" : "b") + roques + enPassant;
        }
    }

    /**
     * Um lance. Imutável, e dele não se guarda a peça nem se captura nada: tudo
     * isso é perguntado ao tabuleiro na hora de aplicar.
     *
     * @param de       a casa de saída, 0..63
     * @param para     a casa de chegada
     * @param promocao a nova peça num lance de promoção ({@code 'q'}, etc.), ou
     *                 {@code '\0'} quando não há promoção
     */
    public record Lance(int de, int para, char promocao) {
        /**
         * This shorthand uses '\0' as the "no promotion" marker, which texto(), procurar() and
         * aplicar() all test for.
         */
        public Lance(int de, int para) {
            this(de, para, '\0');
        }

        /** O lance em texto: {@code e2e4} ou {@code e7e8q}. */
        public String texto() {
            String base = casaTexto(de) + casaTexto(para);
            return promocao == '\0' ? base : base + promocao;
        }

        public static Lance deTexto(String bruto) {
            // Fewer than four characters, or a square outside a1..h8, gives null rather than an
            // exception. Characters after the fifth are ignored.
            if (bruto == null || bruto.length() < 4) return null;
            int de = casaDeTexto(bruto.substring(0, 2));
            int para = casaDeTexto(bruto.substring(2, 4));
            if (de < 0 || para < 0) return null;
            // The promotion letter is lowered so that "e7e8Q" and "e7e8q" give the same Lance. Any
            // fifth character passes through unvalidated, and legality is decided later by
            // procurar().
            char promo = bruto.length() > 4 ? Character.toLowerCase(bruto.charAt(4)) : '\0';
            return new Lance(de, para, promo);
        }
    }

    /** Por que a partida acabou, ou que ela ainda não acabou. */
    public enum Fim {
        EM_JOGO, XEQUE_MATE, AFOGAMENTO, REPETICAO, CINQUENTA_LANCES, MATERIAL_INSUFICIENTE
    }

    // ---------------------------------------------------------------------
    // Posição
    // ---------------------------------------------------------------------

    public static Posicao inicial() {
        return new Posicao(TABULEIRO_INICIAL, true, "KQkq", -1, 0, 1);
    }

    /** Notação de casa: {@code "e4"}. Fora do tabuleiro, {@code "-"}. */
    public static String casaTexto(int casa) {
        if (casa < 0 || casa > 63) return "-";
        // The low three bits are the column and the high bits the row from the top. For example,
        // 36 = 4*8+4 gives 'a'+4 = 'e' and '8'-4 = '4', so "e4".
        return "" + (char) ('a' + (casa & 7)) + (char) ('8' - (casa >> 3));
    }

    /** O inverso de {@link #casaTexto(int)}. */
    public static int casaDeTexto(String texto) {
        if (texto == null || texto.length() < 2) return -1;
        int coluna = texto.charAt(0) - 'a';
        // Row index counts down from rank 8, so "e4" gives fileira 4 and coluna 4, which is square
        // 36.
        int fileira = '8' - texto.charAt(1);
        return coluna < 0 || coluna > 7 || fileira < 0 || fileira > 7 ? -1 : fileira * 8 + coluna;
    }

    /** A posição em seis campos separados por espaço. */
    public static String codificar(Posicao p) {
        // An empty castling string is written as "-" so the split in decodificar still finds six
        // fields.
        return p.tabuleiro() + ' ' + (p.vezDasBrancas() ? 'w' : 'b') + ' ' + (p.roques().isEmpty() ? "-" : p.roques()) + ' '
                + p.enPassant() + ' ' + p.meiosLances() + ' ' + p.lance();
    }

    /** O inverso de {@link #codificar(Posicao)}. Torto, devolve a posição de abertura. */
    public static Posicao decodificar(String bruto) {
        if (bruto == null) return inicial();
        String[] partes = bruto.split(" ");
        // Only the field count and the board length are checked. Board characters and the castling
        // letters are taken as they are.
        if (partes.length < 6 || partes[0].length() != 64) return inicial();
        try {
            // This reverses the "-" written by codificar, so a position with no rights is stored
            // as an empty string again.
            String roques = "-".equals(partes[2]) ? "" : partes[2];
            // Anything other than exactly "w" makes it Black's turn.
            return new Posicao(partes[0], "w".equals(partes[1]), roques,
                    Integer.parseInt(partes[3]), Integer.parseInt(partes[4]), Integer.parseInt(partes[5]));
        } catch (NumberFormatException numeroTorto) {
            return inicial();
        }
    }

    public static boolean ehBranca(char peca) {
        // Only ASCII letters count. VAZIA ('.') is neither white nor black.
        return peca >= 'A' && peca <= 'Z';
    }

    public static boolean ehPreta(char peca) {
        return peca >= 'a' && peca <= 'z';
    }

    public static boolean minha(char peca, boolean brancas) {
        // Passing !brancas asks whether a square holds an opponent piece. An empty square is never
        // anyone's.
        return peca != VAZIA && (brancas ? ehBranca(peca) : ehPreta(peca));
    }

    private static boolean dentro(int fileira, int coluna) {
        return fileira >= 0 && fileira < 8 && coluna >= 0 && coluna < 8;
    }

    // ---------------------------------------------------------------------
    // Lances
    // ---------------------------------------------------------------------

    /** Todos os lances legais da posição: os que deixam o próprio Rei fora de perigo. */
    public static List<Lance> legais(Posicao p) {
        // Each pseudo-legal candidate is played on a copy and kept only if the mover's own King is
        // not attacked afterwards. This single filter covers pins, moving into check, and en
        // passant that exposes the King, so the generators never need to check the King
        // themselves.
        List<Lance> saida = new ArrayList<>(40);
        for (Lance candidato : pseudoLegais(p)) {
            Posicao depois = aplicar(p, candidato);
            // The side is read from p, not from depois, because aplicar already handed the turn to
            // the opponent.
            if (!emXeque(depois.tabuleiro(), p.vezDasBrancas())) saida.add(candidato);
        }
        return saida;
    }

    /** Os legais de uma peça só. */
    public static List<Lance> legaisDe(Posicao p, int casa) {
        List<Lance> saida = new ArrayList<>(8);
        for (Lance candidato : legais(p)) if (candidato.de() == casa) saida.add(candidato);
        return saida;
    }

    /**
     * Procura o lance legal que corresponde ao movimento pedido. Se a promoção
     * pedida não bate com nenhum, vale o lance sem promoção entre as mesmas casas.
     *
     * @return o lance, ou {@code null} se não era legal
     */
    public static Lance procurar(Posicao p, int de, int para, char promocao) {
        // Only the requested letter is lowered. The candidates already carry lowercase letters
        // from PROMOCOES.
        char pedida = promocao == '\0' ? '\0' : Character.toLowerCase(promocao);
        Lance semPromocao = null;
        for (Lance candidato : legais(p)) {
            if (candidato.de() != de || candidato.para() != para) continue;
            // An exact promotion match wins at once. Without one, the plain move between the same
            // squares is remembered and used as a fallback.
            if (candidato.promocao() == pedida) return candidato;
            if (candidato.promocao() == '\0') semPromocao = candidato;
        }
        // For a pawn reaching the last rank every legal candidate carries a promotion, so a
        // missing or unknown letter returns null here.
        return semPromocao;
    }

    /** Todos os lances do lado da vez, legais ou não (não olha o Rei). */
    private static List<Lance> pseudoLegais(Posicao p) {
        List<Lance> saida = new ArrayList<>(48);
        String tab = p.tabuleiro();
        boolean brancas = p.vezDasBrancas();

        for (int casa = 0; casa < 64; casa++) {
            char peca = tab.charAt(casa);
            if (!minha(peca, brancas)) continue;
            // Case is dropped so one switch serves both colours. Letters outside KQRBNP make no
            // moves.
            switch (Character.toUpperCase(peca)) {
                case 'P' -> peao(p, casa, saida);
                case 'N' -> saltos(tab, casa, brancas, SALTOS, saida);
                case 'B' -> desliza(tab, casa, brancas, DIAGONAIS, saida);
                case 'R' -> desliza(tab, casa, brancas, RETAS, saida);
                case 'Q' -> {
                    desliza(tab, casa, brancas, DIAGONAIS, saida);
                    desliza(tab, casa, brancas, RETAS, saida);
                }
                case 'K' -> {
                    saltos(tab, casa, brancas, VIZINHAS, saida);
                    // Castling is only proposed from the King's branch, so it is never generated
                    // for any other piece.
                    roques(p, casa, saida);
                }
            }
        }
        return saida;
    }

    private static void peao(Posicao p, int casa, List<Lance> saida) {
        String tab = p.tabuleiro();
        boolean brancas = p.vezDasBrancas();
        // Row index 0 is rank 8, so moving "up" for White means decreasing this value.
        int linha = casa >> 3;
        int coluna = casa & 7;
        // As brancas sobem (linha diminui) e partem da fileira 6 (índice); as
        // pretas descem e partem da fileira 1.
        int frente = brancas ? -1 : 1;
        int linhaInicial = brancas ? 6 : 1;
        int linhaFundo = brancas ? 0 : 7; // chegar aqui é promoção

        // Avanço de uma casa, e dela o de duas se estiver livre e ainda na fileira inicial.
        int umAFrente = linha + frente;
        // The double step is only tried inside this block, which enforces that the square in
        // between is empty.
        if (dentro(umAFrente, coluna) && tab.charAt(umAFrente * 8 + coluna) == VAZIA) {
            promover(casa, umAFrente * 8 + coluna, umAFrente == linhaFundo, saida);
            int doisAFrente = linha + 2 * frente;
            // From the starting row, two steps ahead is always on the board (row 4 or 3), so no
            // bounds check is needed.
            if (linha == linhaInicial && tab.charAt(doisAFrente * 8 + coluna) == VAZIA) {
                saida.add(new Lance(casa, doisAFrente * 8 + coluna));
            }
        }

        // Capturas na diagonal, e a en passant, que cai na casa vazia que o peão pulou.
        for (int lado = -1; lado <= 1; lado += 2) {
            int c = coluna + lado;
            if (!dentro(umAFrente, c)) continue;
            int destino = umAFrente * 8 + c;
            char alvo = tab.charAt(destino);
            // An empty square only counts as a target when it is the recorded en passant square.
            boolean captura = alvo != VAZIA && minha(alvo, !brancas);
            // enPassant is -1 when there is none, and destino is never negative, so no en passant
            // move is made up.
            boolean enPassant = destino == p.enPassant();
            if (captura || enPassant) {
                // An en passant capture can never land on the back rank, so only real captures
                // here can promote.
                promover(casa, destino, umAFrente == linhaFundo, saida);
            }
        }
    }

    /** Um lance de peão, ou os quatro que são a promoção dele. */
    private static void promover(int de, int para, boolean chegou, List<Lance> saida) {
        if (!chegou) {
            saida.add(new Lance(de, para));
            return;
        }
        // One move is added per entry in PROMOCOES, so every promotion square yields four moves
        // with lowercase letters.
        for (char peca : PROMOCOES) saida.add(new Lance(de, para, peca));
    }

    private static void saltos(String tab, int casa, boolean brancas, int[][] passos, List<Lance> saida) {
        int linha = casa >> 3;
        int coluna = casa & 7;
        for (int[] passo : passos) {
            int l = linha + passo[0];
            int c = coluna + passo[1];
            if (!dentro(l, c)) continue;
            char alvo = tab.charAt(l * 8 + c);
            // The move is added when the target is empty or an enemy piece. Own pieces block the
            // square.
            if (!minha(alvo, brancas)) saida.add(new Lance(casa, l * 8 + c));
        }
    }

    private static void desliza(String tab, int casa, boolean brancas, int[][] rumos, List<Lance> saida) {
        int linha = casa >> 3;
        int coluna = casa & 7;
        for (int[] rumo : rumos) {
            int l = linha + rumo[0];
            int c = coluna + rumo[1];
            while (dentro(l, c)) {
                char alvo = tab.charAt(l * 8 + c);
                // An own piece stops the ray before its square. An enemy piece is included and
                // then stops the ray.
                if (minha(alvo, brancas)) break;
                saida.add(new Lance(casa, l * 8 + c));
                if (alvo != VAZIA) break; // comeu, e a casa de parada é a última
                l += rumo[0];
                c += rumo[1];
            }
        }
    }

    /** Roque pequeno e grande, quando ainda há direito e o caminho está livre. */
    private static void roques(Posicao p, int casaDoRei, List<Lance> saida) {
        boolean brancas = p.vezDasBrancas();
        // 56 is a1 and 0 is a8. base+4 is the King's starting e-file square, base+7 and base+0 are
        // the rook corners.
        int base = brancas ? 56 : 0; // a1 / a8, fileira do Rei
        // The castling rights string alone does not prove the King is home, so the square is
        // checked here.
        if (casaDoRei != base + 4) return; // o Rei não está na casa de origem
        String tab = p.tabuleiro();
        // The destination square's safety is not tested here. The filter in legais() rejects a
        // castle that ends in check.
        if (atacada(tab, casaDoRei, !brancas)) return; // não rocha em xeque

        char curto = brancas ? 'K' : 'k';
        char longo = brancas ? 'Q' : 'q';
        // Pequeno: f e g livres, e não pisa em casa atacada.
        if (p.roques().indexOf(curto) >= 0
                && tab.charAt(base + 5) == VAZIA && tab.charAt(base + 6) == VAZIA
                && !atacada(tab, base + 5, !brancas)) {
            saida.add(new Lance(casaDoRei, base + 6));
        }
        // Grande: b, c e d livres (a d não pode estar atacada, a b tanto faz).
        if (p.roques().indexOf(longo) >= 0
                && tab.charAt(base + 1) == VAZIA && tab.charAt(base + 2) == VAZIA && tab.charAt(base + 3) == VAZIA
                && !atacada(tab, base + 3, !brancas)) {
            // base + 2 is the c-file square, written as two steps left of the King.
            saida.add(new Lance(casaDoRei, base + 4 - 2));
        }
    }

    // ---------------------------------------------------------------------
    // Ataque e xeque
    // ---------------------------------------------------------------------

    /** A casa está atacada pelo lado pedido? Em retas, diagonais, saltos e vizinhança do Rei. */
    public static boolean atacada(String tab, int casa, boolean porBrancas) {
        int linha = casa >> 3;
        int coluna = casa & 7;

        // Peão: ataca na diagonal pra frente. As brancas sobem (diminuem a
        // fileira), então o peão branco que ataca a casa mora na fileira de
        // baixo (+1); o preto, na de cima (-1).
        int linhaDoPeao = linha + (porBrancas ? 1 : -1);
        char peaoInimigo = porBrancas ? 'P' : 'p';
        for (int lado = -1; lado <= 1; lado += 2) {
            int c = coluna + lado;
            if (dentro(linhaDoPeao, c) && tab.charAt(linhaDoPeao * 8 + c) == peaoInimigo) return true;
        }

        if (achou(tab, linha, coluna, SALTOS, porBrancas ? 'N' : 'n')) return true;
        // The enemy King counts as an attacker, which stops the two Kings from standing next to
        // each other.
        if (achou(tab, linha, coluna, VIZINHAS, porBrancas ? 'K' : 'k')) return true;

        // Bishops and rooks share raio(), and the Queen is accepted on both diagonals and straight
        // lines.
        return raio(tab, linha, coluna, DIAGONAIS, porBrancas ? 'B' : 'b', porBrancas ? 'Q' : 'q')
                || raio(tab, linha, coluna, RETAS, porBrancas ? 'R' : 'r', porBrancas ? 'Q' : 'q');
    }

    private static boolean achou(String tab, int linha, int coluna, int[][] passos, char procurada) {
        for (int[] passo : passos) {
            int l = linha + passo[0];
            int c = coluna + passo[1];
            if (dentro(l, c) && tab.charAt(l * 8 + c) == procurada) return true;
        }
        return false;
    }

    private static boolean raio(String tab, int linha, int coluna, int[][] rumos, char reta, char dama) {
        for (int[] rumo : rumos) {
            int l = linha + rumo[0];
            int c = coluna + rumo[1];
            while (dentro(l, c)) {
                char achada = tab.charAt(l * 8 + c);
                if (achada == VAZIA) {
                    l += rumo[0];
                    c += rumo[1];
                    continue;
                }
                // The first piece met in a direction blocks the ray, whether it is friendly or an
                // enemy of a different type.
                if (achada == reta || achada == dama) return true;
                break;
            }
        }
        return false;
    }

    public static boolean emXeque(String tab, boolean brancas) {
        int rei = casaDoRei(tab, brancas);
        // A board without that King is treated as not in check.
        return rei >= 0 && atacada(tab, rei, !brancas);
    }

    /** A casa do Rei do lado pedido, ou -1 se ele nem está mais ali. */
    public static int casaDoRei(String tab, boolean brancas) {
        // This returns the first match. The board is assumed to hold at most one King per side.
        return tab.indexOf(brancas ? 'K' : 'k');
    }

    // ---------------------------------------------------------------------
    // Aplicar
    // ---------------------------------------------------------------------

    /** A posição depois do lance. Este método não julga se o lance é legal. */
    public static Posicao aplicar(Posicao p, Lance lance) {
        // The board is copied into a char array, so p itself stays unchanged.
        char[] tab = p.tabuleiro().toCharArray();
        char peca = tab[lance.de()];
        // This is read before the piece moves. An empty square here along with a pawn landing on
        // the en passant square marks an en passant capture.
        char capturada = tab[lance.para()];
        boolean brancas = p.vezDasBrancas();
        boolean ehPeao = Character.toUpperCase(peca) == 'P';

        // Move, ou promove no mesmo toque.
        tab[lance.de()] = VAZIA;
        tab[lance.para()] = lance.promocao() == '\0' ? peca
                : (brancas ? Character.toUpperCase(lance.promocao()) : lance.promocao());

        // En passant capturou o peão que ficou ao lado, na fileira que o atacante deixou.
        boolean dePassagem = ehPeao && lance.para() == p.enPassant() && capturada == VAZIA;
        if (dePassagem) {
            // The captured pawn sits one row behind the landing square from the mover's view. For
            // White (rows decrease upward) that is +8, for Black -8.
            tab[lance.para() + (brancas ? 8 : -8)] = VAZIA;
        }

        // Roque: o Rei anda dois e a Torre da ponta pula pra casa ao lado dele.
        if (Character.toUpperCase(peca) == 'K' && Math.abs((lance.para() & 7) - (lance.de() & 7)) == 2) {
            int base = brancas ? 56 : 0;
            // Column 6 (g) is the short side, with the rook going h to f. Otherwise it is the long
            // side, with the rook going a to d.
            boolean curto = (lance.para() & 7) == 6;
            int torreDe = base + (curto ? 7 : 0);
            int torrePara = base + (curto ? 5 : 3);
            tab[torrePara] = tab[torreDe];
            tab[torreDe] = VAZIA;
        }

        String roques = atualizarRoques(p.roques(), lance, peca);

        int enPassant = -1;
        if (ehPeao && Math.abs((lance.para() >> 3) - (lance.de() >> 3)) == 2) {
            // This stores the skipped square. For example, e2 (52) to e4 (36) gives (52+36)/2 =
            // 44, which is e3.
            enPassant = (lance.de() + lance.para()) / 2;
        }

        // Any pawn move or capture resets the fifty-move counter. Otherwise it goes up by one per
        // half-move.
        int meios = ehPeao || capturada != VAZIA || dePassagem ? 0 : p.meiosLances() + 1;
        // The full-move number only goes up after Black moves.
        int numero = brancas ? p.lance() : p.lance() + 1;

        return new Posicao(new String(tab), !brancas, roques, enPassant, meios, numero);
    }

    private static String atualizarRoques(String roques, Lance lance, char peca) {
        if (roques.isEmpty()) return roques;
        StringBuilder saida = new StringBuilder(roques);
        // Mexer no Rei, ou sair de/chegar a um canto de torre, mata o direito
        // correspondente pro resto da partida.
        if (peca == 'K') apagar(saida, 'K', 'Q');
        else if (peca == 'k') apagar(saida, 'k', 'q');

        // Both the from and to squares are checked. Moving a rook off its corner, or capturing
        // onto the opponent's corner, removes that right.
        for (int casa : new int[]{lance.de(), lance.para()}) {
            switch (casa) {
                // 63 is h1, 56 is a1, 7 is h8 and 0 is a8.
                case 63 -> apagar(saida, 'K');
                case 56 -> apagar(saida, 'Q');
                case 7 -> apagar(saida, 'k');
                case 0 -> apagar(saida, 'q');
                default -> { }
            }
        }
        return saida.toString();
    }

    private static void apagar(StringBuilder alvo, char... letras) {
        for (char letra : letras) {
            int onde = alvo.indexOf(String.valueOf(letra));
            // Letters that are already gone are skipped, so this can be called repeatedly.
            if (onde >= 0) alvo.deleteCharAt(onde);
        }
    }

    // ---------------------------------------------------------------------
    // Notação padrão, do jogador
    // ---------------------------------------------------------------------

    /**
     * A notação algébrica do lance: Nf3, Rxd8, Qf7#, O-O. Entra o sufixo de xeque
     * ou xeque-mate, e a desambiguação entre duas peças que alcançam a mesma casa.
     */
    public static String san(Posicao antes, Lance lance) {
        char peca = antes.em(lance.de());
        char tipo = Character.toUpperCase(peca);
        Posicao depois = aplicar(antes, lance);
        // The suffix is computed before the castling branch so that castling can also show + or #.
        String sufixo = sufixoDeXeque(depois);

        if (tipo == 'K' && Math.abs((lance.para() & 7) - (lance.de() & 7)) == 2) {
            return ((lance.para() & 7) == 6 ? "O-O" : "O-O-O") + sufixo;
        }

        boolean capturou = antes.em(lance.para()) != VAZIA
                || (tipo == 'P' && lance.para() == antes.enPassant());

        StringBuilder texto = new StringBuilder(8);
        if (tipo == 'P') {
            // A pawn capture always shows the file it left from, for example "exd5". A
            // non-capturing pawn move writes only the square.
            if (capturou) texto.append((char) ('a' + (lance.de() & 7))).append('x');
        } else {
            texto.append(letra(tipo)).append(desambiguar(antes, lance, tipo));
            if (capturou) texto.append('x');
        }
        texto.append(casaTexto(lance.para()));
        // The lowercase promotion letter is raised so letra() maps it.
        if (lance.promocao() != '\0') texto.append('=').append(letra(Character.toUpperCase(lance.promocao())));
        return texto.append(sufixo).toString();
    }

    private static String sufixoDeXeque(Posicao depois) {
        if (!emXeque(depois.tabuleiro(), depois.vezDasBrancas())) return "";
        // Being in check with no legal reply is mate.
        return legais(depois).isEmpty() ? "#" : "+";
    }

    /**
     * As partidas antigas gravaram a notação em português (Cf3, Df3#). Na
     * leitura os lances velhos são traduzidos pro inglês: só os lances de peça
     * trocam a letra inicial (o peão não tem letra), e nos de promoção a letra
     * logo após o '='.
     */
    public static void migrarSanAntigo(List<String> lances) {
        boolean antigo = false;
        // The first move that starts with C, D or T marks the whole list as old. One marker is
        // enough to translate every entry.
        for (String lance : lances) {
            // C, D e T não existem na notação inglesa; R existe nas duas e não serve de marca
            char inicial = lance.isEmpty() ? ' ' : lance.charAt(0);
            if (inicial == 'C' || inicial == 'D' || inicial == 'T') { antigo = true; break; }
        }
        // If the list is translated twice, an English "R" (rook) would become "K".
        if (!antigo) return; // já está no padrão novo, e traduzir de novo corromperia
        // The list is changed in place, so the caller must pass in a mutable list.
        for (int i = 0; i < lances.size(); i++) lances.set(i, emIngles(lances.get(i)));
    }

    private static String emIngles(String lance) {
        char[] letras = lance.toCharArray();
        // Pawn moves start with a file letter, which is lowercase and passes through unchanged.
        if (letras.length > 0) letras[0] = doPortugues(letras[0]);
        int igual = lance.indexOf('=');
        // Only the character right after '=' is mapped. It is skipped when '=' is the last
        // character.
        if (igual >= 0 && igual + 1 < letras.length) letras[igual + 1] = doPortugues(letras[igual + 1]);
        return new String(letras);
    }

    /** Letra de peça em português pra inglesa; o resto passa igual. */
    private static char doPortugues(char inicial) {
        return switch (inicial) {
            case 'C' -> 'N';
            case 'D' -> 'Q';
            case 'R' -> 'K';
            case 'T' -> 'R';
            default -> inicial;
        };
    }

    private static char letra(char tipo) {
        return switch (tipo) {
            case 'K' -> 'K';
            case 'Q' -> 'Q';
            case 'R' -> 'R';
            case 'B' -> 'B';
            case 'N' -> 'N';
            default -> 'P';
        };
    }

    /** A coluna, a fileira, ou as duas, quando outra peça igual pode levar à mesma casa. */
    private static String desambiguar(Posicao antes, Lance lance, char tipo) {
        boolean precisaColuna = false;
        boolean precisaFileira = false;
        boolean ambiguo = false;
        for (Lance outro : legais(antes)) {
            // The move itself is skipped by its origin square, which also skips its other
            // promotion choices.
            if (outro.de() == lance.de() || outro.para() != lance.para()) continue;
            if (Character.toUpperCase(antes.em(outro.de())) != tipo) continue;
            ambiguo = true;
            // A rival on the same file forces the rank. Any other rival is told apart by the file.
            if ((outro.de() & 7) == (lance.de() & 7)) precisaFileira = true;
            else precisaColuna = true;
        }
        if (!ambiguo) return "";
        String coluna = String.valueOf((char) ('a' + (lance.de() & 7)));
        String fileira = String.valueOf((char) ('8' - (lance.de() >> 3)));
        if (precisaColuna && !precisaFileira) return coluna;
        if (precisaFileira && !precisaColuna) return fileira;
        // For example, with Knights on b1 and f3 both going to d2, Nbd2 is enough. With a third on
        // the b-file as well, both file and rank are needed.
        return coluna + fileira;
    }

    // ---------------------------------------------------------------------
    // Fim de partida
    // ---------------------------------------------------------------------

    /**
     * Quem ganhou, se alguém. Chame depois de aplicar o lance.
     *
     * @param repeticoes quantas vezes esta mesma {@link Posicao#chave()} já se
     *                   repetiu, contando a atual
     * @param regraDos50 se vale a regra dos 50 lances sem captura nem peão
     */
    public static Fim avaliar(Posicao p, int repeticoes, boolean regraDos50) {
        List<Lance> legais = legais(p);
        // Having no legal move is checked first, so mate or stalemate takes priority over
        // repetition and the fifty-move rule.
        if (legais.isEmpty()) {
            return emXeque(p.tabuleiro(), p.vezDasBrancas()) ? Fim.XEQUE_MATE : Fim.AFOGAMENTO;
        }
        if (repeticoes >= 3) return Fim.REPETICAO;
        // A value of 100 half-moves equals 50 full moves by each side.
        if (regraDos50 && p.meiosLances() >= 100) return Fim.CINQUENTA_LANCES;
        if (materialInsuficiente(p.tabuleiro())) return Fim.MATERIAL_INSUFICIENTE;
        return Fim.EM_JOGO;
    }

    /** Combinações em que ninguém dá mais mate: não sobrou nada com o que fazê-lo. */
    public static boolean materialInsuficiente(String tab) {
        int leves = 0;
        for (int casa = 0; casa < 64; casa++) {
            switch (Character.toUpperCase(tab.charAt(casa))) {
                // Any pawn, rook or queen of either colour ends the count at once.
                case 'P', 'R', 'Q' -> { return false; } // com peão, torre ou dama dá mate
                case 'B', 'N' -> leves++;
                default -> { }
            }
        }
        // Minor pieces are counted across both sides together. Two or more of them, whatever their
        // colours, keep the game going.
        return leves <= 1; // uma leve sozinha, ou nada, não dá mate
    }
}
