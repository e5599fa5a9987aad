package com.lanvotro.gui.apps;

import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.DeviceView;
import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.AppIcons;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.DeviceTheme;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.ImageCache;
import com.lanvotro.gui.Motion;
import com.lanvotro.gui.widgets.TextField;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds all UI state in instance fields. render and mouseClicked each recompute the same content
 * rectangle: 22 px below the layout's screen top, down to the nav bar, and at least 40 px tall.
 */
public final class GalleryApp extends AppScreen {

    // =====================================================================
    // Estado de UI
    // =====================================================================

    public enum Tab { RECENT, ALBUMS, FAVORITES }

    // ---- visualizador / busca ----------------------------------------------
    private UUID abertaId = null;               // foto aberta em tela cheia (null = lista)

    /** Pasta da linha do tempo aberta (null = todas as fotos). */
    private String pastaAberta = null;
    /**
     * Favorites filter for the list; in listar it takes priority over pastaAberta, so both are
     * never applied together.
     */
    private boolean soCurtidas = false;

    // ---- curtidas: estado só do cliente, guardado por dono -------------------
    private LinkedHashSet<UUID> curtidas = new LinkedHashSet<>();
    /**
     * Like sets per owner id, shared by every GalleryApp instance; render swaps curtidas to the
     * current owner's set, so likes survive closing the app until esquecerCurtidas clears them.
     */
    private static final Map<UUID, LinkedHashSet<UUID>> CURTIDAS_POR_DONO = new HashMap<>();

    /** Esquece as curtidas de todos os donos. */
    public static void esquecerCurtidas() { CURTIDAS_POR_DONO.clear(); }

    // ---- modo escolher -------------------------------------------------------
    private boolean modoEscolha = false;
    /**
     * Ids picked in selection mode, toggled on release; the set ignores duplicates and keeps pick
     * order. Cleared when the mode is toggled or left.
     */
    private final LinkedHashSet<UUID> escolhidas = new LinkedHashSet<>();

    // ---- passeio automático ---------------------------------------------------
    private boolean passeioLigado = false;
    /**
     * Wall-clock time of the last slideshow step; while it is 0, the first check only records the
     * time instead of advancing.
     */
    private long passeioUltimoMs = 0L;
    /**
     * Milliseconds between automatic slideshow advances.
     */
    private static final long PASSEIO_MS = 2800;

    // ---- folha "Editar" (campos geridos pelo CelularScreen) -------------------
    private TextField campoTitulo = null;
    /**
     * The three edit-sheet fields are null while the sheet is closed; abrirFolha creates and
     * registers them, and fecharFolha removes them from the screen and nulls them again.
     */
    private TextField campoPasta = null;
    private TextField campoLegenda = null;
    private boolean folhaAberta = false;

    // ---- scroll/animação ------------------------------------------------------
    /**
     * Um {@link Motion.Scroll} por faixa: a linha do tempo, os álbuns e a fita de navegação
     * são áreas de rolagem independentes e não dividem posição.
     */
    private final Motion.Scroll linhaTempo = new Motion.Scroll();
    private final Motion.Scroll trilho = new Motion.Scroll();
    private final Motion.Scroll fita = new Motion.Scroll();
    /** Posição já centralizada na fita; -1 força recentralizar, -2 deixa a rolagem manual. */
    private int fitaAncora = -1;

    /** Animação de abertura do visualizador (e, invertida, do fechamento). */
    private final Motion.Timer aberturaAnim = new Motion.Timer();
    /** Fechamento em curso: a abertura roda ao contrário. */
    private boolean fechando;

    /**
     * Deslocamento horizontal do visualizador; a vizinha entra pela borda junto com a atual.
     * Negativo desloca para a esquerda.
     */
    private final Motion.Value desliza = new Motion.Value(0, 280, Motion.OUT_CUBIC);

    /** Arrasto lateral do visualizador em curso. */
    private boolean deslizando;
    /** Lado tocado, usado só quando o toque não virou arrasto. */
    private int toqueLateral;

    // ---- animações dirigidas por tempo real ------------------------------------
    private final Motion.Timer barraAnim = new Motion.Timer();
    /**
     * Chip pulse for the photo whose selection was just toggled; marcaId picks which cell plays
     * it.
     */
    private final Motion.Timer marcaAnim = new Motion.Timer();
    private UUID marcaId;
    /**
     * Pulse of the favorites-filter badge in the header, started each time the filter is toggled.
     */
    private final Motion.Timer coracaoAnim = new Motion.Timer();
    /** Aperto no toque (escala até 0.96). */
    private final Motion.Value aperto = new Motion.Value(0, 130, Motion.OUT_CUBIC);
    /**
     * Drives both the sheet's slide-up and its backdrop fade.
     */
    private final Motion.Timer folhaAnim = new Motion.Timer();
    /** Célula/pasta recém-segurada; em escolher não aperta, marca. */
    private UUID apertadaFoto;
    /**
     * Set on press and cleared once a drag passes 6 px. On release, a non-null value opens the
     * photo, or toggles it in selection mode.
     */
    private UUID soltarFoto;
    /**
     * Album-card counterparts of apertadaFoto and soltarFoto: the pressed card shrinks, and a
     * pending name opens that album on release.
     */
    private String apertadaPasta, soltarPasta;

    // ---- estado de arrasto -------------------------------------------------------
    private boolean arrastaTempo, arrastaTrilho, arrastaFita;
    /**
     * Each drag delta is cast to int before being added, so only whole-pixel steps count toward
     * the 6 px threshold.
     */
    private int arrastoX = 0;  // distância horizontal acumulada do arrasto
    private double arrastoY;   // distância vertical acumulada do arrasto

    // ---- layout ----------------------------------------------------------------
    private static final int MARGEM = 12;
    private static final int VAO = 4;
    private static final int TRILHA_DX = 16;   // trilho do agrupamento por dia
    /** O mosaico começa à direita da trilha. */
    private static final int MOSAICO_DX = 28;
    private static final int CABECA_H = 20;    // altura do cabeçalho do dia
    private static final int VAO_SECAO = 12;   // respiro entre dias

    // trilho de álbuns (rola na horizontal)
    private static final int TRILHO_ROTULO_Y = 54;   // "ALBUMS" / "N albums"
    /**
     * Rail cards are 104×64 with 8 px gaps, so each card advances 112 px along the rail.
     */
    private static final int TRILHO_CARTAO_Y = 68;
    private static final int TRILHO_CARTAO_W = 104;
    private static final int TRILHO_CARTAO_H = 64;
    private static final int TRILHO_VAO = 8;

    // topo da linha do tempo e do visualizador
    private static final int TEMPO_TOPO_COM_TRILHO = 144;
    /**
     * With the rail, cards end at 68 + 64 = 132 and the timeline starts 12 px later at 144;
     * without the rail it starts just under the 58 px title block.
     */
    private static final int TEMPO_TOPO_SOZINHO = 58;
    /**
     * Height of the viewer's top bar; alturaDaFoto subtracts it before sizing the photo.
     */
    private static final int VISOR_TOPO_H = 44;

    // faixa de navegação (miniaturas do itinerário inteiro) e ações do visualizador
    private static final int FITA_H = 56;
    /**
     * Thumbnails are 44 px squares with 6 px gaps, so the strip advances 50 px per photo.
     */
    private static final int FITA_LADO = 44;
    private static final int FITA_VAO = 6;

    // cartão editorial sobreposto à própria imagem.
    private static final int CARTAO_H = 86;
    /**
     * Height of the selection action bar; the timeline also reserves this plus 8 px at the bottom
     * while selection mode is on.
     */
    private static final int BARRA_H = 44;

    // altura da folha de edição
    private static final int FOLHA_H = 264;

    /** Ícones das ações do visualizador, na ordem de {@link Acao}. */
    private static final ResourceLocation[] ACAO_ICONES = {
        SocialIcons.SHARE,
        ResourceLocation.fromNamespaceAndPath("celular", "textures/gui/galeria/album.png"),
        SocialIcons.Contatos.PENCIL,
        SocialIcons.Contatos.TRASH,
    };

    /**
     * The constant order sets both the button column (via ordinal in acaoX) and the icon index in
     * ACAO_ICONES, so both must be reordered together.
     */
    private enum Acao {
        PUBLICAR("Post"), PASTA("Album"), EDITAR("Edit"), APAGAR("Delete");
        private final String rotulo;
        Acao(String rotulo) { this.rotulo = rotulo; }
        /**
         * Only APAGAR gets the red fill and text in the action row.
         */
        boolean perigosa() { return this == APAGAR; }
    }

    /**
     * Coração 10×8: cada fileira traz pares [x0, x1) a preencher, relativos ao canto
     * superior esquerdo, desenhados por {@link #coracao}.
     */
    private static final int[][] CORACAO = {
        {1, 4, 5, 8},
        {0, 9}, {0, 9}, {0, 9},
        {1, 8},
        {2, 7},
        {3, 6},
        {4, 5},
    };

    /**
     * Plano da linha do tempo: cabeçalhos e células com posição já resolvida e a altura
     * TOTAL do conteúdo, usada para limitar a rolagem.
     */
    private record Celula(GalleryPhoto foto, String rotuloDia, int quantasNoDia,
                          int x, int y, int lado) {}
    /**
     * Day headers are Celula entries with foto null and lado 0; photo cells have rotuloDia null
     * and quantasNoDia 0. altura is measured from the plan's own top.
     */
    private record Plano(java.util.List<Celula> celulas, int altura) {}

    public GalleryApp() { super("Gallery", 4); }

    // =====================================================================
    // Cores
    // =====================================================================

    private static int fundo(DeviceTheme t) { return t.dark ? 0xFF0F1218 : 0xFFF5F7FA; }
    /**
     * Each palette helper returns a fixed dark or light ARGB colour depending on t.dark.
     */
    private static int carta(DeviceTheme t) { return t.dark ? 0xFF1A1F2A : 0xFFFFFFFF; }
    private static int cartaAlta(DeviceTheme t) { return t.dark ? 0xFF242A38 : 0xFFEDF0F5; }
    private static int discreto(DeviceTheme t) { return t.dark ? 0xFFA3ACBC : 0xFF5B6472; }

    /**
     * Shows a short message through the owning screen's toast.
     */
    private static void avisar(AppContext ctx, String recado) { ctx.screen().toast(recado); }

    /**
     * Ends the clip region opened by scissorLogical; every scissorLogical call in the painters is
     * paired with one of these.
     */
    private static void soltarRecorte(AppContext ctx) { semRecorte(ctx); }

    /**
     * Appends the singular or plural suffix, each carrying its own leading space: contar(1, "
     * photo", " photos") gives "1 photo", contar(3, …) gives "3 photos".
     */
    private static String contar(int n, String um, String muitos) { return n + (n == 1 ? um : muitos); }

    // =====================================================================
    // Ciclo de vida
    // =====================================================================

    @Override public void onClose() {
        // Closes the sheet first so its fields come off the screen, then resets viewer, filters,
        // scroll positions and selection so reopening starts at the full timeline. The static like
        // map is left untouched.
        fecharFolha();
        abertaId = null; pastaAberta = null; soCurtidas = false;
        linhaTempo.snap(0); trilho.snap(0); fita.snap(0); fitaAncora = -1;
        modoEscolha = false; escolhidas.clear(); fechando = false;
        apertadaFoto = null; apertadaPasta = null; desliza.snap(0);
        zerarArrasto();
    }

    /**
     * Clears per-gesture state; mouseClicked calls it on every press so a new gesture never
     * inherits a pending open or swipe from the last one.
     */
    private void zerarArrasto() {
        arrastoX = 0; arrastoY = 0;
        arrastaTempo = false; arrastaTrilho = false; arrastaFita = false;
        deslizando = false; soltarFoto = null; soltarPasta = null; toqueLateral = 0;
    }

    /**
     * Removes each live field from the screen, then nulls all three so abrirFolha recreates them
     * with the current photo's values.
     */
    private void fecharFolha() {
        for (TextField c : new TextField[]{campoTitulo, campoPasta, campoLegenda}) {
            if (c == null) continue;
            tirarCampo(c);
        }
        campoTitulo = null; campoPasta = null; campoLegenda = null; folhaAberta = false;
    }

    /**
     * Removal only happens when the current Minecraft screen is a CelularScreen, and any throwable
     * is swallowed so closing the sheet cannot fail here.
     */
    private static void tirarCampo(net.minecraft.client.gui.components.Renderable campo) {
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.screen instanceof com.lanvotro.gui.CelularScreen tela) tela.removeAppWidget(campo);
        } catch (Throwable ignored) { }

    }

    // =====================================================================
    // Renderização
    // =====================================================================

    @Override
    public void render(AppContext ctx, int mx, int my, float pt) {
        // Nothing is drawn until a snapshot with gallery data exists.
        DeviceView s = ctx.snapshot();
        if (s == null || s.gallery() == null) return;
        // Looked up every frame so curtidas always points at the current owner's set; later edits
        // to curtidas land directly in the shared map.
        curtidas = CURTIDAS_POR_DONO.computeIfAbsent(ctx.ownerId(), k -> new LinkedHashSet<>());

        DeviceLayout L = ctx.layout();
        // Same content rectangle that mouseClicked computes, so hit boxes line up with what is
        // drawn.
        int x = L.screenX, y = L.screenY + 22, w = L.screenW, h = Math.max(40, L.navBarY - y);
        GuiGraphics g = ctx.graphics();
        g.fill(x, y, x + w, y + h, fundo(ctx.theme()));

        // The press highlight ids are dropped only after the shrink has animated fully back to 0,
        // so a released cell eases back instead of jumping.
        if (aperto.target() == 0 && !aperto.animating()) { apertadaFoto = null; apertadaPasta = null; }
        // In the viewer the slideshow step runs before painting so an advance shows on the same
        // frame, the sheet is painted over the viewer, and the timeline is skipped entirely.
        if (abertaId != null) {
            if (!fechando) passoDoPasseio(ctx);
            pintarVisualizador(ctx, x, y, w, h, mx, my);
            if (folhaAberta) pintarFolha(ctx, x, y, w, h, mx, my);
            return;
        }
        // sem foto aberta o passeio desliga
        passeioLigado = false;

        // Paint order matters: header, rail, timeline, then the selection bar on top of the cells.
        pintarTopo(ctx, x, y, w, mx, my);
        if (temTrilho(ctx)) pintarTrilho(ctx, x, y, w, mx, my);
        pintarLinhaDoTempo(ctx, x, y, w, h, mx, my);
        if (modoEscolha) pintarBarraEscolha(ctx, x, y, w, h, mx, my);
    }

    // ---- topo -----------------------------------------------------------------

    /** Alvo de toque de pelo menos 34×36 em volta do botão. */
    private static boolean sobreBotao(int mx, int my, int[] b) {
        // Pads small boxes out to at least 34×36 around their centre: a 28×28 box gets folgaX = 3
        // and folgaY = 4. Boxes already larger get no padding.
        int folgaX = Math.max(0, (34 - b[2]) / 2), folgaY = Math.max(0, (36 - b[3]) / 2);
        return inside(mx, my, b[0] - folgaX, b[1] - folgaY, b[2] + folgaX * 2, b[3] + folgaY * 2);
    }

    /**
     * Header buttons sit 34 px apart from the right edge: camera at w−44, select at w−78, heart at
     * w−112, all 28×28 at y+10.
     */
    private static int[] caixaCamera(int x, int y, int w) { return new int[]{x + w - 44, y + 10, 28, 28}; }
    private static int[] caixaEscolher(int x, int y, int w) { return new int[]{x + w - 78, y + 10, 28, 28}; }
    private static int[] caixaCoracao(int x, int y, int w) { return new int[]{x + w - 112, y + 10, 28, 28}; }

    /**
     * Precedence is selection mode, then album, then favorites, then the default line. With 12
     * photos and 2 likes the default reads "12 memories saved · 2 ♥", counting every id in the
     * like set.
     */
    private String legendaDoTopo(AppContext ctx) {
        int total = ctx.snapshot().gallery().total();
        if (modoEscolha) return escolhidas.isEmpty() ? "Tap photos to select" : contar(escolhidas.size(), " selected", " selected");
        int mostradas = listar(ctx).size();
        if (pastaAberta != null) return contar(mostradas, " photo", " photos");
        if (soCurtidas) return contar(mostradas, " favorite", " favorites") + " of " + total;
        int coracoes = curtidas.size();
        return contar(total, " memory saved", " memories saved") + (coracoes > 0 ? " · " + coracoes + " ♥" : "");
    }

    private void pintarTopo(AppContext ctx, int x, int y, int w, int mx, int my) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        int destaque = corDeDestaque(t);
        // Inside an album a back button is drawn before the title and the title moves right by 28
        // px.
        boolean dentroDaPasta = pastaAberta != null;
        int tituloX = x + TRILHA_DX;
        if (dentroDaPasta) {
            // dentro da pasta aparece o botão voltar antes do título
            int[] voltar = caixaVoltar(x, y);
            bolha(g, voltar[0] + 14, voltar[1] + 14, 14, withAlpha(t.onSurface, 22));
            seta(g, voltar[0] + 15, voltar[1] + 14, false, t.onSurface);
            tituloX += 28;
        }
        String titulo = dentroDaPasta ? nomeDaPasta(pastaAberta) : "Gallery";
        // Width left for the title and subtitle after keeping 116 px free for the three right-hand
        // buttons.
        int reservado = w - (tituloX - x) - 116;   // respiro dos três botões à direita
        // caber divides the budget by the 1.6 scale so the text is trimmed in unscaled pixels
        // before it is drawn enlarged.
        tituloGrande(ctx, caber(Fonts.bold(), titulo, reservado, 1.6f), tituloX, y + 9, 1.6f, t.onSurface);
        draw(ctx, fit(ctx, legendaDoTopo(ctx), reservado), tituloX, y + 32, modoEscolha ? destaque : discreto(t));

        // Button fills: in dark themes a translucent onSurface, in light themes fixed greys, with
        // a stronger variant for hover.
        int acao = t.dark ? withAlpha(t.onSurface, 22) : 0xFFE4E9F1;
        int acaoAceso = t.dark ? withAlpha(t.onSurface, 46) : 0xFFD8DFEA;

        // Coração: filtro de favoritas, em selo circular
        int[] coracao = caixaCoracao(x, y, w);
        // The push/pop limits the pulse scale to the heart badge alone.
        g.pose().pushPose();
        if (coracaoAnim.running(280)) {
            // pulso ao alternar o filtro: escala 1.22 → 1.0
            Motion.scaleAround(g, coracao[0] + 14, coracao[1] + 14,
                1f + 0.22f * (1f - coracaoAnim.t(240, Motion.OUT_BACK)));
        }
        // The badge turns red while the favorites filter is on, otherwise it shows the hover or
        // idle fill.
        bolha(g, coracao[0] + 14, coracao[1] + 14, 14,
            soCurtidas ? 0xFFFF5A5F : sobreBotao(mx, my, coracao) ? acaoAceso : acao);
        coracao(g, coracao[0] + 10, coracao[1] + 10, soCurtidas ? 0xFFFFFFFF : t.onSurface);
        g.pose().popPose();
        int[] escolher = caixaEscolher(x, y, w);
        bolha(g, escolher[0] + 14, escolher[1] + 14, 14,
            modoEscolha ? destaque : sobreBotao(mx, my, escolher) ? acaoAceso : acao);
        iconeEscolher(g, escolher[0] + 14, escolher[1] + 14, modoEscolha ? v2OnAccent(destaque) : t.onSurface);
        int[] camera = caixaCamera(x, y, w);
        bolha(g, camera[0] + 14, camera[1] + 14, 14, sobreBotao(mx, my, camera) ? acaoAceso : acao);
        iconeCamera(g, camera[0] + 14, camera[1] + 14, t.onSurface, t.dark ? carta(t) : 0xFFE4E9F1);
    }

    // ---- trilho de álbuns -------------------------------------------------------

    /** Trilho só aparece com fotos e sem pasta, filtro ou modo escolher ativos. */
    private boolean temTrilho(AppContext ctx) {
        // tempoTopo and the rail hit tests depend on this, so when it flips the timeline top moves
        // between 144 and 58.
        return pastaAberta == null && !soCurtidas && !modoEscolha
            && !ctx.snapshot().gallery().photos().isEmpty();
    }

    /** Agrupa por pasta ("Camera" para fotos sem pasta). */
    private static Map<String, java.util.List<GalleryPhoto>> agruparPorPasta(AppContext ctx) {
        // Blank album names group under "Camera". The map's key order is unspecified, which is why
        // nomesDasPastas sorts the names.
        return ctx.snapshot().gallery().photos().stream()
            .collect(Collectors.groupingBy(p -> p.album().isBlank() ? "Camera" : p.album()));
    }

    /**
     * Display-only renaming: "Camera" and "Câmera" in any case become "Camera", "Favoritas"
     * becomes "Favorites", and anything else is returned unchanged. Grouping keys keep the raw
     * names.
     */
    private static String nomeDaPasta(String bruto) {
        return "Camera".equalsIgnoreCase(bruto) || "Câmera".equalsIgnoreCase(bruto) ? "Camera"
            : "Favoritas".equalsIgnoreCase(bruto) ? "Favorites" : bruto;
    }

    /** Compara pastas pelo nome exibido, sem distinção de caixa. */
    private static boolean mesmaPasta(String a, String b) {
        // Null counts as the empty string; "câmera" matches "Camera", and "Favoritas" matches
        // "favorites" through the display name.
        return nomeDaPasta(a == null ? "" : a).equalsIgnoreCase(nomeDaPasta(b == null ? "" : b));
    }

    /** Nomes das pastas ordenados sem distinção de caixa. */
    private static java.util.List<String> nomesDasPastas(AppContext ctx) {
        // This sorted order is shared by rail painting, rail tap hit-testing and the sheet's
        // chips, so index i means the same album in all three.
        return agruparPorPasta(ctx).keySet().stream()
            .sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    /**
     * Example: card 2 with 30 px of scroll sits at x + 12 + 2·112 − 30 = x + 206.
     */
    private static int trilhoCartaoX(int x, int i, int desvio) {
        return x + MARGEM + i * (TRILHO_CARTAO_W + TRILHO_VAO) - desvio;
    }

    private void pintarTrilho(AppContext ctx, int x, int y, int w, int mx, int my) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        ImageCache imgs = ctx.screen().cacheDeTextura();
        Map<String, java.util.List<GalleryPhoto>> pastas = agruparPorPasta(ctx);
        java.util.List<String> nomes = nomesDasPastas(ctx);
        if (nomes.isEmpty()) return;

        drawScaled(g, Fonts.bold(), "ALBUMS", x + MARGEM, y + TRILHO_ROTULO_Y, 0.85f, discreto(t));
        drawScaledRight(g, ctx.font(), contar(nomes.size(), " album", " albums"),
            x + w - MARGEM, y + TRILHO_ROTULO_Y, 0.85f, withAlpha(discreto(t), 150));
        // Total rail length: three albums give 3·112 − 8 = 328 px, and with w = 200 the scroll max
        // becomes 328 − 176 = 152.
        int corrida = nomes.size() * (TRILHO_CARTAO_W + TRILHO_VAO) - TRILHO_VAO;
        trilho.setMax(Math.max(0, corrida - (w - MARGEM * 2)));
        int desvio = trilho.getInt();

        int cy = y + TRILHO_CARTAO_Y;
        // Clips to the screen width with 4 px of slack above and below the card row.
        scissorLogical(ctx, x, cy - 4, x + w, cy + TRILHO_CARTAO_H + 4);
        for (int i = 0; i < nomes.size(); i++) {
            int cx = trilhoCartaoX(x, i, desvio);
            // Cards entirely left or right of the screen are skipped.
            if (cx > x + w || cx + TRILHO_CARTAO_W < x) continue;
            String nome = nomes.get(i);
            java.util.List<GalleryPhoto> daPasta = pastas.get(nome);
            // groupingBy only creates non-empty groups, so the max exists and orElseThrow does not
            // fire; the cover is the photo with the largest gameTime.
            GalleryPhoto capa = daPasta.stream().max(Comparator.comparingLong(GalleryPhoto::gameTime)).orElseThrow();

            g.pose().pushPose();
            // Pressed card shrinks by up to 4% around its centre (52, 32 is half of 104×64).
            if (nome.equals(apertadaPasta)) {
                Motion.scaleAround(g, cx + 52f, cy + 32f, 1f - 0.04f * aperto.get());
            }
            roundedPanel(g, cx, cy, TRILHO_CARTAO_W, TRILHO_CARTAO_H, 14, cartaAlta(t), 0);
            // só a capa do álbum, a foto mais recente
            ResourceLocation tex = imgs.getOrCreate(capa.id(), capa.pixels());
            // Falls back to the landscape icon when there is no texture or ImageCache does not
            // accept the pixel string.
            if (tex != null && ImageCache.isPixelsString(capa.pixels())) {
                // The texture is declared as 104×104 and sampled from row 20 to 84, the vertical
                // middle band, so the square photo is cropped to the 104×64 card.
                g.blit(tex, cx, cy, TRILHO_CARTAO_W, TRILHO_CARTAO_H, 0f, 20f, TRILHO_CARTAO_W, 64,
                    TRILHO_CARTAO_W, 104);
            } else {
                iconeMorro(g, cx + 52, cy + 32 - 4, withAlpha(discreto(t), 110));
            }
            // gradiente escuro na base: rótulo SOBRE a capa, nunca ao lado.
            g.fillGradient(cx, cy + TRILHO_CARTAO_H - 30, cx + TRILHO_CARTAO_W, cy + TRILHO_CARTAO_H, 0, 0xD9000000);
            // Corner masking paints the background colour over the corners, so it must come after
            // the image and gradient it trims.
            arredondar(g, cx, cy, TRILHO_CARTAO_W, TRILHO_CARTAO_H, 14, fundo(t));
            // Hover veil; it is applied after masking and has its own rounded corners.
            if (inside(mx, my, cx, cy, TRILHO_CARTAO_W, TRILHO_CARTAO_H)) veu(g, cx, cy, TRILHO_CARTAO_W, TRILHO_CARTAO_H, 14, 0x22FFFFFF);
            draw(g, Fonts.bold(), fit(Fonts.bold(), nomeDaPasta(nome), TRILHO_CARTAO_W - 16), cx + 8, cy + TRILHO_CARTAO_H - 24, 0xFFFFFFFF);
            drawScaled(g, ctx.font(), contar(daPasta.size(), " photo", " photos"),
                cx + 8, cy + TRILHO_CARTAO_H - 13, 0.85f, 0xFFCBD2DE);
            g.pose().popPose();
        }
        soltarRecorte(ctx);
    }

    // ---- lista (linha do tempo / galeria) --------------------------------------

    /** Fotos visíveis com o filtro ativo, da mais nova para a mais velha. */
    private java.util.List<GalleryPhoto> listar(AppContext ctx) {
        // Rebuilt on every call and called several times per frame; the result is an unmodifiable
        // list sorted newest first by gameTime.
        java.util.stream.Stream<GalleryPhoto> fluxo = ctx.snapshot().gallery().photos().stream();
        if (soCurtidas) fluxo = fluxo.filter(p -> curtidas.contains(p.id()));
        else if (pastaAberta != null) fluxo = fluxo.filter(p -> pastaAberta.equals(p.album().isBlank() ? "Camera" : p.album()));
        return fluxo.sorted(Comparator.comparingLong(GalleryPhoto::gameTime).reversed()).toList();
    }

    /**
     * A linha do tempo inteira, antes do recorte, a partir de {@code topo}.
     *
     * <p>Cada dia vira uma seção contígua — cabeçalho na trilha + mosaico — e os dias
     * empilham um abaixo do outro.
     */
    private static Plano montarMosaico(java.util.List<GalleryPhoto> fotos, int x, int w, int topo) {
        // Worked sizes for w = 200: util = 200 − 28 − 12 = 160, unid = (160 − 8) / 3 = 50, grande
        // = 2·50 + 4 = 104. Cell positions are absolute on screen before scrolling.
        java.util.List<Celula> celulas = new java.util.ArrayList<>();
        int esq = x + MOSAICO_DX;
        int util = w - MOSAICO_DX - MARGEM;
        int unid = (util - VAO * 2) / 3;
        int grande = unid * 2 + VAO;
        // dia atual do mundo, para os rótulos relativos
        long hoje = diaDoMundo();

        int cy = topo, i = 0;
        while (i < fotos.size()) {
            // A day is gameTime / 24000; since fotos is sorted newest first, each day forms one
            // contiguous run.
            long dia = fotos.get(i).gameTime() / 24000L;
            int inicio = i;
            while (i < fotos.size() && fotos.get(i).gameTime() / 24000L == dia) i++;
            int quantas = i - inicio;

            // Header row for the day; it takes CABECA_H and carries the photo count.
            celulas.add(new Celula(null, rotuloDoDia(dia, hoje), quantas, x + MARGEM, cy, 0));
            cy += CABECA_H;

            int k = inicio;
            // Three or more: one large cell plus two small ones stacked beside it, 50 + 4 + 50 =
            // 104, matching the large side.
            if (quantas >= 3) {
                // uma grande à esquerda e duas pequenas empilhadas à direita
                celulas.add(new Celula(fotos.get(k++), null, 0, esq, cy, grande));
                celulas.add(new Celula(fotos.get(k++), null, 0, esq + grande + VAO, cy, unid));
                celulas.add(new Celula(fotos.get(k++), null, 0, esq + grande + VAO, cy + unid + VAO, unid));
                cy += grande + VAO;
            } else if (quantas == 2) {
                // Two photos share the width: (160 − 4) / 2 = 78 each.
                int meio = (util - VAO) / 2;
                celulas.add(new Celula(fotos.get(k++), null, 0, esq, cy, meio));
                celulas.add(new Celula(fotos.get(k++), null, 0, esq + meio + VAO, cy, meio));
                cy += meio + VAO;
            } else {
                // A single photo gets one large square.
                celulas.add(new Celula(fotos.get(k++), null, 0, esq, cy, grande));
                cy += grande + VAO;
            }

            // Remaining photos fill rows of three; a day of 7 puts 3 in the hero block and 4
            // below, in a row of 3 and a row of 1.
            int coluna = 0;
            while (k < i) {
                celulas.add(new Celula(fotos.get(k++), null, 0, esq + coluna * (unid + VAO), cy, unid));
                if (++coluna == 3) { coluna = 0; cy += unid + VAO; }
            }
            // A partly filled last row still needs its height added.
            if (coluna != 0) cy += unid + VAO;
            cy += VAO_SECAO;
        }
        // Height relative to topo, used later to bound scrolling.
        return new Plano(celulas, cy - topo);
    }

    /** Topo da linha do tempo na tela, abaixo do trilho quando ele aparece. */
    private int tempoTopo(AppContext ctx, int y) {
        // Screen y where the timeline begins, 144 or 58 below y.
        return y + (temTrilho(ctx) ? TEMPO_TOPO_COM_TRILHO : TEMPO_TOPO_SOZINHO);
    }

    private void pintarLinhaDoTempo(AppContext ctx, int x, int y, int w, int h, int mx, int my) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        int destaque = corDeDestaque(t);
        ImageCache imgs = ctx.screen().cacheDeTextura();
        // In selection mode the bottom is raised by the bar height plus 8 so cells are not drawn
        // under the action bar.
        int cima = tempoTopo(ctx, y), baixo = y + h - (modoEscolha ? BARRA_H + 8 : 0);
        java.util.List<GalleryPhoto> fotos = listar(ctx);
        // With no photos under the current filter the empty state replaces the timeline.
        if (fotos.isEmpty()) { pintarVazio(ctx, x, y, w, h); return; }

        // The plan is rebuilt every frame from the filtered list.
        Plano plano = montarMosaico(fotos, x, w, cima);
        scissorLogical(ctx, x, cima, x + w, baixo);
        g.pose().pushPose();
        // Everything below is drawn in unscrolled plan coordinates. The culling test below adds
        // the scroll back.
        g.pose().translate(0, -linhaTempo.getInt(), 0);

        // fio vertical da trilha dos dias
        g.fill(x + MARGEM + 4, cima + MARGEM, x + MARGEM + 5, cima + plano.altura() - MARGEM,
            withAlpha(discreto(t), 70));
        // Cells keep plan coordinates, so the visible band is [cima + rolagem, baixo + rolagem];
        // with rolagem 100 and cima 144 a cell spanning 150–200 is skipped because 200 < 244.
        int rolagem = linhaTempo.getInt();
        for (Celula c : plano.celulas()) {
            // Headers are drawn without the culling test.
            if (c.foto() == null) { // cabeçalho do dia + seu marcador na trilha
                fillCircle(g, x + TRILHA_DX, c.y() + 7, 3, destaque);
                ring(g, x + TRILHA_DX, c.y() + 7, 5, 1, withAlpha(destaque, 90));
                draw(g, Fonts.bold(), c.rotuloDia(), x + MOSAICO_DX, c.y() + 3, t.onSurface);
                drawScaledRight(g, ctx.font(), contar(c.quantasNoDia(), " photo", " photos"),
                    x + w - MARGEM, c.y() + 4, 0.85f, withAlpha(discreto(t), 170));
                continue;
            }
            if (c.y() + c.lado() < cima + rolagem || c.y() > baixo + rolagem) continue;
            pintarCelula(ctx, imgs, c, mx, my, destaque);
        }
        g.pose().popPose();
        soltarRecorte(ctx);
        // Scroll limit is set after drawing: 600 px of content in a 300 px band allows 300 px of
        // scroll, and shorter content allows 0.
        linhaTempo.setMax(Math.max(0, plano.altura() - (baixo - cima)));
    }

    private void pintarCelula(AppContext ctx, ImageCache imgs, Celula c, int mx, int my, int destaque) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        GalleryPhoto f = c.foto();
        int gx = c.x(), gy = c.y(), lado = c.lado();

        g.pose().pushPose();
        // Shrinks the pressed cell by up to 4% around its centre.
        if (f.id().equals(apertadaFoto)) {
            Motion.scaleAround(g, gx + lado / 2f, gy + lado / 2f, 1f - 0.04f * aperto.get());
        }
        ResourceLocation tex = imgs.getOrCreate(f.id(), f.pixels());
        // The texture is stretched to the square cell side.
        if (tex != null && ImageCache.isPixelsString(f.pixels())) g.blit(tex, gx, gy, 0f, 0f, lado, lado, lado, lado);
        else {
            g.fill(gx, gy, gx + lado, gy + lado, cartaAlta(t));
            iconeMorro(g, gx + lado / 2, gy + lado / 2, withAlpha(discreto(t), 90));
        }
        // raio por tamanho da célula
        int raio = lado >= 120 ? 16 : 10;
        arredondar(g, gx, gy, lado, lado, raio, fundo(t));
        // Each rectangular overlay is followed by another corner mask, since fill paints square
        // corners.
        if (!modoEscolha && inside(mx, my, gx, gy, lado, lado)) {
            g.fill(gx, gy, gx + lado, gy + lado, 0x1AFFFFFF);
            arredondar(g, gx, gy, lado, lado, raio, fundo(t));
        }
        // Liked photos get a dark bottom gradient and a red heart in the lower left.
        if (curtidas.contains(f.id())) {
            // coração no canto inferior esquerdo, sobre um gradiente escuro
            g.fillGradient(gx, gy + lado - 22, gx + lado, gy + lado, 0, 0x99000000);
            arredondar(g, gx, gy, lado, lado, raio, fundo(t));
            coracao(g, gx + 7, gy + lado - 15, 0xFFFF5A5F);
        }
        if (modoEscolha) {
            boolean marcada = escolhidas.contains(f.id());
            if (marcada) {
                g.fill(gx, gy, gx + lado, gy + lado, withAlpha(destaque, 70));
                arredondar(g, gx, gy, lado, lado, raio, fundo(t));
            }
            // chip sempre no canto SUPERIOR direito
            int ccx = gx + lado - 13, ccy = gy + 13;
            g.pose().pushPose();
            // Chip pulse from 1.4 down to 1.0 on the photo just toggled.
            if (f.id().equals(marcaId) && marcaAnim.running(300)) {
                // pulso ao marcar ou desmarcar
                float te = marcaAnim.t(260, Motion.OUT_BACK);
                Motion.scaleAround(g, ccx, ccy, 1f + 0.4f * (1f - te));
            }
            // Filled accent chip with a tick when picked, otherwise a dark chip with a white ring.
            bolha(g, ccx, ccy, 9, marcada ? destaque : 0x77000000);
            if (marcada) iconeTique(g, ccx, ccy, v2OnAccent(destaque));
            else ring(g, ccx, ccy, 8, 2, 0xCCFFFFFF);
            g.pose().popPose();
        }
        g.pose().popPose();
    }

    // ---- barra de escolher ------------------------------------------------------

    private static int[] caixaBarra(int x, int y, int w, int h) { return new int[]{x + MARGEM, y + h - BARRA_H - 8, w - MARGEM * 2, BARRA_H}; }

    /**
     * Three equal thirds: Favorite, Delete, Cancel; toqueNaLista uses the same thirds for hits.
     */
    private void pintarBarraEscolha(AppContext ctx, int x, int y, int w, int h, int mx, int my) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        int[] b = caixaBarra(x, y, w, h);
        // With e at 0 the bar sits 60 px below its place and rises as e grows; the OUT_BACK curve
        // can overshoot.
        float e = barraAnim.t(300, Motion.OUT_BACK);
        g.pose().pushPose();
        // a barra sobe do rodapé
        g.pose().translate(0, (1 - e) * 60, 0);
        veuPilula(g, b[0], b[1], b[2], b[3], t.dark ? 0xF2242A38 : 0xF2FFFFFF);
        String[] npar = {"Favorite", "Delete", "Cancel"};
        int npc = b[2] / 3;
        boolean vazio = escolhidas.isEmpty();
        for (int i = 0; i < 3; i++) {
            int bx = b[0] + i * npc;
            int tinta = i == 1 ? 0xFFFF5A5F : i == 0 ? corDeDestaque(t) : discreto(t);
            // With nothing selected, Favorite and Delete are drawn faded and lose their hover
            // veil.
            boolean morto = vazio && i < 2;
            if (!morto && inside(mx, my, bx, b[1], npc, b[3])) veuPilula(g, bx + 4, b[1] + 6, npc - 8, b[3] - 12, withAlpha(tinta, 34));
            drawCentered(g, Fonts.bold(), npar[i], bx, b[1] + (b[3] - 9) / 2, npc, morto ? withAlpha(tinta, 90) : tinta);
            // Separators are drawn after the first two thirds only.
            if (i < 2) {
                int sx = bx + npc / 2 + npc / 2;
                g.fill(sx - 1, b[1] + 10, sx, b[1] + b[3] - 10, withAlpha(discreto(t), 60));
            }
        }
        g.pose().popPose();
    }

    // ---- vazio ------------------------------------------------------------------


    /** Uma âncora só para a arte, os textos e o botão do estado vazio. */
    private static int ancoraVazio(int y, int h) { return y + Math.max(70, h * 26 / 100); }

    /**
     * Anchor is 26% of the height but at least 70 px down; for h = 400 it is y + 104, putting the
     * 150-wide button at y + 210.
     */
    private static int[] caixaBotaoVazio(int x, int y, int w, int h) {
        int bw = 150;
        return new int[]{x + (w - bw) / 2, ancoraVazio(y, h) + 106, bw, 36};
    }

    /**
     * Title and hint depend on which filter left the list empty; the button's tap is handled in
     * toqueNaLista.
     */
    private void pintarVazio(AppContext ctx, int x, int y, int w, int h) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        int destaque = corDeDestaque(t);
        int a = ancoraVazio(y, h);
        fillCircle(g, x + w / 2, a + 24, 34, withAlpha(destaque, 34));
        AppIcons.blit(g, "Gallery", x + (w - 48) / 2, a, 48);
        String titulo = soCurtidas ? "No favorites" : pastaAberta != null ? "Empty album" : "Your gallery is empty";
        String dica = soCurtidas ? "Open a photo and tap the heart" : "Photos you take show up here";
        tituloCentrado(ctx, titulo, x + w / 2, a + 62, 1.2f, t.onSurface);
        drawCentered(ctx, dica, x, a + 82, w, discreto(t));
        int[] b = caixaBotaoVazio(x, y, w, h);
        pill(g, b[0], b[1], b[2], b[3], destaque);
        iconeCamera(g, b[0] + 26, b[1] + b[3] / 2, v2OnAccent(destaque), destaque);
        drawCentered(g, Fonts.bold(), "Open Camera", b[0] + 16, b[1] + (b[3] - 9) / 2, b[2] - 16, v2OnAccent(destaque));
    }

    // =====================================================================
    // Visualizador
    // =====================================================================

    /** Avança uma foto a cada {@link #PASSEIO_MS} enquanto o passeio está ligado. */
    private void passoDoPasseio(AppContext ctx) {
        // After toggling on at time 0, a render at 1000 ms does nothing and one at 2800 ms
        // advances and resets the clock. At the last photo andarFoto returns without moving, so
        // the slideshow stays there while still on.
        if (!passeioLigado) return;
        long agora = System.currentTimeMillis();
        boolean estreia = passeioUltimoMs == 0L;
        if (!estreia && agora - passeioUltimoMs < PASSEIO_MS) return;
        passeioUltimoMs = agora;
        if (!estreia) andarFoto(ctx, 1);
    }

    private static int[] caixaVoltar(int x, int y) { return new int[]{x + 10, y + 8, 28, 28}; }
    /**
     * The slideshow button shares its x with the header's select button and the like button its x
     * with the camera; these apply only in the viewer.
     */
    private static int[] caixaPasseio(int x, int y, int w) { return new int[]{x + w - 78, y + 8, 28, 28}; }
    private static int[] caixaCurtir(int x, int y, int w) { return new int[]{x + w - 42, y + 8, 28, 28}; }

    /**
     * Space left for the photo: for h = 400 it is 400 − 44 − 56 − 86 − 12 = 202.
     */
    private static int alturaDaFoto(int h) { return h - VISOR_TOPO_H - FITA_H - CARTAO_H - 12; }
    /**
     * For h = 400 the strip starts at y + 248, 10 px above the info card.
     */
    private static int fitaY(int y, int h) { return y + h - CARTAO_H - 10 - FITA_H; }
    /**
     * Card inset 8 px from each side and 6 px above the bottom.
     */
    private static int[] caixaCartao(int x, int y, int w, int h) { return new int[]{x + MARGEM - 4, y + h - CARTAO_H - 6, w - (MARGEM - 4) * 2, CARTAO_H}; }
    /**
     * Four buttons with three 8 px gaps: for w = 200 each is (200 − 16 − 24) / 4 = 40 px wide.
     */
    private static int acaoW(int w) { return (w - (MARGEM - 4) * 2 - 24) / 4; }
    private static int acaoX(int x, int w, int i) { return x + (MARGEM - 4) + i * (acaoW(w) + 8); }

    private void pintarVisualizador(AppContext ctx, int x, int y, int w, int h, int mx, int my) {
        Optional<GalleryPhoto> opt = acharFoto(ctx, abertaId);
        // If the open photo is no longer in the gallery (deleted on the server), the viewer and
        // sheet close at once.
        if (opt.isEmpty()) { fecharFolha(); abertaId = null; fechando = false; return; }
        GalleryPhoto foto = opt.get();
        // a foto saiu do filtro ativo: volta para todas as fotos
        if ((pastaAberta != null || soCurtidas) && posicaoDe(listar(ctx), foto.id()) < 0) { sairDaPasta(); soCurtidas = false; }
        GuiGraphics g = ctx.graphics();
        ImageCache imgs = ctx.screen().cacheDeTextura();

        // Opening progress in 0..1; during closing it is inverted, and once it falls to 0.002 or
        // less everything resets and the list shows again.
        float e = aberturaAnim.t(240, Motion.OUT_CUBIC);
        if (fechando) {
            // a mesma trajetória desfaz a entrada
            e = 1f - e;
            if (e <= 0.002f) { abertaId = null; fechando = false; passeioLigado = false; desliza.snap(0); return; }
        }
        // Backdrop darkens with the opening progress.
        g.fill(x, y, x + w, y + h, Motion.alpha(0xFF07080B, e));

        // Largest square fitting the width minus margins and the photo height, at least 64: w =
        // 200 and h = 400 give min(176, 202) = 176, with (202 − 176) / 2 = 13 px of vertical
        // slack.
        int lado = Math.max(64, Math.min(w - MARGEM * 2, alturaDaFoto(h)));
        int fx = x + (w - lado) / 2, fy = y + VISOR_TOPO_H + Math.max(0, (alturaDaFoto(h) - lado) / 2);
        java.util.List<GalleryPhoto> fotos = listar(ctx);
        int pos = posicaoDe(fotos, foto.id());
        // Horizontal offset from a swipe or a photo change, rounded to pixels.
        int desvio = Math.round(desliza.get());
        // escala e alfa acompanham a abertura
        scissorLogical(ctx, x, y, x + w, y + h);
        g.pose().pushPose();
        Motion.scaleAround(g, x + w / 2f, y + h / 2f, 0.9f + 0.1f * e);
        Motion.withAlpha(g, e, () -> {
            pintarFotoGrande(ctx, imgs, foto, fx + desvio, fy, lado);
            // a vizinha entra pela borda junto com a saída da atual
            int vizinha = desvio > 1 ? pos - 1 : desvio < -1 ? pos + 1 : -1;
            if (vizinha >= 0 && vizinha < fotos.size())
                pintarFotoGrande(ctx, imgs, fotos.get(vizinha), fx + desvio + (vizinha < pos ? -w : w), fy, lado);
        });
        g.pose().popPose();
        soltarRecorte(ctx);

        // a moldura some conforme o deslize se aproxima da metade da tela
        float tinta = e * Math.max(0f, 1f - Math.abs(desvio) / (w * 0.5f));
        // Nearly invisible controls are skipped entirely.
        if (tinta <= 0.01f) return;
        Motion.withAlpha(g, tinta, () -> pintarMoldura(ctx, x, y, w, h, foto, fotos, pos, mx, my));
    }

    /** Foto ampliada com cantos arredondados. */
    private static void pintarFotoGrande(AppContext ctx, ImageCache imgs, GalleryPhoto foto, int gx, int gy, int lado) {
        GuiGraphics g = ctx.graphics();
        ResourceLocation tex = imgs.getOrCreate(foto.id(), foto.pixels());
        if (tex != null && ImageCache.isPixelsString(foto.pixels())) g.blit(tex, gx, gy, 0f, 0f, lado, lado, lado, lado);
        else { g.fill(gx, gy, gx + lado, gy + lado, 0xFF161B25); iconeMorro(g, gx + lado / 2, gy + lado / 2, 0x66A3ACBC); }
        arredondar(g, gx, gy, lado, lado, 16, 0xFF07080B);
    }

    private void pintarMoldura(AppContext ctx, int x, int y, int w, int h, GalleryPhoto foto,
                               java.util.List<GalleryPhoto> fotos, int pos, int mx, int my) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        int destaque = corDeDestaque(t);
        ImageCache imgs = ctx.screen().cacheDeTextura();

        // top bar: gradiente preto → transparente sobre a foto
        g.fillGradient(x, y, x + w, y + VISOR_TOPO_H + 8, 0xB0000000, 0x00000000);
        int[] voltar = caixaVoltar(x, y);
        bolha(g, voltar[0] + 14, voltar[1] + 14, 14, sobreBotao(mx, my, voltar) ? 0x59FFFFFF : 0x33FFFFFF);
        seta(g, voltar[0] + 15, voltar[1] + 14, false, 0xFFF5F7FB);
        // One-based counter over the filtered list, e.g. "3 of 10".
        String conta = (pos + 1) + " of " + fotos.size();
        int cw = ctx.font().width(conta) + 20;
        veuPilula(g, x + (w - cw) / 2, y + 12, cw, 20, 0x40FFFFFF);
        drawCentered(ctx, conta, x + (w - cw) / 2, y + 18, cw, 0xFFF5F7FB);
        int[] passeio = caixaPasseio(x, y, w);
        // Accent fill and a pause glyph of two bars while the slideshow runs, a play triangle
        // otherwise.
        bolha(g, passeio[0] + 14, passeio[1] + 14, 14, passeioLigado ? destaque : sobreBotao(mx, my, passeio) ? 0x59FFFFFF : 0x33FFFFFF);
        if (passeioLigado) { g.fill(passeio[0] + 10, passeio[1] + 9, passeio[0] + 13, passeio[1] + 19, v2OnAccent(destaque)); g.fill(passeio[0] + 15, passeio[1] + 9, passeio[0] + 18, passeio[1] + 19, v2OnAccent(destaque)); }
        else triangulo(g, passeio[0] + 15, passeio[1] + 14, 10, 6, 0xFFF5F7FB);
        // curtir a foto aberta
        boolean curtida = curtidas.contains(foto.id());
        int[] coracao = caixaCurtir(x, y, w);
        bolha(g, coracao[0] + 14, coracao[1] + 14, 14, curtida ? 0xFFFF5A5F : sobreBotao(mx, my, coracao) ? 0x59FFFFFF : 0x33FFFFFF);
        coracao(g, coracao[0] + 10, coracao[1] + 10, curtida ? 0xFFFFFFFF : 0xFFF5F7FB);

        // fita de miniaturas do itinerário inteiro, centrada no item atual. A âncora só
        // recentraliza quando a posição da foto muda, para não brigar com a rolagem manual.
        int sy = fitaY(y, h), passo = FITA_LADO + FITA_VAO;
        fita.setMax(Math.max(0, fotos.size() * passo - FITA_VAO - (w - MARGEM * 2)));
        // Recentres whenever the photo's position differs from fitaAncora; for pos 4 and w = 200
        // it scrolls to 4·50 − (176 − 44)/2 = 134. Strip drags set fitaAncora to the current
        // position so the drag is not undone.
        if (pos != fitaAncora) { fitaAncora = pos; fita.scrollTo(pos * passo - (w - MARGEM * 2 - FITA_LADO) / 2f); }
        int desvio = fita.getInt();
        scissorLogical(ctx, x, sy, x + w, sy + FITA_H);
        int ty = sy + 6;
        // Thumbnails outside the screen are skipped; tx advances 50 px per index regardless.
        for (int i = 0, tx = x + MARGEM - desvio; i < fotos.size(); i++, tx += passo) {
            if (tx + FITA_LADO < x || tx > x + w) continue;
            GalleryPhoto p = fotos.get(i);
            boolean atual = i == pos;
            g.pose().pushPose();
            // The current thumbnail is enlarged 10%, and the others are darkened below.
            if (atual) Motion.scaleAround(g, tx + FITA_LADO / 2f, ty + FITA_LADO / 2f, 1.1f);
            ResourceLocation t2 = imgs.getOrCreate(p.id(), p.pixels());
            if (t2 != null && ImageCache.isPixelsString(p.pixels())) g.blit(t2, tx, ty, 0f, 0f, FITA_LADO, FITA_LADO, FITA_LADO, FITA_LADO);
            else g.fill(tx, ty, tx + FITA_LADO, ty + FITA_LADO, 0xFF161B25);
            if (!atual) g.fill(tx, ty, tx + FITA_LADO, ty + FITA_LADO, 0x66000000);
            arredondar(g, tx, ty, FITA_LADO, FITA_LADO, 8, 0xFF07080B);
            if (atual) {
                // anel de destaque em volta da miniatura atual
                int b = 2;
                roundedPanel(g, tx - b, ty - b, FITA_LADO + b * 2, b, 1, destaque, 0);
                roundedPanel(g, tx - b, ty + FITA_LADO, FITA_LADO + b * 2, b, 1, destaque, 0);
                roundedPanel(g, tx - b, ty - b, b, FITA_LADO + b * 2, 1, destaque, 0);
                roundedPanel(g, tx + FITA_LADO, ty - b, b, FITA_LADO + b * 2, 1, destaque, 0);
            }
            g.pose().popPose();
        }
        soltarRecorte(ctx);

        // cartão com título, metadados e ações
        int[] cartao = caixaCartao(x, y, w, h);
        veu(g, cartao[0], cartao[1], cartao[2], cartao[3], 18, 0xF2141922);
        draw(g, Fonts.bold(), fit(Fonts.bold(), blank(foto.title(), "Untitled"), cartao[2] - 24), cartao[0] + 12, cartao[1] + 10, 0xFFF5F7FB);
        // Day shown one-based: gameTime 50000 gives 50000 / 24000 + 1 = Day 3. The caption is
        // appended only when not blank.
        String meta = nomeDaPasta(blank(foto.album(), "Camera")) + " · Day " + (foto.gameTime() / 24000 + 1) + (foto.caption().isBlank() ? "" : " · " + foto.caption());
        // The width budget is divided by 0.85 because the text is drawn at that scale.
        drawScaled(g, ctx.font(), fit(ctx, meta, (int) ((cartao[2] - 24) / 0.85f)), cartao[0] + 12, cartao[1] + 23, 0.85f, 0xFF8E99AB);

        int aw = acaoW(w);
        for (Acao a : Acao.values()) {
            int bx = acaoX(x, w, a.ordinal()), by = cartao[1] + 42;
            boolean sob = inside(mx, my, bx, by, aw, 34);
            // Delete uses red tints, other actions white; each has a stronger hover variant.
            int fundo = a.perigosa() ? (sob ? 0x59FF5A5F : 0x33FF5A5F) : (sob ? 0x40FFFFFF : 0x1FFFFFFF);
            veuPilula(g, bx, by, aw, 34, fundo);
            int tinta = a.perigosa() ? 0xFFFF8A8D : 0xFFF5F7FB;
            int icx = bx + aw / 2;
            SocialIcons.blitTinted(g, ACAO_ICONES[a.ordinal()], icx - 7, by + 3, 14, 14, tinta);
            // Label drawn at 0.85 scale under the 14 px icon, centred on the button.
            textoEscaladoNoCentro(g, ctx.font(), a.rotulo, icx, by + 21, 0.85f, tinta);
        }
    }

    // =====================================================================
    // Folha "Editar": título, legenda e pasta
    // =====================================================================

    private static int[] caixaFolha(int x, int y, int w, int h) { return new int[]{x, y + h - FOLHA_H, w, FOLHA_H}; }
    private static int[] caixaCampoTitulo(int[] s) { return new int[]{s[0] + 84, s[1] + 56, s[2] - 100, 28}; }
    private static int[] caixaCampoLegenda(int[] s) { return new int[]{s[0] + 84, s[1] + 102, s[2] - 100, 28}; }
    private static int[] caixaCampoPasta(int[] s) { return new int[]{s[0] + 16, s[1] + 184, s[2] - 32, 28}; }
    private static int chipsY(int[] s) { return s[1] + 152; }
    /**
     * Three album chips with two 6 px gaps: for w = 200 each is (200 − 32 − 12) / 3 = 52 px wide.
     */
    private static int pastilhaW(int[] s) { return (s[2] - 32 - 12) / 3; }
    private static int pastilhaX(int[] s, int i) { return s[0] + 16 + i * (pastilhaW(s) + 6); }
    private static int[] caixaSalvar(int[] s) { return new int[]{s[0] + 16, s[1] + s[3] - 46, s[2] - 32, 36}; }

    private void pintarFolha(AppContext ctx, int x, int y, int w, int h, int mx, int my) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        int destaque = corDeDestaque(t);
        // Slide uses OUT_BACK and may overshoot, while the backdrop uses a separate OUT_CUBIC
        // curve for its alpha.
        float e = folhaAnim.t(300, Motion.OUT_BACK);
        g.fill(x, y, x + w, y + h, Motion.alpha(0xB4000000, folhaAnim.t(240, Motion.OUT_CUBIC)));
        int[] s = caixaFolha(x, y, w, h);
        g.pose().pushPose();
        // a folha sobe do rodapé
        g.pose().translate(0, (1 - e) * FOLHA_H, 0);
        // The panel is 20 px taller than the sheet, so its lower rounded corners fall below the
        // sheet's bottom edge.
        roundedPanel(g, s[0], s[1], s[2], s[3] + 20, 24, carta(t), 0);

        // Small grab handle centred at the top of the sheet.
        veuPilula(g, s[0] + s[2] / 2 - 18, s[1] + 8, 36, 4, withAlpha(discreto(t), 120));
        tituloGrande(ctx, "Photo details", s[0] + 16, s[1] + 16, 1.2f, t.onSurface);

        // miniatura da foto aberta
        Optional<GalleryPhoto> opt = acharFoto(ctx, abertaId);
        if (opt.isPresent()) {
            GalleryPhoto foto = opt.get();
            ResourceLocation tex = ctx.screen().cacheDeTextura().getOrCreate(foto.id(), foto.pixels());
            if (tex != null && ImageCache.isPixelsString(foto.pixels())) g.blit(tex, s[0] + 16, s[1] + 48, 0f, 0f, 56, 56, 56, 56);
            else roundedPanel(g, s[0] + 16, s[1] + 48, 56, 56, 12, cartaAlta(t), 0);
            arredondar(g, s[0] + 16, s[1] + 48, 56, 56, 12, carta(t));
        }

        // campos: rótulo (escala 0.85) acima do campo
        String[] rotulos = {"TITLE", "CAPTION"};
        int[][] campos = {caixaCampoTitulo(s), caixaCampoLegenda(s)};
        for (int i = 0; i < campos.length; i++) {
            drawScaled(g, Fonts.bold(), rotulos[i], campos[i][0], campos[i][1] - 12, 0.85f, discreto(t));
            roundedPanel(g, campos[i][0], campos[i][1], campos[i][2], campos[i][3], 14, cartaAlta(t), 0);
        }

        // chips de pasta existentes + campo livre
        drawScaled(g, Fonts.bold(), "ALBUM", s[0] + 16, chipsY(s) - 12, 0.85f, discreto(t));
        java.util.List<String> pastas = nomesDasPastas(ctx);
        int pw = pastilhaW(s);
        // A chip is highlighted when it names the same album as the field's current text, compared
        // through mesmaPasta.
        String escolhida = campoPasta == null ? "" : campoPasta.getValue();
        // At most the first three albums in sorted order get chips.
        for (int i = 0; i < Math.min(3, pastas.size()); i++) {
            int px = pastilhaX(s, i);
            boolean ligada = mesmaPasta(pastas.get(i), escolhida);
            boolean sob = inside(mx, my, px, chipsY(s), pw, 24);
            veuPilula(g, px, chipsY(s), pw, 24, ligada ? destaque : sob ? cartaAlta(t) : withAlpha(discreto(t), 30));
            drawCentered(g, Fonts.bold(), fit(Fonts.bold(), nomeDaPasta(pastas.get(i)), pw - 10), px, chipsY(s) + 7, pw, ligada ? v2OnAccent(destaque) : t.onSurface);
        }
        int[] cp = caixaCampoPasta(s);
        roundedPanel(g, cp[0], cp[1], cp[2], cp[3], 14, cartaAlta(t), 0);

        int[] salvar = caixaSalvar(s);
        boolean sobSalvar = inside(mx, my, salvar[0], salvar[1], salvar[2], salvar[3]);
        veuPilula(g, salvar[0], salvar[1], salvar[2], salvar[3], sobSalvar ? clarear(destaque, 26) : destaque);
        drawCentered(g, Fonts.bold(), "Save changes", salvar[0], salvar[1] + (salvar[3] - 9) / 2, salvar[2], v2OnAccent(destaque));
        g.pose().popPose();
    }

    // =====================================================================
    // Entrada (toques, arrastos, teclas)
    // =====================================================================

    @Override
    public boolean mouseClicked(AppContext ctx, double mx, double my, int btn) {
        DeviceLayout L = ctx.layout();
        int x = L.screenX, y = L.screenY + 22, w = L.screenW, h = Math.max(40, L.navBarY - y);
        // Every press starts from a clean gesture state, even one that is swallowed below.
        zerarArrasto();
        // durante o fechamento os toques são engolidos
        if (fechando) return true;
        // Sheet takes precedence over the viewer, and the viewer over the list.
        if (folhaAberta) return toqueNaFolha(ctx, mx, my, x, y, w, h);
        if (abertaId != null) return toqueNoVisualizador(ctx, mx, my, x, y, w, h);
        return toqueNaLista(ctx, mx, my, x, y, w, h);
    }

    private boolean toqueNaLista(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        // barra de ações do modo escolher
        if (modoEscolha) {
            int[] b = caixaBarra(x, y, w, h);
            if (inside(mx, my, b[0], b[1], b[2], b[3])) {
                // Third index from the x offset: with a 176 px bar, a tap 120 px in gives 120 /
                // 58.67 = 2, Cancel.
                int npc = (int) ((mx - b[0]) / (b[2] / 3.0));
                // Toggles each selected id: liked ones are unliked and the rest become liked.
                if (npc == 0) { for (UUID id : escolhidas) if (!curtidas.remove(id)) curtidas.add(id); avisar(ctx, escolhidas.size() + " updated"); }
                else if (npc == 1) {
                    // apaga no servidor; a foto some quando o snapshot chegar
                    int quantas = escolhidas.size();
                    // Deletes on the server; the photos disappear from the list when a later
                    // snapshot arrives. Their likes are dropped locally right away.
                    DeviceClient.deletePhotos(ctx.ownerId(), escolhidas);
                    curtidas.removeAll(escolhidas);
                    if (quantas > 0) avisar(ctx, contar(quantas, " photo deleted", " photos deleted"));
                }
                // Any tap on the bar, Cancel included, leaves selection mode.
                sairDaEscolha(); return true;
            }
        }
        int[] voltar = caixaVoltar(x, y);
        // The back button only responds while an album is open.
        if (pastaAberta != null && sobreBotao((int) mx, (int) my, voltar)) { sairDaPasta(); return true; }
        int[] coracao = caixaCoracao(x, y, w);
        // Toggling the favorites filter also leaves any open album.
        if (sobreBotao((int) mx, (int) my, coracao)) { soCurtidas = !soCurtidas; coracaoAnim.start(); sairDaPasta(); return true; }
        int[] escolher = caixaEscolher(x, y, w);
        // Toggling selection mode clears earlier picks, and only entering it replays the bar's
        // rise.
        if (sobreBotao((int) mx, (int) my, escolher)) { modoEscolha = !modoEscolha; escolhidas.clear(); if (modoEscolha) barraAnim.start(); return true; }
        int[] camera = caixaCamera(x, y, w);
        // The camera button asks the screen to open app index 2.
        if (sobreBotao((int) mx, (int) my, camera)) { ctx.screen().openApp(2); return true; }

        // A press anywhere in the rail band starts a rail drag, even between cards.
        if (temTrilho(ctx) && my >= y + TRILHO_CARTAO_Y && my < y + TRILHO_CARTAO_Y + TRILHO_CARTAO_H) {
            arrastaTrilho = true;
            java.util.List<String> pastas = nomesDasPastas(ctx);
            // Hit-testing uses the scroll target, while painting uses trilho.getInt().
            int desvio = Math.round(trilho.target());
            for (int i = 0; i < pastas.size(); i++) {
                int cx = trilhoCartaoX(x, i, desvio);
                if (mx < cx || mx >= cx + TRILHO_CARTAO_W) continue;
                // Records the album to open on release and snaps the press scale fully in.
                soltarPasta = pastas.get(i); apertadaPasta = pastas.get(i); aperto.snap(1f); break;
            }
            return true;
        }

        int cima = tempoTopo(ctx, y);
        // Presses above the timeline top or below the content area are consumed without further
        // effect.
        if (my < cima || my >= y + h) return true; // área do topo (já tratada) ou fora
        // A timeline drag starts even when no cell is hit.
        arrastaTempo = true;
        java.util.List<GalleryPhoto> fotos = listar(ctx);
        if (fotos.isEmpty()) {
            // no estado vazio, o botão abre a câmera
            int[] b = caixaBotaoVazio(x, y, w, h);
            if (inside(mx, my, b[0], b[1], b[2], b[3])) ctx.screen().openApp(2);
            return true;
        }
        // Converts the pointer to plan coordinates: my = 200 with a 120 px scroll target gives
        // 320.
        double alvoY = my + linhaTempo.target();
        for (Celula c : montarMosaico(fotos, x, w, cima).celulas()) {
            // Header cells are skipped; only photo cells can be hit.
            if (c.foto() == null || mx < c.x() || mx >= c.x() + c.lado() || alvoY < c.y() || alvoY >= c.y() + c.lado()) continue;
            tocarFoto(c.foto().id()); break;
        }
        return true;
    }


    /** Toque numa célula: no modo escolher marca ao soltar; senão a foto abre ao soltar. */
    private void tocarFoto(UUID id) {
        // In selection mode the press only records the pending toggle and does not shrink the
        // cell.
        if (modoEscolha) {
            soltarFoto = id;
            return;
        }
        soltarFoto = id; apertadaFoto = id; aperto.snap(1f);
    }

    private void sairDaEscolha() { modoEscolha = false; escolhidas.clear(); }

    /** Sai da pasta e volta a rolagem da linha do tempo ao topo. */
    private void sairDaPasta() { pastaAberta = null; linhaTempo.snap(0); }

    /**
     * Checked in order: top buttons, action row, rest of the card, thumbnail strip, then the swipe
     * area over the photo.
     */
    private boolean toqueNoVisualizador(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        int[] voltar = caixaVoltar(x, y);
        if (sobreBotao((int) mx, (int) my, voltar)) { fecharFoto(); return true; }
        int[] passeio = caixaPasseio(x, y, w);
        if (sobreBotao((int) mx, (int) my, passeio)) { passeioLigado = !passeioLigado; passeioUltimoMs = System.currentTimeMillis(); return true; }
        int[] curtir = caixaCurtir(x, y, w);
        if (sobreBotao((int) mx, (int) my, curtir)) { alternarCurtida(); return true; }
        int[] cartao = caixaCartao(x, y, w, h);
        // The action row is the 34 px band starting 42 px into the card.
        if (my >= cartao[1] + 42 && my < cartao[1] + 76) {
            for (Acao a : Acao.values()) if (inside(mx, my, acaoX(x, w, a.ordinal()), cartao[1] + 42, acaoW(w), 34)) { acionar(ctx, a); break; }
            return true;
        }
        // Taps elsewhere on the card are consumed.
        if (my >= cartao[1]) return true;
        int sy = fitaY(y, h);
        // A strip tap switches photo immediately rather than on release, and also flags a strip
        // drag.
        if (my >= sy && my < sy + FITA_H) {
            // qualquer miniatura da tira abre a foto correspondente
            arrastaFita = true;
            java.util.List<GalleryPhoto> fotos = listar(ctx);
            int passo = FITA_LADO + FITA_VAO;
            int desvio = Math.round(fita.target());
            for (int i = 0, tx = x + MARGEM - desvio; i < fotos.size(); i++, tx += passo) {
                if (mx < tx || mx >= tx + FITA_LADO) continue;
                // Switches without the opening animation; the changed position makes the next
                // render recentre the strip.
                abertaId = fotos.get(i).id(); desliza.snap(0); break;
            }
            return true;
        }
        // fora dos controles: toque num terço lateral ou início de deslize
        if (mx < x + w / 3.0) toqueLateral = -1; else if (mx > x + 2 * w / 3.0) toqueLateral = 1;
        // Any press over the photo area is treated as a possible swipe until release.
        deslizando = true;
        return true;
    }

    private void acionar(AppContext ctx, Acao a) {
        switch (a) {
            case PUBLICAR -> publicar(ctx);
            case PASTA -> girarPasta(ctx);
            case EDITAR -> abrirFolha(ctx);
            case APAGAR -> apagarAberta(ctx);
        }
    }

    /**
     * A tap outside the sheet closes it without saving; a chip copies its raw album name into the
     * album field.
     */
    private boolean toqueNaFolha(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        int[] s = caixaFolha(x, y, w, h);
        if (!inside(mx, my, s[0], s[1], s[2], s[3])) { fecharFolha(); return true; }
        java.util.List<String> pastas = nomesDasPastas(ctx);
        int pw = pastilhaW(s);
        for (int i = 0; i < Math.min(3, pastas.size()); i++) {
            if (inside(mx, my, pastilhaX(s, i), chipsY(s), pw, 24)) { if (campoPasta != null) campoPasta.setValue(pastas.get(i)); return true; }
        }
        int[] salvar = caixaSalvar(s);
        if (inside(mx, my, salvar[0], salvar[1], salvar[2], salvar[3])) salvarFolha(ctx);
        return true;
    }

    @Override
    public boolean mouseScrolled(AppContext ctx, double mx, double my, double rx, double ry) {
        // In the viewer the wheel scrolls only the strip, using the 50 px thumbnail step.
        if (abertaId != null) { fita.wheel(ry, FITA_LADO + FITA_VAO); fitaAncora = -2; return true; }
        int topo = ctx.layout().screenY + 22;
        // sobre o trilho rolam os álbuns; fora dele, a linha do tempo
        if (temTrilho(ctx) && my >= topo + TRILHO_CARTAO_Y && my < topo + TRILHO_CARTAO_Y + TRILHO_CARTAO_H) { trilho.wheel(ry, 56); return true; }
        linhaTempo.wheel(ry, 30);
        return true;
    }

    @Override
    public boolean mouseDragged(AppContext ctx, double mx, double my, int btn, double dx, double dy) {
        if (abertaId != null) {
            // Strip drags pin fitaAncora to the current position so render does not recentre under
            // the finger.
            if (arrastaFita) { fita.dragBy((float) dx); fitaAncora = posicaoDe(listar(ctx), abertaId); return true; }
            if (!deslizando) return false;
            arrastoX += (int) dx;
            // Once the accumulated drag passes 6 px, the side tap is cancelled.
            if (Math.abs(arrastoX) > 6) toqueLateral = 0; // virou arrasto de verdade: o toque lateral cai
            // The offset follows the finger directly; release decides whether to change photo or
            // spring back.
            desliza.snap(desliza.get() + (float) dx); // segue o dedo; o recuo volta sozinho
            return true;
        }
        // arrastar mais de 6px cancela a abertura da pasta/foto tocada
        if (arrastaTrilho) {
            arrastoX += (int) dx;
            if (Math.abs(arrastoX) > 6) { soltarPasta = null; aperto.set(0); }
            trilho.dragBy((float) dx);
            return true;
        }
        if (!arrastaTempo) return false;
        arrastoY += dy;
        // More than 6 px of vertical drag cancels the pending photo open or toggle.
        if (Math.abs(arrastoY) > 6) { soltarFoto = null; aperto.set(0); }
        // só o eixo vertical move a linha do tempo
        linhaTempo.dragBy((float) dy);
        return true;
    }

    @Override
    public boolean mouseReleased(AppContext ctx, double mx, double my, int btn) {
        boolean pegou = false;
        if (deslizando) {
            deslizando = false;
            float off = desliza.get();
            int larg = ctx.layout().screenW;
            // A swipe past a quarter of the screen width changes photo: with w = 200 that is 50
            // px. A rightward offset goes to the previous photo.
            if (Math.abs(off) > larg / 4f) andarFoto(ctx, off > 0 ? -1 : 1);
            else if (toqueLateral != 0) { andarFoto(ctx, toqueLateral); desliza.set(0); }
            else desliza.set(0); // arrasto curto demais: volta onde estava
            toqueLateral = 0;
            pegou = true;
        }
        if (arrastaFita) { fita.fling(); arrastaFita = false; pegou = true; }
        // Commits the pending photo: a toggle plus chip pulse in selection mode, otherwise opening
        // the viewer.
        if (soltarFoto != null) {
            if (modoEscolha) {
                if (!escolhidas.remove(soltarFoto)) escolhidas.add(soltarFoto);
                marcaId = soltarFoto; marcaAnim.start();
            } else abrirFoto(soltarFoto);
            soltarFoto = null; pegou = true;
        }
        // Commits the pending album and resets the timeline scroll to the top.
        if (soltarPasta != null) { pastaAberta = soltarPasta; soltarPasta = null; linhaTempo.snap(0); pegou = true; }
        if (arrastaTrilho) { trilho.fling(); arrastaTrilho = false; pegou = true; }
        if (arrastaTempo) { linhaTempo.fling(); arrastaTempo = false; pegou = true; } // continua com o impulso do arrasto
        // Eases any press scale back on every release.
        aperto.set(0);
        // Returns whether any gesture state was consumed.
        return pegou;
    }

    @Override
    public boolean keyPressed(AppContext ctx, int key, int scan, int mods) {
        // In the list, only ESC is handled: it leaves selection mode first, then an open album,
        // and otherwise passes the key on.
        if (abertaId == null) {
            if (key != 256) return false; // 256 = ESC
            if (modoEscolha) { sairDaEscolha(); return true; }
            if (pastaAberta == null) return false;
            sairDaPasta();
            return true;
        }
        // With the sheet open, keys other than ESC are left unhandled here.
        if (folhaAberta && key != 256) return false;
        return switch (key) {
            case 262 -> { andarFoto(ctx, 1); yield true; }   // seta direita
            case 263 -> { andarFoto(ctx, -1); yield true; }  // seta esquerda
            case 261 -> { apagarAberta(ctx); yield true; }   // Delete
            case 256 -> { if (folhaAberta) fecharFolha(); else fecharFoto(); yield true; }
            default -> false;
        };
    }

    // =====================================================================
    // Ações
    // =====================================================================

    private void abrirFoto(UUID id) {
        // Restarts the opening animation and sets fitaAncora to −1 so the strip recentres on the
        // new photo.
        abertaId = id;
        fechando = false;
        aberturaAnim.start();
        desliza.snap(0);
        fitaAncora = -1;
    }

    private void fecharFoto() {
        // um fechamento já em curso não é reiniciado
        if (fechando) return;
        fechando = true;
        aberturaAnim.start();
        passeioLigado = false;
    }

    private void alternarCurtida() {
        if (abertaId == null) return;
        // Unlikes the open photo if liked, otherwise likes it.
        if (!curtidas.remove(abertaId)) curtidas.add(abertaId);
    }

    /** Anda N fotos, só se o destino existir. */
    private void andarFoto(AppContext ctx, int passo) {
        // Does nothing when the open photo is not in the filtered list or the step would go past
        // either end.
        java.util.List<GalleryPhoto> fotos = listar(ctx);
        int pos = posicaoDe(fotos, abertaId);
        if (pos < 0) return;
        int destino = pos + passo;
        if (destino < 0 || destino >= fotos.size()) return; // bateu na borda: a foto fica quieta
        abertaId = fotos.get(destino).id();
        // a foto nova entra deslocada de uma largura e desliza até o centro
        desliza.snap(desliza.get() + (float) passo * ctx.layout().screenW);
        desliza.set(0);
    }

    /**
     * Server delete plus local removal of the like.
     */
    private void apagar(AppContext ctx, UUID alvo) {
        DeviceClient.deletePhoto(ctx.ownerId(), alvo);
        curtidas.remove(alvo);
    }

    private void publicar(AppContext ctx) {
        if (abertaId == null) return;
        // Sends a share action carrying the open photo's id as text.
        DeviceClient.sendAction(ctx.ownerId(), "gallery.share.social", abertaId.toString());
    }

    /** Gira a foto entre as quatro pastas fixas. */
    private void girarPasta(AppContext ctx) {
        Optional<GalleryPhoto> opt = acharFoto(ctx, abertaId);
        if (opt.isEmpty()) return;
        GalleryPhoto foto = opt.get();
        // Moves to the next album in this fixed cycle: "Memes" goes to "Selfies", and "Selfies"
        // wraps to index 0, "Camera". An album outside the list gives atual −1, so floorMod(0, 4)
        // picks "Camera".
        String[] pastas = {"Camera", "Favorites", "Memes", "Selfies"};
        int atual = -1;
        for (int i = 0; i < pastas.length; i++) if (mesmaPasta(pastas[i], foto.album())) { atual = i; break; }
        String proxima = pastas[Math.floorMod(atual + 1, pastas.length)];
        // Title and caption are sent unchanged so only the album changes.
        DeviceClient.organizePhoto(ctx.ownerId(), foto.id(), foto.title(), proxima, foto.caption());
        avisar(ctx, "Moved to " + proxima);
    }

    private void apagarAberta(AppContext ctx) {
        if (abertaId == null) return;
        apagar(ctx, abertaId);
        // The viewer closes immediately, without the closing animation.
        abertaId = null;
        avisar(ctx, "Photo deleted");
    }

    private void salvarFolha(AppContext ctx) {
        if (abertaId != null) {
            // Sends all three field values; a missing field sends an empty string.
            DeviceClient.organizePhoto(ctx.ownerId(), abertaId,
                valorDe(campoTitulo), valorDe(campoPasta), valorDe(campoLegenda));
            avisar(ctx, "Changes saved");
        } else avisar(ctx, "Photo no longer exists");
        // The sheet closes whether or not the photo still exists.
        fecharFolha();
    }

    private static String valorDe(TextField c) { return c == null ? "" : c.getValue(); }

    /** Cria o campo e o registra como widget do app. */
    private TextField campo(AppContext ctx, int[] caixa, String hint, int maxLen, String valor) {
        // The field sits inside its box with 10 px horizontal padding, 8 px from the top and 12 px
        // tall.
        TextField c = new TextField(ctx.font(), caixa[0] + 10, caixa[1] + 8, caixa[2] - 20, 12,
            Component.literal(hint), ctx.theme());
        c.setMaxLength(maxLen);
        c.setValue(valor);
        c.transparentBg = true;
        // Registered with the screen so fecharFolha can later remove it.
        ctx.screen().porWidgetDeApp(c);
        return c;
    }

    private void abrirFolha(AppContext ctx) {
        Optional<GalleryPhoto> opt = acharFoto(ctx, abertaId);
        if (opt.isEmpty()) return;
        GalleryPhoto foto = opt.get();
        DeviceLayout L = ctx.layout();
        int y = L.screenY + 22;
        // Same sheet rectangle pintarFolha computes, so the fields land inside the painted panels.
        int[] s = caixaFolha(L.screenX, y, L.screenW, Math.max(40, L.navBarY - y));
        folhaAberta = true;
        folhaAnim.start();
        // fecharFolha nulls the fields, so each opening creates them afresh from the photo's
        // current title, caption and album.
        if (campoTitulo == null) {
            campoTitulo = campo(ctx, caixaCampoTitulo(s), "Title", 48, foto.title());
            // Focuses the title so typing works without a click.
            ctx.screen().setFocusedWidget(campoTitulo); // abre digitando sem precisar clicar
        }
        if (campoLegenda == null) campoLegenda = campo(ctx, caixaCampoLegenda(s), "Caption", 96, foto.caption());
        if (campoPasta == null) campoPasta = campo(ctx, caixaCampoPasta(s), "Album name", 32, foto.album());
    }

    // =====================================================================
    // Helpers de pintura
    // =====================================================================

    /** Título em negrito e escala, alinhado à esquerda em {@code left}. */
    private static void tituloGrande(AppContext ctx, String s, int left, int top, float escala, int cor) {
        Font bold = Fonts.bold();
        // Turns a left edge into the centre that textoEscaladoNoCentro expects: text 50 px wide at
        // scale 1.6 is centred at left + 40.
        textoEscaladoNoCentro(ctx.graphics(), bold, s, left + Math.round(bold.width(s) * escala / 2f), top, escala, cor);
    }


    /** Título centrado em {@code cx}. */
    private static void tituloCentrado(AppContext ctx, String s, int cx, int top, float escala, int cor) {
        textoEscaladoNoCentro(ctx.graphics(), Fonts.bold(), s, cx, top, escala, cor);
    }

    /** Encurta o texto para caber em {@code pxOrig} pixels depois de escalado. */
    private static String caber(Font f, String s, int pxOrig, float escala) {
        // Example: 160 screen pixels at scale 1.6 trims the text to 100 unscaled pixels.
        return fit(f, s, (int) (pxOrig / escala));
    }

    /** Clareia cada canal RGB em {@code n}, mantendo o alfa. */
    private static int clarear(int argb, int n) {
        // Example: 0xFF3366CC lightened by 26 becomes 0xFF4D80E6; each channel is clamped at 255.
        int out = argb & 0xFF000000;
        for (int s = 16; s >= 0; s -= 8) out |= Math.min(255, ((argb >>> s) & 0xFF) + n) << s;
        return out;
    }

    /** Retângulo preenchido com cantos arredondados, desenhado por faixas de um pixel. */
    private static void veu(GuiGraphics g, int x, int y, int w, int h, int raio, int cor) {
        if (w <= 0 || h <= 0) return;
        // Radius is clamped to half the smaller side, so a tall enough radius gives a pill.
        int r = Math.max(0, Math.min(raio, Math.min(w, h) / 2));
        g.fill(x, y + r, x + w, y + h - r, cor);
        for (int i = 0; i < r; i++) {
            // Each edge row is inset by how far the circle lies inside the corner: for r = 4 the
            // rows get insets 1, 1, 0, 0.
            int recuo = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            g.fill(x + recuo, y + i, x + w - recuo, y + i + 1, cor);
            g.fill(x + recuo, y + h - i - 1, x + w - recuo, y + h - i, cor);
        }
    }

    /** Pílula: raio de metade da altura. */
    private static void veuPilula(GuiGraphics g, int x, int y, int w, int h, int cor) {
        // Radius equal to half the height gives fully round ends.
        veu(g, x, y, w, h, h / 2, cor);
    }

    private static void bolha(GuiGraphics g, int cx, int cy, int r, int cor) {
        // A circle drawn as a square with radius r on every corner.
        veu(g, cx - r, cy - r, r * 2, r * 2, r, cor);
    }

    /** Seta em chevron espesso. */
    private static void seta(GuiGraphics g, int cx, int cy, boolean direita, int cor) {
        // Each of four steps draws a 2×2 block for the upper and lower arms, shifted one pixel
        // sideways per step.
        for (int i = 0; i < 4; i++) {
            int dx = direita ? i : -i;
            g.fill(cx + dx, cy - 4 + i, cx + dx + 2, cy - 2 + i, cor);
            g.fill(cx + dx, cy + 2 - i, cx + dx + 2, cy + 4 - i, cor);
        }
    }

    /** Triângulo para a direita centrado em (cx, cy) — o "play" tem de caber no círculo. */
    private static void triangulo(GuiGraphics g, int cx, int cy, int largura, int meia, int cor) {
        // Row width shrinks linearly with distance from the middle: largura 10, meia 6 gives 10 at
        // the centre, 5 at ±3, and nothing at ±6.
        for (int i = -meia; i <= meia; i++) {
            int comp = largura - Math.abs(i) * largura / Math.max(1, meia);
            if (comp > 0) g.fill(cx - largura / 2, cy + i, cx - largura / 2 + comp, cy + i + 1, cor);
        }
    }

    /** Coração a partir da máscara {@link #CORACAO}. */
    private static void coracao(GuiGraphics g, int x, int y, int cor) {
        // Each mask row is read as [start, end) pairs; an odd trailing value is ignored.
        for (int linha = 0; linha < CORACAO.length; linha++) {
            int[] trechos = CORACAO[linha];
            for (int i = 0; i + 1 < trechos.length; i += 2) {
                g.fill(x + trechos[i], y + linha, x + trechos[i + 1], y + linha + 1, cor);
            }
        }
    }

    /** Ícone de foto: montanhas + sol. */
    private static void iconeMorro(GuiGraphics g, int cx, int cy, int cor) {
        // Two stepped slopes form the mountains and a small rounded square forms the sun.
        for (int i = 0; i < 9; i++) g.fill(cx - 9 + i, cy + 4 - i, cx + 3 - i, cy + 5 - i, cor);
        for (int i = 0; i < 6; i++) g.fill(cx + 1 + i, cy + 4 - i, cx + 9 - i, cy + 5 - i, cor);
        roundedPanel(g, cx + 3, cy - 8, 5, 5, 2, cor, 0);
    }

    /**
     * Viewfinder bump above a rounded body, and a lens drawn in corDoFuro.
     */
    private static void iconeCamera(GuiGraphics g, int cx, int cy, int cor, int corDoFuro) {
        g.fill(cx - 3, cy - 7, cx + 3, cy - 4, cor);
        roundedPanel(g, cx - 8, cy - 5, 16, 11, 3, cor, 0);
        roundedPanel(g, cx - 3, cy - 2, 6, 6, 3, corDoFuro, 0);
    }

    private static void iconeEscolher(GuiGraphics g, int cx, int cy, int cor) {
        // A ring around a check mark built from two diagonal strokes.
        ring(g, cx, cy, 8, 2, cor);
        for (int i = 0; i < 3; i++) g.fill(cx - 4 + i, cy - 1 + i, cx - 2 + i, cy + 1 + i, cor);
        for (int i = 0; i < 4; i++) g.fill(cx - 1 + i, cy + 2 - i, cx + 1 + i, cy + 4 - i, cor);
    }

    /** Tique de dois braços curtos. */
    private static void iconeTique(GuiGraphics g, int cx, int cy, int cor) {
        // Short left arm of three steps and longer right arm of five.
        for (int i = 0; i < 3; i++) g.fill(cx - 5 + i, cy - 1 + i, cx - 3 + i, cy + 1 + i, cor);
        for (int i = 0; i < 5; i++) g.fill(cx - 2 + i, cy + 2 - i, cx + i, cy + 4 - i, cor);
    }

    /**
     * Paints the background colour over the four corners outside the radius, using the same inset
     * formula as veu; rows with no inset are skipped.
     */
    private static void arredondar(GuiGraphics g, int x, int y, int w, int h, int raio, int cor) {
        for (int i = 0; i < raio; i++) {
            int recuo = (int) Math.round(raio - Math.sqrt((double) raio * raio - (double) (raio - 1 - i) * (raio - 1 - i)));
            if (recuo <= 0) continue;
            g.fill(x, y + i, x + recuo, y + i + 1, cor);
            g.fill(x + w - recuo, y + i, x + w, y + i + 1, cor);
            g.fill(x, y + h - i - 1, x + recuo, y + h - i, cor);
            g.fill(x + w - recuo, y + h - i - 1, x + w, y + h - i, cor);
        }
    }

    private static Optional<GalleryPhoto> acharFoto(AppContext ctx, UUID id) {
        // Searches the whole gallery, not the filtered list, so a photo outside the current filter
        // is still found.
        if (id == null || ctx.snapshot().gallery() == null) return Optional.empty();
        return ctx.snapshot().gallery().photos().stream().filter(p -> id.equals(p.id())).findFirst();
    }

    /**
     * Linear search by id; −1 when absent or when id is null.
     */
    private static int posicaoDe(java.util.List<GalleryPhoto> fotos, UUID id) {
        int i = 0;
        for (GalleryPhoto f : fotos) { if (f.id().equals(id)) return i; i++; }
        return -1;
    }

    /** Dia atual do mundo em ticks de jogo, ou {@code Long.MIN_VALUE} sem mundo carregado. */
    private static long diaDoMundo() {
        try {
            net.minecraft.client.multiplayer.ClientLevel mundo =
                net.minecraft.client.Minecraft.getInstance().level;
            // Divides game time by 24000 ticks per day; any failure while reading the level yields
            // Long.MIN_VALUE.
            return mundo == null ? Long.MIN_VALUE : mundo.getGameTime() / 24000L;
        } catch (Throwable mundoAmarrado) {
            return Long.MIN_VALUE;
        }
    }

    /** Rótulo relativo ao dia atual do mundo ("Today", "Yesterday", "N days ago" ou "Day N"). */
    private static String rotuloDoDia(long dia, long hoje) {
        // Examples with hoje = 10: day 10 gives "Today", day 9 "Yesterday", day 7 "3 days ago",
        // and day 2 (8 days back) "Day 3". Days ahead of today also give "Today".
        if (hoje == Long.MIN_VALUE) return "Day " + (dia + 1);
        long atras = hoje - dia;
        if (atras <= 0) return "Today";
        if (atras == 1) return "Yesterday";
        return atras < 7 ? atras + " days ago" : "Day " + (dia + 1);
    }
}
