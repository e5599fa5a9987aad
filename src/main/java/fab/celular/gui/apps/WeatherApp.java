/*
 * Renders a weather panel from the live client world. render reads time of day, rain, thunder and
 * moon phase on every frame. atualizarBioma copies the biome name, base temperature and
 * precipitation flags into cached fields at most once per 500ms, or on the next frame after a
 * click. Every temperature, hourly slot and tomorrow's forecast is then derived from those values
 * by static helpers that use no randomness. Sky, sun, moon, clouds and bolts are built from filled
 * rectangles through arc, disc, mask and raio, and the hourly strip's offset lives in a
 * Motion.Scroll driven by wheel, drag and release events.
 */
package fab.celular.gui.apps;

import fab.celular.client.ClientPrefs;
import fab.celular.gui.AppContext;
import fab.celular.gui.DeviceLayout;
import fab.celular.gui.DeviceTheme;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_6880;
import net.minecraft.class_746;

/**
 * Clima: lê o <b>bioma do jogador</b> e o <b>estado atual</b> do mundo (hora,
 * chuva, trovoada, fase da lua) pra montar um painel com cabeçalho, previsão
 * por hora, amanhã e uma grade de detalhes, tudo a partir dos dados do próprio
 * jogo.
 *
 *  • A faixa de horas rola com a roda, com arrasto do mouse e fling ao soltar.
 *  • Modo Bateria desliga as partículas do cabeçalho.
 *
 * Bioma e temperatura base são consultados no máximo a cada 500ms.
 */
public final class WeatherApp extends AppScreen {

    // Cores fixas do cabeçalho e dos ícones
    private static final double TAU = Math.PI * 2.0;
    private static final int TXT = 0xFFF4F8FD, MUT = 0xC0DCE6F2, GLASS = 0x2EFFFFFF;
    private static final int SUN = 0xFFFFC93C, SUN_HI = 0xFFFFE898, MOON = 0xFFE9EDF8;
    private static final int MOON_DARK = 0x66101828, CLOUD = 0xFFD6DEE9, CLOUD_DARK = 0xFF8E99A8;
    private static final int DROP = 0xFF8FD3FF, BOLT = 0xFFFFD84A;
    private static final int[][] CEU = {
            {0xFF191C24, 0xFF454D5E},  // trovoada
            {0xFF0C1020, 0xFF243050},  // chuva noite
            {0xFF31465E, 0xFF6E8AA4},  // chuva dia
            {0xFF070B1C, 0xFF2A3A72},  // limpo noite
            {0xFF1E7BD6, 0xFF8FD0F5},  // limpo dia
    };
    /**
     * Indexed directly by the 0..2 value computed for tomorrow in render, so the order must stay 0
     * clear, 1 rain, 2 storm.
     */
    private static final String[] PREVISAO = {"Clear", "Rain", "Storm"};
    /**
     * Indexed by the world's moon phase value 0..7; lua draws index 0 fully lit and index 4 dark,
     * matching this order.
     */
    private static final String[] FASES = {"Full", "Waning Gibbous", "Last Quarter", "Waning Crescent",
            "New", "Waxing Crescent", "First Quarter", "Waxing Gibbous"};
    /** Faixas da temperatura base do bioma: gélido (&lt;0.15), frio (&lt;0.5),
     *  temperado (&lt;0.95), quente (resto) → °. */
    private static final float[] FAIXA_INICIO = {0.15f, 0.5f, 0.95f};
    /**
     * Has one more entry than FAIXA_INICIO: the last value is used when the base temperature is
     * 0.95 or higher.
     */
    private static final int[] FAIXA_GRAUS = {-6, 8, 22, 34};

    /**
     * The hero, hourly card, tomorrow card and two tile rows stack vertically in render, each
     * followed by an 8px gap.
     */
    private static final int HERO_H = 170, PAD = 12, HOURS_H = 92, TOM_H = 52, TILE_H = 56;
    /**
     * Strip content is HOURS*(HOUR_W+HOUR_GAP) = 520px wide, which sets the scroll maximum in
     * render.
     */
    private static final int HOUR_W = 46, HOUR_GAP = 6, HOURS = 10;
    private static final String[] BOLT_MASK = {"..###.", ".###..", "###...", "######", "..###.",
            ".###..", "###...", "##....", "#....."};

    /** Cache do estado (consultado no máximo 2×/s, não 60×/s). */
    private String biomaCache = "…";
    /**
     * Defaults shown until the first query fills them or if a query fails partway.
     */
    private float tempBaseCache = 0.5f;
    private boolean chuvaNoBiomaCache = true, neveCache = false;
    /**
     * Zero makes the first render query at once, because the elapsed time since zero is far above
     * 500ms.
     */
    private long ultimaConsultaMs = 0;
    /** Rolagem horizontal da faixa de horas (roda, arrasto e fling ao soltar). */
    private final Motion.Scroll horas = new Motion.Scroll();
    private final Motion.Timer abertura = new Motion.Timer();
    private long inicioMs = Motion.now();
    /**
     * Set by mouseClicked and cleared by mouseReleased, so a fling only follows a press that this
     * screen saw.
     */
    private boolean arrastando;

    public WeatherApp() { super("Weather", 14); }

    /**
     * Restarts the entry animation and particle clock and snaps the strip back to offset 0 each
     * time the app opens.
     */
    @Override
    public void onOpen(AppContext ctx) { abertura.start(); inicioMs = Motion.now(); horas.snap(0f); }

    // Cores de superfície por tema (escuro / claro).
    private static int bgOf(DeviceTheme t) { return t.dark ? 0xFF0F1218 : 0xFFF5F7FA; }
    private static int cardOf(DeviceTheme t) { return t.dark ? 0xFF1A1F2A : 0xFFFFFFFF; }
    private static int highOf(DeviceTheme t) { return t.dark ? 0xFF242A38 : 0xFFEDF0F5; }
    private static int mutedOf(DeviceTheme t) { return t.dark ? 0xFFA3ACBC : 0xFF5B6472; }

    /**
     * Draws top to bottom: background, hero with sky gradient and particles, hourly strip,
     * tomorrow card, then the 2×2 tile grid.
     */
    @Override
    public void render(AppContext ctx, int mouseX, int mouseY, float partialTick) {
        class_332 g = ctx.graphics();
        DeviceLayout lay = ctx.layout();
        DeviceTheme th = ctx.theme();
        var bold = Fonts.bold();
        int x = lay.screenX, y = lay.screenY + 22, w = lay.screenW;
        // Keeps at least 80px of height even when the nav bar sits above y.
        int h = Math.max(80, lay.navBarY - y);
        g.method_25294(x, y, x + w, y + h, bgOf(th));

        class_310 mc = class_310.method_1551();
        class_746 p = mc.field_1724;
        // Returns before any world read, so everything below may assume both player and world
        // exist.
        if (p == null || mc.field_1687 == null) {
            drawCentered(ctx, "Connecting…", x, y + 40, w, mutedOf(th));
            return;
        }
        long dayTime = mc.field_1687.method_8532();
        // floorMod keeps t in 0..23999 even for a negative day time.
        long t = Math.floorMod(dayTime, 24000L);
        // Tick 0 maps to 06:00, so t = 18000 gives (18 + 6) % 24 = 0, midnight.
        int hora = horaDoDia(t, 0);
        // Minutes come from the remainder within the hour: t = 6500 gives 500*60/1000 = 30, and
        // with hour 12 hhmm prints "12:30".
        int minuto = (int) ((t % 1000) * 60 / 1000);
        // Days are counted from 1: a day time of 30000 gives floorDiv 1, shown as "Day 2".
        long dia = Math.floorDiv(dayTime, 24000L) + 1L;
        boolean noite = ehNoite(hora);
        boolean chovendo = mc.field_1687.method_8419();
        boolean trovoada = mc.field_1687.method_8546();
        int fase = mc.field_1687.method_30273();
        // anim counts 50ms units (20 per second); particle speeds, the star twinkle and the
        // lightning period are all in these units.
        double anim = (Motion.now() - inicioMs) / 50.0;
        atualizarBioma(mc, p);

        // ── layout: cabeçalho em gradiente + cards
        int[] ceu = ceu(noite, chovendo, trovoada);
        // The strip is inset by both paddings plus 16px: for w = 200, stripW = 160 and the scroll
        // max becomes 520 - 160 = 360.
        int stripW = w - PAD * 2 - 16;
        // Recomputed each frame so a layout width change clamps the scroll range at once.
        horas.setMax(Math.max(0, HOURS * (HOUR_W + HOUR_GAP) - stripW));
        // The offset also drives the parallax below: horasPos 100 gives 100*0.05 = 5, so the icon
        // moves 5px left; from 160 on it stays at 8.
        float horasPos = horas.get();
        // paralaxe sutil: o ícone do cabeçalho desloca até 8px com a rolagem da faixa de horas
        int par = -Math.round(Math.min(8f, horasPos * 0.05f));

        g.method_25296(x, y, x + w, y + HERO_H, ceu[0], ceu[1]);
        // In battery saver only the static gradient is drawn behind the hero text.
        if (!ClientPrefs.batterySaver()) {
            particulas(g, x, y, w, HERO_H, anim, noite, chovendo, trovoada, neveCache, par);
        }
        // texto sobre o céu claro de dia limpo: escuro
        boolean baseClara = !noite && !chovendo && !trovoada;
        // A clear daytime sky only occurs in the baseClara case, so only then are secondary and
        // condition texts switched to dark tones.
        int heroMut = baseClara ? 0xE015426B : MUT;

        // hero: localização + hora, sensação térmica, ícone de cena, extremos
        String bioma = fit(ctx, biomaCache, (int) ((w - PAD * 8) / 1.2f));
        // The fit width is divided by 1.2 because the text is then drawn at 1.2× scale, keeping
        // the scaled result inside the hero.
        drawScaled(g, bold, bioma, x + PAD + 4, y + 14, 1.2f, TXT);
        draw(ctx, "Day " + dia + "  ·  " + hhmm(hora, minuto), x + PAD + 4, y + 32, heroMut);

        int icx = x + w - 30 - 32 + par, icy = y + 92;
        // Same helper as the hourly slots and tomorrow card, so all displayed temperatures agree
        // for a given biome band.
        int temp = temperatura(tempBaseCache, noite, chovendo);
        // Feels-like is 2° below the temperature in rain or thunder and 2° above otherwise.
        int sensacao = temp + (chovendo || trovoada ? -2 : 2);
        // Branch order sets priority: thunder beats rain, rain beats night, and only a dry day
        // shows the sun.
        if (trovoada) { nuvem(g, icx, icy - 14, CLOUD_DARK); mask(g, BOLT_MASK, icx - 10, icy + 6, 3, BOLT); }
        else if (chovendo) {
            // When neveCache is set, the cloud and falling marks switch to snow tones in place of
            // rain colors.
            nuvem(g, icx, icy - 12, neveCache ? 0xFFEFF5FF : CLOUD);
            for (int i = 0; i < 4; i++) roundedPanel(g, icx - 22 + i * 14, icy + 12 + (i % 2) * 5, 3, 10, 1, neveCache ? 0xFFEAF6FF : DROP, 0);
        } else if (noite) lua(g, icx, icy - 6, 28, fase);
        else sol(g, icx, icy - 6, 24);
        // a temperatura conta de 0 até o valor em 600ms (OUT_CUBIC)
        int tempMostrada = Math.round(temp * abertura.t(600, Motion.OUT_CUBIC));
        // tempMostrada scales temp by the eased 0..1 open progress, so the number counts up from 0
        // during the first 600ms.
        drawScaled(g, bold, tempMostrada + "°", x + PAD + 4, y + 56, 3.2f, TXT);
        drawScaled(g, bold, condicao(noite, chovendo, trovoada, neveCache), x + PAD + 4, y + 100, 1.2f,
                baseClara ? 0xFF0E3358 : TXT);
        // máxima/mínima derivadas da temperatura base do bioma
        draw(ctx, "Feels like " + sensacao + "°  ·  " + faseNome(fase) + " Moon", x + PAD + 4, y + 122, heroMut);
        // High and low share one band and one rain flag, so they always differ by exactly the 6°
        // night offset.
        int maxT = temperatura(tempBaseCache, false, chovendo);
        int minT = temperatura(tempBaseCache, true, chovendo);
        drawScaled(g, bold, "High " + maxT + "°   Low " + minT + "°", x + PAD + 4, y + 142, 0.85f, heroMut);

        // quinas inferiores do cabeçalho arredondadas
        arredondarBase(g, x, y, w, HERO_H, 16, bgOf(th));

        // PREVISÃO POR HORA (faixa rolável)
        int cardW = w - PAD * 2;
        int proxY = y + HERO_H + 8;
        roundedPanel(g, x + PAD, proxY, cardW, HOURS_H, 12, cardOf(th), 0);
        drawScaled(g, bold, "HOURLY", x + PAD + 12, proxY + 9, 0.85f, mutedOf(th));
        int stripX = x + PAD + 8, stripY = proxY + 24;
        // Clips to the strip so partly scrolled slots are cut at its edges; the finally below
        // removes the clip even if drawing throws.
        scissorLogical(ctx, stripX, stripY, stripX + stripW, stripY + 62);
        try {
            for (int i = 0; i < HOURS; i++) {
                // Slots are laid out left to right and shifted by the scroll offset, rounded to
                // whole pixels.
                int hx = stripX + i * (HOUR_W + HOUR_GAP) - Math.round(horasPos);
                // Skips slots entirely outside the visible strip, with a 2px margin on each side.
                if (hx + HOUR_W < stripX - 2 || hx > stripX + stripW + 2) continue; // fora da faixa visível
                // Slot i uses offset i+1 from the current hour; rain and thunder reuse the current
                // state, so only day and night vary along the strip.
                int fh = horaDoDia(t, i + 1);
                boolean fNoite = ehNoite(fh);
                boolean agora = i == 0;
                roundedPanel(g, hx, stripY, HOUR_W, 60, 12,
                        agora ? withAlpha(corDeDestaque(th), 60)
                                : highOf(th), 0);
                // Slot 0 gets the accent background and a "Now" label in place of its hour text.
                if (agora) drawCentered(g, bold, "Now", hx, stripY + 6, HOUR_W, corDeDestaque(th));
                else drawCentered(ctx, fh + ":00", hx, stripY + 6, HOUR_W, mutedOf(th));
                miniIcone(g, hx + HOUR_W / 2, stripY + 30, fNoite, chovendo, trovoada, fase);
                drawCentered(g, bold, temperatura(tempBaseCache, fNoite, chovendo) + "°",
                        hx, stripY + 46, HOUR_W, th.onSurface);
            }
        } finally {
            semRecorte(ctx);
        }
        // máscaras laterais: esmaecem a faixa de horas nas bordas do forecast
        esmaecer(g, stripX + stripW - 12, stripY, 12, 60, cardOf(th), false);
        if (horasPos > 1f) esmaecer(g, stripX, stripY, 12, 60, cardOf(th), true);

        // AMANHÃ: previsão determinística pelo dia do jogo
        int amaY = proxY + HOURS_H + 8;
        roundedPanel(g, x + PAD, amaY, cardW, TOM_H, 12, cardOf(th), 0);
        long amanha = dia + 1;
        // Tomorrow's weather depends only on its day number: day 3 gives 93 mod 3 = 0 (Clear), day
        // 2 gives 62 mod 3 = 2 (Storm).
        int sorte = (int) Math.floorMod(amanha * 31L, 3L);
        boolean pChuva = sorte == 1, pTrov = sorte == 2;
        roundedPanel(g, x + PAD + 10, amaY + 10, 32, 32, 16, highOf(th), 0);
        miniIcone(g, x + PAD + 26, amaY + 26, false, pChuva || pTrov, pTrov, fase);
        draw(g, bold, "Tomorrow · Day " + amanha, x + PAD + 52, amaY + 14, th.onSurface);
        draw(ctx, PREVISAO[sorte], x + PAD + 52, amaY + 28, mutedOf(th));
        // Rain and storm both count as rain for the temperature shift.
        int tMax = temperatura(tempBaseCache, false, pChuva || pTrov);
        int tMin = temperatura(tempBaseCache, true, pChuva || pTrov);
        drawScaledRight(g, bold, tMax + "°", x + PAD + cardW - 46, amaY + 16, 1.2f, th.onSurface);
        drawRight(g, ctx.font(), tMin + "°", x + PAD + cardW - 14, amaY + 22, mutedOf(th));

        // GRADE 2×2 de detalhes
        int tileW = (cardW - 8) / 2;
        // The tiles' last argument is the entry order 0..3, so they fade in one after another,
        // 40ms apart.
        int tileY = amaY + TOM_H + 8;
        tile(ctx, x + PAD, tileY, tileW, "HUMIDITY", umidade(), 0, 0);
        tile(ctx, x + PAD + tileW + 8, tileY, tileW, "ALTITUDE", "Y " + p.method_24515().method_10264(), 0, 1);
        // Passes fase+1 so that phase 0 (full) still draws its moon: in tile, 0 means no moon.
        tile(ctx, x + PAD, tileY + TILE_H + 8, tileW, "MOON PHASE",
                maiuscula(faseNome(fase)), fase + 1, 2);
        tile(ctx, x + PAD + tileW + 8, tileY + TILE_H + 8, tileW, "BIOME", fit(ctx, biomaCache, tileW - 20), 0, 3);
    }

    // ── Entrada graciosa ───────────────────

    /** Progresso de cada card: sobe 10px e desvanece, com escalona de 40ms. */
    private float entrada(int ordem) {
        // Returns full progress with reduced motion or before onOpen has started the timer, so
        // tiles are never stuck hidden.
        if (Motion.reduced() || !abertura.started()) return 1f;
        // Each tile waits ordem*40ms and then eases over 300ms: tile 3 starts at 120ms and settles
        // at 420ms.
        return Motion.OUT_CUBIC.apply(Motion.clamp((abertura.elapsedMs() - ordem * 40L) / 300f));
    }

    // ── Partículas do hero ──

    private static void particulas(class_332 g, int x, int y, int w, int h, double anim,
                                   boolean noite, boolean chuva, boolean trovoada, boolean neve, int par) {
        // Falling marks for rain or thunder, twinkling stars for a clear night, orbiting dots for
        // a clear day.
        if (chuva || trovoada) {
            int n = 18;
            for (int i = 0; i < n; i++) {
                // Multiplying i by 97 and wrapping by the inner width spreads the 18 marks across
                // the hero without randomness.
                int px = x + 8 + (i * 97) % Math.max(1, w - 16);
                double speed = neve ? 0.6 : 2.6;
                if (neve) px += (int) Math.round(Math.sin(anim / 14.0 + i) * 3); // deriva da queda lenta
                // The double modulo keeps py inside 0..h-1, so each mark wraps from bottom to top;
                // snow falls at 0.6 units per step, rain at 2.6.
                int py = y + (int) (((anim * speed + i * 53) % h + h) % h);
                if (neve) g.method_25294(px, py, px + 2, py + 2, 0xB0EAF6FF);
                else g.method_25294(px, py, px + 1, py + 7, 0x66DFF3FF);
            }
            if (trovoada) {
                // 80 units is 4 seconds; during the first 3 units (150ms) a white overlay fades
                // from alpha 48 to 0.
                double flash = anim % 80.0; // relâmpago: 3 ticks a cada 80
                if (flash < 3) g.method_25294(x, y, x + w, y + h, withAlpha(0xFFFFFFFF, (int) (48 * (1.0 - flash / 3.0))));
            }
        } else if (noite) {
            for (int i = 0; i < 16; i++) {
                int px = x + 10 + (i * 71) % Math.max(1, w - 20);
                int py = y + 10 + (i * 37) % Math.max(1, h - 60);
                // Alpha swings between 60 and 120 as the sine runs from -1 to 1, with each star
                // offset in phase by i.
                int alpha = 60 + (int) (60 * (1.0 + Math.sin(anim / 10.0 + i)) / 2.0);
                g.method_25294(px, py, px + 2, py + 2, withAlpha(0xFFFFFFFF, alpha));
            }
        } else { // dia limpo: pontos girando em volta do sol, acompanhando a paralaxe
            // Uses the same center formula as the hero icon in render, including par, so the dots
            // stay around the sun while it shifts.
            int cx = x + w - 30 - 32 + par, cy = y + 92;
            for (int i = 0; i < 12; i++) {
                double a = i * TAU / 12.0 + anim / 90.0;
                // Radii cycle through 44, 50 and 56 so the 12 dots form three staggered rings.
                int r = 44 + (i % 3) * 6;
                int px = cx + (int) Math.round(Math.sin(a) * r);
                int py = cy - (int) Math.round(Math.cos(a) * r);
                g.method_25294(px, py, px + 2, py + 2, 0x55FFF2B0);
            }
        }
    }

    // ── Estado do mundo (cache) ──────────────

    private void atualizarBioma(class_310 mc, class_746 p) {
        long agora = System.currentTimeMillis();
        // Caller runs this every frame; this guard limits world lookups to once per 500ms, and
        // mouseClicked bypasses it by zeroing the timestamp.
        if (agora - ultimaConsultaMs < 500) return; // no máximo 2×/s
        ultimaConsultaMs = agora;
        try {
            class_2338 pos = p.method_24515();
            // Looks up the biome holder at the player's block position; the holder gives both the
            // biome value and, when present, its registry key.
            class_6880<class_1959> holder = mc.field_1687.method_23753(pos);
            class_1959 b = holder.comp_349();
            tempBaseCache = b.method_8712();
            chuvaNoBiomaCache = b.method_48163();
            // neveCache is true only when the biome's precipitation at this position equals the
            // one constant compared here; it selects the snow visuals.
            neveCache = b.method_48162(pos) == class_1959.class_1963.field_9383;
            // The key's path is mapped to a display name; a holder without a key shows "Unknown
            // Biome".
            biomaCache = holder.method_40230()
                    .map(k -> biomaPtBr(k.method_29177().method_12832()))
                    .orElse("Unknown Biome");
        } catch (Throwable t) {
            // Only the name is reset on failure; temperature and precipitation keep their last
            // successful values.
            biomaCache = "Unknown Biome";
        }
    }

    private String umidade() {
        // No precipitation in the biome wins over snow.
        if (!chuvaNoBiomaCache) return "Dry";
        return neveCache ? "Snowy" : "Humid";
    }

    // ── Derivações puras (determinísticas, sem RNG) ──────────────────

    /** Paleta do céu: 0 trovoada · 1 chuva noite · 2 chuva dia · 3 noite limpa · 4 dia limpo. */
    private static int[] ceu(boolean noite, boolean chovendo, boolean trovoada) {
        // Thunder uses one palette regardless of day or night; rain and clear each have a night
        // and day variant.
        if (trovoada) return CEU[0];
        if (chovendo) return CEU[noite ? 1 : 2];
        return CEU[noite ? 3 : 4];
    }

    private static int horaDoDia(long ticks, int adiante) {
        // adiante shifts whole hours: ticks 5000 with adiante 3 gives (5 + 6 + 3) % 24 = 14.
        return (int) ((ticks / 1000L + 6 + adiante) % 24);
    }

    /**
     * Night covers hours 18 through 5, so 06:00 counts as day and 18:00 as night.
     */
    private static boolean ehNoite(int hora) { return hora >= 18 || hora < 6; }

    /** Faixa → graus; à noite −6°, com chuva +2° em biomas quentes e −3° nos demais. */
    private static int temperatura(float base, boolean noite, boolean chovendo) {
        // Starts at the last band and breaks on the first threshold above base: base 0.3 fails
        // 0.15, passes 0.5, giving band 1 = 8°.
        int faixa = FAIXA_GRAUS.length - 1;
        for (int i = 0; i < FAIXA_INICIO.length; i++) {
            if (base < FAIXA_INICIO[i]) { faixa = i; break; }
        }
        int graus = FAIXA_GRAUS[faixa] - (noite ? 6 : 0);
        // Continuing that example at night in rain: 8 - 6 - 3 = -1°; a base of 1.2 in daytime rain
        // gives 34 + 2 = 36°.
        if (chovendo) graus += base >= 0.95f ? 2 : -3;
        return graus;
    }

    /**
     * Snow wording appears only while raining, and thunder overrides every other condition.
     */
    private static String condicao(boolean noite, boolean chovendo, boolean trovoada, boolean neve) {
        if (trovoada) return "Storm";
        if (!chovendo) return noite ? "Clear night" : "Clear";
        if (neve) return noite ? "Snowy night" : "Snow";
        return noite ? "Rainy night" : "Rain";
    }

    private static String hhmm(int h, int m) {
        // Pads hour and minute to two digits, so (6, 5) becomes "06:05".
        return (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
    }

    private static String faseNome(int fase) {
        // Any phase outside 0..7 falls back to the last name in FASES.
        return fase >= 0 && fase < FASES.length ? FASES[fase] : FASES[FASES.length - 1];
    }

    /** Nome legível do bioma a partir do caminho do id; desconhecidos viram "Title Case". */
    private static String biomaPtBr(String path) {
        // Groups several biome id paths under one display name; paths not listed are title-cased
        // from the id.
        return switch (path) {
            case "plains", "sunflower_plains" -> "Plains";
            case "forest", "flower_forest" -> "Forest";
            case "desert" -> "Desert";
            case "jungle", "sparse_jungle", "bamboo_jungle" -> "Jungle";
            case "savanna", "savanna_plateau", "windswept_savanna" -> "Savanna";
            case "taiga", "snowy_taiga", "old_growth_pine_taiga", "old_growth_spruce_taiga" -> "Taiga";
            case "snowy_plains", "ice_spikes", "snowy_slopes" -> "Snowy Plains";
            case "swamp", "mangrove_swamp" -> "Swamp";
            case "ocean", "deep_ocean", "cold_ocean", "deep_cold_ocean", "frozen_ocean", "deep_frozen_ocean",
                    "lukewarm_ocean", "deep_lukewarm_ocean", "warm_ocean" -> "Ocean";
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

    /** "snowy_old_thing" → "Snowy Old Thing"; vazio vira "Biome". */
    private static String capitalizar(String path) {
        // Underscores become spaces and empty parts are skipped, so "a__b" yields "A B" with a
        // single space.
        String[] partes = path.replace('_', ' ').split(" ");
        StringBuilder sb = new StringBuilder();
        for (String parte : partes) {
            if (parte.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(parte.charAt(0))).append(parte.substring(1));
        }
        // A path that is empty or only underscores produces no words and returns "Biome".
        return sb.length() == 0 ? "Biome" : sb.toString();
    }

    // ── Mini-cards (grade 2×2) ────────────────────────────

    private void tile(AppContext ctx, int x, int y, int w, String label, String value, int moonPhase, int ordem) {
        class_332 g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        // e runs 0→1, so dy shrinks from 10px to 0 while alpha rises over the same curve.
        float e = entrada(ordem);
        float dy = (1f - e) * 10f; // sobe 10px enquanto desvanece
        // Pushes the matrix stack before translating; the matching pop after the alpha block keeps
        // the offset from leaking to later tiles.
        g.method_51448().method_22903();
        g.method_51448().method_46416(0f, dy, 0f);
        Motion.withAlpha(g, e, () -> {
            roundedPanel(g, x, y, w, TILE_H, 12, cardOf(th), 0);
            drawScaled(g, ctx.font(), label, x + 12, y + 10, 0.85f, mutedOf(th));
            // A positive moonPhase marks the moon tile; it reserves space on the right for the
            // icon, so the text fit width shrinks from w-24 to w-46.
            if (moonPhase > 0) { // célula da fase lunar: desenha a lua ao lado do texto
                lua(g, x + w - 22, y + 28 + 2, 12, moonPhase - 1);
                drawScaled(g, Fonts.bold(), fit(ctx, value, (int) ((w - 46) / 1.2f)), x + 12, y + 26, 1.2f, th.onSurface);
            } else {
                drawScaled(g, Fonts.bold(), fit(ctx, value, (int) ((w - 24) / 1.2f)), x + 12, y + 26, 1.2f, th.onSurface);
            }
        });
        g.method_51448().method_22909();
    }

    // ── Ícones ───────

    private static void sol(class_332 g, int cx, int cy, int r) {
        // Draws the halo ring first so the solid disc, highlight and rays paint over it.
        arc(g, cx, cy, r + 7, r + 4, TAU, withAlpha(SUN, 50)); // halo
        disc(g, cx, cy, r, SUN);
        disc(g, cx, cy, r - 6, SUN_HI);
        for (int n = 0; n < 8; n++) {
            // Eight rays at 45° steps, each from r+9 to r+16 out from the center.
            raio(g, cx, cy, n * Math.PI / 4.0, r + 9, r + 16, 3, SUN);
        }
    }

    /** Raio de quadrados esp×esp, da distância de até ate a partir de (cx,cy),
     *  no ângulo ang (0 = cima, sentido horário). */
    private static void raio(class_332 g, int cx, int cy, double ang, int de, int ate, int esp, int cor) {
        // sin and -cos turn the angle into a screen direction with 0 pointing up and angles
        // growing clockwise.
        double dx = Math.sin(ang), dy = -Math.cos(ang);
        // esp 3 gives meia 1, so each step paints a 3×3 square; esp 1 gives meia 0, a single
        // pixel.
        int meia = Math.max(0, esp / 2);
        for (int i = de; i <= ate; i++) {
            int px = cx + (int) Math.round(dx * i);
            int py = cy + (int) Math.round(dy * i);
            g.method_25294(px - meia, py - meia, px + meia + 1, py + meia + 1, cor);
        }
    }

    /** Primeira letra em maiúscula ("full" → "Full"). */
    private static String maiuscula(String s) {
        // Null and empty strings are returned unchanged.
        return s == null || s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Rampa de desvanecimento da máscara lateral da faixa de horas: alfa
     *  progressivo sobre a cor do card. */
    private static void esmaecer(class_332 g, int x, int y, int larg, int alt, int cor, boolean paraEsquerda) {
        for (int i = 0; i < larg; i++) {
            // With larg 12 and paraEsquerda false, alpha rises from 255/12 ≈ 21 at the first
            // column to 255 at the last; true reverses the ramp.
            int a = Math.round(255f * (paraEsquerda ? larg - i : i + 1) / larg);
            g.method_25294(x + i, y, x + i + 1, y + alt, withAlpha(cor, a));
        }
    }

    /** Lua por fase: disco escuro com a parte iluminada desenhada linha a linha
     *  até o terminador elíptico; crateras só em raios ≥ 16. */
    private static void lua(class_332 g, int cx, int cy, int r, int fase) {
        disc(g, cx, cy, r, MOON_DARK);
        // c is the terminator's horizontal scale: 1 at phase 0, 0 at phases 2 and 6, -1 at phase
        // 4.
        double c = Math.cos(TAU * fase / 8.0); // +1 cheia · 0 quarto · -1 nova
        for (int dy = -r; dy <= r; dy++) {
            int half = (int) Math.round(Math.sqrt((double) r * r - (double) dy * dy));
            if (half <= 0) continue;
            int term = (int) Math.round(c * half); // meia-largura da metade elíptica
            // Phases 0..4 light from the left edge to cx+term, the rest from cx-term to the right
            // edge: phase 0 fills the disc, phase 2 the left half, phase 4 nothing.
            int x1 = fase <= 4 ? cx - half : cx - term;
            int x2 = fase <= 4 ? cx + term : cx + half;
            if (x2 > x1) g.method_25294(x1, cy + dy, x2, cy + dy + 1, MOON);
        }
        if (r < 16) return;
        // Crater offsets and sizes are given for radius 28 and scaled by r/28; the early return
        // skips them on small icons.
        int[][] cr = {{-8, -7, 5}, {6, 3, 4}, {-3, 9, 3}}; // crateras em frações do raio (base 28)
        for (int[] p : cr) {
            int px = cx + p[0] * r / 28, py = cy + p[1] * r / 28;
            int meia = (int) Math.round(Math.sqrt(Math.max(0.0, (double) r * r - (double) (py - cy) * (py - cy))));
            int term = (int) Math.round(c * meia);
            // A crater is drawn only if its center falls on the lit side of the terminator at its
            // own row.
            boolean aceso = fase <= 4 ? (px <= cx + term) : (px >= cx - term);
            if (aceso) disc(g, px, py, Math.max(2, p[2] * r / 28), 0xFFD3DAEC);
        }
    }

    /**
     * Three overlapping discs on top of a rounded bar form the cloud around (cx, cy).
     */
    private static void nuvem(class_332 g, int cx, int cy, int cor) {
        disc(g, cx - 14, cy + 4, 13, cor);
        disc(g, cx + 2, cy - 4, 17, cor);
        disc(g, cx + 19, cy + 5, 11, cor);
        roundedPanel(g, cx - 26, cy + 4, 54, 13, 6, cor, 0);
    }

    /** Ícone pequeno da previsão por hora / amanhã. */
    private static void miniIcone(class_332 g, int cx, int cy, boolean noite, boolean chuva, boolean trovoada, int fase) {
        // Same priority as the hero icon: thunder, then rain, then the moon at night, else the
        // sun.
        if (trovoada) {
            disc(g, cx - 5, cy - 1, 5, CLOUD_DARK); disc(g, cx + 3, cy - 3, 6, CLOUD_DARK);
            g.method_25294(cx - 9, cy - 1, cx + 9, cy + 4, CLOUD_DARK);
            mask(g, BOLT_MASK, cx - 3, cy + 5, 1, BOLT);
        } else if (chuva) {
            disc(g, cx - 5, cy - 1, 5, CLOUD); disc(g, cx + 3, cy - 3, 6, CLOUD);
            g.method_25294(cx - 9, cy - 1, cx + 9, cy + 4, CLOUD);
            g.method_25294(cx - 5, cy + 6, cx - 4, cy + 10, DROP);
            g.method_25294(cx, cy + 6, cx + 1, cy + 10, DROP);
            g.method_25294(cx + 5, cy + 6, cx + 6, cy + 10, DROP);
        } else if (noite) {
            lua(g, cx, cy, 8, fase);
        } else {
            disc(g, cx, cy, 7, SUN);
            for (int n = 0; n < 8; n++) raio(g, cx, cy, n * Math.PI / 4.0, 9, 12, 1, SUN);
        }
    }

    // ── Rasterizadores ──────

    /** Arco varrido desde o topo, clockwise até sweep radianos. */
    private static void arc(class_332 g, int cx, int cy, int rOut, int rIn, double sweep, int cor) {
        // Nothing is drawn for a non-positive outer radius or sweep.
        if (rOut <= 0 || sweep <= 0) return;
        int ro2 = rOut * rOut, ri2 = rIn * rIn;
        boolean full = sweep >= TAU;
        for (int dy = -rOut; dy <= rOut; dy++) {
            // run holds the x where the current run of inside pixels began, so each row becomes a
            // few horizontal fills instead of one per pixel.
            int run = Integer.MIN_VALUE;
            for (int dx = -rOut; dx <= rOut; dx++) {
                int d2 = dx * dx + dy * dy;
                boolean on = d2 <= ro2 && d2 >= ri2;
                if (on && !full) {
                    // atan2(dx, -dy) measures from the top, clockwise in screen coordinates with y
                    // pointing down, then is shifted into 0..TAU.
                    double a = Math.atan2(dx, -dy); // 0 = topo, clockwise
                    if (a < 0) a += TAU;
                    on = a <= sweep;
                }
                if (on) { if (run == Integer.MIN_VALUE) run = dx; }
                else if (run != Integer.MIN_VALUE) { g.method_25294(cx + run, cy + dy, cx + dx, cy + dy + 1, cor); run = Integer.MIN_VALUE; }
            }
            // Closes a run that reaches the right edge of the bounding box.
            if (run != Integer.MIN_VALUE) g.method_25294(cx + run, cy + dy, cx + rOut + 1, cy + dy + 1, cor);
        }
    }

    private static void disc(class_332 g, int cx, int cy, int r, int cor) {
        // An inner radius of 0 and a full sweep turn the ring into a solid disc.
        arc(g, cx, cy, r, 0, TAU, cor);
    }

    /** Bitmap: cada '#' do mapa vira um quadrado s×s, âncora no topo-esquerdo. */
    private static void mask(class_332 g, String[] m, int x, int y, int s, int cor) {
        // Row r of the map is drawn at y + r*s; characters other than '#' leave gaps.
        for (int r = 0; r < m.length; r++) {
            String linha = m[r];
            for (int i = 0; i < linha.length(); i++) {
                if (linha.charAt(i) == '#') g.method_25294(x + i * s, y + r * s, x + (i + 1) * s, y + (r + 1) * s, cor);
            }
        }
    }

    /** Arredonda as quinas inferiores de um retângulo pintando a cor de fundo nos cantos. */
    private static void arredondarBase(class_332 g, int x, int y, int w, int h, int r, int cor) {
        for (int i = 0; i < r; i++) {
            // recuo is how far the circle sits inside the corner on that row: for r = 16 the
            // bottom row (i = 0) gives 16 - √31 ≈ 10px, and the top row gives 0 and is skipped.
            int recuo = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            if (recuo <= 0) continue;
            int linha = y + h - i - 1;
            g.method_25294(x, linha, x + recuo, linha + 1, cor);
            g.method_25294(x + w - recuo, linha, x + w, linha + 1, cor);
        }
    }

    // ── Rolagem e arraste da faixa de horas ──

    @Override
    public boolean mouseScrolled(AppContext ctx, double mouseX, double mouseY, double scrollX, double scrollY) {
        // Every wheel event is consumed and goes only to the hours strip, scaled by 34.
        horas.wheel(scrollY, 34f);
        return true;
    }

    @Override
    public boolean mouseDragged(AppContext ctx, double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Horizontal drag moves the strip; vertical motion is ignored.
        horas.dragBy((float) dragX);
        return true;
    }

    @Override
    public boolean mouseReleased(AppContext ctx, double mouseX, double mouseY, int button) {
        // Without a prior click on this screen the release is not consumed and no fling starts.
        if (!arrastando) return false;
        arrastando = false;
        horas.fling(); // inércia ao soltar
        return true;
    }

    @Override
    public boolean mouseClicked(AppContext ctx, double mouseX, double mouseY, int button) {
        // Zeroing the timestamp makes the next render query the biome regardless of the 500ms
        // limit.
        ultimaConsultaMs = 0; // clique força nova consulta do bioma
        arrastando = true;
        return true;
    }
}
