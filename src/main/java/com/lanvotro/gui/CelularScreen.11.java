package com.lanvotro.gui;

import com.lanvotro.CelularMod;
import com.lanvotro.client.ClientPrefs;
import com.lanvotro.client.MarcasDoMensageiro;
import com.lanvotro.client.PocketRinger;
import com.lanvotro.client.Ringtones;
import com.lanvotro.client.SocialLeitura;
import com.lanvotro.data.DeviceView;
import com.lanvotro.data.calls.CallView;
import com.lanvotro.data.chat.ChatRegras;
import com.lanvotro.data.chat.GroupView;
import com.lanvotro.data.chat.ThreadView;
import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.gui.apps.ClockApp;
import com.lanvotro.gui.apps.MusicApp;
import com.lanvotro.gui.widgets.BottomSheet;
import com.lanvotro.gui.widgets.PhotoPicker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

public class CelularScreen extends Screen implements ScreenCallbacks {

    private static final String[] IDS_TEMA = {"dark", "neon", "red", "blue", "purple", "light"};
    private static final String[] NOMES_TEMA = {"Dark", "Neon", "Red", "Blue", "Purple", "Light"};

    private static final int BEZEL = 8;
    private static final int CASE_TOP = 30;

    private final UUID dono;
    private DeviceView estado;
    private CallView chamada;

    private final List<Integer> trilhaRecentes = new ArrayList<>();

    private int molduraX, molduraY, molduraW, molduraH;

    private float escalaDoAparelho = 1.0F;

    private int margemJanelaX = 0;

    private int margemJanelaY = 0;

    private int appAberto = -1;

    private boolean trancado = true;

    private boolean centralAberta = false;
    private boolean recentesAbertas = false;

    private int paginaHome = 0;

    private final Motion.Timer animAbrir = new Motion.Timer();

    private final Motion.Value assentaPagina = new Motion.Value(0f, 240, Motion.OUT_CUBIC);

    private float puxaPaginaPx;
    private float puxaPaginaVel;
    private boolean puxandoPagina;

    private int appNoDedo = -1;

    private final Motion.Value quantoCentral = new Motion.Value(0f, 260, Motion.OUT_CUBIC);

    private final Motion.Value fadeRecentes = new Motion.Value(0f, 220, Motion.OUT_CUBIC);

    private final Motion.Timer cascataRecentes = new Motion.Timer();

    private final Motion.Timer animEntraApp = new Motion.Timer();
    private final Motion.Timer animSaiApp = new Motion.Timer();

    private int gruposTravaAnterior = -1;

    private long avisoDesdeMs = 0L;
    private long avisoDuraMs = 0L;

    private int reguaNoDedo = 0;
    private final Map<Integer, Long> abertoAsMs = new HashMap<>();

    private String alvoConversa = "";

    private String rascunhoConversa = "";

    private final SceneMirror fboCamera = new SceneMirror();

    private String legendaDaFoto = "";

    private final ImageCache cacheDeTexturas = new ImageCache();

    private BottomSheet folhaAberta;

    private PhotoPicker seletorAberto;

    private final List<Renderable> widgetsDoApp = new ArrayList<>();

    private final DeviceApp[] instanciasApp = new DeviceApp[LANCADOR.length];

    private DeviceTheme temaEmCache;
    private String idTemaEmCache;

    private AppContext contextoDoFrame;
    private int destaqueEmCache;

    /**
     * Returns the badge number for a launcher slot. Slot 1 counts conversations with pending
     * messages and skips numbers starting with "op:", blocked numbers, and groups the owner is not
     * a member of. Slots 11 and 0 are capped at 9.
     */
    private int contagemDoSelo(final int aplic) {
        if (this.estado == null) return 0;
        if (aplic == 1 && this.estado.caixaDeMensagens() != null) {
            MarcasDoMensageiro.garantir(this.dono);
            int quantosTu = 0;
            for (final ThreadView t : this.estado.caixaDeMensagens().privateThreads()) {
                final String numero = t.otherNumber() == null ? "" : t.otherNumber();
                if (numero.startsWith("op:") || MarcasDoMensageiro.BLOQUEADOS.contains(numero)) continue;
                if (ChatRegras.devidas(t.messages(), this.dono, null) > 0) quantosTu++;
            }
            for (final GroupView g : this.estado.caixaDeMensagens().groups()) {
                if (!g.members().contains(this.dono)) continue;
                if (ChatRegras.devidas(g.messages(), this.dono, null) > 0) quantosTu++;
            }
            return quantosTu;
        }
        if (aplic == 4 && this.estado.gallery() != null) {
            return 0;
        }
        if (aplic == 10 && MusicApp.NOW_PLAYING_NAME != null) return 1;
        if (aplic == 11 && !ClockApp.ALARMS.isEmpty())
            return Math.min(ClockApp.ALARMS.size(), 9);
        if (aplic == 3 && this.estado.redeSocial() != null) {
            return SocialLeitura.selo(this.estado.redeSocial());
        }
        if (aplic == 0 && this.dono.equals(this.meuId()))
            return Math.min(PocketRinger.missedCalls(), 9);
        return 0;
    }

    @Override
    public void openApp(final int novoApp) {
        super.setFocused(null);
        final int previous = this.appAberto;
        // The app that was open gets onClose before the state changes, and only when its index is
        // in range and it has an instance.
        if (this.appAberto >= 0 && this.appAberto < this.instanciasApp.length
                && this.instanciasApp[this.appAberto] != null) this.instanciasApp[this.appAberto].onClose();
        this.definirCentral(false);
        this.definirRecentes(false);
        // The app is removed from the recents list before being put back at the front, so it never
        // shows up twice; a negative id (home) is removed but not added.
        this.trilhaRecentes.remove(Integer.valueOf(novoApp));
        if (novoApp >= 0) {
            this.trilhaRecentes.add(0, Integer.valueOf(novoApp));
            this.abertoAsMs.put(novoApp, System.currentTimeMillis());
        }
        this.animAbrir.stop();
        this.appNoDedo = -1;
        while (this.trilhaRecentes.size() > 6) this.trilhaRecentes.remove(this.trilhaRecentes.size() - 1);
        this.appAberto = novoApp;
        // Missed calls are cleared only when the phone belongs to the local player, which is the
        // same check the badge count uses.
        if (novoApp == 0 && this.dono.equals(this.meuId())) {
            PocketRinger.clearMissed();
        }
        if (novoApp >= 0) {
            this.animSaiApp.stop();
            this.animEntraApp.start();
        } else {
            this.animEntraApp.stop();
            // The exit animation runs only when an app was actually open before, so going home
            // from home does not animate.
            if (previous >= 0) this.animSaiApp.start();
        }
        if (novoApp >= 0 && novoApp < this.instanciasApp.length && this.instanciasApp[novoApp] != null) {
            this.instanciasApp[novoApp].onOpen(this.contexto(null));
            Ringtones.open();
        }
    }

    @Override
    public void toast(final String recado) {
        legendaDaFoto = recado;
        avisoDesdeMs = Motion.now();
        avisoDuraMs = 2600L;
    }

    @Override
    public SceneMirror alvoDaCamera() {
        return fboCamera;
    }

    @Override
    public ImageCache cacheDeTextura() {
        return cacheDeTexturas;
    }

    @Override
    public void savePhotoToDisk(GalleryPhoto photo) { savePhotoToDisk(); }

    @Override
    public void savePhotoToDisk() {
        try {
            Minecraft mc = Minecraft.getInstance();
            File pastaDoJogo = mc.gameDirectory;
            File pastaDeFotos = new File(new File(pastaDoJogo, "screenshots"), "phone_photos");
            // The folder is created only when it is missing; if it cannot be made, saving stops
            // with a message.
            boolean temPasta = pastaDeFotos.exists() || pastaDeFotos.mkdirs();
            if (!temPasta) {
                toast("Couldn't create screenshots/phone_photos/");
                return;
            }
            String nome = "photo_" + System.currentTimeMillis() + ".png";
            // The name is relative to the game directory and already includes the subfolder, so
            // the file ends up in screenshots/phone_photos.
            Screenshot.grab(pastaDoJogo, "phone_photos/" + nome, mc.getMainRenderTarget(),
                    quandoPronto -> { });
            toast("Saved to screenshots/phone_photos/" + nome);
        } catch (Throwable falhou) {
            CelularMod.LOGGER.warn("Failed to save photo: {}", falhou.toString());
            toast("Save failed");
        }
    }

    @Override
    public void requestLock() {
        trancado = true;
        // Resetting to -1 makes the unlock tracking start fresh the next time the lock screen is
        // shown.
        gruposTravaAnterior = -1;
        animAbrir.stop();
    }

    @Override
    public Font font() {
        return this.font;
    }

    @Override
    public String getChatDraft() {
        return rascunhoConversa;
    }

    @Override
    public void setChatDraft(final String valor) {
        rascunhoConversa = valor == null ? "" : valor;
    }

    @Override
    public String getChatTarget() {
        return alvoConversa;
    }

    @Override
    public void setChatTarget(final String valor) {
        alvoConversa = valor == null ? "" : valor;
    }

    @Override
    public void drawButton(final GuiGraphics tela, final String texto, final int x, final int y, final int w, final int h) {
        this.botao(tela, texto, x, y, w, h);
    }

    @Override
    public void setFocusedWidget(final GuiEventListener componente) {
        this.darFoco(componente);
    }

    public float phoneScale() {
        return escalaDoAparelho;
    }

    public int phoneScreenOffsetX() {
        return margemJanelaX;
    }

    public int phoneScreenOffsetY() {
        return margemJanelaY;
    }

    @Override
    public void porWidgetDeApp(final Renderable componente) {
        this.widgetsDoApp.add(componente);
        if (componente instanceof AbstractWidget aw) {
            super.addRenderableWidget(aw);
        }
    }

    @Override
    public void removeAppWidget(final Renderable componente) {
        this.widgetsDoApp.remove(componente);
        if (componente instanceof AbstractWidget aw) {
            super.removeWidget(aw);
        }
    }

    @Override
    public void openBottomSheet(final BottomSheet sheet) {
        this.folhaAberta = sheet;
    }

    @Override
    public void fecharGaveta() {
        this.folhaAberta = null;
    }

    @Override
    public boolean gavetaAberta() {
        return this.folhaAberta != null && !this.folhaAberta.isClosed();
    }

    @Override
    public void openPicker(final PhotoPicker picker) {
        this.seletorAberto = picker;
    }

    @Override
    public void closePicker() {
        this.seletorAberto = null;
    }

    @Override
    public boolean isPickerOpen() {
        return this.seletorAberto != null && !this.seletorAberto.isClosed();
    }

    private AppContext contexto(final GuiGraphics tela) {
        // The context is reused only within one frame, matched by the same GuiGraphics object. A
        // null graphics object always builds a fresh context and is never cached.
        if (tela != null && contextoDoFrame != null && contextoDoFrame.graphics() == tela) {
            return contextoDoFrame;
        }
        final DeviceLayout medidas = new DeviceLayout(
                this.telaX(), this.telaY(), this.telaW(), this.telaH(),
                this.utilX(), this.utilY(), this.utilW(), this.utilH());
        final AppContext novo = new AppContext(tela, medidas, this.tema(), this.estado, this.chamada, this.dono, this,
                this.font);
        if (tela != null) contextoDoFrame = novo;
        return novo;
    }

    private DeviceTheme tema() {
        final String id = this.estado != null ? this.estado.themeId() : null;
        final int destaque = ClientPrefs.effectiveAccent();
        // The theme is rebuilt only when the theme id or the accent has changed; the id comparison
        // also treats null as a value of its own.
        if (temaEmCache == null || destaque != destaqueEmCache
                || (id == null ? idTemaEmCache != null : !id.equals(idTemaEmCache))) {
            idTemaEmCache = id;
            destaqueEmCache = destaque;
            temaEmCache = DeviceTheme.of(id, destaque);
        }
        return temaEmCache;
    }

    private String nomeDoTema() {
        final String id = this.estado != null ? this.estado.themeId() : null;
        if (id == null) return "Neon";
        for (int i = 0; i < IDS_TEMA.length; i++) if (IDS_TEMA[i].equals(id)) return NOMES_TEMA[i];
        return "Neon";
    }

    private String proximoTema() {
        final String id = this.estado != null ? this.estado.themeId() : null;
        if (id == null) return IDS_TEMA[0];
        for (int i = 0; i < IDS_TEMA.length; i++) {
            // Modulo wraps the last theme back to the first. An unknown id or null starts at the
            // first theme.
            if (IDS_TEMA[i].equals(id)) return IDS_TEMA[(i + 1) % IDS_TEMA.length];
        }
        return IDS_TEMA[0];
    }

    private int telaX() {
        return this.molduraX + BEZEL;
    }

    private int telaY() {
        return this.molduraY + BEZEL + 4;
    }

    private int telaW() {
        return this.molduraW - BEZEL * 2;
    }

    private int telaH() {
        // The screen height subtracts three bezels, one more than the width, which leaves room for
        // the 4 px top shift and the bottom area.
        return this.molduraH - BEZEL * 3;
    }

    private int utilX() {
        return this.telaX() + 12;
    }

    private int utilY() {
        return this.telaY() + 30;
    }

    private int utilW() {
        return this.telaW() - 24;
    }

    private int utilH() {
        // The usable height removes 30 px of header, 20 px of footer and 4 px of spacing.
        return this.telaH() - 30 - 20 - 4;
    }

    // Rounded rectangle built from fills; the corners are drawn row by row along a circle arc.
    private void painel(final GuiGraphics tela, final int x, final int y, final int w, final int h,
                        final int raio, final int cor, final int destaque) {
        if (w <= 0 || h <= 0) return;
        // The radius is capped at half the shorter side, so the corner insets never cross and the
        // two centre fills never get a negative span; a negative radius becomes 0 and draws a
        // plain rectangle.
        final int r = Math.max(0, Math.min(raio, Math.min(w, h) / 2));
        tela.fill(x + r, y, x + w - r, y + h, cor);
        tela.fill(x, y + r, x + w, y + h - r, cor);
        for (int i = 0; i < r; i++) {
            // Each row i of the corner is inset by r minus the circle's horizontal half-width at
            // that row, measured at the row's lower edge (r-1-i). For r=4, row 0 gives round(4 -
            // sqrt(16-9)) = round(1.35) = 1.
            final int inset = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            tela.fill(x + inset, y + i, x + w - inset, y + i + 1, cor);
            tela.fill(x + inset, y + h - i - 1, x + w - inset, y + h - i, cor);
        }
        // The highlight edges are drawn only when the colour's alpha byte is non-zero, so passing
        // an accent with alpha 0 turns them off.
        if (destaque >>> 24 != 0) {
            tela.fill(x + r, y, x + w - r, y + 1, destaque);
            tela.fill(x + r, y + h - 1, x + w - r, y + h, comAlfa(destaque, 70));
        }
    }

    private void sombra(final GuiGraphics tela, final int x, final int y, final int w, final int h) {
        tela.fill(x + 3, y + 5, x + w - 3, y + h, 0x66000000);
        tela.fill(x + 7, y + 9, x + w + 2, y + h + 4, 0x33000000);
    }

    private boolean comAnimacao() {
        return !ClientPrefs.batterySaver();
    }

    private static float suavizar(final float avanco) {
        final float c = Mth.clamp(avanco, 0f, 1f);
        // Ease-out quadratic applied to progress clamped to 0..1. An input of 0.5 gives 0.75.
        return 1f - (1f - c) * (1f - c);
    }

    private int corDoPainel() {
        return this.tema().dark ? comAlfa(0xFF0B0E14, 252) : comAlfa(0xFFF7F9FC, 252);
    }

    private void fundoDePainel(final GuiGraphics tela) {
        tela.fill(this.telaX(), this.telaY() + CASE_TOP - 8, this.telaX() + this.telaW(),
                this.telaY() + this.telaH(), this.corDoPainel());
    }

    private int vidro(final int alfaNoEscuro) {
        return this.tema().dark ? comAlfa(0xFFFFFFFF, alfaNoEscuro)
                : comAlfa(0xFF0B1220, Math.max(20, Math.round(alfaNoEscuro * 0.80f)));
    }

    private void irParaPagina(final int page) {
        // Requests for the current page or one outside 0..1 do nothing.
        if (page == paginaHome || page < 0 || page >= 2) return;
        // The animation starts from the current offset plus the jump distance and eases to 0, so
        // the move from the old page stays smooth instead of snapping.
        final float off = this.deslocamentoHome() + (page - paginaHome) * (float) this.telaW();
        paginaHome = page;
        puxandoPagina = false;
        assentaPagina.duration(240).easing(Motion.OUT_CUBIC);
        assentaPagina.snap(off);
        assentaPagina.set(0f);
    }

    private void assentarPagina() {
        final int sw = this.telaW();
        final float off = puxaPaginaPx;
        // The release point is projected about 0.16 s ahead using the drag velocity, so a fast
        // flick changes page even when the finger has moved less than the 26% threshold.
        final float projected = off + puxaPaginaVel * 0.16f;
        int alvo = paginaHome;
        // Only pages 0 and 1 exist; the bounds checks keep the target inside that range.
        if (projected < -sw * 0.26f && paginaHome < 1) alvo = paginaHome + 1;
        else if (projected > sw * 0.26f && paginaHome > 0) alvo = paginaHome - 1;
        // The rest offset is taken relative to the new page: moving one page forward shifts it by
        // one screen width. For a screen 200 wide with a -80 drag that settles on the next page,
        // 80 is left to animate back to 0.
        final float rest = off + (alvo - paginaHome) * sw;
        paginaHome = alvo;
        long dur = 240;
        final float speed = Math.abs(puxaPaginaVel);
        // A fast release settles in the time the remaining distance would take at that speed, kept
        // between 140 and 240 ms. At 120 px left and 600 px/s that is 200 ms.
        if (speed > 300f) {
            dur = Mth.clamp(Math.round(Math.abs(rest) / speed * 1000f), 140, 240);
        }
        assentaPagina.duration(dur).easing(Motion.OUT_CUBIC);
        assentaPagina.snap(rest);
        assentaPagina.set(0f);
        puxaPaginaVel = 0f;
    }

    private void destravarAgora() {
        trancado = false;
        animEntraApp.stop();
        animAbrir.start();
        Ringtones.confirm();
    }

    private void alternarCentral() {
        final boolean open = !centralAberta;
        this.definirCentral(open);
        if (open) Ringtones.confirm();
    }

    private void definirCentral(final boolean open) {
        this.definirCentral(open, -1f);
    }

    private void definirCentral(final boolean open, final float from) {
        // The shade and recents are mutually exclusive: opening either one closes the other.
        if (open) this.definirRecentes(false);
        centralAberta = open;
        // Preferences are flushed when the shade closes while a slider is still being held, so the
        // value being dragged is kept.
        if (reguaNoDedo == 1) {
            ClientPrefs.flush();
        }
        reguaNoDedo = 0;
        if (from >= 0f) quantoCentral.snap(from);
        quantoCentral.duration(260).easing(Motion.OUT_CUBIC);
        quantoCentral.set(open ? 1f : 0f);
        if (open) NotificationShade.restartEntry();
    }

    private void definirRecentes(final boolean open) {
        // Repeated calls with the same state return early, so the cascade timer restarts only when
        // recents actually opens.
        if (recentesAbertas == open) return;
        recentesAbertas = open;
        if (open) {
            this.definirCentral(false);
            cascataRecentes.start();
        }
        fadeRecentes.duration(220).easing(Motion.OUT_CUBIC);
        fadeRecentes.set(open ? 1f : 0f);
    }

    private void recorteLogico(final GuiGraphics tela, int x, int y, int w, int h) {
        final float sc = escalaDoAparelho;
        // Pending draws are flushed so the scissor change does not apply to geometry queued before
        // it.
        tela.flush();
        // Logical coordinates are scaled and shifted into window pixels before scissoring; floor
        // on the start and ceil on the end keep partial pixels inside the clip.
        tela.enableScissor((int) Math.floor(x * sc + margemJanelaX),
                (int) Math.floor(y * sc + margemJanelaY),
                (int) Math.ceil((x + w) * sc + margemJanelaX),
                (int) Math.ceil((y + h) * sc + margemJanelaY));
    }

    private void fimDoRecorte(final GuiGraphics tela) {
        tela.flush();
        tela.disableScissor();
    }

    private void recorteDaTela(final GuiGraphics tela) {
        this.recorteDaTela(tela, this.telaY() + CASE_TOP - 8, this.telaY() + this.telaH());
    }

    private void recorteDaTela(final GuiGraphics tela, final int topY, final int bottomY) {
        final float s = this.escalaDoAparelho;
        // The clip is inset by 1 px on each side so content does not paint over the screen edge.
        final int x1 = (int) Math.floor((this.telaX() + 1) * s + this.margemJanelaX);
        final int y1 = (int) Math.floor(topY * s + this.margemJanelaY);
        final int x2 = (int) Math.ceil((this.telaX() + this.telaW() - 1) * s + this.margemJanelaX);
        final int y2 = (int) Math.ceil(bottomY * s + this.margemJanelaY);
        tela.enableScissor(x1, y1, x2, y2);
    }

    private static boolean botaoEsquerdoPreso() {
        try {
            return GLFW.glfwGetMouseButton(Minecraft.getInstance().getWindow().getWindow(),
                    GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static int comAlfa(final int rgb, final int alfa) {
        // Alpha is clamped to 0..255 and replaces the colour's own alpha; the RGB part is kept
        // unchanged.
        return (Mth.clamp(alfa, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    private void escrever(final GuiGraphics tela, final String texto, final int x, final int y, final int cor) {
        tela.drawString(this.font, texto, x, y, cor, false);
    }

    private void textoADireita(final GuiGraphics tela, final String texto, final int xDireita, final int y, final int cor) {
        tela.drawString(this.font, texto, xDireita - this.font.width(texto), y, cor, false);
    }

    private void textoNoMeio(final GuiGraphics tela, final String texto, final int x, final int y, final int w, final int cor) {
        tela.drawString(this.font, texto, x + (w - this.font.width(texto)) / 2, y, cor, false);
    }

    private void textoEscaladoNoMeio(final GuiGraphics tela, final String texto, final int xCentro, final int y,
                                     final float scale, final int cor) {
        tela.pose().pushPose();
        tela.pose().translate(xCentro - this.font.width(texto) * scale / 2f, y, 0);
        tela.pose().scale(scale, scale, 1f);
        tela.drawString(this.font, texto, 0, 0, cor, false);
        tela.pose().popPose();
    }

    private void botao(final GuiGraphics tela, final String texto, final int x, final int y, final int w, final int h) {
        final int destaque = this.tema().accent;
        this.painel(tela, x, y, w, h, Math.max(5, h / 2), comAlfa(destaque, 78), comAlfa(destaque, 125));
        this.textoNoMeio(tela, texto, x, y + 5, w, this.tema().text);
    }

    private String encurtar(final String texto, final int larguraMax) {
        if (this.font.width(texto) <= larguraMax) return texto;
        String clipped = texto;
        // Characters are removed until the text plus "..." fits, but at least three characters are
        // always kept, so very narrow widths can still overflow.
        while (clipped.length() > 3 && this.font.width(clipped + "...") > larguraMax) {
            clipped = clipped.substring(0, clipped.length() - 1);
        }
        return clipped + "...";
    }

    private static boolean dentro(final double px, final double py, final int x, final int y, final int w, final int h) {
        // The hit box includes the left and top edges but excludes the right and bottom ones.
        return px >= x && py >= y && px < x + w && py < y + h;
    }
}
