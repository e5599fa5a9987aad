/*
 * Paints and handles taps for several screens of a phone-style messaging app: a full-screen status
 * viewer (the reel), a confirmation card for destructive actions, and an attachment sheet. The
 * `scene` field selects what is shown, and the tap handlers change it. The reel paint and tap
 * methods share `reelAuthorId`, `reelFansOpen` and `reelReplyField`, and must use the same layout
 * numbers. A destructive action runs in a fixed order: `askFirst` records the action and the scene
 * to return to, `paintAsk`/`tapAsk` show the card, and `runPeril` acts using the `picked*` fields
 * set before `askFirst` was called.
 */
package fab.celular.gui.apps;

import fab.celular.client.DeviceClient;
import fab.celular.data.ContactView;
import fab.celular.data.chat.GroupView;
import fab.celular.data.chat.StatusPost;
import fab.celular.data.chat.ThreadView;
import fab.celular.gui.AppContext;
import fab.celular.gui.Fonts;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_310;
import net.minecraft.class_332;

public final class MessagesApp extends AppScreen {

    /**
     * Colour palette, as ARGB ints, used by every painter below.
     */
    private int PANE = -15065302;
    private int PANE_HI = -14407112;
    private int INK = -657413;
    private int INK_SOFT = -6050628;
    private int HUE = -14227838;
    private int ON_HUE = -16052202;
    private int DANGER = -42401;

    /**
     * Each scene carries a `rail` number and a `modal` flag; the one-argument constructor sets
     * `modal` to false.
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

        final int rail;
        final boolean modal;

        Scene(int rail) { this(rail, false); }

        Scene(int rail, boolean modal) {
            this.rail = rail;
            this.modal = modal;
        }
    }

    // destructive actions that go through the confirmation card first
    private enum Peril { DROP_MSG, DROP_POST, KICK, QUIT_CREW }

    private Scene scene = Scene.INBOX;
    private UUID openCrewId = null;
    private UUID pickedMsgId = null;
    private boolean pickedMsgInCrew = false;
    private UUID pickedMsgCrewId = null;
    private String pickedMsgNumber = null;
    private UUID pickedMemberId = null;
    private UUID reelAuthorId = null;
    private Peril periling = null;
    private String perilText = "";
    private Scene perilBackScene = Scene.INBOX;

    private PillField reelReplyField = null;

    private boolean reelFansOpen = false;

    /**
     * Nine background tones for text-only statuses, indexed by `toneOfPost`.
     */
    private static final int[] FEED_TONES = {
        -14801870, -13808754, -12682246, -9679888,
        -6599184, -2079620, -1546933, -1005253, -15554945
    };

    /**
     * Painters keyed by scene; `paintUnderlay` looks them up to draw the screen behind an overlay.
     */
    private final EnumMap<Scene, Brush> brushes = new EnumMap<>(Scene.class);

    /**
     * Draws the status of `reelAuthorId` in this order: background, lifetime gauge, author header,
     * body (photo, large text, or a placeholder), then a bottom bar. The bar shows stats for your
     * own post and a reply field with buttons for anyone else's. If the post is gone, it switches
     * back to FEED and draws nothing.
     */
    private void paintReel(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        class_332 gfx = ui.graphics();
        StatusPost sp = postOf(ui, reelAuthorId);
        if (sp == null) { scene = Scene.FEED; return; }
        boolean selfPost = sp.ownerId().equals(ui.ownerId());
        boolean withPic = sp.photo() != null && !sp.photo().isBlank();
        String text = sp.text() == null ? "" : sp.text();
        boolean wordsOnly = !withPic && !text.isBlank();
        // Only text-only posts get a palette tone; photo and empty posts sit on opaque black.
        int sheetTint = wordsOnly ? toneOfPost(sp) : 0xFF000000;
        gfx.method_25294(ax, ay, ax + aw, ay + ah, sheetTint);

        // remaining-lifetime gauge: the post fades out over one in-game day
        final int gaugeH = 4;
        // With no client world loaded, the post's own time is used, so its age is zero and the
        // gauge shows full.
        long tickNow = class_310.method_1551().field_1687 != null
            ? class_310.method_1551().field_1687.method_8510() : sp.gameTime();
        long oldness = Math.max(0L, tickNow - sp.gameTime());
        // Example: a post 6000 ticks old gives 1 - 6000/24000 = 0.75; ages of 24000 or more clamp
        // to 0.
        float leftFrac = Math.max(0f, 1f - oldness / 24000.0f);
        // Example: aw = 200 gives a 176 px gauge, and leftFrac 0.75 fills 132 px.
        int gaugeW = aw - 24;
        int gaugeFill = (int) (gaugeW * leftFrac);
        pill(gfx, ax + 12, ay + 6, gaugeW, gaugeH, 0x44FFFFFF);
        // The fill is skipped when it is no wider than the gauge is tall, so a sliver too short
        // for its rounded ends is not drawn.
        if (gaugeFill > gaugeH) pill(gfx, ax + 12, ay + 6, gaugeFill, gaugeH, -1);

        int headerY = ay + 16;

        // Takes the photo of the first contact whose id matches the author; for your own post it
        // is replaced by the profile photo.
        String facePic = null;
        for (ContactView ct : ui.snapshot().contacts())
            if (sp.ownerId().equals(ct.contactId())) { facePic = ct.photo(); break; }
        if (selfPost) facePic = ui.snapshot().profilePhoto();
        paintFaceOn(ui, sp.ownerName(), facePic, sp.ownerId(), ax + 12, headerY, 28, sheetTint);

        String displayName = selfPost ? "My status" : nameOfPostAuthor(ui, sp);
        draw(gfx, Fonts.bold(), fit(ui.font(), displayName, aw - 90), ax + 48, headerY + 4, -1);
        draw(ui, agoLabel(sp.gameTime()), ax + 48, headerY + 17, 0xBBFFFFFF);
        disc(gfx, ax + aw - 22, headerY + 14, 13, 0x33FFFFFF);
        crossGlyph(gfx, ax + aw - 26, headerY + 10, -1);

        // 30 px for the own-post stats pill, 44 px for the reply row; `tapReel` repeats these
        // values.
        int bottomBarH = selfPost ? 30 : 44;
        int bodyY = headerY + 36;
        int bodyEnd = ay + ah - bottomBarH - 4;
        if (withPic) {
            // The square is the smaller of the usable width and the body height, centred both ways
            // within the body.
            int shotSide = Math.min(aw - 16, bodyEnd - bodyY);
            int shotX = ax + (aw - shotSide) / 2;
            int shotY = bodyY + (bodyEnd - bodyY - shotSide) / 2;
            blitSquare(ui, saltedKey(sp.ownerId(), 23455062631469872L), sp.photo(), shotX, shotY, shotSide, PANE);

            String note = sp.caption() == null ? "" : sp.caption();
            if (!note.isBlank()) {
                int noteW = aw - 16;
                // The caption is wrapped 12 px inside the box, capped at three rows, and drawn on
                // a dark box resting at the bottom of the body.
                List<String> rows = foldText(ui, note, noteW - 12);
                if (rows.size() > 3) rows = rows.subList(0, 3);
                int stepY = 10;
                int fieldH = rows.size() * stepY + 8;
                int fieldY = bodyEnd - fieldH - 2;
                gfx.method_25294(ax + 8, fieldY, ax + 8 + noteW, fieldY + fieldH, 0x99000000);
                for (int step = 0; step < rows.size(); step++) {
                    int inkW = ui.font().method_1727(rows.get(step));
                    draw(ui, rows.get(step), ax + (aw - inkW) / 2, fieldY + 4 + step * stepY, -1);
                }
            }
        } else if (wordsOnly) {
            // The wrap width is divided by 1.4 because rows are drawn at 1.4 scale; at most six
            // rows, 15 px apart, are centred vertically.
            List<String> rows = foldText(ui, text, (int) ((aw - 40) / 1.4f));
            if (rows.size() > 6) rows = rows.subList(0, 6);
            int stepY = 15;
            int blockH = rows.size() * stepY;
            int firstY = bodyY + (bodyEnd - bodyY - blockH) / 2;
            for (int step = 0; step < rows.size(); step++)
                textoEscaladoNoCentro(gfx, Fonts.bold(), rows.get(step), ax + aw / 2, firstY + step * stepY, 1.4f, -1);
        } else {
            String fallbackMsg = "Empty status";
            int fallbackW = ui.font().method_1727(fallbackMsg);
            draw(ui, fallbackMsg, ax + (aw - fallbackW) / 2, bodyY + (bodyEnd - bodyY) / 2, INK_SOFT);
        }

        int stripY = ay + ah - bottomBarH;
        if (selfPost) {
            int hearts = sp.likeCount();
            int eyes = sp.viewCount();
            pill(gfx, ax + 12, stripY, aw - 24, bottomBarH - 6, blend(sheetTint, 0x000000, 102));
            // Examples: 0 likes and 0 views give "No views yet"; 0 likes and 3 views give "3
            // views"; 1 like and 1 view give "1 like · 1 view".
            String tagText = (hearts == 0 && eyes == 0) ? "No views yet"
                : (hearts == 0) ? eyes + (eyes == 1 ? " view" : " views")
                : hearts + (hearts == 1 ? " like · " : " likes · ") + eyes + (eyes == 1 ? " view" : " views");
            heartGlyph(gfx, ax + 22, stripY + 7, DANGER, hearts > 0);
            draw(gfx, Fonts.bold(), tagText, ax + 38, stripY + 9, -1);
            if (hearts > 0) backGlyph(gfx, ax + aw - 26, stripY + 12, -1);

            if (reelFansOpen && hearts > 0) {
                // Panel height is 15 px per like plus 10, capped at 90. With 7 likes that is
                // min(90, 115) = 90: five names, then "+2 more".
                int fanH = Math.min(90, 15 * hearts + 10);
                int fanY = stripY - fanH - 4;
                roundedPanel(gfx, ax + 12, fanY, aw - 24, fanH, 12, 0xCC05070C, 0);
                int fanRow = fanY + 6;
                int drawn = 0;
                for (UUID fanId : sp.likerList()) {
                    if (drawn >= 5) break;
                    String fanName = likerName(ui, fanId);
                    heartGlyph(gfx, ax + 22, fanRow + 2, DANGER, true);
                    draw(ui, fit(ui.font(), fanName, aw - 60), ax + 38, fanRow + 3, -1);
                    fanRow += 15; drawn++;
                }
                // The remainder uses `likeCount`, not the list size, to count the likers not
                // drawn.
                if (hearts > drawn) draw(ui, "+" + (hearts - drawn) + " more", ax + 22, fanRow + 3, 0xAAFFFFFF);
            }
        } else {
            boolean faved = sp.likedBy(ui.ownerId());

            int loveX = ax + aw - 62;
            int loveY = stripY + 18;
            int goX = ax + aw - 24;
            int goY = stripY + 18;

            int noteX = ax + 12;
            int noteY = stripY + 2;
            int noteH = 32;
            int noteW = loveX - 16 - noteX;
            int capPill = blend(sheetTint, 0x000000, 153);
            pill(gfx, noteX, noteY, noteW, noteH, capPill);
            // Called every frame with the current field bounds; the lines after it still check for
            // a null field.
            needReelReply(ui, noteX + 14, noteY + 11, noteW - 28, 12);
            // The field background is matched to the darkened pill it sits on.
            if (reelReplyField != null) reelReplyField.coverArgb = capPill;
            ghostText(ui, reelReplyField, "Reply…", noteX + 24, noteY + 11, 0x99FFFFFF);

            disc(gfx, loveX, loveY, 15, 0x33FFFFFF);
            heartGlyph(gfx, loveX - 5, loveY - 4, faved ? DANGER : -1, faved);
            // The send disc lights up under the same non-blank test that `tapReel` uses before
            // sending.
            boolean armed = reelReplyField != null && !reelReplyField.method_1882().isBlank();
            disc(gfx, goX, goY, 15, armed ? HUE : 0x33FFFFFF);
            sendGlyph(gfx, goX - 3, goY - 4, armed ? ON_HUE : 0x88FFFFFF);
        }
    }

    /**
     * Consumes every tap by returning true in every path. It checks, in order: close button,
     * own-post stats bar, like and send buttons, the rest of the reply bar, then left, right and
     * middle thirds.
     */
    private boolean tapReel(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        StatusPost sp = postOf(ui, reelAuthorId);
        // If the post has vanished, it clears the author as well as returning to the feed.
        if (sp == null) { scene = Scene.FEED; reelAuthorId = null; return true; }
        boolean selfPost = sp.ownerId().equals(ui.ownerId());
        int headerY = ay + 16;
        // This 28×28 box covers the close disc drawn at radius 13 around (ax+aw-22, headerY+14).
        if (inside(hx, hy, ax + aw - 36, headerY, 28, 28)) { shutReel(ui); return true; }

        if (selfPost) {
            int stripY = ay + ah - 30;
            // Toggles the likers panel only when there is at least one like; otherwise the tap
            // falls through to the thirds logic.
            if (hy >= stripY && hy <= ay + ah && sp.likeCount() > 0) {
                reelFansOpen = !reelFansOpen; return true;
            }
        }

        if (!selfPost) {
            int bottomBarH = 44;
            int stripY = ay + ah - bottomBarH;
            int loveX = ax + aw - 62;
            int loveY = stripY + 18;
            // Uses round hit areas of radius 17 around the 15 px discs, giving a small margin.
            if (Math.hypot(hx - loveX, hy - loveY) <= 17.0) {
                DeviceClient.toggleChatStatusLike(ui.ownerId(), sp.ownerId());
                return true;
            }
            int goX = ax + aw - 24;
            int goY = stripY + 18;
            if (Math.hypot(hx - goX, hy - goY) <= 17.0) {
                // A blank reply is not sent, but the tap is still consumed; after sending, the
                // field is cleared for the next reply.
                if (reelReplyField != null && !reelReplyField.method_1882().isBlank()) {
                    DeviceClient.replyChatStatus(ui.ownerId(), sp.ownerId(), reelReplyField.method_1882());
                    ui.screen().toast("Replied");
                    reelReplyField.method_1852("");
                }
                return true;
            }
            // Taps elsewhere in the reply bar are swallowed so they never page or close the reel.
            if (hy >= stripY) return true;
        }

        // left third steps back, right third steps forward, middle third closes
        List<StatusPost> reel = selfPost ? List.of(sp) : guestPosts(ui);
        if (reel.size() > 1) {
            int pos = -1;
            for (int step = 0; step < reel.size(); step++)
                if (reel.get(step).ownerId().equals(reelAuthorId)) { pos = step; break; }
            if (pos >= 0) {
                // Paging clears any typed reply and marks the newly shown post as viewed.
                if (hx < ax + aw / 3.0 && pos > 0) {
                    UUID backId = reel.get(pos - 1).ownerId();
                    reelAuthorId = backId;
                    if (reelReplyField != null) reelReplyField.method_1852("");
                    DeviceClient.markChatStatusViewed(ui.ownerId(), backId);
                    return true;
                }
                if (hx > ax + aw * 2.0 / 3.0 && pos < reel.size() - 1) {
                    UUID fwdId = reel.get(pos + 1).ownerId();
                    reelAuthorId = fwdId;
                    if (reelReplyField != null) reelReplyField.method_1852("");
                    DeviceClient.markChatStatusViewed(ui.ownerId(), fwdId);
                    return true;
                }
            }
        }
        // Example: aw = 210 puts the middle third between 70 and 140. Side taps at either end of
        // the reel land here, fail the test, and do nothing.
        if (hx >= ax + aw / 3.0 && hx <= ax + aw * 2.0 / 3.0) { shutReel(ui); return true; }
        return true;
    }

    /**
     * Resets all reel state and disposes of the reply field through `dropField`, so the next reel
     * starts with a fresh one.
     */
    private void shutReel(AppContext ui) {
        scene = Scene.FEED; reelAuthorId = null; reelFansOpen = false;
        if (reelReplyField != null) { dropField(ui, reelReplyField); reelReplyField = null; }
    }

    /**
     * Resolves a liker's display name in this order: saved contact, then a private thread with a
     * non-blank name whose number `isSpyNumber` rejects, then a group member name, then a status
     * author. If none match, it returns "Someone".
     */
    private static String likerName(AppContext ui, UUID fanId) {
        for (ContactView ct : ui.snapshot().contacts())
            if (fanId.equals(ct.contactId())) return labelOf(ct);
        for (ThreadView talk : ui.snapshot().caixaDeMensagens().privateThreads())
            if (fanId.equals(talk.otherId()) && !isSpyNumber(talk.otherNumber())
                && talk.otherName() != null && !talk.otherName().isBlank())
                return talk.otherName();
        for (GroupView pack : ui.snapshot().caixaDeMensagens().groups()) {
            String known = pack.memberName(fanId);
            if (!known.isBlank()) return known;
        }
        for (StatusPost sp : ui.snapshot().caixaDeMensagens().statuses())
            if (fanId.equals(sp.ownerId())) return sp.ownerName();
        return "Someone";
    }

    /**
     * A non-blank custom contact name wins; otherwise it uses the name carried on the post.
     */
    private static String nameOfPostAuthor(AppContext ui, StatusPost sp) {
        for (ContactView ct : ui.snapshot().contacts())
            if (sp.ownerId().equals(ct.contactId()) && ct.customName() != null && !ct.customName().isBlank())
                return ct.customName();
        return sp.ownerName();
    }

    /**
     * A non-negative colour index wraps with `floorMod`: index 11 gives 11 mod 9 = 2. Otherwise
     * the tone comes from a hash, so the same author and text always get the same tone.
     */
    private static int toneOfPost(StatusPost sp) {
        if (sp.bgColorIndex() >= 0)
            return FEED_TONES[Math.floorMod(sp.bgColorIndex(), FEED_TONES.length)];
        // XORs both halves of the author id with the text hash; null text contributes 0.
        long hashBits = sp.ownerId().getMostSignificantBits() ^ sp.ownerId().getLeastSignificantBits()
                ^ (sp.text() == null ? 0L : sp.text().hashCode());
        // Folds the 64-bit value into 32 bits; `floorMod` keeps the index in 0..8 even when the
        // int is negative.
        int pos = Math.floorMod((int) (hashBits ^ (hashBits >>> 32)), FEED_TONES.length);
        return FEED_TONES[pos];
    }

    /**
     * Stores what `runPeril` will do, the warning to show, and where to return on cancel, then
     * opens the ASK scene.
     */
    private void askFirst(Peril action, String message, Scene backScene) {
        periling = action; perilText = message; perilBackScene = backScene; scene = Scene.ASK;
    }

    /**
     * Groups the group-chat scenes with the overlays that can open from them.
     */
    private static final EnumSet<Scene> CREW_SCENES = EnumSet.of(
        Scene.CREW, Scene.CREW_INFO, Scene.CREW_INVITE, Scene.CREW_RENAME, Scene.CREW_MEMBER,
        Scene.MSG_MENU, Scene.MSG_TWEAK, Scene.CLIP, Scene.RELAY, Scene.ASK);

    /**
     * Only these scenes can be drawn behind an overlay; any other back scene is drawn with the
     * INBOX painter.
     */
    private static final EnumSet<Scene> UNDERLAYS = EnumSet.of(
        Scene.SOLO, Scene.CREW, Scene.CREW_INFO, Scene.FEED);

    /**
     * Layout of the attachment sheet: a 36 px header plus three 30 px rows is 126 px, leaving 8 px
     * of bottom margin in the 134 px panel.
     */
    private static final int CLIP_HEAD_H = 36;
    private static final int CLIP_ROW_H = 30;
    private static final int CLIP_PANEL_H = 134;

    private static final int CARD_AV_D = 72;
    private static final int CARD_BTN_H = 34;
    private static final int CARD_BTN_STEP = 42;

    private static final int CREW_HEAD_H = 50;
    private static final int PREF_ROW_H = 34;
    private static final int PREF_SECTION_H = 22;
    /**
     * 24 × 60 × 60 seconds at 20 ticks per second gives 1,728,000 ticks.
     */
    private static final long DAY_TICKS = 1_728_000L;
    private static final long TICKS_PER_SEC = 20L;

    private void paintUnderlay(AppContext ui, Scene behind, int ax, int ay, int aw, int ah, int hx, int hy) {
        brushes.get(UNDERLAYS.contains(behind) ? behind : Scene.INBOX)
               .paint(ui, ax, ay, aw, ah, hx, hy);
    }

    /**
     * Draws the return scene, dims it, then draws a centred card up to 250 px wide and 116 px
     * tall. The card holds a warning icon, a title, up to three wrapped rows of `perilText`, and
     * Cancel/Confirm buttons.
     */
    private void paintAsk(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        class_332 gfx = ui.graphics();
        paintUnderlay(ui, perilBackScene, ax, ay, aw, ah, hx, hy);
        overlayVeil(gfx, 0xCC05070C);

        int cardW = Math.min(aw - 28, 250);
        int cardH = 116;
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
        for (int step = 0; step < rows.size(); step++)
            drawCentered(ui, rows.get(step), cardX, cardY + 54 + step * 11, cardW, INK_SOFT);

        // Example: cardW 250 gives actW = 107, Cancel at +14 and Confirm at +129. That is 14 + 107
        // + 8 + 107 + 14 = 250, with an 8 px gap between the buttons.
        int actY = cardY + cardH - 30 - 12;
        int actW = (cardW - 36) / 2;
        int noX = cardX + 14;
        int yesX = cardX + cardW - actW - 14;
        pill(gfx, noX, actY, actW, 30, PANE_HI);
        drawCentered(gfx, Fonts.bold(), "Cancel", noX, actY + 11, actW, INK);
        pill(gfx, yesX, actY, actW, 30, DANGER);
        drawCentered(gfx, Fonts.bold(), "Confirm", yesX, actY + 11, actW, -1);

        // `method_22909` pops the pose stack and stays after all card drawing.
        gfx.method_51448().method_22909();
    }

    /**
     * Recomputes the same card geometry as `paintAsk`, so the two must change together. Only a hit
     * on Confirm runs the action; taps outside the card, on Cancel, or elsewhere on the card
     * return to the saved scene and clear the pending action.
     */
    private boolean tapAsk(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        int cardW = Math.min(aw - 28, 250);
        int cardH = 116;
        int cardX = ax + (aw - cardW) / 2;
        int cardY = ay + (ah - cardH) / 2;
        if (!inside(hx, hy, cardX, cardY, cardW, cardH)) {
            scene = perilBackScene; periling = null; return true; // tap outside aborts
        }
        int actY = cardY + cardH - 30 - 12;
        int actW = (cardW - 36) / 2;
        int noX = cardX + 14;
        int yesX = cardX + cardW - actW - 14;
        if (inside(hx, hy, noX, actY, actW, 30))  { scene = perilBackScene; periling = null; return true; }
        if (inside(hx, hy, yesX, actY, actW, 30)) { runPeril(ui); return true; }
        scene = perilBackScene; periling = null;
        return true;
    }

    /**
     * Performs the confirmed action, picks the follow-up scene, and always clears `periling` at
     * the end.
     */
    private void runPeril(AppContext ui) {
        if (periling == null) { scene = perilBackScene; return; }
        switch (periling) {
            case DROP_MSG -> {
            // Three routes: a private message whose number `isSpyNumber` accepts is deleted by id
            // alone, a group message by group id, and any other private message by number. The
            // toast and scene change happen even if no route matched.
            if (!pickedMsgInCrew && isSpyNumber(pickedMsgNumber)) {
                DeviceClient.opDeleteChatPrivateMessage(ui.ownerId(), pickedMsgId);
            } else if (pickedMsgInCrew && pickedMsgCrewId != null) {
                DeviceClient.deleteChatGroupMessage(ui.ownerId(), pickedMsgCrewId.toString(), pickedMsgId);
            } else if (!pickedMsgInCrew && pickedMsgNumber != null) {
                DeviceClient.deleteChatPrivateMessage(ui.ownerId(), pickedMsgNumber, pickedMsgId);
            }
            ui.screen().toast("Message deleted");
            pickedMsgId = null;
            // Returns to the open group if there is one, otherwise to the private chat.
            scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
        }
            case DROP_POST -> {
            DeviceClient.sendAction(ui.ownerId(), "chat.status.clear", "");
            ui.screen().toast("Status removed");
            scene = Scene.FEED;
        }
            case KICK -> {
            if (openCrewId != null && pickedMemberId != null) {
                // The payload is the group id and member id joined by "|".
                DeviceClient.sendAction(ui.ownerId(), "chat.group.remove",
                    openCrewId.toString() + "|" + pickedMemberId.toString());
                ui.screen().toast("Removed from group");
            }
            pickedMemberId = null;
            scene = Scene.CREW_INFO;
        }
            case QUIT_CREW -> {
            if (openCrewId != null) {
                GroupView crew = crewOf(ui, openCrewId);
                // Ownership is read before the leave call so the toast can say whether the group
                // was deleted or left.
                boolean wasOwner = crew != null && crew.ownerId().equals(ui.ownerId());
                DeviceClient.leaveChatGroup(ui.ownerId(), openCrewId.toString());
                ui.screen().toast(wasOwner ? "Group deleted" : "You left the group");
                openCrewId = null;
            }
            scene = Scene.INBOX;
        }
            default -> { }
        }
        periling = null;
    }

    /**
     * Draws the current conversation (the group if one is open, otherwise the private chat) and
     * dims it. On top it draws a centred sheet titled "Attach" with three rows: gallery photo,
     * location, and a Cancel label.
     */
    private void paintClip(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        if (openCrewId != null) paintCrew(ui, ax, ay, aw, ah, hx, hy);
        else paintDm(ui, ax, ay, aw, ah, hx, hy);

        class_332 gfx = ui.graphics();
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

        disc(gfx, cardX + 30, actY + CLIP_ROW_H / 2, 12, withAlpha(HUE, 45));
        shutterGlyph(gfx, cardX + 24, actY + CLIP_ROW_H / 2 - 5, HUE);
        draw(gfx, Fonts.bold(), "Photo from Gallery", cardX + 52,
             actY + CLIP_ROW_H / 2 - 4, INK);

        disc(gfx, cardX + 30, actY + CLIP_ROW_H + CLIP_ROW_H / 2, 12, withAlpha(HUE, 45));
        pinGlyph(gfx, cardX + 27, actY + CLIP_ROW_H + CLIP_ROW_H / 2 - 5, HUE);
        draw(gfx, Fonts.bold(), "My location", cardX + 52,
             actY + CLIP_ROW_H + CLIP_ROW_H / 2 - 4, INK);

        draw(gfx, Fonts.bold(), "Cancel", cardX + 52,
             actY + CLIP_ROW_H * 2 + CLIP_ROW_H / 2 - 4, INK_SOFT);

        // Pops the pose stack after the sheet is drawn, as `paintAsk` does.
        gfx.method_51448().method_22909();
    }
}
