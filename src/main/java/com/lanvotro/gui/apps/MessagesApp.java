/*
 * Runs a phone-style messaging app inside the device screen: an inbox of private and group chats,
 * a status feed, a calls list, and the sub-screens and overlays opened from them, all drawn by
 * hand with GuiGraphics fills and glyph helpers. The Scene enum picks the current screen;
 * wireScenes binds each scene to one paint method and one tap method, and render, mouseClicked and
 * mouseReleased dispatch through those two maps. Every frame reads fresh data from ui.snapshot();
 * sends, edits, reads, group changes and status posts go out through DeviceClient, while mute,
 * pin, block and favourite marks live in MarcasDoMensageiro sets. Text fields are created lazily
 * by the need* methods while their scene paints and are removed by pruneStrayFields once the scene
 * changes, so a scene must paint once before its field can take input. Scroll rails, hover
 * crossfades, bubble and badge animations keep per-frame state in fields that onClose resets.
 */
package com.lanvotro.gui.apps;

import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.MarcasDoMensageiro;
import com.lanvotro.client.NotificationCenter;
import com.lanvotro.data.AgendaRegras;
import com.lanvotro.data.ContactView;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.chat.ChatMessage;
import com.lanvotro.data.chat.ChatRegras;
import com.lanvotro.data.chat.GroupView;
import com.lanvotro.data.chat.StatusPost;
import com.lanvotro.data.chat.ThreadView;
import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.Avatars;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.DeviceTheme;
import com.lanvotro.gui.Dialer;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;
import com.lanvotro.gui.widgets.PhotoPicker;
import com.lanvotro.gui.widgets.TextField;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The Messages app: the chat inbox, the status feed and the dialer, switched by a
 * bottom tab bar, plus the screens opened from them.
 */
public final class MessagesApp extends AppScreen {

    /** Text field painted in the pill look. */
    private static final class PillField extends TextField {
        /**
         * Colour painted over the field's bottom pixel row in renderWidget; callers set it to the
         * colour of the pill behind the field, PANE_HI in most scenes, the darkened backdrop in
         * POST and the footer capsule colour in REEL.
         */
        int coverArgb = 0xFF242A38;
        /** Only the digits of what is typed or pasted. */
        boolean soNumero = false;

        /**
         * Typed or pasted text is filtered here before it reaches TextField, so a dial field only
         * ever receives digits, even through paste; the setFilter check added in needDialField
         * then only sees digit strings.
         */
        @Override
        public void insertText(String texto) {
            super.insertText(soNumero ? Numbers.soDigitos(texto) : texto);
        }

        /**
         * The TextField background is switched off and its own hint cleared because the app paints
         * the pill behind each field itself and draws placeholder text through ghostText, which
         * shows only while the value is empty.
         */
        PillField(Font font, int ax, int ay, int aw, int ah,
                  Component hint, DeviceTheme theme) {
            super(font, ax, ay, aw, ah, hint, theme);
            transparentBg = true;
            setHint(null);
        }

        @Override
        public void renderWidget(GuiGraphics gfx, int hx, int hy, float pt) {
            super.renderWidget(gfx, hx, hy, pt);
            // Covers the field's bottom edge with the pill colour.
            gfx.fill(getX(), getY() + getHeight() - 1, getX() + getWidth(), getY() + getHeight(),
                    coverArgb);
        }
    }

    // Palette — resolved per frame; the fields start at the dark-theme values.
    private int SHELL = 0xFF0F1218;
    private int PANE = 0xFF1A1F2A;
    private int PANE_HI = 0xFF242A38;
    private int MINE_FILL = 0xFF26E682;
    private int THEIRS_FILL = 0xFF242A38;
    private int INK = 0xFFF5F7FB;
    private int INK_SOFT = 0xFFA3ACBC;
    private int INK_FAINT = 0xFF79839A;
    private int HUE = 0xFF26E682;        // the one accent
    private int HUE_INK = 0xFF26E682;    // that accent, as text on surfaces
    private int LIVE_INK = 0xFF34D399;   // online green, as text
    private int ON_HUE = 0xFF0B1016;     // ink that sits on top of HUE
    private int HYPER = 0xFF5AB4FF;      // read-receipt blue
    private int DANGER = 0xFFFF5A5F;
    private int PENDING_DOT = 0xFF26E682;
    private int LIVE = 0xFF34D399;
    private int RAIL_OFF = 0xFF3A4252;

    /** Per-frame palette: accent from the theme, surfaces and ink by light/dark. */
    private void resolvePalette(AppContext ui) {
        // Runs at the start of every render, every click and every replayed tap, so the palette
        // fields always match the current theme before any paint or hit code reads them. ON_HUE
        // picks dark ink when the accent is bright: the default accent has a luma of about 0.71,
        // above 0.55, so it gets 0xFF0B1016, while a darker accent would get white (-1).
        DeviceTheme theme = ui.theme();
        HUE = corDeDestaque(theme);
        ON_HUE = relLuma(HUE) > 0.55f ? 0xFF0B1016 : -1;

        // Surfaces and ink come from two fixed tables, one per mode; in dark mode only INK is
        // taken from the theme.
        if (theme.dark) {
            SHELL = 0xFF0F1218;
            PANE = 0xFF1A1F2A;
            PANE_HI = 0xFF242A38;
            INK = theme.onSurface;
            INK_SOFT = 0xFFA3ACBC;
            INK_FAINT = 0xFF79839A;
            RAIL_OFF = 0xFF3A4252;
        } else {
            SHELL = 0xFFF5F7FA;
            PANE = -1;
            PANE_HI = 0xFFE9EDF4;
            INK = 0xFF111318;
            INK_SOFT = 0xFF5B6472;
            INK_FAINT = 0xFF8A93A3;
            RAIL_OFF = 0xFFC6CDD8;
        }

        // Own bubbles and pending dots follow the accent; incoming bubbles reuse PANE_HI in dark
        // mode and a fixed light grey in light mode, so they always differ from the page.
        MINE_FILL = HUE;
        THEIRS_FILL = theme.dark ? PANE_HI : 0xFFDFE5EF;
        PENDING_DOT = HUE;
        LIVE = 0xFF34D399;
        DANGER = 0xFFFF5A5F;
        HYPER = theme.dark ? 0xFF5AB4FF : 0xFF0B78D0;

        // HUE doubles as text on the page background, so light mode gets a darker
        // variant that still reads as the same colour.
        HUE_INK = theme.dark ? HUE : sinkForLight(HUE);
        LIVE_INK = theme.dark ? LIVE : sinkForLight(LIVE);
    }

    /** Rec.709 luma weights, applied to the gamma-encoded channels. */
    private static final float[] LUMA_W = {0.2126f, 0.7152f, 0.0722f};

    /** Layout heights, in GUI pixels. */
    private static final int TOPBAR_H = 48;   // app title bar (title + action buttons)
    /**
     * Height of the back-button header drawn by paintCrest; onBack, onCrestAction and most
     * sub-screen list tops are computed from it, so changing it moves painted rows and their hit
     * zones together.
     */
    private static final int CREST_H = 38;
    private static final int CONVO_BAR_H = 46; // avatar + name + status inside a convo
    private static final int PILLBAR_H = 30;   // deck pill row
    private static final int FINDER_H = 38;    // filter / finder bar
    private static final int CHAT_ROW_H = 56;  // one inbox row
    private static final int PICK_ROW_H = 48;  // one contact picker row
    /**
     * The tab bar height; paint and tap code also use the literal 32 for this bar (paintTabBar
     * calls and every tabTop = ay + ah - 32), so the two have to stay equal.
     */
    private static final int TABBAR_H = 32;
    private static final int WRITER_H = 44;    // composer pill + send
    /**
     * Vertical space taken by one date chip: paintDateChip returns ay plus this, and tapDm and
     * tapCrew add it whenever a new day starts, so taps line up with the painted chips.
     */
    private static final int DATE_CHIP_H = 20;
    private static final int AUTHOR_TAG_H = 12; // sender name above a group bubble
    private static final int BUBBLE_PAD = 7;
    private static final int GLYPH_BTN_D = 24; // round title-bar glyph button
    /**
     * Extra strip under the convo bar while staff view a group they are not a member of;
     * crewBodyTop adds it so the thread starts below the strip in both paint and tap code.
     */
    private static final int WATCH_BAR_H = 24;
    private static final int WATCH_DOT_R = 8;

    /**
     * @param argb colour to darken
     * @return same packed layout, with luma scaled down to 0.4 when it is brighter.
     */
    private static int sinkForLight(int argb) {
        // Scales all three channels by the same factor, so the hue stays while luma drops to the
        // cap. Example with the default accent 0xFF26E682: luma is about 0.714, the factor 0.4 /
        // 0.714 ≈ 0.56, and channels 38, 230, 130 become 21, 129, 73, giving 0xFF158149. Alpha is
        // forced to opaque; colours already at or under the cap come back unchanged.
        final float CAP = 0.4f;
        float lum = relLuma(argb);
        if (lum <= CAP) return argb;
        float fac = CAP / lum;
        int rgb = 0;
        for (int i = 0; i < LUMA_W.length; i++) {
            // i selects the channel: shift 16 for red, 8 for green, 0 for blue, the same order as
            // the weights in LUMA_W.
            int chan = (argb >> (16 - (i << 3))) & 0xFF;
            rgb |= Math.round(chan * fac) << (16 - (i << 3));
        }
        return 0xFF000000 | rgb;
    }

    /** @param argb packed colour. @return luma in 0..1 (for contrast tests). */
    private static float relLuma(int argb) {
        // A weighted sum of the gamma-encoded channels scaled to 0..1, with no linearisation; it
        // serves as an approximate brightness for the thresholds in resolvePalette and
        // sinkForLight.
        float acc = 0f;
        for (int i = 0; i < LUMA_W.length; i++) {
            acc += LUMA_W[i] * (((argb >> (16 - (i << 3))) & 0xFF) / 255f);
        }
        return acc;
    }

    /** Centre x of the {@code n}-th (0 = rightmost) round title-bar button. */
    private static int glyphBtnCx(int ax, int aw, int n) {
        // Buttons sit 28 px apart from a centre 16 px in from the right edge: n = 0, 1, 2, 3 give
        // ax + aw - 16, -44, -72 and -100. Paint and tap code both call this, so the 24 × 24 hit
        // squares around each centre follow the drawn discs.
        return ax + aw - 16 - n * 28;
    }

    /** y where a deck's scrolling lists begin (below title bar, optional finder and the pills). */
    private int inboxTop(int ay) {
        // With the finder closed this is ay + 48 + 30 + 4 = ay + 82, and opening the finder adds
        // 38. mouseClicked uses it for right and middle clicks on rows and tapInbox for left
        // clicks, so it has to agree with the flow built in paintInbox.
        return ay + TOPBAR_H + (finderOpen ? FINDER_H : 0) + PILLBAR_H + 4;
    }

    /**
     * Each scene names the scroll rail it drives and whether it is an overlay. Scenes with a rail
     * take the mouse wheel, drag-to-scroll and the press-then-release tap path in mouseClicked;
     * modal scenes skip the fade in render because they repaint the scene beneath them and animate
     * their own veil and card.
     */
    public enum Scene {
        INBOX(0),
        FEED(0),
        DIALER(0),
        SOLO(1),
        CREW(1),
        START(0),
        CREW_NEW(0),
        CREW_INFO(2),
        CREW_INVITE(0),
        CREW_RENAME(-1),
        MSG_MENU(-1, true),
        MSG_TWEAK(-1, true),
        POST(-1),
        REEL(-1),
        CREW_MEMBER(-1, true),
        CARD(-1),
        ASK(-1, true),
        CLIP(-1, true),
        RELAY(0),
        PREFS(-1),
        SAVED(0);

        // The scroll rail a scene uses: -1 none, else an index into rails
        // (0 list, 1 talk, 2 info).
        final int rail;

        // Overlay scenes: painted without the scene-entry fade and slide.
        final boolean modal;

        Scene(int rail) {
            this(rail, false);
        }

        Scene(int rail, boolean modal) {
            this.rail = rail;
            this.modal = modal;
        }
    }

    // Destructive actions that ask for a confirmation first.
    private enum Peril {DROP_MSG, DROP_POST, KICK, QUIT_CREW}

    // Inner tabs of the app.
    public enum Deck {TALKS, MOMENTS, DIALS}

    // Filter pills for the chats deck.
    public enum Sieve {EVERY, PENDING, CREWS}

    /** One draw closure per scene. */
    private interface Brush {
        void paint(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy);
    }

    /** One click dispatcher per scene: true when the click is consumed. */
    private interface Tap {
        boolean hit(AppContext ui, double mx, double my, int ax, int ay, int aw, int ah);
    }

    /**
     * The current screen; every paint and tap dispatch reads it and tap handlers assign it
     * directly. render notices a change on the next frame and restarts sceneAnim.
     */
    private Scene scene = Scene.INBOX;
    /**
     * The lit bottom tab; render also restarts the entry animation when only the deck changes.
     */
    private Deck deck = Deck.TALKS;
    /**
     * Inbox filter applied by keeps inside gatherConvos; tapInbox resets the list rail when it
     * changes.
     */
    private Sieve sieve = Sieve.EVERY;

    // Which chat is open in convo view.
    private String openDmNumber = null;
    /**
     * The open group's id. Many back paths choose CREW or SOLO by testing this field for null,
     * which is why paths that open a private chat clear it first.
     */
    private UUID openCrewId = null;

    // The message a message menu acts on.
    private UUID pickedMsgId = null;
    /**
     * Body of the picked message: copied by Copy, used as the starting text of the edit field, and
     * checked for null before forwarding.
     */
    private String pickedMsgText = "";
    private boolean pickedMsgMine = false;
    private boolean pickedMsgInCrew = false;  // opened from a crew's convo
    private UUID pickedMsgCrewId = null;      // that crew
    private String pickedMsgNumber = null;
    /**
     * Message type compared case-insensitively with "text", "photo" and "location" to decide which
     * menu rows exist; a message with a null type is stored here as "text".
     */
    private String pickedMsgKind = "text";

    // The crew member a profile popup is open over.
    private UUID pickedMemberId = null;
    private String pickedMemberName = "";

    // Author of the reel being viewed.
    private UUID reelAuthorId = null;

    // Which destructive action is asking for confirmation.
    private Peril periling = null;
    /**
     * Prompt shown on the confirmation card, wrapped to at most three lines.
     */
    private String perilText = "";
    /**
     * Scene restored on cancel; when it is in UNDERLAYS it is also what paintAsk draws beneath the
     * card, otherwise the inbox is drawn there.
     */
    private Scene perilBackScene = Scene.INBOX;

    // Last cursor position.
    private int curMx = -999;
    /**
     * Stored by render so underCursor and paintWriter can test hover without receiving the cursor;
     * -999 keeps every hover test false until the first frame.
     */
    private int curMy = -999;

    // Scroll rails for the three list timelines; listOff/talkOff/infoOff are
    // their per-frame draw offsets.
    private final Motion.Scroll listRail = new Motion.Scroll();
    private final Motion.Scroll talkRail = new Motion.Scroll();
    private final Motion.Scroll infoRail = new Motion.Scroll();
    /**
     * Draw offsets: render copies the rails' animated positions here each frame, and mirrorTargets
     * replaces them with the rails' targets before input, so hit tests use where a list is heading
     * rather than where it was painted mid-animation.
     */
    private int listOff = 0;
    private int talkOff = 0;
    private int infoOff = 0;
    /**
     * Viewport bounds of the most recently closed rail, written by closeRail during paint;
     * mouseClicked only starts a press-and-hold when the click falls between them.
     */
    private int railTop = 0;
    private int railBottom = 0;

    // Scene-entry animation.
    private final Motion.Timer sceneAnim = new Motion.Timer();
    /**
     * Last scene and deck seen by render; null after onClose so the first frame after reopening
     * always plays the entry animation.
     */
    private Scene prevScene = null;
    private Deck prevDeck = null;

    // Hot-row crossfade: the row lit now, the row fading out, and the row seen hot this frame.
    private int hotId = 0;
    private int coldId = 0;
    private int hotSeen = 0;
    /**
     * Crossfade progress, eased from 0 to 1 over 110 ms; render snaps it back to 0 and aims it at
     * 1 whenever the hot row changes.
     */
    private final Motion.Value hotFade = new Motion.Value(1.0f, 110L, Motion.OUT_CUBIC);

    // Press-and-hold state.
    private boolean holding = false;
    /**
     * Position of the press that began a hold; mouseReleased replays the tap at this point, not at
     * the release point.
     */
    private double holdX;
    private double holdY;
    /**
     * Sum of absolute x and y drag deltas during a hold; more than 6 px turns the release into a
     * scroll instead of a tap.
     */
    private double dragDist = 0.0;
    /**
     * Scene active at press time; a release after the scene has changed is swallowed so one click
     * cannot act in two scenes.
     */
    private Scene holdScene = null;

    // Bubble entry times, send cue, read-tick warm-up times and count badge pops.
    private final HashMap<UUID, Long> bubbleBorn = new HashMap<>();
    private final Motion.Timer sendKick = new Motion.Timer();
    private final HashMap<UUID, Long> readMark = new HashMap<>();
    /**
     * Per badge key, a two-slot array holding the last count seen and the time it changed (0 until
     * it first changes).
     */
    private final HashMap<String, long[]> countKick = new HashMap<>();

    private boolean finderOpen = false;       // the filter bar under the title bar
    /**
     * Inbox search text, copied from finderField every frame while the field exists; gatherConvos
     * filters by this copy.
     */
    private String finderText = "";
    private PillField writerField = null;     // inline composer pill in convo view
    private PillField tweakField = null;
    private PillField dialField = null;
    private PillField crewNameField = null;
    private PillField postField = null;       // post caption
    private PillField finderField = null;     // the filter bar's field

    /**
     * Numbers ticked for a new group: insertion order is kept for the comma-joined list sent on
     * Create, and a number cannot be added twice.
     */
    private final LinkedHashSet<String> crewDraftNumbers = new LinkedHashSet<>();
    /**
     * Keyed by convoTag ("p:" or "g:" plus the ref), the id of the last message settleRead saw for
     * that chat; owedIn passes it to ChatRegras.devidas, and a different tail id is what triggers
     * the mark-read call.
     */
    private final Map<String, UUID> readUpTo = new HashMap<>();
    /**
     * Delete-dot centres in thread content coordinates (before the scroll offset), rebuilt on
     * every paintCrew while watching; tapCrew adds talkOff to the click y before comparing.
     */
    private final Map<UUID, int[]> watchDots = new HashMap<>();
    /**
     * Values from the previous keepAtEnd pass: last and first message ids, content height (-1 for
     * none yet) and scroll ceiling. Comparing the new frame with these separates new messages at
     * the bottom from older history loaded at the top.
     */
    private UUID lastTailId = null;
    private UUID lastHeadId = null;
    private int lastContentH = -1;
    private int lastCeiling = 0;

    /**
     * True from opening a chat until the first keepAtEnd pass; meanwhile bubbles appear without
     * entry animation and wantHistory asks for nothing.
     */
    private boolean talkFresh = true;
    /**
     * Number of messages requested for the open chat: starts at 12 and grows by 12 up to 48 in
     * wantHistory.
     */
    private int historyAsked = 12;
    /**
     * Owner id of the last history request, kept so forgetHistoryWindow can send its reset without
     * an AppContext.
     */
    private UUID historyOwner = null;
    /**
     * Set whenever a chat opens; the next keepAtEnd snaps the thread rail to its bottom without a
     * tween and clears it.
     */
    private boolean jumpToEnd = false;

    // Post composer: draft photo + chosen tone.
    private GalleryPhoto postPhoto = null;
    /**
     * Index into FEED_TONES for a text post, cycled by tapPost and sent with setChatStatusText.
     */
    private int postToneIdx = 0;
    /**
     * Wall-clock millis of the last post; paintPostFlash shows its confirmation for 1100 ms from
     * this moment, and 0 means no post yet.
     */
    private long postFlashAt = 0L;

    private PillField reelReplyField = null;  // reel reply pill
    private UUID cardOwnerId = null;          // whose profile card is open; null = own
    private PillField cardNameField = null;   // profile name editor
    private boolean cardNameEditing = false;

    /**
     * Whether the in-chat search bar is open; it moves the thread top down by 38 px in both
     * paintDm and tapDm.
     */
    private boolean talkFinderOpen = false;
    private PillField talkFinderField = null; // its filter pill

    // hushed = muted chats; stuck = pinned chats.
    private final Set<String> hushed = MarcasDoMensageiro.CALADAS;
    /**
     * These fields point at the sets held by MarcasDoMensageiro, so onClose does not reset them
     * and each change here is followed by MarcasDoMensageiro.salvar(). Mute and pin keys are
     * convoTag values such as "p:" plus a number or "g:" plus a group id.
     */
    private final Set<String> stuck = MarcasDoMensageiro.FIXADAS;

    /**
     * Whether the list of likers is open above the owner's reel footer; shutReel closes it.
     */
    private boolean reelFansOpen = false;

    // Blocked numbers.
    private final Set<String> walled = MarcasDoMensageiro.BLOQUEADOS;
    // Saved message ids, read by the SAVED scene.
    private final Set<UUID> savedMsgs = MarcasDoMensageiro.FAVORITAS;

    // Where PREFS returns to.
    private Scene prefsBackScene = Scene.INBOX;

    /** Background tones the post composer offers. */
    private static final int[] FEED_TONES = {
            0xFF1E2432, 0xFF2D4B8E, 0xFF3E7BFA, 0xFF6C4BF0, 0xFF9B4DF0,
            0xFFE0447C, 0xFFE8654B, 0xFFF0A93B, 0xFF12A67F
    };

    /**
     * Photo chosen through the attach sheet for the next message. While set, the composer limit
     * drops to 96 characters, a chip shows above the composer, and fireMessage sends the photo
     * with the typed text as its caption.
     */
    private GalleryPhoto outboundPhoto = null;
    /**
     * Name to put once into a freshly created group-name field; tapCrewInfo sets it to the current
     * name before opening CREW_RENAME and needCrewNameField clears it after use.
     */
    private String crewNameSeed = "";
    /**
     * Composer text stashed by pruneStrayFields when a scene without a composer replaces the chat,
     * such as an overlay; needWriterField restores it when the chat has no draft of its own.
     */
    private String writerDraft = "";

    // Per-chat drafts kept when you leave a convo mid-text.
    private final Map<String, String> draftByConvo = new HashMap<>();

    // Scroll rails indexed by Scene.rail.
    private final Motion.Scroll[] rails = {listRail, talkRail, infoRail};

    // The rail a scene scrolls, or null when it scrolls nothing.
    private Motion.Scroll railOf(Scene which) {
        // For example SOLO has rail 1 and gets talkRail, while MSG_MENU has -1 and gets null, so
        // the wheel and holds do nothing there.
        return which.rail < 0 ? null : rails[which.rail];
    }

    // Put a rail at a pixel position and mirror it into the draw offsets, with no tween.
    private void jumpRail(Motion.Scroll rail, int px) {
        // snap moves without a tween; mirroring at once keeps later hit tests in the same input
        // event consistent with the new position.
        rail.snap(px);
        mirrorTargets();
    }

    // Per-scene dispatch: each scene names a brush + tap in wireScenes().
    private final EnumMap<Scene, Brush> brushes = new EnumMap<>(Scene.class);
    private final EnumMap<Scene, Tap> taps = new EnumMap<>(Scene.class);

    /**
     * Height of the "My status" block; feedTop and paintFeed both add it, so the guest list's
     * painted top and tapped top stay equal.
     */
    private static final int SELF_CARD_H = 66;
    private static final int FEED_SECTION_H = 22;
    private static final int FEED_ROW_H = 56;
    private static final int DIAL_SECTION_H = 22;
    private static final int EMOJI_STRIP_H = 15;
    /** Chat-ball width as a percent of the usable area. */
    private static final int BALL_WIDTH_PCT = 72;
    /**
     * Start-screen blocks: the group row, the number-entry block and the Contacts heading;
     * startCrewY, startDialY and startListTop chain them so paintStart and tapStart agree.
     */
    private static final int START_CREW_H = 52;
    private static final int START_DIAL_H = 58;
    private static final int START_SECTION_H = 22;
    /** Crew hub: hero block, then the tool row. */
    private static final int CREW_HERO_H = 108;
    private static final int CREW_TOOLS_H = 40;

    private void bind(Scene which, Brush brush, Tap tap) {
        brushes.put(which, brush);
        taps.put(which, tap);
    }

    private void wireScenes() {
        // Every Scene constant is bound here; paintScene and tapScene skip a scene with no entry,
        // which would then paint nothing and ignore clicks.
        bind(Scene.INBOX, this::paintInbox, this::tapInbox);
        bind(Scene.FEED, this::paintFeed, this::tapFeed);
        bind(Scene.DIALER, this::paintDialer, this::tapDialer);
        bind(Scene.SOLO, this::paintDm, this::tapDm);
        bind(Scene.CREW, this::paintCrew, this::tapCrew);
        bind(Scene.START, this::paintStart, this::tapStart);
        bind(Scene.CREW_NEW, this::paintCrewNew, this::tapCrewNew);
        bind(Scene.CREW_INFO, this::paintCrewInfo, this::tapCrewInfo);
        bind(Scene.CREW_INVITE, this::paintCrewInvite, this::tapCrewInvite);
        bind(Scene.CREW_RENAME, this::paintCrewRename, this::tapCrewRename);
        bind(Scene.CREW_MEMBER, this::paintCrewMember, this::tapCrewMember);
        bind(Scene.MSG_MENU, this::paintMsgMenu, this::tapMsgMenu);
        bind(Scene.MSG_TWEAK, this::paintMsgTweak, this::tapMsgTweak);
        bind(Scene.POST, this::paintPost, this::tapPost);
        bind(Scene.REEL, this::paintReel, this::tapReel);
        bind(Scene.CARD, this::paintCard, this::tapCard);
        bind(Scene.ASK, this::paintAsk, this::tapAsk);
        bind(Scene.CLIP, this::paintClip, this::tapClip);
        bind(Scene.RELAY, this::paintRelay, this::tapRelay);
        bind(Scene.PREFS, this::paintPrefs, this::tapPrefs);
        bind(Scene.SAVED, this::paintSaved, this::tapSaved);
    }

    // Copy the rails' targets into the draw offsets.
    private void mirrorTargets() {
        // Called before hit testing and after input changes a rail, so clicks use the rail's
        // destination rather than the mid-animation value painted last frame.
        listOff = Math.round(listRail.target());
        talkOff = Math.round(talkRail.target());
        infoOff = Math.round(infoRail.target());
    }

    // Row heat in 0..1. During the crossfade the outgoing and incoming rows are
    // both non-zero.
    private float heat(int slot, boolean hot) {
        // Recording the slot in hotSeen is how render learns which row is under the cursor; render
        // makes it hotId on the next frame and starts the fade, so a newly hovered row lights up
        // one frame later. Slots in neither role return 0.
        if (hot) hotSeen = slot;
        if (slot == hotId) return hotFade.get();
        if (slot == coldId) return 1f - hotFade.get();
        return 0f;
    }

    // The rest-to-lifted blend; at rest the answer is just PANE.
    private int rowFill(int slot, boolean hot) {
        // Example: heat 0.5 gives blend(PANE, PANE_HI, 128), halfway between the resting and
        // lifted surfaces.
        float level = heat(slot, hot);
        return level <= 0.01f ? PANE : blend(PANE, PANE_HI, Math.round(level * 255f));
    }

    // Heat ids are scoped to the scene they live in.
    private int heatId(int channel, int index) {
        // Combines the scene ordinal, a per-widget channel and an index so rows in different lists
        // keep separate hover state. Example: INBOX (ordinal 0), channel 0, index 5 gives 100003 +
        // 0 + 5 + 1 = 100009. render treats 0 as "no row hot".
        return (scene.ordinal() + 1) * 100003 + channel * 977 + index + 1;
    }

    // Hold-to-squeeze: the pressed region shrinks 3% around (hub, flow) while held.
    private boolean squeezeOn(AppContext ui, boolean hot, int hub, int flow) {
        // Pushes a pose only while a hold is active on this row and motion is not reduced; the
        // return value must be handed to squeezeOff so the pose stack is popped exactly when it
        // was pushed.
        if (holding && hot && !Motion.reduced()) {
            ui.graphics().pose().pushPose();
            Motion.scaleAround(ui.graphics(), hub, flow, 0.97f);
            return true;
        }
        return false;
    }

    private void squeezeOff(AppContext ui, boolean opened) {
        if (opened) ui.graphics().pose().popPose();
    }

    // Entry progress of a bubble in 0..1 over 220ms; bubbles present when the chat
    // was opened show at once.
    private float bubbleFade(ChatMessage msg) {
        // The first time an id is seen its birth time is stored: 0 while the chat is fresh, so
        // history already present shows at full strength, or the current time for a message that
        // arrives later. Example: a message born 110 ms ago gives OUT_CUBIC(0.5). Messages without
        // an id never animate.
        if (!Motion.reduced() && msg.id() != null) {
            Long born = bubbleBorn.get(msg.id());
            if (born == null) {
                born = talkFresh ? 0L : Motion.now();
                bubbleBorn.put(msg.id(), born);
            }
            if (born.longValue() == 0L) return 1f;
            return Motion.OUT_CUBIC.apply(Motion.clamp((Motion.now() - born) / 220f));
        }
        return 1f;
    }

    // Draws a bubble rising and fading in while it is new; returns what draw returns.
    private int withBubbleEntry(AppContext ui, ChatMessage msg, int flow, IntSupplier draw) {
        float progress = bubbleFade(msg);
        // Skipped once the bubble is fully in, and also during the scene's own 200 ms entry so a
        // bubble does not fade twice. The result travels through a one-element array because the
        // lambda cannot assign to a local.
        if (!(progress >= 1f) && !sceneAnim.running(200L)) {
            GuiGraphics gfx = ui.graphics();
            int[] result = {flow};
            gfx.pose().pushPose();
            gfx.pose().translate(0f, (1f - progress) * 12f, 0f);
            // The alpha floor of 0.06 keeps the bubble from vanishing completely on its first
            // frame.
            Motion.withAlpha(gfx, Math.max(0.06f, progress), () -> result[0] = draw.getAsInt());
            gfx.pose().popPose();
            return result[0];
        }
        return draw.getAsInt();
    }

    // A read tick warms from its stamp colour to HYPER over 260ms.
    private int readTint(ChatMessage msg, boolean read, int stampTint) {
        // Unread ticks keep the stamp colour. The first frame a tick is seen as read stores the
        // time; 130 ms later the blend is halfway (alpha 128) toward HYPER. readMark is cleared
        // whenever a chat opens, so ticks already read at that moment warm up once more.
        if (!read) return stampTint;
        if (!Motion.reduced() && msg.id() != null) {
            Long seen = readMark.get(msg.id());
            if (seen == null) {
                seen = Motion.now();
                readMark.put(msg.id(), seen);
            }
            return blend(stampTint, HYPER,
                    Math.round(Motion.clamp((Motion.now() - seen.longValue()) / 260f) * 255f));
        }
        return HYPER;
    }

    // A count badge pops from 0.6 to 1.0 with an overshoot whenever its count changes.
    private float countPop(String slot, int hearts) {
        // The first sighting of a key records its count without popping, so badges do not pop when
        // a list first appears. Example: a count going from 2 to 3 stores the current time, and
        // 130 ms later the scale is 0.6 + 0.4 * OUT_BACK(0.5). Callers pass 0 while no badge
        // shows, so a later nonzero count counts as a change and pops.
        if (Motion.reduced()) return 1f;
        long[] state = countKick.get(slot);
        if (state == null) {
            countKick.put(slot, new long[]{hearts, 0L});
            return 1f;
        }
        if (state[0] != hearts) {
            state[0] = hearts;
            state[1] = Motion.now();
        }
        if (state[1] == 0L) return 1f;
        return 0.6f + 0.4f * Motion.OUT_BACK.apply(Motion.clamp((Motion.now() - state[1]) / 260f));
    }

    // Dim backdrop behind an overlay, fading in with the scene.
    private void overlayVeil(GuiGraphics gfx, int dimArgb) {
        // The fill covers a 4096 px square from the origin, beyond the app area, so the whole host
        // screen is dimmed; its alpha follows the 200 ms scene-entry curve.
        gfx.fill(0, 0, 4096, 4096, Motion.alpha(dimArgb, sceneAnim.t(200L, Motion.OUT_CUBIC)));
    }

    // Pushes a pose that slides and scales an overlay card in; the caller pops it.
    private void overlayRise(GuiGraphics gfx, int hub, int flow) {
        // Over 280 ms the card rises from 26 px below and scales from 0.94 to 1.0 around its
        // centre; OUT_BACK can overshoot slightly past 1. Each overlay paint method ends with
        // popPose to match this push.
        float progress = sceneAnim.t(280L, Motion.OUT_BACK);
        gfx.pose().pushPose();
        gfx.pose().translate(0f, (1f - progress) * 26f, 0f);
        Motion.scaleAround(gfx, hub, flow, 0.94f + 0.06f * progress);
    }

    // Fields stay hidden while a scene is entering.
    private void muteFieldsWhileEntering() {
        // Fields are host-screen widgets and are not drawn by this class's paint code, so they
        // cannot follow the fade; they are hidden for the first 220 ms of a scene entry and shown
        // again afterwards.
        boolean visible = !sceneAnim.running(220L);
        for (PillField field : everyField()) {
            if (field != null) field.visible = visible;
        }
    }

    // Grab handle at the top of an overlay card.
    private void overlayGrip(GuiGraphics gfx, int cardX, int cardY, int cardW) {
        // A 36 × 4 pill centred 6 px below the card top, coloured 90/255 of the way from PANE
        // toward INK_SOFT.
        pill(gfx, cardX + (cardW - 36) / 2, cardY + 6, 36, 4, blend(PANE, INK_SOFT, 90));
    }

    /** The open chat's key, or null when no chat is open. */
    private String openConvoKey() {
        // Keys for draftByConvo: "G:" plus the group id takes precedence over "P:" plus the
        // number. These upper-case prefixes form a key space separate from convoTag's "g:" and
        // "p:", which key the mark sets and read state.
        if (openCrewId != null) return "G:" + openCrewId.toString();
        if (openDmNumber != null && !openDmNumber.isEmpty()) return "P:" + openDmNumber;
        return null;
    }

    public MessagesApp() {
        // wireScenes has to run before the first render or click, since both dispatch through the
        // maps it fills.
        super("Messages", 1);
        wireScenes();
    }

    @Override
    public void onOpen(AppContext ui) {
    }

    @Override
    public void onClose() {
        // Resets every per-session field so the next open starts on the inbox; the fields are
        // removed from the host first, while the references still exist. The mute, pin, block and
        // favourite sets are left as they are.
        dropAllFields();
        scene = Scene.INBOX;
        deck = Deck.TALKS;
        sieve = Sieve.EVERY;
        openDmNumber = null;
        openCrewId = null;
        pickedMsgId = null;
        pickedMsgText = "";
        pickedMsgMine = false;
        pickedMsgInCrew = false;
        pickedMsgCrewId = null;
        pickedMsgNumber = null;
        pickedMsgKind = "text";
        pickedMemberId = null;
        pickedMemberName = "";
        reelAuthorId = null;
        periling = null;
        perilText = "";
        perilBackScene = Scene.INBOX;
        // Each rail snaps to the top without animation; jumpRail also updates the draw offsets.
        jumpRail(listRail, 0);
        jumpRail(talkRail, 0);
        jumpRail(infoRail, 0);
        finderOpen = false;
        finderText = "";
        crewDraftNumbers.clear();
        postPhoto = null;
        outboundPhoto = null;
        crewNameSeed = "";
        writerDraft = "";
        postToneIdx = 0;
        postFlashAt = 0L;
        cardOwnerId = null;
        cardNameEditing = false;
        talkFinderOpen = false;
        // Also asks the server to drop an enlarged history window if more than 12 messages had
        // been requested.
        forgetHistoryWindow();
        prefsBackScene = Scene.INBOX;
        holding = false;
        holdScene = null;
        bubbleBorn.clear();
        readMark.clear();
        countKick.clear();
        // The hot-row crossfade must not carry a selection into the next open.
        hotSeen = 0;
        coldId = 0;
        hotId = 0;
        prevScene = null;
        prevDeck = null;
        sendKick.stop();
    }

    // Every field the app owns.
    private PillField[] everyField() {
        // Nine slots, any of which may be null; every caller checks each entry.
        return new PillField[]{
                writerField, tweakField, dialField, crewNameField, postField,
                reelReplyField, cardNameField, talkFinderField, finderField
        };
    }

    private void dropAllFields() {
        // The host is found through the current Minecraft screen because onClose has no
        // AppContext. If that screen is not a CelularScreen, or removal throws, the widgets stay
        // on it, but the references below are cleared either way.
        try {
            if (Minecraft.getInstance().screen instanceof CelularScreen host) {
                for (PillField f : everyField()) if (f != null) host.removeAppWidget(f);
                host.setFocusedWidget(null);
            }
        } catch (Throwable ignored) {
            // Best effort; the fields are dropped below regardless.
        }
        writerField = null;
        tweakField = null;
        dialField  = null;
        crewNameField = null;
        postField = null;
        reelReplyField = null;
        cardNameField = null;
        talkFinderField = null;
        finderField = null;
    }

    @Override
    public void render(AppContext ui, int cursorX, int cursorY, float frameDt) {
        // The app area starts 22 px below the layout's screen top and ends at the nav bar, at
        // least 40 px tall; mouseClicked and mouseReleased repeat the same formula so paint and
        // hit tests share one rectangle.
        DeviceLayout layout = ui.layout();
        int ax = layout.screenX;
        int ay = layout.screenY + 22;
        int aw = layout.screenW;
        int ah = Math.max(40, layout.navBarY - ay);
        GuiGraphics gfx = ui.graphics();
        resolvePalette(ui);
        // garantir runs with the owner id on every frame and click, before any of the shared mark
        // sets are read.
        MarcasDoMensageiro.garantir(ui.ownerId());

        // The open private chat is the chat target; the inbox clears it.
        if (scene == Scene.SOLO && openDmNumber != null && !isSpyNumber(openDmNumber)) {
            ui.screen().setChatTarget(openDmNumber);
        } else if (scene == Scene.INBOX) {
            ui.screen().setChatTarget("");
        }

        curMx = cursorX;
        curMy = cursorY;

        // Hot-row crossfade: when the hot row changed last frame, start the fade.
        if (hotSeen != hotId) {
            coldId = hotId;
            hotId = hotSeen;
            hotFade.snap(0f);
            hotFade.set(1f);
        }
        hotSeen = 0;

        // Scene entry: restart the animation when the scene or the deck changes.
        if (scene != prevScene || deck != prevDeck) {
            prevScene = scene;
            prevDeck = deck;
            sceneAnim.start();
        }

        // Painting uses the rails' animated positions; input handlers later replace these with
        // targets through mirrorTargets.
        listOff = listRail.getInt();
        talkOff = talkRail.getInt();
        infoOff = infoRail.getInt();

        // App-content surface.
        gfx.fill(ax, ay, ax + aw, ay + ah, SHELL);

        // Runs before painting, so widgets of a scene just left are removed and the composer text
        // is stashed before the new scene creates its own fields.
        pruneStrayFields(ui);

        // Non-modal scenes fade and rise in.
        float enter = sceneAnim.t(200L, Motion.OUT_CUBIC);
        // Modal scenes paint unshifted because they animate their own card; others slide up from
        // 20 px low and fade in from alpha 0.06 over 200 ms. Example: halfway through (enter 0.5)
        // the scene is drawn 10 px low at half alpha.
        if (enter >= 1f || scene.modal) {
            paintScene(ui, ax, ay, aw, ah, cursorX, cursorY);
        } else {
            gfx.pose().pushPose();
            gfx.pose().translate(0f, (1f - enter) * 20f, 0f);
            Motion.withAlpha(gfx, Math.max(0.06f, enter),
                    () -> paintScene(ui, ax, ay, aw, ah, cursorX, cursorY));
            gfx.pose().popPose();
        }
        muteFieldsWhileEntering();
    }

    private void paintScene(AppContext ui, int ax, int ay, int aw, int ah, int cursorX, int cursorY) {
        // Leave crew scenes once the crew is gone.
        if (openCrewId != null && CREW_SCENES.contains(scene) && crewOf(ui, openCrewId) == null) {
            openCrewId = null;
            pickedMemberId = null;
            scene = Scene.INBOX;
            ui.screen().toast("You are no longer in this group");
        }

        Brush brush = brushes.get(scene);
        if (brush != null) brush.paint(ui, ax, ay, aw, ah, cursorX, cursorY);
    }

    /** Opens the private chat with the given number. */
    public void openPrivateThread(String digits) {
        // Entry point for code outside this class; a null or blank number is ignored. It repeats
        // the setup an inbox tap performs: clear the group, snap the thread rail, ask keepAtEnd to
        // jump to the end, and reset bubble, read-tick and history tracking.
        if (digits == null || digits.isBlank()) return;
        openCrewId = null;
        openDmNumber = digits;
        scene = Scene.SOLO;
        jumpRail(talkRail, 0);
        jumpToEnd = true;
        bubbleBorn.clear();
        readMark.clear();
        resetTalkTrack();
    }

    /** Opens the own profile card on the Moments deck. */
    public void openOwnProfile() {
        // A null cardOwnerId means the owner's own card, so paintCard draws the self card.
        deck = Deck.MOMENTS;
        cardOwnerId = null;
        scene = Scene.CARD;
    }

    /** One inbox row: a private thread or a group. */
    private record Convo(String ref, String title, String blurb, long stamp, int pending, boolean crew, String faceBits,
            UUID faceId, int heads, boolean live) {}

    public void openStatusTab() {
        deck = Deck.MOMENTS;
        scene = Scene.FEED;
        jumpRail(listRail, 0);
    }

    public void openCallsTab() {
        deck = Deck.DIALS;
        scene = Scene.DIALER;
        jumpRail(listRail, 0);
    }

    public void openGroup(UUID groupId) {
        // The same setup as openPrivateThread, for a group; a null id is ignored.
        if (groupId == null) {
            return;
        }
        openDmNumber = null;
        openCrewId = groupId;
        scene = Scene.CREW;
        jumpRail(talkRail, 0);
        jumpToEnd = true;
        bubbleBorn.clear();
        readMark.clear();
        resetTalkTrack();
    }

    /** Drops every text field and staged state that the current scene does not use. */
    private void pruneStrayFields(AppContext ui) {
        // Each field survives only in the scene that owns it. For example writerField lives in
        // SOLO and CREW, so opening MSG_MENU over a chat removes it after saving its text to
        // writerDraft; the try keeps a failing getValue from stopping the removal.
        if (scene != Scene.SOLO && scene != Scene.CREW && writerField != null) {
            try {
                writerDraft = writerField.getValue();
            } catch (Throwable ignored) {
            }
            dropField(ui, writerField);
            writerField = null;
        }
        if (scene != Scene.MSG_TWEAK && tweakField != null) {
            dropField(ui, tweakField);
            tweakField = null;
        }
        if (scene != Scene.START && dialField != null) {
            dropField(ui, dialField);
            dialField = null;
        }
        if (scene != Scene.CREW_NEW && scene != Scene.CREW_RENAME && crewNameField != null) {
            dropField(ui, crewNameField);
            crewNameField = null;
        }
        if (scene != Scene.POST && postField != null) {
            dropField(ui, postField);
            postField = null;
        }
        if (scene != Scene.REEL && reelReplyField != null) {
            dropField(ui, reelReplyField);
            reelReplyField = null;
        }
        // The card-name field only lives while CARD is showing in editing mode.
        if ((scene != Scene.CARD || !cardNameEditing) && cardNameField != null) {
            dropField(ui, cardNameField);
            cardNameField = null;
        }
        // The in-chat search field needs both the bar open and a chat scene.
        if ((!talkFinderOpen || (scene != Scene.SOLO && scene != Scene.CREW))
                && talkFinderField != null) {
            dropField(ui, talkFinderField);
            talkFinderField = null;
        }
        // Leaving CARD forgets whose card was open, so the next plain entry shows the owner's
        // card.
        if (scene != Scene.CARD && cardOwnerId != null) {
            cardOwnerId = null;
        }
        if (scene != Scene.POST && postPhoto != null) {
            postPhoto = null;
        }
        if ((scene != Scene.INBOX || !finderOpen) && finderField != null) {
            dropField(ui, finderField);
            finderField = null;
        }
    }

    /** The inbox page: header with tool buttons, optional search field, the sieve bar,
     *  the scrolling chat list and the bottom tab bar. */
    private void paintInbox(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        GuiGraphics g = ui.graphics();
        // The list is built once per frame from the snapshot with the current sieve and search
        // applied; the caption counts rows of that filtered list that have unread messages.
        List<Convo> all = gatherConvos(ui);
        int unreadB = 0;
        for (Convo c : all) {
            if (c.pending() > 0) {
                unreadB++;
            }
        }
        drawScaled(g, Fonts.bold(), "Messages", ax + 16, ay + 10, 1.6F, INK);
        String caption = all.size() + (all.size() == 1 ? " chat" : " chats") + " · " + unreadB + " unread";
        draw(ui, fit(ui.font(), caption, aw - 120), ax + 16, ay + 31, INK_SOFT);
        // Header tools: dots · compose (+) · search lens.
        int qx = glyphBtnCx(ax, aw, 0);
        int cy = ay + 22;
        glyphBtn(g, qx, cy, false, hx, hy);
        dotsGlyph(g, qx, cy, INK);
        int nx = glyphBtnCx(ax, aw, 1);
        glyphBtn(g, nx, cy, true, hx, hy);
        plusGlyph(g, nx - 5, cy - 5, HUE);
        int lx = glyphBtnCx(ax, aw, 2);
        glyphBtn(g, lx, cy, finderOpen, hx, hy);
        lensGlyph(g, lx - 4, cy - 4, finderOpen ? HUE : INK);
        int flow = ay + TOPBAR_H;
        // The search pill pushes the sieve bar and the list down by FINDER_H. The field is only
        // created while the scene is INBOX, so painting the inbox under a dialog does not recreate
        // it.
        if (finderOpen) {
            int bx = ax + 14;
            int by = flow;
            int bw = aw - 28;
            int bh = 32;
            pill(g, bx, by, bw, bh, PANE_HI);
            lensGlyph(g, bx + 12, by + 12, INK_SOFT);
            if (scene == Scene.INBOX) {
                needFinderField(ui, bx + 28, by + 11, bw - 40, 12);
            }
            ghostText(ui, finderField, "Search chats", bx + 38, by + 11);
            flow += FINDER_H;
        }
        paintSieveBar(ui, ax, flow, aw, hx, hy);
        flow += PILLBAR_H + 4;
        int top = flow;
        // The list stops 32 px above the bottom, where the tab bar is drawn.
        int bot = ay + ah - 32;
        scissorLogical(ui, ax, top, ax + aw, bot);
        g.pose().pushPose();
        // Rows are laid out in content coordinates and shifted up by listOff; hover tests inside
        // each row subtract listOff from the row y to compare with the screen cursor.
        g.pose().translate(0.0F, -listOff, 0.0F);
        int cy2 = top;
        if (all.isEmpty()) {
            boolean filtering = finderField != null && !finderField.getValue().isBlank();
            // With a search typed, the empty state has no button; otherwise it gets a New chat
            // button, whose hit zone tapInbox checks with onVoidBtn at the same y (list top + 24 -
            // listOff).
            paintVoid(ui, ax, cy2 + 24, aw, "All quiet here",
                    filtering ? "Nothing matched that search." : "Start a chat with someone online.",
                    0, filtering ? null : "New chat");
            // Reserved height so the rail's limit covers the empty-state block.
            cy2 += 150;
        } else {
            for (Convo c : all) {
                cy2 = paintInboxRow(ui, ax, cy2, aw, c, hx, hy, top, bot);
            }
            cy2 += 8;
        }
        g.pose().popPose();
        semRecorte(ui);
        // The content height (flow reached minus the list top) sets how far the rail may scroll
        // and records this viewport for press-and-hold.
        closeRail(listRail, top, bot, cy2 - top);
        // Bottom tab bar.
        paintTabBar(ui, ax, ay + ah - 32, aw, 32);
    }

    /** The sieve bar: one pill split into three segments, the active one filled with the
     *  accent. Unread and group counts ride inside the labels. */
    private void paintSieveBar(AppContext ui, int ax, int y, int aw, int hx, int hy) {
        // Segments are a third of the pill each and the last takes the remainder: with bw 172, seg
        // is 57 and the third segment is 58 wide. sieveHit uses the same split.
        GuiGraphics g = ui.graphics();
        String[] labs = sieveLabels(ui);
        Sieve[] order = { Sieve.EVERY, Sieve.PENDING, Sieve.CREWS };
        int bx = ax + 14;
        int bw = aw - 28;
        int bh = 26;
        pill(g, bx, y, bw, bh, PANE);
        int seg = bw / 3;
        for (int i = 0; i < 3; i++) {
            int sx = bx + i * seg;
            int sw = i == 2 ? bw - 2 * seg : seg;
            boolean on = order[i] == sieve;
            if (on) {
                pill(g, sx + 2, y + 2, sw - 4, bh - 4, HUE);
            }
            String lab = fit(ui.font(), labs[i], sw - 8);
            drawCentered(ui.graphics(), on ? Fonts.bold() : ui.font(), lab,
                    sx, y + (bh - 8) / 2, sw, on ? ON_HUE : INK_SOFT);
        }
    }

    /** The three sieve labels. */
    private String[] sieveLabels(AppContext ui) {
        // This unread count covers every private thread and group in the snapshot, not only those
        // passing the current sieve or search, and it counts chats rather than messages.
        int unread = 0;
        for (ThreadView t : ui.snapshot().caixaDeMensagens().privateThreads()) {
            if (owedIn(ui, false, t.otherNumber(), t.messages()) > 0) {
                unread++;
            }
        }
        for (GroupView gv : ui.snapshot().caixaDeMensagens().groups()) {
            if (owedIn(ui, true, gv.groupId().toString(), gv.messages()) > 0) {
                unread++;
            }
        }
        int crews = ui.snapshot().caixaDeMensagens().groups().size();
        return new String[] { "All", unread > 0 ? "Unread " + unread : "Unread",
                crews > 0 ? "Groups " + crews : "Groups" };
    }

    /** Routes a tap on the sieve bar to its segment, or null when outside it. */
    private Sieve sieveHit(double mx, double my, int ax, int y, int aw) {
        // Example with bw 172 and seg 57: an x offset of 120 gives cell 2 (CREWS); an offset of
        // 171 would give 3 and is clamped to 2 so the wider last segment stays fully hittable.
        int bh = 26;
        if (my < y || my >= y + bh) {
            return null;
        }
        int bx = ax + 14;
        int bw = aw - 28;
        if (mx < bx || mx >= bx + bw) {
            return null;
        }
        int seg = bw / 3;
        int cell = Math.min(2, (int) ((mx - bx) / seg));
        return cell == 1 ? Sieve.PENDING : cell == 2 ? Sieve.CREWS : Sieve.EVERY;
    }

    /** One inbox row: avatar, name with member/pin/mute marks, last message preview,
     *  timestamp and unread badge. Returns the y below the row. */
    private int paintInboxRow(AppContext ui, int ax, int ay, int aw, Convo c,
            int hx, int hy, int top, int bot) {
        // Rows are 56 px; the rounded panel leaves 2 px above and 4 px below. Heat ids come from
        // the ref's hash, so hover state follows the chat when the list reorders.
        GuiGraphics g = ui.graphics();
        final int rh = CHAT_ROW_H;
        // Hover only counts inside the visible list area.
        boolean over = inside(hx, hy, ax, ay - listOff, aw, rh) && hy >= top && hy < bot;
        int bg = rowFill(heatId(0, c.ref().hashCode()), over);
        boolean pressing = squeezeOn(ui, over, ax + aw / 2, ay + rh / 2);
        roundedPanel(g, ax + 12, ay + 2, aw - 24, rh - 6, 12, bg, 0);
        // Avatar; a ring marks a live status post, a small dot marks the live flag.
        int ax_ = ax + 24;
        int ay_ = ay + (rh - 36) / 2;
        paintFaceOn(ui, c.title(), c.faceBits(), c.faceId(), ax_, ay_, 36, bg);
        // A ring means a contact matched by faceId has a live status post; groups never get it.
        if (!c.crew() && hasLivePost(ui, c.faceId())) {
            ring(g, ax_ + 18, ay_ + 18, 20, 2, HUE);
        }
        if (c.live()) {
            disc(g, ax_ + 31, ay_ + 31, 5, bg);
            disc(g, ax_ + 31, ay_ + 31, 3, LIVE);
        }
        // Per-thread marks: muted and pinned.
        String ctag = convoTag(c.crew(), c.ref());
        boolean hushed = this.hushed.contains(ctag);
        boolean pinned = this.stuck.contains(ctag);
        String when = agoLabel(c.stamp());
        int whenW = ui.font().width(when);
        drawRight(ui, when, ax + aw - 24, ay + 14, c.pending() > 0 ? HUE_INK : INK_FAINT);
        // Width reserved on the right for the timestamp.
        int inkRight = Math.max(whenW, 20) + 14;
        int cx = ax + 68;
        // Width for the title and the preview: the row minus the 68 px text indent, the width kept
        // for the timestamp and a 12 px margin.
        int maxTitle = aw - 68 - inkRight - 12;
        String title = c.title();
        draw(g, Fonts.bold(), fit(ui.font(), title, maxTitle), cx, ay + 14, INK);
        // Marks start after the drawn title, capped at maxTitle, and each one is drawn only if it
        // still ends left of the timestamp area, so on narrow rows the member count, pin and mute
        // mark drop away from the right.
        int titleW = Math.min(ui.font().width(title), maxTitle);
        int tagX = cx + titleW + 5;
        if (c.crew()) {
            String tag = c.heads() + "";
            int tw = ui.font().width(tag) + 10;
            if (tagX + tw < ax + aw - inkRight) {
                pill(g, tagX, ay + 13, tw, 11, PANE_HI);
                draw(ui, tag, tagX + 5, ay + 15, INK_SOFT);
                tagX += tw + 4;
            }
        }
        if (pinned && tagX + 8 < ax + aw - inkRight) {
            pinGlyph(g, tagX + 1, ay + 14, HUE_INK);
            tagX += 10;
        }
        if (hushed && tagX + 8 < ax + aw - inkRight) {
            hushGlyph(g, tagX + 1, ay + 14, INK_FAINT);
        }
        // Last message preview, bold while unread.
        String prev = c.blurb() == null ? "" : c.blurb();
        draw(g, c.pending() > 0 ? Fonts.bold() : ui.font(),
                fit(ui.font(), prev, maxTitle), cx, ay + 30, c.pending() > 0 ? INK : INK_SOFT);
        // Unread badge, scaled by countPop.
        if (c.pending() > 0) {
            // Counts above 99 read "99+" and the badge is at least 16 px wide. Muted chats keep
            // the badge but draw it in neutral colours.
            String txt = c.pending() > 99 ? "99+" : String.valueOf(c.pending());
            int bw = Math.max(16, ui.font().width(txt) + 10);
            int bxp = ax + aw - bw - 24;
            g.pose().pushPose();
            Motion.scaleAround(g, bxp + bw / 2f, ay + 35.0F, countPop(ctag, c.pending()));
            pill(g, bxp, ay + 28, bw, 14, hushed ? PANE_HI : PENDING_DOT);
            drawCentered(ui, txt, bxp, ay + 31, bw, hushed ? INK_SOFT : ON_HUE);
            g.pose().popPose();
        } else {
            // Feeding 0 here makes the next nonzero count register as a change, so the badge pops
            // when it appears.
            countPop(ctag, 0);
        }
        squeezeOff(ui, pressing);
        return ay + rh;
    }

    // ===================================================================== crests

    private void paintCrest(AppContext ui, int ax, int y, int aw, String title, String action, int actionColor) {
        // Header shared by sub-screens: a back chip on the left, a centred title and an optional
        // action label on the right. The painted chip follows the font width, while onBack tests a
        // fixed 58 px zone starting at ax + 4.
        GuiGraphics g = ui.graphics();
        g.fill(ax, y, ax + aw, y + CREST_H, SHELL);
        int by = y + 19;
        // Back chip: a pill fades in under the cursor.
        int bbw = backChipWidth(ui);
        boolean over = underCursor(ax + 8, y + 7, bbw, 24);
        float ph = heat(heatId(9, 1), over);
        boolean bPress = squeezeOn(ui, over, ax + 8 + bbw / 2, y + 19);
        if (ph > 0.01F) {
            pill(g, ax + 8, y + 7, bbw, 24, blend(SHELL, PANE_HI, Math.round(ph * 255f)));
        }
        backGlyph(g, ax + 20, by, HUE_INK);
        draw(ui, "Back", ax + 27, by - 4, HUE_INK);
        squeezeOff(ui, bPress);
        // Centered title at scale 1.2; space is reserved on both sides for the back chip
        // and the right action.
        int rw = action == null ? 0 : Fonts.bold().width(action) + 20;
        // The same width is reserved on both sides so the title stays centred on the pane: the
        // larger of the back chip plus 16 and the action plus 12, leaving at least 40 px for the
        // title. The fit width is divided by 1.2 because the title is drawn scaled by 1.2.
        int maxTitle = Math.max(40, aw - 2 * Math.max(bbw + 16, rw + 12));
        textoEscaladoNoCentro(g, Fonts.bold(), fit(ui.font(), title, (int) (maxTitle / 1.2f)),
                ax + aw / 2, by - 6, 1.2F, INK);
        if (action != null) {
            drawRight(g, Fonts.bold(), action, ax + aw - 16, by - 4, actionColor);
        }
    }

    /** Width of the back chip. */
    private static int backChipWidth(AppContext ui) {
        // 19 px for the arrow and gap, then the word, then 10 px of padding.
        return 19 + ui.font().width("Back") + 10;
    }

    /** The back button's hit zone. */
    private static boolean onBack(double mx, double my, int ax, int y) {
        return inside(mx, my, ax + 4, y, 58, CREST_H);
    }

    /** Hit test for the crest's right-hand label. */
    private static boolean onCrestAction(double mx, double my, int ax, int y, int aw, String label) {
        // The zone is the label's bold width plus 24, flush with the right edge and the full crest
        // height; paintCrest right-aligns the label 16 px from the edge, inside this zone.
        int w = Fonts.bold().width(label) + 24;
        return inside(mx, my, ax + aw - w, y, w, CREST_H);
    }

    // ===================================================================== FEED hub

    /** Top of the recent-updates list, shared by paint and hit math. */
    private static int feedTop(int ay) {
        // Header (48), the "My status" panel block (66) and the "Recent updates" heading (22).
        // This must match sy = ay + TOPBAR_H and ry = sy + SELF_CARD_H in paintFeed.
        return ay + TOPBAR_H + SELF_CARD_H + FEED_SECTION_H;
    }

    /** The Status hub: the player's own post on top, the list of recent updates below. */
    private void paintFeed(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        // Header buttons: n = 0 shows the owner's avatar and opens the profile card, n = 1 a plus
        // that opens the composer, as tapFeed tests.
        GuiGraphics g = ui.graphics();
        StatusPost own = myPost(ui);
        List<StatusPost> guests = guestPosts(ui);
        drawScaled(g, Fonts.bold(), "Status", ax + 16, ay + 10, 1.6F, INK);
        String caption = guests.size() + (guests.size() == 1 ? " update" : " updates")
                + (own != null ? " · yours is live" : " · you haven't posted");
        draw(ui, fit(ui.font(), caption, aw - 100), ax + 16, ay + 31, INK_SOFT);
        int cy = ay + 22;
        glyphBtn(g, glyphBtnCx(ax, aw, 0), cy, false, hx, hy);
        paintFaceOn(ui, ui.snapshot().ownerName(), ui.snapshot().profilePhoto(), ui.ownerId(),
                glyphBtnCx(ax, aw, 0) - 10, cy - 10, 20, SHELL);
        glyphBtn(g, glyphBtnCx(ax, aw, 1), cy, true, hx, hy);
        plusGlyph(g, glyphBtnCx(ax, aw, 1) - 5, cy - 5, HUE);
        // The list's bottom edge, 32 px above the pane bottom, where the tab bar is drawn.
        final int avail = ay + ah - 32;

        // ---- My status ----
        int sy = ay + TOPBAR_H;
        roundedPanel(g, ax + 12, sy + 4, aw - 24, 54, 12, PANE, 0);
        int mx_ = ax + 24;
        int my_ = sy + 13;
        // A halo around the owner's avatar marks a live post; without a post a small plus badge is
        // drawn instead.
        if (own != null) {
            haloDisc(g, mx_ + 19, my_ + 19, 22, HUE);
        }
        paintFaceOn(ui, ui.snapshot().ownerName(), ui.snapshot().profilePhoto(),
                ui.ownerId(), mx_, my_, 38, PANE);
        if (own == null) {
            disc(g, mx_ + 34, my_ + 34, 8, PANE);
            disc(g, mx_ + 34, my_ + 34, 6, HUE);
            plusGlyph(g, mx_ + 30, my_ + 30, ON_HUE);
        }
        draw(g, Fonts.bold(), "My status", ax + 74, sy + 20, INK);
        if (own != null) {
            String raw = postText(own);
            String lineOne = raw.isBlank() ? "Photo posted" : fit(ui.font(), raw, aw - 150);
            draw(ui, lineOne, ax + 74, sy + 34, INK_SOFT);
            // Like count, then the delete button (a tinted disc with a cross).
            int likes = own.likeCount();
            if (likes > 0) {
                heartGlyph(g, ax + aw - 74, sy + 18, DANGER, true);
                draw(ui, String.valueOf(likes), ax + aw - 62, sy + 19, INK);
            }
            // The delete disc is centred at (bx + 11, by + 11) with radius 11, so tapFeed's 22 ×
            // 22 square at (ax + aw - 44, selfY + 14) covers it.
            int bx = ax + aw - 44;
            int by = sy + 14;
            disc(g, bx + 11, by + 11, 11, withAlpha(DANGER, 40));
            crossGlyph(g, bx + 7, by + 7, DANGER);
        } else {
            draw(ui, "Tap to post something", ax + 74, sy + 34, INK_SOFT);
        }

        // ---- Recent updates ----
        int ry = sy + SELF_CARD_H;
        draw(g, Fonts.bold(), "Recent updates", ax + 16, ry + 6, INK_SOFT);
        int lstTop = feedTop(ay);
        scissorLogical(ui, ax, lstTop, ax + aw, avail);
        g.pose().pushPose();
        g.pose().translate(0.0F, -listOff, 0.0F);
        int cy2 = lstTop;
        if (guests.isEmpty()) {
            paintVoid(ui, ax, cy2 + 16, aw, "Nothing yet", "When someone posts, it shows here.", 1);
            cy2 += 120;
        } else {
            for (StatusPost post : guests) {
                // Each row scans the contacts twice: once for the author's photo and once for a
                // custom name, which replaces the name from nameForNumber.
                String pPhoto = null;
                for (ContactView c : ui.snapshot().contacts()) {
                    if (post.ownerId().equals(c.contactId())) {
                        pPhoto = c.photo();
                        break;
                    }
                }
                // The avatar's halo shows whether the player has seen the post.
                boolean hot = underCursor(ax + 12, cy2 + 3 - listOff, aw - 24, 48);
                int bg = rowFill(heatId(1, post.ownerId().hashCode()), hot);
                boolean pressing = squeezeOn(ui, hot, ax + aw / 2, cy2 + 28);
                roundedPanel(g, ax + 12, cy2 + 3, aw - 24, 48, 12, bg, 0);
                int fx = ax + 24;
                int fy = cy2 + 12;
                haloDisc(g, fx + 15, fy + 15, 18, post.viewedByUser(ui.ownerId())
                        ? INK_FAINT : HUE);
                paintFaceOn(ui, post.ownerName(), pPhoto, post.ownerId(), fx, fy, 30, bg);
                // With a null number nameForNumber returns the fallback unchanged, or a dash when
                // it is null.
                String remembered = nameForNumber(ui, null, post.ownerName());
                for (ContactView c : ui.snapshot().contacts()) {
                    if (post.ownerId().equals(c.contactId())
                            && c.customName() != null && !c.customName().isBlank()) {
                        remembered = c.customName();
                        break;
                    }
                }
                draw(g, Fonts.bold(), fit(ui.font(), remembered, aw - 120), ax + 66, cy2 + 16, INK);
                String raw = postText(post);
                String lineOne = raw.isBlank() ? "Photo" : fit(ui.font(), raw, aw - 120);
                draw(ui, lineOne, ax + 66, cy2 + 30, INK_SOFT);
                drawRight(ui, agoLabel(post.gameTime()), ax + aw - 24, cy2 + 16, INK_FAINT);
                squeezeOff(ui, pressing);
                // Rows advance by FEED_ROW_H (56), the step tapFeed walks, while each panel is 48
                // px tall.
                cy2 += FEED_ROW_H;
            }
        }
        g.pose().popPose();
        semRecorte(ui);
        closeRail(listRail, lstTop, avail, cy2 - lstTop);
        paintTabBar(ui, ax, ay + ah - 32, aw, 32);
        paintPostFlash(ui, ax, ay, aw, ah);
    }

    /**
     * A filled disc drawn before an avatar; being a few pixels wider than the avatar, it shows as
     * a ring around it.
     */
    private static void haloDisc(GuiGraphics gfx, int hub, int flow, int rad, int color) {
        disc(gfx, hub, flow, rad, color);
    }

    /** paintPostFlash — shown for ~1.1s right after a post goes out: a dark
        veil, a check disc and a "Posted" label that fade in, hold, then fade out. */
    private void paintPostFlash(AppContext ui, int ax, int ay, int aw, int ah) {
        // Timed by the wall clock, not game ticks. At 100 ms the veil is 0.5 (alpha 110 over
        // black), from 200 to 800 ms it holds at 1 (alpha 220), at 950 ms it is back to 0.5, and
        // after 1100 ms nothing is drawn.
        long since = System.currentTimeMillis() - postFlashAt;
        if (postFlashAt == 0 || since > 1100) return;
        GuiGraphics gfx = ui.graphics();
        float veil; // 0..1 — ramps up fast, holds, fades out
        if (since < 200) veil = since / 200f;
        else if (since < 800) veil = 1f;
        else veil = Math.max(0, 1f - (since - 800) / 300f);
        // Alpha is packed into the top byte over black; the disc and label reuse the same veil for
        // their own alpha.
        int alpha = (int) (veil * 220) & 0xFF;
        int fill = alpha << 24;
        gfx.fill(ax, ay, ax + aw, ay + ah, fill);
        int hub = ax + aw / 2, flow = ay + ah / 2;
        int rad = 20;
        int glow = ((int) (veil * 255) << 24) | (HUE & 0xFFFFFF);
        disc(gfx, hub, flow, rad, glow);
        checkGlyph(gfx, hub - 5, flow - 4, 0xFFFFFFFF);
        String label = "Posted";
        int tw = ui.font().width(label);
        int ta = ((int) (veil * 255) << 24) | 0xFFFFFF;
        draw(ui, label, hub - tw / 2, flow + 28, ta);
    }

    /** paintDialer — the calls screen: recent calls, then contact rows with
        video and voice call buttons. */
    private void paintDialer(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        GuiGraphics gfx = ui.graphics();
        // Recent calls come from DeviceClient's list and contacts from the snapshot; both share
        // one scroll area in two sections, and tapDialer walks the same 22 px headings and 48 px
        // rows.
        List<DeviceClient.RecentCall> calls = DeviceClient.recentCalls();
        List<ContactView> contacts = new ArrayList<>(ui.snapshot().contacts());
        int online = 0;
        for (ContactView c : contacts) if (c.online()) online++;

        drawScaled(gfx, Fonts.bold(), "Calls", ax + 16, ay + 10, 1.6f, INK);
        draw(ui, calls.size() + (calls.size() == 1 ? " recent call" : " recent calls")
                        + " · " + online + " online",
                ax + 16, ay + 31, INK_SOFT);

        int listY = ay + TOPBAR_H, listB = ay + ah - 32;
        scissorLogical(ui, ax, listY, ax + aw, listB);
        gfx.pose().pushPose();
        gfx.pose().translate(0, -listOff, 0);
        int row = listY;

        if (!calls.isEmpty()) {
            draw(gfx, Fonts.bold(), "Recent", ax + 16, row + 5, INK_SOFT);
            row += DIAL_SECTION_H;
            for (DeviceClient.RecentCall cl : calls) {
                boolean miss = cl.missed();
                boolean video = "video".equalsIgnoreCase(cl.kind());
                boolean rh = underCursor(ax + 12, row + 3 - listOff, aw - 24, 40);
                // Call rows use the truncated timestamp as the heat index.
                int fill = rowFill(heatId(6, (int) cl.whenMs()), rh);
                roundedPanel(gfx, ax + 12, row + 3, aw - 24, 40, 12, fill, 0);
                String photo = photoOfContact(ui, cl.participantId());
                paintFaceOn(ui, cl.name(), photo, cl.participantId(),
                        ax + 24, row + 9, 30, fill);
                draw(gfx, Fonts.bold(), fit(ui.font(), cl.name(), aw - 120),
                        ax + 66, row + 13, miss ? DANGER : INK);
                // A kind icon leads the status caption so voice and video
                // calls are told apart.
                int kx = ax + 66;
                if (video) camGlyph(gfx, kx, row + 26, miss ? DANGER : INK_SOFT);
                else handsetGlyph(gfx, kx + 4, row + 29, miss ? DANGER : INK_SOFT);
                // Example: a call 150 minutes ago reads "2h ago" and one under a minute ago reads
                // "just now"; older calls keep counting in hours.
                long mins = (System.currentTimeMillis() - cl.whenMs()) / 60000;
                String when = mins < 1 ? "just now" : mins < 60 ? mins + " min ago"
                        : (mins / 60) + "h ago";
                draw(ui, (miss ? "Missed · " : video ? "Video · " : "Voice · ") + when,
                        kx + 14, row + 26, miss ? DANGER : INK_SOFT);
                // A labelled "Call back" pill.
                int cbw = ui.font().width("Call back") + 16;
                // The Call back pill is drawn only; tapDialer treats a tap anywhere on a recent
                // row as calling back.
                pill(gfx, ax + aw - 24 - cbw, row + 14, cbw, 18, withAlpha(HUE, 45));
                draw(ui, "Call back", ax + aw - 16 - cbw, row + 19, HUE_INK);
                row += 48;
            }
        }
        draw(gfx, Fonts.bold(), "Contacts", ax + 16, row + 5, INK_SOFT);
        row += DIAL_SECTION_H;
        if (contacts.isEmpty()) {
            paintVoid(ui, ax, row + 16, aw, "No contacts",
                    "Save contacts to make calls.", 2);
        } else {
            for (ContactView c : contacts) {
                // A contact with a blank custom name shows its formatted number.
                String who = c.customName().isBlank() ? Numbers.formatar(c.number())
                        : c.customName();
                boolean rh = underCursor(ax + 12, row + 3 - listOff, aw - 24, 40);
                int fill = rowFill(heatId(2, c.contactId().hashCode()), rh);
                boolean press = squeezeOn(ui, rh, ax + aw / 2, row + 24);
                roundedPanel(gfx, ax + 12, row + 3, aw - 24, 40, 12, fill, 0);
                paintFaceOn(ui, who, c.photo(), c.contactId(), ax + 24, row + 9, 30, fill);
                if (c.online()) {
                    disc(gfx, ax + 50, row + 9 + 26, 5, fill);
                    disc(gfx, ax + 50, row + 9 + 26, 3, LIVE);
                }
                draw(gfx, Fonts.bold(), fit(ui.font(), who, aw - 110), ax + 66, row + 13, INK);
                draw(ui, c.online() ? "Available now" : "Offline", ax + 66, row + 26,
                        c.online() ? LIVE_INK : INK_SOFT);
                // Video call (camera) left of the voice call (handset).
                disc(gfx, ax + aw - 62, row + 24 - 2, 12, withAlpha(HUE, 45));
                camGlyph(gfx, ax + aw - 69, row + 24 - 2, HUE);
                disc(gfx, ax + aw - 34, row + 24 - 2, 12, withAlpha(HUE, 45));
                handsetGlyph(gfx, ax + aw - 41, row + 24 - 9, HUE);
                squeezeOff(ui, press);
                row += 48;
            }
        }
        gfx.pose().popPose();
        semRecorte(ui);
        closeRail(listRail, listY, listB, row - listY);
        paintTabBar(ui, ax, ay + ah - 32, aw, 32);
    }

    /** The saved contact's photo for a call log row, or null. */
    private static String photoOfContact(AppContext ui, UUID otherId) {
        if (otherId == null || ui.snapshot() == null) return null;
        for (ContactView c : ui.snapshot().contacts())
            if (otherId.equals(c.contactId())) return c.photo();
        return null;
    }

    /** A tiny video-camera glyph — body + forward lens. */
    private static void camGlyph(GuiGraphics gfx, int hub, int flow, int color) {
        // A 6 × 6 body left of the centre and a lens that widens by one pixel row per column over
        // three columns.
        gfx.fill(hub - 5, flow - 3, hub + 1, flow + 3, color);
        for (int i = 0; i < 3; i++)
            gfx.fill(hub + 1 + i, flow - 1 - i, hub + 2 + i, flow + 2 + i, color);
    }

    /** paintConvoBar — the open thread's header: a back button, the face,
        the name, a caption and an optional "Save" chip. Room is left on the
        right for <code>actionCount</code> action buttons.
        <code>subLive</code> paints the caption in live green. */
    private void paintConvoBar(AppContext ui, int ax, int ay, int aw,
                               String name, String sub, String photo,
                               UUID faceId, boolean subLive,
                               boolean savePill, int actionCount) {
        GuiGraphics gfx = ui.graphics();
        // The back disc is painted without hover, since the short glyphBtn form passes an
        // off-screen cursor; tapDm and tapCrew take taps on the left 34 px of the bar.
        gfx.fill(ax, ay, ax + aw, ay + CONVO_BAR_H, SHELL);
        int midY = ay + 23;
        glyphBtn(gfx, ax + 20, midY, false);
        backGlyph(gfx, ax + 22, midY, INK);
        paintFaceOn(ui, name, photo, faceId, ax + 36, ay + 8, 30, SHELL);
        if (subLive) { disc(gfx, ax + 62, ay + 8 + 26, 5, SHELL); disc(gfx, ax + 62, ay + 8 + 26, 3, LIVE); }
        int tx = ax + 74;
        // Each header action reserves 26 px on the right; paintDm passes 4 actions and paintCrew
        // 1.
        int tRight = ax + aw - 8 - actionCount * 26;
        draw(gfx, Fonts.bold(), fit(ui.font(), name, tRight - tx), tx, ay + 11, INK);
        // The caption gets less room when the Save chip is shown, but never less than 20 px.
        int textBudget = tRight - tx - (savePill ? saveChipWidth(ui) + 6 : 0);
        draw(ui, fit(ui.font(), sub, Math.max(20, textBudget)), tx, ay + 25, subLive ? LIVE_INK : INK_SOFT);
        if (savePill) {
            int cw = saveChipWidth(ui);
            int cx = saveChipLeft(ui, ax, aw);
            pill(gfx, cx, ay + 23, cw, 13, blend(SHELL, HUE, 55));
            draw(ui, "Save", cx + 7, ay + 25, HUE_INK);
        }
    }

    /** Width of the header's "Save" chip. */
    private static int saveChipWidth(AppContext ui) {
        return ui.font().width("Save") + 14;
    }

    /** Left edge of the header's "Save" chip. */
    private static int saveChipLeft(AppContext ui, int ax, int aw) {
        // Places the chip just left of the room kept for four header buttons (104 = 4 × 26, as
        // paintDm passes 4 to paintConvoBar), with a 4 px gap; tapDm tests the same left edge.
        return ax + aw - 8 - 104 - saveChipWidth(ui) - 4;
    }

    /** paintWriter — the composer row (photo+ / typing pill / send).
        Paint only; hit tests stay in the caller. */
    private void paintWriter(AppContext ui, int ax, int ay, int aw, int ah, boolean composing) {
        GuiGraphics gfx = ui.graphics();
        // The composer fills the bottom 44 px. The attached-photo chip sits in the 22 px above it,
        // over the thread area, with its remove cross where tapDm and tapCrew test (ax + aw - 34,
        // footY - 22, 26 × 18).
        int footY = ay + ah - WRITER_H;
        gfx.fill(ax, footY, ax + aw, footY + WRITER_H, SHELL);
        if (outboundPhoto != null) {
            // A chip above the bar that names the attached photo and shows
            // it can still be dropped.
            int chip = 22;
            roundedPanel(gfx, ax + 12, footY - chip, aw - 24, chip - 4, 9, PANE, 0);
            clipGlyph(gfx, ax + 24, footY - chip + 9, HUE);
            draw(ui, "Photo attached", ax + 34, footY - chip + 5, HUE_INK);
            crossGlyph(gfx, ax + aw - 28, footY - chip + 5, DANGER);
        }
        disc(gfx, ax + 22, footY + 22, 14, PANE_HI);
        plusGlyph(gfx, ax + 17, footY + 17, INK_SOFT);
        pill(gfx, ax + 40, footY + 4, aw - 92, 36, PANE_HI);
        // The field is only created in chat scenes, so painting a chat under an overlay such as
        // MSG_MENU does not bring the composer back.
        if (scene == Scene.SOLO || scene == Scene.CREW) needWriterField(ui, ax + 52, footY + 18, aw - 116, 12);
        ghostText(ui, writerField, "Message", ax + 62, footY + 18);
        int scx = ax + aw - 26, scy = footY + 22;
        // The send button pops, overshoots and settles after a send.
        float pop = sendKick.running(240) ? 0.74f + 0.26f * sendKick.t(240, Motion.OUT_BACK) : 1f;
        float hv = heat(24141, Math.hypot(curMx - scx, curMy - scy) <= 18);
        gfx.pose().pushPose();
        Motion.scaleAround(gfx, scx, scy, pop * (1f + 0.05f * hv));
        // The accent is drawn at alpha 70 while there is nothing to send.
        disc(gfx, scx, scy, 18, composing ? HUE : withAlpha(HUE, 70));
        sendGlyph(gfx, ax + aw - 29, footY + 18, composing ? ON_HUE : withAlpha(ON_HUE, 130));
        gfx.pose().popPose();
    }

    /** paintDm — one direct conversation: header with actions, optional
        in-chat search bar, the composer (or a view-only footer for moderation
        threads) and the scrolling thread of bubbles. */
    private void paintDm(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        GuiGraphics gfx = ui.graphics();
        // The thread may not exist yet, for a number never messaged: the header then shows the
        // number and the body an invitation, and no read marking or history request happens.
        ThreadView dm = dmOf(ui, openDmNumber);
        String title;
        String sub;
        String photo = null;
        UUID faceId = null;
        boolean liveCaption = false;
        if (dm != null) {
            title = nameForNumber(ui, dm.otherNumber(), dm.otherName());
            for (ContactView cv : ui.snapshot().contacts()) {
                // Photo, avatar id and online state come from the first contact with this number;
                // without such a contact the caption shows when the other side last wrote.
                if (dm.otherNumber().equals(cv.number())) { photo = cv.photo(); faceId = cv.contactId(); liveCaption = cv.online(); break; }
            }
            sub = isSpyNumber(dm.otherNumber()) ? "Moderation · view only"
                    : liveCaption ? "online" : "seen " + seenLabel(dm);
        } else {
            title = nameForNumber(ui, openDmNumber, openDmNumber);
            sub = "tap to start";
        }
        // The "Save" chip shows for an existing thread with an unsaved,
        // non-moderation number.
        boolean saved = dm != null && contactSaved(ui, dm.otherNumber());
        boolean savable = dm != null && !saved && !isSpyNumber(openDmNumber);
        paintConvoBar(ui, ax, ay, aw, title, sub, photo, faceId, liveCaption, savable, 4);
        // Header actions, right to left: menu, voice call, video call, search.
        int actionCy = ay + 23;
        glyphBtn(gfx, glyphBtnCx(ax, aw, 0), actionCy, false, hx, hy);
        dotsGlyph(gfx, glyphBtnCx(ax, aw, 0), actionCy, INK);
        glyphBtn(gfx, glyphBtnCx(ax, aw, 1), actionCy, false, hx, hy);
        handsetGlyph(gfx, glyphBtnCx(ax, aw, 1) - 7, actionCy - 7, INK);
        glyphBtn(gfx, glyphBtnCx(ax, aw, 2), actionCy, false, hx, hy);
        camcorderGlyph(gfx, glyphBtnCx(ax, aw, 2) - 6, actionCy - 4, INK);
        glyphBtn(gfx, glyphBtnCx(ax, aw, 3), actionCy, talkFinderOpen, hx, hy);
        lensGlyph(gfx, glyphBtnCx(ax, aw, 3) - 4, actionCy - 4, talkFinderOpen ? HUE : INK);
        // The search bar only exists while it is open, so the thread's
        // top edge moves down instead of the composer being crowded out.
        int topLid = ay + CONVO_BAR_H;
        if (talkFinderOpen) {
            pill(gfx, ax + 14, ay + CONVO_BAR_H, aw - 28, 32, PANE_HI);
            lensGlyph(gfx, ax + 26, ay + 58, INK_SOFT);
            if (scene == Scene.SOLO || scene == Scene.CREW)
                needTalkFinder(ui, ax + 42, ay + 57, aw - 68, 12);
            ghostText(ui, talkFinderField, "Search in chat", ax + 52, ay + 57);
            topLid = ay + 84;
        }
        // Opening a conversation marks it read (not for moderation threads).
        if (dm != null && !isSpyNumber(openDmNumber)) settleRead(ui, false, openDmNumber, dm.messages());
        int composerY = ay + ah - WRITER_H;
        // Send is lit when the field has non-blank text or a photo is attached, the same
        // conditions fireMessage accepts.
        boolean composing = (writerField != null && !writerField.getValue().isBlank()) || outboundPhoto != null;
        if (isSpyNumber(openDmNumber)) {
            // Moderation threads are read-only: no composer.
            paintViewOnly(ui, ax, ay, aw, ah);
        } else {
            paintWriter(ui, ax, ay, aw, ah, composing);
        }

        // The thread, clipped between the header and the composer.
        int thrY = topLid + 2, thrBot = composerY - 2;
        // The thread is painted after the header and composer but clipped between them; the fill
        // clears anything painted there before.
        gfx.fill(ax, thrY, ax + aw, thrBot, SHELL);
        scissorLogical(ui, ax, thrY, ax + aw, thrBot);
        gfx.pose().pushPose();
        gfx.pose().translate(0, -talkOff, 0);
        int mY = thrY + 4;
        UUID me = ui.snapshot().ownerId();
        // In-chat search — only while the bar is open; an empty query shows
        // every message.
        String chatQ = talkFinderOpen && talkFinderField != null
                ? talkFinderField.getValue().trim().toLowerCase(Locale.ROOT) : "";
        // The query is trimmed and lower-cased once, and msgHits lower-cases each candidate field.
        // Filtered-out messages take no space, and tapDm applies the same filter so taps land on
        // the visible bubbles.
        if (dm != null) {
            long lastDay = Long.MIN_VALUE;
            for (ChatMessage m : dm.messages()) {
                if (!chatQ.isEmpty() && !msgHits(m, chatQ)) continue;
                long day = dayOf(m.gameTime());
                // A date chip is inserted whenever a message's day bucket differs from the
                // previous painted message's.
                if (day != lastDay) { mY = paintDateChip(ui, ax, mY, aw, day); lastDay = day; }
                int bubY = mY;
                boolean mine = m.senderId().equals(me);
                // bubY is a final copy for the lambda; the returned y already includes the 7 px
                // gap and any reaction row.
                mY = withBubbleEntry(ui, m, mY, () -> paintBubble(ui, ax, bubY, aw, m, mine, hx, hy));
            }
            // A search that found nothing gets a named empty state, not a
            // blank thread.
            if (!chatQ.isEmpty() && mY == thrY + 4) {
                paintVoid(ui, ax, thrY + 30, aw, "No results", "No messages match \"" + chatQ + "\".", 0);
            }
        } else {
            paintVoid(ui, ax, thrY + 40, aw, "Start the chat", "Say hi — it arrives instantly.", 0);
        }
        gfx.pose().popPose();
        semRecorte(ui);

        // Order matters: the rail limit is set from the thread height, then keepAtEnd moves the
        // position for new or older messages comparing with values stored on the previous frame,
        // then wantHistory may ask for more.
        closeRail(talkRail, thrY, thrBot, mY - thrY);
        List<ChatMessage> msgs = dm == null ? List.<ChatMessage>of() : dm.messages();
        keepAtEnd(thrY, thrBot, mY - thrY, msgs);
        // History is keyed "p:" plus the number; an active search asks for the whole window at
        // once.
        if (dm != null) wantHistory(ui, "p:" + dm.otherNumber(), msgs, !chatQ.isEmpty());
    }

    /** A bubble is never wider than this share of the pane. */
    private static int ballMaxWidth(int aw) { return aw * BALL_WIDTH_PCT / 100; }

    /** True when the bubble is a photo: a non-deleted "photo" message with a
        non-blank body. */
    private static boolean carriesPhoto(ChatMessage msg) {
        return !msg.deleted()
                && "photo".equalsIgnoreCase(msg.type())
                && msg.body() != null && !msg.body().isBlank();
    }

    /** The text a bubble shows: a tombstone for a deleted message, and a
        "Location" caption for a location message. */
    private static String ballText(ChatMessage msg) {
        if (msg.deleted()) return "Message deleted";
        String body = msg.body() == null ? "" : msg.body();
        if ("location".equalsIgnoreCase(msg.type())) return "Location · " + body;
        return body;
    }

    /** A deterministic sub-key derived from an id and a salt. */
    private static UUID saltedKey(UUID base, long salt) {
        // XORs only the high 64 bits with the salt, so one id yields a different texture cache key
        // per use (for example a group media thumbnail versus the chat bubble), while the same id
        // and salt always give the same key.
        return new UUID(base.getMostSignificantBits() ^ salt, base.getLeastSignificantBits());
    }

    /** The wrapped rows a bubble paints, within its padded text width. */
    private static List<String> ballRows(AppContext ui, String text, int ballMax) {
        // Rows are wrapped 24 px narrower than the bubble limit, the same 24 px paintBubble adds
        // around its widest row.
        return foldText(ui, text, ballMax - 24);
    }

    /** blitSquare — one square photo onto screen, or a flat fallback box
        when the texture is missing or anything throws. */
    private static void blitSquare(AppContext ui, UUID texKey, String b64,
                                   int ax, int ay, int side, int miss) {
        try {
            // The texture cache builds or reuses a texture from the encoded pixel string under
            // texKey; a null result or any exception draws a flat box in the fallback colour, so a
            // bad image never breaks the frame.
            ResourceLocation rl = ui.screen().cacheDeTextura().getOrCreate(texKey, b64);
            if (rl == null) box(ui.graphics(), ax, ay, side, side, miss);
            else ui.graphics().blit(rl, ax, ay, 0.0F, 0.0F, side, side, side, side);
        } catch (Throwable t) { box(ui.graphics(), ax, ay, side, side, miss); }
    }

    /** paintBubble — mine on the right, theirs on the left. Returns the Y
        below this bubble (including the reactions row). */
    private int paintBubble(AppContext ui, int ax, int ay, int aw, ChatMessage msg, boolean mine, int hx, int hy) {
        // Photo messages use their own layout. Width example: with aw 200 the limit is 144; a
        // widest row of 60 px gives 84, then the bubble widens if the stamp needs more, by stampW
        // + 24 for own messages (room for ticks) or + 20 for others.
        if (carriesPhoto(msg)) return paintPhotoBubble(ui, ax, ay, aw, msg, mine);
        GuiGraphics gfx = ui.graphics();
        int fill = mine ? MINE_FILL : THEIRS_FILL;
        int ballMax = ballMaxWidth(aw);
        // Measure the wrapped lines first, then size the bubble to the widest one.
        String body = ballText(msg);
        List<String> lines = ballRows(ui, body, ballMax);
        int textW = 0;
        for (String line : lines) textW = Math.max(textW, ui.font().width(line));
        int w = Math.min(ballMax, textW + 24);
        // Height comes from ChatRegras.alturaDaBolha with the row count, the same call
        // bubbleHeight makes for hit testing.
        int h = ChatRegras.alturaDaBolha(lines.size());
        String stamp = clockLabel(msg.gameTime());
        String tempo = (msg.isEdited() && !msg.deleted() ? "edited · " : "") + stamp;
        int stampW = (int) (ui.font().width(tempo) * 0.85f);
        boolean showCheck = mine && !msg.deleted();
        boolean showCheckRead = showCheck && msg.isReadByAnyone();
        w = Math.max(w, stampW + (showCheck ? 24 : 20)); // the stamp and ticks fit inside the bubble
        // Own bubbles end 12 px from the right edge, others start 12 px from the left.
        int bx = mine ? ax + aw - w - 12 : ax + 12;
        int rowY = ay + 2;
        bubbleShell(gfx, bx, rowY, w, h, fill, mine);
        int textColor = mine ? ON_HUE : INK;
        // Deleted messages show their tombstone text faded.
        int drawIn = msg.deleted() ? (mine ? withAlpha(ON_HUE, 150) : INK_FAINT) : textColor;
        for (int i = 0; i < lines.size(); i++) draw(ui, lines.get(i), bx + 10, rowY + 7 + 11 * i, drawIn);
        // Time stamp (+ edit marker) and read ticks inside the bubble's
        // bottom-right corner.
        int stampCor = mine ? withAlpha(ON_HUE, 170) : INK_FAINT;
        // The stamp ends 8 px inside the bubble edge, 11 px further left when ticks follow it; it
        // is drawn at 0.85 scale, which is why its width was measured as 0.85 of the font width.
        int insetX   = bx + w - 8 - (showCheck ? 11 : 0);
        drawScaled(gfx, ui.font(), tempo, insetX - stampW, rowY + h - 12, 0.85f, stampCor);
        if (showCheck) ticksGlyph(gfx, bx + w - 17, rowY + h - 12, readTint(msg, showCheckRead, stampCor));
        if (savedMsgs.contains(msg.id())) // the star sits outside the bubble
            starGlyph(gfx, mine ? bx - 10 : bx + w + 3, rowY + 4, 0xFFFFC53D);
        // The reaction row hangs below the bubble; its 15 px are added to the returned y and
        // mirrored in bubbleHeight.
        int emojiPad = paintReactions(ui, bx, rowY + h, w, msg);
        return ay + h + 7 + emojiPad;
    }

	private int paintReactions(AppContext ui, int ax, int ap, int aw, ChatMessage msg) {
		// Returns 0 and draws nothing for deleted messages or when there are no reactions;
		// otherwise always 15, even when pills are cut off. Pills show each face with its count
		// when above one, in first-seen order, and drawing stops after the first pill that passes
		// the bubble's right edge.
		if (msg.reactions().isEmpty() || msg.deleted()) return 0;
		GuiGraphics gfx = ui.graphics();
		Map<String, Integer> tally = tallyReactions(msg);
		int px = ax + 6;
		int py = ap + 1;
		for (var entry : tally.entrySet()) {
			String face = entry.getKey() + (entry.getValue() > 1 ? " " + entry.getValue() : "");
			int pw = ui.font().width(face) + 10;
			pill(gfx, px, py, pw, 12, PANE);
			draw(ui, face, px + 5, py + 2, INK);
			px += pw + 3;
			if (px > ax + aw) break;
		}
		return 15;
	}

	private static void starGlyph(GuiGraphics gfx, int cx, int cy, int color) {
		// Three overlapping fills, a vertical bar, a horizontal bar and a 5 × 5 core, form a 7 × 7
		// star-like mark.
		gfx.fill(cx + 3, cy, cx + 4, cy + 7, color);
		gfx.fill(cx, cy + 3, cx + 7, cy + 4, color);
		gfx.fill(cx + 1, cy + 1, cx + 6, cy + 6, color);
	}

	private boolean hasLivePost(AppContext ui, UUID authorId) {
		return postOf(ui, authorId) != null;
	}

	/**
	 * Keys for the mute, pin and read maps: "p:" plus the number or "g:" plus the group id, so a
	 * number and a group id never collide.
	 */
	private static String convoTag(boolean crew, String ref) { return (crew ? "g:" : "p:") + ref; }

	private int owedIn(AppContext ui, boolean crew, String ref, List<ChatMessage> log) {
		// Moderation threads ("op:" numbers) never count as unread, and neither does a group whose
		// member list lacks the owner, as when staff view it. A group missing from the snapshot is
		// not excluded here.
		if (!crew && isSpyNumber(ref)) return 0;
		if (crew) {
			GroupView pack = crewOf(ui, safeUuid(ref));
			if (pack != null && !pack.members().contains(ui.ownerId())) return 0;
		}
		return ChatRegras.devidas(log, ui.ownerId(), readUpTo.get(convoTag(crew, ref)));
	}

	private void settleRead(AppContext ui, boolean crew, String ref, List<ChatMessage> log) {
		// Called every frame while a chat is visible. The server is told only when the tail id
		// differs from the stored one and the log has unread messages for the owner; notifications
		// for the ref are cleared on any tail change. Storing the tail afterwards makes later
		// frames no-ops until a new message arrives.
		UUID tail = ChatRegras.ultimoId(log);
		if (tail == null) return;
		String tag = convoTag(crew, ref);
		boolean owed = ChatRegras.devidas(log, ui.ownerId(), null) > 0;
		if (!tail.equals(readUpTo.get(tag))) {
			if (owed && crew) DeviceClient.markChatGroupRead(ui.ownerId(), ref);
			else if (owed)    DeviceClient.markChatPrivateRead(ui.ownerId(), ref);
			NotificationCenter.markReadByRef("Messages", ref);
		}
		readUpTo.put(tag, tail);
	}

	private static UUID safeUuid(String raw) {
		// Returns null instead of throwing for null or malformed text.
		try { return raw == null ? null : UUID.fromString(raw); }
		catch (IllegalArgumentException e) { return null; }
	}

	/**
	 * Private chats whose ref starts with "op:" are moderation views: read-only, never a chat
	 * target, never unread and never a forward target.
	 */
	private static boolean isSpyNumber(String digits) { return digits != null && digits.startsWith("op:"); }

	private boolean isStuck(Convo cv) { return stuck.contains(convoTag(cv.crew(), cv.ref())); }

	private boolean mayWipe(AppContext ui) {
		// Deleting is offered for the owner's own message, for any message when the snapshot's
		// staff flag is set, and in a group for its admins.
		if (pickedMsgMine || ui.snapshot().ehOlhoDaEquipe()) return true;
		if (!pickedMsgInCrew) return false;
		GroupView pack = crewOf(ui, pickedMsgCrewId);
		return pack != null && pack.admins().contains(ui.ownerId());
	}

	private boolean viewOnlyPick(AppContext ui) {
		// View-only means a group being watched without membership, or a moderation private
		// thread; such picks cannot react or forward.
		return pickedMsgInCrew
				? isWatching(ui, crewOf(ui, pickedMsgCrewId))
				: isSpyNumber(pickedMsgNumber);
	}

	private void paintViewOnly(AppContext ui, int ax, int ap, int aw, int ah) {
		// Removes the composer if present and paints a warning strip where it was.
		if (writerField != null) { dropField(ui, writerField); writerField = null; }
		int wy = ap + ah - WRITER_H;
		GuiGraphics gfx = ui.graphics();
		gfx.fill(ax, wy, ax + aw, wy + WRITER_H, SHELL);
		roundedPanel(gfx, ax + 12, wy + 6, aw - 24, 32, 12,
				blend(SHELL, DANGER, 45), 0);
		drawCentered(ui, "Moderation \u00b7 view only", ax, wy + 22 - 4, aw, DANGER);
	}

	private static LinkedHashMap<String, Integer> tallyReactions(ChatMessage msg) {
		// Counts how many entries of reactions() carry each face; the LinkedHashMap keeps faces in
		// the order first met. Example: faces ❤, ★, ❤ give ❤ → 2 and ★ → 1.
		LinkedHashMap<String, Integer> acc = new LinkedHashMap<>();
		for (String face : msg.reactions().values()) acc.merge(face, 1, Integer::sum);
		return acc;
	}

	private boolean isWatching(AppContext ui, GroupView pack) {
		// Requires the staff flag and no membership; a null group is never watched.
		return pack != null && ui.snapshot().ehOlhoDaEquipe()
				&& !pack.members().contains(ui.ownerId());
	}

	private static int watchWipeX(int ax, int aw) {
		// The group-delete pill is 56 px wide and ends 20 px before the pane's right edge.
		return ax + aw - 56 - 20;
	}

	private static int crewBodyTop(int ap, boolean spying) {
		// Shared by paintCrew and tapCrew: the thread starts 2 px below the convo bar, plus the 24
		// px watch strip when watching.
		return ap + CONVO_BAR_H + (spying ? WATCH_BAR_H : 0) + 2;
	}

	private void paintCrew(AppContext ui, int ax, int ap, int aw, int ah,
						   int mx, int my) {
		// Mirrors paintDm for a group: a convo bar with one action, an optional moderation strip
		// with a group-delete pill, the composer or a view-only footer, then the clipped thread
		// with author tags. While watching, a delete dot is painted beside each message and its
		// centre stored in watchDots for tapCrew.
		GuiGraphics gfx = ui.graphics();
		GroupView pack = crewOf(ui, openCrewId);
		boolean watching = isWatching(ui, pack);
		int barH = CONVO_BAR_H;
		String crewLabel = pack != null ? pack.name() : "Group";
		String crewPic = pack != null ? pack.photo() : null;
		UUID crewKey = pack != null ? pack.groupId() : null;
		String caption = pack != null
				? pack.members().size() + (pack.members().size() == 1 ? " member" : " members")
				: "loading\u2026";

		paintConvoBar(ui, ax, ap, aw, crewLabel, caption, crewPic, crewKey,
				false, false, 1);
		int barMid = ap + barH / 2;

		glyphBtn(gfx, glyphBtnCx(ax, aw, 0), barMid, false, mx, my);
		dotsGlyph(gfx, glyphBtnCx(ax, aw, 0), barMid, INK);

		if (watching) {
			int pw = 56;
			int px = watchWipeX(ax, aw);
			int py = ap + barH + 5;
			roundedPanel(gfx, ax + 12, ap + barH + 2, aw - 24, 18,
					9, blend(SHELL, DANGER, 45), 0);
			draw(ui, fit(ui.font(), "Moderation \u00b7 view only", px - (ax + 22)),
					ax + 22, ap + barH + 8, DANGER);
			pill(gfx, px, py, pw, 12, DANGER);
			textoEscaladoNoCentro(ui.graphics(), Fonts.bold(), "Delete", px + pw / 2, py + 3, 0.85f, 0xFFFFFFFF);
		}

		// Staff watching a group never mark it read.
		if (pack != null && !watching) {
			settleRead(ui, true, pack.groupId().toString(), pack.messages());
		}

		int wy = ap + ah - WRITER_H;
		boolean crewArmed = (writerField != null && !writerField.getValue().isBlank())
				|| outboundPhoto != null;
		if (watching) paintViewOnly(ui, ax, ap, aw, ah);
		else paintWriter(ui, ax, ap, aw, ah, crewArmed);

		int lid = crewBodyTop(ap, watching);
		int ab = wy - 2;
		gfx.fill(ax, lid, ax + aw, ab, SHELL);
		scissorLogical(ui, ax, lid, ax + aw, ab);

		gfx.pose().pushPose();
		gfx.pose().translate(0, -talkOff, 0);
		int cursor = lid + 4;
		java.util.UUID meId = ui.snapshot().ownerId();
		watchDots.clear();

		// An existing group without messages shows an empty state; the loop below then adds
		// nothing.
		if (pack != null && pack.messages().isEmpty()) {
			paintVoid(ui, ax, lid + 40, aw, "Group created", "Send the first message to the group.", 0);
		}

		if (pack != null) {
			String lastName = null;
			long lastDay = Long.MIN_VALUE;
			for (ChatMessage msg : pack.messages()) {
				boolean byMe = msg.senderId().equals(meId);

				long day = dayOf(msg.gameTime());
				if (day != lastDay) {
					cursor = paintDateChip(ui, ax, cursor, aw, day);
					lastDay = day;
					// A new day resets the author, so the first message from someone else after a
					// chip is labelled again.
					lastName = null;
				}

				// A sender name is drawn only when it differs from the previous foreign sender; an
				// own message in between resets it, so the next foreign message is always
				// labelled. tapCrew adds AUTHOR_TAG_H under the same rule.
				if (!byMe && !Objects.equals(msg.senderName(), lastName)) {
					draw(gfx, Fonts.bold(), fit(ui.font(), msg.senderName(), aw - 40), ax + 16, cursor, HUE_INK);
					cursor += AUTHOR_TAG_H;
					lastName = msg.senderName();
				}
				if (byMe) lastName = null;
				int ap2 = cursor;
				int msgTop = cursor;
				cursor = withBubbleEntry(ui, msg, cursor, () -> paintBubble(ui, ax, msgTop, aw, msg, byMe, mx, my));
				if (watching && msg.id() != null) {
					// boxH is the bubble's drawn height without the 7 px gap; the dot sits halfway
					// down it, at least 10 px down, on the side opposite the bubble.
					int boxH = cursor - ap2 - 7;
					int dx = byMe ? ax + 12 : ax + aw - 12;
					int dy = ap2 + Math.max(10, boxH / 2);
					watchDots.put(msg.id(), new int[]{dx, dy});
					disc(gfx, dx, dy, 8, withAlpha(DANGER, 45));
					crossGlyph(gfx, dx - 4, dy - 4, DANGER);
				}
			}
		}
		gfx.pose().popPose();
		semRecorte(ui);
		closeRail(talkRail, lid, ab, cursor - lid);

		List<ChatMessage> shown = pack == null ? List.of() : pack.messages();
		keepAtEnd(lid, ab, cursor - lid, shown);
		// Group history is keyed "g:" plus the id and never takes the search shortcut, since group
		// threads have no in-chat filter.
		if (pack != null) wantHistory(ui, "g:" + pack.groupId(), shown, false);
	}

	/**
	 * Start-screen rows: the group row at crest + 4, the number block 52 px below it, and the
	 * contact list after the 58 px number block and a 22 px heading. Example: ap 40 gives 82, 134
	 * and 214.
	 */
	private static int startCrewY(int ap) { return ap + CREST_H + 4; }
	private static int startDialY(int ap) { return startCrewY(ap) + START_CREW_H; }
	private static int startListTop(int ap) { return startDialY(ap) + START_DIAL_H + START_SECTION_H; }

	private void paintStart(AppContext ui, int ax, int ap, int aw, int ah, int mx, int my) {
		GuiGraphics gfx = ui.graphics();
		paintCrest(ui, ax, ap, aw, "New chat", null, 0);

		int cr = startCrewY(ap);
		roundedPanel(gfx, ax + 12, cr, aw - 24, 44, 12, PANE, 0);
		disc(gfx, ax + 30, cr + 22, 15, HUE);
		crewGlyph(gfx, ax + 22, cr + 16, ON_HUE);
		draw(gfx, Fonts.bold(), "New group", ax + 54, cr + 12, INK);
		draw(ui,  "Bring people together in one chat", ax + 54, cr + 25, INK_SOFT);

		int dy = startDialY(ap);
		roundedPanel(gfx, ax + 12, dy, aw - 24, 50, 12, PANE, 0);
		draw(gfx, Fonts.bold(), "Message a number", ax + 24, dy + 9, INK);
		// The number pill leaves 44 px on the right for the Go button, which tapStart tests at (ax
		// + aw - 62, dialY + 22, 38 × 22).
		pill(gfx, ax + 24, dy + 22, aw - 48 - 44, 22, PANE_HI);
		needDialField(ui, ax + 34, dy + 27, aw - 92 - 44 + 20, 12);
		ghostText(ui, dialField, "Phone number", ax + 44, dy + 27);
		pill(gfx, ax + aw - 62, dy + 22, 38, 22, HUE);
		drawCentered(ui.graphics(), Fonts.bold(), "Go", ax + aw - 62, dy + 28, 38, ON_HUE);

		draw(gfx, Fonts.bold(), "Contacts", ax + 16, dy + 58 - 2, INK_SOFT);

		int sy = startListTop(ap);
		int ab = ap + ah;
		scissorLogical(ui, ax, sy, ax + aw, ab);

		gfx.pose().pushPose();
		gfx.pose().translate(0, -listOff, 0);
		int cursor = sy;
		List<ContactView> book = new ArrayList<>(ui.snapshot().contacts());
		// Typed digits keep only contacts whose number contains them as a substring; tapStart
		// applies the same filter and sort so rows line up with taps.
		String digits = dialField != null ? dialField.getValue() : "";
		if (digits != null && !digits.isBlank()) {
			book.removeIf(contact -> {
				String numStr = contact.number() == null ? "" : contact.number();
				return !numStr.contains(digits);
			});
		}
		// Sorted by display label, ignoring case.
		book.sort((a, b) -> labelOf(a).compareToIgnoreCase(labelOf(b)));

		if (book.isEmpty()) {
			paintVoid(ui, ax, cursor + 10, aw,
					digits != null && !digits.isBlank() ? "No matching number" : "No contacts",
					digits != null && !digits.isBlank()
							? "Check the number you typed."
							: "Add contacts in the Contacts app.", 0);
			cursor += 120;
		} else {
			for (ContactView ct : book) {
				cursor = paintPickRow(ui, ax, cursor, aw, labelOf(ct),
						Numbers.formatar(ct.number()), ct.photo(), ct.contactId(), null);
			}
		}
		gfx.pose().popPose();
		semRecorte(ui);
		closeRail(listRail, sy, ab, cursor - sy);
	}

	private int paintPickRow(AppContext ui, int ax, int ay, int aw, String name,
							 String sub, String face,
							 java.util.UUID faceId, Boolean multiChecked) {
		GuiGraphics gfx = ui.graphics();
		// multiChecked null means no check circle; true marks a selected row, filled PANE_HI
		// without hover heat. The heat index falls back to the name's hash when there is no avatar
		// id.
		boolean checked = multiChecked != null && multiChecked;
		boolean hover = underCursor(ax + 12, ay + 3 - listOff, aw - 24, 40);
		int fill = checked ? PANE_HI
				: rowFill(heatId(3, faceId == null ? name.hashCode() : faceId.hashCode()), hover);
		boolean pressed = squeezeOn(ui, hover, ax + aw / 2, ay + 24);
		roundedPanel(gfx, ax + 12, ay + 3, aw - 24, 40, 12, fill, 0);
		paintFaceOn(ui, name, face, faceId, ax + 24, ay + 9, 30, fill);

		// The text column shrinks by 24 px when a check circle sits on the right.
		int textW = aw - 90 - (multiChecked != null ? 24 : 0);
		draw(gfx, Fonts.bold(), fit(ui.font(), name, textW), ax + 66, ay + 13, INK);
		if (sub != null) {
			draw(ui,  fit(ui.font(), sub, textW), ax + 66, ay + 26, INK_SOFT);
		}
		if (multiChecked != null) {
			int bx = ax + aw - 42;
			int by = ay + 24 - 10;
			disc(gfx, bx + 9, by + 9, 9, checked ? HUE : PANE_HI);
			if (checked) {
				checkGlyph(gfx, bx + 6 - 3, by + 7 - 3, ON_HUE);
			}
		}
		squeezeOff(ui, pressed);
		// Rows advance by PICK_ROW_H (48) while each panel is 40 tall; the start, new-group,
		// invite and forward taps all step by 48.
		return ay + PICK_ROW_H;
	}

	private static void crewGlyph(GuiGraphics gfx, int ax, int ay, int color) {
		disc(gfx, ax + 5, ay + 3, 3, color);
		gfx.fill(ax + 1, ay + 7, ax + 10, ay + 11, color);
		disc(gfx, ax + 12, ay + 4, 3, color);
		gfx.fill(ax + 9, ay + 8, ax + 16, ay + 11, color);
	}

	private static int crewNewListTop(int ap) {
		// Crest, 4 px, the 44 px name block and the 22 px Members heading; ap 40 gives a list top
		// of 148.
		return ap + CREST_H + 4 + 44 + 22;
	}

	private void paintCrewNew(AppContext ui, int ax, int ap, int aw, int ah,
							  int mx, int my) {
		GuiGraphics gfx = ui.graphics();
		// Create is lit only with a non-blank name and at least one member, the same checks
		// tapCrewNew makes before sending.
		boolean canMake = crewNameField != null && !crewNameField.getValue().isBlank()
				&& !crewDraftNumbers.isEmpty();
		paintCrest(ui, ax, ap, aw, "New group", "Create",
				canMake ? HUE_INK : INK_FAINT);

		int nameY = ap + CREST_H + 4;
		draw(ui,  "Group name", ax + 20, nameY, INK_SOFT);
		pill(gfx, ax + 12, nameY + 12, aw - 24, 28, PANE_HI);
		needCrewNameField(ui, ax + 24, nameY + 21, aw - 48, 12);
		ghostText(ui, crewNameField, "Name your group", ax + 34, nameY + 21);

		int picked = crewDraftNumbers.size();
		draw(gfx, Fonts.bold(), "Members", ax + 20, nameY + 48, INK_SOFT);
		String stat = picked + " selected";
		drawRight(ui, stat, ax + aw - 20, nameY + 48,
				picked > 0 ? HUE_INK : INK_FAINT);

		int rosterY = crewNewListTop(ap);
		int ab = ap + ah;
		scissorLogical(ui, ax, rosterY, ax + aw, ab);
		gfx.pose().pushPose();
		gfx.pose().translate(0, -listOff, 0);
		int cursor = rosterY;
		List<ContactView> book = new ArrayList<>(ui.snapshot().contacts());
		book.sort((a, b) -> labelOf(a).compareToIgnoreCase(labelOf(b)));
		if (book.isEmpty()) {
			paintVoid(ui, ax, cursor + 10, aw, "No contacts",
					"Save someone in the Contacts app first.", 0);
			cursor += 120;
		}
		// The check state is looked up by number in crewDraftNumbers.
		for (ContactView ct : book) {
			cursor = paintPickRow(ui, ax, cursor, aw, labelOf(ct),
					Numbers.formatar(ct.number()), ct.photo(), ct.contactId(),
					crewDraftNumbers.contains(ct.number()));
		}
		gfx.pose().popPose();
		semRecorte(ui);
		closeRail(listRail, rosterY, ab, cursor - rosterY);
	}

	/**
	 * The tool row sits below the crest and the 108 px hero panel: ap + 146.
	 */
	private static int crewToolsY(int ap) { return ap + CREST_H + CREW_HERO_H; }

	private static boolean crewHasPhotos(GroupView pack) {
		return pack.messages().stream().anyMatch(MessagesApp::carriesPhoto);
	}

	private static List<ChatMessage> crewPhotos(GroupView pack) {
		// Photo messages in log order; paintCrewInfo reads from the end to show the newest first.
		return pack.messages().stream().filter(MessagesApp::carriesPhoto).toList();
	}

	private static int crewRosterTop(int ap, GroupView pack, boolean withTools) {
		// Member list top: the tool row, plus 40 px when tools are present, plus 74 px for the
		// media strip when the group has photos or 22 px for the heading alone. Example: ap 40
		// with tools and photos gives 186 + 40 + 74 = 300.
		int ry = crewToolsY(ap) + (withTools ? CREW_TOOLS_H : 0);
		return ry + (crewHasPhotos(pack) ? 74 : 22);
	}

    /* ---- Informações do grupo (CREW_INFO) ---- */

    private void paintCrewInfo(AppContext ui, int ax, int ay, int aw, int ah, int mx, int my) {
        GuiGraphics g = ui.graphics();
        GroupView pack = crewOf(ui, openCrewId);
        // Admin ganha "Edit" na crest e os botões Add/Leave; membro comum só "Leave group".
        boolean admin = pack != null && pack.admins().contains(ui.ownerId());
        boolean inCrew = pack != null && pack.members().contains(ui.ownerId());
        paintCrest(ui, ax, ay, aw, "Group info", admin ? "Edit" : null, HUE_INK);
        // Without the group only the crest is painted; paintScene already leaves crew scenes once
        // the group is gone.
        if (pack == null) return;
        int infoTop = ay + CREST_H;
        roundedPanel(g, ax + 12, infoTop, aw - 24, 100, 12, PANE, 0);
        int esz = 56;
        paintFaceOn(ui, pack.name(), pack.photo(), pack.groupId(), ax + (aw - esz) / 2, infoTop + 12, esz, PANE);
        textoEscaladoNoCentro(g, Fonts.bold(), fit(ui.font(), pack.name(), (int) ((aw - 48) / 1.3f)), ax + aw / 2, infoTop + 74, 1.3f, INK);
        drawCentered(ui, pack.members().size() + (pack.members().size() == 1 ? " member" : " members"), ax, infoTop + 88, aw, INK_SOFT);

        int togY = crewToolsY(ay);
        if (admin) {
            // Two equal buttons with a 6 px gap: (aw - 34) / 2 each, at ax + 14 and ax + 20 +
            // width; tapCrewInfo tests the same rectangles.
            int topW = (aw - 34) / 2;
            pill(g, ax + 14, togY, topW, 32, HUE);
            drawCentered(ui.graphics(), Fonts.bold(), "Add", ax + 14, togY + 12, topW, ON_HUE);
            pill(g, ax + 20 + topW, togY, topW, 32, blend(SHELL, DANGER, 45));
            drawCentered(ui.graphics(), Fonts.bold(), "Leave group", ax + 20 + topW, togY + 12, topW, DANGER);
            togY += 40;
        } else if (inCrew) {
            pill(g, ax + 14, togY, aw - 28, 32, blend(SHELL, DANGER, 45));
            drawCentered(ui.graphics(), Fonts.bold(), "Leave group", ax + 14, togY + 12, aw - 28, DANGER);
            togY += 40;
        }
        // Media: as fotos mais recentes do grupo (até 4), centralizadas.
        List<ChatMessage> crewPhotos = crewPhotos(pack);
        int cmTop = crewRosterTop(ay, pack, inCrew);
        if (!crewPhotos.isEmpty()) {
            draw(g, Fonts.bold(), "Media · " + crewPhotos.size(), ax + 20, togY + 4, INK_SOFT);
            // Thumbnails are 44 px with 6 px gaps, centred as a block; four take 194 px.
            int csz = 44, cgap = 6, shown = Math.min(4, crewPhotos.size());
            int cx0 = ax + (aw - (shown * csz + (shown - 1) * cgap)) / 2;
            int cy = togY + 18;
            for (int i = 0; i < shown; i++) {
                ChatMessage pm = crewPhotos.get(crewPhotos.size() - 1 - i);
                int px = cx0 + i * (csz + cgap);
                g.fill(px, cy, px + csz, cy + csz, PANE);
                // The salted key keeps this thumbnail's texture separate from the chat bubble's,
                // which is keyed by the raw message id.
                blitSquare(ui, saltedKey(pm.id(), 5137838909488709633L), pm.body(), px, cy, csz, PANE);
                roundOff(g, px, cy, csz, csz, 8, SHELL);
            }
        }
        draw(g, Fonts.bold(), "Members", ax + 20, cmTop - 14, INK_SOFT);

        int bodyBot2 = ay + ah;
        scissorLogical(ui, ax, cmTop, ax + aw, bodyBot2);
        g.pose().pushPose();
        g.pose().translate(0, -infoOff, 0);
        int iy = cmTop;
        for (UUID m : pack.members()) {
            String who = nameOfMember(ui, m, pack);
            // Owner outranks Admin; other members get no role pill.
            String role = pack.ownerId().equals(m) ? "Owner" : pack.admins().contains(m) ? "Admin" : null;
            boolean iHov = underCursor(ax + 12, iy + 3 - infoOff, aw - 24, 40);
            int iBase = rowFill(heatId(4, m.hashCode()), iHov);
            boolean iPress = squeezeOn(ui, iHov, ax + aw / 2, iy + 24);
            roundedPanel(g, ax + 12, iy + 3, aw - 24, 40, 12, iBase, 0);
            // Member avatars get no photo, only the id and name.
            paintFaceOn(ui, who, null, m, ax + 24, iy + 9, 30, iBase);
            draw(g, Fonts.bold(), fit(ui.font(), who, aw - 140), ax + 66, iy + 18, INK);
            if (role != null) {
                int cw = ui.font().width(role) + 12;
                pill(g, ax + aw - cw - 24, iy + 16, cw, 14, blend(iBase, HUE, 45));
                draw(ui, role, ax + aw - cw - 18, iy + 19, HUE_INK);
            }
            squeezeOff(ui, iPress);
            // 48 px per member, the step tapCrewInfo walks on the info rail.
            iy += 48;
        }
        g.pose().popPose();
        semRecorte(ui);
        closeRail(infoRail, cmTop, bodyBot2, iy - cmTop);
    }

    /* =====================================================================
     * CREW_RENAME — renomear o grupo.
     * ===================================================================== */

    private void paintCrewRename(AppContext ui, int ax, int ay, int aw, int ah, int mx, int my) {
        GuiGraphics g = ui.graphics();
        paintCrest(ui, ax, ay, aw, "Group name", "Save", HUE_INK);
        int y = ay + CREST_H + 16;
        draw(ui, "How the group looks to everyone", ax + 20, y, INK_SOFT);
        pill(g, ax + 12, y + 14, aw - 24, 32, PANE_HI);
        needCrewNameField(ui, ax + 24, y + 25, aw - 48, 12);
        ghostText(ui, crewNameField, "Group name", ax + 34, y + 25);
    }

    /** Save: envia o nome novo (não vazio) e volta pro CREW_INFO. */
    private boolean tapCrewRename(AppContext ui, double mx, double my, int ax, int ay, int aw, int ah) {
        // Back returns to group info without saving; taps that hit neither back nor Save are still
        // consumed.
        if (onBack(mx, my, ax, ay)) { dropCrewRename(ui); return true; }
        if (onCrestAction(mx, my, ax, ay, aw, "Save")) {
            // A missing field or group skips sending but still leaves the screen, while a blank
            // name keeps the screen open with a toast.
            if (crewNameField != null && openCrewId != null) {
                String novo = crewNameField.getValue().trim();
                if (novo.isBlank()) { ui.screen().toast("Name can't be empty."); return true; }
                DeviceClient.renameChatGroup(ui.ownerId(), openCrewId.toString(), novo);
                ui.screen().toast("Name saved");
            }
            dropCrewRename(ui);
            return true;
        }
        return true;
    }

    private void dropCrewRename(AppContext ui) {
        if (crewNameField != null) { dropField(ui, crewNameField); crewNameField = null; }
        scene = Scene.CREW_INFO;
    }

    /* =====================================================================
     * CREW_INVITE — adicionar membro a partir dos contatos.
     * Tap num contato → chat.group.add no grupo aberto.
     * ===================================================================== */

    private static int crewInviteTop(int ay) {
        // 24 px under the crest leaves room for the hint line drawn 16 px above the list.
        return ay + CREST_H + 24;
    }

    private void paintCrewInvite(AppContext ui, int ax, int ay, int aw, int ah, int mx, int my) {
        GuiGraphics g = ui.graphics();
        paintCrest(ui, ax, ay, aw, "Add member", null, 0);
        int listTop = crewInviteTop(ay);
        draw(g, Fonts.bold(), "Tap a contact to add", ax + 20, listTop - 16, INK_SOFT);
        GroupView pack = crewOf(ui, openCrewId);
        if (pack == null) return;
        List<ContactView> cts = new ArrayList<>(ui.snapshot().contacts());
        // The same label sort tapCrewInvite uses when it rebuilds this list to find the tapped
        // contact.
        cts.sort((a, b) -> labelOf(a).compareToIgnoreCase(labelOf(b)));
        int bodyBot = ay + ah;
        scissorLogical(ui, ax, listTop, ax + aw, bodyBot);
        g.pose().pushPose();
        g.pose().translate(0, -listOff, 0);
        int yy = listTop;
        for (ContactView c : cts) {
            String who = labelOf(c);
            boolean cHov = underCursor(ax + 12, yy + 3 - listOff, aw - 24, 40);
            int cBase = rowFill(heatId(5, c.contactId().hashCode()), cHov);
            boolean cPress = squeezeOn(ui, cHov, ax + aw / 2, yy + 24);
            roundedPanel(g, ax + 12, yy + 3, aw - 24, 40, 12, cBase, 0);
            paintFaceOn(ui, who, c.photo(), c.contactId(), ax + 24, yy + 9, 30, cBase);
            draw(g, Fonts.bold(), fit(ui.font(), who, aw - 120), ax + 66, yy + 13, INK);
            draw(ui, fit(ui.font(), Numbers.formatar(c.number()), aw - 120), ax + 66, yy + 26, INK_SOFT);
            disc(g, ax + aw - 34, yy + 24 - 2, 10, withAlpha(HUE, 50));
            plusGlyph(g, ax + aw - 39, yy + 24 - 7, HUE);
            squeezeOff(ui, cPress);
            yy += PICK_ROW_H;
        }
        if (cts.isEmpty()) {
            paintVoid(ui, ax, yy + 16, aw, "No contacts", "Save someone in the Contacts app first.", 0);
            yy += 120;
        }
        g.pose().popPose();
        semRecorte(ui);
        closeRail(listRail, listTop, bodyBot, yy - listTop);
    }

    /**
     * Quick reactions offered in MSG_MENU, one equal slot each across the card; the chosen string
     * is sent unchanged.
     */
    private static final String[] EMOJI_SET = {"❤", "♥", "★", "☺", "♪", "✓"};

    /** Menu da mensagem: faixa de emojis, título e linhas de ação. */
    private static final int OPT_EMOJI_H = 42;
    private static final int OPT_HEAD_H = 26;
    private static final int OPT_ROW_H = 22;
    /** Painel de edição da mensagem (paintMsgTweak). */
    private static final int TWEAK_PANEL_H = 104;
    private static final int TWEAK_BTN_W = 68, TWEAK_BTN_H = 28;
    /** Toolbar do POST (paintPost). */
    private static final int POST_TOP_H = 42, POST_BAR_H = 40;
    /** Header/barra do REEL. */
    private static final int REEL_HEAD_DY = 16, REEL_BAR_SELF = 30, REEL_BAR_GUEST = 44;
    /** Sheet do pedido de grupo (ASK). */
    private static final int ASK_PANEL_H = 116;
    private static final int ASK_BTN_H = 30;

    /** Tap num contato da lista: pede a adição dele ao grupo aberto e volta pro CREW_INFO. */
    private boolean tapCrewInvite(AppContext ui, double mx, double my, int ax, int ay, int aw, int ah) {
        // Adds listOff back to get a content y, with rows 48 px apart from 0. The add request is a
        // "chat.group.add" action carrying groupId|number, and the view returns to group info at
        // once, before any reply.
        if (onBack(mx, my, ax, ay)) { scene = Scene.CREW_INFO; return true; }
        if (openCrewId == null) { scene = Scene.INBOX; return true; }
        int listTop = crewInviteTop(ay), bodyBot = ay + ah;
        if (my < listTop || my >= bodyBot) return true;
        int ly = (int) (my - listTop + listOff);
        List<ContactView> cts = new ArrayList<>(ui.snapshot().contacts());
        cts.sort((a, b) -> labelOf(a).compareToIgnoreCase(labelOf(b)));
        int yy = 0;
        for (ContactView c : cts) {
            int rh = PICK_ROW_H;
            if (ly >= yy && ly < yy + rh) {
                DeviceClient.sendAction(ui.ownerId(), "chat.group.add",
                        openCrewId.toString() + "|" + c.number());
                ui.screen().toast("Adding " + labelOf(c));
                scene = Scene.CREW_INFO;
                return true;
            }
            yy += rh;
        }
        return true;
    }

    /* =====================================================================
     * MSG_MENU — menu contextual sobre a conversa escurecida.
     * ===================================================================== */

    private void paintMsgMenu(AppContext ui, int ax, int ay, int aw, int ah, int mx, int my) {
        // The chat is painted first as the backdrop, then the veil and card. Because scene is
        // MSG_MENU while they paint, their field-creation calls are skipped.
        if (openCrewId != null) {
            paintCrew(ui, ax, ay, aw, ah, mx, my);
        } else {
            paintDm(ui, ax, ay, aw, ah, mx, my);
        }
        GuiGraphics g = ui.graphics();
        overlayVeil(g, 0xAA05070C);
        int cardW = Math.min(aw - 32, 230);
        // These four flags and the row order (Copy, Forward, Favorite, Edit, Delete, Cancel) must
        // match tapMsgMenu, which recomputes them to map taps to rows.
        boolean mayEdit = pickedMsgMine && "text".equalsIgnoreCase(pickedMsgKind);
        boolean mayCopy = "text".equalsIgnoreCase(pickedMsgKind) || "location".equalsIgnoreCase(pickedMsgKind);
        boolean mayRelay = "text".equalsIgnoreCase(pickedMsgKind) || "photo".equalsIgnoreCase(pickedMsgKind)
                || "location".equalsIgnoreCase(pickedMsgKind);
        boolean mayWipe = mayWipe(ui);
        if (viewOnlyPick(ui)) mayRelay = false;
        // Cancelar e Favoritar sempre aparecem; as demais linhas dependem da mensagem.
        int rows = 1;
        if (mayCopy) rows++;
        if (mayRelay) rows++;
        rows++;
        if (mayWipe) rows++;
        if (mayEdit) rows++;
        // Example: the owner's own text message in a private chat gets Copy, Forward, Favorite,
        // Edit, Delete and Cancel, 6 rows, so the card is 42 + 26 + 132 + 8 = 208 px tall.
        int cardH = msgMenuHeight(rows);
        int cardX = ax + (aw - cardW) / 2;
        int cardY = ay + (ah - cardH) / 2;
        overlayRise(g, cardX + cardW / 2, cardY + cardH / 2);
        roundedPanel(g, cardX, cardY, cardW, cardH, 14, PANE, 0);
        overlayGrip(g, cardX, cardY, cardW);
        // Six equal slots across the card; tapMsgMenu divides by the same slot width.
        int slotW = cardW / EMOJI_SET.length;
        for (int i = 0; i < EMOJI_SET.length; i++) {
            int ecx = cardX + i * slotW + slotW / 2;
            disc(g, ecx, cardY + OPT_EMOJI_H / 2 + 5, 12, PANE_HI);
            String emoji = EMOJI_SET[i];
            drawCentered(ui, emoji, ecx - slotW / 2, cardY + OPT_EMOJI_H / 2 + 1, slotW, INK);
        }
        drawScaled(g, Fonts.bold(), "Message actions", cardX + 16, cardY + OPT_EMOJI_H + 6, 1.1F, INK);
        int rowsTop = cardY + OPT_EMOJI_H + OPT_HEAD_H;
        int row = 0;
        if (mayCopy) {
            paintMenuRow(ui, cardX, rowsTop + row * OPT_ROW_H, cardW, "Copy text", INK);
            row++;
        }
        if (mayRelay) {
            paintMenuRow(ui, cardX, rowsTop + row * OPT_ROW_H, cardW, "Forward", INK);
            row++;
        }
        boolean marked = pickedMsgId != null && savedMsgs.contains(pickedMsgId);
        paintMenuRow(ui, cardX, rowsTop + row * OPT_ROW_H, cardW, marked ? "Unfavorite" : "Favorite", marked ? 0xFFFFC53D : INK);
        row++;
        if (mayEdit) {
            paintMenuRow(ui, cardX, rowsTop + row * OPT_ROW_H, cardW, "Edit", INK);
            row++;
        }
        if (mayWipe) {
            paintMenuRow(ui, cardX, rowsTop + row * OPT_ROW_H, cardW, pickedMsgMine ? "Delete" : "Delete [admin]", DANGER);
            row++;
        }
        paintMenuRow(ui, cardX, rowsTop + row * OPT_ROW_H, cardW, "Cancel", INK_SOFT);
        g.pose().popPose();
    }

    private static int msgMenuHeight(int rows) {
        return OPT_EMOJI_H + OPT_HEAD_H + rows * OPT_ROW_H + 8;
    }

    private void paintMenuRow(AppContext ui, int cardX, int rowY, int cardW, String tagText, int color) {
        // Rows are 22 px; the hover pill is inset 8 px from the card sides and only drawn once
        // heat passes 0.01.
        boolean hov = underCursor(cardX + 8, rowY, cardW - 16, OPT_ROW_H);
        float f = heat(heatId(8, tagText.hashCode()), hov);
        if (f > 0.01F) {
            roundedPanel(ui.graphics(), cardX + 8, rowY, cardW - 16, OPT_ROW_H, 8,
                    blend(PANE, PANE_HI, Math.round(f * 255.0F)), 0);
        }
        boolean pressed = squeezeOn(ui, hov, cardX + cardW / 2, rowY + 11);
        draw(ui.graphics(), Fonts.bold(), tagText, cardX + 20, rowY + 7, color);
        squeezeOff(ui, pressed);
    }

    /* =====================================================================
     * MSG_TWEAK — editar uma mensagem enviada.
     * ===================================================================== */

    private void paintMsgTweak(AppContext ui, int ax, int ay, int aw, int ah, int mx, int my) {
        GuiGraphics g = ui.graphics();
        // The open chat is painted beneath a darker veil; the pose pushed by overlayRise is popped
        // at the end.
        paintUnderlay(ui, openCrewId != null ? Scene.CREW : Scene.SOLO, ax, ay, aw, ah, mx, my);
        overlayVeil(g, 0xCC05070C);
        int cardW = Math.min(aw - 28, 250);
        int cardX = ax + (aw - cardW) / 2;
        int cardY = ay + (ah - TWEAK_PANEL_H) / 2;
        overlayRise(g, cardX + cardW / 2, cardY + TWEAK_PANEL_H / 2);
        roundedPanel(g, cardX, cardY, cardW, TWEAK_PANEL_H, 14, PANE, 0);
        drawScaled(g, Fonts.bold(), "Edit message", cardX + 16, cardY + 12, 1.2F, INK);
        pill(g, cardX + 14, cardY + 32, cardW - 28, 28, PANE_HI);
        // When first created the field holds the picked message's text.
        needTweakField(ui, cardX + 26, cardY + 41, cardW - 52, 12);
        int btnY = cardY + TWEAK_PANEL_H - TWEAK_BTN_H - 12;
        int okX = cardX + cardW - TWEAK_BTN_W - 14;
        int noX = okX - TWEAK_BTN_W - 8;
        pill(g, noX, btnY, TWEAK_BTN_W, TWEAK_BTN_H, PANE_HI);
        drawCentered(g, Fonts.bold(), "Cancel", noX, btnY + 10, TWEAK_BTN_W, INK);
        pill(g, okX, btnY, TWEAK_BTN_W, TWEAK_BTN_H, HUE);
        drawCentered(g, Fonts.bold(), "Save", okX, btnY + 10, TWEAK_BTN_W, ON_HUE);
        g.pose().popPose();
    }

    /* =====================================================================
     * POST — foto com legenda, ou texto centrado sobre fundo colorido.
     * ===================================================================== */

    private void paintPost(AppContext ui, int ax, int ay, int aw, int ah, int mx, int my) {
        GuiGraphics g = ui.graphics();
        boolean withPic = postPhoto != null;
        // A photo post sits on near-black; a text post uses the chosen tone, with floorMod keeping
        // any index in range.
        int bg = withPic ? 0xFF06080C : FEED_TONES[Math.floorMod(postToneIdx, FEED_TONES.length)];
        g.fill(ax, ay, ax + aw, ay + ah, bg);
        int topH = POST_TOP_H;
        int topCy = ay + 20;
        disc(g, ax + 22, topCy, 13, 0x33FFFFFF);
        crossGlyph(g, ax + 18, topCy - 4, -1);
        if (!withPic) {
            // Botão "Aa" só no post de texto.
            disc(g, ax + aw - 54, topCy, 13, 0x33FFFFFF);
            drawCentered(g, Fonts.bold(), "Aa", ax + aw - 67, topCy - 4, 26, -1);
        }
        disc(g, ax + aw - 22, topCy, 13, 0x33FFFFFF);
        shutterGlyph(g, ax + aw - 28, topCy - 5, -1);
        int canvasTop = ay + topH + 4;
        int barH = POST_BAR_H;
        int canvasBot = ay + ah - barH - 4;
        if (withPic) {
            // The photo is the largest square that fits between the top bar and the caption bar,
            // at most aw - 16, centred in that space.
            int side = Math.min(aw - 16, canvasBot - canvasTop);
            int px = ax + (aw - side) / 2;
            int py = canvasTop + (canvasBot - canvasTop - side) / 2;
            blitSquare(ui, postPhoto.id(), postPhoto.pixels(), px, py, side, PANE);
            roundOff(g, px, py, side, side, 12, bg);
        } else {
            String text = postField != null ? postField.getValue() : "";
            boolean empty = text == null || text.isBlank();
            if (empty) text = "Write something\u2026";
            // The wrap width is divided by 1.4 because rows are drawn at 1.4 scale; at most six 15
            // px rows show, centred vertically.
            List<String> lines = foldText(ui, text, (int) ((aw - 40) / 1.4F));
            if (lines.size() > 6) lines = lines.subList(0, 6);
            int lineH = 15;
            int blockH = lines.size() * lineH;
            int firstY = canvasTop + (canvasBot - canvasTop - blockH) / 2;
            int textColor = empty ? 0x88FFFFFF : -1;
            for (int i = 0; i < lines.size(); i++) {
                textoEscaladoNoCentro(g, Fonts.bold(), lines.get(i), ax + aw / 2, firstY + i * lineH, 1.4F,
                        textColor);
            }
        }
        int barY = ay + ah - barH;
        int fieldX = ax + 12;
        int fieldY = barY + 4;
        int fieldH = 32;
        // Works out to aw - 68: the pill spans from 12 px in to 56 px before the right edge,
        // leaving room for the send disc.
        int fieldW = aw - 12 - 44 - fieldX + ax;
        pill(g, fieldX, fieldY, fieldW, fieldH, blend(bg, 0, 85));
        String hint = withPic ? "Write a caption\u2026" : "Write your status\u2026";
        needPostField(ui, fieldX + 14, fieldY + 11, fieldW - 28, 12, hint, blend(bg, 0, 85));
        // The hint is translucent white because the backdrop can be any tone.
        ghostText(ui, postField, hint, fieldX + 24, fieldY + 11, 0x99FFFFFF);
        // Enviar fica ativo com foto ou com texto não vazio.
        boolean canSend = withPic || postField != null && !postField.getValue().isBlank();
        int sendX = ax + aw - 28;
        int sendY = barY + 20;
        disc(g, sendX, sendY, 16, canSend ? HUE : 0x55000000);
        sendGlyph(g, sendX - 3, sendY - 4, canSend ? ON_HUE : 0x88FFFFFF);
    }

    private static List<String> foldText(AppContext ui, String text, int maxWidth) {
        // Word wrapping is left to ChatRegras.dobrar, measured with the current font.
        return ChatRegras.dobrar(text, maxWidth, ui.font()::width);
    }

	/* Publishes the own status: a photo with caption, or text on the chosen backdrop. */
	private void firePost(AppContext ui) {
		// Blank text with no photo is refused with a toast. A photo post sends the typed line as
		// caption; a text post sends the tone index. Then the flash starts, the view returns to
		// the feed, and the draft photo and field are dropped.
		String line = postField == null ? "" : postField.getValue();
		boolean shot = postPhoto != null;
		if (line.isBlank() && !shot) { ui.screen().toast("Write something or pick a photo."); return; }
		if (shot) DeviceClient.setChatStatusPhoto(ui.ownerId(), postPhoto.pixels(), line);
		else DeviceClient.setChatStatusText(ui.ownerId(), line, postToneIdx);
		postFlashAt = System.currentTimeMillis();
		scene = Scene.FEED;
		postPhoto = null;
		if (postField != null) { dropField(ui, postField); postField = null; }
	}

	/* Message composer; restores the draft of the open conversation, or the floating draft. */
	private void needWriterField(AppContext ui, int ax, int ay, int aw, int ah) {
		// Called from paintWriter every frame: an existing field is only moved, recoloured and
		// given the current length cap, so its text and focus stay. A new field takes the chat's
		// own draft first, else the floating writerDraft, and takes focus.
		final int writerCap = outboundPhoto != null ? 96 : 256;
		if (writerField != null) {
			writerField.setX(ax); writerField.setY(ay); writerField.coverArgb = PANE_HI; writerField.setMaxLength(writerCap);
			return;
		}
		writerField = new PillField(ui.font(), ax, ay, aw, ah, Component.literal("Message"), ui.theme());
		writerField.setMaxLength(writerCap);
		String cKey = openConvoKey();
		String stash = (cKey != null) ? draftByConvo.get(cKey) : null;
		if (stash != null && !stash.isEmpty()) {
			writerField.setValue(stash);          // you typed this here before leaving
			draftByConvo.remove(cKey);            // and it's back in the field now
		} else if (writerDraft != null && !writerDraft.isEmpty()) {
			writerField.setValue(writerDraft);    // otherwise take the floating draft
			writerDraft = "";
		}
		writerField.coverArgb = PANE_HI;
		ui.screen().porWidgetDeApp(writerField);
		ui.screen().setFocusedWidget(writerField);
	}

	/* Field for editing the picked message. */
	private void needTweakField(AppContext ui, int ax, int ay, int aw, int ah) {
		if (tweakField != null) {
			tweakField.setX(ax); tweakField.setY(ay); tweakField.coverArgb = PANE_HI;
			return;
		}
		tweakField = new PillField(ui.font(), ax, ay, aw, ah, Component.literal("Edit"), ui.theme());
		tweakField.setMaxLength(256);
		tweakField.setValue(pickedMsgText == null ? "" : pickedMsgText);
		tweakField.coverArgb = PANE_HI;
		ui.screen().porWidgetDeApp(tweakField);
		ui.screen().setFocusedWidget(tweakField);
	}

	private void needDialField(AppContext ui, int ax, int ay, int aw, int ah) {
		// Digits only, at most 11, the length tapStart requires. Unlike most other fields it does
		// not take focus when created.
		if (dialField != null) {
			dialField.setX(ax); dialField.setY(ay); dialField.coverArgb = PANE_HI;
			return;
		}
		dialField = new PillField(ui.font(), ax, ay, aw, ah, Component.literal("Phone number"), ui.theme());
		dialField.soNumero = true;
		dialField.setMaxLength(11);
		// the filter rejects non-digit values; insertText also strips non-digits.
		dialField.setFilter(MessagesApp::digitsOnlyOrEmpty);
		dialField.coverArgb = PANE_HI;
		ui.screen().porWidgetDeApp(dialField);
	}

	/* Group name field, prefilled from crewNameSeed once. */
	private void needCrewNameField(AppContext ui, int ax, int ay, int aw, int ah) {
		// Names are capped at 32 characters; the seed is used once, so a later field in CREW_NEW
		// starts empty.
		if (crewNameField != null) {
			crewNameField.setX(ax); crewNameField.setY(ay); crewNameField.coverArgb = PANE_HI;
			return;
		}
		crewNameField = new PillField(ui.font(), ax, ay, aw, ah, Component.literal("Group name"), ui.theme());
		crewNameField.setMaxLength(32);
		if (crewNameSeed != null && !crewNameSeed.isEmpty()) {
			crewNameField.setValue(crewNameSeed);
			crewNameSeed = "";
		}
		crewNameField.coverArgb = PANE_HI;
		ui.screen().porWidgetDeApp(crewNameField);
		ui.screen().setFocusedWidget(crewNameField);
	}

	/*
	 * The status writer field.
	 */
	private void needPostField(AppContext ui, int ax, int ay, int aw, int ah, String ghost, int cover) {
		// The caption limit is 96 with a photo and 128 for a text post; it is refreshed every
		// frame because the photo can be added or removed while the field exists.
		if (postField != null) {
			postField.setX(ax); postField.setY(ay); postField.coverArgb = cover;
			postField.setMaxLength(postPhoto != null ? 96 : 128);
			return;
		}
		postField = new PillField(ui.font(), ax, ay, aw, ah, Component.literal(ghost), ui.theme());
		postField.setMaxLength(postPhoto != null ? 96 : 128);
		postField.coverArgb = cover;
		ui.screen().porWidgetDeApp(postField);
		ui.screen().setFocusedWidget(postField);
	}

	private void needTalkFinder(AppContext ui, int ax, int ay, int aw, int ah) {
		if (talkFinderField != null) { talkFinderField.setX(ax); talkFinderField.setY(ay); talkFinderField.coverArgb = PANE_HI; return; }
		talkFinderField = new PillField(ui.font(), ax, ay, aw, ah, Component.literal("Search in chat"), ui.theme());
		talkFinderField.setMaxLength(64);
		talkFinderField.coverArgb = PANE_HI;
		ui.screen().porWidgetDeApp(talkFinderField);
		ui.screen().setFocusedWidget(talkFinderField);
	}

	/* Substring hit for the find-in-chat needle: the message text, its caption, or who wrote it. Empty needle matches everything. */
	private static boolean msgHits(ChatMessage msg, String needle) {
		// Example: needle "map" matches a caption "Map of spawn" after lower-casing; null fields
		// are skipped.
		if (needle == null || needle.isEmpty()) return true;
		for (String skeins : new String[] { msg.body(), msg.caption(), msg.senderName() })
			if (skeins != null && skeins.toLowerCase(Locale.ROOT).contains(needle)) return true;
		return false;
	}

	/* Reply box on the status reel. */
	private void needReelReply(AppContext ui, int ax, int ay, int aw, int ah) {
		// An existing reply field keeps its cover colour here; paintReel sets it to the footer
		// capsule colour every frame.
		if (reelReplyField != null) { reelReplyField.setX(ax); reelReplyField.setY(ay); return; }
		reelReplyField = new PillField(ui.font(), ax, ay, aw, ah, Component.literal("Reply\u2026"), ui.theme());
		reelReplyField.setMaxLength(200);
		reelReplyField.coverArgb = 0xFF14171E;
		ui.screen().porWidgetDeApp(reelReplyField);
		ui.screen().setFocusedWidget(reelReplyField);
	}

	/* Inbox search field; keeps finderText in sync with its value. */
	private void needFinderField(AppContext ui, int ax, int ay, int aw, int ah) {
		// Every frame copies the field's value into finderText, which gatherConvos filters by; a
		// new field starts with the last finderText.
		if (finderField != null) { finderField.setX(ax); finderField.setY(ay); finderField.coverArgb = PANE_HI; finderText = finderField.getValue(); return; }
		finderField = new PillField(ui.font(), ax, ay, aw, ah, Component.literal("Search"), ui.theme());
		finderField.setMaxLength(32);
		finderField.setValue(finderText);
		finderField.coverArgb = PANE_HI;
		ui.screen().porWidgetDeApp(finderField);
		ui.screen().setFocusedWidget(finderField);
	}

	/* The bottom strip: one lane per deck, the live one drawn in the accent with a dot under it. Chats counts threads whose last message came from someone else. */
	private void paintTabBar(AppContext ui, int ax, int ay, int aw, int ah) {
		// Lanes are a third of the width each; the lit deck uses the accent and a dot, and the
		// others blend from INK_SOFT toward INK with hover. The Chats badge counts private threads
		// whose last message came from someone else, ignoring groups and read state.
		GuiGraphics gfx = ui.graphics();
		gfx.fill(ax, ay, ax + aw, ay + ah, SHELL);
		String[] captions = {"Chats", "Status", "Calls"};
		Deck[] decks = {Deck.TALKS, Deck.MOMENTS, Deck.DIALS};
		int pipTotal = 0;
		if (ui.snapshot() != null && ui.snapshot().caixaDeMensagens() != null) {
			for (ThreadView talk : ui.snapshot().caixaDeMensagens().privateThreads()) {
				if (talk.messages().isEmpty()) continue;
				ChatMessage tailMsg = talk.messages().get(talk.messages().size() - 1);
				if (tailMsg.senderId() != null && !tailMsg.senderId().equals(ui.ownerId())) pipTotal++;
			}
		}
		int tabW = aw / 3;
		for (int step = 0; step < 3; step++) {
			int tabX = ax + step * tabW;
			boolean lit = decks[step] == deck;
			int hub = tabX + tabW / 2;
			float hf = heat(heatId(10, step), underCursor(tabX, ay, tabW, ah));
			int color = lit ? HUE : blend(INK_SOFT, INK, Math.round(hf * 255));
			int gy = ay + 3;
			switch (step) {
				case 1 -> ringGlyph(gfx, hub - 8, gy, color, false, SHELL);   // status ring
				case 2 -> handsetGlyph(gfx, hub - 7, gy, color);              // dials
				default -> talkGlyph(gfx, hub - 8, gy, color, false, SHELL);  // chats
			}
			textoEscaladoNoCentro(ui.graphics(), lit ? Fonts.bold() : ui.font(),
				captions[step], hub, ay + 21, 0.85f, color);
			if (decks[step] == Deck.TALKS && pipTotal > 0) {
				String pipText = pipTotal > 99 ? "99+" : String.valueOf(pipTotal);
				int chipW = Math.max(11, ui.font().width(pipText) + 6);
				int ballX = hub + 9;
				gfx.pose().pushPose();
				// The badge pops through countPop under the key "nav" whenever its count changes.
				Motion.scaleAround(gfx, ballX + chipW / 2f, ay + 5.5f, countPop("nav", pipTotal));
				pill(gfx, ballX, ay, chipW, 11, PENDING_DOT);
				textoEscaladoNoCentro(ui.graphics(), Fonts.bold(), pipText, ballX + chipW / 2, ay + 2, 0.85f, ON_HUE);
				gfx.pose().popPose();
			}
			if (lit) disc(gfx, hub, ay + 32 - 2, 2, HUE);
		}
	}

	@Override
	public boolean mouseClicked(AppContext ui, double hx, double hy, int btn) {
		// Rebuilds the frame's geometry and palette and mirrors the rail targets first, so every
		// hit test matches what the last paint drew.
		DeviceLayout layout = ui.layout();
		int ax = layout.screenX;
		int ay = layout.screenY + 22;
		int aw = layout.screenW;
		int ah = Math.max(40, layout.navBarY - ay);
		resolvePalette(ui);
		MarcasDoMensageiro.garantir(ui.ownerId());
		mirrorTargets();
		// any row on the chats list: right-click mutes, middle-click pins.
		if ((btn == 1 || btn == 2) && scene == Scene.INBOX) {
			int flow = inboxTop(ay);
			int stepH = CHAT_ROW_H;
			// Rows are 56 px from inboxTop and listOff converts to content y. Example: a click 130
			// px below the list top with listOff 20 lands on row 150 / 56 = 2.
			int localY = (int) (hy - flow + listOff);
			// Clicks down in the tab bar zone are not mapped to rows.
			if (localY >= 0 && hy < ay + ah - 32) {
				int pos = localY / stepH;
				List<Convo> convos = gatherConvos(ui);
				if (pos >= 0 && pos < convos.size()) {
					Convo cv = convos.get(pos);
					String tag = convoTag(cv.crew(), cv.ref());
					if (btn == 1) { // right-click → mute
						if (hushed.contains(tag)) { hushed.remove(tag); ui.screen().toast("Chat unmuted"); }
						else { hushed.add(tag); ui.screen().toast("Chat muted"); }
					} else { // middle-click → pin
						if (stuck.contains(tag)) { stuck.remove(tag); ui.screen().toast("Unpinned"); }
						else { stuck.add(tag); ui.screen().toast("Pinned"); }
					}
					MarcasDoMensageiro.salvar();
					return true;
				}
			}
			// Right and middle clicks anywhere else in the inbox are not consumed.
			return false;
		}
		// In scenes that scroll, a left press inside the last painted rail viewport starts a hold
		// instead of tapping; mouseReleased turns it into a tap at the press point unless the
		// pointer moved more than 6 px.
		if (btn == 0 && railOf(scene) != null) {
			if (hy >= railTop && hy < railBottom) {
				holding = true;
				holdX = hx;
				holdY = hy;
				holdScene = scene;
				dragDist = 0;
				return true;
			}
		}
		return tapScene(ui, hx, hy, ax, ay, aw, ah);
	}

	/* Dispatches a click to the current scene's handler. */
	private boolean tapScene(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
		Tap tap = taps.get(scene);
		return tap != null && tap.hit(ui, hx, hy, ax, ay, aw, ah);
	}

	/* Click handling for the talks inbox. */
	private boolean tapInbox(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
		int btnCy = ay + 22;
		// The 24 × 24 squares sit around the same centres paintInbox uses, and are tested before
		// the tab bar and the list.
		if (inside(hx, hy, glyphBtnCx(ax, aw, 2) - 12, btnCy - 12, 24, 24)) { // search
			finderOpen = !finderOpen;
			if (!finderOpen) { finderText = ""; if (finderField != null) { dropField(ui, finderField); finderField = null; } } // don't carry the filter: nothing on screen shows it once the bar closes
			jumpRail(listRail, 0);
			return true;
		}
		if (inside(hx, hy, glyphBtnCx(ax, aw, 1) - 12, btnCy - 12, 24, 24)) { // new chat
			scene = Scene.START;
			jumpRail(listRail, 0);
			return true;
		}
		if (inside(hx, hy, glyphBtnCx(ax, aw, 0) - 12, btnCy - 12, 24, 24)) { // settings
			prefsBackScene = Scene.INBOX;
			scene = Scene.PREFS;
			return true;
		}
		int tabTop = ay + ah - 32;
		if (hy >= tabTop) {
			// The lane is the x offset divided by a third of the width; lane 0 leaves the inbox as
			// it is.
			int lane = (int)((hx - ax) / (aw / 3));
			if (lane == 0) { deck = Deck.TALKS; }
			else if (lane == 1) { deck = Deck.MOMENTS; scene = Scene.FEED; jumpRail(listRail, 0); }
			else if (lane == 2) { deck = Deck.DIALS; scene = Scene.DIALER; jumpRail(listRail, 0); }
			return true;
		}
		int segY = ay + TOPBAR_H + (finderOpen ? FINDER_H : 0); // sieve chips sit below the finder bar when it's open
		Sieve sieveTap = sieveHit(hx, hy, ax, segY, aw);
		// Changing the filter resets the scroll; tapping the active segment changes nothing.
		if (sieveTap != null) { if (sieveTap != sieve) jumpRail(listRail, 0); sieve = sieveTap; return true; }
		int lid = inboxTop(ay);
		// Only taps between the list top and the tab bar reach rows. With no rows, only the empty
		// state's New chat button acts, and not while a search is typed.
		if (!(hy < lid) && !(hy >= tabTop)) {
			int localY = (int) (hy - lid + listOff);
			int flow = 0;
			List<Convo> convos = gatherConvos(ui);
			if (convos.isEmpty()) {
				// an empty result of an active search has no new-chat button.
				boolean finding = finderField != null && !finderField.getValue().isBlank();
				if (!finding && onVoidBtn(hx, hy, ax, lid + 24 - listOff, aw, "New chat")) {
					scene = Scene.START;
					jumpRail(listRail, 0);
				}
				return true;
			}
			// Rows are walked in the order gatherConvos gives paintInbox. Opening a chat resets
			// the thread rail, asks for a jump to the end and clears animation and history state.
			for (Convo cv : convos) {
				int slotTop = flow;
				int slotEnd = flow + CHAT_ROW_H;
				if (localY >= slotTop && localY < slotEnd) {
					if (cv.crew()) {
						// Group refs are the id's string form, so fromString recovers the id.
						openCrewId = UUID.fromString(cv.ref());
						scene = Scene.CREW;
						jumpRail(talkRail, 0);
						jumpToEnd = true;
						bubbleBorn.clear(); readMark.clear();
						resetTalkTrack();
					} else {
						openCrewId = null;
						openDmNumber = cv.ref();
						scene = Scene.SOLO;
						jumpRail(talkRail, 0);
						jumpToEnd = true;
						bubbleBorn.clear(); readMark.clear();
						resetTalkTrack();
					}
					return true;
				}
				flow += CHAT_ROW_H;
			}
			return true;
		}
		return true;
	}

	/* Click handling for the status feed. */
	private boolean tapFeed(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
		int btnCy = ay + 22;
		if (inside(hx, hy, glyphBtnCx(ax, aw, 1) - 12, btnCy - 12, 24, 24)) {
			scene = Scene.POST;
			return true;
		}
		if (inside(hx, hy, glyphBtnCx(ax, aw, 0) - 12, btnCy - 12, 24, 24)) {
			scene = Scene.CARD;
			return true;
		}
		int tabTop = ay + ah - 32;
		if (hy >= tabTop) {
			int lane = (int)((hx - ax) / (aw / 3));
			if (lane == 0) { deck = Deck.TALKS; scene = Scene.INBOX; jumpRail(listRail, 0); }
			else if (lane == 1) { deck = Deck.MOMENTS; }
			else if (lane == 2) { deck = Deck.DIALS; scene = Scene.DIALER; jumpRail(listRail, 0); }
			return true;
		}
		int selfY = ay + TOPBAR_H;
		StatusPost own = myPost(ui);
		// The delete button is tested before the card so it wins where they overlap; deletion goes
		// through the confirmation dialog.
		if (own != null && inside(hx, hy, ax + aw - 44, selfY + 14, 22, 22)) {
			askFirst(Peril.DROP_POST, "Delete your status?", Scene.FEED);
			return true;
		}
		if (inside(hx, hy, ax + 12, selfY + 4, aw - 24, 54)) {
			if (own != null) {
				reelAuthorId = ui.ownerId();
				scene = Scene.REEL;
			} else {
				// no own status yet → the tap opens the composer
				scene = Scene.POST;
			}
			return true;
		}
		// Guest rows are 56 px apart from feedTop; a tap opens that author's reel and marks the
		// post viewed on the server.
		int guestY = feedTop(ay);
		if (hy >= guestY && hy < tabTop) {
			int localY = (int) (hy - guestY + listOff);
			List<StatusPost> guests = guestPosts(ui);
			int walk = 0;
			for (StatusPost sp : guests) {
				if (localY >= walk && localY < walk + FEED_ROW_H) {
					reelAuthorId = sp.ownerId();
					scene = Scene.REEL;
					DeviceClient.markChatStatusViewed(ui.ownerId(), sp.ownerId());
					return true;
				}
				walk += FEED_ROW_H;
			}
		}
		return true;
	}

    private void paintReel(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        GuiGraphics gfx = ui.graphics();
        // reelAuthorId selects whose live post to show; postOf only returns live posts, so an
        // expired post sends the view back to the feed.
        StatusPost sp = postOf(ui, reelAuthorId);
        if (sp == null) {
            // o post sumiu enquanto o reel estava aberto - volta ao mural
            scene = Scene.FEED;
            return;
        }
        boolean selfPost = sp.ownerId().equals(ui.ownerId());
        boolean withPic = sp.photo() != null && !sp.photo().isBlank();
        String text = sp.text() == null ? "" : sp.text();
        boolean wordsOnly = !withPic && !text.isBlank();

        // o palco todo: foto fica no preto; so post de texto ganha o tom do post
        int sheetTint = wordsOnly ? toneOfPost(sp) : 0xFF000000;
        gfx.fill(ax, ay, ax + aw, ay + ah, sheetTint);

        // fita do tempo restante: encolhe conforme o post envelhece
        int gaugeH = 4;
        // Age in ticks uses the client world time, or the post's own time when no world is loaded
        // (age 0). Example: a post 6000 ticks old has 0.75 left, so the bar covers three quarters
        // of aw - 24.
        long tickNow = Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime() : sp.gameTime();
        long oldness = Math.max(0L, tickNow - sp.gameTime());
        float leftFrac = Math.max(0f, 1f - oldness / (float) 24000L); // de cheio a zero em 24000 ticks
        int gaugeW = aw - 24;
        int gaugeFill = (int) (gaugeW * leftFrac);
        pill(gfx, ax + 12, ay + 6, gaugeW, gaugeH, 0x44FFFFFF); // trilho da fita
        // The filled bar is skipped once it is no wider than its 4 px height, so it is never
        // narrower than tall.
        if (gaugeFill > gaugeH) pill(gfx, ax + 12, ay + 6, gaugeFill, gaugeH, 0xFFFFFFFF); // corpo da fita

        // === CABECA: rosto + nome + idade do post ===
        int headerY = ay + REEL_HEAD_DY;
        String facePic = null;
        for (ContactView ct : ui.snapshot().contacts()) {
            if (sp.ownerId().equals(ct.contactId())) { facePic = ct.photo(); break; }
        }
        if (selfPost) facePic = ui.snapshot().profilePhoto(); // o proprio post usa a foto atual do perfil
        paintFaceOn(ui, sp.ownerName(), facePic, sp.ownerId(), ax + 12, headerY, 28, sheetTint);
        String displayName = selfPost ? "My status" : nameOfPostAuthor(ui, sp);
        draw(gfx, Fonts.bold(), fit(ui.font(), displayName, aw - 90), ax + 48, headerY + 4, 0xFFFFFFFF);
        draw(ui, agoLabel(sp.gameTime()), ax + 48, headerY + 17, 0xBBFFFFFF);
        // X de fechar no canto
        disc(gfx, ax + aw - 22, headerY + 14, 13, 0x33FFFFFF);
        crossGlyph(gfx, ax + aw - 26, headerY + 10, 0xFFFFFFFF);

        // rodape: o dono ve curtidas/views, os outros veem o campo de resposta + coracao
        int bottomBarH = selfPost ? REEL_BAR_SELF : REEL_BAR_GUEST;
        // The body spans from 36 px below the header to 4 px above the footer, whose height
        // differs for owner and guest.
        int bodyY = headerY + 36;
        int bodyEnd = ay + ah - bottomBarH - 4;
        if (withPic) {
            // foto quadrada centralizada entre a cabeca e o rodape
            int shotSide = Math.min(aw - 16, bodyEnd - bodyY);
            int shotX = ax + (aw - shotSide) / 2;
            int shotY = bodyY + (bodyEnd - bodyY - shotSide) / 2;
            // The post photo is keyed by a salted owner id, giving it its own texture cache entry.
            blitSquare(ui, saltedKey(sp.ownerId(), 23455062631469872L), sp.photo(), shotX, shotY, shotSide, PANE);
            // legenda da foto: faixa escura rente ao pe do palco, ate 3 linhas
            String note = sp.caption() == null ? "" : sp.caption();
            if (!note.isBlank()) {
                final int noteW = aw - 16;
                java.util.List<String> rows = foldText(ui, note, noteW - 12);
                if (rows.size() > 3) rows = rows.subList(0, 3);
                int stepY = 10;
                int fieldH = rows.size() * stepY + 8;
                int fieldY = bodyEnd - fieldH - 2; // repousa rente a borda inferior, dentro do palco
                gfx.fill(ax + 8, fieldY, ax + 8 + noteW, fieldY + fieldH, 0x99000000); // preto translucido
                for (int i = 0; i < rows.size(); i++) {
                    int inkW = ui.font().width(rows.get(i)); // cada linha centralizada
                    draw(ui, rows.get(i), ax + (aw - inkW) / 2, fieldY + 4 + i * stepY, 0xFFFFFFFF);
                }
            }
        } else if (wordsOnly) {
            java.util.List<String> rows = foldText(ui, text, (int) ((aw - 40) / 1.4f)); // quebra na largura ja escalada
            if (rows.size() > 6) rows = rows.subList(0, 6);
            int stepY = 15;
            int blockH = rows.size() * stepY;
            int firstY = bodyY + (bodyEnd - bodyY - blockH) / 2; // o bloco sempre centraliza
            for (int i = 0; i < rows.size(); i++) {
                textoEscaladoNoCentro(gfx, Fonts.bold(), rows.get(i), ax + aw / 2, firstY + i * stepY, 1.4f, 0xFFFFFFFF);
            }
        } else {
            // post sem foto nem texto
            String fallbackMsg = "Empty status";
            int fallbackW = ui.font().width(fallbackMsg);
            draw(ui, fallbackMsg, ax + (aw - fallbackW) / 2, bodyY + (bodyEnd - bodyY) / 2, INK_SOFT);
        }

        // === RODAPE ===
        int stripY = ay + ah - bottomBarH;
        if (selfPost) {
            int hearts = sp.likeCount();
            int eyes = sp.viewCount();
            pill(gfx, ax + 12, stripY, aw - 24, bottomBarH - 6, blend(sheetTint, 0x000000, 0x66)); // capsula na cor do palco
            // Example: 0 likes and 3 views read "3 views"; 1 like and 1 view read "1 like · 1
            // view"; no likes and no views read "No views yet".
            String tagText = hearts == 0 && eyes == 0 ? "No views yet" : hearts == 0
                ? eyes + (eyes == 1 ? " view" : " views")
                : hearts + (hearts == 1 ? " like · " : " likes · ") + eyes + (eyes == 1 ? " view" : " views");
            heartGlyph(gfx, ax + 22, stripY + 7, DANGER, hearts > 0);

            draw(gfx, Fonts.bold(), tagText, ax + 38, stripY + 9, 0xFFFFFFFF);
            if (hearts > 0) backGlyph(gfx, ax + aw - 26, stripY + 12, 0xFFFFFFFF);
            // lista de quem curtiu, aberta ao tocar na faixa
            if (reelFansOpen && hearts > 0) {
                // The liker panel grows 15 px per like up to 90 px, lists at most five, then adds
                // a "+N more" line. Example: 8 likes give a 90 px panel, five names and "+3 more".
                int fanH = Math.min(90, 15 * hearts + 10);
                int fanY = stripY - fanH - 4; // a lista brota acima da faixa, dentro do palco
                roundedPanel(gfx, ax + 12, fanY, aw - 24, fanH, 12, 0xCC05070C, 0);
                int fanRow = fanY + 6;
                int drawn = 0;
                for (java.util.UUID fanId : sp.likerList()) {
                    if (drawn >= 5) break;
                    final String fanName = likerName(ui, fanId);
                    heartGlyph(gfx, ax + 22, fanRow + 2, DANGER, true);
                    draw(ui, fit(ui.font(), fanName, aw - 60), ax + 38, fanRow + 3, 0xFFFFFFFF);
                    fanRow += 15;
                    drawn++;
                }
                if (hearts > drawn) draw(ui, "+" + (hearts - drawn) + " more", ax + 22, fanRow + 3, 0xAAFFFFFF);
            }
        } else {
            // campo de resposta ate o coracao, depois o botao de enviar
            boolean faved = sp.likedBy(ui.ownerId());
            // Guest footer geometry; tapReel recomputes the heart and send centres with the same
            // offsets and a 17 px radius.
            int loveX = ax + aw - 62;
            int loveY = stripY + 18;
            int goX = ax + aw - 24;
            int goY = stripY + 18;
            int noteX = ax + 12;
            int noteY = stripY + 2;
            int noteH = bottomBarH - 12;
            // The reply pill runs from 12 px in to 16 px left of the heart centre.
            int noteW = (loveX - 16) - noteX;
            int capPill = blend(sheetTint, 0x000000, 0x99);
            pill(gfx, noteX, noteY, noteW, noteH, capPill);
            needReelReply(ui, noteX + 14, noteY + 11, noteW - 28, 12);
            if (reelReplyField != null) reelReplyField.coverArgb = capPill; // o campo se pinta na cor da capsula
            ghostText(ui, reelReplyField, "Reply…", noteX + 24, noteY + 11, 0x99FFFFFF);
            disc(gfx, loveX, loveY, 15, 0x33FFFFFF);
            heartGlyph(gfx, loveX - 5, loveY - 4, faved ? DANGER : 0xFFFFFFFF, faved);
            // enviar so acende com texto no campo
            boolean armed = reelReplyField != null && !reelReplyField.getValue().isBlank();
            disc(gfx, goX, goY, 15, armed ? HUE : 0x33FFFFFF);
            sendGlyph(gfx, goX - 3, goY - 4, armed ? ON_HUE : 0x88FFFFFF);
        }
    }

    private boolean tapReel(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        // Order of tests: close cross, the owner's footer (likers list), the guest heart and send,
        // any other footer tap, then the left and right thirds for previous and next post and the
        // middle third to close.
        StatusPost sp = postOf(ui, reelAuthorId);
        if (sp == null) { // o post sumiu com o reel aberto: volta ao mural
            scene = Scene.FEED;
            reelAuthorId = null;
            return true;
        }
        boolean selfPost = sp.ownerId().equals(ui.ownerId());
        int headerY = ay + REEL_HEAD_DY;

        // X fecha
        if (inside(hx, hy, ax + aw - 36, headerY, 28, 28)) {
            shutReel(ui);
            return true;
        }

        if (selfPost) {
            // tocar na faixa de views abre/fecha a lista de quem curtiu
            int stripY = ay + ah - REEL_BAR_SELF;
            // REEL_BAR_SELF here must match the owner's bottomBarH in paintReel. The fans list toggles
            // only when there is at least one like.
            if (hy >= stripY && hy <= ay + ah && sp.likeCount() > 0) {
                reelFansOpen = !reelFansOpen;
                return true;
            }
        }

        if (!selfPost) {
            int bottomBarH = REEL_BAR_GUEST;
            int stripY = ay + ah - bottomBarH;
            int loveX = ax + aw - 62;
            int loveY = stripY + 18;
            // The heart toggles the like on the server; the painted state follows the next
            // snapshot.
            if (Math.hypot(hx - loveX, hy - loveY) <= 17) {
                DeviceClient.toggleChatStatusLike(ui.ownerId(), sp.ownerId());
                return true;
            }
            int goX = ax + aw - 24;
            int goY = stripY + 18;
            if (Math.hypot(hx - goX, hy - goY) <= 17) {
                // A blank reply is ignored, but the tap is still consumed.
                if (reelReplyField != null && !reelReplyField.getValue().isBlank()) {
                    DeviceClient.replyChatStatus(ui.ownerId(), sp.ownerId(), reelReplyField.getValue());
                    ui.screen().toast("Replied");
                    reelReplyField.setValue("");
                }
                return true;
            }
            if (hy >= stripY) return true; // toque no rodape nao navega
        }

        // bordas (1/3 de cada lado) navegam entre os posts; o meio fecha
        java.util.List<StatusPost> reel = selfPost ? java.util.List.of(sp) : guestPosts(ui);
        // The owner's own reel holds one entry and never navigates. Guests walk guestPosts, newest
        // first: the left third goes to the previous entry and the right third to the next, each
        // time clearing the reply draft and marking the new post viewed.
        if (reel.size() > 1) {
            int pos = -1;
            for (int i = 0; i < reel.size(); i++) if (reel.get(i).ownerId().equals(reelAuthorId)) { pos = i; break; }
            if (pos >= 0) {
                if (hx < ax + aw / 3.0 && pos > 0) {
                    java.util.UUID backId = reel.get(pos - 1).ownerId();
                    reelAuthorId = backId;
                    if (reelReplyField != null) reelReplyField.setValue(""); // rascunho nao passa para outro autor
                    DeviceClient.markChatStatusViewed(ui.ownerId(), backId);
                    return true;
                }
                if (hx > ax + aw * 2.0 / 3.0 && pos < reel.size() - 1) {
                    java.util.UUID fwdId = reel.get(pos + 1).ownerId();
                    reelAuthorId = fwdId;
                    if (reelReplyField != null) reelReplyField.setValue(""); // idem
                    DeviceClient.markChatStatusViewed(ui.ownerId(), fwdId);
                    return true;
                }
            }
        }
        // meio do palco fecha
        if (hx >= ax + aw / 3.0 && hx <= ax + aw * 2.0 / 3.0) {
            shutReel(ui);
            return true;
        }
        return true;
    }

    // fecha o reel e descarta o rascunho de resposta
    private void shutReel(AppContext ui) {
        scene = Scene.FEED;
        reelAuthorId = null;
        reelFansOpen = false;
        if (reelReplyField != null) {
            dropField(ui, reelReplyField);
            reelReplyField = null;
        }
    }

    // nome para a lista de quem curtiu: contato salvo > nome de conversa privada > membro de grupo > nome no status
    private static String likerName(AppContext ui, java.util.UUID fanId) {
        for (ContactView ct : ui.snapshot().contacts()) if (fanId.equals(ct.contactId())) return labelOf(ct);
        for (ThreadView talk : ui.snapshot().caixaDeMensagens().privateThreads()) {
            if (fanId.equals(talk.otherId()) && !isSpyNumber(talk.otherNumber()) && talk.otherName() != null && !talk.otherName().isBlank()) return talk.otherName();
        }
        for (GroupView pack : ui.snapshot().caixaDeMensagens().groups()) {
            String known = pack.memberName(fanId);
            if (!known.isBlank()) return known;
        }
        for (StatusPost sp : ui.snapshot().caixaDeMensagens().statuses()) if (fanId.equals(sp.ownerId())) return sp.ownerName();
        return "Someone";
    }

    // o nome salvo no contato ganha do nome do autor
    private static String nameOfPostAuthor(AppContext ui, StatusPost sp) {
        for (ContactView ct : ui.snapshot().contacts()) {
            if (sp.ownerId().equals(ct.contactId()) && ct.customName() != null && !ct.customName().isBlank()) return ct.customName();
        }
        return sp.ownerName();
    }

    private static int toneOfPost(StatusPost sp) {
        // cor escolhida manda; sem escolha, o tom sai do autor e do texto
        if (sp.bgColorIndex() >= 0) return FEED_TONES[Math.floorMod(sp.bgColorIndex(), FEED_TONES.length)];
        // Without a chosen index the tone comes from the owner id and text: XOR the id's halves
        // with the text hash, fold the high 32 bits into the low, and take floorMod 9, so the same
        // post always gets the same colour.
        long hashBits = sp.ownerId().getMostSignificantBits() ^ sp.ownerId().getLeastSignificantBits() ^ (sp.text() == null ? 0 : sp.text().hashCode());
        int pos = Math.floorMod((int) (hashBits ^ (hashBits >>> 32)), FEED_TONES.length);
        return FEED_TONES[pos];
    }

    // abre o dialogo de confirmacao; ao cancelar volta para backScene
    private void askFirst(Peril action, String message, Scene backScene) {
        periling = action;
        perilText = message;
        perilBackScene = backScene;
        scene = Scene.ASK;
    }

    // === Conjuntos de cenas ===
    private static final EnumSet<Scene> CREW_SCENES = EnumSet.of(
        Scene.CREW, Scene.CREW_INFO, Scene.CREW_INVITE, Scene.CREW_RENAME, Scene.CREW_MEMBER,
        Scene.MSG_MENU, Scene.MSG_TWEAK, Scene.CLIP, Scene.RELAY, Scene.ASK);
    // cenas que podem ficar pintadas por baixo de um dialogo
    private static final EnumSet<Scene> UNDERLAYS = EnumSet.of(
        Scene.SOLO, Scene.CREW, Scene.CREW_INFO, Scene.FEED);

    // dimensoes das modais
    private static final int CLIP_HEAD_H = 36;
    private static final int CLIP_ROW_H = 30;
    private static final int CLIP_PANEL_H = 134;

    /**
     * Profile card geometry: a 72 px avatar and 34 px buttons spaced 42 px apart.
     */
    private static final int CARD_AV_D = 72;
    private static final int CARD_BTN_H = 34;
    private static final int CARD_BTN_STEP = 42;

    private static final int CREW_HEAD_H = 50;

    /**
     * Hit height for a settings row: paintPrefsRow draws 30 px rows with a 4 px gap, so 34 covers
     * both.
     */
    private static final int PREF_ROW_H = 34;
    private static final int PREF_SECTION_H = 22;

    /**
     * Size of one day bucket for date chips, 1,728,000 ticks; dayOf divides by it and
     * paintDateChip compares buckets.
     */
    private static final long DAY_TICKS = 1728L * 1000L;
    private static final long TICKS_PER_SEC = 20L;

    // pinta a cena de fundo de um dialogo; cenas fora de UNDERLAYS caem na caixa de entrada
    private void paintUnderlay(AppContext ui, Scene behind, int ax, int ay, int aw, int ah, int hx, int hy) {
        brushes.get(UNDERLAYS.contains(behind) ? behind : Scene.INBOX).paint(ui, ax, ay, aw, ah, hx, hy);
    }

    private void paintAsk(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        // Paints the scene to return to beneath the card, or the inbox when that scene is not in
        // UNDERLAYS. The warning wraps to at most three lines; Cancel sits left and Confirm right,
        // at the rectangles tapAsk recomputes.
        GuiGraphics gfx = ui.graphics();
        paintUnderlay(ui, perilBackScene, ax, ay, aw, ah, hx, hy);
        overlayVeil(gfx, 0xCC05070C);
        int cardH = ASK_PANEL_H;
        int cardW = Math.min(aw - 28, 250);
        int cardX = ax + (aw - cardW) / 2;
        int cardY = ay + (ah - cardH) / 2;
        overlayRise(gfx, cardX + cardW / 2, cardY + cardH / 2);
        roundedPanel(gfx, cardX, cardY, cardW, cardH, 14, PANE, 0);
        disc(gfx, cardX + cardW / 2, cardY + 22, 14, withAlpha(DANGER, 45));
        crossGlyph(gfx, cardX + cardW / 2 - 4, cardY + 18, DANGER);
        textoEscaladoNoCentro(gfx, Fonts.bold(), "Are you sure?", cardX + cardW / 2, cardY + 40, 1.2f, INK);
        String warn = perilText == null ? "" : perilText;
        List<String> rows = foldText(ui, warn, cardW - 32);
        if (rows.size() > 3) rows = rows.subList(0, 3);
        for (int i = 0; i < rows.size(); i++) {
            drawCentered(ui, rows.get(i), cardX, cardY + 54 + i * 11, cardW, INK_SOFT);
        }
        int actH = ASK_BTN_H;
        int actY = cardY + cardH - actH - 12;
        int actW = (cardW - 36) / 2;
        int noX = cardX + 14;
        int yesX = cardX + cardW - actW - 14;
        pill(gfx, noX, actY, actW, actH, PANE_HI);
        drawCentered(gfx, Fonts.bold(), "Cancel", noX, actY + 11, actW, INK);
        pill(gfx, yesX, actY, actW, actH, DANGER);
        drawCentered(gfx, Fonts.bold(), "Confirm", yesX, actY + 11, actW, 0xFFFFFFFF);
        gfx.pose().popPose();
    }

    // so "Confirm" executa; qualquer outro toque cancela
    private boolean tapAsk(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        int cardH = ASK_PANEL_H;
        int cardW = Math.min(aw - 28, 250);
        int cardX = ax + (aw - cardW) / 2;
        int cardY = ay + (ah - cardH) / 2;
        // A tap outside the card cancels just like Cancel, returning to perilBackScene.
        if (!inside(hx, hy, cardX, cardY, cardW, cardH)) {
            scene = perilBackScene;
            periling = null;
            return true;
        }
        int actH = ASK_BTN_H;
        int actY = cardY + cardH - actH - 12;
        int actW = (cardW - 36) / 2;
        int noX = cardX + 14;
        int yesX = cardX + cardW - actW - 14;
        if (inside(hx, hy, noX, actY, actW, actH)) {
            scene = perilBackScene;
            periling = null;
            return true;
        }
        if (inside(hx, hy, yesX, actY, actW, actH)) {
            runPeril(ui);
            return true;
        }
        scene = perilBackScene;
        periling = null;
        return true;
    }

    private void runPeril(AppContext ui) {
        // A null action just goes back. Each case sends its request, shows a toast and picks the
        // next scene; periling is cleared at the end in every case.
        if (periling == null) {
            scene = perilBackScene;
            return;
        }
        switch (periling) {
            case DROP_MSG:
                // Moderation threads use the operator delete; otherwise the group or private
                // delete is chosen by where the message was picked. The toast and return happen
                // even when neither reference is set.
                if (!pickedMsgInCrew && isSpyNumber(pickedMsgNumber)) {
                    DeviceClient.opDeleteChatPrivateMessage(ui.ownerId(), pickedMsgId);
                } else if (pickedMsgInCrew && pickedMsgCrewId != null) {
                    DeviceClient.deleteChatGroupMessage(ui.ownerId(), pickedMsgCrewId.toString(), pickedMsgId);
                } else if (!pickedMsgInCrew && pickedMsgNumber != null) {
                    DeviceClient.deleteChatPrivateMessage(ui.ownerId(), pickedMsgNumber, pickedMsgId);
                }
                ui.screen().toast("Message deleted");
                pickedMsgId = null;
                scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
                break;
            case DROP_POST:
                // Clears the owner's status through a generic action with an empty payload.
                DeviceClient.sendAction(ui.ownerId(), "chat.status.clear", "");
                ui.screen().toast("Status removed");
                scene = Scene.FEED;
                break;
            case KICK:
                if (openCrewId != null && pickedMemberId != null) {
                    DeviceClient.sendAction(ui.ownerId(), "chat.group.remove",
                        openCrewId.toString() + "|" + pickedMemberId.toString());
                    ui.screen().toast("Removed from group");
                }
                pickedMemberId = null;
                scene = Scene.CREW_INFO;
                break;
            case QUIT_CREW:
                // Ownership is read before leaving, while the group is still in the snapshot.
                if (openCrewId != null) {
                    GroupView crew = crewOf(ui, openCrewId);
                    // quando o dono sai, o grupo e apagado
                    boolean wasOwner = crew != null && crew.ownerId().equals(ui.ownerId());
                    DeviceClient.leaveChatGroup(ui.ownerId(), openCrewId.toString());
                    ui.screen().toast(wasOwner ? "Group deleted" : "You left the group");
                    openCrewId = null;
                }
                scene = Scene.INBOX;
                break;
            default:
                break;
        }
        periling = null;
    }

    // menu de anexos sobre a conversa aberta
    private void paintClip(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        // Attach sheet over the open chat: three 30 px rows below a 36 px head (gallery photo,
        // location, cancel), the same rows tapClip tests.
        if (openCrewId != null) {
            paintCrew(ui, ax, ay, aw, ah, hx, hy);
        } else {
            paintDm(ui, ax, ay, aw, ah, hx, hy);
        }
        GuiGraphics gfx = ui.graphics();
        overlayVeil(gfx, 0xAA05070C);
        int cardW = Math.min(aw - 28, 240);
        int cardH = CLIP_PANEL_H;
        int cardX = ax + (aw - cardW) / 2;
        int cardY = ay + (ah - cardH) / 2;
        overlayRise(gfx, cardX + cardW / 2, cardY + cardH / 2);
        roundedPanel(gfx, cardX, cardY, cardW, cardH, 14, PANE, 0);
        overlayGrip(gfx, cardX, cardY, cardW);
        drawScaled(gfx, Fonts.bold(), "Attach", cardX + 16, cardY + 16, 1.2f, INK);
        int actY = cardY + CLIP_HEAD_H;
        int mid = CLIP_ROW_H / 2;
        disc(gfx, cardX + 30, actY + mid, 12, withAlpha(HUE, 45));
        shutterGlyph(gfx, cardX + 24, actY + mid - 5, HUE);
        draw(gfx, Fonts.bold(), "Photo from Gallery", cardX + 52, actY + mid - 4, INK);
        disc(gfx, cardX + 30, actY + CLIP_ROW_H + mid, 12, withAlpha(HUE, 45));
        pinGlyph(gfx, cardX + 27, actY + CLIP_ROW_H + mid - 5, HUE);
        draw(gfx, Fonts.bold(), "My location", cardX + 52, actY + CLIP_ROW_H + mid - 4, INK);
        draw(gfx, Fonts.bold(), "Cancel", cardX + 52, actY + 2 * CLIP_ROW_H + mid - 4, INK_SOFT);
        gfx.pose().popPose();
    }

    /**
     * Hit tests run in priority order: back, Save chip, search, video, voice, menu, header name
     * (profile card), send, attach, remove photo, then bubbles. Every tap in the pane is consumed.
     */
    private boolean tapDm(AppContext ui,
                          double hx, double hy, int ax, int ay, int aw, int ah) {
        int barH = CONVO_BAR_H;
        int btnCy = ay + 23;

        // Leaving keeps non-blank composer text as this chat's draft and forgets a blank one, then
        // drops the field and the enlarged history window.
        if (inside(hx, hy, ax + 4, ay, 34, barH)) {
            String cKey = openConvoKey();
            if (cKey != null && writerField != null) {
                String v = writerField.getValue();
                if (v != null && !v.isBlank()) draftByConvo.put(cKey, v);
                else draftByConvo.remove(cKey);
            }
            scene = Scene.INBOX;
            openDmNumber = null;
            forgetHistoryWindow();
            jumpRail(talkRail, 0);
            writerDraft = "";
            if (writerField != null) {
                dropField(ui, writerField);
                writerField = null;
            }
            return true;
        }

        boolean spy = isSpyNumber(openDmNumber);

        // Save adds the number with an empty name and photo; it is only offered for unsaved,
        // non-moderation numbers.
        if (openDmNumber != null && !spy && !contactSaved(ui, openDmNumber)
                && inside(hx, hy, saveChipLeft(ui, ax, aw), ay + 21, saveChipWidth(ui), 17)) {
            com.lanvotro.client.DeviceClient.addContact(ui.ownerId(), openDmNumber, "", "");
            ui.screen().toast("Saved to contacts");
            return true;
        }

        if (inside(hx, hy, glyphBtnCx(ax, aw, 3) - 12, btnCy - 12, 24, 24)) {
            talkFinderOpen = !talkFinderOpen;
            if (!talkFinderOpen && talkFinderField != null) {
                dropField(ui, talkFinderField);
                talkFinderField = null;
            }
            return true;
        }

        // Video is the third button (n = 2) and calls ligarPara with true; voice (n = 1) uses the
        // two-argument form.
        if (inside(hx, hy, glyphBtnCx(ax, aw, 2) - 12, btnCy - 12, 24, 24)) {
            if (spy) ui.screen().toast("View only");
            else Dialer.ligarPara(ui.ownerId(), openDmNumber, true); 
            return true;
        }

        if (inside(hx, hy, glyphBtnCx(ax, aw, 1) - 12, btnCy - 12, 24, 24)) {
            if (spy) ui.screen().toast("View only");
            else Dialer.ligarPara(ui.ownerId(), openDmNumber);
            return true;
        }

        if (inside(hx, hy, glyphBtnCx(ax, aw, 0) - 12, btnCy - 12, 24, 24)) {
            prefsBackScene = Scene.SOLO;
            scene = Scene.PREFS;
            return true;
        }

        // The header between the back button and the search button opens the other side's profile
        // card, with the id taken from a contact with this number or else from the thread; with
        // neither, the tap falls through.
        if (hy >= ay && hy < ay + barH
                && hx >= ax + 40 && hx <= glyphBtnCx(ax, aw, 3) - 12 - 2) {
            java.util.UUID peerId = null;
            for (com.lanvotro.data.ContactView ct : ui.snapshot().contacts()) {
                if (openDmNumber != null && openDmNumber.equals(ct.number())) {
                    peerId = ct.contactId(); break;
                }
            }
            if (peerId == null) {
                com.lanvotro.data.chat.ThreadView t = dmOf(ui, openDmNumber);
                if (t != null) peerId = t.otherId();
            }
            if (peerId != null) { cardOwnerId = peerId; scene = Scene.CARD; return true; }
        }

        int writeY = ay + ah - WRITER_H;

        if (!spy && inside(hx, hy, ax + aw - 44, writeY + 4, 40, 36)) {
            fireMessage(ui);
            return true;
        }

        if (!spy && inside(hx, hy, ax + 6, writeY + 6, 32, 32)) {
            scene = Scene.CLIP;
            return true;
        }

        if (!spy && outboundPhoto != null
                && inside(hx, hy, ax + aw - 34, writeY - 22, 26, 18)) {
            outboundPhoto = null;
            return true;
        }

        // Must equal paintDm's thread top: the 46 px bar, plus 38 for an open search bar, plus 2.
        int headSpan = barH + (talkFinderOpen ? 38 : 0);
        int lid = ay + headSpan + 2;
        int floorY = writeY - 2;
        if (hy < lid || hy >= floorY) return true;

        int localY = (int) (hy - lid + talkOff);
        ThreadView talk = dmOf(ui, openDmNumber);
        String finderText = talkFinderOpen && talkFinderField != null
                ? talkFinderField.getValue().trim().toLowerCase(java.util.Locale.ROOT)
                : "";
        if (talk == null) return true;

        // Replays paintDm's layout without drawing: start 4 px down, skip filtered messages, add a
        // chip per new day and each bubble's height plus 7. A tap on a deleted message is consumed
        // without opening the menu.
        int flow = 4;
        long prevDay = Long.MIN_VALUE;
        UUID meId = ui.snapshot().ownerId();
        for (ChatMessage msg : talk.messages()) {
            if (!finderText.isEmpty() && !msgHits(msg, finderText)) continue;
            long day = dayOf(msg.gameTime());
            if (day != prevDay) { flow += DATE_CHIP_H; prevDay = day; }
            int ballH = bubbleHeight(ui, msg, aw);
            if (localY >= flow && localY < flow + ballH) {
                if (!msg.deleted()) {
                    pickedMsgId = msg.id();
                    pickedMsgText = msg.body();
                    pickedMsgKind = msg.type() == null ? "text" : msg.type();
                    pickedMsgMine = msg.senderId().equals(meId);
                    pickedMsgInCrew = false;
                    pickedMsgCrewId = null;
                    pickedMsgNumber = openDmNumber;
                    scene = Scene.MSG_MENU;
                }
                return true;
            }
            flow += ballH + 7;
        }
        return true;
    }

    private boolean tapCrew(AppContext ui,
                            double hx, double hy, int ax, int ay, int aw, int ah) {
        // While watching, the group-delete pill and the per-message delete dots are tested first.
        // Dots compare against watchDots in content coordinates, hence hy + talkOff, within a 10
        // px radius. Both act immediately, without the confirmation dialog.
        int barH = CONVO_BAR_H;
        int crewBtnCy = ay + 23;

        GroupView watchCrew = crewOf(ui, openCrewId);
        boolean watchOn = isWatching(ui, watchCrew);

        if (watchOn) {
            int wipeW = 56;
            int wipeX = watchWipeX(ax, aw);
            int wipeY = ay + barH + 5;
            if (inside(hx, hy, wipeX, wipeY, wipeW, 12)) {
                com.lanvotro.client.DeviceClient.opDeleteChatGroup(ui.ownerId(), watchCrew.groupId());
                ui.screen().toast("Group deleted [admin]");
                scene = Scene.INBOX;
                openCrewId = null;
                return true;
            }
            java.util.UUID wHit = null;
            double bubbleMy = hy + talkOff;
            for (java.util.Map.Entry<java.util.UUID, int[]> entry : watchDots.entrySet()) {
                int dotX = entry.getValue()[0];
                int dotY = entry.getValue()[1];
                if (Math.hypot(hx - dotX, bubbleMy - dotY) <= 10) {
                    wHit = entry.getKey(); break;
                }
            }
            if (wHit != null) {
                com.lanvotro.client.DeviceClient.opDeleteChatMessage(ui.ownerId(), watchCrew.groupId(), wHit);
                ui.screen().toast("Message deleted [admin]");
                return true;
            }
        }

        if (inside(hx, hy, ax + 4, ay, 34, barH)) {
            String cKey = openConvoKey();
            if (cKey != null && writerField != null) {
                String v = writerField.getValue();
                if (v != null && !v.isBlank()) draftByConvo.put(cKey, v);
                else draftByConvo.remove(cKey);
            }
            scene = Scene.INBOX;
            openCrewId = null;
            forgetHistoryWindow();
            jumpRail(talkRail, 0);
            writerDraft = "";
            if (writerField != null) {
                dropField(ui, writerField);
                writerField = null;
            }
            return true;
        }

        if (inside(hx, hy, glyphBtnCx(ax, aw, 0) - 12, crewBtnCy - 12, 24, 24)) {
            prefsBackScene = Scene.CREW;
            scene = Scene.PREFS;
            return true;
        }

        // The bar between back and the menu button opens group info with its rail at the top.
        if (inside(hx, hy, ax + 40, ay, aw - 40 - 40, barH)) {
            scene = Scene.CREW_INFO;
            jumpRail(infoRail, 0);
            return true;
        }

        int writeY = ay + ah - WRITER_H;

        if (!watchOn && inside(hx, hy, ax + aw - 44, writeY + 4, 40, 36)) {
            fireMessage(ui);
            return true;
        }

        if (!watchOn && inside(hx, hy, ax + 6, writeY + 6, 32, 32)) {
            scene = Scene.CLIP;
            return true;
        }

        if (!watchOn && outboundPhoto != null
                && inside(hx, hy, ax + aw - 34, writeY - 22, 26, 18)) {
            outboundPhoto = null;
            return true;
        }

        int lid = crewBodyTop(ay, watchOn);
        int floorY = writeY - 2;
        if (hy < lid || hy >= floorY) return true;

        int localY = (int) (hy - lid + talkOff);
        GroupView pack = crewOf(ui, openCrewId);
        if (pack == null) return true;

        // The same walk as paintCrew: a day chip resets the author, a change of foreign sender
        // adds an author tag, and an own message resets it.
        int flow = 4;
        UUID meId = ui.snapshot().ownerId();
        String prevAuthor = null;
        long prevDay = Long.MIN_VALUE;
        for (ChatMessage msg : pack.messages()) {
            boolean byMe = msg.senderId().equals(meId);
            long day = dayOf(msg.gameTime());
            if (day != prevDay) { flow += DATE_CHIP_H; prevDay = day; prevAuthor = null; }
            if (!byMe && !Objects.equals(msg.senderName(), prevAuthor)) {
                flow += AUTHOR_TAG_H;
                prevAuthor = msg.senderName();
            }
            if (byMe) prevAuthor = null;
            int ballH = bubbleHeight(ui, msg, aw);
            if (localY >= flow && localY < flow + ballH) {
                if (!msg.deleted()) {
                    pickedMsgId = msg.id();
                    pickedMsgText = msg.body();
                    pickedMsgKind = msg.type() == null ? "text" : msg.type();
                    pickedMsgMine = msg.senderId().equals(meId);
                    pickedMsgInCrew = true;
                    pickedMsgCrewId = openCrewId;
                    pickedMsgNumber = null;
                    scene = Scene.MSG_MENU;
                }
                return true;
            }
            flow += ballH + 7;
        }
        return true;
    }

    private boolean tapStart(AppContext ui,
                             double hx, double hy, int ax, int ay, int aw, int ah) {
        if (onBack(hx, hy, ax, ay)) {
            scene = Scene.INBOX;
            return true;
        }
        int flow = startCrewY(ay);
        // The New group row also clears any earlier selection.
        if (inside(hx, hy, ax + 12, flow, aw - 24, 44)) {
            scene = Scene.CREW_NEW;
            crewDraftNumbers.clear();
            jumpRail(listRail, 0);
            return true;
        }

        flow = startDialY(ay);
        // Go requires exactly 11 digits and a number other than the owner's normalized number;
        // keyPressed applies the same checks on Enter.
        if (inside(hx, hy, ax + aw - 62, flow + 22, 38, 22)) {
            if (dialField != null) {
                String dialed = Numbers.soDigitos(dialField.getValue());
                if (dialed.length() != 11) {
                    ui.screen().toast("Number must be 11 digits.");
                } else if (dialed.equals(Numbers.normalizar(ui.snapshot().phoneNumber()))) {
                    ui.screen().toast("You can't message yourself.");
                } else {
                    openDmNumber = dialed;
                    scene = Scene.SOLO;
                    jumpRail(talkRail, 0);
                    jumpToEnd = true;
                    bubbleBorn.clear();
                    readMark.clear();
                    resetTalkTrack();
                }
            }
            return true;
        }

        int rollTop = startListTop(ay);
        if (hy < rollTop) return true;
        int localY = (int) (hy - rollTop + listOff);
        List<ContactView> book = new ArrayList<>(ui.snapshot().contacts());
        String digits2 = dialField != null ? dialField.getValue() : "";
        if (digits2 != null && !digits2.isBlank()) {
            book.removeIf(ct -> {
                String numStr = ct.number() == null ? "" : ct.number();
                return !numStr.contains(digits2);
            });
        }
        book.sort((a, b) -> labelOf(a).compareToIgnoreCase(labelOf(b)));
        int walk = 0;
        for (ContactView ct : book) {
            int stepH = PICK_ROW_H;
            if (localY >= walk && localY < walk + stepH) {
                // Picking a contact also refuses the owner's own number.
                if (ct.number().equals(Numbers.normalizar(ui.snapshot().phoneNumber()))) {
                    ui.screen().toast("You can't message yourself.");
                    return true;
                }
                openDmNumber = ct.number();
                scene = Scene.SOLO;
                jumpRail(talkRail, 0);
                jumpToEnd = true;
                bubbleBorn.clear();
                readMark.clear();
                resetTalkTrack();
                return true;
            }
            walk += stepH;
        }
        return true;
    }

    private boolean tapCrewNew(AppContext ui,
                               double hx, double hy, int ax, int ay, int aw, int ah) {
        // Back returns to the start screen and forgets the selection.
        if (onBack(hx, hy, ax, ay)) {
            scene = Scene.START;
            crewDraftNumbers.clear();
            return true;
        }
        if (onCrestAction(hx, hy, ax, ay, aw, "Create")) {
            String who = crewNameField != null ? crewNameField.getValue() : "";
            if (who.isBlank()) { ui.screen().toast("Name is required."); return true; }
            if (crewDraftNumbers.isEmpty()) { ui.screen().toast("Pick at least 1 member."); return true; }
            // Members are sent as a comma-joined list of numbers in selection order, with an empty
            // third argument.
            String picked = String.join(",", crewDraftNumbers);
            DeviceClient.createChatGroup(ui.ownerId(), who, "", picked);
            ui.screen().toast("Group '" + fit(ui.font(), who, 80) + "' created");
            scene = Scene.INBOX;
            crewDraftNumbers.clear();
            return true;
        }
        int flow = crewNewListTop(ay);
        if (hy < flow) return true;
        int localY = (int) (hy - flow + listOff);
        List<ContactView> book = new ArrayList<>(ui.snapshot().contacts());
        book.sort((a, b) -> labelOf(a).compareToIgnoreCase(labelOf(b)));
        int walk = 0;
        for (ContactView ct : book) {
            int stepH = PICK_ROW_H;
            // Tapping a row toggles its number in the draft set.
            if (localY >= walk && localY < walk + stepH) {
                if (crewDraftNumbers.contains(ct.number())) {
                    crewDraftNumbers.remove(ct.number());
                } else {
                    crewDraftNumbers.add(ct.number());
                }
                return true;
            }
            walk += stepH;
        }
        return true;
    }

    private boolean tapCrewInfo(AppContext ui,
                                double hx, double hy, int ax, int ay, int aw, int ah) {
        if (onBack(hx, hy, ax, ay)) {
            scene = Scene.CREW;
            return true;
        }
        GroupView pack = crewOf(ui, openCrewId);
        if (pack == null) return true;
        boolean boss = pack.admins().contains(ui.ownerId());

        // Edit opens the rename screen; the old field is removed so needCrewNameField builds a new
        // one seeded with the current name.
        if (boss && onCrestAction(hx, hy, ax, ay, aw, "Edit")) {
            scene = Scene.CREW_RENAME;
            if (crewNameField != null) {
                dropField(ui, crewNameField);
                crewNameField = null;
            }
            crewNameSeed = pack.name();
            return true;
        }
        if (boss) {
            int actionY = crewToolsY(ay);
            int actW = (aw - 34) / 2;
            if (inside(hx, hy, ax + 14, actionY, actW, 32)) {
                scene = Scene.CREW_INVITE;
                jumpRail(listRail, 0);
                return true;
            }
            if (inside(hx, hy, ax + 20 + actW, actionY, actW, 32)) {
                // Owners get a stronger warning; runPeril reports the group as deleted when the
                // owner leaves.
                boolean isOwner = pack.ownerId().equals(ui.ownerId());
                String warn = isOwner
                        ? "As owner, leaving DELETES the group for everyone. Continue?"
                        : "Leave the group?";
                askFirst(Peril.QUIT_CREW, warn, Scene.CREW_INFO);
                return true;
            }
        } else if (pack.members().contains(ui.ownerId())) {
            if (inside(hx, hy, ax + 14, crewToolsY(ay), aw - 28, 32)) {
                askFirst(Peril.QUIT_CREW, "Leave the group?", Scene.CREW_INFO);
                return true;
            }
        }
        // Only admins can open a member's actions; the roster top is computed with the tool row
        // present. Tapping one's own row does nothing.
        if (boss) {
            int rosterY = crewRosterTop(ay, pack, true);
            if (hy >= rosterY) {
                int localY = (int) (hy - rosterY + infoOff);
                int walk = 0;
                for (UUID crewMate : pack.members()) {
                    int stepH = 48;
                    if (localY >= walk && localY < walk + stepH) {
                        if (!crewMate.equals(ui.ownerId())) {
                            pickedMemberId = crewMate;
                            pickedMemberName = nameOfMember(ui, crewMate, pack);
                            scene = Scene.CREW_MEMBER;
                        }
                        return true;
                    }
                    walk += stepH;
                }
            }
        }
        return true;
    }

    private void paintCrewMember(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        // Group info is painted underneath, then the action card. When the group or member is gone
        // the scene falls back to info before the card is drawn.
        paintCrewInfo(ui, ax, ay, aw, ah, hx, hy);

        GuiGraphics gfx = ui.graphics();
        overlayVeil(gfx, 0xCC05070C);
        GroupView pack = crewOf(ui, openCrewId);
        if (pack == null || pickedMemberId == null) { scene = Scene.CREW_INFO; return; }
        boolean targetIsAdmin = pack.admins().contains(pickedMemberId);
        boolean targetIsOwner = pack.ownerId().equals(pickedMemberId);
        boolean ownerMe       = pack.ownerId().equals(ui.ownerId());

        int cardW = Math.min(aw - 28, 240);
        int cardH = crewMemberHeight(targetIsOwner, ownerMe);
        int cardX = ax + (aw - cardW) / 2;
        int cardY = ay + (ah - cardH) / 2;
        overlayRise(gfx, cardX + cardW / 2, cardY + cardH / 2);
        roundedPanel(gfx, cardX, cardY, cardW, cardH, 14, PANE, 0);
        overlayGrip(gfx, cardX, cardY, cardW);

        paintFaceOn(ui, pickedMemberName, null, pickedMemberId, cardX + 16, cardY + 16, 26, PANE);
        draw(gfx, Fonts.bold(), fit(ui.font(), pickedMemberName, cardW - 60),
                cardX + 50, cardY + 25, INK);

        int ballY = cardY + 50;
        // The owner's own card offers no actions; otherwise the group owner first gets a Make
        // admin or Remove admin row, then Remove from group and Cancel.
        if (targetIsOwner) {
            paintMenuRow(ui, cardX, ballY, cardW, "Group owner \u2014 no actions", INK_SOFT);
            paintMenuRow(ui, cardX, ballY + 22, cardW, "Close", HUE_INK);
        } else {
            int lane = 0;
            if (ownerMe) {
                paintMenuRow(ui, cardX, ballY, cardW,
                        targetIsAdmin ? "Remove admin" : "Make admin", INK);
                lane++;
            }
            paintMenuRow(ui, cardX, ballY + lane * 22, cardW, "Remove from group", DANGER);
            paintMenuRow(ui, cardX, ballY + (lane + 1) * 22, cardW, "Cancel", INK_SOFT);
        }
        gfx.pose().popPose();
    }

    // Header area plus one 22px row per menu entry; the owner gets an extra admin toggle row.
    private static int crewMemberHeight(boolean isOwner, boolean ownerMe) {
        // Example: the group owner acting on a plain member has three rows, 50 + 66 + 8 = 124;
        // anyone else has two, 102.
        return 50 + (!isOwner && ownerMe ? 3 : 2) * 22 + 8;
    }

    /** Input do modal de ações do membro — painel centralizado (dono pode promover/rebaixar). */
    private boolean tapCrewMember(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        // Recomputes the card exactly as painted; a tap outside closes it, and on the group
        // owner's card any tap inside closes it too.
        GroupView g = crewOf(ui, openCrewId);
        if (g == null || pickedMemberId == null) {
            scene = Scene.CREW_INFO; pickedMemberId = null; return true;
        }
        boolean target = g.admins().contains(pickedMemberId);
        boolean dono = g.ownerId().equals(pickedMemberId);
        boolean ownerMe = g.ownerId().equals(ui.ownerId());
        int cardW = Math.min(aw - 28, 240);
        int cardH = crewMemberHeight(dono, ownerMe);
        int cx = ax + (aw - cardW) / 2;
        int cy = ay + (ah - cardH) / 2;
        if (!inside(hx, hy, cx, cy, cardW, cardH)) {
            scene = Scene.CREW_INFO; pickedMemberId = null; return true;
        }
        int fy = cy + 50;
        if (dono) { scene = Scene.CREW_INFO; pickedMemberId = null; return true; }
        int row = 0;
        if (ownerMe) {
            if (hy >= fy && hy < fy + 22) {
                // Sends "chat.group.promote" or "chat.group.demote" with groupId|memberId,
                // depending on whether the member is already an admin.
                String ac = target ? "demote" : "promote";
                DeviceClient.sendAction(ui.ownerId(), "chat.group." + ac,
                        openCrewId.toString() + "|" + pickedMemberId.toString());
                ui.screen().toast(target ? "No longer admin" : "Now an admin");
                scene = Scene.CREW_INFO; pickedMemberId = null; return true;
            }
            row++;
        }
        if (hy >= fy + row * 22 && hy < fy + (row + 1) * 22) {
            // Removal asks for confirmation; pickedMemberId stays set for runPeril.
            askFirst(Peril.KICK, "Remove " + pickedMemberName + " from the group?", Scene.CREW_INFO);
            return true;
        }
        if (hy >= fy + (row + 1) * 22 && hy < fy + (row + 2) * 22) {
            scene = Scene.CREW_INFO; pickedMemberId = null; return true;
        }
        return true;
    }

    /** Input do modal MSG_MENU — 6 emojis de reação rápida + copiar, encaminhar, favoritar, editar, apagar. */
    private boolean tapMsgMenu(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        // ações disponíveis conforme o tipo da mensagem escolhida
        boolean canEdit = pickedMsgMine && "text".equalsIgnoreCase(pickedMsgKind);
        boolean canCopy = "text".equalsIgnoreCase(pickedMsgKind)
                || "location".equalsIgnoreCase(pickedMsgKind);
        boolean canForward = "text".equalsIgnoreCase(pickedMsgKind)
                || "photo".equalsIgnoreCase(pickedMsgKind)
                || "location".equalsIgnoreCase(pickedMsgKind);
        boolean canDelete = mayWipe(ui);
        if (viewOnlyPick(ui)) canForward = false;          // leitura não reencaminha
        // The row count mirrors paintMsgMenu so the card rectangle matches; Cancel and Favorite
        // are always counted.
        int actCount = 1;
        if (canCopy) actCount++;
        if (canForward) actCount++;
        actCount++;                                        // Favorite (always)
        if (canDelete) actCount++;
        if (canEdit) actCount++;
        int cardW = Math.min(aw - 32, 230);
        int cardH = msgMenuHeight(actCount);
        int cx = ax + (aw - cardW) / 2;
        int cy = ay + (ah - cardH) / 2;
        if (!inside(hx, hy, cx, cy, cardW, cardH)) { scene = openCrewId != null ? Scene.CREW : Scene.SOLO; return true; }
        // fileira de emojis
        if (hy >= cy && hy < cy + 42) {
            // The top 42 px (OPT_EMOJI_H) are the emoji strip; the x offset divided by the slot
            // width picks the face.
            int emW = cardW / EMOJI_SET.length;
            int idx = (int) ((hx - cx) / emW);
            if (idx < 0 || idx >= EMOJI_SET.length) return true;
            String emoji = EMOJI_SET[idx];
            if (viewOnlyPick(ui)) { ui.screen().toast("View only"); }
            else if (pickedMsgId != null) {
                if (pickedMsgInCrew && pickedMsgCrewId != null) {
                    DeviceClient.reactChatGroupMessage(ui.ownerId(), pickedMsgCrewId.toString(), pickedMsgId, emoji);
                } else if (!pickedMsgInCrew && pickedMsgNumber != null) {
                    DeviceClient.reactChatPrivateMessage(ui.ownerId(), pickedMsgNumber, pickedMsgId, emoji);
                }
                ui.screen().toast("Reacted with " + emoji);
            }
            scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
            return true;
        }
        // ações
        int ay0 = cy + 42 + 26;                            // primeira faixa abaixo da fileira de emojis
        // Action rows start below the strip and the 26 px heading; each possible row is tested in
        // paint order, and row only advances for rows that exist.
        int row = 0;
        if (canCopy) {                                     // clipboard
            if (hy >= ay0 + row * 22 && hy < ay0 + (row + 1) * 22) {
                try {
                    // Clipboard access goes through the game's keyboard handler; a failure becomes
                    // a toast instead of propagating.
                    Minecraft.getInstance().keyboardHandler.setClipboard(
                            pickedMsgText == null ? "" : pickedMsgText);
                    ui.screen().toast("Copied");
                } catch (Throwable copyError) {
                    ui.screen().toast("Copy failed");
                }
                scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
                return true;
            }
            row++;
        }
        if (canForward) {                                  // forward → choose target
            if (hy >= ay0 + row * 22 && hy < ay0 + (row + 1) * 22) {
                scene = Scene.RELAY; jumpRail(listRail, 0); return true;
            }
            row++;
        }
        if (hy >= ay0 + row * 22 && hy < ay0 + (row + 1) * 22) {   // Favorite / Unfavorite
            if (pickedMsgId != null) {
                if (savedMsgs.contains(pickedMsgId)) { savedMsgs.remove(pickedMsgId); ui.screen().toast("Removed from favorites"); }
                else { savedMsgs.add(pickedMsgId); ui.screen().toast("Added to favorites"); }
                MarcasDoMensageiro.salvar();
            }
            scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
            return true;
        }
        row++;
        if (canEdit) {                                     // edit (logo abaixo de Favorite)
            if (hy >= ay0 + row * 22 && hy < ay0 + (row + 1) * 22) { scene = Scene.MSG_TWEAK; return true; }
            row++;
        }
        if (canDelete) {                                   // delete
            if (hy >= ay0 + row * 22 && hy < ay0 + (row + 1) * 22) {
                // Deleting needs the chat reference matching where the message came from; without
                // it the menu closes with a toast.
                if ((pickedMsgInCrew && pickedMsgCrewId == null) || (!pickedMsgInCrew && pickedMsgNumber == null)) {
                    ui.screen().toast("Reference lost"); scene = openCrewId != null ? Scene.CREW : Scene.SOLO; return true;
                }
                Scene back = openCrewId != null ? Scene.CREW : Scene.SOLO;
                String q = pickedMsgMine ? "Delete this message?" : "Delete this message as admin?";
                askFirst(Peril.DROP_MSG, q, back);
                return true;
            }
            row++;
        }
        if (hy >= ay0 + row * 22 && hy < ay0 + (row + 1) * 22) {  // Back
            scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
            return true;
        }
        return true;
    }

    /** Input do modal MSG_TWEAK — Cancel/Save. */
    private boolean tapMsgTweak(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        // Blank text is refused with a hint to delete instead; a save goes to the group or private
        // edit call according to where the message was picked.
        int cardW = Math.min(aw - 28, 250);
        int cardH = TWEAK_PANEL_H;
        int cx = ax + (aw - cardW) / 2;
        int cy = ay + (ah - cardH) / 2;
        if (!inside(hx, hy, cx, cy, cardW, cardH)) { dropMsgTweak(ui); return true; }
        int btnW = TWEAK_BTN_W, btnH = TWEAK_BTN_H;
        int btnY = cy + cardH - btnH - 12;
        int btnSaveX = cx + cardW - btnW - 14;
        int btnCancelX = btnSaveX - btnW - 8;
        if (inside(hx, hy, btnCancelX, btnY, btnW, btnH)) { dropMsgTweak(ui); return true; }
        if (inside(hx, hy, btnSaveX, btnY, btnW, btnH)) {
            String newBody = tweakField != null ? tweakField.getValue() : "";
            if (newBody.isBlank()) { ui.screen().toast("No text. Use Delete."); return true; }
            if (pickedMsgInCrew && pickedMsgCrewId != null) {
                DeviceClient.editChatGroupMessage(ui.ownerId(), pickedMsgCrewId.toString(), pickedMsgId, newBody);
            } else if (!pickedMsgInCrew && pickedMsgNumber != null) {
                DeviceClient.editChatPrivateMessage(ui.ownerId(), pickedMsgNumber, pickedMsgId, newBody);
            } else { ui.screen().toast("Reference lost"); dropMsgTweak(ui); return true; }
            ui.screen().toast("Text updated");
            dropMsgTweak(ui);
            return true;
        }
        return true;
    }
    /** Limpa widget/ids do MSG_TWEAK + volta pra origem. */
    private void dropMsgTweak(AppContext ui) {
        if (tweakField != null) { dropField(ui, tweakField); tweakField = null; }
        pickedMsgId = null; pickedMsgText = "";
        scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
    }

    // =========================================================================
    //  Preferences sheet
    // =========================================================================
    /** Top row of the first content card. */
    private static int prefsTop(int ay) { return ay + CREST_H + 6; }

    /** Draws the preferences as grouped rows under section headers. */
    private void paintPrefs(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        ui.graphics();
        paintCrest(ui, ax, ay, aw, "Settings", null, 0);
        // Rows are placed top to bottom by the helpers' returned y; tapPrefs uses the resulting
        // offsets directly, so adding or reordering rows means changing both.
        boolean dark = ui.snapshot().caixaDeMensagens().darkTheme();
        int y = prefsTop(ay);
        // ---- Account: profile + number (read-only) ----
        y = paintPrefsHead(ui, ax, y, "Account");
        y = paintPrefsRow(ui, ax, y, aw, "Profile", ui.snapshot().ownerName(), INK_SOFT, false, false);
        y = paintPrefsRow(ui, ax, y, aw, "Number", Numbers.formatarInternacional(ui.snapshot().phoneNumber()),
                INK_SOFT, false, false);
        // ---- Appearance ----
        y = paintPrefsHead(ui, ax, y, "Appearance");
        y = paintPrefsRow(ui, ax, y, aw, "Dark theme", null, 0, true, dark);
        // ---- Notifications ----
        y = paintPrefsHead(ui, ax, y, "Notifications");
        y = paintPrefsRow(ui, ax, y, aw, "Sounds and alerts", null, 0, true, MarcasDoMensageiro.alertasLigados());
        y = paintPrefsRow(ui, ax, y, aw, "Muted chats", String.valueOf(hushed.size()), INK_SOFT, false, false);
        // ---- Messages ----
        y = paintPrefsHead(ui, ax, y, "Messages");
        y = paintPrefsRow(ui, ax, y, aw, "Favorites", String.valueOf(savedMsgs.size()), HUE_INK, false, false);
        // ---- About ----
        y = paintPrefsHead(ui, ax, y, "About");
        paintPrefsRow(ui, ax, y, aw, "Version", "Modern Phone 1.0.0", INK_SOFT, false, false);
    }

    /** Settings section header — bold caps. */
    private int paintPrefsHead(AppContext ui, int ax, int y, String label) {
        GuiGraphics gfx = ui.graphics();
        draw(gfx, Fonts.bold(), label.toUpperCase(Locale.ROOT), ax + 20, y + 8, INK_FAINT);
        return y + PREF_SECTION_H;
    }

    /** One settings row — title, then a value or a switch on the right. */
    private int paintPrefsRow(AppContext ui, int ax, int y, int aw, String title, String value,
                               int valueColor, boolean isSwitch, boolean on) {
        GuiGraphics gfx = ui.graphics();
        // 30 px rows with a 4 px gap, 34 per row, with heat keyed by the title. A switch takes the
        // right side; otherwise the value is right-aligned and fitted to the room the title
        // leaves.
        int h = 30;
        roundedPanel(gfx, ax + 12, y, aw - 24, h, 12,
                rowFill(heatId(7, title.hashCode()), underCursor(ax + 12, y, aw - 24, h)), 0);
        draw(gfx, Fonts.bold(), title, ax + 24, y + 11, INK);
        if (isSwitch) {
            paintSwitch(gfx, ax + aw - 60, y + 5, on);
        } else if (value != null) {
            String v = fit(ui.font(), value, aw - 60 - Fonts.bold().width(title));
            drawRight(ui, v, ax + aw - 24, y + 11, valueColor);
        }
        return y + h + 4;
    }

    private boolean tapPrefs(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        if (onBack(hx, hy, ax, ay)) { scene = prefsBackScene; return true; }
        boolean dark = ui.snapshot().caixaDeMensagens().darkTheme();
        // Row tops follow paintPrefs: the first row sits one 22 px heading below prefsTop and
        // opens CARD. Then +90 (Number row and Appearance heading, 34 + 34 + 22) reaches Dark
        // theme, +56 (34 + 22) reaches Sounds, and +90 (Sounds, Muted chats, Messages heading)
        // reaches Favorites.
        int y = prefsTop(ay) + PREF_SECTION_H;
        if (inside(hx, hy, ax + 12, y, aw - 24, PREF_ROW_H)) { scene = Scene.CARD; return true; } y += 90;
        if (inside(hx, hy, ax + 12, y, aw - 24, PREF_ROW_H)) {
            // The theme choice is sent to the server; the painted switch follows darkTheme() from
            // the snapshot.
            DeviceClient.setChatTheme(ui.ownerId(), !dark);
            ui.screen().toast(dark ? "Light theme" : "Dark theme");
            return true;
        } y += 56;
        if (inside(hx, hy, ax + 12, y, aw - 24, PREF_ROW_H)) { boolean on = !MarcasDoMensageiro.alertasLigados(); MarcasDoMensageiro.ligarAlertas(on); ui.screen().toast(on ? "Notifications on" : "Notifications muted"); return true; }
        y += 90;                                           // skips Muted chats — read-only count
        if (inside(hx, hy, ax + 12, y, aw - 24, PREF_ROW_H)) { jumpRail(listRail, 0); scene = Scene.SAVED; return true; }
        return true;
    }

    // =========================================================================
    //  Favoritas (mensagens marcadas pelo dono)
    // =========================================================================
    private void paintSaved(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        // Lists favourited messages that are still in the snapshot and not deleted: private
        // threads first, then groups, each in log order. Taps only go back.
        GuiGraphics gfx = ui.graphics();
        paintCrest(ui, ax, ay, aw, "Favorites", null, 0);
        int y = ay + CREST_H + 6;
        // The empty state shows only when the set itself is empty; favourites whose messages are
        // not in the snapshot simply produce no rows.
        if (savedMsgs.isEmpty()) { paintVoid(ui, ax, y + 40, aw, "No favorites", "Hold a message and choose Favorite.", 0); return; }
        // colheita de cada conversa, mantendo a ordem original
        int top = y, bot = ay + ah;
        scissorLogical(ui, ax, top, ax + aw, bot);
        gfx.pose().pushPose();
        gfx.pose().translate(0.0F, -listOff, 0.0F);
        for (ThreadView t : ui.snapshot().caixaDeMensagens().privateThreads())
            for (ChatMessage m : t.messages()) if (savedMsgs.contains(m.id()) && !m.deleted()) y = paintSavedRow(ui, ax, y, aw, m, t.otherName());
        for (GroupView g : ui.snapshot().caixaDeMensagens().groups())
            for (ChatMessage m : g.messages()) if (savedMsgs.contains(m.id()) && !m.deleted()) y = paintSavedRow(ui, ax, y, aw, m, g.name());
        gfx.pose().popPose(); semRecorte(ui);
        closeRail(listRail, top, bot, y - top);
    }
    private int paintSavedRow(AppContext ui, int ax, int ay, int aw, ChatMessage m, String context) {
        // 52 px per row; the chat name appears on the right only when it differs from the sender's
        // name.
        GuiGraphics gfx = ui.graphics();
        int h = 52;
        roundedPanel(gfx, ax + 12, ay, aw - 24, h - 6, 12, rowFill(heatId(6, m.id() == null ? ay : m.id().hashCode()), underCursor(ax + 12, ay - listOff, aw - 24, h - 6)), 0);
        starGlyph(gfx, ax + 22, ay + 9, 0xFFFFC53D);
        draw(gfx, Fonts.bold(), fit(ui.font(), m.senderName(), aw - 110), ax + 34, ay + 8, INK);
        if (context != null && !context.equals(m.senderName())) drawRight(ui, fit(ui.font(), context, 90), ax + aw - 24, ay + 8, INK_FAINT);
        String body = m.body() == null ? "" : m.body();
        draw(ui, fit(ui.font(), body, aw - 56), ax + 24, ay + 24, INK_SOFT);
        return ay + h;
    }
    private boolean tapSaved(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        if (onBack(hx, hy, ax, ay)) { scene = Scene.PREFS; return true; }
        return true;
    }

    // =========================================================================
    //  Painel POST
    // =========================================================================
    private boolean tapPost(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        // Top-bar buttons sit on y = ay + 20: close on the left, the photo toggle on the right,
        // and the "Aa" tone button beside it only for text posts.
        boolean hasPhoto = postPhoto != null;
        int topH = POST_TOP_H;
        int bottomH = POST_BAR_H;
        int topCy = ay + 20;
        // fechar (canto superior-esquerdo)
        if (inside(hx, hy, ax + 8, topCy - 14, 28, 28)) {
            scene = Scene.FEED;
            postPhoto = null;
            if (postField != null) { dropField(ui, postField); postField = null; }
            return true;
        }
        // foto: escolhe uma ou remove a atual
        if (inside(hx, hy, ax + aw - 36, topCy - 14, 28, 28)) {
            // With a photo the button removes it; without one it opens the gallery picker, whose
            // callback sets postPhoto.
            if (hasPhoto) postPhoto = null;
            else pickPhoto(ui, ax, ay, aw, ah, p -> postPhoto = p);
            return true;
        }
        // cor de fundo (só sem foto)
        if (!hasPhoto && inside(hx, hy, ax + aw - 68, topCy - 14, 28, 28)) {
            postToneIdx = (postToneIdx + 1) % FEED_TONES.length;
            return true;
        }
        // botão circular de postar na barra inferior
        int barY = ay + ah - bottomH;
        int sendCx = ax + aw - 28;
        int sendCy = barY + 20;
        // Send is a circle of radius 18 around the painted disc.
        if (Math.hypot(hx - sendCx, hy - sendCy) <= 18.0) {
            firePost(ui);
            return true;
        }
        int areaTop = ay + topH + 4;
        int areaBot = barY - 4;
        // Tapping the canvas of a text post also cycles the tone; taps on a photo do nothing.
        if (hy >= areaTop && hy <= areaBot) {
            if (!hasPhoto) {
                postToneIdx = (postToneIdx + 1) % FEED_TONES.length;
                return true;
            }
            int side = Math.min(aw - 16, areaBot - areaTop);
            int px = ax + (aw - side) / 2;
            int py = areaTop + (areaBot - areaTop - side) / 2;
            if (inside(hx, hy, px, py, side, side)) {
                return true;
            }
        }
        return true;
    }

    /** Abre um PhotoPicker com as fotos da galeria e entrega a escolhida ao callback. */
    private void pickPhoto(AppContext ui, int ax, int ay, int aw, int ah, Consumer<GalleryPhoto> onPick) {
        // A missing gallery gives an empty list. The picker covers the app area below a 30 px band
        // and hands the chosen photo to onPick.
        List<GalleryPhoto> photos = ui.snapshot().gallery() != null ? ui.snapshot().gallery().photos() : List.of();
        int px = ax + 8;
        int py = ay + 30;
        int pw = Math.max(40, aw - 16);
        int ph = Math.max(40, ah - 50);
        PhotoPicker picker = new PhotoPicker(px, py, pw, ph, photos, onPick, ui.theme(),
                ui.screen().cacheDeTextura());
        ui.screen().openPicker(picker);
    }

    @Override
    public boolean keyPressed(AppContext ui, int key, int scan, int mods) {
        if (key == 256) { // escape climbs back out — one level per press
            // 256 is GLFW's Escape key code. Each scene backs out one level, saving composer
            // drafts and removing fields it owned; in INBOX it only closes an open search and
            // otherwise lets the key through.
            switch (scene) {
                case INBOX:    if (finderOpen) { finderOpen = false; finderText = ""; if (finderField != null) { dropField(ui, finderField); finderField = null; } return true; } break;
                case FEED: case DIALER:                      scene = Scene.INBOX; deck = Deck.TALKS; jumpRail(listRail, 0); return true;
                case SOLO: case CREW: {
                    // Keep the unsent text of the thread being left.
                    String cKey = openConvoKey();
                    if (cKey != null && writerField != null) {
                        String v = writerField.getValue();
                        if (v != null && !v.isBlank()) draftByConvo.put(cKey, v); else draftByConvo.remove(cKey);
                    }
                    writerDraft = "";
                    if (writerField != null) { dropField(ui, writerField); writerField = null; }
                    scene = Scene.INBOX; openDmNumber = null; openCrewId = null; outboundPhoto = null; return true;
                }
                // START goes to the inbox even with a group open, while CREW_NEW and CREW_INFO
                // return to the group when one is open.
                case START: case CREW_NEW: case CREW_INFO:   scene = openCrewId != null && scene != Scene.START ? Scene.CREW : Scene.INBOX; return true;
                case CREW_INVITE: case CREW_RENAME:          scene = Scene.CREW_INFO; if (crewNameField != null) { dropField(ui, crewNameField); crewNameField = null; } return true;
                case MSG_MENU: case MSG_TWEAK:               scene = openCrewId != null ? Scene.CREW : Scene.SOLO; return true;
                case POST:     scene = Scene.FEED; postPhoto = null; if (postField != null) { dropField(ui, postField); postField = null; } return true;
                case REEL:     shutReel(ui); return true;
                case CREW_MEMBER: scene = Scene.CREW_INFO; pickedMemberId = null; return true;
                case CARD: {
                    // The owner's card returns to the feed; another person's card returns to the
                    // private chat.
                    boolean selfPost = cardOwnerId == null || cardOwnerId.equals(ui.ownerId());
                    scene = selfPost ? Scene.FEED : Scene.SOLO;
                    if (!selfPost) cardOwnerId = null; return true;
                }
                case ASK:     scene = perilBackScene; periling = null; return true;
                case CLIP:     scene = openCrewId != null ? Scene.CREW : Scene.SOLO; return true;
                case RELAY:   scene = openCrewId != null ? Scene.CREW : Scene.SOLO; return true;
                case PREFS:   scene = prefsBackScene; return true;
                case SAVED:   scene = Scene.PREFS; return true;
                default: break;
            }
        }
        if (key == 257 || key == 335) { // enter sends / confirms wherever there is something to fire
            // 257 and 335 are GLFW's Enter and keypad Enter codes. Enter repeats the button logic
            // of the current scene: send, Go, save the name, save the edit, post, or reply.
            switch (scene) {
                case SOLO: case CREW: fireMessage(ui); return true;
                case START:
                    if (dialField != null) {
                        String dialed = Numbers.soDigitos(dialField.getValue());
                        if (dialed.length() != 11) { ui.screen().toast("Number must be 11 digits."); break; }
                        if (dialed.equals(Numbers.normalizar(ui.snapshot().phoneNumber()))) { ui.screen().toast("You can't message yourself."); break; }
                        openDmNumber = dialed; scene = Scene.SOLO;
                        jumpRail(talkRail, 0);
                        jumpToEnd = true; bubbleBorn.clear(); readMark.clear();
                        resetTalkTrack(); return true;
                    }
                    break;
                case CREW_RENAME:
                    if (crewNameField != null && openCrewId != null) {
                        String freshName = crewNameField.getValue().trim();
                        if (!freshName.isBlank()) { DeviceClient.renameChatGroup(ui.ownerId(), openCrewId.toString(), freshName); ui.screen().toast("Name saved"); dropCrewRename(ui); return true; }
                    }
                    break;
                case MSG_TWEAK: {
                    String freshText = tweakField != null ? tweakField.getValue() : "";
                    if (!freshText.isBlank()) {
                        if (pickedMsgInCrew && pickedMsgCrewId != null) DeviceClient.editChatGroupMessage(ui.ownerId(), pickedMsgCrewId.toString(), pickedMsgId, freshText);
                        else if (!pickedMsgInCrew && pickedMsgNumber != null) DeviceClient.editChatPrivateMessage(ui.ownerId(), pickedMsgNumber, pickedMsgId, freshText);
                        ui.screen().toast("Text updated"); dropMsgTweak(ui); return true;
                    }
                    break;
                }
                case POST: firePost(ui); return true;
                case REEL:
                    if (reelReplyField != null) {
                        String reply = reelReplyField.getValue();
                        if (!reply.isBlank() && reelAuthorId != null && !reelAuthorId.equals(ui.ownerId())) {
                            DeviceClient.replyChatStatus(ui.ownerId(), reelAuthorId, reply);
                            ui.screen().toast("Replied");
                            reelReplyField.setValue("");
                            return true;
                        }
                    }
                    break;
                default: break;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(AppContext ui, double cursorX, double cursorY, double wheelX, double wheelY) {
        Motion.Scroll sp = railOf(scene);
        if (sp == null) return false;
        sp.wheel(wheelY, 30f); mirrorTargets();
        return true; // the wheel scrolls the current scene's rail wherever the cursor is
    }

    @Override
    public boolean mouseDragged(AppContext ui, double cursorX, double cursorY, int btn, double slipX, double slipY) {
        // Only a hold started in mouseClicked drags; the rail moves by the vertical delta while
        // the distance adds both axes.
        if (btn == 0 && holding) { dragDist += Math.abs(slipX) + Math.abs(slipY); Motion.Scroll sp = railOf(scene); if (sp != null) sp.dragBy((float) slipY); mirrorTargets(); return true; }
        return false;
    }

    @Override
    public boolean mouseReleased(AppContext ui, double cursorX, double cursorY, int btn) {
        // Ends a hold: past 6 px of movement it flings the rail and consumes the event; otherwise
        // it still flings, then replays the press as a tap unless the scene changed since the
        // press.
        if (btn == 0 && holding) {
            holding = false; Motion.Scroll sp = railOf(scene);
            if (dragDist > 6) { if (sp != null) sp.fling(); mirrorTargets(); return true; }
            if (sp != null) sp.fling(); mirrorTargets();    // a release without dragging counts as a tap
            if (scene != holdScene) return true;
            resolvePalette(ui);
            DeviceLayout layout = ui.layout(); int ax = layout.screenX, ay = layout.screenY + 22, aw = layout.screenW, ah = Math.max(40, layout.navBarY - ay);
            return tapScene(ui, holdX, holdY, ax, ay, aw, ah);
        }
        return false;
    }

    private void fireMessage(AppContext ui) {
        // Needs the composer to exist. A photo goes out even with blank text, carrying that text
        // as caption; a text send needs non-blank text. Either way the field is cleared and the
        // send pop starts. A group send wins when both refs are set.
        if (writerField == null) return;
        String text = writerField.getValue();
        if (outboundPhoto != null) {
            // A photo send carries the typed text as its caption.
            String rawPixels = outboundPhoto.pixels();
            if (openCrewId != null) DeviceClient.sendChatGroupPhoto(ui.ownerId(), openCrewId.toString(), rawPixels, text);
            else if (openDmNumber != null) DeviceClient.sendChatPrivatePhoto(ui.ownerId(), openDmNumber, rawPixels, text);
            outboundPhoto = null;
            writerField.setValue("");
            sendKick.start(); return;
        }
        if (text.isBlank()) { ui.screen().toast("Write something to send"); return; }
        // Send the message to the server; nothing is written locally.
        if (openCrewId != null) DeviceClient.sendChatGroupText(ui.ownerId(), openCrewId.toString(), text);
        else if (openDmNumber != null) DeviceClient.sendChatPrivateText(ui.ownerId(), openDmNumber, text);
        writerField.setValue(""); sendKick.start();
    }

    /**
     * Merges private threads and groups into one conversation list, filtered by
     * the finder and sieve; stuck conversations come first, then newest first.
     */
    private List<Convo> gatherConvos(AppContext ui) {
        List<Convo> convos = new ArrayList<>();
        // Private threads — labelled from the contact book.
        for (ThreadView talk : ui.snapshot().caixaDeMensagens().privateThreads()) {
            List<ChatMessage> log = talk.messages();
            ChatMessage tailMsg = log.isEmpty() ? null : log.get(log.size() - 1);
            // Private rows take photo, avatar id and online dot from a saved contact with that
            // number; their member count is 0 since private rows show none.
            ContactView cardRow = savedContact(ui, talk.otherNumber());
            convos.add(new Convo(talk.otherNumber(), nameForNumber(ui, talk.otherNumber(), talk.otherName()),
                    tailMsg == null ? "No messages" : blurbOf(tailMsg),
                    tailMsg == null ? 0L : tailMsg.gameTime(),
                    owedIn(ui, false, talk.otherNumber(), log), false,
                    cardRow == null ? null : cardRow.photo(), cardRow == null ? null : cardRow.contactId(), 0, cardRow != null && cardRow.online()));
        }
        // Groups.
        for (GroupView pack : ui.snapshot().caixaDeMensagens().groups()) {
            List<ChatMessage> log = pack.messages();
            ChatMessage tailMsg = log.isEmpty() ? null : log.get(log.size() - 1);
            String crewIdText = pack.groupId().toString();
            // Group rows carry the member count and are live when any member is an online saved
            // contact.
            convos.add(new Convo(crewIdText, pack.name(),
                    tailMsg == null ? "No messages" : blurbOf(tailMsg),
                    tailMsg == null ? 0L : tailMsg.gameTime(),
                    owedIn(ui, true, crewIdText, log), true, pack.photo(), pack.groupId(), pack.members().size(), anyoneLive(ui, pack)));
        }
        String needle = finderText.toLowerCase(Locale.ROOT);
        convos.removeIf(cv -> !keeps(cv, needle));
        // Example: a pinned chat last active at tick 100 stays above an unpinned one at tick 5000;
        // within each part, higher stamps come first. Chats without messages have stamp 0 and sink
        // to the bottom.
        convos.sort((lhs, rhs) -> {
            // Stuck conversations stay above the rest.
            if (isStuck(lhs) != isStuck(rhs)) return isStuck(lhs) ? -1 : 1;
            return Long.compare(rhs.stamp(), lhs.stamp());
        });
        return convos;
    }

    /** Whether a conversation passes the block list, the selected sieve and the finder text. */
    private boolean keeps(Convo cv, String needle) {
        // Blocked numbers hide private rows only. The needle is lower-cased once by the caller and
        // matched as a substring of the title or the preview.
        if (!cv.crew() && walled.contains(cv.ref())) return false;
        if (sieve == Sieve.PENDING && cv.pending() <= 0) return false;
        if (sieve == Sieve.CREWS && !cv.crew()) return false;
        if (needle.isBlank()) return true;
        String title = cv.title() == null ? "" : cv.title().toLowerCase(Locale.ROOT);
        String blurb = cv.blurb() == null ? "" : cv.blurb().toLowerCase(Locale.ROOT);
        return title.contains(needle) || blurb.contains(needle);
    }

    /** The address-book row for a number, or null when the number isn't a saved contact. */
    private static ContactView savedContact(AppContext ui, String digits) {
        if (digits == null) return null;
        for (ContactView cardRow : ui.snapshot().contacts()) if (digits.equals(cardRow.number())) return cardRow;
        return null;
    }

    /** Whether any member of a group is a saved contact that is currently online. */
    private static boolean anyoneLive(AppContext ui, GroupView pack) {
        for (UUID crewMate : pack.members())
            for (ContactView cardRow : ui.snapshot().contacts())
                if (crewMate.equals(cardRow.contactId()) && cardRow.online()) return true;
        return false;
    }

    /** A member's display name, most precise source first, falling back to an id excerpt. */
    private String nameOfMember(AppContext ui, UUID crewMate, GroupView pack) {
        // Lookup order: "You"; a contact's custom name; the server's member name; a name on a
        // message they sent; the contact label (formatted number); their status post's name;
        // finally "Member " plus the first six characters of the id.
        if (crewMate.equals(ui.ownerId())) return "You";
        for (ContactView ct : ui.snapshot().contacts())
            if (crewMate.equals(ct.contactId()) && ct.customName() != null && !ct.customName().isBlank()) return ct.customName();
        String fromServer = pack.memberName(crewMate);
        if (!fromServer.isBlank()) return fromServer;
        for (ChatMessage msg : pack.messages())
            if (msg.senderId().equals(crewMate) && msg.senderName() != null && !msg.senderName().isBlank()) return msg.senderName();
        for (ContactView ct : ui.snapshot().contacts())
            if (crewMate.equals(ct.contactId())) return labelOf(ct);
        for (StatusPost sp : ui.snapshot().caixaDeMensagens().statuses())
            if (sp.ownerId().equals(crewMate)) return sp.ownerName();
        return "Member " + crewMate.toString().substring(0, 6);
    }

    /** Whether the contact book holds a number. */
    private boolean contactSaved(AppContext ui, String digits) {
        if (digits == null) return false;
        for (ContactView ct : ui.snapshot().contacts()) if (digits.equals(ct.number())) return true;
        return false;
    }

    /** The address-book name for a number, else the fallback name, else the formatted number. */
    private String nameForNumber(AppContext ui, String digits, String fallback) {
        // Example: with no custom name and a blank fallback, the formatted number is shown.
        if (digits == null) return fallback == null ? "—" : fallback;
        for (ContactView ct : ui.snapshot().contacts())
            if (digits.equals(ct.number()) && ct.customName() != null && !ct.customName().isBlank()) return ct.customName();
        return fallback != null && !fallback.isBlank() ? fallback : Numbers.formatar(digits);
    }

    /** Display label for a contact — its custom name, else the formatted number. */
    private static String labelOf(ContactView ct) {
        return ct.customName() != null && !ct.customName().isBlank() ? ct.customName() : Numbers.formatar(ct.number());
    }

    /** A list preview of a message — its body, or a bracketed tag for media / deleted. */
    private static String blurbOf(ChatMessage msg) {
        // Text longer than 40 characters is cut to 40 and followed by "...".
        if (msg.deleted()) return "Message deleted";
        if ("photo".equalsIgnoreCase(msg.type())) return "[Photo]";
        if ("location".equalsIgnoreCase(msg.type())) return "[Location]";
        String raw = msg.body();
        if (raw == null) return "";
        return raw.length() > 40 ? raw.substring(0, 40) + "..." : raw;
    }

    // ---- Time helpers. ----

    /** Age units in seconds and their labels. */
    private static final long[] AGE_STEPS = {60L, 3600L, 86400L};
    private static final String[] AGE_TAGS = {"m", "h", "d"};

    /** The client world's game time, or the given fallback when no world is loaded. */
    private static long worldTicks(long onLimbo) {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? onLimbo : level.getGameTime();
    }

    /**
     * The game-tick age of a stamped thing, or "" when the stamp is unset
     * (a thread with no messages). The stamp is a {@code gameTime()} tick,
     * so subtracting another {@code gameTime()} yields game ticks.
     */
    private static String agoLabel(long stampTicks) {
        if (stampTicks <= 0L) return "";
        return ChatRegras.idade(worldTicks(0L) - stampTicks);
    }

    private static String clockLabel(long stampTicks) {
        // Bubble stamps show the same age text as list rows, not a clock time.
        return agoLabel(stampTicks);
    }

    /** The day bucket a tick stamp falls in (1728000 ticks per bucket). */
    private static long dayOf(long stampTicks) {
        return stampTicks / DAY_TICKS;
    }

    /** A date chip centered in the flow — Today / Yesterday / earlier; returns the y below it. */
    private int paintDateChip(AppContext ui, int ax, int ay, int aw, long dayOf) {
        GuiGraphics gfx = ui.graphics();
        // back is the current day bucket minus the message's; with no world loaded the fallback is
        // that day's start, so back is 0. Example: world tick 3,500,000 is bucket 2, so a message
        // in bucket 1 reads "Yesterday" and one in bucket 0 "2 days ago"; 7 or more read "Over a
        // week ago".
        long back = worldTicks(dayOf * DAY_TICKS) / DAY_TICKS - dayOf;
        String tagText = back <= 0L ? "Today" : back == 1L ? "Yesterday" : back < 7L ? back + " days ago" : "Over a week ago";
        int inkW = ui.font().width(tagText) + 20; int ballX = ax + (aw - inkW) / 2; int ballY = ay + 4;
        pill(gfx, ballX, ballY, inkW, 14, ui.theme().dark ? PANE : PANE_HI);
        drawCentered(ui, tagText, ballX, ballY + 3, inkW, INK_SOFT); return ay + DATE_CHIP_H;
    }

    // ---- Shared lookups and state predicates. ----

    /** The private thread with a number, or null. */
    private ThreadView dmOf(AppContext ui, String digits) {
        return digits == null ? null : ui.snapshot().caixaDeMensagens().privateThreads().stream()
                .filter(talk -> digits.equals(talk.otherNumber())).findFirst().orElse(null);
    }

    /** The group with an id, or null. */
    private GroupView crewOf(AppContext ui, UUID crewId) {
        return crewId == null ? null : ui.snapshot().caixaDeMensagens().groups().stream()
                .filter(pack -> crewId.equals(pack.groupId())).findFirst().orElse(null);
    }

    /** The player's own status post. */
    private StatusPost myPost(AppContext ui) {
        return postOf(ui, ui.ownerId());
    }

    /** Other players' live posts, freshest first. */
    private List<StatusPost> guestPosts(AppContext ui) {
        // Leaves out the owner's post and expired ones; tapFeed and tapReel rely on this order
        // matching what paintFeed drew.
        return ui.snapshot().caixaDeMensagens().statuses().stream()
                .filter(sp -> !sp.ownerId().equals(ui.ownerId()) && liveNow(sp)).sorted(NEWEST_FIRST).toList();
    }

    /** Whether a post is still live at the current world time. */
    private static boolean liveNow(StatusPost sp) {
        // With no world loaded the post is checked at its own stamp time.
        return sp.vivoEm(worldTicks(sp.gameTime()));
    }

    private static final Comparator<StatusPost> NEWEST_FIRST =
            Comparator.comparingLong(StatusPost::gameTime).reversed();
    /**
     * Offset from an empty state's top to its button; paintVoid and onVoidBtn both use it.
     */
    private static final int VOID_BTN_DY = 88;

    /** The display text of a post (its text, else its caption). */
    private static String postText(StatusPost sp) {
        if (sp == null) return "";
        if (sp.text() != null && !sp.text().isBlank()) return sp.text();
        if (sp.caption() != null && !sp.caption().isBlank()) return sp.caption();
        return "";
    }

    /** The photo square's side: 55% of the pane width, at most 120px. */
    private static int photoSide(int aw) {
        // Example: aw 200 gives 110; aw 260 would give 143 and is capped at 120.
        return Math.min(120, aw * 55 / 100);
    }

    /**
     * The full bubble height for a photo message: the photo square plus
     * padding, and a caption line when there is one.
     */
    private static int photoBubbleHeight(ChatMessage msg, int aw) {
        int ah = photoSide(aw) + 22; // square plus padding
        String note = msg.caption() == null ? "" : msg.caption();
        if (!note.isBlank()) ah += 12; // caption line under the photo
        return ah;
    }

    /** A bubble's full height — text rows or a photo frame + caption; reactions add their own row. */
    private int bubbleHeight(AppContext ui, ChatMessage msg, int aw) {
        // Must equal the height paintBubble or paintPhotoBubble takes before the 7 px gap, because
        // tapDm and tapCrew walk bubbles with it; the 15 px reaction row is added under the same
        // condition paintReactions draws it.
        int span = carriesPhoto(msg) ? photoBubbleHeight(msg, aw) : ChatRegras.alturaDaBolha(ballRows(ui, ballText(msg), ballMaxWidth(aw)).size());
        return !msg.deleted() && !msg.reactions().isEmpty() ? span + 15 : span;
    }

    private int paintPhotoBubble(AppContext ui, int x, int y, int cw, ChatMessage m, boolean mine) {
        // Example: aw 200 gives a 110 px square; without a caption the bubble is 118 × 132, and a
        // caption makes it 144 tall and up to 144 wide.
        GuiGraphics g = ui.graphics();
        int fill = mine ? MINE_FILL : THEIRS_FILL;
        int sq = photoSide(cw);
        int bubbleH = photoBubbleHeight(m, cw);
        String cap = m.caption() == null ? "" : m.caption();
        boolean hasCap = !cap.isBlank();
        int bubbleW = hasCap ? Math.max(sq + 8, Math.min(ballMaxWidth(cw), ui.font().width(cap) + 20)) : sq + 8;
        int bx = mine ? x + cw - bubbleW - 12 : x + 12;
        int by = y + 2;
        bubbleShell(g, bx, by, bubbleW, bubbleH, fill, mine);
        int sx = bx + 4, sy = by + 4;
        // The bubble image is keyed by the raw message id.
        blitSquare(ui, m.id(), m.body(), sx, sy, sq, PANE);
        roundOff(g, sx, sy, sq, sq, 8, fill);
        int capFg = mine ? ON_HUE : INK;
        if (hasCap) {
            draw(ui, fit(ui.font(), cap, bubbleW - 16), bx + 8, by + sq + 9, capFg);
        }
        String hora = clockLabel(m.gameTime());
        int hw = (int) (ui.font().width(hora) * 0.85F);
        int hFg = mine ? withAlpha(ON_HUE, 170) : INK_FAINT;
        int clockR = bx + bubbleW - 8 - (mine ? 11 : 0);
        drawScaled(g, ui.font(), hora, clockR - hw, by + bubbleH - 12, 0.85F, hFg);
        if (mine) {
            ticksGlyph(g, bx + bubbleW - 17, by + bubbleH - 12, readTint(m, m.isReadByAnyone(), hFg));
        }
        return y + bubbleH + 7 + paintReactions(ui, bx, by + bubbleH, bubbleW, m);
    }

    private static void roundOff(GuiGraphics g, int x, int y, int w, int h, int r, int fill) {
        // Paints the surrounding colour over the four corners so a square image looks rounded. For
        // row i the cut is r minus the circle's half-chord at distance r - 1 - i from the centre;
        // with r 8 the top row loses 4 px on each side and the eighth row none.
        for (int i = 0; i < r; i++) {
            double t = Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i));
            int cut = (int) Math.round(r - t);
            if (cut <= 0) {
                continue;
            }
            g.fill(x, y + i, x + cut, y + i + 1, fill);
            g.fill(x + w - cut, y + i, x + w, y + i + 1, fill);
            g.fill(x, y + h - 1 - i, x + cut, y + h - i, fill);
            g.fill(x + w - cut, y + h - 1 - i, x + w, y + h - i, fill);
        }
    }

    private void closeRail(Motion.Scroll rail, int viewTop, int viewBottom, int contentH) {
        // The rail may scroll by the content's overflow and never below 0. Example: 700 px of
        // content in a 500 px view allows 200.
        rail.setMax(Math.max(0, contentH - (viewBottom - viewTop)));
        railTop = viewTop;
        railBottom = viewBottom;
    }

    private void keepAtEnd(int viewTop, int viewBottom, int contentH, List<ChatMessage> msgs) {
        // Examples: a new message arriving while the target is within 4 px of the old ceiling
        // scrolls smoothly to the new ceiling; older messages loaded at the top while the target
        // is 0 and the content grew from 400 to 640 jump the target to 240, so the same bubbles
        // stay in view.
        int ceiling = Math.max(0, contentH - (viewBottom - viewTop));
        UUID tail = ChatRegras.ultimoId(msgs);
        UUID head = ChatRegras.primeiroId(msgs);
        if (jumpToEnd) {
            // Abrir un hilo: al final YA, sin recorrido.
            jumpRail(talkRail, ceiling); jumpToEnd = false;
        } else if (!talkFresh) {
            boolean newTail = !Objects.equals(tail, lastTailId);
            if (newTail && talkRail.target() >= lastCeiling - 4) {
                talkRail.scrollTo(ceiling);   // llegó algo nuevo y ya estabas abajo → sigue el mensaje
            } else if (!newTail && !Objects.equals(head, lastHeadId) && lastContentH >= 0) {
                // Llegaron mensajes más viejos (historial): el ancla sube lo
                // mismo que creció el contenido, así lo visto NO salta.
                jumpRail(talkRail, Math.round(talkRail.target()) + (contentH - lastContentH));
            }
        }
        lastTailId = tail; lastHeadId = head; lastContentH = contentH; lastCeiling = ceiling;
        talkFresh = false;
    }

    private void resetTalkTrack() {
        talkFresh = true; lastTailId = null; lastHeadId = null; lastContentH = -1; lastCeiling = 0;
        forgetHistoryWindow();
    }

    private void wantHistory(AppContext ui, String otherId, List<ChatMessage> msgs, boolean nearTop) {
        // Requests grow 12, 24, 36, 48. Nothing is asked while the chat is fresh, once 48 were
        // asked, or while fewer messages are present than were asked. Without search the view must
        // be at the very top; with search the full 48 are asked at once.
        final int BATCH = 12, MAX = 48;
        if (talkFresh || historyAsked >= MAX || msgs.size() < historyAsked) {
            return;
        }
        if (!nearTop && talkRail.target() > 0.0F) {
            return;
        }
        historyAsked = nearTop ? MAX : Math.min(MAX, historyAsked + BATCH);
        historyOwner = ui.ownerId();
        DeviceClient.requestChatHistory(ui.ownerId(), otherId, historyAsked);
    }

    private void forgetHistoryWindow() {
        // Only an enlarged window is reset; the request carries an empty chat id and a count of 0.
        if (historyAsked > 12 && historyOwner != null) {
            DeviceClient.requestChatHistory(historyOwner, "", 0);
        }
        historyAsked = 12;
    }

    private void paintFace(AppContext ui, String who, String faceId, UUID uuid, int x, int y, int side) {
        Avatars.draw(ui, uuid, who, faceId, x, y, side, SHELL);
    }

    private static void paintFaceOn(AppContext ui, String who, String faceId, UUID uuid, int x, int y, int side, int shell) {
        Avatars.draw(ui, uuid, who, faceId, x, y, side, shell);
    }

    private static void box(GuiGraphics g, int x, int y, int w, int h, int position) {
        g.fill(x, y, x + w, y + h, position);
    }

    private static void dot(GuiGraphics g, int x, int y, int position) {
        g.fill(x, y, x + 1, y + 1, position);
    }

    private static void stamp(GuiGraphics g, String[] p, int x, int y, int position) {
        // Each '#' in the pattern rows becomes one pixel at (x + column, y + row); any other
        // character is left blank.
        for (int yy = 0; yy < p.length; yy++) {
            String row = p[yy];
            for (int xx = 0; xx < row.length(); xx++) {
                if (row.charAt(xx) == '#') {
                    dot(g, x + xx, y + yy, position);
                }
            }
        }
    }

    private boolean underCursor(int x, int y, int w, int h) {
        return inside(curMx, curMy, x, y, w, h);
    }

    private void glyphBtn(GuiGraphics g, int cx, int cy, boolean armed) {
        glyphBtn(g, cx, cy, armed, -999, -999);
    }

    private void glyphBtn(GuiGraphics g, int cx, int cy, boolean armed, int mx, int my) {
        // Hover is a 13 px radius; heat ids come from the centre, so each button fades on its own.
        // The disc alpha runs from 20 to 38 for plain buttons and from 48 to 78 for armed ones.
        boolean hit = Math.hypot(mx - cx, my - cy) <= 13;
        float t = heat(0x2A0000 + cx * 701 + cy, hit);
        int base = armed ? HUE : INK;
        int rest = armed ? 48 : 20, top = armed ? 78 : 38;
        disc(g, cx, cy, 12, withAlpha(base, Math.round(rest + (top - rest) * t)));
    }

    private static void bubbleShell(GuiGraphics g, int x, int y, int w, int h, int fill, boolean mine) {
        // The corner radius is at most 14 and at most half the smaller side; a small square in the
        // bottom corner on the sender's side squares that corner off.
        int r = Math.min(14, Math.min(w, h) / 2);
        roundedPanel(g, x, y, w, h, r, fill, 0);
        int flat = Math.min(r, Math.min(w, h) / 2);
        if (mine) {
            roundedPanel(g, x + w - flat, y + h - flat, flat, flat, 4, fill, 0);
        } else {
            roundedPanel(g, x, y + h - flat, flat, flat, 4, fill, 0);
        }
    }

    private static int voidBtnW(String text, int cw) {
        return Math.min(cw - 80, Fonts.bold().width(text) + 44);
    }

    private static boolean onVoidBtn(double mx, double my, int x, int y, int cw, String text) {
        int w = voidBtnW(text, cw);
        // Must match the button rectangle painted in paintVoid (y + VOID_BTN_DY, height 30, centred width)
        // or clicks miss the drawn pill.
        return inside(mx, my, x + (cw - w) / 2, y + VOID_BTN_DY, w, 30);
    }

    private void paintVoid(AppContext ui, int x, int y, int cw, String line1, String line2, int glyph) {
        paintVoid(ui, x, y, cw, line1, line2, glyph, null);
    }

    private void paintVoid(AppContext ui, int x, int y, int cw, String line1, String line2, int glyph, String btn) {
        // glyph 1 draws the ring, 2 the handset, any other value the speech balloon. The optional
        // button sits at VOID_BTN_DY with the width onVoidBtn tests.
        GuiGraphics g = ui.graphics();
        int cx = x + cw / 2;
        int tile = ui.theme().dark ? PANE : PANE_HI;
        disc(g, cx, y + 22, 22, tile);
        switch (glyph) {
            case 1 -> ringGlyph(g, cx - 8, y + 15, INK_SOFT, false, tile);
            case 2 -> handsetGlyph(g, cx - 7, y + 15, INK_SOFT);
            default -> talkGlyph(g, cx - 8, y + 15, INK_SOFT, false, tile);
        }
        textoEscaladoNoCentro(ui.graphics(), Fonts.bold(), line1, cx, y + 54, 1.15F, INK);
        drawCentered(ui, fit(ui.font(), line2, cw - 32), x, y + 70, cw, INK_SOFT);
        if (btn != null) {
            int w = voidBtnW(btn, cw), bx = x + (cw - w) / 2;
            float t = heat(heatId(11, btn.hashCode()), underCursor(bx, y + VOID_BTN_DY, w, 30));
            pill(g, bx, y + VOID_BTN_DY, w, 30, t <= 0.01F ? HUE : blend(HUE, 0xFFFFFFFF, Math.round(t * 40)));
            drawCentered(g, Fonts.bold(), btn, bx, y + VOID_BTN_DY + 11, w, ON_HUE);
        }
    }

    private static void backGlyph(GuiGraphics g, int cx, int cy, int position) {

        for (int i = 0; i < 5; i++) {
            g.fill(cx + 2 - i, cy - 5 + i, cx + 4 - i, cy - 3 + i, position);
            g.fill(cx + 2 - i, cy + 3 - i, cx + 4 - i, cy + 5 - i, position);
        }
        g.fill(cx - 3, cy - 1, cx - 1, cy + 1, position);
    }

    private static void dotsGlyph(GuiGraphics g, int cx, int cy, int position) {
        // Three 2 × 2 dots 4 px apart, stacked vertically.
        for (int i = -1; i <= 1; i++) {
            g.fill(cx - 1, cy + i * 4 - 1, cx + 1, cy + i * 4 + 1, position);
        }
    }

    private static void talkGlyph(GuiGraphics g, int x, int y, int position, boolean plus) {
        talkGlyph(g, x, y, position, plus, 0);
    }

    private static void talkGlyph(GuiGraphics g, int x, int y, int position, boolean plus, int slot) {
        // A filled balloon with a tail; unless plus is set, an inner hole is punched in the slot
        // colour so it reads as an outline on that background.
        roundedPanel(g, x, y, 16, 12, 4, position, 0);
        g.fill(x + 3, y + 11, x + 7, y + 15, position);
        if (!plus) {
            roundedPanel(g, x + 2, y + 2, 12, 8, 3, slot, 0);
            g.fill(x + 4, y + 10, x + 6, y + 13, slot);
        }
    }

    private static void ringGlyph(GuiGraphics g, int x, int y, int position, boolean badge) {
        ringGlyph(g, x, y, position, badge, 0);
    }

    private static void ringGlyph(GuiGraphics g, int x, int y, int position, boolean badge, int slot) {
        // An outer disc, a hole in the slot colour (skipped when badge is true) and a centre dot.
        disc(g, x + 8, y + 7, 7, position);
        if (!badge) {
            disc(g, x + 8, y + 7, 4, slot);
        }
        disc(g, x + 8, y + 7, 2, position);
    }

    private static final String[] HANDSET_ART = {
            "..###.......",
            ".#####......",
            ".##.##......",
            ".#####......",
            "..#####.....",
            "....####....",
            ".....####...",
            "......#####.",
            "......##.###",
            "......######",
            ".......#####",
            "........###.",
    };

    private static void handsetGlyph(GuiGraphics g, int x, int y, int position) {
        stamp(g, HANDSET_ART, x, y, position);
    }

    private static void pinGlyph(GuiGraphics g, int x, int y, int position) {
        box(g, x + 1, y, 5, 2, position);
        box(g, x + 2, y + 2, 3, 3, position);
        box(g, x, y + 5, 7, 1, position);
        box(g, x + 3, y + 6, 1, 3, position);
    }

    private static void hushGlyph(GuiGraphics g, int x, int y, int position) {
        // A small bell-like shape struck through by a diagonal line of dots.
        box(g, x + 1, y + 1, 5, 5, position);
        box(g, x, y + 6, 7, 1, position);
        box(g, x + 3, y + 7, 1, 1, position);
        for (int i = 0; i < 8; i++) {
            dot(g, x + i - 1, y + i, position);
        }
    }

    private static void clipGlyph(GuiGraphics g, int cx, int cy, int position) {
        box(g, cx - 1, cy - 5, 2, 8, position);
        box(g, cx - 4, cy - 3, 2, 6, position);
        box(g, cx - 4, cy + 3, 6, 2, position);
        box(g, cx + 1, cy - 5, 3, 2, position);
        box(g, cx + 3, cy - 4, 2, 5, position);
    }

    private static void ticksGlyph(GuiGraphics g, int x, int y, int position) {
        // Two check marks 5 px apart, each built from four 1 px bars.
        for (int k = 0; k < 2; k++) {
            int ox = x + k * 5;
            box(g, ox, y + 2, 1, 2, position);
            box(g, ox + 1, y + 3, 1, 2, position);
            box(g, ox + 2, y + 2, 1, 2, position);
            box(g, ox + 3, y, 1, 2, position);
        }
    }

    private void paintSwitch(GuiGraphics g, int x, int y, boolean on) {
        // A 36 × 20 track; the 8 px knob sits at the left when off and 16 px further right when
        // on.
        pill(g, x, y, 36, 20, on ? HUE : RAIL_OFF);
        int knob = on ? x + 18 : x + 2;
        disc(g, knob + 8, y + 10, 8, 0xFFFFFFFF);
    }

    private static void lensGlyph(GuiGraphics g, int x, int y, int position) {
        // A 6 × 6 ring of dots with a two-dot handle toward the lower right.
        for (int i = 1; i < 5; i++) {
            dot(g, x + i, y, position);
            dot(g, x + i, y + 5, position);
            dot(g, x, y + i, position);
            dot(g, x + 5, y + i, position);
        }
        dot(g, x + 6, y + 6, position);
        dot(g, x + 7, y + 7, position);
    }

    private static void plusGlyph(GuiGraphics g, int x, int y, int position) {
        box(g, x, y + 4, 10, 2, position);
        box(g, x + 4, y, 2, 10, position);
    }

    private static void crossGlyph(GuiGraphics g, int x, int y, int position) {
        // Two crossing 8-pixel diagonals.
        for (int i = 0; i < 8; i++) {
            dot(g, x + i, y + i, position);
            dot(g, x + 7 - i, y + i, position);
        }
    }

    private static void shutterGlyph(GuiGraphics g, int x, int y, int position) {
        // Body, top bump, a translucent black lens window and a pupil.
        box(g, x, y + 2, 12, 8, position);
        box(g, x + 4, y, 4, 2, position);
        box(g, x + 4, y + 4, 4, 4, 0x80000000);
        box(g, x + 5, y + 5, 2, 2, position);
    }

    private static String seenLabel(ThreadView talk) {
        // Falls back to the last message when the other side never wrote, and clamps the age at 0.
        // idade's "now" becomes "just now"; anything else gets " ago" appended.
        if (talk == null || talk.messages().isEmpty()) {
            return "long ago";
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return "long ago";
        }
        List<ChatMessage> msgs = talk.messages();
        ChatMessage tailTheirs = msgs.get(msgs.size() - 1);

        for (int i = msgs.size() - 1; i >= 0; i--) {
            ChatMessage m = msgs.get(i);
            if (m.senderId() != null && m.senderId().equals(talk.otherId())) {
                tailTheirs = m;
                break;
            }
        }
        String age = ChatRegras.idade(Math.max(0, level.getGameTime() - tailTheirs.gameTime()));
        return "now".equals(age) ? "just now" : (age + " ago");
    }

    private static void camcorderGlyph(GuiGraphics g, int x, int y, int position) {

        roundedPanel(g, x, y, 9, 8, 2, position, 0);
        box(g, x + 10, y + 1, 2, 6, position);
        box(g, x + 9, y + 2, 1, 4, position);
    }

    private static void sendGlyph(GuiGraphics g, int x, int y, int position) {
        // A right-pointing triangle with row widths 1, 2, 3, 4, 4, 3, 2, 1.
        for (int i = 0; i < 8; i++) {
            box(g, x, y + i, i < 4 ? i + 1 : 8 - i, 1, position);
        }
    }

    private static void disc(GuiGraphics g, int cx, int cy, int rr, int position) {
        // Row by row, the half width is round(sqrt(r² - y²)) and each row spans 2 · half + 1
        // pixels; a radius of 0 or less draws nothing. Example r 3: half widths 0, 2, 3, 3, 3, 2,
        // 0.
        if (rr <= 0) {
            return;
        }
        for (int y = -rr; y <= rr; y++) {
            int half = (int) Math.round(Math.sqrt(Math.max(0, rr * rr - y * y)));
            g.fill(cx - half, cy + y, cx + half + 1, cy + y + 1, position);
        }
    }

    private static final String[] HEART_ART = {
            ".##...##..",
            "####.####.",
            "#########.",
            "#########.",
            ".########.",
            "..######..",
            "...####...",
            "....##....",
            "....#.....",
    };

    private static boolean heartLit(int y, int x) {
        return HEART_ART[y].charAt(x) == '#';
    }

    private static void heartGlyph(GuiGraphics g, int x, int y, int position, boolean filled) {
        // Outline mode keeps only lit pixels on the pattern's border or next to an unlit pixel;
        // the border checks come first, so the neighbour lookups never leave the array.
        if (filled) {
            stamp(g, HEART_ART, x, y, position);
            return;
        }
        int h = HEART_ART.length, w = HEART_ART[0].length();
        for (int yy = 0; yy < h; yy++) {
            for (int xx = 0; xx < w; xx++) {
                if (!heartLit(yy, xx)) {
                    continue;
                }
                boolean edge = yy == 0 || yy == h - 1 || xx == 0 || xx == w - 1
                        || !heartLit(yy - 1, xx) || !heartLit(yy + 1, xx)
                        || !heartLit(yy, xx - 1) || !heartLit(yy, xx + 1);
                if (edge) {
                    dot(g, x + xx, y + yy, position);
                }
            }
        }
    }

    private static void checkGlyph(GuiGraphics g, int x, int y, int position) {

        // A short four-step stroke down-right, then a six-step stroke up-right, in 2 × 2 blocks.
        for (int i = 0; i < 4; i++) {
            box(g, x + i, y + 3 + i, 2, 2, position);
        }

        for (int i = 0; i < 6; i++) {
            box(g, x + 3 + i, y + 6 - i, 2, 2, position);
        }
    }

    private static int blend(int bg, int fg, int alpha) {
        // alpha is clamped to 0..255 and used as the foreground's weight; the result is opaque.
        // Example: a background channel of 100, a foreground of 200 and alpha 51 (weight 0.2) give
        // about 40 + 80 = 120.
        float t = Math.min(255, Math.max(0, alpha)) / 255f;
        int r = (int) (((fg >> 16) & 0xFF) * t + ((bg >> 16) & 0xFF) * (1f - t));
        int gc = (int) (((fg >> 8) & 0xFF) * t + ((bg >> 8) & 0xFF) * (1f - t));
        int b = (int) ((fg & 0xFF) * t + (bg & 0xFF) * (1f - t));
        return 0xFF000000 | (r << 16) | (gc << 8) | b;
    }

    private void ghostText(AppContext ui, PillField box, String text, int x, int y) {
        ghostText(ui, box, text, x, y, INK_FAINT);
    }

    private void ghostText(AppContext ui, PillField box, String text, int x, int y, int rgb) {
        // The placeholder shows only while the field is missing or empty; once text exists, the
        // field shows it.
        if (box == null || box.getValue().isEmpty()) {
            draw(ui, text, x, y, rgb);
        }
    }

    private static void dropField(AppContext ui, TextField box) {
        // Removal failures are swallowed so teardown can carry on.
        try {
            ui.screen().removeAppWidget(box);
        } catch (Throwable ignored) {
        }
    }

    private static boolean digitsOnlyOrEmpty(String s) {
        return AgendaRegras.soDigitosAscii(s);
    }


    /** Attachment sheet taps: photo, location, cancel; tapping outside closes it. */
    private boolean tapClip(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        // The photo row closes the sheet, then opens the gallery picker whose callback stores the
        // photo for the next send; the location row sends a location message with an empty payload
        // straight away.
        int cardW = Math.min(aw - 28, 240);
        int cardH = CLIP_PANEL_H;
        int cardX = ax + (aw - cardW) / 2;
        int cardY = ay + (ah - cardH) / 2;
        Scene back = openCrewId != null ? Scene.CREW : Scene.SOLO;
        if (!inside(hx, hy, cardX, cardY, cardW, cardH)) { scene = back; return true; }
        int actY = cardY + CLIP_HEAD_H;
        if (hy >= actY && hy < actY + CLIP_ROW_H) {
            scene = back;
            pickPhoto(ui, ax, ay, aw, ah, p -> outboundPhoto = p);
            return true;
        }
        if (hy >= actY + CLIP_ROW_H && hy < actY + 2 * CLIP_ROW_H) {
            if (openCrewId != null) DeviceClient.sendChatGroupLocation(ui.ownerId(), openCrewId.toString(), "");
            else if (openDmNumber != null) DeviceClient.sendChatPrivateLocation(ui.ownerId(), openDmNumber, "");
            ui.screen().toast("Location sent");
            scene = back;
            return true;
        }
        if (hy >= actY + 2 * CLIP_ROW_H && hy < actY + 3 * CLIP_ROW_H) { scene = back; return true; }
        return true;
    }

    /** "Forward to" — lists every chat except the one the message came from. */
    private void paintRelay(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        // Forward targets are the inbox list with its usual order and filters, minus the chat the
        // message came from; tapRelay skips the same entry so rows stay aligned.
        GuiGraphics gfx = ui.graphics();
        gfx.fill(ax, ay, ax + aw, ay + ah, SHELL);
        paintCrest(ui, ax, ay, aw, "Forward to", null, 0);

        int bodyY = ay + CREST_H + 4;
        int bodyEnd = ay + ah;

        scissorLogical(ui, ax, bodyY, ax + aw, bodyEnd);
        gfx.pose().pushPose();
        gfx.pose().translate(0.0F, -listOff, 0.0F);
        int flow = bodyY;

        List<Convo> convos = gatherConvos(ui);
        String currentExclude = pickedMsgInCrew
                ? (pickedMsgCrewId == null ? null : pickedMsgCrewId.toString())
                : pickedMsgNumber;
        int drawn = 0;
        for (Convo cv : convos) {
            if (currentExclude != null && currentExclude.equals(cv.ref())) continue;
            flow = paintPickRow(ui, ax, flow, aw, cv.title(),
                    cv.crew() ? "Group" : "Chat", cv.faceBits(), cv.faceId(), null);
            drawn++;
        }
        if (drawn == 0) {
            paintVoid(ui, ax, flow + 20, aw, "No other chats",
                    "Open another chat before forwarding.", 0);
            flow += 120;
        }

        gfx.pose().popPose();
        semRecorte(ui);
        closeRail(listRail, bodyY, bodyEnd, flow - bodyY);
    }

    private boolean tapRelay(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        if (onBack(hx, hy, ax, ay)) { scene = openCrewId != null ? Scene.CREW : Scene.SOLO; return true; }
        int bodyY = ay + CREST_H + 4;
        int bodyEnd = ay + ah;
        if (hy < bodyY || hy >= bodyEnd) return true;
        int localY = (int) (hy - bodyY + listOff);
        List<Convo> convos = gatherConvos(ui);
        String currentExclude = pickedMsgInCrew
                ? (pickedMsgCrewId == null ? null : pickedMsgCrewId.toString())
                : pickedMsgNumber;
        int walk = 0;
        for (Convo cv : convos) {
            if (currentExclude != null && currentExclude.equals(cv.ref())) continue;
            int stepH = PICK_ROW_H;
            if (localY >= walk && localY < walk + stepH) { relayTo(ui, cv); return true; }
            walk += stepH;
        }
        return true;
    }

    private void relayTo(AppContext ui, Convo dest) {
        // Private targets equal to the owner's normalized number or a moderation thread are
        // refused; otherwise the server is asked to forward by message id and the view returns to
        // the chat.
        if (pickedMsgId == null || pickedMsgText == null) {
            ui.screen().toast("Message lost"); scene = openCrewId != null ? Scene.CREW : Scene.SOLO; return;
        }
        // Forwarding to your own number is refused with a toast.
        if (!dest.crew() && (dest.ref().equals(Numbers.normalizar(ui.snapshot().phoneNumber()))
                || isSpyNumber(dest.ref()))) {
            ui.screen().toast("You can't forward to yourself.");
            return;
        }
        DeviceClient.forwardChatMessage(ui.ownerId(), dest.crew(), dest.ref(), pickedMsgId);
        ui.screen().toast("Forwarded");
        scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
    }

    /** Author's live post, if any. */
    private StatusPost postOf(AppContext ui, UUID authorId) {
        // The first live post by that author in snapshot order.
        if (authorId == null) return null;
        return ui.snapshot().caixaDeMensagens().statuses().stream()
                .filter(sp -> authorId.equals(sp.ownerId()) && liveNow(sp))
                .findFirst().orElse(null);
    }

    // ═══════════════════════════ PROFILE CARD ═══════════════════════════

    private void paintCard(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        // A null owner or the owner's own id shows the editable self card; any other id shows the
        // guest card.
        boolean selfPost = cardOwnerId == null || cardOwnerId.equals(ui.ownerId());
        if (!selfPost) {
            paintGuestCard(ui, ax, ay, aw, ah, hx, hy);
            return;
        }
        paintSelfCard(ui, ax, ay, aw, ah, hx, hy);
    }

    /** Card layout: avatar on top, column of buttons below it. */
    private static int cardAvY(int ay) { return ay + CREST_H + 16; }
    /**
     * Buttons start 46 px below the 72 px avatar, leaving room for the name and number; they are
     * at most 220 px wide and centred.
     */
    private static int cardBtnY(int ay) { return cardAvY(ay) + CARD_AV_D + 46; }
    private static int cardBtnW(int aw) { return Math.min(aw - 40, 220); }
    private static int cardBtnX(int ax, int aw) { return ax + (aw - cardBtnW(aw)) / 2; }

    /** One full-width card button. */
    private void paintCardBtn(AppContext ui, int ax, int aw, int ballY, String tagText, boolean primary, int color) {
        GuiGraphics gfx = ui.graphics();
        int chipW = cardBtnW(aw);
        int ballX = cardBtnX(ax, aw);
        pill(gfx, ballX, ballY, chipW, CARD_BTN_H, primary ? HUE : blend(SHELL, color, 40));
        drawCentered(gfx, Fonts.bold(), tagText, ballX, ballY + 13, chipW, primary ? ON_HUE : color);
    }

    private void paintSelfCard(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        // Add photo or Change photo is the primary button; Delete photo appears only when a photo
        // is set, one CARD_BTN_STEP lower, where tapSelfCard tests it.
        GuiGraphics gfx = ui.graphics();
        paintCrest(ui, ax, ay, aw, "My profile", null, 0);

        int faceX = ax + (aw - CARD_AV_D) / 2;
        int faceY = cardAvY(ay);
        String myName = ui.snapshot().ownerName();
        String myPhoto = ui.snapshot().profilePhoto();
        boolean withPic = myPhoto != null && !myPhoto.isBlank();

        haloDisc(gfx, faceX + 36, faceY + 36, 39, HUE);
        paintFaceOn(ui, myName, myPhoto, ui.ownerId(), faceX, faceY, CARD_AV_D, SHELL);

        // Camera badge on the avatar's corner.
        disc(gfx, faceX + CARD_AV_D - 8, faceY + CARD_AV_D - 8, 11, SHELL);
        disc(gfx, faceX + CARD_AV_D - 8, faceY + CARD_AV_D - 8, 9, HUE);
        shutterGlyph(gfx, faceX + CARD_AV_D - 14, faceY + CARD_AV_D - 13, ON_HUE);

        textoEscaladoNoCentro(gfx, Fonts.bold(), myName, ax + aw / 2, faceY + CARD_AV_D + 10, 1.4f, INK);
        drawCentered(ui, Numbers.formatarInternacional(ui.snapshot().phoneNumber()),
                ax, faceY + CARD_AV_D + 28, aw, INK_SOFT);

        int ballY = cardBtnY(ay);
        paintCardBtn(ui, ax, aw, ballY, withPic ? "Change photo" : "Add photo", true, 0);
        if (withPic) {
            paintCardBtn(ui, ax, aw, ballY + CARD_BTN_STEP, "Delete photo", false, DANGER);
        }
        drawCentered(ui, "Everyone sees this photo in Messages", ax, ay + ah - 20, aw, INK_FAINT);
    }

    private void paintGuestCard(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        // Name order: the contact's custom name, the private thread's name, the status post's
        // name, then "Contact". Buttons stack as Message, Call (with a number), View status (when
        // the author has a status entry), Block or Unblock (with a number); tapGuestCard advances
        // through the same slots.
        GuiGraphics gfx = ui.graphics();
        paintCrest(ui, ax, ay, aw, "Profile", null, 0);

        ContactView cardRow = cardRowOf(ui, cardOwnerId);
        String who = cardRow != null && !cardRow.customName().isBlank()
                ? cardRow.customName() : guestNameOf(ui, cardOwnerId);
        String digits = cardNumberOf(ui, cardOwnerId);
        String pic = cardRow != null ? cardRow.photo() : null;
        if (who == null) {
            // No contact or thread name — fall back to the name on their status.
            for (StatusPost sp : ui.snapshot().caixaDeMensagens().statuses()) {
                if (cardOwnerId.equals(sp.ownerId())) { who = sp.ownerName(); break; }
            }
        }
        if (who == null) who = "Contact";

        int faceX = ax + (aw - CARD_AV_D) / 2;
        int faceY = cardAvY(ay);
        haloDisc(gfx, faceX + 36, faceY + 36, 39, HUE);
        paintFaceOn(ui, who, pic, cardOwnerId, faceX, faceY, CARD_AV_D, SHELL);

        textoEscaladoNoCentro(gfx, Fonts.bold(), who, ax + aw / 2, faceY + CARD_AV_D + 10, 1.4f, INK);
        boolean hasNumber = digits != null && !digits.isBlank();
        drawCentered(ui, hasNumber ? Numbers.formatarInternacional(digits) : "no number saved",
                ax, faceY + CARD_AV_D + 28, aw, hasNumber ? INK_SOFT : INK_FAINT);

        int ballY = cardBtnY(ay);
        paintCardBtn(ui, ax, aw, ballY, "Message", true, 0); ballY += CARD_BTN_STEP;
        if (hasNumber) { paintCardBtn(ui, ax, aw, ballY, "Call", false, HUE); ballY += CARD_BTN_STEP; }
        boolean hasLivePost = false;
        for (StatusPost sp : ui.snapshot().caixaDeMensagens().statuses()) {
            if (cardOwnerId.equals(sp.ownerId())) { hasLivePost = true; break; }
        }
        if (hasLivePost) { paintCardBtn(ui, ax, aw, ballY, "View status", false, HUE); ballY += CARD_BTN_STEP; }
        if (hasNumber) {
            boolean isBlocked = walled.contains(digits);
            paintCardBtn(ui, ax, aw, ballY, isBlocked ? "Unblock" : "Block number", false, DANGER);
        }
    }

    private boolean tapCard(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        // Back goes to the feed from the owner's card and to the private chat from anyone else's,
        // forgetting the viewed id.
        boolean selfPost = cardOwnerId == null || cardOwnerId.equals(ui.ownerId());
        if (onBack(hx, hy, ax, ay)) {
            scene = selfPost ? Scene.FEED : Scene.SOLO;
            if (!selfPost) cardOwnerId = null;
            return true;
        }
        if (selfPost) return tapSelfCard(ui, hx, hy, ax, ay, aw, ah);
        return tapGuestCard(ui, hx, hy, ax, ay, aw, ah);
    }

    private boolean tapSelfCard(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        int faceX = ax + (aw - CARD_AV_D) / 2;
        int faceY = cardAvY(ay);
        boolean withPic = ui.snapshot().profilePhoto() != null && !ui.snapshot().profilePhoto().isBlank();
        int ballY = cardBtnY(ay);
        int actW = cardBtnW(aw);
        int actX = cardBtnX(ax, aw);

        // The avatar and the first button both open the gallery; the chosen photo's pixels are
        // sent as a "profile.photo" action, and Delete sends the same action with an empty
        // payload.
        if (inside(hx, hy, faceX, faceY, CARD_AV_D, CARD_AV_D) || inside(hx, hy, actX, ballY, actW, CARD_BTN_H)) {
            pickPhoto(ui, ax, ay, aw, ah, shot -> {
                if (shot != null) {
                    DeviceClient.sendAction(ui.ownerId(), "profile.photo", shot.pixels());
                    ui.screen().toast("Changes saved");
                }
            });
            return true;
        }
        if (withPic && inside(hx, hy, actX, ballY + CARD_BTN_STEP, actW, CARD_BTN_H)) {
            DeviceClient.sendAction(ui.ownerId(), "profile.photo", "");
            ui.screen().toast("Photo removed");
            return true;
        }
        return true;
    }

    private boolean tapGuestCard(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        int infoY = cardBtnY(ay);
        int actW = cardBtnW(aw);
        int actX = cardBtnX(ax, aw);

        // Message opens the private chat with the number behind the card, when there is one.
        if (inside(hx, hy, actX, infoY, actW, CARD_BTN_H)) {                    // Send message.
            String digits = cardNumberOf(ui, cardOwnerId);
            if (digits != null && !digits.isBlank()) {
                openDmNumber = digits;
                scene = Scene.SOLO;
                jumpRail(talkRail, 0); jumpToEnd = true; bubbleBorn.clear(); readMark.clear();
                cardOwnerId = null;
            } else {
                ui.screen().toast("This contact has no number");
            }
            return true;
        }
        // Each optional button moves the next slot down by CARD_BTN_STEP only when it is shown,
        // mirroring paintGuestCard.
        infoY += CARD_BTN_STEP;
        String dialDigits = cardNumberOf(ui, cardOwnerId);
        if (dialDigits != null && !dialDigits.isBlank()) {
            if (inside(hx, hy, actX, infoY, actW, CARD_BTN_H)) {                // Call.
                Dialer.ligarPara(ui.ownerId(), dialDigits);
                ui.screen().toast("Calling…");
                return true;
            }
            infoY += CARD_BTN_STEP;
        }
        boolean hasLivePost = false;
        for (StatusPost sp : ui.snapshot().caixaDeMensagens().statuses()) {
            if (cardOwnerId.equals(sp.ownerId())) { hasLivePost = true; break; }
        }
        if (hasLivePost && inside(hx, hy, actX, infoY, actW, CARD_BTN_H)) {     // Watch their post.
            // Close the card before switching to the reel.
            UUID id = cardOwnerId;
            reelAuthorId = id;
            cardOwnerId  = null;
            scene  = Scene.REEL;
            DeviceClient.markChatStatusViewed(ui.ownerId(), id);
            return true;
        }
        if (hasLivePost) infoY += CARD_BTN_STEP;

        String blockDigits = cardNumberOf(ui, cardOwnerId);
        if (blockDigits == null || blockDigits.isBlank()
                || !inside(hx, hy, actX, infoY, actW, CARD_BTN_H)) {
            return true;
        }
        // Toggle the block on this number and persist it.
        if (walled.contains(blockDigits)) {
            walled.remove(blockDigits);
            ui.screen().toast("Number unblocked");
        } else {
            walled.add(blockDigits);
            ui.screen().toast("Number blocked");
        }
        MarcasDoMensageiro.salvar();
        return true;
    }

    /** Saved contact row for an id. */
    private static ContactView cardRowOf(AppContext ui, UUID id) {
        if (id == null) return null;
        for (ContactView ct : ui.snapshot().contacts()) {
            if (id.equals(ct.contactId())) return ct;
        }
        return null;
    }

    /** The private thread with this id — where unsaved names and numbers live. */
    private static ThreadView threadWith(AppContext ui, UUID id) {
        if (id == null) return null;
        for (ThreadView tv : ui.snapshot().caixaDeMensagens().privateThreads()) {
            if (id.equals(tv.otherId())) return tv;
        }
        return null;
    }

    /** Number behind an id — saved contact first, then the thread with it. */
    static String cardNumberOf(AppContext ui, UUID id) {
        // Returns null when neither a contact nor a thread has a non-blank number for the id.
        ContactView row = cardRowOf(ui, id);
        if (row != null) return row.number();
        ThreadView tv = threadWith(ui, id);
        return tv != null && tv.otherNumber() != null && !tv.otherNumber().isBlank()
                ? tv.otherNumber() : null;
    }

    private static String guestNameOf(AppContext ui, UUID id) {
        ThreadView tv = threadWith(ui, id);
        return tv != null && tv.otherName() != null && !tv.otherName().isBlank() ? tv.otherName() : null;
    }

    // ═══════════════════════════ DIALER ═══════════════════════════

    /** Dialer tab touch. */
    private boolean tapDialer(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        // Walks the rows like paintDialer: a 22 px heading and 48 px rows for recent calls (only
        // when there are any), then another heading and 48 px contact rows.
        int tabTop = ay + ah - 32;
        if (hy >= tabTop) {
            int lane = (int) ((hx - ax) / (aw / 3));
            if (lane == 0) { deck = Deck.TALKS; scene = Scene.INBOX; jumpRail(listRail, 0); }
            else if (lane == 1) { deck = Deck.MOMENTS; scene = Scene.FEED; jumpRail(listRail, 0); }
            else if (lane == 2) { deck = Deck.DIALS; }
            return true;
        }
        // Recent calls on top; tapping one calls it back. A caller who isn't
        // in your contacts is called on the logged number.
        int bodyY = ay + TOPBAR_H;
        if (hy < bodyY) return true;
        int rel = (int) (hy - bodyY + listOff);
        int flow = 0;
        List<com.lanvotro.client.DeviceClient.RecentCall> callLog =
                com.lanvotro.client.DeviceClient.recentCalls();
        if (!callLog.isEmpty()) {
            flow += DIAL_SECTION_H;
            for (com.lanvotro.client.DeviceClient.RecentCall logRow : callLog) {
                // A recent row calls back with the same kind of call, using the saved contact's
                // number first and the logged number second.
                if (rel >= flow && rel < flow + 48) {
                    for (ContactView ct : ui.snapshot().contacts()) {
                        if (logRow.participantId() != null
                                && logRow.participantId().equals(ct.contactId())) {
                            Dialer.ligarPara(ui.ownerId(), ct.number(), "video".equalsIgnoreCase(logRow.kind()));
                            ui.screen().toast("Calling " + logRow.name() + "…");
                            return true;
                        }
                    }
                    // Not a saved contact — call the logged number.
                    if (logRow.number() != null && !logRow.number().isBlank()) {
                        Dialer.ligarPara(ui.ownerId(), logRow.number(), "video".equalsIgnoreCase(logRow.kind()));
                        ui.screen().toast("Calling " + logRow.name() + "…");
                        return true;
                    }
                    ui.screen().toast("No number to call back");
                    return true;
                }
                flow += 48;
            }
        }
        flow += DIAL_SECTION_H;
        for (ContactView ct : new ArrayList<>(ui.snapshot().contacts())) {
            // On a contact row, x between 74 and 48 px from the right edge (the camera disc)
            // starts a video call; anywhere else on the row a voice call.
            if (rel >= flow && rel < flow + 48) {
                boolean video = hx >= ax + aw - 74 && hx < ax + aw - 48;   // tap the camera glyph to video-call
                Dialer.ligarPara(ui.ownerId(), ct.number(), video);
                ui.screen().toast((video ? "Video calling " : "Calling ") + labelOf(ct));
                return true;
            }
            flow += 48;
        }
        return true;
    }
}
