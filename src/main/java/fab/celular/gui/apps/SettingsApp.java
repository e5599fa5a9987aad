/*
 * Implements a settings app drawn as a root list of grouped rows and eleven sub-screens, each
 * registered in the `abas` map as an `Aba` holding a title, a painter, a content-height supplier
 * and an optional tap handler. `render` looks up the current screen, clamps scrolling to that
 * screen's content height, slides the body in horizontally, clips it under a fixed header and
 * calls the painter. Input follows a press–drag–release model: `mouseClicked` arms a tap,
 * `mouseDragged` adds to the drag distance or scrolls, and `mouseReleased` dispatches through
 * `agir` to the current screen's handler when the finger barely moved. Painting and hit-testing
 * share the same static geometry helpers, so a layout change must be made in both paths through
 * those helpers. The Wi-Fi and Bluetooth lists and the auto-brightness flag live in static fields
 * that only change what is shown, while theme, PIN and the other settings are forwarded to
 * `DeviceClient` or `ClientPrefs`.
 */
package fab.celular.gui.apps;

import fab.celular.CelularMod;
import fab.celular.client.ClientPrefs;
import fab.celular.client.DeviceClient;
import fab.celular.client.PocketRinger;
import fab.celular.client.Ringtones;
import fab.celular.data.DeviceView;
import fab.celular.data.Numbers;
import fab.celular.gui.AppContext;
import fab.celular.gui.AppIcons;
import fab.celular.gui.AppIds;
import fab.celular.gui.Avatars;
import fab.celular.gui.DeviceLayout;
import fab.celular.gui.DeviceTheme;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;
import fab.celular.plataforma.Plataforma;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntSupplier;

import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Ajustes em hierarquia de menus no estilo Android: a TELA INICIAL é uma
 * lista agrupada (Conectividade / Aparência / Som / Segurança / Sistema);
 * cada item ABRE um sub-menu próprio com cabeçalho "Voltar" e transição de
 * painel.
 *
 * Cada tela registra-se num {@link Aba} (pintor + fim da rolagem + toque),
 * então a roda do mouse rola qualquer tela e a altura do conteúdo fica no
 * mesmo lugar que o desenho. Troca de tela, seleção, hovers, barra do
 * armazenamento e brilho são animados.
 *
 * Demos locais (Wi-Fi, Bluetooth) só mudam o que o aparelho MOSTRA.
 */
public final class SettingsApp extends AppScreen {

  /**
   * Slot index passed to the `AppScreen` constructor together with the title "Settings".
   */
  private static final int SLOT = 8;

  /**
   * One constant per screen; each must have an `Aba` registered in the constructor, because
   * `render` and `agir` look the current value up in `abas` without a null check.
   */
  public enum SettingsView {
    /**
     * HUB is the root list; every other value is a sub-screen reached from a hub row, a cover chip
     * or `openView`.
     */
    HUB, THEME, ACCENT, WALLPAPER, PHONE_INFO, AUDIO, WIFI, BLUETOOTH,
    BRIGHTNESS, STORAGE, ABOUT, SECURITY
  }

  // Lista de redes/aparelhos locais — 100% demo visual.
  private record Rede(String ssid, int barras, boolean fechada) {}

  /**
   * Fixed demo networks; `barras` is the number of filled bars (0–4) drawn by `sinal`, and
   * `fechada` adds a padlock glyph and the "Secured" label.
   */
  private static final Rede[] REDES = {
      new Rede("Home_5G", 4, true),
      new Rede("Village_WIFI_2.4G", 3, true),
      new Rede("ChaosNet", 2, false),
      new Rede("Guests", 3, false),
      new Rede("Outpost_Mesh", 1, true),
  };
  /**
   * Index into REDES of the network shown as connected; it is static, so the choice survives
   * closing and reopening the app, and the hub hint also reads it.
   */
  private static int redeAtual = 0;
  /**
   * Static on/off state shared by the hub row switch and the Wi-Fi screen; when false the Wi-Fi
   * screen draws only its switch and shortens its scroll height.
   */
  private static boolean wifiLigado = true;

  /**
   * Mutable demo Bluetooth device; unlike the records, `pareado` can change at run time when a
   * device is first connected.
   */
  private static final class Fone {
    /**
     * Display name, also used in the connect and disconnect toasts and in the hub hint.
     */
    final String nome;
    /**
     * Set to true by `tocarBt` on connection and never cleared, so a device once connected keeps
     * the "Paired" label.
     */
    boolean pareado;

    /**
     * Holds the fixed name and the starting paired flag for one demo device.
     */
    Fone(String nome, boolean pareado) {
      this.nome = nome;
      this.pareado = pareado;
    }
  }

  /**
   * Static array, so pairing changes persist across instances for as long as the class is loaded.
   */
  private static final Fone[] FONES = {
      new Fone("Bluetooth Headset", true),
      new Fone("Smartwatch S2", true),
      new Fone("JBL Speaker", false),
      new Fone("Car Audio", false),
  };
  /**
   * Bluetooth master switch, toggled from the hub row and from the Bluetooth screen switch.
   */
  private static boolean btLigado = true;
  /**
   * Index of the connected device in FONES, or -1 after a tap on the connected device disconnects
   * it; the hub hint then shows "On".
   */
  private static int btAtual = 0;
  /**
   * Auto-brightness flag that only drives its own switch; no code here reads it to change the
   * brightness value.
   */
  private static boolean brilhoAuto = true;

  /** Brilho atual (0-100). */
  public static int brightnessPct() {
    // Reads the stored value from `ClientPrefs` each call, so the brightness screen, the hub hint
    // and the ±10% buttons all see the same number.
    return ClientPrefs.brightness();
  }

  // Tema do aparelho: id enviado ao servidor, cor de destaque própria
  // (0 = sem destaque) e cor de fundo da prévia.
  private record Tema(String id, String nome, int destaque, int fundo) {}

  /**
   * Each id is sent to the server by `tocarTema`; a `destaque` of 0 makes `destaqueTema` fall back
   * to the accent of the active theme instead of a fixed colour.
   */
  private static final Tema[] TEMAS = {
      new Tema("dark", "Dark", 0xFF7EE787, 0xFF10141C),
      new Tema("neon", "Neon", 0, 0xFF120B22),
      new Tema("red", "Red", 0xFFFF355E, 0xFF2A1014),
      new Tema("blue", "Blue", 0xFF38BDF8, 0xFF0B1626),
      new Tema("purple", "Purple", 0xFFA78BFA, 0xFF1B1030),
      new Tema("light", "Light", 0xFF0EA5E9, 0xFFF2F5FA),
  };

  /** Paleta manual de cores de destaque. */
  private static final int[] PALETA = {
      0xFF22D3EE, 0xFF7EE787, 0xFFFFD166, 0xFFFF6B6B, 0xFF60A5FA,
      0xFFA78BFA, 0xFFFB923C, 0xFFEC4899,
  };
  /** Ids dos papéis de parede (ClientPrefs). */
  private static final String[] PAREDES = ClientPrefs.WALLPAPER_IDS;
  /**
   * Display labels matched by position to `PAREDES`; ids past the end of this list show their raw
   * id, as built in the static block below.
   */
  private static final String[] NOMES_PAREDE = {
      "Aurora", "Ocean", "Twilight", "Galaxy", "Mint", "Sakura",
      "Grid", "Stars", "Waves", "Plain dark", "Plain light"
  };
  /**
   * Id-to-theme lookup filled once in the static block; unknown ids give null, which `nomeTema`,
   * `fundoTema` and `destaqueTema` each handle with their own fallback.
   */
  private static final Map<String, Tema> TEMA_POR_ID = new HashMap<>();
  /**
   * Wallpaper id to label, read by `nomeParede`.
   */
  private static final Map<String, String> ROTULO_PAREDE = new HashMap<>();

  static {
    // With a duplicate id the later theme would overwrite the earlier one in the map.
    for (Tema t : TEMAS) TEMA_POR_ID.put(t.id(), t);
    // Uses the name at the same index while one exists; for example a twelfth id (index 11) has no
    // entry in NOMES_PAREDE and maps to itself.
    for (int i = 0; i < PAREDES.length; i++)
      ROTULO_PAREDE.put(PAREDES[i], i < NOMES_PAREDE.length ? NOMES_PAREDE[i] : PAREDES[i]);
  }

  // Ícones em pixel art 9x9 (grade de '#'): wi-fi, bluetooth, tema, cores,
  // papel de parede, sol, sino, cadeado, disco, celular, informação e check.
  private static final String[] G_WIFI = {
      ".........", "..#####..", ".#.....#.", ".........", "...###...",
      "..#...#..", ".........", "....#....", "...###..."};
  private static final String[] G_BT = {
      "....#....", "....##...", "..#..#...", "...###...", "....#....",
      "...###...", "..#..#...", "....##...", "....#...."};
  private static final String[] G_THEME = {
      "..#####..", ".##....#.", "###.....#", "####....#", "#####...#",
      "####....#", "###.....#", ".##....#.", "..#####.."};
  private static final String[] G_COLOR = {
      "....#....", "....#....", "...###...", "..#####..", ".#######.",
      "#########", ".#######.", "..#####..", "...###..."};
  private static final String[] G_WALL = {
      ".........", "#########", "#.......#", "#...#...#", "#..###..#",
      "#.#####.#", "#.......#", "#########", "........."};
  private static final String[] G_SUN = {
      ".........", "....#....", ".#.....#.", "...###...", "#.#####.#",
      "...###...", ".#.....#.", "....#....", "........."};
  private static final String[] G_BELL = {
      "....#....", "...###...", "..#####..", "..#####..", ".#######.",
      ".#######.", "#########", ".........", "...###..."};
  private static final String[] G_LOCK = {
      "..#####..", ".#.....#.", ".#.....#.", "#########", "#...#...#",
      "#..###..#", "#...#...#", "#########", "........."};
  private static final String[] G_DISK = {
      ".........", ".#######.", "#.......#", "#.......#", ".#######.",
      "#.......#", "#.......#", ".#######.", "........."};
  private static final String[] G_PHONE = {
      "..#####..", "..#...#..", "..#...#..", "..#...#..", "..#...#..",
      "..#...#..", "..#.#.#..", "..#####..", "........."};
  private static final String[] G_INFO = {
      "...###...", "...###...", ".........", "..####...", "....#....",
      "....#....", "....#....", "..#####..", "........."};
  private static final String[] G_CHECK = {
      ".........", ".......##", "......##.", "#....##..", "##..##...",
      ".####....", "..##.....", ".........", "........."};

  // Agrupamento estilo Android: TAM_GRUPO diz quantos ITENS seguidos entram
  // em cada grupo.
  private static final String[] GRUPOS = {
      "Connectivity", "Appearance", "Sound", "Security", "System"};
  /**
   * Group sizes consumed in order: rows 0–1 go to the first group, 2–5 to the second, 6, 7, and
   * 8–10 to the last; `pintarHub` and `linhaHubY` both walk this array, so painting and
   * hit-testing stay aligned.
   */
  private static final int[] TAM_GRUPO = {2, 4, 1, 1, 3}; // soma = ITENS.length

  /**
   * A hub row: label, target screen, icon tile colour, 9x9 glyph, and a function that builds the
   * right-hand hint from the current context each frame.
   */
  private record Item(String rotulo, SettingsView destino, int cor, String[] glifo,
                      Function<AppContext, String> dica) {}

  /**
   * Order here sets the row order and must fit the TAM_GRUPO split; the Wi-Fi and Bluetooth rows
   * are recognised by their `destino` and get an inline switch instead of an arrow.
   */
  private static final Item[] ITENS = {
      new Item("Wi-Fi", SettingsView.WIFI, 0xFF3691FF, G_WIFI,
          c -> wifiLigado && redeAtual >= 0 ? REDES[redeAtual].ssid() : "Off"),
      new Item("Bluetooth", SettingsView.BLUETOOTH, 0xFF3CB4FF, G_BT,
          c -> btLigado ? (btAtual >= 0 ? FONES[btAtual].nome : "On") : "Off"),
      new Item("Theme", SettingsView.THEME, 0xFFB45AE6, G_THEME,
          c -> nomeTema(c.snapshot().themeId())),
      new Item("Accent color", SettingsView.ACCENT, 0xFFF55091, G_COLOR,
          c -> ClientPrefs.accentAuto() ? "Automatic" : "Manual"),
      new Item("Wallpaper", SettingsView.WALLPAPER, 0xFFFFA532, G_WALL,
          c -> nomeParede(ClientPrefs.wallpaper())),
      new Item("Brightness", SettingsView.BRIGHTNESS, 0xFFFFD732, G_SUN,
          c -> brightnessPct() + "%"),
      new Item("Sound & ringtone", SettingsView.AUDIO, 0xFF26E682, G_BELL,
          c -> Ringtones.nameOf(ClientPrefs.ringtone())),
      new Item("Lock PIN", SettingsView.SECURITY, 0xFFFF5A5F, G_LOCK,
          c -> c.snapshot().hasPassword() ? "PIN on" : "No PIN"),
      new Item("Storage", SettingsView.STORAGE, 0xFF5FC36E, G_DISK,
          SettingsApp::dicaDoDisco),
      new Item("About phone", SettingsView.PHONE_INFO, 0xFF7D8291, G_PHONE,
          c -> Numbers.formatar(c.snapshot().phoneNumber())),
      new Item("About", SettingsView.ABOUT, 0xFF9AA3B2, G_INFO,
          c -> "Version " + CelularMod.versao()),
  };

  /**
   * Labels of the three cover shortcuts; index 1 also gets a dot in the effective accent colour.
   */
  private static final String[] CHIPS = {"Theme", "Color", "Wallpaper"};
  /**
   * Parallel to CHIPS: chip i opens CHIP_TELAS[i] in `tocarHub`.
   */
  private static final SettingsView[] CHIP_TELAS = {
      SettingsView.THEME, SettingsView.ACCENT, SettingsView.WALLPAPER};

  // ── Métricas ─────────────────────────────────────────────────────────────
  private static final int ALT_LINHA = 36;
  /**
   * Offset of the cover card below the top of the body; the three chips sit at its bottom edge.
   */
  private static final int CAPA_Y = 94;   // capa + 3 chips (esquerda->direita)
  private static final int CAPA_H = 96;
  /**
   * Start of the grouped rows: cover top 94 plus height 96 plus a 12 px gap.
   */
  private static final int HUB_Y = 202;   // abaixo: grupos agrupados
  /**
   * Vertical room for a group title above its card.
   */
  private static final int TIT_GRUPO_H = 14;
  private static final int GRUPO_GAP = 10;
  /**
   * Content of every sub-screen starts this far below the top; the header band covers the first
   * SUB_Y - 10 pixels.
   */
  private static final int SUB_Y = 40;
  /**
   * Left inset of text and chips inside the cover, leaving room for the 52 px mockup drawn at +14.
   */
  private static final int CAPA_TEXTO = 78; // margem de texto da capa (maquete 52px)
  private static final int CHIP_H = 28;
  /**
   * Height of one theme card; cards are laid out two per row with TEMA_GAP between them.
   */
  private static final int TEMA_H = 72;
  private static final int TEMA_GAP = 12;
  /**
   * Height of the preview strip `faixaPrevia` draws on the theme, accent, wallpaper and brightness
   * screens; grids start below it.
   */
  private static final int PREVIA_H = 96;
  /**
   * Diameter of one palette cell; the colour dot inside has radius COR_CEL/2 - 7.
   */
  private static final int COR_CEL = 46;
  private static final int COR_COLS = 4;
  private static final int PAREDE_COLS = 3;
  private static final int PAREDE_GAP = 10;
  private static final int PAREDE_H = 82;
  /**
   * Row pitch of the wallpaper grid: 82 px of image plus room for the label under it.
   */
  private static final int PAREDE_CEL_H = 104;
  private static final int SOM_BTN_H = 36;
  private static final int REDE_H = 36;
  /**
   * Height of the brightness track; `pintarBrilho`, `noTrilho` and `mouseDragged` all derive their
   * rectangles from it.
   */
  private static final int TRILHO_H = 30;
  private static final int BRILHO_BTN_H = 36;
  private static final int SOBRE_BTN_H = 36;

  private static int chipL(int boxW) {
    // Width of one chip: the cover width minus the text inset, a 14 px right margin and two 8 px
    // gaps, split three ways; for boxW 200 that is (200 - 78 - 30) / 3 = 30.
    return (boxW - CAPA_TEXTO - 14 - 16) / 3;
  }

  /** X da extremidade ESQUERDA do chip {@code i} (cresce para a direita). */
  private static int chipX(int boxX, int boxW, int i) {
    // Chips step by their width plus the 8 px gap, so with width 30 chip 1 starts 38 px to the
    // right of chip 0.
    return boxX + CAPA_TEXTO + i * (chipL(boxW) + 8);
  }

  private static int chipY(int y) {
    // Places the chip bottom 10 px above the cover card's bottom: 94 + 96 - 28 - 10 = 152 below y.
    return y + CAPA_Y + CAPA_H - CHIP_H - 10;
  }

  /** Y da linha do item {@code i} dentro da lista agrupada da tela inicial. */
  private static int linhaHubY(int y, int i) {
    // Walks the groups, skipping over each whole group (title, rows and gap) until the one that
    // holds item i.
    int topo = y + HUB_Y;
    int antes = 0;
    for (int tam : TAM_GRUPO) {
      // `i - antes` is the row index within the current group; for i = 3 the first group (size 2)
      // is skipped, topo grows by 14 + 72 + 10 = 96, and in the second group the row index is 1,
      // giving y + 202 + 96 + 14 + 36 = y + 348.
      if (i - antes < tam) {
        return topo + TIT_GRUPO_H + (i - antes) * ALT_LINHA;
      }
      topo += TIT_GRUPO_H + tam * ALT_LINHA + GRUPO_GAP;
      antes += tam;
    }
    // Reached only if i is at least the total of TAM_GRUPO (11).
    return topo; // nunca alcança: ITENS cabe nos grupos
  }

  // Teclado do PIN: ordem do keypad real, com apagar e confirmar.
  private static final String[] TECLAS = {"1", "2", "3", "4", "5", "6", "7",
      "8", "9", "", "0", ""};
  /**
   * Key diameter in pixels; keys are drawn as circles but hit-tested as TECLA_D squares by
   * `teclaEm`.
   */
  private static final int TECLA_D = 46;
  private static final int TECLA_GX = 16;
  private static final int TECLA_GY = 8;

  private static int tecladoX(int x, int w) {
    // Centres the three-column pad: 3 * 46 + 2 * 16 = 170 px wide, so for w = 250 it starts 40 px
    // in.
    return x + (w - (TECLA_D * 3 + TECLA_GX * 2)) / 2;
  }

  private static int tecladoY(int y) {
    // Leaves 60 px under the sub-screen top for the status line and the four PIN dots.
    return y + SUB_Y + 60;
  }

  /** Y da fileira de botões do PIN, abaixo do teclado. */
  private static int acaoPinY(int y) {
    // Four rows of keys plus three row gaps is 4 * 46 + 3 * 8 = 208 px, and 14 more separate the
    // action buttons, 222 px below the pad top.
    return tecladoY(y) + 4 * TECLA_D + 3 * TECLA_GY + 14;
  }

  // ── Animação ─────────────────────────────────────────────────────────────
  private final Motion.Scroll rolagem = new Motion.Scroll();
  /**
   * Scroll offset in pixels computed by `render` each frame and reused by the input handlers, so
   * hit tests use the offset of the last drawn frame.
   */
  private int offY;

  /** Abertura animada da tela ATUAL (reinicia a cada troca de menu). */
  private final Motion.Timer entrada = new Motion.Timer();
  /**
   * +1 slides the new screen in from the right, -1 from the left; set by `irPara`.
   */
  private int sentido = 1;

  /** Barra do disco crescendo ao abrir a aba de armazenamento. */
  private final Motion.Timer barraDisco = new Motion.Timer();

  // Foco animado: aparece/cresce ao trocar a seleção (tema/cor/papel).
  private final Motion.Timer popSel = new Motion.Timer();
  /**
   * Last selection key seen by `marcarSel`; starting empty means the first painted selection also
   * pops.
   */
  private String selAnterior = "";

  /** Brilho exibido: segue o valor salvo com suavização. */
  private final Motion.Value brilhoAnim = new Motion.Value(
      brightnessPct(), 140L, Motion.OUT_CUBIC);

  /** Values de animação (hovers e interruptores) chaveados por nome. */
  private final HashMap<String, Motion.Value> animados = new HashMap<>();

  /** Pop dos 4 pontos do PIN. */
  private final Motion.Timer[] pontoPin = new Motion.Timer[] {
      new Motion.Timer(), new Motion.Timer(), new Motion.Timer(), new Motion.Timer()};
  /**
   * Index of the PIN key shown sunk or springing back, or -1 for none; both `irPara` and a drag
   * past the dead zone clear it.
   */
  private int teclaPin = -1;
  /**
   * True while the mouse button holds a PIN key down; release restarts `teclaPinT` so the key
   * springs back.
   */
  private boolean teclaPresa;
  private final Motion.Timer teclaPinT = new Motion.Timer();

  /**
   * Press position saved by `mouseClicked`; the tap acts at this point on release, not at the
   * release position.
   */
  private double toqueX;
  private double toqueY;
  /**
   * True between a press and its release unless the press landed on the brightness track or a drag
   * turned into a slider change.
   */
  private boolean toqueArmado;
  /**
   * Total absolute drag distance since the press; above 6 px the gesture counts as a scroll, not a
   * tap.
   */
  private float arrastoPx;

  /**
   * Digits typed on the PIN pad, from zero to four characters; cleared after a PIN is set or
   * removed.
   */
  private String pinDigitado = "";

  public SettingsApp() {
      // Each `aba` call pairs a screen with its painter, its content-end supplier and its tap
      // handler; the suppliers call the same layout helpers with y = 0, so they return heights
      // measured from the body top.
      super("Settings", SLOT);
      // The hub ends one row below its last item plus 14 px margin; with the current groups
      // `linhaHubY(0, 10)` is 672, giving a content height of 722.
      aba(SettingsView.HUB, "Settings", this::pintarHub,
          () -> linhaHubY(0, ITENS.length - 1) + ALT_LINHA + 14, this::tocarHub);
      // Six themes in two columns end at row 2: temaY(0, 5) = 40 + 96 + 8 + 168 = 312, plus 72 +
      // 14 = 398.
      aba(SettingsView.THEME, "Theme", this::pintarTema,
          () -> temaY(0, TEMAS.length - 1) + TEMA_H + 14, this::tocarTema);
      aba(SettingsView.ACCENT, "Accent color", this::pintarCor,
          () -> corY(0, PALETA.length - 1) + COR_CEL + 14, this::tocarCor);
      aba(SettingsView.WALLPAPER, "Wallpaper", this::pintarParede,
          () -> paredeY(0, PAREDES.length - 1) + PAREDE_H + 22 + 14,
          this::tocarParede);
      // About phone has no taps; 258 is the list top 124 (40 + 84) plus five 24 px rows plus 14.
      aba(SettingsView.PHONE_INFO, "About phone", (ui, g, x, y, w, mx, my) ->
              pintarAparelho(ui, g, x, y, w),
          () -> 258, null);
      aba(SettingsView.AUDIO, "Sound & ringtone", this::pintarSom,
          () -> somBtnY(0) + SOM_BTN_H + 14, this::tocarSom);
      // The supplier is re-evaluated every frame, so turning Wi-Fi off shortens the scroll range
      // at once; on, it is 106 + 5 * 36 + 34 = 320.
      aba(SettingsView.WIFI, "Wi-Fi", this::pintarWifi,
          () -> wifiLigado ? listaY(0) + REDES.length * REDE_H + 34 : SUB_Y + 90, this::tocarWifi);
      aba(SettingsView.BLUETOOTH, "Bluetooth", this::pintarBt,
          () -> btLigado ? listaY(0) + FONES.length * REDE_H + 34 : SUB_Y + 90, this::tocarBt);
      aba(SettingsView.BRIGHTNESS, "Brightness", this::pintarBrilho,
          () -> leveY(0) + 40 + 16, this::tocarBrilho);
      // Storage has no tap handler; the legend ends at 40 + 88 + 6 * 24 = 272, and the footnote
      // sits at 284.
      aba(SettingsView.STORAGE, "Storage", (ui, g, x, y, w, mx, my) ->
          pintarDisco(ui, g, x, y, w), () -> 286, null);
      aba(SettingsView.ABOUT, "About", this::pintarSobre,
          () -> sobreBtnY(0) + SOBRE_BTN_H + 16, this::tocarSobre);
      aba(SettingsView.SECURITY, "Security", this::pintarSeguranca,
          () -> acaoPinY(0) + 32 + 14, this::tocarSeguranca);
  }

  private void aba(SettingsView v, String titulo, Pintor pintor,
                   IntSupplier fim, Toque toque) {
      // `abas` is already built when the constructor body runs, because instance field
      // initialisers execute before it regardless of where they are declared.
      abas.put(v, new Aba(titulo, pintor, fim, toque));
  }

  /**
   * Every time the app opens it starts on the hub with the slide-in replayed and scroll snapped to
   * the top; static demo state and the typed PIN are left as they were.
   */
  @Override
  public void onOpen(AppContext ui) {
      tela = SettingsView.HUB;
      entrada.start();
      sentido = 1;
      rolagem.snap(0);
      toqueArmado = false;
      teclaPin = -1;
  }

  /** Troca de tela: desliza para a direita ao entrar num sub-menu e para a
   *  esquerda ao voltar ao hub; zera a rolagem e o estado de toque. */
  private void irPara(SettingsView v) {
      // Returning early on the same screen keeps `resetToHub` from replaying the slide or
      // resetting scroll when already on the hub.
      if (v == tela) return;
      // Only going back to the hub slides from the left; any jump between sub-screens slides from
      // the right.
      sentido = v == SettingsView.HUB ? -1 : 1;
      tela = v;
      entrada.start();
      // Snaps instead of animating, since the new screen's content height differs from the old
      // one.
      rolagem.snap(0);
      toqueArmado = false;
      teclaPin = -1;
      teclaPresa = false;
      // Restarts the storage bar growth each time the storage screen opens.
      if (v == SettingsView.STORAGE) barraDisco.start();
  }

  // ── Motion ───────────────────────────────────────────────────────────────

  /** Value 0/1 animado, criado sob demanda por nome; devolve o valor atual. */
  private float animar(String key, boolean on, long ms) {
      // Keys must be unique per widget; two widgets sharing a key would share one animation.
      HashMap<String, Motion.Value> mapa = animados;
      Motion.Value v = mapa.get(key);
      // A new value is created already at its target, so a widget seen for the first time shows
      // its final state rather than animating from zero.
      if (v == null) {
          v = new Motion.Value(on ? 1f : 0f, ms, Motion.OUT_CUBIC);
          mapa.put(key, v);
      }
      // Retargets every frame; the value moves toward 1 or 0 over `ms` and `get` returns the
      // current point.
      v.set(on ? 1f : 0f);
      return v.get();
  }

  private float sobre(String key, boolean on) {
      // Hover animations all use a 110 ms duration; switches use 160 ms through `animar` directly.
      return animar(key, on, 110L);
  }

  private static int misturar(int corA, int corB, float t) {
      // Clamping t keeps the blend between the two colours even if a caller passes overshooting
      // values.
      t = Motion.clamp(t);
      // Alpha is extracted with an unsigned shift so opaque colours do not turn negative; for
      // example 0xFF000000 and 0xFFFFFFFF at t = 0.5 give 127.5 rounded to 128 per channel,
      // 0xFF808080.
      int aa = Math.round(Motion.lerp(corA >>> 24, corB >>> 24, t));
      int rr = Math.round(Motion.lerp((corA >> 16) & 0xFF, (corB >> 16) & 0xFF, t));
      int gg = Math.round(Motion.lerp((corA >> 8) & 0xFF, (corB >> 8) & 0xFF, t));
      int bb = Math.round(Motion.lerp(corA & 0xFF, corB & 0xFF, t));
      // Each channel is rounded to 0–255 before repacking, so the shifts cannot spill into
      // neighbouring bytes.
      return (aa << 24) | (rr << 16) | (gg << 8) | bb;
  }

  /** Interruptor cuja bolinha DESLIZA até o lado ligado. */
  private static void chaveAnim(class_332 g, int x, int y, float t, int accent) {
      // The track fades from the off grey to the accent as t goes from 0 to 1.
      pill(g, x, y, 36, 20, misturar(0xFF3A4252, accent, t));
      // The knob centre moves from x + 10 to x + 26, staying 10 px inside each end of the 36 px
      // track.
      fillCircle(g, x + Math.round(Motion.lerp(10f, 26f, t)), y + 10, 8, 0xFFFFFFFF);
  }

  /** Fundo discreto de hover atrás de LINHAS inteiras (grupo, redes).
   *  t ≤ 0.01 não pinta. */
  private static void fundoHover(class_332 g, int x, int y, int w, int h,
                                 int r, int color, float t) {
      // Skips near-zero hover values so rows at rest cost no extra draw call.
      if (t <= 0.01f) return;
      roundedPanel(g, x, y, w, h, r, Motion.alpha(color, t), 0);
  }

  /** Área do app: x, y (abaixo da status bar), largura e base (barra de
   *  navegação). */
  private record Quadro(int x, int y, int w, int base) {
      /**
       * The app area starts 22 px below the layout's screen top, leaving room for the status bar,
       * and ends at the navigation bar.
       */
      static Quadro de(AppContext ui) {
          DeviceLayout dl = ui.layout();
          return new Quadro(dl.screenX, dl.screenY + 22, dl.screenW, dl.navBarY);
      }

      /** O mesmo quadro deslocado pela rolagem. */
      Quadro rolado(int off) {
          // Moving y up by the offset makes scrolled content share coordinates with what `render`
          // drew at `y - offY`.
          return new Quadro(x(), y() - off, w(), base());
      }
  }

  // ── Render ───────────────────────────────────────────────────────────────

  @Override
  public void render(AppContext ui, int mx, int my, float partialTick) {
      // Renders in a fixed order: background, body translated and clipped, then the header on top,
      // all inside one pose push.
      class_332 g = ui.graphics();
      Quadro q = Quadro.de(ui);

      int x = q.x();
      int y = q.y();
      int w = q.w();
      int bottom = q.base();

      // Fundo sólido da área toda do app.
      g.method_25294(x, y, x + w, bottom, v2Bg(ui.theme()));

      Aba atual = abas.get(tela);
      // Must run before painting so this frame and the following input events use the same clamped
      // offset.
      offY = limitarRolagem(y, bottom, atual);
      int yb = y - offY; // corpo desenhado rolado

      // Deslize de entrada da tela atual.
      float dx = (1f - entrada.t(200, Motion.OUT_CUBIC)) * w * sentido;
      // The header is drawn inside this same push, so it slides together with the body.
      g.method_51448().method_22903();
      g.method_51448().method_46416(dx, 0f, 0f);
      // Clips the body below the header band so scrolled content does not show above it.
      scissorLogical(ui, x, topoCorpo(y), x + w, bottom);
      atual.pintor().pintar(ui, g, x, yb, w, mx, my);
      // Clipping is released before the header is drawn so the header itself is not cut.
      semRecorte(ui);

      // Cabeçalho por último, fixo por cima do corpo rolado.
      if (tela == SettingsView.HUB) {
        // The hub header is 38 px tall, matching the hub body top returned by `topoCorpo`.
        cabecalhoGrande(ui, x, y, w, "Settings", "Phone X1  ·  PhoneOS " + CelularMod.versao());
      } else {
        cabecalhoSub(ui, g, x, y, w, atual.titulo(), mx, my);
      }
      // Pops the translation pushed at the start of the body.
      g.method_51448().method_22909();
  }

  private int topoCorpo(int y) {
      // Hub clipping starts at 38 px (the large header); sub-screens start at SUB_Y - 10 = 30, the
      // height filled by `cabecalhoSub`.
      return tela == SettingsView.HUB ? y + 38 : y + SUB_Y - 10;
  }

  /** Limita a rolagem ao fim real da aba atual (conteúdo além da base) e
   *  devolve o offset. */
  private int limitarRolagem(int y, int bottom, Aba atual) {
      // The maximum is how far the content end passes the bottom; with y = 40, an end of 722 and
      // bottom 400 the maximum is 362, and content that fits gives 0, so no scrolling.
      rolagem.setMax(Math.max(0, y + atual.fim().getAsInt() - bottom));
      return rolagem.getInt();
  }

  /**
   * Every wheel event is consumed and scaled by 30 into the scroll target; clamping happens on the
   * next render through `setMax`.
   */
  @Override
  public boolean mouseScrolled(AppContext ui, double mx, double my, double scrollX, double scrollY) {
      rolagem.wheel(scrollY, 30f);
      return true;
  }

  // ── Desenho ──────────────────────────────────────────────────────────────

  /** Desenha um glifo em grade ({@code #} = pixel preenchido) com fills. */
  private static void marca(class_332 g, String[] rows, int x, int y, int px, int color) {
      // Each '#' cell becomes a px-by-px block at (x + c * px, y + r * px); other characters leave
      // the cell undrawn, so rows may differ in length.
      for (int r = 0; r < rows.length; r++) {
          String row = rows[r];
          for (int c = 0; c < row.length(); c++) {
              if (row.charAt(c) == '#') {
                  g.method_25294(x + c * px, y + r * px, x + (c + 1) * px, y + (r + 1) * px, color);
              }
          }
      }
  }

  /**
   * Draws a small chevron around y + 3; dir > 0 points right, anything else points left.
   */
  private static void seta(class_332 g, int x, int y, int dir, int color) {
      int cy = y + 3;
      // Four steps of two 2x2 blocks each, one stroke going down and one going up, meeting at the
      // tip.
      for (int i = 0; i < 4; i++) {
          int cx = dir > 0 ? x + i : x + 3 - i;
          g.method_25294(cx, cy - 4 + i, cx + 2, cy - 2 + i, color);
          g.method_25294(cx, cy + 2 - i, cx + 2, cy + 4 - i, color);
      }
  }

  /** Ícone quadrado estilo launcher para as linhas do hub. */
  private static void discoIcone(class_332 g, int cx, int cy, int color, String[] glyph) {
      // A 22 px rounded tile centred on (cx, cy) with the 9x9 glyph in white, offset by 4 px so it
      // is near the centre.
      roundedPanel(g, cx - 11, cy - 11, 22, 22, 7, color, 0);
      marca(g, glyph, cx - 4, cy - 4, 1, 0xFFFFFFFF);
  }

  /** Miniatura do próprio aparelho: casing no tom do tema, tela com o
   *  wallpaper (ou cor de fundo), status bar, grade de ícones e véu
   *  opcional de brilho. */
  private static void maquete(class_332 g, int x, int y, int w, int h,
                              String wallpaperId, int accent, int screenBg,
                              boolean lightUi, float veil) {
      // The casing colour also repaints the screen corners, so it must match whatever surrounds
      // the mockup.
      int body = lightUi ? 0xFFD7DEE9 : 0xFF2A3140;
      roundedPanel(g, x, y, w, h, 10, body, 0);
      // The screen sits 3 px in horizontally and 4 px vertically inside the casing.
      int sx = x + 3;
      int sy = y + 4;
      int sw = w - 6;
      int sh = h - 8;
      // A null id means theme previews: the screen shows the theme background instead of a
      // wallpaper.
      if (wallpaperId != null) {
          amostraParede(g, sx, sy, sw, sh, wallpaperId);
      } else {
          g.method_25294(sx, sy, sx + sw, sy + sh, screenBg);
      }
      // Cantos arredondados da tela: clipe nas 4 pontas com a cor do casing.
      arredondarCantos(g, sx, sy, sw, sh, 7, body);
      // Statusbar + grade de ícones (alguns em accent).
      pill(g, sx + 4, sy + 3, Math.max(6, sw / 4), 3, withAlpha(0xFFFFFF, 170));
      pill(g, sx + sw - 4 - Math.max(6, sw / 5), sy + 3, Math.max(6, sw / 5), 3, withAlpha(0xFFFFFF, 120));
      // A 3x3 grid of icons whose size follows the screen width; for sw = 46 each icon is (46 -
      // 20) / 3 = 8 px.
      int cols = 3;
      int pad = 5;
      int iconW = (sw - pad * (cols + 1)) / cols;
      int iconY = sy + 12;
      for (int r = 0; r < 3; r++) {
          for (int c = 0; c < cols; c++) {
              int ix = sx + pad + c * (iconW + pad);
              int iy = iconY + r * (iconW + 4);
              // Stops a row once icons would reach the 12 px reserved for the home bar, so short
              // mockups show fewer rows.
              if (iy + iconW > sy + sh - 12) break;
              // Icons on the (r + c) % 3 == 0 diagonals use the accent, the rest white with lower
              // alpha below the first row.
              int col = ((r + c) % 3 == 0) ? accent : withAlpha(0xFFFFFF, r == 0 ? 130 : 90);
              roundedPanel(g, ix, iy, iconW, iconW, Math.max(2, iconW / 4), col, 0);
          }
      }
      // "Home bar" na base da tela.
      pill(g, sx + 5, sy + sh - 9, sw - 10, 6, withAlpha(0xFFFFFF, 60));
      // Veil is darkness from 0 to 1; at 0.3 the alpha byte is round(0.3 * 190) = 57, and it never
      // exceeds 190.
      if (veil > 0.001f) {
          g.method_25294(sx, sy, sx + sw, sy + sh, Math.round(Math.min(1f, veil) * 190f) << 24);
          // Corners are rounded again so the veil rectangle does not show square corners.
          arredondarCantos(g, sx, sy, sw, sh, 7, body);
      }
  }

  /** Maquete com o wallpaper e o accent efetivos do {@link ClientPrefs}. */
  private static void maqueteViva(class_332 g, DeviceTheme t, int x, int y,
                                  int w, int h, float veil) {
    // `!t.dark` picks the light casing for light themes.
    maquete(g, x, y, w, h, ClientPrefs.wallpaper(), ClientPrefs.effectiveAccent(),
        v2Bg(t), !t.dark, veil);
  }

  /** Check sobre um círculo na cor de destaque. */
  private static void selo(class_332 g, int cx, int cy, int accent) {
    // A 7 px radius accent disk with the check glyph in a colour picked for contrast against that
    // accent.
    fillCircle(g, cx, cy, 7, accent);
    marca(g, G_CHECK, cx - 3, cy - 3, 1, v2OnAccent(accent));
  }

  /** Segmento com as pontas escolhidas ARREDONDADAS; as bordas internas
   *  ficam retas pra encostar nos segmentos vizinhos. */
  private static void segmento(class_332 g, int x, int y, int w, int h, int r,
                               boolean pontaEsq, boolean pontaDir, int cor) {
    // Zero or negative width draws nothing; callers pass widths that shrink to 0 during the
    // storage bar animation.
    if (w <= 0) return;
    for (int i = 0; i < h; i++) {
      // d is the distance in rows from the nearer top or bottom edge.
      int d = Math.min(i, h - 1 - i);
      // Within r rows of an edge the row is inset by the circle chord; for r = 6, d = 0 gives
      // round(6 - sqrt(36 - 25)) = 3 and d = 5 gives 0.
      int recuo = d < r
          ? (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - d) * (r - 1 - d)))
          : 0;
      int x1 = x + (pontaEsq ? recuo : 0);
      int x2 = (x + w) - (pontaDir ? recuo : 0);
      // Rows inset past the width are skipped, so very short segments do not draw reversed
      // rectangles.
      if (x2 > x1) g.method_25294(x1, y + i, x2, y + i + 1, cor);
    }
  }

  /** Arredonda os 4 cantos de um retângulo repintando, linha a linha, o
   *  recuo do círculo de raio {@code r} com a cor {@code bg}. */
  private static void arredondarCantos(class_332 g, int x, int y, int w, int h,
                                       int r, int bg) {
    // Works on a rectangle already drawn by painting the corner outsides with bg; bg must match
    // the surface around it.
    for (int i = 0; i < r; i++) {
      // Same chord formula as `segmento`; for r = 7 the first row is inset round(7 - sqrt(49 -
      // 36)) = 3 px.
      int inset = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
      // Rows near the middle with no inset are skipped.
      if (inset <= 0) continue;
      g.method_25294(x, y + i, x + inset, y + i + 1, bg);
      g.method_25294(x + w - inset, y + i, x + w, y + i + 1, bg);
      g.method_25294(x, y + h - 1 - i, x + inset, y + h - i, bg);
      g.method_25294(x + w - inset, y + h - 1 - i, x + w, y + h - i, bg);
    }
  }

  /** Cabeçalho grande: título + subtítulo sobre fundo sólido. */
  private static void cabecalhoGrande(AppContext ui, int x, int y, int w, String title, String subtitle) {
    class_327 bold = Fonts.bold();
    // The header fills a solid 38 px band so scrolled body content under it is hidden.
    ui.graphics().method_25294(x, y, x + w, y + 38, v2Bg(ui.theme()));
    drawScaled(ui.graphics(), bold, title, x + 16, y + 10, 1.6f, ui.theme().onSurface);
    draw(ui, subtitle, x + 16, y + 30, v2Muted(ui.theme()));
  }

  /** Cabeçalho de sub-menu: voltar + título (estilo barra Android). */
  private void cabecalhoSub(AppContext ui, class_332 g, int x, int y, int w, String title, int mx, int my) {
    // The hover rectangle here matches the back-button hit rectangle tested in `agir`.
    float hv = sobre("voltar", inside(mx, my, x + 8, y + 4, 66, 24));
    int accent = ui.theme().accent;
    // Fills SUB_Y - 10 px, the same height `topoCorpo` uses as the body clip top.
    g.method_25294(x, y, x + w, y + SUB_Y - 10, v2Bg(ui.theme()));
    fundoHover(g, x + 8, y + 4, 66, 24, 12, v2High(ui.theme()), hv);
    // A seta recua para a esquerda com o hover.
    seta(g, x + 16 - Math.round(hv * 2f), y + 12, -1, accent);
    draw(ui, "Back", x + 24, y + 12, accent);
    textoEscaladoNoCentro(g, Fonts.bold(), title, x + w / 2, y + 9, 1.2f, ui.theme().onSurface);
  }

  /** Botão-pílula com hover que clareia; afunda ao ser pressionado. */
  private void botaoPilula(AppContext ui, class_332 g, int x, int y, int w, int h,
                           String label, int bg, int fg, int mx, int my) {
    // Hover and press are both judged against the live mouse, so a button only sinks while the
    // pointer is still over it.
    boolean over = inside(mx, my, x, y, w, h);
    // Key includes y so that buttons with the same label in different rows animate separately.
    float hv = sobre("btn:" + label + y, over); // y: o mesmo rótulo pode aparecer em linhas diferentes
    // Sinks to 96% only during an armed press that has not turned into a drag.
    float press = toqueArmado && over && arrastoPx <= 6f ? 0.96f : 1f;
    g.method_51448().method_22903();
    // Scaling around the centre keeps the pressed button in place while it shrinks.
    Motion.scaleAround(g, x + w / 2f, y + h / 2f, press);
    // On hover the fill blends toward the same colour brightened by 22 per channel.
    pill(g, x, y, w, h, misturar(bg, clarear(bg), hv));
    drawCentered(g, Fonts.bold(), label, x, y + (h - 9) / 2, w, fg);
    g.method_51448().method_22909();
  }

  /** Clareia a cor (+22 em cada canal). */
  private static int clarear(int argb) {
      // Alpha is kept unchanged; only RGB are raised and capped at 255.
      int a = argb >>> 24;
      // For example 0xFF3A4252 becomes 0xFF505868.
      int r = Math.min(255, ((argb >> 16) & 0xFF) + 22);
      int gg = Math.min(255, ((argb >> 8) & 0xFF) + 22);
      int b = Math.min(255, (argb & 0xFF) + 22);
      return (a << 24) | (r << 16) | (gg << 8) | b;
  }

  /**
   * Draws a row with a label, an optional hint and an animated switch; it does not handle taps, so
   * each caller tests its own rectangle.
   */
  private void linhaChave(AppContext ui, class_332 g, int x, int y, int w, String label,
                          String dica, boolean on, int accent, int mx, int my) {
    DeviceTheme t = ui.theme();
    // A hint makes the row 40 px tall, matching the 40 px hit rectangles that `tocarCor`,
    // `tocarSom`, `tocarWifi`, `tocarBt` and `tocarBrilho` test.
    int h = dica == null ? 32 : 40;
    roundedPanel(g, x, y, w, h, 12, v2Card(t), 0);
    // Hover and switch keys are built from the label, so two switch rows with the same label share
    // their animations.
    fundoHover(g, x, y, w, h, 12, v2High(t), sobre("tc:" + label, inside(mx, my, x, y, w, h)));
    draw(ui, label, x + 14, dica == null ? y + 12 : y + 9, t.onSurface);
    if (dica != null) drawScaled(g, ui.font(), dica, x + 14, y + 22, 0.85f, v2Muted(t));
    // The switch sits 50 px from the right edge and is centred vertically in the row.
    chaveAnim(g, x + w - 50, y + (h - 20) / 2, animar("tg:" + label, on, 160L), accent);
  }

  // ── Conteúdo da tela INICIAL ─────────────────────────────────────────────

  private void pintarHub(AppContext ui, class_332 g, int x, int y, int w, int mx, int my) {
    // Paints the owner card, the cover with its chips, then each group; all positions are relative
    // to y, which is already shifted by scroll.
    DeviceTheme t = ui.theme();
    int muted = v2Muted(t);
    String numero = Numbers.formatar(ui.snapshot().phoneNumber());
    int boxX = x + 16;
    int boxW = w - 32;
    // Cartão do dono: avatar, nome, número e selo de equipe.
    int py = y + 42;
    // Owner card at y + 42, just under the 38 px large header.
    roundedPanel(g, boxX, py, boxW, 44, 12, v2Card(t), 0);
    Avatars.draw(ui, ui.snapshot().ownerId(), ui.snapshot().ownerName(), ui.snapshot().profilePhoto(),
        boxX + 8, py + 6, 32, v2Card(t));
    // The name is drawn at 1.2 scale, so its fit width is divided by 1.2 to get unscaled pixels.
    drawScaled(g, Fonts.bold(), fit(ui, ui.snapshot().ownerName(), (int) ((boxW - 130) / 1.2f)),
        boxX + 48, py + 10, 1.2f, t.onSurface);
    draw(ui, numero, boxX + 48, py + 25, muted);
    // Shows the ADMIN badge only when the snapshot flags it, sized from the text width plus 16.
    if (ui.snapshot().ehOlhoDaEquipe()) {
      int badgeW = ui.font().method_1727("ADMIN") + 16;
      pill(g, boxX + boxW - badgeW - 10, py + 14, badgeW, 16, 0xFFFF5A5F);
      drawCentered(g, Fonts.bold(), "ADMIN", boxX + boxW - badgeW - 10, py + 18, badgeW, 0xFFFFFFFF);
    }
    // Capa: maquete viva + tema/papel atuais + 3 chips de atalho.
    int hy = y + CAPA_Y;
    roundedPanel(g, boxX, hy, boxW, CAPA_H, 12, v2Card(t), 0);
    // The mockup shows the saved wallpaper and effective accent, so it updates as soon as those
    // change.
    maqueteViva(g, t, boxX + 14, hy + 10, 52, 76, 0f);
    drawScaled(g, Fonts.bold(), "Your screen", boxX + CAPA_TEXTO, hy + 14, 1.2f, t.onSurface);
    // Theme and wallpaper names share one line; the fit width is divided by the 0.85 scale for the
    // same reason as the name above.
    drawScaled(g, ui.font(),
        fit(ui, nomeTema(ui.snapshot().themeId()) + " · " + nomeParede(ClientPrefs.wallpaper()),
            (int) ((boxW - CAPA_TEXTO - 14) / 0.85f)),
        boxX + CAPA_TEXTO, hy + 32, 0.85f, muted);
    for (int i = 0; i < CHIPS.length; i++) {
      int cx = chipX(boxX, boxW, i);
      int cy = chipY(y);
      int cl = chipL(boxW);
      boolean over = inside(mx, my, cx, cy, cl, CHIP_H);
      float hv = sobre("hero" + i, over);
      // Press scale comes from the armed tap with the same 6 px threshold `mouseReleased` uses to
      // act.
      float press = toqueArmado && over && arrastoPx <= 6f ? 0.96f : 1f;
      g.method_51448().method_22903();
      Motion.scaleAround(g, cx + cl / 2f, cy + CHIP_H / 2f, press);
      // Hover blends only 35% toward the accent so the chips stay subtle.
      pill(g, cx, cy, cl, CHIP_H, misturar(v2High(t), t.accent, hv * 0.35f));
      if (i == 1) {
        // Chip de cor leva uma bolinha com o accent efetivo.
        fillCircle(g, cx + 14, cy + 14, 5, ClientPrefs.effectiveAccent());
        // The label is shifted 12 px right and its width reduced by 12 to leave room for the dot.
        drawCentered(ui, CHIPS[i], cx + 12, cy + 9, cl - 12, t.onSurface);
      } else {
        drawCentered(ui, CHIPS[i], cx, cy + 9, cl, t.onSurface);
      }
      g.method_51448().method_22909();
    }
    // Grupos: título + cartão com as linhas do grupo.
    int topo = y + HUB_Y;
    // idx runs across groups so each group takes the next TAM_GRUPO[grupo] items from ITENS.
    int idx = 0;
    for (int grupo = 0; grupo < TAM_GRUPO.length; grupo++) {
      int quantas = TAM_GRUPO[grupo];
      int altura = quantas * ALT_LINHA;
      draw(ui, GRUPOS[grupo], boxX + 6, topo, muted);
      roundedPanel(g, boxX, topo + TIT_GRUPO_H, boxW, altura, 12, v2Card(t), 0);
      for (int n = 0; n < quantas; n++, idx++) {
        linhaDoHub(ui, g, ITENS[idx], idx, boxX, topo + TIT_GRUPO_H + n * ALT_LINHA, boxW, mx, my);
      }
      // Same advance as in `linhaHubY`: title, rows and gap.
      topo += TIT_GRUPO_H + altura + GRUPO_GAP;
    }
  }

  /** Uma linha do hub: ícone, rótulo e dica; Wi-Fi/Bluetooth têm
   *  interruptor na própria linha, o resto uma seta de entrada. */
  private void linhaDoHub(AppContext ui, class_332 g, Item item, int idx, int boxX, int ry, int boxW,
                          int mx, int my) {
    DeviceTheme t = ui.theme();
    int muted = v2Muted(t);
    // The switch rows are recognised by target screen, the same test `tocarHub` uses.
    boolean temChave = item.destino() == SettingsView.WIFI || item.destino() == SettingsView.BLUETOOTH;
    boolean over = inside(mx, my, boxX, ry, boxW, ALT_LINHA);
    float hv = sobre("hub" + idx, over);
    fundoHover(g, boxX + 2, ry + 2, boxW - 4, ALT_LINHA - 4, 10, v2High(t), hv);
    // The icon sinks a little deeper (94%) than buttons on press.
    float press = toqueArmado && over && arrastoPx <= 6f ? 0.94f : 1f;
    g.method_51448().method_22903();
    Motion.scaleAround(g, boxX + 22, ry + 18f, press);
    discoIcone(g, boxX + 22, ry + 18, item.cor(), item.glifo());
    g.method_51448().method_22909();
    // The hint is recomputed each frame; the storage hint recalculates the storage totals every
    // time.
    String dica = item.dica().apply(ui);
    // Switch rows put the hint on a second line under the label; arrow rows put it right-aligned
    // on the same line.
    if (temChave) {
      draw(ui, item.rotulo(), boxX + 44, ry + 8, t.onSurface);
      if (dica != null) {
        drawScaled(g, ui.font(), fit(ui, dica, boxW - 120), boxX + 44, ry + 21, 0.85f, muted);
      }
      boolean on = item.destino() == SettingsView.WIFI ? wifiLigado : btLigado;
      chaveAnim(g, boxX + boxW - 50, ry + 8, animar("hubtg" + idx, on, 160L), t.accent);
      return;
    }
    draw(ui, item.rotulo(), boxX + 44, ry + 13, t.onSurface);
    if (dica != null) {
      drawScaledRight(g, ui.font(), fit(ui, dica, boxW - 160), boxX + boxW - 28, ry + 14, 0.85f, muted);
    }
    // The arrow nudges 2 px right on hover.
    seta(g, boxX + boxW - 20 + Math.round(hv * 2f), ry + 18 - 3, 1, muted);
  }

  private static String nomeTema(String id) {
    Tema t = TEMA_POR_ID.get(id);
    // Unknown or null ids show the first theme's name.
    return t == null ? TEMAS[0].nome() : t.nome();
  }

  private static String nomeParede(String id) {
    String rotulo = ROTULO_PAREDE.get(id);
    if (rotulo != null) return rotulo;
    // A known id returns its label; an unknown id shows itself, and null shows "-".
    return id == null ? "-" : id;
  }

  private static int temaX(int x, int w, int i) {
    // Two columns of equal width split the inner width minus one gap.
    int colW = (w - 32 - TEMA_GAP) / 2;
    return x + 16 + (i % 2) * (colW + TEMA_GAP);
  }

  private static int temaY(int y, int i) {
    // Rows of two start below the preview strip; i = 5 is in row 2, at y + 40 + 96 + 8 + 168 = y +
    // 312.
    return y + SUB_Y + PREVIA_H + 8 + (i / 2) * (TEMA_H + TEMA_GAP);
  }

  /** Faixa de prévia: maquete à esquerda + título, subtítulo e
   *  "Live preview". */
  private void faixaPrevia(AppContext ui, class_332 g, int x, int y, int w,
                           String wallpaperId, int accent, int screenBg, boolean lightUi,
                           float veil, String title, String subtitle) {
    // Shared top strip: a card with a mockup on the left and three text lines to its right.
    DeviceTheme t = ui.theme();
    roundedPanel(g, x + 16, y + SUB_Y, w - 32, PREVIA_H, 12, v2Card(t), 0);
    maquete(g, x + 28, y + SUB_Y + 10, 50, 76, wallpaperId, accent, screenBg, lightUi, veil);
    drawScaled(g, Fonts.bold(), fit(ui, title, (int) ((w - 130) / 1.2f)), x + 90, y + SUB_Y + 22, 1.2f, t.onSurface);
    drawScaled(g, ui.font(), fit(ui, subtitle, (int) ((w - 120) / 0.85f)), x + 90, y + SUB_Y + 40, 0.85f, v2Muted(t));
    drawScaled(g, ui.font(), "Live preview", x + 90, y + SUB_Y + 62, 0.85f, v2Muted(t));
  }

  /** Seleção nova: reinicia o POP do selo. Chamado no topo do pintor com o
   *  id da opção marcada. */
  private void marcarSel(String id) {
    // Compares with the previous key so the pop replays only when the selection actually changes,
    // not every frame.
    if (!id.equals(selAnterior)) {
      selAnterior = id;
      popSel.start();
    }
  }

  /** Selo de seleção com o pop junto da escala. */
  private void seloPop(class_332 g, int cx, int cy, int accent) {
    // Scale goes from 0.4 at the start of the 260 ms timer to 1.0 at its end.
    float s = 0.4f + 0.6f * popSel.t(260, Motion.OUT_BACK);
    g.method_51448().method_22903();
    Motion.scaleAround(g, cx, cy, s);
    selo(g, cx, cy, accent);
    g.method_51448().method_22909();
  }

  private void pintarTema(AppContext ui, class_332 g, int x, int y, int w, int mx, int my) {
    // Highlights the theme id in the snapshot, so a tap shows as selected only once the server's
    // update is in the snapshot.
    DeviceTheme t = ui.theme();
    String idAtual = ui.snapshot().themeId();
    // The key is prefixed by screen so selections on different screens do not compare equal.
    marcarSel("theme:" + idAtual);
    faixaPrevia(ui, g, x, y, w, null, destaqueTema(idAtual, t), fundoTema(idAtual),
        "light".equals(idAtual), 0f, nomeTema(idAtual), "Applies to all apps on the phone");
    int colW = (w - 32 - TEMA_GAP) / 2;
    for (int i = 0; i < TEMAS.length; i++) {
      Tema tema = TEMAS[i];
      int tx = temaX(x, w, i);
      int ty = temaY(y, i);
      boolean emUso = tema.id().equals(idAtual);
      float hv = sobre("theme" + i, inside(mx, my, tx, ty, colW, TEMA_H));
      // The accent border is a larger panel drawn behind the card, 2 px on each side.
      if (emUso) roundedPanel(g, tx - 2, ty - 2, colW + 4, TEMA_H + 4, 14, t.accent, 0); // borda em accent
      roundedPanel(g, tx, ty, colW, TEMA_H, 12, emUso ? v2Card(t) : misturar(v2Card(t), v2High(t), hv), 0);
      // Each card's mockup uses that theme's own accent and background, with the light casing only
      // for "light".
      maquete(g, tx + 10, ty + 10, 40, 52, null, destaqueTema(tema.id(), t), tema.fundo(), "light".equals(tema.id()), 0f);
      drawScaled(g, Fonts.bold(), tema.nome(), tx + 58, ty + 24, 1.2f, t.onSurface);
      drawScaled(g, ui.font(), emUso ? "In use" : "Tap to use", tx + 58, ty + 42, 0.85f, v2Muted(t));
      if (emUso) {
        seloPop(g, tx + colW - 12, ty + 12, t.accent);
      }
    }
  }

  /** Fundo do tema; id desconhecido usa o fundo escuro. */
  private static int fundoTema(String id) {
    Tema t = TEMA_POR_ID.get(id);
    // Unknown ids use the same background colour as the "dark" theme.
    return t == null ? 0xFF10141C : t.fundo();
  }

  /** Cor de destaque fixa do tema; 0 (ou id desconhecido) usa o accent do
   *  tema atual. */
  private static int destaqueTema(String id, DeviceTheme fallback) {
    Tema t = TEMA_POR_ID.get(id);
    // A theme with destaque 0, such as "neon", previews with the accent of the active theme.
    return t != null && t.destaque() != 0 ? t.destaque() : fallback.accent;
  }

  private static int corX(int x, int w, int i) {
    // Each of the four columns is a cell of equal width, with the 46 px dot cell centred inside
    // it.
    int cell = (w - 32) / COR_COLS;
    return x + 16 + (i % COR_COLS) * cell + (cell - COR_CEL) / 2;
  }

  private static int corY(int y, int i) {
    // The palette starts 72 px under the preview, leaving room for the Automatic row and the
    // caption; eight colours give two rows 56 px apart.
    return y + SUB_Y + PREVIA_H + 72 + (i / COR_COLS) * (COR_CEL + 10);
  }

  private static int corAutoY(int y) {
    // Position of the Automatic switch row, 8 px under the preview strip.
    return y + SUB_Y + PREVIA_H + 8;
  }

  private void pintarCor(AppContext ui, class_332 g, int x, int y, int w, int mx, int my) {
    DeviceTheme t = ui.theme();
    boolean auto = ClientPrefs.accentAuto();
    int corAtual = ClientPrefs.accent();
    int eff = ClientPrefs.effectiveAccent();
    // The key combines mode and colour, so switching to Automatic or picking another colour both
    // replay the pop.
    marcarSel("accent:" + auto + corAtual);
    faixaPrevia(ui, g, x, y, w, ClientPrefs.wallpaper(), eff, v2Bg(t), !t.dark, 0f,
        String.format("#%06X", eff & 0xFFFFFF), auto ? "Taken from the wallpaper" : "Picked by you");
    linhaChave(ui, g, x + 16, corAutoY(y), w - 32, "Automatic",
        "Takes the color from the wallpaper", auto, t.accent, mx, my);
    draw(ui, auto ? "Picking a color turns off Automatic" : "Palette", x + 22, corAutoY(y) + 50, v2Muted(t));
    for (int i = 0; i < PALETA.length; i++) {
      int cx = corX(x, w, i) + COR_CEL / 2;
      int cy = corY(y, i) + COR_CEL / 2;
      float hv = sobre("accent" + i, inside(mx, my, cx - COR_CEL / 2, cy - COR_CEL / 2, COR_CEL, COR_CEL));
      // In Automatic mode no swatch is marked selected, even one equal to the stored colour.
      boolean selected = !auto && PALETA[i] == corAtual;
      // Selecionada: anel sólido; hover nas outras: anel fino esmaecido.
      if (selected) {
        ring(g, cx, cy, COR_CEL / 2 - 3, 2, t.onSurface);
      } else if (hv > 0.02f) {
        // The hover ring grows by up to 1 px and fades in with the hover value.
        ring(g, cx, cy, COR_CEL / 2 - 4 + Math.round(hv), 1, Motion.alpha(v2Muted(t), hv));
      }
      // Hover infla a bolinha; a selecionada ainda pula junto do selo.
      float s = 1f + hv * 0.08f;
      // The selected dot replays its pop from 86% to full size together with `popSel`.
      if (selected) s *= 0.86f + 0.14f * popSel.t(260, Motion.OUT_BACK);
      g.method_51448().method_22903();
      Motion.scaleAround(g, cx, cy, s);
      // Em Automático as cores da paleta ficam translúcidas.
      fillCircle(g, cx, cy, COR_CEL / 2 - 7, auto ? withAlpha(PALETA[i], 175) : PALETA[i]);
      if (selected) marca(g, G_CHECK, cx - 3, cy - 3, 1, v2OnAccent(PALETA[i]));
      g.method_51448().method_22909();
    }
  }

  private static int paredeL(int w) {
    // Three columns sharing two gaps; for w = 240 each card is (240 - 32 - 20) / 3 = 62 px wide.
    return (w - 32 - PAREDE_GAP * (PAREDE_COLS - 1)) / PAREDE_COLS;
  }

  private static int paredeX(int x, int w, int i) {
    return x + 16 + (i % PAREDE_COLS) * (paredeL(w) + PAREDE_GAP);
  }

  private static int paredeY(int y, int i) {
    // Rows start 10 px under the preview strip and step by PAREDE_CEL_H, which leaves room for the
    // name below each image.
    return y + SUB_Y + PREVIA_H + 10 + (i / PAREDE_COLS) * PAREDE_CEL_H;
  }

  private void pintarParede(AppContext ui, class_332 g, int x, int y, int w, int mx, int my) {
    DeviceTheme t = ui.theme();
    int cardW = paredeL(w);
    String paredeAtual = ClientPrefs.wallpaper();
    marcarSel("wp:" + paredeAtual);
    faixaPrevia(ui, g, x, y, w, paredeAtual, ClientPrefs.effectiveAccent(), v2Bg(t), !t.dark, 0f,
        nomeParede(paredeAtual), ClientPrefs.accentAuto() ? "The accent color follows this image" : "Lock screen and home");
    for (int i = 0; i < PAREDES.length; i++) {
      int tx = paredeX(x, w, i);
      int ty = paredeY(y, i);
      // A saved wallpaper id not in PAREDES leaves no card marked.
      boolean active = PAREDES[i].equals(paredeAtual);
      float hv = sobre("wp" + i, inside(mx, my, tx, ty, cardW, PAREDE_H));
      // Moldura em accent na atual; nas outras, clareia com o hover.
      int frame = active ? t.accent : misturar(v2Card(t), v2High(t), hv);
      g.method_51448().method_22903();
      Motion.scaleAround(g, tx + cardW / 2f, ty + PAREDE_H / 2f, 1f + hv * 0.04f);
      // The frame is a panel 3 px larger on each side, drawn before the image so only its border
      // shows.
      roundedPanel(g, tx - 3, ty - 3, cardW + 6, PAREDE_H + 6, 13, frame, 0);
      amostraParede(g, tx, ty, cardW, PAREDE_H, PAREDES[i]);
      // Rounds the image corners with the frame colour, so the rounding blends into the frame.
      arredondarCantos(g, tx, ty, cardW, PAREDE_H, 9, frame);
      // Selo com pop no canto sup-dir.
      if (active) {
        seloPop(g, tx + cardW - 11, ty + 11, t.accent);
      }
      // The label is drawn after popping the scale so it does not grow on hover.
      g.method_51448().method_22909();
      textoEscaladoNoCentro(g, ui.font(), nomeParede(PAREDES[i]),
          tx + cardW / 2, ty + PAREDE_H + 7, 0.85f, active ? t.accent : v2Muted(t));
    }
  }

  private static void chapa(class_332 g, int x, int y, int w, int h, int color) {
    g.method_25294(x, y, x + w, y + h, color);
  }

  /** Amostra do papel de parede: textura PNG quando houver; senão (ou se o
   *  blit falhar) um desenho simples por id. */
  private static void amostraParede(class_332 g, int x, int y, int w, int h, String id) {
    // PNG wallpapers load from the "celular" namespace under textures/gui/papeis/<id>.png.
    if (ClientPrefs.isPngWallpaper(id)) {
      class_2960 tex = class_2960.method_60655("celular", "textures/gui/papeis/" + id + ".png");
      try {
        g.method_25290(tex, x, y, 0f, 0f, w, h, w, h);
        return;
      } catch (Throwable ignorado) {
        // textura indisponível: cai no desenho
      }
    }
    switch (id) {
      case "grid" -> {
        chapa(g, x, y, w, h, 0xFF0F1115);
        // Lines every 8 px in both directions at low alpha.
        for (int gx = x; gx <= x + w; gx += 8) g.method_25294(gx, y, gx + 1, y + h, 0x44FFFFFF);
        for (int gy = y; gy <= y + h; gy += 8) g.method_25294(x, gy, x + w, gy + 1, 0x44FFFFFF);
      }
      case "stars" -> {
        chapa(g, x, y, w, h, 0xFF000814);
        // "Estrelas" determinísticas (a amostra não muda entre frames).
        int[][] pts = {{6, 8}, {18, 20}, {30, 12}, {12, 40}, {26, 56}, {8, 68}, {34, 34}};
        for (int[] p : pts) {
          int sx = x + Math.min(w - 2, p[0]);
          int sy = y + Math.min(h - 2, p[1]);
          g.method_25294(sx, sy, sx + 2, sy + 2, 0xFFFFFFFF);
        }
      }
      case "waves" -> {
        g.method_25296(x, y, x + w, y + h, 0xFF052438, 0xFF0B4C63);
        // Stripes every 9 px starting 6 px down, over a vertical gradient.
        for (int i = 6; i < h; i += 9) g.method_25294(x, y + i, x + w, y + i + 2, 0x5522D3EE);
      }
      case "plain_dark" -> chapa(g, x, y, w, h, 0xFF0F1115);
      case "plain_light" -> chapa(g, x, y, w, h, 0xFFE9EDEF);
      // Any other id, including PNG ids whose texture failed, gets a flat slate fill.
      default -> chapa(g, x, y, w, h, 0xFF1F2937);
    }
  }

  private void pintarAparelho(AppContext ui, class_332 g, int x, int y, int w) {
    DeviceTheme t = ui.theme();
    int boxX = x + 16;
    int boxW = w - 32;
    // Static content, so this painter takes no mouse position and its screen has no tap handler.
    int cy = y + SUB_Y;
    // Cartão do topo: maquete, avatar, nome e versão.
    roundedPanel(g, boxX, cy, boxW, 74, 12, v2Card(t), 0);
    maqueteViva(g, t, boxX + 14, cy + 8, 36, 58, 0f);
    Avatars.draw(ui, ui.snapshot().ownerId(), ui.snapshot().ownerName(), ui.snapshot().profilePhoto(),
        boxX + 62, cy + 18, 38, v2Card(t));
    drawScaled(g, Fonts.bold(), fit(ui, ui.snapshot().ownerName(), boxW - 130), boxX + 108, cy + 24, 1.2f,
        t.onSurface);
    drawScaled(g, ui.font(), "Phone X1 · PhoneOS " + CelularMod.versao(), boxX + 108, cy + 44, 0.85f,
        v2Muted(t));
    // Ficha: rótulo à esquerda, valor à direita (servidor online em verde).
    String[][] rows = {
        {"Number", Numbers.formatar(ui.snapshot().phoneNumber())},
        {"Model", "Phone X1"},
        {"System", "PhoneOS " + CelularMod.versao()},
        {"Synced profiles", String.valueOf(ui.snapshot().knownProfiles())},
        {"Server", ui.snapshot().online() ? "Connected" : "Waiting"},
    };
    // The detail list starts 84 px down, under the 74 px top card and a 10 px gap.
    int listY = cy + 84;
    roundedPanel(g, boxX, listY, boxW, rows.length * 24, 12, v2Card(t), 0);
    for (int i = 0; i < rows.length; i++) {
      int ry = listY + i * 24;
      draw(ui, rows[i][0], boxX + 14, ry + 8, v2Muted(t));
      // Only the last row, "Server", can turn green, and only when the snapshot is online.
      boolean online = i == rows.length - 1 && ui.snapshot().online();
      // The value is fitted to boxW - 150 so long numbers do not run into the label.
      drawRight(ui, fit(ui, rows[i][1], boxW - 150), boxX + boxW - 14, ry + 8, online ? 0xFF34D399 : t.onSurface);
    }
  }


  private static int somBtnY(int y) {
    // The test buttons sit 68 px below the preview-height mark, after three 48 px-spaced rows
    // starting at SUB_Y.
    return y + SUB_Y + PREVIA_H + 68;
  }

  private void pintarSom(AppContext ui, class_332 g, int x, int y, int w, int mx, int my) {
    DeviceTheme t = ui.theme();
    int boxX = x + 16;
    int boxW = w - 32;
    // The rows are 48 px apart; `tocarSom` tests the same offsets (0, 48, 96) with a 40 px height.
    linhaChave(ui, g, boxX, y + SUB_Y, boxW, "Vibrate",
        "For calls and alerts", ClientPrefs.vibrate(), t.accent, mx, my);
    linhaChave(ui, g, boxX, y + SUB_Y + 48, boxW, "Mute all sounds",
        "Phone silent mode", ClientPrefs.semSom(), t.accent, mx, my);
    // Linha "Ringtone": mostra o nome do toque atual; tocar avança para o
    // próximo.
    int rowY = y + SUB_Y + 96;
    float hoverRing = sobre("ringrow", inside(mx, my, boxX, rowY, boxW, 40));
    roundedPanel(g, boxX, rowY, boxW, 40, 12, misturar(v2Card(t), v2High(t), hoverRing), 0);
    discoIcone(g, boxX + 22, rowY + 20, 0xFF26E682, G_BELL);
    draw(ui, "Ringtone", boxX + 40, rowY + 9, t.onSurface);
    drawScaled(g, ui.font(), "Preferences saved on this computer", boxX + 40, rowY + 22, 0.85f, v2Muted(t));
    String ringName = Ringtones.nameOf(ClientPrefs.ringtone());
    drawScaledRight(g, Fonts.bold(), ringName, boxX + boxW - 22, rowY + 15, 0.85f, t.accent);
    seta(g, boxX + boxW - 16 + Math.round(hoverRing * 2f), rowY + 18, 1, v2Muted(t));

    int btnY = somBtnY(y);
    // Three buttons share the width with two 6 px gaps; `tocarSom` uses the same formula.
    int btnW = (boxW - 12) / 3;
    String[] labels = {"Play ringtone", "Notification", "Call ended"};
    draw(g, Fonts.bold(), "Test sounds", boxX + 6, btnY - 18, t.onSurface);
    for (int i = 0; i < 3; i++) {
      int bx = boxX + i * (btnW + 6);
      botaoPilula(ui, g, bx, btnY, btnW, SOM_BTN_H, labels[i], v2High(t), t.onSurface, mx, my);
    }
  }

  private static int listaY(int y) {
    // The network or device list starts 66 px into the sub-screen, under the switch row and the
    // list caption.
    return y + SUB_Y + 66;
  }

  private void pintarWifi(AppContext ui, class_332 g, int x, int y, int w, int mx, int my) {
    DeviceTheme t = ui.theme();
    int boxX = x + 16;
    int boxW = w - 32;
    linhaChave(ui, g, boxX, y + SUB_Y, boxW, "Wi-Fi", wifiLigado ? "On" : "Off",
        wifiLigado, t.accent, mx, my);
    // When off, only the switch and a message are drawn, matching the shorter height from the
    // Wi-Fi supplier.
    if (!wifiLigado) {
      drawCentered(ui, "Wi-Fi off", boxX, y + SUB_Y + 70, boxW, v2Muted(t));
      return;
    }
    draw(ui, "Nearby networks", boxX + 6, y + SUB_Y + 52, v2Muted(t));
    int listY = listaY(y);
    roundedPanel(g, boxX, listY, boxW, REDES.length * REDE_H, 12, v2Card(t), 0);
    for (int i = 0; i < REDES.length; i++) {
      Rede rede = REDES[i];
      int ry = listY + i * REDE_H;
      // The connected row gets the accent icon and green "Connected"; others say "Secured" or
      // "Open" from `fechada`.
      boolean ligada = redeAtual == i;
      fundoHover(g, boxX + 2, ry + 1, boxW - 4, REDE_H - 2, 10, v2High(t),
          sobre("wifi" + i, inside(mx, my, boxX, ry, boxW, REDE_H)));
      discoIcone(g, boxX + 22, ry + 18, ligada ? t.accent : 0xFF7D8291, G_WIFI);
      draw(ui, rede.ssid(), boxX + 40, ry + 8, t.onSurface);
      drawScaled(g, ui.font(), ligada ? "Connected" : (rede.fechada() ? "Secured" : "Open"),
          boxX + 40, ry + 20, 0.85f, ligada ? 0xFF34D399 : v2Muted(t));
      // Força do sinal: 4 barras, as cheias em cor forte.
      sinal(g, boxX + boxW - 48, ry + 21, rede.barras(), t.onSurface,
          withAlpha(v2Muted(t), 90));
      if (rede.fechada()) {
        marca(g, G_LOCK, boxX + boxW - 24, ry + 18 - 4, 1, v2Muted(t));
      }
    }
    // The note sits 12 px below the list, inside the 34 px the supplier adds.
    drawScaled(g, ui.font(), "Demo networks: they only change what the phone shows.",
        boxX + 6, listaY(y) + REDES.length * REDE_H + 12, 0.85f, v2Muted(t));
  }

  /** Indicador de sinal: {@code barras} cheias + as vazias, crescendo a
   *  partir da linha de base. */
  private static void sinal(class_332 g, int x, int baseY, int barras, int cheio, int vazio) {
    // Bars i = 0..3 are 3, 6, 9 and 12 px tall and 5 px apart; the first `barras` use the filled
    // colour.
    for (int i = 0; i < 4; i++) {
      int alt = 3 + i * 3;
      int bx = x + i * 5;
      g.method_25294(bx, baseY - alt, bx + 3, baseY, i < barras ? cheio : vazio);
    }
  }

  private void pintarBt(AppContext ui, class_332 g, int x, int y, int w, int mx, int my) {
    DeviceTheme t = ui.theme();
    int boxX = x + 16;
    int boxW = w - 32;
    // The hint reads "Visible to other devices" when on.
    linhaChave(ui, g, boxX, y + SUB_Y, boxW, "Bluetooth", btLigado ? "Visible to other devices" : "Off",
        btLigado, t.accent, mx, my);
    // Like Wi-Fi, an off switch hides the list and shortens the scroll height.
    if (!btLigado) {
      drawCentered(ui, "Bluetooth off", boxX, y + SUB_Y + 70, boxW, v2Muted(t));
      return;
    }
    draw(ui, "Devices", boxX + 6, y + SUB_Y + 52, v2Muted(t));
    int listY = listaY(y);
    roundedPanel(g, boxX, listY, boxW, FONES.length * REDE_H, 12, v2Card(t), 0);
    for (int i = 0; i < FONES.length; i++) {
      Fone fone = FONES[i];
      int ry = listY + i * REDE_H;
      boolean ligado = btAtual == i;
      fundoHover(g, boxX + 2, ry + 1, boxW - 4, REDE_H - 2, 10, v2High(t),
          sobre("bt" + i, inside(mx, my, boxX, ry, boxW, REDE_H)));
      discoIcone(g, boxX + 22, ry + 18, ligado ? t.accent : 0xFF7D8291, G_BT);
      draw(ui, fone.nome, boxX + 40, ry + 8, t.onSurface);
      // The tag shows connected first, then paired, then available.
      String tag = ligado ? "Connected" : (fone.pareado ? "Paired" : "Available");
      drawScaled(g, ui.font(), tag, boxX + 40, ry + 20, 0.85f, ligado ? 0xFF34D399 : v2Muted(t));
      // Only the connected device gets a check mark, drawn without the pop.
      if (ligado) {
        selo(g, boxX + boxW - 22, ry + 18, t.accent);
      }
    }
    drawScaled(g, ui.font(), "Demo devices: nothing leaves the phone.",
        boxX + 6, listaY(y) + FONES.length * REDE_H + 12, 0.85f, v2Muted(t));
  }

  // Trilho do brilho: mesma geometria para pintura, clique e arrasto.
  private static int trilhoX(int x) {
    // The track spans the width less 24 px on each side; `noTrilho`, `pctDoTrilho` and
    // `mouseDragged` read these helpers too.
    return x + 24;
  }

  private static int trilhoL(int w) {
    return w - 48;
  }

  private static int trilhoY(int y) {
    // The track sits 12 px under the preview strip.
    return y + SUB_Y + PREVIA_H + 12;
  }

  private static int brilhoBtnY(int y) {
    // Button, auto and low-power rows follow each other with 12 px gaps.
    return trilhoY(y) + TRILHO_H + 12;
  }

  private static int brilhoAutoY(int y) {
    return brilhoBtnY(y) + BRILHO_BTN_H + 12;
  }

  private static int leveY(int y) {
    // The Low power row starts after the 40 px Auto-brightness row; its end plus 16 is the
    // brightness screen's content height.
    return brilhoAutoY(y) + 40 + 12;
  }

  private void pintarBrilho(AppContext ui, class_332 g, int x, int y, int w, int mx, int my) {
    DeviceTheme t = ui.theme();
    // Retargets the smoothed value to the stored brightness each frame, so button steps animate
    // instead of jumping.
    brilhoAnim.set(brightnessPct());
    float pct = brilhoAnim.get();
    // The preview veil is 1 - pct/100, so 100% shows no veil and 0% the darkest veil.
    faixaPrevia(ui, g, x, y, w, ClientPrefs.wallpaper(), ClientPrefs.effectiveAccent(),
        v2Bg(t), !t.dark, 1f - pct / 100f, Math.round(pct) + "% brightness",
        ClientPrefs.batterySaver() ? "Low power keeps brightness down" : "Dims the phone screen");
    int sx = trilhoX(x);
    int sy = trilhoY(y);
    int sw = trilhoL(w);
    pill(g, sx, sy, sw, TRILHO_H, v2High(t));
    // The fill is never shorter than the track height, so the knob keeps its round end at 0%.
    int fillW = Math.max(TRILHO_H, Math.round(sw * pct / 100f));
    pill(g, sx, sy, fillW, TRILHO_H, t.accent);
    // Glifo de sol na ponta esquerda do preenchimento.
    marca(g, G_SUN, sx + 10, sy + TRILHO_H / 2 - 3, 1, v2OnAccent(t.accent));
    // Puxador cresce com o hover.
    float grab = sobre("brilho", inside(mx, my, sx - 8, sy - 10, sw + 16, TRILHO_H + 20));
    // The knob sits inside the fill's right end; its radius is 10 px and grows by up to 2 on
    // hover.
    fillCircle(g, sx + fillW - TRILHO_H / 2, sy + TRILHO_H / 2, TRILHO_H / 3 + Math.round(grab * 2f), 0xFFFFFFFF);
    int btnY = brilhoBtnY(y);
    int btnW = (w - 32 - 10) / 2;
    botaoPilula(ui, g, x + 16, btnY, btnW, BRILHO_BTN_H, "−10%", v2High(t), t.onSurface, mx, my);
    botaoPilula(ui, g, x + 16 + btnW + 10, btnY, btnW, BRILHO_BTN_H, "+10%", v2High(t), t.onSurface, mx, my);
    // The auto switch shows the static `brilhoAuto` flag; the low-power switch shows
    // `ClientPrefs.batterySaver()`.
    linhaChave(ui, g, x + 16, brilhoAutoY(y), w - 32, "Auto-brightness", "Follows ambient light", brilhoAuto, t.accent, mx, my);
    linhaChave(ui, g, x + 16, leveY(y), w - 32, "Low power", "40% brightness, no animations",
        ClientPrefs.batterySaver(), t.accent, mx, my);
  }

  /** Fatia do armazenamento do aparelho: rótulo, cor, quantidade de itens
   *  (-1 = sem contagem) e tamanho em MB. */
  private record Fatia(String rotulo, int cor, int itens, int mb) {}

  private static Fatia[] fatiasDoDisco(AppContext ui) {
    // Counts come from the snapshot; each null section counts as zero.
    DeviceView dados = ui.snapshot();
    int fotos = dados.gallery() != null ? dados.gallery().total() : 0;
    int conversas = dados.caixaDeMensagens() != null
        ? dados.caixaDeMensagens().privateThreads().size() : 0;
    int posts = dados.redeSocial() != null ? dados.redeSocial().feed().size() : 0;
    // Notes are read inside a try so any failure, null or otherwise, leaves the count at 0.
    int notas = 0;
    try {
      // This chained call is the only count read without a null check.
      notas = dados.notes().notes().size();
    } catch (Throwable ignored) {
      // notas ausentes no snapshot: fica zero
    }
    // tamanhos fictícios proporcionais ao conteúdo do snapshot
    return new Fatia[] {
        new Fatia("Photos", 0xFF22D3EE, fotos, fotos * 36),
        new Fatia("Messages", 0xFF7EE787, conversas, conversas * 22),
        new Fatia("Social", 0xFFFB923C, posts, posts * 8),
        new Fatia("Notes", 0xFFEC4899, notas, notas * 4),
        new Fatia("Apps", 0xFFFFD166, -1, 120),
        new Fatia("System", 0xFFA78BFA, -1, 480)};
  }

  /** Totais {usado, capacidade} em MB; capacidade mínima de 6400 MB. */
  private static int[] contaDoDisco(Fatia[] fatias) {
    // Sums every slice, including the fixed 120 MB of apps and 480 MB of system.
    int usados = 0;
    for (Fatia f : fatias) usados += f.mb();
    // Capacity keeps at least 1024 MB free and is never below 6400; with 1242 MB used, 2266 is
    // below 6400, so capacity is 6400.
    return new int[] {usados, Math.max(usados + 1024, 6400)};
  }

  /** Dica da linha Storage: "usado / capacidade" em GB, ex.:
   *  {@code "3.1 / 6.4 GB"}. */
  private static String dicaDoDisco(AppContext ui) {
    // Recomputes slices from the snapshot each time it is called, which for the hub row is every
    // frame.
    int[] c = contaDoDisco(fatiasDoDisco(ui));
    // Divides by 1024 and prints one decimal.
    return String.format("%.1f / %.1f GB", c[0] / 1024.0, c[1] / 1024.0);
  }

  private void pintarDisco(AppContext ui, class_332 g, int x, int y, int w) {
    DeviceTheme t = ui.theme();
    Fatia[] fatias = fatiasDoDisco(ui);
    int[] conta = contaDoDisco(fatias);
    int usados = conta[0];
    int capacidade = conta[1];
    int boxX = x + 16;
    int boxW = w - 32;
    int cy = y + SUB_Y;
    // Top card: used size in large text, then capacity and free space, then the bar.
    roundedPanel(g, boxX, cy, boxW, 76, 12, v2Card(t), 0);
    drawScaled(g, Fonts.bold(), String.format("%.1f GB used", usados / 1024.0), boxX + 14, cy + 12, 1.6f, t.onSurface);
    draw(ui, String.format("of %.1f GB  ·  %.1f GB free", capacidade / 1024.0,
        (capacidade - usados) / 1024.0), boxX + 14, cy + 34, v2Muted(t));
    // Barra de armazenamento: um segmento por fatia sobre a pílula do
    // espaço livre, só o primeiro com a ponta esquerda arredondada; ao
    // abrir a aba a barra cresce da esquerda pra direita.
    int barX = boxX + 14;
    int barY = cy + 52;
    int barW = boxW - 28;
    int barH = 12;
    // Draws the full free-space pill first; the slice segments are painted over it from the left.
    pill(g, barX, barY, barW, barH, v2High(t));
    float grow = barraDisco.t(600, Motion.OUT_CUBIC);
    int cursor = barX;
    // Finds the first slice with a positive size; only it gets a rounded left end.
    Fatia primeira = null;
    for (Fatia f : fatias) {
      if (f.mb() > 0 && primeira == null) primeira = f;
    }
    for (Fatia f : fatias) {
      // Empty slices take no bar space.
      if (f.mb() <= 0) continue;
      // Width is proportional to capacity with a 10 px minimum; with barW 200 and capacity 6400,
      // 360 MB gives 11 px and 120 MB gives 10.
      int segW = Math.max(10, (int) ((long) barW * f.mb() / capacidade));
      // Minimum widths can overrun the bar, so the last segments are cut at its right edge.
      if (cursor + segW > barX + barW) segW = (barX + barW) - cursor;
      // A segment shorter than 4 px ends the loop, so all later slices are dropped from the bar.
      if (segW < 4) break;
      // Só o trecho já alcançado pela frente da animação.
      int visivel = Math.round((cursor + segW - 1 - barX) * grow) - (cursor - barX);
      if (visivel > 0) {
        // Capping at segW - 1 leaves a 1 px gap between neighbouring segments.
        segmento(g, cursor, barY, Math.min(segW - 1, visivel), barH, barH / 2,
            f == primeira, false, f.cor());
      }
      // The cursor advances by the full width even while the segment is only partly visible, so
      // segment positions stay fixed during the animation.
      cursor += segW;
    }
    // Legenda: bolinha + rótulo + contagem + uso.
    int legY = cy + 88;
    roundedPanel(g, boxX, legY, boxW, fatias.length * 24, 12, v2Card(t), 0);
    int ry = legY;
    for (Fatia f : fatias) {
      fillCircle(g, boxX + 20, ry + 12, 5, f.cor());
      draw(ui, f.rotulo(), boxX + 34, ry + 8, t.onSurface);
      // Fatias sem contagem (-1) só mostram o tamanho.
      if (f.itens() >= 0) {
        drawScaledRight(g, ui.font(),
            f.itens() == 1 ? "1 item" : f.itens() + " items",
            boxX + boxW - 70, ry + 9, 0.85f, withAlpha(v2Muted(t), 190));
      }
      // Sizes of 1024 MB or more switch to GB with one decimal.
      drawRight(ui, f.mb() >= 1024 ? String.format("%.1f GB", f.mb() / 1024.0) : f.mb() + " MB",
          boxX + boxW - 14, ry + 8, v2Muted(t));
      ry += 24;
    }
    drawScaled(g, ui.font(), "Phone storage only: none of this takes up space on your computer.",
        boxX + 6, ry + 12, 0.85f, v2Muted(t));
  }

  /** Y do botão "Delete local data", abaixo da faixa de atalhos de teclado. */
  private static int sobreBtnY(int y) {
    // Sits below the shortcut card: that card starts at 232, its height of 28 + 6 * 20 = 148 ends
    // at 380, and the button follows at 392.
    return y + SUB_Y + 392;
  }

  private void pintarSobre(AppContext ui, class_332 g, int x, int y, int w, int mx, int my) {
    DeviceTheme t = ui.theme();
    int boxX = x + 16;
    int boxW = w - 32;
    int cy = y + SUB_Y;
    roundedPanel(g, boxX, cy, boxW, 150, 12, v2Card(t), 0);
    // Maquete com sombra e botões laterais (volume + power).
    int devX = boxX + 22;
    int devY = cy + 12;
    int devW = 78;
    int devH = 126;
    // A darker offset panel behind the mockup acts as a shadow, stronger on dark themes.
    roundedPanel(g, devX + 3, devY + 5, devW, devH, 12, withAlpha(0, t.dark ? 90 : 40), 0);
    maqueteViva(g, t, devX, devY, devW, devH, 0f);
    // Two thin pills on the right edge of the mockup stand for side buttons.
    pill(g, devX + devW, devY + 30, 2, 16, withAlpha(t.onSurface, 110));
    pill(g, devX + devW, devY + 52, 2, 24, withAlpha(t.onSurface, 110));
    int infoX = devX + devW + 22;
    AppIcons.blit(g, "Settings", infoX, cy + 18, 28);
    drawScaled(g, Fonts.bold(), "Modern Phone", infoX, cy + 54, 1.6f, t.onSurface);
    drawScaled(g, ui.font(), "Version " + CelularMod.versao(), infoX, cy + 78, 0.85f, t.accent);
    draw(g, Fonts.bold(), "by pixelwren", infoX, cy + 92, t.onSurface);
    drawScaled(g, ui.font(), Plataforma.alvo(), infoX, cy + 110, 0.85f, v2Muted(t));
    // Créditos.
    int infoY = cy + 162;
    roundedPanel(g, boxX, infoY, boxW, 58, 12, v2Card(t), 0);
    // The app count comes from the length of `AppIds.LAUNCHER`.
    draw(ui, AppIds.LAUNCHER.length + " apps  ·  data stored on the server",
        boxX + 14, infoY + 9, t.onSurface);
    drawScaled(g, ui.font(), "Design, art and code: pixelwren",
        boxX + 14, infoY + 25, 0.85f, v2Muted(t));
    drawScaled(g, ui.font(), "Calls via Simple Voice Chat  ·  Inter font by Rasmus Andersson (OFL 1.1)",
        boxX + 14, infoY + 39, 0.85f, v2Muted(t));

    // Atalhos de teclado.
    int shortY = cy + 232;
    String[][] atalhos = {
        {"ESC", "Closes the open app"},
        {"H", "Returns to the home screen"},
        {"C", "Opens control center"},
        {"F1", "Shows help"},
        {"S · M · K", "Settings, Music, Calculator"},
        {"Space", "Takes a photo in Camera"},
    };
    // Card height is the title area plus 20 px per shortcut; adding a shortcut also requires
    // moving `sobreBtnY`.
    int alturaAtalhos = 28 + atalhos.length * 20;
    roundedPanel(g, boxX, shortY, boxW, alturaAtalhos, 12, v2Card(t), 0);
    draw(g, Fonts.bold(), "Keyboard shortcuts", boxX + 14, shortY + 10, t.onSurface);
    for (int i = 0; i < atalhos.length; i++) {
      int ry = shortY + 28 + i * 20;
      pill(g, boxX + 14, ry, 58, 16, v2High(t));
      // Key labels are centred in a 58 px pill, at boxX + 14 + 29.
      textoEscaladoNoCentro(g, ui.font(), atalhos[i][0], boxX + 14 + 29, ry + 4, 0.85f, t.onSurface);
      draw(ui, atalhos[i][1], boxX + 82, ry + 4, v2Muted(t));
    }
    // Delete local data: vermelho = ação destrutiva.
    int btnY = sobreBtnY(y);
    botaoPilula(ui, g, boxX, btnY, boxW, SOBRE_BTN_H, "Delete local data",
        0xFFFF5A5F, 0xFFFFFFFF, mx, my);
  }

  private void pintarSeguranca(AppContext ui, class_332 g, int x, int y, int w, int mx, int my) {
    DeviceTheme t = ui.theme();
    // Whether a PIN already exists comes from the snapshot; it switches the status line and adds
    // the Remove button.
    boolean temPin = ui.snapshot().hasPassword();
    drawCentered(ui, temPin ? "4-digit PIN on" : "No PIN set",
        x, y + SUB_Y, w, v2Muted(t));
    // Pontos do PIN: anel sempre, preenchimento com pop por dígito digitado.
    int dotsY = y + SUB_Y + 26;
    int digitados = pinDigitado.length();
    for (int i = 0; i < 4; i++) {
      // Dot centres are 20 px apart at -30, -10, 10 and 30 from the middle, symmetric about the
      // centre.
      int cx = x + w / 2 - 30 + i * 20;
      // Typed positions dim their ring so the accent fill stands out.
      ring(g, cx, dotsY, 6, 2, Motion.alpha(v2Muted(t), i < digitados ? 0.35f : 1f));
      if (i < digitados) {
        // Each dot has its own timer, started in `tocarSeguranca` when that digit is typed.
        float pop = pontoPin[i].t(240, Motion.OUT_BACK);
        fillCircle(g, cx, dotsY, Math.max(1, Math.round(6f * pop)), t.accent);
      }
    }
    int kx = tecladoX(x, w);
    int ky = tecladoY(y);
    // Keys go left to right and top to bottom; indices 9 and 11 have empty labels and are drawn as
    // backspace and confirm.
    for (int i = 0; i < 12; i++) {
      int cx = kx + (i % 3) * (TECLA_D + TECLA_GX) + TECLA_D / 2;
      int cy = ky + (i / 3) * (TECLA_D + TECLA_GY) + TECLA_D / 2;
      float hv = sobre("pin" + i, inside(mx, my, cx - TECLA_D / 2, cy - TECLA_D / 2, TECLA_D, TECLA_D));
      // Tecla pressionada afunda; ao soltar volta a 1.0 com spring.
      float scale = teclaPin != i ? 1f
          : (teclaPresa ? 0.94f
              : Motion.lerp(0.94f, 1f, teclaPinT.t(240, Motion.SPRING)));
      g.method_51448().method_22903();
      Motion.scaleAround(g, cx, cy, scale);
      if (i == 9) {
        // Apagar (backspace) em pixel art com o X cavado na cor do fundo.
        int fundoTecla = misturar(v2Card(t), v2High(t), hv);
        fillCircle(g, cx, cy, TECLA_D / 2, fundoTecla);
        // The backspace glyph is red only when there is a digit to erase.
        int tinta = digitados > 0 ? 0xFFFF5A5F : withAlpha(v2Muted(t), 130);
        apagarGlifo(g, cx, cy, tinta, fundoTecla);
      } else if (i == 11) {
        // Confirmar: cheio e colorido só com os 4 dígitos.
        boolean cheio = digitados == 4;
        fillCircle(g, cx, cy, TECLA_D / 2, cheio ? t.accent : misturar(v2Card(t), v2High(t), hv));
        marca(g, G_CHECK, cx - 4, cy - 4, 1, cheio ? v2OnAccent(t.accent) : withAlpha(v2Muted(t), 130));
      } else {
        fillCircle(g, cx, cy, TECLA_D / 2, misturar(v2Card(t), v2High(t), hv));
        textoEscaladoNoCentro(g, Fonts.bold(), TECLAS[i], cx, cy - 7, 1.6f, t.onSurface);
      }
      g.method_51448().method_22909();
    }
    int bY = acaoPinY(y);
    boolean completo = digitados == 4;
    // With a PIN the row splits into two buttons and a 10 px gap; without one a single button
    // spans the width, and `tocarSeguranca` computes the same split.
    int btnW = temPin ? (w - 32 - 10) / 2 : w - 32;
    botaoPilula(ui, g, x + 16, bY, btnW, 32,
        completo ? "Set PIN" : "Choose 4 digits",
        completo ? t.accent : v2Card(t), completo ? v2OnAccent(t.accent) : v2Muted(t), mx, my);
    if (temPin) {
      int clearX = x + 16 + btnW + 10;
      botaoPilula(ui, g, clearX, bY, btnW, 32, "Remove PIN",
          0xFFFF5A5F, 0xFFFFFFFF, mx, my);
    }
    drawCentered(ui, "The PIN protects this phone's lock screen.",
        x, bY + 44, w, v2Muted(t));
  }

  /** Ícone de apagar (backspace): ponta triangular + corpo na cor
   *  {@code cor}, com um X cavado na cor {@code fundo}. */
  private static void apagarGlifo(class_332 g, int cx, int cy, int cor, int fundo) {
    // triângulo ponta-esquerda
    for (int i = 0; i < 6; i++) {
      // Six columns whose height grows by 2 each step form the left point.
      g.method_25294(cx - 9 + i, cy - i, cx - 8 + i, cy + i + 1, cor);
    }
    // The body rectangle from cx - 4 to cx + 9.
    g.method_25294(cx - 4, cy - 6, cx + 9, cy + 7, cor);
    // X de furo no centro
    for (int i = 0; i < 5; i++) {
      // Two diagonal strokes of 2x2 steps in the background colour cut the X out of the body.
      g.method_25294(cx - 1 + i, cy - 4 + i, cx + i + 1, cy - 2 + i, fundo);
      g.method_25294(cx - 1 + i, cy + 2 - i, cx + i + 1, cy + 4 - i, fundo);
    }
  }

  /** Qual tecla ({@code 0..11}) está sob o mouse, ou -1. */
  private static int teclaEm(double mx, double my, int x, int y, int w) {
    // Uses the same pad geometry as the painter; gaps between keys return -1.
    int kx = tecladoX(x, w);
    int ky = tecladoY(y);
    for (int i = 0; i < 12; i++) {
      int cellX = kx + (i % 3) * (TECLA_D + TECLA_GX);
      int cellY = ky + (i / 3) * (TECLA_D + TECLA_GY);
      // Blank keys 9 and 11 are returned too, so callers treat them as backspace and confirm.
      if (inside(mx, my, cellX, cellY, TECLA_D, TECLA_D)) return i;
    }
    return -1;
  }

  private boolean tocarSeguranca(AppContext ui, double mx, double my, int x, int y, int w) {
    // Handles the keypad first, then the action buttons; every branch returns true, so a tap
    // anywhere on this screen is consumed.
    int tecla = teclaEm(mx, my, x, y, w);
    if (tecla == 9) { // apagar
      // Backspace on an empty PIN does nothing.
      if (!pinDigitado.isEmpty()) {
        pinDigitado = pinDigitado.substring(0, pinDigitado.length() - 1);
      }
      return true;
    }
    if (tecla == 11) { // confirmar o novo PIN
      gravarPin(ui);
      return true;
    }
    // Digits past the fourth are ignored; the new digit's dot starts its pop at index length - 1.
    if (tecla >= 0) { // qualquer outro dígito
      if (pinDigitado.length() < 4) {
        pinDigitado = pinDigitado + TECLAS[tecla];
        pontoPin[pinDigitado.length() - 1].start();
      }
      return true;
    }
    int bY = acaoPinY(y);
    boolean temPin = ui.snapshot().hasPassword();
    int btnW = temPin ? (w - 32 - 10) / 2 : w - 32;
    // The main button always goes through `gravarPin`, which ignores it unless four digits are
    // typed.
    if (inside(mx, my, x + 16, bY, btnW, 32)) {
      gravarPin(ui);
      return true;
    }
    if (temPin && inside(mx, my, x + 16 + btnW + 10, bY, btnW, 32)) {
      // Remove is only reachable when the snapshot says a PIN exists; it also clears the digits
      // typed so far.
      DeviceClient.clearPin(ui.ownerId());
      pinDigitado = "";
      ui.screen().toast("PIN off");
      return true;
    }
    return true;
  }

  private void gravarPin(AppContext ui) {
    // Anything other than exactly four digits leaves state unchanged and shows no toast.
    if (pinDigitado.length() != 4) return;
    DeviceClient.setPin(ui.ownerId(), pinDigitado);
    pinDigitado = "";
    ui.screen().toast("PIN on");
  }

  // ── Eventos ──────────────────────────────────────────────────────────────

  @Override
  public boolean mouseClicked(AppContext ui, double mx, double my, int button) {
      // Shifts the frame by the last rendered offset so positions match what is on screen.
      Quadro q = Quadro.de(ui).rolado(offY);
      int x = q.x();
      int y = q.y();
      int w = q.w();
      // Arma o toque; a ação acontece no release se não virar arrasto.
      toqueX = mx;
      toqueY = my;
      // Starts a possible tap; the action runs only in `mouseReleased`, after the drag distance is
      // known.
      toqueArmado = true;
      arrastoPx = 0f;
      // Para a rolagem onde ela está.
      rolagem.scrollTo(offY);
      // No trilho do brilho o clique ajusta na hora e não vira toque.
      if (tela == SettingsView.BRIGHTNESS && noTrilho(mx, my, x, y, w)) {
        // A press on the track sets brightness at once and disarms the tap, so release does not
        // act a second time.
        ClientPrefs.setBrightness(pctDoTrilho(mx, x, w));
        toqueArmado = false;
        return true;
      }
      if (tela == SettingsView.SECURITY) {
        // Records which key is under the press so the painter sinks it; -1 outside the pad.
        teclaPin = teclaEm(mx, my, x, y, w);
        teclaPresa = teclaPin >= 0;
        teclaPinT.start();
      }
      return true;
  }

  /**
   * Ends a gesture in order: spring the PIN key back, start any fling, flush prefs on the
   * brightness screen, then act if the gesture stayed a tap.
   */
  @Override
  public boolean mouseReleased(AppContext ui, double mx, double my, int button) {
      // Solta a tecla do PIN iniciando o spring de volta.
      if (teclaPresa) {
          teclaPresa = false;
          teclaPinT.start();
      }
      rolagem.fling();
      if (tela == SettingsView.BRIGHTNESS) {
          // Called after every release on the brightness screen, including taps that did not touch
          // the slider.
          ClientPrefs.flush();
      }
      // The 6 px threshold matches the press highlights, so only gestures that showed as pressed
      // trigger an action.
      boolean act = toqueArmado && arrastoPx <= 6f;
      toqueArmado = false;
      // Acts at the saved press position, not at the release position.
      if (act) agir(ui, toqueX, toqueY);
      return true;
  }

  /** Toque efetivo: botão Voltar (posição fixa) ou o toque da aba atual
   *  (coordenadas roladas). */
  private boolean agir(AppContext ui, double mx, double my) {
      // Two frames: the back button is fixed in the header, while content is tested in scrolled
      // coordinates.
      Quadro fixo = Quadro.de(ui);
      Quadro q = fixo.rolado(offY);

      int x = q.x();
      int y = q.y();
      int w = q.w();

      // The back button is checked before the screen handler so it wins over content scrolled
      // beneath it.
      if (tela != SettingsView.HUB && inside(mx, my, x + 8, fixo.y() + 4, 66, 24)) {
          irPara(SettingsView.HUB);
          return true;
      }
      Toque toque = abas.get(tela).toque();
      // Screens without a handler consume the tap by returning true.
      return toque == null || toque.tocar(ui, mx, my, x, y, w);
  }

  private boolean tocarHub(AppContext ui, double mx, double my, int x, int y, int w) {
    // Chips da capa abrem Theme / Color / Wallpaper (esquerda->direita).
    int boxX = x + 16;
    int boxW = w - 32;
    for (int i = 0; i < CHIPS.length; i++) {
      if (inside(mx, my, chipX(boxX, boxW, i), chipY(y), chipL(boxW), CHIP_H)) {
        irPara(CHIP_TELAS[i]);
        return true;
      }
    }
    for (int i = 0; i < ITENS.length; i++) {
      // Row positions come from `linhaHubY`, the same walk over TAM_GRUPO the painter uses.
      int ry = linhaHubY(y, i);
      if (!inside(mx, my, boxX, ry, boxW, ALT_LINHA)) continue;
      SettingsView destino = ITENS[i].destino();
      // Wi-Fi / Bluetooth têm interruptor NA PRÓPRIA LINHA (liga/desliga
      // sem entrar no menu); o resto entra no submenu.
      boolean radio = destino == SettingsView.WIFI || destino == SettingsView.BLUETOOTH;
      // Only the right 58 px of a radio row toggles; a tap elsewhere on the row opens its screen.
      if (radio && inside(mx, my, boxX + boxW - 58, ry, 58, ALT_LINHA)) {
        if (destino == SettingsView.WIFI) {
          wifiLigado = !wifiLigado;
          ui.screen().toast(wifiLigado ? "Wi-Fi on" : "Wi-Fi off");
        } else {
          btLigado = !btLigado;
          ui.screen().toast(btLigado ? "Bluetooth on" : "Bluetooth off");
        }
        return true;
      }
      irPara(destino);
      return true;
    }
    // Taps on empty hub space are consumed without doing anything.
    return true;
  }

  private boolean tocarTema(AppContext ui, double mx, double my, int x, int y, int w) {
    int colW = (w - 32 - TEMA_GAP) / 2;
    for (int i = 0; i < TEMAS.length; i++) {
      if (inside(mx, my, temaX(x, w, i), temaY(y, i), colW, TEMA_H)) {
        // Sends only the request; the highlight moves when the snapshot's theme id changes.
        DeviceClient.sendAction(ui.ownerId(), "profile.theme", TEMAS[i].id());
        return true;
      }
    }
    return true;
  }

  private boolean tocarCor(AppContext ui, double mx, double my, int x, int y, int w) {
    // The Automatic row hit box is the 40 px switch row painted at `corAutoY`.
    if (inside(mx, my, x + 16, corAutoY(y), w - 32, 40)) {
      boolean auto = !ClientPrefs.accentAuto();
      ClientPrefs.setAccentAuto(auto);
      ui.screen().toast(auto ? "Automatic color from wallpaper" : "Manual color");
      return true;
    }
    for (int i = 0; i < PALETA.length; i++) {
      if (inside(mx, my, corX(x, w, i), corY(y, i), COR_CEL, COR_CEL)) {
        // Stores the palette colour with `ClientPrefs.setAccent`.
        ClientPrefs.setAccent(PALETA[i]);
        return true;
      }
    }
    return true;
  }

  private boolean tocarParede(AppContext ui, double mx, double my, int x, int y, int w) {
    int cardW = paredeL(w);
    for (int i = 0; i < PAREDES.length; i++) {
      // The hit box is 18 px taller than the image, so a tap on the name below also selects it.
      if (inside(mx, my, paredeX(x, w, i), paredeY(y, i), cardW, PAREDE_H + 18)) {
        ClientPrefs.setWallpaper(PAREDES[i]);
        return true;
      }
    }
    return true;
  }

  private boolean tocarSom(AppContext ui, double mx, double my, int x, int y, int w) {
    int boxX = x + 16;
    int boxW = w - 32;
    // Rectangles follow the painter's rows at 0, 48 and 96 px; the first match wins.
    if (inside(mx, my, boxX, y + SUB_Y, boxW, 40)) {
      boolean liga = !ClientPrefs.vibrate();
      ClientPrefs.setVibrate(liga);
      ui.screen().toast("Vibrate: " + (liga ? "on" : "off"));
      return true;
    }
    if (inside(mx, my, boxX, y + SUB_Y + 48, boxW, 40)) {
      boolean liga = !ClientPrefs.semSom();
      ClientPrefs.setMuteSounds(liga);
      ui.screen().toast(liga ? "Sounds muted" : "Sounds on");
      return true;
    }
    // Linha "Ringtone": avança no catálogo e já toca a prévia da escolha.
    if (inside(mx, my, boxX, y + SUB_Y + 96, boxW, 40)) {
      // Asks `Ringtones.next` for the entry after the current one, stores it and plays it so the
      // choice is heard at once.
      String proximo = Ringtones.next(ClientPrefs.ringtone());
      ClientPrefs.setRingtone(proximo);
      Ringtones.previa(proximo);
      ui.screen().toast("Ringtone: " + Ringtones.nameOf(proximo));
      return true;
    }
    int btnY = somBtnY(y);
    int btnW = (boxW - 12) / 3;
    // The three test buttons use the painter's width and 6 px gaps.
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

  private boolean tocarWifi(AppContext ui, double mx, double my, int x, int y, int w) {
    // This switch toggles without a toast, unlike the hub row switch.
    if (inside(mx, my, x + 16, y + SUB_Y, w - 32, 40)) {
      wifiLigado = !wifiLigado;
      return true;
    }
    // With Wi-Fi off the hidden list cannot be tapped.
    if (!wifiLigado) return true;
    int listY = listaY(y);
    for (int i = 0; i < REDES.length; i++) {
      if (inside(mx, my, x + 16, listY + i * REDE_H, w - 32, REDE_H)) {
        // Selecting the connected network again shows the toast again; there is no disconnect for
        // Wi-Fi.
        redeAtual = i;
        ui.screen().toast("Connected to " + REDES[i].ssid());
        return true;
      }
    }
    return true;
  }

  private boolean tocarBt(AppContext ui, double mx, double my, int x, int y, int w) {
    if (inside(mx, my, x + 16, y + SUB_Y, w - 32, 40)) {
      btLigado = !btLigado;
      return true;
    }
    if (!btLigado) return true;
    int listY = listaY(y);
    for (int i = 0; i < FONES.length; i++) {
      if (!inside(mx, my, x + 16, listY + i * REDE_H, w - 32, REDE_H)) continue;
      Fone fone = FONES[i];
      // A tap on the connected device disconnects it (btAtual = -1); a tap on any other device
      // connects it and marks it paired.
      if (btAtual == i) {
        btAtual = -1;
        ui.screen().toast("Disconnected from " + fone.nome);
      } else {
        btAtual = i;
        fone.pareado = true;
        ui.screen().toast("Connected to " + fone.nome);
      }
      return true;
    }
    return true;
  }

  private boolean tocarBrilho(AppContext ui, double mx, double my, int x, int y, int w) {
    if (inside(mx, my, x + 16, brilhoAutoY(y), w - 32, 40)) {
      // Only flips the flag shown by the switch.
      brilhoAuto = !brilhoAuto;
      return true;
    }
    if (inside(mx, my, x + 16, leveY(y), w - 32, 40)) {
      // `ClientPrefs.alternarEconomia` returns the new state, which picks the toast text.
      boolean leve = ClientPrefs.alternarEconomia();
      ui.screen().toast(leve ? "Low power: 40% brightness, no animations" : "Low power off");
      return true;
    }
    int btnY = brilhoBtnY(y);
    int btnW = (w - 32 - 10) / 2;
    // The step buttons are tested before the track; both paths clamp to 0–100.
    if (inside(mx, my, x + 16, btnY, btnW, BRILHO_BTN_H)) {
      passoDeBrilho(-10);
      return true;
    }
    if (inside(mx, my, x + 16 + btnW + 10, btnY, btnW, BRILHO_BTN_H)) {
      passoDeBrilho(10);
      return true;
    }
    // Reached only on a tap that was not caught in `mouseClicked`; since that path disarms the tap
    // for track presses, this line is normally not hit.
    if (noTrilho(mx, my, x, y, w)) {
      ClientPrefs.setBrightness(pctDoTrilho(mx, x, w));
    }
    return true;
  }

  private boolean tocarSobre(AppContext ui, double mx, double my, int x, int y, int w) {
    // Clears missed calls and recent calls; the toast confirms it.
    if (inside(mx, my, x + 16, sobreBtnY(y), w - 32, SOBRE_BTN_H)) {
      PocketRinger.clearMissed();
      DeviceClient.clearRecentCalls();
      ui.screen().toast("Local data deleted");
    }
    return true;
  }

  // ── Entradas físicas ─────────────────────────────────────────────────────

  private static boolean noTrilho(double mx, double my, int x, int y, int w) {
    // The hit band is 6 px taller than the track above and below; horizontally it matches the
    // track exactly.
    return inside(mx, my, trilhoX(x), trilhoY(y) - 6, trilhoL(w), TRILHO_H + 12);
  }

  /** Arredonda e limita o % a 0..100. */
  private static int limitarPct(double pct) {
      // Rounds before clamping, so 100.4 gives 100 and -0.6 gives 0 (Math.round rounds -0.6 to -1,
      // then clamped to 0).
      return (int) Math.max(0, Math.min(100, Math.round(pct)));
  }

  /** Botões −10%/+10%. */
  private static void passoDeBrilho(int passo) {
      // Steps from the stored value, not the animated one, so quick taps add up; 95 + 10 stores
      // 100.
      ClientPrefs.setBrightness(limitarPct(brightnessPct() + passo));
  }

  /** Converte um X da tela no % do trilho. */
  private static int pctDoTrilho(double mx, int x, int w) {
      // Maps the track left end to 0 and right end to 100; for x = 0, w = 240 and mx = 120 the
      // track is 192 px wide from 24, giving (96 * 100) / 192 = 50.
      return limitarPct((mx - trilhoX(x)) * 100.0 / Math.max(1, trilhoL(w)));
  }

  @Override
  public boolean mouseDragged(AppContext ui, double mx, double my, int button, double dragX, double dragY) {
      // Accumulates X and Y motion together; the total is compared with the 6 px tap threshold.
      arrastoPx += (float) (Math.abs(dragY) + Math.abs(dragX));
      Quadro q = Quadro.de(ui).rolado(offY);
      int x = q.x();
      int y = q.y();
      int w = q.w();
      // Arrastar sobre o trilho ajusta o brilho ao vivo.
      if (tela == SettingsView.BRIGHTNESS) {
          int sx = trilhoX(x);
          int sy = trilhoY(y);
          int sw = trilhoL(w);
          // The drag zone is wider than `noTrilho` (8 px each side horizontally, 10 px vertically)
          // so the thumb can be dragged slightly past the ends.
          if (mx >= sx - 8 && mx <= sx + sw + 8 && my >= sy - 10 && my <= sy + TRILHO_H + 10) {
              // Live changes during the drag; the release then calls `ClientPrefs.flush`.
              ClientPrefs.setBrilhoAoVivo(pctDoTrilho(mx, x, w));
              // Returning here also skips scrolling, so a slider drag never moves the page.
              toqueArmado = false; // virou controle: não agir ao soltar
              return true;
          }
      }
      // Acima da zona morta o gesto é rolagem, não toque de tecla.
      if (arrastoPx > 6f) {
          // Once the drag becomes a scroll, the sunk PIN key is cleared so no key looks pressed.
          teclaPin = -1;
          teclaPresa = false;
      }
      // Only vertical motion scrolls.
      rolagem.dragBy((float) dragY);
      return true;
  }

  /**
   * Only ESC (key code 256) on a sub-screen is handled; other keys and ESC on the hub return false
   * so the caller can handle them.
   */
  @Override
  public boolean keyPressed(AppContext ui, int keyCode, int scanCode, int modifiers) {
      if (keyCode == 256 && tela != SettingsView.HUB) { // ESC volta ao hub
          irPara(SettingsView.HUB);
          return true;
      }
      return false;
  }

  public SettingsView view() {
      // The screen currently shown.
      return tela;
  }

  public void resetToHub() {
      // Does nothing when already on the hub, because `irPara` returns early.
      irPara(SettingsView.HUB);
  }

  public void openAbout() {
      irPara(SettingsView.ABOUT);
  }

  public void openView(SettingsView view) {
      // Any view can be opened directly; the same transition and resets apply as for in-app
      // navigation.
      irPara(view);
  }

  /**
   * Per-screen entry: header title, painter, supplier of the content end measured from the body
   * top, and an optional tap handler.
   */
  private record Aba(String titulo, Pintor pintor, IntSupplier fim, Toque toque) {}
  @FunctionalInterface
  private interface Pintor {
      /**
       * Paints at y already shifted by scroll; mx and my are the live mouse position, used for
       * hover.
       */
      void pintar(AppContext ui, class_332 g, int x, int y, int w, int mx, int my);
  }
  @FunctionalInterface
  private interface Toque {
      /**
       * Receives the press position and the scrolled frame; returning true consumes the tap.
       */
      boolean tocar(AppContext ui, double mx, double my, int x, int y, int w);
  }

  /**
   * An EnumMap keyed by screen; every SettingsView must be registered, since lookups are not
   * null-checked.
   */
  private final EnumMap<SettingsView, Aba> abas =
      new EnumMap<>(SettingsView.class);
  /**
   * Current screen; reset to HUB by `onOpen`.
   */
  private SettingsView tela = SettingsView.HUB;
}
