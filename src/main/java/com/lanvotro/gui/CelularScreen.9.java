package com.lanvotro.gui;
import com.lanvotro.client.ChamadaRegras;
import com.lanvotro.client.ClientPrefs;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.NotificationCenter;
import com.lanvotro.client.PocketRinger;
import com.lanvotro.client.Ringtones;
import com.lanvotro.data.calls.CallParticipant;
import com.lanvotro.data.calls.CallView;
import com.lanvotro.gui.apps.SettingsApp;
import com.lanvotro.gui.widgets.BottomSheet;
import com.lanvotro.gui.widgets.PhotoPicker;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;

/**
 * The phone itself. Input is a state machine: the lock overlay or an open app owns input;
 * otherwise the home screen decides.
 */
public class CelularScreen extends Screen implements ScreenCallbacks {

    // Launcher app keys, taken from the central AppIds registry.
    private static final String[] LANCADOR = AppIds.LAUNCHER;

    private final UUID dono;
    private CallView chamada; // last-known call snapshot (null if no call)
    private int molduraX;
    private int molduraW;

    /** Current device scale. Input coordinates are divided by this before any hit-test. */
    private float escalaDoAparelho = 1.0f;
    /** Window-local margins of the device frame, subtracted from mouse coordinates before scaling. */
    private int margemJanelaX = 0, margemJanelaY = 0;

    // ─── state machine ───
    private int appAberto = -1;     // -1 = home (an app owns input otherwise)
    private boolean trancado = true; // lock overlay visible

    // Control Center and recents trays.
    private boolean centralAberta = false;
    private boolean recentesAbertas = false;

    // home pagination: a horizontal drag moves the page offset (px), released pages settle via assentarPagina.
    private int paginaHome = 0; // 0 = page 1, 1 = page 2
    private final Motion.Value assentaPagina = new Motion.Value(0f, 240, Motion.OUT_CUBIC);
    private float puxaPaginaPx, puxaPaginaBase, puxaPaginaVel; // live drag offset (px) + base + last velocity
    private long puxaPaginaMs;
    private boolean puxandoPagina;
    private int appNoDedo = -1; // grid index currently pressed

    // Control Center pull: the finger drives `quantoCentral` (0 closed → 1 open). Drags of 4px or less are clicks.
    private final Motion.Value quantoCentral = new Motion.Value(0f, 260, Motion.OUT_CUBIC); // open fraction of the central, 0..1
    private boolean puxandoCentral;
    private boolean centralSaiuDoLugar; // drag passed the click threshold

    private double puxaCentralY0, puxaCentralP0, puxaCentralBase;
    /** Icon the finger is resting on + easing for the "pressed" effect. */
    private int iconeNoDedo = -1;
    private final Motion.Value afundaIcone = new Motion.Value(0f, 90, Motion.OUT_CUBIC);

    /** Hover light of the nav bar buttons: 0 back, 1 home, 2 recents. */
    private final Motion.Value[] luzNav = valores(3, 100);
    /** Nav bar button pressed + pressing easing. */
    private int navNoDedo = -1;
    private final Motion.Value afundaNav = new Motion.Value(0f, 90, Motion.OUT_CUBIC); // 0..1

    // Caption banner: start and duration in ms.
    private long avisoDesdeMs = 0;
    private long avisoDuraMs = 0;

    // Slider the finger is dragging in the Control Center.
    private int reguaNoDedo = 0;     // 0 none, 1 brightness, 2 volume
    private boolean volumeMexido = false; // volume changed during the drag; the game options are saved on release
    private String legendaDaFoto = ""; // banner text; empty = no banner

    /** Bottom sheet of the open app; eats clicks before the app. */
    private BottomSheet folhaAberta;
    /** Modal photo picker of the open app; same click contract as folhaAberta. */
    private PhotoPicker seletorAberto;
    /** Child widgets of the open app, hit-tested in model space. */
    private final List<Renderable> widgetsDoApp = new ArrayList<>();

    /** App instances, one slot per launcher entry. */
    private final DeviceApp[] instanciasApp = new DeviceApp[LANCADOR.length];
    /** Camera PiP shows the front camera. */
    private boolean cameraFrontal = false;
    /** Corner of the camera PiP: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left. */
    private int cantoPip = 1;
    private final Motion.Value pipAnimX = new Motion.Value(0, 260, Motion.OUT_CUBIC);
    private final Motion.Value pipAnimY = new Motion.Value(0, 260, Motion.OUT_CUBIC);

    private boolean puxandoPip = false;
    private int pegaPipDx, pegaPipDy; // finger offset inside the PiP at grab
    private boolean pipSaiuDoLugar; // moved more than 2px: a drag, not a tap

    private long msControlesTocados; // last time the PiP was dragged

    /** Lock screen button held (0 none, 1 torch, 2 camera) + time of the press. */
    private int botaoTravaNoDedo;
    private long msBotaoTrava;

    private boolean buscaAberta = false;

    private record LockGroup(String appId, int indiceDoApp, String titulo, String corpo, String ref, int quantos) {}

    /** Model-space geometry of the lock screen, shared by drawing and hit-testing. */
    private record LockGeom(
            // canvas in model space + clock
            int sx, int sy, int sw, int sh, int x, int w, int clockY, int clockY2, float clockScale, int dateY, int weatherY,
            // notification stack — cards are `notifH` tall spaced by `notifGap`; the first `notifShown` are tappable
            int notifY, int notifH, int notifGap, int notifShown,
            // now playing + missed calls + quick buttons + hints + home bar
            boolean np, int npY, int npH, boolean missed, int missedY, int missedH, int btnR, int btnCy,
            int torchCx, int camCx, int labelY, int chevronY, int hintY, int barX, int barY, int barW, int barH) {
        /** Y of notification card {@code i}. */
        int notifCardY(int i) { return notifY + i * (notifH + notifGap); }
    }

    /** Passcode keypad key held by the finger (-1 none) + press easing. */
    private int teclaNoDedo = -1;
    private final Motion.Value afundaTecla = new Motion.Value(0f, 90, Motion.OUT_CUBIC);

    /** Control Center measurements in model space: tile grid, sliders, now playing, notification shade. */
    private record CcGeom(
            int x, int y, int w, int tileW, int tileH, int gridY, int briY, int volY, int sliderH,
            int npY, boolean nowPlaying, int shadeY, int shadeH) {}

    // Accumulated drag of the current press; reset on press.
    private double rolagemAcumX, rolagemAcumY;
    private boolean rolagemUsada;

    /** Drag of the camera PiP; on release a tap flips the camera, a drag snaps to the nearest corner. */
    private boolean arrastarPip(double mx, double my, boolean release) {
        if (!puxandoPip) return false;
        msControlesTocados = Motion.now();
        float nx = (float) mx - pegaPipDx, ny = (float) my - pegaPipDy;
        // Once a move exceeds 2 px the gesture stays a drag for the rest of the press, even if the
        // finger returns; pipSaiuDoLugar is reset only by whoever starts the grab.
        if (Math.abs(nx - pipAnimX.get()) > 2 || Math.abs(ny - pipAnimY.get()) > 2) pipSaiuDoLugar = true;
        pipAnimX.snap(nx);
        pipAnimY.snap(ny);
        if (release) {
            puxandoPip = false;
            if (!pipSaiuDoLugar) {
                cameraFrontal = !cameraFrontal;
            } else {
                // The 42 offset treats the PiP centre as 42 px from its top-left corner; the
                // corner is picked by which screen half that centre lies in.
                boolean right = (pipAnimX.get() + 42) > (telaX() + telaW() / 2f);
                boolean bottom = (pipAnimY.get() + 42) > (telaY() + telaH() / 2f);
                // Corner indexes run clockwise from top-left: 0, 1, 2 on the right-bottom, 3
                // bottom-left.
                cantoPip = bottom ? (right ? 2 : 3) : (right ? 1 : 0);
            }
        }
        return true;
    }

    private boolean estaTocandoPraMim() { return ChamadaRegras.tocandoPara(chamada, meuId()); }
    private CallParticipant quemEstaLigando() { return ChamadaRegras.outroLado(chamada, meuId()); }

    /** The local player's id, or the device owner while no player exists. */
    private UUID meuId() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null ? mc.player.getUUID() : dono;
    }

    /** Caption banner: rises with an overshoot, then drifts and fades out. */
    private void pintarAviso(GuiGraphics tela) {
        if (legendaDaFoto.isEmpty()) return;
        long e = Motion.now() - avisoDesdeMs;
        if (e < 0 || e > avisoDuraMs) return;
        float tin = Motion.clamp(e / 220f);
        // The fade-out covers only the last 180 ms of the duration; before that tout stays 0.
        float tout = e > avisoDuraMs - 180 ? Motion.clamp((e - (avisoDuraMs - 180)) / 180f) : 0f;
        // With reduced motion the banner appears fully at once and vanishes in a single step once
        // the fade window starts.
        if (Motion.reduced()) { tin = 1f; tout = tout > 0f ? 1f : 0f; }
        float alfa = Motion.clamp(Math.min(Motion.OUT_CUBIC.apply(tin), 1f - tout));
        if (alfa <= 0.002f) return;
        // The rise starts 14 px below its rest position and settles through OUT_BACK's overshoot;
        // during fade-out it drifts up to 10 px further down.
        int yDeslocado = Math.round((1f - Motion.OUT_BACK.apply(tin)) * 14f + tout * 10f);
        int x = molduraX + molduraW / 2, altura = 22;
        int w = font.width(legendaDaFoto) + 42;
        // On the home screen the banner sits above the dock; otherwise above the nav bar.
        boolean naHome = appAberto < 0 && !trancado && !callFullscreen();
        int baseY = naHome ? yDaDoca() - 38 : telaY() + telaH() - 20 - 32;
        int y = baseY + yDeslocado;
        alphaBlock(tela, alfa, () -> {
            int px = x - w / 2;
            painel(tela, px, y, w, altura, 11, comAlfa(0xFF0B0E14, 225), comAlfa(tema().accent, 160));
            disco(tela, px + 15, y + altura / 2, 8, comAlfa(tema().accent, 235));
            certinho(tela, px + 15, y + altura / 2, 0xFF0B0E14);
            escrever(tela, legendaDaFoto, px + 28, y + altura / 2 - 4, 0xFFF7F9FC);
        });
    }

    /** Check mark drawn as two strokes: short branch down-right, long branch up-right. */
    private static void certinho(GuiGraphics g, int x, int y, int cor) {
        for (int i = 0; i < 3; i++) // short: 3px
            g.fill(x - 4 + i, y - 1 + i, x - 3 + i, y + 1 + i, cor);
        for (int i = 0; i < 4; i++) // long: 4px — up to the right
            g.fill(x - 2 + i, y + 1 - i, x - 1 + i, y + 3 - i, cor);
    }

    /** Nav bar: back / home / recents, each with its own hover light and press sink. */
    private void pintarNav(GuiGraphics tela, int mx, int my) {
        int sx = telaX(), sw = telaW();
        int y = telaY() + telaH() - 20;
        int cx = sx + sw / 2;
        boolean escuro = tema().dark;
        tela.fill(sx + 1, y, sx + sw - 1, y + 20, escuro ? comAlfa(0xFF000000, 125) : comAlfa(0xFFF7F9FC, 200));
        int[] bx = {cx - 54, cx - 18, cx + 22};
        int[] bw = {32, 36, 32};
        float[] sink = new float[3];
        int realce = escuro ? 0xFFFFFFFF : 0xFF10131A;
        for (int i = 0; i < 3; i++) {
            float hv = quantoAceso(luzNav, i, dentro(mx, my, bx[i], y, bw[i], 20));
            float pr = navNoDedo == i ? afundaNav.get() : 0f;
            sink[i] = pr;
            int a = Math.round(40 * hv + 34 * pr); // hover highlight + extra while pressed
            if (a > 1) painel(tela, bx[i], y + 2, bw[i], 16, 8, comAlfa(realce, a), 0);
        }
        int gc = comAlfa(escuro ? 0xFFFFFFFF : 0xFF10131A, 225);
        int gy = y + 10;
        int bxc = cx - 54 + 16;                 // center of the back button
        int gyB = gy + Math.round(sink[0] * 2);
        for (int i = 0; i < 5; i++) tela.fill(bxc - 2 + i, gyB - i, bxc - 1 + i, gyB + i + 1, gc); // arrow facing left (back)
        int gyH = gy + Math.round(sink[1] * 2); // pressing sinks the icon by up to 2px
        for (int dy = -4; dy <= 4; dy++) {
            int half = (int) Math.round(Math.sqrt(Math.max(0, 20 - dy * dy)));
            int halfIn = (dy >= -2 && dy <= 2) ? (int) Math.round(Math.sqrt(Math.max(0, 6 - dy * dy))) : -1;
            if (halfIn < 0) tela.fill(cx - half, gyH + dy, cx + half + 1, gyH + dy + 1, gc);
            else {
                tela.fill(cx - half, gyH + dy, cx - halfIn, gyH + dy + 1, gc);
                tela.fill(cx + halfIn + 1, gyH + dy, cx + half + 1, gyH + dy + 1, gc);
            }
        }
        int rxc = cx + 22 + 16;                 // center of the recents button
        int gyR = gy + Math.round(sink[2] * 2);
        tela.fill(rxc - 4, gyR - 4, rxc + 5, gyR + 5, gc);
        tela.fill(rxc - 2, gyR - 2, rxc + 3, gyR + 3, comAlfa(escuro ? 0xFF10131A : 0xFFF7F9FC, 235));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int botao) {
        // Window coordinates → device model space: remove the frame margin, then undo the scale.
        mx = (mx - margemJanelaX) / escalaDoAparelho;
        my = (my - margemJanelaY) / escalaDoAparelho;
        // Only the left button runs the phone's own input; other buttons go to the base screen,
        // already in model space.
        if (botao != 0) return super.mouseClicked(mx, my, botao);
        // Per-press gesture state is cleared before any early return so a previous press's drag
        // cannot leak into this one.
        rolagemAcumX = rolagemAcumY = 0;
        rolagemUsada = false;
        appNoDedo = -1;
        puxandoPagina = false;
        puxaPaginaVel = 0f;
        puxaPaginaMs = Motion.now();
        // Modal picker and bottom sheet take the click first.
        if (seletorAberto != null) {
            boolean pego = seletorAberto.mouseClicked(mx, my, botao);
            // The picker is dropped whenever it closed, even if it did not consume the click, so a
            // closing click can still reach what lies below.
            if (seletorAberto.isClosed()) seletorAberto = null; // closed by this click
            if (pego) return true;
        }
        if (folhaAberta != null) {
            boolean pego = folhaAberta.mouseClicked(mx, my, botao);
            if (folhaAberta.isClosed()) folhaAberta = null; // closed by this click
            if (pego) return true;
        }
        // The call UI is tested before the lock check, so an active call stays usable on a locked
        // phone.
        if (cliqueNaChamada(mx, my)) return true;

        int navY = telaY() + telaH() - 20, cx = molduraX + molduraW / 2;
        // While locked, every click ends in the lock handler; nav bar, Control Center pull and
        // home are unreachable.
        if (trancado) {
            return cliqueNaTrava(mx, my);
        }
        if (cliqueNaBarraDeNavegacao(mx, my, cx, navY)) return true;
        // Top strip starts pulling the Control Center.
        if (dentro(mx, my, telaX(), telaY(), telaW(), 27)) {
            puxandoCentral = true;
            centralSaiuDoLugar = false;
            puxaCentralY0 = my;
            puxaCentralP0 = quantoCentral.get();
            puxaCentralBase = puxaCentralP0;
            return true;
        }
        if (centralAberta) {
            cliqueNaCentral(mx, my);
            return true;
        }
        if (recentesAbertas) {
            cliqueNosRecentes(mx, my);
            return true;
        }

        if (appAberto < 0) {
            return cliqueNaHome(mx, my);
        }

        // App open: its widgets first, then the app itself.
        boolean cliqueEmAlgumWidget = false;
        // Only visible AbstractWidgets under the point are offered the click; the first one that
        // accepts it takes focus and ends the search.
        for (Renderable r : widgetsDoApp) {
            if (r instanceof AbstractWidget aw && aw.visible) {
                boolean sobreEle = mx >= aw.getX() && mx < aw.getX() + aw.getWidth()
                        && my >= aw.getY() && my < aw.getY() + aw.getHeight();
                if (!sobreEle) continue;
                cliqueEmAlgumWidget = true;
                if (aw.mouseClicked(mx, my, botao)) {
                    darFoco(aw);
                    return true;
                }
            }
        }
        DeviceApp aplic = instanciasApp[appAberto];
        if (aplic == null) return super.mouseClicked(mx, my, botao);
        GuiEventListener focoAntes = getFocused();
        // If the app declines, the click falls back to the base screen and focus is left
        // untouched.
        if (!aplic.mouseClicked(contexto(null), mx, my, botao)) return super.mouseClicked(mx, my, botao);
        boolean appTrocouFoco = getFocused() != focoAntes;
        // Focus is dropped only when the click hit no widget and the app did not move focus
        // itself.
        if (!cliqueEmAlgumWidget && !appTrocouFoco) darFoco(null); // click outside any widget drops the focus
        return true;
    }

    /** Lock screen clicks: keypad while a PIN is pending, otherwise buttons, home indicator and cards. */
    private boolean cliqueNaTrava(double mx, double my) {
        // A pending PIN gives the keypad the whole lock screen; buttons and cards are not
        // hit-tested.
        if (DeviceClient.isLockPinPending(dono)) return cliqueNoTeclado(mx, my);

        List<LockGroup> avisos = agruparAvisos();
        LockGeom g = medidasTrava(avisos.size());
        // Hit circles are 3 px wider than the drawn button radius.
        if (dentroDoCirculo(mx, my, g.torchCx(), g.btnCy(), g.btnR() + 3))
            return segurarBotaoDaTrava(1);
        if (dentroDoCirculo(mx, my, g.camCx(), g.btnCy(), g.btnR() + 3))
            return segurarBotaoDaTrava(2);
        boolean noIndicadorDeHome = dentro(mx, my, g.sx() + g.sw() / 2 - 60, g.chevronY() - 8,
                120, (g.sy() + g.sh()) - g.chevronY() + 8);
        if (noIndicadorDeHome) {
            tentarDestravar();
            return true;
        }
        for (int i = 0; i < g.notifShown(); i++)
            if (dentro(mx, my, g.x(), g.notifCardY(i), g.w(), g.notifH())) {
                // Opening a card marks only that app as read, and only on the owner's own phone.
                if (dono.equals(meuId())) NotificationCenter.markReadByApp(avisos.get(i).appId());
                destravarEabrir(avisos.get(i).indiceDoApp(), avisos.get(i).ref());
                return true;
            }
        if (g.np() && dentro(mx, my, g.x(), g.npY(), g.w(), g.npH())) {
            destravarEabrir(10, "");
            return true;
        }
        if (g.missed() && dentro(mx, my, g.x(), g.missedY(), g.w(), g.missedH())) {
            PocketRinger.clearMissed();
            toast("Missed calls cleared");
        }
        // Every lock-screen click counts as handled, so nothing underneath ever sees it.
        return true; // empty areas swallow the touch
    }

    /** Holds a lock screen button (remembers which and when) and swallows the click. */
    private boolean segurarBotaoDaTrava(int qual) {
        botaoTravaNoDedo = qual;
        msBotaoTrava = Motion.now();
        return true;
    }

    private boolean cliqueNaBarraDeNavegacao(double mx, double my, int cx, int navY) {
        if (dentro(mx, my, cx - 18, navY, 36, 20)) { // center: home
            afundarNav(1);
            voltarParaHome();
            return true;
        }
        if (dentro(mx, my, cx + 22, navY, 32, 20)) { // right: recents
            afundarNav(2);
            definirRecentes(!recentesAbertas);
            definirCentral(false);
            return true;
        }
        if (!dentro(mx, my, cx - 54, navY, 32, 20)) return false;
        // Left: back. Settings below its hub go back to the hub; an open app goes home;
        // open trays close; otherwise the screen closes.
        afundarNav(0);
        // The pattern match also guards the cast below, so the reset runs only on a real
        // SettingsApp not already at its hub.
        boolean nosAjustesFundo = appAberto >= 0 && "Settings".equals(LANCADOR[appAberto])
                && instanciasApp[appAberto] instanceof SettingsApp ajustes && ajustes.view() != SettingsApp.SettingsView.HUB;
        if (nosAjustesFundo) {
            ((SettingsApp) instanciasApp[appAberto]).resetToHub();
        } else if (appAberto >= 0) {
            voltarParaHome();
        } else if (centralAberta || recentesAbertas) {
            definirCentral(false);
            definirRecentes(false);
        } else {
            onClose();
        }
        return true;
    }

    private void voltarParaHome() {
        openApp(-1);
    }

    private void abrirAjustes() {
        openApp(8);
    }

    private void darFoco(GuiEventListener alvo) {
        super.setFocused(alvo);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int botao, double puxaX, double puxaY) {
        mx = (mx - margemJanelaX) / escalaDoAparelho;
        my = (my - margemJanelaY) / escalaDoAparelho;
        puxaX /= escalaDoAparelho;
        puxaY /= escalaDoAparelho;
        if (arrastarPip(mx, my, false)) return true;
        // A held slider takes the drag only while the Control Center is still open.
        if (botao == 0 && centralAberta && reguaNoDedo != 0) {
            aplicarRegua(mx);
            return true;
        }
        if (botao == 0 && puxandoCentral) {
            // Pull distance maps to open fraction over 55% of the screen height minus the 22 px
            // top and 20 px nav strips, but never less than 60 px; with a 300 px screen the range
            // is 142.1, so a 71 px pull moves about 0.5.
            double range = Math.max(60, (telaH() - 22 - 20) * 0.55);
            double p = puxaCentralP0 + (my - puxaCentralY0) / range;
            puxaCentralBase = Mth.clamp(p, 0.0, 1.0);
            if (Math.abs(my - puxaCentralY0) > 4) centralSaiuDoLugar = true;
            return true;
        }
        if (botao == 0 && centralAberta) {
            CcGeom cg = medidasCentral();
            if (dentro(mx, my, cg.x(), cg.shadeY(), cg.w(), cg.shadeH())) {
                NotificationShade.dragBy((float) puxaY);
                return true;
            }
        }
        if (botao == 0 && !rolagemUsada) {
            rolagemAcumX += puxaX;
            rolagemAcumY += puxaY;
            // Swipe up on the lock screen unlocks.
            if (trancado && !DeviceClient.isLockPinPending(dono) && rolagemAcumY < -40) {
                rolagemUsada = true;
                tentarDestravar();
                return true;
            }
            if (!trancado && appAberto < 0 && !centralAberta && !recentesAbertas && !buscaAberta) {
                // A mostly horizontal drag on the home screen starts paging.
                if (!puxandoPagina && Math.abs(rolagemAcumX) > 6 && Math.abs(rolagemAcumX) > Math.abs(rolagemAcumY)) {
                    puxandoPagina = true;
                    appNoDedo = -1;
                    afundaIcone.duration(260L).easing(Motion.SPRING);
                    afundaIcone.set(0f);
                    // The base is the current settled offset in px, not the page index.
                    puxaPaginaBase = assentaPagina.get();
                    puxaPaginaMs = Motion.now();
                }
                if (puxandoPagina) {
                    long n = Motion.now();
                    // The elapsed time is floored at 1 ms so two drag events in the same
                    // millisecond cannot divide by zero; the velocity is in model px per second,
                    // e.g. a 12 px step over 8 ms gives 1500.
                    float dt = Math.max(1L, n - puxaPaginaMs) / 1000f;
                    puxaPaginaMs = n;
                    puxaPaginaVel = (float) puxaX / dt;
                    // The live offset is the offset at drag start plus the whole accumulated
                    // horizontal drag, so a drag that began mid-settle continues from where the
                    // page visibly was.
                    puxaPaginaPx = resistenciaNaBorda(puxaPaginaBase + (float) rolagemAcumX, paginaHome);
                    return true;
                }
            }
        }
        // The bounds check keeps a stale appAberto from indexing past the instances array.
        if (appAberto >= 0 && appAberto < instanciasApp.length && instanciasApp[appAberto] != null) {
            AppContext contexto = contexto(null);
            if (instanciasApp[appAberto].mouseDragged(contexto, mx, my, botao, puxaX, puxaY)) return true;
        }
        return super.mouseDragged(mx, my, botao, puxaX, puxaY);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int botao) {
        // The lock button hold ends on any release, before other handlers can return.
        botaoTravaNoDedo = 0;
        // Release coordinates are mapped into model space here because, unlike mouseClicked and
        // mouseDragged, the parameters keep their window values; the later app-release path maps
        // them again for the same reason.
        if (arrastarPip((mx - margemJanelaX) / escalaDoAparelho, (my - margemJanelaY) / escalaDoAparelho, true)) return true;
        if (teclaNoDedo >= 0) {
            afundaTecla.duration(260L).easing(Motion.SPRING);
            afundaTecla.set(0f);
        }
        if (navNoDedo >= 0) {
            afundaNav.duration(260L).easing(Motion.SPRING);
            afundaNav.set(0f);
        }
        // The shade is flung on every release whether or not it was dragged.
        NotificationShade.fling();
        if (puxandoCentral) {
            puxandoCentral = false;
            // A real drag opens past 35%; a plain tap on the strip toggles.
            boolean open = centralSaiuDoLugar ? puxaCentralBase > 0.35 : !centralAberta;
            definirCentral(open, (float) puxaCentralBase);
            if (open) Ringtones.confirm();
            return true;
        }
        if (puxandoPagina) {
            puxandoPagina = false;
            assentarPagina();
            return true;
        }
        if (appNoDedo >= 0) {
            int aplic = appNoDedo;
            appNoDedo = -1;
            afundaIcone.duration(260L).easing(Motion.SPRING);
            afundaIcone.set(0f);
            double rlx = (mx - margemJanelaX) / escalaDoAparelho;
            double rly = (my - margemJanelaY) / escalaDoAparelho;
            // The app opens only if the release is still over the pressed icon.
            if (!trancado && appAberto < 0 && !centralAberta && !recentesAbertas && iconeSob(rlx, rly) == aplic) {
                openApp(aplic);
            }
            return true;
        }
        if (iconeNoDedo >= 0 && afundaIcone.target() > 0.5f) {
            afundaIcone.duration(260L).easing(Motion.SPRING);
            afundaIcone.set(0f);
        }
        if (reguaNoDedo != 0) {
            // Brightness preferences are flushed on release; volume instead triggers a game
            // options save only if it actually changed.
            if (reguaNoDedo == 1) ClientPrefs.flush();
            reguaNoDedo = 0;
            if (volumeMexido) {
                volumeMexido = false;
                try {
                    Minecraft.getInstance().options.save();
                } catch (Throwable e) {
                    // saving the options is best effort
                }
            }
        }
        if (appAberto >= 0 && instanciasApp[appAberto] != null) {
            double lx = (mx - margemJanelaX) / escalaDoAparelho;
            double ly = (my - margemJanelaY) / escalaDoAparelho;
            if (instanciasApp[appAberto].mouseReleased(contexto(null), lx, ly, botao)) return true;
        }
        return super.mouseReleased(mx, my, botao);
    }
}
