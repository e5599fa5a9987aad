package fab.celular.gui.apps;

import fab.celular.gui.AppContext;
import fab.celular.gui.DeviceLayout;
import fab.celular.gui.DeviceTheme;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;

import java.util.Locale;

import net.minecraft.class_2799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3468;
import net.minecraft.class_3469;
import net.minecraft.class_634;
import net.minecraft.class_746;

/**
 * Health: activity rings, stat cards, a distance-by-type chart and vitals bars,
 * read from the player's statistics.
 */
public final class HealthApp extends AppScreen {

    public HealthApp() { super("Health", 13); }

    private static final int ACCENT = 0xFFFF3B5C;

    // ── Categorical palette ──────────────────────────────────────────────────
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
    private static final int C_HEALTH = 0xFFFF4D5E;
    private static final int C_FOOD = 0xFFFFA53C;
    private static final int C_WALK = 0xFF9AE6B4;
    private static final int C_CROUCH = 0xFFB794F4;

    // Fitness-tracker style goals — the hero rings are measured against these.
    private static final int META_PASSOS = 10_000;
    private static final int META_MINUTOS = 120;
    private static final int META_CORRIDA = 2000;

    private static final double TAU = Math.PI * 2;

    // ── Icon kinds for icon() ────────────────────────────────────────────────
    private static final int IC_RUN = 0, IC_SWIM = 1, IC_FLY = 2, IC_JUMP = 3,
            IC_TIME = 4, IC_DEATH = 5, IC_SWORD = 6, IC_SHIELD = 7,
            IC_XP = 8, IC_HEART = 9;

    // While the app is open, the statistics are re-requested from the server
    // every 60 ticks.
    private boolean aberto;
    private int ticksDesdeOPedido;

    private final Motion.Scroll scroll = new Motion.Scroll();
    private final Motion.Timer abertura = new Motion.Timer();
    private final Motion.Value vVida = new Motion.Value(0f, 420, Motion.OUT_CUBIC);
    private final Motion.Value vFome = new Motion.Value(0f, 420, Motion.OUT_CUBIC);
    private final Motion.Value vArmadura = new Motion.Value(0f, 420, Motion.OUT_CUBIC);
    private final Motion.Value vXp = new Motion.Value(0f, 420, Motion.OUT_CUBIC);
    private boolean arrastando;

    @Override
    public void onOpen(AppContext ui) {
        aberto = true;
        ticksDesdeOPedido = 0;
        scroll.snap(0f);
        abertura.start();
        vVida.snap(0f);
        vFome.snap(0f);
        vArmadura.snap(0f);
        vXp.snap(0f);
        pedirNumeros();
    }

    @Override
    public void onClose() {
        aberto = false;
    }

    @Override
    public void tick() {
        if (!aberto) return;
        // The request is repeated every 60 ticks, about every three seconds, only while the app is
        // open.
        if (++ticksDesdeOPedido >= 60) {
            ticksDesdeOPedido = 0;
            pedirNumeros();
        }
    }

    /**
     * Ask the server to send the player's statistics again.
     */
    private static void pedirNumeros() {
        class_310 mc = class_310.method_1551();
        class_634 conn = mc.method_1562();
        // Without a connection or player there is no one to ask, so the request is skipped.
        if (conn == null || mc.field_1724 == null) return;
        try {
            conn.method_52787(new class_2799(
                    class_2799.class_2800.field_12775));
        } catch (Throwable ignored) {
        }
    }

    // ── Safe statistic reads (any failure counts as zero) ────────────────────

    private static int contador(class_3469 sc, class_2960 id) {
        // Any failure reading a statistic counts as zero, so one bad read doesn't stop the screen
        // from drawing.
        try {
            return sc.method_15025(class_3468.field_15419.method_14956(id));
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Fixed locale, so digit grouping doesn't depend on the system language. */
    private static final Locale PT =
            Locale.forLanguageTag("en-US");

    private static String milhar(long v) {
        return String.format(PT, "%,d", v);
    }

    private static String umaCasa(double v) {
        return String.format(PT, "%.1f", v);
    }

    /** Whole values without decimals, anything else with one decimal place. */
    private static String pontos(float v) {
        // Values like 20.0 print as "20"; a fractional value like 7.5 prints as "7.5".
        return v == Math.rint(v) ? String.valueOf((int) v) : umaCasa(v);
    }

    /** Convert a centimetre statistic to whole blocks. */
    private static int emBlocos(int cm) {
        // Integer division rounds toward zero, so 199 cm counts as 1 block.
        return cm / 100;
    }

    /** Ticks → a plain duration ("42h 1min"), not a clock. */
    private static String duracao(int ticks) {
        // 1200 ticks make one minute at 20 ticks per second; 3,030,000 ticks gives 2525 min, shown
        // as "42h 5min".
        long minutos = ticks / 1200;
        long horas = minutos / 60;
        return horas > 0 ? horas + "h " + (minutos % 60) + "min" : minutos + "min";
    }

    // ── The numbers, read once per frame ─────────────────────────────────────

    /**
     * Everything the screen draws, gathered in one pass over the statistics so
     * the rings, the cards and the distance chart can never disagree about what
     * they measured.
     */
    private record Resumo(int andado, int corrido, int agachado, int nadado,
                          int voado, int ticksJogo, int pulos, int dano, int mortes) {

        static Resumo de(class_3469 sc) {
            return new Resumo(
                    contador(sc, class_3468.field_15377),
                    contador(sc, class_3468.field_15364),
                    contador(sc, class_3468.field_15376),
                    contador(sc, class_3468.field_15423),
                    contador(sc, class_3468.field_15374),
                    contador(sc, class_3468.field_15417),
                    contador(sc, class_3468.field_15428),
                    contador(sc, class_3468.field_15399),   // damage dealt (tenths)
                    contador(sc, class_3468.field_15421));  // deaths
        }

        int passos() {
            // Steps are all foot distance, walked, sprinted and crouched, in whole blocks; the
            // three centimetre totals are summed before dividing, so 150 cm + 150 cm counts as 3
            // blocks, not 2.
            return emBlocos(andado + corrido + agachado);
        }

        int minutos() {
            return ticksJogo / 1200;
        }

        int corrida() {
            return emBlocos(corrido);
        }
    }

    /**
     * One hero ring: its meaning, how much of it is filled, its accent and its
     * caption. The legend and the ring are both drawn from this, so they can
     * never disagree.
     */
    private record Anel(String rotulo, int cor, int raio, int feito, int meta,
                        boolean agrupa, String sufixo) {

        double fracao() {
            // The fill is capped at 1 so passing a goal shows a full ring, not an overlapping one;
            // meta is always a positive constant, so this never divides by zero.
            return Math.min(1.0, (double) feito / (double) meta);
        }

        /** Caption like "4,231 / 10,000", counting up with the opening animation. */
        String legenda(float ab) {
            // The caption counts up from 0 to the real value as ab goes from 0 to 1, in step with
            // the ring's fill.
            int parcial = Math.round(feito * ab);
            return (agrupa ? milhar(parcial) : String.valueOf(parcial))
                    + " / " + (agrupa ? milhar(meta) : String.valueOf(meta))
                    + sufixo;
        }
    }

    private record Coluna(String nome, int cor, int blocos) {
    }

    // ────────────────────────────────────────────────────────────────────────
    // Render
    // ────────────────────────────────────────────────────────────────────────

    @Override
    public void render(AppContext ui, int mx, int my, float partialTick) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        DeviceLayout lay = ui.layout();
        class_327 bold = Fonts.bold();

        int x = lay.screenX;
        int y = lay.screenY + 22;
        int w = lay.screenW;
        int h = Math.max(80, lay.navBarY - y);
        int bg = th.dark ? 0xFF0F1218 : 0xFFF3F5F9;
        int fundoCard = th.dark ? 0xFF1A1F2A : 0xFFFFFFFF;
        int txt = th.onSurface;
        int mut = th.dark ? 0xFFA3ACBC : 0xFF5B6472;

        g.method_25294(x, y, x + w, y + h, bg);

        // ── Title band ──────────────────────────────────────────────────────
        int headH = 44;
        drawScaled(g, bold, "Health", x + 16, y + 12, 1.6f, txt);
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        draw(ui, player == null ? "Your world activity"
                        : fit(ui, player.method_5477().getString(), 150) + "'s activity",
                x + 16, y + 30, mut);

        int topo = y + headH;
        int base = y + h;

        if (player == null) {
            int ecy = topo + (base - topo) / 2 - 20;
            arc(g, x + w / 2, ecy, 26, 22, TAU, withAlpha(ACCENT, 70));
            icon(g, IC_HEART, x + w / 2, ecy, withAlpha(ACCENT, 150), bg);
            textoEscaladoNoCentro(g, bold, "No data yet", x + w / 2, ecy + 44, 1.2f, txt);
            drawCentered(ui, "Join a world to see your activity.", x, ecy + 66, w, mut);
            // With no player there is nothing to scroll, so the limit is reset before returning
            // early.
            scroll.setMax(0f);
            return;
        }

        Resumo resumo = Resumo.de(player.method_3143());

        // ── The three hero rings, outermost first, each filled toward a goal ─
        Anel[] aneis = {
                new Anel("Steps", ACCENT, 66, resumo.passos(), META_PASSOS, true, ""),
                new Anel("Time", C_TIME, 50, resumo.minutos(), META_MINUTOS, false, " min"),
                new Anel("Running", C_RUN, 34, resumo.corrida(), META_CORRIDA, true, " blocks")
        };

        // ── Distance breakdown ─────────────────────────────────────────────
        Coluna[] colunas = {
                new Coluna("Walk", C_WALK, emBlocos(resumo.andado())),
                new Coluna("Run", C_RUN, resumo.corrida()),
                new Coluna("Crouch", C_CROUCH, emBlocos(resumo.agachado())),
                new Coluna("Swim", C_SWIM, emBlocos(resumo.nadado())),
                new Coluna("Fly", C_FLY, emBlocos(resumo.voado()))
        };

        // Line them all up so it can scroll.
        int pad = 12;
        int cw = w - pad * 2;
        int colW = (cw - 12) / 2;
        int cardH = 66;

        // Content is clipped to the area between the title band and the nav bar; semRecorte must
        // run before the fade and scroll bar so those draw outside the clip.
        scissorLogical(ui, x, topo, x + w, base);

        int desloc = scroll.getInt();
        int cy = topo + 8 - desloc;

        // Opening animation progress, 0–1.
        float ab = abertura.t(600, Motion.OUT_CUBIC);

        // ── The rings card, with a legend beside the rings ──────────────────
        int anelH = 176;
        roundedPanel(g, x + pad, cy, cw, anelH, 12, fundoCard, 0);

        int ccx = x + pad + 84, ccy = cy + anelH / 2 - 6;
        for (Anel anel : aneis) {
            int rOut = anel.raio();
            int rIn = rOut - 11;
            // With an 11-px-thick ring, rm is the centre line the caps sit on and cap, 5, is their
            // radius, so the round ends span the ring's width.
            int rm = (rOut + rIn) / 2;
            int cap = (rOut - rIn) / 2;
            // Faint full-circle track.
            arc(g, ccx, ccy, rOut, rIn, TAU, withAlpha(anel.cor(), 30));
            double frac = anel.fracao() * ab;
            // Round cap at the ring's start; dimmer while the ring is empty.
            arc(g, ccx, ccy - rm, cap, 0, TAU, frac <= 0 ? withAlpha(anel.cor(), 110) : anel.cor());
            if (frac <= 0) continue;
            // A ring with any progress is drawn at least 0.06 rad long so a tiny fraction still
            // shows as a visible sliver next to its caps.
            double sweep = Math.max(frac * TAU, 0.06);
            arc(g, ccx, ccy, rOut, rIn, sweep, anel.cor());
            // Round cap at the leading edge.
            int pontaX = ccx + (int) Math.round(Math.sin(sweep) * rm);
            int pontaY = ccy - (int) Math.round(Math.cos(sweep) * rm);
            arc(g, pontaX, pontaY, cap, 0, TAU, anel.cor());
            // White highlight on the tip, fading as the opening animation settles.
            arc(g, pontaX, pontaY, Math.max(2, cap - 2), 0, TAU,
                    withAlpha(0xFFFFFFFF, Math.round(60 + 150 * (1f - ab))));
        }
        // Fill the centre with the card colour behind the percentage.
        arc(g, ccx, ccy, aneis[aneis.length - 1].raio() - 13, 0, TAU, fundoCard);

        // Steps percentage in the centre.
        int pct = (int) Math.round(aneis[0].fracao() * ab * 100);
        textoEscaladoNoCentro(g, bold, pct + "%", ccx, ccy - 9, 1.6f, txt);
        textoEscaladoNoCentro(g, ui.font(), "of goal", ccx, ccy + 9, 0.85f, mut);
        // Hint while there is no activity yet.
        if (resumo.passos() == 0 && resumo.minutos() == 0 && resumo.corrida() == 0) {
            textoEscaladoNoCentro(g, ui.font(), "Walk around to fill the rings",
                    ccx, cy + anelH - 18, 0.85f, mut);
        }

        // Legend: a dot, the name, the count and a goal bar per ring.
        int legX = x + pad + 162;
        int barW = cw - 162 - 12 - 16;
        int ly = cy + 34;
        for (Anel anel : aneis) {
            disquinho(g, legX + 5, ly + 5, 5, anel.cor());
            draw(g, bold, anel.rotulo(), legX + 16, ly, txt);
            draw(ui, anel.legenda(ab), legX + 16, ly + 13, mut);
            // Goal track and its fill.
            roundedPanel(g, legX + 16, ly + 24, barW, 4, 2, withAlpha(anel.cor(), 45), 0);
            // A non-empty fill is drawn at least 4 px wide so its rounded corners don't collapse.
            int cheio = (int) Math.round(barW * anel.fracao() * ab);
            if (cheio > 0) {
                roundedPanel(g, legX + 16, ly + 24, Math.max(4, cheio), 4, 2, anel.cor(), 0);
            }
            ly += 38;
        }
        cy += anelH + 12;

        // ── Time cards ──────────────────────────────────────────────────────
        cartao(ui, fundoCard, x + pad, cy, colW, cardH, IC_TIME, C_TIME,
                "Play time", duracao(resumo.ticksJogo()));
        cartao(ui, fundoCard, x + pad + colW + 12, cy, colW, cardH, IC_JUMP, C_JUMP,
                "Jumps", milhar(resumo.pulos()));
        cy += cardH + 12;

        // ── Combat cards ────────────────────────────────────────────────────
        cartao(ui, fundoCard, x + pad, cy, colW, cardH, IC_SWORD, C_HIT,
                "Damage dealt", umaCasa(resumo.dano() / 10.0) + " HP");
        cartao(ui, fundoCard, x + pad + colW + 12, cy, colW, cardH, IC_DEATH, C_DEATH,
                "Deaths", milhar(resumo.mortes()));
        cy += cardH + 12;

        // ── Distance by type ───────────────────────────────────────────────
        int chartH = 132;
        roundedPanel(g, x + pad, cy, cw, chartH, 12, fundoCard, 0);
        drawScaled(g, bold, "DISTANCE BY TYPE", x + pad + 14, cy + 12, 0.85f, mut);
        // Starting from 1 keeps the bar height division valid when every distance is zero; all
        // bars then sit at their 4-px minimum.
        int teto = 1;
        for (Coluna c : colunas) teto = Math.max(teto, c.blocos());
        int chartTop = cy + 32, chartBase = cy + chartH - 26;
        // Five columns share the width left after 14 px of padding on each side and four 8-px
        // gaps.
        int colL = (cw - 28 - 32) / 5;
        for (int i = 0; i < colunas.length; i++) {
            Coluna c = colunas[i];
            int bx = x + pad + 14 + i * (colL + 8);
            // The bars rise in a staggered cascade, each to its own length.
            float bt = emCascata(i, 40, 520);
            // Bars scale against the largest distance, so the longest always reaches the top of
            // the plot area less 12 px left for its label.
            int bh = Math.max(4, (int) Math.round(
                    (chartBase - chartTop - 12) * ((double) c.blocos() / teto) * bt));
            roundedPanel(g, bx, chartTop, colL, chartBase - chartTop, 6, withAlpha(c.cor(), 28), 0);   // plot column
            roundedPanel(g, bx, chartBase - bh, colL, bh, 6, c.cor(), 0);
            // The value climbs with its bar.
            textoEscaladoNoCentro(g, bold, curto(Math.round(c.blocos() * bt)),
                    bx + colL / 2, chartBase - bh - 11, 0.85f, txt);
            textoEscaladoNoCentro(g, ui.font(), c.nome(), bx + colL / 2, chartBase + 6, 0.85f, mut);
        }
        cy += chartH + 12;

        // ── Vitals ──────────────────────────────────────────────────────────
        int vitH = 148;
        roundedPanel(g, x + pad, cy, cw, vitH, 12, fundoCard, 0);
        drawScaled(g, bold, "VITALS", x + pad + 14, cy + 12, 0.85f, mut);
        // The maximum health is floored at 1 so the health fraction never divides by zero.
        float hp = player.method_6032(), hpMax = Math.max(1f, player.method_6063());
        int comida = player.method_7344().method_7586();
        int armadura = player.method_6096();
        // Vitals ease to their value instead of stepping.
        vVida.set(hp / hpMax);
        vFome.set(comida / 20f);
        vArmadura.set(armadura / 20f);
        vXp.set(Math.max(0f, Math.min(1f, player.field_7510)));
        barraVital(ui, x + pad + 14, cy + 30, cw - 28, "Health",
                pontos(hp) + " / " + pontos(hpMax), vVida.get(), C_HEALTH, mut, txt);
        barraVital(ui, x + pad + 14, cy + 58, cw - 28, "Hunger",
                comida + " / 20", vFome.get(), C_FOOD, mut, txt);
        barraVital(ui, x + pad + 14, cy + 86, cw - 28, "Armor",
                armadura + " / 20", vArmadura.get(), C_ARMOR, mut, txt);
        barraVital(ui, x + pad + 14, cy + 114, cw - 28, "Experience",
                "Level " + player.field_7520, vXp.get(), C_XP, mut, txt);
        cy += vitH + 14;

        semRecorte(ui);
        // Fade the content out under the top edge.
        g.method_25296(x, topo, x + w, topo + 8, bg, withAlpha(bg, 0));
        // The content height is passed back in unscrolled terms by adding desloc back to the final
        // cy.
        barraDeRolagem(g, x, w, topo, base, desloc, cy + desloc, mut);
    }

    // ── Widgets ──────────────────────────────────────────────────────────────

    private void barraDeRolagem(class_332 g, int x, int w, int topo, int base, int desloc, int fim, int mut) {
        int total = fim - topo;
        int janela = base - topo;
        // Setting the maximum here, after the content height is known, keeps the scroll from
        // running past the last card; content shorter than the window gets zero and no bar.
        float max = Math.max(0, total - janela);
        scroll.setMax(max);
        if (max <= 0f) return;
        int trilho = janela - 16;
        // The thumb is proportional to the visible share of the content but never under 24 px, so
        // it stays grabbable on long pages.
        int polegar = Math.max(24, trilho * janela / Math.max(1, total));
        // desloc / max is 0 at the top and 1 at the bottom, which moves the thumb across the free
        // length of the track.
        int py = topo + 8 + Math.round((trilho - polegar) * Math.min(1f, desloc / max));
        roundedPanel(g, x + w - 7, topo + 8, 3, trilho, 1, withAlpha(mut, 22), 0);
        roundedPanel(g, x + w - 7, py, 3, polegar, 1, withAlpha(mut, 110), 0);
    }

    /**
     * Where item {@code i} sits in the opening cascade, as a 0–1 reveal.
     * Everything is fully shown when motion is reduced or the timer hasn't started.
     */
    private float emCascata(int i, long atrasoMs, long durMs) {
        if (Motion.reduced() || !abertura.started()) return 1f;
        // Each later item starts atrasoMs after the previous one, so with 40 ms steps the fifth
        // bar starts 160 ms in and finishes at 680 ms.
        long local = abertura.elapsedMs() - (long) i * atrasoMs;
        return Motion.OUT_CUBIC.apply(Motion.clamp(local / (float) durMs));
    }

    /** Compact a bar's label to fit its column at the chart's small size. */
    private static String curto(int v) {
        // From 1000 up, a value is shown in thousands with one decimal, so 12,345 becomes "12.3k".
        return v < 1000 ? String.valueOf(v) : String.format(PT, "%.1fk", v / 1000.0);
    }

    /** A small solid disc — the legend's color mark. */
    private static void disquinho(class_332 g, int cx, int cy, int r, int color) {
        arc(g, cx, cy, r, 0, TAU, color);
    }

    private static void cartao(AppContext ui, int cardBg, int x, int y, int w, int h,
                               int icon, int icColor, String label, String value) {
        class_332 g = ui.graphics();
        DeviceTheme th = ui.theme();
        roundedPanel(g, x, y, w, h, 12, cardBg, 0);
        // Tinted puck behind the icon.
        roundedPanel(g, x + 12, y + 12, 26, 26, 13, withAlpha(icColor, 46), 0);
        icon(g, icon, x + 25, y + 25, icColor, cardBg);
        draw(ui, fit(ui, label, w - 54), x + 44, y + 18, th.onSurfaceVariant);
        numeroGrande(g, Fonts.bold(), cortarEscalado(ui, value, w - 26, 1.6f), x + 13, y + 42, 1.6f, th.onSurface);
    }

    private static void barraVital(AppContext ui, int x, int y, int w, String label,
                                   String value, float frac, int color, int mut, int txt) {
        class_332 g = ui.graphics();
        draw(ui, label, x, y, mut);
        drawRight(ui, value, x + w, y, txt);
        int by = y + 12;
        roundedPanel(g, x, by, w, 8, 4, withAlpha(color, 40), 0);
        // The fill is clamped to the track; any non-zero fill is widened to 8 px so it still reads
        // as a rounded pill.
        int fw = Math.round(w * Math.max(0f, Math.min(1f, frac)));
        if (fw > 0) roundedPanel(g, x, by, Math.max(8, fw), 8, 4, color, 0);
    }

    /** Truncate so it stays inside {@code maxPx} at the big numeral size. */
    private static String cortarEscalado(AppContext ui, String s, int maxPx, float scale) {
        // The width limit is divided by the scale because fit measures at normal size; 130 px at
        // 1.6× allows about 81 px of unscaled text.
        return fit(ui, s, (int) (maxPx / scale));
    }

    /** Draws {@code s} scaled by {@code scale}, with its top-left corner at (x, y). */
    private static void numeroGrande(class_332 g, class_327 f, String s,
                                     int x, int y, float scale, int color) {
        g.method_51448().method_22903();   // push
        // The matrix is pushed and popped around the scale so only this text is enlarged.
        g.method_51448().method_46416(x, y, 0);
        g.method_51448().method_22905(scale, scale, 1f);
        g.method_51433(f, s, 0, 0, color, false);
        g.method_51448().method_22909();   // pop
    }

    /** A ring (or pie) arc, swept clockwise from 12 o'clock. */
    private static void arc(class_332 g, int cx, int cy, int rOut, int rIn,
                            double sweep, int color) {
        // A non-positive radius or sweep draws nothing, so callers may pass a zero or negative
        // radius, as the centre fill would if a ring's raio dropped to 13 or less.
        if (rOut <= 0 || sweep <= 0) return;
        int ro2 = rOut * rOut;
        int ri2 = rIn * rIn;
        // A full circle skips the angle test entirely, which also avoids a seam where the angle
        // wraps from TAU back to 0.
        boolean full = sweep >= TAU;
        for (int dy = -rOut; dy <= rOut; dy++) {
            // Each row is drawn as horizontal runs of consecutive on-pixels, one fill per run,
            // rather than one fill per pixel; Integer.MIN_VALUE marks that no run is open.
            int run = Integer.MIN_VALUE;
            for (int dx = -rOut; dx <= rOut; dx++) {
                int d2 = dx * dx + dy * dy;
                boolean on = d2 <= ro2 && d2 >= ri2;
                if (on && !full) {
                    // atan2(dx, -dy) measures from straight up, turning clockwise because screen y
                    // grows downward; a pixel at dx=0, dy=-5 gives 0 and one at dx=5, dy=0 gives
                    // π/2. Negative results are shifted by TAU so the range is 0 to TAU for the
                    // comparison with sweep.
                    double a = Math.atan2(dx, -dy);   // up = 0, clockwise
                    if (a < 0) a += TAU;
                    on = a <= sweep;
                }
                if (on) {
                    if (run == Integer.MIN_VALUE) run = dx;
                } else if (run != Integer.MIN_VALUE) {
                    g.method_25294(cx + run, cy + dy, cx + dx, cy + dy + 1, color);
                    run = Integer.MIN_VALUE;
                }
            }
            // A run still open at the row's end reaches the last column, dx = rOut, so it closes
            // at rOut + 1 to include that pixel.
            if (run != Integer.MIN_VALUE) {
                g.method_25294(cx + run, cy + dy, cx + rOut + 1, cy + dy + 1, color);
            }
        }
    }

    private static void disc(class_332 g, int cx, int cy, int r, int color) {
        arc(g, cx, cy, r, 0, TAU, color);
    }

    /**
     * Filled triangle inside the given box. {@code dir}: 0 = point up,
     * 1 = point down, 2 = point right.
     */
    private static void tri(class_332 g, int x, int y, int w, int h, int dir, int color) {
        if (w <= 0 || h <= 0) return;
        for (int i = 0; i < h; i++) {
            if (dir == 2) {
                // apex at the right, base on the left
                double d = Math.abs(i - (h - 1) / 2.0);
                // For a right-pointing triangle, each row's length shrinks linearly from the
                // middle row toward the top and bottom edges.
                int len = (int) Math.round(w * (1 - 2 * d / h));
                if (len <= 0) continue;
                g.method_25294(x, y + i, x + len, y + i + 1, color);
            } else {
                int row = dir == 0 ? i + 1 : h - i;
                // Rows are at least 2 px wide so the apex row is never empty.
                int half = Math.max(1, row * w / (2 * h));
                g.method_25294(x + w / 2 - half, y + i, x + w / 2 + half, y + i + 1, color);
            }
        }
    }

    /**
     * Small glyph in colour {@code c}. {@code hole} is the card background, used
     * to cut details out of the plane and skull glyphs.
     */
    private static void icon(class_332 g, int kind, int cx, int cy, int c, int hole) {
        switch (kind) {
            case IC_RUN -> {   // sprint streaks
                g.method_25294(cx - 8, cy - 5, cx + 4, cy - 3, c);
                g.method_25294(cx - 5, cy - 1, cx + 8, cy + 1, c);
                g.method_25294(cx - 8, cy + 3, cx + 2, cy + 5, c);
            }
            case IC_SWIM -> {   // wavy lines
                for (int r = 0; r < 3; r++) {
                    int yy = cy - 6 + r * 5;
                    for (int i = 0; i < 4; i++) {
                        int off = (i % 2 == 0) ? 0 : 2;
                        g.method_25294(cx - 8 + i * 4, yy + off, cx - 4 + i * 4, yy + off + 2, c);
                    }
                }
            }
            case IC_FLY -> {   // paper plane (nose right)
                tri(g, cx - 8, cy - 8, 16, 16, 2, c);
                g.method_25294(cx - 8, cy - 1, cx + 1, cy + 1, hole);
            }
            case IC_JUMP -> {   // up arrow + shaft
                tri(g, cx - 8, cy - 8, 16, 9, 0, c);
                g.method_25294(cx - 2, cy + 1, cx + 3, cy + 8, c);
            }
            case IC_TIME -> {   // clock
                arc(g, cx, cy, 9, 7, TAU, c);
                g.method_25294(cx - 1, cy - 6, cx + 1, cy + 1, c);
                g.method_25294(cx - 1, cy - 1, cx + 5, cy + 1, c);
            }
            case IC_DEATH -> {   // skull
                disc(g, cx, cy - 2, 8, c);
                g.method_25294(cx - 5, cy + 4, cx + 5, cy + 8, c);
                g.method_25294(cx - 5, cy - 4, cx - 1, cy, hole);
                g.method_25294(cx + 1, cy - 4, cx + 5, cy, hole);
                g.method_25294(cx - 1, cy + 5, cx + 1, cy + 8, hole);
            }
            case IC_SWORD -> {   // blade + hilt + pommel
                tri(g, cx - 3, cy - 9, 6, 4, 0, c);
                g.method_25294(cx - 2, cy - 6, cx + 3, cy + 2, c);
                g.method_25294(cx - 6, cy + 2, cx + 7, cy + 4, c); // crossguard
                g.method_25294(cx - 1, cy + 4, cx + 2, cy + 9, c); // handle
            }
            case IC_SHIELD -> {   // heater
                g.method_25294(cx - 8, cy - 8, cx + 8, cy + 1, c);
                tri(g, cx - 8, cy + 1, 16, 9, 1, c);
            }
            case IC_XP -> {   // diamond
                tri(g, cx - 8, cy - 8, 16, 8, 0, c);
                tri(g, cx - 8, cy, 16, 8, 1, c);
            }
            case IC_HEART -> {   // two lobes + point
                disc(g, cx - 4, cy - 3, 5, c);
                disc(g, cx + 4, cy - 3, 5, c);
                tri(g, cx - 9, cy - 2, 18, 11, 1, c);
            }
            default -> disc(g, cx, cy, 7, c);
        }
    }

    @Override
    public boolean mouseScrolled(AppContext ui, double mx, double my, double scrollX, double scrollY) {
        scroll.wheel(scrollY, 30f);
        return true;
    }

    @Override
    public boolean mouseClicked(AppContext ui, double mx, double my, int button) {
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
        // Only a release that follows a click here starts a fling.
        if (!arrastando) return false;
        arrastando = false;
        scroll.fling();
        return true;
    }
}
