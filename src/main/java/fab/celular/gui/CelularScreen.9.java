/*
 * Draws a phone over the game and runs its navigation: frame geometry, lock state, the open app,
 * home paging, the notification shade, the recents overlay and toasts. openApp drives navigation.
 * It closes the previous app instance, shuts both overlays, updates the recents trail and open
 * timestamps, picks the enter or exit animation, then hands the new app a fresh context. Layout
 * helpers derive the screen and content areas from the frame rectangle with fixed insets. Clipping
 * helpers turn those logical coordinates into window pixels using the device scale and window
 * offsets. The drawing helpers share one theme, cached by theme id and accent.
 */
package fab.celular.gui;

import fab.celular.CelularMod;
import fab.celular.client.ClientPrefs;
import fab.celular.client.MarcasDoMensageiro;
import fab.celular.client.PocketRinger;
import fab.celular.client.Ringtones;
import fab.celular.client.SocialLeitura;
import fab.celular.data.DeviceView;
import fab.celular.data.calls.CallView;
import fab.celular.data.chat.ChatRegras;
import fab.celular.data.chat.GroupView;
import fab.celular.data.chat.ThreadView;
import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.gui.apps.ClockApp;
import fab.celular.gui.apps.MusicApp;
import fab.celular.gui.widgets.BottomSheet;
import fab.celular.gui.widgets.PhotoPicker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1011;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * The phone screen: frame layout, theme, shared drawing helpers and app navigation.
 */
public class CelularScreen extends class_437 implements ScreenCallbacks {

    /**
     * Parallel to NOMES_TEMA: index i in both names the same theme, and proximoTema cycles through
     * this order.
     */
    private static final String[] IDS_TEMA = {"dark", "neon", "red", "blue", "purple", "light"};
    private static final String[] NOMES_TEMA = {"Dark", "Neon", "Red", "Blue", "Purple", "Light"};
    private final UUID dono;
    private DeviceView estado;
    private CallView chamada;
    /**
     * Most recently opened app first, no duplicates, at most six entries (trimmed in openApp).
     */
    private final List<Integer> trilhaRecentes = new ArrayList<>();
    private int molduraX;
    private int molduraY;
    private int molduraW;
    private int molduraH;
    /**
     * Scale and window offsets used only to convert logical clip rectangles into window pixels.
     */
    private float escalaDoAparelho = 1f;
    private int margemJanelaX = 0;
    private int margemJanelaY = 0;
    /**
     * -1 means no app is open (home or lock screen); otherwise an index into instanciasApp.
     */
    private int appAberto = -1;
    private boolean trancado = true;

    private boolean centralAberta = false;
    private boolean recentesAbertas = false;
    /**
     * Only 0 or 1; irParaPagina and assentarPagina refuse any other page.
     */
    private int paginaHome = 0;
    private final Motion.Timer animAbrir = new Motion.Timer();
    /**
     * Animated home offset that always eases back toward 0 after being snapped to the pre-switch
     * position.
     */
    private final Motion.Value assentaPagina = new Motion.Value(0f, 240L, Motion.OUT_CUBIC);
    private float puxaPaginaPx;
    private float puxaPaginaVel;
    private boolean puxandoPagina;
    private int appNoDedo = -1;
    private final Motion.Value quantoCentral = new Motion.Value(0f, 260L, Motion.OUT_CUBIC);
    private final Motion.Value fadeRecentes = new Motion.Value(0f, 220L, Motion.OUT_CUBIC);
    private final Motion.Timer cascataRecentes = new Motion.Timer();
    private final Motion.Timer animEntraApp = new Motion.Timer();
    private final Motion.Timer animSaiApp = new Motion.Timer();
    private int gruposTravaAnterior = -1;
    private long avisoDesdeMs = 0L;
    private long avisoDuraMs = 0L;
    /**
     * Reset on every shade change; a value of 1 at that moment makes definirCentral flush client
     * preferences first.
     */
    private int reguaNoDedo = 0;
    private final Map<Integer, Long> abertoAsMs = new HashMap<>();
    private String alvoConversa = "";
    private String rascunhoConversa = "";
    private final SceneMirror fboCamera = new SceneMirror();
    private String legendaDaFoto = "";
    private final ImageCache cacheDeTexturas = new ImageCache();
    private BottomSheet folhaAberta;
    private PhotoPicker seletorAberto;
    private final List<class_4068> widgetsDoApp = new ArrayList<>();
    /**
     * Indexed by app number, parallel to the launcher list, so app ids double as slots here.
     */
    private final DeviceApp[] instanciasApp = new DeviceApp[CelularScreen.LANCADOR.length];
    /**
     * The three cache fields are the keys and result of tema(); a change in either key rebuilds
     * the theme.
     */
    private DeviceTheme temaEmCache;
    private String idTemaEmCache;
    private AppContext contextoDoFrame;
    private int destaqueEmCache;

    /** Number shown on an app icon's badge. */
    private int contagemDoSelo(int aplic) {
        // Nothing to count before any device state has arrived.
        if (estado == null) return 0;
        // Messages badge counts conversations, not messages: one per private thread or group with
        // at least one message due.
        if (aplic == 1 && estado.caixaDeMensagens() != null) {
            MarcasDoMensageiro.garantir(dono);
            int quantos = 0;
            for (ThreadView t : estado.caixaDeMensagens().privateThreads()) {
                String numero = t.otherNumber() == null ? "" : t.otherNumber();
                // Threads whose number starts with "op:" or is in the blocked set never add to the
                // badge; a null number is treated as empty.
                if (!numero.startsWith("op:") && !MarcasDoMensageiro.BLOQUEADOS.contains(numero)
                        && ChatRegras.devidas(t.messages(), dono, null) > 0) {
                    quantos++;
                }
            }
            for (GroupView g : estado.caixaDeMensagens().groups()) {
                // Groups the owner is no longer a member of are skipped even if they hold due
                // messages.
                if (!g.members().contains(dono) || ChatRegras.devidas(g.messages(), dono, null) <= 0) continue;
                quantos++;
            }
            return quantos;
        }
        if (aplic == 4 && estado.gallery() != null) return 0;
        if (aplic == 10 && MusicApp.NOW_PLAYING_NAME != null) return 1;
        // Alarm badge is capped at 9, so twelve alarms show 9.
        if (aplic == 11 && !ClockApp.ALARMS.isEmpty()) return Math.min(ClockApp.ALARMS.size(), 9);
        if (aplic == 3 && estado.redeSocial() != null) return SocialLeitura.selo(estado.redeSocial());
        // Missed calls only count when the phone belongs to the local player, also capped at 9.
        if (aplic == 0 && dono.equals(meuId())) return Math.min(PocketRinger.missedCalls(), 9);
        return 0;
    }

    @Override
    public void openApp(int novoApp) {
        super.method_25395(null);
        // Remembered before appAberto changes, so the exit animation below only runs when leaving
        // an actual app.
        int previous = appAberto;
        if (appAberto >= 0 && appAberto < instanciasApp.length && instanciasApp[appAberto] != null) {
            instanciasApp[appAberto].onClose();
        }
        definirCentral(false);
        definirRecentes(false);
        // Passing an Integer removes by value; a plain int would call List.remove(int) and delete
        // by position. Example: trail [3,1,5], opening 1 gives [1,3,5].
        trilhaRecentes.remove(Integer.valueOf(novoApp));
        if (novoApp >= 0) {
            trilhaRecentes.add(0, novoApp);
            abertoAsMs.put(novoApp, System.currentTimeMillis());
        }
        animAbrir.stop();
        appNoDedo = -1;
        // Keeps the trail at six entries by dropping the oldest from the end.
        while (trilhaRecentes.size() > 6) {
            trilhaRecentes.remove(trilhaRecentes.size() - 1);
        }
        appAberto = novoApp;
        // Opening app 0 on one's own phone clears the missed-call count that feeds its badge.
        if (novoApp == 0 && dono.equals(meuId())) PocketRinger.clearMissed();
        if (novoApp >= 0) {
            animSaiApp.stop();
            animEntraApp.start();
        } else {
            animEntraApp.stop();
            if (previous >= 0) animSaiApp.start();
        }
        // A null graphics argument builds a context that is not cached as the frame context.
        if (novoApp >= 0 && novoApp < instanciasApp.length && instanciasApp[novoApp] != null) {
            instanciasApp[novoApp].onOpen(contexto(null));
            Ringtones.open();
        }
    }

    @Override
    public void toast(String recado) {
        // The toast text shares legendaDaFoto; it stays visible for 2600 ms from this moment.
        legendaDaFoto = recado;
        avisoDesdeMs = Motion.now();
        avisoDuraMs = 2600L;
    }

    @Override
    public SceneMirror alvoDaCamera() { return fboCamera; }

    @Override
    public ImageCache cacheDeTextura() { return cacheDeTexturas; }

    @Override
    public void savePhotoToDisk(GalleryPhoto photo) {
        // The photo's own image is written, not the current game frame.
        File pastaDoJogo = class_310.method_1551().field_1697;
        File pastaDeFotos = new File(new File(pastaDoJogo, "screenshots"), "phone_photos");
        // Files are named by millisecond timestamp under screenshots/phone_photos.
        String nome = "photo_" + System.currentTimeMillis() + ".png";
        try (class_1011 imagem = ImageCache.decodificar(photo.pixels())) {
            // A failed decode or a folder that cannot be created ends with a failure toast and
            // writes nothing.
            if (imagem == null || !(pastaDeFotos.exists() || pastaDeFotos.mkdirs())) {
                toast("Save failed");
                return;
            }
            Files.write(new File(pastaDeFotos, nome).toPath(), imagem.method_24036());
            toast("Saved to screenshots/phone_photos/" + nome);
        } catch (Throwable falhou) {
            CelularMod.LOGGER.warn("Failed to save photo: {}", falhou.toString());
            toast("Save failed");
        }
    }

    @Override
    public void savePhotoToDisk() {
        // Captures the current game frame instead of a stored photo.
        try {
            class_310 mc = class_310.method_1551();
            File pastaDoJogo = mc.field_1697;
            File pastaDeFotos = new File(new File(pastaDoJogo, "screenshots"), "phone_photos");
            boolean temPasta = pastaDeFotos.exists() || pastaDeFotos.mkdirs();
            if (!temPasta) {
                toast("Couldn't create screenshots/phone_photos/");
                return;
            }
            String nome = "photo_" + System.currentTimeMillis() + ".png";
            // The screenshot writer places the file under the game's screenshots folder.
            class_318.method_22690(pastaDoJogo, "phone_photos/" + nome, mc.method_1522(), quandoPronto -> {});
            toast("Saved to screenshots/phone_photos/" + nome);
        } catch (Throwable falhou) {
            CelularMod.LOGGER.warn("Failed to save photo: {}", falhou.toString());
            toast("Save failed");
        }
    }

    @Override
    public void requestLock() {
        // Locking also resets gruposTravaAnterior and stops the unlock animation so the next
        // unlock starts fresh.
        trancado = true;
        gruposTravaAnterior = -1;
        animAbrir.stop();
    }

    @Override
    public class_327 font() { return super.field_22793; }

    @Override
    public String getChatDraft() { return rascunhoConversa; }

    @Override
    public void setChatDraft(String valor) { rascunhoConversa = valor == null ? "" : valor; }

    @Override
    public String getChatTarget() { return alvoConversa; }

    @Override
    public void setChatTarget(String valor) { alvoConversa = valor == null ? "" : valor; }

    @Override
    public void drawButton(class_332 tela, String texto, int x, int y, int w, int h) {
        botao(tela, texto, x, y, w, h);
    }

    @Override
    public void setFocusedWidget(class_364 componente) {
        darFoco(componente);
    }

    public float phoneScale() { return escalaDoAparelho; }

    public int phoneScreenOffsetX() { return margemJanelaX; }

    public int phoneScreenOffsetY() { return margemJanelaY; }

    @Override
    public void porWidgetDeApp(class_4068 componente) {
        // Every app widget is tracked here; only class_339 instances are also registered with the
        // screen itself.
        widgetsDoApp.add(componente);
        if (componente instanceof class_339 aw) super.method_37063(aw);
    }

    @Override
    public void removeAppWidget(class_4068 componente) {
        widgetsDoApp.remove(componente);
        if (componente instanceof class_339 aw) super.method_37066(aw);
    }

    @Override
    public void openBottomSheet(BottomSheet sheet) { folhaAberta = sheet; }

    @Override
    public void fecharGaveta() { folhaAberta = null; }

    /**
     * A sheet left in the field after closing counts as not open.
     */
    @Override
    public boolean gavetaAberta() { return folhaAberta != null && !folhaAberta.isClosed(); }

    @Override
    public void openPicker(PhotoPicker picker) { seletorAberto = picker; }

    @Override
    public void closePicker() { seletorAberto = null; }

    @Override
    public boolean isPickerOpen() { return seletorAberto != null && !seletorAberto.isClosed(); }

    /** Context handed to apps; reused for the rest of a frame drawn on the same graphics. */
    private AppContext contexto(class_332 tela) {
        // Within one frame, repeated calls with the same graphics object get the same context
        // instead of rebuilding layout and theme.
        if (tela != null && contextoDoFrame != null && contextoDoFrame.graphics() == tela) {
            return contextoDoFrame;
        }
        // Layout is recomputed from the current frame rectangle each time a new context is built.
        DeviceLayout medidas = new DeviceLayout(telaX(), telaY(), telaW(), telaH(), utilX(), utilY(), utilW(), utilH());
        AppContext novo = new AppContext(tela, medidas, tema(), estado, chamada, dono, this, this.field_22793);
        if (tela != null) contextoDoFrame = novo;
        return novo;
    }

    private DeviceTheme tema() {
        String id = estado != null ? estado.themeId() : null;
        int destaque = ClientPrefs.effectiveAccent();
        // The id comparison handles null on either side; going from "red" to null, for example,
        // forces a rebuild.
        if (temaEmCache == null || destaque != destaqueEmCache
                || (id == null ? idTemaEmCache != null : !id.equals(idTemaEmCache))) {
            idTemaEmCache = id;
            destaqueEmCache = destaque;
            temaEmCache = DeviceTheme.of(id, destaque);
        }
        return temaEmCache;
    }

    private String nomeDoTema() {
        String id = estado != null ? estado.themeId() : null;
        // A missing or unknown theme id is reported as "Neon".
        if (id == null) return "Neon";
        for (int i = 0; i < IDS_TEMA.length; i++) {
            if (IDS_TEMA[i].equals(id)) return NOMES_TEMA[i];
        }
        return "Neon";
    }

    private String proximoTema() {
        String id = estado != null ? estado.themeId() : null;
        // Cycles through IDS_TEMA: "light" is index 5, (5+1) % 6 = 0, so the next is "dark". A
        // missing or unknown id also gives "dark".
        if (id == null) return IDS_TEMA[0];
        for (int i = 0; i < IDS_TEMA.length; i++) {
            if (IDS_TEMA[i].equals(id)) return IDS_TEMA[(i + 1) % IDS_TEMA.length];
        }
        return IDS_TEMA[0];
    }

    /**
     * Screen area insets: 8 left and right, 12 top and bottom. A 200x400 frame at (10,20) gives a
     * screen at (18,32) sized 184x376.
     */
    private int telaX() { return molduraX + 8; }
    private int telaY() { return molduraY + 12; }
    private int telaW() { return molduraW - 16; }
    private int telaH() { return molduraH - 24; }

    /**
     * Content area: 12 in from each side, 30 below the screen top, and 54 shorter overall. With
     * the screen above: (30,62), 160 wide, 322 high.
     */
    private int utilX() { return telaX() + 12; }
    private int utilY() { return telaY() + 30; }
    private int utilW() { return telaW() - 24; }
    private int utilH() { return telaH() - 30 - 20 - 4; }

    /**
     * Rounded panel; a highlight with non-zero alpha adds a line along the top and a fainter one along the bottom.
     */
    private void painel(class_332 tela, int x, int y, int w, int h, int raio, int cor, int destaque) {
        // Empty or negative sizes draw nothing.
        if (w <= 0 || h <= 0) return;
        // The radius is limited to half the shorter side, so a 10-high panel never gets a radius
        // above 5.
        int r = Math.max(0, Math.min(raio, Math.min(w, h) / 2));
        // Two overlapping rectangles fill everything except the four corner squares.
        tela.method_25294(x + r, y, x + w - r, y + h, cor);
        tela.method_25294(x, y + r, x + w, y + h - r, cor);
        for (int i = 0; i < r; i++) {
            // Each corner row is indented by the circle's gap at that height. For r=4, row 0 gives
            // round(4-sqrt(7))=1 and row 3 gives 0.
            int inset = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            tela.method_25294(x + inset, y + i, x + w - inset, y + i + 1, cor);
            tela.method_25294(x + inset, y + h - i - 1, x + w - inset, y + h - i, cor);
        }
        // Only the top alpha byte decides whether the highlight is drawn; the bottom line reuses
        // its colour at alpha 70.
        if (destaque >>> 24 != 0) {
            tela.method_25294(x + r, y, x + w - r, y + 1, destaque);
            tela.method_25294(x + r, y + h - 1, x + w - r, y + h, comAlfa(destaque, 70));
        }
    }

    private void sombra(class_332 tela, int x, int y, int w, int h) {
        // Two offset translucent layers; the second reaches 2 past the right edge and 4 below the
        // bottom for a softer outer fall-off.
        tela.method_25294(x + 3, y + 5, x + w - 3, y + h, 0x66000000);
        tela.method_25294(x + 7, y + 9, x + w + 2, y + h + 4, 0x33000000);
    }

    private boolean comAnimacao() { return !ClientPrefs.batterySaver(); }

    private static float suavizar(float avanco) {
        // Progress is limited to 0..1, then eased out quadratically: 0.5 becomes 1 - 0.25 = 0.75.
        float c = class_3532.method_15363(avanco, 0f, 1f);
        return 1f - (1f - c) * (1f - c);
    }

    private int corDoPainel() {
        // Nearly opaque (alpha 252) dark or light tone chosen by the theme's dark flag.
        return tema().dark ? comAlfa(0xFF0B0E14, 252) : comAlfa(0xFFF7F9FC, 252);
    }

    /**
     * Fills the content panel below the status bar in one flat tone.
     */
    private void fundoDePainel(class_332 tela) {
        tela.method_25294(telaX(), telaY() + 22, telaX() + telaW(), telaY() + telaH(), corDoPainel());
    }

    private int vidro(int alfaNoEscuro) {
        // Light themes use a dark tint at 80% of the requested alpha, but never below 20: 60 gives
        // 48, 20 gives 20.
        return tema().dark ? comAlfa(0xFFFFFFFF, alfaNoEscuro)
                : comAlfa(0xFF0B1220, Math.max(20, Math.round(alfaNoEscuro * 0.8f)));
    }

    private void irParaPagina(int page) {
        // Ignores the current page and anything outside 0..1.
        if (page == paginaHome || page < 0 || page >= 2) return;
        // Re-expresses the current visual offset relative to the new page, so the animation starts
        // where the content is now shown. From page 0 to 1 at rest, with width 184, it snaps to
        // 184 and eases to 0.
        float off = deslocamentoHome() + (page - paginaHome) * (float) telaW();
        paginaHome = page;
        puxandoPagina = false;
        assentaPagina.duration(240L).easing(Motion.OUT_CUBIC);
        assentaPagina.snap(off);
        assentaPagina.set(0f);
    }

    /** Ends a home-page drag: picks the page from the projected position and animates into it. */
    private void assentarPagina() {
        int sw = telaW();
        float off = puxaPaginaPx;
        // Projects the drag about 0.16 s ahead using the release velocity, so a quick flick can
        // change page with a short drag.
        float projected = off + puxaPaginaVel * 0.16f;
        int alvo = paginaHome;
        // The page changes when the projection passes 26% of the screen width. With width 184 the
        // limit is 47.84: offset -30 at -200/s projects to -62 and moves to page 1.
        if (projected < -sw * 0.26f && paginaHome < 1) alvo = paginaHome + 1;
        else if (projected > sw * 0.26f && paginaHome > 0) alvo = paginaHome - 1;
        // Rest offset in the new page's frame: -30 + 184 = 154 in the example above.
        float rest = off + (alvo - paginaHome) * sw;
        paginaHome = alvo;
        long dur = 240L;
        float speed = Math.abs(puxaPaginaVel);
        // Fast flicks finish in distance/speed, bounded to 140..240 ms: 154 px at 1000/s gives 154
        // ms. Flicks at 300/s or slower keep 240 ms.
        if (speed > 300f)
            dur = class_3532.method_53062(Math.round(Math.abs(rest) / speed * 1000f), 140L, 240L);
        assentaPagina.duration(dur).easing(Motion.OUT_CUBIC);
        assentaPagina.snap(rest);
        assentaPagina.set(0f);
        puxaPaginaVel = 0f;
    }

    private void destravarAgora() {
        trancado = false;
        // Stops any app-enter animation so the unlock animation plays alone.
        animEntraApp.stop();
        animAbrir.start();
        Ringtones.confirm();
    }

    private void alternarCentral() {
        boolean open = !centralAberta;
        definirCentral(open);
        if (open) Ringtones.confirm();
    }

    private void definirCentral(boolean open) { definirCentral(open, -1f); }

    private void definirCentral(boolean open, float from) {
        // The shade and recents overlay are mutually exclusive; opening one closes the other.
        if (open) definirRecentes(false);
        centralAberta = open;
        // Ends any drag in progress when the shade changes state; a value of 1 saves client
        // preferences first.
        if (reguaNoDedo == 1) ClientPrefs.flush();
        reguaNoDedo = 0;
        // A non-negative start snaps the shade there first (for example where a drag left it); the
        // default -1 animates from its current value.
        if (from >= 0f) quantoCentral.snap(from);
        quantoCentral.duration(260L).easing(Motion.OUT_CUBIC);
        quantoCentral.set(open ? 1f : 0f);
        if (open) NotificationShade.restartEntry();
    }

    private void definirRecentes(boolean open) {
        // No-op when unchanged, so the cascade animation is not restarted by repeated calls.
        if (recentesAbertas == open) return;
        recentesAbertas = open;
        if (open) {
            definirCentral(false);
            cascataRecentes.start();
        }
        fadeRecentes.duration(220L).easing(Motion.OUT_CUBIC);
        fadeRecentes.set(open ? 1f : 0f);
    }

    private void recorteLogico(class_332 tela, int x, int y, int w, int h) {
        float sc = escalaDoAparelho;
        tela.method_51452();
        // Start edges are floored and end edges ceiled so partly covered pixels stay inside. At
        // scale 1.5 and offset 10, x=5 w=3 clips window x from 17 to 22.
        tela.method_44379((int) Math.floor(x * sc + margemJanelaX),
                (int) Math.floor(y * sc + margemJanelaY),
                (int) Math.ceil((x + w) * sc + margemJanelaX),
                (int) Math.ceil((y + h) * sc + margemJanelaY));
    }

    private void fimDoRecorte(class_332 tela) {
        // Ends the clip set by recorteLogico or recorteDaTela.
        tela.method_51452();
        tela.method_44380();
    }

    private void recorteDaTela(class_332 tela) {
        // Default clip starts 22 below the screen top, the same line where fundoDePainel begins.
        recorteDaTela(tela, telaY() + 22, telaY() + telaH());
    }

    /**
     * Clips to the screen width between two logical y positions, converted to window pixels.
     */
    private void recorteDaTela(class_332 tela, int topY, int bottomY) {
        float s = escalaDoAparelho;
        // Leaves a one-unit margin at each side of the screen width.
        int x1 = (int) Math.floor((telaX() + 1) * s + margemJanelaX);
        int y1 = (int) Math.floor(topY * s + margemJanelaY);
        int x2 = (int) Math.ceil((telaX() + telaW() - 1) * s + margemJanelaX);
        int y2 = (int) Math.ceil(bottomY * s + margemJanelaY);
        tela.method_44379(x1, y1, x2, y2);
    }

    private static boolean botaoEsquerdoPreso() {
        try {
            // Polls the left mouse button directly; 1 is the pressed state. Any failure reads as
            // not pressed.
            return GLFW.glfwGetMouseButton(class_310.method_1551().method_22683().method_4490(), 0) == 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static int comAlfa(int rgb, int alfa) {
        // Replaces the top byte with the alpha, limited to 0..255: comAlfa(0xFF0B0E14, 252) gives
        // 0xFC0B0E14.
        return class_3532.method_15340(alfa, 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    private void escrever(class_332 tela, String texto, int x, int y, int cor) {
        tela.method_51433(this.field_22793, texto, x, y, cor, false);
    }

    private void textoADireita(class_332 tela, String texto, int xDireita, int y, int cor) {
        tela.method_51433(this.field_22793, texto, xDireita - this.field_22793.method_1727(texto), y, cor, false);
    }

    private void textoNoMeio(class_332 tela, String texto, int x, int y, int w, int cor) {
        // Integer division, so an odd leftover pixel goes to the right side.
        tela.method_51433(this.field_22793, texto, x + (w - this.field_22793.method_1727(texto)) / 2, y, cor, false);
    }

    private void textoEscaladoNoMeio(class_332 tela, String texto, int xCentro, int y, float scale, int cor) {
        tela.method_51448().method_22903();
        // Offsets by half the scaled width, then draws at the origin of the scaled space; the save
        // and restore around it keep the scale from leaking into later drawing.
        tela.method_51448().method_46416(xCentro - this.field_22793.method_1727(texto) * scale / 2f, y, 0);
        tela.method_51448().method_22905(scale, scale, 1f);
        tela.method_51433(this.field_22793, texto, 0, 0, cor, false);
        tela.method_51448().method_22909();
    }

    private void botao(class_332 tela, String texto, int x, int y, int w, int h) {
        int destaque = tema().accent;
        // The radius is at least 5 and otherwise half the height, giving a pill shape; fill alpha
        // 78, highlight alpha 125.
        painel(tela, x, y, w, h, Math.max(5, h / 2), comAlfa(destaque, 78), comAlfa(destaque, 125));
        textoNoMeio(tela, texto, x, y + 5, w, tema().text);
    }

    private String encurtar(String texto, int larguraMax) {
        if (this.field_22793.method_1727(texto) <= larguraMax) return texto;
        String clipped = texto;
        // Drops one character at a time until the text plus "..." fits, but keeps at least three
        // characters, so very narrow widths can still overflow.
        while (clipped.length() > 3 && this.field_22793.method_1727(clipped + "...") > larguraMax) {
            clipped = clipped.substring(0, clipped.length() - 1);
        }
        return clipped + "...";
    }

    private static boolean dentro(double px, double py, int x, int y, int w, int h) {
        // Half-open bounds: a point on the right or bottom edge is outside.
        return px >= x && py >= y && px < x + w && py < y + h;
    }

}
