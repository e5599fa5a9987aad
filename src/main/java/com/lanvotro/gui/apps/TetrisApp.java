/*
 * Runs a complete Tetris game inside a device screen: a 10x20 grid of piece types, a seven-piece
 * bag, hold, ghost piece, pause and game over, plus a local ranking sheet. Game state advances
 * only through tick (gravity) and the mouse and key handlers, which call deslocar, girar, descer,
 * despencar and guardar. Those test placement with cabe against the shared grade; on landing,
 * fixarPeca writes the piece, varrerLinhas compacts rows and scores, and nascerPeca pulls the next
 * piece. render rebuilds the layout with geo every frame and draws from the same fields, changing
 * only animation bookkeeping. emJogo, perdeu and jaJogou together select between start screen,
 * live play, pause and the game over card.
 */
package com.lanvotro.gui.apps;

import com.lanvotro.client.ClientPrefs;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.games.TetrisStats;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.AppIcons;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.DeviceTheme;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import org.lwjgl.glfw.GLFW;

/**
 * Tetris: campo 10x20, saco de 7, peça fantasma, hold, pausa, fim de jogo e
 * ranking local. Animações são funções do tempo de {@link Motion}.
 */
public final class TetrisApp extends AppScreen {

    private static final int COLUNAS = 10;
    private static final int LINHAS = 20;

    // ---- peças: grade 4x4 em bitmask (bit = linha*4+coluna) ------------
    // [I, O, T, S, Z, J, L]
    // NASCIMENTO = formato na orientação 0 (spawn); ORIENTACOES = quantas
    // orientações distintas cada peça tem (O 1x, S/Z 2x, resto 4x). As voltas
    // são calculadas uma vez aqui embaixo; a cada giro o jogo só consulta a tabela.
    private static final int[] NASCIMENTO = {
            0x0000,
            0x0F00, // I
            0x0660, // O
            0x0720, // T
            0x0360, // S
            0x0630, // Z
            0x0710, // J
            0x0740, // L
    };
    /**
     * Orientation counts double as table lengths: formaDe takes giro modulo this count, so an O
     * always reads its single shape and an S or Z alternates between two.
     */
    private static final int[] ORIENTACOES = {0, 4, 1, 4, 2, 2, 4, 4};

    // Correção por orientação de origem aplicada ao girar T/S/Z/J/L, para a
    // forma girada continuar dentro da caixa 4x4.
    private static final int[] AJUSTE_X = {-1, 0, 0, 0};
    /**
     * Indexed by the orientation being rotated from (0..3). Without the shift, a T turned about
     * the box's far corner would land partly outside the 4x4 grid, which a single int bitmask
     * cannot hold.
     */
    private static final int[] AJUSTE_Y = {-1, -1, -1, 0};

    /**
     * Turns a 4x4 bitmask a quarter turn by visiting each set bit (resto &= resto - 1 clears the
     * lowest one) and placing it at its new row and column. Worked case for the I: the spawn row
     * 2, bits 8..11, maps to column 3 - 2 = 1 and rows 0..3, giving bits 1, 5, 9 and 13, that is
     * 0x2222.
     */
    private static int girarForma(int forma, int tipo, int origem) {
        int saida = 0;
        for (int resto = forma; resto != 0; resto &= resto - 1) {
            int bit = Integer.numberOfTrailingZeros(resto);
            int coluna = bit & 3;
            int linha = bit >>> 2;
            int nc;
            int nl;
            if (tipo <= 2) { // I, O: giram na própria caixa 4x4
                nc = 3 - linha;
                nl = coluna;
            } else { // T, S, Z, J, L: giram e compensam pela orientação de origem
                // Worked case for the T from orientation 0: bit 5 (row 1, column 1) goes to column
                // 0, row 1, and bits 8, 9 and 10 go to column 1, rows 2, 1 and 0. So 0x0720
                // becomes 0x0232, still inside the box.
                nc = linha + AJUSTE_X[origem];
                nl = 3 - coluna + AJUSTE_Y[origem];
            }
            // nl and nc must stay in 0..3 here; otherwise the shift would land in another row of
            // the mask or outside the 16 bits.
            saida |= 1 << (nl * 4 + nc);
        }
        return saida;
    }

    /**
     * One array of precomputed orientations per piece type. Index 0 is left null, which is why
     * miniatura and alturaForma check for null.
     */
    private static final int[][] FORMAS;

    static {
        FORMAS = new int[NASCIMENTO.length][];
        // Starts at 1 because type 0 means an empty cell. Each step stores the current shape and
        // then rotates it with origin equal to the step, so volta[k] is the shape after k quarter
        // turns. The rotation computed after the last step is discarded.
        for (int tipo = 1; tipo < NASCIMENTO.length; tipo++) {
            int[] volta = new int[ORIENTACOES[tipo]];
            int forma = NASCIMENTO[tipo];
            for (int passo = 0; passo < volta.length; passo++) {
                volta[passo] = forma;
                forma = girarForma(forma, tipo, passo);
            }
            FORMAS[tipo] = volta;
        }
    }

    // vazio, I, O, T, S, Z, J, L
    private static final int[] PALETA = {
            0xFF000000,
            0xFF4CC9F0, // I ciano
            0xFFFFD166, // O amarelo
            0xFFB388EB, // T roxo
            0xFF80ED99, // S verde
            0xFFFF6B81, // Z vermelho
            0xFF6C8CFF, // J azul
            0xFFFFA45B, // L laranja
    };

    private static final int[] PREMIO = {0, 100, 300, 500, 800};  // limpar 1..4 de uma vez, x nível
    private static final int[] RITMO = {20, 18, 16, 14, 12, 10, 8, 6, 4, 2}; // ticks por gravidade, por nível

    // ---- botões do campo -------------------------------------------------
    private static final int BTN_LEFT = 0;
    /**
     * IDs 0..5 are the on-board controls. Geo's control arrays are indexed by them, and the click
     * loop and the drawing loop run over 0..5, so these six must keep those values.
     */
    private static final int BTN_ROTATE = 1;
    private static final int BTN_RIGHT = 2;
    private static final int BTN_SOFT = 3;
    private static final int BTN_HARD = 4;
    private static final int BTN_HOLD = 5;
    /**
     * From here on the ids only feed press and btnScale. They never index the control arrays.
     */
    private static final int BTN_PAUSE = 6;
    private static final int BTN_RANK = 7;
    private static final int BTN_OV_A = 8;   // primary overlay pill (play / resume)
    private static final int BTN_OV_B = 9;   // secondary (game over: submit / pause: restart)
    private static final int BTN_OV_C = 10;  // tertiary (pause: exit)

    /**
     * Animation durations in milliseconds, all measured against Motion timers: piece slide,
     * rotation pulse, clear flash, drop streak, lock thud, toast, overlay entrance, button press,
     * release spring and counter pop.
     */
    private static final long PIECE_MS = 70;
    private static final long ROT_MS = 180;
    private static final long CLEAR_MS = 220;
    private static final long TRAIL_MS = 200;
    private static final long LOCK_MS = 240;
    private static final long TOAST_MS = 1500;
    private static final long OVER_MS = 280;
    private static final long PRESS_MS = 90;
    private static final long SPRING_MS = 240;
    private static final long NUM_MS = 260;

    // ---- jogo ------------------------------------------------------------
    private final int[] grade = new int[COLUNAS * LINHAS];
    /**
     * grade, declared just above, holds one piece type per cell at index linha * COLUNAS + coluna,
     * with 0 for empty; nonzero values index PALETA when drawn. The Random is used only for the
     * bag shuffle.
     */
    private final Random sorteio = new Random();

    /**
     * Circular buffer of upcoming types: sacoIni is the read position and sacoQtd the count, both
     * wrapped with & 15. A refill happens only when the count is 0 or 1, so the buffer never holds
     * more than 8 entries and a refill cannot overwrite unread ones.
     */
    private final int[] saco = new int[16];
    private int sacoIni;
    private int sacoQtd;

    private int tipoAtual;     // peça caindo; 0 = nenhuma
    private int giro;
    /**
     * colPeca and linPeca are the top-left of the piece's 4x4 box on the grid. The box may hang
     * past the side walls, and wall kicks can make colPeca negative, as long as no set bit leaves
     * the board.
     */
    private int colPeca = 3;
    private int linPeca;

    private int tipoNaFila;    // próxima peça
    private int tipoGuardado;  // 0 = ninguém
    private boolean guardaGasta; // evita ficar trocando a mesma guardada o tempo todo

    /**
     * pontos grows by 1 per soft or gravity step, by 2 per hard-drop row and by PREMIO[n] * nivel
     * per clear. nivel starts at 1 and is recomputed from linhasFeitas in varrerLinhas.
     */
    private int pontos, linhasFeitas, nivel = 1;
    /**
     * Ticks counted since the last gravity step; tick resets it to 0 whenever it reaches
     * intervaloQueda().
     */
    private int relogio;
    private boolean emJogo;    // false = tela inicial, pausa ou fim de jogo
    private boolean perdeu;
    /**
     * jaJogou becomes true on the first novaPartida and is not cleared anywhere here. That is what
     * separates the start screen from the pause card.
     */
    private boolean jaJogou;
    private boolean enviado;   // partida atual já registrada

    private int travaCartao; // ticks em que o cartão ignora cliques logo após perder

    /**
     * While the ranking sheet is open, render draws only the sheet and mouseClicked ignores every
     * target except Back.
     */
    private boolean rankAberto;
    private final Motion.Timer rankT = new Motion.Timer();

    // ---- animação --------------------------------------------------------
    /** Posição visual da peça, suavizada (ease-out de ~70ms). Snap no
     *  nascimento (peça nova não desliza vindo de outro lugar). */
    private final Motion.Value visX = new Motion.Value(3, PIECE_MS, Motion.OUT_CUBIC);
    /**
     * The logical position (colPeca, linPeca) changes instantly. These values only trail it on
     * screen, and renderBoard offsets the piece by the difference.
     */
    private final Motion.Value visY = new Motion.Value(0, PIECE_MS, Motion.OUT_CUBIC);
    /** Pulso de giro. */
    private final Motion.Timer rotPop = new Motion.Timer();

    // press/release: botão afundado enquanto preso; solto → spring de volta.
    private int botaoPreso = -1;
    /**
     * True when the press came from a mouse click, so mouseReleased releases it. Keyboard presses
     * are released by render once PRESS_MS has passed.
     */
    private boolean presoNoDedo;
    private final Motion.Timer pressT = new Motion.Timer();
    private int botaoSolto = -1;
    private final Motion.Timer releaseT = new Motion.Timer();

    /** Limpeza de linhas: flash branco + colapso suave. */
    private final int[] linhasCheias = new int[4];
    /**
     * Number of valid entries in linhasCheias. Four is the most one piece can complete, since a
     * shape spans at most four rows.
     */
    private int qtdCheias;
    /** Por linha restante: quantas linhas de baixo ela desceu (pro slide). */
    private final int[] descida = new int[LINHAS];
    /**
     * descida is indexed by the row a block ends up in after compaction. renderBoard lifts that
     * block by descida * cell, scaled by the remaining collapse, so it slides down into place.
     */
    private final Motion.Timer clearT = new Motion.Timer();
    /** Rastro do drop instantâneo. */
    private int rastroForma, rastroCol, rastroDe, rastroAte, rastroCor;
    /**
     * rastroDe..rastroAte is the row span of the streak and rastroCol the box column; rastroForma
     * supplies which columns get a streak.
     */
    private final Motion.Timer trailT = new Motion.Timer();
    /** Baque da peça fixada (scale springado). */
    private int fixadoForma, fixadoCol, fixadoLin, fixadoCor;
    /**
     * The fixado fields keep a snapshot of the landed piece, so the thud can still be drawn after
     * nascerPeca has replaced tipoAtual.
     */
    private final Motion.Timer lockT = new Motion.Timer();
    /** Pop que aparece e some ("Tetris!", "Level 3!"). */
    private String toast = "";
    /**
     * renderToast draws only while toastT runs within TOAST_MS and toast is non-empty.
     */
    private final Motion.Timer toastT = new Motion.Timer();

    // overlay (pausa / fim) + cascata do overlay de início
    private final Motion.Timer overT = new Motion.Timer();
    /**
     * Edge flag: the first overlay frame after leaving play starts overT. renderOverlay clears it
     * again during play, so the next pause or game over replays the entrance.
     */
    private boolean overShown;

    // contadores com pop (perseguem os valores reais)
    private int ultPontos = -1;
    /**
     * -1 means not yet seen, so the first render only records the values and does not pop.
     */
    private int ultLinhas = -1;
    private int ultNivel = -1;
    private final Motion.Timer scoreT = new Motion.Timer();
    private final Motion.Timer linesT = new Motion.Timer();
    private final Motion.Timer levelT = new Motion.Timer();

    public TetrisApp() { super("Tetris", 7); }

    /** A volta já pronta: uma lida de tabela. */
    private static int formaDe(int tipo, int giro) {
        // giro % volta.length keeps any giro valid. Example: giro 3 on an S, which has two
        // orientations, reads volta[1].
        int[] volta = FORMAS[tipo];
        return volta[giro % volta.length];
    }

    /** Bitmask das COLUNAS (bit = coluna) ocupadas por uma forma 4x4. */
    private static int colunasDe(int forma) {
        // ORs the four rows onto the lowest nibble. For the T, 0x0720 | 0x072 | 0x07 = 0x777, so
        // the result 0x7 marks columns 0, 1 and 2.
        int dobrado = forma | (forma >>> 4) | (forma >>> 8) | (forma >>> 12);
        return dobrado & 0xF;
    }

    /** Bitmask das LINHAS (bit = linha) ocupadas por uma forma 4x4. */
    private static int linhasDe(int forma) {
        // Folds each row's four bits onto that row's lowest bit (bits 0, 4, 8 and 12), then packs
        // those bits into 0..3. For the T, rows 1 and 2 are occupied, giving 0b0110 = 6.
        int dobrado = forma | (forma >>> 1) | (forma >>> 2) | (forma >>> 3);
        return (dobrado & 0x1)
                | ((dobrado >>> 3) & 0x2)
                | ((dobrado >>> 6) & 0x4)
                | ((dobrado >>> 9) & 0x8);
    }

    // ---- geometria (once per frame; coordenadas absolutas de tela) -------

    private record Rect(int x, int y, int w, int h) {
        /**
         * Half-open test: x and y are inclusive, x + w and y + h exclusive, so adjacent rects
         * never both claim a point.
         */
        boolean has(double mx, double my) {
            return mx - x >= 0 && mx - x < w && my - y >= 0 && my - y < h;
        }

        int cx() {
            return x + w / 2;
        }

        int cy() {
            return y + h / 2;
        }
    }

    /**
     * Bundles every rectangle for one frame; the ctrlCx, ctrlCy and ctrlR arrays are indexed by
     * the BTN_ ids 0..5.
     */
    private record Geo(int x, int y, int w, int h,
                       int accent, int cell,
                       int boardX, int boardY, int boardW, int boardH,
                       Rect hold, Rect next, Rect cScore, Rect cLines, Rect cLevel,
                       Rect pause, Rect rank,
                       int[] ctrlCx, int[] ctrlCy, int[] ctrlR,
                       Rect ovA, Rect ovB, Rect ovC,
                       Rect sheetBack) {
        Rect ctrl(int i) {
            // Square that bounds the disc, so a control's hit area includes its corners.
            return new Rect(ctrlCx[i] - ctrlR[i], ctrlCy[i] - ctrlR[i], ctrlR[i] * 2, ctrlR[i] * 2);
        }

        int cx() {
            return x + w / 2;
        }
    }

    /** Layout manual: cabeçalho, campo com coluna lateral, bloco de controles
     *  embaixo e as pílulas dos overlays ({@code botoes} delas). */
    private static Geo geo(DeviceLayout medidas, int accent, int botoes) {
        // The layout starts 22 px below the device screen top and ends at the navigation bar;
        // everything below is placed from these four values.
        int x = medidas.screenX;
        int y = medidas.screenY + 22;
        int w = medidas.screenW;
        int h = medidas.navBarY - y;

        int alturaTopo = 44;
        int ctrlBlockH = 94;

        // lateral direita: hold | next | score | lines | level
        int sideW = Math.max(84, Math.min(112, w / 3));

        // board occupies the remaining space, cell chosen to fit both axes
        int boardTop = y + alturaTopo + 4;
        int boardAreaH = h - alturaTopo - 4 - ctrlBlockH;
        // Cell size is the smaller of the height fit (20 rows) and the width fit (10 columns
        // beside the sidebar, with 28 px of margins and a 10 px gutter), never under 6. Example: w
        // 320 and h 400 give sideW 106 and boardAreaH 258, so cell = min(12, 17) = 12.
        int cell = Math.max(6, Math.min(boardAreaH / LINHAS,
                (w - 28 - sideW - 10) / COLUNAS));
        int boardW = cell * COLUNAS, boardH = cell * LINHAS;
        // Centres board, gutter and sidebar as one block. With the example above, boardW is 120
        // and the block starts 42 px in.
        int boardX = x + (w - (boardW + 10 + sideW)) / 2;
        int boardY = boardTop + (boardAreaH - boardH) / 2;

        // sidebar column; o gap distribui a altura que sobra do board
        int sideX = boardX + boardW + 10;
        int hHold = 52;
        int hNext = Math.max(96, cell * 6);
        int hScore = 44;
        int hSmall = 38;
        int used = hHold + hNext + hScore + hSmall * 2;
        // Four gaps separate the five cards and share the board height they leave over. With cell
        // 12 the cards need 268 px against a 240 px board, so the gap falls to its minimum of 5
        // and the column runs past the board's bottom.
        int gap = Math.max(5, (boardH - used) / 4);
        int sy = boardY;
        Rect hold = new Rect(sideX, sy, sideW, hHold);
        sy += hHold + gap;
        Rect next = new Rect(sideX, sy, sideW, hNext);
        sy += hNext + gap;
        Rect cScore = new Rect(sideX, sy, sideW, hScore);
        sy += hScore + gap;
        Rect cLines = new Rect(sideX, sy, sideW, hSmall);
        sy += hSmall + gap;
        Rect cLevel = new Rect(sideX, sy, sideW, hSmall);

        // The rank button hugs the right edge and pause sits 38 px to its left; both are 30 px
        // squares.
        Rect rank = new Rect(x + w - 16 - 30, y + 7, 30, 30);
        Rect pause = new Rect(rank.x() - 38, y + 7, 30, 30);

        // controls: left / soft / right (left side) | hold, hard drop, rotate (right side)
        int ctrlBottom = y + h - 12;
        // All six controls share one row 34 px above the control block's bottom. Left, soft and
        // right sit 40 px apart around padCx; hold, hard and rotate sit around actCx, with rotate
        // the largest at radius 24.
        int rowCy = ctrlBottom - 34;
        int padCx = x + 82;
        int actCx = x + w - 74;
        int[] cx = new int[6];
        int[] cy = new int[6];
        int[] cr = new int[6];
        cx[BTN_LEFT] = padCx - 40;
        cy[BTN_LEFT] = rowCy;
        cr[BTN_LEFT] = 19;
        cx[BTN_SOFT] = padCx;
        cy[BTN_SOFT] = rowCy;
        cr[BTN_SOFT] = 19;
        cx[BTN_RIGHT] = padCx + 40;
        cy[BTN_RIGHT] = rowCy;
        cr[BTN_RIGHT] = 19;
        cx[BTN_HOLD] = actCx - 62;
        cy[BTN_HOLD] = rowCy;
        cr[BTN_HOLD] = 18;
        cx[BTN_HARD] = actCx - 20;
        cy[BTN_HARD] = rowCy;
        cr[BTN_HARD] = 19;
        cx[BTN_ROTATE] = actCx + 30;
        cy[BTN_ROTATE] = rowCy;
        cr[BTN_ROTATE] = 24;

        // overlay pills
        int btnH = 38, btnGap = 10;
        int btnW = Math.min(230, w - 64);
        int bx = x + (w - btnW) / 2;
        // Pills stack upward from 28 px above the bottom, so their position depends on how many
        // the current card shows. Example: three pills take 3 * 38 + 2 * 10 = 134 px. ovC is
        // always computed but is drawn and hit-tested only on the pause card.
        int total = botoes * btnH + Math.max(0, botoes - 1) * btnGap;
        int firstY = y + h - 28 - total;
        Rect ovA = new Rect(bx, firstY, btnW, btnH);
        Rect ovB = new Rect(bx, firstY + btnH + btnGap, btnW, btnH);
        Rect ovC = new Rect(bx, firstY + (btnH + btnGap) * 2, btnW, btnH);
        Rect sheetBack = new Rect(x + 8, y + 4, 66, 24);

        return new Geo(x, y, w, h, accent, cell, boardX, boardY, boardW, boardH,
                hold, next, cScore, cLines, cLevel, pause, rank, cx, cy, cr,
                ovA, ovB, ovC, sheetBack);
    }

    /**
     * Pill count per card: 0 in play, 2 on game over (play again, submit), 3 on pause (resume,
     * restart, exit) and 1 on the start screen (play). geo uses it to anchor the stack.
     */
    private int botoesDoCartao() {
        if (emJogo) return 0;
        return perdeu ? 2 : (jaJogou ? 3 : 1);
    }

    // ---- ciclo de vida ---------------------------------------------------

    @Override
    public void onOpen(AppContext contexto) {
        // Reopening lands outside the ranking, replays the overlay entrance and clears any button
        // left pressed.
        rankAberto = false;
        overShown = false;
        release();
    }

    @Override
    public void onClose() {
        emJogo = false; // pausa ao sair — nada mais avança fora do app
    }

    @Override
    public void tick() {
        // The lock must count down outside play, because it is only set when the game ends.
        if (travaCartao > 0) travaCartao--;
        if (!emJogo || perdeu) return;
        relogio++;
        // Example: at level 1 the interval is RITMO[1] = 18 ticks, so there is one gravity step
        // every 18 ticks. From level 9 up, the clamp holds it at 2.
        if (relogio >= intervaloQueda()) {
            relogio = 0;
            descer(true);
        }
    }

    private int intervaloQueda() {
        // nivel is clamped into the table, so levels beyond 9 keep the last entry.
        return RITMO[Math.min(RITMO.length - 1, Math.max(0, nivel))];
    }

    @Override
    public void render(AppContext ctx, int mx, int my, float parcial) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme tema = ctx.theme();
        // The layout is recomputed each frame from the current state, so the card's pill count
        // follows a state change at once.
        Geo geo = geo(ctx.layout(), corDeDestaque(tema), botoesDoCartao());

        // press sem dedo (teclado) solta sozinho depois de PRESS_MS
        if (botaoPreso >= 0 && !presoNoDedo && pressT.elapsedMs() > PRESS_MS) {
            release();
        }

        renderBackdrop(g, tema, geo);

        // The ranking sheet replaces everything else; it fades in with rankT and rises from 18 px
        // below.
        if (rankAberto) {
            float p = rankT.t(OVER_MS);
            int rise = Math.round((1f - Motion.OUT_CUBIC.apply(p)) * 18);
            g.pose().pushPose();
            g.pose().translate(0, rise, 0);
            Motion.withAlpha(g, p, () -> renderRanking(ctx, geo));
            g.pose().popPose();
            return;
        }

        // Before the first game only the start screen is drawn. After it, the board stays visible
        // behind the pause and game over cards.
        if (!jaJogou) {
            renderStartScreen(ctx, geo);
            return;
        }

        renderHeader(ctx, geo);
        renderBoard(ctx, geo);
        renderSide(ctx, geo);
        renderControls(ctx, geo);
        renderToast(ctx, geo);
        renderOverlay(ctx, geo);
    }

    private void renderBackdrop(GuiGraphics g, DeviceTheme tema, Geo geo) {
        // A fixed top colour per theme fades down to the surface colour tinted toward the accent:
        // 30% on dark themes and 16% on light ones.
        int cima = tema.dark ? 0xFF0A0E1C : 0xFFF2F5FF;
        int base = v2Bg(tema);
        int baixo = misturar(base, geo.accent(), tema.dark ? 0.30f : 0.16f);
        g.fillGradient(geo.x(), geo.y(), geo.x() + geo.w(), geo.y() + geo.h(), cima, baixo);
    }

    private void renderHeader(AppContext ctx, Geo geo) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme tema = ctx.theme();
        Font bold = Fonts.bold();

        drawScaled(g, bold, "Tetris", geo.x() + 16, geo.y() + 12, 1.6f, tema.onSurface);
        // The header's best includes the running score, so it climbs live once the stored best is
        // passed.
        int high = Math.max(ctx.snapshot().tetris().highScore(), pontos);
        draw(ctx, "Best " + high + " · Level " + nivel, geo.x() + 16, geo.y() + 30, v2Muted(tema));

        // pause / resume button
        g.pose().pushPose();
        Motion.scaleAround(g, geo.pause().cx(), geo.pause().cy(), btnScale(BTN_PAUSE));
        circleButton(g, geo.pause(), BTN_PAUSE, tema, 0);
        // Shows the pause bars while playing and a play triangle otherwise.
        if (emJogo) {
            int cx = geo.pause().cx(), cy = geo.pause().cy();
            g.fill(cx - 4, cy - 5, cx - 1, cy + 5, tema.onSurface);
            g.fill(cx + 1, cy - 5, cx + 4, cy + 5, tema.onSurface);
        } else {
            triangle(g, geo.pause().cx() + 1, geo.pause().cy(), 6, 1, tema.onSurface);
        }
        g.pose().popPose();

        // ranking button — podium icon
        g.pose().pushPose();
        Motion.scaleAround(g, geo.rank().cx(), geo.rank().cy(), btnScale(BTN_RANK));
        circleButton(g, geo.rank(), BTN_RANK, tema, 0);
        podiumGlyph(g, geo.rank().cx(), geo.rank().cy(), geo.accent());
        g.pose().popPose();
    }

    // ---- campo ---------------------------------------------------------

    private void renderBoard(AppContext ctx, Geo geo) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme tema = ctx.theme();
        int lado = geo.cell();
        int bx = geo.boardX(), by = geo.boardY();

        // moldura do campo
        roundedPanel(g, bx - 5, by - 5, geo.boardW() + 10, geo.boardH() + 10, 12,
                tema.dark ? 0xF0141A28 : 0xF5FFFFFF, 0);

        // grade em pontos
        int ponto = tema.dark ? 0x22FFFFFF : 0x14000000;
        // One-pixel dots at every cell corner: 21 x 11 = 231 dots, including the outer border.
        for (int linha = 0; linha <= LINHAS; linha++) {
            for (int coluna = 0; coluna <= COLUNAS; coluna++) {
                g.fill(bx + coluna * lado - 1, by + linha * lado - 1,
                        bx + coluna * lado, by + linha * lado, ponto);
            }
        }

        // todos os sprites presos ao board
        scissorLogical(ctx, bx, by, bx + geo.boardW(), by + geo.boardH());

        // colapso runs from 1 down to 0 over CLEAR_MS. When no clear is animating it is 0, and
        // blocks sit at their true rows.
        float colapso = clearT.running(CLEAR_MS) ? 1f - clearT.t(CLEAR_MS, Motion.OUT_CUBIC) : 0f;
        // blocos fixos (deslizam para baixo durante o colapso)
        for (int casa = 0; casa < grade.length; casa++) {
            int valor = grade[casa];
            if (valor == 0) continue;
            int linha = casa / COLUNAS;
            int coluna = casa - linha * COLUNAS;
            // Blocks are already stored in their compacted rows, so they are drawn lifted by the
            // rows they fell and eased down. Example: two rows cleared below, cell 12 and colapso
            // 0.5 give a 12 px lift.
            int recuo = colapso > 0f ? -Math.round(descida[linha] * lado * colapso) : 0;
            blocoCheio(g, bx + coluna * lado, by + linha * lado + recuo, lado - 1, PALETA[valor]);
        }

        // rastro do drop instantâneo
        if (trailT.running(TRAIL_MS)) {
            // p fades from 1 to 0. Each occupied column gets a gradient from transparent at
            // rastroDe up to alpha 0x55 * p at the bottom of the box.
            float p = 1f - trailT.t(TRAIL_MS, Motion.OUT_CUBIC);
            for (int usadas = colunasDe(rastroForma); usadas != 0; usadas &= usadas - 1) {
                int coluna = rastroCol + Integer.numberOfTrailingZeros(usadas);
                if (coluna < 0 || coluna >= COLUNAS) continue;
                int cx = bx + coluna * lado;
                // Rows are clamped to 0..LINHAS, so the streak stays on the board.
                g.fillGradient(cx + 1, by + Math.max(0, rastroDe) * lado,
                        cx + lado - 1, by + Math.min(LINHAS, rastroAte + 1) * lado,
                        withAlpha(rastroCor, 0), withAlpha(rastroCor, (int) (0x55 * p)));
            }
        }

        // baque da fixada
        if (lockT.running(LOCK_MS) && fixadoForma != 0) {
            // The landed piece is scaled from 1.14 back to 1 on a spring curve, about the centre
            // of its 4x4 box.
            float s = Motion.lerp(1.14f, 1f, lockT.t(LOCK_MS, Motion.SPRING));
            g.pose().pushPose();
            Motion.scaleAround(g, bx + (fixadoCol + 2.0f) * lado, by + (fixadoLin + 2.0f) * lado, s);
            for (int resto = fixadoForma; resto != 0; resto &= resto - 1) {
                int bit = Integer.numberOfTrailingZeros(resto);
                int coluna = fixadoCol + (bit & 3);
                int linha = fixadoLin + (bit >>> 2);
                if (linha < 0 || linha >= LINHAS || coluna < 0 || coluna >= COLUNAS) continue;
                blocoCheio(g, bx + coluna * lado, by + linha * lado, lado - 1, fixadoCor);
            }
            g.pose().popPose();
        }

        // peça fantasma (translated by the value's current x, so the shadow
        // slides under the piece mid-move)
        if (emJogo && !perdeu && tipoAtual > 0) {
            int forma = formaDe(tipoAtual, giro);
            int cor = PALETA[tipoAtual];
            // The ghost and the piece share dx, so the shadow slides sideways with the smoothed
            // piece while its row comes from the logical landing row.
            int pouso = alturaDePouso();
            float dx = (visX.get() - colPeca) * lado;
            float dy = (visY.get() - linPeca) * lado;

            g.pose().pushPose();
            g.pose().translate(dx, 0, 0);
            for (int resto = forma; resto != 0; resto &= resto - 1) {
                int bit = Integer.numberOfTrailingZeros(resto);
                int coluna = colPeca + (bit & 3);
                int alvo = pouso + (bit >>> 2);
                if (alvo < 0 || alvo >= LINHAS || coluna < 0 || coluna >= COLUNAS) continue;
                if (alvo == linPeca + (bit >>> 2)) continue; // já encostado: esconde a sombra dupla
                blocoFantasma(g, bx + coluna * lado, by + alvo * lado, lado - 1, cor);
            }
            g.pose().popPose();

            // peça móvel (posição visual suavizada + pulso de giro)
            g.pose().pushPose();
            g.pose().translate(dx, dy, 0);
            if (rotPop.running(ROT_MS)) {
                // Rotation pulse: sin(pi t) peaks halfway, so the scale goes 1, 1.10, 1 over
                // ROT_MS.
                float s = 1f + 0.10f * (float) Math.sin(Math.PI * rotPop.t(ROT_MS));
                Motion.scaleAround(g, bx + (colPeca + 2.0f) * lado, by + (linPeca + 2.0f) * lado, s);
            }
            for (int resto = forma; resto != 0; resto &= resto - 1) {
                int bit = Integer.numberOfTrailingZeros(resto);
                int coluna = colPeca + (bit & 3);
                int linha = linPeca + (bit >>> 2);
                // Only cells inside the board are drawn, even though cabe also accepts rows above
                // the top.
                if (linha < 0 || linha >= LINHAS || coluna < 0 || coluna >= COLUNAS) continue;
                blocoCheio(g, bx + coluna * lado, by + linha * lado, lado - 1, cor);
            }
            g.pose().popPose();
        }

        // flash branco da limpeza
        if (clearT.running(CLEAR_MS)) {
            float p = 1f - clearT.t(CLEAR_MS, Motion.OUT_CUBIC);
            // The flash band shrinks toward the middle of the row and fades as p falls; bh stays
            // at least 1 px.
            int bh = Math.max(1, (int) (lado * p));
            for (int i = 0; i < qtdCheias; i++) {
                int cy = by + linhasCheias[i] * lado + (lado - bh) / 2;
                g.fill(bx, cy, bx + geo.boardW(), cy + bh, withAlpha(0xFFFFFF, (int) (230 * p)));
            }
        }

        // The clipping set by scissorLogical above must be undone here, before the sidebar draws
        // outside the board.
        semRecorte(ctx);
    }

    // ---- lateral -------------------------------------------------------

    private void renderSide(AppContext ctx, Geo geo) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme tema = ctx.theme();
        int bg = tema.dark ? 0xE61A1F2A : 0xF2FFFFFF;

        // hold card (dimmed once the hold has been spent this piece)
        Rect hold = geo.hold();
        roundedPanel(g, hold.x(), hold.y(), hold.w(), hold.h(), 12, bg, 0);
        draw(ctx, "Hold", hold.x() + 10, hold.y() + 7, v2Muted(tema));
        // The held piece is drawn at alpha 110 after a swap, because guardar refuses a second swap
        // until the next piece spawns.
        if (tipoGuardado > 0) {
            miniatura(g, hold.x(), hold.y() + 20, hold.w(), tipoGuardado, 6,
                    guardaGasta ? 110 : 255);
        } else {
            drawCentered(ctx, "—", hold.x(), hold.y() + 28, hold.w(), v2Muted(tema));
        }

        // next card — fila de 3: a próxima + 2 do saco, a primeira maior e mais forte
        Rect next = geo.next();
        roundedPanel(g, next.x(), next.y(), next.w(), next.h(), 12, bg, 0);
        draw(ctx, "Next", next.x() + 10, next.y() + 7, v2Muted(tema));
        // The preview queue is tipoNaFila plus the next two bag entries. Since espiarSaco reads
        // the same slots puxarDoSaco consumes, what is shown is exactly what will spawn; a refill
        // here only adds pieces after them.
        int[] fila = {tipoNaFila, espiarSaco(0), espiarSaco(1)};
        // Each of the three slots gets a third of the card below its label, at least 24 px. Mini
        // pieces are centred vertically in their slot as if they were 4 cells tall.
        int slot = Math.max(24, (next.h() - 22) / 3);
        for (int i = 0; i < 3; i++) {
            if (fila[i] <= 0) continue;
            int mc = (i == 0) ? 6 : 5;   // a próxima peça é a maior
            miniatura(g, next.x(),
                    next.y() + 20 + i * slot + (slot - mc * 4) / 2,
                    next.w(), fila[i], mc, i == 0 ? 255 : 170);
        }

        // detecta a mudança → pop do número
        if (pontos != ultPontos) {
            // Change detection lives in render. Score pops only on jumps of 10 or more, so the
            // one-point steps of soft drop and gravity stay quiet; lines and level pop on every
            // change.
            if (ultPontos >= 0 && pontos - ultPontos >= 10) scoreT.start();
            ultPontos = pontos;
        }
        if (linhasFeitas != ultLinhas) {
            if (ultLinhas >= 0) linesT.start();
            ultLinhas = linhasFeitas;
        }
        if (nivel != ultNivel) {
            if (ultNivel >= 0) levelT.start();
            ultNivel = nivel;
        }

        cartaoStat(ctx, geo.cScore(), "Score", String.valueOf(pontos), 1.6f, tema.onSurface, scoreT);
        cartaoStat(ctx, geo.cLines(), "Lines", String.valueOf(linhasFeitas), 1.2f, tema.onSurface, linesT);
        cartaoStat(ctx, geo.cLevel(), "Level", String.valueOf(nivel), 1.2f, geo.accent(), levelT);
    }

    private void cartaoStat(AppContext ctx, Rect r, String label, String value,
                            float scale, int color, Motion.Timer pop) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme tema = ctx.theme();
        roundedPanel(g, r.x(), r.y(), r.w(), r.h(), 12,
                tema.dark ? 0xE61A1F2A : 0xF2FFFFFF, 0);
        draw(ctx, label, r.x() + 10, r.y() + 6, v2Muted(tema));

        // While the pop timer runs, the value is scaled from 1.28 back to 1 about its left edge
        // and vertical middle.
        boolean popping = pop.running(NUM_MS);
        if (popping) {
            g.pose().pushPose();
            Motion.scaleAround(g, r.x() + 10,
                    r.y() + 17 + 4.5f * scale,
                    Motion.lerp(1.28f, 1f, pop.t(NUM_MS, Motion.SPRING)));
        }
        drawScaled(g, Fonts.bold(), value, r.x() + 10, r.y() + 17, scale, color);
        if (popping) g.pose().popPose();
    }

    // ---- controles -----------------------------------------------------

    private void renderControls(AppContext ctx, Geo geo) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme tema = ctx.theme();
        int fg = tema.onSurface;
        int padPlate = tema.dark ? 0x33101725 : 0x22101725;

        // placas ligando os botões de cada metade (ficam atrás dos discos)
        int plateY = geo.ctrlCy()[BTN_LEFT] - 32;
        // Two plates: one from left to right, reaching 29 px past the outer centres, and one from
        // hold to rotate. They are drawn before the discs so they sit behind them.
        roundedPanel(g, geo.ctrlCx()[BTN_LEFT] - 29, plateY,
                geo.ctrlCx()[BTN_RIGHT] - geo.ctrlCx()[BTN_LEFT] + 58, 64, 26, padPlate, 0);
        roundedPanel(g, geo.ctrlCx()[BTN_HOLD] - 28, plateY,
                geo.ctrlCx()[BTN_ROTATE] - geo.ctrlCx()[BTN_HOLD] + 62, 64, 26, padPlate, 0);

        // discos dos botões (rotate sólido accent; o resto tonal surface)
        for (int i = 0; i < 6; i++) {
            // Rotate is the only disc filled with the accent; the others get the tonal surface
            // colour.
            boolean accentBtn = (i == BTN_ROTATE);
            Rect r = geo.ctrl(i);

            g.pose().pushPose();
            Motion.scaleAround(g, r.cx(), r.cy(), btnScale(i));
            // circleButton returns its fill colour, which the rotate and hold glyphs use to cut
            // gaps into themselves.
            int bg = circleButton(g, r, i, tema, accentBtn ? geo.accent() : 0);
            int cx = r.cx(), cy = r.cy();
            int ink = accentBtn ? v2OnAccent(geo.accent()) : fg;
            switch (i) {
                case BTN_LEFT -> triangle(g, cx - 1, cy, 8, 0, ink);
                case BTN_RIGHT -> triangle(g, cx + 1, cy, 8, 1, ink);
                case BTN_SOFT -> triangle(g, cx, cy, 8, 2, ink);
                case BTN_HARD -> {
                    triangle(g, cx, cy - 4, 6, 2, ink);
                    triangle(g, cx, cy + 2, 6, 2, ink);
                    g.fill(cx - 6, cy + 7, cx + 6, cy + 9, ink);
                }
                case BTN_ROTATE -> rotateGlyph(g, cx, cy, ink, bg);
                // default covers index 5, the hold button; its glyph dims while the hold is spent.
                default -> holdGlyph(g, cx, cy, guardaGasta ? withAlpha(ink, 90) : ink, bg);
            }
            g.pose().popPose();
        }
    }

    // ---- toast ("Tetris!" / "Level 3!") --------------------------------

    private void renderToast(AppContext ctx, Geo geo) {
        if (toast.isEmpty() || !toastT.running(TOAST_MS)) return;
        GuiGraphics g = ctx.graphics();
        long e = toastT.elapsedMs();
        // Timeline in ms: slide-in with overshoot over 220, fade-in over 160 and fade-out over the
        // last 300 (from 1200 to 1500). The pill starts 16 px above its rest point and drifts 10
        // px up while it fades out.
        float in = Motion.OUT_BACK.apply(Motion.clamp(e / (float) 220));
        float out = Motion.clamp((e - (TOAST_MS - 300)) / 300f);
        float alpha = Motion.clamp(e / 160f) * (1f - out);
        int tw = ctx.font().width(toast) + 24;
        int tx = geo.boardX() + (geo.boardW() - tw) / 2;
        int ty = geo.boardY() + 14 - Math.round((1f - in) * 16) - Math.round(out * 10);
        int ftw = tw;
        Motion.withAlpha(g, alpha, () -> {
            pill(g, tx, ty, ftw, 22, geo.accent());
            drawCentered(g, Fonts.bold(), toast, tx, ty + 7, ftw, v2OnAccent(geo.accent()));
        });
    }

    // ---- overlays -------------------------------------------------------

    private void renderOverlay(AppContext ctx, Geo geo) {
        if (emJogo) {
            overShown = false; // re-arma a cascata pra próxima tela
            return;            // em jogo: mundo limpo, sem véu
        }
        // Starts the entrance only on the first frame after play stops.
        if (!overShown) {
            overShown = true;
            overT.start();
        }
        GuiGraphics g = ctx.graphics();
        DeviceTheme tema = ctx.theme();
        Font bold = Fonts.bold();

        float p = overT.t(OVER_MS);
        int rise = Math.round((1f - Motion.OUT_BACK.apply(p)) * 22);
        int high = ctx.snapshot().tetris().highScore();
        // NEW BEST shows for a nonzero score at least equal to the stored high score.
        boolean record = perdeu && pontos > 0 && pontos >= high;

        Motion.withAlpha(g, p, () -> {
            // véu: opaco no game over, quase opaco na pausa
            g.fill(geo.x(), geo.y(), geo.x() + geo.w(), geo.y() + geo.h(),
                    perdeu ? (tema.dark ? 0xFF080B12 : 0xFFF2F5FA) : (tema.dark ? 0xF7070A12 : 0xF7F2F5FA));

            g.pose().pushPose();
            g.pose().translate(0, rise, 0);
            if (perdeu) {
                int top = geo.y() + 58;
                // faixa de recorde acima do título
                if (record) {
                    String r = "NEW BEST";
                    int rw = ctx.font().width(r) + 28;
                    pill(g, geo.x() + (geo.w() - rw) / 2, top - 34, rw, 22, 0xFFFFD166);
                    drawCentered(g, bold, r, geo.x() + (geo.w() - rw) / 2, top - 27, rw, 0xFF10141C);
                }
                textoEscaladoNoCentro(g, bold, "Game over", geo.cx(), top, 1.6f, 0xFFFF6B81);
                textoEscaladoNoCentro(g, bold, String.valueOf(pontos), geo.cx(), top + 28, 3.2f, tema.onSurface);
                drawCentered(ctx, "points", geo.x(), top + 70, geo.w(), v2Muted(tema));
                // Shows the piece that did not fit at spawn, which is left in tipoAtual; Math.max
                // keeps the type at 1 or more.
                miniatura(g, geo.x(), top + 92, geo.w(), Math.max(1, tipoAtual), 9, 255);

                int statY = top + 140;
                // Three equal columns inside a 32 px margin on each side; each chip is 10 px
                // narrower than its column to leave a gap.
                int colW = (geo.w() - 64) / 3;
                fichaStat(ctx, geo.x() + 32, statY, colW - 10, "Lines", String.valueOf(linhasFeitas), tema.onSurface);
                fichaStat(ctx, geo.x() + 32 + colW, statY, colW - 10, "Level", String.valueOf(nivel), geo.accent());
                fichaStat(ctx, geo.x() + 32 + colW * 2, statY, colW - 10, "Best", String.valueOf(Math.max(high, pontos)), 0xFFFFD166);

                pillButton(ctx, geo.ovA(), BTN_OV_A, "Play again", geo.accent(), v2OnAccent(geo.accent()));
                pillButton(ctx, geo.ovB(), BTN_OV_B, "Submit score", v2High(tema), tema.onSurface);
            } else {
                // Pause content sits 120 px above the middle; geo places the pills on its own.
                int top = geo.y() + geo.h() / 2 - 120;
                pauseGlyph(g, geo.cx(), top + 16, geo.accent());
                textoEscaladoNoCentro(g, bold, "Paused", geo.cx(), top + 44, 1.6f, tema.onSurface);
                drawCentered(ctx, pontos + " points · " + linhasFeitas + " lines · level " + nivel,
                        geo.x(), top + 74, geo.w(), v2Muted(tema));
                pillButton(ctx, geo.ovA(), BTN_OV_A, "Resume", geo.accent(), v2OnAccent(geo.accent()));
                pillButton(ctx, geo.ovB(), BTN_OV_B, "Restart", v2High(tema), tema.onSurface);
                pillButton(ctx, geo.ovC(), BTN_OV_C, "Exit", v2High(tema), tema.onSurface);
            }
            g.pose().popPose();
        });
    }

    private void renderStartScreen(AppContext ctx, Geo geo) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme tema = ctx.theme();
        Font bold = Fonts.bold();
        if (!overShown) {
            overShown = true;
            overT.start();
        }
        // The start cascade uses a longer 420 ms entrance than the 280 ms overlays.
        float p = overT.t(420, Motion.OUT_CUBIC);

        // peças fantasma caindo atrás
        scissorLogical(ctx, geo.x(), geo.y(), geo.x() + geo.w(), geo.y() + geo.h());
        int[] lanes = {20, 62, 104, 240, 282, 324};
        int[] types = {1, 3, 6, 2, 7, 4};
        for (int i = 0; i < lanes.length; i++) {
            long period = 5200 + i * 900L;
            // Each decorative piece loops over its own period (5200 ms plus 900 per lane) with a
            // 1700 ms phase shift per lane, so the lanes are out of step. With battery saver,
            // positions freeze at fixed fractions.
            float t = anim() ? (float) ((Motion.now() + i * 1700L) % period) / period : 0.35f + i * 0.08f;
            // A t from 0 to 1 carries the piece from 40 px above the screen to 40 px below it.
            int py = geo.y() - 40 + Math.round(t * (geo.h() + 80));
            miniatura(g, geo.x() + lanes[i] - 20, py, 40, types[i], 8, 26);
        }
        semRecorte(ctx);

        // cascata de cima pra baixo: mini tetrominós + título + ficha + dicas
        int top = geo.y() + 62;
        int mid = geo.cx();
        int[] tower = {3, 1, 2}; // T, I, O empilhadas
        int stackY = top;
        for (int i = 0; i < tower.length; i++) {
            // Each tower piece pops in 0.16 later than the one above, with overshoot. The factor
            // 1.5 lets the last one finish once p reaches about 0.88.
            float pop = Motion.OUT_BACK.apply(Motion.clamp(p * 1.5f - i * 0.16f));
            g.pose().pushPose();
            Motion.scaleAround(g, mid, top + 26, 0.6f + 0.4f * pop);
            miniatura(g, geo.x(), stackY, geo.w(), tower[i], 11, 255);
            g.pose().popPose();
            // Pieces stack by their occupied height in cells at 11 px per cell: T 2, I 1, O 2.
            stackY += alturaForma(tower[i]) * 11;
        }

        Motion.withAlpha(g, p, () -> {
            textoEscaladoNoCentro(g, bold, "TETRIS", mid, top + 84, 3.2f, tema.onSurface);
            drawCentered(ctx, "Fit the pieces, clear lines, level up", geo.x(), top + 120, geo.w(), v2Muted(tema));

            // ficha de stats histórica
            TetrisStats stats = ctx.snapshot().tetris();
            int chipY = top + 142;
            int colW = (geo.w() - 64) / 3;
            fichaStat(ctx, geo.x() + 32, chipY, colW - 10, "Best", String.valueOf(stats.highScore()), geo.accent());
            fichaStat(ctx, geo.x() + 32 + colW, chipY, colW - 10, "Games", String.valueOf(stats.gamesPlayed()), tema.onSurface);
            fichaStat(ctx, geo.x() + 32 + colW * 2, chipY, colW - 10, "Lines", String.valueOf(stats.linesCleared()), tema.onSurface);

            // teclas e o que fazem
            String[][] keys = {{"A D", "move"}, {"W", "rotate"}, {"S", "soft drop"},
                    {"Space", "hard drop"}, {"C", "hold"}, {"Tab", "ranking"}};
            // The key hints sit in three rows of two, 22 px apart, above the Play pill.
            int ky = geo.ovA().y() - 22 - 66;
            int capW = 46;
            for (int i = 0; i < keys.length; i++) {
                // Even indexes go in the left column and odd ones in the right.
                int kx = geo.x() + 32 + (i % 2) * ((geo.w() - 64) / 2);
                int ry = ky + (i / 2) * 22;
                pill(g, kx, ry, capW, 18, v2High(tema));
                drawCentered(ctx, keys[i][0], kx, ry + 5, capW, tema.onSurface);
                draw(ctx, keys[i][1], kx + capW + 10, ry + 5, v2Muted(tema));
            }
        });

        pillButton(ctx, geo.ovA(), BTN_OV_A, "Play", geo.accent(), v2OnAccent(geo.accent()));
        // botão de ranking também na tela inicial
        Rect rank = geo.rank();
        g.pose().pushPose();
        Motion.scaleAround(g, rank.cx(), rank.cy(), btnScale(BTN_RANK));
        circleButton(g, rank, BTN_RANK, tema, 0);
        podiumGlyph(g, rank.cx(), rank.cy(), geo.accent());
        g.pose().popPose();
    }

    private void fichaStat(AppContext ctx, int x, int y, int w, String label, String value, int color) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme tema = ctx.theme();
        roundedPanel(g, x, y, w, 44, 12, tema.dark ? 0xE61A1F2A : 0xF2FFFFFF, 0);
        drawScaled(g, ctx.font(), label, x + 10, y + 8, 0.85f, v2Muted(tema));
        drawScaled(g, Fonts.bold(), value, x + 10, y + 20, 1.6f, color);
    }

    // ---- ranking sheet --------------------------------------------------

    private record RankRow(String name, String tag, int points) {
    }

    private List<RankRow> rankRows(AppContext ctx) {
        TetrisStats stats = ctx.snapshot().tetris();
        // Both rows belong to the owner, named from the snapshot with a fallback label.
        String name = blank(ctx.snapshot().ownerName(), "You");
        List<RankRow> rows = new ArrayList<>(2);
        if (stats.highScore() > 0) rows.add(new RankRow(name, "Best", stats.highScore()));
        // Last game is listed only when it differs from the best, so an equal score is not shown
        // twice; the sort then puts the higher score first.
        if (stats.score() > 0 && stats.score() != stats.highScore()) {
            rows.add(new RankRow(name, "Last game", stats.score()));
        }
        rows.sort((a, b) -> Integer.compare(b.points(), a.points()));
        return rows;
    }

    private void renderRanking(AppContext ctx, Geo geo) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme tema = ctx.theme();
        Font bold = Fonts.bold();

        Rect back = geo.sheetBack();
        chevron(g, back.x() + 8, back.cy(), geo.accent());
        draw(ctx, "Back", back.x() + 16, back.y() + 8, geo.accent());
        textoEscaladoNoCentro(g, bold, "Ranking", geo.cx(), geo.y() + 9, 1.2f, tema.onSurface);

        TetrisStats stats = ctx.snapshot().tetris();
        drawCentered(ctx, stats.gamesPlayed() + " games · " + stats.linesCleared() + " lines total",
                geo.x(), geo.y() + 36, geo.w(), v2Muted(tema));

        List<RankRow> rows = rankRows(ctx);
        if (rows.isEmpty()) {
            int ey = geo.y() + geo.h() / 3;
            fillCircle(g, geo.cx(), ey + 24, 40, withAlpha(geo.accent(), 26));
            AppIcons.blit(g, this.id, geo.x() + (geo.w() - 48) / 2, ey, 48);
            textoEscaladoNoCentro(g, bold, "Nothing here yet", geo.cx(), ey + 62, 1.2f, tema.onSurface);
            drawCentered(ctx, "Finish a game and submit your score.", geo.x(), ey + 84, geo.w(), v2Muted(tema));
            return;
        }

        int ry = geo.y() + 60;
        for (int i = 0; i < rows.size(); i++) {
            RankRow row = rows.get(i);
            roundedPanel(g, geo.x() + 12, ry, geo.w() - 24, 52, 12, v2Card(tema), 0);
            // Medal colour by position: gold for the first row, silver for the second, bronze
            // otherwise.
            int medal = i == 0 ? 0xFFFFD166 : (i == 1 ? 0xFFC0C7D4 : 0xFFCD7F32);
            fillCircle(g, geo.x() + 12 + 26, ry + 26, 14, withAlpha(medal, 46));
            textoEscaladoNoCentro(g, bold, String.valueOf(i + 1), geo.x() + 12 + 26, ry + 18, 1.2f, medal);
            // The name is fitted to the card width minus room for the rank badge and the score.
            draw(ctx, fit(ctx, row.name(), geo.w() - 150), geo.x() + 12 + 50, ry + 14, tema.onSurface);
            draw(ctx, row.tag(), geo.x() + 12 + 50, ry + 28, v2Muted(tema));
            drawScaledRight(g, bold, String.valueOf(row.points()), geo.x() + geo.w() - 24, ry + 16, 1.6f, geo.accent());
            ry += 58;
        }
    }

    // ---- botões / primitivas de desenho ---------------------------------

    /** Desenha um botão redondo tonal/preenchido (scale já aplicada pelo caller). */
    private int circleButton(GuiGraphics g, Rect r, int id, DeviceTheme tema, int accent) {
        // A pressed button is darkened by 34 per channel and drops its highlight ring.
        boolean down = down(id);
        int base = (accent != 0) ? accent : (tema.dark ? 0xFF232A38 : 0xFFFFFFFF);
        int bg = down ? escurecer(base, 34) : base;
        fillCircle(g, r.cx(), r.cy(), r.w() / 2, bg);
        if (!down) ring(g, r.cx(), r.cy(), r.w() / 2, 1, withAlpha(0xFFFFFF, tema.dark ? 26 : 40));
        return bg;
    }

    /** Pílula do overlay com press-scale. */
    private void pillButton(AppContext ctx, Rect r, int id, String label, int bg, int fg) {
        GuiGraphics g = ctx.graphics();
        g.pose().pushPose();
        Motion.scaleAround(g, r.cx(), r.cy(), btnScale(id));
        pill(g, r.x(), r.y(), r.w(), r.h(), down(id) ? escurecer(bg, 30) : bg);
        drawCentered(g, Fonts.bold(), label, r.x(), r.y() + (r.h() - 9) / 2, r.w(), fg);
        g.pose().popPose();
    }

    /** Bloco cheio com chanfro (luz topo-esquerda, sombra base-direita e um
     *  brilho nos blocos grandes). */
    private static void blocoCheio(GuiGraphics g, int x, int y, int s, int color) {
        // Tiny cells get a flat square of at least 1 px, since a bevel would cover them entirely.
        if (s <= 2) {
            g.fill(x, y, x + Math.max(1, s), y + Math.max(1, s), color);
            return;
        }
        // The bevel is 2 px from 14 px cells up: lighter top and left edges, darker bottom and
        // right. The short shine line appears from 9 px.
        int b = s >= 14 ? 2 : 1;
        g.fill(x, y, x + s, y + s, color);
        g.fill(x, y, x + s, y + b, clarear(color, 72));
        g.fill(x, y, x + b, y + s, clarear(color, 46));
        g.fill(x, y + s - b, x + s, y + s, escurecer(color, 78));
        g.fill(x + s - b, y, x + s, y + s, escurecer(color, 50));
        if (s >= 9) {
            g.fill(x + b + 1, y + b + 1, x + s / 2 + 1, y + b + 2, withAlpha(0xFFFFFF, 75));
        }
    }

    /** Contorno da peça fantasma (+ interior quase transparente). */
    private static void blocoFantasma(GuiGraphics g, int x, int y, int s, int color) {
        // Below 3 px there is no room for both an outline and an interior, so nothing is drawn.
        if (s <= 2) return;
        int line = withAlpha(color, 175);
        g.fill(x, y, x + s, y + 1, line);
        g.fill(x, y + s - 1, x + s, y + s, line);
        g.fill(x, y, x + 1, y + s, line);
        g.fill(x + s - 1, y, x + s, y + s, line);
        g.fill(x + 1, y + 1, x + s - 1, y + s - 1, withAlpha(color, 38));
    }

    private static int alturaForma(int tipo) {
        // Height in cells of the spawn shape: the span from the highest to the lowest occupied
        // row. T: the row mask 6 gives 32 - 29 - 1 = 2.
        if (tipo <= 0 || tipo >= FORMAS.length || FORMAS[tipo] == null) return 0;
        int ocupadas = linhasDe(NASCIMENTO[tipo]);
        if (ocupadas == 0) return 0;
        return 32 - Integer.numberOfLeadingZeros(ocupadas)
                - Integer.numberOfTrailingZeros(ocupadas);
    }

    /** Mini-peça centralizada em x..x+w (preview hold/next). Alpha via ARGB. */
    private static void miniatura(GuiGraphics g, int x, int y, int w, int tipo, int lado, int alpha) {
        // Uses the spawn shape and centres its occupied columns in x..x+w, shifting out empty box
        // columns. Rows are shifted so the first occupied row sits at y. For the T, three columns
        // are used, so ox = x + (w - 3 * lado) / 2.
        if (tipo <= 0 || tipo >= FORMAS.length || FORMAS[tipo] == null) return;
        int forma = NASCIMENTO[tipo];
        int usadas = colunasDe(forma);
        if (usadas == 0) return;
        int primeiraCol = Integer.numberOfTrailingZeros(usadas);
        int larguraCel = 32 - Integer.numberOfLeadingZeros(usadas) - primeiraCol;
        int useLinhas = linhasDe(forma);
        int primeiraLin = Integer.numberOfTrailingZeros(useLinhas);
        int ox = x + (w - larguraCel * lado) / 2 - primeiraCol * lado;
        int color = withAlpha(PALETA[tipo], alpha);
        for (int resto = forma; resto != 0; resto &= resto - 1) {
            int bit = Integer.numberOfTrailingZeros(resto);
            blocoCheio(g, ox + (bit & 3) * lado, y + ((bit >>> 2) - primeiraLin) * lado, lado - 1, color);
        }
    }

    // ---- ícones desenhados ------------------------------------------------

    private static void triangle(GuiGraphics g, int cx, int cy, int s, int dir, int color) {
        // Draws s one-pixel strips. For dir 2 they are rows narrowing downward to a point; for 0
        // and 1 they are columns growing away from a tip on the left or right.
        for (int i = 0; i < s; i++) {
            if (dir == 2) { // down
                g.fill(cx - s + i, cy - s / 2 + i, cx + s - i, cy - s / 2 + i + 1, color);
            } else if (dir == 0) { // left
                g.fill(cx - s / 2 + i, cy - (i + 1), cx - s / 2 + i + 1, cy + (i + 1), color);
            } else { // right
                g.fill(cx + s / 2 - i - 1, cy - (i + 1), cx + s / 2 - i, cy + (i + 1), color);
            }
        }
    }

    private static void rotateGlyph(GuiGraphics g, int cx, int cy, int color, int bg) {
        ring(g, cx, cy + 1, 7, 2, color);
        // Painting the button colour over the ring's upper-right quarter opens the gap the arrow
        // sits in.
        g.fill(cx, cy - 8, cx + 10, cy + 1, bg); // abre um gap, perto do topo
        triangle(g, cx + 6, cy - 4, 4, 1, color); // seta no gap
    }

    /** Uma gaveta: retângulo + recorte em cunha. */
    private static void holdGlyph(GuiGraphics g, int cx, int cy, int color, int bg) {
        g.fill(cx - 5, cy - 7, cx + 5, cy + 7, color);
        // Cuts a notch of shrinking width into the bottom, using the background colour.
        for (int i = 0; i < 5; i++) {
            g.fill(cx - 5 + i, cy + 6 - i, cx + 5 - i, cy + 7 - i, bg);
        }
    }

    private static void chevron(GuiGraphics g, int cx, int cy, int cor) {
        for (int i = 0; i < 4; i++) {
            // Two diagonals of 2x2 squares that meet at the left point.
            g.fill(cx + 2 - i, cy - 4 + i, cx + 4 - i, cy - 2 + i, cor);
            g.fill(cx + 2 - i, cy + 2 - i, cx + 4 - i, cy + 4 - i, cor);
        }
    }

    private static void podiumGlyph(GuiGraphics g, int cx, int cy, int color) {
        // Three bars, tallest in the middle, with the side bars at reduced alpha.
        g.fill(cx - 7, cy + 1, cx - 3, cy + 6, withAlpha(color, 170));
        g.fill(cx - 2, cy - 5, cx + 2, cy + 6, color);
        g.fill(cx + 3, cy - 1, cx + 7, cy + 6, withAlpha(color, 170));
    }

    private static void pauseGlyph(GuiGraphics g, int cx, int cy, int color) {
        fillCircle(g, cx, cy, 20, withAlpha(color, 50));
        g.fill(cx - 7, cy - 9, cx - 2, cy + 9, color);
        g.fill(cx + 2, cy - 9, cx + 7, cy + 9, color);
    }

    // ---- press / release + animador -------------------------------------

    private boolean down(int id) {
        return botaoPreso == id;
    }

    private void press(int id) {
        press(id, false);
    }

    /** @param held true se preso por clique (solta no mouseReleased); false
     *  solta sozinho depois de PRESS_MS. */
    private void press(int id, boolean held) {
        // Only one button can be pressed at a time; a new press replaces the old one without
        // playing its release spring.
        botaoPreso = id;
        presoNoDedo = held;
        pressT.start();
    }

    /** Botão solto: spring de volta. */
    private void release() {
        // With nothing pressed there is nothing to spring back.
        if (botaoPreso < 0) return;
        botaoSolto = botaoPreso;
        releaseT.start();
        botaoPreso = -1;
    }

    private float btnScale(int id) {
        // Reduced motion leaves buttons at full size. A pressed button eases to 0.94 over
        // PRESS_MS, and the last released one springs back from 0.94 over SPRING_MS.
        if (Motion.reduced()) return 1f;
        if (id == botaoPreso) return Motion.lerp(1f, 0.94f, pressT.t(PRESS_MS, Motion.OUT_CUBIC));
        if (id == botaoSolto && releaseT.running(SPRING_MS)) {
            return Motion.lerp(0.94f, 1f, releaseT.t(SPRING_MS, Motion.SPRING));
        }
        return 1f;
    }

    private static boolean anim() {
        // Battery saver turns off decorative animation; the game rules run the same either way.
        return !ClientPrefs.batterySaver();
    }

    // ---- input -----------------------------------------------------------

    @Override
    public boolean mouseClicked(AppContext ctx, double mx, double my, int botao) {
        // Uses the same geometry as the frame being shown, so hit tests match what was drawn.
        Geo geo = geo(ctx.layout(), corDeDestaque(ctx.theme()), botoesDoCartao());

        if (rankAberto) {
            if (geo.sheetBack().has(mx, my)) openRanking(false);
            return true; // o fundo não toca
        }

        // Opening the ranking also pauses a running game.
        if (geo.rank().has(mx, my)) {
            press(BTN_RANK, true);
            openRanking(true);
            emJogo = false;
            return true;
        }

        // The pause button reacts only after the first game; on the game over card it only
        // animates.
        if (jaJogou && geo.pause().has(mx, my)) {
            press(BTN_PAUSE, true);
            if (perdeu) return true;
            if (emJogo) { // pausa
                emJogo = false;
            } else if (jaJogou) { // volta
                emJogo = true;
            } else {
                novaPartida();
            }
            return true;
        }

        if (!emJogo) {
            // While travaCartao counts down, every click on the card is swallowed.
            if (travaCartao > 0) return true;
            if (geo.ovA().has(mx, my)) {
                press(BTN_OV_A, true);
                // Play again first submits the finished game through reiniciar, then starts over.
                if (perdeu) reiniciar(ctx);
                else if (jaJogou) emJogo = true; // resume
                else novaPartida();              // play
                return true;
            }
            if (geo.ovB().has(mx, my)) {
                press(BTN_OV_B, true);
                if (perdeu) { // submit score
                    enviarPontos(ctx);
                    // Submitting sends the points and then opens the ranking. enviarPontos also
                    // pauses the game and records each finished game only once.
                    openRanking(true);
                } else if (jaJogou) { // restart (pausa)
                    // Restart from pause starts over without submitting the current game.
                    novaPartida();
                }
                return true;
            }
            // Exit is hit-tested only on the pause card, the one card with three pills.
            if (jaJogou && !perdeu && geo.ovC().has(mx, my)) {
                press(BTN_OV_C, true);
                ctx.screen().openApp(-1); // sai do Tetris → menu
                return true;
            }
            return true; // nada acima = nada a fazer
        }

        // campo
        for (int i = 0; i < 6; i++) {
            // A control acts once per click; holding the mouse does not repeat the move.
            if (!geo.ctrl(i).has(mx, my)) continue;
            press(i, true);
            switch (i) {
                case BTN_LEFT -> deslocar(-1);
                case BTN_RIGHT -> deslocar(1);
                case BTN_SOFT -> descer(false);
                case BTN_HARD -> despencar();
                case BTN_ROTATE -> girar();
                default -> guardar();
            }
            return true;
        }
        return true;
    }

    @Override
    public boolean mouseReleased(AppContext ctx, double mx, double my, int botao) {
        // Releases any pressed button wherever the mouse is released.
        release();
        return false; // não consome o evento
    }

    private void openRanking(boolean open) {
        // Closing leaves rankT as it is; only opening restarts the fade.
        rankAberto = open;
        if (open) rankT.start();
    }

    private static boolean teclaDeJogo(int tecla) {
        // teclas que o jogo consome
        return switch (tecla) {
            // Covers the keys keyPressed acts on in play, plus Tab, P and the Enter keys. It
            // decides which keys are consumed when the game is not accepting them.
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A,
                 GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D,
                 GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_R,
                 GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_V,
                 GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_H,
                 GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_LEFT_SHIFT,
                 GLFW.GLFW_KEY_TAB, GLFW.GLFW_KEY_P,
                 GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> true;
            default -> false;
        };
    }

    @Override
    public boolean keyPressed(AppContext ctx, int tecla, int scan, int mods) {
        // Tab works in every state and pauses the game when it opens the sheet.
        if (tecla == GLFW.GLFW_KEY_TAB) {
            openRanking(!rankAberto);
            if (rankAberto) emJogo = false;
            return true;
        }
        if (rankAberto) {
            // tecla de jogo fecha o ranking e é consumida; as outras passam adiante
            boolean fecha = teclaDeJogo(tecla);
            if (fecha) openRanking(false);
            return fecha;
        }

        if (!emJogo) {
            // tela inicial / game over / pausa → tecla de confirmação dispara
            // o botão principal sem precisar de mouse
            boolean confirma = tecla == GLFW.GLFW_KEY_ENTER || tecla == GLFW.GLFW_KEY_KP_ENTER
                    || tecla == GLFW.GLFW_KEY_SPACE;
            // Enter, keypad Enter or Space trigger the card's primary action, through the same
            // branches as clicking ovA.
            if (travaCartao <= 0 && confirma) {
                press(BTN_OV_A);
                if (perdeu) reiniciar(ctx);
                else if (jaJogou) emJogo = true;
                else novaPartida();
                return true;
            }
            return teclaDeJogo(tecla); // outra tecla de jogo = consome, não faz nada
        }

        // Each key also shows the matching on-screen button press, which render releases after
        // PRESS_MS.
        switch (tecla) {
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> {
                press(BTN_LEFT);
                deslocar(-1);
            }
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> {
                press(BTN_RIGHT);
                deslocar(1);
            }
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_R -> {
                press(BTN_ROTATE);
                girar();
            }
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_V -> {
                press(BTN_SOFT);
                descer(false);
            }
            case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_H -> {
                press(BTN_HARD);
                despencar();
            }
            case GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_LEFT_SHIFT -> {
                press(BTN_HOLD);
                guardar();
            }
            // P only pauses; resuming goes through the card.
            case GLFW.GLFW_KEY_P -> emJogo = false;
            default -> {
                // The Enter keys are consumed here; non-game keys return false so other handlers
                // see them.
                return teclaDeJogo(tecla);
            }
        }
        return true;
    }

    // ---- jogo -------------------------------------------------------------

    private void reiniciar(AppContext ctx) {
        // Submitting first keeps the finished score when Play again starts a fresh game.
        enviarPontos(ctx);
        novaPartida();
    }

    private void novaPartida() {
        Arrays.fill(grade, 0);
        pontos = 0;
        linhasFeitas = 0;
        nivel = 1;
        relogio = 0;
        perdeu = false;
        emJogo = true;
        jaJogou = true;
        enviado = false;
        tipoGuardado = 0;
        guardaGasta = false;
        // Stopping the timers keeps the old game's flash, streak, toast and thud off the new
        // board.
        clearT.stop();
        trailT.stop();
        toastT.stop();
        lockT.stop();

        // esvazia o saco e já deixa a próxima peça na fila antes de nascer a primeira
        sacoQtd = 0;
        // Resetting sacoQtd discards any leftover bag entries. sacoIni can stay where it is, since
        // every read is relative to it.
        tipoNaFila = puxarDoSaco();
        nascerPeca();
    }

    /** 7-bag: cada nova sacola é uma permutação aleatória dos 7 tetrominós. */
    private void encherSaco() {
        // Fisher-Yates from the end: each position swaps with an index at or below it drawn by
        // nextInt, so every order of the seven types is equally likely.
        int[] lote = {1, 2, 3, 4, 5, 6, 7};
        for (int fim = lote.length; fim > 1; fim--) { // Fisher-Yates
            int alvo = sorteio.nextInt(fim);
            int guarda = lote[fim - 1];
            lote[fim - 1] = lote[alvo];
            lote[alvo] = guarda;
        }
        for (int tipo : lote) {
            saco[(sacoIni + sacoQtd) & 15] = tipo; // buffer circular de 16
            sacoQtd++;
        }
    }

    /** Remove a primeira da sacola (refilia se precisar). */
    private int puxarDoSaco() {
        if (sacoQtd == 0) encherSaco();
        int tipo = saco[sacoIni];
        sacoIni = (sacoIni + 1) & 15;
        sacoQtd--;
        return tipo;
    }

    /** {@code adiante}: 0 = a que vem depois da próxima; 1 = a seguinte a essa
     * (refilia sob demanda, sem remover nada). */
    private int espiarSaco(int adiante) {
        while (sacoQtd <= adiante) encherSaco();
        // Reads without consuming: espiarSaco(0) is what puxarDoSaco returns next.
        return saco[(sacoIni + adiante) & 15];
    }

    private void nascerPeca() {
        // The 0 case covers an empty queue; otherwise the queued piece becomes current.
        tipoAtual = tipoNaFila == 0 ? puxarDoSaco() : tipoNaFila;
        tipoNaFila = puxarDoSaco(); // a seguinte já entra na fila
        giro = 0;
        colPeca = 3;
        linPeca = 0;
        guardaGasta = false;
        // Snapping the visual position keeps the new piece from sliding in from the old piece's
        // spot.
        colarVisual();
        // A blocked spawn ends the game; the piece keeps its type for the game over card.
        if (!cabe(colPeca, linPeca, giro)) {
            encerrar();
        }
    }

    private void colarVisual() {
        visX.snap(colPeca);
        visY.snap(linPeca);
        rotPop.stop();
    }

    private void encerrar() {
        perdeu = true;
        emJogo = false;
        travaCartao = 12; // alguns ticks de clique cego não acionam o cartão
    }

    private void deslocar(int passo) {
        if (!emJogo || perdeu) return;
        // Moves are all-or-nothing: a blocked step leaves position and animation untouched.
        if (!cabe(colPeca + passo, linPeca, giro)) return;
        colPeca += passo;
        visX.duration(PIECE_MS).easing(Motion.OUT_CUBIC).set(colPeca);
    }

    private void girar() {
        if (!emJogo || perdeu) return;
        // Rotation always goes to the next orientation. An O has only one, so destino is 0 and the
        // pulse still plays.
        int destino = (giro + 1) % FORMAS[tipoAtual].length;
        // Tries the turn in place, then shifted one and two columns each way, and takes the first
        // fit. If none fits, nothing changes.
        for (int desvio : new int[]{0, -1, 1, -2, 2}) { // kick simples
            if (cabe(colPeca + desvio, linPeca, destino)) {
                colPeca += desvio;
                giro = destino;
                visX.duration(PIECE_MS).easing(Motion.OUT_CUBIC).set(colPeca);
                rotPop.start();
                return;
            }
        }
    }

    private void descer(boolean gravidade) {
        if (!emJogo || perdeu) return;
        // A piece locks only when a step down is blocked, so one resting on the stack locks on the
        // next gravity tick or soft drop, with no extra delay.
        if (!cabe(colPeca, linPeca + 1, giro)) {
            fixarPeca();
            return;
        }
        linPeca++;
        pontos++; // 1 ponto por casa descida
        // Gravidade: o slide ocupa o intervalo inteiro da queda, linear.
        // Dedo: baque curto.
        long duracao = gravidade ? Math.max(PIECE_MS + 20, intervaloQueda() * 50L) : PIECE_MS;
        // Gravity slides over the whole drop interval, counting a tick as 50 ms: at level 1 that
        // is 18 * 50 = 900 ms. The 90 ms floor covers fast levels, where 2 * 50 gives 100 ms.
        visY.duration(duracao).easing(gravidade ? Motion.LINEAR : Motion.OUT_CUBIC).set(linPeca);
    }

    private void despencar() {
        if (!emJogo || perdeu) return;
        int partida = linPeca;
        // Moves the logical piece straight to the landing row without a slide, since fixarPeca
        // follows at once.
        while (cabe(colPeca, linPeca + 1, giro)) {
            linPeca++;
        }
        int percorrido = linPeca - partida;
        if (percorrido > 0 && anim()) {
            rastroForma = formaDe(tipoAtual, giro);
            rastroCol = colPeca;
            // Example: falling from row 0 to row 15 gives a streak from row 7 to row 18, the last
            // row of the box.
            rastroDe = Math.max(partida, linPeca - 8); // rastro de no máximo 8 linhas acima do pouso
            rastroAte = linPeca + 3;
            rastroCor = PALETA[tipoAtual];
            trailT.start();
        }
        pontos += percorrido * 2; // 2 pontos por casa no drop duro
        fixarPeca();
    }

    private void guardar() {
        if (!emJogo || perdeu || guardaGasta) return;
        int devolvido = tipoGuardado;
        tipoGuardado = tipoAtual;
        guardaGasta = true;
        // The first use of hold parks the piece and spawns the queued one.
        if (devolvido == 0) {
            nascerPeca();
            guardaGasta = true; // nascerPeca libera o hold; aqui ele continua gasto
            return;
        }
        // Later uses swap: the held piece returns at the spawn position in orientation 0.
        tipoAtual = devolvido;
        giro = 0;
        colPeca = 3;
        linPeca = 0;
        colarVisual();
        if (!cabe(colPeca, linPeca, giro)) encerrar();
    }

    private int alturaDePouso() {
        // Walks down from the current row until the next row would collide; only the ghost uses
        // it.
        int pouso = linPeca;
        while (cabe(colPeca, pouso + 1, giro)) pouso++;
        return pouso;
    }

    /** A forma cabe nesta posição? Aceita linhas acima do topo (spawn). */
    private boolean cabe(int x, int y, int rot) {
        // With no current piece nothing fits, so moves and spawn checks fail.
        if (tipoAtual <= 0) return false;
        for (int resto = formaDe(tipoAtual, rot); resto != 0; resto &= resto - 1) {
            int bit = Integer.numberOfTrailingZeros(resto);
            int coluna = x + (bit & 3);
            int linha = y + (bit >>> 2);
            // Left, right and bottom walls reject a cell; there is no top wall, so cells above row
            // 0 fit.
            if (coluna < 0 || coluna >= COLUNAS || linha >= LINHAS) return false;
            // Rows above the board are not looked up, which also keeps the index from going
            // negative.
            if (linha >= 0 && grade[linha * COLUNAS + coluna] != 0) return false;
        }
        return true;
    }

    private void fixarPeca() {
        int forma = formaDe(tipoAtual, giro);
        for (int resto = forma; resto != 0; resto &= resto - 1) {
            int bit = Integer.numberOfTrailingZeros(resto);
            int coluna = colPeca + (bit & 3);
            int linha = linPeca + (bit >>> 2);
            // Only cells inside the board are written into the grid.
            if (linha < 0 || linha >= LINHAS || coluna < 0 || coluna >= COLUNAS) continue;
            grade[linha * COLUNAS + coluna] = tipoAtual;
        }
        // With battery saver the thud is not scheduled; the grid write above happens either way.
        if (anim()) {
            fixadoForma = forma;
            fixadoCol = colPeca;
            fixadoLin = linPeca;
            fixadoCor = PALETA[tipoAtual];
            lockT.start();
        }
        // Clearing must run before the spawn so the new piece is tested against the compacted
        // grid.
        varrerLinhas();
        nascerPeca();
    }

    private boolean linhaCompleta(int linha) {
        int base = linha * COLUNAS;
        for (int coluna = 0; coluna < COLUNAS; coluna++) {
            if (grade[base + coluna] == 0) return false;
        }
        return true;
    }

    /** Limpa linhas cheias, prepara o flash e o colapso e agenda toasts de
     *  tetris/nível. */
    private void varrerLinhas() {
        // qtdCheias is reset on every lock, so the flash only ever shows the latest clear.
        qtdCheias = 0;
        int cheias = 0;
        int feitas = 0;
        for (int linha = 0; linha < LINHAS; linha++) {
            if (linhaCompleta(linha)) {
                // cheias marks full rows as bits 0..19 of an int; 20 rows fit in 32 bits.
                cheias |= 1 << linha;
                feitas++;
                if (qtdCheias < linhasCheias.length) linhasCheias[qtdCheias++] = linha;
            }
        }
        if (feitas == 0) return;

        // uma passada de baixo pra cima, compactando as linhas que sobram
        Arrays.fill(descida, 0);
        // Compaction: origem scans every row bottom-up while destino is the next free row from the
        // bottom; full rows are skipped and counted in caiu. Example: with rows 18 and 19 full,
        // caiu is 2 when row 17 is reached, so row 17 is copied to row 19 with descida 2.
        int destino = LINHAS - 1;
        int caiu = 0;
        for (int origem = LINHAS - 1; origem >= 0; origem--) {
            if (((cheias >>> origem) & 1) != 0) {
                caiu++;
            } else {
                if (destino != origem) {
                    System.arraycopy(grade, origem * COLUNAS, grade, destino * COLUNAS, COLUNAS);
                }
                // descida records, for the destination row, how many cleared rows lay below its
                // source.
                descida[destino--] = caiu;
            }
        }
        // The top caiu rows have no source left and are zeroed; they get the same descida even
        // though nothing is drawn there.
        while (destino >= 0) { // o topo vira vazio de verdade
            Arrays.fill(grade, destino * COLUNAS, destino * COLUNAS + COLUNAS, 0);
            descida[destino--] = caiu;
        }

        linhasFeitas += feitas;
        if (anim()) clearT.start();
        // The level used is the one before this clear. Example: two lines at level 3 give
        // PREMIO[2] * 3 = 900.
        pontos += PREMIO[Math.min(4, feitas)] * nivel;
        // The level is 1 plus the completed tens of lines. Going from 9 to 11 lines gives level 2
        // and a Level 2! toast.
        int nivelNovo = 1 + linhasFeitas / 10;

        if (feitas >= 4) {
            // When a four-line clear also raises the level, the second avisar replaces this toast.
            avisar("Tetris!");
        }
        if (nivelNovo > nivel) {
            nivel = nivelNovo;
            avisar("Level " + nivelNovo + "!");
        }
    }

    private void avisar(String message) {
        if (!anim()) return; // economia de bateria não avisa, só o placar muda
        toast = message;
        toastT.start();
    }

    /** Registra a partida (se pontuou) e sai do jogo. */
    private void enviarPontos(AppContext ctx) {
        // enviado stops one game from being sent twice, since both Play again and Submit score
        // call this. A zero score is never sent.
        if (pontos > 0 && !enviado) {
            DeviceClient.registrarPartidaDeTetris(ctx.ownerId(), pontos, linhasFeitas);
            enviado = true;
        }
        emJogo = false;
    }

    // ---- utilitários de cor ----------------------------------------------

    private static int deslocarCanais(int argb, int delta) {
        // Adds delta to each colour channel, clamped to 0..255, and keeps alpha. Example:
        // clarear(0xFF4CC9F0, 72) gives red 0x94 with green and blue capped at 0xFF, so
        // 0xFF94FFFF.
        int vermelho = Math.min(255, Math.max(0, ((argb >> 16) & 0xFF) + delta));
        int verde = Math.min(255, Math.max(0, ((argb >> 8) & 0xFF) + delta));
        int azul = Math.min(255, Math.max(0, (argb & 0xFF) + delta));
        return (argb & 0xFF000000) | (vermelho << 16) | (verde << 8) | azul;
    }

    private static int clarear(int argb, int quanto) {
        return deslocarCanais(argb, quanto);
    }

    private static int escurecer(int argb, int quanto) {
        return deslocarCanais(argb, -quanto);
    }

    private static int misturar(int a, int b, float t) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        // Linear mix per channel, truncated toward zero, with alpha forced opaque. Example: a
        // channel going from 0 toward 255 at t 0.3 gives 76.
        int r = (int) (ar + (br - ar) * t);
        int g = (int) (ag + (bg - ag) * t);
        int bl = (int) (ab + (bb - ab) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }
}
