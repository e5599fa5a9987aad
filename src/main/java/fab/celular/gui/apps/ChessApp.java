/*
 * Draws and drives a chess screen with three views: a home list with rating, daily puzzle,
 * invites, games and online contacts; a contact picker for sending challenges; and a board view
 * for a single game. Each render clears and rebuilds the list of tap areas and records the board
 * geometry, and the mouse handlers hit-test against what the last frame drew, running an area's
 * action only on release. Online games come from the client snapshot, and every player action goes
 * to the server as a named action string. Local games and the daily puzzle live in a JogoLocal
 * that tick advances for bot replies and puzzle undo. Per-frame change detection on the shown game
 * starts the slide, capture and check animations and plays the move sounds.
 */
package fab.celular.gui.apps;

import fab.celular.data.ContactView;
import fab.celular.data.Numbers;
import fab.celular.data.Wire;
import fab.celular.data.games.chess.ChessBot;
import fab.celular.data.games.chess.ChessGameView;
import fab.celular.data.games.chess.ChessPuzzles;
import fab.celular.data.games.chess.ChessRules;
import fab.celular.data.games.chess.ChessView;
import fab.celular.gui.AppContext;
import fab.celular.gui.AppIcons;
import fab.celular.gui.Avatars;
import fab.celular.gui.DeviceLayout;
import fab.celular.gui.DeviceTheme;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;
import fab.celular.gui.widgets.BottomSheet;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_332;

/**
 * Chess: profile card with rating, quick play and challenges, board with drag
 * and tap, theme/coordinates/auto-flip settings, post-move animations,
 * promotion overlay, move list with openings,
 * clocks (client-side interpolation), move sounds, board review,
 * local games against the device bot, plus a daily mate-in-1
 * challenge.
 */
public final class ChessApp extends AppScreen {

    // ===== board themes ==========================================================

    private record TemaTabuleiro(String nome, int clara, int escura) {}

    /**
     * Palettes chosen by the stored board preference; tema() clamps that stored index into this
     * array, and the settings sheet draws one tile per entry, so adding entries narrows every
     * tile.
     */
    private static final TemaTabuleiro[] TEMAS = {
        new TemaTabuleiro("Green", 0xFFEBECD0, 0xFF769656),
        new TemaTabuleiro("Wood",  0xFFF0D9B5, 0xFFB58863),
        new TemaTabuleiro("Blue",  0xFFDEE3E6, 0xFF7C9DB3),
        new TemaTabuleiro("Gray",  0xFFE9E9E9, 0xFF9A9A9A),
    };

    // board colors that are not theme-specific
    private static final int ULTIMO_LANCE = 0x99F7F769;
    /**
     * Highlight colors carry alpha in the top byte, so they tint the themed square beneath instead
     * of replacing it; the selected square uses a stronger alpha than the last-move tint.
     */
    private static final int SELECIONADA = 0xAAF7F769;
    /**
     * Translucent dark marker for legal targets: a small dot on empty squares and a ring around
     * squares holding a capturable piece.
     */
    private static final int PONTO_LEGAL = 0x33000000;
    /**
     * Check color; desenharTabuleiro pulses its alpha over time instead of drawing it solid.
     */
    private static final int XEQUE = 0xFFE04040;
    /**
     * Win color, also used for the online dot, the solved pill, positive rating deltas and the W
     * chip.
     */
    private static final int VERDE = 0xFF7FA650;
    private static final int VERMELHO = 0xFFE0554F;

    // animations
    private static final long MS_DESLIZE = 190;
    /** piece fade-out when captured. */
    private static final long MS_CAPTURA = 240;
    /**
     * Slide-in time shared by the promotion sheet and the settings sheet.
     */
    private static final long MS_FOLHA = 280;
    /** king pop when check appears. */
    private static final long MS_POP_XEQUE = 260;

    /** preset minutes per player when challenging. */
    private static final int[] RELOGIOS = {0, 5, 10};

    /** known openings (first moves in SAN): name for the move list. */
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
     * Which screen render draws: the home list, the contact picker for challenges, or a single
     * game.
     */
    private enum Vista { INICIO, DESAFIAR, PARTIDA }

    /**
     * Render falls back to INICIO whenever PARTIDA has no game to show, so this never stays on an
     * empty board view.
     */
    private Vista vista = Vista.INICIO;
    /** online game being viewed (null for local games). */
    private UUID partidaId;
    /**
     * Offline game or daily puzzle; while non-null it takes precedence over partidaId in
     * partidaCorrente, and most board and button logic branches on it.
     */
    private JogoLocal local;
    /**
     * Minutes per side sent with every challenge, from the RELOGIOS presets; it stays 0 until the
     * user picks another option in the challenge view, where 0 reads as "No clock".
     */
    private int minutosEscolhidos;
    /**
     * User flip toggle, combined by XOR with the side choice in brancasEmbaixo; every game-opening
     * path resets it to false.
     */
    private boolean girado;

    // drag/tap state
    private int selecionada = -1;
    /**
     * Legal moves of the selected piece; a tap or drop counts as a move only if its square matches
     * one of these.
     */
    private List<ChessRules.Lance> destinos = List.of();
    /**
     * Square a press started on; arrastouDeVerdade turns true only after the pointer moves more
     * than 1.5 px, so a plain tap never lifts the piece off its square.
     */
    private int arrastandoDe = -1;
    private boolean arrastouDeVerdade;
    private double arrastoX;
    private double arrastoY;

    // pending promotion
    private int promoDe = -1;
    /**
     * Squares of a move waiting for a promotion choice; promoDe >= 0 shows the promotion sheet and
     * stops mouseClicked from reaching the board.
     */
    private int promoPara = -1;

    // last drawn board geometry (for touches and animation)
    private int tabX;
    /**
     * Written by desenharPartida every frame and reset at the start of render; casaPx 0 means no
     * board is on screen, which disables board hit-testing and casaEm.
     */
    private int tabY;
    private int casaPx;

    /**
     * Vertical band that toque trims new tap areas to, so rows scrolled out of a clipped list
     * cannot be tapped; MIN_VALUE and MAX_VALUE mean no clipping.
     */
    private int recorteTopo = Integer.MIN_VALUE;
    private int recorteBase = Integer.MAX_VALUE;
    /**
     * Tap areas in drawing order, rebuilt every render; later entries lie on top and are
     * hit-tested first.
     */
    private final List<Area> areas = new ArrayList<>();

    // review: -1 = live game
    private int revisaoPly = -1;
    /**
     * Cache key for the review data; revisaoPosicoes holds the start position plus one position
     * per replayed move, and revisaoLances holds the moves between them.
     */
    private String revisaoChave = "";
    private final List<ChessRules.Posicao> revisaoPosicoes = new ArrayList<>();
    private final List<ChessRules.Lance> revisaoLances = new ArrayList<>();

    // cosmetic settings sheet
    private boolean ajustesAbertos;

    // motion
    private final Motion.Scroll rolarInicio = new Motion.Scroll();
    /**
     * One scroll state per view; rolagemAtual picks the one that drags, flings and wheel input
     * should move.
     */
    private final Motion.Scroll rolarContatos = new Motion.Scroll();
    private final Motion.Scroll rolarLances = new Motion.Scroll();
    /**
     * Restarted on each view change; it drives the chart draw-in and the end-of-game card's fade
     * and scale.
     */
    private final Motion.Timer entrada = new Motion.Timer();
    /**
     * Shared by the piece slide (MS_DESLIZE) and the captured-piece fade (MS_CAPTURA), both
     * started when sincronizar sees a new move.
     */
    private final Motion.Timer deslize = new Motion.Timer();
    private final Motion.Timer folha = new Motion.Timer();
    private final Motion.Timer folhaAjustes = new Motion.Timer();
    /**
     * Started only when a new move leaves the side to move in check; scales the king during
     * MS_POP_XEQUE.
     */
    private final Motion.Timer popXeque = new Motion.Timer();
    /** list scroll drag active for the current press. */
    private boolean arrastandoLista;
    /**
     * Area under the current press; it is dropped once the pointer moves more than 4 px, so
     * scrolling a list never fires the row's action on release.
     */
    private Area areaPressionada;
    private double pressaoX;
    private double pressaoY;

    // movement animation
    private String assinaturaVista = "";
    /**
     * The 64-character board from the last sync, read at the destination square to find which
     * piece a new move captured.
     */
    private String tabuleiroAnterior = "";
    /**
     * Squares of the last move for the slide animation, copied from the game view at each sync.
     */
    private int animDe = -1;
    private int animPara = -1;
    /** piece captured on the last move (fading out); '.' if none. */
    private char animCapturada = '.';

    // client-side clock (interpolation between server updates)
    private String relogioChave = "";
    /**
     * Local instant when the clock key last changed; the side to move counts down from it.
     */
    private long relogioBaseMs;

    /**
     * Challenges in sent/received state with a known deadline: id -> {seconds at
     * reception, local instant when we noticed}. Resets when
     * the server sends a new deadline.
     */
    private final Map<UUID, long[]> prazosDeConvite = new HashMap<>();

    /* =============================================================== model */

    public ChessApp() {
        // Passes the app name and a numeric argument to AppScreen.
        super("Chess", 15);
    }

    /**
     * Screen rectangle plus the action to run when a press that began inside it is also released
     * inside it.
     */
    private record Area(int x, int y, int w, int h, Runnable acao) {}

    /** Offline game against the device bot. */
    private static final class JogoLocal {
        /**
         * Random id per game, so starting a new local game changes the sync signature and resets
         * the animations and end sound.
         */
        private final java.util.UUID id = java.util.UUID.randomUUID();
        private ChessRules.Posicao posicao = ChessRules.inicial();
        /**
         * san feeds the move list and review; chaves holds one position key per position reached,
         * start included, for threefold counting.
         */
        private final List<String> san = new ArrayList<>();
        private final List<String> chaves = new ArrayList<>();
        private boolean souBrancas = true;
        private int ultimoDe = -1;
        private int ultimoPara = -1;
        /**
         * 0 while playing, 1 when white wins, 2 when black wins, 3 for a draw; julgar, resignation
         * and the solved puzzle all write it through encerrar.
         */
        private int resultado;
        private String motivo = "";
        /** instant when the bot will play (millis). */
        private long botMs;

        /** Daily challenge being played; null for a regular game. */
        private ChessPuzzles.Puzzle puzzle;
        /**
         * Epoch day the puzzle belongs to, stored as solved when the mate is found.
         */
        private int puzzleDia;
        /** instant to undo a wrong move inside the challenge. */
        private long desfazerMs;

        /**
         * Seeds chaves with the start position so a later return to it counts as its second
         * occurrence.
         */
        private JogoLocal() { chaves.add(posicao.chave()); }

        /**
         * The player takes whichever side is to move in the puzzle position, so the bot in tick
         * never has a turn at the start.
         */
        private JogoLocal(ChessPuzzles.Puzzle problema, int dia) {
            this.puzzle = problema;
            this.puzzleDia = dia;
            this.posicao = ChessPuzzles.posicao(problema);
            this.souBrancas = posicao.vezDasBrancas();
            chaves.add(posicao.chave());
        }

        /**
         * Builds a fresh view on every call; the state string is "ativo" until resultado is set
         * and "fim" after, and the SAN list is handed over as an unmodifiable copy so later moves
         * do not change an earlier view.
         */
        private ChessGameView retrato() {
            return new ChessGameView(id, Wire.ZERO,
                    puzzle == null ? "Phone" : "Daily Challenge", "", "", souBrancas,
                    resultado == 0 ? "ativo" : "fim",
                    true, ChessRules.codificar(posicao), List.copyOf(san),
                    resultado, motivo, 0, 0, ultimoDe, ultimoPara, 0, false, false, 0);
        }

        /**
         * SAN is computed before the move is applied, since it needs the position the move is
         * played from; the key is appended afterwards so julgar can count repetitions of the new
         * position.
         */
        private void jogar(ChessRules.Lance lance) {
            san.add(ChessRules.san(posicao, lance));
            posicao = ChessRules.aplicar(posicao, lance);
            chaves.add(posicao.chave());
            ultimoDe = lance.de();
            ultimoPara = lance.para();
            // Bot reply is due between 900 and 1800 ms later, chosen at random; tick waits until
            // then.
            botMs = Motion.now() + 900 + (long) (Math.random() * 900);
            // Puzzles skip the draw and mate rules of julgar: any move that is not an immediate
            // mate counts as wrong.
            if (puzzle != null) {
                if (ChessPuzzles.ehMate(posicao)) {
                    encerrar(1, "Challenge solved!");
                    fab.celular.client.ClientPrefs.markChessPuzzleSolved(puzzleDia);
                } else {
                    // A wrong move stays on the board for 800 ms, then tick restarts the puzzle;
                    // podeMover blocks input while this is non-zero.
                    desfazerMs = Motion.now() + 800;
                }
                return;
            }
            julgar();
        }

        /** restarts the challenge from its initial position. */
        private void recomecarPuzzle() {
            posicao = ChessPuzzles.posicao(puzzle);
            san.clear();
            chaves.clear();
            chaves.add(posicao.chave());
            ultimoDe = -1;
            ultimoPara = -1;
            resultado = 0;
            motivo = "";
            desfazerMs = 0;
        }

        /**
         * The count includes the key jogar just appended, so a position seen for the third time
         * passes 3 to avaliar.
         */
        private void julgar() {
            int repeticoes = 0;
            String chave = posicao.chave();
            for (String vista : chaves) {
                if (vista.equals(chave)) repeticoes++;
            }
            switch (ChessRules.avaliar(posicao, repeticoes, true)) {
                // After mate the side to move is the loser: white to move means black won, giving
                // 2; black to move gives 1.
                case XEQUE_MATE -> encerrar(posicao.vezDasBrancas() ? 2 : 1, "Checkmate");
                case AFOGAMENTO -> encerrar(3, "Stalemate");
                case REPETICAO -> encerrar(3, "Threefold repetition");
                case CINQUENTA_LANCES -> encerrar(3, "Fifty-move rule");
                case MATERIAL_INSUFICIENTE -> encerrar(3, "Insufficient material");
                default -> { }
            }
        }

        private void encerrar(int resultado, String motivo) {
            this.resultado = resultado;
            this.motivo = motivo;
        }
    }

    /* ===================================================================== ciclo */

    @Override
    public void onOpen(AppContext ui) {
        // Restarts the entrance timer and scrolls home and contacts back to the top, but keeps the
        // current view and any game open.
        entrada.start();
        rolarInicio.snap(0);
        rolarContatos.snap(0);
        limparSelecao();
    }

    @Override
    public void onClose() {
        arrastandoDe = -1;
        arrastandoLista = false;
        ajustesAbertos = false;
        revisaoPly = -1;
        limparPromocao();
    }

    @Override
    public void tick() {
        // Runs only for local games; online games advance when the server snapshot changes.
        JogoLocal jogo = local;
        if (jogo == null) return;
        // In a puzzle the only timed event is the undo after a wrong move; the bot never plays
        // here.
        if (jogo.puzzle != null) {
            if (jogo.desfazerMs > 0 && Motion.now() >= jogo.desfazerMs) {
                jogo.recomecarPuzzle();
                limparSelecao();
            }
            return;
        }
        // The bot moves only while the game is unresolved and it is not the player's turn, and
        // only once the random delay set by jogar has passed.
        if (jogo.resultado != 0 || jogo.posicao.vezDasBrancas() == jogo.souBrancas) return;
        if (Motion.now() < jogo.botMs) return;
        ChessRules.Lance lance = ChessBot.escolher(jogo.posicao);
        // A null choice leaves the position as it is.
        if (lance != null) jogo.jogar(lance);
    }

    /**
     * Empty view when there is no snapshot or no chess data, so callers can iterate without null
     * checks.
     */
    private static ChessView dados(AppContext ui) {
        if (ui.snapshot() == null || ui.snapshot().xadrez() == null) return ChessView.EMPTY;
        return ui.snapshot().xadrez();
    }

    /**
     * Local games always win; an online id is looked up in the snapshot's game list each call.
     */
    private ChessGameView partidaCorrente(ChessView dados) {
        if (local != null) return local.retrato();
        if (partidaId == null) return null;
        for (ChessGameView jogo : dados.partidas()) {
            if (jogo.id().equals(partidaId)) return jogo;
        }
        // game no longer in the snapshot
        partidaId = null;
        vista = Vista.INICIO;
        return null;
    }

    /* =========================================================== desenho */

    @Override
    public void render(AppContext ui, int mx, int my, float partialTick) {
        // Areas, clip bounds and board geometry are rebuilt from scratch each frame; clicks then
        // hit-test what this frame drew.
        areas.clear();
        recorteTopo = Integer.MIN_VALUE;
        recorteBase = Integer.MAX_VALUE;
        // Cleared so a frame that draws no board also disables board touches in mouseClicked.
        casaPx = 0;
        tabX = tabY = 0;

        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        DeviceLayout lay = ui.layout();
        int x = lay.screenX;
        int y = lay.screenY + 22;
        int w = lay.screenW;
        // At least 80 px tall even when the nav bar leaves less room.
        int h = Math.max(80, lay.navBarY - y);
        g.method_25294(x, y, x + w, y + h, v2Bg(th));

        ChessView dados = dados(ui);
        // A missing game yields null here, which falls through to the home branch below.
        ChessGameView jogo = vista == Vista.PARTIDA ? partidaCorrente(dados) : null;
        if (jogo != null) {
            desenharPartida(ui, jogo, x, y, w, h, mx, my);
        } else if (vista == Vista.DESAFIAR) {
            desenharDesafiar(ui, dados, x, y, w, h, mx, my);
        } else {
            // Leaves PARTIDA when partidaCorrente found nothing to draw.
            if (vista == Vista.PARTIDA) vista = Vista.INICIO;
            desenharInicio(ui, dados, x, y, w, h, mx, my);
        }

        // sheet above everything
        if (ajustesAbertos) {
            // The settings sheet is drawn last and unclipped, so its tap areas lie above all
            // others and are never trimmed by a list's bounds.
            recorteTopo = Integer.MIN_VALUE;
            recorteBase = Integer.MAX_VALUE;
            folhaDeAjustes(ui, x, y, w, h, mx, my);
        }
    }

    /* ------------------------------------------------------------ header */

    private void cabecalho(AppContext ui, int x, int y, int w, String titulo, String sub,
                           Runnable voltar) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        // With a back action the title moves down to make room for the Back row; without one the
        // larger title sits at the top.
        if (voltar != null) {
            chevron(g, x + 14, y + 19, th.onSurface);
            drawScaled(g, Fonts.bold(), "Back", x + 22, y + 15, 0.95f, v2Muted(th));
            // Tap area covers both the chevron and the word Back.
            toque(x + 6, y + 6, 62, 26, voltar);
            drawScaled(g, Fonts.bold(), titulo, x + 16, y + 30, 1.5f, th.onSurface);
            if (!sub.isEmpty()) draw(ui, fit(ui, sub, w - 32), x + 16, y + 48, v2Muted(th));
        } else {
            drawScaled(g, Fonts.bold(), titulo, x + 16, y + 12, 1.6f, th.onSurface);
            if (!sub.isEmpty()) draw(ui, fit(ui, sub, w - 32), x + 16, y + 30, v2Muted(th));
        }
    }

    /**
     * Each of the five steps paints two short segments, one climbing up-right and one going
     * down-right from the tip at (cx, cy), forming a left-pointing chevron.
     */
    private static void chevron(class_332 g, int cx, int cy, int cor) {
        for (int i = 0; i < 5; i++) {
            g.method_25294(cx + 4 - i, cy - 4 + i, cx + 6 - i, cy - 3 + i, cor);
            g.method_25294(cx + 4 - i, cy + 4 - i, cx + 6 - i, cy + 5 - i, cor);
        }
    }

    /* ---------------------------------------------------------- inicio */

    private void desenharInicio(AppContext ui, ChessView dados, int x, int y, int w, int h,
                                int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();

        cabecalho(ui, x, y, w, "Chess", placar(dados), null);
        // settings gear
        int gearX = x + w - 30;
        // Hover brightens the gear's backing circle from alpha 20 to 40.
        fillCircle(g, gearX, y + 20, 12, withAlpha(th.onSurface, inside(mx, my, gearX - 12, y + 8, 24, 24) ? 40 : 20));
        engrenagem(g, gearX, y + 20, th.onSurface);
        toque(gearX - 14, y + 6, 28, 28, this::abrirAjustes);

        // Everything below the 46 px header scrolls and is clipped; setting recorteTopo and
        // recorteBase here makes toque trim taps on rows that scroll under the header.
        int topo = y + 46;
        int base = y + h;
        recorteTopo = topo;
        recorteBase = base;
        scissorLogical(ui, x, topo, x + w, base);

        int desloc = rolarInicio.getInt();
        // Content starts 6 px under the header and moves up by the scroll offset.
        int cy = topo + 6 - desloc;
        int pad = 12;
        int cw = w - pad * 2;

        // --- profile card: rating + W/L/D + quick play ----------------------
        int fichaH = 112;
        // Profile card, 112 px tall, holds the rating, chart, W/L/D chips and the two buttons.
        roundedPanel(g, x + pad, cy, cw, fichaH, 14, v2Card(th), 0);
        drawScaled(g, Fonts.bold(), "RATING", x + pad + 14, cy + 12, 0.85f, v2Muted(th));
        drawScaled(g, Fonts.bold(), String.valueOf(dados.rating()), x + pad + 14, cy + 22, 2.1f, th.onSurface);
        // Chart area sits at the card's right edge, 140 by 34 px.
        grafico(ui, dados, x + pad + cw - 154, cy + 12, 140, 34);

        int chipY = cy + 50;
        chip(ui, x + pad + 14, chipY, 38, dados.vitorias() + "W", VERDE);
        chip(ui, x + pad + 56, chipY, 38, dados.derrotas() + "L", VERMELHO);
        chip(ui, x + pad + 98, chipY, 38, dados.empates() + "D", v2Muted(th));

        int botY = cy + fichaH - 36;
        // Two buttons share the card width minus 14 px padding on each side and an 8 px gap.
        int botW = (cw - 28 - 8) / 2;
        botao(ui, x + pad + 14, botY, botW, 28, "Play", corDeDestaque(th), mx, my, this::comecarLocal);
        botao(ui, x + pad + 14 + botW + 8, botY, botW, 28, "Challenge", 0, mx, my,
                () -> { vista = Vista.DESAFIAR; rolarContatos.snap(0); entrada.start(); });
        cy += fichaH + 10;

        // --- daily challenge ------------------------------------------------
        cy = cartaoDesafioDoDia(ui, x + pad, cy, cw, mx, my);

        // --- lists ----------------------------------------------------------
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
        // online contacts can be challenged directly
        List<ContactView> online = online(ui);
        if (!online.isEmpty()) {
            cy = secao(ui, x + pad, cy, "ONLINE NOW");
            for (ContactView quem : online) cy = linhaOnline(ui, dados, quem, x + pad, cy, cw, mx, my);
            cy += 4;
        }
        if (!antigas.isEmpty()) {
            cy = secao(ui, x + pad, cy, "HISTORY");
            for (ChessGameView jogo : antigas) cy = linhaHistorico(ui, jogo, x + pad, cy, cw, mx, my);
            cy += 4;
        }
        // Empty-state art appears when the snapshot lists no games at all, after the sections
        // above.
        if (dados.partidas().isEmpty()) {
            AppIcons.blit(g, "Chess", x + w / 2 - 20, cy + 12, 40);
            textoEscaladoNoCentro(ui, "No games yet", x + w / 2, cy + 60, 1.15f, th.onSurface);
            drawCentered(ui, "Challenge a contact or play against the phone.",
                    x, cy + 78, w, v2Muted(th));
            cy += 96;
        }

        semRecorte(ui);
        // Adding the offset back gives the unscrolled content bottom; the excess over the visible
        // base, plus 10 px margin, is the scroll range.
        rolarInicio.setMax(Math.max(0, cy + desloc + 10 - base));
        trilho(g, x, w, topo, base, desloc, rolarInicio.max(), corDeDestaque(th), v2Muted(th));
    }

    /**
     * Worked example: two unfinished games give "2 games in progress"; with none open, 14 played
     * and 8 won it reads "14 games · 8 wins".
     */
    private static String placar(ChessView dados) {
        int abertas = 0;
        for (ChessGameView jogo : dados.partidas()) if (!jogo.acabou()) abertas++;
        if (abertas > 0) return abertas == 1 ? "1 game in progress" : abertas + " games in progress";
        if (dados.partidasJogadas() == 0) return "No games yet — play your first?";
        return dados.partidasJogadas() + " games · " + dados.vitorias() + " wins";
    }

    /**
     * Draws a small muted section label and returns the y where the section's first row starts, 18
     * px lower.
     */
    private int secao(AppContext ui, int x, int y, String titulo) {
        drawScaled(ui.graphics(), Fonts.bold(), titulo, x + 2, y + 4, 0.85f, v2Muted(ui.theme()));
        return y + 18;
    }

    /* --------------------------------------------------- rating chart */

    /**
     * Sparkline of the last rating swings (oldest -> newest, current
     * value as the last point).
     */
    private void grafico(AppContext ui, ChessView dados, int x, int y, int w, int h) {
        // Walks the rating backwards: each finished game subtracts its delta from the running
        // value, giving earlier ratings as it goes.
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        List<Integer> pontos = new ArrayList<>();
        int rating = dados.rating();
        pontos.add(rating);
        for (var jogo : dados.partidas()) {
            // Unfinished games are skipped and at most 11 points are collected. Example: rating
            // 1250 with finished deltas +10 then -5 gives 1250, 1240, 1245, reversed below to
            // 1245, 1240, 1250.
            if (!jogo.acabou() || pontos.size() > 10) continue;
            rating -= jogo.deltaRating();
            pontos.add(rating);
        }
        // A single point cannot form a line, so "no history" is shown instead.
        if (pontos.size() < 2) {
            textoEscaladoNoCentro(ui, "no history", x + w / 2, y + h / 2 - 4, 0.85f,
                    withAlpha(v2Muted(th), 150));
            return;
        }
        Collections.reverse(pontos);
        int menor = pontos.get(0);
        int maior = pontos.get(0);
        for (int valor : pontos) {
            menor = Math.min(menor, valor);
            maior = Math.max(maior, valor);
        }
        // At least 1 so a flat history does not divide by zero; all points then sit on the bottom
        // edge.
        int faixa = Math.max(1, maior - menor);
        float entrando = entrada.t(600, Motion.OUT_CUBIC);
        int accent = corDeDestaque(th);
        int anterior = Integer.MIN_VALUE;
        int antX = 0;
        int antY = 0;
        for (int i = 0; i < pontos.size(); i++) {
            // Points spread evenly from the left to the right edge; the first is at x and the last
            // at x + w.
            int px = x + Math.round((float) (w * i) / (pontos.size() - 1));
            // The lowest value lands 3 px above the bottom and the highest 3 px below the top.
            int py = y + h - 3 - Math.round((float) ((h - 6) * (pontos.get(i) - menor)) / faixa);
            // A segment is drawn only once the entrance progress has reached its end point, so the
            // line grows left to right over 600 ms.
            if (anterior != Integer.MIN_VALUE && (float) i / (pontos.size() - 1) <= entrando + 0.001f) {
                traco(g, antX, antY, px, py, withAlpha(accent, 230));
            }
            anterior = pontos.get(i);
            antX = px;
            antY = py;
        }
        fillCircle(g, antX, antY, 3, accent);
        // Label shows the change from the oldest to the newest point, with a plus sign when it is
        // zero or more, green when not negative.
        drawScaledRight(g, ui.font(),
                (pontos.get(pontos.size() - 1) - pontos.get(0) >= 0 ? "+" : "")
                        + (pontos.get(pontos.size() - 1) - pontos.get(0)),
                x + w, y - 2, 0.85f,
                pontos.get(pontos.size() - 1) >= pontos.get(0) ? VERDE : VERMELHO);
    }

    /** Thick line sampled step by step. */
    private static void traco(class_332 g, int x0, int y0, int x1, int y1, int cor) {
        // Sampling one point per pixel along the longer axis leaves no gaps; each sample paints a
        // 1 by 2 block, which gives the line its thickness.
        int passos = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= passos; i++) {
            float t = passos == 0 ? 0 : (float) i / passos;
            int px = Math.round(Motion.lerp(x0, x1, t));
            int py = Math.round(Motion.lerp(y0, y1, t));
            g.method_25294(px, py, px + 1, py + 2, cor);
        }
    }

    /**
     * Four square teeth at the compass points around a ring.
     */
    private static void engrenagem(class_332 g, int cx, int cy, int cor) {
        g.method_25294(cx - 2, cy - 9, cx + 2, cy - 5, cor);
        g.method_25294(cx - 2, cy + 5, cx + 2, cy + 9, cor);
        g.method_25294(cx - 9, cy - 2, cx - 5, cy + 2, cor);
        g.method_25294(cx + 5, cy - 2, cx + 9, cy + 2, cor);
        ring(g, cx, cy, 6, 3, cor);
    }

    /* -------------------------------------------------- daily challenge */

    private static int hoje() {
        // Epoch day of the local date, so the daily puzzle and its solved flag change at local
        // midnight.
        return (int) LocalDate.now().toEpochDay();
    }

    /**
     * Card height is 58 px; it returns the y for the next item, 10 px below the card.
     */
    private int cartaoDesafioDoDia(AppContext ui, int x, int y, int w, int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        int alt = 58;
        boolean sob = inside(mx, my, x, y, w, alt);
        roundedPanel(g, x, y, w, alt, 12, sob ? v2High(th) : v2Card(th), 0);
        // mini board with a knight
        TemaTabuleiro tema = tema();
        int mini = 34;
        int mx0 = x + 12;
        int my0 = y + 12;
        // Four quarters of a 34 px square; quarters 0 and 3 (top-left and bottom-right) take the
        // light color.
        for (int i = 0; i < 4; i++) {
            int px = mx0 + (i & 1) * (mini / 2);
            int py = my0 + (i >> 1) * (mini / 2);
            g.method_25294(px, py, px + mini / 2, py + mini / 2, (i & 1) == (i >> 1) ? tema.clara() : tema.escura());
        }
        ChessPieces.desenhar(g, 'N', mx0 + 3, my0 + 3, mini - 6);

        // Solved only when the stored solved day equals today; the total solved count is a
        // separate preference.
        boolean resolvido = fab.celular.client.ClientPrefs.chessPuzzleDay() == hoje();
        draw(g, Fonts.bold(), "Daily Challenge", x + 56, y + 14, th.onSurface);
        draw(ui, fit(ui, "Mate in 1 · " + fab.celular.client.ClientPrefs.chessPuzzlesDone()
                + " solved", w - 130), x + 56, y + 28, v2Muted(th));
        if (resolvido) {
            pilulaTexto(ui, x + w - 74, y + 21, 62, "Solved", VERDE);
        } else {
            pilulaTexto(ui, x + w - 62, y + 21, 50, "Play", corDeDestaque(th));
        }
        // The whole card starts today's puzzle, solved or not.
        toque(x, y, w, alt, this::comecarPuzzle);
        return y + alt + 10;
    }

    /* ---------------------------------------------------- online now */

    private static List<ContactView> online(AppContext ui) {
        // Keeps contacts flagged online, in snapshot order.
        if (ui.snapshot() == null) return List.of();
        List<ContactView> saida = new ArrayList<>(4);
        for (ContactView contato : ui.snapshot().contacts()) {
            if (contato.online()) saida.add(contato);
        }
        return saida;
    }

    private int linhaOnline(AppContext ui, ChessView dados, ContactView contato, int x, int y,
                            int w, int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        int alt = 44;
        boolean sob = inside(mx, my, x, y, w, alt);
        roundedPanel(g, x, y, w, alt, 12, sob ? v2High(th) : v2Card(th), 0);
        // Avatar backing uses the row's hover color so its edge blends with the card.
        Avatars.draw(ui, contato.contactId(), contato.customName(), contato.photo(),
                x + 10, y + 7, 30, sob ? v2High(th) : v2Card(th));
        // Online dot gets a ring in the card color so it stands out over the avatar.
        fillCircle(g, x + 38, y + 35, 5, sob ? v2High(th) : v2Card(th));
        fillCircle(g, x + 38, y + 35, 3, VERDE);
        draw(g, Fonts.bold(), fit(ui, blank(contato.customName(), "No name"), w - 150),
                x + 48, y + 10, th.onSurface);
        draw(ui, "Rating " + dados.ratingDe(contato.contactId()), x + 48, y + 24, v2Muted(th));
        pilulaTexto(ui, x + w - 66, y + 14, 56, "Challenge", corDeDestaque(th));
        String numero = contato.number();
        // The number is captured at draw time; a tap sends a challenge with the currently selected
        // minutes.
        toque(x, y, w, alt, () -> {
            // Payload is "number|minutes", the same format the challenge view sends.
            acao(ui, "chess.challenge", numero + "|" + minutosEscolhidos);
            ui.screen().toast("Challenge sent!");
        });
        return y + alt + 6;
    }

    /* ----------------------------------------------------- convites */

    private int cartaoConvite(AppContext ui, ChessGameView jogo, int x, int y, int w, int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        int alt = 72;
        roundedPanel(g, x, y, w, alt, 14, v2Card(th), 0);
        Avatars.draw(ui, jogo.adversarioId(), jogo.adversarioNome(), jogo.adversarioFoto(),
                x + 12, y + 12, 30, v2Card(th));
        draw(g, Fonts.bold(), fit(ui, jogo.adversarioNome(), w - 100), x + 50, y + 14, th.onSurface);
        // Text depends on who sent the challenge; the color shown is the one the user would play.
        String linha = jogo.euConvidei()
                ? "Waiting for reply · you play " + (jogo.souBrancas() ? "white" : "black")
                : "Challenged you · you play " + (jogo.souBrancas() ? "white" : "black");
        draw(ui, fit(ui, linha, w - 60), x + 50, y + 26, v2Muted(th));
        // countdown bar: deadline (60s) interpolated client-side
        int barW = w - 24;
        // Deadline counts down between snapshots; see segundosParaResponder.
        int segundos = segundosParaResponder(jogo);
        // Bar fill is the share of a 60 s window, capped at full, and turns red below a quarter,
        // under 15 s.
        float resta = Math.min(1f, segundos / 60f);
        roundedPanel(g, x + 12, y + 40, barW, 3, 1, withAlpha(v2Muted(th), 60), 0);
        if (resta > 0) {
            roundedPanel(g, x + 12, y + 40, Math.max(3, (int) (barW * resta)), 3, 1,
                    resta < 0.25f ? VERMELHO : corDeDestaque(th), 0);
        }
        int botW = (w - 24 - 8) / 2;
        var id = jogo.id();
        // The sender can only cancel, which is sent as a decline; the receiver gets accept and
        // decline.
        if (jogo.euConvidei()) {
            drawRight(ui, segundos + "s", x + w - 12, y + 14, v2Muted(th));
            botao(ui, x + 12, y + 48, w - 24, 18, "Cancel invite", 0, mx, my,
                    () -> acao(ui, "chess.decline", id.toString()));
        } else {
            botao(ui, x + 12, y + 48, botW, 18, "Accept", corDeDestaque(th), mx, my,
                    () -> acao(ui, "chess.accept", id.toString()));
            botao(ui, x + 12 + botW + 8, y + 48, botW, 18, "Decline", 0, mx, my,
                    () -> acao(ui, "chess.decline", id.toString()));
        }
        return y + alt + 6;
    }

    /**
     * Seconds left for the challenge, interpolated locally between server
     * snapshots.
     */
    private int segundosParaResponder(ChessGameView jogo) {
        // The base is replaced whenever the server's seconds differ from those stored, so each new
        // server value restarts local counting.
        long[] base = prazosDeConvite.get(jogo.id());
        if (base == null || base[0] != jogo.segundosParaResponder()) {
            base = new long[]{jogo.segundosParaResponder(), Motion.now()};
            prazosDeConvite.put(jogo.id(), base);
        }
        // Elapsed milliseconds are truncated to whole seconds, and the result never goes below
        // zero.
        return (int) Math.max(0, base[0] - (Motion.now() - base[1]) / 1000);
    }

    private int linhaPartida(AppContext ui, ChessGameView jogo, int x, int y, int w, int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        int alt = 52;
        boolean sob = inside(mx, my, x, y, w, alt);
        roundedPanel(g, x, y, w, alt, 12, sob ? v2High(th) : v2Card(th), 0);
        Avatars.draw(ui, jogo.adversarioId(), jogo.adversarioNome(), jogo.adversarioFoto(),
                x + 10, y + 8, 34, sob ? v2High(th) : v2Card(th));
        draw(g, Fonts.bold(), fit(ui, jogo.adversarioNome(), w - 110), x + 52, y + 12, th.onSurface);
        // Shows the last SAN move, or "New game" when none has been played.
        String ultimo = jogo.lances().isEmpty() ? "New game"
                : "Last: " + ultimoLance(jogo);
        draw(ui, fit(ui, ultimo, w - 110), x + 52, y + 26, v2Muted(th));
        if (jogo.minhaVez()) {
            pilulaTexto(ui, x + w - 62, y + 17, 52, "Your turn", corDeDestaque(th));
        } else {
            drawRight(ui, "Waiting", x + w - 12, y + 21, v2Muted(th));
        }
        var id = jogo.id();
        toque(x, y, w, alt, () -> abrirPartida(id));
        return y + alt + 6;
    }

    private int linhaHistorico(AppContext ui, ChessGameView jogo, int x, int y, int w, int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        int alt = 44;
        boolean sob = inside(mx, my, x, y, w, alt);
        roundedPanel(g, x, y, w, alt, 12, sob ? v2High(th) : v2Card(th), 0);
        // Sign of meuPlacar picks win, loss or draw for the badge letter and colors.
        int placar = jogo.meuPlacar();
        int cor = placar > 0 ? VERDE : placar < 0 ? VERMELHO : v2Muted(th);
        roundedPanel(g, x + 10, y + 12, 20, 20, 6, withAlpha(cor, 60), 0);
        drawCentered(g, Fonts.bold(), placar > 0 ? "W" : placar < 0 ? "L" : "D", x + 10, y + 18, 20, cor);
        draw(g, Fonts.bold(), fit(ui, jogo.adversarioNome(), w - 110), x + 38, y + 10, th.onSurface);
        // Plies are turned into full moves by rounding up: 7 plies read as 4 moves.
        draw(ui, fit(ui, jogo.motivo() + " · " + (jogo.lances().size() + 1) / 2 + " moves", w - 110),
                x + 38, y + 24, v2Muted(th));
        String delta = (jogo.deltaRating() >= 0 ? "+" : "") + jogo.deltaRating();
        drawRight(g, Fonts.bold(), delta, x + w - 12, y + 17, cor);
        var id = jogo.id();
        toque(x, y, w, alt, () -> abrirPartida(id));
        return y + alt + 6;
    }

    /**
     * Precondition: at least one move; the only caller checks for an empty list first.
     */
    private static String ultimoLance(ChessGameView jogo) {
        return jogo.lances().get(jogo.lances().size() - 1);
    }

    /* ------------------------------------------------------- desafiar */

    private void desenharDesafiar(AppContext ui, ChessView dados, int x, int y, int w, int h,
                                  int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        // Back returns to the home view and keeps the selected minutes.
        cabecalho(ui, x, y, w, "Challenge", "Choose time and opponent", () -> vista = Vista.INICIO);

        // time selector
        int selY = y + 64;
        int pad = 12;
        int cw = w - pad * 2;
        roundedPanel(g, x + pad, selY, cw, 26, 13, v2Card(th), 0);
        // Selector splits the width evenly across the RELOGIOS presets; the one matching
        // minutosEscolhidos gets the accent pill.
        int itemW = cw / RELOGIOS.length;
        for (int i = 0; i < RELOGIOS.length; i++) {
            int minutos = RELOGIOS[i];
            boolean ativo = minutos == minutosEscolhidos;
            int ix = x + pad + i * itemW;
            if (ativo) roundedPanel(g, ix + 2, selY + 2, itemW - 4, 22, 11, corDeDestaque(th), 0);
            drawCentered(g, Fonts.bold(), minutos == 0 ? "No clock" : minutos + " min", ix, selY + 9,
                    itemW, ativo ? v2OnAccent(corDeDestaque(th)) : v2Muted(th));
            // Each tap area captures its own preset value.
            toque(ix, selY, itemW, 26, () -> minutosEscolhidos = minutos);
        }

        int topo = selY + 34;
        int base = y + h;
        recorteTopo = topo;
        recorteBase = base;
        // Every contact is listed, online or not; without a snapshot the list is empty.
        List<ContactView> contatos = ui.snapshot() == null ? List.of() : ui.snapshot().contacts();
        if (contatos.isEmpty()) {
            drawCentered(ui, "No contacts yet.", x, topo + 30, w, v2Muted(th));
            drawCentered(ui, "Save a contact to challenge them.", x, topo + 44, w, v2Muted(th));
            rolarContatos.setMax(0);
            return;
        }
        scissorLogical(ui, x, topo, x + w, base);
        int desloc = rolarContatos.getInt();
        int cy = topo - desloc;
        for (ContactView contato : contatos) cy = linhaContato(ui, contato, x + pad, cy, cw, mx, my);
        semRecorte(ui);
        // Scroll range is content height beyond the base plus 8 px margin; the offset is added
        // back to undo scrolling.
        rolarContatos.setMax(Math.max(0, cy + desloc + 8 - base));
        trilho(g, x, w, topo, base, desloc, rolarContatos.max(), corDeDestaque(th), v2Muted(th));
    }

    private int linhaContato(AppContext ui, ContactView contato, int x, int y, int w, int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        int alt = 48;
        boolean sob = inside(mx, my, x, y, w, alt);
        roundedPanel(g, x, y, w, alt, 12, sob ? v2High(th) : v2Card(th), 0);
        Avatars.draw(ui, contato.contactId(), contato.customName(), contato.photo(),
                x + 10, y + 8, 32, sob ? v2High(th) : v2Card(th));
        if (contato.online()) {
            fillCircle(g, x + 40, y + 38, 5, sob ? v2High(th) : v2Card(th));
            fillCircle(g, x + 40, y + 38, 3, VERDE);
        }
        draw(g, Fonts.bold(), fit(ui, blank(contato.customName(), "No name"), w - 100),
                x + 50, y + 12, th.onSurface);
        draw(ui, fit(ui, contato.online() ? "Online now" : Numbers.formatar(contato.number()), w - 100),
                x + 50, y + 26, v2Muted(th));
        pilulaTexto(ui, x + w - 62, y + 16, 52, "Challenge", corDeDestaque(th));
        String numero = contato.number();
        // Sends the challenge, confirms with a toast and returns home in one tap.
        toque(x, y, w, alt, () -> {
            acao(ui, "chess.challenge", numero + "|" + minutosEscolhidos);
            ui.screen().toast("Challenge sent!");
            vista = Vista.INICIO;
        });
        return y + alt + 6;
    }

    /* =========================================================== partida */

    private void desenharPartida(AppContext ui, ChessGameView jogo, int x, int y, int w, int h,
                                 int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        // Live position from the view; review may replace what is drawn, but clocks and turn
        // markers still use this one.
        ChessRules.Posicao pos = jogo.tabuleiro();
        // Must run before drawing so a new move resets selection and starts animations in this
        // same frame.
        sincronizar(jogo, pos);
        boolean puzzle = local != null && local.puzzle != null;

        // header: back + opponent name + flip + settings
        chevron(g, x + 14, y + 15, th.onSurface);
        drawScaled(g, Fonts.bold(), fit(ui, jogo.adversarioNome(), w - 150), x + 24, y + 10, 1.2f,
                th.onSurface);
        // Back area spans the chevron and the opponent name.
        toque(x + 6, y + 4, 110, 24, this::fecharPartida);
        botao(ui, x + w - 106, y + 6, 58, 20, "Flip", 0, mx, my, () -> girado = !girado);
        // gear: board theme/coordinates/auto-flip
        int gearX = x + w - 26;
        fillCircle(g, gearX, y + 16, 11, withAlpha(th.onSurface, inside(mx, my, gearX - 11, y + 5, 22, 22) ? 40 : 20));
        engrenagem(g, gearX, y + 16, th.onSurface);
        toque(gearX - 13, y + 3, 26, 26, this::abrirAjustes);

        int topo = y + 32;
        int base = y + h;
        // board geometry. Finished games reserve extra room for the review controls.
        boolean navegando = jogo.acabou() && !puzzle;
        int fixo = 154 + (navegando ? 26 : 0);
        int ladoMax = Math.min(w - 16, base - topo - fixo);
        // Worked example: w 200 and 300 px between topo and base with no review give min(184, 146)
        // = 146, so 18 px squares and a 144 px board; squares never go below 16 px.
        int casa = Math.max(16, ladoMax / 8);
        int lado = casa * 8;
        // Bottom side depends on auto-flip, the game kind and the flip toggle; see brancasEmbaixo.
        boolean brancasEmbaixo = brancasEmbaixo(jogo, pos);

        // review: shows an earlier position
        ChessRules.Posicao mostrada = pos;
        int marcaDe = jogo.ultimoDe();
        int marcaPara = jogo.ultimoPara();
        // In review, the shown position and last-move marks come from the replayed list instead of
        // the server view.
        if (revisaoPly >= 0) {
            reconstruir(jogo);
            // Clamped because the replay may hold fewer positions than the requested ply.
            int ply = Math.max(0, Math.min(revisaoPly, revisaoPosicoes.size() - 1));
            revisaoPly = ply;
            mostrada = revisaoPosicoes.get(ply);
            marcaDe = ply > 0 ? revisaoLances.get(ply - 1).de() : -1;
            marcaPara = ply > 0 ? revisaoLances.get(ply - 1).para() : -1;
        }

        // Fixed vertical stack: top bar, board 26 px lower, bottom bar 4 px under the board, moves
        // panel 30 px further, buttons 26 px above the base.
        int barraCimaY = topo;
        int tabuleiroY = barraCimaY + 26;
        int barraBaixoY = tabuleiroY + lado + 4;
        int lancesY = barraBaixoY + 30;
        int botoesY = base - 26;

        boolean minhasBrancas = jogo.souBrancas();
        // Top bar is the non-bottom side; each bar works out for itself whose side and clock it
        // shows.
        barraJogador(ui, jogo, x + 8, barraCimaY, w - 16, false, brancasEmbaixo, minhasBrancas, mostrada, pos);
        tabX = x + (w - lado) / 2;
        tabY = tabuleiroY;
        casaPx = casa;
        desenharTabuleiro(ui, jogo, mostrada, brancasEmbaixo, marcaDe, marcaPara, mx, my);
        barraJogador(ui, jogo, x + 8, barraBaixoY, w - 16, true, brancasEmbaixo, minhasBrancas, mostrada, pos);

        // move list or hint / review / action buttons
        int alturaLances = Math.max(20, botoesY - lancesY - 6 - (navegando ? 26 : 0));
        // Puzzles replace the move list with the hint panel.
        if (puzzle) {
            desenharDicaDoPuzzle(ui, x + 12, lancesY, w - 24, alturaLances);
        } else {
            desenharLances(ui, jogo, x + 12, lancesY, w - 24, alturaLances);
        }
        if (navegando) {
            controlesRevisao(ui, jogo, x + 12, botoesY - 26, w - 24, mx, my);
        }
        // Button pair depends on the state: puzzle, finished game, local game, draw offered to the
        // user, or the default draw-offer and resign pair.
        int botW = (w - 24 - 8) / 2;
        var id = jogo.id();
        if (puzzle) {
            botao(ui, x + 12, botoesY, botW, 22, "Restart", corDeDestaque(th), mx, my,
                    () -> { local.recomecarPuzzle(); limparSelecao(); });
            botao(ui, x + 12 + botW + 8, botoesY, botW, 22, "Back", 0, mx, my, this::fecharPartida);
        } else if (jogo.acabou()) {
            botao(ui, x + 12, botoesY, botW, 22, "Rematch", corDeDestaque(th), mx, my, () -> revanche(ui, jogo));
            botao(ui, x + 12 + botW + 8, botoesY, botW, 22, "Back", 0, mx, my, this::fecharPartida);
        } else if (local != null) {
            botao(ui, x + 12, botoesY, botW, 22, "New game", corDeDestaque(th), mx, my, this::comecarLocal);
            botao(ui, x + 12 + botW + 8, botoesY, botW, 22, "Resign", VERMELHO, mx, my,
                    () -> confirmarDesistencia(ui, () -> { if (local != null) local.encerrar(local.souBrancas ? 2 : 1, "Resignation"); }));
        } else if (jogo.empateOferecidoPraMim()) {
            botao(ui, x + 12, botoesY, botW, 22, "Accept draw", corDeDestaque(th), mx, my,
                    () -> acao(ui, "chess.draw.accept", id.toString()));
            botao(ui, x + 12 + botW + 8, botoesY, botW, 22, "Resign", VERMELHO, mx, my,
                    () -> confirmarDesistencia(ui, () -> acao(ui, "chess.resign", id.toString())));
        } else {
            boolean jaOfereci = jogo.empateOferecidoPorMim();
            botao(ui, x + 12, botoesY, botW, 22, jaOfereci ? "Draw offered" : "Offer draw", 0, mx, my,
                    jaOfereci ? () -> { } : () -> acao(ui, "chess.draw.offer", id.toString()));
            botao(ui, x + 12 + botW + 8, botoesY, botW, 22, "Resign", VERMELHO, mx, my,
                    () -> confirmarDesistencia(ui, () -> acao(ui, "chess.resign", id.toString())));
        }

        // Overlays are drawn last so their tap areas lie above the board and buttons; the end card
        // waits until promotion is done and the user has not dismissed it.
        if (promoDe >= 0) {
            folhaDePromocao(ui, jogo, x, y, w, h, mx, my);
        } else if (jogo.acabou() && !fimEscondido) {
            cartaoDeFim(ui, jogo, x, y, w, h, mx, my);
        }
    }

    /** Resignation is confirmed in a sheet. */
    private void confirmarDesistencia(AppContext ui, Runnable desistir) {
        // Sheet sits 70 px above the nav bar; only the first item runs the resign action.
        DeviceLayout medidas = ui.layout();
        ui.screen().openBottomSheet(new BottomSheet(
                medidas.screenX + 10, medidas.navBarY - 70, medidas.screenW - 20, 56,
                List.of(new BottomSheet.SheetItem("Resign game", desistir),
                        new BottomSheet.SheetItem("Cancel", () -> { })),
                ui.theme(), ui.font()));
    }

    /* --------------------------------------------------- barra de jogador */

    /**
     * Avatar + name + captured pieces (+ advantage) + clock, or a turn
     * indicator on the active player when the game has no clock.
     */
    private void barraJogador(AppContext ui, ChessGameView jogo, int x, int y, int w,
                              boolean embaixo, boolean brancasEmbaixo, boolean minhasBrancas,
                              ChessRules.Posicao pos, ChessRules.Posicao real) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        // A bar shows white when its position (top or bottom) matches where white is drawn.
        // Example: bottom bar with white at the bottom shows white; if the user plays black that
        // bar is the opponent's.
        boolean brancasAqui = embaixo == brancasEmbaixo;
        boolean souEu = brancasAqui == minhasBrancas;
        String nome = souEu ? "You" : jogo.adversarioNome();
        java.util.UUID quem = souEu ? ui.ownerId() : jogo.adversarioId();
        // The user's own photo comes from the snapshot profile, or empty without a snapshot.
        String foto = souEu ? (ui.snapshot() == null ? "" : ui.snapshot().profilePhoto())
                : jogo.adversarioFoto();
        Avatars.draw(ui, quem, nome, foto, x, y + 2, 20, v2Bg(th));
        String curto = fit(ui, nome, w - 130);
        draw(g, Fonts.bold(), curto, x + 26, y + 2, th.onSurface);
        // side color marker
        int depoisDoNome = x + 26 + Fonts.bold().method_1727(curto) + 8;
        fillCircle(g, depoisDoNome, y + 6, 4, withAlpha(th.onSurface, 90));
        fillCircle(g, depoisDoNome, y + 6, 3, brancasAqui ? 0xFFF7F5EF : 0xFF2E2B28);

        // captured pieces: missing relative to the starting position
        // (not shown in puzzles)
        boolean puzzle = local != null && local.puzzle != null;
        // Captured pieces come from the shown position, so they follow review; puzzles hide them.
        String comidas = puzzle ? "" : capturadas(pos.tabuleiro(), brancasAqui);
        int px = x + 26;
        for (int i = 0; i < comidas.length(); i++) {
            ChessPieces.desenhar(g, comidas.charAt(i), px, y + 12, 12);
            px += 7;
        }
        // Advantage is this side's material minus the other side's; it is only drawn when
        // positive, so only the side ahead shows a number.
        int vantagem = material(pos.tabuleiro(), brancasAqui) - material(pos.tabuleiro(), !brancasAqui);
        if (vantagem > 0 && !puzzle) {
            drawScaled(g, Fonts.bold(), "+" + vantagem, px + (comidas.isEmpty() ? 0 : 8), y + 15, 0.85f,
                    v2Muted(th));
        }

        // clock: active while it is this side's turn (and the game is live)
        boolean pensando = jogo.emAndamento() && real.vezDasBrancas() == brancasAqui;
        // A game counts as timed when either side has time left on the server.
        boolean temRelogio = jogo.msBrancas() > 0 || jogo.msPretas() > 0;
        if (temRelogio) {
            int ms = relogio(jogo, brancasAqui, real);
            int larguraRel = 46;
            roundedPanel(g, x + w - larguraRel, y, larguraRel, 22, 6,
                    pensando ? corDeDestaque(th) : v2Card(th), 0);
            drawCentered(g, Fonts.bold(), tempo(ms), x + w - larguraRel, y + 7, larguraRel,
                    pensando ? v2OnAccent(corDeDestaque(th)) : th.onSurface);
        } else if (pensando) {
            pilulaTexto(ui, x + w - 52, y + 4, 52, souEu ? "Your turn" : "Thinking", corDeDestaque(th));
        }
    }

    /** Enemy pieces captured by {@code brancas} side (missing in the position). */
    private static String capturadas(String tabuleiro, boolean brancas) {
        // Counts the opponent's pieces of each type and reports those missing from the starting
        // set. Example: with white asking and black holding six pawns, the result ends in "pp".
        StringBuilder saida = new StringBuilder(8);
        String tipos = "qrbnp";
        int[] inicio = {1, 2, 2, 2, 8};
        for (int i = 0; i < tipos.length(); i++) {
            char peca = brancas ? tipos.charAt(i) : Character.toUpperCase(tipos.charAt(i));
            int vivas = 0;
            for (int casa = 0; casa < 64; casa++) {
                if (tabuleiro.charAt(casa) == peca) vivas++;
            }
            // Math.max keeps an extra promoted piece, such as a second queen, from giving a
            // negative count.
            saida.append(String.valueOf(peca).repeat(Math.max(0, inicio[i] - vivas)));
        }
        return saida.toString();
    }

    /**
     * Standard values: queen 9, rook 5, bishop and knight 3, pawn 1, king 0.
     */
    private static int material(String tabuleiro, boolean brancas) {
        int soma = 0;
        for (int casa = 0; casa < 64; casa++) {
            char peca = tabuleiro.charAt(casa);
            if (!ChessRules.minha(peca, brancas)) continue;
            soma += switch (Character.toUpperCase(peca)) {
                case 'Q' -> 9;
                case 'R' -> 5;
                case 'B', 'N' -> 3;
                case 'P' -> 1;
                default -> 0;
            };
        }
        return soma;
    }

    /**
     * Clock with client-side interpolation: keyed by the server snapshot
     * ({@code msBrancas/msPretas}); between updates it counts down
     * from the instant the snapshot arrived.
     */
    private int relogio(ChessGameView jogo, boolean brancas, ChessRules.Posicao pos) {
        // The key changes with every new move or clock update from the server, which resets the
        // local base instant.
        String chave = jogo.id() + ":" + jogo.lances().size() + ":" + jogo.msBrancas() + ":"
                + jogo.msPretas();
        if (!chave.equals(relogioChave)) {
            relogioChave = chave;
            relogioBaseMs = Motion.now();
        }
        int base = brancas ? jogo.msBrancas() : jogo.msPretas();
        // Only the side to move in a live game counts down. Example: 300000 ms received 4 s ago
        // gives 296000, shown as 4:56.
        if (jogo.emAndamento() && pos.vezDasBrancas() == brancas) {
            return (int) Math.max(0, base - (Motion.now() - relogioBaseMs));
        }
        return base;
    }

    /**
     * Negative input shows 0:00; 125000 ms gives 125 s and so "2:05".
     */
    private static String tempo(int ms) {
        int segundos = Math.max(0, ms) / 1000;
        return String.format(Locale.ROOT, "%d:%02d", segundos / 60, segundos % 60);
    }

    /* ----------------------------------------------------- tabuleiro */

    /** Themed board with highlights, pieces and animations. */
    private void desenharTabuleiro(AppContext ui, ChessGameView jogo, ChessRules.Posicao pos,
                                   boolean brancasEmbaixo, int marcaDe, int marcaPara, int mx,
                                   int my) {
        class_332 g = ui.graphics();
        int casa = casaPx;
        int lado = casa * 8;
        softShadow(g, tabX, tabY, lado, lado);

        TemaTabuleiro tema = tema();
        boolean coords = fab.celular.client.ClientPrefs.chessCoords();
        // Whether the user may move here; it also governs the "to move" caption under the board.
        boolean minhaVez = podeMover(jogo, pos);
        // king in check, highlighted
        int reiEmXeque = ChessRules.emXeque(pos.tabuleiro(), pos.vezDasBrancas())
                ? ChessRules.casaDoRei(pos.tabuleiro(), pos.vezDasBrancas()) : -1;
        float t = deslize.t(MS_DESLIZE, Motion.OUT_CUBIC);
        var pequena = ui.font();

        for (int visLinha = 0; visLinha < 8; visLinha++) {
            for (int visColuna = 0; visColuna < 8; visColuna++) {
                int quadro = visLinha * 8 + visColuna;
                // Screen cell and board square coincide with white at the bottom; flipped, index
                // 63 - quadro turns the board half a turn.
                int alvo = brancasEmbaixo ? quadro : 63 - quadro;
                int px = tabX + visColuna * casa;
                int py = tabY + visLinha * casa;
                // Light squares have an even sum of row and column, so square 0, the top-left a8,
                // is light.
                boolean clara = ((alvo >> 3) + (alvo & 7) & 1) == 0;
                g.method_25294(px, py, px + casa, py + casa, clara ? tema.clara() : tema.escura());
                if (alvo == marcaDe || alvo == marcaPara) g.method_25294(px, py, px + casa, py + casa, ULTIMO_LANCE);
                if (alvo == selecionada) g.method_25294(px, py, px + casa, py + casa, SELECIONADA);
                if (alvo == reiEmXeque) {
                    // Alpha swings between about 18 and 144 over a sine period of roughly 1.6 s.
                    float pulso = 0.45f + 0.35f * (float) Math.sin(Motion.now() / 260.0);
                    fillCircle(g, px + casa / 2, py + casa / 2, casa / 2, withAlpha(XEQUE, Math.round(180 * pulso)));
                }
                int corTexto = clara ? tema.escura() : tema.clara();
                // Rank labels go on the left column and file labels on the bottom row, each in the
                // opposite square color so they stay readable.
                if (coords && visColuna == 0) {
                    drawScaled(g, pequena, String.valueOf((char) ('8' - (alvo >> 3))),
                            px + 2, py + 1, 0.8f, corTexto);
                }
                if (coords && visLinha == 7) {
                    drawScaled(g, pequena, String.valueOf((char) ('a' + (alvo & 7))),
                            px + casa - 6, py + casa - 8, 0.8f, corTexto);
                }
            }
        }
        // legal destinations of the selected piece
        for (ChessRules.Lance destino : destinos) {
            // Destination markers use the target's current content: empty gets a dot, occupied
            // gets a ring.
            int px = telaX(destino.para(), brancasEmbaixo);
            int py = telaY(destino.para(), brancasEmbaixo);
            if (pos.em(destino.para()) == '.') {
                fillCircle(g, px + casa / 2, py + casa / 2, Math.max(2, casa / 7), PONTO_LEGAL);
            } else {
                ring(g, px + casa / 2, py + casa / 2, casa / 2 - 1, Math.max(2, casa / 10), PONTO_LEGAL);
            }
        }

        // animation of the captured piece (fading out where it was)
        if (animCapturada != '.' && deslize.running(MS_CAPTURA)) {
            float sumindo = 1f - deslize.t(MS_CAPTURA, Motion.LINEAR);
            ChessPieces.desenhar(g, animCapturada, telaX(animPara, brancasEmbaixo),
                    telaY(animPara, brancasEmbaixo), casa, withAlpha(0xFFFFFFFF, Math.round(255 * sumindo)));
        }

        // pieces: the moved piece slides, a king in check pops
        for (int alvo = 0; alvo < 64; alvo++) {
            char peca = pos.em(alvo);
            // The piece being dragged is skipped here and drawn at the pointer below.
            if (peca == '.' || (alvo == arrastandoDe && arrastouDeVerdade)) continue;
            int px = telaX(alvo, brancasEmbaixo);
            int py = telaY(alvo, brancasEmbaixo);
            // The piece on the last move's destination is drawn between the start and end squares
            // until the slide completes.
            if (alvo == animPara && t < 1f) {
                int origemX = telaX(animDe, brancasEmbaixo);
                int origemY = telaY(animDe, brancasEmbaixo);
                px = Math.round(Motion.lerp(origemX, px, t));
                py = Math.round(Motion.lerp(origemY, py, t));
            }
            // OUT_BACK easing makes the king start at 116% and settle at normal size; the matrix
            // push and pop keep the scale off later drawing.
            if (alvo == reiEmXeque && popXeque.running(MS_POP_XEQUE)) {
                float pop = 1f + 0.16f * (1f - popXeque.t(MS_POP_XEQUE, Motion.OUT_BACK));
                g.method_51448().method_22903();
                Motion.scaleAround(g, px + casa / 2f, py + casa / 2f, pop);
                ChessPieces.desenhar(g, peca, px, py, casa);
                g.method_51448().method_22909();
            } else {
                ChessPieces.desenhar(g, peca, px, py, casa);
            }
        }

        // piece in drag on top of everything
        if (arrastandoDe >= 0 && arrastouDeVerdade) {
            // Dragged piece is centred on the pointer and drawn above everything else on the
            // board.
            ChessPieces.desenhar(g, pos.em(arrastandoDe), (int) arrastoX - casa / 2, (int) arrastoY - casa / 2, casa);
        }
        if (!minhaVez && jogo.emAndamento()) {
            drawCentered(ui, jogo.adversarioNome() + " to move", tabX, tabY + lado + 6, lado, v2Muted(ui.theme()));
        }
    }

    /** Screen x of a square (respects flip). */
    private int telaX(int casa, boolean brancasEmbaixo) {
        // Example: square 12 (e7) with black at the bottom maps to cell 51, giving column 3 and
        // row 6.
        int quadro = brancasEmbaixo ? casa : 63 - casa;
        return tabX + (quadro & 7) * casaPx;
    }

    private int telaY(int casa, boolean brancasEmbaixo) {
        int quadro = brancasEmbaixo ? casa : 63 - casa;
        return tabY + (quadro >> 3) * casaPx;
    }

    /* --------------------------------------------------------- lances */

    private void desenharLances(AppContext ui, ChessGameView jogo, int x, int y, int w, int h) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        roundedPanel(g, x, y, w, h, 10, v2Card(th), 0);
        // Lays moves in pairs per row, with white's move on the left and black's in the right
        // half.
        List<String> lances = jogo.lances();
        // opening name + total
        String abertura = abertura(lances);
        drawScaled(g, Fonts.bold(), abertura == null ? "MOVES" : abertura, x + 8, y + 5, 0.85f,
                abertura == null ? v2Muted(th) : corDeDestaque(th));
        drawScaledRight(g, ui.font(), lances.size() + (lances.size() == 1 ? " move" : " moves"),
                x + w - 8, y + 5, 0.85f, v2Muted(th));
        int corpo = y + 15;
        if (lances.isEmpty()) {
            drawCentered(ui, "Moves appear here.", x, corpo + (h - 15) / 2 - 6, w, v2Muted(th));
            rolarLances.setMax(0);
            return;
        }
        // Worked example: 5 plies make 3 rows of 12 px; the panel body is h minus 19 px tall.
        int linhas = (lances.size() + 1) / 2;
        int alturaLinha = 12;
        int janela = h - 19;
        rolarLances.setMax(Math.max(0, linhas * alturaLinha - janela));
        // on new move, follow the end
        if (rolarLances.target() < rolarLances.max() && lances.size() != lancesNaRolagem) {
            lancesNaRolagem = lances.size();
            rolarLances.scrollTo(rolarLances.max());
        }
        // Index of the highlighted move: revisaoPly 3 means the position after the third ply, so
        // index 2 is marked; ply 0 and live mode mark nothing.
        int atual = revisaoPly > 0 ? revisaoPly - 1 : -1;
        // auto-scroll for review: keep current move visible
        if (atual >= 0) {
            int linhaDoAtual = (atual / 2) * alturaLinha;
            if (linhaDoAtual < rolarLances.target()) rolarLances.scrollTo(linhaDoAtual);
            else if (linhaDoAtual + alturaLinha > rolarLances.target() + janela)
                rolarLances.scrollTo(linhaDoAtual + alturaLinha - janela);
        }
        int desloc = rolarLances.getInt();
        // Clip fields are narrowed to the panel so move taps trim correctly, then restored for
        // later taps.
        int recorteTopoAntes = recorteTopo;
        int recorteBaseAntes = recorteBase;
        recorteTopo = corpo;
        recorteBase = y + h - 2;
        scissorLogical(ui, x + 1, corpo, x + w - 1, y + h - 2);
        int meio = x + w / 2;
        for (int i = 0; i < linhas; i++) {
            int ly = corpo + i * alturaLinha - desloc;
            // Rows fully outside the panel are skipped.
            if (ly + alturaLinha < corpo || ly > y + h) continue;
            drawScaled(g, ui.font(), (i + 1) + ".", x + 8, ly + 2, 0.9f, v2Muted(th));
            for (int lado = 0; lado < 2; lado++) {
                int indice = i * 2 + lado;
                if (indice >= lances.size()) break;
                int cx = lado == 0 ? x + 28 : meio + 8;
                int largura = (w - 40) / 2;
                if (indice == atual) {
                    roundedPanel(g, cx - 4, ly, largura, 11, 4, withAlpha(corDeDestaque(th), 70), 0);
                }
                draw(g, Fonts.bold(), lances.get(indice), cx, ly + 2, th.onSurface);
                // Tapping a move jumps to the position after it; the captured ply is one past its
                // index.
                int ply = indice + 1;
                toque(cx - 4, ly, largura, 11, () -> irPara(ply));
            }
        }
        semRecorte(ui);
        recorteTopo = recorteTopoAntes;
        recorteBase = recorteBaseAntes;
    }

    /** Challenge panel: status, hint and progress. */
    private void desenharDicaDoPuzzle(AppContext ui, int x, int y, int w, int h) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        JogoLocal jogo = local;
        roundedPanel(g, x, y, w, h, 10, v2Card(th), 0);
        // Wrong-move state lasts while the undo timer is pending; solved is any result.
        boolean resolvido = jogo.resultado != 0;
        boolean errou = jogo.desfazerMs > 0;
        String titulo = resolvido ? "Solved!" : errou ? "Not that move…" : "White to play, mate in 1";
        drawScaled(g, Fonts.bold(), titulo, x + 10, y + 6, 0.9f,
                resolvido ? VERDE : errou ? VERMELHO : th.onSurface);
        draw(ui, fit(ui, jogo.puzzle.dica(), w - 20), x + 10, y + 20, v2Muted(th));
        // Progress line only fits when the panel is taller than 44 px.
        if (h > 44) {
            drawScaled(g, ui.font(), "Challenge " + (ChessPuzzles.indiceDoDia(hoje()) + 1) + " of "
                    + ChessPuzzles.TODOS.size() + " · " + fab.celular.client.ClientPrefs.chessPuzzlesDone()
                    + " solved", x + 10, y + 34, 0.85f, withAlpha(v2Muted(th), 190));
        }
    }

    /** Review controls: prev/next arrows + review toggle in the middle. */
    private void controlesRevisao(AppContext ui, ChessGameView jogo, int x, int y, int w,
                                  int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        // Rebuilds the replay if needed; total is the number of replayed moves.
        reconstruir(jogo);
        int total = Math.max(0, revisaoPosicoes.size() - 1);
        // Live mode counts as standing on the last position, so arrows step from the end.
        int ply = revisaoPly < 0 ? total : revisaoPly;
        roundedPanel(g, x, y, w, 22, 11, v2Card(th), 0);
        // prev/next arrows
        seta(g, x + 22, y + 11, false, ply > 0 ? th.onSurface : withAlpha(th.onSurface, 60));
        seta(g, x + w - 22, y + 11, true, ply < total ? th.onSurface : withAlpha(th.onSurface, 60));
        // Arrow areas are 44 px wide; stepping past either end lands in live mode, as irPara
        // decides.
        toque(x, y - 2, 44, 26, () -> irPara(ply - 1));
        toque(x + w - 44, y - 2, 44, 26, () -> irPara(ply + 1));
        String rotulo = total == 0 ? "No moves to review"
                : (revisaoPly < 0 ? "Review game" : "Move " + ply + " of " + total);
        drawCentered(g, Fonts.bold(), fit(ui, rotulo, w - 96), x, y + 7, w,
                revisaoPly < 0 ? corDeDestaque(th) : th.onSurface);
        // Middle tap toggles: from live it starts review at the start position, from review it
        // returns to live.
        toque(x + 44, y - 2, w - 88, 26, () -> irPara(revisaoPly < 0 ? 0 : -1));
    }

    /**
     * Each of five columns grows one step taller away from the tip, so the tip points right when
     * direita is set.
     */
    private static void seta(class_332 g, int cx, int cy, boolean direita, int cor) {
        for (int i = 0; i < 5; i++) {
            int px = direita ? cx + 2 - i : cx - 2 + i;
            g.method_25294(px, cy - i, px + 1, cy + i + 1, cor);
        }
    }

    /** ply steps through positions (-1 = live end). */
    private void irPara(int ply) {
        // Ensures at least the start position exists, so keyboard stepping works before any replay
        // was built.
        reconstruirSeVazio();
        int total = Math.max(0, revisaoPosicoes.size() - 1);
        if (ply < 0 || ply > total) {
            revisaoPly = -1;
        } else {
            revisaoPly = ply;
            // Entering review also dismisses the end card so the board is visible.
            fimEscondido = true; // reveals board for review
        }
        limparSelecao();
        // Stops the slide so a reviewed position never shows the live move's animation.
        deslize.stop();
    }

    private void reconstruirSeVazio() {
        if (revisaoPosicoes.isEmpty()) revisaoPosicoes.add(ChessRules.inicial());
    }

    private void reconstruir(ChessGameView jogo) {
        // Replay is cached per game and move count; it is rebuilt only when a move is added or
        // another game is shown.
        String chave = jogo.id() + ":" + jogo.lances().size();
        if (chave.equals(revisaoChave)) return;
        revisaoChave = chave;
        revisaoPosicoes.clear();
        revisaoLances.clear();
        ChessRules.Posicao pos = ChessRules.inicial();
        revisaoPosicoes.add(pos);
        for (String anotado : jogo.lances()) {
            ChessRules.Lance achado = null;
            // Each SAN string is matched by generating every legal move from the replayed position
            // and comparing its SAN.
            for (ChessRules.Lance candidato : ChessRules.legais(pos)) {
                if (ChessRules.san(pos, candidato).equals(anotado)) {
                    achado = candidato;
                    break;
                }
            }
            // A move that matches nothing stops the replay, leaving the positions found so far for
            // the clamped review.
            if (achado == null) return; // inconsistent list: abort
            pos = ChessRules.aplicar(pos, achado);
            revisaoLances.add(achado);
            revisaoPosicoes.add(pos);
        }
    }

    /** Identifica a abertura pela SAN das jogadas iniciais (maior prefixo). */
    private static String abertura(List<String> lances) {
        // Joins up to the first eight moves. Example: e4 e5 Nf3 Nc6 Bc4 Bc5 matches "e4 e5" and
        // "e4 e5 Nf3 Nc6 Bc4"; the longer wins, giving Italian Game.
        if (lances.isEmpty()) return null;
        String inicio = String.join(" ", lances.subList(0, Math.min(8, lances.size())));
        String nome = null;
        int melhor = 0;
        for (String[] linha : ABERTURAS) {
            // A line must equal the start or be followed by a space, so "e4 e5" does not match a
            // start of "e4 e5x".
            if (linha[0].length() > melhor && (inicio.equals(linha[0]) || inicio.startsWith(linha[0] + " "))) {
                melhor = linha[0].length();
                nome = linha[1];
            }
        }
        return nome;
    }

    /**
     * Move count at the last auto-scroll to the end; -1 forces a jump on the next new game.
     */
    private int lancesNaRolagem = -1;
    /**
     * Set once the user has dismissed the end card or entered review, hiding the card for this
     * game.
     */
    private boolean fimEscondido;
    /**
     * Whether the end sound was already played or skipped for the game on screen.
     */
    private boolean fimSoado;

    /* --------------------------------------------------- result / choice */

    private void folhaDePromocao(AppContext ui, ChessGameView jogo, int x, int y, int w, int h,
                                 int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        // Dims the whole view behind the sheet.
        g.method_25294(x, y, x + w, y + h, 0x99000000);
        float t = folha.t(MS_FOLHA, Motion.OUT_BACK);
        int alt = 96;
        // Sheet rises from the bottom edge as the timer runs, overshooting briefly with OUT_BACK.
        int topo = y + h - Math.round(alt * t);
        roundedPanel(g, x + 8, topo, w - 16, alt + 12, 16, v2Card(th), 0);
        // the sheet body swallows taps so they never reach what lies beneath it
        toque(x, topo, w, y + h - topo, () -> {});
        roundedPanel(g, x + w / 2 - 18, topo + 6, 36, 4, 2, withAlpha(v2Muted(th), 120), 0);
        textoEscaladoNoCentro(ui, "Promote pawn", x + w / 2, topo + 16, 1.15f, th.onSurface);

        // Choices are drawn in the user's color: uppercase for white, lowercase for black.
        boolean brancas = jogo.souBrancas();
        int caixa = 46;
        int total = ChessRules.PROMOCOES.length * caixa;
        int px = x + (w - total) / 2;
        for (char escolha : ChessRules.PROMOCOES) {
            boolean sob = inside(mx, my, px, topo + 34, caixa, caixa);
            roundedPanel(g, px + 2, topo + 34, caixa - 4, caixa - 4, 10, sob ? v2High(th) : withAlpha(th.onSurface, 22), 0);
            ChessPieces.desenhar(g, brancas ? Character.toUpperCase(escolha) : escolha, px + 3, topo + 35, caixa - 6);
            char peca = escolha;
            // Each box captures its own piece letter and confirms the pending move with it.
            toque(px, topo + 34, caixa, caixa, () -> confirmarPromocao(ui, jogo, peca));
            px += caixa;
        }
        // dismiss by touching outside options
        toque(x, y, w, topo - y, this::limparPromocao);
    }

    /* --------------------------------------------------------- ajustes */

    /** Cosmetic board settings: theme, coordinates and auto-flip. */
    private void folhaDeAjustes(AppContext ui, int x, int y, int w, int h, int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        // Same dimming and rising sheet as the promotion choice, but taller to fit the tiles and
        // two toggles.
        g.method_25294(x, y, x + w, y + h, 0x99000000);
        float t = folhaAjustes.t(MS_FOLHA, Motion.OUT_BACK);
        int alt = 164;
        int topo = y + h - Math.round(alt * t);
        roundedPanel(g, x + 8, topo, w - 16, alt + 12, 16, v2Card(th), 0);
        // the sheet body swallows taps so they never reach what lies beneath it
        toque(x, topo, w, y + h - topo, () -> {});
        roundedPanel(g, x + w / 2 - 18, topo + 6, 36, 4, 2, withAlpha(v2Muted(th), 120), 0);
        textoEscaladoNoCentro(ui, "Board", x + w / 2, topo + 16, 1.15f, th.onSurface);

        // theme palettes
        int tileW = (w - 32 - 24) / TEMAS.length;
        int tileY = topo + 32;
        int escolhido = fab.celular.client.ClientPrefs.chessBoard();
        for (int i = 0; i < TEMAS.length; i++) {
            int tx = x + 16 + i * (tileW + 8);
            // The stored choice gets an accent frame behind its tile.
            if (i == escolhido) roundedPanel(g, tx - 3, tileY - 3, tileW + 6, 42, 8, corDeDestaque(th), 0);
            int quad = tileW / 4;
            for (int linha = 0; linha < 2; linha++) {
                for (int coluna = 0; coluna < 4; coluna++) {
                    int px = tx + coluna * quad;
                    int py = tileY + linha * quad;
                    g.method_25294(px, py, px + quad, py + quad,
                            ((linha + coluna) & 1) == 0 ? TEMAS[i].clara() : TEMAS[i].escura());
                }
            }
            textoEscaladoNoCentro(ui, TEMAS[i].nome(), tx + tileW / 2, tileY + 2 * quad + 4, 0.85f,
                    i == escolhido ? corDeDestaque(th) : v2Muted(th));
            int alvo = i;
            // Selecting a tile stores the index; the board picks it up on the next frame via
            // tema().
            toque(tx - 3, tileY - 3, tileW + 6, 46, () -> fab.celular.client.ClientPrefs.setChessBoard(alvo));
        }

        // toggles
        int linhaY = topo + 92;
        interruptor(ui, x + 16, linhaY, w - 32, "Coordinates",
                fab.celular.client.ClientPrefs.chessCoords(),
                () -> fab.celular.client.ClientPrefs.setChessCoords(!fab.celular.client.ClientPrefs.chessCoords()));
        interruptor(ui, x + 16, linhaY + 32, w - 32, "Auto-flip",
                fab.celular.client.ClientPrefs.chessAutoFlip(),
                () -> fab.celular.client.ClientPrefs.setChessAutoFlip(
                        !fab.celular.client.ClientPrefs.chessAutoFlip()));

        // dismiss by touch outside
        toque(x, y, w, topo - y, this::fecharAjustes);
    }

    /**
     * Full-row switch: the whole 28 px row is the tap area, not only the knob.
     */
    private void interruptor(AppContext ui, int x, int y, int w, String rotulo, boolean ligado, Runnable acao) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        roundedPanel(g, x, y, w, 28, 10, v2High(th), 0);
        draw(g, Fonts.bold(), rotulo, x + 12, y + 10, th.onSurface);
        v2Toggle(g, x + w - 48, y + 4, ligado, corDeDestaque(th));
        toque(x, y, w, 28, acao);
    }

    /* ------------------------------------------------------- fim de jogo */

    private void cartaoDeFim(AppContext ui, ChessGameView jogo, int x, int y, int w, int h,
                             int mx, int my) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        // Fades and scales in from 90% using the entrance timer, which the game-opening paths
        // restart.
        float t = entrada.t(320, Motion.OUT_BACK);
        int cardW = w - 48;
        int cardH = 116;
        int cx = x + 24;
        int cy = y + h / 2 - cardH / 2 - 20;
        Motion.withAlpha(g, Motion.clamp(t), () -> {
            g.method_51448().method_22903();
            Motion.scaleAround(g, cx + cardW / 2f, cy + cardH / 2f, 0.9f + 0.1f * Motion.clamp(t));
            softShadow(g, cx, cy, cardW, cardH);
            roundedPanel(g, cx, cy, cardW, cardH, 16, v2Card(th), 0);
            int placar = jogo.meuPlacar();
            int cor = placar > 0 ? VERDE : placar < 0 ? VERMELHO : v2Muted(th);
            String titulo = placar > 0 ? "You won!" : placar < 0 ? "You lost" : "Draw";
            roundedPanel(g, cx + cardW / 2 - 22, cy + 14, 44, 22, 11, withAlpha(cor, 60), 0);
            drawCentered(g, Fonts.bold(), placar > 0 ? "1 - 0" : placar < 0 ? "0 - 1" : "½ - ½",
                    cx + cardW / 2 - 22, cy + 21, 44, cor);
            textoEscaladoNoCentro(ui, titulo, cx + cardW / 2, cy + 44, 1.5f, th.onSurface);
            drawCentered(ui, jogo.motivo(), cx, cy + 66, cardW, v2Muted(th));
            // Rating change only applies to online games, so local results omit it.
            if (local == null) {
                String delta = (jogo.deltaRating() >= 0 ? "+" : "") + jogo.deltaRating() + " rating";
                drawCentered(g, Fonts.bold(), delta, cx, cy + 82, cardW, cor);
            }
            drawCentered(ui, "Tap to see the board", cx, cy + 98, cardW, v2Muted(th));
            g.method_51448().method_22909();
        });
        // reveal board for review; rematch via button
        toque(cx, cy, cardW, cardH, () -> fimEscondido = true);
    }

    /* ============================================================ entrada */

    @Override
    public boolean mouseClicked(AppContext ui, double mx, double my, int botao) {
        // Press records the start point and the topmost area under it; the action waits for the
        // release.
        areaPressionada = null;
        pressaoX = mx;
        pressaoY = my;
        // areas drawn (reverse, upper ones first)
        for (int i = areas.size() - 1; i >= 0; i--) {
            Area area = areas.get(i);
            if (inside(mx, my, area.x(), area.y(), area.w(), area.h())) {
                areaPressionada = area;
                break;
            }
        }
        // direct board touch when no area was hit
        if (areaPressionada == null && vista == Vista.PARTIDA && promoDe < 0 && casaPx > 0) {
            ChessGameView jogo = partidaCorrente(dados(ui));
            if (jogo != null) toqueNoTabuleiro(ui, jogo, mx, my);
        }
        // A press that did not lift a piece scrolls the current list when dragged.
        arrastandoLista = arrastandoDe < 0;
        return true;
    }

    /**
     * A press on a legal target plays the move; on one of the user's pieces it selects it and arms
     * a drag; anything else clears the selection.
     */
    private boolean toqueNoTabuleiro(AppContext ui, ChessGameView jogo, double mx, double my) {
        ChessRules.Posicao pos = jogo.tabuleiro();
        boolean brancasEmbaixo = brancasEmbaixo(jogo, pos);
        int casa = casaEm(mx, my, brancasEmbaixo);
        if (casa < 0) return false;
        // target selected: make the move
        for (ChessRules.Lance destino : destinos) {
            if (destino.para() == casa) {
                jogarOuPromover(ui, jogo, selecionada, casa);
                return true;
            }
        }
        // own piece: select and start drag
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
        // A drag becomes real after more than 1.5 px of movement in one step; until then the
        // release counts as a tap.
        if (arrastandoDe >= 0) {
            arrastoX = mx;
            arrastoY = my;
            if (Math.abs(dx) > 1.5 || Math.abs(dy) > 1.5) arrastouDeVerdade = true;
            return true;
        }
        // A list drag cancels the pending tap once the pointer leaves 4 px of the press point.
        if (arrastandoLista) {
            if (areaPressionada != null && (Math.abs(mx - pressaoX) > 4 || Math.abs(my - pressaoY) > 4)) {
                areaPressionada = null;
            }
            rolagemAtual().dragBy((float) dy);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(AppContext ui, double mx, double my, int botao) {
        // Drag state is cleared before any move so a repaint does not draw the piece at the
        // pointer.
        if (arrastandoDe >= 0) {
            int origem = arrastandoDe;
            boolean arrastou = arrastouDeVerdade;
            arrastandoDe = -1;
            arrastouDeVerdade = false;
            // drag drop: move if dropped on a legal destination; a plain tap
            // (no drag) keeps the selection.
            if (arrastou) {
                // The drop square is matched against the destinations computed at press time.
                ChessGameView jogo = partidaCorrente(dados(ui));
                if (jogo != null) {
                    boolean brancasEmbaixo = brancasEmbaixo(jogo, jogo.tabuleiro());
                    int destino = casaEm(mx, my, brancasEmbaixo);
                    for (ChessRules.Lance possivel : destinos) {
                        if (possivel.para() == destino) {
                            jogarOuPromover(ui, jogo, origem, destino);
                            return true;
                        }
                    }
                }
            }
            return true;
        }
        // Releases that were not list presses are not handled here.
        if (!arrastandoLista) return false;
        arrastandoLista = false;
        Area alvo = areaPressionada;
        areaPressionada = null;
        // The fling runs even when the press was a tap; the area action fires only if the release
        // is still inside it.
        rolagemAtual().fling();
        if (alvo != null && inside(mx, my, alvo.x(), alvo.y(), alvo.w(), alvo.h())) {
            alvo.acao().run();
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(AppContext ui, double mx, double my, double rolaX, double rolaY) {
        // Wheel steps are 16 px in the game view and 28 px in the lists.
        rolagemAtual().wheel(rolaY, vista == Vista.PARTIDA ? 16 : 28);
        return true;
    }

    @Override
    public boolean keyPressed(AppContext ui, int tecla, int varredura, int mods) {
        // Key 256 backs out one layer at a time: settings sheet, then promotion, then the game or
        // challenge view.
        if (tecla == 256) {
            if (ajustesAbertos) { fecharAjustes(); return true; }
            if (promoDe >= 0) { limparPromocao(); return true; }
            if (vista != Vista.INICIO) {
                fecharPartida();
                vista = Vista.INICIO;
                return true;
            }
            return false;
        }
        if (tecla == 70 && vista == Vista.PARTIDA) { // F
            girado = !girado;
            return true;
        }
        // Arrow keys step review exactly like the on-screen arrows, including the finished-game
        // case with no move.
        if (vista == Vista.PARTIDA && (tecla == 263 || tecla == 262)) { // ←/→ review
            reconstruirSeVazio();
            // Live mode counts as the last position, so the left arrow shows the position before
            // the last move.
            int atual = revisaoPly < 0 ? revisaoPosicoes.size() - 1 : revisaoPly;
            irPara(atual + (tecla == 263 ? -1 : 1));
            return true;
        }
        return false;
    }

    /**
     * Home view is the default for anything not named.
     */
    private Motion.Scroll rolagemAtual() {
        return switch (vista) {
            case DESAFIAR -> rolarContatos;
            case PARTIDA -> rolarLances;
            default -> rolarInicio;
        };
    }

    /* ============================================================ ações */

    /** Board square by screen pixel (or -1 out of board). */
    private int casaEm(double mx, double my, boolean brancasEmbaixo) {
        // Worked example: with 18 px squares, a point 40 px right and 20 px down from the board
        // corner is column 2, row 1, cell 10; flipped, square 53.
        if (casaPx <= 0) return -1;
        int lado = casaPx * 8;
        if (mx < tabX || my < tabY || mx >= tabX + lado || my >= tabY + lado) return -1;
        int coluna = (int) ((mx - tabX) / casaPx);
        int linha = (int) ((my - tabY) / casaPx);
        int quadro = linha * 8 + coluna;
        return brancasEmbaixo ? quadro : 63 - quadro;
    }

    /** Registers scroll-clipped touch area. */
    private void toque(int x, int y, int w, int h, Runnable acao) {
        // Trims the area to the clip band. Example: a row at y 90, 44 px tall, under a clip top of
        // 100 registers from 100 with height 34; a row fully outside registers nothing.
        int topo = Math.max(y, recorteTopo);
        int base = Math.min(y + h, recorteBase);
        if (base <= topo) return;
        areas.add(new Area(x, topo, w, base - topo, acao));
    }

    private static void acao(AppContext ui, String acao, String valor) {
        // Every server request goes through the device client tagged with the owner's id.
        fab.celular.client.DeviceClient.sendAction(ui.ownerId(), acao, valor);
    }

    /**
     * Clears local play and per-game view state so the opened online game starts live, unflipped
     * and with its end card visible.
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

    /**
     * Opens a game by its id string, taken from the client's last snapshot; blank refs and unknown
     * ids do nothing.
     */
    public void openFromRef(String ref) {
        var estado = fab.celular.client.DeviceClient.lastSnapshot();
        if (ref == null || ref.isBlank() || estado == null || estado.xadrez() == null) return;
        for (var jogo : estado.xadrez().partidas()) {
            if (jogo.id() != null && ref.equals(jogo.id().toString())) {
                abrirPartida(jogo.id());
                return;
            }
        }
    }

    /**
     * Also discards any local game, so leaving the board abandons it.
     */
    private void fecharPartida() {
        vista = Vista.INICIO;
        partidaId = null;
        local = null;
        limparSelecao();
    }

    /** Local game: random side against the device bot. */
    private void comecarLocal() {
        // The player's color is chosen at random; when it is black, the bot opens after 900 ms.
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

    /** Online rematch (invite) or new offline game. */
    private void revanche(AppContext ui, ChessGameView jogo) {
        // Finished local games just start another local game; online ones send a rematch request
        // and return home.
        if (local != null) {
            comecarLocal();
            return;
        }
        acao(ui, "chess.rematch", jogo.id().toString());
        ui.screen().toast("Rematch offered!");
        fecharPartida();
    }

    /* ----------------------------------- piece movement */

    private boolean podeMover(ChessGameView jogo, ChessRules.Posicao pos) {
        if (revisaoPly >= 0) return false; // reviewing: does not move
        // Local moves also need the game to be running, no wrong-move undo pending and the
        // player's side to move; review blocks both kinds.
        if (local != null) {
            return local.resultado == 0 && local.desfazerMs == 0 && pos.vezDasBrancas() == local.souBrancas;
        }
        return jogo.minhaVez();
    }

    /**
     * A destination reached by any promoting move opens the choice sheet instead of moving.
     */
    private void jogarOuPromover(AppContext ui, ChessGameView jogo, int de, int para) {
        for (ChessRules.Lance possivel : destinos) {
            if (possivel.para() == para && possivel.promocao() != '\0') {
                promoDe = de;
                promoPara = para;
                folha.start();
                return;
            }
        }
        enviarLance(ui, jogo, de, para, '\0');
    }

    /**
     * Pending squares are read before being cleared, then sent with the chosen piece.
     */
    private void confirmarPromocao(AppContext ui, ChessGameView jogo, char peca) {
        int de = promoDe;
        int para = promoPara;
        limparPromocao();
        enviarLance(ui, jogo, de, para, peca);
    }

    /**
     * Also stops the sheet animation so reopening starts from the bottom.
     */
    private void limparPromocao() {
        promoDe = -1;
        promoPara = -1;
        folha.stop();
    }

    /**
     * Local moves must resolve to a legal move of the local position or nothing happens; online
     * moves go to the server, which decides.
     */
    private void enviarLance(AppContext ui, ChessGameView jogo, int de, int para, char promocao) {
        limparSelecao();
        if (local != null) {
            ChessRules.Lance lance = ChessRules.procurar(local.posicao, de, para, promocao);
            if (lance != null) local.jogar(lance);
            return;
        }
        // Payload is "gameId|from|to|piece", where the piece part is empty when nothing promotes.
        acao(ui, "chess.move", jogo.id() + "|" + de + "|" + para + "|"
                + (promocao == '\0' ? "" : String.valueOf(promocao)));
    }

    /**
     * Clears the selection, destinations and any drag in one step.
     */
    private void limparSelecao() {
        selecionada = -1;
        destinos = List.of();
        arrastandoDe = -1;
        arrastouDeVerdade = false;
    }

    /* ------------------------------------- detecção de mudança (animação) */

    /**
     * Detects a new move between rendered frames to start the animations
     * (slide + capture + check pop) and the sounds.
     */
    private void sincronizar(ChessGameView jogo, ChessRules.Posicao pos) {
        // The signature covers game, move count, state and board, so a result or board change
        // triggers a sync even without a new move.
        String assinatura = jogo.id() + ":" + jogo.lances().size() + ":" + jogo.estado() + ":" + pos.tabuleiro();
        if (assinatura.equals(assinaturaVista)) return;
        // The previous signature starting with this id marks the same game; any other game counts
        // as new and plays no animation.
        boolean mesmaPartida = assinaturaVista.startsWith(jogo.id().toString());
        assinaturaVista = assinatura;
        animDe = jogo.ultimoDe();
        animPara = jogo.ultimoPara();
        animCapturada = '.';
        // A new move needs the same game, a known earlier board, a last-move square and a board
        // that really changed.
        boolean lanceNovo = mesmaPartida && tabuleiroAnterior.length() == 64
                && animPara >= 0 && !tabuleiroAnterior.equals(pos.tabuleiro());
        if (lanceNovo) {
            // Whatever stood on the destination before the move is the captured piece.
            char antes = tabuleiroAnterior.charAt(animPara);
            if (antes != '.') animCapturada = antes;
            deslize.start();
            boolean xeque = ChessRules.emXeque(pos.tabuleiro(), pos.vezDasBrancas());
            if (xeque) popXeque.start();
            // piece sound by event
            fab.celular.client.Ringtones.xadrezLance(animCapturada != '.', xeque);
            revisaoPly = -1; // new live move returns to end
        } else {
            deslize.stop();
        }
        // game end: end sound (once)
        if (!mesmaPartida) fimSoado = jogo.acabou();
        else if (jogo.acabou() && !fimSoado) {
            // A game that ends while watched plays the end sound once; opening an already finished
            // game sets fimSoado without playing it.
            fimSoado = true;
            fab.celular.client.Ringtones.xadrezFim(jogo.meuPlacar());
        }
        // Stored for the next sync's capture check.
        tabuleiroAnterior = pos.tabuleiro();
        // Any change in the shown game drops the selection, since its destinations may no longer
        // be legal.
        limparSelecao();
    }

    /* --------------------------------------------------------- helpers */

    private static TemaTabuleiro tema() {
        // Stored index is clamped into TEMAS, so an out-of-range preference still draws a palette.
        int indice = fab.celular.client.ClientPrefs.chessBoard();
        return TEMAS[Math.max(0, Math.min(TEMAS.length - 1, indice))];
    }

    /**
     * Bottom side: local games (not challenges) with auto-flip follow the side
     * to move; otherwise the player's side. "Flip" inverts either.
     */
    private boolean brancasEmbaixo(ChessGameView jogo, ChessRules.Posicao pos) {
        // Worked example: in a local game with auto-flip and white to move, white is at the bottom
        // unless Flip is on; online and puzzle games use the player's side instead.
        if (fab.celular.client.ClientPrefs.chessAutoFlip() && local != null && local.puzzle == null) {
            return girado != pos.vezDasBrancas();
        }
        return girado != jogo.souBrancas();
    }

    /* ------------------------------------------------------ ajustes */

    private void abrirAjustes() {
        // Opening settings cancels a pending promotion, since both sheets use the same space.
        limparPromocao();
        ajustesAbertos = true;
        folhaAjustes.start();
    }

    private void fecharAjustes() {
        ajustesAbertos = false;
        folhaAjustes.stop();
    }

    /** Opens the daily mate-in-1 challenge. */
    private void comecarPuzzle() {
        // The puzzle is chosen from the current day and opened like a game with no end card.
        int dia = hoje();
        local = new JogoLocal(ChessPuzzles.doDia(dia), dia);
        partidaId = null;
        vista = Vista.PARTIDA;
        girado = false;
        revisaoPly = -1;
        entrada.start();
        lancesNaRolagem = -1;
        // Puzzles never show the end card; the hint panel reports success.
        fimEscondido = true;
        limparSelecao();
    }

    /* --------------------------------------------------------- widgets */

    private void botao(AppContext ui, int x, int y, int w, int h, String rotulo, int fundo,
                       int mx, int my, Runnable acao) {
        // A background of 0 draws a neutral button with hover; any other color is used as is and
        // dimmed slightly on hover.
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        boolean sob = inside(mx, my, x, y, w, h);
        int cor = fundo != 0 ? fundo : (sob ? v2High(th) : withAlpha(th.onSurface, 26));
        if (fundo != 0 && sob) cor = withAlpha(fundo, 220);
        pill(g, x, y, w, h, cor);
        drawCentered(g, Fonts.bold(), fit(ui, rotulo, w - 8), x, y + (h - 8) / 2, w,
                fundo != 0 ? v2OnAccent(fundo) : th.onSurface);
        toque(x, y, w, h, acao);
    }

    /**
     * Fixed 16 px pill with text in a color readable on the accent.
     */
    private void pilulaTexto(AppContext ui, int x, int y, int w, String texto, int cor) {
        pill(ui.graphics(), x, y, w, 16, withAlpha(cor, 210));
        drawCentered(ui.graphics(), Fonts.bold(), texto, x, y + 4, w, v2OnAccent(cor));
    }

    /**
     * Softer 18 px pill whose text uses the chip color itself.
     */
    private void chip(AppContext ui, int x, int y, int w, String texto, int cor) {
        pill(ui.graphics(), x, y, w, 18, withAlpha(cor, 55));
        drawCentered(ui.graphics(), Fonts.bold(), texto, x, y + 5, w, cor);
    }

    /**
     * Nothing is drawn when the list does not scroll.
     */
    private static void trilho(class_332 g, int x, int w, int topo, int base, int desloc,
                               float max, int accent, int mut) {
        if (max <= 0) return;
        int janela = base - topo;
        int trilho = janela - 16;
        // Thumb size shrinks with the scroll range. Example: a 200 px window and range 100 give
        // 184 * 200 / 300, rounded to 123 px.
        int polegar = Math.max(24, Math.round(trilho * janela / (janela + max)));
        int py = topo + 8 + Math.round((trilho - polegar) * Math.min(1f, desloc / max));
        roundedPanel(g, x + w - 7, topo + 8, 3, trilho, 1, withAlpha(mut, 30), 0);
        roundedPanel(g, x + w - 7, py, 3, polegar, 1, withAlpha(accent, 170), 0);
    }

    /* =================================================== autoteste */

    /** Abre a primeira partida em andamento do snapshot. */
    public boolean autotestAbrirPartidaAtiva() {
        // The next public methods let a test or script drive this screen without input events;
        // this one opens the first game in progress.
        var estado = fab.celular.client.DeviceClient.lastSnapshot();
        if (estado == null || estado.xadrez() == null) return false;
        for (var jogo : estado.xadrez().partidas()) {
            if (jogo.emAndamento()) {
                abrirPartida(jogo.id());
                return true;
            }
        }
        return false;
    }

    /** Joga um lance legal na partida aberta (escolhido pelo robô). */
    public boolean autotestJogarUmLance(java.util.UUID dono) {
        // Plays the bot's choice for the open online game when the snapshot says it is the user's
        // turn.
        ChessGameView jogo = partidaDoEspelho();
        if (jogo == null || !jogo.minhaVez()) return false;
        ChessRules.Lance lance = ChessBot.escolher(jogo.tabuleiro());
        if (lance == null) return false;
        limparSelecao();
        fab.celular.client.DeviceClient.sendAction(dono, "chess.move",
                jogo.id() + "|" + lance.de() + "|" + lance.para() + "|"
                        + (lance.promocao() == '\0' ? "" : String.valueOf(lance.promocao())));
        return true;
    }

    /** Desiste da partida aberta. */
    public boolean autotestDesistir(java.util.UUID dono) {
        ChessGameView jogo = partidaDoEspelho();
        if (jogo == null || !jogo.emAndamento()) return false;
        fab.celular.client.DeviceClient.sendAction(dono, "chess.resign", jogo.id().toString());
        // Restarts the entrance timer and unhides the end card so the result shows once the server
        // ends the game.
        entrada.start();
        fimEscondido = false;
        return true;
    }

    /** Abre a tela de desafio (teste visual). */
    public void autotestAbrirDesafiar() {
        // Same state change as the Challenge button on the home card.
        vista = Vista.DESAFIAR;
        rolarContatos.snap(0);
        entrada.start();
    }

    /** Começa uma partida local (sem precisar de ninguém online). */
    public void autotestJogarContraOCelular() {
        comecarLocal();
    }

    /** Abre a revisão de uma partida já encerrada, no meio da lista. */
    public boolean autotestRevisarPartida() {
        // Opens the first finished game with its end card hidden and jumps review to the middle
        // position.
        var estado = fab.celular.client.DeviceClient.lastSnapshot();
        if (estado == null || estado.xadrez() == null) return false;
        for (var jogo : estado.xadrez().partidas()) {
            if (!jogo.acabou()) continue;
            abrirPartida(jogo.id());
            fimEscondido = true;
            reconstruir(jogo);
            // Review is built first so the middle ply falls inside the replayed range.
            irPara(Math.max(0, revisaoPosicoes.size() / 2));
            return true;
        }
        return false;
    }

    public void autotestDesafioDoDia() {
        comecarPuzzle();
    }

    public void autotestVoltarAoInicio() {
        fecharPartida();
    }

    public void autotestAjustes() {
        abrirAjustes();
    }

    /** Resolve o desafio do dia jogando o mate direto. */
    public boolean autotestResolverDesafio() {
        // Plays the stored solution through the same path as a tap and reports whether it solved
        // the puzzle.
        JogoLocal jogo = local;
        if (jogo == null || jogo.puzzle == null) return false;
        ChessRules.Lance solucao = ChessPuzzles.solucao(jogo.puzzle);
        if (solucao == null) return false;
        ChessRules.Lance achado = ChessRules.procurar(jogo.posicao, solucao.de(), solucao.para(), solucao.promocao());
        if (achado == null) return false;
        limparSelecao();
        jogo.jogar(achado);
        return jogo.resultado != 0;
    }

    /** Teste visual da folha de promoção (não move nada). */
    public boolean autotestFolhaDePromocao() {
        if (vista != Vista.PARTIDA) return false;
        // Fills only the pending squares, so the sheet shows but no destinations exist for it.
        promoDe = ChessRules.casaDeTexto("b7");
        promoPara = ChessRules.casaDeTexto("b8");
        folha.start();
        return true;
    }

    /**
     * Looks the open online game up in the client's last snapshot instead of the frame's view
     * data.
     */
    private ChessGameView partidaDoEspelho() {
        var estado = fab.celular.client.DeviceClient.lastSnapshot();
        if (partidaId == null || estado == null || estado.xadrez() == null) return null;
        for (ChessGameView jogo : estado.xadrez().partidas()) {
            if (jogo.id().equals(partidaId)) return jogo;
        }
        return null;
    }
}
