package com.lanvotro.gui;
import com.lanvotro.client.ClientPrefs;
import com.lanvotro.gui.widgets.BottomSheet;
import com.lanvotro.gui.widgets.PhotoPicker;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;

public class CelularScreen extends Screen implements ScreenCallbacks {
    private static final String[] LANCADOR = AppIds.LAUNCHER;

    /** Inglês estável para datas: o mesmo calendário em qualquer idioma do jogo. */
    private static final Locale BRASIL = new Locale("en", "US");

    private int appAberto = -1;
    private boolean trancado = true;

    // ---- Animações (ver com.lanvotro.gui.Motion) ----

    /** Trava subindo ao destravar, 260 ms. */
    private final Motion.Timer animAbrir = new Motion.Timer();

    /** Central de avisos: 0 = fechada, 1 = aberta. */
    private final Motion.Value quantoCentral = new Motion.Value(0f, 260L, Motion.OUT_CUBIC);
    /**
     * Enquanto o dedo puxa a central, ela não anima: segue {@code puxaCentralBase}
     * (0 = no topo ... 1 = totalmente baixada).
     */
    private boolean puxandoCentral;
    private double puxaCentralBase;

    /** Lista de recentes: 0 = fechada, 1 = aberta. */
    private final Motion.Value fadeRecentes = new Motion.Value(0f, 220L, Motion.OUT_CUBIC);

    /** Busca de apps do lançador (0 = fechada, 1 = aberta). */
    private final Motion.Value fadeBusca = new Motion.Value(0f, 160L, Motion.OUT_CUBIC);

    /** O app cresce até a tela ao abrir. */
    private final Motion.Timer animEntraApp = new Motion.Timer();
    /** A home volta encolhendo até o tamanho normal depois de fechar um app. */
    private final Motion.Timer animSaiApp = new Motion.Timer();

    /** Folha aberta por cima da tela do app, ou null. */
    private BottomSheet folhaAberta;

    /** Seletor de fotos aberto, ou null. */
    private PhotoPicker seletorAberto;

    /** Widgets vivos do app em foco. */
    private final List<Renderable> widgetsDoApp = new ArrayList<>();

    /**
     * Desenha o aparelho: a carcaça e, por cima, a pilha de camadas da tela,
     * a barra de navegação, os avisos, os widgets do app e os modais.
     */
    private void pintarAparelho(GuiGraphics tela, int mx, int my, float parcial) {
        amortecerInclinacao();
        pintarCarcaca(tela);

        // Cursor mexeu: guarda o instante do movimento.
        if (mx != cursorFrameX || my != cursorFrameY) {
            cursorFrameX = mx;
            cursorFrameY = my;
            msControlesTocados = Motion.now();
        }
        if (callFullscreen()) {
            // Chamada em tela cheia: sem a pilha normal, sem barra de navegação.
            pintarCamadaChamada(tela);
            // Corners are trimmed after the call layer so they stay rounded over it, and the
            // notice is drawn afterwards so it is never clipped.
            aparaCantos(tela);
            pintarAviso(tela);
            return;
        }

        pintarPilhaNormal(tela, mx, my, parcial);
        // The order matters here. The corners are trimmed, then the brightness veil darkens only
        // the stack, then the call, navigation, notice, widgets and modals are drawn on top
        // without being dimmed.
        aparaCantos(tela);
        escurecerPorBrilho(tela);
        pintarCamadaChamada(tela);

        pintarNav(tela, mx, my);
        pintarAviso(tela);
        pintarWidgetsDoApp(tela, mx, my, parcial);
        pintarModais(tela, mx, my, parcial);
    }

    /**
     * A pilha de camadas normais — home ou app, trava, central e recentes —
     * sem a moldura nem a barra de navegação.
     */
    private void pintarPilhaNormal(GuiGraphics tela, int mx, int my, float parcial) {
        boolean destravando = animAbrir.running(260L);

        // A base só recebe o cursor quando nada a cobre e não está destravando.
        float central    = quantoCentralAgora();
        float recentes   = fadeRecentes.get();
        // Once a panel is more than half open, the layers beneath it stop receiving the cursor; -1
        // is passed as "cursor away" so nothing below reacts to hover.
        boolean tapado = central > 0.5f || recentes > 0.5f;
        int baseMx = tapado || destravando ? -1 : mx;
        int baseMy = tapado || destravando ? -1 : my;
        // The base is skipped while locked, or once a panel fully covers it, because it would be
        // invisible anyway.
        if (!trancado && central < 0.999f && recentes < 0.999f)
            pintarBase(tela, baseMx, baseMy, parcial, destravando);

        // Trava por cima da base; ao destravar, ela sobe e some.
        if (trancado) pintarTrava(tela, mx, my);
        else if (destravando) pintarTravaSubindo(tela);

        // Central de avisos descendo do topo.
        if (central > 0.002f)
            pintarCentralPorCima(tela, central > 0.5f ? mx : -1, central > 0.5f ? my : -1, central);

        // Recentes por cima da central.
        if (recentes > 0.002f)
            pintarRecentesPorCima(tela, recentes > 0.5f ? mx : -1, recentes > 0.5f ? my : -1, recentes);

        // Barra de status por cima do painel que mais cobre a tela.
        float cobre = Math.max(central, Math.max(recentes, (appAberto >= 0 || trancado) ? 0 : fadeBusca.get()));
        if (cobre > 0.002f)
            barraDeStatusSobrePainel(tela, cobre);
    }

    /** A trava subindo e sumindo ao destravar, com a home já pintada por baixo. */
    private void pintarTravaSubindo(GuiGraphics tela) {
        float e = animAbrir.t(260L, Motion.OUT_CUBIC);
        tela.pose().pushPose();
        // The lock rises up to 76 px as the eased value e goes from 0 to 1, and fades by 1 - e.
        tela.pose().translate(0, -e * 76, 0);
        recorteDaTela(tela);
        try {
            alphaBlock(tela, 1f - e, () -> pintarTrava(tela, -1, -1));
        } finally {
            tela.flush();
            tela.disableScissor();
            tela.pose().popPose();
        }
    }

    /** Véu escuro sobre a tela conforme o brilho escolhido. */
    private void escurecerPorBrilho(GuiGraphics tela) {
        int brilho = ClientPrefs.brightness(); // 0–100
        if (brilho >= 100) return; // brilho pleno = sem véu
        // Each missing point of brightness adds an alpha of 2, capped at 160 out of 255;
        // brightness 50 gives 100, and brightness 20 or below gives 160.
        int alfa = Math.min(160, (100 - brilho) * 2); // máx ~63% opaco
        tela.fill(telaX(), telaY(), telaX() + telaW(), telaY() + telaH(), alfa << 24);
    }

    /** Os widgets visíveis do app em foco. */
    private void pintarWidgetsDoApp(GuiGraphics tela, int mx, int my, float parcial) {
        if (callFullscreen()) return;
        for (Renderable r : widgetsDoApp)
            if (r instanceof AbstractWidget aw && aw.visible)
                aw.render(tela, mx, my, parcial);
    }

    /** Seletor de fotos e folha aberta; os já fechados são descartados. */
    private void pintarModais(GuiGraphics tela, int mx, int my, float parcial) {
        if (seletorAberto != null) {
            // Closed modals are dropped here, so a widget that closes itself disappears on the
            // next frame with no extra bookkeeping.
            if (seletorAberto.isClosed()) { seletorAberto = null; }
            else seletorAberto.render(tela, mx, my, parcial);
        }
        if (folhaAberta != null) {
            if (folhaAberta.isClosed()) folhaAberta = null;
            else folhaAberta.render(tela, mx, my, parcial);
        }
    }

    /** A base: a home, ou o app em foco crescendo ao abrir. */
    private void pintarBase(GuiGraphics tela, int mx, int my, float parcial, boolean destravando) {
        int cx = telaX() + telaW() / 2;
        int cy = telaY() + telaH() / 2;

        if (appAberto < 0) {
            // Ao destravar, a home cresce até o tamanho normal; depois de fechar
            // um app, ela encolhe de volta enquanto aparece.
            float escala = 1f, alfa = 1f;
            if (destravando) {
                float e = animAbrir.t(260L, Motion.OUT_BACK);
                // OUT_BACK can overshoot 1, so the home may briefly pass full size before settling
                // at a scale of 1.
                escala = 0.92f + 0.08f * e;
            } else if (animSaiApp.running(160L)) {
                float e = animSaiApp.t(160L, Motion.OUT_CUBIC);
                escala = 1.06f - 0.06f * e;
                alfa   = e;
            }
            pintarEscalado(tela, cx, cy, escala, alfa,
                    () -> pintarHome(tela, mx, my, parcial));
            return;
        }

        // O app abrindo: cresce a partir do centro e aparece.
        float t = animEntraApp.t(220L);
        // Once the opening finishes the app is drawn directly, avoiding the pose and alpha
        // transform cost.
        if (t >= 1f) { pintarApp(tela, mx, my, parcial); return; }
        float escala = 0.92f + 0.08f * Motion.OUT_BACK.apply(t);
        float alfa   = Motion.OUT_CUBIC.apply(t);
        pintarEscalado(tela, cx, cy, escala, alfa,
                () -> pintarApp(tela, mx, my, parcial));
    }

    // ---- Pinturas da central e dos recentes ----

    /** A central descendo do topo e aparecendo conforme {@code p}. */
    private void pintarCentralPorCima(GuiGraphics tela, int mx, int my, float p) {
        int top = telaY() + 22;
        int bottom = telaY() + telaH() - 20;
        tela.pose().pushPose();
        // A closed panel (p = 0) sits 42% of the usable height above its place, and it slides down
        // as p approaches 1.
        tela.pose().translate(0f, -(1f - p) * (bottom - top) * 0.42f, 0f);
        recorteDaTela(tela);
        try {
            alphaBlock(tela, p, () -> pintarCentral(tela, mx, my));
        } finally {
            tela.flush();
            tela.disableScissor();
            tela.pose().popPose();
        }
    }

    /** Os recentes aparecendo conforme {@code p}. */
    private void pintarRecentesPorCima(GuiGraphics tela, int mx, int my, float p) {
        alphaBlock(tela, p, () -> pintarRecentes(tela, mx, my));
    }

    /** Quanto a central está aberta: o dedo manda enquanto puxa. */
    private float quantoCentralAgora() {
        // While being dragged, the value follows the finger, clamped to 0..1, and ignores the
        // animation.
        return puxandoCentral ? Motion.clamp((float) puxaCentralBase) : quantoCentral.get();
    }

    /** Pinta com escala em torno de (cx, cy) e alfa; sem transformação quando ambos são ~1. */
    private void pintarEscalado(GuiGraphics tela, int cx, int cy, float escala, float alfa, Runnable escrever) {
        // With scale and alpha both about 1, the block is drawn without any transform or flush.
        if (escala >= 0.999f && escala <= 1.001f && alfa >= 0.999f) {
            escrever.run();
            return;
        }
        tela.pose().pushPose();
        Motion.scaleAround(tela, cx, cy, escala);
        try {
            alphaBlock(tela, alfa, escrever);
        } finally {
            tela.flush();
            tela.pose().popPose();
        }
    }

    /** Opacidade acumulada dos blocos de alfa em curso. */
    private float opacidadeCasca = 1f;

    /**
     * Pinta com o alfa dado, multiplicado pelo dos blocos de fora; ao sair,
     * restaura a opacidade de fora.
     */
    void alphaBlock(GuiGraphics tela, float alfa, Runnable escrever) {
        float outer = opacidadeCasca;
        // The effective alpha is the product of every enclosing block, clamped to 0..1; for
        // example 0.5 outside and 0.4 here gives 0.2, and nested fades therefore never brighten a
        // layer beyond its parent.
        float eff = Motion.clamp(outer * Motion.clamp(alfa));
        opacidadeCasca = eff;
        try {
            Motion.withAlpha(tela, eff, escrever);
        } finally {
            // The outer opacity is restored in finally so that an exception inside the block
            // cannot leave later drawing stuck at a lower alpha.
            opacidadeCasca = outer;             // restaura a do lado de fora
            // When the outer block was itself translucent, the shader colour is reset to the outer
            // alpha after flushing, so the rest of the enclosing block keeps fading. This is
            // skipped when this block drew at full alpha or at an alpha near zero.
            if (outer < 0.999f && eff < 0.999f && eff > 0.002f) {
                tela.flush();
                RenderSystem.setShaderColor(1f, 1f, 1f, outer);
            }
        }
    }

    // ---- Arredondamento da tela ----

    /** Recuo horizontal de um canto de raio {@code raio} na linha {@code linha} contada da borda. */
    private static int recuoDoCanto(int raio, int linha) {
        // The arc is measured from the circle's centre row, raio - 1. For radius 18, line 0 gives
        // sobra 17 and an indent of round(18 - sqrt(324 - 289)) = 12, while line 17 gives sobra 0
        // and an indent of 0.
        double sobra = raio - 1 - linha;
        return (int) Math.round(raio - Math.sqrt((double) raio * raio - sobra * sobra));
    }

    /** Cobre os quatro cantos da tela com a cor da carcaça e pinta o brilho do vidro. */
    private void aparaCantos(GuiGraphics tela) {
        int raio = 18;
        int carcaca = 0xFF05060A;
        int sx = telaX(), sy = telaY();
        int sxf = sx + telaW(), syf = sy + telaH();
        for (int dy = 0; dy < raio; dy++) {
            int fora = recuoDoCanto(raio, dy);
            // Rows whose indent rounds to 0 lie on the straight edge, so there is nothing to cover
            // there.
            if (fora <= 0) continue;
            // Row dy from the top and row dy from the bottom share the same indent, so one
            // calculation serves all four corners.
            int a = sy + dy, b = syf - 1 - dy;            // mesmo par de linhas
            tela.fill(sx,       a, sx + fora,   a + 1, carcaca);
            tela.fill(sxf - fora, a, sxf,        a + 1, carcaca);
            tela.fill(sx,       b, sx + fora,   b + 1, carcaca);
            tela.fill(sxf - fora, b, sxf,        b + 1, carcaca);
        }
        brilhoDoVidro(tela, sx, sy, telaW(), telaH(), raio);
    }

    /** Brilho do vidro da tela: topo mais claro, laterais e base mais apagadas. */
    private void brilhoDoVidro(GuiGraphics tela, int x, int y, int w, int h, int raio) {
        int cima   = comAlfa(0xFFFFFFFF, 34);
        int lado   = comAlfa(0xFFFFFFFF, 16);
        int baixo  = comAlfa(0xFFFFFFFF, 10);
        // Trechos retos das bordas, sem os cantos.
        tela.fill(x + raio,     y,         x + w - raio, y + 1,     cima);
        tela.fill(x + raio,     y + h - 1, x + w - raio, y + h,     baixo);
        tela.fill(x,            y + raio,  x + 1,        y + h - raio, lado);
        tela.fill(x + w - 1,    y + raio,  x + w,        y + h - raio, lado);
        // Cantos: um pixel por linha seguindo o arco.
        for (int dy = 0; dy < raio; dy++) {
            int fora = recuoDoCanto(raio, dy);
            int up = y + dy, dn = y + h - 1 - dy;
            tela.fill(x + fora,         up, x + fora + 1,         up + 1, cima);
            tela.fill(x + w - fora - 1, up, x + w - fora,         up + 1, cima);
            tela.fill(x + fora,         dn, x + fora + 1,         dn + 1, baixo);
            tela.fill(x + w - fora - 1, dn, x + w - fora,         dn + 1, baixo);
        }
    }

    // ---- Helpers de desenho ----

    /** Data longa em inglês estável, ex.: "Monday, March 4". */
    private static final java.time.format.DateTimeFormatter FMT_DIA_LONGO =
            java.time.format.DateTimeFormatter.ofPattern("EEEE, MMMM d", BRASIL);

    // =========================================================================
    //  A HOME
    // =========================================================================

    /** Lado dos ícones da home. */
    private static final int LADO_ICONE = 44;

    /** Medidas da home: busca, widget, grade de apps, indicador de página e doca. */
    private record HomeGeom(
            int searchY,
            int widgetY, int widgetH,
            int gridX, int gridStartY, int cols, int gap, int tileW, int tileH, int rows,
            int pageIndY, int linhaDaDoca, int alturaDoca) {}

    @FunctionalInterface
    private interface StatusGlyph {
        void escrever(int x);
    }

    /** Calcula a geometria da home; a grade fica centrada no espaço entre o widget e os pontos. */
    private HomeGeom medidasHome() {
        int y = utilY();
        int w = utilW();
        int alturaDoca = 60;
        int colunas = 4;
        int folga = 8;
        // The dock is 60 high, with a 4 px margin above the bottom of the usable area, and the
        // page dots sit 12 px above it.
        int yDaDoca = y + utilH() - 60 - 4;
        int yDosPontos = yDaDoca - 12;
        int yDoWidget = y + 28;
        int alturaWidget = 62;
        // Four columns with three 8 px gaps between them use up 24 px of the width.
        int larguraTile = (w - 24) / 4;
        // This is integer ceiling division; for example 13 grid apps gives 4 rows.
        int fileiras = (APPS_GRADE.length + 4 - 1) / 4;
        int larguraDaGrade = 4 * larguraTile + 24;
        int xDaGrade = utilX() + Math.max(0, (w - larguraDaGrade) / 2);
        int topoDaGrade = yDoWidget + alturaWidget + 8;
        int fimDaGrade = yDosPontos - 6;
        int vaoLivre = fimDaGrade - topoDaGrade;
        // The tile height shares the free space among the rows, minus the gaps, and is held to
        // 46..64 px. With too many rows the grid can therefore spill past the dots.
        int alturaTile = Mth.clamp((vaoLivre - 8 * (fileiras - 1)) / fileiras, 46, 64);
        int alturaDaGrade = fileiras * alturaTile + (fileiras - 1) * 8;
        // Any space left over is split above and below, centring the grid; if the grid overflows
        // it starts right at the top.
        int inicioDaGrade = topoDaGrade + Math.max(0, (vaoLivre - alturaDaGrade) / 2);
        return new HomeGeom(y, yDoWidget, alturaWidget, xDaGrade, inicioDaGrade, 4, 8, larguraTile, alturaTile,
                fileiras, yDosPontos, yDaDoca, 60);
    }

    private static final int[] APPS_DOCA = { 0, 1, 2, 10, 8 };
    private static final int[] APPS_GRADE = gradeSemADoca();
    private float inclinaX;
    private float inclinaY;

    /** Índices do lançador que não estão na doca. */
    private static int[] gradeSemADoca() {
        int[] doca = APPS_DOCA;
        // This assumes every dock index is unique and lies inside LANCADOR; otherwise the array
        // size would not match the number of apps left over.
        int[] saida = new int[LANCADOR.length - doca.length];
        int n = 0;
        for (int i = 0; i < LANCADOR.length; i++) {
            boolean naDoca = false;
            for (int d : doca) if (d == i) { naDoca = true; break; }
            if (!naDoca) saida[n++] = i;
        }
        return saida;
    }

    /** Onde o cursor do usuário está. -1 = afastado. */
    private int cursorX = -1;
    private int cursorY = -1;

    /** Posição do cursor no último frame pintado. */
    private int cursorFrameX = -1;
    private int cursorFrameY = -1;
    private int botaoTravaNoDedo = 0;
    private long msBotaoTrava = 0L;
    /** Instante do último movimento do cursor. */
    private long msControlesTocados = 0L;

    /** Disco cheio de raio {@code r} centrado em (cx, cy). */
    protected static void disco(GuiGraphics g, int cx, int cy, int r, int cor) {
        for (int dy = -r; dy <= r; dy++) {
            // Each row is a horizontal chord with a half-width of sqrt(r² - dy²); the +1 closes
            // the span on the right.
            int meia = (int) Math.round(Math.sqrt(r * r - dy * dy));
            g.fill(cx - meia, cy + dy, cx + meia + 1, cy + dy + 1, cor);
        }
    }

    /** Anel (borda de {@code grossura} px) centrado em (cx, cy). */
    protected static void aro(GuiGraphics g, int cx, int cy, int r, int grossura, int cor) {
        if (r <= 0) return;
        int miolo = Math.max(0, r - grossura);
        for (int dy = -r; dy <= r; dy++) {
            int fora = (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
            // Rows at or beyond the inner radius have no hole and are filled solid; the others are
            // split into two segments.
            int dentro = Math.abs(dy) >= miolo
                    ? 0
                    : (int) Math.round(Math.sqrt(Math.max(0, miolo * miolo - dy * dy)));
            if (dentro == 0) g.fill(cx - fora, cy + dy, cx + fora + 1, cy + dy + 1, cor);
            else {
                g.fill(cx - fora, cy + dy, cx - dentro, cy + dy + 1, cor);
                g.fill(cx + dentro, cy + dy, cx + fora + 1, cy + dy + 1, cor);
            }
        }
    }

    /** Retângulo de cantos arredondados com raio = metade do menor lado (cápsula). */
    protected static void capsula(GuiGraphics g, int x, int y, int w, int h, int cor) {
        if (w <= 0 || h <= 0) return;
        // The radius is half the smaller side, so the ends become semicircles.
        int raio = Math.min(h / 2, w / 2);
        g.fill(x + raio, y, x + w - raio, y + h, cor);
        for (int linha = 0; linha < raio; linha++) {
            int fora = recuoDoCanto(raio, linha);
            g.fill(x + fora, y + linha, x + w - fora, y + linha + 1, cor);
            g.fill(x + fora, y + h - linha - 1, x + w - fora, y + h - linha, cor);
        }
    }

    /**
     * Arredonda os cantos de um retângulo já pintado, cobrindo as pontas de
     * fora do arco com a cor {@code fundo}.
     */
    protected static void arredondarCantos(GuiGraphics g, int x, int y, int w, int h, int r, int fundo) {
        for (int linha = 0; linha < r; linha++) {
            int fora = recuoDoCanto(r, linha);
            if (fora <= 0) continue;
            int a = y + linha, b = y + h - 1 - linha;      // mesmo par de linhas
            g.fill(x, a, x + fora, a + 1, fundo);
            g.fill(x + w - fora, a, x + w, a + 1, fundo);
            g.fill(x, b, x + fora, b + 1, fundo);
            g.fill(x + w - fora, b, x + w, b + 1, fundo);
        }
    }

    /**
     * Anel de progresso (borda de {@code grossura} px): {@code fg} do topo até
     * {@code fracao} no sentido horário, {@code bg} no resto.
     */
    private static void arcoDeProgresso(GuiGraphics g, int cx, int cy, int r, int grossura, float fracao, int bg, int fg) {
        final double volta = Math.PI * 2;
        int externo = r * r, interno = (r - grossura) * (r - grossura);
        double ateAqui = Mth.clamp(fracao, 0f, 1f) * volta;
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                int dist = dx * dx + dy * dy;
                if (dist > externo || dist < interno) continue;
                // The arguments are swapped and dy negated so the angle starts at the top and
                // grows clockwise in screen coordinates, where y points down.
                double ang = Math.atan2(dx, -dy);          // 0 = topo, cresce no sentido horário
                if (ang < 0) ang += volta;
                g.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, ang <= ateAqui ? fg : bg);
            }
        }
    }

    /** Lupa de {@code cor} traçada à mão a partir de (x, y). */
    private static void lupa(GuiGraphics g, int x, int y, int cor) {
        // Aro: anel de um círculo centrado em (x+3.5, y+3.5).
        for (int dy = -3; dy <= 3; dy++) {
            // The value 10 is about 3.5² rounded, and 2 is the inner hole radius squared; only the
            // three central rows have a hole.
            int fora = (int) Math.round(Math.sqrt(Math.max(0, 10 - dy * dy)));
            boolean temMiolo = dy >= -1 && dy <= 1;
            int dentro = temMiolo ? (int) Math.round(Math.sqrt(Math.max(0, 2 - dy * dy))) : -1;
            if (!temMiolo) {
                g.fill(x + 3 - fora, y + 3 + dy, x + 4 + fora, y + 4 + dy, cor);
            } else {
                g.fill(x + 3 - fora, y + 3 + dy, x + 3 - dentro, y + 4 + dy, cor);
                g.fill(x + 4 + dentro, y + 3 + dy, x + 4 + fora, y + 4 + dy, cor);
            }
        }
        // Cabo em diagonal.
        for (int i = 0; i < 3; i++) g.fill(x + 6 + i, y + 6 + i, x + 8 + i, y + 8 + i, cor);
    }

    /** Texto com escala arbitrária. */
    protected static void textoEscalado(GuiGraphics g, Font f,
                                        String texto, int x, int y, float escala, int cor) {
        textoNaMatriz(g, f, texto, x, y, escala, cor);
    }

    /** Texto com escala, centrado em {@code xCentro}; a largura é {@code f.width × escala}. */
    private void textoEscaladoNoMeio(GuiGraphics g, Font f, String texto,
                                    int xCentro, int y, float escala, int cor) {
        // The scaled width is f.width times escala, so half of it is subtracted to centre the
        // text.
        textoNaMatriz(g, f, texto, xCentro - f.width(texto) * escala / 2f, y, escala, cor);
    }

    /** A escala vive só na matriz: empurra, pinta, restaura. */
    private static void textoNaMatriz(GuiGraphics g, Font f, String texto,
                                      float x, float y, float escala, int cor) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(escala, escala, 1f);
        g.drawString(f, texto, 0, 0, cor, false);
        g.pose().popPose();
    }

    // =========================================================================
    //  BUSCA DE APPS
    // =========================================================================

    /** A busca do lançador está aberta. */
    private boolean buscaAberta = false;
    /** O que foi digitado até agora. */
    private final StringBuilder textoBusca = new StringBuilder();
    /** Linhas da lista de resultados. */
    private final List<int[]> linhasBusca = new ArrayList<>();
    /** Ações dos resultados da busca. */
    private final List<Runnable> acoesBusca = new ArrayList<>();

    /** Abre a busca com o texto vazio. */
    private void abrirBusca() {
        buscaAberta = true;
        textoBusca.setLength(0);
        // The search fade is set to open here, and the fading itself is driven by the Value.
        fadeBusca.set(1f);
    }

    /** Fecha a busca. */
    private void fecharBusca() {
        buscaAberta = false;
        fadeBusca.set(0f);
    }

    /**
     * Anima o valor de índice {@code indice} rumo a aceso (1) ou apagado (0) e
     * devolve o valor atual; fora do vetor, devolve o alvo direto.
     */
    private float quantoAceso(Motion.Value[] values, int indice, boolean aceso) {
        // An index outside the array returns the target without animating, so no Value is ever
        // created or touched.
        if (indice < 0 || indice >= values.length) return aceso ? 1f : 0f;
        Motion.Value v = values[indice];
        v.set(aceso ? 1f : 0f);
        return v.get();
    }

    /** Texto sem acentos, em minúsculas e aparado; null vira "". */
    private static String semAcento(String s) {
        if (s == null) return "";
        String n = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return n.toLowerCase(java.util.Locale.ROOT).trim();
    }

}
