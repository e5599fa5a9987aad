/*
 * Runs a 2048 game on the phone screen. The board is a 16-cell row-major grid. mover reads each
 * lane through the TRILHAS index tables, compresses it with comprimirFaixa, spawns a tile and
 * records slide paths for animation. render lays out and draws the intro screen, the animated
 * board, a four-button cross and the end overlay, storing every button rectangle in fields. The
 * input handlers hit-test against the rectangles from the last frame, and the flags comecou,
 * acabou, venceu and seguirJogando decide which screen shows and whether moves are accepted.
 */
package fab.celular.gui.apps;

import fab.celular.client.ClientPrefs;
import fab.celular.gui.AppContext;
import fab.celular.gui.DeviceLayout;
import fab.celular.gui.DeviceTheme;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.class_327;
import net.minecraft.class_332;
import org.lwjgl.glfw.GLFW;

/**
 * Jogo 2048 num tabuleiro 4×4.
 * Arraste no tabuleiro, use setas/WASD ou clique nos botões da cruz.
 */
public final class TwentyFortyEightApp extends AppScreen {

    /**
     * Board side; the loops and index maths below also hard-code 4 and 16, so those literals must
     * change together with N.
     */
    private static final int N = 4;
    /**
     * Slide, pop and grow durations in milliseconds, all measured from moveT's start; pop and grow
     * only begin once the slide time has passed.
     */
    private static final long SLIDE_MS = 140L;
    private static final long POP_MS = 240L;
    private static final long GROW_MS = 200L;
    /**
     * Largest board nudge in pixels while a drag is still below the swipe threshold.
     */
    private static final float DRAG_MAX = 6.0F;

    // Para cada direção, os índices de cada faixa na ordem em que as peças deslizam
    private static final int[][] TRILHAS = new int[4][16];
    static {
        // Lane eixo of direction dir occupies entries eixo*4 to eixo*4+3, listed from the wall the
        // tiles flow toward outward; for example RIGHT lane 0 is cells 3,2,1,0 and UP lane 1 is
        // cells 1,5,9,13.
        for (int dir=0; dir<4; dir++) {
            for (int eixo=0; eixo<4; eixo++) {
                for (int step=0; step<4; step++) {
                    int i = eixo*4 + step;
                    TRILHAS[dir][i] = switch (dir) {
                        case 0 -> eixo*4 + step;          // LEFT: fluxo para coluna 0
                        case 1 -> eixo*4 + (N-1 - step);  // RIGHT
                        case 2 -> step*4 + eixo;          // UP
                        default -> (N-1 - step)*4 + eixo; // DOWN
                    }; 
                }
            }
        }
    }

    /**
     * Cell index is row*4 + column; 0 marks an empty cell, any other value is the tile's number.
     */
    private final int[] grade = new int[16]; 
    private final Random sorteio = new Random();
    /**
     * Score and count of accepted moves; both are reset only by partidaNova.
     */
    private int pontos, jogadas;
    /**
     * acabou means no move is left, venceu means a 2048 tile was made, seguirJogando means the
     * player dismissed the win card, and comecou means the intro screen was left.
     */
    private boolean acabou, venceu, seguirJogando, comecou;

    // arraste/deslize
    private double arrasteX, arrasteY;
    /**
     * Set once a drag has produced a move, so the rest of that drag is ignored until the next
     * click clears it.
     */
    private boolean gestoGasto;

    // Layout
    private int tabX, tabY, tabLado, casa, folga;
    private int cruzX, cruzY, cruzR;
    private int novoX, novoY, novoW, novoH;
    private int acaoAX, acaoAY, acaoAW, acaoAH;
    private int acaoBX, acaoBY, acaoBW, acaoBH;
    /**
     * True only while the end overlay has drawn the Keep playing button, which gates its hit test.
     */
    private boolean acaoBVisivel;

    // Animações
    private record Rastro(int origem, int destino, int valor) {}
    private List<Rastro> rastros = new ArrayList<>();
    /**
     * Cells that received a merge in the last move; they get the pop scale after the slide.
     */
    private boolean[] fundidoEm = new boolean[16];
    private final Motion.Timer moveT = new Motion.Timer();
    /**
     * Cell of the most recently spawned tile, drawn with the grow animation; -1 for none.
     */
    private int casaNova = -1;
    private int ganho;
    private final Motion.Timer gainT = new Motion.Timer();
    private final Motion.Timer overT = new Motion.Timer();
    private final Motion.Timer startT = new Motion.Timer();
    private boolean overShown; 

    /**
     * Board offset that follows a short drag and eases back to zero over 150 ms.
     */
    private final Motion.Value dragVX = new Motion.Value(0f, 150, Motion.OUT_CUBIC);
    private final Motion.Value dragVY = new Motion.Value(0f, 150, Motion.OUT_CUBIC);

    /**
     * Button ids: 0-3 are the cross (left, up, down, right), 4 is New game, 5 the primary action,
     * 6 Keep playing.
     */
    private int botaoPreso = -1; 
    /**
     * Pointer presses are released in mouseReleased; key presses have no release event, so render
     * releases them after 90 ms.
     */
    private boolean presoNoDedo; 
    private final Motion.Timer pressT = new Motion.Timer();
    private int botaoSolto = -1;
    private final Motion.Timer releaseT = new Motion.Timer();

    public TwentyFortyEightApp() {
        super("2048", 12);
        partidaNova();
        startT.start(); 
    }

    @Override
    public void onOpen(AppContext ctx) {
        // Replays the intro entrance only while the intro is still showing.
        if (!comecou) startT.start();
    }

    // ── Núcleo mecânico ─────────────────────────────────────────────────────

    private void partidaNova() {
        // Timers and animation lists are cleared so a restart never replays the previous game's
        // slide or end overlay.
        Arrays.fill(grade, 0);
        pontos = 0; jogadas = 0; acabou = false; venceu = false; seguirJogando = false;
        rastros = new ArrayList<>();
        fundidoEm = new boolean[16];
        moveT.stop(); gainT.stop(); overT.stop(); overShown = false;
        brotarPeca(); brotarPeca();
        // Cleared after the two opening spawns so the starting tiles appear at full size instead
        // of growing.
        casaNova = -1;
    }

    private void brotarPeca() {
        // Collects the empty cells and picks one uniformly; the value is 4 with chance 1 in 10,
        // otherwise 2.
        int[] vagas = new int[16];
        int n = 0;
        for (int i=0; i<16; i++) {
            if (grade[i] == 0) {
                vagas[n++] = i;
            }
        }
        // A full board spawns nothing and leaves casaNova unchanged.
        if (n == 0) return;
        int local = vagas[sorteio.nextInt(n)];
        grade[local] = (sorteio.nextInt(10) == 0) ? 4 : 2;
        casaNova = local;
    }

    /**
     * Compresses one lane toward index 0, merging each pair at most once, and fills whereMoved
     * with each source slot's destination slot (-1 if empty). Example [2,2,2,0]: the first 2 goes
     * to slot 0, the second merges there into 4 (score +4), the third goes to slot 1, giving
     * [4,2,0,0] and whereMoved [0,0,1,-1].
     */
    private boolean comprimirFaixa(int[] linha, boolean[] gerouMerge, int[] whereMoved) {
        int[] out = new int[N];
        int esc = 0;
        boolean ultMerge = false;
        boolean moveu = false;
        for (int i=0; i<N; i++) {
            int v = linha[i];
            if (v == 0) {
                whereMoved[i] = -1;
                continue;
            }
            // ultMerge is cleared right after a merge, so [2,2,4,4] becomes [4,8,0,0] rather than
            // merging the new 4 again.
            if (ultMerge && out[esc - 1] == v) {
                out[esc - 1] = v * 2;
                gerouMerge[esc - 1] = true; 
                whereMoved[i] = esc - 1;  
                pontos += v * 2;
                if (v * 2 == 2048) venceu = true;
                ultMerge = false;
                moveu = true;
            } else {
                whereMoved[i] = esc;
                out[esc++] = v;
                ultMerge = true;
            }
        }
        // Also flags a move when tiles only slid without merging.
        for (int i=0; i<N; i++) {
            moveu |= (out[i] != linha[i]);
            linha[i] = out[i];
        }
        return moveu;
    }

    /**
     * Applies one move in direction dir: 0 = left, 1 = right, 2 = up, 3 = down. Returns false,
     * changing nothing visible, if the game is over, the win card is up or no tile can move. In
     * that case no new tile spawns and the move counter stays the same.
     */
    private boolean mover(int dir) {
        // The same flags gate both the drawn end overlay and input, so a blocked move and a
        // visible overlay always coincide.
        if (acabou || (venceu && !seguirJogando)) return false;
        int[] t = TRILHAS[dir];
        int pontosAntes = pontos;
        List<Rastro> novos = new ArrayList<>(16);
        boolean[] novosMerge = new boolean[16];
        int[] line = new int[N];
        boolean[] gerouMerge = new boolean[N];
        int[] whereMoved = new int[N];
        boolean movedAny = false;
        for (int eixo=0; eixo<N; eixo++) {
            int base = eixo * N;
            for (int i=0; i<N; i++) {
                line[i] = grade[t[base + i]];
            }
            // Snapshot of pre-merge values, used as the values of the sliding tiles.
            int[] antes = line.clone();
            Arrays.fill(gerouMerge, false);
            movedAny |= comprimirFaixa(line, gerouMerge, whereMoved);
            for (int i=0; i<N; i++) {
                int idx = t[base + i];
                grade[idx] = line[i];
                if (gerouMerge[i]) novosMerge[idx] = true;
            }
            for (int i=0; i<N; i++) {
                if (whereMoved[i] >= 0) {
                    // Every non-empty tile gets a path, including tiles that stay put, because the
                    // slide phase draws only these paths and not the grid.
                    novos.add(new Rastro(t[base + i], t[base + whereMoved[i]], antes[i]));
                }
            }
        }
        // The grid was rewritten lane by lane, but with identical values, so returning here leaves
        // it unchanged.
        if (!movedAny) return false; 

        brotarPeca();
        jogadas++;
        rastros = novos; 
        fundidoEm = novosMerge;
        moveT.start();
        ganho = pontos - pontosAntes;
        if (ganho > 0) gainT.start();
        // The stored best is updated as soon as the score passes it, not only at game end.
        if (pontos > ClientPrefs.best2048()) ClientPrefs.setBest2048(pontos);
        // Checked after the spawn, so a board filled by the new tile with no equal neighbours ends
        // the game.
        if (!temJogada()) acabou = true;
        return true;
    }

    /**
     * Any empty cell, or equal values in a cell and its neighbour below (not last row) or to the
     * right (not last column), means a move exists.
     */
    private boolean temJogada() {
        for (int i=0; i<16; i++) {
            int v = grade[i];
            if (v == 0) return true;
            if (i / N + 1 < N && grade[i + N] == v) return true;
            if (i % N + 1 < N && grade[i + 1] == v) return true;
        }
        return false;
    }

    private int maiorPeca() {
        int m = 0;
        for (int v : grade) m = Math.max(m, v);
        return m;
    }

    // ── Pinturas e Cores ─────────────────────────────────────────────────────

    private static int corVazia(DeviceTheme th) { return th.dark ? 0xFF141A24 : 0xFFE6EBF3; }

    private static int corDaPeca(int v, int acento, DeviceTheme th) {
        // Maps the tile to log2 of its value scaled over ten steps: 2 gives t=0 (first neutral), 4
        // gives t=0.1 (second neutral), 64 gives t=0.5 (80% of the way to the accent), 2048 gives
        // t=1 (70% from accent to the warm tone); larger tiles clamp to 2048's colour.
        int expoente = 31 - Integer.numberOfLeadingZeros(Math.max(2, v)); 
        float t = Math.min(1f, Math.max(0f, (expoente - 1) / 10f)); 
        
        // Gradiente: neutro -> neutro alto -> destaque -> tom claro quente
        int cor1 = th.dark ? 0xFF2E3546 : 0xFFDFE5EF;
        int cor2 = th.dark ? 0xFF3D4658 : 0xFFCFD8E6;
        int cor3 = acento; 
        int cor4 = 0xFFFFF3D6;

        if (t <= 0.1f) return corEntre(cor1, cor2, t / 0.1f);
        if (t <= 0.6f) return corEntre(cor2, cor3, (t - 0.1f) / 0.5f);
        return corEntre(cor3, cor4, (t - 0.6f) / 0.4f * 0.7f);
    }

    /**
     * Blends each RGB channel linearly and truncates it; the result is always fully opaque
     * whatever the inputs' alpha.
     */
    private static int corEntre(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bb = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bb;
    }

    // ── Animações da Interface ──────────────────────────────────────────────

    private void press(int id, boolean haDedo) {
        // Restarting pressT makes every press animate from full size, even when the same button is
        // pressed again.
        botaoPreso = id;
        presoNoDedo = haDedo;
        pressT.start();
    }

    private void release() {
        // Hands the pressed id to the release spring; does nothing if no button is held.
        if (botaoPreso < 0) return;
        botaoSolto = botaoPreso;
        releaseT.start();
        botaoPreso = -1;
    }

    /**
     * A pressed button shrinks to 94% over 90 ms; after release it springs back over 240 ms; with
     * reduced motion it stays at full size.
     */
    private float btnScale(int id) {
        if (Motion.reduced()) return 1f;
        if (id == botaoPreso) return Motion.lerp(1f, 0.94f, pressT.t(90, Motion.OUT_CUBIC));
        if (id == botaoSolto && releaseT.running(240))
            return Motion.lerp(0.94f, 1f, releaseT.t(240, Motion.SPRING));
        return 1f;
    }

    // ── Desenho ─────────────────────────────────────────────────────────────

    @Override
    public void render(AppContext ctx, int mx, int my, float delta) {
        class_332 g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        class_327 bold = Fonts.bold();
        DeviceLayout s = ctx.layout();
        
        int x = s.screenX;
        int y = s.screenY + 22;
        int w = s.screenW;
        int h = Math.max(80, s.navBarY - y);
        int accent = corDeDestaque(th);
        int muted = v2Muted(th);

        g.method_25294(x, y, x + w, y + h, v2Bg(th));

        // Auto-release for key presses.
        if (botaoPreso >= 0 && !presoNoDedo && pressT.elapsedMs() > 90) release();

        // Layout do tabuleiro
        folga = 10;
        // 114 px are reserved above the board and 118 below for the cross; e.g. lado=253 gives
        // casa=(253-50)/4=50 and tabLado=250, and the smaller board is centred horizontally.
        int lado = Math.min(w - 32, h - 114 - 118);
        casa = (lado - folga * (N + 1)) / N;
        tabLado = casa * N + folga * (N + 1);
        tabX = x + (w - tabLado) / 2;
        tabY = y + 114;

        cruzX = x + w / 2;
        cruzY = tabY + tabLado + 62;
        cruzR = 18;

        // Tela de abertura enquanto a partida não começou
        if (!comecou) {
            telaInicio(ctx, x, y, w, h, accent, mx, my);
            return;
        }

        // Cabeçalho
        drawScaled(g, bold, "2048", x + 16, y + 12, 1.6f, th.onSurface);
        // Shows a hint until the first move, then the move count with singular or plural.
        String pista = (jogadas == 0) ? "Join matching pieces" : (jogadas + (jogadas == 1 ? " move" : " moves"));
        draw(ctx, pista, x + 16, y + 30, muted);

        // Botão Reiniciar no cabeçalho
        novoW = bold.method_1727("New game") + 40;
        novoH = 28;
        novoX = x + w - 16 - novoW;
        novoY = y + 8;
        boolean naNovo = inside(mx, my, novoX, novoY, novoW, novoH);
        // Each button is scaled inside its own push/pop so the press animation does not affect the
        // rest of the frame.
        g.method_51448().method_22903();
        Motion.scaleAround(g, novoX + novoW / 2f, novoY + novoH / 2f, btnScale(4));
        int bgNovo = naNovo ? v2High(th) : v2Card(th);
        pill(g, novoX, novoY, novoW, novoH, bgNovo);
        glifoRecomecar(g, novoX + 16, novoY + novoH / 2, accent, bgNovo);
        draw(g, bold, "New game", novoX + 26, novoY + (novoH - 9) / 2, th.onSurface);
        g.method_51448().method_22909();

        // Painel de pontuação e recorde
        int painelY = y + 50;
        int painelW = w - 32;
        roundedPanel(g, x + 16, painelY, painelW, 52, 12, v2Card(th), 0);
        drawScaled(g, ctx.font(), "Score", x + 30, painelY + 10, 0.85f, muted);
        drawScaled(g, bold, String.valueOf(pontos), x + 30, painelY + 24, 1.6f, th.onSurface);

        // Shows the live score as best while it is ahead, even before the stored value is read
        // back.
        int melhor = Math.max(pontos, ClientPrefs.best2048());
        drawScaledRight(g, ctx.font(), "Best", x + w - 30, painelY + 10, 0.85f, muted);
        drawScaledRight(g, bold, String.valueOf(melhor), x + w - 30, painelY + 24, 1.2f, accent);
        
        // Ganho flutuante
        if (ganho > 0 && gainT.running(500)) {
            float p = gainT.t(500, Motion.OUT_CUBIC);
            // The gain label sits right of the score text at its 1.6 scale, rises 22 px and fades
            // out over 500 ms.
            int gainX = x + 30 + (int)(bold.method_1727(String.valueOf(pontos)) * 1.6f) + 12;
            int gainY = painelY + 24 - Math.round(p * 22);
            String txt = "+" + ganho;
            Motion.withAlpha(g, 1f - p, () -> drawScaled(g, bold, txt, gainX, gainY, 1.2f, accent));
        }

        // Tabuleiro
        long tDesde = (!moveT.started() || Motion.reduced()) ? Long.MAX_VALUE : moveT.elapsedMs();
        // During the slide only the recorded paths are drawn; a merged pair shows as two tiles
        // converging on one cell.
        boolean animando = tDesde < SLIDE_MS && !rastros.isEmpty();

        g.method_51448().method_22903();
        // The whole board, empty cells included, is shifted by the drag offset.
        g.method_51448().method_46416(dragVX.get(), dragVY.get(), 0f);

        roundedPanel(g, tabX, tabY, tabLado, tabLado, 12, v2Card(th), 0);
        for (int c=0; c<16; c++) roundedPanel(g, casaX(c % N), casaY(c / N), casa, casa, 6, corVazia(th), 0);

        if (animando) {
            float p = Motion.OUT_CUBIC.apply(tDesde / (float) SLIDE_MS);
            for (Rastro r : rastros) {
                int rx = Math.round(Motion.lerp(casaX(r.origem() % N), casaX(r.destino() % N), p));
                int ry = Math.round(Motion.lerp(casaY(r.origem() / N), casaY(r.destino() / N), p));
                peca(g, bold, rx, ry, casa, r.valor(), 1f, accent, th);
            }
        } else {
            for (int c=0; c<16; c++) {
                int v = grade[c];
                if (v == 0) continue;
                float escala = 1f;
                if (c == casaNova) {
                    // Grow and pop progress start counting only after the slide time has passed,
                    // so a new or merged tile stays still until the slide ends.
                    float t = Motion.clamp((tDesde - SLIDE_MS) / (float) GROW_MS);
                    escala = Motion.OUT_BACK.apply(t);
                } else if (fundidoEm[c]) {
                    float t = Motion.clamp((tDesde - SLIDE_MS) / (float) POP_MS);
                    escala = Motion.lerp(1.16f, 1f, Motion.SPRING.apply(t));
                }
                // Skips tiles scaled to almost nothing, e.g. a new tile at the very start of its
                // grow.
                if (escala <= 0.01f) continue;
                peca(g, bold, casaX(c % N), casaY(c / N), casa, v, escala, accent, th);
            }
        }
        g.method_51448().method_22909();

        // Cruz de controle com setas
        for (int i = 0; i<4; i++) {
            int bxx = cruzX + cruzDx(i);
            int byy = cruzY + cruzDy(i);
            // Hover uses a circular test; the click test adds 3 px of tolerance.
            boolean naBtn = Math.hypot(mx - bxx, my - byy) <= cruzR;
            g.method_51448().method_22903();
            Motion.scaleAround(g, bxx, byy, btnScale(i));
            fillCircle(g, bxx, byy, cruzR, naBtn ? v2High(th) : v2Card(th));
            seta(g, bxx, byy, i, th.onSurface);
            g.method_51448().method_22909();
        }
        
        // Dicas de controle
        drawScaled(g, ctx.font(), "Swipe the board", x + 16, cruzY - 12, 0.85f, muted);
        drawScaled(g, ctx.font(), "or use arrows and WASD", x + 16, cruzY + 2, 0.85f, muted);

        // An all-empty board shows no largest-tile badge.
        int maior = maiorPeca();
        if (maior > 0) {
            // Maior peça, à direita da cruz
            int blocoX = x + w - 16 - 40;
            peca(g, bold, blocoX, cruzY - 20, 40, maior, 1f, accent, th);
            textoEscaladoNoCentro(g, ctx.font(), "largest", blocoX + 20, cruzY + 24, 0.85f, muted);
        }

        // TELA FIM DE JOGO
        boolean overAtivo = acabou || (venceu && !seguirJogando);
        // Edge detection starts the overlay entrance once, when the overlay first appears, not on
        // every frame it stays visible.
        if (overAtivo != overShown) { overShown = overAtivo; if (overAtivo) overT.start(); }
        // Cleared every frame so the Keep playing hit area exists only when telaFim has just drawn
        // it.
        acaoBVisivel = false;
        if (overAtivo) telaFim(ctx, x, y, w, h, accent, mx, my);
    }

    // ── Tela Inicial ──

    private void telaInicio(AppContext ctx, int x, int y, int w, int h, int accent, int mx, int my) {
        class_332 g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        class_327 bold = Fonts.bold();
        int muted = v2Muted(th);

        // Intro entrance progress over 420 ms, shared by the logo, texts and demo.
        float apar = startT.t(420, Motion.OUT_CUBIC);

        // Logotipo 2048 em peças
        String[] ch = {"2", "0", "4", "8"};
        int[] pv = {2, 32, 256, 2048};
        int bloco = 60, gap = 8;
        int tiles = bloco * 4 + gap * 3;
        int xi = x + (w - tiles) / 2;
        // Bobs the logo up and down by 3 px, one cycle every 2π·700 ms (about 4.4 s).
        int yi = y + 74 + (Motion.reduced() ? 0 : Math.round((float) Math.sin(Motion.now() / 700.0) * 3));
        for (int i = 0; i < 4; i++) {
            // Staggers the four logo tiles: the last one starts at apar=0.225 and finishes at
            // apar=0.85.
            float vez = Motion.clamp(apar * 1.6f - i * 0.12f);
            float reveal = Motion.OUT_BACK.apply(vez);
            int bx = xi + i * (bloco + gap);
            int by = yi + Math.round((1f - reveal) * 18);
            int cor = corDaPeca(pv[i], accent, th);
            g.method_51448().method_22903();
            Motion.scaleAround(g, bx + bloco / 2f, by + bloco / 2f, 0.7f + 0.3f * reveal);
            roundedPanel(g, bx, by, bloco, bloco, 12, cor, 0);
            float gs = 2.0f * (bloco / 52f);
            // Glyph scale follows tile size, 2.0 for a 52 px tile, and the text is raised by half
            // of a 9-pixel line times that scale to centre it.
            textoEscaladoNoCentro(g, bold, ch[i], bx + bloco / 2, by + (int) (bloco / 2 - 4.5f * gs), gs, v2OnAccent(cor));
            g.method_51448().method_22909();
        }

        // Textos de apresentação
        Motion.withAlpha(g, apar, () -> {
            textoEscaladoNoCentro(g, bold, "Join matching pieces", x + w / 2, y + 166, 1.2f, th.onSurface);
            drawCentered(ctx, "Swipe the board to reach the 2048 piece.", x, y + 188, w, muted);
            int tmd = ClientPrefs.best2048();
            String selo = (tmd > 0) ? "Best  " + tmd : "No best score yet";
            int sw = ctx.font().method_1727(selo) + 34;
            pill(g, x + (w - sw) / 2, y + 210, sw, 26, v2Card(th));
            fillCircle(g, x + (w - sw) / 2 + 16, y + 223, 5, accent);
            drawCentered(ctx, selo, x + (w - sw) / 2 + 10, y + 219, sw, th.onSurface);
        });

        // Demonstrações de fusão
        int caixa = 52;
        int yDemo = y + 258;
        int wDemo = caixa * 3 + 76;
        int xDemo = x + (w - wDemo) / 2;
        Motion.withAlpha(g, apar, () -> {
            roundedPanel(g, x + 16, yDemo - 16, w - 32, caixa + 44, 12, v2Card(th), 0);
            peca(g, bold, xDemo, yDemo, caixa, 2, 1f, accent, th);
            textoEscaladoNoCentro(g, bold, "+", xDemo + caixa + 18, yDemo + caixa / 2 - 6, 1.2f, v2Muted(th));
            peca(g, bold, xDemo + caixa + 36, yDemo, caixa, 2, 1f, accent, th);
            int ax = xDemo + caixa * 2 + 52;
            // Six columns of shrinking height draw a right-pointing arrow between the demo tiles.
            for (int i = 0; i < 6; i++) g.method_25294(ax + i, yDemo + caixa / 2 - (6 - i), ax + i + 1, yDemo + caixa / 2 + (6 - i), v2Muted(th));
            // The result tile pulses by ±6% unless motion is reduced.
            float batida = Motion.reduced() ? 1f : 1f + 0.06f * (float) Math.sin(Motion.now() / 320.0);
            g.method_51448().method_22903();
            Motion.scaleAround(g, xDemo + caixa * 2 + 76 + caixa / 2f, yDemo + caixa / 2f, batida);
            peca(g, bold, xDemo + caixa * 2 + 76, yDemo, caixa, 4, 1f, accent, th);
            g.method_51448().method_22909();
            drawCentered(ctx, "two matching pieces double", x + 16, yDemo + caixa + 12, w - 32, v2Muted(th));
        });

        // Botão principal Jogar
        acaoAW = 176;
        acaoAH = 40;
        acaoAX = x + (w - acaoAW) / 2;
        acaoAY = y + h - 74;
        boolean naA = inside(mx, my, acaoAX, acaoAY, acaoAW, acaoAH);
        g.method_51448().method_22903();
        Motion.scaleAround(g, acaoAX + acaoAW / 2f, acaoAY + acaoAH / 2f, btnScale(5));
        pill(g, acaoAX, acaoAY, acaoAW, acaoAH, naA ? withAlpha(accent, 230) : accent);
        textoEscaladoNoCentro(g, bold, "Play", acaoAX + acaoAW / 2, acaoAY + 13, 1.2f, v2OnAccent(accent));
        g.method_51448().method_22909();

        drawCentered(ctx, "Swipe the board · arrows or WASD", x, y + h - 24, w, muted);
        acaoBVisivel = false;
    }

    // ── Tela Fim de Jogo e Vitória ──

    private void telaFim(AppContext ctx, int x, int y, int w, int h, int accent, int mx, int my) {
        class_332 g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        class_327 bold = Fonts.bold();
        int muted = v2Muted(th);
        // Overlay fade and slide-up over 300 ms; the overshoot curve lets the content rise 20 px
        // and settle.
        float entrada = overT.t(300);
        float e = Motion.OUT_BACK.apply(entrada);
        int sobe = Math.round((1f - e) * 20);
        // Because mover stores the score as best once it is exceeded, equality here means this
        // game set the record.
        boolean novoRecorde = pontos > 0 && pontos >= ClientPrefs.best2048();

        acaoAW = w - 64;
        acaoAH = 40;
        acaoAX = x + 32;
        acaoAY = y + h - 108;
        acaoBX = acaoAX;
        acaoBY = acaoAY + 48;
        acaoBW = acaoAW;
        acaoBH = 36;
        // Keep playing is offered only after a win on a board that still has moves.
        acaoBVisivel = venceu && !acabou;

        Motion.withAlpha(g, entrada, () -> {
            g.method_25294(x, y, x + w, y + h, th.dark ? 0xE60A0D14 : 0xE6F2F5FA);
            g.method_51448().method_22903();
            g.method_51448().method_46416(0, sobe, 0);
            int sy = y + 70;
            if (novoRecorde) {
                String tag = "NEW BEST";
                int tw = ctx.font().method_1727(tag) + 28;
                pill(g, x + (w - tw) / 2, sy - 34, tw, 22, accent);
                drawCentered(g, bold, tag, x + (w - tw) / 2, sy - 27, tw, v2OnAccent(accent));
            }
            textoEscaladoNoCentro(g, bold, acabou ? "Game over" : "You win!", x + w / 2, sy, 1.6f,
                    acabou ? th.onSurface : accent);
            textoEscaladoNoCentro(g, bold, String.valueOf(pontos), x + w / 2, sy + 30, 3.2f, th.onSurface);
            drawCentered(ctx, "points", x, sy + 72, w, muted);

            // Maior peça da partida
            int maior = maiorPeca();
            int ph = 56;
            int pox = x + w / 2 - ph / 2;
            int poy = sy + 96;
            // At least 2 so an empty board still draws a valid tile.
            peca(g, bold, pox, poy, ph, Math.max(2, maior), 1f, accent, th);
            drawCentered(ctx, "largest piece", x, poy + ph + 8, w, muted);

            // Estatísticas
            int fcy = poy + ph + 30;
            int larg = (w - 64) / 2;
            fichaStat(ctx, x + 32, fcy, larg - 6, "Best", String.valueOf(ClientPrefs.best2048()), accent);
            fichaStat(ctx, x + 32 + larg + 6, fcy, larg - 6, "Moves", String.valueOf(jogadas), th.onSurface);
            g.method_51448().method_22909();
        });

        // Botões para Recomeçar ou Continuar jogando
        boolean naA = inside(mx, my, acaoAX, acaoAY, acaoAW, acaoAH);
        g.method_51448().method_22903();
        Motion.scaleAround(g, acaoAX + acaoAW / 2f, acaoAY + acaoAH / 2f, btnScale(5));
        pill(g, acaoAX, acaoAY, acaoAW, acaoAH, naA ? withAlpha(accent, 230) : accent);
        textoEscaladoNoCentro(g, bold, acabou ? "Play again" : "Restart", acaoAX + acaoAW / 2, acaoAY + 13, 1.2f, v2OnAccent(accent));
        g.method_51448().method_22909();

        if (acaoBVisivel) {
            boolean naB = inside(mx, my, acaoBX, acaoBY, acaoBW, acaoBH);
            g.method_51448().method_22903();
            Motion.scaleAround(g, acaoBX + acaoBW / 2f, acaoBY + acaoBH / 2f, btnScale(6));
            pill(g, acaoBX, acaoBY, acaoBW, acaoBH, naB ? v2High(th) : v2Card(th));
            drawCentered(g, bold, "Keep playing", acaoBX, acaoBY + (acaoBH - 9) / 2, acaoBW, th.onSurface);
            g.method_51448().method_22909();
        }
    }

    private void fichaStat(AppContext ctx, int x, int y, int w, String label, String valor, int cor) {
        class_332 g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        roundedPanel(g, x, y, w, 44, 12, v2Card(th), 0);
        drawScaled(g, ctx.font(), label, x + 12, y + 9, 0.85f, v2Muted(th));
        drawScaled(g, Fonts.bold(), valor, x + 12, y + 21, 1.6f, cor);
    }

    // ── Auxiliares de posicionamento ─────────────────────────────────────────

    private int casaX(int c) { return tabX + folga + c * (casa + folga); }
    /**
     * Column or row 0..3 to the cell's top-left pixel: the border gap, then one tile plus gap per
     * step; e.g. tabX=20, folga=10, casa=50 puts column 2 at 150.
     */
    private int casaY(int r) { return tabY + folga + r * (casa + folga); }

    /**
     * Cross offsets for ids 0-3: left, up, down, right, 32 px from the centre.
     */
    private int cruzDx(int i) { return i == 0 ? -32 : i == 3 ? 32 : 0; }
    private int cruzDy(int i) { return i == 1 ? -32 : i == 2 ? 32 : 0; }

    private void peca(class_332 g, class_327 bold, int tx, int ty, int tam, int v, float escala, int acento, DeviceTheme th) {
        int cor = corDaPeca(v, acento, th);
        String sv = String.valueOf(v);
        // Text scale shrinks with digit count (2.0, 1.6, then 1.25 for four or more digits) and
        // with tile size relative to 52 px.
        float s = (sv.length() <= 2 ? 2.0f : sv.length() == 3 ? 1.6f : 1.25f) * (tam / 52f);
        // The pose stack is only touched when the scale differs noticeably from 1.
        boolean umbra = escala < 0.999f || escala > 1.001f;
        if (umbra) {
            g.method_51448().method_22903();
            Motion.scaleAround(g, tx + tam / 2f, ty + tam / 2f, escala);
        }
        roundedPanel(g, tx, ty, tam, tam, Math.max(4, tam / 8), cor, 0);
        textoEscaladoNoCentro(g, bold, sv, tx + tam / 2, ty + (int) (tam / 2 - 4.5f * s), s, v2OnAccent(cor));
        if (umbra) g.method_51448().method_22909();
    }

    /**
     * Draws a five-row triangle whose rows widen by one pixel each side; dir uses the cross ids,
     * with id 2 (down) taking the default branch.
     */
    private static void seta(class_332 g, int cx, int cy, int dir, int cor) {
        int c = 5;
        for (int i = 0; i<c; i++) {
            int alc = i + 1;
            switch (dir) {
                case 0 -> g.method_25294(cx - 4 + i, cy - alc, cx - 3 + i, cy + alc, cor);
                case 1 -> g.method_25294(cx - alc, cy - 4 + i, cx + alc, cy - 3 + i, cor);
                case 3 -> g.method_25294(cx + 3 - i, cy - alc, cx + 4 - i, cy + alc, cor);
                default -> g.method_25294(cx - alc, cy + 3 - i, cx + alc, cy + 4 - i, cor);
            }
        }
    }

    /**
     * A background-coloured rectangle cuts a gap in the ring's upper right, and a four-row
     * triangle in that gap forms the arrowhead.
     */
    private static void glifoRecomecar(class_332 g, int cx, int cy, int cor, int bgCor) {
        ring(g, cx, cy, 6, 2, cor);
        g.method_25294(cx + 1, cy - 9, cx + 10, cy - 2, bgCor);
        for (int i = 0; i < 4; i++) {
            g.method_25294(cx + 2, cy - 8 + i, cx + 7 - i, cy - 7 + i, cor);
        }
    }

    // ── Interação ───────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(AppContext ctx, double mx, double my, int btn) {
        // Every click starts a fresh gesture: drag totals, the spent flag and the board offset are
        // reset.
        arrasteX = 0.0; arrasteY = 0.0; gestoGasto = false;
        dragVX.snap(0f); dragVY.snap(0f);

        // On the intro only the Play button starts the game, and every click is consumed.
        if (!comecou) {
            if (inside(mx, my, acaoAX, acaoAY, acaoAW, acaoAH)) {
                press(5, true);
                comecou = true;
            }
            return true;
        }

        // While the overlay is up, clicks never reach the board or the cross beneath it.
        boolean overAtivo = acabou || (venceu && !seguirJogando);
        if (overAtivo) {
            if (inside(mx, my, acaoAX, acaoAY, acaoAW, acaoAH)) { press(5, true); partidaNova(); return true; }
            if (acaoBVisivel && inside(mx, my, acaoBX, acaoBY, acaoBW, acaoBH)) {
                press(6, true); seguirJogando = true; return true;
            }
            return true;
        }

        if (inside(mx, my, novoX, novoY, novoW, novoH)) { press(4, true); partidaNova(); return true; }
        for (int i=0; i<4; i++) {
            if (Math.hypot(mx - (cruzX + cruzDx(i)), my - (cruzY + cruzDy(i))) <= cruzR + 3) {
                press(i, true);
                // Converts the cross id (left, up, down, right) into mover's direction code (0, 2,
                // 3, 1).
                int dir = (i==0) ? 0 : (i==1) ? 2 : (i==2) ? 3 : 1;
                return mover(dir);
            }
        }
        
        // Consumes the click only inside the board, where a drag may follow.
        return inside(mx, my, tabX, tabY, tabLado, tabLado);
    }

    @Override
    public boolean mouseDragged(AppContext ctx, double mx, double my, int btn, double dx, double dy) {
        // Drags on the intro, or after a swipe has already moved, are consumed without effect.
        if (!comecou || gestoGasto) return true;
        arrasteX += dx;
        arrasteY += dy;
        double ax = Math.abs(arrasteX), ay = Math.abs(arrasteY);
        // Below 18 px the board follows the dominant axis at 35% of the drag, clamped to ±6 px;
        // e.g. arrasteX=10 nudges it 3.5 px.
        if (Math.max(ax, ay) < 18) {
            if (ax > ay) { dragVX.snap((float) Math.max(-DRAG_MAX, Math.min(DRAG_MAX, arrasteX * 0.35))); dragVY.snap(0f); }
            else         { dragVY.snap((float) Math.max(-DRAG_MAX, Math.min(DRAG_MAX, arrasteY * 0.35))); dragVX.snap(0f); }
            return true;
        }
        gestoGasto = true;
        dragVX.set(0f); dragVY.set(0f);
        // The dominant axis and its sign pick the direction; a blocked move still spends the
        // gesture.
        if (ax > ay) mover(arrasteX > 0 ? 1 : 0); 
        else         mover(arrasteY > 0 ? 3 : 2);
        return true;
    }

    @Override
    public boolean mouseReleased(AppContext ctx, double mx, double my, int btn) {
        // Ends any pointer press and eases the drag offset back, without consuming the event.
        release();
        dragVX.set(0f); dragVY.set(0f);
        return false;
    }

    @Override
    public boolean keyPressed(AppContext ctx, int key, int scan, int mods) {
        // Any key leaves the intro; unrecognised keys undo this in the default branch so they do
        // not dismiss it.
        boolean comecouAgora = !comecou;
        if (comecouAgora) comecou = true;
        switch (key) {
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP:    press(1, false); mover(2); return true;
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN:  press(2, false); mover(3); return true;
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT:  press(0, false); mover(0); return true;
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT: press(3, false); mover(1); return true;
            // R and N restart at any time, even in the middle of a game.
            case GLFW.GLFW_KEY_R, GLFW.GLFW_KEY_N:     press(4, false); partidaNova(); return true;
            // Confirm restarts after a loss or continues after a win; otherwise it is consumed
            // with no effect.
            case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER: {
                if (acabou) {
                    partidaNova();
                } else if (venceu && !seguirJogando) {
                    seguirJogando = true; 
                }
                return true;
            }
            default:
                if (comecouAgora) comecou = false; 
                return false;
        }
    }
}
