package com.lanvotro.gui.apps;

import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.chat.ChatRegras;
import com.lanvotro.data.notes.NoteEntry;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.AppIcons;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.DeviceTheme;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;
import com.lanvotro.gui.widgets.BottomSheet;
import com.lanvotro.gui.widgets.TextField;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

/**
 * Notes: mural com busca inline, trilho de notas fixadas e cartões de altura
 * automática, mais o editor de uma nota (título, corpo, tarefas, lembrete,
 * cor, fixar, excluir e enviar para um livro).
 */
public final class NotesApp extends AppScreen {

    // =================================================================
    // Paleta.
    // =================================================================

    /** Cores de cartão no tema escuro. 8 itens. */
    private static final int[] PALETA_ESCURA = {
            0xFF262B36, 0xFF4C2B33, 0xFF4A3A26, 0xFF27453A,
            0xFF1F4149, 0xFF283A55, 0xFF3A2F4E, 0xFF4A2F45
    };

    /** Cores de cartão no tema claro. */
    private static final int[] PALETA_CLARA = {
            0xFFFFFFFF, 0xFFFFDDE1, 0xFFFBE8C8, 0xFFD9F0DE,
            0xFFCFEDEF, 0xFFDAE6FB, 0xFFE7DCF8, 0xFFFADCEC
    };

    /** Cores da lombada dos cartões e da faixa do editor. */
    private static final int[] LOMBADAS = {
            0xFF7C8794, 0xFFEF6F79, 0xFFE0A34E, 0xFF44B27C,
            0xFF35A7B8, 0xFF5B8DEF, 0xFF9B7BE8, 0xFFE06AA8
    };

    // =================================================================
    // Estado.
    // =================================================================

    /** Marcador de tarefa concluída. */
    private static final String MARCA_FEITA = "[x] ";

    private static final int MARGEM = 12;
    private static final int VAO = 10;
    private static final int CABECALHO_H = 48;
    private static final int BUSCA_H = 34;
    private static final int ROTULO_FIX_H = 16;
    private static final int CARD_FIX_W = 152;
    private static final int CARD_FIX_H = 92;
    private static final int BARRA_NOVA_H = 42;
    /** Altura da faixa-hero do editor. */
    private static final int TOPO_EDITOR_H = 104;
    private static final int RODAPE_EDITOR_H = 96;
    private static final int PILULA_H = 32;
    private static final int LINHA_TAREFA_H = 22;
    private static final int TITULO_H = 26;
    private static final int CORPO_H = 62;

    private UUID notaAberta = null;
    private boolean ehRascunho = false;
    private int corAtual = -1; // -1 = derivada do id
    private boolean fixadaAtual;
    private NoteEntry original;
    /** Dono do editor — usado para salvar ao fechar o app sem tocar em Salvar. */
    private UUID donoDoEditor;
    private boolean buscaAberta = false;
    private boolean gavetaCores = false;
    private final Motion.Scroll coluna = new Motion.Scroll();
    private final Motion.Scroll trilho = new Motion.Scroll();
    private final Motion.Timer entradaEditor = new Motion.Timer();
    private final Motion.Timer gavetaT = new Motion.Timer();
    private final Motion.Value buscaV = new Motion.Value(0f, 220, Motion.OUT_CUBIC);
    private final Motion.Timer popTarefa = new Motion.Timer();
    private int popTarefaIdx = -1;
    private final Motion.Value afundar = new Motion.Value(0f, 130, Motion.OUT_CUBIC);

    private final Motion.Value realceV = new Motion.Value(0f, 120, Motion.OUT_CUBIC);

    // -------------------- Estado de gestos --------------------

    private UUID notaSobMouse = null;
    private UUID notaAfundada = null;

    private UUID notaArmada = null;
    private boolean afundouNova;
    private boolean arrastandoColuna;
    private boolean arrastandoTrilho;
    private double arrastoY;
    private double arrastoX;

    /** Deslocamento vertical da animação de entrada do editor. */
    private int deslocEditor;

    // -------------------- Formulário do editor (TextField reais) --------------------

    /** Título da nota. */
    private TextField campoTitulo;
    /** Corpo da nota. */
    private TextField campoCorpo;
    /** Nova tarefa — confirmada no pill Task ou com Enter. */
    private TextField campoTarefa;
    /** Lembrete da nota. */
    private TextField campoLembrete;
    /** Campo da busca inline do mural. */
    private TextField campoBusca;

    public NotesApp() {
        super("Notes", 5);
    }

    // =================================================================
    // Paleta resolvida por tema (light/dark).
    // =================================================================

    private static int fundo(DeviceTheme t) { return t.dark ? 0xFF0F1218 : 0xFFF5F7FA; }
    private static int superficie(DeviceTheme t) { return t.dark ? 0xFF1A1F2A : 0xFFFFFFFF; }
    private static int superficieAlta(DeviceTheme t) { return t.dark ? 0xFF242A38 : 0xFFEDF0F5; }
    private static int apagado(DeviceTheme t) { return t.dark ? 0xFFA3ACBC : 0xFF5B6472; }

    @Override public void onOpen(AppContext contexto) {
        // Abre no mural; o formulário do editor é montado preguiçosamente no
        // primeiro frame da vista EDITOR (precisa da CelularScreen).
    }

    private static String valorDe(TextField campo) { return campo == null ? "" : campo.getValue(); }

    @Override public void onClose() {
        // Com uma nota aberta, as edições são enviadas ao fechar o app;
        // falhas são ignoradas para nunca travar o fechamento.
        if (notaAberta != null && campoTitulo != null && donoDoEditor != null) {
            // Any failure while sending is swallowed so the app can still close and reset its
            // state.
            try {
                enviarEditor(donoDoEditor);
            } catch (Throwable erro) {
                // best-effort: nao propaga para o close
            }
        }
        // The fields are released only after enviarEditor runs, because sending reads their
        // current values.
        soltarTodosCampos();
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

    // =================================================================
    // Render — monta o formulário se preciso e delega a cada vista.
    // =================================================================

    @Override
    public void render(AppContext app, int pontX, int pontY, float parcial) {
        GuiGraphics g = app.graphics();
        DeviceLayout medidas = app.layout();
        int x = medidas.screenX;
        // The 22 px status-bar offset is repeated in mouseClicked and mouseScrolled, and all three
        // must stay equal for hit testing.
        int y = medidas.screenY + 22; // abaixo da status bar do sistema
        int w = medidas.screenW;
        int h = medidas.navBarY - y; // acima da nav bar

        // Terminado o afundar, esquece qual cartão ou barra estava afundado.
        if (afundar.target() == 0f && !afundar.animating()) {
            notaAfundada = null;
            afundouNova = false;
        }

        g.fill(x, y, x + w, y + h, fundo(app.theme()));

        switch (vistaAtual()) {
            case LISTA -> {
                // Back on the mural, any leftover editor fields are removed so they stop receiving
                // input.
                if (campoTitulo != null) soltarCamposEditor();
                desenharMural(app, x, y, w, h, pontX, pontY);
            }
            case EDITOR -> {
                montarCamposEditor(app);
                desenharEditor(app, x, y, w, h, pontX, pontY);
            }
        }
    }

    // =================================================================
    // Vistas.
    // =================================================================

    private enum Vista { LISTA, EDITOR }

    private Vista vistaAtual() {
        return notaAberta == null ? Vista.LISTA : Vista.EDITOR;
    }

    // -------------------- Mural --------------------

    private List<NoteEntry> notasFiltradas(AppContext app) {
        String termo = termoBusca();
        java.util.List<NoteEntry> todas = app.snapshot().notes().notes();
        if (termo.isEmpty()) return todas;
        List<NoteEntry> saida = new ArrayList<>();
        for (NoteEntry nota : todas) {
            if (casaBusca(nota, termo)) {
                saida.add(nota);
            }
        }
        return saida;
    }

    private static List<NoteEntry> separar(List<NoteEntry> lista, boolean fixadas) {
        List<NoteEntry> saida = new ArrayList<>();
        for (NoteEntry nota : lista) {
            if (nota.pinned() == fixadas) saida.add(nota);
        }
        return saida;
    }

    private String termoBusca() {
        // The term is empty unless search is open and its field exists, which disables filtering
        // everywhere.
        return buscaAberta && campoBusca != null
                ? campoBusca.getValue().toLowerCase(Locale.ROOT).trim() : "";
    }

    /** Onde a lista de conteúdo começa (abrindo, a busca empurra para baixo). */
    private int topoConteudo(int y) {
        // The content top moves with the search animation: y+52 when search is closed and y+94
        // when it is fully open, so cards slide down under the bar.
        return y + 52 + Math.round(buscaV.get() * 42f);
    }

    /** Mural: cabeçalho grande + trilho de fixadas + lista de cartões + barra de "Nova nota". */
    private void desenharMural(AppContext app, int x, int y, int w, int h, int pontX, int pontY) {
        GuiGraphics g = app.graphics();
        DeviceTheme t = app.theme();
        int accent = corDeDestaque(t);

        // --- Cabeçalho: título grande + contagem. ---
        tituloGrande(app, "Notes", x + 16, y + 10, 1.6F, t.onSurface);
        int totalNotas = app.snapshot().notes().notes().size();
        int pinnedCount = 0;
        for (NoteEntry nota : app.snapshot().notes().notes()) {
            if (nota.pinned()) pinnedCount++;
        }
        // The subtitle shows result count while searching, otherwise the total, for example "3
        // notes · 1 pinned". The pinned part is shown only when at least one note is pinned.
        String sub = buscaAberta && !termoBusca().isEmpty()
                ? notasFiltradas(app).size() + " result" + (notasFiltradas(app).size() == 1 ? "" : "s")
                : totalNotas + (totalNotas == 1 ? " note" : " notes")
                + (pinnedCount > 0 ? " · " + pinnedCount + " pinned" : "");
        draw(app, fit(app, sub, w - 80), x + 16, y + 32, apagado(t));

        // --- Lupa no cabeçalho + a barra de busca inline: desce abaixo do
        // cabeçalho (empurrando o conteúdo), fecha no X. ---
        int[] sb = areaLupa(x, y, w);
        int chip = t.dark ? withAlpha(t.onSurface, 22) : 0xFFE4E9F1;
        boolean sobLupa = inside(pontX, pontY, sb[0] - 4, sb[1] - 4, sb[2] + 8, sb[3] + 8);
        int fundoLupa = buscaAberta ? accent
                : sobLupa ? (t.dark ? withAlpha(t.onSurface, 40) : 0xFFD8DFEA) : chip;
        roundedPanel(g, sb[0], sb[1], sb[2], sb[3], sb[3] / 2, fundoLupa, 0);
        glifoLupa(g, sb[0] + 14, sb[1] + 14, buscaAberta ? t.onPrimary : t.onSurface);

        buscaV.set(buscaAberta ? 1f : 0f);
        float sv = buscaV.get();
        if (sv > 0.01f) {
            // The search bar slides in from 12 px above its rest position. At sv=0 it sits at
            // y+40, and at sv=1 at y+52, which is the row the close-X click test in toqueNoMural
            // assumes.
            int sy = y + 52 - Math.round((1f - sv) * 12f);
            Motion.withAlpha(g, sv, () -> {
                roundedPanel(g, x + MARGEM, sy, w - MARGEM * 2, BUSCA_H, BUSCA_H / 2, superficieAlta(t), 0);
                glifoLupa(g, x + MARGEM + 16, sy + BUSCA_H / 2, apagado(t));
                // X para fechar a busca (hit box de 36px).
                boolean sobX = inside(pontX, pontY, x + w - MARGEM - 34, sy - 1, 36, 36);
                fillCircle(g, x + w - MARGEM - 16, sy + BUSCA_H / 2, 11,
                        sobX ? withAlpha(apagado(t), 60) : withAlpha(apagado(t), 26));
                glifoX(g, x + w - MARGEM - 16, sy + BUSCA_H / 2, apagado(t));
            });
            if (buscaAberta) {
                montarCampoBusca(app, x + MARGEM + 30, sy + 11, w - MARGEM * 2 - 58, BUSCA_H - 22);
                if (termoBusca().isEmpty()) {
                    draw(app, "Search titles, text or tasks", x + MARGEM + 30, sy + 12,
                            withAlpha(apagado(t), 130));
                }
            }
        } else if (campoBusca != null) {
            soltarCampoBusca();
        }

        List<NoteEntry> lista = notasFiltradas(app);

        // Barra "Nova nota" no rodapé, compartilhada por todos os estados.
        int[] nb = areaBarraNova(x, y, w, h);

        // --- Estado vazio. ---
        if (lista.isEmpty()) {
            // The empty state sits at least 16 px below the content top, or at 24% of the height,
            // whichever is lower.
            int anchor = y + Math.max(topoConteudo(y) - y + 16, h * 24 / 100);
            fillCircle(g, x + w / 2, anchor + 24, 34, withAlpha(accent, 34));
            AppIcons.blit(g, "Notes", x + (w - 48) / 2, anchor, 48);
            textoEscaladoNoCentro(g, Fonts.bold(), termoBusca().isEmpty() ? "No notes" : "No results",
                    x + w / 2, anchor + 62, 1.20F, t.onSurface);
            drawCentered(app, termoBusca().isEmpty() ? "Write down your first idea" : "Try a different search",
                    x, anchor + 82, w, apagado(t));
            desenharBarraNova(app, nb, accent, pontX, pontY);
            return;
        }

        // --- Seção PINNED (trilho horizontal). ---
        List<NoteEntry> noTopo = separar(lista, true);
        List<NoteEntry> demais = separar(lista, false);
        int listTop = topoConteudo(y);
        if (!noTopo.isEmpty()) {
            desenharTrilhoFixadas(app, x, listTop, w, noTopo, pontX, pontY);
            // 122 is the height the pinned rail takes: 16 for the label, 92 for the cards and 14
            // of spacing. toqueNoMural adds the same 122, and the two must stay equal or taps land
            // on the wrong card.
            listTop += 122;
        }

        // --- Lista de cartões de altura automática. ---
        int listBottom = nb[1] - 8; // acima da barra "Nova nota"
        if (!demais.isEmpty()) {
            String rotulo = noTopo.isEmpty() ? "ALL" : "MOST RECENT";
            drawScaled(g, Fonts.bold(), rotulo, x + MARGEM + 2, listTop, 0.85F, apagado(t));
            drawScaledRight(g, app.font(), demais.size() + (demais.size() == 1 ? " note" : " notes"),
                    x + w - MARGEM, listTop, 0.85F, withAlpha(apagado(t), 150));
        }
        int cardsTop = listTop + ROTULO_FIX_H;
        int desloc = coluna.getInt();
        scissorLogical(app, x, cardsTop - 4, x + w, listBottom);
        g.pose().pushPose();
        g.pose().translate(0, -desloc, 0);
        int cy = cardsTop;
        for (NoteEntry nota : demais) {
            int ch = alturaCartao(app, nota, w - MARGEM * 2);
            // The pointer's y is shifted by the scroll offset because the cards are drawn inside a
            // translate of -desloc. Hover testing in content coordinates needs the same shift.
            desenharCartao(app, nota, x + MARGEM, cy, w - MARGEM * 2, ch, pontX, pontY + desloc);
            cy += ch + 10;
        }
        g.pose().popPose();
        semRecorte(app);
        // The scroll limit is content height minus visible height, floored at 0. With 600 px of
        // cards in a 400 px area the column scrolls up to 200.
        coluna.setMax(Math.max(0, (cy - cardsTop) - (listBottom - cardsTop)));

        desenharBarraNova(app, nb, accent, pontX, pontY);
    }

    // -------------------- Geometria do mural (render e clique compartilham) --

    private static int[] areaLupa(int x, int y, int w) {
        return new int[]{ x + w - 44, y + 10, 28, 28 };
    }

    /** Barra "New note" no rodapé do mural. */
    private static int[] areaBarraNova(int x, int y, int w, int h) {
        return new int[]{ x + MARGEM, y + h - BARRA_NOVA_H - 10, w - MARGEM * 2, BARRA_NOVA_H };
    }

    private void desenharBarraNova(AppContext app, int[] b, int accent, int pontX, int pontY) {
        GuiGraphics g = app.graphics();
        DeviceTheme t = app.theme();
        boolean hov = inside(pontX, pontY, b[0], b[1], b[2], b[3]);
        g.pose().pushPose();
        if (afundouNova) Motion.scaleAround(g, b[0] + b[2] / 2f, b[1] + b[3] / 2f, 1f - 0.03f * afundar.get());
        veuPilula(g, b[0] + 10, b[1] + 3, b[2] - 20, b[3], withAlpha(accent, 34));
        pill(g, b[0], b[1], b[2], b[3], hov ? withAlpha(accent, 230) : accent);
        int cx = b[0] + b[2] / 2;
        int cy = b[1] + b[3] / 2;
        int on = v2OnAccent(accent);
        int tw = Fonts.bold().width("New note");
        glifoMais(g, cx - tw / 2 - 12, cy, on);
        draw(g, Fonts.bold(), "New note", cx - tw / 2 + 2, cy - 4, on);
        g.pose().popPose();
    }

    // -------------------- Trilho de fixadas --------------------

    /** Posição X de um card fixado no trilho (clique e desenho). */
    private static int fixCardX(int x, int i, int off) {
        return x + MARGEM + i * (CARD_FIX_W + 8) - off;
    }

    private void desenharTrilhoFixadas(AppContext app, int x, int top, int w, List<NoteEntry> noTopo, int pontX, int pontY) {
        GuiGraphics g = app.graphics();
        DeviceTheme t = app.theme();
        glifoTachinha(g, x + MARGEM + 1, top - 2, corDeDestaque(t));
        drawScaled(g, Fonts.bold(), "PINNED", x + MARGEM + 16, top, 0.85F, apagado(t));
        // The rail is n cards of 152 px with 8 px gaps and no trailing gap. Three cards give
        // 3*160-8 = 472 px, and the scroll limit is whatever exceeds the inner width.
        int total = noTopo.size() * (CARD_FIX_W + 8) - 8;
        trilho.setMax(Math.max(0, total - (w - MARGEM * 2)));
        int off = trilho.getInt();
        int cy = top + ROTULO_FIX_H;
        scissorLogical(app, x, cy - 2, x + w, cy + CARD_FIX_H + 2);
        for (int i = 0; i < noTopo.size(); i++) {
            NoteEntry nota = noTopo.get(i);
            int cx = fixCardX(x, i, off);
            // Cards wholly outside the screen width are skipped. The scissor would hide them
            // anyway, so this only saves drawing.
            if (cx > x + w || cx + CARD_FIX_W < x) continue;
            int cor = corDoCartao(t, nota);
            int fg = v2OnAccent(cor);
            g.pose().pushPose();
            // The pressed card shrinks by up to 3% around its center as the press value runs from
            // 0 to 1.
            if (nota.id().equals(notaAfundada)) Motion.scaleAround(g, cx + CARD_FIX_W / 2f, cy + CARD_FIX_H / 2f, 1f - 0.03f * afundar.get());
            sombraCartao(g, t, cx, cy, CARD_FIX_W, CARD_FIX_H, 16);
            roundedPanel(g, cx, cy, CARD_FIX_W, CARD_FIX_H, 16, cor, 0);
            if (inside(pontX, pontY, cx, cy, CARD_FIX_W, CARD_FIX_H)) {
                veuArredondado(g, cx, cy, CARD_FIX_W, CARD_FIX_H, 16, withAlpha(fg, 0x10));
            }
            glifoTachinha(g, cx + CARD_FIX_W - 18, cy + 8, withAlpha(fg, 0xBE));
            String cabecalho = blank(nota.title(), "Untitled");
            draw(g, Fonts.bold(), fit(Fonts.bold(), cabecalho, CARD_FIX_W - 34), cx + 12, cy + 12, fg);
            int ty = cy + 28;
            for (String linha : quebrarTexto(app, blank(nota.body(), ""), CARD_FIX_W - 24, 3)) {
                draw(app, linha, cx + 12, ty, withAlpha(fg, 0xAA));
                ty += 11;
            }
            List<String> itens = lerTarefas(nota.tasks());
            if (!itens.isEmpty()) {
                barraProgresso(g, cx + 12, cy + CARD_FIX_H - 14, CARD_FIX_W - 24,
                        contarFeitas(itens), itens.size(), withAlpha(fg, 0x3C), fg);
            }
            g.pose().popPose();
        }
        semRecorte(app);
    }

    /** Barra fina de progresso do checklist (fatia arredondada proporcional). */
    private static void barraProgresso(GuiGraphics g, int x, int y, int w, int done, int total,
                                       int trackColor, int fillColor) {
        pill(g, x, y, w, 4, trackColor);
        // The filled width is proportional but never under 4 px, so one done task out of many
        // still shows a visible dot. For w=100, done=1 and total=3 the width is 33. Nothing is
        // filled when done is 0, and total<=0 gives 0 instead of dividing by zero.
        int fw = total <= 0 ? 0 : Math.max(4, w * done / total);
        if (done > 0) pill(g, x, y, fw, 4, fillColor);
    }

    // -------------------- Cartão de nota (altura automática) --------------------

    private void desenharCartao(AppContext app, NoteEntry nota, int cx, int cy, int cw, int ch, int pontX, int pontY) {
        GuiGraphics g = app.graphics();
        DeviceTheme t = app.theme();
        int lombada = corLombada(nota);
        g.pose().pushPose();
        if (nota.id().equals(notaAfundada)) Motion.scaleAround(g, cx + cw / 2f, cy + ch / 2f, 1f - 0.02f * afundar.get());
        sombraCartao(g, t, cx, cy, cw, ch, 16);
        roundedPanel(g, cx, cy, cw, ch, 16, superficie(t), 0);

        // Tintura sutil da cor da lombada para diferenciar os cards (mais
        // leve no claro, um pouco mais forte no escuro).
        veuArredondado(g, cx, cy, cw, ch, 16, withAlpha(lombada, t.dark ? 0x1A : 0x0E));
        // Lombada: tira arredondada da paleta na borda esquerda.
        roundedPanel(g, cx, cy + 8, 5, ch - 16, 2, lombada, 0);

        // Realce sob o ponteiro, que acende ao entrar num cartão novo.
        boolean hov = inside(pontX, pontY, cx, cy, cw, ch);
        // The hover highlight restarts its fade only when the pointer moves onto a different card.
        if (hov) {
            if (!nota.id().equals(notaSobMouse)) {
                notaSobMouse = nota.id();
                realceV.snap(0f);
                realceV.set(1f);
            }
            veuArredondado(g, cx, cy, cw, ch, 16, withAlpha(t.onSurface, Math.round(16 * realceV.get())));
        }

        int tx = cx + 18; // area de texto apos a faixa da lombada
        int textW = cw - 30;
        int ty = cy + 11;
        draw(g, Fonts.bold(), fit(Fonts.bold(), blank(nota.title(), "Untitled"), textW), tx, ty, t.onSurface);
        ty += 14;

        // Previa do corpo, ate 2 linhas.
        String corpo = nota.body();
        if (temTexto(corpo)) {
            for (String linha : quebrarTexto(app, corpo, textW, 2)) {
                draw(app, linha, tx, ty, apagado(t));
                ty += 11;
            }
        }

        // Rotulo do checklist ("N of M tasks") + barra de progresso.
        java.util.List<String> itens = lerTarefas(nota.tasks());
        if (!itens.isEmpty()) {
            int feitas = contarFeitas(itens);
            String rotulo = feitas + " of " + itens.size() + (itens.size() == 1 ? " task" : " tasks");
            int rw = app.font().width(rotulo);
            barraProgresso(g, tx, ty + 5, textW - rw - 10, feitas, itens.size(),
                    superficieAlta(t),
                    feitas == itens.size() ? 0xFF34D399 : lombada);
            drawScaledRight(g, app.font(), rotulo, cx + cw - 12, ty + 1, 0.85F, apagado(t));
            ty += 16;
        }

        // Lembrete com sino + rotulo, quando a nota tem um.
        String lembrete = nota.reminder();
        if (temTexto(lembrete)) {
            String rTxt = fit(app, lembrete, textW - 34);
            int cwid = Math.min(app.font().width(rTxt) + 28, textW);
            pill(g, tx, ty + 2, cwid, 18, withAlpha(lombada, 46));
            glifoSino(g, tx + 10, ty + 11, lombada);
            draw(app, rTxt, tx + 20, ty + 7, t.onSurface);
        }
        g.pose().popPose();
    }

    private static boolean temTexto(String s) {
        return s != null && !s.isBlank();
    }

    /** Altura automatica do cartao de uma nota, conforme o conteudo visivel. */
    private int alturaCartao(AppContext app, NoteEntry nota, int cw) {
        // This height must match what desenharCartao actually draws, because the click test in
        // toqueNoMural walks the cards with the same numbers. Base 36, plus 11 per body line (max
        // 2), plus 16 with tasks, plus 22 with a reminder, never below 46. Title, two body lines
        // and tasks give 36+22+16 = 74.
        int ch = 36;
        String corpo = nota.body();
        // cw-30 is the same text width desenharCartao uses (textW), so the line count here matches
        // the lines drawn.
        if (temTexto(corpo)) ch += quebrarTexto(app, corpo, cw - 30, 2).size() * 11;
        if (!lerTarefas(nota.tasks()).isEmpty()) ch += 16;
        if (temTexto(nota.reminder())) ch += 22;
        return Math.max(46, ch);
    }

    // -------------------- Cores (campo color do snapshot) --------------------

    /** Quantidade de cores da paleta. */
    private static final int CORES = PALETA_ESCURA.length;

    /** Faixa de um indice bruto (wrap seguro para negativos/overflow). */
    private static int naFaixa(int bruto) {
        // Math.floorMod keeps the index in 0..CORES-1 even for negative input. With 8 colors, -3
        // maps to 5 and 11 maps to 3, so any hash or stored value can index the palettes.
        return Math.floorMod(bruto, CORES);
    }

    /** Cor quando a nota nao tem uma escolhida: indice por hash do UUID. */
    private static int corPorHash(UUID id) {
        return naFaixa(id.hashCode());
    }

    private static int[] paleta(DeviceTheme t) {
        return t.dark ? PALETA_ESCURA : PALETA_CLARA;
    }

    /** Indice de cartao: explicito do campo {@code color}, senao deterministico pelo id. */
    private static int indiceCor(NoteEntry nota) {
        // A negative color field means no color was chosen, so the index comes from the id's hash
        // and stays the same for that note on every frame. Any other value is wrapped into range,
        // never rejected.
        return nota.color() < 0 ? corPorHash(nota.id()) : naFaixa(nota.color());
    }

    private static int corDoCartao(DeviceTheme t, NoteEntry nota) {
        return paleta(t)[indiceCor(nota)];
    }

    private static int corLombada(NoteEntry nota) {
        return LOMBADAS[indiceCor(nota)];
    }

    /**
     * Retângulo arredondado preenchido com UMA cor: miolo inteiro e as
     * linhas dos cantos recuadas pelo arco.
     */
    private static void veuArredondado(GuiGraphics g, int x, int y, int w, int h, int radius, int color) {
        if (w <= 0 || h <= 0) return;
        // The radius is capped at half the shorter side, so the top and bottom arcs never overlap.
        // A 10x6 box with radius 16 gets r=3.
        int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        g.fill(x, y + r, x + w, y + h - r, color);
        for (int i = 0; i < r; i++) {
            // Each arc row is inset by r minus the circle's half-width at that row. For r=4: row 0
            // gives round(4 - sqrt(16-9)) = round(1.35) = 1, and row 3 gives round(4 - 4) = 0, so
            // the corners curve inward toward the top and bottom edges.
            int inset = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            g.fill(x + inset, y + i, x + w - inset, y + i + 1, color);
            g.fill(x + inset, y + h - i - 1, x + w - inset, y + h - i, color);
        }
    }

    /**
     * Sombra do cartão claro: duas linhas translúcidas logo abaixo dele.
     * Nada no dark.
     */
    private static void sombraCartao(GuiGraphics g, DeviceTheme t, int x, int y, int w, int h, int r) {
        if (t.dark) return;
        g.fill(x + r - 2, y + h, x + w - r + 2, y + h + 1, 0x14000000);
        g.fill(x + r + 4, y + h + 1, x + w - r - 4, y + h + 2, 0x09000000);
    }

    /** Faixa horizontal inteiramente arredondada preenchida (veu antes da pilula). */
    private static void veuPilula(GuiGraphics g, int x, int y, int w, int h, int color) {
        veuArredondado(g, x, y, w, h, h / 2, color);
    }

    private static void glifoX(GuiGraphics g, int cx, int cy, int cor) {
        for (int i = 0; i < 8; i++) {
            int linha = cy - 4 + i;
            g.fill(cx - 4 + i, linha, cx - 2 + i, linha + 2, cor);
            g.fill(cx + 2 - i, linha, cx + 4 - i, linha + 2, cor);
        }
    }

    /** Lupa: anel + cabo diagonal. */
    private static void glifoLupa(GuiGraphics g, int cx, int cy, int color) {
        ring(g, cx - 1, cy - 1, 5, 2, color);
        for (int i = 0; i < 4; i++) {
            g.fill(cx + 3 + i, cy + 3 + i, cx + 5 + i, cy + 5 + i, color);
        }
    }

    // =================================================================
    // Editor — faixa-hero na cor da nota com voltar/fixar/excluir, título,
    // corpo em caixa, tarefas com progresso, campos de tarefa e lembrete,
    // dock de ações (ou gaveta de cores) e barra de salvar.
    // =================================================================

    /** Editor com animação de entrada (desliza para cima e aparece). */
    private void desenharEditor(AppContext app, int x, int y, int w, int h, int pontX, int pontY) {
        float e = entradaEditor.t(200, Motion.OUT_CUBIC);
        // The editor slides up from 20 px below and fades in over 200 ms. The offset is kept in a
        // field so ancorarCampo can move the text fields by the same amount.
        deslocEditor = Math.round((1f - e) * 20f);
        GuiGraphics g = app.graphics();
        g.pose().pushPose();
        g.pose().translate(0, deslocEditor, 0);
        Motion.withAlpha(g, e, () -> desenharMioloEditor(app, x, y, w, h, pontX, pontY));
        g.pose().popPose();
    }

    private void desenharMioloEditor(AppContext app, int x, int y, int w, int h, int pontX, int pontY) {
        GuiGraphics g = app.graphics();
        DeviceTheme t = app.theme();
        int accent = corDeDestaque(t);
        int heroColor = lombadaEditor();
        int heroFg = v2OnAccent(heroColor);

        // --- Faixa-hero na cor da lombada, com gradiente escuro na base. ---
        roundedPanel(g, x, y, w, TOPO_EDITOR_H, 22, heroColor, 0);
        g.fillGradient(x, y + TOPO_EDITOR_H - 26, x + w, y + TOPO_EDITOR_H, 0, 0x33000000);

        // Voltar.
        int[] back = areaVoltar(x, y);
        boolean sobBack = sobreBotao(pontX, pontY, back);
        roundedPanel(g, back[0], back[1], back[2], back[3], back[3] / 2, withAlpha(heroFg, sobBack ? 56 : 26), 0);
        glifoSeta(g, back[0] + 15, back[1] + 14, heroFg);

        // Fixar: cheio quando ativo.
        boolean isPinned = fixadaAtual;
        int[] pin = areaFixar(x, y, w);
        boolean sobPin = sobreBotao(pontX, pontY, pin);
        roundedPanel(g, pin[0], pin[1], pin[2], pin[3], pin[3] / 2,
                isPinned ? withAlpha(heroFg, 200) : withAlpha(heroFg, sobPin ? 56 : 26), 0);
        glifoTachinha(g, pin[0] + 9, pin[1] + 7, isPinned ? heroColor : heroFg);

        // Lixeira (excluir ou descartar o rascunho), com toque vermelho suave.
        int[] del = areaLixeira(x, y, w);
        boolean sobDel = sobreBotao(pontX, pontY, del);
        roundedPanel(g, del[0], del[1], del[2], del[3], del[3] / 2,
                withAlpha(0xFFFF5A5F, sobDel ? 120 : 60), 0);
        glifoLixeira(g, del[0] + 14, del[1] + 14, 0xFFFFD7D8);

        // Título ancorado na parte de baixo da faixa; abaixo dele, o carimbo
        // de edição e a contagem de tarefas.
        int fieldX = x + MARGEM + 6;
        int fieldW = w - MARGEM * 2 - 12;
        int titleY = y + TOPO_EDITOR_H - 46;
        if (campoTitulo != null) {
            campoTitulo.transparentBg = true;
            campoTitulo.setTextColor(heroFg);
        }
        ancorarCampo(campoTitulo, fieldX, titleY, fieldW, TITULO_H);
        Optional<NoteEntry> nAtual = app.snapshot().notes().notes().stream()
                .filter(n -> n.id().equals(notaAberta)).findFirst();
        String carimbo = ehRascunho ? "New draft"
                : "Edited " + carimboRelativo(app, nAtual.map(NoteEntry::editadoEm).orElse(0L));
        java.util.List<String> tasks = lerTarefas(listaTarefas);
        int feitas = contarFeitas(tasks);
        String resumo = tasks.isEmpty() ? carimbo : carimbo + " · " + feitas + "/" + tasks.size() + " tasks";
        drawScaled(g, app.font(), resumo, fieldX, y + TOPO_EDITOR_H - 16, 0.85F, withAlpha(heroFg, 200));

        // --- Descricao em caixa: campo direto, sem rotulo. ---
        int bodyTop = y + TOPO_EDITOR_H + VAO;
        int bodyBottom = y + h - RODAPE_EDITOR_H - 6;
        roundedPanel(g, x + MARGEM, bodyTop, w - MARGEM * 2, CORPO_H + 16, 16, superficie(t), 0);
        if (campoCorpo != null) {
            campoCorpo.transparentBg = true;
            campoCorpo.setTextColor(t.onSurface);
        }
        ancorarCampo(campoCorpo, x + MARGEM + 12, bodyTop + VAO, w - MARGEM * 2 - 24, CORPO_H);

        // --- Area de tarefas: rotulo, progresso e linhas marcaveis. ---
        int topoTarefas = topoTarefas(y);
        drawScaled(g, Fonts.bold(), "TASKS", x + MARGEM + 2, topoTarefas - 16, 0.85F, apagado(t));
        if (!tasks.isEmpty()) {
            barraProgresso(g, x + MARGEM + 60, topoTarefas - 14, w - MARGEM * 2 - 110, feitas, tasks.size(),
                    superficieAlta(t), feitas == tasks.size() ? 0xFF34D399 : accent);
            drawScaledRight(g, app.font(), feitas + "/" + tasks.size(), x + w - MARGEM, topoTarefas - 17,
                    0.85F, apagado(t));
        }

        int visiveis = Math.min(tasks.size(), linhasTarefaCabem(y, h));
        if (tasks.isEmpty()) {
            drawScaled(g, app.font(), "Nothing to do yet — type below and tap Task.",
                    x + MARGEM + 2, topoTarefas + 2, 0.85F, withAlpha(apagado(t), 170));
        }
        for (int i = 0; i < visiveis; i++) {
            String linha = tasks.get(i);
            boolean done = estaFeita(linha);
            int ry = topoTarefas + i * LINHA_TAREFA_H;
            boolean hov = inside(pontX, pontY, x + MARGEM, ry, w - MARGEM * 2, LINHA_TAREFA_H);
            if (hov) roundedPanel(g, x + MARGEM, ry, w - MARGEM * 2, LINHA_TAREFA_H - 2, 10, superficieAlta(t), 0);
            // Microinteração: a caixinha que acabou de ser marcada "pula".
            boolean nova = i == popTarefaIdx && popTarefa.running(260);
            // A just-toggled box starts at 1.35x and eases back to 1x over 200 ms. Only the row
            // stored in popTarefaIdx animates, and only while the 260 ms timer runs.
            float pop = nova ? 1f + 0.35f * (1f - popTarefa.t(200, Motion.OUT_BACK)) : 1f;
            caixinha(g, x + MARGEM + 14, ry + 10, done,
                    done ? 0xFF34D399 : t.onSurface, pop);
            String label = fit(app.font(), textoTarefa(linha), w - MARGEM * 2 - 44);
            draw(app, label, x + MARGEM + 26, ry + (LINHA_TAREFA_H - 9) / 2,
                    done ? withAlpha(apagado(t), 150) : t.onSurface);
            if (done) {
                // The strike-through on the just-toggled row grows from 0 to the label's full
                // width. Other done rows draw it fully at once.
                float grow = i == popTarefaIdx ? popTarefa.t(180, Motion.OUT_CUBIC) : 1f;
                int largRotulo = Math.round(app.font().width(label) * grow);
                if (largRotulo > 0) {
                    g.fill(x + MARGEM + 26, ry + 10, x + MARGEM + 26 + largRotulo,
                            ry + 11, withAlpha(apagado(t), 150));
                }
            }
        }
        if (tasks.size() > visiveis) {
            draw(app, "+" + (tasks.size() - visiveis) + " more", x + MARGEM + 26,
                    topoTarefas + visiveis * LINHA_TAREFA_H + 5, apagado(t));
        }

        // --- Campos de nova tarefa e de lembrete, em caixas próprias. ---
        int newY = Math.min(bodyBottom - 56, topoTarefas + Math.max(1, visiveis) * LINHA_TAREFA_H + 6);
        roundedPanel(g, x + MARGEM, newY, w - MARGEM * 2, 24, 12, superficieAlta(t), 0);
        glifoMais(g, x + MARGEM + 14, newY + 12, apagado(t));
        if (campoTarefa != null) {
            campoTarefa.transparentBg = true;
            campoTarefa.setTextColor(t.onSurface);
        }
        ancorarCampo(campoTarefa, x + MARGEM + 28, newY + 6, w - MARGEM * 2 - 38, 12);

        int remY = newY + 30;
        roundedPanel(g, x + MARGEM, remY, w - MARGEM * 2, 24, 12, superficieAlta(t), 0);
        glifoSino(g, x + MARGEM + 14, remY + 12, apagado(t));
        if (campoLembrete != null) {
            campoLembrete.transparentBg = true;
            campoLembrete.setTextColor(t.onSurface);
        }
        ancorarCampo(campoLembrete, x + MARGEM + 28, remY + 6, w - MARGEM * 2 - 38, 12);

        // --- Dock de ações ou gaveta de cores. ---
        int barY = y + h - RODAPE_EDITOR_H;
        if (gavetaCores) {
            float dt = gavetaT.t(280, Motion.OUT_BACK);
            int[] pal = paleta(t);
            int slotW = (w - MARGEM * 2) / pal.length;
            int atual = indiceCorEditor();
            roundedPanel(g, x + MARGEM, barY, w - MARGEM * 2, 40, 18, superficie(t), 0);
            for (int i = 0; i < pal.length; i++) {
                int scx = x + MARGEM + i * slotW + slotW / 2;
                int scy = barY + 20;
                // Onda: cada bolinha cresce um pouco depois da anterior.
                float in = Motion.clamp(dt * pal.length - i);
                // Dots grow from 40% to full size (13 px radius), with OUT_BACK overshooting
                // slightly before settling.
                int r = Math.round(13 * (0.4f + 0.6f * Motion.OUT_BACK.apply(in)));
                fillCircle(g, scx, scy, r, pal[i]);
                ring(g, scx, scy, r, 1, withAlpha(apagado(t), 90));
                if (i == atual) ring(g, scx, scy, r + 3, 2, accent);
            }
        } else {
            // Pílulas do dock; Book só fica ativo numa nota já salva.
            String[] labels = {"Color", "Task", "Reminder", "Book"};
            // Book stays disabled for a draft because the note has no saved copy yet. acaoDaPilula
            // repeats this check.
            boolean[] enabled = {true, true, true, !ehRascunho};
            for (int i = 0; i < labels.length; i++) {
                int[] c = areaPilula(x, y, w, h, i);
                boolean hov = enabled[i] && inside(pontX, pontY, c[0], c[1], c[2], c[3]);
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
                drawScaled(g, app.font(), labels[i], c[0] + 29, c[1] + (c[3] - 9) / 2, 0.85F, fg);
            }
        }

        // --- Barra "Save note" / "Create note". ---
        int[] save = areaSalvar(x, y, w, h);
        boolean hovSave = inside(pontX, pontY, save[0], save[1], save[2], save[3]);
        pill(g, save[0], save[1], save[2], save[3], hovSave ? withAlpha(accent, 230) : accent);
        drawCentered(g, Fonts.bold(), ehRascunho ? "Create note" : "Save note",
                save[0], save[1] + (save[3] - 9) / 2, save[2], v2OnAccent(accent));
    }

    // -------------------- Caixinha de tarefa --------------------

    /** Caixinha redonda; marcada vira disco com check. {@code pop} escala a caixinha no toque. */
    private static void caixinha(GuiGraphics g, int cx, int cy, boolean done, int fg, float pop) {
        if (pop != 1f) {
            g.pose().pushPose();
            Motion.scaleAround(g, cx, cy, pop);
        }
        if (done) {
            fillCircle(g, cx, cy, 6, fg);
            for (int i = 0; i < 2; i++) g.fill(cx - 3 + i, cy - 1 + i, cx - 1 + i, cy + 1 + i, 0x88000000);
            for (int i = 0; i < 3; i++) g.fill(cx - 1 + i, cy + 1 - i, cx + 1 + i, cy + 3 - i, 0x88000000);
        } else {
            ring(g, cx, cy, 6, 1, withAlpha(fg, 150));
        }
        if (pop != 1f) g.pose().popPose();
    }

    /** Índice de cor do editor (derivado ou escolhido na gaveta). */
    private int indiceCorEditor() {
        // A color picked in the drawer (0..7) takes priority. Otherwise the color follows the note
        // id's hash, as on the mural cards.
        if (corAtual >= 0) return naFaixa(corAtual);
        return notaAberta == null ? 0 : corPorHash(notaAberta);
    }

    private int lombadaEditor() {
        return LOMBADAS[indiceCorEditor()];
    }

    /** Cor de cartão da nota aberta, conforme o tema. */
    private int fundoEditor(DeviceTheme t) {
        return paleta(t)[indiceCorEditor()];
    }

    // -------------------- Geometria do editor (render e clique compartilham) --------------------

    /** Hit box folgado (≥36px) para botões menores. */
    private static boolean sobreBotao(int px, int py, int[] caixa) {
        // Buttons smaller than 36 px get their hit box padded evenly to about 36. A 28 px box
        // gains 4 on each side, and a 30 px box gains 3.
        int folgaX = Math.max(0, (36 - caixa[2]) / 2);
        int folgaY = Math.max(0, (36 - caixa[3]) / 2);
        return inside(px, py, caixa[0] - folgaX, caixa[1] - folgaY, caixa[2] + folgaX * 2, caixa[3] + folgaY * 2);
    }

    private static int[] areaVoltar(int x, int y) {
        return new int[]{x + MARGEM - 2, y + 8, 28, 28};
    }

    private static int[] areaFixar(int x, int y, int w) {
        return new int[]{x + w - MARGEM - 70, y + 8, 30, 30};
    }

    private static int[] areaLixeira(int x, int y, int w) {
        return new int[]{x + w - MARGEM - 32, y + 8, 30, 30};
    }

    /** Pílula {@code i} (0..3) do dock de ações. */
    private static int[] areaPilula(int x, int y, int w, int h, int i) {
        // Four pills share the inner width with three 6 px gaps (the 18). With an inner width of
        // 298 each pill is 70 px.
        int cw = (w - MARGEM * 2 - 18) / 4;
        return new int[]{x + MARGEM + i * (cw + 6), y + h - RODAPE_EDITOR_H, cw, PILULA_H};
    }

    private static int[] areaSalvar(int x, int y, int w, int h) {
        // The save bar sits under the pill row: the footer top plus the pill height (32), VAO (10)
        // and 2, which is 44 px down.
        return new int[]{x + MARGEM, y + h - RODAPE_EDITOR_H + PILULA_H + VAO + 2, w - MARGEM * 2, 40};
    }

    private static int topoTarefas(int y) {
        // The task list starts below the hero, the body box and a label/title band: y + 104 + 10 +
        // 62 + 16 + 26 = y + 218. Render and click both call this, so they always agree.
        return y + TOPO_EDITOR_H + VAO + CORPO_H + ROTULO_FIX_H + TITULO_H;
    }

    /** Quantas linhas de tarefa cabem acima dos campos de tarefa e lembrete. */
    private static int linhasTarefaCabem(int y, int h) {
        // The space left above the task and reminder inputs and the footer is h - 380 from y. With
        // h=500 that is 120 px, or 5 rows of 22. At least one row is always reported.
        int room = (y + h - RODAPE_EDITOR_H - VAO - 56) - topoTarefas(y);
        return Math.max(1, room / LINHA_TAREFA_H);
    }

    // =================================================================
    // Glifos vetoriais (fills) — ícones monocromáticos.
    // =================================================================

    /** Faixas do glifo da tachinha: {y0, y1, x0, x1}. */
    private static final int[][] TACHINHA = {
            {0, 4, 2, 10}, {4, 6, 3, 9}, {6, 8, 4, 8},
            {8, 10, 5, 7}, {10, 14, 5, 6}
    };

    /** Separadores aceitos entre tarefas. */
    private static final String CORTES = ";\n";
    /** Separador usado ao gravar a lista de tarefas. */
    private static final String COLA = "; ";

    /** Tachinha desenhada a partir de {@link #TACHINHA}. */
    private static void glifoTachinha(GuiGraphics g, int px, int py, int cor) {
        for (int[] faixa : TACHINHA) {
            g.fill(px + faixa[2], py + faixa[0], px + faixa[3], py + faixa[1], cor);
        }
    }

    private static void glifoSeta(GuiGraphics g, int cx, int cy, int color) {
        for (int i = 0; i < 4; i++) {
            g.fill(cx - i, cy - 4 + i, cx - i + 2, cy - 2 + i, color);
            g.fill(cx - i, cy + 2 - i, cx - i + 2, cy + 4 - i, color);
        }
    }

    private static void glifoCheck(GuiGraphics g, int cx, int cy, int color) {
        for (int i = 0; i < 4; i++) g.fill(cx - 6 + i, cy - 1 + i, cx - 4 + i, cy + 1 + i, color);
        for (int i = 0; i < 6; i++) g.fill(cx - 2 + i, cy + 2 - i, cx + i, cy + 4 - i, color);
    }

    private static void glifoMais(GuiGraphics g, int cx, int cy, int color) {
        g.fill(cx - 5, cy - 1, cx + 5, cy + 1, color);
        g.fill(cx - 1, cy - 5, cx + 1, cy + 5, color);
    }

    private static void glifoSino(GuiGraphics g, int cx, int cy, int color) {
        g.fill(cx - 1, cy - 8, cx + 1, cy - 6, color);
        roundedPanel(g, cx - 5, cy - 6, 10, 8, 5, color, 0);
        g.fill(cx - 7, cy + 1, cx + 7, cy + 3, color);
        g.fill(cx - 2, cy + 3, cx + 2, cy + 5, color);
    }

    private static void glifoLivro(GuiGraphics g, int cx, int cy, int color) {
        roundedPanel(g, cx - 8, cy - 6, 16, 12, 3, color, 0);
        g.fill(cx - 1, cy - 6, cx + 1, cy + 6, 0x88000000);
        g.fill(cx - 6, cy - 3, cx - 2, cy - 2, 0x55000000);
        g.fill(cx + 2, cy - 3, cx + 6, cy - 2, 0x55000000);
        g.fill(cx - 6, cy, cx - 2, cy + 1, 0x55000000);
        g.fill(cx + 2, cy, cx + 6, cy + 1, 0x55000000);
    }

    private static void glifoPaleta(GuiGraphics g, int cx, int cy, int color) {
        ring(g, cx, cy, 8, 2, color);
        fillCircle(g, cx - 3, cy - 3, 2, color);
        fillCircle(g, cx + 3, cy - 2, 2, color);
        fillCircle(g, cx, cy + 3, 2, color);
    }

    private static void glifoLixeira(GuiGraphics g, int cx, int cy, int color) {
        g.fill(cx - 3, cy - 7, cx + 3, cy - 5, color);
        g.fill(cx - 6, cy - 5, cx + 6, cy - 3, color);
        roundedPanel(g, cx - 5, cy - 3, 10, 11, 2, color, 0);
    }

    // =================================================================
    // Utilitários de texto e vista.
    // =================================================================

    /** Título em fonte bold escalada, começando em {@code x}. */
    private static void tituloGrande(AppContext app, String texto, int x, int y, float escala, int cor) {
        Font f = Fonts.bold();
        // Given a center point, x is turned into the left edge by adding half the scaled width.
        textoEscaladoNoCentro(app.graphics(), f, texto, x + Math.round(f.width(texto) * escala / 2f), y, escala, cor);
    }

    /** Idade relativa de um carimbo no tempo do mundo; "just now" quando desconhecida ou recente. */
    private static String carimboRelativo(AppContext app, long carimbo) {
        ClientLevel mundo = Minecraft.getInstance().level;
        // An unknown stamp (0 or below) or no loaded world shows "just now". The age is measured
        // in world game time.
        if (carimbo <= 0 || mundo == null) return "just now";
        String idade = ChatRegras.idade(mundo.getGameTime() - carimbo);
        return "now".equals(idade) ? "just now" : idade + " ago";
    }

    private void ancorarCampo(TextField campo, int x, int y, int w, int h) {
        if (campo == null) return;
        campo.setX(x);
        // The slide-in offset is added by hand so each field stays aligned with the box drawn
        // under the pose translate.
        campo.setY(y + deslocEditor);
        campo.setWidth(w);
        campo.setHeight(h);
        campo.visible = true;
    }

    // =================================================================
    // Tarefas — formato "a; b" e prefixo "[x] " para concluída.
    // =================================================================

    /** As tarefas ficam separadas por {@code ;} ou quebra de linha; o marcador de feito é o PREFIXO {@code [x]}. */
    private static List<String> lerTarefas(String campo) {
        List<String> itens = new ArrayList<>();
        if (campo == null) return itens;
        int inicio = 0;
        for (int i = 0; i <= campo.length(); i++) {
            // The end of the string also closes a piece, and the || stops charAt from being called
            // at i == length. "a;;b\n c" yields [a, b, c]: empty and blank pieces are dropped and
            // each item is trimmed.
            boolean fimDoPedaco = i == campo.length() || CORTES.indexOf(campo.charAt(i)) >= 0;
            if (!fimDoPedaco) continue;
            String pedaco = campo.substring(inicio, i);
            if (!pedaco.isBlank()) itens.add(pedaco.trim());
            inicio = i + 1;
        }
        return itens;
    }

    private static boolean estaFeita(String item) {
        // The done prefix is matched without regard to case, so "[X] buy" also counts as done.
        return item.length() >= MARCA_FEITA.length()
                && item.substring(0, MARCA_FEITA.length()).equalsIgnoreCase(MARCA_FEITA);
    }

    private static String textoTarefa(String item) {
        return estaFeita(item) ? item.substring(MARCA_FEITA.length()).trim() : item;
    }

    private static int contarFeitas(List<String> itens) {
        int feitas = 0;
        for (String item : itens) {
            if (estaFeita(item)) feitas++;
        }
        return feitas;
    }

    /** Marca/desmarca a tarefa {@code idx} (posição na ordem da lista completa). */
    private void virarTarefa(int idx) {
        List<String> itens = lerTarefas(listaTarefas);
        if (idx < 0 || idx >= itens.size()) return;
        String item = itens.get(idx);
        // Toggling rewrites the list joined with "; ". Items that were separated by newlines come
        // back separated by "; ".
        itens.set(idx, estaFeita(item) ? textoTarefa(item) : MARCA_FEITA + textoTarefa(item));
        listaTarefas = String.join(COLA, itens);
        popTarefaIdx = idx;
        popTarefa.start();
    }

    /** Lista de tarefas da nota aberta; o campo de tarefa só guarda a que está sendo digitada. */
    private String listaTarefas = "";

    private void trocarLista(String todas) {
        listaTarefas = todas;
        if (campoTarefa != null) campoTarefa.setValue("");
    }

    /** Fecha a tarefa digitada, se houver, e zera o campo. Devolve se fechou. */
    private boolean fecharTarefaDigitada() {
        String digitado = campoTarefa == null ? "" : campoTarefa.getValue().trim();
        if (digitado.isEmpty()) return false;
        // This has the same join rule as tarefasParaSalvar, but here the list is committed and the
        // input field is cleared.
        trocarLista(listaTarefas.isBlank() ? digitado : listaTarefas + COLA + digitado);
        return true;
    }

    /** Lista final com a tarefa em digitação já fechada, sem mutar o estado do editor. */
    private String tarefasParaSalvar() {
        String digitado = campoTarefa == null ? "" : campoTarefa.getValue().trim();
        if (digitado.isEmpty()) return listaTarefas;
        // The typed task is included in what gets saved, even if Task or Enter was never pressed.
        // The editor state is not changed.
        return listaTarefas.isBlank() ? digitado : listaTarefas + COLA + digitado;
    }

    private static String ouVazio(String texto) {
        return texto == null ? "" : texto;
    }

    // =================================================================
    // TextField — layout do formulário do editor.
    // =================================================================

    /** Cria uma {@code TextField} fora da tela, com dica e limite de caracteres. */
    private TextField novoCampo(AppContext app, Font fonte, int altura, String dica, int limite) {
        // New fields start far off-screen, with a placeholder width, until ancorarCampo places
        // them on the next editor frame.
        TextField campo = new TextField(fonte, -9999, -9999, 100, altura, Component.literal(dica), app.theme());
        campo.setMaxLength(limite);
        return campo;
    }

    /** Atalho para iterar os quatro campos do formulário. */
    private TextField[] camposDoEditor() {
        return new TextField[]{ campoTitulo, campoCorpo, campoTarefa, campoLembrete };
    }

    /** Monta o formulário do editor no primeiro frame da vista EDITOR. */
    private void montarCamposEditor(AppContext app) {
        // The form is built only once per opening. If the current screen is not a CelularScreen,
        // nothing is built and the next frame tries again.
        if (campoTitulo != null) return;
        try {
            Screen aberta = Minecraft.getInstance().screen;
            if (!(aberta instanceof CelularScreen celular)) return;
            donoDoEditor = app.ownerId();

            campoTitulo = novoCampo(app, Fonts.bold(), 16, "Note title", 128);
            campoCorpo = novoCampo(app, app.font(), 36, "Write anything you want to remember…", 4096);
            campoTarefa = novoCampo(app, app.font(), 16, "Add task", 180);
            campoLembrete = novoCampo(app, app.font(), 16, "Reminder note", 256);

            // The fields are registered with the screen before their values are filled.
            for (TextField campo : camposDoEditor()) celular.porWidgetDeApp(campo);

            listaTarefas = "";

            // A draft starts with empty fields and focus on the title. original stays null, so
            // enviarEditor can only create, never edit.
            if (ehRascunho) {
                for (TextField campo : camposDoEditor()) campo.setValue("");
                celular.setFocusedWidget(campoTitulo);
                return;
            }

            // If the open id is not in the snapshot, the fields stay empty and original stays
            // null, so saving sends nothing for that note.
            for (NoteEntry nota : app.snapshot().notes().notes()) {
                if (!nota.id().equals(notaAberta)) continue;
                original = nota;
                campoTitulo.setValue(ouVazio(nota.title()));
                campoCorpo.setValue(ouVazio(nota.body()));
                // Cursor no início, sem selecionar o texto inteiro.
                for (TextField t : new TextField[]{campoTitulo, campoCorpo}) {
                    t.setCursorPosition(0);
                    t.setHighlightPos(0);
                }
                // The full task list lives in listaTarefas. The task field only holds the task
                // being typed, so it is cleared here.
                listaTarefas = ouVazio(nota.tasks());
                campoTarefa.setValue("");
                campoLembrete.setValue(ouVazio(nota.reminder()));
                return;
            }
        } catch (Throwable ignorado) {
            // Sem campos não tem edição, mas o app continua vivo.
        }
    }

    /** Remove o formulário da tela (ao voltar ao mural ou fechar o app). */
    private void soltarCamposEditor() {
        try {
            Screen aberta = Minecraft.getInstance().screen;
            if (!(aberta instanceof CelularScreen celular)) return;
            for (TextField campo : camposDoEditor()) {
                if (campo != null) celular.removeAppWidget(campo);
            }
            // Nulling the fields lets the next editor frame rebuild them fresh, and lets onClose
            // and render tell whether a form exists.
            campoTitulo = campoCorpo = campoTarefa = campoLembrete = null;
            celular.setFocusedWidget(null);
        } catch (Throwable ignorado) {
            // Best-effort.
        }
    }

    // =================================================================
    // Campo de busca — TextField transparente sobre o pill inline do mural.
    // =================================================================

    private void montarCampoBusca(AppContext app, int x, int y, int w, int h) {
        // An existing search field is only repositioned as the bar slides. Width and height stay
        // as created.
        if (campoBusca != null) {
            campoBusca.setX(x);
            campoBusca.setY(y);
            return;
        }
        try {
            Screen aberta = Minecraft.getInstance().screen;
            if (!(aberta instanceof CelularScreen celular)) return;
            TextField lupa = new TextField(app.font(), x, y, w, h, Component.literal(""), app.theme());
            lupa.transparentBg = true;
            lupa.setMaxLength(48);
            lupa.setValue("");
            campoBusca = lupa;
            celular.porWidgetDeApp(lupa);
            celular.setFocusedWidget(lupa);
        } catch (Throwable ignorado) {
        }
    }

    private void soltarCampoBusca() {
        if (campoBusca == null) return;
        try {
            Screen aberta = Minecraft.getInstance().screen;
            if (aberta instanceof CelularScreen celular) {
                celular.removeAppWidget(campoBusca);
                // The reference is cleared only when the widget could be removed from a
                // CelularScreen. Otherwise it is kept, and a later call retries.
                campoBusca = null;
            }
        } catch (Throwable ignorado) {
        }
    }

    // =================================================================
    // Entrada — cliques, rolagem e gestos do mural e do editor.
    // =================================================================

    @Override
    public boolean mouseClicked(AppContext app, double pontX, double pontY, int button) {
        DeviceLayout medidas = app.layout();
        int x = medidas.screenX;
        int y = medidas.screenY + 22; // abaixo da status bar do sistema
        int w = medidas.screenW;
        int h = medidas.navBarY - y; // acima da nav bar
        // Every press starts with a clean gesture state. Only the branch that hits a rail, list or
        // card re-arms these.
        arrastandoColuna = false;
        arrastandoTrilho = false;
        arrastoX = 0;
        arrastoY = 0;
        notaArmada = null;

        return switch (vistaAtual()) {
            case LISTA -> toqueNoMural(app, pontX, pontY, x, y, w, h);
            case EDITOR -> toqueNoEditor(app, pontX, pontY, x, y, w, h);
        };
    }

    private boolean toqueNoMural(AppContext app, double mx, double my, int x, int y, int w, int h) {
        // A lupa alterna a barra de busca inline; o X dela fecha.
        int[] sb = areaLupa(x, y, w);
        if (inside(mx, my, sb[0] - 4, sb[1] - 4, sb[2] + 8, sb[3] + 8)) {
            buscaAberta = !buscaAberta;
            if (!buscaAberta) soltarCampoBusca();
            return true;
        }
        // y+51 and a 36 px box match the drawn X hit area (sy-1, 36x36) only when the bar is fully
        // open at sy = y+52. The 36 is BUSCA_H+2.
        if (buscaAberta && inside(mx, my, x + w - MARGEM - 34, y + 51, BUSCA_H + 2, BUSCA_H + 2)) {
            buscaAberta = false;
            soltarCampoBusca();
            return true;
        }

        // A barra de rodapé abre uma nota em branco.
        int[] nb = areaBarraNova(x, y, w, h);
        if (inside(mx, my, nb[0], nb[1], nb[2], nb[3])) {
            // The New note bar is pressed and the draft is opened in the same click, so the press
            // scale plays as the editor enters.
            afundouNova = true;
            afundar.snap(1f);
            abrirRascunho();
            return true;
        }

        List<NoteEntry> lista = notasFiltradas(app);
        // Returning true keeps the click with the app even when there is nothing to hit.
        if (lista.isEmpty()) return true;
        List<NoteEntry> noTopo = separar(lista, true);
        List<NoteEntry> demais = separar(lista, false);
        int listTop = topoConteudo(y);

        if (!noTopo.isEmpty()) {
            int cy = listTop + ROTULO_FIX_H;
            if (my >= cy && my < cy + CARD_FIX_H) {
                // Dentro do trilho horizontal (mesma busca do desenho).
                arrastandoTrilho = true;
                // Hit testing uses the scroll target rather than the animated value, so a tap
                // during a glide resolves against where the rail is heading.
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
            // This must equal the 122 added in desenharMural so hit rows line up with the drawn
            // cards.
            listTop += 122;
        }

        int cardsTop = listTop + ROTULO_FIX_H;
        // Taps above the card area or on the New note bar margin are swallowed without starting a
        // drag or arming a card.
        if (my < cardsTop - 4 || my >= nb[1] - 8) return true;
        arrastandoColuna = true;
        // Clicks are mapped into content coordinates with the column's scroll target, mirroring
        // the translate used when drawing.
        double adjMy = my + coluna.target();
        int cy = cardsTop;
        for (NoteEntry nota : demais) {
            int ch = alturaCartao(app, nota, w - MARGEM * 2);
            if (adjMy >= cy && adjMy < cy + ch) {
                armarCartao(nota);
                return true;
            }
            cy += ch + 10;
        }
        return true;
    }

    private void armarCartao(NoteEntry note) {
        notaArmada = note.id();
        notaAfundada = note.id();
        afundar.snap(1f);
    }

    private boolean toqueNoEditor(AppContext app, double mx, double my, int x, int y, int w, int h) {
        int[] back = areaVoltar(x, y);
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

        // Fixar: liga/desliga; toast confirma.
        int[] pin = areaFixar(x, y, w);
        if (sobreBotao((int) mx, (int) my, pin)) {
            fixadaAtual = !fixadaAtual;
            app.screen().toast(fixadaAtual ? "Pinned" : "Unpinned");
            return true;
        }

        int[] del = areaLixeira(x, y, w);
        if (sobreBotao((int) mx, (int) my, del)) {
            // Rascunho descarta direto; nota salva pede confirmação.
            descartarOuApagar(app);
            return true;
        }

        // Gaveta de cores: 8 bolinhas no lugar do dock; fora fecha.
        if (gavetaCores) {
            int[] c0 = areaPilula(x, y, w, h, 0);
            // While the drawer is open, the color dots take the pill row. A tap anywhere in that
            // band (pill height plus 8) picks the slot under the pointer. Any other tap just
            // closes the drawer.
            if (my >= c0[1] && my < c0[1] + PILULA_H + 8) {
                // The slot width uses the dark palette's length. The render uses the active
                // palette, and both palettes hold 8 colors, so the slots line up.
                int slotW = (w - MARGEM * 2) / PALETA_ESCURA.length;
                int i = (int) ((mx - x - MARGEM) / Math.max(1, slotW));
                if (i >= 0 && i < PALETA_ESCURA.length) corAtual = i;
                gavetaCores = false;
                return true;
            }
            gavetaCores = false;
            return true;
        }

        // Dock de ações: 0 Color · 1 Task · 2 Reminder · 3 Book.
        for (int i = 0; i < 4; i++) {
            int[] c = areaPilula(x, y, w, h, i);
            if (inside(mx, my, c[0], c[1], c[2], c[3])) {
                acaoDaPilula(app, i);
                return true;
            }
        }

        // Toque numa tarefa marca/desmarca.
        int topoTarefas = topoTarefas(y);
        java.util.List<String> tasks = lerTarefas(listaTarefas);
        int visiveis = Math.min(tasks.size(), linhasTarefaCabem(y, h));
        // The rightmost 20 px are excluded from the task rows.
        if (my >= topoTarefas && my < topoTarefas + visiveis * LINHA_TAREFA_H && mx < x + w - 20) {
            // The row index is the tap's offset divided by the 22 px row height. It is bounded by
            // the visible rows checked above, so it never exceeds the list shown.
            virarTarefa((int) ((my - topoTarefas) / LINHA_TAREFA_H));
            return true;
        }
        return true;
    }

    /** Ações do dock. */
    private void acaoDaPilula(AppContext app, int pilula) {
        switch (pilula) {
            case 0 -> { // "Color" abre/fecha a gaveta
                gavetaCores = !gavetaCores;
                if (gavetaCores) gavetaT.start();
            }
            case 1 -> { // "Task" fecha a tarefa digitada e foca o campo
                boolean entrou = fecharTarefaDigitada();
                focar(campoTarefa);
                if (!entrou) app.screen().toast("Type the task, then tap again");
            }
            case 2 -> { // "Reminder" foca o campo
                focar(campoLembrete);
                app.screen().toast("Reminder");
            }
            default -> { // "Book": salva e envia a nota para um livro
                if (ehRascunho) {
                    app.screen().toast("Save the note first");
                    break;
                }
                // Edits are sent first, so the book is made from the note as it currently stands.
                enviarEditor(app.ownerId());
                DeviceClient.noteToBook(app.ownerId(), notaAberta);
            }
        }
    }

    private void focar(TextField campo) {
        try {
            Minecraft cliente = Minecraft.getInstance();
            if (cliente.screen instanceof CelularScreen celular && campo != null) celular.setFocusedWidget(campo);
        } catch (Throwable ignorado) {
        }
    }

    /**
     * Excluir na lixeira: rascunho descarta; nota já salva pede
     * confirmação numa folha de ações.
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

    /** Zera o estado do editor e arma a animação de entrada. */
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

    /** Abre o editor numa nota nova: id fresco + campos vazios. */
    private void abrirRascunho() {
        // -1 means the color is derived from the new random id until one is picked in the drawer.
        prepararEditor(UUID.randomUUID(), true, -1);
        listaTarefas = "";
    }

    /** Abre o editor numa nota existente. */
    private void abrirNota(NoteEntry nota) {
        // A stored negative color keeps meaning "derived" in the editor, as in indiceCorEditor.
        prepararEditor(nota.id(), false, nota.color());
        fixadaAtual = nota.pinned();
    }

    /**
     * Envia a nota do editor: rascunho vazio não cria nada; nota existente
     * só é editada quando algo difere do original. Chamado ao salvar e ao
     * fechar o app com uma nota aberta.
     */
    private void enviarEditor(UUID dono) {
        String tituloTxt = valorDe(campoTitulo);
        String corpoTxt = valorDe(campoCorpo);
        String tarefasTxt = tarefasParaSalvar();
        String lembreteTxt = valorDe(campoLembrete);
        if (ehRascunho) {
            // A draft with every field blank creates nothing, so opening New note and leaving
            // without typing leaves no empty note behind.
            if (!tituloTxt.isBlank() || !corpoTxt.isBlank() || !tarefasTxt.isBlank()
                    || !lembreteTxt.isBlank()) {
                DeviceClient.createNote(dono, tituloTxt, corpoTxt,
                        tarefasTxt, lembreteTxt, corAtual, fixadaAtual);
            }
        } else if (original != null && !original.igualA(tituloTxt, corpoTxt, tarefasTxt,
                lembreteTxt, corAtual, fixadaAtual)) {
            DeviceClient.editNote(dono, notaAberta, tituloTxt, corpoTxt,
                    tarefasTxt, lembreteTxt, corAtual, fixadaAtual);
        }
    }

    private void salvarEFechar(AppContext app) {
        if (notaAberta == null) return;
        // Envia as edições se o formulário chegou a ser montado.
        if (campoTitulo != null) enviarEditor(app.ownerId());
        notaAberta = null;
        ehRascunho = false;
        gavetaCores = false;
        listaTarefas = "";

        // The mural reopens scrolled to the top after the editor closes.
        coluna.scrollTo(0f);
        soltarCamposEditor();
    }

    /**
     * Folha de ações para confirmar a exclusão da nota aberta: tocar
     * {@code Delete note} chama {@link DeviceClient#deleteNote} e volta ao mural.
     */
    private void pedirConfirmacao(AppContext app) {
        if (notaAberta == null) return;
        DeviceLayout medidas = app.layout();
        int rodape = medidas.navBarY - 70;
        // The id is captured now, so confirming later deletes this note even if notaAberta has
        // changed in the meantime.
        UUID alvo = notaAberta;
        Runnable apagar = () -> {
            DeviceClient.deleteNote(app.ownerId(), alvo);
            notaAberta = null;
            ehRascunho = false;
            soltarCamposEditor();
        };
        java.util.List<BottomSheet.SheetItem> opcoes = java.util.List.of(
                new BottomSheet.SheetItem("Delete note", apagar),
                new BottomSheet.SheetItem("Cancel", () -> {})
        );
        app.screen().openBottomSheet(new BottomSheet(medidas.screenX + MARGEM - 2, rodape,
                medidas.screenW - (MARGEM - 2) * 2, 56, opcoes, app.theme(), app.font()));
    }

    @Override public boolean mouseScrolled(AppContext app, double pontX, double pontY, double scrollX, double scrollY) {
        // In the editor the wheel is not consumed, so it stays with the text fields.
        if (notaAberta != null) return false;
        DeviceLayout medidas = app.layout();
        int y = medidas.screenY + 22; // abaixo da status bar do sistema
        int listTop = topoConteudo(y);
        // The wheel scrolls the pinned rail only over its card band and only when the rail
        // overflows. Otherwise it scrolls the column.
        if (pontY >= listTop + ROTULO_FIX_H && pontY < listTop + ROTULO_FIX_H + CARD_FIX_H && trilho.max() > 0) {
            // Sobre o trilho de fixadas, a roda anda por ele.
            trilho.wheel(scrollY, 60f);
            return true;
        }
        coluna.wheel(scrollY, 32f);
        return true;
    }

    @Override public boolean mouseDragged(AppContext app, double pontX, double pontY, int button, double dragX, double dragY) {
        // No editor o arrasto fica com os campos de texto.
        if (notaAberta != null) return false;
        if (arrastandoTrilho) {
            arrastoX += dragX;
            // Movement over 6 px turns a tap into a drag. The armed card is dropped so release
            // will not open it.
            if (Math.abs(arrastoX) > 6) {
                notaArmada = null;
                afundar.set(0f); // arrastar cancela o toque
            }
            trilho.dragBy((float) dragX);
            return true;
        }
        if (!arrastandoColuna) return false;
        arrastoY += dragY;
        if (Math.abs(arrastoY) > 6) {
            notaArmada = null;
            afundar.set(0f); // arrastar cancela o toque
        }
        coluna.dragBy((float) dragY);
        return true;
    }

    @Override public boolean mouseReleased(AppContext app, double pontX, double pontY, int button) {
        boolean handled = false;
        // Toque sem arrasto abre a nota.
        if (notaArmada != null) {
            // A card opens only if it is still present in the current snapshot at release.
            if (app.snapshot() != null && app.snapshot().notes() != null) {
                for (NoteEntry nota : app.snapshot().notes().notes()) {
                    if (nota.id().equals(notaArmada)) {
                        abrirNota(nota);
                        break;
                    }
                }
            }
            notaArmada = null;
            handled = true;
        }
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
        // Solta o afundar.
        afundar.set(0f);
        return handled;
    }

    @Override public boolean keyPressed(AppContext app, int tecla, int varredura, int mods) {
        // 257 and 335 are the GLFW key codes for Enter and keypad Enter. They commit the task only
        // while the task field has focus.
        if (notaAberta != null && (tecla == 257 || tecla == 335)
                && campoTarefa != null && campoTarefa.isFocused()) {
            // Enter no campo de tarefa fecha a tarefa; o foco continua no campo.
            fecharTarefaDigitada();
            return true;
        }
        // 256 is the GLFW Escape key. Outside the editor with search closed, it falls through and
        // is left unhandled here.
        if (tecla == 256) { // ESC no editor fecha a gaveta ou salva e volta ao mural
            if (notaAberta != null) {
                if (gavetaCores) { gavetaCores = false; return true; }
                salvarEFechar(app);
                return true;
            }
            // Na lista: ESC com a busca aberta fecha a busca.
            if (buscaAberta) {
                buscaAberta = false;
                soltarCampoBusca();
                return true;
            }
        }
        return false;
    }

    // =================================================================
    // Busca e quebra de linha.
    // =================================================================

    /** Casa por título, corpo ou tarefas (case-insensitive). */
    private static boolean casaBusca(NoteEntry nota, String termo) {
        // The term is already lower-cased and trimmed. The reminder is not searched, and null
        // fields are skipped.
        for (String campo : new String[]{nota.title(), nota.body(), nota.tasks()}) {
            if (campo != null && campo.toLowerCase(Locale.ROOT).contains(termo)) {
                return true;
            }
        }
        return false;
    }

    /** Quebra por palavra, com hard-wrap para token maior que a linha. */
    private static List<String> quebrarTexto(AppContext app, String texto, int larguraMax, int maxLinhas) {
        List<String> linhas = new ArrayList<>();
        if (texto == null || texto.isEmpty()) return linhas;
        Font fonte = app.font();
        String atual = "";
        // Newlines are flattened to spaces, and words that fit are joined greedily into lines.
        for (String palavra : texto.replace('\n', ' ').split(" ")) {
            String tentativa = atual.isEmpty() ? palavra : atual + " " + palavra;
            if (fonte.width(tentativa) <= larguraMax) {
                atual = tentativa;
                continue;
            }
            if (!atual.isEmpty()) {
                linhas.add(atual);
                atual = "";
                // The line limit is checked right after each finished line, so wrapping stops as
                // soon as maxLinhas lines exist.
                if (linhas.size() >= maxLinhas) return linhas;
            }
            if (fonte.width(palavra) <= larguraMax) {
                atual = palavra;
                continue;
            }
            int inicio = 0;
            for (int i = 0; i < palavra.length(); i++) {
                // A single word wider than the line is cut character by character. Each piece is
                // the longest prefix that fits, and the remainder continues as the current line.
                if (fonte.width(palavra.substring(inicio, i + 1)) > larguraMax) {
                    linhas.add(palavra.substring(inicio, i));
                    inicio = i;
                    if (linhas.size() >= maxLinhas) return linhas;
                }
            }
            atual = palavra.substring(inicio);
        }
        // The last partial line is added only if the line limit is not yet reached.
        if (!atual.isEmpty() && linhas.size() < maxLinhas) linhas.add(atual);
        return linhas;
    }
}
