package com.lanvotro.gui.apps;

import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.AgendaRegras;
import com.lanvotro.data.ContactView;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.SearchResult;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.Avatars;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.DeviceTheme;
import com.lanvotro.gui.Dialer;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;
import com.lanvotro.gui.widgets.TextField;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Agenda do Celular &mdash; lista alfabetica agrupada por inicial, card do
 * dono, faixa de favoritos (ou online agora), ficha da pessoa com acoes
 * rapidas e historico de chamadas, aba de chamadas recentes e editor de
 * contato em sheet. Tudo e desenhado no canvas; os toques caem em zonas
 * registradas durante o desenho, varridas de tras pra frente.
 */
public final class ContactsApp extends AppScreen {

    // ══════════════════════════════════════════════════════════════════════
    // design tokens
    // ══════════════════════════════════════════════════════════════════════

    private static final int PAD = 12;
    /**
     * LIST_TOP = 44 + 38 = 82: the scrollable list starts right under the tab pill. The taps above
     * this line are handled by geometry, not by zones.
     */
    private static final int HEADER_H = 44;
    private static final int SEG_Y = 46, SEG_H = 28;
    private static final int LIST_TOP = HEADER_H + 38;

    /**
     * The owner card height plus its gap must match headBlockH and groupTops, so the initials rail
     * jumps to the right place.
     */
    private static final int HERO_H = 96, HERO_GAP = 10;
    private static final int RAIL_H = 74, RAIL_SLOT = 60, RAIL_AV = 44;
    /**
     * LETTER_H, ROW_H and GROUP_GAP are also summed in groupTops; changing them here changes both
     * the draw and the rail jump.
     */
    private static final int AZ_W = 12, LETTER_H = 22, ROW_H = 52, GROUP_GAP = 10;

    private static final int FAB_W = 132, FAB_H = 40;
    private static final int BACK_W = 58;

    private static final int COVER_H = 92;
    /**
     * The verbs row starts 10px above the bottom of the avatar that sticks out of the cover: 92 +
     * 72 - 10 = 154.
     */
    private static final int D_AV = 72, D_ACTIONS = COVER_H + D_AV - 10;
    private static final int ACTION_H = 44;
    /**
     * The info block sits under the verbs: 154 + 44 + 14 = 212.
     */
    private static final int D_INFO = D_ACTIONS + ACTION_H + 14;
    private static final int INFO_ROW_H = 38;
    /**
     * Four info rows plus padding: 38 * 4 + 14 = 166.
     */
    private static final int D_INFO_H = INFO_ROW_H * 4 + 14;
    /**
     * The calls history starts at 212 + 166 + 18 = 396 from the top of the card.
     */
    private static final int D_CALLS = D_INFO + D_INFO_H + 18;
    private static final int CALL_ROW_H = 40;
    private static final int BTN_H = 38;

    private static final int SHEET_ROW_H = 44, SHEET_ACTIONS = 4;
    /**
     * The menu sheet height is 14 + 16 + 4 * 44 + 4 = 210. tapCard uses it for the sheet's resting
     * top, so it must match drawMenu.
     */
    private static final int SHEET_H = 14 + 16 + SHEET_ACTIONS * SHEET_ROW_H + 4;
    private static final int FORM_H = 270, FIELD_H = 34;

    // offsets verticais do editor, a partir do topo do sheet.
    private static final int F_TITLE = 18, F_PREVIEW = 48, F_CELLS = 74;
    /**
     * F_SAVE is shared by drawEditor and tapEditor; the button and its hit area move together only
     * through these constants.
     */
    private static final int F_NUM = 96, F_STATUS = 138, F_NAME = 156, F_SAVE = 212;

    private static final int ONLINE = 0xFF34D399, DANGER = 0xFFFF5A5F, GOLD = 0xFFFFC93C;
    private static final int ON_ACCENT = 0xFFFFFFFF;

    private static int bgOf(DeviceTheme t) {
        return t.dark ? 0xFF0F1218 : 0xFFF5F7FA;
    }

    private static int surfOf(DeviceTheme t) {
        return t.dark ? 0xFF1A1F2A : 0xFFFFFFFF;
    }

    private static int highOf(DeviceTheme t) {
        return t.dark ? 0xFF242A38 : 0xFFEDF0F5;
    }

    private static int mutedOf(DeviceTheme t) {
        return t.dark ? 0xFFA3ACBC : 0xFF5B6472;
    }

    // ══════════════════════════════════════════════════════════════════════
    // estado
    // ══════════════════════════════════════════════════════════════════════

    private enum Pane {
        /** Lista principal. */
        ROSTER,
        /** Ficha da pessoa aberta. */
        CARD,
        /** Sheet de criar/editar, desenhado por cima da lista. */
        EDITOR
    }

    /**
     * Kinds of tap zone. Each kind is handled by a branch in tapRoster's switch.
     */
    private enum ZoneKind {
        GO_CARD, DIAL, STARRED, OWNER_COPY, OWNER_EDIT, OWNER, BLANK_CTA, SAVE_NUMBER
    }

    /** Zona clicavel &mdash; {@code key} e o numero (se houver). */
    private record Zone(ZoneKind kind, int x, int y, int w, int h, String key) {
    }

    /**
     * Rebuilt on every roster draw. tapRoster scans it from the end, so a zone registered later
     * (drawn on top) wins over an earlier one at the same spot.
     */
    private final List<Zone> zones = new ArrayList<>();

    private Pane pane = Pane.ROSTER;
    /**
     * The card pane looks its person up by this number each frame. If the number leaves the
     * snapshot, the pane falls back to the roster.
     */
    private String openedNumber = null;
    /** Edicao de contato salvo; o numero alvo e null no fluxo de criar. */
    private boolean editingExisting = false;
    private String editTargetNumber = null;
    /** Menu (Salvar/Fixar/Copiar/Excluir) da ficha aberta. */
    private boolean menuUp = false;
    /** Busca aberta na barra da aba Contatos. */
    private boolean findOpen = false;
    private String findText = "";

    // scrolls por painel.
    private final Motion.Scroll rosterScroll = new Motion.Scroll();
    private final Motion.Scroll cardScroll = new Motion.Scroll();
    /**
     * Scroll offset read once per frame. Hover tests add it to the cursor because the content is
     * translated up by it.
     */
    private int rosterPx = 0;
    private int cardPx = 0;

    // ── motion
    private final Motion.Timer paneIn = new Motion.Timer();
    /**
     * Direction of the entry slide: 1 comes from the right, -1 from the left.
     */
    private int paneDir = 1;
    private final Motion.Timer editorIn = new Motion.Timer();
    private final Motion.Timer menuIn = new Motion.Timer();
    private final Motion.Timer avatarPop = new Motion.Timer();
    /** Contadores do card do dono subindo de zero ate o total. */
    private final Motion.Timer tallyIn = new Motion.Timer();
    /** Pilula deslizante da aba ativa e afundamento dos botoes de acao. */
    private final Motion.Value tabSlide = new Motion.Value(0f, 220, Motion.OUT_CUBIC);
    private final Motion.Value fabSquish = new Motion.Value(0f, 110, Motion.OUT_CUBIC);
    private final Motion.Value verbSquish = new Motion.Value(0f, 110, Motion.OUT_CUBIC);
    /** Abertura do campo de busca na barra. */
    private final Motion.Value findGrow = new Motion.Value(0f, 220, Motion.OUT_CUBIC);
    /**
     * Index in VERB_ORDER of the verb held down, or -1. Only that button shrinks.
     */
    private int heldVerb = -1;
    /** Realce da linha sob o cursor, que acende suavemente. */
    private final Motion.Value glowFade = new Motion.Value(0f, 100, Motion.OUT_CUBIC);
    /**
     * Key of the row whose glow is running; entering another row restarts the fade.
     */
    private String glowKey = null;
    /** Fisica do arrasto (tap x press-e-arrasta da mesma lista). */
    private double downX, downY, travel;
    /**
     * True between press and release; a drag only counts while armed.
     */
    private boolean armed;
    /**
     * The scroll the current drag moves, or null when the press landed on a button or outside the
     * list.
     */
    private Motion.Scroll liveScroll;

    // widgets montados atualmente.
    private TextField nameField = null, numberField = null, findField = null;

    // ══════════════════════════════════════════════════════════════════════
    // ciclo de vida
    // ══════════════════════════════════════════════════════════════════════

    public ContactsApp() {
        // Title and index are passed to AppScreen; this app is then opened by index elsewhere, as
        // openApp(1) is for Messages.
        super("Contacts", 0);
    }

    /**
     * The app area is {x, y, w, h}: 22px below the top of the screen, down to the nav bar, and
     * never shorter than 40px.
     */
    private static int[] frame(AppContext env) {
        DeviceLayout lay = env.layout();
        int top = lay.screenY + 22;
        // The height floor of 40 keeps the layout from going negative on very short layouts.
        return new int[] { lay.screenX, top, lay.screenW, Math.max(40, lay.navBarY - top) };
    }

    /** A tela do celular aberta agora, ou null. */
    private static CelularScreen shell() {
        // Returns null when the open screen is not the phone, so callers must check before using
        // the host.
        return Minecraft.getInstance().screen instanceof CelularScreen s ? s : null;
    }

    /** Favoritos guardados por dono do aparelho. */
    private static final Map<java.util.UUID, Set<String>> PINNED = new HashMap<>();

    private static Set<String> pins(AppContext env) {
        // Each device owner gets their own favorites set, created on first use. The map is static,
        // so it outlives a single app instance but lives only in memory.
        return PINNED.computeIfAbsent(env.ownerId(), dono -> new HashSet<>());
    }

    /** Esquece os favoritos de todos os donos. */
    public static void esquecerFavoritos() {
        // Clears the favorites of every owner at once, not just the current one.
        PINNED.clear();
    }

    private boolean historyTab = false; // false = Contatos, true = Chamadas recentes

    /**
     * Opening always slides in from the right and restarts the owner-card counters from zero.
     */
    @Override
    public void onOpen(AppContext env) {
        beginPane(1);
        tallyIn.start();
    }

    /**
     * Resets to a fresh roster, so the next open never resumes a card, editor, search or drag.
     */
    @Override
    public void onClose() {
        pane = Pane.ROSTER;
        openedNumber = null;
        editTargetNumber = null;
        editingExisting = false;
        menuUp = false;
        findOpen = false;
        findText = "";
        armed = false;
        liveScroll = null;
        heldVerb = -1;
        glowKey = null;
        zones.clear();
        // Scrolls and springs are snapped rather than animated, so nothing moves on the next open.
        for (Motion.Scroll s : new Motion.Scroll[] { rosterScroll, cardScroll })
            s.snap(0);
        for (Motion.Value v : new Motion.Value[] { glowFade, fabSquish, verbSquish, findGrow })
            v.snap(0);
        rosterPx = 0;
        cardPx = 0;

        // Nenhum campo de busca/edicao sobrevive ao fechamento.
        try {
            // The widgets belong to the phone screen, so they are removed through it. Without a
            // live phone screen there is nothing to remove.
            CelularScreen host = shell();
            if (host != null) {
                for (TextField f : new TextField[] { nameField, numberField, findField }) {
                    if (f != null)
                        host.removeAppWidget(f);
                }
                host.setFocusedWidget(null);
            }
        } catch (Throwable ignored) {
            // sem tela viva nao ha widget a remover.
        }
        // The references are cleared even if removal failed, so the next mount builds new fields.
        nameField = null;
        numberField = null;
        findField = null;
    }

    // ══════════════════════════════════════════════════════════════════════
    // render
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public void render(AppContext env, int px, int py, float partialTick) {
        // This frame is recomputed every render, the same way the tap handlers compute it, so draw
        // and hit tests agree.
        int[] fr = frame(env);
        int x = fr[0], y = fr[1], w = fr[2], h = fr[3];
        GuiGraphics g = env.graphics();
        g.fill(x, y, x + w, y + h, bgOf(env.theme()));

        // Os campos do editor so existem com o sheet aberto, e o da busca so
        // com a busca aberta na lista.
        if (pane != Pane.EDITOR && (nameField != null || numberField != null))
            dropEditorFields(env);
        // The search field lives only on the roster with search open; switching to the card or
        // editor unmounts it.
        boolean findAlive = pane == Pane.ROSTER && findOpen;
        if (!findAlive && findField != null) {
            dropField(env, findField);
            findField = null;
        }

        // deslize lateral de entrada em cada troca de painel.
        float t = paneIn.t(200, Motion.OUT_CUBIC);
        // The slide starts 20px to the side and settles at 0 as the timer eases to 1.
        int dx = Math.round((1f - t) * 20f * paneDir);
        boolean modal = pane == Pane.EDITOR;
        // The whole pane fades in with the same timer that drives the slide.
        Motion.withAlpha(g, t, () -> {
            g.pose().pushPose();
            g.pose().translate(dx, 0, 0);
            if (pane == Pane.CARD)
                drawCard(env, x, y, w, h, px, py);
            else {
                // Atras do sheet a lista recebe hover -1: nada acende por baixo do editor.
                drawRoster(env, x, y, w, h, modal ? -1 : px, modal ? -1 : py);
                // The editor is a sheet over the roster: the roster is still drawn underneath,
                // then the scrim and the sheet on top.
                if (modal)
                    drawEditor(env, x, y, w, h, px, py);
            }
            g.pose().popPose();
        });
    }

    /** Troca de painel guarda o lado do deslize de entrada (1 = direita, -1 = esquerda). */
    private void beginPane(int dir) {
        paneDir = dir;
        paneIn.start();
    }

    /**
     * Zone coordinates are in content space, meaning before the scroll translation. Taps add the
     * scroll target before testing them.
     */
    private void zone(ZoneKind kind, int x, int y, int w, int h, String key) {
        zones.add(new Zone(kind, x, y, w, h, key));
    }

    // ══════════════════════════════════════════════════════════════════════
    // RAIZ
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Realce da linha sob o cursor: ao entrar numa linha nova o realce
     * recomeca do zero e acende ate a cor de destaque.
     */
    private int rowGlow(DeviceTheme t, boolean hovered, String key, int base) {
        // A row that is hovered but is not the current glow key takes over the glow. The fade is
        // snapped to 0 and then aimed at 1, so the new row always fades in from nothing.
        boolean mine = key.equals(glowKey);
        if (hovered && !mine) {
            glowKey = key;
            glowFade.snap(0);
            glowFade.set(1);
            mine = true;
        }
        // A row that is not hovered returns its base color unchanged, so callers can compare with
        // the base to skip drawing the highlight.
        return hovered && mine ? mix(base, highOf(t), Motion.clamp(glowFade.get())) : base;
    }

    /** Fixa o limite do scroll; lista que cabe na janela fica parada. */
    private static void fitScroll(Motion.Scroll scroll, int contentH, int windowH) {
        // Example: with 600px of content in a 400px window, max is 200. Content shorter than the
        // window gives 0, so it cannot scroll.
        scroll.setMax(Math.max(0, contentH - windowH));
    }

    private void drawRoster(AppContext env, int x, int y, int w, int h, int tx, int ty) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        int accent = corDeDestaque(t), muted = mutedOf(t);
        // Zones are cleared at the start of the roster draw. Everything registered below belongs
        // to this frame only.
        zones.clear();

        // barra da aba: titulo+contagem OU campo de busca.
        drawTopBar(env, x, y, w, tx, ty);
        drawTabs(env, x, y, w, muted, accent);

        // area rolavel: recorta abaixo das abas.
        int top = y + LIST_TOP;
        int floorY = y + h;
        // The scroll is read once here; every hover test in this draw adds the same rosterPx.
        rosterPx = rosterScroll.getInt();
        // Clip to the list area so rows scrolled upward never paint over the tabs.
        scissorLogical(env, x, top, x + w, floorY);
        g.pose().pushPose();
        g.pose().translate(0, -rosterPx, 0);

        int cursor = top;
        // Aba Chamadas recentes ignora a lista.
        List<ContactView> people = historyTab ? List.of() : visibleRoster(env);
        Map<Character, List<ContactView>> buckets = bucketByLetter(people);

        if (historyTab) {
            cursor = drawHistory(env, x, cursor, w, h, tx, ty);
        } else {
            // The owner card and the strip are hidden while a search is typed, so the results
            // start at the top of the list.
            if (findText.isEmpty()) {
                cursor = drawOwnerCard(env, x, cursor, w, tx, ty);
                cursor = drawPinnedStrip(env, x, cursor, w, tx, ty);
            }
            if (people.isEmpty()) {
                cursor = drawBlankRoster(env, x, cursor, w, h);
            } else {
                cursor = drawLetterCards(env, x, cursor, w, buckets, tx, ty);
            }
        }
        g.pose().popPose();
        semRecorte(env);
        // Content height is where the cursor stopped minus the list top; this sets how far the
        // roster can scroll.
        fitScroll(rosterScroll, cursor - top, floorY - top);

        // trilho das iniciais so aparece quando ha algo pra pular.
        if (azStripVisible(buckets))
            drawAzStrip(env, x, y, w, h, buckets);
        drawFab(env, x, y, w, h, tx, ty, accent);
    }

    private boolean azStripVisible(Map<Character, List<ContactView>> buckets) {
        // The rail needs more than two groups, and is off on the Calls tab and while searching.
        return !historyTab && findText.isEmpty() && buckets.size() > 2;
    }

    /** Barra da aba: titulo+subtitulo ocioso, campo de busca aberto. */
    private void drawTopBar(AppContext env, int x, int y, int w, int tx, int ty) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        int accent = corDeDestaque(t), ink = t.onSurface, muted = mutedOf(t);

        // o campo de busca cresce a partir da lupa e o titulo esmaece.
        findGrow.set(findOpen ? 1f : 0f);
        // s runs from 0 (only the title shows) to 1 (the search field is fully open).
        float s = Motion.clamp(findGrow.get());

        // The title is skipped entirely once the field is nearly open, instead of being drawn
        // fully transparent.
        if (s < 0.999f) {
            Motion.withAlpha(g, 1f - s, () -> {
                drawScaled(g, Fonts.bold(), "Contacts", x + PAD - Math.round(s * PAD), y + 9, 1.6f, ink);
                int total = peopleCount(env);
                int on = onlineCount(env);
                String sub = total == 0 ? "Your contacts start here"
                        : total + (total == 1 ? " person" : " people") + (on > 0 ? " · " + on + " online" : "");
                drawScaled(g, env.font(), sub, x + PAD, y + 27, 0.85f, muted);
            });
        }
        // Cresce de onde a lupa mora (x+w-PAD-32) para a esquerda.
        int fieldW = Math.round((w - PAD * 2 - 36) * s);
        int fieldX = x + w - PAD - 32 - fieldW;
        // Below 8px wide the capsule is not worth drawing.
        if (fieldW > 8) {
            softCapsule(g, fieldX, y + 8, fieldW + 32, 30, withAlpha(highOf(t), 255));
            sprite(g, SocialIcons.Contatos.SEARCH, fieldX + 16, y + 23, 12, s > 0.6f ? accent : muted);
            // The text field is mounted only once search is actually open, not during the closing
            // animation.
            if (findOpen && pane == Pane.ROSTER) {
                mountFindField(env, fieldX + 30, y + 19, fieldW - 4, 12);
                sprite(g, SocialIcons.Contatos.CLOSE, x + w - PAD - 14, y + 23, 11, muted);
            }
        }
        // The magnifier button shows only while the field is less than half open. tapRoster uses
        // the same 36px box.
        if (s < 0.5f) {
            boolean hov = inside(tx, ty, x + w - PAD - 33, y + 5, 36, 36);
            disc(g, x + w - PAD - 15, y + 23, 15, hov ? highOf(t) : withAlpha(highOf(t), 190));
            sprite(g, SocialIcons.Contatos.SEARCH, x + w - PAD - 15, y + 23, 13, t.onSurface);
        }
    }

    private static final String[] TAB_TEXT = { "People", "Calls" };

    /** Troca de aba: a pastilha desliza, os icones ganham peso quando acendem. */
    private void drawTabs(AppContext env, int x, int y, int w, int muted, int accent) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        int segX = x + PAD, segY = y + SEG_Y, segW = w - PAD * 2;
        roundedPanel(g, segX, segY, segW, SEG_H, SEG_H / 2, surfOf(t), 0);
        // Two equal halves. tapRoster splits taps at w/2, which matches this within rounding.
        int cellW = segW / TAB_TEXT.length;
        int active = historyTab ? 1 : 0;
        tabSlide.set(active);
        // The pill starts 3px in and slides by cellW - 3, so at rest it sits inside the track on
        // either side.
        int pillX = segX + 3 + Math.round(tabSlide.get() * (cellW - 3));
        roundedPanel(g, pillX, segY + 3, cellW, SEG_H - 6, (SEG_H - 6) / 2, accent, 0);
        ResourceLocation[] ico = { SocialIcons.Contatos.ID_CARD, SocialIcons.Contatos.CLOCK };
        for (int i = 0; i < TAB_TEXT.length; i++) {
            boolean on = i == active;
            int fg = on ? ON_ACCENT : muted;
            // The icon and label are centred as one unit: label width plus 16px for the icon.
            int startX = segX + i * cellW + (cellW - env.font().width(TAB_TEXT[i]) - 16) / 2;
            sprite(g, ico[i], startX + 6, segY + 14, 12, fg);
            draw(g, on ? Fonts.bold() : env.font(), TAB_TEXT[i], startX + 16, segY + 10, fg);
        }
    }

    /** Card colorido do dono com avatar, nome e numero. */
    private int drawOwnerCard(AppContext env, int x, int cursor, int w, int tx, int ty) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        int accent = corDeDestaque(t);
        int cardW = w - PAD * 2, hx = x + PAD, hy = cursor;
        // The gradient is drawn row by row with the corners masked in the page background. The
        // card must sit on bgOf for the corners to blend.
        ownerGradient(g, hx, cursor, cardW, HERO_H, 20, hy, accent, bgOf(t));
        int av = 44;
        String ownerName = env.snapshot().ownerName();
        Avatars.draw(env, env.ownerId(), ownerName, env.snapshot().profilePhoto(), hx + 14, cursor + 14, av, 0);
        // The avatar mask samples the same gradient per row, so the cut corners match the card
        // behind.
        roundAvatarOnOwner(g, hx + 14, cursor + 14, av, hy, accent);
        // anel branco fino separando o avatar do gradiente.
        ring(g, hx + 14 + av / 2, cursor + 14 + av / 2, av / 2 + 1, 2, withAlpha(0xFFFFFFFF, 70));
        int col = hx + 14 + av + 10;
        drawScaled(g, Fonts.bold(), "MY NUMBER", col, cursor + 16, 0.85f, withAlpha(ON_ACCENT, 200));
        drawScaled(g, Fonts.bold(), Numbers.formatar(env.snapshot().phoneNumber()), col, cursor + 26, 1.6f, ON_ACCENT);
        // The name width is scaled by 1/0.85 because the text is drawn at 0.85 scale.
        drawScaled(g, env.font(), fit(env.font(), ownerName, (int) (cardW - 88 / 0.85f)), col, cursor + 46,
                0.85f, withAlpha(ON_ACCENT, 210));
        // The whole card copies the number. The chip zones below are registered later, so they win
        // over it.
        zone(ZoneKind.OWNER, hx, cursor, cardW, HERO_H, "");

        // acoes pequenas no canto: copiar e lapis.
        int by = cursor + 12;
        int[] chipX = { hx + cardW - 68, hx + cardW - 34 };
        ResourceLocation[] chipIco = { SocialIcons.Contatos.COPY, SocialIcons.Contatos.PENCIL };
        ZoneKind[] chipDoes = { ZoneKind.OWNER_COPY, ZoneKind.OWNER_EDIT };
        for (int i = 0; i < chipX.length; i++) {
            // The card scrolls with the list, so the cursor is moved into content space by adding
            // rosterPx.
            boolean hov = inside(tx, ty + rosterPx, chipX[i] - 13, by, 26, 26);
            softBox(g, chipX[i] - 13, by, 26, 26, 13, withAlpha(ON_ACCENT, hov ? 105 : 60));
            sprite(g, chipIco[i], chipX[i], by + 13, 13, ON_ACCENT);
            // The hit zone is 2px larger on each side than the drawn 26px chip.
            zone(chipDoes[i], chipX[i] - 15, by - 2, 30, 30, "");
        }

        // tres dados, um por celula, contando de zero ate o total.
        float k = tallyIn.t(600, Motion.OUT_CUBIC);
        int[] values = { peopleCount(env), pinnedCount(env), onlineCount(env) };
        String[] labels = {
                values[0] == 1 ? "CONTACT" : "CONTACTS",
                values[1] == 1 ? "FAVORITE" : "FAVORITES",
                "ONLINE" };
        int cellW = (cardW - 28) / values.length;
        for (int i = 0; i < values.length; i++) {
            int cxCell = hx + 14 + i * cellW;
            if (i > 0)
                g.fill(cxCell - 6, cursor + 66, cxCell - 5, cursor + 86, withAlpha(ON_ACCENT, 60));
            String v = String.valueOf(Math.round(values[i] * k));
            drawScaled(g, Fonts.bold(), v, cxCell, cursor + 62, 1.2f, ON_ACCENT);
            drawScaled(g, env.font(), labels[i], cxCell, cursor + 78, 0.85f, withAlpha(ON_ACCENT, 190));
        }
        return cursor + HERO_H + HERO_GAP;
    }

    /** Faixa de fixados (ou online agora) no topo da agenda. */
    private int drawPinnedStrip(AppContext env, int x, int cursor, int w, int tx, int ty) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        // Favorites come first: every contact whose number is pinned, in snapshot order.
        List<ContactView> strip = env.snapshot().contacts().stream()
                .filter(c -> pins(env).contains(c.number()))
                .collect(Collectors.toCollection(ArrayList::new));
        boolean isFav = !strip.isEmpty();
        // With no favorites, up to five online contacts fill the strip instead.
        if (!isFav)
            for (ContactView c : env.snapshot().contacts()) {
                if (c.online())
                    strip.add(c);
                if (strip.size() >= 5)
                    break;
            }
        // Nothing to show: the strip takes no space. headBlockH relies on this to compute group
        // tops.
        if (strip.isEmpty())
            return cursor;
        String label = isFav ? "FAVORITES" : "ONLINE NOW";
        drawScaled(g, Fonts.bold(), label, x + PAD + 2, cursor, 0.85f, mutedOf(t));
        int rowY = cursor + 12;
        // At most five slots are drawn even if more favorites exist.
        for (int i = 0; i < Math.min(strip.size(), 5); i++) {
            ContactView c = strip.get(i);
            // Slot centres are 60px apart, nudged 6px left.
            int slotMid = x + PAD + i * RAIL_SLOT + RAIL_SLOT / 2 - 6;
            int avX = slotMid - RAIL_AV / 2;
            String who = titleOf(c);
            // o slot inteiro responde ao cursor.
            boolean hov = inside(tx, ty + rosterPx, avX - 4, rowY - 2, RAIL_AV + 8, RAIL_AV + 18);
            if (hov)
                softBox(g, avX - 6, rowY - 4, RAIL_AV + 12, RAIL_AV + 24, 14, withAlpha(highOf(t), 200));
            int behind = hov ? highOf(t) : bgOf(t);
            Avatars.draw(env, c.contactId(), who, c.photo(), avX, rowY, RAIL_AV, 0);
            roundAvatar(g, avX, rowY, RAIL_AV, behind);
            ring(g, slotMid, rowY + RAIL_AV / 2, RAIL_AV / 2 + 2, 2,
                    isFav ? withAlpha(GOLD, 210) : withAlpha(ONLINE, 210));
            // bolinha de online.
            if (c.online()) {
                disc(g, avX + RAIL_AV - 7, rowY + RAIL_AV - 7, 6, bgOf(t));
                disc(g, avX + RAIL_AV - 7, rowY + RAIL_AV - 7, 4, ONLINE);
            }
            textoEscaladoNoCentro(g, env.font(), fit(env.font(), shortName(who), RAIL_SLOT + 10), slotMid,
                    rowY + RAIL_AV + 4, 0.85f, mutedOf(t));
            // The zone covers the whole slot, including the name under the avatar.
            zone(ZoneKind.GO_CARD, avX - 6, rowY - 4, RAIL_AV + 12, RAIL_AV + 24, c.number());
        }
        return cursor + RAIL_H;
    }

    /**
     * Contatos alfabeticos agrupados: selo da inicial e um card por grupo,
     * uma linha por pessoa.
     */
    private int drawLetterCards(AppContext env, int x, int cursor, int w,
            Map<Character, List<ContactView>> buckets, int tx, int ty) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        int accent = corDeDestaque(t);
        // The cards narrow when the rail is visible so rows do not run under it.
        int cardX = x + PAD, cardW = w - PAD * 2 - (azStripVisible(buckets) ? AZ_W + 2 : 0);
        int headcount = 0;
        for (var bucket : buckets.entrySet()) {
            String letra = String.valueOf(bucket.getKey());
            // The letter badge is the glyph width plus 16px of padding.
            int cw = env.font().width(letra) + 16;
            softCapsule(g, cardX, cursor, cw, 16, withAlpha(accent, 46));
            textoEscaladoNoCentro(g, Fonts.bold(), letra, cardX + cw / 2, cursor + 4, 0.85f, accent);
            cursor += LETTER_H;
            List<ContactView> rows = bucket.getValue();
            headcount += rows.size();
            int cardH = rows.size() * ROW_H;
            cardShadow(g, t, cardX, cursor, cardW, cardH, 16);
            roundedPanel(g, cardX, cursor, cardW, cardH, 16, surfOf(t), 0);
            int ry = cursor;
            for (int i = 0; i < rows.size(); i++) {
                // Every row except the first in a group draws a divider above itself.
                drawPersonRow(env, cardX, ry, cardW, rows.get(i), tx, ty, i > 0);
                ry += ROW_H;
            }
            cursor += cardH + GROUP_GAP;
        }
        // With fewer than four contacts shown and no search, an extra prompt card is added. Its
        // height is not counted in groupTops, but it comes after every group.
        if (headcount < 4 && findText.isEmpty()) {
            int cardH = 56;
            softBox(g, cardX, cursor, cardW, cardH, 16, withAlpha(surfOf(t), 170));
            softBox(g, cardX + 12, cursor + 14, 28, 28, 10, withAlpha(accent, 42));
            sprite(g, SocialIcons.Contatos.PERSON_ADD, cardX + 26, cursor + 28, 15, accent);
            draw(g, Fonts.bold(), "Just getting started", cardX + 50, cursor + 16, t.onSurface);
            drawScaled(g, env.font(), fit(env.font(), "Tap New contact to save more people.",
                    (int) ((cardW - 62) / 0.85f)), cardX + 50, cursor + 30, 0.85f, mutedOf(t));
            zone(ZoneKind.BLANK_CTA, cardX, cursor, cardW, cardH, "");
            cursor += cardH + GROUP_GAP;
        }
        return cursor + PAD;
    }

    /** Linha: avatar + nome + online/numero + botao de ligar no canto. */
    private void drawPersonRow(AppContext env, int rowX, int y, int rowW, ContactView c,
            int tx, int ty, boolean divider) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        int accent = corDeDestaque(t), muted = mutedOf(t);
        // A contact without a number still needs a key for the glow and the zones; "?" stands in.
        String key = c.number() == null ? "?" : c.number();
        // The hover area stops 44px short of the right edge, so hovering the call button does not
        // light the row.
        boolean hovered = inside(tx, ty + rosterPx, rowX, y, rowW - 44, ROW_H);
        int rowColor = surfOf(t);
        int bg = rowGlow(t, hovered, key, rowColor);
        // bg differs from the surface only while the glow is active.
        if (bg != rowColor)
            softBox(g, rowX + 2, y + 2, rowW - 4, ROW_H - 4, 12, bg);
        if (divider)
            g.fill(rowX + 44 + 14, y, rowX + rowW - PAD, y + 1, withAlpha(muted, 40));
        int av = 36;
        String who = titleOf(c);
        Avatars.draw(env, c.contactId(), who, c.photo(), rowX + PAD, y + 8, av, bg);
        // favorito ganha uma estrela dourada no canto do avatar.
        if (pins(env).contains(c.number())) {
            disc(g, rowX + PAD + av - 4, y + 14, 7, bg);
            sprite(g, SocialIcons.Contatos.STAR_FILLED, rowX + PAD + av - 4, y + 14, 10, GOLD);
        }
        draw(g, Fonts.bold(), fit(env.font(), who, rowW - 22 - av - 44), rowX + 22 + av, y + 13, t.onSurface);
        if (c.online()) {
            disc(g, rowX + 22 + av + 3, y + 30, 3, ONLINE);
            drawScaled(g, env.font(), "Online now", rowX + 22 + av + 10, y + 26, 0.85f, ONLINE);
        } else {
            drawScaled(g, env.font(), Numbers.formatar(c.number()), rowX + 22 + av, y + 26, 0.85f, muted);
        }
        // botao de ligar no canto.
        int callBtn = rowX + rowW - 30;
        boolean callHover = inside(tx, ty + rosterPx, callBtn - 14, y + 12, 28, 28);
        disc(g, callBtn, y + 26, 14, callHover ? accent : withAlpha(accent, 42));
        sprite(g, SocialIcons.Contatos.PHONE_FILLED, callBtn, y + 26, 13,
                callHover ? v2OnAccent(accent) : accent);
        // The dial zone is registered before the row zone. The backwards scan then finds it first
        // where they overlap.
        zone(ZoneKind.DIAL, callBtn - 16, y + 10, 32, 32, key);
        // The row zone stops 40px short of the edge, leaving the call button to its own zone.
        zone(ZoneKind.GO_CARD, rowX, y, rowW - 40, ROW_H, key);
    }

    // ── aba Chamadas recentes
    private static ResourceLocation callGlyph(boolean missed) {
        return missed ? SocialIcons.Contatos.CALL_MISSED : SocialIcons.Contatos.CALL_IN;
    }

    private static String sinceLabel(long whenMs, String justNow) {
        // Whole minutes elapsed. Under one minute gives the justNow text. Example: 125 minutes
        // gives "2h ago".
        long mins = (System.currentTimeMillis() - whenMs) / 60_000L;
        if (mins < 1)
            return justNow;
        return mins < 60 ? mins + " min ago" : (mins / 60) + "h ago";
    }

    /**
     * Historico de chamadas: ver, ligar de volta e abrir a ficha (ou salvar
     * um numero desconhecido) num lugar so.
     */
    private int drawHistory(AppContext env, int x, int cursor, int w, int h, int tx, int ty) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        int accent = corDeDestaque(t);
        // With an empty log this becomes the blank state, whose button leads back to People.
        List<DeviceClient.RecentCall> log = DeviceClient.recentCalls();
        if (log.isEmpty())
            return drawBlankState(env, x, cursor, w, h, SocialIcons.Contatos.CLOCK, "No calls yet",
                    "When you call someone, the history shows up here.",
                    "View people", SocialIcons.Contatos.ID_CARD);
        drawScaled(g, Fonts.bold(), "HISTORY", x + PAD + 2, cursor, 0.85f, mutedOf(t));
        cursor += 14;
        // Card height is one 40px row per call plus 8px of padding.
        int cardX = x + PAD, cardW = w - PAD * 2, cardH = log.size() * CALL_ROW_H + 8;
        int firstRow = cursor + 4;
        cardShadow(g, t, cardX, cursor, cardW, cardH, 16);
        roundedPanel(g, cardX, cursor, cardW, cardH, 16, surfOf(t), 0);
        int ry = firstRow;
        for (DeviceClient.RecentCall call : log) {
            // The caller's saved contact, matched by player id. It is null for numbers not in the
            // agenda.
            ContactView known = byPlayer(env, call.participantId());
            boolean missed = call.missed();
            // divisoria so entre linhas, nunca acima da primeira.
            if (ry > firstRow)
                g.fill(cardX + 44 + 6, ry, cardX + cardW - PAD, ry + 1, withAlpha(mutedOf(t), 34));
            String who = known != null ? titleOf(known) : call.name();
            Avatars.draw(env, call.participantId(), who, known == null ? null : known.photo(),
                    cardX + 10, ry + 6, 28, surfOf(t));
            sprite(g, callGlyph(missed), cardX + 46, ry + 15, 11,
                    missed ? DANGER : (call.accepted() ? ONLINE : mutedOf(t)));
            // Group calls get a suffix on the name.
            String kind = "group".equalsIgnoreCase(call.kind()) ? " · group" : "";
            draw(g, Fonts.bold(), fit(env, who + kind, cardW - 130), cardX + 56, ry + 8, t.onSurface);
            drawScaled(g, env.font(), outcomeLabel(call) + " · " + sinceLabel(call.whenMs(), "just now"),
                    cardX + 56, ry + 21, 0.85f, mutedOf(t));
            // Ligar de volta; a linha abre a ficha (conhecido) ou o salvar (desconhecido).
            int bw = 54, bx = cardX + cardW - bw - 10;
            boolean hov = inside(tx, ty + rosterPx, bx, ry + 6, bw, 26);
            int fg = hov ? v2OnAccent(accent) : accent;
            softCapsule(g, bx, ry + 6, bw, 26, hov ? accent : withAlpha(accent, 42));
            sprite(g, SocialIcons.Contatos.PHONE_FILLED, bx + 16, ry + 19, 11, fg);
            drawScaled(g, Fonts.bold(), "Call", bx + 24, ry + 15, 0.85f, fg);
            // A known contact dials its saved number. Otherwise the call's own number is used,
            // with blank treated as null.
            String key = known != null ? known.number() : blankToNull(call.number());
            // The dial zone may carry a null key; tapRoster answers that with a toast instead of
            // dialling.
            zone(ZoneKind.DIAL, bx, ry + 4, bw, 30, key);
            // A known caller opens the card. An unknown caller with a number opens the editor to
            // save it. With no number, the row is inert.
            if (known != null)
                zone(ZoneKind.GO_CARD, cardX, ry, cardW - bw - 14, CALL_ROW_H, key);
            else if (key != null)
                zone(ZoneKind.SAVE_NUMBER, cardX, ry, cardW - bw - 14, CALL_ROW_H, key);
            ry += CALL_ROW_H;
        }
        return cursor + cardH + PAD + 4;
    }

    private static String outcomeLabel(DeviceClient.RecentCall call) {
        // Missed is only reported when the call was not accepted.
        return call.accepted() ? "Answered" : (call.missed() ? "Missed" : "No answer");
    }

    private static String blankToNull(String s) {
        return s != null && !s.isBlank() ? s : null;
    }

    // ── blank state generico (icone grande + titulo + hint + botao opcional).
    // Icone dentro de dois discos concentricos (anel tenue + miolo solido).
    // O botao registra uma zona BLANK_CTA.
    private int drawBlankState(AppContext env, int x, int cursor, int w, int h,
            ResourceLocation ico, String title, String hint, String action,
            ResourceLocation actionIco) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        int accent = corDeDestaque(t), ink = t.onSurface, muted = mutedOf(t);
        // The empty state is pushed down by a twelfth of the height, and at least 16px.
        int top = cursor + Math.max(16, h / 12);

        // icone: anel tenue + disco solido por cima.
        disc(g, x + w / 2, top + 22, 26, withAlpha(accent, 40));
        disc(g, x + w / 2, top + 22, 22, bgOf(t));
        sprite(g, ico, x + w / 2, top + 22, 24, accent);

        textoEscaladoNoCentro(g, Fonts.bold(), title, x + w / 2, top + 92, 1.2f, ink);
        drawCentered(env, fit(env, hint, w - 40), x, top + 110, w, muted);

        // A null action draws no button and registers no BLANK_CTA zone.
        if (action != null) {
            int bw = env.font().width(action) + 44, bx = x + (w - bw) / 2, by = top + 130;
            pill(g, bx, by, bw, 36, accent);
            sprite(g, actionIco, bx + 20, by + 18, 13, v2OnAccent(accent));
            draw(g, Fonts.bold(), action, bx + 32, by + 14, v2OnAccent(accent));
            zone(ZoneKind.BLANK_CTA, bx, by, bw, 36, "");
        }
        // 2 mini-skeletons decorativos abaixo do CTA.
        int gy = top + (action == null ? 150 : 190);
        for (int i = 0; i < 2; i++) {
            softBox(g, x + PAD + 24, gy, w - PAD * 2 - 48, 16, 8, withAlpha(surfOf(t), 150));
            disc(g, x + PAD + 36, gy + 8, 6, withAlpha(muted, 45));
            softCapsule(g, x + PAD + 48, gy + 5, 70 - i * 18, 6, withAlpha(muted, 45));
            gy += 22;
        }
        // The returned bottom depends on whether the button exists, so the scroll limit covers the
        // skeleton rows.
        return top + (action == null ? 200 : 240);
    }

    private int drawBlankRoster(AppContext env, int x, int cursor, int w, int h) {
        boolean searching = !findText.isEmpty();
        return drawBlankState(env, x, cursor, w, h,
                searching ? SocialIcons.Contatos.SEARCH : SocialIcons.Contatos.PERSON_ADD,
                searching ? "No matches" : "No contacts yet",
                searching ? "Try another name or part of the number."
                        : "Saved contacts show up here, in alphabetical order.",
                searching ? null : "New contact", SocialIcons.Contatos.PERSON_ADD);
    }

    /** Trilho de iniciais na borda direita; tocar numa letra pula pro grupo. */
    private void drawAzStrip(AppContext env, int x, int y, int w, int h,
            Map<Character, List<ContactView>> buckets) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        int accent = corDeDestaque(t);
        int count = buckets.size();
        // rail is {top, height}; every letter gets an equal slot of that height.
        int[] rail = azStripBox(y, h, count);
        int slot = rail[1] / Math.max(1, count);
        int stripX = azStripX(x, w);
        // acende a inicial do grupo que esta no topo da lista.
        int active = letterAtTop(env, buckets);
        int i = 0;
        for (Character letra : buckets.keySet()) {
            // Each letter is centred vertically in its slot.
            int ly = rail[0] + i * slot + (slot - 8) / 2;
            // i is incremented in the comparison, so it counts letters in map order, which matches
            // groupTops.
            boolean on = i++ == active;
            if (on)
                softCapsule(g, stripX - 1, ly - 3, AZ_W + 2, 14, withAlpha(accent, 60));
            textoEscaladoNoCentro(g, on ? Fonts.bold() : env.font(), String.valueOf(letra),
                    stripX + AZ_W / 2, ly, 0.85f, on ? accent : withAlpha(mutedOf(t), 190));
        }
    }

    /** Posicao unica do trilho &mdash; o desenho e o toque leem daqui. */
    private static int azStripX(int x, int w) {
        // Shared by drawAzStrip and tapRoster; the tap area starts 3px left of this.
        return x + w - PAD - 4;
    }

    /**
     * Faixa do trilho: {@code [topo, altura]}. 14px por letra, limitado a
     * altura disponivel abaixo das abas.
     */
    private static int[] azStripBox(int y, int h, int letters) {
        int slot = 14;
        // The rail stays 14px per letter unless the screen is too short, and it is never shorter
        // than one slot.
        int total = Math.min(h - LIST_TOP - 40, letters * slot);
        return new int[] { y + LIST_TOP + 16, Math.max(slot, total) };
    }

    /** Topo de cada grupo, relativo ao inicio da lista (mesma conta do draw). */
    private int[] groupTops(AppContext env, Map<Character, List<ContactView>> buckets) {
        // Must repeat drawLetterCards' layout exactly: header block, then per group a letter
        // badge, rows and gap.
        int[] tops = new int[buckets.size()];
        int cursor = headBlockH(env);
        int i = 0;
        for (List<ContactView> rows : buckets.values()) {
            tops[i++] = cursor;
            cursor += LETTER_H + rows.size() * ROW_H + GROUP_GAP;
        }
        return tops;
    }

    /** Indice do grupo no topo da rolagem atual. */
    private int letterAtTop(AppContext env, Map<Character, List<ContactView>> buckets) {
        // Uses the scroll target, not the animated position, so during a fling the rail lights the
        // destination group.
        int scroll = Math.round(rosterScroll.target());
        int[] tops = groupTops(env, buckets);
        int best = 0;
        for (int i = 0; i < tops.length; i++)
            if (tops[i] <= scroll + 8)
                best = i;
        return best;
    }

    /** Cabecalho completo: card do dono + faixa (mesma conta do draw). */
    private int headBlockH(AppContext env) {
        // Must mirror drawRoster: no owner card or strip on the Calls tab or while searching.
        if (historyTab || !findText.isEmpty())
            return 0;
        int acc = HERO_H + HERO_GAP;
        for (ContactView c : env.snapshot().contacts()) {
            // The strip appears if any contact is pinned or online, which is the same test
            // drawPinnedStrip uses.
            if (c.online() || pins(env).contains(c.number()))
                return acc + RAIL_H;
        }
        return acc;
    }

    /** Botao New contact flutuando no rodape direito. */
    private void drawFab(AppContext env, int x, int y, int w, int h, int tx, int ty, int accent) {
        GuiGraphics g = env.graphics();
        int[] f = fabBox(x, y, w, h);
        // The FAB is not inside the scrolled content, so hover uses the raw cursor.
        boolean hover = inside(tx, ty, f[0], f[1], f[2], f[3]);
        g.pose().pushPose();
        // A pressed FAB shrinks by up to 6% around its centre.
        Motion.scaleAround(g, f[0] + f[2] / 2f, f[1] + f[3] / 2f, 1f - 0.06f * Motion.clamp(fabSquish.get()));
        softCapsule(g, f[0] - 3, f[1] - 2, f[2] + 6, f[3] + 6, withAlpha(accent, hover ? 70 : 42));
        pill(g, f[0], f[1], f[2], f[3], accent);
        int on = v2OnAccent(accent);
        sprite(g, SocialIcons.Contatos.PLUS, f[0] + 24, f[1] + f[3] / 2, 14, on);
        draw(g, Fonts.bold(), "New contact", f[0] + 38, f[1] + 15, on);
        g.pose().popPose();
    }

    /** Retangulo do FAB &mdash; o desenho e o toque leem daqui. */
    private static int[] fabBox(int x, int y, int w, int h) {
        // Pinned 12px from the right and 14px above the bottom of the app area.
        return new int[] { x + w - PAD - FAB_W, y + h - 14 - FAB_H, FAB_W, FAB_H };
    }

    // ══════════════════════════════════════════════════════════════════════
    // CARTAO
    // ══════════════════════════════════════════════════════════════════════

    private void drawCard(AppContext env, int x, int y, int w, int h, int tx, int ty) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        // Re-resolved every frame, so edits and deletions from the snapshot show at once.
        ContactView person = byNumber(env, openedNumber);
        if (person == null) {
            pane = Pane.ROSTER;
            openedNumber = null;
            // Nothing is drawn for this frame; the roster appears on the next one.
            return; // contato sumiu do snapshot.
        }
        int accent = corDeDestaque(t), ink = t.onSurface, muted = mutedOf(t);
        String displayName = titleOf(person);
        boolean fav = pins(env).contains(person.number());

        int cardCeil = y;
        int cardFloor = y + h;
        cardPx = cardScroll.getInt();
        scissorLogical(env, x, cardCeil, x + w, cardFloor);
        g.pose().pushPose();
        g.pose().translate(0, -cardPx, 0);

        // capa em gradiente com parallax de metade da rolagem.
        int par = cardPx / 2;
        // The cover moves down by half the scroll while the content moves up by the full scroll,
        // so it trails behind.
        g.fillGradient(x, y + par, x + w, y + COVER_H + par, tone(accent, 1.15f), tone(accent, 0.62f));

        // avatar saliente pela borda inferior da capa.
        int av = D_AV;
        int avX = x + PAD + 4;
        int avY = y + COVER_H - av / 2;
        // OUT_BACK overshoots, so the avatar grows from 84% slightly past full size and settles.
        float pop = avatarPop.t(280, Motion.OUT_BACK);
        g.pose().pushPose();
        Motion.scaleAround(g, avX + av / 2f, avY + av / 2f, 0.84f + 0.16f * pop);
        Avatars.draw(env, person.contactId(), displayName, person.photo(), avX, avY, av, 0);
        // The mask follows the cover gradient for the rows over the cover and uses the page
        // background below it.
        roundAvatarOnCover(g, avX, avY, av, y + par, accent, bgOf(t));
        ring(g, avX + av / 2, avY + av / 2, av / 2 + 2, 2, withAlpha(0xFFFFFFFF, 170));
        // estrela de favorito no canto superior direito do avatar.
        if (fav) {
            disc(g, avX + av - 12, avY + 10, 11, bgOf(t));
            disc(g, avX + av - 12, avY + 10, 9, GOLD);
            sprite(g, SocialIcons.Contatos.STAR_FILLED, avX + av - 12, avY + 10, 11, 0xFF201A00);
        }
        g.pose().popPose();

        int infoX = avX + av + 12;
        // The space left for the name is divided by 1.2 because the name is drawn at 1.2 scale.
        int nameMax = (int) ((x + w - infoX - PAD) / 1.2f);
        drawScaled(g, Fonts.bold(), fit(env.font(), displayName, nameMax), infoX, y + COVER_H + 5, 1.2f, ink);
        String numStr = Numbers.formatar(person.number());
        draw(env, fit(env.font(), numStr, x + w - infoX - PAD), infoX, y + COVER_H + 22, muted);
        String statusText = person.online() ? "Online now" : "Offline";
        int stW = env.font().width(statusText) + 20;
        softCapsule(g, infoX, y + COVER_H + 34, stW, 16, withAlpha(person.online() ? ONLINE : muted, 40));
        disc(g, infoX + 9, y + COVER_H + 42, 3, person.online() ? ONLINE : muted);
        drawScaled(g, env.font(), statusText, infoX + 15, y + COVER_H + 38, 0.85f,
                person.online() ? ONLINE : muted);

        // linha de verbos: ligar, mensagem, video.
        drawVerbs(env, x, y + D_ACTIONS, w, tx, ty, accent);

        // bloco de informacoes.
        int cardX = x + PAD, cardW = w - PAD * 2;
        cardShadow(g, t, cardX, y + D_INFO, cardW, D_INFO_H, 16);
        roundedPanel(g, cardX, y + D_INFO, cardW, D_INFO_H, 16, surfOf(t), 0);
        ResourceLocation[] icons = { SocialIcons.Contatos.PHONE, SocialIcons.Contatos.PENCIL,
                SocialIcons.Contatos.ID_CARD, SocialIcons.Contatos.ONLINE };
        String[][] rows = {
                { "Number", Numbers.formatarInternacional(person.number()) },
                { "Nickname", blank(person.customName(), "No nickname") },
                { "Profile", person.registered() ? "Server player" : "External number" },
                { "Status", person.online() ? "Online now" : "Offline" } };
        // Only the last row, Status, is tinted by online state; the others use the accent.
        int live = rows.length - 1;
        for (int i = 0; i < rows.length; i++) {
            int ry = y + D_INFO + 8 + i * INFO_ROW_H;
            int fg = i == live ? (person.online() ? ONLINE : muted) : accent;
            if (i > 0)
                g.fill(cardX + 36 + 12, ry, cardX + cardW - PAD, ry + 1, withAlpha(muted, 34));
            softBox(g, cardX + 12, ry + 7, 24, 24, 8, withAlpha(accent, 38));
            sprite(g, icons[i], cardX + 24, ry + 19, 13, fg);
            drawScaled(g, env.font(), rows[i][0].toUpperCase(Locale.ROOT), cardX + 36 + 10, ry + 8, 0.85f, muted);
            draw(g, Fonts.bold(), fit(env.font(), rows[i][1], cardW - 36 - 34),
                    cardX + 36 + 10, ry + 19, i == live && person.online() ? ONLINE : t.onSurface);
        }

        // chamadas individuais com esta pessoa.
        int callsY = y + D_CALLS;
        drawScaled(g, Fonts.bold(), "CALLS WITH " + shortName(displayName).toUpperCase(Locale.ROOT), cardX + 2,
                callsY, 0.85f, muted);
        callsY += 14;
        UUID who = person.contactId();
        // Only one-to-one calls with this contact's player id. A contact without an id has no
        // history.
        List<DeviceClient.RecentCall> ours = DeviceClient.recentCalls().stream()
                .filter(rc -> who != null && who.equals(rc.participantId())
                        && !"group".equalsIgnoreCase(rc.kind()))
                .toList();
        // An empty history still takes 44px for the placeholder line.
        int histH = ours.isEmpty() ? 44 : ours.size() * 32 + 8;
        cardShadow(g, t, cardX, callsY, cardW, histH, 16);
        roundedPanel(g, cardX, callsY, cardW, histH, 16, surfOf(t), 0);
        if (ours.isEmpty()) {
            drawScaled(g, env.font(), "You haven't talked here yet.", cardX + 14, callsY + 17, 0.85f, muted);
        } else {
            int ry = callsY + 4;
            for (DeviceClient.RecentCall call : ours) {
                boolean missed = call.missed();
                sprite(g, callGlyph(missed), cardX + 22, ry + 16, 12,
                        missed ? DANGER : (call.accepted() ? ONLINE : muted));
                draw(g, env.font(), outcomeLabel(call), cardX + 38, ry + 12, missed ? DANGER : t.onSurface);
                drawRight(env, sinceLabel(call.whenMs(), "just now"), cardX + cardW - 14, ry + 12, muted);
                ry += 32;
            }
        }
        // 24px of breathing room below the last card.
        int contentEnd = callsY + histH + 24;
        g.pose().popPose();
        semRecorte(env);

        // barra fixa por cima da capa: voltar, favoritar, mais.
        softCapsule(g, x + 10, y + 10, BACK_W, 26, 0x66000000);
        sprite(g, SocialIcons.Contatos.CHEVRON, x + 20, y + 23, 11, 0xFFFFFFFF);
        draw(env, "Back", x + 27, y + 19, 0xFFFFFFFF);
        int starX = x + w - 74, moreX = x + w - 40;
        softBox(g, starX - 13, y + 10, 26, 26, 13, 0x66000000);
        sprite(g, fav ? SocialIcons.Contatos.STAR_FILLED : SocialIcons.Contatos.STAR, starX, y + 23, 13,
                fav ? GOLD : 0xFFFFFFFF);
        softBox(g, moreX - 13, y + 10, 26, 26, 13, 0x66000000);
        sprite(g, SocialIcons.Contatos.MORE, moreX, y + 23, 13, 0xFFFFFFFF);
        // The scroll limit is set after drawing, when the full content height is known.
        fitScroll(cardScroll, contentEnd - cardCeil, cardFloor - cardCeil);
        if (menuUp)
            drawMenu(env, x, y, w, h, tx, ty, person, fav);
    }

    /** Acoes da ficha; so DIAL, CHAT e VIDEO aparecem na linha de verbos. */
    private enum Verb { DIAL, CHAT, PIN, EDIT, DROP, VIDEO }

    /**
     * VERB_ORDER, VERB_TEXT and the icons in drawVerbs are matched by index and must stay the same
     * length and order.
     */
    private static final Verb[] VERB_ORDER = { Verb.DIAL, Verb.CHAT, Verb.VIDEO };

    private static final String[] VERB_TEXT = { "Call", "Message", "Video" };

    private static final int VERB_GAP = 8;

    /** Largura igual para cada verbo, descontando margens e vaos. */
    private static int verbCellW(int w) {
        // Example: with w = 300, (300 - 24 - 16) / 3 = 86px per verb.
        return (w - PAD * 2 - VERB_GAP * (VERB_ORDER.length - 1)) / VERB_ORDER.length;
    }

    private static int verbCellX(int x, int w, int i) {
        return x + PAD + i * (verbCellW(w) + VERB_GAP);
    }

    /** Botoes dos verbos: ligar em verde, os outros na cor de destaque. */
    private void drawVerbs(AppContext env, int x, int y, int w, int tx, int ty, int accent) {
        GuiGraphics g = env.graphics();
        int cellW = verbCellW(w);
        ResourceLocation[] icons = { SocialIcons.Contatos.PHONE_FILLED, SocialIcons.Contatos.MESSAGE,
                SocialIcons.Contatos.VIDEO };
        for (int i = 0; i < VERB_ORDER.length; i++) {
            int bx = verbCellX(x, w, i);
            // Hover adds cardPx because the verbs scroll with the card.
            boolean hov = inside(tx, ty + cardPx, bx, y, cellW, ACTION_H);
            // afundamento so no botao segurado.
            float pressed = heldVerb == i ? Motion.clamp(verbSquish.get()) : 0f;
            int tint = VERB_ORDER[i] == Verb.DIAL ? ONLINE : accent;
            int fg = hov ? v2OnAccent(tint) : tint;
            g.pose().pushPose();
            Motion.scaleAround(g, bx + cellW / 2f, y + 22f, 1f - 0.05f * pressed);
            roundedPanel(g, bx, y, cellW, ACTION_H, 14, hov ? tint : withAlpha(tint, 42), 0);
            sprite(g, icons[i], bx + cellW / 2, y + 15, 15, fg);
            textoEscaladoNoCentro(g, Fonts.bold(), VERB_TEXT[i], bx + cellW / 2, y + 28, 0.85f, fg);
            g.pose().popPose();
        }
    }

    /** Sheet do menu Mais &mdash; slide up + scrim fade. */
    private void drawMenu(AppContext env, int x, int y, int w, int h, int tx, int ty,
            ContactView person, boolean fav) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        float sheetT = menuIn.t(280, Motion.OUT_BACK);
        float scrimT = menuIn.t(240, Motion.OUT_CUBIC);
        // The sheet rests at the bottom and starts a full sheet height lower. OUT_BACK makes it
        // overshoot slightly on the way up.
        int sTop = y + h - SHEET_H + Math.round((1f - sheetT) * SHEET_H);
        g.fill(x, y, x + w, y + h, Motion.alpha(0xB4000000, scrimT));
        roundedPanel(g, x, sTop, w, SHEET_H, 22, surfOf(t), 0);
        // Fills the rounded bottom corners and anything below them down to the floor, so only the
        // top corners look rounded.
        g.fill(x, sTop + SHEET_H - 22, x + w, Math.max(sTop + SHEET_H, y + h), surfOf(t));
        softCapsule(g, x + w / 2 - 18, sTop + 8, 36, 4, withAlpha(mutedOf(t), 120));
        String[] labels = { person.saved() ? "Edit contact" : "Save contact",
                fav ? "Remove from favorites" : "Add to favorites",
                "Copy number", "Delete contact" };
        ResourceLocation[] icons = { SocialIcons.Contatos.PENCIL,
                fav ? SocialIcons.Contatos.STAR_FILLED : SocialIcons.Contatos.STAR,
                SocialIcons.Contatos.COPY, SocialIcons.Contatos.TRASH };
        // The row order (edit, favorite, copy, delete) must match the switch in tapCard.
        for (int i = 0; i < 4; i++) {
            int ry = menuRowY(sTop, i);
            boolean danger = i == 3;
            int mark = danger ? DANGER : (i == 1 ? GOLD : corDeDestaque(t));
            if (inside(tx, ty, x + 10, ry, w - 20, 40))
                softBox(g, x + 10, ry, w - 20, 40, 12, withAlpha(danger ? DANGER : highOf(t), danger ? 40 : 255));
            softBox(g, x + PAD + 8, ry + 6, 28, 28, 10, withAlpha(mark, 42));
            sprite(g, icons[i], x + PAD + 22, ry + 20, 14, mark);
            draw(g, Fonts.bold(), labels[i], x + PAD + 46, ry + 15, danger ? DANGER : t.onSurface);
        }
    }

    /** Linha i do menu &mdash; o draw e a zona leem daqui. */
    private static int menuRowY(int sheetTop, int i) {
        // Rows start 22px below the sheet top, one every 44px.
        return sheetTop + 22 + i * SHEET_ROW_H;
    }

    /** Topo do sheet do editor (criar e editar). */
    private static int editorTop(int y, int h) {
        return y + h - FORM_H;
    }

    /** Digitos do campo de numero &mdash; preview, mascara e Salvar leem daqui. */
    private String typedDigits() {
        // Keeps digits only, so anything non-numeric the field holds never reaches the preview or
        // save.
        return numberField == null ? "" : Numbers.soDigitos(numberField.getValue());
    }

    private String typedName() {
        return nameField == null ? "" : nameField.getValue();
    }

    private void drawEditor(AppContext env, int x, int y, int w, int h, int tx, int ty) {
        GuiGraphics g = env.graphics();
        DeviceTheme t = env.theme();
        int accent = corDeDestaque(t), ink = t.onSurface, muted = mutedOf(t), high = highOf(t), surf = surfOf(t);

        // scrim e sheet entram juntos.
        float sheetT = editorIn.t(280, Motion.OUT_BACK);
        float scrimT = editorIn.t(280, Motion.OUT_CUBIC);
        // The editor sheet rests FORM_H above the bottom and slides up from below it.
        int sTop = editorTop(y, h) + Math.round((1f - sheetT) * FORM_H);
        g.fill(x, y, x + w, y + h, Motion.alpha(0xB4000000, scrimT));
        roundedPanel(g, x, sTop, w, FORM_H, 24, surf, 0);
        g.fill(x, sTop + FORM_H - 24, x + w, Math.max(sTop + FORM_H, y + h), surf);
        softCapsule(g, x + w / 2 - 18, sTop + 8, 36, 4, withAlpha(muted, 120));

        String head = editingExisting ? "Edit contact" : "New contact";
        draw(g, Fonts.bold(), head, x + PAD + 4, sTop + F_TITLE, ink);
        boolean closeHov = inside(tx, ty, x + w - PAD - 30, sTop + F_TITLE - 8, 30, 30);
        disc(g, x + w - PAD - 14, sTop + F_TITLE + 4, 13, closeHov ? high : withAlpha(high, 180));
        sprite(g, SocialIcons.Contatos.CLOSE, x + w - PAD - 14, sTop + F_TITLE + 4, 11, muted);

        // display: digitos agrupados + celulas + contador.
        String digits = typedDigits();
        int typed = digits.length();
        boolean complete = typed == 11;
        // Blank shows the mask template dimmed. Eleven digits turn the preview accent-colored.
        drawScaled(g, Fonts.bold(), typed == 0 ? "(00) 00000-0000" : maskPartial(digits), x + PAD + 4, sTop + F_PREVIEW,
                1.6f, complete ? accent : (typed == 0 ? withAlpha(muted, 150) : ink));
        int lit = complete ? accent : ink, dim = withAlpha(muted, 70);
        // Eleven progress cells share the width left after the margins and the counter.
        int cellW = (w - PAD * 2 - 4 - 40) / 11;
        for (int i = 0; i < 11; i++)
            softBox(g, x + PAD + 4 + i * (cellW + 4), sTop + F_CELLS, cellW, 4, 2, i < typed ? lit : dim);
        drawRight(env, typed + " of 11", x + w - PAD - 4, sTop + F_CELLS - 12, complete ? accent : muted);

        // campo do numero: esmaecido e travado na edicao.
        softBox(g, x + PAD, sTop + F_NUM, w - PAD * 2, FIELD_H, 16, editingExisting ? withAlpha(high, 130) : high);
        sprite(g, editingExisting ? SocialIcons.Contatos.ID_CARD : SocialIcons.Contatos.PHONE, x + PAD + 18,
                sTop + F_NUM + 17, 13, editingExisting ? muted : accent);
        // Mounted every frame: the first call creates the field, and later calls only move it.
        mountNumberField(env, x + PAD + 34, sTop + F_NUM + 12, w - PAD * 2 - 48, 18);
        if (digits.isEmpty())
            draw(env, "Area code + number", x + PAD + 34, sTop + F_NUM + 12, withAlpha(muted, 190));

        // status compacto + dica.
        int stY = sTop + F_STATUS;
        if (editingExisting) {
            draw(env, "The number can't be changed — edit the nickname only.", x + PAD + 4, stY, muted);
        } else if (typed == 0) {
            draw(env, "Start with the area code.", x + PAD + 4, stY, muted);
        } else if (!complete) {
            int left = 11 - typed;
            draw(env, "Missing " + left + (left == 1 ? " digit." : " digits."), x + PAD + 4, stY, muted);
        } else {
            // numero completo: consulta o servidor uma vez por numero.
            if (!digits.equals(probedNumber)) {
                probedNumber = digits;
                probeWait.start();
                DeviceClient.searchNumber(env.ownerId(), digits);
            }
            // Combines the snapshot's latest result with the previous positive for these digits;
            // the rule is in AgendaRegras.
            lastFound = AgendaRegras.lembrarBusca(lastFound, env.snapshot().searchResult(), digits);
            SearchResult r = lastFound;
            boolean found = r != null;
            // dentro do prazo a resposta ainda pode chegar: mostra "buscando".
            boolean waiting = !found && probeWait.elapsedMs() < PROBE_MS;
            int tint = found ? ONLINE : muted;
            String msg = found ? r.ownerName() + " is on the server"
                    : waiting ? "Searching the server…" : "Not a server number";
            int chipW = Math.min(w - PAD * 2, env.font().width(msg) + 30);
            softCapsule(g, x + PAD, stY - 4, chipW, 18, withAlpha(tint, 40));
            // enquanto espera, um ponto pulsante no lugar do icone.
            if (waiting) {
                // The pulse alpha swings between 90 and 210 as the sine runs.
                float pulse = 0.45f + 0.55f * (float) Math.abs(Math.sin(Motion.now() / 260.0));
                disc(g, x + PAD + 12, stY + 5, 4, withAlpha(muted, Math.round(90 + 120 * pulse)));
            } else
                sprite(g, found ? SocialIcons.Contatos.ONLINE : SocialIcons.Contatos.ID_CARD,
                        x + PAD + 11, stY + 5, found ? 7 : 11, tint);
            draw(env, fit(env.font(), msg, chipW - 24), x + PAD + 20, stY, tint);
        }

        // campo do nome: avatar de previa + campo.
        String nick = typedName();
        softBox(g, x + PAD, sTop + F_NAME, w - PAD * 2, 40, 18, high);
        // A null player id and photo leave the preview to the name alone, with "?" while the name
        // is blank.
        Avatars.draw(env, null, nick.isBlank() ? "?" : nick, null, x + PAD + 5, sTop + F_NAME + 5, 30, 0);
        roundAvatar(g, x + PAD + 5, sTop + F_NAME + 5, 30, high);

        mountNameField(env, x + PAD + 44, sTop + F_NAME + 15, w - PAD * 2 - 58, 18);
        // os dois campos ja nasceram com a semente: nao reaplica.
        if (numberField != null && nameField != null)
            seedPending = false;
        if (nick.isBlank())
            draw(env, "Name this contact", x + PAD + 44, sTop + F_NAME + 15, withAlpha(muted, 190));

        // botao salvar: pilula cheia quando valido, apagada quando bloqueado.
        boolean ready = editorReady();
        int bw = w - PAD * 2;
        // A disabled button never shows hover.
        boolean saveHov = ready && inside(tx, ty, x + PAD, sTop + F_SAVE, bw, BTN_H);
        pill(g, x + PAD, sTop + F_SAVE, bw, BTN_H, ready ? (saveHov ? mix(accent, 0xFFFFFFFF, 0.16f) : accent) : high);
        drawCentered(g, Fonts.bold(), editingExisting ? "Save changes" : "Add contact",
                x + PAD, sTop + F_SAVE + 15, bw, ready ? v2OnAccent(accent) : muted);

        // dica de cancelar (toque fora).
        drawCentered(env, "Tap outside to cancel", x, sTop + F_SAVE + BTN_H + 8, w, withAlpha(muted, 190));
    }

    /**
     * Mascara do que ja foi digitado &mdash; acompanha o TextField enquanto o
     * usuario digita.
     */
    private static String maskPartial(String d) {
        // Builds the "(DD) DDDDD-DDDD" mask from what is typed so far. Example: "11987" gives
        // "(11) 987" and "11987654321" gives "(11) 98765-4321".
        if (d == null || d.isEmpty())
            return "";
        int n = d.length();
        StringBuilder out = new StringBuilder("(").append(d, 0, Math.min(2, n));
        if (n > 2)
            out.append(") ").append(d, 2, Math.min(7, n));
        if (n > 7)
            out.append('-').append(d, 7, n);
        return out.toString();
    }

    private boolean editorReady() {
        // a regra de habilitar mora em AgendaRegras.
        if (nameField == null || numberField == null)
            return false;
        return AgendaRegras.editorPronto(editingExisting, typedName(), typedDigits());
    }

    // ══════════════════════════════════════════════════════════════════════
    // interacao
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public boolean mouseClicked(AppContext env, double tx, double ty, int button) {
        int[] fr = frame(env);
        int x = fr[0], y = fr[1], w = fr[2], h = fr[3];
        // The press point is kept; the tap is resolved on release at this point, not where the
        // cursor ended.
        downX = tx;
        downY = ty;
        travel = 0;
        armed = true;
        liveScroll = null;
        if (pane == Pane.CARD) {
            // com o menu aberto a ficha nao rola nem afunda verbos.
            if (menuUp)
                return true;
            // Snapping to the current position stops any fling, so the drag starts from where the
            // content is now.
            cardScroll.snap(cardScroll.get());
            liveScroll = cardScroll;
            // The verb test uses content space because the verbs scroll with the card.
            int hit = verbUnder(tx, ty + cardScroll.target(), x, y, w);
            if (hit >= 0) {
                heldVerb = hit;
                // o verbo afunda e so volta ao soltar; nao arrasta a ficha.
                verbSquish.duration(90).easing(Motion.OUT_CUBIC).set(1f);
                // A pressed verb does not drag the card.
                liveScroll = null;
            }
            return true;
        }
        if (pane == Pane.ROSTER) {
            // Only presses inside the list area can drag it; the header and tabs never scroll the
            // list.
            if (ty >= y + LIST_TOP) {
                rosterScroll.snap(rosterScroll.get());
                liveScroll = rosterScroll;
            }
            int[] fab = fabBox(x, y, w, h);
            if (inside(tx, ty, fab[0], fab[1], fab[2], fab[3])) {
                fabSquish.duration(90).easing(Motion.OUT_CUBIC).set(1f);
                // A press on the FAB shrinks it and does not start a drag.
                liveScroll = null;
            }
        }
        return true;
    }

    /** Qual verbo da linha o clique pegou &mdash; -1 se nenhum. */
    private static int verbUnder(double tx, double sy, int x, int y, int w) {
        int cellW = verbCellW(w);
        for (int i = 0; i < VERB_ORDER.length; i++) {
            if (inside(tx, sy, verbCellX(x, w, i), y + D_ACTIONS, cellW, ACTION_H))
                return i;
        }
        return -1;
    }

    /** Arrasto rola a lista e acumula distancia, que cancela o tap. */
    @Override
    public boolean mouseDragged(AppContext env, double tx, double ty, int button,
            double dragX, double dragY) {
        if (!armed)
            return false;
        // Total travel in both axes. Anything over 6px turns the release into a drag instead of a
        // tap.
        travel += Math.abs(dragX) + Math.abs(dragY);
        if (liveScroll != null)
            liveScroll.dragBy((float) dragY);
        return true;
    }

    @Override
    public boolean mouseReleased(AppContext env, double tx, double ty, int button) {
        // so conta como tap quem quase nao se moveu; arrastar nunca abre nada.
        boolean tap = armed && travel <= 6;
        armed = false;
        fabSquish.duration(320).easing(Motion.SPRING).set(0f);
        verbSquish.duration(280).easing(Motion.SPRING).set(0f);
        heldVerb = -1;
        if (liveScroll != null) {
            liveScroll.fling();
            liveScroll = null;
        }
        if (tap) {
            int[] fr = frame(env);
            if (pane == Pane.EDITOR)
                tapEditor(env, downX, downY, fr[0], fr[1], fr[2], fr[3]);
            else if (pane == Pane.CARD)
                tapCard(env, downX, downY, fr[0], fr[1], fr[2], fr[3]);
            else
                tapRoster(env, downX, downY, fr[0], fr[1], fr[2], fr[3]);
        }
        // Returns false even after handling a tap.
        return false;
    }

    @Override
    public boolean keyPressed(AppContext env, int keyCode, int scanCode, int modifiers) {
        // Esc volta uma etapa: sheet, depois menu/ficha, depois a busca.
        if (keyCode == 256) {
            switch (pane) {
                case EDITOR -> {
                    dismissEditor(env);
                    return true;
                }
                case CARD -> {
                    if (menuUp)
                        menuUp = false;
                    else {
                        beginPane(-1);
                        pane = Pane.ROSTER;
                        openedNumber = null;
                    }
                    return true;
                }
                // With search closed, Esc on the roster falls through and returns false below,
                // leaving Esc to the phone screen.
                case ROSTER -> {
                    if (findOpen) {
                        dismissFind(env);
                        return true;
                    }
                }
            }
        }
        if (pane != Pane.CARD || openedNumber == null)
            return false;
        // Teclas da ficha aberta: C copia, E edita, Enter disca.
        switch (keyCode) {
            // GLFW codes: 67 is C, 69 is E, and 257/335 are Enter and keypad Enter.
            case 67 -> {
                if (toClipboard(openedNumber))
                    env.screen().toast("Ready to paste");
                return true;
            }
            case 69 -> {
                ContactView c = byNumber(env, openedNumber);
                // When the contact is gone, E does nothing and the key is reported as unhandled.
                if (c != null) {
                    showEditor(env, c);
                    return true;
                }
            }
            case 257, 335 -> {
                Dialer.ligarPara(env.ownerId(), openedNumber);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(AppContext env, double px, double py, double scrollX, double scrollY) {
        Motion.Scroll target = null;
        if (pane == Pane.ROSTER) {
            target = rosterScroll;
        } else if (pane == Pane.CARD && !menuUp) {
            target = cardScroll;
        }
        if (target == null)
            return false; // editor modal nao rola.
        // One wheel notch scrolls 30px.
        target.wheel(scrollY, 30f);
        return true;
    }

    private boolean tapRoster(AppContext env, double tx, double ty, int x, int y, int w, int h) {
        // barra do topo: lupa abre a busca, o X fecha.
        if (ty < y + HEADER_H) {
            if (findOpen) {
                // With search open, the whole right end of the bar closes it, past the X drawn
                // there.
                if (tx >= x + w - PAD - 30)
                    dismissFind(env);
            } else if (inside(tx, ty, x + w - PAD - 33, y + 5, 36, 36)) {
                findOpen = true;
                // Opening search jumps to the top so the results are not scrolled out of view.
                rosterScroll.snap(0);
            }
            return true;
        }
        if (inside(tx, ty, x + PAD, y + SEG_Y, w - PAD * 2, SEG_H)) {
            // The left half of the pill is People and the right half is Calls.
            boolean wantsHistory = tx >= x + w / 2.0;
            if (wantsHistory != historyTab) {
                beginPane(wantsHistory ? 1 : -1);
                historyTab = wantsHistory;
                rosterScroll.snap(0);
                // The counters replay on each tab switch.
                tallyIn.start();
            }
            return true;
        }
        int[] fab = fabBox(x, y, w, h);
        // The FAB is tested before the zones because it floats over the list and registers no
        // zone.
        if (inside(tx, ty, fab[0], fab[1], fab[2], fab[3])) {
            showEditor(env, null);
            return true;
        }
        // acima da lista (faixa das abas) nao ha mais nada clicavel.
        if (ty < y + LIST_TOP)
            return true;
        // Rebuilt with the same inputs as the last draw, so the rail here matches what was on
        // screen.
        List<ContactView> people = historyTab ? List.of() : visibleRoster(env);
        Map<Character, List<ContactView>> buckets = bucketByLetter(people);

        if (azStripVisible(buckets) && tx >= azStripX(x, w) - 3) {
            // a coluna inteira do trilho pula pra inicial na altura do toque.
            int count = buckets.size();
            int[] rail = azStripBox(y, h, count);
            // Example: a rail 140px high with 10 letters gives 14px slots, so a tap 30px below its
            // top picks index 2.
            int idx = (int) ((ty - rail[0]) / Math.max(1, rail[1] / count));
            if (idx >= 0 && idx < count)
                rosterScroll.scrollTo(Math.max(0, groupTops(env, buckets)[idx]));
            return true;
        }

        // Converts the tap to content space to match the zones.
        double sy = ty + rosterScroll.target();
        // Backwards, so the zone drawn last (topmost) is the one that reacts.
        for (int i = zones.size() - 1; i >= 0; i--) {
            Zone z = zones.get(i);
            if (!inside(tx, sy, z.x(), z.y(), z.w(), z.h()))
                continue;
            switch (z.kind()) {
                case GO_CARD -> showCard(z.key());
                case SAVE_NUMBER -> {
                    // a linha leva o numero da chamada: o editor ja vem com ele preenchido.
                    ContactView bare = z.key() == null ? null
                            : new ContactView(null, z.key(), "", "", false, false, false);
                    showEditor(env, bare);
                }
                case DIAL -> {
                    if (z.key() == null) {
                        env.screen().toast("Contact has no number");
                        return true;
                    }
                    Dialer.ligarPara(env.ownerId(), z.key());
                    ContactView c = byNumber(env, z.key());
                    env.screen().toast("Calling " + (c != null ? shortName(titleOf(c)) : "someone") + "…");
                }
                case OWNER_COPY, OWNER -> {
                    toClipboard(Numbers.formatar(env.snapshot().phoneNumber()));
                    env.screen().toast("Your number was copied");
                }
                case OWNER_EDIT -> {
                    // leva o dono direto pro proprio perfil no Mensagens.
                    env.screen().openApp(1);
                    CelularScreen host = shell();
                    // Only works if opening Messages leaves a MessagesApp as the active instance.
                    if (host != null && host.activeAppInstance() instanceof MessagesApp m)
                        m.openOwnProfile();
                    env.screen().toast("Edit your photo here");
                }
                case BLANK_CTA -> {
                    // Ha dois vazios: aba historico vazia (CTA leva a lista)
                    // e agenda sem contatos (CTA abre o editor).
                    if (historyTab) {
                        beginPane(-1);
                        historyTab = false;
                        rosterScroll.snap(0);
                    } else
                        showEditor(env, null);
                }
            }
            return true;
        }
        // Taps on empty list space are still consumed.
        return true;
    }

    /**
     * Copia {@code payload} para a area de transferencia. {@code false} se o
     * ambiente recusou.
     */
    private static boolean toClipboard(String payload) {
        // Clipboard failures are swallowed and reported as false; some callers ignore the result.
        try {
            net.minecraft.client.Minecraft.getInstance().keyboardHandler.setClipboard(payload);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean tapCard(AppContext env, double tx, double ty, int x, int y, int w, int h) {
        // menu aberto &mdash; clique fora fecha, dentro resolve a linha.
        if (menuUp) {
            // Uses the sheet's resting top, not the animated one, so rows respond as soon as the
            // menu opens.
            int sTop = y + h - SHEET_H;
            if (ty < sTop) {
                menuUp = false;
                return true;
            }
            for (int i = 0; i < SHEET_ACTIONS; i++) {
                // Row hit boxes are 40px tall with 4px gaps, like the drawn highlight.
                if (!inside(tx, ty, x + 10, menuRowY(sTop, i), w - 20, SHEET_ROW_H - 4))
                    continue;
                menuUp = false;
                switch (i) {
                    case 0 -> editOpened(env);
                    case 1 -> runVerb(env, Verb.PIN);
                    case 2 -> {
                        toClipboard(Numbers.formatar(openedNumber));
                        env.screen().toast("Ready to paste");
                    }
                    default -> runVerb(env, Verb.DROP);
                }
                return true;
            }
            return true;
        }
        // barra fixa: voltar, fixar, mais.
        if (inside(tx, ty, x + 6, y + 6, 66, 32)) {
            beginPane(-1);
            pane = Pane.ROSTER;
            // Leaving the card does not clear openedNumber; showCard overwrites it on the next
            // open.
            cardScroll.snap(0);
            return true;
        }
        if (inside(tx, ty, x + w - 88, y + 6, 30, 32)) {
            runVerb(env, Verb.PIN);
            return true;
        }
        if (inside(tx, ty, x + w - 54, y + 6, 30, 32)) {
            menuUp = true;
            menuIn.start();
            return true;
        }
        // o resto rola com a ficha: testa na coordenada rolada.
        double scrolledMy = ty + cardScroll.target();
        int verb = verbUnder(tx, scrolledMy, x, y, w);
        if (verb >= 0) {
            runVerb(env, VERB_ORDER[verb]);
            return true;
        }
        // faixas do bloco de info: copiar numero, editar.
        if (inside(tx, scrolledMy, x + PAD, y + D_INFO, w - PAD * 2, BTN_H)) {
            toClipboard(Numbers.formatar(openedNumber));
            env.screen().toast("Ready to paste");
            return true;
        }
        if (inside(tx, scrolledMy, x + PAD, y + D_INFO + BTN_H, w - PAD * 2, BTN_H)) {
            editOpened(env);
            return true;
        }
        return true;
    }

    /** Abre o editor pro contato da ficha. */
    private void editOpened(AppContext env) {
        ContactView c = byNumber(env, openedNumber);
        if (c != null)
            showEditor(env, c);
    }

    /** Entrada publica: abre a ficha do contato com esse numero. */
    public void openCard(String number) {
        showCard(number);
    }

    /**
     * Executa a acao da ficha aberta. O verbo PIN alterna o favorito do
     * dono.
     */
    private void runVerb(AppContext env, Verb verb) {
        // Every verb acts on the opened number; without one, nothing happens.
        if (openedNumber == null)
            return;
        switch (verb) {
            case DIAL -> {
                Dialer.ligarPara(env.ownerId(), openedNumber);
                env.screen().toast("Calling…");
            }
            case CHAT -> {
                // abre o Mensagens direto na conversa privada com o numero.
                String alvo = openedNumber;
                env.screen().openApp(1);
                CelularScreen host = shell();
                if (host != null && host.activeAppInstance() instanceof MessagesApp m)
                    m.openPrivateThread(alvo);
            }
            case PIN -> {
                // remove returns true only if the number was pinned, so one call both tests and
                // unpins.
                if (pins(env).remove(openedNumber)) {
                    env.screen().toast("Removed from favorites");
                } else {
                    pins(env).add(openedNumber);
                    env.screen().toast("Added to favorites");
                }
            }
            case EDIT -> editOpened(env);
            case DROP -> {
                ContactView c = byNumber(env, openedNumber);
                // A contact shown but never saved cannot be deleted. A number missing from the
                // snapshot is still sent for removal.
                if (c != null && !c.saved()) {
                    env.screen().toast("Not in your contacts");
                    return;
                }
                DeviceClient.removeContact(env.ownerId(), openedNumber);
                env.screen().toast("Contact deleted");
                beginPane(-1);
                pane = Pane.ROSTER;
                openedNumber = null;
            }
            case VIDEO -> {
                Dialer.ligarPara(env.ownerId(), openedNumber, true);
                env.screen().toast("Video call…");
            }
        }
    }

    private boolean tapEditor(AppContext env, double tx, double ty, int x, int y, int w, int h) {
        int sTop = editorTop(y, h);

        // toque fora ou no X fecha.
        if (ty < sTop || inside(tx, ty, x + w - PAD - 30, sTop + F_TITLE - 8, 30, 30)) {
            dismissEditor(env);
            return true;
        }

        // toque no botao salvar.
        if (inside(tx, ty, x + PAD, sTop + F_SAVE, w - PAD * 2, BTN_H))
            commitEditor(env);
        return true;
    }

    /**
     * Valida e grava o formulario &mdash; chamado pelo toque no botao salvar.
     * Entrada invalida vira toast.
     */
    private void commitEditor(AppContext env) {
        String phone = typedDigits();
        String nick = typedName().trim();
        // The create flow requires exactly 11 digits. The field's max length keeps it from going
        // above.
        int missing = 11 - phone.length();
        if (missing != 0 && !editingExisting) {
            // Na edicao o numero e congelado: so o nome vale.
            env.screen().toast("The number is missing " + missing + (missing == 1 ? " digit." : " digits."));
            return;
        }
        if (nick.isBlank()) {
            env.screen().toast("Name the contact.");
            return;
        }

        boolean wasEditing = editingExisting;
        // A saved contact is updated by its original number; any other case adds a new contact.
        boolean patch = wasEditing && editTargetNumber != null;
        if (patch) {
            // so o nome &mdash; o numero identifica o contato.
            DeviceClient.editContact(env.ownerId(), editTargetNumber, nick, "");
        } else {
            DeviceClient.addContact(env.ownerId(), phone, nick, "");
        }
        env.screen().toast("'" + fit(env.font(), nick, 80) + (patch ? "' updated" : "' added"));

        // fecha sheet + limpa form + volta pro painel adequado.
        dismissEditor(env);
        pane = wasEditing ? Pane.CARD : Pane.ROSTER;
    }

    // ── navegacao entre paineis ──

    /** Abre a ficha da pessoa. */
    private void showCard(String number) {
        if (number == null)
            return;
        openedNumber = number;
        pane = Pane.CARD;
        menuUp = false;
        cardScroll.snap(0);
        avatarPop.start();
        beginPane(1);
    }

    // ── valores iniciais dos campos do editor, aplicados so na montagem. ──
    private String seedName = "", seedNumber = "";
    /**
     * True from showEditor until both fields have been mounted with the seed.
     */
    private boolean seedPending = false;

    /** Numero ja consultado ao server &mdash; sem isso, cada frame re-consultaria. */
    private String probedNumber = "";

    /** Retencao do ultimo positivo &mdash; mora em AgendaRegras. */
    private SearchResult lastFound = null;

    /** Marca quando a consulta do numero saiu; o chip espera o server. */
    private final Motion.Timer probeWait = new Motion.Timer();
    private static final long PROBE_MS = 1500L;

    /** Abre o editor; sem {@code existing} vem vazio. */
    private void showEditor(AppContext env, ContactView existing) {
        // remove campos de um sheet anterior antes de montar os novos.
        dropEditorFields(env);
        editorIn.start();
        menuUp = false;
        pane = Pane.EDITOR;
        // Only a saved contact opens in edit mode. An unsaved one (for example from a call)
        // creates, with its number prefilled.
        editingExisting = existing != null && existing.saved();
        editTargetNumber = editingExisting ? existing.number() : null;
        seedNumber = existing != null && existing.number() != null ? existing.number() : "";
        String nick = existing != null ? existing.customName() : null;
        seedName = nick == null ? "" : nick;
        seedPending = true;
    }

    private void dismissEditor(AppContext env) {
        // Clears the seed and the search probe, so the next sheet starts fresh and probes again.
        dropEditorFields(env);
        pane = Pane.ROSTER;
        editingExisting = false;
        editTargetNumber = null;
        seedName = "";
        seedNumber = "";
        seedPending = false;
        probedNumber = "";
        lastFound = null;
        probeWait.stop();
    }

    private void dismissFind(AppContext env) {
        findOpen = false;
        findText = "";
        if (findField != null) {
            dropField(env, findField);
            findField = null;
        }
        rosterScroll.snap(0);
    }

    // ── ciclo dos widgets montados ──
    // Reposicionar em vez de recriar preserva o texto e o cursor.

    /** Move o campo existente pra nova coordenada; {@code false} se nao ha campo. */
    private static boolean reposition(TextField field, int x, int y) {
        // When a field already exists it is only moved, which keeps its text, cursor and focus.
        if (field == null)
            return false;
        field.setX(x);
        field.setY(y);
        return true;
    }

    private void mountNameField(AppContext env, int x, int y, int w, int h) {
        if (reposition(nameField, x, y))
            return;
        TextField field = new TextField(env.font(), x, y, w, h,
                net.minecraft.network.chat.Component.empty(), env.theme());
        // o fundo e o do sheet; o campo nao desenha caixa.
        field.transparentBg = true;
        // Name length is capped at 32 characters.
        field.setMaxLength(32);
        // a semente so entra na montagem, nunca por cima do que foi digitado.
        if (seedPending)
            field.setValue(seedName);
        nameField = field;
        env.screen().porWidgetDeApp(field);
        // When editing, the number is locked, so focus goes to the name.
        if (editingExisting)
            env.screen().setFocusedWidget(field);
    }

    private void mountNumberField(AppContext env, int x, int y, int w, int h) {
        if (reposition(numberField, x, y))
            return;
        // o texto inserido (inclusive colado) passa so com os digitos.
        TextField field = new TextField(env.font(), x, y, w, h,
                net.minecraft.network.chat.Component.empty(), env.theme()) {
            @Override
            public void insertText(String texto) {
                // Pasted text is cut down to digits before the field sees it, so a formatted
                // number pastes cleanly.
                super.insertText(Numbers.soDigitos(texto));
            }
        };
        field.transparentBg = true;
        // At most 11 digits: area code plus number.
        field.setMaxLength(11);
        field.setFilter(ContactsApp::digitsOrBlank);
        if (seedPending)
            field.setValue(seedNumber);
        // The number identifies a saved contact, so it cannot change while editing.
        field.setEditable(!editingExisting);
        if (editingExisting)
            field.setFocused(false);
        numberField = field;
        env.screen().porWidgetDeApp(field);
        if (!editingExisting)
            env.screen().setFocusedWidget(field);
    }

    /** Campo da busca, na propria barra da aba Contatos. */
    private void mountFindField(AppContext env, int x, int y, int w, int h) {
        if (findField != null) {
            // o texto digitado alimenta o filtro a cada frame.
            findText = findField.getValue();
            reposition(findField, x, y);
            return;
        }
        TextField field = new TextField(env.font(), x, y, w, h,
                net.minecraft.network.chat.Component.literal("Name or number"), env.theme());
        field.transparentBg = true;
        field.setMaxLength(32);
        // Reopening search restores the last text, which is empty after dismissFind.
        field.setValue(findText);
        findField = field;
        env.screen().porWidgetDeApp(field);
        env.screen().setFocusedWidget(field);
    }

    /** Tira o foco da tela sem remover widget nenhum. */
    private static void clearFocus() {
        try {
            CelularScreen host = shell();
            if (host != null)
                host.setFocusedWidget(null);
        } catch (Throwable ignored) {
            // sem tela viva nao ha foco a soltar.
        }
    }

    private void dropEditorFields(AppContext env) {
        if (nameField != null) {
            dropField(env, nameField);
            nameField = null;
        }
        if (numberField != null) {
            dropField(env, numberField);
            numberField = null;
        }
        // Focus is dropped too, so keys stop going to a removed field.
        clearFocus();
    }

    private static void dropField(AppContext env, TextField box) {
        // Removal failures are ignored; the caller drops its reference either way.
        try {
            env.screen().removeAppWidget(box);
        } catch (Throwable ignored) {
        }
    }

    /** Contatos filtrados pela busca, em ordem alfabetica. */
    private List<ContactView> visibleRoster(AppContext env) {
        return AgendaRegras.filtrar(env.snapshot().contacts(), findText).stream()
                .sorted(Comparator.comparing(ContactsApp::titleOf, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /** Texto defensivo (snapshot pode trazer null). */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    /** Nome exibido &mdash; apelido, ou o numero formatado. */
    private static String titleOf(ContactView c) {
        String nick = c.customName();
        // A blank nickname falls back to the formatted number.
        return (nick != null && !nick.isBlank()) ? nick : Numbers.formatar(c.number());
    }

    /** Primeiro nome (ate o primeiro espaco). */
    private static String shortName(String name) {
        if (name == null || name.isBlank())
            return "?";
        int space = name.indexOf(' ');
        // A leading space gives index 0, so the whole name is kept.
        return space > 0 ? name.substring(0, space) : name;
    }

    private static int peopleCount(AppContext env) {
        return env.snapshot().contacts().size();
    }

    /** Conta os contatos que passam no filtro. */
    private static int tally(AppContext env, Predicate<ContactView> test) {
        return (int) env.snapshot().contacts().stream().filter(test).count();
    }

    private static int pinnedCount(AppContext env) {
        return tally(env, c -> pins(env).contains(c.number()));
    }

    private static int onlineCount(AppContext env) {
        return tally(env, ContactView::online);
    }

    /**
     * Inicial do grupo: tudo que nao comeca com letra (ex.: numero
     * formatado) cai em {@code #}.
     */
    private static char initialOf(ContactView c) {
        String key = titleOf(c);
        // Anything that does not start with a letter, such as a formatted number, is grouped under
        // '#'.
        char head = key.isEmpty() ? '#' : Character.toUpperCase(key.charAt(0));
        return Character.isLetter(head) ? head : '#';
    }

    // ── agrupamento alfabetico ──

    /** Agrupa por inicial preservando a ordem da lista. */
    private static Map<Character, List<ContactView>> bucketByLetter(List<ContactView> people) {
        // A LinkedHashMap keeps the groups in first-seen order, which follows the sorted list.
        Map<Character, List<ContactView>> groups = new LinkedHashMap<>();
        for (ContactView person : people)
            groups.computeIfAbsent(initialOf(person), k -> new ArrayList<>()).add(person);
        return groups;
    }

    // ── lookups ──

    /** Primeiro contato salvo que passa no filtro, ou {@code null}. */
    private static ContactView findWhere(AppContext env, Predicate<ContactView> test) {
        // First match in snapshot order; duplicate numbers or ids resolve to the earliest.
        return env.snapshot().contacts().stream().filter(test).findFirst().orElse(null);
    }

    /** Acha o contato salvo com o numero dado, ou {@code null}. */
    private static ContactView byNumber(AppContext env, String number) {
        return number == null ? null : findWhere(env, c -> number.equals(c.number()));
    }

    /** Acha o contato salvo do participante de uma ligacao, ou {@code null}. */
    private static ContactView byPlayer(AppContext env, java.util.UUID id) {
        return id == null ? null : findWhere(env, c -> id.equals(c.contactId()));
    }

    // ══════════════════════════════════════════════════════════════════════
    // sprites & shapes
    // ══════════════════════════════════════════════════════════════════════

    /** Desenha um sprite tintado de {@code size} px centrado em (cx, cursor). */
    private static void sprite(GuiGraphics g, ResourceLocation rl, int cx, int cursor, int size, int color) {
        // Centred: the sprite is offset by half its size on both axes.
        SocialIcons.blitTinted(g, rl, cx - size / 2, cursor - size / 2, size, size, color);
    }

    /** Retangulo arredondado sem borda. */
    private static void softBox(GuiGraphics g, int x, int y, int w, int h, int radius, int color) {
        roundedPanel(g, x, y, w, h, radius, color, 0);
    }

    /**
     * Sombra suave desenhada abaixo do card &mdash; duas linhas escuras
     * minimas.
     */
    private static void cardShadow(GuiGraphics g, DeviceTheme t, int x, int y, int w, int h, int r) {
        if (t.dark)
            return; // sem sombra no tema escuro.
        g.fill(x + r - 2, y + h, x + w - r + 2, y + h + 1, 0x14000000);
        g.fill(x + r + 4, y + h + 1, x + w - r - 4, y + h + 2, 0x09000000);
    }

    /** Capsula completa (raio = altura/2). */
    private static void softCapsule(GuiGraphics g, int x, int y, int w, int h, int color) {
        pill(g, x, y, w, h, color);
    }

    /** Disco opaco desenhado linha a linha. */
    private static void disc(GuiGraphics g, int cx, int cursor, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // Each row is 2 * half + 1 pixels wide, centred on cx, for rows -r through r.
            int half = (int) Math.round(Math.sqrt(r * (double) r - dy * (double) dy));
            g.fill(cx - half, cursor + dy, cx + half + 1, cursor + dy + 1, color);
        }
    }

    /**
     * Recorta o circulo do avatar pintando os cantos fora dele com a cor do
     * fundo. A cor vem de {@code rowColor} linha a linha, entao a mascara
     * funciona sobre fundo solido e sobre gradiente.
     */
    private static void carveCircle(GuiGraphics g, int x, int y, int size, IntUnaryOperator rowColor) {
        int r = size / 2;
        int cx = x + r;
        int midY = y + r;
        for (int dy = -r; dy < r; dy++) {
            int row = midY + dy;
            // Everything left and right of the circle on each row is painted over, leaving a round
            // avatar.
            int dx = (int) Math.round(Math.sqrt(Math.max(0d, r * (double) r - dy * (double) dy)));
            int col = rowColor.applyAsInt(row);
            g.fill(x, row, cx - dx, row + 1, col);
            g.fill(cx + dx, row, x + size, row + 1, col);
        }
    }

    /** Mascara em fundo solido. */
    private static void roundAvatar(GuiGraphics g, int x, int y, int size, int color) {
        carveCircle(g, x, y, size, row -> color);
    }

    /** Mascara sobre a capa em gradiente da ficha. */
    private static void roundAvatarOnCover(GuiGraphics g, int x, int y, int size,
            int coverTop, int accent, int bg) {
        carveCircle(g, x, y, size, row -> coverRowColor(row, coverTop, accent, bg));
    }

    /** Mascara sobre o gradiente do card do dono. */
    private static void roundAvatarOnOwner(GuiGraphics g, int x, int y, int size, int hy, int accent) {
        carveCircle(g, x, y, size, row -> ownerRowColor(row, hy, accent));
    }

    /** Cor da capa na linha Y, ou o fundo fora dela. */
    private static int coverRowColor(int row, int coverTop, int accent, int bg) {
        if (row >= coverTop && row < coverTop + COVER_H)
            return mix(tone(accent, 1.15f), tone(accent, 0.62f), (row - coverTop) / (float) COVER_H);
        return bg;
    }

    /** Mesmo gradiente de {@link #ownerGradient} numa linha so. */
    private static int ownerRowColor(int row, int hy, int accent) {
        // Must use the same stops as the gradient drawn in ownerGradient, or the mask would show
        // seams.
        return mix(tone(accent, 1.22f), tone(accent, 0.68f), (row - hy) / (float) HERO_H);
    }

    /** Um canal do ARGB multiplicado, saturado no maximo. */
    private static int scaleChannel(int argb, int shift, float f) {
        // Example: a channel of 200 at 1.15 becomes 230; 240 at 1.15 clamps to 255.
        return Math.min(255, (int) ((argb >> shift & 0xFF) * f));
    }

    /** Clareia ou escurece uma cor multiplicando os canais RGB, mantendo o alfa. */
    private static int tone(int argb, float f) {
        return (argb & 0xFF000000) | (scaleChannel(argb, 16, f) << 16)
                | (scaleChannel(argb, 8, f) << 8) | scaleChannel(argb, 0, f);
    }

    /** Um canal interpolado entre {@code a} e {@code b}. */
    private static int mixChannel(int a, int b, int shift, float t) {
        return (int) ((a >> shift & 0xFF) * (1f - t) + (b >> shift & 0xFF) * t);
    }

    /** Interpolacao canal a canal, resultado opaco. */
    private static int mix(int a, int b, float t) {
        // t is clamped to 0..1, and the result is always fully opaque.
        float k = Motion.clamp(t);
        return 0xFF000000 | (mixChannel(a, b, 16, k) << 16)
                | (mixChannel(a, b, 8, k) << 8) | mixChannel(a, b, 0, k);
    }

    /** Recuo da linha i num canto arredondado de raio r. */
    private static int cornerInset(int r, int i) {
        // Example: r = 20 and i = 0 give 20 - sqrt(400 - 361), about 14px. At i = 19 the inset is
        // 0, so the middle rows are left alone.
        return (int) Math.round(r - Math.sqrt(r * (double) r - (r - 1 - i) * (double) (r - 1 - i)));
    }

    /** Gradiente vertical do card do dono, com quinas arredondadas por mascara. */
    private static void ownerGradient(GuiGraphics g, int x, int y, int w, int h, int r,
            int hy, int accent, int maskColor) {
        // Each row gets its own color from ownerRowColor, so the avatar mask can reproduce it
        // exactly.
        for (int i = 0; i < h; i++)
            g.fill(x, y + i, x + w, y + i + 1, ownerRowColor(y + i, hy, accent));
        // pinta as quinas com a cor do fundo fora do card.
        for (int i = 0; i < r; i++) {
            int inset = cornerInset(r, i);
            if (inset <= 0)
                continue;
            // Both the top and bottom quarters are masked, the same amount at each end.
            int lo = y + i, hi = y + h - i - 1;
            g.fill(x, lo, x + inset, lo + 1, maskColor);
            g.fill(x + w - inset, lo, x + w, lo + 1, maskColor);
            g.fill(x, hi, x + inset, hi + 1, maskColor);
            g.fill(x + w - inset, hi, x + w, hi + 1, maskColor);
        }
    }

    /** Filtro do campo de numero: so digitos ASCII. */
    private static boolean digitsOrBlank(String s) {
        return AgendaRegras.soDigitosAscii(s);
    }
}
