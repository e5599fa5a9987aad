/*
 * Runs a 4×4 sliding-tile merge game on a device-style screen, keeping the cells in one row-major
 * int array. Each move copies the board out one lane at a time through a precomputed index table,
 * compresses the lane toward its first slot and writes it back. It then spawns a piece and checks
 * whether any move remains. render recomputes the layout every frame and stores the button, pad
 * and board rectangles in fields; the mouse handlers hit-test against those stored rectangles, so
 * they act on the last drawn frame. Keys, the arrow pad and drags all feed the same move routine,
 * which leaves trails, merged cells, the spawned cell and timers for render to animate.
 */
package com.lanvotro.gui.apps;

import com.lanvotro.client.ClientPrefs;
import com.lanvotro.gui.AppContext;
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

/**
 * 2048 itself.
 */
public final class TwentyFortyEightApp extends AppScreen {
    /**
     * Board side length; the board arrays are sized N * N.
     */
    private static final int N = 4;

    // ---- feel timings (ms). ----
    private static final long SLIDE_MS = 140;   // committed-slide ease
    /**
     * POP_MS and GROW_MS count from the end of the slide, because render subtracts SLIDE_MS before
     * dividing by them.
     */
    private static final long POP_MS = 240;     // merged piece overshoot settle
    private static final long GROW_MS = 200;    // spawned piece grow-in
    private static final long GAIN_MS = 500;    // "+N" float / score gain peak length
    private static final long OVER_MS = 300;    // end-card entrance (back-out overshoot)

    /**
     * The offset is 0.35 of the accumulated drag, so the cap is reached near 17 px, just under the
     * 18 px threshold that commits a move.
     */
    private static final float DRAG_MAX = 6f;   // follow-finger rubber band limit

    /**
     * TRILHAS[d] holds the 16 cell indices as four lanes of four, each ordered from the edge that
     * pieces slide toward: 0 left, 1 right, 2 up, 3 down. For direction 1, lane 0 is cells 3, 2,
     * 1, 0, so compressing toward slot 0 pushes pieces to column 3.
     */
    private static final int[][] TRILHAS = new int[4][16];

    static {
        for (int direcao = 0; direcao < 4; direcao++) {
            for (int linha = 0; linha < N; linha++) {
                for (int i = 0; i < N; i++) {
                    int exemplo;
                    switch (direcao) {
                        case 0:
                            exemplo = linha * N + i;
                            break;
                        case 1:
                            exemplo = linha * N + (N - 1 - i);
                            break;
                        case 2:
                            // Directions 2 and 3 walk column linha, top to bottom or bottom to
                            // top.
                            exemplo = i * N + linha;
                            break;
                        default:
                            exemplo = (N - 1 - i) * N + linha;
                            break;
                    }
                    TRILHAS[direcao][linha * N + i] = exemplo;
                }
            }
        }
    }

    /**
     * Cell index is row * N + column; 0 is empty, otherwise the piece value.
     */
    private final int[] grade = new int[N * N];
    private final Random sorteio = new Random();
    private int pontos;
    private int jogadas;
    /**
     * acabou means no move remains; venceu, once set by a 2048 merge, freezes moves behind the win
     * card until seguirJogando is set.
     */
    private boolean acabou;
    private boolean venceu;
    private boolean seguirJogando;
    /**
     * False while the start screen shows; render, the mouse handlers and keyPressed all branch on
     * it.
     */
    private boolean comecou;
    private double arrasteX;
    private double arrasteY;
    /**
     * Set once the current drag has committed a move, so one press-and-drag makes at most one
     * move; each click clears it.
     */
    private boolean gestoGasto;

    /**
     * Written by render every frame and read by the mouse handlers.
     */
    private int tabX;
    private int tabY;
    private int tabLado;
    /**
     * casa is the cell side and folga the gap between cells and around the board edge.
     */
    private int casa;
    private int folga;
    /**
     * Centre of the arrow pad and the radius of each disc.
     */
    private int cruzX;
    private int cruzY;
    private int cruzR;
    /**
     * Rectangle of the New game pill.
     */
    private int novoX;
    private int novoY;
    private int novoW;
    private int novoH;

    /**
     * Primary button (Play, Play again or Restart); the start screen and the end card both lay it
     * out here.
     */
    private int acaoAX;
    private int acaoAY;
    private int acaoAW;
    private int acaoAH;
    /**
     * Keep playing button; its hit test also needs acaoBVisivel.
     */
    private int acaoBX;
    private int acaoBY;
    private int acaoBW;
    private int acaoBH;
    private boolean acaoBVisivel;

    // ---- motion state ----

    private record Rastro(int origem, int destino, int valor) {
    }

    /**
     * Trails of the last move: one per piece that existed before it, from its old cell to its
     * landing cell, carrying its pre-move value, so both halves of a merge are drawn converging on
     * one cell.
     */
    private List<Rastro> rastros = new ArrayList<>();
    /**
     * Cells holding a merge result from the last move; render pops them.
     */
    private boolean[] fundidoEm = new boolean[N * N];
    /**
     * Started on each move that changed the board; its elapsed time drives the slide, pop and
     * grow.
     */
    private final Motion.Timer moveT = new Motion.Timer();
    /**
     * Cell of the latest spawned piece, or -1 when no piece should grow in.
     */
    private int casaNova = -1;
    /**
     * Points gained by the last move, shown as the floating "+N".
     */
    private int ganho;
    private final Motion.Timer gainT = new Motion.Timer();
    private final Motion.Timer overT = new Motion.Timer();
    private final Motion.Timer startT = new Motion.Timer();
    /**
     * Whether the end card was showing on the previous frame; overT restarts only when this flips
     * to true.
     */
    private boolean overShown;

    /**
     * Board offset for the rubber band: snap jumps at once, set eases over 150 ms.
     */
    private final Motion.Value dragVX = new Motion.Value(0f, 150L, Motion.OUT_CUBIC);
    private final Motion.Value dragVY = new Motion.Value(0f, 150L, Motion.OUT_CUBIC);

    /**
     * Pressed control id (0 left, 1 up, 2 down, 3 right, 4 New game, 5 primary, 6 Keep playing) or
     * -1; presoNoDedo separates mouse holds from key presses.
     */
    private int botaoPreso = -1;
    private boolean presoNoDedo;
    private final Motion.Timer pressT = new Motion.Timer();
    /**
     * Last released id, which plays the rebound while releaseT runs.
     */
    private int botaoSolto = -1;
    private final Motion.Timer releaseT = new Motion.Timer();

    /**
     * Deals the opening board and starts the intro entrance timer.
     */
    public TwentyFortyEightApp() {
        super("2048", 12);
        partidaNova();
        startT.start();
    }

    @Override
    public void onOpen(AppContext contexto) {
        // Replays the intro only while still on the start screen; a running game is left as it is.
        if (!comecou) startT.start();
    }

    /**
     * Resets score, moves, flags and animation state and deals two pieces; comecou and the stored
     * best are left untouched.
     */
    private void partidaNova() {
        Arrays.fill(grade, 0);
        pontos = 0;
        jogadas = 0;
        acabou = false;
        venceu = false;
        seguirJogando = false;
        // clear all transient animation state so nothing stale is painted after a reset.
        rastros = new ArrayList<>();
        fundidoEm = new boolean[N * N];
        moveT.stop();
        gainT.stop();
        overT.stop();
        overShown = false;
        brotarPeca();
        brotarPeca();
        casaNova = -1; // opening spawns are present, not newly born — no grow/pop on them.
    }

    /**
     * Collects the empty cells and picks one uniformly; with no empty cell it returns without
     * changing grade or casaNova.
     */
    private void brotarPeca() {
        int[] vagas = new int[N * N];
        int n = 0;
        for (int i = 0; i < N * N; i++) {
            if (grade[i] == 0) vagas[n++] = i;
        }
        if (n == 0) return;
        int i = vagas[sorteio.nextInt(n)];
        // nextInt(10) == 0 holds for one value in ten, so about 10% of spawns are 4s.
        grade[i] = sorteio.nextInt(10) == 0 ? 4 : 2;
        casaNova = i;
    }

    /**
     * Compresses one line toward the slot-0 end, reporting per-input landing slot and merges.
     */
    private boolean comprimirFaixa(int[] linha, boolean[] merge, int[] alvo) {
        // novo receives the compacted lane; k is its next free slot, and teve says whether novo[k
        // - 1] may still absorb an equal piece.
        int[] novo = new int[N];
        int k = 0;
        boolean teve = false;
        boolean mexeu = false;
        for (int i = 0; i < N; i++) {
            int valor = linha[i];
            if (valor == 0) {
                alvo[i] = -1;
                continue;
            }
            // teve is cleared after a merge so a merge result can't merge again in the same move:
            // [2,2,4,0] becomes [4,4,0,0], not [8,0,0,0].
            if (teve && novo[k - 1] == valor) {
                novo[k - 1] = valor * 2;
                merge[k - 1] = true;
                alvo[i] = k - 1;
                // The score rises by the new piece's value, so merging two 8s adds 16.
                pontos += valor * 2;
                if (valor * 2 == 2048) venceu = true;
                teve = false;
                mexeu = true;
            } else {
                // Example [2,2,2,0]: alvo becomes [0,0,1,-1], merge[0] is true and the lane ends
                // as [4,2,0,0].
                alvo[i] = k;
                novo[k++] = valor;
                teve = true;
            }
        }
        // This comparison also catches pure slides with no merge, such as [0,2,0,0] becoming
        // [2,0,0,0]; the lane is copied back in place for the caller.
        for (int i = 0; i < N; i++) {
            mexeu |= novo[i] != linha[i];
            linha[i] = novo[i];
        }
        return mexeu;
    }

    /**
     * Returns whether the board changed. It is refused while the game is lost or the win card
     * blocks moves. When the board changes it spawns a piece, counts the move, publishes the
     * animation state, starts the timers, saves a new best and checks for game over.
     */
    private boolean mover(int direcao) {
        if (acabou || (venceu && !seguirJogando)) return false;
        int[] trilha = TRILHAS[direcao];
        int antes = pontos;
        List<Rastro> novosRastros = new ArrayList<>(N * N);
        // Build into a FRESH array (swapped in only when something moved) so an input that
        // early-exits can't leave a half-cleared fundidoEm for the renderer to animate.
        boolean[] fundirNovo = new boolean[N * N];
        // Scratch arrays reused for each lane: merge is cleared per lane and alvo is fully
        // rewritten by comprimirFaixa.
        int[] pilha = new int[N];
        boolean[] merge = new boolean[N];
        int[] alvo = new int[N];
        boolean mexeu = false;
        for (int seg = 0; seg < N; seg++) {
            int base = seg * N;
            for (int i = 0; i < N; i++) {
                pilha[i] = grade[trilha[base + i]];
            }
            // Keeps the pre-move values, since pilha is overwritten and trails must show what each
            // piece held while sliding.
            int[] antes2 = pilha.clone();
            Arrays.fill(merge, false);
            mexeu |= comprimirFaixa(pilha, merge, alvo);
            for (int i = 0; i < N; i++) {
                int celula = trilha[base + i];
                // Written back unconditionally; when a lane didn't change, these are the same
                // values.
                grade[celula] = pilha[i];
                if (merge[i]) fundirNovo[celula] = true;
            }
            // Trail endpoints map lane slots back to board cells through the same trilha entries.
            for (int i = 0; i < N; i++) {
                if (alvo[i] >= 0) {
                    novosRastros.add(new Rastro(
                            trilha[base + i],
                            trilha[base + alvo[i]],
                            antes2[i]));
                }
            }
        }
        // Nothing moved: no spawn, no move count, and the previous animation state stays as it
        // was.
        if (!mexeu) return false;
        // The spawn comes before temJogada so the check sees the new piece.
        brotarPeca();
        jogadas++;
        rastros = novosRastros;
        fundidoEm = fundirNovo;
        moveT.start();
        // Example: merging 4+4 and 2+2 in one move raises pontos by 8 + 4, so ganho is 12.
        ganho = pontos - antes;
        if (ganho > 0) gainT.start();
        // New highs are stored on the move that makes them, so at the end card a record score
        // equals the stored best.
        if (pontos > ClientPrefs.best2048()) {
            ClientPrefs.setBest2048(pontos);
        }
        if (!temJogada()) {
            acabou = true;
        }
        return true;
    }

    /**
     * Compares each cell with its right and lower neighbours, which covers every adjacent pair
     * once; any empty cell means a move exists.
     */
    private boolean temJogada() {
        for (int i = 0; i < N * N; i++) {
            int valor = grade[i];
            if (valor == 0) return true;
            // i / N + 1 < N skips the bottom row, and i % N + 1 < N below skips the right column
            // so cell 3 isn't compared with cell 4 across the row wrap.
            if (i / N + 1 < N && grade[i + N] == valor) return true;
            if (i % N + 1 < N && grade[i + 1] == valor) return true;
        }
        return false;
    }

    /**
     * Largest piece value, 0 only on an empty board.
     */
    private int maiorPeca() {
        int max = 0;
        for (int valor : grade) max = Math.max(max, valor);
        return max;
    }

    private static int corVazia(DeviceTheme th) {
        return th.dark ? 0xFF141A24 : 0xFFE6EBF3;
    }

    /**
     * Blends from a neutral shade toward the accent, then partway toward a pale gold for the largest pieces.
     */
    private static int corDaPeca(int v, int accent, DeviceTheme th) {
        // nivel is log2 of the value (2 gives 1, 2048 gives 11), with values under 2, including 0,
        // treated as 2. t maps 2 to 0, 4 to 0.1, 128 to 0.6 and 2048 to 1, and clamps above that.
        int nivel = 31 - Integer.numberOfLeadingZeros(Math.max(2, v));
        float t = Math.min(1f, Math.max(0f, (nivel - 1) / 10f));
        int berco = th.dark ? 0xFF2E3546 : 0xFFDFE5EF;
        int mid = th.dark ? 0xFF3D4658 : 0xFFCFD8E6;
        // 2 gets berco exactly and 4 gets mid.
        if (t <= 0.1f) return entreCores(berco, mid, t / 0.1f);
        // Example 64: t = 0.5, so it sits 0.8 of the way from mid to accent; 128 is pure accent.
        if (t <= 0.6f) return entreCores(mid, accent, (t - 0.1f) / 0.5f);
        int gold = 0xFFFFF3D6;
        // The gold is reached only to 70%: 2048 and anything larger get accent blended 0.7 toward
        // it.
        return entreCores(accent, gold, (t - 0.6f) / 0.4f * 0.7f);
    }

    /**
     * Linear per-channel blend of RGB with alpha forced opaque and each channel truncated; callers
     * keep t within 0..1 so channels stay in 0..255.
     */
    private static int entreCores(int a, int b, float t) {
        int r = (int) (((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * t);
        int gg = (int) (((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * t);
        int bl = (int) ((a & 255) + ((b & 255) - (a & 255)) * t);
        return 0xFF000000 | (r << 16) | (gg << 8) | bl;
    }

    /**
     * Marks the control as held and restarts the dip timer.
     */
    private void press(int id, boolean held) {
        botaoPreso = id;
        presoNoDedo = held;
        pressT.start();
    }

    /**
     * Ignored when nothing is held; otherwise the held id moves to botaoSolto for the rebound.
     */
    private void release() {
        if (botaoPreso < 0) return;
        botaoSolto = botaoPreso;
        releaseT.start();
        botaoPreso = -1;
    }

    /**
     * 1.0 idle · 0.94 while held · slight overshoot rebound on release.
     */
    private float btnScale(int id) {
        if (Motion.reduced()) return 1f;
        if (id == botaoPreso)
            return Motion.lerp(1f, 0.94f, pressT.t(90, Motion.OUT_CUBIC));
        // The rebound always starts from 0.94, however deep the dip got.
        if (id == botaoSolto && releaseT.running(240))
            return Motion.lerp(0.94f, 1f, releaseT.t(240, Motion.SPRING));
        return 1f;
    }

    @Override
    public void render(AppContext ctx, int mx, int my, float parcial) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        Font bold = Fonts.bold();
        DeviceLayout medidas = ctx.layout();
        int x = medidas.screenX;
        int y = medidas.screenY + 22; // +22 = below the status bar
        int w = medidas.screenW;
        // At least 80 px even if the nav bar sits above y.
        int h = Math.max(80, medidas.navBarY - y);
        int accent = corDeDestaque(th);
        int muted = v2Muted(th);
        g.fill(x, y, x + w, y + h, v2Bg(th));

        // Only key presses (presoNoDedo false) time out here; mouse holds end in mouseReleased.
        if (botaoPreso >= 0 && !presoNoDedo && pressT.elapsedMs() > 90) {
            release(); // key presses auto-release after a short scale dip
        }

        // Header 114 px, footer 118 px, side margin 16. Example w = 200, h = 400: avail = min(168,
        // 168) = 168, casa = (168 − 50) / 4 = 29 and tabLado = 116 + 50 = 166.
        int cabM = 114, rodM = 118, margem = 16;
        folga = 10;
        int avail = Math.min(w - 2 * margem, h - cabM - rodM);
        casa = (avail - (N + 1) * folga) / N;
        tabLado = N * casa + (N + 1) * folga;
        tabX = x + (w - tabLado) / 2;
        tabY = y + cabM;
        cruzX = x + w / 2;
        // The pad centre sits 62 px below the board.
        cruzY = tabY + tabLado + 62;
        cruzR = 18;

        // The start screen replaces the whole game view, end card included.
        if (!comecou) {
            telaInicio(ctx, x, y, w, h, accent, mx, my);
            return;
        }

        // header: title + move count | restart button.
        drawScaled(g, bold, "2048", x + 16, y + 12, 1.6f, th.onSurface);
        // Before any move it shows "Join matching pieces", then "1 move" or "N moves".
        draw(ctx, jogadas == 0 ? "Join matching pieces" : jogadas + (jogadas == 1 ? " move" : " moves"),
                x + 16, y + 30, muted);
        // Width is the text plus 40 px, room for the restart glyph and padding.
        novoW = bold.width("New game") + 40;
        novoH = 28;
        novoX = x + w - 16 - novoW;
        novoY = y + 8;
        boolean novoHover = inside(mx, my, novoX, novoY, novoW, novoH);
        g.pose().pushPose();
        Motion.scaleAround(g, novoX + novoW / 2f, novoY + novoH / 2f, btnScale(4));
        int novocor = novoHover ? v2High(th) : v2Card(th);
        pill(g, novoX, novoY, novoW, novoH, novocor);
        glifoRecomecar(g, novoX + 16, novoY + novoH / 2, accent, novocor);
        draw(g, bold, "New game", novoX + 26, novoY + (novoH - 9) / 2, th.onSurface);
        g.pose().popPose();

        // scoreboard.
        int placarY = y + 50, placarH = 52;
        int placarW = w - 2 * margem;
        roundedPanel(g, x + margem, placarY, placarW, placarH, 12, v2Card(th), 0);
        drawScaled(g, ctx.font(), "Score", x + margem + 14, placarY + 10, 0.85f, muted);
        drawScaled(g, bold, String.valueOf(pontos), x + margem + 14, placarY + 24, 1.6f, th.onSurface);
        // Shows the current score when it beats the stored value.
        int melhor = Math.max(pontos, ClientPrefs.best2048());
        drawScaledRight(g, ctx.font(), "Best", x + w - margem - 14, placarY + 10, 0.85f, muted);
        drawScaledRight(g, bold, String.valueOf(melhor), x + w - margem - 14, placarY + 24, 1.2f, accent);
        // "+N": rises ~22px while fading over GAIN_MS.
        if (ganho > 0 && gainT.running(GAIN_MS)) {
            float p = gainT.t(GAIN_MS, Motion.OUT_CUBIC);
            // Sits 12 px right of the score text, whose width is scaled by 1.6 to match how it was
            // drawn.
            int gx = x + margem + 14 + (int) (bold.width(String.valueOf(pontos)) * 1.6f) + 12;
            int gy = placarY + 24 - Math.round(p * 22f);
            String txt = "+" + ganho;
            Motion.withAlpha(g, 1f - p, () -> drawScaled(g, bold, txt, gx, gy, 1.2f, accent));
        }

        // board: follow-finger overlay, then tween (sliding) or settled + merge pop.
        long t = moveT.started() && !Motion.reduced() ? moveT.elapsedMs() : Long.MAX_VALUE;
        // While sliding, pieces are drawn from the trails with their pre-move values; the spawned
        // piece has no trail, so it shows only after the slide.
        boolean sliding = t < SLIDE_MS && !rastros.isEmpty();
        g.pose().pushPose();
        // The rubber-band offset moves the board panel and its pieces together.
        g.pose().translate(dragVX.get(), dragVY.get(), 0f);
        roundedPanel(g, tabX, tabY, tabLado, tabLado, 12, v2Card(th), 0);
        for (int i = 0; i < N * N; i++) {
            roundedPanel(g, casaX(i % N), casaY(i / N), casa, casa, 6, corVazia(th), 0);
        }
        if (sliding) {
            // Pieces slide between cell corners in pixels, eased by OUT_CUBIC.
            float p = Motion.OUT_CUBIC.apply(t / (float) SLIDE_MS);
            for (Rastro r : rastros) {
                int rx = Math.round(Motion.lerp(casaX(r.origem() % N), casaX(r.destino() % N), p));
                int ry = Math.round(Motion.lerp(casaY(r.origem() / N), casaY(r.destino() / N), p));
                peca(g, bold, rx, ry, casa, r.valor(), 1f, accent, th);
            }
        } else {
            for (int i = 0; i < N * N; i++) {
                int v = grade[i];
                if (v == 0) continue;
                float escala = 1f;
                // Grow-in starts at SLIDE_MS from scale 0, so the new piece is skipped by the 0.01
                // check below until it starts growing.
                if (i == casaNova) {
                    escala = Motion.clamp((float) (t - SLIDE_MS) / GROW_MS);
                    escala = Motion.OUT_BACK.apply(escala); // gentle overshoot grow-in
                } else if (fundidoEm[i]) {
                    // A merged piece starts at 1.16× and springs back to 1 over POP_MS after the
                    // slide.
                    float p = Motion.clamp((float) (t - SLIDE_MS) / POP_MS);
                    escala = Motion.lerp(1.16f, 1f, Motion.SPRING.apply(p));
                }
                if (escala <= 0.01f) continue;
                int rx = casaX(i % N);
                int ry = casaY(i / N);
                peca(g, bold, rx, ry, casa, v, escala, accent, th);
            }
        }
        g.pose().popPose();

        // directional cues: filled disc slots with crisp arrows.
        for (int i = 0; i < 4; i++) {
            int cx = cruzX + cruzDx(i), cy = cruzY + cruzDy(i);
            // Hover uses cruzR; mouseClicked accepts cruzR + 3.
            boolean hover = Math.hypot(mx - cx, my - cy) <= cruzR;
            g.pose().pushPose();
            Motion.scaleAround(g, cx, cy, btnScale(i));
            fillCircle(g, cx, cy, cruzR, hover ? v2High(th) : v2Card(th));
            seta(g, cx, cy, i, th.onSurface);
            g.pose().popPose();
        }
        drawScaled(g, ctx.font(), "Swipe the board", x + 16, cruzY - 12, 0.85f, muted);
        drawScaled(g, ctx.font(), "or use arrows and WASD", x + 16, cruzY + 2, 0.85f, muted);

        // largest tile, right-aligned against the pad.
        int maior = maiorPeca();
        if (maior > 0) {
            int bx = x + w - margem - 40;
            peca(g, bold, bx, cruzY - 20, 40, maior, 1f, accent, th);
            textoEscaladoNoCentro(g, ctx.font(), "largest", bx + 20, cruzY + 24, 0.85f, muted);
        }

        // game over or win overlay.
        boolean overAgora = acabou || (venceu && !seguirJogando);
        // Edge detection: the entrance restarts only when the card appears, not on every frame it
        // stays.
        if (overAgora != overShown) {
            overShown = overAgora;
            if (overAgora) overT.start();
        }
        // Cleared every frame and set again only by telaFim, so Keep playing is clickable only
        // while its card is drawn.
        acaoBVisivel = false;
        if (overAgora) telaFim(ctx, x, y, w, h, accent, mx, my);
    }

    /**
     * Start screen: staggered wordmark tiles, fading text, the best-score chip, a merge demo and
     * the Play button.
     */
    private void telaInicio(AppContext ctx, int x, int y, int w, int h, int accent, int mx, int my) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        Font bold = Fonts.bold();
        int muted = v2Muted(th);
        // in eases from 0 to 1 over 420 ms after startT starts.
        float in = startT.t(420, Motion.OUT_CUBIC);

        // wordmark tiles: staggered back-out pop with a gentle bob.
        String[] letras = {"2", "0", "4", "8"};
        // These values only pick the tile colours, spreading the four tiles across the palette.
        int[] nivel = {2, 32, 256, 2048};
        int tile = 60, gap = 8;
        int wmW = tile * 4 + gap * 3;
        int wmX = x + (w - wmW) / 2;
        // Bob of ±3 px on a sine with a period of about 4.4 s (2π × 700 ms).
        int flutuar = Motion.reduced() ? 0
                : Math.round((float) Math.sin(Motion.now() / 700.0) * 3f);
        int wmY = y + 74 + flutuar;
        for (int i = 0; i < 4; i++) {
            // Tile i starts at in = 0.075·i and completes at (1 + 0.12·i) / 1.6: tile 0 at 0.625
            // and tile 3 at 0.85, so all settle before in reaches 1.
            float pop = Motion.OUT_BACK.apply(Motion.clamp(in * 1.6f - i * 0.12f));
            int tx = wmX + i * (tile + gap);
            // Each tile rises from 18 px low while scaling up from 0.7.
            int ty = wmY + Math.round((1f - pop) * 18f);
            int cor = corDaPeca(nivel[i], accent, th);
            g.pose().pushPose();
            Motion.scaleAround(g, tx + tile / 2f, ty + tile / 2f, 0.7f + 0.3f * pop);
            roundedPanel(g, tx, ty, tile, tile, 12, cor, 0);
            // The text scale of 2 for a 52 px tile is stretched to about 2.31 for 60 px; 4.5 × ts
            // is half of the scaled 9 px text line, which centres it vertically.
            float ts = 2f * (tile / 52f);
            textoEscaladoNoCentro(g, bold, letras[i], tx + tile / 2,
                    ty + (int) (tile / 2 - 4.5f * ts), ts, v2OnAccent(cor));
            g.pose().popPose();
        }
        Motion.withAlpha(g, in, () -> {
            textoEscaladoNoCentro(g, bold, "Join matching pieces", x + w / 2, y + 166, 1.2f, th.onSurface);
            drawCentered(ctx, "Swipe the board to reach the 2048 piece.", x, y + 188, w, muted);
            // best-score chip.
            int melhor = ClientPrefs.best2048();
            String meta = melhor > 0 ? "Best  " + melhor : "No best score yet";
            int chipW = ctx.font().width(meta) + 34;
            pill(g, x + (w - chipW) / 2, y + 210, chipW, 26, v2Card(th));
            fillCircle(g, x + (w - chipW) / 2 + 16, y + 223, 5, accent);
            drawCentered(ctx, meta, x + (w - chipW) / 2 + 10, y + 219, chipW, th.onSurface);
        });
        // resumo visual do mecanico: 2 + 2 -> pulsing 4 with a gentle beat.
        int demo = 52, demoY = y + 258;
        // Slots from demoX: tile at 0, "+" near 70, tile at 88, arrow at 156, result at 180,
        // ending at 232 = demoW.
        int demoW = demo * 3 + 76;
        int demoX = x + (w - demoW) / 2;
        Motion.withAlpha(g, in, () -> {
            roundedPanel(g, x + 16, demoY - 16, w - 32, demo + 44, 12, v2Card(th), 0);
            peca(g, bold, demoX, demoY, demo, 2, 1f, accent, th);
            textoEscaladoNoCentro(g, bold, "+", demoX + demo + 18, demoY + demo / 2 - 6, 1.2f, v2Muted(th));
            peca(g, bold, demoX + demo + 36, demoY, demo, 2, 1f, accent, th);
            int ax = demoX + demo * 2 + 52;
            // Six 1 px columns shrinking from 12 px to 2 px tall form a right-pointing triangle.
            for (int i = 0; i < 6; i++) { // manual arrow: no glyph bets
                g.fill(ax + i, demoY + demo / 2 - (6 - i), ax + i + 1, demoY + demo / 2 + (6 - i), v2Muted(th));
            }
            // Pulse of ±6% scale with a period near 2 s (2π × 320 ms).
            float beat = Motion.reduced() ? 1f : 1f + 0.06f * (float) Math.sin(Motion.now() / 320.0);
            g.pose().pushPose();
            Motion.scaleAround(g, demoX + demo * 2 + 76 + demo / 2f, demoY + demo / 2f, beat);
            peca(g, bold, demoX + demo * 2 + 76, demoY, demo, 4, 1f, accent, th);
            g.pose().popPose();
            drawCentered(ctx, "two matching pieces double", x + 16, demoY + demo + 12, w - 32, v2Muted(th));
        });
        // 176×40 px, 74 px above the bottom; mouseClicked hit-tests these values.
        acaoAW = 176;
        acaoAH = 40;
        acaoAX = x + (w - acaoAW) / 2;
        acaoAY = y + h - 74;
        boolean base = inside(mx, my, acaoAX, acaoAY, acaoAW, acaoAH);
        g.pose().pushPose();
        Motion.scaleAround(g, acaoAX + acaoAW / 2f, acaoAY + acaoAH / 2f, btnScale(5));
        pill(g, acaoAX, acaoAY, acaoAW, acaoAH, base ? withAlpha(accent, 230) : accent);
        textoEscaladoNoCentro(g, bold, "Play", acaoAX + acaoAW / 2, acaoAY + 13, 1.2f, v2OnAccent(accent));
        g.pose().popPose();
        drawCentered(ctx, "Swipe the board \u00b7 arrows or WASD", x, y + h - 24, w, muted);
        acaoBVisivel = false;
    }

    /**
     * End card over the board: fading scrim, lifted result content, and the action buttons at full
     * opacity.
     */
    private void telaFim(AppContext ctx, int x, int y, int w, int h, int accent, int mx, int my) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        Font bold = Fonts.bold();
        int muted = v2Muted(th);
        float p = overT.t(OVER_MS);
        float ease = Motion.OUT_BACK.apply(p);                // gentle back-out overshoot
        // Content starts 20 px low; any overshoot in ease briefly lifts it above rest.
        int rise = Math.round((1f - ease) * 20f);
        // Because mover already stored the high, >= detects a record; pontos > 0 keeps an empty
        // score from counting.
        boolean novoRecorde = pontos > 0 && pontos >= ClientPrefs.best2048();
        // Buttons are laid out first at their resting position; the scrim and content
        // fade in beneath them.
        acaoAW = w - 64;
        acaoAH = 40;
        acaoAX = x + 32;
        acaoAY = y + h - 108;
        acaoBX = acaoAX;
        acaoBY = acaoAY + 48;
        acaoBW = acaoAW;
        acaoBH = 36;
        // Keep playing is offered only for a win while a move remains; a stuck board shows Game
        // over instead.
        acaoBVisivel = venceu && !acabou;
        Motion.withAlpha(g, p, () -> {
            g.fill(x, y, x + w, y + h, th.dark ? 0xE60A0D14 : 0xE6F2F5FA);
            g.pose().pushPose();
            g.pose().translate(0f, rise, 0f);
            int cy = y + 70;
            if (novoRecorde) { // bolder high-score callout
                String rec = "NEW BEST";
                int recW = ctx.font().width(rec) + 28;
                pill(g, x + (w - recW) / 2, cy - 34, recW, 22, accent);
                drawCentered(g, bold, rec, x + (w - recW) / 2, cy - 27, recW, v2OnAccent(accent));
            }
            textoEscaladoNoCentro(g, bold, acabou ? "Game over" : "You win!", x + w / 2, cy, 1.6f,
                    acabou ? th.onSurface : accent);
            textoEscaladoNoCentro(g, bold, String.valueOf(pontos), x + w / 2, cy + 30, 3.2f, th.onSurface);
            drawCentered(ctx, "points", x, cy + 72, w, muted);
            // stats: largest piece as a token, best + moves chips.
            int maior = maiorPeca();
            int token = 56;
            int tx = x + w / 2 - token / 2;
            int ty = cy + 96;
            // Math.max keeps the token from showing 0.
            peca(g, bold, tx, ty, token, Math.max(2, maior), 1f, accent, th);
            drawCentered(ctx, "largest piece", x, ty + token + 8, w, muted);
            int sy = ty + token + 30;
            // Two chips of colw − 6 each with a 12 px gap between them.
            int colw = (w - 64) / 2;
            fichaStat(ctx, x + 32, sy, colw - 6, "Best", String.valueOf(ClientPrefs.best2048()), accent);
            fichaStat(ctx, x + 32 + colw + 6, sy, colw - 6, "Moves", String.valueOf(jogadas), th.onSurface);
            g.pose().popPose();
        });
        boolean hA = inside(mx, my, acaoAX, acaoAY, acaoAW, acaoAH);
        g.pose().pushPose();
        Motion.scaleAround(g, acaoAX + acaoAW / 2f, acaoAY + acaoAH / 2f, btnScale(5));
        pill(g, acaoAX, acaoAY, acaoAW, acaoAH, hA ? withAlpha(accent, 230) : accent);
        // Both labels lead to partidaNova in mouseClicked.
        textoEscaladoNoCentro(g, bold, acabou ? "Play again" : "Restart", acaoAX + acaoAW / 2, acaoAY + 13, 1.2f,
                v2OnAccent(accent));
        g.pose().popPose();
        if (acaoBVisivel) {
            boolean hB = inside(mx, my, acaoBX, acaoBY, acaoBW, acaoBH);
            g.pose().pushPose();
            Motion.scaleAround(g, acaoBX + acaoBW / 2f, acaoBY + acaoBH / 2f, btnScale(6));
            pill(g, acaoBX, acaoBY, acaoBW, acaoBH, hB ? v2High(th) : v2Card(th));
            drawCentered(g, bold, "Keep playing", acaoBX, acaoBY + (acaoBH - 9) / 2, acaoBW, th.onSurface);
            g.pose().popPose();
        }
    }

    /**
     * 44 px stat card with a small muted label above a large value.
     */
    private void fichaStat(AppContext ctx, int x, int y, int w, String rotulo, String valor, int cor) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        roundedPanel(g, x, y, w, 44, 12, v2Card(th), 0);
        drawScaled(g, ctx.font(), rotulo, x + 12, y + 9, 0.85f, v2Muted(th));
        drawScaled(g, Fonts.bold(), valor, x + 12, y + 21, 1.6f, cor);
    }

    /**
     * Left edge of a column, folga inside the board. Example casa 29, folga 10: column 2 is at
     * tabX + 88.
     */
    private int casaX(int coluna) {
        return tabX + folga + coluna * (casa + folga);
    }

    private int casaY(int linha) {
        return tabY + folga + linha * (casa + folga);
    }

    /**
     * Horizontal offset of pad disc i: 0 goes left, 3 goes right, and 1 and 2 stay centred.
     */
    private int cruzDx(int i) {
        int exemplo;
        switch (i) {
            case 0:
                exemplo = -32;
                break;
            case 3:
                exemplo = 32;
                break;
            default:
                exemplo = 0;
                break;
        }
        return exemplo;
    }

    /**
     * Vertical offset: 1 goes up, 2 goes down.
     */
    private int cruzDy(int i) {
        int exemplo;
        switch (i) {
            case 1:
                exemplo = -32;
                break;
            case 2:
                exemplo = 32;
                break;
            default:
                exemplo = 0;
                break;
        }
        return exemplo;
    }

    /**
     * Draws one piece lado px square, coloured by value and scaled about its centre.
     */
    private void peca(GuiGraphics g, Font bold, int tx, int ty, int lado, int valor, float escala,
            int accent, DeviceTheme th) {
        int fundo = corDaPeca(valor, accent, th);
        String texto = String.valueOf(valor);
        // Text shrinks with digit count relative to a 52 px tile: "2048" on a 40 px badge gets
        // 1.25 × 40 / 52 ≈ 0.96.
        float ts = (texto.length() <= 2 ? 2f : texto.length() == 3 ? 1.6f : 1.25f) * (lado / 52f);
        // The pose is pushed only when the scale really differs from 1.
        boolean pintado = escala < 0.999f || escala > 1.001f;
        if (pintado) {
            g.pose().pushPose();
            Motion.scaleAround(g, tx + lado / 2f, ty + lado / 2f, escala);
        }
        roundedPanel(g, tx, ty, lado, lado, Math.max(4, lado / 8), fundo, 0);
        textoEscaladoNoCentro(g, bold, texto, tx + lado / 2,
                ty + (int) (lado / 2 - 4.5f * ts), ts, v2OnAccent(fundo));
        if (pintado) g.pose().popPose();
    }

    private static void seta(GuiGraphics g, int cx, int cy, int dir, int cor) {
        // crisp ascending-step arrows (dir: 0 left 1 up 2 down 3 right), 5 steps.
        int tam = 5;
        for (int i = 0; i < tam; i++) {
            int s = i + 1;
            switch (dir) {
                case 0:
                    // Column i is 2(i + 1) px tall, starting at cx − 4, so the narrow tip points
                    // left; case 3 mirrors it to the right.
                    g.fill(cx - 4 + i, cy - s, cx - 3 + i, cy + s, cor);
                    break;
                case 1:
                    g.fill(cx - s, cy - 4 + i, cx + s, cy - 3 + i, cor);
                    break;
                case 3:
                    g.fill(cx + 3 - i, cy - s, cx + 4 - i, cy + s, cor);
                    break;
                default:
                    g.fill(cx - s, cy + 3 - i, cx + s, cy + 4 - i, cor);
                    break;
            }
        }
    }

    /**
     * Draws a ring, paints a gap in its upper right with the button colour, then an arrowhead in
     * that gap; fundo must match the pill colour under it, which changes on hover.
     */
    private static void glifoRecomecar(GuiGraphics g, int cx, int cy, int cor, int fundo) {
        ring(g, cx, cy, 6, 2, cor);
        g.fill(cx + 1, cy - 9, cx + 10, cy - 2, fundo);
        for (int i = 0; i < 4; i++) {
            // Arrowhead rows are 5, 4, 3 and 2 px wide.
            g.fill(cx + 2, cy - 8 + i, cx + 7 - i, cy - 7 + i, cor);
        }
    }

    @Override
    public boolean mouseClicked(AppContext ctx, double mx, double my, int botao) {
        // Every click clears the drag accumulators, the gesture flag and the band offset.
        arrasteX = 0;
        arrasteY = 0;
        gestoGasto = false;
        dragVX.snap(0f);
        dragVY.snap(0f);
        if (!comecou) {
            // Only Play leaves the start screen; any other click there is swallowed.
            if (inside(mx, my, acaoAX, acaoAY, acaoAW, acaoAH)) {
                press(5, true);
                comecou = true;
            }
            return true;
        }
        boolean overAgora = acabou || (venceu && !seguirJogando);
        // The overlay blocks the board: only its buttons act, and all clicks are consumed.
        if (overAgora) {
            if (inside(mx, my, acaoAX, acaoAY, acaoAW, acaoAH)) {
                press(5, true);
                partidaNova();
                return true;
            }
            if (acaoBVisivel && inside(mx, my, acaoBX, acaoBY, acaoBW, acaoBH)) {
                press(6, true);
                // Lifts mover's guard; venceu stays true.
                seguirJogando = true;
                return true;
            }
            return true;
        }
        if (inside(mx, my, novoX, novoY, novoW, novoH)) {
            press(4, true);
            partidaNova();
            return true;
        }
        // Pad ids map to move directions: 0 to left (0), 1 to up (2), 2 to down (3), 3 to right
        // (1).
        for (int i = 0; i < 4; i++) {
            if (Math.hypot(mx - (cruzX + cruzDx(i)), my - (cruzY + cruzDy(i))) <= cruzR + 3) {
                press(i, true);
                int exemplo;
                switch (i) {
                    case 0:
                        exemplo = 0;
                        break;
                    case 1:
                        exemplo = 2;
                        break;
                    case 2:
                        exemplo = 3;
                        break;
                    default:
                        exemplo = 1;
                        break;
                }
                return mover(exemplo);
            }
        }
        // Reports handled only for clicks inside the board.
        return inside(mx, my, tabX, tabY, tabLado, tabLado);
    }

    @Override
    public boolean mouseDragged(AppContext ctx, double mx, double my, int botao, double dx, double dy) {
        // follow-finger rubber band: offset ~0.35, ease 150ms OUT_CUBIC, factor-limit DRAG_MAX.
        if (comecou && !gestoGasto) {
            // The drag is accumulated from the last click, wherever it started.
            arrasteX += dx;
            arrasteY += dy;
            double ax = Math.abs(arrasteX);
            double ay = Math.abs(arrasteY);
            // Below 18 px it only previews: 10 px right gives a 3.5 px offset, and the offset
            // never exceeds 6 px.
            if (Math.max(ax, ay) < 18) {
                // Ties go to the vertical axis.
                if (ax > ay) {
                    dragVX.snap((float) Math.max(-DRAG_MAX, Math.min(DRAG_MAX, arrasteX * 0.35)));
                    dragVY.snap(0f);
                } else {
                    dragVY.snap((float) Math.max(-DRAG_MAX, Math.min(DRAG_MAX, arrasteY * 0.35)));
                    dragVX.snap(0f);
                }
                return true;
            }
            // Past the threshold it makes exactly one move and eases the band back to rest.
            gestoGasto = true;
            dragVX.set(0f);
            dragVY.set(0f);
            if (ax > ay) {
                // Positive x is rightward (direction 1), otherwise left (0).
                mover(arrasteX > 0 ? 1 : 0);
            } else {
                // Positive y is downward on screen (direction 3), otherwise up (2).
                mover(arrasteY > 0 ? 3 : 2);
            }
        }
        return true;
    }

    @Override
    public boolean mouseReleased(AppContext ctx, double mx, double my, int botao) {
        // Ends the dip, eases the band home and returns false, leaving the event unconsumed.
        release();
        dragVX.set(0f);
        dragVY.set(0f);
        return false;
    }

    @Override
    public boolean keyPressed(AppContext ctx, int tecla, int scan, int mods) {
        boolean tratada;
        // Any key tentatively leaves the start screen, so an arrow both starts the game and moves;
        // unhandled keys undo this at default.
        boolean startsNow = !comecou;
        if (startsNow) comecou = true;
        switch (tecla) {
            // GLFW codes 265 (up arrow) and 87 (W) move up.
            case 265:
            case 87:
                press(1, false);
                mover(2);
                tratada = true;
                break;
            // 264 (down arrow) and 83 (S) move down.
            case 264:
            case 83:
                press(2, false);
                mover(3);
                tratada = true;
                break;
            // 263 (left arrow) and 65 (A) move left.
            case 263:
            case 65:
                press(0, false);
                mover(0);
                tratada = true;
                break;
            // 262 (right arrow) and 68 (D) move right.
            case 262:
            case 68:
                press(3, false);
                mover(1);
                tratada = true;
                break;
            // 82 (R) and 78 (N) start a new game.
            case 82:
            case 78:
                press(4, false);
                partidaNova();
                tratada = true;
                break;
            // 257 (Enter), 335 (keypad Enter) and 32 (space) confirm the end card: a new game
            // after a loss, or keep playing after a win.
            case 257:
            case 335:
            case 32:
                if (acabou) partidaNova();
                else if (venceu && !seguirJogando) seguirJogando = true;
                tratada = true;
                break;
            default:
                if (startsNow) comecou = false;
                tratada = false;
                break;
        }
        return tratada;
    }
}
