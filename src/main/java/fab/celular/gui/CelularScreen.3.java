/*
 * Draws a phone lock screen: a darkened veil, a tilt-shifted clock, the date, the weather and
 * owner row, a missed-calls ticket, notification cards grouped by app, a now-playing card, two
 * hold-to-fill round buttons and a swipe-up hint. pintarTrava builds one LockGeom from the group
 * count and places every element from it. Hover glows come from the luzTrava array of animated
 * values, and card entry uses the cascataTrava timer, which restarts when the group count changes.
 * While a PIN is pending, only the veil and the keypad are drawn, and PinGeom lays the keys out as
 * a three-column grid.
 */
package fab.celular.gui;
import fab.celular.client.DeviceClient;
import fab.celular.client.PocketRinger;
import fab.celular.data.DeviceView;
import fab.celular.gui.apps.MusicApp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;

public class CelularScreen extends class_437 implements ScreenCallbacks {

    /**
     * Month and weekday names and the upper-casing of text are fixed to this locale, so they do
     * not follow the default locale.
     */
    private static final Locale BRASIL = Locale.of("en", "US");

    /** The phone this screen belongs to. */
    private final UUID dono;
    /**
     * May be null; the owner lookup below checks for that before reading the name.
     */
    private DeviceView estado;

    // ---------------------------------------------------------------- lock screen

    private final Motion.Value[] luzTrava = valores(5, 100L);
    private final Motion.Timer cascataTrava = new Motion.Timer();
    /**
     * Starts at -1 so the very first paint never matches a real group count and always starts the
     * cascade.
     */
    private int gruposTravaAnterior = -1;

    /**
     * Static, so the flashlight flag is shared by every instance of this screen and outlives any
     * one of them.
     */
    private static boolean lanternaAcesa = false;

    private static final DateTimeFormatter FMT_DIA_LONGO = DateTimeFormatter.ofPattern("EEEE, MMMM d",
            CelularScreen.BRASIL);
    private float inclinaX;
    private float inclinaY;
    /**
     * Id of the lock button being held, matched against the ids passed to pintarBotaoDaTrava (1
     * flashlight, 2 camera); msBotaoTrava is when that hold began.
     */
    private int botaoTravaNoDedo = 0;
    private long msBotaoTrava = 0L;

    /**
     * One card per app; quantos is how many notices were merged, and a value above 1 adds a "+N"
     * badge showing quantos minus 1.
     */
    private record LockGroup(String appId, int indiceDoApp, String titulo,
                             String corpo, String ref, int quantos) {}

    /** Lock screen geometry. */
    private record LockGeom(
            int sx, int sy, int sw, int sh,
            int x, int w, int clockY, int clockY2, float clockScale,
            int dateY, int weatherY, int notifY, int notifH, int notifGap, int notifShown,
            boolean np, int npY, int npH,
            boolean missed, int missedY, int missedH,
            int btnR, int btnCy, int torchCx, int camCx, int labelY,
            int chevronY, int hintY, int barX, int barY, int barW, int barH) {

        /**
         * Cards stack at a fixed pitch; with notifY 100, notifH 42 and notifGap 6, card 2 starts
         * at 100 + 2 × 48 = 196.
         */
        int notifCardY(int i) { return notifY + i * (notifH + notifGap); }
    }

    private void pintarTrava(class_332 g, int mx, int my) {
        DeviceTheme t = tema();
        List<LockGroup> groups = agruparAvisos();
        // Geometry depends on the group count, so the layout is rebuilt on every paint from the
        // current notices.
        LockGeom g2 = medidasTrava(groups.size());
        LocalDateTime agora = LocalDateTime.now();
        class_327 bold = Fonts.bold();

        // restart the card cascade whenever the number of groups changes
        if (groups.size() != gruposTravaAnterior) {
            gruposTravaAnterior = groups.size();
            cascataTrava.start();
        }

        // ---- dark veil over the wallpaper, with gradients at the top and side edges
        g.method_25294(g2.sx(), g2.sy(), g2.sx() + g2.sw(), g2.sy() + g2.sh(), comAlfa(0xFF000000, 44));
        for (int i = 0; i < 24; i++) {
            // Alpha falls linearly from 56 at the edge row to almost 0; at i = 12 it is 56 − 28 =
            // 28, and the side bands use half that, 14.
            int a = 56 - i * 56 / 24;
            g.method_25294(g2.sx(), g2.sy() + i, g2.sx() + g2.sw(), g2.sy() + i + 1, comAlfa(0xFF000000, a));
            g.method_25294(g2.sx() + i, g2.sy(), g2.sx() + i + 1, g2.sy() + g2.sh(), comAlfa(0xFF000000, a / 2));
            g.method_25294(g2.sx() + g2.sw() - i - 1, g2.sy(), g2.sx() + g2.sw() - i, g2.sy() + g2.sh(), comAlfa(0xFF000000, a / 2));
        }
        // darker gradient at the bottom, behind the buttons
        for (int i = 0; i < 130; i++)
            g.method_25294(g2.sx(), g2.sy() + g2.sh() - 130 + i,
                    g2.sx() + g2.sw(), g2.sy() + g2.sh() - 129 + i,
                    comAlfa(0xFF000000, i * 105 / 130));

        // ---- while a PIN is awaited, only the keypad is drawn
        if (DeviceClient.isLockPinPending(dono)) {
            // Returning here leaves the veil in place but skips the clock, cards and buttons, so
            // the keypad is the only content.
            pintarTeclado(g, mx, my);
            return;
        }

        // parallax: the content shifts against the tilt
        int cdx = Math.round(-inclinaX * 0.5f);
        int cdy = Math.round(-inclinaY * 0.5f);

        int cx = g2.x() + cdx;
        // Hours and minutes are drawn on two separate rows, clockY and clockY2, at the same scale.
        String hh = doisDigitos(agora.getHour()), mm = doisDigitos(agora.getMinute());
        // shadow offset by 2px, then the clock itself
        textoEscalado(g, bold, hh, cx + 2, g2.clockY() + cdy + 2, g2.clockScale(), comAlfa(0xFF000000, 105));
        textoEscalado(g, bold, mm, cx + 2, g2.clockY2() + cdy + 2, g2.clockScale(), comAlfa(0xFF000000, 105));
        textoEscalado(g, bold, hh, cx, g2.clockY() + cdy, g2.clockScale(), 0xFFF7F9FC);
        textoEscalado(g, bold, mm, cx, g2.clockY2() + cdy, g2.clockScale(), comAlfa(0xFFF7F9FC, 200));

        // date, letter-spaced
        String dateStr = FMT_DIA_LONGO.format(agora).toUpperCase(BRASIL);
        // The date is drawn with 1 px of extra spacing after each character.
        textoEspacado(g, field_22793, dateStr, cx + 1, g2.dateY() + cdy, 1, comAlfa(0xFFF7F9FC, 205));

        // weather icon and label; the owner's name on the right of the same row
        int kind = tipoDeClima();
        desenharClima(g, kind, cx + 1, g2.weatherY() + cdy - 1, comAlfa(0xFFF7F9FC, 205));
        escrever(g, rotuloDoClima(kind), cx + 18, g2.weatherY() + cdy, comAlfa(0xFFF7F9FC, 175));
        // The owner name falls back to an empty string when there is no state or no name, and a
        // blank name hides the "@" label.
        String owner = estado != null && estado.ownerName() != null ? estado.ownerName() : "";
        if (!owner.isBlank())
            textoADireita(g, "@" + encurtar(owner, 90), g2.x() + g2.w() + cdx, g2.weatherY() + cdy,
                    comAlfa(0xFFF7F9FC, 170));

        // ---- missed calls ticket
        if (g2.missed()) {
            int n = PocketRinger.missedCalls();
            // Hover brightens the red ticket from alpha 105 up to 150 as the glow value goes from
            // 0 to 1.
            float hv = quantoAceso(luzTrava, 4, dentro(mx, my, g2.x(), g2.missedY(), g2.w(), g2.missedH()));
            painel(g, g2.x(), g2.missedY(), g2.w(), g2.missedH(), 11,
                    comAlfa(0xFFEF4444, Math.round(105 + 45 * hv)), 0);
            // "1 missed call" for one, the plural for any larger count.
            escrever(g, n + (n > 1 ? " missed calls" : " missed call") + "   \u00b7   tap to clear",
                    g2.x() + 12, g2.missedY() + 7, 0xFFFFFFFF);
        }

        // ---- notification cards grouped by app, with backing layers suggesting a stack
        long pila = cascataTrava.elapsedMs();
        // The two backing slabs only appear when at least one card is shown.
        if (g2.notifShown() > 0) {
            // two backing layers, just under the top card
            float recuo = cascataTrava.t(220L, Motion.OUT_CUBIC);
            // Slab b = 2 is drawn first so slab 1 overlaps it; at full progress slab 2 sits 10 px
            // above the first card, inset 18 px at alpha 60, and slab 1 sits 5 px up, inset 9 px
            // at alpha 90.
            for (int b = 2; b >= 1; b--) {
                int by = g2.notifY() - Math.round(b * 5 * recuo);
                int inset = b * 9;
                painel(g, g2.x() + inset, by, g2.w() - inset * 2, 18, 9,
                        vidroTrava(Math.round((120 - b * 30) * recuo)), 0);
                g.method_25294(g2.x() + inset + 10, by, g2.x() + g2.w() - inset - 10, by + 1,
                        comAlfa(0xFFFFFFFF, Math.round((34 - b * 8) * recuo)));
            }
        }
        for (int i = 0; i < g2.notifShown(); i++) {
            LockGroup lg = groups.get(i);
            int cardY = g2.notifCardY(i);
            // cards fall in staggered by 30ms, 220ms out-cubic each
            float ce = cascataTrava.started() && !Motion.reduced()
                    ? Motion.OUT_CUBIC.apply(Motion.clamp((pila - i * 30L) / 220f)) : 1f;
            if (ce <= 0.002f) continue;     // not visible yet
            // Cards start 12 px low and settle; card i starts i × 30 ms after the cascade, so card
            // 2 starts at 60 ms and lands at 280 ms. Without a started cascade, or with reduced
            // motion, ce is 1 and cards appear at once.
            int dy = Math.round((1f - ce) * 12);
            float hv = quantoAceso(luzTrava, i, dentro(mx, my, g2.x(), cardY, g2.w(), g2.notifH()));
            int cy = cardY + dy;
            // The badge is the width of the "+N" text plus 12 px of padding; a group of 3 shows
            // "+2". It is 0 when there is nothing to badge.
            int moreW = lg.quantos() > 1 ? field_22793.method_1727("+" + (lg.quantos() - 1)) + 12 : 0;
            // each card fades in while settling into place
            alphaBlock(g, ce, () -> {
                painel(g, g2.x(), cy, g2.w(), g2.notifH(), 14,
                        vidroTrava(Math.round(150 + 40 * hv)), 0);
                g.method_25294(g2.x() + 14, cy, g2.x() + g2.w() - 14, cy + 1, fioDoVidro());

                // ---- content: 24px icon / app name / title / body
                appIcon(g, lg.appId(), g2.x() + 10, cy + 11, 24);
                int textX = g2.x() + 44;
                if (moreW > 0) {
                    String more = "+" + (lg.quantos() - 1);
                    painel(g, g2.x() + g2.w() - moreW - 10, cy + 7, moreW, 13, 6,
                            comAlfa(t.accent, 225), 0);
                    textoNoMeio(g, more, g2.x() + g2.w() - moreW - 10, cy + 10,
                            moreW, 0xFF10131A);
                }
                // app name in letter-spaced caps
                textoEspacado(g, bold, lg.appId().toUpperCase(BRASIL),
                        textX, cy + 8, 1, textoFracoNoVidro());
                // The title is truncated earlier when a badge takes room on the right, so the two
                // never overlap.
                g.method_51433(bold, encurtar(lg.titulo(), g2.w() - 66 - moreW),
                        textX, cy + 19, textoNoVidro(), false);
                escrever(g, encurtar(lg.corpo(), g2.w() - 56), textX, cy + 31, textoFracoNoVidro());
            });
        }

        // ---- now playing
        if (g2.np()) {
            // A null track name is drawn as an empty title, and the progress below resets to zero.
            String npName = MusicApp.NOW_PLAYING_NAME;
            float hvNp = quantoAceso(luzTrava, 3, dentro(mx, my, g2.x(), g2.npY(), g2.w(), g2.npH()));
            painel(g, g2.x(), g2.npY(), g2.w(), g2.npH(), 14,
                    vidroTrava(Math.round(160 + 30 * hvNp)), 0);
            g.method_25294(g2.x() + 14, g2.npY(), g2.x() + g2.w() - 14, g2.npY() + 1, fioDoVidro());
            appIcon(g, "Music", g2.x() + 10, g2.npY() + 10, 24);
            textoEspacado(g, bold, "NOW PLAYING", g2.x() + 44, g2.npY() + 8, 1, textoFracoNoVidro());
            g.method_51433(bold, encurtar(npName == null ? "" : npName, g2.w() - 66),
                    g2.x() + 44, g2.npY() + 19, textoNoVidro(), false);
            // progress bar
            int teuX = g2.x() + 44;
            int teuW = g2.w() - 58;
            int barraY = g2.npY() + g2.npH() - 11;
            painel(g, teuX, barraY, teuW, 3, 1, vidroTrava(tema().dark ? 80 : 60), 0);
            // At least 2 px is drawn, so the bar stays visible right after a track change, when
            // progress is 0.
            int feito = Math.max(2, Math.round(teuW * andamentoDaMusica()));
            painel(g, teuX, barraY, feito, 3, 1, comAlfa(t.accent, 235), 0);
        }

        // ---- glass buttons; holding one fills it
        pintarBotaoDaTrava(g, g2.torchCx(), g2.btnCy(), g2.btnR(), 1, mx, my,
                lanternaAcesa);
        // The camera button never shows the "on" state; only its hold progress fills it.
        pintarBotaoDaTrava(g, g2.camCx(), g2.btnCy(), g2.btnR(), 2, mx, my, false);
        textoEscaladoNoMeio(g, field_22793, "Flashlight", g2.torchCx(), g2.labelY(), 0.85f, comAlfa(0xFFF7F9FC, 195));
        textoEscaladoNoMeio(g, field_22793, "Camera", g2.camCx(), g2.labelY(), 0.85f, comAlfa(0xFFF7F9FC, 195));

        // the chevron pulses; it stays constant when animation is off
        int pulse = comAnimacao()
                ? (int) (120.0 + 85.0 * Math.sin(class_156.method_658() / 360.0))
                : 165;
        // When animating, pulse swings from 35 to 205, and the clamp raises the low end to 40;
        // with animation off it stays at 165.
        setinhaPraCima(g, g2.sx() + g2.sw() / 2, g2.chevronY(), comAlfa(0xFFF7F9FC, class_3532.method_15340(pulse, 40, 255)));
        textoNoMeio(g, "Swipe up", g2.sx(), g2.hintY(), g2.sw(), comAlfa(0xFFF7F9FC, 170));

        // the home bar: a constant light pill
        int barX = g2.barX();
        int barY = g2.barY();
        int barW = g2.barW();
        int barH = g2.barH();
        // The home-bar pill is drawn at a fixed alpha of 215, with no hover or animation.
        painel(g, barX, barY, barW, barH, 2, comAlfa(0xFFF7F9FC, 215), 0);
    }

    /** Round lock-screen button: glass circle whose accent disc grows while it is held, full when on. */
    private void pintarBotaoDaTrava(class_332 g, int cx, int cy, int r, int id, int mx, int my,
                                    boolean on) {
        // The hit circle is 3 px wider than the drawn one, which gives a small margin around the
        // edge for hover.
        boolean hover = dentroDoCirculo(mx, my, cx, cy, r + 3);
        int base = vidroTrava(hover ? 175 : 130);
        disco(g, cx, cy, r, base);
        contornoDeCirculo(g, cx, cy, r, fioDoVidro());

        // The hold fills over 600 ms: held for 300 ms the disc is half the radius, and after 600
        // ms it stays full until release.
        float fill = on ? 1f : (botaoTravaNoDedo == id)
                ? Motion.clamp((Motion.now() - msBotaoTrava) / 600f) : 0f;
        if (fill > 0f) {
            int destaque = tema().accent;
            // The radius is at least 1, so a tiny fill still shows a dot.
            disco(g, cx, cy, Math.max(1, Math.round(r * fill)), comAlfa(destaque, on ? 235 : 190));
        }
        // Past 60 % fill the glyph switches to a dark colour, to contrast with the accent disc
        // behind it.
        int glyph = fill > 0.6f ? 0xFF10131A : textoNoVidro();
        if (id == 1) desenharLanterna(g, cx, cy, glyph);
        else desenharCamera(g, cx, cy, glyph, fill > 0.6f ? comAlfa(tema().accent, 235) : base);
    }

    /** Letter-spaced text, drawn one character at a time. */
    private void textoEspacado(class_332 g, class_327 f, String texto, int x, int y, int spacing, int cor) {
        // Each character is measured on its own and the pen moves right by its width plus the
        // spacing, so the letters keep even gaps.
        int cx = x;
        for (int i = 0; i < texto.length(); i++) {
            String ch = String.valueOf(texto.charAt(i));
            g.method_51433(f, ch, cx, y, cor, false);
            cx += f.method_1727(ch) + spacing;
        }
    }

    /** Right-pointing chevron drawn from fills. */
    private static void chevronDireita(class_332 g, int cx, int cy, int cor) {
        // Four steps make two arms meeting at a point on the right, one going down-right from cy −
        // 3 and one going up-right from cy + 3.
        for (int i = 0; i < 4; i++) {
            g.method_25294(cx - 2 + i, cy - 3 + i, cx - 1 + i, cy - 1 + i, cor);
            g.method_25294(cx - 2 + i, cy + 2 - i, cx - 1 + i, cy + 4 - i, cor);
        }
    }

    /** Upward chevron drawn from fills. */
    private static void setinhaPraCima(class_332 g, int cx, int y, int cor) {
        // Row i draws two 2 px segments, i px either side of centre, so the apex is at y and the
        // arms spread 5 px out by the sixth row.
        for (int i = 0; i < 6; i++) {
            g.method_25294(cx - i - 1, y + i, cx - i + 1, y + i + 1, cor);
            g.method_25294(cx + i - 1, y + i, cx + i + 1, y + i + 1, cor);
        }
    }

    /** Circle outline centred on (cx,cy), drawn row by row since only rectangles can be filled. */
    private static void contornoDeCirculo(class_332 g, int cx, int cy, int r, int cor) {
        // Each row fills from the chord edge inward by the change in half-width from the previous
        // row, plus 1, so steep sides get no gaps; with r = 5, the row at dy = −4 has half 3 and
        // is filled solid, dy = −3 (half 4) gets 2 px, and the middle rows get 1 px.
        int prev = -1;
        for (int dy = -r; dy <= r; dy++) {
            int half = (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
            // Rows with zero half-width, such as the very top and bottom, are skipped and leave
            // prev unchanged.
            if (half <= 0) continue;
            int thick = prev < 0 ? half
                    : Math.min(half, Math.max(1, Math.abs(half - prev) + 1));
            g.method_25294(cx - half, cy + dy, cx - half + thick, cy + dy + 1, cor);
            g.method_25294(cx + half - thick, cy + dy, cx + half, cy + dy + 1, cor);
            prev = half;
        }
    }

    /** Torch: head + body + translucent light rays. */
    private static void desenharLanterna(class_332 g, int cx, int cy, int cor) {
        g.method_25294(cx - 5, cy - 4, cx + 5, cy - 1, cor);
        g.method_25294(cx - 3, cy - 1, cx + 3, cy + 8, cor);
        // The three light rays above the head use lower alpha than the body; the centre ray is
        // brighter than the two side rays.
        g.method_25294(cx - 1, cy - 10, cx + 1, cy - 7, comAlfa(cor, 150));
        g.method_25294(cx - 6, cy - 9, cx - 4, cy - 8, comAlfa(cor, 110));
        g.method_25294(cx + 4, cy - 9, cx + 6, cy - 8, comAlfa(cor, 110));
    }

    /** Camera: body with hole. */
    private static void desenharCamera(class_332 g, int cx, int cy, int cor, int holeColor) {
        g.method_25294(cx - 8, cy - 4, cx + 8, cy + 7, cor);   // body
        g.method_25294(cx - 5, cy - 7, cx, cy - 4, cor);       // head bump
        // The lens disc is drawn after the window disc, so the body colour shows in the middle of
        // the hole.
        disco(g, cx, cy + 1, 4, holeColor);                    // window
        disco(g, cx, cy + 1, 2, cor);                          // lens
    }

    // -------------------------------------------------------------- weather

    /** Right now's sky: 0 clear, 1 rain, 2 storm, 3 night. */
    private static int tipoDeClima() {
        // The first check that holds wins, so the order sets the priority: no world means clear,
        // then storm, then rain, then the time of day.
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return 0;
        if (mc.field_1687.method_8546()) return 2;
        if (mc.field_1687.method_8419()) return 1;
        // The day clock wraps at 24000; the second half is night, for example 30000 gives 6000,
        // which counts as clear day.
        long tod = mc.field_1687.method_8532() % 24000L;
        return tod >= 12000L ? 3 : 0;
    }

    private static String rotuloDoClima(int kind) {
        return switch (kind) {
            case 1 -> "Rain";
            case 2 -> "Storm";
            case 3 -> "Clear night";
            default -> "Clear sky";
        };
    }

    /** 12×12 drawn weather icon at (x,y) for the current {@link #tipoDeClima()}. */
    private static void desenharClima(class_332 g, int kind, int x, int y, int cor) {
        // The glyph is centred 6 px into its 12 px box.
        int cx = x + 6;
        int cy = y + 6;
        if (kind == 0) {                                  // sun
            disco(g, cx, cy, 3, cor);
            int rayA = comAlfa(cor, 190);
            g.method_25294(cx, cy - 6, cx + 1, cy - 4, rayA);
            g.method_25294(cx, cy + 5, cx + 1, cy + 7, rayA);
            g.method_25294(cx - 6, cy, cx - 4, cy + 1, rayA);
            g.method_25294(cx + 5, cy, cx + 7, cy + 1, rayA);
            g.method_25294(cx - 4, cy - 4, cx - 3, cy - 3, rayA);
            g.method_25294(cx + 4, cy - 4, cx + 5, cy - 3, rayA);
            g.method_25294(cx - 4, cy + 4, cx - 3, cy + 5, rayA);
            g.method_25294(cx + 4, cy + 4, cx + 5, cy + 5, rayA);
            return;
        }
        if (kind == 3) {                                  // moon (crescent by occlusion, row by row)
            int r = 5;
            for (int dy = -r; dy <= r; dy++) {
                // Half-width of the row in the radius-5 moon disc.
                int half = (int) Math.round(Math.sqrt(r * r - dy * dy));
                // an occluding circle at (cx+2, cy-1), radius 4, trims each row
                int oy = dy + 1;
                int cut = 16 - oy * oy;
                // A cut of 0 or less means the occluder misses this row, and the full row is
                // drawn.
                int halfCut = cut > 0 ? (int) Math.round(Math.sqrt(cut)) : -1;
                int left = cx - half;
                int right = cx + half;
                // The right end stops at the occluder's left edge; at dy = −1 the occluder's
                // half-width is 4, so the row runs from cx − 5 to cx − 2.
                if (halfCut >= 0) right = Math.min(right, cx + 2 - halfCut);
                if (right > left) g.method_25294(left, cy + dy, right, cy + dy + 1, cor);
            }
            return;
        }
        // cloud: two lumps + flat bottom
        disco(g, cx - 3, cy - 1, 3, cor);
        disco(g, cx + 2, cy - 2, 4, cor);
        g.method_25294(cx - 6, cy - 1, cx + 6, cy + 2, cor);
        if (kind == 1) {                                  // falling rain
            // Three 1 px streaks, 4 px apart, start at cx − 4.
            for (int i = 0; i < 3; i++)
                g.method_25294(cx - 4 + i * 4, cy + 4, cx - 3 + i * 4, cy + 7, comAlfa(cor, 190));
        } else {                                          // storm: lightning bolt
            // The bolt is two diagonal runs in a fixed yellow, each shifted one pixel per row.
            for (int i = 0; i < 3; i++)
                g.method_25294(cx + 1 - i, cy + 3 + i, cx + 3 - i, cy + 4 + i, 0xFFFFC53D);
            for (int i = 0; i < 3; i++)
                g.method_25294(cx - 2 + i, cy + 5 + i, cx + i, cy + 6 + i, 0xFFFFC53D);
        }
    }

    /**
     * Static, so the track name and its start time are shared by every screen and survive
     * reopening.
     */
    private static String faixaTocando = null;
    private static long faixaDesdeMs = 0L;

    /** "Now playing" fraction in [0,1]: timed from when the current track name first
     *  appeared, restarting on each new name and filling over 3 minutes. */
    private static float andamentoDaMusica() {
        // With the same name set 90 s ago the result is 90000 / 180000 = 0.5; a different name
        // restarts the clock at 0.
        String n = MusicApp.NOW_PLAYING_NAME;
        if (n == null) { faixaTocando = null; return 0f; }
        if (!n.equals(faixaTocando)) { faixaTocando = n; faixaDesdeMs = class_156.method_658(); }
        return class_3532.method_15363((class_156.method_658() - faixaDesdeMs) / 180_000f, 0f, 1f);
    }

    private static boolean dentroDoCirculo(double px, double py, int cx, int cy, int r) {
        double dx = px - cx;
        double dy = py - cy;
        // Squared distances are compared to skip a square root; r is widened to double before it
        // is squared.
        return dx * dx + dy * dy <= (double) r * r;
    }

    // -------------------------------------------------------------- PIN keypad

    private final StringBuilder digitos = new StringBuilder();
    /**
     * Keypad state: the wrong-entry count, the lockout end time and the lockout length, which
     * starts at 30 000.
     */
    private int errosDeSenha = 0;
    private long bloqueioAteMs = 0L;
    private long bloqueioTotalMs = 30_000L;
    private boolean senhaErrada = false;
    private int digitosAnterior = 0;
    private final Motion.Timer popDigito = new Motion.Timer();
    /**
     * Twelve glow values, one per key in the four-row, three-column grid.
     */
    private final Motion.Value[] luzTeclado = valores(12, 100L);
    private int teclaNoDedo = -1;
    /**
     * The key-press depth animates over 90 ms with an out-cubic curve, starting at 0.
     */
    private final Motion.Value afundaTecla = new Motion.Value(0.0F, 90L, Motion.OUT_CUBIC);

    private record PinGeom(int x, int y, int w, int clockY, float clockScale,
                           int titleY, int dotsX, int dotsY, int dotR, int dotGap,
                           int msgY, int padX, int padY, int keyD, int gapX, int gapY) {

        /**
         * Key i sits in column i % 3 and row i / 3; key 4 is at padX + 70, padY + 62, since the
         * pitch is 52 + 18 across and 52 + 10 down.
         */
        int keyX(int i) { return padX + (i % 3) * (keyD + gapX); }
        int keyY(int i) { return padY + (i / 3) * (keyD + gapY); }
        int keyCx(int i) { return keyX(i) + keyD / 2; }
        int keyCy(int i) { return keyY(i) + keyD / 2; }
    }

    /**
     * The pad is 3 × 52 + 2 × 18 = 192 px wide, and the four PIN dots take 4 × 12 + 3 × 16 = 96
     * px; both are centred in the usable width, so with w = 240 the pad starts at x + 24.
     */
    private PinGeom medidasTeclado() {
        int x = utilX(), w = utilW();
        int sy = telaY() + 22;
        int keyD = 52, gapX = 18, gapY = 10;
        int padW = 3 * keyD + 2 * gapX;
        int dotR = 6, dotGap = 16;
        int dotsW = 4 * dotR * 2 + 3 * dotGap;
        return new PinGeom(x, sy, w,
                sy + 40, 2.8f,
                sy + 96,
                x + (w - dotsW) / 2, sy + 116, dotR, dotGap,
                sy + 146,
                x + (w - padW) / 2, sy + 178, keyD, gapX, gapY);
    }

    /** Keypad letters (iOS layout: 2-9 carry ABC…WXYZ). */
    private static final String[] LETRAS_TECLA = {
            "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ",
    };

}
