/*
 * Renders a social-network client inside the device screen and turns taps into social requests.
 * Each render reads the current snapshot's social data, reloads the theme palette, paints
 * whichever screen the navigation fields select (a tab, or the post page, composer, profile editor
 * or follow list over it) and records hit geometry that the tap handlers read back. Presses, drags
 * and releases separate a list drag from a tap of at most 6 px travel, and routeTap hands the
 * press point to the topmost screen's handler in the same priority order render uses. Likes,
 * reposts and follows go out through DeviceClient and are mirrored at once in optimistic overlays,
 * which adoptSnapshot expires when a new snapshot object arrives. Text fields are mounted lazily
 * while their screen shows and released when it is left, and the tab lists and the post page each
 * scroll on their own rail.
 */
package com.lanvotro.gui.apps;

import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.SocialLeitura;
import com.lanvotro.data.DeviceView;
import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.data.social.SocialComment;
import com.lanvotro.data.social.SocialDm;
import com.lanvotro.data.social.SocialDmThread;
import com.lanvotro.data.social.SocialPost;
import com.lanvotro.data.social.SocialProfile;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.Avatars;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.DeviceTheme;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.ImageCache;
import com.lanvotro.gui.Motion;
import com.lanvotro.gui.widgets.PhotoPicker;
import com.lanvotro.gui.widgets.TextField;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Social — the server feed: home stream, search, alerts, direct messages and
 * profiles. Lists scroll inside a clipped rail between the top bar and the
 * bottom dock, and likes, reposts and follows flip optimistically until the
 * next snapshot confirms them.
 */
public final class SocialApp extends AppScreen {

    /*
     * The palette follows the device theme (dark or light) and is reloaded on
     * every render from `ctx.theme()`.
     */
    private int cBg = 0xFF0F1218, cCard = 0xFF1A1F2A, cCardHi = 0xFF242A38, cDiv = 0xFF2C3342;
    private int cText = 0xFFF5F7FB, cMuted = 0xFFA3ACBC, cAccent = 0xFF3CB4FF, cAccentHi = 0xFF64C6FF;
    private int cOnAccent = 0xFF06131C, cHover = 0xFF242A38, cLike = 0xFFFF4D8D;
    /**
     * cardBox reads this flag and adds its faint drop shadow only while it is false, that is on
     * light themes.
     */
    private boolean darkUi = true;
    /** Repost / boost affordance — independent of the accent. */
    private int cRepost = 0xFF34D399;

    /**
     * Band heights in pixels. The static geometry helpers below build every band edge from these,
     * so paint and the tap handlers agree without sharing any recorded state.
     */
    private static final int TOPBAR_H = 48;
    private static final int LANE_H = 28;
    private static final int DOCK_H = 36;
    private static final int SHELL_H = 20;
    /**
     * Diameter of the round compose button; fabX and fabY place it 12 px from the right edge and
     * 10 px above the dock.
     */
    private static final int FAB_D = 44;
    /**
     * Height of the bottom input bar used by the chat, the post page and the composer toolbar;
     * inputTop puts it directly above the 20 px shell strip.
     */
    private static final int INPUT_H = 40;

    /** Derives every palette slot from a theme — one ladder, dark-facing or light-facing. */
    private void loadPalette(DeviceTheme t) {
        // The fixed slots pick one of two literal values per theme; the accent-derived slots
        // further down must be computed only after cAccent has been set.
        boolean dark = t.dark;
        darkUi = dark;
        cBg = dark ? 0xFF0F1218 : 0xFFF5F7FA;
        cCard = dark ? 0xFF1A1F2A : 0xFFFFFFFF;
        cCardHi = dark ? 0xFF242A38 : 0xFFEDF0F5;
        cDiv = dark ? 0xFF2C3342 : 0xFFDCE1EA;
        cText = dark ? 0xFFF5F7FB : 0xFF111318;
        cMuted = dark ? 0xFFA3ACBC : 0xFF5B6472;
        // cAccent comes from the inherited corDeDestaque helper, so hover, highlight and on-accent
        // text all follow whatever accent the theme reports.
        cAccent = corDeDestaque(t);
        // Dark themes reuse the raised card shade for hover; light themes blend a little accent
        // into the card colour (mix with t = 0.90 keeps 90 % of cCard and 10 % of the accent).
        cHover = dark ? cCardHi : mix(cAccent, cCard, 0.90f);
        // The highlighted accent, used for hovered buttons, adds 26 to each RGB channel with a cap
        // of 255 and keeps alpha.
        cAccentHi = brighten(cAccent, 26);
        // Text on accent fills switches to the dark ink only for bright accents: a mid grey
        // 0xFF808080 has luma 128, which is not above 140, so it gets white text instead.
        cOnAccent = lumaOf(cAccent) > 140 ? 0xFF06131C : 0xFFFFFFFF;
        // Like and repost colours stay the same on both themes.
        cLike = 0xFFFF4D8D;
        cRepost = 0xFF34D399;
    }

    /**
     * Integer luma with weights 299, 587 and 114 per thousand, ignoring alpha; white gives (255 *
     * 1000) / 1000 = 255 and black gives 0.
     */
    private static int lumaOf(int c) {
        return (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
    }

    private static int brighten(int c, int add) {
        // Starts from the original alpha and rebuilds red, green and blue, each clamped
        // separately: a channel of 240 plus 26 becomes 255, a channel of 100 becomes 126.
        int out = c & 0xff000000;
        for (int s = 16; s >= 0; s -= 8) {
            out |= Math.min(255, ((c >>> s) & 0xff) + add) << s;
        }
        return out;
    }

    // Shell geometry shared by paint and hit-testing.
    private static int dockTop(int y, int h) { return y + h - SHELL_H - DOCK_H; }
    /**
     * With y = 22 and h = 300, dockTop is 22 + 300 - 20 - 36 = 266, so scroll lists are clipped at
     * 260, leaving a 6 px gap above the dock.
     */
    private static int railBottom(int y, int h) { return dockTop(y, h) - 6; }
    /**
     * laneTop is right under the 48 px top bar; streamTop adds the 28 px lane bar and its 8 px
     * gap, so lists start at y + 84.
     */
    private static int laneTop(int y) { return y + TOPBAR_H; }
    // 8px gap under the lane bar so content never touches the chip row.
    private static int streamTop(int y) { return laneTop(y) + LANE_H + 8; }
    /**
     * The compose button's box; tapStream, tapInbox and mouseClicked all test the same box through
     * these two helpers.
     */
    private static int fabX(int x, int w) { return x + w - FAB_D - 12; }
    private static int fabY(int y, int h) { return dockTop(y, h) - FAB_D - 10; }
    /**
     * Top of the bottom input bar: 60 px above the frame bottom, the 20 px shell strip plus the 40
     * px bar.
     */
    private static int inputTop(int y, int h) { return y + h - SHELL_H - INPUT_H; }

    /** A rounded card; on light themes opaque cards get a faint drop shadow. */
    private void cardBox(GuiGraphics g, int x, int y, int w, int h, int c) {
        // Only light themes with a fully opaque fill get the two faint shadow lines under the
        // card; the translucent skeleton cards in drawBlank skip them.
        if (!darkUi && (c >>> 24) == 255) {
            g.fill(x + 10, y + h, x + w - 10, y + h + 1, 0x14000000);
            g.fill(x + 16, y + h + 1, x + w - 16, y + h + 2, 0x09000000);
        }
        roundedPanel(g, x, y, w, h, 12, c, 0);
    }

    /** A filled rounded bar: straight edges with circular corners of radius `r`. */
    protected static void softPanel(GuiGraphics g, int x, int y, int w, int h, int r, int c) {
        // Empty or inverted boxes draw nothing; the radius is clamped to half the shorter side so
        // the top and bottom corner bands never overlap.
        if (w <= 0 || h <= 0) return;
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        // The straight middle band is filled once; each loop pass then adds one row at the top and
        // its mirror row at the bottom.
        g.fill(x, y + r, x + w, y + h - r, c);
        for (int i = 0; i < r; i++) {
            // Inset of row i is how far a circle of radius r curves in at that row; for r = 4 the
            // rows from the edge get insets 1, 1, 0 and 0.
            int inset = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            g.fill(x + inset, y + i, x + w - inset, y + i + 1, c);
            g.fill(x + inset, y + h - i - 1, x + w - inset, y + h - i, c);
        }
    }

    /** A bar with full-height radius. */
    protected static void softPill(GuiGraphics g, int x, int y, int w, int h, int c) {
        // softPanel clamps the h/2 radius to half the shorter side, so a bar narrower than it is
        // tall ends up rounded by w/2 instead.
        softPanel(g, x, y, w, h, h / 2, c);
    }

    /** Filled circle used for buttons and icon marks. */
    protected static void fillCircle(GuiGraphics g, int cx, int cy, int r, int c) {
        // One horizontal span per row from cy - r to cy + r; a non-positive radius draws nothing.
        if (r <= 0) return;
        for (int py = cy - r; py <= cy + r; py++) {
            int dy = py - cy;
            // Half-width of the row: the very top and bottom rows (dy = ±r) have span 0 and are
            // skipped, and each drawn row is 2 * span + 1 px wide so the disc stays centred on cx.
            int span = (int) Math.round(Math.sqrt(r * r - dy * dy));
            if (span > 0) g.fill(cx - span, py, cx + span + 1, py + 1, c);
        }
    }

    /** Bold text helper — section headers and names. */
    private static void strong(AppContext ctx, String s, int x, int y, int c) {
        // Draws with the bold font and no shadow; strongW measures with the same font, so centring
        // done with it lines up with what is painted.
        ctx.graphics().drawString(Fonts.bold(), s, x, y, c, false);
    }

    private static int strongW(String s) { return Fonts.bold().width(s); }

    /** Truncates a bold string to `max` px. */
    private static String clipStrong(String s, int max) {
        // Uses the inherited fit helper with the bold font, so the clipped width matches what
        // strong paints.
        return fit(Fonts.bold(), s, max);
    }

    /** Muted placeholder that disappears the instant the field has text. */
    private void ghostText(AppContext ctx, TextField box, String hint, int x, int y) {
        // A field that is not mounted shows no hint at all; a mounted field shows the hint at
        // alpha 200 only while its value is null or empty.
        String value = box == null ? null : box.getValue();
        if (box != null && (value == null || value.isEmpty())) draw(ctx, hint, x, y, withAlpha(cMuted, 200));
    }

    /** Rounds off a square avatar by painting its corners in the banner shade of each row. */
    private void carveAvatar(GuiGraphics g, int x, int y, int s, int bannerY, int bannerH) {
        // Radius is half the side, at least 2; instead of masking the texture, the pixels outside
        // that circle are overpainted row by row.
        int r = Math.max(2, s / 2);
        for (int i = 0; i < r; i++) {
            int inset = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            // Rows near the vertical middle have no inset and need no paint.
            if (inset <= 0) continue;
            int rowT = y + i, rowB = y + s - 1 - i;
            // Top and bottom rows sample the banner separately because the avatar straddles the
            // banner's lower edge, so the two rows can fall in different shades or outside the
            // banner.
            int cT = bannerRow(rowT, bannerY, bannerH), cB = bannerRow(rowB, bannerY, bannerH);
            g.fill(x, rowT, x + inset, rowT + 1, cT);
            g.fill(x + s - inset, rowT, x + s, rowT + 1, cT);
            g.fill(x, rowB, x + inset, rowB + 1, cB);
            g.fill(x + s - inset, rowB, x + s, rowB + 1, cB);
        }
    }

    /** Shade of the banner gradient (accent -> background) at a screen row. */
    private int bannerRow(int sy, int bannerY, int bannerH) {
        // Rows outside the banner get the plain background; inside, t runs from 0 at the top
        // toward 1 at the bottom, so with bannerH = 72 the row 36 px down is an even mix of accent
        // and background.
        if (sy < bannerY || sy >= bannerY + bannerH) return cBg;
        return mix(cAccent, cBg, (sy - bannerY) / (float) bannerH);
    }

    /** Circle icon button: pill-colored disc + a 12px glyph. */
    private void iconButton(AppContext ctx, ResourceLocation tex, int cx, int cy, int color) {
        // A 12 px radius disc in the raised card shade; the 12 px glyph is centred by offsetting 6
        // px from the centre point.
        fillCircle(ctx.graphics(), cx, cy, 12, cCardHi);
        SocialIcons.blitTinted(ctx.graphics(), tex, cx - 6, cy - 6, 12, 12, color);
    }

    /** One rendered row's y-range; `pillsY` is where its action pills sit. */
    private record Slot(int y, int h, int pillsY, UUID id) {}

    /** A "who to follow" tile — the tile opens the profile, the button inside follows. */
    private record Suggest(String handle, int tileX, int tileY, int tileW, int tileH,
            int btnX, int btnY, int btnW, int btnH) {}

    /**
     * Row geometry from the last paint, in content coordinates. Each list painter clears and
     * refills it, and the tap handlers walk it in the same order to find what was hit.
     */
    private final List<Slot> slots = new ArrayList<>();
    /**
     * Who-to-follow tiles painted by drawSuggest and read back by tapStream.
     */
    private final List<Suggest> tiles = new ArrayList<>();
    /** Follow pills on the search list — tappable, not just visual. */
    private final List<Suggest> followPills = new ArrayList<>();

    // ── Navigation state ─────────────────────────────────────────────────
    private enum Page { FEED, EXPLORE, ALERTS, INBOX, ME }
    /**
     * The tab selected in the dock; the post page, composer, editor and follow list are drawn over
     * whichever tab is set here.
     */
    private Page page = Page.FEED;
    /**
     * Index 0 or 1 of the two-lane bar on the feed, alerts and profile pages; each page keeps its
     * own choice.
     */
    private int homeLane = 0, alertLane = 0, profileLane = 0;
    /**
     * handleFilter narrows Search to one poster and is empty when off; guestHandle is someone
     * else's profile shown on the ME tab, null for my own; openChat is the peer handle of the open
     * chat.
     */
    private String handleFilter = "", guestHandle = null, openChat = null;
    /**
     * Non-null while a post page is shown; syncRoll switches the active rail to the post rail
     * whenever this is set.
     */
    private UUID openPostId = null;
    /**
     * followListOpen shows my followed handles over the profile; composerOpen and editorOpen are
     * full-screen sheets that take every tap.
     */
    private boolean followListOpen = false, composerOpen = false, editorOpen = false;
    private boolean dmMode = false;             // composer sends a DM instead of a post
    private String dmTarget = null;             // chosen DM recipient, null while picking

    /* Positions recorded each frame so taps land where paint drew. */
    private int profileLaneY = 0, statsY = 0, postPillsY = 0, tailBtnX = 0, tailBtnY = 0, tailBtnW = 0;
    // "Pick who to message" rows and their content y.
    private final List<String> dmPicks = new ArrayList<>();
    /**
     * Content-space top of each row in dmPicks, at the same index; drawPickTarget rebuilds both
     * lists every frame and tapComposer reads them.
     */
    private final List<Integer> dmPickYs = new ArrayList<>();

    // ── Text fields ──────────────────────────────────────────────────────
    private TextField composerField = null, replyField = null, chatField = null,
            handleField = null, queryField = null, joinNameField = null,
            joinBioField = null, editorBioField = null;
    /**
     * draftAvatar is the photo chosen on the join screen, draftPhoto the composer attachment,
     * editorAvatar the new avatar picked in the profile editor.
     */
    private GalleryPhoto draftAvatar = null, draftPhoto = null, editorAvatar = null;
    /**
     * editorAvatarSet tells Save to send editorAvatar's pixels instead of an empty string;
     * joinPending keeps the join screen's waiting overlay up until the snapshot reports an
     * account.
     */
    private boolean editorAvatarSet = false, joinPending = false;

    // ── Optimistic overlays ──────────────────────────────────────────────
    private final Otimista<UUID> likeFlips = new Otimista<>();
    private final Otimista<UUID> boostFlips = new Otimista<>();
    /**
     * Keyed by the handle lowercased with Locale.ROOT, so flipFollow and followsNow reach the same
     * entry however the handle is cased; the like and repost overlays above are keyed by post id.
     */
    private final Otimista<String> followFlips = new Otimista<>();
    /**
     * The snapshot object for which the overlays were last expired; adoptSnapshot compares by
     * identity, so expiry runs once per new snapshot.
     */
    private DeviceView syncedView = null;

    /** Two scroll rails — the tab lists and the post page — each keeping its own physics. */
    private final Motion.Scroll tabRoll = new Motion.Scroll();
    /**
     * closePostPage never resets tabRoll, so leaving a post returns to the list at the offset it
     * had; openPost snaps postRoll to the top instead.
     */
    private final Motion.Scroll postRoll = new Motion.Scroll();

    /** The active rail — re-pointed by {@link #syncRoll}. */
    private Motion.Scroll roll = tabRoll;

    /** Scroll offset for paint + taps — recorded by beginRail each frame. */
    private int rollPx = 0;

    /**
     * Drives the sideways slide of ordinary page changes; pageDir is +1 for forward and -1 for
     * backward.
     */
    private final Motion.Timer pageAnim = new Motion.Timer();
    private int pageDir = 1;
    /**
     * Drives the rise of the composer and editor sheets.
     */
    private final Motion.Timer sheetAnim = new Motion.Timer();
    /**
     * The heart and repost animations replay only on the post whose id is stored next to each
     * timer, so only the most recently tapped pill animates.
     */
    private final Motion.Timer heartAnim = new Motion.Timer();
    private UUID heartAnimId = null;
    private final Motion.Timer boostAnim = new Motion.Timer();
    private UUID boostAnimId = null;
    /**
     * Sinks the compose button while pressed; mouseClicked and mouseReleased retune its duration
     * and easing on each press and release.
     */
    private final Motion.Value fabSink = new Motion.Value(0f, 110L, Motion.OUT_CUBIC);
    /**
     * One hover glow shared by every card and row; glowKey names the element it currently belongs
     * to.
     */
    private final Motion.Value glow = new Motion.Value(0f, 100L, Motion.OUT_CUBIC);
    private Object glowKey = null;
    /**
     * Animated thumb position of the home lane bar, 0 for Server and 1 for Following.
     */
    private final Motion.Value laneSlide = new Motion.Value(0f, 200L, Motion.OUT_CUBIC);
    /**
     * Pointer position of the current frame, for painters such as drawRow and drawBackBar that
     * receive no mouse arguments.
     */
    private int frameMx = -1, frameMy = -1;
    /**
     * Last screen identity seen by refreshPageAnim; prevDepth and prevOrder decide the slide
     * direction of the next change.
     */
    private String prevKey = null;
    private int prevDepth = 0, prevOrder = 0;
    /**
     * Last copy of the open post, shown while that post is briefly missing from a snapshot.
     */
    private SocialPost openPostCache = null;
    /**
     * Key of the last message or reply seen in the open chat or post, used to detect a new arrival
     * for stick-to-bottom scrolling.
     */
    private String chatTailKey = null, postTailKey = null;
    /**
     * Set after sending a reply so the post page jumps to its end when the new reply appears.
     */
    private boolean replySent = false;

    // ── Gesture ──────────────────────────────────────────────────────────
    private double touchX, touchY, touchRun; private boolean touching;
    /** True when this touch may scroll content (not on the dock, a sheet or the FAB). */
    private boolean touchRolls;

    public SocialApp() {
        super("Social", 3);
    }

    /** Follows {@link #openPostId}; every rail read goes through {@link #roll}. */
    private void syncRoll() { roll = openPostId != null ? postRoll : tabRoll; }

    /** Opens a post by its id, or the chat with a handle when the ref isn't a UUID. */
    public void openFromRef(String sourceRef) {
        // Blank references do nothing; anything else wipes navigation first, so the target opens
        // over the home feed rather than over whatever was showing.
        if (sourceRef == null || sourceRef.isBlank()) return;
        resetNavigation();
        tabRoll.snap(0f);
        try {
            // A reference that parses as a UUID is treated as a post; the post page opens even if
            // the post is not in the current feed, and drawPostPage closes it on the first frame
            // it cannot be found.
            openPostId = UUID.fromString(sourceRef);
            postRoll.snap(0f);
        } catch (IllegalArgumentException notAPost) {
            // Any other text is taken as a peer handle: a reference such as "some_user" opens the
            // chat with @some_user on the Chats tab.
            page = Page.INBOX;
            openChat = sourceRef;
        }
        syncRoll();
    }

    private static int[] frame(AppContext ctx) {
        DeviceLayout l = ctx.layout();
        // The app area starts 22 px below the device screen's top and spans its full width.
        int x = l.screenX, y = l.screenY + 22;
        int h = l.screenY + l.screenH - y;
        // Height is floored at 40 so a very short screen still yields a positive frame.
        return new int[]{x, y, l.screenW, Math.max(40, h)};
    }

    private static List<SocialPost> feedOf(AppContext ctx) {
        // Shortcut to the snapshot's feed list; callers rely on the snapshot and its social part
        // being non-null, which render checks before painting anything.
        return ctx.snapshot().redeSocial().feed();
    }

    private static boolean signedUp(AppContext ctx) {
        return ctx.snapshot().redeSocial().hasAccount();
    }

    private static String textOf(SocialPost p) {
        return p.text() == null ? "" : p.text();
    }

    private static boolean hasPhoto(SocialPost p) {
        // A post shows a photo only when its photo string passes ImageCache.isPixelsString;
        // cardHeight and drawCard both use this so heights stay in step with paint.
        return ImageCache.isPixelsString(p.photo());
    }

    private static void clipOff(AppContext ctx) { semRecorte(ctx); }

    /** Clips to the scroll band and shifts by the current scroll offset. */
    private void beginRail(AppContext ctx, int x, int clipTop, int w, int clipBottom) {
        GuiGraphics g = ctx.graphics();
        // Clip first, then shift the pose, so the clipped band stays fixed on screen while content
        // scrolls beneath it; endRail undoes both in reverse order.
        scissorLogical(ctx, x, clipTop, x + w, clipBottom);
        g.pose().pushPose();
        // rollNow also stores the offset in rollPx, which hover tests in this frame and the
        // collapsing headers of the next frame read.
        g.pose().translate(0, -rollNow(), 0);
    }

    private void endRail(AppContext ctx, int listEndY, int clipBottom) {
        GuiGraphics g = ctx.graphics();
        // Pops the scroll shift and removes the clip, then tells the active rail how far it may
        // scroll.
        g.pose().popPose();
        clipOff(ctx);
        // listEndY is the content bottom returned by the painter; content shorter than the band
        // gives a max of 0. Example: content ending at 900 with the clip at 260 allows 640 px of
        // scroll.
        setRollSpan(listEndY, clipBottom);
    }

    private static TextField release(TextField f) {
        // Returns null so callers can write f = release(f), unregistering and forgetting a field
        // in one step.
        if (f != null) dropWidget(f);
        return null;
    }

    /** Drops every app field. */
    private void dropAllFields() {
        // Every text field is unregistered from the screen and nulled; the mount helpers recreate
        // them lazily when a screen needs them again.
        composerField = release(composerField);
        replyField = release(replyField);
        chatField = release(chatField);
        handleField = release(handleField);
        queryField = release(queryField);
        joinNameField = release(joinNameField);
        joinBioField = release(joinBioField);
        editorBioField = release(editorBioField);
    }

    /** Back to the starting tab with nothing open. */
    private void resetNavigation() {
        // Only navigation and drafts are reset here; scroll rails, text fields and optimistic
        // overlays are left to the callers.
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

    /** Clears every hit map recorded by the last frame. */
    private void forgetMeasurements() {
        // Zero in the recorded positions means not measured yet; tapProfile checks statsY > 0 and
        // picks a fallback y when profileLaneY is zero.
        slots.clear(); tiles.clear(); followPills.clear();
        profileLaneY = 0; statsY = 0; postPillsY = 0;
        tailBtnX = 0; tailBtnY = 0; tailBtnW = 0;
    }

    @Override
    public void onClose() {
        // Closing tears down everything the app owns: fields first, then navigation, hit maps,
        // overlays, caches, both rails and every animation, so reopening starts from a clean home
        // feed.
        dropAllFields();
        resetNavigation();
        forgetMeasurements();
        likeFlips.limpar();
        boostFlips.limpar();
        followFlips.limpar();
        syncedView = null;
        openPostCache = null;
        chatTailKey = null;
        postTailKey = null;
        tabRoll.snap(0f);
        postRoll.snap(0f);
        // roll is pointed back at the tab rail directly, since openPostId has just been cleared.
        roll = tabRoll;
        rollPx = 0;
        touching = false;
        touchRolls = false;
        glowKey = null;
        glow.snap(0f);
        fabSink.snap(0f);
        laneSlide.snap(0f);
        heartAnimId = null;
        boostAnimId = null;
        heartAnim.stop();
        boostAnim.stop();
        prevKey = null;
    }

    @Override
    public void onOpen(AppContext ctx) {
        // Starts a forward page slide so the first screen eases in.
        animatePage(1);
    }

    /** Flips one follow instantly; the server's snapshot confirms or rolls back. */
    private void flipFollow(AppContext ctx, String handle) {
        // Records the effective state before the flip together with the current time; the
        // lowercase key matches the lookup in followsNow.
        followFlips.tocar(handle.toLowerCase(Locale.ROOT),
                followsNow(ctx, handle), System.currentTimeMillis());
    }

    private void flipLike(SocialPost p) {
        // Same pattern for likes: the overlay receives the state the player saw before tapping.
        likeFlips.tocar(p.id(), likedNow(p), System.currentTimeMillis());
    }

    private void flipBoost(SocialPost p) {
        boostFlips.tocar(p.id(), boostedNow(p), System.currentTimeMillis());
    }

    /** Effective liked state: optimistic overlay over the server's snapshot. */
    private boolean likedNow(SocialPost p) {
        // The overlay is asked with the snapshot's likedByMe as the fallback value, so the server
        // value is returned whenever no flip applies.
        return likeFlips.aplicar(p.id(), p.likedByMe());
    }

    private boolean boostedNow(SocialPost p) {
        return boostFlips.aplicar(p.id(), p.repostedByMe());
    }

    /** Effective follow state for a handle (optimistic overlay over the snapshot). */
    private boolean followsNow(AppContext ctx, String handle) {
        // A null or blank handle is never followed.
        if (handle == null || handle.isBlank()) return false;
        Set<String> mine = ctx.snapshot().redeSocial().followingUsernames();
        boolean known = false;
        // The follow set is compared case-insensitively, and a missing set counts as empty.
        for (String f : mine == null ? Set.<String>of() : mine) {
            if (f != null && f.equalsIgnoreCase(handle)) { known = true; break; }
        }
        if (!known) {
            // Handles not in the follow set fall back to the cached author profile's iFollow flag.
            SocialProfile ap = ctx.snapshot().redeSocial().authorProfile(handle);
            known = ap != null && ap.iFollow();
        }
        // The optimistic overlay has the last word, keyed by the lowercased handle.
        return followFlips.aplicar(handle.toLowerCase(Locale.ROOT), known);
    }

    /** True when the snapshot marks the local player as staff (sees moderation chrome). */
    private static boolean canModerate(AppContext ctx) {
        // Returns false when there is no snapshot, so nobody gets moderation controls then.
        DeviceView v = ctx.snapshot();
        return v != null && v.ehOlhoDaEquipe();
    }

    private void avatarOf(AppContext ctx, String handle, int x, int y, int size,
                                 int plateColor) {
        avatarOf(ctx, handle, null, x, y, size, plateColor);
    }

    /** Draws an author's avatar, preferring the cached profile's owner and photo. */
    private void avatarOf(AppContext ctx, String handle, UUID authorId, int x, int y,
                                 int size, int plateColor) {
        // A null or blank handle skips the profile lookup.
        boolean named = handle != null && !handle.isBlank();
        SocialProfile cached = named
                ? ctx.snapshot().redeSocial().authorProfile(handle) : null;
        // The cached profile's owner and photo win; without a cached profile the caller's authorId
        // is used and no photo is passed.
        UUID owner = cached != null ? cached.ownerId() : authorId;
        String photo = cached == null ? null : cached.photo();
        Avatars.draw(ctx, owner, handle, photo, x, y, size, plateColor);
    }

    /**
     * Successive divisors from seconds to minutes to hours to days; AGE_TAG has one more entry
     * than AGE_DIV for the days left after the loop.
     */
    private static final long[] AGE_DIV = {60, 60, 24};
    private static final String[] AGE_TAG = {"s", "min", "h", "d"};
    /**
     * Card metrics: PAD insets the rail and card content, AVA is the feed avatar size, LEAD the
     * text line height, BODY_CAP the most body lines a feed card shows, PILL_H the action pill
     * height.
     */
    private static final int PAD = 12;
    private static final int AVA = 36;
    private static final int LEAD = 11;
    private static final int BODY_CAP = 5;
    private static final int PILL_H = 22;

    /** Age of a game-time stamp as a short label ("now", "12s", "3min", "2h", "5d"). */
    private static String ageLabel(long postedAt) {
        // Without a loaded level the age is 0 and the label reads "now".
        ClientLevel world = Minecraft.getInstance().level;
        // Game ticks are divided by 20 to get seconds, and stamps in the future clamp to 0.
        long span = world == null ? 0L : Math.max(0L, world.getGameTime() - postedAt) / 20L;
        if (span < 5L) return "now";
        // Example: 7,200 ticks is 360 s; 360 is not under 60, so it is divided to 6, which is
        // under the next divisor, giving "6min". Three days (5,184,000 ticks) walk through 259,200
        // s, 4,320 min and 72 h to "3d".
        for (int i = 0; i < AGE_DIV.length; i++) {
            if (span < AGE_DIV[i]) return span + AGE_TAG[i];
            span /= AGE_DIV[i];
        }
        // Anything of 24 hours or more is reported in whole days.
        return span + AGE_TAG[AGE_TAG.length - 1];
    }

    private boolean isSelf(AppContext ctx, String handle) {
        SocialProfile mine = ctx.snapshot().redeSocial().profile();
        return handle != null && !handle.isBlank()
                && mine != null && mine.username() != null
                && mine.username().equalsIgnoreCase(handle);
    }

    private static String nameOf(String handle) {
        // Capitalises the first character and keeps at most 12 characters: "alexander_the" becomes
        // "Alexander_th".
        if (handle == null || handle.isBlank()) return "User";
        String cap = Character.toUpperCase(handle.charAt(0)) + handle.substring(1);
        return cap.length() > 12 ? cap.substring(0, 12) : cap;
    }

    /** Drops a transient field so it never paints or types outside Social. */
    private static void dropWidget(Renderable w) {
        try {
            // Acts only when the current screen is a CelularScreen; anything thrown while removing
            // is swallowed so teardown paths never throw.
            if (Minecraft.getInstance().screen instanceof CelularScreen s) {
                s.removeAppWidget(w);
            }
        } catch (Throwable ignored) {}
    }

    // ════════════════════════════════════════════════════════════════════════
    //  LAYOUT METRICS — shared by paint and hit-testing.
    // ════════════════════════════════════════════════════════════════════════

    private static int railX(int x) { return x + PAD; }
    /**
     * Rail width after 12 px padding on each side: with w = 200, railX is x + 12 and railW is 176.
     */
    private static int railW(int w) { return w - PAD * 2; }
    /** Post-card text column left edge (right of the avatar). */
    private static int textColX(int x) { return railX(x) + PAD + AVA + 10; }
    /** Inline feed photo, capped so it never dominates the card. */
    private static int photoBox(int w) { return Math.min(railW(w) - 24, 150); }
    /** Width the post body wraps to and the pill row spans. */
    private static int pillRowW(int w) { return railW(w) - 24; }

    /** Word-wraps {@code s} to {@code maxW}, keeping at most {@code maxLines} lines. */
    private static List<String> layoutText(AppContext ctx, String s, int maxW, int maxLines) {
        // Null becomes empty and the text is trimmed first; text beyond maxLines is dropped
        // without an ellipsis.
        List<String> out = new ArrayList<>();
        String rest = s == null ? "" : s.trim();
        while (out.size() < maxLines && !rest.isBlank()) {
            int end = breakAt(ctx, rest, maxW);
            // When not even one character fits, wrapping stops instead of looping forever.
            if (end <= 0) break;
            out.add(rest.substring(0, end));
            if (end >= rest.length()) break;
            // The space at a word break is dropped by stripping the start of the remainder.
            rest = rest.substring(end).stripLeading();
        }
        return out;
    }

    /** Longest prefix that fits `maxW` (binary search over its length), backed up
     * to the last space when that keeps more than half of the prefix. */
    private static int breakAt(AppContext ctx, String s, int maxW) {
        // The whole string fits, so the break is at its end.
        int hi = s.length();
        if (ctx.font().width(s) <= maxW) return hi;
        int lo = 0;
        // Bit-by-bit binary search: lo ends as the longest prefix length whose width fits,
        // assuming width grows with length. For hi = 20 the steps tried are 16, 8, 4, 2 and 1.
        for (int step = Integer.highestOneBit(Math.max(1, hi)); step > 0; step >>= 1) {
            int c = lo + step;
            if (c <= hi && ctx.font().width(s.substring(0, c)) <= maxW) lo = c;
        }
        // lastIndexOf also looks at index lo itself, the first character left out; a space there
        // means the fitting prefix already ends on a word boundary.
        int sp = s.lastIndexOf(' ', lo);
        // The break backs up to the space only if that keeps more than half the fitting prefix:
        // with lo = 20, a space at 14 gives 14, a space at 8 gives 20 and the word is split; with
        // no space sp is -1 and lo is used.
        return sp * 2 > lo ? sp : lo;
    }

    /** Card height — optional repost caption, header, up to 5 body lines,
     * optional photo, then the action pills plus bottom padding. */
    private int cardHeight(AppContext ctx, SocialPost p, int w) {
        // Must follow drawCard's vertical walk exactly. A plain post with two body lines and no
        // photo is 52 + (2 * 11 + 4) + 22 + 12 = 112 px; as a repost it becomes 126.
        int h = repostTag(p) != null ? 14 : 0;
        h += 52;                    // header: avatar + name rows
        String body = textOf(p);
        if (!body.isBlank())
            h += layoutText(ctx, body, pillRowW(w), BODY_CAP).size() * LEAD + 4;
        // The photo adds its side, photoBox(w), plus an 8 px gap.
        if (hasPhoto(p)) h += photoBox(w) + 8;
        return h + PILL_H + 12;     // pills + bottom pad
    }

    /** Text of the repost caption, or null. */
    private String repostTag(SocialPost p) {
        // My own optimistic repost takes priority over the server's reposter, so the caption and
        // the card height change as soon as the pill is tapped.
        if (boostedNow(p)) return "reposted by you";
        String by = p.repostedBy();
        if (by != null && !by.isBlank()) return "reposted by @" + by;
        return null;
    }

    /** Pill actions in on-screen order — paint and tap read this. */
    private enum Act { REPLY, BOOST, LIKE }
    /**
     * Cached once because values() builds a new array on every call.
     */
    private static final Act[] ACTS = Act.values();

    /** Per-action counts parallel to {@link #ACTS}. */
    private static int[] pillCounts(SocialPost p) {
        // Order must match ACTS: reply, repost, like.
        return new int[]{p.commentCount(), p.repostCount(), p.likeCount()};
    }

    /** A deterministic "views" estimate derived from the post's stamp and likes. */
    private static int viewsOf(SocialPost p) {
        // An estimate, not a tracked count: a stamp of 12,345 with 4 likes gives 45 + 12 = 57.
        return (int) (p.gameTime() % 100) + p.likeCount() * 3;
    }

    private int[] pillWidths(AppContext ctx, SocialPost p) {
        int[] counts = pillCounts(p);
        int[] w = new int[ACTS.length];
        for (Act a : ACTS) {
            int n = counts[a.ordinal()];
            // 33 px holds the glyph and padding; a non-zero count adds its text width plus 4, so
            // zero counts keep the narrow pill.
            w[a.ordinal()] = 33 + (n > 0 ? ctx.font().width(shortNum(n)) + 4 : 0);
        }
        return w;
    }

    /** Reply / repost / like pills plus the views stat. `mx < 0` paints without hover. */
    private void drawPills(AppContext ctx, SocialPost p, int baseX, int y, int w, int mx, int my) {
        GuiGraphics g = ctx.graphics();
        // Effective states include the optimistic overlays, so the pills change colour the moment
        // they are tapped.
        boolean mine = boostedNow(p);
        boolean liked = likedNow(p);
        int[] counts = pillCounts(p);
        int[] widths = pillWidths(ctx, p);

        int glyph = 13;
        for (Act a : ACTS) {
            int s = a.ordinal();
            int x = pillX(baseX, widths, s);
            int pw = widths[s];
            // Only repost and like have an active state; the reply pill lights only on hover.
            boolean active = (a == Act.BOOST && mine) || (a == Act.LIKE && liked);
            boolean hov = mx >= 0 && inside(mx, my, x, y, pw, PILL_H);
            int accent = switch (a) {
                case BOOST -> cRepost;
                case LIKE -> cLike;
                default -> cAccent;
            };
            int fg = (active || hov) ? accent : cMuted;
            // Active pills get a stronger tint (alpha 40) than hovered ones (alpha 26); idle pills
            // use the raised card shade.
            int bg = active ? withAlpha(accent, 40) : hov ? withAlpha(accent, 26) : withAlpha(cCardHi, 200);
            softPill(g, x, y, pw, PILL_H, bg);
            // The pop and the spin play only on the post whose id was last tapped, and only once
            // that timer has been started.
            boolean blowing = a == Act.LIKE && p.id().equals(heartAnimId) && heartAnim.started();
            boolean flipping = a == Act.BOOST && p.id().equals(boostAnimId) && boostAnim.started();
            // bt is the progress of whichever animation runs, or 1 when none does; the count label
            // fades in with it.
            float bt = blowing ? heartAnim.t(260) : flipping ? boostAnim.t(260) : 1f;
            int gx = x + 10 + 6, gy = y + PILL_H / 2;
            g.pose().pushPose();
            if (blowing) {
                // The heart pops out from 0.6 to full size.
                Motion.scaleAround(g, gx, gy, 0.6f + 0.4f * heartAnim.t(260, Motion.SPRING));
            } else if (flipping) {
                // The repost arrow spins around its vertical axis.
                float flat = (float) Math.cos(2 * Math.PI * bt);
                // Scaling only x by cos(2πbt) around the glyph centre turns the arrow edge-on at
                // bt = 0.25, mirrored at 0.5 and back to normal at 1.
                g.pose().translate(gx, gy, 0); g.pose().scale(flat, 1, 1); g.pose().translate(-gx, -gy, 0);
            }
            // The glyph is 13 px but placed 6 px left and up of the centre point.
            SocialIcons.blitTinted(g, iconFor(a, liked), gx - 6, gy - 6, glyph, glyph, fg);
            g.pose().popPose();

            int n = counts[s];
            // Zero counts show no number, matching the narrower pill from pillWidths.
            if (n > 0) {
                String label = shortNum(n);
                int lx = x + 10 + glyph + 4, ly = y + 7;
                if (blowing || flipping) {
                    Motion.withAlpha(g, bt, () -> draw(ctx, label, lx, ly, fg));
                } else {
                    draw(ctx, label, lx, ly, fg);
                }
            }
        }

        int views = viewsOf(p);
        // The views stat is skipped unless the estimate is positive.
        if (views <= 0) return;
        String stat = shortNum(views);
        // Right-aligned to the end of the row, with the eye icon 15 px to its left.
        int sx = baseX + w - ctx.font().width(stat);
        draw(ctx, stat, sx, y + 7, cMuted);
        SocialIcons.blitTinted(g, SocialIcons.VIEWS, sx - 15, y + 5, 11, 11, cMuted);
    }

    private static ResourceLocation iconFor(Act a, boolean liked) {
        // Only the like glyph changes with state, filled while liked.
        return switch (a) {
            case BOOST -> SocialIcons.REPOSTAR;
            case LIKE -> liked ? SocialIcons.LIKE_FILLED : SocialIcons.LIKE;
            default -> SocialIcons.REPLY;
        };
    }

    /** A pill's left edge — shared by the painter and the tap-test. */
    private static int pillX(int baseX, int[] widths, int idx) {
        // Sum of each earlier pill's width plus a 6 px gap: with widths 33, 45 and 41 the like
        // pill starts at baseX + 33 + 6 + 45 + 6 = baseX + 90.
        int x = baseX;
        for (int k = 0; k < idx; k++) x += widths[k] + 6;
        return x;
    }

    /**
     * Five equal slots across the dock, which is inset 8 px on each side; w = 200 gives 36 px
     * slots.
     */
    private static int dockSlotW(int w) { return (w - 16) / 5; }

    private static String dockLabel(Page p) {
        return switch (p) {
            case EXPLORE -> "Search";
            case ALERTS -> "Alerts";
            case INBOX -> "Chats";
            case ME -> "Profile";
            default -> "Home";
        };
    }

    private ResourceLocation dockIcon(Page p) {
        return switch (p) {
            case EXPLORE -> SocialIcons.SEARCH;
            case ALERTS -> SocialIcons.NOTIFICATIONS;
            case INBOX -> SocialIcons.MESSAGES;
            case ME -> SocialIcons.PROFILE;
            // Home is the one icon with a filled variant, used while the feed page is active.
            default -> (page == Page.FEED) ? SocialIcons.HOME_FILLED : SocialIcons.HOME;
        };
    }

    private int unreadFor(AppContext ctx, Page p) {
        // Badge counts come from SocialLeitura; other tabs never show a badge.
        if (p == Page.INBOX) return SocialLeitura.conversasNaoLidas(ctx.snapshot().redeSocial());
        if (p == Page.ALERTS) return SocialLeitura.alertasNaoLidos(ctx.snapshot().redeSocial());
        return 0;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  DOCK + TITLEBAR
    // ════════════════════════════════════════════════════════════════════════

    private void drawDock(AppContext ctx, int x, int y, int w, int h) {
        GuiGraphics g = ctx.graphics();
        int ny = dockTop(y, h);
        // Paints background from 6 px above the dock, exactly where the rail clip ends, down to
        // the frame bottom, so no scrolled content shows around the dock.
        g.fill(x, ny - 6, x + w, y + h, cBg);
        pill(g, x + 8, ny, w - 16, DOCK_H, cCard);
        int slotW = dockSlotW(w);
        int iconS = 16;
        int iconY = ny + 10;
        for (Page p : Page.values()) {
            // Slot centre, used both for the active pill and for an idle icon.
            int slotCx = x + 8 + p.ordinal() * slotW + slotW / 2;
            ResourceLocation ico = dockIcon(p);
            if (p == page) {
                String lbl = dockLabel(p);
                // The active pill fits icon, label and padding but never grows more than 16 px
                // past its slot.
                int pw = Math.min(slotW + 16, 16 + strongW(lbl) + 22);
                int px2 = slotCx - pw / 2;
                pill(g, px2, ny + 4, pw, 28, cAccent);
                SocialIcons.blitTinted(g, ico, px2 + 8, iconY, iconS, iconS, cOnAccent);
                strong(ctx, lbl, px2 + 8 + iconS + 3, ny + 14, cOnAccent);
            } else {
                int ix = slotCx - iconS / 2;
                SocialIcons.blitTinted(g, ico, ix, iconY, iconS, iconS, cMuted);
                int unread = unreadFor(ctx, p);
                if (unread > 0) {
                    // Counts above 99 read "99+"; the badge is at least 13 px wide and gets a
                    // card-coloured outline so it stands off the icon.
                    String badge = unread > 99 ? "99+" : String.valueOf(unread);
                    int bw = Math.max(13, ctx.font().width(badge) + 8);
                    int bx = ix + iconS - 5, by = iconY - 5;
                    softPill(g, bx - 2, by - 2, bw + 4, 17, cCard);
                    pill(g, bx, by, bw, 13, 0xFFFF5A5F);
                    drawCentered(ctx, badge, bx, by + 3, bw, 0xFFFFFFFF);
                }
            }
        }
    }

    /** Dock tap. Returns true when the point hit the dock (always consume). */
    private boolean tapDock(double mx, double my, int x, int y, int w, int h) {
        // Anything outside the dock's band is not a dock tap, so the caller carries on with its
        // own tests.
        int ny = dockTop(y, h);
        if (my < ny || my >= ny + DOCK_H) return false;
        // Taps on the dock's rounded ends are swallowed without changing tabs.
        if (mx < x + 8 || mx >= x + w - 8) return true; // dock edges — consume
        // Slot index from the x offset. With w = 200 the slots are 36 px but the dock is 184 px
        // wide, so its last 4 px give index 5.
        int i = (int) ((mx - (x + 8)) / dockSlotW(w));
        if (i < 0) return true;
        Page[] tabs = Page.values();
        Page prev = page;
        // The index is clamped to the last tab, so those spare pixels select Profile.
        page = tabs[Math.min(i, tabs.length - 1)];
        // Tapping Profile always shows my own profile on its Posts lane, even when a guest profile
        // was open on the same tab.
        if (page == Page.ME) { guestHandle = null; profileLane = 0; roll.snap(0f); }
        // Teardown runs only on an actual tab change.
        if (prev != page) leaveTab();
        return true;
    }

    /** Teardown when the dock switches tabs. */
    private void leaveTab() {
        // Fields that belong to other tabs are released; the open chat and its field, and the
        // handle field, go away unless the new tab is Chats.
        if (page != Page.EXPLORE) queryField = release(queryField);
        if (page != Page.ME) guestHandle = null;
        if (page != Page.INBOX) { openChat = null; chatField = release(chatField); handleField = release(handleField); }
        if (editorOpen) shutEditor();
        // Any post page, composer or DM pick is closed, the Search filter cleared and the list
        // reset to its top.
        openPostId = null; composerOpen = false; dmMode = false; dmTarget = null; handleFilter = "";
        roll.snap(0f);
    }

    /** The Feed-tab top bar: avatar, title and handle that collapse as the feed scrolls,
     * plus a pill with the post count. */
    private void drawFeedBar(AppContext ctx, int x, int y, int w) {
        GuiGraphics g = ctx.graphics();
        g.fill(x, y, x + w, y + TOPBAR_H, cBg);

        // With no profile the name is blank, and the avatar and subtitle use their fallbacks.
        SocialProfile mine = ctx.snapshot().redeSocial().profile();
        String myName = mine != null && mine.username() != null ? mine.username() : "";
        // Collapse factor from the offset stored by the previous frame's beginRail, since this bar
        // paints before the rail: 0 at rest, 1 after 44 px. At rollPx = 22, k = 0.5, the avatar
        // shrinks to 25 px and the title scale to 1.375.
        float k = Motion.clamp(rollPx / 44f);   // 0 = rest, 1 = collapsed

        // The avatar stays vertically centred in the 48 px bar as it shrinks; at rest it fills the
        // 28 px box tapStream tests at (x + 12, y + 10).
        int avSize = Math.round(28 - 6 * k), avX = x + 12, avY = y + (TOPBAR_H - avSize) / 2;
        Avatars.draw(ctx, mine == null ? ctx.ownerId() : mine.ownerId(),
                myName.isBlank() ? "?" : myName, mine == null ? null : mine.photo(),
                avX, avY, avSize, cBg);
        // Ring drawn 2 px outside the avatar at accent alpha 150.
        ring(g, avX + avSize / 2, avY + avSize / 2, avSize / 2 + 2, 2, withAlpha(cAccent, 150));

        int cx = x + 50;
        drawScaled(g, Fonts.bold(), "Social", cx, y + Math.round(9 + 7 * k), 1.6f - 0.45f * k, cText);
        // The subtitle fades out with the collapse and is skipped once it is almost gone.
        if (k < 0.98f) {
            String sub = myName.isBlank() ? "the server feed" : "@" + myName;
            Motion.withAlpha(g, 1f - k, () -> draw(ctx, sub, cx, y + 29, cMuted));
        }

        int posts = ctx.snapshot().redeSocial().feed().size();
        // Counts of 32 or more read "32+ posts"; exactly one post uses the singular.
        String count = posts >= 32 ? posts + "+ posts" : posts + (posts == 1 ? " post" : " posts");
        int cntW = ctx.font().width(count) + 30;
        softPill(g, x + w - 12 - cntW, y + 13, cntW, 22, withAlpha(cCardHi, 220));
        SocialIcons.blitTinted(g, SocialIcons.GLOBE, x + w - 12 - cntW + 8, y + 18, 12, 12, cAccent);
        draw(ctx, count, x + w - 12 - cntW + 24, y + 20, cMuted);

        // A divider fades in under the bar as it collapses, reaching alpha 220 at k = 1.
        if (k > 0.02f) g.fill(x, y + TOPBAR_H - 1, x + w, y + TOPBAR_H, withAlpha(cDiv, Math.round(220 * k)));
    }

    // ════════════════════════════════════════════════════════════════════════
    //  LANES  (home · alerts · profile)
    // ════════════════════════════════════════════════════════════════════════
    private static final String[] FEED_LANES = {"Server", "Following"};
    private static final String[] ALERT_LANES = {"All", "Replies"};
    private static final String[] PROFILE_LANES = {"Posts", "Replies"};

    /** Home lane icons: Server and Following. */
    private static final ResourceLocation[] FEED_LANE_ICONS = {
            SocialIcons.GLOBE, SocialIcons.PROFILE};

    /**
     * Fixed sizes in pixels for rows, profile parts, buttons and the join screen; paint and tap
     * code reference the same constants so their boxes agree.
     */
    private static final int BACK_CHIP_W = 58;
    private static final int EXPLORE_ROW_H = 52;
    private static final int ALERT_ROW_H = 62;
    private static final int CHAT_ROW_H = 60;
    private static final int FOLLOW_H = 56;
    private static final int BANNER_H = 72;
    private static final int BIG_AVA = 64;
    private static final int PROF_BTN_H = 30;
    private static final int STAT_BOX_H = 44;
    private static final int SEND_BTN_W = 92;
    private static final int NEXT_BTN_W = 88;
    private static final int PICK_ROW_H = 48;
    private static final int SAVE_W = 68;
    private static final int EDITOR_COVER_H = 56;
    private static final int JOIN_AVA = 72;

    /**
     * Width of one thumb: the bar spans w - 24 and keeps a 4 px inset on each side, so w = 200
     * gives (200 - 32) / 2 = 84.
     */
    private static int laneHalf(int w) { return (w - 24 - 4 * 2) / 2; } // width minus both edge insets

    /** Draws the pill track, the accent thumb and the two lane labels. With a
     * `displayIdx` the thumb slides through that value; without it the active
     * lane is painted in place. */
    private void drawLaneBar(AppContext ctx, int x, int y, int w, int active,
                             String[] labels, ResourceLocation[] icons,
                             Motion.Value displayIdx) {
        GuiGraphics g = ctx.graphics();
        int sx = x + 12;
        int pw = laneHalf(w);
        // Track first, then the thumb, then labels on top of both.
        pill(g, sx, y, w - 24, LANE_H, cCard);

        if (displayIdx != null) {
            // With an animated value the thumb eases toward the active index, moving pw pixels per
            // lane.
            displayIdx.set(active);
            pill(g, sx + 4 + Math.round(displayIdx.get() * pw), y + 4, pw, LANE_H - 8, cAccent);
        }

        for (int i = 0; i < 2; i++) {
            int px = sx + 4 + i * pw;
            boolean on = (active == i);
            // Without animation the thumb is painted only under the active label.
            if (displayIdx == null && on) pill(g, px, y + 4, pw, LANE_H - 8, cAccent); // resting face
            int color = on ? cOnAccent : cMuted;
            int lw = strongW(labels[i]);
            if (icons == null) {
                strong(ctx, labels[i], px + (pw - lw) / 2, y + 10, color);
            } else {
                // Icon and label are centred together: a 12 px icon and a 4 px gap come before the
                // label.
                int gx = px + (pw - lw - 16) / 2;
                SocialIcons.blitTinted(g, icons[i], gx, y + 8, 12, 12, color);
                strong(ctx, labels[i], gx + 16, y + 10, color);
            }
        }
    }

    /** Home lanes: Server (all posts) / Following. */
    private void drawLanes(AppContext ctx, int x, int y, int w) {
        // Only the home bar animates its thumb; the alerts and profile bars pass no Motion.Value.
        drawLaneBar(ctx, x, laneTop(y), w, homeLane, FEED_LANES, FEED_LANE_ICONS, laneSlide);
    }

    /** Lane index for a point on the lane bar, or -1. */
    private static int laneHit(double mx, double my, int x, int ly, int w) {
        // Outside the bar's band or its 12 px side insets there is no lane.
        if (my < ly || my >= ly + LANE_H || mx < x + 12 || mx >= x + w - 12) return -1;
        // The bar splits at its midpoint, not at the thumb edges.
        return mx < x + w / 2.0 ? 0 : 1;
    }

    private boolean tapLanes(double mx, double my, int x, int y, int w) {
        int i = laneHit(mx, my, x, laneTop(y), w);
        if (i < 0) return false;
        // Switching home lanes keeps the scroll offset, but refreshPageAnim still slides the page
        // because the screen key changes.
        homeLane = i;
        return true;
    }

    /** Expires optimistic flips once a new snapshot arrives. */
    private void adoptSnapshot(AppContext ctx) {
        // Identity check: overlays expire only when the snapshot object itself changes, so at most
        // once per snapshot.
        if (ctx.snapshot() == syncedView) return;
        long now = System.currentTimeMillis();
        likeFlips.expirar(now);
        boostFlips.expirar(now);
        followFlips.expirar(now);
        syncedView = ctx.snapshot();
    }

    /** Clears the join form once an account exists, welcoming a fresh sign-up. */
    private void finishSignup(AppContext ctx) {
        // Runs on every signed-in frame, so the join fields and avatar draft are dropped whenever
        // they exist.
        joinNameField = release(joinNameField);
        joinBioField = release(joinBioField);
        draftAvatar = null;
        // The welcome fires only on the first frame after this client's own join request produced
        // an account.
        if (!joinPending) return;
        joinPending = false;
        page = Page.FEED;
        homeLane = 0;
        roll.snap(0f);
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        boolean named = me != null && me.username() != null && !me.username().isBlank();
        // The toast names the new handle when the snapshot already carries it.
        ctx.screen().toast(named ? "Welcome to Social, @" + me.username() + "!" : "Welcome to Social!");
    }

    /** Releases the fields whose screen is no longer showing. */
    private void pruneFields() {
        // Each field survives only while the screen that owns it is showing.
        if (page != Page.EXPLORE) queryField = release(queryField);
        // The handle field lives only on the DM recipient picker: composer open, DM mode, no
        // recipient chosen yet.
        if (!composerOpen || !dmMode || dmTarget != null) handleField = release(handleField);
        if (!composerOpen) composerField = release(composerField);
        if (openPostId == null) replyField = release(replyField);
        if (page != Page.INBOX || openChat == null) chatField = release(chatField);
        if (!editorOpen) editorBioField = release(editorBioField);
    }

    @Override
    public void render(AppContext ctx, int mx, int my, float partialTick) {
        // Nothing is painted until a snapshot with social data exists.
        if (ctx.snapshot() == null) return;
        if (ctx.snapshot().redeSocial() == null) return;
        // Palette first, so every painter below, the join screen included, uses the current theme.
        loadPalette(ctx.theme());
        // The active rail must be right before refreshPageAnim and the painters touch roll.
        syncRoll();
        frameMx = mx;
        frameMy = my;
        // Runs before drawing, so a screen change starts its slide in the same frame that first
        // shows the new screen.
        refreshPageAnim();
        adoptSnapshot(ctx);
        int[] r = frame(ctx);
        int x = r[0], y = r[1], w = r[2], h = r[3];
        ctx.graphics().fill(x, y, x + w, y + h, cBg);
        // Without an account only the join screen shows: no dock, fields or overlays.
        if (!signedUp(ctx)) { drawJoin(ctx, x, y, w, h); return; }
        finishSignup(ctx);
        pruneFields();
        // One field group is mounted per frame, in the same priority order the painter below uses.
        if (editorOpen) mountEditor(ctx);
        else if (composerOpen) mountComposer(ctx);
        else if (openPostId != null) mountReplyField(ctx);

        GuiGraphics g = ctx.graphics();
        // Sheets rise from below; pages slide sideways.
        boolean sheet = editorOpen || composerOpen;
        // Sheets rise with OUT_BACK over 280 ms; page slides use OUT_CUBIC over 200 ms.
        float t = sheet ? sheetAnim.t(280, Motion.OUT_BACK) : pageAnim.t(200, Motion.OUT_CUBIC);
        float fade = sheet ? sheetAnim.t(200, Motion.OUT_CUBIC) : t;
        // A page slide starts 20 px off in pageDir's direction, dx = (1 - t) * 20 * pageDir, and
        // settles at 0; a sheet starts 40 px low and rises.
        int dx = sheet ? 0 : Math.round((1f - t) * 20f * pageDir);
        int dy = sheet ? Math.round((1f - t) * 40f) : 0;
        // The whole screen fades with the animation's progress; the translation is pushed and
        // popped inside that alpha scope.
        Motion.withAlpha(g, fade, () -> {
            g.pose().pushPose();
            g.pose().translate(dx, dy, 0);
            if (editorOpen) drawEditor(ctx, x, y, w, h);
            else if (composerOpen) drawComposer(ctx, x, y, w, h);
            else if (openPostId != null) drawPostPage(ctx, x, y, w, h);
            else if (followListOpen) drawFollowList(ctx, x, y, w, h, mx, my);
            else {
                switch (page) {
                    case EXPLORE -> drawExplore(ctx, x, y, w, h, mx, my);
                    case ALERTS -> drawAlerts(ctx, x, y, w, h, mx, my);
                    case INBOX -> drawInbox(ctx, x, y, w, h);
                    case ME -> drawProfile(ctx, x, y, w, h, mx, my);
                    default -> drawStream(ctx, x, y, w, h, mx, my);
                }
            }
            g.pose().popPose();
        });
        // Dock and FAB are drawn after the pose is popped, so they never slide or fade with the
        // page.
        if (dockShown()) {
            drawDock(ctx, x, y, w, h);
            if (fabShown()) drawFab(ctx, x, y, w, h, mx, my);
        }
    }

    private boolean dockShown() {
        // Overlays and an open chat hide the dock; the FAB additionally needs fabShown.
        boolean overlay = editorOpen || composerOpen || openPostId != null;
        boolean insideChat = page == Page.INBOX && openChat != null;
        return !overlay && !insideChat;
    }

    private boolean fabShown() {
        // The pen appears on Home and on the chat list, but not while the follow list is open.
        if (followListOpen) return false;
        return page == Page.FEED || (page == Page.INBOX && openChat == null);
    }

    private void animatePage(int dir) {
        pageDir = dir;
        pageAnim.start();
    }

    /** Identity of the current screen: a key, a stack depth and a lane order. */
    private record ScreenId(String key, int depth, int lane) {}

    private ScreenId screenId() {
        // Sub-index of the page's lane; Search and Chats have no lanes.
        int sub = switch (page) {
            case EXPLORE, INBOX -> 0;
            case ALERTS -> alertLane;
            case ME -> profileLane;
            default -> homeLane;
        };
        // Lane order combines tab and lane: Alerts on its Replies lane gives 2 * 10 + 1 = 21,
        // Chats gives 30.
        int lane = page.ordinal() * 10 + sub;
        // Depth ranks the stack: 0 for plain tabs, 1 for the follow list, an open chat or a guest
        // profile, 2 for the post page, 3 for sheets.
        if (editorOpen) return new ScreenId("edit", 3, lane);
        if (composerOpen) return new ScreenId("compose:" + dmMode, 3, lane);
        if (openPostId != null) return new ScreenId("post:" + openPostId, 2, lane);
        if (followListOpen) return new ScreenId("follows", 1, lane);
        return switch (page) {
            case EXPLORE -> new ScreenId("search:" + handleFilter, 0, lane);
            case ALERTS -> new ScreenId("notif:" + alertLane, 0, lane);
            case INBOX -> openChat == null ? new ScreenId("dms", 0, lane) : new ScreenId("dm:" + openChat, 1, lane);
            // The profile key includes the guest handle, so moving from one profile to another
            // counts as a new screen.
            case ME -> new ScreenId("profile:" + guestHandle + ":" + profileLane, guestHandle == null ? 0 : 1, lane);
            default -> new ScreenId("home:" + homeLane, 0, lane);
        };
    }

    /** Starts the page or sheet animation whenever the screen changes. */
    private void refreshPageAnim() {
        ScreenId now = screenId();
        // Nothing happens while the key is unchanged, so repainting the same screen never restarts
        // an animation.
        if (now.key().equals(prevKey)) return;
        if (composerOpen || editorOpen) {
            // Sheets rise instead of sliding; prevDepth still updates so closing the sheet slides
            // back.
            sheetAnim.start();
        } else if (prevKey != null) {
            // Deeper screens slide forward; at equal depth the lane order decides, so Home (0) to
            // Chats (30) is forward and Chats back to Home is backward.
            boolean forward = now.depth() != prevDepth ? now.depth() > prevDepth : now.lane() >= prevOrder;
            animatePage(forward ? 1 : -1);
            // Jumps the rail straight to its target, ending any glide left from the previous
            // screen.
            roll.snap(roll.target());
        }
        prevKey = now.key();
        prevDepth = now.depth();
        prevOrder = now.lane();
    }

    /** Hover fill that eases from `base` to `high` for the element under the pointer. */
    private int glowFill(boolean hovered, Object key, int base, int high) {
        // A newly hovered element restarts the shared glow from 0 toward 1; the previously lit
        // element drops back to its base colour at once.
        if (hovered && !key.equals(glowKey)) {
            glowKey = key;
            glow.snap(0f);
            glow.set(1f);
        }
        boolean lit = hovered && key.equals(glowKey);
        // Only the element whose key owns the glow blends toward the high colour.
        return lit ? mix(base, high, Motion.clamp(glow.get())) : base;
    }

    /** The home stream: every post, or only followed authors/reposters on the Following lane. */
    private List<SocialPost> streamOf(AppContext ctx) {
        // The Server lane returns the snapshot's list unchanged.
        List<SocialPost> all = feedOf(ctx);
        if (homeLane != 1) return all;
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        String myHandle = me != null ? me.username() : null;
        List<SocialPost> kept = new ArrayList<>();
        for (SocialPost p : all) {
            String who = p.username();
            // The Following lane never shows my own posts or posts without an author.
            if (who == null || (myHandle != null && myHandle.equalsIgnoreCase(who))) continue;
            String by = p.repostedBy();
            if (!followsNow(ctx, who) && (by == null || by.isBlank() || !followsNow(ctx, by))) continue;
            kept.add(p);
        }
        return kept;
    }

    private void drawStream(AppContext ctx, int x, int y, int w, int h, int mx, int my) {
        drawFeedBar(ctx, x, y, w);
        drawLanes(ctx, x, y, w);
        List<SocialPost> feed = streamOf(ctx);
        boolean empty = feed.isEmpty();
        boolean following = homeLane == 1;
        // The list band runs from under the lane bar to 6 px above the dock.
        int listY = streamTop(y), listBot = railBottom(y, h);
        // Both hit maps are rebuilt below; a card skipped as off-screen leaves no slot.
        slots.clear();
        tiles.clear();
        beginRail(ctx, x, listY, w, listBot);
        int by = listY;
        for (SocialPost p : feed) {
            int ch = cardHeight(ctx, p, w);
            // Off-screen cards are not painted but still advance by, so positions match a full
            // layout.
            if (cardVisible(by, ch, listY, listBot)) drawCard(ctx, p, x, by, w, ch, mx, my);
            by += ch + 10;
        }
        // Suggestions and the end-of-feed tail follow the last card only when the stream has
        // posts; drawSuggest returns the y where the tail starts.
        if (!empty) by = drawTail(ctx, x, drawSuggest(ctx, x, by, w, mx, my), w);
        endRail(ctx, by, listBot);
        // The empty state is drawn after endRail, outside the clip, so it does not scroll.
        if (empty) drawBlank(ctx, x, listY, w, listBot - listY,
                following ? SocialIcons.PROFILE : SocialIcons.HOME,
                following ? "You're not following anyone yet" : "The server is quiet",
                following ? "Follow people in Search and your feed fills up."
                        : "Be the first to post something today.",
                following ? "See the server" : "Post now");
    }

    /** True when a card is within one viewport of the visible band. */
    private boolean cardVisible(int by, int ch, int listY, int listBot) {
        // One band height of margin either side. With listY = 106, listBot = 260 and rollPx = 400,
        // slack is 154, so a card is drawn when its bottom is at least 352 and its top at most
        // 814.
        int slack = listBot - listY;
        return by + ch >= listY + rollPx - slack && by <= listBot + rollPx + slack;
    }

    private void drawFab(AppContext ctx, int x, int y, int w, int h, int mx, int my) {
        GuiGraphics g = ctx.graphics();
        int fx = fabX(x, w), fy = fabY(y, h);
        boolean hot = inside(mx, my, fx, fy, FAB_D, FAB_D);
        int cx = fx + FAB_D / 2, cy = fy + FAB_D / 2;
        g.pose().pushPose();
        // Shrinks by up to 6 % while fabSink moves toward 1 during a press.
        Motion.scaleAround(g, cx, cy, 1f - 0.06f * Motion.clamp(fabSink.get()));
        // Hover uses the raw pointer because the button is not on the rail.
        fillCircle(g, cx, cy, FAB_D / 2, hot ? cAccentHi : cAccent);
        SocialIcons.blitTinted(g, SocialIcons.FAB_PEN, fx + 11, fy + 11, 22, 22, cOnAccent);
        g.pose().popPose();
    }

    /**
     * About a third of the way down, at least 20 px: h = 154 gives (int) 53.9 = 53, so the block
     * starts at y + 29.
     */
    private static int blankTop(int y, int h) { return y + Math.max(20, (int) (h * 0.35f)) - 24; }

    /** The empty-state call-to-action button box. */
    private static int[] blankCta(int x, int y, int w, int h) {
        // The 150 x 34 call-to-action, centred and 94 px below blankTop; tap handlers rebuild it
        // from the same y and h the painter was given.
        return new int[]{x + (w - 150) / 2, blankTop(y, h) + 94, 150, 34};
    }

    private void drawBlank(AppContext ctx, int x, int y, int w, int h, ResourceLocation icon, String title, String hint) {
        drawBlank(ctx, x, y, w, h, icon, title, hint, null);
    }

    /** Empty state: two ghost cards behind a fade, an icon, title, hint and optional action. */
    private void drawBlank(AppContext ctx, int x, int y, int w, int h, ResourceLocation icon, String title, String hint,
            String action) {
        GuiGraphics g = ctx.graphics();
        int iy = blankTop(y, h);
        // Two skeleton cards, the second narrower and shifted 6 px, sketch a list behind the
        // message.
        for (int i = 0; i < 2; i++) {
            int gy = iy - 30 + i * 62;
            int gx = railX(x) + 10 + i * 6;
            int gw = railW(w) - 20 - i * 12;
            cardBox(g, gx, gy, gw, 52, withAlpha(cCard, 150));
            fillCircle(g, gx + 24, gy + 26, 12, withAlpha(cCardHi, 170));
            softPill(g, gx + 44, gy + 16, gw / 3, 7, withAlpha(cCardHi, 170));
            softPill(g, gx + 44, gy + 30, gw / 2, 6, withAlpha(cCardHi, 120));
        }
        // A fade, a solid band and a second fade of the background hide the skeletons behind the
        // text.
        g.fillGradient(x, iy - 40, x + w, iy + 6, withAlpha(cBg, 0), withAlpha(cBg, 205));
        g.fill(x, iy + 6, x + w, iy + 66, withAlpha(cBg, 205));
        g.fillGradient(x, iy + 66, x + w, iy + 104, withAlpha(cBg, 205), withAlpha(cBg, 0));
        // An accent halo with a background disc punched into it frames the icon.
        fillCircle(g, x + w / 2, iy + 24, 30, withAlpha(cAccent, 46));
        fillCircle(g, x + w / 2, iy + 24, 25, cBg);
        SocialIcons.blitTinted(g, icon, x + (w - 28) / 2, iy + 10, 28, 28, cAccent);
        strong(ctx, title, x + (w - strongW(title)) / 2, iy + 60, cText);
        String tip = fit(ctx, hint, w - 32);
        draw(ctx, tip, x + (w - ctx.font().width(tip)) / 2, iy + 74, cMuted);
        // The button is drawn only when an action label is given; the shorter overload passes
        // null.
        if (action != null) {
            int[] cta = blankCta(x, y, w, h);
            pill(g, cta[0], cta[1], cta[2], cta[3], cAccent);
            strong(ctx, action, cta[0] + (cta[2] - strongW(action)) / 2, cta[1] + 12, cOnAccent);
        }
    }

    /** Up to three feed authors the player doesn't follow yet. */
    private List<String> suggestions(AppContext ctx) {
        // With no profile myHandle is "", which matches no usable handle.
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        String myHandle = me != null ? me.username() : "";
        LinkedHashSet<String> picked = new LinkedHashSet<>();
        for (SocialPost p : feedOf(ctx)) {
            String who = p.username();
            boolean usable = who != null && !who.isBlank()
                    && (myHandle == null || !myHandle.equalsIgnoreCase(who)) && !followsNow(ctx, who);
            if (usable) picked.add(who);
            // Stops after three distinct handles; the set keeps first-seen feed order.
            if (picked.size() >= 3) break;
        }
        return new ArrayList<>(picked);
    }

    private int drawSuggest(AppContext ctx, int x, int by, int w, int mx, int my) {
        List<String> people = suggestions(ctx);
        // No candidates: nothing is drawn and the tail starts right after the cards.
        if (people.isEmpty()) return by;
        GuiGraphics g = ctx.graphics();
        int headY = by + 10;
        SocialIcons.blitTinted(g, SocialIcons.PROFILE, railX(x), headY - 2, 12, 12, cMuted);
        strong(ctx, "People on the server", railX(x) + 16, headY, cText);
        draw(ctx, "tap to open a profile", railX(x) + 16, headY + 12, cMuted);
        int listY = headY + 28;
        int tileH = 124;
        int ava = 44;
        // Tiles share the rail with 8 px gaps and are capped at 112 px: w = 200 gives railW 176,
        // so three people get (176 - 16) / 3 = 53 px each and one person gets 112.
        int tileW = Math.min(112, (railW(w) - 8 * (people.size() - 1)) / people.size());
        for (int i = 0; i < people.size(); i++) {
            String who = people.get(i);
            int tx = railX(x) + i * (tileW + 8);
            int bx = tx + 10, bY = listY + tileH - 34, bw = tileW - 20;
            // Hover compares in content space by adding the scroll offset to the pointer's y.
            boolean hotTile = mx >= 0 && inside(mx, my + rollPx, tx, listY, tileW, tileH);
            boolean hotBtn = mx >= 0 && inside(mx, my + rollPx, bx, bY, bw, 24);
            cardBox(g, tx, listY, tileW, tileH, glowFill(hotTile, "wtf:" + who, cCard, cHover));
            int ax = tx + (tileW - ava) / 2, ay = listY + 12;
            avatarOf(ctx, who, ax, ay, ava, hotTile ? cHover : cCard);
            ring(g, ax + ava / 2, ay + ava / 2, ava / 2 + 2, 2, withAlpha(cAccent, 120));
            String dn = clipStrong(nameOf(who), tileW - 12);
            strong(ctx, dn, tx + (tileW - strongW(dn)) / 2, listY + 62, cText);
            String at = fit(ctx, "@" + who, tileW - 12);
            draw(ctx, at, tx + (tileW - ctx.font().width(at)) / 2, listY + 74, cMuted);
            pill(g, bx, bY, bw, 24, hotBtn ? cAccentHi : cAccent);
            strong(ctx, "Follow", bx + (bw - strongW("Follow")) / 2, bY + 8, cOnAccent);
            // The recorded boxes are content coordinates; tapStream shifts its tap y by the rail
            // target before testing them.
            tiles.add(new Suggest(who, tx, listY, tileW, tileH, bx, bY, bw, 24));
        }
        return listY + tileH + 6;
    }

    /** "End of feed" divider with a back-to-top button. */
    private int drawTail(AppContext ctx, int x, int by, int w) {
        GuiGraphics g = ctx.graphics();
        int lineY = by + 20;
        String tag = "end of feed";
        int tagW = ctx.font().width(tag);
        g.fill(railX(x), lineY, x + (w - tagW) / 2 - 10, lineY + 1, cDiv);
        g.fill(x + (w + tagW) / 2 + 10, lineY, railX(x) + railW(w), lineY + 1, cDiv);
        draw(ctx, tag, x + (w - tagW) / 2, lineY - 4, cMuted);
        String note = fit(ctx, "You're all caught up for now.", w - 32);
        draw(ctx, note, x + (w - ctx.font().width(note)) / 2, lineY + 14, cMuted);
        // The button box is stored in content coordinates for tapStream's back-to-top test.
        tailBtnW = strongW("Back to top") + 40;
        tailBtnX = x + (w - tailBtnW) / 2;
        tailBtnY = lineY + 32;
        softPill(g, tailBtnX, tailBtnY, tailBtnW, 30, withAlpha(cCardHi, 230));
        SocialIcons.blitTinted(g, SocialIcons.TREND, tailBtnX + 12, tailBtnY + 9, 12, 12, cAccent);
        strong(ctx, "Back to top", tailBtnX + 30, tailBtnY + 11, cText);
        // Returns the content bottom, 16 px under the button, for endRail.
        return tailBtnY + 46;
    }

    /** A square photo with rounded corners, or a placeholder while the texture loads. */
    private void drawPhoto(GuiGraphics g, ResourceLocation tex, int x, int y, int s, int bg) {
        // A null texture shows a rounded placeholder; a loaded one is blitted whole into the s x s
        // box.
        if (tex != null) g.blit(tex, x, y, 0, 0, s, s, s, s);
        else roundedPanel(g, x, y, s, s, 8, cCardHi, 0);
        // Corners are painted in bg rather than clipped, so bg must match whatever lies behind the
        // photo.
        maskCorners(g, x, y, s, s, 8, bg);
    }

    private void drawCard(AppContext ctx, SocialPost p, int x, int by, int w, int ch, int mx, int my) {
        GuiGraphics g = ctx.graphics();
        int cardX = railX(x), cardW = railW(w);
        int textX = cardX + PAD;
        // Pointer y in content space, because the card is drawn inside the shifted rail.
        double a = my + rollPx;
        // A card is hot only when the shifted pointer falls inside it; mx < 0 turns hover off.
        boolean hot = mx >= cardX && mx < cardX + cardW && a >= by && a < by + ch;
        int cardBg = glowFill(hot && mx >= 0, p.id(), cCard, cHover);
        cardBox(g, cardX, by, cardW, ch, cardBg);

        int cy = by;
        // The caption pushes the header down 14 px; tapCard applies the same offset to the avatar
        // box.
        String tag = repostTag(p);
        if (tag != null) {
            softPill(g, textX, by + 8, ctx.font().width(tag) + 26, 15, withAlpha(cRepost, 40));
            SocialIcons.blitTinted(g, SocialIcons.REPOSTAR, textX + 6, by + 10, 11, 11, cRepost);
            draw(ctx, tag, textX + 20, by + 11, cRepost);
            cy += 14;
        }
        // Avatar at (textX, cy + 12), the box tapCard opens the author's profile from.
        avatarOf(ctx, p.username(), p.authorId(), textX, cy + 12, AVA, cardBg);
        String stamp = ageLabel(p.gameTime());
        boolean mine = isSelf(ctx, p.username());
        int nameX = textColX(x);
        int right = cardX + cardW - 12;
        drawRight(ctx, stamp, right, cy + 12 + 2, cMuted);
        // Room for the "you" chip is reserved before the name is clipped.
        int chipW = mine ? strongW("you") + 14 : 0;
        // The name gets what is left between the text column and the stamp, after a 12 px gap and
        // the chip.
        String dn = clipStrong(nameOf(p.username()), right - ctx.font().width(stamp) - 12 - chipW - nameX);
        strong(ctx, dn, nameX, cy + 12 + 1, cText);
        if (mine) {
            int chipX = nameX + strongW(dn) + 6;
            softPill(g, chipX, cy + 12 - 1, chipW, 13, withAlpha(cAccent, 46));
            strong(ctx, "you", chipX + 7, cy + 12 + 2, cAccent);
        }
        // Blank authors show as @user.
        String handle = p.username() != null && !p.username().isBlank() ? p.username() : "user";
        draw(ctx, fit(ctx, "@" + handle, right - nameX), nameX, cy + 12 + 14, cMuted);
        // Header height, the same 52 px that cardHeight adds.
        cy += 52;

        String body = textOf(p);
        if (!body.isBlank()) {
            // Wraps to the same width and line cap as cardHeight so painted height and measured
            // height match.
            for (String ln : layoutText(ctx, body, pillRowW(w), BODY_CAP)) {
                drawTokens(ctx, ln, textX, cy, cText);
                cy += LEAD;
            }
            cy += 4;
        }
        if (hasPhoto(p)) {
            int side = photoBox(w);
            // Textures are cached by post id; the photo sits in the card's text column.
            drawPhoto(g, ctx.screen().cacheDeTextura().getOrCreate(p.id(), p.photo()), textX, cy, side, cardBg);
            cy += side + 8;
        }
        // The content-space y is passed so pill hover lines up with the shifted pill row.
        drawPills(ctx, p, textX, cy, pillRowW(w), mx, (int) a);
        // pillsY is the content y of the pill row; tapCard tests pill hits against it.
        slots.add(new Slot(by, ch, cy, p.id()));
    }

    /** Paints a rect's four corners in `bg`, rounding it off with radius `r`. */
    private static void maskCorners(GuiGraphics g, int x, int y, int w, int h, int r, int bg) {
        // Same inset curve as softPanel; rows with zero inset are skipped.
        for (int i = 0; i < r; i++) {
            int inset = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            if (inset <= 0) continue;
            g.fill(x, y + i, x + inset, y + i + 1, bg);
            g.fill(x + w - inset, y + i, x + w, y + i + 1, bg);
            g.fill(x, y + h - 1 - i, x + inset, y + h - i, bg);
            g.fill(x + w - inset, y + h - 1 - i, x + w, y + h - i, bg);
        }
    }

    private void drawTitleBar(AppContext ctx, int x, int y, int w, String title, String subtitle) {
        // Plain header: a 1.6x bold title and an optional muted subtitle.
        ctx.graphics().fill(x, y, x + w, y + TOPBAR_H, cBg);
        drawScaled(ctx.graphics(), Fonts.bold(), title, x + 16, y + 9, 1.6f, cText);
        if (subtitle != null && !subtitle.isBlank()) draw(ctx, subtitle, x + 16, y + 28, cMuted);
    }

    /** A "Back" chip bar with an optional centered title. */
    private void drawBackBar(AppContext ctx, int x, int y, int w, String title) {
        GuiGraphics g = ctx.graphics();
        g.fill(x, y, x + w, y + 40, cBg);
        // Hover uses the frame's pointer because this bar takes no mouse arguments.
        boolean hot = frameMx >= 0 && hitBack(frameMx, frameMy, x, y);
        pill(g, x + 10, y + 8, BACK_CHIP_W, 24, hot ? cHover : cCardHi);
        SocialIcons.blitTinted(g, SocialIcons.Contatos.CHEVRON, x + 15, y + 14, 11, 11, cText);
        draw(ctx, "Back", x + 28, y + 15, cText);
        if (title == null) return;
        // Title room is the width minus the chip and a matching right margin; the title is centred
        // in it and clipped to at least 40 px.
        int free = w - 144;
        int slack = Math.max(0, (free - strongW(title)) / 2);
        strong(ctx, clipStrong(title, Math.max(40, free)), x + BACK_CHIP_W + 14 + slack, y + 15, cText);
    }

    private static boolean hitBack(double mx, double my, int x, int y) {
        // A 66 x 32 box wrapping the 58 x 24 chip with 4 px to spare on every side.
        return inside(mx, my, x + 6, y + 4, 66, 32);
    }

    private void drawQueryPill(AppContext ctx, int x, int y, int w, String placeholder) {
        // Only the plate, icon and hint are painted; the typed text comes from queryField, mounted
        // over the same spot.
        pill(ctx.graphics(), x + 12, y, w - 24, 32, cCardHi);
        SocialIcons.blitTinted(ctx.graphics(), SocialIcons.SEARCH, x + 24, y + 11, 11, 11, cMuted);
        ghostText(ctx, queryField, placeholder == null ? "Search people\u2026" : placeholder, x + 42, y + 12);
    }

    /** A list row: avatar, title with optional badge, subtitle, right-aligned meta and chevron. */
    private void drawRow(AppContext ctx, int x, int by, int w, int rowH, String title, String badge, String subtitle,
            String meta, String avatarName, UUID avatarId, int avatarSize, boolean chevron) {
        GuiGraphics g = ctx.graphics();
        int cardX = railX(x), cardW = railW(w);
        // Rows sit on the rail, so the stored pointer y is shifted by the scroll offset.
        boolean hot = frameMx >= 0 && inside(frameMx, frameMy + rollPx, cardX, by, cardW, rowH);
        // The glow key combines row y and avatar name so the glow follows whichever row is under
        // the pointer.
        int rowBg = glowFill(hot, "row:" + by + ":" + avatarName, cCard, cHover);
        cardBox(g, cardX, by, cardW, rowH, rowBg);
        int ax = cardX + 10, ay = by + (rowH - avatarSize) / 2;
        avatarOf(ctx, avatarName, avatarId, ax, ay, avatarSize, rowBg);
        ring(g, ax + avatarSize / 2, ay + avatarSize / 2, avatarSize / 2 + 2, 1, withAlpha(cAccent, hot ? 150 : 70));
        int textX = ax + avatarSize + 12;
        int metaW = meta != null && !meta.isBlank() ? ctx.font().width(meta) + 10 : 0;
        int tailW = chevron ? 14 : 0;
        int badgeW = badge == null ? 0 : strongW(badge) + 18;
        // Title room after the avatar, meta text and chevron; the badge takes its share out of the
        // title.
        int room = cardX + cardW - 10 - metaW - tailW - textX;
        String head = clipStrong(title, room - badgeW);
        // A row without a subtitle centres its single line vertically.
        int titleY = subtitle == null ? by + (rowH - 8) / 2 : by + 12;
        strong(ctx, head, textX, titleY, cText);
        if (badge != null) {
            int chipX = textX + strongW(head) + 6;
            softPill(g, chipX, titleY - 3, badgeW - 4, 13, withAlpha(cAccent, 46));
            strong(ctx, badge, chipX + 7, titleY, cAccent);
        }
        if (subtitle != null) draw(ctx, fit(ctx, subtitle, room), textX, by + 26, cMuted);
        // Meta sits right-aligned on the title line, left of the chevron.
        if (metaW > 0) drawRight(ctx, meta, cardX + cardW - 10 - tailW, titleY, cMuted);
        if (chevron) {
            SocialIcons.blitTinted(g, SocialIcons.Contatos.CHEVRON_R, cardX + cardW - 20, by + (rowH - 12) / 2,
                    12, 12, withAlpha(cMuted, 160));
        }
    }

    // ── EXPLORE (search) ─────────────────────────────────────────────────

    private static int exploreTop(int y) { return y + TOPBAR_H + 40; }

    /** Distinct posters in the feed, in first-seen order. */
    private static List<String> postersOf(List<SocialPost> feed) {
        // Duplicates are removed by exact spelling, so differently cased handles count separately.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (SocialPost p : feed) {
            String u = p.username();
            if (u != null && !u.isBlank()) seen.add(u);
        }
        return new ArrayList<>(seen);
    }

    private void drawExplore(AppContext ctx, int x, int y, int w, int h, int mx, int my) {
        // Mounted on every frame Search shows; mountQueryField returns early once the field
        // exists.
        mountQueryField(ctx);
        drawTitleBar(ctx, x, y, w, "Search", "Find people and posts");
        drawQueryPill(ctx, x, y + TOPBAR_H, w, null);

        int listY = exploreTop(y), listBot = railBottom(y, h);
        beginRail(ctx, x, listY, w, listBot);
        List<SocialPost> feed = feedOf(ctx);
        slots.clear();
        followPills.clear();

        // Without a filter the list shows people; with one, that person's posts.
        int by = handleFilter.isEmpty()
                ? drawPeopleList(ctx, feed, x, listY, w, listBot, mx, my)
                : drawFilteredPosts(ctx, feed, x, listY, w, listBot, mx, my);
        endRail(ctx, by, listBot);
    }

    /** Posters matching the query, each with a post count and a follow pill. */
    private int drawPeopleList(AppContext ctx, List<SocialPost> feed, int x, int listY, int w, int listBot, int mx,
            int my) {
        GuiGraphics g = ctx.graphics();
        SocialIcons.blitTinted(g, SocialIcons.TREND, railX(x), listY - 2, 12, 12, cAccent);
        strong(ctx, "Who's posting", railX(x) + 16, listY, cText);
        // People filtered by the typed query, in first-posted order.
        List<String> people = peopleShown(ctx);
        int by = listY + 18;
        for (String who : people) {
            int posts = 0;
            // Post count per person, matched case-insensitively against the feed.
            for (SocialPost p : feed) if (who.equalsIgnoreCase(p.username())) posts++;
            boolean self = isSelf(ctx, who);
            drawRow(ctx, x, by, w, EXPLORE_ROW_H, nameOf(who), self ? "you" : null,
                    "@" + who + "  \u00b7  " + posts + (posts == 1 ? " post" : " posts"), null, who, null, AVA, false);
            if (!self) {
                boolean following = followsNow(ctx, who);
                String label = following ? "Following" : "Follow";
                int bw = strongW(label) + 22;
                // Right-aligned inside the row; tapExplore tests this box before the row itself.
                int bx = railX(x) + railW(w) - bw - 10;
                int bY = by + 14;
                boolean hot = mx >= 0 && inside(mx, my + rollPx, bx, bY, bw, 24);
                if (following) {
                    softPill(g, bx, bY, bw, 24, withAlpha(cRepost, hot ? 70 : 40));
                    strong(ctx, label, bx + 11, bY + 8, cRepost);
                } else {
                    pill(g, bx, bY, bw, 24, hot ? cAccentHi : cAccent);
                    strong(ctx, label, bx + 11, bY + 8, cOnAccent);
                }
                // The same box is stored as tile and as button; only the button fields are read.
                followPills.add(new Suggest(who, bx, bY, bw, 24, bx, bY, bw, 24));
            }
            // Rows carry a key built from the handle's hash, not a post id; tapExplore finds the
            // person by slot index, which follows peopleShown's order.
            slots.add(new Slot(by, EXPLORE_ROW_H, by, new UUID(0L, who.hashCode())));
            by += EXPLORE_ROW_H + 6;
        }
        if (people.isEmpty()) {
            // A non-empty normalised query means nothing matched; otherwise the feed simply has no
            // posters yet.
            boolean searching = !SocialRegras.normalizarBusca(queryText()).isEmpty();
            drawBlank(ctx, x, listY, w, listBot - listY, SocialIcons.SEARCH,
                    searching ? "No one matches that" : "Nobody has posted yet",
                    searching ? "Search finds people who posted recently."
                            : "When someone posts, their profile shows up here.");
        }
        return by;
    }

    private String queryText() {
        // Empty when the field is not mounted or holds null.
        String typed = queryField == null ? null : queryField.getValue();
        return typed == null ? "" : typed;
    }

    private List<String> peopleShown(AppContext ctx) {
        // drawPeopleList and tapExplore both call this, so a tapped row index picks the same
        // person that was painted there.
        return SocialRegras.filtrar(postersOf(feedOf(ctx)), queryText());
    }

    /** Posts by the filtered handle, with a chip and a "clear" button above them. */
    private int drawFilteredPosts(AppContext ctx, List<SocialPost> feed, int x, int listY, int w, int listBot, int mx,
            int my) {
        GuiGraphics g = ctx.graphics();
        String chip = "@" + handleFilter;
        softPill(g, railX(x), listY - 4, strongW(chip) + 24, 18, withAlpha(cAccent, 46));
        strong(ctx, chip, railX(x) + 12, listY, cAccent);
        int clearW = strongW("clear") + 22;
        int clearX = x + w - 12 - clearW;
        // The clear chip sits above the list band, so hover uses the raw pointer y.
        boolean hotClear = mx >= 0 && inside(mx, my, clearX, listY - 6, clearW, 22);
        softPill(g, clearX, listY - 5, clearW, 20, withAlpha(cCardHi, hotClear ? 255 : 200));
        strong(ctx, "clear", clearX + 11, listY, hotClear ? cText : cMuted);
        int by = listY + 20;
        boolean found = false;
        for (SocialPost p : feed) {
            // Only the filtered author's posts are shown, matched case-insensitively.
            if (!handleFilter.equalsIgnoreCase(p.username())) continue;
            found = true;
            int ch = cardHeight(ctx, p, w);
            if (cardVisible(by, ch, listY, listBot)) drawCard(ctx, p, x, by, w, ch, mx, my);
            by += ch + 10;
        }
        if (!found) draw(ctx, "This profile hasn't posted yet.", railX(x), by + 10, cMuted);
        return by;
    }

    // ── ALERTS ───────────────────────────────────────────────────────────

    private void drawAlerts(AppContext ctx, int x, int y, int w, int h, int mx, int my) {
        GuiGraphics g = ctx.graphics();
        // Called on every frame the Alerts tab is showing, before anything is drawn.
        SocialLeitura.marcarAlertas(ctx.snapshot().redeSocial());
        drawTitleBar(ctx, x, y, w, "Alerts", "Activity on your posts");
        drawLaneBar(ctx, x, laneTop(y), w, alertLane, ALERT_LANES, null, null);
        int listY = streamTop(y), listBot = railBottom(y, h);
        beginRail(ctx, x, listY, w, listBot);
        slots.clear();
        int by = listY;
        int shown = 0;
        for (Alert al : collectAlerts(ctx)) {
            // At most 16 rows are shown out of up to 32 collected.
            if (shown >= 16) break;
            boolean isReply = al.kind() == AlertKind.REPLY;
            int tint = switch (al.kind()) {
                case LIKE -> cLike;
                case BOOST -> cRepost;
                default -> cAccent;
            };
            ResourceLocation icon = switch (al.kind()) {
                case LIKE -> SocialIcons.LIKE_FILLED;
                case BOOST -> SocialIcons.REPOSTAR;
                default -> SocialIcons.REPLY;
            };
            String what = switch (al.kind()) {
                case LIKE -> al.count() + (al.count() == 1 ? " like" : " likes");
                case BOOST -> al.count() + (al.count() == 1 ? " repost" : " reposts");
                default -> "replied to your post";
            };
            int cardX = railX(x), cardW = railW(w);
            boolean hot = mx >= 0 && inside(mx, my + rollPx, cardX, by, cardW, ALERT_ROW_H);
            cardBox(g, cardX, by, cardW, ALERT_ROW_H, glowFill(hot, "nt:" + by, cCard, cHover));
            softPill(g, cardX + 4, by + 10, 3, 42, withAlpha(tint, 190));
            softPanel(g, cardX + 12, by + 10, 26, 26, 9, withAlpha(tint, 42));
            SocialIcons.blitTinted(g, icon, cardX + 18, by + 16, 14, 14, tint);
            boolean named = al.actor() != null && !al.actor().isBlank();
            int avX = cardX + 44;
            // Only reply alerts have a single actor with an avatar; a blank actor draws the
            // placeholder from the name "x".
            if (isReply) avatarOf(ctx, named ? al.actor() : "x", avX, by + 10, 22, cCard);
            String stamp = ageLabel(al.gameTime());
            drawRight(ctx, stamp, cardX + cardW - 10, by + 12, cMuted);
            // Replies read "@name replied to your post"; likes and reposts read like "4 likes"
            // with no name.
            String head = (isReply ? "@" + (named ? al.actor() : "someone") + " " : "") + what;
            int textX = isReply ? avX + 28 : avX;
            strong(ctx, clipStrong(head, cardX + cardW - 14 - ctx.font().width(stamp) - textX), textX, by + 12, cText);
            String quote = al.post().text() == null ? "" : al.post().text();
            g.fill(cardX + 44, by + 34, cardX + 45, by + 50, withAlpha(cDiv, 220));
            draw(ctx, fit(ctx, quote, cardX + cardW - 14 - (cardX + 52)), cardX + 52, by + 38, cMuted);
            // The slot carries the post id so a tap opens the post the alert is about.
            slots.add(new Slot(by, ALERT_ROW_H, by, al.post().id()));
            by += ALERT_ROW_H + 6;
            shown++;
        }
        endRail(ctx, by, listBot);
        if (shown == 0) drawBlank(ctx, x, listY, w, listBot - listY, SocialIcons.NOTIFICATIONS, "Nothing yet",
                "Likes, reposts and replies to your posts land here.");
    }

    private enum AlertKind { LIKE, REPLY, BOOST }

    /** {@code post} = the post this alert is about — the row opens it on tap. */
    private record Alert(AlertKind kind, String actor, SocialPost post, long gameTime, int count) {}

    /** Derives the alert list from the feed: replies by others on my posts, and on the
     * All lane the aggregate likes and reposts by others. At most 32 entries. */
    private List<Alert> collectAlerts(AppContext ctx) {
        // With no profile the handle is null and nothing matches, so the list is empty.
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        String handle = me == null ? null : me.username();
        UUID myId = me == null ? null : me.ownerId();
        List<Alert> out = new ArrayList<>();
        final int CAP = 32;
        for (SocialPost p : feedOf(ctx)) {
            if (handle != null && handle.equalsIgnoreCase(p.username())) {
                for (SocialComment c : p.comments()) {
                    // My own replies on my own posts are not alerts.
                    if (myId != null && c.authorId() != null && c.authorId().equals(myId)) continue;
                    out.add(new Alert(AlertKind.REPLY, c.username(), p, c.gameTime(), 0));
                    if (out.size() >= CAP) return newestFirst(out);
                }
                // The Replies lane stops here; only the All lane adds like and repost totals.
                if (alertLane != 0) continue;
                // My own like is subtracted: 5 likes including mine give a "4 likes" alert, and
                // the count never goes below 0.
                int otherLikes = Math.max(0, p.likeCount() - (p.likedByMe() ? 1 : 0));
                if (otherLikes != 0) {
                    out.add(new Alert(AlertKind.LIKE, "", p, p.gameTime(), otherLikes));
                    if (out.size() >= CAP) return newestFirst(out);
                }
                int otherBoosts = Math.max(0, p.repostCount() - (p.repostedByMe() ? 1 : 0));
                if (otherBoosts > 0) {
                    out.add(new Alert(AlertKind.BOOST, "", p, p.gameTime(), otherBoosts));
                    if (out.size() >= CAP) return newestFirst(out);
                }
            }
        }
        return newestFirst(out);
    }

    private static List<Alert> newestFirst(List<Alert> out) {
        // Newest first by game time; like and repost alerts carry the post's own time.
        out.sort((u, v) -> Long.compare(v.gameTime(), u.gameTime()));
        return out;
    }

    // ── INBOX (Chats) + CHAT ─────────────────────────────────────────────

    private void drawInbox(AppContext ctx, int x, int y, int w, int h) {
        // Called on every frame Chats is showing, including inside an open chat.
        SocialLeitura.marcarConversas(ctx.snapshot().redeSocial());
        if (openChat != null) {
            mountChatField(ctx);
            drawChat(ctx, x, y, w, h);
            return;
        }
        // Leaving a chat for the list drops its field and its stick-to-bottom key.
        chatField = release(chatField);
        chatTailKey = null;
        drawTitleBar(ctx, x, y, w, "Chats", "Your direct messages");
        List<SocialDmThread> chats = chatsOf(ctx);
        int listY = inboxTop(y), listBot = railBottom(y, h);
        beginRail(ctx, x, listY, w, listBot);
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        UUID myId = me == null ? null : me.ownerId();
        slots.clear();
        int by = listY;
        for (SocialDmThread t : chats) {
            String who = t.otherUsername();
            List<SocialDm> msgs = t.messages();
            // The newest message is taken to be the last one in the thread's list.
            SocialDm last = msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
            String stamp = last == null ? "" : ageLabel(last.gameTime());
            String preview = "Say hi";
            if (last != null) {
                boolean sentByMe = myId != null && myId.equals(last.senderId());
                preview = (sentByMe ? "You: " : "") + (last.text() == null ? "" : last.text());
            }
            drawRow(ctx, x, by, w, CHAT_ROW_H, nameOf(who), null, preview, stamp, who, null, 40, false);
            // Key built from the peer's handle hash; tapInbox maps a tapped slot index into
            // chatsOf's order.
            slots.add(new Slot(by, CHAT_ROW_H, by, new UUID(0L, who.hashCode())));
            by += CHAT_ROW_H + 6;
        }
        endRail(ctx, by, listBot);
        // The call-to-action opens the DM composer with no recipient yet.
        if (chats.isEmpty()) drawBlank(ctx, x, listY, w, listBot - listY, SocialIcons.MESSAGES, "No chats yet",
                "Message someone from the server to talk in private.", "Start a chat");
    }

    private static int inboxTop(int y) { return y + TOPBAR_H + 4; }

    private static List<SocialDmThread> chatsOf(AppContext ctx) {
        // A missing list reads as empty so callers can loop without null checks.
        List<SocialDmThread> chats = ctx.snapshot().redeSocial().dms();
        return chats == null ? List.of() : chats;
    }

    /** One open chat: header with the peer, the message log and the input bar. */
    private void drawChat(AppContext ctx, int x, int y, int w, int h) {
        SocialDmThread thread = null;
        // The peer is found case-insensitively; with no matching thread the chat still opens,
        // titled with openChat's text.
        for (SocialDmThread t : chatsOf(ctx)) {
            if (openChat.equalsIgnoreCase(t.otherUsername())) { thread = t; break; }
        }
        String who = thread != null ? thread.otherUsername() : openChat;
        drawBackBar(ctx, x, y, w, null);
        int idX = x + BACK_CHIP_W + 16;
        avatarOf(ctx, who, idX, y + 6, 28, cBg);
        int idTextX = idX + 34;
        int idRoom = x + w - 44 - idTextX;
        strong(ctx, clipStrong(nameOf(who), idRoom), idTextX, y + 9, cText);
        draw(ctx, fit(ctx, "@" + who, idRoom), idTextX, y + 22, cMuted);
        iconButton(ctx, SocialIcons.MORE, x + w - 26, y + 20, cText);

        // Log band from under the header to 6 px above the input bar.
        int listY = y + 44, listBot = inputTop(y, h) - 6;
        // Measured before beginRail and endRail update the rail, so it tells whether the reader
        // was at the end of the previous frame's log.
        boolean wasAtEnd = roll.target() >= roll.max() - 2f;
        beginRail(ctx, x, listY, w, listBot);
        List<SocialDm> msgs = thread == null ? List.of() : thread.messages();
        // No thread while 16 or more chats exist gets the "older chat" wording instead of the
        // greeting.
        boolean beyondCut = thread == null && chatsOf(ctx).size() >= 16;
        int by = msgs.isEmpty() ? drawChatInvite(ctx, who, x, listY + 4, w, beyondCut)
                : drawChatLog(ctx, msgs, who, x, listY + 4, w);
        endRail(ctx, by, listBot);
        // Stick to the bottom when a new message arrives and the log was at its end.
        String tail = who.toLowerCase(Locale.ROOT) + "|"
                + (msgs.isEmpty() ? "" : String.valueOf(msgs.get(msgs.size() - 1).id()));
        // When SocialRegras.colarConversa accepts the old key, the new key and the end flag, the
        // log jumps to its new bottom.
        if (SocialRegras.colarConversa(chatTailKey, tail, wasAtEnd)) roll.snap(roll.max());
        chatTailKey = tail;
        // The input bar is drawn last, over the log's lower edge.
        drawInputBar(ctx, x, y, w, h, chatField, "Message @" + who);
    }

    private int drawChatInvite(AppContext ctx, String who, int x, int by, int w, boolean older) {
        GuiGraphics g = ctx.graphics();
        int ava = 56;
        int avaY = by + 34;
        fillCircle(g, x + w / 2, avaY + ava / 2, 34, withAlpha(cAccent, 40));
        avatarOf(ctx, who, x + (w - ava) / 2, avaY, ava, cBg);
        String call = clipStrong(older ? "Older chat with @" + who : "Say hi to @" + who, w - 40);
        strong(ctx, call, x + (w - strongW(call)) / 2, avaY + ava + 12, cText);
        String note = fit(ctx, older ? "Send a message to load it." : "These messages stay between you two.", w - 40);
        draw(ctx, note, x + (w - ctx.font().width(note)) / 2, avaY + ava + 26, cMuted);
        // Returns the content bottom for endRail.
        return avaY + ava + 44;
    }

    /** Chat bubbles; the peer's avatar marks the first message of each run. */
    private int drawChatLog(AppContext ctx, List<SocialDm> msgs, String who, int x, int by, int w) {
        GuiGraphics g = ctx.graphics();
        SocialProfile me = ctx.snapshot().redeSocial().profile();
        UUID myId = me == null ? null : me.ownerId();
        by += 6;
        int gutter = 30;
        // Bubbles are at most 78 % of the room right of the 30 px avatar gutter: w = 200 gives
        // (int) (146 * 0.78) = 113.
        int roof = (int) ((w - 24 - gutter) * 0.78f);
        UUID previous = null;
        for (SocialDm m : msgs) {
            boolean mine = myId != null && myId.equals(m.senderId());
            // A run is a stretch of messages from one sender; previous starts null so the first
            // message opens a run.
            boolean opensRun = previous == null || !previous.equals(m.senderId());
            previous = m.senderId();
            // Text wraps 20 px narrower than the widest bubble, 6 lines at most; an empty message
            // still gets one blank line.
            List<String> lines = layoutText(ctx, m.text() == null ? "" : m.text(), roof - 20, 6);
            if (lines.isEmpty()) lines = List.of("");
            int textW = 0;
            for (String ln : lines) textW = Math.max(textW, ctx.font().width(ln));
            String stamp = ageLabel(m.gameTime());
            int stampW = (int) (ctx.font().width(stamp) * 0.85f);
            // Wide enough for the text or for the stamp plus tick space, capped at roof: a 60 px
            // line gives an 80 px bubble unless the stamp needs more.
            int bubbleW = Math.min(roof, Math.max(textW + 20, stampW + (mine ? 12 : 2) + 24));
            int bubbleH = lines.size() * LEAD + 20;
            // My bubbles hug the right edge; the peer's start after the gutter.
            int bx = mine ? x + w - bubbleW - 12 : x + 12 + gutter;
            // The peer's avatar sits at the bottom of the first bubble of each run.
            if (!mine && opensRun) avatarOf(ctx, who, x + 12, by + bubbleH - 24, 24, cBg);
            drawBalloon(g, bx, by, bubbleW, bubbleH, mine ? cAccent : cCardHi, mine);
            int ink = mine ? cOnAccent : cText;
            int ly = by + 8;
            for (String ln : lines) { draw(ctx, ln, bx + 10, ly, ink); ly += LEAD; }
            // Stamps draw at 0.85 scale at the bubble's bottom right, 10 px further in on my
            // bubbles to leave room for the tick.
            drawScaled(g, ctx.font(), stamp, bx + bubbleW - 10 - stampW - (mine ? 10 : 0), by + bubbleH - 11, 0.85f,
                    withAlpha(ink, 170));
            if (mine) draw(ctx, "\u2713", bx + bubbleW - 14, by + bubbleH - 12, withAlpha(ink, 200));
            by += bubbleH + (opensRun ? 8 : 4);
        }
        return by;
    }

    /** A rounded bubble with one square bottom corner (the tail side). */
    private void drawBalloon(GuiGraphics g, int x, int y, int w, int h, int color, boolean mine) {
        // A fully rounded 14 px panel first; one bottom corner is then squared off.
        roundedPanel(g, x, y, w, h, 14, color, 0);
        int tailX = mine ? x + w - 14 : x;
        // Squares the bottom-right corner on my bubbles and the bottom-left on the peer's.
        g.fill(tailX, y + h - 14, tailX + 14, y + h, color);
        for (int i = 0; i < 4; i++) {
            // A radius-4 rounding is carved back into that corner in the background colour; from
            // the bottom row up the insets are 1, 1, 0 and 0.
            int inset = (int) Math.round(4.0 - Math.sqrt(16.0 - (double) (3 - i) * (3 - i)));
            if (inset <= 0) continue;
            if (mine) g.fill(x + w - inset, y + h - 1 - i, x + w, y + h - i, cBg);
            else g.fill(x, y + h - 1 - i, x + inset, y + h - i, cBg);
        }
    }

    /** Bottom input bar: field plate plus a round send button. */
    private void drawInputBar(AppContext ctx, int x, int y, int w, int h, TextField box, String hint) {
        GuiGraphics g = ctx.graphics();
        // Covers from the bar top to the frame bottom so scrolled content cannot show underneath.
        int barY = inputTop(y, h);
        g.fill(x, barY, x + w, y + h, cBg);
        g.fill(x, barY, x + w, barY + 1, withAlpha(cDiv, 200));
        // The send button lights only for non-blank text.
        boolean ready = box != null && box.getValue() != null && !box.getValue().isBlank();
        pill(g, x + 12, barY + 2, w - 60, 36, cCardHi);
        ghostText(ctx, box, hint, x + 26, barY + 16);
        // Send disc centred 30 px from the right edge with radius 18.
        int sx = x + w - 30, sy = barY + 20;
        fillCircle(g, sx, sy, 18, ready ? cAccent : withAlpha(cCardHi, 235));
        SocialIcons.blitTinted(g, SocialIcons.SEND, sx - 8, sy - 8, 16, 16,
                ready ? cOnAccent : withAlpha(cMuted, 170));
    }

    private static boolean hitSend(double mx, double my, int x, int y, int w, int h) {
        // Exactly the 36 x 36 square around the send disc, whose centre is (x + w - 30, inputTop +
        // 20).
        return inside(mx, my, x + w - 48, inputTop(y, h) + 2, 36, 36);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  PROFILE + FOLLOW LIST
    // ════════════════════════════════════════════════════════════════════════

    /** The handle whose profile is shown: the visited guest, else my own. */
    private String profileHandle(AppContext ctx) {
        SocialProfile mine = ctx.snapshot().redeSocial().profile();
        String own = mine != null && mine.username() != null ? mine.username() : "user";
        return guestHandle != null && !guestHandle.isBlank() ? guestHandle : own;
    }

    /** Banner, overlapping avatar, follow/edit button, name and bio, a three-column
     * stats row, then the Posts/Replies lanes with their list. */
    private void drawProfile(AppContext ctx, int x, int y, int w, int h,
                             int mx, int my) {
        GuiGraphics g = ctx.graphics();
        SocialProfile mine = ctx.snapshot().redeSocial().profile();
        String handle = profileHandle(ctx);
        // It is my own profile when no guest is set or when the guest is me.
        boolean own = ownProfile(ctx);
        SocialProfile prof = own ? mine
                : ctx.snapshot().redeSocial().authorProfile(handle);

        // The banner drifts up by a third of the previous frame's scroll offset, at most 14 px:
        // rollPx = 30 moves it 10 px.
        int coverY = y - Math.min(14, rollPx / 3); // shallow parallax as the list scrolls
        int plateH = BANNER_H;
        g.fill(x, y, x + w, y + plateH, cBg);
        // The plate is filled first, so the strip left when the gradient drifts up stays plain
        // background; the gradient runs from accent to background.
        for (int i = 0; i < plateH; i++)
            g.fill(x, coverY + i, x + w, coverY + i + 1,
                    mix(cAccent, cBg, i / (float) plateH));
        if (!own) { // back chip on the banner
            softPill(g, x + 10, y + 10, BACK_CHIP_W, 24, withAlpha(0xFF000000, 110));
            SocialIcons.blitTinted(g, SocialIcons.Contatos.CHEVRON, x + 10 + 5, y + 16, 11, 11, 0xFFFFFFFF);
            draw(ctx, "Back", x + 10 + 18, y + 17, 0xFFFFFFFF);
        }

        // The avatar overlaps the banner's bottom edge by 32 px.
        int avaSize = BIG_AVA, avaX = x + 16, avaY = y + plateH - 32;
        Avatars.draw(ctx, prof == null ? null : prof.ownerId(), handle,
                prof == null ? null : prof.photo(), avaX, avaY, avaSize, 0);
        // Corners are carved against the same shifted gradient, so the rounding blends into the
        // banner behind it.
        carveAvatar(g, avaX, avaY, avaSize, coverY, plateH);

        boolean following = !own && followsNow(ctx, handle);
        String cta = own ? "Edit profile" : following ? "Following" : "Follow";
        // Button width and position come from the same helpers tapProfile uses.
        int btnW = profBtnW(own, following), btnX = x + w - btnW - 16;
        int btnY = profBtnY(y);
        pill(g, btnX, btnY, btnW, PROF_BTN_H, !own && !following ? cAccent : cCardHi);
        strong(ctx, cta, btnX + (btnW - strongW(cta)) / 2, btnY + 10,
                !own && !following ? cOnAccent : cText);
        // Message button, left of the follow button, on someone else's profile.
        if (!own) {
            // A 30 px disc 8 px left of the follow button; tapProfile tests the same box.
            int mW = 30, mX = btnX - mW - 8;
            fillCircle(g, mX + mW / 2, btnY + mW / 2, mW / 2, cCardHi);
            SocialIcons.blitTinted(g, SocialIcons.MESSAGES, mX + 8, btnY + 8, 14, 14, cText);
        }

        // Info starts 40 px below the banner, clearing the avatar's lower half.
        int infoY = coverY + plateH + 32 + 8;
        // Clipped to the width that the 1.2x scale leaves.
        String dn = clipStrong(nameOf(handle), (int) ((w - 60) / 1.2f));
        drawScaled(g, Fonts.bold(), dn, x + 16, infoY, 1.2f, cText);
        if (own) {
            int chipX = x + 16 + (int) (strongW(dn) * 1.2f) + 6;
            softPill(g, chipX, infoY + 1, strongW("you") + 14, 13, withAlpha(cAccent, 46));
            strong(ctx, "you", chipX + 7, infoY + 4, cAccent);
        }
        draw(ctx, "@" + handle, x + 16, infoY + 16, cMuted);

        String bio = prof == null || prof.bio() == null || prof.bio().isBlank() ? "No bio yet." : prof.bio();
        int biY = infoY + 32;
        // The bio wraps across the full width, two lines at most.
        for (String ln : layoutText(ctx, bio, w - 32, 2)) {
            draw(ctx, ln, x + 16, biY, cText); biY += LEAD;
        }

        int statY = biY + 6;
        List<SocialPost> feed = feedOf(ctx);
        int derivedPosts = 0;
        // The post count comes from posts present in the feed, not from the profile.
        for (SocialPost p : feed) if (handle.equalsIgnoreCase(p.username())) derivedPosts++;
        int followingCount = prof != null ? prof.following() : 0;
        int followers = prof != null ? prof.followers() : 0;
        int[] stats = {derivedPosts, followingCount, followers};
        String[] labels = {"POSTS", "FOLLOWING", "FOLLOWERS"};

        // Stored so tapProfile can find the Following box.
        statsY = statY;
        int statW = statW(w);
        for (int i = 0; i < 3; i++) {
            int sx = statX(x, w, i);
            // On my own profile the "following" box opens the follow list.
            boolean hot = mx >= 0 && i == 1 && own
                    && inside(mx, my, sx, statY, statW, STAT_BOX_H);
            // Only the Following box on my own profile reacts to hover.
            cardBox(g, sx, statY, statW, STAT_BOX_H, hot ? cHover : cCard);
            String v = shortNum(stats[i]);
            drawScaled(g, Fonts.bold(), v, sx + (statW - (int) (strongW(v) * 1.2f)) / 2, statY + 9, 1.2f,
                    i == 1 ? cAccent : cText);
            drawScaled(g, ctx.font(), labels[i], sx + (statW - (int) (ctx.font().width(labels[i]) * 0.85f)) / 2,
                    statY + 26, 0.85f, cMuted);
        }

        // Stored so tapProfile finds the lanes; their y depends on how many bio lines were drawn.
        profileLaneY = statY + STAT_BOX_H + 10;
        drawLaneBar(ctx, x, profileLaneY, w, profileLane, PROFILE_LANES, null, null);
        int listY = profileLaneY + LANE_H + 8, listBot = railBottom(y, h);

        beginRail(ctx, x, listY, w, listBot);
        slots.clear();
        int by = profileLane == 0
                ? drawOwnPosts(ctx, feed, handle, x, listY, w, listBot, mx, my)
                : drawOwnReplies(ctx, feed, handle, x, listY, w);

        // Emptiness is read from slots, which drawCard and drawOwnReplies fill as they paint.
        boolean empty = slots.isEmpty();
        endRail(ctx, by, listBot);
        if (empty) drawBlank(ctx, x, listY, w, listBot - listY,
                profileLane == 0 ? SocialIcons.HOME : SocialIcons.REPLY,
                profileLane == 0 ? "Nothing posted yet" : "No replies yet",
                profileLane == 0 ? "What you post shows up in this list." : "The replies you write show up here.");
    }

    /** Posts authored by the profile's account. */
    private int drawOwnPosts(AppContext ctx, List<SocialPost> all, String handle,
                             int x, int by, int w, int listBot, int mx, int my) {
        // listTop stays fixed for the visibility test while by advances.
        int listTop = by;
        for (SocialPost p : all) {
            if (!handle.equalsIgnoreCase(p.username())) continue;
            int ch = cardHeight(ctx, p, w);
            if (cardVisible(by, ch, listTop, listBot))
                drawCard(ctx, p, x, by, w, ch, mx, my);
            by += ch + 10;
        }
        return by;
    }

    /** Replies the profile's account wrote — quoted original post above, the reply
     * below it; a tap opens the original. */
    private int drawOwnReplies(AppContext ctx, List<SocialPost> all, String handle,
                               int x, int by, int w) {
        GuiGraphics g = ctx.graphics();
        int cardX = railX(x), cardW = railW(w);
        // Quote text starts right of a 24 px avatar; quoteRoom is what remains inside the card.
        int avaS = 24, quoteX = cardX + 12 + avaS + 8, quoteRoom = cardW - (quoteX - cardX) - 12;
        for (SocialPost op : all) {
            for (SocialComment c : op.comments()) {
                if (c.username() == null || !handle.equalsIgnoreCase(c.username())) continue;
                // Replies wrap to two lines of the card width minus 56 px.
                List<String> body = layoutText(ctx, c.text() == null ? "" : c.text(), cardW - 24 - 32, 2);
                // Row height is 62 px of quote and header plus the reply's lines, counting at
                // least one; two lines give 84.
                int rh = 62 + Math.max(1, body.size()) * LEAD;
                cardBox(g, cardX, by, cardW, rh, cCard);
                // quoted post (top)
                avatarOf(ctx, op.username(), op.authorId(), cardX + 12, by + 12, avaS, cCard);
                strong(ctx, clipStrong(nameOf(op.username()), cardW - 90), quoteX, by + 12, cText);
                draw(ctx, fit(ctx, "@" + (op.username() == null ? "user" : op.username()) + "  \u00b7  "
                        + ageLabel(op.gameTime()), quoteRoom), quoteX, by + 12 + 12, cMuted);
                draw(ctx, fit(ctx, op.text() == null ? "" : op.text(), quoteRoom), quoteX, by + 12 + 24, cMuted);
                // the reply, joined to the quote by a thread line
                int wireX = cardX + 12 + avaS / 2;
                // A 2 px line joins the quoted post's avatar column to the reply avatar below.
                g.fill(wireX - 1, by + 12 + 24 + 2, wireX + 1, by + 46, cDiv);
                avatarOf(ctx, c.username(), c.authorId(), cardX + 12, by + 46, avaS, cCard);
                draw(ctx, "Replying to @" + op.username(), quoteX, by + 46, cAccent);
                int ly = by + 58;
                for (String ln : body) { draw(ctx, ln, quoteX, ly, cText); ly += LEAD; }
                // The slot carries the original post's id, so a tap opens that post.
                slots.add(new Slot(by, rh, by, op.id()));
                by += rh + 6;
            }
        }
        return by;
    }

    private static int followListTop(int y) { return y + 46; }

    /** The "Following" (unfollow) button box for a follow-list row at `rowY`. */
    private static int[] unfollowBtn(int x, int w, int rowY) {
        // A fixed 76 px pill, right-aligned in the row and 16 px down.
        int bw = 76;
        return new int[]{railX(x) + railW(w) - bw - 10, rowY + 16, bw, 24};
    }

    /** Followed handles — the server's follow set first, then feed authors the
     * optimistic overlay treats as followed. */
    private List<String> followedHandles(AppContext ctx) {
        // Server follow set first, then extra feed authors; duplicates collapse only on exact
        // spelling.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        Set<String> server = ctx.snapshot().redeSocial().followingUsernames();
        for (String h : server == null ? Set.<String>of() : server)
            if (h != null && followsNow(ctx, h)) out.add(h);
        // Feed authors count when the overlay marks them followed, so someone just followed
        // appears before the server confirms.
        for (SocialPost p : feedOf(ctx)) {
            String u = p.username();
            if (u != null && !u.isBlank() && followsNow(ctx, u)) out.add(u);
        }
        return new ArrayList<>(out);
    }

    /** Follow list: a back bar over rows with a trailing unfollow pill. */
    private void drawFollowList(AppContext ctx, int x, int y, int w, int h, int mx, int my) {
        GuiGraphics g = ctx.graphics();
        drawBackBar(ctx, x, y, w, "Following");
        List<String> list = followedHandles(ctx);
        int listY = followListTop(y), listBot = railBottom(y, h);

        beginRail(ctx, x, listY, w, listBot);
        int by = listY;
        for (String h2 : list) {
            // Row first, pill on top; tapFollowList checks the pill before the row.
            drawRow(ctx, x, by, w, FOLLOW_H, nameOf(h2), null, "@" + h2, null, h2, null, AVA, false);
            int[] ub = unfollowBtn(x, w, by);
            // Content-space hover test using the offset recorded this frame.
            boolean hot = mx >= 0 && inside(mx, my + rollPx, ub[0], ub[1], ub[2], ub[3]);
            pill(g, ub[0], ub[1], ub[2], ub[3], hot ? cCardHi : cAccent);
            strong(ctx, "Following", ub[0] + (ub[2] - strongW("Following")) / 2, ub[1] + 8,
                    hot ? cText : cOnAccent);
            by += FOLLOW_H + 6;
        }
        endRail(ctx, by, listBot);
        if (list.isEmpty()) drawBlank(ctx, x, listY, w, listBot - listY, SocialIcons.PROFILE, "Your list is empty", "People you follow show up here.", "Go to the feed");
    }

    private boolean tapFollowList(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        // The dock still works here and closes the list whichever tab it hits.
        if (tapDock(mx, my, x, y, w, h)) { followListOpen = false; return true; }
        // Back closes the list and resets the rail.
        if (hitBack(mx, my, x, y)) { followListOpen = false; roll.snap(0f); return true; }
        int listY = followListTop(y), listBot = railBottom(y, h);
        // Taps outside the list band are swallowed.
        if (my < listY || my >= listBot) return true;
        List<String> list = followedHandles(ctx);
        if (list.isEmpty()) {
            // With no entries only the empty state's call-to-action is live, and it leads to the
            // feed.
            int[] cta = blankCta(x, listY, w, listBot - listY);
            if (inside(mx, my, cta[0], cta[1], cta[2], cta[3])) { followListOpen = false; page = Page.FEED; roll.snap(0f); }
            return true;
        }
        // Rows are tested in content space, shifted by the rail target.
        double a = my + rollGoal();
        int by = listY;
        for (String h2 : list) {
            int[] ub = unfollowBtn(x, w, by);
            // The pill toggles the follow with the usual flip-then-request pair; the overlay can
            // drop the row from the next frame's list.
            if (inside(mx, a, ub[0], ub[1], ub[2], ub[3])) { flipFollow(ctx, h2); DeviceClient.followSocial(ctx.ownerId(), h2); return true; }
            // Anywhere else on a row opens that profile and closes the list.
            if (inside(mx, a, railX(x), by, railW(w), FOLLOW_H)) { openProfile(h2); followListOpen = false; return true; }
            by += FOLLOW_H + 6;
        }
        return true;
    }

    // Profile button metrics ↔ paint.
    private static int profBtnY(int y) { return y + BANNER_H + 8; } // banner + gap
    /**
     * Widths per state: Edit profile 96, Following 88, Follow 76.
     */
    private static int profBtnW(boolean own, boolean following) { return own ? 96 : following ? 88 : 76; }
    /**
     * Three boxes in w - 32 with two 8 px gaps: w = 200 gives 50 px boxes, the middle one starting
     * at x + 74.
     */
    private static int statW(int w) { return (w - 32 - 8 * 2) / 3; } // 3 columns, 8px gap
    private static int statX(int x, int w, int i) { return x + 16 + i * (statW(w) + 8); }

    /** Linear blend of two colors (t=0 a, t=1 b), always opaque. */
    private static int mix(int a, int b, float t) {
        // t is clamped to [0, 1] and channels are truncated, so mixing 0 and 255 at 0.5 gives 127;
        // alpha is forced to 0xFF.
        float u = Math.max(0f, Math.min(1f, t));
        int out = 0xFF000000;
        for (int s = 16; s >= 0; s -= 8) {
            int ca = (a >> s) & 0xFF, cb = (b >> s) & 0xFF;
            out |= ((int) (ca * (1f - u) + cb * u)) << s;
        }
        return out;
    }

    /**
     * Shows a profile on the ME tab at the top of its Posts lane; a null handle or my own shows my
     * profile.
     */
    private void openProfile(String handle) { guestHandle = handle; page = Page.ME; profileLane = 0; roll.snap(0f); }

    /** The slot under (mx, my) in content coordinates, or -1. */
    private int slotAt(double mx, double my, int x, int w) {
        // Slots are scanned in paint order; every row shares the rail's x range.
        for (int i = 0; i < slots.size(); i++) {
            Slot s = slots.get(i);
            if (inside(mx, my, railX(x), s.y(), railW(w), s.h())) return i;
        }
        return -1;
    }

    /** Opens a post's page on its own scroll rail. */
    private void openPost(AppContext ctx, UUID postId) {
        // The post rail starts at the top, roll is re-pointed to it, and the reply field is
        // mounted before the next frame.
        openPostId = postId;
        postRoll.snap(0f);
        syncRoll();
        mountReplyField(ctx);
    }

    private boolean tapExplore(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        // Order matters: dock, clear chip, band check, follow pills, then rows.
        if (tapDock(mx, my, x, y, w, h)) return true;
        int listY = exploreTop(y), listBot = railBottom(y, h);
        boolean filtering = !handleFilter.isEmpty();
        // Tested in screen coordinates before the band check, because the chip sits above listY.
        if (filtering && my >= listY - 4 && my < listY + 14 && mx > x + w - 60) { // "clear" chip
            handleFilter = "";
            roll.snap(0f);
            return true;
        }
        if (my < listY || my >= listBot) return true;
        double a = my + rollGoal();
        // Follow pills lie inside rows, so they are checked first.
        for (Suggest s : followPills) {
            if (inside(mx, a, s.btnX(), s.btnY(), s.btnW(), s.btnH())) {
                flipFollow(ctx, s.handle());
                DeviceClient.followSocial(ctx.ownerId(), s.handle());
                return true;
            }
        }
        int hit = slotAt(mx, a, x, w);
        if (hit < 0) return true;
        // With a filter the rows are post cards, so tapCard handles pills, avatars and opening.
        if (filtering) {
            tapCard(ctx, mx, a, x, w);
            return true;
        }
        // Without a filter a row tap narrows Search to that person; peopleShown is recomputed with
        // the same query so the index lines up.
        List<String> people = peopleShown(ctx);
        if (hit < people.size()) {
            handleFilter = people.get(hit);
            roll.snap(0f);
        }
        return true;
    }

    private boolean tapAlerts(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        if (tapDock(mx, my, x, y, w, h)) return true;
        int lane = laneHit(mx, my, x, laneTop(y), w);
        if (lane >= 0) {
            // Changing the lane resets the list to its top; tapping the current lane does nothing
            // more.
            if (lane != alertLane) { alertLane = lane; roll.snap(0f); }
            return true;
        }
        int listY = streamTop(y);
        if (my < listY || my >= railBottom(y, h)) return true;
        // Alert rows carry post ids; a post no longer in the feed opens nothing.
        int hit = slotAt(mx, my + rollGoal(), x, w);
        if (hit >= 0) postById(ctx, slots.get(hit).id()).ifPresent(p -> openPost(ctx, p.id()));
        return true;
    }

    /** Opens the composer in DM mode, optionally with the recipient already chosen. */
    private void startDm(String target) {
        // A null target starts the composer at the recipient picker.
        composerOpen = true;
        dmMode = true;
        dmTarget = target;
        roll.snap(0f);
    }

    private boolean tapInbox(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        // An open chat takes every tap; there is no dock inside it.
        if (openChat != null) return tapChat(ctx, mx, my, x, y, w, h);
        if (tapDock(mx, my, x, y, w, h)) return true;
        // The FAB on the chat list starts a new DM.
        if (inside(mx, my, fabX(x, w), fabY(y, h), FAB_D, FAB_D)) { startDm(null); return true; }
        int listY = inboxTop(y), listBot = railBottom(y, h);
        if (my < listY || my >= listBot) return true;
        // An empty chat list reacts only to its call-to-action.
        if (slots.isEmpty()) {
            int[] cta = blankCta(x, listY, w, listBot - listY);
            if (inside(mx, my, cta[0], cta[1], cta[2], cta[3])) startDm(null);
            return true;
        }
        List<SocialDmThread> chats = chatsOf(ctx);
        int hit = slotAt(mx, my + rollGoal(), x, w);
        // The slot index maps into chatsOf's order, and the bound check covers a list that shrank
        // between paint and tap.
        if (hit >= 0 && hit < chats.size()) {
            openChat = chats.get(hit).otherUsername();
            roll.snap(0f);
        }
        return true;
    }

    private boolean tapChat(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        // Back returns to the chat list and drops the field.
        if (hitBack(mx, my, x, y)) {
            openChat = null;
            chatField = release(chatField);
            roll.snap(0f);
            return true;
        }
        // The 28 px box at the header's right, drawn as the more button, opens the peer's profile.
        if (inside(mx, my, x + w - 40, y + 6, 28, 28) && openChat != null) { // peer's profile
            String who = openChat;
            openChat = null;
            chatField = release(chatField);
            openProfile(who);
            return true;
        }
        // Any other tap sends only when it lands on the send disc.
        if (hitSend(mx, my, x, y, w, h)) sendChat(ctx);
        return true;
    }

    private void sendChat(AppContext ctx) {
        // Blank text or no open chat sends nothing; the field is cleared only after a send.
        String text = chatField == null ? "" : chatField.getValue();
        if (text == null || text.isBlank() || openChat == null) return;
        DeviceClient.sendSocialDm(ctx.ownerId(), openChat, text);
        chatField.setValue("");
    }

    private boolean ownProfile(AppContext ctx) {
        SocialProfile mine = ctx.snapshot().redeSocial().profile();
        // A guest handle equal to my name counts as my profile; with no name of my own, "user" is
        // compared.
        return guestHandle == null || guestHandle.isBlank()
                || profileHandle(ctx).equalsIgnoreCase(mine != null && mine.username() != null ? mine.username() : "user");
    }

    private boolean tapProfile(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        if (tapDock(mx, my, x, y, w, h)) return true;
        boolean own = ownProfile(ctx);
        // The back chip exists only on someone else's profile.
        if (!own && inside(mx, my, x + 6, y + 6, 66, 32)) { // back chip
            guestHandle = null;
            roll.snap(0f);
            return true;
        }
        // guest is "" on my own profile, so the follow branch below never runs there.
        String guest = own ? "" : guestHandle;
        boolean following = !own && followsNow(ctx, guest);
        // Recomputed from the same state as paint so the button box matches what was drawn.
        int btnW = profBtnW(own, following), btnX = x + w - btnW - 16;
        int btnY = profBtnY(y);
        if (inside(mx, my, btnX, btnY, btnW, PROF_BTN_H)) {
            if (own) {
                // On my profile the button opens the editor with no new avatar chosen.
                editorOpen = true;
                editorAvatarSet = false;
                editorAvatar = null;
            } else if (!guest.isBlank()) {
                flipFollow(ctx, guest);
                DeviceClient.followSocial(ctx.ownerId(), guest);
            }
            return true;
        }
        // The message button opens the DM composer with this person already chosen.
        if (!own && inside(mx, my, btnX - 30 - 8, btnY, 30, 30)) { // message button
            composerOpen = true;
            dmMode = true;
            dmTarget = guestHandle;
            return true;
        }
        // statsY > 0 means the stats row has been painted at least once.
        if (own && statsY > 0 && inside(mx, my, statX(x, w, 1), statsY, statW(w), STAT_BOX_H)) {
            followListOpen = true;
            roll.snap(0f);
            return true;
        }
        // Until the lanes have been painted, y + 190 is used as their top.
        int laneY = profileLaneY > 0 ? profileLaneY : y + 190;
        int lane = laneHit(mx, my, x, laneY, w);
        if (lane >= 0) {
            if (lane != profileLane) { profileLane = lane; roll.snap(0f); }
            return true;
        }
        int listY = laneY + LANE_H + 8;
        if (my < listY || my >= railBottom(y, h)) return true;
        // Posts-lane rows are cards; Replies-lane rows open the original post through their slot.
        if (profileLane == 0) {
            tapCard(ctx, mx, my + rollGoal(), x, w);
            return true;
        }
        int hit = slotAt(mx, my + rollGoal(), x, w);
        if (hit >= 0) postById(ctx, slots.get(hit).id()).ifPresent(p -> openPost(ctx, p.id()));
        return true;
    }

    private void setRollSpan(int listEndY, int clipBottom) {
        roll.setMax(Math.max(0, listEndY - clipBottom));
    }

    private int rollNow() {
        // Every beginRail goes through here, keeping rollPx in step with what was drawn.
        rollPx = roll.getInt();
        return rollPx;
    }

    /**
     * Tap tests use the rail's target, rounded, rather than rollPx from paint.
     */
    private int rollGoal() { return Math.round(roll.target()); }

    private void mountQueryField(AppContext ctx) {
        // Created once per visit to Search and focused at creation; queries are capped at 24
        // characters.
        if (queryField != null) return;
        int[] r = frame(ctx);
        // Placed over drawQueryPill's plate, 42 px in and 11 px below the top bar.
        queryField = new TextField(ctx.font(), r[0] + 42, r[1] + TOPBAR_H + 11, r[2] - 60, 12,
                Component.empty(), ctx.theme());
        queryField.transparentBg = true; queryField.setMaxLength(24);
        ctx.screen().porWidgetDeApp(queryField);
        ctx.screen().setFocusedWidget(queryField);
    }

    /** Draws a line with @mentions and #tags in the accent color. */
    private void drawTokens(AppContext ctx, String line, int x, int y, int base) {
        // Blank lines draw nothing.
        if (line == null || line.isBlank()) return;
        // Splitting with limit -1 keeps empty tokens, so runs of spaces are drawn as typed.
        String[] parts = line.split(" ", -1);
        int px = x;
        for (int i = 0; i < parts.length; i++) {
            String tok = parts[i];
            // A token is highlighted only when something follows its leading @ or #.
            boolean tagged = tok.length() > 1 && (tok.charAt(0) == '@' || tok.charAt(0) == '#');
            draw(ctx, tok, px, y, tagged ? cAccent : base);
            px += ctx.font().width(tok);
            if (i + 1 < parts.length) {
                draw(ctx, " ", px, y, base);
                px += ctx.font().width(" ");
            }
        }
    }

    /** Short social count: 43→"43", 1234→"1.2K", 1.4M; one decimal only below 10. */
    private static String shortNum(int n) {
        // Values under 1,000, negatives included, print as they are.
        if (n < 1000) return String.valueOf(n);
        boolean k = n < 1_000_000;
        // Thousands up to 999,999, millions beyond.
        double v = k ? n / 1e3 : n / 1e6;
        String unit = k ? "K" : "M";
        // One decimal below 10, otherwise truncated: 1,234 gives "1.2K", 15,500 gives "15K",
        // 1,400,000 gives "1.4M"; %.1f uses the default locale's decimal mark.
        return v < 10 ? String.format("%.1f", v) + unit : String.format("%d", (int) v) + unit;
    }

    // Post page top and the delete button box.
    private static int postPageTop(int y) { return y + 46; }

    /**
     * A 62 x 24 button at the back bar's right end; tapPostPage tests the same box.
     */
    private static int[] deleteBtn(int x, int y, int w) { return new int[]{x + w - 74, y + 8, 62, 24}; }

    /** The post page: full post card with stats and pills, its replies, and a reply bar. */
    private void drawPostPage(AppContext ctx, int x, int y, int w, int h) {
        // A post found neither live nor in the cache closes the page with a toast.
        SocialPost post = openPostNow(ctx);
        if (post == null) {
            closePostPage();
            ctx.screen().toast("That post isn't in your feed anymore");
            return;
        }
        GuiGraphics g = ctx.graphics();
        int cardX = railX(x), cardW = railW(w);
        int textX = cardX + 12;
        int bodyW = cardW - 24;
        int pageTop = postPageTop(y);
        int barY = inputTop(y, h);
        drawBackBar(ctx, x, y, w, "Post");
        // Delete is shown to the author and to staff; tapPostPage repeats the check before acting.
        if (post.authorId().equals(ctx.ownerId()) || canModerate(ctx)) {
            int[] del = deleteBtn(x, y, w);
            softPill(g, del[0], del[1], del[2], del[3], withAlpha(0xFFFF5A5F, 40));
            strong(ctx, "Delete", del[0] + (del[2] - strongW("Delete")) / 2, y + 15, 0xFFFF5A5F);
        }
        int ava = 44;
        // The full post shows up to 6 body lines.
        List<String> body = layoutText(ctx, post.text() == null ? "" : post.text(), bodyW, 6);
        boolean withPhoto = ImageCache.isPixelsString(post.photo());
        int photoS = withPhoto ? Math.min(bodyW, 150) : 0;
        // Must follow the walk below: 64 px header, body lines, optional photo, 40 px stats strip,
        // pills and 12 px pad. Three lines and no photo give 64 + 33 + 40 + 22 + 12 = 171.
        int cardH = 64 + body.size() * LEAD + (withPhoto ? photoS + 8 : 0) + 40 + PILL_H + 12;
        int floor = barY - 4;
        // Read before this frame updates the rail's max.
        boolean wasAtEnd = roll.target() >= roll.max() - 2f;
        beginRail(ctx, x, pageTop, w, floor);
        cardBox(g, cardX, pageTop, cardW, cardH, cCard);
        avatarOf(ctx, post.username(), post.authorId(), textX, pageTop + 12, ava, cCard);
        ring(g, textX + ava / 2, pageTop + 12 + ava / 2, ava / 2 + 2, 2, withAlpha(cAccent, 120));
        int infoX = textX + ava + 10;
        int infoRoom = cardW - (infoX - cardX) - 12;
        String dn = clipStrong(nameOf(post.username()), infoRoom - 44);
        strong(ctx, dn, infoX, pageTop + 12 + 6, cText);
        if (isSelf(ctx, post.username())) {
            int chipX = infoX + strongW(dn) + 6;
            softPill(g, chipX, pageTop + 12 + 3, strongW("you") + 14, 13, withAlpha(cAccent, 46));
            strong(ctx, "you", chipX + 7, pageTop + 12 + 6, cAccent);
        }
        String handle = post.username() != null && !post.username().isBlank() ? post.username() : "user";
        draw(ctx, fit(ctx, "@" + handle + "  \u00b7  " + ageLabel(post.gameTime()), infoRoom), infoX,
                pageTop + 12 + 20, cMuted);
        int cy = pageTop + 12 + ava + 8;
        for (String ln : body) {
            drawTokens(ctx, ln, textX, cy, cText);
            cy += LEAD;
        }
        if (withPhoto) {
            drawPhoto(g, ctx.screen().cacheDeTextura().getOrCreate(post.id(), post.photo()),
                    cardX + (cardW - photoS) / 2, cy, photoS, cCard);
            cy += photoS + 8;
        }
        int stripY = cy + 2;
        // Likes, reposts and the views estimate, in three equal cells.
        int[] numbers = {post.likeCount(), post.repostCount(), viewsOf(post)};
        String[] tags = {"likes", "reposts", "views"};
        int cellW = bodyW / 3;
        softPanel(g, textX, stripY, bodyW, 30, 10, withAlpha(cCardHi, 190));
        for (int i = 0; i < 3; i++) {
            int cellX = textX + i * cellW;
            if (i > 0) g.fill(cellX, stripY + 7, cellX + 1, stripY + 23, withAlpha(cDiv, 200));
            String v = shortNum(numbers[i]);
            strong(ctx, v, cellX + (cellW - strongW(v)) / 2, stripY + 6,
                    i == 0 && likedNow(post) ? cLike : cText);
            drawScaled(g, ctx.font(), tags[i], cellX + (cellW - (int) (ctx.font().width(tags[i]) * 0.85f)) / 2,
                    stripY + 18, 0.85f, cMuted);
        }
        cy += 40;
        // Content y of the pill row, kept for tapPostPage.
        postPillsY = cy;
        // mx = -1 paints the pills without hover.
        drawPills(ctx, post, textX, cy, pillRowW(w), -1, -1);

        // Replies start 12 px under the card.
        int ry = pageTop + cardH + 12;
        int replies = post.commentCount();
        if (replies > 0) {
            String head = replies + (replies == 1 ? " reply" : " replies");
            softPill(g, cardX, ry - 3, strongW(head) + 20, 16, withAlpha(cCardHi, 220));
            strong(ctx, head, cardX + 10, ry, cMuted);
            ry += 20;
        }
        for (SocialComment c : post.comments()) {
            // Each reply wraps to two lines at most; a row is 26 px plus its lines.
            List<String> lines = layoutText(ctx, c.text() == null ? "" : c.text(), cardW - 76, 2);
            int rh = 26 + Math.max(1, lines.size()) * LEAD;
            g.fill(cardX + 18, ry, cardX + 19, ry + rh, withAlpha(cDiv, 200));
            cardBox(g, cardX + 26, ry, cardW - 26, rh, cCard);
            avatarOf(ctx, c.username(), c.authorId(), cardX + 12, ry + 8, 22, cBg);
            String stamp = ageLabel(c.gameTime());
            drawRight(ctx, stamp, cardX + cardW - 10, ry + 9, cMuted);
            strong(ctx, clipStrong(nameOf(c.username()), cardW - 76 - ctx.font().width(stamp)), cardX + 42,
                    ry + 9, cText);
            int ly = ry + 22;
            for (String ln : lines) { draw(ctx, ln, cardX + 42, ly, cText); ly += LEAD; }
            ry += rh + 6;
        }
        if (post.comments().isEmpty()) {
            softPanel(g, cardX, ry, cardW, 40, 12, withAlpha(cCard, 200));
            SocialIcons.blitTinted(g, SocialIcons.REPLY, cardX + 14, ry + 14, 13, 13, cMuted);
            draw(ctx, "No replies yet \u2014 write one below.", cardX + 34, ry + 16, cMuted);
            ry += 46;
        }
        // The rail span covers the card and every reply.
        endRail(ctx, ry, floor);
        // Stick to the newest reply when one arrives (or was just sent) at the end.
        List<SocialComment> notes = post.comments();
        String tail = post.id() + "|" + (notes.isEmpty() ? "" : String.valueOf(notes.get(notes.size() - 1).id()));
        // A new last reply sticks the page to the bottom when SocialRegras.colarPublicacao agrees;
        // the jump consumes replySent.
        if (SocialRegras.colarPublicacao(postTailKey, tail, wasAtEnd, replySent)) {
            roll.snap(roll.max());
            replySent = false;
        }
        postTailKey = tail;
        drawInputBar(ctx, x, y, w, h, replyField, "Write a reply\u2026");
    }

    // ── COMPOSER ─────────────────────────────────────────────────────────

    private int charLimit() { return dmMode ? 256 : 180; }
    /**
     * Character length of the composer text, 0 when the field is not mounted.
     */
    private int typedLength() {
        String t = composerField == null ? null : composerField.getValue();
        return t == null ? 0 : t.length();
    }

    private void drawComposer(AppContext ctx, int x, int y, int w, int h) {
        GuiGraphics g = ctx.graphics();
        g.fill(x, y, x + w, y + h, cBg);
        g.fill(x, y, x + w, y + 40, cBg);
        fillCircle(g, x + 26, y + 20, 14, cCardHi);
        SocialIcons.blitTinted(g, SocialIcons.Contatos.CLOSE, x + 20, y + 14, 12, 12, cText);
        String title = dmMode
                ? (dmTarget == null ? "New message" : "Direct message") : "New post";
        title = clipStrong(title, w - 120);
        strong(ctx, title, x + (w - strongW(title)) / 2, y + 16, cText);

        // In DM mode without a recipient the sheet shows the picker instead of the editor area.
        if (dmMode && dmTarget == null) {   // DM without a recipient yet
            drawPickTarget(ctx, x, y, w, h);
            return;
        }

        // identity row: avatar, name and an audience chip
        SocialProfile mine = ctx.snapshot().redeSocial().profile();
        String handle = mine != null && mine.username() != null ? mine.username() : "";
        int avaS = AVA, ax = x + 14, ay = y + 50;
        Avatars.draw(ctx, mine == null ? ctx.ownerId() : mine.ownerId(),
                handle.isBlank() ? "?" : handle, mine == null ? null : mine.photo(), ax, ay, avaS, cBg);
        ring(g, ax + avaS / 2, ay + avaS / 2, avaS / 2 + 2, 2, withAlpha(cAccent, 130));
        strong(ctx, nameOf(handle), ax + avaS + 10, y + 56, cText);

        boolean toDm = dmMode && dmTarget != null;
        String tag = toDm ? "to @" + dmTarget : "visible to the server";
        int chipX = ax + avaS + 10;
        softPill(g, chipX, y + 68, ctx.font().width(tag) + 26, 16,
                toDm ? withAlpha(cAccent, 46) : withAlpha(cCardHi, 230));
        SocialIcons.blitTinted(g, toDm ? SocialIcons.MESSAGES : SocialIcons.GLOBE,
                chipX + 7, y + 71, 10, 10, cAccent);
        draw(ctx, tag, chipX + 19, y + 72, toDm ? cAccent : cMuted);

        int barY = inputTop(y, h);
        int draftY = y + 92, draftBot = barY - 12;
        cardBox(g, x + 12, draftY, w - 24, draftBot - draftY, cCard);
        // The hint lines up with the composer field, 5 px lower to match its text line.
        ghostText(ctx, composerField, dmMode ? "Write your message\u2026" : "What's happening on the server?",
                writeX(x), writeY(y) + 5);

        // Attached photo thumbnail with a remove dot on its corner.
        if (draftPhoto != null && !dmMode) {
            // An 84 px thumbnail 14 px above the draft box bottom; attachClear mirrors the
            // position of its remove dot.
            int ts = 84, tx = x + 24, tyy = draftBot - ts - 14;
            drawPhoto(g, ctx.screen().cacheDeTextura().getOrCreate(draftPhoto.id(), draftPhoto.pixels()),
                    tx, tyy, ts, cCard);
            fillCircle(g, tx + ts - 8, tyy + 8, 10, cBg);
            fillCircle(g, tx + ts - 8, tyy + 8, 8, 0xFFFF5A5F);
            SocialIcons.blitTinted(g, SocialIcons.Contatos.CLOSE, tx + ts - 13, tyy + 3, 10, 10, 0xFFFFFFFF);
            draw(ctx, "photo attached", tx + ts + 12, tyy + ts - 12, cMuted);
        }

        // Toolbar: length meter, photo button, remaining count and the send button.
        g.fill(x, barY, x + w, y + h, cBg);
        // The limit follows dmMode: 256 for DMs, 180 for posts.
        int len = typedLength(), max = charLimit();
        float frac = Motion.clamp(len / (float) max);
        // The meter fill is at least 3 px once anything is typed; 150 of 180 characters gives frac
        // 0.83, amber, and "30 left".
        int barW = w - 24, fillW = Math.max(frac > 0 ? 3 : 0, Math.round(barW * frac));
        // Red above 90 %, amber above 78 %, accent otherwise.
        int tone = frac > 0.90f ? 0xFFFF5A5F : frac > 0.78f ? 0xFFFFB84A : cAccent;
        softPill(g, x + 12, barY - 4, barW, 3, withAlpha(cDiv, 220));
        if (fillW > 0) softPill(g, x + 12, barY - 4, fillW, 3, tone);
        if (!dmMode) {
            int[] clip = attachBtn(x, y, h);
            boolean has = draftPhoto != null;
            softPill(g, clip[0], clip[1], clip[2], clip[3],
                    withAlpha(has ? cAccent : cCardHi, has ? 46 : 230));
            SocialIcons.blitTinted(g, SocialIcons.MEDIA, clip[0] + 10, clip[1] + 8, 14, 14, cAccent);
            strong(ctx, has ? "Change" : "Photo", clip[0] + 28, clip[1] + 11,
                    has ? cAccent : cText);
        }
        if (len > 0) {
            drawRight(ctx, (max - len) + " left", x + w - SEND_BTN_W - 22, barY + 15,
                    frac > 0.90f ? 0xFFFF5A5F : cMuted);
        }

        int spx = sendX(x, w), spy = sendY(y, h);
        // The send button looks armed once anything is typed; sendComposed still refuses blank
        // text.
        boolean armed = len > 0;
        pill(g, spx, spy, SEND_BTN_W, 36, armed ? cAccent : cCardHi);
        String sLabel = dmMode ? "Send" : "Post";
        int bx = spx + (SEND_BTN_W - strongW(sLabel) - 16) / 2;
        SocialIcons.blitTinted(g, SocialIcons.SEND, bx, spy + 12, 12, 12, armed ? cOnAccent : cMuted);
        strong(ctx, sLabel, bx + 16, spy + 13, armed ? cOnAccent : cMuted);
    }

    private static int writeX(int x) { return x + 24; }
    private static int writeY(int y) { return y + 102; }
    /**
     * The photo button sits at the toolbar's left, level with the send button.
     */
    private static int[] attachBtn(int x, int y, int h) { return new int[]{x + 14, inputTop(y, h) + 5, 74, 30}; }

    /** Hit box of the attached photo's remove dot. */
    private static int[] attachClear(int x, int y, int h) {
        // Box around the remove dot: the dot is centred at x + 100, 8 px below the thumbnail's
        // top, and the 22 px box spans x + 90 to x + 112 starting 2 px above the thumbnail.
        int ts = 84;
        return new int[]{x + 24 + ts - 18, inputTop(y, h) - 12 - ts - 14 - 2, 22, 22};
    }

    private static int sendX(int x, int w) { return x + w - SEND_BTN_W - 14; }
    private static int sendY(int y, int h) { return inputTop(y, h) + 2; }

    /**
     * Picker rows start 134 px below the frame top, under the "People who posted" heading.
     */
    private static int pickListTop(int y) { return y + 134; }

    /** The typed DM recipient, trimmed and without a leading `@`. */
    private String typedTarget() {
        // A missing field reads as empty; "  @bob " becomes "bob" and a lone "@" becomes "".
        String raw = handleField == null ? "" : handleField.getValue();
        if (raw == null) return "";
        String t = raw.trim();
        return t.startsWith("@") ? t.substring(1).trim() : t;
    }

    /** DM recipient picker: a handle field with "Continue", then feed posters to tap. */
    private void drawPickTarget(AppContext ctx, int x, int y, int w, int h) {
        GuiGraphics g = ctx.graphics();
        // The handle field is mounted during paint the first time the picker shows.
        mountHandleField(ctx, x, y, w);
        strong(ctx, "Send to", x + 16, y + 46, cText);
        pill(g, x + 12, y + 62, w - 24 - NEXT_BTN_W - 8, 32, cCardHi);
        ghostText(ctx, handleField, "@handle", x + 24, y + 73);
        String target = typedTarget();
        boolean typedAny = !target.isBlank();
        int goX = x + w - NEXT_BTN_W - 12;
        pill(g, goX, y + 62, NEXT_BTN_W, 32, typedAny ? cAccent : cCardHi);
        strong(ctx, "Continue", goX + (NEXT_BTN_W - strongW("Continue")) / 2, y + 73, typedAny ? cOnAccent : cMuted);
        if (typedAny) {
            // The note only says whether the handle is known locally; sending is allowed either
            // way.
            boolean seen = knownHandle(ctx, target);
            String note = seen ? "@" + target + " is on the server"
                    : "Haven't seen that @ \u2014 the server checks on send";
            draw(ctx, fit(ctx, note, w - 32), x + 16, y + 100, seen ? cRepost : 0xFFFFB84A);
        }
        strong(ctx, "People who posted", x + 16, y + 118, cText);
        SocialProfile mine = ctx.snapshot().redeSocial().profile();
        String myHandle = mine != null ? mine.username() : "";
        // Rebuilt every frame from the feed's posters minus me; tapComposer indexes into this
        // list.
        dmPicks.clear();
        for (String who : postersOf(ctx.snapshot().redeSocial().feed())) {
            if (!who.equalsIgnoreCase(myHandle)) dmPicks.add(who);
        }
        // This list runs down to the shell strip, since the sheet has no dock.
        int listY = pickListTop(y), listBot = y + h - SHELL_H - 6;
        beginRail(ctx, x, listY, w, listBot);
        dmPickYs.clear();
        int by = listY;
        if (dmPicks.isEmpty()) {
            draw(ctx, "Nobody in your feed yet.", x + 16, by + 8, cMuted);
            draw(ctx, "Type an @handle above to talk to anyone.", x + 16, by + 22, cMuted);
        } else {
            for (String who : dmPicks) {
                drawRow(ctx, x, by, w, PICK_ROW_H, nameOf(who), null, "@" + who, null, who, null, 32, true);
                // Content y of each row, parallel to dmPicks.
                dmPickYs.add(by);
                by += PICK_ROW_H + 6;
            }
        }
        endRail(ctx, by, listBot);
    }

    // ── PROFILE EDITOR ───────────────────────────────────────────────────

    private static int editorBioY(int y) { return y + 40 + EDITOR_COVER_H + 32 + 16; }

    private static int[] editorAvatarBox(int x, int y) {
        // Same placement rule as the profile: 32 px of the avatar overlaps the cover's bottom.
        return new int[]{x + 16, y + 40 + EDITOR_COVER_H - 32, BIG_AVA, BIG_AVA};
    }

    private void drawEditor(AppContext ctx, int x, int y, int w, int h) {
        GuiGraphics g = ctx.graphics();
        SocialProfile mine = ctx.snapshot().redeSocial().profile();
        String handle = mine != null && mine.username() != null ? mine.username() : "user";
        g.fill(x, y, x + w, y + h, cBg);
        fillCircle(g, x + 26, y + 20, 14, cCardHi);
        SocialIcons.blitTinted(g, SocialIcons.Contatos.CLOSE, x + 20, y + 14, 12, 12, cText);
        strong(ctx, "Edit profile", x + (w - strongW("Edit profile")) / 2, y + 16, cText);
        int saveX = x + w - SAVE_W - 12;
        pill(g, saveX, y + 8, SAVE_W, 24, cAccent);
        strong(ctx, "Save", saveX + (SAVE_W - strongW("Save")) / 2, y + 15, cOnAccent);

        int coverY = y + 40;
        for (int i = 0; i < EDITOR_COVER_H; i++)
            g.fill(x, coverY + i, x + w, coverY + i + 1, mix(cAccent, cBg, i / (float) EDITOR_COVER_H));

        int[] box = editorAvatarBox(x, y);
        int avaX = box[0], avaY = box[1];
        // A newly picked avatar is previewed only when its pixels are valid; otherwise the current
        // profile photo shows.
        boolean showDraft = editorAvatarSet && editorAvatar != null && ImageCache.isPixelsString(editorAvatar.pixels());
        if (showDraft) {
            ResourceLocation tex = ctx.screen().cacheDeTextura().getOrCreate(editorAvatar.id(), editorAvatar.pixels());
            if (tex != null) g.blit(tex, avaX, avaY, 0, 0, BIG_AVA, BIG_AVA, BIG_AVA, BIG_AVA);
            else Avatars.draw(ctx, ctx.ownerId(), handle, null, avaX, avaY, BIG_AVA, 0);
        } else {
            Avatars.draw(ctx, mine == null ? ctx.ownerId() : mine.ownerId(), handle,
                    mine == null ? null : mine.photo(), avaX, avaY, BIG_AVA, 0);
        }
        // Corners are carved against the editor's own cover gradient.
        carveAvatar(g, avaX, avaY, BIG_AVA, coverY, EDITOR_COVER_H);
        int camX = avaX + BIG_AVA - 10, camY = avaY + BIG_AVA - 10;
        fillCircle(g, camX, camY, 12, cBg);
        fillCircle(g, camX, camY, 10, cAccent);
        SocialIcons.blitTinted(g, SocialIcons.CAMERA, camX - 6, camY - 6, 12, 12, cOnAccent);
        int nameX = avaX + BIG_AVA + 12;
        strong(ctx, clipStrong(nameOf(handle), w - (nameX - x) - 16), nameX, avaY + BIG_AVA - 26, cText);
        draw(ctx, "@" + handle, nameX, avaY + BIG_AVA - 12, cMuted);

        int labelY = editorBioY(y);
        draw(ctx, "YOUR BIO", x + 16, labelY, cMuted);
        roundedPanel(g, x + 12, labelY + 14, w - 24, 44, 12, cCardHi, 0);
        String bio = editorBioField == null ? null : editorBioField.getValue();
        // 128 minus the typed length, amber under 32 left and red under 16.
        int left = 128 - (bio == null ? 0 : bio.length());
        drawRight(ctx, left + " / 128", x + w - 16, labelY, left < 16 ? 0xFFFF5A5F : left < 32 ? 0xFFFFB84A : cMuted);
        String tip = fit(ctx, "Tap the photo to pick another from the gallery.", w - 32);
        int tipX = x + (w - ctx.font().width(tip)) / 2;
        SocialIcons.blitTinted(g, SocialIcons.CAMERA, tipX - 16, labelY + 68, 12, 12, cMuted);
        draw(ctx, tip, tipX, labelY + 70, cMuted);
    }

    private void mountEditor(AppContext ctx) {
        // Mounted once per editing session and prefilled with the current bio.
        if (editorBioField != null) return;
        int[] r = frame(ctx);
        SocialProfile mine = ctx.snapshot().redeSocial().profile();
        String current = mine != null && mine.bio() != null ? mine.bio() : "";
        editorBioField = new TextField(ctx.font(), r[0] + 24, editorBioY(r[1]) + 22, r[2] - 48, 28,
                Component.literal("Tell people who you are"), ctx.theme());
        editorBioField.transparentBg = true; editorBioField.setMaxLength(128);
        editorBioField.setValue(current);
        ctx.screen().porWidgetDeApp(editorBioField);
    }

    private boolean tapEditor(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        // The close button discards everything, a picked avatar included.
        if (inside(mx, my, x + 10, y + 4, 32, 32)) { shutEditor(); return true; }
        if (inside(mx, my, x + w - SAVE_W - 12, y + 8, SAVE_W, 24)) {
            String typed = editorBioField == null ? null : editorBioField.getValue();
            String bio = typed == null ? "" : typed;
            // Without a new avatar an empty image string is sent with the bio.
            String img = editorAvatarSet && editorAvatar != null ? editorAvatar.pixels() : "";
            DeviceClient.editSocialProfile(ctx.ownerId(), bio, img);
            ctx.screen().toast("Profile updated");
            shutEditor();
            return true;
        }
        int[] box = editorAvatarBox(x, y);
        // The avatar box, padded 3 px, opens the gallery picker.
        if (inside(mx, my, box[0] - 3, box[1] - 3, box[2] + 6, box[3] + 6)) {
            openPhotoPicker(ctx, x, y, w, h, p -> { editorAvatar = p; editorAvatarSet = true; });
        }
        return true;
    }

    private void shutEditor() {
        // Resets the draft so the next open starts from the saved profile.
        editorOpen = false;
        editorBioField = release(editorBioField);
        editorAvatar = null;
        editorAvatarSet = false;
    }

    /** Opens the gallery photo picker over the frame. */
    private void openPhotoPicker(AppContext ctx, int x, int y, int w, int h,
                                 Consumer<GalleryPhoto> onPick) {
        // The picker is sized to the frame with an 8 px margin each side, at least 40 x 40, and
        // receives only gallery photos with valid pixels.
        int pw = Math.max(40, w - 16), ph = Math.max(40, h - 60);
        ctx.screen().openPicker(new PhotoPicker(x + (w - pw) / 2, y + 36, pw, ph,
                usablePhotos(ctx), onPick, ctx.theme(), ctx.screen().cacheDeTextura()));
    }

    // ── JOIN ─────────────────────────────────────────────────────────────

    /** The chosen join avatar's texture, or null to draw the monogram. */
    private ResourceLocation joinPhoto(AppContext ctx) {
        // No draft, or invalid pixels, means the monogram avatar is drawn.
        if (draftAvatar == null || !ImageCache.isPixelsString(draftAvatar.pixels())) return null;
        return ctx.screen().cacheDeTextura().getOrCreate(draftAvatar.id(), draftAvatar.pixels());
    }

    /** Sign-up screen: avatar pick, handle and bio fields, a live feed preview and
     * the join button; a pending overlay while the account is created. */
    private void drawJoin(AppContext ctx, int x, int y, int w, int h) {
        GuiGraphics g = ctx.graphics();
        g.fill(x, y, x + w, y + h, cBg);
        int markW = strongW("Social");
        // Centres icon and title as one block, counting the title at double width plus 30 px for
        // the icon and gap.
        int markX = x + (w - markW * 2 - 30) / 2;
        SocialIcons.blitTinted(g, SocialIcons.MARCA, markX, y + 14, 26, 26, cAccent);
        drawScaled(g, Fonts.bold(), "Social", markX + 32, y + 16, 2f, cText);
        String sub = "The server feed, inside your phone.";
        draw(ctx, sub, x + (w - ctx.font().width(sub)) / 2, y + 44, cMuted);

        ResourceLocation photo = joinPhoto(ctx);
        int avaX = x + (w - JOIN_AVA) / 2, avaY = joinAvaY(y);
        if (photo != null) {
            g.blit(photo, avaX, avaY, 0, 0, JOIN_AVA, JOIN_AVA, JOIN_AVA, JOIN_AVA);
            maskCorners(g, avaX, avaY, JOIN_AVA, JOIN_AVA, 24, cBg);
        } else {
            Avatars.draw(ctx, ctx.ownerId(), joinMonogram(), null, avaX, avaY, JOIN_AVA, cBg);
        }
        int camX = avaX + JOIN_AVA - 10, camY = avaY + JOIN_AVA - 10;
        fillCircle(g, camX, camY, 12, cBg);
        fillCircle(g, camX, camY, 10, cAccent);
        SocialIcons.blitTinted(g, SocialIcons.CAMERA, camX - 6, camY - 6, 12, 12, cOnAccent);

        int nameY = joinNameY(y);
        draw(ctx, "YOUR HANDLE", x + 16, nameY - 14, cMuted);
        pill(g, x + 12, nameY, w - 24, 34, cCardHi);
        draw(ctx, "@", x + 24, nameY + 12, cAccent);
        ghostText(ctx, joinNameField, "your_name", x + 34, nameY + 12);
        int bioY = joinBioY(y);
        draw(ctx, "ONE LINE ABOUT YOU (OPTIONAL)", x + 16, bioY - 14, cMuted);
        pill(g, x + 12, bioY, w - 24, 34, cCardHi);

        // The live preview follows the typed handle, with one leading @ stripped.
        String typed = joinNameField == null ? "" : joinNameField.getValue();
        boolean named = typed != null && !typed.isBlank();
        String handle = named ? (typed.startsWith("@") ? typed.substring(1) : typed) : "your_name";
        int prevY = bioY + 46;
        int ava = 30;
        drawScaled(g, ctx.font(), "HOW YOU APPEAR IN THE FEED", x + 16, prevY - 12, 0.85f, cMuted);
        cardBox(g, x + 12, prevY, w - 24, 56, cCard);
        if (photo != null) {
            g.blit(photo, x + 24, prevY + 12, 0, 0, ava, ava, ava, ava);
            maskCorners(g, x + 24, prevY + 12, ava, ava, 10, cCard);
        } else {
            Avatars.draw(ctx, ctx.ownerId(), handle, null, x + 24, prevY + 12, ava, cCard);
        }
        int previewX = x + 24 + ava + 10;
        // Until a handle is typed the preview is dimmed to 55 %.
        Motion.withAlpha(g, named ? 1f : 0.55f, () -> {
            strong(ctx, clipStrong(nameOf(handle), w - (previewX - x) - 40), previewX, prevY + 14, cText);
            draw(ctx, fit(ctx, "@" + handle + "  \u00b7  now", w - (previewX - x) - 24), previewX, prevY + 26, cMuted);
            draw(ctx, fit(ctx, "Hi, server!", w - (previewX - x) - 24), previewX, prevY + 38, cText);
        });

        int ctaY = joinCtaY(y, h);
        pill(g, x + 12, ctaY, w - 24, 36, named ? cAccent : cCardHi);
        String cta = clipStrong(named ? "Join as @" + handle : "Pick an @ to continue", w - 44);
        strong(ctx, cta, x + (w - strongW(cta)) / 2, ctaY + 13, named ? cOnAccent : cMuted);

        // The pending overlay dims the whole form and offers only Cancel.
        if (joinPending) {
            g.fill(x, y, x + w, y + h, withAlpha(cBg, 220));
            String wait = "Creating your account\u2026";
            strong(ctx, wait, x + (w - strongW(wait)) / 2, y + h / 2 - 10, cText);
            int[] c = joinCancelBox(ctx, x, y, w, h);
            draw(ctx, "Cancel", c[0], c[1], cAccent);
            g.fill(c[0], c[1] + 10, c[0] + c[2], c[1] + 11, cAccent);
        }
    }

    // Join metrics ↔ paint.
    private static int joinAvaY(int y) { return y + 64; }
    /**
     * Each join band derives from the one above it; joinCtaY instead pins the button 62 px above
     * the frame bottom.
     */
    private static int joinNameY(int y) { return joinAvaY(y) + JOIN_AVA + 34; }
    private static int joinBioY(int y) { return joinNameY(y) + 34 + 30; }
    private static int joinCtaY(int y, int h) { return y + h - SHELL_H - 62; }

    private static int[] joinCancelBox(AppContext ctx, int x, int y, int w, int h) {
        int tw = ctx.font().width("Cancel");
        // Three values: x, y and the text width; tapJoin builds its tap box from them.
        return new int[]{x + (w - tw) / 2, y + h / 2 + 8, tw};
    }

    /** The name the placeholder avatar is drawn from: the typed handle without `@`, else "?". */
    private String joinMonogram() {
        // Blank text or a lone "@" gives "?".
        String hand = joinNameField == null ? "" : joinNameField.getValue();
        if (hand == null || hand.isBlank()) return "?";
        if (!hand.startsWith("@")) return hand;
        return hand.length() > 1 ? hand.substring(1) : "?";
    }

    // ════════════════════════════════════════════════════════════════════════
    //  INPUT
    // ════════════════════════════════════════════════════════════════════════

    @Override
    public boolean mouseClicked(AppContext ctx, double mx, double my, int button) {
        // Every press records where a possible tap started; the method always claims the press.
        syncRoll();
        int[] r = frame(ctx);
        int x = r[0], y = r[1], w = r[2], h = r[3];
        touchX = mx; touchY = my; touchRun = 0; touching = true; touchRolls = false;

        if (signedUp(ctx) && !composerOpen && !editorOpen) {
            // Catches a gliding list at its current spot, so the tap handlers' rollGoal matches
            // where the list actually is.
            roll.snap(roll.get()); // catch the list where it is
            // Only presses above the dock, or above the input bar on the post page, may drag the
            // list.
            touchRolls = my < (openPostId != null ? inputTop(y, h) : dockTop(y, h));
        }

        // FAB press feedback; the spring back fires on release.
        if (fabShown() && dockShown() && inside(mx, my, fabX(x, w), fabY(y, h), FAB_D, FAB_D)) {
            // Pressing the pen sinks it quickly and rules out scrolling for this touch.
            fabSink.duration(90).easing(Motion.OUT_CUBIC).set(1f);
            touchRolls = false; // the pen is not a scroll gesture
        }
        return true;
    }

    @Override
    public boolean mouseDragged(AppContext ctx, double mx, double my, int btn, double dx, double dy) {
        // Drags count only after a press inside this app.
        if (!touching) return false;
        syncRoll();
        // Manhattan distance travelled; mouseReleased treats 6 px or less as a tap.
        touchRun += Math.abs(dx) + Math.abs(dy);
        if (touchRolls) roll.dragBy((float) dy);
        return true;
    }

    @Override
    public boolean mouseReleased(AppContext ctx, double mx, double my, int button) {
        syncRoll();
        // The release becomes a tap when travel stayed within 6 px.
        boolean isTap = touching && touchRun <= 6;
        touching = false;
        // The pen always springs back, whether or not it was pressed.
        fabSink.duration(320).easing(Motion.SPRING).set(0f);
        if (touchRolls) { roll.fling(); touchRolls = false; }
        // The tap is routed at the press position, not the release position.
        if (isTap) routeTap(ctx, touchX, touchY, button);
        return false;
    }

    private boolean routeTap(AppContext ctx, double mx, double my, int button) {
        int[] r = frame(ctx);
        int x = r[0], y = r[1], w = r[2], h = r[3];

        // Join screen fields are mounted before the tap is handled.
        if (!signedUp(ctx)) { mountJoinFields(ctx); return tapJoin(ctx, mx, my, x, y, w, h); }

        // The topmost sheet or page owns every tap beneath it.
        if (editorOpen) { mountEditor(ctx); return tapEditor(ctx, mx, my, x, y, w, h); }
        if (composerOpen) { mountComposer(ctx); return tapComposer(ctx, mx, my, x, y, w, h); }
        if (openPostId != null) { mountReplyField(ctx); return tapPostPage(ctx, mx, my, x, y, w, h); }
        if (followListOpen) return tapFollowList(ctx, mx, my, x, y, w, h);

        return switch (page) {
            case EXPLORE -> tapExplore(ctx, mx, my, x, y, w, h);
            case ALERTS -> tapAlerts(ctx, mx, my, x, y, w, h);
            case INBOX -> tapInbox(ctx, mx, my, x, y, w, h);
            case ME -> tapProfile(ctx, mx, my, x, y, w, h);
            default -> tapStream(ctx, mx, my, x, y, w, h);
        };
    }

    private boolean tapStream(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        // Order: dock, header avatar, title, lanes, FAB, then list content.
        if (tapDock(mx, my, x, y, w, h)) return true;
        // The 28 px box of the resting avatar in drawFeedBar.
        if (inside(mx, my, x + 12, y + 10, 28, 28)) { // my avatar → my profile
            page = Page.ME;
            guestHandle = null;
            roll.snap(0f);
            return true;
        }
        // The title area scrolls smoothly back to the top.
        if (inside(mx, my, x + 50, y + 6, 90, 30)) { // title → back to top
            roll.scrollTo(0f);
            return true;
        }
        if (tapLanes(mx, my, x, y, w)) return true;
        // The FAB opens a fresh post composer.
        if (inside(mx, my, fabX(x, w), fabY(y, h), FAB_D, FAB_D)) {
            composerOpen = true;
            dmMode = false;
            dmTarget = null;
            return true;
        }
        int listY = streamTop(y), listBot = railBottom(y, h);
        if (my < listY || my >= listBot) return true;
        // Tap y in content space.
        double a = my + rollGoal();
        // The empty state's button switches Following back to Server, or opens the composer on
        // Server.
        if (slots.isEmpty()) {
            int[] cta = blankCta(x, listY, w, listBot - listY);
            if (inside(mx, my, cta[0], cta[1], cta[2], cta[3])) {
                if (homeLane == 1) {
                    homeLane = 0;
                } else {
                    composerOpen = true;
                    dmMode = false;
                    dmTarget = null;
                }
                return true;
            }
        }
        // tailBtnW is 0 until a tail has been drawn.
        if (tailBtnW > 0 && inside(mx, a, tailBtnX, tailBtnY, tailBtnW, 30)) {
            roll.scrollTo(0f);
            return true;
        }
        // Follow buttons sit inside tiles, so each tile's button is checked before the tile
        // itself.
        for (Suggest t : tiles) {
            if (inside(mx, a, t.btnX(), t.btnY(), t.btnW(), t.btnH())) {
                flipFollow(ctx, t.handle());
                DeviceClient.followSocial(ctx.ownerId(), t.handle());
                return true;
            }
            if (inside(mx, a, t.tileX(), t.tileY(), t.tileW(), t.tileH())) {
                openProfile(t.handle());
                return true;
            }
        }
        // Anything left goes to the cards.
        tapCard(ctx, mx, a, x, w);
        return true;
    }

    /** Tap on a feed card in content coordinates: a pill runs its action, the
     * avatar opens the author's profile, anywhere else opens the post. */
    private boolean tapCard(AppContext ctx, double mx, double my, int x, int w) {
        // Slots whose post has left the feed are skipped, including the hash-keyed rows of other
        // lists.
        for (Slot s : slots) {
            SocialPost p = postById(ctx, s.id()).orElse(null);
            if (p == null) continue;
            UUID id = p.id();
            int baseX = railX(x) + 12;
            int[] widths = pillWidths(ctx, p);
            for (Act a : ACTS) {
                int i = a.ordinal();
                // Pill boxes are rebuilt from the post's current counts and the slot's recorded
                // pill row.
                if (!inside(mx, my, pillX(baseX, widths, i), s.pillsY(), widths[i], PILL_H)) continue;
                switch (a) {
                    case BOOST -> {
                        // The request goes out first, then the overlay flips and the animation
                        // targets this post.
                        DeviceClient.repostSocial(ctx.ownerId(), id);
                        flipBoost(p); boostAnimId = id; boostAnim.start();
                    }
                    case LIKE -> {
                        DeviceClient.likeSocial(ctx.ownerId(), id);
                        flipLike(p); heartAnimId = id; heartAnim.start();
                    }
                    default -> openPost(ctx, id);
                }
                return true;
            }
            // Avatar box below the optional 14 px repost caption, as in drawCard.
            int offY = repostTag(p) != null ? 14 : 0;
            if (inside(mx, my, baseX, s.y() + offY + 12, AVA, AVA)) {
                openProfile(p.username());
                return true;
            }
            // Anywhere else on the card opens the post.
            if (inside(mx, my, railX(x), s.y(), railW(w), s.h())) {
                openPost(ctx, p.id());
                return true;
            }
        }
        return false;
    }

    private boolean tapPostPage(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        int cardX = railX(x);
        int pageTop = postPageTop(y);
        SocialPost post = openPostNow(ctx);
        // Content y, or far off-screen when the tap is outside the scroll band.
        double a = (my >= pageTop && my < inputTop(y, h) - 4) ? my + rollGoal() : -1e9;
        // The author avatar opens the profile and leaves the post page.
        if (inside(mx, a, cardX + 12, pageTop + 12, 44, 44)) {
            if (post != null) { openProfile(post.username()); closePostPage(); }
            return true;
        }
        if (hitBack(mx, my, x, y)) { closePostPage(); return true; }
        int[] del = deleteBtn(x, y, w);
        // Delete repeats the author-or-staff check before sending.
        if (inside(mx, my, del[0], del[1], del[2], del[3])) {
            boolean can = post != null && (post.authorId().equals(ctx.ownerId()) || canModerate(ctx));
            if (can) {
                DeviceClient.deleteSocialPost(ctx.ownerId(), post.id());
                closePostPage();
                ctx.screen().toast("Post deleted");
            }
            return true;
        }
        if (post != null) {
            int baseX = cardX + 12;
            int[] widths = pillWidths(ctx, post);
            for (Act act : ACTS) {
                int s = act.ordinal();
                // Pills are tested at postPillsY as recorded by the last paint.
                if (!inside(mx, a, pillX(baseX, widths, s), postPillsY, widths[s], PILL_H)) continue;
                switch (act) {
                    case BOOST -> {
                        DeviceClient.repostSocial(ctx.ownerId(), openPostId);
                        flipBoost(post); boostAnimId = openPostId; boostAnim.start();
                    }
                    case LIKE -> {
                        DeviceClient.likeSocial(ctx.ownerId(), openPostId);
                        flipLike(post); heartAnimId = openPostId; heartAnim.start();
                    }
                    // The reply pill focuses the reply field instead of navigating.
                    default -> {
                        mountReplyField(ctx);
                        if (replyField != null) ctx.screen().setFocusedWidget(replyField);
                    }
                }
                return true;
            }
        }
        if (hitSend(mx, my, x, y, w, h)) sendReply(ctx);
        return true;
    }

    private void sendReply(AppContext ctx) {
        // Blank text or no open post sends nothing.
        String text = replyField == null ? "" : replyField.getValue();
        if (text == null || text.isBlank() || openPostId == null) return;
        DeviceClient.commentSocial(ctx.ownerId(), openPostId, text);
        replyField.setValue("");
        replySent = true; // scroll to the new reply once it arrives
    }

    /** Leaves the post page and returns to the tab rail. */
    private void closePostPage() {
        // Clears the post page's cache, tail key, flag and field, then points roll back at the tab
        // rail.
        openPostId = null; openPostCache = null; postTailKey = null; replySent = false; replyField = release(replyField);
        syncRoll();
    }

    private void shutComposer() {
        // Discards the attachment, the DM state and both composer fields.
        composerOpen = false; draftPhoto = null;
        dmMode = false; dmTarget = null;
        composerField = release(composerField); handleField = release(handleField);
    }

    /** Commits a DM recipient; refuses a blank handle or my own. */
    private boolean chooseDmTarget(AppContext ctx, String handle) {
        // A blank handle is refused silently; my own handle is refused with a toast.
        if (handle == null || handle.isBlank()) return false;
        SocialProfile mine = ctx.snapshot().redeSocial().profile();
        if (mine != null && handle.equalsIgnoreCase(mine.username())) {
            ctx.screen().toast("You can't message yourself");
            return false;
        }
        dmTarget = handle;
        handleField = release(handleField);
        roll.snap(0f);
        return true;
    }

    private boolean tapComposer(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        // The close button works in both composer modes.
        if (inside(mx, my, x + 10, y + 4, 32, 32)) { shutComposer(); return true; }
        if (dmMode && dmTarget == null) {
            if (inside(mx, my, x + w - NEXT_BTN_W - 12, y + 62, NEXT_BTN_W, 32)) { // "Continue"
                chooseDmTarget(ctx, typedTarget());
                return true;
            }
            // Picker rows are tested in content space against the y recorded by drawPickTarget;
            // the loop stays within both parallel lists.
            double a = my + rollGoal();
            for (int i = 0; i < dmPickYs.size() && i < dmPicks.size(); i++) {
                if (inside(mx, a, railX(x), dmPickYs.get(i), railW(w), PICK_ROW_H)) {
                    chooseDmTarget(ctx, dmPicks.get(i));
                    return true;
                }
            }
            return true;
        }
        // The remove dot is checked before the photo button.
        int[] clearT = attachClear(x, y, h);
        if (!dmMode && draftPhoto != null && inside(mx, my, clearT[0], clearT[1], clearT[2], clearT[3])) {
            draftPhoto = null;
            return true;
        }
        int[] picker = attachBtn(x, y, h);
        if (!dmMode && inside(mx, my, picker[0], picker[1], picker[2], picker[3])) {
            openPhotoPicker(ctx, x, y, w, h, p -> draftPhoto = p);
            return true;
        }
        if (inside(mx, my, sendX(x, w), sendY(y, h), SEND_BTN_W, 36)) sendComposed(ctx);
        return true;
    }

    /** Sends the composed text — a post (with the attached photo, if any), or a DM
     * to the chosen recipient, landing in that chat afterwards. */
    private void sendComposed(AppContext ctx) {
        // A blank draft shows a toast and keeps the sheet open.
        String typed = composerField == null ? "" : composerField.getValue();
        String text = typed == null ? "" : typed;
        if (text.isBlank()) {
            ctx.screen().toast(dmMode ? "Write your message first" : "Write something to post");
            return;
        }
        // Read before shutComposer clears draftPhoto.
        String img = draftPhoto == null ? "" : draftPhoto.pixels();
        // A DM is sent, the sheet closed, and the app lands in that chat at the top of its log.
        if (dmMode && dmTarget != null) {
            String target = dmTarget;
            DeviceClient.sendSocialDm(ctx.ownerId(), target, text);
            ctx.screen().toast(knownHandle(ctx, target) ? "Message sent" : "Sent to @" + target + " (unconfirmed)");
            if (composerField != null) composerField.setValue("");
            shutComposer();
            page = Page.INBOX; openChat = target; roll.snap(0f);
            return;
        }
        // The title is "Photo" when an image is attached, "Post" otherwise.
        DeviceClient.createSocialPost(ctx.ownerId(), img.isEmpty() ? "Post" : "Photo", text, img);
        if (composerField != null) composerField.setValue("");
        shutComposer();
    }

    private boolean tapJoin(AppContext ctx, double mx, double my, int x, int y, int w, int h) {
        // While pending only Cancel works; it clears the local flag and brings the form back,
        // sending nothing from here.
        if (joinPending) {
            int[] c = joinCancelBox(ctx, x, y, w, h);
            if (inside(mx, my, c[0] - 6, c[1] - 4, c[2] + 12, 18)) {
                joinPending = false;
                mountJoinFields(ctx);
            }
            return true;
        }
        int ax = x + (w - JOIN_AVA) / 2, ay = joinAvaY(y);
        // The avatar box, padded 4 px, opens the gallery picker.
        if (inside(mx, my, ax - 4, ay - 4, JOIN_AVA + 8, JOIN_AVA + 8)) {
            openPhotoPicker(ctx, x, y, w, h, p -> draftAvatar = p);
            return true;
        }
        if (inside(mx, my, x + 12, joinCtaY(y, h), w - 24, 36)) {
            String name = joinNameField == null ? null : joinNameField.getValue();
            if (name == null || name.isBlank()) return true; // no handle yet
            String bioText = joinBioField == null ? null : joinBioField.getValue();
            String bio = bioText == null ? "" : bioText;
            String img = draftAvatar == null ? "" : draftAvatar.pixels();
            DeviceClient.createSocialAccount(ctx.ownerId(), name, img, bio);
            joinPending = true; // held until the snapshot reports the account
            // Fields are released at once, and mountJoinFields won't recreate them while the
            // request is pending.
            joinNameField = release(joinNameField); joinBioField = release(joinBioField); draftAvatar = null;
        }
        return true;
    }

    /** Mounts the composer's message field, or drops it while a DM recipient is
     * still being picked (that screen mounts the handle field instead). */
    private void mountComposer(AppContext ctx) {
        // The composer field is dropped while a recipient is being picked, and the handle field
        // once one is set.
        if (dmMode && dmTarget == null) {
            composerField = release(composerField);
            return;
        }
        handleField = release(handleField);
        if (composerField != null) return;
        int[] r = frame(ctx); int x = r[0], y = r[1], w = r[2];
        composerField = new TextField(ctx.font(), writeX(x), writeY(y),
                x + w - 24 - writeX(x), 20, Component.empty(), ctx.theme());
        // The length limit is fixed at mount time from the current mode.
        composerField.transparentBg = true; composerField.setMaxLength(charLimit());
        ctx.screen().porWidgetDeApp(composerField);
        ctx.screen().setFocusedWidget(composerField);
    }

    /** Best-effort check that a DM target is a known handle — me, a feed author,
     * an existing chat peer or a cached profile. The server still decides. */
    private boolean knownHandle(AppContext ctx, String handle) {
        // Checks me, feed authors and chat peers case-insensitively, then the profile cache.
        if (handle == null || handle.isBlank()) return false;
        SocialProfile mine = ctx.snapshot().redeSocial().profile();
        if (mine != null && handle.equalsIgnoreCase(mine.username())) return true;
        for (SocialPost p : feedOf(ctx)) {
            String a = p.username();
            if (a != null && handle.equalsIgnoreCase(a)) return true;
        }
        for (SocialDmThread t : chatsOf(ctx)) {
            if (handle.equalsIgnoreCase(t.otherUsername())) return true;
        }
        return ctx.snapshot().redeSocial().authorProfile(handle) != null;
    }

    /** "Send to" handle field — DM recipient picker only. */
    private void mountHandleField(AppContext ctx, int x, int y, int w) {
        // Created and focused once; chooseDmTarget and pruneFields release it.
        if (handleField != null) return;
        handleField = new TextField(ctx.font(), x + 24, y + 72, w - 24 - NEXT_BTN_W - 32, 14,
                Component.empty(), ctx.theme());
        handleField.transparentBg = true; handleField.setMaxLength(24);
        ctx.screen().porWidgetDeApp(handleField);
        ctx.screen().setFocusedWidget(handleField);
    }

    /** One-line field for the bottom input bar (chat / reply). */
    private TextField mountBarField(AppContext ctx, int maxLength) {
        // Placed inside the input bar's plate; the new field is not focused.
        int[] r = frame(ctx);
        TextField f = new TextField(ctx.font(), r[0] + 26, inputTop(r[1], r[3]) + 13,
                r[2] - 90, 14, Component.empty(), ctx.theme());
        f.transparentBg = true; f.setMaxLength(maxLength);
        ctx.screen().porWidgetDeApp(f);
        return f;
    }

    private void mountChatField(AppContext ctx) {
        // Chat fields take 256 characters, reply fields 128.
        if (chatField == null) chatField = mountBarField(ctx, 256);
    }

    private void mountReplyField(AppContext ctx) {
        if (replyField == null) replyField = mountBarField(ctx, 128);
    }

    /** Join screen fields — handle and bio; focuses the handle when freshly mounted. */
    private void mountJoinFields(AppContext ctx) {
        // Nothing is mounted while a join request is pending.
        if (joinPending) return;
        int[] r = frame(ctx); int x = r[0], y = r[1], w = r[2];
        boolean fresh = joinNameField == null;
        if (fresh) {
            joinNameField = new TextField(ctx.font(), x + 34, joinNameY(y) + 11, w - 50, 14,
                    Component.literal("your_name"), ctx.theme());
            joinNameField.transparentBg = true; joinNameField.setMaxLength(24);
            ctx.screen().porWidgetDeApp(joinNameField);
        }
        if (joinBioField == null) {
            joinBioField = new TextField(ctx.font(), x + 24, joinBioY(y) + 11, w - 48, 14,
                    Component.literal("Tell people who you are"), ctx.theme());
            joinBioField.transparentBg = true; joinBioField.setMaxLength(128);
            ctx.screen().porWidgetDeApp(joinBioField);
        }
        // Focus moves to the handle only when it was just created, so later taps don't pull focus
        // away from the bio.
        if (fresh) ctx.screen().setFocusedWidget(joinNameField);
    }

    /** Gallery photos with valid pixel data. */
    private static List<GalleryPhoto> usablePhotos(AppContext ctx) {
        // Photos whose pixel strings fail isPixelsString are left out.
        List<GalleryPhoto> usable = new ArrayList<>();
        for (GalleryPhoto p : ctx.snapshot().gallery().photos()) {
            if (ImageCache.isPixelsString(p.pixels())) usable.add(p);
        }
        return usable;
    }

    @Override
    public boolean mouseScrolled(AppContext ctx, double mx, double my, double scrollX, double scrollY) {
        // Sheets and the join screen don't scroll.
        boolean overlay = composerOpen || editorOpen;
        if (overlay || !signedUp(ctx)) return false;
        syncRoll();
        // Passes the wheel delta with a factor of 30 to the active rail.
        roll.wheel(scrollY, 30f);
        return true;
    }

    private static boolean isEnter(int keyCode) {
        return keyCode == 257 || keyCode == 335;
    }

    @Override
    public boolean keyPressed(AppContext ctx, int keyCode, int scanCode, int modifiers) {
        // Enter acts on the topmost screen that has something to submit.
        if (isEnter(keyCode)) {
            // Enter inside the editor is left to the field.
            if (editorOpen) return false;
            if (composerOpen && (!dmMode || dmTarget != null)) { sendComposed(ctx); return true; }
            if (openPostId != null && replyField != null) { sendReply(ctx); return true; }
            if (page == Page.INBOX && openChat != null && chatField != null) { sendChat(ctx); return true; }
            if (page == Page.EXPLORE && queryField != null) {
                // Enter on Search asks SocialRegras for a handle matching the query; a null answer
                // leaves the filter unchanged.
                String picked = SocialRegras.escolherHandle(postersOf(feedOf(ctx)), queryText());
                if (picked != null) {
                    handleFilter = picked;
                    roll.snap(0f);
                }
                return true;
            }
            if (dmMode && dmTarget == null && handleField != null) {
                chooseDmTarget(ctx, typedTarget());
                return true;
            }
        }
        // Any other key, and an Enter that matched nothing, can only back out through escapeOne,
        // and only for key code 256.
        return keyCode == 256 && escapeOne(ctx);
    }

    /** Escape backs out one level; returns false when already at the home feed. */
    private boolean escapeOne(AppContext ctx) {
        // Order: pending join, editor, composer, post page, follow list, open chat, guest profile,
        // any non-home tab, then the Search filter.
        if (joinPending) {
            joinPending = false;
            mountJoinFields(ctx);
            return true;
        }
        if (editorOpen) { shutEditor(); return true; }
        if (composerOpen) { shutComposer(); return true; }
        if (openPostId != null) { closePostPage(); return true; }
        if (followListOpen) { followListOpen = false; roll.snap(0f); return true; }
        // Leaving any tab other than Home resets to the feed and clears the filter, guest, chat
        // and their fields.
        if (page != Page.FEED) {
            if (page == Page.INBOX && openChat != null) {
                openChat = null;
                chatField = release(chatField);
                roll.snap(0f);
                return true;
            }
            if (page == Page.ME && guestHandle != null) {
                guestHandle = null;
                roll.snap(0f);
                return true;
            }
            page = Page.FEED;
            handleFilter = "";
            guestHandle = null;
            openChat = null;
            queryField = release(queryField);
            chatField = release(chatField);
            roll.snap(0f);
            return true;
        }
        if (!handleFilter.isEmpty()) {
            handleFilter = "";
            return true;
        }
        return false;
    }

    /** The open post from the feed, or the last copy seen while it is briefly absent. */
    private SocialPost openPostNow(AppContext ctx) {
        // A live copy refreshes the cache; otherwise the cache is used only when it belongs to the
        // same post.
        if (openPostId == null) return null;
        SocialPost fresh = postById(ctx, openPostId).orElse(null);
        if (fresh != null) {
            openPostCache = fresh;
            return fresh;
        }
        SocialPost kept = openPostCache;
        return kept != null && openPostId.equals(kept.id()) ? kept : null;
    }

    private static Optional<SocialPost> postById(AppContext ctx, UUID id) {
        // Linear scan of the feed by post id.
        for (SocialPost p : feedOf(ctx)) {
            if (p.id().equals(id)) return Optional.of(p);
        }
        return Optional.empty();
    }
}
