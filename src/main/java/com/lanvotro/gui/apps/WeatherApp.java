/*
 * Draws a weather screen from the live client world: each frame `render` reads day time, rain,
 * thunder and moon phase from the level and combines them with biome data cached by
 * `atualizarBioma`. It then paints, from top to bottom, a gradient hero with particles and an
 * icon, a clipped hourly strip that scrolls sideways, a card for tomorrow and four fading tiles.
 * The `horas` scroll offset drives both the strip and a small parallax shift of the hero icon. A
 * press sets `arrastando` and clears the biome throttle, a drag moves `horas`, and a release
 * flings it. The `abertura` timer, restarted in `onOpen`, drives the temperature count-up and the
 * staggered tile entrance.
 */
package com.lanvotro.gui.apps;

import com.lanvotro.client.ClientPrefs;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.DeviceTheme;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

/**
 * Weather — um painel vivo.
 *
 * Não há clima simulado aqui: o app lê o que o céu do Minecraft está fazendo de
 * verdade (chuva, trovoada, hora do dia, fase da lua, bioma) e dramatiza em
 * cima disso — partículas, previsão derivada do próximo dia de jogo, e índices
 * (altitude real, umidade, fase da lua) nos bloquinhos.
 */
public final class WeatherApp extends AppScreen {
    /**
     * A full circle in radians, used as the sweep for full discs, for the moon terminator and for
     * the sun ray angles.
     */
    private static final double TAU = 2 * Math.PI;

    private static final int TXT = 0xFFF4F8FD, MUT = 0xC0DCE6F2;
    private static final int GLASS = 0x2EFFFFFF, SUN = 0xFFFFC93C, SUN_HI = 0xFFFFE898;
    private static final int MOON = 0xFFE9EDF8, MOON_DARK = 0x66101828;
    private static final int CLOUD = 0xFFD6DEE9, CLOUD_DARK = 0xFF8E99A8, DROP = 0xFF8FD3FF, BOLT = 0xFFFFD84A;

    /** Céus por estado (trovoada, chuva noite/dia, limpo noite/dia): topo, base. */
    private static final int[][] CEU = {
            {0xFF191C24, 0xFF454D5E}, {0xFF0C1020, 0xFF243050},
            {0xFF31465E, 0xFF6E8AA4}, {0xFF070B1C, 0xFF2A3A72},
            {0xFF1E7BD6, 0xFF8FD0F5},
    };
    /**
     * Indexed by the tomorrow roll `sorte` (0 to 2), so the order must match the checks in
     * `render`, where 1 means rain and 2 means storm.
     */
    private static final String[] PREVISAO = {"Clear", "Rain", "Storm"};
    /**
     * Indexed by the level's moon phase 0 to 7, with index 0 shown as "Full"; `faseNome` falls
     * back to the last entry for any out-of-range phase.
     */
    private static final String[] FASES = {"Full", "Waning Gibbous", "Last Quarter", "Waning Crescent",
            "New", "Waxing Crescent", "First Quarter", "Waxing Gibbous"};

    /** Faixa de baseTemperature → graus (°C). */
    private static final float[] FAIXA_INICIO = {0.15f, 0.5f, 0.95f};
    /**
     * Has one more entry than FAIXA_INICIO: a base below 0.15 gives -6, below 0.5 gives 8, below
     * 0.95 gives 22, and anything else gives 34.
     */
    private static final int[] FAIXA_GRAUS = {-6, 8, 22, 34};

    /**
     * Pixel heights of the hero, the hourly card, the tomorrow card and each tile, plus the outer
     * padding used for every card.
     */
    private static final int HERO_H = 170, PAD = 12, HOURS_H = 92, TOM_H = 52, TILE_H = 56;
    /**
     * Each hourly cell takes HOUR_W plus HOUR_GAP, so the ten cells span 10 × 52 = 520 px of
     * scrollable content.
     */
    private static final int HOUR_W = 46, HOUR_GAP = 6, HOURS = 10;

    /**
     * A 6 by 9 bitmap for `mask`, where each '#' becomes a filled square: at scale 3 in the hero
     * it is 18 × 27 px, and at scale 1 in the mini icons it is 6 × 9 px.
     */
    private static final String[] BOLT_MASK = {
            "..###.", ".###..", "###...", "######", "..###.", ".###..",
            "###...", "##....", "#.....",
    };

    /**
     * The biome fields are written only by `atualizarBioma` and read every frame, so the world is
     * not queried on every render.
     */
    private String biomaCache = "…";
    private float tempBaseCache = 0.5f;
    private boolean chuvaNoBiomaCache = true, neveCache = false;
    /**
     * Starting at 0 makes the first `atualizarBioma` call query at once; `mouseClicked` resets it
     * to 0 to force a refresh.
     */
    private long ultimaConsultaMs = 0;
    /**
     * Horizontal scroll offset of the hourly strip in pixels, clamped by `setMax` in `render`; it
     * also feeds the hero parallax.
     */
    private final Motion.Scroll horas = new Motion.Scroll();
    private final Motion.Timer abertura = new Motion.Timer();
    /**
     * Zero point of the animation clock `anim`, which is reset on open so particle phases restart.
     */
    private long inicioMs = Motion.now();
    /**
     * Set by any click and cleared by the release that follows, so only a release after a click in
     * this screen triggers a fling.
     */
    private boolean arrastando;

    public WeatherApp() { super("Weather", 14); }

    /**
     * Restarts the entrance timer and the animation clock and snaps the strip back to the first
     * cell, so each opening replays the animations from "Now".
     */
    @Override public void onOpen(AppContext ctx) { abertura.start(); inicioMs = Motion.now(); horas.snap(0); }

    private static int bgOf(DeviceTheme t) { return t.dark ? 0xFF0F1218 : 0xFFF5F7FA; }
    private static int cardOf(DeviceTheme t) { return t.dark ? 0xFF1A1F2A : 0xFFFFFFFF; }
    private static int highOf(DeviceTheme t) { return t.dark ? 0xFF242A38 : 0xFFEDF0F5; }
    private static int mutedOf(DeviceTheme t) { return t.dark ? 0xFFA3ACBC : 0xFF5B6472; }

    /**
     * Redraws the whole screen each frame from a fresh snapshot of the world; when the player or
     * level is absent, it shows only a placeholder and returns before any world access.
     */
    @Override
    public void render(AppContext ctx, int mouseX, int mouseY, float partialTick) {
        GuiGraphics g = ctx.graphics();
        DeviceLayout lay = ctx.layout();
        DeviceTheme th = ctx.theme();
        Font bold = Fonts.bold();
        // Content starts 22 px below the top of the screen and stays at least 80 px tall, even if
        // the nav bar sits higher than that.
        int x = lay.screenX, y = lay.screenY + 22;
        int w = lay.screenW, h = Math.max(80, lay.navBarY - y);
        g.fill(x, y, x + w, y + h, bgOf(th));

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) { drawCentered(ctx, "Connecting…", x, y + 40, w, mutedOf(th)); return; }

        // ---- Tudo o que vem do mundo, num olhar só --------------------
        long dayTime = mc.level.getDayTime();
        // floorMod keeps t within 0 to 23999, even for a negative day time; for example, t = 13500
        // gives hour (13 + 6) = 19 and minute 500 × 60 / 1000 = 30, so 19:30, which counts as
        // night.
        long t = Math.floorMod(dayTime, 24000L);
        int hora = horaDoDia(t, 0), minuto = (int) (t % 1000L * 60L / 1000L);
        // Days count from 1: a dayTime of 30000 gives floorDiv 1, so the screen shows "Day 2".
        long dia = Math.floorDiv(dayTime, 24000L) + 1;
        boolean noite = ehNoite(hora);
        boolean chovendo = mc.level.isRaining(), trovoada = mc.level.isThundering();
        int fase = mc.level.getMoonPhase();
        // Measured in 50 ms steps, 20 per second, and used by every particle formula.
        double anim = (Motion.now() - inicioMs) / 50.0; // relógio de animação desde a abertura
        atualizarBioma(mc, p);

        int[] ceu = ceu(noite, chovendo, trovoada);
        // The visible strip width is the card width minus 8 px inner margins on each side; for
        // example, w = 300 gives 260.
        int larguraDisponivel = w - PAD * 2 - 16;
        // The scroll limit is the content width minus the visible width: with w = 300 that is 520
        // − 260 = 260 px, floored at 0 when all cells fit.
        horas.setMax(Math.max(0, HOURS * (HOUR_W + HOUR_GAP) - larguraDisponivel));
        float horasPos = horas.get();

        // ---- Hero: a hora, o tempo, a lua (e raios quando a coisa aperta) -----
        g.fillGradient(x, y, x + w, y + HERO_H, ceu[0], ceu[1]);
        // True only on a clear daytime sky, the bright gradient, where lighter secondary text
        // would not stand out.
        boolean baseClara = !noite && !chovendo && !trovoada;
        int heroMut = baseClara ? 0xE015426B : 0xC0DCE6F2;
        // The offset is scroll × 0.05, capped at 8 and negated: horasPos 100 moves the icon and
        // sun rays 5 px left.
        int par = -Math.round(Math.min(8f, horasPos * 0.05f)); // paralaxe
        // Battery saver skips every animated particle, including the lightning flash and the
        // rotating sun rays.
        if (!ClientPrefs.batterySaver()) particulas(g, x, y, w, HERO_H, anim, noite, chovendo, trovoada, neveCache, par);

        // The width passed to `fit` is divided by the 1.2 draw scale because the text is measured
        // unscaled; 96 px stay free on the right for the icon.
        drawScaled(g, bold, fit(ctx, biomaCache, (int) ((w - 96) / 1.2f)), x + PAD + 4, y + 14, 1.2f, TXT);
        draw(ctx, "Day " + dia + "  ·  " + hhmm(hora, minuto), x + PAD + 4, y + 32, heroMut);

        // Must match the centre used for the rotating rays in `particulas`, or the rays drift away
        // from the sun.
        int icx = x + w - PAD - 50 + par, icy = y + 92;
        // The icon is chosen in the same order as `ceu` and `condicao`: thunder first, then rain,
        // then night, then the sun.
        if (trovoada) { nuvem(g, icx, icy - 14, CLOUD_DARK); mask(g, BOLT_MASK, icx - 10, icy + 6, 3, BOLT); }
        else if (chovendo) {
            nuvem(g, icx, icy - 12, neveCache ? 0xFFEFF5FF : CLOUD);
            for (int i = 0; i < 4; i++) {
                // Four drops 14 px apart, with every other drop 5 px lower (i % 2); in a snowy
                // biome they take a paler colour.
                roundedPanel(g, icx - 22 + i * 14, icy + 12 + i % 2 * 5, 3, 10, 1, neveCache ? 0xFFEAF6FF : DROP, 0);
            }
        } else if (noite) lua(g, icx, icy - 6, 28, fase);
        else sol(g, icx, icy - 6, 24);

        int temp = temperatura(tempBaseCache, noite, chovendo);
        // The felt temperature is 2° above the temperature when neither rain nor thunder is
        // active, and 2° below otherwise.
        int sensacao = temp + (!chovendo && !trovoada ? 2 : -2);
        // The eased 0 to 1 progress over 600 ms scales the value, so the number counts up from 0
        // to `temp` after opening.
        int tempMostrada = Math.round(temp * abertura.t(600, Motion.OUT_CUBIC)); // a temperatura nasce contando
        drawScaled(g, bold, tempMostrada + "°", x + PAD + 4, y + 56, 3.2f, TXT);
        drawScaled(g, bold, condicao(noite, chovendo, trovoada, neveCache), x + PAD + 4, y + 100, 1.2f, baseClara ? 0xFF0E3358 : TXT);
        draw(ctx, "Feels like " + sensacao + "°  ·  " + faseNome(fase) + " Moon", x + PAD + 4, y + 122, heroMut);

        // hi/lo: os graus do bioma rodados para dia e noite
        int maxT = temperatura(tempBaseCache, false, chovendo), minT = temperatura(tempBaseCache, true, chovendo);
        drawScaled(g, bold, "High " + maxT + "°   Low " + minT + "°", x + PAD + 4, y + 142, 0.85f, heroMut);

        // Runs after everything else in the hero so the particles and gradient are also cut at the
        // corners.
        arredondarBase(g, x, y, w, HERO_H, 16, bgOf(th));
        int card = w - PAD * 2, hy = y + HERO_H + 8;

        // ---- Carrossel horário ----------------------------------------
        roundedPanel(g, x + PAD, hy, card, HOURS_H, 12, cardOf(th), 0);
        drawScaled(g, bold, "HOURLY", x + PAD + PAD, hy + 9, 0.85f, mutedOf(th));
        int faixax = x + PAD + 8, faixay = hy + 24;
        // Clips the cells to the strip; the finally block lifts the clip even if drawing throws,
        // so later cards are not clipped.
        scissorLogical(ctx, faixax, faixay, faixax + larguraDisponivel, faixay + 62);
        try {
            for (int i = 0; i < HOURS; i++) {
                // The cell position is its slot minus the scroll: for i = 3 and horasPos 40, hx =
                // faixax + 156 − 40.
                int hx = faixax + i * (HOUR_W + HOUR_GAP) - Math.round(horasPos);
                // Cells lying wholly outside the clip, with 2 px of slack, are skipped.
                if (hx + HOUR_W < faixax - 2 || hx > faixax + larguraDisponivel + 2) continue;
                // Cell i uses the hour i + 1 hours ahead of the current hour, and the label of
                // cell 0 is replaced by "Now".
                int fh = horaDoDia(t, i + 1);
                boolean fNoite = ehNoite(fh), agora = i == 0;
                roundedPanel(g, hx, faixay, HOUR_W, 60, 12, agora ? withAlpha(corDeDestaque(th), 0x3C) : highOf(th), 0);
                if (agora) drawCentered(g, bold, "Now", hx, faixay + 6, HOUR_W, corDeDestaque(th));
                else drawCentered(ctx, fh + ":00", hx, faixay + 6, HOUR_W, mutedOf(th));
                // Only day or night changes across cells; the current rain and thunder are applied
                // to every hour.
                miniIcone(g, hx + HOUR_W / 2, faixay + 30, fNoite,
                        chovendo, trovoada, fase);
                drawCentered(g, bold, temperatura(tempBaseCache, fNoite, chovendo) + "°", hx, faixay + 46, HOUR_W, th.onSurface);
            }
        } finally { semRecorte(ctx); }
        // The right fade is always drawn, and the left fade appears only after the strip has
        // scrolled more than 1 px.
        esmaecer(g, faixax + larguraDisponivel - 12, faixay, 12, 60, cardOf(th), false);
        if (horasPos > 1f) esmaecer(g, faixax, faixay, 12, 60, cardOf(th), true);

        // ---- Amanhã: previsão pseudoaleatória derivada do número do dia ----
        int ma = hy + HOURS_H + 8;
        roundedPanel(g, x + PAD, ma, card, TOM_H, 12, cardOf(th), 0);
        long amanha = dia + 1;
        // The value depends only on the day number, so every client shows the same forecast; since
        // 31 ≡ 1 (mod 3), amanha 3 gives 0 (Clear) and amanha 4 gives 1 (Rain).
        int sorte = Math.floorMod(amanha * 31L, 3);
        boolean pChuva = sorte == 1, pTrovoada = sorte == 2;
        roundedPanel(g, x + PAD + 10, ma + 10, 32, 32, 16, highOf(th), 0);
        miniIcone(g, x + PAD + 26, ma + 26, false, pChuva || pTrovoada, pTrovoada, fase);
        draw(g, bold, "Tomorrow · Day " + amanha, x + PAD + 52, ma + 14, th.onSurface);
        draw(ctx, PREVISAO[sorte], x + PAD + 52, ma + 28, mutedOf(th));
        // Tomorrow's range uses the biome where the player stands now, adjusted only for the
        // predicted rain.
        int tMax = temperatura(tempBaseCache, false, pChuva || pTrovoada);
        int tMin = temperatura(tempBaseCache, true, pChuva || pTrovoada);
        drawScaledRight(g, bold, tMax + "°", x + PAD + card - 46, ma + 16, 1.2f, th.onSurface);
        drawRight(g, ctx.font(), tMin + "°", x + PAD + card - 14, ma + 22, mutedOf(th));

        // ---- A métrica viva ----
        int tw = (card - 8) / 2, ty0 = ma + TOM_H + 8;
        // The last argument is the cascade order, so the four tiles enter 40 ms apart.
        tile(ctx, x + PAD, ty0, tw, "HUMIDITY", umidade(), 0, 0);
        tile(ctx, x + PAD + tw + 8, ty0, tw, "ALTITUDE", "Y " + p.blockPosition().getY(), 0, 1);
        // The phase is passed shifted by 1 because `tile` treats 0 as "no moon icon" and subtracts
        // 1 again before drawing.
        tile(ctx, x + PAD, ty0 + TILE_H + 8, tw, "MOON PHASE", maiuscula(faseNome(fase)), fase + 1, 2);
        tile(ctx, x + PAD + tw + 8, ty0 + TILE_H + 8, tw, "BIOME", fit(ctx, biomaCache, tw - 20), 0, 3);
    }

    /** Fade-up em cascata: cada card entra 40 ms depois do anterior. */
    private float entrada(int ordem) {
        // With reduced motion, or before the timer starts, tiles appear at once, fully opaque and
        // in place.
        if (Motion.reduced() || !abertura.started()) return 1f;
        // Each tile starts 40 ms × ordem after opening and takes 300 ms; for ordem 2 at 230 ms
        // elapsed, the raw progress is (230 − 80) / 300 = 0.5 before easing.
        return Motion.OUT_CUBIC.apply(Motion.clamp((abertura.elapsedMs() - ordem * 40L) / 300.0f));
    }

    // ---- O céu ----------------------

    /** Chuva/neve caindo, estrelas piscando, sol rodando ou o clarão do relâmpago. */
    private static void particulas(GuiGraphics g, int x, int y, int w, int h, double anim, boolean noite, boolean chuva,
            boolean trovoada, boolean neve, int par) {
        if (chuva || trovoada) {
            // Cada gota cai no próprio tempo (offset pelo índice) e volta ao topo ao passar do rodapé do céu.
            int n = 18;
            for (int i = 0; i < n; i++) {
                // The `*` and `%` bind before the `+`, so x spreads by i × 97 modulo the width;
                // Math.max(1, …) avoids modulo by zero on very narrow heroes.
                int px = x + 8 + i * 97 % Math.max(1, w - 16);
                double speed = neve ? 0.6 : 2.6;
                // Snow sways ±3 px sideways and falls at 0.6 steps per tick instead of 2.6.
                if (neve) px += (int) Math.round(Math.sin(anim / 14.0 + i) * 3);
                // The double modulo keeps py inside [0, h), and the i × 53 offset gives each drop
                // its own starting height.
                int py = y + (int) (((anim * speed + i * 53) % h + h) % h);
                if (neve) g.fill(px, py, px + 2, py + 2, 0xB0EAF6FF);
                else g.fill(px, py, px + 1, py + 7, 0x66DFF3FF);
            }
            double flash = anim % 80.0; // o clarão do raio, a cada 80 passos de animação
            // A flash lasts the first 3 of every 80 steps, about once every 4 s, with alpha
            // falling from 48 to 0.
            if (trovoada && flash < 3) g.fill(x, y, x + w, y + h, withAlpha(0xFFFFFFFF, (int) (48 * (1 - flash / 3))));
        } else if (noite) {
            for (int i = 0; i < 16; i++) {
                // Star positions are fixed per index, and h − 60 keeps them clear of the lower
                // part of the hero.
                int px = x + 10 + i * 71 % Math.max(1, w - 20), py = y + 10 + i * 37 % Math.max(1, h - 60);
                // Alpha swings between 60 and 120, and adding i shifts each star's phase.
                int alpha = 60 + (int) (60 * (1 + Math.sin(anim / 10.0 + i)) / 2); // piscam fora de fase
                g.fill(px, py, px + 2, py + 2, withAlpha(0xFFFFFFFF, alpha));
            }
        } else {
            // O sol rodando: os raios finos giram ao redor do astro.
            int cx = x + w - 50 - PAD + par, cy = y + 92; // mesmo centro do astro (+ paralaxe)
            for (int i = 0; i < 12; i++) {
                // Twelve rays 30° apart, turning one radian every 90 steps (4.5 s).
                double a = i * TAU / 12.0 + anim / 90.0;
                // Radii cycle through 44, 50 and 56 so the rays form a staggered ring.
                int r = 44 + i % 3 * 6;
                // Using sin for x and −cos for y puts angle 0 straight up and turns clockwise.
                g.fill(cx + (int) Math.round(Math.sin(a) * r), cy - (int) Math.round(Math.cos(a) * r),
                        cx + (int) Math.round(Math.sin(a) * r) + 2, cy - (int) Math.round(Math.cos(a) * r) + 2, 0x55FFF2B0);
            }
        }
    }

    // ---- Dados do mundo, cacheados (o bioma muda com você, não a cada quadro) ----------

    private void atualizarBioma(Minecraft mc, LocalPlayer p) {
        long agora = System.currentTimeMillis();
        // Queries at most once every 500 ms; the fields keep their last values in between.
        if (agora - ultimaConsultaMs < 500) return;
        ultimaConsultaMs = agora;
        try {
            BlockPos pos = p.blockPosition();
            var holder = mc.level.getBiome(pos);
            Biome b = holder.value();
            tempBaseCache = b.getBaseTemperature();
            chuvaNoBiomaCache = b.hasPrecipitation();
            // Snow is judged by the biome's precipitation at the exact block position, not by the
            // whole biome.
            neveCache = b.getPrecipitationAt(pos) == Biome.Precipitation.SNOW;
            // Known biome paths get a short label; when the holder has no key, the name becomes
            // "Unknown Biome".
            biomaCache = holder.unwrapKey().map(k -> biomaPtBr(k.location().getPath())).orElse("Unknown Biome");
        } catch (Throwable t) {
            biomaCache = "Unknown Biome";
        }
    }

    /**
     * Depends only on whether the biome has precipitation and on the snow flag, not on whether it
     * is raining now.
     */
    private String umidade() {
        if (!chuvaNoBiomaCache) return "Dry";
        return neveCache ? "Snowy" : "Humid";
    }

    /**
     * Maps the state to a CEU row: 0 for thunder, 1 and 2 for rain at night or day, 3 and 4 for
     * clear night or day.
     */
    private static int[] ceu(boolean noite, boolean chovendo, boolean trovoada) {
        if (trovoada) return CEU[0];
        if (chovendo) return CEU[noite ? 1 : 2];
        return CEU[noite ? 3 : 4];
    }

    /** Hora do dia a partir dos ticks do dia ({@code adiante} = horas futuras). */
    private static int horaDoDia(long ticks, int adiante) {
        // Tick 0 of a Minecraft day is 06:00, hence the +6; for example, t = 23000 with adiante 2
        // gives (23 + 6 + 2) % 24 = 7.
        return (int) ((ticks / 1000L + 6 + adiante) % 24);
    }

    /**
     * Night runs from 18:00 through 05:59 inclusive.
     */
    private static boolean ehNoite(int hora) { return hora >= 18 || hora < 6; }

    /** A temperatura que o bioma de verdade reporta, traduzida para graus. */
    private static int temperatura(float base, boolean noite, boolean chovendo) {
        // Defaults to the hottest band, which is kept when no band start exceeds the base.
        int faixa = FAIXA_GRAUS.length - 1;
        // For example, base 0.8 first falls below 0.95, giving band 2 (22°); at night that is 16°,
        // and with rain 13°.
        for (int i = 0; i < FAIXA_INICIO.length; i++) if (base < FAIXA_INICIO[i]) { faixa = i; break; }
        int graus = FAIXA_GRAUS[faixa] - (noite ? 6 : 0);
        // Only bases of 0.95 or more gain 2° in rain; all others lose 3°.
        if (chovendo) graus += base >= 0.95f ? 2 : -3; // bioma quente esquenta sob chuva; os demais esfriam
        return graus;
    }

    /**
     * The checks run in order, so thunder wins over rain, and snow is only reported while it is
     * raining.
     */
    private static String condicao(boolean noite, boolean chovendo, boolean trovoada, boolean neve) {
        if (trovoada) return "Storm";
        if (!chovendo) return noite ? "Clear night" : "Clear";
        if (neve) return noite ? "Snowy night" : "Snow";
        return noite ? "Rainy night" : "Rain";
    }

    /**
     * Pads each part to two digits: (7, 5) gives "07:05".
     */
    private static String hhmm(int h, int m) { return (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m; }

    private static String faseNome(int fase) { return fase >= 0 && fase < FASES.length ? FASES[fase] : FASES[FASES.length - 1]; }

    /** Nome legível do bioma: o mapa cobre o que é comum;
     *  o resto cai num Title Case do path. */
    private static String biomaPtBr(String path) {
        // Collapses related biome variants into one label; any path not listed falls through to
        // title case.
        return switch (path) {
            case "plains", "sunflower_plains" -> "Plains";
            case "forest", "flower_forest" -> "Forest";
            case "desert" -> "Desert";
            case "jungle", "sparse_jungle", "bamboo_jungle" -> "Jungle";
            case "savanna", "savanna_plateau", "windswept_savanna" -> "Savanna";
            case "taiga", "snowy_taiga", "old_growth_pine_taiga", "old_growth_spruce_taiga" -> "Taiga";
            case "snowy_plains", "ice_spikes", "snowy_slopes" -> "Snowy Plains";
            case "swamp", "mangrove_swamp" -> "Swamp";
            case "ocean", "deep_ocean", "cold_ocean", "deep_cold_ocean", "frozen_ocean",
                 "deep_frozen_ocean", "lukewarm_ocean", "deep_lukewarm_ocean", "warm_ocean" -> "Ocean";
            case "river", "frozen_river" -> "River";
            case "beach", "snowy_beach", "stony_shore" -> "Beach";
            case "windswept_hills", "windswept_gravelly_hills", "windswept_forest" -> "Mountains";
            case "cherry_grove" -> "Cherry Grove";
            case "dark_forest" -> "Dark Forest";
            case "birch_forest", "old_growth_birch_forest" -> "Birch Forest";
            case "mushroom_fields" -> "Mushroom Fields";
            case "badlands", "eroded_badlands", "wooded_badlands" -> "Badlands";
            case "meadow" -> "Meadow";
            case "grove" -> "Grove";
            case "stony_peaks", "jagged_peaks", "frozen_peaks" -> "Peaks";
            case "deep_dark" -> "Deep Dark";
            case "lush_caves" -> "Lush Caves";
            case "dripstone_caves" -> "Dripstone Caves";
            case "the_void" -> "The Void";
            case "the_nether", "nether_wastes" -> "Nether";
            case "crimson_forest" -> "Crimson Forest";
            case "warped_forest" -> "Warped Forest";
            case "soul_sand_valley" -> "Soul Sand Valley";
            case "basalt_deltas" -> "Basalt Deltas";
            case "the_end", "end_barrens", "end_highlands", "end_midlands", "small_end_islands" -> "End";
            default -> capitalizar(path);
        };
    }

    /**
     * Turns underscores into spaces, skips the empty pieces left by doubled underscores and
     * capitalises each word, so "pale_garden" becomes "Pale Garden"; an empty path yields "Biome".
     */
    private static String capitalizar(String path) {
        String[] partes = path.replace('_', ' ').split(" ");
        StringBuilder sb = new StringBuilder();
        for (String parte : partes) {
            if (parte.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(parte.charAt(0))).append(parte.substring(1));
        }
        return sb.length() == 0 ? "Biome" : sb.toString();
    }

    /**
     * Each tile slides up by 10 px and fades in according to `entrada`; the push and pop keep the
     * translation from leaking into later drawing.
     */
    private void tile(AppContext ctx, int x, int y, int w, String label, String value, int moonPhase, int ordem) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        float e = entrada(ordem);
        g.pose().pushPose();
        // e = 0 draws the tile 10 px low, and e = 1 draws it in place.
        g.pose().translate(0, (1f - e) * 10, 0);
        final int tyy = y;
        Motion.withAlpha(g, e, () -> {
            roundedPanel(g, x, tyy, w, TILE_H, 12, cardOf(th), 0);
            drawScaled(g, ctx.font(), label, x + 12, tyy + 10, 0.85f, mutedOf(th));
            // A moon icon on the right narrows the text width from w − 24 to w − 46.
            if (moonPhase > 0) {
                lua(g, x + w - 22, tyy + 28 + 2, 12, moonPhase - 1);
                drawScaled(g, Fonts.bold(), fit(ctx, value, (int) ((w - 46) / 1.2f)), x + 12, tyy + 26, 1.2f, th.onSurface);
            } else drawScaled(g, Fonts.bold(), fit(ctx, value, (int) ((w - 24) / 1.2f)), x + 12, tyy + 26, 1.2f, th.onSurface);
        });
        g.pose().popPose();
    }

    // ---- Ícones desenhados com fill --------------

    private static void sol(GuiGraphics g, int cx, int cy, int r) {
        // The corona is a ring between r + 4 and r + 7 at low alpha, drawn first so the discs
        // cover its inner edge.
        arc(g, cx, cy, r + 7, r + 4, TAU, withAlpha(SUN, 0x32)); // coroa
        disc(g, cx, cy, r, SUN);
        disc(g, cx, cy, r - 6, SUN_HI);
        // Eight rays at 45° steps run from r + 9 to r + 16.
        for (int n = 0; n < 8; n++) raio(g, cx, cy, n * Math.PI / 4, r + 9, r + 16, 3, SUN);
    }

    /** Um raio do sol: varre a linha inteira, espessura em píxeis. */
    private static void raio(GuiGraphics g, int cx, int cy, double ang, int de, int ate, int esp, int cor) {
        // A unit direction with angle 0 pointing up, matching `particulas` and `arc`.
        double dx = Math.sin(ang), dy = -Math.cos(ang);
        // Half the thickness: a thickness of 3 stamps a 3 × 3 square at each step, and a thickness
        // of 1 stamps single pixels.
        int meia = Math.max(0, esp / 2);
        for (int i = de; i <= ate; i++)
            g.fill(cx + (int) Math.round(dx * i) - meia, cy + (int) Math.round(dy * i) - meia,
                    cx + (int) Math.round(dx * i) + meia + 1, cy + (int) Math.round(dy * i) + meia + 1, cor);
    }

    private static String maiuscula(String s) {
        // Null or empty input is returned unchanged.
        return s == null || s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Degradê de borda em listras de 1px: {@code paraEsquerda} cobre mais a beirada esquerda. */
    private static void esmaecer(GuiGraphics g, int x, int y, int larg, int alt, int cor, boolean paraEsquerda) {
        for (int i = 0; i < larg; i++) {
            // Alpha ramps across the stripes: without `paraEsquerda`, i = 0 gets 255 / 12 ≈ 21 and
            // the last stripe 255, so the opaque edge is on the right; with it, the ramp is
            // mirrored.
            int a = Math.round(255f * (paraEsquerda ? (larg - i) : (i + 1)) / larg);
            g.fill(x + i, y, x + i + 1, y + alt, withAlpha(cor, a));
        }
    }

    /** Lua pela fase do jogo: disco cheio com o terminador em corte de cos(2πφ/8). */
    private static void lua(GuiGraphics g, int cx, int cy, int r, int fase) {
        disc(g, cx, cy, r, MOON_DARK); // a parte escura, sutil sobre o céu
        // c is 1 for phase 0, 0 for phases 2 and 6, and −1 for phase 4.
        double c = Math.cos(TAU * fase / 8.0);
        for (int dy = -r; dy <= r; dy++) {
            int half = (int) Math.round(Math.sqrt((double) r * r - (double) dy * dy));
            if (half <= 0) continue;
            int term = (int) Math.round(c * half);
            // Phases 0 to 4 light from the left rim to cx + term: phase 0 lights the whole row,
            // phase 2 the left half, and phase 4 nothing because x2 equals x1; phases 5 to 7 light
            // from cx − term to the right rim.
            int x1 = fase <= 4 ? cx - half : cx - term;
            int x2 = fase <= 4 ? cx + term : cx + half;
            if (x2 > x1) g.fill(x1, cy + dy, x2, cy + dy + 1, MOON);
        }
        // Crater offsets are written for r = 28 and scaled by r / 28.
        if (r >= 16) { // crateras só se a lua é grande o bastante para ter crateras
            int[][] cr = {{-8, -7, 5}, {6, 3, 4}, {-3, 9, 3}};
            for (int[] p : cr) {
                int px = cx + p[0] * r / 28, py = cy + p[1] * r / 28;
                // A crater is drawn only when its centre is on the lit side, using the same
                // terminator rule at the crater's row.
                int meia = (int) Math.round(Math.sqrt(Math.max(0, (double) r * r - (double) (py - cy) * (py - cy))));
                int term = (int) Math.round(c * meia);
                boolean aceso = fase <= 4 ? px <= cx + term : px >= cx - term;
                // The crater radius never drops below 2 px.
                if (aceso) disc(g, px, py, Math.max(2, p[2] * r / 28), 0xFFD3DAEC);
            }
        }
    }

    /**
     * Three overlapping discs sit on a rounded bar that flattens the bottom of the cloud.
     */
    private static void nuvem(GuiGraphics g, int cx, int cy, int cor) {
        disc(g, cx - 14, cy + 4, 13, cor);
        disc(g, cx + 2, cy - 4, 17, cor);
        disc(g, cx + 19, cy + 5, 11, cor);
        roundedPanel(g, cx - 26, cy + 4, 54, 13, 6, cor, 0);
    }

    private static void miniIcone(GuiGraphics g, int cx, int cy, boolean noite, boolean chuva, boolean trovoada, int fase) {
        if (trovoada) {
            disc(g, cx - 5, cy - 1, 5, CLOUD_DARK);
            disc(g, cx + 3, cy - 3, 6, CLOUD_DARK);
            g.fill(cx - 9, cy - 1, cx + 9, cy + 4, CLOUD_DARK);
            mask(g, BOLT_MASK, cx - 3, cy + 5, 1, BOLT);
        } else if (chuva) {
            disc(g, cx - 5, cy - 1, 5, CLOUD);
            disc(g, cx + 3, cy - 3, 6, CLOUD);
            g.fill(cx - 9, cy - 1, cx + 9, cy + 4, CLOUD);
            g.fill(cx - 5, cy + 6, cx - 4, cy + 10, DROP);
            g.fill(cx, cy + 6, cx + 1, cy + 10, DROP);
            g.fill(cx + 5, cy + 6, cx + 6, cy + 10, DROP);
        } else if (noite) lua(g, cx, cy, 8, fase);
        else {
            disc(g, cx, cy, 7, SUN);
            for (int n = 0; n < 8; n++) raio(g, cx, cy, n * Math.PI / 4, 9, 12, 1, SUN);
        }
    }

    /**
     * Scans the annulus row by row and fills each horizontal run of covered pixels as one
     * rectangle, instead of one fill per pixel.
     */
    private static void arc(GuiGraphics g, int cx, int cy, int rOut, int rIn, double sweep, int color) {
        if (rOut <= 0 || sweep <= 0) return;
        int ro2 = rOut * rOut, ri2 = rIn * rIn;
        boolean full = sweep >= TAU;
        for (int dy = -rOut; dy <= rOut; dy++) {
            // MIN_VALUE marks "no run open" on the current row.
            int run = Integer.MIN_VALUE;
            for (int dx2 = -rOut; dx2 <= rOut; dx2++) {
                int d2 = dx2 * dx2 + dy * dy;
                boolean on = d2 <= ro2 && d2 >= ri2;
                if (on && !full) {
                    // atan2(dx, −dy) measures the angle clockwise from straight up; negative
                    // results are moved into 0 to 2π before comparing with the sweep.
                    double a = Math.atan2(dx2, -dy);
                    if (a < 0) a += TAU;
                    on = a <= sweep;
                }
                if (on) {
                    if (run == Integer.MIN_VALUE) run = dx2;
                } else if (run != Integer.MIN_VALUE) {
                    // The run ends just before dx2, since that pixel is outside.
                    g.fill(cx + run, cy + dy, cx + dx2, cy + dy + 1, color);
                    run = Integer.MIN_VALUE;
                }
            }
            // A run still open at the right edge closes at rOut + 1 so the last column is
            // included.
            if (run != Integer.MIN_VALUE) g.fill(cx + run, cy + dy, cx + rOut + 1, cy + dy + 1, color);
        }
    }

    /**
     * A disc is an annulus with inner radius 0 and a full sweep, so the angle test is skipped.
     */
    private static void disc(GuiGraphics g, int cx, int cy, int r, int color) { arc(g, cx, cy, r, 0, TAU, color); }

    /**
     * Each '#' becomes an s × s square; any other character stays empty.
     */
    private static void mask(GuiGraphics g, String[] m, int x, int y, int s, int color) {
        for (int r = 0; r < m.length; r++) {
            String linha = m[r];
            for (int i = 0; i < linha.length(); i++)
                if (linha.charAt(i) == '#') g.fill(x + i * s, y + r * s, x + (i + 1) * s, y + (r + 1) * s, color);
        }
    }

    /** Arredonda as quinas inferiores do hero pintando-as com a cor do fundo. */
    private static void arredondarBase(GuiGraphics g, int x, int y, int w, int h, int r, int cor) {
        for (int i = 0; i < r; i++) {
            // Rows are counted up from the bottom: with r = 16, the bottom row (i = 0) is inset
            // round(16 − √31) = 10 px, and the top corner row (i = 15) is inset 0 and skipped.
            int recuo = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            if (recuo <= 0) continue;
            int linha = y + h - i - 1;
            g.fill(x, linha, x + recuo, linha + 1, cor);
            g.fill(x + w - recuo, linha, x + w, linha + 1, cor);
        }
    }

    @Override
    public boolean mouseScrolled(AppContext ctx, double mouseX, double mouseY, double scrollX, double scrollY) {
        // Always consumes the wheel event and passes 34 to `wheel` along with the scroll delta.
        horas.wheel(scrollY, 34f);
        return true;
    }

    @Override
    public boolean mouseDragged(AppContext ctx, double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Arrastar move o carrossel.
        horas.dragBy((float) dragX);
        return true;
    }

    @Override public boolean mouseReleased(AppContext ctx, double mouseX, double mouseY, int button) {
        // A release not preceded by a click here is left unhandled and triggers no fling.
        if (!arrastando) return false;
        arrastando = false;
        horas.fling(); // o carrossel escorrega e para
        return true;
    }

    @Override
    public boolean mouseClicked(AppContext ctx, double mouseX, double mouseY, int button) {
        // Any click refreshes the biome on the next frame and begins a drag for the fling that
        // follows.
        ultimaConsultaMs = 0; // força reconsulta de bioma/tempo imediata
        arrastando = true;
        return true;
    }
}
