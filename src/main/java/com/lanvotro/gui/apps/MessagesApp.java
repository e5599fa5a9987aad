package com.lanvotro.gui.apps;

import com.lanvotro.client.MarcasDoMensageiro;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.chat.ChatMessage;
import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.DeviceTheme;
import com.lanvotro.gui.Motion;
import com.lanvotro.gui.widgets.TextField;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class MessagesApp extends AppScreen {

    /** Text field painted in the pill look. */
    private static final class PillField extends TextField {
        int coverArgb = -14407112;
        /** Only the digits of what is typed or pasted. */
        boolean soNumero = false;

        @Override
        public void insertText(String texto) {
            // With soNumero set, only the digits from any typed or pasted text reach the field.
            super.insertText(soNumero ? Numbers.soDigitos(texto) : texto);
        }

        PillField(Font font, int ax, int ay, int aw, int ah,
                  Component hint, DeviceTheme theme) {
            super(font, ax, ay, aw, ah, hint, theme);
            // The base field's own background is turned off; the pill behind it is drawn by the
            // app.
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
    private int SHELL = -15789544;
    private int PANE = -15065302;
    private int PANE_HI = -14407112;
    private int MINE_FILL = -14227838;
    private int THEIRS_FILL = -14407112;
    private int INK = -657413;
    private int INK_SOFT = -6050628;
    private int INK_FAINT = -8813670;
    private int HUE = -14227838;        // the one accent
    private int HUE_INK = -14227838;    // that accent, as text on surfaces
    private int LIVE_INK = -13315175;   // online green, as text
    private int ON_HUE = -16052202;     // ink that sits on top of HUE
    private int HYPER = -10832641;      // read-receipt blue
    private int DANGER = -42401;
    private int PENDING_DOT = -14227838;
    private int LIVE = -13315175;
    private int RAIL_OFF = -12959150;

    /** Per-frame palette: accent from the theme, surfaces and ink by light/dark. */
    private void resolvePalette(AppContext ui) {
        DeviceTheme theme = ui.theme();
        HUE = corDeDestaque(theme);
        // Bright accents (luma above 0.55) get the dark ink on top, darker ones get white (-1), so
        // text on HUE keeps contrast.
        ON_HUE = relLuma(HUE) > 0.55f ? -16052202 : -1;

        if (theme.dark) {
            SHELL = -15789544;
            PANE = -15065302;
            PANE_HI = -14407112;
            INK = theme.onSurface;
            INK_SOFT = -6050628;
            INK_FAINT = -8813670;
            RAIL_OFF = -12959150;
        } else {
            SHELL = -657414;
            PANE = -1;
            PANE_HI = -1446412;
            INK = -15658216;
            INK_SOFT = -10787726;
            INK_FAINT = -7695453;
            RAIL_OFF = -3748392;
        }

        MINE_FILL = HUE;
        // Light mode uses its own fill for the other side's bubbles instead of PANE_HI, so they
        // stand apart from the page.
        THEIRS_FILL = theme.dark ? PANE_HI : -2103825;
        PENDING_DOT = HUE;
        LIVE = -13315175;
        DANGER = -42401;
        HYPER = theme.dark ? -10832641 : -16025392;

        // HUE doubles as text on the page background, so light mode gets a darker
        // variant that still reads as the same colour.
        HUE_INK = theme.dark ? HUE : sinkForLight(HUE);
        LIVE_INK = theme.dark ? LIVE : sinkForLight(LIVE);
    }

    /** Rec.709 luma weights, applied to the gamma-encoded channels. */
    private static final float[] LUMA_W = {0.2126f, 0.7152f, 0.0722f};

    /** Layout heights, in GUI pixels. */
    private static final int TOPBAR_H = 48;   // app title bar (title + action buttons)
    private static final int CREST_H = 38;
    private static final int CONVO_BAR_H = 46; // avatar + name + status inside a convo
    private static final int PILLBAR_H = 30;   // deck pill row
    private static final int FINDER_H = 38;    // filter / finder bar
    private static final int CHAT_ROW_H = 56;  // one inbox row
    private static final int PICK_ROW_H = 48;  // one contact picker row
    private static final int TABBAR_H = 32;
    private static final int WRITER_H = 44;    // composer pill + send
    private static final int DATE_CHIP_H = 20;
    private static final int AUTHOR_TAG_H = 12; // sender name above a group bubble
    private static final int BUBBLE_PAD = 7;
    private static final int GLYPH_BTN_D = 24; // round title-bar glyph button
    private static final int WATCH_BAR_H = 24;
    private static final int WATCH_DOT_R = 8;

    /**
     * @param argb colour to darken
     * @return same packed layout, with luma scaled down to 0.4 when it is brighter.
     */
    private static int sinkForLight(int argb) {
        final float CAP = 0.4f;
        float lum = relLuma(argb);
        if (lum <= CAP) return argb;
        // Scaling every channel by CAP / lum keeps the hue and lands luma on 0.4; e.g. luma 0.8
        // gives fac 0.5, so a channel of 200 becomes 100.
        float fac = CAP / lum;
        int rgb = 0;
        for (int i = 0; i < LUMA_W.length; i++) {
            // Channel i sits at bit 16 - 8i: i=0 red (16), i=1 green (8), i=2 blue (0), matching
            // the order of LUMA_W.
            int chan = (argb >> (16 - (i << 3))) & 0xFF;
            rgb |= Math.round(chan * fac) << (16 - (i << 3));
        }
        // The input alpha is dropped: the result is always fully opaque.
        return 0xFF000000 | rgb;
    }

    /** @param argb packed colour. @return luma in 0..1 (for contrast tests). */
    private static float relLuma(int argb) {
        float acc = 0f;
        for (int i = 0; i < LUMA_W.length; i++) {
            // Luma is a weighted sum of gamma-encoded channels; white gives 0.2126 + 0.7152 +
            // 0.0722 = 1.0, black gives 0.
            acc += LUMA_W[i] * (((argb >> (16 - (i << 3))) & 0xFF) / 255f);
        }
        return acc;
    }

    /** Centre x of the {@code n}-th (0 = rightmost) round title-bar button. */
    private static int glyphBtnCx(int ax, int aw, int n) {
        // Buttons step left 28 px each from a centre 16 px inside the right edge; with GLYPH_BTN_D
        // 24 that leaves a 4 px gap. E.g. ax 0, aw 200: n=0 at 184, n=1 at 156.
        return ax + aw - 16 - n * 28;
    }

    /** y where a deck's scrolling lists begin (below title bar, optional finder and the pills). */
    private int inboxTop(int ay) {
        // The trailing 4 px is a gap under the pill row; opening the finder pushes the lists down
        // by FINDER_H.
        return ay + TOPBAR_H + (finderOpen ? FINDER_H : 0) + PILLBAR_H + 4;
    }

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

    private Scene scene = Scene.INBOX;
    private Deck deck = Deck.TALKS;
    private Sieve sieve = Sieve.EVERY;

    // Which chat is open in convo view.
    private String openDmNumber = null;
    private UUID openCrewId = null;

    // The message a message menu acts on.
    private UUID pickedMsgId = null;
    private String pickedMsgText = "";
    private boolean pickedMsgMine = false;
    private boolean pickedMsgInCrew = false;  // opened from a crew's convo
    private UUID pickedMsgCrewId = null;      // that crew
    private String pickedMsgNumber = null;
    private String pickedMsgKind = "text";

    // The crew member a profile popup is open over.
    private UUID pickedMemberId = null;
    private String pickedMemberName = "";

    // Author of the reel being viewed.
    private UUID reelAuthorId = null;

    // Which destructive action is asking for confirmation.
    private Peril periling = null;
    private String perilText = "";
    private Scene perilBackScene = Scene.INBOX;

    // Last cursor position.
    private int curMx = -999;
    private int curMy = -999;

    // Scroll rails for the three list timelines; listOff/talkOff/infoOff are
    // their per-frame draw offsets.
    private final Motion.Scroll listRail = new Motion.Scroll();
    private final Motion.Scroll talkRail = new Motion.Scroll();
    private final Motion.Scroll infoRail = new Motion.Scroll();
    private int listOff = 0;
    private int talkOff = 0;
    private int infoOff = 0;
    private int railTop = 0;
    private int railBottom = 0;

    // Scene-entry animation.
    private final Motion.Timer sceneAnim = new Motion.Timer();
    private Scene prevScene = null;
    private Deck prevDeck = null;

    // Hot-row crossfade: the row lit now, the row fading out, and the row seen hot this frame.
    private int hotId = 0;
    private int coldId = 0;
    private int hotSeen = 0;
    private final Motion.Value hotFade = new Motion.Value(1.0f, 110L, Motion.OUT_CUBIC);

    // Press-and-hold state.
    private boolean holding = false;
    private double holdX;
    private double holdY;
    private double dragDist = 0.0;
    private Scene holdScene = null;

    // Bubble entry times, send cue, read-tick warm-up times and count badge pops.
    private final HashMap<UUID, Long> bubbleBorn = new HashMap<>();
    private final Motion.Timer sendKick = new Motion.Timer();
    private final HashMap<UUID, Long> readMark = new HashMap<>();
    private final HashMap<String, long[]> countKick = new HashMap<>();

    private boolean finderOpen = false;       // the filter bar under the title bar
    private String finderText = "";
    private PillField writerField = null;     // inline composer pill in convo view
    private PillField tweakField = null;
    private PillField dialField = null;
    private PillField crewNameField = null;
    private PillField postField = null;       // post caption
    private PillField finderField = null;     // the filter bar's field

    private final LinkedHashSet<String> crewDraftNumbers = new LinkedHashSet<>();
    private final Map<String, UUID> readUpTo = new HashMap<>();
    private final Map<UUID, int[]> watchDots = new HashMap<>();
    private UUID lastTailId = null;
    private UUID lastHeadId = null;
    private int lastContentH = -1;
    private int lastCeiling = 0;

    private boolean talkFresh = true;
    private int historyAsked = 12;
    private UUID historyOwner = null;
    private boolean jumpToEnd = false;

    // Post composer: draft photo + chosen tone.
    private GalleryPhoto postPhoto = null;
    private int postToneIdx = 0;
    private long postFlashAt = 0L;

    private PillField reelReplyField = null;  // reel reply pill
    private UUID cardOwnerId = null;          // whose profile card is open; null = own
    private PillField cardNameField = null;   // profile name editor
    private boolean cardNameEditing = false;

    private boolean talkFinderOpen = false;
    private PillField talkFinderField = null; // its filter pill

    // hushed = muted chats; stuck = pinned chats.
    private final Set<String> hushed = MarcasDoMensageiro.CALADAS;
    private final Set<String> stuck = MarcasDoMensageiro.FIXADAS;

    private boolean reelFansOpen = false;

    // Blocked numbers.
    private final Set<String> walled = MarcasDoMensageiro.BLOQUEADOS;
    // Saved message ids, read by the SAVED scene.
    private final Set<UUID> savedMsgs = MarcasDoMensageiro.FAVORITAS;

    // Where PREFS returns to.
    private Scene prefsBackScene = Scene.INBOX;

    /** Background tones the post composer offers. */
    private static final int[] FEED_TONES = {
            -14801870, -13808754, -12682246, -9679888, -6599184,
            -2079620, -1546933, -1005253, -15554945
    };

    private GalleryPhoto outboundPhoto = null;
    private String crewNameSeed = "";
    private String writerDraft = "";

    // Per-chat drafts kept when you leave a convo mid-text.
    private final Map<String, String> draftByConvo = new HashMap<>();

    // Scroll rails indexed by Scene.rail.
    private final Motion.Scroll[] rails = {listRail, talkRail, infoRail};

    // The rail a scene scrolls, or null when it scrolls nothing.
    private Motion.Scroll railOf(Scene which) {
        // A negative rail means the scene scrolls nothing; any other value must be 0, 1 or 2 or
        // the array index throws.
        return which.rail < 0 ? null : rails[which.rail];
    }

    // Put a rail at a pixel position and mirror it into the draw offsets, with no tween.
    private void jumpRail(Motion.Scroll rail, int px) {
        rail.snap(px);
        // Offsets are copied from the targets at once, so the very next frame already draws at the
        // snapped position.
        mirrorTargets();
    }

    // Per-scene dispatch: each scene names a brush + tap in wireScenes().
    private final EnumMap<Scene, Brush> brushes = new EnumMap<>(Scene.class);
    private final EnumMap<Scene, Tap> taps = new EnumMap<>(Scene.class);

    private static final int SELF_CARD_H = 66;
    private static final int FEED_SECTION_H = 22;
    private static final int FEED_ROW_H = 56;
    private static final int DIAL_SECTION_H = 22;
    private static final int EMOJI_STRIP_H = 15;
    /** Chat-ball width as a percent of the usable area. */
    private static final int BALL_WIDTH_PCT = 72;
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
        listOff = Math.round(listRail.target());
        talkOff = Math.round(talkRail.target());
        infoOff = Math.round(infoRail.target());
    }

    // Row heat in 0..1. During the crossfade the outgoing and incoming rows are
    // both non-zero.
    private float heat(int slot, boolean hot) {
        // Only a row reported hot is recorded; render() reads hotSeen on the next frame to decide
        // whether the crossfade must restart.
        if (hot) hotSeen = slot;
        if (slot == hotId) return hotFade.get();
        if (slot == coldId) return 1f - hotFade.get();
        return 0f;
    }

    // The rest-to-lifted blend; at rest the answer is just PANE.
    private int rowFill(int slot, boolean hot) {
        float level = heat(slot, hot);
        // Below 0.01 heat the fill is exactly PANE, so resting rows skip the blend.
        return level <= 0.01f ? PANE : blend(PANE, PANE_HI, Math.round(level * 255f));
    }

    // Heat ids are scoped to the scene they live in.
    private int heatId(int channel, int index) {
        // The large prime stride per scene and 977 per channel keep ids from colliding as long as
        // index stays below 977 and channel below about 100; the +1 keeps every id non-zero,
        // because 0 means no hot row.
        return (scene.ordinal() + 1) * 100003 + channel * 977 + index + 1;
    }

    // Hold-to-squeeze: the pressed region shrinks 3% around (hub, flow) while held.
    private boolean squeezeOn(AppContext ui, boolean hot, int hub, int flow) {
        // When this returns true a pose was pushed; the caller must pass that result to squeezeOff
        // so the push and pop stay paired.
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
        if (!Motion.reduced() && msg.id() != null) {
            Long born = bubbleBorn.get(msg.id());
            if (born == null) {
                // A zero stamp marks a bubble that was already there when the chat opened, so it
                // shows at once rather than animating.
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
        // While the scene itself is entering, the bubble is drawn plainly so the two fades do not
        // stack.
        if (!(progress >= 1f) && !sceneAnim.running(200L)) {
            GuiGraphics gfx = ui.graphics();
            // A one-slot array lets the lambda hand back the value draw returns.
            int[] result = {flow};
            gfx.pose().pushPose();
            gfx.pose().translate(0f, (1f - progress) * 12f, 0f);
            // Alpha is floored at 0.06, so a just-born bubble is faint but never fully invisible.
            Motion.withAlpha(gfx, Math.max(0.06f, progress), () -> result[0] = draw.getAsInt());
            gfx.pose().popPose();
            return result[0];
        }
        return draw.getAsInt();
    }

    // A read tick warms from its stamp colour to HYPER over 260ms.
    private int readTint(ChatMessage msg, boolean read, int stampTint) {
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
        // With reduced motion, or a message with no id, the tick goes straight to the read colour.
        return HYPER;
    }

    // A count badge pops from 0.6 to 1.0 with an overshoot whenever its count changes.
    private float countPop(String slot, int hearts) {
        if (Motion.reduced()) return 1f;
        long[] state = countKick.get(slot);
        if (state == null) {
            // The first sighting only records the count with a zero stamp, so a badge does not pop
            // when it first appears.
            countKick.put(slot, new long[]{hearts, 0L});
            return 1f;
        }
        if (state[0] != hearts) {
            state[0] = hearts;
            state[1] = Motion.now();
        }
        if (state[1] == 0L) return 1f;
        // OUT_BACK overshoots past 1, so the scale briefly passes 1.0 before settling; at t=0 it
        // starts at 0.6.
        return 0.6f + 0.4f * Motion.OUT_BACK.apply(Motion.clamp((Motion.now() - state[1]) / 260f));
    }

    // Dim backdrop behind an overlay, fading in with the scene.
    private void overlayVeil(GuiGraphics gfx, int dimArgb) {
        // The fill spans 4096x4096 from the origin so it covers the whole GUI whatever the layout;
        // its alpha follows the 200ms scene entry.
        gfx.fill(0, 0, 4096, 4096, Motion.alpha(dimArgb, sceneAnim.t(200L, Motion.OUT_CUBIC)));
    }

    // Pushes a pose that slides and scales an overlay card in; the caller pops it.
    private void overlayRise(GuiGraphics gfx, int hub, int flow) {
        // The card rises from 26 px lower and grows from 94% to 100%; OUT_BACK lets it overshoot
        // slightly before settling.
        float progress = sceneAnim.t(280L, Motion.OUT_BACK);
        gfx.pose().pushPose();
        gfx.pose().translate(0f, (1f - progress) * 26f, 0f);
        Motion.scaleAround(gfx, hub, flow, 0.94f + 0.06f * progress);
    }

    // Fields stay hidden while a scene is entering.
    private void muteFieldsWhileEntering() {
        // Fields hide for 220ms, slightly longer than the 200ms content fade, since widgets are
        // drawn outside the faded pose.
        boolean visible = !sceneAnim.running(220L);
        for (PillField field : everyField()) {
            if (field != null) field.visible = visible;
        }
    }

    // Grab handle at the top of an overlay card.
    private void overlayGrip(GuiGraphics gfx, int cardX, int cardY, int cardW) {
        pill(gfx, cardX + (cardW - 36) / 2, cardY + 6, 36, 4, blend(PANE, INK_SOFT, 90));
    }

    /** The open chat's key, or null when no chat is open. */
    private String openConvoKey() {
        // The prefixes keep crew keys and phone-number keys apart in shared maps such as the
        // per-chat drafts; a crew takes precedence over a number.
        if (openCrewId != null) return "G:" + openCrewId.toString();
        if (openDmNumber != null && !openDmNumber.isEmpty()) return "P:" + openDmNumber;
        return null;
    }

    public MessagesApp() {
        super("Messages", 1);
        wireScenes();
    }

    @Override
    public void onOpen(AppContext ui) {
    }

    @Override
    public void onClose() {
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
        // jumpRail is used instead of plain snaps so the draw offsets are reset in the same step.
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
        return new PillField[]{
                writerField, tweakField, dialField, crewNameField, postField,
                reelReplyField, cardNameField, talkFinderField, finderField
        };
    }

    private void dropAllFields() {
        // Unhooking from the host screen only happens when a CelularScreen is showing; any failure
        // there is ignored.
        try {
            if (Minecraft.getInstance().screen instanceof CelularScreen host) {
                for (PillField f : everyField()) if (f != null) host.removeAppWidget(f);
                host.setFocusedWidget(null);
            }
        } catch (Throwable ignored) {
            // Best effort; the fields are dropped below regardless.
        }
        // The references are cleared even when unhooking failed, so the next scene builds fresh
        // fields.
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
        DeviceLayout layout = ui.layout();
        int ax = layout.screenX;
        // Content starts 22 px below the screen top, leaving room for the status strip above it.
        int ay = layout.screenY + 22;
        int aw = layout.screenW;
        // Height is floored at 40 px so a cramped layout never gives a zero or negative area.
        int ah = Math.max(40, layout.navBarY - ay);
        GuiGraphics gfx = ui.graphics();
        resolvePalette(ui);
        // Called every frame before any scene paints, so the shared mark sets belong to the
        // current owner.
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
        // Cleared before painting; rows that are hovered this frame set it again through heat().
        hotSeen = 0;

        // Scene entry: restart the animation when the scene or the deck changes.
        if (scene != prevScene || deck != prevDeck) {
            prevScene = scene;
            prevDeck = deck;
            sceneAnim.start();
        }

        // Offsets are read once per frame before painting, so every row in the frame uses the same
        // scroll position.
        listOff = listRail.getInt();
        talkOff = talkRail.getInt();
        infoOff = infoRail.getInt();

        // App-content surface.
        gfx.fill(ax, ay, ax + aw, ay + ah, SHELL);

        // Stray fields are pruned before the scene paints, so fields from a scene that was left
        // are not drawn this frame.
        pruneStrayFields(ui);

        // Non-modal scenes fade and rise in.
        float enter = sceneAnim.t(200L, Motion.OUT_CUBIC);
        // Modal scenes paint straight away; they bring in their own veil and card rise.
        if (enter >= 1f || scene.modal) {
            paintScene(ui, ax, ay, aw, ah, cursorX, cursorY);
        } else {
            gfx.pose().pushPose();
            gfx.pose().translate(0f, (1f - enter) * 20f, 0f);
            Motion.withAlpha(gfx, Math.max(0.06f, enter),
                    () -> paintScene(ui, ax, ay, aw, ah, cursorX, cursorY));
            gfx.pose().popPose();
        }
        // Runs after painting so fields created during this frame's paint are hidden too.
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
        // A null or blank number is ignored and leaves the current scene unchanged.
        if (digits == null || digits.isBlank()) return;
        // Clearing the crew matters because openConvoKey checks the crew id first.
        openCrewId = null;
        openDmNumber = digits;
        scene = Scene.SOLO;
        jumpRail(talkRail, 0);
        jumpToEnd = true;
        // Clearing the entry and read stamps, and resetting the talk track, keeps the previous
        // chat's animations and history from carrying over.
        bubbleBorn.clear();
        readMark.clear();
        resetTalkTrack();
    }

    /** Opens the own profile card on the Moments deck. */
    public void openOwnProfile() {
        deck = Deck.MOMENTS;
        // A null card owner means the card shows the user's own profile.
        cardOwnerId = null;
        scene = Scene.CARD;
    }

}
