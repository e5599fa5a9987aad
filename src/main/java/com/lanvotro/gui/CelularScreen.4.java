package com.lanvotro.gui;
import com.lanvotro.client.PocketRinger;
import com.lanvotro.gui.apps.MusicApp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;

public class CelularScreen extends Screen implements ScreenCallbacks {
    // Ids dos apps do lançador; o índice de cada id é o índice do app.
    private static final String[] LANCADOR = AppIds.LAUNCHER;

    // Formatos do widget de relógio: hora do dia e o dia abreviado (ex.: "Thu, Mar 16").
    private static final DateTimeFormatter FMT_HORA      = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter FMT_DIA_CURTO = DateTimeFormatter.ofPattern("EEE, MMM d", BRASIL);

    // ---------- páginas da home ----------
    //
    // A home é um pager de duas páginas: a grade de apps (índice 0) e a página Hoje (índice 1).

    /** Índice da página visível. */
    private int paginaHome = 0;
    /** Assentamento em px: o deslocamento restante até a página que o gesto soltou. */
    private final Motion.Value assentaPagina = new Motion.Value(0f, 240, Motion.OUT_CUBIC);
    /** Deslocamento vivo da prévia (px), acompanhando o dedo.
     *  Só vale enquanto {@link #puxandoPagina}; senão vale a animação. */
    private float puxaPaginaPx;
    private boolean puxandoPagina;
    /** Fade do overlay de busca, 0 -> 1 entrando. {@code buscaAberta} decide
     *  se o overlay recebe o hover. */
    private final Motion.Value fadeBusca = new Motion.Value(0f, 160, Motion.OUT_CUBIC);

    /** Luz 0..1 da barra de busca e dos dois widgets. */
    private final Motion.Value[] luzHome = valores(3, 100);
    /** Geometria da home: busca, widgets, grade, pontinhos e a linha da doca. */
    private record HomeGeom(int searchY, int widgetY, int widgetH, int gridX, int gridStartY,
                            int cols, int gap, int tileW, int tileH, int rows,
                            int pageIndY,
                            int linhaDaDoca, int alturaDoca) { }

        /** Apps da grade; os da doca ficam de fora e são pintados por pintarDoca. */
        private static final int[] APPS_GRADE = gradeSemADoca();

    /** Busca global da home, pintada como overlay por cima da página. */
    private boolean buscaAberta = false;

    /** Um card de notificação. {@code appId} identifica o app de origem;
     *  {@code ref} carrega a referência do item, vazia quando não há. */
    private record NotificationItem(String titulo, String corpo, String appId, String ref) {
        /**
         * The short constructor attributes the notice to "Messages" with an empty ref.
         */
        NotificationItem(String titulo, String corpo) { this(titulo, corpo, "Messages", ""); }
    }

    // ---------- ponto de entrada ----------

    private void pintarHome(GuiGraphics tela, int mx, int my, float parcial) {
        int y = utilY(), h = utilH();
        int sx = telaX(), sw = telaW();
        // degradê escuro no rodapé da tela, por trás da doca.
        for (int i = 0; i < 70; i++) tela.fill(sx, y + h - 70 + i, sx + sw, y + h - 69 + i, comAlfa(0xFF000000, i / 3));

        HomeGeom gm = medidasHome();
        float off = deslocamentoHome();
        // Offsets within half a pixel count as at rest, so a settling animation that has not
        // reached exactly zero already uses the static path with hover.
        boolean sliding = Math.abs(off) > 0.5f;
        // durante o deslize pinta a página atual e a vizinha deslocadas, recortadas na tela e
        // sem hover. Offset zero segue o caminho estático.
        if (sliding) {
            recorteDaTela(tela);
            pintarPaginaHome(tela, paginaHome, -1, -1, gm, Math.round(off));
            // A negative offset means the content moves left, so the page to the right (index + 1)
            // comes into view; on the edges the neighbour falls outside 0..1 and is skipped.
            int neighbor = paginaHome + (off < 0f ? 1 : -1);
            if (neighbor >= 0 && neighbor < 2)
                pintarPaginaHome(tela, neighbor, -1, -1, gm, Math.round(off + (neighbor - paginaHome) * sw));
            tela.disableScissor();
        } else {
            pintarPaginaHome(tela, paginaHome, mx, my, gm, 0);
        }
        // pontinhos seguem a posição viva da página; a doca fica fixa e perde o hover no deslize.
        pintarPontinhos(tela, gm, paginaHome - off / sw);
        pintarDoca(tela, sliding ? -1 : mx, sliding ? -1 : my, gm.linhaDaDoca, gm.alturaDoca);
        // busca por cima de tudo enquanto o fade estiver visível.
        float sv = fadeBusca.get();
        // While the search is closing it still fades out, but it only receives the pointer while
        // buscaAberta is true; -1 coordinates keep the fading overlay from highlighting anything.
        if (sv > 0.002f) { final int smx = buscaAberta ? mx : -1, smy = buscaAberta ? my : -1; alphaBlock(tela, sv, () -> pintarBusca(tela, smx, smy)); }
    }

    /** Offset horizontal vivo das páginas da home: a prévia do gesto em curso
     *  ({@link #puxandoPagina}) ou a animação de {@link #assentaPagina}. */
    private float deslocamentoHome() {
        // While the finger is down, the raw drag value wins over the settle animation.
        return puxandoPagina ? puxaPaginaPx : assentaPagina.get();
    }

    /** Puxar numa borda (não há vizinha) amortece: o deslocamento se aproxima de
     *  42% da largura da tela sem passar dele. {@code px} negativo = o dedo vai
     *  para a vizinha da direita. */
    private float resistenciaNaBorda(float px, int page) {
        // Page 0 has no left neighbour and page 1 has no right one, so a positive pull on page 0
        // or a negative pull on page 1 is past the edge; pulls toward an existing neighbour pass
        // through unchanged.
        boolean pastEdge = (px > 0f && page == 0) || (px < 0f && page >= 1);
        if (!pastEdge) return px;
        float limit = telaW() * 0.42f;
        float a = Math.abs(px);
        // Rubber-band curve: limit*(1 - limit/(a+limit)) starts with slope 1 and tends to limit
        // but never reaches it. With screen width 300, limit = 126; pulling 126 px gives 63,
        // pulling 378 px gives 94.5.
        return Math.signum(px) * limit * (1f - limit / (a + limit));
    }

    /** Pinta uma das duas páginas da home (Apps/Hoje), empurrada {@code offsetX} em px. */
    private void pintarPaginaHome(GuiGraphics tela, int page, int mx, int my, HomeGeom gm, int offsetX) {
        if (offsetX != 0) {
            // The pose is pushed only when there is an offset, and the finally below pops it under
            // the same condition, so the matrix stack stays balanced even if painting throws.
            tela.pose().pushPose();
            tela.pose().translate(offsetX, 0, 0);
        }
        try {
            if (page == 1) pintarPaginaHoje(tela, utilX(), utilY() + 4, utilW());
            else           pintarGrade(tela, mx, my, gm);
        } finally {
            if (offsetX != 0) tela.pose().popPose();
        }
    }

    /** Entrada animada da grade: o timer reinicia quando a grade volta a ser pintada
     *  depois de mais de 200 ms sem ser. */
    private final Motion.Timer cascataGrade = new Motion.Timer();
    private long cascataGradeMs = 0;

    private void pintarGrade(GuiGraphics tela, int mx, int my, HomeGeom gm) {
        long nowMs = Motion.now();
        // Any gap over 200 ms between frames of the grid (another page, search, or another screen)
        // restarts the entry animation; consecutive frames keep the timer running.
        if (nowMs - cascataGradeMs > 200) cascataGrade.start();
        cascataGradeMs = nowMs;

        int x = utilX(), w = utilW();
        LocalDateTime agoraDt = LocalDateTime.now();

        // — search —
        float hSearch = quantoAceso(luzHome, 0, dentro(mx, my, x, gm.searchY, w, 22));
        painel(tela, x, gm.searchY, w, 22, 11, comAlfa(0xFFFFFFFF, Math.round(38 + 26 * hSearch)), 0);
        lupa(tela, x + 10, gm.searchY + 6, comAlfa(0xFFF7F9FC, 200));
        escrever(tela, "Search apps and contacts", x + 26, gm.searchY + 7, comAlfa(0xFFF7F9FC, 195));

        // — Widgets: relógio (esquerda) + não lidas (direita) —
        final int clockW = w - 100;
        final int batW   = 92;
        float hClock = quantoAceso(luzHome, 1, dentro(mx, my, x, gm.widgetY, clockW, gm.widgetH));
        painel(tela, x, gm.widgetY, clockW, gm.widgetH, 14, comAlfa(0xFFFFFFFF, Math.round(34 + 22 * hClock)), 0);
        tela.fill(x + 14, gm.widgetY + 1, x + clockW - 14, gm.widgetY + 2, comAlfa(0xFFFFFFFF, 40)); // fio de vidro
        textoEscalado(tela, Fonts.bold(), FMT_HORA.format(agoraDt), x + 14, gm.widgetY + 9, 2.6f, 0xFFF7F9FC);
        String dataDireita = FMT_DIA_CURTO.format(agoraDt);
        // Capitalises only the first character of the formatted date, since the locale's
        // abbreviated day name may come out in lower case.
        if (!dataDireita.isEmpty()) dataDireita = Character.toUpperCase(dataDireita.charAt(0)) + dataDireita.substring(1);
        String weather = climaAgora();
        // The weather part and its separator are omitted when climaAgora returns an empty string.
        escrever(tela, dataDireita + (weather.isEmpty() ? "" : "  ·  " + weather), x + 14, gm.widgetY + 42, comAlfa(0xFFF7F9FC, 215));

        // Widget do anel (direita): mostra a soma dos selos dos apps 1 e 3 e preenche
        // conforme a quantidade.
        int bx = x + w - batW;
        float hBat = quantoAceso(luzHome, 2, dentro(mx, my, bx, gm.widgetY, batW, gm.widgetH));
        painel(tela, bx, gm.widgetY, batW, gm.widgetH, 14, comAlfa(0xFFFFFFFF, Math.round(34 + 22 * hBat)), 0);
        tela.fill(bx + 14, gm.widgetY + 1, bx + batW - 14, gm.widgetY + 2, comAlfa(0xFFFFFFFF, 40));
        // The unread count sums the badges of apps 1 and 3 only.
        int unread = contagemDoSelo(1) + contagemDoSelo(3);
        anelDeNaoLidas(tela, bx + 26, gm.widgetY + gm.widgetH / 2, 19, 5, unread, cascataGrade.t(600, Motion.OUT_CUBIC));
        textoEscalado(tela, Fonts.bold(), String.valueOf(unread), bx + 50, gm.widgetY + 16, 1.6f, 0xFFF7F9FC);
        escrever(tela, rotuloDeNaoLidas(unread), bx + 50, gm.widgetY + 36, comAlfa(0xFFF7F9FC, 185));

        // — Grade de apps —
        for (int i = 0; i < APPS_GRADE.length; i++) {
            // Tiles fill row by row: index i goes to column i % cols and row i / cols.
            int col = i % gm.cols, r = i / gm.cols;
            int tx = gm.gridX + col * (gm.tileW + gm.gap);
            int ty = gm.gridStartY + r * (gm.tileH + gm.gap);
            pintarIconeComRotulo(tela, APPS_GRADE[i], tx, ty, gm.tileW, gm.tileH, dentro(mx, my, tx, ty, gm.tileW, gm.tileH));
        }
    }

    /**
     * Anel de não lidas: preenche conforme {@code naoLidas} (cheio a partir de 10, mínimo 14%).
     * 0 não lidas = anel inteiro em cor neutra; qualquer quantidade = arco na cor de destaque
     * do tema. {@code avanco} anima a entrada.
     */
    private void anelDeNaoLidas(GuiGraphics tela, int cx, int cy, int r, int grossura,
                                 int naoLidas, float avanco) {
        // With zero or a negative count the ring is drawn full in the neutral green, not empty.
        boolean vazio = naoLidas <= 0;
        // sem não lidas o arco já começa cheio; senão preenche graduado pela quantidade
        float fracao = vazio ? 1f : Mth.clamp(naoLidas / 10f, 0.14f, 1f);
        arcoDeProgresso(tela, cx, cy, r, grossura, fracao * avanco, comAlfa(0xFF000000, 70),
                vazio ? 0xFF34D399 : tema().accent);
    }

    /** Rótulo do anel: "All read" sem não lidas, senão "Unread". */
    private static String rotuloDeNaoLidas(int naoLidas) {
        return naoLidas <= 0 ? "All read" : "Unread";
    }

    /** Pontinhos de paginação. 2 pontos; o da página atual vira uma pílula.
     *  {@code pagePos} é a página viva durante a animação, assim os pontos
     *  deslizam enquanto a tela desliza. */
    private void pintarPontinhos(GuiGraphics tela, HomeGeom gm, float pagePos) {
        int x = utilX(), w = utilW();
        final int alturaPilula = 4;
        final float dotW = 4f, activeW = 12f, dotGap = 5f;

        // Largura de cada pontinho cresce com a proximidade da página viva; a fileira fica centrada.
        float[] larguras = new float[2];
        float totalLarguraR = 0;
        for (int i = 0; i < 2; i++) {
            float ativo = Math.max(0f, 1f - Math.abs(i - pagePos));
            larguras[i] = dotW + (activeW - dotW) * ativo;
            // The gap is added only after the first dot, so the total width covers two dots and
            // one gap for centring.
            totalLarguraR += larguras[i] + (i < 1 ? dotGap : 0);
        }
        float curX = x + (w - totalLarguraR) / 2f;
        for (int i = 0; i < 2; i++) {
            float ativo = Math.max(0f, 1f - Math.abs(i - pagePos));
            // branco translúcido, fraco nas inativas, mais forte na ativa.
            int cor = comAlfa(0xFFF7F9FC, Math.round(80 + 160 * ativo));

            int px = Math.round(curX), py = gm.pageIndY, px1 = Math.round(curX + larguras[i]);
            // dois retângulos sobrepostos cortam os cantos da pílula.
            tela.fill(px + 1, py, px1 - 1, py + alturaPilula, cor);
            tela.fill(px, py + 1, px1, py + alturaPilula - 1, cor);
            curX += larguras[i] + dotGap;
        }
    }

    // ---------- tela de bloqueio ----------

    /** Avisos de um mesmo app agrupados num card. */
    private record LockGroup(String appId, int indiceDoApp, String titulo, String corpo, String ref, int quantos) { }

    /** Geometria da tela de bloqueio. */
    private record LockGeom(
            int sx, int sy, int sw, int sh,

            // coluna principal de conteudo
            int x, int w,
            int clockY, int clockY2, float clockScale,
            int dateY,  int weatherY,
            int notifY, int notifH, int notifGap, int notifShown,
            boolean np, int npY, int npH,
            boolean missed, int missedY, int missedH,

            // rodape (fixo, independente de notifShown)
            int btnR, int btnCy, int torchCx, int camCx,
            int labelY, int chevronY, int hintY,
            int barX, int barY, int barW, int barH) {

        /** Topo do card {@code i} da pilha, a partir de {@link #notifY}. */
        int notifCardY(int i) { return notifY + i * (notifH + notifGap); }
    }

    private LockGeom medidasTrava(int groupCount) {
        // sy and sh skip 22 px at the top and 20 px at the bottom of the screen area.
        int sx = telaX(), sy = telaY() + 22, sw = telaW(), sh = telaH() - 22 - 20;
        int x = utilX(), w = utilW();

        // rodapé montado de baixo para cima: barra de gesto, dica, chevron, rótulos e botões.
        final int barH = 4, barW = 44;
        // The footer is derived bottom-up from the gesture bar, so moving barY shifts hint,
        // chevron, labels, buttons and the music pill together.
        final int barY = sy + sh - 24;
        final int barX = sx + sw / 2 - barW / 2;

        final int hintY = barY - 14;
        final int chevronY = hintY - 10;
        final int btnR = 19;
        final int labelY = chevronY - 20;
        // The buttons are centred btnR above a point 6 px over the labels, so the circle bottom
        // stays clear of the label text.
        final int btnCy = labelY - 6 - btnR;
        final int torchCx = x + 10 + btnR, camCx = x + w - 10 - btnR;

        // pílula de música tocando, acima dos botões.
        final boolean np = MusicApp.NOW_PLAYING_NAME != null;
        final int npH = 46, npY = btnCy - btnR - 14 - npH;
        // cards de notificação + aviso de chamada perdida
        final boolean missed = PocketRinger.missedCalls() > 0;
        final int missedH = 22;
        final int notifH = 46;
        final int notifGap = 6;
        final int notifY = sy + 186;                   // topo da pilha de cards

        // o aviso de chamada perdida fica logo acima da pilha; cabem até 3 cards
        // até a pílula de música (ou os botões).
        final int missedY = notifY - missedH - 8;
        // The stack ends 10 px above the music pill when it is showing, otherwise above the same
        // line the pill would start from over the buttons.
        final int notifBottom = (np ? npY : btnCy - btnR - 14) - 10;
        // Counts how many cards of height notifH fit from notifY down to notifBottom; adding one
        // notifGap accounts for the last card not needing a gap. With 160 px free that is (160 +
        // 6) / 52 = 3. Clamped at 0 when the space is negative.
        final int fits = Math.max(0, (notifBottom - notifY + notifGap)
            / (notifH + notifGap));
        // At most 3 cards, never more than fit and never more than there are groups.
        final int notifShown = Math.min(3, Math.min(fits, groupCount));

        return new LockGeom(sx, sy, sw, sh,
            x, w,
            sy + 16, sy + 58,   5.0f,          // relógio: linhas e escala
            sy + 112, sy + 128,                // data, linha do clima
            notifY, notifH, notifGap, notifShown,
            np, npY, npH,
            missed, missedY, missedH,
            btnR, btnCy, torchCx, camCx, labelY, chevronY, hintY,
            barX, barY, barW, barH);
    }

    /** Cor do vidro nas superfícies da tela de bloqueio: escuro no tema escuro,
     *  branco translúcido no claro. */
    private int vidroTrava(int alfaNoEscuro) {
        return tema().dark ? comAlfa(0xFF0B0E14, alfaNoEscuro)
                           : comAlfa(0xFFFFFFFF, Math.min(190, alfaNoEscuro + 20));
    }
    // Fio de brilho na borda do vidro.
    private int fioDoVidro() { return tema().dark ? comAlfa(0xFFFFFFFF, 46) : comAlfa(0xFFFFFFFF, 210); }
    /** Texto por cima do vidro: claro no tema escuro, escuro no claro. */
    private int textoNoVidro()     { return tema().dark ? 0xFFF7F9FC : 0xFF10131A; }
    private int textoFracoNoVidro(){ return tema().dark ? comAlfa(0xFFF7F9FC, 170) : comAlfa(0xFF10131A, 165); }

    /** Agrupa pelo appId, preservando a ordem da primeira aparição. Cada grupo vira um card. */
    private List<LockGroup> agruparAvisos() {
        List<LockGroup> saida = new ArrayList<>();
        for (NotificationItem n : avisosDaTrava()) {
            int idx = -1;
            for (int i = 0; i < saida.size(); i++) {
                // Linear lookup keeps groups in order of first appearance; cost grows with groups
                // times notices, which is fine for a short list.
                if (saida.get(i).appId().equals(n.appId())) { idx = i; break; }
            }
            if (idx >= 0) {
                LockGroup gp = saida.get(idx);
                // Records are immutable, so the group is replaced with a copy that has the count
                // incremented; title, body and ref stay those of the first notice of that app.
                saida.set(idx, new LockGroup(gp.appId(), gp.indiceDoApp(), gp.titulo(), gp.corpo(), gp.ref(), gp.quantos() + 1));
            } else {
                // If the appId is not found in the launcher, the group falls back to app index 1.
                int indiceDoApp = 1; // índice usado quando o appId não está no lançador
                for (int k = 0; k < LANCADOR.length; k++) {
                    if (LANCADOR[k].equals(n.appId())) { indiceDoApp = k; break; }
                }
                saida.add(new LockGroup(n.appId(), indiceDoApp, n.titulo(), n.corpo(), n.ref(), 1));
            }
        }
        return saida;
    }

}
