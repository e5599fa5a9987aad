/*
 * Draws and drives a phone social app from the synced snapshot. Each render reloads the palette,
 * adopts a new snapshot (which expires the optimistic flips), then paints one screen picked by the
 * overlay flags and the dock page, recording hit rects into fields and lists as it goes. Input has
 * two phases. mouseClicked records a possible drag, mouseDragged scrolls the active roll, and
 * mouseReleased routes a tap through routeTap when the pointer moved six pixels or less. Tap
 * handlers reuse the same geometry helpers as painting and turn a frame y into a content y by
 * adding the roll target. Text fields are mounted into the phone screen lazily and released when
 * their page goes away, so a non-null field slot also means "mounted".
 */
package fab.celular.gui.apps;

import fab.celular.client.DeviceClient;
import fab.celular.client.SocialLeitura;
import fab.celular.data.DeviceView;
import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.data.social.SocialComment;
import fab.celular.data.social.SocialDm;
import fab.celular.data.social.SocialDmThread;
import fab.celular.data.social.SocialPost;
import fab.celular.data.social.SocialProfile;
import fab.celular.gui.AppContext;
import fab.celular.gui.Avatars;
import fab.celular.gui.CelularScreen;
import fab.celular.gui.DeviceLayout;
import fab.celular.gui.DeviceTheme;
import fab.celular.gui.Fonts;
import fab.celular.gui.ImageCache;
import fab.celular.gui.Motion;
import fab.celular.gui.widgets.PhotoPicker;
import fab.celular.gui.widgets.TextField;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4068;
import net.minecraft.class_638;

/* Social: the server feed, search, alerts, direct messages and profiles. It draws the synced
 * snapshot (redeSocial() — profile, feed, dms) and writes only through DeviceClient; likes,
 * reposts and follows flip optimistically until the next snapshot confirms or drops them.
 *
 * <p>Navigation: a 5-slot dock (Home/Search/Alerts/Chats/Profile) plus overlay pages (post,
 * chat, compose, editor, following list) that Escape closes one layer at a time. */
public final class SocialApp extends AppScreen {

    // ---- palette: dark values by default, reloaded from the phone theme every frame.
    private int cBg      = 0xFF0F1218;
    private int cCard    = 0xFF1A1F2A;
    private int cCardHi  = 0xFF242A38;
    private int cDiv     = 0xFF2C3342;
    private int cText    = 0xFFF5F7FB;
    private int cMuted   = 0xFFA3ACBC;
    private int cAccent  = 0xFF3CB4FF;
    private int cAccentHi = 0xFF64C6FF;
    private int cOnAccent = 0xFF06131C;
    private int cHover    = 0xFF242A38;
    private int cLike     = 0xFFFF4D8D;
    /**
     * cardBox reads darkUi to decide whether opaque cards get a drop shadow. loadPalette sets it
     * at the start of each render, before any card is drawn.
     */
    private boolean darkUi = true;
    private int cRepost   = 0xFF34D399;

    // ---- shell geometry: the chrome is derived from the frame every frame.
    private static final int TOPBAR_H  = 48;   // brand strip pinned at the top of the frame
    private static final int LANE_H    = 28;   // the segmented lane track under the topbar
    private static final int DOCK_H    = 36;   // the 5-slot pill dock's height
    private static final int SHELL_H   = 20;   // the band along the frame's foot
    /**
     * The FAB size is also the tap square in mouseClicked, tapStream and tapInbox, so what is
     * painted and what is hit stay the same size.
     */
    private static final int FAB_D     = 44;   // compose FAB diameter
    private static final int INPUT_H   = 40;   // pinned chat / reply bar height

    /** Chrome y-geometry for a frame at {@code y}: the dock pill's top, the rail's end (a breath
     *  above the dock) and the streams' top (under the lane track). */
    private static int dockTop(int y, int h) { return y + h - SHELL_H - DOCK_H; }

    /**
     * Scrolling content is clipped 6px above the dock, and drawDock repaints that gap with the
     * background. Example: a frame at y=40 with h=300 puts the dock top at 40+300-20-36=284 and
     * the rail bottom at 278.
     */
    private static int railBottom(int y, int h) { return dockTop(y, h) - 6; }

    private static int laneTop(int y) { return y + TOPBAR_H; }

    /**
     * Streams start under the 48px top bar, the 28px lane track and an 8px gap; for y=40 that is
     * 40+48+28+8=124. Alerts and the feed share this top.
     */
    private static int streamTop(int y) { return laneTop(y) + LANE_H + 8; }

    /**
     * The FAB sits 12px in from the frame's right edge; for x=0 and w=200 its left edge is
     * 200-44-12=144.
     */
    private static int fabX(int x, int w) { return x + w - FAB_D - 12; }

    /**
     * The FAB floats 10px above the dock; with the example dock top of 284 it spans y 230 to 274.
     */
    private static int fabY(int y, int h) { return dockTop(y, h) - FAB_D - 10; }

    /**
     * The pinned chat or reply bar occupies the foot area instead of the dock; e.g.
     * 40+300-20-40=280 for the example frame. hitSend, sendY and the bar fields all measure from
     * here.
     */
    private static int inputTop(int y, int h) { return y + h - SHELL_H - INPUT_H; }

    /** Palette from the phone theme: dark or light surfaces, accent taken from the theme. */
    private void loadPalette(DeviceTheme t) {
        // Runs at the top of each render, so a theme switch shows on the very next frame. darkUi
        // must be set before cardBox runs.
        darkUi = t.dark;
        this.cBg        = t.dark ? 0xFF0F1218 : 0xFFF5F7FA;
        this.cCard      = t.dark ? 0xFF1A1F2A : 0xFFFFFFFF;
        this.cCardHi    = t.dark ? 0xFF242A38 : 0xFFEDF0F5;
        this.cDiv       = t.dark ? 0xFF2C3342 : 0xFFDCE1EA;
        this.cText      = t.dark ? 0xFFF5F7FB : 0xFF111318;
        this.cMuted     = t.dark ? 0xFFA3ACBC : 0xFF5B6472;
        this.cAccent    = corDeDestaque(t);
        // In light mode the hover fill is the accent mixed 90% toward the card color, a faint
        // tint. Dark mode reuses the raised card color instead.
        this.cHover     = t.dark ? cCardHi : mix(cAccent, cCard, 0.90f);
        this.cAccentHi  = brighten(cAccent, 26);
        // Ink on accent fills flips to the dark value when the accent's weighted luminance is
        // above 140 of 255. Example: 0xFFFFFF00 gives (255*299+255*587)/1000 = 225, so the ink is
        // dark.
        this.cOnAccent  = lumaOf(cAccent) > 140 ? 0xFF06131C : 0xFFFFFFFF;
        this.cLike      = 0xFFFF4D8D;
        this.cRepost    = 0xFF34D399;
    }

    /**
     * Per-mille weights 299/587/114 on red, green and blue; the alpha byte is ignored and the
     * result stays in 0..255.
     */
    private static int lumaOf(int argb) {
        return (((argb >> 16) & 0xFF) * 299 + ((argb >> 8) & 0xFF) * 587 + (argb & 0xFF) * 114) / 1000;
    }

    /** Raises each RGB channel by {@code n}, keeping the alpha. */
    private static int brighten(int argb, int n) {
        // Starts from the alpha byte alone and ORs in each raised channel. Each channel is clamped
        // at 255 so it cannot carry into its neighbour. Example: 0xFF3CB4FF raised by 26 gives
        // channels 0x56, 0xCE and 0xFF (clamped).
        int out = argb & ~0xFFFFFF;
        for (int s = 16; s >= 0; s -= 8) out |= Math.min(255, ((argb >>> s) & 0xFF) + n) << s;
        return out;
    }

    /** A feature card: rounded fill, with a soft drop shadow in light mode for opaque cards. */
    private void cardBox(class_332 g, int x, int y, int w, int h, int color) {
        // Only light mode with a fully opaque color gets the shadow, so the translucent ghost
        // cards in drawBlank skip it. Two 1px bands below the bottom edge, inset 10px and 16px,
        // fade out downward.
        if (!darkUi && (color >>> 24) == 0xFF) {
            g.method_25294(x + 10, y + h, x + w - 10, y + h + 1, 0x14000000);
            g.method_25294(x + 16, y + h + 1, x + w - 16, y + h + 2, 0x09000000);
        }
        // Every card uses radius 12; maskCorners and carveAvatar do their own corner math rather
        // than calling this.
        roundedPanel(g, x, y, w, h, 12, color, 0);
    }

    /** Rounded rect in any ARGB, built from scanline fills. */
    protected static void softPanel(class_332 g, int x, int y, int w, int h, int radius, int argb) {
        // A zero or negative size draws nothing.
        if (w <= 0 || h <= 0) return;
        // The radius is clamped to half the shorter side, so a 20px-tall panel asked for radius 12
        // gets radius 10 and becomes a capsule.
        int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        // One fill covers the middle band between the rounded rows; the loop adds r single-pixel
        // rows at the top and at the bottom.
        g.method_25294(x, y + r, x + w, y + h - r, argb);
        for (int i = 0; i < r; i++) {
            // The inset for row i comes from a circle of radius r. The outermost row (i=0) gets
            // the largest inset and the row next to the band gets none. For r=4, i=0: 4 -
            // sqrt(16-9) = 1.35, rounded to 1.
            int ins = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            g.method_25294(x + ins, y + i, x + w - ins, y + i + 1, argb);
            g.method_25294(x + ins, y + h - 1 - i, x + w - ins, y + h - i, argb);
        }
    }

    /** A full-height (pill/capsule) fill in any ARGB. */
    protected static void softPill(class_332 g, int x, int y, int w, int h, int argb) {
        // A radius of h/2 makes a capsule. softPanel clamps it to half the shorter side, so a pill
        // narrower than it is tall becomes a circle or a rounded square.
        softPanel(g, x, y, w, h, h / 2, argb);
    }

    /** A solid circle in any ARGB. */
    protected static void fillCircle(class_332 g, int cx, int cy, int r, int argb) {
        // A zero or negative radius draws nothing.
        if (r <= 0) return;
        for (int row = cy - r; row <= cy + r; row++) {
            int dy = row - cy;
            // The half-width of row dy comes from the circle equation. The top and bottom rows,
            // where it rounds to 0, are skipped; every other row spans 2*half+1 pixels centred on
            // cx.
            int half = (int) Math.round(Math.sqrt(r * r - dy * dy));
            if (half > 0) g.method_25294(cx - half, row, cx + half + 1, row + 1, argb);
        }
    }

    /** Text in the bold face. */
    private static void strong(AppContext ctx, String s, int x, int y, int c) {
        ctx.graphics().method_51433(Fonts.bold(), s, x, y, c, false);
    }

    /**
     * Widths of bold labels must come from the bold face. Centring code throughout calls this
     * rather than the regular font width.
     */
    private static int strongW(String s) { return Fonts.bold().method_1727(s); }

    /** {@code fit} for the bold face — clips a title to a pixel budget before it's drawn. */
    private static String clipStrong(String s, int maxPx) { return fit(Fonts.bold(), s, maxPx); }

    /** Ghost prompt for a text field: a muted hint shows iff the field's value is empty. */
    private void ghostText(AppContext ctx, TextField f, String hint, int x, int y) {
        // A null field draws no hint, so a prompt appears only once its field is mounted.
        String v = f == null ? null : f.method_1882();
        if (f != null && (v == null || v.isEmpty())) draw(ctx, hint, x, y, withAlpha(cMuted, 200));
    }

    /** The avatar cutout — corner pixels painted the banner's gradient row color so the
     *  avatar reads as knocked out of the cover. */
    private void carveAvatar(class_332 g, int x, int y, int d, int topY, int covH) {
        // The radius is at least 2, so very small avatars still get a cutout.
        int r = Math.max(2, d / 2);
        for (int i = 0; i < r; i++) {
            int ins = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            // Rows with no inset sit beside the straight sides and need no patch.
            if (ins <= 0) continue;
            // Each step paints the matching rows at the top and bottom on both sides, so four
            // corner slices per step.
            int rowT = y + i, rowB = y + d - 1 - i;
            // Each corner row samples the banner at its own y, so the patch blends into the
            // gradient, or into cBg where the row falls outside the cover.
            int bgT = bannerRow(rowT, topY, covH), bgB = bannerRow(rowB, topY, covH);
            g.method_25294(x, rowT, x + ins, rowT + 1, bgT);
            g.method_25294(x + d - ins, rowT, x + d, rowT + 1, bgT);
            g.method_25294(x, rowB, x + ins, rowB + 1, bgB);
            g.method_25294(x + d - ins, rowB, x + d, rowB + 1, bgB);
        }
    }

    /**
     * This is the same blend the profile and editor covers draw row by row. t runs from 0 at the
     * cover top to just under 1 at its bottom; e.g. row 36 of a 72px cover is an even
     * accent/background mix.
     */
    private int bannerRow(int row, int topY, int covH) {
        if (row < topY || row >= topY + covH) return cBg;
        return mix(cAccent, cBg, (float) (row - topY) / covH);
    }

    /** A round icon button: tinted glyph over a dim circle. */
    private void iconButton(AppContext ctx, class_2960 icon, int cx, int cy, int tint) {
        // A 12px-radius disc with the 12x12 glyph centred on (cx, cy); drawChat draws one at the
        // header's right edge.
        fillCircle(ctx.graphics(), cx, cy, 12, cCardHi);
        SocialIcons.blitTinted(ctx.graphics(), icon, cx - 6, cy - 6, 12, 12, tint);
    }

    // ---- hit rects measured by the last render and read by the next tap.
    private record Slot(int y, int h, int pillsY, UUID id) { }

    /**
     * A suggestion tile and its Follow button, both in content coordinates. Explore's followPills
     * reuse the record with the tile rect set equal to the button rect.
     */
    private record Suggest(String handle, int tileX, int tileY, int tileW, int tileH,
                           int btnX, int btnY, int btnW, int btnH) { }

    /**
     * Card or row hit rects from the last render, in content y and in draw order. slotAt returns
     * an index that tapExplore and tapInbox map back into lists built in the same order. pillsY is
     * where a card's action row starts; id is a post id, or a handle hash for people and chat
     * rows.
     */
    private final List<Slot> slots = new ArrayList<>();
    /**
     * Feed suggestion tiles, rebuilt by drawStream each frame and walked by tapStream.
     */
    private final List<Suggest> tiles = new ArrayList<>();
    /**
     * Explore follow buttons; drawExplore clears them before drawing the rows.
     */
    private final List<Suggest> followPills = new ArrayList<>();

    // ---- navigation: the 5-slot dock + overlays. `page` names the dock view behind any overlay.
    private enum Page { FEED, EXPLORE, ALERTS, INBOX, ME }

    /**
     * Overlays draw over the dock page without changing it, so closing an overlay returns to this
     * page.
     */
    private Page page = Page.FEED;
    private int homeLane = 0;       // FEED lanes: 0 = Server (all posts), 1 = Following
    private int alertLane = 0;      // ALERTS lanes: 0 = All, 1 = Replies
    private int profileLane = 0;    // ME lanes: 0 = Posts, 1 = Replies
    private String handleFilter = ""; // EXPLORE -> posts of one @handle
    /**
     * ownProfile also treats a guest handle equal to your own name as your own profile.
     */
    private String guestHandle = null; // null = your own profile; else another user's
    /**
     * drawChat matches this handle against thread handles ignoring case.
     */
    private String openChat = null; // INBOX -> open conversation handle
    private UUID openPostId = null; // a post's full page
    private boolean followListOpen = false; // ME's "Following" list overlay
    private boolean composerOpen = false;   // reused for new-post AND direct messages
    private boolean editorOpen = false;     // profile editor
    private boolean dmMode = false;         // compose is a DIRECT MESSAGE, not a post
    private String dmTarget = null;         // set to @handle; null = picking who to message
    // Frame coords of elements measured during render, read by the hit-tests.
    private int profileLaneY = 0;
    /**
     * Zero means the stat boxes have not been drawn yet, and tapProfile ignores the FOLLOWING box
     * until then.
     */
    private int statsY = 0;
    /**
     * Content y of the post page's pill row, written by drawPostPage and compared with the
     * scrolled tap y in tapPostPage.
     */
    private int postPillsY = 0;
    /**
     * The Back to top button from drawTail, in content coordinates; tapStream treats a width of 0
     * as no button.
     */
    private int tailBtnX = 0, tailBtnY = 0, tailBtnW = 0;
    /**
     * dmPicks and dmPickYs are parallel lists; tapComposer walks them up to the shorter length.
     */
    private final List<String> dmPicks = new ArrayList<>();     // picker rows drawn last frame,
    private final List<Integer> dmPickYs = new ArrayList<>();   // and their y positions

    // ---- text fields, mounted lazily and released when their page goes away.
    private TextField composerField = null;
    /**
     * Each slot is null while its widget is off the screen. release() detaches the widget and
     * returns null, so one assignment both frees and clears it.
     */
    private TextField replyField = null;
    private TextField chatField = null;
    private TextField handleField = null;
    private TextField queryField = null;
    private TextField joinNameField = null;
    private TextField joinBioField = null;
    private TextField editorBioField = null;

    // ---- picker drafts.
    private GalleryPhoto draftAvatar = null;
    private GalleryPhoto draftPhoto = null;          // post photo queued for the composer
    /**
     * The editor's picked photo. editorAvatarSet decides whether Save sends its pixels, so every
     * way of opening or closing the editor clears both.
     */
    private GalleryPhoto editorAvatar = null;
    private boolean editorAvatarSet = false;
    /**
     * True from the join request until a snapshot reports an account. While it is set, drawJoin
     * shows a scrim and tapJoin answers only Cancel.
     */
    private boolean joinPending = false;

    /** Optimistic flips for likes, reposts and follows, expired when a new snapshot arrives. */
    private final Otimista<UUID>   likeFlips     = new Otimista<>();
    private final Otimista<UUID>   boostFlips    = new Otimista<>();
    /**
     * Follow flips are keyed by the lower-cased handle, so different capitalisations of one handle
     * share a single entry.
     */
    private final Otimista<String> followFlips   = new Otimista<>();

    /** The last snapshot adopted; a new one expires the optimistic flips. */
    private DeviceView syncedView = null;

    // ---- motion.
    private final Motion.Scroll tabRoll = new Motion.Scroll();   // tab pages
    private final Motion.Scroll postRoll = new Motion.Scroll();  // the post page owns its own
    private Motion.Scroll roll = tabRoll;  // the roll currently scrolled
    /**
     * Written by rollNow inside beginRail. Hover tests in the same frame add it to the pointer y
     * to reach content coordinates.
     */
    private int rollPx = 0;                // rendered scroll offset of the active rail
    private final Motion.Timer pageAnim = new Motion.Timer();    // tab/lane transition clock
    /**
     * +1 slides the incoming page in from the right, -1 from the left; render offsets it by
     * (1-k)*20*pageDir.
     */
    private int pageDir = 1;
    private final Motion.Timer sheetAnim = new Motion.Timer();   // compose/editor rise
    private final Motion.Timer heartAnim = new Motion.Timer();   // the heart's pop on like
    /**
     * Only the post with this id shows the heart pop; liking another post moves the animation to
     * that post.
     */
    private UUID heartAnimId = null;
    private final Motion.Timer boostAnim = new Motion.Timer();   // the icon spin on repost
    private UUID boostAnimId = null;
    private final Motion.Value fabSink = new Motion.Value(0f, 110, Motion.OUT_CUBIC);     // FAB press-sink
    private final Motion.Value glow = new Motion.Value(0f, 100, Motion.OUT_CUBIC);        // hover energy
    private Object glowKey = null;       // which element owns the hover glow
    private final Motion.Value laneSlide = new Motion.Value(0f, 200, Motion.OUT_CUBIC);   // the lane pill's travel
    private int frameMx = -1, frameMy = -1; // the pointer as of the last render
    /**
     * Key, depth and lane order of the screen shown last frame. refreshPageAnim compares them with
     * screenId() to choose which transition to start.
     */
    private String prevKey = null;
    private int prevDepth = 0, prevOrder = 0;
    private SocialPost openPostCache = null; // last seen copy of the open post
    private String chatTailKey = null, postTailKey = null; // pin-to-bottom keys
    private boolean replySent = false;       // set on reply send, consumed by render
    /**
     * Press bookkeeping for telling a tap from a drag: the press point, the summed |dx|+|dy|
     * travel, whether a press is live, and whether its drag scrolls the rail.
     */
    private double touchX, touchY, touchRun; private boolean touching, touchRolls;

    public SocialApp() { super("Social", 3); }

    /** The post page scrolls its own roll; every other page scrolls the tab roll. */
    private void syncRoll() { roll = openPostId != null ? postRoll : tabRoll; }

    /** Opens the app on a thread: a post id lands on its page, anything else on that chat. */
    public void openFromRef(String ref) {
        // A null or blank ref does nothing and leaves the current page as it is.
        if (ref == null || ref.isBlank()) return;
        // Clears every earlier overlay and draft first, so the target is the only screen open.
        resetNavigation();
        tabRoll.snap(0f);
        try {
            // A parseable UUID opens that post's page. UUID.fromString throws
            // IllegalArgumentException for anything else, which is then taken as a chat handle.
            openPostId = UUID.fromString(ref);
            postRoll.snap(0f);
        } catch (IllegalArgumentException notAPost) {
            page = Page.INBOX;
            openChat = ref;
        }
        // Points roll at postRoll or tabRoll, whichever branch was taken.
        syncRoll();
    }

    // ---- frame ----

    private static int[] frame(AppContext ctx) {
        // The app frame starts 22px below the device screen top and runs to the screen bottom.
        DeviceLayout L = ctx.layout();
        int x = L.screenX, y = L.screenY + 22, w = L.screenW;
        // The height is never under 40px. render and each tap call this, so both work from the
        // same {x, y, w, h}.
        int h = Math.max(40, L.screenY + L.screenH - y);
        return new int[] {x, y, w, h};
    }

    private static List<SocialPost> feedOf(AppContext ctx) {
        return ctx.snapshot().redeSocial().feed();
    }

    private static boolean signedUp(AppContext ctx) {
        return ctx.snapshot().redeSocial().hasAccount();
    }

    /** A null post text reads as empty. */
    private static String textOf(SocialPost p) { return p.text() == null ? "" : p.text(); }

    private static boolean hasPhoto(SocialPost p) {
        // A post counts as having a photo only when its photo string passes
        // ImageCache.isPixelsString. cardHeight and drawCard both call this, so the measured
        // height matches what is drawn.
        return ImageCache.isPixelsString(p.photo());
    }

    private static void clipOff(AppContext ctx) {
        semRecorte(ctx);
    }

    /** Open the scissor over a scrolling rail and shift it by the current scroll. */
    private void beginRail(AppContext ctx, int x, int clipTopY, int w, int clipBotY) {
        class_332 g = ctx.graphics();
        // The clip is set in frame coordinates before the transform is pushed, so it stays put
        // while the content underneath moves.
        scissorLogical(ctx, x, clipTopY, x + w, clipBotY);
        g.method_51448().method_22903();
        // Shifts content up by the rendered scroll. rollNow also stores rollPx, which hover tests
        // in this frame rely on.
        g.method_51448().method_46416(0, -rollNow(), 0);
    }

    /** Close the rail: pop the transform + scissor and set the roll's span from the content end. */
    private void endRail(AppContext ctx, int contentEndY, int viewportBotY) {
        class_332 g = ctx.graphics();
        // Pops the transform pushed in beginRail first, then drops the clip.
        g.method_51448().method_22909();
        clipOff(ctx);
        // The unscrolled content end sets how far the roll may go, so each render refreshes the
        // span from what it actually drew.
        setRollSpan(contentEndY, viewportBotY);
    }

    /** Detach a widget; returns null so the caller's slot can clear in the same expression. */
    private static TextField release(TextField f) {
        // Returning null lets callers write field = release(field) and leave no stale reference
        // behind.
        if (f != null) dropWidget(f);
        return null;
    }

    private void dropAllFields() {
        // Detaches every mounted field; onClose uses it.
        composerField = release(composerField);
        replyField = release(replyField);
        chatField = release(chatField);
        handleField = release(handleField);
        queryField = release(queryField);
        joinNameField = release(joinNameField);
        joinBioField = release(joinBioField);
        editorBioField = release(editorBioField);
    }

    /** Reset every navigation and draft state together. */
    private void resetNavigation() {
        // Leaves text fields, rolls and measurements alone; callers release fields and snap rolls
        // themselves.
        page = Page.FEED;
        homeLane = 0; alertLane = 0; profileLane = 0;
        handleFilter = ""; guestHandle = null; openChat = null; openPostId = null;
        followListOpen = false; composerOpen = false; editorOpen = false;
        dmMode = false; dmTarget = null;
        draftAvatar = null; draftPhoto = null;
        editorAvatar = null; editorAvatarSet = false;
        joinPending = false;
        dmPicks.clear(); dmPickYs.clear();
    }

    private void forgetMeasurements() {
        // Clears the hit rects of the last frame so a stale rect cannot catch the first tap after
        // reopening.
        slots.clear(); tiles.clear(); followPills.clear();
        profileLaneY = 0;
        statsY = 0; postPillsY = 0;
        tailBtnX = 0; tailBtnY = 0; tailBtnW = 0;
    }

    @Override
    public void onClose() {
        // Teardown order: widgets, navigation, measurements, optimistic state, scroll, press and
        // animation state, then prevKey.
        dropAllFields();
        resetNavigation();
        forgetMeasurements();
        // syncedView is cleared too, so the first render after reopening counts as a new snapshot
        // and expires any leftover flips.
        likeFlips.limpar(); boostFlips.limpar(); followFlips.limpar(); syncedView = null;
        openPostCache = null; chatTailKey = null; postTailKey = null;
        tabRoll.snap(0f); postRoll.snap(0f); roll = tabRoll; rollPx = 0;
        touching = false; touchRolls = false;
        glowKey = null; glow.snap(0f); fabSink.snap(0f); laneSlide.snap(0f);
        heartAnimId = null; boostAnimId = null; heartAnim.stop(); boostAnim.stop();
        // With prevKey null, refreshPageAnim only records the first screen after reopening and
        // starts no slide; onOpen starts its own forward slide.
        prevKey = null;
    }

    @Override
    public void onOpen(AppContext ctx) {
        // The first frame slides in forward.
        animatePage(1);
    }

    // ---- optimistic flips ----

    private void flipFollow(AppContext ctx, String handle) {
        // Passes the follow state from before the tap, with a timestamp, to followFlips.tocar. The
        // handle is lower-cased to match the key followsNow reads.
        followFlips.tocar(handle.toLowerCase(Locale.ROOT), followsNow(ctx, handle), System.currentTimeMillis());
    }

    private void flipLike(SocialPost p) {
        // Records the like state from before the tap, flips included, keyed by post id.
        likeFlips.tocar(p.id(), likedNow(p), System.currentTimeMillis());
    }

    private void flipBoost(SocialPost p) {
        boostFlips.tocar(p.id(), boostedNow(p), System.currentTimeMillis());
    }

    /** Like state with the pending flip applied. */
    private boolean likedNow(SocialPost p) { return likeFlips.aplicar(p.id(), p.likedByMe()); }

    /**
     * Repost state with the pending flip. repostTag and drawPills both read it, so an optimistic
     * repost also shows the "reposted by you" tag and grows the card by 14px at once.
     */
    private boolean boostedNow(SocialPost p) { return boostFlips.aplicar(p.id(), p.repostedByMe()); }

    /** Whether the caller is staff; gates the delete button and the delete action. */
    private static boolean canModerate(AppContext ctx) {
        // A missing snapshot counts as not staff.
        return ctx.snapshot() != null && ctx.snapshot().ehOlhoDaEquipe();
    }

    /** Follow state for a handle: the server's following list or the author's profile card,
     *  with the pending flip applied. */
    private boolean followsNow(AppContext ctx, String handle) {
        // A null or blank handle is never followed.
        if (handle == null || handle.isBlank()) return false;
        Set<String> roster = ctx.snapshot().redeSocial().followingUsernames();
        boolean server = false;
        // A null roster reads as empty, and names match ignoring case.
        for (String u : roster == null ? Set.<String>of() : roster) {
            if (u != null && u.equalsIgnoreCase(handle)) { server = true; break; }
        }
        // Falls back to the author's profile card when the roster does not list the handle.
        if (!server) {
            SocialProfile p = ctx.snapshot().redeSocial().authorProfile(handle);
            server = p != null && p.iFollow();
        }
        // A pending flip for the lower-cased handle overrides the server's answer.
        return followFlips.aplicar(handle.toLowerCase(Locale.ROOT), server);
    }

    private void avatarOf(AppContext ctx, String author, int x, int y, int size, int coverColor) {
        // No fallback id: an author without a profile card draws with a null id.
        avatarOf(ctx, author, null, x, y, size, coverColor);
    }

    /** An avatar: the known author's stored id and photo, else the fallback id. */
    private void avatarOf(AppContext ctx, String author, UUID fallbackId,
                          int x, int y, int size, int coverColor) {
        boolean known = author != null && !author.isBlank();
        // A blank or null author skips the profile lookup.
        SocialProfile card = known ? ctx.snapshot().redeSocial().authorProfile(author) : null;
        // The profile's own owner id and photo win. The fallback id is used only when no profile
        // card is found, and then with no photo.
        UUID id = card != null ? card.ownerId() : fallbackId;
        String photo = card == null ? null : card.photo();
        Avatars.draw(ctx, id, author, photo, x, y, size, coverColor);
    }

    // ---- formatting + small shared predicates ----

    private static final long[] AGE_DIV = {60, 60, 24};             // s->min->h->d
    /**
     * There is one more tag than divisors, so after dividing through all three the value is in
     * days.
     */
    private static final String[] AGE_TAG = {"s", "min", "h", "d"};
    private static final int PAD = 12;
    private static final int AVA = 36;
    private static final int LEAD = 11;
    private static final int BODY_CAP = 5;
    private static final int PILL_H = 22;

    /** Relative post age ("now" / "5min" / "3h" / "2d") from the game clock. */
    private static String ageLabel(long gameTime) {
        // Reads the client world's clock; with no world loaded the age works out as 0 seconds.
        class_638 world = class_310.method_1551().field_1687;
        // Clamped at 0, so a post stamped ahead of the local clock reads as "now". Dividing by 20
        // turns ticks into seconds.
        long t = world == null ? 0L : Math.max(0L, world.method_8510() - gameTime) / 20L; // ticks -> seconds
        // Anything under five seconds reads as "now".
        if (t < 5) return "now";
        int u = 0;
        // Divides while the value reaches the next unit's size. Example: 7500 s becomes 125 min,
        // then 2 h, and stops since 2 < 24, giving "2h". Integer division truncates.
        while (u < AGE_DIV.length && t >= AGE_DIV[u]) { t /= AGE_DIV[u]; u++; }
        return t + AGE_TAG[u];
    }

    private boolean isSelf(AppContext ctx, String author) {
        // A case-insensitive match against your profile's username; a blank author or a missing
        // profile is never self.
        SocialProfile p = ctx.snapshot().redeSocial().profile();
        return author != null && !author.isBlank() && p != null && p.username() != null
                && p.username().equalsIgnoreCase(author);
    }

    /** Capitalized display name from a handle, capped at 12 characters. */
    private static String nameOf(String handle) {
        // A null or blank handle shows as "User".
        if (handle == null || handle.isBlank()) return "User";
        // Only the first character is upper-cased before the 12-character cap; e.g.
        // "night_owl_builder" becomes "Night_owl_bu".
        String cap = Character.toUpperCase(handle.charAt(0)) + handle.substring(1);
        return cap.length() > 12 ? cap.substring(0, 12) : cap;
    }

    /** Removes a widget from the phone screen, if it is the open screen. */
    private static void dropWidget(class_4068 w) {
        // Acts only when the current screen is a CelularScreen. Any throwable is swallowed, so
        // release() does not throw from here.
        try {
            if (class_310.method_1551().field_1755
                    instanceof CelularScreen cs) cs.removeAppWidget(w);
        } catch (Throwable ignored) { }
    }

    /** Rail inset off the frame's sides. */
    private static int railX(int x) { return x + 12; }

    /**
     * The rail spans the frame minus 12px on each side; for w=200 that is 176px.
     */
    private static int railW(int w) { return w - 24; }

    /** Text column inside a card, after the avatar. */
    private static int textColX(int x) { return railX(x) + 12 + 36 + 10; }

    /** Square photo size inside a card, capped at 150. */
    private static int photoBox(int w) { return Math.min(railW(w) - 24, 150); }

    /**
     * Card width inside its 12px padding. Body wrapping and the pill row share it, so text and the
     * right-aligned view count end at the same edge; for w=200 that is 176-24=152.
     */
    private static int pillRowW(int w) { return railW(w) - 24; }

    // ---- wrapping ----

    private static List<String> layoutText(AppContext ctx, String text, int maxWidth, int maxLines) {
        // Greedy wrapping: take the longest prefix that fits, then strip leading spaces from the
        // rest. It stops at maxLines, and any text beyond that is not shown.
        List<String> lines = new ArrayList<>();
        // Null text wraps as empty and yields no lines.
        String rest = text == null ? "" : text.trim();
        while (lines.size() < maxLines && !rest.isBlank()) {
            int n = breakAt(ctx, rest, maxWidth);
            // A zero-length break, when not even the first character fits, ends the wrap instead
            // of looping.
            if (n <= 0) break;
            lines.add(rest.substring(0, n));
            if (n >= rest.length()) break;
            rest = rest.substring(n).stripLeading();
        }
        return lines;
    }

    /** Longest prefix that fits {@code maxWidth}, found by binary search; breaks at the last
     *  space when that keeps more than half of the prefix. */
    private static int breakAt(AppContext ctx, String whole, int maxWidth) {
        int total = whole.length();
        // Text that fits whole needs no search.
        if (ctx.font().method_1727(whole) <= maxWidth) return total;
        int good = 0;
        // Binary search by falling powers of two. Each step grows good when the longer prefix
        // still fits, so good ends at the longest fitting length, given that width grows with
        // length.
        for (int step = Integer.highestOneBit(Math.max(1, total)); step > 0; step >>= 1)
            if (good + step <= total
                    && ctx.font().method_1727(whole.substring(0, good + step)) <= maxWidth) good += step;
        // Breaks at the last space at or before good when it lies past the halfway point,
        // otherwise cuts mid-word. With good=20, a space at 15 breaks at 15 (30 > 20), but a space
        // at 8 cuts at 20. With no space, -1 fails the test.
        int space = whole.lastIndexOf(' ', good);
        return space * 2 > good ? space : good;
    }

    // ---- post card geometry — shared by render and tap ----

    private int cardHeight(AppContext ctx, SocialPost p, int w) {
        // Must add up exactly as drawCard lays out: repost tag 14, header 12+36+4, body lines at
        // 11 each plus 4, photo plus 8, pills 22, pad 12. The feed stacks cards by this and
        // tapCard reads it back from the slots. A plain two-line post comes to 52+26+22+12 = 112.
        int h = 0;
        if (repostTag(p) != null) h += 14;
        h += 12 + 36 + 4;
        String body = textOf(p);
        if (!body.isBlank()) {
            h += layoutText(ctx, body, pillRowW(w), 5).size() * 11 + 4;
        }
        // The photo box is capped at 150px, as in drawCard.
        if (hasPhoto(p)) h += photoBox(w) + 8;
        h += 22;     // action pills
        h += 12;     // bottom pad
        return h;
    }

    /** The repost label for a card, or null when it isn't a repost. */
    private String repostTag(SocialPost p) {
        // Your own pending repost wins over the reposter name the server sent.
        if (boostedNow(p)) return "reposted by you";
        String by = p.repostedBy();
        // A null or blank reposter means an ordinary post with no tag.
        return by == null || by.isBlank() ? null : "reposted by @" + by;
    }

    /** Action pill order — one table for pillWidths (render) and pillX (tap). */
    private enum Act { REPLY, BOOST, LIKE }

    /**
     * This order is the left-to-right draw order and also the index into pillCounts and
     * pillWidths.
     */
    private static final Act[] ACTS = Act.values();

    private static int[] pillCounts(SocialPost p) {
        // Counts in Act order: replies, reposts, likes.
        return new int[] { p.commentCount(), p.repostCount(), p.likeCount() };
    }

    private static int viewsOf(SocialPost p) {
        // Derived rather than stored: the post's game time modulo 100 plus three per like.
        // Example: gameTime 12345 with 4 likes gives 45+12 = 57.
        return (int) (p.gameTime() % 100L) + p.likeCount() * 3;
    }

    private int[] pillWidths(AppContext ctx, SocialPost p) {
        // Each pill is 33px for padding and icon, plus the count's width and 4px when the count is
        // positive. A zero count leaves just the icon.
        int[] counts = pillCounts(p);
        int[] w = new int[ACTS.length];
        for (Act a : ACTS) {
            int c = counts[a.ordinal()];
            w[a.ordinal()] = 33 + (c > 0 ? ctx.font().method_1727(shortNum(c)) + 4 : 0);
        }
        return w;
    }

    private void drawPills(AppContext ctx, SocialPost p, int x, int y, int w, int pointerX, int pointerY) {
        class_332 g = ctx.graphics();
        // Reads state with pending flips, so a tapped pill recolors before the server answers.
        boolean boosted = boostedNow(p), liked = likedNow(p);
        int[] counts = pillCounts(p);
        int[] pillW = pillWidths(ctx, p);
        int icon = 13;
        for (Act act : ACTS) {
            int i = act.ordinal();
            // pillX sums the earlier widths plus 6px gaps; tapCard and tapPostPage do the same
            // sum.
            int px = pillX(x, pillW, i), pw = pillW[i];
            boolean active = (act == Act.BOOST && boosted) || (act == Act.LIKE && liked);
            // A pointerX of -1, as the post page passes, turns hover off.
            boolean hot = pointerX >= 0 && inside(pointerX, pointerY, px, y, pw, 22);
            int accent = switch (act) { case BOOST -> cRepost; case LIKE -> cLike; default -> cAccent; };
            int iconColor = (active || hot) ? accent : cMuted;
            // Active pills get a 40-alpha accent backing, hovered ones 26, idle ones the raised
            // card at 200.
            int back = active ? withAlpha(accent, 40) : (hot ? withAlpha(accent, 26) : withAlpha(cCardHi, 200));
            softPill(g, px, y, pw, 22, back);
            // Only the icon animates: a pop on like, a horizontal spin on repost.
            boolean liking = act == Act.LIKE && p.id().equals(heartAnimId) && heartAnim.started();
            boolean spinning = act == Act.BOOST && p.id().equals(boostAnimId) && boostAnim.started();
            // u is the 0..1 progress over 260ms. It is 1 when nothing animates, so the count draws
            // at full alpha.
            float u = liking ? heartAnim.t(260) : (spinning ? boostAnim.t(260) : 1f);
            int iconX = px + 10 + 6, iconY = y + 11;
            // Pushed before the per-icon transform so it applies to this icon only; popped right
            // after the blit.
            g.method_51448().method_22903();
            // The heart scales from 60% to full size along a spring curve.
            if (liking) Motion.scaleAround(g, iconX, iconY, 0.6f + 0.4f * heartAnim.t(260, Motion.SPRING));
            else if (spinning) {
                // spin = a horizontal scale through zero around the icon centre
                float scx = (float) Math.cos(2 * Math.PI * u);
                // scx = cos(2πu) goes 1, 0, -1, 0, 1 over the spin, so the icon passes through
                // zero width twice and ends the right way round. Translate, scale, translate back
                // makes the scale happen about the icon centre.
                g.method_51448().method_46416(iconX, iconY, 0);
                g.method_51448().method_22905(scx, 1f, 1f);
                g.method_51448().method_46416(-iconX, -iconY, 0);
            }
            SocialIcons.blitTinted(g, iconFor(act, liked), iconX - 6, iconY - 6, icon, icon, iconColor);
            g.method_51448().method_22909();
            // A zero count is not drawn, matching the narrower width from pillWidths.
            int n = counts[i];
            if (n > 0) {
                String num = shortNum(n);
                int nx = px + 10 + icon + 4, ny = y + 7;
                // During an animation the count fades in with the same progress u.
                if (liking || spinning) Motion.withAlpha(g, u, () -> draw(ctx, num, nx, ny, iconColor));
                else draw(ctx, num, nx, ny, iconColor);
            }
        }
        // view count, right-aligned at the end of the row
        int views = viewsOf(p);
        // The view count is right-aligned at x+w, with its 11px icon 15px to the left of the
        // number.
        if (views > 0) {
            String vc = shortNum(views);
            int vx = x + w - ctx.font().method_1727(vc);
            draw(ctx, vc, vx, y + 7, cMuted);
            SocialIcons.blitTinted(g, SocialIcons.VIEWS, vx - 15, y + 5, 11, 11, cMuted);
        }
    }

    private static class_2960 iconFor(Act act, boolean liked) {
        // The filled heart follows the like state with flips applied.
        return switch (act) {
            case REPLY -> SocialIcons.REPLY;
            case BOOST -> SocialIcons.REPOSTAR;
            case LIKE -> liked ? SocialIcons.LIKE_FILLED : SocialIcons.LIKE;
        };
    }

    /** X of pill {@code i} — shared by the pill row and the tap geometry. */
    private static int pillX(int x, int[] pillW, int i) {
        // Example: widths {33, 45, 50} put pill 0 at x, pill 1 at x+39 and pill 2 at x+90.
        int px = x;
        for (int k = 0; k < i; k++) px += pillW[k] + 6;
        return px;
    }

    // ---- the pill dock ----

    private static int dockSlotW(int w) { return (w - 16) / 5; }

    /** Tab label, shown for the active slot beside its glyph. */
    private static String dockLabel(Page p) {
        // The label only shows on the active slot, inside its accent seat.
        return switch (p) {
            case FEED -> "Home";
            case EXPLORE -> "Search";
            case ALERTS -> "Alerts";
            case INBOX -> "Chats";
            case ME -> "Profile";
        };
    }

    private class_2960 dockIcon(Page p) {
        return switch (p) {
            // Home's glyph is filled only while Home is the current tab.
            case FEED -> page == Page.FEED ? SocialIcons.HOME_FILLED : SocialIcons.HOME;
            case EXPLORE -> SocialIcons.SEARCH;
            case ALERTS -> SocialIcons.NOTIFICATIONS;
            case INBOX -> SocialIcons.MESSAGES;
            case ME -> SocialIcons.PROFILE;
        };
    }

    /** Unread count for a dock tab; only ALERTS and INBOX carry one. */
    private int unreadFor(AppContext ctx, Page p) {
        // Badge counts come from SocialLeitura. drawDock asks only for inactive slots, so an open
        // tab never shows its own badge.
        if (p == Page.INBOX) return SocialLeitura.conversasNaoLidas(ctx.snapshot().redeSocial());
        if (p == Page.ALERTS) return SocialLeitura.alertasNaoLidos(ctx.snapshot().redeSocial());
        return 0;
    }

    private void drawDock(AppContext ctx, int x, int y, int w, int h) {
        class_332 g = ctx.graphics();
        int dockY = dockTop(y, h);
        // Paints the background from 6px above the dock to the frame foot, hiding any rail content
        // in the gap railBottom leaves.
        g.method_25294(x, dockY - 6, x + w, y + h, cBg);
        pill(g, x + 8, dockY, w - 16, DOCK_H, cCard);
        // Five equal slots across the pill, which is 16px narrower than the frame; integer
        // division can leave up to 4px spare on the right. For w=200 each slot is 184/5 = 36px.
        int slotW = dockSlotW(w);
        int icon = 16, gap = 3;
        int iy = dockY + (DOCK_H - icon) / 2;
        for (Page p : Page.values()) {
            // sx is the centre of the slot.
            int sx = x + 8 + p.ordinal() * slotW + slotW / 2;
            class_2960 ic = dockIcon(p);
            boolean active = p == page;
            // The active slot grows into an accent seat holding glyph and label. It is capped at
            // the slot width plus 16, so it can spill 8px into each neighbour.
            if (active) {
                String label = dockLabel(p);
                int lw = strongW(label);
                int seatW = Math.min(slotW + 16, icon + lw + 22);
                int seat = sx - seatW / 2;
                pill(g, seat, dockY + 4, seatW, DOCK_H - 8, cAccent);
                SocialIcons.blitTinted(g, ic, seat + 8, iy, icon, icon, cOnAccent);
                strong(ctx, label, seat + 8 + icon + gap, dockY + 14, cOnAccent);
            } else {
                int glyphX = sx - icon / 2;
                SocialIcons.blitTinted(g, ic, glyphX, iy, icon, icon, cMuted);
                // Only inactive slots ask for an unread badge.
                int n = unreadFor(ctx, p);
                if (n > 0) {
                    // Counts above 99 read "99+".
                    String txt = n > 99 ? "99+" : String.valueOf(n);
                    int bw = Math.max(13, ctx.font().method_1727(txt) + 8);
                    int bx = glyphX + icon - 5, by = iy - 5;
                    // A card-colored rim 2px around the red badge separates it from the glyph
                    // under it.
                    softPill(g, bx - 2, by - 2, bw + 4, 17, cCard);
                    pill(g, bx, by, bw, 13, 0xFFFF5A5F);
                    drawCentered(ctx, txt, bx, by + 3, bw, 0xFFFFFFFF);
                }
            }
        }
    }

    // ---- taps ----

    private boolean tapDock(double mx, double my, int x, int y, int w, int h) {
        // Any tap inside the dock's vertical band returns true, side margins included, so it is
        // consumed and nothing under the dock reacts.
        int dockY = dockTop(y, h);
        if (my < dockY || my >= dockY + DOCK_H) return false;
        if (mx < x + 8 || mx >= x + w - 8) return true; // inside the dock band but in its margin
        // Slot index from the offset. Example: w=200, mx = x+100 gives (100-8)/36 = 2, which is
        // Alerts. The clamp below gives leftover pixels to the last slot.
        int i = (int) ((mx - (x + 8)) / dockSlotW(w));
        if (i < 0) return true;
        Page[] ps = Page.values();
        Page prev = page;
        page = ps[Math.min(i, ps.length - 1)];
        // Tapping Profile returns to your own profile on the Posts lane, even when Profile was
        // already the tab.
        if (page == Page.ME) { guestHandle = null; profileLane = 0; roll.snap(0f); }
        // Tab-specific state is dropped only when the tab actually changes.
        if (prev != page) leaveTab();
        return true;
    }

    /** Drop the overlay stack and any page-specific state when switching tabs. */
    private void leaveTab() {
        // Clears everything tied to the old tab: its fields, the guest profile, the open chat, the
        // editor, the post page, the composer and the Search filter, then scrolls to the top.
        if (page != Page.EXPLORE) queryField = release(queryField);
        if (page != Page.ME) guestHandle = null;
        if (page != Page.INBOX) { openChat = null; chatField = release(chatField); handleField = release(handleField); }
        // shutEditor also releases the bio field and drops any picked avatar.
        if (editorOpen) shutEditor();
        // Cleared directly without closePostPage, so the reply field stays until pruneFields
        // releases it on the next render.
        openPostId = null;
        composerOpen = false; dmMode = false; dmTarget = null;
        handleFilter = "";
        roll.snap(0f);
    }

    // ---- pinned bars ----

    /** The feed's brand strip: your avatar, the title and a post-count chip. It compresses as
     *  the feed scrolls. */
    private void drawFeedBar(AppContext ctx, int x, int y, int w) {
        class_332 g = ctx.graphics();
        g.method_25294(x, y, x + w, y + TOPBAR_H, cBg);
        SocialProfile prof = ctx.snapshot().redeSocial().profile();
        String self = prof == null ? null : prof.username();
        String who = self == null ? "" : self;
        // Collapse runs from 0 to 1 over the first 44px of scroll. Example: rollPx 22 gives 0.5, a
        // 25px avatar and a 1.375x title.
        float collapse = Motion.clamp(rollPx / 44f);
        int avaSize = Math.round(28 - 6 * collapse);
        int avaX = x + 12, avaY = y + (TOPBAR_H - avaSize) / 2;
        // Uses the device owner's id when there is no profile yet.
        Avatars.draw(ctx, prof == null ? ctx.ownerId() : prof.ownerId(), who.isBlank() ? "?" : who,
                prof == null ? null : prof.photo(), avaX, avaY, avaSize, cBg);
        ring(g, avaX + avaSize / 2, avaY + avaSize / 2, avaSize / 2 + 2, 2, withAlpha(cAccent, 150));
        drawScaled(g, Fonts.bold(), "Social", x + 50, y + Math.round(9 + 7 * collapse), 1.6f - 0.45f * collapse, cText);
        // The handle line fades with the collapse and is skipped once it is almost gone.
        if (collapse < 0.98f) {
            String sub = who.isBlank() ? "the server feed" : "@" + who;
            Motion.withAlpha(g, 1f - collapse, () -> draw(ctx, sub, x + 50, y + 29, cMuted));
        }
        int posts = ctx.snapshot().redeSocial().feed().size();
        // From 32 posts on, a plus is added, so 40 reads "40+ posts"; exactly one reads "1 post".
        String count = posts >= 32 ? posts + "+ posts" : posts + (posts == 1 ? " post" : " posts");
        // The chip is the text width plus 30px for the globe icon and padding, right-aligned 12px
        // from the edge.
        int chipW = ctx.font().method_1727(count) + 30;
        softPill(g, x + w - 12 - chipW, y + 13, chipW, 22, withAlpha(cCardHi, 220));
        SocialIcons.blitTinted(g, SocialIcons.GLOBE, x + w - 12 - chipW + 8, y + 18, 12, 12, cAccent);
        draw(ctx, count, x + w - 12 - chipW + 24, y + 20, cMuted);
        // a divider only once content scrolls under the bar
        if (collapse > 0.02f) g.method_25294(x, y + TOPBAR_H - 1, x + w, y + TOPBAR_H, withAlpha(cDiv, Math.round(220 * collapse)));
    }

    // ---- lane tracks ----

    private static final String[] FEED_LANES = {"Server", "Following"};
    private static final String[] ALERT_LANES = {"All", "Replies"};
    private static final String[] PROFILE_LANES = {"Posts", "Replies"};
    private static final class_2960[] FEED_LANE_ICONS =
            {SocialIcons.GLOBE, SocialIcons.PROFILE};
    /**
     * drawChat places its header avatar just after this chip width, so changing it moves both.
     */
    private static final int BACK_CHIP_W = 58;
    private static final int EXPLORE_ROW_H = 52;   // one person row
    private static final int ALERT_ROW_H = 62;     // one alert row
    private static final int CHAT_ROW_H = 60;      // one chat row
    private static final int FOLLOW_H = 56;        // one followed-handle row
    private static final int BANNER_H = 72;        // the profile page's banner
    private static final int BIG_AVA = 64;         // the overlapping profile avatar
    private static final int PROF_BTN_H = 30;      // follow / edit button
    private static final int STAT_BOX_H = 44;      // one counter box
    private static final int SEND_BTN_W = 92;      // composer send button
    private static final int NEXT_BTN_W = 88;      // the picker's "Continue" button
    private static final int PICK_ROW_H = 48;      // one recipient row
    private static final int SAVE_W = 68;          // the editor's save button
    private static final int EDITOR_COVER_H = 56;  // the editor's cover
    private static final int JOIN_AVA = 72;        // the onboarding avatar

    /** One half of the track's usable width. */
    private static int laneHalf(int w) { return (w - 24 - 8) / 2; }

    /** Two-lane segmented track. With {@code slide} the selection pill glides to the active lane;
     *  without it the pill sits on the active lane. */
    private void drawLaneBar(AppContext ctx, int x, int trackY, int w, int active, String[] lanes,
                             class_2960[] icons, Motion.Value slide) {
        class_332 g = ctx.graphics();
        int pillX = x + 12;
        int half = laneHalf(w);
        pill(g, pillX, trackY, w - 24, LANE_H, cCard);
        if (slide != null) {
            // slide.set(active) retargets the value to the lane index, and the pill eases between
            // 0 and one half-width.
            slide.set(active);
            pill(g, pillX + 4 + Math.round(slide.get() * half), trackY + 4, half, LANE_H - 8, cAccent);
        }
        // Draws two segments, so lanes, and icons when given, need at least two entries.
        for (int i = 0; i < 2; i++) {
            int segX = pillX + 4 + i * half;
            boolean selected = active == i;
            // Without a slide value the pill is drawn at the active lane with no motion.
            if (slide == null && selected) pill(g, segX, trackY + 4, half, LANE_H - 8, cAccent);
            int ink = selected ? cOnAccent : cMuted;
            int lw = strongW(lanes[i]);
            if (icons == null) {
                strong(ctx, lanes[i], segX + (half - lw) / 2, trackY + 10, ink);
            } else {
                // icon + label centred as one unit
                int ico = 12, gap = 4;
                // Centres the 12px icon, the 4px gap and the label as one unit in the half.
                int cx = segX + (half - lw - ico - gap) / 2;
                SocialIcons.blitTinted(g, icons[i], cx, trackY + 8, ico, ico, ink);
                strong(ctx, lanes[i], cx + ico + gap, trackY + 10, ink);
            }
        }
    }

    /** FEED lane bar (Server · Following). */
    private void drawLanes(AppContext ctx, int x, int y, int w) {
        // Only the feed's lane bar animates; Alerts and Profile pass null and get a static pill.
        drawLaneBar(ctx, x, laneTop(y), w, homeLane, FEED_LANES, FEED_LANE_ICONS, laneSlide);
    }

    /** Which lane a click on the track landed in, or -1. */
    private static int laneHit(double mx, double my, int x, int trackY, int w) {
        // The split is at the frame's midpoint, with the 12px margins excluded. The left half
        // returns 0, the right half 1, and anything outside the track -1.
        if (my < trackY || my >= trackY + LANE_H || mx < x + 12 || mx >= x + w - 12) return -1;
        return mx < x + w / 2.0 ? 0 : 1;
    }

    private boolean tapLanes(double mx, double my, int x, int y, int w) {
        int lane = laneHit(mx, my, x, laneTop(y), w);
        if (lane < 0) return false;
        // Unlike the Alerts and Profile lanes, the scroll is not reset here. The lane is part of
        // the screen key, so refreshPageAnim slides the page and settles the roll.
        homeLane = lane;
        return true;
    }

    /** A new snapshot expires the optimistic flips. */
    private void adoptSnapshot(AppContext ctx) {
        // Compares by identity: the same snapshot object means nothing new has arrived.
        DeviceView snap = ctx.snapshot();
        if (snap == syncedView) return;
        long now = System.currentTimeMillis();
        // All three flip lists are expired with the same timestamp before the new snapshot is
        // recorded.
        likeFlips.expirar(now); boostFlips.expirar(now); followFlips.expirar(now);
        syncedView = snap;
    }

    /** Once the account exists: drop the join fields and, after a pending signup, land on the
     *  feed with a welcome toast. */
    private void finishSignup(AppContext ctx) {
        // Runs every render once an account exists; after the first time the releases and the null
        // draft change nothing.
        joinNameField = release(joinNameField);
        joinBioField = release(joinBioField);
        draftAvatar = null;
        // The jump to the feed and the welcome toast happen only for a signup started here.
        if (!joinPending) return;
        joinPending = false;
        page = Page.FEED;
        homeLane = 0;
        roll.snap(0f);
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        boolean named = me != null && me.username() != null && !me.username().isBlank();
        ctx.screen().toast(named ? "Welcome to Social, @" + me.username() + "!" : "Welcome to Social!");
    }

    /** Release fields whose page is no longer shown. */
    private void pruneFields() {
        // Mirrors the draw dispatch: each field survives only while the screen that paints it is
        // up.
        if (page != Page.EXPLORE) queryField = release(queryField);
        // The handle field belongs to the DM picker alone: composer open, DM mode and no recipient
        // yet.
        if (!composerOpen || !dmMode || dmTarget != null) handleField = release(handleField);
        if (!composerOpen) composerField = release(composerField);
        if (openPostId == null) replyField = release(replyField);
        if (page != Page.INBOX || openChat == null) chatField = release(chatField);
        if (!editorOpen) editorBioField = release(editorBioField);
    }

    // ================= render =================

    @Override
    public void render(AppContext ctx, int mx, int my, float partial) {
        // Nothing draws until a snapshot with social data exists.
        if (ctx.snapshot() == null) return;
        if (ctx.snapshot().redeSocial() == null) return;
        // Order matters: palette and roll first, then the pointer and transition state, then the
        // snapshot, so all drawing below sees this frame's values.
        loadPalette(ctx.theme());
        syncRoll();
        frameMx = mx; frameMy = my;
        refreshPageAnim();
        adoptSnapshot(ctx);
        int[] r = frame(ctx);
        int x = r[0], y = r[1], w = r[2], h = r[3];
        ctx.graphics().method_25294(x, y, x + w, y + h, cBg);

        // Without an account the join form is the whole app, with no dock. Its fields are mounted
        // from routeTap, not here.
        if (!signedUp(ctx)) {
            drawJoin(ctx, x, y, w, h);
            return;
        }
        finishSignup(ctx);
        pruneFields();
        // Mounts the field of the topmost overlay only, in the same priority as the draw below.
        if (editorOpen) mountEditor(ctx);
        else if (composerOpen) mountComposer(ctx);
        else if (openPostId != null) mountReplyField(ctx);

        // Sheets (editor, composer) rise from below; pages slide horizontally in pageDir.
        class_332 gg = ctx.graphics();
        boolean sheet = editorOpen || composerOpen;
        // Sheets use an overshooting ease over 280ms with a quicker 200ms fade. Pages use one
        // 200ms curve for both offset and alpha.
        float k = sheet ? sheetAnim.t(280, Motion.OUT_BACK) : pageAnim.t(200, Motion.OUT_CUBIC);
        float op = sheet ? sheetAnim.t(200, Motion.OUT_CUBIC) : k;
        // Pages start 20px off in pageDir and slide in; sheets start 40px low and rise.
        int dx = sheet ? 0 : Math.round((1f - k) * 20 * pageDir);
        int dy = sheet ? Math.round((1f - k) * 40) : 0;
        Motion.withAlpha(gg, op, () -> {
            gg.method_51448().method_22903();
            gg.method_51448().method_46416(dx, dy, 0);
            // One screen draws per frame, topmost overlay first, then the dock page.
            if (editorOpen) drawEditor(ctx, x, y, w, h);
            else if (composerOpen) drawComposer(ctx, x, y, w, h);
            else if (openPostId != null) drawPostPage(ctx, x, y, w, h);
            else if (followListOpen) drawFollowList(ctx, x, y, w, h, mx, my);
            else switch (page) {
                case EXPLORE -> drawExplore(ctx, x, y, w, h, mx, my);
                case ALERTS -> drawAlerts(ctx, x, y, w, h, mx, my);
                case INBOX -> drawInbox(ctx, x, y, w, h);
                case ME -> drawProfile(ctx, x, y, w, h, mx, my);
                default -> drawStream(ctx, x, y, w, h, mx, my);
            }
            gg.method_51448().method_22909();
        });
        // Dock and FAB draw outside the animated transform, so they stay still during transitions.
        if (dockShown()) {
            drawDock(ctx, x, y, w, h);
            if (fabShown()) drawFab(ctx, x, y, w, h, mx, my);
        }
    }

    /** The compose FAB shows on the feed and on the chat list. */
    private boolean fabShown() {
        // The FAB is hidden while the following list covers the page.
        if (followListOpen) return false;
        return page == Page.FEED || (page == Page.INBOX && openChat == null);
    }

    private boolean dockShown() {
        // The post page, composer and editor have their own bars, and so does an open chat, so
        // none of them shows the dock.
        boolean overlay = editorOpen || composerOpen || openPostId != null;
        boolean chat = page == Page.INBOX && openChat != null;
        return !overlay && !chat;
    }

    /** Start a page transition: {@code dir} +1 = forward/deeper, -1 = back. */
    private void animatePage(int dir) {
        pageDir = dir;
        pageAnim.start();
    }

    // ---- page-transition identity ----

    private record ScreenId(String key, int depth, int lane) { }

    /**
     * Builds the identity refreshPageAnim compares. key names the exact screen; depth orders
     * layers (0 tab, 1 sub page, 2 post, 3 sheet); lane orders tabs and lanes together.
     */
    private ScreenId screenId() {
        int lane = switch (page) {
            case FEED -> homeLane; case EXPLORE -> 0; case ALERTS -> alertLane;
            case INBOX -> 0; case ME -> profileLane;
        };
        // Example: Alerts on its Replies lane gives 2*10+1 = 21.
        lane = page.ordinal() * 10 + lane;
        if (editorOpen) return new ScreenId("edit", 3, lane);
        // dmMode is in the key, so switching between a post and a DM counts as a new screen.
        if (composerOpen) return new ScreenId("compose:" + dmMode, 3, lane);
        if (openPostId != null) return new ScreenId("post:" + openPostId, 2, lane);
        if (followListOpen) return new ScreenId("follows", 1, lane);
        return switch (page) {
            case EXPLORE -> new ScreenId("search:" + handleFilter, 0, lane);
            case ALERTS -> new ScreenId("notif:" + alertLane, 0, lane);
            case INBOX -> openChat == null ? new ScreenId("dms", 0, lane)
                    : new ScreenId("dm:" + openChat, 1, lane);
            case ME -> new ScreenId("profile:" + guestHandle + ":" + profileLane,
                    guestHandle == null ? 0 : 1, lane);
            default -> new ScreenId("home:" + homeLane, 0, lane);
        };
    }

    /** Detect a screen change and start the matching transition: sheets rise, deeper pages
     *  slide forward, shallower ones back; lane switches follow lane order. */
    private void refreshPageAnim() {
        ScreenId id = screenId();
        // No change means running animations are left alone.
        if (id.key().equals(prevKey)) return;
        // Opening a sheet, or any key change while one is open, restarts the rise.
        if (composerOpen || editorOpen) sheetAnim.start();
        else if (prevKey != null) {
            // A deeper layer slides forward and a shallower one back. At equal depth the combined
            // tab-and-lane order decides: Home (0) to Alerts (20) slides forward, the reverse
            // slides back.
            boolean forward = id.depth() != prevDepth ? id.depth() > prevDepth
                    : id.lane() >= prevOrder;
            animatePage(forward ? 1 : -1);
            // Settles the roll at its target, so a fling from the old page does not carry into the
            // new one.
            roll.snap(roll.target());
        }
        // The first screen after opening is only recorded, with no slide.
        prevKey = id.key(); prevDepth = id.depth(); prevOrder = id.lane();
    }

    /** Hover glow: blends {@code rest} toward {@code hot2} for the one hovered element,
     *  restarting when a different key becomes hovered. */
    private int glowFill(boolean hot, Object key, int rest, int hot2) {
        // A newly hovered key restarts the glow from 0 toward 1, while the same key keeps easing.
        // With nothing hot the rest color returns, but the key stays, so hovering the same element
        // again does not restart the glow.
        if (hot && !key.equals(glowKey)) { glowKey = key; glow.snap(0f); glow.set(1f); }
        boolean live = hot && key.equals(glowKey);
        return live ? mix(rest, hot2, Motion.clamp(glow.get())) : rest;
    }

    /** The feed for the active lane: everything, or only posts by / reposted by followed people. */
    private List<SocialPost> streamOf(AppContext ctx) {
        List<SocialPost> feed = feedOf(ctx);
        // Lane 0 returns the feed list itself, unfiltered.
        if (homeLane != 1) return feed;
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        String mine = me != null ? me.username() : null;
        List<SocialPost> out = new ArrayList<>();
        for (SocialPost p : feed) {
            String u = p.username();
            // Your own posts and posts without an author are left out of the Following lane.
            if (u == null || (mine != null && mine.equalsIgnoreCase(u))) continue;
            String booster = p.repostedBy();
            boolean authorFollowed = followsNow(ctx, u);
            // A post qualifies through a followed author or a followed reposter, with flips
            // applied to both.
            if (authorFollowed || (booster != null && !booster.isBlank() && followsNow(ctx, booster)))
                out.add(p);
        }
        return out;
    }

    private void drawStream(AppContext ctx, int x, int y, int w, int h, int mx, int my) {
        drawFeedBar(ctx, x, y, w);
        drawLanes(ctx, x, y, w);
        List<SocialPost> winner = streamOf(ctx);
        boolean emptyish = winner.isEmpty();
        boolean followMode = homeLane == 1;
        int contentTopY = streamTop(y);
        int clipBotY = railBottom(y, h);
        // Hit rects are rebuilt while cards draw; culled cards add no slot.
        slots.clear(); tiles.clear();
        beginRail(ctx, x, contentTopY, w, clipBotY);
        int cy = contentTopY;
        for (SocialPost p : winner) {
            int ch = cardHeight(ctx, p, w);
            // Culled cards still advance cy, so later positions and the content height do not
            // change.
            if (cardVisible(cy, ch, contentTopY, clipBotY)) drawCard(ctx, p, x, cy, w, ch, mx, my);
            // Cards are 10px apart.
            cy += ch + 10;
        }
        if (!emptyish) {
            // Suggestions follow the last card, then the end-of-feed tail; neither appears under
            // an empty stream.
            cy = drawTail(ctx, x, drawSuggest(ctx, x, cy, w, mx, my), w);
        }
        endRail(ctx, cy, clipBotY);
        // The empty state draws after the rail is closed, so it does not scroll.
        if (emptyish) {
            // The CTA labels pair with tapStream: in Following it returns to the Server lane, in
            // Server it opens the composer.
            drawBlank(ctx, x, contentTopY, w, clipBotY - contentTopY,
                    followMode ? SocialIcons.PROFILE : SocialIcons.HOME,
                    followMode ? "You're not following anyone yet" : "The server is quiet",
                    followMode ? "Follow people in Search and your feed fills up."
                               : "Be the first to post something today.",
                    followMode ? "See the server" : "Post now");
        }
    }

    /** Cull cards outside the scrolled viewport, with one viewport of overscan each way. */
    private boolean cardVisible(int cy, int ch, int clipTopY, int clipBotY) {
        // Card ys are content coordinates, so the viewport is shifted by rollPx, with a full
        // viewport of overscan on each side. Example: viewport 124..278 (154 tall) at rollPx 300
        // draws cards overlapping 270..732.
        int overscan = clipBotY - clipTopY;
        return cy + ch >= clipTopY + rollPx - overscan && cy <= clipBotY + rollPx + overscan;
    }

    /** The compose FAB with its press-sink. */
    private void drawFab(AppContext ctx, int x, int y, int w, int h, int mx, int my) {
        class_332 g = ctx.graphics();
        int fx = fabX(x, w), fy = fabY(y, h);
        boolean hot = inside(mx, my, fx, fy, FAB_D, FAB_D);
        int cxm = fx + FAB_D / 2, cym = fy + FAB_D / 2, r = FAB_D / 2;
        g.method_51448().method_22903();
        // fabSink eases to 1 on press and back on release, shrinking the FAB by up to 6%.
        float pose = 1f - 0.06f * Motion.clamp(fabSink.get());
        Motion.scaleAround(g, cxm, cym, pose);
        fillCircle(g, cxm, cym, r, hot ? cAccentHi : cAccent);
        SocialIcons.blitTinted(g, SocialIcons.FAB_PEN, fx + (FAB_D - 22) / 2, fy + (FAB_D - 22) / 2, 22, 22, cOnAccent);
        g.method_51448().method_22909();
    }

    // ---- empty states ----

    /** Top of the empty-state illustration inside its area. */
    private static int blankTop(int y, int h) {
        // Sits at 35% of the area with a 20px floor, less 24. Example: h=154 gives max(20, 53) =
        // 53, so the top is at y+29.
        return y + Math.max(20, (int) (h * 0.35f)) - 24;
    }

    /** The empty state's action pill, centered under the copy. */
    private static int[] blankCta(int x, int y, int w, int h) {
        // A 150x34 pill 94px below blankTop. The tap handlers rebuild it from the same area, so
        // paint and hit agree.
        return new int[] {x + (w - 150) / 2, blankTop(y, h) + 94, 150, 34};
    }

    private void drawBlank(AppContext ctx, int x, int y, int w, int h,
                           class_2960 illo, String title, String hint) {
        drawBlank(ctx, x, y, w, h, illo, title, hint, null);
    }

    private void drawBlank(AppContext ctx, int x, int y, int w, int h,
                           class_2960 illo, String title, String hint, String cta) {
        class_332 g = ctx.graphics();
        int cy = blankTop(y, h);
        // two dim placeholder cards behind the message
        for (int i = 0; i < 2; i++) {
            // Two placeholder cards, offset and narrowed by 6px and 12px, so they read as a stack.
            int ghostY = cy - 30 + i * 62;
            int ghostX = railX(x) + 10 + i * 6, ghostW = railW(w) - 20 - i * 12;
            cardBox(g, ghostX, ghostY, ghostW, 52, withAlpha(cCard, 150));
            fillCircle(g, ghostX + 24, ghostY + 26, 12, withAlpha(cCardHi, 170)); // avatar
            softPill(g, ghostX + 44, ghostY + 16, ghostW / 3, 7, withAlpha(cCardHi, 170)); // name
            softPill(g, ghostX + 44, ghostY + 30, ghostW / 2, 6, withAlpha(cCardHi, 120)); // line
        }
        // a veil fades the placeholders out behind the copy
        g.method_25296(x, cy - 40, x + w, cy + 6, withAlpha(cBg, 0), withAlpha(cBg, 205));
        g.method_25294(x, cy + 6, x + w, cy + 66, withAlpha(cBg, 205));
        g.method_25296(x, cy + 66, x + w, cy + 104, withAlpha(cBg, 205), withAlpha(cBg, 0));
        // A 30px tinted disc under a 25px background disc leaves an accent halo around the icon.
        fillCircle(g, x + w / 2, cy + 24, 30, withAlpha(cAccent, 46));
        fillCircle(g, x + w / 2, cy + 24, 25, cBg);
        SocialIcons.blitTinted(g, illo, x + (w - 28) / 2, cy + 10, 28, 28, cAccent);
        strong(ctx, title, x + (w - strongW(title)) / 2, cy + 60, cText);
        // The hint is clipped to the frame minus 32px; the title is not clipped.
        String shown = fit(ctx, hint, w - 32);
        draw(ctx, shown, x + (w - ctx.font().method_1727(shown)) / 2, cy + 74, cMuted);
        // The action pill appears only when a label is passed.
        if (cta != null) {
            int[] btn = blankCta(x, y, w, h);
            pill(g, btn[0], btn[1], btn[2], btn[3], cAccent);
            strong(ctx, cta, btn[0] + (btn[2] - strongW(cta)) / 2, btn[1] + 12, cOnAccent);
        }
    }

    /** Up to 3 feed authors, other than yourself, that you don't follow yet — in feed order. */
    private List<String> suggestions(AppContext ctx) {
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        // With no profile, mine is empty, which never matches a non-blank author.
        String mine = me != null ? me.username() : "";
        LinkedHashSet<String> picked = new LinkedHashSet<>();
        for (SocialPost p : feedOf(ctx)) {
            String who = p.username();
            // Skips blank names, yourself and anyone already followed, flips included, so a tapped
            // Follow removes the tile on the next frame.
            boolean usable = who != null && !who.isBlank() && (mine == null || !mine.equalsIgnoreCase(who))
                    && !followsNow(ctx, who);
            if (usable) picked.add(who);
            // Scanning stops at three distinct handles; the set drops repeats of the same
            // spelling.
            if (picked.size() >= 3) break;
        }
        return new ArrayList<>(picked);
    }

    /** The "People on the server" tiles after the feed, each with a Follow button. */
    private int drawSuggest(AppContext ctx, int x, int cy, int w, int mx, int my) {
        List<String> show = suggestions(ctx);
        // No suggestions means the section takes no space at all.
        if (show.isEmpty()) return cy;
        class_332 g = ctx.graphics();
        cy += 10;
        SocialIcons.blitTinted(g, SocialIcons.PROFILE, railX(x), cy - 2, 12, 12, cMuted);
        strong(ctx, "People on the server", railX(x) + 16, cy, cText);
        draw(ctx, "tap to open a profile", railX(x) + 16, cy + 12, cMuted);
        cy += 28;
        final int gap = 8;
        final int tileH = 124, tileAva = 44, btnH = 24;
        // Tiles share the rail width minus the gaps, capped at 112px. Example: a 176px rail with
        // three tiles gives (176-16)/3 = 53px each.
        int tileW = Math.min(112, (railW(w) - gap * (show.size() - 1)) / show.size());
        for (int i = 0; i < show.size(); i++) {
            String handle = show.get(i);
            int tx = railX(x) + i * (tileW + gap);
            // Tile ys are content coordinates, so the pointer y gets rollPx added.
            boolean hot = mx >= 0 && inside(mx, my + rollPx, tx, cy, tileW, tileH);
            boolean hotBtn = mx >= 0 && inside(mx, my + rollPx, tx + 10, cy + tileH - btnH - 10, tileW - 20, btnH);
            cardBox(g, tx, cy, tileW, tileH, glowFill(hot, "wtf:" + handle, cCard, cHover));
            int avaX = tx + (tileW - tileAva) / 2, avaY = cy + 12;
            avatarOf(ctx, handle, avaX, avaY, tileAva, hot ? cHover : cCard);
            ring(g, avaX + tileAva / 2, avaY + tileAva / 2, tileAva / 2 + 2, 2, withAlpha(cAccent, 120));
            String nm = clipStrong(nameOf(handle), tileW - 12);
            strong(ctx, nm, tx + (tileW - strongW(nm)) / 2, cy + 62, cText);
            String sub = fit(ctx, "@" + handle, tileW - 12);
            draw(ctx, sub, tx + (tileW - ctx.font().method_1727(sub)) / 2, cy + 74, cMuted);
            int btnY = cy + tileH - btnH - 10;
            pill(g, tx + 10, btnY, tileW - 20, btnH, hotBtn ? cAccentHi : cAccent);
            strong(ctx, "Follow", tx + 10 + (tileW - 20 - strongW("Follow")) / 2, btnY + 8, cOnAccent);
            // Stored in content coordinates for tapStream, which tests the button before the tile
            // around it.
            tiles.add(new Suggest(handle, tx, cy, tileW, tileH, tx + 10, btnY, tileW - 20, btnH));
        }
        // The section ends 6px below the tiles.
        return cy + tileH + 6;
    }

    /** The end-of-feed divider and its "Back to top" button; records the button rect for taps. */
    private int drawTail(AppContext ctx, int x, int cy, int w) {
        class_332 g = ctx.graphics();
        cy += 20;
        String label = "end of feed";
        int lw = ctx.font().method_1727(label);
        int seam = cy;
        // The divider halves stop 10px short of the centred label on each side.
        g.method_25294(railX(x), seam, x + (w - lw) / 2 - 10, seam + 1, cDiv);
        g.method_25294(x + (w + lw) / 2 + 10, seam, railX(x) + railW(w), seam + 1, cDiv);
        draw(ctx, label, x + (w - lw) / 2, seam - 4, cMuted);
        String note = fit(ctx, "You're all caught up for now.", w - 32);
        draw(ctx, note, x + (w - ctx.font().method_1727(note)) / 2, seam + 14, cMuted);
        // The button rect is saved for tapStream, in content coordinates since this runs inside
        // the rail.
        tailBtnW = strongW("Back to top") + 40;
        tailBtnX = x + (w - tailBtnW) / 2;
        tailBtnY = seam + 32;
        softPill(g, tailBtnX, tailBtnY, tailBtnW, 30, withAlpha(cCardHi, 230));
        SocialIcons.blitTinted(g, SocialIcons.TREND, tailBtnX + 12, tailBtnY + 9, 12, 12, cAccent);
        strong(ctx, "Back to top", tailBtnX + 30, tailBtnY + 11, cText);
        // The returned end adds 16px below the 30px button to the content height.
        return tailBtnY + 46;
    }

    /** A square photo with rounded corners; a placeholder panel while the texture is missing. */
    private void drawPhoto(class_332 g, class_2960 photoTex,
                           int photoX, int photoY, int photoW, int cardBg) {
        // With a texture it is drawn photoW square; without one a rounded placeholder fills its
        // place. Either way the corners are masked to cardBg, so cardBg must match what lies
        // behind the photo.
        if (photoTex != null) g.method_25290(photoTex, photoX, photoY, 0, 0, photoW, photoW, photoW, photoW);
        else roundedPanel(g, photoX, photoY, photoW, photoW, 8, cCardHi, 0);
        maskCorners(g, photoX, photoY, photoW, photoW, 8, cardBg);
    }

    /** The post card: repost tag, header, body, photo and action pills, stacked to the height
     *  {@link #cardHeight} returned. */
    private void drawCard(AppContext ctx, SocialPost p, int x, int y, int w, int h, int mx, int my) {
        class_332 g = ctx.graphics();
        int cx = railX(x), cw = railW(w);
        int tx = cx + 12, rightX = cx + cw - 12;
        // Card ys are content coordinates; adding rollPx puts the pointer in the same space.
        double rolledY = my + rollPx;
        boolean hot = mx >= cx && mx < cx + cw && rolledY >= y && rolledY < y + h;
        // The glow key is the post id, so the hover glow follows the post rather than its
        // position.
        int cardBg = glowFill(hot && mx >= 0, p.id(), cCard, cHover);
        cardBox(g, cx, y, cw, h, cardBg);

        // row tracks the current top; the steps below add the same amounts cardHeight adds.
        int row = y;
        String tag = repostTag(p);
        if (tag != null) {
            softPill(g, tx, y + 8, ctx.font().method_1727(tag) + 26, 15, withAlpha(cRepost, 40));
            SocialIcons.blitTinted(g, SocialIcons.REPOSTAR, tx + 6, y + 10, 11, 11, cRepost);
            draw(ctx, tag, tx + 20, y + 11, cRepost);
            row += 14;
        }

        int ava = 36, avaY = row + 12;
        // The post's authorId is the fallback when no profile card is known for the author.
        avatarOf(ctx, p.username(), p.authorId(), tx, avaY, ava, cardBg);
        // age on the right, then the name and the "you" chip
        String when = ageLabel(p.gameTime());
        boolean self = isSelf(ctx, p.username());
        int hx = textColX(x);
        int ageW = ctx.font().method_1727(when);
        drawRight(ctx, when, rightX, row + 12 + 2, cMuted);
        // Room for the name runs from the text column to the age label, less a 12px gap and the
        // "you" chip when it shows.
        int nameRoom = rightX - ageW - 12 - hx - (self ? strongW("you") + 14 : 0);
        String nm = clipStrong(nameOf(p.username()), nameRoom);
        strong(ctx, nm, hx, row + 12 + 1, cText);
        if (self) {
            int chipX = hx + strongW(nm) + 6;
            softPill(g, chipX, row + 12 - 1, strongW("you") + 14, 13, withAlpha(cAccent, 46));
            strong(ctx, "you", chipX + 7, row + 12 + 2, cAccent);
        }
        // A blank or null handle shows as "@user".
        String shownHandle = p.username() == null || p.username().isBlank() ? "user" : p.username();
        draw(ctx, fit(ctx, "@" + shownHandle, rightX - hx), hx, row + 12 + 14, cMuted);
        row += 12 + 36 + 4;

        String body = textOf(p);
        if (!body.isBlank()) {
            // Wraps at pillRowW with a 5-line cap, the same call cardHeight makes, so text past
            // five lines is not shown.
            for (String ln : layoutText(ctx, body, pillRowW(w), 5)) {
                drawTokens(ctx, ln, tx, row, cText);
                row += 11;
            }
            row += 4;
        }
        if (hasPhoto(p)) {
            int tileW = photoBox(w);
            // Looks the texture up by post id in the screen's cache; a null result gets the
            // placeholder in drawPhoto.
            class_2960 tileTex = ctx.screen().cacheDeTextura().getOrCreate(p.id(), p.photo());
            drawPhoto(g, tileTex, tx, row, tileW, cardBg);
            row += tileW + 8;
        }
        // Pill hover uses the scrolled pointer y.
        drawPills(ctx, p, tx, row, pillRowW(w), mx, (int) rolledY);
        // The slot keeps the card rect and the pill row's y in content coordinates, for tapCard.
        slots.add(new Slot(y, h, row, p.id()));
    }

    /** Paint the four corners of an image back to {@code bg} so it reads as rounded. */
    private static void maskCorners(class_332 g, int x, int y, int w, int h, int radius, int bg) {
        // Same per-row inset formula as softPanel. bg must be the color under the image, or the
        // corners show as patches.
        for (int i = 0; i < radius; i++) {
            int ins = (int) Math.round(radius - Math.sqrt((double) radius * radius
                    - (double) (radius - 1 - i) * (radius - 1 - i)));
            if (ins <= 0) continue;
            // top corners
            g.method_25294(x, y + i, x + ins, y + i + 1, bg);
            g.method_25294(x + w - ins, y + i, x + w, y + i + 1, bg);
            // bottom corners
            g.method_25294(x, y + h - 1 - i, x + ins, y + h - i, bg);
            g.method_25294(x + w - ins, y + h - 1 - i, x + w, y + h - i, bg);
        }
    }

    /** Page header: a big title and a muted subtitle. */
    private void drawTitleBar(AppContext ctx, int x, int y, int w, String title, String subtitle) {
        ctx.graphics().method_25294(x, y, x + w, y + TOPBAR_H, cBg);
        // The title draws at 1.6x; a blank subtitle is skipped.
        drawScaled(ctx.graphics(), Fonts.bold(), title, x + 16, y + 9, 1.6f, cText);
        if (subtitle != null && !subtitle.isBlank()) draw(ctx, subtitle, x + 16, y + 28, cMuted);
    }

    /** A back chip and an optional centred title. */
    private void drawBackBar(AppContext ctx, int x, int y, int w, String hi) {
        class_332 g = ctx.graphics();
        g.method_25294(x, y, x + w, y + 40, cBg);
        // Hover uses the pointer saved at the start of render.
        boolean hot = frameMx >= 0 && hitBack(frameMx, frameMy, x, y);
        pill(g, x + 10, y + 8, BACK_CHIP_W, 24, hot ? cHover : cCardHi);
        SocialIcons.blitTinted(g, SocialIcons.Contatos.CHEVRON, x + 15, y + 14, 11, 11, cText);
        draw(ctx, "Back", x + 28, y + 15, cText);
        if (hi == null) return;
        // Title room is the frame minus 144px. The centring slack comes from the unclipped width
        // and is floored at zero; the clip keeps at least 40px.
        int free = w - 144;
        int slack = Math.max(0, (free - strongW(hi)) / 2);
        strong(ctx, clipStrong(hi, Math.max(40, free)), x + BACK_CHIP_W + 14 + slack, y + 15, cText);
    }

    /** The back chip's hit rect, slightly larger than its paint. */
    private static boolean hitBack(double mx, double my, int x, int y) {
        // 4px larger on each side than the 58x24 chip drawn at (x+10, y+8).
        return inside(mx, my, x + 6, y + 4, 66, 32);
    }

    private void drawQueryPill(AppContext ctx, int x, int y, int w, String prompt) {
        // Only the chrome and the ghost prompt; the typed text belongs to the query field mounted
        // over the pill.
        class_332 g = ctx.graphics();
        pill(g, x + 12, y, w - 24, 32, cCardHi);
        SocialIcons.blitTinted(g, SocialIcons.SEARCH, x + 24, y + 11, 11, 11, cMuted);
        ghostText(ctx, queryField, prompt == null ? "Search people…" : prompt,
                x + 24 + 18, y + 12);
    }

    // ---- the identity row shared by Search, Chats, the following list and the DM picker ----

    private void drawRow(AppContext ctx, int x, int y, int w, int h, String name, String handle,
                         String line2, String right, String who, UUID ownerId,
                         int ava, boolean chevron) {
        class_332 g = ctx.graphics();
        int cx = railX(x), cw = railW(w);
        // Row ys are content coordinates, so the saved pointer y gets rollPx added.
        boolean hot = frameMx >= 0 && inside(frameMx, frameMy + rollPx, cx, y, cw, h);
        // The glow key joins y and handle, so a row that moves or changes handle starts its glow
        // fresh.
        int bg = glowFill(hot, "row:" + y + ":" + who, cCard, cHover);
        cardBox(g, cx, y, cw, h, bg);
        int ax = cx + 10, ay = y + (h - ava) / 2;
        avatarOf(ctx, who, ownerId, ax, ay, ava, bg);
        ring(g, ax + ava / 2, ay + ava / 2, ava / 2 + 2, 1, withAlpha(cAccent, hot ? 150 : 70));
        int tx = ax + ava + 12, rt = cx + cw - 10;
        // The handle argument is a tag such as "you" drawn in a chip after the name, not the
        // @handle line; 18px covers the chip padding.
        int tagW = handle == null ? 0 : strongW(handle) + 18;
        int rightW = right == null || right.isBlank() ? 0 : ctx.font().method_1727(right) + 10;
        int chevronW = chevron ? 14 : 0;
        // The name gets whatever is left after the chevron, the right-hand text and the tag chip.
        int nameRoom = rt - chevronW - rightW - tx - tagW;
        String nm = clipStrong(name, nameRoom);
        // Without a second line the name is centred vertically; otherwise it sits 12px from the
        // top.
        int nameY = line2 == null ? y + (h - 8) / 2 : y + 12;
        strong(ctx, nm, tx, nameY, cText);
        if (handle != null) {
            int hx = tx + strongW(nm) + 6;
            softPill(g, hx, nameY - 3, tagW - 4, 13, withAlpha(cAccent, 46));
            strong(ctx, handle, hx + 7, nameY, cAccent);
        }
        if (line2 != null) draw(ctx, fit(ctx, line2, rt - chevronW - rightW - tx), tx, y + 26, cMuted);
        if (right != null && !right.isBlank()) drawRight(ctx, right, rt - chevronW, nameY, cMuted);
        if (chevron) SocialIcons.blitTinted(g, SocialIcons.Contatos.CHEVRON_R,
                cx + cw - 20, y + (h - 12) / 2, 12, 12, withAlpha(cMuted, 160));
    }

    // ---- Explore ----

    private static int exploreTop(int y) { return y + 48 + 40; }

    /** Distinct posters in feed order. */
    private static List<String> postersOf(List<SocialPost> feed) {
        // Keeps the first spelling seen. The set compares exactly, so one name in two
        // capitalisations yields two entries.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (SocialPost p : feed) {
            String author = p.username();
            if (author != null && !author.isBlank()) seen.add(author);
        }
        return new ArrayList<>(seen);
    }

    private void drawExplore(AppContext ctx, int x, int y, int w, int h, int mx, int my) {
        // Explore mounts its field here during render; later calls return at once.
        mountQueryField(ctx);
        drawTitleBar(ctx, x, y, w, "Search", "Find people and posts");
        drawQueryPill(ctx, x, y + 48, w, null);

        int contentTopY = exploreTop(y);
        int clipBotY = railBottom(y, h);
        beginRail(ctx, x, contentTopY, w, clipBotY);
        List<SocialPost> feed = feedOf(ctx);
        // Both hit lists are rebuilt for whichever view draws below.
        slots.clear(); followPills.clear();
        // An empty filter shows the people list; a set filter shows that handle's posts.
        int cy = handleFilter.isEmpty()
                ? drawPeopleList(ctx, feed, x, contentTopY, w, clipBotY, mx, my)
                : drawFilteredPosts(ctx, feed, x, contentTopY, w, clipBotY, mx, my);
        endRail(ctx, cy, clipBotY);
    }

    /** People directory: one row per distinct poster matching the query. */
    private int drawPeopleList(AppContext ctx, List<SocialPost> feed, int x,
                                int contentTopY, int w, int clipBotY, int mx, int my) {
        class_332 g = ctx.graphics();
        SocialIcons.blitTinted(g, SocialIcons.TREND, railX(x), contentTopY - 2, 12, 12, cAccent);
        strong(ctx, "Who's posting", railX(x) + 16, contentTopY, cText);
        List<String> shown = peopleShown(ctx);
        int cy = contentTopY + 18;
        for (String handle : shown) {
            int count = 0;
            // Counts the handle's posts, matching authors ignoring case.
            for (SocialPost p : feed) if (handle.equalsIgnoreCase(p.username())) count++;
            boolean self = isSelf(ctx, handle);
            // Your own row carries a "you" tag instead of a follow button.
            drawRow(ctx, x, cy, w, EXPLORE_ROW_H, nameOf(handle), self ? "you" : null,
                    "@" + handle + "  ·  " + count + (count == 1 ? " post" : " posts"), null,
                    handle, null, 36, false);
            if (!self) { // no follow button on your own row
                boolean on = followsNow(ctx, handle);
                String btn = on ? "Following" : "Follow";
                int bw = strongW(btn) + 22;
                // The button is right-aligned 10px inside the rail and sits 14px down the row.
                int bx = railX(x) + railW(w) - bw - 10, by = cy + 14;
                boolean ph = mx >= 0 && inside(mx, my + rollPx, bx, by, bw, 24);
                if (on) { softPill(g, bx, by, bw, 24, withAlpha(cRepost, ph ? 70 : 40)); strong(ctx, btn, bx + 11, by + 8, cRepost); }
                else { pill(g, bx, by, bw, 24, ph ? cAccentHi : cAccent); strong(ctx, btn, bx + 11, by + 8, cOnAccent); }
                // Stored with the tile rect equal to the button rect; tapExplore reads only the
                // button.
                followPills.add(new Suggest(handle, bx, by, bw, 24, bx, by, bw, 24));
            }
            // The id field holds a handle hash. tapExplore goes by slot index into peopleShown,
            // which lists the same handles in the same order.
            slots.add(new Slot(cy, EXPLORE_ROW_H, cy, new UUID(0, handle.hashCode())));
            cy += EXPLORE_ROW_H + 6;
        }
        if (shown.isEmpty()) {
            // SocialRegras.normalizarBusca decides whether a query counts as typed, which picks
            // the empty-state copy.
            boolean query = !SocialRegras.normalizarBusca(queryText()).isEmpty();
            drawBlank(ctx, x, contentTopY, w, clipBotY - contentTopY, SocialIcons.SEARCH,
                    query ? "No one matches that" : "Nobody has posted yet",
                    query ? "Search finds people who posted recently." : "When someone posts, their profile shows up here.");
        }
        return cy;
    }

    private String queryText() {
        // No field, or a null value, reads as empty.
        String raw = queryField == null ? null : queryField.method_1882();
        return raw == null ? "" : raw;
    }

    private List<String> peopleShown(AppContext ctx) {
        // The same filtered list drawPeopleList walks; tapExplore depends on the order matching.
        return SocialRegras.filtrar(postersOf(feedOf(ctx)), queryText());
    }

    /** Posts of one @handle, with a filter chip and a clear button. */
    private int drawFilteredPosts(AppContext ctx, List<SocialPost> feed, int x,
                                   int contentTopY, int w, int clipBotY, int mx, int my) {
        class_332 g = ctx.graphics();
        String tag = "@" + handleFilter;
        softPill(g, railX(x), contentTopY - 4, strongW(tag) + 24, 18, withAlpha(cAccent, 46));
        strong(ctx, tag, railX(x) + 12, contentTopY, cAccent);
        int clearW = strongW("clear") + 22;
        // The clear chip sits 12px in from the frame's right edge.
        int clearX = x + w - 12 - clearW;
        boolean ph = mx >= 0 && inside(mx, my, clearX, contentTopY - 6, clearW, 22);
        softPill(g, clearX, contentTopY - 5, clearW, 20, withAlpha(cCardHi, ph ? 255 : 200));
        strong(ctx, "clear", clearX + 11, contentTopY, ph ? cText : cMuted);
        int cy = contentTopY + 20;
        boolean any = false;
        for (SocialPost p : feed) {
            // Matches the post author ignoring case.
            if (!handleFilter.equalsIgnoreCase(p.username())) continue;
            any = true;
            int ch = cardHeight(ctx, p, w);
            if (cardVisible(cy, ch, contentTopY, clipBotY)) drawCard(ctx, p, x, cy, w, ch, mx, my);
            cy += ch + 10;
        }
        // With no matching post a note is shown, and the filter stays until cleared.
        if (!any) draw(ctx, "This profile hasn't posted yet.", railX(x), cy + 10, cMuted);
        return cy;
    }

    // ---- Alerts ----

    private void drawAlerts(AppContext ctx, int x, int y, int w, int h, int mx, int my) {
        class_332 g = ctx.graphics();
        // Calls SocialLeitura.marcarAlertas on every frame this tab draws.
        SocialLeitura.marcarAlertas(ctx.snapshot().redeSocial());
        drawTitleBar(ctx, x, y, w, "Alerts", "Activity on your posts");
        // Static lane pill, no slide.
        drawLaneBar(ctx, x, laneTop(y), w, alertLane, ALERT_LANES, null, null);
        int contentTopY = streamTop(y);
        int clipBotY = railBottom(y, h);
        beginRail(ctx, x, contentTopY, w, clipBotY);
        slots.clear();
        int cy = contentTopY;
        int shown = 0;
        for (Alert a : collectAlerts(ctx)) {
            // At most 16 rows draw, out of up to 32 collected.
            if (shown >= 16) break;
            boolean reply = a.kind() == AlertKind.REPLY;
            // Likes use the like color, reposts the repost color, replies the theme accent.
            int accent = switch (a.kind()) { case LIKE -> cLike; case BOOST -> cRepost; default -> cAccent; };
            class_2960 ic = switch (a.kind()) {
                case REPLY -> SocialIcons.REPLY;
                case BOOST -> SocialIcons.REPOSTAR;
                case LIKE -> SocialIcons.LIKE_FILLED;
            };
            String line = switch (a.kind()) {
                case REPLY -> "replied to your post";
                case LIKE -> a.count() + (a.count() == 1 ? " like" : " likes");
                case BOOST -> a.count() + (a.count() == 1 ? " repost" : " reposts");
            };
            int cx = railX(x), cw = railW(w);
            boolean hot = mx >= 0 && inside(mx, my + rollPx, cx, cy, cw, ALERT_ROW_H);
            // The glow is keyed by row y.
            cardBox(g, cx, cy, cw, ALERT_ROW_H, glowFill(hot, "nt:" + cy, cCard, cHover));
            softPill(g, cx + 4, cy + 10, 3, ALERT_ROW_H - 20, withAlpha(accent, 190));
            softPanel(g, cx + 12, cy + 10, 26, 26, 9, withAlpha(accent, 42));
            SocialIcons.blitTinted(g, ic, cx + 18, cy + 16, 14, 14, accent);
            // replies show the replier's avatar; like/repost totals have no single actor
            boolean named = a.actor() != null && !a.actor().isBlank();
            int tx = cx + 44;
            // A reply with no named actor draws the avatar for the name "x".
            if (reply) avatarOf(ctx, named ? a.actor() : "x", tx, cy + 10, 22, cCard);
            String when = ageLabel(a.stamp());
            drawRight(ctx, when, cx + cw - 10, cy + 12, cMuted);
            String head = reply ? "@" + (named ? a.actor() : "someone") + " " + line : line;
            int textX = reply ? tx + 28 : tx;
            // The headline is clipped to the room between its start and the age label.
            strong(ctx, clipStrong(head, cx + cw - 14 - ctx.font().method_1727(when) - textX),
                    textX, cy + 12, cText);
            String quote = a.post().text() == null ? "" : a.post().text();
            g.method_25294(cx + 44, cy + 34, cx + 45, cy + ALERT_ROW_H - 12, withAlpha(cDiv, 220));
            draw(ctx, fit(ctx, quote, cx + cw - 14 - (cx + 52)), cx + 52, cy + 38, cMuted);
            // Rows carry the post id, which tapAlerts opens.
            slots.add(new Slot(cy, ALERT_ROW_H, cy, a.post().id()));
            cy += ALERT_ROW_H + 6;
            shown++;
        }
        endRail(ctx, cy, clipBotY);
        if (shown == 0) drawBlank(ctx, x, contentTopY, w, clipBotY - contentTopY,
                SocialIcons.NOTIFICATIONS, "Nothing yet",
                "Likes, reposts and replies to your posts land here.");
    }

    /** An alert about one of your posts; tapping it opens the post. */
    private enum AlertKind { LIKE, REPLY, BOOST }

    /**
     * count is 0 for replies; stamp is the reply's game time, or the post's for like and repost
     * totals.
     */
    private record Alert(AlertKind kind, String actor, SocialPost post, long stamp, int count) { }

    /** Alerts on your own posts: others' replies, plus like/repost totals in the All lane;
     *  your own like/repost is subtracted. Capped at 32. */
    private List<Alert> collectAlerts(AppContext ctx) {
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        String mine = me != null ? me.username() : null;
        UUID myId = me != null ? me.ownerId() : null;
        List<Alert> out = new ArrayList<>();
        for (SocialPost p : feedOf(ctx)) {
            // Only your own posts raise alerts; with no profile there are none.
            if (mine == null || !mine.equalsIgnoreCase(p.username())) continue;
            for (SocialComment c : p.comments()) {
                // Your own replies are skipped by owner id.
                if (myId != null && c.authorId() != null && c.authorId().equals(myId)) continue; // own reply
                out.add(new Alert(AlertKind.REPLY, c.username(), p, c.gameTime(), 0));
                // Stops at 32 entries even in the middle of a post; the result is still sorted.
                if (out.size() >= 32) return newestFirst(out);
            }
            if (alertLane == 0) {
                // Your own like is subtracted so your tap does not alert you, floored at zero;
                // e.g. 5 likes with likedByMe gives 4. Reposts follow the same rule below.
                int likes = Math.max(0, p.likeCount() - (p.likedByMe() ? 1 : 0));
                if (likes != 0) {
                    out.add(new Alert(AlertKind.LIKE, "", p, p.gameTime(), likes));
                    if (out.size() >= 32) return newestFirst(out);
                }
                int reb = Math.max(0, p.repostCount() - (p.repostedByMe() ? 1 : 0));
                if (reb > 0) {
                    out.add(new Alert(AlertKind.BOOST, "", p, p.gameTime(), reb));
                    if (out.size() >= 32) return newestFirst(out);
                }
            }
        }
        return newestFirst(out);
    }

    /** Sort alerts newest first, in place. */
    private static List<Alert> newestFirst(List<Alert> all) {
        // Sorts by stamp, newest first. List.sort is stable, so equal stamps keep the order they
        // were collected in.
        all.sort((a1, b1) -> Long.compare(b1.stamp(), a1.stamp()));
        return all;
    }

    // ---- Chats ----

    private void drawInbox(AppContext ctx, int x, int y, int w, int h) {
        SocialLeitura.marcarConversas(ctx.snapshot().redeSocial());
        if (openChat != null) { // conversation mode: messages over a pinned input bar
            // The chat field is mounted during render here.
            mountChatField(ctx);
            drawChat(ctx, x, y, w, h);
            return;
        }
        // However a conversation was left, its field is dropped here on the next list frame.
        chatField = release(chatField);
        // With the tail key cleared, reopening a chat starts a fresh tail comparison.
        chatTailKey = null;
        drawTitleBar(ctx, x, y, w, "Chats", "Your direct messages");
        List<SocialDmThread> dms = chatsOf(ctx);

        int contentTopY = inboxTop(y);
        int clipBotY = railBottom(y, h);
        beginRail(ctx, x, contentTopY, w, clipBotY);
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        UUID myId = me == null ? null : me.ownerId();
        slots.clear();
        int cy = contentTopY;
        for (SocialDmThread t : dms) {
            String who = t.otherUsername();
            List<SocialDm> msgs = t.messages();
            // The last message drives the preview and the age; an empty thread reads "Say hi" with
            // no age.
            SocialDm last = msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
            String age = last == null ? "" : ageLabel(last.gameTime());
            String preview;
            if (last == null) {
                preview = "Say hi";
            } else {
                // The preview starts with "You: " when you sent the last message.
                boolean mine = myId != null && myId.equals(last.senderId());
                preview = (mine ? "You: " : "") + (last.text() == null ? "" : last.text());
            }
            drawRow(ctx, x, cy, w, CHAT_ROW_H, nameOf(who), null, preview, age, who, null, 40, false);
            // Slot order matches dms, so tapInbox picks the thread by index.
            slots.add(new Slot(cy, CHAT_ROW_H, cy, new UUID(0, who.hashCode()))); // handle hash = row id
            cy += CHAT_ROW_H + 6;
        }
        endRail(ctx, cy, clipBotY);
        if (dms.isEmpty()) drawBlank(ctx, x, contentTopY, w, clipBotY - contentTopY,
                SocialIcons.MESSAGES, "No chats yet",
                "Message someone from the server to talk in private.", "Start a chat");
    }

    /**
     * Chat rows start just under the 48px title, with no lane track.
     */
    private static int inboxTop(int y) { return y + 48 + 4; }

    /** The DM threads; a missing list reads as none. */
    private static List<SocialDmThread> chatsOf(AppContext ctx) {
        // A null list reads as no threads.
        List<SocialDmThread> dms = ctx.snapshot().redeSocial().dms();
        return dms == null ? List.of() : dms;
    }

    /** Open conversation: bubbles (mine right/accent, theirs left/card) over the pinned field. */
    private void drawChat(AppContext ctx, int x, int y, int w, int h) {
        SocialDmThread active = null;
        for (SocialDmThread t : chatsOf(ctx)) {
            // Finds the thread for openChat ignoring case; none found means a new conversation.
            if (openChat.equalsIgnoreCase(t.otherUsername())) { active = t; break; }
        }
        // Prefers the thread's own spelling of the handle for display.
        String who = active != null ? active.otherUsername() : openChat;
        drawBackBar(ctx, x, y, w, null);
        int hx = x + BACK_CHIP_W + 16;
        avatarOf(ctx, who, hx, y + 6, 28, cBg);
        // Name room stops 44px short of the right edge, leaving space for the header button.
        int nx = hx + 28 + 6, hRoom = x + w - 44 - nx;
        strong(ctx, clipStrong(nameOf(who), hRoom), nx, y + 9, cText);
        draw(ctx, fit(ctx, "@" + who, hRoom), nx, y + 22, cMuted);
        iconButton(ctx, SocialIcons.MORE, x + w - 26, y + 20, cText);

        int scrollTopY = y + 44;
        int scrollBotY = inputTop(y, h) - 6;
        // Read before endRail changes the max: a roll within 2px of the bottom counts as following
        // the tail.
        boolean followTail = roll.target() >= roll.max() - 2; // read before the rail's span changes
        beginRail(ctx, x, scrollTopY, w, scrollBotY);
        List<SocialDm> msgs = active == null ? List.of() : active.messages();
        // With no thread found and 16 or more threads listed, the invite calls it an older chat
        // rather than a new one.
        boolean olderThread = active == null && chatsOf(ctx).size() >= 16;
        int cy = msgs.isEmpty() ? drawChatInvite(ctx, who, x, scrollTopY + 4, w, olderThread)
                                : drawChatLog(ctx, msgs, who, x, scrollTopY + 4, w);
        endRail(ctx, cy, scrollBotY);

        // Tail key is the lower-cased handle plus the last message id, so a new message or another
        // chat changes it.
        String tail = who.toLowerCase(Locale.ROOT) + "|" + (msgs.isEmpty() ? "" : msgs.get(msgs.size() - 1).id());
        // SocialRegras.colarConversa decides from the old key, the new key and followTail whether
        // to jump to the end.
        if (SocialRegras.colarConversa(chatTailKey, tail, followTail)) roll.snap(roll.max());
        chatTailKey = tail;
        drawInputBar(ctx, x, y, w, h, chatField, "Message @" + who);
    }

    private int drawChatInvite(AppContext ctx, String who, int x, int cy, int w, boolean olderThread) {
        class_332 g = ctx.graphics();
        int ava = 56;
        int avaX = x + (w - ava) / 2, avaY = cy + 34;
        // A 34px tinted halo behind the 56px avatar.
        fillCircle(g, avaX + ava / 2, avaY + ava / 2, 32 + 2, withAlpha(cAccent, 40));
        avatarOf(ctx, who, avaX, avaY, ava, cBg);
        String head = clipStrong(olderThread ? "Older chat with @" + who : "Say hi to @" + who, w - 40);
        strong(ctx, head, x + (w - strongW(head)) / 2, avaY + ava + 12, cText);
        String note = fit(ctx, olderThread ? "Send a message to load it."
                : "These messages stay between you two.", w - 40);
        draw(ctx, note, x + (w - ctx.font().method_1727(note)) / 2, avaY + ava + 26, cMuted);
        // Content ends 44px below the avatar.
        return avaY + ava + 44;
    }

    private int drawChatLog(AppContext ctx, List<SocialDm> msgs, String who, int x, int cy, int w) {
        class_332 g = ctx.graphics();
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        UUID myId = me == null ? null : me.ownerId();
        cy += 6;
        // Room for the 24px avatar plus a 6px gap on the other person's side.
        int avaSpace = 24 + 6;
        int innerW = w - 24 - avaSpace;
        // Bubbles are at most 78% of the inner width. Example: w=200 gives inner 146 and a cap of
        // 113.
        int bubbleCap = (int) (innerW * 0.78f);
        UUID groupSender = null;
        for (SocialDm d : msgs) {
            boolean mine = myId != null && myId.equals(d.senderId());
            // A run starts when the sender changes. The first bubble of a run gets the avatar and
            // an 8px gap after it; later bubbles get 4px.
            boolean groupStart = groupSender == null || !groupSender.equals(d.senderId());
            groupSender = d.senderId();
            // Wrapped 20px narrower than the cap for padding, at most 6 lines.
            List<String> lines = layoutText(ctx, d.text() == null ? "" : d.text(),
                    bubbleCap - 20, 6);
            // An empty message still gets one blank line, so the bubble has height.
            if (lines.isEmpty()) lines = List.of("");
            // bubble width = widest line + padding, capped
            int wide = 0;
            for (String ln : lines) wide = Math.max(wide, ctx.font().method_1727(ln));
            String stamp = ageLabel(d.gameTime());
            // The stamp draws at 85% scale, so its width is scaled the same way.
            int stampW = (int) (ctx.font().method_1727(stamp) * 0.85f);
            // Width is the widest line or the stamp plus room for your check mark, whichever is
            // wider, capped at bubbleCap.
            int bw = Math.min(bubbleCap, Math.max(wide + 20, stampW + (mine ? 12 : 2) + 24));
            // 11px per line plus 20px for padding and the stamp row.
            int bh = lines.size() * 11 + 20;
            // Your bubbles align right; theirs start after the avatar column.
            int bx = mine ? x + w - bw - 12 : x + 12 + avaSpace;
            // The avatar is bottom-aligned with the bubble.
            if (!mine && groupStart) avatarOf(ctx, who, x + 12, cy + bh - 24, 24, cBg); // first bubble of a run
            drawBalloon(g, bx, cy, bw, bh, mine ? cAccent : cCardHi, mine);
            int tc = mine ? cOnAccent : cText;
            int ly = cy + 8;
            for (String ln : lines) { draw(ctx, ln, bx + 10, ly, tc); ly += 11; }
            drawScaled(g, ctx.font(), stamp, bx + bw - 10 - stampW - (mine ? 10 : 0),
                    cy + bh - 11, 0.85f, withAlpha(tc, 170));
            // Your own messages get a check mark after the stamp.
            if (mine) draw(ctx, "\u2713", bx + bw - 14, cy + bh - 12, withAlpha(tc, 200));
            cy += bh + (groupStart ? 8 : 4);
        }
        return cy;
    }

    /** Speech bubble: a rounded body with a square corner on the sender's side. */
    private void drawBalloon(class_332 g, int x, int y, int w, int h, int fill, boolean mine) {
        roundedPanel(g, x, y, w, h, 14, fill, 0);
        final int t = 4;
        // The tail corner is bottom-right for your bubbles and bottom-left for theirs.
        int tx = mine ? x + w - 14 : x;
        // Fills the 14px corner square to undo the rounding there.
        g.method_25294(tx, y + h - 14, tx + 14, y + h, fill); // squares off the corner
        for (int i = 0; i < t; i++) {                         // small rounding on that corner
            // The radius-4 form of the inset formula. t-1-i runs from 3 to 0, so the row at the
            // very bottom gets the largest inset.
            int ins = (int) Math.round(4.0 - Math.sqrt(16.0 - (double) (t - 1 - i) * (t - 1 - i)));
            if (ins <= 0) continue;
            // Corner pixels are painted with cBg, which fits bubbles drawn on the page background.
            if (mine) g.method_25294(x + w - ins, y + h - 1 - i, x + w, y + h - i, cBg);
            else g.method_25294(x, y + h - 1 - i, x + ins, y + h - i, cBg);
        }
    }

    /** The pinned input bar with a round send button. */
    private void drawInputBar(AppContext ctx, int x, int y, int w, int h, TextField field, String hint) {
        class_332 g = ctx.graphics();
        int by = inputTop(y, h);
        // Covers the foot so rail content cannot show under the bar.
        g.method_25294(x, by, x + w, y + h, cBg);
        g.method_25294(x, by, x + w, by + 1, withAlpha(cDiv, 200));
        // Send lights only when the field holds non-blank text.
        boolean ready = field != null && field.method_1882() != null && !field.method_1882().isBlank();
        pill(g, x + 12, by + 2, w - 60, 36, cCardHi);
        ghostText(ctx, field, hint, x + 26, by + 16);
        int sx = x + w - 30, cyc = by + 20;
        // The send circle is centred 30px in from the right; hitSend tests the 36px square around
        // it.
        fillCircle(g, sx, cyc, 18, ready ? cAccent : withAlpha(cCardHi, 235));
        SocialIcons.blitTinted(g, SocialIcons.SEND, sx - 8, cyc - 8, 16, 16,
                ready ? cOnAccent : withAlpha(cMuted, 170));
    }

    /** Send button rect inside the pinned bar. */
    private static boolean hitSend(double mx, double my, int x, int y, int w, int h) {
        // A 36px square at x+w-48 covers the 18px-radius circle centred at x+w-30, inputTop+20.
        return inside(mx, my, x + w - 48, inputTop(y, h) + 2, 36, 36);
    }

    // ---- ME ----

    /** The profile page currently open: the guest handle or your own. */
    private String profileHandle(AppContext ctx) {
        // Falls back to "user" when you have no profile name; ownProfile uses the same fallback.
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        String own = me == null || me.username() == null ? "user" : me.username();
        return guestHandle == null || guestHandle.isBlank() ? own : guestHandle;
    }

    private void drawProfile(AppContext ctx, int x, int y, int w, int h, int mx, int my) {
        class_332 g = ctx.graphics();
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        String handle = profileHandle(ctx);
        boolean self = ownProfile(ctx);
        // Your own profile uses your profile data; someone else's uses their author profile, which
        // may be null.
        SocialProfile card = self ? me : ctx.snapshot().redeSocial().authorProfile(handle);

        // the cover drifts up with the list scroll, by at most 14px
        int coverTopY = y - Math.min(14, rollPx / 3);
        // The cover drifts up 1px per 3px of scroll, at most 14px (rollPx 30 gives 10). The band
        // is cleared first so the drifted gradient leaves background at its foot.
        g.method_25294(x, y, x + w, y + BANNER_H, cBg);
        for (int i = 0; i < BANNER_H; i++) g.method_25294(x, coverTopY + i, x + w, coverTopY + i + 1,
                mix(cAccent, cBg, (float) i / BANNER_H));
        // The back chip shows only on someone else's profile; tapProfile tests a 66x32 box from
        // x+6, y+6.
        if (!self) {
            softPill(g, x + 10, y + 10, 58, 24, withAlpha(0xFF000000, 110));
            SocialIcons.blitTinted(g, SocialIcons.Contatos.CHEVRON, x + 15, y + 16, 11, 11, 0xFFFFFFFF);
            draw(ctx, "Back", x + 28, y + 17, 0xFFFFFFFF);
        }

        int avaX = x + 16, avaY = y + BANNER_H - BIG_AVA / 2; // overlaps the banner's bottom edge
        Avatars.draw(ctx, card == null ? null : card.ownerId(), handle, card == null ? null : card.photo(),
                avaX, avaY, BIG_AVA, 0);
        // Carves the avatar corners with the gradient under them, using the drifted cover top so
        // the two line up.
        carveAvatar(g, avaX, avaY, BIG_AVA, coverTopY, BANNER_H);

        boolean on = !self && followsNow(ctx, handle);
        String ps = self ? "Edit profile" : (on ? "Following" : "Follow");
        // Button width per state comes from profBtnW, which tapProfile also calls.
        int pw = profBtnW(self, on);
        int pbx = x + w - pw - 16, pby = profBtnY(y);
        pill(g, pbx, pby, pw, PROF_BTN_H, !self && !on ? cAccent : cCardHi);
        strong(ctx, ps, pbx + (pw - strongW(ps)) / 2, pby + 10, !self && !on ? cOnAccent : cText);
        if (!self) {
            // The message button is a 30px circle 8px left of the follow button.
            int mwx = pbx - 30 - 8;
            fillCircle(g, mwx + 15, pby + 15, 15, cCardHi);
            SocialIcons.blitTinted(g, SocialIcons.MESSAGES, mwx + 8, pby + 8, 14, 14, cText);
        }

        // The name follows the drifted cover, while the buttons stay at profBtnY.
        int ty = coverTopY + BANNER_H + BIG_AVA / 2 + 8;
        // The clip budget is divided by 1.2 because the name draws at 1.2x.
        String dn = clipStrong(nameOf(handle), (int) ((w - 60) / 1.2f));
        drawScaled(g, Fonts.bold(), dn, x + 16, ty, 1.2f, cText);
        if (self) {
            int wx = x + 16 + (int) (strongW(dn) * 1.2f) + 6;
            softPill(g, wx, ty + 1, strongW("you") + 14, 13, withAlpha(cAccent, 46));
            strong(ctx, "you", wx + 7, ty + 4, cAccent);
        }
        draw(ctx, "@" + handle, x + 16, ty + 16, cMuted);
        String bioText = card != null && card.bio() != null && !card.bio().isBlank() ? card.bio() : "No bio yet.";
        int by = ty + 32;
        // The bio shows at most two lines.
        for (String ln : layoutText(ctx, bioText, w - 32, 2)) { draw(ctx, ln, x + 16, by, cText); by += 11; }
        by += 6;

        List<SocialPost> feed = feedOf(ctx);
        int posts = 0;
        for (SocialPost p : feed) if (handle.equalsIgnoreCase(p.username())) posts++;
        // The post count comes from the feed; following and followers come from the card, or 0
        // without one.
        int[] stats = {posts, card != null ? card.following() : 0, card != null ? card.followers() : 0};
        String[] slb = {"POSTS", "FOLLOWING", "FOLLOWERS"};
        // Stored for tapProfile's FOLLOWING hit test.
        statsY = by;
        int sw = statW(w);
        for (int i = 0; i < 3; i++) {
            int sx = statX(x, w, i);
            // Only the middle box of your own profile hovers, since it is the one that opens the
            // list.
            boolean hot = mx >= 0 && i == 1 && self && inside(mx, my, sx, by, sw, STAT_BOX_H); // FOLLOWING opens the list
            cardBox(g, sx, by, sw, STAT_BOX_H, hot ? cHover : cCard);
            String n = shortNum(stats[i]);
            // Centred by the scaled width; the FOLLOWING count uses the accent.
            drawScaled(g, Fonts.bold(), n, sx + (sw - (int) (strongW(n) * 1.2f)) / 2, by + 9, 1.2f,
                    i == 1 ? cAccent : cText);
            drawScaled(g, ctx.font(), slb[i], sx + (sw - (int) (ctx.font().method_1727(slb[i]) * 0.85f)) / 2,
                    by + 26, 0.85f, cMuted);
        }

        // The lane track's y depends on how long the bio is, so tapProfile reads it from here.
        profileLaneY = by + STAT_BOX_H + 10;
        drawLaneBar(ctx, x, profileLaneY, w, profileLane, PROFILE_LANES, null, null);

        int contentTopY = profileLaneY + LANE_H + 8;
        int clipBotY = railBottom(y, h);
        beginRail(ctx, x, contentTopY, w, clipBotY);
        slots.clear();
        int cy = profileLane == 0
                ? drawOwnPosts(ctx, feed, handle, x, contentTopY, w, clipBotY, mx, my)
                : drawOwnReplies(ctx, feed, handle, x, contentTopY, w);
        // No slot added means no card or reply drew, which brings up the empty state after the
        // rail closes.
        boolean emptyish = slots.isEmpty();
        endRail(ctx, cy, clipBotY);
        if (emptyish) {
            boolean tabPosts = profileLane == 0;
            drawBlank(ctx, x, contentTopY, w, clipBotY - contentTopY,
                    tabPosts ? SocialIcons.HOME : SocialIcons.REPLY,
                    tabPosts ? "Nothing posted yet" : "No replies yet",
                    tabPosts ? "What you post shows up in this list."
                             : "The replies you write show up here.");
        }
    }

    /** The posts lane: full post cards by this handle, in feed order. */
    private int drawOwnPosts(AppContext ctx, List<SocialPost> feed, String handle, int x,
                              int contentTopY, int w, int clipBotY, int mx, int my) {
        // Culling uses the rail top as passed in.
        int fullTopY = contentTopY;
        int cy = contentTopY;
        for (SocialPost p : feed) {
            if (!handle.equalsIgnoreCase(p.username())) continue;
            int ch = cardHeight(ctx, p, w);
            if (cardVisible(cy, ch, fullTopY, clipBotY)) drawCard(ctx, p, x, cy, w, ch, mx, my);
            cy += ch + 10;
        }
        return cy;
    }

    /** The replies lane: each reply by this handle under the post it answered; tapping opens
     *  that post. */
    private int drawOwnReplies(AppContext ctx, List<SocialPost> feed, String handle,
                                int x, int contentTopY, int w) {
        class_332 g = ctx.graphics();
        int cx = railX(x), cw = railW(w);
        int ava = 24;
        int avaX = cx + 12;
        int textX = avaX + ava + 8;
        // The text column runs from textX to 12px short of the card's right edge.
        int textW = cw - (textX - cx) - 12;
        int cy = contentTopY;
        for (SocialPost p : feed) {
            for (SocialComment c : p.comments()) {
                if (c.username() == null || !handle.equalsIgnoreCase(c.username())) continue;
                // Reply text wraps at the card width minus 56px, two lines at most.
                List<String> wrapped = layoutText(ctx, c.text() == null ? "" : c.text(), cw - 24 - 32, 2);
                // 62px for the quoted post and reply header, plus 11 per reply line with at least
                // one; two lines make 84.
                int ch = 62 + Math.max(1, wrapped.size()) * 11;
                cardBox(g, cx, cy, cw, ch, cCard);
                // the answered post: avatar + name + handle/age + its body, dim
                avatarOf(ctx, p.username(), p.authorId(), cx + 12, cy + 12, ava, cCard);
                strong(ctx, clipStrong(nameOf(p.username()), cw - 90), textX, cy + 12, cText);
                String head = "@" + (p.username() == null ? "user" : p.username())
                        + "  ·  " + ageLabel(p.gameTime());
                draw(ctx, fit(ctx, head, textW), textX, cy + 12 + 12, cMuted);
                draw(ctx, fit(ctx, p.text() == null ? "" : p.text(), textW), textX, cy + 12 + 24, cMuted);
                // a connector line, then the reply
                int wireX = cx + 12 + 12;
                // A 2px connector from under the quoted text down to the reply avatar.
                g.method_25294(wireX - 1, cy + 12 + 24 + 2, wireX + 1, cy + 46, cDiv);
                avatarOf(ctx, c.username(), c.authorId(), cx + 12, cy + 46, ava, cCard);
                draw(ctx, "Replying to @" + p.username(), textX, cy + 46, cAccent);
                int ry = cy + 46 + 12;
                for (String ln : wrapped) { draw(ctx, ln, textX, ry, cText); ry += 11; }
                // The slot carries the answered post's id. These cards are not culled.
                slots.add(new Slot(cy, ch, cy, p.id()));
                cy += ch + 6;
            }
        }
        return cy;
    }

    // ---- the Following list overlay ----

    /** Top of the handle rows, under the back bar. */
    private static int followListTop(int y) { return y + 46; }

    /** The unfollow pill rect — one source for paint and tap. */
    private static int[] unfollowBtn(int x, int w, int cy) {
        // A 76x24 pill 10px inside the rail's right edge and 16px down the row; paint and tap both
        // call this.
        int bw = 76;
        return new int[] {railX(x) + railW(w) - bw - 10, cy + 16, bw, 24};
    }

    /** Followed handles: the server's following list merged with followed feed authors. */
    private List<String> followedHandles(AppContext ctx) {
        LinkedHashSet<String> merged = new LinkedHashSet<>();
        Set<String> server = ctx.snapshot().redeSocial().followingUsernames();
        for (String u : server == null ? Set.<String>of() : server) {
            // Roster entries go through followsNow, so a pending unfollow removes the row at once.
            if (u != null && followsNow(ctx, u)) merged.add(u); // unfollow drops the row at once
        }
        // Feed authors you follow through a profile card join the list even when the roster lacks
        // them.
        for (SocialPost p : feedOf(ctx)) {
            String a = p.username();
            if (a != null && !a.isBlank() && followsNow(ctx, a)) merged.add(a);
        }
        return new ArrayList<>(merged);
    }

    /** Following list: a back bar and one row per followed handle with a "Following" pill
     *  that unfollows. */
    private void drawFollowList(AppContext ctx, int x, int y, int w, int h, int mx, int my) {
        class_332 g = ctx.graphics();
        drawBackBar(ctx, x, y, w, "Following");
        List<String> rows = followedHandles(ctx);

        int contentTopY = followListTop(y);
        int clipBotY = railBottom(y, h);
        beginRail(ctx, x, contentTopY, w, clipBotY);
        int cy = contentTopY;
        for (String handle : rows) {
            // No slot list is built here; tapFollowList works out the row positions again.
            drawRow(ctx, x, cy, w, FOLLOW_H, nameOf(handle), null, "@" + handle, null, handle, null, 36, false);
            int[] bb = unfollowBtn(x, w, cy);
            boolean hot = mx >= 0 && inside(mx, my + rollPx, bb[0], bb[1], bb[2], bb[3]);
            // A hovered pill turns neutral, showing the tap will unfollow.
            pill(g, bb[0], bb[1], bb[2], bb[3], hot ? cCardHi : cAccent);
            strong(ctx, "Following", bb[0] + (bb[2] - strongW("Following")) / 2, bb[1] + 8, hot ? cText : cOnAccent);
            cy += FOLLOW_H + 6;
        }
        endRail(ctx, cy, clipBotY);
        if (rows.isEmpty()) drawBlank(ctx, x, contentTopY, w, clipBotY - contentTopY,
                SocialIcons.PROFILE, "Your list is empty", "People you follow show up here.", "Go to the feed");
    }

    /** Following-list taps: dock, back, the empty-state action, unfollow, or open a profile. */
    private boolean tapFollowList(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        // A dock tap switches tab and closes the list in one step.
        if (tapDock(mx, my, x, y, w, h)) { followListOpen = false; return true; }
        if (hitBack(mx, my, x, y)) { followListOpen = false; roll.snap(0); return true; }
        int contentTopY = followListTop(y);
        int clipBotY = railBottom(y, h);
        // Taps above or below the rail do nothing but are still consumed.
        if (my < contentTopY || my >= clipBotY) return true;
        List<String> rows = followedHandles(ctx);
        // With an empty list only the "Go to the feed" action responds.
        if (rows.isEmpty()) {
            int[] c = blankCta(x, contentTopY, w, clipBotY - contentTopY);
            if (inside(mx, my, c[0], c[1], c[2], c[3])) { followListOpen = false; page = Page.FEED; roll.snap(0); }
            return true;
        }
        // Rows are laid out again in list order at 56+6px steps, as drawFollowList does, with the
        // scroll target added to the tap.
        double contentY = my + rollGoal();
        int cy = contentTopY;
        for (String handle : rows) {
            int[] bb = unfollowBtn(x, w, cy);
            // Unfollow is tested before the row because the pill sits inside it.
            if (inside(mx, contentY, bb[0], bb[1], bb[2], bb[3])) {
                flipFollow(ctx, handle);
                // The flip shows at once, and the request goes out through DeviceClient.
                DeviceClient.followSocial(ctx.ownerId(), handle);
                return true;
            }
            if (inside(mx, contentY, railX(x), cy, railW(w), FOLLOW_H)) { openProfile(handle); followListOpen = false; return true; }
            cy += FOLLOW_H + 6;
        }
        return true;
    }

    // ---- profile button and stat-box geometry, shared by paint and tap ----

    private static int profBtnY(int y) { return y + BANNER_H + 8; }

    /**
     * 96 for your own Edit profile, 88 for Following, 76 for Follow.
     */
    private static int profBtnW(boolean self, boolean on) { return self ? 96 : (on ? 88 : 76); }

    /**
     * Three boxes with two 8px gaps inside 16px margins. Example: w=200 gives (200-48)/3 = 50,
     * with box 1 at x+74.
     */
    private static int statW(int w) { return (w - 32 - 16) / 3; }

    private static int statX(int x, int w, int i) { return x + 16 + i * (statW(w) + 8); }

    /** Linear blend of two colors' RGB, fully opaque. */
    private static int mix(int from, int to, float t) {
        // t is clamped to 0..1 and the result is opaque; each channel truncates toward zero, so
        // 0x00 to 0xFF at 0.5 gives 127.
        float k = Math.max(0f, Math.min(1f, t));
        int out = 0xFF000000;
        for (int s = 16; s >= 0; s -= 8) {
            int a = (from >> s) & 0xFF;
            int b = (to >> s) & 0xFF;
            out |= (int) (a * (1f - k) + b * k) << s;
        }
        return out;
    }

    private void openProfile(String handle) {
        // Sets the guest even to your own name, which ownProfile then treats as your profile.
        // Overlays are not closed here; callers close the follow list, chat or post page
        // themselves.
        guestHandle = handle;
        page = Page.ME;
        profileLane = 0;
        roll.snap(0);
    }

    // ================= taps =================

    private int slotAt(double mx, double contentY, int x, int w) {
        // Returns the first slot whose rail-wide rect holds the point; contentY must already
        // include the scroll.
        for (int i = 0; i < slots.size(); i++) {
            Slot s = slots.get(i);
            if (inside(mx, contentY, railX(x), s.y(), railW(w), s.h())) return i;
        }
        return -1;
    }

    private void openPost(AppContext ctx, UUID id) {
        openPostId = id;
        postRoll.snap(0f); // a post page opens at its top
        syncRoll();
        // Mounted at once so the reply bar has its field on the first frame.
        mountReplyField(ctx);
    }

    private boolean tapExplore(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        if (tapDock(mx, my, x, y, w, h)) return true;
        int contentTopY = exploreTop(y);
        int clipBotY = railBottom(y, h);
        boolean filtered = !handleFilter.isEmpty();
        // the filter's clear button
        if (filtered && my >= contentTopY - 4 && my < contentTopY + 14 && mx > x + w - 60) {
            // The clear hit is a loose band in frame coordinates: 18px tall around the chip,
            // anywhere right of x+w-60.
            handleFilter = "";
            roll.snap(0);
            return true;
        }
        // Taps above or below the rail are consumed and do nothing.
        if (my < contentTopY || my >= clipBotY) return true;
        double contentY = my + rollGoal();
        // Follow buttons are tested before rows, since they sit inside them.
        for (Suggest sbBtn : followPills) {
            if (inside(mx, contentY, sbBtn.btnX(), sbBtn.btnY(), sbBtn.btnW(), sbBtn.btnH())) {
                flipFollow(ctx, sbBtn.handle());
                DeviceClient.followSocial(ctx.ownerId(), sbBtn.handle());
                return true;
            }
        }
        int hit = slotAt(mx, contentY, x, w);
        if (hit < 0) return true;
        // With a filter the slots are post cards, so tapCard handles pills, avatars and cards.
        if (filtered) { tapCard(ctx, mx, contentY, x, w); return true; }
        List<String> shown = peopleShown(ctx);
        // Without a filter, the slot index picks the person, and the tap filters to that person's
        // posts.
        if (hit < shown.size()) { handleFilter = shown.get(hit); roll.snap(0); }
        return true;
    }

    private boolean tapAlerts(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        if (tapDock(mx, my, x, y, w, h)) return true;
        int lane = laneHit(mx, my, x, laneTop(y), w);
        // Switching lanes resets the scroll; tapping the current lane does nothing more.
        if (lane >= 0) { if (lane != alertLane) { alertLane = lane; roll.snap(0); } return true; }
        int contentTopY = streamTop(y);
        int clipBotY = railBottom(y, h);
        if (my < contentTopY || my >= clipBotY) return true;
        int hit = slotAt(mx, my + rollGoal(), x, w);
        // The alert's post is looked up in the live feed; a post no longer listed opens nothing.
        if (hit >= 0) postById(ctx, slots.get(hit).id()).ifPresent(p -> openPost(ctx, p.id()));
        return true;
    }

    /** Open the composer in DM mode; a null target shows the recipient picker. */
    private void startDm(String to) {
        // composerOpen with dmMode and no target puts the composer in the recipient picker.
        composerOpen = true; dmMode = true; dmTarget = to;
        roll.snap(0);
    }

    private boolean tapInbox(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        if (openChat != null) return tapChat(ctx, mx, my, x, y, w, h); // conversation mode
        if (tapDock(mx, my, x, y, w, h)) return true;
        // The FAB on the chat list starts a new message through the picker.
        if (inside(mx, my, fabX(x, w), fabY(y, h), FAB_D, FAB_D)) { startDm(null); return true; }
        int contentTopY = inboxTop(y);
        int clipBotY = railBottom(y, h);
        if (my < contentTopY || my >= clipBotY) return true;
        // No rows means the empty state is up, and its button also starts a chat.
        if (slots.isEmpty()) {
            int[] cta = blankCta(x, contentTopY, w, clipBotY - contentTopY);
            if (inside(mx, my, cta[0], cta[1], cta[2], cta[3])) startDm(null); // "Start a chat"
            return true;
        }
        List<SocialDmThread> dms = chatsOf(ctx);
        int hit = slotAt(mx, my + rollGoal(), x, w);
        // The index is checked against the current list.
        if (hit >= 0 && hit < dms.size()) { openChat = dms.get(hit).otherUsername(); roll.snap(0); }
        return true;
    }

    /** Chat mode: back, the header button opens the other person's profile, send. */
    private boolean tapChat(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        // An open chat has no dock; back closes the chat and releases its field.
        if (hitBack(mx, my, x, y)) {
            openChat = null;
            chatField = release(chatField);
            roll.snap(0);
            return true;
        }
        // The header's right-hand button opens the other person's profile and leaves the chat.
        if (inside(mx, my, x + w - 40, y + 6, 28, 28) && openChat != null) {
            String who = openChat; openChat = null;
            chatField = release(chatField);
            openProfile(who);
            return true;
        }
        if (hitSend(mx, my, x, y, w, h)) sendChat(ctx);
        return true;
    }

    private void sendChat(AppContext ctx) {
        String body = chatField == null ? "" : chatField.method_1882();
        // Blank text or no open chat sends nothing.
        if (body == null || body.isBlank() || openChat == null) return;
        DeviceClient.sendSocialDm(ctx.ownerId(), openChat, body);
        // The field clears at once; the message shows once a snapshot carries it.
        chatField.method_1852("");
    }

    /** Whether the profile page shows your own profile. */
    private boolean ownProfile(AppContext ctx) {
        // True with no guest, or a guest naming yourself, compared ignoring case.
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        return guestHandle == null || guestHandle.isBlank()
                || profileHandle(ctx).equalsIgnoreCase(me == null || me.username() == null ? "user" : me.username());
    }

    private boolean tapProfile(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        if (tapDock(mx, my, x, y, w, h)) return true;
        boolean self = ownProfile(ctx);
        // The back chip box on someone else's profile, the same 66x32 size as hitBack.
        if (!self && inside(mx, my, x + 6, y + 6, 66, 32)) {
            guestHandle = null; roll.snap(0);
            return true;
        }
        // The button is tested at the fixed profBtnY; it does not drift with the cover.
        String other = self ? "" : guestHandle;
        boolean on = !self && followsNow(ctx, other);
        int pw = profBtnW(self, on);
        int pbx = x + w - pw - 16, pby = profBtnY(y);
        if (inside(mx, my, pbx, pby, pw, PROF_BTN_H)) {
            // Editing starts with no picked avatar.
            if (self) { editorOpen = true; editorAvatarSet = false; editorAvatar = null; }
            else if (!other.isBlank()) { flipFollow(ctx, other); DeviceClient.followSocial(ctx.ownerId(), other); }
            return true;
        }
        // the message button on someone else's profile opens a DM to them
        if (!self && inside(mx, my, pbx - 30 - 8, pby, 30, 30)) {
            // Opens the DM composer straight at this person, skipping the picker.
            composerOpen = true; dmMode = true; dmTarget = guestHandle;
            return true;
        }
        // statsY of 0 means the boxes have not been drawn yet.
        if (self && statsY > 0 && inside(mx, my, statX(x, w, 1), statsY, statW(w), STAT_BOX_H)) { // FOLLOWING box
            followListOpen = true;
            roll.snap(0);
            return true;
        }
        // y+190 stands in until drawProfile has measured the lane.
        int laneY = profileLaneY > 0 ? profileLaneY : y + 190;
        int lane = laneHit(mx, my, x, laneY, w);
        if (lane >= 0) {
            if (lane != profileLane) { profileLane = lane; roll.snap(0); }
            return true;
        }
        int contentTopY = laneY + LANE_H + 8;
        int clipBotY = railBottom(y, h);
        if (my < contentTopY || my >= clipBotY) return true;
        double contentY = my + rollGoal();
        // In the Posts lane the slots are post cards with pill rects.
        if (profileLane == 0) { // posts lane
            tapCard(ctx, mx, contentY, x, w);
            return true;
        }
        int hit = slotAt(mx, contentY, x, w);                         // replies lane: open the post
        if (hit >= 0) postById(ctx, slots.get(hit).id()).ifPresent(p -> openPost(ctx, p.id()));
        return true;
    }

    // ================= scroll primitives =================

    /** Set the active roll's max from the content end and the viewport's bottom. */
    private void setRollSpan(int contentEndY, int viewportBotY) {
        // The max is how far content reaches past the viewport bottom, at least 0. Example:
        // content ending at 700 over a viewport bottom of 278 gives 422.
        roll.setMax(Math.max(0, contentEndY - viewportBotY));
    }

    /** The roll's current rendered position; also stored in {@code rollPx}. */
    private int rollNow() { rollPx = roll.getInt(); return rollPx; }

    /** The roll's target, rounded — what taps add to a frame-space y. */
    private int rollGoal() { return Math.round(roll.target()); }

    /** The search field, mounted once over the query pill and focused. */
    private void mountQueryField(AppContext ctx) {
        // Placed over the query pill, 42px in and 11px down, matching drawQueryPill.
        if (queryField != null) return;
        int[] r = frame(ctx);
        int fx = r[0], fy = r[1], fw = r[2];
        queryField = new TextField(ctx.font(), fx + 42, fy + 48 + 11, fw - 60, 12,
                class_2561.method_43473(), ctx.theme());
        queryField.transparentBg = true; // the pill behind it paints the chrome
        queryField.method_1880(24);
        ctx.screen().porWidgetDeApp(queryField);
        // The search field takes focus when mounted.
        ctx.screen().setFocusedWidget(queryField);
    }

    /** Draw one line with words starting with @ or # in the accent color. */
    private void drawTokens(AppContext ctx, String line, int x, int y, int base) {
        if (line == null || line.isBlank()) return;
        // Splits on single spaces with limit -1, so repeated and trailing spaces survive and
        // widths match the wrapped line.
        String[] toks = line.split(" ", -1);
        int cx = x;
        for (int i = 0; i < toks.length; i++) {
            String tk = toks[i];
            // A lone "@" or "#" keeps the base color.
            boolean accent = tk.length() > 1 && (tk.charAt(0) == '@' || tk.charAt(0) == '#');
            draw(ctx, tk, cx, y, accent ? cAccent : base);
            cx += ctx.font().method_1727(tk);
            // A space is drawn between each pair of tokens.
            if (i + 1 < toks.length) { draw(ctx, " ", cx, y, base); cx += ctx.font().method_1727(" "); }
        }
    }

    /** Compact count: 842 -> "842", 1234 -> "1.2K", 12345 -> "12K", 1.5M -> "1.5M".
     *  One decimal below 10 units, whole numbers from there. */
    private static String shortNum(int n) {
        // Example: 1234 gives v=1.234, under 10, so "1.2K"; 12345 gives "12K". The one-decimal
        // form is rounded by the format, while whole units are truncated by the cast.
        if (n < 1000) return String.valueOf(n);
        boolean thousands = n < 1_000_000;
        double v = thousands ? n / 1000.0 : n / 1_000_000.0;
        String unit = thousands ? "K" : "M";
        return v < 10 ? String.format("%.1f", v) + unit : String.format("%d", (int) v) + unit;
    }

    // ---- one post's page: the post, its stats and pills, then its replies, over a pinned
    // reply bar. ----

    private static int postPageTop(int y) { return y + 48 - 2; }

    /** The post page's Delete chip, top-right. */
    private static int[] deleteBtn(int x, int y, int w) {
        // Drawn and tested at fixed frame coordinates in the back bar, not in the scrolling rail.
        return new int[] {x + w - 74, y + 8, 62, 24};
    }

    private void drawPostPage(AppContext ctx, int x, int y, int w, int h) {
        // openPostNow falls back to the last seen copy; the page closes only when neither copy
        // exists.
        SocialPost p = openPostNow(ctx);
        if (p == null) {
            // openPostId is cleared here, so the toast shows once.
            closePostPage();
            ctx.screen().toast("That post isn't in your feed anymore");
            return;
        }
        class_332 g = ctx.graphics();
        int cx = railX(x), cw = railW(w), tx = cx + 12;
        int pad = 12;

        int bodyW = cw - 2 * pad;
        int contentTopY = postPageTop(y);
        drawBackBar(ctx, x, y, w, "Post");
        // Delete is offered to the author and to staff
        if (p.authorId().equals(ctx.ownerId()) || canModerate(ctx)) {
            // The chip draws only for the author or staff; tapPostPage checks the same condition
            // before deleting.
            int[] del = deleteBtn(x, y, w);
            softPill(g, del[0], del[1], del[2], del[3], withAlpha(0xFFFF5A5F, 40));
            strong(ctx, "Delete", del[0] + (del[2] - strongW("Delete")) / 2, y + 15, 0xFFFF5A5F);
        }
        // The body wraps to six lines here, one more than on feed cards.
        List<String> bodyLines = layoutText(ctx, p.text() == null ? "" : p.text(), bodyW, 6);
        boolean hasPhoto = ImageCache.isPixelsString(p.photo());
        // The photo is capped at 150px like on cards, but centred.
        int photoSize = hasPhoto ? Math.min(bodyW, 150) : 0;
        // The card height must match the steps below. Example: three lines, no photo:
        // 12+44+8+33+40+22+12 = 171.
        int mainH = 12 + 44 + 8 + bodyLines.size() * 11 + (hasPhoto ? photoSize + 8 : 0)
                + 40 + 22 + 12; // header + body + photo + stats strip + pill row + pad

        int clipBotY = inputTop(y, h) - 4; // rail ends above the pinned bar
        List<SocialComment> thread = p.comments();
        // The tail key is the post id plus the last reply id, so a new reply changes it.
        String tailKey = p.id() + "|" + (thread.isEmpty() ? "" : thread.get(thread.size() - 1).id());
        // Read before beginRail, since endRail changes the max.
        boolean atEnd = roll.target() >= roll.max() - 2; // read before the rail's span changes
        beginRail(ctx, x, contentTopY, w, clipBotY);
        cardBox(g, cx, contentTopY, cw, mainH, cCard);
        int cy = contentTopY + pad;
        int ava = 44;
        avatarOf(ctx, p.username(), p.authorId(), tx, cy, ava, cCard);
        ring(g, tx + ava / 2, cy + ava / 2, ava / 2 + 2, 2, withAlpha(cAccent, 120));
        int hx = tx + ava + 10, hright = cx + cw - pad;
        // Leaves 44px right of the name for the "you" chip.
        String nm = clipStrong(nameOf(p.username()), hright - hx - 44);
        strong(ctx, nm, hx, cy + 6, cText);
        if (isSelf(ctx, p.username())) {
            int chipX = hx + strongW(nm) + 6;
            softPill(g, chipX, cy + 3, strongW("you") + 14, 13, withAlpha(cAccent, 46));
            strong(ctx, "you", chipX + 7, cy + 6, cAccent);
        }
        String idHandle = p.username() == null || p.username().isBlank() ? "user" : p.username();
        draw(ctx, fit(ctx, "@" + idHandle + "  ·  " + ageLabel(p.gameTime()), hright - hx), hx, cy + 20, cMuted);
        cy += 44 + 8;

        for (String ln : bodyLines) { drawTokens(ctx, ln, tx, cy, cText); cy += 11; }
        if (hasPhoto) {
            int photoX = cx + (cw - photoSize) / 2;
            class_2960 photoTex = ctx.screen().cacheDeTextura().getOrCreate(p.id(), p.photo());
            drawPhoto(g, photoTex, photoX, cy, photoSize, cCard);
            cy += photoSize + 8;
        }
        // stats strip: likes, reposts, views
        int[] stats = {p.likeCount(), p.repostCount(), viewsOf(p)};
        String[] slb = {"likes", "reposts", "views"};
        // Three equal columns across the body width.
        int each = bodyW / 3;
        int stripY = cy + 2;
        softPanel(g, tx, stripY, bodyW, 30, 10, withAlpha(cCardHi, 190));
        for (int i = 0; i < 3; i++) {
            int sx = tx + i * each;
            if (i > 0) g.method_25294(sx, stripY + 7, sx + 1, stripY + 23, withAlpha(cDiv, 200));
            String n = shortNum(stats[i]);
            strong(ctx, n, sx + (each - strongW(n)) / 2, stripY + 6,
                    i == 0 && likedNow(p) ? cLike : cText); // liked stat reads in the like color
            drawScaled(g, ctx.font(), slb[i], sx + (each - (int) (ctx.font().method_1727(slb[i]) * 0.85f)) / 2,
                    stripY + 18, 0.85f, cMuted);
        }
        cy += 30 + 10;

        // Recorded in content coordinates for tapPostPage.
        postPillsY = cy;
        // A pointer of -1 turns pill hover off on this page.
        drawPills(ctx, p, tx, cy, pillRowW(w), -1, -1);
        // Replies start 12px below the main card.
        cy = contentTopY + mainH + 12;

        int rc = p.commentCount();
        if (rc > 0) {
            String head = rc + (rc == 1 ? " reply" : " replies");
            softPill(g, cx, cy - 3, strongW(head) + 20, 16, withAlpha(cCardHi, 220));
            strong(ctx, head, cx + 10, cy, cMuted);
            cy += 20;
        }
        for (SocialComment c : p.comments()) {
            // Replies wrap at the card width minus 76px, two lines at most.
            List<String> lines = layoutText(ctx, c.text() == null ? "" : c.text(), cw - 76, 2);
            // 26px for the name row and padding plus 11 per line; one line gives 37.
            int rh = 26 + Math.max(1, lines.size()) * 11;
            // A thread line on the left, then the reply card inset by 26px.
            g.method_25294(cx + 18, cy, cx + 19, cy + rh, withAlpha(cDiv, 200));
            cardBox(g, cx + 26, cy, cw - 26, rh, cCard);
            avatarOf(ctx, c.username(), c.authorId(), cx + 12, cy + 8, 22, cBg);
            String when = ageLabel(c.gameTime());
            drawRight(ctx, when, cx + cw - 10, cy + 9, cMuted);
            strong(ctx, clipStrong(nameOf(c.username()), cw - 76 - ctx.font().method_1727(when)),
                    cx + 42, cy + 9, cText);
            int ly = cy + 22;
            for (String ln : lines) {
                draw(ctx, ln, cx + 42, ly, cText);
                ly += 11;
            }
            cy += rh + 6;
        }
        if (p.comments().isEmpty()) {
            softPanel(g, cx, cy, cw, 40, 12, withAlpha(cCard, 200));
            SocialIcons.blitTinted(g, SocialIcons.REPLY, cx + 14, cy + 14, 13, 13, cMuted);
            draw(ctx, "No replies yet — write one below.", cx + 34, cy + 16, cMuted);
            cy += 46;
        }

        endRail(ctx, cy, clipBotY);
        // pin to the newest reply when the thread grows while at the end, or after sending one
        boolean ownTerm = replySent;
        // SocialRegras.colarPublicacao decides from the old and new tail keys, atEnd and whether
        // you just replied.
        if (SocialRegras.colarPublicacao(postTailKey, tailKey, atEnd, ownTerm)) {
            roll.snap(roll.max());
            // replySent is cleared only when the pin happens.
            replySent = false;
        }
        postTailKey = tailKey;
        drawInputBar(ctx, x, y, w, h, replyField, "Write a reply…");
    }

    // ================= composer + profile editor =================

    /** Character limit: 180 for posts, 256 for direct messages. */
    private int charLimit() { return dmMode ? 256 : 180; }

    /**
     * Characters typed in the composer; 0 without a field.
     */
    private int typedLength() { String raw = composerField == null ? null : composerField.method_1882(); return raw == null ? 0 : raw.length(); }

    private void drawComposer(AppContext ctx, int x, int y, int w, int h) {
        class_332 g = ctx.graphics();
        g.method_25294(x, y, x + w, y + h, cBg);
        g.method_25294(x, y, x + w, y + TOPBAR_H, cBg);

        // The close circle is at (x+26, y+20); tapComposer tests a 32px square from x+10, y+4.
        fillCircle(g, x + 26, y + 20, 14, cCardHi);
        SocialIcons.blitTinted(g, SocialIcons.Contatos.CLOSE, x + 20, y + 14, 12, 12, cText);
        String title = clipStrong(dmMode ? (dmTarget == null ? "New message" : "Direct message") : "New post", w - 120);
        strong(ctx, title, x + (w - strongW(title)) / 2, y + 16, cText);

        if (dmMode && dmTarget == null) { // recipient picker
            drawPickTarget(ctx, x, y, w, h);
            return;
        }

        // header — avatar + name + the audience chip (server / to @handle)
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        String handle = me != null && me.username() != null ? me.username() : "";
        int ava = 36, avaX = x + 14, avaY = y + 50;
        Avatars.draw(ctx, me == null ? ctx.ownerId() : me.ownerId(), handle.isBlank() ? "?" : handle,
                me == null ? null : me.photo(), avaX, avaY, ava, cBg);
        ring(g, avaX + ava / 2, avaY + ava / 2, ava / 2 + 2, 2, withAlpha(cAccent, 130));
        strong(ctx, nameOf(handle), avaX + ava + 10, y + 56, cText);
        // The audience chip reads "to @handle" for a DM with a recipient, otherwise it names the
        // server.
        boolean resolved = dmMode && dmTarget != null;
        String chipText = resolved ? "to @" + dmTarget : "visible to the server";
        int chipX = avaX + ava + 10;
        int chipW = ctx.font().method_1727(chipText) + 26;
        softPill(g, chipX, y + 68, chipW, 16, resolved ? withAlpha(cAccent, 46) : withAlpha(cCardHi, 230));
        SocialIcons.blitTinted(g, resolved ? SocialIcons.MESSAGES : SocialIcons.GLOBE, chipX + 7, y + 71, 10, 10, cAccent);
        draw(ctx, chipText, chipX + 19, y + 72, resolved ? cAccent : cMuted);

        // the writing sheet, down to just above the pinned bar
        int barY = inputTop(y, h);
        // The sheet runs from y+92 to 12px above the bottom bar.
        int sheetTop = y + 92, sheetBottom = barY - 12;
        cardBox(g, x + 12, sheetTop, w - 24, sheetBottom - sheetTop, cCard);
        // The hint sits at writeY+5, lined up with the mounted field.
        ghostText(ctx, composerField, dmMode ? "Write your message…" : "What's happening on the server?",
                writeX(x), writeY(y) + 5);

        // The thumbnail sits 14px above the sheet's bottom; attachClear builds its 22px hit box
        // from the same numbers.
        if (draftPhoto != null && !dmMode) { // attached photo thumbnail with a remove button
            int th = 84;
            int tx2 = x + 24, ty2 = sheetBottom - th - 14;
            class_2960 previewTex = ctx.screen().cacheDeTextura().getOrCreate(draftPhoto.id(), draftPhoto.pixels());
            drawPhoto(g, previewTex, tx2, ty2, th, cCard);
            int rx = tx2 + th - 8, ry = ty2 + 8;
            fillCircle(g, rx, ry, 10, cBg);
            fillCircle(g, rx, ry, 8, 0xFFFF5A5F);
            SocialIcons.blitTinted(g, SocialIcons.Contatos.CLOSE, rx - 5, ry - 5, 10, 10, 0xFFFFFFFF);
            draw(ctx, "photo attached", tx2 + th + 12, ty2 + th - 12, cMuted);
        }

        // bottom bar: length meter, photo button, remaining count, send
        g.method_25294(x, barY, x + w, y + h, cBg);
        int used = typedLength();
        int barX = x + 12, barW = w - 24, limit = charLimit();
        // The meter is the fraction of the limit, clamped to 1. Example: 150 of 180 is 0.83, past
        // 0.78, so it turns amber.
        float frac = Motion.clamp((float) used / limit);
        softPill(g, barX, barY - 4, barW, 3, withAlpha(cDiv, 220));
        // Any typed text shows at least a 3px sliver.
        int fillW = Math.max(frac > 0 ? 3 : 0, Math.round(barW * frac));
        // Red past 90%, amber past 78%.
        int fillColor = frac > 0.9f ? 0xFFFF5A5F : (frac > 0.78f ? 0xFFFFB84A : cAccent);
        if (fillW > 0) softPill(g, barX, barY - 4, fillW, 3, fillColor);
        // Photos attach to posts only, not to DMs.
        if (!dmMode) {
            int[] clip = attachBtn(x, y, h);
            boolean has = draftPhoto != null;
            softPill(g, clip[0], clip[1], clip[2], clip[3], withAlpha(has ? cAccent : cCardHi, has ? 46 : 230));
            SocialIcons.blitTinted(g, SocialIcons.MEDIA, clip[0] + 10, clip[1] + 8, 14, 14, cAccent);
            strong(ctx, has ? "Change" : "Photo", clip[0] + 28, clip[1] + 11, has ? cAccent : cText);
        }
        // The remaining count appears once something is typed.
        if (used > 0) drawRight(ctx, (limit - used) + " left", x + w - SEND_BTN_W - 22, barY + 15,
                frac > 0.9f ? 0xFFFF5A5F : cMuted);
        int sx = sendX(x, w), sy2 = sendY(y, h);
        // Post/Send lights for any typed text, but sendComposed still rejects blank text.
        boolean hasText = used > 0;
        pill(g, sx, sy2, SEND_BTN_W, 36, hasText ? cAccent : cCardHi);
        String sl = dmMode ? "Send" : "Post";
        int rowX = sx + (SEND_BTN_W - strongW(sl) - 16) / 2;
        SocialIcons.blitTinted(g, SocialIcons.SEND, rowX, sy2 + 12, 12, 12, hasText ? cOnAccent : cMuted);
        strong(ctx, sl, rowX + 16, sy2 + 13, hasText ? cOnAccent : cMuted);
    }

    /** The composer's text field position — shared by paint and mount. */
    private static int writeX(int x) { return x + 24; }

    private static int writeY(int y) { return y + 102; }

    /** Photo button in the composer's bottom bar. */
    private static int[] attachBtn(int x, int y, int h) { return new int[] {x + 14, inputTop(y, h) + 5, 74, 30}; }

    /** The remove button on the attached photo thumbnail. */
    private static int[] attachClear(int x, int y, int h) {
        // A 22px square around the red remove circle, placed from the same 84px thumbnail numbers
        // drawComposer uses.
        int th = 84;
        return new int[] {x + 24 + th - 18, inputTop(y, h) - 12 - th - 14 - 2, 22, 22};
    }

    /**
     * The send pill sits 14px in from the right and 2px below the bar top; drawComposer and
     * tapComposer both use it.
     */
    private static int sendX(int x, int w) { return x + w - SEND_BTN_W - 14; }

    private static int sendY(int y, int h) { return inputTop(y, h) + 2; }

    /** Top of the recipient list in the DM picker. */
    private static int pickListTop(int y) { return y + 134; }

    /**
     * Trims and drops one leading "@"; e.g. " @ night_owl " becomes "night_owl".
     */
    private String typedTarget() {
        String h = handleField == null ? "" : handleField.method_1882();
        if (h == null) return "";
        h = h.trim();
        if (h.startsWith("@")) h = h.substring(1).trim();
        return h;
    }

    /** The DM recipient picker: a typed @handle with a Continue button, or a row from the feed's posters. */
    private void drawPickTarget(AppContext ctx, int x, int y, int w, int h) {
        class_332 g = ctx.graphics();
        // The handle field is mounted during render.
        mountHandleField(ctx, x, y, w);
        strong(ctx, "Send to", x + 16, y + 46, cText);
        pill(g, x + 12, y + 62, w - 24 - NEXT_BTN_W - 8, 32, cCardHi);
        ghostText(ctx, handleField, "@handle", x + 24, y + 73);
        String typed = typedTarget();
        // Continue lights only when a handle is typed.
        boolean armed = !typed.isBlank();
        int nextX = x + w - NEXT_BTN_W - 12;
        pill(g, nextX, y + 62, NEXT_BTN_W, 32, armed ? cAccent : cCardHi);
        String next = "Continue";
        strong(ctx, next, nextX + (NEXT_BTN_W - strongW(next)) / 2, y + 73, armed ? cOnAccent : cMuted);

        // whether this client has seen the typed handle; the server decides on send
        if (armed) {
            // knownHandle reflects only what this client has seen.
            boolean seen = knownHandle(ctx, typed);
            String hint = seen ? "@" + typed + " is on the server"
                               : "Haven't seen that @ — the server checks on send";
            draw(ctx, fit(ctx, hint, w - 32), x + 16, y + 100, seen ? cRepost : 0xFFFFB84A);
        }

        strong(ctx, "People who posted", x + 16, y + 118, cText);
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        String meHandle = me != null ? me.username() : "";
        // dmPicks is rebuilt every frame; tapComposer uses the copy from the last frame.
        dmPicks.clear();
        List<String> shown = postersOf(ctx.snapshot().redeSocial().feed());
        // Lists posters other than yourself, compared ignoring case.
        for (String handle : shown) if (!handle.equalsIgnoreCase(meHandle)) dmPicks.add(handle);

        int contentTopY = pickListTop(y);
        // This rail runs nearly to the frame foot, since the picker has no dock or input bar.
        int clipBotY = y + h - 20 - 6;
        beginRail(ctx, x, contentTopY, w, clipBotY);
        dmPickYs.clear();
        int cy = contentTopY;
        if (dmPicks.isEmpty()) {
            draw(ctx, "Nobody in your feed yet.", x + 16, cy + 8, cMuted);
            draw(ctx, "Type an @handle above to talk to anyone.", x + 16, cy + 22, cMuted);
        } else {
            for (String handle : dmPicks) {
                drawRow(ctx, x, cy, w, PICK_ROW_H, nameOf(handle), null, "@" + handle, null, handle, null, 32, true);
                // Kept parallel to dmPicks.
                dmPickYs.add(cy);
                cy += PICK_ROW_H + 6;
            }
        }
        endRail(ctx, cy, clipBotY);
    }

    /** Editor geometry — shared by paint, mount and tap. */
    private static int editorBioY(int y) { return y + 40 + EDITOR_COVER_H + BIG_AVA / 2 + 16; }

    /**
     * The avatar is centred on the cover's bottom edge; tapEditor widens its box by 3px on each
     * side.
     */
    private static int[] editorAvatarBox(int x, int y) {
        return new int[] {x + 16, y + 40 + EDITOR_COVER_H - BIG_AVA / 2, BIG_AVA, BIG_AVA};
    }

    private void drawEditor(AppContext ctx, int x, int y, int w, int h) {
        class_332 g = ctx.graphics();
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        String handle = me != null && me.username() != null ? me.username() : "user";
        g.method_25294(x, y, x + w, y + h, cBg);
        fillCircle(g, x + 26, y + 20, 14, cCardHi);
        SocialIcons.blitTinted(g, SocialIcons.Contatos.CLOSE, x + 20, y + 14, 12, 12, cText);
        strong(ctx, "Edit profile", x + (w - strongW("Edit profile")) / 2, y + 16, cText);
        // tapEditor repeats this Save geometry.
        int saveX = x + w - SAVE_W - 12;
        pill(g, saveX, y + 8, SAVE_W, 24, cAccent);
        strong(ctx, "Save", saveX + (SAVE_W - strongW("Save")) / 2, y + 15, cOnAccent);

        // cover: accent-to-background gradient
        int coverY = y + 40;
        for (int i = 0; i < EDITOR_COVER_H; i++) g.method_25294(x, coverY + i, x + w, coverY + i + 1,
                mix(cAccent, cBg, (float) i / EDITOR_COVER_H));

        // avatar overlapping the cover bottom, a camera badge, then name + handle
        int avaX = editorAvatarBox(x, y)[0], avaY = editorAvatarBox(x, y)[1];
        // a freshly picked photo shows before it is saved
        boolean paintPick = editorAvatarSet && editorAvatar != null && ImageCache.isPixelsString(editorAvatar.pixels());
        // A picked photo with valid pixels is previewed; otherwise the saved avatar shows.
        if (paintPick) {
            class_2960 avaTex = ctx.screen().cacheDeTextura().getOrCreate(editorAvatar.id(), editorAvatar.pixels());
            // A null texture falls back to the default avatar.
            if (avaTex != null) g.method_25290(avaTex, avaX, avaY, 0, 0, BIG_AVA, BIG_AVA, BIG_AVA, BIG_AVA);
            else Avatars.draw(ctx, ctx.ownerId(), handle, null, avaX, avaY, BIG_AVA, 0);
        } else {
            Avatars.draw(ctx, me == null ? ctx.ownerId() : me.ownerId(), handle,
                    me == null ? null : me.photo(), avaX, avaY, BIG_AVA, 0);
        }
        carveAvatar(g, avaX, avaY, BIG_AVA, coverY, EDITOR_COVER_H);
        int camX = avaX + BIG_AVA - 10, camY = avaY + BIG_AVA - 10;
        fillCircle(g, camX, camY, 12, cBg);
        fillCircle(g, camX, camY, 10, cAccent);
        SocialIcons.blitTinted(g, SocialIcons.CAMERA, camX - 6, camY - 6, 12, 12, cOnAccent);

        int infoX = avaX + BIG_AVA + 12;
        strong(ctx, clipStrong(nameOf(handle), w - (infoX - x) - 16), infoX, avaY + BIG_AVA - 26, cText);
        draw(ctx, "@" + handle, infoX, avaY + BIG_AVA - 12, cMuted);

        // bio label, field panel and remaining-characters counter
        int by = editorBioY(y);
        draw(ctx, "YOUR BIO", x + 16, by, cMuted);
        roundedPanel(g, x + 12, by + 14, w - 24, 44, 12, cCardHi, 0);
        String bioTxt = editorBioField == null ? null : editorBioField.method_1882();
        int bioUsed = bioTxt == null ? 0 : bioTxt.length();
        // The 128 matches the limit mountEditor passes. The counter turns red under 16 left and
        // amber under 32.
        int bioLeft = 128 - bioUsed;
        drawRight(ctx, bioLeft + " / 128", x + w - 16, by,
                bioLeft < 16 ? 0xFFFF5A5F : (bioLeft < 32 ? 0xFFFFB84A : cMuted));
        String hint = fit(ctx, "Tap the photo to pick another from the gallery.", w - 32);
        int hx = x + (w - ctx.font().method_1727(hint)) / 2;
        SocialIcons.blitTinted(g, SocialIcons.CAMERA, hx - 16, by + 68, 12, 12, cMuted);
        draw(ctx, hint, hx, by + 70, cMuted);
    }

    /** Editor bio field, seeded with the current bio once. */
    private void mountEditor(AppContext ctx) {
        // Seeds the bio only on first mount, so typing survives later frames; shutEditor releases
        // the field so the next open seeds again.
        if (editorBioField != null) return;
        int[] r = frame(ctx);
        int x = r[0], y = r[1], w = r[2];
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        String bio = me != null && me.bio() != null ? me.bio() : "";
        editorBioField = new TextField(ctx.font(), x + 24, editorBioY(y) + 22, w - 48, 28,
                class_2561.method_43470("Tell people who you are"), ctx.theme());
        editorBioField.transparentBg = true; // the bio panel behind paints the chrome
        editorBioField.method_1880(128);
        editorBioField.method_1852(bio);
        ctx.screen().porWidgetDeApp(editorBioField);
    }

    private boolean tapEditor(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        // The close hit is a 32px square around the close circle.
        if (inside(mx, my, x + 10, y + 4, 32, 32)) { shutEditor(); return true; }
        if (inside(mx, my, x + w - SAVE_W - 12, y + 8, SAVE_W, 24)) {
            String bio = editorBioField == null ? null : editorBioField.method_1882();
            String out = bio == null ? "" : bio;
            // Sends an empty string for the avatar when none was picked; the bio goes as typed, or
            // empty when missing.
            String px = editorAvatarSet && editorAvatar != null ? editorAvatar.pixels() : "";
            DeviceClient.editSocialProfile(ctx.ownerId(), out, px);
            // The toast shows right after the request is sent, before any reply from the server.
            ctx.screen().toast("Profile updated");
            shutEditor();
            return true;
        }
        int[] ab = editorAvatarBox(x, y);
        // The avatar hit box is 3px larger on each side.
        if (inside(mx, my, ab[0] - 3, ab[1] - 3, ab[2] + 6, ab[3] + 6)) {
            // The picked photo is kept as a preview and sent only on Save.
            openPhotoPicker(ctx, x, y, w, h, p -> { editorAvatar = p; editorAvatarSet = true; });
        }
        return true;
    }

    private void shutEditor() {
        editorOpen = false;
        editorBioField = release(editorBioField);
        editorAvatar = null; editorAvatarSet = false;
    }

    /** Open the gallery picker below the sheet's header. */
    private void openPhotoPicker(AppContext ctx, int x, int y, int w, int h,
                                   Consumer<GalleryPhoto> onPick) {
        // At least 40px each way, centred horizontally, 36px below the frame top.
        int pickerW = Math.max(40, w - 16);
        int pickerH = Math.max(40, h - 60);
        // Only gallery photos with valid pixel strings are offered.
        PhotoPicker picker = new PhotoPicker(x + (w - pickerW) / 2, y + 36, pickerW, pickerH,
                usablePhotos(ctx), onPick, ctx.theme(), ctx.screen().cacheDeTextura());
        ctx.screen().openPicker(picker);
    }

    // ================= onboarding =================

    private class_2960 joinPhoto(AppContext ctx) {
        boolean ok = draftAvatar != null && ImageCache.isPixelsString(draftAvatar.pixels());
        return ok ? ctx.screen().cacheDeTextura().getOrCreate(draftAvatar.id(), draftAvatar.pixels()) : null;
    }

    /** Onboarding: brand mark, an avatar picker, the @handle and bio fields, a preview of how
     *  you'll appear in the feed, and the "Join as @handle" button. */
    private void drawJoin(AppContext ctx, int x, int y, int w, int h) {
        class_332 g = ctx.graphics();
        g.method_25294(x, y, x + w, y + h, cBg);

        // brand mark + title + tagline
        int markW = strongW("Social");
        // Centres the 26px mark and the 2x title, estimated as twice the bold width plus 30.
        int markX = x + (w - markW * 2 - 30) / 2;
        SocialIcons.blitTinted(g, SocialIcons.MARCA, markX, y + 14, 26, 26, cAccent);
        drawScaled(g, Fonts.bold(), "Social", markX + 32, y + 16, 2.0f, cText);
        String tag = "The server feed, inside your phone.";
        draw(ctx, tag, x + (w - ctx.font().method_1727(tag)) / 2, y + 44, cMuted);

        // draft avatar (tap to pick) with a camera badge
        class_2960 jf = joinPhoto(ctx);
        int avX = x + (w - JOIN_AVA) / 2, avY = joinAvaY(y);
        if (jf != null) {
            g.method_25290(jf, avX, avY, 0, 0, JOIN_AVA, JOIN_AVA, JOIN_AVA, JOIN_AVA);
            // The square photo is masked to radius JOIN_AVA/3, which is 24px.
            maskCorners(g, avX, avY, JOIN_AVA, JOIN_AVA, JOIN_AVA / 3, cBg);
        } else {
            // The default avatar comes from the typed handle, so it changes as you type.
            Avatars.draw(ctx, ctx.ownerId(), joinMonogram(), null, avX, avY, JOIN_AVA, cBg);
        }
        int jcx = avX + JOIN_AVA - 10, jcy = avY + JOIN_AVA - 10;
        fillCircle(g, jcx, jcy, 12, cBg);
        fillCircle(g, jcx, jcy, 10, cAccent);
        SocialIcons.blitTinted(g, SocialIcons.CAMERA, jcx - 6, jcy - 6, 12, 12, cOnAccent);

        // @handle field + one-line bio field
        int nameY = joinNameY(y);
        draw(ctx, "YOUR HANDLE", x + 16, nameY - 14, cMuted);
        pill(g, x + 12, nameY, w - 24, 34, cCardHi);
        // A fixed "@" prefix; the field starts just after it.
        draw(ctx, "@", x + 24, nameY + 12, cAccent);
        ghostText(ctx, joinNameField, "your_name", x + 34, nameY + 12);
        int bioY = joinBioY(y);
        draw(ctx, "ONE LINE ABOUT YOU (OPTIONAL)", x + 16, bioY - 14, cMuted);
        pill(g, x + 12, bioY, w - 24, 34, cCardHi);

        // preview card built from the typed handle
        String typed = joinNameField == null ? "" : joinNameField.method_1882();
        boolean named = typed != null && !typed.isBlank();
        // The preview drops one leading "@".
        String handle = named ? (typed.startsWith("@") ? typed.substring(1) : typed) : "your_name";
        int prevY = bioY + 34 + 12;
        int pvX = x + 12, pvW = w - 24, ava = 30;
        drawScaled(g, ctx.font(), "HOW YOU APPEAR IN THE FEED", x + 16, prevY - 12, 0.85f, cMuted);
        cardBox(g, pvX, prevY, pvW, 56, cCard);
        if (jf != null) {
            g.method_25290(jf, pvX + 12, prevY + 12, 0, 0, ava, ava, ava, ava);
            maskCorners(g, pvX + 12, prevY + 12, ava, ava, ava / 3, cCard);
        } else {
            Avatars.draw(ctx, ctx.ownerId(), handle, null, pvX + 12, prevY + 12, ava, cCard);
        }
        int ptx = pvX + 12 + ava + 10;
        Motion.withAlpha(g, named ? 1f : 0.55f, () -> { // the preview dims until a name is typed
            strong(ctx, clipStrong(nameOf(handle), w - (ptx - x) - 40), ptx, prevY + 14, cText);
            draw(ctx, fit(ctx, "@" + handle + "  ·  now", w - (ptx - x) - 24), ptx, prevY + 26, cMuted);
            draw(ctx, fit(ctx, "Hi, server!", w - (ptx - x) - 24), ptx, prevY + 38, cText);
        });

        // join button — accent once a name is typed
        int ctaY = joinCtaY(y, h);
        pill(g, x + 12, ctaY, w - 24, 36, named ? cAccent : cCardHi);
        String cta = clipStrong(named ? "Join as @" + handle : "Pick an @ to continue", w - 44);
        strong(ctx, cta, x + (w - strongW(cta)) / 2, ctaY + 13, named ? cOnAccent : cMuted);

        // while the account is being created: a scrim with a Cancel link
        if (joinPending) {
            g.method_25294(x, y, x + w, y + h, withAlpha(cBg, 220));
            String creating = "Creating your account…";
            strong(ctx, creating, x + (w - strongW(creating)) / 2, y + h / 2 - 10, cText);
            // tapJoin uses the same Cancel box.
            int[] cancel = joinCancelBox(ctx, x, y, w, h);
            draw(ctx, "Cancel", cancel[0], cancel[1], cAccent);
            g.method_25294(cancel[0], cancel[1] + 10, cancel[0] + cancel[2], cancel[1] + 11, cAccent);
        }
    }

    /** Join-form geometry — shared by paint, mount and tap. */
    private static int joinAvaY(int y) { return y + 64; }

    /**
     * The handle field sits 34px under the avatar; the bio field 64px under the handle field.
     */
    private static int joinNameY(int y) { return joinAvaY(y) + JOIN_AVA + 34; }

    private static int joinBioY(int y) { return joinNameY(y) + 34 + 30; }

    /**
     * The Join button sits 82px above the frame foot.
     */
    private static int joinCtaY(int y, int h) { return y + h - 20 - 62; }

    private static int[] joinCancelBox(AppContext ctx, int x, int y, int w, int h) {
        int cancelW = ctx.font().method_1727("Cancel");
        // Returns x, y and width; tapJoin pads it into an 18px-tall box.
        return new int[] {x + (w - cancelW) / 2, y + h / 2 + 8, cancelW};
    }

    /** The name the default avatar is drawn from: the typed handle without a leading @, or "?". */
    private String joinMonogram() {
        // A lone "@" reads as "?".
        String typed = joinNameField == null ? "" : joinNameField.method_1882();
        if (typed == null || typed.isBlank()) return "?";
        if (typed.startsWith("@")) return typed.length() > 1 ? typed.substring(1) : "?";
        return typed;
    }

    // ================= pointer input =================

    /** A press starts a possible drag; the tap itself is routed on release if the pointer
     *  barely moved. */
    @Override
    public boolean mouseClicked(AppContext ctx, double mx, double my, int button) {
        syncRoll();
        int[] r = frame(ctx);
        int x = r[0], y = r[1], w = r[2], h = r[3];
        // Every press resets the drag bookkeeping, wherever it lands.
        touchX = mx; touchY = my; touchRun = 0; touching = true; touchRolls = false;
        // No scrolling under a sheet or before signup.
        if (signedUp(ctx) && !composerOpen && !editorOpen) {
            // a press stops any fling; drags above the pinned bar or dock scroll the rail
            roll.snap(roll.get());
            // Drags scroll only when the press starts above the reply bar on the post page, or
            // above the dock elsewhere.
            touchRolls = my < (openPostId != null ? inputTop(y, h) : dockTop(y, h));
        }
        if (fabShown() && dockShown() && inside(mx, my, fabX(x, w), fabY(y, h), FAB_D, FAB_D)) {
            // A press on the FAB sinks it and never scrolls.
            fabSink.duration(90).easing(Motion.OUT_CUBIC).set(1f);
            touchRolls = false;
        }
        // The press is always consumed.
        return true;
    }

    @Override
    public boolean mouseDragged(AppContext ctx, double mx, double my, int button, double dx, double dy) {
        // A drag with no recorded press is not handled.
        if (!touching) return false;
        syncRoll();
        // Total travel on both axes decides tap or drag at release.
        touchRun += Math.abs(dx) + Math.abs(dy);
        // Moves the roll by the pointer's vertical delta.
        if (touchRolls) roll.dragBy((float) dy);
        return true;
    }

    @Override
    public boolean mouseReleased(AppContext ctx, double mx, double my, int button) {
        syncRoll();
        // 6px or less of total travel counts as a tap.
        boolean stationary = touching && touchRun <= 6.0;
        touching = false;
        // The FAB springs back on every release.
        fabSink.duration(320).easing(Motion.SPRING).set(0f);
        // A scrolling drag ends in a fling.
        if (touchRolls) { roll.fling(); touchRolls = false; }
        // The tap is routed at the press position, not the release position.
        if (stationary) routeTap(ctx, touchX, touchY, button);
        // Returns false even after routing a tap.
        return false;
    }

    private boolean routeTap(AppContext ctx, double mx, double my, int button) {
        int[] r = frame(ctx);
        int x = r[0], y = r[1], w = r[2], h = r[3];

        // Same priority as render: join, editor, composer, post page, follow list, then the tab.
        // The join fields are mounted by this first tap, not by render.
        if (!signedUp(ctx)) { mountJoinFields(ctx); return tapJoin(ctx, mx, my, x, y, w, h); }
        if (editorOpen) { mountEditor(ctx); return tapEditor(ctx, mx, my, x, y, w, h); }
        if (composerOpen) { mountComposer(ctx); return tapComposer(ctx, mx, my, x, y, w, h); }
        if (openPostId != null) { mountReplyField(ctx); return tapPostPage(ctx, mx, my, x, y, w, h); }
        if (followListOpen) return tapFollowList(ctx, mx, my, x, y, w, h);
        return switch (page) {
            case FEED -> tapStream(ctx, mx, my, x, y, w, h);
            case EXPLORE -> tapExplore(ctx, mx, my, x, y, w, h);
            case ALERTS -> tapAlerts(ctx, mx, my, x, y, w, h);
            case INBOX -> tapInbox(ctx, mx, my, x, y, w, h);
            case ME -> tapProfile(ctx, mx, my, x, y, w, h);
        };
    }

    private boolean tapStream(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        if (tapDock(mx, my, x, y, w, h)) return true;
        if (inside(mx, my, x + 12, y + 10, 28, 28)) { // the header avatar → your profile
            page = Page.ME; guestHandle = null; roll.snap(0f); return true;
        }
        // the title scrolls the feed back to the top
        if (inside(mx, my, x + 50, y + 6, 90, 30)) {
            // An animated scroll to the top, unlike the snaps used on page changes.
            roll.scrollTo(0f);
            return true;
        }
        if (tapLanes(mx, my, x, y, w)) return true;
        // The FAB opens the composer for a new post.
        if (inside(mx, my, fabX(x, w), fabY(y, h), FAB_D, FAB_D)) {
            composerOpen = true; dmMode = false; dmTarget = null;
            return true;
        }
        int contentTopY = streamTop(y);
        int clipBotY = railBottom(y, h);
        if (my < contentTopY || my >= clipBotY) return true;
        double contentY = my + rollGoal();
        // The empty-state action is live only when no card drew.
        if (slots.isEmpty()) {
            // empty-state action: Following lane goes back to Server; Server lane opens the composer
            int[] cta = blankCta(x, contentTopY, w, clipBotY - contentTopY);
            if (inside(mx, my, cta[0], cta[1], cta[2], cta[3])) {
                // An empty Following lane goes back to Server; an empty Server lane opens the
                // composer.
                if (homeLane == 1) homeLane = 0;
                else { composerOpen = true; dmMode = false; dmTarget = null; }
                return true;
            }
        }
        // Back to top is tested in content coordinates.
        if (tailBtnW > 0 && inside(mx, contentY, tailBtnX, tailBtnY, tailBtnW, 30)) {
            roll.scrollTo(0f); // "Back to top"
            return true;
        }
        // a suggestion's Follow button is checked before the tile that contains it
        for (Suggest tile : tiles) {
            if (inside(mx, contentY, tile.btnX(), tile.btnY(), tile.btnW(), tile.btnH())) {
                flipFollow(ctx, tile.handle());
                DeviceClient.followSocial(ctx.ownerId(), tile.handle());
                return true;
            }
            if (inside(mx, contentY, tile.tileX(), tile.tileY(), tile.tileW(), tile.tileH())) {
                openProfile(tile.handle());
                return true;
            }
        }
        tapCard(ctx, mx, contentY, x, w);
        return true;
    }

    /** A tap at content-y {@code cy} on a post card: an action pill, the avatar (opens the
     *  profile) or the card itself (opens the post). */
    private boolean tapCard(AppContext ctx, double mx, double cy, int x, int w) {
        // Walks the slots of the last frame, skipping any whose post has left the feed.
        for (Slot s : slots) {
            SocialPost p = postById(ctx, s.id()).orElse(null);
            if (p == null) continue;
            UUID fid = p.id();
            // The pill row sits at the slot's recorded y, with positions from the current counts,
            // just as drawPills places them.
            int pby = s.pillsY(), cx = railX(x), tx = cx + 12;
            int[] pillW = pillWidths(ctx, p);
            for (Act act : ACTS) {
                int i = act.ordinal();
                if (inside(mx, cy, pillX(tx, pillW, i), pby, pillW[i], 22)) {
                    switch (act) {
                        case REPLY -> openPost(ctx, fid);
                        // The request goes out, then the flip and the spin start locally.
                        case BOOST -> { DeviceClient.repostSocial(ctx.ownerId(), fid); flipBoost(p); boostAnimId = fid; boostAnim.start(); }
                        case LIKE -> { DeviceClient.likeSocial(ctx.ownerId(), fid); flipLike(p); heartAnimId = fid; heartAnim.start(); }
                    }
                    return true;
                }
            }
            // the avatar sits below the repost tag when there is one
            int tagY = repostTag(p) != null ? 14 : 0;
            // The avatar square as drawn: 12px below the card top, or below the tag.
            if (inside(mx, cy, tx, s.y() + tagY + 12, 36, 36)) {
                openProfile(p.username());
                return true;
            }
            if (inside(mx, cy, cx, s.y(), railW(w), s.h())) { // the whole card opens the post
                openPost(ctx, p.id());
                return true;
            }
        }
        // false when no slot took the tap.
        return false;
    }

    /** Post page taps: author avatar, back, delete, the action pills, and send. */
    private boolean tapPostPage(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        int cx = railX(x);
        int contentTopY = postPageTop(y);
        SocialPost p = openPostNow(ctx);
        // Only taps inside the rail band can reach rail content.
        boolean inRail = my >= contentTopY && my < inputTop(y, h) - 4;
        double railY = inRail ? my + rollGoal() : -1e9; // taps outside the rail hit nothing inside it
        if (inside(mx, railY, cx + 12, contentTopY + 12, 44, 44)) { // the author's avatar
            // Opens the profile, then closes the page; closePostPage leaves the tab and guest
            // handle alone.
            if (p != null) { openProfile(p.username()); closePostPage(); }
            return true;
        }
        if (hitBack(mx, my, x, y)) {
            closePostPage();
            return true;
        }
        int[] delBb = deleteBtn(x, y, w);
        // Delete acts only for the author or staff, the same test that decides whether it is
        // drawn.
        if (inside(mx, my, delBb[0], delBb[1], delBb[2], delBb[3])) {
            boolean mine = p != null && (p.authorId().equals(ctx.ownerId()) || canModerate(ctx));
            if (mine) {
                DeviceClient.deleteSocialPost(ctx.ownerId(), p.id());
                closePostPage();
                ctx.screen().toast("Post deleted");
            }
            return true;
        }
        if (p != null) {
            int tx = cx + 12;
            int[] pillW = pillWidths(ctx, p);
            for (Act act : ACTS) {
                int i = act.ordinal();
                // Pills are tested at postPillsY from the last draw.
                if (inside(mx, railY, pillX(tx, pillW, i), postPillsY, pillW[i], 22)) {
                    switch (act) {
                        case BOOST -> { DeviceClient.repostSocial(ctx.ownerId(), openPostId); flipBoost(p); boostAnimId = openPostId; boostAnim.start(); }
                        case LIKE -> { DeviceClient.likeSocial(ctx.ownerId(), openPostId); flipLike(p); heartAnimId = openPostId; heartAnim.start(); }
                        // Reply focuses the pinned field.
                        case REPLY -> { mountReplyField(ctx); if (replyField != null) ctx.screen().setFocusedWidget(replyField); }
                    }
                    return true;
                }
            }
        }
        if (hitSend(mx, my, x, y, w, h)) sendReply(ctx);
        return true;
    }

    private void sendReply(AppContext ctx) {
        String body = replyField == null ? "" : replyField.method_1882();
        if (body == null || body.isBlank() || openPostId == null) return;
        DeviceClient.commentSocial(ctx.ownerId(), openPostId, body);
        replyField.method_1852("");
        // Tells drawPostPage to pin to the new reply.
        replySent = true;
    }

    /** Close the post page: drop the page, its cached copy, its tail key and its reply field. */
    private void closePostPage() {
        openPostId = null;
        openPostCache = null;
        postTailKey = null;
        replySent = false;
        replyField = release(replyField);
        // Returns to the tab roll.
        syncRoll();
    }

    /** Close the composer and drop its drafts and fields. */
    private void shutComposer() {
        // Drops the draft photo and DM target along with the fields; typed text goes with the
        // released field.
        composerOpen = false;
        draftPhoto = null;
        dmMode = false;
        dmTarget = null;
        composerField = release(composerField);
        handleField = release(handleField);
    }

    /** Set the DM recipient; refuses blank handles and yourself. */
    private boolean chooseDmTarget(AppContext ctx, String candidate) {
        if (candidate == null) return false;
        if (candidate.isBlank()) return false;
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        // Messaging yourself is refused with a toast, and the picker stays open.
        if (me != null && candidate.equalsIgnoreCase(me.username())) {
            ctx.screen().toast("You can't message yourself");
            return false;
        }
        dmTarget = candidate;
        // The picker's field goes; mountComposer then mounts the writing field.
        handleField = release(handleField);
        roll.snap(0f);
        return true;
    }

    private boolean tapComposer(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        if (inside(mx, my, x + 10, y + 4, 32, 32)) { shutComposer(); return true; }
        // recipient picker: the Continue button or a listed row
        if (dmMode && dmTarget == null) {
            if (inside(mx, my, x + w - NEXT_BTN_W - 12, y + 62, NEXT_BTN_W, 32)) {
                chooseDmTarget(ctx, typedTarget());
                return true;
            }
            double contentY = my + rollGoal();
            // Walks the rows of the last frame, bounded by both lists.
            for (int i = 0; i < dmPickYs.size() && i < dmPicks.size(); i++) {
                if (inside(mx, contentY, railX(x), dmPickYs.get(i), railW(w), PICK_ROW_H)) {
                    chooseDmTarget(ctx, dmPicks.get(i));
                    return true;
                }
            }
            // Any other tap in the picker is consumed.
            return true;
        }
        int[] clear = attachClear(x, y, h);
        // Remove is tested before the photo button.
        if (!dmMode && draftPhoto != null && inside(mx, my, clear[0], clear[1], clear[2], clear[3])) {
            draftPhoto = null;
            return true;
        }
        int[] clip = attachBtn(x, y, h);
        if (!dmMode && inside(mx, my, clip[0], clip[1], clip[2], clip[3])) {
            openPhotoPicker(ctx, x, y, w, h, p -> draftPhoto = p);
            return true;
        }
        if (inside(mx, my, sendX(x, w), sendY(y, h), SEND_BTN_W, 36)) sendComposed(ctx);
        return true;
    }

    /** Send the composed post or direct message, then close the composer. */
    private void sendComposed(AppContext ctx) {
        String body = composerField == null ? "" : composerField.method_1882();
        if (body == null) body = "";
        // Blank text is rejected with a toast, even when a photo is attached.
        if (body.isBlank()) {
            ctx.screen().toast(dmMode ? "Write your message first" : "Write something to post");
            return;
        }
        // The photo's pixels, or an empty string.
        String px = draftPhoto == null ? "" : draftPhoto.pixels();
        if (dmMode && dmTarget != null) {
            String to = dmTarget;
            DeviceClient.sendSocialDm(ctx.ownerId(), to, body);
            // an unseen handle can't be confirmed until the server answers
            ctx.screen().toast(knownHandle(ctx, to)
                    ? "Message sent"
                    : "Sent to @" + to + " (unconfirmed)");
            // Clears and closes the composer, then opens the new chat under Chats.
            if (composerField != null) composerField.method_1852("");
            shutComposer();
            page = Page.INBOX; openChat = to; roll.snap(0f); // land in the open chat
            return;
        }
        // The kind string is "Photo" when pixels are attached and "Post" otherwise.
        DeviceClient.createSocialPost(ctx.ownerId(), px.isEmpty() ? "Post" : "Photo", body, px);
        if (composerField != null) composerField.method_1852("");
        shutComposer();
    }

    private boolean tapJoin(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        // While pending, only Cancel responds, and cancelling mounts the form fields again.
        if (joinPending) {
            int[] cancel = joinCancelBox(ctx, x, y, w, h);
            // The Cancel box is padded 6px sideways and made 18px tall around the text.
            if (inside(mx, my, cancel[0] - 6, cancel[1] - 4, cancel[2] + 12, 18)) {
                joinPending = false;
                mountJoinFields(ctx);
            }
            return true;
        }
        int avX = x + (w - JOIN_AVA) / 2, avY = joinAvaY(y);
        if (inside(mx, my, avX - 4, avY - 4, JOIN_AVA + 8, JOIN_AVA + 8)) { // the avatar → photo picker
            openPhotoPicker(ctx, x, y, w, h, p -> draftAvatar = p);
            return true;
        }
        if (inside(mx, my, x + 12, joinCtaY(y, h), w - 24, 36)) {
            String name = joinNameField == null ? null : joinNameField.method_1882();
            // With no handle typed, the button does nothing.
            if (name == null || name.isBlank()) return true;
            String bio = joinBioField == null ? null : joinBioField.method_1882();
            String bioOut = bio == null ? "" : bio;
            String px = draftAvatar == null ? "" : draftAvatar.pixels();
            // The name is sent as typed, leading "@" included.
            DeviceClient.createSocialAccount(ctx.ownerId(), name, px, bioOut);
            // The form is taken down; finishSignup lands on the feed once a snapshot reports the
            // account.
            joinPending = true;
            joinNameField = release(joinNameField);
            joinBioField = release(joinBioField);
            draftAvatar = null;
            return true;
        }
        return true;
    }

    /** The composer's text field, mounted once at {@link #writeX}/{@link #writeY} and focused;
     *  none while the DM recipient is still being picked. */
    private void mountComposer(AppContext ctx) {
        // While picking a recipient there is no writing field.
        if (dmMode && dmTarget == null) {
            composerField = release(composerField);
            return;
        }
        // Once a recipient is set, the picker's field goes first.
        handleField = release(handleField);
        if (composerField != null) return;
        int[] r = frame(ctx);
        int x = r[0], y = r[1], w = r[2];
        int fx = writeX(x), fy = writeY(y);
        composerField = new TextField(ctx.font(), fx, fy, (x + w - 24) - fx, 20,
                class_2561.method_43473(), ctx.theme());
        composerField.transparentBg = true;
        // The limit follows dmMode at the moment of mounting.
        composerField.method_1880(charLimit());
        ctx.screen().porWidgetDeApp(composerField);
        ctx.screen().setFocusedWidget(composerField);
    }

    /** Whether this client has seen the handle: yourself, a feed author, a chat partner or a
     *  known profile. */
    private boolean knownHandle(AppContext ctx, String handle) {
        if (handle == null) return false;
        if (handle.isBlank()) return false;
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        // Your own handle counts as known.
        if (me != null && handle.equalsIgnoreCase(me.username())) return true;
        for (SocialPost p : feedOf(ctx)) {
            String a = p.username();
            if (a != null && handle.equalsIgnoreCase(a)) return true;
        }
        for (SocialDmThread t : chatsOf(ctx)) {
            if (handle.equalsIgnoreCase(t.otherUsername())) return true;
        }
        // Last, any profile the snapshot has for that handle.
        if (ctx.snapshot().redeSocial().authorProfile(handle) != null) {
            return true;
        }
        return false;
    }

    /** The recipient @handle field, mounted once into the picker's search pill and focused. */
    private void mountHandleField(AppContext ctx, int x, int y, int w) {
        // Sits inside the picker pill, leaving room for Continue.
        if (handleField != null) return;
        handleField = new TextField(ctx.font(), x + 24, y + 72, w - 24 - 88 - 32, 14,
                class_2561.method_43473(), ctx.theme());
        handleField.transparentBg = true; // the pill behind paints the chrome
        handleField.method_1880(24);
        ctx.screen().porWidgetDeApp(handleField);
        ctx.screen().setFocusedWidget(handleField);
    }

    /** A text field seated in the pinned input bar. */
    private TextField mountBarField(AppContext ctx, int maxLength) {
        // Not focused when mounted; tapPostPage focuses the reply field when asked.
        int[] r = frame(ctx);
        int x = r[0], y = r[1], w = r[2], h = r[3];
        TextField f = new TextField(ctx.font(), x + 26, inputTop(y, h) + 13, w - 90, 14,
                class_2561.method_43473(), ctx.theme());
        f.transparentBg = true; // the bar paints the chrome
        f.method_1880(maxLength);
        ctx.screen().porWidgetDeApp(f);
        return f;
    }

    private void mountChatField(AppContext ctx) {
        // Chats pass 256; replies pass 128.
        if (chatField == null) chatField = mountBarField(ctx, 256);
    }

    private void mountReplyField(AppContext ctx) {
        if (replyField == null) replyField = mountBarField(ctx, 128);
    }

    private void mountJoinFields(AppContext ctx) {
        // Nothing mounts while the account request is pending.
        if (joinPending) return;
        int[] r = frame(ctx);
        int x = r[0], y = r[1], w = r[2];
        // focus the handle field only when it is freshly mounted
        boolean freshJoin = joinNameField == null;
        if (joinNameField == null) {
            joinNameField = new TextField(ctx.font(), x + 34, joinNameY(y) + 11, w - 50, 14,
                    class_2561.method_43470("your_name"), ctx.theme());
            joinNameField.transparentBg = true; // the pill behind paints the chrome
            joinNameField.method_1880(24);
            ctx.screen().porWidgetDeApp(joinNameField);
        }
        if (joinBioField == null) {
            joinBioField = new TextField(ctx.font(), x + 24, joinBioY(y) + 11, w - 48, 14,
                    class_2561.method_43470("Tell people who you are"), ctx.theme());
            joinBioField.transparentBg = true; // the pill behind paints the chrome
            joinBioField.method_1880(128);
            ctx.screen().porWidgetDeApp(joinBioField);
        }
        // Focus moves only for a fresh mount, so a remount does not steal focus.
        if (freshJoin) ctx.screen().setFocusedWidget(joinNameField);
    }

    private static List<GalleryPhoto> usablePhotos(AppContext ctx) {
        List<GalleryPhoto> out = new ArrayList<>();
        // Only gallery photos with valid pixel strings are kept.
        for (GalleryPhoto p : ctx.snapshot().gallery().photos()) {
            if (ImageCache.isPixelsString(p.pixels())) out.add(p);
        }
        return out;
    }

    // ================= scroll + keys =================

    /** The wheel scrolls the active rail, except under the composer or editor. */
    @Override
    public boolean mouseScrolled(AppContext ctx, double mx, double my, double dx, double dy) {
        boolean overlay = composerOpen || editorOpen;
        if (!overlay && signedUp(ctx)) {
            syncRoll();
            // Passes the wheel delta and a step of 30 to the active roll.
            roll.wheel(dy, 30f);
            return true;
        }
        // Under a sheet or before signup the wheel is not handled.
        return false;
    }

    /** Return or keypad Enter. */
    private static boolean isEnter(int key) {
        return key == 257 || key == 335;
    }

    @Override
    public boolean keyPressed(AppContext ctx, int key, int scan, int mods) {
        if (isEnter(key)) {
            // Enter is left to the editor's field.
            if (editorOpen) return false;
            // Enter sends from the composer, but not while the recipient picker is up.
            if (composerOpen && !(dmMode && dmTarget == null)) {
                sendComposed(ctx);
                return true;
            }
            if (openPostId != null && replyField != null) { sendReply(ctx); return true; }
            if (page == Page.INBOX && openChat != null && chatField != null) { sendChat(ctx); return true; }
            // Enter in Search opens the posts of the best-matching poster
            if (page == Page.EXPLORE && queryField != null) {
                // SocialRegras.escolherHandle picks from the posters; with no winner Enter is
                // still treated as handled.
                String winner = SocialRegras.escolherHandle(postersOf(feedOf(ctx)), queryText());
                if (winner != null) {
                    handleFilter = winner;
                    roll.snap(0f);
                }
                return true;
            }
            // In the picker, Enter acts as Continue.
            if (dmMode && dmTarget == null && handleField != null) { chooseDmTarget(ctx, typedTarget()); return true; }
        }
        // Other keys, and Enter when nothing above handled it, fall to this check: 256 closes one
        // layer.
        return key == 256 && escapeOne(ctx);
    }

    /** Close one layer, innermost first; returns false when nothing is left to close. */
    private boolean escapeOne(AppContext ctx) {
        // Innermost first: pending join, editor, composer, post page, follow list, open chat,
        // guest profile, tab, then the Search filter.
        if (joinPending) {
            joinPending = false;
            mountJoinFields(ctx);
            return true;
        }
        if (editorOpen) { shutEditor(); return true; }
        if (composerOpen) {
            shutComposer();
            return true;
        }
        if (openPostId != null) {
            closePostPage();
            return true;
        }
        if (followListOpen) { followListOpen = false; roll.snap(0); return true; }
        if (page != Page.FEED) {
            if (page == Page.INBOX && openChat != null) {
                openChat = null; chatField = release(chatField);
                roll.snap(0); return true;
            }
            if (page == Page.ME && guestHandle != null) { guestHandle = null; roll.snap(0); return true; } // leave another person's profile first
            // Going back to Home clears the old tab's filter, guest, chat and fields in one step.
            page = Page.FEED; handleFilter = ""; guestHandle = null; openChat = null; queryField = release(queryField); chatField = release(chatField); roll.snap(0);
            return true;
        }
        if (!handleFilter.isEmpty()) { handleFilter = ""; return true; }
        // false means nothing was closed.
        return false;
    }

    /** The open post from the live feed, or the last seen copy when the feed no longer lists it. */
    private SocialPost openPostNow(AppContext ctx) {
        if (openPostId == null) return null;
        SocialPost live = postById(ctx, openPostId).orElse(null);
        // A live copy refreshes the cache.
        if (live != null) { openPostCache = live; return live; }
        SocialPost held = openPostCache;
        // The cached copy counts only when it has the same id.
        return held != null && openPostId.equals(held.id()) ? held : null;
    }

    private static Optional<SocialPost> postById(AppContext ctx, UUID id) {
        // A linear search of the feed by id.
        for (SocialPost p : feedOf(ctx)) if (p.id().equals(id)) return Optional.of(p);
        return Optional.empty();
    }

}
