package com.lanvotro.gui.apps;

import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.MarcasDoMensageiro;
import com.lanvotro.data.ContactView;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.chat.ChatMessage;
import com.lanvotro.data.chat.ChatRegras;
import com.lanvotro.data.chat.ThreadView;
import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class MessagesApp extends AppScreen {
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
    private int DANGER = -42401;
    private int LIVE = -13315175;

    /** Which screen of the messages app is showing. <code>rail</code> is the
        rail index the scene belongs to (-1 for none); <code>modal</code> marks
        scenes shown as a modal. */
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
        Scene(int rail)                 { this(rail, false); }
        Scene(int rail, boolean modal)  { this.rail = rail; this.modal = modal; }
    }

    private Scene scene = Scene.INBOX;
    private String openDmNumber = null;
    /** Cursor position — drives the hover heat. */
    private int curMx = -999, curMy = -999;
    /** Scroll state of the open thread. */
    private final Motion.Scroll talkRail = new Motion.Scroll();

    /** Scroll offsets of the list screens and of the open thread. */
    private int listOff   = 0;
    private int talkOff   = 0;
    /** Drives the send button's pop animation. */
    private final Motion.Timer sendKick = new Motion.Timer();

    /** The composer field. */
    private PillField writerField = null;
    /** When the "Posted" overlay started (ms); 0 when none is showing. */
    private long postFlashAt = 0;
    /** The open thread's toggled in-chat search bar. */
    private boolean talkFinderOpen = false;
    private PillField talkFinderField = null;
    private final Set<UUID> savedMsgs = MarcasDoMensageiro.FAVORITAS; // shared set of starred messages
    /** A photo attached to the composer, waiting to be sent. */
    private GalleryPhoto outboundPhoto = null;

    private static void haloDisc(GuiGraphics gfx, int hub, int flow, int rad, int color) {
        disc(gfx, hub, flow, rad, color);
    }

    /** paintPostFlash — shown for ~1.1s right after a post goes out: a dark
        veil, a check disc and a "Posted" label that fade in, hold, then fade out. */
    private void paintPostFlash(AppContext ui, int ax, int ay, int aw, int ah) {
        long since = System.currentTimeMillis() - postFlashAt;
        // The zero check comes first, so an unset start time never paints even if the clock
        // difference happens to be small.
        if (postFlashAt == 0 || since > 1100) return;
        GuiGraphics gfx = ui.graphics();
        float veil; // 0..1 — ramps up fast, holds, fades out
        // Three phases over 1100ms: a 200ms ramp (100ms gives 0.5), a hold up to 800ms, then a
        // 300ms fade (950ms gives 0.5, 1100ms gives 0).
        if (since < 200) veil = since / 200f;
        else if (since < 800) veil = 1f;
        else veil = Math.max(0, 1f - (since - 800) / 300f);
        // Alpha peaks at 220, not 255, so the screen behind stays faintly visible; at 500ms veil
        // is 1 and the fill is 0xDC000000. The mask keeps the shift from spilling sign bits into
        // the colour.
        int alpha = (int) (veil * 220) & 0xFF;
        int fill = alpha << 24;
        gfx.fill(ax, ay, ax + aw, ay + ah, fill);
        int hub = ax + aw / 2, flow = ay + ah / 2;
        int rad = 20;
        // Only the alpha follows the veil; the low 24 bits keep the hue's RGB, so the disc fades
        // with the veil instead of changing colour.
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
        List<DeviceClient.RecentCall> calls = DeviceClient.recentCalls();
        List<ContactView> contacts = new ArrayList<>(ui.snapshot().contacts());
        int online = 0;
        for (ContactView c : contacts) if (c.online()) online++;

        drawScaled(gfx, Fonts.bold(), "Calls", ax + 16, ay + 10, 1.6f, INK);
        draw(ui, calls.size() + (calls.size() == 1 ? " recent call" : " recent calls")
                        + " · " + online + " online",
                ax + 16, ay + 31, INK_SOFT);

        int listY = ay + 48, listB = ay + ah - 32;
        scissorLogical(ui, ax, listY, ax + aw, listB);
        gfx.pose().pushPose();
        gfx.pose().translate(0, -listOff, 0);
        int row = listY;

        if (!calls.isEmpty()) {
            draw(gfx, Fonts.bold(), "Recent", ax + 16, row + 5, INK_SOFT);
            row += 22;
            for (DeviceClient.RecentCall cl : calls) {
                boolean miss = cl.missed();
                boolean video = "video".equalsIgnoreCase(cl.kind());
                // Rows are painted in translated space, but the cursor is in screen space, so the
                // hit box is shifted up by listOff to match where the row actually appears.
                boolean rh = underCursor(ax + 12, row + 3 - listOff, aw - 24, 40);
                // The call's timestamp is cast to int to form a hover key; two calls whose
                // truncated times collide would share one hover heat.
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
                // A call stamped in the future gives a negative count, which falls into "just
                // now".
                long mins = (System.currentTimeMillis() - cl.whenMs()) / 60000;
                // Under 60 minutes shows minutes, otherwise whole hours, so 125 minutes reads "2h
                // ago"; there is no day unit, so old calls show large hour counts.
                String when = mins < 1 ? "just now" : mins < 60 ? mins + " min ago"
                        : (mins / 60) + "h ago";
                draw(ui, (miss ? "Missed · " : video ? "Video · " : "Voice · ") + when,
                        kx + 14, row + 26, miss ? DANGER : INK_SOFT);
                // A labelled "Call back" pill.
                int cbw = ui.font().width("Call back") + 16;
                pill(gfx, ax + aw - 24 - cbw, row + 14, cbw, 18, withAlpha(HUE, 45));
                draw(ui, "Call back", ax + aw - 16 - cbw, row + 19, HUE_INK);
                row += 48;
            }
        }
        draw(gfx, Fonts.bold(), "Contacts", ax + 16, row + 5, INK_SOFT);
        row += 22;
        if (contacts.isEmpty()) {
            paintVoid(ui, ax, row + 16, aw, "No contacts",
                    "Save contacts to make calls.", 2);
        } else {
            for (ContactView c : contacts) {
                // A blank custom name falls back to the formatted number, so every row has a
                // label.
                String who = c.customName().isBlank() ? Numbers.formatar(c.number())
                        : c.customName();
                boolean rh = underCursor(ax + 12, row + 3 - listOff, aw - 24, 40);
                int fill = rowFill(heatId(2, c.contactId().hashCode()), rh);
                boolean press = squeezeOn(ui, rh, ax + aw / 2, row + 24);
                roundedPanel(gfx, ax + 12, row + 3, aw - 24, 40, 12, fill, 0);
                paintFaceOn(ui, who, c.photo(), c.contactId(), ax + 24, row + 9, 30, fill);
                if (c.online()) {
                    // The disc in the row fill is drawn first so the green dot has a ring that
                    // separates it from the face.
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
        // The pop and the scissor reset must mirror the push and the clip above, or the tab bar
        // would be scrolled and clipped too.
        gfx.pose().popPose();
        semRecorte(ui);
        paintTabBar(ui, ax, ay + ah - 32, aw, 32);
    }

    /** The saved contact's photo for a call log row, or null. */
    private static String photoOfContact(AppContext ui, UUID otherId) {
        // Returns null when there is no id or no snapshot, which callers pass on as "no photo".
        if (otherId == null || ui.snapshot() == null) return null;
        for (ContactView c : ui.snapshot().contacts())
            if (otherId.equals(c.contactId())) return c.photo();
        return null;
    }

    /** A tiny video-camera glyph — body + forward lens. */
    private static void camGlyph(GuiGraphics gfx, int hub, int flow, int color) {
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
        gfx.fill(ax, ay, ax + aw, ay + 46, SHELL);
        int midY = ay + 23;
        glyphBtn(gfx, ax + 20, midY, false);
        backGlyph(gfx, ax + 22, midY, INK);
        paintFaceOn(ui, name, photo, faceId, ax + 36, ay + 8, 30, SHELL);
        if (subLive) { disc(gfx, ax + 62, ay + 8 + 26, 5, SHELL); disc(gfx, ax + 62, ay + 8 + 26, 3, LIVE); }
        int tx = ax + 74;
        // Each action button reserves 26px on the right, so with four actions the name gets aw
        // minus 8 minus 104 after the left inset.
        int tRight = ax + aw - 8 - actionCount * 26;
        draw(gfx, Fonts.bold(), fit(ui.font(), name, tRight - tx), tx, ay + 11, INK);
        // The caption also gives up the chip's width plus a 6px gap when the chip shows, and never
        // shrinks below 20px, so it may overlap on very narrow panes.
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
        // The 104 equals four 26px action slots, so the chip sits just left of a four-button
        // header; a header with a different actionCount would not line up with it.
        return ax + aw - 8 - 104 - saveChipWidth(ui) - 4;
    }

    /** paintWriter — the composer row (photo+ / typing pill / send).
        Paint only; hit tests stay in the caller. */
    private void paintWriter(AppContext ui, int ax, int ay, int aw, int ah, boolean composing) {
        GuiGraphics gfx = ui.graphics();
        int footY = ay + ah - 44;
        gfx.fill(ax, footY, ax + aw, footY + 44, SHELL);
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
        // The text field is created only for the chat scenes; elsewhere writerField may stay null,
        // and the placeholder call is reached with it either way.
        if (scene == Scene.SOLO || scene == Scene.CREW) needWriterField(ui, ax + 52, footY + 18, aw - 116, 12);
        ghostText(ui, writerField, "Message", ax + 62, footY + 18);
        int scx = ax + aw - 26, scy = footY + 22;
        // The send button pops, overshoots and settles after a send.
        float pop = sendKick.running(240) ? 0.74f + 0.26f * sendKick.t(240, Motion.OUT_BACK) : 1f;
        // Hover is a circle of radius 18 around the send button, matching the disc drawn below,
        // and it adds at most 5% scale.
        float hv = heat(24141, Math.hypot(curMx - scx, curMy - scy) <= 18);
        gfx.pose().pushPose();
        Motion.scaleAround(gfx, scx, scy, pop * (1f + 0.05f * hv));
        disc(gfx, scx, scy, 18, composing ? HUE : withAlpha(HUE, 70));
        sendGlyph(gfx, ax + aw - 29, footY + 18, composing ? ON_HUE : withAlpha(ON_HUE, 130));
        gfx.pose().popPose();
    }

    /** paintDm — one direct conversation: header with actions, optional
        in-chat search bar, the composer (or a view-only footer for moderation
        threads) and the scrolling thread of bubbles. */
    private void paintDm(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        GuiGraphics gfx = ui.graphics();
        ThreadView dm = dmOf(ui, openDmNumber);
        String title;
        String sub;
        String photo = null;
        UUID faceId = null;
        boolean liveCaption = false;
        if (dm != null) {
            title = nameForNumber(ui, dm.otherNumber(), dm.otherName());
            // The first contact whose number matches supplies the photo, face id and online flag;
            // without a match the header shows no photo and a "seen" caption.
            for (ContactView cv : ui.snapshot().contacts()) {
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
        // Moderation numbers are never offered for saving, and a thread that does not exist yet
        // shows no chip.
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
        int topLid = ay + 46;
        if (talkFinderOpen) {
            pill(gfx, ax + 14, ay + 46, aw - 28, 32, PANE_HI);
            lensGlyph(gfx, ax + 26, ay + 58, INK_SOFT);
            if (scene == Scene.SOLO || scene == Scene.CREW)
                needTalkFinder(ui, ax + 42, ay + 57, aw - 68, 12);
            ghostText(ui, talkFinderField, "Search in chat", ax + 52, ay + 57);
            topLid = ay + 84;
        }
        // Opening a conversation marks it read (not for moderation threads).
        if (dm != null && !isSpyNumber(openDmNumber)) settleRead(ui, false, openDmNumber, dm.messages());
        int composerY = ay + ah - 44;
        // An attached photo alone counts as composing, so the send button lights up with an empty
        // text field.
        boolean composing = (writerField != null && !writerField.getValue().isBlank()) || outboundPhoto != null;
        if (isSpyNumber(openDmNumber)) {
            // Moderation threads are read-only: no composer.
            paintViewOnly(ui, ax, ay, aw, ah);
        } else {
            paintWriter(ui, ax, ay, aw, ah, composing);
        }

        // The thread, clipped between the header and the composer.
        int thrY = topLid + 2, thrBot = composerY - 2;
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
        if (dm != null) {
            // The sentinel guarantees the first shown message always gets a date chip.
            long lastDay = Long.MIN_VALUE;
            for (ChatMessage m : dm.messages()) {
                if (!chatQ.isEmpty() && !msgHits(m, chatQ)) continue;
                long day = dayOf(m.gameTime());
                // Day chips are placed only among messages that pass the filter, so search results
                // keep their own date headings.
                if (day != lastDay) { mY = paintDateChip(ui, ax, mY, aw, day); lastDay = day; }
                // The current Y is copied into a local because the lambda below may only capture
                // values that do not change.
                int bubY = mY;
                boolean mine = m.senderId().equals(me);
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

        // The content height is measured from the thread's top, so a short thread gives a small
        // height that the rail clamps.
        closeRail(talkRail, thrY, thrBot, mY - thrY);
        List<ChatMessage> msgs = dm == null ? List.<ChatMessage>of() : dm.messages();
        keepAtEnd(thrY, thrBot, mY - thrY, msgs);
        // A key prefixed with "p:" names this direct thread when asking for older history; the
        // last flag says a search is active.
        if (dm != null) wantHistory(ui, "p:" + dm.otherNumber(), msgs, !chatQ.isEmpty());
    }

    /** A bubble is never wider than this share of the pane. */
    private static int ballMaxWidth(int aw) { return aw * 72 / 100; }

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
        // Only the high half is mixed with the salt, so the same id and salt always give the same
        // key, and different salts give different keys for one id.
        return new UUID(base.getMostSignificantBits() ^ salt, base.getLeastSignificantBits());
    }

    /** The wrapped rows a bubble paints, within its padded text width. */
    private static List<String> ballRows(AppContext ui, String text, int ballMax) {
        // The 24px cut leaves room for the bubble's padding, so wrapped text never touches the
        // edges.
        return foldText(ui, text, ballMax - 24);
    }

    /** blitSquare — one square photo onto screen, or a flat fallback box
        when the texture is missing or anything throws. */
    private static void blitSquare(AppContext ui, UUID texKey, String b64,
                                   int ax, int ay, int side, int miss) {
        try {
            ResourceLocation rl = ui.screen().cacheDeTextura().getOrCreate(texKey, b64);
            if (rl == null) box(ui.graphics(), ax, ay, side, side, miss);
            else ui.graphics().blit(rl, ax, ay, 0.0F, 0.0F, side, side, side, side);
        } catch (Throwable t) { box(ui.graphics(), ax, ay, side, side, miss); }
    }

    /** paintBubble — mine on the right, theirs on the left. Returns the Y
        below this bubble (including the reactions row). */
    private int paintBubble(AppContext ui, int ax, int ay, int aw, ChatMessage msg, boolean mine, int hx, int hy) {
        // Photo messages have their own layout and return early, so the text sizing below never
        // applies to them.
        if (carriesPhoto(msg)) return paintPhotoBubble(ui, ax, ay, aw, msg, mine);
        GuiGraphics gfx = ui.graphics();
        int fill = mine ? MINE_FILL : THEIRS_FILL;
        int ballMax = ballMaxWidth(aw);
        // Measure the wrapped lines first, then size the bubble to the widest one.
        String body = ballText(msg);
        List<String> lines = ballRows(ui, body, ballMax);
        int textW = 0;
        for (String line : lines) textW = Math.max(textW, ui.font().width(line));
        // Short text gives a narrow bubble: one 40px line is 64px wide, capped at the share limit.
        int w = Math.min(ballMax, textW + 24);
        int h = ChatRegras.alturaDaBolha(lines.size());
        String stamp = clockLabel(msg.gameTime());
        String tempo = (msg.isEdited() && !msg.deleted() ? "edited · " : "") + stamp;
        // The stamp is drawn at 0.85 scale, so its width is measured at full size and then scaled,
        // truncated to whole pixels.
        int stampW = (int) (ui.font().width(tempo) * 0.85f);
        boolean showCheck = mine && !msg.deleted();
        boolean showCheckRead = showCheck && msg.isReadByAnyone();
        // A bubble is at least wide enough for the stamp plus room for the ticks, so a one-letter
        // message still holds "edited · 12:00".
        w = Math.max(w, stampW + (showCheck ? 24 : 20)); // the stamp and ticks fit inside the bubble
        int bx = mine ? ax + aw - w - 12 : ax + 12;
        int rowY = ay + 2;
        bubbleShell(gfx, bx, rowY, w, h, fill, mine);
        int textColor = mine ? ON_HUE : INK;
        // Deleted text is dimmed on both sides, but it keeps the side's own colour family.
        int drawIn = msg.deleted() ? (mine ? withAlpha(ON_HUE, 150) : INK_FAINT) : textColor;
        for (int i = 0; i < lines.size(); i++) draw(ui, lines.get(i), bx + 10, rowY + 7 + 11 * i, drawIn);
        // Time stamp (+ edit marker) and read ticks inside the bubble's
        // bottom-right corner.
        int stampCor = mine ? withAlpha(ON_HUE, 170) : INK_FAINT;
        int insetX   = bx + w - 8 - (showCheck ? 11 : 0);
        drawScaled(gfx, ui.font(), tempo, insetX - stampW, rowY + h - 12, 0.85f, stampCor);
        if (showCheck) ticksGlyph(gfx, bx + w - 17, rowY + h - 12, readTint(msg, showCheckRead, stampCor));
        // The star is placed outside the bubble, on the side facing the middle of the pane, so it
        // never covers the text.
        if (savedMsgs.contains(msg.id())) // the star sits outside the bubble
            starGlyph(gfx, mine ? bx - 10 : bx + w + 3, rowY + 4, 0xFFFFC53D);
        int emojiPad = paintReactions(ui, bx, rowY + h, w, msg);
        // The 7px gap and the reactions' height are added so the next bubble starts below the
        // reaction row.
        return ay + h + 7 + emojiPad;
    }

}
