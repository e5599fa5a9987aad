package com.lanvotro.gui;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.VideoRegras;
import com.lanvotro.data.ContactView;
import com.lanvotro.data.DeviceView;
import com.lanvotro.data.calls.CallParticipant;
import com.lanvotro.data.calls.CallView;
import com.lanvotro.data.notes.NoteEntry;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;

public class CelularScreen extends Screen implements ScreenCallbacks {
    /** App ids in launcher order. */
    private static final String[] LANCADOR = AppIds.LAUNCHER;

    private final UUID dono;

    private DeviceView estado;
    private CallView chamada;
    /** Launcher indices of recently opened apps, shown in Recents. */
    private final List<Integer> trilhaRecentes = new ArrayList<>();
    /** Launcher index of the open app, or -1 when none is open. */
    private int appAberto = -1;
    /** Staggered entrance for the Recents cards. */
    private final Motion.Timer cascataRecentes = new Motion.Timer();
    /** Gentle entrance for an app opening full-screen. */
    private final Motion.Timer animEntraApp = new Motion.Timer();
    /**
     * Hover energy for the five Recents cards (0–4) and the Close-all pill (5).
     * The cards never stretch, they just warm their tint.
     */
    private final Motion.Value[] luzRecentes = valores(6, 100L);
    /** When each recent app opened (client clock), for the "opened" subtitle. */
    private final Map<Integer, Long> abertoAsMs = new HashMap<>();
    /** App instances, indexed by launcher position. */
    private final DeviceApp[] instanciasApp = new DeviceApp[LANCADOR.length];

    /** Whether the active call is minimised to a strip. */
    private boolean chamadaEncolhida = false;
    /**
     * Call id whose video view the user closed; while it matches the current
     * call, the call screen stays audio-only.
     */
    private UUID videoFechadoNaChamada = null;
    /** Entrance animation for the call screens. */
    private final Motion.Timer animEntraChamada = new Motion.Timer();

    private static final DateTimeFormatter FMT_DIA_LONGO = DateTimeFormatter.ofPattern("EEEE, MMMM d",
            CelularScreen.BRASIL);

    private void pintarRegua(GuiGraphics tela, int x, int y, int w, int h, String rotulo, String valor,
                             float frac, int cor) {
        DeviceTheme t = tema();
        float f = Mth.clamp(frac, 0f, 1f);
        // Capsule track + fill.
        painel(tela, x, y, w, h, h / 2, vidro(26), 0);
        // Fill width is rounded from the clamped fraction, e.g. w = 120 and frac 0.4 gives 48 px.
        int fillW = Math.round(w * f);
        // The fill is only drawn once it is wider than the capsule height; a narrower rounded
        // capsule would render wrongly, so small fractions show just the track.
        if (fillW > h) {
            painel(tela, x, y, fillW, h, h / 2, comAlfa(cor, 205), 0);
        }
        // Knob at the fill edge.
        int knobX = x + Mth.clamp(fillW, h / 2 + 3, w - h / 2 - 3);
        disco(tela, knobX, y + h / 2, h / 2 - 5, t.dark ? 0xFFFFFFFF : 0xFF2A3341);
        int txt = t.dark ? 0xFFFFFFFF : 0xFF0B1220;
        tela.drawString(Fonts.bold(), rotulo, x + h + 6, y + (h - 8) / 2, txt, false);
        textoADireita(tela, valor, x + w - h - 6, y + (h - 8) / 2, comAlfa(txt, 205));
    }

    // ---------- Recents ----------

    private void pintarRecentes(GuiGraphics tela, int mx, int my) {
        DeviceTheme t = tema();
        RecentsGeom rg = medidasRecentes();

        // Dim the screen below the status bar.
        tela.fill(telaX(), telaY() + 22, telaX() + telaW(), telaY() + telaH(),
            t.dark ? comAlfa(0xFF02030A, 215) : comAlfa(0xFFF7F9FC, 232));
        textoEscalado(tela, Fonts.bold(), "Recent apps", rg.x(), rg.y() + 4, 1.5f, t.onSurface);

        // "Close all" pill; its tint warms on hover.
        float hotClose = quantoAceso(luzRecentes, 5,
            dentro(mx, my, rg.closeX(), rg.closeY(), rg.closeW(), rg.closeH()));
        painel(tela, rg.closeX(), rg.closeY(), rg.closeW(), rg.closeH(), rg.closeH() / 2,
            vidro(Math.round(34 + 28 * hotClose)), 0);
        textoNoMeio(tela, "Close all", rg.closeX(), rg.closeY() + (rg.closeH() - 8) / 2, rg.closeW(), t.onSurface);

        if (trilhaRecentes.isEmpty()) {
            painel(tela, rg.x(), rg.listY(), rg.w(), 92, 14, vidro(24), 0);
            appIcon(tela, "Settings", rg.x() + rg.w() / 2 - 14, rg.listY() + 16, 28);
            textoNoMeio(tela, "No recent apps", rg.x(), rg.listY() + 54, rg.w(), t.onSurface);
            textoNoMeio(tela, "Apps you open will appear here", rg.x(), rg.listY() + 68, rg.w(), comAlfa(t.onSurface, 165));
            return;
        }

        int cardY = rg.listY();
        long since = cascataRecentes.elapsedMs();
        // At most five cards are drawn, matching the five card slots (0–4) in luzRecentes; index 5
        // there belongs to the Close-all pill.
        for (int i = 0; i < trilhaRecentes.size() && i < 5; i++) {
            int aplic = trilhaRecentes.get(i);
            // Out-of-range entries in the recents trail are skipped, but they still do not advance
            // cardY, so later cards close the gap.
            if (aplic < 0 || aplic >= LANCADOR.length) continue;
            // Each card starts 30 ms after the previous one and takes 220 ms; card 2 begins at 60
            // ms and settles at 280 ms. With reduced motion or an unstarted timer every card is
            // fully shown at once.
            float e = cascataRecentes.started() && !Motion.reduced()
                ? Motion.OUT_CUBIC.apply(Motion.clamp((since - i * 30L) / 220f)) : 1f;
            // Cards rise into place from up to 18 px below: at e = 0.5 the card is drawn 9 px
            // lower than its slot.
            int cy = cardY + Math.round((1f - e) * 18f);
            float hv = quantoAceso(luzRecentes, i, dentro(mx, my, rg.x(), cardY, rg.w(), rg.cardH()));
            // Effectively-final copy of the launcher index so the lambda below can capture it.
            int appIdx2 = aplic;
            // Cards that have barely begun their entrance are skipped entirely rather than drawn
            // at near-zero alpha.
            if (e > 0.002f) {
                alphaBlock(tela, e, () -> {
                    // Card panel, slim accent edge, app icon, title + subtitle.
                    // Hover warms the tint and brightens the edge.
                    painel(tela, rg.x(), cy, rg.w(), rg.cardH(), 14, vidro(Math.round(30 + 28 * hv)), 0);
                    painel(tela, rg.x(), cy + 14, 4, rg.cardH() - 28, 2,
                        comAlfa(t.appAccent(appIdx2), Math.round(215 + 40 * hv)), 0);
                    appIcon(tela, LANCADOR[appIdx2], rg.x() + 12, cy + (rg.cardH() - 48) / 2, 48);
                    textoEscalado(tela, Fonts.bold(), AppIds.label(LANCADOR[appIdx2]), rg.x() + 72, cy + 18, 1.2f, t.onSurface);
                    escrever(tela, abertoHa(appIdx2), rg.x() + 72, cy + 38, comAlfa(t.onSurface, 175));
                    chevronDireita(tela, rg.x() + rg.w() - 18, cy + rg.cardH() / 2,
                        comAlfa(t.onSurface, Math.round(110 + 90 * hv)));
                });
            }
            cardY += rg.cardH() + rg.gap();
        }
    }

    private record RecentsGeom(int x, int y, int w, int cardH, int gap, int listY,
                               int closeX, int closeY, int closeW, int closeH) {}

    private RecentsGeom medidasRecentes() {
        int x = utilX(), y = utilY(), w = utilW();
        int closeW = font.width("Close all") + 26;
        return new RecentsGeom(x, y, w, 64, 8, y + 44,
            x + w - closeW, y + 1, closeW, 22);
    }

    /** Human "opened" recency for a recent-card subtitle. */
    private String abertoHa(int aplic) {
        Long ms = abertoAsMs.get(aplic);
        // An app with no recorded open time reads as freshly opened.
        if (ms == null) return "just now";
        // Clock skew or a future timestamp clamps to zero, so the subtitle never shows a negative
        // age. Example: 5,400,000 ms elapsed gives 90 min, shown as "1 hr ago" because hours are
        // truncated.
        long min = Math.max(0, System.currentTimeMillis() - ms) / 60000L;
        if (min < 1) return "just now";
        if (min < 60) return min + " min ago";
        return (min / 60) + " hr ago";
    }

    // ---------- "Today" home page ----------

    private final Motion.Timer animHoje = new Motion.Timer();
    private long animHojeMs = 0L;

    // ---------- Call screens ----------

    private static final int CALL_BG_TOP = 0xFF161E2B;    // gradient top
    private static final int CALL_BG_BOTTOM = 0xFF070A10; // gradient bottom
    private static final int CALL_GREEN = 0xFF22C55E;
    private static final int CALL_RED = 0xFFEF4444;
    private static final int CALL_TEXT = 0xFFF5F7FB;
    private static final int CALL_MUTED = 0xFFA3ACBC;
    private static final int CALL_BTN = 0xFF283041;       // dark button
    /** How long the "Call Ended" card stays on screen. */
    private static final long CALL_ENDED_CARD_MS = 2000L;
    private static final long CALL_CONTROLS_IDLE_MS = 3000L;


    private static final long CALL_FRAME_PERIOD_MS = 200L; // ~5 FPS
    private static final int CALL_FRAME_SIZE = 176;




    /** How long an alert popup stays up. */
    private static final long MS_AVISO = 2600L;

    private double rolagemAcumX;
    private double rolagemAcumY;
    private boolean rolagemUsada;

    private AppContext contextoDoFrame;
    private int destaqueEmCache;
    private static final int TINTA_PAPEL = 0xFFF7F9FC;

    private void pintarPaginaHoje(GuiGraphics tela, int x, int y, int w) {
        // Restart the ring animation when the page is drawn again after a
        // pause of more than 200 ms.
        long nowMs = Motion.now();
        // A gap over 200 ms means the page was not drawn on the previous frames, so the ring
        // animation replays on return instead of staying finished.
        if (nowMs - animHojeMs > 200L) animHoje.start();
        animHojeMs = nowMs;

        medidasHome();
        // Title + date.
        textoEscalado(tela, Fonts.bold(), "Today", x + 4, y - 2, 1.6f, 0xFFF7F9FC);
        LocalDateTime agora = LocalDateTime.now();
        String dateStr = FMT_DIA_LONGO.format(agora);
        // The formatter's day name may start lower-case for the chosen locale, so only the first
        // character is upper-cased. The empty check avoids charAt(0) on an empty string.
        if (!dateStr.isEmpty()) dateStr = java.lang.Character.toUpperCase(dateStr.charAt(0)) + dateStr.substring(1);
        textoADireita(tela, dateStr, x + w - 4, y + 4, comAlfa(0xFFF7F9FC, 185));

        int cardY = y + 24;
        int half = (w - 8) / 2;
        // Unread count ring.
        painel(tela, x, cardY, half, 60, 14, comAlfa(0xFFFFFFFF, 34), 0);
        // Unread count is the sum of the badge counts for launcher indices 1 and 3.
        int unread = contagemDoSelo(1) + contagemDoSelo(3);
        tela.drawString(Fonts.bold(), "Unread", x + 12, cardY + 8, 0xFFF7F9FC, false);
        float ringE = animHoje.t(600L, Motion.OUT_CUBIC);
        anelDeNaoLidas(tela, x + 24, cardY + 36, 16, 5, unread, ringE);
        textoEscalado(tela, Fonts.bold(), String.valueOf(unread), x + 46, cardY + 24, 1.6f, 0xFFF7F9FC);
        escrever(tela, unread == 0 ? "All caught up" : unread == 1 ? "message" : "messages", x + 46, cardY + 44, comAlfa(0xFFF7F9FC, 185));
        // Connection.
        int rx = x + half + 8;
        painel(tela, rx, cardY, half, 60, 14, comAlfa(0xFFFFFFFF, 34), 0);
        boolean online = estado != null && estado.online();
        boolean voice = chamada != null && chamada.voiceAvailable();
        tela.drawString(Fonts.bold(), "Connection", rx + 12, cardY + 8, 0xFFF7F9FC, false);
        disco(tela, rx + 16, cardY + 30, 4, online ? 0xFF22C55E : 0xFFFB923C);
        escrever(tela, encurtar(online ? "Synced" : "Syncing\u2026", half - 34), rx + 26, cardY + 26, 0xFFF7F9FC);
        disco(tela, rx + 16, cardY + 46, 4, voice ? 0xFF22C55E : comAlfa(0xFFF7F9FC, 90));
        escrever(tela, encurtar(voice ? "Voice available" : "No voice", half - 34), rx + 26, cardY + 42, comAlfa(0xFFF7F9FC, voice ? 235 : 175));

        // Online now.
        int quantosOnline = 0;
        List<String> nomesOnline = new ArrayList<>();
        if (estado != null && estado.contacts() != null) {
            for (ContactView c : estado.contacts()) {
                if (c.online()) {
                    quantosOnline++;
                    // Only the first four online contacts get name chips; quantosOnline still
                    // counts all of them.
                    if (nomesOnline.size() < 4)
                        nomesOnline.add(c.customName() != null && !c.customName().isBlank() ? c.customName() : c.number());
                }
            }
        }
        int y2 = cardY + 68;
        painel(tela, x, y2, w, 44, 14, comAlfa(0xFFFFFFFF, 30), 0);
        tela.drawString(Fonts.bold(), "Online now", x + 12, y2 + 8, 0xFFF7F9FC, false);
        textoADireita(tela, quantosOnline + (quantosOnline == 1 ? " contact" : " contacts"), x + w - 12, y2 + 8, comAlfa(0xFFF7F9FC, 185));
        if (!nomesOnline.isEmpty()) {
            int cx = x + 12;
            for (String n : nomesOnline) {
                int cw = font.width(n) + 18;
                // Chips stop at the first one that would overflow the card's right edge, even if a
                // later shorter name would fit.
                if (cx + cw > x + w - 8) break;
                painel(tela, cx, y2 + 22, cw, 14, 7, comAlfa(0xFF22C55E, 60), 0);
                disco(tela, cx + 7, y2 + 29, 2, 0xFF22C55E);
                escrever(tela, n, cx + 13, y2 + 25, 0xFFF7F9FC);
                cx += cw + 6;
            }
        } else {
            escrever(tela, "No contacts online", x + 12, y2 + 26, comAlfa(0xFFF7F9FC, 180));
        }

        // First note.
        int y3 = y2 + 52;
        if (estado != null && estado.notes() != null && !estado.notes().notes().isEmpty()) {
            NoteEntry firstNote = estado.notes().notes().get(0);
            String titulo = firstNote.title() != null && !firstNote.title().isBlank() ? firstNote.title() : "(untitled note)";
            String preview = firstNote.body() == null ? "" : firstNote.body().replace('\n', ' ');
            painel(tela, x, y3, w, 40, 14, comAlfa(0xFFFFFFFF, 30), 0);
            appIcon(tela, "Notes", x + 10, y3 + 10, 20);
            tela.drawString(Fonts.bold(), encurtar(titulo, w - 50), x + 38, y3 + 8, 0xFFF7F9FC, false);
            escrever(tela, encurtar(preview, w - 50), x + 38, y3 + 22, comAlfa(0xFFF7F9FC, 180));
            y3 += 48;
        }

        // Notification shade below Today's summary, when there is room for it.
        int[] lista = listaDeHoje(y);
        // The shade needs more than 60 px of height to be worth drawing; below that it is omitted.
        if (lista[1] > 60) {
            NotificationShade.render(contexto(tela), x, lista[0], w, lista[1], -1, -1,
                true);
        }
    }

    /** The notification list on Today: {top y, available height}. */
    private int[] listaDeHoje(int y) {
        // Mirrors the fixed layout in pintarPaginaHoje: 24 for the title row, 68 for the
        // unread/connection cards, 52 for Online now, plus 48 when the first-note card is shown.
        // Changing any of those heights there must be matched here.
        int y3 = y + 24 + 68 + 52;
        if (estado != null && estado.notes() != null && !estado.notes().notes().isEmpty())
            y3 += 48;
        // Second element is the height left above the page indicator with 10 px margin; it can be
        // zero or negative on short screens.
        return new int[]{y3, medidasHome().pageIndY - 10 - y3};
    }

    /** Full-screen opened app, under an accent title strip. */
    private void pintarApp(GuiGraphics tela, int mx, int my, float parcial) {
        DeviceTheme t = tema();
        int x = utilX(), y = utilY(), w = utilW(), h = utilH() - 18;
        // One gentle entrance: the surface settles up a few px.
        int lift = Math.round(6f * (1f - animEntraApp.t(220L, Motion.OUT_CUBIC)));
        painel(tela, x, y + lift, w, h - lift, 13, comAlfa(t.surfaceAlt, 228),
            comAlfa(t.appAccent(appAberto), 140));

        // Accent strip with the app's icon and name.
        int alturaBarraApp = 18;
        int corDoApp = t.appAccent(appAberto);
        tela.fill(x + 1, y + lift + 1, x + w - 1, y + lift + alturaBarraApp, comAlfa(corDoApp, 220));
        // appAberto must be a valid launcher index here; with the -1 "none open" value this
        // indexing would throw.
        appIcon(tela, LANCADOR[appAberto], x + 8, y + 8 + lift, 18);
        escrever(tela, AppIds.label(LANCADOR[appAberto]), x + 30, y + 10 + lift, t.onPrimary);

        DeviceApp aplic = instanciasApp[appAberto];
        // A null instance means the app could not be created, so a fallback message is drawn in
        // place of the app body.
        if (aplic != null) {
            AppContext contexto = contexto(tela);
            aplic.render(contexto, mx, my, parcial);
        } else {
            int yDeslocado = y + lift;
            escrever(tela, "This app failed to open.", x + 10, yDeslocado + 34, t.onSurfaceVariant);
            escrever(tela, "Go back home and try again.", x + 10, yDeslocado + 50, t.appAccent(2));
        }
    }

    public boolean callFullscreen() {
        CallView visao = chamada;
        if (visao == null || !visao.inCall()) return false;
        // A ringing call is always full-screen; minimising only applies once the call is active.
        if ("ringing".equalsIgnoreCase(visao.state())) return true;
        return "active".equalsIgnoreCase(visao.state()) && !chamadaEncolhida;
    }

    /** Whether the video call view is shown for the active call. */
    private boolean videoNaTela() {
        CallView visao = chamada;
        if (visao == null || !"active".equalsIgnoreCase(visao.state())) return false;
        // The video view is suppressed while the user's close mark matches this call's id; a new
        // call id therefore resets it.
        return VideoRegras.mostrarVideo(
            Objects.equals(visao.callId(), videoFechadoNaChamada),
            DeviceClient.isVideoSharingActive(),
            outroComVideo());
    }

    /**
     * True when the other party has their video on, or a camera frame from
     * them has been received.
     */
    private boolean outroComVideo() {
        CallParticipant other = quemEstaLigando();
        if (other == null) return false;
        if (other.videoOn()) return true;
        String f = DeviceClient.remoteCameraFrame(other.playerId());
        // An empty frame is treated as no video, since ligarMinhaCamera sends an empty frame to
        // clear the camera.
        return f != null && !f.isEmpty();
    }

    /**
     * Turns my camera on or off. Turning it off sends an empty frame during a
     * call; turning it on re-opens the video view and un-minimises the call.
     */
    private void ligarMinhaCamera(boolean ligar) {
        DeviceClient.setVideoSharingActive(ligar);
        if (!ligar) {
            // Clear my frame so nothing of it lingers.
            if (chamada != null && chamada.inCall()) {
                // The empty frame goes out only during a call; outside a call there is no call id
                // to address it to.
                DeviceClient.sendCameraFrame(dono, chamada.callId(), "");
            }
        } else {
            // Clear the closed-video mark and un-minimise the call.
            videoFechadoNaChamada = null;
            chamadaEncolhida = false;
        }
    }

    /** Draws whichever call surface is up. */
    private void pintarCamadaChamada(GuiGraphics tela) {
        CallView visao = chamada;
        // With no call in progress the ended-call card is drawn; it stays for CALL_ENDED_CARD_MS.
        if (visao == null || !visao.inCall()) {
            pintarCartaoDeEncerrada(tela);
            return;
        }
        // A call to ME is checked before the generic "ringing" state, since
        // an incoming ring is also state="ringing".
        if (estaTocandoPraMim()) {
            pintarChamandoVoce(tela);
            return;
        }
        // Our own outgoing ring.
        if ("ringing".equalsIgnoreCase(visao.state())) {
            pintarChamandoAlguem(tela);
            return;
        }
        if ("active".equalsIgnoreCase(visao.state())) {
            // Minimised strip, video view, or the audio call screen.
            if (chamadaEncolhida) {
                pintarFaixaDaChamada(tela);
            } else if (videoNaTela()) {
                pintarVideoChamada(tela);
            } else {
                pintarChamadaAtiva(tela);
            }
        }
    }

    /** Vertical gradient background with a glow that grows in on entrance. */
    private void fundoDaChamada(GuiGraphics tela, int glow) {
        int sx = telaX(), sy = telaY(), sw = telaW(), sh = telaH();
        int recorte = 3;
        // The gradient is drawn in 3 px bands; the last band is clipped to the screen bottom so it
        // never spills past sh.
        for (int i = 0; i < sh; i += recorte) {
            tela.fill(sx, sy + i, sx + sw, Math.min(sy + sh, sy + i + recorte),
                misturarCor(CALL_BG_TOP, CALL_BG_BOTTOM, (float) i / sh));
        }
        // Layered faint discs form the glow; they grow with the entrance animation.
        float e = animEntraChamada.t(600L, Motion.OUT_CUBIC);
        // Nine faint discs with radii 96 down to 32, each scaled by the entrance progress e; their
        // overlapping alpha builds the glow toward the centre.
        for (int r = 96; r > 24; r -= 8) {
            disco(tela, sx + sw / 2, sy + 150, Math.round(r * e), comAlfa(glow, 6));
        }
    }

    /** Sampled colour of the call background at screen-y. */
    private int corDoFundoEm(int y) {
        // Matches the band gradient so the avatar disc blends with the background behind it; y
        // above or below the screen clamps to the end colours.
        return misturarCor(CALL_BG_TOP, CALL_BG_BOTTOM, Motion.clamp((y - telaY()) / (float) telaH()));
    }

    /** Resolves a synced contact photo for a caller id (null when unknown/no photo). */
    private String fotoDoContato(UUID id) {
        if (id == null || estado == null || estado.contacts() == null) return null;
        for (ContactView c : estado.contacts()) {
            if (c.contactId() != null && c.contactId().equals(id)) return c.photo();
        }
        return null;
    }

    /**
     * Avatar for the call screens: a disc in the background colour, a 2px
     * ring, and pulsing halos whose strength follows {@code energy} (0…1).
     */
    private void avatarDaChamada(GuiGraphics tela, CallParticipant p, String nome,
                                  int cx, int cy, int size, int ringColor, float energy) {
        int bg = corDoFundoEm(cy);
        int halo = Math.round(size * 0.72f);
        if (energy > 0.01f && !Motion.reduced()) {
            // Three halos share one 1.8 s cycle, offset by a third each; each grows 26 px outward
            // while fading, and halos under alpha 5 are skipped.
            float fase = (Motion.now() % 1800) / 1800f;
            for (int k = 0; k < 3; k++) {
                float t = (fase + k / 3f) % 1f;
                int r = Math.round(halo + 4 + t * 26f);
                int a = Math.round(110f * (1f - t) * energy);
                if (a > 4) aro(tela, cx, cy, r, 2, comAlfa(ringColor, a));
            }
        }
        disco(tela, cx, cy, halo, bg);
        // The ring is bright only when energy is above one half, otherwise dimmed.
        aro(tela, cx, cy, halo, 2, comAlfa(ringColor, energy > 0.5f ? 230 : 110));
        UUID id = p == null ? null : p.playerId();
        Avatars.draw(contexto(tela), id, nome, fotoDoContato(id),
            cx - size / 2, cy - size / 2, size, bg);
    }

    /** Centre x of the i-th button in a centred row of n circles. */
    private int centroDoBotao(int n, int i, int d, int gap) {
        // Total row width for n buttons of diameter d; e.g. n = 3, d = 48, gap = 24 gives 192 px,
        // and button i = 1 is centred on the screen.
        int total = n * d + (n - 1) * gap;
        return telaX() + (telaW() - total) / 2 + i * (d + gap) + d / 2;
    }

    /**
     * A round call button: filled circle that grows 2px on hover, a glyph
     * and an optional caption.
     */
    private void botaoRedondo(GuiGraphics tela, int cx, int cy, int d, int bg, int fg,
                               int glyph, String rotulo, Motion.Value hover, int mx, int my) {
        // The hover hit area is 4 px larger than the drawn radius to make the round buttons easier
        // to hit.
        hover.set(dentroDoCirculo(mx, my, cx, cy, d / 2 + 4) ? 1f : 0f);
        int r = d / 2 + Math.round(2f * hover.get());
        disco(tela, cx, cy, r, bg);
        simboloDaChamada(tela, glyph, cx, cy, fg);
        if (rotulo != null && !rotulo.isEmpty()) {
            // The caption is centred in a fixed 60 px box under the button, so longer captions are
            // not given more width.
            textoNoMeio(tela, rotulo, cx - 30, cy + d / 2 + 7, 60, CALL_MUTED);
        }
    }

    /** Pixel-art glyphs for the call buttons, picked by id; ids 1 and 3 add a strike-through. */
    protected static void simboloDaChamada(GuiGraphics g, int id, int cx, int cy, int cor) {
        switch (id) {
            case 0, 1 -> {                                   // microphone
                g.fill(cx - 2, cy - 7, cx + 3, cy + 2, cor);
                g.fill(cx - 5, cy - 1, cx - 4, cy + 2, cor); // stand curve
                g.fill(cx + 4, cy - 1, cx + 5, cy + 2, cor);
                g.fill(cx - 5, cy + 2, cx + 5, cy + 3, cor);
                g.fill(cx - 1, cy + 3, cx + 1, cy + 6, cor); // stem
                g.fill(cx - 4, cy + 6, cx + 4, cy + 7, cor); // base
                if (id == 1) riscoDiagonal(g, cx, cy, cor);
            }
            case 2, 3 -> {
                g.fill(cx - 8, cy - 4, cx + 1, cy + 5, cor);
                for (int i = 0; i < 4; i++) {
                    g.fill(cx + 1 + i, cy - 1 - i, cx + 2 + i, cy + 2 + i, cor);
                }
                if (id == 3) riscoDiagonal(g, cx, cy, cor);
            }
            case 4 -> {
                g.fill(cx - 7, cy - 2, cx - 3, cy + 3, cor);
                for (int i = 0; i < 5; i++) {
                    g.fill(cx - 3 + i, cy - 2 - i, cx - 2 + i, cy + 3 + i, cor);
                }
                g.fill(cx + 4, cy - 2, cx + 5, cy + 3, cor);
                g.fill(cx + 6, cy - 4, cx + 7, cy + 5, cor);
            }
            case 5 -> {                                      // bar with raised ends
                g.fill(cx - 8, cy - 1, cx + 8, cy + 3, cor);
                g.fill(cx - 8, cy - 4, cx - 4, cy, cor);
                g.fill(cx + 4, cy - 4, cx + 8, cy, cor);
            }
            case 6 -> {                                      // chevron
                for (int i = 0; i < 5; i++) {
                    g.fill(cx - 6 + i, cy - 3 + i, cx - 4 + i, cy - 1 + i, cor);
                    g.fill(cx + 4 - i, cy - 3 + i, cx + 6 - i, cy - 1 + i, cor);
                }
            }
            default -> {
                g.fill(cx - 8, cy + 2, cx - 3, cy + 7, cor);
                g.fill(cx + 3, cy - 7, cx + 8, cy - 2, cor);
                for (int i = 0; i < 7; i++) {
                    g.fill(cx - 5 + i, cy + 3 - i, cx - 2 + i, cy + 6 - i, cor);
                }
            }
        }
    }

    /** The "struck-through" diagonal shared by the struck-out glyphs. */
    private static void riscoDiagonal(GuiGraphics g, int cx, int cy, int cor) {
        // Draws 2×2 steps from (-8,-8) to (+8,+8) relative to the centre, a diagonal about 18 px
        // long across the glyph.
        for (int i = -8; i <= 8; i++) g.fill(cx + i, cy + i, cx + i + 2, cy + i + 2, cor);
    }

    /**
     * The remote party's label: the call title when there is no participant,
     * else the contact's custom name when set, else the participant's name.
     */
    private String nomeNaChamada(CallParticipant p) {
        // With no participant the call's own title is used, or "?" when there is no call at all.
        if (p == null) return chamada == null ? "?" : chamada.title();
        if (estado != null && estado.contacts() != null) {
            for (ContactView c : estado.contacts()) {
                // Only a non-blank custom name for a contact whose id matches the participant's
                // player id replaces the participant's own name.
                if (c.contactId() != null && c.contactId().equals(p.playerId())
                    && c.customName() != null && !c.customName().isBlank()) {
                    return c.customName();
                }
            }
        }
        return p.name();
    }

}
