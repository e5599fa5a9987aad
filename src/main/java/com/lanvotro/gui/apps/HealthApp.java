package com.lanvotro.gui.apps;

import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.DeviceTheme;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stats;
import net.minecraft.stats.StatsCounter;

/**
 * <b>Health</b> — o aplicativo de <b>atividade</b> do jogador, alimentado pelas estatísticas
 * reais do servidor. Mostra a atividade em relação a metas simples em <i>três anéis</i>
 * (passos, tempo jogado e corrida), cards com o tempo jogado, os pulos, o dano causado e as
 * mortes; um <b>gráfico de barras</b> com a distância percorrida por tipo de movimento; e as
 * <b>barras vitais</b> ao vivo — vida, fome, armadura e XP.
 *
 * <h3>Animações</h3>
 * <ul>
 *   <li>Os anéis <i>crescem em arco</i> a partir do topo, com um brilho na ponta que se esvai
 *       conforme a abertura termina;</li>
 *   <li>os números da legenda <i>contam até o alvo</i> junto com cada anel;</li>
 *   <li>o gráfico de barras <i>sobe</i> em cascata, e as barras das vitais deslizam.</li>
 * </ul>
 *
 * <p>Enquanto o app está aberto, as estatísticas são pedidas ao servidor a cada ~3 s.</p>
 */
public final class HealthApp extends AppScreen {
    private static final int ACCENT = 0xFFFF3B5C;   // acento da Health
    // Cores dos anéis, cards e colunas do gráfico.
    private static final int C_RUN = 0xFFFF9F1C;
    private static final int C_SWIM = 0xFF3CC9F0;
    private static final int C_FLY = 0xFFA78BFA;
    private static final int C_JUMP = 0xFF5FD98A;
    private static final int C_TIME = 0xFF6EA8FF;
    private static final int C_DEATH = 0xFF9AA3B2;
    private static final int C_HIT = 0xFFFF6B57;
    private static final int C_TAKEN = 0xFFFFC93C;
    private static final int C_ARMOR = 0xFF8FA6C4;
    private static final int C_XP = 0xFF7BE04B;
    // Vitais (uma cor por barra).
    private static final int C_HEALTH = 0xFFFF4D5E;
    private static final int C_FOOD = 0xFFFFA53C;
    private static final int C_WALK = 0xFF9AE6B4;   // caminhada
    private static final int C_CROUCH = 0xFFB794F4; // agachar

    /** Metas simples para os anéis — é um jogo, não um rastreador. */
    private static final int META_PASSOS = 10000;
    private static final int META_MINUTOS = 120;   // minutos jogados
    private static final int META_CORRIDA = 2000;  // blocos corridos

    private static final double TAU = Math.PI * 2;

    // ── Tipos de ícone desenhados à mão ──
    private static final int IC_RUN = 0;     // passos
    private static final int IC_SWIM = 1;    // ondas (nadando)
    private static final int IC_FLY = 2;     // asa (voando)
    private static final int IC_JUMP = 3;    // pulo
    private static final int IC_TIME = 4;    // relógio
    private static final int IC_DEATH = 5;   // caveira
    private static final int IC_SWORD = 6;   // espada (dano causado)
    private static final int IC_SHIELD = 7;  // escudo
    private static final int IC_XP = 8;      // gema de XP
    private static final int IC_HEART = 9;   // coração (tela sem dados)

    /** Se o app está aberto; só então o {@link #tick} pede estatísticas ao servidor. */
    private boolean aberto;

    private int ticksDesdeOPedido;

    // Estado da rolagem: um {@code Motion.Scroll} com inércia, lido a cada frame em {@code render}.
    private final Motion.Scroll scroll = new Motion.Scroll();
    private final Motion.Timer abertura = new Motion.Timer(); // toca UMA vez por abertura
    private final Motion.Value vVida = new Motion.Value(0f, 420, Motion.OUT_CUBIC);
    private final Motion.Value vFome = new Motion.Value(0f, 420, Motion.OUT_CUBIC);
    private final Motion.Value vArmadura = new Motion.Value(0f, 420, Motion.OUT_CUBIC);
    private final Motion.Value vXp = new Motion.Value(0f, 420, Motion.OUT_CUBIC);
    // Verdadeiro entre o clique e a soltura; a soltura então arremessa a rolagem.
    private boolean arrastando;

    public HealthApp() {
        super("Health", 13);
    }

    @Override
    public void onOpen(AppContext ui) {
        aberto = true;
        ticksDesdeOPedido = 0;
        // Each opening starts at the top with the entry animation replayed.
        scroll.snap(0f);
        abertura.start();
        // Vitais começam vazios e crescem até o valor ao vivo (a entrada acontece UMA vez; os
        // valores seguem o player a cada frame depois disso).
        vVida.snap(0f);
        vFome.snap(0f);
        vArmadura.snap(0f);
        vXp.snap(0f);
        // The request is sent on open, so fresh numbers can arrive without waiting the first 60
        // ticks.
        pedirNumeros(); // números prontos para o 1º frame
    }

    @Override
    public void onClose() {
        aberto = false;
    }

    @Override
    public void tick() {
        if (!aberto) return;
        // Pede as estatísticas frescas ao servidor a cada 60 ticks (~3 s).
        if (++ticksDesdeOPedido >= 60) {
            ticksDesdeOPedido = 0;
            pedirNumeros();
        }
    }

    /** Pede as estatísticas frescas ao servidor (REQUEST_STATS). */
    private static void pedirNumeros() {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener conn = mc.getConnection();
        // Without a connection or a player there is no one to ask, so the request is skipped
        // silently.
        if (conn == null || mc.player == null) return;
        // A failed send is ignored; the screen keeps showing the last statistics it received.
        try {
            conn.send(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.REQUEST_STATS));
        } catch (Throwable ignored) {
        }
    }

    // =================================================================================================
    //  Estatísticas reais (sem mocks)
    // =================================================================================================

    /** Lê uma estatística custom por {@link ResourceLocation} do contador, com 0 se o id falhar. */
    private static int contador(StatsCounter sc, ResourceLocation id) {
        try {
            // Any failure to resolve or read the stat counts as 0, so one bad id does not break
            // the whole summary.
            return sc.getValue(Stats.CUSTOM.get(id));
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Locale fixo no formatador numérico, para que o separador de milhar seja sempre VÍRGULA e
     * o decimal sempre PONTO, qualquer que seja o locale do sistema.
     */
    private static final Locale PT = Locale.forLanguageTag("en-US");

    private static String milhar(long v) {
        return String.format(PT, "%,d", v);
    }

    private static String umaCasa(double v) {
        return String.format(PT, "%.1f", v);
    }

    /** Valor inteiro sem casa decimal; fracionário com uma casa. */
    private static String pontos(float v) {
        // Whole values drop the decimal. For example, 20.0 → "20" and 7.5 → "7.5".
        return v == Math.rint(v) ? String.valueOf((int) v) : umaCasa(v);
    }

    /** Converte centímetros (unidade das estatísticas de distância) em blocos. */
    private static int emBlocos(int cm) {
        // Integer division truncates toward zero, so 250 cm gives 2 blocks and anything under 100
        // cm gives 0.
        return cm / 100;
    }

    private static String duracao(int ticks) {
        // 1200 ticks make one minute. Example: 90000 ticks → 75 min → "1h 15min"; 30000 ticks →
        // "25min".
        long min = ticks / 1200L; // 20 ticks por segundo * 60 s
        long horas = min / 60L;
        return horas > 0 ? horas + "h " + (min % 60L) + "min" : min + "min";
    }

    /** Snapshot das estatísticas que a tela usa, lidas do servidor. */
    private record Resumo(int andado, int corrido, int agachado, int nadado, int voado, int ticksJogo, int pulos, int dano, int mortes) {
        static Resumo de(StatsCounter sc) {
            return new Resumo(
                    contador(sc, Stats.WALK_ONE_CM),
                    contador(sc, Stats.SPRINT_ONE_CM),
                    contador(sc, Stats.CROUCH_ONE_CM),
                    contador(sc, Stats.SWIM_ONE_CM),
                    contador(sc, Stats.AVIATE_ONE_CM),
                    contador(sc, Stats.PLAY_TIME),
                    contador(sc, Stats.JUMP),
                    contador(sc, Stats.DAMAGE_DEALT),
                    contador(sc, Stats.DEATHS));
        }

        int passos() {
            return emBlocos(andado + corrido + agachado);
        }

        int minutos() {
            return ticksJogo / 1200;
        }

        int corrida() {
            return emBlocos(corrido);
        }
    }

    // =================================================================================================
    //  Render
    // =================================================================================================

    /** Anel de atividade em arco: feito/meta (0..1) nas cores {@code cor}. */
    private record Anel(String rotulo, int cor, int raio, int feito, int meta, boolean agrupa, String sufixo) {
        double fracao() {
            // The fraction is clamped to 1, so a goal that is exceeded shows a full ring and not a
            // wrap-around. Every goal used here is positive, so the division is always defined.
            return Math.min(1.0, feito / (double) meta);
        }

        String legenda(float ab) {
            // During the opening the number counts up with the ring. With feito = 4000 and ab =
            // 0.5 it shows 2000; once ab = 1 it shows the real value.
            int parcial = Math.round(feito * ab); // conta junto com a abertura do anel
            return (agrupa ? milhar(parcial) : String.valueOf(parcial)) + " / "
                    + (agrupa ? milhar(meta) : String.valueOf(meta)) + sufixo;
        }
    }

    /** Coluna do gráfico de barras: distância (blocos) por tipo de movimento. */
    private record Coluna(String nome, int cor, int blocos) {
    }

    @Override
    public void render(AppContext ui, int mx, int my, float partialTick) {
        GuiGraphics g = ui.graphics();
        DeviceTheme th = ui.theme();
        DeviceLayout lay = ui.layout();
        Font f = ui.font();
        Font bold = Fonts.bold();

        // Área do app: abaixo da barra de status e acima da barra de navegação.
        int x = lay.screenX, y = lay.screenY + 22;
        int w = lay.screenW, h = Math.max(80, lay.navBarY - y);
        int bg = th.dark ? 0xFF0F1218 : 0xFFF3F5F9;
        int fundoCard = th.dark ? 0xFF1A1F2A : 0xFFFFFFFF;
        int txt = th.onSurface, mut = th.dark ? 0xFFA3ACBC : 0xFF5B6472;

        g.fill(x, y, x + w, y + h, bg);

        // Cabeçalho fixo: a área de rolagem começa ABAIXO dele.
        int headH = 44;
        drawScaled(g, bold, "Health", x + 16, y + 12, 1.6f, txt);
        // O subtítulo diz de quem são estes dados.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // O nome é cortado para não estourar a borda.
        draw(ui, p == null ? "Your world activity" : fit(ui, p.getName().getString(), 150) + "'s activity", x + 16, y + 30, mut);

        int topo = y + headH, base = y + h;

        if (p == null) {
            int ecy = topo + (base - topo) / 2 - 20;
            arc(g, x + w / 2, ecy, 26, 22, TAU, withAlpha(ACCENT, 70));
            icon(g, IC_HEART, x + w / 2, ecy, withAlpha(ACCENT, 150), bg);
            textoEscaladoNoCentro(g, bold, "No data yet", x + w / 2, ecy + 44, 1.2f, txt);
            drawCentered(ui, "Join a world to see your activity.", x, ecy + 66, w, mut);
            // With no player, nothing scrolls, so the limit is reset and an older position cannot
            // persist.
            scroll.setMax(0f);
            return;
        }

        Resumo r = Resumo.de(p.getStats());

        // Os três anéis: Passos « Tempo « Corrida, do mais externo para o mais interno.
        final Anel[] anéis = {
                new Anel("Steps", ACCENT, 66, r.passos(), META_PASSOS, true, ""),
                new Anel("Time", C_TIME, 50, r.minutos(), META_MINUTOS, false, " min"),
                new Anel("Running", C_RUN, 34, r.corrida(), META_CORRIDA, true, " blocks")
        };
        final Coluna[] colunas = {
                new Coluna("Walk", C_WALK, emBlocos(r.andado())),
                new Coluna("Run", C_RUN, r.corrida()),
                new Coluna("Crouch", C_CROUCH, emBlocos(r.agachado())),
                new Coluna("Swim", C_SWIM, emBlocos(r.nadado())),
                new Coluna("Fly", C_FLY, emBlocos(r.voado()))
        };

        int pad = 12;
        int cw = w - pad * 2;
        int colW = (cw - 12) / 2;
        int cardH = 66;
        // A área rolável fica entre o cabeçalho fixo e a borda inferior.
        scissorLogical(ui, x, topo, x + w, base);

        int desloc = scroll.getInt(); // a posição vem da física a cada frame
        int cy = topo + 8 - desloc;
        float ab = abertura.t(600, Motion.OUT_CUBIC); // 0→1 na abertura: anéis, números, barras

        // ── Card dos anéis: esquerda = os três anéis em arco, direita = a legenda de cada um ──
        int anelH = 176;
        roundedPanel(g, x + pad, cy, cw, anelH, 12, fundoCard, 0);
        int ccx = x + pad + 84, ccy = cy + anelH / 2 - 6;
        for (Anel a : anéis) {
            // Each ring is 11 px thick. For rOut = 66: rIn = 55, midline rm = 60, and end-cap
            // radius cap = 5, so the caps span the ring's width.
            int rOut = a.raio(), rIn = rOut - 11, rm = (rOut + rIn) / 2, cap = (rOut - rIn) / 2;
            arc(g, ccx, ccy, rOut, rIn, TAU, withAlpha(a.cor(), 30));   // trilha
            double frac = a.fracao() * ab;
            // Ponta arredondada no início do arco (topo).
            arc(g, ccx, ccy - rm, cap, 0, TAU, frac <= 0 ? withAlpha(a.cor(), 110) : a.cor());
            if (frac <= 0) continue;
            // A minimum sweep of 0.06 rad keeps a tiny nonzero fraction visible as a short arc and
            // not a single dot.
            double sweep = Math.max(frac * TAU, 0.06);
            arc(g, ccx, ccy, rOut, rIn, sweep, a.cor());                // o progresso (a partir do topo, sentido horário)
            // Ponta arredondada no fim do arco, com um brilho que some ao fim da abertura.
            int pontaX = ccx + (int) Math.round(Math.sin(sweep) * rm);
            int pontaY = ccy - (int) Math.round(Math.cos(sweep) * rm);
            arc(g, pontaX, pontaY, cap, 0, TAU, a.cor());
            arc(g, pontaX, pontaY, Math.max(2, cap - 2), 0, TAU,
                    withAlpha(0xFFFFFFFF, Math.round(60 + 150 * (1 - ab)))); // brilho, sumindo
        }
        // The inner disc is 13 px smaller than the smallest ring (34 - 13 = 21), so it clears
        // space for the percentage text without covering the innermost ring.
        arc(g, ccx, ccy, anéis[anéis.length - 1].raio() - 13, 0, TAU, fundoCard); // núcleo (só sob o anel menor)
        // The centre percentage follows only the outermost ring (steps). It is capped at 100
        // because fracao() is clamped.
        int pct = (int) Math.round(anéis[0].fracao() * ab * 100);
        textoEscaladoNoCentro(g, bold, pct + "%", ccx, ccy - 9, 1.6f, txt);
        textoEscaladoNoCentro(g, f, "of goal", ccx, ccy + 9, 0.85f, mut);
        // The hint appears only when all three ring values are zero, meaning the rings are
        // completely empty.
        if (r.passos() == 0 && r.minutos() == 0 && r.corrida() == 0) {
            textoEscaladoNoCentro(g, f, "Walk around to fill the rings", ccx, cy + anelH - 18, 0.85f, mut);
        }

        int legX = x + pad + 162;
        // A barra cabe dentro do card.
        int barW = cw - 162 - 12 - 16;
        int ly = cy + 34;
        for (Anel a : anéis) {
            disquinho(g, legX + 5, ly + 5, 5, a.cor());
            draw(g, bold, a.rotulo(), legX + 16, ly, txt);
            draw(ui, a.legenda(ab), legX + 16, ly + 13, mut); // conta junto com o anel
            roundedPanel(g, legX + 16, ly + 24, barW, 4, 2, withAlpha(a.cor(), 45), 0);
            int cheio = (int) Math.round(barW * a.fracao() * ab);
            if (cheio > 0) roundedPanel(g, legX + 16, ly + 24, Math.max(4, cheio), 4, 2, a.cor(), 0);
            ly += 38;
        }
        cy += anelH + 12;

        // ── Grade de métricas (Tempo jogado/Pulos · Dano causado/Mortes) ──
        cartao(ui, fundoCard, x + pad, cy, colW, cardH, IC_TIME, C_TIME, "Play time", duracao(r.ticksJogo()));
        cartao(ui, fundoCard, x + pad + colW + 12, cy, colW, cardH, IC_JUMP, C_JUMP, "Jumps", milhar(r.pulos()));
        cy += cardH + 12;
        // The stat value is divided by 10 before display. For example, 125 is shown as "12.5 HP".
        cartao(ui, fundoCard, x + pad, cy, colW, cardH, IC_SWORD, C_HIT, "Damage dealt", umaCasa(r.dano() / 10.0) + " HP");
        cartao(ui, fundoCard, x + pad + colW + 12, cy, colW, cardH, IC_DEATH, C_DEATH, "Deaths", milhar(r.mortes()));
        cy += cardH + 12;

        // ── Gráfico de barras: distância por tipo de movimento ──
        int chartH = 132;
        roundedPanel(g, x + pad, cy, cw, chartH, 12, fundoCard, 0);
        drawScaled(g, bold, "DISTANCE BY TYPE", x + pad + 14, cy + 12, 0.85f, mut);
        // The ceiling starts at 1 so that the division by teto below never divides by zero when
        // every column is 0.
        int teto = 1;
        for (Coluna c : colunas) teto = Math.max(teto, c.blocos());
        int chartTop = cy + 32, chartBase = cy + chartH - 26;
        // Five columns share the card width minus 28 px of side padding and 32 px for the four 8
        // px gaps.
        int colL = (cw - 28 - 32) / 5;
        for (int i = 0; i < colunas.length; i++) {
            Coluna c = colunas[i];
            int bx = x + pad + 14 + i * (colL + 8);
            float bt = emCascata(i, 40, 520);       // 5 barras sobem em sequência
            // Each bar is at least 4 px tall, so a type with zero distance still shows a stub. The
            // height scales against the largest column, so the tallest bar fills the usable
            // height.
            int bh = Math.max(4, (int) Math.round((chartBase - chartTop - 12) * ((double) c.blocos() / teto) * bt));
            roundedPanel(g, bx, chartTop, colL, chartBase - chartTop, 6, withAlpha(c.cor(), 28), 0);
            roundedPanel(g, bx, chartBase - bh, colL, bh, 6, c.cor(), 0);
            textoEscaladoNoCentro(g, bold, curto(Math.round(c.blocos() * bt)), bx + colL / 2, chartBase - bh - 11, 0.85f, txt);
            textoEscaladoNoCentro(g, f, c.nome(), bx + colL / 2, chartBase + 6, 0.85f, mut);
        }
        cy += chartH + 12;

        // ── Vitais (barras de vida, fome, armadura e XP ao vivo; deslizam quando mudam) ──
        int vitH = 148;
        roundedPanel(g, x + pad, cy, cw, vitH, 12, fundoCard, 0);
        drawScaled(g, bold, "VITALS", x + pad + 14, cy + 12, 0.85f, mut);
        // The maximum health is at least 1 so the health fraction never divides by zero.
        float hp = p.getHealth(), hpMax = Math.max(1f, p.getMaxHealth());
        int comida = p.getFoodData().getFoodLevel(), armadura = p.getArmorValue();
        vVida.set(hp / hpMax);
        // Hunger and armor are shown against a fixed scale of 20. barraVital clamps the fraction,
        // so values above 20 fill the bar without overflowing it.
        vFome.set(comida / 20f);
        vArmadura.set(armadura / 20f);
        vXp.set(Math.max(0f, Math.min(1f, p.experienceProgress)));
        barraVital(ui, x + pad + 14, cy + 30, cw - 28, "Health", pontos(hp) + " / " + pontos(hpMax), vVida.get(), C_HEALTH, mut, txt);
        barraVital(ui, x + pad + 14, cy + 58, cw - 28, "Hunger", comida + " / 20", vFome.get(), C_FOOD, mut, txt);
        barraVital(ui, x + pad + 14, cy + 86, cw - 28, "Armor", armadura + " / 20", vArmadura.get(), C_ARMOR, mut, txt);
        barraVital(ui, x + pad + 14, cy + 114, cw - 28, "Experience", "Level " + p.experienceLevel, vXp.get(), C_XP, mut, txt);
        cy += vitH + 14;

        // Fecha o recorte, desenha o fade do topo (conteúdo some sob o cabeçalho) e a barra de rolagem.
        semRecorte(ui);
        // A short gradient from the background to transparent lets content fade out as it scrolls
        // under the fixed header.
        g.fillGradient(x, topo, x + w, topo + 8, bg, withAlpha(bg, 0));
        // Adding the offset back gives the unscrolled bottom of the content, so the measured
        // height does not depend on the current scroll position.
        barraDeRolagem(g, x, w, topo, base, desloc, cy + desloc, mut);
    }

    /**
     * Barra de rolagem fina na borda direita; também atualiza o limite de rolagem com a altura
     * do conteúdo.
     */
    private void barraDeRolagem(GuiGraphics g, int x, int w, int topo, int base, int desloc, int fim, int mut) {
        int total = fim - topo;
        int janela = base - topo;
        // The scroll limit is how far the content overhangs the window. It is 0 when everything
        // fits, and then no bar is drawn.
        float max = Math.max(0, total - janela);
        scroll.setMax(max);
        if (max <= 0) return;
        int trilho = janela - 16;
        // The thumb length is proportional to the visible share of the content, but never less
        // than 24 px. A max of 1 on the divisor guards against an empty total.
        int polegar = Math.max(24, trilho * janela / Math.max(1, total));
        int py = topo + 8 + Math.round((trilho - polegar) * Math.min(1f, desloc / max));
        roundedPanel(g, x + w - 7, topo + 8, 3, trilho, 1, withAlpha(mut, 22), 0);
        roundedPanel(g, x + w - 7, py, 3, polegar, 1, withAlpha(mut, 110), 0);
    }

    /**
     * Progresso da entrada em cascata da linha {@code i}: 0 até o atraso, sobe até 1 ao longo de
     * {@code durMs}. Sob Reduzir Movimento começa JÁ cheio (sem subida).
     */
    private float emCascata(int i, long atrasoMs, long durMs) {
        // With reduced motion, or before the opening timer starts, bars appear already full.
        // Otherwise bar i starts 40 ms after bar i-1.
        if (Motion.reduced() || !abertura.started()) return 1f;
        return Motion.OUT_CUBIC.apply(Motion.clamp((float) (abertura.elapsedMs() - i * atrasoMs) / durMs));
    }

    /** Número curto para o rótulo do gráfico (1200 → "1.2k"). Usa o locale fixo da classe. */
    private static String curto(int v) {
        // Values below 1000 print as they are; above that, with one decimal and a k. For example,
        // 999 → "999" and 1250 → "1.3k".
        return v < 1000 ? String.valueOf(v) : String.format(PT, "%.1fk", v / 1000.0);
    }

    /** Pontinho cheio da legenda. */
    private static void disquinho(GuiGraphics g, int cx, int cy, int r, int color) {
        arc(g, cx, cy, r, 0, TAU, color);
    }

    /** Card de métrica: ícone sobre círculo colorido, rótulo e valor grande. */
    private static void cartao(AppContext ui, int cardBg, int x, int y, int w, int h, int kind, int icColor, String label, String value) {
        GuiGraphics g = ui.graphics();
        DeviceTheme th = ui.theme();
        roundedPanel(g, x, y, w, h, 12, cardBg, 0);
        roundedPanel(g, x + 12, y + 12, 26, 26, 13, withAlpha(icColor, 46), 0);
        icon(g, kind, x + 25, y + 25, icColor, cardBg);
        draw(ui, fit(ui, label, w - 54), x + 44, y + 18, th.onSurfaceVariant);
        numeroGrande(g, Fonts.bold(), cortarEscalado(ui, value, w - 26, 1.6f), x + 13, y + 42, 1.6f, th.onSurface);
    }

    /** Barra vital: rótulo + valor exato no topo + preenchimento animado sobre trilho. */
    private static void barraVital(AppContext ui, int x, int y, int w, String label, String value, float frac, int color, int mut, int txt) {
        GuiGraphics g = ui.graphics();
        draw(ui, label, x, y, mut);
        drawRight(ui, value, x + w, y, txt);
        int by = y + 12;
        roundedPanel(g, x, by, w, 8, 4, withAlpha(color, 40), 0);
        // The fraction is clamped to [0, 1] so an animated overshoot or an out-of-range value
        // never draws outside the track.
        int fw = Math.round(w * Math.max(0f, Math.min(1f, frac)));
        // A filled bar is at least 8 px wide, equal to its height, so its rounded ends do not
        // collapse. The legend bars use 4 px for the same reason.
        if (fw > 0) roundedPanel(g, x, by, Math.max(8, fw), 8, 4, color, 0);
    }

    /** Corta {@code s} para caber em {@code maxPx} quando desenhado à escala {@code scale}. */
    private static String cortarEscalado(AppContext ui, String s, int maxPx, float scale) {
        // The width limit is divided by the scale because fit measures unscaled text. For example,
        // 100 px at 1.6× allows 62 px of unscaled text.
        return fit(ui, s, (int) (maxPx / scale));
    }

    /** Desenha o texto em escala com a origem FIXA em ({@code x}, {@code y}). */
    private static void numeroGrande(GuiGraphics g, Font f, String s, int x, int y, float scale, int color) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1f);
        g.drawString(f, s, 0, 0, color, false);
        g.pose().popPose();
    }

    /**
     * Desenha um setor (arco) de anel: entre os raios {@code rIn} e {@code rOut}, do topo
     * ({@code sweep = 0}) no sentido horário até {@code sweep} radianos ({@code TAU} = anel
     * completo), com raios em pixels inteiros.
     *
     * <p>Cada célula é desenhada somente se cair dentro do anel e dentro do ângulo. Cada linha
     * emite UM {@code fill} por trecho contínuo, então uma coroa grande custa umas poucas
     * chamadas, não milhares.
     *
     * <p>{@code rIn == 0} cobre o disco inteiro.
     */
    private static void arc(GuiGraphics g, int cx, int cy, int rOut, int rIn, double sweep, int color) {
        // Nothing is drawn for a zero or negative outer radius, or for an empty sweep; callers may
        // pass a fraction of 0 without checking it first.
        if (rOut <= 0 || sweep <= 0) return;
        int ro2 = rOut * rOut, ri2 = rIn * rIn;
        boolean full = sweep >= TAU;
        // The loop scans the bounding square row by row. Each pixel is kept only if its squared
        // distance lies in [rIn², rOut²] and, for a partial sweep, its angle is within the sweep.
        for (int dy = -rOut; dy <= rOut; dy++) {
            int run = Integer.MIN_VALUE; // início do trecho contínuo aberto nesta linha
            for (int dx = -rOut; dx <= rOut; dx++) {
                int d2 = dx * dx + dy * dy;
                boolean on = d2 <= ro2 && d2 >= ri2;
                if (on && !full) {
                    // ângulo 0 = topo (dy negativo), 90° = direita, sentido horário; {@code atan2(dx,-dy)} segue esse eixo
                    double a = Math.atan2(dx, -dy);
                    if (a < 0) a += TAU;
                    // With the angle measured clockwise from the top, the inequality keeps pixels
                    // from 12 o'clock up to the sweep. For example, sweep = TAU/4 fills the
                    // quarter from the top to the right side.
                    on = a <= sweep;
                }
                if (on) {
                    if (run == Integer.MIN_VALUE) run = dx;
                } else if (run != Integer.MIN_VALUE) {
                    // The span ends at dx exclusive, because fill's right edge is exclusive and dx
                    // is the first pixel outside the span.
                    g.fill(cx + run, cy + dy, cx + dx, cy + dy + 1, color);
                    run = Integer.MIN_VALUE;
                }
            }
            // The right edge is rOut + 1 because the last pixel tested, dx = rOut, was inside and
            // has to be included.
            if (run != Integer.MIN_VALUE) // o trecho alcança o último pixel desta linha dentro do anel
                g.fill(cx + run, cy + dy, cx + rOut + 1, cy + dy + 1, color);
        }
    }

    /** Disco cheio no centro ({@code cx}, {@code cy}). */
    private static void disc(GuiGraphics g, int cx, int cy, int r, int color) {
        arc(g, cx, cy, r, 0, TAU, color);
    }

    /** Triângulo {@code dir} = 0 para cima, 1 para baixo, 2 para a direita ({@code w}×{@code h}). */
    private static void tri(GuiGraphics g, int x, int y, int w, int h, int dir, int color) {
        if (w <= 0 || h <= 0) return;
        for (int i = 0; i < h; i++) {
            if (dir == 2) {
                // For a right-pointing triangle, the row length shrinks linearly with distance
                // from the middle row, so the middle row is full width.
                double d = Math.abs(i - (h - 1) / 2.0);
                int len = (int) Math.round(w * (1 - 2 * d / h));
                if (len > 0) g.fill(x, y + i, x + len, y + i + 1, color);
            } else {
                int row = dir == 0 ? (i + 1) : (h - i);
                // Each row is at least 2 px wide (half = 1), so the tip of an up or down triangle
                // is never empty.
                int half = Math.max(1, row * w / (2 * h));
                g.fill(x + w / 2 - half, y + i, x + w / 2 + half, y + i + 1, color);
            }
        }
    }

    /**
     * Desenha um ícone vetorial por {@code kind}, centrado em (cx, cy); {@code hole} é a cor dos
     * recortes.
     */
    private static void icon(GuiGraphics g, int kind, int cx, int cy, int c, int hole) {
        switch (kind) {
            case IC_RUN -> { // passos: três listras deslizadas
                g.fill(cx - 8, cy - 5, cx + 4, cy - 3, c);
                g.fill(cx - 5, cy - 1, cx + 8, cy + 1, c);
                g.fill(cx - 8, cy + 3, cx + 2, cy + 5, c);
            }
            case IC_SWIM -> { // ondas do nado: três faixas onduladas
                for (int r = 0; r < 3; r++) {
                    int yy = cy - 6 + r * 5;
                    for (int i = 0; i < 4; i++) {
                        int off = (i % 2 == 0) ? 0 : 2;
                        g.fill(cx - 8 + i * 4, yy + off, cx - 4 + i * 4, yy + off + 2, c);
                    }
                }
            }
            case IC_FLY -> { // asa do voo: delta com recorte
                tri(g, cx - 8, cy - 8, 16, 16, 2, c);
                g.fill(cx - 8, cy - 1, cx + 1, cy + 1, hole);
            }
            case IC_JUMP -> { // pulo: seta para cima sobre uma base
                tri(g, cx - 8, cy - 8, 16, 9, 0, c);
                g.fill(cx - 2, cy + 1, cx + 3, cy + 8, c);
            }
            case IC_TIME -> { // relógio: anel + ponteiros em L
                arc(g, cx, cy, 9, 7, TAU, c);
                g.fill(cx - 1, cy - 6, cx + 1, cy + 1, c);  // ponteiro 12 horas
                g.fill(cx - 1, cy - 1, cx + 5, cy + 1, c);  // ponteiro 3 horas
            }
            case IC_DEATH -> { // caveira: crânio + queixo + olhos/nariz recortados
                disc(g, cx, cy - 2, 8, c);
                g.fill(cx - 5, cy + 4, cx + 5, cy + 8, c);
                g.fill(cx - 5, cy - 4, cx - 1, cy, hole);   // olho esquerdo
                g.fill(cx + 1, cy - 4, cx + 5, cy, hole);   // olho direito
                g.fill(cx - 1, cy + 5, cx + 1, cy + 8, hole); // nariz
            }
            case IC_SWORD -> { // espada: lâmina para cima sobre guarda e punho
                tri(g, cx - 3, cy - 9, 6, 4, 0, c); // ponta da lâmina
                g.fill(cx - 2, cy - 6, cx + 3, cy + 2, c);
                g.fill(cx - 6, cy + 2, cx + 7, cy + 4, c);   // guarda
                g.fill(cx - 1, cy + 4, cx + 2, cy + 9, c);   // punho
            }
            case IC_SHIELD -> { // escudo: peito reto afunilando na ponta
                g.fill(cx - 8, cy - 8, cx + 8, cy + 1, c);
                tri(g, cx - 8, cy + 1, 16, 9, 1, c);
            }
            case IC_XP -> { // gema: losango
                tri(g, cx - 8, cy - 8, 16, 8, 0, c);
                tri(g, cx - 8, cy, 16, 8, 1, c);
            }
            case IC_HEART -> { // coração: dois lóbulos sobre um V
                disc(g, cx - 4, cy - 3, 5, c);
                disc(g, cx + 4, cy - 3, 5, c);
                tri(g, cx - 9, cy - 2, 18, 11, 1, c);
            }
            default -> disc(g, cx, cy, 7, c);
        }
    }

    // --- Navegação -------------------------------------------------------------------------------

    @Override
    public boolean mouseScrolled(AppContext ui, double mx, double my, double scrollX, double scrollY) {
        // Each wheel notch moves the list by 30 px.
        scroll.wheel(scrollY, 30f);
        return true;
    }

    @Override
    public boolean mouseClicked(AppContext ui, double mx, double my, int button) {
        // Qualquer clique começa um arrasto da lista.
        arrastando = true;
        return true;
    }

    @Override
    public boolean mouseDragged(AppContext ui, double mx, double my, int button, double dragX, double dragY) {
        scroll.dragBy((float) dragY);
        return true;
    }

    @Override
    public boolean mouseReleased(AppContext ui, double mx, double my, int button) {
        // A release without an earlier click in this screen is passed on, and no fling happens.
        if (!arrastando) return false;
        arrastando = false;
        scroll.fling();
        return true;
    }
}
