package fab.celular.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import fab.celular.client.ClientPrefs;
import fab.celular.gui.widgets.BottomSheet;
import fab.celular.gui.widgets.PhotoPicker;
import java.text.Normalizer;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_4068;
import net.minecraft.class_437;

/**
 * Tela do celular: tela de trava, home, apps abertos, Central de Controle e Recentes,
 * desenhados dentro do visor do aparelho.
 */
public class CelularScreen extends class_437 implements ScreenCallbacks {

    // ===== índices dos apps do lançador =====
    private static final String[] LANCADOR = AppIds.LAUNCHER;

    private static final Locale BRASIL = new Locale("en", "US");

    /** -1=home; 0..N-1 = app aberto. */
    private int appAberto = -1;
    /** true enquanto não destravou — mostra a tela de trava. */
    private boolean trancado = true;

    /** Animação do destravar (260 ms). */
    private final Motion.Timer animAbrir = new Motion.Timer();

    /** Central de Controle e Recentes, desenhadas por cima da base. */
    private final Motion.Value quantoCentral = new Motion.Value(0f, 260L, Motion.OUT_CUBIC);
    private boolean puxandoCentral;
    private double puxaCentralBase;
    private final Motion.Value fadeRecentes = new Motion.Value(0f, 220L, Motion.OUT_CUBIC);
    /** Fade da busca da home. */
    private final Motion.Value fadeBusca = new Motion.Value(0f, 160L, Motion.OUT_CUBIC);
    /** Anima a entrada/saída da página de app (220/160ms). */
    private final Motion.Timer animEntraApp = new Motion.Timer();
    private final Motion.Timer animSaiApp = new Motion.Timer();
    /** Folha de baixo aberta por um app — desenhada por cima da tela. */
    private BottomSheet folhaAberta;
    /** Seletor de mídia por cima da tela. */
    private PhotoPicker seletorAberto;
    /** Botões/campos do app aberto. */
    private final List<class_4068> widgetsDoApp = new ArrayList<>();
    /** Instante do último movimento do cursor no visor. */
    private long msControlesTocados = 0L;

    private void pintarAparelho(class_332 tela, int mx, int my, float parcial) {
        amortecerInclinacao();
        pintarCarcaca(tela);
        // Movimento do cursor renova o instante dos controles tocados.
        if (mx != cursorFrameX || my != cursorFrameY) {
            cursorFrameX = mx;
            cursorFrameY = my;
            msControlesTocados = Motion.now();
        }

        // A full-screen call replaces the whole stack. Base, Central, nav, app widgets and modals
        // are skipped, and the corners and the notice are still drawn over the call.
        if (callFullscreen()) {
            pintarCamadaChamada(tela);
            aparaCantos(tela);
            pintarAviso(tela);
            return;
        }

        pintarPilhaNormal(tela, mx, my, parcial);

        // The corners are trimmed before the brightness dimming and the call layer, so those
        // layers are drawn over the corners already trimmed in the carcass color.
        aparaCantos(tela);
        escurecerPorBrilho(tela);
        pintarCamadaChamada(tela);

        pintarNav(tela, mx, my);
        pintarAviso(tela);
        // App widgets come after nav and notice, and modals come last, so the media picker and the
        // sheet always cover the widgets.
        pintarWidgetsDoApp(tela, mx, my, parcial);
        pintarModais(tela, mx, my, parcial);
    }

    /**
     * Base (home ou app), trava, Central e Recentes em camadas. Enquanto um painel
     * cobre a base ou o destravar anima, a base não recebe o cursor.
     */
    private void pintarPilhaNormal(class_332 tela, int mx, int my, float parcial) {
        boolean destravando = animAbrir.running(260L);
        float central = quantoCentralAgora();
        float recentes = fadeRecentes.get();
        boolean tapado = central > 0.5f || recentes > 0.5f;
        // A coordinate of -1 places the cursor outside every element, so the base shows no hover
        // while a panel covers more than half of it or the unlock is still animating.
        int baseMx = !tapado && !destravando ? mx : -1;
        int baseMy = !tapado && !destravando ? my : -1;
        // Once the Central or Recentes is practically opaque (≥ 0.999), the base is not drawn at
        // all, which saves the whole home or app pass. While locked, the lock screen is the only
        // base.
        if (!trancado && central < 0.999f && recentes < 0.999f) {
            pintarBase(tela, baseMx, baseMy, parcial, destravando);
        }
        if (trancado) {
            pintarTrava(tela, mx, my);
        } else if (destravando) {
            pintarTravaSubindo(tela);
        }
        if (central > 0.002f) {
            pintarCentralPorCima(tela, central > 0.5f ? mx : -1, central > 0.5f ? my : -1, central);
        }
        if (recentes > 0.002f) {
            pintarRecentesPorCima(tela, recentes > 0.5f ? mx : -1, recentes > 0.5f ? my : -1, recentes);
        }
        // The status bar is redrawn over whichever layer covers the most. The search fade only
        // counts on the home screen after unlocking, because inside an app or on the lock screen
        // the search is not visible.
        float cobre = Math.max(central, Math.max(recentes, appAberto < 0 && !trancado ? fadeBusca.get() : 0f));
        if (cobre > 0.002f) {
            barraDeStatusSobrePainel(tela, cobre);
        }
    }

    /** Tela de trava subindo e esmaecendo durante o destravar. */
    private void pintarTravaSubindo(class_332 tela) {
        float e = animAbrir.t(260L, Motion.OUT_CUBIC);
        // The translation is pushed before the clip, and the finally block undoes clip, color and
        // matrix in reverse order. This happens even if drawing throws, so later layers do not
        // inherit the offset.
        tela.method_51448().method_22903();
        tela.method_51448().method_46416(0f, -e * 76f, 0f);
        recorteDaTela(tela);
        try { alphaBlock(tela, 1f - e, () -> pintarTrava(tela, -1, -1)); }
        finally {
            tela.method_51452();
            tela.method_44380();
            tela.method_51448().method_22909();
        }
    }

    /** Escurece o visor conforme o brilho escolhido (100 = sem escurecer). */
    private void escurecerPorBrilho(class_332 tela) {
        int brilho = ClientPrefs.brightness();
        if (brilho >= 100) return;
        // Alpha grows by 2 for every missing brightness point and is capped at 160, so the visor
        // never goes fully black. For example, brilho 70 gives 60, brilho 50 gives 100, and brilho
        // 0 would give 200 but is capped at 160.
        int alfa = Math.min(160, (100 - brilho) * 2);
        tela.method_25294(telaX(), telaY(), telaX() + telaW(), telaY() + telaH(), alfa << 24);
    }

    /** Repinta os botões/campos visíveis do app aberto por cima de tudo; nada em chamada de tela cheia. */
    private void pintarWidgetsDoApp(class_332 tela, int mx, int my, float parcial) {
        if (callFullscreen()) {
            return; // nenhuma sobreposição fica boiando na tela cheia
        }
        for (var r : widgetsDoApp) if (r instanceof class_339 aw && aw.field_22764) aw.method_25394(tela, mx, my, parcial);
    }

    /**
     * Seletor de mídia e folha desenham POR CIMA de tudo (após a camada da chamada
     * e da faixa de aviso). Um modal fechado é descartado na passada seguinte.
     */
    private void pintarModais(class_332 tela, int mx, int my, float parcial) {
        if (seletorAberto != null) {
            // A closed modal is only dropped on the next frame. In that frame it is no longer
            // drawn, and the field becomes null for the next open.
            if (seletorAberto.isClosed()) {
                seletorAberto = null;
            } else {
                seletorAberto.render(tela, mx, my, parcial);
            }
        }
        if (folhaAberta != null) {
            if (folhaAberta.isClosed()) {
                folhaAberta = null;
            } else {
                folhaAberta.render(tela, mx, my, parcial);
            }
        }
    }

    /**
     * Desenha a base: a HOME cresce ao destravar; vindo de um app, encolhe de 1.06
     * enquanto aparece. Um app recém-aberto cresce de 0.92 e aparece.
     */
    private void pintarBase(class_332 tela, int mx, int my, float parcial, boolean destravando) {
        int cx = telaX() + telaW() / 2;
        int cy = telaY() + telaH() / 2;
        if (appAberto < 0) {
            float sc = 1f;
            float al = 1f;
            if (destravando) {
                // do destravar: cresce 92→100% com OUT_BACK
                sc = 0.92f + 0.08f * animAbrir.t(260, Motion.OUT_BACK);
            } else if (animSaiApp.running(160)) {
                float e = animSaiApp.t(160, Motion.OUT_CUBIC);
                sc = 1.06f - 0.06f * e; // fecha vindo do app: 1.06 → 1.0
                al = e;
            }
            pintarEscalado(tela, cx, cy, sc, al, () -> pintarHome(tela, mx, my, parcial));
            return;
        }
        float t = animEntraApp.t(220);
        // With the entry animation finished, the app is drawn directly without going through
        // pintarEscalado.
        if (t >= 1f) { pintarApp(tela, mx, my, parcial); return; } // animação pronta
        // entrar no app: o APP nasce do 0.92
        float s = 0.92f + 0.08f * Motion.OUT_BACK.apply(t);
        float al = Motion.OUT_CUBIC.apply(t);
        pintarEscalado(tela, cx, cy, s, al, () -> pintarApp(tela, mx, my, parcial));
    }

    /** CentralControle por cima da tela, descendo da barra de status. {@code p} 0..1. */
    private void pintarCentralPorCima(class_332 tela, int mx, int my, float p) {
        int top = telaY() + 22; // abaixo da barra de status
        int bottom = telaY() + telaH() - 20;
        tela.method_51448().method_22903();
        // desliza de cima pra baixo; recortada no visor
        tela.method_51448().method_46416(0f, -(1f - p) * (bottom - top) * 0.42f, 0f);
        recorteDaTela(tela);
        try { alphaBlock(tela, p, () -> pintarCentral(tela, mx, my)); }
        finally {
            tela.method_51452();
            tela.method_44380();
            tela.method_51448().method_22909();
        }
    }

    /** Recentes (app switcher) por cima. */
    private void pintarRecentesPorCima(class_332 tela, int mx, int my, float p) {
        alphaBlock(tela, p, () -> pintarRecentes(tela, mx, my));
    }

    /** Quanto a Central está aberta AGORA: segue a puxada, ou anima o fade. */
    private float quantoCentralAgora() {
        // While the finger is dragging, the raw drag amount, clamped to 0..1, takes precedence
        // over the animated value, so the panel follows the cursor without easing.
        return puxandoCentral ? Motion.clamp((float) puxaCentralBase) : quantoCentral.get();
    }

    /**
     * Executa {@code escrever} escalado {@code scale} em torno de ({@code cx}, {@code cy})
     * e com a opacidade da casca multiplicada por {@code alfa}. Sem escala nem alfa, só desenha.
     */
    private void pintarEscalado(class_332 tela, int cx, int cy, float scale, float alfa, Runnable escrever) {
        // Scale between 0.999 and 1.001 with full alpha skips the push/pop and the alpha block, so
        // a finished animation costs the same as a plain draw.
        if (scale >= 0.999f && scale <= 1.001f && alfa >= 0.999f) { escrever.run(); return; }
        tela.method_51448().method_22903();
        Motion.scaleAround(tela, cx, cy, scale);
        try { alphaBlock(tela, alfa, escrever); }
        finally {
            tela.method_51452();
            tela.method_51448().method_22909();
        }
    }

    /** Opacidade herdada por blocos aninhados. */
    private float opacidadeCasca = 1f;

    /**
     * Pinta {@code escrever} com a opacidade-casca efetiva {@code outer × alfa} via
     * {@link Motion#withAlpha}. Ao sair, restaura a opacidade externa, mesmo com exceção.
     */
    void alphaBlock(class_332 tela, float alfa, Runnable escrever) {
        float outer = opacidadeCasca;
        float eff = Motion.clamp(outer * Motion.clamp(alfa));
        opacidadeCasca = eff;
        try {
            Motion.withAlpha(tela, eff, escrever);
        } finally {
            opacidadeCasca = outer;
            // dentro de um bloco externo translúcido, devolve a cor de shader dele
            if (outer < 0.999f && eff < 0.999f && eff > 0.002f) {
                tela.method_51452();
                RenderSystem.setShaderColor(1f, 1f, 1f, outer);
            }
        }
    }

    /** Recuo horizontal do canto arredondado de raio {@code raio} na {@code linha} dada. */
    private static int recuoDoCanto(int raio, int linha) {
        // Circle inset for each row, counted from the outer edge of the corner. With raio 18 and
        // linha 0, sobra is 17, sqrt(324 − 289) ≈ 5.92, and the result rounds to 12 px. At linha
        // 17, sobra is 0 and the inset is 0, so the last row needs no covering.
        double sobra = raio - 1 - linha;
        return (int) Math.round(raio - Math.sqrt((double) raio * raio - sobra * sobra));
    }

    /** Arredonda os cantos do visor com a cor da carcaça e aplica o reflexo do vidro. */
    private void aparaCantos(class_332 tela) {
        int raio = 18;
        int carcaca = 0xFF05060A;
        int sx = telaX();
        int sy = telaY();
        int direita = sx + telaW();
        int base = sy + telaH();
        for (int linha = 0; linha < raio; linha++) {
            int recuo = recuoDoCanto(raio, linha);
            // Rows with zero inset are skipped, because a zero-width rectangle would draw nothing
            // anyway.
            if (recuo <= 0) continue;
            int topo = sy + linha;
            int fundo = base - 1 - linha;
            tela.method_25294(sx, topo, sx + recuo, topo + 1, carcaca);
            tela.method_25294(direita - recuo, topo, direita, topo + 1, carcaca);
            tela.method_25294(sx, fundo, sx + recuo, fundo + 1, carcaca);
            tela.method_25294(direita - recuo, fundo, direita, fundo + 1, carcaca);
        }
        brilhoDoVidro(tela, sx, sy, telaW(), telaH(), raio);
    }

    /** Reflexo na borda do vidro: topo mais claro, laterais e fundo mais fracos. */
    private void brilhoDoVidro(class_332 tela, int x, int y, int w, int h, int r) {
        int cima = comAlfa(0xFFFFFFFF, 0x22);
        int lado = comAlfa(0xFFFFFFFF, 0x10);
        int baixo = comAlfa(0xFFFFFFFF, 0x0A);
        tela.method_25294(x + r, y, x + w - r, y + 1, cima);
        tela.method_25294(x + r, y + h - 1, x + w - r, y + h, baixo);
        tela.method_25294(x, y + r, x + 1, y + h - r, lado);
        tela.method_25294(x + w - 1, y + r, x + w, y + h - r, lado);
        // contorno das quinas arredondadas
        for (int linha = 0; linha < r; linha++) {
            int recuo = recuoDoCanto(r, linha);
            int topo = y + linha;
            int fundo = y + h - 1 - linha;
            tela.method_25294(x + recuo, topo, x + recuo + 1, topo + 1, cima);
            tela.method_25294(x + w - recuo - 1, topo, x + w - recuo, topo + 1, cima);
            tela.method_25294(x + recuo, fundo, x + recuo + 1, fundo + 1, baixo);
            tela.method_25294(x + w - recuo - 1, fundo, x + w - recuo, fundo + 1, baixo);
        }
    }

    private static final DateTimeFormatter FMT_DIA_LONGO = DateTimeFormatter.ofPattern("EEEE, MMMM d", BRASIL);
    private static final int LADO_ICONE = 44;

    /** Geometria da tela inicial. */
    private record HomeGeom(int searchY, int widgetY, int widgetH, int gridX, int gridStartY, int cols, int gap,
                            int tileW, int tileH, int rows, int pageIndY, int linhaDaDoca, int alturaDoca) {}

    /** Desenha um glifo de ícone-de-status. */
    @FunctionalInterface private interface StatusGlyph { void escrever(int ox); }

    private HomeGeom medidasHome() {
        int y = utilY(), w = utilW();
        int doca = 60;   // altura da doca
        int colunas = 4, gap = 8;
        int linhaDaDoca = y + utilH() - doca - 4;
        int pageIndY = linhaDaDoca - 12;   // as bolinhas de página, um respiro acima da doca
        int searchY = y;
        int widgetY = y + 28, widgetH = 62;
        // Tile width after subtracting the three gaps. For example, with w = 200: (200 − 3·8) / 4
        // = 44. Leftover from the integer division is used to center the grid.
        int tileW = (w - gap * (colunas - 1)) / colunas;
        // Integer ceiling. With 9 grid apps and 4 columns there are 3 rows.
        int rows = (APPS_GRADE.length + colunas - 1) / colunas;  // a doca não entra na grade
        int gradeW = colunas * tileW + gap * (colunas - 1);
        int gradeX = utilX() + Math.max(0, (w - gradeW) / 2);
        int gradeOrg = widgetY + widgetH + 8;
        // centraliza a GRADE no vão entre o widget e as bolinhas de página
        int gradeFim = pageIndY - 6;
        int gradeH = gradeFim - gradeOrg;                    // vão total disponível
        // Tile height is kept between 46 and 64 px. If the gap is too small, the grid can overflow
        // the space, and gradeStartY then stays at gradeOrg because of the Math.max.
        int tileH = class_3532.method_15340((gradeH - gap * (rows - 1)) / rows, 46, 64);
        int gridAlt = rows * tileH + gap * (rows - 1);
        int gradeStartY = gradeOrg + Math.max(0, (gradeH - gridAlt) / 2);
        return new HomeGeom(searchY, widgetY, widgetH, gradeX, gradeStartY, colunas, gap, tileW, tileH, rows, pageIndY, linhaDaDoca, doca);
    }

    /** Índices do lançador fixados na doca. */
    private static final int[] APPS_DOCA = {0, 1, 2, 10, 8};

    /** os demais (grade), na ordem da {@link #LANCADOR}. */
    private static final int[] APPS_GRADE = gradeSemADoca();

    private static int[] gradeSemADoca() {
        int[] doca = APPS_DOCA;
        // This assumes that every APPS_DOCA entry is distinct and is a valid index into LANCADOR.
        // Otherwise the array size stops matching how many indices are actually left out.
        int[] saida = new int[LANCADOR.length - doca.length];
        int n = 0;
        for (int i = 0; i < LANCADOR.length; i++) {
            boolean naDoca = false;
            // Linear search is enough because the dock has only five entries.
            for (int d : doca) if (d == i) { naDoca = true; break; }
            if (!naDoca) saida[n++] = i;
        }
        return saida;
    }

    /** Cursor do mouse na tela (-1 sem mouse). */
    private int cursorX = -1;
    private int cursorY = -1;
    private float inclinaX, inclinaY; // inclinação suavizada
    private int cursorFrameX = -1;         // último mouse visto (p/ detectar movimento)
    private int cursorFrameY = -1;
    private int botaoTravaNoDedo = 0;
    private long msBotaoTrava = 0;

    protected static void disco(class_332 g, int cx, int cy, int r, int cor) {
        for (int dy = -r; dy <= r; dy++) {
            int meia = (int) Math.round(Math.sqrt(r * r - dy * dy));
            g.method_25294(cx - meia, cy + dy, cx + meia + 1, cy + dy + 1, cor);
        }
    }

    /**
     * Anel de {@code grossura} px com borda externa {@code r}; linhas fora do miolo
     * ({@code miolo = r - grossura}) são preenchidas inteiras.
     */
    protected static void aro(class_332 g, int cx, int cy, int r, int grossura, int cor) {
        if (r <= 0) return;
        int miolo = Math.max(0, r - grossura);
        for (int dy = -r; dy <= r; dy++) {
            int fora = (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
            // When the row lies outside the inner radius, dentro is 0 and the row is filled in one
            // stroke instead of two halves.
            int dentro = Math.abs(dy) >= miolo ? 0 : (int) Math.round(Math.sqrt(Math.max(0, miolo * miolo - dy * dy)));
            if (dentro == 0) g.method_25294(cx - fora, cy + dy, cx + fora + 1, cy + dy + 1, cor);
            else {
                g.method_25294(cx - fora, cy + dy, cx - dentro, cy + dy + 1, cor);
                g.method_25294(cx + dentro, cy + dy, cx + fora + 1, cy + dy + 1, cor);
            }
        }
    }

    /** Cápsula (pílula horizontal) preenchida. */
    protected static void capsula(class_332 g, int x, int y, int w, int h, int cor) {
        if (w <= 0 || h <= 0) return;
        // The radius is limited by the smaller half, so a pill narrower than it is tall becomes a
        // circle rather than inverting the rectangle.
        int raio = Math.min(h / 2, w / 2);
        g.method_25294(x + raio, y, x + w - raio, y + h, cor);
        for (int linha = 0; linha < raio; linha++) {
            int recuo = recuoDoCanto(raio, linha);
            g.method_25294(x + recuo, y + linha, x + w - recuo, y + linha + 1, cor);
            g.method_25294(x + recuo, y + h - linha - 1, x + w - recuo, y + h - linha, cor);
        }
    }

    /** Arredonda os 4 cantos de um retângulo cobrindo-os com {@code fundo}. */
    protected static void arredondarCantos(class_332 g, int x, int y, int w, int h, int r, int fundo) {
        for (int linha = 0; linha < r; linha++) {
            int recuo = recuoDoCanto(r, linha);
            if (recuo <= 0) continue;
            int topo = y + linha, base = y + h - 1 - linha;
            g.method_25294(x, topo, x + recuo, topo + 1, fundo);                  // canto sup-esq
            g.method_25294(x + w - recuo, topo, x + w, topo + 1, fundo);      // canto sup-dir
            g.method_25294(x, base, x + recuo, base + 1, fundo);                 // canto inf-esq
            g.method_25294(x + w - recuo, base, x + w, base + 1, fundo);     // canto inf-dir
        }
    }

    /** Arco de progresso do anel {@code r}: {@code fracao} 0..1 no fg, o resto no bg. */
    private static void arcoDeProgresso(class_332 g, int cx, int cy, int r, int grossura, float fracao, int bg, int fg) {
        double volta = Math.PI * 2;
        int externo = r * r;
        int interno = (r - grossura) * (r - grossura);
        double ateAqui = class_3532.method_15363(fracao, 0f, 1f) * volta;
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                int dist = dx * dx + dy * dy;
                if (dist > externo || dist < interno) continue;
                // atan2(dx, −dy) puts 0 at the top and grows clockwise on screen, where y points
                // down. Negative angles are shifted into 0..2π so they can be compared with
                // ateAqui.
                double ang = Math.atan2(dx, -dy);               // 0 = topo, sentido horário
                if (ang < 0) ang += volta;
                g.method_25294(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, ang <= ateAqui ? fg : bg);
            }
        }
    }

    /** Glifo de lupa. */
    private static void lupa(class_332 g, int x, int y, int cor) {
        // o aro: anel centrado em (x+3, y+3), com o miolo aberto
        for (int dy = -3; dy <= 3; dy++) {
            // 10 acts as the squared outer radius (about 3.16) and 2 as the inner one. Only rows
            // −1..1 have an open center.
            int fora = (int) Math.round(Math.sqrt(Math.max(0, 10 - dy * dy)));
            boolean temMiolo = dy >= -1 && dy <= 1;
            int dentro = temMiolo ? (int) Math.round(Math.sqrt(Math.max(0, 2 - dy * dy))) : -1;
            if (!temMiolo) g.method_25294(x + 3 - fora, y + 3 + dy, x + 4 + fora, y + 4 + dy, cor);
            else {
                g.method_25294(x + 3 - fora, y + 3 + dy, x + 3 - dentro, y + 4 + dy, cor);
                g.method_25294(x + 4 + dentro, y + 3 + dy, x + 4 + fora, y + 4 + dy, cor);
            }
        }
        // o cabo, na diagonal
        for (int i = 0; i < 3; i++)
            g.method_25294(x + 6 + i, y + 6 + i, x + 8 + i, y + 8 + i, cor);
    }

    /** Texto escalado, ancorado à esquerda. */
    protected static void textoEscalado(class_332 g, class_327 f, String texto, int x, int y, float s, int cor) {
        textoNaMatriz(g, f, texto, x, y, s, cor);
    }

    /** Como {@link #textoEscalado} mas centrado em {@code xCentro}. */
    private void textoEscaladoNoMeio(class_332 g, class_327 f, String texto, int xCentro, int y, float s, int cor) {
        // The text width is multiplied by the same scale before halving, so the visual center
        // falls on xCentro.
        textoNaMatriz(g, f, texto, xCentro - f.method_1727(texto) * s / 2f, y, s, cor);
    }

    /** Núcleo da escala: push/translate/scale/text/pop na matriz. */
    private static void textoNaMatriz(class_332 g, class_327 f, String texto, float x, float y, float s, int cor) {
        g.method_51448().method_22903();
        g.method_51448().method_46416(x, y, 0);
        g.method_51448().method_22905(s, s, 1f);
        g.method_51433(f, texto, 0, 0, cor, false);
        g.method_51448().method_22909();
    }

    // Estado da busca da home: aberta (digitando) ou fechada.
    private boolean buscaAberta = false;
    private final StringBuilder textoBusca = new StringBuilder();
    private final List<int[]> linhasBusca = new ArrayList<>();
    private final List<Runnable> acoesBusca = new ArrayList<>();

    /** Começa uma busca vazia. */
    private void abrirBusca() {
        buscaAberta = true;
        textoBusca.setLength(0);
        fadeBusca.set(1f);
    }

    private void fecharBusca() {
        buscaAberta = false;
        fadeBusca.set(0f);
    }

    /** Anima o Value do índice dado rumo a aceso/apagado; fora do intervalo, devolve o alvo direto. */
    private float quantoAceso(Motion.Value[] values, int indice, boolean aceso) {
        // An index outside the array has no Value to animate, so the target comes back
        // immediately, with no transition.
        if (indice < 0 || indice >= values.length) return aceso ? 1f : 0f;
        Motion.Value v = values[indice];
        v.set(aceso ? 1f : 0f);
        return v.get();
    }

    /** Remove acentos e normaliza pra comparar na busca. */
    private static String semAcento(String s) {
        if (s == null) return "";
        String n = Normalizer.normalize(s, Normalizer.Form.NFD);
        // NFD splits base letters from combining marks, so removing \p{M} turns "ç" into "c". Case
        // is lowered with Locale.ROOT so the result does not depend on the system language.
        return n.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

}
