/*
 * Runs the phone screen's input and part of its drawing: typing and key presses are offered in a
 * fixed priority order to the open overlays, the lock screen, the home search, shortcut keys, the
 * focused widget and finally the open app. Taps are hit-tested against the home screen (search
 * bar, widgets, page indicator, icon grid and dock), the control center and the recent-apps list,
 * using geometry from medidasHome, medidasCentral and medidasRecentes. appAberto, trancado,
 * paginaHome, centralAberta and recentesAbertas decide which branch applies. Icon drawing shares
 * per-app animation state: iconeNoDedo with afundaIcone for the press, luzGrade and luzDoca for
 * hover, and seloAnterior with popSelo for badges.
 */
package fab.celular.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import fab.celular.client.ClientPrefs;
import fab.celular.client.Ringtones;
import fab.celular.gui.apps.SettingsApp;
import fab.celular.gui.widgets.BottomSheet;
import fab.celular.gui.widgets.PhotoPicker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_332;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_364;
import net.minecraft.class_3675;
import net.minecraft.class_437;

/**
 * The phone: an in-game screen with a lock screen, a home screen (search bar, widgets, icon grid,
 * dock, page indicator), in-app screens, a control center and recent apps.
 */
public class CelularScreen extends class_437 implements ScreenCallbacks {

    /** The launcher's apps, by position. */
    private static final String[] LANCADOR = AppIds.LAUNCHER;
    /**
     * Launcher indices of recently opened apps. A recents card tap passes the entry straight to
     * openApp, only the first five are hit-tested, and the close button empties the list.
     */
    private final List<Integer> trilhaRecentes = new ArrayList<>();

    /** The open app; -1 is the home screen. */
    private int appAberto = -1;
    /**
     * Starts true, so the phone opens locked. While locked, Enter or Space go to tentarDestravar
     * and none of the home shortcuts or search keys apply.
     */
    private boolean trancado = true;

    /**
     * While this or recentesAbertas is true, Esc closes both, and the search shortcut is ignored.
     */
    private boolean centralAberta = false;
    private boolean recentesAbertas = false;
    /**
     * Home page: 0 shows widgets and the icon grid, 1 shows today's notification list;
     * irParaPagina switches between them.
     */
    private int paginaHome = 0;
    private int appNoDedo = -1;
    /**
     * Set together with appNoDedo by afundarIcone; picks the single icon that draws the
     * afundaIcone press scale.
     */
    private int iconeNoDedo = -1;
    /**
     * Press progress from 0 to 1 over 90 ms; pintarIconeAfundado shrinks the icon by 6% of this
     * value.
     */
    private final Motion.Value afundaIcone = new Motion.Value(0f, 90L, Motion.OUT_CUBIC);
    /**
     * Hover glow per launcher index, read through quantoAceso for grid icons.
     */
    private final Motion.Value[] luzGrade = valores(CelularScreen.LANCADOR.length, 100L);
    /**
     * Hover glow per dock slot, indexed by slot position, not app index.
     */
    private final Motion.Value[] luzDoca = valores(8, 100L);
    /**
     * The last badge count drawn per app; a change to a positive count restarts that app's popSelo
     * timer.
     */
    private final int[] seloAnterior = new int[CelularScreen.LANCADOR.length];
    private final Motion.Timer[] popSelo = cronometros(CelularScreen.LANCADOR.length);
    private int navNoDedo = -1;
    private final Motion.Value afundaNav = new Motion.Value(0f, 90L, Motion.OUT_CUBIC);

    /**
     * Static, so the flashlight state outlives any one screen; esquecerAlternancias clears it.
     */
    private static boolean lanternaAcesa = false;
    private int reguaNoDedo = 0; // 1 brightness slider, 2 volume slider
    /**
     * Set whenever the volume slider writes the master volume.
     */
    private boolean volumeMexido = false;
    /**
     * Cleared together with trilhaRecentes when the recents close button is tapped.
     */
    private final Map<Integer, Long> abertoAsMs = new HashMap<>();
    /**
     * An open bottom sheet gets keys before everything except the photo picker, and is dropped
     * here once it reports closed.
     */
    private BottomSheet folhaAberta;
    private PhotoPicker seletorAberto;
    /**
     * One slot per launcher position; input is passed to the open app's slot only when it is
     * non-null.
     */
    private final DeviceApp[] instanciasApp = new DeviceApp[CelularScreen.LANCADOR.length];

    /**
     * Home layout shared by the hit tests, so taps land on the same tiles, page indicator and dock
     * row.
     */
    private record HomeGeom(int searchY, int widgetY, int widgetH, int gridX, int gridStartY, int cols, int gap,
            int tileW, int tileH, int rows, int pageIndY, int linhaDaDoca, int alturaDoca) {}

    /**
     * Launcher indices shown in the dock, left to right; the grid's list comes from gradeSemADoca.
     */
    private static final int[] APPS_DOCA = {0, 1, 2, 10, 8};
    private static final int[] APPS_GRADE = gradeSemADoca();

    /**
     * While true, every home-screen tap goes only to cliqueNaBusca.
     */
    private boolean buscaAberta = false;

    private record CcGeom(int x, int y, int w, int tileW, int tileH, int gridY, int briY, int volY, int sliderH,
            int npY, boolean nowPlaying, int shadeY, int shadeH) {}

    private record RecentsGeom(int x, int y, int w, int cardH, int gap, int listY, int closeX, int closeY, int closeW,
            int closeH) {}

    /** Typing: ticks on every printable character that was taken. */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        // The tick sound plays only for characters at or above space, so control characters that
        // were taken stay silent.
        boolean escreveu = escreverLetra(chr, modifiers);
        if (escreveu && chr >= ' ') {
            Ringtones.tick();
        }
        return escreveu;
    }

    private boolean escreverLetra(char chr, int modifiers) {
        // On the unlocked home screen the inline search gets each character first, then the
        // focused widget, the open app, and finally the default handling.
        if (appAberto < 0 && !trancado && letraNaBusca(chr)) {
            return true;
        }
        class_364 foco = method_25399();
        if (foco != null && foco.method_25400(chr, modifiers)) {
            return true;
        }
        if (appAberto >= 0) {
            DeviceApp app = instanciasApp[appAberto];
            if (app != null && app.charTyped(contexto(null), chr, modifiers)) {
                return true;
            }
        }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The photo picker comes before the bottom sheet; each is forgotten as soon as it closes
        // after handling a key.
        if (seletorAberto != null && seletorAberto.keyPressed(keyCode, scanCode, modifiers)) {
            if (seletorAberto.isClosed()) {
                seletorAberto = null;
            }
            return true;
        }
        if (folhaAberta != null && folhaAberta.keyPressed(keyCode, scanCode, modifiers)) {
            if (folhaAberta.isClosed()) {
                folhaAberta = null;
            }
            return true;
        }
        // The lock screen: Enter or Space tries to unlock it.
        if (trancado && (keyCode == 257 || keyCode == 32)) {
            tentarDestravar();
            return true;
        }

        // Search keys come before the shortcuts below, so search sees them first while it handles
        // them.
        if (appAberto < 0 && !trancado && teclaNaBusca(keyCode)) {
            return true;
        }
        // Key code 47 or 292 opens the search only on the plain home screen, with neither the
        // shade nor the recents open.
        if (appAberto < 0 && !trancado && !centralAberta && !recentesAbertas
                && (keyCode == 47 || keyCode == 292)) {
            abrirBusca();
            return true;
        }

        // Esc closes the shade and the recents screen before the phone itself
        if ((centralAberta || recentesAbertas) && keyCode == 256) {
            definirCentral(false);
            definirRecentes(false);
            return true;
        }
        // F1 opens Settings at About, as long as we are not locked.
        if (keyCode == 290 && !trancado) {
            abrirAjustes();
            // The About page is opened only if abrirAjustes left a SettingsApp as the open app.
            if (appAberto >= 0 && instanciasApp[appAberto] instanceof SettingsApp ajustes) {
                ajustes.openAbout();
            }
            return true;
        }
        // Key code 72 flips between home pages 0 and 1; 67 toggles the control center.
        if (appAberto < 0 && !trancado && keyCode == 72) {
            irParaPagina(paginaHome == 0 ? 1 : 0);
            return true;
        }
        if (appAberto < 0 && !trancado && keyCode == 67) {
            alternarCentral();
            return true;
        }
        // Single-key app shortcuts on the unlocked home screen, mapped to launcher indices; for
        // example key code 76 opens index 4.
        if (appAberto < 0 && !trancado) {
            int alvo = -1;
            switch (keyCode) {
                case 76 -> alvo = 4;
                case 77 -> alvo = 10;
                case 83 -> alvo = 8;
                case 80 -> alvo = 0;
                case 75 -> alvo = 9;
                default -> { }
            }
            if (alvo >= 0) {
                openApp(alvo);
                return true;
            }
        }
        // Shortcuts run first, so on the unlocked home screen those keys never reach the focused
        // widget.
        class_364 foco = method_25399();
        if (foco != null && foco.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (appAberto >= 0) {
            DeviceApp app = instanciasApp[appAberto];
            if (app != null && app.keyPressed(contexto(null), keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        // Esc during a fullscreen call closes the phone.
        if (keyCode == 256 && callFullscreen()) {
            method_25419();
            return true;
        }
        // Then Esc closes the open app and goes back home. keyCode 256 is Esc.
        if (keyCode == 256 && appAberto >= 0) {
            voltarParaHome();
            return true;
        }
        // The movement keys drive the character even though the phone is open.
        if (repassarTeclaDeMovimento(keyCode, scanCode, true)) {
            return false;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        // Releases are forwarded with apertando false, so a key held while the phone was open is
        // let go as well.
        if (repassarTeclaDeMovimento(keyCode, scanCode, false)) {
            return false;
        }
        return super.method_16803(keyCode, scanCode, modifiers);
    }

    /**
     * Hands a movement key (forward, back, left, right, jump, sneak, sprint) back to the game, so
     * the character keeps moving behind an open app. Returns whether the key was one of them.
     */
    private boolean repassarTeclaDeMovimento(int keyCode, int scanCode, boolean apertando) {
        // Any failure, including missing options, is swallowed and the key is treated as not a
        // movement key.
        try {
            class_315 opcoes = class_310.method_1551().field_1690;
            if (opcoes == null) {
                return false;
            }
            // Seven bindings are checked in order; a null entry is skipped, and the first match
            // wins.
            class_304[] teclasDeAndar = {opcoes.field_1894, opcoes.field_1881, opcoes.field_1913, opcoes.field_1849,
                    opcoes.field_1903, opcoes.field_1832, opcoes.field_1867};
            class_3675.class_306 codigo = class_3675.method_15985(keyCode, scanCode);
            for (class_304 atalhoDeTecla : teclasDeAndar) {
                if (atalhoDeTecla != null && atalhoDeTecla.method_1417(keyCode, scanCode)) {
                    // Sets the held state for the matched key; only presses add one click on top.
                    class_304.method_1416(codigo, apertando);
                    // A press also counts as a single click of the key.
                    if (apertando) {
                        class_304.method_1420(codigo);
                    }
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // no game options available
        }
        return false;
    }

    /** The game keeps running while the phone is open. */
    public boolean method_25421() {
        return false;
    }

    // ==== home-screen hit testing ====

    private boolean cliqueNaHome(double mx, double my) {
        // Tap order on the home screen: search overlay, then page 1 or, on page 0, the search bar,
        // the widgets, the page indicator and the grid, and the dock last.
        int x = utilX();
        int w = utilW();
        HomeGeom gm = medidasHome();

        if (buscaAberta) {
            return cliqueNaBusca(mx, my);
        }

        // page 1: today's notification list
        if (paginaHome == 1) {
            // On page 1 the same 16-pixel band around the page indicator leads back to page 0.
            if (dentro(mx, my, x, gm.pageIndY - 6, w, 16)) {
                irParaPagina(0);
                return true;
            }
            // listaDeHoje gives the list's top and height; cards are hit-tested only when the
            // height is over 60 pixels, and any tap inside the list is consumed even if no app
            // matches.
            int[] lista = listaDeHoje(utilY() + 4);
            if (lista[1] > 60 && dentro(mx, my, x, lista[0], w, lista[1])) {
                // The notification cards: tap one and it opens the app, at the item behind the card.
                String openId = NotificationShade.click(contexto(null), mx, my, x, lista[0], w, lista[1]);
                if (openId != null) {
                    for (int j = 0; j < LANCADOR.length; j++) {
                        if (LANCADOR[j].equals(openId)) {
                            abrirAppComRef(j, NotificationShade.lastClickedRef());
                            return true;
                        }
                    }
                    return true;
                }
                return true;
            }
            return cliqueNaDoca(mx, my, gm.linhaDaDoca, gm.alturaDoca);
        }

        // search bar -> inline search
        if (dentro(mx, my, x, gm.searchY, w, 22)) {
            abrirBusca();
            return true;
        }
        // the wide widget -> app 11
        if (dentro(mx, my, x, gm.widgetY, w - 100, gm.widgetH)) {
            openApp(11);
            return true;
        }
        // the small widget on the right -> app 1
        if (dentro(mx, my, x + w - 92, gm.widgetY, 92, gm.widgetH)) {
            openApp(1);
            return true;
        }
        // page indicator -> page 1
        if (dentro(mx, my, x, gm.pageIndY - 6, w, 16)) {
            irParaPagina(1);
            return true;
        }
        // the icon grid
        for (int i = 0; i < APPS_GRADE.length; i++) {
            int col = i % gm.cols;
            int faixa = i / gm.cols;
            int tx = gm.gridX + col * (gm.tileW + gm.gap);
            int ty = gm.gridStartY + faixa * (gm.tileH + gm.gap);
            if (dentro(mx, my, tx, ty, gm.tileW, gm.tileH)) {
                // A grid tap only starts the press state here; this method does not call openApp.
                afundarIcone(APPS_GRADE[i]);
                return true;
            }
        }
        // The dock always returns true, so every tap on the home screen is consumed.
        return cliqueNaDoca(mx, my, gm.linhaDaDoca, gm.alturaDoca);
    }

    /** Hit test for the dock at the bottom; the dock always takes the click. */
    private boolean cliqueNaDoca(double mx, double my, int linhaDaDoca, int alturaDoca) {
        int w = utilW();
        // The dock is at most 300 pixels wide and centered; each slot is the width divided by the
        // number of dock apps, so with w = 320 and five apps the dock starts 10 pixels in and each
        // slot is 60 wide.
        int larguraDoca = Math.min(w - 12, 300);
        int dockX = utilX() + (w - larguraDoca) / 2;
        int[] atalhosDaDoca = appsDaDoca();
        int larguraIcone = larguraDoca / atalhosDaDoca.length;
        for (int i = 0; i < atalhosDaDoca.length; i++) {
            if (dentro(mx, my, dockX + i * larguraIcone, linhaDaDoca, larguraIcone, alturaDoca)) {
                afundarIcone(atalhosDaDoca[i]);
                return true;
            }
        }
        // Returns true even when no slot was hit.
        return true;
    }

    /** Marks an app icon as pressed and starts its press-down animation. */
    private void afundarIcone(int aplic) {
        iconeNoDedo = aplic;
        appNoDedo = aplic;
        // Snapping to 0 before setting 1 restarts the press animation even if the previous press
        // had not finished.
        afundaIcone.duration(90L).easing(Motion.OUT_CUBIC);
        afundaIcone.snap(0f);
        afundaIcone.set(1f);
    }

    /** The app whose icon is under the pointer (grid on page 0, or the dock), or -1. */
    private int iconeSob(double mx, double my) {
        HomeGeom gm = medidasHome();
        int x = utilX();
        if (paginaHome == 0) {
            for (int i = 0; i < APPS_GRADE.length; i++) {
                int tx = gm.gridX + (i % gm.cols) * (gm.tileW + gm.gap);
                int ty = gm.gridStartY + (i / gm.cols) * (gm.tileH + gm.gap);
                if (dentro(mx, my, tx, ty, gm.tileW, gm.tileH)) {
                    return APPS_GRADE[i];
                }
            }
        }
        int w = utilW();
        int larguraDoca = Math.min(w - 12, 300);
        int dockX = x + (w - larguraDoca) / 2;
        int[] atalhosDaDoca = appsDaDoca();
        int larguraIcone = larguraDoca / atalhosDaDoca.length;
        for (int i = 0; i < atalhosDaDoca.length; i++) {
            if (dentro(mx, my, dockX + i * larguraIcone, gm.linhaDaDoca, larguraIcone, gm.alturaDoca)) {
                return atalhosDaDoca[i];
            }
        }
        return -1;
    }

    /** Marks a navigation button as pressed and starts its press-down animation. */
    private void afundarNav(int indice) {
        // snap then set restarts the press animation on each call, as for icons.
        navNoDedo = indice;
        afundaNav.duration(90L).easing(Motion.OUT_CUBIC);
        afundaNav.snap(0f);
        afundaNav.set(1f);
    }

    /**
     * Four tiles in a 2 by 2 grid with 8-pixel gaps: do not disturb, low power, airplane mode and
     * the flashlight. Each tap plays the UI sound and ends the handling.
     */
    private void cliqueNaCentral(double mx, double my) {
        CcGeom g = medidasCentral();
        int x = g.x();
        int w = g.w();
        int col2 = x + g.tileW() + 8;
        int row2 = g.gridY() + g.tileH() + 8;
        int[] tx = {x, col2, x, col2};
        int[] ty = {g.gridY(), g.gridY(), row2, row2};
        for (int i = 0; i < 4; i++) {
            if (dentro(mx, my, tx[i], ty[i], g.tileW(), g.tileH())) {
                switch (i) {
                    case 0 -> {
                        boolean next = !ClientPrefs.dnd();
                        ClientPrefs.setDnd(next);
                        toast(next ? "Do not disturb on" : "Do not disturb off");
                    }
                    case 1 -> alternarEconomia();
                    case 2 -> {
                        ClientPrefs.setAviao(!ClientPrefs.aviao());
                        // The toast reads the airplane setting after the change, so it reports the
                        // new state.
                        toast(ClientPrefs.aviao()
                                ? "Airplane mode on: calls and alerts are silenced" : "Airplane mode off");
                    }
                    default -> alternarLanterna();
                }
                Ringtones.ui();
                return;
            }
        }
        // sliders: grab and apply at once, then keep applying while dragging
        if (dentro(mx, my, x, g.briY(), w, g.sliderH())) {
            reguaNoDedo = 1;
            aplicarRegua(mx);
            return;
        }
        if (dentro(mx, my, x, g.volY(), w, g.sliderH())) {
            reguaNoDedo = 2;
            aplicarRegua(mx);
            return;
        }
        // a notification card: opens its app at the item it refers to
        String openId = NotificationShade.click(contexto(null), mx, my, x, g.shadeY(), w, g.shadeH());
        if (openId != null) {
            for (int j = 0; j < LANCADOR.length; j++) {
                if (LANCADOR[j].equals(openId)) {
                    definirCentral(false);
                    abrirAppComRef(j, NotificationShade.lastClickedRef());
                    return;
                }
            }
        }
    }

    /** Maps the mouse x to the slider fraction and applies it live. */
    private void aplicarRegua(double mx) {
        CcGeom g = medidasCentral();
        // Example: x = 100, w = 200 and mouse x = 150 give f = 0.25 and brightness 25%; the max of
        // 1 keeps a zero width from dividing by zero.
        float f = class_3532.method_15363((float) (mx - g.x()) / Math.max(1, g.w()), 0f, 1f);
        if (reguaNoDedo == 1) {
            int pct = Math.round(f * 100f);
            // Brightness is written only when the rounded percent changes, so small drags within
            // the same percent do nothing.
            if (pct != ClientPrefs.brightness()) {
                ClientPrefs.setBrilhoAoVivo(pct);
            }
        } else if (reguaNoDedo == 2) {
            // Volume slider: drives the master volume in real time.
            definirVolumeMestre(f);
            volumeMexido = true;
        }
    }

    private void alternarEconomia() {
        // The toggle returns the new low-power state, which picks the message.
        toast(ClientPrefs.alternarEconomia()
                ? "Low power: 40% brightness, no animations" : "Low power off");
    }

    private void alternarLanterna() {
        lanternaAcesa = !lanternaAcesa;
        toast(lanternaAcesa ? "Flashlight on (phone screen only)" : "Flashlight off");
    }

    /** Turns the flashlight toggle back off. */
    public static void esquecerAlternancias() {
        lanternaAcesa = false;
    }

    /** The master sound volume, 0..1. */
    private static float volumeMestre() {
        // Reads the master sound option; any failure reports full volume, 1.
        try {
            return ((Double) class_310.method_1551().field_1690
                    .method_45578(class_3419.field_15250).method_41753()).floatValue();
        } catch (Throwable ignored) {
            return 1f;
        }
    }

    private static void definirVolumeMestre(float valor) {
        // The value is clamped to 0..1 before it is written, and any failure is ignored.
        try {
            class_310.method_1551().field_1690
                    .method_45578(class_3419.field_15250)
                    .method_41748((double) class_3532.method_15363(valor, 0f, 1f));
        } catch (Throwable ignored) {
        }
    }

    // ==== recent apps ====

    private void cliqueNosRecentes(double mx, double my) {
        RecentsGeom rg = medidasRecentes();
        // The close button clears both the recents trail and the open times, then hides the
        // recents.
        if (dentro(mx, my, rg.closeX(), rg.closeY(), rg.closeW(), rg.closeH())) {
            trilhaRecentes.clear();
            abertoAsMs.clear();
            definirRecentes(false);
            toast("Recent apps closed");
            return;
        }
        int cardY = rg.listY();
        // at most five cards are shown
        for (int i = 0; i < trilhaRecentes.size() && i < 5; i++) {
            if (dentro(mx, my, rg.x(), cardY, rg.w(), rg.cardH())) {
                openApp(trilhaRecentes.get(i));
                return;
            }
            cardY += rg.cardH() + rg.gap();
        }
    }

    // ==== drawing ====

    private int[] appsDaDoca() {
        return APPS_DOCA;
    }

    /**
     * Draws the dock panel, a faint line inset 16 pixels from each end, then one 44-pixel icon
     * centered in each slot.
     */
    private void pintarDoca(class_332 tela, double mx, double my, int linhaDaDoca, int alturaDoca) {
        int w = utilW();
        int larguraDoca = Math.min(w - 12, 300);
        int dockX = utilX() + (w - larguraDoca) / 2;
        painel(tela, dockX, linhaDaDoca, larguraDoca, alturaDoca, 16, comAlfa(-1, 46), 0);
        tela.method_25294(dockX + 16, linhaDaDoca + 1, dockX + larguraDoca - 16, linhaDaDoca + 2, comAlfa(-1, 70));
        int[] atalhosDaDoca = appsDaDoca();
        int larguraIcone = larguraDoca / atalhosDaDoca.length;
        for (int i = 0; i < atalhosDaDoca.length; i++) {
            int ix = dockX + i * larguraIcone;
            float hv = quantoAceso(luzDoca, i, dentro(mx, my, ix, linhaDaDoca, larguraIcone, alturaDoca));
            float press = iconeNoDedo == atalhosDaDoca[i] ? afundaIcone.get() : 0f;
            // Example: a 60-pixel slot leaves the icon 8 pixels from the slot's left edge.
            int gx = ix + (larguraIcone - 44) / 2;
            // hovered icons lift up to 2px
            int gy = linhaDaDoca + (alturaDoca - 44) / 2 - Math.round(2f * hv);
            if (hv > 0.01f) {
                // The glow panel is drawn only once hover passes 0.01, and its alpha grows with
                // the hover value up to 30.
                painel(tela, gx - 4, gy - 4, 52, 52, 14, comAlfa(-1, Math.round(30f * hv)), 0);
            }
            pintarIconeSemRotulo(tela, atalhosDaDoca[i], gx, gy, 44, press);
        }
    }

    private int yDaDoca() {
        return medidasHome().linhaDaDoca;
    }

    private void pintarIconeComRotulo(class_332 tela, int aplic, int x, int y, int w, int h, boolean hover) {
        float hv = quantoAceso(luzGrade, aplic, hover);
        float press = iconeNoDedo == aplic ? afundaIcone.get() : 0f;
        // Icon size is the tile width minus 12, clamped to 28..44; a 50-pixel tile gets a 38-pixel
        // icon.
        int tamIcone = Math.min(44, Math.max(28, w - 12));
        int xIcone = x + (w - tamIcone) / 2;
        int iconY = y + 3 - Math.round(2f * hv);
        if (hv > 0.01f) {
            painel(tela, xIcone - 4, iconY - 4, tamIcone + 8, tamIcone + 8, 13, comAlfa(-1, Math.round(34f * hv)), 0);
        }
        pintarIconeAfundado(tela, aplic, xIcone, iconY, tamIcone, press);
        int labelY = iconY + tamIcone + 4;
        // the label is drawn only if it fits in the tile
        if (labelY + 8 <= y + h + 2) {
            String full = AppIds.label(LANCADOR[aplic]);
            int maxW = w + 6;
            int fullW = Math.max(1, field_22793.method_1727(full));
            // long labels shrink down to 78% before being shortened
            float ls = class_3532.method_15363((float) maxW / fullW, 0.78f, 1f);
            String rotulo = encurtar(full, Math.round(maxW / ls));
            int lw = Math.round(field_22793.method_1727(rotulo) * ls);
            int lx = x + (w - lw) / 2;
            // The same text is drawn twice, a dark copy one pixel down and right as a shadow, then
            // the light text.
            textoEscalado(tela, field_22793, rotulo, lx + 1, labelY + 1, ls, comAlfa(-16777216, 110));
            textoEscalado(tela, field_22793, rotulo, lx, labelY, ls, comAlfa(-525828, 235));
        }
        pintarSelo(tela, aplic, xIcone, iconY, tamIcone);
    }

    private void pintarIconeSemRotulo(class_332 tela, int aplic, int x, int y, int size, float press) {
        pintarIconeAfundado(tela, aplic, x, y, size, press);
        pintarSelo(tela, aplic, x, y, size);
    }

    static void appIcon(class_332 tela, String appId, int x, int y, int size) {
        // Blending is enabled before the icon texture is drawn.
        RenderSystem.enableBlend();
        AppIcons.blit(tela, appId, x, y, size);
    }

    /** Draws an icon shrunk around its center by up to 6% while pressed. */
    private void pintarIconeAfundado(class_332 tela, int aplic, int x, int y, int size, float press) {
        // Near-zero press skips the pose push and scale, drawing the icon directly.
        if (Math.abs(press) <= 0.002f) {
            pintarQuadradoRedondo(tela, aplic, x, y, size, false);
            return;
        }
        // Push and pop in a finally block keep the pose stack balanced even if drawing throws.
        tela.method_51448().method_22903();
        Motion.scaleAround(tela, x + size / 2f, y + size / 2f, 1f - 0.06f * press);
        try {
            pintarQuadradoRedondo(tela, aplic, x, y, size, false);
        } finally {
            tela.method_51448().method_22909();
        }
    }

    /** The count badge at the icon's top-right corner; it pops in when the count goes up from zero or changes. */
    private void pintarSelo(class_332 tela, int aplic, int xIcone, int iconY, int tamIcone) {
        int badge = contagemDoSelo(aplic);
        // A drop to zero is recorded without animation; any change to a positive count restarts
        // the pop.
        if (badge != seloAnterior[aplic]) {
            seloAnterior[aplic] = badge;
            if (badge > 0) {
                popSelo[aplic].start();
            }
        }
        if (badge <= 0) {
            return;
        }
        // Counts above 99 show as "99+", and the badge is at least 12 pixels wide.
        String rotulo = badge > 99 ? "99+" : String.valueOf(badge);
        int bw = Math.max(12, field_22793.method_1727(rotulo) + 6);
        int bx = xIcone + tamIcone - bw + 4;
        int by = iconY - 4;
        float pop = popSelo[aplic].t(260L, Motion.SPRING);
        // The scale grows from 0.4 to 1 as the spring timer runs; the pose is pushed only while it
        // differs from 1.
        float scale = 0.4f + 0.6f * pop;
        boolean popping = scale < 0.995f || scale > 1.005f;
        if (popping) {
            tela.method_51448().method_22903();
            Motion.scaleAround(tela, bx + bw / 2f, by + 6f, scale);
        }
        // Launcher indices 0, 1 and 3 use a fixed badge colour with a light label; the others use
        // the theme accent with a dark label.
        boolean naoLido = aplic == 1 || aplic == 3 || aplic == 0;
        painel(tela, bx, by, bw, 12, 6, naoLido ? -1096636 : comAlfa(tema().accent, 245), 0);
        textoNoMeio(tela, rotulo, bx, by + 2, bw, naoLido ? -1 : -16052716);
        if (popping) {
            tela.method_51448().method_22909();
        }
    }

    private void pintarQuadradoRedondo(class_332 tela, int aplic, int x, int y, int size, boolean hover) {
        // Draws the launcher's icon for this index through appIcon.
        appIcon(tela, LANCADOR[aplic], x, y, size);
    }
}
