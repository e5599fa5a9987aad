package com.lanvotro.gui;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.PocketRinger;
import com.lanvotro.data.DeviceView;
import com.lanvotro.gui.apps.MusicApp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;

public class CelularScreen extends Screen implements ScreenCallbacks {

    private static final Locale BRASIL = new Locale("en", "US");

    private final UUID dono;

    private DeviceView estado;

    private final Motion.Value[] luzTrava   = valores(5, 100);
    private final Motion.Timer  cascataTrava = new Motion.Timer();
    private int  gruposTravaAnterior       = -1;

    private static boolean lanternaAcesa = false;


    private static final DateTimeFormatter FMT_DIA_LONGO =
            DateTimeFormatter.ofPattern("EEEE, MMMM d", BRASIL);

    private float inclinaX, inclinaY;

    private int  botaoTravaNoDedo = 0;
    private long msBotaoTrava     = 0;

    private record LockGroup(String appId, int indiceDoApp, String titulo, String corpo,
                             String ref, int quantos) {}
    private record LockGeom(int sx, int sy, int sw, int sh, int x, int w,
                            int clockY, int clockY2, float clockScale, int dateY, int weatherY,
                            int notifY, int notifH, int notifGap, int notifShown,
                            boolean np, int npY, int npH, boolean missed, int missedY, int missedH,
                            int btnR, int btnCy, int torchCx, int camCx, int labelY,
                            int chevronY, int hintY, int barX, int barY, int barW, int barH) {
        int notifCardY(int i) { return notifY + i * (notifH + notifGap); }
    }

    private void pintarTrava(GuiGraphics tela, int mx, int my) {
        DeviceTheme t = tema();
        List<LockGroup> groups = agruparAvisos();
        LockGeom g = medidasTrava(groups.size());
        LocalDateTime agora = LocalDateTime.now();
        Font bold = Fonts.bold();

        // restart the cascade animation whenever the number of notification groups changes
        if (groups.size() != gruposTravaAnterior) {
            gruposTravaAnterior = groups.size();
            cascataTrava.start();
        }

        tela.fill(g.sx(), g.sy(), g.sx() + g.sw(), g.sy() + g.sh(), comAlfa(0xFF000000, 44));
        for (int i = 0; i < 24; i++) {
            int a = 56 - i * 56 / 24;
            tela.fill(g.sx(), g.sy() + i, g.sx() + g.sw(), g.sy() + i + 1, comAlfa(0xFF000000, a));
            tela.fill(g.sx() + i, g.sy(), g.sx() + i + 1, g.sy() + g.sh(), comAlfa(0xFF000000, a / 2));
            tela.fill(g.sx() + g.sw() - i - 1, g.sy(), g.sx() + g.sw() - i, g.sy() + g.sh(), comAlfa(0xFF000000, a / 2));
        }
        for (int i = 0; i < 130; i++) {
            tela.fill(g.sx(), g.sy() + g.sh() - 130 + i, g.sx() + g.sw(), g.sy() + g.sh() - 129 + i,
                    comAlfa(0xFF000000, i * 105 / 130));
        }

        // While a PIN entry is pending, the keypad replaces the rest of the lock screen. The
        // darkening backdrop above is still drawn under it.
        if (DeviceClient.isLockPinPending(dono)) {
            pintarTeclado(tela, mx, my);
            return;
        }

        // The clock block moves against the tilt at half strength for a parallax effect.
        int cdx = Math.round(-inclinaX * 0.5f), cdy = Math.round(-inclinaY * 0.5f);
        int cx = g.x() + cdx;
        String hh = doisDigitos(agora.getHour());
        String mm = doisDigitos(agora.getMinute());
        // The shadow pass is drawn first, offset 2 pixels, so the bright digits land on top of it.
        textoEscalado(tela, bold, hh, cx + 2, g.clockY() + cdy + 2, g.clockScale(), comAlfa(0xFF000000, 105));
        textoEscalado(tela, bold, mm, cx + 2, g.clockY2() + cdy + 2, g.clockScale(), comAlfa(0xFF000000, 105));
        textoEscalado(tela, bold, hh, cx, g.clockY() + cdy, g.clockScale(), 0xFFF7F9FC);
        textoEscalado(tela, bold, mm, cx, g.clockY2() + cdy, g.clockScale(), comAlfa(0xFFF7F9FC, 200));

        // The date is built with a fixed en-US locale, so weekday and month names don't follow the
        // system language.
        String dateStr = FMT_DIA_LONGO.format(agora).toUpperCase(BRASIL);
        textoEspacado(tela, font, dateStr, cx + 1, g.dateY() + cdy, 1, comAlfa(0xFFF7F9FC, 205));
        int kind = tipoDeClima();
        desenharClima(tela, kind, cx + 1, g.weatherY() + cdy - 1, comAlfa(0xFFF7F9FC, 205));
        escrever(tela, rotuloDoClima(kind), cx + 18, g.weatherY() + cdy, comAlfa(0xFFF7F9FC, 175));

        // The owner handle is hidden when there is no device state or no name.
        String owner = estado == null || estado.ownerName() == null ? "" : estado.ownerName();
        if (!owner.isBlank()) {
            textoADireita(tela, "@" + encurtar(owner, 90), g.x() + g.w() + cdx, g.weatherY() + cdy, comAlfa(0xFFF7F9FC, 170));
        }

        if (g.missed()) {
            int n = PocketRinger.missedCalls();
            // Hover glow slots in the luzTrava array: 0–2 are notification cards, 3 is now-playing
            // and 4 is missed calls. There are five slots in total, so at most three cards can
            // have their own glow.
            float hv = quantoAceso(luzTrava, 4, dentro(mx, my, g.x(), g.missedY(), g.w(), g.missedH()));
            painel(tela, g.x(), g.missedY(), g.w(), g.missedH(), 11, comAlfa(0xFFEF4444, Math.round(105 + 45 * hv)), 0);
            escrever(tela, n + (n > 1 ? " missed calls" : " missed call") + "   ·   tap to clear", g.x() + 12, g.missedY() + 7, 0xFFFFFFFF);
        }

        long stackMs = cascataTrava.elapsedMs();

        // The two plates behind the first card fan out by 5 pixels per layer and get narrower by 9
        // pixels per side per layer. They grow in with the first 220 ms of the cascade.
        if (g.notifShown() > 0) {
            float backE = cascataTrava.t(220, Motion.OUT_CUBIC);
            for (int b = 2; b >= 1; b--) {
                int by = g.notifY() - Math.round(b * 5 * backE);
                int inset = b * 9;
                painel(tela, g.x() + inset, by, g.w() - inset * 2, 18, 9,
                        vidroTrava(Math.round((120 - b * 30) * backE)), 0);
                tela.fill(g.x() + inset + 10, by, g.x() + g.w() - inset - 10, by + 1,
                        comAlfa(0xFFFFFFFF, Math.round((34 - b * 8) * backE)));
            }
        }

        for (int i = 0; i < g.notifShown(); i++) {
            LockGroup lg = groups.get(i);
            int cardY = g.notifCardY(i);
            // Each card starts 30 ms after the one above it and takes 220 ms to settle. Example:
            // at 100 ms card 0 is at 100/220 of its curve and card 3 has not started (negative
            // input clamps to 0). With reduced motion, or before the timer has started, every card
            // is fully shown.
            float ce = cascataTrava.started() && !Motion.reduced()
                    ? Motion.OUT_CUBIC.apply(Motion.clamp((stackMs - i * 30L) / 220f)) : 1f;
            // Cards still at the start of their curve are skipped outright rather than drawn fully
            // transparent.
            if (ce <= 0.002f) continue;
            // The card slides up into place from 12 pixels below as it eases in.
            int dy = Math.round((1f - ce) * 12f);
            float hv = quantoAceso(luzTrava, i, dentro(mx, my, g.x(), cardY, g.w(), g.notifH()));
            int cy = cardY + dy;
            // The "+N" badge counts the grouped items beyond the first. The title is shortened by
            // the badge width so the two don't overlap.
            int moreW = lg.quantos() > 1 ? font.width("+" + (lg.quantos() - 1)) + 12 : 0;
            alphaBlock(tela, ce, () -> {
                painel(tela, g.x(), cy, g.w(), g.notifH(), 14, vidroTrava(Math.round(150 + 40 * hv)), 0);
                tela.fill(g.x() + 14, cy, g.x() + g.w() - 14, cy + 1, fioDoVidro());
                appIcon(tela, lg.appId(), g.x() + 10, cy + 11, 24);
                int textX = g.x() + 44;
                if (moreW > 0) {
                    String more = "+" + (lg.quantos() - 1);
                    painel(tela, g.x() + g.w() - moreW - 10, cy + 7, moreW, 13, 6, comAlfa(t.accent, 225), 0);
                    textoNoMeio(tela, more, g.x() + g.w() - moreW - 10, cy + 10, moreW, 0xFF10131A);
                }
                textoEspacado(tela, bold, lg.appId().toUpperCase(BRASIL), textX, cy + 8, 1, textoFracoNoVidro());
                tela.drawString(bold, encurtar(lg.titulo(), g.w() - 66 - moreW), textX, cy + 19, textoNoVidro(), false);
                escrever(tela, encurtar(lg.corpo(), g.w() - 56), textX, cy + 31, textoFracoNoVidro());
            });
        }

        if (g.np()) {
            String npName = MusicApp.NOW_PLAYING_NAME;
            float hvNp = quantoAceso(luzTrava, 3, dentro(mx, my, g.x(), g.npY(), g.w(), g.npH()));
            painel(tela, g.x(), g.npY(), g.w(), g.npH(), 14, vidroTrava(Math.round(160 + 30 * hvNp)), 0);
            tela.fill(g.x() + 14, g.npY(), g.x() + g.w() - 14, g.npY() + 1, fioDoVidro());
            appIcon(tela, "Music", g.x() + 10, g.npY() + 10, 24);
            textoEspacado(tela, bold, "NOW PLAYING", g.x() + 44, g.npY() + 8, 1, textoFracoNoVidro());
            tela.drawString(bold, encurtar(npName == null ? "" : npName, g.w() - 66),
                    g.x() + 44, g.npY() + 19, textoNoVidro(), false);
            int trackX = g.x() + 44, trackW = g.w() - 58, trackY = g.npY() + g.npH() - 11;
            painel(tela, trackX, trackY, trackW, 3, 1, vidroTrava(tema().dark ? 80 : 60), 0);
            // Keeps at least 2 pixels of the progress bar filled so the bar is visible even at 0.
            int done = Math.max(2, Math.round(trackW * andamentoDaMusica()));
            painel(tela, trackX, trackY, done, 3, 1, comAlfa(t.accent, 235), 0);
        }

        pintarBotaoDaTrava(tela, g.torchCx(), g.btnCy(), g.btnR(), 1, mx, my, lanternaAcesa);
        pintarBotaoDaTrava(tela, g.camCx(), g.btnCy(), g.btnR(), 2, mx, my, false);
        textoEscaladoNoMeio(tela, font, "Flashlight", g.torchCx(), g.labelY(), 0.85f, comAlfa(0xFFF7F9FC, 195));
        textoEscaladoNoMeio(tela, font, "Camera", g.camCx(), g.labelY(), 0.85f, comAlfa(0xFFF7F9FC, 195));

        // Pulses the chevron alpha between about 35 and 205, with a period of about 2.26 s. The
        // clamp raises the low end to 40. Without animation it holds at 165.
        int pulse = comAnimacao() ? (int) (120 + 85 * Math.sin(Util.getMillis() / 360.0)) : 165;
        setinhaPraCima(tela, g.sx() + g.sw() / 2, g.chevronY(), comAlfa(0xFFF7F9FC, Mth.clamp(pulse, 40, 255)));
        textoNoMeio(tela, "Swipe up", g.sx(), g.hintY(), g.sw(), comAlfa(0xFFF7F9FC, 170));
        painel(tela, g.barX(), g.barY(), g.barW(), g.barH(), 2, comAlfa(0xFFF7F9FC, 215), 0);
    }

    /**
     * Draws a round lock-screen button: id 1 is the flashlight and id 2 is the camera. The hover
     * radius is 3 pixels larger than the drawn disc. The accent disc is full when the button is
     * on. Otherwise it grows over 600 ms while this button is held. Past 60% fill the glyph
     * switches to dark so it stays readable on the accent.
     */
    private void pintarBotaoDaTrava(GuiGraphics tela, int cx, int cy, int r, int id, int mx, int my, boolean on) {
        boolean hover = dentroDoCirculo(mx, my, cx, cy, r + 3);
        int base = vidroTrava(hover ? 175 : 130);
        disco(tela, cx, cy, r, base);
        contornoDeCirculo(tela, cx, cy, r, fioDoVidro());
        float fill = on ? 1f
                : (botaoTravaNoDedo == id
                    ? Motion.clamp((Motion.now() - msBotaoTrava) / 600f) : 0f);
        if (fill > 0f) {
            int destaque = tema().accent;
            disco(tela, cx, cy, Math.max(1, Math.round(r * fill)), comAlfa(destaque, on ? 235 : 190));
        }
        int glyph = fill > 0.6f ? 0xFF10131A : textoNoVidro();
        if (id == 1) desenharLanterna(tela, cx, cy, glyph);
        else desenharCamera(tela, cx, cy, glyph, fill > 0.6f ? comAlfa(tema().accent, 235) : base);
    }

    /**
     * Draws one character at a time so extra spacing can be added between glyphs.
     */
    private void textoEspacado(GuiGraphics g, Font f, String texto, int x, int y, int spacing, int cor) {
        int cx = x;
        for (int i = 0; i < texto.length(); i++) {
            String ch = String.valueOf(texto.charAt(i));
            g.drawString(f, ch, cx, y, cor, false);
            cx += f.width(ch) + spacing;
        }
    }

    private static void chevronDireita(GuiGraphics g, int cx, int cy, int cor) {
        for (int i = 0; i < 4; i++) {
            g.fill(cx - 2 + i, cy - 3 + i, cx - 1 + i, cy - 1 + i, cor);
            g.fill(cx - 2 + i, cy + 2 - i, cx - 1 + i, cy + 4 - i, cor);
        }
    }

    private static void setinhaPraCima(GuiGraphics g, int cx, int y, int cor) {
        for (int i = 0; i < 6; i++) {
            g.fill(cx - i - 1, y + i, cx - i + 1, y + i + 1, cor);
            g.fill(cx + i - 1, y + i, cx + i + 1, y + i + 1, cor);
        }
    }

    private static void contornoDeCirculo(GuiGraphics g, int cx, int cy, int r, int cor) {
        int prev = -1;
        for (int dy = -r; dy <= r; dy++) {
            int half = (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
            if (half > 0) {
                // thicken the outline where the edge moves steeply between rows
                int thick = prev < 0 ? half : Math.min(half, Math.max(1, Math.abs(half - prev) + 1));
                g.fill(cx - half, cy + dy, cx - half + thick, cy + dy + 1, cor);
                g.fill(cx + half - thick, cy + dy, cx + half, cy + dy + 1, cor);
                prev = half;
            }
        }
    }

    private static void desenharLanterna(GuiGraphics g, int cx, int cy, int cor) {
        g.fill(cx - 5, cy - 4, cx + 5, cy - 1, cor);
        g.fill(cx - 3, cy - 1, cx + 3, cy + 8, cor);
        g.fill(cx - 1, cy - 10, cx + 1, cy - 7, comAlfa(cor, 150));
        g.fill(cx - 6, cy - 9, cx - 4, cy - 8, comAlfa(cor, 110));
        g.fill(cx + 4, cy - 9, cx + 6, cy - 8, comAlfa(cor, 110));
    }

    private static void desenharCamera(GuiGraphics g, int cx, int cy, int cor, int holeColor) {
        g.fill(cx - 8, cy - 4, cx + 8, cy + 7, cor);
        g.fill(cx - 5, cy - 7, cx, cy - 4, cor);
        disco(g, cx, cy + 1, 4, holeColor);
        disco(g, cx, cy + 1, 2, cor);
    }

    private static int tipoDeClima() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 0;
        if (mc.level.isThundering()) return 2;
        if (mc.level.isRaining()) return 1;
        // A day is 24 000 ticks. The first half counts as day and the second half as night. Rain
        // and storm are checked first, so they win over the time of day.
        return (mc.level.getDayTime() % 24000L) < 12000L ? 0 : 3;
    }

    private static String rotuloDoClima(int kind) {
        return switch (kind) { case 1 -> "Rain"; case 2 -> "Storm"; case 3 -> "Clear night"; default -> "Clear sky"; };
    }

    private static void desenharClima(GuiGraphics g, int kind, int x, int y, int cor) {
        int cx = x + 6, cy = y + 6;
        if (kind == 0) {
            disco(g, cx, cy, 3, cor);
            int rayA = comAlfa(cor, 190);
            g.fill(cx, cy - 6, cx + 1, cy - 4, rayA); g.fill(cx, cy + 5, cx + 1, cy + 7, rayA);
            g.fill(cx - 6, cy, cx - 4, cy + 1, rayA); g.fill(cx + 5, cy, cx + 7, cy + 1, rayA);
            g.fill(cx - 4, cy - 4, cx - 3, cy - 3, rayA); g.fill(cx + 4, cy - 4, cx + 5, cy - 3, rayA);
            g.fill(cx - 4, cy + 4, cx - 3, cy + 5, rayA); g.fill(cx + 4, cy + 4, cx + 5, cy + 5, rayA);
        } else if (kind == 3) {
            int r = 5;
            for (int dy = -r; dy <= r; dy++) {
                // The moon is a radius-5 disc cut on the right by a radius-4 circle centred 2
                // pixels right and 1 pixel down, leaving a crescent.
                int half = (int) Math.round(Math.sqrt(r * r - dy * dy));
                int oy = dy + 1;
                int cut = 16 - oy * oy;
                int halfCut = cut > 0 ? (int) Math.round(Math.sqrt(cut)) : -1;
                int left = cx - half, right = cx + half;
                // Rows that miss the cutting circle (halfCut -1) keep the full disc width.
                if (halfCut >= 0) right = Math.min(right, cx + 2 - halfCut);
                if (right > left) g.fill(left, cy + dy, right, cy + dy + 1, cor);
            }
        } else {
            disco(g, cx - 3, cy - 1, 3, cor);
            disco(g, cx + 2, cy - 2, 4, cor);
            g.fill(cx - 6, cy - 1, cx + 6, cy + 2, cor);
            if (kind == 1) {
                for (int i = 0; i < 3; i++)
                    g.fill(cx - 4 + i * 4, cy + 4, cx - 3 + i * 4, cy + 7, comAlfa(cor, 190));
            } else {
                for (int i = 0; i < 3; i++) g.fill(cx + 1 - i, cy + 3 + i, cx + 3 - i, cy + 4 + i, 0xFFFFC53D);
                for (int i = 0; i < 3; i++) g.fill(cx - 2 + i, cy + 5 + i, cx + i, cy + 6 + i, 0xFFFFC53D);
            }
        }
    }

    private static String faixaTocando = null;
    private static long faixaDesdeMs = 0L;

    // progress is estimated from when the current track name was first seen, over 3 minutes
    private static float andamentoDaMusica() {
        String n = MusicApp.NOW_PLAYING_NAME;
        if (n == null) {
            faixaTocando = null;
            return 0f;
        }
        // A change of name, not of track, restarts the clock; two tracks with the same name in a
        // row keep running from the first one's start.
        if (!n.equals(faixaTocando)) {
            faixaTocando = n;
            faixaDesdeMs = Util.getMillis();
        }
        return Mth.clamp((Util.getMillis() - faixaDesdeMs) / 180000f, 0f, 1f);
    }

    /**
     * The test includes the edge, and it compares squared distances to avoid a square root.
     */
    private static boolean dentroDoCirculo(double px, double py, int cx, int cy, int r) {
        double dx = px - cx, dy = py - cy;
        return dx * dx + dy * dy <= (double) r * r;
    }


    private final StringBuilder digitos = new StringBuilder();
    private int  errosDeSenha   = 0;
    private long bloqueioAteMs  = 0;
    /**
     * 30 seconds.
     */
    private long bloqueioTotalMs = 30_000;
    private boolean senhaErrada = false;
    private int  digitosAnterior = 0;
    private final Motion.Timer popDigito = new Motion.Timer();
    private final Motion.Value[] luzTeclado = valores(12, 100);
    private int teclaNoDedo = -1;
    private final Motion.Value afundaTecla = new Motion.Value(0f, 90, Motion.OUT_CUBIC);

    private record PinGeom(int x, int y, int w, int clockY, float clockScale, int titleY,
            int dotsX, int dotsY, int dotR, int dotGap, int msgY,
            int padX, int padY, int keyD, int gapX, int gapY) {
        /**
         * Keys are laid out in a 3-column grid by index: index 4 is column 1, row 1.
         */
        int keyX(int i) { return padX + i % 3 * (keyD + gapX); }
        int keyY(int i) { return padY + i / 3 * (keyD + gapY); }
        int keyCx(int i) { return keyX(i) + keyD / 2; }
        int keyCy(int i) { return keyY(i) + keyD / 2; }
    }

    private PinGeom medidasTeclado() {
        int x = utilX(), w = utilW(), sy = telaY() + 22;
        int keyD = 52, gapX = 18, gapY = 10;
        int padW = 3 * keyD + 2 * gapX;
        int dotR = 6, dotGap = 16;
        // Four dots of diameter 12 with three gaps of 16 give a width of 96, centred within the
        // usable width.
        int dotsW = 4 * dotR * 2 + 3 * dotGap;
        return new PinGeom(x, sy, w,
                sy + 40, 2.8f, sy + 96,
                x + (w - dotsW) / 2, sy + 116, dotR, dotGap, sy + 146,
                x + (w - padW) / 2, sy + 178, keyD, gapX, gapY);
    }

    /**
     * Keypad letters indexed by digit key. The first key has no letters.
     */
    private static final String[] LETRAS_TECLA = {"", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

}
