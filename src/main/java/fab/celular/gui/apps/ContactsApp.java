/*
 * Draws and drives a phone-style contacts app with three panes: a roster with an owner card, a
 * favorites or online rail, letter-grouped contact cards and a calls tab; a contact card pane; and
 * a new/edit contact sheet drawn over the roster. Each frame `render` draws only the current pane,
 * and the roster rebuilds its list of tap zones in scrolled content coordinates as it draws. A
 * press only records its position. On release, a gesture that barely moved counts as a tap and
 * goes to the handler for the current pane, which checks fixed rectangles or the recorded zones.
 * Text fields are created lazily while drawing and detached once their pane or search bar goes
 * away. Favorites are number sets kept per owner id in a static map shared by all instances.
 */
package fab.celular.gui.apps;

import fab.celular.client.DeviceClient;
import fab.celular.data.AgendaRegras;
import fab.celular.data.ContactView;
import fab.celular.data.Numbers;
import fab.celular.data.SearchResult;
import fab.celular.gui.AppContext;
import fab.celular.gui.Avatars;
import fab.celular.gui.CelularScreen;
import fab.celular.gui.DeviceLayout;
import fab.celular.gui.Dialer;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;
import fab.celular.gui.widgets.TextField;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/**
 * Keeps all screen state in instance fields. `onClose` resets them, so reopening starts on the
 * roster with no search, menu, editor fields or leftover motion.
 */
public final class ContactsApp extends AppScreen {

    /**
     * Layout sizes in logical pixels, measured from the top-left of the area returned by `frame`.
     * These first constants lay out the roster pane.
     */
    private static final int PAD = 12;
    private static final int HEADER_H = 44;
    private static final int SEG_Y = 46;
    private static final int SEG_H = 28;
    private static final int LIST_TOP = 82;
    private static final int HERO_H = 96;
    private static final int HERO_GAP = 10;
    /**
     * Height the favorites/online rail adds to the roster. `headBlockH` adds the same amount, so
     * letter-jump scroll offsets match the drawn layout.
     */
    private static final int RAIL_H = 74;
    private static final int RAIL_SLOT = 60;
    private static final int RAIL_AV = 44;
    private static final int AZ_W = 12;
    private static final int LETTER_H = 22;
    private static final int ROW_H = 52;
    private static final int GROUP_GAP = 10;
    private static final int FAB_W = 132;
    private static final int FAB_H = 40;
    private static final int BACK_W = 58;

    /**
     * Card-pane offsets, measured from the frame top before scrolling.
     */
    private static final int COVER_H = 92;
    private static final int D_AV = 72;
    private static final int D_ACTIONS = 154;
    private static final int ACTION_H = 44;
    private static final int D_INFO = 212;
    private static final int INFO_ROW_H = 38;
    /**
     * Four info rows plus padding: 38 * 4 + 14 = 166. So the calls section starts at 212 + 166 +
     * 18 = 396 below the frame top.
     */
    private static final int D_INFO_H = INFO_ROW_H * 4 + 14;
    private static final int D_CALLS = D_INFO + D_INFO_H + 18;
    private static final int CALL_ROW_H = 40;
    private static final int BTN_H = 38;
    private static final int SHEET_ROW_H = 44;
    /**
     * Must match the four labels and icons built in `drawMenu` and the four cases handled in
     * `tapCard`.
     */
    private static final int SHEET_ACTIONS = 4;
    private static final int SHEET_H = 210;
    private static final int FORM_H = 270;
    private static final int FIELD_H = 34;
    /**
     * Editor offsets below the sheet top. `tapEditor` reuses `F_TITLE` and `F_SAVE` for its hit
     * boxes, so moving a drawn control also means moving its hit box.
     */
    private static final int F_TITLE = 18;
    private static final int F_PREVIEW = 48;
    private static final int F_CELLS = 74;
    private static final int F_NUM = 96;
    private static final int F_STATUS = 138;
    private static final int F_NAME = 156;
    private static final int F_SAVE = 212;

    /**
     * Fixed ARGB colours used in both themes. `ONLINE` marks online status, answered calls and the
     * call button; `DANGER` marks missed calls and deletion; `GOLD` marks favorites.
     */
    private static final int ONLINE = 0xFF34D399;
    private static final int DANGER = 0xFFFF5A5F;
    private static final int GOLD = 0xFFFFC93C;
    private static final int ON_ACCENT = 0xFFFFFFFF;

    /**
     * Page background for the theme. It is also passed as the mask colour when a square avatar is
     * carved into a circle over the page.
     */
    private static int bgOf(fab.celular.gui.DeviceTheme t)
    {
        return t.dark ? 0xFF0F1218 : 0xFFF5F7FA;
    }

    private static int surfOf(fab.celular.gui.DeviceTheme t)
    {
        return t.dark ? 0xFF1A1F2A : 0xFFFFFFFF;
    }

    private static int highOf(fab.celular.gui.DeviceTheme t)
    {
        return t.dark ? 0xFF242A38 : 0xFFEDF0F5;
    }

    private static int mutedOf(fab.celular.gui.DeviceTheme t)
    {
        return t.dark ? 0xFFA3ACBC : 0xFF5B6472;
    }

    /**
     * Which pane `render` draws. `EDITOR` is drawn on top of the roster rather than replacing it.
     */
    private enum Pane { ROSTER, CARD, EDITOR }

    /**
     * What a tapped roster zone does. `tapRoster` switches on these values.
     */
    private enum ZoneKind { GO_CARD, DIAL, STARRED, OWNER_COPY, OWNER_EDIT,
                            OWNER, BLANK_CTA, SAVE_NUMBER }

    /**
     * A tappable rectangle in roster content coordinates, before the scroll offset is applied. The
     * key is a contact number, an empty string, or null when a call-log entry has no number.
     */
    private record Zone(ZoneKind kind, int x, int y, int w, int h, String key) {}

    /**
     * Cleared and refilled by every `drawRoster` call. Only `tapRoster` reads it.
     */
    private final List<Zone> zones = new ArrayList<>();

    private Pane pane = Pane.ROSTER;
    /**
     * The card pane is identified by number only; `drawCard` looks the contact up again each
     * frame.
     */
    private String openedNumber = null;
    private boolean editingExisting = false;
    /**
     * Number of the saved contact being edited; null when adding a new one.
     */
    private String editTargetNumber = null;
    private boolean menuUp = false;
    private boolean findOpen = false;
    /**
     * Live search text. `mountFindField` copies it from the search field while drawing, so the
     * filter follows typing with a one-frame lag.
     */
    private String findText = "";

    private final Motion.Scroll rosterScroll = new Motion.Scroll();
    private final Motion.Scroll cardScroll = new Motion.Scroll();
    /**
     * Whole-pixel scroll offsets cached at draw time. Hover checks inside translated content add
     * them to the pointer y.
     */
    private int rosterPx = 0;
    private int cardPx = 0;

    private final Motion.Timer paneIn = new Motion.Timer();
    /**
     * Direction of the pane slide: +1 enters from the right, -1 from the left.
     */
    private int paneDir = 1;
    private final Motion.Timer editorIn = new Motion.Timer();
    private final Motion.Timer menuIn = new Motion.Timer();
    private final Motion.Timer avatarPop = new Motion.Timer();
    private final Motion.Timer tallyIn = new Motion.Timer();
    private final Motion.Value tabSlide = new Motion.Value(0f, 220, Motion.OUT_CUBIC);
    private final Motion.Value fabSquish = new Motion.Value(0f, 110, Motion.OUT_CUBIC);
    private final Motion.Value verbSquish = new Motion.Value(0f, 110, Motion.OUT_CUBIC);
    private final Motion.Value findGrow = new Motion.Value(0f, 220, Motion.OUT_CUBIC);
    /**
     * Index into `VERB_ORDER` of the action button being pressed, or -1 when none is held.
     */
    private int heldVerb = -1;
    private final Motion.Value glowFade = new Motion.Value(0f, 100, Motion.OUT_CUBIC);
    /**
     * Key of the row whose hover glow is currently fading in.
     */
    private String glowKey = null;

    /**
     * Pointer position at press time. Taps are dispatched with these coordinates, not the release
     * position.
     */
    private double downX;
    private double downY;
    /**
     * Total absolute drag distance since the press. `armed` stays true from press until release.
     */
    private double travel;
    private boolean armed;
    /**
     * Scroll that drag events move. It is null when the press started on the FAB, on an action
     * button, or above the list.
     */
    private Motion.Scroll liveScroll;

    /**
     * Favorite numbers, one set per owner id. Because the map is static, favorites outlive a
     * closed app instance, and each owner keeps a separate set.
     */
    private static final java.util.Map<UUID, Set<String>> PINNED = new java.util.HashMap<>();

    /**
     * Returns the owner's set, creating an empty one the first time it is asked for.
     */
    private static Set<String> pins(AppContext env)
    {
        return PINNED.computeIfAbsent(env.ownerId(), dono -> new HashSet<>());
    }

    /**
     * Drops the favorites of every owner at once.
     */
    public static void esquecerFavoritos()
    {
        PINNED.clear();
    }

    private boolean historyTab = false;
    private TextField nameField = null;
    private TextField numberField = null;
    private TextField findField = null;

    public ContactsApp()
    {
        super("Contacts", 0);
    }

    /**
     * Returns {x, y, w, h} of the app area, starting 22 px below the screen top and ending at the
     * nav bar. For example, screenY 100 and navBarY 400 give top 122 and height 278. The height
     * never goes below 40, even when the nav bar sits higher.
     */
    private static int[] frame(AppContext env)
    {
        DeviceLayout lay = env.layout();
        int top = lay.screenY + 22;
        return new int[] { lay.screenX, top, lay.screenW,
                Math.max(40, lay.navBarY - top) };
    }

    /**
     * Returns the open game screen when it is a `CelularScreen`, otherwise null. Static helpers
     * use it when they have no `AppContext`.
     */
    private static CelularScreen shell()
    {
        return class_310.method_1551().field_1755 instanceof CelularScreen s ? s : null;
    }

    /**
     * Slides the roster in from the right and restarts the owner-card counters from zero.
     */
    @Override public void onOpen(AppContext env)
    {
        beginPane(+1);
        tallyIn.start();
    }

    @Override public void onClose()
    {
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
        // Snaps scrolls and springs to rest, so a reopened app doesn't resume a half-finished
        // motion.
        for (Motion.Scroll s : new Motion.Scroll[] { rosterScroll, cardScroll }) s.snap(0f);
        for (Motion.Value v : new Motion.Value[] {
                glowFade, fabSquish, verbSquish, findGrow }) v.snap(0f);
        rosterPx = 0;
        cardPx = 0;
        // Any failure while detaching widgets from the host is swallowed. The field references are
        // still cleared below.
        try
        {
            CelularScreen host = shell();
            if (host != null)
            {
                for (TextField f : new TextField[] { nameField, numberField, findField })
                    if (f != null) host.removeAppWidget(f);
                host.setFocusedWidget(null);
            }
        }
        catch (Throwable ignored) {}
        nameField = null;
        numberField = null;
        findField = null;
    }

    /**
     * Paints the background, tidies up text fields that no longer belong to the current pane, then
     * draws the pane inside a fade-and-slide transition.
     */
    @Override public void render(AppContext env, int px, int py, float partialTick)
    {
        int[] fr = frame(env);
        int x = fr[0];
        int y = fr[1];
        int w = fr[2];
        int h = fr[3];
        class_332 g = env.graphics();
        g.method_25294(x, y, x + w, y + h, bgOf(env.theme()));

        // Editor fields can outlive the editor, for example after Escape or a commit changes
        // `pane`. They are detached on the next frame.
        if (pane != Pane.EDITOR && (nameField != null || numberField != null))
            dropEditorFields(env);
        // The search field may exist only while the roster is shown with search open. Otherwise it
        // is removed here.
        boolean findAlive = pane == Pane.ROSTER && findOpen;
        if (!findAlive && findField != null)
        {
            dropField(env, findField);
            findField = null;
        }

        // `t` eases from 0 to 1 over 200 ms. The offset starts at 20 * paneDir and shrinks to 0,
        // so with paneDir -1 the content slides in from 20 px to the left.
        float t = paneIn.t(200, Motion.OUT_CUBIC);
        int dx = Math.round((1f - t) * 20f * paneDir);
        // While the editor is open, the roster gets pointer -1,-1, so nothing under the sheet
        // shows hover.
        boolean modal = pane == Pane.EDITOR;

        Motion.withAlpha(g, t, () -> {
            g.method_51448().method_22903();
            g.method_51448().method_46416(dx, 0.0F, 0.0F);
            if (pane == Pane.CARD)
                drawCard(env, x, y, w, h, px, py);
            else
            {
                drawRoster(env, x, y, w, h, modal ? -1 : px, modal ? -1 : py);
                if (modal) drawEditor(env, x, y, w, h, px, py);
            }
            g.method_51448().method_22909();
        });
    }

    /**
     * Records the slide direction and restarts the 200 ms transition used by `render`.
     */
    private void beginPane(int dir)
    {
        paneDir = dir;
        paneIn.start();
    }

    private void zone(ZoneKind kind, int x, int y, int w, int h, String key)
    {
        zones.add(new Zone(kind, x, y, w, h, key));
    }

    /**
     * When the hover moves to a row with a new key, the glow fade restarts from 0, so each newly
     * hovered row fades in. Returns the base colour for rows that are not hovered, and otherwise a
     * blend toward the highlight colour by the fade value.
     */
    private int rowGlow(fab.celular.gui.DeviceTheme t, boolean hovered, String key, int base)
    {
        boolean mine = key.equals(glowKey);
        if (hovered && !mine)
        {
            glowKey = key;
            glowFade.snap(0f);
            glowFade.set(1f);
            mine = true;
        }
        return hovered && mine ? mix(base, highOf(t), Motion.clamp(glowFade.get())) : base;
    }

    /**
     * Sets the scroll limit to the overflow. For example, 600 px of content in a 400 px window
     * gives a maximum of 200; content shorter than the window gives 0.
     */
    private static void fitScroll(Motion.Scroll scroll, int contentH, int windowH)
    {
        scroll.setMax(Math.max(0, contentH - windowH));
    }

    /**
     * Draws the fixed header and tabs, then the scrolled list, then the fixed A–Z strip and FAB.
     * Every tap zone is recorded along the way.
     */
    private void drawRoster(AppContext env, int x, int y, int w, int h, int tx, int ty)
    {
        class_332 g = env.graphics();
        fab.celular.gui.DeviceTheme t = env.theme();
        int accent = corDeDestaque(t);
        int muted = mutedOf(t);
        // Zones are rebuilt from scratch, so the list only ever reflects the roster drawn this
        // frame.
        zones.clear();

        drawTopBar(env, x, y, w, tx, ty);
        drawTabs(env, x, y, w, muted, accent);

        int top = y + LIST_TOP;
        int floorY = y + h;
        rosterPx = rosterScroll.getInt();
        // Clips to the list area below the tabs and shifts content up by the scroll offset.
        // Everything up to the pop uses content coordinates.
        scissorLogical(env, x, top, x + w, floorY);
        g.method_51448().method_22903();
        g.method_51448().method_46416(0.0F, -rosterPx, 0.0F);

        int cursor = top;
        // The calls tab skips the contact query but still builds a bucket map, which is empty, so
        // the A–Z strip stays hidden.
        List<ContactView> people = historyTab ? List.of() : visibleRoster(env);
        Map<Character, List<ContactView>> buckets = bucketByLetter(people);

        if (historyTab) cursor = drawHistory(env, x, cursor, w, h, tx, ty);
        else
        {
            // The owner card and the rail are shown only when no search text is entered.
            if (findText.isEmpty())
            {
                cursor = drawOwnerCard(env, x, cursor, w, tx, ty);
                cursor = drawPinnedStrip(env, x, cursor, w, tx, ty);
            }
            if (people.isEmpty())
                cursor = drawBlankRoster(env, x, cursor, w, h);
            else
                cursor = drawLetterCards(env, x, cursor, w, buckets, tx, ty);
        }

        g.method_51448().method_22909();
        semRecorte(env);

        // The scroll range comes from how far `cursor` advanced, i.e. the height actually drawn
        // this frame.
        fitScroll(rosterScroll, cursor - top, floorY - top);

        // Drawn after the pop and the end of clipping, so the strip and FAB stay put while the
        // list scrolls.
        if (azStripVisible(buckets)) drawAzStrip(env, x, y, w, h, buckets);
        drawFab(env, x, y, w, h, tx, ty, accent);
    }

    /**
     * The A–Z strip appears only on the contacts tab, with no search, and when there are at least
     * three letter groups.
     */
    private boolean azStripVisible(Map<Character, List<ContactView>> buckets)
    {
        return !historyTab && findText.isEmpty() && buckets.size() > 2;
    }

    /**
     * Animates between the title block and an expanding search capsule. `findGrow` runs from 0
     * when closed to 1 when open.
     */
    private void drawTopBar(AppContext env, int x, int y, int w, int tx, int ty)
    {
        class_332 g = env.graphics();
        fab.celular.gui.DeviceTheme t = env.theme();
        int accent = corDeDestaque(t);
        int muted = mutedOf(t);

        findGrow.set(findOpen ? 1f : 0f);
        float s = Motion.clamp(findGrow.get());

        // The title fades out as search opens and slides up to PAD pixels left. Once `s` reaches
        // 0.999 it is no longer drawn.
        if (s < 0.999f)
        {
            Motion.withAlpha(g, 1f - s, () -> {
                drawScaled(g, Fonts.bold(), "Contacts",
                        x + PAD - Math.round(s * PAD), y + 9, 1.6f, t.onSurface);
                int total = peopleCount(env);
                int on = onlineCount(env);
                // For example, 3 contacts with 1 online reads "3 people · 1 online". With no
                // contacts an invitation is shown instead.
                String sub = total == 0
                        ? "Your contacts start here"
                        : total + (total == 1 ? " person" : " people")
                                + (on > 0 ? " · " + on + " online" : "");
                drawScaled(g, env.font(), sub, x + PAD, y + 27, 0.85f, muted);
            });
        }

        // The capsule grows with `s`. For example, w = 200 gives a full width of (200 - 24 - 36) =
        // 140 px, and nothing is drawn while it is 8 px or narrower.
        int fieldW = Math.round((w - PAD * 2 - 36) * s);
        int fieldX = x + w - PAD - 32 - fieldW;
        if (fieldW > 8)
        {
            softCapsule(g, fieldX, y + 8, fieldW + 32, 30, withAlpha(highOf(t), 255));
            sprite(g, SocialIcons.Contatos.SEARCH, fieldX + 16, y + 23, 12,
                    s > 0.6f ? accent : muted);
            // The text field exists only while search is open on the roster. It is remounted or
            // moved each frame to follow the capsule.
            if (findOpen && pane == Pane.ROSTER)
            {
                mountFindField(env, fieldX + 30, y + 19, fieldW - 4, 12);
                sprite(g, SocialIcons.Contatos.CLOSE, x + w - PAD - 14, y + 23, 11, muted);
            }
        }
        // The round search button shows only while the capsule is less than half open. Its 36 px
        // box is the same one `tapRoster` tests.
        if (s < 0.5f)
        {
            boolean hov = inside(tx, ty, x + w - PAD - 33, y + 5, 36, 36);
            disc(g, x + w - PAD - 15, y + 23, 15,
                    hov ? highOf(t) : withAlpha(highOf(t), 190));
            sprite(g, SocialIcons.Contatos.SEARCH, x + w - PAD - 15, y + 23, 13, t.onSurface);
        }
    }

    private static final String[] TAB_TEXT = { "People", "Calls" };

    /**
     * Draws a two-cell segmented control with an accent pill that slides to the active tab.
     */
    private void drawTabs(AppContext env, int x, int y, int w, int muted, int accent)
    {
        class_332 g = env.graphics();
        fab.celular.gui.DeviceTheme t = env.theme();

        int segX = x + PAD;
        int segY = y + SEG_Y;
        int segW = w - PAD * 2;

        roundedPanel(g, segX, segY, segW, SEG_H, 14, surfOf(t), 0);

        int cellW = segW / TAB_TEXT.length;
        int active = historyTab ? 1 : 0;
        tabSlide.set(active);
        // `tabSlide` eases toward 0 or 1. The pill's x moves from segX + 3 to segX + cellW as it
        // does.
        int pillX = segX + 3 + Math.round(tabSlide.get() * (cellW - 3));
        roundedPanel(g, pillX, segY + 3, cellW, SEG_H - 6, 11, accent, 0);

        class_2960[] ico = {
                SocialIcons.Contatos.ID_CARD, SocialIcons.Contatos.CLOCK };
        for (int i = 0; i < TAB_TEXT.length; i++)
        {
            boolean on = i == active;
            int fg = on ? ON_ACCENT : muted;
            // Centres icon and label together: the label width plus 16 px for the icon, split
            // evenly on both sides of the cell.
            int startX = segX + i * cellW
                    + (cellW - env.font().method_1727(TAB_TEXT[i]) - 16) / 2;
            sprite(g, ico[i], startX + 6, segY + 14, 12, fg);
            draw(g, on ? Fonts.bold() : env.font(), TAB_TEXT[i],
                    startX + 16, segY + 10, fg);
        }
    }

    /**
     * Draws the owner hero card: gradient, avatar, number, name, copy/edit chips and animated
     * counters. Returns the cursor below it plus the gap.
     */
    private int drawOwnerCard(AppContext env, int x, int cursor, int w, int tx, int ty)
    {
        class_332 g = env.graphics();
        fab.celular.gui.DeviceTheme t = env.theme();
        int accent = corDeDestaque(t);
        int hx = x + PAD;
        int hw = w - PAD * 2;

        ownerGradient(g, hx, cursor, hw, HERO_H, 20, cursor, accent, bgOf(t));

        String ownerName = env.snapshot().ownerName();
        Avatars.draw(env, env.ownerId(), ownerName, env.snapshot().profilePhoto(),
                hx + 14, cursor + 14, 44, 0);
        // Paints the avatar's square corners with the same per-row gradient colours as the card,
        // so the avatar looks round.
        roundAvatarOnOwner(g, hx + 14, cursor + 14, 44, cursor, accent);
        ring(g, hx + 14 + 22, cursor + 14 + 22, 23, 2, withAlpha(0xFFFFFFFF, 70));

        int textX = hx + 14 + 44 + 10;
        drawScaled(g, Fonts.bold(), "MY NUMBER", textX, cursor + 16, 0.85f,
                withAlpha(0xFFFFFFFF, 200));
        drawScaled(g, Fonts.bold(), Numbers.formatar(env.snapshot().phoneNumber()),
                textX, cursor + 26, 1.6f, 0xFFFFFFFF);
        drawScaled(g, env.font(), fit(env.font(), ownerName, (int) (hw - 88 / 0.85f)),
                textX, cursor + 46, 0.85f, withAlpha(0xFFFFFFFF, 210));
        // The whole-card `OWNER` zone is added before the chip zones. `tapRoster` scans in
        // reverse, so the chips win where they overlap it.
        zone(ZoneKind.OWNER, hx, cursor, hw, HERO_H, "");

        int by = cursor + 12;
        int[] chipX = { hx + hw - 34 * 2, hx + hw - 34 };
        class_2960[] chipIco = {
                SocialIcons.Contatos.COPY, SocialIcons.Contatos.PENCIL };
        ZoneKind[] chipDoes = { ZoneKind.OWNER_COPY, ZoneKind.OWNER_EDIT };
        for (int i = 0; i < chipX.length; i++)
        {
            // The pointer y is shifted by `rosterPx` because this content is drawn translated by
            // the scroll offset.
            boolean hov = inside(tx, ty + rosterPx, chipX[i] - 13, by, 26, 26);
            softBox(g, chipX[i] - 13, by, 26, 26, 13,
                    withAlpha(0xFFFFFFFF, hov ? 105 : 60));
            sprite(g, chipIco[i], chipX[i], by + 13, 13, 0xFFFFFFFF);
            zone(chipDoes[i], chipX[i] - 15, by - 2, 30, 30, "");
        }

        // Counters count up over 600 ms. For example, 10 contacts at progress 0.5 show 5.
        float progress = tallyIn.t(600, Motion.OUT_CUBIC);
        int[] values = { peopleCount(env), pinnedCount(env), onlineCount(env) };
        String[] labels = { values[0] == 1 ? "CONTACT" : "CONTACTS",
                values[1] == 1 ? "FAVORITE" : "FAVORITES", "ONLINE" };
        int cellW = (hw - 28) / values.length;
        for (int i = 0; i < values.length; i++)
        {
            int cxCell = hx + 14 + i * cellW;
            if (i > 0)
                g.method_25294(cxCell - 6, cursor + 66, cxCell - 5, cursor + 86,
                        withAlpha(0xFFFFFFFF, 60));
            String v = String.valueOf(Math.round(values[i] * progress));
            drawScaled(g, Fonts.bold(), v, cxCell, cursor + 62, 1.2f, 0xFFFFFFFF);
            drawScaled(g, env.font(), labels[i], cxCell, cursor + 78, 0.85f,
                    withAlpha(0xFFFFFFFF, 190));
        }
        return cursor + HERO_H + HERO_GAP;
    }

    /**
     * Draws up to five avatars: favorites when any exist, otherwise online contacts. Returns the
     * cursor unchanged when there are neither, which matches the condition in `headBlockH`.
     */
    private int drawPinnedStrip(AppContext env, int x, int cursor, int w, int tx, int ty)
    {
        class_332 g = env.graphics();
        fab.celular.gui.DeviceTheme t = env.theme();

        // Favorites keep snapshot order and are not trimmed here; the drawing loop shows only the
        // first five. The online fallback is trimmed to five.
        List<ContactView> strip = env.snapshot().contacts().stream()
                .filter(cv -> pins(env).contains(cv.number()))
                .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
        boolean isFav = !strip.isEmpty();
        if (!isFav)
        {
            for (ContactView c : env.snapshot().contacts())
                if (c.online()) strip.add(c);
            while (strip.size() > 5) strip.remove(strip.size() - 1);
        }
        if (strip.isEmpty()) return cursor;

        drawScaled(g, Fonts.bold(), isFav ? "FAVORITES" : "ONLINE NOW", x + PAD + 2,
                cursor, 0.85f, mutedOf(t));
        int rowY = cursor + 12;
        for (int i = 0; i < Math.min(strip.size(), 5); i++)
        {
            ContactView c = strip.get(i);
            // Slot centre. For example, i = 0 gives x + 12 + 30 - 6 = x + 36.
            int slotMid = x + PAD + i * RAIL_SLOT + RAIL_SLOT / 2 - 6;
            int avX = slotMid - RAIL_AV / 2;
            String who = titleOf(c);

            boolean hov = inside(tx, ty + rosterPx, avX - 4, rowY - 2,
                    RAIL_AV + 8, RAIL_AV + 18);
            if (hov)
                softBox(g, avX - 6, rowY - 4, RAIL_AV + 12, RAIL_AV + 24, 14,
                        withAlpha(highOf(t), 200));
            // The carving colour matches whatever is behind the avatar, so it blends with both the
            // hover box and the page.
            int behind = hov ? highOf(t) : bgOf(t);

            Avatars.draw(env, c.contactId(), who, c.photo(), avX, rowY, RAIL_AV, 0);
            roundAvatar(g, avX, rowY, RAIL_AV, behind);
            ring(g, slotMid, rowY + RAIL_AV / 2, RAIL_AV / 2 + 2, 2,
                    isFav ? withAlpha(GOLD, 210) : withAlpha(ONLINE, 210));
            if (c.online())
            {
                disc(g, avX + RAIL_AV - 7, rowY + RAIL_AV - 7, 6, bgOf(t));
                disc(g, avX + RAIL_AV - 7, rowY + RAIL_AV - 7, 4, ONLINE);
            }
            textoEscaladoNoCentro(g, env.font(),
                    fit(env.font(), shortName(who), RAIL_SLOT + 10),
                    slotMid, rowY + RAIL_AV + 4, 0.85f, mutedOf(t));
            zone(ZoneKind.GO_CARD, avX - 6, rowY - 4, RAIL_AV + 12, RAIL_AV + 24, c.number());
        }
        return cursor + RAIL_H;
    }

    /**
     * Draws a letter chip and a rounded card per bucket, with one 52 px row per contact. A hint
     * card follows when the list is short. Returns the cursor below everything.
     */
    private int drawLetterCards(AppContext env, int x, int cursor, int w,
                                Map<Character, List<ContactView>> buckets, int tx, int ty)
    {
        class_332 g = env.graphics();
        fab.celular.gui.DeviceTheme t = env.theme();
        int accent = corDeDestaque(t);

        int cardX = x + PAD;
        // Cards shrink by the strip width plus 2 when the A–Z strip is shown, so rows don't run
        // under the letters.
        int cardW = w - PAD * 2 - (azStripVisible(buckets) ? AZ_W + 2 : 0);

        int headcount = 0;
        for (var bucket : buckets.entrySet())
        {
            String letter = String.valueOf(bucket.getKey());
            int chipW = env.font().method_1727(letter) + 16;
            softCapsule(g, cardX, cursor, chipW, 16, withAlpha(accent, 46));
            textoEscaladoNoCentro(g, Fonts.bold(), letter, cardX + chipW / 2, cursor + 4,
                    0.85f, accent);
            cursor += LETTER_H;

            List<ContactView> rows = bucket.getValue();
            headcount += rows.size();
            int cardH = rows.size() * ROW_H;
            cardShadow(g, t, cardX, cursor, cardW, cardH, 16);
            roundedPanel(g, cardX, cursor, cardW, cardH, 16, surfOf(t), 0);

            int ry = cursor;
            for (int i = 0; i < rows.size(); i++)
            {
                // Every row except the first in a card gets a divider line.
                drawPersonRow(env, cardX, ry, cardW, rows.get(i), tx, ty, i > 0);
                ry += ROW_H;
            }
            cursor += cardH + GROUP_GAP;
        }

        // With fewer than four people shown and no search, a hint card is added. Its `BLANK_CTA`
        // zone opens the new-contact editor.
        if (headcount < 4 && findText.isEmpty())
        {
            int cardH = 56;
            softBox(g, cardX, cursor, cardW, cardH, 16, withAlpha(surfOf(t), 170));
            softBox(g, cardX + 12, cursor + 14, 28, 28, 10, withAlpha(accent, 42));
            sprite(g, SocialIcons.Contatos.PERSON_ADD, cardX + 26, cursor + 28, 15, accent);
            draw(g, Fonts.bold(), "Just getting started", cardX + 50, cursor + 16, t.onSurface);
            drawScaled(g, env.font(),
                    fit(env.font(), "Tap New contact to save more people.", (int) ((cardW - 62) / 0.85f)),
                    cardX + 50, cursor + 30, 0.85f, mutedOf(t));
            zone(ZoneKind.BLANK_CTA, cardX, cursor, cardW, cardH, "");
            cursor += cardH + GROUP_GAP;
        }
        return cursor + PAD;
    }

    /**
     * One contact row: glow, avatar with favorite star, name, online or number line, and a call
     * button. It registers a `DIAL` zone and a `GO_CARD` zone.
     */
    private void drawPersonRow(AppContext env, int rowX, int y, int rowW,
                               ContactView c, int tx, int ty, boolean divider)
    {
        class_332 g = env.graphics();
        fab.celular.gui.DeviceTheme t = env.theme();
        int accent = corDeDestaque(t);
        // Rows without a number still get a non-null key, used for glow tracking and both zones.
        String key = c.number() != null ? c.number() : "?";
        // The hover area stops 44 px before the right edge, so pointing at the call button doesn't
        // glow the row.
        boolean hovered = inside(tx, ty + rosterPx, rowX, y, rowW - 44, ROW_H);
        int bg = rowGlow(t, hovered, key, surfOf(t));
        if (bg != surfOf(t)) softBox(g, rowX + 2, y + 2, rowW - 4, ROW_H - 4, 12, bg);

        if (divider) g.method_25294(rowX + 58, y, rowX + rowW - PAD, y + 1, withAlpha(mutedOf(t), 40));

        String who = titleOf(c);
        Avatars.draw(env, c.contactId(), who, c.photo(), rowX + PAD, y + 8, 36, bg);
        if (pins(env).contains(c.number()))
        {
            disc(g, rowX + PAD + 32, y + 14, 7, bg);
            sprite(g, SocialIcons.Contatos.STAR_FILLED, rowX + PAD + 32, y + 14, 10, GOLD);
        }
        draw(g, Fonts.bold(), fit(env.font(), who, rowW - 58 - 44), rowX + 58, y + 13, t.onSurface);
        if (c.online())
        {
            disc(g, rowX + 61, y + 30, 3, ONLINE);
            drawScaled(g, env.font(), "Online now", rowX + 68, y + 26, 0.85f, ONLINE);
        }
        else
            drawScaled(g, env.font(), Numbers.formatar(c.number()), rowX + 58, y + 26, 0.85f, mutedOf(t));

        int callBtn = rowX + rowW - 30;
        boolean callHover = inside(tx, ty + rosterPx, callBtn - 14, y + 12, 28, 28);
        disc(g, callBtn, y + 26, 14, callHover ? accent : withAlpha(accent, 42));
        sprite(g, SocialIcons.Contatos.PHONE_FILLED, callBtn, y + 26, 13,
                callHover ? v2OnAccent(accent) : accent);
        // The `GO_CARD` zone ends at rowW - 40 and the `DIAL` zone starts at rowW - 46. In that 6
        // px overlap, reverse-order lookup picks `GO_CARD`.
        zone(ZoneKind.DIAL, callBtn - 16, y + 10, 32, 32, key);
        zone(ZoneKind.GO_CARD, rowX, y, rowW - 40, ROW_H, key);
    }

    private static class_2960 callGlyph(boolean missed)
    {
        return missed ? SocialIcons.Contatos.CALL_MISSED : SocialIcons.Contatos.CALL_IN;
    }

    /**
     * Relative age from elapsed whole minutes. For example, 0 min gives `justNow`, 45 gives "45
     * min ago", and 125 gives "2h ago".
     */
    private static String sinceLabel(long whenMs, String justNow)
    {
        long mins = (System.currentTimeMillis() - whenMs) / 60000L;
        if (mins < 1) return justNow;
        return mins < 60 ? mins + " min ago" : (mins / 60) + "h ago";
    }

    /**
     * Draws the recent-calls card: one 40 px row per call, with a Call button and tap zones. With
     * no calls it draws a blank state whose button returns to the People tab.
     */
    private int drawHistory(AppContext env, int x, int cursor, int w, int h, int tx, int ty)
    {
        class_332 g = env.graphics();
        fab.celular.gui.DeviceTheme t = env.theme();
        int accent = corDeDestaque(t);

        List<DeviceClient.RecentCall> log = DeviceClient.recentCalls();
        if (log.isEmpty())
            return drawBlankState(env, x, cursor, w, h,
                    SocialIcons.Contatos.CLOCK, "No calls yet",
                    "When you call someone, the history shows up here.",
                    "View people", SocialIcons.Contatos.ID_CARD);

        drawScaled(g, Fonts.bold(), "HISTORY", x + PAD + 2, cursor, 0.85f, mutedOf(t));
        cursor += 14;
        int cardX = x + PAD;
        int cardW = w - PAD * 2;
        // Card height is rows × 40 + 8. For example, 3 calls give 128 px.
        int cardH = log.size() * CALL_ROW_H + 8;
        int firstRow = cursor + 4;
        cardShadow(g, t, cardX, cursor, cardW, cardH, 16);
        roundedPanel(g, cardX, cursor, cardW, cardH, 16, surfOf(t), 0);
        int ry = firstRow;
        for (DeviceClient.RecentCall call : log)
        {
            // Calls are matched to a saved contact by player id, to show that contact's name and
            // photo instead of the logged name.
            ContactView known = byPlayer(env, call.participantId());
            boolean missed = call.missed();
            if (ry > firstRow)
                g.method_25294(cardX + 50, ry, cardX + cardW - PAD, ry + 1, withAlpha(mutedOf(t), 34));
            String who = known != null ? titleOf(known) : call.name();
            Avatars.draw(env, call.participantId(), who,
                    known == null ? null : known.photo(), cardX + 10, ry + 6, 28, surfOf(t));
            sprite(g, callGlyph(missed), cardX + 46, ry + 15, 11,
                    missed ? DANGER : call.accepted() ? ONLINE : mutedOf(t));
            String kind = "group".equalsIgnoreCase(call.kind()) ? " · group" : "";
            draw(g, Fonts.bold(), fit(env, who + kind, cardW - 130), cardX + 56, ry + 8, t.onSurface);
            drawScaled(g, env.font(), outcomeLabel(call) + " · " + sinceLabel(call.whenMs(), "just now"),
                    cardX + 56, ry + 21, 0.85f, mutedOf(t));
            int bw = 54;
            int bx = cardX + cardW - bw - 10;
            boolean hov = inside(tx, ty + rosterPx, bx, ry + 6, bw, 26);
            int fg = hov ? v2OnAccent(accent) : accent;
            softCapsule(g, bx, ry + 6, bw, 26, hov ? accent : withAlpha(accent, 42));
            sprite(g, SocialIcons.Contatos.PHONE_FILLED, bx + 16, ry + 19, 11, fg);
            drawScaled(g, Fonts.bold(), "Call", bx + 24, ry + 15, 0.85f, fg);
            // The key is the contact's number, else the call's own number if it isn't blank, else
            // null. A `DIAL` zone is added in every case; tapping one with a null key shows a
            // toast instead of dialing.
            String key = known != null ? known.number() : blankToNull(call.number());
            zone(ZoneKind.DIAL, bx, ry + 4, bw, 30, key);
            // A known contact opens its card. An unknown caller with a number opens the editor
            // prefilled. A caller with no number has only the Call button.
            if (known != null)
                zone(ZoneKind.GO_CARD, cardX, ry, cardW - bw - 14, CALL_ROW_H, key);
            else if (key != null)
                zone(ZoneKind.SAVE_NUMBER, cardX, ry, cardW - bw - 14, CALL_ROW_H, key);
            ry += CALL_ROW_H;
        }
        return cursor + cardH + 16;
    }

    /**
     * `accepted` is checked first, so a call flagged both accepted and missed reads "Answered".
     */
    private static String outcomeLabel(DeviceClient.RecentCall call)
    {
        return call.accepted() ? "Answered" : call.missed() ? "Missed" : "No answer";
    }

    private static String blankToNull(String s)
    {
        return s == null || s.isBlank() ? null : s;
    }

    /**
     * Centred icon, title, hint, an optional pill button and two placeholder bars. Returns the
     * bottom cursor: top + 200 without a button, top + 240 with one.
     */
    private int drawBlankState(AppContext env, int x, int cursor, int w, int h,
                               class_2960 ico, String title,
                               String hint, String action, class_2960 actionIco)
    {
        class_332 g = env.graphics();
        fab.celular.gui.DeviceTheme t = env.theme();
        int accent = corDeDestaque(t);
        // Pushes the content down by a twelfth of the frame height, but at least 16 px.
        int top = cursor + Math.max(16, h / 12);
        disc(g, x + w / 2, top + 22, 26, withAlpha(accent, 40));
        disc(g, x + w / 2, top + 22, 22, bgOf(t));
        sprite(g, ico, x + w / 2, top + 22, 24, accent);
        textoEscaladoNoCentro(g, Fonts.bold(), title, x + w / 2, top + 92, 1.2f, t.onSurface);
        drawCentered(env, fit(env, hint, w - 40), x, top + 110, w, mutedOf(t));
        if (action != null)
        {
            int bw = env.font().method_1727(action) + 44;
            int bx = x + (w - bw) / 2;
            int by = top + 130;
            pill(g, bx, by, bw, 36, accent);
            sprite(g, actionIco, bx + 20, by + 18, 13, v2OnAccent(accent));
            draw(g, Fonts.bold(), action, bx + 32, by + 14, v2OnAccent(accent));
            zone(ZoneKind.BLANK_CTA, bx, by, bw, 36, "");
        }
        int gy = top + (action == null ? 150 : 190);
        for (int i = 0; i < 2; i++)
        {
            softBox(g, x + PAD + 24, gy, w - PAD * 2 - 48, 16, 8, withAlpha(surfOf(t), 150));
            disc(g, x + PAD + 36, gy + 8, 6, withAlpha(mutedOf(t), 45));
            softCapsule(g, x + PAD + 48, gy + 5, 70 - i * 18, 6, withAlpha(mutedOf(t), 45));
            gy += 22;
        }
        return top + (action == null ? 200 : 240);
    }

    /**
     * A search with no matches offers no button (`action` is null). An empty roster offers "New
     * contact".
     */
    private int drawBlankRoster(AppContext env, int x, int cursor, int w, int h)
    {
        boolean searching = !findText.isEmpty();
        return drawBlankState(env, x, cursor, w, h,
                searching ? SocialIcons.Contatos.SEARCH : SocialIcons.Contatos.PERSON_ADD,
                searching ? "No matches" : "No contacts yet",
                searching ? "Try another name or part of the number."
                        : "Saved contacts show up here, in alphabetical order.",
                searching ? null : "New contact", SocialIcons.Contatos.PERSON_ADD);
    }

    /**
     * Draws one letter per bucket down the right edge and highlights the group currently at the
     * top of the list.
     */
    private void drawAzStrip(AppContext env, int x, int y, int w, int h,
                             Map<Character, List<ContactView>> buckets)
    {
        class_332 g = env.graphics();
        fab.celular.gui.DeviceTheme t = env.theme();
        int accent = corDeDestaque(t);
        int count = buckets.size();
        int[] rail = azStripBox(y, h, count);
        // Each letter gets an equal share of the rail. For example, a 70 px rail with 5 letters
        // gives 14 px slots.
        int slot = rail[1] / Math.max(1, count);
        int stripX = azStripX(x, w);
        int active = letterAtTop(env, buckets);
        int i = 0;
        for (Character letter : buckets.keySet())
        {
            // Centres an 8 px glyph vertically in its slot.
            int ly = rail[0] + i * slot + (slot - 8) / 2;
            boolean on = i++ == active;
            if (on) softCapsule(g, stripX - 1, ly - 3, AZ_W + 2, 14, withAlpha(accent, 60));
            textoEscaladoNoCentro(g, on ? Fonts.bold() : env.font(), String.valueOf(letter),
                    stripX + AZ_W / 2, ly, 0.85f, on ? accent : withAlpha(mutedOf(t), 190));
        }
    }

    private static int azStripX(int x, int w)
    {
        return x + w - PAD - AZ_W / 3;
    }

    /**
     * Returns {top, height} of the rail, 14 px per letter but capped by the frame. For example, h
     * = 400 with 5 letters gives min(400 - 82 - 40, 70) = 70. The height is never below one 14 px
     * slot.
     */
    private static int[] azStripBox(int y, int h, int letters)
    {
        int slot = AZ_W + 2;
        int total = Math.min(h - LIST_TOP - 40, letters * slot);
        return new int[] { y + LIST_TOP + 16, Math.max(slot, total) };
    }

    /**
     * Returns each group's offset from the list top, which doubles as the scroll position that
     * brings it to the top. It mirrors `drawLetterCards`. For example, a 180 px head block and a
     * first group of 2 rows put the second group at 180 + 22 + 104 + 10 = 316.
     */
    private int[] groupTops(AppContext env, Map<Character, List<ContactView>> buckets)
    {
        int[] tops = new int[buckets.size()];
        int cursor = headBlockH(env);
        int i = 0;
        for (List<ContactView> rows : buckets.values())
        {
            tops[i++] = cursor;
            cursor += LETTER_H + rows.size() * ROW_H + GROUP_GAP;
        }
        return tops;
    }

    /**
     * Returns the index of the last group starting within 8 px below the scroll target. Using the
     * target lets the highlight jump as soon as a scroll begins.
     */
    private int letterAtTop(AppContext env, Map<Character, List<ContactView>> buckets)
    {
        int scroll = Math.round(rosterScroll.target());
        int[] tops = groupTops(env, buckets);
        int best = 0;
        for (int i = 0; i < tops.length; i++)
            if (tops[i] <= scroll + 8) best = i;
        return best;
    }

    /**
     * Height drawn above the letter groups: the owner card, plus the rail when any contact is
     * online or pinned. Both are skipped on the calls tab or while searching.
     */
    private int headBlockH(AppContext env)
    {
        if (historyTab || !findText.isEmpty()) return 0;
        int acc = HERO_H + HERO_GAP;
        for (ContactView c : env.snapshot().contacts())
            if (c.online() || pins(env).contains(c.number())) return acc + RAIL_H;
        return acc;
    }

    /**
     * Draws the New contact pill at a fixed position. While pressed it shrinks toward 94% around
     * its centre.
     */
    private void drawFab(AppContext env, int x, int y, int w, int h, int tx, int ty, int accent)
    {
        class_332 g = env.graphics();
        int[] fab = fabBox(x, y, w, h);

        boolean hover = inside(tx, ty, fab[0], fab[1], fab[2], fab[3]);

        g.method_51448().method_22903();
        Motion.scaleAround(g, fab[0] + fab[2] / 2f, fab[1] + fab[3] / 2f,
                1f - 0.06f * Motion.clamp(fabSquish.get()));

        softCapsule(g, fab[0] - 3, fab[1] - 2, fab[2] + 6, fab[3] + 6,
                withAlpha(accent, hover ? 70 : 42));
        pill(g, fab[0], fab[1], fab[2], fab[3], accent);
        int on = v2OnAccent(accent);
        sprite(g, SocialIcons.Contatos.PLUS, fab[0] + 24, fab[1] + fab[3] / 2, 14, on);
        draw(g, Fonts.bold(), "New contact", fab[0] + 38, fab[1] + 15, on);

        g.method_51448().method_22909();
    }

    /**
     * Returns {x, y, w, h} of the FAB, 12 px from the right and 14 px above the frame bottom. Both
     * `mouseClicked` and `tapRoster` use it.
     */
    private static int[] fabBox(int x, int y, int w, int h)
    {
        return new int[] { x + w - PAD - FAB_W, y + h - 14 - FAB_H, FAB_W, FAB_H };
    }

    /**
     * Draws the contact card pane: a parallax cover, an avatar that pops in, the name, number and
     * status, the action buttons, an info card and this contact's call history. Back, star and
     * more buttons stay fixed on top, with the menu sheet last.
     */
    private void drawCard(AppContext env, int x, int y, int w, int h, int tx, int ty)
    {
        class_332 g = env.graphics();
        fab.celular.gui.DeviceTheme t = env.theme();
        ContactView person = byNumber(env, openedNumber);
        // If the opened number is no longer in the snapshot, for example after deletion, the app
        // falls back to the roster and draws nothing this frame.
        if (person == null)
        {
            pane = Pane.ROSTER;
            openedNumber = null;
            return;
        }
        int accent = corDeDestaque(t);
        int muted = mutedOf(t);
        String displayName = titleOf(person);
        boolean fav = pins(env).contains(person.number());

        int cardCeil = y;
        int cardFloor = y + h;
        cardPx = cardScroll.getInt();
        scissorLogical(env, x, cardCeil, x + w, cardFloor);
        g.method_51448().method_22903();
        g.method_51448().method_46416(0.0F, -cardPx, 0.0F);

        // The cover is shifted down by half the scroll, so it moves at half the content speed. The
        // net shift is -cardPx/2.
        int par = cardPx / 2;
        g.method_25296(x, y + par, x + w, y + COVER_H + par,
                tone(accent, 1.15f), tone(accent, 0.62f));

        int avX = x + PAD + 4;
        int avY = y + COVER_H - D_AV / 2;
        // The avatar scales from 84% to full size over 280 ms with an overshooting ease.
        float pop = avatarPop.t(280, Motion.OUT_BACK);
        g.method_51448().method_22903();
        Motion.scaleAround(g, avX + D_AV / 2f, avY + D_AV / 2f, 0.84f + 0.16f * pop);
        Avatars.draw(env, person.contactId(), displayName, person.photo(), avX, avY, D_AV, 0);
        // The avatar straddles the cover's bottom edge. Rows over the cover are carved with the
        // cover gradient, rows below with the page colour.
        roundAvatarOnCover(g, avX, avY, D_AV, y + par, accent, bgOf(t));
        ring(g, avX + D_AV / 2, avY + D_AV / 2, D_AV / 2 + 2, 2, withAlpha(0xFFFFFFFF, 170));
        if (fav)
        {
            disc(g, avX + D_AV - 12, avY + 10, 11, bgOf(t));
            disc(g, avX + D_AV - 12, avY + 10, 9, GOLD);
            sprite(g, SocialIcons.Contatos.STAR_FILLED, avX + D_AV - 12, avY + 10, 11, 0xFF201A00);
        }
        g.method_51448().method_22909();

        int infoX = avX + D_AV + 12;
        // Available width divided by the 1.2 text scale, so the scaled name fits.
        int nameMax = (int) ((x + w - PAD - infoX) / 1.2f);
        drawScaled(g, Fonts.bold(), fit(env.font(), displayName, nameMax),
                infoX, y + COVER_H + 5, 1.2f, t.onSurface);
        String numStr = Numbers.formatar(person.number());
        draw(env, fit(env.font(), numStr, x + w - PAD - infoX), infoX, y + COVER_H + 22, muted);
        String statusText = person.online() ? "Online now" : "Offline";
        int stW = env.font().method_1727(statusText) + 20;
        softCapsule(g, infoX, y + COVER_H + 34, stW, 16,
                withAlpha(person.online() ? ONLINE : muted, 40));
        disc(g, infoX + 9, y + COVER_H + 42, 3, person.online() ? ONLINE : muted);
        drawScaled(g, env.font(), statusText, infoX + 15, y + COVER_H + 38, 0.85f,
                person.online() ? ONLINE : muted);

        drawVerbs(env, x, y + D_ACTIONS, w, tx, ty, accent);

        int cardX = x + PAD;
        int cardW = w - PAD * 2;
        cardShadow(g, t, cardX, y + D_INFO, cardW, D_INFO_H, 16);
        roundedPanel(g, cardX, y + D_INFO, cardW, D_INFO_H, 16, surfOf(t), 0);
        class_2960[] icons = {
                SocialIcons.Contatos.PHONE, SocialIcons.Contatos.PENCIL,
                SocialIcons.Contatos.ID_CARD, SocialIcons.Contatos.ONLINE };
        String[][] rows = {
                { "Number", Numbers.formatarInternacional(person.number()) },
                { "Nickname", blank(person.customName(), "No nickname") },
                { "Profile", person.registered() ? "Server player" : "External number" },
                { "Status", person.online() ? "Online now" : "Offline" } };
        // The last info row shows live status and is tinted by online state instead of the accent.
        int live = rows.length - 1;
        for (int i = 0; i < rows.length; i++)
        {
            int ry = y + D_INFO + 8 + i * INFO_ROW_H;
            int fg = i == live ? (person.online() ? ONLINE : muted) : accent;
            if (i > 0) g.method_25294(cardX + 48, ry, cardX + cardW - PAD, ry + 1, withAlpha(muted, 34));
            softBox(g, cardX + 12, ry + 7, 24, 24, 8, withAlpha(accent, 38));
            sprite(g, icons[i], cardX + 24, ry + 19, 13, fg);
            drawScaled(g, env.font(), rows[i][0].toUpperCase(java.util.Locale.ROOT),
                    cardX + 46, ry + 8, 0.85f, muted);
            draw(g, Fonts.bold(), fit(env.font(), rows[i][1], cardW - 70),
                    cardX + 46, ry + 19, i == live && person.online() ? ONLINE : t.onSurface);
        }

        int callsY = y + D_CALLS;
        drawScaled(g, Fonts.bold(), "CALLS WITH " + shortName(displayName).toUpperCase(java.util.Locale.ROOT),
                cardX + 2, callsY, 0.85f, muted);
        callsY += 14;
        UUID who = person.contactId();
        // Keeps only one-to-one calls with this contact's player id. A contact without an id shows
        // the empty message.
        List<DeviceClient.RecentCall> ours = DeviceClient.recentCalls().stream()
                .filter(rc -> who != null && who.equals(rc.participantId())
                        && !"group".equalsIgnoreCase(rc.kind()))
                .toList();
        // 44 px for the empty message, otherwise 32 px per call plus 8. For example, 2 calls give
        // 72 px.
        int histH = ours.isEmpty() ? 44 : ours.size() * 32 + 8;
        cardShadow(g, t, cardX, callsY, cardW, histH, 16);
        roundedPanel(g, cardX, callsY, cardW, histH, 16, surfOf(t), 0);
        if (ours.isEmpty())
            drawScaled(g, env.font(), "You haven't talked here yet.",
                    cardX + 14, callsY + 17, 0.85f, muted);
        else
        {
            int ry = callsY + 4;
            for (DeviceClient.RecentCall call : ours)
            {
                boolean missed = call.missed();
                sprite(g, callGlyph(missed), cardX + 22, ry + 16, 12,
                        missed ? DANGER : call.accepted() ? ONLINE : muted);
                draw(g, env.font(), outcomeLabel(call), cardX + 38, ry + 12,
                        missed ? DANGER : t.onSurface);
                drawRight(env, sinceLabel(call.whenMs(), "just now"),
                        cardX + cardW - 14, ry + 12, muted);
                ry += 32;
            }
        }
        int contentEnd = callsY + histH + 24;
        g.method_51448().method_22909();
        semRecorte(env);

        // Drawn after the pop, so these buttons stay fixed over scrolled content. `tapCard` tests
        // matching rectangles: star at w - 88 and more at w - 54, each 30 px wide.
        softCapsule(g, x + 10, y + 10, BACK_W, 26, 0x66000000);
        sprite(g, SocialIcons.Contatos.CHEVRON, x + 20, y + 23, 11, 0xFFFFFFFF);
        draw(env, "Back", x + 27, y + 19, 0xFFFFFFFF);

        int starX = x + w - 74;
        int moreX = x + w - 40;
        softBox(g, starX - 13, y + 10, 26, 26, 13, 0x66000000);
        sprite(g, fav ? SocialIcons.Contatos.STAR_FILLED : SocialIcons.Contatos.STAR,
                starX, y + 23, 13, fav ? 0xFFFFC93C : 0xFFFFFFFF);
        softBox(g, moreX - 13, y + 10, 26, 26, 13, 0x66000000);
        sprite(g, SocialIcons.Contatos.MORE, moreX, y + 23, 13, 0xFFFFFFFF);

        fitScroll(cardScroll, contentEnd - cardCeil, cardFloor - cardCeil);

        // The menu sheet is drawn last so it covers everything, including the fixed buttons.
        if (menuUp) drawMenu(env, x, y, w, h, tx, ty, person, fav);
    }

    private enum Verb { DIAL, CHAT, PIN, EDIT, DROP, VIDEO }

    /**
     * Position in this array is the button's position. `VERB_TEXT`, the icon array in `drawVerbs`
     * and `verbUnder` indices all follow the same order.
     */
    private static final Verb[] VERB_ORDER = { Verb.DIAL, Verb.CHAT, Verb.VIDEO };
    private static final String[] VERB_TEXT = { "Call", "Message", "Video" };
    private static final int VERB_GAP = 8;

    /**
     * Splits the width into three cells with 8 px gaps. For example, w = 200 gives (200 - 24 - 16)
     * / 3 = 53 px.
     */
    private static int verbCellW(int w)
    {
        return (w - PAD * 2 - VERB_GAP * (VERB_ORDER.length - 1)) / VERB_ORDER.length;
    }

    private static int verbCellX(int x, int w, int i)
    {
        return x + PAD + i * (verbCellW(w) + VERB_GAP);
    }

    /**
     * `y` is the content-space top of the button row. Hover adds `cardPx` to the pointer because
     * the card is drawn scrolled.
     */
    private void drawVerbs(AppContext env, int x, int y, int w, int tx, int ty, int accent)
    {
        class_332 g = env.graphics();
        int cellW = verbCellW(w);
        class_2960[] icons = {
                SocialIcons.Contatos.PHONE_FILLED, SocialIcons.Contatos.MESSAGE,
                SocialIcons.Contatos.VIDEO };

        for (int i = 0; i < VERB_ORDER.length; i++)
        {
            int bx = verbCellX(x, w, i);
            boolean hov = inside(tx, ty + cardPx, bx, y, cellW, ACTION_H);
            // Only the held button shrinks, to 95% at full press. The others keep a press value of
            // 0.
            float pressed = heldVerb == i ? Motion.clamp(verbSquish.get()) : 0f;
            int tint = VERB_ORDER[i] == Verb.DIAL ? ONLINE : accent;
            int fg = hov ? v2OnAccent(tint) : tint;
            g.method_51448().method_22903();
            Motion.scaleAround(g, bx + cellW / 2f, y + ACTION_H / 2f, 1f - 0.05f * pressed);
            roundedPanel(g, bx, y, cellW, ACTION_H, 14,
                    hov ? tint : withAlpha(tint, 42), 0);
            sprite(g, icons[i], bx + cellW / 2, y + 15, 15, fg);
            textoEscaladoNoCentro(g, Fonts.bold(), VERB_TEXT[i], bx + cellW / 2,
                    y + 28, 0.85f, fg);
            g.method_51448().method_22909();
        }
    }

    /**
     * Bottom sheet with four actions over a dimmed scrim. It slides up with an overshooting ease
     * while the scrim fades in over 240 ms.
     */
    private void drawMenu(AppContext env, int x, int y, int w, int h, int tx, int ty,
                          ContactView person, boolean fav)
    {
        class_332 g = env.graphics();
        fab.celular.gui.DeviceTheme t = env.theme();
        float sheetT = menuIn.t(280, Motion.OUT_BACK);
        float scrimT = menuIn.t(240, Motion.OUT_CUBIC);
        // At `sheetT` 0 the sheet starts one sheet height lower and ends at y + h - 210.
        int sTop = y + h - SHEET_H + Math.round((1f - sheetT) * SHEET_H);

        g.method_25294(x, y, x + w, y + h, Motion.alpha(0xB4000000, scrimT));
        roundedPanel(g, x, sTop, w, SHEET_H, 22, surfOf(t), 0);
        // Fills from the sheet's lower edge down to the frame bottom, so overshoot or rounding
        // never shows content beneath.
        g.method_25294(x, sTop + SHEET_H - 22, x + w, Math.max(sTop + SHEET_H, y + h), surfOf(t));
        softCapsule(g, x + w / 2 - 18, sTop + 8, 36, 4, withAlpha(mutedOf(t), 120));

        // Row order must match the switch in `tapCard`: 0 edit/save, 1 favorite, 2 copy, 3 delete.
        String[] labels = { person.saved() ? "Edit contact" : "Save contact",
                fav ? "Remove from favorites" : "Add to favorites",
                "Copy number", "Delete contact" };
        class_2960[] icons = {
                SocialIcons.Contatos.PENCIL,
                fav ? SocialIcons.Contatos.STAR_FILLED : SocialIcons.Contatos.STAR,
                SocialIcons.Contatos.COPY, SocialIcons.Contatos.TRASH };
        for (int i = 0; i < SHEET_ACTIONS; i++)
        {
            int ry = menuRowY(sTop, i);
            boolean danger = i == SHEET_ACTIONS - 1;
            int mark = danger ? DANGER : i == 1 ? GOLD : corDeDestaque(t);
            if (inside(tx, ty, x + 10, ry, w - 20, SHEET_ROW_H - 4))
                softBox(g, x + 10, ry, w - 20, SHEET_ROW_H - 4, 12,
                        withAlpha(danger ? DANGER : highOf(t), danger ? 40 : 255));
            softBox(g, x + PAD + 8, ry + 6, 28, 28, 10, withAlpha(mark, 42));
            sprite(g, icons[i], x + PAD + 22, ry + 20, 14, mark);
            draw(g, Fonts.bold(), labels[i], x + PAD + 46, ry + 15, danger ? DANGER : t.onSurface);
        }
    }

    /**
     * Row top inside the sheet, after a 22 px handle area.
     */
    private static int menuRowY(int sheetTop, int i)
    {
        return sheetTop + 22 + i * SHEET_ROW_H;
    }

    /**
     * Resting top of the editor sheet. `tapEditor` uses it without the slide offset.
     */
    private static int editorTop(int y, int h)
    {
        return y + h - FORM_H;
    }

    /**
     * Digits currently in the number field, or "" before the field is mounted.
     */
    private String typedDigits()
    {
        return numberField == null ? "" : Numbers.soDigitos(numberField.method_1882());
    }

    private String typedName()
    {
        return nameField == null ? "" : nameField.method_1882();
    }

    /**
     * Draws the editor sheet: a formatted number preview, 11 progress cells, the number field, a
     * status or server-lookup line, the name field and the save pill. Fields are mounted while
     * drawing.
     */
    private void drawEditor(AppContext env, int x, int y, int w, int h, int tx, int ty)
    {
        class_332 g = env.graphics();
        fab.celular.gui.DeviceTheme t = env.theme();
        int accent = corDeDestaque(t);
        int muted = mutedOf(t);
        int high = highOf(t);
        int surf = surfOf(t);

        float sheetT = editorIn.t(280, Motion.OUT_BACK);
        float scrimT = editorIn.t(280, Motion.OUT_CUBIC);
        int sTop = editorTop(y, h) + Math.round((1f - sheetT) * FORM_H);

        g.method_25294(x, y, x + w, y + h, Motion.alpha(0xB4000000, scrimT));
        roundedPanel(g, x, sTop, w, FORM_H, 24, surf, 0);
        g.method_25294(x, sTop + FORM_H - 24, x + w, Math.max(sTop + FORM_H, y + h), surf);
        softCapsule(g, x + w / 2 - 18, sTop + 8, 36, 4, withAlpha(muted, 120));

        String head = editingExisting ? "Edit contact" : "New contact";
        draw(g, Fonts.bold(), head, x + PAD + 4, sTop + F_TITLE, t.onSurface);
        boolean closeHov = inside(tx, ty, x + w - PAD - 30, sTop + F_TITLE - 8, 30, 30);
        disc(g, x + w - PAD - 14, sTop + F_TITLE + 4, 13,
                closeHov ? high : withAlpha(high, 180));
        sprite(g, SocialIcons.Contatos.CLOSE, x + w - PAD - 14, sTop + F_TITLE + 4, 11, muted);

        String digits = typedDigits();
        int typed = digits.length();
        // A phone number here counts as complete at exactly 11 digits.
        boolean complete = typed == 11;

        drawScaled(g, Fonts.bold(), typed == 0 ? "(00) 00000-0000" : maskPartial(digits),
                x + PAD + 4, sTop + F_PREVIEW, 1.6f,
                complete ? accent : typed == 0 ? withAlpha(muted, 150) : t.onSurface);
        int lit = complete ? accent : t.onSurface;
        int dim = withAlpha(muted, 70);
        // Eleven progress cells share the width. Cells below the typed count are lit.
        int cellW = (w - PAD * 2 - 4 - 40) / 11;
        for (int i = 0; i < 11; i++)
            softBox(g, x + PAD + 4 + i * (cellW + 4), sTop + F_CELLS, cellW, 4, 2,
                    i < typed ? lit : dim);
        drawRight(env, typed + " of 11", x + w - PAD - 4, sTop + F_CELLS - 12,
                complete ? accent : muted);

        softBox(g, x + PAD, sTop + F_NUM, w - PAD * 2, FIELD_H, 16,
                editingExisting ? withAlpha(high, 130) : high);
        sprite(g, editingExisting ? SocialIcons.Contatos.ID_CARD : SocialIcons.Contatos.PHONE,
                x + PAD + 18, sTop + F_NUM + FIELD_H / 2, 13, editingExisting ? muted : accent);
        // The first call creates the field; later frames only move it. `seedPending` decides
        // whether it starts with the seed text.
        mountNumberField(env, x + PAD + 34, sTop + F_NUM + 12, w - PAD * 2 - 48, 18);
        if (digits.isEmpty())
            draw(env, "Area code + number", x + PAD + 34, sTop + F_NUM + 12,
                    withAlpha(muted, 190));

        int stY = sTop + F_STATUS;
        if (editingExisting)
            draw(env, "The number can't be changed — edit the nickname only.",
                    x + PAD + 4, stY, muted);
        else if (typed == 0)
            draw(env, "Start with the area code.", x + PAD + 4, stY, muted);
        else if (!complete)
            draw(env, "Missing " + (11 - typed) + (11 - typed == 1 ? " digit." : " digits."),
                    x + PAD + 4, stY, muted);
        else
        {
            // A complete number triggers one server search per distinct number, and the wait timer
            // starts then. Retyping the same digits doesn't search again.
            if (!digits.equals(probedNumber))
            {
                probedNumber = digits;
                probeWait.start();
                DeviceClient.searchNumber(env.ownerId(), digits);
            }
            lastFound = AgendaRegras.lembrarBusca(lastFound, env.snapshot().searchResult(),
                    digits);
            SearchResult r = lastFound;
            boolean found = r != null;
            // Shows "Searching" for up to 1500 ms after the probe with no result, then "Not a
            // server number".
            boolean waiting = !found && probeWait.elapsedMs() < PROBE_MS;
            int tint = found ? ONLINE : muted;
            String msg = found ? r.ownerName() + " is on the server"
                    : waiting ? "Searching the server…" : "Not a server number";
            int chipW = Math.min(w - PAD * 2, env.font().method_1727(msg) + 30);
            softCapsule(g, x + PAD, stY - 4, chipW, 18, withAlpha(tint, 40));
            if (waiting)
            {
                // The pulse runs from 0.45 to 1, giving a dot alpha between 144 and 210.
                float pulse = 0.45f + 0.55f * (float) Math.abs(
                        Math.sin(Motion.now() / 260.0));
                disc(g, x + PAD + 12, stY + 5, 4, withAlpha(muted,
                        Math.round(90 + 120 * pulse)));
            }
            else
                sprite(g, found ? SocialIcons.Contatos.ONLINE : SocialIcons.Contatos.ID_CARD,
                        x + PAD + 11, stY + 5, found ? 7 : 11, tint);
            draw(env, fit(env.font(), msg, chipW - 24), x + PAD + 20, stY, tint);
        }

        String nick = typedName();
        softBox(g, x + PAD, sTop + F_NAME, w - PAD * 2, F_SAVE - F_NAME - 16, 18, high);
        Avatars.draw(env, null, nick.isBlank() ? "?" : nick, null,
                x + PAD + 5, sTop + F_NAME + 5, 30, 0);
        roundAvatar(g, x + PAD + 5, sTop + F_NAME + 5, 30, high);
        mountNameField(env, x + PAD + 5 + 30 + 9, sTop + F_NAME + 15,
                w - PAD * 2 - 58, 18);
        // Seeds are applied only when a field is first created. Once both exist, the flag is
        // cleared until `showEditor` sets it again.
        if (numberField != null && nameField != null) seedPending = false;
        if (nick.isBlank())
            draw(env, "Name this contact", x + PAD + 5 + 30 + 9, sTop + F_NAME + 15,
                    withAlpha(muted, 190));

        // `ready` only changes look and hover. `tapEditor` calls `commitEditor` either way, which
        // runs its own checks.
        boolean ready = editorReady();
        int bw = w - PAD * 2;
        boolean saveHov = ready && inside(tx, ty, x + PAD, sTop + F_SAVE, bw, BTN_H);
        pill(g, x + PAD, sTop + F_SAVE, bw, BTN_H,
                ready ? (saveHov ? mix(accent, 0xFFFFFFFF, 0.16f) : accent) : high);
        drawCentered(g, Fonts.bold(), editingExisting ? "Save changes" : "Add contact",
                x + PAD, sTop + F_SAVE + 15, bw, ready ? v2OnAccent(accent) : muted);
        drawCentered(env, "Tap outside to cancel",
                x, sTop + F_SAVE + BTN_H + 8, w, withAlpha(muted, 190));
    }

    /**
     * Formats partial digits. For example, "119876" gives "(11) 9876" and "11987654321" gives
     * "(11) 98765-4321".
     */
    private static String maskPartial(String typed)
    {
        if (typed == null || typed.isEmpty()) return "";
        int n = typed.length();
        StringBuilder out = new StringBuilder("(").append(typed, 0, Math.min(2, n));
        if (n > 2) out.append(") ").append(typed, 2, Math.min(7, n));
        if (n > 7) out.append('-').append(typed, 7, n);
        return out.toString();
    }

    /**
     * False until both fields exist; after that the rules in `AgendaRegras` decide.
     */
    private boolean editorReady()
    {
        return nameField != null && numberField != null
                && AgendaRegras.editorPronto(editingExisting, typedName(), typedDigits());
    }

    /**
     * Records the press for tap detection on release. It also picks the scroll a drag will move,
     * and starts press animations for the FAB or an action button.
     */
    @Override public boolean mouseClicked(AppContext env, double tx, double ty, int button)
    {
        int[] fr = frame(env);
        int x = fr[0];
        int y = fr[1];
        int w = fr[2];
        int h = fr[3];

        downX = tx;
        downY = ty;
        travel = 0;
        armed = true;
        liveScroll = null;

        if (pane == Pane.CARD)
        {
            // With the menu up, the press is only recorded. Release handles the sheet tap.
            if (menuUp) return true;
            // Snapping to the current position stops any fling, so a drag continues from where the
            // content is.
            cardScroll.snap(cardScroll.get());
            liveScroll = cardScroll;
            // Action buttons are found in content space using the scroll target. A press on one
            // squishes it and disables drag scrolling.
            int hit = verbUnder(tx, ty + cardScroll.target(), x, y, w);
            if (hit >= 0)
            {
                heldVerb = hit;
                verbSquish.duration(90).easing(Motion.OUT_CUBIC).set(1f);
                liveScroll = null;
            }
        }
        else if (pane == Pane.ROSTER)
        {
            // Drag scrolling applies only when the press lands on the list, below the tabs.
            if (ty >= y + LIST_TOP)
            {
                rosterScroll.snap(rosterScroll.get());
                liveScroll = rosterScroll;
            }
            int[] fab = fabBox(x, y, w, h);
            if (inside(tx, ty, fab[0], fab[1], fab[2], fab[3]))
            {
                fabSquish.duration(90).easing(Motion.OUT_CUBIC).set(1f);
                liveScroll = null;
            }
        }
        return true;
    }

    /**
     * Returns the index of the action button under content-space y `sy`, or -1.
     */
    private static int verbUnder(double tx, double sy, int x, int y, int w)
    {
        int cellW = verbCellW(w);
        for (int i = 0; i < VERB_ORDER.length; i++)
            if (inside(tx, sy, verbCellX(x, w, i), y + D_ACTIONS, cellW, ACTION_H))
                return i;
        return -1;
    }

    /**
     * Ignores drags without a prior press, adds the distance to `travel`, and moves the live
     * scroll by the vertical delta.
     */
    @Override public boolean mouseDragged(AppContext env, double tx, double ty, int button,
                                          double dragX, double dragY)
    {
        if (!armed) return false;
        travel += Math.abs(dragX) + Math.abs(dragY);
        if (liveScroll != null) liveScroll.dragBy((float) dragY);
        return true;
    }

    @Override public boolean mouseReleased(AppContext env, double tx, double ty, int button)
    {
        // A tap allows at most 6 px of total movement. For example, drags of 4 and 3 px sum to 7,
        // so no tap is made.
        boolean tap = armed && travel <= 6;
        armed = false;
        // Press animations spring back on every release, even when no tap follows.
        fabSquish.duration(320).easing(Motion.SPRING).set(0f);
        verbSquish.duration(280).easing(Motion.SPRING).set(0f);
        heldVerb = -1;
        if (liveScroll != null)
        {
            liveScroll.fling();
            liveScroll = null;
        }
        if (tap)
        {
            int[] fr = frame(env);
            // Dispatches with the press position, so a small slip before release still hits what
            // was pressed.
            if (pane == Pane.EDITOR)
                tapEditor(env, downX, downY, fr[0], fr[1], fr[2], fr[3]);
            else if (pane == Pane.CARD)
                tapCard(env, downX, downY, fr[0], fr[1], fr[2], fr[3]);
            else
                tapRoster(env, downX, downY, fr[0], fr[1], fr[2], fr[3]);
        }
        return false;
    }

    /**
     * Checks in order: header, tab control, FAB, the gap above the list, the A–Z strip, then the
     * recorded zones. The first match handles the tap.
     */
    private boolean tapRoster(AppContext env, double tx, double ty, int x, int y, int w, int h)
    {
        if (ty < y + HEADER_H)
        {
            if (findOpen)
            {
                // With search open, only the rightmost 30 px of the header, the close icon,
                // reacts. It closes search.
                if (tx >= x + w - PAD - 30) dismissFind(env);
            }
            else if (inside(tx, ty, x + w - PAD - 33, y + 5, 36, 36))
            {
                findOpen = true;
                rosterScroll.snap(0f);
            }
            return true;
        }

        if (inside(tx, ty, x + PAD, y + SEG_Y, w - PAD * 2, SEG_H))
        {
            // The left half of the control selects People, the right half Calls. The slide goes
            // right when moving to Calls.
            boolean wantsHistory = tx >= x + w / 2.0;
            if (wantsHistory != historyTab)
            {
                beginPane(wantsHistory ? +1 : -1);
                historyTab = wantsHistory;
                rosterScroll.snap(0f);
                tallyIn.start();
            }
            return true;
        }

        int[] fab = fabBox(x, y, w, h);
        if (inside(tx, ty, fab[0], fab[1], fab[2], fab[3]))
        {
            showEditor(env, null);
            return true;
        }

        // Taps between the tabs and the list are absorbed.
        if (ty < y + LIST_TOP) return true;

        // Rebuilds the same buckets as the last draw, so strip geometry and group offsets match
        // what is on screen.
        List<ContactView> people = historyTab ? List.of() : visibleRoster(env);
        Map<Character, List<ContactView>> buckets = bucketByLetter(people);

        if (azStripVisible(buckets) && tx >= azStripX(x, w) - 3)
        {
            int count = buckets.size();
            int[] rail = azStripBox(y, h, count);
            // Maps the tap to a letter slot. For example, 30 px below the rail top with 14 px
            // slots gives index 2, which scrolls to that group's top.
            int idx = (int) ((ty - rail[0]) / Math.max(1, rail[1] / count));
            if (idx >= 0 && idx < count)
                rosterScroll.scrollTo(Math.max(0, groupTops(env, buckets)[idx]));
            return true;
        }

        // Converts to content coordinates with the scroll target, the same space the zones were
        // recorded in.
        double sy = ty + rosterScroll.target();
        // Zones are scanned newest first, so a zone added later wins where zones overlap.
        for (int i = zones.size() - 1; i >= 0; i--)
        {
            Zone z = zones.get(i);
            if (!inside(tx, sy, z.x(), z.y(), z.w(), z.h())) continue;
            switch (z.kind())
            {
                case GO_CARD -> showCard(z.key());
                case DIAL ->
                {
                    // A zone without a number only shows a toast. The `break` leaves the switch,
                    // then the loop.
                    if (z.key() == null)
                    {
                        env.screen().toast("Contact has no number");
                        break;
                    }
                    Dialer.ligarPara(env.ownerId(), z.key());
                    ContactView c = byNumber(env, z.key());
                    env.screen().toast("Calling "
                            + (c != null ? shortName(titleOf(c)) : "someone") + "…");
                }
                // Tapping the owner card body also copies the number, like the copy chip.
                case OWNER_COPY, OWNER ->
                {
                    toClipboard(Numbers.formatar(env.snapshot().phoneNumber()));
                    env.screen().toast("Your number was copied");
                }
                case OWNER_EDIT ->
                {
                    // Switches to app 1 and, when the active instance is a `MessagesApp`, opens
                    // the owner's profile there.
                    env.screen().openApp(1);
                    CelularScreen host = shell();
                    if (host != null
                            && host.activeAppInstance() instanceof MessagesApp m)
                        m.openOwnProfile();
                    env.screen().toast("Edit your photo here");
                }
                // On the calls tab the blank-state button returns to People. Elsewhere it opens
                // the new-contact editor.
                case BLANK_CTA ->
                {
                    if (historyTab)
                    {
                        beginPane(-1);
                        historyTab = false;
                        rosterScroll.snap(0f);
                    }
                    else
                        showEditor(env, null);
                }
                // Opens the editor with the caller's number. The view is marked unsaved, so this
                // takes the new-contact path.
                case SAVE_NUMBER ->
                        showEditor(env, new ContactView(null, z.key(), "", "", false, false, false));
                case STARRED -> {}
            }
            // Only the first matching zone is handled.
            break;
        }
        return true;
    }

    /**
     * Puts text on the game clipboard. Returns false if anything throws; only the C shortcut uses
     * the result.
     */
    private static boolean toClipboard(String payload)
    {
        try
        {
            class_310.method_1551().field_1774.method_1455(payload);
            return true;
        }
        catch (Throwable swallowed)
        {
            return false;
        }
    }

    /**
     * With the menu open, only sheet taps count. Otherwise it checks the fixed back, star and more
     * buttons, then the action buttons and the first two info rows in content space.
     */
    private boolean tapCard(AppContext env, double tx, double ty, int x, int y, int w, int h)
    {
        if (menuUp)
        {
            // Uses the sheet's resting top, ignoring its slide, so rows hit where they settle.
            int sTop = y + h - SHEET_H;
            // A tap above the sheet closes the menu without acting.
            if (ty < sTop)
            {
                menuUp = false;
                return true;
            }
            for (int i = 0; i < SHEET_ACTIONS; i++)
            {
                if (!inside(tx, ty, x + 10, menuRowY(sTop, i), w - 20, SHEET_ROW_H - 4))
                    continue;
                menuUp = false;
                switch (i)
                {
                    case 0 -> editOpened(env);
                    case 1 -> runVerb(env, Verb.PIN);
                    case 2 ->
                    {
                        toClipboard(Numbers.formatar(openedNumber));
                        env.screen().toast("Ready to paste");
                    }
                    default -> runVerb(env, Verb.DROP);
                }
                return true;
            }
            // Taps on the sheet outside any row are absorbed, and the menu stays open.
            return true;
        }

        // The back hit box is 8 px wider than the drawn back capsule.
        if (inside(tx, ty, x + 6, y + 6, BACK_W + 8, 32))
        {
            beginPane(-1);
            pane = Pane.ROSTER;
            cardScroll.snap(0f);
            return true;
        }
        if (inside(tx, ty, x + w - 88, y + 6, 30, 32))
        {
            runVerb(env, Verb.PIN);
            return true;
        }
        if (inside(tx, ty, x + w - 54, y + 6, 30, 32))
        {
            menuUp = true;
            menuIn.start();
            return true;
        }

        double scrolledMy = ty + cardScroll.target();

        int verb = verbUnder(tx, scrolledMy, x, y, w);
        if (verb >= 0)
        {
            runVerb(env, VERB_ORDER[verb]);
            return true;
        }

        // The first info row copies the number and the second opens the editor. Both use `BTN_H`
        // tall bands from the info card top.
        if (inside(tx, scrolledMy, x + PAD, y + D_INFO, w - PAD * 2, BTN_H))
        {
            toClipboard(Numbers.formatar(openedNumber));
            env.screen().toast("Ready to paste");
            return true;
        }
        if (inside(tx, scrolledMy, x + PAD, y + D_INFO + BTN_H, w - PAD * 2, BTN_H))
        {
            editOpened(env);
            return true;
        }
        return true;
    }

    /**
     * Opens the editor for the card's contact, or does nothing if it left the snapshot.
     */
    private void editOpened(AppContext env)
    {
        ContactView c = byNumber(env, openedNumber);
        if (c != null) showEditor(env, c);
    }

    /**
     * Public entry for opening a card by number from outside. A null number is ignored.
     */
    public void openCard(String number)
    {
        showCard(number);
    }

    /**
     * Runs a card action on the opened number. Does nothing if no card is open.
     */
    private void runVerb(AppContext env, Verb verb)
    {
        if (openedNumber == null) return;
        switch (verb)
        {
            case DIAL ->
            {
                Dialer.ligarPara(env.ownerId(), openedNumber);
                env.screen().toast("Calling…");
            }
            case VIDEO ->
            {
                Dialer.ligarPara(env.ownerId(), openedNumber, true);
                env.screen().toast("Video call…");
            }
            case CHAT ->
            {
                String alvo = openedNumber;
                // Switches to app 1 and, when it is a `MessagesApp`, opens a private thread with
                // this number.
                env.screen().openApp(1);
                CelularScreen host = shell();
                if (host != null
                        && host.activeAppInstance() instanceof MessagesApp m)
                    m.openPrivateThread(alvo);
            }
            case PIN ->
            {
                // Toggles the favorite: a successful remove means the number was pinned, otherwise
                // it is added.
                if (pins(env).remove(openedNumber))
                    env.screen().toast("Removed from favorites");
                else
                {
                    pins(env).add(openedNumber);
                    env.screen().toast("Added to favorites");
                }
            }
            case EDIT -> editOpened(env);
            case DROP ->
            {
                ContactView c = byNumber(env, openedNumber);
                // A contact shown but not saved can't be deleted. A number missing from the
                // snapshot still gets a remove request.
                if (c != null && !c.saved())
                {
                    env.screen().toast("Not in your contacts");
                    return;
                }
                DeviceClient.removeContact(env.ownerId(), openedNumber);
                env.screen().toast("Contact deleted");
                beginPane(-1);
                pane = Pane.ROSTER;
                openedNumber = null;
            }
        }
    }

    /**
     * A tap above the sheet or on the close circle cancels, and a tap on the save pill commits.
     * Other taps on the sheet are absorbed.
     */
    private boolean tapEditor(AppContext env, double tx, double ty, int x, int y, int w, int h)
    {
        int sTop = editorTop(y, h);
        boolean onClose = inside(tx, ty, x + w - PAD - 30, sTop + F_TITLE - 8, 30, 30);
        if (ty < sTop || onClose)
            dismissEditor(env);
        else if (inside(tx, ty, x + PAD, sTop + F_SAVE, w - PAD * 2, BTN_H))
            commitEditor(env);
        return true;
    }

    /**
     * Checks the input and sends an edit or an add request. Then it closes the editor and returns
     * to the card after an edit, or to the roster after an add.
     */
    private void commitEditor(AppContext env)
    {
        String phone = typedDigits();
        String nick = typedName().trim();
        int missing = 11 - phone.length();

        // The 11-digit check is skipped when editing, because the number is fixed then. For
        // example, 9 digits while adding reports "missing 2 digits".
        if (missing != 0 && !editingExisting)
        {
            env.screen().toast("The number is missing " + missing
                    + (missing == 1 ? " digit." : " digits."));
            return;
        }
        if (nick.isBlank())
        {
            env.screen().toast("Name the contact.");
            return;
        }

        boolean wasEditing = editingExisting;
        // An edit request needs the target number captured in `showEditor`; otherwise an add is
        // sent.
        boolean patch = wasEditing && editTargetNumber != null;
        if (patch)
            DeviceClient.editContact(env.ownerId(), editTargetNumber, nick, "");
        else
            DeviceClient.addContact(env.ownerId(), phone, nick, "");

        env.screen().toast("'" + fit(env.font(), nick, 80)
                + (patch ? "' updated" : "' added"));
        dismissEditor(env);
        // Overrides the roster pane set by `dismissEditor`, so after an edit the same card
        // reappears.
        pane = wasEditing ? Pane.CARD : Pane.ROSTER;
    }

    /**
     * Escape backs out one level: editor, then menu, then card, then search. Enter, C and E are
     * card shortcuts for call, copy and edit.
     */
    @Override public boolean keyPressed(AppContext env, int keyCode, int scanCode, int modifiers)
    {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE)
        {
            switch (pane)
            {
                case EDITOR ->
                {
                    dismissEditor(env);
                    return true;
                }
                case CARD ->
                {
                    if (menuUp)
                    {
                        menuUp = false;
                        return true;
                    }
                    beginPane(-1);
                    pane = Pane.ROSTER;
                    openedNumber = null;
                    return true;
                }
                // Escape on the roster with search closed falls through to `return false`, leaving
                // the key to the host.
                case ROSTER ->
                {
                    if (findOpen)
                    {
                        dismissFind(env);
                        return true;
                    }
                }
            }
        }
        if (pane == Pane.CARD && openedNumber != null)
        {
            switch (keyCode)
            {
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER ->
                {
                    Dialer.ligarPara(env.ownerId(), openedNumber);
                    return true;
                }
                case GLFW.GLFW_KEY_C ->
                {
                    if (toClipboard(openedNumber)) env.screen().toast("Ready to paste");
                    return true;
                }
                // E does nothing, and returns false, when the opened contact is missing from the
                // snapshot.
                case GLFW.GLFW_KEY_E ->
                {
                    ContactView c = byNumber(env, openedNumber);
                    if (c != null)
                    {
                        showEditor(env, c);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The wheel scrolls the roster or the card by 30 per notch. It is ignored in the editor or
     * while the card menu is up.
     */
    @Override public boolean mouseScrolled(AppContext env, double px, double py,
                                           double scrollX, double scrollY)
    {
        Motion.Scroll target = null;
        if (pane == Pane.ROSTER) target = rosterScroll;
        else if (pane == Pane.CARD && !menuUp) target = cardScroll;
        if (target == null) return false;
        target.wheel(scrollY, 30);
        return true;
    }

    /**
     * Opens the card for a number, scrolled to the top, with the menu closed. It replays the
     * avatar pop and slides in from the right.
     */
    private void showCard(String number)
    {
        if (number == null) return;
        openedNumber = number;
        pane = Pane.CARD;
        menuUp = false;
        cardScroll.snap(0f);
        avatarPop.start();
        beginPane(1);
    }

    /**
     * Text placed into the editor fields when they are created, and the flag that allows it once
     * per `showEditor`.
     */
    private String seedName = "";
    private String seedNumber = "";
    private boolean seedPending = false;
    /**
     * Server lookup state: the last number searched, when the search started, how long to wait,
     * and the result shown.
     */
    private String probedNumber = "";
    private final Motion.Timer probeWait = new Motion.Timer();
    private static final long PROBE_MS = 1500;
    private SearchResult lastFound = null;

    /**
     * Opens the editor, empty or for a given contact. Old fields are dropped first, so new ones
     * are created with the new seeds.
     */
    private void showEditor(AppContext env, ContactView existing)
    {
        dropEditorFields(env);

        editorIn.start();
        menuUp = false;
        pane = Pane.EDITOR;
        // Only a saved contact is edited in place. An unsaved view, such as an unknown caller,
        // opens the add flow prefilled with its number.
        editingExisting = existing != null && existing.saved();
        editTargetNumber = editingExisting ? existing.number() : null;
        seedNumber = existing == null || existing.number() == null
                ? "" : existing.number();
        seedName = existing == null || existing.customName() == null
                ? "" : existing.customName();
        seedPending = true;
    }

    /**
     * Closes the editor, returns to the roster and resets seeds and lookup state, so the next open
     * starts fresh.
     */
    private void dismissEditor(AppContext env)
    {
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

    /**
     * Closes search, clears the filter, removes the field and scrolls the roster back to the top.
     */
    private void dismissFind(AppContext env)
    {
        findOpen = false;
        findText = "";
        if (findField != null)
        {
            dropField(env, findField);
            findField = null;
        }
        rosterScroll.snap(0f);
    }

    /**
     * Moves an existing field and returns true. Returns false for null, telling the caller to
     * create one.
     */
    private static boolean reposition(TextField field, int x, int y)
    {
        if (field == null) return false;
        field.method_46421(x);
        field.method_46419(y);
        return true;
    }

    /**
     * Creates the name field with a 32-character limit. It takes focus only when editing, because
     * the number field takes it when adding.
     */
    private void mountNameField(AppContext env, int x, int y, int w, int h)
    {
        if (reposition(nameField, x, y)) return;
        TextField field = new TextField(env.font(), x, y, w, h,
                class_2561.method_43473(), env.theme());
        field.transparentBg = true;
        field.method_1880(32);
        if (seedPending) field.method_1852(seedName);
        nameField = field;
        env.screen().porWidgetDeApp(field);
        if (editingExisting) env.screen().setFocusedWidget(field);
    }

    /**
     * Creates the number field: inserted text is reduced to digits, so a paste like "(11) 9..."
     * keeps only digits, and the limit is 11. When editing, it gets a false flag and no focus,
     * since the number stays fixed.
     */
    private void mountNumberField(AppContext env, int x, int y, int w, int h)
    {
        if (reposition(numberField, x, y)) return;
        TextField field = new TextField(env.font(), x, y, w, h,
                class_2561.method_43473(), env.theme())
        {
            @Override public void method_1867(String texto)
            {
                super.method_1867(Numbers.soDigitos(texto));
            }
        };
        field.transparentBg = true;
        field.method_1880(11);
        field.method_1890(ContactsApp::digitsOrBlank);
        if (seedPending) field.method_1852(seedNumber);
        field.method_1888(!editingExisting);
        if (editingExisting) field.method_25365(false);
        numberField = field;
        env.screen().porWidgetDeApp(field);
        if (!editingExisting) env.screen().setFocusedWidget(field);
    }

    /**
     * On frames after creation, the search text is read back into `findText` here, which is what
     * drives the filter.
     */
    private void mountFindField(AppContext env, int x, int y, int w, int h)
    {
        if (findField != null)
        {
            findText = findField.method_1882();
            reposition(findField, x, y);
            return;
        }
        TextField field = new TextField(env.font(), x, y, w, h,
                class_2561.method_43470("Name or number"), env.theme());
        field.transparentBg = true;
        field.method_1880(32);
        field.method_1852(findText);
        findField = field;
        env.screen().porWidgetDeApp(field);
        env.screen().setFocusedWidget(field);
    }

    private static void clearFocus()
    {
        try
        {
            CelularScreen host = shell();
            if (host != null) host.setFocusedWidget(null);
        }
        catch (Throwable ignored) {}
    }

    /**
     * Detaches both editor fields and clears host focus, so keystrokes stop going to removed
     * fields.
     */
    private void dropEditorFields(AppContext env)
    {
        if (nameField != null)
        {
            dropField(env, nameField);
            nameField = null;
        }
        if (numberField != null)
        {
            dropField(env, numberField);
            numberField = null;
        }
        clearFocus();
    }

    private static void dropField(AppContext env, TextField box)
    {
        try
        {
            env.screen().removeAppWidget(box);
        }
        catch (Throwable ignored) {}
    }

    /**
     * Applies the search filter from `AgendaRegras`, then sorts by display title, ignoring case.
     */
    private List<ContactView> visibleRoster(AppContext env)
    {
        Stream<ContactView> rows = AgendaRegras
                .filtrar(env.snapshot().contacts(), findText).stream();
        return rows
                .sorted(Comparator.comparing(ContactsApp::titleOf, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private static String nonNull(String s)
    {
        return s == null ? "" : s;
    }

    private static String lower(String s)
    {
        return s == null ? "" : s.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Display title: the nickname, or the formatted number when the nickname is null or blank.
     */
    private static String titleOf(ContactView c)
    {
        String nick = c.customName();
        return nick == null || nick.isBlank() ? Numbers.formatar(c.number()) : nick;
    }

    /**
     * First word of a name. For example, "Ana Maria" gives "Ana". A name starting with a space is
     * returned whole, and null or blank gives "?".
     */
    private static String shortName(String name)
    {
        if (name == null || name.isBlank()) return "?";
        int space = name.indexOf(' ');
        return space > 0 ? name.substring(0, space) : name;
    }

    /**
     * Counts come from the full snapshot, not the search-filtered list.
     */
    private static int peopleCount(AppContext env)
    {
        return env.snapshot().contacts().size();
    }

    private static int tally(AppContext env, java.util.function.Predicate<ContactView> test)
    {
        return (int) env.snapshot().contacts().stream().filter(test).count();
    }

    private static int pinnedCount(AppContext env)
    {
        return tally(env, c -> pins(env).contains(c.number()));
    }

    private static int onlineCount(AppContext env)
    {
        return tally(env, ContactView::online);
    }

    /**
     * Upper-cased first character of the title, with '#' for anything that isn't a letter.
     */
    private static char initialOf(ContactView c)
    {
        String key = titleOf(c);
        char head = key.isEmpty() ? '#' : Character.toUpperCase(key.charAt(0));
        return Character.isLetter(head) ? head : '#';
    }

    /**
     * Groups by initial in a `LinkedHashMap`, so groups keep the order of the sorted input list.
     */
    private static Map<Character, List<ContactView>> bucketByLetter(
            List<ContactView> people)
    {
        return people.stream().collect(java.util.stream.Collectors.groupingBy(
                ContactsApp::initialOf, LinkedHashMap::new,
                java.util.stream.Collectors.toList()));
    }

    /**
     * Returns the first snapshot contact that passes the test, or null.
     */
    private static ContactView findWhere(AppContext env,
                                         java.util.function.Predicate<ContactView> test)
    {
        return env.snapshot().contacts().stream().filter(test).findFirst().orElse(null);
    }

    private static ContactView byNumber(AppContext env, String number)
    {
        return number == null ? null
                : findWhere(env, c -> number.equals(c.number()));
    }

    private static ContactView byPlayer(AppContext env, UUID id)
    {
        return id == null ? null : findWhere(env, c -> id.equals(c.contactId()));
    }

    /**
     * Draws a tinted square icon centred on (cx, cursor).
     */
    private static void sprite(class_332 g, class_2960 rl,
                               int cx, int cursor, int size, int color)
    {
        SocialIcons.blitTinted(g, rl, cx - size / 2, cursor - size / 2, size, size, color);
    }

    private static void softBox(class_332 g, int x, int y, int w, int h, int radius, int color)
    {
        roundedPanel(g, x, y, w, h, radius, color, 0);
    }

    /**
     * A two-line soft shadow under a card, drawn in light theme only and inset by the corner
     * radius.
     */
    private static void cardShadow(class_332 g, fab.celular.gui.DeviceTheme t, int x, int y,
                                   int w, int h, int r)
    {
        if (t.dark) return;
        g.method_25294(x + r - 2, y + h, x + w - r + 2, y + h + 1, 0x14000000);
        g.method_25294(x + r + 4, y + h + 1, x + w - r - 4, y + h + 2, 0x09000000);
    }

    private static void softCapsule(class_332 g, int x, int y, int w, int h, int color)
    {
        pill(g, x, y, w, h, color);
    }

    /**
     * Fills a circle one scanline at a time. For example, r = 3 gives rows 7 px wide at the middle
     * and 1 px wide at the top and bottom.
     */
    private static void disc(class_332 g, int cx, int cursor, int r, int color)
    {
        for (int dy = -r; dy <= r; dy++)
        {
            int half = (int) Math.round(Math.sqrt((double) r * r - (double) dy * dy));
            g.method_25294(cx - half, cursor + dy, cx + half + 1, cursor + dy + 1, color);
        }
    }

    /**
     * Paints the part of each row outside the inscribed circle with a per-row colour. This masks a
     * square image into a circle over any background, including gradients.
     */
    private static void carveCircle(class_332 g, int x, int y, int size,
                                    java.util.function.IntUnaryOperator rowColor)
    {
        int r = size / 2;
        int cx = x + r;
        int midY = y + r;
        for (int dy = -r; dy < r; dy++)
        {
            int row = midY + dy;
            int dx = (int) Math.round(Math.sqrt(Math.max(0, (double) r * r - (double) dy * dy)));
            int col = rowColor.applyAsInt(row);
            g.method_25294(x, row, cx - dx, row + 1, col);
            g.method_25294(cx + dx, row, x + size, row + 1, col);
        }
    }

    private static void roundAvatar(class_332 g, int x, int y, int size, int color)
    {
        carveCircle(g, x, y, size, row -> color);
    }

    private static void roundAvatarOnCover(class_332 g, int x, int y, int size,
                                           int coverTop, int accent, int bg)
    {
        carveCircle(g, x, y, size, row -> coverRowColor(row, coverTop, accent, bg));
    }

    private static void roundAvatarOnOwner(class_332 g, int x, int y, int size,
                                           int hy, int accent)
    {
        carveCircle(g, x, y, size, row -> ownerRowColor(row, hy, accent));
    }

    /**
     * Colour of the card cover at a given screen row, matching its vertical gradient, or the page
     * colour outside the cover.
     */
    private static int coverRowColor(int row, int coverTop, int accent, int bg)
    {
        if (row >= coverTop && row < coverTop + COVER_H)
            return mix(tone(accent, 1.15f), tone(accent, 0.62f),
                    (row - coverTop) / (float) COVER_H);
        return bg;
    }

    /**
     * Colour of the owner card gradient at a given row, from a brighter to a darker tone of the
     * accent across HERO_H rows.
     */
    private static int ownerRowColor(int row, int hy, int accent)
    {
        return mix(tone(accent, 1.22f), tone(accent, 0.68f),
                (row - hy) / (float) HERO_H);
    }

    /**
     * Scales one 8-bit channel and caps it at 255. For example, 0x80 × 1.15 gives 147.
     */
    private static int scaleChannel(int argb, int shift, float f)
    {
        return Math.min(255, (int) (((argb >> shift) & 0xFF) * f));
    }

    /**
     * Brightens or darkens RGB by a factor and keeps the original alpha.
     */
    private static int tone(int argb, float f)
    {
        return (argb & 0xFF000000) | (scaleChannel(argb, 16, f) << 16)
                | (scaleChannel(argb, 8, f) << 8) | scaleChannel(argb, 0, f);
    }

    private static int mixChannel(int a, int b, int shift, float t)
    {
        return (int) (((a >> shift) & 0xFF) * (1 - t) + ((b >> shift) & 0xFF) * t);
    }

    /**
     * Blends RGB linearly with `t` clamped to 0..1, and makes the result fully opaque. For
     * example, channel values 0 and 200 at t = 0.5 give 100.
     */
    private static int mix(int a, int b, float t)
    {
        float clamped = Motion.clamp(t);
        return 0xFF000000 | (mixChannel(a, b, 16, clamped) << 16)
                | (mixChannel(a, b, 8, clamped) << 8) | mixChannel(a, b, 0, clamped);
    }

    /**
     * Width to mask on row `i` of a rounded corner of radius r. For example, r = 20 gives 14 px on
     * the first row and 0 on the last.
     */
    private static int cornerInset(int r, int i)
    {
        return (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
    }

    /**
     * Fills the owner card row by row with its gradient, then paints the four rounded corners with
     * `maskColor` to cut the card's rounded shape.
     */
    private static void ownerGradient(class_332 g, int x, int y, int w, int h, int r,
                                      int hy, int accent, int maskColor)
    {
        for (int i = 0; i < h; i++)
            g.method_25294(x, y + i, x + w, y + i + 1, ownerRowColor(y + i, hy, accent));
        for (int i = 0; i < r; i++)
        {
            int inset = cornerInset(r, i);
            if (inset > 0)
            {
                int lo = y + i;
                int hi = y + h - i - 1;
                g.method_25294(x, lo, x + inset, lo + 1, maskColor);
                g.method_25294(x + w - inset, lo, x + w, lo + 1, maskColor);
                g.method_25294(x, hi, x + inset, hi + 1, maskColor);
                g.method_25294(x + w - inset, hi, x + w, hi + 1, maskColor);
            }
        }
    }

    /**
     * Number field filter, delegated to `AgendaRegras`.
     */
    private static boolean digitsOrBlank(String s)
    {
        return AgendaRegras.soDigitosAscii(s);
    }
}
