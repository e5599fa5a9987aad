/*
 * Draws a notes app inside the device screen as two views, a scrollable board of note cards and an
 * editor, both built from the notes in app.snapshot(). Changes go out through DeviceClient as
 * create, edit, delete and send-to-book calls. Which view shows depends only on notaAberta: null
 * means the board, any id means the editor for that note. The editor and search fields are
 * TextField widgets added to the CelularScreen on demand while rendering and removed when the view
 * changes or the app closes. Presses only arm a card: a drag longer than 6 px cancels it, and
 * mouseReleased opens the armed note and flings whichever scroll was being dragged.
 */
package fab.celular.gui.apps;

import fab.celular.client.DeviceClient;
import fab.celular.data.chat.ChatRegras;
import fab.celular.data.notes.NoteEntry;
import fab.celular.gui.AppContext;
import fab.celular.gui.AppIcons;
import fab.celular.gui.CelularScreen;
import fab.celular.gui.DeviceLayout;
import fab.celular.gui.DeviceTheme;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;
import fab.celular.gui.widgets.BottomSheet;
import fab.celular.gui.widgets.TextField;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_638;

/**
 * Bloco de notas.
 *
 * Duas vistas num mesmo {@link AppScreen}:
 *
 * - MURAL: cabeçalho com contagem + busca, fixadas como trilho horizontal
 *   rolável, resto em lista de cartões. Barra "New note" fixa no rodapé.
 * - EDITOR: hero na cor da nota com título e carimbo, corpo, tarefas com
 *   checklist animado, lembrete e uma dock com paleta de cores,
 *   nova tarefa, lembrete e "enviar para o livro".
 *
 * Rascunho (nota nunca salva) é local: só vira nota quando algum dos campos
 * tem texto, e um rascunho apaga sem pedir confirmação.
 */
public final class NotesApp extends AppScreen {

    // Paletas das cores de nota (escuro / claro) e a lombada saturada
    // de cada uma — a faixa lateral e o acento assumem a cor da nota.
    private static final int[] PALETA_ESCURA = {
            -14275786, -11785421, -11912666, -14203590,
            -14728887, -14140843, -12964018, -11915451};
    /**
     * Card fills for the light theme. Each index lines up with PALETA_ESCURA and LOMBADAS, so one
     * color index picks a fill and a spine from the same slot. CORES takes its size from
     * PALETA_ESCURA, so all three arrays must keep the same length of 8.
     */
    private static final int[] PALETA_CLARA = {
            -1, -8735, -268088, -2494242,
            -3150353, -2431237, -1581832, -336660};
    /**
     * Spine colors ignore the theme. The board card's side stripe, tint veil, progress fill and
     * reminder chip all come from here, and so does the editor hero through lombadaEditor.
     */
    private static final int[] LOMBADAS = {
            -8616044, -1085575, -2055346, -12275076,
            -13260872, -10777105, -6587416, -2069848};

    /**
     * The four-character prefix, trailing space included, that marks a finished task inside the
     * tasks string. estaFeita matches it without regard to case, so "[X] " counts too, and
     * textoTarefa strips it.
     */
    private static final String MARCA_FEITA = "[x] ";

    /**
     * Background of both views, chosen by t.dark. The three helpers below follow the same two-way
     * choice for card surfaces, raised capsules and muted text.
     */
    private static int fundo(DeviceTheme t) {
        return t.dark ? -15789544 : -657414;
    }

    private static int superficie(DeviceTheme t) {
        return t.dark ? -15065302 : -1;
    }

    private static int superficieAlta(DeviceTheme t) {
        return t.dark ? -14407112 : -1183499;
    }

    /**
     * Muted color used for subtitles, section labels, empty-state hints, placeholder text and
     * outline glyphs.
     */
    private static int apagado(DeviceTheme t) {
        return t.dark ? -6050628 : -10787726;
    }

    // Layout.
    private static final int MARGEM = 12;
    private static final int VAO = 10;
    /**
     * Only the click test for the search strip's close button uses this constant. y + 48 + 3 gives
     * y + 51, the same top edge the drawing uses (sy - 1) once the strip sits fully open at y +
     * 52.
     */
    private static final int CABECALHO_H = 48;
    private static final int BUSCA_H = 34;
    private static final int ROTULO_FIX_H = 16;
    private static final int CARD_FIX_W = 152;
    private static final int CARD_FIX_H = 92;
    private static final int BARRA_NOVA_H = 42;
    /**
     * Height of the editor hero. The title field, the edit stamp, the note body panel and
     * topoTarefas are all measured down from it.
     */
    private static final int TOPO_EDITOR_H = 104;
    private static final int RODAPE_EDITOR_H = 96;
    private static final int PILULA_H = 32;
    private static final int LINHA_TAREFA_H = 22;
    private static final int TITULO_H = 26;
    /**
     * CORPO_H and TITULO_H are only used to place the task list. topoTarefas adds 104 + 10 + 62 +
     * 16 + 26, so tasks start 218 px below the editor top, clear of the 78 px body panel and the
     * TASKS label.
     */
    private static final int CORPO_H = 62;

    // --- Estado ---
    private UUID notaAberta = null;
    /**
     * True while the open note has never been saved. Its id is a fresh random UUID, so delete
     * drops it without confirmation, the Book pill is disabled, and enviarEditor creates a note
     * instead of editing one.
     */
    private boolean ehRascunho = false;
    /**
     * Color index picked in the editor. -1 means no stored color, and indiceCorEditor then derives
     * one from the note id's hash, so a note keeps the same color until one is chosen.
     */
    private int corAtual = -1;
    private boolean fixadaAtual;
    /**
     * Snapshot entry the editor fields were filled from. enviarEditor compares against it, and
     * while it stays null an existing note sends nothing.
     */
    private NoteEntry original;
    /**
     * Owner id captured when the fields are built. onClose has no AppContext, so this is what lets
     * it still send the open edit.
     */
    private UUID donoDoEditor;
    private boolean buscaAberta = false;
    /**
     * When true the dock shows the color swatches in place of the four pills, and the next editor
     * click is spent closing it.
     */
    private boolean gavetaCores = false;

    // Rolagem.
    private final Motion.Scroll coluna = new Motion.Scroll();
    /**
     * Horizontal offset of the pinned rail. coluna holds the vertical offset of the unpinned card
     * column; each has its own max and its own fling.
     */
    private final Motion.Scroll trilho = new Motion.Scroll();

    // Animações.
    private final Motion.Timer entradaEditor = new Motion.Timer();
    /**
     * Starts when the palette opens. Its 280 ms eased value grows the swatches one after another.
     */
    private final Motion.Timer gavetaT = new Motion.Timer();
    /**
     * Goes from 0 to 1 as the search strip opens. topoConteudo also reads it, so the content below
     * slides down with the strip.
     */
    private final Motion.Value buscaV = new Motion.Value(0f, 220, Motion.OUT_CUBIC);
    private final Motion.Timer popTarefa = new Motion.Timer();
    /**
     * Index of the last toggled task. Its pop and strike animations play only on this row; -1
     * means no row, and prepararEditor resets it for each opened note.
     */
    private int popTarefaIdx = -1;
    /**
     * Press depth from 0 to 1. A press snaps it to 1; a release or a drag past 6 px eases it back
     * to 0, shrinking the pressed card by up to 2 or 3 percent meanwhile.
     */
    private final Motion.Value afundar = new Motion.Value(0f, 130, Motion.OUT_CUBIC);
    /**
     * Fade of the card hover veil. It is snapped to 0 and retargeted to 1 whenever notaSobMouse
     * changes to another card.
     */
    private final Motion.Value realceV = new Motion.Value(0f, 120, Motion.OUT_CUBIC);
    private UUID notaSobMouse = null;
    /**
     * The card the afundar scale applies to. render clears it once afundar has settled at 0, so
     * only one pressed card shrinks at a time.
     */
    private UUID notaAfundada = null;
    private UUID notaArmada = null;   // toque vira clique no solto, se o dedo não arrastou
    /**
     * Like notaAfundada, but for the New note bar, which is not a note and has no id.
     */
    private boolean afundouNova;
    private boolean arrastandoColuna;
    private boolean arrastandoTrilho;
    /**
     * Drag distance summed since the press. Once its absolute value passes 6 px the armed tap is
     * cancelled; arrastoX does the same for the rail.
     */
    private double arrastoY;
    private double arrastoX;
    /**
     * Vertical shift of the editor this frame during its entry animation. ancorarCampo adds it so
     * the real field widgets move with the painted panels.
     */
    private int deslocEditor;

    // Campos do editor — reaproveitados; posição reaplicada todo frame.
    private TextField campoTitulo;
    private TextField campoCorpo;
    private TextField campoTarefa;
    private TextField campoLembrete;
    private TextField campoBusca;

    public NotesApp() {
        super("Notes", 5);
    }

    @Override
    public void onOpen(AppContext app) {
        // Os campos do editor só são montados ao abrir uma nota (montarCamposEditor).
    }

    /**
     * Returns "" for a field not built yet, so enviarEditor still works after montarCamposEditor
     * has bailed out.
     */
    private static String valorDe(TextField campo) {
        return campo == null ? "" : campo.method_1882();
    }

    @Override
    public void onClose() {
        // Envia a edição em aberto antes de soltar os campos.
        if (notaAberta != null && campoTitulo != null && donoDoEditor != null) {
            // Sending only happens when the editor fields exist. Any throwable is swallowed so the
            // fields below are still released and the state reset.
            try {
                enviarEditor(donoDoEditor);
            } catch (Throwable ignorada) {
                // Falha no envio não impede o fechamento.
            }
        }
        soltarTodosCampos();
        // After the fields are released, the view and search state are reset and both scrolls snap
        // to 0, so reopening the app starts on a board at the top.
        notaAberta = null;
        ehRascunho = false;
        buscaAberta = false;
        buscaV.snap(0f);
        coluna.snap(0f);
        trilho.snap(0f);
    }

    private void soltarTodosCampos() {
        soltarCamposEditor();
        soltarCampoBusca();
    }

    // ===================== render =====================

    @Override
    public void render(AppContext app, int px, int py, float dt) {
        var g = app.graphics();
        DeviceLayout l = app.layout();
        int x = l.screenX;
        // The content box starts 22 px below the device screen top and ends at the navigation bar.
        // mouseClicked and mouseScrolled recompute the same box, so all three must change
        // together.
        int y = l.screenY + 22;
        int w = l.screenW;
        int h = l.navBarY - y;

        // Once the press-down has settled back at 0, forget which card or bar was pressed, so
        // later frames draw it unscaled.
        if (afundar.target() == 0f && !afundar.animating()) {
            notaAfundada = null;
            afundouNova = false;
        }

        g.method_25294(x, y, x + w, y + h, fundo(app.theme()));

        switch (vistaAtual()) {
            case LISTA -> {
                // O mural nunca deixa os campos do editor montados: eles prendem foco de teclado.
                if (campoTitulo != null) {
                    soltarCamposEditor();
                }
                desenharMural(app, x, y, w, h, px, py);
            }
            case EDITOR -> {
                // Called every editor frame. montarCamposEditor returns at once when the fields
                // already exist, so they are only built on the first frame after a note opens.
                montarCamposEditor(app);
                desenharEditor(app, x, y, w, h, px, py);
            }
        }
    }

    private enum Vista { LISTA, EDITOR }

    /**
     * The view is derived and never stored: closing a note is done by setting notaAberta to null.
     */
    private Vista vistaAtual() {
        return notaAberta == null ? Vista.LISTA : Vista.EDITOR;
    }

    /** Notas do snapshot filtradas pelo termo de busca, na ordem recebida. */
    private List<NoteEntry> notasFiltradas(AppContext app) {
        // With an empty term the snapshot's own list is returned and no new list is built.
        // Otherwise title, body and tasks are matched in lower case, so "milk" finds a note whose
        // tasks read "Milk; eggs".
        String termo = termoBusca();
        List<NoteEntry> todas = app.snapshot().notes().notes();
        if (termo.isEmpty()) {
            return todas;
        }
        List<NoteEntry> saida = new ArrayList<>();
        for (NoteEntry n : todas) {
            if (casaBusca(n, termo)) {
                saida.add(n);
            }
        }
        return saida;
    }

    /**
     * Keeps the input order. Called with true for the pinned rail and false for the card column,
     * so between them the two results hold every input note once.
     */
    private static List<NoteEntry> separar(List<NoteEntry> lista, boolean fixadas) {
        List<NoteEntry> saida = new ArrayList<>();
        for (NoteEntry n : lista) {
            if (n.pinned() == fixadas) {
                saida.add(n);
            }
        }
        return saida;
    }

    /**
     * Empty whenever the strip is closed or its field is not built yet, so leftover text never
     * filters the board. Trimming also makes a spaces-only term count as empty.
     */
    private String termoBusca() {
        return buscaAberta && campoBusca != null
                ? campoBusca.method_1882().toLowerCase(Locale.ROOT).trim() : "";
    }

    // ---------- MURAL ----------

    private int topoConteudo(int y) {
        // Top of the content under the header: 52 px with search closed, growing to 94 px when
        // buscaV reaches 1. Halfway through the animation it is 52 + 21 = 73.
        return y + 52 + Math.round(buscaV.get() * 42f);
    }

    /**
     * Paints, in order, the header, the optional search strip, the pinned rail, the scrolling card
     * column and the New note bar. toqueNoMural repeats this geometry for hit testing, so offsets
     * here and there must match.
     */
    private void desenharMural(AppContext app, int x, int y, int w, int h, int px, int py) {
        var g = app.graphics();
        DeviceTheme t = app.theme();
        int accent = corDeDestaque(t);

        // Cabeçalho.
        tituloGrande(app, "Notes", x + MARGEM + 4, y + 10, 1.6f, t.onSurface);
        int total = app.snapshot().notes().notes().size();
        int fixadas = 0;
        for (NoteEntry n : app.snapshot().notes().notes()) {
            if (n.pinned()) {
                fixadas++;
            }
        }
        // The header counts come from the whole snapshot, but while a term is typed the subtitle
        // switches to the filtered count, e.g. "3 results" or "1 result".
        String sub = buscaAberta && !termoBusca().isEmpty()
                ? notasFiltradas(app).size() + " result" + (notasFiltradas(app).size() == 1 ? "" : "s")
                : total + (total == 1 ? " note" : " notes")
                + (fixadas > 0 ? " · " + fixadas + " pinned" : "");
        draw(app, fit(app, sub, w - 80), x + MARGEM + 4, y + 32, apagado(t));
        int[] sb = areaLupa(x, y, w);
        int chip = t.dark ? withAlpha(t.onSurface, 22) : -1775119;
        // The hover box grows 4 px on each side of the 28 px button, matching the click area in
        // toqueNoMural.
        boolean sobLupa = inside(px, py, sb[0] - 4, sb[1] - 4, sb[2] + 8, sb[3] + 8);
        int fundoLupa = buscaAberta ? accent
                : (sobLupa ? (t.dark ? withAlpha(t.onSurface, 40) : -2564118) : chip);
        roundedPanel(g, sb[0], sb[1], sb[2], sb[3], sb[3] / 2, fundoLupa, 0);
        glifoLupa(g, sb[0] + 14, sb[1] + 14, buscaAberta ? t.onPrimary : t.onSurface);

        // Faixa de busca (desliza para baixo do cabeçalho, fade in).
        buscaV.set(buscaAberta ? 1f : 0f);
        float sv = buscaV.get();
        // Below 0.01 the strip counts as gone and its field is released. That also ends keyboard
        // input to it while the strip fades out.
        if (sv > 0.01f) {
            // The strip slides 12 px as it fades in: at sv 0.5 it sits at y + 46, and it reaches y
            // + 52 when fully shown.
            int sy = y + 52 - Math.round((1f - sv) * 12f);
            Motion.withAlpha(g, sv, () -> {
                roundedPanel(g, x + MARGEM, sy, w - 2 * MARGEM, BUSCA_H, BUSCA_H / 2,
                        superficieAlta(t), 0);
                glifoLupa(g, x + MARGEM + 16, sy + BUSCA_H / 2, apagado(t));
                boolean sobX = inside(px, py, x + w - MARGEM - 34, sy - 1, 36, 36);
                fillCircle(g, x + w - MARGEM - 16, sy + BUSCA_H / 2, 11,
                        sobX ? withAlpha(apagado(t), 60) : withAlpha(apagado(t), 26));
                glifoX(g, x + w - MARGEM - 16, sy + BUSCA_H / 2, apagado(t));
            });
            if (buscaAberta) {
                // The search field is built on the first frame the strip is open and afterwards
                // only moved. Its width is fixed at creation, leaving room for the glyph on the
                // left and the close button on the right.
                montarCampoBusca(app, x + MARGEM + 30, sy + (BUSCA_H - 12) / 2, w - 2 * MARGEM - 58, 12);
                // The placeholder is painted by hand whenever the trimmed term is empty, so a
                // field holding only spaces still shows it.
                if (termoBusca().isEmpty()) {
                    draw(app, "Search titles, text or tasks", x + MARGEM + 30,
                            sy + 12, withAlpha(apagado(t), 130));
                }
            }
        } else if (campoBusca != null) {
            soltarCampoBusca();
        }

        // Conteúdo.
        List<NoteEntry> lista = notasFiltradas(app);
        // Computed before the empty check so the empty state can still draw the New note bar.
        int[] nb = areaBarraNova(x, y, w, h);
        if (lista.isEmpty()) {
            // The empty-state icon sits either 16 px below the content top or at 24% of the
            // height, whichever is lower. With search closed and h = 300 that is max(68, 72) = 72
            // px down.
            int anchor = y + Math.max(topoConteudo(y) - y + 16, h * 24 / 100);
            fillCircle(g, x + w / 2, anchor + 24, 34, withAlpha(accent, 34));
            AppIcons.blit(g, "Notes", x + (w - 48) / 2, anchor, 48);
            textoEscaladoNoCentro(g, Fonts.bold(),
                    termoBusca().isEmpty() ? "No notes" : "No results",
                    x + w / 2, anchor + 62, 1.2f, t.onSurface);
            drawCentered(app, termoBusca().isEmpty() ? "Write down your first idea" : "Try a different search",
                    x, anchor + 82, w, apagado(t));
            desenharBarraNova(app, nb, accent, px, py);
            return;
        }

        List<NoteEntry> noTopo = separar(lista, true);
        List<NoteEntry> demais = separar(lista, false);
        int ct = topoConteudo(y);

        if (!noTopo.isEmpty()) {
            desenharTrilhoFixadas(app, x, ct, w, noTopo, px, py);
            // The rail block takes 122 px: a 16 px label, 92 px cards and 14 px of space.
            // toqueNoMural adds the same 122 before testing the column.
            ct += 122;
        }

        // Coluna de cartões, rolável.
        int listBottom = nb[1] - 8;
        if (!demais.isEmpty()) {
            // The heading reads ALL when nothing is pinned and MOST RECENT under a rail. The count
            // on the right covers only the unpinned cards.
            drawScaled(g, Fonts.bold(), noTopo.isEmpty() ? "ALL" : "MOST RECENT",
                    x + MARGEM + 2, ct, 0.85f, apagado(t));
            drawScaledRight(g, app.font(), demais.size() + (demais.size() == 1 ? " note" : " notes"),
                    x + w - MARGEM, ct, 0.85f, withAlpha(apagado(t), 150));
        }
        int cardsTop = ct + ROTULO_FIX_H;
        int desloc = coluna.getInt();
        // Cards are clipped from 4 px above cardsTop down to listBottom, then drawn shifted up by
        // the scroll offset.
        scissorLogical(app, x, cardsTop - 4, x + w, listBottom);
        g.method_51448().method_22903();
        g.method_51448().method_46416(0f, -desloc, 0f);
        int cy = cardsTop;
        for (NoteEntry n : demais) {
            int ch = alturaCartao(app, n, w - 2 * MARGEM);
            // The mouse y is shifted down by the same offset, so each card's hover test works in
            // unscrolled card coordinates.
            desenharCartao(app, n, x + MARGEM, cy, w - 2 * MARGEM, ch, px, py + desloc);
            cy += ch + VAO;
        }
        g.method_51448().method_22909();
        semRecorte(app);
        // Max scroll is content height minus visible height. For example, 400 px of cards (the
        // trailing gap included) in a 250 px view gives 150, and content shorter than the view
        // gives 0.
        coluna.setMax(Math.max(0, cy - cardsTop - (listBottom - cardsTop)));

        desenharBarraNova(app, nb, accent, px, py);
    }

    /**
     * Buttons and bars are returned as {x, y, width, height}. Painting and clicks call the same
     * helper so both agree on the boxes.
     */
    private static int[] areaLupa(int x, int y, int w) {
        return new int[]{x + w - MARGEM - 32, y + 10, 28, 28};
    }

    /**
     * The bar sits 10 px above the content bottom and spans the width inside the margins.
     */
    private static int[] areaBarraNova(int x, int y, int w, int h) {
        return new int[]{x + MARGEM, y + h - BARRA_NOVA_H - 10, w - 2 * MARGEM, BARRA_NOVA_H};
    }

    private void desenharBarraNova(AppContext app, int[] b, int accent, int px, int py) {
        var g = app.graphics();
        app.theme();
        boolean hov = inside(px, py, b[0], b[1], b[2], b[3]);
        g.method_51448().method_22903();
        // Scales down by up to 3% around its center, and only when the bar itself was the pressed
        // target.
        if (afundouNova) {
            Motion.scaleAround(g, b[0] + b[2] / 2f, b[1] + b[3] / 2f, 1f - 0.03f * afundar.get());
        }
        // A soft pill in the accent color, 10 px narrower on each side and 3 px lower, sits under
        // the bar.
        veuPilula(g, b[0] + 10, b[1] + 3, b[2] - 20, b[3], withAlpha(accent, 34));
        pill(g, b[0], b[1], b[2], b[3], hov ? withAlpha(accent, 230) : accent);
        int cx = b[0] + b[2] / 2;
        int cy = b[1] + b[3] / 2;
        int on = v2OnAccent(accent);
        int tw = Fonts.bold().method_1727("New note");
        // The plus glyph sits 12 px left of the centered label, and the label is nudged 2 px right
        // to balance it.
        glifoMais(g, cx - tw / 2 - 12, cy, on);
        draw(g, Fonts.bold(), "New note", cx - tw / 2 + 2, cy - 4, on);
        g.method_51448().method_22909();
    }

    /**
     * Card i sits at a 160 px pitch (152 wide plus 8 gap), minus the rail offset. For example i =
     * 2 with off 50 gives x + 12 + 320 - 50 = x + 282.
     */
    private static int fixCardX(int x, int i, int off) {
        return x + MARGEM + i * (CARD_FIX_W + 8) - off;
    }

    private void desenharTrilhoFixadas(AppContext app, int x, int top, int w, List<NoteEntry> noTopo,
                                       int px, int py) {
        var g = app.graphics();
        DeviceTheme t = app.theme();
        glifoTachinha(g, x + MARGEM + 1, top - 2, corDeDestaque(t));
        drawScaled(g, Fonts.bold(), "PINNED", x + MARGEM + 16, top, 0.85f, apagado(t));

        // Total rail width has no trailing gap. Three cards give 3 × 160 - 8 = 472, so with w =
        // 240 the rail scrolls up to 472 - 216 = 256 px.
        int total = noTopo.size() * (CARD_FIX_W + 8) - 8;
        trilho.setMax(Math.max(0, total - (w - 2 * MARGEM)));
        int off = trilho.getInt();
        int cy = top + ROTULO_FIX_H;
        // The clip spans 2 px around the card row; cards entirely outside the screen are skipped
        // before any drawing.
        scissorLogical(app, x, cy - 2, x + w, cy + CARD_FIX_H + 2);
        for (int i = 0; i < noTopo.size(); i++) {
            NoteEntry n = noTopo.get(i);
            int cx = fixCardX(x, i, off);
            if (cx > x + w || cx + CARD_FIX_W < x) {
                continue;
            }
            int color = corDoCartao(t, n);
            int fg = v2OnAccent(color);
            g.method_51448().method_22903();
            if (n.id().equals(notaAfundada)) {
                Motion.scaleAround(g, cx + CARD_FIX_W / 2f, cy + CARD_FIX_H / 2f, 1f - 0.03f * afundar.get());
            }
            sombraCartao(g, t, cx, cy, CARD_FIX_W, CARD_FIX_H, 16);
            roundedPanel(g, cx, cy, CARD_FIX_W, CARD_FIX_H, 16, color, 0);
            // The rail only moves sideways, so hover compares the raw pointer against the card's
            // on-screen x.
            if (inside(px, py, cx, cy, CARD_FIX_W, CARD_FIX_H)) {
                veuArredondado(g, cx, cy, CARD_FIX_W, CARD_FIX_H, 16, withAlpha(fg, 16));
            }
            glifoTachinha(g, cx + CARD_FIX_W - 18, cy + 8, withAlpha(fg, 190));
            // The title is fitted 34 px short of the card width so it stays clear of the pin glyph
            // in the top right corner.
            String cabecalho = blank(n.title(), "Untitled");
            draw(g, Fonts.bold(), fit(Fonts.bold(), cabecalho, CARD_FIX_W - 34),
                    cx + 12, cy + 12, fg);
            int ty = cy + 28;
            // Up to three wrapped body lines at an 11 px pitch fit between the title and the
            // progress bar.
            for (String linha : quebrarTexto(app, blank(n.body(), ""), CARD_FIX_W - 24, 3)) {
                draw(app, linha, cx + 12, ty, withAlpha(fg, 170));
                ty += 11;
            }
            List<String> itens = lerTarefas(n.tasks());
            if (!itens.isEmpty()) {
                barraProgresso(g, cx + 12, cy + CARD_FIX_H - 14, CARD_FIX_W - 24,
                        contarFeitas(itens), itens.size(), withAlpha(fg, 60), fg);
            }
            g.method_51448().method_22909();
        }
        semRecorte(app);
    }

    private static void barraProgresso(class_332 g, int x, int y, int w,
                                       int done, int total, int trackColor, int fillColor) {
        pill(g, x, y, w, 4, trackColor);
        // The fill is at least 4 px wide so one done task out of many stays visible. 1 of 40 in a
        // 100 px bar gives max(4, 2) = 4. With done at 0 no fill is drawn, and a total of 0 gives
        // width 0.
        int fw = total <= 0 ? 0 : Math.max(4, w * done / total);
        if (done > 0) {
            pill(g, x, y, fw, 4, fillColor);
        }
    }

    /**
     * Vertical steps mirror alturaCartao: 25 px to the first body line, 11 per body line, 16 for
     * the task row and 22 for the reminder chip. The two must change together or text spills out
     * of the card.
     */
    private void desenharCartao(AppContext app, NoteEntry nota, int cx, int cy, int cw, int ch,
                                int px, int py) {
        var g = app.graphics();
        DeviceTheme t = app.theme();
        int spine = corLombada(nota);

        g.method_51448().method_22903();
        if (nota.id().equals(notaAfundada)) {
            Motion.scaleAround(g, cx + cw / 2f, cy + ch / 2f, 1f - 0.02f * afundar.get());
        }
        sombraCartao(g, t, cx, cy, cw, ch, 16);
        roundedPanel(g, cx, cy, cw, ch, 16, superficie(t), 0);
        // Véu da cor da nota sobre a superfície.
        veuArredondado(g, cx, cy, cw, ch, 16, withAlpha(spine, t.dark ? 26 : 14));
        // Faixa-cor à esquerda assume a cor da nota.
        roundedPanel(g, cx, cy + 8, 5, ch - 16, 2, spine, 0);
        // Realce suave de hover.
        boolean hov = inside(px, py, cx, cy, cw, ch);
        // The hover fade restarts only when notaSobMouse changes to another card's id.
        if (hov) {
            if (!nota.id().equals(notaSobMouse)) {
                notaSobMouse = nota.id();
                realceV.snap(0f);
                realceV.set(1f);
            }
            veuArredondado(g, cx, cy, cw, ch, 16, withAlpha(t.onSurface,
                    Math.round(16f * realceV.get())));
        }

        int tx = cx + 18;
        int textW = cw - 30;
        draw(g, Fonts.bold(), fit(Fonts.bold(), blank(nota.title(), "Untitled"), textW),
                tx, cy + 11, t.onSurface);
        int iy = cy + 25;
        String corpo = nota.body();
        if (temTexto(corpo)) {
            for (String linha : quebrarTexto(app, corpo, textW, 2)) {
                draw(app, linha, tx, iy, apagado(t));
                iy += 11;
            }
        }
        List<String> itens = lerTarefas(nota.tasks());
        if (!itens.isEmpty()) {
            int feitas = contarFeitas(itens);
            String label = feitas + " of " + itens.size() + (itens.size() == 1 ? " task" : " tasks");
            int largRotulo = app.font().method_1727(label);
            // The bar shrinks by the label width plus 10 px so the "n of m tasks" text fits on its
            // right. When every task is done, the fill switches to the same done color used for
            // checked boxes in the editor.
            barraProgresso(g, tx, iy + 5, textW - largRotulo - 10, feitas, itens.size(),
                    superficieAlta(t), feitas == itens.size() ? -13315175 : spine);
            drawScaledRight(g, app.font(), label, cx + cw - 12, iy + 1, 0.85f, apagado(t));
            iy += 16;
        }
        String lembrete = nota.reminder();
        if (temTexto(lembrete)) {
            // Reminder text is fitted 34 px short of the text width, leaving room for the bell
            // glyph and padding. The chip itself is capped at the text width.
            String rTxt = fit(app, lembrete, textW - 34);
            int wid = app.font().method_1727(rTxt);
            int cwid = Math.min(wid + 28, textW);
            pill(g, tx, iy + 2, cwid, 18, withAlpha(spine, 46));
            glifoSino(g, tx + 10, iy + 11, spine);
            draw(app, rTxt, tx + 20, iy + 7, t.onSurface);
        }
        g.method_51448().method_22909();
    }

    /**
     * False for null and for whitespace-only text, so such bodies and reminders add no height and
     * draw nothing.
     */
    private static boolean temTexto(String s) {
        return s != null && !s.isBlank();
    }

    /** Altura de um cartão conforme o conteúdo que ele mostra. */
    private int alturaCartao(AppContext app, NoteEntry nota, int cw) {
        int ch = 36;
        String corpo = nota.body();
        if (temTexto(corpo)) {
            ch += quebrarTexto(app, corpo, cw - 30, 2).size() * 11;
        }
        if (!lerTarefas(nota.tasks()).isEmpty()) {
            ch += 16;
        }
        if (temTexto(nota.reminder())) {
            ch += 22;
        }
        return Math.max(46, ch);
    }

    // ---------- cores de nota ----------

    private static final int CORES = PALETA_ESCURA.length;

    /**
     * floorMod keeps the index in 0 to 7 even for negative input: -3 maps to 5 and 10 maps to 2.
     */
    private static int naFaixa(int bruto) {
        return Math.floorMod(bruto, CORES);
    }

    /**
     * hashCode may be negative; naFaixa folds it into range. Being stable per id, it gives a note
     * without a stored color the same color on every frame and in both views.
     */
    private static int corPorHash(UUID id) {
        return naFaixa(id.hashCode());
    }

    private static int[] paleta(DeviceTheme t) {
        return t.dark ? PALETA_ESCURA : PALETA_CLARA;
    }

    /**
     * A negative stored color means none was chosen, so the hash color is used. Stored values of 8
     * or more wrap around instead of failing.
     */
    private static int indiceCor(NoteEntry nota) {
        return nota.color() < 0 ? corPorHash(nota.id()) : naFaixa(nota.color());
    }

    private static int corDoCartao(DeviceTheme t, NoteEntry nota) {
        return paleta(t)[indiceCor(nota)];
    }

    private static int corLombada(NoteEntry nota) {
        return LOMBADAS[indiceCor(nota)];
    }

    // ---------- glifos e formas avulsos do app ----------

    private static void veuArredondado(class_332 g, int x, int y, int w, int h, int r, int color) {
        // Draws a rounded rectangle row by row: the middle band in one fill, then r one-pixel rows
        // at the top and r at the bottom, each inset to follow a circle.
        if (w <= 0 || h <= 0) {
            return;
        }
        // The radius is clamped to half the smaller side so the top and bottom rows never cross.
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        g.method_25294(x, y + r, x + w, y + h - r, color);
        for (int i = 0; i < r; i++) {
            // For r = 4, row 0 is inset round(4 - √(16 - 9)) = round(1.35) = 1 px, and row 3 is
            // inset 4 - √16 = 0.
            int inset = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            g.method_25294(x + inset, y + i, x + w - inset, y + i + 1, color);
            g.method_25294(x + inset, y + h - i - 1, x + w - inset, y + h - i, color);
        }
    }

    /** Sombra inferior do cartão — só no claro; no escuro o fill escuro já separa. */
    private static void sombraCartao(class_332 g, DeviceTheme t, int x, int y, int w, int h, int r) {
        if (t.dark) {
            return;
        }
        // Two one-pixel lines under the card. The second is 6 px narrower on each side, so the
        // edge fades out toward the corners.
        g.method_25294(x + r - 2, y + h, x + w - r + 2, y + h + 1, 0x14000000);
        g.method_25294(x + r + 4, y + h + 1, x + w - r - 4, y + h + 2, 0x09000000);
    }

    private static void veuPilula(class_332 g, int x, int y, int w, int h, int color) {
        veuArredondado(g, x, y, w, h, h / 2, color);
    }

    private static void glifoX(class_332 g, int cx, int cy, int color) {
        // Each of the 8 rows places one 2×2 block on each diagonal, forming an X about 8 px
        // across, centered on (cx, cy).
        for (int i = 0; i < 8; i++) {
            int linha = cy - 4 + i;
            g.method_25294(cx - 4 + i, linha, cx - 2 + i, linha + 2, color);
            g.method_25294(cx + 2 - i, linha, cx + 4 - i, linha + 2, color);
        }
    }

    private static void glifoLupa(class_332 g, int cx, int cy, int color) {
        // A ring of radius 5 offset one pixel up-left, plus four stepped 2×2 blocks running
        // down-right as the handle.
        ring(g, cx - 1, cy - 1, 5, 2, color);
        for (int i = 0; i < 4; i++) {
            g.method_25294(cx + 3 + i, cy + 3 + i, cx + 5 + i, cy + 5 + i, color);
        }
    }

    // ---------- EDITOR ----------

    private void desenharEditor(AppContext app, int x, int y, int w, int h, int px, int py) {
        // A frente entra de baixo com fade (~0.2s).
        float e = entradaEditor.t(200, Motion.OUT_CUBIC);
        // e goes from 0 to 1 over 200 ms after entradaEditor.start(). At e = 0.5 the editor is
        // drawn 10 px low, and deslocEditor keeps that value for ancorarCampo.
        deslocEditor = Math.round((1f - e) * 20f);
        var g = app.graphics();
        g.method_51448().method_22903();
        g.method_51448().method_46416(0f, deslocEditor, 0f);
        // The whole editor is drawn at alpha e, so it fades in while it rises.
        Motion.withAlpha(g, e, () -> desenharMioloEditor(app, x, y, w, h, px, py));
        g.method_51448().method_22909();
    }

    /**
     * Paints from top to bottom: hero, buttons, title, body, tasks, typing capsules and dock.
     * toqueNoEditor shares the area helpers and topoTarefas with it, but repeats the palette slot
     * arithmetic itself.
     */
    private void desenharMioloEditor(AppContext app, int x, int y, int w, int h, int px, int py) {
        var g = app.graphics();
        DeviceTheme t = app.theme();
        int accent = corDeDestaque(t);
        // The hero uses the saturated spine color rather than the theme palette, and heroFg is
        // derived from it for every hero glyph and text.
        int heroColor = lombadaEditor();
        int heroFg = v2OnAccent(heroColor);

        // Hero na cor da nota.
        roundedPanel(g, x, y, w, TOPO_EDITOR_H, 22, heroColor, 0);
        // A vertical gradient over the bottom 26 px of the hero shades its lower edge.
        g.method_25296(x, y + TOPO_EDITOR_H - 26, x + w, y + TOPO_EDITOR_H, 0, 0x33000000);

        int[] back = areaVoltar(x, y);
        boolean sobBack = sobreBotao(px, py, back);
        roundedPanel(g, back[0], back[1], back[2], back[3], back[3] / 2,
                withAlpha(heroFg, sobBack ? 56 : 26), 0);
        glifoSeta(g, back[0] + 15, back[1] + 14, heroFg);

        // The pin button reflects fixadaAtual, the unsaved local value, not the snapshot's pinned
        // flag.
        boolean isPinned = fixadaAtual;
        int[] pin = areaFixar(x, y, w);
        boolean sobPin = sobreBotao(px, py, pin);
        roundedPanel(g, pin[0], pin[1], pin[2], pin[3], pin[3] / 2,
                isPinned ? withAlpha(heroFg, 200) : withAlpha(heroFg, sobPin ? 56 : 26), 0);
        glifoTachinha(g, pin[0] + 9, pin[1] + 7, isPinned ? heroColor : heroFg);

        int[] del = areaLixeira(x, y, w);
        boolean sobDel = sobreBotao(px, py, del);
        roundedPanel(g, del[0], del[1], del[2], del[3], del[3] / 2,
                withAlpha(-42401, sobDel ? 120 : 60), 0);
        glifoLixeira(g, del[0] + 14, del[1] + 14, 0xFFFFD7D8);

        // Campo de título + carimbo de última edição.
        int fieldX = x + 18;
        int fieldW = w - 36;
        int titleY = y + TOPO_EDITOR_H - 46;
        if (campoTitulo != null) {
            campoTitulo.transparentBg = true;
            campoTitulo.method_1868(heroFg);
        }
        ancorarCampo(campoTitulo, fieldX, titleY, fieldW, 26);
        // The note is looked up in the snapshot each frame for its edit time. A note missing from
        // the snapshot falls back to 0, which carimboRelativo shows as "just now".
        Optional<NoteEntry> notaAtual = app.snapshot().notes().notes().stream()
                .filter(n -> n.id().equals(notaAberta)).findFirst();
        String carimboTxt = ehRascunho ? "New draft"
                : "Edited " + carimboRelativo(app, notaAtual.map(NoteEntry::editadoEm).orElse(0L));
        // The task count comes from listaTarefas, so text still sitting in the task field is not
        // counted until it is closed into the list.
        List<String> tasks = lerTarefas(listaTarefas);
        int feitas = contarFeitas(tasks);
        String resumo = tasks.isEmpty() ? carimboTxt
                : carimboTxt + " · " + feitas + "/" + tasks.size() + " tasks";
        drawScaled(g, app.font(), resumo, fieldX, y + TOPO_EDITOR_H - 16, 0.85f, withAlpha(heroFg, 200));

        int bodyTop = y + TOPO_EDITOR_H + 10;
        int bodyBottom = y + h - RODAPE_EDITOR_H - 6;

        // Corpo da nota.
        roundedPanel(g, x + MARGEM, bodyTop, w - 2 * MARGEM, 78, 16, superficie(t), 0);
        if (campoCorpo != null) {
            campoCorpo.transparentBg = true;
            campoCorpo.method_1868(t.onSurface);
        }
        ancorarCampo(campoCorpo, x + MARGEM + 12, bodyTop + 10, w - 2 * MARGEM - 24, 62);

        // Tarefas.
        int topoTarefas = topoTarefas(y);
        drawScaled(g, Fonts.bold(), "TASKS", x + MARGEM + 2, topoTarefas - 16, 0.85f, apagado(t));
        if (!tasks.isEmpty()) {
            barraProgresso(g, x + MARGEM + 60, topoTarefas - 14, w - 2 * MARGEM - 110,
                    feitas, tasks.size(), superficieAlta(t), feitas == tasks.size() ? -13315175 : accent);
            drawScaledRight(g, app.font(), feitas + "/" + tasks.size(), x + w - MARGEM,
                    topoTarefas - 17, 0.85f, apagado(t));
        }
        // Rows are capped by linhasTarefaCabem, which never returns less than 1. Tasks past the
        // cap are summarized as "+N more" below the last row.
        int visiveis = Math.min(tasks.size(), linhasTarefaCabem(y, h));
        if (tasks.isEmpty()) {
            drawScaled(g, app.font(), "Nothing to do yet — type below and tap Task.",
                    x + MARGEM + 2, topoTarefas + 2, 0.85f, withAlpha(apagado(t), 170));
        }
        for (int i = 0; i < visiveis; i++) {
            String linha = tasks.get(i);
            boolean done = estaFeita(linha);
            int ry = topoTarefas + i * LINHA_TAREFA_H;
            boolean hov = inside(px, py, x + MARGEM, ry, w - 2 * MARGEM, LINHA_TAREFA_H);
            if (hov) {
                roundedPanel(g, x + MARGEM, ry, w - 2 * MARGEM, LINHA_TAREFA_H - 2, 10, superficieAlta(t), 0);
            }
            // Only the last toggled row pops, and only for 260 ms. The scale starts at 1.35 and
            // eases to 1 over 200 ms.
            boolean nova = i == popTarefaIdx && popTarefa.running(260);
            float pop = nova ? 1f + 0.35f * (1f - popTarefa.t(200, Motion.OUT_BACK)) : 1f;
            caixinha(g, x + MARGEM + 14, ry + 10, done, done ? -13315175 : t.onSurface, pop);
            String label = fit(app.font(), textoTarefa(linha), w - 2 * MARGEM - 44);
            draw(app, label, x + MARGEM + 26, ry + 6, done ? withAlpha(apagado(t), 150) : t.onSurface);
            if (done) {
                // O risco desenha da esquerda pra direita quando a tarefa é feita.
                float grow = i == popTarefaIdx ? popTarefa.t(180, Motion.OUT_CUBIC) : 1f;
                // The strike line is as wide as the label times grow. The just-completed row draws
                // it left to right over 180 ms, while other done rows draw it full at once.
                int largRotulo = Math.round(app.font().method_1727(label) * grow);
                if (largRotulo > 0) {
                    g.method_25294(x + MARGEM + 26, ry + 10, x + MARGEM + 26 + largRotulo, ry + 11,
                            withAlpha(apagado(t), 150));
                }
            }
        }
        if (tasks.size() > visiveis) {
            draw(app, "+" + (tasks.size() - visiveis) + " more", x + MARGEM + 26,
                    topoTarefas + visiveis * LINHA_TAREFA_H + 5, apagado(t));
        }

        // Nova tarefa + lembrete (cápsulas de digitação), sem botões de salvar.
        int newY = Math.min(bodyBottom - 56, topoTarefas + Math.max(1, visiveis) * LINHA_TAREFA_H + 6);
        roundedPanel(g, x + MARGEM, newY, w - 2 * MARGEM, 24, 12, superficieAlta(t), 0);
        glifoMais(g, x + MARGEM + 14, newY + 12, apagado(t));
        if (campoTarefa != null) {
            campoTarefa.transparentBg = true;
            campoTarefa.method_1868(t.onSurface);
        }
        ancorarCampo(campoTarefa, x + MARGEM + 28, newY + 6, w - 2 * MARGEM - 38, 12);

        int remY = newY + 30;
        roundedPanel(g, x + MARGEM, remY, w - 2 * MARGEM, 24, 12, superficieAlta(t), 0);
        glifoSino(g, x + MARGEM + 14, remY + 12, apagado(t));
        if (campoLembrete != null) {
            campoLembrete.transparentBg = true;
            campoLembrete.method_1868(t.onSurface);
        }
        ancorarCampo(campoLembrete, x + MARGEM + 28, remY + 6, w - 2 * MARGEM - 38, 12);

        // Dock no rodapé — a paleta se abre dentro dela.
        int barY = y + h - RODAPE_EDITOR_H;
        if (gavetaCores) {
            // Eased progress of the 280 ms palette opening, shared by all swatches.
            float dt = gavetaT.t(280, Motion.OUT_BACK);
            int[] pal = paleta(t);
            // Each of the 8 swatches gets an equal slot: with w = 240 that is 216 / 8 = 27 px.
            // toqueNoEditor divides the same way.
            int slotW = (w - 2 * MARGEM) / pal.length;
            int atual = indiceCorEditor();
            roundedPanel(g, x + MARGEM, barY, w - 2 * MARGEM, 40, 18, superficie(t), 0);
            for (int i = 0; i < pal.length; i++) {
                int scx = x + MARGEM + i * slotW + slotW / 2;
                int scy = barY + 20;
                // The swatches are staggered: slot i only starts growing once dt × 8 passes i, so
                // they appear from left to right. Each radius runs from round(13 × 0.4) = 5 up to
                // 13.
                float in = Motion.clamp(dt * pal.length - i);
                int r = Math.round(13f * (0.4f + 0.6f * Motion.OUT_BACK.apply(in)));
                fillCircle(g, scx, scy, r, pal[i]);
                // Anel de separação contra o fundo da dock.
                ring(g, scx, scy, r, 1, withAlpha(apagado(t), 90));
                // The current color gets an accent ring 3 px outside its swatch.
                if (i == atual) {
                    ring(g, scx, scy, r + 3, 2, accent);
                }
            }
        } else {
            String[] labels = {"Color", "Task", "Reminder", "Book"};
            // Book is disabled for drafts, matching the "Save the note first" branch in
            // acaoDaPilula. A disabled pill also gets no hover.
            boolean[] enabled = {true, true, true, !ehRascunho};
            for (int i = 0; i < 4; i++) {
                int[] c = areaPilula(x, y, w, h, i);
                boolean hov = enabled[i] && inside(px, py, c[0], c[1], c[2], c[3]);
                pill(g, c[0], c[1], c[2], c[3], hov ? superficieAlta(t) : superficie(t));
                int fg = enabled[i] ? t.onSurface : withAlpha(apagado(t), 110);
                int gcx = c[0] + 16;
                int gcy = c[1] + c[3] / 2;
                switch (i) {
                    case 0 -> glifoPaleta(g, gcx, gcy, fg);
                    case 1 -> glifoCheck(g, gcx, gcy, fg);
                    case 2 -> glifoSino(g, gcx, gcy, fg);
                    default -> glifoLivro(g, gcx, gcy, fg);
                }
                drawScaled(g, app.font(), labels[i], c[0] + 29, c[1] + (c[3] - 9) / 2,
                        0.85f, fg);
            }
        }

        // Botão Salvar, na cor de destaque.
        int[] save = areaSalvar(x, y, w, h);
        boolean hovSave = inside(px, py, save[0], save[1], save[2], save[3]);
        pill(g, save[0], save[1], save[2], save[3], hovSave ? withAlpha(accent, 230) : accent);
        // A draft's button reads "Create note"; both labels go through the same save path.
        drawCentered(g, Fonts.bold(), ehRascunho ? "Create note" : "Save note",
                save[0], save[1] + (save[3] - 9) / 2, save[2], v2OnAccent(accent));
    }

    /** Caixinha de tarefa — círculo vazio ou preenchido com check. */
    private static void caixinha(class_332 g, int cx, int cy, boolean done, int fg, float pop) {
        // The pop scale is only wrapped in a transform when it differs from 1, so resting boxes
        // skip that work.
        if (pop != 1f) {
            g.method_51448().method_22903();
            Motion.scaleAround(g, cx, cy, pop);
        }
        // A done box is a filled circle with a check drawn from two short and three long stepped
        // 2×2 blocks. An open box is a thin ring.
        if (done) {
            fillCircle(g, cx, cy, 6, fg);
            for (int i = 0; i < 2; i++) {
                g.method_25294(cx - 3 + i, cy - 1 + i, cx - 1 + i, cy + 1 + i, 0x88000000);
            }
            for (int i = 0; i < 3; i++) {
                g.method_25294(cx - 1 + i, cy + 1 - i, cx + 1 + i, cy + 3 - i, 0x88000000);
            }
        } else {
            ring(g, cx, cy, 6, 1, withAlpha(fg, 150));
        }
        if (pop != 1f) {
            g.method_51448().method_22909();
        }
    }

    private int indiceCorEditor() {
        // An explicit color wins and is wrapped into 0 to 7. Otherwise the hash of the open id is
        // used, and with no note open the first slot.
        if (corAtual >= 0) {
            return naFaixa(corAtual);
        }
        // Nota sem cor salva: cor derivada do id.
        return notaAberta == null ? 0 : corPorHash(notaAberta);
    }

    private int lombadaEditor() {
        return LOMBADAS[indiceCorEditor()];
    }

    private int fundoEditor(DeviceTheme t) {
        return paleta(t)[indiceCorEditor()];
    }

    private static boolean sobreBotao(int px, int py, int[] caixa) {
        // Alvo de toque de 36px de lado no mínimo, sem mudar o visual.
        int folgaX = Math.max(0, (36 - caixa[2]) / 2);
        int folgaY = Math.max(0, (36 - caixa[3]) / 2);
        return inside(px, py, caixa[0] - folgaX, caixa[1] - folgaY,
                caixa[2] + 2 * folgaX, caixa[3] + 2 * folgaY);
    }

    // Geometria do hero do editor — compartilhada entre pintura e cliques.
    private static int[] areaVoltar(int x, int y) {
        return new int[]{x + 10, y + 8, 28, 28};
    }

    private static int[] areaFixar(int x, int y, int w) {
        return new int[]{x + w - 82, y + 8, 30, 30};
    }

    private static int[] areaLixeira(int x, int y, int w) {
        return new int[]{x + w - 44, y + 8, 30, 30};
    }

    private static int[] areaPilula(int x, int y, int w, int h, int i) {
        // Pill width for w = 240 is (240 - 24 - 18) / 4 = 49, at a 55 px pitch. The save button in
        // areaSalvar sits 12 px under this row.
        int cw = (w - 2 * MARGEM - 18) / 4; // 4 cápsulas com um respiro entre elas
        return new int[]{x + MARGEM + i * (cw + 6), y + h - RODAPE_EDITOR_H, cw, PILULA_H};
    }

    private static int[] areaSalvar(int x, int y, int w, int h) {
        return new int[]{x + MARGEM, y + h - RODAPE_EDITOR_H + PILULA_H + 12, w - 2 * MARGEM, 40};
    }

    private static int topoTarefas(int y) {
        return y + TOPO_EDITOR_H + 10 + CORPO_H + 16 + TITULO_H;
    }

    /** Quantas linhas de tarefa cabem acima da área de digitação. */
    private static int linhasTarefaCabem(int y, int h) {
        // Rows are counted from the task top down to 66 px above the dock, so h - 380 px are left.
        // h = 400 leaves 20 px, which floors to 0 and is raised to 1; h = 500 fits 5 rows.
        int room = y + h - RODAPE_EDITOR_H - 66 - topoTarefas(y);
        return Math.max(1, room / LINHA_TAREFA_H);
    }

    // Glifos do app, desenhados à mão.
    // Corpo do pino de tachinha: {y0,y1,x0,x1} relativos ao canto do glifo.
    private static final int[][] TACHINHA = {{0, 4, 2, 10}, {4, 6, 3, 9}, {6, 8, 4, 8}, {8, 10, 5, 7}, {10, 14, 5, 6}};

    /**
     * Unlike the other glyphs, (px, py) is the top-left corner. Each TACHINHA row is filled from
     * x0 to x1 between y0 and y1, narrowing into the pin's point.
     */
    private static void glifoTachinha(class_332 g, int px, int py, int cor) {
        for (int[] faixa : TACHINHA) {
            g.method_25294(px + faixa[2], py + faixa[0], px + faixa[3], py + faixa[1], cor);
        }
    }

    /**
     * Two rows of 2×2 blocks meet at (cx - 3, cy - 1), forming a chevron that points left.
     */
    private static void glifoSeta(class_332 g, int cx, int cy, int cor) {
        for (int i = 0; i < 4; i++) {
            g.method_25294(cx - i, cy - 4 + i, cx - i + 2, cy - 2 + i, cor);
            g.method_25294(cx - i, cy + 2 - i, cx - i + 2, cy + 4 - i, cor);
        }
    }

    /**
     * A short stroke running down-right, then a longer one rising to the right from its end.
     */
    private static void glifoCheck(class_332 g, int cx, int cy, int cor) {
        for (int i = 0; i < 4; i++) {
            g.method_25294(cx - 6 + i, cy - 1 + i, cx - 4 + i, cy + 1 + i, cor);
        }
        for (int i = 0; i < 6; i++) {
            g.method_25294(cx - 2 + i, cy + 2 - i, cx + i, cy + 4 - i, cor);
        }
    }

    private static void glifoMais(class_332 g, int cx, int cy, int cor) {
        g.method_25294(cx - 5, cy - 1, cx + 5, cy + 1, cor);
        g.method_25294(cx - 1, cy - 5, cx + 1, cy + 5, cor);
    }

    /**
     * A stem, a rounded dome, a wide rim bar and a small clapper, stacked from top to bottom
     * around (cx, cy).
     */
    private static void glifoSino(class_332 g, int cx, int cy, int cor) {
        g.method_25294(cx - 1, cy - 8, cx + 1, cy - 6, cor);
        roundedPanel(g, cx - 5, cy - 6, 10, 8, 5, cor, 0);
        g.method_25294(cx - 7, cy + 1, cx + 7, cy + 3, cor);
        g.method_25294(cx - 2, cy + 3, cx + 2, cy + 5, cor);
    }

    private static void glifoLivro(class_332 g, int cx, int cy, int cor) {
        // A rounded cover, then a center line and four short strokes in fixed overlay colors as
        // the spine and page lines.
        roundedPanel(g, cx - 8, cy - 6, 16, 12, 3, cor, 0);
        g.method_25294(cx - 1, cy - 6, cx + 1, cy + 6, 0x88000000);
        g.method_25294(cx - 6, cy - 3, cx - 2, cy - 2, 0x55000000);
        g.method_25294(cx + 2, cy - 3, cx + 6, cy - 2, 0x55000000);
        g.method_25294(cx - 6, cy, cx - 2, cy + 1, 0x55000000);
        g.method_25294(cx + 2, cy, cx + 6, cy + 1, 0x55000000);
    }

    private static void glifoPaleta(class_332 g, int cx, int cy, int cor) {
        ring(g, cx, cy, 8, 2, cor);
        fillCircle(g, cx - 3, cy - 3, 2, cor);
        fillCircle(g, cx + 3, cy - 2, 2, cor);
        fillCircle(g, cx, cy + 3, 2, cor);
    }

    private static void glifoLixeira(class_332 g, int cx, int cy, int cor) {
        g.method_25294(cx - 3, cy - 7, cx + 3, cy - 5, cor);
        g.method_25294(cx - 6, cy - 5, cx + 6, cy - 3, cor);
        roundedPanel(g, cx - 5, cy - 3, 10, 11, 2, cor, 0);
    }

    // ===================== helpers compartilhados =====================

    /** Título de tela em escala, começando em x. */
    private static void tituloGrande(AppContext app, String texto, int x, int y, float scale, int color) {
        // textoEscaladoNoCentro centers on a point, so the center is moved right by half the
        // scaled width to make the text start at x. Text measuring 30 px at scale 1.6 is centered
        // at x + 24.
        var f = Fonts.bold();
        textoEscaladoNoCentro(app.graphics(), f, texto,
                x + Math.round(f.method_1727(texto) * scale / 2f), y, scale, color);
    }

    private static String carimboRelativo(AppContext app, long carimbo) {
        // The age is the client world's current value minus the stored stamp, formatted by
        // ChatRegras.idade. A missing world or a nonpositive stamp gives "just now", and so does
        // an age that formats as "now".
        class_638 mundo = class_310.method_1551().field_1687;
        if (carimbo <= 0 || mundo == null) {
            return "just now";
        }
        String idade = ChatRegras.idade(mundo.method_8510() - carimbo);
        return "now".equals(idade) ? "just now" : idade + " ago";
    }

    /** Reancora um campo na caixa pedida, já compensando a animação da frente. */
    private void ancorarCampo(TextField campo, int x, int y, int w, int h) {
        // Called every frame, because the layout and deslocEditor change while the entry animation
        // plays. A null field is skipped, so this is harmless before the fields are built.
        if (campo == null) {
            return;
        }
        campo.method_46421(x);
        campo.method_46419(y + deslocEditor);
        campo.method_25358(w);
        campo.method_53533(h);
        campo.field_22764 = true;
    }

    // ===================== tarefas: protocolo do campo =====================
    // "Nome; Outra; [x] Último" — "; " entre tarefas, "[x] " na frente da feita.

    private static final String CORTES = ";\n";
    /**
     * Items are split on ';' or a newline but always joined back with "; ". A list typed with
     * newlines is therefore rewritten with semicolons on the first toggle or added task.
     */
    private static final String COLA = "; ";

    /**
     * "Milk;; [x] Eggs \n" gives ["Milk", "[x] Eggs"]: blank pieces are dropped and the rest
     * trimmed. The loop runs one past the end so the last piece is flushed, and null gives an
     * empty list.
     */
    private static List<String> lerTarefas(String campo) {
        List<String> itens = new ArrayList<>();
        if (campo == null) {
            return itens;
        }
        int inicio = 0;
        for (int i = 0; i <= campo.length(); i++) {
            boolean fimDoPedaco = i == campo.length() || CORTES.indexOf(campo.charAt(i)) >= 0;
            if (fimDoPedaco) {
                String pedaco = campo.substring(inicio, i);
                if (!pedaco.isBlank()) {
                    itens.add(pedaco.trim());
                }
                inicio = i + 1;
            }
        }
        return itens;
    }

    /**
     * The items passed in are already trimmed, so the marker must sit at index 0. Strings shorter
     * than the marker are never done.
     */
    private static boolean estaFeita(String item) {
        return item.length() >= MARCA_FEITA.length()
                && item.substring(0, MARCA_FEITA.length()).equalsIgnoreCase(MARCA_FEITA);
    }

    private static String textoTarefa(String item) {
        if (!estaFeita(item)) {
            return item;
        }
        return item.substring(MARCA_FEITA.length()).trim();
    }

    private static int contarFeitas(List<String> itens) {
        int feitas = 0;
        for (String item : itens) {
            if (estaFeita(item)) {
                feitas++;
            }
        }
        return feitas;
    }

    /**
     * The whole string is rebuilt: toggling index 0 of "A; [x] B" gives "[x] A; [x] B". An
     * out-of-range index changes nothing, and the pop animation restarts on the toggled row.
     */
    private void virarTarefa(int idx) {
        List<String> itens = lerTarefas(listaTarefas);
        if (idx < 0 || idx >= itens.size()) {
            return;
        }
        String item = itens.get(idx);
        itens.set(idx, estaFeita(item) ? textoTarefa(item) : MARCA_FEITA + textoTarefa(item));
        listaTarefas = String.join(COLA, itens);
        popTarefaIdx = idx;
        popTarefa.start();
    }

    /** A lista editada no aparelho. Não mora num TextField: a digitação nova
     *  vai direto para o campo de tarefa, e a lista muda quando o botão Task
     *  a "fecha" num item. Assim uma reescrita da lista não apaga o que está
     *  sendo digitado. */
    private String listaTarefas = "";

    /**
     * After swapping the list, the task field is set to "", so the text just closed into the list
     * is not added a second time by tarefasParaSalvar.
     */
    private void trocarLista(String todas) {
        listaTarefas = todas;
        if (campoTarefa != null) {
            campoTarefa.method_1852("");
        }
    }

    /** Fecha a tarefa que está no campo na lista. {@code false} se não havia
     *  o que fechar (campo vazio). */
    private boolean fecharTarefaDigitada() {
        // The separator only goes between items: an empty list plus "Milk" gives "Milk", and
        // "Milk" plus "Eggs" gives "Milk; Eggs". Blank input returns false and leaves the list as
        // it was.
        String digitado = campoTarefa == null ? "" : campoTarefa.method_1882().trim();
        if (digitado.isEmpty()) {
            return false;
        }
        trocarLista(listaTarefas.isBlank() ? digitado : listaTarefas + COLA + digitado);
        return true;
    }

    /** O que vai para o servidor: a lista, com o que estiver no campo incluso
     *  — salvar não exige um Enter prévio no botão Task. */
    private String tarefasParaSalvar() {
        // Same join as fecharTarefaDigitada, but nothing is changed, so sending does not touch the
        // list or the field.
        String digitado = campoTarefa == null ? "" : campoTarefa.method_1882().trim();
        if (digitado.isEmpty()) {
            return listaTarefas;
        }
        return listaTarefas.isBlank() ? digitado : listaTarefas + COLA + digitado;
    }

    // ===================== campos do editor: ciclo de vida =====================

    private static String ouVazio(String texto) {
        return texto == null ? "" : texto;
    }

    /**
     * Fields start at -9999 with width 100 so nothing shows until the first ancorarCampo sets the
     * real box. limite goes to method_1880.
     */
    private TextField novoCampo(AppContext app, class_327 fonte, int altura, String dica, int limite) {
        TextField campo = new TextField(fonte, -9999, -9999, 100, altura,
                class_2561.method_43470(dica), app.theme());
        campo.method_1880(limite);
        return campo;
    }

    /**
     * Fixed order of title, body, task, reminder. Entries may be null, so callers check each one.
     */
    private TextField[] camposDoEditor() {
        return new TextField[]{campoTitulo, campoCorpo, campoTarefa, campoLembrete};
    }

    /**
     * Monta os campos do editor a partir da nota aberta. Só monta enquanto a
     * tela aberta é a {@link CelularScreen}.
     */
    private void montarCamposEditor(AppContext app) {
        // campoTitulo is the marker for all four fields: they are built together and cleared
        // together.
        if (campoTitulo != null) {
            return;
        }
        try {
            class_437 aberta = class_310.method_1551().field_1755;
            // Nothing is built unless the current client screen is a CelularScreen. campoTitulo
            // then stays null, so the next frame tries again.
            if (!(aberta instanceof CelularScreen celular)) {
                return;
            }
            donoDoEditor = app.ownerId();
            campoTitulo = novoCampo(app, Fonts.bold(), 16, "Note title", 128);
            campoCorpo = novoCampo(app, app.font(), 36, "Write anything you want to remember…", 4096);
            campoTarefa = novoCampo(app, app.font(), 16, "Add task", 180);
            campoLembrete = novoCampo(app, app.font(), 16, "Reminder note", 256);
            for (TextField campo : camposDoEditor()) {
                celular.porWidgetDeApp(campo);
            }
            // Cleared before loading so a previous note's tasks never leak into this one.
            listaTarefas = "";
            // A draft starts with all four fields set to "" and the title focused, ready for
            // typing.
            if (ehRascunho) {
                for (TextField campo : camposDoEditor()) {
                    campo.method_1852("");
                }
                celular.setFocusedWidget(campoTitulo);
                return;
            }
            // The note is found by id in the snapshot. If it is missing, the fields stay empty and
            // original stays null, so enviarEditor sends nothing for it.
            for (NoteEntry n : app.snapshot().notes().notes()) {
                if (!n.id().equals(notaAberta)) {
                    continue;
                }
                original = n;
                campoTitulo.method_1852(ouVazio(n.title()));
                campoCorpo.method_1852(ouVazio(n.body()));
                for (TextField campo : new TextField[]{campoTitulo, campoCorpo}) {
                    campo.method_1875(0);
                    campo.method_1884(0);
                }
                // Tasks are kept in listaTarefas rather than a field, and the task field starts at
                // "" for new input.
                listaTarefas = ouVazio(n.tasks());
                campoTarefa.method_1852("");
                campoLembrete.method_1852(ouVazio(n.reminder()));
                break;
            }
        } catch (Throwable ignorada) {
            // Sem cliente a montagem não tem o que fazer.
        }
    }

    /**
     * The references are only cleared when the current screen is a CelularScreen. Otherwise they
     * stay set and the next call tries again. Focus is cleared as well.
     */
    private void soltarCamposEditor() {
        try {
            class_437 aberta = class_310.method_1551().field_1755;
            if (aberta instanceof CelularScreen celular) {
                for (TextField campo : camposDoEditor()) {
                    if (campo != null) {
                        celular.removeAppWidget(campo);
                    }
                }
                campoTitulo = null;
                campoCorpo = null;
                campoTarefa = null;
                campoLembrete = null;
                celular.setFocusedWidget(null);
            }
        } catch (Throwable ignorada) {
            // Sem cliente a tela já se foi junto.
        }
    }

    /**
     * An existing search field is only moved to the new position. A new one is created with limit
     * 48 and focused at once so typing goes straight into it.
     */
    private void montarCampoBusca(AppContext app, int x, int y, int w, int h) {
        if (campoBusca != null) {
            campoBusca.method_46421(x);
            campoBusca.method_46419(y);
            return;
        }
        try {
            class_437 aberta = class_310.method_1551().field_1755;
            if (!(aberta instanceof CelularScreen celular)) {
                return;
            }
            TextField lupa = new TextField(app.font(), x, y, w, h,
                    class_2561.method_43470(""), app.theme());
            lupa.transparentBg = true;
            lupa.method_1880(48);
            lupa.method_1852("");
            campoBusca = lupa;
            celular.porWidgetDeApp(lupa);
            celular.setFocusedWidget(lupa);
        } catch (Throwable ignorada) {
        }
    }

    /**
     * The field reference is only dropped after it was removed from a CelularScreen, mirroring
     * soltarCamposEditor.
     */
    private void soltarCampoBusca() {
        if (campoBusca == null) {
            return;
        }
        try {
            class_437 aberta = class_310.method_1551().field_1755;
            if (aberta instanceof CelularScreen celular) {
                celular.removeAppWidget(campoBusca);
                campoBusca = null;
            }
        } catch (Throwable ignorada) {
        }
    }

    // ===================== toque + toda a mutação =====================

    @Override
    public boolean mouseClicked(AppContext app, double px, double py, int button) {
        DeviceLayout l = app.layout();
        int x = l.screenX;
        int y = l.screenY + 22;
        int w = l.screenW;
        int h = l.navBarY - y;
        // Every press resets the drag and armed-tap state, so nothing left over from an earlier
        // gesture carries into this one.
        arrastandoColuna = false;
        arrastandoTrilho = false;
        arrastoX = 0;
        arrastoY = 0;
        notaArmada = null;
        return switch (vistaAtual()) {
            case LISTA -> toqueNoMural(app, px, py, x, y, w, h);
            case EDITOR -> toqueNoEditor(app, px, py, x, y, w, h);
        };
    }

    /**
     * Always returns true, so every press on the board is consumed, even one on empty space.
     */
    private boolean toqueNoMural(AppContext app, double mx, double my, int x, int y, int w, int h) {
        // Lupa alterna a faixa de busca.
        int[] sb = areaLupa(x, y, w);
        if (inside(mx, my, sb[0] - 4, sb[1] - 4, sb[2] + 8, sb[3] + 8)) {
            buscaAberta = !buscaAberta;
            if (!buscaAberta) {
                soltarCampoBusca();
            }
            return true;
        }
        // This box matches the drawn close button only once the strip is fully open. It is tested
        // before the New note bar and the cards.
        if (buscaAberta && inside(mx, my, x + w - MARGEM - 34, y + CABECALHO_H + 3, 36, 36)) {
            buscaAberta = false;
            soltarCampoBusca();
            return true;
        }
        // Barra "New note".
        int[] nb = areaBarraNova(x, y, w, h);
        if (inside(mx, my, nb[0], nb[1], nb[2], nb[3])) {
            // Unlike a card, the New note bar opens the draft on the press itself, with the
            // press-down animation still playing.
            afundouNova = true;
            afundar.snap(1f);
            abrirRascunho();
            return true;
        }
        List<NoteEntry> lista = notasFiltradas(app);
        if (lista.isEmpty()) {
            return true;
        }
        List<NoteEntry> noTopo = separar(lista, true);
        List<NoteEntry> demais = separar(lista, false);
        int ct = topoConteudo(y);
        if (!noTopo.isEmpty()) {
            int cy = ct + ROTULO_FIX_H;
            // Any press in the rail row starts a rail drag, even between cards. The card hit test
            // uses the scroll target offset.
            if (my >= cy && my < cy + CARD_FIX_H) {
                arrastandoTrilho = true;
                int off = Math.round(trilho.target());
                for (int i = 0; i < noTopo.size(); i++) {
                    int cx = fixCardX(x, i, off);
                    if (mx >= cx && mx < cx + CARD_FIX_W) {
                        armarCartao(noTopo.get(i));
                        break;
                    }
                }
                return true;
            }
            ct += 122;
        }
        int cardsTop = ct + ROTULO_FIX_H;
        int listBottom = nb[1] - 8;
        // Presses above the column or on the New note bar row are consumed with no action.
        if (my < cardsTop - 4 || my >= listBottom) {
            return true;
        }
        arrastandoColuna = true;
        // Adding the scroll target converts the pointer to content coordinates, undoing the upward
        // translation done in desenharMural.
        double adjMy = my + coluna.target();
        int cy = cardsTop;
        for (NoteEntry n : demais) {
            int ch = alturaCartao(app, n, w - 2 * MARGEM);
            if (adjMy >= cy && adjMy < cy + ch) {
                armarCartao(n);
                return true;
            }
            cy += ch + VAO;
        }
        return true;
    }

    /** Afunda o cartão e arma a abertura — ela só roda no soltar, se o
     *  dedo não arrastou o mural. */
    private void armarCartao(NoteEntry nota) {
        notaArmada = nota.id();
        notaAfundada = nota.id();
        afundar.snap(1f);
    }

    /**
     * Targets are checked in priority order: back, save, pin, delete, palette, pills, task rows.
     * The first hit wins and every press is consumed.
     */
    private boolean toqueNoEditor(AppContext app, double mx, double my, int x, int y, int w, int h) {
        int[] back = areaVoltar(x, y);
        // Back also saves: salvarEFechar sends any change before closing, it just shows no toast.
        if (sobreBotao((int) mx, (int) my, back)) {
            salvarEFechar(app);
            return true;
        }
        int[] save = areaSalvar(x, y, w, h);
        if (inside(mx, my, save[0], save[1], save[2], save[3])) {
            salvarEFechar(app);
            app.screen().toast("Note saved");
            return true;
        }
        int[] pin = areaFixar(x, y, w);
        if (sobreBotao((int) mx, (int) my, pin)) {
            // Pinning only flips the local value. It reaches the server with the other fields when
            // the note is saved or closed.
            fixadaAtual = !fixadaAtual;
            app.screen().toast(fixadaAtual ? "Pinned" : "Unpinned");
            return true;
        }
        int[] del = areaLixeira(x, y, w);
        if (sobreBotao((int) mx, (int) my, del)) {
            descartarOuApagar(app);
            return true;
        }
        if (gavetaCores) {
            int[] c0 = areaPilula(x, y, w, h, 0);
            // With the palette open, any press closes it, but only one inside the dock's top 40 px
            // can pick a color. With w = 240, a press 60 px past the margin lands in slot 60 / 27
            // = 2.
            if (my >= c0[1] && my < c0[1] + PILULA_H + 8) {
                int slotW = (w - 2 * MARGEM) / PALETA_ESCURA.length;
                int i = (int) ((mx - x - MARGEM) / Math.max(1, slotW));
                if (i >= 0 && i < PALETA_ESCURA.length) {
                    corAtual = i;
                }
                gavetaCores = false;
                return true;
            }
            gavetaCores = false;
            return true;
        }
        for (int i = 0; i < 4; i++) {
            int[] c = areaPilula(x, y, w, h, i);
            if (inside(mx, my, c[0], c[1], c[2], c[3])) {
                acaoDaPilula(app, i);
                return true;
            }
        }
        // Toque na linha de uma tarefa marca/desmarca ela como feita. O
        // botão Task, sim, fecha o que está sendo digitado num item novo.
        int topoTarefas = topoTarefas(y);
        List<String> tasks = lerTarefas(listaTarefas);
        int visiveis = Math.min(tasks.size(), linhasTarefaCabem(y, h));
        // The row index comes from the press height: 30 px into the list with 22 px rows toggles
        // row 1. Presses within 20 px of the right edge are ignored.
        if (my >= topoTarefas && my < topoTarefas + visiveis * LINHA_TAREFA_H && mx < x + w - 20) {
            virarTarefa((int) ((my - topoTarefas) / (double) LINHA_TAREFA_H));
            return true;
        }
        return true;
    }

    /**
     * Abre ou executa a cápsula escolhida da dock. "Task" digitado vai para a
     * lista; tap sem digitar só foca o campo da tarefa.
     */
    private void acaoDaPilula(AppContext app, int pilula) {
        switch (pilula) {
            case 0 -> {
                gavetaCores = !gavetaCores;
                if (gavetaCores) {
                    gavetaT.start();
                }
            }
            case 1 -> {
                // The task field gets focus either way. The hint toast only appears when there was
                // no typed text to close into the list.
                boolean entrou = fecharTarefaDigitada();
                focar(campoTarefa);
                if (!entrou) {
                    app.screen().toast("Type the task, then tap again");
                }
            }
            case 2 -> {
                focar(campoLembrete);
                app.screen().toast("Reminder");
            }
            default -> {
                if (!ehRascunho) {
                    // Pending edits are sent first, then noteToBook is called with the same owner
                    // and note id.
                    enviarEditor(app.ownerId());
                    DeviceClient.noteToBook(app.ownerId(), notaAberta);
                } else {
                    app.screen().toast("Save the note first");
                }
            }
        }
    }

    /** Pede o foco de digitação para o campo — o tap no desenho não o dá. */
    private void focar(TextField campo) {
        // Focus is only requested when the current screen is a CelularScreen and the field exists;
        // otherwise nothing happens.
        try {
            class_310 cliente = class_310.method_1551();
            if (cliente.field_1755 instanceof CelularScreen celular && campo != null) {
                celular.setFocusedWidget(campo);
            }
        } catch (Throwable ignorada) {
            // Sem cliente não há foco a pedir.
        }
    }

    /**
     * A draft is dropped locally with nothing sent. A saved note asks for confirmation through a
     * bottom sheet before deleting.
     */
    private void descartarOuApagar(AppContext app) {
        if (ehRascunho) {
            notaAberta = null;
            ehRascunho = false;
            soltarCamposEditor();
            app.screen().toast("Draft deleted");
        } else {
            pedirConfirmacao(app);
        }
    }

    /**
     * Resets the state the editor keeps per note and closes search. fixadaAtual starts false;
     * abrirNota then sets it from the note. listaTarefas is filled later by montarCamposEditor.
     */
    private void prepararEditor(UUID id, boolean nova, int cor) {
        notaAberta = id;
        ehRascunho = nova;
        corAtual = cor;
        fixadaAtual = false;
        original = null;
        popTarefaIdx = -1;
        gavetaCores = false;
        buscaAberta = false;
        soltarCampoBusca();
        entradaEditor.start();
    }

    private void abrirRascunho() {
        // A random id with color -1, so the draft's color comes from that id's hash until one is
        // picked.
        prepararEditor(UUID.randomUUID(), true, -1);
        listaTarefas = "";
    }

    private void abrirNota(NoteEntry nota) {
        prepararEditor(nota.id(), false, nota.color());
        fixadaAtual = nota.pinned();
    }

    /**
     * Manda ao servidor o que mudou desde a última versão conhecida pela tela.
     * Vazio e sem mudança não gera viagem nenhuma.
     */
    private void enviarEditor(UUID dono) {
        String tituloTxt = valorDe(campoTitulo);
        String corpoTxt = valorDe(campoCorpo);
        String tarefasTxt = tarefasParaSalvar();
        String lembreteTxt = valorDe(campoLembrete);
        // A draft is created as soon as any one field has text, e.g. only a reminder. An all-blank
        // draft is dropped without a request.
        if (ehRascunho) {
            if (!tituloTxt.isBlank() || !corpoTxt.isBlank()
                    || !tarefasTxt.isBlank() || !lembreteTxt.isBlank()) {
                DeviceClient.createNote(dono, tituloTxt, corpoTxt, tarefasTxt,
                        lembreteTxt, corAtual, fixadaAtual);
            }
        } else if (original != null && !original.igualA(tituloTxt, corpoTxt, tarefasTxt,
                lembreteTxt, corAtual, fixadaAtual)) {
            // The comparison uses tarefasParaSalvar, so text still sitting in the task field
            // counts as a change too.
            DeviceClient.editNote(dono, notaAberta, tituloTxt, corpoTxt,
                    tarefasTxt, lembreteTxt, corAtual, fixadaAtual);
        }
    }

    private void salvarEFechar(AppContext app) {
        if (notaAberta == null) {
            return;
        }
        // Envia a edição antes de soltar os campos.
        if (campoTitulo != null) {
            // Sending happens before the fields are released because enviarEditor reads their
            // values. Without fields, valorDe would give "".
            enviarEditor(app.ownerId());
        }
        notaAberta = null;
        ehRascunho = false;
        gavetaCores = false;
        listaTarefas = "";
        // The board column scrolls back to the top, and the scroll target follows once the fields
        // are gone.
        coluna.scrollTo(0f);
        soltarCamposEditor();
    }

    private void pedirConfirmacao(AppContext app) {
        if (notaAberta == null) {
            return;
        }
        DeviceLayout l = app.layout();
        int rodape = l.navBarY - 70;
        // The id is captured now, so the delete targets this note even if notaAberta changes
        // before the sheet option runs.
        UUID alvo = notaAberta;
        Runnable apagar = () -> {
            DeviceClient.deleteNote(app.ownerId(), alvo);
            notaAberta = null;
            ehRascunho = false;
            soltarCamposEditor();
        };
        List<BottomSheet.SheetItem> opcoes = List.of(
                new BottomSheet.SheetItem("Delete note", apagar),
                new BottomSheet.SheetItem("Cancel", () -> {
                }));
        // The sheet opens 70 px above the navigation bar. Cancel runs an empty action and leaves
        // the editor open.
        app.screen().openBottomSheet(new BottomSheet(l.screenX + 10, rodape, l.screenW - 20, 56, opcoes,
                app.theme(), app.font()));
    }

    // ===================== rolagem, arraste, teclado =====================

    @Override
    public boolean mouseScrolled(AppContext app, double px, double py, double dx, double dy) {
        // The editor does not take the wheel, so scroll events go on to other handlers.
        if (notaAberta != null) {
            return false;
        }
        DeviceLayout l = app.layout();
        int y = l.screenY + 22;
        int listTop = topoConteudo(y);
        // The wheel scrolls the rail only over its card row and only if the rail can scroll at
        // all. Anywhere else it scrolls the column, at 32 instead of 60 per step.
        if (py >= listTop + ROTULO_FIX_H && py < listTop + ROTULO_FIX_H + CARD_FIX_H
                && trilho.max() > 0) {
            trilho.wheel(dy, 60f);
            return true;
        }
        coluna.wheel(dy, 32f);
        return true;
    }

    @Override
    public boolean mouseDragged(AppContext app, double px, double py, int button, double dx, double dy) {
        if (notaAberta != null) {
            return false;
        }
        if (arrastandoTrilho) {
            arrastoX += dx;
            // Past 6 px of horizontal travel the press becomes a drag: the armed tap is dropped
            // and the press-down eases back.
            if (Math.abs(arrastoX) > 6) {
                notaArmada = null;
                afundar.set(0f);
            }
            trilho.dragBy((float) dx);
            return true;
        }
        if (!arrastandoColuna) {
            return false;
        }
        arrastoY += dy;
        if (Math.abs(arrastoY) > 6) {
            notaArmada = null;
            afundar.set(0f);
        }
        coluna.dragBy((float) dy);
        return true;
    }

    @Override
    public boolean mouseReleased(AppContext app, double px, double py, int button) {
        boolean handled = false;
        // Toque limpo (o dedo não arrastou): a nota abre no soltar, não no toque.
        if (notaArmada != null) {
            // The armed note opens only if it is still in the snapshot. If it is gone, the tap is
            // consumed and nothing opens.
            if (app.snapshot() != null && app.snapshot().notes() != null) {
                for (NoteEntry n : app.snapshot().notes().notes()) {
                    if (n.id().equals(notaArmada)) {
                        abrirNota(n);
                        break;
                    }
                }
            }
            notaArmada = null;
            handled = true;
        }
        // Inércia da rolagem ao soltar o arrasto.
        if (arrastandoTrilho) {
            trilho.fling();
            arrastandoTrilho = false;
            handled = true;
        }
        if (arrastandoColuna) {
            coluna.fling();
            arrastandoColuna = false;
            handled = true;
        }
        // Any release eases the press-down back to 0. render then clears the pressed target once
        // it settles.
        afundar.set(0f);
        return handled;
    }

    @Override
    public boolean keyPressed(AppContext app, int key, int scancode, int mods) {
        // Enter closes typed text into the list only while the task field has focus, and the key
        // is consumed even when the field is empty.
        if (notaAberta != null && (key == 257 || key == 335)
                && campoTarefa != null && campoTarefa.method_25370()) {
            // Enter no campo da tarefa fecha o item.
            fecharTarefaDigitada();
            return true;
        }
        if (key == 256) { // Escape
            if (notaAberta != null) {
                // Escape backs out one layer at a time: first the palette, then the editor with a
                // save, then the search strip.
                if (gavetaCores) {
                    gavetaCores = false;
                    return true;
                }
                // Fecha como o botão Voltar, via salvarEFechar (que envia o
                // que mudou e solta os campos).
                salvarEFechar(app);
                return true;
            }
            if (buscaAberta) {
                buscaAberta = false;
                soltarCampoBusca();
                return true;
            }
            return false;
        }
        return false;
    }

    // ===================== texto: busca e quebra =====================

    private static boolean casaBusca(NoteEntry nota, String termo) {
        // Reminders are not searched; only title, body and the raw tasks string are matched.
        for (String campo : new String[]{nota.title(), nota.body(), nota.tasks()}) {
            if (campo != null && campo.toLowerCase(Locale.ROOT).contains(termo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Quebra por palavras até caber em {@code larguraMax} pixels na fonte do app,
     * no máximo {@code maxLinhas} linhas.
     */
    private static List<String> quebrarTexto(AppContext app, String texto, int larguraMax, int maxLinhas) {
        // Wraps by words. A word wider than the limit is split by characters: with 6 px per
        // character and a 30 px limit, "abcdefghijk" yields "abcde", "fghij" and "k".
        List<String> linhas = new ArrayList<>();
        if (texto == null || texto.isEmpty()) {
            return linhas;
        }
        class_327 fonte = app.font();
        String atual = "";
        // Newlines become spaces, so the wrap ignores the text's own line breaks.
        for (String palavra : texto.replace('\n', ' ').split(" ")) {
            String tentativa = atual.isEmpty() ? palavra : atual + " " + palavra;
            if (fonte.method_1727(tentativa) <= larguraMax) {
                atual = tentativa;
                continue;
            }
            if (!atual.isEmpty()) {
                linhas.add(atual);
                atual = "";
                // Stops as soon as maxLinhas lines exist, dropping the rest of the text without
                // any ellipsis.
                if (linhas.size() >= maxLinhas) {
                    return linhas;
                }
            }
            if (fonte.method_1727(palavra) <= larguraMax) {
                atual = palavra;
                continue;
            }
            // Palavra maior que a largura: quebra por caracteres.
            int inicio = 0;
            for (int i = 0; i < palavra.length(); i++) {
                if (fonte.method_1727(palavra.substring(inicio, i + 1)) > larguraMax) {
                    linhas.add(palavra.substring(inicio, i));
                    inicio = i;
                    if (linhas.size() >= maxLinhas) {
                        return linhas;
                    }
                }
            }
            atual = palavra.substring(inicio);
        }
        // The last partial line is added only if there is still room under maxLinhas.
        if (!atual.isEmpty() && linhas.size() < maxLinhas) {
            linhas.add(atual);
        }
        return linhas;
    }
}
