package com.lanvotro.gui.apps;

import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.Ringtones;
import com.lanvotro.client.Shaders;
import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;
import com.lanvotro.gui.SceneMirror;
import com.lanvotro.gui.WirePhoto;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

/**
 * Camera — the phone's own UI drawn over a live scene from
 * {@link SceneMirror}: photo and selfie modes, lens filters, a
 * self-timer, a rule-of-thirds grid and a lamp. Shots go to the gallery,
 * whose newest photo shows in the bottom corner.
 */
public final class CameraApp extends AppScreen {
  public enum CameraMode { PHOTO, VIDEO }

  /** The lens row: a colour filter, its label and the swatch that shows it. */
  private enum Lente {
    CRUA(SceneMirror.Filter.NONE, "Original", 0xFF9FB4D6),
    CINZA(SceneMirror.Filter.BW, "B&W", 0xFFB9BFC9),
    TERRA(SceneMirror.Filter.SEPIA, "Sepia", 0xFFC08A4E),
    GELO(SceneMirror.Filter.COOL, "Cool", 0xFF5AA9E6),
    BRASA(SceneMirror.Filter.WARM, "Warm", 0xFFEE9B52);

    private final SceneMirror.Filter efeito;
    private final String rotulo;
    private final int amostra;

    Lente(SceneMirror.Filter efeito, String rotulo, int amostra) {
      this.efeito = efeito;
      this.rotulo = rotulo;
      this.amostra = amostra;
    }

    Lente vizinha(int passo) {
      Lente[] todas = values();
      // floorMod wraps both ways. Worked: CRUA stepped by -1 gives BRASA.
      return todas[Math.floorMod(ordinal() + passo, todas.length)];
    }
  }

  /** Front lens on — the picture is a selfie. */
  private boolean frontal = false;
  /** Lamp: brightens the captured photo. */
  private boolean luzLigada = false;
  private boolean guiasLigadas = true;
  private CameraMode modoAtual = CameraMode.PHOTO;
  private Lente lente = Lente.CRUA;
  /** {@link System#currentTimeMillis()} of the last shutter; 0 before the
      first shot. */
  private long clareaoMs = 0L;
  /** The selected self-timer; 0 fires on the tap. */
  private int esperaSeg = 0;
  /** Start of the live countdown; 0 when none is running. */
  private long esperaInicioMs = 0L;
  /** Whether the lens row is unrolled over the viewfinder. */
  private boolean paletaAberta = false;

  /** Whether the shutter disc is held down. */
  private boolean discoPreso;
  private final Motion.Timer discoAnim = new Motion.Timer();
  private final Motion.Value pontoModo = new Motion.Value(0.0F, 200L, Motion.OUT_CUBIC);
  private final Motion.Value paletaAnim = new Motion.Value(0.0F, 260L, Motion.OUT_CUBIC);
  private final Motion.Timer lenteAnim = new Motion.Timer();
  private final Motion.Timer capaAnim = new Motion.Timer();
  private String idUltimaFoto = "";
  /** Hover fades, one per control key. */
  private final HashMap<String, Motion.Value> realces = new HashMap<>();

  private static final int RODAPE_H = 108;
  private static final int PILULA_H = 40;
  private static final int RAIO_CTRL = 17;
  private static final int TOQUE_CTRL = 18;
  private static final int RAIO_DISCO = 30;
  private static final int LADO_CAPA = 46;
  private static final int RAIO_VIRAR = 18;
  private static final int RAIO_PALETA = 18;
  private static final int RAIO_VISOR = 18;
  private static final int PASSO_LENTE = 54;

  public CameraApp() {
    super("Camera", 2);
  }

  /** Which camera type faces the eye this tick. */
  private CameraType olho() {
    return frontal ? CameraType.THIRD_PERSON_FRONT : CameraType.FIRST_PERSON;
  }

  private static void mandarNoOlho(CameraType tipo) {
    try {
      CelularScreen tela = CelularScreen.activeInstance();
      if (tela == null) return;
      // A null type means the override is released rather than set.
      if (tipo == null) tela.releaseCameraTypeOverride();
      else tela.applyCameraTypeOverride(tipo);
    } catch (Throwable ignorada) { }
  }

  /** Stops any countdown and gives the player's camera type back. */
  @Override public void onClose() {
    // Clearing the start time means the paint loop will not fire a shot later.
    esperaInicioMs = 0L;                // a countdown never outlives its viewfinder
    mandarNoOlho(null);                 // back to what the player had
  }

  /** Keeps the camera type override applied; released while the phone is locked. */
  @Override public void tick() {
    try {
      CelularScreen tela = CelularScreen.activeInstance();
      // While locked the player's own type is given back. It is taken again once unlocked.
      if (tela != null) mandarNoOlho(tela.isLocked() ? null : olho());
    } catch (Throwable ignorada) { }
  }

  // ------------------------------------------------------------------
  // Geometry
  // ------------------------------------------------------------------

  private static final String[] MODOS = {"Photo", "Selfie", "Video"};

  /** The status ribbon's three controls. */
  private static final String[] CHAVES_CTRL = {"luz", "guias", "espera"};

  // Every coordinate is computed here, once per paint, so render and
  // click agree on where everything is.
  private int visorX, visorY, visorW, visorH;
  private int pilulaX, pilulaY;
  private int rodapeY;
  private int discoCx, discoCy;
  private int capaX, capaY;
  private int virarCx, virarCy;
  private int paletaCx, paletaCy;
  private final int[] ctrlCx = new int[3];
  /** Centre line of the shared ribbon row (lamp · grid · timer · flip) —
      one axis, so nothing floats off it. */
  private int faixaCy;
  private int modoY;
  private int paletaY;
  /** Longest caption the draft accepts. */
  private static final int TETO_LEGENDA = 96;

  private void medir(DeviceLayout layout) {
    int esq = layout.screenX;
    int topo = layout.screenY + 22;                    // clear the status bar
    int larg = layout.screenW;
    // The viewfinder is at least 80 tall even if the nav bar would leave less.
    int alt = Math.max(80, layout.navBarY - topo);
    visorX = esq; visorY = topo; visorW = larg; visorH = alt;

    pilulaX = esq + 12;
    pilulaY = topo + 14;
    faixaCy = pilulaY + PILULA_H / 2;                  // centre of the pill
    // Three centres 38 apart, starting 24 inside the 124-wide pill.
    for (int i = 0; i < 3; i++) ctrlCx[i] = pilulaX + 24 + i * 38;

    // The shelf is the bottom RODAPE_H of the viewfinder, and the shutter sits 54 into it.
    rodapeY = topo + alt - RODAPE_H;
    discoCx = esq + larg / 2;
    discoCy = rodapeY + 54;
    capaX = esq + 20;                                  // a corner dial
    capaY = discoCy - LADO_CAPA / 2;
    virarCx = esq + larg - 32;                         // a corner dial
    virarCy = faixaCy;
    paletaCx = esq + larg - 42;                        // the lens glyph,
    paletaCy = discoCy;                                // beside the shutter
    modoY = rodapeY - 24;
    paletaY = modoY - 56;
  }

  private int lenteCx(int i) {
    int n = Lente.values().length;
    // The row is centred on its span from the first centre to the last. Worked: five swatches give
    // 4*54 = 216, so the first centre sits 108 left of the middle.
    int corrida = (n - 1) * PASSO_LENTE;
    return visorX + visorW / 2 - corrida / 2 + i * PASSO_LENTE;
  }

  /** The mode label under the viewfinder: tap target and the dot's
      resting point for that mode. */
  private int[] faixaModo(Font f, int i) {
    int corrida = 0;
    // Each label's band is its text width plus 24, so the tap target and the dot's stop share one
    // measure.
    for (String nome : MODOS) corrida += f.width(nome) + 24;
    int cursor = visorX + (visorW - corrida) / 2;
    for (int k = 0; k < i; k++) cursor += f.width(MODOS[k]) + 24;
    return new int[] {cursor, f.width(MODOS[i]) + 24};
  }

  /** Hover amount for a control, fading in and out. */
  private float realce(String chave, boolean sob) {
    Motion.Value v = realces.get(chave);
    // A fade is created on first use at its target value, so a control first met under the cursor
    // does not fade in from nothing.
    if (v == null) {
      v = new Motion.Value(sob ? 1f : 0f, 110L, Motion.OUT_CUBIC);
      realces.put(chave, v);
    }
    v.set(sob ? 1f : 0f);
    return v.get();
  }

  private static void soltarRecorte(AppContext ctx) {
    semRecorte(ctx);
  }

  // ------------------------------------------------------------------
  // Render
  // ------------------------------------------------------------------

  @Override
  public void render(AppContext ctx, int mx, int my, float partialTick) {
    medir(ctx.layout());
    final GuiGraphics g = ctx.graphics();
    final Font negrito = Fonts.bold();

    // Hold the virtual camera on the viewfinder for as long as it is up.
    mandarNoOlho(olho());

    pintarFeed(ctx, g);
    pintarEnquadramento(g);

    // Controls laid over the scene.
    pintarPilula(g, negrito, mx, my);
    pintarVirar(g, mx, my);
    pintarLegenda(ctx, g);
    pintarSombraDoRodape(g);
    pintarPaleta(g, negrito);
    pintarModos(g, negrito, mx, my);
    pintarCapa(ctx, g, mx, my);
    pintarDisco(g);
    pintarBotaoPaleta(g, mx, my);

    // The viewfinder's rounded corners, then the flash and the countdown.
    arredondar(g, visorX, visorY, visorW, visorH, RAIO_VISOR, 0xFF000000);
    pintarClarao(g);
    pintarContagem(ctx, g);
  }

  /** The live scene, clipped to the viewfinder. No mirror means nothing
      is drawn over the black. */
  private void pintarFeed(AppContext ctx, GuiGraphics g) {
    g.fill(visorX, visorY, visorX + visorW, visorY + visorH, 0xFF000000);
    if (Shaders.ativo()) {
      pintarSemShader(ctx, g);
      return; // a bare viewfinder, not a fake of one
    }
    SceneMirror mundo = ctx.screen().alvoDaCamera();
    if (mundo == null) return;
    scissorLogical(ctx, visorX, visorY, visorX + visorW, visorY + visorH);
    mundo.desenharEm(g, visorX, visorY, visorW, visorH);
    soltarRecorte(ctx);
  }

  /** With a shaderpack on, the viewfinder says so instead of showing a feed. */
  private void pintarSemShader(AppContext ctx, GuiGraphics g) {
    int meio = visorY + visorH / 2;
    drawCentered(ctx, "Viewfinder unavailable", visorX, meio - 20, visorW, 0xFFE9EDEF);
    drawCentered(ctx, "while a shaderpack is on", visorX, meio - 6, visorW, 0xFF8696A0);
    drawCentered(ctx, "Turn off shaders to take photos", visorX, meio + 12, visorW, 0xFF8696A0);
  }

  /** The capture frame: heavy L-corners plus the rule-of-thirds grid
      and a centre cross when the toggle is on. */
  private void pintarEnquadramento(GuiGraphics g) {
    if (Shaders.ativo()) return;
    int folga = 18;
    int braco = 22;
    int tinta = 0xB3FFFFFF;
    int topo = pilulaY + PILULA_H + 14;
    int base = modoY - 14;
    for (int canto = 0; canto < 4; canto++) {
      // Bit 0 of the corner index picks left or right, and indices below 2 are the top corners.
      int sx = (canto & 1) == 0 ? 1 : -1;
      int sy = canto < 2 ? 1 : -1;
      int cx = sx > 0 ? visorX + folga : visorX + visorW - folga;
      int cy = sy > 0 ? topo : base;
      // Right-hand corners shift the vertical stroke 2 px left so it stays inside the arm.
      int px = sx < 0 ? cx - 2 : cx;
      g.fill(Math.min(cx, cx + sx * braco), cy, Math.max(cx, cx + sx * braco), cy + 2, tinta);
      g.fill(px, Math.min(cy, cy + sy * braco), px + 2, Math.max(cy, cy + sy * braco), tinta);
    }
    if (!guiasLigadas) return;
    int vao = base - topo;
    int[] colunas = {visorX + visorW / 3, visorX + 2 * visorW / 3};
    int[] linhas = {topo + vao / 3, topo + 2 * vao / 3};
    int ponto = 0x59FFFFFF;
    for (int yy = topo; yy < base; yy += 6)
      for (int gx : colunas) g.fill(gx, yy, gx + 1, yy + 3, ponto);
    for (int xx = visorX + folga; xx < visorX + visorW - folga; xx += 6)
      for (int gy : linhas) g.fill(xx, gy, xx + 3, gy + 1, ponto);
    // A small cross with an open centre marks the middle of the frame.
    int rx = visorX + visorW / 2;
    int ry = topo + vao / 2;
    g.fill(rx - 7, ry, rx - 2, ry + 1, tinta);
    g.fill(rx + 2, ry, rx + 7, ry + 1, tinta);
    g.fill(rx, ry - 7, rx + 1, ry - 2, tinta);
    g.fill(rx, ry + 2, rx + 1, ry + 7, tinta);
  }

  /** The status ribbon: lamp, grid and timer in one dark pill, told apart
      by divider marks; an active control gets a white disc and dark ink,
      a set timer shows its seconds. */
  private void pintarPilula(GuiGraphics g, Font negrito, int mx, int my) {
    // The strip, not three buttons: one dark span scrimming the feed.
    pill(g, pilulaX, pilulaY, 124, PILULA_H, 0x66000000);
    for (int i = 1; i < 3; i++) {
      int rx = (ctrlCx[i - 1] + ctrlCx[i]) / 2;
      g.fill(rx, pilulaY + 11, rx + 1, pilulaY + PILULA_H - 11, 0x33FFFFFF);
    }
    for (int i = 0; i < 3; i++) {
      boolean aceso = i == 0 ? luzLigada : i == 1 ? guiasLigadas : esperaSeg > 0;
      float sob = realce(CHAVES_CTRL[i], Math.hypot(mx - ctrlCx[i], my - faixaCy) <= TOQUE_CTRL);
      botaoRedondo(g, ctrlCx[i], faixaCy, aceso, sob);
      int tinta = aceso ? 0xFF10141C : 0xFFFFFFFF;
      switch (i) {
        case 0 -> iconeRaio(g, ctrlCx[0], faixaCy, tinta);
        case 1 -> iconeGuias(g, ctrlCx[1], faixaCy, tinta);
        default -> {
          if (esperaSeg == 0) iconeRelogio(g, ctrlCx[2], faixaCy, tinta);
          else drawCentered(g, negrito, esperaSeg + "s", ctrlCx[2] - 17, faixaCy - 4, 34, tinta);
        }
      }
    }
  }

  private void pintarVirar(GuiGraphics g, int mx, int my) {
    float sob = realce("virar", Math.hypot(mx - virarCx, my - virarCy) <= 20.0);
    // The disc grows by one pixel at full hover.
    fillCircle(g, virarCx, virarCy, RAIO_VIRAR + Math.round(sob), frontal ? 0xE6FFFFFF : 0x66000000);
    iconeVirar(g, virarCx, virarCy, frontal ? 0xFF10141C : 0xFFFFFFFF);
  }

  /** The caption draft rides above the lens row so the player composes
      while looking through the lens — fitted to the width, dark-scrimmed. */
  private void pintarLegenda(AppContext ctx, GuiGraphics g) {
    String rascunho = ctx.screen().getChatDraft();
    if (rascunho.isBlank()) return;
    String linha = "Caption: " + fit(ctx, rascunho, visorW - 60);
    int larg = ctx.font().width(linha) + 20;
    pill(g, visorX + (visorW - larg) / 2, paletaY - 30, larg, 20, 0x99000000);
    drawCentered(ctx, linha, visorX + (visorW - larg) / 2, paletaY - 24, larg, 0xFFE9EDEF);
  }

  /** The bottom is one dark shelf: a scrim fading down from whichever
      row is highest (lens row when unrolled, mode line otherwise) into
      solid black under the shutter row. */
  private void pintarSombraDoRodape(GuiGraphics g) {
    // The scrim starts above the lens row as soon as the row is even slightly visible, so the
    // swatches fading in never sit on raw feed.
    int inicio = paletaAnim.get() > 0.01f ? paletaY - 30 : modoY - 20;
    int altura = rodapeY - inicio;
    for (int i = 0; i < altura; i++)
      g.fill(visorX, inicio + i, visorX + visorW, inicio + i + 1, 204 * i / Math.max(1, altura - 1) << 24);
    g.fill(visorX, rodapeY, visorX + visorW, visorY + visorH, 0xFF000000);
  }

  /** The lens row: five swatches, the active one ringed and its name
      shown under it. The row fades and slides in while open. */
  private void pintarPaleta(GuiGraphics g, Font negrito) {
    paletaAnim.set(paletaAberta ? 1f : 0f);
    float v = paletaAnim.get();
    if (v <= 0.01f) return;
    // The row slides up from 24 px below its rest as it opens.
    int linhaY = paletaY + Math.round((1f - v) * 24f);
    Motion.withAlpha(g, v, () -> {
      for (Lente l : Lente.values()) {
        int cx = lenteCx(l.ordinal());
        int r = 17;
        fillCircle(g, cx, linhaY, r + 2, 0x66000000);
        fillCircle(g, cx, linhaY, r, l.amostra);
        for (int dy = -r; dy <= r; dy++) {
          int meia = (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
          if (meia > 0) g.fill(cx, linhaY + dy, cx + meia, linhaY + dy + 1, 0x22_000000);
        }
        if (l == lente) {
          float pop = lenteAnim.t(260L, Motion.OUT_BACK);
          // The ring starts 2 px wider and settles inward as the pop eases.
          ring(g, cx, linhaY, r + 3 + Math.round(2f * (1f - pop)), 2, 0xFFFFFFFF);
          textoEscaladoNoCentro(g, negrito, l.rotulo, cx, linhaY + r + 8, 0.85f, 0xFFFFFFFF);
        }
      }
    });
  }

  /** The mode line: one value in 0..2, labels whose only change is their
      own ink, and a dot sliding under them. */
  private void pintarModos(GuiGraphics g, Font negrito, int mx, int my) {
    // The three labels collapse into one index: Video wins over the lens, and Selfie is just Photo
    // with the front lens on.
    int ativo = modoAtual == CameraMode.VIDEO ? 2 : frontal ? 1 : 0;
    pontoModo.set(ativo);
    float onde = pontoModo.get();
    // The value can overshoot during its animation, so the left index is clamped to 0..2. The
    // right index stops at 2, so at rest on Video both ends are the same label.
    int esq = Math.max(0, Math.min(2, (int) Math.floor(onde)));
    int dir = Math.min(2, esq + 1);
    for (int i = 0; i < 3; i++) {
      int[] faixa = faixaModo(negrito, i);
      boolean sob = inside(mx, my, faixa[0], modoY - 6, faixa[1], 24);
      int tinta = i == ativo ? 0xFFFFFFFF : sob ? 0xE6FFFFFF : 0x8CFFFFFF;
      drawCentered(g, negrito, MODOS[i], faixa[0], modoY, faixa[1], tinta);
    }
    int[] fa = faixaModo(negrito, esq);
    int[] fb = faixaModo(negrito, dir);
    // The dot is interpolated between the label centres on either side of the animated value.
    // Worked: with onde=1.4 it sits 40% of the way from the Selfie centre to the Video centre.
    int pontoX = Math.round(Motion.lerp(fa[0] + fa[1] / 2f, fb[0] + fb[1] / 2f, onde - esq));
    fillCircle(g, pontoX, modoY + 15, 2, 0xFFFFFFFF);
  }

  /** The gallery tile: the newest photo with a count badge when one
      exists, a landscape glyph when not. A new photo pops in from 0.7
      with a settle bump; new ids are spotted by comparing at render time. */
  private void pintarCapa(AppContext ctx, GuiGraphics g, int mx, int my) {
    boolean tem = ctx.snapshot().gallery() != null && !ctx.snapshot().gallery().photos().isEmpty();
    float pulo = 1f;
    if (tem) {
      // Photo 0 is treated as the newest. A changed id restarts the pop.
      String id = ctx.snapshot().gallery().photos().get(0).id().toString();
      if (!id.equals(idUltimaFoto)) {
        idUltimaFoto = id;
        capaAnim.start();
      }
      pulo = 0.7f + 0.3f * capaAnim.t(320L, Motion.OUT_BACK);
    }
    float sob = realce("capa", inside(mx, my, capaX, capaY, LADO_CAPA, LADO_CAPA));
    g.pose().pushPose();
    Motion.scaleAround(g, capaX + LADO_CAPA / 2f, capaY + LADO_CAPA / 2f, pulo + 0.04f * sob);
    roundedPanel(g, capaX - 2, capaY - 2, LADO_CAPA + 4, LADO_CAPA + 4, 16, 0x40FFFFFF, 0);
    roundedPanel(g, capaX, capaY, LADO_CAPA, LADO_CAPA, 14, 0xFF1A1F2A, 0);
    if (tem) {
      GalleryPhoto ultima = ctx.snapshot().gallery().photos().get(0);
      ResourceLocation arte = ctx.screen().cacheDeTextura().getOrCreate(ultima.id(), ultima.pixels());
      if (arte != null) {
        g.blit(arte, capaX, capaY, 0, 0, LADO_CAPA, LADO_CAPA, LADO_CAPA, LADO_CAPA);
        arredondar(g, capaX, capaY, LADO_CAPA, LADO_CAPA, 14, 0xFF000000);
      }
      // Photo count badge in the tile's corner.
      int quantas = ctx.snapshot().gallery().total();
      // Counts above 99 are capped to "99+" so the badge stays narrow.
      String selo = quantas > 99 ? "99+" : String.valueOf(quantas);
      int seloW = Fonts.bold().width(selo) + 12;
      pill(g, capaX + LADO_CAPA - seloW + 2, capaY - 4, seloW, 16, 0xFFFF5A5F);
      drawCentered(g, Fonts.bold(), selo, capaX + LADO_CAPA - seloW + 2, capaY, seloW, 0xFFFFFFFF);
    } else {
      iconeMorro(g, capaX + LADO_CAPA / 2, capaY + LADO_CAPA / 2, 0x66FFFFFF);
    }
    g.pose().popPose();
  }

  /** The shutter: a dotted rim that lights up as a countdown runs, a ring,
      and a disc that shrinks while pressed and springs back on release —
      red with a stop square in video mode. */
  private void pintarDisco(GuiGraphics g) {
    float aperto = discoPreso
        ? discoAnim.t(120L, Motion.OUT_CUBIC)
        : 1f - discoAnim.t(260L, Motion.SPRING);
    // A pressed disc shrinks by up to 5 px. After release the spring eases it back.
    int encolhe = Math.round(5f * Motion.clamp(aperto));
    int pontos = 16;
    int acesos = 0;
    if (esperaInicioMs > 0 && esperaSeg > 0)
      acesos = Math.round(Motion.clamp(1f - restaDaEspera() / (esperaSeg * 1000f)) * pontos);
    for (int i = 0; i < pontos; i++) {
      double a = -Math.PI / 2 + i * (Math.PI * 2 / pontos);
      int px = (int) Math.round(discoCx + Math.cos(a) * (RAIO_DISCO));
      int py = (int) Math.round(discoCy + Math.sin(a) * (RAIO_DISCO));
      boolean aceso = i < acesos;
      fillCircle(g, px, py, aceso ? 3 : 2, aceso ? 0xFFEF4444 : 0x99FFFFFF);
    }
    ring(g, discoCx, discoCy, 23, 2, 0xE6FFFFFF);
    boolean gravando = modoAtual == CameraMode.VIDEO;
    fillCircle(g, discoCx, discoCy, RAIO_DISCO - 12 - encolhe, gravando ? 0xFFEF4444 : 0xFFFFFFFF);
    if (gravando) roundedPanel(g, discoCx - 5, discoCy - 5, 10, 10, 2, 0xFFFFFFFF, 0);
  }

  /** The lens button beside the shutter: it toggles the lens row, and a
      small swatch dot shows which filter is applied. */
  private void pintarBotaoPaleta(GuiGraphics g, int mx, int my) {
    float sob = realce("paleta", Math.hypot(mx - paletaCx, my - paletaCy) <= 20.0);
    fillCircle(g, paletaCx, paletaCy, RAIO_PALETA + Math.round(sob), paletaAberta ? 0xE6FFFFFF : 0x59FFFFFF);
    iconeLente(g, paletaCx, paletaCy, paletaAberta ? 0xFF10141C : 0xFFFFFFFF);
    if (lente == Lente.CRUA) return;
    fillCircle(g, paletaCx + 12, paletaCy - 12, 5, lente.amostra);
    ring(g, paletaCx + 12, paletaCy - 12, 5, 1, 0xFF000000);
  }

  /** The flash: a white sheet laid over the feed that dies back over
      0.18s. Skipped entirely under reduced motion — no 0.18s strobe. */
  private void pintarClarao(GuiGraphics g) {
    if (clareaoMs <= 0 || Motion.reduced()) return;
    long corrido = System.currentTimeMillis() - clareaoMs;
    // The flash lasts 180 ms. After that the stored time is simply ignored.
    if (corrido >= 180) return;
    float sumindo = 1f - Motion.OUT_CUBIC.apply(corrido / 180f);
    g.fill(visorX, visorY, visorX + visorW, visorY + visorH, Motion.alpha(0xFFFFFFFF, sumindo));
  }

  private long restaDaEspera() {
    return esperaInicioMs + esperaSeg * 1000L - System.currentTimeMillis();
  }

  /** The big digit mid-count, pulsing once per second so the seconds
      read as a metronome instead of a ticker; at zero the photo is taken. */
  private void pintarContagem(AppContext ctx, GuiGraphics g) {
    if (esperaInicioMs <= 0) return;
    long falta = restaDaEspera();
    // Firing from the paint means a countdown only completes while the camera is being drawn.
    // esperaInicioMs is cleared before bater so the shot fires once.
    if (falta <= 0) {
      esperaInicioMs = 0L;
      bater(ctx);
      return;
    }
    // Rounding up keeps the digit at 1 until the very end and never shows 0. Worked: 2300 ms left
    // reads "3".
    String seg = String.valueOf((int) Math.ceil(falta / 1000.0));
    int meioX = visorX + visorW / 2;
    int baseY = visorY + visorH / 2 - 40;
    // The scale peaks at 1.12 as each second starts and eases to 1.0 as it ends, because falta %
    // 1000 counts down within the second.
    float pulo = 1f + 0.12f * (1f - (falta % 1000L) / 1000f);
    g.pose().pushPose();
    Motion.scaleAround(g, meioX, baseY, pulo);
    textoEscaladoNoCentro(g, Fonts.bold(), seg, meioX, baseY - 22, 5f, 0x66000000);
    textoEscaladoNoCentro(g, Fonts.bold(), seg, meioX - 1, baseY - 23, 5f, 0xFFFFFFFF);
    g.pose().popPose();
  }

  /** A ribbon control: a faint wash for hover, a white disc when on
      (dark glyph on it). */
  private static void botaoRedondo(GuiGraphics g, int cx, int cy, boolean aceso, float sob) {
    if (sob > 0.02f) fillCircle(g, cx, cy, RAIO_CTRL, Motion.alpha(0x40FFFFFF, sob));
    if (aceso) fillCircle(g, cx, cy, RAIO_CTRL - 2, 0xE6FFFFFF);
  }

  // Glyphs are little arrays of fills — no textures, no font ink.

  private static void iconeRaio(GuiGraphics g, int cx, int cy, int cor) {
    for (int i = 0; i < 20; i++) {
      int passo = i % 10;
      // The bolt is two slanted 10-row halves. The lower half is shifted 2 px left to form the
      // zigzag.
      int desvio = -passo / 2 + (i < 10 ? 0 : -2);
      int alto = cy + (i < 10 ? -9 : -1) + passo;
      g.fill(cx + desvio, alto, cx + 5 + desvio, alto + 1, cor);
    }
  }

  private static void iconeGuias(GuiGraphics g, int cx, int cy, int cor) {
    for (int d : new int[] {-8, 7}) {
      g.fill(cx - 8, cy + d, cx + 8, cy + d + 1, cor);
      g.fill(cx + d, cy - 8, cx + d + 1, cy + 8, cor);
    }
    for (int d : new int[] {-3, 2}) {
      g.fill(cx + d, cy - 8, cx + d + 1, cy + 8, cor);
      g.fill(cx - 8, cy + d, cx + 8, cy + d + 1, cor);
    }
  }

  private static void iconeRelogio(GuiGraphics g, int cx, int cy, int cor) {
    ring(g, cx, cy + 1, 8, 2, cor);
    g.fill(cx - 3, cy - 11, cx + 3, cy - 9, cor); // crown
    g.fill(cx - 1, cy - 4, cx + 1, cy + 2, cor);  // hand up
    g.fill(cx, cy, cx + 5, cy + 2, cor);          // hand out
  }

  private static void iconeVirar(GuiGraphics g, int cx, int cy, int cor) {
    // Two flipping arrows, drawn as stems and heads.
    g.fill(cx - 8, cy - 5, cx + 3, cy - 3, cor);
    g.fill(cx + 2, cy - 7, cx + 4, cy - 1, cor);
    g.fill(cx + 4, cy - 6, cx + 6, cy - 2, cor);
    g.fill(cx - 3, cy + 3, cx + 8, cy + 5, cor);
    g.fill(cx - 4, cy + 1, cx - 2, cy + 7, cor);
    g.fill(cx - 6, cy + 2, cx - 4, cy + 6, cor);
  }

  private static void iconeLente(GuiGraphics g, int cx, int cy, int cor) {
    ring(g, cx, cy, 9, 2, cor);
    for (int dy = -7; dy <= 7; dy++) {
      int meia = (int) Math.round(Math.sqrt(Math.max(0, 49 - dy * dy)));
      if (meia > 0) g.fill(cx, cy + dy, cx + meia, cy + dy + 1, cor);
    }
  }

  private static void iconeMorro(GuiGraphics g, int cx, int cy, int cor) {
    // Two ridges under a small square sun.
    for (int i = 0; i < 9; i++)
      g.fill(cx - 9 + i, cy + 4 - i, cx + 3 - i, cy + 5 - i, cor);
    for (int i = 0; i < 6; i++)
      g.fill(cx + 1 + i, cy + 4 - i, cx + 9 - i, cy + 5 - i, cor);
    roundedPanel(g, cx + 3, cy - 8, 5, 5, 2, cor, 0);
  }

  /** Masks the corners of a rect outside a radius-r rounding with a
      solid colour, in stair steps. */
  private static void arredondar(GuiGraphics g, int x, int y, int w, int h, int r, int cor) {
    for (int i = 0; i < r; i++) {
      // Depth r minus the circle's x at the row's centre distance from the arc. Worked for r=18:
      // the top row (i=0) sits 17 rows from centre and masks round(18 - sqrt(324-289)) = 12
      // columns, while the last row masks 0 and is skipped.
      int recuo = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
      if (recuo <= 0) continue;
      g.fill(x, y + i, x + recuo, y + i + 1, cor);
      g.fill(x + w - recuo, y + i, x + w, y + i + 1, cor);
      g.fill(x, y + h - i - 1, x + recuo, y + h - i, cor);
      g.fill(x + w - recuo, y + h - i - 1, x + w, y + h - i, cor);
    }
  }

  // ------------------------------------------------------------------
  // Input
  // ------------------------------------------------------------------

  @Override
  public boolean mouseClicked(AppContext ctx, double mx, double my, int button) {
    medir(ctx.layout());

    int[][] alvos = {
        {ctrlCx[0], faixaCy, TOQUE_CTRL},
        {ctrlCx[1], faixaCy, TOQUE_CTRL},
        {ctrlCx[2], faixaCy, TOQUE_CTRL},
        {virarCx, virarCy, RAIO_VIRAR + 3},
        {paletaCx, paletaCy, RAIO_PALETA + 3},
    };
    for (int i = 0; i < alvos.length; i++) {
      if (Math.hypot(mx - alvos[i][0], my - alvos[i][1]) > alvos[i][2]) continue;
      switch (i) {
        case 0 -> luzLigada = !luzLigada;
        case 1 -> guiasLigadas = !guiasLigadas;
        // Cycling the timer also cancels any running countdown, so a new setting never inherits an
        // old start time.
        case 2 -> { girarEspera(); esperaInicioMs = 0L; }
        case 3 -> virarCamera();
        default -> paletaAberta = !paletaAberta;
      }
      return true;
    }

    // An open lens row: a swatch selects its filter.
    if (paletaAberta) {
      for (Lente l : Lente.values()) {
        // The hit test uses paletaY, the resting row, not the slid-in position, so swatches are
        // live as soon as the row is flagged open.
        if (Math.hypot(mx - lenteCx(l.ordinal()), my - paletaY) <= 20) {
          // The selection pop restarts only on a real change. Re-tapping the active swatch leaves
          // the ring still.
          if (lente != l) lenteAnim.start();
          lente = l;
          return true;
        }
      }
    }

    // Mode labels: Selfie flips the lens; Video points to Messages.
    Font negrito = Fonts.bold();
    for (int i = 0; i < 3; i++) {
      int[] faixa = faixaModo(negrito, i);
      if (!inside(mx, my, faixa[0], modoY - 6, faixa[1], 24)) continue;
      modoAtual = i == 2 ? CameraMode.VIDEO : CameraMode.PHOTO;
      if (i == 2) ctx.screen().toast("Video mode: open Messages for video calls");
      else frontal = i == 1;
      return true;
    }

    // The gallery tile: open the gallery app.
    if (inside(mx, my, capaX, capaY, LADO_CAPA, LADO_CAPA)) {
      ctx.screen().openApp(4);
      return true;
    }

    // The shutter: the disc goes down and the shot fires on the press.
    if (Math.hypot(mx - discoCx, my - discoCy) <= RAIO_DISCO + 2) {
      discoPreso = true;
      discoAnim.start();
      obturador(ctx);
    }
    // Every other tap is swallowed so clicks over the viewfinder never fall through to what lies
    // beneath.
    return true; // swallow taps over the viewfinder
  }

  @Override
  public boolean mouseReleased(AppContext ctx, double mx, double my, int button) {
    if (discoPreso) {
      discoPreso = false; discoAnim.start();
    }
    // Release is never consumed, so other handlers still see it.
    return false;
  }

  @Override
  public boolean mouseScrolled(AppContext ctx, double mx, double my, double rolarX, double rolarY) {
    // Scrolling up steps back one lens, scrolling down steps forward, and it always unrolls the
    // row so the change is visible.
    girarLente(rolarY > 0 ? -1 : 1);
    return true; // never scroll the hotbar under an open camera
  }

  @Override
  public boolean keyPressed(AppContext ctx, int keyCode, int scanCode, int modifiers) {
    // GLFW key codes: 257 is Enter and 335 is keypad Enter. They fire the shutter even while a
    // caption is being typed.
    if (keyCode == 257 || keyCode == 335) { // ENTER / KP_ENTER: shutter
      obturador(ctx);
      return true;
    }
    // Backspace trims the caption draft first — only once it is empty
    // do the letter shortcuts below stand a chance.
    if (keyCode == 259) return apagarLetra(ctx);
    // Letter shortcuts speak only while no caption is being composed:
    // every shortcut letter would otherwise be un-typeable mid-caption.
    if (!ctx.screen().getChatDraft().isEmpty()) return false;
    boolean pegou = true;
    switch (keyCode) {
      case 32 -> obturador(ctx);        // space
      case 76 -> luzLigada = !luzLigada;
      case 71 -> guiasLigadas = !guiasLigadas;
      case 70 -> virarCamera();         // F
      case 84 -> { girarEspera(); esperaInicioMs = 0L; }
      // Bit 1 of the modifiers is GLFW's Shift flag.
      case 88 -> girarLente((modifiers & 1) != 0 ? -1 : 1); // X forward, shift-X back
      default -> pegou = false;
    }
    return pegou;
  }

  /** Typing composes the caption: any printable char lands, capped —
      except that the shortcut characters are swallowed while the draft
      is still empty. */
  @Override
  public boolean charTyped(AppContext ctx, char letra, int modifiers) {
    // Control characters, DEL and the section sign are refused. The section sign acts as a
    // formatting code in Minecraft text.
    if (letra < ' ' || letra == '\u007F' || letra == '\u00A7') return false;
    String legenda = ctx.screen().getChatDraft();
    // The shortcut keys stay shortcuts until the player starts a caption.
    if (legenda.isEmpty() && " fFlLgGtTxX".indexOf(letra) >= 0) return true;
    // Characters past TETO_LEGENDA are silently dropped but still consumed.
    if (legenda.length() < TETO_LEGENDA)
      ctx.screen().setChatDraft(legenda + letra);
    return true;
  }

  private static boolean apagarLetra(AppContext ctx) {
    String legenda = ctx.screen().getChatDraft();
    if (legenda.isEmpty()) return false;
    ctx.screen().setChatDraft(legenda.substring(0, legenda.length() - 1));
    return true;
  }

  // ------------------------------------------------------------------
  // Actions
  // ------------------------------------------------------------------

  private void virarCamera() { frontal = !frontal; }

  private void girarEspera() {
    // Cycles through 0, 3 and 10 seconds. Any other value falls back to 0.
    esperaSeg = switch (esperaSeg) { case 0 -> 3; case 3 -> 10; default -> 0; };
  }

  private void girarLente(int passo) {
    lente = lente.vizinha(passo);
    paletaAberta = true;
    lenteAnim.start();
  }

  private void obturador(AppContext ctx) {
    // A zero timer shoots at once. Otherwise only the start time is stored and the paint loop
    // fires the shot.
    if (esperaSeg <= 0) { bater(ctx); return; }
    esperaInicioMs = System.currentTimeMillis(); // pintarContagem counts it down
  }

  /**
   * Takes the photo from {@link SceneMirror#fotografar}, so the HUD and
   * the phone's own chrome never reach the gallery; the lamp and the lens
   * filter are applied there. When the mirror yields nothing, falls back
   * to cropping a screenshot.
   */
  private void bater(AppContext ctx) {
    // With a shaderpack active nothing is captured and there is no flash or click; only a toast
    // shows.
    if (Shaders.ativo()) {
      ctx.screen().toast("Turn off shaders to take photos");
      return;
    }
    clareaoMs = System.currentTimeMillis();
    clicar();
    SceneMirror mundo = ctx.screen().alvoDaCamera();
    String dados = mundo == null ? ""
        : mundo.fotografar(320, luzLigada ? 1.25f : 1.0f, lente.efeito);
    // Both null and empty results from the mirror fall through to the framebuffer crop.
    if (dados == null || dados.isEmpty()) {
      capturarPelaTela(ctx, frontal);
      return;
    }
    entregar(ctx, frontal, dados);
  }

  /** The shutter's click. */
  private static void clicar() {
    Ringtones.som(SoundEvents.UI_BUTTON_CLICK.value(), 0.5f, 1.5f);
  }

  /** Sends the photo with the caption draft, then clears the draft. */
  private static void entregar(AppContext ctx, boolean frente, String dados) {
    DeviceClient.capturePhoto(ctx.ownerId(), frente ? "Selfie" : "Photo",
        ctx.screen().getChatDraft(), dados, frente ? "front" : "back");
    ctx.screen().setChatDraft("");
    ctx.screen().toast(frente ? "Selfie taken" : "Photo taken");
  }

  /** Tells the player the shot could not be taken. */
  private static void desistir(AppContext ctx, boolean frente) {
    ctx.screen().toast(frente ? "Couldn't take selfie" : "Couldn't take photo");
  }

  private void capturarPelaTela(AppContext ctx, boolean frente) {
    Minecraft mc = Minecraft.getInstance();
    RenderTarget principal = mc.getMainRenderTarget();
    NativeImage tela = null;
    if (principal != null) {
      // A screenshot that fails here stays failed.
      try {
        tela = Screenshot.takeScreenshot(principal);
      } catch (Throwable ignorada) { tela = null; }
    }
    // With no render target or a failed screenshot, the player gets the failure toast and nothing
    // else.
    if (tela == null) { desistir(ctx, frente); return; }

    // The layout is measured again so the crop matches the current window even when no paint has
    // run since a resize.
    medir(ctx.layout());
    int lado = 256;
    try {
      NativeImage foto = new NativeImage(NativeImage.Format.RGBA, lado, lado, false);
      try {
        int[] r = recorte(mc.getWindow().getGuiScale(),
            tela.getWidth(), tela.getHeight());
        tela.resizeSubRectTo(r[0], r[1], r[2], r[3], foto);
        if (luzLigada) clarear(foto, lado, 1.25f);
        entregar(ctx, frente, empacotar(foto, lado));
      } finally {
        // The inner finally closes the native crop buffer even when encoding or delivery throws.
        foto.close();
      }
    } catch (Throwable ignorada) {
      // Any failure becomes an error toast, never a crash.
      desistir(ctx, frente);
      return;
    } finally {
      // The outer finally closes the screenshot on every path, including the failure return.
      tela.close();
    }
  }

  /** Rect on the framebuffer the screenshot fallback crops: the
      viewfinder in physical pixels (GUI coordinates times the GUI scale),
      minus the top strip and the bottom controls, clamped to the
      framebuffer. */
  private int[] recorte(double escala, int fbW, int fbH) {
    int faixaTopo = 18;               // keep clear of the status bar
    int reservaBaixo = 112;           // shutter row + shelf
    // GUI coordinates times the GUI scale gives physical pixels. Worked at scale 2: visorX=100
    // gives x=(100+4)*2=208, and visorW=200 gives width (200-8)*2=384.
    int[] caixa = {
        (int) Math.round((visorX + 4) * escala),
        (int) Math.round((visorY + faixaTopo) * escala),
        (int) Math.round((visorW - 8) * escala),
        (int) Math.round((visorH - faixaTopo - reservaBaixo) * escala)};
    // The origin is clamped to the framebuffer first, so the width and height clamps below can use
    // it and never reach past the edge.
    caixa[0] = Math.max(0, Math.min(caixa[0], fbW - 1));
    caixa[1] = Math.max(0, Math.min(caixa[1], fbH - 1));
    // Width and height are at least 1, so the sub-rect copy always gets a non-empty source even
    // when the viewfinder lies off-screen.
    caixa[2] = Math.max(1, Math.min(caixa[2], fbW - caixa[0]));
    caixa[3] = Math.max(1, Math.min(caixa[3], fbH - caixa[1]));
    return caixa;
  }

  /** Encodes the photo for sending. */
  private static String empacotar(NativeImage foto, int lado) {
    return WirePhoto.codificar(foto, lado);
  }

  /** Brightens the photo: every colour channel scaled by the gain and
      clamped, alpha preserved. */
  private static void clarear(NativeImage img, int lado, float ganho) {
    for (int i = 0; i < lado * lado; i++) {
      int px = img.getPixelRGBA(i % lado, i / lado);
      // The top byte passes through unchanged.
      int saida = px & 0xFF000000;
      for (int desl = 0; desl < 24; desl += 8) {
        // Each of the three low bytes is scaled and capped at 255. Worked with gain 1.25: 200
        // becomes 250, and 220 becomes 275, capped to 255.
        saida |= Math.min(255, (int) (((px >> desl) & 0xFF) * ganho)) << desl;
      }
      img.setPixelRGBA(i % lado, i / lado, saida);
    }
  }
}
