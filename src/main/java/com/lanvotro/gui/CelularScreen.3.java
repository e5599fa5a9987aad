package com.lanvotro.gui;
import com.lanvotro.client.ClientPrefs;
import com.lanvotro.data.ContactView;
import com.lanvotro.data.DeviceView;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.calls.CallView;
import com.lanvotro.gui.apps.ContactsApp;
import com.lanvotro.gui.apps.MusicApp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The phone screen: device frame, wallpaper, status bar and the search
 * overlay, together with the rest of the phone UI.
 */
public class CelularScreen extends Screen implements ScreenCallbacks {

    /** App ids shown in the launcher. */
    private static final String[] LANCADOR = AppIds.LAUNCHER;

    private static final DateTimeFormatter FMT_HORA = DateTimeFormatter.ofPattern("HH:mm");

    private DeviceView estado;
    private CallView chamada;

    // Computed geometry for the current frame (shared by paint + input).
    private int molduraX, molduraY, molduraW, molduraH;
    // Animated per-row hover lights for the search results.
    private final Motion.Value[] luzBusca = valores(12, 100L);
    // Wallpaper offset (parallax tilt).
    private float inclinaX, inclinaY;

    // ---- Search (spotlight) ----
    private boolean buscaAberta = false;
    private final StringBuilder textoBusca = new StringBuilder();
    private final List<int[]> linhasBusca = new ArrayList<>();
    private final List<Runnable> acoesBusca = new ArrayList<>();

    /** Search overlay: the live query, matching apps and, for a non-empty
     *  query, matching contacts (opens their card in Contacts). Each row's
     *  rect and action are recorded in {@link #linhasBusca}/{@link #acoesBusca}. */
    private void pintarBusca(GuiGraphics tela, int mx, int my) {
        // The contact rows share the same hover-light array as the app rows, indexed by how many
        // rows are shown so far. Up to 7 apps plus contacts up to 11 rows in total stay inside its
        // 12 slots.
        DeviceTheme t = tema();
        int sx = telaX(), sy = telaY(), sw = telaW(), sh = telaH();
        // Panel background.
        fundoDePainel(tela);
        int x = utilX(), y = utilY() + 0, w = utilW();
        // Live query field.
        painel(tela, x, y, w, 24, 12, vidro(40), comAlfa(t.accent, 170));
        lupa(tela, x + 10, y + 7, t.onSurface);
        String q = textoBusca.toString();
        boolean cursorPiscando = (Util.getMillis() / 500) % 2 == 0;
        if (q.isEmpty()) {
            escrever(tela, "Search" + (cursorPiscando ? "|" : ""), x + 26, y + 8, comAlfa(t.onSurface, 150));
        } else {
            escrever(tela, q + (cursorPiscando ? "|" : ""), x + 26, y + 8, t.onSurface);
        }

        // Row rects and actions are rebuilt on every paint, so clicks and Enter act on exactly
        // what the last frame showed. Index i in both lists always refers to the same row.
        linhasBusca.clear();
        acoesBusca.clear();
        // Both the query and the labels pass through semAcento before matching, so an accent typed
        // or left out on either side does not stop a match.
        String buscaLimpa = semAcento(q);
        int linhaY = y + 36;
        int mostrados = 0;

        // Matching apps.
        boolean header = false;
        // App rows stop at 7, which leaves room for contacts in the remaining hover-light slots.
        for (int i = 0; i < LANCADOR.length && mostrados < 7; i++) {
            String rotulo = AppIds.label(LANCADOR[i]);
            // An empty query lists every launcher app, up to the cap. A query matches either the
            // label or the raw app id.
            if (!buscaLimpa.isEmpty()
                    && !semAcento(rotulo).contains(buscaLimpa)
                    && !semAcento(LANCADOR[i]).contains(buscaLimpa)) continue;
            if (!header) { textoEspacado(tela, font, "APPS", x + 6, linhaY + 4, 1, comAlfa(t.onSurface, 150)); linhaY += 16; header = true; }
            float hv = quantoAceso(luzBusca, mostrados, dentro(mx, my, x, linhaY, w, 30));
            painel(tela, x, linhaY, w, 28, 10, vidro(Math.round(22 + 26 * hv)), 0);
            if (hv > 0.01f) {
                int barH = Math.round(18 * hv);
                painel(tela, x, linhaY + (28 - barH) / 2, 3, barH, 1, comAlfa(t.accent, 235), 0);
            }
            int empurraApp = Math.round(3 * hv);
            appIcon(tela, LANCADOR[i], x + 6 + empurraApp, linhaY + 4, 20);
            escrever(tela, rotulo, x + 34 + empurraApp, linhaY + 10, t.onSurface);
            if (mostrados == 0) selinhoEnter(tela, x + w - 10, linhaY + 8, t);
            // The index is copied into a final local because the lambda must capture a fixed
            // value, not the loop variable.
            final int aplic = i;
            linhasBusca.add(new int[]{x, linhaY, w, 28});
            acoesBusca.add(() -> { fecharBusca(); openApp(aplic); });
            linhaY += 31;
            mostrados++;
        }

        // Matching contacts (open their card in the Contacts app).
        if (!buscaLimpa.isEmpty() && estado != null && estado.contacts() != null) {
            boolean tituloContatos = false;
            for (ContactView c : estado.contacts()) {
                // 11 rows at most across apps and contacts keeps each row's index below the 12
                // hover-light slots.
                if (mostrados >= 11) break;
                // A blank or null custom name falls back to the number. If that is also null, the
                // substring on line 118 would fail, so a contact reaching it is expected to have a
                // name or a number.
                String nome = (c.customName() != null && !c.customName().isBlank()) ? c.customName() : c.number();
                // The number is compared with the raw query, not the accent-stripped one, so
                // digits match as typed.
                if (!semAcento(nome).contains(buscaLimpa)
                        && (c.number() == null || !c.number().contains(buscaLimpa))) continue;
                if (!tituloContatos) { textoEspacado(tela, font, "CONTACTS", x + 6, linhaY + 4, 1, comAlfa(t.onSurface, 150)); linhaY += 16; tituloContatos = true; }
                float hv = quantoAceso(luzBusca, mostrados, dentro(mx, my, x, linhaY, w, 30));
                painel(tela, x, linhaY, w, 28, 10, vidro(Math.round(22 + 26 * hv)), 0);
                if (hv > 0.01f) {
                    int barH = Math.round(18 * hv);
                    painel(tela, x, linhaY + (28 - barH) / 2, 3, barH, 1, comAlfa(t.accent, 235), 0);
                }
                int empurraContato = Math.round(3 * hv);
                disco(tela, x + 16 + empurraContato, linhaY + 14, 9, comAlfa(t.accent, 200));
                textoNoMeio(tela, nome.substring(0, 1).toUpperCase(), x + 8 + empurraContato, linhaY + 10, 16, 0xFFFFFFFF);
                escrever(tela, encurtar(nome, w - 130), x + 34 + empurraContato, linhaY + 5, t.onSurface);
                escrever(tela, Numbers.formatar(c.number()), x + 34 + empurraContato, linhaY + 16, comAlfa(t.onSurface, 165));
                if (mostrados == 0) selinhoEnter(tela, x + w - 10, linhaY + 8, t);
                else if (c.online()) disco(tela, x + w - 12, linhaY + 14, 3, 0xFF22C55E);
                linhasBusca.add(new int[]{x, linhaY, w, 28});
                final String achado = c.number();
                // Index 0 is assumed to open Contacts. The card opens only when the app that
                // became active is a ContactsApp.
                acoesBusca.add(() -> { fecharBusca(); openApp(0); if (activeAppInstance() instanceof ContactsApp contatos) contatos.openCard(achado); });
                linhaY += 31;
                mostrados++;
            }
        }

        if (mostrados == 0) {
            int vazioY = linhaY + 24;
            lupa(tela, x + w / 2 - 4, vazioY, comAlfa(t.onSurface, 120));
            textoNoMeio(tela, "No results", x, vazioY + 20, w, t.onSurface);
            textoNoMeio(tela, "Try another app or contact name", x, vazioY + 34, w, comAlfa(t.onSurface, 165));
        }
        // The hint sits 36 px above the bottom of the screen area, whatever the number of rows.
        textoNoMeio(tela, "Enter opens the first result  ·  Esc closes", x, sy + sh - 20 - 16, w, comAlfa(t.onSurface, 150));
    }

    /** Tiny "ENTER" affordance for the first spotlight result. */
    private void selinhoEnter(GuiGraphics tela, int xDireita, int y, DeviceTheme t) {
        // Rounded guide behind the return arrow.
        int larg = 18;
        painel(tela, xDireita - larg, y, larg, 13, 6, comAlfa(t.accent, 55), 0);
        // The arrow centre sits in the middle of the 18 px pill and 6 px down, roughly mid-height
        // of its 13 px.
        int cx = xDireita - larg / 2, cy = y + 6;
        int cor = comAlfa(t.accent, 245);
        tela.fill(cx - 4, cy, cx + 4, cy + 1, cor); // ⏎ stem
        tela.fill(cx + 3, cy - 3, cx + 4, cy + 1, cor); // ⏎ bend
        // Each step moves 1 px right and grows the column by 2 px, drawing a 3-column triangle
        // that points left at the stem's end.
        for (int i = 0; i < 3; i++) tela.fill(cx - 4 + i, cy - i, cx - 3 + i, cy + i + 1, cor); // ⏎ arrowhead
    }

    /**
     * Click on the search overlay. Runs the action of the row that was hit;
     * otherwise closes the search unless the click landed on the query field.
     * Always consumes the click.
     */
    private boolean cliqueNaBusca(double mx, double my) {
        for (int i = 0; i < linhasBusca.size(); i++) {
            int[] r = linhasBusca.get(i);
            // The first hit rect wins. Rows never overlap because each row advances 31 px and is
            // 28 px tall.
            if (dentro(mx, my, r[0], r[1], r[2], r[3])) { acoesBusca.get(i).run(); return true; }
        }
        // A click on the 24 px query field keeps the overlay open, while any other miss closes it.
        int y = utilY(); // query field: eat any stray click on it
        if (dentro(mx, my, utilX(), y, utilW(), 24)) return true;
        fecharBusca();
        return true;
    }

    /** Keyboard routing for the search overlay. */
    private boolean teclaNaBusca(int tecla) {
        if (!buscaAberta) return false;
        if (tecla == 256) { fecharBusca(); return true; } // Escape
        // Backspace on an empty query is ignored but still consumed.
        if (tecla == 259) { if (textoBusca.length() > 0) textoBusca.setLength(textoBusca.length() - 1); return true; } // Backspace
        if (tecla == 257 || tecla == 335) { // Enter / NumEnter → first result
            // Enter does nothing when nothing matched, but the key is still consumed.
            if (!acoesBusca.isEmpty()) acoesBusca.get(0).run();
            return true;
        }
        return true; // swallow everything else while the overlay is open
    }

    private boolean letraNaBusca(char c) {
        if (!buscaAberta) return false;
        // Control characters (below space) are dropped, and the query is capped at 24 characters.
        if (c >= ' ' && textoBusca.length() < 24) textoBusca.append(c);
        return true;
    }

    // =============================================================== Painting

    /** Deep dim plus a handful of slow, accent-colored dots. */
    private void pintarFundoDaJanela(GuiGraphics tela) {
        tela.fill(0, 0, this.width, this.height, 0xE6000000);

        int destaque = tema().accent;
        float fase = Motion.reduced() ? 0 : fasePapel();
        for (int i = 0; i < 7; i++) {
            // Each dot drifts at its own multiple of the phase and starts from a different offset.
            // floorMod keeps it on screen even when the sum is negative, and Math.max(1, …) avoids
            // a modulo by zero on a zero-size window.
            int px = Math.floorMod(Math.round(fase * (i + 2)) + i * 61, Math.max(1, this.width));
            int py = Math.floorMod(Math.round(fase * (i + 1)) + i * 37, Math.max(1, this.height));
            tela.fill(px, py, px + 2, py + 2, comAlfa(destaque, 70));
        }
    }

    /** Bezel, side buttons, screen well, the wallpaper (shifted by the
     *  {@link #inclinaX}/{@link #inclinaY} offset), camera hole and status bar. */
    private void pintarCarcaca(GuiGraphics tela) {
        // Frame.
        int px = molduraX, py = molduraY, pw = molduraW, ph = molduraH;
        sombra(tela, px - 6, py - 2, pw + 12, ph + 10);
        painel(tela, px, py, pw, ph, 26, 0xFF4A4A5C, 0);
        painel(tela, px + 1, py + 1, pw - 2, ph - 2, 25, 0xFF1C1F27, 0);
        // Top sheen.
        for (int i = 0; i < 6; i++) tela.fill(px + 30, py + 2 + i, px + pw - 30, py + 3 + i, comAlfa(0xFFFFFFFF, 26 - i * 4));
        // Side buttons.
        tela.fill(px - 2, py + 96, px, py + 124, 0xFF353A46);
        tela.fill(px - 2, py + 132, px, py + 160, 0xFF353A46);
        tela.fill(px + pw, py + 118, px + pw + 2, py + 166, 0xFF353A46);

        // Screen well.
        int sx = telaX(), sy = telaY();
        int sw = telaW(), sh = telaH();
        painel(tela, sx - 2, sy - 2, sw + 4, sh + 4, 20, 0xFF05060A, 0);
        painel(tela, sx, sy, sw, sh, 18, 0xFF000000, 0);

        // Parallax wallpaper, clipped to the screen.
        int wpDx = Math.round(inclinaX), wpDy = Math.round(inclinaY);
        // The direct path skips the flush and scissor cost when the tilt rounds to 0 px.
        if (wpDx == 0 && wpDy == 0) {
            // No offset → paint directly.
            pintarPapelDeParede(tela, sx, sy, sw, sh);
        } else {
            // Pending draws are flushed before the transform and scissor change, so earlier
            // geometry is not clipped or shifted with the wallpaper.
            tela.flush();
            tela.pose().pushPose();
            tela.pose().translate(wpDx, wpDy, 0.0F);
            // The clip uses the untranslated screen bounds, so the shifted wallpaper cannot spill
            // onto the bezel.
            recorteDaTela(tela, telaY(), telaY() + telaH());
            // 6 px over-scan on each side so the offset shows no empty strip.
            pintarPapelDeParede(tela, sx - 6, sy - 6, sw + 12, sh + 12);
            // Flushing again before the scissor is disabled makes the wallpaper's batched draws
            // respect the clip.
            tela.flush();
            tela.disableScissor();
            tela.pose().popPose();
        }

        // Punch-hole camera (fixed — it lives on the glass).
        furoDaCamera(tela);
        pintarBarraDeStatus(tela);
    }

    /** Front-camera punch-hole, shared by the frame and by the status bar
     *  repainted over panels. */
    private void furoDaCamera(GuiGraphics tela) {
        int hx = telaX() + telaW() / 2, hy = telaY() + 11;
        disco(tela, hx, hy, 5, 0xFF07080C);
        disco(tela, hx, hy, 3, 0xFF121826);
        tela.fill(hx - 1, hy - 2, hx + 1, hy - 1, comAlfa(0xFF9FB4D8, 170));
    }

    /** Presence fades of the six status-bar icons, indexed by slot in
     *  {@link #iconeDeStatus}. */
    private final Motion.Value[] fadeStatus = valores(6, 200L);

    /** Draws one status-bar glyph at the given x. */
    @FunctionalInterface
    private interface StatusGlyph { void escrever(int x); }

    /**
     * Paints one status-bar item that fades in when present and out when
     * absent. Returns the horizontal space the item takes at its current fade,
     * or 0 when it is invisible or would reach the camera hole.
     */
    private int iconeDeStatus(GuiGraphics tela, int indice, int x, boolean present, int width, StatusGlyph glifo) {
        Motion.Value v = fadeStatus[indice];
        // The target is set on every frame, and the Motion value animates toward it over the 200
        // ms given at creation.
        v.set(present ? 1f : 0f);
        float a = v.get();
        if (a <= 0.002f) return 0;
        // Skip the glyph when it would sit under the camera.
        if (x + width > telaX() + telaW() / 2 - 10) return 0;
        alphaBlock(tela, a, () -> glifo.escrever(x));
        // Returning the faded width makes the following icons slide left smoothly while this one
        // fades out.
        return Math.round(width * a);
    }

    /** True while the status bar is being drawn over a panel; it then uses
     *  the theme's surface ink and the panel color. */
    private boolean statusSobrePainel = false;

    /** Cached wallpaper id and its texture location, so the location is only
     *  rebuilt when the wallpaper changes. */
    private String idPapelEmCache;
    private ResourceLocation papelEmCache;

    /**
     * Repaints the status bar + punch-hole over whatever a floating panel just
     * drew and fades it with the given amount, in step with the panel itself.
     */
    private void barraDeStatusSobrePainel(GuiGraphics tela, float quanto) {
        alphaBlock(tela, quanto, () -> {
            // The 22 px strip is refilled with the panel color first, so the status bar is drawn
            // over an opaque band rather than over panel content.
            tela.fill(telaX(), telaY(), telaX() + telaW(), telaY() + 22, corDoPainel());
            furoDaCamera(tela);
            statusSobrePainel = true;
            // The flag is reset in finally, so an exception while painting cannot leave later
            // frames in panel colors.
            try { pintarBarraDeStatus(tela); } finally { statusSobrePainel = false; }
        });
    }

    /** Number of home-screen pages. */
    private static final int PAGINAS_HOME = 2;

    /**
     * Paints the selected wallpaper: a PNG texture for PNG wallpapers,
     * otherwise one of the drawn patterns over the theme's wallpaper color.
     * Unknown ids fall back to "aurora".
     */
    private void pintarPapelDeParede(GuiGraphics tela, int x, int y, int w, int h) {
        DeviceTheme t = tema();
        int destaque = t.accent;
        tela.fill(x + 1, y + 1, x + w - 1, y + h - 1, t.wallpaper);

        String idPapel = ClientPrefs.wallpaper();
        // An id not in the known list, including null, falls back to "aurora" and is then drawn by
        // the default gradient branch.
        boolean known = false;
        for (String id : ClientPrefs.WALLPAPER_IDS) { if (id.equals(idPapel)) { known = true; break; } }
        if (!known) idPapel = "aurora";

        // ---- PNG wallpaper: texture from assets/celular/textures/gui/papeis/<id>.png ----
        if (ClientPrefs.isPngWallpaper(idPapel)) {
            // Only the id is compared, so the location object is built once per wallpaper change
            // rather than every frame.
            if (!idPapel.equals(idPapelEmCache)) {
                idPapelEmCache = idPapel;
                papelEmCache = ResourceLocation.fromNamespaceAndPath(
                        "celular", "textures/gui/papeis/" + idPapel + ".png");
            }
            try {
                tela.blit(papelEmCache, x + 1, y + 1, 0.0F, 0.0F, w - 2, h - 2, w - 2, h - 2);
                // On success the drawn patterns are skipped entirely. Any throwable during the
                // blit drops to the pattern switch with that PNG id.
                return;
            } catch (Throwable ignored) {
                // Unusable texture → fall through to the drawn patterns.
            }
        }

        switch (idPapel) {
            case "grid" -> {
                // Technical grid over the accent wash.
                for (int gx = x + 6; gx < x + w - 4; gx += 12) tela.fill(gx, y + 6, gx + 1, y + h - 4, comAlfa(destaque, 28));
                for (int gy = y + 6; gy < y + h - 4; gy += 12) tela.fill(x + 6, gy, x + w - 4, gy + 1, comAlfa(destaque, 28));
            }
            case "plain_dark" -> { /* theme wallpaper color only */ }
            case "plain_light" -> tela.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFEAF7FF);
            case "stars" -> {
                // Reseeding from time/400 gives the same star layout for 400 ms, then a new one,
                // which makes the stars twinkle. Reduced motion pins the seed to 0, so the field
                // stays still.
                int semente = Motion.reduced() ? 0 : (int) (Motion.now() / 400L);
                Random sorteio = new Random(semente);
                for (int i = 0; i < 30; i++) {
                    int sx = x + 4 + sorteio.nextInt(Math.max(1, w - 8));
                    int sy = y + 4 + sorteio.nextInt(Math.max(1, h - 8));
                    int cintila = sorteio.nextInt(5) + 2;
                    // The alpha is 120–360 by steps of 60. Values above 255 spill past bit 31
                    // after the shift, so the brightest two wrap to lower alphas.
                    int corEstrela = (cintila * 60) << 24 | 0xFFFFFF;
                    tela.fill(sx, sy, sx + 1, sy + 1, corEstrela);
                    boolean estrelaGraude = (i % 5 == 0);
                    if (estrelaGraude) {
                        tela.fill(sx - 1, sy, sx + 2, sy + 1, corEstrela);
                        tela.fill(sx, sy - 1, sx + 1, sy + 2, corEstrela);
                    }
                }
            }
            case "waves" -> {
                float wavePhase = Motion.reduced() ? 0 : fasePapel();
                for (int faixa = 8; faixa < h - 8; faixa += 4) {
                    // Each row is 4 px below the last and shifted 20° further in phase, so the
                    // rows form a wave that rolls as the phase advances.
                    double fase = (wavePhase + faixa * 5.0f) % 360.0f;
                    int desvio = (int) (4.0 * Math.sin(fase / 180.0 * Math.PI));
                    int ondaX = x + 6 + desvio;
                    int cor = comAlfa(destaque, 35 + (faixa % 3) * 15);
                    // The line is shortened on the right by the same offset it moves on the left,
                    // so it stays centred while it narrows and widens.
                    tela.fill(ondaX, y + faixa, x + w - 6 - desvio, y + faixa + 1, cor);
                }
            }
            default -> {
                for (int faixa = 0; faixa < h - 2; faixa += 2) {
                    // The alpha rises from 10 at the top to nearly 50 at the bottom, e.g. 10 +
                    // 40·100/200 = 30 halfway down a 200 px screen.
                    int a = 10 + (int) (40.0 * faixa / Math.max(1, h));
                    tela.fill(x + 1, y + 1 + faixa, x + w - 1, Math.min(y + h - 1, y + 3 + faixa), comAlfa(destaque, a));
                }
            }
        }
    }

    /** Status bar: clock, fading indicator icons, battery, Wi-Fi and signal. */
    private void pintarBarraDeStatus(GuiGraphics tela) {
        DeviceTheme t = tema();
        int sx = telaX(), sy = telaY(), sw = telaW();
        LocalDateTime agora = LocalDateTime.now();
        // Over a panel the text uses the theme ink, while on the wallpaper it always uses
        // near-white with a dark scrim.
        int tinta = statusSobrePainel ? t.onSurface : 0xFFF7F9FC;
        if (!statusSobrePainel) {
            tela.fill(sx + 1, sy + 1, sx + sw - 1, sy + 22, comAlfa(0xFF000000, 40));
        }
        Font bold = Fonts.bold();
        String time = FMT_HORA.format(agora);
        tela.drawString(bold, time, sx + 14, sy + 7, tinta, false);

        // Indicator icons after the clock.
        int cursor = sx + 14 + bold.width(time) + 8;
        int mid = sy + 11;
        int adminW = font.width("ADMIN") + 10;
        cursor += iconeDeStatus(tela, 0, cursor, estado != null && estado.ehOlhoDaEquipe(), adminW + 6, ix -> {
            painel(tela, ix, mid - 6, adminW, 12, 6, 0xFFE03737, 0);
            textoNoMeio(tela, "ADMIN", ix, mid - 4, adminW, 0xFFFFFFFF);
        });
        cursor += iconeDeStatus(tela, 1, cursor, contagemDoSelo(1) > 0, 10,
                ix -> disco(tela, ix + 3, mid, 3, 0xFFEF4444));
        cursor += iconeDeStatus(tela, 2, cursor, ClientPrefs.semSom(), 12, ix -> {
            // Muted speaker with a red slash.
            tela.fill(ix + 2, mid - 4, ix + 8, mid + 2, comAlfa(t.tertiary, 220));
            tela.fill(ix + 4, mid + 2, ix + 6, mid + 4, comAlfa(t.tertiary, 220));
            for (int i = 0; i < 9; i++) {
                tela.fill(ix + i, mid - 5 + i, ix + i + 1, mid - 4 + i, 0xFFEF4444);
            }
        });
        cursor += iconeDeStatus(tela, 3, cursor, MusicApp.NOW_PLAYING_NAME != null, 10,
                ix -> escrever(tela, "\u266a", ix, mid - 4, 0xFFEC4899));
        cursor += iconeDeStatus(tela, 4, cursor, ClientPrefs.dnd(), 12, ix -> {
            // Crescent moon.
            disco(tela, ix + 4, mid, 4, comAlfa(0xFFB4A7FF, 230));
            disco(tela, ix + 6, mid - 1, 3, comAlfa(0xFF000000, 200));
        });
        // The icon shows only for a call whose state is "active", compared without regard to case.
        boolean inCall = chamada != null && chamada.inCall() && "active".equalsIgnoreCase(chamada.state());
        cursor += iconeDeStatus(tela, 5, cursor, inCall, 10, ix -> {
            // Pulsing dot: red when muted, green otherwise.
            double fase = Motion.reduced() ? 0.25 : Motion.now() % 2000L / 2000.0;
            // The alpha swings between 30 and 250 over 2 s and is clamped at 80, so the dot never
            // fully vanishes. Reduced motion freezes it at the peak, where sin(π/2) gives 250.
            int callAlpha = Mth.clamp((int) (140.0 + 110.0 * Math.sin(fase * Math.PI * 2.0)), 80, 255);
            int rgb = chamada.selfMuted() ? 0xEF4444 : 0x22C55E;
            disco(tela, ix + 3, mid, 3, callAlpha << 24 | rgb);
        });

        // Battery percentage and gauge.
        int pctBateria = cargaBateria();
        int batteryColor = pctBateria < 20 ? 0xFFEF4444 : pctBateria < 40 ? 0xFFFB923C : tinta;
        String textoPct = pctBateria + "%";
        int right = sx + sw - 12;
        textoADireita(tela, textoPct, right, sy + 7, comAlfa(batteryColor, 235));
        // The gauge is placed left of the percent text: a 4 px gap, then 15 px of body and a 2 px
        // tip.
        int bx = right - font.width(textoPct) - 4 - 17;
        int by = sy + 7;
        tela.fill(bx, by, bx + 15, by + 8, comAlfa(tinta, 170));
        tela.fill(bx + 1, by + 1, bx + 14, by + 7, statusSobrePainel ? corDoPainel() : 0xFF0B0E14);
        tela.fill(bx + 15, by + 2, bx + 17, by + 6, comAlfa(tinta, 170));
        // The percentage is clamped to 0–100 and mapped onto 12 px of fill, always at least 1 px.
        // For example, 55% gives 12·55/100 = 6 px.
        int fillW = Math.max(1, 12 * Math.max(0, Math.min(100, pctBateria)) / 100);
        tela.fill(bx + 2, by + 2, bx + 2 + fillW, by + 6, batteryColor);

        // Wi-Fi arcs, dimmed while offline.
        int ondaX = bx - 16;
        int wc = comAlfa(tinta, estado != null && estado.online() ? 200 : 90);
        tela.fill(ondaX, by, ondaX + 11, by + 1, wc);
        tela.fill(ondaX + 2, by + 2, ondaX + 9, by + 3, wc);
        tela.fill(ondaX + 4, by + 4, ondaX + 7, by + 5, wc);
        tela.fill(ondaX + 5, by + 6, ondaX + 6, by + 8, wc);

        // Signal bars (the last one dimmed).
        int gx = ondaX - 16;
        for (int i = 0; i < 4; i++) {
            // The bars grow 2, 4, 6 and 8 px high and are aligned on the battery's bottom edge.
            int h = 2 + i * 2;
            tela.fill(gx + i * 3, by + 8 - h, gx + i * 3 + 2, by + 8, comAlfa(tinta, i < 3 ? 200 : 70));
        }
    }

}
