/*
 * Draws and handles input for a four-tab clock screen: an analogue local clock, a list of daily
 * "HH:MM" alarms with a dial sheet for adding them, a stopwatch with laps, and a world-time view
 * built from the client level's day time. render paints the header, then the active tab inside a
 * slide-and-fade transform, then the tab bar, then the alarm sheet on top. mouseClicked rebuilds
 * the same geometry to hit-test, so layout constants and helper positions must change in both
 * places together. The alarm list and fired set are static, so the screen and shouldFireAlarmNow
 * share them. Stopwatch, sheet and animation state is per instance, and the input handlers restart
 * Motion timers to replay entry effects.
 */
package com.lanvotro.gui.apps;

import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.DeviceTheme;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;
import com.lanvotro.gui.ScreenCallbacks;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class ClockApp extends AppScreen {

    public enum Tab { TIME, STOPWATCH, WORLD, ALARM }
    /**
     * Tab bar order, which differs from the enum order; bar positions, icon indices and click
     * indices all index this array.
     */
    private static final Tab[] SEQ_ABAS = {Tab.TIME, Tab.ALARM, Tab.STOPWATCH, Tab.WORLD};
    /**
     * Labels matched to SEQ_ABAS by position, not to the enum.
     */
    private static final String[] ROTULOS_ABAS = {"Now", "Alarms", "Stopwatch", "World"};
    private Tab aba = Tab.TIME;

    /**
     * Wall-clock milliseconds at the most recent start; read only while cronoLigado is true.
     */
    private long cronoInicioMs = 0;
    /**
     * Stopwatch time banked by earlier runs; cronoAgoraMs adds the live span on top of it.
     */
    private long cronoAcumuladoMs = 0;
    private boolean cronoLigado = false;
    /**
     * Lap durations, oldest first, each measured from the previous lap mark; marcarVolta caps the
     * list at 30.
     */
    private final List<Long> voltasMs = new ArrayList<>();
    /**
     * Stopwatch reading at the last lap, so the next lap is the difference from it.
     */
    private long marcoUltimaVolta = 0;
    private boolean folhaAberta = false;
    /**
     * Target time for the new-alarm sheet: horaAlvo 0–23, minutoAlvo set by the dial in steps of
     * 5. Both persist between openings, starting at 07:00.
     */
    private int horaAlvo = 7, minutoAlvo = 0;
    /**
     * 0 while the dial picks the hour, 1 while it picks the minute.
     */
    private int modoEscolha = 0;
    /**
     * Chooses whether the hour dial labels read 0–11 or 12–23.
     */
    private boolean metadeTarde = false;
    private static final Locale LOCAL_BR = Locale.forLanguageTag("en-US");
    private static final DateTimeFormatter FORMATO_DATA =
            DateTimeFormatter.ofPattern("EEEE, MMMM d", LOCAL_BR);
    /**
     * Animated index of the highlighted tab, eased toward the active slot over 220 ms.
     */
    private final Motion.Value abaPos = new Motion.Value(0, 220, Motion.OUT_CUBIC);
    private final Motion.Timer abaT = new Motion.Timer();
    /**
     * +1 or -1; sets whether new tab content slides in from the right or from the left.
     */
    private int abaSentido = 1;
    /**
     * Index of the last pressed round button (0 and 1 for the stopwatch, 2 for the add button);
     * escalaBotao animates only that one.
     */
    private int botaoAfundado = -1;
    private final Motion.Timer botaoT = new Motion.Timer();
    private final Motion.Timer voltaT = new Motion.Timer();
    private final Motion.Timer folhaT = new Motion.Timer();
    private final Motion.Value agulhaV = new Motion.Value(0, 200, Motion.OUT_CUBIC);
    private final Motion.Timer alarmeNovoT = new Motion.Timer();
    private final Motion.Timer anelT = new Motion.Timer();
    /**
     * Hover fade values keyed by control name, created on first use by realce.
     */
    private final HashMap<String, Motion.Value> realces = new HashMap<>();

    private static final int CABECALHO_H = 44;
    private static final int BARRA_H = 46;
    private static final int CARD_ALARME_H = 56;
    private static final int FAB_RAIO = 24;
    private static final int FOLHA_H = 300;
    private static final int MOSTRADOR_R = 74;

    private static final int CRONO_BTN_R = 30;
    private static final int CRONO_AFAST = 62;
    private static final int CRONO_ANEL_R = 86;

    /**
     * Each of the four tabs gets a quarter of the width, rounded down by integer division.
     */
    private static int larguraAba(int w) { return w / 4; }

    public ClockApp() {
        super("Clock", 11);
    }

    /**
     * Returns the eased hover amount for a control: the target is set to 1 or 0 on every frame,
     * and the value moves toward it over 110 ms. A key must stay unique per control, because the
     * same key shares one animation.
     */
    private float realce(String key, boolean on) {
        Motion.Value v = realces.computeIfAbsent(key,
                k -> new Motion.Value(0, 110, Motion.OUT_CUBIC));
        v.set(on ? 1f : 0f);
        return v.get();
    }

    @Override
    public void onOpen(AppContext contexto) {
        // Starting both timers here makes the first frame play the content fade-in and the
        // stopwatch ring sweep.
        anelT.start();
        abaT.start();
    }

    @Override
    public void render(AppContext ctx, int pontX, int pontY, float parcial) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        Font bold = Fonts.bold();
        DeviceLayout medidas = ctx.layout();
        int x = medidas.screenX;
        int y = medidas.screenY + 22;
        int w = medidas.screenW;
        // Content starts 22 px below the screen top and stops at the nav bar, with at least 80 px
        // of height even if the nav bar sits higher.
        int h = Math.max(80, medidas.navBarY - y);
        int accent = corDeDestaque(th), muted = v2Muted(th);

        g.fill(x, y, x + w, y + h, v2Bg(th));
        drawScaled(g, bold, tituloAba(), x + 16, y + 12, 1.6f, th.onSurface);
        draw(ctx, legendaAba(), x + 16, y + 30, muted);

        // The tab body fits between the 44 px header and the 46 px tab bar.
        int ct = y + CABECALHO_H;
        int ch = h - CABECALHO_H - BARRA_H;

        float tt = abaT.t(220, Motion.OUT_CUBIC);
        // Offset eases from 22 px to 0 over 220 ms, signed by abaSentido. Moving to a tab on the
        // right starts the content 22 px right of its resting place.
        int slideX = Math.round((1f - tt) * 22f * abaSentido);
        g.pose().pushPose();
        g.pose().translate(slideX, 0, 0);
        // Alpha goes from 0.2 to 1.0 over the same curve, so new content is never fully invisible.
        float fade = 0.2f + 0.8f * tt;
        // The lambda needs effectively final copies of the content bounds.
        int fct = ct, fch = ch;
        Motion.withAlpha(g, fade, () -> {
            switch (aba) {
                case TIME -> desenharAgora(ctx, x, fct, w, fch, pontX, pontY);
                case STOPWATCH -> desenharCrono(ctx, x, fct, w, fch, pontX, pontY);
                case WORLD -> desenharMundo(ctx, x, fct, w, fch, parcial);
                case ALARM -> desenharAlarmes(ctx, x, fct, w, fch, pontX, pontY);
            }
        });
        g.pose().popPose();

        // Drawn after popPose, so the tab bar takes no part in the slide.
        desenharBarraAbas(ctx, x, y, w, h, accent, pontX, pontY);

        // Drawn last so the sheet and its dim backdrop cover both the content and the tab bar.
        if (aba == Tab.ALARM && folhaAberta) desenharFolha(ctx, x, y, w, h, pontX, pontY);
    }

    private String tituloAba() { return switch (aba) {
        case TIME -> "Clock"; case STOPWATCH -> "Stopwatch";
        case WORLD -> "World"; case ALARM -> "Alarms";
    }; }

    private String legendaAba() { return switch (aba) {
        case TIME -> "Local time";
        // Shows "Ready to start" whenever the stopwatch is stopped with no laps, even if time has
        // been banked.
        case STOPWATCH -> cronoLigado ? "Running"
                : (voltasMs.isEmpty() ? "Ready to start" : "Paused");
        case WORLD -> "Day and night cycle";
        // Singular for exactly one alarm, otherwise the count, for example "3 alarms".
        case ALARM -> ALARMS.isEmpty() ? "No alarms"
                : (ALARMS.size() == 1 ? "1 alarm" : ALARMS.size() + " alarms");
    }; }

    private void desenharBarraAbas(AppContext ctx, int x, int y, int w, int h,
                                   int accent, int pontX, int pontY) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        int barY = y + h - BARRA_H;
        int passoAba = larguraAba(w);
        g.fill(x, barY, x + w, y + h, v2Bg(th));
        g.fill(x + 16, barY, x + w - 16, barY + 1, withAlpha(v2Muted(th), 40));

        Tab[] abas = SEQ_ABAS;
        int ativa = 0;
        // Finds the bar slot of the current tab; it stays 0 if the tab were missing from SEQ_ABAS.
        for (int i = 0; i < abas.length; i++) if (abas[i] == aba) ativa = i;

        abaPos.set(ativa);
        float pos = abaPos.get();
        // The highlight pill is 22 px narrower than a slot and offset 11 px, so it stays centred
        // in whichever slot abaPos points to, even mid-animation.
        int pillW = passoAba - 22;
        pill(g, x + Math.round(pos * passoAba) + 11, barY + 6, pillW, 34,
                withAlpha(accent, 40));

        for (int i = 0; i < abas.length; i++) {
            int centroX = x + i * passoAba + passoAba / 2;
            boolean on = i == ativa;
            // Each hover zone is the full slot width and the bar height, matching the click test
            // in mouseClicked.
            float hv = realce("tab" + i, inside(pontX, pontY,
                    x + i * passoAba, barY, passoAba, BARRA_H));
            // The active tab uses the accent colour; others blend from muted toward onSurface by
            // up to 60% on hover.
            int color = on ? accent : corEntre(v2Muted(th), th.onSurface, hv * 0.6f);

            g.pose().pushPose();
            // The icon grows 6% when active and up to 5% more on hover; the label is drawn outside
            // the scale.
            Motion.scaleAround(g, centroX, barY + 16,
                    1f + (on ? 0.06f : 0f) + hv * 0.05f);
            iconeAba(g, i, centroX, barY + 16, color);
            g.pose().popPose();
            textoEscaladoNoCentro(g, on ? Fonts.bold() : ctx.font(),
                    ROTULOS_ABAS[i], centroX, barY + 28, 0.85f, color);
        }
    }

    /**
     * Draws the tab icon for bar index i from a ring and filled rectangles. Index 1 is also used
     * for the next-alarm badges, and any index above 2 falls through to the default shape.
     */
    private static void iconeAba(GuiGraphics g, int i, int centroX, int centroY, int color) {
        switch (i) {
            case 0 -> {
                ring(g, centroX, centroY, 8, 2, color);
                g.fill(centroX - 1, centroY - 5, centroX + 1, centroY + 1, color);
                g.fill(centroX, centroY - 1, centroX + 5, centroY + 1, color);
            }
            case 1 -> {
                ring(g, centroX, centroY + 1, 7, 2, color);
                g.fill(centroX - 9, centroY - 8, centroX - 3, centroY - 6, color);
                g.fill(centroX + 3, centroY - 8, centroX + 9, centroY - 6, color);
                g.fill(centroX - 1, centroY - 3, centroX + 1, centroY + 2, color);
            }
            case 2 -> {
                ring(g, centroX, centroY + 1, 7, 2, color);
                g.fill(centroX - 3, centroY - 10, centroX + 3, centroY - 8, color);
                g.fill(centroX - 1, centroY - 4, centroX + 1, centroY + 2, color);
            }
            default -> {
                ring(g, centroX, centroY, 8, 2, color);
                g.fill(centroX - 8, centroY - 1, centroX + 8, centroY + 1, color);
                // Two mirrored curves are plotted row by row; the horizontal offset is
                // 4·cos(dy·π/16), widest at the centre row and narrowing toward dy = ±7.
                for (int dy = -7; dy <= 7; dy++) {
                    int dx = (int) Math.round(4 * Math.cos(dy * Math.PI / 16));
                    g.fill(centroX - dx, centroY + dy, centroX - dx + 2, centroY + dy + 1, color);
                    g.fill(centroX + dx - 2, centroY + dy, centroX + dx, centroY + dy + 1, color);
                }
            }
        }
    }

    /**
     * Alarm times as zero-padded "HH:MM" strings, shared by every instance and the static methods;
     * Save adds to it and the delete button removes from it.
     */
    public static final List<String> ALARMS = new ArrayList<>(); 
    /**
     * Alarm times already reported today, plus a marker entry used to clear the set once per
     * midnight.
     */
    public static final java.util.Set<String> FIRED_TODAY = new java.util.HashSet<>();

    /**
     * Reports true at most once per alarm time per day: the current minute must be in ALARMS, and
     * adding it to FIRED_TODAY must succeed. A second call in the same minute finds the entry
     * already present and returns false.
     */
    public static boolean shouldFireAlarmNow() {
        java.time.LocalTime relogio = java.time.LocalTime.now();
        // Formatted the same way Save formats alarms, so contains can match by string equality.
        String minutoAtual = String.format("%02d:%02d",
                relogio.getHour(), relogio.getMinute());
        // During the 00:00 minute, the first call adds the marker and retainAll drops every other
        // entry, so alarms can fire again in the new day; later calls in that minute find the
        // marker and skip the clearing. Outside that minute the marker is removed so the next
        // midnight clears again. The clearing happens only if this method runs at least once
        // during 00:00.
        if (!VIRADA.equals(minutoAtual)) {
            FIRED_TODAY.remove(SELO_VIRADA);
        } else if (FIRED_TODAY.add(SELO_VIRADA)) {
            // Keeps only the marker, which wipes the alarm times fired yesterday.
            FIRED_TODAY.retainAll(java.util.Set.of(SELO_VIRADA)); 
        }
        // Short-circuit order matters: the time is recorded as fired only when it really is an
        // alarm.
        return ALARMS.contains(minutoAtual) && FIRED_TODAY.add(minutoAtual);
    }
    private static final String VIRADA = "00:00";
    private static final String SELO_VIRADA = "__reset_marker";

    /**
     * Minutes from partida (minute of day) forward to the alarm time, wrapping past midnight.
     * Example: alarm "07:00" = 420, now 23:30 = 1410, floorMod(-990, 1440) = 450. An alarm at the
     * current minute gives 0; a string with no colon or non-numeric parts gives -1.
     */
    private static int minutosAte(String alvo, int partida) {
        int doisPontos = alvo.indexOf(':');
        if (doisPontos < 0) return -1;
        try {
            int destino = Integer.parseInt(alvo.substring(0, doisPontos)) * 60
                    + Integer.parseInt(alvo.substring(doisPontos + 1));
            // floorMod keeps the result in 0..1439 even when the alarm is earlier in the day than
            // now.
            return Math.floorMod(destino - partida, 1440);
        } catch (NumberFormatException naoENumero) {
            return -1;
        }
    }

    /**
     * Finds the alarm with the fewest minutes left and formats it, for example "07:00 (in 7h
     * 30min)", or "07:00 (in 45min)" when under an hour. Returns "" when the list is empty or
     * holds no parseable time.
     */
    private static String proximoAlarmeTexto() {
        java.time.LocalTime relogio = java.time.LocalTime.now();
        int partida = relogio.getHour() * 60 + relogio.getMinute();
        String vencedor = ""; int faltaMenos = Integer.MAX_VALUE;
        for (String armado : ALARMS) {
            int falta = minutosAte(armado, partida);
            // Strict less-than keeps the earlier list entry when two alarms are equally close.
            if (falta >= 0 && falta < faltaMenos) { faltaMenos = falta; vencedor = armado; }
        }
        if (vencedor.isEmpty()) return "";
        int horas = faltaMenos / 60;
        return vencedor + " (in " + (horas > 0 ? horas + "h " : "")
                + (faltaMenos % 60) + "min)";
    }

    private void desenharAlarmes(AppContext ctx, int x, int y, int w, int h,
                                 int pontX, int pontY) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        Font bold = Fonts.bold();
        int accent = corDeDestaque(th), muted = v2Muted(th);
        int larguraCard = w - 32;

        // Empty state: draws an illustration, the hint text and the add button, then stops, so no
        // banner or cards are drawn.
        if (ALARMS.isEmpty()) {
            int ey = y + Math.max(40, h / 2 - 80);
            fillCircle(g, x + w / 2, ey, 44, withAlpha(accent, 18));
            ring(g, x + w / 2, ey, 28, 3, withAlpha(muted, 90));
            g.fill(x + w / 2 - 13, ey - 32, x + w / 2 - 4, ey - 29, withAlpha(muted, 140));
            g.fill(x + w / 2 + 4, ey - 32, x + w / 2 + 13, ey - 29, withAlpha(muted, 140));
            risco(g, x + w / 2, ey, -Math.PI / 2, 0, 15, 3, withAlpha(muted, 160));
            risco(g, x + w / 2, ey, 0.5, 0, 19, 3, withAlpha(muted, 160));
            textoEscaladoNoCentro(g, bold, "No alarms", x + w / 2, ey + 48, 1.2f, th.onSurface);
            drawCentered(ctx, "Tap + and pick the time on the dial",
                    x, ey + 70, w, muted);
            desenharFab(ctx, x, y, w, h, accent, pontX, pontY);
            return;
        }

        // The banner takes 54 px above the list; mouseClicked applies the same 8-versus-62 offset
        // when it finds delete buttons.
        String next = proximoAlarmeTexto();
        int listTop = y + 8;
        if (!next.isEmpty()) {
            roundedPanel(g, x + 16, y + 8, larguraCard, 44, 12, withAlpha(accent, 38), 0);
            fillCircle(g, x + 38, y + 30, 12, accent);
            iconeAba(g, 1, x + 38, y + 30, v2OnAccent(accent));
            drawScaled(g, ctx.font(), "Next alarm", x + 58, y + 18, 0.85f, muted);
            draw(g, bold, next, x + 58, y + 30, accent);
            listTop = y + 62;
        }

        // Cards are 56 px tall with 8 px gaps, and any card that would end within 8 px of the
        // bottom is left out. Cards that do not fit are not drawn and cannot be clicked.
        for (int i = 0; i < ALARMS.size() && listTop + CARD_ALARME_H <= y + h - 8; i++) {
            // Only the last card, which is the most recently appended alarm, pops from 85% to 100%
            // scale while alarmeNovoT runs.
            float pop = (i == ALARMS.size() - 1)
                    ? 0.85f + 0.15f * alarmeNovoT.t(280, Motion.OUT_BACK) : 1f;
            float hv = realce("al" + i,
                    inside(pontX, pontY, x + 16, listTop, larguraCard, CARD_ALARME_H));
            g.pose().pushPose();
            Motion.scaleAround(g, x + w / 2f, listTop + CARD_ALARME_H / 2f, pop);
            roundedPanel(g, x + 16, listTop, larguraCard, CARD_ALARME_H, 12,
                    corEntre(v2Card(th), v2High(th), hv), 0);
            mostradorMini(g, x + 42, listTop + 28, 17, ALARMS.get(i), accent, th);
            drawScaled(g, bold, ALARMS.get(i), x + 70, listTop + 14, 1.6f, th.onSurface);
            draw(ctx, "Every day", x + 70, listTop + 36, muted);

            // The delete button sits 10 px below the card top, 36 px square, at the x given by
            // botaoApagarX; the click handler tests the same square.
            int bx = botaoApagarX(x, w), by = listTop + 10;
            float hvDel = realce("del" + i, inside(pontX, pontY, bx, by, 36, 36));
            fillCircle(g, bx + 18, by + 18, 18,
                    corEntre(v2High(th), withAlpha(0xFFFF5A5F, 60), hvDel));
            lixeira(g, bx + 18, by + 18, corEntre(muted, 0xFFFF5A5F, hvDel));
            g.pose().popPose();
            listTop += CARD_ALARME_H + 8;
        }
        desenharFab(ctx, x, y, w, h, accent, pontX, pontY);
    }

    /**
     * Right edge of the content minus a 16 px margin, a 36 px button and a 6 px inset.
     */
    private static int botaoApagarX(int x, int w) { return x + w - 16 - 36 - 6; }

    private static void lixeira(GuiGraphics g, int cx, int cy, int cor) {
        g.fill(cx - 7, cy - 5, cx + 7, cy - 3, cor);
        g.fill(cx - 3, cy - 8, cx + 3, cy - 6, cor);
        g.fill(cx - 5, cy - 3, cx - 3, cy + 7, cor);
        g.fill(cx + 3, cy - 3, cx + 5, cy + 7, cor);
        g.fill(cx - 1, cy - 3, cx + 1, cy + 7, cor);
        g.fill(cx - 5, cy + 5, cx + 5, cy + 7, cor);
    }

    /**
     * Draws four 2×2 steps for each arm; both arms meet at cx+1..cx+3, cy-1..cy+1, forming a
     * right-pointing arrowhead.
     */
    private static void chevron(GuiGraphics g, int cx, int cy, int cor) {
        for (int i = 0; i < 4; i++) {
            g.fill(cx - 2 + i, cy - 4 + i, cx + i, cy - 2 + i, cor);
            g.fill(cx - 2 + i, cy + 2 - i, cx + i, cy + 4 - i, cor);
        }
    }

    /**
     * Draws a small dial whose hands show the given "HH:MM" time. Angles start at -π/2, which is
     * straight up on screen, and grow clockwise.
     */
    private static void mostradorMini(GuiGraphics g, int centroX, int centroY, int r,
                                      String horaTexto, int accent, DeviceTheme th) {
        fillCircle(g, centroX, centroY, r, withAlpha(accent, 46));
        fillCircle(g, centroX, centroY, r - 2, v2High(th));
        ring(g, centroX, centroY, r, 2, withAlpha(accent, 200));
        // Falls back to 7:00 if parsing fails; if the hour parses but the minute does not, the
        // parsed hour is kept with minute 0.
        int hh = 7, mm = 0;
        try { String[] p = horaTexto.split(":"); hh = Integer.parseInt(p[0]);
            mm = Integer.parseInt(p[1]); } catch (Throwable ignore) {}
        // The hour hand moves with the minutes. Example: "09:30" gives (9 + 0.5)/12 of a turn,
        // halfway between 9 and 10.
        double hourAng = -Math.PI / 2 + ((hh % 12) + mm / 60.0) / 12 * 2 * Math.PI;
        double minAng = -Math.PI / 2 + (mm / 60.0) * 2 * Math.PI;
        risco(g, centroX, centroY, hourAng, 0, r - 9, 2, th.onSurface);
        risco(g, centroX, centroY, minAng, 0, r - 6, 1, accent);
        fillCircle(g, centroX, centroY, 2, accent);
    }

    private void desenharFab(AppContext ctx, int x, int y, int w, int h,
                             int accent, int pontX, int pontY) {
        GuiGraphics g = ctx.graphics();
        int fcx = fabX(x, w), fcy = fabY(y, h);
        // Hover uses the 24 px radius, while the click test in mouseClicked allows 26 px.
        float hv = realce("fab", Math.hypot(pontX - fcx, pontY - fcy) <= FAB_RAIO);
        g.pose().pushPose();
        // Combines the press spring (button index 2) with up to 6% extra scale on hover.
        Motion.scaleAround(g, fcx, fcy, escalaBotao(2) * (1f + hv * 0.06f));
        fillCircle(g, fcx, fcy, FAB_RAIO + 2, withAlpha(accent, 40));
        fillCircle(g, fcx, fcy, FAB_RAIO, accent);
        int on = v2OnAccent(accent);
        g.fill(fcx - 9, fcy - 2, fcx + 9, fcy + 2, on);
        g.fill(fcx - 2, fcy - 9, fcx + 2, fcy + 9, on);
        g.pose().popPose();
    }

    /**
     * The button centre sits 38 px in from the right and bottom of the content area it is given.
     */
    private static int fabX(int x, int w) { return x + w - 38; }
    private static int fabY(int y, int h) { return y + h - 38; }

    /**
     * Draws the bottom sheet for a new alarm: time digits, half-day toggle, 12-position dial, then
     * Cancel and Save. Every y position is relative to sheetY, and mouseClicked rebuilds the same
     * offsets from the resting sheetY.
     */
    private void desenharFolha(AppContext ctx, int x, int y, int w, int h,
                               int pontX, int pontY) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        Font bold = Fonts.bold();
        int accent = corDeDestaque(th), muted = v2Muted(th);

        // Rise goes from 0 to 1 over 300 ms; the sheet starts FOLHA_H px lower and moves up to y +
        // h - 300.
        float rise = folhaT.t(300, Motion.OUT_BACK);
        // Only drawing uses the animated position. Hit tests in mouseClicked use the settled
        // position, even while the sheet is rising.
        int sheetY = y + h - FOLHA_H + Math.round((1f - rise) * FOLHA_H);
        // The backdrop dims the whole content area and fades in with the rise, clamped to 0..1.
        g.fill(x, y, x + w, y + h, Motion.alpha(0xB3000000, Motion.clamp(rise))); // skip-theme

        roundedPanel(g, x, sheetY, w, FOLHA_H, 20, v2Card(th), 0);
        pill(g, x + w / 2 - 18, sheetY + 8, 36, 4, withAlpha(muted, 140));
        textoEscaladoNoCentro(g, bold, "New alarm", x + w / 2, sheetY + 20, 1.2f, th.onSurface);

        String hh = String.format("%02d", horaAlvo);
        String mm = String.format("%02d", minutoAlvo);
        // Widths are the font width times the 3.2 digit scale, so the two groups and the colon can
        // be centred together.
        int hw = (int) (bold.width(hh) * DIGITO);
        int cw = (int) (bold.width(":") * DIGITO);
        int total = hw + cw + (int) (bold.width(mm) * DIGITO) + 16;
        // The 16 px total covers the two 8 px gaps around the colon. The block is then shifted 22
        // px left to clear the toggle at x + w/2 + 46, and x + w/2 - 22 becomes the hour/minute
        // split used by the click handler.
        int dx = x + (w - total) / 2 - 22, dy = sheetY + 40;
        desenharDigito(g, bold, hh, dx, dy, modoEscolha == 0, accent, th);
        drawScaled(g, bold, ":", dx + hw + 8, dy, DIGITO, muted);
        desenharDigito(g, bold, mm, dx + hw + cw + 16, dy, modoEscolha == 1, accent, th);

        // Two 48×28 segments, 44 px below the sheet top; the accent pill moves one segment right
        // when metadeTarde is set.
        int segX = metadeX(x, w), segY = metadeY(sheetY);
        pill(g, segX, segY, METADE_W * 2, METADE_H, v2High(th));
        pill(g, segX + (metadeTarde ? METADE_W : 0) + 2, segY + 2, METADE_W - 4,
                METADE_H - 4, accent);
        for (int metade = 0; metade < 2; metade++) {
            // A segment counts as selected when its index agrees with metadeTarde: segment 0 for
            // false, segment 1 for true.
            boolean on = (metade == 1) == metadeTarde;
            textoEscaladoNoCentro(g, on ? bold : ctx.font(),
                    metade == 0 ? "00–11" : "12–23",
                    segX + metade * 48 + 24, segY + 14 - 4, 0.85f,
                    on ? v2OnAccent(accent) : muted);
        }

        int centroX = x + w / 2, centroY = mostradorCy(sheetY);
        fillCircle(g, centroX, centroY, MOSTRADOR_R, v2High(th));
        ring(g, centroX, centroY, MOSTRADOR_R, 1, withAlpha(muted, 60));

        // The dial has 12 stops. Hour mode uses horaAlvo % 12 and minute mode uses minutoAlvo / 5,
        // so minute 35 maps to stop 7, which is 210° clockwise from the top.
        int steps = 12;
        int value = modoEscolha == 0 ? (horaAlvo % 12) : (minutoAlvo / 5);
        agulhaV.set(value);
        // The needle follows the animated value over 200 ms, so switching between hour and minute
        // mode swings it instead of jumping.
        double sel = agulhaV.get(), ang = -Math.PI / 2 + sel / steps * 2 * Math.PI;
        risco(g, centroX, centroY, ang, 0, MOSTRADOR_R - 20, 2, withAlpha(accent, 200));
        // The 15 px knob sits on the same radius as the labels, behind the selected label.
        fillCircle(g, centroX + (int) Math.round(Math.cos(ang) * (MOSTRADOR_R - 18)),
                centroY + (int) Math.round(Math.sin(ang) * (MOSTRADOR_R - 18)), 15, accent);
        fillCircle(g, centroX, centroY, 4, accent);

        for (int i = 0; i < steps; i++) {
            double a = -Math.PI / 2 + (double) i / steps * 2 * Math.PI;
            int nx = centroX + (int) Math.round(Math.cos(a) * (MOSTRADOR_R - 18));
            int ny = centroY + (int) Math.round(Math.sin(a) * (MOSTRADOR_R - 18));
            // Hour labels come from rotuloHora, so they read 12..23 in the afternoon half; minute
            // labels are 00..55 in steps of 5.
            String label = modoEscolha == 0 ? String.valueOf(rotuloHora(i))
                    : String.format("%02d", i * 5);
            boolean on = i == value;
            textoEscaladoNoCentro(g, on ? bold : ctx.font(), label, nx, ny - 4, 1f,
                    on ? v2OnAccent(accent) : th.onSurface);
        }
        drawCentered(ctx, modoEscolha == 0 ? "Tap the hour" : "Tap the minute",
                x, centroY + MOSTRADOR_R + 6, w, muted);

        // Two buttons with 16 px outer margins and a 16 px gap, placed 52 px above the sheet
        // bottom; the click handler uses identical rectangles.
        int btnY = sheetY + FOLHA_H - 52, btnW = (w - 48) / 2;
        float hvC = realce("shC", inside(pontX, pontY, x + 16, btnY, btnW, 36));
        pill(g, x + 16, btnY, btnW, 36, corEntre(v2High(th), v2Card(th), hvC));
        drawCentered(g, bold, "Cancel", x + 16, btnY + 13, btnW, th.onSurface);
        float hvS = realce("shS", inside(pontX, pontY, x + w - 16 - btnW, btnY, btnW, 36));
        pill(g, x + w - 16 - btnW, btnY, btnW, 36,
                hvS > 0.02f ? withAlpha(accent, 230) : accent);
        drawCentered(g, bold, "Save", x + w - 16 - btnW, btnY + 13, btnW, v2OnAccent(accent));
    }

    /**
     * Maps a dial stop to a 24-hour label; stop 3 reads 15 when metadeTarde is set.
     */
    private int rotuloHora(int i) { return metadeTarde ? 12 + i : i; }

    private static final float DIGITO = 3.2f;
    private static final int METADE_W = 48, METADE_H = 28;

    /**
     * Toggle and dial positions are shared helpers so drawing and clicking agree.
     */
    private static int metadeY(int sheetY) { return sheetY + 44; }
    private static int metadeX(int x, int w) { return x + w / 2 + 46; }

    private static int mostradorCy(int sheetY) { return sheetY + 156; }

    /**
     * Draws one digit group at the 3.2 scale. The active group is in the accent colour with a 3 px
     * underline 32 px below; the inactive one uses onSurface at reduced alpha.
     */
    private static void desenharDigito(GuiGraphics g, Font bold, String value, int x, int y,
                                       boolean ativa, int accent, DeviceTheme th) {
        drawScaled(g, bold, value, x, y, DIGITO,
                ativa ? accent : withAlpha(th.onSurface, 150));
        if (ativa) {
            int w = (int) (bold.width(value) * DIGITO);
            pill(g, x, y + 32, w, 3, accent);
        }
    }

    /**
     * Reproduces the vertical layout of desenharAgora to find the shortcut card: dial top y+10,
     * diameter 2r, 16 px to the date pill, 34 px to the cards, 68 px cards and a 12 px gap. With r
     * = 96 this is y + 332. It must change whenever that layout does.
     */
    private static int atalhoAlarmeY(int y, int h) {
        int r = Math.min(96, (h - 190) / 2);
        return y + 10 + r * 2 + 16 + 34 + 68 + 12;
    }

    /**
     * Draws the TIME tab: an analogue dial with smooth hands, a date pill, a local-time card, a
     * world-clock card, and a shortcut card to the alarm tab when it fits.
     */
    private void desenharAgora(AppContext ctx, int x, int y, int w, int h, int pontX, int pontY) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        Font bold = Fonts.bold();
        int accent = corDeDestaque(th), muted = v2Muted(th);
        LocalTime agora = LocalTime.now();

        // The radius shrinks to leave 190 px for the cards below. Example: content height 300
        // gives (300 - 190)/2 = 55, capped at 96.
        int r = Math.min(96, (h - 190) / 2);
        int centroX = x + w / 2, centroY = y + 10 + r;
        fillCircle(g, centroX, centroY, r + 12, v2Card(th));
        fillCircle(g, centroX, centroY, r + 4, th.dark ? 0xFF12161F : 0xFFFAFBFD);
        ring(g, centroX, centroY, r + 12, 2, withAlpha(accent, 70));

        // Of the 12 marks, positions 0 and 6 are vertical bars, 3 and 9 are horizontal bars, and
        // the rest are dots.
        for (int traco = 0; traco < 12; traco++) {
            double a = -Math.PI / 2 + traco * Math.PI / 6;
            int px = centroX + (int) Math.round(Math.cos(a) * (r - 9));
            int py = centroY + (int) Math.round(Math.sin(a) * (r - 9));
            if (traco % 3 != 0) fillCircle(g, px, py, 2, withAlpha(muted, 150));
            else if (traco % 6 == 0) g.fill(px - 1, py - 5, px + 2, py + 6, withAlpha(th.onSurface, 225));
            else g.fill(px - 5, py - 1, px + 6, py + 2, withAlpha(th.onSurface, 225));
        }
        String[] numerals = {"12", "3", "6", "9"};
        for (int i = 0; i < 4; i++) {
            double a = -Math.PI / 2 + i * Math.PI / 2;
            int nx = centroX + (int) Math.round(Math.cos(a) * (r - 28));
            int ny = centroY + (int) Math.round(Math.sin(a) * (r - 28));
            textoEscaladoNoCentro(g, bold, numerals[i], nx, ny - 4, 1f, withAlpha(th.onSurface, 200));
        }

        // Seconds include nanoseconds, so the second hand sweeps smoothly; each slower hand
        // carries the fraction of the faster one below it.
        double sec = agora.getSecond() + agora.getNano() / 1e9;
        double minF = agora.getMinute() + sec / 60.0;
        double hourFrac = (agora.getHour() % 12 + minF / 60.0) / 12.0;
        double minFrac = minF / 60.0, secFrac = sec / 60.0;
        // The negative start distances draw short tails behind the centre; lengths are 52%, 76%
        // and 88% of r.
        risco(g, centroX, centroY, -Math.PI / 2 + hourFrac * 2 * Math.PI, -4,
                (int) (r * 0.52), 5, th.onSurface);
        risco(g, centroX, centroY, -Math.PI / 2 + minFrac * 2 * Math.PI, -5,
                (int) (r * 0.76), 3, th.onSurface);
        risco(g, centroX, centroY, -Math.PI / 2 + secFrac * 2 * Math.PI, -10,
                (int) (r * 0.88), 1, accent);
        fillCircle(g, centroX, centroY, 6, th.onSurface);
        fillCircle(g, centroX, centroY, 3, accent);

        String dateStr = LocalDate.now().format(FORMATO_DATA);
        // Upper-cases the first character of the formatted date; the empty check guards charAt(0).
        if (!dateStr.isEmpty()) dateStr = Character.toUpperCase(dateStr.charAt(0)) + dateStr.substring(1);
        int dw = ctx.font().width(dateStr) + 28;
        int dateY = centroY + r + 16;
        pill(g, x + (w - dw) / 2, dateY, dw, 24, v2Card(th));
        drawCentered(ctx, dateStr, x + (w - dw) / 2, dateY + 8, dw, th.onSurface);

        // Two equal cards with 16 px outer margins and a 12 px gap, each 68 px tall.
        int cardY = dateY + 34;
        int larguraCard = (w - 32 - 12) / 2, alturaCard = CARD_ALARME_H + 12;
        roundedPanel(g, x + 16, cardY, larguraCard, alturaCard, 12, v2Card(th), 0);
        drawScaled(g, ctx.font(), "Local time", x + 28, cardY + 12, 0.85f, muted);
        drawScaled(g, bold, String.format("%02d:%02d", agora.getHour(), agora.getMinute()),
                x + 28, cardY + 28, 1.6f, th.onSurface);
        drawScaled(g, ctx.font(), String.format("%02d s", agora.getSecond()),
                x + 28, cardY + 50, 0.85f, accent);

        int c2x = x + 16 + larguraCard + 12;
        roundedPanel(g, c2x, cardY, larguraCard, alturaCard, 12, v2Card(th), 0);
        Minecraft cliente = Minecraft.getInstance();
        if (cliente.level != null) {
            // Reduces the absolute day time to a tick within the current day, 0..23999.
            long tickDoDia = cliente.level.getDayTime() % 24000L;
            boolean deDia = solNoCeu(tickDoDia);
            drawScaled(g, ctx.font(), "World clock", c2x + 12, cardY + 12, 0.85f, muted);
            drawScaled(g, bold, horaDoMundo(tickDoDia), c2x + 12, cardY + 28, 1.6f, th.onSurface);
            drawScaled(g, ctx.font(), deDia ? "Day" : "Night", c2x + 12, cardY + 50, 0.85f, accent);
            if (deDia) {
                fillCircle(g, c2x + larguraCard - 20, cardY + 20, 7, 0xFFFFD166);
                for (int bico = 0; bico < 8; bico++) {
                    double a = bico * Math.PI / 4;
                    risco(g, c2x + larguraCard - 20, cardY + 20, a, 9, 11, 1, 0xFFFFD166);
                }
            } else {
                fillCircle(g, c2x + larguraCard - 20, cardY + 20, 8, 0xFFE8ECFA);
                fillCircle(g, c2x + larguraCard - 24, cardY + 17, 7, v2Card(th));
            }
        } else {
            drawScaled(g, ctx.font(), "World clock", c2x + 12, cardY + 12, 0.85f, muted);
            drawScaled(g, bold, "--:--", c2x + 12, cardY + 28, 1.6f, muted);
        }

        // The shortcut card is left out if it would extend past the content bottom.
        int nextY = atalhoAlarmeY(y, h);
        if (nextY + 46 > y + h) return;
        float hvAl = realce("atalhoAlarme", inside(pontX, pontY, x + 16, nextY, w - 32, 46));
        roundedPanel(g, x + 16, nextY, w - 32, 46, 12,
                corEntre(v2Card(th), v2High(th), hvAl), 0);
        String next = proximoAlarmeTexto();
        fillCircle(g, x + 38, nextY + 23, 12, withAlpha(accent, 60));
        iconeAba(g, 1, x + 38, nextY + 23, accent);
        if (next.isEmpty()) draw(ctx, "No alarms set", x + 58, nextY + 19, muted);
        else {
            drawScaled(g, ctx.font(), "Next alarm", x + 58, nextY + 11, 0.85f, muted);
            draw(g, bold, next, x + 58, nextY + 24, th.onSurface);
        }
        // The chevron moves up to 2 px right as hover rises.
        chevron(g, x + w - 30 + Math.round(hvAl * 2), nextY + 23, muted);
    }

    /**
     * Draws the STOPWATCH tab: a ring showing progress through the current minute, the elapsed
     * time, the two round buttons and a list of recent laps, newest first.
     */
    private void desenharCrono(AppContext ctx, int x, int y, int w, int h, int pontX, int pontY) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        Font bold = Fonts.bold();
        int accent = corDeDestaque(th), muted = v2Muted(th);
        long ms = cronoAgoraMs();

        int r = CRONO_ANEL_R;
        int centroX = x + w / 2, centroY = y + 8 + r;
        fillCircle(g, centroX, centroY, r, v2Card(th));
        ring(g, centroX, centroY, r - 1, 4, withAlpha(muted, 34));
        for (int i = 0; i < 12; i++) {
            double a = -Math.PI / 2 + i * Math.PI / 6;
            int px = centroX + (int) Math.round(Math.cos(a) * (r - 11));
            int py = centroY + (int) Math.round(Math.sin(a) * (r - 11));
            fillCircle(g, px, py, i % 3 == 0 ? 2 : 1, withAlpha(muted, i % 3 == 0 ? 140 : 90));
        }
        // The fraction of the current minute is scaled by the 600 ms entry timer, so the arc grows
        // in when the tab opens. Example: 45 s elapsed fills three quarters of the ring once the
        // timer ends.
        float sweep = (ms % 60000L) / 60000f * anelT.t(600, Motion.OUT_CUBIC);
        if (sweep > 0f) arco(g, centroX, centroY, r - 1, r - 6, sweep * 2 * (float) Math.PI, accent);
        // The leading dot is only drawn while running, at the same angle as the end of the arc.
        if (cronoLigado) {
            double a = -Math.PI / 2 + sweep * 2 * Math.PI;
            fillCircle(g, centroX + (int) Math.round(Math.cos(a) * (r - 3)),
                    centroY + (int) Math.round(Math.sin(a) * (r - 3)), 4, accent);
        }

        String full = cronoTexto(ms);
        // cronoTexto always yields "HH:MM:SS.CC" for under 100 hours; a zero hour group is
        // dropped, so 65.32 s shows "01:05" with ".32" beside it.
        String main = full.startsWith("00:") ? full.substring(3, 8) : full.substring(0, 8);
        String cent = full.substring(9);
        float mainScale = 1.6f, centScale = 1.2f;
        int larguraMain = (int) (bold.width(main) * mainScale);
        int larguraCent = (int) (bold.width("." + cent) * centScale);
        // Starts drawing so that the main text, a 2 px gap and the hundredths are centred together
        // on the dial.
        int inicio = centroX - (larguraMain + 2 + larguraCent) / 2;
        drawScaled(g, bold, main, inicio, centroY - 16, mainScale, th.onSurface);
        drawScaled(g, bold, "." + cent, inicio + larguraMain + 2, centroY - 8, centScale, accent);
        // Names the lap currently being timed, one past the number recorded.
        textoEscaladoNoCentro(g, ctx.font(),
                voltasMs.isEmpty() ? "No laps" : ("Lap " + (voltasMs.size() + 1)),
                centroX, centroY + 22, 0.85f, muted);

        int bcy = cronoBotaoCy(y);
        // The secondary button is dimmed when there is nothing to lap or reset; clicks on it are
        // still handled.
        boolean canSecondary = cronoLigado || cronoAcumuladoMs > 0 || !voltasMs.isEmpty();
        String secLabel = cronoLigado ? "Lap" : "Reset";
        int secColor = canSecondary ? th.onSurface : withAlpha(muted, 120);
        // Hover uses the button radius, while clicks accept 3 px more.
        float hv0 = realce("sw0", Math.hypot(pontX - cronoBotaoCx(x, w, 0), pontY - bcy) <= CRONO_BTN_R);
        g.pose().pushPose();
        Motion.scaleAround(g, cronoBotaoCx(x, w, 0), bcy, escalaBotao(0));
        fillCircle(g, cronoBotaoCx(x, w, 0), bcy, CRONO_BTN_R,
                corEntre(v2Card(th), v2High(th), hv0));
        ring(g, cronoBotaoCx(x, w, 0), bcy, CRONO_BTN_R, 2, withAlpha(muted, 70));
        textoEscaladoNoCentro(g, bold, secLabel, cronoBotaoCx(x, w, 0), bcy - 5, 1f, secColor);
        g.pose().popPose();

        // The main button turns to the stop colour while running; its halo is 3 px wider.
        int startColor = cronoLigado ? 0xFFFF5A5F : accent;
        float hv1 = realce("sw1", Math.hypot(pontX - cronoBotaoCx(x, w, 1), pontY - bcy) <= CRONO_BTN_R);
        g.pose().pushPose();
        Motion.scaleAround(g, cronoBotaoCx(x, w, 1), bcy, escalaBotao(1) * (1f + hv1 * 0.04f));
        fillCircle(g, cronoBotaoCx(x, w, 1), bcy, CRONO_BTN_R + 3, withAlpha(startColor, 50));
        fillCircle(g, cronoBotaoCx(x, w, 1), bcy, CRONO_BTN_R, startColor);
        textoEscaladoNoCentro(g, bold, cronoLigado ? "Stop" : "Start",
                cronoBotaoCx(x, w, 1), bcy - 5, 1f, v2OnAccent(startColor));
        g.pose().popPose();

        // The lap list starts 16 px below the buttons.
        int listY = bcy + CRONO_BTN_R + 16;
        if (voltasMs.isEmpty()) {
            drawCentered(ctx, "Tap Lap while the stopwatch runs",
                    x + 16, listY + 6, w - 32, muted);
            return;
        }

        // Fastest and slowest over every stored lap, not only the rows visible on screen.
        long melhor = Long.MAX_VALUE, pior = 0;
        for (long l : voltasMs) { melhor = Math.min(melhor, l); pior = Math.max(pior, l); }
        // Rows are 26 px; at least one row is always allowed, even if none fully fits.
        int alturaLinha = 26, maxRows = Math.max(1, (y + h - 4 - listY) / alturaLinha);
        // Lowest index shown, so only the newest maxRows laps appear.
        int start = Math.max(0, voltasMs.size() - maxRows);
        float lt = voltaT.t(240, Motion.OUT_CUBIC);
        // While voltaT runs, the list starts one row higher and slides down into place as the
        // newest row fades in.
        int rowY = listY - Math.round((1f - lt) * alturaLinha);
        for (int i = voltasMs.size() - 1; i >= start; i--) {
            long lap = voltasMs.get(i);
            // Fastest needs at least 2 laps, slowest at least 3 and a different row. Equal times
            // all get the same mark.
            boolean fastest = lap == melhor && voltasMs.size() > 1;
            boolean slowest = lap == pior && voltasMs.size() > 2 && !fastest;
            int fy = rowY, idx = i;
            long fBest = melhor, fWorst = pior;
            // Only the newest row fades with the lap timer; the others are drawn fully opaque.
            Motion.withAlpha(g, i == voltasMs.size() - 1 ? lt : 1f,
                    () -> linhaVolta(ctx, x, fy, w, alturaLinha, idx, voltasMs.get(idx),
                    fastest, slowest, fBest, fWorst));
            rowY += alturaLinha;
        }
    }

    /**
     * Button 0 sits 62 px left of centre and button 1 62 px right.
     */
    private static int cronoBotaoCx(int x, int w, int i) {
        return x + w / 2 + (i == 0 ? -CRONO_AFAST : CRONO_AFAST);
    }

    /**
     * Below the ring: 8 px top gap, ring diameter 172, then 34 px.
     */
    private static int cronoBotaoCy(int contentTop) {
        return contentTop + 8 + CRONO_ANEL_R * 2 + 34;
    }

    /**
     * Fills the part of an annulus between radii rIn and rOut from the top clockwise through sweep
     * radians. It scans the bounding square row by row and merges each horizontal run into a
     * single fill.
     */
    private static void arco(GuiGraphics g, int cx, int cy, int rOut, int rIn,
                             double sweep, int cor) {
        if (rOut <= 0 || sweep <= 0) return;
        int ro2 = rOut * rOut, ri2 = rIn * rIn;
        final double tau = Math.PI * 2;
        for (int dy = -rOut; dy <= rOut; dy++) {
            int corrida = Integer.MIN_VALUE;
            for (int dx = -rOut; dx <= rOut; dx++) {
                int d2 = dx * dx + dy * dy;
                boolean on = d2 <= ro2 && d2 >= ri2;
                if (on) {
                    // atan2(dx, -dy) measures clockwise from straight up on a y-down screen: a
                    // pixel right of centre (dx = r, dy = 0) gives π/2, a quarter turn.
                    double a = Math.atan2(dx, -dy);
                    if (a < 0) a += tau;
                    on = a <= sweep;
                }
                // Opens a run at the first covered pixel, and the first uncovered pixel closes it
                // with an exclusive right edge.
                if (on) { if (corrida == Integer.MIN_VALUE) corrida = dx; }
                else if (corrida != Integer.MIN_VALUE) {
                    g.fill(cx + corrida, cy + dy, cx + dx, cy + dy + 1, cor);
                    corrida = Integer.MIN_VALUE;
                }
            }
            // A run still open at the row end is closed at the square's right edge.
            if (corrida != Integer.MIN_VALUE)
                g.fill(cx + corrida, cy + dy, cx + rOut + 1, cy + dy + 1, cor);
        }
    }

    /**
     * Draws one lap row: its 1-based number, a bar scaled against the other laps, and the lap time
     * without its hour group, coloured for fastest or slowest.
     */
    private void linhaVolta(AppContext ctx, int x, int rowY, int w, int alturaLinha,
                            int index, long lap, boolean fastest, boolean slowest,
                            long melhor, long pior) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        Font bold = Fonts.bold();
        int muted = v2Muted(th), accent = corDeDestaque(th);
        int color = fastest ? 0xFF34D399 : slowest ? 0xFFFF9F5A : accent;
        drawScaled(g, ctx.font(), String.format("%02d", index + 1), x + 18, rowY + 8, 0.85f, muted);

        int barX = x + 42, barW = w - 42 - 96;
        // Spread mode applies when the slowest exceeds the fastest by more than 5% of the slowest.
        // Example: laps of 10 s and 12 s differ by 2000 ms, more than 600, so the bars read 0.28
        // and 1.0.
        boolean vale = pior > melhor && (pior - melhor > pior * 0.05f);
        // Otherwise the bars are proportional to the slowest. For 10.0 s and 10.2 s the difference
        // of 200 ms is under 510, giving 0.98 and 1.0; the pior > 0 test avoids dividing by zero.
        float f = vale ? (0.28f + 0.72f * (lap - melhor) / (float) (pior - melhor))
                       : (pior > 0 ? (float) lap / pior : 1f);
        pill(g, barX, rowY + 9, barW, 6, withAlpha(muted, 50));
        pill(g, barX, rowY + 9, Math.max(6, Math.round(barW * f)), 6, withAlpha(color, 200));

        // substring(3) drops "HH:", leaving "MM:SS.CC".
        drawScaledRight(g, bold, cronoTexto(lap).substring(3), x + w - 18, rowY + 7, 1f,
                (fastest || slowest) ? color : th.onSurface);
    }

    /**
     * Only the last pressed button springs from 92% back to full size over 240 ms; every other
     * button stays at 1.
     */
    private float escalaBotao(int i) {
        return botaoAfundado == i ? Motion.lerp(0.92f, 1f, botaoT.t(240, Motion.SPRING)) : 1f;
    }

    /**
     * Truncates to hundredths and splits them into fields. Example: 3723456 ms is 372345
     * hundredths, giving "01:02:03.45".
     */
    private static String cronoTexto(long ms) {
        long centesimos = ms / 10;
        return String.format("%02d:%02d:%02d.%02d",
                centesimos / 360000, (centesimos / 6000) % 60,
                (centesimos / 100) % 60, centesimos % 100);
    }

    /**
     * Draws the WORLD tab from the client level: a sky card with the world time and a day-progress
     * bar, a card with the day count and moon phase, and a countdown to the next sunset or dawn
     * when it fits.
     */
    private void desenharMundo(AppContext ctx, int x, int y, int w, int h, float parcial) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        Font bold = Fonts.bold();
        int accent = corDeDestaque(th), muted = v2Muted(th);
        Minecraft cliente = Minecraft.getInstance();
        if (cliente.level == null) {
            roundedPanel(g, x + 16, y + 8, w - 32, 52, 12, v2Card(th), 0);
            drawCentered(ctx, "Connecting…", x + 16, y + 30, w - 32, muted);
            return;
        }
        // The partial tick is added so the marker and the sky move smoothly between ticks; it is
        // left out when Motion.reduced() is true.
        double wt = (cliente.level.getDayTime() % 24000L)
                + (Motion.reduced() ? 0 : parcial);
        // Adding the partial tick can reach 24000, which is wrapped back to the start of the day.
        if (wt >= 24000) wt -= 24000;
        long tickDoDia = (long) wt;

        // Top and bottom sky colours both come from keyframes, and every row blends between them,
        // using i/153 so the last row is exactly the bottom colour.
        int top = corDoCeu(wt, true), bot = corDoCeu(wt, false);
        int bordaCard = x + 16, larguraCard = w - 32, alturaCard = 154;
        for (int i = 0; i < alturaCard; i++)
            g.fill(bordaCard, y + 6 + i, bordaCard + larguraCard, y + 7 + i,
                    interpCor(top, bot, (float) i / (alturaCard - 1)));

        // Darkens the top 72 rows with black whose alpha falls from 140 to about 2.
        for (int i = 0; i < 72; i++)
            g.fill(bordaCard, y + 6 + i, bordaCard + larguraCard, y + 7 + i,
                    (140 * (72 - i) / 72) << 24); // skip-theme
        // Darkens the bottom 46 rows with alpha rising from 0 to 153.
        for (int i = 0; i < 46; i++)
            g.fill(bordaCard, y + 6 + alturaCard - 46 + i, bordaCard + larguraCard,
                    y + 7 + alturaCard - 46 + i, (153 * i / 45) << 24); // skip-theme
        // Paints the page background over the corners so the sharp-edged gradient looks rounded
        // with radius 16.
        recortarCantos(g, bordaCard, y + 6, larguraCard, alturaCard, 16, v2Bg(th));

        drawScaled(g, bold, horaDoMundo(tickDoDia), bordaCard + 16, y + 22, 3.2f, 0xFFFFFFFF);
        draw(ctx, faixaDoDia(tickDoDia) + " · world time", bordaCard + 16, y + 58, 0xE6FFFFFF);

        int barX = bordaCard + 16, barW = larguraCard - 32;
        int barY = y + 6 + alturaCard - 30;
        // Each half-day maps to one arch: the marker rises 34 px at ticks 6000 and 18000 and sits
        // on the baseline at 0, 12000 and 24000.
        double phaseFrac = (wt % 12000.0) / 12000.0;
        // The x position runs across the whole bar for the full day.
        int px = barX + (int) Math.round(barW * (wt / 24000.0));
        int py = barY - 12 - (int) Math.round(34 * Math.sin(Math.PI * phaseFrac));
        // Dotted track following the same arch every 4 px, so the marker always sits on it.
        for (int i = 0; i <= barW; i += 4) {
            double fx = (double) i / barW, ph = (fx * 24000.0) % 12000.0 / 12000.0;
            int ty = barY - 12 - (int) Math.round(34 * Math.sin(Math.PI * ph));
            g.fill(barX + i, ty, barX + i + 1, ty + 1, 0x40FFFFFF); // skip-theme
        }
        boolean deDia = solNoCeu(tickDoDia);
        fillCircle(g, px, py, 12, withAlpha(deDia ? 0xFFFFD166 : 0xFFE8ECFA, 60)); // skip-theme
        fillCircle(g, px, py, 7, deDia ? 0xFFFFD166 : 0xFFE8ECFA);
        pill(g, barX, barY, barW, 6, 0x40FFFFFF); // skip-theme
        pill(g, barX, barY, Math.max(6, (int) Math.round(barW * (wt / 24000.0))), 6, 0xE6FFFFFF); // skip-theme
        draw(ctx, "0h", barX, barY + 10, 0xCCFFFFFF); // skip-theme
        drawCentered(ctx, "12h", barX, barY + 10, barW, 0xCCFFFFFF); // skip-theme
        drawRight(ctx, "24h", barX + barW, barY + 10, 0xCCFFFFFF); // skip-theme

        int c2y = y + 6 + alturaCard + 12;
        roundedPanel(g, bordaCard, c2y, larguraCard, 88, 12, v2Card(th), 0);
        // Counts days from total game time, starting at 1, while the moon phase below uses day
        // time.
        long diaDoMundo = cliente.level.getGameTime() / 24000L + 1;
        draw(ctx, "World day", bordaCard + 16, c2y + 16, muted);
        drawScaled(g, bold, String.valueOf(diaDoMundo), bordaCard + 16, c2y + 34, 3.2f, th.onSurface);
        // Phase 0..7 from the number of whole days in the day time; it indexes both FASES_LUA and
        // the drawing.
        int fase = (int) ((cliente.level.getDayTime() / 24000L) % FASES_LUA.length);
        int moonCx = bordaCard + larguraCard - 52;
        desenharLua(g, moonCx, c2y + 36, 20, fase);
        textoEscaladoNoCentro(g, ctx.font(), fit(ctx, FASES_LUA[fase], 110),
                moonCx, c2y + 64, 0.85f, muted);

        // Both targets give 1..24000 ticks. Example: tick 12000 is 500 ticks before 12500 and
        // 11000 before 23000, so sunset wins.
        long faltaPoente = ticksAte(tickDoDia, 12500);
        long faltaAurora = ticksAte(tickDoDia, 23000);
        boolean poentePrimeiro = faltaPoente < faltaAurora;
        // Divides by 20 to show wall-clock seconds; 500 ticks shows "00:25".
        long segundosReais = (poentePrimeiro ? faltaPoente : faltaAurora) / 20;
        int c3y = c2y + 96;
        // The countdown card is left out when it would pass the content bottom.
        if (c3y + 52 > y + h) return;
        roundedPanel(g, bordaCard, c3y, larguraCard, 52, 12, v2Card(th), 0);
        draw(g, bold, (poentePrimeiro ? "Sunset" : "Dawn") + " in",
                bordaCard + 16, c3y + 14, th.onSurface);
        drawScaled(g, ctx.font(), "Real time", bordaCard + 16, c3y + 30, 0.85f, muted);
        drawScaledRight(g, bold,
                String.format("%02d:%02d", segundosReais / 60, segundosReais % 60),
                bordaCard + larguraCard - 16, c3y + 18, 1.6f, accent);
    }

    /**
     * Converts ticks to world minutes and shifts by 6 hours, so tick 0 reads 06:00 and tick 18000
     * (1080 minutes) reads 00:00.
     */
    private static String horaDoMundo(long tickDoDia) {
        int desdeAurora = minutoDoMundo(tickDoDia);
        return String.format("%02d:%02d", (desdeAurora / 60 + 6) % 24, desdeAurora % 60);
    }
    /**
     * 24000 ticks map to 1440 minutes; 3/50 is that ratio reduced.
     */
    private static int minutoDoMundo(long tickDoDia) { return (int) (tickDoDia * 3L / 50L); }
    /**
     * True for the first 720 world minutes, which is ticks 0..11999.
     */
    private static boolean solNoCeu(long tickDoDia) { return minutoDoMundo(tickDoDia) < 720; }
    /**
     * Upper bounds for each name in FAIXA_NOME; a tick takes the first band whose bound it is
     * below.
     */
    private static final int[] FAIXA_ATE = {1000, 6000, 11000, 13000, 23000, 24000};
    private static final String[] FAIXA_NOME =
            {"Dawn", "Morning", "Afternoon", "Sunset", "Night", "Dawn"};
    /**
     * The loop stops one short of the end, so ticks from 23000 upward get the last name. Example:
     * 12000 passes 1000, 6000 and 11000, giving index 3, "Sunset".
     */
    private static String faixaDoDia(long tickDoDia) {
        int i = 0;
        while (i < FAIXA_ATE.length - 1 && tickDoDia >= FAIXA_ATE[i]) i++;
        return FAIXA_NOME[i];
    }
    /**
     * Ticks until alvo, in 1..24000: when the tick equals the target, the -1 and +1 give a full
     * day instead of 0.
     */
    private static long ticksAte(long tickDoDia, long alvo) {
        return Math.floorMod(alvo - tickDoDia - 1, 24000L) + 1;
    }
    private static final String[] FASES_LUA = {
            "Full Moon", "Waning Gibbous", "Last Quarter", "Waning Crescent",
            "New Moon", "Waxing Crescent", "First Quarter", "Waxing Gibbous"};

    /**
     * Draws a thick line along the given angle from distance from to distance to by stamping
     * squares. Samples are half a pixel apart, so there are no gaps.
     */
    private static void risco(GuiGraphics g, int centroX, int centroY, double angle,
                              int from, int to, int thick, int color) {
        double dx = Math.cos(angle), dy = Math.sin(angle);
        // Square side is 2·(thick/2) + 1: thickness 1 gives 1 px, while 2 and 3 both give 3 px and
        // 5 gives 5 px.
        int half = Math.max(0, thick / 2);
        // At least one step, so a zero-length stroke still draws one square.
        int passos = Math.max(1, (to - from) * 2);

        for (int i = 0; i <= passos; i++) {
            double d = from + (to - from) * ((double) i / passos);
            int px = centroX + (int) Math.round(dx * d), py = centroY + (int) Math.round(dy * d);
            g.fill(px - half, py - half, px + half + 1, py + half + 1, color);
        }
    }

    /**
     * Keyframe ticks shared by the top and bottom colour tables; all three arrays must stay the
     * same length and in order.
     */
    private static final int[] CEU_T = {0, 1000, 6000, 11000, 13000, 18000, 23000, 24000};
    private static final int[] CEU_TOPO = {0xFF6D5BA6, 0xFF2D6FE0, 0xFF2F7BD6, 0xFF6B3FA0,
            0xFF080C1C, 0xFF05070F, 0xFF3A3168, 0xFF6D5BA6}; // skip-theme
    private static final int[] CEU_BASE = {0xFFF0A868, 0xFF8FD3F4, 0xFF7DD3FC, 0xFFEF6C4D,
            0xFF2A3566, 0xFF141C3C, 0xFFD98E5B, 0xFFF0A868}; // skip-theme
    /**
     * Finds the keyframe pair around worldTime and blends linearly. Example: 3500 lies halfway
     * between 1000 and 6000, so f = 0.5. Times at or beyond the last key return the last colour.
     */
    private static int corDoCeu(double worldTime, boolean top) {
        int[] keys = top ? CEU_TOPO : CEU_BASE;
        for (int i = 0; i < CEU_T.length - 1; i++) {
            if (worldTime < CEU_T[i + 1]) {
                float f = (float) ((worldTime - CEU_T[i]) / (CEU_T[i + 1] - CEU_T[i]));
                return interpCor(keys[i], keys[i + 1], Motion.clamp(f));
            }
        }
        return keys[keys.length - 1];
    }
    /**
     * Blends each RGB channel linearly and forces alpha to opaque; t is not clamped here, so
     * callers must keep it in 0..1.
     */
    private static int interpCor(int a, int b, float t) {
        int r = (int) ((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * t);
        int gg = (int) ((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return 0xFF000000 | (r << 16) | (gg << 8) | bl;
    }
    /**
     * Clamps t first so hover values can be passed in directly.
     */
    private static int corEntre(int a, int b, float t) {
        return interpCor(a, b, Motion.clamp(t));
    }
    /**
     * Covers each corner with rows of the given colour whose width follows a circle of radius r.
     * For r = 16, the outermost row has an inset of 16 - √31 ≈ 10 px, and the row at i = 15 has
     * none.
     */
    private static void recortarCantos(GuiGraphics g, int x, int y, int w, int h, int r, int color) {
        for (int i = 0; i < r; i++) {
            int inset = (int) Math.round(r - Math.sqrt((double) r * r
                    - (double) (r - 1 - i) * (r - 1 - i)));
            if (inset > 0) {
                g.fill(x, y + i, x + inset, y + i + 1, color);
                g.fill(x + w - inset, y + i, x + w, y + i + 1, color);
                g.fill(x, y + h - i - 1, x + inset, y + h - i, color);
                g.fill(x + w - inset, y + h - i - 1, x + w, y + h - i, color);
            }
        }
    }

    /**
     * Draws the moon disc, then shadows part of each row. Phase 0 returns after the full disc;
     * phases 2 and 6 shadow exactly one half (term 0), on the left for phase 2 and on the right
     * for phase 6. Phase 4 shadows the whole width and adds the edge outline.
     */
    private static void desenharLua(GuiGraphics g, int centroX, int centroY, int r, int fase) {
        fillCircle(g, centroX, centroY, r, 0xFFF2F5FF);
        double lit = Math.abs(4 - fase) / 4.0; // 1=cheia, 0=nova
        if (lit >= 0.999) return;
        boolean shadowLeft = fase >= 1 && fase <= 3; // disco minguante
        int shadow = 0xFF2B3242; // skip-theme
        for (int dy = -r; dy <= r; dy++) {
            int hw = (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
            if (hw <= 0) continue;
            int term = (int) Math.round(hw * (1.0 - 2.0 * lit)); // 0=quarto, +r=nova
            if (shadowLeft) g.fill(centroX - hw, centroY + dy, centroX + term, centroY + dy + 1, shadow);
            else g.fill(centroX - term, centroY + dy, centroX + hw, centroY + dy + 1, shadow);
        }
        if (lit <= 0.001) { // lua nova: contorno sutil pra nao sumir do ceu
            for (int dy = -r; dy <= r; dy++) {
                int hw = (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
                if (hw > 0) {
                    g.fill(centroX - hw, centroY + dy, centroX - hw + 1, centroY + dy + 1, 0xFF4A5464); // skip-theme
                    g.fill(centroX + hw - 1, centroY + dy, centroX + hw, centroY + dy + 1, 0xFF4A5464); // skip-theme
                }
            }
        }
    }

    /**
     * Rebuilds the render geometry and routes the click. An open sheet takes every click first,
     * then the tab bar, then the controls of the active tab. Every path returns true, so each
     * click counts as handled. Hit areas ignore the slide offset and button scaling.
     */
    @Override
    public boolean mouseClicked(AppContext ctx, double pontX, double pontY, int button) {
        DeviceLayout medidas = ctx.layout();
        int x = medidas.screenX, y = medidas.screenY + 22, w = medidas.screenW;
        int h = Math.max(80, medidas.navBarY - y);

        // With the sheet open, nothing behind it can be clicked: any click not on a sheet control
        // still returns true.
        if (aba == Tab.ALARM && folhaAberta) {
            int sheetY = y + h - FOLHA_H;
            // A click above the settled sheet top closes it without saving.
            if (pontY < sheetY) { folhaAberta = false; return true; }
            for (int metade = 0; metade < 2; metade++) {
                if (inside(pontX, pontY, metadeX(x, w) + metade * METADE_W,
                        metadeY(sheetY), METADE_W, METADE_H)) {
                    metadeTarde = metade == 1;
                    // Keeps the hour within its half and moves it into the chosen half; 07 becomes
                    // 19 on the afternoon side. Switches back to hour selection.
                    horaAlvo = (horaAlvo % 12) + (metadeTarde ? 12 : 0);
                    modoEscolha = 0; return true;
                }
            }
            // The digit strip spans y from 40 to 76 below the sheet top and stops 6 px before the
            // toggle. It is split at the same x + w/2 - 22 centre the digits are drawn around.
            if (pontY >= sheetY + 40 && pontY < sheetY + 76 && pontX < metadeX(x, w) - 6) {
                modoEscolha = pontX < x + w / 2 - 22 ? 0 : 1; return true;
            }
            int centroX = x + w / 2, centroY = mostradorCy(sheetY);
            // The dial accepts clicks up to 14 px outside its drawn radius.
            if (Math.hypot(pontX - centroX, pontY - centroY) <= MOSTRADOR_R + 14) {
                // Adding π/2 turns the screen angle so the top is 0 and angles grow clockwise,
                // matching the drawn labels.
                double ang = Math.atan2(pontY - centroY, pontX - centroX) + Math.PI / 2;
                if (ang < 0) ang += 2 * Math.PI;
                // A click near the top can round to 12, and % 12 turns it back into stop 0.
                // Example: a click straight right of centre gives π/2, which is stop 3.
                int step = (int) Math.round(ang / (2 * Math.PI) * 12) % 12;
                // Picking an hour moves on to minute selection, but picking a minute keeps minute
                // mode.
                if (modoEscolha == 0) { horaAlvo = rotuloHora(step) % 24; modoEscolha = 1; }
                else minutoAlvo = step * 5; 
                return true;
            }
            int btnY = sheetY + FOLHA_H - 52, btnW = (w - 48) / 2;
            if (inside(pontX, pontY, x + 16, btnY, btnW, 36)) {
                folhaAberta = false; return true;
            }
            // Save builds the same "HH:MM" form that shouldFireAlarmNow compares against.
            if (inside(pontX, pontY, x + w - 16 - btnW, btnY, btnW, 36)) {
                ScreenCallbacks tela = ctx.screen();
                String horaTexto = String.format("%02d:%02d", horaAlvo, minutoAlvo);
                // A duplicate time is ignored without a toast, but the sheet still closes.
                if (ALARMS.size() >= 10) {
                    tela.toast("Limit of 10 alarms");
                } else if (!ALARMS.contains(horaTexto)) {
                    ALARMS.add(horaTexto);
                    alarmeNovoT.start();
                    tela.toast("Alarm added: " + horaTexto);
                }
                folhaAberta = false; return true;
            }
            return true;
        }

        int barY = y + h - BARRA_H;
        // Anything at or below the bar top counts as a tab click, even between icons.
        if (pontY >= barY) {
            // The cast truncates toward zero, so a click slightly left of x still maps to slot 0.
            int idx = (int) ((pontX - x) / larguraAba(w));
            if (idx >= 0 && idx < SEQ_ABAS.length && SEQ_ABAS[idx] != aba) {
                int cur = 0;
                for (int i = 0; i < SEQ_ABAS.length; i++) if (SEQ_ABAS[i] == aba) cur = i;
                // Picks the slide direction from the bar positions of the old and new tab.
                abaSentido = idx > cur ? 1 : -1;
                aba = SEQ_ABAS[idx]; abaT.start();
                // Restarts the ring sweep each time the stopwatch tab is entered.
                if (aba == Tab.STOPWATCH) anelT.start();
            }
            return true;
        }
        int ct = y + CABECALHO_H, ch = h - CABECALHO_H - BARRA_H;

        if (aba == Tab.ALARM) {
            // Uses the content bounds, as desenharAlarmes does, with the 2 px wider radius.
            if (Math.hypot(pontX - fabX(x, w), pontY - fabY(ct, ch)) <= FAB_RAIO + 2) {
                botaoAfundado = 2; botaoT.start();
                folhaAberta = true; modoEscolha = 0;
                // The toggle matches the stored target hour, so reopening shows the last chosen
                // half.
                metadeTarde = horaAlvo >= 12; folhaT.start();
                return true;
            }
            // Repeats the list layout of desenharAlarmes: the same top offset, card pitch and fit
            // test, so only visible cards can be deleted.
            int rowY = ct + (proximoAlarmeTexto().isEmpty() ? 8 : 62);
            for (int i = 0; i < ALARMS.size() && rowY + CARD_ALARME_H <= ct + ch - 8;
                 rowY += CARD_ALARME_H + 8, i++) {
                if (!inside(pontX, pontY, botaoApagarX(x, w), rowY + 10, 36, 36)) continue;
                // Removes by index, and the toast shows the removed time.
                ctx.screen().toast("Alarm removed: " + ALARMS.remove(i));
                return true;
            }
        }
        // The shortcut card on the TIME tab switches to the alarm tab, sliding in from the right.
        if (aba == Tab.TIME && inside(pontX, pontY, x + 16, atalhoAlarmeY(ct, ch), w - 32, 46)) {
            abaSentido = 1; aba = Tab.ALARM; abaT.start(); return true;
        }

        if (aba == Tab.STOPWATCH) {
            int bcy = cronoBotaoCy(ct);
            for (int i = 0; i < 2; i++) {
                // Each button accepts clicks up to 3 px beyond its drawn radius.
                if (Math.hypot(pontX - cronoBotaoCx(x, w, i), pontY - bcy) > CRONO_BTN_R + 3)
                    continue;
                botaoAfundado = i; botaoT.start();
                // The right button starts or stops. The left button records a lap while running,
                // otherwise it resets.
                if (i == 1) alternarCrono();
                else if (cronoLigado) marcarVolta(); else zerarCrono();
                return true;
            }
        }
        return true;
    }

    /**
     * Current stopwatch reading: banked time plus the live span while running.
     */
    private long cronoAgoraMs() {
        return cronoAcumuladoMs + (cronoLigado ? System.currentTimeMillis() - cronoInicioMs : 0);
    }
    /**
     * Stopping banks the span since the last start; starting only records the start time, so
     * banked time carries over.
     */
    private void alternarCrono() {
        long relogio = System.currentTimeMillis();
        if (cronoLigado) cronoAcumuladoMs += relogio - cronoInicioMs;
        else cronoInicioMs = relogio;
        cronoLigado = !cronoLigado;
    }
    /**
     * Records the span since the previous lap mark. The timeline is stopwatch time, so paused
     * periods do not count; at most 30 laps are kept, and the oldest are dropped first.
     */
    private void marcarVolta() {
        if (!cronoLigado) return;
        long marco = cronoAgoraMs();
        voltasMs.add(marco - marcoUltimaVolta); marcoUltimaVolta = marco;
        while (voltasMs.size() > 30) voltasMs.remove(0);
        voltaT.start();
    }
    /**
     * Stops the stopwatch and clears its time and laps; cronoInicioMs is left as is because the
     * next start overwrites it.
     */
    private void zerarCrono() {
        voltasMs.clear(); marcoUltimaVolta = 0; cronoAcumuladoMs = 0; cronoLigado = false;
    }

    /**
     * Keys work only on the alarm sheet (closing it) and on the stopwatch tab; every other case
     * reports the key as not handled.
     */
    @Override
    public boolean keyPressed(AppContext ctx, int tecla, int varredura, int mods) {
        // Key code 256 closes an open sheet without saving.
        if (aba == Tab.ALARM && folhaAberta && tecla == 256) { folhaAberta = false; return true; }
        // On the stopwatch tab, code 32 toggles, code 76 records a lap only while running, and
        // code 82 resets.
        if (aba != Tab.STOPWATCH) return false;
        if (tecla == 32) { alternarCrono(); return true; }
        if (tecla == 76 && cronoLigado) { marcarVolta(); return true; } 
        if (tecla == 82) { zerarCrono(); return true; } 
        return false;
    }
}
