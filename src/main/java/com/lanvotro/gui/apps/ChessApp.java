/*
 * Runs a chess app that moves between three screens kept in `vista`: a hub with rating, the daily
 * challenge, invites, games, online contacts and history; a screen for choosing a clock and a
 * contact to challenge; and a board screen. Every render clears and rebuilds the list of tap areas
 * and records the board geometry, and the input handlers hit-test against what the last frame
 * drew. Server games are read from the snapshot and changed only by sending actions through
 * DeviceClient. When `local` is non-null it holds an offline game or puzzle whose moves are
 * applied in place, and tick() plays the phone's replies. sincronizar compares each shown game
 * with the previous frame to start slide, capture and check animations and to play sounds.
 */
package com.lanvotro.gui.apps;

import com.lanvotro.client.ClientPrefs;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.Ringtones;
import com.lanvotro.data.ContactView;
import com.lanvotro.data.DeviceView;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.Wire;
import com.lanvotro.data.games.chess.ChessBot;
import com.lanvotro.data.games.chess.ChessGameView;
import com.lanvotro.data.games.chess.ChessPuzzles;
import com.lanvotro.data.games.chess.ChessRules;
import com.lanvotro.data.games.chess.ChessView;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.AppIcons;
import com.lanvotro.gui.Avatars;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.DeviceTheme;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;
import com.lanvotro.gui.widgets.BottomSheet;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Chess app: a hub with rating, invites, games and history; a challenge
 * screen; and the board, which shows server games, a local game against the
 * phone, or the daily mate-in-one challenge.
 */
public final class ChessApp extends AppScreen {

    public ChessApp() {
        super("Chess", 15);
    }

    /**
     * The three screens. render falls back to INICIO whenever PARTIDA has no game to show, so a
     * stale PARTIDA value never leaves the screen blank.
     */
    private enum Vista {INICIO, DESAFIAR, PARTIDA}

    private Vista vista = Vista.INICIO;
    /**
     * Id of the server game on the board; null while a local game is open or no game is chosen.
     * partidaCurrente clears it when the game is no longer in the snapshot.
     */
    private UUID partidaId;

    /**
     * When non-null the screen runs an offline game against the phone (or the
     * daily challenge): the position lives here and every move is played
     * locally.
     */
    private JogoLocal local;

    /**
     * Clock choice from RELOGIOS, starting at 0 ("No clock"). It is appended to every
     * chess.challenge payload after the contact number, e.g. "number|5", and is read when the tap
     * fires, not when the row was drawn.
     */
    private int minutosEscolhidos;
    /**
     * Manual flip, toggled by the Flip button or the F key and reset to false whenever a game is
     * opened. brancasEmbaixo combines it with the base orientation through !=, so true always
     * inverts whatever the base would be.
     */
    private boolean girado;

    // Selection and drag state, cleared on any position change and on close.
    private int selecionada = -1;
    /**
     * Legal moves from `selecionada`. Both the move markers and the tap and drag commits are
     * tested against this list, so emptying it cancels any pending move.
     */
    private List<ChessRules.Lance> destinos = List.of();
    /**
     * Square where a press on one of the player's own pieces began, or -1. arrastouDeVerdade only
     * becomes true after a drag step larger than 1.5 px, so a plain tap never draws the piece as
     * lifted.
     */
    private int arrastandoDe = -1;
    private boolean arrastouDeVerdade;
    private double arrastoX;
    private double arrastoY;
    /**
     * While promoDe is 0 or more, the promotion sheet is drawn and mouseClicked skips board
     * touches. promoPara is the target square sent once a piece is picked.
     */
    private int promoDe = -1;
    private int promoPara = -1;

    // Board geometry — written during render so the input handlers hit-test the
    // same rectangle they drew.
    private int tabX;
    private int tabY;
    /**
     * Square size in pixels. render sets it to 0 each frame, so on frames without a board, casaEm
     * returns -1 and mouseClicked skips the board path.
     */
    private int casaPx;
    // Vertical bounds of the active scroll region; toque() clamps hit areas to
    // it so a row scrolled out of view can't be tapped.
    private int recorteTopo = Integer.MIN_VALUE;
    private int recorteBase = Integer.MAX_VALUE;

    /**
     * Tap targets in draw order. mouseClicked scans from the end, so areas added later sit on top,
     * e.g. a sheet's tap-swallowing body beats the buttons drawn beneath it.
     */
    private final List<Area> areas = new ArrayList<>();

    // Review: -1 means "live". Positions are replayed from the game's move list.
    private int revisaoPly = -1;
    /**
     * "id:moveCount" of the last replay. reconstruir returns early while it matches, so the game
     * is replayed only when its id or length changes, not on every frame.
     */
    private String revisaoChave = "";
    /**
     * Always one entry longer than revisaoLances: entry k is the position after k moves, and
     * revisaoLances.get(k - 1) is the move that produced it.
     */
    private final List<ChessRules.Posicao> revisaoPosicoes =
            new ArrayList<>();
    private final List<ChessRules.Lance> revisaoLances =
            new ArrayList<>();

    /**
     * One scroll per screen; rolagemAtual picks the one for the current `vista`. entrada restarts
     * on every screen change and drives the rating chart's draw-in and the result card's fade.
     * deslize drives both the last-move slide and the captured piece's fade.
     */
    private final Motion.Scroll rolarInicio = new Motion.Scroll();
    private final Motion.Scroll rolarContatos = new Motion.Scroll();
    private final Motion.Scroll rolarLances = new Motion.Scroll();
    private final Motion.Timer entrada = new Motion.Timer();
    private final Motion.Timer deslize = new Motion.Timer();
    /** Slide-in of the promotion sheet. */
    private final Motion.Timer folha = new Motion.Timer();
    private final Motion.Timer popXeque = new Motion.Timer();
    private final Motion.Timer folhaAjustes = new Motion.Timer();
    /**
     * Set on a press that did not start a piece drag. Dragging then scrolls the current list, and
     * release fires the pressed area only if the pointer is still inside it. areaPressionada is
     * dropped once the pointer moves more than 4 px, so a scroll never turns into a tap.
     */
    private boolean arrastandoLista;
    private Area areaPressionada;
    private double pressaoX, pressaoY;

    /**
     * Rectangle already clamped to the active clip band by toque, so mouseClicked needs no clip
     * test of its own.
     */
    private record Area(int x, int y, int w, int h, Runnable acao) {}

    /** A board palette: light and dark squares. */
    private record TemaTabuleiro(String nome, int clara, int escura) {}

    /**
     * Indexed by ClientPrefs.chessBoard(). tema() clamps an out-of-range stored index to the
     * nearest entry, e.g. 7 gives the last palette and -1 the first.
     */
    private static final TemaTabuleiro[] TEMAS = {
            new TemaTabuleiro("Green", 0xFFEBECD0, 0xFF769656),
            new TemaTabuleiro("Wood", 0xFFF0D9B5, 0xFFB58863),
            new TemaTabuleiro("Blue", 0xFFDEE3E6, 0xFF7C9DB3),
            new TemaTabuleiro("Gray", 0xFFE9E9E9, 0xFF9A9A9A),
    };

    // Square highlights.
    private static final int ULTIMO_LANCE  = 0x99F7F769;
    private static final int SELECIONADA   = 0xAAF7F769;
    private static final int PONTO_LEGAL   = 0x33000000;
    private static final int XEQUE         = 0xFFE04040;

    // Win and loss colours.
    private static final int VERDE = 0xFF7FA650;
    private static final int VERMELHO = 0xFFE0554F;

    /**
     * MS_CAPTURA (240) is longer than MS_DESLIZE (190), so the captured piece keeps fading for a
     * short while after the moving piece has landed.
     */
    private static final long MS_DESLIZE = 190L;
    private static final long MS_CAPTURA = 240L;
    private static final long MS_FOLHA = 280L;
    private static final long MS_POP_XEQUE = 260L;

    /**
     * Minutes offered in the challenge selector. Each entry gets a third of the width, and 0 is
     * labelled "No clock".
     */
    private static final int[] RELOGIOS = {0, 5, 10};

    /**
     * Offline game state. retrato() wraps it as a ChessGameView so the board, strips, move list
     * and result card draw it the same way as a server game. `chaves` always holds one more entry
     * than `san` because it starts with the initial position's key.
     */
    private static final class JogoLocal {
        /**
         * A fresh random id for each local game, so sincronizar sees a new game signature and does
         * not treat the new board as a move in the previous game.
         */
        private final UUID id = UUID.randomUUID();
        private ChessRules.Posicao posicao = ChessRules.inicial();
        private final List<String> san = new ArrayList<>();
        /**
         * Position key after every move, starting with the initial position. julgar counts how
         * often the current key appears to detect repetition.
         */
        private final List<String> chaves = new ArrayList<>();
        /**
         * Defaults to white. comecarLocal picks a random colour, and the puzzle constructor takes
         * the side to move in the puzzle.
         */
        private boolean souBrancas = true;
        private int ultimoDe = -1;
        private int ultimoPara = -1;
        /**
         * 0 while playing. From julgar's mapping, 1 means black was mated (white wins), 2 means
         * white was mated and 3 is a draw. A solved puzzle always records 1.
         */
        private int resultado;
        private String motivo = "";
        /**
         * Motion.now() instant before which tick() will not play the phone's reply.
         */
        private long botMs;
        /** Set in Daily Challenge mode. */
        private ChessPuzzles.Puzzle puzzle;
        /**
         * Epoch day of the puzzle, passed to ClientPrefs.markChessPuzzleSolved when it is solved.
         */
        private int puzzleDia;
        /** Brief pause after a wrong try before the position is reset. */
        private long desfazerMs;

        private JogoLocal() {
            // Seeds the history with the starting key, so returning to the initial position counts
            // toward a repetition.
            chaves.add(posicao.chave());
        }

        /**
         * Builds a puzzle game from its stored position. The player takes whichever side is to
         * move there.
         */
        private JogoLocal(ChessPuzzles.Puzzle puzzle, int dia) {
            this.puzzle = puzzle;
            this.puzzleDia = dia;
            this.posicao = ChessPuzzles.posicao(puzzle);
            this.souBrancas = posicao.vezDasBrancas();
            chaves.add(posicao.chave());
        }

        /**
         * Builds a new view on every call; `san` is copied with List.copyOf so the view does not
         * change when later moves are added. estado is "ativo" while resultado is 0 and "fim"
         * after. The opponent label is "Phone" or "Daily Challenge".
         */
        private ChessGameView retrato() {
            return new ChessGameView(id, Wire.ZERO, puzzle == null ? "Phone" : "Daily Challenge", "",
                    "", souBrancas, resultado == 0 ? "ativo" : "fim", true,
                    ChessRules.codificar(posicao), List.copyOf(san), resultado, motivo,
                    0, 0, ultimoDe, ultimoPara, 0, false, false, 0);
        }

        /**
         * Order matters: SAN is computed from the position before the move, then the move is
         * applied and the new key recorded. Every move pushes botMs 0.9–1.8 s ahead; tick()
         * ignores it while it is the player's turn.
         */
        private void jogar(ChessRules.Lance lance) {
            san.add(ChessRules.san(posicao, lance));
            posicao = ChessRules.aplicar(posicao, lance);
            chaves.add(posicao.chave());
            ultimoDe = lance.de();
            ultimoPara = lance.para();
            botMs = Motion.now() + 900L + (long) (Math.random() * 900);
            // Puzzles return before julgar, so a puzzle can end only by mate, never by stalemate
            // or any draw rule.
            if (puzzle != null) {
                // In a puzzle only a mate solves it; any other move is undone
                // after a short pause so they can try again.
                if (ChessPuzzles.ehMate(posicao)) {
                    encerrar(1, "Challenge solved!");
                    ClientPrefs.markChessPuzzleSolved(puzzleDia);
                } else {
                    // A wrong try schedules a reset 800 ms later; tick() performs it.
                    desfazerMs = Motion.now() + 800L;
                }
                return;
            }
            julgar();
        }

        /**
         * Restores the puzzle's starting position and clears the moves, result, last-move marks
         * and pending reset, so podeMover allows moves again.
         */
        private void recomecarPuzzle() {
            posicao = ChessPuzzles.posicao(puzzle);
            san.clear();
            chaves.clear();
            chaves.add(posicao.chave());
            ultimoDe = -1;
            ultimoPara = -1;
            resultado = 0;
            motivo = "";
            desfazerMs = 0L;
        }

        private void julgar() {
            // reps includes the entry just added by jogar, so a position reached for the third
            // time gives 3.
            int reps = 0;
            String chave = posicao.chave();
            for (String anterior : chaves) {
                if (anterior.equals(chave)) reps++;
            }
            switch (ChessRules.avaliar(posicao, reps, true)) {
                // The side to move in a checkmate is the loser: with white to move the result is 2
                // (black wins), otherwise 1.
                case XEQUE_MATE -> encerrar(posicao.vezDasBrancas() ? 2 : 1, "Checkmate");
                case AFOGAMENTO -> encerrar(3, "Stalemate");
                case REPETICAO -> encerrar(3, "Threefold repetition");
                case CINQUENTA_LANCES -> encerrar(3, "Fifty-move rule");
                case MATERIAL_INSUFICIENTE -> encerrar(3, "Insufficient material");
                default -> {
                }
            }
        }

        /**
         * Sets the result without checking for an earlier one; retrato then reports the game as
         * "fim".
         */
        private void encerrar(int resultado, String motivo) {
            this.resultado = resultado;
            this.motivo = motivo;
        }
    }

    @Override
    public void onOpen(AppContext ui) {
        // Restarts the entry animation, scrolls the hub and contact list to the top and drops any
        // selection. `vista` and `local` are kept, so the app reopens on the same screen and game.
        entrada.start();
        rolarInicio.snap(0);
        rolarContatos.snap(0);
        limparSelecao();
    }

    @Override
    public void onClose() {
        // Drops drags, the settings sheet, review and promotion, but leaves the local game and the
        // open screen in place.
        arrastandoDe = -1;
        arrastandoLista = false;
        ajustesAbertos = false;
        revisaoPly = -1;
        limparPromocao();
    }

    /**
     * Resets a missed puzzle move once its pause is over, and plays the
     * phone's reply in a local game once its delay has passed.
     */
    @Override
    public void tick() {
        // The puzzle branch always returns: it only completes a pending reset once its time has
        // passed.
        JogoLocal jl = local;
        if (jl != null && jl.puzzle != null) {
            if (jl.desfazerMs > 0L && Motion.now() >= jl.desfazerMs) {
                jl.recomecarPuzzle();
                limparSelecao();
            }
            return; // no phone reply in a puzzle
        }
        // The phone replies only in a running local game when the side to move is not the
        // player's; vezDasBrancas() == souBrancas means it is the player's turn.
        if (jl == null || jl.resultado != 0
                || jl.posicao.vezDasBrancas() == jl.souBrancas) return;
        if (Motion.now() < jl.botMs) return;
        // A null choice is skipped and leaves the position as it is.
        ChessRules.Lance lance = ChessBot.escolher(jl.posicao);
        if (lance != null) jl.jogar(lance);
    }

    /**
     * Falls back to ChessView.EMPTY so the drawing code never sees a null view.
     */
    private static ChessView dados(AppContext ui) {
        if (ui.snapshot() != null && ui.snapshot().xadrez() != null) return ui.snapshot().xadrez();
        return ChessView.EMPTY;
    }

    /**
     * A local game takes precedence over partidaId. Note the side effect below: a vanished server
     * game also switches the screen back to the hub.
     */
    private ChessGameView partidaCorrente(ChessView dados) {
        if (local != null) return local.retrato();
        if (partidaId == null) return null;
        for (ChessGameView jogo : dados.partidas()) {
            if (jogo.id().equals(partidaId)) return jogo;
        }
        // Game no longer in the snapshot: back to the start view.
        partidaId = null;
        vista = Vista.INICIO;
        return null;
    }

    @Override
    public void render(AppContext ui, int mx, int my, float alpha) {
        // Per-frame reset: tap areas, clip band and board geometry are rebuilt by whatever draws
        // this frame, so nothing from a previous screen can be hit.
        areas.clear();
        recorteTopo = Integer.MIN_VALUE;
        recorteBase = Integer.MAX_VALUE;
        casaPx = 0;
        tabY = 0;
        tabX = 0;
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        DeviceLayout lay = ui.layout();
        int x = lay.screenX;
        int y = lay.screenY + 22;
        int w = lay.screenW;
        // The content area is at least 80 px high even when the nav bar sits close to the top.
        int h = Math.max(80, lay.navBarY - y);
        g.fill(x, y, x + w, y + h, v2Bg(t));

        ChessView dados = dados(ui);
        // The game is looked up only in PARTIDA. A null result drops to the hub branch, which also
        // resets `vista`.
        ChessGameView jogo = vista == Vista.PARTIDA ? partidaCorrente(dados) : null;
        if (jogo != null) {
            desenharPartida(ui, jogo, x, y, w, h, mx, my);
        } else if (vista == Vista.DESAFIAR) {
            desenharDesafiar(ui, dados, x, y, w, h, mx, my);
        } else {
            vista = Vista.INICIO;
            desenharInicio(ui, dados, x, y, w, h, mx, my);
        }
        // Settings sheet last so it draws over every view; the clip bounds are
        // reset so its own hit areas aren't clamped.
        if (ajustesAbertos) {
            recorteTopo = Integer.MIN_VALUE;
            recorteBase = Integer.MAX_VALUE;
            folhaDeAjustes(ui, x, y, w, h, mx, my);
        }
    }

    // ===== Layout helpers

    /** Screen title with an optional subtitle and back control. */
    private void cabecalho(AppContext ui, int x, int y, int w, String titulo, String sub,
                           Runnable voltar) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        if (voltar != null) {
            chevron(g, x + 14, y + 19, t.onSurface);
            drawScaled(g, Fonts.bold(), "Back", x + 22, y + 15, 0.95f, v2Muted(t));
            toque(x + 6, y + 6, 62, 26, voltar);
            drawScaled(g, Fonts.bold(), titulo, x + 16, y + 30, 1.5f, t.onSurface);
            if (!sub.isEmpty()) draw(ui, fit(ui, sub, w - 32), x + 16, y + 48, v2Muted(t));
        } else {
            drawScaled(g, Fonts.bold(), titulo, x + 16, y + 12, 1.6f, t.onSurface);
            if (!sub.isEmpty()) draw(ui, fit(ui, sub, w - 32), x + 16, y + 30, v2Muted(t));
        }
    }

    /** A filled chevron pointing left. */
    private static void chevron(GuiGraphics g, int cx, int cy, int cor) {
        // Two diagonal strokes of five 2-px steps, running from (cx+4, cy∓4) to the tip at (cx,
        // cy).
        for (int i = 0; i < 5; i++) {
            g.fill(cx + 4 - i, cy - 4 + i, cx + 6 - i, cy - 3 + i, cor);
            g.fill(cx + 4 - i, cy + 4 - i, cx + 6 - i, cy + 5 - i, cor);
        }
    }

    // ===== Inicio (hub: rating, games, history and empty states)

    private void desenharInicio(AppContext ui, ChessView dados, int x, int y, int w, int h,
                                int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        // The hub's header is drawn before the clip band is set, so the gear's tap area is not
        // clamped.
        cabecalho(ui, x, y, w, "Chess", placar(dados), null);
        // Settings gear.
        int gearX = x + w - 30;
        // The gear's backing circle gets a stronger alpha while hovered (40 against 20).
        fillCircle(g, gearX, y + 20, 12, withAlpha(t.onSurface, inside(mx, my,
                gearX - 12, y + 8, 24, 24) ? 40 : 20));
        engrenagem(g, gearX, y + 20, t.onSurface);
        toque(gearX - 14, y + 6, 28, 28, this::abrirAjustes);

        int topo = y + 46;
        int base = y + h;
        // The clip band is set before any row is added, so every row's toque is clamped to the
        // visible list.
        recorteTopo = topo;
        recorteBase = base;
        scissorLogical(ui, x, topo, x + w, base);
        int desloc = rolarInicio.getInt();
        // Rows are laid out from cy, which starts 6 px below the band and moves up by the scroll
        // offset; each row helper returns the next row's y.
        int cy = topo + 6 - desloc;
        int pad = 12;
        int cw = w - pad * 2;

        // Rating panel: number, trend chart, W/L/D chips and the two actions.
        int fichaH = 112;
        roundedPanel(g, x + pad, cy, cw, fichaH, 14, v2Card(t), 0);
        drawScaled(g, Fonts.bold(), "RATING", x + pad + 14, cy + 12, 0.85f, v2Muted(t));
        drawScaled(g, Fonts.bold(), String.valueOf(dados.rating()),
                x + pad + 14, cy + 22, 2.1f, t.onSurface);
        grafico(ui, dados, x + pad + cw - 154, cy + 12, 140, 34);
        int chipY = cy + 50;
        chip(ui, x + pad + 14, chipY, 38, dados.vitorias() + "W", VERDE);
        chip(ui, x + pad + 56, chipY, 38, dados.derrotas() + "L", VERMELHO);
        chip(ui, x + pad + 98, chipY, 38, dados.empates() + "D", v2Muted(t));
        int botY = cy + fichaH - 36;
        // Two equal buttons fill the card width less 14 px margins on both sides and an 8 px gap.
        int botW = (cw - 28 - 8) / 2;
        botao(ui, x + pad + 14, botY, botW, 28, "Play", corDeDestaque(t), mx, my, this::comecarLocal);
        botao(ui, x + pad + 14 + botW + 8, botY, botW, 28, "Challenge",
                0, mx, my, () -> {
                    vista = Vista.DESAFIAR;
                    rolarContatos.snap(0);
                    entrada.start();
                });
        cy += fichaH + 10;
        cy = cartaoDesafioDoDia(ui, x + pad, cy, cw, mx, my);

        // Invites (incoming and outgoing), games in progress, finished games.
        List<ChessGameView> convites = new ArrayList<>();
        List<ChessGameView> ativas = new ArrayList<>();
        List<ChessGameView> antigas = new ArrayList<>();
        for (ChessGameView jogo : dados.partidas()) {
            (jogo.acabou() ? antigas : jogo.emAndamento() ? ativas : convites).add(jogo);
        }
        if (!convites.isEmpty()) {
            cy = secao(ui, x + pad, cy, "INVITES");
            for (ChessGameView jogo : convites) cy = cartaoConvite(ui, jogo, x + pad, cy, cw, mx, my);
            cy += 4;
        }
        if (!ativas.isEmpty()) {
            cy = secao(ui, x + pad, cy, "IN PROGRESS");
            for (ChessGameView jogo : ativas) cy = linhaPartida(ui, jogo, x + pad, cy, cw, mx, my);
            cy += 4;
        }
        List<ContactView> online = online(ui);
        if (!online.isEmpty()) {
            cy = secao(ui, x + pad, cy, "ONLINE NOW");
            for (ContactView contato : online) cy = linhaOnline(ui, dados, contato, x + pad, cy, cw, mx, my);
            cy += 4;
        }
        if (!antigas.isEmpty()) {
            cy = secao(ui, x + pad, cy, "HISTORY");
            for (ChessGameView jogo : antigas) cy = linhaHistorico(ui, jogo, x + pad, cy, cw, mx, my);
            cy += 4;
        }
        // The empty state depends only on the snapshot having no games, so it can appear below a
        // list of online contacts.
        if (dados.partidas().isEmpty()) {
            AppIcons.blit(g, "Chess", x + w / 2 - 20, cy + 12, 40);
            textoEscaladoNoCentro(ui, "No games yet", x + w / 2, cy + 60, 1.15f, t.onSurface);
            drawCentered(ui, "Challenge a contact or play against the phone.",
                    x, cy + 78, w, v2Muted(t));
            cy += 96;
        }
        semRecorte(ui);
        // Content bottom in unscrolled coordinates (cy + desloc) plus 10 px padding, minus the
        // band's base. E.g. content ending at 510 with base 400 gives a scroll range of 120.
        rolarInicio.setMax(Math.max(0, cy + desloc + 10 - base));
        trilho(g, x, w, topo, base, desloc, rolarInicio.max(), corDeDestaque(t), v2Muted(t));
    }

    /**
     * Builds the hub subtitle. Any game not finished counts, invites included: two such games give
     * "2 games in progress"; with none, it shows the played and won counts.
     */
    private static String placar(ChessView dados) {
        int ativas = 0;
        for (ChessGameView jogo : dados.partidas()) {
            if (!jogo.acabou()) ativas++;
        }
        if (ativas > 0) return ativas + (ativas == 1 ? " game in progress" : " games in progress");
        if (dados.partidasJogadas() == 0) return "No games yet — play your first?";
        return dados.partidasJogadas() + " games · " + dados.vitorias() + " wins";
    }

    private int secao(AppContext ui, int x, int y, String titulo) {
        drawScaled(ui.graphics(), Fonts.bold(), titulo, x + 2, y + 4, 0.85f, v2Muted(ui.theme()));
        return y + 18;
    }

    /**
     * The rating's recent trajectory, rebuilt backwards from the current
     * rating through the deltas of finished games.
     */
    private void grafico(AppContext ui, ChessView dados, int x, int y, int w, int h) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        List<Integer> pontos = new ArrayList<>();
        int atual = dados.rating();
        pontos.add(atual);
        for (ChessGameView jogo : dados.partidas()) {
            if (!jogo.acabou() || pontos.size() > 10) continue;
            // Each finished game's delta is what led from the older rating to
            // the newer one, so subtracting walks back in time.
            atual -= jogo.deltaRating();
            pontos.add(atual);
        }
        if (pontos.size() < 2) {
            textoEscaladoNoCentro(ui, "no history", x + w / 2, y + h / 2 - 4, 0.85f,
                    withAlpha(v2Muted(t), 150));
            return;
        }
        Collections.reverse(pontos);
        int min = pontos.get(0), max = pontos.get(0);
        for (int p : pontos) { min = Math.min(min, p); max = Math.max(max, p); }
        // At least 1 so a flat history does not divide by zero; every point then sits on the
        // bottom line.
        int faixa = Math.max(1, max - min);
        // frente goes from 0 to 1 over 600 ms. A segment ending at point i is drawn only once
        // frente reaches i / (n - 1), so the line draws in from left to right.
        float frente = entrada.t(600L, Motion.OUT_CUBIC);
        int cor = corDeDestaque(t);
        int lastX = 0, lastY = 0, lastP = Integer.MIN_VALUE;
        for (int i = 0; i < pontos.size(); i++) {
            int px = x + Math.round((float) (w * i) / (pontos.size() - 1));
            // Screen y grows downward, so higher ratings are drawn higher, with a 3 px inset top
            // and bottom.
            int py = y + h - 3 - Math.round((float) ((h - 6) * (pontos.get(i) - min)) / faixa);
            if (lastP != Integer.MIN_VALUE
                    && (float) i / (pontos.size() - 1) <= frente + 0.001f) {
                traco(g, lastX, lastY, px, py, withAlpha(cor, 230));
            }
            lastP = pontos.get(i);
            lastX = px;
            lastY = py;
        }
        fillCircle(g, lastX, lastY, 3, cor);
        drawScaledRight(g, ui.font(),
                (pontos.get(pontos.size() - 1) - pontos.get(0) >= 0 ? "+" : "")
                        + (pontos.get(pontos.size() - 1) - pontos.get(0)),
                x + w, y - 2, 0.85f, pontos.get(pontos.size() - 1) >= pontos.get(0) ? VERDE : VERMELHO);
    }

    /** A line drawn one pixel step at a time along its longer axis. */
    private static void traco(GuiGraphics g, int ax, int ay, int bx, int by, int cor) {
        // Draws passos + 1 marks of 1×2 px; a zero-length line draws one mark.
        int passos = Math.max(Math.abs(bx - ax), Math.abs(by - ay));
        for (int i = 0; i <= passos; i++) {
            float a = passos == 0 ? 0 : (float) i / passos;
            int px = Math.round(Motion.lerp(ax, bx, a));
            int py = Math.round(Motion.lerp(ay, by, a));
            g.fill(px, py, px + 1, py + 2, cor);
        }
    }

    /** A settings gear glyph: four teeth around a ring. */
    private static void engrenagem(GuiGraphics g, int cx, int cy, int cor) {
        // Four 4×4 teeth at the top, bottom, left and right, with a ring of radius 6 between them.
        g.fill(cx - 2, cy - 9, cx + 2, cy - 5, cor);
        g.fill(cx - 2, cy + 5, cx + 2, cy + 9, cor);
        g.fill(cx - 9, cy - 2, cx - 5, cy + 2, cor);
        g.fill(cx + 5, cy - 2, cx + 9, cy + 2, cor);
        ring(g, cx, cy, 6, 3, cor);
    }

    // Daily Challenge — one mate-in-one puzzle a day.

    private static int hoje() {
        // Epoch day as an int. It is compared with ClientPrefs.chessPuzzleDay() to tell whether
        // today's puzzle is solved.
        return (int) LocalDate.now().toEpochDay();
    }

    private int cartaoDesafioDoDia(AppContext ui, int x, int y, int w, int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        int h = 58;
        boolean fora = inside(mx, my, x, y, w, h);
        roundedPanel(g, x, y, w, h, 12, fora ? v2High(t) : v2Card(t), 0);
        // A mini-board in the selected palette.
        TemaTabuleiro tema = tema();
        int cel = 34;
        int px0 = x + 12, py0 = y + 12;
        for (int i = 0; i < 4; i++) {
            // A 2×2 checker of 17 px cells: i & 1 gives the column and i >> 1 the row, and cells
            // whose row equals their column take the light colour.
            int cx = px0 + (i & 1) * (cel / 2), cy = py0 + (i >> 1) * (cel / 2);
            g.fill(cx, cy, cx + cel / 2, cy + cel / 2, ((i & 1) == (i >> 1)) ? tema.clara() : tema.escura());
        }
        ChessPieces.desenhar(g, 'N', px0 + 3, py0 + 3, cel - 6);

        boolean done = ClientPrefs.chessPuzzleDay() == hoje();
        draw(g, Fonts.bold(), "Daily Challenge", x + 56, y + 14, t.onSurface);
        draw(ui, fit(ui, "Mate in 1 · " + ClientPrefs.chessPuzzlesDone()
                + " solved", w - 130), x + 56, y + 28, v2Muted(t));

        if (done) {
            pilulaTexto(ui, x + w - 74, y + 21, 62, "Solved", VERDE);
        } else {
            pilulaTexto(ui, x + w - 62, y + 21, 50, "Play", corDeDestaque(t));
        }
        // The whole card starts the puzzle, even when today's is already solved.
        toque(x, y, w, h, this::comecarPuzzle);
        return y + h + 10;
    }

    // ===== Online now

    private static List<ContactView> online(AppContext ui) {
        // Keeps only contacts flagged online; with no snapshot the list is empty.
        if (ui.snapshot() == null) return List.of();
        List<ContactView> saida = new ArrayList<>(4);
        for (ContactView contato : ui.snapshot().contacts()) {
            if (contato.online()) saida.add(contato);
        }
        return saida;
    }

    private int linhaOnline(AppContext ui, ChessView dados, ContactView contato, int x, int y,
                            int w, int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        int h = 44;
        boolean fora = inside(mx, my, x, y, w, h);
        roundedPanel(g, x, y, w, h, 12, fora ? v2High(t) : v2Card(t), 0);
        Avatars.draw(ui, contato.contactId(), contato.customName(), contato.photo(),
                x + 10, y + 7, 30, fora ? v2High(t) : v2Card(t));
        fillCircle(g, x + 38, y + 35, 5, fora ? v2High(t) : v2Card(t));
        fillCircle(g, x + 38, y + 35, 3, VERDE);
        draw(g, Fonts.bold(), fit(ui, blank(contato.customName(), "No name"), w - 150),
                x + 48, y + 10, t.onSurface);
        draw(ui, "Rating " + dados.ratingDe(contato.contactId()), x + 48, y + 24, v2Muted(t));
        pilulaTexto(ui, x + w - 66, y + 14, 56, "Challenge", corDeDestaque(t));
        String numero = contato.number();
        // Sends the challenge with the clock choice current at the moment of the tap. The hub
        // stays on screen, unlike a tap on the challenge screen.
        toque(x, y, w, h, () -> {
            acao(ui, "chess.challenge", numero + "|" + minutosEscolhidos);
            ui.screen().toast("Challenge sent!");
        });
        return y + h + 6;
    }

    // ===== Cartão de Convite / Linha de Partida / Linha de Histórico

    /** Invite card: accept/decline (or cancel an own invite) and a countdown bar. */
    private int cartaoConvite(AppContext ui, ChessGameView jogo, int x, int y, int w,
                              int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        int h = 72;
        roundedPanel(g, x, y, w, h, 14, v2Card(t), 0);
        Avatars.draw(ui, jogo.adversarioId(), jogo.adversarioNome(), jogo.adversarioFoto(),
                x + 12, y + 12, 30, v2Card(t));
        draw(g, Fonts.bold(), fit(ui, jogo.adversarioNome(), w - 100), x + 50, y + 14, t.onSurface);
        String papel = jogo.euConvidei() ? "Waiting for reply" : "Challenged you";
        String cor = jogo.souBrancas() ? "white" : "black";
        draw(ui, fit(ui, papel + " · you play " + cor, w - 60), x + 50, y + 26, v2Muted(t));

        int barW = w - 24;
        int segundos = segundosParaResponder(jogo);
        // The bar shows the remaining share of 60 seconds, capped at 1, and turns red below 0.25.
        // E.g. 12 s gives 0.2 and a red bar; 90 s gives a full bar.
        float fracao = Math.min(1f, segundos / 60f);
        roundedPanel(g, x + 12, y + 40, barW, 3, 1, withAlpha(v2Muted(t), 60), 0);
        // At least 3 px wide while any time remains, so a nearly empty bar stays visible.
        if (fracao > 0) {
            roundedPanel(g, x + 12, y + 40, Math.max(3, (int) (barW * fracao)), 3, 1,
                    fracao < 0.25f ? VERMELHO : corDeDestaque(t), 0);
        }
        int botW = (w - 24 - 8) / 2;
        UUID id = jogo.id();
        if (jogo.euConvidei()) {
            drawRight(ui, segundos + "s", x + w - 12, y + 14, v2Muted(t));
            botao(ui, x + 12, y + 48, w - 24, 18, "Cancel invite", 0, mx, my,
                    () -> acao(ui, "chess.decline", id.toString()));
        } else {
            botao(ui, x + 12, y + 48, botW, 18, "Accept", corDeDestaque(t), mx, my,
                    () -> acao(ui, "chess.accept", id.toString()));
            botao(ui, x + 12 + botW + 8, y + 48, botW, 18, "Decline", 0, mx, my,
                    () -> acao(ui, "chess.decline", id.toString()));
        }
        return y + h + 6;
    }

    /**
     * The snapshot carries seconds left to respond, not a deadline, so each new
     * value is anchored to the local clock and counted down from there.
     */
    private final Map<UUID, long[]> prazosDeConvite = new HashMap<>();

    /**
     * ancora[0] is the last seconds value from the server and ancora[1] the local time it was
     * first seen. A changed server value re-anchors the countdown. E.g. 40 s seen at time T reads
     * 28 at T + 12.5 s because integer division drops the half second; the result never goes below
     * 0.
     */
    private int segundosParaResponder(ChessGameView jogo) {
        long[] ancora = prazosDeConvite.get(jogo.id());
        if (ancora == null || ancora[0] != jogo.segundosParaResponder()) {
            ancora = new long[]{jogo.segundosParaResponder(), Motion.now()};
            prazosDeConvite.put(jogo.id(), ancora);
        }
        return (int) Math.max(0, ancora[0] - (Motion.now() - ancora[1]) / 1000);
    }

    /** Row for a game in progress, with a "Your turn" pill when it's the player's move. */
    private int linhaPartida(AppContext ui, ChessGameView jogo, int x, int y, int w, int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        int h = 52;
        boolean fora = inside(mx, my, x, y, w, h);
        roundedPanel(g, x, y, w, h, 12, fora ? v2High(t) : v2Card(t), 0);
        Avatars.draw(ui, jogo.adversarioId(), jogo.adversarioNome(), jogo.adversarioFoto(),
                x + 10, y + 8, 34, fora ? v2High(t) : v2Card(t));
        draw(g, Fonts.bold(), fit(ui, jogo.adversarioNome(), w - 110), x + 52, y + 12, t.onSurface);
        // An empty move list reads "New game"; otherwise the row shows the last SAN.
        String status = jogo.lances().isEmpty() ? "New game"
                : "Last: " + ultimoLance(jogo);
        draw(ui, fit(ui, status, w - 110), x + 52, y + 26, v2Muted(t));
        if (jogo.minhaVez()) {
            pilulaTexto(ui, x + w - 62, y + 17, 52, "Your turn", corDeDestaque(t));
        } else {
            drawRight(ui, "Waiting", x + w - 12, y + 21, v2Muted(t));
        }
        UUID id = jogo.id();
        toque(x, y, w, h, () -> abrirPartida(id));
        return y + h + 6;
    }

    /** History row for a finished game: result badge, reason, length and rating change. */
    private int linhaHistorico(AppContext ui, ChessGameView jogo, int x, int y, int w, int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        int h = 44;
        boolean fora = inside(mx, my, x, y, w, h);
        roundedPanel(g, x, y, w, h, 12, fora ? v2High(t) : v2Card(t), 0);
        int placar = jogo.meuPlacar();
        int cor = placar > 0 ? VERDE : placar < 0 ? VERMELHO : v2Muted(t);
        roundedPanel(g, x + 10, y + 12, 20, 20, 6, withAlpha(cor, 60), 0);
        drawCentered(g, Fonts.bold(), placar > 0 ? "W" : placar < 0 ? "L" : "D",
                x + 10, y + 18, 20, cor);
        draw(g, Fonts.bold(), fit(ui, jogo.adversarioNome(), w - 110), x + 38, y + 10, t.onSurface);
        // Full moves are plies rounded up: 7 plies give "4 moves".
        draw(ui, fit(ui, jogo.motivo() + " · " + (jogo.lances().size() + 1) / 2 + " moves", w - 110),
                x + 38, y + 24, v2Muted(t));
        String delta = (jogo.deltaRating() >= 0 ? "+" : "") + jogo.deltaRating();
        drawRight(g, Fonts.bold(), delta, x + w - 12, y + 17, cor);
        UUID id = jogo.id();
        toque(x, y, w, h, () -> abrirPartida(id));
        return y + h + 6;
    }

    private static String ultimoLance(ChessGameView jogo) {
        // Only called when the move list is non-empty.
        return jogo.lances().get(jogo.lances().size() - 1);
    }

    // ===== Desafiar (pick a clock, then a contact)

    private void desenharDesafiar(AppContext ui, ChessView dados, int x, int y, int w, int h,
                                  int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        cabecalho(ui, x, y, w, "Challenge", "Choose time and opponent", () -> vista = Vista.INICIO);

        int selY = y + 64;
        int pad = 12;
        int cw = w - pad * 2;
        roundedPanel(g, x + pad, selY, cw, 26, 13, v2Card(t), 0);
        // Each clock segment gets an equal share of the panel width.
        int itemW = cw / RELOGIOS.length;
        for (int i = 0; i < RELOGIOS.length; i++) {
            int minutos = RELOGIOS[i];
            boolean ativo = minutos == minutosEscolhidos;
            int ix = x + pad + i * itemW;
            if (ativo) roundedPanel(g, ix + 2, selY + 2, itemW - 4, 22, 11, corDeDestaque(t), 0);
            drawCentered(g, Fonts.bold(), minutos == 0 ? "No clock" : minutos + " min",
                    ix, selY + 9, itemW, ativo ? v2OnAccent(corDeDestaque(t)) : v2Muted(t));
            // Each lambda keeps its own minutes value from this iteration.
            toque(ix, selY, itemW, 26, () -> minutosEscolhidos = minutos);
        }

        int topo = selY + 34;
        int base = y + h;
        recorteTopo = topo;
        recorteBase = base;
        List<ContactView> contatos = ui.snapshot() == null
                ? List.of() : ui.snapshot().contacts();
        // Returns before the scissor is opened, so no semRecorte is needed; the clip band stays
        // set for this frame.
        if (contatos.isEmpty()) {
            drawCentered(ui, "No contacts yet.", x, topo + 30, w, v2Muted(t));
            drawCentered(ui, "Save a contact to challenge them.", x, topo + 44, w, v2Muted(t));
            rolarContatos.setMax(0);
            return;
        }
        scissorLogical(ui, x, topo, x + w, base);
        int desloc = rolarContatos.getInt();
        int cy = topo - desloc;
        for (ContactView contato : contatos) {
            cy = linhaContato(ui, contato, x + pad, cy, cw, mx, my);
        }
        semRecorte(ui);
        // Same range rule as the hub, with 8 px of bottom padding.
        rolarContatos.setMax(Math.max(0, cy + desloc + 8 - base));
        trilho(g, x, w, topo, base, desloc, rolarContatos.max(), corDeDestaque(t), v2Muted(t));
    }

    private int linhaContato(AppContext ui, ContactView contato, int x, int y, int w, int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        int h = 48;
        boolean fora = inside(mx, my, x, y, w, h);
        roundedPanel(g, x, y, w, h, 12, fora ? v2High(t) : v2Card(t), 0);
        Avatars.draw(ui, contato.contactId(), contato.customName(), contato.photo(),
                x + 10, y + 8, 32, fora ? v2High(t) : v2Card(t));
        // Presence dot, punched against the row's own background.
        if (contato.online()) {
            fillCircle(g, x + 40, y + 38, 5, fora ? v2High(t) : v2Card(t));
            fillCircle(g, x + 40, y + 38, 3, VERDE);
        }
        draw(g, Fonts.bold(), fit(ui, blank(contato.customName(), "No name"), w - 100),
                x + 50, y + 12, t.onSurface);
        draw(ui, fit(ui, contato.online() ? "Online now" : Numbers.formatar(contato.number()),
                w - 100), x + 50, y + 26, v2Muted(t));
        pilulaTexto(ui, x + w - 62, y + 16, 52, "Challenge", corDeDestaque(t));
        String numero = contato.number();
        toque(x, y, w, h, () -> {
            acao(ui, "chess.challenge", numero + "|" + minutosEscolhidos);
            ui.screen().toast("Challenge sent!");
            // Unlike the hub's online rows, a challenge from this screen also returns to the hub.
            vista = Vista.INICIO;
        });
        return y + h + 6;
    }

    // ===== Partida (the full-height board)

    private void desenharPartida(AppContext ui, ChessGameView jogo, int x, int y, int w, int h,
                                 int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        ChessRules.Posicao pos = jogo.tabuleiro();
        // Runs before anything is drawn so the animation state and selection reset match this
        // frame's game.
        sincronizar(jogo, pos);

        // Header: back + opponent name, flip and settings.
        boolean puzzle = local != null && local.puzzle != null;
        chevron(g, x + 14, y + 15, t.onSurface);
        drawScaled(g, Fonts.bold(), fit(ui, jogo.adversarioNome(), w - 150), x + 24, y + 10, 1.2f, t.onSurface);
        toque(x + 6, y + 4, 110, 24, this::fecharPartida);
        botao(ui, x + w - 106, y + 6, 58, 20, "Flip", 0, mx, my, () -> girado = !girado);
        int gearX = x + w - 26;
        fillCircle(g, gearX, y + 16, 11, withAlpha(t.onSurface, inside(mx, my,
                gearX - 11, y + 5, 22, 22) ? 40 : 20));
        engrenagem(g, gearX, y + 16, t.onSurface);
        toque(gearX - 13, y + 3, 26, 26, this::abrirAjustes);

        // Board: the largest whole-square size that leaves room for the two
        // player strips, the move list and the action row.
        int topo = y + 32;
        int base = y + h;
        // The review bar appears only for finished games that are not puzzles, and it reserves
        // another 26 px below the 154 px fixed for the strips, move list and buttons.
        boolean navegando = jogo.acabou() && !puzzle;
        int fixo = 154 + (navegando ? 26 : 0);
        int ladoMax = Math.min(w - 16, base - topo - fixo);
        // Whole squares only, never smaller than 16 px. E.g. width 200 with 280 px of height gives
        // min(184, 126) = 126, so 15 px squares, raised to 16 and a 128 px board.
        int casa = Math.max(16, ladoMax / 8);
        int lado = casa * 8;

        boolean brancasEmbaixo = brancasEmbaixo(jogo, pos);
        ChessRules.Posicao mostrada = pos;
        int marcaDe = jogo.ultimoDe();
        int marcaPara = jogo.ultimoPara();
        // In review the board shows the replayed position. The ply is clamped to the positions
        // that actually replayed, and the highlight is the move that led there; ply 0 has none.
        if (revisaoPly >= 0) {
            reconstruir(jogo);
            int ply = Math.max(0, Math.min(revisaoPly, revisaoPosicoes.size() - 1));
            revisaoPly = ply;
            mostrada = revisaoPosicoes.get(ply);
            marcaDe = ply > 0 ? revisaoLances.get(ply - 1).de() : -1;
            marcaPara = ply > 0 ? revisaoLances.get(ply - 1).para() : -1;
        }
        // Player strips sit directly above and below the board.
        int barraCimaY = topo, tabuleiroY = barraCimaY + 26, barraBaixoY = tabuleiroY + lado + 4;
        int lancesY = barraBaixoY + 30, botoesY = base - 26;
        boolean minhasBrancas = jogo.souBrancas();
        // The top strip is drawn with embaixo false, the bottom one with true, so each shows the
        // colour that sits next to it.
        barraJogador(ui, jogo, x + 8, barraCimaY, w - 16, false, brancasEmbaixo, minhasBrancas, mostrada, pos);
        // Geometry is stored before the board is drawn because telaX, telaY and casaEm read these
        // fields.
        tabX = x + (w - lado) / 2;
        tabY = tabuleiroY;
        casaPx = casa;
        desenharTabuleiro(ui, jogo, mostrada, brancasEmbaixo, marcaDe, marcaPara, mx, my);
        barraJogador(ui, jogo, x + 8, barraBaixoY, w - 16, true, brancasEmbaixo, minhasBrancas, mostrada, pos);

        // The move list gets whatever height is left, at least 20 px.
        int alturaLances = Math.max(20, botoesY - lancesY - 6 - (navegando ? 26 : 0));
        if (puzzle) desenharDicaDoPuzzle(ui, x + 12, lancesY, w - 24, alturaLances);
        else desenharLances(ui, jogo, x + 12, lancesY, w - 24, alturaLances);
        if (navegando) {
            controlesRevisao(ui, jogo, x + 12, botoesY - 26, w - 24, mx, my);
        }

        // Action row.
        int botW = (w - 24 - 8) / 2;
        UUID id = jogo.id();
        if (puzzle) {
            // A puzzle can only be restarted or left.
            botao(ui, x + 12, botoesY, botW, 22, "Restart", corDeDestaque(t), mx, my, () -> {
                // Restart returns the puzzle to its first position and drops any selection.
                local.recomecarPuzzle();
                limparSelecao();
            });
            botao(ui, x + 12 + botW + 8, botoesY, botW, 22, "Back", 0, mx, my, this::fecharPartida);
        } else if (jogo.acabou()) {
            botao(ui, x + 12, botoesY, botW, 22, "Rematch", corDeDestaque(t), mx, my, () -> revanche(ui, jogo));
            botao(ui, x + 12 + botW + 8, botoesY, botW, 22, "Back", 0, mx, my, this::fecharPartida);
        } else if (local != null) {
            botao(ui, x + 12, botoesY, botW, 22, "New game", corDeDestaque(t), mx, my, this::comecarLocal);
            botao(ui, x + 12 + botW + 8, botoesY, botW, 22, "Resign", VERMELHO, mx, my,
                    () -> confirmarDesistencia(ui, () -> {
                        // The resigning player loses: a white player records 2, a black player 1.
                        if (local != null) local.encerrar(local.souBrancas ? 2 : 1, "Resignation");
                    }));
        } else if (jogo.empateOferecidoPraMim()) {
            botao(ui, x + 12, botoesY, botW, 22, "Accept draw", corDeDestaque(t), mx, my,
                    () -> acao(ui, "chess.draw.accept", id.toString()));
            botao(ui, x + 12 + botW + 8, botoesY, botW, 22, "Resign", VERMELHO, mx, my,
                    () -> confirmarDesistencia(ui, () -> acao(ui, "chess.resign", id.toString())));
        } else {
            boolean ofereci = jogo.empateOferecidoPorMim();
            botao(ui, x + 12, botoesY, botW, 22, ofereci ? "Draw offered" : "Offer draw",
                    0, mx, my, ofereci ? () -> {} : () -> acao(ui, "chess.draw.offer", id.toString()));
            botao(ui, x + 12 + botW + 8, botoesY, botW, 22, "Resign", VERMELHO, mx, my,
                    () -> confirmarDesistencia(ui, () -> acao(ui, "chess.resign", id.toString())));
        }

        // Promotion sheet rides over the board.
        if (promoDe >= 0) folhaDePromocao(ui, jogo, x, y, w, h, mx, my);
        else if (jogo.acabou() && !fimEscondido) cartaoDeFim(ui, jogo, x, y, w, h, mx, my);
    }

    // ===== Confirmação de desistência

    private void confirmarDesistencia(AppContext ui, Runnable desistir) {
        // A two-item sheet 70 px above the nav bar: "Resign game" runs the given action and
        // "Cancel" does nothing.
        DeviceLayout medidas = ui.layout();
        ui.screen().openBottomSheet(new BottomSheet(
                medidas.screenX + 10, medidas.navBarY - 70, medidas.screenW - 20, 56,
                List.of(
                        new BottomSheet.SheetItem("Resign game", desistir),
                        new BottomSheet.SheetItem("Cancel", () -> {})),
                ui.theme(), ui.font()));
    }

    /**
     * pos is the position on screen (possibly a review position) and feeds captures and material;
     * real is the live position and feeds the turn and clock.
     */
    private void barraJogador(AppContext ui, ChessGameView jogo, int x, int y, int w,
                              boolean embaixo, boolean brancasEmbaixo, boolean minhasBrancas,
                              ChessRules.Posicao pos, ChessRules.Posicao real) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        // The bottom strip is white's when white is at the bottom, and the top strip is white's
        // otherwise.
        boolean brancasAqui = embaixo == brancasEmbaixo;
        boolean souEu = brancasAqui == minhasBrancas;
        String nome = souEu ? "You" : jogo.adversarioNome();
        UUID quem = souEu ? ui.ownerId() : jogo.adversarioId();
        String foto = souEu ? (ui.snapshot() == null ? "" : ui.snapshot().profilePhoto())
                : jogo.adversarioFoto();
        Avatars.draw(ui, quem, nome, foto, x, y + 2, 20, v2Bg(t));
        // Name, then a dot in this side's piece colour.
        String curto = fit(ui, nome, w - 130);
        draw(g, Fonts.bold(), curto, x + 26, y + 2, t.onSurface);
        // The colour dot sits 8 px after the measured width of the possibly shortened name.
        int depoisDoNome = x + 26 + Fonts.bold().width(curto) + 8;
        fillCircle(g, depoisDoNome, y + 6, 4, withAlpha(t.onSurface, 90));
        fillCircle(g, depoisDoNome, y + 6, 3,
                brancasAqui ? 0xFFF7F5EF : 0xFF2E2B28); // the piece's own colour, not a UI choice

        // Captured pieces and material advantage (hidden in a puzzle).
        boolean puzzle = local != null && local.puzzle != null;
        // For white's strip this lists missing black pieces, and the reverse for black's, so each
        // side shows what it has taken.
        String comidas = puzzle ? "" : capturadas(pos.tabuleiro(), brancasAqui);
        int px = x + 26;
        for (int i = 0; i < comidas.length(); i++) {
            ChessPieces.desenhar(g, comidas.charAt(i), px, y + 12, 12);
            px += 7;
        }
        // Only the side ahead shows "+N": e.g. 39 against 36 points shows "+3" on that side's
        // strip.
        int vantagem = material(pos.tabuleiro(), brancasAqui) - material(pos.tabuleiro(), !brancasAqui);
        if (vantagem > 0 && !puzzle) {
            drawScaled(g, Fonts.bold(), "+" + vantagem, px + (comidas.isEmpty() ? 0 : 8), y + 15, 0.85f, v2Muted(t));
        }

        // Clock on the far side of the strip, or a turn pill when there's no clock.
        boolean a_vez = jogo.emAndamento() && real.vezDasBrancas() == brancasAqui;
        // A clock is shown when either side has time left on the server; otherwise only the turn
        // pill appears.
        boolean temRelogio = jogo.msBrancas() > 0 || jogo.msPretas() > 0;
        if (temRelogio) {
            int ms = relogio(jogo, brancasAqui, real);
            int largura = 46;
            roundedPanel(g, x + w - largura, y, largura, 22, 6, a_vez ? corDeDestaque(t) : v2Card(t), 0);
            drawCentered(g, Fonts.bold(), tempo(ms), x + w - largura, y + 7, largura,
                    a_vez ? v2OnAccent(corDeDestaque(t)) : t.onSurface);
        } else if (a_vez) {
            pilulaTexto(ui, x + w - 52, y + 4, 52, souEu ? "Your turn" : "Thinking", corDeDestaque(t));
        }
    }

    /** Opposing pieces missing from the board, i.e. those this side has captured. */
    private static String capturadas(String tab, boolean brancas) {
        StringBuilder s = new StringBuilder(8);
        String tipos = "qrbnp";
        int[] iniciais = {1, 2, 2, 2, 8};
        for (int i = 0; i < tipos.length(); i++) {
            char tipo = brancas ? tipos.charAt(i) : Character.toUpperCase(tipos.charAt(i));
            int separadas = 0;
            for (int casa = 0; casa < 64; casa++) {
                if (tab.charAt(casa) == tipo) separadas++;
            }
            int perdidas = Math.max(0, iniciais[i] - separadas);
            s.append(String.valueOf(tipo).repeat(perdidas));
        }
        return s.toString();
    }

    private static int material(String tab, boolean brancas) {
        int total = 0;
        for (int casa = 0; casa < 64; casa++) {
            char c = tab.charAt(casa);
            // Counts only this side's pieces, using the same test the board uses for ownership.
            if (!ChessRules.minha(c, brancas)) continue;
            total += switch (Character.toUpperCase(c)) {
                case 'Q' -> 9;
                case 'R' -> 5;
                case 'B', 'N' -> 3;
                case 'P' -> 1;
                default -> 0; // rei é impagável — não entra na conta
            };
        }
        return total;
    }

    /**
     * Counts the running side's clock down locally from the last snapshot's
     * value, re-anchored whenever the clock data changes.
     */
    private int relogio(ChessGameView jogo, boolean brancas, ChessRules.Posicao pos) {
        // Any new move or new clock value from the server changes the key and restarts the local
        // countdown. Both strips call this with the same key, so it anchors once per change.
        String chave = jogo.id() + ":" + jogo.lances().size() + ":" + jogo.msBrancas() + ":" + jogo.msPretas();
        if (!chave.equals(relogioChave)) {
            relogioChave = chave;
            relogioBaseMs = Motion.now();
        }
        int base = brancas ? jogo.msBrancas() : jogo.msPretas();
        // Only the side to move counts down, and only while the game is in progress. E.g. 300000
        // ms with 4.2 s since the anchor gives 295800, shown as "4:55".
        if (!jogo.emAndamento() || pos.vezDasBrancas() != brancas) return base;
        return (int) Math.max(0, base - (Motion.now() - relogioBaseMs));
    }

    private static String tempo(int ms) {
        // Formats as m:ss with negatives clamped to zero: 65000 ms gives "1:05".
        int s = Math.max(0, ms) / 1000;
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }
    private String relogioChave = "";
    private long relogioBaseMs;

    /**
     * Draws squares, highlights, coordinates, legal-move markers and pieces,
     * with the last move sliding in and a captured piece fading out.
     */
    private void desenharTabuleiro(AppContext ui, ChessGameView jogo, ChessRules.Posicao pos,
                                   boolean brancasEmbaixo, int marcaDe, int marcaPara,
                                   int mx, int my) {
        GuiGraphics g = ui.graphics();
        int casa = casaPx;
        int lado = casa * 8;
        softShadow(g, tabX, tabY, lado, lado);
        TemaTabuleiro tema = tema();
        boolean coords = ClientPrefs.chessCoords();
        // Used only for the "to move" caption under the board; the legal-move markers come from
        // `destinos`.
        boolean minhaVez = podeMover(jogo, pos);
        int reiEmXeque = ChessRules.emXeque(pos.tabuleiro(), pos.vezDasBrancas())
                ? ChessRules.casaDoRei(pos.tabuleiro(), pos.vezDasBrancas()) : -1;
        float fracaoAnimada = deslize.t(MS_DESLIZE, Motion.OUT_CUBIC);
        Font pequena = ui.font();
        for (int linhaVis = 0; linhaVis < 8; linhaVis++) {
            for (int colVis = 0; colVis < 8; colVis++) {
                int i = linhaVis * 8 + colVis;
                // casaTab is the board index for this screen cell, rotated 180 degrees when black
                // is at the bottom. From the labels below, index 0 is the a8 corner and 63 is h1.
                int casaTab = brancasEmbaixo ? i : 63 - i;
                int px = tabX + colVis * casa;
                int py = tabY + linhaVis * casa;
                // A square is light when rank plus file is even, so index 0 is light.
                boolean clara = (((casaTab >> 3) + (casaTab & 7)) & 1) == 0;
                g.fill(px, py, px + casa, py + casa, clara ? tema.clara() : tema.escura());
                if (casaTab == marcaDe || casaTab == marcaPara) g.fill(px, py, px + casa, py + casa, ULTIMO_LANCE);
                if (casaTab == selecionada) g.fill(px, py, px + casa, py + casa, SELECIONADA);
                if (casaTab == reiEmXeque) {
                    // The check glow pulses between 0.1 and 0.8 of alpha 180 on a 260 ms sine
                    // period.
                    float pulso = 0.45f + 0.35f * (float) Math.sin(Motion.now() / 260.0);
                    fillCircle(g, px + casa / 2, py + casa / 2, casa / 2, withAlpha(XEQUE, Math.round(180 * pulso)));
                }
                int inkCasa = clara ? tema.escura() : tema.clara();
                // Rank labels go in the leftmost screen column and file labels on the bottom
                // screen row. Both come from casaTab, so they follow the orientation; each is
                // drawn in the opposite square colour.
                if (coords && colVis == 0) {
                    drawScaled(g, pequena, String.valueOf((char) ('8' - (casaTab >> 3))),
                            px + 2, py + 1, 0.8f, inkCasa);
                }
                if (coords && linhaVis == 7) {
                    drawScaled(g, pequena, String.valueOf((char) ('a' + (casaTab & 7))),
                            px + casa - 6, py + casa - 8, 0.8f, inkCasa);
                }
            }
        }
        for (ChessRules.Lance destino : destinos) {
            int px = telaX(destino.para(), brancasEmbaixo);
            int py = telaY(destino.para(), brancasEmbaixo);
            // An empty target shows a dot and an occupied one a ring.
            if (pos.em(destino.para()) == '.') {
                fillCircle(g, px + casa / 2, py + casa / 2, Math.max(2, casa / 7), PONTO_LEGAL);
            } else {
                ring(g, px + casa / 2, py + casa / 2, casa / 2 - 1, Math.max(2, casa / 10), PONTO_LEGAL);
            }
        }
        // The captured piece fades out on the target square.
        if (animCapturada != '.' && deslize.running(MS_CAPTURA)) {
            float sumindo = 1f - deslize.t(MS_CAPTURA, Motion.LINEAR);
            ChessPieces.desenhar(g, animCapturada, telaX(animPara, brancasEmbaixo),
                    telaY(animPara, brancasEmbaixo), casa,
                    withAlpha(-1, Math.round(255 * sumindo)));
        }
        for (int i = 0; i < 64; i++) {
            char peca = pos.em(i);
            // The dragged piece is skipped at its square and drawn at the pointer after the loop.
            if (peca == '.' || i == arrastandoDe && arrastouDeVerdade) continue;
            int px = telaX(i, brancasEmbaixo);
            int py = telaY(i, brancasEmbaixo);
            // The last move's piece slides from its origin to its square while the slide timer
            // runs.
            if (i == animPara && fracaoAnimada < 1f) {
                int ox = telaX(animDe, brancasEmbaixo);
                int oy = telaY(animDe, brancasEmbaixo);
                px = Math.round(Motion.lerp(ox, px, fracaoAnimada));
                py = Math.round(Motion.lerp(oy, py, fracaoAnimada));
            }
            // The checked king lands with a pop — escalado de centro.
            if (i == reiEmXeque && popXeque.running(MS_POP_XEQUE)) {
                // The scale starts at 1.16 and settles to 1 along OUT_BACK.
                float escala = 1f + 0.16f * (1f - popXeque.t(MS_POP_XEQUE, Motion.OUT_BACK));
                g.pose().pushPose();
                Motion.scaleAround(g, px + casa / 2f, py + casa / 2f, escala);
                ChessPieces.desenhar(g, peca, px, py, casa);
                g.pose().popPose();
            } else {
                ChessPieces.desenhar(g, peca, px, py, casa);
            }
        }
        if (arrastandoDe >= 0 && arrastouDeVerdade) {
            ChessPieces.desenhar(g, pos.em(arrastandoDe), (int) arrastoX - casa / 2,
                    (int) arrastoY - casa / 2, casa);
        }
        // The caption sits 6 px under the board; in that gap it can overlap the bottom strip.
        if (!minhaVez && jogo.emAndamento()) {
            drawCentered(ui, jogo.adversarioNome() + " to move", tabX, tabY + lado + 6, lado, v2Muted(ui.theme()));
        }
    }

    /** Screen x for a square in the current orientation. */
    private int telaX(int casa, boolean brancasEmbaixo) {
        // Applies the same 180-degree rotation as casaEm, so drawing and hit-testing agree.
        int i = brancasEmbaixo ? casa : 63 - casa;
        return tabX + (i & 7) * casaPx;
    }

    private int telaY(int casa, boolean brancasEmbaixo) {
        int i = brancasEmbaixo ? casa : 63 - casa;
        return tabY + (i >> 3) * casaPx;
    }

    private void desenharLances(AppContext ui, ChessGameView jogo, int x, int y, int w, int h) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        roundedPanel(g, x, y, w, h, 10, v2Card(t), 0);
        List<String> lances = jogo.lances();
        // Opening name from a small prefix table; "MOVES" when nothing matches.
        String abertura = abertura(lances);
        // The header shows the opening name in the accent colour when one matches, and "MOVES"
        // otherwise.
        drawScaled(g, Fonts.bold(), abertura == null ? "MOVES" : abertura,
                x + 8, y + 5, 0.85f, abertura == null ? v2Muted(t) : corDeDestaque(t));
        drawScaledRight(g, ui.font(), lances.size() + (lances.size() == 1 ? " move" : " moves"),
                x + w - 8, y + 5, 0.85f, v2Muted(t));

        int corpo = y + 15;
        if (lances.isEmpty()) {
            drawCentered(ui, "Moves appear here.", x, corpo + (h - 15) / 2 - 6, w, v2Muted(t));
            rolarLances.setMax(0);
            return;
        }
        // Two-column scoresheet: "1." then the white and black SANs, clipped to
        // the list so a scrolled history can't paint over the action row.
        int linhas = (lances.size() + 1) / 2;
        int alturaLinha = 12;
        // The visible height: the panel less its 15 px header and 4 px of padding.
        int janela = h - 19;
        rolarLances.setMax(Math.max(0, linhas * alturaLinha - janela));
        // When a new move arrives and the list isn't at the bottom, scroll to it.
        if (rolarLances.target() < rolarLances.max() && lances.size() != lancesNaRolagem) {
            lancesNaRolagem = lances.size();
            rolarLances.scrollTo(rolarLances.max());
        }

        // The move shown in review gets a faint highlight.
        int atual = revisaoPly > 0 ? revisaoPly - 1 : -1;
        // Keep the highlighted move's row in view, scrolling only when it leaves it.
        if (atual >= 0) {
            int linhaDoAtual = (atual / 2) * alturaLinha;
            if (linhaDoAtual < rolarLances.target()) rolarLances.scrollTo(linhaDoAtual);
            else if (linhaDoAtual + alturaLinha > rolarLances.target() + janela) {
                rolarLances.scrollTo(linhaDoAtual + alturaLinha - janela);
            }
        }

        int desloc = rolarLances.getInt();
        // The outer clip band is saved and restored so buttons added after the list are clamped to
        // the outer band, not the list's.
        int recorteTopoAntes = recorteTopo, recorteBaseAntes = recorteBase;
        recorteTopo = corpo;
        recorteBase = y + h - 2;
        scissorLogical(ui, x + 1, corpo, x + w - 1, y + h - 2);
        int meio = x + w / 2;
        for (int i = 0; i < linhas; i++) {
            int ly = corpo + i * alturaLinha - desloc;
            // Rows fully outside the list are skipped, both drawing and tap areas.
            if (ly + alturaLinha < corpo || ly > y + h) continue;
            drawScaled(g, ui.font(), (i + 1) + ".", x + 8, ly + 2, 0.9f, v2Muted(t));
            for (int lado = 0; lado < 2; lado++) {
                int indice = i * 2 + lado;
                if (indice >= lances.size()) break;
                int cx = lado == 0 ? x + 28 : meio + 8;
                int largura = (w - 40) / 2;
                if (indice == atual) {
                    roundedPanel(g, cx - 4, ly, largura, 11, 4, withAlpha(corDeDestaque(t), 70), 0);
                }
                draw(g, Fonts.bold(), lances.get(indice), cx, ly + 2, t.onSurface);
                int ply = indice + 1;
                // Tapping a move jumps the board to the position after it; this works in a live
                // game too, and podeMover then refuses moves until review ends.
                toque(cx - 4, ly, largura, 11, () -> irPara(ply));
            }
        }
        semRecorte(ui);
        recorteTopo = recorteTopoAntes;
        recorteBase = recorteBaseAntes;
    }

    /** The puzzle panel: status, the hint and, when there's room, the solved count. */
    private void desenharDicaDoPuzzle(AppContext ui, int x, int y, int w, int h) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        JogoLocal jl = local;
        roundedPanel(g, x, y, w, h, 10, v2Card(t), 0);
        boolean resolvido = jl.resultado != 0;
        boolean errou = jl.desfazerMs > 0L;
        // The status title: solved, a missed try waiting to reset, or the fixed "White to play"
        // prompt.
        String titulo = resolvido ? "Solved!" : errou ? "Not that move…" : "White to play, mate in 1";
        drawScaled(g, Fonts.bold(), titulo, x + 10, y + 6, 0.9f,
                resolvido ? VERDE : errou ? VERMELHO : t.onSurface);
        draw(ui, fit(ui, jl.puzzle.dica(), w - 20), x + 10, y + 20, v2Muted(t));
        // The challenge number and solved count are drawn only when the panel is taller than 44
        // px.
        if (h > 44) {
            drawScaled(g, ui.font(), "Challenge " + (ChessPuzzles.indiceDoDia(hoje()) + 1)
                            + " of " + ChessPuzzles.TODOS.size()
                            + " · " + ClientPrefs.chessPuzzlesDone() + " solved",
                    x + 10, y + 34, 0.85f, withAlpha(v2Muted(t), 190));
        }
    }

    // Review — ‹/› step through a finished game.

    private void controlesRevisao(AppContext ui, ChessGameView jogo, int x, int y, int w,
                                  int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        reconstruir(jogo);
        int total = Math.max(0, revisaoPosicoes.size() - 1);
        // Live play counts as the last position for the arrows and label.
        int ply = revisaoPly < 0 ? total : revisaoPly;
        roundedPanel(g, x, y, w, 22, 11, v2Card(t), 0);
        seta(g, x + 22, y + 11, false, ply > 0 ? t.onSurface : withAlpha(t.onSurface, 60));
        seta(g, x + w - 22, y + 11, true, ply < total ? t.onSurface : withAlpha(t.onSurface, 60));
        // Steps wrap to live at either end through irPara: left from ply 0 and right from the last
        // ply both return -1.
        toque(x, y - 2, 44, 26, () -> irPara(ply - 1));
        toque(x + w - 44, y - 2, 44, 26, () -> irPara(ply + 1));
        String rotulo = total == 0 ? "No moves to review"
                : revisaoPly < 0 ? "Review game"
                : "Move " + ply + " of " + total;
        drawCentered(g, Fonts.bold(), fit(ui, rotulo, w - 96), x, y + 7, w,
                revisaoPly < 0 ? corDeDestaque(t) : t.onSurface);
        // Tapping the label starts review at the first position, or returns to live.
        toque(x + 44, y - 2, w - 88, 26, () -> irPara(revisaoPly < 0 ? 0 : -1));
    }

    private static void seta(GuiGraphics g, int cx, int cy, boolean direita, int cor) {
        // Five vertical 1 px lines growing by 2 px each form a filled triangle pointing right or
        // left.
        for (int i = 0; i < 5; i++) {
            int px = direita ? cx + 2 - i : cx - 2 + i;
            g.fill(px, cy - i, px + 1, cy + i + 1, cor);
        }
    }

    private void irPara(int ply) {
        // Pads the list with the initial position only when it is empty, so `total` is at least 0
        // before any replay has run.
        reconstruirSeVazio();
        int total = Math.max(0, revisaoPosicoes.size() - 1);
        // Any ply outside 0..total returns to live play.
        if (ply < 0 || ply > total) {
            revisaoPly = -1;
        } else {
            revisaoPly = ply;
            // Stepping into review hides the result card so the board is visible.
            fimEscondido = true;
        }
        limparSelecao();
        // Stops the slide so a jump never animates the last live move over a review position.
        deslize.stop();
    }

    private void reconstruirSeVazio() {
        if (revisaoPosicoes.isEmpty()) revisaoPosicoes.add(ChessRules.inicial());
    }

    /**
     * Rebuilds the review positions by replaying the game's SAN moves from the
     * initial position, matching each against the legal moves of its position.
     */
    private void reconstruir(ChessGameView jogo) {
        String chave = jogo.id() + ":" + jogo.lances().size();
        if (chave.equals(revisaoChave)) return;
        revisaoChave = chave;
        revisaoPosicoes.clear();
        revisaoLances.clear();
        ChessRules.Posicao pos = ChessRules.inicial();
        revisaoPosicoes.add(pos);
        for (String san : jogo.lances()) {
            ChessRules.Lance achado = null;
            // Each SAN is matched by generating SAN for every legal move of the current position.
            // E.g. "e4" then "e5" yields three positions and two moves. Replay stops at the first
            // SAN with no match, leaving the earlier positions in place.
            for (ChessRules.Lance candidato : ChessRules.legais(pos)) {
                if (ChessRules.san(pos, candidato).equals(san)) {
                    achado = candidato;
                    break;
                }
            }
            if (achado == null) return; // history doesn't replay — show what we have
            pos = ChessRules.aplicar(pos, achado);
            revisaoLances.add(achado);
            revisaoPosicoes.add(pos);
        }
    }

    // Opening names by SAN prefix; the longest matching prefix wins.
    private static final String[][] ABERTURAS = {
            {"e4 e5", "Open Game"}, {"e4 e5 Nf3 Nc6 Bc4", "Italian Game"},
            {"e4 e5 Nf3 Nc6 Bb5", "Ruy Lopez"}, {"e4 e5 Nf3 Nc6 Nc3", "Four Knights"},
            {"e4 e5 f4", "King's Gambit"}, {"e4 c5", "Sicilian Defense"},
            {"e4 e6", "French Defense"}, {"e4 c6", "Caro-Kann Defense"},
            {"e4 d5", "Scandinavian Defense"}, {"e4 d6", "Pirc Defense"},
            {"e4 Nf6", "Alekhine Defense"}, {"d4 d5", "Queen's Pawn"},
            {"d4 d5 c4", "Queen's Gambit"}, {"d4 d5 c4 c6", "Slav Defense"},
            {"d4 d5 Bf4", "London System"}, {"d4 Nf6 Bf4", "London System"},
            {"d4 Nf6 c4 g6", "King's Indian"}, {"d4 Nf6 c4 e6", "Queen's Indian"},
            {"c4", "English Opening"}, {"Nf3", "Réti Opening"},
    };

    /**
     * Joins at most the first 8 SANs and keeps the longest table prefix that ends on a move
     * boundary. E.g. "e4 e5 Nf3 Nc6 Bc4 Bc5" matches "Open Game" (5 chars) and "Italian Game" (17
     * chars), so Italian Game wins; the trailing-space test stops a prefix from matching part of a
     * longer move.
     */
    private static String abertura(List<String> lances) {
        if (lances.isEmpty()) return null;
        String inicio = String.join(" ", lances.subList(0, Math.min(8, lances.size())));
        String melhor = null;
        int melhorTamanho = 0;
        for (String[] entrada : ABERTURAS) {
            if (entrada[0].length() > melhorTamanho
                    && (inicio.equals(entrada[0]) || inicio.startsWith(entrada[0] + " "))) {
                melhorTamanho = entrada[0].length();
                melhor = entrada[1];
            }
        }
        return melhor;
    }

    /**
     * Move count at the last autoscroll, -1 until a list has been drawn for the open game.
     */
    private int lancesNaRolagem = -1;

    // ===== Folha de promoção

    /** Shown between the pawn's drop and the player's pick. */
    private void folhaDePromocao(AppContext ui, ChessGameView jogo, int x, int y, int w, int h,
                                 int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        g.fill(x, y, x + w, y + h, 0x99000000);
        float frente = folha.t(MS_FOLHA, Motion.OUT_BACK);
        int altura = 96;
        int topo = y + h - Math.round(altura * frente);
        roundedPanel(g, x + 8, topo, w - 16, altura + 12, 16, v2Card(t), 0);
        // The sheet body swallows taps so they never reach the controls beneath it.
        toque(x, topo, w, y + h - topo, () -> {});
        roundedPanel(g, x + w / 2 - 18, topo + 6, 36, 4, 2, withAlpha(v2Muted(t), 120), 0);
        textoEscaladoNoCentro(ui, "Promote pawn", x + w / 2, topo + 16, 1.15f, t.onSurface);
        boolean brancas = jogo.souBrancas();
        int caixa = 46;
        int total = ChessRules.PROMOCOES.length * caixa;
        int px = x + (w - total) / 2;
        for (char peca : ChessRules.PROMOCOES) {
            boolean fora = inside(mx, my, px, topo + 34, caixa, caixa);
            roundedPanel(g, px + 2, topo + 34, caixa - 4, caixa - 4, 10,
                    fora ? v2High(t) : withAlpha(t.onSurface, 22), 0);
            // The icon uses the player's colour; the raw PROMOCOES entry is what gets sent.
            ChessPieces.desenhar(g, brancas ? Character.toUpperCase(peca) : peca,
                    px + 3, topo + 35, caixa - 6);
            char escolha = peca;
            toque(px, topo + 34, caixa, caixa, () -> confirmarPromocao(ui, jogo, escolha));
            px += caixa;
        }
        toque(x, y, w, topo - y, this::limparPromocao);
    }

    // ===== Os Ajustes de Xadrez

    private boolean ajustesAbertos;

    private void folhaDeAjustes(AppContext ui, int x, int y, int w, int h, int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        g.fill(x, y, x + w, y + h, 0x99000000);
        float frente = folhaAjustes.t(MS_FOLHA, Motion.OUT_BACK);
        int altura = 164; // titulo + 4 miniaturas + 2 toggles
        int topo = y + h - Math.round(altura * frente);
        roundedPanel(g, x + 8, topo, w - 16, altura + 12, 16, v2Card(t), 0);
        // The sheet body swallows taps so they never reach the controls beneath it.
        toque(x, topo, w, y + h - topo, () -> {});
        roundedPanel(g, x + w / 2 - 18, topo + 6, 36, 4, 2, withAlpha(v2Muted(t), 120), 0);
        textoEscaladoNoCentro(ui, "Board", x + w / 2, topo + 16, 1.15f, t.onSurface);

        // Board palettes as small checker previews; the active one is ringed
        // in the accent colour.
        int swatch = (w - 32 - 24) / TEMAS.length;
        int larguraCelula = swatch / 4;
        int swY = topo + 32;
        int ativo = ClientPrefs.chessBoard();
        for (int i = 0; i < TEMAS.length; i++) {
            int swX = x + 16 + i * (swatch + 8);
            if (i == ativo) roundedPanel(g, swX - 3, swY - 3, swatch + 6, 42, 8, corDeDestaque(t), 0);
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 4; col++) {
                    int px = swX + col * larguraCelula;
                    int py = swY + row * larguraCelula;
                    g.fill(px, py, px + larguraCelula, py + larguraCelula,
                            (row + col & 1) == 0 ? TEMAS[i].clara() : TEMAS[i].escura());
                }
            }
            textoEscaladoNoCentro(ui, TEMAS[i].nome(), swX + swatch / 2, swY + 2 * larguraCelula + 4,
                    0.85f, i == ativo ? corDeDestaque(t) : v2Muted(t));
            final int alvo = i;
            // Tapping a swatch writes the preference immediately; the board and this sheet pick it
            // up on the next frame through tema() and chessBoard().
            toque(swX - 3, swY - 3, swatch + 6, 46, () -> ClientPrefs.setChessBoard(alvo));
        }

        int linhaY = topo + 92;
        // Each switch flips the stored preference and takes effect on the next frame.
        interruptor(ui, x + 16, linhaY, w - 32, "Coordinates",
                ClientPrefs.chessCoords(),
                () -> ClientPrefs.setChessCoords(
                        !ClientPrefs.chessCoords()));
        interruptor(ui, x + 16, linhaY + 32, w - 32, "Auto-flip",
                ClientPrefs.chessAutoFlip(),
                () -> ClientPrefs.setChessAutoFlip(
                        !ClientPrefs.chessAutoFlip()));
        // A tap in the dimmed area above the sheet closes it.
        toque(x, y, w, topo - y, this::fecharAjustes);
    }

    private void interruptor(AppContext ui, int x, int y, int w, String rotulo, boolean ligado,
                             Runnable acao) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        roundedPanel(g, x, y, w, 28, 10, v2High(t), 0);
        draw(g, Fonts.bold(), rotulo, x + 12, y + 10, t.onSurface);
        v2Toggle(g, x + w - 48, y + 4, ligado, corDeDestaque(t));
        toque(x, y, w, 28, acao);
    }

    /** The win/loss/draw card over the board; one tap hides it. */
    private void cartaoDeFim(AppContext ui, ChessGameView jogo, int x, int y, int w, int h,
                             int mx, int my) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        // Fades and scales in on the `entrada` timer, which starts when the game opens or, in
        // autotestDesistir, when a resignation is sent.
        float frente = entrada.t(320L, Motion.OUT_BACK);
        int largura = w - 48;
        int altura = 116;
        int cx = x + 24;
        int cy = y + h / 2 - altura / 2 - 20;
        Motion.withAlpha(g, Motion.clamp(frente), () -> {
            g.pose().pushPose();
            Motion.scaleAround(g, cx + largura / 2f, cy + altura / 2f, 0.9f + 0.1f * Motion.clamp(frente));
            softShadow(g, cx, cy, largura, altura);
            roundedPanel(g, cx, cy, largura, altura, 16, v2Card(t), 0);
            int placar = jogo.meuPlacar();
            int cor = placar > 0 ? VERDE : placar < 0 ? VERMELHO : v2Muted(t);
            String titulo = placar > 0 ? "You won!" : placar < 0 ? "You lost" : "Draw";
            // Score badge.
            roundedPanel(g, cx + largura / 2 - 22, cy + 14, 44, 22, 11, withAlpha(cor, 60), 0);
            drawCentered(g, Fonts.bold(), placar > 0 ? "1 - 0" : placar < 0 ? "0 - 1" : "½ - ½",
                    cx + largura / 2 - 22, cy + 21, 44, cor);
            textoEscaladoNoCentro(ui, titulo, cx + largura / 2, cy + 44, 1.5f, t.onSurface);
            drawCentered(ui, jogo.motivo(), cx, cy + 66, largura, v2Muted(t));
            // Local games have no rating, so the delta line is skipped for them.
            if (local == null) {
                String delta = (jogo.deltaRating() >= 0 ? "+" : "") + jogo.deltaRating() + " rating";
                drawCentered(g, Fonts.bold(), delta, cx, cy + 82, largura, cor);
            }
            drawCentered(ui, "Tap to see the board", cx, cy + 98, largura, v2Muted(t));
            g.pose().popPose();
        });
        // One tap on the card hides it until the game is opened again.
        toque(cx, cy, largura, altura, () -> fimEscondido = true);
    }

    /**
     * When true the result card is skipped. Opening a game clears it, entering review sets it, and
     * a puzzle starts with it set.
     */
    private boolean fimEscondido;

    // ===== Input

    @Override
    public boolean mouseClicked(AppContext ui, double mx, double my, int botao) {
        // A press only records the topmost area under the pointer; its action runs on release. A
        // board touch with no area under the pointer is handled right away.
        areaPressionada = null;
        pressaoX = mx;
        pressaoY = my;
        for (int i = areas.size() - 1; i >= 0; i--) {
            Area a = areas.get(i);
            if (inside(mx, my, a.x(), a.y(), a.w(), a.h())) {
                areaPressionada = a;
                break;
            }
        }
        if (areaPressionada == null && vista == Vista.PARTIDA && promoDe < 0 && casaPx > 0) {
            // No hit area under the pointer: treat it as a board touch.
            ChessGameView jogo = partidaCorrente(dados(ui));
            if (jogo != null) toqueNoTabuleiro(ui, jogo, mx, my);
        }
        // Any press that did not pick up a piece starts list dragging, so a later drag scrolls the
        // current screen's list.
        arrastandoLista = arrastandoDe < 0;
        return true;
    }

    /**
     * Tap to select, tap a destination to move; a drag commits on release over
     * a legal square.
     */
    private boolean toqueNoTabuleiro(AppContext ui, ChessGameView jogo, double mx, double my) {
        ChessRules.Posicao pos = jogo.tabuleiro();
        boolean brancasEmbaixo = brancasEmbaixo(jogo, pos);
        int casa = casaEm(mx, my, brancasEmbaixo);
        if (casa < 0) return false;
        for (ChessRules.Lance destino : destinos) {
            if (destino.para() == casa) {
                jogarOuPromover(ui, jogo, selecionada, casa);
                return true;
            }
        }
        if (podeMover(jogo, pos) && ChessRules.minha(pos.em(casa), pos.vezDasBrancas())) {
            selecionada = casa;
            destinos = ChessRules.legaisDe(pos, casa);
            arrastandoDe = casa;
            arrastouDeVerdade = false;
            arrastoX = mx;
            arrastoY = my;
            return true;
        }
        limparSelecao();
        return true;
    }

    @Override
    public boolean mouseDragged(AppContext ui, double mx, double my, int botao, double dx, double dy) {
        // A piece drag moves the pointer copy; the piece only counts as lifted after a step larger
        // than 1.5 px.
        if (arrastandoDe >= 0) {
            arrastoX = mx;
            arrastoY = my;
            if (Math.abs(dx) > 1.5 || Math.abs(dy) > 1.5) arrastouDeVerdade = true;
            return true;
        }
        if (arrastandoLista) {
            if (areaPressionada != null
                    && (Math.abs(mx - pressaoX) > 4 || Math.abs(my - pressaoY) > 4)) {
                areaPressionada = null;
            }
            // List scrolling follows the vertical drag of the current screen.
            rolagemAtual().dragBy((float) dy);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(AppContext ui, double mx, double my, int botao) {
        // On release of a real drag, the pointer's square is checked against the legal targets;
        // dropping elsewhere keeps the selection.
        if (arrastandoDe >= 0) {
            int de = arrastandoDe;
            boolean deVerdade = arrastouDeVerdade;
            arrastandoDe = -1;
            arrastouDeVerdade = false;
            if (deVerdade) {
                ChessGameView jogo = partidaCorrente(dados(ui));
                if (jogo != null) {
                    boolean brancasEmbaixo = brancasEmbaixo(jogo, jogo.tabuleiro());
                    int para = casaEm(mx, my, brancasEmbaixo);
                    for (ChessRules.Lance destino : destinos) {
                        if (destino.para() == para) {
                            jogarOuPromover(ui, jogo, de, para);
                            return true;
                        }
                    }
                }
            }
            return true; // a drag that went nowhere keeps the selection
        }
        if (!arrastandoLista) return false;
        arrastandoLista = false;
        Area acertada = areaPressionada;
        areaPressionada = null;
        // The list fling always runs, then the pressed area fires only if the release is still
        // inside it.
        rolagemAtual().fling();
        if (acertada != null && inside(mx, my, acertada.x(), acertada.y(), acertada.w(), acertada.h())) {
            acertada.acao().run();
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(AppContext ui, double mx, double my, double rx, double ry) {
        // The board screen's move list scrolls 16 per wheel step and the other lists 28.
        rolagemAtual().wheel(ry, vista == Vista.PARTIDA ? 16 : 28);
        return true;
    }

    @Override
    public boolean keyPressed(AppContext ui, int tecla, int scancode, int mods) {
        // Escape closes the topmost layer first: settings, then promotion, then the open screen.
        if (tecla == 256) { // ESCAPE
            if (ajustesAbertos) { fecharAjustes(); return true; }
            if (promoDe >= 0) { limparPromocao(); return true; }
            if (vista != Vista.INICIO) { fecharPartida(); vista = Vista.INICIO; return true; }
            return false;
        }
        if (tecla == 70 && vista == Vista.PARTIDA) { // F flips
            girado = !girado;
            return true;
        }
        // Left/right arrows step through the moves, as the review arrows do.
        if (vista == Vista.PARTIDA && (tecla == 263 || tecla == 262)) {
            // From live play the arrows start at the last replayed position, so the left arrow
            // goes one move back.
            reconstruirSeVazio();
            int atual = revisaoPly < 0 ? revisaoPosicoes.size() - 1 : revisaoPly;
            irPara(atual + (tecla == 263 ? -1 : 1));
            return true;
        }
        return false;
    }

    private Motion.Scroll rolagemAtual() {
        return switch (vista) {
            case DESAFIAR -> rolarContatos;
            case PARTIDA -> rolarLances;
            default -> rolarInicio;
        };
    }

    private int casaEm(double mx, double my, boolean brancasEmbaixo) {
        // Maps a pointer to a board index, or -1 off the board. E.g. tabX 40 with 16 px squares
        // puts mx 75 in column 2; the index is row * 8 + column, rotated to 63 - i when black is
        // at the bottom.
        if (casaPx <= 0) return -1;
        int lado = casaPx * 8;
        if (mx < tabX || my < tabY || mx >= tabX + lado || my >= tabY + lado) return -1;
        int colVis = (int) ((mx - tabX) / casaPx);
        int linhaVis = (int) ((my - tabY) / casaPx);
        int i = linhaVis * 8 + colVis;
        return brancasEmbaixo ? i : 63 - i;
    }

    private void toque(int x, int y, int w, int h, Runnable acao) {
        // Clamp the Y axis to the active scroll region so rows scrolled out of
        // view can't be tapped.
        int topo = Math.max(y, recorteTopo);
        // E.g. a row at y 90, 44 px high, with the band starting at 100 becomes an area from 100
        // to 134; a row fully outside the band adds nothing.
        int base = Math.min(y + h, recorteBase);
        if (base <= topo) return;
        areas.add(new Area(x, topo, w, base - topo, acao));
    }

    private static void acao(AppContext ui, String acao, String refId) {
        // Every server action goes out under the phone owner's id.
        DeviceClient.sendAction(ui.ownerId(), acao, refId);
    }

    /** Plays the move locally in an offline game, or sends it to the server. */
    private void enviarLance(AppContext ui, ChessGameView jogo, int de, int para, char promocao) {
        limparSelecao();
        if (local != null) {
            ChessRules.Lance lance = ChessRules.procurar(local.posicao, de, para, promocao);
            if (lance != null) local.jogar(lance);
            return;
        }
        acao(ui, "chess.move", jogo.id() + "|" + de + "|" + para + "|"
                + (promocao == '\0' ? "" : String.valueOf(promocao)));
    }

    /**
     * Resets the flip, review, autoscroll and result card, and drops any local game, so the board
     * starts live with the player's side below.
     */
    private void abrirPartida(UUID id) {
        local = null;
        partidaId = id;
        vista = Vista.PARTIDA;
        girado = false;
        revisaoPly = -1;
        entrada.start();
        lancesNaRolagem = -1;
        fimEscondido = false;
        limparSelecao();
    }

    /** Opens the game whose id matches the given reference. */
    public void openFromRef(String ref) {
        DeviceView snap = DeviceClient.lastSnapshot();
        if (ref == null || ref.isBlank() || snap == null || snap.xadrez() == null) return;
        for (ChessGameView jogo : snap.xadrez().partidas()) {
            if (jogo.id() != null && ref.equals(jogo.id().toString())) {
                abrirPartida(jogo.id());
                return;
            }
        }
    }

    /**
     * Leaves the board for the hub and discards both the server game id and any local game.
     */
    private void fecharPartida() {
        vista = Vista.INICIO;
        partidaId = null;
        local = null;
        limparSelecao();
    }

    /**
     * The player's colour is random. The first reply waits 900 ms, so when the player has black
     * the phone's opening move arrives after that delay.
     */
    private void comecarLocal() {
        local = new JogoLocal();
        local.souBrancas = Math.random() < 0.5;
        local.botMs = Motion.now() + 900;
        partidaId = null;
        vista = Vista.PARTIDA;
        girado = false;
        revisaoPly = -1;
        entrada.start();
        lancesNaRolagem = -1;
        fimEscondido = false;
        limparSelecao();
    }

    /**
     * A local rematch starts a new local game at once; a server rematch is only requested, and the
     * screen returns to the hub.
     */
    private void revanche(AppContext ui, ChessGameView jogo) {
        if (local != null) {
            comecarLocal();
            return;
        }
        acao(ui, "chess.rematch", jogo.id().toString());
        ui.screen().toast("Rematch offered!");
        fecharPartida();
    }

    private boolean podeMover(ChessGameView jogo, ChessRules.Posicao pos) {
        // Review always blocks moves. A local game allows them only while unfinished, with no
        // puzzle reset pending and on the player's side; a server game defers to the snapshot's
        // turn flag.
        if (revisaoPly >= 0) return false;
        if (local != null) return local.resultado == 0
                && local.desfazerMs == 0L // not while a missed puzzle move is being undone
                && pos.vezDasBrancas() == local.souBrancas;
        return jogo.minhaVez();
    }

    private void jogarOuPromover(AppContext ui, ChessGameView jogo, int de, int para) {
        // If any legal move to the target carries a promotion piece, the sheet opens instead, and
        // the move is sent only once a piece is picked.
        for (ChessRules.Lance lance : destinos) {
            if (lance.para() == para && lance.promocao() != '\0') {
                promoDe = de;
                promoPara = para;
                folha.start();
                return;
            }
        }
        enviarLance(ui, jogo, de, para, '\0');
    }

    private void confirmarPromocao(AppContext ui, ChessGameView jogo, char peca) {
        // The squares are copied before limparPromocao sets them back to -1.
        int de = promoDe;
        int para = promoPara;
        limparPromocao();
        enviarLance(ui, jogo, de, para, peca);
    }

    private void limparPromocao() {
        promoDe = -1;
        promoPara = -1;
        folha.stop();
    }

    private void limparSelecao() {
        // Clears the selection, markers and any piece drag; list dragging and promotion are left
        // alone.
        selecionada = -1;
        destinos = List.of();
        arrastandoDe = -1;
        arrastouDeVerdade = false;
    }

    /**
     * assinaturaVista is "id:moveCount:state:board" of the last game shown, and tabuleiroAnterior
     * its 64-character board, used to find what stood on the target square.
     */
    private String assinaturaVista = "";
    private String tabuleiroAnterior = "";
    // The last move being animated, and the piece it captured.
    private int animDe = -1;
    private int animPara = -1;
    private char animCapturada = '.';

    /**
     * Runs each frame and returns at once while nothing changed. A change within the same game
     * with a different board counts as a move: it records a capture, starts the slide, pops the
     * king on check, plays the move sound and leaves review. Any change at all clears the
     * selection.
     */
    private void sincronizar(ChessGameView jogo, ChessRules.Posicao pos) {
        String assinatura = jogo.id() + ":" + jogo.lances().size() + ":" + jogo.estado()
                + ":" + pos.tabuleiro();
        if (assinatura.equals(assinaturaVista)) return;
        // The signature starts with the game id, so a prefix match means the same game as the last
        // frame.
        boolean mesmaPartida = assinaturaVista.startsWith(jogo.id().toString());
        assinaturaVista = assinatura;
        animDe = jogo.ultimoDe();
        animPara = jogo.ultimoPara();
        animCapturada = '.';
        // A move needs a known 64-square previous board, a target square and a board that differs,
        // so opening a game or a state-only change plays no animation.
        boolean houveLance = mesmaPartida && tabuleiroAnterior.length() == 64
                && animPara >= 0 && !tabuleiroAnterior.equals(pos.tabuleiro());
        if (houveLance) {
            // Whatever stood on the target square before the move was captured.
            char antes = tabuleiroAnterior.charAt(animPara);
            if (antes != '.') animCapturada = antes;
            deslize.start();
            boolean raiXeque = ChessRules.emXeque(pos.tabuleiro(), pos.vezDasBrancas());
            if (raiXeque) popXeque.start();
            Ringtones.xadrezLance(animCapturada != '.', raiXeque);
            revisaoPly = -1;
        } else {
            deslize.stop();
        }
        // A game that is already finished when opened never plays the end sound; the sound plays
        // once when a finish arrives during play.
        if (!mesmaPartida) fimSoado = jogo.acabou();
        else if (jogo.acabou() && !fimSoado) {
            fimSoado = true;
            Ringtones.xadrezFim(jogo.meuPlacar());
        }
        tabuleiroAnterior = pos.tabuleiro();
        limparSelecao();
    }

    // The end-of-game sound fires once per game, on the snapshot that carries
    // the result.
    private boolean fimSoado;

    private static TemaTabuleiro tema() {
        // Clamps the stored index, so a bad preference still yields a palette.
        int idx = Math.max(0, Math.min(TEMAS.length - 1, ClientPrefs.chessBoard()));
        return TEMAS[idx];
    }

    /** With auto-flip on, a game against the phone turns the board to the side
        to move; otherwise the player's own colour sits at the bottom, and the F
        flip inverts either. */
    private boolean brancasEmbaixo(ChessGameView jogo, ChessRules.Posicao pos) {
        // With auto-flip in a game against the phone, the side to move sits at the bottom; e.g.
        // white to move and no manual flip gives true.
        if (ClientPrefs.chessAutoFlip() && local != null && local.puzzle == null) {
            return girado != pos.vezDasBrancas();
        }
        return girado != jogo.souBrancas();
    }

    private void abrirAjustes() {
        // Clears promotion first so the two sheets never stack.
        limparPromocao();
        ajustesAbertos = true;
        folhaAjustes.start();
    }

    private void fecharAjustes() {
        ajustesAbertos = false;
        folhaAjustes.stop();
    }

    /** Starts today's challenge on the same board screen as a local game. */
    private void comecarPuzzle() {
        // Today's epoch day picks the puzzle. The result card starts hidden because the hint panel
        // reports the outcome.
        int dia = hoje();
        ChessPuzzles.Puzzle puzzle = ChessPuzzles.doDia(dia);
        local = new JogoLocal(puzzle, dia);
        partidaId = null;
        vista = Vista.PARTIDA;
        girado = false;
        revisaoPly = -1;
        entrada.start();
        lancesNaRolagem = -1;
        fimEscondido = true; // no result card; the hint panel shows the outcome
        limparSelecao();
    }

    private void botao(AppContext ui, int x, int y, int w, int h, String rotulo, int fundo,
                       int mx, int my, Runnable acao) {
        GuiGraphics g = ui.graphics();
        DeviceTheme t = ui.theme();
        // The button's hover state is taken from the pointer position of this frame.
        boolean fora = inside(mx, my, x, y, w, h);
        // A non-zero fundo is a solid accent button; zero is a neutral wash.
        int cor = fundo != 0 ? fundo : (fora ? v2High(t) : withAlpha(t.onSurface, 26));
        // A hovered accent button is shown slightly translucent.
        if (fundo != 0 && fora) cor = withAlpha(fundo, 220);
        pill(g, x, y, w, h, cor);
        drawCentered(g, Fonts.bold(), fit(ui, rotulo, w - 8), x, y + (h - 8) / 2, w,
                (fundo != 0) ? v2OnAccent(fundo) : t.onSurface);
        toque(x, y, w, h, acao);
    }

    /**
     * A fixed 16 px pill with centred bold text in the accent's contrast colour.
     */
    private void pilulaTexto(AppContext ui, int x, int y, int w, String texto, int cor) {
        pill(ui.graphics(), x, y, w, 16, withAlpha(cor, 210));
        drawCentered(ui.graphics(), Fonts.bold(), texto, x, y + 4, w, v2OnAccent(cor));
    }

    /**
     * An 18 px tinted pill whose text uses the full colour.
     */
    private void chip(AppContext ui, int x, int y, int w, String texto, int cor) {
        pill(ui.graphics(), x, y, w, 18, withAlpha(cor, 55));
        drawCentered(ui.graphics(), Fonts.bold(), texto, x, y + 5, w, cor);
    }

    /**
     * Hidden when nothing scrolls. The thumb's share is visible / (visible + max), at least 24 px:
     * e.g. visible 200 and max 200 give a 184 px track and a 92 px thumb.
     */
    private static void trilho(GuiGraphics g, int x, int w, int topo, int base, int desloc,
                               float max, int accent, int mut) {
        if (max <= 0) return;
        int visivel = base - topo;
        int altoTrilho = visivel - 16;
        int altoPolegar = Math.max(24, Math.round(altoTrilho * visivel / (visivel + max)));
        int py = topo + 8 + Math.round((altoTrilho - altoPolegar) * Math.min(1f, desloc / max));
        roundedPanel(g, x + w - 7, topo + 8, 3, altoTrilho, 1, withAlpha(mut, 30), 0);
        roundedPanel(g, x + w - 7, py, 3, altoPolegar, 1, withAlpha(accent, 170), 0);
    }

    // ===== Ganchos de autoteste

    /** Abre a primeira partida em andamento do espelho. */
    public boolean autotestAbrirPartidaAtiva() {
        // Uses the last snapshot directly and opens the first in-progress game in snapshot order.
        DeviceView snap = DeviceClient.lastSnapshot();
        if (snap == null || snap.xadrez() == null) return false;
        for (ChessGameView jogo : snap.xadrez().partidas()) {
            if (jogo.emAndamento()) {
                abrirPartida(jogo.id());
                return true;
            }
        }
        return false;
    }

    /** Envia um lance escolhido pelo bot para a partida aberta, se for a vez do jogador. */
    public boolean autotestJogarUmLance(UUID dono) {
        ChessGameView jogo = partidaDoEspelho();
        if (jogo == null || !jogo.minhaVez()) return false;
        // The bot chooses the move from the server position for the player's own side.
        ChessRules.Lance lance = ChessBot.escolher(jogo.tabuleiro());
        if (lance == null) return false;
        limparSelecao();
        // Sent under the owner id passed in, not the context's.
        DeviceClient.sendAction(dono, "chess.move", jogo.id() + "|" + lance.de() + "|"
                + lance.para() + "|" + (lance.promocao() == '\0' ? "" : String.valueOf(lance.promocao())));
        return true;
    }

    /** Desiste da partida aberta e deixa o cartão de fim aparecer. */
    public boolean autotestDesistir(UUID dono) {
        ChessGameView jogo = partidaDoEspelho();
        if (jogo == null || !jogo.emAndamento()) return false;
        DeviceClient.sendAction(dono, "chess.resign", jogo.id().toString());
        // Restarts `entrada` and shows the result card, so it animates in when the finished game
        // arrives.
        entrada.start();
        fimEscondido = false;
        return true;
    }

    /** Abre a aba Desafiar. */
    public void autotestAbrirDesafiar() {
        vista = Vista.DESAFIAR;
        rolarContatos.snap(0);
        entrada.start();
    }

    /** Começa uma partida contra o celular. */
    public void autotestJogarContraOCelular() {
        comecarLocal();
    }

    /** Abre a primeira partida encerrada e a revisa a partir do meio. */
    public boolean autotestRevisarPartida() {
        DeviceView snap = DeviceClient.lastSnapshot();
        if (snap == null || snap.xadrez() == null) return false;
        for (ChessGameView jogo : snap.xadrez().partidas()) {
            if (!jogo.acabou()) continue;
            abrirPartida(jogo.id());
            fimEscondido = true;
            reconstruir(jogo);
            // Starts review at the middle of the replay: 21 positions give ply 10.
            irPara(Math.max(0, revisaoPosicoes.size() / 2));
            return true;
        }
        return false;
    }

    /** Abre o Desafio do Dia. */
    public void autotestDesafioDoDia() {
        comecarPuzzle();
    }

    /** Volta ao hub fechando a partida aberta. */
    public void autotestVoltarAoInicio() {
        fecharPartida();
    }

    /** Abre a folha de Ajustes. */
    public void autotestAjustes() {
        abrirAjustes();
    }

    /** Joga a solução do puzzle aberto. */
    public boolean autotestResolverDesafio() {
        JogoLocal jl = local;
        if (jl == null || jl.puzzle == null) return false;
        // The stored solution is matched against the legal moves of the current position, so a
        // position already changed by a wrong try can make it fail.
        ChessRules.Lance solucao = ChessPuzzles.solucao(jl.puzzle);
        if (solucao == null) return false;
        ChessRules.Lance lance = ChessRules.procurar(jl.posicao,
                solucao.de(), solucao.para(), solucao.promocao());
        if (lance == null) return false;
        limparSelecao();
        jl.jogar(lance);
        // True only when the move delivered mate and jogar recorded the result.
        return jl.resultado != 0; // true = mate entregue
    }

    /** Abre a folha de promoção para um lance b7-b8. */
    public boolean autotestFolhaDePromocao() {
        if (vista != Vista.PARTIDA) return false;
        // Sets the promotion squares directly, without checking the position or the side.
        promoDe = ChessRules.casaDeTexto("b7");
        promoPara = ChessRules.casaDeTexto("b8");
        folha.start();
        return true;
    }

    /**
     * Looks up only server games by partidaId, so it returns null while a local game is open.
     */
    private ChessGameView partidaDoEspelho() {
        DeviceView snap = DeviceClient.lastSnapshot();
        if (partidaId == null || snap == null || snap.xadrez() == null) return null;
        for (ChessGameView jogo : snap.xadrez().partidas()) {
            if (jogo.id().equals(partidaId)) return jogo;
        }
        return null;
    }
}
