package com.lanvotro.gui.apps;
import com.lanvotro.client.MarcasDoMensageiro;
import com.lanvotro.data.ContactView;
import com.lanvotro.data.chat.GroupView;
import com.lanvotro.data.chat.StatusPost;
import com.lanvotro.data.chat.ThreadView;
import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The Messages app: the chat inbox, the status feed and the dialer, switched by a
 * bottom tab bar, plus the screens opened from them.
 */
public final class MessagesApp extends AppScreen {
    private int SHELL = -15789544;
    private int PANE = -15065302;
    private int PANE_HI = -14407112;
    private int INK = -657413;
    private int INK_SOFT = -6050628;
    private int INK_FAINT = -8813670;
    private int HUE = -14227838;
    private int HUE_INK = -14227838;
    private int ON_HUE = -16052202;
    private int DANGER = -42401;
    private int PENDING_DOT = -14227838;
    private int LIVE = -13315175;

    public enum Scene {
        INBOX(0), FEED(0), DIALER(0), SOLO(1), CREW(1), START(0),
        CREW_NEW(0), CREW_INFO(2), CREW_INVITE(0), CREW_RENAME(-1),
        MSG_MENU(-1, true), MSG_TWEAK(-1, true), POST(-1), REEL(-1),
        CREW_MEMBER(-1, true), CARD(-1), ASK(-1, true), CLIP(-1, true),
        RELAY(0), PREFS(-1), SAVED(0);

        final int rail;
        final boolean modal;

        Scene(int rail) {
            this(rail, false);
        }

        Scene(int rail, boolean modal) {
            this.rail = rail;
            this.modal = modal;
        }
    }

    /** The hubs the bottom deck flips between. */
    public enum Deck {
        TALKS, MOMENTS, DIALS
    }

    /** The chat list's filter.
     *  <ul>
     *  <li>{@link #EVERY} -- the whole mailbox.</li>
     *  <li>{@link #PENDING} -- threads with unread messages.</li>
     *  <li>{@link #CREWS} -- group chats only.</li>
     *  </ul> */
    public enum Sieve {
        EVERY, PENDING, CREWS
    }

    private Scene scene = Scene.INBOX;
    private Deck deck = Deck.TALKS;
    private Sieve sieve = Sieve.EVERY;
    private String openDmNumber = null;
    private UUID openCrewId = null;

    /** Scroll rail of the inbox and feed lists. */
    private final Motion.Scroll listRail = new Motion.Scroll();
    /** The open talk's transcript rail. */
    private final Motion.Scroll talkRail = new Motion.Scroll();
    private int listOff = 0;

    private final HashMap<UUID, Long> bubbleBorn = new HashMap<>();
    private final HashMap<UUID, Long> readMark = new HashMap<>();

    /** Whether the chat search field is shown on the inbox. */
    private boolean finderOpen = false;
    /** Text field of the open chat's composer. */
    private PillField writerField = null;

    private PillField tweakField = null;
    private PillField dialField = null;
    private PillField crewNameField = null;
    private PillField postField = null;
    private PillField finderField = null;

    /** One-shot: the next transcript paint snaps to the bottom edge. */
    private boolean jumpToEnd = false;

    /** The photo attached to the status being composed. */
    private GalleryPhoto postPhoto = null;
    private PillField reelReplyField = null;
    private UUID cardOwnerId = null;
    private PillField cardNameField = null;
    private boolean cardNameEditing = false;
    private boolean talkFinderOpen = false;
    private PillField talkFinderField = null;
    private final Set<String> hushed = MarcasDoMensageiro.CALADAS;
    private final Set<String> stuck = MarcasDoMensageiro.FIXADAS;
    /** Composer text kept while the composer field is gone. */
    private String writerDraft = "";

    /** One inbox row: a private thread or a group. */
    private record Convo(String ref, String title, String blurb, long stamp, int pending, boolean crew, String faceBits,
            UUID faceId, int heads, boolean live) {}

    public void openStatusTab() {
        deck = Deck.MOMENTS;
        scene = Scene.FEED;
        // Switching hubs resets the shared list scroll so the new list starts at the top.
        jumpRail(listRail, 0);
    }

    public void openCallsTab() {
        deck = Deck.DIALS;
        scene = Scene.DIALER;
        jumpRail(listRail, 0);
    }

    public void openGroup(UUID groupId) {
        if (groupId == null) {
            return;
        }
        // Opening a group clears any open private chat so only one conversation is active.
        openDmNumber = null;
        openCrewId = groupId;
        scene = Scene.CREW;
        jumpRail(talkRail, 0);
        // The transcript starts at the top rail position, then snaps to the newest message on the
        // next paint.
        jumpToEnd = true;
        // Animation and read-tracking state belongs to the previous conversation, so it is
        // cleared.
        bubbleBorn.clear();
        readMark.clear();
        resetTalkTrack();
    }

    /** Drops every text field and staged state that the current scene does not use. */
    private void pruneStrayFields(AppContext ui) {
        if (scene != Scene.SOLO && scene != Scene.CREW && writerField != null) {
            try {
                // Keeps the composer text before the field is dropped, so it can be restored when
                // a chat reopens. If reading the value throws, writerDraft keeps its previous
                // content.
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
        // The card name field lives only while the CARD scene is open and its name is being
        // edited. Leaving either state drops it.
        if ((scene != Scene.CARD || !cardNameEditing) && cardNameField != null) {
            dropField(ui, cardNameField);
            cardNameField = null;
        }
        // The in-chat search field survives only while search is open inside a private or group
        // chat.
        if ((!talkFinderOpen || (scene != Scene.SOLO && scene != Scene.CREW))
                && talkFinderField != null) {
            dropField(ui, talkFinderField);
            talkFinderField = null;
        }
        if (scene != Scene.CARD && cardOwnerId != null) {
            cardOwnerId = null;
        }
        if (scene != Scene.POST && postPhoto != null) {
            postPhoto = null;
        }
        // The chat search field is dropped when the inbox is left or the search is closed.
        // Reopening builds a new one.
        if ((scene != Scene.INBOX || !finderOpen) && finderField != null) {
            dropField(ui, finderField);
            finderField = null;
        }
    }

    /** The inbox page: header with tool buttons, optional search field, the sieve bar,
     *  the scrolling chat list and the bottom tab bar. */
    private void paintInbox(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        GuiGraphics g = ui.graphics();
        List<Convo> all = gatherConvos(ui);
        // Counts conversations with unread messages, not unread messages.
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
        int flow = ay + 48;
        if (finderOpen) {
            int bx = ax + 14;
            int by = flow;
            int bw = aw - 28;
            int bh = 32;
            pill(g, bx, by, bw, bh, PANE_HI);
            lensGlyph(g, bx + 12, by + 12, INK_SOFT);
            // The field is only created on the INBOX scene. pruneStrayFields drops finderField
            // under any other scene, so creating it there would rebuild it on every frame.
            if (scene == Scene.INBOX) {
                needFinderField(ui, bx + 28, by + 11, bw - 40, 12);
            }
            ghostText(ui, finderField, "Search chats", bx + 38, by + 11);
            flow += 38;
        }
        paintSieveBar(ui, ax, flow, aw, hx, hy);
        flow += 34;
        int top = flow;
        int bot = ay + ah - 32;
        scissorLogical(ui, ax, top, ax + aw, bot);
        g.pose().pushPose();
        // Everything inside this push/pop is shifted up by listOff. Any hit test on these rows has
        // to subtract listOff to match.
        g.pose().translate(0.0F, -listOff, 0.0F);
        int cy2 = top;
        if (all.isEmpty()) {
            // An empty list combined with non-blank search text means the search filtered
            // everything out. In that case the "New chat" action is omitted.
            boolean filtering = finderField != null && !finderField.getValue().isBlank();
            paintVoid(ui, ax, cy2 + 24, aw, "All quiet here",
                    filtering ? "Nothing matched that search." : "Start a chat with someone online.",
                    0, filtering ? null : "New chat");
            // The empty state counts as 150 px of content for the scroll rail.
            cy2 += 150;
        } else {
            for (Convo c : all) {
                cy2 = paintInboxRow(ui, ax, cy2, aw, c, hx, hy, top, bot);
            }
            // Adds 8 px of bottom padding so the last row can scroll fully clear of the tab bar.
            cy2 += 8;
        }
        g.pose().popPose();
        semRecorte(ui);
        // Content height is measured from top, so cy2 - top is the scrollable length.
        closeRail(listRail, top, bot, cy2 - top);
        // Bottom tab bar.
        paintTabBar(ui, ax, ay + ah - 32, aw, 32);
    }

    /** The sieve bar: one pill split into three segments, the active one filled with the
     *  accent. Unread and group counts ride inside the labels. */
    private void paintSieveBar(AppContext ui, int ax, int y, int aw, int hx, int hy) {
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
            // The last segment takes the leftover width (bw - 2 * seg) so the three segments
            // exactly fill the pill. sieveHit must keep this same split.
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
        int unread = 0;
        // A thread counts once however many messages it owes. Private threads are keyed by number
        // and groups by their UUID string.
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
        // A count appears in a label only when it is positive, so a zero shows as the bare word.
        return new String[] { "All", unread > 0 ? "Unread " + unread : "Unread",
                crews > 0 ? "Groups " + crews : "Groups" };
    }

    /** Routes a tap on the sieve bar to its segment, or null when outside it. */
    private Sieve sieveHit(double mx, double my, int ax, int y, int aw) {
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
        // Clamps taps to the last cell, which is wider than seg because it takes the division
        // remainder. For example, bw = 200 gives seg = 66 and a last cell 68 wide; mx - bx = 199
        // gives 3, which becomes 2.
        int cell = Math.min(2, (int) ((mx - bx) / seg));
        return cell == 1 ? Sieve.PENDING : cell == 2 ? Sieve.CREWS : Sieve.EVERY;
    }

    /** One inbox row: avatar, name with member/pin/mute marks, last message preview,
     *  timestamp and unread badge. Returns the y below the row. */
    private int paintInboxRow(AppContext ui, int ax, int ay, int aw, Convo c,
            int hx, int hy, int top, int bot) {
        GuiGraphics g = ui.graphics();
        final int rh = 56;
        // Hover only counts inside the visible list area.
        boolean over = inside(hx, hy, ax, ay - listOff, aw, rh) && hy >= top && hy < bot;
        // The first heatId argument separates hover-animation namespaces: 0 for inbox rows, 1 for
        // feed rows, 9 for the back chip. This keeps equal hash codes in different lists apart.
        int bg = rowFill(heatId(0, c.ref().hashCode()), over);
        boolean pressing = squeezeOn(ui, over, ax + aw / 2, ay + rh / 2);
        roundedPanel(g, ax + 12, ay + 2, aw - 24, rh - 6, 12, bg, 0);
        // Avatar; a ring marks a live status post, a small dot marks the live flag.
        int ax_ = ax + 24;
        int ay_ = ay + (rh - 36) / 2;
        paintFaceOn(ui, c.title(), c.faceBits(), c.faceId(), ax_, ay_, 36, bg);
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
        int maxTitle = aw - 68 - inkRight - 12;
        String title = c.title();
        draw(g, Fonts.bold(), fit(ui.font(), title, maxTitle), cx, ay + 14, INK);
        // Clamped to maxTitle so the tags start right after the truncated title rather than past
        // its full width.
        int titleW = Math.min(ui.font().width(title), maxTitle);
        int tagX = cx + titleW + 5;
        if (c.crew()) {
            String tag = c.heads() + "";
            int tw = ui.font().width(tag) + 10;
            // Each tag is drawn only if it still fits before the reserved right area. Tags that
            // would overflow are skipped, not squeezed.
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
            // Caps the badge text at "99+" so its width stays bounded.
            String txt = c.pending() > 99 ? "99+" : String.valueOf(c.pending());
            int bw = Math.max(16, ui.font().width(txt) + 10);
            int bxp = ax + aw - bw - 24;
            g.pose().pushPose();
            Motion.scaleAround(g, bxp + bw / 2f, ay + 35.0F, countPop(ctag, c.pending()));
            pill(g, bxp, ay + 28, bw, 14, hushed ? PANE_HI : PENDING_DOT);
            drawCentered(ui, txt, bxp, ay + 31, bw, hushed ? INK_SOFT : ON_HUE);
            g.pose().popPose();
        } else {
            // countPop is still fed a zero when there is no badge, so the tracked count for this
            // thread stays current.
            countPop(ctag, 0);
        }
        squeezeOff(ui, pressing);
        return ay + rh;
    }

    // ===================================================================== crests

    private void paintCrest(AppContext ui, int ax, int y, int aw, String title, String action, int actionColor) {
        GuiGraphics g = ui.graphics();
        g.fill(ax, y, ax + aw, y + 38, SHELL);
        int by = y + 19;
        // Back chip: a pill fades in under the cursor.
        int bbw = backChipWidth(ui);
        boolean over = underCursor(ax + 8, y + 7, bbw, 24);
        float ph = heat(heatId(9, 1), over);
        boolean bPress = squeezeOn(ui, over, ax + 8 + bbw / 2, y + 19);
        // Skips the pill while the fade is nearly zero. ph is mapped to a 0 to 255 blend weight.
        if (ph > 0.01F) {
            pill(g, ax + 8, y + 7, bbw, 24, blend(SHELL, PANE_HI, Math.round(ph * 255f)));
        }
        backGlyph(g, ax + 20, by, HUE_INK);
        draw(ui, "Back", ax + 27, by - 4, HUE_INK);
        squeezeOff(ui, bPress);
        // Centered title at scale 1.2; space is reserved on both sides for the back chip
        // and the right action.
        int rw = action == null ? 0 : Fonts.bold().width(action) + 20;
        // Reserves the wider of the two sides on both sides so the title stays centered. For
        // example, aw = 200, bbw = 60 and no action gives max(76, 12) = 76, so maxTitle = max(40,
        // 48) = 48.
        int maxTitle = Math.max(40, aw - 2 * Math.max(bbw + 16, rw + 12));
        // The width is divided by 1.2 because the text is drawn at scale 1.2. 48 px of screen
        // space allows 40 px of unscaled text.
        textoEscaladoNoCentro(g, Fonts.bold(), fit(ui.font(), title, (int) (maxTitle / 1.2f)),
                ax + aw / 2, by - 6, 1.2F, INK);
        if (action != null) {
            drawRight(g, Fonts.bold(), action, ax + aw - 16, by - 4, actionColor);
        }
    }

    /** Width of the back chip. */
    private static int backChipWidth(AppContext ui) {
        return 19 + ui.font().width("Back") + 10;
    }

    /** The back button's hit zone. */
    private static boolean onBack(double mx, double my, int ax, int y) {
        return inside(mx, my, ax + 4, y, 58, 38);
    }

    /** Hit test for the crest's right-hand label. */
    private static boolean onCrestAction(double mx, double my, int ax, int y, int aw, String label) {
        int w = Fonts.bold().width(label) + 24;
        return inside(mx, my, ax + aw - w, y, w, 38);
    }

    // ===================================================================== FEED hub

    /** Top of the recent-updates list, shared by paint and hit math. */
    private static int feedTop(int ay) {
        // Header (48), the "My status" panel block (66) and the "Recent updates" heading (22).
        // This must match sy = ay + 48 and ry = sy + 66 in paintFeed.
        return ay + 48 + 66 + 22;
    }

    /** The Status hub: the player's own post on top, the list of recent updates below. */
    private void paintFeed(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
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
        final int avail = ay + ah - 32;

        // ---- My status ----
        int sy = ay + 48;
        roundedPanel(g, ax + 12, sy + 4, aw - 24, 54, 12, PANE, 0);
        int mx_ = ax + 24;
        int my_ = sy + 13;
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
            // A post with blank text is shown as a photo post.
            String lineOne = raw.isBlank() ? "Photo posted" : fit(ui.font(), raw, aw - 150);
            draw(ui, lineOne, ax + 74, sy + 34, INK_SOFT);
            // Like count, then the delete button (a tinted disc with a cross).
            int likes = own.likeCount();
            if (likes > 0) {
                heartGlyph(g, ax + aw - 74, sy + 18, DANGER, true);
                draw(ui, String.valueOf(likes), ax + aw - 62, sy + 19, INK);
            }
            int bx = ax + aw - 44;
            int by = sy + 14;
            disc(g, bx + 11, by + 11, 11, withAlpha(DANGER, 40));
            crossGlyph(g, bx + 7, by + 7, DANGER);
        } else {
            draw(ui, "Tap to post something", ax + 74, sy + 34, INK_SOFT);
        }

        // ---- Recent updates ----
        int ry = sy + 66;
        draw(g, Fonts.bold(), "Recent updates", ax + 16, ry + 6, INK_SOFT);
        int lstTop = feedTop(ay);
        scissorLogical(ui, ax, lstTop, ax + aw, avail);
        g.pose().pushPose();
        g.pose().translate(0.0F, -listOff, 0.0F);
        int cy2 = lstTop;
        if (guests.isEmpty()) {
            paintVoid(ui, ax, cy2 + 16, aw, "Nothing yet", "When someone posts, it shows here.", 1);
            // The empty feed counts as 120 px of content for the scroll rail.
            cy2 += 120;
        } else {
            for (StatusPost post : guests) {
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
                // The halo uses the faint ink once the player has viewed the post and the accent
                // otherwise.
                haloDisc(g, fx + 15, fy + 15, 18, post.viewedByUser(ui.ownerId())
                        ? INK_FAINT : HUE);
                paintFaceOn(ui, post.ownerName(), pPhoto, post.ownerId(), fx, fy, 30, bg);
                // A non-blank custom name on the matching contact overrides the name resolved from
                // the post.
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
                // Each feed row advances by a fixed 56 px, the 48 px panel plus spacing.
                cy2 += 56;
            }
        }
        g.pose().popPose();
        semRecorte(ui);
        closeRail(listRail, lstTop, avail, cy2 - lstTop);
        paintTabBar(ui, ax, ay + ah - 32, aw, 32);
        paintPostFlash(ui, ax, ay, aw, ah);
    }

}
