package com.lanvotro.gui;
import com.lanvotro.client.ClientPrefs;
import com.lanvotro.client.Ringtones;
import com.lanvotro.gui.apps.SettingsApp;
import com.lanvotro.gui.widgets.BottomSheet;
import com.lanvotro.gui.widgets.PhotoPicker;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * The Celular phone screen: lock screen, home (search, widget, app grid, dock), Control Center,
 * app switcher and the app windows. Mouse coordinates are mapped into phone space through
 * {@link #escalaDoAparelho} and the window margins.
 */
public class CelularScreen extends Screen implements ScreenCallbacks {

    /** Launcher order of app ids; the index is what {@link #openApp} takes. */
    private static final String[] LANCADOR = AppIds.LAUNCHER;

    /** Recents trail: apps opened this session (up to 5 cards are shown). */
    private final List<Integer> trilhaRecentes = new ArrayList<>();
    /** Scale the phone is drawn at; mouse coords are divided by it. */
    private float escalaDoAparelho = 1.0f;
    /** Offset of the scaled phone, for mapping mouse coords into phone space. */
    private int margemJanelaX = 0, margemJanelaY = 0;

    /** Which app window is open (an index into {@link #LANCADOR}), or -1 on the home screen. */
    private int appAberto = -1;
    /** Lock-screen state (also the starting state). */
    private boolean trancado = true;
    /** Control Center / notification shade pulled down. */
    private boolean centralAberta = false;
    /** App switcher (recents) open. */
    private boolean recentesAbertas = false;
    /** Home page: 0 = app grid, 1 = Today (notifications). Tap the page dots to switch. */
    private int paginaHome = 0;
    /** Press feedback: the launcher icon last pressed (-1 none). */
    private int appNoDedo = -1, iconeNoDedo = -1;
    /** Press-dip (0 released -> 1 held) shared by grid and dock icons. */
    private final Motion.Value afundaIcone = new Motion.Value(0f, 90L, Motion.OUT_CUBIC);
    /** Per-launcher-icon hover light (0..1). */
    private final Motion.Value[] luzGrade = valores(LANCADOR.length, 100L);
    /** Per-dock-slot hover light. */
    private final Motion.Value[] luzDoca = valores(8, 100L);
    /** Last seen badge count per launcher icon, and the pop timer started when it changes to a positive count. */
    private final int[] seloAnterior = new int[LANCADOR.length];
    private final Motion.Timer[] popSelo = cronometros(LANCADOR.length);

    /** Bottom-nav tile currently under the finger (-1 = none) and its dip curve. */
    private int navNoDedo = -1;
    private final Motion.Value afundaNav = new Motion.Value(0f, 90L, Motion.OUT_CUBIC);

    /** Flashlight toggle of the Control Center. */
    private static boolean lanternaAcesa = false;
    /** Control-center slider being dragged: 0 = none, 1 = brightness, 2 = volume. */
    private int reguaNoDedo = 0;
    /** Volume slider was dragged. */
    private boolean volumeMexido = false;

    /** Open time per app, in ms. */
    private final Map<Integer, Long> abertoAsMs = new HashMap<>();
    /** A shared {@link BottomSheet} floating over the current app. */
    private BottomSheet folhaAberta;
    /** A photo picker sheet floating over the current app; takes input before {@link #folhaAberta}. */
    private PhotoPicker seletorAberto;
    /** Per-app instances, indexed like {@link #LANCADOR}. */
    private final DeviceApp[] instanciasApp = new DeviceApp[LANCADOR.length];

    /** All home-screen measurements, shared by drawing and hit-testing. */
    private record HomeGeom(int searchY, int widgetY, int widgetH, int gridX, int gridStartY,
                            int cols, int gap, int tileW, int tileH, int rows, int pageIndY,
                            int linhaDaDoca, int alturaDoca) {}


    /** The launcher indices pinned to the dock, in dock order. */
    private static final int[] APPS_DOCA = {0, 1, 2, 10, 8};
    /** The apps not in the dock, shown on the home grid. */
    private static final int[] APPS_GRADE = gradeSemADoca();

    /** Whether the search overlay is open. */
    private boolean buscaAberta = false;

    /** Control Center geometry shared by drawing and hit/drag-testing; shadeY/shadeH is the rect of the
     * {@link NotificationShade} list. */
    private record CcGeom(int x, int y, int w, int tileW, int tileH, int gridY,
                          int briY, int volY, int sliderH, int npY,
                          boolean nowPlaying, int shadeY, int shadeH) {
    }

    // - Recents (app switcher) geometry --------------------------------------------------------

    /** Card-stack geometry for the app switcher, so draw + hit-testing use the exact same numbers. */
    private record RecentsGeom(int x, int y, int w, int cardH, int gap, int listY,
                               int closeX, int closeY, int closeW, int closeH) {
    }

    // - Wheel ----------------------------------------------------------------------------------

    /**
     * Mouse wheel: scrolls the notification list when it is shown, else goes to the open app,
     * else to the screen.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double deltaX, double deltaY) {
        // Maps window coordinates into phone space: the margin is removed before dividing by the
        // scale. For example, with margin 40 and scale 2, window x 240 becomes phone x 100.
        mx = (mx - margemJanelaX) / escalaDoAparelho;
        my = (my - margemJanelaY) / escalaDoAparelho;
        // Notification list: shown in the Control Center and on the Today page of the unlocked home screen.
        if ((centralAberta || (appAberto < 0 && paginaHome == 1 && !trancado))
                && NotificationShade.inList(mx, my)) {
            NotificationShade.wheel(deltaY);
            return true;
        }
        if (appAberto >= 0) {
            DeviceApp aplic = instanciasApp[appAberto];
            if (aplic != null) {
                AppContext contexto = contexto(null); // no GuiGraphics needed just to scroll
                if (aplic.mouseScrolled(contexto, mx, my, deltaX, deltaY)) return true;
            }
        }
        // The converted coordinates go to the base screen, so any children receive phone-space
        // positions.
        return super.mouseScrolled(mx, my, deltaX, deltaY);
    }

    // - Text entry -----------------------------------------------------------------------------

    /**
     * Types a char; a handled printable char (>= space) plays the key tick.
     */
    @Override
    public boolean charTyped(char letra, int mods) {
        boolean escreveu = escreverLetra(letra, mods);
        // Control chars below space are forwarded but make no tick.
        if (escreveu && letra >= ' ') Ringtones.tick();
        return escreveu;
    }

    private boolean escreverLetra(char letra, int mods) {
        // On the unlocked home screen the search takes typed chars first, even when no field has
        // focus.
        if (appAberto < 0 && !trancado && letraNaBusca(letra)) return true; // search builds the home query
        // Forward to the focused field first, else the open app.
        GuiEventListener comFoco = getFocused();
        if (comFoco != null && comFoco.charTyped(letra, mods)) return true;
        if (appAberto >= 0) {
            DeviceApp aplic = instanciasApp[appAberto];
            if (aplic != null) {
                AppContext contexto = contexto(null); // no GuiGraphics needed just to forward a char
                if (aplic.charTyped(contexto, letra, mods)) return true;
            }
        }
        return super.charTyped(letra, mods);
    }

    // - Keys: unlock / back / search / settings / home hot keys --------------------------------

    @Override
    public boolean keyPressed(int tecla, int varredura, int mods) {
        // Open sheets get keys before any field / app / phone-global routing.
        if (seletorAberto != null && seletorAberto.keyPressed(tecla, varredura, mods)) {
            // A sheet may close itself while handling the key; drop the reference so later keys
            // and clicks skip it.
            if (seletorAberto.isClosed()) {
                seletorAberto = null;
            }
            return true;
        }
        if (folhaAberta != null && folhaAberta.keyPressed(tecla, varredura, mods)) {
            // Same as the picker: a closed sheet is released so routing falls through to the app
            // again.
            if (folhaAberta.isClosed()) folhaAberta = null;
            return true;
        }
        // Lock screen: Enter or Space try to unlock.
        if (trancado && (tecla == 257 || tecla == 32)) {
            tentarDestravar();
            return true;
        }
        // Search keys win over the hot keys below, so letters typed into the search box never
        // trigger H, C or the app shortcuts.
        if (appAberto < 0 && !trancado && teclaNaBusca(tecla)) return true; // search first
        // "/" or F3 opens the search on the home screen.
        if (appAberto < 0 && !trancado && !centralAberta && !recentesAbertas
                && (tecla == 47 || tecla == 292)) {
            abrirBusca();
            return true;
        }
        // Esc closes the Control Center and recents.
        if (centralAberta || recentesAbertas) {
            // Esc closes both overlays at once, then stops; it never reaches the app or the
            // close-screen checks below.
            if (tecla == 256) {
                definirCentral(false);
                definirRecentes(false);
                return true;
            }
        }
        // F1 opens Settings on its About page.
        if (tecla == 290 && !trancado) {
            abrirAjustes();
            // Settings may not open (for example, when the slot is empty), so About is only shown
            // when the open instance really is a SettingsApp.
            if (appAberto >= 0 && instanciasApp[appAberto] instanceof SettingsApp ajustes) {
                ajustes.openAbout();
            }
            return true;
        }
        // Home-screen hot keys.
        if (appAberto < 0 && !trancado) {
            // H: toggle Today; C: toggle Control Center.
            if (tecla == 72) {
                irParaPagina(paginaHome == 0 ? 1 : 0);
                return true;
            }
            if (tecla == 67) {
                alternarCentral();
                return true;
            }
            // Hot keys map letters to launcher indices; -1 means the key is not a shortcut.
            int alvo = -1;
            switch (tecla) {
                case 80 -> alvo = 0;
                case 75 -> alvo = 9;
                case 77 -> alvo = 10;
                case 76 -> alvo = 4;
                case 83 -> alvo = 8;
                default -> {
                }
            }
            if (alvo >= 0) {
                openApp(alvo);
                return true;
            }
        }
        // The focused field, then the open app, get the key.
        GuiEventListener comFoco = getFocused();
        if (comFoco != null && comFoco.keyPressed(tecla, varredura, mods)) return true;
        if (appAberto >= 0) {
            DeviceApp aplic = instanciasApp[appAberto];
            if (aplic != null) {
                AppContext contexto = contexto(null); // no GuiGraphics needed just to forward a key
                if (aplic.keyPressed(contexto, tecla, varredura, mods)) return true;
            }
        }
        // Esc during a fullscreen call closes the whole phone screen before the back-to-home case
        // is checked.
        if (tecla == 256 && callFullscreen()) {
            onClose();
            return true;
        }
        // Esc in an app that did not consume it returns home instead of closing the screen.
        if (tecla == 256 && appAberto >= 0) {
            voltarParaHome();
            return true;
        }

        // Movement keys are passed on to the game so the player can still walk; the rest go to the screen.
        if (repassarTeclaDeMovimento(tecla, varredura, true)) return false;
        return super.keyPressed(tecla, varredura, mods);
    }

    /**
     * Releases of movement keys are passed on to the game; the rest go to the screen.
     */
    @Override
    public boolean keyReleased(int tecla, int varredura, int mods) {
        if (repassarTeclaDeMovimento(tecla, varredura, false)) return false;
        return super.keyReleased(tecla, varredura, mods);
    }

    /**
     * Sets the movement/jump/sneak/sprint binding that matches the key as pressed or released
     * (clicking it on press). Returns whether the key is one of those bindings.
     */
    private boolean repassarTeclaDeMovimento(int tecla, int varredura, boolean apertando) {
        try {
            Options opcoes = Minecraft.getInstance().options;
            if (opcoes == null) return false;
            KeyMapping[] teclasDeAndar = {
                    opcoes.keyUp, opcoes.keyDown, opcoes.keyLeft, opcoes.keyRight,
                    opcoes.keyJump, opcoes.keyShift, opcoes.keySprint
            };
            InputConstants.Key codigo = InputConstants.getKey(tecla, varredura);
            for (KeyMapping atalhoDeTecla : teclasDeAndar) {
                if (atalhoDeTecla != null && atalhoDeTecla.matches(tecla, varredura)) {
                    // Sets the binding's held state directly, since the game does not poll keys
                    // while a screen is open; the release path clears it again.
                    KeyMapping.set(codigo, apertando);
                    // A press also counts one click, so single-press actions such as a jump fire
                    // once.
                    if (apertando) KeyMapping.click(codigo);
                    return true;
                }
            }
            return false;
        }
        catch (Throwable ignored) { return false; }
    }

    // - Mouse: home, dock, control center, recents ---------------------------------------------

    /**
     * The phone does not pause the game.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Tap on the home screen: search bar, widget, page dots, app grid and dock.
     */
    private boolean cliqueNaHome(double mx, double my) {
        int x = utilX();
        int w = utilW();

        HomeGeom gm = medidasHome();
        // Search overlay owns the whole surface while open.
        if (buscaAberta) {
            return cliqueNaBusca(mx, my);
        }
        if (paginaHome == 1) {
            // On Today the dots go back to the grid; the same strip on the grid goes to Today
            // further down.
            if (dentro(mx, my, x, gm.pageIndY - 6, w, 16)) {
                irParaPagina(0); // page dots
                return true;
            }
            int[] lista = listaDeHoje(utilY() + 4);
            // The list only takes taps when its height exceeds 60; a shorter list lets taps reach
            // the dock.
            if (lista[1] > 60) {
                if (dentro(mx, my, x, lista[0], w, lista[1])) {
                    // A tap on a card opens its app with the card's ref; any tap in the list is consumed.
                    String openId = NotificationShade.click(contexto(null), mx, my, x, lista[0], w, lista[1]);
                    if (openId != null) {
                        // Unknown ids from a card match no launcher entry and open nothing, but
                        // the tap is still consumed.
                        for (int i = 0; i < LANCADOR.length; i++) {
                            if (LANCADOR[i].equals(openId)) {
                                abrirAppComRef(i, NotificationShade.lastClickedRef());
                                break;
                            }
                        }
                    }
                    return true; // handled, never falls through to the dock behind the list
                }
            }
            return cliqueNaDoca(mx, my, gm.linhaDaDoca, gm.alturaDoca); // dock stays live
        }
        if (dentro(mx, my, x, gm.searchY, w, 22)) {
            abrirBusca();
            return true;
        }
        // Widget: the left block and the right mini block open their apps.
        if (dentro(mx, my, x, gm.widgetY, w - 100, gm.widgetH)) {
            openApp(11);
            return true;
        }
        if (dentro(mx, my, x + w - 92, gm.widgetY, 92, gm.widgetH)) {
            openApp(1);
            return true;
        }
        // Page dots switch to Today.
        if (dentro(mx, my, x, gm.pageIndY - 6, w, 16)) {
            irParaPagina(1);
            return true;
        }
        // Grid slots are filled row by row: slot i sits in column i % cols and row i / cols. With
        // 4 columns, slot 5 is at column 1, row 1.
        for (int i = 0; i < APPS_GRADE.length; i++) {
            int col = i % gm.cols;
            int faixa = i / gm.cols;
            int tx = gm.gridX + col * (gm.tileW + gm.gap);
            int ty = gm.gridStartY + faixa * (gm.tileH + gm.gap);
            if (dentro(mx, my, tx, ty, gm.tileW, gm.tileH)) {
                // A grid tap only dips the icon; opening is left to the release path.
                afundarIcone(APPS_GRADE[i]); // press dip
                return true;
            }
        }
        return cliqueNaDoca(mx, my, gm.linhaDaDoca, gm.alturaDoca);
    }

    /** Dock tap: shared by the app grid and Today. */
    private boolean cliqueNaDoca(double mx, double my, int linhaDaDoca, int alturaDoca) {
        int w = utilW();
        int larguraDoca = Math.min(w - 12, 300);
        int dockX = utilX() + (w - larguraDoca) / 2;
        int[] atalhosDaDoca = appsDaDoca();
        // Integer division leaves a few unused pixels at the right end of the dock. For example, a
        // width of 300 over 5 icons gives slots 60 wide.
        int larguraIcone = larguraDoca / atalhosDaDoca.length;
        for (int i = 0; i < atalhosDaDoca.length; i++) {
            if (dentro(mx, my, dockX + i * larguraIcone, linhaDaDoca, larguraIcone, alturaDoca)) {
                afundarIcone(atalhosDaDoca[i]);
                return true;
            }
        }
        // Every tap that reaches the dock is consumed, even in gaps or outside it, so home taps
        // never fall through to the screen.
        return true; // swallow (dock between icons)
    }

    /** Press dip: pin the pressed icon and start the dip-in curve. */
    private void afundarIcone(int aplic) {
        iconeNoDedo = aplic;
        appNoDedo = aplic;
        // A short ease-out dip as press feedback.
        afundaIcone.duration(90L).easing(Motion.OUT_CUBIC);
        // The dip snaps back to 0 before easing to 1, so a repeated press replays the full dip
        // instead of continuing from the current value.
        afundaIcone.snap(0f);
        afundaIcone.set(1f);
    }

    /**
     * The launcher id under the pointer (grid on the first page, or dock), or -1.
     */
    private int iconeSob(double mx, double my) {
        HomeGeom gm = medidasHome();
        int x = utilX();
        // The grid is only hit-tested on page 0; on Today only the dock can be under the pointer.
        if (paginaHome == 0) {
            for (int i = 0; i < APPS_GRADE.length; i++) {
                int tx = gm.gridX + (i % gm.cols) * (gm.tileW + gm.gap);
                int ty = gm.gridStartY + (i / gm.cols) * (gm.tileH + gm.gap);
                if (dentro(mx, my, tx, ty, gm.tileW, gm.tileH)) return APPS_GRADE[i];
            }
        }
        // The dock math matches cliqueNaDoca and pintarDoca; any change must be made in all three
        // places, or hits and drawing drift apart.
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

    /** Bottom-nav press: pin the dipped tile and start its dip. */
    private void afundarNav(int indice) {
        navNoDedo = indice;
        afundaNav.duration(90L).easing(Motion.OUT_CUBIC);
        // Same restart rule as the icon dip: snap to 0, then ease to 1.
        afundaNav.snap(0f);
        afundaNav.set(1f);
    }

    /** Click in the control center: toggle tiles first, then the two sliders, then the notification list. */
    private void cliqueNaCentral(double mx, double my) {
        CcGeom g = medidasCentral();
        int x = g.x();
        int w = g.w();
        // The four toggles form a 2x2 grid with 8 px gaps. Index order is DND, low power,
        // airplane, then flashlight.
        int col2 = x + g.tileW() + 8;
        int row2 = g.gridY() + g.tileH() + 8;
        int[] tx = {x, col2, x, col2};
        int[] ty = {g.gridY(), g.gridY(), row2, row2};
        for (int i = 0; i < 4; i++) {
            if (!dentro(mx, my, tx[i], ty[i], g.tileW(), g.tileH())) continue;
            switch (i) {
                case 0 -> {
                    boolean next = !ClientPrefs.dnd();
                    ClientPrefs.setDnd(next);
                    toast(next ? "Do not disturb on" : "Do not disturb off");
                }
                case 1 -> alternarEconomia();
                case 2 -> {
                    ClientPrefs.setAviao(!ClientPrefs.aviao());
                    // The toast reads the flag after it is set, so it always shows the new state.
                    toast(ClientPrefs.aviao() ? "Airplane mode on: calls and alerts are silenced" : "Airplane mode off");
                }
                default -> alternarLanterna();
            }
            Ringtones.ui(); // click sound for every toggle
            return;
        }
        if (dentro(mx, my, x, g.briY(), w, g.sliderH())) {
            reguaNoDedo = 1;
            // The first click already applies the value under the pointer; the drag keeps updating
            // it.
            aplicarRegua(mx);
        } else if (dentro(mx, my, x, g.volY(), w, g.sliderH())) {
            reguaNoDedo = 2;
            aplicarRegua(mx);
        } else {
            // Notification list: a tap on a card with an app closes the center and opens that app
            // with the card's ref.
            String openId = NotificationShade.click(contexto(null),
                    mx, my, x, g.shadeY(), w, g.shadeH());
            if (openId != null) {
                for (int i = 0; i < LANCADOR.length; i++) {
                    if (LANCADOR[i].equals(openId)) {
                        // The center closes before the app opens, so the app shows on top without
                        // the shade.
                        definirCentral(false);
                        abrirAppComRef(i, NotificationShade.lastClickedRef());
                        break;
                    }
                }
            }
        }
    }

    /** Slider drag: map the mouse x along the slider onto 0..1 (brightness and volume both applied live). */
    private void aplicarRegua(double mx) {
        CcGeom g = medidasCentral();
        // The pointer's position across the slider width gives a 0..1 value; Math.max keeps a zero
        // width from dividing by zero. For example, 50 px into a 200 px slider gives 0.25.
        float f = Mth.clamp((float) (mx - g.x()) / Math.max(1, g.w()), 0f, 1f);
        if (reguaNoDedo == 1) {
            // Whole percent, only written when it changes.
            int pct = Math.round(f * 100f);
            // The value is rounded to a whole percent, and a drag within the same percent writes
            // nothing.
            if (pct != ClientPrefs.brightness()) ClientPrefs.setBrilhoAoVivo(pct);
        } else if (reguaNoDedo == 2) {
            // Sets the game's master volume directly.
            definirVolumeMestre(f);
            // Records that the master volume was changed from the phone.
            volumeMexido = true;
        }
    }

    private void alternarEconomia() {
        toast(ClientPrefs.alternarEconomia() ? "Low power: 40% brightness, no animations" : "Low power off");
    }

    private void alternarLanterna() {
        // The field is static, so the flashlight state is shared by every instance of this screen
        // until esquecerAlternancias resets it.
        lanternaAcesa = !lanternaAcesa;
        toast(lanternaAcesa ? "Flashlight on (phone screen only)" : "Flashlight off");
    }

    /**
     * Resets the flashlight toggle.
     */
    public static void esquecerAlternancias() {
        lanternaAcesa = false;
    }

    /**
     * Master volume 0..1 from the game options, or 1 if it can't be read.
     */
    private static float volumeMestre() {
        try {
            return ((Double) Minecraft.getInstance().options
                    .getSoundSourceOptionInstance(SoundSource.MASTER).get()).floatValue();
        } catch (Throwable ignored) {
            // Falls back to full volume when the options cannot be read.
            return 1.0f;
        }
    }

    /** Write to vanilla (affects every sound; dragging our slider is the player's choice). */
    private static void definirVolumeMestre(float valor) {
        try {
            Minecraft.getInstance().options.getSoundSourceOptionInstance(SoundSource.MASTER)
                    .set((double) Mth.clamp(valor, 0f, 1f));
        } catch (Throwable ignored) {
        }
    }

    // - Tap a recents card to reopen it ---------------------------------------------------------

    /**
     * Tap in the app switcher: "Close All" empties the trail; otherwise a tap reopens its card.
     */
    private void cliqueNosRecentes(double mx, double my) {
        RecentsGeom rg = medidasRecentes();
        if (dentro(mx, my, rg.closeX(), rg.closeY(), rg.closeW(), rg.closeH())) {
            // Open times are cleared together with the trail, so the two stay in step.
            trilhaRecentes.clear();
            abertoAsMs.clear();
            definirRecentes(false);
            toast("Recent apps closed");
            return;
        }
        int cardY = rg.listY();
        // Only the first 5 cards are hit-tested, matching the number drawn; older entries in the
        // trail cannot be tapped.
        for (int i = 0; i < trilhaRecentes.size() && i < 5; i++) {
            if (dentro(mx, my, rg.x(), cardY, rg.w(), rg.cardH())) {
                openApp(trilhaRecentes.get(i));
                return;
            }
            cardY += rg.cardH() + rg.gap();
        }
    }

    // - Home / launcher (iOS-style app grid) ---------------------------------------------------

    /** The app ids pinned to the bottom dock (see {@link #APPS_DOCA}). */
    private int[] appsDaDoca() {
        return APPS_DOCA;
    }

    /** A floating glass dock row of app icons at {@code linhaDaDoca}. */
    private void pintarDoca(GuiGraphics tela, double mx, double my, int linhaDaDoca, int alturaDoca) {
        int w = utilW();
        int larguraDoca = Math.min(w - 12, 300);
        int dockX = utilX() + (w - larguraDoca) / 2;
        painel(tela, dockX, linhaDaDoca, larguraDoca, alturaDoca, 16, comAlfa(-1, 46), 0);
        tela.fill(dockX + 16, linhaDaDoca + 1, dockX + larguraDoca - 16, linhaDaDoca + 2, comAlfa(-1, 70));
        int[] atalhosDaDoca = appsDaDoca();
        int larguraIcone = larguraDoca / atalhosDaDoca.length;
        for (int i = 0; i < atalhosDaDoca.length; i++) {
            int ix = dockX + i * larguraIcone;
            float hv = quantoAceso(luzDoca, i, dentro(mx, my, ix, linhaDaDoca, larguraIcone, alturaDoca));
            float press = iconeNoDedo == atalhosDaDoca[i] ? afundaIcone.get() : 0f;
            // Hovered icons lift and get a faint glass behind them.
            int gx = ix + (larguraIcone - 44) / 2;
            // Hover lifts the icon up to 2 px; 44 is the dock icon size, centered in its slot.
            int gy = linhaDaDoca + (alturaDoca - 44) / 2 - Math.round(2f * hv);
            if (hv > 0.01f)
                painel(tela, gx - 4, gy - 4, 52, 52, 14, comAlfa(-1, Math.round(30f * hv)), 0);
            pintarIconeSemRotulo(tela, atalhosDaDoca[i], gx, gy, 44, press);
        }
    }

    /** Y of the dock row. */
    private int yDaDoca() {
        return medidasHome().linhaDaDoca;
    }

    /** One home-screen tile: press-dipped icon, hover glass and lift, label, optional badge. */
    private void pintarIconeComRotulo(GuiGraphics tela, int aplic, int x, int y, int w, int h, boolean hover) {
        float hv = quantoAceso(luzGrade, aplic, hover);
        float press = iconeNoDedo == aplic ? afundaIcone.get() : 0f;
        // The icon size is the tile width minus 12, kept between 28 and 44. For example, a 50 px
        // tile gives a 38 px icon.
        int tamIcone = Math.min(44, Math.max(28, w - 12));
        int xIcone = x + (w - tamIcone) / 2;
        int iconY = y + 3 - Math.round(2f * hv); // lift toward the pointer
        if (hv > 0.01f) // faint glass under the lifted icon
            painel(tela, xIcone - 4, iconY - 4, tamIcone + 8, tamIcone + 8, 13,
                    comAlfa(-1, Math.round(34f * hv)), 0);
        pintarIconeAfundado(tela, aplic, xIcone, iconY, tamIcone, press);
        // Label one fixed gap below the icon; if it would cross the tile bottom it is skipped.
        int labelY = iconY + tamIcone + 4;
        // Allows up to 2 px of label overflow before the label is dropped.
        if (labelY + 8 <= y + h + 2) {
            String full = AppIds.label(LANCADOR[aplic]);
            // Shrinking down to 0.78 keeps the whole label; longer names are shortened past that.
            int maxW = w + 6; // allow overflow so long/wide names shrink a little instead of "..."
            int fullW = Math.max(1, font.width(full));
            // The label scale fits the name to maxW but never goes below 0.78. For example, maxW
            // 56 for a name 70 px wide gives 0.8.
            float ls = Mth.clamp((float) maxW / fullW, 0.78f, 1.0f); // smaller for longer names
            // The label is shortened at the unscaled width that fits maxW after scaling.
            String rotulo = encurtar(full, Math.round(maxW / ls));
            int lw = Math.round(font.width(rotulo) * ls);
            int lx = x + (w - lw) / 2;
            textoEscalado(tela, font, rotulo, lx + 1, labelY + 1, ls, comAlfa(-16777216, 110)); // shadow
            textoEscalado(tela, font, rotulo, lx, labelY, ls, comAlfa(-525828, 235));           // label
        }
        pintarSelo(tela, aplic, xIcone, iconY, tamIcone); // notification badge (the app's count)
    }

    /** Icon only (for the dock), same press-dip feedback as the grid tiles. */
    private void pintarIconeSemRotulo(GuiGraphics tela, int aplic, int x, int y, int size, float press) {
        pintarIconeAfundado(tela, aplic, x, y, size, press);
        pintarSelo(tela, aplic, x, y, size);
    }

    /**
     * Draws the app's icon at the given position and size, with blending enabled.
     */
    static void appIcon(GuiGraphics tela, String appId, int x, int y, int size) {
        RenderSystem.enableBlend();
        AppIcons.blit(tela, appId, x, y, size);
    }

    /** {@link #appIcon} at the grid/dock's dip, scaled about the tile center. */
    private void pintarIconeAfundado(GuiGraphics tela, int aplic, int x, int y, int size, float press) {
        // A press near zero skips the pose push and draws plainly.
        if (Math.abs(press) <= 0.002f) {
            pintarQuadradoRedondo(tela, aplic, x, y, size, false);
            return;
        }
        tela.pose().pushPose();
        // A full press shrinks the icon to 94% about its center.
        Motion.scaleAround(tela, x + size / 2f, y + size / 2f, 1f - 0.06f * press);
        try {
            pintarQuadradoRedondo(tela, aplic, x, y, size, false);
        } finally {
            // The pose is popped in finally, so a failing draw cannot leave the stack unbalanced.
            tela.pose().popPose();
        }
    }

    /** Notification badge on an icon, springs in (scale-pop) when its count changes. */
    private void pintarSelo(GuiGraphics tela, int aplic, int xIcone, int iconY, int tamIcone) {
        int selo = contagemDoSelo(aplic);
        // Start a pop when the count changes to a positive value, then spring it in.
        if (selo != seloAnterior[aplic]) {
            seloAnterior[aplic] = selo;
            if (selo > 0) popSelo[aplic].start();
        }
        if (selo <= 0) return;
        // The badge label is capped at "99+"; its width is at least 12 px.
        String rotulo = selo > 99 ? "99+" : String.valueOf(selo);
        int bw = Math.max(12, font.width(rotulo) + 6);
        int bx = xIcone + tamIcone - bw + 4;
        int by = iconY - 4;
        // Springy pop 0.4 -> 1.0 about the badge center (only while animating; 1.0 is a no-op).
        float pop = popSelo[aplic].t(260L, Motion.SPRING);
        // The pop runs from 40% to full size; popping checks that the scale is within 0.5% of 1
        // before it skips the transform.
        float scale = 0.4f + 0.6f * pop;
        boolean popping = scale < 0.995f || scale > 1.005f;
        if (popping) {
            tela.pose().pushPose();
            Motion.scaleAround(tela, bx + bw / 2f, by + 6f, scale);
        }
        boolean naoLido = aplic == 1 || aplic == 3 || aplic == 0; // red badge for these apps
        painel(tela, bx, by, bw, 12, 6, naoLido ? -1096636 : comAlfa(tema().accent, 245), 0);
        textoNoMeio(tela, rotulo, bx, by + 2, bw, naoLido ? -1 : -16052716);
        if (popping) tela.pose().popPose();
    }

    /**
     * App icon of a launcher slot; the hover flag is not used.
     */
    private void pintarQuadradoRedondo(GuiGraphics tela, int aplic, int x, int y, int size, boolean ignorado) {
        appIcon(tela, LANCADOR[aplic], x, y, size);
    }

}
