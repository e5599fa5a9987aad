/*
 * Draws the messaging app's inbox, status feed and chat header, and switches which scene and tab
 * are showing. The scene, deck and sieve fields pick what gets drawn, while listOff and listRail
 * hold the scroll position that the inbox and feed lists share. Each list is drawn shifted up by
 * listOff inside a clip region, and its content height is then passed to closeRail.
 * pruneStrayFields keeps the text fields in step with the scene by dropping any field whose scene
 * has gone and saving the composer's text first. Rows are matched to their mute, pin and count-pop
 * state by the key that convoTag builds.
 */
package fab.celular.gui.apps;
import fab.celular.client.MarcasDoMensageiro;
import fab.celular.data.ContactView;
import fab.celular.data.chat.GroupView;
import fab.celular.data.chat.StatusPost;
import fab.celular.data.chat.ThreadView;
import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.gui.AppContext;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_332;

/**
 * One screen instance holds every scene's state at once, so any field tied to one scene has to be
 * reset when a different scene opens.
 */
public final class MessagesApp extends AppScreen {

    // ── Colors ──────────────────────────────────────────────────────────────
    private int SHELL       = -15789544;
    /**
     * Colours are stored as packed int literals and passed unchanged to the fill and text calls.
     */
    private int PANE        = -15065302;
    private int PANE_HI     = -14407112;
    private int INK         = -657413;
    private int INK_SOFT    = -6050628;
    private int INK_FAINT   = -8813670;
    /** The accent colour. */
    private int HUE         = -14227838;
    /** Accent used for text and thin rings. */
    private int HUE_INK     = -14227838;
    /** Ink that sits on a full accent fill. */
    private int ON_HUE      = -16052202;
    private int DANGER      = -42401;
    /** Unread count ball. */
    private int PENDING_DOT = -14227838;
    /** Marks a contact that is online right now. */
    private int LIVE        = -13315175;

    // ── Scenes ──────────────────────────────────────────────────────────────
    /** Each scene carries its rail slot and whether it is a modal. */
    public enum Scene {
        /**
         * The number is the rail slot: INBOX, FEED and the other list-level scenes use 0, the
         * conversations use 1, CREW_INFO uses 2 and the overlays use -1.
         */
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

        final int rail;
        final boolean modal;

        /**
         * Scenes built with one argument are never modal; only MSG_MENU, MSG_TWEAK, CREW_MEMBER,
         * ASK and CLIP pass true.
         */
        Scene(int rail) { this(rail, false); }

        Scene(int rail, boolean modal) {
            this.rail = rail;
            this.modal = modal;
        }
    }

    public enum Deck { TALKS, MOMENTS, DIALS }

    /** Inbox filter: every chat, only unread ones, or only groups. */
    public enum Sieve { EVERY, PENDING, CREWS }

    /**
     * The initial values open the app on the inbox, with the chats tab and no filter applied.
     */
    private Scene scene = Scene.INBOX;
    private Deck  deck  = Deck.TALKS;
    private Sieve sieve = Sieve.EVERY;

    /** Who the open DM is with, or null. */
    private String openDmNumber = null;
    /**
     * Group id of the open conversation. openGroup clears openDmNumber when it sets this, so a DM
     * and a group are never open together through that path.
     */
    private UUID   openCrewId   = null;

    /** Scroll rail shared by the list screens. */
    private final Motion.Scroll listRail = new Motion.Scroll();
    /** Scroll rail of the open conversation. */
    private final Motion.Scroll talkRail = new Motion.Scroll();
    /**
     * Vertical offset subtracted when list rows are drawn and hit-tested. Both paintInbox and
     * paintFeed read it.
     */
    private int listOff = 0;

    /** When each bubble first painted. */
    private final HashMap<UUID, Long> bubbleBorn = new HashMap<>();
    /**
     * openGroup clears this together with bubbleBorn, so no per-message marks carry over from one
     * conversation into the next.
     */
    private final HashMap<UUID, Long> readMark = new HashMap<>();

    /**
     * Toggles the inbox search row. While it is true, the filter bar and the list start 38 pixels
     * lower.
     */
    private boolean finderOpen = false;

    private PillField writerField  = null;
    private PillField tweakField = null;
    private PillField dialField = null;
    private PillField crewNameField = null;
    private PillField postField = null;
    private PillField finderField = null;
    /**
     * Set when a conversation opens so that its view lands on the newest messages instead of
     * scroll position 0.
     */
    private boolean jumpToEnd = false;
    private GalleryPhoto postPhoto = null;
    private PillField reelReplyField = null;
    private UUID cardOwnerId = null;
    private PillField cardNameField = null;
    private boolean cardNameEditing = false;
    private boolean talkFinderOpen = false;
    private PillField talkFinderField = null;
    /**
     * These hold the same set instances as the static fields, so mute and pin marks are shared
     * with everything else that reads those sets. The keys come from convoTag.
     */
    private final Set<String> hushed = MarcasDoMensageiro.CALADAS;
    private final Set<String> stuck = MarcasDoMensageiro.FIXADAS;
    /**
     * Holds the composer's text after its field is dropped, so the text outlives the field.
     */
    private String writerDraft = "";

    private record Convo(String ref, String title, String blurb, long stamp,
                         int pending, boolean crew, String faceBits, UUID faceId,
                         int heads, boolean live) {}

    /** Switches to the status deck. */
    public void openStatusTab() { deck = Deck.MOMENTS; scene = Scene.FEED; jumpRail(listRail, 0); }

    /** Switches to the calls deck. */
    public void openCallsTab() { deck = Deck.DIALS; scene = Scene.DIALER; jumpRail(listRail, 0); }

    /** Opens the group conversation with the given id. */
    public void openGroup(UUID groupId) {
        // A null id leaves every field as it was.
        if (groupId == null) return;
        openDmNumber = null;
        openCrewId = groupId;
        scene = Scene.CREW;
        // Resets the conversation's scroll to the top, and jumpToEnd then asks for a move to the
        // end.
        jumpRail(talkRail, 0);
        jumpToEnd = true;
        bubbleBorn.clear();
        readMark.clear();
        resetTalkTrack();
    }

    /**
     * Drops every text field whose scene is no longer showing, keeping the
     * composer's text as a draft, and clears state tied to those scenes.
     */
    private void pruneStrayFields(AppContext ui) {
        // The composer belongs to both SOLO and CREW, so switching between those two keeps it. The
        // draft is read before the field is dropped because the text is gone once the field is
        // nulled. A failure while reading is swallowed, so the field is still dropped.
        if (scene != Scene.SOLO && scene != Scene.CREW && writerField != null) {
            try { writerDraft = writerField.method_1882(); } catch (Throwable t) { }
            dropField(ui, writerField); writerField = null;
        }
        if (scene != Scene.MSG_TWEAK && tweakField != null) { dropField(ui, tweakField); tweakField = null; }
        if (scene != Scene.START && dialField != null) { dropField(ui, dialField); dialField = null; }
        // One name field serves both the new-group and rename scenes, so it survives a move
        // between them.
        if (scene != Scene.CREW_NEW && scene != Scene.CREW_RENAME && crewNameField != null) {
            dropField(ui, crewNameField); crewNameField = null;
        }
        if (scene != Scene.POST && postField != null) { dropField(ui, postField); postField = null; }
        if (scene != Scene.REEL && reelReplyField != null) { dropField(ui, reelReplyField); reelReplyField = null; }
        // The card name field also goes when editing stops, even if the CARD scene is still
        // showing.
        if ((scene != Scene.CARD || !cardNameEditing) && cardNameField != null) { dropField(ui, cardNameField); cardNameField = null; }
        if ((!talkFinderOpen || (scene != Scene.SOLO && scene != Scene.CREW)) && talkFinderField != null) { dropField(ui, talkFinderField); talkFinderField = null; }
        // State that is not a field, such as the card owner and the attached photo, is cleared
        // here too, so reopening those scenes starts empty.
        if (scene != Scene.CARD && cardOwnerId != null) { cardOwnerId = null; }
        if (scene != Scene.POST && postPhoto != null) { postPhoto = null; }
        if ((scene != Scene.INBOX || !finderOpen) && finderField != null) { dropField(ui, finderField); finderField = null; }
    }

    private void paintInbox(AppContext ui, int x, int y, int w, int h, int mx, int my) {
        class_332 g = ui.graphics();
        List<Convo> convs = gatherConvos(ui);
        int pendingTotal = 0;
        // This counts chats with any unread messages, not messages. For example, three chats
        // holding 5, 0 and 2 unread give "3 chats · 2 unread".
        for (Convo c : convs) if (c.pending() > 0) pendingTotal++;

        // ── Headline ────────────────────────────────────────────────────────
        drawScaled(g, Fonts.bold(), "Messages", x + 16, y + 10, 1.6f, INK);
        String sub = convs.size() + (convs.size() == 1 ? " chat" : " chats")
                   + " · " + pendingTotal + " unread";
        draw(ui, fit(ui.font(), sub, w - 120), x + 16, y + 31, INK_SOFT);

        // The three header buttons share centre line y+22, and glyphBtnCx places them by their
        // index 0, 1 and 2.
        int cy = y + 22;
        glyphBtn(g, glyphBtnCx(x, w, 0), cy, false, mx, my); dotsGlyph(g, glyphBtnCx(x, w, 0), cy, INK);
        // + starts a new chat.
        glyphBtn(g, glyphBtnCx(x, w, 1), cy, true, mx, my); plusGlyph(g, glyphBtnCx(x, w, 1) - 5, cy - 5, HUE);
        // The lens carries the accent while the finder is open.
        glyphBtn(g, glyphBtnCx(x, w, 2), cy, finderOpen, mx, my); lensGlyph(g, glyphBtnCx(x, w, 2) - 4, cy - 4, finderOpen ? HUE : INK);

        int searchY = y + 48;
        if (finderOpen) {
            int fx = x + 14, fy = searchY, fw = w - 28, fh = 32;
            pill(g, fx, fy, fw, fh, PANE_HI);
            lensGlyph(g, fx + 12, fy + 12, INK_SOFT);
            // The field is only created while INBOX is the current scene. This matches
            // pruneStrayFields, which drops it under any other scene or when the finder closes.
            if (scene == Scene.INBOX) needFinderField(ui, fx + 28, fy + 11, fw - 40, 12);
            ghostText(ui, finderField, "Search chats", fx + 38, fy + 11);
            searchY += 38;
        }

        // ── Sieve ───────────────────────────────────────────────────────────
        paintSieveBar(ui, x, searchY, w, mx, my);

        // ── List ────────────────────────────────────────────────────────────
        int listTop = searchY + 34;
        // The bottom 32 pixels are kept for the tab bar, so the list is clipped above it.
        int listEnd = y + h - 32;
        scissorLogical(ui, x, listTop, x + w, listEnd);
        g.method_51448().method_22903();
        // Rows are laid out in unscrolled coordinates and shifted by -listOff here. That is why
        // the row hit test subtracts listOff from the row's y.
        g.method_51448().method_46416(0.0f, -listOff, 0.0f);

        int ly = listTop;
        if (convs.isEmpty()) {
            // A search counts as active only when the finder field exists and its text is not
            // blank. In that case the empty message changes and null replaces the "New chat"
            // action.
            boolean finding = finderField != null && !finderField.method_1882().isBlank();
            paintVoid(ui, x, ly + 24, w,
                    "All quiet here",
                    finding ? "Nothing matched that search."
                            : "Start a chat with someone online.",
                    0, finding ? null : "New chat");
            // A fixed 150 pixels of content is reserved for the empty panel, so closeRail still
            // receives a non-zero height.
            ly += 150;
        } else {
            for (Convo co : convs) ly = paintInboxRow(ui, x, ly, w, co, mx, my, listTop, listEnd);
            ly += 8;
        }
        g.method_51448().method_22909();
        semRecorte(ui);
        // The content height passed here is the total row height plus the 8-pixel tail, or the
        // reserved empty height.
        closeRail(listRail, listTop, listEnd, ly - listTop);

        // ── Tab bar ─────────────────────────────────────────────────────────
        paintTabBar(ui, x, y + h - 32, w, 32);
    }

    private void paintSieveBar(AppContext ui, int x, int y, int w, int mx, int my) {
        class_332 g = ui.graphics();
        String[] labels = sieveLabels(ui);
        Sieve[] options = { Sieve.EVERY, Sieve.PENDING, Sieve.CREWS };
        int px = x + 14, pw = w - 28, ph = 26;
        pill(g, px, y, pw, ph, PANE);
        // Integer division leaves a remainder, and the last segment absorbs it. For example,
        // pw=172 gives seg=57, so the first two segments are 57 wide and the third is 172-114=58.
        int seg = pw / 3;
        for (int i = 0; i < 3; i++) {
            int sx = px + i * seg, sw = i == 2 ? pw - 2 * seg : seg;
            boolean on = options[i] == sieve;
            if (on) pill(g, sx + 2, y + 2, sw - 4, ph - 4, HUE);
            String t = fit(ui.font(), labels[i], sw - 8);
            drawCentered(ui.graphics(), on ? Fonts.bold() : ui.font(), t,
                    sx, y + (ph - 8) / 2, sw, on ? ON_HUE : INK_SOFT);
        }
    }

    /** Filter labels; "Unread" and "Groups" carry their counts when non-zero. */
    private String[] sieveLabels(AppContext ui) {
        // A chat counts once however many messages it owes, and DMs and groups are added into one
        // total.
        int unread = 0;
        for (ThreadView t : ui.snapshot().caixaDeMensagens().privateThreads())
            if (owedIn(ui, false, t.otherNumber(), t.messages()) > 0) unread++;
        for (GroupView gr : ui.snapshot().caixaDeMensagens().groups())
            if (owedIn(ui, true, gr.groupId().toString(), gr.messages()) > 0) unread++;
        int crews = ui.snapshot().caixaDeMensagens().groups().size();
        return new String[] {
                "All",
                unread > 0 ? "Unread " + unread : "Unread",
                crews > 0 ? "Groups " + crews : "Groups"
        };
    }

    private Sieve sieveHit(double mx, double my, int x, int y, int w) {
        // The vertical band is the bar's 26-pixel height, matching ph in paintSieveBar.
        if (my < y || my >= y + 26) return null;
        int px = x + 14, pw = w - 28;
        if (mx < px || mx >= px + pw) return null;
        int seg = pw / 3;
        // Math.min folds the extra pixels of the wide last segment into index 2. With seg=57, an
        // offset of 171 gives 3, which is clamped to CREWS.
        int i = Math.min(2, (int) ((mx - px) / seg));
        return switch (i) { case 1 -> Sieve.PENDING; case 2 -> Sieve.CREWS; default -> Sieve.EVERY; };
    }

    private int paintInboxRow(AppContext ui, int x, int y, int w, Convo c, int mx, int my, int clipT, int clipB) {
        class_332 g = ui.graphics();
        int rowH = 56;
        // A row only counts as hovered if the cursor is also inside the visible clip band, so rows
        // scrolled behind the header or tab bar cannot light up.
        boolean hot = inside(mx, my, x, y - listOff, w, rowH)
                && my >= clipT && my < clipB;
        // The hover heat is keyed by the chat ref's hash under group 0, so each row eases in and
        // out on its own.
        int fill = rowFill(heatId(0, c.ref().hashCode()), hot);
        boolean down = squeezeOn(ui, hot, x + w / 2, y + rowH / 2);
        roundedPanel(g, x + 12, y + 2, w - 24, rowH - 6, 12, fill, 0);
        int ax2 = x + 24, ay2 = y + (rowH - 36) / 2;
        paintFaceOn(ui, c.title(), c.faceBits(), c.faceId(), ax2, ay2, 36, fill);
        // Only private chats carry a status ring.
        if (!c.crew() && hasLivePost(ui, c.faceId())) ring(g, ax2 + 18, ay2 + 18, 20, 2, HUE);
        // The online dot is drawn as two discs: a larger one in the row fill, then a smaller one
        // in LIVE, which gives a gap around the dot.
        if (c.live()) { disc(g, ax2 + 31, ay2 + 31, 5, fill); disc(g, ax2 + 31, ay2 + 31, 3, LIVE); }

        String ck = convoTag(c.crew(), c.ref());
        boolean muted = hushed.contains(ck), kept = stuck.contains(ck);

        // The time is measured first so the name and badges stop short of it.
        String ago = agoLabel(c.stamp());
        int timeW = ui.font().method_1727(ago);
        drawRight(ui, ago, x + w - 24, y + 14, c.pending() > 0 ? HUE_INK : INK_FAINT);
        // The column is at least 34 pixels (20+14) even for short times, so a narrow label does
        // not let the name spill further right.
        int timeColW = Math.max(timeW, 20) + 14;

        int nameX = x + 68;
        int nameMax = w - 68 - timeColW - 12;

        String line = c.title();
        draw(g, Fonts.bold(), fit(ui.font(), line, nameMax), nameX, y + 14, INK);
        // Badges start just after the name, or at the truncation width if the name was cut short.
        int bx = nameX + Math.min(ui.font().method_1727(line), nameMax) + 5;
        if (c.crew()) {
            String tag = c.heads() + "";
            int bw = ui.font().method_1727(tag) + 10;
            // Each badge is drawn only if it ends before the time column. Otherwise it is skipped,
            // not truncated.
            if (bx + bw < x + w - timeColW) {
                pill(g, bx, y + 13, bw, 11, PANE_HI);
                draw(ui, tag, bx + 5, y + 15, INK_SOFT);
                bx += bw + 4;
            }
        }
        if (kept && bx + 8 < x + w - timeColW) { pinGlyph(g, bx + 1, y + 14, HUE_INK); bx += 10; }
        // The mute glyph is always last, so bx is not advanced after it.
        if (muted && bx + 8 < x + w - timeColW) { hushGlyph(g, bx + 1, y + 14, INK_FAINT); }

        String blurb = c.blurb() == null ? "" : c.blurb();
        draw(g, c.pending() > 0 ? Fonts.bold() : ui.font(),
             fit(ui.font(), blurb, nameMax), nameX, y + 30,
             c.pending() > 0 ? INK : INK_SOFT);

        if (c.pending() > 0) {
            // Unread count ball, scaled by its pop animation.
            String n = c.pending() > 99 ? "99+" : String.valueOf(c.pending());
            int cw = Math.max(16, ui.font().method_1727(n) + 10);
            int cxb = x + w - cw - 24;
            g.method_51448().method_22903();
            Motion.scaleAround(g, cxb + cw / 2f, y + 35, countPop(ck, c.pending()));
            // Muted chats keep the count but draw it in neutral colours in place of the accent.
            pill(g, cxb, y + 28, cw, 14, muted ? PANE_HI : PENDING_DOT);
            drawCentered(ui, n, cxb, y + 31, cw, muted ? INK_SOFT : ON_HUE);
            g.method_51448().method_22909();
        } else { countPop(ck, 0); }
        squeezeOff(ui, down);
        return y + rowH;
    }

    // ── Chat header ─────────────────────────────────────────────────────────

    private void paintCrest(AppContext ui, int x, int y, int w,
                             String title, String rightTag, int rightCol) {
        class_332 g = ui.graphics();
        g.method_25294(x, y, x + w, y + 38, SHELL);
        int cy = y + 19;
        // The chip width follows the font's measurement of "Back", plus 19 pixels for the glyph
        // and left inset and 10 pixels of padding.
        int bw = backChipWidth(ui);
        // The back chip's hover fill eases in.
        boolean onBack = underCursor(x + 8, y + 7, bw, 24);
        float hot = heat(heatId(9, 1), onBack);
        boolean down = squeezeOn(ui, onBack, x + 8 + bw / 2, y + 19);
        // Below 0.01 heat the fill is skipped entirely. Above that, the heat sets the blend amount
        // from 0 to 255 between the shell and the highlight colour.
        if (hot > 0.01f) pill(g, x + 8, y + 7, bw, 24, blend(SHELL, PANE_HI, Math.round(hot * 255)));
        backGlyph(g, x + 20, cy, HUE_INK);
        draw(ui, "Back", x + 27, cy - 4, HUE_INK);
        squeezeOff(ui, down);
        int rw = rightTag == null ? 0 : Fonts.bold().method_1727(rightTag) + 20;
        // Reserve for whichever side is wider, since the title sits in the centre.
        int reserve = Math.max(bw + 16, rw + 12);
        // The title is centred, so the margin is taken on both sides. For example, bw=53 with no
        // right tag gives reserve=69; w=200 then gives tw=62, and the title is fitted to 62/1.2=51
        // pixels because it is drawn at 1.2x scale. The title area never falls below 40 pixels.
        int tw = Math.max(40, w - 2 * reserve);
        textoEscaladoNoCentro(g, Fonts.bold(), fit(ui.font(), title, (int) (tw / 1.2f)), x + w / 2, cy - 6, 1.2f, INK);
        if (rightTag != null)
            drawRight(g, Fonts.bold(), rightTag, x + w - 16, cy - 4, rightCol);
    }

    /** Width of the back chip: glyph, the "Back" label and padding. */
    private static int backChipWidth(AppContext ui) {
        return 19 + ui.font().method_1727("Back") + 10;
    }

    private static boolean onBack(double mx, double my, int x, int y) {
        // The hit area is a fixed 58-by-38 block starting 4 pixels in. It does not use the painted
        // chip's measured width.
        return inside(mx, my, x + 4, y, 58, 38);
    }

    private static boolean onCrestAction(double mx, double my, int x, int y, int w,
            String tag) {
        // The hit area spans the tag's bold width plus 24 pixels at the header's right edge, over
        // the full 38-pixel height.
        int rw = Fonts.bold().method_1727(tag) + 24;
        return inside(mx, my, x + w - rw, y, rw, 38);
    }

    // ── Feed ──────────────────────────────────────────────────────────────────
    private static int feedTop(int y) {
        // This gives y+136 in total. It must match paintFeed's layout: the card at meY=y+48, then
        // the heading at meY+66.
        return y + 48 /*header*/ + 66 /*my status*/ + 22 /*label*/;
    }
    private void paintFeed(AppContext ui, int x, int y, int w, int h, int mx, int my) {
        class_332 g = ui.graphics();
        StatusPost mine = myPost(ui);
        List<StatusPost> guest = guestPosts(ui);

        drawScaled(g, Fonts.bold(), "Status", x + 16, y + 10, 1.6f, INK);
        // For example, two guest posts and a live post of your own read "2 updates · yours is
        // live".
        String meta = guest.size() + (guest.size() == 1 ? " update" : " updates")
                + (mine != null ? " · yours is live" : " · you haven't posted");
        draw(ui, fit(ui.font(), meta, w - 100), x + 16, y + 31, INK_SOFT);
        int cy = y + 22;
        glyphBtn(g, glyphBtnCx(x, w, 0), cy, false, mx, my);
        paintFaceOn(ui, ui.snapshot().ownerName(), ui.snapshot().profilePhoto(), ui.ownerId(),
                glyphBtnCx(x, w, 0) - 10, cy - 10, 20, SHELL);
        glyphBtn(g, glyphBtnCx(x, w, 1), cy, true, mx, my); plusGlyph(g, glyphBtnCx(x, w, 1) - 5, cy - 5, HUE);

        int bottomY = y + h - 32;
        int meY = y + 48;

        // My status card; a halo marks a live post, a + badge invites one.
        roundedPanel(g, x + 12, meY + 4, w - 24, 54, 12, PANE, 0);
        int mx2 = x + 24, myy = meY + 13;
        // The halo is drawn before the face so that it shows as a ring behind the 38-pixel avatar.
        if (mine != null) haloDisc(g, mx2 + 19, myy + 19, 22, HUE);
        paintFaceOn(ui, ui.snapshot().ownerName(), ui.snapshot().profilePhoto(), ui.ownerId(), mx2, myy, 38, PANE);
        if (mine == null) {
            disc(g, mx2 + 34, myy + 34, 8, PANE);
            disc(g, mx2 + 34, myy + 34, 6, HUE);
            plusGlyph(g, mx2 + 30, myy + 30, ON_HUE);
        }
        draw(g, Fonts.bold(), "My status", x + 74, meY + 20, INK);
        if (mine != null) {
            String raw = postText(mine);
            // A post whose text is blank is shown as a photo post.
            String prev = raw.isBlank() ? "Photo posted" : fit(ui.font(), raw, w - 150);
            draw(ui, prev, x + 74, meY + 34, INK_SOFT);
            int likes = mine.likeCount();
            if (likes > 0) {
                heartGlyph(g, x + w - 74, meY + 18, DANGER, true);
                draw(ui, String.valueOf(likes), x + w - 62, meY + 19, INK);
            }
            // Delete button.
            int dx = x + w - 44, dyy = meY + 14;
            // The delete disc uses DANGER at alpha 40, with the cross drawn on top in full DANGER.
            disc(g, dx + 11, dyy + 11, 11, withAlpha(DANGER, 40));
            crossGlyph(g, dx + 7, dyy + 7, DANGER);
        } else {
            draw(ui, "Tap to post something", x + 74, meY + 34, INK_SOFT);
        }

        // Recent guest list
        int headingY = meY + 66;
        draw(g, Fonts.bold(), "Recent updates", x + 16, headingY + 6, INK_SOFT);

        int listTop = feedTop(y);
        int listEnd = bottomY;
        scissorLogical(ui, x, listTop, x + w, listEnd);
        g.method_51448().method_22903();
        g.method_51448().method_46416(0.0f, -listOff, 0.0f);
        int ly = listTop;
        if (guest.isEmpty()) {
            paintVoid(ui, x, ly + 16, w,
                    "Nothing yet",
                    "When someone posts, it shows here.", 1);
            ly += 120;
        } else {
            for (StatusPost p : guest) {
                // The author's photo from the contact list.
                String f = null;
                // This is a linear search of the contacts for each post. If nothing matches, f
                // stays null.
                for (ContactView cv : ui.snapshot().contacts())
                    if (p.ownerId().equals(cv.contactId())) { f = cv.photo(); break; }
                int rowH = 48;
                // The hover test subtracts listOff because the rows are drawn inside the shifted
                // transform. Unlike the inbox, it does not check the clip bounds.
                boolean hot = underCursor(x + 12, ly + 3 - listOff, w - 24, rowH);
                int fill = rowFill(heatId(1, p.ownerId().hashCode()), hot);
                boolean down = squeezeOn(ui, hot, x + w / 2, ly + 28);
                roundedPanel(g, x + 12, ly + 3, w - 24, rowH, 12, fill, 0);
                int ax = x + 24, ay2 = ly + 12;
                haloDisc(g, ax + 15, ay2 + 15, 18,
                        p.viewedByUser(ui.ownerId()) ? INK_FAINT : HUE);
                paintFaceOn(ui, p.ownerName(), f, p.ownerId(), ax, ay2, 30, fill);
                // A saved contact name beats the owner's name.
                String who = nameForNumber(ui, null, p.ownerName());
                // A non-blank saved name on the matching contact replaces the default name. The
                // first match wins.
                for (ContactView cv : ui.snapshot().contacts())
                    if (p.ownerId().equals(cv.contactId())
                            && cv.customName() != null && !cv.customName().isBlank()) { who = cv.customName(); break; }
                draw(g, Fonts.bold(), fit(ui.font(), who, w - 120), x + 66, ly + 16, INK);
                String prev = postText(p);
                String text = prev.isBlank() ? "Photo" : fit(ui.font(), prev, w - 120);
                draw(ui, text, x + 66, ly + 30, INK_SOFT);
                drawRight(ui, agoLabel(p.gameTime()), x + w - 24, ly + 16, INK_FAINT);
                squeezeOff(ui, down);
                // Rows advance by 56 pixels: 48 for the row plus 8 of spacing.
                ly += 56;
            }
        }
        g.method_51448().method_22909();
        semRecorte(ui);
        closeRail(listRail, listTop, listEnd, ly - listTop);
        paintTabBar(ui, x, y + h - 32, w, 32);

        // The post flash is drawn last, after the transform is restored and the clip is cleared,
        // so it sits on top of the unscrolled screen.
        paintPostFlash(ui, x, y, w, h);
    }
}
