/*
 * Paints the phone screen's slider rows, the recent-apps overlay, the Today summary page, the
 * frame of an open app, and the call overlay with its avatars, round buttons and line-drawn
 * glyphs. The painters read shared fields every frame: the latest device state (estado), the
 * current call (chamada), the order of recent app indexes, per-app open times and several
 * animation timers. The call painters branch on the state strings "ringing" and "active" and on
 * the shrunk and video flags. callFullscreen and videoNaTela repeat those checks, so callers can
 * decide layout to match what pintarCamadaChamada draws.
 */
package fab.celular.gui;
import fab.celular.client.DeviceClient;
import fab.celular.client.VideoRegras;
import fab.celular.data.ContactView;
import fab.celular.data.DeviceView;
import fab.celular.data.calls.CallParticipant;
import fab.celular.data.calls.CallView;
import fab.celular.data.notes.NoteEntry;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;

public class CelularScreen extends class_437 implements ScreenCallbacks {
    /**
     * Launcher app ids; every app number in this class (appAberto, trilhaRecentes, abertoAsMs
     * keys, instanciasApp slots) is an index into this array.
     */
    private static final String[] LANCADOR = AppIds.LAUNCHER;

    private final UUID dono;

    private DeviceView estado;
    private CallView chamada;

    /**
     * App indexes in display order, with index 0 painted at the top; entries outside the LANCADOR
     * range are skipped when painting.
     */
    private final List<Integer> trilhaRecentes = new ArrayList<>();

    /**
     * -1 means no app is open; pintarApp indexes LANCADOR and instanciasApp with this value, so it
     * must only run while it is a valid index.
     */
    private int appAberto = -1;

    private final Motion.Timer cascataRecentes = new Motion.Timer();

    private final Motion.Timer animEntraApp = new Motion.Timer();

    /**
     * Hover values: slots 0 to 4 belong to the five recent-app cards and slot 5 to the Close all
     * button.
     */
    private final Motion.Value[] luzRecentes = valores(6, 100L);

    /**
     * Open time per app index in epoch milliseconds, read by abertoHa; an app with no entry is
     * shown as opened "just now".
     */
    private final Map<Integer, Long> abertoAsMs = new HashMap<>();

    /**
     * One slot per launcher entry; a null slot makes pintarApp show the failure message instead of
     * the app's content.
     */
    private final DeviceApp[] instanciasApp = new DeviceApp[LANCADOR.length];

    /**
     * When true, an active call is painted as a strip instead of full screen; turning the own
     * camera on resets it to false.
     */
    private boolean chamadaEncolhida = false;

    /**
     * Id of the call whose video view was dismissed; because it is compared with the current call
     * id, a dismissal does not carry over to a call with another id.
     */
    private UUID videoFechadoNaChamada = null;

    private final Motion.Timer animEntraChamada = new Motion.Timer();

    /**
     * Long day format using the BRASIL locale constant; the result can start in lowercase, which
     * is why pintarPaginaHoje capitalises its first character.
     */
    private static final DateTimeFormatter FMT_DIA_LONGO =
        DateTimeFormatter.ofPattern("EEEE, MMMM d", BRASIL);

    /**
     * Paints a pill-shaped slider with a label on the left and a value on the right; both texts
     * are vertically centred with (h - 8) / 2, for 8-pixel-tall text.
     */
    private void pintarRegua(class_332 tela, int x, int y, int w, int h, String rotulo, String valor,
                             float frac, int cor) {
        DeviceTheme t = tema();
        float f = class_3532.method_15363(frac, 0f, 1f);
        painel(tela, x, y, w, h, h / 2, vidro(26), 0);
        int fillW = Math.round(w * f);
        // The fill is skipped until it is wider than the track height, so a rounded fill of radius
        // h/2 is never narrower than its own caps.
        if (fillW > h) {
            painel(tela, x, y, fillW, h, h / 2, comAlfa(cor, 205), 0);
        }
        // The knob is kept inside the track. With h = 24 and w = 200, its offset stays between 15
        // and 185 even at frac 0 or 1.
        int knobX = x + class_3532.method_15340(fillW, h / 2 + 3, w - h / 2 - 3);
        disco(tela, knobX, y + h / 2, h / 2 - 5, t.dark ? -1 : -14011583);
        int txt = t.dark ? -1 : -16051680;
        tela.method_51433(Fonts.bold(), rotulo, x + h + 6, y + (h - 8) / 2, txt, false);
        textoADireita(tela, valor, x + w - h - 6, y + (h - 8) / 2, comAlfa(txt, 205));
    }

    /**
     * Covers the screen below the 22-pixel top strip, then paints the title, the Close all button,
     * and either the empty state or up to five app cards.
     */
    private void pintarRecentes(class_332 tela, int mx, int my) {
        DeviceTheme t = tema();
        RecentsGeom rg = medidasRecentes();
        tela.method_25294(telaX(), telaY() + 22, telaX() + telaW(), telaY() + telaH(),
            t.dark ? comAlfa(-16645366, 215) : comAlfa(-525828, 232));
        textoEscalado(tela, Fonts.bold(), "Recent apps", rg.x(), rg.y() + 4, 1.5f, t.onSurface);

        // The Close all button uses hover slot 5, so it never shares a slot with the cards.
        float hotClose = quantoAceso(luzRecentes, 5,
            dentro(mx, my, rg.closeX(), rg.closeY(), rg.closeW(), rg.closeH()));
        painel(tela, rg.closeX(), rg.closeY(), rg.closeW(), rg.closeH(), rg.closeH() / 2,
            vidro(Math.round(34 + 28 * hotClose)), 0);
        textoNoMeio(tela, "Close all", rg.closeX(), rg.closeY() + (rg.closeH() - 8) / 2,
            rg.closeW(), t.onSurface);

        // The empty state returns early, so no cards are painted below it.
        if (trilhaRecentes.isEmpty()) {
            painel(tela, rg.x(), rg.listY(), rg.w(), 92, 14, vidro(24), 0);
            appIcon(tela, "Settings", rg.x() + rg.w() / 2 - 14, rg.listY() + 16, 28);
            textoNoMeio(tela, "No recent apps", rg.x(), rg.listY() + 54, rg.w(), t.onSurface);
            textoNoMeio(tela, "Apps you open will appear here", rg.x(), rg.listY() + 68, rg.w(),
                comAlfa(t.onSurface, 165));
            return;
        }
        int cardY = rg.listY();
        long since = cascataRecentes.elapsedMs();
        // At most five cards, one per hover slot 0 to 4. Invalid indexes hit continue before cardY
        // advances, so they leave no gap but still use up one of the five turns.
        for (int i = 0; i < trilhaRecentes.size() && i < 5; i++) {
            int aplic = trilhaRecentes.get(i);
            if (aplic < 0 || aplic >= LANCADOR.length) {
                continue;
            }
            // Staggered entry: card i starts 30 ms after card i-1 and takes 220 ms. At since =
            // 100, card 2 is at (100 - 60) / 220 ≈ 0.18 before easing. Cards appear fully at once
            // when the timer has not started or motion is reduced.
            float e = cascataRecentes.started() && !Motion.reduced()
                ? Motion.OUT_CUBIC.apply(Motion.clamp((since - i * 30L) / 220f))
                : 1f;
            // The card slides up from 18 pixels below its resting place as e goes from 0 to 1.
            int cy = cardY + Math.round((1f - e) * 18);
            // Hover is tested against the resting cardY rather than the animated cy, so the hit
            // area does not move while the card slides.
            float hv = quantoAceso(luzRecentes, i,
                dentro(mx, my, rg.x(), cardY, rg.w(), rg.cardH()));
            int appIdx2 = aplic;
            // Cards that are still almost fully transparent are not drawn at all.
            if (e > 0.002f) {
                alphaBlock(tela, e, () -> {
                    painel(tela, rg.x(), cy, rg.w(), rg.cardH(), 14, vidro(Math.round(30 + 28 * hv)), 0);
                    painel(tela, rg.x(), cy + 14, 4, rg.cardH() - 28, 2,
                        comAlfa(t.appAccent(appIdx2), Math.round(215 + 40 * hv)), 0);
                    appIcon(tela, LANCADOR[appIdx2], rg.x() + 12, cy + (rg.cardH() - 48) / 2, 48);
                    textoEscalado(tela, Fonts.bold(), AppIds.label(LANCADOR[appIdx2]),
                        rg.x() + 72, cy + 18, 1.2f, t.onSurface);
                    escrever(tela, abertoHa(appIdx2), rg.x() + 72, cy + 38, comAlfa(t.onSurface, 175));
                    chevronDireita(tela, rg.x() + rg.w() - 18, cy + rg.cardH() / 2,
                        comAlfa(t.onSurface, Math.round(110 + 90 * hv)));
                });
            }
            // The next card starts 72 pixels lower: the card height of 64 plus the gap of 8.
            cardY += rg.cardH() + rg.gap();
        }
    }

    /**
     * Layout of the recent-apps overlay, computed once per paint by medidasRecentes.
     */
    private record RecentsGeom(int x, int y, int w, int cardH, int gap, int listY,
                               int closeX, int closeY, int closeW, int closeH) {}

    /**
     * Cards are 64 tall with an 8-pixel gap, and the list starts 44 pixels below the top. The
     * Close all button is 22 tall, right-aligned, and as wide as its text plus 26; 40 pixels of
     * text give a 66-pixel button.
     */
    private RecentsGeom medidasRecentes() {
        int x = utilX();
        int y = utilY();
        int w = utilW();
        int closeW = field_22793.method_1727("Close all") + 26;
        return new RecentsGeom(x, y, w, 64, 8, y + 44,
            x + w - closeW, y + 1, closeW, 22);
    }

    /**
     * Turns an app's open time into a relative label. A negative elapsed time, from a clock that
     * moved back, is clamped to 0 and reads "just now". Whole minutes under 60 read "N min ago",
     * and longer times are whole hours, so 150 minutes gives "2 hr ago".
     */
    private String abertoHa(int aplic) {
        Long ms = abertoAsMs.get(aplic);
        if (ms == null) {
            return "just now";
        }
        long min = Math.max(0, System.currentTimeMillis() - ms) / 60000L;
        if (min < 1) {
            return "just now";
        }
        if (min < 60) {
            return min + " min ago";
        }
        return (min / 60) + " hr ago";
    }

    /**
     * Restarted by pintarPaginaHoje whenever the page has not been painted for over 200 ms, so the
     * unread ring animates again each time the page comes back.
     */
    private final Motion.Timer animHoje = new Motion.Timer();

    private long animHojeMs = 0;

    /**
     * Colours for the call screens as packed ARGB ints.
     */
    private static final int CALL_BG_TOP = -15327701;
    private static final int CALL_BG_BOTTOM = -16315888;
    private static final int CALL_GREEN = -14498466;
    private static final int CALL_RED = -1096636;
    private static final int CALL_TEXT = -657413;
    private static final int CALL_MUTED = -6050628;
    private static final int CALL_BTN = -14143423;
    private static final long CALL_ENDED_CARD_MS = 2000L;
    private static final long CALL_CONTROLS_IDLE_MS = 3000L;
    private static final long CALL_FRAME_PERIOD_MS = 200L;
    private static final int CALL_FRAME_SIZE = 176;

    private void pintarPaginaHoje(class_332 tela, int x, int y, int w) {
        long nowMs = Motion.now();
        // A gap of more than 200 ms since the last paint means the page was away. animHojeMs is
        // updated on every paint, so the check only fires on return.
        if (nowMs - animHojeMs > 200L) {
            animHoje.start();
        }
        animHojeMs = nowMs;
        medidasHome();

        textoEscalado(tela, Fonts.bold(), "Today", x + 4, y - 2, 1.6f, TINTA_PAPEL);
        LocalDateTime agora = LocalDateTime.now();
        String dateStr = FMT_DIA_LONGO.format(agora);
        // Guards against an empty formatted string before charAt(0).
        if (!dateStr.isEmpty()) {
            dateStr = Character.toUpperCase(dateStr.charAt(0)) + dateStr.substring(1);
        }
        textoADireita(tela, dateStr, x + w - 4, y + 4, comAlfa(TINTA_PAPEL, 185));

        int cardY = y + 24;
        // Two cards side by side with an 8-pixel gap: w = 200 gives half = 96, and the right card
        // starts at x + 104.
        int half = (w - 8) / 2;
        painel(tela, x, cardY, half, 60, 14, comAlfa(-1, 34), 0);
        // The unread total is the sum of contagemDoSelo for 1 and 3.
        int unread = contagemDoSelo(1) + contagemDoSelo(3);
        tela.method_51433(Fonts.bold(), "Unread", x + 12, cardY + 8, TINTA_PAPEL, false);
        // The unread ring fills over 600 ms from the moment animHoje last restarted.
        float ringE = animHoje.t(600L, Motion.OUT_CUBIC);
        anelDeNaoLidas(tela, x + 24, cardY + 36, 16, 5, unread, ringE);
        textoEscalado(tela, Fonts.bold(), String.valueOf(unread), x + 46, cardY + 24, 1.6f,
            TINTA_PAPEL);
        escrever(tela, unread == 0 ? "All caught up" : (unread == 1 ? "message" : "messages"),
            x + 46, cardY + 44, comAlfa(TINTA_PAPEL, 185));

        int rx = x + half + 8;
        painel(tela, rx, cardY, half, 60, 14, comAlfa(-1, 34), 0);
        // Both status dots treat a missing state or call as offline or no voice.
        boolean online = estado != null && estado.online();
        boolean voice = chamada != null && chamada.voiceAvailable();
        tela.method_51433(Fonts.bold(), "Connection", rx + 12, cardY + 8, TINTA_PAPEL, false);
        disco(tela, rx + 16, cardY + 30, 4, online ? -14498466 : -290244);
        escrever(tela, encurtar(online ? "Synced" : "Syncing…", half - 34),
            rx + 26, cardY + 26, TINTA_PAPEL);
        disco(tela, rx + 16, cardY + 46, 4, voice ? -14498466 : comAlfa(TINTA_PAPEL, 90));
        escrever(tela, encurtar(voice ? "Voice available" : "No voice", half - 34),
            rx + 26, cardY + 42, comAlfa(TINTA_PAPEL, voice ? 235 : 175));

        // Counts every online contact, but keeps at most four names, preferring a non-blank custom
        // name over the number.
        int quantosOnline = 0;
        List<String> nomesOnline = new ArrayList<>();
        if (estado != null && estado.contacts() != null) {
            for (ContactView c : estado.contacts()) {
                if (c.online()) {
                    quantosOnline++;
                    if (nomesOnline.size() < 4) {
                        nomesOnline.add(c.customName() != null && !c.customName().isBlank()
                            ? c.customName() : c.number());
                    }
                }
            }
        }
        int y2 = cardY + 68;
        painel(tela, x, y2, w, 44, 14, comAlfa(-1, 30), 0);
        tela.method_51433(Fonts.bold(), "Online now", x + 12, y2 + 8, TINTA_PAPEL, false);
        textoADireita(tela, quantosOnline + (quantosOnline == 1 ? " contact" : " contacts"),
            x + w - 12, y2 + 8, comAlfa(TINTA_PAPEL, 185));
        if (!nomesOnline.isEmpty()) {
            // Chips are laid out left to right. The loop stops at the first chip that would pass 8
            // pixels before the right edge, so later, shorter names are not tried.
            int cx = x + 12;
            for (String n : nomesOnline) {
                int cw = field_22793.method_1727(n) + 18;
                if (cx + cw > x + w - 8) {
                    break;
                }
                painel(tela, cx, y2 + 22, cw, 14, 7, comAlfa(-14498466, 60), 0);
                disco(tela, cx + 7, y2 + 29, 2, -14498466);
                escrever(tela, n, cx + 13, y2 + 25, TINTA_PAPEL);
                cx += cw + 6;
            }
        } else {
            escrever(tela, "No contacts online", x + 12, y2 + 26, comAlfa(TINTA_PAPEL, 180));
        }

        int y3 = y2 + 52;
        // The note card appears only when at least one note exists and shows the first one, with
        // newlines flattened to spaces. The extra 48 pixels it adds are mirrored in listaDeHoje.
        if (estado != null && estado.notes() != null && !estado.notes().notes().isEmpty()) {
            NoteEntry firstNote = (NoteEntry) estado.notes().notes().get(0);
            String titulo = firstNote.title() != null && !firstNote.title().isBlank()
                ? firstNote.title() : "(untitled note)";
            String preview = firstNote.body() == null ? "" : firstNote.body().replace('\n', ' ');
            painel(tela, x, y3, w, 40, 14, comAlfa(-1, 30), 0);
            appIcon(tela, "Notes", x + 10, y3 + 10, 20);
            tela.method_51433(Fonts.bold(), encurtar(titulo, w - 50), x + 38, y3 + 8, TINTA_PAPEL, false);
            escrever(tela, encurtar(preview, w - 50), x + 38, y3 + 22, comAlfa(TINTA_PAPEL, 180));
            y3 += 48;
        }

        int[] lista = listaDeHoje(y);
        // The notification list is drawn only if more than 60 pixels remain above the page
        // indicator.
        if (lista[1] > 60) {
            NotificationShade.render(contexto(tela), x, lista[0], w, lista[1],
                -1, -1, true);
        }
    }

    // Returns the top and the height left for the notification list on the Today page.
    private int[] listaDeHoje(int y) {
        // 24 + 68 + 52 = 144 repeats the card offsets of pintarPaginaHoje. A change to either
        // method's spacing must be made in both, or the list will overlap the cards or leave a
        // gap.
        int y3 = y + 24 + 68 + 52;
        if (estado != null && estado.notes() != null && !estado.notes().notes().isEmpty()) {
            y3 += 48;
        }
        return new int[] { y3, medidasHome().pageIndY - 10 - y3 };
    }

    /**
     * Paints the open app's frame. The frame rises from 6 pixels lower to its place over 220 ms,
     * with an accent-coloured header 18 pixels tall holding the app icon and label. Content then
     * comes from the app instance, or from a fallback message when the slot is null.
     */
    private void pintarApp(class_332 tela, int mx, int my, float parcial) {
        DeviceTheme t = tema();
        int x = utilX();
        int y = utilY();
        int w = utilW();
        int h = utilH() - 18;
        // lift is 6 at the start of the animation and 0 at its end. The panel height shrinks by
        // the same amount, so the bottom edge stays fixed.
        int lift = Math.round(6 * (1f - animEntraApp.t(220L, Motion.OUT_CUBIC)));
        painel(tela, x, y + lift, w, h - lift, 13,
            comAlfa(t.surfaceAlt, 228), comAlfa(t.appAccent(appAberto), 140));
        int alturaBarraApp = 18;
        int corDoApp = t.appAccent(appAberto);
        tela.method_25294(x + 1, y + lift + 1, x + w - 1,
            y + lift + alturaBarraApp, comAlfa(corDoApp, 220));
        appIcon(tela, LANCADOR[appAberto], x + 8, y + 8 + lift, 18);
        escrever(tela, AppIds.label(LANCADOR[appAberto]), x + 30, y + 10 + lift, t.onPrimary);

        DeviceApp aplic = instanciasApp[appAberto];
        if (aplic != null) {
            AppContext contexto = contexto(tela);
            aplic.render(contexto, mx, my, parcial);
        } else {
            int yDeslocado = y + lift;
            escrever(tela, "This app failed to open.",
                x + 10, yDeslocado + 34, t.onSurfaceVariant);
            escrever(tela, "Go back home and try again.",
                x + 10, yDeslocado + 50, t.appAccent(2));
        }
    }

    private static final long MS_AVISO = 2600;

    private double rolagemAcumX, rolagemAcumY;

    private boolean rolagemUsada;

    private AppContext contextoDoFrame;

    private int destaqueEmCache;

    /**
     * Text colour used throughout the Today page.
     */
    private static final int TINTA_PAPEL = 0xFFF7F9FC;

    /**
     * Returns false without a call in progress. It returns true while the call is ringing,
     * whichever side is ringing, and true while it is active unless shrunk; any other state gives
     * false.
     */
    public boolean callFullscreen() {
        CallView visao = chamada;
        if (visao == null || !visao.inCall()) {
            return false;
        }
        if ("ringing".equalsIgnoreCase(visao.state())) {
            return true;
        }
        return "active".equalsIgnoreCase(visao.state()) && !chamadaEncolhida;
    }

    /**
     * Only an active call can show video. The decision is left to VideoRegras.mostrarVideo, which
     * gets whether video was dismissed for this call id, whether the own camera is sharing, and
     * whether the other side has video.
     */
    private boolean videoNaTela() {
        CallView visao = chamada;
        if (visao == null || !"active".equalsIgnoreCase(visao.state())) {
            return false;
        }
        return VideoRegras.mostrarVideo(
            Objects.equals(visao.callId(), videoFechadoNaChamada),
            DeviceClient.isVideoSharingActive(),
            outroComVideo());
    }

    /**
     * The other side counts as having video if its flag is on or a non-empty camera frame is held
     * for its player id.
     */
    private boolean outroComVideo() {
        CallParticipant other = quemEstaLigando();
        if (other == null) {
            return false;
        }
        if (other.videoOn()) {
            return true;
        }
        String f = DeviceClient.remoteCameraFrame(other.playerId());
        return f != null && !f.isEmpty();
    }

    /**
     * Turning the camera off also sends an empty frame on the current call, if there is one.
     * Turning it on clears the dismissal and un-shrinks the call, so videoNaTela can show the
     * video view again.
     */
    private void ligarMinhaCamera(boolean ligar) {
        DeviceClient.setVideoSharingActive(ligar);
        if (!ligar) {
            if (chamada != null && chamada.inCall()) {
                DeviceClient.sendCameraFrame(dono, chamada.callId(), "");
            }
        } else {
            videoFechadoNaChamada = null;
            chamadaEncolhida = false;
        }
    }

    /**
     * Picks one call screen. With no call in progress, the ended-call card is painted. Ringing for
     * this user is checked before ringing in general, so incoming and outgoing calls get different
     * screens. For an active call, the shrunk strip takes priority over video.
     */
    private void pintarCamadaChamada(class_332 tela) {
        CallView visao = chamada;
        if (visao == null || !visao.inCall()) {
            pintarCartaoDeEncerrada(tela);
            return;
        }
        if (estaTocandoPraMim()) {
            pintarChamandoVoce(tela);
        } else if ("ringing".equalsIgnoreCase(visao.state())) {
            pintarChamandoAlguem(tela);
        } else if ("active".equalsIgnoreCase(visao.state())) {
            if (chamadaEncolhida) {
                pintarFaixaDaChamada(tela);
            } else if (videoNaTela()) {
                pintarVideoChamada(tela);
            } else {
                pintarChamadaAtiva(tela);
            }
        }
    }

    /**
     * The vertical gradient is drawn in 3-pixel bands, and the last band is clipped to the screen
     * bottom. The glow is 9 translucent discs with radii from 96 down to 32, scaled by the entry
     * animation; the overlapping layers make the centre brightest.
     */
    private void fundoDaChamada(class_332 tela, int glow) {
        int sx = telaX();
        int sy = telaY();
        int sw = telaW();
        int sh = telaH();
        for (int i = 0; i < sh; i += 3) {
            tela.method_25294(sx, sy + i, sx + sw, Math.min(sy + sh, sy + i + 3),
                misturarCor(CALL_BG_TOP, CALL_BG_BOTTOM, (float) i / sh));
        }
        float e = animEntraChamada.t(600L, Motion.OUT_CUBIC);
        for (int r = 96; r > 24; r -= 8) {
            disco(tela, sx + sw / 2, sy + 150, Math.round(r * e), comAlfa(glow, 6));
        }
    }

    /**
     * Evaluates the same gradient at a given y, clamped to 0..1, so a disc drawn there blends into
     * the background behind it.
     */
    private int corDoFundoEm(int y) {
        return misturarCor(CALL_BG_TOP, CALL_BG_BOTTOM,
            Motion.clamp((float) (y - telaY()) / telaH()));
    }

    /**
     * Returns the photo of the contact whose id matches. A null id, missing state or no match
     * gives null.
     */
    private String fotoDoContato(UUID id) {
        if (id == null || estado == null || estado.contacts() == null) {
            return null;
        }
        for (ContactView c : estado.contacts()) {
            if (c.contactId() != null && c.contactId().equals(id)) {
                return c.photo();
            }
        }
        return null;
    }

    /**
     * The halo radius is 0.72 × size, so size 64 gives 46. With energy above 0.01 and motion not
     * reduced, three ripples a third of a cycle apart expand from halo + 4 to halo + 30 over 1.8 s
     * and fade out; ripples with alpha of 4 or less are skipped.
     */
    private void avatarDaChamada(class_332 tela, CallParticipant p, String nome,
                                 int cx, int cy, int size, int ringColor, float energy) {
        int bg = corDoFundoEm(cy);
        int halo = Math.round(size * 0.72f);
        if (energy > 0.01f && !Motion.reduced()) {
            float fase = (Motion.now() % 1800) / 1800f;
            for (int k = 0; k < 3; k++) {
                float t = (fase + k / 3f) % 1f;
                int r = Math.round(halo + 4 + t * 26f);
                int a = Math.round(110f * (1f - t) * energy);
                if (a > 4) {
                    aro(tela, cx, cy, r, 2, comAlfa(ringColor, a));
                }
            }
        }
        // The disc in the background colour is painted after the ripples, so it covers any ripple
        // inside the halo.
        disco(tela, cx, cy, halo, bg);
        aro(tela, cx, cy, halo, 2, comAlfa(ringColor, energy > 0.5f ? 230 : 110));
        UUID id = p == null ? null : p.playerId();
        Avatars.draw(contexto(tela), id, nome, fotoDoContato(id),
            cx - size / 2, cy - size / 2, size, bg);
    }

    /**
     * Gives the centre x of button i in a row of n buttons of diameter d, with the row centred on
     * the screen. For n = 3, d = 48, gap = 24 and a 240-pixel screen, the row is 192 wide, so
     * button 1 sits at telaX() + 24 + 72 + 24 = telaX() + 120.
     */
    private int centroDoBotao(int n, int i, int d, int gap) {
        int total = n * d + (n - 1) * gap;
        return telaX() + (telaW() - total) / 2 + i * (d + gap) + d / 2;
    }

    private void botaoRedondo(class_332 tela, int cx, int cy, int d, int bg, int fg, int glyph,
                              String rotulo, Motion.Value hover, int mx, int my) {
        // The hit circle is 4 pixels larger than the button, and a hovered button grows by up to 2
        // pixels.
        hover.set(dentroDoCirculo(mx, my, cx, cy, d / 2 + 4) ? 1f : 0f);
        int r = d / 2 + Math.round(2f * hover.get());
        disco(tela, cx, cy, r, bg);
        simboloDaChamada(tela, glyph, cx, cy, fg);
        if (rotulo != null && !rotulo.isEmpty()) {
            // The label is centred in a 60-pixel-wide box below the button.
            textoNoMeio(tela, rotulo, cx - 30, cy + d / 2 + 7, 60, CALL_MUTED);
        }
    }

    /**
     * Draws small glyphs from filled rectangles. Ids 0 and 1 share one shape, and so do 2 and 3;
     * the odd id of each pair adds a diagonal slash. Ids 4, 5 and 6 have their own shapes, and any
     * other id falls to the default shape.
     */
    protected static void simboloDaChamada(class_332 g, int id, int cx, int cy, int cor) {
        switch (id) {
            case 0, 1 -> {
                g.method_25294(cx - 2, cy - 7, cx + 3, cy + 2, cor);
                g.method_25294(cx - 5, cy - 1, cx - 4, cy + 2, cor);
                g.method_25294(cx + 4, cy - 1, cx + 5, cy + 2, cor);
                g.method_25294(cx - 5, cy + 2, cx + 5, cy + 3, cor);
                g.method_25294(cx - 1, cy + 3, cx + 1, cy + 6, cor);
                g.method_25294(cx - 4, cy + 6, cx + 4, cy + 7, cor);
                if (id == 1) {
                    riscoDiagonal(g, cx, cy, cor);
                }
            }
            case 2, 3 -> {
                g.method_25294(cx - 8, cy - 4, cx + 1, cy + 5, cor);
                for (int i = 0; i < 4; i++) {
                    g.method_25294(cx + 1 + i, cy - 1 - i, cx + 2 + i, cy + 2 + i, cor);
                }
                if (id == 3) {
                    riscoDiagonal(g, cx, cy, cor);
                }
            }
            case 4 -> {
                g.method_25294(cx - 7, cy - 2, cx - 3, cy + 3, cor);
                for (int i = 0; i < 5; i++) {
                    g.method_25294(cx - 3 + i, cy - 2 - i, cx - 2 + i, cy + 3 + i, cor);
                }
                g.method_25294(cx + 4, cy - 2, cx + 5, cy + 3, cor);
                g.method_25294(cx + 6, cy - 4, cx + 7, cy + 5, cor);
            }
            case 5 -> {
                g.method_25294(cx - 8, cy - 1, cx + 8, cy + 3, cor);
                g.method_25294(cx - 8, cy - 4, cx - 4, cy, cor);
                g.method_25294(cx + 4, cy - 4, cx + 8, cy, cor);
            }
            case 6 -> {
                for (int i = 0; i < 5; i++) {
                    g.method_25294(cx - 6 + i, cy - 3 + i, cx - 4 + i, cy - 1 + i, cor);
                    g.method_25294(cx + 4 - i, cy - 3 + i, cx + 6 - i, cy - 1 + i, cor);
                }
            }
            default -> {
                g.method_25294(cx - 8, cy + 2, cx - 3, cy + 7, cor);
                g.method_25294(cx + 3, cy - 7, cx + 8, cy - 2, cor);
                for (int i = 0; i < 7; i++) {
                    g.method_25294(cx - 5 + i, cy + 3 - i, cx - 2 + i, cy + 6 - i, cor);
                }
            }
        }
    }

    /**
     * 17 overlapping 2×2 squares from (-8, -8) to (8, 8) form a slash running from the top-left to
     * the bottom-right.
     */
    private static void riscoDiagonal(class_332 g, int cx, int cy, int cor) {
        for (int i = -8; i <= 8; i++) {
            g.method_25294(cx + i, cy + i, cx + i + 2, cy + i + 2, cor);
        }
    }

    /**
     * A null participant gives the call title, or "?" when there is no call. Otherwise the name is
     * the custom name of a contact with the same player id if that name is non-blank, and the
     * participant's own name if not.
     */
    private String nomeNaChamada(CallParticipant p) {
        if (p == null) {
            return chamada == null ? "?" : chamada.title();
        }
        if (estado != null && estado.contacts() != null) {
            for (ContactView c : estado.contacts()) {
                if (c.contactId() != null && c.contactId().equals(p.playerId())
                    && c.customName() != null && !c.customName().isBlank()) {
                    return c.customName();
                }
            }
        }
        return p.name();
    }

    /**
     * True if any video signal is present: video on screen, remote video, own camera sharing, or a
     * call kind of "video".
     */
    private boolean chamadaComVideo() {
        return videoNaTela() || outroComVideo() || DeviceClient.isVideoSharingActive()
            || (chamada != null && "video".equalsIgnoreCase(chamada.kind()));
    }

}
