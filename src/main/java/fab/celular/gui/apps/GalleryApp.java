package fab.celular.gui.apps;

import fab.celular.data.DeviceView;
import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.gui.AppContext;
import fab.celular.gui.DeviceLayout;
import fab.celular.gui.DeviceTheme;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;
import fab.celular.gui.widgets.TextField;

import java.util.Optional;
import java.util.UUID;

/**
 * Galeria do celular: linha do tempo em mosaico agrupada pelo dia do mundo
 * (um dia de jogo = 24.000 ticks), faixa de álbuns, favoritos guardados só no
 * cliente (por dono), visualizador com deslize, passeio automático, fita de
 * miniaturas, cartão de ações e folha de detalhes.
 */
public final class GalleryApp extends AppScreen {

    public enum Tab {
        RECENT,
        ALBUMS,
        FAVORITES
    }

    /** Ícones das ações, na ordem de {@link Acao}. */
    private static final net.minecraft.class_2960[] ACAO_ICONES = {
        SocialIcons.SHARE,
        net.minecraft.class_2960.method_60655("celular", "textures/gui/galeria/album.png"),
        SocialIcons.Contatos.PENCIL,
        SocialIcons.Contatos.TRASH
    };

    private enum Acao {
        PUBLICAR("Post"),
        PASTA("Album"),
        EDITAR("Edit"),
        APAGAR("Delete");

        private final String rotulo;

        Acao(String rotulo) {
            this.rotulo = rotulo;
        }

        boolean perigosa() {
            return this == APAGAR;
        }
    }

    /** Uma célula do mosaico: foto, ou cabeçalho de dia (quando {@code foto} é nulo). */
    private record Peca(GalleryPhoto foto, String rotulo, int quantas, int x, int y, int lado) {}

    private record Plano(java.util.List<Peca> pecas, int altura) {}

    /** Foto aberta no visualizador (null = a lista à mostra). */
    private UUID abertaId = null;
    /** Pasta aberta, ou null = todas as fotos. */
    private String pastaAberta = null;
    /** Mostrando só os favoritos? */
    private boolean soCurtidas = false;
    /** Fotos curtidas do dono atual (vem de {@link #CURTIDAS_POR_DONO}). */
    private java.util.LinkedHashSet<UUID> curtidas = new java.util.LinkedHashSet<>();
    /** Favoritos por dono ({@code ownerId}), guardados só no cliente. */
    private static final java.util.Map<UUID, java.util.LinkedHashSet<UUID>> CURTIDAS_POR_DONO =
            new java.util.HashMap<>();
    /** Esquece os favoritos de todos os donos (não apaga as fotos). */
    public static void esquecerCurtidas() {
        // The map is static, so clearing it affects every open gallery. The next render of each
        // one starts an empty set.
        CURTIDAS_POR_DONO.clear();
    }

    /** Modo de escolher várias fotos de uma vez. */
    private boolean modoEscolha = false;

    private final java.util.LinkedHashSet<UUID> escolhidas = new java.util.LinkedHashSet<>();
    /** Passeio automático pelas fotos. */
    private boolean passeioLigado = false;

    private long passeioUltimoMs = 0;
    private static final long PASSEIO_MS = 2800;
    /** Campos da folha de detalhes. */
    private TextField campoTitulo = null, campoPasta = null, campoLegenda = null;

    private boolean folhaAberta = false;
    /** Rolagens: a linha do tempo, a tira de pastas e a de miniaturas. */
    private final Motion.Scroll linhaTempo = new Motion.Scroll();

    private final Motion.Scroll trilho = new Motion.Scroll();
    private final Motion.Scroll fita = new Motion.Scroll();
    /** Posição para a qual a fita foi centralizada por último (-1: nenhuma ainda). */
    private int fitaAncora = -1;
    /** Abertura e fechamento do visualizador. */
    private final Motion.Timer aberturaAnim = new Motion.Timer();
    private boolean fechando;
    /** Deslocamento horizontal da foto durante o deslize. */
    private final Motion.Value desliza = new Motion.Value(0f, 280, Motion.OUT_CUBIC);

    private boolean deslizando;
    /** Lado tocado sem arrastar no visualizador (-1 esquerda, 1 direita, 0 nenhum). */
    private int toqueLateral;
    /** 0→1: a faixa de ações assenta. */
    private final Motion.Timer barraAnim = new Motion.Timer();
    /** Pop da marca de seleção. */
    private final Motion.Timer marcaAnim = new Motion.Timer();

    private UUID marcaId;
    /** Salto do coração do topo. */
    private final Motion.Timer coracaoAnim = new Motion.Timer();
    /** Encolhimento da foto ou pasta pressionada. */
    private final Motion.Value aperto = new Motion.Value(0f, 130, Motion.OUT_CUBIC);
    /** Entrada da folha de detalhes. */
    private final Motion.Timer folhaAnim = new Motion.Timer();
    /** Qual foto está apertada agora. */
    private UUID apertadaFoto;
    /** Foto a abrir (ou, no modo seleção, a marcar) quando o toque for solto. */
    private UUID soltarFoto;
    /** Qual pasta está apertada agora. */
    private String apertadaPasta;

    /** Pasta a abrir quando o toque for solto. */
    private String soltarPasta;
    private boolean arrastaTempo, arrastaTrilho, arrastaFita;
    private int arrastoX = 0;

    private double arrastoY;

    // --- medidas ---
    private static final int MARGEM = 12;

    /** Vão entre as células do mosaico. */
    private static final int VAO = 4;

    /** Posição da linha do tempo à esquerda do mosaico. */
    private static final int TRILHA_DX = 16;

    private static final int MOSAICO_DX = TRILHA_DX + 12;

    /** Faixa do dia, antes das fotos dele. */
    private static final int CABECA_H = 20;

    /** Folga entre dois dias. */
    private static final int VAO_SECAO = MARGEM;

    /** Faixa de pastas. */
    private static final int TRILHO_ROTULO_Y = 54;

    private static final int TRILHO_CARTAO_Y = 68;

    private static final int TRILHO_CARTAO_W = 104;

    private static final int TRILHO_CARTAO_H = 64;
    private static final int TRILHO_VAO = 8;

    /** Início da linha do tempo, com e sem a faixa de álbuns acima. */
    private static final int TEMPO_TOPO_COM_TRILHO = 144;

    private static final int TEMPO_TOPO_SOZINHO = 58;

    /** Altura do topo do visualizador. */
    private static final int VISOR_TOPO_H = 44;

    private static final int FITA_H = 56;

    private static final int FITA_LADO = 44;
    private static final int FITA_VAO = 6;

    /** Cartão flutuante do visualizador (título, meta e ações). */
    private static final int CARTAO_H = 86;

    private static final int BARRA_H = 44;

    /** Folha de detalhes da foto. */
    private static final int FOLHA_H = 264;

    // Coração em pixel art: por fileira, pares [início, fim) em x.
    private static final int[][] CORACAO = {
        {1, 4, 5, 8},
        {0, 9},
        {0, 9},
        {0, 9},
        {1, 8},
        {2, 7},
        {3, 6},
        {4, 5}
    };

    public GalleryApp() {
        super("Gallery", 4);
    }

    private static int fundo(DeviceTheme t) {
        return t.dark ? 0xFF0F1218 : 0xFFF5F7FA;
    }

    private static int carta(DeviceTheme t) {
        return t.dark ? 0xFF1A1F2A : 0xFFFFFFFF;
    }

    private static int cartaAlta(DeviceTheme t) {
        return t.dark ? 0xFF242A38 : 0xFFEDF0F5;
    }

    private static int discreto(DeviceTheme t) {
        return t.dark ? 0xFFA3ACBC : 0xFF5B6472;
    }

    /** Toast na tela. */
    private static void avisar(AppContext ctx, String recado) {
        ctx.screen().toast(recado);
    }

    /** Desliga o recorte (scissor). */
    private static void soltarRecorte(AppContext ctx) {
        semRecorte(ctx);
    }

    /** Número seguido do sufixo no singular ou no plural. */
    private static String contar(int n, String um, String muitos) {
        return n + (n == 1 ? um : muitos);
    }

    @Override
    public void onClose() {
        fecharFolha();
        abertaId = null;
        pastaAberta = null;
        soCurtidas = false;
        linhaTempo.snap(0);
        trilho.snap(0);
        fita.snap(0);
        fitaAncora = -1;
        modoEscolha = false;
        escolhidas.clear();
        fechando = false;
        apertadaFoto = null;
        apertadaPasta = null;
        desliza.snap(0);
        zerarArrasto();
    }

    /** Solta todas as travas de arrasto e os toques pendentes. */
    private void zerarArrasto() {
        arrastoX = 0;
        arrastoY = 0;
        arrastaTempo = arrastaTrilho = arrastaFita = deslizando = false;
        soltarFoto = null;
        soltarPasta = null;
        toqueLateral = 0;
    }

    private void fecharFolha() {
        // Each field that exists is taken off the screen before the references are cleared, so no
        // orphan widget keeps input focus.
        for (TextField c : new TextField[] {campoTitulo, campoPasta, campoLegenda}) {
            if (c != null) {
                tirarCampo(c);
            }
        }
        campoTitulo = campoPasta = campoLegenda = null;
        folhaAberta = false;
    }

    private static void tirarCampo(net.minecraft.class_4068 campo) {
        try {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            // The widget is only removed when the current screen is a CelularScreen. Any failure
            // there is swallowed, so closing the sheet never throws.
            if (mc.field_1755 instanceof fab.celular.gui.CelularScreen tela) {
                tela.removeAppWidget(campo);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void render(AppContext ctx, int mx, int my, float partialTick) {
        DeviceView v = ctx.snapshot();
        if (v == null || v.gallery() == null) return;

        // Os favoritos pertencem ao dono do aparelho mostrado.
        curtidas = CURTIDAS_POR_DONO.computeIfAbsent(ctx.ownerId(), k -> new java.util.LinkedHashSet<>());

        DeviceLayout l = ctx.layout();
        int x = l.screenX;
        int y = l.screenY + 22;
        int w = l.screenW;
        // O fundo termina acima da barra de navegação.
        int h = Math.max(40, l.navBarY - y);

        ctx.graphics().method_25294(x, y, x + w, y + h, fundo(ctx.theme()));

        // Terminado o encolhimento, esquece o que estava apertado.
        if (aperto.target() == 0f && !aperto.animating()) {
            apertadaFoto = null;
            apertadaPasta = null;
        }
        if (abertaId != null) {
            if (!fechando) passoDoPasseio(ctx);
            pintarVisualizador(ctx, x, y, w, h, mx, my);
            // A folha de detalhes sobe por cima do visualizador.
            if (folhaAberta) pintarFolha(ctx, x, y, w, h, mx, my);
            return;
        }
        passeioLigado = false;

        pintarTopo(ctx, x, y, w, mx, my);
        // A faixa de álbuns fica acima da linha do tempo.
        if (temTrilho(ctx)) pintarTrilho(ctx, x, y, w, mx, my);
        pintarLinhaDoTempo(ctx, x, y, w, h, mx, my);
        if (modoEscolha) pintarBarraEscolha(ctx, x, y, w, h, mx, my);
    }

    private static boolean sobreBotao(int mx, int my, int[] b) {
        // Área de toque mínima de 34×36.
        int ex = Math.max(0, (34 - b[2]) / 2), ey = Math.max(0, (36 - b[3]) / 2);
        return inside(mx, my, b[0] - ex, b[1] - ey, b[2] + 2 * ex, b[3] + 2 * ey);
    }

    private static int[] caixaCamera(int x, int y, int w) {
        return new int[] {x + w - 38 - 6, y + 10, 28, 28};
    }

    /** Botão do topo que entra e sai do modo seleção. */
    private static int[] caixaEscolher(int x, int y, int w) {
        return new int[] {x + w - 38 - 6 - 34, y + 10, 28, 28};
    }

    /** Coração do topo: filtra só os favoritos. */
    private static int[] caixaCoracao(int x, int y, int w) {
        return new int[] {x + w - 38 - 6 - 68, y + 10, 28, 28};
    }

    private String legendaDoTopo(AppContext ctx) {
        DeviceView v = ctx.snapshot();
        int total = v.gallery().total();
        if (modoEscolha) {
            return escolhidas.isEmpty() ? "Tap photos to select" : contar(escolhidas.size(), " selected", " selected");
        }
        int visiveis = listar(ctx).size();
        if (pastaAberta != null) return contar(visiveis, " photo", " photos");
        if (soCurtidas) return contar(visiveis, " favorite", " favorites") + " of " + total;
        int nCurtidas = curtidas.size();

        return contar(total, " memory saved", " memories saved") + (nCurtidas > 0 ? " · " + nCurtidas + " ♥" : "");
    }

    private void pintarTopo(AppContext ctx, int x, int y, int w, int mx, int my) {
        net.minecraft.class_332 g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        int destaque = corDeDestaque(t);
        // Dentro de uma pasta: seta de voltar e o nome da pasta como título.
        boolean dentroDaPasta = pastaAberta != null;
        int tituloX = x + MARGEM + 4;
        if (dentroDaPasta) {
            int[] volta = caixaVoltar(x, y);
            bolha(g, volta[0] + 14, volta[1] + 14, 14, withAlpha(t.onSurface, 0x16));
            seta(g, volta[0] + 15, volta[1] + 14, false, t.onSurface);
            tituloX = x + 44;
        }
        // Título grande numa linha, cortado antes da coluna de botões.
        String titulo = dentroDaPasta ? nomeDaPasta(pastaAberta) : "Gallery";
        int gutter = w - (tituloX - x) - 116;
        tituloGrande(
                ctx,
                caber(Fonts.bold(), titulo, gutter, 1.6f),
                tituloX,
                y + 9,
                1.6f,
                t.onSurface);
        draw(ctx, fit(ctx, legendaDoTopo(ctx), gutter), tituloX, y + 32, modoEscolha ? destaque : discreto(t));

        int pastilha = t.dark ? withAlpha(t.onSurface, 0x16) : 0xFFE4E9F1;
        int aceso = t.dark ? withAlpha(t.onSurface, 0x2E) : 0xFFD8DFEA;
        int[] cora = caixaCoracao(x, y, w);
        // O coração salta ao alternar o filtro de favoritos.
        g.method_51448().method_22903();
        if (coracaoAnim.running(280)) {
            Motion.scaleAround(g, cora[0] + 14, cora[1] + 14, 1f + 0.22f * (1f - coracaoAnim.t(240, Motion.OUT_BACK)));
        }
        bolha(g, cora[0] + 14, cora[1] + 14, 14, soCurtidas ? 0xFFFF5A5F : (sobreBotao(mx, my, cora) ? aceso : pastilha));
        coracao(g, cora[0] + 10, cora[1] + 10, soCurtidas ? 0xFFFFFFFF : t.onSurface);
        g.method_51448().method_22909();
        int[] escolher = caixaEscolher(x, y, w);
        bolha(
                g,
                escolher[0] + 14,
                escolher[1] + 14,
                14,
                modoEscolha ? destaque : (sobreBotao(mx, my, escolher) ? aceso : pastilha));
        iconeEscolher(g, escolher[0] + 14, escolher[1] + 14, modoEscolha ? v2OnAccent(destaque) : t.onSurface);
        int[] cam = caixaCamera(x, y, w);
        bolha(g, cam[0] + 14, cam[1] + 14, 14, sobreBotao(mx, my, cam) ? aceso : pastilha);
        iconeCamera(g, cam[0] + 14, cam[1] + 14, t.onSurface, t.dark ? carta(t) : 0xFFE4E9F1);
    }

    /** A faixa de álbuns só aparece na linha do tempo completa, fora da seleção, com fotos. */
    private boolean temTrilho(AppContext ctx) {
        return pastaAberta == null && !soCurtidas && !modoEscolha && !ctx.snapshot().gallery().photos().isEmpty();
    }

    /** Fotos agrupadas pelo álbum (sem álbum = "Camera"). */
    private static java.util.Map<String, java.util.List<fab.celular.data.gallery.GalleryPhoto>> agruparPorPasta(
            AppContext ctx) {
        return ctx.snapshot().gallery().photos().stream()
                .collect(java.util.stream.Collectors.groupingBy(
                        f -> f.album().isBlank() ? "Camera" : f.album()));
    }

    /** Nome de exibição de uma pasta: as variantes em português viram os nomes em inglês. */
    private static String nomeDaPasta(String bruto) {
        // Both spellings fold into one display name. Raw keys still differ, so they can appear as
        // two cards with the same label.
        if ("Camera".equalsIgnoreCase(bruto) || "Câmera".equalsIgnoreCase(bruto)) return "Camera";
        if ("Favoritas".equalsIgnoreCase(bruto)) return "Favorites";
        return bruto;
    }

    /** Compara pastas pelo nome de exibição, sem diferenciar caixa (ver {@link #nomeDaPasta}). */
    private static boolean mesmaPasta(String a, String b) {
        // A null name is treated as empty, so a missing album never throws and only matches
        // another empty name.
        return nomeDaPasta(a == null ? "" : a).equalsIgnoreCase(nomeDaPasta(b == null ? "" : b));
    }

    private static java.util.List<String> nomesDasPastas(AppContext ctx) {
        return agruparPorPasta(ctx).keySet().stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /** Borda esquerda do cartão {@code i}. */
    private static int trilhoCartaoX(int x, int i, int desvio) {
        return x + MARGEM + i * (TRILHO_CARTAO_W + TRILHO_VAO) - desvio;
    }

    /** A faixa de álbuns: um cartão por pasta, com a foto mais recente como capa. */
    private void pintarTrilho(AppContext ctx, int x, int y, int w, int mx, int my) {
        net.minecraft.class_332 g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        fab.celular.gui.ImageCache imgs = ctx.screen().cacheDeTextura();
        var porPasta = agruparPorPasta(ctx);
        java.util.List<String> nomes = nomesDasPastas(ctx);
        if (nomes.isEmpty()) return;

        drawScaled(g, Fonts.bold(), "ALBUMS", x + MARGEM, y + TRILHO_ROTULO_Y, 0.85f, discreto(t));
        drawScaledRight(
                g,
                ctx.font(),
                contar(nomes.size(), " album", " albums"),
                x + w - MARGEM,
                y + TRILHO_ROTULO_Y,
                0.85f,
                withAlpha(discreto(t), 0x96));

        int corrida = nomes.size() * (TRILHO_CARTAO_W + TRILHO_VAO) - TRILHO_VAO;
        // The strip can scroll by however much the cards overflow the margins. For example, 3
        // albums give a run of 3·112 − 8 = 328, and at w = 300 that allows 52 px of scrolling. A
        // narrower run gives 0.
        trilho.setMax(Math.max(0, corrida - (w - 2 * MARGEM)));
        int desvio = trilho.getInt();
        int cy = y + TRILHO_CARTAO_Y;
        scissorLogical(ctx, x, cy - 4, x + w, cy + TRILHO_CARTAO_H + 4);
        for (int i = 0; i < nomes.size(); i++) {
            int cx = trilhoCartaoX(x, i, desvio);
            if (cx > x + w || cx + TRILHO_CARTAO_W < x) continue; // fora da janela
            String nome = nomes.get(i);
            var daPasta = porPasta.get(nome);
            // Every group key from agruparPorPasta has at least one photo, so orElseThrow cannot
            // fire here.
            var capa = daPasta.stream()
                    .max(java.util.Comparator.comparingLong(fab.celular.data.gallery.GalleryPhoto::gameTime))
                    .orElseThrow();

            g.method_51448().method_22903();
            if (nome.equals(apertadaPasta)) {
                // O cartão pressionado encolhe um pouco.
                Motion.scaleAround(g, cx + TRILHO_CARTAO_W / 2f, cy + TRILHO_CARTAO_H / 2f, 1f - 0.04f * aperto.get());
            }
            roundedPanel(g, cx, cy, TRILHO_CARTAO_W, TRILHO_CARTAO_H, 14, cartaAlta(t), 0);
            net.minecraft.class_2960 arte = imgs.getOrCreate(capa.id(), capa.pixels());
            if (arte != null && fab.celular.gui.ImageCache.isPixelsString(capa.pixels())) {
                // Only a 104×64 band of the 104×104 cover is drawn, starting 20 px from the top.
                g.method_25293(arte, cx, cy, TRILHO_CARTAO_W, TRILHO_CARTAO_H, 0, 20, TRILHO_CARTAO_W, 64, 104, 104);
            } else {
                iconeMorro(g, cx + TRILHO_CARTAO_W / 2, cy + TRILHO_CARTAO_H / 2 - 4, withAlpha(discreto(t), 0x6E));
            }
            // Vinheta inferior, para o nome ficar legível sobre a foto.
            g.method_25296(cx, cy + TRILHO_CARTAO_H - 30, cx + TRILHO_CARTAO_W, cy + TRILHO_CARTAO_H, 0x00000000, 0xD9000000);
            arredondar(g, cx, cy, TRILHO_CARTAO_W, TRILHO_CARTAO_H, 14, fundo(t));
            if (inside(mx, my, cx, cy, TRILHO_CARTAO_W, TRILHO_CARTAO_H))
                veu(g, cx, cy, TRILHO_CARTAO_W, TRILHO_CARTAO_H, 14, 0x22FFFFFF);

            draw(
                g,
                Fonts.bold(),
                fit(Fonts.bold(), nomeDaPasta(nome), TRILHO_CARTAO_W - 16),
                cx + 8,
                cy + TRILHO_CARTAO_H - 24,
                0xFFFFFFFF);
            drawScaled(
                    g,
                    ctx.font(),
                    contar(daPasta.size(), " photo", " photos"),
                    cx + 8,
                    cy + TRILHO_CARTAO_H - 13,
                    0.85f,
                    0xFFCBD2DE);
            g.method_51448().method_22909();
        }
        soltarRecorte(ctx);
    }

    /** Fotos à mostra, na ordem (favoritos/pasta filtram; mais recentes primeiro). */
    private java.util.List<fab.celular.data.gallery.GalleryPhoto> listar(AppContext ctx) {
        java.util.stream.Stream<fab.celular.data.gallery.GalleryPhoto> fs =
                ctx.snapshot().gallery().photos().stream();
        if (soCurtidas) fs = fs.filter(f -> curtidas.contains(f.id()));
        else if (pastaAberta != null)
            fs = fs.filter(f -> pastaAberta.equals(f.album().isBlank() ? "Camera" : f.album()));
        return fs.sorted(java.util.Comparator.comparingLong(
                        fab.celular.data.gallery.GalleryPhoto::gameTime)
                .reversed())
                .toList();
    }

    /**
     * Monta o mosaico: uma cabeça por dia de jogo, a primeira foto do dia grande (ou
     * duas meias, se o dia só tem duas) e o resto em linhas de três. Devolve as peças
     * já posicionadas e a altura total.
     */
    private static Plano montarMosaico(java.util.List<fab.celular.data.gallery.GalleryPhoto> fotos, int x, int w, int topo) {
        java.util.List<Peca> pecas = new java.util.ArrayList<>();
        int esq = x + MOSAICO_DX, util = w - MOSAICO_DX - MARGEM;
        // Three small cells plus two gaps fill the usable width, and a large cell covers two small
        // ones plus the gap between them. For example, w = 300 gives util = 300 − 28 − 12 = 260,
        // unid = (260 − 8) / 3 = 84 and grande = 172.
        int unid = (util - 2 * VAO) / 3, grande = 2 * unid + VAO;
        long hoje = diaDoMundo();
        int cy = topo;
        int i = 0;
        while (i < fotos.size()) {
            // Photos are grouped by game day, one day being 24000 ticks. For example, gameTime
            // 50000 falls in day 2, and so do 48000 through 71999. The inner loop assumes the list
            // is sorted newest first, as listar returns it, so each day's photos sit next to each
            // other.
            long dia = fotos.get(i).gameTime() / 24000L;
            int inicio = i;
            while (i < fotos.size() && fotos.get(i).gameTime() / 24000L == dia) i++;
            int quantas = i - inicio;
            pecas.add(new Peca(null, rotuloDoDia(dia, hoje), quantas, x + MARGEM, cy, 0));
            cy += CABECA_H;
            int k = inicio;
            if (quantas >= 3) {
                // Uma grande e duas pequenas empilhadas ao lado.
                pecas.add(new Peca(fotos.get(k++), null, 0, esq, cy, grande));
                pecas.add(new Peca(fotos.get(k++), null, 0, esq + grande + VAO, cy, unid));
                pecas.add(new Peca(fotos.get(k++), null, 0, esq + grande + VAO, cy + unid + VAO, unid));
                cy += grande + VAO;
            } else if (quantas == 2) {
                int meio = (util - VAO) / 2;
                pecas.add(new Peca(fotos.get(k++), null, 0, esq, cy, meio));
                pecas.add(new Peca(fotos.get(k++), null, 0, esq + meio + VAO, cy, meio));
                cy += meio + VAO;
            } else {
                pecas.add(new Peca(fotos.get(k++), null, 0, esq, cy, grande));
                cy += grande + VAO;
            }
            // O resto do dia em linhas de três.
            int coluna = 0;
            while (k < i) {
                pecas.add(new Peca(fotos.get(k++), null, 0, esq + coluna * (unid + VAO), cy, unid));
                if (++coluna == 3) {
                    coluna = 0;
                    cy += unid + VAO;
                }
            }
            if (coluna != 0) cy += unid + VAO;
            cy += VAO_SECAO;
        }
        // The returned height is measured from the top of the timeline and includes the VAO_SECAO
        // after the last day. render and the tap handling both depend on the pieces being in the
        // same positions.
        return new Plano(pecas, cy - topo);
    }

    /** Topo da linha do tempo: abaixo da faixa de álbuns, ou logo abaixo do cabeçalho. */
    private int tempoTopo(AppContext ctx, int y) {
        return y + (temTrilho(ctx) ? TEMPO_TOPO_COM_TRILHO : TEMPO_TOPO_SOZINHO);
    }

    /** A linha do tempo: uma faixa por dia de jogo com o mosaico das fotos dele, rolando em y. */
    private void pintarLinhaDoTempo(AppContext ctx, int x, int y, int w, int h, int mx, int my) {
        net.minecraft.class_332 g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        int destaque = corDeDestaque(t);
        fab.celular.gui.ImageCache imgs = ctx.screen().cacheDeTextura();
        int cima = tempoTopo(ctx, y);
        // Na seleção a grade para acima da barra de ações.
        int baixo = y + h - (modoEscolha ? (BARRA_H + 8) : 0);

        java.util.List<fab.celular.data.gallery.GalleryPhoto> fotos = listar(ctx);
        if (fotos.isEmpty()) {
            pintarVazio(ctx, x, y, w, h);
            return;
        }
        Plano plano = montarMosaico(fotos, x, w, cima);
        scissorLogical(ctx, x, cima, x + w, baixo);
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, -linhaTempo.getInt(), 0);
        // The vertical rail runs from the first day header to the last, with VAO_SECAO trimmed
        // from each end.
        g.method_25294(x + MOSAICO_DX - 12, cima + VAO_SECAO, x + MOSAICO_DX - 12 + 1, cima + plano.altura() - VAO_SECAO, withAlpha(discreto(t), 0x46));

        int rolagem = linhaTempo.getInt();
        for (Peca peca : plano.pecas()) {
            if (peca.foto() != null) {
                // Só pinta as células visíveis.
                if (peca.y() + peca.lado() < cima + rolagem
                        || peca.y() > baixo + rolagem) continue;
                // Only cells that overlap the visible window are drawn.
                pintarCelula(ctx, imgs, peca, mx, my, destaque);
            } else {
                // Cabeça de dia: bolinha na linha, rótulo e quantidade.
                fillCircle(g, x + MOSAICO_DX - 12, peca.y() + CABECA_H / 2 - 3, 3, destaque);
                ring(g, x + MOSAICO_DX - 12, peca.y() + CABECA_H / 2 - 3, 5, 1, withAlpha(destaque, 0x5A));
                draw(g, Fonts.bold(), peca.rotulo(), x + MOSAICO_DX, peca.y() + 3, t.onSurface);
                drawScaledRight(
                        g,
                        ctx.font(),
                        contar(peca.quantas(), " photo", " photos"),
                        x + w - MARGEM,
                        peca.y() + 4,
                        0.85f,
                        withAlpha(discreto(t), 0xAA));
            }
        }
        g.method_51448().method_22909();
        soltarRecorte(ctx);
        // A rolagem vai até a altura exata do conteúdo.
        linhaTempo.setMax(Math.max(0, (plano.altura()) - (baixo - cima)));
    }

    /** Uma célula do mosaico: a foto, com coração e marca de seleção. */
    private void pintarCelula(
            AppContext ctx,
            fab.celular.gui.ImageCache imgs,
            Peca peca,
            int mx,
            int my,
            int destaque) {
        net.minecraft.class_332 g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        fab.celular.data.gallery.GalleryPhoto foto = peca.foto();
        int gx = peca.x(), gy = peca.y(), lado = peca.lado();

        g.method_51448().method_22903();
        // A célula pressionada encolhe em torno do próprio centro.
        if (foto.id().equals(apertadaFoto)) {
            Motion.scaleAround(g, gx + lado / 2f, gy + lado / 2f, 1f - 0.04f * aperto.get());
        }
        net.minecraft.class_2960 arte = imgs.getOrCreate(foto.id(), foto.pixels());
        if (arte != null && fab.celular.gui.ImageCache.isPixelsString(foto.pixels())) {
            g.method_25290(arte, gx, gy, 0, 0, lado, lado, lado, lado);
        } else {
            g.method_25294(gx, gy, gx + lado, gy + lado, cartaAlta(t));
            iconeMorro(g, gx + lado / 2, gy + lado / 2, withAlpha(discreto(t), 0x5A));
        }
        // Cantos arredondados, maiores nas células grandes.
        int raio = lado >= 120 ? 16 : 10;
        arredondar(g, gx, gy, lado, lado, raio, fundo(t));

        // Hover leve por cima.
        if (!modoEscolha && inside(mx, my, gx, gy, lado, lado)) {
            g.method_25294(gx, gy, gx + lado, gy + lado, 0x1AFFFFFF);
            arredondar(g, gx, gy, lado, lado, raio, fundo(t));
        }
        // Coração no canto de baixo, se a foto é favorita.
        if (curtidas.contains(foto.id())) {
            g.method_25296(gx, gy + lado - 22, gx + lado, gy + lado, 0x00000000, 0x99000000);
            arredondar(g, gx, gy, lado, lado, raio, fundo(t));
            coracao(g, gx + 7, gy + lado - 15, 0xFFFF5A5F);
        }
        // Seleção: marca no canto de cima-direita + véu quando marcada.
        if (modoEscolha) {
            boolean marcada = escolhidas.contains(foto.id());
            if (marcada) {
                g.method_25294(gx, gy, gx + lado, gy + lado, withAlpha(destaque, 0x46));
                arredondar(g, gx, gy, lado, lado, raio, fundo(t));
            }
            int ccx = gx + lado - 13, ccy = gy + 13;
            // A marca recém-tocada nasce maior e encolhe ao tamanho.
            g.method_51448().method_22903();
            if (foto.id().equals(marcaId) && marcaAnim.running(300)) {
                Motion.scaleAround(g, ccx, ccy, 1f + 0.40f * (1f - marcaAnim.t(260, Motion.OUT_BACK)));
            }
            bolha(g, ccx, ccy, 9, marcada ? destaque : 0x77000000);
            if (marcada) {
                iconeTique(g, ccx, ccy, v2OnAccent(destaque));
            } else {
                ring(g, ccx, ccy, 8, 2, 0xCCFFFFFF);
            }
            g.method_51448().method_22909();
        }
        g.method_51448().method_22909();
    }

    /** Barra de ações da seleção, flutuando no rodapé. */
    private static int[] caixaBarra(int x, int y, int w, int h) {
        int bx = x + MARGEM, bw = w - 2 * MARGEM;
        return new int[] {bx, y + h - BARRA_H - 8, bw, BARRA_H};
    }

    private void pintarBarraEscolha(AppContext ctx, int x, int y, int w, int h, int mx, int my) {
        net.minecraft.class_332 g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        int[] barra = caixaBarra(x, y, w, h);
        // A barra sobe de baixo ao entrar.
        float ent = barraAnim.t(300, Motion.OUT_BACK);
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, (1f - ent) * 60f, 0);
        veuPilula(g, barra[0], barra[1], barra[2], barra[3], t.dark ? 0xF2242A38 : 0xF2FFFFFF);
        String[] rotulos = {"Favorite", "Delete", "Cancel"};
        // Integer division can leave up to two pixels unused at the right end of the bar.
        int fatia = barra[2] / rotulos.length;
        boolean vazia = escolhidas.isEmpty();
        for (int i = 0; i < rotulos.length; i++) {
            int bx = barra[0] + i * fatia;
            int tinta = i == 1 ? 0xFFFF5A5F : (i == 0 ? corDeDestaque(t) : discreto(t));
            // Favorite and Delete look disabled when nothing is selected, and Cancel always looks
            // active.
            boolean apagado = vazia && i < 2;
            if (!apagado && inside(mx, my, bx, barra[1], fatia, barra[3])) {
                veuPilula(g, bx + 4, barra[1] + 6, fatia - 8, barra[3] - 12, withAlpha(tinta, 0x22));
            }
            drawCentered(
                    g,
                    Fonts.bold(),
                    rotulos[i],
                    bx,
                    barra[1] + (barra[3] - 9) / 2,
                    fatia,
                    apagado ? withAlpha(tinta, 0x5A) : tinta);
            // Divisória fina entre as ações.
            if (i < rotulos.length - 1) {
                // The divider sits at the right edge of each slice, after an odd width has been
                // rounded down twice.
                int risco = bx + fatia / 2 + fatia / 2;
                g.method_25294(
                        risco - 1,
                        barra[1] + 10,
                        risco,
                        barra[1] + barra[3] - 10,
                        withAlpha(discreto(t), 0x3C));
            }
        }
        g.method_51448().method_22909();
    }

    /** Y do topo do bloco de estado vazio, proporcional à altura. */
    private static int ancoraVazio(int y, int h) {
        return y + Math.max(70, h * 26 / 100);
    }

    /** Botão "Open Camera" do estado vazio. */
    private static int[] caixaBotaoVazio(int x, int y, int w, int h) {
        int bw = 150;
        return new int[] {x + (w - bw) / 2, ancoraVazio(y, h) + 106, bw, 36};
    }

    private void pintarVazio(AppContext ctx, int x, int y, int w, int h) {
        net.minecraft.class_332 g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        int destaque = corDeDestaque(t);
        int cy = ancoraVazio(y, h);
        fillCircle(g, x + w / 2, cy + 24, 34, withAlpha(destaque, 0x22));
        fab.celular.gui.AppIcons.blit(g, "Gallery", x + (w - 48) / 2, cy, 48);
        String titulo = soCurtidas ? "No favorites" : (pastaAberta != null ? "Empty album" : "Your gallery is empty");
        String dica =
                soCurtidas ? "Open a photo and tap the heart" : "Photos you take show up here";
        tituloCentrado(ctx, titulo, x + w / 2, cy + 62, 1.2f, t.onSurface);
        drawCentered(ctx, dica, x, cy + 82, w, discreto(t));
        // Atalho para a câmera.
        int[] botao = caixaBotaoVazio(x, y, w, h);
        pill(g, botao[0], botao[1], botao[2], botao[3], destaque);
        iconeCamera(g, botao[0] + 26, botao[1] + botao[3] / 2, v2OnAccent(destaque), destaque);
        drawCentered(
                g,
                Fonts.bold(),
                "Open Camera",
                botao[0] + 16,
                botao[1] + (botao[3] - 9) / 2,
                botao[2] - 16,
                v2OnAccent(destaque));
    }

    private void passoDoPasseio(AppContext ctx) {
        if (!passeioLigado) return;
        long agora = System.currentTimeMillis();
        // A timestamp of 0 means the slideshow has not ticked yet. The first tick only records the
        // time.
        boolean estreia = (passeioUltimoMs == 0);
        if (!estreia && agora - passeioUltimoMs < PASSEIO_MS) return;
        passeioUltimoMs = agora;
        // A primeira batida só marca o tempo, sem pular de foto.
        if (!estreia) andarFoto(ctx, 1);
    }

    private static int[] caixaVoltar(int x, int y) {
        return new int[] {x + 10, y + 8, 28, 28};
    }

    private static int[] caixaPasseio(int x, int y, int w) {
        return new int[] {x + w - 42 - 36, y + 8, 28, 28};
    }

    /** Coração de curtir, à direita do topo do visualizador. */
    private static int[] caixaCurtir(int x, int y, int w) {
        return new int[] {x + w - 42, y + 8, 28, 28};
    }

    /** Altura disponível para a foto, descontados o topo, a fita e o cartão. */
    private static int alturaDaFoto(int h) {
        // This is the height left for the photo after the top bar, the strip, the card and two 6
        // px gaps. The caller keeps the square side between 64 and w − 24.
        return h - BARRA_H - FITA_H - CARTAO_H - 6 - 6;
    }

    private static int fitaY(int y, int h) {
        return y + h - CARTAO_H - 10 - FITA_H;
    }

    /** Cartão flutuante: recuo (8,6), largura w−16, altura CARTAO_H, 6 acima da base. */
    private static int[] caixaCartao(int x, int y, int w, int h) {
        return new int[] {x + 8, y + h - CARTAO_H - 6, w - 16, CARTAO_H};
    }

    /** Largura de cada um dos 4 botões de ação. */
    private static int acaoW(int w) {
        // Four buttons share the card width minus the 8 px insets and three 8 px gaps. For
        // example, w = 300 gives (300 − 16 − 24) / 4 = 65.
        return (w - 16 - 3 * 8) / 4;
    }

    private static int acaoX(int x, int w, int i) {
        return x + 8 + i * (acaoW(w) + 8);
    }

    /** Visualizador: foto grande que segue o deslize, com o chrome por cima. */
    private void pintarVisualizador(AppContext ctx, int x, int y, int w, int h, int mx, int my) {
        Optional<fab.celular.data.gallery.GalleryPhoto> achada = acharFoto(ctx, abertaId);
        if (achada.isEmpty()) {
            // The open photo is gone from the snapshot, for example after a delete, so the sheet
            // and the viewer are dropped without animation.
            fecharFolha();
            abertaId = null;
            fechando = false;
            return;
        }
        fab.celular.data.gallery.GalleryPhoto foto = achada.get();
        // A foto saiu do filtro atual: volta para a lista completa.
        if ((pastaAberta != null || soCurtidas)
                && posicaoDe(listar(ctx), foto.id()) < 0) {
            sairDaPasta();
            soCurtidas = false;
        }
        net.minecraft.class_332 g = ctx.graphics();
        fab.celular.gui.ImageCache imgs = ctx.screen().cacheDeTextura();
        // Progresso da abertura (invertido ao fechar).
        float e = aberturaAnim.t(240, Motion.OUT_CUBIC);
        if (fechando) {
            e = 1f - e;
            // The closing progress is treated as finished just above zero. At that point the
            // viewer state is reset, and nothing more is drawn this frame.
            if (e <= 0.002f) {
                abertaId = null;
                fechando = false;
                passeioLigado = false;
                desliza.snap(0);
                return;
            }
        }
        g.method_25294(x, y, x + w, y + h, Motion.alpha(0xFF070A0B, e));

        int lado = Math.max(64, Math.min(w - 24, alturaDaFoto(h)));
        int fx = x + (w - lado) / 2, fy = y + BARRA_H + Math.max(0, (alturaDaFoto(h) - lado) / 2);
        java.util.List<fab.celular.data.gallery.GalleryPhoto> fotos = listar(ctx);
        int pos = posicaoDe(fotos, foto.id());
        // Durante o deslize, pinta também a vizinha que entra pelo lado.
        float ze = e;
        int desvio = Math.round(desliza.get());
        scissorLogical(ctx, x, y, x + w, y + h);
        g.method_51448().method_22903();
        // The photo grows from 90% to full size as the viewer opens, and shrinks back as it
        // closes.
        Motion.scaleAround(g, x + w / 2f, y + h / 2f, 0.90f + 0.10f * ze);
        Motion.withAlpha(g, ze, () -> {
            pintarFotoGrande(ctx, imgs, foto, fx + desvio, fy, lado);
            // A positive offset means the photo was dragged to the right, so the previous photo
            // comes in from the left, one full width away. A negative offset brings in the next
            // photo from the right. Offsets of ±1 px or less draw no neighbour.
            int vizinha = desvio > 1 ? pos - 1 : (desvio < -1 ? pos + 1 : -1);
            if (vizinha >= 0 && vizinha < fotos.size()) {
                pintarFotoGrande(ctx, imgs,
                        fotos.get(vizinha), fx + desvio + (vizinha < pos ? -w : w), fy, lado);
            }
        });
        g.method_51448().method_22909();
        // O chrome some conforme a foto é arrastada para o lado.
        soltarRecorte(ctx);
        // The chrome fades as the drag grows and is fully gone at half the width. For example, an
        // offset of w/4 leaves 50% opacity, multiplied by the open progress.
        float chrome = ze * Math.max(0f, 1f - Math.abs(desvio) / (w * 0.5f));
        // When the chrome is almost invisible it is skipped entirely.
        if (chrome <= 0.01f) return;
        Motion.withAlpha(g, chrome, () -> pintarMoldura(ctx, x, y, w, h, foto, fotos, pos, mx, my));
    }

    /** Uma foto do visualizador, com cantos arredondados. */
    private static void pintarFotoGrande(
            AppContext ctx, fab.celular.gui.ImageCache imgs, fab.celular.data.gallery.GalleryPhoto foto, int gx, int gy, int lado) {
        net.minecraft.class_332 g = ctx.graphics();
        net.minecraft.class_2960 arte = imgs.getOrCreate(foto.id(), foto.pixels());
        if (arte != null && fab.celular.gui.ImageCache.isPixelsString(foto.pixels())) {
            g.method_25290(arte, gx, gy, 0, 0, lado, lado, lado, lado);
        } else {
            g.method_25294(gx, gy, gx + lado, gy + lado, 0xFF161B25);
            iconeMorro(g, gx + lado / 2, gy + lado / 2, 0x66A3ACBC);
        }
        arredondar(g, gx, gy, lado, lado, 16, 0xFF070A0B);
    }

    /** Chrome: topo (voltar + contagem + passeio + curtir), fita de miniaturas e cartão de ações. */
    private void pintarMoldura(
            AppContext ctx,
            int x,
            int y,
            int w,
            int h,
            fab.celular.data.gallery.GalleryPhoto foto,
            java.util.List<fab.celular.data.gallery.GalleryPhoto> fotos,
            int pos,
            int mx,
            int my) {
        net.minecraft.class_332 g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        int destaque = corDeDestaque(t);
        fab.celular.gui.ImageCache imgs = ctx.screen().cacheDeTextura();

        g.method_25296(x, y, x + w, y + BARRA_H + 8, 0xB0000000, 0x00000000);
        // Voltar e contagem.
        int[] volta = caixaVoltar(x, y);
        bolha(g, volta[0] + 14, volta[1] + 14, 14, sobreBotao(mx, my, volta) ? 0x59FFFFFF : 0x33FFFFFF);
        seta(g, volta[0] + 15, volta[1] + 14, false, 0xFFF5F7FB);
        String conta = (pos + 1) + " of " + fotos.size();
        int cw = ctx.font().method_1727(conta) + 20;
        veuPilula(g, x + (w - cw) / 2, y + 12, cw, 20, 0x40FFFFFF);
        drawCentered(ctx, conta, x + (w - cw) / 2, y + 18, cw, 0xFFF5F7FB);
        // Passeio (play/pausa) e curtir.
        int[] passeio = caixaPasseio(x, y, w);
        bolha(g, passeio[0] + 14, passeio[1] + 14, 14, passeioLigado ? destaque : (sobreBotao(mx, my, passeio) ? 0x59FFFFFF : 0x33FFFFFF));
        if (passeioLigado) {
            g.method_25294(passeio[0] + 10, passeio[1] + 9, passeio[0] + 13, passeio[1] + 19, v2OnAccent(destaque));
            g.method_25294(passeio[0] + 15, passeio[1] + 9, passeio[0] + 18, passeio[1] + 19, v2OnAccent(destaque));
        } else {
            triangulo(g, passeio[0] + 15, passeio[1] + 14, 10, 6, 0xFFF5F7FB);
        }
        boolean curtida = curtidas.contains(foto.id());
        int[] curtir = caixaCurtir(x, y, w);
        bolha(g, curtir[0] + 14, curtir[1] + 14, 14, curtida ? 0xFFFF5A5F : (sobreBotao(mx, my, curtir) ? 0x59FFFFFF : 0x33FFFFFF));
        coracao(g, curtir[0] + 10, curtir[1] + 10, curtida ? 0xFFFFFFFF : 0xFFF5F7FB);

        // A fita de miniaturas: centraliza a atual quando ela muda; a atual fica maior e com moldura.
        int sy = fitaY(y, h), passo = FITA_LADO + FITA_VAO;
        fita.setMax(Math.max(0, fotos.size() * passo - FITA_VAO - (w - 2 * MARGEM)));
        // A changed position, or a reset to −1 after opening a photo, re-centres the strip once.
        if (pos != fitaAncora) {
            fitaAncora = pos;
            // The current thumbnail is centred in the visible strip width. For example, with passo
            // = 50, a usable width of 276 and pos = 5, the target is 250 − 116 = 134.
            // Scroll.setMax was applied just before this, and the call only happens when the
            // position changes, so manual scrolling is not undone on every frame.
            fita.scrollTo(pos * passo - (w - 2 * MARGEM - FITA_LADO) / 2f);
        }
        int desvio = fita.getInt();
        scissorLogical(ctx, x, sy, x + w, sy + FITA_H);
        int ty = sy + 6 + 0;
        int i = 0, tx = x + MARGEM - desvio;
        for (; i < fotos.size(); i++, tx += passo) {
            if (tx + FITA_LADO < x || tx > x + w) continue;
            fab.celular.data.gallery.GalleryPhoto p = fotos.get(i);
            boolean atual = (i == pos);
            g.method_51448().method_22903();
            if (atual) Motion.scaleAround(g, tx + FITA_LADO / 2f, ty + 44 / 2f, 1.1f);
            net.minecraft.class_2960 arte = imgs.getOrCreate(p.id(), p.pixels());
            if (arte != null && fab.celular.gui.ImageCache.isPixelsString(p.pixels())) {
                g.method_25290(arte, tx, ty, 0, 0, FITA_LADO, FITA_LADO, FITA_LADO, FITA_LADO);
            } else {
                g.method_25294(tx, ty, tx + FITA_LADO, ty + FITA_LADO, 0xFF161B25);
            }
            // As outras miniaturas ficam escurecidas.
            if (!atual) g.method_25294(tx, ty, tx + FITA_LADO, ty + FITA_LADO, 0x66000000);
            arredondar(g, tx, ty, FITA_LADO, FITA_LADO, 8, 0xFF070A0B);
            if (atual) {
                roundedPanel(g, tx - 2, ty - 2, FITA_LADO + 4, 2, 1, destaque, 0);    // topo
                roundedPanel(g, tx - 2, ty + FITA_LADO, FITA_LADO + 4, 2, 1, destaque, 0); // base
                roundedPanel(g, tx - 2, ty - 2, 2, FITA_LADO + 4, 1, destaque, 0);    // esquerda
                roundedPanel(g, tx + FITA_LADO, ty - 2, 2, FITA_LADO + 4, 1, destaque, 0);  // direita
            }
            g.method_51448().method_22909();
        }
        soltarRecorte(ctx);

        // O cartão flutuante: título, meta e ações.
        int[] cartao = caixaCartao(x, y, w, h);
        veu(g, cartao[0], cartao[1], cartao[2], cartao[3], 18, 0xF2141922);
        draw(g, Fonts.bold(), fit(Fonts.bold(), blank(foto.title(), "Untitled"), cartao[2] - 24), cartao[0] + 12, cartao[1] + 10, 0xFFF5F7FB);
        String meta = nomeDaPasta(blank(foto.album(), "Camera")) + " · Day "
                + (foto.gameTime() / 24000L + 1)
                + (foto.caption().isBlank() ? "" : " · " + foto.caption());
        // O texto sai em 0.85×, então a largura útil é dividida pela escala.
        drawScaled(g, ctx.font(), fit(ctx, meta, (int) ((cartao[2] - 24) / 0.85f)), cartao[0] + 12, cartao[1] + 23, 0.85f, 0xFF8E99AB);

        int aw = acaoW(w);
        for (Acao acao : Acao.values()) {
            int bx = acaoX(x, w, acao.ordinal()), by = cartao[1] + 42;
            boolean sob = inside(mx, my, bx, by, aw, 34);
            int fundoBotao = acao.perigosa()
                    ? (sob ? 0x59FF5A5F : 0x33FF5A5F)
                    : (sob ? 0x40FFFFFF : 0x1FFFFFFF);
            veuPilula(g, bx, by, aw, 34, fundoBotao);
            int tinta = acao.perigosa() ? 0xFFFF8A8D : 0xFFF5F7FB;
            int icx = bx + aw / 2;
            SocialIcons.blitTinted(g, ACAO_ICONES[acao.ordinal()], icx - 7, by + 3, 14, 14, tinta);
            textoEscaladoNoCentro(g, ctx.font(), acao.rotulo, icx, by + 21, 0.85f, tinta);
        }
    }

    // --- folha de detalhes ---

    /** A folha de detalhes sobe da base da tela. */
    private static int[] caixaFolha(int x, int y, int w, int h) {
        return new int[] {x, y + h - FOLHA_H, w, FOLHA_H};
    }

    /** Campo de título, à direita da miniatura. */
    private static int[] caixaCampoTitulo(int[] s) {
        return new int[] {s[0] + 84, s[1] + 56, s[2] - 100, 28};
    }

    private static int[] caixaCampoLegenda(int[] s) {
        return new int[] {s[0] + 84, s[1] + 102, s[2] - 100, 28};
    }

    private static int[] caixaCampoPasta(int[] s) {
        return new int[] {s[0] + 16, s[1] + 184, s[2] - 32, 28};
    }

    /** Fileira de pastilhas com pastas que já existem; tocar uma escreve o nome no campo. */
    private static int chipsY(int[] s) {
        return s[1] + 152;
    }

    private static int pastilhaW(int[] s) {
        // Three chips share the sheet width minus the 16 px margins and two 6 px gaps.
        return (s[2] - 32 - 12) / 3;
    }

    private static int pastilhaX(int[] s, int i) {
        return s[0] + 16 + i * (pastilhaW(s) + 6);
    }

    /** Botão de salvar, no pé da folha. */
    private static int[] caixaSalvar(int[] s) {
        return new int[] {s[0] + 16, s[1] + s[3] - 46, s[2] - 32, 36};
    }

    private void pintarFolha(AppContext ctx, int x, int y, int w, int h, int mx, int my) {
        net.minecraft.class_332 g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        int destaque = corDeDestaque(t);
        float entrada = folhaAnim.t(300, Motion.OUT_BACK);
        // The dimming layer fades in with its own 240 ms curve, separate from the sheet's slide.
        g.method_25294(x, y, x + w, y + h, Motion.alpha(0xB4000000, folhaAnim.t(240, Motion.OUT_CUBIC)));
        int[] s = caixaFolha(x, y, w, h);
        g.method_51448().method_22903();
        // A folha entra por baixo; o deslocamento cai a zero conforme assenta.
        g.method_51448().method_46416(0, (1f - entrada) * FOLHA_H, 0);
        // 20px a mais de altura cobrem o passo além do alvo na entrada.
        roundedPanel(g, s[0], s[1], s[2], s[3] + 20, 24, carta(t), 0);
        // Alça da folha.
        veuPilula(g, s[0] + s[2] / 2 - 18, s[1] + 8, 36, 4, withAlpha(discreto(t), 0x78));
        tituloGrande(ctx, "Photo details", s[0] + 16, s[1] + 16, 1.2f, t.onSurface);
        // Miniatura da foto.
        Optional<fab.celular.data.gallery.GalleryPhoto> achada = acharFoto(ctx, abertaId);
        if (achada.isPresent()) {
            fab.celular.data.gallery.GalleryPhoto foto = achada.get();
            net.minecraft.class_2960 arte = ctx.screen().cacheDeTextura().getOrCreate(foto.id(), foto.pixels());
            if (arte != null && fab.celular.gui.ImageCache.isPixelsString(foto.pixels())) {
                g.method_25290(arte, s[0] + 16, s[1] + 48, 0, 0, 56, 56, 56, 56);
            } else {
                roundedPanel(g, s[0] + 16, s[1] + 48, 56, 56, 12, cartaAlta(t), 0);
            }
            arredondar(g, s[0] + 16, s[1] + 48, 56, 56, 12, carta(t));
        }
        // Rótulos acima de cada campo e o fundo dos campos.
        String[] rotulos = {"TITLE", "CAPTION"};
        int[][] campos = {caixaCampoTitulo(s), caixaCampoLegenda(s)};
        for (int i = 0; i < campos.length; i++) {
            drawScaled(g, Fonts.bold(), rotulos[i], campos[i][0], campos[i][1] - 12, 0.85f, discreto(t));
            roundedPanel(g, campos[i][0], campos[i][1], campos[i][2], campos[i][3], 14, cartaAlta(t), 0);
        }
        // Pastilhas das pastas existentes; a que bate com o campo fica acesa.
        drawScaled(g, Fonts.bold(), "ALBUM", s[0] + 16, chipsY(s) - 12, 0.85f, discreto(t));
        java.util.List<String> nomes = nomesDasPastas(ctx);
        int pw = pastilhaW(s);
        // The chip that matches the field's current text, compared by display name and ignoring
        // case, is drawn as selected.
        String escolhida = (campoPasta == null) ? "" : campoPasta.method_1882();
        // At most three chips are shown, taken in alphabetical order.
        for (int i = 0; i < Math.min(3, nomes.size()); i++) {
            int px = pastilhaX(s, i);
            boolean ligada = mesmaPasta(nomes.get(i), escolhida);
            boolean sob = inside(mx, my, px, chipsY(s), pw, 24);
            veuPilula(g, px, chipsY(s), pw, 24, ligada ? destaque : (sob ? cartaAlta(t) : withAlpha(discreto(t), 0x1E)));
            drawCentered(
                    g,
                    Fonts.bold(),
                    fit(Fonts.bold(), nomeDaPasta(nomes.get(i)), pw - 10),
                    px,
                    chipsY(s) + 7,
                    pw,
                    ligada ? v2OnAccent(destaque) : t.onSurface);
        }
        // Fundo do campo do nome da pasta.
        int[] pasta = caixaCampoPasta(s);
        roundedPanel(g, pasta[0], pasta[1], pasta[2], pasta[3], 14, cartaAlta(t), 0);
        int[] salvar = caixaSalvar(s);
        boolean sobSalvar = inside(mx, my, salvar[0], salvar[1], salvar[2], salvar[3]);
        veuPilula(g, salvar[0], salvar[1], salvar[2], salvar[3], sobSalvar ? clarear(destaque, 0x1A) : destaque);
        drawCentered(g, Fonts.bold(), "Save changes", salvar[0], salvar[1] + (salvar[3] - 9) / 2, salvar[2], v2OnAccent(destaque));
        g.method_51448().method_22909();
    }

    // --- input ---

    @Override
    public boolean mouseClicked(AppContext ctx, double mx, double my, int botao) {
        DeviceLayout l = ctx.layout();
        int x = l.screenX;
        int y = l.screenY + 22;
        int w = l.screenW;
        int h = Math.max(40, l.navBarY - y);
        // Todo clique começa um gesto novo.
        zerarArrasto();
        // Taps are ignored while the close animation runs, so the viewer cannot be reopened or
        // changed halfway through it.
        if (fechando) return true; // fechando: ignora toques
        if (folhaAberta) return toqueNaFolha(ctx, mx, my, x, y, w, h);
        if (abertaId != null) return toqueNoVisualizador(ctx, mx, my, x, y, w, h);
        return toqueNaLista(ctx, mx, my, x, y, w, h);
    }

    private boolean toqueNaLista(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        // Barra de ações da seleção.
        if (modoEscolha) {
            int[] barra = caixaBarra(x, y, w, h);
            if (inside(mx, my, barra[0], barra[1], barra[2], barra[3])) {
                // The bar is split into three equal slices: 0 is Favorite, 1 is Delete and 2 is
                // Cancel. For example, bw = 276 gives 92 px per slice, so a tap 100 px in lands in
                // slice 1.
                int fatia = (int) ((mx - barra[0]) / (barra[2] / 3.0));
                if (fatia == 0) {
                    for (UUID id : escolhidas) {
                        // Each selected photo is toggled on its own. Mixing favorites and
                        // non-favorites in one selection therefore flips each one, rather than
                        // setting them all to the same state.
                        if (!curtidas.remove(id)) curtidas.add(id);
                    }
                    // The count reports how many photos were toggled, not how many are now
                    // favorites.
                    avisar(ctx, escolhidas.size() + " updated");
                } else if (fatia == 1) {
                    // The count is taken before the selection is cleared by sairDaEscolha, so the
                    // toast reports the right number. It is zero when nothing was selected, and
                    // then no toast is shown.
                    int quantas = escolhidas.size();
                    fab.celular.client.DeviceClient.deletePhotos(ctx.ownerId(), escolhidas);
                    // Favorites of deleted photos are dropped on the client, so the heart count in
                    // the header stays in step.
                    curtidas.removeAll(escolhidas);
                    if (quantas > 0) {
                        avisar(ctx, contar(quantas, " photo deleted", " photos deleted"));
                    }
                }
                sairDaEscolha();
                return true;
            }
        }
        // Seta voltar (dentro de pasta).
        int[] volta = caixaVoltar(x, y);
        if (pastaAberta != null && sobreBotao((int) mx, (int) my, volta)) {
            sairDaPasta();
            return true;
        }
        // Coração: filtro de favoritos.
        int[] cora = caixaCoracao(x, y, w);
        if (sobreBotao((int) mx, (int) my, cora)) {
            // Toggling the favorites filter also leaves any open album and resets the scroll
            // position.
            soCurtidas = !soCurtidas;
            coracaoAnim.start();
            sairDaPasta();
            return true;
        }
        // Escolher: entra em modo seleção, ou sai se já está nele.
        int[] escolher = caixaEscolher(x, y, w);
        if (sobreBotao((int) mx, (int) my, escolher)) {
            // Entering or leaving selection mode always starts with an empty selection.
            modoEscolha = !modoEscolha;
            escolhidas.clear();
            if (modoEscolha) barraAnim.start();
            return true;
        }
        // Câmera.
        int[] cam = caixaCamera(x, y, w);
        if (sobreBotao((int) mx, (int) my, cam)) {
            ctx.screen().openApp(2);
            return true;
        }
        // A faixa de pastas: o toque solto abre a pasta; arrastar rola.
        if (temTrilho(ctx) && my >= y + TRILHO_CARTAO_Y && my < y + TRILHO_CARTAO_Y + TRILHO_CARTAO_H) {
            arrastaTrilho = true;
            java.util.List<String> nomes = nomesDasPastas(ctx);
            int desvio = Math.round(trilho.target());
            for (int i = 0; i < nomes.size(); i++) {
                int cx = trilhoCartaoX(x, i, desvio);
                if (mx >= cx && mx < cx + TRILHO_CARTAO_W) {
                    soltarPasta = nomes.get(i);
                    apertadaPasta = nomes.get(i);
                    // The pressed card shrinks at once. mouseDragged or mouseReleased later
                    // animates it back.
                    aperto.snap(1f);
                    break;
                }
            }
            return true;
        }
        // Célula do mosaico.
        int cima = tempoTopo(ctx, y);
        // Taps above the timeline or below the screen area are consumed without effect.
        if (my < cima || my >= y + h) return true;
        arrastaTempo = true;
        java.util.List<fab.celular.data.gallery.GalleryPhoto> fotos = listar(ctx);
        if (fotos.isEmpty()) {
            int[] botao = caixaBotaoVazio(x, y, w, h);
            if (inside(mx, my, botao[0], botao[1], botao[2], botao[3])) {
                ctx.screen().openApp(2);
            }
            return true;
        }
        // The content position uses the scroll target rather than the animated value, so a tap
        // during a fling hits the cell where the scroll will come to rest.
        double alvoY = my + linhaTempo.target(); // posição do toque no conteúdo rolado
        // The layout is rebuilt with the same inputs as in pintarLinhaDoTempo, so the hit areas
        // match what was drawn.
        Plano mosaico = montarMosaico(fotos, x, w, cima);
        for (Peca peca : mosaico.pecas()) {
            if (peca.foto() == null) continue;
            if (mx < peca.x() || mx >= peca.x() + peca.lado()) continue;
            if (alvoY < peca.y() || alvoY >= peca.y() + peca.lado()) continue;
            tocarFoto(peca.foto().id());
            break;
        }
        return true;
    }

    /** Toque numa foto: marca/desmarca ao soltar no modo seleção, ou prepara a abertura ao soltar. */
    private void tocarFoto(UUID id) {
        if (modoEscolha) {
            soltarFoto = id;
        } else {
            // The photo opens on release, and only if the touch has not turned into a scroll.
            soltarFoto = id;
            apertadaFoto = id;
            aperto.snap(1f);
        }
    }

    /** Sai do modo seleção (desmarca tudo). */
    private void sairDaEscolha() {
        modoEscolha = false;
        escolhidas.clear();
    }

    private void sairDaPasta() {
        pastaAberta = null;
        linhaTempo.snap(0);
    }

    private boolean toqueNoVisualizador(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        int[] volta = caixaVoltar(x, y);
        if (sobreBotao((int) mx, (int) my, volta)) {
            fecharFoto();
            return true;
        }
        // Liga ou desliga o passeio automático.
        int[] passeio = caixaPasseio(x, y, w);
        if (sobreBotao((int) mx, (int) my, passeio)) {
            passeioLigado = !passeioLigado;
            // Toggling the slideshow restarts its clock, so the first advance comes a full
            // PASSEIO_MS (2.8 s) later.
            passeioUltimoMs = System.currentTimeMillis();
            return true;
        }
        // Coração: curte a foto aberta.
        int[] curtir = caixaCurtir(x, y, w);
        if (sobreBotao((int) mx, (int) my, curtir)) {
            alternarCurtida();
            return true;
        }
        // As 4 ações do cartão.
        int[] cartao = caixaCartao(x, y, w, h);
        // Only the 34 px button row of the card dispatches actions. Taps elsewhere on the card are
        // swallowed below it.
        if (my >= cartao[1] + 42 && my < cartao[1] + 42 + 34) {
            for (Acao acao : Acao.values()) {
                if (inside(mx, my, acaoX(x, w, acao.ordinal()), cartao[1] + 42, acaoW(w), 34)) {
                    acionar(ctx, acao);
                    break;
                }
            }
            return true;
        }
        if (my >= cartao[1]) return true; // resto do cartão não faz nada
        // A fita de miniaturas: o toque escolhe a foto, o arrasto rola a fita.
        int sy = fitaY(y, h);
        if (my >= sy && my < sy + FITA_H) {
            arrastaFita = true;
            java.util.List<fab.celular.data.gallery.GalleryPhoto> fotos = listar(ctx);
            int passo = FITA_LADO + FITA_VAO;
            int desvio = Math.round(fita.target());
            // Thumbnail hits use the scroll target, the same as timeline taps, so they match where
            // the strip will stop.
            for (int i = 0, tx = x + MARGEM - desvio; i < fotos.size(); i++, tx += passo) {
                if (mx < tx || mx >= tx + FITA_LADO) continue;
                abertaId = fotos.get(i).id();
                desliza.snap(0);
                break;
            }
            return true;
        }
        // Qualquer outro ponto começa o deslize; um toque no terço esquerdo/direito vira
        // anterior/próxima ao soltar (ver mouseReleased).
        if (mx < x + w / 3.0) toqueLateral = -1;
        else if (mx > x + 2.0 * w / 3) toqueLateral = +1;
        deslizando = true;
        return true;
    }

    /** Executa uma ação do cartão. */
    private void acionar(AppContext ctx, Acao acao) {
        switch (acao) {
            case PUBLICAR -> publicar(ctx);
            case PASTA -> girarPasta(ctx);
            case EDITAR -> abrirFolha(ctx);
            case APAGAR -> apagarAberta(ctx);
        }
    }

    private boolean toqueNaFolha(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        int[] s = caixaFolha(x, y, w, h);
        // A tap outside the sheet closes it and drops any edits.
        if (!inside(mx, my, s[0], s[1], s[2], s[3])) {
            fecharFolha();
            return true; // toque fora fecha a folha
        }
        // Pastilhas rápidas: escrevem o nome da pasta no campo.
        java.util.List<String> nomesChip = nomesDasPastas(ctx);
        int pw = pastilhaW(s);
        for (int i = 0; i < Math.min(3, nomesChip.size()); i++) {
            if (!inside(mx, my, pastilhaX(s, i), chipsY(s), pw, 24)) continue;
            // A chip only fills the album field. The change is sent only when Save is tapped.
            if (campoPasta != null) campoPasta.method_1852(nomesChip.get(i));
            return true;
        }
        int[] salvar = caixaSalvar(s);
        if (inside(mx, my, salvar[0], salvar[1], salvar[2], salvar[3])) {
            salvarFolha(ctx);
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(AppContext ctx, double mx, double my, double rolarX, double rolarY) {
        if (abertaId != null) {
            // The wheel scrolls the strip one thumbnail, 50 px, per notch.
            fita.wheel(rolarY, FITA_LADO + FITA_VAO); // no visualizador a roda rola a fita
            fitaAncora = -2;
            return true;
        }
        // Sobre a faixa de álbuns a roda rola a faixa; fora dela, a linha do tempo.
        int topo = ctx.layout().screenY + 22;
        if (temTrilho(ctx) && my >= topo + TRILHO_CARTAO_Y && my < topo + TRILHO_CARTAO_Y + TRILHO_CARTAO_H) {
            // Over the album strip, each wheel notch moves 56 px. Anywhere else it scrolls the
            // timeline by 30 px.
            trilho.wheel(rolarY, 56);
            return true;
        }
        linhaTempo.wheel(rolarY, 30);
        return true;
    }

    @Override
    public boolean mouseDragged(AppContext ctx, double mx, double my, int botao, double dx, double dy) {
        if (abertaId != null) {
            if (arrastaFita) {
                fita.dragBy((float) dx);
                fitaAncora = posicaoDe(listar(ctx), abertaId);
                return true;
            }
            if (!deslizando) return false;
            arrastoX += (int) dx;
            // A horizontal drag of more than 6 px cancels the side-tap, so releasing after it is
            // judged only as a swipe.
            if (Math.abs(arrastoX) > 6) toqueLateral = 0; // virou deslize: não é mais toque
            // A foto acompanha o dedo.
            desliza.snap(desliza.get() + (float) dx);
            return true;
        }
        // Mais de 6px de movimento vira arrasto e cancela o toque pendente.
        if (arrastaTrilho) {
            arrastoX += (int) dx;
            if (Math.abs(arrastoX) > 6) {
                soltarPasta = null;
                // Once the drag passes 6 px, the pending open is cancelled and the press shrink
                // eases back.
                aperto.set(0f);
            }
            trilho.dragBy((float) dx);
            return true;
        }
        if (!arrastaTempo) return false;
        arrastoY += dy;
        if (Math.abs(arrastoY) > 6) {
            soltarFoto = null;
            aperto.set(0f);
        }
        linhaTempo.dragBy((float) dy);
        return true;
    }

    @Override
    public boolean mouseReleased(AppContext ctx, double mx, double my, int botao) {
        // Diz se o soltar pertencia a um gesto desta tela.
        boolean pegou = false;
        if (deslizando) {
            deslizando = false;
            float empurrao = desliza.get();
            // A drag longer than a quarter of the screen width changes the photo. For example, at
            // w = 240 the drag has to go past 60 px. A shorter drag springs back.
            if (Math.abs(empurrao) > ctx.layout().screenW / 4f) {
                // Deslize longo: troca de foto no sentido contrário ao arrasto.
                andarFoto(ctx, empurrao > 0 ? -1 : 1);
            } else if (toqueLateral != 0) {
                andarFoto(ctx, toqueLateral); // toque lateral: o lado decide o sentido
                // After a side-tap the offset is animated back to 0, so the photo slides in
                // instead of jumping.
                desliza.set(0f);
            } else {
                desliza.set(0f); // deslize curto: a foto volta ao centro
            }
            toqueLateral = 0;
            pegou = true;
        }
        if (arrastaFita) {
            fita.fling();
            arrastaFita = false;
            pegou = true;
        }
        // Toque solto numa célula marca a foto no modo seleção; senão abre a foto.
        if (soltarFoto != null) {
            if (modoEscolha) {
                if (!escolhidas.remove(soltarFoto)) escolhidas.add(soltarFoto);
                marcaId = soltarFoto;
                marcaAnim.start();
            } else {
                abrirFoto(soltarFoto);
            }
            soltarFoto = null;
            pegou = true;
        }
        // Toque solto num cartão de pasta abre a pasta.
        if (soltarPasta != null) {
            // The raw group key is stored, with a blank album already mapped to "Camera", so the
            // strict equality in listar matches it.
            pastaAberta = soltarPasta;
            soltarPasta = null;
            linhaTempo.snap(0);
            pegou = true;
        }
        if (arrastaTrilho) {
            trilho.fling();
            arrastaTrilho = false;
            pegou = true;
        }
        if (arrastaTempo) {
            linhaTempo.fling();
            arrastaTempo = false;
            pegou = true;
        }
        // Solta o encolhimento do que estava apertado.
        aperto.set(0f);
        return pegou;
    }

    @Override
    public boolean keyPressed(AppContext ctx, int tecla, int scan, int mods) {
        // Fora do visualizador só o ESC conta (256).
        if (abertaId == null) {
            // Key codes follow GLFW: 256 is Escape, 263 and 262 are the left and right arrows, and
            // 261 is Delete.
            if (tecla != 256) return false;
            if (modoEscolha) {
                sairDaEscolha();
                return true;
            }
            // At the root, with no selection, ESC is not used, so the host can handle it.
            if (pastaAberta == null) {
                return false; // na raiz, o ESC fica para quem hospeda o app
            }
            sairDaPasta();
            return true;
        }
        if (folhaAberta && tecla != 256) return false;
        switch (tecla) {
            case 256 -> {
                // ESC fecha a folha primeiro; sem folha, fecha a foto.
                if (folhaAberta) fecharFolha();
                else fecharFoto();
            }
            case 263 -> andarFoto(ctx, -1); // seta esquerda
            case 262 -> andarFoto(ctx, 1); // seta direita
            case 261 -> apagarAberta(ctx); // Delete
            default -> { return false; }
        }
        return true;
    }

    // --- ações ---

    /** Abre a foto no visualizador, com a animação de entrada. */
    private void abrirFoto(UUID id) {
        abertaId = id;
        fechando = false;
        aberturaAnim.start();
        desliza.snap(0);
        // Setting the anchor to −1 makes the next frame centre the strip on this photo.
        fitaAncora = -1; // a fita centraliza na foto aberta
    }

    private void fecharFoto() {
        if (fechando) return; // já fechando
        fechando = true;
        // The same timer is restarted, and render reads it inverted while fechando is set.
        aberturaAnim.start();
        passeioLigado = false;
    }

    /** Curte/descurte a foto aberta. */
    private void alternarCurtida() {
        if (abertaId == null) return;
        if (!curtidas.remove(abertaId)) curtidas.add(abertaId);
    }

    /** Passo ±1 na lista filtrada; não passa do começo nem do fim. */
    private void andarFoto(AppContext ctx, int passo) {
        java.util.List<fab.celular.data.gallery.GalleryPhoto> fotos = listar(ctx);
        int pos = posicaoDe(fotos, abertaId);
        if (pos < 0) return;
        int destino = pos + passo;
        // At either end of the list nothing happens; the viewer does not wrap around.
        if (destino < 0 || destino >= fotos.size()) return;
        abertaId = fotos.get(destino).id();
        // A nova foto começa deslocada de uma tela para o lado de onde vem e anima até o centro.
        desliza.snap(desliza.get() + passo * (float) ctx.layout().screenW);
        desliza.set(0f);
    }

    private void apagar(AppContext ctx, UUID alvo) {
        fab.celular.client.DeviceClient.deletePhoto(ctx.ownerId(), alvo);
        curtidas.remove(alvo);
    }

    /** Pede ao servidor para compartilhar a foto aberta na rede social. */
    private void publicar(AppContext ctx) {
        if (abertaId == null) return;
        fab.celular.client.DeviceClient.sendAction(
                ctx.ownerId(), "gallery.share.social", abertaId.toString());
    }

    /** Move a foto aberta para a próxima pasta de uma lista fixa, em ciclo. */
    private void girarPasta(AppContext ctx) {
        Optional<fab.celular.data.gallery.GalleryPhoto> achada = acharFoto(ctx, abertaId);
        if (achada.isEmpty()) return;
        fab.celular.data.gallery.GalleryPhoto foto = achada.get();
        String[] ciclo = {"Camera", "Favorites", "Memes", "Selfies"};
        int atual = -1;
        for (int i = 0; i < ciclo.length; i++) {
            // The comparison uses display names, so "Câmera" and "camera" both match the "Camera"
            // entry.
            if (mesmaPasta(ciclo[i], foto.album())) {
                atual = i;
                break;
            }
        }
        // A photo whose album is not in the cycle gets atual = −1, and floorMod sends it to index
        // 0, "Camera". The last entry wraps around to the first.
        String proxima = ciclo[Math.floorMod(atual + 1, ciclo.length)];
        fab.celular.client.DeviceClient.organizePhoto(
                ctx.ownerId(), foto.id(), foto.title(), proxima, foto.caption());
        avisar(ctx, "Moved to " + proxima);
    }

    /** Apaga a foto aberta e volta para a lista. */
    private void apagarAberta(AppContext ctx) {
        if (abertaId == null) return;
        apagar(ctx, abertaId);
        // The viewer closes at once, without the close animation.
        abertaId = null;
        avisar(ctx, "Photo deleted");
    }

    /** Salva título, pasta e legenda da folha e a fecha. */
    private void salvarFolha(AppContext ctx) {
        if (abertaId != null) {
            fab.celular.client.DeviceClient.organizePhoto(
                    ctx.ownerId(),
                    abertaId,
                    valorDe(campoTitulo),
                    valorDe(campoPasta),
                    valorDe(campoLegenda));
            avisar(ctx, "Changes saved");
        } else {
            avisar(ctx, "Photo no longer exists");
        }
        // The sheet closes even when nothing was saved.
        fecharFolha();
    }

    private static String valorDe(TextField campo) {
        return campo == null ? "" : campo.method_1882();
    }

    /** Campo de texto da folha, sem fundo próprio, registrado como widget do app. */
    private TextField campo(AppContext ctx, int[] caixa, String dica, int limite, String valor) {
        TextField c = new TextField(ctx.font(),
                caixa[0] + 10,
                caixa[1] + 8,
                caixa[2] - 20,
                12,
                net.minecraft.class_2561.method_43470(dica),
                ctx.theme());
        c.method_1880(limite);
        c.method_1852(valor);
        // The field does not paint its own background; pintarFolha paints it.
        c.transparentBg = true; // o fundo é pintado pela folha
        ctx.screen().porWidgetDeApp(c);
        return c;
    }

    /** Abre a folha de detalhes da foto aberta. */
    private void abrirFolha(AppContext ctx) {
        Optional<fab.celular.data.gallery.GalleryPhoto> achada = acharFoto(ctx, abertaId);
        if (achada.isEmpty()) return;
        fab.celular.data.gallery.GalleryPhoto foto = achada.get();
        DeviceLayout l = ctx.layout();
        int y = l.screenY + 22;
        int[] s = caixaFolha(l.screenX, y, l.screenW, Math.max(40, l.navBarY - y));
        folhaAberta = true;
        folhaAnim.start();
        // The fields are created only once while the sheet is open. fecharFolha sets them back to
        // null, so reopening fills them from the photo again.
        if (campoTitulo == null) {
            campoTitulo = campo(ctx, caixaCampoTitulo(s), "Title", 48, foto.title());
            ctx.screen().setFocusedWidget(campoTitulo); // foco direto no título
        }
        if (campoLegenda == null) {
            campoLegenda = campo(ctx, caixaCampoLegenda(s), "Caption", 96, foto.caption());
        }
        if (campoPasta == null) {
            campoPasta = campo(ctx, caixaCampoPasta(s), "Album name", 32, foto.album());
        }
    }

    // --- desenho ---

    /** Título em negrito escalado, alinhado à esquerda em {@code x}. */
    private static void tituloGrande(AppContext ctx, String texto, int x, int y, float escala, int cor) {
        net.minecraft.class_327 f = Fonts.bold();
        // The text is centred, so half its scaled width is added to x to make it start at x.
        textoEscaladoNoCentro(ctx.graphics(), f, texto, x + Math.round(f.method_1727(texto) * escala / 2f), y, escala, cor);
    }

    private static void tituloCentrado(AppContext ctx, String texto, int cx, int y, float escala, int cor) {
        textoEscaladoNoCentro(ctx.graphics(), Fonts.bold(), texto, cx, y, escala, cor);
    }

    /** Corta o texto para caber em {@code limite} px depois de escalado. */
    private static String caber(net.minecraft.class_327 f, String texto, int limite, float escala) {
        // The text is measured at scale 1, so the limit is divided by the scale. For example, 160
        // px at 1.6× allows 100 px of unscaled text.
        return fit(f, texto, (int) (limite / escala));
    }

    /** Soma {@code passo} a cada canal RGB (limitado a 255), preservando o alfa. */
    private static int clarear(int argb, int passo) {
        int saida = argb & 0xFF000000;
        for (int desloc = 16; desloc >= 0; desloc -= 8) {
            // Each RGB channel is raised and capped at 255 on its own, and the alpha channel is
            // kept as it was. For example, clarear(0xFF10F0FF, 0x1A) gives 0xFF2AFFFF.
            saida |= Math.min(0xFF, ((argb >>> desloc) & 0xFF) + passo) << desloc;
        }
        return saida;
    }

    /** Círculo cheio centrado em (cx, cy). */
    private static void bolha(net.minecraft.class_332 g, int cx, int cy, int r, int cor) {
        // A circle is a square box whose corner radius equals half its side.
        veu(g, cx - r, cy - r, r * 2, r * 2, r, cor);
    }

    /**
     * Retângulo de cantos arredondados pintado em faixas horizontais.
     */
    private static void veu(net.minecraft.class_332 g, int x, int y, int w, int h, int raio, int cor) {
        // Empty or negative sizes draw nothing.
        if (w <= 0 || h <= 0) return;
        // The radius is capped at half the shorter side, so small boxes turn into pills or circles
        // instead of overlapping themselves.
        int r = Math.max(0, Math.min(raio, Math.min(w, h) / 2));
        g.method_25294(x, y + r, x + w, y + h - r, cor);
        for (int i = 0; i < r; i++) {
            // This is the horizontal inset of row i in a circle of radius r. Row 0 is the
            // outermost row. For example, r = 4 gives insets 2, 1, 0, 0.
            int recuo = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            g.method_25294(x + recuo, y + i, x + w - recuo, y + i + 1, cor);
            g.method_25294(x + recuo, y + h - i - 1, x + w - recuo, y + h - i, cor);
        }
    }

    private static void veuPilula(net.minecraft.class_332 g, int x, int y, int w, int h, int cor) {
        // A pill uses a radius of half the height, which veu then caps.
        veu(g, x, y, w, h, h / 2, cor);
    }

    /** Seta em "<" ou ">" centrada em (cx, cy). */
    private static void seta(net.minecraft.class_332 g, int cx, int cy, boolean direita, int cor) {
        for (int i = 0; i < 4; i++) {
            int dx = direita ? i : -i;
            g.method_25294(cx + dx, cy - 4 + i, cx + dx + 2, cy - 2 + i, cor);
            g.method_25294(cx + dx, cy + 2 - i, cx + dx + 2, cy + 4 - i, cor);
        }
    }

    /** Triângulo voltado para a direita (ícone de play), largura × meia-altura. */
    private static void triangulo(net.minecraft.class_332 g, int cx, int cy, int largura, int meiaAltura, int cor) {
        for (int i = -meiaAltura; i <= meiaAltura; i++) {
            // Each row gets shorter in proportion to its distance from the middle row, and the
            // tips collapse to nothing. The divisor is at least 1, so a height of 0 does not
            // divide by zero.
            int comp = largura - (Math.abs(i) * largura / Math.max(1, meiaAltura));
            if (comp > 0) g.method_25294(cx - largura / 2, cy + i, cx - largura / 2 + comp, cy + i + 1, cor);
        }
    }

    /** Coração em pixel art (ver {@link #CORACAO}) com canto superior esquerdo em (x, y). */
    private static void coracao(net.minecraft.class_332 g, int x, int y, int cor) {
        for (int fileira = 0; fileira < CORACAO.length; fileira++) {
            int[] trechos = CORACAO[fileira];
            // Each row is a list of [start, end) pairs, so a trailing odd entry would be ignored.
            for (int i = 0; i + 1 < trechos.length; i += 2)
                g.method_25294(x + trechos[i], y + fileira, x + trechos[i + 1], y + fileira + 1, cor);
        }
    }

    /** Montanhas e sol (ícone de foto sem imagem). */
    private static void iconeMorro(net.minecraft.class_332 g, int cx, int cy, int cor) {
        for (int i = 0; i < 9; i++)
            g.method_25294(cx - 9 + i, cy + 4 - i, cx + 3 - i, cy + 5 - i, cor);
        for (int i = 0; i < 6; i++)
            g.method_25294(cx + 1 + i, cy + 4 - i, cx + 9 - i, cy + 5 - i, cor);
        roundedPanel(g, cx + 3, cy - 8, 5, 5, 2, cor, 0);
    }

    /** Câmera 16×16 centrada. */
    private static void iconeCamera(net.minecraft.class_332 g, int cx, int cy, int cor, int corDoFuro) {
        g.method_25294(cx - 3, cy - 7, cx + 3, cy - 4, cor);   // visor
        roundedPanel(g, cx - 8, cy - 5, 16, 11, 3, cor, 0);  // corpo
        roundedPanel(g, cx - 3, cy - 2, 6, 6, 3, corDoFuro, 0); // furo da lente
    }

    /** Anel com um check dentro, centrado em (cx, cy). */
    private static void iconeEscolher(net.minecraft.class_332 g, int cx, int cy, int cor) {
        ring(g, cx, cy, 8, 2, cor);
        for (int i = 0; i < 3; i++)
            g.method_25294(cx - 4 + i, cy - 1 + i, cx - 2 + i, cy + 1 + i, cor); // haste curta
        for (int i = 0; i < 4; i++)
            g.method_25294(cx - 1 + i, cy + 2 - i, cx + 1 + i, cy + 4 - i, cor); // diagonal longa
    }

    /** Check por diagonais pixeladas (marca de seleção). */
    private static void iconeTique(net.minecraft.class_332 g, int cx, int cy, int cor) {
        for (int i = 0; i < 3; i++)
            g.method_25294(cx - 5 + i, cy - 1 + i, cx - 3 + i, cy + 1 + i, cor); // haste curta
        for (int i = 0; i < 5; i++)
            g.method_25294(cx - 2 + i, cy + 2 - i, cx + i, cy + 4 - i, cor); // diagonal longa
    }

    /** Arredonda os cantos pintando, na cor do fundo, o que fica fora da curva. */
    private static void arredondar(net.minecraft.class_332 g, int x, int y, int w, int h, int r, int cor) {
        for (int i = 0; i < r; i++) {
            // This uses the same inset as veu, but it paints the area outside the curve in the
            // background colour. Rows with no inset are skipped.
            int recuo = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            if (recuo <= 0) continue;
            g.method_25294(x, y + i, x + recuo, y + i + 1, cor);
            g.method_25294(x + w - recuo, y + i, x + w, y + i + 1, cor);
            g.method_25294(x, y + h - i - 1, x + recuo, y + h - i, cor);
            g.method_25294(x + w - recuo, y + h - i - 1, x + w, y + h - i, cor);
        }
    }

    // --- helpers de dados ---

    private static Optional<fab.celular.data.gallery.GalleryPhoto> acharFoto(AppContext ctx, UUID alvo) {
        // A null id or a missing gallery gives an empty result, and callers then treat the photo
        // as gone.
        if (alvo == null || ctx.snapshot().gallery() == null) return Optional.empty();
        return ctx.snapshot().gallery().photos().stream()
                .filter(f -> alvo.equals(f.id()))
                .findFirst();
    }

    /** Posição da foto na lista à mostra, -1 se não está lá. */
    private static int posicaoDe(java.util.List<fab.celular.data.gallery.GalleryPhoto> fotos, UUID alvo) {
        int i = 0;
        for (fab.celular.data.gallery.GalleryPhoto f : fotos) {
            // A null target never matches, so the result is −1.
            if (f.id().equals(alvo)) return i;
            i++;
        }
        return -1;
    }

    /**
     * Dia atual do mundo (= tempo do mundo / 24000).
     * {@code Long.MIN_VALUE} sem mundo carregado: aí o rótulo cai para "Day N" puro.
     */
    private static long diaDoMundo() {
        try {
            net.minecraft.class_638 mundo = net.minecraft.class_310.method_1551().field_1687;
            // World time divided by 24000 gives the same day index that the photos' gameTime is
            // grouped by.
            return mundo == null ? Long.MIN_VALUE : mundo.method_8510() / 24000L;
        } catch (Throwable falha) {
            return Long.MIN_VALUE;
        }
    }

    /** Rótulo da faixa: hoje, ontem, "N days ago" (até 6) ou "Day N". */
    private static String rotuloDoDia(long dia, long hoje) {
        // Without a loaded world, every header shows its 1-based day number.
        if (hoje == Long.MIN_VALUE) return "Day " + (dia + 1); // sem mundo: só o número do dia
        long atras = hoje - dia;
        // A zero or negative difference counts as today, and that includes photos stamped later
        // than the current world day.
        if (atras <= 0) return "Today";
        if (atras == 1) return "Yesterday";
        // Days 2 to 6 back are shown as relative text; anything older shows the absolute day,
        // counted from 1.
        return atras < 7 ? (atras + " days ago") : ("Day " + (dia + 1));
    }
}
