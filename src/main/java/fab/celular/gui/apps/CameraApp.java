package fab.celular.gui.apps;

import fab.celular.client.DeviceClient;
import fab.celular.client.Ringtones;
import fab.celular.client.Shaders;
import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.gui.AppContext;
import fab.celular.gui.CelularScreen;
import fab.celular.gui.DeviceLayout;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;
import fab.celular.gui.SceneMirror;
import fab.celular.gui.WirePhoto;

import java.util.HashMap;

import net.minecraft.class_1011;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_5498;

/**
 * Camera app: live viewfinder with flash, grid and self-timer controls,
 * rear/selfie switch, photo/selfie/video modes, real-time filters and a
 * last-photo thumbnail that opens the Gallery. A typed caption travels
 * with the captured photo.
 */

public final class CameraApp extends AppScreen {

    public enum CameraMode { PHOTO, VIDEO }

    /** Real-time camera filters — applied in the scene itself, so the captured
     *  photo has exactly what the preview shows. */
    private enum Lente {
        CRUA(SceneMirror.Filter.NONE, "Original", 0xFF9FB4D6),
        CINZA(SceneMirror.Filter.BW, "B&W", 0xFFB9BFC9),
        TERRA(SceneMirror.Filter.SEPIA, "Sepia", 0xFFC08A4E),
        GELO(SceneMirror.Filter.COOL, "Cool", 0xFF5AA9E6),
        BRASA(SceneMirror.Filter.WARM, "Warm", 0xFFEE9B52);

        private final SceneMirror.Filter efeito;
        private final String rotulo;
        /** Filter color swatch on the lens carousel. */
        private final int amostra;

        Lente(SceneMirror.Filter efeito, String rotulo, int amostra) {
            this.efeito = efeito;
            this.rotulo = rotulo;
            this.amostra = amostra;
        }

        /** Next filter in the scroll direction (wraps around). */
        Lente vizinha(int passo) {
            Lente[] todas = values();
            // floorMod keeps negative steps in range: from CRUA a step of -1 gives BRASA.
            return todas[Math.floorMod(ordinal() + passo, todas.length)];
        }
    }

    private boolean frontal = false;
    private boolean luzLigada = false;
    private boolean guiasLigadas = true;
    private CameraMode modoAtual = CameraMode.PHOTO;
    private Lente lente = Lente.CRUA;
    /** System.currentTimeMillis of the capture — screen-flash start (0 = idle). */
    private long clareaoMs = 0;

    /** Self-timer duration in seconds (0 = off). */
    private int esperaSeg = 0;
    /** Timer start (real time); 0 = not running. */
    private long esperaInicioMs = 0;

    /** Filter carousel open (scroll/click changes the preview live). */
    private boolean paletaAberta = false;

    /** Shutter press spring. */
    private boolean discoPreso;
    private final Motion.Timer discoAnim = new Motion.Timer();
    /** Mode gliding dot position in mode-slot units. */
    private final Motion.Value pontoModo = new Motion.Value(0f, 200, Motion.OUT_CUBIC);
    /** Carousel open/close reveal. */
    private final Motion.Value paletaAnim = new Motion.Value(0f, 260, Motion.OUT_CUBIC);
    /** Time of the last lens change — pop spring on the chosen one. */
    private final Motion.Timer lenteAnim = new Motion.Timer();
    /** Gallery entry pulse when a new photo lands. */
    private final Motion.Timer capaAnim = new Motion.Timer();
    private String idUltimaFoto = "";
    /** Per-control hover reveal. */
    private final HashMap<String, Motion.Value> realces = new HashMap<>();

    // --- fixed viewfinder geometry -----------------------------------------
    /** Height of the dock band at the bottom of the viewfinder. */
    private static final int RODAPE_H = 108;     // dock band
    private static final int PILULA_H = 40;      // top controls pill height
    private static final int RAIO_CTRL = 17;     // round top controls radius
    private static final int TOQUE_CTRL = 18;    // their hit radius
    private static final int RAIO_DISCO = 30;    // shutter ring radius
    private static final int LADO_CAPA = 46;     // last-photo thumbnail
    private static final int RAIO_VIRAR = 18;    // round buttons radius
    private static final int RAIO_PALETA = 18;
    /** Viewfinder rounded corner radius. */
    private static final int RAIO_VISOR = 18;
    private static final int PASSO_LENTE = 54;
    // layout computed by medir()
    private int visorX, visorY, visorW, visorH;
    private int pilulaX, pilulaY;
    private int rodapeY;
    private int discoCx, discoCy;
    private int capaX, capaY;
    private int virarCx, virarCy;
    private int paletaCx, paletaCy;
    private final int[] ctrlCx = new int[3];   // flash, grid, timer
    private int faixaCy;
    private int modoY;                 // the mode row sits ABOVE the dock band
    private int paletaY;               // carousel row Y
    /** Comprimento máx. da legenda. */
    private static final int TETO_LEGENDA = 96;

    private void medir(DeviceLayout layout) {
        int esq = layout.screenX;
        int topo = layout.screenY + 22;
        int larg = layout.screenW;
        // The viewfinder is at least 80 px tall, even when the nav bar leaves less room; the dock
        // math below relies on it.
        int alt = Math.max(80, layout.navBarY - topo);
        this.visorX = esq; this.visorY = topo; this.visorW = larg; this.visorH = alt;

        // Top pill cluster (flash/grid/timer).
        this.pilulaX = esq + 12;
        this.pilulaY = topo + 14;
        this.faixaCy = pilulaY + PILULA_H / 2;
        int passo = 38;
        for (int i = 0; i < 3; i++) {
            // Three controls 38 px apart, with the first centre at radius + 7 px inside the pill.
            this.ctrlCx[i] = pilulaX + RAIO_CTRL + 7 + i * passo;
        }
        // Dock band at the bottom of the preview. Holds the last-photo thumb,
        // the shutter and the filter trigger on one row.
        this.rodapeY = topo + alt - RODAPE_H;
        this.discoCx = esq + larg / 2;
        this.discoCy = rodapeY + RODAPE_H / 2;
        this.capaX = esq + 20;
        this.capaY = discoCy - LADO_CAPA / 2;
        this.virarCx = esq + larg - RAIO_VIRAR - 14;
        this.virarCy = faixaCy;          // the swap button sits on the top row
        this.paletaCx = esq + larg - RAIO_PALETA - 24;
        this.paletaCy = discoCy;

        // The mode row sits just above the dock; the filter carousel opens
        // above that.
        this.modoY = rodapeY - 24;
        // The carousel row sits 56 px above the mode row, which itself sits 24 px above the dock.
        this.paletaY = modoY - 56;
    }

    private int lenteCx(int i) {
        int n = Lente.values().length;
        // Centres the lens row as a group. With 5 lenses the span is 4 * 54 = 216, so lens 0 sits
        // 108 px left of the viewfinder centre.
        int corrida = (n - 1) * PASSO_LENTE;
        return visorX + visorW / 2 - corrida / 2 + i * PASSO_LENTE;
    }

    private static final String[] MODOS = {"Photo", "Selfie", "Video"};

    /** {leftX, width} of each mode slot; the slots are centered as a group. */
    private int[] faixaModo(class_327 f, int i) {
        int corrida = 0;
        // Each slot is its text width plus 24 px of padding. The whole run is centred and slot i
        // starts after the widths of the slots before it.
        for (String m : MODOS) corrida += f.method_1727(m) + 24;
        int cursor = visorX + (visorW - corrida) / 2;
        for (int k = 0; k < i; k++) cursor += f.method_1727(MODOS[k]) + 24;
        return new int[]{cursor, f.method_1727(MODOS[i]) + 24};
    }

    /** Per-control highlight reveal (0=cold → 1=hot). */
    private float realce(String chave, boolean sob) {
        Motion.Value v = realces.get(chave);
        // A control's animator is created on first use, starting at its current state so it does
        // not fade in on the first frame.
        if (v == null) {
            v = new Motion.Value(sob ? 1f : 0f, 110, Motion.OUT_CUBIC);
            realces.put(chave, v);
        }
        v.set(sob ? 1f : 0f);
        return v.get();
    }

    /** Closes a scissorLogical() region. */
    private static void soltarRecorte(AppContext ctx) {
        semRecorte(ctx);
    }

    @Override
    public void render(AppContext ctx, int mx, int my, float partialTick) {
        // Geometry depends only on the layout and is recomputed each frame, so the hit tests in
        // mouseClicked also call medir first.
        medir(ctx.layout());
        class_332 g = ctx.graphics();
        class_327 negrito = Fonts.bold();
        // Runs every frame so the perspective override is reapplied even if something else resets
        // it. tick() releases it while the phone is locked.
        mandarNoOlho(olho());   // keep the override alive

        pintarFeed(ctx, g);
        pintarEnquadramento(g);          // L-corner brackets + thirds grid

        pintarPilula(g, negrito, mx, my);   // flash / grid / timer
        pintarVirar(g, mx, my);             // swap-camera top-right
        pintarLegenda(ctx, g);

        pintarSombraDoRodape(g);         // fade the preview bottom into the dock band

        pintarPaleta(g, negrito);
        pintarModos(g, negrito, mx, my);
        pintarCapa(ctx, g, mx, my);     // last-photo thumb (left)
        pintarDisco(g);                 // shutter (center)
        pintarBotaoPaleta(g, mx, my);   // filter trigger (right)

        // Rounded viewfinder mask, drawn over the dock.
        arredondar(g, visorX, visorY, visorW, visorH, RAIO_VISOR, 0xFF000000);

        // Flash and countdown come last so they sit on top of everything else.
        pintarClarao(g);   // screen-flash over the preview on capture
        pintarContagem(ctx, g); // large self-timer countdown digit
    }

    /** Live preview from the scene mirror; with a shaderpack active a message
     *  is shown instead. */
    private void pintarFeed(AppContext ctx, class_332 g) {
        g.method_25294(visorX, visorY, visorX + visorW, visorY + visorH, 0xFF000000);
        // While a shaderpack is active the preview is replaced by a message; bater refuses to
        // capture in the same state.
        if (Shaders.ativo()) {
            pintarSemShader(ctx, g);
            return;
        }
        SceneMirror mundo = ctx.screen().alvoDaCamera();
        if (mundo == null) return; // no engine: empty viewfinder
        // The scene is clipped to the viewfinder rectangle and the region is closed right after.
        scissorLogical(ctx, visorX, visorY, visorX + visorW, visorY + visorH);
        mundo.desenharEm(g, visorX, visorY, visorW, visorH);
        soltarRecorte(ctx);
    }

    /** Message shown instead of the preview while a shaderpack is active. */
    private void pintarSemShader(AppContext ctx, class_332 g) {
        int meio = visorY + visorH / 2;
        drawCentered(ctx, "Viewfinder unavailable", visorX, meio - 20, visorW, 0xFFE9EDEF);
        drawCentered(ctx, "while a shaderpack is on", visorX, meio - 6, visorW, 0xFF8696A0);
        drawCentered(ctx, "Turn off shaders to take photos", visorX, meio + 12, visorW, 0xFF8696A0);
    }

    /** L-shaped corner brackets + a faint rule-of-thirds composition grid,
     *  drawn over the preview between the top pill and the mode row. */
    private void pintarEnquadramento(class_332 g) {
        // With a shader active the preview is blank; hide the overlay then.
        if (Shaders.ativo()) return;
        int margem = 18;                                   // inset from the viewfinder edge
        int comp = 22;                                    // L arm length
        int espessura = 2;                                // L stroke weight
        int cor = 0xB3FFFFFF;                             // frame tint
        int topo = pilulaY + PILULA_H + 14;               // below the controls pill
        int base = modoY - 14;                            // above the mode row
        // 4 L-corners.
        for (int c = 0; c < 4; c++) {
            // Bit 0 of c picks the column and c < 2 picks the row, so c = 0..3 covers top-left,
            // top-right, bottom-left and bottom-right.
            int sx = (c & 1) == 0 ? 1 : -1;               // left/right column
            int sy = (c < 2) ? 1 : -1;                    // top/bottom row
            int cx = sx > 0 ? visorX + margem : visorX + visorW - margem;
            int cy = sy > 0 ? topo : base;
            // horizontal arm
            int hx0 = Math.min(cx, cx + sx * comp), hx1 = Math.max(cx, cx + sx * comp);
            g.method_25294(hx0, cy, hx1, cy + espessura, cor);
            // vertical arm
            int vx = (sx < 0) ? cx - espessura : cx;
            int vy0 = Math.min(cy, cy + sy * comp), vy1 = Math.max(cy, cy + sy * comp);
            g.method_25294(vx, vy0, vx + espessura, vy1, cor);
        }
        // The corner brackets always show, and only the thirds grid and crosshair follow the grid
        // toggle.
        if (!guiasLigadas) return;
        // Rule-of-thirds composition grid (faint, dashed): two vertical, two horizontal.
        int esq = visorX + margem, dir = visorX + visorW - margem;
        int up = topo + (base - topo) / 3, low = topo + 2 * (base - topo) / 3;
        int vert1 = visorX + visorW / 3, vert2 = visorX + 2 * visorW / 3;
        int gGrade = 0x59FFFFFF;
        // Dashes are 3 px long every 6 px.
        for (int yy = topo; yy < base; yy += 6) {
            g.method_25294(vert1, yy, vert1 + 1, yy + 3, gGrade);
            g.method_25294(vert2, yy, vert2 + 1, yy + 3, gGrade);
        }
        for (int xx = esq; xx < dir; xx += 6) {
            g.method_25294(xx, up, xx + 3, up + 1, gGrade);
            g.method_25294(xx, low, xx + 3, low + 1, gGrade);
        }
        // Center crosshair.
        int cx = visorX + visorW / 2, cyC = topo + (base - topo) / 2;
        g.method_25294(cx - 7, cyC, cx - 2, cyC + 1, 0xB3FFFFFF);
        g.method_25294(cx + 2, cyC, cx + 7, cyC + 1, 0xB3FFFFFF);
        g.method_25294(cx, cyC - 7, cx + 1, cyC - 2, 0xB3FFFFFF);
        g.method_25294(cx, cyC + 2, cx + 1, cyC + 7, 0xB3FFFFFF);
    }

    /** Top pill: flash · grid · timer as round chips on one strip. */
    private void pintarPilula(class_332 g, class_327 negrito, int mx, int my) {
        pill(g, pilulaX, pilulaY, 124, PILULA_H, 0x66000000);   // translucent strip
        // Hairline dividers between the three controls.
        for (int i = 1; i < 3; i++) {
            int dx = (ctrlCx[i - 1] + ctrlCx[i]) / 2;
            g.method_25294(dx, pilulaY + 11, dx + 1, pilulaY + PILULA_H - 11, 0x33FFFFFF);
        }
        for (int i = 0; i < 3; i++) {
            // A chip is lit for flash on, grid on, or a timer set; a set timer shows its seconds
            // instead of the clock glyph.
            boolean aceso = i == 0 ? luzLigada : i == 1 ? guiasLigadas : esperaSeg > 0;
            // Hits use a circle of TOQUE_CTRL around each chip centre on the top row.
            boolean encima = Math.hypot(mx - ctrlCx[i], my - faixaCy) <= TOQUE_CTRL;
            float r = realce(CHAVES_CTRL[i], encima);
            botaoRedondo(g, ctrlCx[i], faixaCy, aceso, r);

            int cor = aceso ? 0xFF10141C : 0xFFFFFFFF;
            switch (i) {
                case 0 -> iconeRaio(g, ctrlCx[0], faixaCy, cor);
                case 1 -> iconeGuias(g, ctrlCx[1], faixaCy, cor);
                default -> {
                    if (esperaSeg == 0) iconeRelogio(g, ctrlCx[2], faixaCy, cor);
                    else drawCentered(g, negrito, esperaSeg + "s", ctrlCx[2] - 17, faixaCy - 4, 34, cor);
                }
            }
        }
    }
    private static final String[] CHAVES_CTRL = {"luz", "guias", "espera"};

    /** Swap rear ⇄ selfie — round chip top-right. */
    private void pintarVirar(class_332 g, int mx, int my) {
        boolean encima = Math.hypot(mx - virarCx, my - virarCy) <= RAIO_VIRAR + 2;
        float r = realce("virar", encima);
        fillCircle(g, virarCx, virarCy, RAIO_VIRAR + Math.round(r), frontal ? 0xE6FFFFFF : 0x66000000);
        iconeVirar(g, virarCx, virarCy, frontal ? 0xFF10141C : 0xFFFFFFFF);
    }

    private void pintarLegenda(AppContext ctx, class_332 g) {
        String caption = ctx.screen().getChatDraft();
        // A blank caption draws nothing. A long one is trimmed to the viewfinder width minus 60.
        if (caption.isBlank()) return;
        String rot = "Caption: " + fit(ctx, caption, visorW - 60);
        int cw = ctx.font().method_1727(rot) + 20;
        pill(g, visorX + (visorW - cw) / 2, paletaY - 30, cw, 20, 0x99000000);
        drawCentered(ctx, rot, visorX + (visorW - cw) / 2, paletaY - 24, cw, 0xFFE9EDEF);
    }

    /** Gradient scrim from above the mode row (or the carousel when open)
     *  down to the dock band, then an opaque dock. */
    private void pintarSombraDoRodape(class_332 g) {
        // While the carousel is visible, even while it is fading out, the scrim starts higher to
        // cover it.
        int topo = paletaAnim.get() > 0.01f ? paletaY - 30 : modoY - 20;
        int altura = rodapeY - topo;
        for (int i = 0; i < altura; i++) {
            // Alpha rises linearly from 0 to 204 (about 80 %) across the gradient. Math.max stops
            // a division by zero when the height is 1.
            int falso = 204 * i / Math.max(1, altura - 1);   // 0 → ~80% black
            g.method_25294(visorX, topo + i, visorX + visorW, topo + i + 1, falso << 24);
        }
        g.method_25294(visorX, rodapeY, visorX + visorW, visorY + visorH, 0xFF000000);
    }

    /** Filter carousel — appears on demand above the mode row; each lens is
     *  shown as a color swatch. */
    private void pintarPaleta(class_332 g, class_327 negrito) {
        paletaAnim.set(paletaAberta ? 1f : 0f);
        float a = paletaAnim.get();
        // Drawing stops once the reveal is nearly closed. While it opens, the row slides up from
        // 24 px below its final place.
        if (a <= 0.01f) return;
        int ease = Math.round((1f - a) * 24);
        int yy = paletaY + ease;
        Motion.withAlpha(g, a, () -> {
            for (Lente l : Lente.values()) {
                int tx = lenteCx(l.ordinal());
                boolean on = l == lente;
                int r = 17;
                // amostra circular do filtro
                fillCircle(g, tx, yy, r + 2, 0x66000000);   // halo
                fillCircle(g, tx, yy, r, l.amostra);
                // Darkens the right half of each swatch with a half-disc, one row per dy.
                for (int dy = -r; dy <= r; dy++) {
                    int m = (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
                    if (m > 0) g.method_25294(tx, yy + dy, tx + m, yy + dy + 1, 0x22000000);
                }
                if (on) {
                    // selected: a bright ring that pops on change + a filter label
                    float pop = lenteAnim.t(260, Motion.OUT_BACK);
                    // The ring starts 2 px wider and settles inward as the pop animation
                    // completes.
                    ring(g, tx, yy, r + 3 + Math.round(2 * (1 - pop)), 2, 0xFFFFFFFF);
                    textoEscaladoNoCentro(g, negrito, l.rotulo, tx, yy + r + 8, 0.85f, 0xFFFFFFFF);
                }
            }
        });
    }

    /** Photo · Selfie · Video row with a sliding indicator dot. */
    private void pintarModos(class_332 g, class_327 negrito, int mx, int my) {
        // Selfie is the front camera in photo mode; Video only selects the mode
        // (tapping it shows a toast pointing to Messages).
        int ativo = modoAtual == CameraMode.VIDEO ? 2 : (frontal ? 1 : 0);
        pontoModo.set(ativo);
        float onde = pontoModo.get();
        // The dot sits between slot floor(onde) and the next one, both clamped to 0..2. The
        // fraction of onde interpolates between their centres while the animation glides.
        int esq = Math.max(0, Math.min(2, (int) Math.floor(onde)));
        int dir = Math.min(2, esq + 1);
        for (int i = 0; i < 3; i++) {
            int[] f = faixaModo(negrito, i);
            boolean encima = inside(mx, my, f[0], modoY - 6, f[1], 24);
            int cor = i == ativo ? 0xFFFFFFFF : (encima ? 0xE6FFFFFF : 0x8CFFFFFF);
            drawCentered(g, negrito, MODOS[i], f[0], modoY, f[1], cor);
        }
        // sliding indicator dot between the two straddling slots
        int[] fa = faixaModo(negrito, esq), fb = faixaModo(negrito, dir);
        float cxA = fa[0] + fa[1] / 2f, cxB = fb[0] + fb[1] / 2f;
        int pontoX = Math.round(Motion.lerp(cxA, cxB, onde - esq));
        fillCircle(g, pontoX, modoY + 15, 2, 0xFFFFFFFF);
    }

    /** Last-photo entry: newest Gallery thumbnail + a photo-count badge.
     *  Opens the Gallery. A subtle pulse greets a freshly-shot photo. */
    private void pintarCapa(AppContext ctx, class_332 g, int mx, int my) {
        boolean tem = ctx.snapshot().gallery() != null && !ctx.snapshot().gallery().photos().isEmpty();
        // Detect a NEW newest photo → restart the pulse.
        float pulso = 1f;
        if (tem) {
            // Photos are read as newest first, at index 0. A change in that id restarts the pulse,
            // which grows the thumbnail from 0.7 back to 1.0.
            String novoId = ctx.snapshot().gallery().photos().get(0).id().toString();
            if (!novoId.equals(idUltimaFoto)) { idUltimaFoto = novoId; capaAnim.start(); }
            pulso = 0.7f + 0.3f * capaAnim.t(320, Motion.OUT_BACK);
        }
        float realce = realce("capa", inside(mx, my, capaX, capaY, LADO_CAPA, LADO_CAPA));
        // Push and pop around this block so the pulse and hover scale do not leak into later
        // drawing.
        g.method_51448().method_22903();
        Motion.scaleAround(g, capaX + LADO_CAPA / 2f, capaY + LADO_CAPA / 2f,
                pulso + 0.04f * realce);
        // outer frame + thumbnail background
        roundedPanel(g, capaX - 2, capaY - 2, LADO_CAPA + 4, LADO_CAPA + 4, 16, 0x40FFFFFF, 0);
        roundedPanel(g, capaX, capaY, LADO_CAPA, LADO_CAPA, 14, 0xFF1A1F2A, 0);
        if (tem) {
            GalleryPhoto ultima = ctx.snapshot().gallery().photos().get(0);
            class_2960 arte = ctx.screen().cacheDeTextura()
                    .getOrCreate(ultima.id(), ultima.pixels());
            if (arte != null) {
                g.method_25290(arte, capaX, capaY, 0, 0, LADO_CAPA, LADO_CAPA, LADO_CAPA, LADO_CAPA);
                // Round the thumbnail's corners.
                arredondar(g, capaX, capaY, LADO_CAPA, LADO_CAPA, 14, 0xFF000000);
            }
            // count badge
            int total = ctx.snapshot().gallery().total();
            // The badge is capped at "99+" so its width stays bounded.
            String rot = total > 99 ? "99+" : String.valueOf(total);
            class_327 ff = Fonts.bold();
            int bw = ff.method_1727(rot) + 12;
            pill(g, capaX + LADO_CAPA - bw + 2, capaY - 4, bw, 16, 0xFFFF5A5F);
            drawCentered(g, ff, rot, capaX + LADO_CAPA - bw + 2, capaY, bw, 0xFFFFFFFF);
        } else {
            iconeMorro(g, capaX + 23, capaY + 23, 0x66FFFFFF);
        }
        g.method_51448().method_22909();
    }
    /** Shutter — a countdown ring of dots around a button that squeezes on
    *  press and springs back, red with a stop square in video mode. */
    private void pintarDisco(class_332 g) {
        // Press depth: presses DOWN on grip, springs back on release.
        float aperto = discoPreso ? discoAnim.t(120, Motion.OUT_CUBIC)
                                  : 1f - discoAnim.t(260, Motion.SPRING);
        int encolhe = Math.round(5 * Motion.clamp(aperto));

        // countdown ring: dots lit from 12 o'clock clockwise as the timer drains
        int pontos = 16, acesos = 0;
        if (esperaInicioMs > 0 && esperaSeg > 0) {
            float falta = restaDaEspera();
            // Lit dots track the elapsed fraction. With a 10 s timer and 2.5 s left, 0.75 * 16 =
            // 12 dots are lit, starting at 12 o'clock.
            float frac = Motion.clamp(1f - falta / (esperaSeg * 1000f));
            acesos = Math.round(frac * pontos);
        }
        for (int i = 0; i < pontos; i++) {
            double ang = -Math.PI / 2 + i * (2 * Math.PI / pontos);
            int dx = (int) Math.round(discoCx + Math.cos(ang) * (RAIO_DISCO));
            int dy = (int) Math.round(discoCy + Math.sin(ang) * (RAIO_DISCO));
            boolean on = i < acesos;
            fillCircle(g, dx, dy, on ? 3 : 2, on ? 0xFFEF4444 : 0x99FFFFFF);
        }
        // outer ring
        ring(g, discoCx, discoCy, RAIO_DISCO - 7, 2, 0xE6FFFFFF);

        boolean gravando = modoAtual == CameraMode.VIDEO;
        int raioFill = RAIO_DISCO - 12 - encolhe;        // the shutter button squeezes

        if (gravando) {
            // video: a red dot with a rounded stop square
            fillCircle(g, discoCx, discoCy, raioFill, 0xFFEF4444);
            roundedPanel(g, discoCx - 5, discoCy - 5, 10, 10, 2, 0xFFFFFFFF, 0);
        } else {
            // photo: solid white button
            fillCircle(g, discoCx, discoCy, raioFill, 0xFFFFFFFF);
        }
    }

    private void pintarBotaoPaleta(class_332 g, int mx, int my) {
        boolean encima = Math.hypot(mx - paletaCx, my - paletaCy) <= RAIO_PALETA + 2;
        float realce = realce("paleta", encima);
        fillCircle(g, paletaCx, paletaCy, RAIO_PALETA + Math.round(realce),
                paletaAberta ? 0xE6FFFFFF : 0x59FFFFFF);
        // lens glyph
        iconeLente(g, paletaCx, paletaCy, paletaAberta ? 0xFF10141C : 0xFFFFFFFF);
        // If the active filter is not CRUA, a small dot in the filter's color
        // shows the current filter without opening the carousel.
        if (lente != Lente.CRUA) {
            int bx = paletaCx + RAIO_PALETA - 6, by = paletaCy - RAIO_PALETA + 6;
            fillCircle(g, bx, by, 5, lente.amostra);
            ring(g, bx, by, 5, 1, 0xFF000000);
        }
    }

    /** Screen-flash over the preview on capture — a brief bright veil that eases
     *  to nothing. Skipped under reduced motion. */
    private void pintarClarao(class_332 g) {
        // Zero means no capture has happened yet. The veil fades out over 180 ms.
        if (clareaoMs <= 0 || Motion.reduced()) return;
        long el = System.currentTimeMillis() - clareaoMs;
        if (el >= 180) return;                       // capture flash done
        float k = 1f - Motion.OUT_CUBIC.apply(el / 180f);
        g.method_25294(visorX, visorY, visorX + visorW, visorY + visorH, Motion.alpha(0xFFFFFFFF, k));
    }

    /** Milliseconds left on the running self-timer — shared by the ring and
     *  the countdown digit. */
    private long restaDaEspera() {
        // Absolute deadline is start plus the duration, minus now, so the result goes negative
        // once the timer has run out. The seconds are widened to long before the multiply.
        return esperaInicioMs + esperaSeg * 1000L - System.currentTimeMillis();
    }

    /** Large self-timer digit over the preview with a per-second pulse; takes
     *  the shot when the time runs out. */
    private void pintarContagem(AppContext ctx, class_332 g) {
        if (esperaInicioMs <= 0) return;
        long falta = restaDaEspera();
        // The countdown is driven from render, so the shot fires on the first frame after the
        // deadline. Clearing the start first means the same run can never fire twice.
        if (falta <= 0) {                        // time's up
            esperaInicioMs = 0;
            bater(ctx);
            return;
        }
        // Rounds up so the digit shows 3, 2, 1 and never 0. For example, 2400 ms left gives
        // ceil(2.4) = 3.
        String rot = String.valueOf((int) Math.ceil(falta / 1000.0));
        int cx = visorX + visorW / 2, cy = visorY + visorH / 2 - 40;
        g.method_51448().method_22903();
        // The scale restarts every second: at 2999 ms left it is about 1.0, and it grows to about
        // 1.12 as the remainder falls toward 0.
        Motion.scaleAround(g, cx, cy, 1f + 0.12f * (1f - (falta % 1000) / 1000f));
        textoEscaladoNoCentro(g, Fonts.bold(), rot, cx, cy - 22,
                5f, 0x66000000);               // drop shadow for legibility
        textoEscaladoNoCentro(g, Fonts.bold(), rot, cx - 1, cy - 23,
                5f, 0xFFFFFFFF);
        g.method_51448().method_22909();
    }

    // ---- control components ----

    private static void botaoRedondo(class_332 g, int cx, int cy, boolean aceso, float realce) {
        // Hover halo + white fill when on.
        if (realce > 0.02f) fillCircle(g, cx, cy, RAIO_CTRL, Motion.alpha(0x40FFFFFF, realce));
        if (aceso) fillCircle(g, cx, cy, RAIO_CTRL - 2, 0xE6FFFFFF);
    }

    // ---- vector glyphs (drawn with fills) --------

    private static void iconeRaio(class_332 g, int cx, int cy, int cor) {
        // lightning bolt: two stepped diagonal strokes.
        for (int i = 0; i < 20; i++) {
            int dy = i % 10;
            int ox = -dy / 2 + (i < 10 ? 0 : -2);
            int oy = cy + (i < 10 ? -9 : -1) + dy;
            g.method_25294(cx + ox, oy, cx + ox + 5, oy + 1, cor);
        }
    }

    private static void iconeGuias(class_332 g, int cx, int cy, int cor) {
        for (int d : new int[]{-8, 7}) {                // outer frame
            g.method_25294(cx - 8, cy + d, cx + 8, cy + d + 1, cor);
            g.method_25294(cx + d, cy - 8, cx + d + 1, cy + 8, cor);
        }
        // thirds hatch
        for (int d : new int[]{-3, 2}) {
            g.method_25294(cx + d, cy - 8, cx + d + 1, cy + 8, cor);
            g.method_25294(cx - 8, cy + d, cx + 8, cy + d + 1, cor);
        }
    }

    private static void iconeRelogio(class_332 g, int cx, int cy, int cor) {
        ring(g, cx, cy + 1, 8, 2, cor);                 // face
        g.method_25294(cx - 3, cy - 11, cx + 3, cy - 9, cor); // stem tick
        g.method_25294(cx - 1, cy - 4, cx + 1, cy + 2, cor);  // hour hand
        g.method_25294(cx, cy, cx + 5, cy + 2, cor);    // minute hand
    }

    private static void iconeVirar(class_332 g, int cx, int cy, int cor) {
        // two opposing arrows: top one pointing right, bottom one pointing left
        g.method_25294(cx - 8, cy - 5, cx + 3, cy - 3, cor);
        g.method_25294(cx + 2, cy - 7, cx + 4, cy - 1, cor);
        g.method_25294(cx + 4, cy - 6, cx + 6, cy - 2, cor);
        g.method_25294(cx - 3, cy + 3, cx + 8, cy + 5, cor);
        g.method_25294(cx - 4, cy + 1, cx - 2, cy + 7, cor);
        g.method_25294(cx - 6, cy + 2, cx - 4, cy + 6, cor);
    }

    private static void iconeLente(class_332 g, int cx, int cy, int cor) {
        ring(g, cx, cy, 9, 2, cor);           // lens barrel
        for (int dy = -7; dy <= 7; dy++) {    // filled right half of the inner glass
            int m = (int) Math.round(Math.sqrt(Math.max(0, 49 - dy * dy)));
            if (m > 0) g.method_25294(cx, cy + dy, cx + m, cy + dy + 1, cor);
        }
    }

    /** Mountains-under-sun glyph for an empty last-photo placeholder. */
    private static void iconeMorro(class_332 g, int cx, int cy, int cor) {
        for (int i = 0; i < 9; i++) {                           // left slope
            g.method_25294(cx - 9 + i, cy + 4 - i, cx + 3 - i, cy + 5 - i, cor);
        }
        for (int i = 0; i < 6; i++) {                           // right slope (lower)
            g.method_25294(cx + 1 + i, cy + 4 - i, cx + 9 - i, cy + 5 - i, cor);
        }
        roundedPanel(g, cx + 3, cy - 8, 5, 5, 2, cor, 0);       // sun
    }

    /** Paints the area outside rounded corners of radius r with the given
     *  color, so a square region reads as a rounded one. */
    private static void arredondar(class_332 g, int x, int y, int w, int h, int r, int cor) {
        for (int i = 0; i < r; i++) {
            // Horizontal inset for this row.
            int recuo = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            // Rows with no inset are skipped so no zero-width fills are drawn.
            if (recuo <= 0) continue;
            // top corners, bottom corners
            g.method_25294(x, y + i, x + recuo, y + i + 1, cor);
            g.method_25294(x + w - recuo, y + i, x + w, y + i + 1, cor);
            g.method_25294(x, y + h - i - 1, x + recuo, y + h - i, cor);
            g.method_25294(x + w - recuo, y + h - i - 1, x + w, y + h - i, cor);
        }
    }

    @Override
    public boolean mouseClicked(AppContext ctx, double mx, double my, int botao) {
        medir(ctx.layout());
        // top controls + swap + filter trigger
        int[][] alvos = {
                {ctrlCx[0], faixaCy, TOQUE_CTRL}, {ctrlCx[1], faixaCy, TOQUE_CTRL},
                {ctrlCx[2], faixaCy, TOQUE_CTRL}, {virarCx, virarCy, RAIO_VIRAR + 3},
                {paletaCx, paletaCy, RAIO_PALETA + 3}};
        // Order matters: the indices in alvos map to the switch cases, with flash, grid, timer,
        // swap, and the carousel trigger last.
        for (int i = 0; i < alvos.length; i++) {
            if (Math.hypot(mx - alvos[i][0], my - alvos[i][1]) > alvos[i][2]) continue;
            switch (i) {
                case 0 -> luzLigada = !luzLigada;
                case 1 -> guiasLigadas = !guiasLigadas;
                // Cycling the timer also cancels any countdown in progress.
                case 2 -> { girarEspera(); esperaInicioMs = 0; }
                case 3 -> virarCamera();
                default -> paletaAberta = !paletaAberta;
            }
            return true;
        }
        // carrossel de filtros
        if (paletaAberta) {
            for (Lente l : Lente.values()) {
                if (Math.hypot(mx - lenteCx(l.ordinal()), my - paletaY) <= RAIO_PALETA + 2) {
                    if (lente != l) lenteAnim.start();   // pop spring on the new choice
                    lente = l;
                    return true;
                }
            }
        }
        // mode slots
        for (int i = 0; i < 3; i++) {
            int[] f = faixaModo(Fonts.bold(), i);
            if (inside(mx, my, f[0], modoY - 6, f[1], 24)) {
                modoAtual = i == 2 ? CameraMode.VIDEO : CameraMode.PHOTO;
                // Vídeo não é gravado aqui: avisar que as chamadas de vídeo ficam no Messages.
                if (i == 2) ctx.screen().toast("Video mode: open Messages for video calls");
                else frontal = i == 1;
                return true;
            }
        }
        // last-photo thumbnail (left) opens the Gallery
        if (inside(mx, my, capaX, capaY, LADO_CAPA, LADO_CAPA)) {
            ctx.screen().openApp(4);
            return true;
        }
        // shutter (center)
        if (Math.hypot(mx - discoCx, my - discoCy) <= RAIO_DISCO + 2) {
            discoPreso = true;
            discoAnim.start();      // press-down feedback
            obturador(ctx);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(AppContext ctx, double mx, double my, int botao) {
        // Releasing anywhere ends the press and starts the spring back. The release itself is not
        // consumed.
        if (discoPreso) { discoPreso = false; discoAnim.start(); }
        return false;
    }

    @Override
    public boolean mouseScrolled(AppContext ctx, double mx, double my, double rolarX, double rolarY) {
        // cycle the live filter up/down
        girarLente(rolarY > 0 ? -1 : 1);
        return true;
    }

    // ---- caption text input ----

    @Override
    public boolean keyPressed(AppContext ctx, int tecla, int scan, int mods) {
        if (tecla == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE) return apagarLetra(ctx);
        if (tecla == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || tecla == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) {
            obturador(ctx); return true;
        }
        // Once a caption has started, letters belong to the text, so the single-key shortcuts are
        // turned off. Enter, and Backspace above, still work.
        if (!ctx.screen().getChatDraft().isEmpty()) return false; // legendando: letras vão ao texto
        return switch (tecla) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE -> { obturador(ctx); yield true; }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_F -> { virarCamera(); yield true; }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_X ->
                    { girarLente((mods & org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1); yield true; }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_T -> { girarEspera(); esperaInicioMs = 0; yield true; }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_L -> { luzLigada = !luzLigada; yield true; }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_G -> { guiasLigadas = !guiasLigadas; yield true; }
            default -> false;
        };
    }

    @Override
    public boolean charTyped(AppContext ctx, char letra, int mods) {
        // Rejects control characters, DEL and the section sign.
        if (letra < 32 || letra == 127 || letra == '§') return false;
        String legenda = ctx.screen().getChatDraft();
        // On an empty caption these letters are shortcut keys (space included), so they are
        // swallowed here instead of starting a caption. The set matches the keys handled in
        // keyPressed.
        if (legenda.isEmpty() && " fFlLgGtTxX".indexOf(letra) >= 0) return true; // atalhos, não digitada
        // Extra characters beyond TETO_LEGENDA are dropped silently, but the key is still
        // consumed.
        if (legenda.length() < TETO_LEGENDA) ctx.screen().setChatDraft(legenda + letra);
        return true; // a escrita consome a tecla
    }

    private static boolean apagarLetra(AppContext ctx) {
        String s = ctx.screen().getChatDraft();
        // Returns false on an empty caption so the key can be handled elsewhere.
        if (s.isEmpty()) return false;
        ctx.screen().setChatDraft(s.substring(0, s.length() - 1));
        return true;
    }

    // trocar de câmera, ciclar o temporizador e o filtro
    private void virarCamera() { frontal = !frontal; }

    private void girarEspera() {
        // The timer cycles through off, 3 s, 10 s, then back to off; any other value also resets
        // to off.
        esperaSeg = switch (esperaSeg) { case 0 -> 3; case 3 -> 10; default -> 0; };
    }

    /** Cicla o filtro ativo e abre o carrossel para o jogador ver a escolha. */
    private void girarLente(int passo) {
        lente = lente.vizinha(passo);
        paletaAberta = true;
        lenteAnim.start();   // spring pop on the chosen filter
    }

    private void obturador(AppContext ctx) {
        // With no timer the photo is taken at once. With a timer, every press restarts the
        // countdown from now rather than stacking.
        if (esperaSeg <= 0) { bater(ctx); return; }
        // com temporizador: (re)inicia a contagem
        esperaInicioMs = System.currentTimeMillis();
    }

    private void bater(AppContext ctx) {
        if (Shaders.ativo()) {
            ctx.screen().toast("Turn off shaders to take photos");
            return;
        }
        clareaoMs = System.currentTimeMillis();   // screen-flash over the preview
        clicar();
        // 1º: captura pela cena espelhada, com o flash e o filtro ativos.
        SceneMirror vitrine = ctx.screen().alvoDaCamera();
        // First capture path: the mirrored scene, with flash gain 1.25 or 1.0 and the active
        // filter, so the photo matches the preview. With no mirror, an empty string sends the code
        // to the framebuffer fallback.
        String pixels = vitrine == null ? ""
                : vitrine.fotografar(320, luzLigada ? 1.25f : 1.0f, lente.efeito);
        // A null or empty result both count as a failed capture and fall through to the
        // framebuffer path.
        if (pixels != null && !pixels.isEmpty()) {
            entregar(ctx, frontal, pixels);
            return;
        }
        // 2º: sem resultado, recorta o framebuffer principal.
        capturarPelaTela(ctx, frontal);
    }

    private static void clicar() {
        // Som do obturador.
        Ringtones.som(class_3417.field_15015.comp_349(), 0.5f, 1.5f);
    }

    /**
     * Envia a foto ao servidor com a legenda atual, limpa a legenda e
     * confirma com um toast.
     */
    private static void entregar(AppContext ctx, boolean frente, String pixels) {
        DeviceClient.capturePhoto(ctx.ownerId(),
                        frente ? "Selfie" : "Photo", ctx.screen().getChatDraft(),
                        pixels, frente ? "front" : "back");
        // Clears the caption only after it has been passed to capturePhoto, so each caption goes
        // out with exactly one photo.
        ctx.screen().setChatDraft(""); // a legenda já foi enviada
        ctx.screen().toast(frente ? "Selfie taken" : "Photo taken");
    }

    private static void desistir(AppContext ctx, boolean frente) {
        ctx.screen().toast(frente ? "Couldn't take selfie" : "Couldn't take photo");
    }

    /** Perspectiva da câmera para o lado atual (selfie ou traseira). */
    private class_5498 olho() {
        return frontal ? class_5498.field_26666
                       : class_5498.field_26664;
    }

    /** Aplica (ou solta, com null) o override de perspectiva da câmera na
     *  tela do celular ativa. */
    private static void mandarNoOlho(class_5498 tipo) {
        // Any failure while reaching the phone screen is ignored, so the camera keeps working
        // without the override.
        try {
            CelularScreen celular = CelularScreen.activeInstance();
            if (celular == null) return;
            if (tipo == null) celular.releaseCameraTypeOverride();
            else celular.applyCameraTypeOverride(tipo);
        } catch (Throwable ignorado) {}   // sem a tela do celular, nada a fazer
    }

    /** Mantém o override enquanto o celular está desbloqueado; solta-o quando
     *  bloqueado. */
    @Override
    public void tick() {
        try {
            CelularScreen celular = CelularScreen.activeInstance();
            // While locked the override is released with null, and it is reapplied on unlock.
            if (celular != null) mandarNoOlho(celular.isLocked() ? null : olho());
        } catch (Throwable ignorado) {}
    }

    /** Ao sair da câmera: para o temporizador e solta o override de perspectiva. */
    @Override
    public void onClose() {
        // Leaving stops a pending self-timer shot and hands the perspective back.
        esperaInicioMs = 0;
        mandarNoOlho(null);
    }

    private void capturarPelaTela(AppContext ctx, boolean frente) {
        class_310 mc = class_310.method_1551();
        // Lê a imagem do framebuffer principal.
        class_276 quadro = mc.method_1522();
        class_1011 src = null;
        if (quadro != null) {
            try {
                src = class_318.method_1663(quadro);
            } catch (Throwable desistir) {
                src = null;
            }
        }
        // With no frame image the capture is abandoned and the user gets a failure toast.
        if (src == null) { desistir(ctx, frente); return; }
        // frame quadrado de 256 px; o layout é recalculado antes do recorte.
        medir(ctx.layout());
        final int destaque = 256;
        try {
            class_1011 foto = new class_1011(
                    class_1011.class_1012.field_4997, destaque, destaque, false);
            // The inner finally releases the 256 px image, and the outer one releases the source,
            // on success and on failure alike.
            try {
                int[] r = recorte(mc.method_22683().method_4495(), src.method_4307(), src.method_4323());
                // O recorte vai da área da preview até antes da dock.
                src.method_4300(r[0], r[1], r[2], r[3], foto);
                // The fallback applies the flash gain itself, because this path does not go
                // through the mirror.
                if (luzLigada) clarear(foto, destaque, 1.25f);
                entregar(ctx, frente, empacotar(foto, destaque));
            } finally {
                foto.close();
            }
        } catch (Throwable falha) {
            desistir(ctx, frente);
        } finally {
            src.close();
        }
    }

    /** Maps the viewfinder to window framebuffer pixels, excluding a top
     *  strip and the dock, clamped to the framebuffer bounds. */
    private int[] recorte(double escala, int fbW, int fbH) {
        int topoCorte = 18, docaCorte = 112;
        // Converts the viewfinder into framebuffer pixels. It insets 4 px on each side and trims
        // 18 px at the top and 112 px at the bottom so the dock is left out. For example, at scale
        // 2 with visorW 300 the width is (300 - 8) * 2 = 584.
        int[] r = new int[] {
                (int) Math.round((visorX + 4) * escala), (int) Math.round((visorY + topoCorte) * escala),
                (int) Math.round((visorW - 8) * escala), (int) Math.round((visorH - topoCorte - docaCorte) * escala)};
        // Each rectangle is clamped into the framebuffer: the origin goes to 0..size-1 and the
        // extent to at least 1 and at most what fits after the origin. An off-screen or tiny
        // viewfinder still yields a valid region.
        r[0] = Math.max(0, Math.min(r[0], fbW - 1));
        r[1] = Math.max(0, Math.min(r[1], fbH - 1));
        r[2] = Math.max(1, Math.min(r[2], fbW - r[0]));
        r[3] = Math.max(1, Math.min(r[3], fbH - r[1]));
        return r;
    }

    /** Codifica a imagem para envio via WirePhoto. */
    private static String empacotar(class_1011 imagem, int destaque) {
        return WirePhoto.codificar(imagem, destaque);
    }

    /** Multiply every RGB channel by the gain in place, keeping alpha. */
    private static void clarear(class_1011 img, int lado, float ganho) {
        // Walks the square image row by row: index i maps to x = i % lado and y = i / lado.
        for (int i = 0; i < lado * lado; i++) {
            int px = img.method_4315(i % lado, i / lado);
            // Alpha is copied as it is, and only the colour channels are scaled.
            int a = px & 0xFF000000;
            int saida = a;
            // Scales the three low bytes one at a time and clamps each to 255, so a channel of 220
            // with gain 1.25 becomes 255 instead of spilling into the next byte.
            for (int desl = 0; desl < 24; desl += 8) {
                int canal = (px >> desl) & 0xFF;
                canal = Math.min(255, (int) (canal * ganho));
                saida |= canal << desl;
            }
            img.method_4305(i % lado, i / lado, saida);
        }
    }

}
