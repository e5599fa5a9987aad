package com.lanvotro.gui.apps;

import com.lanvotro.CelularMod;
import com.lanvotro.client.ClientPrefs;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.PocketRinger;
import com.lanvotro.client.Ringtones;
import com.lanvotro.data.DeviceView;
import com.lanvotro.data.Numbers;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.AppIcons;
import com.lanvotro.gui.AppIds;
import com.lanvotro.gui.Avatars;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.DeviceTheme;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;
import com.lanvotro.plataforma.Plataforma;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Settings dividido en vistas: un hub agrupado + subpantallas (tema, acento, papel,
 *  sonido, Wi-Fi, Bluetooth, brillo, almacenamiento, acerca de y PIN).
 *
 * <ul>
 *   <li>Acento, papel de pared, sonido y brillo: {@link com.lanvotro.client.ClientPrefs}.</li>
 *   <li>Tema y PIN: se envían por {@link DeviceClient}.</li>
 *   <li>Almacenamiento: estimado desde los datos que ya tiene el cliente
 *       (galería, mensajes, red social, notas) + tamaños fijos de apps y sistema.</li>
 *   <li>Wi-Fi / Bluetooth: de demostración, solo cambian lo que muestra el celular.</li>
 * </ul>
 */
public final class SettingsApp extends AppScreen {
    private static final int SLOT = 8;

    public enum SettingsView {
        HUB,
        THEME,
        ACCENT,
        WALLPAPER,
        PHONE_INFO,
        AUDIO,
        WIFI,
        BLUETOOTH,
        BRIGHTNESS,
        STORAGE,
        ABOUT,
        SECURITY
    }

    private record Tema(String id, String nome, int destaque, int fundo) {
    }

    /** Temas disponibles; {@code destaque == 0} usa el acento actual. */
    private static final Tema[] TEMAS = {
            new Tema("dark", "Dark", 0xFF7EE787, 0xFF10141C),
            new Tema("neon", "Neon", 0, 0xFF120B22),
            new Tema("red", "Red", 0xFFFF355E, 0xFF2A1014),
            new Tema("blue", "Blue", 0xFF38BDF8, 0xFF0B1626),
            new Tema("purple", "Purple", 0xFFA78BFA, 0xFF1B1030),
            new Tema("light", "Light", 0xFF0EA5E9, 0xFFF2F5FA),
    };
    private static final int[] PALETA = {0xFF22D3EE, 0xFF7EE787, 0xFFFFD166, 0xFFFF6B6B, 0xFF60A5FA, 0xFFA78BFA,
            0xFFFB923C, 0xFFEC4899};
    private static final String[] PAREDES = ClientPrefs.WALLPAPER_IDS;
    private static final String[] NOMES_PAREDE = {"Aurora", "Ocean", "Twilight", "Galaxy", "Mint", "Sakura", "Grid",
            "Stars", "Waves", "Plain dark", "Plain light"};
    private static final Map<String, Tema> TEMA_POR_ID = new HashMap<>();
    private static final Map<String, String> ROTULO_PAREDE = new HashMap<>();

    static {
        for (Tema t : TEMAS) {
            TEMA_POR_ID.put(t.id(), t);
        }
        // Ids sin nombre propio se muestran tal cual.
        for (int i = 0; i < PAREDES.length; i++) {
            // Wallpaper ids beyond the named list fall back to showing the id itself.
            ROTULO_PAREDE.put(PAREDES[i], i < NOMES_PAREDE.length ? NOMES_PAREDE[i] : PAREDES[i]);
        }
    }

    /** Pinta el cuerpo de una vista. */
    @FunctionalInterface
    private interface Pintor {
        void pintar(AppContext ui, GuiGraphics g, int x, int y, int w, int mx, int my);
    }

    /** Resuelve un tap en una vista. */
    @FunctionalInterface
    private interface Toque {
        boolean tocar(AppContext ui, double mx, double my, int x, int y, int w);
    }

    /** Vista: título, pintor, alto total (para el scroll) y manejador de taps. */
    private record Aba(String titulo, Pintor pintor, IntSupplier fim, Toque toque) {
    }

    private final EnumMap<SettingsView, Aba> abas = new EnumMap<>(SettingsView.class);
    private SettingsView tela = SettingsView.HUB;
    private final Motion.Scroll rolagem = new Motion.Scroll();
    private int offY;
    private final Motion.Timer entrada = new Motion.Timer();
    private int sentido = 1;
    private final Motion.Timer barraDisco = new Motion.Timer();
    private final Motion.Value brilhoAnim = new Motion.Value(brightnessPct(), 140L, Motion.OUT_CUBIC);
    private final HashMap<String, Motion.Value> animados = new HashMap<>();
    private double toqueX;
    private double toqueY;
    private boolean toqueArmado;
    private float arrastoPx;

    public SettingsApp() {
        super("Settings", SLOT);
        aba(SettingsView.HUB, "Settings", this::pintarHub,
                () -> linhaHubY(0, ITENS.length - 1) + ALT_LINHA + 14, this::tocarHub);
        aba(SettingsView.THEME, "Theme", this::pintarTema,
                () -> temaY(0, TEMAS.length - 1) + TEMA_H + 14, this::tocarTema);
        aba(SettingsView.ACCENT, "Accent color", this::pintarCor,
                () -> corY(0, PALETA.length - 1) + COR_CEL + 14, this::tocarCor);
        aba(SettingsView.WALLPAPER, "Wallpaper", this::pintarParede,
                () -> paredeY(0, PAREDES.length - 1) + PAREDE_H + 22 + 14, this::tocarParede);
        aba(SettingsView.PHONE_INFO, "About phone", (ui, g, x, y, w, mx, my) -> pintarAparelho(ui, g, x, y, w),
                () -> 258, null);
        aba(SettingsView.AUDIO, "Sound & ringtone", this::pintarSom,
                () -> somBtnY(0) + SOM_BTN_H + 14, this::tocarSom);
        aba(SettingsView.WIFI, "Wi-Fi", this::pintarWifi,
                () -> wifiLigado ? listaY(0) + REDES.length * REDE_H + 34 : 40 + 90, this::tocarWifi);
        aba(SettingsView.BLUETOOTH, "Bluetooth", this::pintarBt,
                () -> btLigado ? listaY(0) + FONES.length * REDE_H + 34 : 40 + 90, this::tocarBt);
        aba(SettingsView.BRIGHTNESS, "Brightness", this::pintarBrilho,
                () -> leveY(0) + 40 + 16, this::tocarBrilho);
        aba(SettingsView.STORAGE, "Storage", (ui, g, x, y, w, mx, my) -> pintarDisco(ui, g, x, y, w),
                () -> 290 - 4, null);
        aba(SettingsView.ABOUT, "About", this::pintarSobre,
                () -> sobreBtnY(0) + BRILHO_BTN_H + 16, this::tocarSobre);
        aba(SettingsView.SECURITY, "Security", this::pintarSeguranca,
                () -> acaoPinY(0) + 32 + 14, this::tocarSeguranca);
    }

    private void aba(SettingsView v, String titulo, Pintor pintor, IntSupplier fim, Toque toque) {
        abas.put(v, new Aba(titulo, pintor, fim, toque));
    }

    @Override
    public void onOpen(AppContext ui) {
        tela = SettingsView.HUB;
        entrada.start();
        sentido = 1;
        rolagem.snap(0);
        toqueArmado = false;
        // Opening the app always starts at the hub with no held PIN key; typed digits in
        // pinDigitado are kept.
        teclaPin = -1;
    }

    private void irPara(SettingsView v) {
        // Navigating to the current view is a no-op, so the entry animation and scroll are not
        // reset.
        if (v == tela) {
            return;
        }
        // Only a return to the hub slides in reverse; jumps between subviews all slide forward.
        sentido = (v == SettingsView.HUB) ? -1 : 1;
        tela = v;
        entrada.start();
        rolagem.snap(0);
        toqueArmado = false;
        teclaPin = -1;
        teclaPresa = false;
        // The bar starts filling each time Storage is opened; other views leave the timer alone.
        if (v == SettingsView.STORAGE) {
            barraDisco.start(); // anima el llenado de la barra cada vez que se abre
        }
    }

    // Animación ------------------------------------------------------------

    private float animar(String key, boolean on, long ms) {
        // Animated values are created lazily per key and start already at the target, so the first
        // frame does not animate in from zero.
        Motion.Value v = animados.get(key);
        if (v == null) {
            v = new Motion.Value(on ? 1f : 0f, ms, Motion.OUT_CUBIC);
            animados.put(key, v);
        }
        v.set(on ? 1f : 0f);
        return v.get();
    }

    /** Progreso de hover de un elemento clicable. */
    private float sobre(String key, boolean on) {
        return animar(key, on, 110L);
    }

    // Componentes

    /** Mezcla ARGB componente a componente, para que el hover sea una transición
     *  de color continua y no un salto. */
    private static int misturar(int a, int b, float t) {
        t = Motion.clamp(t);
        // Each channel is lerped separately; the alpha uses >>> so it stays within 0..255.
        int aa = Math.round(Motion.lerp(a >>> 24, b >>> 24, t));
        int rr = Math.round(Motion.lerp((a >> 16) & 0xFF, (b >> 16) & 0xFF, t));
        int gg = Math.round(Motion.lerp((a >> 8) & 0xFF, (b >> 8) & 0xFF, t));
        int bb = Math.round(Motion.lerp(a & 0xFF, b & 0xFF, t));
        return (aa << 24) | (rr << 16) | (gg << 8) | bb;
    }

    /** Interruptor tipo píldora: el pomo se DESLIZA y la pista se TIÑE del acento
     *  según {@code t}, de forma continua. */
    private static void chaveAnim(GuiGraphics g, int x, int y, float t, int accent) {
        pill(g, x, y, 36, 20, misturar(0xFF3A4252, accent, t));
        // The knob center slides from x+10 to x+26 as t goes from 0 to 1.
        fillCircle(g, x + Math.round(Motion.lerp(10, 26, t)), y + 10, 8, 0xFFFFFFFF);
    }

    /** Fondo de hover que aparece con {@code t}; el color lo pasa el llamador
     *  (un tono de superficie, no un blanco fijo que en el tema claro sería invisible). */
    private static void fundoHover(GuiGraphics g, int x, int y, int w, int h, int r, int color, float t) {
        // Nearly invisible hover is skipped to save a draw.
        if (t <= 0.01f) {
            return;
        }
        roundedPanel(g, x, y, w, h, r, Motion.alpha(color, t), 0);
    }

    /** Marco del área de la app: debajo de la barra de estado y hasta la barra de navegación. */
    private record Quadro(int x, int y, int w, int base) {
        static Quadro de(AppContext ui) {
            DeviceLayout dl = ui.layout();
            return new Quadro(dl.screenX, dl.screenY + 22, dl.screenW, dl.navBarY);
        }

        /** Copia con {@code y} desplazado por el scroll. */
        Quadro rolado(int off) {
            // Only y moves with scroll; x, width and the nav bar base stay fixed.
            return new Quadro(x(), y() - off, w(), base());
        }
    }

    // Control de Render

    @Override
    public void render(AppContext ui, int mx, int my, float partialTick) {
        GuiGraphics g = ui.graphics();
        Quadro q = Quadro.de(ui);
        int x = q.x(), y = q.y(), w = q.w(), bottom = q.base();
        g.fill(x, y, x + w, bottom, v2Bg(ui.theme()));

        Aba atual = abas.get(tela);
        // El hit-test usa exactamente el mismo desplazamiento que la pintura de este frame.
        offY = limitarRolagem(y, bottom, atual);
        int yb = y - offY;

        // Deslizamiento de entrada según el sentido de la navegación.
        float dx = (1f - entrada.t(200L, Motion.OUT_CUBIC)) * w * sentido;
        g.pose().pushPose();
        g.pose().translate(dx, 0, 0);

        // Only the body is clipped below the fixed header, so scrolled content never draws over
        // it.
        scissorLogical(ui, x, topoCorpo(y), x + w, bottom);
        atual.pintor().pintar(ui, g, x, yb, w, mx, my);
        semRecorte(ui);

        // La cabecera es fija: se pinta fuera del recorte del cuerpo y no se desplaza.
        if (tela == SettingsView.HUB) {
            cabecalhoGrande(ui, x, y, w, "Settings", "Phone X1  ·  PhoneOS " + CelularMod.versao());
        } else {
            cabecalhoSub(ui, g, x, y, w, atual.titulo(), mx, my);
        }

        g.pose().popPose();
    }

    /** Zona donde el cuerpo se desplaza (debajo de la cabecera fija). */
    private int topoCorpo(int y) {
        return tela == SettingsView.HUB ? y + 38 : y + 30;
    }

    /** Fija el máximo de scroll según el alto de la vista actual. Devuelve el
     *  desplazamiento vertical con el que se pinta y se hit-testea el cuerpo en
     *  el mismo frame. */
    private int limitarRolagem(int y, int bottom, Aba atual) {
        // Maximum scroll is how far the view's total height reaches below the bottom edge; zero
        // when it fits.
        rolagem.setMax(Math.max(0, y + atual.fim().getAsInt() - bottom));
        return rolagem.getInt();
    }

    @Override
    public boolean mouseScrolled(AppContext ui, double mx, double my, double scrollX, double scrollY) {
        rolagem.wheel(scrollY, 30f);
        return true;
    }

    // Vectores de íconos

    /** Dibuja un glifo de celdas ('#' = relleno) a {@code px} píxeles por celda. */
    private static void marca(GuiGraphics g, String[] rows, int x, int y, int px, int color) {
        for (int r = 0; r < rows.length; r++) {
            String row = rows[r];
            for (int c = 0; c < row.length(); c++) {
                if (row.charAt(c) == '#') {
                    g.fill(x + c * px, y + r * px, x + (c + 1) * px, y + (r + 1) * px, color);
                }
            }
        }
    }

    /** Chevron en escalera; {@code dir} > 0 apunta a la derecha. */
    private static void seta(GuiGraphics g, int x, int y, int dir, int color) {
        int cy = y + 3;
        for (int i = 0; i < 4; i++) {
            int cx = dir > 0 ? x + i : x + 3 - i;
            g.fill(cx, cy - 4 + i, cx + 2, cy - 2 + i, color);
            g.fill(cx, cy + 2 - i, cx + 2, cy + 4 - i, color);
        }
    }

    /** Ícono de fila: placa redondeada + glifo blanco. */
    private static void discoIcone(GuiGraphics g, int cx, int cy, int color, String[] glyph) {
        roundedPanel(g, cx - 11, cy - 11, 22, 22, 7, color, 0);
        marca(g, glyph, cx - 4, cy - 4, 1, 0xFFFFFFFF);
    }

    /** Pinta una "maqueta" en miniatura de celular: cuerpo, pantalla, barra de estado,
     *  cuadrícula de íconos y dock.
     *
     *  Con {@code wallpaperId} se pinta la muestra REAL del papel
     *  ({@link #amostraParede}); con {@code null}, la pantalla lleva {@code screenBg}.
     *  {@code veil} (0-1) oscurece la pantalla con un velo negro semitransparente, como el brillo. */
    private static void maquete(GuiGraphics g, int x, int y, int w, int h, String wallpaperId, int accent,
            int screenBg, boolean lightUi, float veil) {
        int body = lightUi ? 0xFFD7DEE9 : 0xFF2A3140; // contorno sutil del cuerpo
        roundedPanel(g, x, y, w, h, 10, body, 0);
        int sx = x + 3, sy = y + 4, sw = w - 6, sh = h - 8;
        if (wallpaperId != null) {
            amostraParede(g, sx, sy, sw, sh, wallpaperId);
        } else {
            g.fill(sx, sy, sx + sw, sy + sh, screenBg);
        }
        arredondarCantos(g, sx, sy, sw, sh, 7, body);
        // Barra de estado: dos píldoras pequeñas a izquierda y derecha.
        pill(g, sx + 4, sy + 3, Math.max(6, sw / 4), 3, withAlpha(0xFFFFFF, 170));
        pill(g, sx + sw - 4 - Math.max(6, sw / 5), sy + 3, Math.max(6, sw / 5), 3, withAlpha(0xFFFFFF, 120));
        // Hasta 3x3 íconos (cuadrados redondeados), cortando las filas que no caben.
        // El acento cae en uno de cada tres: un guiño de color sin adornos.
        int cols = 3, pad = 5, iconW = (sw - pad * (cols + 1)) / cols;
        int iconY = sy + 12;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < cols; c++) {
                int ix = sx + pad + c * (iconW + pad), iy = iconY + r * (iconW + 4);
                // Rows whose icons would cross into the dock area are cut; a short mockup may show
                // fewer than 3 rows.
                if (iy + iconW > sy + sh - 12) {
                    break;
                }
                // Cells where (r + c) is a multiple of 3 get the accent: the diagonal and two
                // corners.
                int col = ((r + c) % 3 == 0) ? accent : withAlpha(0xFFFFFF, r == 0 ? 130 : 90);
                roundedPanel(g, ix, iy, iconW, iconW, Math.max(2, iconW / 4), col, 0);
            }
        }
        // Dock.
        pill(g, sx + 5, sy + sh - 9, sw - 10, 6, withAlpha(0xFFFFFF, 60));
        // Velo de brillo: oscurece la maqueta sin tapar el contorno del cuerpo.
        if (veil > 0.001f) {
            // Veil alpha is capped at 190 of 255, so at zero brightness the screen dims heavily
            // but stays visible.
            g.fill(sx, sy, sx + sw, sy + sh, (Math.round(Math.min(1f, veil) * 190f)) << 24);
            // The corners are redrawn after the veil so it does not square them off.
            arredondarCantos(g, sx, sy, sw, sh, 7, body);
        }
    }

    /** Maqueta con el papel, el acento y el tema actuales. */
    private static void maqueteViva(GuiGraphics g, DeviceTheme t, int x, int y, int w, int h, float veil) {
        maquete(g, x, y, w, h, ClientPrefs.wallpaper(), ClientPrefs.effectiveAccent(), v2Bg(t), !t.dark, veil);
    }

    /** Selo de seleccionado (check). */
    private static void selo(GuiGraphics g, int cx, int cy, int accent) {
        fillCircle(g, cx, cy, 7, accent);
        marca(g, G_CHECK, cx - 3, cy - 3, 1, v2OnAccent(accent));
    }

    /** Segmento horizontal de la barra de disco. Con {@code pontaEsq/pontaDir} = true, ese
     *  extremo se curva (semicírculo) en vez de quedar cuadrado. Se pinta por filas: el
     *  recorte de cada fila depende de la distancia al borde. */
    private static void segmento(GuiGraphics g, int x, int y, int w, int h, int r, boolean pontaEsq, boolean pontaDir, int cor) {
        if (w <= 0) {
            return;
        }
        for (int i = 0; i < h; i++) {
            int d = Math.min(i, h - 1 - i); // distancia al borde superior o inferior
            // Inset for a row near the top or bottom edge, taken from a circle of radius r: rows
            // at distance d >= r are full width. Example r 6, d 0 gives round(6 - sqrt(36 - 25)) =
            // 3.
            int recuo = (d < r) ? (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - d) * (r - 1 - d))) : 0;
            int x1 = x + (pontaEsq ? recuo : 0);
            int x2 = x + w - (pontaDir ? recuo : 0);
            if (x2 > x1) {
                g.fill(x1, y + i, x2, y + i + 1, cor);
            }
        }
    }

    /** Redondea las esquinas de un rectángulo tapándolas con el color {@code bg}. */
    private static void arredondarCantos(GuiGraphics g, int x, int y, int w, int h, int r, int bg) {
        for (int i = 0; i < r; i++) {
            // Same circle inset as segmento, per corner row; rows with inset 0 are left untouched.
            int inset = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            if (inset > 0) {
                g.fill(x, y + i, x + inset, y + i + 1, bg);
                g.fill(x + w - inset, y + i, x + w, y + i + 1, bg);
                g.fill(x, y + h - 1 - i, x + inset, y + h - i, bg);
                g.fill(x + w - inset, y + h - 1 - i, x + w, y + h - i, bg);
            }
        }
    }

    // Cabeceras: HUB (grande) y subpantalla (compacta, con Back).

    private static void cabecalhoGrande(AppContext ui, int x, int y, int w, String title, String subtitle) {
        Font bold = Fonts.bold();
        ui.graphics().fill(x, y, x + w, y + 38, v2Bg(ui.theme()));
        drawScaled(ui.graphics(), bold, title, x + 16, y + 10, 1.6f, ui.theme().onSurface);
        draw(ui, subtitle, x + 16, y + 30, v2Muted(ui.theme()));
    }

    private void cabecalhoSub(AppContext ui, GuiGraphics g, int x, int y, int w, String title, int mx, int my) {
        float hv = sobre("voltar", inside(mx, my, x + 8, y + 4, 66, 24));
        int accent = ui.theme().accent;
        g.fill(x, y, x + w, y + 30, v2Bg(ui.theme()));
        fundoHover(g, x + 8, y + 4, 66, 24, 12, v2High(ui.theme()), hv);
        seta(g, x + 16 - Math.round(hv * 2f), y + 12, -1, accent);
        draw(ui, "Back", x + 24, y + 12, accent);
        textoEscaladoNoCentro(g, Fonts.bold(), title, x + w / 2, y + 9, 1.2f, ui.theme().onSurface);
    }

    /** Botón píldora con hover y efecto de presión. {@code bg/fg} explícitos permiten
     *  botones neutros, de acento o de peligro. */
    private void botaoPilula(AppContext ui, GuiGraphics g, int x, int y, int w, int h,
            String label, int bg, int fg, int mx, int my) {
        boolean over = inside(mx, my, x, y, w, h);
        // The label and Y together form the hover key, so buttons with the same label at different
        // heights keep separate hover states.
        float hv = sobre("btn:" + label + y, over);
        // The press shrink shows only while the tap is still armed and within the 6 px tap
        // tolerance.
        float press = (toqueArmado && over && arrastoPx <= 6f) ? 0.96f : 1f;
        g.pose().pushPose();
        Motion.scaleAround(g, x + w / 2f, y + h / 2f, press);
        pill(g, x, y, w, h, misturar(bg, clarear(bg), hv));
        drawCentered(g, Fonts.bold(), label, x, y + (h - 9) / 2, w, fg);
        g.pose().popPose();
    }

    /** Versión un poquito más clara de un color (hover de botón). */
    private static int clarear(int argb) {
        int a = argb >>> 24;
        // Each channel is raised by 22 and capped at 255; alpha is kept.
        int r = Math.min(255, ((argb >> 16) & 0xFF) + 22);
        int gg = Math.min(255, ((argb >> 8) & 0xFF) + 22);
        int b = Math.min(255, (argb & 0xFF) + 22);
        return (a << 24) | (r << 16) | (gg << 8) | b;
    }

    /** Fila con interruptor (label [+ sub] + chave a la derecha). Animada. */
    private void linhaChave(AppContext ui, GuiGraphics g, int x, int y, int w, String label, String dica,
            boolean on, int accent, int mx, int my) {
        DeviceTheme t = ui.theme();
        int h = dica == null ? 32 : 40;
        roundedPanel(g, x, y, w, h, 12, v2Card(t), 0);
        fundoHover(g, x, y, w, h, 12, v2High(t), sobre("tc:" + label, inside(mx, my, x, y, w, h)));
        draw(ui, label, x + 14, dica == null ? y + 12 : y + 9, t.onSurface);
        if (dica != null) {
            drawScaled(g, ui.font(), dica, x + 14, y + 22, 0.85f, v2Muted(t));
        }
        chaveAnim(g, x + w - 50, y + (h - 20) / 2, animar("tg:" + label, on, 160L), accent);
    }

    // Chips del hero del hub: atajos a Theme / Color / Wallpaper, al pie de la tarjeta.

    private static final String[] CHIPS = {"Theme", "Color", "Wallpaper"};
    private static final SettingsView[] CHIP_TELAS = {SettingsView.THEME, SettingsView.ACCENT, SettingsView.WALLPAPER};
    private static final int CAPA_Y = 94, CAPA_H = 96, CAPA_TEXTO = 78, CHIP_H = 28;

    private static int chipL(int boxW) {
        // Three chips share the width to the right of the text column, minus 14 px of right margin
        // and 16 px for two 8 px gaps.
        return (boxW - CAPA_TEXTO - 14 - 16) / 3;
    }

    private static int chipX(int boxX, int boxW, int i) {
        return boxX + CAPA_TEXTO + i * (chipL(boxW) + 8);
    }

    private static int chipY(int y) {
        return y + CAPA_Y + CAPA_H - CHIP_H - 10;
    }

    // HUB agrupado: cada grupo tiene su título y su tarjeta.
    private static final int HUB_Y = 202;
    private static final int ALT_LINHA = 36;
    private static final int TIT_GRUPO_H = 14;
    private static final int GRUPO_GAP = 10;
    private static final String[] GRUPOS = {"Connectivity", "Appearance", "Sound", "Security", "System"};
    /** Filas por grupo, en el orden en que se apilan. */
    private static final int[] TAM_GRUPO = {2, 4, 1, 1, 3};

    /** Y de la fila {@code index} del hub, saltando títulos y separaciones de grupo. */
    private static int linhaHubY(int y, int index) {
        // Walks the groups until index falls inside one; each earlier group adds its title, its
        // rows and the gap. Example index 2 gives HUB_Y + 14 + 72 + 10 + 14, the first Appearance
        // row.
        int topo = y + HUB_Y;
        int antes = 0;
        for (int tam : TAM_GRUPO) {
            if (index - antes < tam) {
                return topo + TIT_GRUPO_H + (index - antes) * ALT_LINHA;
            }
            topo += TIT_GRUPO_H + tam * ALT_LINHA + GRUPO_GAP;
            antes += tam;
        }
        // An index past the last group returns the Y just below all groups.
        return topo;
    }

    /** Fila del hub: rótulo, vista destino, color e ícono, y texto de estado. */
    private record Item(String rotulo, SettingsView destino, int cor, String[] glifo, Function<AppContext, String> dica) {
    }

    private record Rede(String ssid, int barras, boolean fechada) {
    }

    /** Redes vecinas inventadas: solo cambian lo que muestra el celular. No se guardan
     *  en ClientPrefs: el estado vive en memoria. */
    private static final Rede[] REDES = {
            new Rede("Home_5G", 4, true),
            new Rede("Village_WIFI_2.4G", 3, true),
            new Rede("ChaosNet", 2, false),
            new Rede("Guests", 3, false),
            new Rede("Outpost_Mesh", 1, true),
    };
    /**
     * Shared by all instances because it is static; the hub's Wi-Fi row reads it.
     */
    private static int redeAtual = 0;

    /** Interruptores de Wi-Fi y Bluetooth de demostración: apagados ocultan su lista. */
    private static boolean wifiLigado = true;

    private static final class Fone {
        final String nome;
        boolean pareado;

        Fone(String nome, boolean pareado) {
            this.nome = nome;
            this.pareado = pareado;
        }
    }

    private static final Fone[] FONES = {
            new Fone("Bluetooth Headset", true),
            new Fone("Smartwatch S2", true),
            new Fone("JBL Speaker", false),
            new Fone("Car Audio", false),
    };
    private static boolean btLigado = true;
    /**
     * -1 means no device connected; the hub shows "On" then.
     */
    private static int btAtual = 0; // conectado; -1 = ninguno

    // Brillo. El valor REAL vive en ClientPrefs; acá queda solo el toggle de brillo
    // automático, que es visual (no hay sensor de luz ambiente).
    private static boolean brilhoAuto = true;

    public static int brightnessPct() {
        return ClientPrefs.brightness();
    }

    /** Glifos de 9x9 celdas ('#' = píxel encendido). */
    private static final String[] G_WIFI = {
            ".........", "..#####..", ".#.....#.", ".........",
            "...###...", "..#...#..", ".........", "....#....",
            "...###..."};
    private static final String[] G_BT = {
            "....#....", "....##...", "..#..#...", "...###...",
            "....#....", "...###...", "..#..#...", "....##...",
            "....#...."};
    private static final String[] G_THEME = {
            "..#####..", ".##....#.", "###.....#", "####....#",
            "#####...#", "####....#", "###.....#", ".##....#.",
            "..#####.."};
    private static final String[] G_COLOR = {
            "....#....", "....#....", "...###...", "..#####..",
            ".#######.", "#########", ".#######.", "..#####..",
            "...###..."};
    private static final String[] G_WALL = {
            ".........", "#########", "#.......#", "#...#...#",
            "#..###..#", "#.#####.#", "#.......#", "#########",
            "........."};
    private static final String[] G_SUN = {
            ".........", "....#....", ".#.....#.", "...###...",
            "#.#####.#", "...###...", ".#.....#.", "....#....",
            "........."};
    private static final String[] G_BELL = {
            "....#....", "...###...", "..#####..", "..#####..",
            ".#######.", ".#######.", "#########", ".........",
            "...###..."};
    private static final String[] G_LOCK = {
            "..#####..", ".#.....#.", ".#.....#.", "#########",
            "#...#...#", "#..###..#", "#...#...#", "#########",
            "........."};
    private static final String[] G_DISK = {
            ".........", ".#######.", "#.......#", "#.......#",
            ".#######.", "#.......#", "#.......#", ".#######.",
            "........."};
    private static final String[] G_PHONE = {
            "..#####..", "..#...#..", "..#...#..", "..#...#..",
            "..#...#..", "..#...#..", "..#.#.#..", "..#####..",
            "........."};
    private static final String[] G_INFO = {
            "...###...", "...###...", ".........", "..####...",
            "....#....", "....#....", "....#....", "..#####..",
            "........."};
    private static final String[] G_CHECK = {
            ".........", ".......##", "......##.", "#....##..",
            "##..##...", ".####....", "..##.....", ".........",
            "........."};

    // Tabla de navegación única: label / vista / color / glifo / estado (dica).
    // El orden ES el orden dentro de cada grupo (ver TAM_GRUPO).
    private static final Item[] ITENS = {
            // Connectivity.
            new Item("Wi-Fi", SettingsView.WIFI, 0xFF3691FF, G_WIFI,
                    c -> wifiLigado && redeAtual >= 0 ? REDES[redeAtual].ssid() : "Off"),
            new Item("Bluetooth", SettingsView.BLUETOOTH, 0xFF3CB4FF, G_BT,
                    c -> btLigado ? (btAtual >= 0 ? FONES[btAtual].nome : "On") : "Off"),
            // Appearance.
            new Item("Theme", SettingsView.THEME, 0xFFB45AE6, G_THEME,
                    c -> nomeTema(c.snapshot().themeId())),
            new Item("Accent color", SettingsView.ACCENT, 0xFFF55091, G_COLOR,
                    c -> ClientPrefs.accentAuto() ? "Automatic" : "Manual"),
            new Item("Wallpaper", SettingsView.WALLPAPER, 0xFFFFA532, G_WALL,
                    c -> nomeParede(ClientPrefs.wallpaper())),
            new Item("Brightness", SettingsView.BRIGHTNESS, 0xFFFFD732, G_SUN,
                    c -> brightnessPct() + "%"),
            // Sound.
            new Item("Sound & ringtone", SettingsView.AUDIO, 0xFF26E682, G_BELL,
                    c -> Ringtones.nameOf(ClientPrefs.ringtone())),
            // Security.
            new Item("Lock PIN", SettingsView.SECURITY, 0xFFFF5A5F, G_LOCK,
                    c -> c.snapshot().hasPassword() ? "PIN on" : "No PIN"),
            // System.
            new Item("Storage", SettingsView.STORAGE, 0xFF5FC36E, G_DISK,
                    SettingsApp::dicaDoDisco),
            new Item("About phone", SettingsView.PHONE_INFO, 0xFF7D8291, G_PHONE,
                    c -> Numbers.formatar(c.snapshot().phoneNumber())),
            new Item("About", SettingsView.ABOUT, 0xFF9AA3B2, G_INFO,
                    c -> "Version " + CelularMod.versao()),
    };

    private void pintarHub(AppContext ui, GuiGraphics g, int x, int y, int w, int mx, int my) {
        DeviceTheme t = ui.theme();
        int muted = v2Muted(t);
        String numero = Numbers.formatar(ui.snapshot().phoneNumber());

        int boxX = x + 16, boxW = w - 16 * 2;

        // 1) IDENTIDAD: avatar, nombre y número. Si el dueño es del equipo, un
        // badge rojo "ADMIN" en la tarjeta.
        int py = y + 42;
        roundedPanel(g, boxX, py, boxW, 44, 12, v2Card(t), 0);
        Avatars.draw(ui, ui.snapshot().ownerId(), ui.snapshot().ownerName(), ui.snapshot().profilePhoto(), boxX + 8, py + 6, 32, v2Card(t));
        // The name is fitted in unscaled width, then drawn at 1.2x, so the limit is divided by
        // 1.2.
        drawScaled(g, Fonts.bold(), fit(ui, ui.snapshot().ownerName(), (int) ((boxW - 130) / 1.2f)), boxX + 48, py + 10, 1.2f, t.onSurface);
        draw(ui, numero, boxX + 48, py + 25, muted);
        if (ui.snapshot().ehOlhoDaEquipe()) {
            int badgeW = ui.font().width("ADMIN") + 16;
            pill(g, boxX + boxW - badgeW - 10, py + 14, badgeW, 16, 0xFFFF5A5F);
            drawCentered(g, Fonts.bold(), "ADMIN", boxX + boxW - badgeW - 10, py + 18, badgeW, 0xFFFFFFFF);
        }

        // 2) HERO: maqueta + "Your screen" + resumen (tema · papel), y debajo tres
        // chips con atajos a Theme / Accent / Wallpaper.
        int hy = y + CAPA_Y;
        roundedPanel(g, boxX, hy, boxW, CAPA_H, 12, v2Card(t), 0);
        maqueteViva(g, t, boxX + 14, hy + 10, 52, 76, 0f);
        drawScaled(g, Fonts.bold(), "Your screen", boxX + CAPA_TEXTO, hy + 14, 1.2f, t.onSurface);
        drawScaled(g, ui.font(), fit(ui, nomeTema(ui.snapshot().themeId()) + " · "
                + nomeParede(ClientPrefs.wallpaper()), (int) ((boxW - CAPA_TEXTO - 14) / 0.85f)),
                boxX + CAPA_TEXTO, hy + 32, 0.85f, muted);
        // Cada chip es un botón con hover y efecto de presión.
        for (int i = 0; i < CHIPS.length; i++) {
            int cx = chipX(boxX, boxW, i), cy = chipY(y), cl = chipL(boxW);
            boolean over = inside(mx, my, cx, cy, cl, CHIP_H);
            float hv = sobre("hero" + i, over);
            float press = (toqueArmado && over && arrastoPx <= 6f) ? 0.96f : 1f;
            g.pose().pushPose();
            Motion.scaleAround(g, cx + cl / 2f, cy + CHIP_H / 2f, press);
            pill(g, cx, cy, cl, CHIP_H, misturar(v2High(t), t.accent, hv * 0.35f));
            if (i == 1) {
                // Acento: un punto del color efectivo delante del label.
                fillCircle(g, cx + 14, cy + 14, 5, ClientPrefs.effectiveAccent());
                drawCentered(ui, CHIPS[i], cx + 12, cy + 9, cl - 12, t.onSurface);
            } else {
                drawCentered(ui, CHIPS[i], cx, cy + 9, cl, t.onSurface);
            }
            g.pose().popPose();
        }

        // 3) Grupos + filas (tarjeta por grupo). Cada grupo va debajo de la última
        // fila del anterior.
        int topo = y + HUB_Y;
        int idx = 0;
        for (int grupo = 0; grupo < TAM_GRUPO.length; grupo++) {
            int quantas = TAM_GRUPO[grupo];
            int altura = quantas * ALT_LINHA;
            draw(ui, GRUPOS[grupo], boxX + 6, topo, muted);
            roundedPanel(g, boxX, topo + 14, boxW, altura, 12, v2Card(t), 0);
            for (int n = 0; n < quantas; n++, idx++) {
                linhaDoHub(ui, g, ITENS[idx], idx, boxX, topo + 14 + n * ALT_LINHA, boxW, mx, my);
            }
            // Must match the 14 and 10 used by linhaHubY (TIT_GRUPO_H and GRUPO_GAP), or taps land
            // on the wrong rows.
            topo += 14 + altura + 10;
        }
    }

    /** Una fila del hub. Wi-Fi y Bluetooth llevan interruptor (su zona derecha lo
     *  alterna sin cambiar de vista); el resto abre su vista. */
    private void linhaDoHub(AppContext ui, GuiGraphics g, Item item, int idx,
            int boxX, int ry, int boxW, int mx, int my) {
        DeviceTheme t = ui.theme();
        int muted = v2Muted(t);
        boolean temChave = item.destino() == SettingsView.WIFI || item.destino() == SettingsView.BLUETOOTH;
        boolean over = inside(mx, my, boxX, ry, boxW, ALT_LINHA);
        float hv = sobre("hub" + idx, over);
        fundoHover(g, boxX + 2, ry + 2, boxW - 4, 32, 10, v2High(t), hv);
        // Al presionar se encoge solo el ícono, no la fila entera.
        float press = (toqueArmado && over && arrastoPx <= 6f) ? 0.94f : 1f;
        g.pose().pushPose();
        Motion.scaleAround(g, boxX + 22, ry + 18, press);
        discoIcone(g, boxX + 22, ry + 18, item.cor(), item.glifo());
        g.pose().popPose();
        String dica = item.dica().apply(ui);
        if (temChave) {
            // Labels apilados (label + sub). El sub cede ancho a la chave.
            draw(ui, item.rotulo(), boxX + 44, ry + 8, t.onSurface);
            if (dica != null) {
                drawScaled(g, ui.font(), fit(ui, dica, boxW - 120), boxX + 44, ry + 21, 0.85f, muted);
            }
            boolean on = item.destino() == SettingsView.WIFI ? wifiLigado : btLigado;
            chaveAnim(g, boxX + boxW - 50, ry + 8, animar("hubtg" + idx, on, 160L), t.accent);
        } else {
            draw(ui, item.rotulo(), boxX + 44, ry + 13, t.onSurface);
            if (dica != null) {
                drawScaledRight(g, ui.font(), fit(ui, dica, boxW - 160), boxX + boxW - 28, ry + 14, 0.85f, muted);
            }
            seta(g, boxX + boxW - 20 + Math.round(hv * 2f), ry + 18 - 3, 1, muted);
        }
    }

    // Nombres por id, con fallback si el id no se conoce.

    private static String nomeTema(String id) {
        Tema t = TEMA_POR_ID.get(id);
        // Unknown theme ids show the first theme's name.
        return t == null ? TEMAS[0].nome() : t.nome();
    }

    private static String nomeParede(String id) {
        String rotulo = ROTULO_PAREDE.get(id);
        if (rotulo != null) {
            return rotulo;
        }
        // A null id shows "-"; an unknown id shows itself.
        return id == null ? "-" : id;
    }

    // ----------------------------------------------------------------------
    // TEMA / COLOR / FONDO: cada vista tiene arriba una banda con un celular en
    // miniatura que muestra el valor actual, y debajo el selector.
    // ----------------------------------------------------------------------

    private static final int TEMA_H = 72, TEMA_GAP = 12;

    /** Banda de vista previa: tarjeta con maqueta, título, subtítulo y "Live preview". */
    private void faixaPrevia(AppContext ui, GuiGraphics g, int x, int y, int w, String wallpaperId,
            int accent, int screenBg, boolean lightUi, float veil,
            String title, String subtitle) {
        DeviceTheme t = ui.theme();
        roundedPanel(g, x + 16, y + 40, w - 16 * 2, 96, 12, v2Card(t), 0);
        maquete(g, x + 16 + 12, y + 40 + 10, 50, 76, wallpaperId, accent, screenBg, lightUi, veil);
        drawScaled(g, Fonts.bold(), fit(ui, title, (int) ((w - 130) / 1.2f)), x + 90, y + 40 + 22, 1.2f, t.onSurface);
        drawScaled(g, ui.font(), fit(ui, subtitle, (int) ((w - 120) / 0.85f)), x + 90, y + 40 + 40, 0.85f, v2Muted(t));
        drawScaled(g, ui.font(), "Live preview", x + 90, y + 40 + 62, 0.85f, v2Muted(t));
    }

    // Selección animada en las vistas de selector (tema / color / wallpaper): el selo
    // APARECE con rebote. El timer se dispara al cambiar el valor seleccionado
    // ({@link #marcarSel}), venga el cambio de un tap o de fuera.
    private final Motion.Timer popSel = new Motion.Timer();
    private String selAnterior = "";

    private void marcarSel(String value) {
        // The animation is triggered by a change of value, not by the tap, so changes made outside
        // this screen also pop; the first paint after construction always pops since selAnterior
        // starts empty.
        if (!value.equals(selAnterior)) {
            selAnterior = value;
            popSel.start();
        }
    }

    /** Selo de seleccionado con pop elástico. */
    private void seloPop(GuiGraphics g, int cx, int cy, int accent) {
        float s = 0.4f + 0.6f * popSel.t(260L, Motion.OUT_BACK);
        g.pose().pushPose();
        Motion.scaleAround(g, cx, cy, s);
        selo(g, cx, cy, accent);
        g.pose().popPose();
    }

    // --- TEMA ---
    private static final int TEMA_COLS = 2;

    private static int temaX(int x, int w, int i) {
        int colW = (w - 16 * 2 - TEMA_GAP) / TEMA_COLS;
        return x + 16 + (i % TEMA_COLS) * (colW + TEMA_GAP);
    }

    private static int temaY(int y, int i) {
        // Grid starts under the 96 px preview band at y+40, then rows of 72 plus a 12 gap.
        return y + 40 + 96 + 8 + (i / TEMA_COLS) * (TEMA_H + TEMA_GAP);
    }

    private void pintarTema(AppContext ui, GuiGraphics g, int x, int y, int w, int mx, int my) {
        DeviceTheme t = ui.theme();
        String idAtual = ui.snapshot().themeId();
        marcarSel("theme:" + idAtual);
        // Vista previa arriba: tema en uso, con su acento.
        faixaPrevia(ui, g, x, y, w, null, destaqueTema(idAtual, t), fundoTema(idAtual),
                "light".equals(idAtual), 0f, nomeTema(idAtual), "Applies to all apps on the phone");
        int colW = (w - 16 * 2 - TEMA_GAP) / TEMA_COLS;
        for (int i = 0; i < TEMAS.length; i++) {
            Tema tema = TEMAS[i];
            int tx = temaX(x, w, i), ty = temaY(y, i);
            boolean emUso = tema.id().equals(idAtual);
            float hv = sobre("theme" + i, inside(mx, my, tx, ty, colW, TEMA_H));
            // Contorno del acento para el tema en uso.
            if (emUso) {
                roundedPanel(g, tx - 2, ty - 2, colW + 4, TEMA_H + 4, 14, t.accent, 0);
            }
            roundedPanel(g, tx, ty, colW, TEMA_H, 12, emUso ? v2Card(t) : misturar(v2Card(t), v2High(t), hv), 0);
            // Cada tarjeta con SU PROPIO fondo y acento.
            maquete(g, tx + 10, ty + 10, 40, 52, null, destaqueTema(tema.id(), t), tema.fundo(),
                    "light".equals(tema.id()), 0f);
            drawScaled(g, Fonts.bold(), tema.nome(), tx + 58, ty + 24, 1.2f, t.onSurface);
            drawScaled(g, ui.font(), emUso ? "In use" : "Tap to use", tx + 58, ty + 42, 0.85f, v2Muted(t));
            if (emUso) {
                seloPop(g, tx + colW - 12, ty + 12, t.accent);
            }
        }
    }

    /** Color de fondo de un tema, con fallback si el id no se conoce. */
    private static int fundoTema(String id) {
        Tema tema = TEMA_POR_ID.get(id);
        // Unknown ids fall back to the dark theme background.
        return tema == null ? 0xFF10141C : tema.fundo();
    }

    /** Color de énfasis del tema o, si no tiene uno propio, el acento de {@code fallback}. */
    private static int destaqueTema(String id, DeviceTheme fallback) {
        Tema tema = TEMA_POR_ID.get(id);
        // A destaque of 0 means the theme has no own color and uses the current accent.
        return tema == null || tema.destaque() == 0 ? fallback.accent : tema.destaque();
    }

    // --- ACENTO ---
    // Toggle AUTOMATICO (el acento sale del papel) + paleta fija. La vista previa
    // muestra el acento efectivo sobre el papel actual.
    private static final int COR_CEL = 46, COR_COLS = 4;
    private static final int COR_CELL = COR_CEL, COR_N = COR_COLS;

    private static int corX(int x, int w, int i) {
        int cell = (w - 16 * 2) / COR_N;
        // Each swatch is centered inside its quarter of the width.
        return x + 16 + (i % COR_N) * cell + (cell - COR_CELL) / 2;
    }

    private static int corY(int y, int i) {
        // Palette grid starts 72 below the preview band to leave room for the Automatic row and
        // caption.
        return y + 40 + 96 + 72 + (i / COR_N) * (COR_CELL + 10);
    }

    /** Fila del toggle "Automatic" (acento derivado del papel). */
    private static int corAutoY(int y) {
        return y + 40 + 96 + 8;
    }

    private void pintarCor(AppContext ui, GuiGraphics g, int x, int y, int w, int mx, int my) {
        DeviceTheme t = ui.theme();
        boolean auto = ClientPrefs.accentAuto();
        int corAtual = ClientPrefs.accent();
        int eff = ClientPrefs.effectiveAccent();
        // Both mode and color go into the key, so toggling Automatic alone also counts as a
        // change.
        marcarSel("accent:" + auto + corAtual);
        // Vista previa: acento efectivo sobre el papel actual.
        faixaPrevia(ui, g, x, y, w, ClientPrefs.wallpaper(), eff, v2Bg(t), !t.dark, 0f,
                String.format("#%06X", eff & 0xFFFFFF), auto ? "Taken from the wallpaper" : "Picked by you");
        linhaChave(ui, g, x + 16, corAutoY(y), w - 16 * 2,
                "Automatic", "Takes the color from the wallpaper", auto, t.accent, mx, my);
        draw(ui, auto ? "Picking a color turns off Automatic" : "Palette",
                x + 16 + 6, corAutoY(y) + 50, v2Muted(t));
        for (int i = 0; i < PALETA.length; i++) {
            int cx = corX(x, w, i) + COR_CELL / 2, cy = corY(y, i) + COR_CELL / 2;
            float hv = sobre("accent" + i, inside(mx, my, cx - COR_CELL / 2, cy - COR_CELL / 2, COR_CELL, COR_CELL));
            // Seleccionado: anillo del color del texto; hover: anillo tenue.
            boolean selected = !auto && corAtual == PALETA[i];
            if (selected) {
                ring(g, cx, cy, COR_CELL / 2 - 3, 2, t.onSurface);
            } else if (hv > 0.02f) {
                ring(g, cx, cy, COR_CELL / 2 - 4 + Math.round(hv), 1, Motion.alpha(v2Muted(t), hv));
            }
            float s = 1f + hv * 0.08f;
            if (selected) {
                // Only the selected swatch bounces, between 0.86 and 1 over 260 ms.
                s *= 0.86f + 0.14f * popSel.t(260L, Motion.OUT_BACK);
            }
            g.pose().pushPose();
            Motion.scaleAround(g, cx, cy, s);
            fillCircle(g, cx, cy, 16, auto ? withAlpha(PALETA[i], 175) : PALETA[i]); // amortiguado en auto
            if (selected) {
                marca(g, G_CHECK, cx - 3, cy - 3, 1, v2OnAccent(PALETA[i]));
            }
            g.pose().popPose();
        }
    }

    // --- WALLPAPER: cuadrícula de 3 columnas con la muestra REAL de cada papel
    // (amostraParede) y arriba la vista previa con papel + acento.
    private static final int PAREDE_COLS = 3;
    private static final int PAREDE_GAP = 10;
    private static final int PAREDE_H = 82;

    private static int paredeL(int w) {
        return (w - 16 * 2 - PAREDE_GAP * (PAREDE_COLS - 1)) / PAREDE_COLS;
    }

    private static int paredeX(int x, int w, int i) {
        return x + 16 + (i % PAREDE_COLS) * (paredeL(w) + PAREDE_GAP);
    }

    private static int paredeY(int y, int i) {
        // Rows step 82 px of tile plus 22 px for the label.
        return y + 40 + 96 + 10 + (i / PAREDE_COLS) * (82 + 22);
    }

    private void pintarParede(AppContext ui, GuiGraphics g, int x, int y, int w, int mx, int my) {
        DeviceTheme t = ui.theme();
        int tileW = paredeL(w);
        String paredeAtual = ClientPrefs.wallpaper();
        marcarSel("wp:" + paredeAtual);
        // Vista previa con el papel en uso + su acento.
        faixaPrevia(ui, g, x, y, w, paredeAtual, ClientPrefs.effectiveAccent(), v2Bg(t), !t.dark, 0f,
                nomeParede(paredeAtual), ClientPrefs.accentAuto() ? "The accent color follows this image" : "Lock screen and home");
        for (int i = 0; i < PAREDES.length; i++) {
            int tx = paredeX(x, w, i), ty = paredeY(y, i);
            boolean active = PAREDES[i].equals(paredeAtual);
            float hv = sobre("wp" + i, inside(mx, my, tx, ty, tileW, 82));
            int frame = active ? t.accent : misturar(v2Card(t), v2High(t), hv);
            // Borde, miniatura y selo escalan juntos alrededor del centro; el label va aparte.
            g.pose().pushPose();
            Motion.scaleAround(g, tx + tileW / 2f, ty + 41f, 1f + hv * 0.04f);
            roundedPanel(g, tx - 3, ty - 3, tileW + 6, 88, 13, frame, 0);
            amostraParede(g, tx, ty, tileW, 82, PAREDES[i]);
            // Las esquinas de la miniatura se tapan con el color del borde.
            arredondarCantos(g, tx, ty, tileW, 82, 9, frame);
            if (active) {
                seloPop(g, tx + tileW - 11, ty + 11, t.accent);
            }
            g.pose().popPose();
            textoEscaladoNoCentro(g, ui.font(), nomeParede(PAREDES[i]), tx + tileW / 2, ty + 82 + 7, 0.85f,
                    active ? t.accent : v2Muted(t));
        }
    }

    /** Rectángulo de un solo color. */
    private static void chapa(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + h, color);
    }

    private static void amostraParede(GuiGraphics g, int x, int y, int w, int h, String id) {
        // Los papeles PNG viven en assets/celular/textures/gui/papeis/<id>.png; cuáles
        // son PNG lo decide ClientPrefs.
        if (ClientPrefs.isPngWallpaper(id)) {
            ResourceLocation tex = ResourceLocation.fromNamespaceAndPath("celular", "textures/gui/papeis/" + id + ".png");
            try {
                // Any failure while drawing the PNG falls through to the drawn samples below.
                g.blit(tex, x, y, 0f, 0f, w, h, w, h);
                return;
            } catch (Throwable ignored) {
                // Si falla el PNG se cae a la paleta; nunca revienta el render del Settings.
            }
        }
        // Papeles dibujados y fallback.
        switch (id) {
            case "grid":
                chapa(g, x, y, w, h, 0xFF0F1115);
                for (int gx = x; gx <= x + w; gx += 8) {
                    g.fill(gx, y, gx + 1, y + h, 0x44FFFFFF);
                }
                for (int gy = y; gy <= y + h; gy += 8) {
                    g.fill(x, gy, x + w, gy + 1, 0x44FFFFFF);
                }
                break;
            case "stars":
                chapa(g, x, y, w, h, 0xFF000814);
                int[][] pts = {{6, 8}, {18, 20}, {30, 12}, {12, 40}, {26, 56}, {8, 68}, {34, 34}};
                for (int[] p : pts) {
                    // The star points are clamped so a small tile never draws outside itself.
                    int sx = x + Math.min(w - 2, p[0]), sy = y + Math.min(h - 2, p[1]);
                    g.fill(sx, sy, sx + 2, sy + 2, 0xFFFFFFFF);
                }
                break;
            case "waves":
                g.fillGradient(x, y, x + w, y + h, 0xFF052438, 0xFF0B4C63);
                for (int i = 6; i < h; i += 9) {
                    g.fill(x, y + i, x + w, y + i + 2, 0x5522D3EE);
                }
                break;
            case "plain_dark":
                chapa(g, x, y, w, h, 0xFF0F1115);
                break;
            case "plain_light":
                chapa(g, x, y, w, h, 0xFFE9EDEF);
                break;
            default:
                chapa(g, x, y, w, h, 0xFF1F2937);
                break;
        }
    }

    // --- ACERCA del celular: maqueta + avatar + nombre, y debajo las filas de datos.
    private void pintarAparelho(AppContext ui, GuiGraphics g, int x, int y, int w) {
        DeviceTheme t = ui.theme();
        int boxX = x + 16, boxW = w - 16 * 2;
        int cy = y + 40;
        roundedPanel(g, boxX, cy, boxW, 74, 12, v2Card(t), 0);
        maqueteViva(g, t, boxX + 14, cy + 8, 36, 58, 0f);
        Avatars.draw(ui, ui.snapshot().ownerId(), ui.snapshot().ownerName(), ui.snapshot().profilePhoto(), boxX + 62, cy + 18, 38, v2Card(t));
        drawScaled(g, Fonts.bold(), fit(ui, ui.snapshot().ownerName(), boxW - 130), boxX + 108, cy + 24, 1.2f, t.onSurface);
        drawScaled(g, ui.font(), "Phone X1 · PhoneOS " + com.lanvotro.CelularMod.versao(), boxX + 108, cy + 44, 0.85f, v2Muted(t));
        String[][] rows = {{"Number", Numbers.formatar(ui.snapshot().phoneNumber())}, {"Model", "Phone X1"},
                {"System", "PhoneOS " + com.lanvotro.CelularMod.versao()}, {"Synced profiles", String.valueOf(ui.snapshot().knownProfiles())},
                {"Server", ui.snapshot().online() ? "Connected" : "Waiting"}};
        int listY = cy + 84;
        roundedPanel(g, boxX, listY, boxW, rows.length * 24, 12, v2Card(t), 0);
        for (int i = 0; i < rows.length; i++) {
            int ry = listY + i * 24;
            draw(ui, rows[i][0], boxX + 14, ry + 8, v2Muted(t));
            // Only the last row, Server, turns green, and only when online.
            boolean online = i == rows.length - 1 && ui.snapshot().online();
            drawRight(ui, fit(ui, rows[i][1], boxW - 150), boxX + boxW - 14, ry + 8, online ? 0xFF34D399 : t.onSurface);
        }
    }

    // Sonido: vibrar y "silenciar todo" de ClientPrefs + tono + pruebas de sonido.
    private static final int SOM_BTN_H = 36;

    private static int somBtnY(int y) {
        return y + 40 + 164;
    }

    private void pintarSom(AppContext ui, GuiGraphics g, int x, int y, int w, int mx, int my) {
        DeviceTheme t = ui.theme();
        int boxX = x + 16, boxW = w - 16 * 2;
        // 1) Toggles.
        linhaChave(ui, g, boxX, y + 40, boxW, "Vibrate", "For calls and alerts", ClientPrefs.vibrate(), t.accent, mx, my);
        linhaChave(ui, g, boxX, y + 40 + 48, boxW, "Mute all sounds", "Phone silent mode", ClientPrefs.semSom(), t.accent, mx, my);

        // 2) Fila de tono (tap cicla al siguiente).
        int rowY = y + 40 + 96;
        float hoverRing = sobre("ringrow", inside(mx, my, boxX, rowY, boxW, 40));
        roundedPanel(g, boxX, rowY, boxW, 40, 12, misturar(v2Card(t), v2High(t), hoverRing), 0);
        discoIcone(g, boxX + 22, rowY + 20, 0xFF26E682, G_BELL);
        draw(ui, "Ringtone", boxX + 40, rowY + 9, t.onSurface);
        drawScaled(g, ui.font(), "Preferences saved on this computer", boxX + 40, rowY + 22, 0.85f, v2Muted(t));
        String ringName = Ringtones.nameOf(ClientPrefs.ringtone());
        drawScaledRight(g, Fonts.bold(), ringName, boxX + boxW - 22, rowY + 15, 0.85f, t.accent);
        seta(g, boxX + boxW - 16 + Math.round(hoverRing * 2f), rowY + 18, 1, v2Muted(t));

        // 3) Botones de prueba de los tres sonidos del celular.
        int btnY = somBtnY(y), btnW = (boxW - 12) / 3;
        String[] labels = {"Play ringtone", "Notification", "Call ended"};
        draw(g, Fonts.bold(), "Test sounds", boxX + 6, btnY - 18, t.onSurface);
        for (int i = 0; i < 3; i++) {
            int bx = boxX + i * (btnW + 6);
            botaoPilula(ui, g, bx, btnY, btnW, SOM_BTN_H, labels[i], v2High(t), t.onSurface, mx, my);
        }
    }

    // WI-FI de demostración: apagado oculta la lista con un aviso; tocar una red
    // la conecta + toast.
    private static final int REDE_H = 36;

    private static int listaY(int y) {
        return y + 40 + 66;
    }

    private void pintarWifi(AppContext ui, GuiGraphics g, int x, int y, int w, int mx, int my) {
        DeviceTheme t = ui.theme();
        int boxX = x + 16, boxW = w - 16 * 2;
        linhaChave(ui, g, boxX, y + 40, boxW, "Wi-Fi", wifiLigado ? "On" : "Off", wifiLigado, t.accent, mx, my);
        if (!wifiLigado) {
            drawCentered(ui, "Wi-Fi off", boxX, y + 40 + 70, boxW, v2Muted(t));
            return;
        }
        draw(ui, "Nearby networks", boxX + 6, y + 40 + 52, v2Muted(t));
        int listY = listaY(y);
        roundedPanel(g, boxX, listY, boxW, REDES.length * REDE_H, 12, v2Card(t), 0);
        for (int i = 0; i < REDES.length; i++) {
            Rede rede = REDES[i];
            int ry = listY + i * REDE_H;
            boolean ligada = i == redeAtual;
            fundoHover(g, boxX + 2, ry + 1, boxW - 4, REDE_H - 2, 10, v2High(t),
                    sobre("wifi" + i, inside(mx, my, boxX, ry, boxW, REDE_H)));
            discoIcone(g, boxX + 22, ry + 18, ligada ? t.accent : 0xFF7D8291, G_WIFI);
            draw(ui, rede.ssid(), boxX + 40, ry + 8, t.onSurface);
            // Estado: conectada, protegida o abierta.
            drawScaled(g, ui.font(),
                    ligada ? "Connected" : (rede.fechada() ? "Secured" : "Open"),
                    boxX + 40, ry + 20, 0.85f, ligada ? 0xFF34D399 : v2Muted(t));
            sinal(g, boxX + boxW - 48, ry + 21, rede.barras(), t.onSurface, withAlpha(v2Muted(t), 90));
            if (rede.fechada()) {
                marca(g, G_LOCK, boxX + boxW - 24, ry + 18 - 4, 1, v2Muted(t));
            }
        }
        drawScaled(g, ui.font(), "Demo networks: they only change what the phone shows.",
                boxX + 6, listaY(y) + REDES.length * REDE_H + 12, 0.85f, v2Muted(t));
    }

    /** Barras de señal: {@code barras} de 4 llenas. */
    private static void sinal(GuiGraphics g, int x, int baseY, int barras, int cheio, int vazio) {
        for (int i = 0; i < 4; i++) {
            int alt = 3 + i * 3, bx = x + i * 5;
            g.fill(bx, baseY - alt, bx + 3, baseY, i < barras ? cheio : vazio);
        }
    }

    // BLUETOOTH: mismo patrón. Tocar un dispositivo lo conecta; tocar el conectado lo desconecta.
    private void pintarBt(AppContext ui, GuiGraphics g, int x, int y, int w, int mx, int my) {
        DeviceTheme t = ui.theme();
        int boxX = x + 16, boxW = w - 16 * 2;
        linhaChave(ui, g, boxX, y + 40, boxW, "Bluetooth", btLigado ? "Visible to other devices" : "Off", btLigado, t.accent, mx, my);
        if (!btLigado) {
            drawCentered(ui, "Bluetooth off", boxX, y + 40 + 70, boxW, v2Muted(t));
            return;
        }
        draw(ui, "Devices", boxX + 6, y + 40 + 52, v2Muted(t));
        int listY = listaY(y);
        roundedPanel(g, boxX, listY, boxW, FONES.length * REDE_H, 12, v2Card(t), 0);
        for (int i = 0; i < FONES.length; i++) {
            Fone fone = FONES[i];
            int ry = listY + i * REDE_H;
            boolean ligado = i == btAtual;
            fundoHover(g, boxX + 2, ry + 1, boxW - 4, REDE_H - 2, 10, v2High(t),
                    sobre("bt" + i, inside(mx, my, boxX, ry, boxW, REDE_H)));
            discoIcone(g, boxX + 22, ry + 18, ligado ? t.accent : 0xFF7D8291, G_BT);
            draw(ui, fone.nome, boxX + 40, ry + 8, t.onSurface);
            String tag = ligado ? "Connected" : (fone.pareado ? "Paired" : "Available");
            drawScaled(g, ui.font(), tag, boxX + 40, ry + 20, 0.85f, ligado ? 0xFF34D399 : v2Muted(t));
            if (ligado) {
                selo(g, boxX + boxW - 22, ry + 18, t.accent);
            }
        }
        drawScaled(g, ui.font(), "Demo devices: nothing leaves the phone.", boxX + 6,
                listaY(y) + FONES.length * REDE_H + 12, 0.85f, v2Muted(t));
    }

    // BRILLO: se guarda en {@link com.lanvotro.client.ClientPrefs}. Un solo layout sirve a
    // la pintura y al hit-test.

    private static final int TRILHO_H = 30, BRILHO_BTN_H = 36;

    private static int trilhoX(int x) {
        return x + 24;
    }

    private static int trilhoL(int w) {
        return w - 48;
    }

    private static int trilhoY(int y) {
        return y + 40 + 96 + 12;
    }

    private static int brilhoBtnY(int y) {
        return trilhoY(y) + TRILHO_H + 12;
    }

    private static int brilhoAutoY(int y) {
        return brilhoBtnY(y) + BRILHO_BTN_H + 12;
    }

    private static int leveY(int y) {
        return brilhoAutoY(y) + 40 + 12;
    }

    private void pintarBrilho(AppContext ui, GuiGraphics g, int x, int y, int w, int mx, int my) {
        DeviceTheme t = ui.theme();
        // The preview and track follow the stored value through an animation, so button steps
        // glide.
        brilhoAnim.set(brightnessPct());
        float pct = brilhoAnim.get();
        // Vista previa con el velo del brillo actual.
        faixaPrevia(ui, g, x, y, w, ClientPrefs.wallpaper(), ClientPrefs.effectiveAccent(), v2Bg(t), !t.dark,
                1f - (pct / 100f), Math.round(pct) + "% brightness",
                ClientPrefs.batterySaver() ? "Low power keeps brightness down" : "Dims the phone screen");

        // Trilho: pista + tramo de acento + manija.
        int sx = trilhoX(x), sy = trilhoY(y), sw = trilhoL(w);
        pill(g, sx, sy, sw, TRILHO_H, v2High(t));
        // The filled part is never shorter than the track height, so the thumb always sits on it
        // even at 0%.
        int fillW = Math.max(TRILHO_H, Math.round(sw * pct / 100f));
        pill(g, sx, sy, fillW, TRILHO_H, t.accent);
        marca(g, G_SUN, sx + 10, sy + TRILHO_H / 2 - 3, 1, v2OnAccent(t.accent));
        float grab = sobre("brilho", inside(mx, my, sx - 8, sy - 10, sw + 16, TRILHO_H + 20));
        // The thumb center sits half a track height in from the end of the filled part.
        fillCircle(g, sx + fillW - TRILHO_H / 2, sy + TRILHO_H / 2, 10 + Math.round(grab * 2f), 0xFFFFFFFF);

        // Botones ±: cada tap mueve 10.
        int btnY = brilhoBtnY(y), btnW = (w - 16 * 2 - 10) / 2;
        botaoPilula(ui, g, x + 16, btnY, btnW, BRILHO_BTN_H, "−10%", v2High(t), t.onSurface, mx, my);
        botaoPilula(ui, g, x + 16 + btnW + 10, btnY, btnW, BRILHO_BTN_H, "+10%", v2High(t), t.onSurface, mx, my);

        // Auto-brillo (solo visual: no hay sensor) + modo ahorro.
        linhaChave(ui, g, x + 16, brilhoAutoY(y), w - 16 * 2,
                "Auto-brightness", "Follows ambient light", brilhoAuto, t.accent, mx, my);
        linhaChave(ui, g, x + 16, leveY(y), w - 16 * 2,
                "Low power", "40% brightness, no animations", ClientPrefs.batterySaver(), t.accent, mx, my);
    }

    // ALMACENAMIENTO: barra APILADA con un color por consumidor. Los tamaños se estiman
    // desde los datos que ya tiene el cliente (galería, mensajes, red social, notas)
    // más tamaños fijos para apps y sistema.

    private record Fatia(String rotulo, int cor, int itens, int mb) {
    }

    /** Los seis consumidores con su tamaño estimado (MB). {@code itens} = -1 cuando
     *  no hay conteo. Se usa en pintarDisco y en la fila del hub. */
    private static Fatia[] fatiasDoDisco(AppContext ui) {
        DeviceView dados = ui.snapshot();
        // Each source that is null counts as zero items, so an empty snapshot still yields the
        // fixed Apps and System slices.
        int fotos = dados.gallery() != null ? dados.gallery().total() : 0;
        int conversas = dados.caixaDeMensagens() != null ? dados.caixaDeMensagens().privateThreads().size() : 0;
        int posts = dados.redeSocial() != null ? dados.redeSocial().feed().size() : 0;
        int notas = 0;
        // Notes are counted inside a catch because any failure reaching them, including a null
        // along the chain, must count as 0 rather than break the view.
        try {
            notas = dados.notes().notes().size();
        } catch (Throwable ignored) {
            // Sin notas disponibles: cuenta 0.
        }
        return new Fatia[]{
                new Fatia("Photos", 0xFF22D3EE, fotos, fotos * 36),
                new Fatia("Messages", 0xFF7EE787, conversas, conversas * 22),
                new Fatia("Social", 0xFFFB923C, posts, posts * 8),
                new Fatia("Notes", 0xFFEC4899, notas, notas * 4),
                new Fatia("Apps", 0xFFFFD166, -1, 120),
                new Fatia("System", 0xFFA789FA, -1, 480),
        };
    }

    /** Total (usado, capacidad) en MB: usado = suma de fatias, capacidad = usado + 1 GB
     *  con mínimo 6.25 GB. */
    private static int[] contaDoDisco(Fatia[] fatias) {
        int usados = 0;
        for (Fatia f : fatias) {
            usados += f.mb();
        }
        // Capacity is used plus 1024 MB, never below 6400 MB. With the fixed 600 MB of apps and
        // system and nothing else, this shows 0.6 / 6.3 GB.
        return new int[]{usados, Math.max(usados + 1024, 6400)};
    }

    /** Resumen en GB para la fila del hub. */
    private static String dicaDoDisco(AppContext ui) {
        int[] conta = contaDoDisco(fatiasDoDisco(ui));
        return String.format("%.1f / %.1f GB", conta[0] / 1024.0, conta[1] / 1024.0);
    }

    private void pintarDisco(AppContext ui, GuiGraphics g, int x, int y, int w) {
        DeviceTheme t = ui.theme();
        Fatia[] fatias = fatiasDoDisco(ui);
        int[] conta = contaDoDisco(fatias);
        int usados = conta[0], capacidade = conta[1];
        int boxX = x + 16, boxW = w - 16 * 2;

        // 1) Cabecera: usado/capacidad + barra apilada por consumidor (animada al entrar).
        int cy = y + 40;
        roundedPanel(g, boxX, cy, boxW, 76, 12, v2Card(t), 0);
        drawScaled(g, Fonts.bold(), String.format("%.1f GB used", usados / 1024.0), boxX + 14, cy + 12, 1.6f, t.onSurface);
        draw(ui, String.format("of %.1f GB  ·  %.1f GB free", capacidade / 1024.0, (capacidade - usados) / 1024.0),
                boxX + 14, cy + 34, v2Muted(t));

        // Barra: una pila continua con uniones rectas; solo el primer segmento curva
        // su punta izquierda. Crece hacia la derecha con Motion.
        int barX = boxX + 14, barY = cy + 52, barW = boxW - 28, barH = 12;
        pill(g, barX, barY, barW, barH, v2High(t)); // pista
        float grow = barraDisco.t(600L, Motion.OUT_CUBIC);
        int cursor = barX;
        Fatia primeira = null;
        for (Fatia f : fatias) {
            // The first slice with size above zero gets the rounded left tip; empty slices are
            // skipped in the bar.
            if (f.mb() > 0 && primeira == null) {
                primeira = f;
            }
        }
        for (Fatia f : fatias) {
            if (f.mb() <= 0) {
                continue;
            }
            // Each segment gets at least 10 px so tiny consumers stay visible, computed in long to
            // avoid overflow of barW * mb. Example: barW 200, 480 MB of 6400 gives 15 px.
            int segW = Math.max(10, (int) ((long) barW * f.mb() / capacidade));
            // The 10 px minimum can push the stack past the track, so the last segment is trimmed
            // to what is left of the bar.
            if (cursor + segW > barX + barW) {
                segW = barX + barW - cursor;
            }
            if (segW < 4) {
                break; // sin ancho restante: el resto solo aparece en la leyenda
            }
            // Visible width of this segment under the grow animation: the whole stack's right edge
            // is scaled by grow, then this segment's start offset is subtracted. With grow 0.5, a
            // segment starting at offset 40 with width 30 shows round(69 * 0.5) - 40 = -5, so
            // nothing yet.
            int visivel = Math.round((cursor + segW - 1 - barX) * grow) - (cursor - barX);
            if (visivel > 0) {
                // One pixel is held back per segment so a thin seam separates consumers; only the
                // first non-empty slice rounds its left end.
                segmento(g, cursor, barY, Math.min(segW - 1, visivel), barH, barH / 2, f == primeira, false, f.cor());
            }
            cursor += segW;
        }

        // 2) Leyenda: una fila por consumidor, color / label / conteo de items / tamaño.
        int legY = cy + 88;
        roundedPanel(g, boxX, legY, boxW, fatias.length * 24, 12, v2Card(t), 0);
        int ry = legY;
        for (Fatia f : fatias) {
            fillCircle(g, boxX + 20, ry + 12, 5, f.cor());
            draw(ui, f.rotulo(), boxX + 34, ry + 8, t.onSurface);
            if (f.itens() >= 0) {
                drawScaledRight(g, ui.font(), f.itens() == 1 ? "1 item" : f.itens() + " items",
                        boxX + boxW - 70, ry + 9, 0.85f, withAlpha(v2Muted(t), 190));
            }
            drawRight(ui, f.mb() >= 1024 ? String.format("%.1f GB", f.mb() / 1024.0) : f.mb() + " MB",
                    boxX + boxW - 14, ry + 8, v2Muted(t));
            ry += 24;
        }
        drawScaled(g, ui.font(), "Phone storage only: none of this takes up space on your computer.",
                boxX + 6, ry + 12, 0.85f, v2Muted(t));
    }

    // ACERCA de: versión, créditos, atajos de teclado y borrado de datos locales.
    private static final int SOBRE_BTN_H = 36;

    private static int sobreBtnY(int y) {
        return y + 40 + 392;
    }

    private void pintarSobre(AppContext ui, GuiGraphics g, int x, int y, int w, int mx, int my) {
        DeviceTheme t = ui.theme();
        int boxX = x + 16, boxW = w - 16 * 2;

        // 1) Fila hero: celular con sombra al lado de la info.
        int cy = y + 40;
        roundedPanel(g, boxX, cy, boxW, 150, 12, v2Card(t), 0);
        int devX = boxX + 22, devY = cy + 12, devW = 78, devH = 126;
        roundedPanel(g, devX + 3, devY + 5, devW, devH, 12, withAlpha(0, t.dark ? 90 : 40), 0); // sombra
        maqueteViva(g, t, devX, devY, devW, devH, 0f);
        pill(g, devX + devW, devY + 30, 2, 16, withAlpha(t.onSurface, 110)); // botón volumen
        pill(g, devX + devW, devY + 52, 2, 24, withAlpha(t.onSurface, 110)); // botón lateral
        int infoX = devX + devW + 22;
        AppIcons.blit(g, "Settings", infoX, cy + 18, 28);
        drawScaled(g, Fonts.bold(), "Modern Phone", infoX, cy + 54, 1.6f, t.onSurface);
        drawScaled(g, ui.font(), "Version " + CelularMod.versao(), infoX, cy + 78, 0.85f, t.accent);
        draw(g, Fonts.bold(), "by phonedev", infoX, cy + 92, t.onSurface);
        drawScaled(g, ui.font(), Plataforma.alvo(), infoX, cy + 110, 0.85f, v2Muted(t));

        // 2) Datos y créditos.
        int infoY = cy + 162;
        roundedPanel(g, boxX, infoY, boxW, 58, 12, v2Card(t), 0);
        draw(ui, AppIds.LAUNCHER.length + " apps  ·  data stored on the server", boxX + 14, infoY + 9, t.onSurface);
        drawScaled(g, ui.font(), "Design, art and code: phonedev", boxX + 14, infoY + 25, 0.85f, v2Muted(t));
        drawScaled(g, ui.font(), "Calls via Simple Voice Chat  ·  Inter font by Rasmus Andersson (OFL 1.1)",
                 boxX + 14, infoY + 39, 0.85f, v2Muted(t));
        // 3) Atajos de teclado.
        int shortY = cy + 232;
        String[][] atalhos = {
                {"ESC", "Closes the open app"},
                {"H", "Returns to the home screen"},
                {"C", "Opens control center"},
                {"F1", "Shows help"},
                {"S · M · K", "Settings, Music, Calculator"},
                {"Space", "Takes a photo in Camera"},
        };
        int alturaAtalhos = 28 + atalhos.length * 20;
        roundedPanel(g, boxX, shortY, boxW, alturaAtalhos, 12, v2Card(t), 0);
        draw(g, Fonts.bold(), "Keyboard shortcuts", boxX + 14, shortY + 10, t.onSurface);
        for (int i = 0; i < atalhos.length; i++) {
            int ry = shortY + 28 + i * 20;
            pill(g, boxX + 14, ry, 58, 16, v2High(t));
            textoEscaladoNoCentro(g, ui.font(), atalhos[i][0], boxX + 14 + 29, ry + 4, 0.85f, t.onSurface);
            draw(ui, atalhos[i][1], boxX + 82, ry + 4, v2Muted(t));
        }

        // 4) Borrar datos locales: botón rojo de peligro.
        int btnY = sobreBtnY(y);
        botaoPilula(ui, g, boxX, btnY, boxW, BRILHO_BTN_H, "Delete local data", 0xFFFF5A5F, 0xFFFFFFFF, mx, my);
    }

    // LOCK PIN: cuatro puntos + teclado numérico de 12 teclas. Teclear acumula hasta
    // 4 dígitos; "✓" guarda el PIN y "Remove PIN" lo quita.
    private String pinDigitado = "";

    private static final int TECLA_D = 46, TECLA_GX = 16, TECLA_GY = 8;
    /**
     * The empty entries at 9 and 11 are the delete and confirm slots and are never appended.
     */
    private static final String[] TECLAS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", ""};

    private static int tecladoX(int x, int w) {
        // Centers a grid of three 46 px keys with two 16 px gaps (170 px).
        return x + (w - (TECLA_D * 3 + TECLA_GX * 2)) / 2;
    }

    private static int tecladoY(int y) {
        return y + 40 + 60;
    }

    private static int acaoPinY(int y) {
        // Below the four key rows and three gaps: 4*46 + 3*8 = 208, plus 14.
        return tecladoY(y) + (TECLA_D * 4 + TECLA_GY * 3) + 14;
    }

    /** Animaciones del PIN: pop por punto al teclear y resorte por tecla al tocarla. */
    private final Motion.Timer[] pontoPin =
            {new Motion.Timer(), new Motion.Timer(), new Motion.Timer(), new Motion.Timer()};
    private int teclaPin = -1;
    private boolean teclaPresa;
    private final Motion.Timer teclaPinT = new Motion.Timer();

    private void pintarSeguranca(AppContext ui, GuiGraphics g, int x, int y, int w, int mx, int my) {
        DeviceTheme t = ui.theme();
        boolean temPin = ui.snapshot().hasPassword();
        drawCentered(ui, temPin ? "4-digit PIN on" : "No PIN set", x, y + 40, w, v2Muted(t));
        // Cuatro puntos: vacío = anillo; lleno = bolita de acento que aparece con pop.
        int dotsY = y + 40 + 26, digitados = pinDigitado.length();
        for (int i = 0; i < 4; i++) {
            int cx = x + w / 2 - 30 + i * 20;
            ring(g, cx, dotsY, 6, 2, Motion.alpha(v2Muted(t), i < digitados ? 0.35f : 1f));
            if (i < digitados) {
                float pop = pontoPin[i].t(240L, Motion.OUT_BACK);
                fillCircle(g, cx, dotsY, Math.max(1, Math.round(6f * pop)), t.accent);
            }
        }
        // Teclado 4x3 de teclas redondas: 9 = borrar; 11 = confirmar (acento pleno
        // con los 4 dígitos); el resto, dígitos.
        int kx = tecladoX(x, w), ky = tecladoY(y);
        for (int i = 0; i < 12; i++) {
            // Keys laid out 3 per row: index i sits at column i % 3 and row i / 3.
            int cx = kx + (i % 3) * (TECLA_D + TECLA_GX) + TECLA_D / 2, cy = ky + (i / 3) * (TECLA_D + TECLA_GY) + TECLA_D / 2;
            float hv = sobre("pin" + i, inside(mx, my, cx - TECLA_D / 2, cy - TECLA_D / 2, TECLA_D, TECLA_D));
            // La tecla presionada se encoge un 6% y rebota al soltar.
            float scale = (teclaPin != i) ? 1f
                    : (teclaPresa ? 0.94f : Motion.lerp(0.94f, 1f, teclaPinT.t(240L, Motion.SPRING)));
            g.pose().pushPose();
            Motion.scaleAround(g, cx, cy, scale);
            if (i == 9) { // borrar: rojo si hay dígitos
                int fundoTecla = misturar(v2Card(t), v2High(t), hv);
                fillCircle(g, cx, cy, TECLA_D / 2, fundoTecla);
                int tinta = digitados > 0 ? 0xFFFF5A5F : withAlpha(v2Muted(t), 130);
                apagarGlifo(g, cx, cy, tinta, fundoTecla);
            } else if (i == 11) { // confirmar
                boolean cheio = digitados == 4;
                fillCircle(g, cx, cy, TECLA_D / 2, cheio ? t.accent : misturar(v2Card(t), v2High(t), hv));
                marca(g, G_CHECK, cx - 4, cy - 4, 1, cheio ? v2OnAccent(t.accent) : withAlpha(v2Muted(t), 130));
            } else { // dígito
                fillCircle(g, cx, cy, TECLA_D / 2, misturar(v2Card(t), v2High(t), hv));
                textoEscaladoNoCentro(g, Fonts.bold(), TECLAS[i], cx, cy - 7, 1.6f, t.onSurface);
            }
            g.pose().popPose();
        }
        int bY = acaoPinY(y), btnW = temPin ? (w - 16 * 2 - 10) / 2 : w - 16 * 2;
        boolean completo = digitados == 4;
        botaoPilula(ui, g, x + 16, bY, btnW, 32, completo ? "Set PIN" : "Choose 4 digits",
                completo ? t.accent : v2Card(t), completo ? v2OnAccent(t.accent) : v2Muted(t), mx, my);
        if (temPin) {
            int clearX = x + 16 + btnW + 10;
            botaoPilula(ui, g, clearX, bY, btnW, 32, "Remove PIN", 0xFFFF5A5F, 0xFFFFFFFF, mx, my);
        }
        drawCentered(ui, "The PIN protects this phone's lock screen.", x, bY + 44, w, v2Muted(t));
    }

    /** Glifo de borrar: flecha a la izquierda con una "x" recortada en el color de fondo. */
    private static void apagarGlifo(GuiGraphics g, int cx, int cy, int cor, int fundo) {
        for (int i = 0; i < 6; i++) {
            g.fill(cx - 9 + i, cy - i, cx - 8 + i, cy + i + 1, cor);
        }
        g.fill(cx - 4, cy - 6, cx + 9, cy + 7, cor);
        for (int i = 0; i < 5; i++) { // la "x" en el color de fondo
            g.fill(cx - 1 + i, cy - 4 + i, cx + i + 1, cy - 2 + i, fundo);
            g.fill(cx - 1 + i, cy + 2 - i, cx + i + 1, cy + 4 - i, fundo);
        }
    }

    /** Tecla bajo el cursor (0-11) o -1. */
    private static int teclaEm(double mx, double my, int x, int y, int w) {
        int kx = tecladoX(x, w), ky = tecladoY(y);
        for (int i = 0; i < 12; i++) {
            // Cells use the top-left corner and the full key diameter, the same grid that
            // pintarSeguranca centers its circles on.
            int cellX = kx + (i % 3) * (TECLA_D + TECLA_GX), cellY = ky + (i / 3) * (TECLA_D + TECLA_GY);
            if (inside(mx, my, cellX, cellY, TECLA_D, TECLA_D)) {
                return i;
            }
        }
        return -1;
    }

    private boolean tocarSeguranca(AppContext ui, double mx, double my, int x, int y, int w) {
        int tecla = teclaEm(mx, my, x, y, w);
        // Keys 9 and 11 are the blank slots in TECLAS: 9 deletes the last digit, 11 confirms.
        if (tecla == 9) {
            if (!pinDigitado.isEmpty()) {
                pinDigitado = pinDigitado.substring(0, pinDigitado.length() - 1);
            }
            return true;
        }
        if (tecla == 11) {
            gravarPin(ui);
            return true;
        }
        if (tecla >= 0) {
            if (pinDigitado.length() < 4) {
                // Digits stop at four; further digit taps are consumed but ignored.
                pinDigitado = pinDigitado + TECLAS[tecla];
                // The index is the position of the digit just added, 0 to 3.
                pontoPin[pinDigitado.length() - 1].start(); // el punto nuevo hace pop
            }
            return true;
        }
        int bY = acaoPinY(y);
        boolean temPin = ui.snapshot().hasPassword();
        // Must match the button width in pintarSeguranca: two half-width buttons when a PIN
        // exists, one full-width otherwise.
        int btnW = temPin ? (w - 16 * 2 - 10) / 2 : w - 16 * 2;
        if (inside(mx, my, x + 16, bY, btnW, 32)) {
            gravarPin(ui);
            return true;
        }
        if (temPin && inside(mx, my, x + 16 + btnW + 10, bY, btnW, 32)) {
            DeviceClient.clearPin(ui.ownerId());
            pinDigitado = "";
            ui.screen().toast("PIN off");
            return true;
        }
        return true;
    }

    private void gravarPin(AppContext ui) {
        // Anything other than exactly four digits is ignored without feedback.
        if (pinDigitado.length() != 4) {
            return;
        }
        DeviceClient.setPin(ui.ownerId(), pinDigitado);
        // The typed digits are cleared after sending, so the dots empty.
        pinDigitado = "";
        ui.screen().toast("PIN on");
    }

    // Tacto

    @Override
    public boolean mouseClicked(AppContext ui, double mx, double my, int button) {
        // Uses the offset stored by the last render rather than the live scroll, keeping
        // hit-testing in step with the painted frame.
        Quadro q = Quadro.de(ui).rolado(offY); // mismo desplazamiento que la pintura
        int x = q.x(), y = q.y(), w = q.w();
        // ARMADO, no acción: se decide al soltar y solo si no hubo arrastre. Tocar
        // el TRILHO mueve el brillo al instante y desarma el tap.
        toqueX = mx;
        toqueY = my;
        toqueArmado = true;
        arrastoPx = 0;
        // Pinning the scroll to the painted offset stops any fling in progress.
        rolagem.scrollTo(offY); // el toque detiene la inercia del scroll
        if (tela == SettingsView.BRIGHTNESS && noTrilho(mx, my, x, y, w)) {
            ClientPrefs.setBrightness(pctDoTrilho(mx, x, w));
            // Disarming keeps the release from treating the same press as a tap on the brightness
            // view.
            toqueArmado = false; // el valor ya se aplicó: soltar no hace nada más
            return true;
        }
        // PIN: la tecla bajo el cursor queda presionada hasta soltar.
        if (tela == SettingsView.SECURITY) {
            teclaPin = teclaEm(mx, my, x, y, w);
            // The key counts as held only if the press actually hit one; teclaPin is -1 when it
            // missed.
            teclaPresa = teclaPin >= 0;
            teclaPinT.start();
        }
        return true;
    }

    @Override
    public boolean mouseReleased(AppContext ui, double mx, double my, int button) {
        // Restarting the timer on release plays the spring from 0.94 back to full size.
        if (teclaPresa) {
            teclaPresa = false;
            teclaPinT.start();
        }
        rolagem.fling();
        // El brillo se persiste al soltar (una vez por gesto, no por píxel).
        if (tela == SettingsView.BRIGHTNESS) {
            // Dragging only sets brightness live; it is written out once here per gesture.
            ClientPrefs.flush();
        }
        // A tap fires only if the press stayed armed and the pointer moved at most 6 px in total.
        boolean act = toqueArmado && arrastoPx <= 6f;
        toqueArmado = false;
        if (act) {
            agir(ui, toqueX, toqueY);
        }
        return true;
    }

    /** Ejecuta el tap armado: el Back de la cabecera fija o el manejador de la vista
     *  actual, con las coordenadas del cuerpo desplazadas por el scroll. */
    private boolean agir(AppContext ui, double mx, double my) {
        Quadro fixo = Quadro.de(ui), q = fixo.rolado(offY);
        int x = q.x(), y = q.y(), w = q.w();
        // Back is tested against the unscrolled header position because the header does not
        // scroll.
        if (tela != SettingsView.HUB && inside(mx, my, x + 8, fixo.y() + 4, 66, 24)) {
            irPara(SettingsView.HUB);
            // A tap on Back never reaches the view handler.
            return true;
        }
        Toque toque = abas.get(tela).toque();
        // Views without a tap handler, such as Storage and About phone, swallow the tap.
        return toque == null || toque.tocar(ui, mx, my, x, y, w);
    }

    private boolean tocarHub(AppContext ui, double mx, double my, int x, int y, int w) {
        int boxX = x + 16, boxW = w - 16 * 2;
        // Chips del hero: cada uno salta a su vista.
        for (int i = 0; i < CHIPS.length; i++) {
            if (inside(mx, my, chipX(boxX, boxW, i), chipY(y), chipL(boxW), CHIP_H)) {
                irPara(CHIP_TELAS[i]);
                return true;
            }
        }
        int i = 0; // filas del hub, en el orden de ITENS
        // Rows are tested in ITENS order; the first hit wins.
        while (i < ITENS.length) {
            int ry = linhaHubY(y, i);
            if (!inside(mx, my, boxX, ry, boxW, ALT_LINHA)) {
                i++;
                continue;
            }
            SettingsView destino = ITENS[i].destino();
            boolean radio = destino == SettingsView.WIFI || destino == SettingsView.BLUETOOTH;
            // The rightmost 58 px of a Wi-Fi or Bluetooth row toggles the radio; the rest of the
            // row opens the view.
            if (radio && inside(mx, my, boxX + boxW - 58, ry, 58, ALT_LINHA)) {
                // Zona de la chave: alterna el radio sin cambiar de vista.
                if (destino == SettingsView.WIFI) {
                    // Same static flag as the Wi-Fi view's master switch, so both stay in step.
                    wifiLigado = !wifiLigado;
                    ui.screen().toast(wifiLigado ? "Wi-Fi on" : "Wi-Fi off");
                } else {
                    btLigado = !btLigado;
                    ui.screen().toast(btLigado ? "Bluetooth on" : "Bluetooth off");
                }
            } else {
                irPara(destino);
            }
            return true;
        }
        // Taps that hit nothing are still consumed.
        return true;
    }

    private boolean tocarTema(AppContext ui, double mx, double my, int x, int y, int w) {
        int colW = (w - 16 * 2 - TEMA_GAP) / TEMA_COLS;
        for (int i = 0; i < TEMAS.length; i++) {
            if (inside(mx, my, temaX(x, w, i), temaY(y, i), colW, TEMA_H)) {
                // The theme change is only sent; the selection updates when the snapshot reports
                // the new id.
                DeviceClient.sendAction(ui.ownerId(), "profile.theme", TEMAS[i].id());
                return true;
            }
        }
        return true;
    }

    private boolean tocarCor(AppContext ui, double mx, double my, int x, int y, int w) {
        // Toggle automático: alterna auto/manual.
        if (inside(mx, my, x + 16, corAutoY(y), w - 16 * 2, 40)) {
            boolean auto = !ClientPrefs.accentAuto();
            ClientPrefs.setAccentAuto(auto);
            ui.screen().toast(auto ? "Automatic color from wallpaper" : "Manual color");
            return true;
        }
        for (int i = 0; i < PALETA.length; i++) {
            if (inside(mx, my, corX(x, w, i), corY(y, i), COR_CELL, COR_CELL)) {
                // Elegir un color fija el acento manual.
                ClientPrefs.setAccent(PALETA[i]);
                return true;
            }
        }
        return true;
    }

    private boolean tocarParede(AppContext ui, double mx, double my, int x, int y, int w) {
        int tileW = paredeL(w);
        for (int i = 0; i < PAREDES.length; i++) {
            // The hit area includes 18 px of the label below the tile.
            if (inside(mx, my, paredeX(x, w, i), paredeY(y, i), tileW, 82 + 18)) {
                ClientPrefs.setWallpaper(PAREDES[i]);
                return true;
            }
        }
        return true;
    }

    // Sonido y vibración.

    private boolean tocarSom(AppContext ui, double mx, double my, int x, int y, int w) {
        int boxX = x + 16, boxW = w - 16 * 2;
        // 1) Toggles.
        if (inside(mx, my, boxX, y + 40, boxW, 40)) {
            boolean liga = !ClientPrefs.vibrate();
            ClientPrefs.setVibrate(liga);
            ui.screen().toast("Vibrate: " + (liga ? "on" : "off"));
            return true;
        }
        if (inside(mx, my, boxX, y + 40 + 48, boxW, 40)) {
            boolean liga = !ClientPrefs.semSom();
            ClientPrefs.setMuteSounds(liga);
            ui.screen().toast(liga ? "Sounds muted" : "Sounds on");
            return true;
        }

        // 2) Fila de tono: cicla al siguiente y lo reproduce.
        if (inside(mx, my, boxX, y + 40 + 96, boxW, 40)) {
            // Tapping the row advances to the next ringtone, saves it and plays it.
            String proximo = Ringtones.next(ClientPrefs.ringtone());
            ClientPrefs.setRingtone(proximo);
            Ringtones.previa(proximo);
            ui.screen().toast("Ringtone: " + Ringtones.nameOf(proximo));
            return true;
        }

        // 3) Botones de prueba.
        int btnY = somBtnY(y), btnW = (boxW - 12) / 3;
        if (inside(mx, my, boxX, btnY, btnW, SOM_BTN_H)) {
            Ringtones.previa(ClientPrefs.ringtone());
            return true;
        }
        if (inside(mx, my, boxX + btnW + 6, btnY, btnW, SOM_BTN_H)) {
            Ringtones.notificacao(true);
            return true;
        }
        if (inside(mx, my, boxX + 2 * (btnW + 6), btnY, btnW, SOM_BTN_H)) {
            Ringtones.ended();
            return true;
        }
        return true;
    }

    // Wi-Fi / Bluetooth de demostración: interruptor maestro + conectar con toast.

    private boolean tocarWifi(AppContext ui, double mx, double my, int x, int y, int w) {
        if (inside(mx, my, x + 16, y + 40, w - 16 * 2, 40)) { // maestro
            // Turning Wi-Fi off keeps redeAtual, so the same network shows again when it is turned
            // back on.
            wifiLigado = !wifiLigado;
            return true;
        }
        if (!wifiLigado) {
            return true;
        }
        int listY = listaY(y);
        for (int i = 0; i < REDES.length; i++) {
            if (inside(mx, my, x + 16, listY + i * REDE_H, w - 16 * 2, REDE_H)) {
                // Selecting a network is in-memory only and applies to every instance, since these
                // fields are static.
                redeAtual = i;
                ui.screen().toast("Connected to " + REDES[i].ssid());
                return true;
            }
        }
        return true;
    }

    private boolean tocarBt(AppContext ui, double mx, double my, int x, int y, int w) {
        if (inside(mx, my, x + 16, y + 40, w - 16 * 2, 40)) { // maestro
            btLigado = !btLigado;
            return true;
        }
        if (!btLigado) {
            return true;
        }
        int listY = listaY(y);
        for (int i = 0; i < FONES.length; i++) {
            if (!inside(mx, my, x + 16, listY + i * REDE_H, w - 16 * 2, REDE_H)) {
                continue;
            }
            Fone fone = FONES[i];
            // Tapping the connected device disconnects it but leaves it paired.
            if (i == btAtual) {
                btAtual = -1; // desconectar (el pareado se queda)
                ui.screen().toast("Disconnected from " + fone.nome);
            } else {
                // Connecting to an unpaired device also marks it paired.
                btAtual = i; // conectar (y emparejar si hacía falta)
                fone.pareado = true;
                ui.screen().toast("Connected to " + fone.nome);
            }
            return true;
        }
        return true;
    }

    // Brillo: toggles + botones ± + tap en el trilho.

    private boolean tocarBrilho(AppContext ui, double mx, double my, int x, int y, int w) {
        // Auto-brillo (solo visual).
        if (inside(mx, my, x + 16, brilhoAutoY(y), w - 16 * 2, 40)) {
            // Only this screen's switch changes; no brightness value is touched.
            brilhoAuto = !brilhoAuto;
            return true;
        }
        // Modo ahorro, guardado en ClientPrefs.
        if (inside(mx, my, x + 16, leveY(y), w - 16 * 2, 40)) {
            // The toggle and its persistence are inside ClientPrefs; the returned value is the new
            // state.
            boolean leve = ClientPrefs.alternarEconomia();
            ui.screen().toast(leve ? "Low power: 40% brightness, no animations" : "Low power off");
            return true;
        }
        // Botones ±10.
        int btnY = brilhoBtnY(y), btnW = (w - 16 * 2 - 10) / 2;
        if (inside(mx, my, x + 16, btnY, btnW, BRILHO_BTN_H)) {
            passoDeBrilho(-10);
            return true;
        }
        if (inside(mx, my, x + 16 + btnW + 10, btnY, btnW, BRILHO_BTN_H)) {
            passoDeBrilho(10);
            return true;
        }
        // Tap en el trilho = salto a ese punto.
        if (noTrilho(mx, my, x, y, w)) {
            ClientPrefs.setBrightness(pctDoTrilho(mx, x, w));
            return true;
        }
        return true;
    }

    // Acerca de: borrado de datos locales (llamadas perdidas y recientes).

    private boolean tocarSobre(AppContext ui, double mx, double my, int x, int y, int w) {
        // Clears only missed and recent calls.
        if (inside(mx, my, x + 16, sobreBtnY(y), w - 16 * 2, SOBRE_BTN_H)) {
            PocketRinger.clearMissed();
            DeviceClient.clearRecentCalls();
            ui.screen().toast("Local data deleted");
        }
        return true;
    }

    // Brillo: área del trilho ensanchada verticalmente para el clic; el valor sale
    // solo de la posición horizontal.

    private static boolean noTrilho(double mx, double my, int x, int y, int w) {
        // Hit area extends 6 px above and below the track; only x affects the value.
        return inside(mx, my, trilhoX(x), trilhoY(y) - 6, trilhoL(w), TRILHO_H + 12);
    }

    private static int limitarPct(double pct) {
        // Rounds and clamps to 0..100, so a tap left of the track gives 0 and right of it gives
        // 100.
        return (int) Math.max(0, Math.min(100, Math.round(pct)));
    }

    private static void passoDeBrilho(int passo) {
        // Steps from the stored value, not the animated one, and clamps, so +10 at 95 gives 100.
        ClientPrefs.setBrightness(limitarPct(brightnessPct() + passo));
    }

    private static int pctDoTrilho(double mx, int x, int w) {
        // Maps x across the track width to a percentage; Math.max guards a zero or negative width.
        // Example: 120 px into a 240 px track gives 50.
        return limitarPct((mx - trilhoX(x)) * 100.0 / Math.max(1, trilhoL(w)));
    }

    @Override
    public boolean mouseDragged(AppContext ui, double mx, double my, int button, double dragX, double dragY) {
        // Recorrido acumulado (distancia Manhattan) para distinguir tap de arrastre.
        arrastoPx += (float) (Math.abs(dragY) + Math.abs(dragX));
        Quadro q = Quadro.de(ui).rolado(offY);
        int x = q.x(), y = q.y(), w = q.w();
        // Arrastrar sobre el trilho ajusta el brillo y no desplaza el contenido.
        if (tela == SettingsView.BRIGHTNESS) {
            int sx = trilhoX(x), sy = trilhoY(y), sw = trilhoL(w);
            // The drag zone is wider than the track, 8 px to each side and 10 px above and below,
            // so the thumb can still be dragged to 0 or 100 at the ends.
            if (mx >= sx - 8 && mx <= sx + sw + 8 && my >= sy - 10 && my <= sy + TRILHO_H + 10) {
                ClientPrefs.setBrilhoAoVivo(pctDoTrilho(mx, x, w)); // en vivo (se persiste al soltar)
                toqueArmado = false; // el gesto ya no puede leerse como tap
                return true;
            }
        }
        // Once the gesture reads as a drag, the held PIN key is released without entering a digit.
        if (arrastoPx > 6f) {
            teclaPin = -1; // arrastre: se cancela la tecla presionada
            teclaPresa = false;
        }
        rolagem.dragBy((float) dragY); // el contenido sigue al dedo
        return true;
    }

    @Override
    public boolean keyPressed(AppContext ui, int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW code for Escape.
        if (keyCode == 256 && tela != SettingsView.HUB) { // ESC en una subvista vuelve al hub
            irPara(SettingsView.HUB);
            return true;
        }
        // Returning false lets the host handle Escape on the hub.
        return false; // en el hub no se consume la tecla
    }

    // Navegación desde fuera de la app.

    public SettingsView view() {
        return tela;
    }

    public void resetToHub() {
        irPara(SettingsView.HUB);
    }

    public void openAbout() {
        irPara(SettingsView.ABOUT);
    }

    public void openView(SettingsView view) {
        irPara(view);
    }
}
