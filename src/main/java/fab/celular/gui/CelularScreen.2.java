package fab.celular.gui;
import fab.celular.client.PocketRinger;
import fab.celular.gui.apps.MusicApp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;

/**
 * The phone GUI: home pages, lock screen and the helpers they share.
 */
public class CelularScreen extends class_437 implements ScreenCallbacks {

    /** The launchable apps, in app order (see {@link AppIds#LAUNCHER}). */
    private static final String[] LANCADOR = AppIds.LAUNCHER;

    private static final DateTimeFormatter FMT_HORA = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter FMT_DIA_CURTO =
            DateTimeFormatter.ofPattern("EEE, MMM d", BRASIL);

    // ---- paginas da Home ----
    // 0 = apps, 1 = "Hoje".
    private int paginaHome = 0;
    private final Motion.Value assentaPagina = new Motion.Value(0, 240, Motion.OUT_CUBIC);
    private boolean puxandoPagina = false;
    private float puxaPaginaPx = 0; // deslocamento do dedo ao puxar a pagina (px)

    // ---- busca ----
    private final Motion.Value fadeBusca = new Motion.Value(0, 160, Motion.OUT_CUBIC);

    // hover -> brightness of cards (one Motion per card).
    private final Motion.Value[] luzHome = valores(3, 100);   // 0=search, 1=clock, 2=unread
    /** Home geometry. */
    private record HomeGeom(int searchY, int widgetY, int widgetH, int gridX, int gridStartY,
                             int cols, int gap, int tileW, int tileH, int rows, int pageIndY,
                             int linhaDaDoca, int alturaDoca) {}

    /** Home grid: the apps that are not in the dock. */
    private static final int[] APPS_GRADE;
    static { APPS_GRADE = gradeSemADoca(); }

    // busca
    private boolean buscaAberta = false;

    private record NotificationItem(String titulo, String corpo, String appId, String ref) {

        /** notification without a specific app source; defaults to Messages. */
        NotificationItem(String titulo, String corpo) { this(titulo, corpo, "Messages", ""); }
    }

    // ============================================================
    // HOME  (apps  ->  "Hoje" to the right)
    // ============================================================
    private void pintarHome(class_332 g, int mx, int my, float pt) {
        // fading (behind the dock) at the bottom of the screen
        int y = utilY(), h = utilH(), sx = telaX(), sw = telaW();
        // 70 one-pixel rows. Alpha grows by one step every three rows, reaching 23 at the bottom.
        for (int i = 0; i < 70; i++)
            g.method_25294(sx, y + h - 70 + i, sx + sw, y + h - 69 + i, comAlfa(0xFF000000, i / 3));

        HomeGeom gm = medidasHome();
        float off = deslocamentoHome(); // <0 = indo pra Hoje
        // Offsets of half a pixel or less count as settled, so hover and the dock react again.
        boolean sliding = Math.abs(off) > 0.5f;

        if (sliding) {
            // A scissor keeps the offset pages inside the screen. It is popped by method_44380
            // after both are drawn.
            recorteDaTela(g);
            // atual desliza junto com o dedo
            pintarPaginaHome(g, paginaHome, -1, -1, gm, Math.round(off));
            // vizinha entra pelo lado oposto
            int vizinha = paginaHome + (off < 0 ? 1 : -1);
            // Only pages 0 and 1 exist. Past an edge there is no neighbour to draw and the current
            // page slides alone.
            if (vizinha >= 0 && vizinha <= 1)
                pintarPaginaHome(g, vizinha, -1, -1, gm, Math.round(off + (vizinha - paginaHome) * sw));
            g.method_44380();
        } else {
            // pagina parada: pinta com hover
            pintarPaginaHome(g, paginaHome, mx, my, gm, 0);
        }

        // This is the fractional page position. A drag of -sw/2 on page 0 gives 0.5, so both pills
        // are half stretched.
        pintarPontinhos(g, gm, paginaHome - off / (float) sw);
        // durante o slide a doca fica repousada (nem reage ao cursor)
        pintarDoca(g, sliding ? -1 : mx, sliding ? -1 : my, gm.linhaDaDoca, gm.alturaDoca);
        float sv = fadeBusca.get();
        // Below this threshold the search overlay counts as fully faded and is skipped entirely.
        if (sv > 0.002f) {
            // busca por cima, com fade; so reage ao mouse quando aberta
            int smx = buscaAberta ? mx : -1, smy = buscaAberta ? my : -1;
            alphaBlock(g, sv, () -> pintarBusca(g, smx, smy));
        }
    }

    /** deslocamento horizontal do pager (px). */
    private float deslocamentoHome() {
        // While the finger is down the raw drag offset is used. After release the settle animation
        // takes over.
        return puxandoPagina ? puxaPaginaPx : assentaPagina.get();
    }

    /** resistencia elastica ao puxar alem da primeira ou da ultima pagina */
    private float resistenciaNaBorda(float px, int pagina) {
        // Only the direction with no neighbour resists: right of page 0, or left of page 1 or
        // later. Any other pull passes through unchanged.
        boolean piranha = (px > 0 && pagina == 0) || (px < 0 && pagina >= 1);
        if (!piranha) return px;
        float k = telaW() * 0.42f, a = Math.abs(px);
        // Past an edge, the pull follows k*(1 - k/(a+k)): it starts near 1:1 and never reaches k
        // (42% of the screen width). Example: with k = 168 and a pull of 168 px, the page moves 84
        // px.
        return Math.signum(px) * k * (1f - k / (a + k));
    }

    /** pinta uma pagina inteira da home no x deslocado (grade OU "Hoje"). */
    private void pintarPaginaHome(class_332 g, int pagina, int mx, int my, HomeGeom gm, int dx) {
        // The matrix is pushed only for a non-zero offset. The finally pops it on the same
        // condition, so the stack stays balanced even if painting throws.
        if (dx != 0) { g.method_51448().method_22903(); g.method_51448().method_46416(dx, 0, 0); }
        try {
            if (pagina == 1) pintarPaginaHoje(g, utilX(), utilY() + 4, utilW());
            else pintarGrade(g, mx, my, gm);
        } finally {
            if (dx != 0) g.method_51448().method_22909();
        }
    }

    /**
     * cascata de entrada da grade: reinicia quando a grade volta a ser pintada
     * depois de uma pausa.
     */
    private final Motion.Timer cascataGrade = new Motion.Timer();

    private long cascataGradeMs = 0;

    private void pintarGrade(class_332 g, int mx, int my, HomeGeom gm) {
        // (re)dispara a cascata se a grade ficou mais de 200ms sem ser pintada
        long nowMs = fab.celular.gui.Motion.now();
        // A gap of more than 200 ms since the last frame counts as the grid reappearing, so the
        // entry cascade restarts. Frames drawn back to back keep it running.
        if (nowMs - cascataGradeMs > 200) {
            cascataGrade.start();
        }
        // This must be updated every frame, or every frame after the first would look like a gap
        // and restart the cascade.
        cascataGradeMs = nowMs;

        int x = utilX(), w = utilW();

        LocalDateTime agoraDt = LocalDateTime.now();

        // ---- search bar ----
        float hSearch = quantoAceso(luzHome, 0, dentro(mx, my, x, gm.searchY, w, 22));
        painel(g, x, gm.searchY, w, 22, 11, comAlfa(0xFFFFFFFF, Math.round(38 + 26 * hSearch)), 0);
        lupa(g, x + 10, gm.searchY + 6, comAlfa(0xFFF7F9FC, 200));
        escrever(g, "Search apps and contacts", x + 26, gm.searchY + 7, comAlfa(0xFFF7F9FC, 195));

        // ---- clock card: time, date and weather ----
        int leftW = w - 100;
        float hClock = quantoAceso(luzHome, 1, dentro(mx, my, x, gm.widgetY, leftW, gm.widgetH));
        painel(g, x, gm.widgetY, leftW, gm.widgetH, 14, comAlfa(0xFFFFFFFF, Math.round(34 + 22 * hClock)), 0);
        g.method_25294(x + 14, gm.widgetY + 1, x + leftW - 14, gm.widgetY + 2, comAlfa(0xFFFFFFFF, 40));
        textoEscalado(g, Fonts.bold(), FMT_HORA.format(agoraDt), x + 14, gm.widgetY + 9, 2.6f, 0xFFF7F9FC);
        String dataDireita = FMT_DIA_CURTO.format(agoraDt);
        // Only the first character is uppercased. The empty check guards charAt(0).
        if (!dataDireita.isEmpty()) dataDireita = Character.toUpperCase(dataDireita.charAt(0)) + dataDireita.substring(1);
        // data · clima
        String tempo = climaAgora();
        escrever(g, dataDireita + (tempo.isEmpty() ? "" : "  \u00B7  " + tempo), x + 14, gm.widgetY + 42, comAlfa(0xFFF7F9FC, 215));

        // ---- card da direita ----
        int bw = 92, bxw = x + w - bw;
        float hBat = quantoAceso(luzHome, 2, dentro(mx, my, bxw, gm.widgetY, bw, gm.widgetH));
        painel(g, bxw, gm.widgetY, bw, gm.widgetH, 14, comAlfa(0xFFFFFFFF, Math.round(34 + 22 * hBat)), 0);
        g.method_25294(bxw + 14, gm.widgetY + 1, bxw + bw - 14, gm.widgetY + 2, comAlfa(0xFFFFFFFF, 40));
        // ---- card de NAO-LIDAS ----
        // soma os selos dos apps 1 e 3; o anel enche junto com a cascata.
        int naoLidas = contagemDoSelo(1) + contagemDoSelo(3);
        int acIx = bxw + 26, acIy = gm.widgetY + gm.widgetH / 2, acR = 19;
        // The ring fill is multiplied by the cascade progress, so it grows in with the grid entry.
        anelDeNaoLidas(g, acIx, acIy, acR, 5, naoLidas, cascataGrade.t(600, fab.celular.gui.Motion.OUT_CUBIC));
        textoEscalado(g, Fonts.bold(), String.valueOf(naoLidas), bxw + 50, gm.widgetY + 16, 1.6f, 0xFFF7F9FC);
        escrever(g, rotuloDeNaoLidas(naoLidas), bxw + 50, gm.widgetY + 36, comAlfa(0xFFF7F9FC, 185));

        // ---- grade de apps ----
        for (int i = 0; i < APPS_GRADE.length; i++) {
            // Tiles fill row by row. Example: with 4 columns, index 5 goes to column 1, row 1.
            int col = i % gm.cols, rIdx = i / gm.cols;
            int tx = gm.gridX + col * (gm.tileW + gm.gap);
            int ty = gm.gridStartY + rIdx * (gm.tileH + gm.gap);
            pintarIconeComRotulo(g, APPS_GRADE[i], tx, ty, gm.tileW, gm.tileH, dentro(mx, my, tx, ty, gm.tileW, gm.tileH));
        }
    }

    /**
     * o anel de NAO-LIDAS: enche conforme a contagem (no minimo um pedaco) e fica
     * cheio, em verde, quando nao ha nada por ler.
     */
    private void anelDeNaoLidas(class_332 g, int cx, int cy, int r, int esp,
                                 int naoLidas, float t) {
        boolean zerado = naoLidas <= 0;
        // Any non-zero count shows at least 14% of the ring. Ten or more fills it. Example: 3
        // unread gives 0.3. Zero shows a full green ring.
        float cheio = zerado ? 1.0f : class_3532.method_15363(naoLidas / 10f, 0.14f, 1.0f);
        arcoDeProgresso(g, cx, cy, r, esp, cheio * t, comAlfa(0xFF000000, 70),
                zerado ? 0xFF34D399 : tema().accent);
    }

    private static String rotuloDeNaoLidas(int naoLidas) {
        return naoLidas <= 0 ? "All read" : "Unread";
    }

    /** pill indicators for the two pages; the active one stretches. */
    private void pintarPontinhos(class_332 g, HomeGeom gm, float posPag) {
        int x = utilX(), w = utilW();
        int altura = 4; float dotW = 4f, activeW = 12f, gap = 5f;
        float[] larguras = new float[2];
        float totalW = 0f;
        for (int i = 0; i < 2; i++) {
            // Weight is 1 on the active page and falls linearly to 0 one page away. It stretches
            // the pill and raises its alpha.
            float w2 = Math.max(0f, 1f - Math.abs(i - posPag));
            larguras[i] = dotW + (activeW - dotW) * w2;
            totalW += larguras[i] + (i < 1 ? gap : 0);
        }
        float curX = x + (w - totalW) / 2f;
        for (int i = 0; i < 2; i++) {
            float w2 = Math.max(0f, 1f - Math.abs(i - posPag));
            int cor = comAlfa(0xFFF7F9FC, Math.round(80 + 160 * w2));
            int x0 = Math.round(curX), x1 = Math.round(curX + larguras[i]);
            // cantos leves pra virar pill quando larga
            g.method_25294(x0 + 1, gm.pageIndY, x1 - 1, gm.pageIndY + altura, cor);
            g.method_25294(x0, gm.pageIndY + 1, x1, gm.pageIndY + altura - 1, cor);
            curX += larguras[i] + gap;
        }
    }

    // ============================================================
    // TRAVA
    // ============================================================

    /** avisos agrupados por app, com contagem. */
    private record LockGroup(String appId, int indiceDoApp, String titulo, String corpo, String ref, int quantos) {}


    /** medidas da tela de trava. */
    private record LockGeom(int sx, int sy, int sw, int sh, int x, int w,
                             int clockY, int clockY2, float clockScale, int dateY, int weatherY,
                             int notifY, int notifH, int notifGap, int notifShown,
                             boolean np, int npY, int npH,
                             boolean missed, int missedY, int missedH,
                             int btnR, int btnCy, int torchCx, int camCx,
                             int labelY, int chevronY, int hintY, int barX, int barY, int barW, int barH) {
        int notifCardY(int i) { return notifY + i * (notifH + notifGap); }
    }

    private LockGeom medidasTrava(int groupCount) {
        int sx = telaX(), sy = telaY() + 22, sw = telaW(), sh = telaH() - 22 - 20;
        int x = utilX(), w = utilW();
        int barH = 4, barW = 44, barY = sy + sh - 24, barX = sx + sw / 2 - barW / 2, hintY = barY - 14;
        int chevronY = hintY - 10, r = 19, labelY = chevronY - 20, btnCy = labelY - 6 - r;
        int torchCx = x + 10 + r, camCx = x + w - 10 - r;
        // tocando agora: card logo acima dos botoes
        boolean np = MusicApp.NOW_PLAYING_NAME != null;
        int npH = 46, npY = btnCy - r - 14 - npH;
        boolean missed = PocketRinger.missedCalls() > 0;
        int missedH = 22;
        // a CAIXA das notificacoes: do padding fixo sob o relogio ate o tocando-agora
        // (ou os botoes). o numero de notis escolhe QUANTO dela enche.
        int notifH = 46, notifGap = 6;
        // The y is fixed under the clock, so the cards stay put when the date or weather text
        // changes length.
        int notifY = sy + 186; // padding FIXO sob a hora: os cards nao pulam conforme varia a data/clima
        // chamadas perdidas: faixa logo acima das notificacoes
        int missedY = notifY - missedH - 8;
        // The box ends 10 px above the now-playing card when one is shown, and above the button
        // row otherwise.
        int notifBottom = (np ? npY : btnCy - r - 14) - 10;
        // Counts how many cards fit between notifY and notifBottom. The extra notifGap covers the
        // last card, which has no gap under it. Example: a 150 px box gives (150+6)/52 = 3. A
        // negative box clamps to 0.
        int notifCap = Math.max(0, (notifBottom - notifY + notifGap) / (notifH + notifGap));
        // Never more than three cards, never more than fit in the box, and never more than the
        // number of groups.
        int notifShown = Math.min(3, Math.min(notifCap, groupCount));
        return new LockGeom(sx, sy, sw, sh, x, w,
                sy + 16, sy + 58, 5.0f, sy + 112, sy + 128,
                notifY, notifH, notifGap, notifShown,
                np, npY, npH,
                missed, missedY, 22,
                r, btnCy, torchCx, camCx, labelY, chevronY, hintY, barX, barY, barW, barH);
    }

    // ------------------------------------------------------------
    // vidro da trava: escuro no tema escuro, branco no claro.
    // o fio e o texto acompanham.
    // ------------------------------------------------------------
    private int vidroTrava(int alfa) {
        DeviceTheme tm = tema();
        if (tm.dark) return comAlfa(0xFF0B0E14, alfa); // smoked, neutro de proposito
        // Light glass is capped at alpha 190, so adding 20 can never make it opaque.
        return comAlfa(0xFFFFFFFF, Math.min(190, alfa + 20));
    }

    private int fioDoVidro() {
        DeviceTheme tm = tema();
        return tm.dark ? comAlfa(0xFFFFFFFF, 46) : comAlfa(0xFFFFFFFF, 210);
    }

    private int textoNoVidro() {
        return tema().dark ? 0xFFF7F9FC : 0xFF10131A;
    }

    private int textoFracoNoVidro() {
        return tema().dark ? comAlfa(0xFFF7F9FC, 170) : comAlfa(0xFF10131A, 165);
    }

    /** junta os avisos da trava por app, com contagem. */
    private List<LockGroup> agruparAvisos() {
        List<LockGroup> saida = new ArrayList<>();
        // Groups keep the order in which each app first appears. A group keeps the title, body and
        // ref of its first notice, and later notices only add to the count.
        for (NotificationItem n : avisosDaTrava()) {
            int ix = -1;
            for (int k = 0; k < saida.size(); k++)
                if (saida.get(k).appId().equals(n.appId())) { ix = k; break; }
            if (ix >= 0) {
                LockGroup gr = saida.get(ix);
                saida.set(ix, new LockGroup(gr.appId(), gr.indiceDoApp(), gr.titulo(), gr.corpo(), gr.ref(), gr.quantos() + 1));
            } else {
                // If appId matches no launcher entry, the index stays 1.
                int idx = 1; // padrao quando o app nao esta no lancador
                for (int k = 0; k < LANCADOR.length; k++) if (LANCADOR[k].equals(n.appId())) { idx = k; break; }
                saida.add(new LockGroup(n.appId(), idx, n.titulo(), n.corpo(), n.ref(), 1));
            }
        }
        return saida;
    }
}
