package com.lanvotro.data.games.chess;

import java.util.ArrayList;
import java.util.List;

/**
 * Regras puras do xadrez: mailbox 8x8, lances pseudo-legais, legalidade por simulação e SAN.
 *
 * <p>Casas empacotam como <code>linha*8+coluna</code> com a linha 0 em cima, igual à leitura
 * de FEN: <code>a8</code> é 0, <code>h1</code> é 63.</p>
 *
 * <p>A legalidade funciona assim: gera pseudo-legais, aplica cada um numa cópia e desconta
 * quem deixou o próprio rei em xeque.</p>
 */
public final class ChessRules {

    private ChessRules() { }

    /** Casa vazia. Peças brancas em maiúscula, pretas em minúscula. */
    public static final char VAZIA = '.';

    private static final String TABULEIRO_INICIAL =
            "rnbqkbnrpppppppp................................PPPPPPPPRNBQKBNR";

    private static final int[][] SALTOS = {{-2, -1}, {-2, 1}, {-1, -2}, {-1, 2}, {1, -2}, {1, 2}, {2, -1}, {2, 1}};
    private static final int[][] DIAGONAIS = {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}};
    private static final int[][] RETAS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    private static final int[][] VIZINHAS = {{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};

    /** Peças possíveis na promoção, ao chegar na última fileira. */
    public static final char[] PROMOCOES = {'q', 'r', 'b', 'n'};

    // ---------- estado e lance ----------

    /**
     * Estado completo de uma posição. <code>enPassant</code> é a casa alvo do en passant, ou -1.
     */
    public record Posicao(String tabuleiro, boolean vezDasBrancas, String roques,
                          int enPassant, int meiosLances, int lance) {

        public char em(int casa) {
            return this.tabuleiro.charAt(casa);
        }

        /** Chave de repetição: mesmo tabuleiro, mesma vez e mesmo direito de roque e de en passant contam igual. */
        public String chave() {
            // En passant is included as the raw target index, so -1 and a real square give
            // different keys.
            return this.tabuleiro + (this.vezDasBrancas ? "w" : "b") + this.roques + this.enPassant;
        }
    }

    /**
     * Lance de movimento, captura, roque ou promoção.
     */
    public record Lance(int de, int para, char promocao) {

        public Lance(int de, int para) {
            this(de, para, '\0');
        }

        /** Texto de origem e destino, com a letra da promoção no fim quando houver. */
        public String texto() {
            String base = casaTexto(this.de) + casaTexto(this.para);
            return this.promocao == '\0' ? base : base + this.promocao;
        }

        /** Lê o texto de novo. <code>null</code> quando o texto não é um lance. */
        public static Lance deTexto(String bruto) {
            if (bruto == null || bruto.length() < 4) return null;
            int de = casaDeTexto(bruto.substring(0, 2));
            int para = casaDeTexto(bruto.substring(2, 4));
            if (de < 0 || para < 0) return null;
            // The promotion letter is stored in lowercase, to match PROMOCOES and the comparison
            // in procurar().
            char promo = bruto.length() > 4 ? Character.toLowerCase(bruto.charAt(4)) : '\0';
            return new Lance(de, para, promo);
        }
    }

    /** Estado do jogo com respeito ao próprio tabuleiro. */
    public enum Fim {
        EM_JOGO, XEQUE_MATE, AFOGAMENTO, REPETICAO, CINQUENTA_LANCES, MATERIAL_INSUFICIENTE
    }

    // ---------- posição e casas ----------

    public static Posicao inicial() {
        return new Posicao(TABULEIRO_INICIAL, true, "KQkq", -1, 0, 1);
    }

    public static String casaTexto(int casa) {
        if (casa < 0 || casa > 63) return "-";
        // The column is casa&7 and the row is casa>>3, counted down from '8'. For example, 63
        // gives h1.
        return "" + (char) ('a' + (casa & 7)) + (char) ('8' - (casa >> 3));
    }

    public static int casaDeTexto(String texto) {
        if (texto == null || texto.length() < 2) return -1;
        int coluna = texto.charAt(0) - 'a';
        int linha = '8' - texto.charAt(1);
        if (coluna < 0 || coluna > 7 || linha < 0 || linha > 7) return -1;
        return linha * 8 + coluna;
    }

    public static String codificar(Posicao p) {
        return p.tabuleiro() + " " + (p.vezDasBrancas() ? 'w' : 'b') + " "
                + (p.roques().isEmpty() ? "-" : p.roques()) + " " + p.enPassant()
                + " " + p.meiosLances() + " " + p.lance();
    }

    /**
     * Lê a nota de volta pro objeto. Entrada ruim cai pra posição inicial em vez de explodir.
     */
    public static Posicao decodificar(String bruto) {
        if (bruto == null) return inicial();
        String[] partes = bruto.split(" ");
        // The board must have exactly 64 characters, because em() and the move generators index it
        // directly.
        if (partes.length < 6 || partes[0].length() != 64) return inicial();
        try {
            // "-" is the encoded form of no castling rights, mirroring codificar().
            String roques = "-".equals(partes[2]) ? "" : partes[2];
            return new Posicao(partes[0], "w".equals(partes[1]), roques,
                    Integer.parseInt(partes[3]), Integer.parseInt(partes[4]), Integer.parseInt(partes[5]));
        } catch (NumberFormatException numeroTorto) {
            return inicial();
        }
    }

    // ---------- geometria ----------

    public static boolean ehBranca(char peca) {
        return peca >= 'A' && peca <= 'Z';
    }

    public static boolean ehPreta(char peca) {
        return peca >= 'a' && peca <= 'z';
    }

    /** É uma peça da cor pedida. */
    public static boolean minha(char peca, boolean brancas) {
        return peca != VAZIA && (brancas ? ehBranca(peca) : ehPreta(peca));
    }

    private static boolean dentro(int linha, int coluna) {
        return linha >= 0 && linha < 8 && coluna >= 0 && coluna < 8;
    }

    // ---------- lances legais ----------

    /**
     * Estratégia: gera tudo que se move sem olhar xeque e depois filtra pela legalidade.
     */
    public static List<Lance> legais(Posicao p) {
        List<Lance> saida = new ArrayList<>(40);
        for (Lance candidato : pseudoLegais(p)) {
            Posicao depois = aplicar(p, candidato);
            // Depois do lance é a vez do inimigo; se ele enxerga o meu rei, eu é que deixei aberto.
            if (!emXeque(depois.tabuleiro(), p.vezDasBrancas())) saida.add(candidato);
        }
        return saida;
    }

    /** Lances legais que saem de uma casa. */
    public static List<Lance> legaisDe(Posicao p, int casa) {
        List<Lance> saida = new ArrayList<>(8);
        for (Lance candidato : legais(p)) if (candidato.de() == casa) saida.add(candidato);
        return saida;
    }

    /** Encontra o lance de movimento com essa promoção, ou <code>null</code> se não for legal. */
    public static Lance procurar(Posicao p, int de, int para, char promocao) {
        // Lowercased to match the generated promotion letters.
        char pedida = promocao == '\0' ? '\0' : Character.toLowerCase(promocao);
        Lance semPromocao = null;
        for (Lance candidato : legais(p)) {
            if (candidato.de() != de || candidato.para() != para) continue;
            if (candidato.promocao() == pedida) return candidato;
            if (candidato.promocao() == '\0') semPromocao = candidato;
        }
        // Sem o lance com a promoção pedida, vale o mesmo lance sem promoção, se houver.
        return semPromocao;
    }

    private static List<Lance> pseudoLegais(Posicao p) {
        // Collects every move ignoring check; legality is filtered later in legais(), so
        // king-exposing moves are expected here.
        List<Lance> saida = new ArrayList<>(48);
        String tab = p.tabuleiro();
        boolean brancas = p.vezDasBrancas();
        for (int casa = 0; casa < 64; casa++) {
            char peca = tab.charAt(casa);
            if (!minha(peca, brancas)) continue;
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
                    roques(p, casa, saida);
                }
                default -> { }
            }
        }
        return saida;
    }

    private static void peao(Posicao p, int casa, List<Lance> saida) {
        String tab = p.tabuleiro();
        boolean brancas = p.vezDasBrancas();
        int linha = casa >> 3;
        int coluna = casa & 7;
        int frente = brancas ? -1 : 1;
        int linhaInicial = brancas ? 6 : 1;
        int linhaFundo = brancas ? 0 : 7;

        int umAFrente = linha + frente;
        if (dentro(umAFrente, coluna) && tab.charAt(umAFrente * 8 + coluna) == VAZIA) {
            promover(casa, umAFrente * 8 + coluna, umAFrente == linhaFundo, saida);
            int doisAFrente = linha + 2 * frente;
            // The two-square push is only offered inside the one-square branch, so a piece
            // blocking the first square also blocks the double step. The row is in range because
            // the starting row is never the back row.
            if (linha == linhaInicial && tab.charAt(doisAFrente * 8 + coluna) == VAZIA) {
                saida.add(new Lance(casa, doisAFrente * 8 + coluna));
            }
        }
        for (int lado = -1; lado <= 1; lado += 2) {
            int c = coluna + lado;
            if (!dentro(umAFrente, c)) continue;
            int destino = umAFrente * 8 + c;
            char alvo = tab.charAt(destino);
            // minha() already returns false on VAZIA. The extra test keeps the empty-square case
            // explicit.
            boolean captura = alvo != VAZIA && minha(alvo, !brancas);
            // The en passant target square is empty, so it is accepted even though it is not a
            // capture. After a double push the target sits behind an enemy pawn, so only the side
            // to move can reach it diagonally.
            if (captura || destino == p.enPassant()) {
                promover(casa, destino, umAFrente == linhaFundo, saida);
            }
        }
    }

    /** Um lance simples, ou um por peça possível quando o peão chega ao fundo. */
    private static void promover(int de, int para, boolean chegou, List<Lance> saida) {
        if (!chegou) {
            saida.add(new Lance(de, para));
            return;
        }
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
                if (minha(alvo, brancas)) break;
                saida.add(new Lance(casa, l * 8 + c));
                if (alvo != VAZIA) break; // capturou e parou
                l += rumo[0];
                c += rumo[1];
            }
        }
    }

    private static void roques(Posicao p, int casaDoRei, List<Lance> saida) {
        boolean brancas = p.vezDasBrancas();
        int base = brancas ? 56 : 0;
        if (casaDoRei != base + 4) return;
        String tab = p.tabuleiro();
        // Castling is refused while the king is in check. The landing square is not checked here,
        // because legais() discards any move that leaves the king attacked.
        if (atacada(tab, casaDoRei, !brancas)) return; // não dá pra rocar saindo em xeque
        char curto = brancas ? 'K' : 'k';
        char longo = brancas ? 'Q' : 'q';
        if (p.roques().indexOf(curto) >= 0
                && tab.charAt(base + 5) == VAZIA && tab.charAt(base + 6) == VAZIA
                && !atacada(tab, base + 5, !brancas)) {
            saida.add(new Lance(casaDoRei, base + 6));
        }
        if (p.roques().indexOf(longo) >= 0
                && tab.charAt(base + 1) == VAZIA && tab.charAt(base + 2) == VAZIA
                && tab.charAt(base + 3) == VAZIA && !atacada(tab, base + 3, !brancas)) {
            saida.add(new Lance(casaDoRei, base + 2));
        }
    }

    // ---------- ataque e xeque ----------

    /** A casa está sendo atacada por peça de <code>porBrancas</code>? */
    public static boolean atacada(String tab, int casa, boolean porBrancas) {
        int linha = casa >> 3;
        int coluna = casa & 7;
        // Peão inimigo: branco sobe, então o peão branco que ataca fica uma linha abaixo.
        int linhaDoPeao = linha + (porBrancas ? 1 : -1);
        char peaoInimigo = porBrancas ? 'P' : 'p';
        for (int lado = -1; lado <= 1; lado += 2) {
            int c = coluna + lado;
            if (dentro(linhaDoPeao, c) && tab.charAt(linhaDoPeao * 8 + c) == peaoInimigo) return true;
        }
        if (achou(tab, linha, coluna, SALTOS, porBrancas ? 'N' : 'n')) return true;
        if (achou(tab, linha, coluna, VIZINHAS, porBrancas ? 'K' : 'k')) return true;
        // The attack rays stop at the first piece found. A bishop or queen behind any blocker does
        // not count.
        if (raio(tab, linha, coluna, DIAGONAIS, porBrancas ? 'B' : 'b', porBrancas ? 'Q' : 'q')) return true;
        return raio(tab, linha, coluna, RETAS, porBrancas ? 'R' : 'r', porBrancas ? 'Q' : 'q');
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
                if (achada == reta || achada == dama) return true;
                break;
            }
        }
        return false;
    }

    public static boolean emXeque(String tab, boolean brancas) {
        // indexOf finds the first king only. A board without that king yields -1 and reports no
        // check.
        int rei = casaDoRei(tab, brancas);
        // Sem rei para atacar, não há xeque.
        return rei >= 0 && atacada(tab, rei, !brancas);
    }

    public static int casaDoRei(String tab, boolean brancas) {
        return tab.indexOf(brancas ? 'K' : 'k');
    }

    // ---------- aplicar lance ----------

    /**
     * Devolve a posição depois do lance. Não confere a legalidade; isso fica com
     * <code>legais(p)</code>.
     */
    public static Posicao aplicar(Posicao p, Lance lance) {
        char[] tab = p.tabuleiro().toCharArray();
        char peca = tab[lance.de()];
        char capturada = tab[lance.para()];
        boolean brancas = p.vezDasBrancas();
        boolean ehPeao = Character.toUpperCase(peca) == 'P';

        tab[lance.de()] = VAZIA;
        tab[lance.para()] = lance.promocao() == '\0'
                ? peca
                : (brancas ? Character.toUpperCase(lance.promocao()) : lance.promocao());

        // En passant: peão andou na diagonal com a casa destino vazia, então comeu um peão.
        boolean dePassagem = ehPeao && lance.para() == p.enPassant() && capturada == VAZIA;
        if (dePassagem) {
            // The captured pawn sits one row behind the destination from the mover's view. For
            // white that is +8: a capture landing on e6 (20) clears e5 (28).
            tab[lance.para() + (brancas ? 8 : -8)] = VAZIA;
        }

        // Roque: rei andou duas casas, a torre pula por cima.
        if (Character.toUpperCase(peca) == 'K' && Math.abs((lance.para() & 7) - (lance.de() & 7)) == 2) {
            int base = brancas ? 56 : 0;
            boolean curto = (lance.para() & 7) == 6;
            int torreDe = base + (curto ? 7 : 0);
            int torrePara = base + (curto ? 5 : 3);
            // The rook moves after the king is placed, so the corners and f/d squares line up: the
            // short side moves h to f, the long side moves a to d.
            tab[torrePara] = tab[torreDe];
            tab[torreDe] = VAZIA;
        }

        String roques = atualizarRoques(p.roques(), lance, peca);
        int enPassant = -1;
        if (ehPeao && Math.abs((lance.para() >> 3) - (lance.de() >> 3)) == 2) {
            // For a double push the midpoint is the target square. For example, e2 (52) to e4 (36)
            // gives 44, which is e3.
            enPassant = (lance.de() + lance.para()) / 2;
        }
        boolean captura = capturada != VAZIA || dePassagem;
        // The halfmove clock resets on any pawn move or capture, including en passant. The
        // avaliar() rule fires at 100 halfmoves.
        int meios = (ehPeao || captura) ? 0 : p.meiosLances() + 1;
        // The full move number increases only after black's move.
        int numero = brancas ? p.lance() : p.lance() + 1;
        return new Posicao(new String(tab), !brancas, roques, enPassant, meios, numero);
    }

    private static String atualizarRoques(String roques, Lance lance, char peca) {
        if (roques.isEmpty()) return roques;
        StringBuilder saida = new StringBuilder(roques);
        if (peca == 'K') apagar(saida, 'K', 'Q');
        else if (peca == 'k') apagar(saida, 'k', 'q');
        // Torre andou ou foi comida no canto, perde o lado.
        for (int casa : new int[]{lance.de(), lance.para()}) {
            switch (casa) {
                case 0 -> apagar(saida, 'q');
                case 7 -> apagar(saida, 'k');
                case 56 -> apagar(saida, 'Q');
                case 63 -> apagar(saida, 'K');
                default -> { }
            }
        }
        return saida.toString();
    }

    private static void apagar(StringBuilder alvo, char... letras) {
        for (char letra : letras) {
            // Each letter is removed once at most. Letters that are already missing are ignored.
            int onde = alvo.indexOf(String.valueOf(letra));
            if (onde >= 0) alvo.deleteCharAt(onde);
        }
    }

    // ---------- notação ----------

    /** SAN em inglês, com + no fim quando há xeque e # no mate. */
    public static String san(Posicao antes, Lance lance) {
        char peca = antes.em(lance.de());
        char tipo = Character.toUpperCase(peca);
        Posicao depois = aplicar(antes, lance);
        String sufixo = sufixoDeXeque(depois);

        if (tipo == 'K' && Math.abs((lance.para() & 7) - (lance.de() & 7)) == 2) {
            return ((lance.para() & 7) == 6 ? "O-O" : "O-O-O") + sufixo;
        }
        // The en passant capture lands on an empty square, so it is detected through the target
        // square instead.
        boolean capturou = antes.em(lance.para()) != VAZIA
                || tipo == 'P' && lance.para() == antes.enPassant();
        StringBuilder texto = new StringBuilder(8);
        if (tipo == 'P') {
            if (capturou) {
                texto.append((char) ('a' + (lance.de() & 7))).append('x');
            }
        } else {
            texto.append(letra(tipo)).append(desambiguar(antes, lance, tipo));
            if (capturou) texto.append('x');
        }
        texto.append(casaTexto(lance.para()));
        if (lance.promocao() != '\0') {
            texto.append('=').append(letra(Character.toUpperCase(lance.promocao())));
        }
        return texto.append(sufixo).toString();
    }

    private static String sufixoDeXeque(Posicao depois) {
        if (!emXeque(depois.tabuleiro(), depois.vezDasBrancas())) return "";
        // The suffix depends on a full legal-move search of the resulting position, so san() costs
        // about two move generations.
        return legais(depois).isEmpty() ? "#" : "+";
    }

    /**
     * Lances guardados com as letras das peças em português são reescritos pro inglês. Só roda
     * quando algum lance começa com C, D ou T.
     */
    public static void migrarSanAntigo(List<String> lances) {
        boolean antigo = false;
        for (String lance : lances) {
            char inicial = lance.isEmpty() ? ' ' : lance.charAt(0);
            // The decision is made once for the whole list. If no move starts with C, D or T, 'R'
            // is left alone, because it already means rook in English.
            if (inicial == 'C' || inicial == 'D' || inicial == 'T') {
                antigo = true;
                break;
            }
        }
        if (!antigo) return;
        for (int i = 0; i < lances.size(); i++) lances.set(i, emIngles(lances.get(i)));
    }

    /** Troca a letra inicial e a da peça logo depois do '=' da promoção. */
    private static String emIngles(String lance) {
        char[] letras = lance.toCharArray();
        if (letras.length > 0) letras[0] = doPortugues(letras[0]);
        int igual = lance.indexOf('=');
        if (igual >= 0 && igual + 1 < letras.length) letras[igual + 1] = doPortugues(letras[igual + 1]);
        return new String(letras);
    }

    private static char doPortugues(char inicial) {
        return switch (inicial) {
            // In the old notation 'R' is the king and 'T' is the rook. The mapping must be applied
            // only once, or rooks would turn into kings.
            case 'R' -> 'K';
            case 'D' -> 'Q';
            case 'T' -> 'R';
            case 'C' -> 'N';
            default -> inicial;
        };
    }

    private static char letra(char tipo) {
        return switch (tipo) {
            case 'N', 'B', 'R', 'Q', 'K' -> tipo;
            default -> 'P';
        };
    }

    /** Coluna ou linha quando duas peças iguais alcançam o mesmo destino; vazio quando não precisa. */
    private static String desambiguar(Posicao antes, Lance lance, char tipo) {
        boolean precisaColuna = false;
        boolean precisaFileira = false;
        boolean ambiguo = false;
        for (Lance outro : legais(antes)) {
            // The loop skips the moving piece itself and any move to another square. Only other
            // pieces of the same type reaching the same square matter.
            if (outro.de() == lance.de() || outro.para() != lance.para()) continue;
            char quem = antes.em(outro.de());
            if (Character.toUpperCase(quem) != tipo) continue;
            ambiguo = true;
            // A rival on the same file forces the rank. Any other rival makes the file enough,
            // unless both kinds of rival occur, in which case both are written.
            if ((outro.de() & 7) == (lance.de() & 7)) precisaFileira = true;
            else precisaColuna = true;
        }
        if (!ambiguo) return "";
        String coluna = String.valueOf((char) ('a' + (lance.de() & 7)));
        String fileira = String.valueOf((char) ('8' - (lance.de() >> 3)));
        if (precisaColuna && !precisaFileira) return coluna;
        if (precisaFileira && !precisaColuna) return fileira;
        return coluna + fileira;
    }

    // ---------- estado do tabuleiro ----------

    /**
     * Estado com respeito ao próprio tabuleiro, sem contar relógio nem desistência.
     *
     * <p>As repetições vêm contadas de fora, por quem tem o histórico.</p>
     */
    public static Fim avaliar(Posicao p, int repeticoes, boolean regraDos50) {
        // Mate and stalemate take priority over repetition and the fifty-move rule.
        if (legais(p).isEmpty()) {
            return emXeque(p.tabuleiro(), p.vezDasBrancas()) ? Fim.XEQUE_MATE : Fim.AFOGAMENTO;
        }
        if (repeticoes >= 3) return Fim.REPETICAO;
        if (regraDos50 && p.meiosLances() >= 100) return Fim.CINQUENTA_LANCES;
        return materialInsuficiente(p.tabuleiro()) ? Fim.MATERIAL_INSUFICIENTE : Fim.EM_JOGO;
    }

    /** Só os reis, ou os reis com um único bispo ou cavalo no tabuleiro. */
    public static boolean materialInsuficiente(String tab) {
        int leves = 0;
        for (int casa = 0; casa < 64; casa++) {
            switch (Character.toUpperCase(tab.charAt(casa))) {
                // Any pawn, rook or queen of either colour means mating material is still on the
                // board.
                case 'P', 'R', 'Q' -> {
                    return false;
                }
                case 'B', 'N' -> leves++;
                default -> { }
            }
        }
        // Two minor pieces, even on opposite sides, count as sufficient.
        return leves <= 1;
    }
}
