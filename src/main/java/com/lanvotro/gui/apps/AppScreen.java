/*
 * Base class for the device's built-in apps. It keeps each app's id and index, and asks the theme
 * for an accent colour by that index. Everything else is static drawing helpers: aligned and
 * scaled text, ellipsis clipping, theme colours, clipping in device coordinates, and shapes
 * (rounded panels, pills, discs, rings, toggles, buttons) built from one-pixel-high fills. Each
 * AppContext overload only unpacks the graphics, font or theme and delegates. The only shared
 * state is the static table of corner curves that curva fills on first use.
 */
package com.lanvotro.gui.apps;

import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.DeviceApp;
import com.lanvotro.gui.DeviceTheme;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** Infraestrutura comum usada pelos apps embutidos do aparelho. */
public abstract class AppScreen implements DeviceApp {
  /**
   * Text height used to centre button labels vertically: with h = 20 the label starts (20 - 9) / 2
   * = 5 pixels below the top.
   */
  private static final int LINHA = 9;

  /**
   * Inset tables keyed by corner radius, filled on first use by curva and never cleared; the
   * arrays are shared by all panels of that radius, so they must not be modified.
   */
  private static final Map<Integer, int[]> CURVAS = new HashMap<>();
  /**
   * Returned for radius 0; roundedPanel never indexes it because no row is below 0 or at or above
   * h.
   */
  private static final int[] SEM_CURVA = new int[0];

  protected final int indiceDoApp;
  protected final String id;

  protected AppScreen(String id, int indiceDoApp) {
    this.id = id;
    this.indiceDoApp = indiceDoApp;
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public int indiceDoApp() {
    return indiceDoApp;
  }

  @Override
  public int corDeDestaque(DeviceTheme tema) {
    return tema.appAccent(indiceDoApp);
  }

  protected static void draw(GuiGraphics g, Font font, String text, int x, int y, int color) {
    g.drawString(font, text, x, y, color, false);
  }

  protected static void drawRight(GuiGraphics g, Font font, String text, int right, int y, int color) {
    draw(g, font, text, right - font.width(text), y, color);
  }

  protected static void drawCentered(GuiGraphics g, Font font, String text, int x, int y, int width,
      int color) {
    // Integer division rounds the offset down: width 100 and text width 41 give x + 29.
    draw(g, font, text, x + (width - font.width(text)) / 2, y, color);
  }

  protected static void drawScaled(GuiGraphics g, Font font, String text, int x, int y, float scale,
      int color) {
    g.pose().pushPose();
    g.pose().translate(x, y, 0.0F);
    g.pose().scale(scale, scale, 1.0F);
    g.drawString(font, text, 0, 0, color, false);
    g.pose().popPose();
  }

  /**
   * Centraliza o texto no ponto X informado mesmo após o transform de escala.
   */
  protected static void textoEscaladoNoCentro(GuiGraphics g, Font font, String text,
      int centerX, int y, float scale, int color) {
    g.pose().pushPose();
    // Translating before scaling keeps the offset in unscaled pixels, so the scaled text width is
    // halved here: 40-pixel text at scale 0.5 starts 10 pixels left of centerX.
    g.pose().translate(centerX - font.width(text) * scale / 2.0F, y, 0.0F);
    g.pose().scale(scale, scale, 1.0F);
    g.drawString(font, text, 0, 0, color, false);
    g.pose().popPose();
  }

  protected static void drawScaledRight(GuiGraphics g, Font font, String text, int right, int y,
      float scale, int color) {
    // The cast truncates the scaled width, so fractional widths can leave the text up to one pixel
    // past the right edge.
    drawScaled(g, font, text, right - (int) (font.width(text) * scale), y, scale, color);
  }

  protected static void draw(AppContext ctx, String text, int x, int y, int color) {
    draw(ctx.graphics(), ctx.font(), text, x, y, color);
  }

  protected static void drawRight(AppContext ctx, String text, int right, int y, int color) {
    drawRight(ctx.graphics(), ctx.font(), text, right, y, color);
  }

  protected static void drawCentered(AppContext ctx, String text, int x, int y, int width,
      int color) {
    drawCentered(ctx.graphics(), ctx.font(), text, x, y, width, color);
  }

  protected static void textoEscaladoNoCentro(AppContext ctx, String text, int centerX, int y,
      float scale, int color) {
    textoEscaladoNoCentro(ctx.graphics(), ctx.font(), text, centerX, y, scale, color);
  }

  /** Cores da paleta v2 conforme o tema claro/escuro. */
  protected static int v2Bg(DeviceTheme tema) { return tema.dark ? 0xFF0F1218 : 0xFFF5F7FA; }
  protected static int v2Card(DeviceTheme tema) { return tema.dark ? 0xFF1A1F2A : 0xFFFFFFFF; }
  protected static int v2High(DeviceTheme tema) { return tema.dark ? 0xFF242A38 : 0xFFEDF0F5; }
  protected static int v2Muted(DeviceTheme tema) { return tema.dark ? 0xFFA3ACBC : 0xFF5B6472; }

  /** Texto escuro sobre destaque claro (luminancia alta), senao branco. */
  protected static int v2OnAccent(int accent) {
    int r = (accent >> 16) & 255, g = (accent >> 8) & 255, b = accent & 255;
    // Weighted luma compared with 170: pure yellow gives (255*299 + 255*587) / 1000 = 225, so it
    // gets dark text, while pure blue gives 29 and gets white.
    return ((r * 299 + g * 587 + b * 114) / 1000) > 170 ? 0xFF10141C : 0xFFFFFFFF;
  }

  protected static int withAlpha(int color, int alpha) {
    // Clamping keeps out-of-range alphas from spilling into the colour bits; 300 becomes 255 and
    // -5 becomes 0.
    return (Mth.clamp(alpha, 0, 255) << 24) | (color & 0x00FFFFFF);
  }

  protected static String fit(Font font, String text, int maxWidth) {
    if (font.width(text) <= maxWidth) return text;
    String clipped = text;
    // Drops one trailing character at a time until the text plus "..." fits, but never below three
    // characters, so a very small maxWidth still returns a three-character prefix plus the
    // ellipsis.
    while (clipped.length() > 3 && font.width(clipped + "...") > maxWidth) {
      clipped = clipped.substring(0, clipped.length() - 1);
    }
    return clipped + "...";
  }

  protected static String fit(AppContext ctx, String text, int maxWidth) {
    return fit(ctx.font(), text, maxWidth);
  }

  protected static String blank(String value, String fallback) {
    return value == null || value.isBlank() ? fallback : value;
  }

  protected static boolean inside(double px, double py, int x, int y, int w, int h) {
    // Half-open test: a point on the right or bottom edge counts as outside.
    return px >= x && py >= y && px < x + w && py < y + h;
  }

  /** Recorta usando coordenadas virtuais do aparelho. */
  protected static void scissorLogical(AppContext ctx, int x1, int y1, int x2, int y2) {
      // Virtual coordinates are scaled and offset to screen pixels. The start is floored and the
      // end ceiled so partly covered pixels stay inside: with scale 1.5 and offset 10, x1 = 3
      // becomes 14 and x2 = 7 becomes 21.
      if (ctx.screen() instanceof CelularScreen screen) {
        float scale = screen.phoneScale();
        int ox = screen.phoneScreenOffsetX();
        int oy = screen.phoneScreenOffsetY();
        ctx.graphics().enableScissor(
                (int) Math.floor(x1 * scale + ox),
                (int) Math.floor(y1 * scale + oy),
                (int) Math.ceil(x2 * scale + ox),
                (int) Math.ceil(y2 * scale + oy));
    } else {
      // Outside the phone screen the coordinates are used as they are.
      ctx.graphics().enableScissor(x1, y1, x2, y2);
    }
  }

  protected static void semRecorte(AppContext ctx) { ctx.graphics().disableScissor(); }

  protected static void roundedPanel(GuiGraphics g, int x, int y, int w, int h, int radius,
      int color, int border) {
    if (w <= 0 || h <= 0) return;

    // The radius is capped at half the shorter side so the top and bottom corner rows never
    // overlap: w 40, h 10 and radius 7 give 5.
    int safeRadius = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
    int[] box = curva(safeRadius);

    for (int row = 0; row < h; row++) {
      int inset = 0;
      // Top rows read the table directly; bottom rows mirror it through h - 1 - row, so the last
      // row uses the same inset as the first.
      if (row < safeRadius) {
        inset = box[row];
      } else if (row >= h - safeRadius) {
        inset = box[h - 1 - row];
      }

      g.fill(x + inset, y + row, x + w - inset, y + row + 1, color);
    }

    // Draws a border only when its alpha is non-zero: a full-strength top line and a faded bottom
    // line at alpha 70, both spanning only between the corners.
    if ((border >>> 24) != 0) {
      g.fill(x + safeRadius, y, x + w - safeRadius, y + 1, border);
      g.fill(x + safeRadius, y + h - 1, x + w - safeRadius, y + h,
          withAlpha(border, 70));
    }
  }

  protected static void fillPanel(GuiGraphics g, int x, int y, int w, int h, int color,
      int border) {
    roundedPanel(g, x, y, w, h, 7, color, border);
  }

  protected static void pill(GuiGraphics g, int x, int y, int w, int h, int color) {
    // A radius of half the height makes both ends fully round.
    roundedPanel(g, x, y, w, h, h / 2, color, 0);
  }

  protected static void fillCircle(GuiGraphics g, int cx, int cy, int radius, int color) {
    if (radius <= 0) return;

    for (int dy = -radius; dy <= radius; dy++) {
      // Rows whose rounded half-width is 0, such as the very top and bottom, draw nothing.
      int dx = meiaCorda(radius, dy);
      if (dx > 0) {
        g.fill(cx - dx, cy + dy, cx + dx, cy + dy + 1, color);
      }
    }
  }

  protected static void ring(GuiGraphics g, int cx, int cy, int radius, int width, int color) {
    if (radius <= 0) return;

    // Width is at least 1. When width reaches radius the inner radius is 0 and every row is filled
    // solid, giving a disc.
    int innerRadius = Math.max(0, radius - Math.max(1, width));

    for (int dy = -radius; dy <= radius; dy++) {
      int outer = meiaCorda(radius, dy);
      if (outer <= 0) continue;

      // Rows beyond the inner circle have no hole and are drawn as one full span.
      int inner = Math.abs(dy) < innerRadius
          ? meiaCorda(innerRadius, dy)
          : 0;

      if (inner <= 0) {
        g.fill(cx - outer, cy + dy, cx + outer, cy + dy + 1, color);
      } else {
        g.fill(cx - outer, cy + dy, cx - inner, cy + dy + 1, color);
        g.fill(cx + inner, cy + dy, cx + outer, cy + dy + 1, color);
      }
    }
  }

  protected static void softShadow(GuiGraphics g, int x, int y, int w, int h) {
    // Two offset translucent layers; the second reaches 2 pixels past the right edge and 4 past
    // the bottom, giving a softer outer falloff.
    g.fill(x + 3, y + 5, x + w - 3, y + h, 0x66000000);
    g.fill(x + 7, y + 9, x + w + 2, y + h + 4, 0x33000000);
  }

  protected static void v2Toggle(GuiGraphics g, int x, int y, boolean on, int accent) {
    // A 36x20 track whose radius-8 knob is centred at x + 10 when off and x + 26 when on, leaving
    // a 2-pixel margin at either end.
    pill(g, x, y, 36, 20, on ? accent : 0xFF3A4252);
    fillCircle(g, on ? x + 26 : x + 10, y + 10, 8, 0xFFFFFFFF);
  }

  private static int meiaCorda(int radius, int delta) {
    // The max(0, …) keeps rows outside the radius from taking the square root of a negative
    // number; they return 0.
    return (int) Math.round(Math.sqrt(Math.max(0, radius * radius - delta * delta)));
  }

  private static int[] curva(int radius) {
    if (radius <= 0) return SEM_CURVA;

    int[] cached = CURVAS.get(radius);
    if (cached != null) return cached;

    int[] values = new int[radius];
    for (int row = 0; row < radius; row++) {
      // Inset for each corner row, measured from the circle's edge: radius 4 gives distances 3, 2,
      // 1, 0 and insets [1, 1, 0, 0].
      int distance = radius - 1 - row;
      values[row] = (int) Math.round(
          radius - Math.sqrt((double) radius * radius - (double) distance * distance));
    }

    CURVAS.put(radius, values);
    return values;
  }

  protected static void button(GuiGraphics g, Font font, String label, int x, int y, int w,
      int h, int mx, int my, DeviceTheme tema) {
    boolean hover = inside(mx, my, x, y, w, h);
    g.fill(x, y, x + w, y + h,
        hover ? tema.surfaceContainerHigh : tema.surfaceContainer);
    g.renderOutline(x, y, w, h, tema.outline);
    drawCentered(g, font, label, x, y + (h - LINHA) / 2, w, tema.onSurface);
  }

  protected static void button(GuiGraphics g, Font font, String label, int x, int y, int w,
      int h, DeviceTheme tema) {
    // Passing -1, -1 as the mouse position turns hover off for buttons at non-negative
    // coordinates.
    button(g, font, label, x, y, w, h, -1, -1, tema);
  }

  protected static void button(AppContext ctx, String label, int x, int y, int w, int h,
      int mx, int my) {
    button(ctx.graphics(), ctx.font(), label, x, y, w, h, mx, my, ctx.theme());
  }
}
