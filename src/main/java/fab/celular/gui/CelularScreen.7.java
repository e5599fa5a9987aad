/*
 * Mouse input for a phone-style screen drawn at a scale and offset inside the window. Each handler
 * first maps window coordinates to device coordinates by subtracting
 * `margemJanelaX`/`margemJanelaY` and dividing by `escalaDoAparelho`. It then routes the event by
 * priority: open overlays, the call UI, the lock screen, the navigation bar, the control-center
 * pull strip, control center or recents, home, and finally the open app's widgets and the app
 * itself. Press, drag and release share gesture state: page swipe, control-center pull,
 * picture-in-picture drag, slider and held buttons. A press starts each gesture, drags update it,
 * and the release settles it. Small painters draw the toast pill and the three-button navigation
 * bar.
 */
package fab.celular.gui;
import fab.celular.client.ChamadaRegras;
import fab.celular.client.ClientPrefs;
import fab.celular.client.DeviceClient;
import fab.celular.client.NotificationCenter;
import fab.celular.client.PocketRinger;
import fab.celular.client.Ringtones;
import fab.celular.data.calls.CallParticipant;
import fab.celular.data.calls.CallView;
import fab.celular.gui.apps.SettingsApp;
import fab.celular.gui.widgets.BottomSheet;
import fab.celular.gui.widgets.PhotoPicker;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_437;

/**
 * Phone screen that also serves as the `ScreenCallbacks` for its apps.
 */
public class CelularScreen extends class_437 implements ScreenCallbacks {

    /**
     * Launcher slots; `instanciasApp` has the same length, so `appAberto` indexes both arrays.
     */
    private static final String[] LANCADOR = AppIds.LAUNCHER;

    /**
     * Fallback identity used when no live player exists, and the key for the lock PIN check.
     */
    private final UUID dono;
    private CallView chamada;

    private int molduraX;
    private int molduraW;
    private float escalaDoAparelho = 1f;
    private int margemJanelaX = 0;
    private int margemJanelaY = 0;
    /**
     * -1 means the home screen; any other value is an index into `LANCADOR`.
     */
    private int appAberto = -1;
    private boolean trancado = true;

    private boolean centralAberta = false;
    private boolean recentesAbertas = false;
    private int paginaHome = 0;
    /**
     * Settled horizontal offset of the home pages, eased over 240 ms after a swipe ends.
     */
    private final Motion.Value assentaPagina = new Motion.Value(0f, 240, Motion.OUT_CUBIC);
    /**
     * Live page-drag offset, the offset the drag started from, and the last measured velocity in
     * px/s.
     */
    private float puxaPaginaPx, puxaPaginaBase, puxaPaginaVel;
    private long puxaPaginaMs;
    private boolean puxandoPagina;

    /**
     * Icon pressed on home; the app only opens if the release lands on the same icon.
     */
    private int appNoDedo = -1;
    /**
     * Control-center progress from 0 (closed) to 1 (open).
     */
    private final Motion.Value quantoCentral = new Motion.Value(0f, 260, Motion.OUT_CUBIC);
    private boolean puxandoCentral;
    private boolean centralSaiuDoLugar;
    /**
     * Pointer Y and progress when the pull began; `puxaCentralBase` is the live clamped progress
     * during the drag.
     */
    private double puxaCentralY0, puxaCentralP0;
    private double puxaCentralBase;
    private int iconeNoDedo = -1;
    private final Motion.Value afundaIcone = new Motion.Value(0f, 90, Motion.OUT_CUBIC);
    /**
     * One hover value per navigation button: back, home, recents.
     */
    private final Motion.Value[] luzNav = valores(3, 100);
    private int navNoDedo = -1;
    private final Motion.Value afundaNav = new Motion.Value(0f, 90, Motion.OUT_CUBIC);

    private long avisoDesdeMs, avisoDuraMs;

    /**
     * Slider being dragged, with 0 meaning none; releasing slider 1 flushes `ClientPrefs`.
     */
    private int reguaNoDedo = 0;
    private boolean volumeMexido = false;

    private String legendaDaFoto = "";

    private BottomSheet folhaAberta;
    private PhotoPicker seletorAberto;
    private final List<class_4068> widgetsDoApp = new ArrayList<>();
    /**
     * One app instance per launcher slot; a null slot sends input to the superclass.
     */
    private final DeviceApp[] instanciasApp = new DeviceApp[LANCADOR.length];
    private boolean cameraFrontal = false;

    /**
     * Picture-in-picture corner: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, as
     * assigned on release.
     */
    private int cantoPip = 1;
    private final Motion.Value pipAnimX = new Motion.Value(0f, 260, Motion.OUT_CUBIC),
            pipAnimY = new Motion.Value(0f, 260, Motion.OUT_CUBIC);
    private boolean puxandoPip = false;
    private int pegaPipDx, pegaPipDy;
    private boolean pipSaiuDoLugar = false;
    private boolean pipTemInicio = false;
    private float pipInicioX, pipInicioY;

    /**
     * Time of the last picture-in-picture interaction.
     */
    private long msControlesTocados = 0;

    /**
     * Held lock-screen button: 0 none, 1 torch, 2 camera; every release clears it.
     */
    private int botaoTravaNoDedo = 0;
    private long msBotaoTrava = 0;

    private boolean buscaAberta = false;

    /**
     * Notification group shown as one lock-screen card, with its app slot and reference to open.
     */
    private record LockGroup(String appId, int indiceDoApp, String titulo, String corpo, String ref, int quantos) {}

    /**
     * Returns false unless a picture-in-picture drag is active. The first call stores the start
     * position. Moving more than 2 px on either axis marks the drag as a move. On release, a drag
     * that never moved counts as a tap and flips the camera. A real move snaps to the quadrant
     * holding the point offset by 42. Example: `telaX` 0, `telaW` 200, X 70 gives 112 > 100, so
     * the window goes to the right side.
     */
    private boolean arrastarPip(double mx, double my, boolean release) {
        if (!puxandoPip) return false;
        msControlesTocados = Motion.now();
        float nx = (float) mx - pegaPipDx;
        float ny = (float) my - pegaPipDy;
        if (!pipTemInicio) {
            pipInicioX = pipAnimX.get();
            pipInicioY = pipAnimY.get();
            pipTemInicio = true;
        }
        if (Math.abs(nx - pipInicioX) > 2f || Math.abs(ny - pipInicioY) > 2f) pipSaiuDoLugar = true;
        pipAnimX.snap(nx);
        pipAnimY.snap(ny);
        if (release) {
            puxandoPip = false;
            pipTemInicio = false;
            if (!pipSaiuDoLugar) {
                cameraFrontal = !cameraFrontal;
            } else {
                boolean right = pipAnimX.get() + 42 > telaX() + telaW() / 2f;
                boolean bottom = pipAnimY.get() + 42 > telaY() + telaH() / 2f;
                cantoPip = bottom ? (right ? 2 : 3) : (right ? 1 : 0);
            }
        }
        return true;
    }

    /**
     * Lock-screen layout, computed for a given number of notification groups.
     */
    private record LockGeom(int sx, int sy, int sw, int sh, int x, int w, int clockY, int clockY2, float clockScale,
                            int dateY, int weatherY, int notifY, int notifH, int notifGap, int notifShown, boolean np,
                            int npY, int npH, boolean missed, int missedY, int missedH,
                            int btnR, int btnCy, int torchCx, int camCx,
                            int labelY, int chevronY, int hintY, int barX, int barY, int barW, int barH) {
        /**
         * Cards stack at a fixed pitch. Example: `notifY` 100, `notifH` 40, gap 6 puts card 2 at
         * 100 + 2·46 = 192.
         */
        int notifCardY(int i) {
            return notifY + i * (notifH + notifGap);
        }
    }
    private boolean estaTocandoPraMim() {
        return ChamadaRegras.tocandoPara(chamada, meuId());
    }

    private CallParticipant quemEstaLigando() {
        return ChamadaRegras.outroLado(chamada, meuId());
    }

    /**
     * Live player's UUID when one exists, otherwise `dono`.
     */
    private UUID meuId() {
        class_310 mc = class_310.method_1551();
        return mc.field_1724 != null ? mc.field_1724.method_5667() : dono;
    }
    private int teclaNoDedo = -1;
    private final Motion.Value afundaTecla = new Motion.Value(0f, 90, Motion.OUT_CUBIC);
    private record CcGeom(int x, int y, int w, int tileW, int tileH, int gridY,
                           int briY, int volY, int sliderH, int npY, boolean nowPlaying,
                           int shadeY, int shadeH) {}

    /**
     * Toast pill fades in over 220 ms and out over the last 180 ms of `avisoDuraMs`, and alpha
     * takes the smaller of the two. Example: duration 2000 and elapsed 1910 give tout (1910 −
     * 1820)/180 = 0.5. It rises up to 14 px with overshoot on entry and sinks 10 px on exit.
     * Reduced motion skips the fade-in and makes fade-out all or nothing.
     */
    private void pintarAviso(class_332 tela) {
        if (legendaDaFoto.isEmpty()) return;
        long e = Motion.now() - avisoDesdeMs;
        if (e < 0 || e > avisoDuraMs) return;
        float tin = Motion.clamp(e / 220f);
        float tout = e > avisoDuraMs - 180 ? Motion.clamp((e - (avisoDuraMs - 180)) / 180f) : 0f;
        if (Motion.reduced()) { tin = 1f; tout = tout > 0 ? 1f : 0f; }
        float alfa = Motion.clamp(Math.min(Motion.OUT_CUBIC.apply(tin), 1f - tout));
        if (alfa <= 0.002f) return;
        int yDeslocado = Math.round((1f - Motion.OUT_BACK.apply(tin)) * 14 + tout * 10);
        int x = molduraX + molduraW / 2;
        // Sits above the dock on home, otherwise just above the navigation bar.
        boolean naHome = appAberto < 0 && !trancado && !callFullscreen();
        int baseY = naHome ? yDaDoca() - 38 : telaY() + telaH() - 20 - 32;
        int y = baseY + yDeslocado;
        final int alturaPilula = 22;
        // Text width plus 42 px leaves room for the check disc and padding.
        final int larguraPilula = field_22793.method_1727(legendaDaFoto) + 42;
        alphaBlock(tela, alfa, () -> {
            int px = x - larguraPilula / 2;
            painel(tela, px, y, larguraPilula, alturaPilula, alturaPilula / 2,
                    comAlfa(0xFF0B0E14, 225), comAlfa(tema().accent, 160));
            disco(tela, px + 15, y + 11, 8, comAlfa(tema().accent, 235));
            certinho(tela, px + 15, y + 11, 0xFF0B0E14);
            escrever(tela, legendaDaFoto, px + 28, y + 7, 0xFFF7F9FC);
        });
    }
    /**
     * Checkmark from two diagonal runs of 1-px-wide rectangles: a 3-step stroke going down-right,
     * then a 4-step stroke rising to the right.
     */
    private static void certinho(class_332 g, int cx, int cy, int cor) {
        for (int i = 0; i < 3; i++) g.method_25294(cx - 4 + i, cy - 1 + i, cx - 3 + i, cy + 1 + i, cor);
        for (int i = 0; i < 4; i++) g.method_25294(cx - 2 + i, cy + 1 - i, cx - 1 + i, cy + 3 - i, cor);
    }
    private void pintarNav(class_332 tela, int mx, int my) {
        int sx = telaX(), sw = telaW();
        int y = telaY() + telaH() - 20;
        int cx = sx + sw / 2;
        boolean escuro = tema().dark;
        tela.method_25294(sx + 1, y, sx + sw - 1, y + 20,
                escuro ? comAlfa(0xFF000000, 125) : comAlfa(0xFFF7F9FC, 200));
        // Back, home and recents hit boxes; these must match the rectangles tested in
        // `cliqueNaBarraDeNavegacao`.
        int[] bx = {cx - 54, cx - 18, cx + 22};
        int[] bw = {32, 36, 32};
        float[] sink = new float[3];
        final int realce = escuro ? 0xFFFFFFFF : 0xFF10131A;
        for (int i = 0; i < 3; i++) {
            float hv = quantoAceso(luzNav, i, dentro(mx, my, bx[i], y, bw[i], 20));
            float pr = navNoDedo == i ? afundaNav.get() : 0f;
            sink[i] = pr;
            // Highlight alpha: up to 40 from hover plus up to 34 from press; each glyph also sinks
            // up to 2 px while pressed.
            int a = Math.round(40 * hv + 34 * pr);
            if (a > 1) painel(tela, bx[i], y + 2, bw[i], 16, 8, comAlfa(realce, a), 0);
        }
        final int gc = comAlfa(escuro ? 0xFFFFFFFF : 0xFF10131A, 225);
        int gy = y + 10;
        {
            // Back glyph: five columns growing taller to the right form a left-pointing triangle.
            int bxc = cx - 54 + 16, gyB = gy + Math.round(sink[0] * 2);
            for (int i = 0; i < 5; i++) tela.method_25294(bxc - 2 + i, gyB - i, bxc - 1 + i, gyB + i + 1, gc);
        }
        {
            // Home glyph is a ring: outer half-width √(20 − dy²), with a hole of √(6 − dy²) on the
            // middle five rows. Example: at dy 0 the half-width is 4 and the hole is 2, so two
            // spans are drawn.
            int gyH = gy + Math.round(sink[1] * 2);
            for (int dy = -4; dy <= 4; dy++) {
                int half = (int) Math.round(Math.sqrt(Math.max(0, 20 - dy * dy)));
                int halfIn = (dy >= -2 && dy <= 2) ? (int) Math.round(Math.sqrt(Math.max(0, 6 - dy * dy))) : -1;
                if (halfIn < 0) tela.method_25294(cx - half, gyH + dy, cx + half + 1, gyH + dy + 1, gc);
                else { tela.method_25294(cx - half, gyH + dy, cx - halfIn, gyH + dy + 1, gc);
                       tela.method_25294(cx + halfIn + 1, gyH + dy, cx + half + 1, gyH + dy + 1, gc); }
            }
        }
        {
            // Recents glyph: a 9×9 square with a 5×5 centre refilled in the background tone,
            // leaving an outline.
            int rxc = cx + 22 + 16, gyR = gy + Math.round(sink[2] * 2);
            tela.method_25294(rxc - 4, gyR - 4, rxc + 5, gyR + 5, gc);
            tela.method_25294(rxc - 2, gyR - 2, rxc + 3, gyR + 3,
                    comAlfa(escuro ? 0xFF10131A : 0xFFF7F9FC, 235));
        }
    }

    /**
     * Press handler; every coordinate below is in device space.
     */
    @Override
    public boolean method_25402(double mx, double my, int botao) {
        // Example: margin 100 and scale 2 map window x 300 to device x 100.
        mx = (mx - margemJanelaX) / escalaDoAparelho;
        my = (my - margemJanelaY) / escalaDoAparelho;

        // Non-left buttons go straight to the superclass with transformed coordinates.
        if (botao != 0) return super.method_25402(mx, my, botao);

        // Each new press starts a fresh gesture: scroll accumulation and page-drag state are
        // reset.
        rolagemAcumX = 0;
        rolagemAcumY = 0;
        rolagemUsada = false;

        appNoDedo = -1;
        puxandoPagina = false;
        puxaPaginaVel = 0;
        puxaPaginaMs = Motion.now();

        // Overlays get first refusal, and a closed overlay is dropped even when it did not consume
        // the press.
        if (seletorAberto != null) {
            boolean pego = seletorAberto.mouseClicked(mx, my, botao);
            if (seletorAberto.isClosed()) seletorAberto = null;
            if (pego) return true;
        }

        if (folhaAberta != null) {
            boolean pego = folhaAberta.mouseClicked(mx, my, botao);
            if (folhaAberta.isClosed()) folhaAberta = null;
            if (pego) return true;
        }

        // Checked before the lock screen so call controls work while locked.
        if (cliqueNaChamada(mx, my)) return true;

        int navY = telaY() + telaH() - 20, cx = molduraX + molduraW / 2;
        // While locked, the lock screen takes every remaining press.
        if (trancado) return cliqueNaTrava(mx, my);

        if (cliqueNaBarraDeNavegacao(mx, my, cx, navY)) return true;

        // The top 27 px strip starts a control-center pull from the current progress, whatever is
        // open.
        if (dentro(mx, my, telaX(), telaY(), telaW(), 27)) {
            puxandoCentral = true;
            centralSaiuDoLugar = false;
            puxaCentralY0 = my;
            puxaCentralP0 = quantoCentral.get();
            puxaCentralBase = puxaCentralP0;
            return true;
        }
        // An open control center or recents panel swallows every press it reaches.
        if (centralAberta) {
            cliqueNaCentral(mx, my);
            return true;
        }
        if (recentesAbertas) {
            cliqueNosRecentes(mx, my);
            return true;
        }
        if (appAberto < 0) return cliqueNaHome(mx, my);

        // Widgets are hit-tested by hand; the first visible widget under the pointer that accepts
        // the press takes focus.
        boolean cliqueEmAlgumWidget = false;
        for (class_4068 r : widgetsDoApp) {
            if (r instanceof class_339 aw && aw.field_22764) {
                boolean sobreEle = mx >= aw.method_46426() && mx < aw.method_46426() + aw.method_25368()
                        && my >= aw.method_46427() && my < aw.method_46427() + aw.method_25364();
                if (!sobreEle) continue;
                cliqueEmAlgumWidget = true;
                if (aw.method_25402(mx, my, botao)) {
                    darFoco(aw);
                    return true;
                }
            }
        }

        DeviceApp aplic = instanciasApp[appAberto];
        if (aplic == null) return super.method_25402(mx, my, botao);

        // Focus is compared before and after, so focus is only cleared when the press hit no
        // widget and the app did not move focus itself.
        class_364 focoAntes = method_25399();
        if (!aplic.mouseClicked(contexto(null), mx, my, botao)) return super.method_25402(mx, my, botao);

        boolean appTrocouFoco = method_25399() != focoAntes;
        if (!cliqueEmAlgumWidget && !appTrocouFoco) darFoco(null);
        return true;
    }

    /**
     * With a PIN pending, only the keypad responds. Torch and camera hit circles get 3 px of slop.
     * The home-indicator area, 120 px wide from `chevronY` − 8 to the bottom, unlocks. A
     * notification card opens its app and marks it read only when the owner is the current player.
     * The now-playing card opens slot 10. Every press is consumed.
     */
    private boolean cliqueNaTrava(double mx, double my) {
        if (DeviceClient.isLockPinPending(dono)) return cliqueNoTeclado(mx, my);

        List<LockGroup> avisos = agruparAvisos();

        LockGeom g = medidasTrava(avisos.size());

        if (dentroDoCirculo(mx, my, g.torchCx(), g.btnCy(), g.btnR() + 3)) {
            return segurarBotaoDaTrava(1);
        }
        if (dentroDoCirculo(mx, my, g.camCx(), g.btnCy(), g.btnR() + 3)) {
            return segurarBotaoDaTrava(2);
        }

        boolean noIndicadorDeHome = dentro(mx, my,
                g.sx() + g.sw() / 2 - 60, g.chevronY() - 8, 120, g.sy() + g.sh() - g.chevronY() + 8);
        if (noIndicadorDeHome) {
            tentarDestravar();
            return true;
        }

        for (int i = 0; i < g.notifShown(); i++) {
            if (dentro(mx, my, g.x(), g.notifCardY(i), g.w(), g.notifH())) {
                if (dono.equals(meuId())) NotificationCenter.markReadByApp(avisos.get(i).appId());
                destravarEabrir(avisos.get(i).indiceDoApp(), avisos.get(i).ref());
                return true;
            }
        }

        if (g.np() && dentro(mx, my, g.x(), g.npY(), g.w(), g.npH())) {
            destravarEabrir(10, "");
            return true;
        }

        if (g.missed() && dentro(mx, my, g.x(), g.missedY(), g.w(), g.missedH())) {
            PocketRinger.clearMissed();
            toast("Missed calls cleared");
        }

        return true;
    }

    /**
     * Records which button is held and when; the release handler clears it.
     */
    private boolean segurarBotaoDaTrava(int qual) {
        botaoTravaNoDedo = qual;
        msBotaoTrava = Motion.now();
        return true;
    }

    /**
     * Home returns home. Recents toggles and closes the control center. Back unwinds: a settings
     * sub-page goes to the hub, an app goes home, bare home calls `method_25419`, otherwise open
     * panels close.
     */
    private boolean cliqueNaBarraDeNavegacao(double mx, double my, int cx, int navY) {
        if (dentro(mx, my, cx - 18, navY, 36, 20)) { afundarNav(1); voltarParaHome(); return true; }
        if (dentro(mx, my, cx + 22, navY, 32, 20)) {
            afundarNav(2);
            definirRecentes(!recentesAbertas);
            definirCentral(false);
            return true;
        }
        if (!dentro(mx, my, cx - 54, navY, 32, 20)) return false;
        afundarNav(0);
        boolean nosAjustesFundo = appAberto >= 0
                && "Settings".equals(LANCADOR[appAberto])
                && instanciasApp[appAberto] instanceof SettingsApp ajustes
                && ajustes.view() != SettingsApp.SettingsView.HUB;
        if (nosAjustesFundo) {
            ((SettingsApp) instanciasApp[appAberto]).resetToHub();
        } else {
            if (appAberto >= 0) voltarParaHome();
            else if (!centralAberta && !recentesAbertas) method_25419();
            else { definirCentral(false); definirRecentes(false); }
        }
        return true;
    }

    /**
     * Index -1 is home.
     */
    private void voltarParaHome() { openApp(-1); }

    /**
     * Slot 8 of the launcher.
     */
    private void abrirAjustes() {
        openApp(8);
    }

    private double rolagemAcumX, rolagemAcumY;
    private boolean rolagemUsada;

    private void darFoco(class_364 alvo) {
        super.method_25395(alvo);
    }

    /**
     * Drag handler; the deltas are divided by the scale as well.
     */
    @Override
    public boolean method_25403(double mx, double my, int botao, double puxaX, double puxaY) {
        mx = (mx - margemJanelaX) / escalaDoAparelho;
        my = (my - margemJanelaY) / escalaDoAparelho;
        puxaX /= escalaDoAparelho;
        puxaY /= escalaDoAparelho;
        if (arrastarPip(mx, my, false)) return true;
        // An active control-center slider takes the drag by X position.
        if (botao == 0 && centralAberta && reguaNoDedo != 0) { aplicarRegua(mx); return true; }

        if (botao == 0 && puxandoCentral) {
            // Travel spans 55% of the screen height minus the top and bottom bars, at least 60 px.
            // Example: `telaH` 300 gives 141.9, so a 71 px pull from 0 reaches 0.5.
            double range = Math.max(60, (telaH() - 22 - 20) * 0.55);
            double p = puxaCentralP0 + (my - puxaCentralY0) / range;
            puxaCentralBase = class_3532.method_15350(p, 0, 1);
            // Past 4 px the pull counts as a move, so release decides by threshold instead of
            // toggling.
            if (Math.abs(my - puxaCentralY0) > 4) centralSaiuDoLugar = true;
            return true;
        }

        if (botao == 0 && centralAberta) {
            CcGeom cg = medidasCentral();
            // Drags over the shade scroll its list.
            if (dentro(mx, my, cg.x(), cg.shadeY(), cg.w(), cg.shadeH())) {
                NotificationShade.dragBy((float) puxaY);
                return true;
            }
        }

        // Deltas accumulate until one gesture claims them for this press.
        if (botao == 0 && !rolagemUsada) {
            rolagemAcumX += puxaX;
            rolagemAcumY += puxaY;
            // While locked with no PIN pending, a 40 px upward swipe unlocks.
            if (trancado && !DeviceClient.isLockPinPending(dono) && rolagemAcumY < -40) {
                rolagemUsada = true;
                tentarDestravar();
                return true;
            }
            if (!trancado && appAberto < 0 && !centralAberta && !recentesAbertas && !buscaAberta) {
                // A page swipe starts after 6 px, only when the horizontal movement dominates, and
                // cancels any icon press.
                if (!puxandoPagina && Math.abs(rolagemAcumX) > 6 && Math.abs(rolagemAcumX) > Math.abs(rolagemAcumY)) {
                    puxandoPagina = true;
                    appNoDedo = -1;
                    afundaIcone.duration(260).easing(Motion.SPRING);
                    afundaIcone.set(0);
                    puxaPaginaBase = assentaPagina.get();
                    puxaPaginaMs = Motion.now();
                }
                if (puxandoPagina) {
                    long n = Motion.now();
                    // Velocity in px/s with dt of at least 1 ms; the offset gets edge resistance
                    // past the first or last page.
                    float dt = Math.max(1, n - puxaPaginaMs) / 1000f;
                    puxaPaginaMs = n;
                    puxaPaginaVel = (float) puxaX / dt;
                    puxaPaginaPx = resistenciaNaBorda(puxaPaginaBase + (float) rolagemAcumX, paginaHome);
                    return true;
                }
            }
        }
        // Unclaimed drags fall through to the open app.
        if (appAberto >= 0 && appAberto < instanciasApp.length && instanciasApp[appAberto] != null) {
            AppContext contexto = contexto(null);
            if (instanciasApp[appAberto].mouseDragged(contexto, mx, my, botao, puxaX, puxaY)) return true;
        }
        return super.method_25403(mx, my, botao, puxaX, puxaY);
    }

    @Override
    public boolean method_25406(double mx, double my, int botao) {
        botaoTravaNoDedo = 0;
        // A picture-in-picture release settles the drag and stops here.
        if (arrastarPip((mx - margemJanelaX) / escalaDoAparelho, (my - margemJanelaY) / escalaDoAparelho, true)) return true;
        if (teclaNoDedo >= 0) { afundaTecla.duration(260).easing(Motion.SPRING); afundaTecla.set(0); }
        if (navNoDedo >= 0) { afundaNav.duration(260).easing(Motion.SPRING); afundaNav.set(0); }
        NotificationShade.fling();
        if (puxandoCentral) {
            puxandoCentral = false;
            // After a real pull, the panel opens past 0.35 progress; a tap on the strip toggles it
            // instead.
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

        // Opens only if the release lands on the same icon and the screen is still unlocked home
        // with no panel open.
        if (appNoDedo >= 0) {
            int aplic = appNoDedo;
            appNoDedo = -1;
            afundaIcone.duration(260).easing(Motion.SPRING);
            afundaIcone.set(0);
            double rlx = (mx - margemJanelaX) / escalaDoAparelho, rly = (my - margemJanelaY) / escalaDoAparelho;
            if (!trancado && appAberto < 0 && !centralAberta && !recentesAbertas && iconeSob(rlx, rly) == aplic) openApp(aplic);
            return true;
        }

        if (iconeNoDedo >= 0 && afundaIcone.target() > 0.5f) { afundaIcone.duration(260).easing(Motion.SPRING); afundaIcone.set(0); }

        // Ending a slider drag; a volume change also calls the options' `method_1640` once,
        // ignoring any throwable.
        if (reguaNoDedo != 0) { if (reguaNoDedo == 1) ClientPrefs.flush(); reguaNoDedo = 0;
            if (volumeMexido) { volumeMexido = false; try { class_310.method_1551().field_1690.method_1640(); } catch (Throwable ignored) {} } }

        if (appAberto >= 0 && instanciasApp[appAberto] != null) {
            double lx = (mx - margemJanelaX) / escalaDoAparelho, ly = (my - margemJanelaY) / escalaDoAparelho;
            if (instanciasApp[appAberto].mouseReleased(contexto(null), lx, ly, botao)) return true;
        }
        return super.method_25406(mx, my, botao);
    }

    /**
     * Wheel input goes to the notification list when the control center is open, or on home page 1
     * while unlocked, before the open app sees it.
     */
    @Override
    public boolean method_25401(double mx, double my, double deltaX, double deltaY) {
        mx = (mx - margemJanelaX) / escalaDoAparelho;
        my = (my - margemJanelaY) / escalaDoAparelho;
        if ((centralAberta || (appAberto < 0 && paginaHome == 1 && !trancado)) && NotificationShade.inList(mx, my)) {
            NotificationShade.wheel(deltaY);
            return true;
        }
        if (appAberto >= 0) {
            DeviceApp aplic = instanciasApp[appAberto];
            if (aplic != null) {
                AppContext contexto = contexto(null);
                if (aplic.mouseScrolled(contexto, mx, my, deltaX, deltaY)) return true;
            }
        }
        return super.method_25401(mx, my, deltaX, deltaY);
    }

}
