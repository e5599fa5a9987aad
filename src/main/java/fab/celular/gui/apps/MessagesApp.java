/*
 * Runs the phone's messaging app as one state machine: the current Scene picks a paint routine and
 * a tap routine from two enum maps that the constructor fills. Each render rebuilds the palette
 * from the theme and updates the chat target. It then moves the hover fade to whatever slot was
 * hovered last frame and restarts the scene transition if the scene or deck changed. Finally it
 * copies the three scroll rails into plain offsets and paints the scene. Selection and
 * confirmation state lives in fields that onClose resets, along with the text fields and the
 * per-message animation maps.
 */
package fab.celular.gui.apps;
import fab.celular.client.MarcasDoMensageiro;
import fab.celular.data.Numbers;
import fab.celular.data.chat.ChatMessage;
import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.gui.AppContext;
import fab.celular.gui.CelularScreen;
import fab.celular.gui.DeviceLayout;
import fab.celular.gui.DeviceTheme;
import fab.celular.gui.Motion;
import fab.celular.gui.widgets.TextField;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntSupplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public final class MessagesApp extends AppScreen {

    public enum Deck { TALKS, MOMENTS, DIALS }
    /**
     * Inbox filter; onClose sets it back to EVERY.
     */
    public enum Sieve { EVERY, PENDING, CREWS }

    /**
     * rail indexes the rails array (0 list, 1 talk, 2 info) and a negative value means the scene
     * has no scroll rail, so railOf returns null. modal scenes skip the whole-screen slide and
     * fade in render.
     */
    public enum Scene {
        INBOX(0), FEED(0), DIALER(0), SOLO(1), CREW(1), START(0),
        CREW_NEW(0), CREW_INFO(2), CREW_INVITE(0), CREW_RENAME(-1),
        MSG_MENU(-1,true), MSG_TWEAK(-1,true),
        POST(-1), REEL(-1), CREW_MEMBER(-1,true), CARD(-1),
        ASK(-1,true), CLIP(-1,true), RELAY(0), PREFS(-1), SAVED(0);

        final int rail;
        final boolean modal;
        Scene(int t) { this(t, false); }
        Scene(int t, boolean m) { rail = t; modal = m; }
    }

    /**
     * Kinds of confirmation; periling holds the active one, with perilText and perilBackScene
     * beside it.
     */
    private enum Peril { DROP_MSG, DROP_POST, KICK, QUIT_CREW }

    /**
     * ax, ay, aw, ah are the app area worked out in render; hx, hy are the cursor position.
     */
    private interface Brush {
        void paint(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy);
    }

    private interface Tap {
        boolean hit(AppContext ui, double mx, double my, int ax, int ay, int aw, int ah);
    }

    /**
     * Start with the dark-theme values; resolvePalette reassigns every one of these colour fields
     * at the start of each render.
     */
    private int SHELL = -15789544;
    private int PANE = -15065302;
    private int PANE_HI = -14407112;
    private int MINE_FILL = -14227838;
    private int THEIRS_FILL = -14407112;
    private int INK = -657413;
    private int INK_SOFT = -6050628;
    private int INK_FAINT = -8813670;
    private int HUE = -14227838;
    private int HUE_INK = -14227838;
    private int LIVE_INK = -13315175;
    private int ON_HUE = -16052202;
    private int HYPER = -10832641;
    private int DANGER = -42401;
    private int PENDING_DOT = -14227838;
    private int LIVE = -13315175;
    private int RAIL_OFF = -12959150;

    private void resolvePalette(AppContext ui) {
        DeviceTheme tema = ui.theme();
        HUE = corDeDestaque(tema);
        // Bright accents (luma above 0.55) get the dark ink on top of them; others get opaque
        // white (-1).
        ON_HUE = relLuma(HUE) > 0.55f ? -16052202 : -1;
        if (tema.dark) {
            SHELL = -15789544; PANE = -15065302; PANE_HI = -14407112;
            INK = tema.onSurface; INK_SOFT = -6050628; INK_FAINT = -8813670;
            RAIL_OFF = -12959150;
        } else {
            SHELL = -657414; PANE = -1; PANE_HI = -1446412;
            INK = -15658216; INK_SOFT = -10787726; INK_FAINT = -7695453;
            RAIL_OFF = -3748392;
        }
        MINE_FILL = HUE;
        THEIRS_FILL = tema.dark ? PANE_HI : -2103825;
        PENDING_DOT = HUE;
        LIVE = -13315175;
        DANGER = -42401;
        HYPER = tema.dark ? -10832641 : -16025392;
        // On light themes the accent and live colours are darkened through sinkForLight so text
        // drawn in them keeps contrast.
        HUE_INK = tema.dark ? HUE : sinkForLight(HUE);
        LIVE_INK = tema.dark ? LIVE : sinkForLight(LIVE);
    }

    /**
     * Rec. 709 luminance weights, applied directly to the 0–255 channel values without linearising
     * them.
     */
    private static final float[] LUMA_W = { 0.2126f, 0.7152f, 0.0722f };

    private static final int TOPBAR_H = 48;
    private static final int CREST_H = 38;
    private static final int CONVO_BAR_H = 46;
    private static final int PILLBAR_H = 30;
    private static final int FINDER_H = 38;
    private static final int CHAT_ROW_H = 56;
    private static final int PICK_ROW_H = 48;
    private static final int TABBAR_H = 32;
    private static final int WRITER_H = 44;
    private static final int DATE_CHIP_H = 20;
    private static final int AUTHOR_TAG_H = 12;
    private static final int BUBBLE_PAD = 7;
    private static final int GLYPH_BTN_D = 24;
    private static final int WATCH_BAR_H = 24;
    private static final int WATCH_DOT_R = 8;

    // Darkens a colour so its luminance is at most 0.4, for use on light backgrounds.
    private static int sinkForLight(int e) {
        float l = relLuma(e);
        if (l <= 0.40f) return e;
        // k scales every channel by the same factor, so hue is kept; for example a colour with
        // luma 0.8 gets k = 0.5 and each channel is halved.
        float k = 0.40f / l; int o = 0;
        // Shifts 16, 8 and 0 select red, green and blue; k is below 1, so no channel can go past
        // 255. Alpha is dropped here and forced opaque on return.
        for (int s = 16; s >= 0; s -= 8) o |= Math.round(((e >> s) & 0xFF) * k) << s;
        return 0xFF000000 | o;
    }

    private static float relLuma(int c) {
        float s = 0;
        // Step k reads red (shift 16), then green (8), then blue (0); opaque white sums to 1.0.
        for (int k = 0; k < LUMA_W.length; k++) s += LUMA_W[k] * (((c >> (16 - 8*k)) & 0xFF) / 255f);
        return s;
    }

    /**
     * Centre x of the k-th icon button counted from the right edge: k = 0 sits 16 px in and each
     * later button is 28 px further left.
     */
    private static int glyphBtnCx(int ax, int aw, int k) { return ax + aw - 16 - k * 28; }

    /**
     * With the finder open the list starts at ay + 48 + 38 + 30 + 4 = ay + 120; with it closed it
     * starts at ay + 82.
     */
    private int inboxTop(int ay) { return ay + TOPBAR_H + (finderOpen ? FINDER_H : 0) + PILLBAR_H + 4; }

    private Scene scene = Scene.INBOX;
    private Deck deck = Deck.TALKS;
    private Sieve sieve = Sieve.EVERY;
    /**
     * At most one conversation is meant to be open: openPrivateThread clears the crew id, and
     * openConvoKey prefers the crew when both are set.
     */
    private String openDmNumber = null;
    private UUID openCrewId = null;

    /**
     * Describe the message that the message menu and edit scenes act on; onClose clears them
     * together.
     */
    private UUID pickedMsgId = null;
    private String pickedMsgText = "";
    private boolean pickedMsgMine = false;
    private boolean pickedMsgInCrew = false;
    private UUID pickedMsgCrewId = null;
    private String pickedMsgNumber = null;
    private String pickedMsgKind = "text";
    private UUID pickedMemberId = null;
    private String pickedMemberName = "";
    private UUID reelAuthorId = null;
    private Peril periling = null;
    private String perilText = "";
    private Scene perilBackScene = Scene.INBOX;

    /**
     * -999 keeps the cursor off every row until the first render stores the real position.
     */
    private int curMx = -999;
    private int curMy = -999;

    /**
     * Smooth scroll state for the three rails; the *Off fields below are their values copied at
     * the start of each render.
     */
    private final Motion.Scroll listRail = new Motion.Scroll();
    private final Motion.Scroll talkRail = new Motion.Scroll();
    private final Motion.Scroll infoRail = new Motion.Scroll();
    private int listOff = 0;
    private int talkOff = 0;
    private int infoOff = 0;
    private int railTop = 0;

    private int railBottom = 0;

    /**
     * Restarted whenever the scene or deck changes; its progress drives the enter slide, overlay
     * veil, overlay rise and field muting.
     */
    private final Motion.Timer sceneAnim = new Motion.Timer();
    private Scene prevScene = null;
    private Deck prevDeck = null;

    /**
     * While painting, heat() writes the hovered slot into hotSeen. The next render promotes it:
     * the old hotId becomes coldId and fades out while the new one fades in over 110 ms. Because
     * hotSeen goes back to 0 each frame, hovering nothing makes slot 0 hot.
     */
    private int hotId = 0;
    private int coldId = 0;
    private int hotSeen = 0;
    private final Motion.Value hotFade = new Motion.Value(1f, 110L, Motion.OUT_CUBIC);

    private boolean holding = false;
    private double holdX, holdY;
    private double dragDist = 0;
    private Scene holdScene = null;

    /**
     * bubbleBorn maps a message id to its entry start time, where 0 means no entry animation.
     * readMark maps it to the time its read tick was first seen. countKick maps a key to {last
     * value, time it changed}.
     */
    private final HashMap<UUID, Long> bubbleBorn = new HashMap<>();
    private final Motion.Timer sendKick = new Motion.Timer();
    private final HashMap<UUID, Long> readMark = new HashMap<>();
    private final HashMap<String, long[]> countKick = new HashMap<>();

    private float bubbleFade(ChatMessage m) {
        if (Motion.reduced() || m.id() == null) return 1f;
        Long born = bubbleBorn.get(m.id());
        // First sighting fixes the start time; later frames reuse it, so the animation runs only
        // once per message.
        if (born == null) {
            // Messages present when the thread opens are shown without the entry animation.
            born = talkFresh ? 0L : Motion.now();
            bubbleBorn.put(m.id(), born);
        }
        if (born == 0L) return 1f;
        return Motion.OUT_CUBIC.apply(Motion.clamp((Motion.now() - born) / 220f));
    }

    private int withBubbleEntry(AppContext ui, ChatMessage m, int os, IntSupplier draw) {
        float t = bubbleFade(m);
        // Bubbles draw plainly once their fade is done, and also during the first 200 ms of a
        // scene transition, when the whole scene is already fading in.
        if (t >= 1f || sceneAnim.running(200L)) return draw.getAsInt();
        class_332 g = ui.graphics();
        // One-element array lets the lambda hand draw's int result back out of withAlpha.
        int[] rt = {os};
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, (1f - t) * 12f, 0);
        // Rises 12 px while fading in; alpha never drops below 0.06.
        Motion.withAlpha(g, Math.max(0.06f, t), () -> rt[0] = draw.getAsInt());
        g.method_51448().method_22909();
        return rt[0];
    }

    /**
     * Unread ticks keep the given colour; a read tick blends from that colour to HYPER over 260
     * ms, starting at the first frame it is seen read. At 130 ms the blend weight is round(0.5 ×
     * 255) = 128.
     */
    private int readTint(ChatMessage m, boolean isRead, int tick) {
        if (!isRead) return tick;
        if (Motion.reduced() || m.id() == null) return HYPER;
        Long born = readMark.get(m.id());
        if (born == null) { born = Motion.now(); readMark.put(m.id(), born); }
        float k = Motion.clamp((Motion.now() - born) / 260f);
        return blend(tick, HYPER, Math.round(k * 255));
    }

    private float countPop(String key, int value) {
        if (Motion.reduced()) return 1f;
        long[] s = countKick.get(key);
        // The first value seen for a key is stored with time 0, so counts already on screen do not
        // pop.
        if (s == null) { countKick.put(key, new long[]{ value, 0 }); return 1f; }
        if (s[0] != value) { s[0] = value; s[1] = Motion.now(); }
        if (s[1] == 0) return 1f;
        float k = Motion.clamp((Motion.now() - s[1]) / 260f);
        // After a change, the scale starts at 0.6 and rises by 0.4 times OUT_BACK-eased progress
        // over 260 ms.
        return 0.6f + 0.4f * Motion.OUT_BACK.apply(k);
    }

    private void overlayVeil(class_332 g, int veiloArgb) {
        // Fills a 4096-square area from the origin with the veil colour, its alpha scaled by
        // scene-transition progress over 200 ms.
        g.method_25294(0, 0, 4096, 4096, Motion.alpha(veiloArgb, sceneAnim.t(200L, Motion.OUT_CUBIC)));
    }

    /**
     * Leaves a pose pushed, with a slide-up of up to 26 px and a scale from 0.94 around hx, hy.
     * The caller must pop it after drawing the overlay.
     */
    private void overlayRise(class_332 g, int hx, int hy) {
        float p = sceneAnim.t(280L, Motion.OUT_BACK);
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, (1f - p) * 26f, 0);
        Motion.scaleAround(g, hx, hy, 0.94f + 0.06f * p);
    }

    private void muteFieldsWhileEntering() {
        // The fields' field_22764 flag stays off for the first 220 ms of a transition and is set
        // back on once it ends; null fields are skipped.
        boolean on = !sceneAnim.running(220L);
        for (PillField f : everyField()) if (f != null) f.field_22764 = on;
    }

    private void overlayGrip(class_332 g, int px, int py, int pw) {
        // 36×4 grip pill centred horizontally, 6 px below the panel top.
        pill(g, px + (pw - 36) / 2, py + 6, 36, 4, blend(PANE, INK_SOFT, 90));
    }

    private String openConvoKey() {
        // "G:" plus the crew id for group threads and "P:" plus the digits for private ones; null
        // when neither is open or the number is empty.
        if (openCrewId != null) return "G:" + openCrewId.toString();
        if (openDmNumber != null && !openDmNumber.isEmpty()) return "P:" + openDmNumber;
        return null;
    }

    public MessagesApp() {
        // wireScenes must run here because render and taps look scenes up in the maps it fills.
        super("Messages", 1);
        wireScenes();
    }

    @Override
    public void onOpen(AppContext ui) {}

    @Override
    public void onClose() {
        // Fields are detached from the host screen before their references are nulled below.
        dropAllFields();
        scene = Scene.INBOX;
        deck = Deck.TALKS;
        sieve = Sieve.EVERY;
        openDmNumber = null;
        openCrewId = null;
        pickedMsgId = null; pickedMsgText = "";
        pickedMsgMine = false; pickedMsgInCrew = false; pickedMsgCrewId = null;
        pickedMsgNumber = null; pickedMsgKind = "text";
        pickedMemberId = null; pickedMemberName = "";
        reelAuthorId = null;
        periling = null; perilText = ""; perilBackScene = Scene.INBOX;
        jumpRail(listRail, 0); jumpRail(talkRail, 0); jumpRail(infoRail, 0);
        finderOpen = false;
        finderText = "";
        crewDraftNumbers.clear();
        postPhoto = null; outboundPhoto = null; crewNameSeed = "";
        writerDraft = "";
        postToneIdx = 0; postFlashAt = 0L;
        cardOwnerId = null; cardNameEditing = false; talkFinderOpen = false;
        forgetHistoryWindow();
        prefsBackScene = Scene.INBOX;
        holding = false; holdScene = null;
        bubbleBorn.clear(); readMark.clear(); countKick.clear();
        hotSeen = 0; coldId = 0; hotId = 0;
        prevScene = null; prevDeck = null;
        sendKick.stop();
    }

    /**
     * Any entry may be null when that field has not been created; callers skip nulls.
     */
    private PillField[] everyField() {
        return new PillField[]{ writerField, tweakField, dialField, crewNameField, postField, reelReplyField,
                cardNameField, talkFinderField, finderField };
    }

    private void dropAllFields() {
        // Widgets are removed only when the current screen is a CelularScreen. Any Throwable is
        // swallowed, and the fields are nulled either way.
        try {
            if (class_310.method_1551().field_1755 instanceof CelularScreen host) {
                for (PillField f : everyField()) if (f != null) host.removeAppWidget(f);
                host.setFocusedWidget(null);
            }
        } catch (Throwable e) {}
        writerField = null; tweakField = null; dialField = null;
        crewNameField = null; postField = null; reelReplyField = null;
        cardNameField = null; talkFinderField = null; finderField = null;
    }

    @Override
    public void render(AppContext ui, int cursorX, int cursorY, float frameDt) {
        DeviceLayout layout = ui.layout();
        int ax = layout.screenX;
        // The app area starts 22 px below the layout's screen top and reaches the nav bar, with a
        // minimum height of 40.
        int ay = layout.screenY + 22;
        int aw = layout.screenW;
        int ah = Math.max(40, layout.navBarY - ay);
        class_332 g = ui.graphics();
        resolvePalette(ui);
        MarcasDoMensageiro.garantir(ui.ownerId());
        // The chat target follows the open private thread in SOLO, unless isSpyNumber matches it.
        // INBOX clears it, and other scenes leave it as it was.
        if (scene == Scene.SOLO && openDmNumber != null && !isSpyNumber(openDmNumber)) {
            ui.screen().setChatTarget(openDmNumber);
        } else if (scene == Scene.INBOX) {
            ui.screen().setChatTarget("");
        }
        curMx = cursorX;
        curMy = cursorY;
        if (hotSeen != hotId) {
            coldId = hotId;
            hotId = hotSeen;
            hotFade.snap(0f);
            hotFade.set(1f);
        }
        hotSeen = 0;
        // Comparing against the previous frame restarts the transition once per change, not every
        // frame.
        if (scene != prevScene || deck != prevDeck) {
            prevScene = scene;
            prevDeck = deck;
            sceneAnim.start();
        }
        // Read once per frame so painting and hit tests in this frame share the same offsets.
        listOff = listRail.getInt();
        talkOff = talkRail.getInt();
        infoOff = infoRail.getInt();
        g.method_25294(ax, ay, ax + aw, ay + ah, SHELL);
        pruneStrayFields(ui);
        float enter = sceneAnim.t(200L, Motion.OUT_CUBIC);
        // Non-modal scenes slide up from 20 px and fade in, with alpha floored at 0.06; modal
        // scenes are painted as is.
        if (!(enter >= 1f) && !scene.modal) {
            g.method_51448().method_22903();
            g.method_51448().method_46416(0, (1f - enter) * 20f, 0);
            Motion.withAlpha(g, Math.max(0.06f, enter), () -> paintScene(ui, ax, ay, aw, ah, cursorX, cursorY));
            g.method_51448().method_22909();
        } else {
            paintScene(ui, ax, ay, aw, ah, cursorX, cursorY);
        }
        // Runs after painting so fields created during this paint are muted too.
        muteFieldsWhileEntering();
    }

    private void paintScene(AppContext ui, int ax, int ay, int aw, int ah, int cursorX, int cursorY) {
        // If the open crew has disappeared while a crew scene is showing, selection is dropped and
        // the app falls back to the inbox with a toast.
        if (openCrewId != null && CREW_SCENES.contains(scene) && crewOf(ui, openCrewId) == null) {
            openCrewId = null;
            pickedMemberId = null;
            scene = Scene.INBOX;
            ui.screen().toast("You are no longer in this group");
        }
        Brush b = brushes.get(scene);
        if (b != null) b.paint(ui, ax, ay, aw, ah, cursorX, cursorY);
    }

    public void openPrivateThread(String digits) {
        // Null or blank digits are ignored and leave the current thread open.
        if (digits == null || digits.isBlank()) return;
        openCrewId = null;
        openDmNumber = digits;
        scene = Scene.SOLO;
        // Clearing bubbleBorn and readMark restarts entry and read-tick timing for the new thread;
        // jumpToEnd is set so the new thread opens at its end.
        jumpRail(talkRail, 0);
        jumpToEnd = true;
        bubbleBorn.clear();
        readMark.clear();
        resetTalkTrack();
    }

    public void openOwnProfile() {
        // Clears cardOwnerId and shows the CARD scene under the MOMENTS deck.
        deck = Deck.MOMENTS;
        cardOwnerId = null;
        scene = Scene.CARD;
    }

    private PillField writerField = null;
    private PillField tweakField = null;
    private PillField dialField = null;
    private PillField crewNameField = null;
    private PillField postField = null;
    private PillField finderField = null;
    private boolean finderOpen = false;
    private String finderText = "";
    /**
     * Insertion order is kept and a number added twice is stored once.
     */
    private final LinkedHashSet<String> crewDraftNumbers = new LinkedHashSet<>();
    private final Map<String, UUID> readUpTo = new HashMap<>();
    private final Map<UUID, int[]> watchDots = new HashMap<>();
    private UUID lastTailId = null;
    private UUID lastHeadId = null;
    private int lastContentH = -1;
    private int lastCeiling = 0;

    /**
     * While true, bubbleFade records newly seen messages with time 0, so they skip the entry
     * animation.
     */
    private boolean talkFresh = true;
    private int historyAsked = 12;
    private UUID historyOwner = null;
    private boolean jumpToEnd = false;

    private GalleryPhoto postPhoto = null;
    private int postToneIdx = 0;
    private long postFlashAt = 0L;
    private PillField reelReplyField = null;
    private UUID cardOwnerId = null;
    private PillField cardNameField = null;
    private boolean cardNameEditing = false;
    private boolean talkFinderOpen = false;
    private PillField talkFinderField = null;

    /**
     * These fields hold the shared MarcasDoMensageiro sets themselves, so changes made through
     * them are seen everywhere those sets are used.
     */
    private final Set<String> hushed = MarcasDoMensageiro.CALADAS;

    private final Set<String> stuck = MarcasDoMensageiro.FIXADAS;

    private boolean reelFansOpen = false;

    private final Set<String> walled = MarcasDoMensageiro.BLOQUEADOS;

    private final Set<UUID> savedMsgs = MarcasDoMensageiro.FAVORITAS;

    private Scene prefsBackScene = Scene.INBOX;

    private static final int[] FEED_TONES = { -14801870, -13808754, -12682246, -9679888, -6599184, -2079620, -1546933,
            -1005253, -15554945 };

    private GalleryPhoto outboundPhoto = null;

    private String crewNameSeed = "";
    private String writerDraft = "";
    private final Map<String, String> draftByConvo = new HashMap<>();

    /**
     * Order must match Scene.rail: 0 list, 1 talk, 2 info.
     */
    private final Motion.Scroll[] rails = { listRail, talkRail, infoRail };

    private Motion.Scroll railOf(Scene sp) { return sp.rail < 0 ? null : rails[sp.rail]; }

    /**
     * Snaps without animating, then mirrors the targets so this frame's offsets already use the
     * new position.
     */
    private void jumpRail(Motion.Scroll r, int v) { r.snap(v); mirrorTargets(); }

    private final EnumMap<Scene, Brush> brushes = new EnumMap<>(Scene.class);
    private final EnumMap<Scene, Tap> taps = new EnumMap<>(Scene.class);

    private static final int SELF_CARD_H = 66;
    private static final int FEED_SECTION_H = 22;
    private static final int FEED_ROW_H = 56;
    private static final int DIAL_SECTION_H = 22;
    private static final int EMOJI_STRIP_H = 15;
    private static final int BALL_WIDTH_PCT = 72;
    private static final int START_CREW_H = 52;
    private static final int START_DIAL_H = 58;
    private static final int START_SECTION_H = 22;
    private static final int CREW_HERO_H = 108;
    private static final int CREW_TOOLS_H = 40;

    private void bind(Scene sc, Brush b, Tap t) { brushes.put(sc, b); taps.put(sc, t); }

    private void wireScenes() {
        bind(Scene.INBOX,       this::paintInbox,       this::tapInbox);
        bind(Scene.FEED,        this::paintFeed,        this::tapFeed);
        bind(Scene.DIALER,      this::paintDialer,      this::tapDialer);
        bind(Scene.SOLO,        this::paintDm,          this::tapDm);
        bind(Scene.CREW,        this::paintCrew,        this::tapCrew);
        bind(Scene.START,       this::paintStart,       this::tapStart);
        bind(Scene.CREW_NEW,    this::paintCrewNew,     this::tapCrewNew);
        bind(Scene.CREW_INFO,   this::paintCrewInfo,    this::tapCrewInfo);
        bind(Scene.CREW_INVITE, this::paintCrewInvite,  this::tapCrewInvite);
        bind(Scene.CREW_RENAME, this::paintCrewRename,  this::tapCrewRename);
        bind(Scene.CREW_MEMBER, this::paintCrewMember,  this::tapCrewMember);
        bind(Scene.MSG_MENU,    this::paintMsgMenu,     this::tapMsgMenu);
        bind(Scene.MSG_TWEAK,   this::paintMsgTweak,    this::tapMsgTweak);
        bind(Scene.POST,        this::paintPost,        this::tapPost);
        bind(Scene.REEL,        this::paintReel,        this::tapReel);
        bind(Scene.CARD,        this::paintCard,        this::tapCard);
        bind(Scene.ASK,         this::paintAsk,         this::tapAsk);
        bind(Scene.CLIP,        this::paintClip,        this::tapClip);
        bind(Scene.RELAY,       this::paintRelay,       this::tapRelay);
        bind(Scene.PREFS,       this::paintPrefs,       this::tapPrefs);
        bind(Scene.SAVED,       this::paintSaved,       this::tapSaved);
    }

    private void mirrorTargets() {
        // Rounded targets, not current values, so code running after a jump sees where the rail is
        // going.
        listOff = Math.round(listRail.target());
        talkOff = Math.round(talkRail.target());
        infoOff = Math.round(infoRail.target());
    }

    private float heat(int slot, boolean hot) {
        // Reporting a hot slot only takes effect at the next render, which is one frame of
        // latency.
        if (hot) hotSeen = slot;
        // The incoming slot follows the fade value and the outgoing slot follows its complement;
        // every other slot is 0.
        if (slot == hotId) return hotFade.get();
        if (slot == coldId) return 1f - hotFade.get();
        return 0f;
    }

    private int rowFill(int slot, boolean hot) {
        float k = heat(slot, hot);
        // Near-zero heat skips the blend and returns plain PANE.
        return k <= 0.01f ? PANE : blend(PANE, PANE_HI, Math.round(k * 255));
    }

    // Hover slot id unique per scene, channel and index.
    private int heatId(int channel, int index) {
        // INBOX (ordinal 0), channel 2, index 5 gives 100003 + 1954 + 6 = 101963. With
        // non-negative channel and index the id is at least 100004, so it never collides with 0,
        // which means nothing is hovered.
        return (scene.ordinal() + 1) * 100003 + channel * 977 + index + 1;
    }

    /**
     * Pushes a pose and scales to 97 % around cx, cy only while a press is held on a hot item.
     * Pass the returned flag to squeezeOff so the push and pop stay paired.
     */
    private boolean squeezeOn(AppContext ui, boolean hot, int cx, int cy) {
        if (!holding || !hot || Motion.reduced()) return false;
        ui.graphics().method_51448().method_22903();
        Motion.scaleAround(ui.graphics(), cx, cy, 0.97f);
        return true;
    }

    private void squeezeOff(AppContext ui, boolean opened) {
        if (opened) ui.graphics().method_51448().method_22909();
    }

    /**
     * Text field drawn inside a pill. With soNumero set, every method_1867 call keeps only what
     * Numbers.soDigitos returns.
     */
    private static final class PillField extends TextField {
        int coverArgb = -14407112;
        boolean soNumero = false;
        @Override public void method_1867(String text) {
            super.method_1867(soNumero ? Numbers.soDigitos(text) : text);
        }
        PillField(class_327 font, int x, int y, int width, int height,
                  class_2561 placeholder, DeviceTheme theme) {
            super(font, x, y, width, height, placeholder, theme);
            transparentBg = true;
            method_47404(null);
        }
        @Override public void method_48579(class_332 graphics, int mx, int my,
                                            float partialTicks) {
            // Draws after the superclass so the cover lies on top of the 1 px bottom line.
            super.method_48579(graphics, mx, my, partialTicks);
            // Covers the field's bottom edge line with the pill colour.
            graphics.method_25294(method_46426(), method_46427() + method_25364() - 1,
                    method_46426() + method_25368(), method_46427() + method_25364(), coverArgb);
        }
    }

}
