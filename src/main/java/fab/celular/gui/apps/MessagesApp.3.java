/*
 * Draws the screens of an in-game phone's messaging app: a call list with contacts, the header,
 * search strip and composer of a conversation, and the message bubbles. Data comes from the UI
 * snapshot's contacts and threads and from the device client's recent calls. Scrolled content is
 * drawn inside a scissor clip under a vertical translation by listOff or talkOff, so hit tests
 * subtract the same offset to stay in screen coordinates. The instance state is shared by these
 * painters: the current scene, the open conversation number, the lazily created text fields, an
 * attached outbound photo and the set of saved messages. paintDm drives a conversation frame:
 * header, optional finder, read marking, composer or view-only panel, then the date chips and
 * bubbles from paintBubble.
 */
package fab.celular.gui.apps;

import fab.celular.client.DeviceClient;
import fab.celular.client.MarcasDoMensageiro;
import fab.celular.data.ContactView;
import fab.celular.data.Numbers;
import fab.celular.data.chat.ChatMessage;
import fab.celular.data.chat.ChatRegras;
import fab.celular.data.chat.ThreadView;
import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.gui.AppContext;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_2960;
import net.minecraft.class_332;

/**
 * Messages app: conversations, the dialer and the chat bubbles.
 */
public final class MessagesApp extends AppScreen {
    /**
     * Colors below are packed ARGB ints, alpha in the top byte; several painters OR a computed
     * alpha into their low 24 bits.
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
    private int DANGER = -42401;
    private int LIVE = -13315175;

    /**
     * Each screen of the app carries a rail number and a modal flag; the one-argument constructor
     * sets modal to false.
     */
    public enum Scene {
        INBOX(0), FEED(0), DIALER(0), SOLO(1), CREW(1), START(0), CREW_NEW(0),
        CREW_INFO(2), CREW_INVITE(0), CREW_RENAME(-1), MSG_MENU(-1, true), MSG_TWEAK(-1, true),
        POST(-1), REEL(-1), CREW_MEMBER(-1, true), CARD(-1), ASK(-1, true), CLIP(-1, true),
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
    /**
     * The app opens on INBOX; paintWriter and paintDm only create their text fields while this is
     * SOLO or CREW.
     */
    private Scene scene = Scene.INBOX;
    // The open conversation: a DM is identified by the person's number, not a per-device id.
    private String openDmNumber = null;
    /**
     * The cursor starts far off-screen, so the send button's hover test is false until a real
     * position is stored.
     */
    private int curMx = -999;
    private int curMy = -999;
    private final Motion.Scroll talkRail = new Motion.Scroll();
    private int listOff = 0;                     // conversation-list scroll (whole list)
    private int talkOff = 0;                      // talk scroll (all messages)
    private final Motion.Timer sendKick = new Motion.Timer();

    // Composer text fields — created on need, never per frame.
    private PillField writerField = null;
    private long postFlashAt = 0L;
    private boolean talkFinderOpen = false;
    private PillField talkFinderField = null;
    /**
     * This is the same Set object as MarcasDoMensageiro.FAVORITAS, so a star shows for a message
     * only while its id is in that set.
     */
    private final Set<UUID> savedMsgs = MarcasDoMensageiro.FAVORITAS;
    private GalleryPhoto outboundPhoto = null;

    /**
     * Only forwards to disc with the same arguments.
     */
    private static void haloDisc(class_332 gfx, int hub, int flow, int rad, int color) {
        disc(gfx, hub, flow, rad, color);
    }

    /** Short "Posted" confirmation: fades in, holds, then fades out. */
    private void paintPostFlash(AppContext ui, int ax, int ay, int aw, int ah) {
        // postFlashAt of zero means no flash is pending; past 1100 ms the flash is over and
        // nothing is drawn.
        long since = System.currentTimeMillis() - postFlashAt;
        if (postFlashAt == 0L || since > 1100L) return;
        class_332 gfx = ui.graphics();
        float veil;
        // Veil ramps 0 to 1 over the first 200 ms, holds until 800 ms, then falls to 0 over 300
        // ms; at 950 ms it is 1 - 150/300 = 0.5.
        if (since < 200L) veil = since / 200.0f;
        else if (since < 800L) veil = 1.0f;
        else veil = Math.max(0.0f, 1.0f - (since - 800L) / 300.0f);
        // The dark overlay peaks at alpha 220, not 255; at veil 0.5 the byte is 110, and the mask
        // keeps it within one byte before shifting it into the alpha slot.
        int fadeByte = (int) (veil * 220.0f) & 0xFF;
        gfx.method_25294(ax, ay, ax + aw, ay + ah, fadeByte << 24);
        int cx = ax + aw / 2, cy = ay + ah / 2;
        disc(gfx, cx, cy, 20, (int) (veil * 255.0f) << 24 | HUE & 0xFFFFFF);
        checkGlyph(gfx, cx - 5, cy - 4, -1);
        String tag = "Posted";
        int tagW = ui.font().method_1727(tag);
        draw(ui, tag, cx - tagW / 2, cy + 28, (int) (veil * 255.0f) << 24 | 0xFFFFFF);
    }

    private void paintDialer(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        class_332 gfx = ui.graphics();
        List<DeviceClient.RecentCall> calls = DeviceClient.recentCalls();
        List<ContactView> contacts = new ArrayList<>(ui.snapshot().contacts());
        int onLine = 0;
        for (ContactView c : contacts) if (c.online()) onLine++;

        drawScaled(gfx, Fonts.bold(), "Calls", ax + 16, ay + 10, 1.6f, INK);
        draw(ui, calls.size() + (calls.size() == 1 ? " recent call" : " recent calls")
                + " · " + onLine + " online", ax + 16, ay + 31, INK_SOFT);

        int listTop = ay + 48, listBot = ay + ah - 32;
        scissorLogical(ui, ax, listTop, ax + aw, listBot);
        gfx.method_51448().method_22903();
        // Rows are laid out at unscrolled y values and shifted up by listOff here; the matching
        // pop is at the end of the method, before the clip is removed.
        gfx.method_51448().method_46416(0.0F, -listOff, 0.0F);
        int y = listTop;

        // RECENT CALLS.
        if (!calls.isEmpty()) {
            draw(gfx, Fonts.bold(), "Recent", ax + 16, y + 5, INK_SOFT);
            y += 22;
            for (DeviceClient.RecentCall call : calls) {
                boolean missed = call.missed();
                boolean video = "video".equalsIgnoreCase(call.kind());
                // The hit box subtracts listOff because the cursor is in screen space while the
                // row was placed before the translation.
                boolean hov = underCursor(ax + 12, y + 3 - listOff, aw - 24, 40);
                int tint = rowFill(heatId(6, (int) call.whenMs()), hov);
                roundedPanel(gfx, ax + 12, y + 3, aw - 24, 40, 12, tint, 0);
                paintFaceOn(ui, call.name(), photoOfContact(ui, call.participantId()), call.participantId(), ax + 24, y + 9, 30, tint);
                int nameTint = missed ? DANGER : INK;
                draw(gfx, Fonts.bold(), fit(ui.font(), call.name(), aw - 120), ax + 66, y + 13, nameTint);
                int iconX = ax + 66;
                if (video) camGlyph(gfx, iconX, y + 26, missed ? DANGER : INK_SOFT);
                else handsetGlyph(gfx, iconX + 4, y + 29, missed ? DANGER : INK_SOFT);
                // Integer division: 0 minutes gives "just now", 45 gives "45 min ago", 125 gives
                // "2h ago"; larger ages stay in hours.
                long minutesAgo = (System.currentTimeMillis() - call.whenMs()) / 60000;
                String when = minutesAgo < 1 ? "just now" : minutesAgo < 60 ? minutesAgo + " min ago" : (minutesAgo / 60) + "h ago";
                draw(ui, (missed ? "Missed · " : video ? "Video · " : "Voice · ") + when,
                        iconX + 14, y + 26, missed ? DANGER : INK_SOFT);
                // The pill is the label width plus 8 px of padding each side, right-aligned 24 px
                // inside the column.
                int cb = ui.font().method_1727("Call back") + 16;
                pill(gfx, ax + aw - 24 - cb, y + 14, cb, 18, withAlpha(HUE, 45));
                draw(ui, "Call back", ax + aw - 16 - cb, y + 19, HUE_INK);
                y += 48;
            }
        }

        // CONTACTS.
        draw(gfx, Fonts.bold(), "Contacts", ax + 16, y + 5, INK_SOFT);
        y += 22;
        if (contacts.isEmpty()) {
            paintVoid(ui, ax, y + 16, aw, "No contacts", "Save contacts to make calls.", 2);
        } else for (ContactView c : contacts) {
            // A blank custom name falls back to the formatted phone number.
            String dn = c.customName().isBlank() ? Numbers.formatar(c.number()) : c.customName();
            boolean hov = underCursor(ax + 12, y + 3 - listOff, aw - 24, 40);
            int tint = rowFill(heatId(2, c.contactId().hashCode()), hov);
            // The result of squeezeOn is passed to squeezeOff after the row is drawn, so the two
            // calls bracket everything drawn for this row.
            boolean pressed = squeezeOn(ui, hov, ax + aw / 2, y + 24); {
            roundedPanel(gfx, ax + 12, y + 3, aw - 24, 40, 12, tint, 0);
            int px = ax + 24, py = y + 9;
            paintFaceOn(ui, dn, c.photo(), c.contactId(), px, py, 30, tint);
            if (c.online()) {
                disc(gfx, px + 26, py + 26, 5, tint);
                disc(gfx, px + 26, py + 26, 3, LIVE);
            }
            draw(gfx, Fonts.bold(), fit(ui.font(), dn, aw - 110), ax + 66, y + 13, INK);
            draw(ui, c.online() ? "Available now" : "Offline", ax + 66, y + 26, c.online() ? LIVE_INK : INK_SOFT);
            // The two call buttons.
            disc(gfx, ax + aw - 62, y + 24 - 2, 12, withAlpha(HUE, 45));
            camGlyph(gfx, ax + aw - 69, y + 24 - 2, HUE);
            disc(gfx, ax + aw - 34, y + 24 - 2, 12, withAlpha(HUE, 45));
            handsetGlyph(gfx, ax + aw - 41, y + 24 - 9, HUE);
            }
            squeezeOff(ui, pressed);
            y += 48;
        }
        gfx.method_51448().method_22909();
        semRecorte(ui);
        // y - listTop is the full unclipped height of the list, recent calls and contacts
        // together.
        closeRail(listRail, listTop, listBot, y - listTop);
        paintTabBar(ui, ax, ay + ah - 32, aw, 32);
    }

    /** The face photo of a recent-call row, looked up among the contacts by id. */
    private static String photoOfContact(AppContext ui, java.util.UUID contactId) {
        // Returns null when there is no id, no snapshot, or no contact with that id; the first
        // matching contact wins.
        if (contactId == null || ui.snapshot() == null) return null;
        for (ContactView c : ui.snapshot().contacts()) {
            if (contactId.equals(c.contactId())) return c.photo();
        }
        return null;
    }

    /**
     * A 6x6 square body with three one-pixel columns beside it, each taller than the last, forming
     * the lens.
     */
    private static void camGlyph(class_332 gfx, int cx, int cy, int tint) {
        gfx.method_25294(cx - 5, cy - 3, cx + 1, cy + 3, tint);
        for (int i = 0; i < 3; i++) gfx.method_25294(cx + 1 + i, cy - 1 - i, cx + 2 + i, cy + 2 + i, tint);
    }

    // ── The conversation ─────────────────────────────────────────────────────

    /**
     * The top header bar of a talk: back arrow, avatar, name, status line and an
     * optional "Save" chip; room for {@code btnCount} buttons is kept on the right.
     */
    private void paintConvoBar(AppContext ui, int ax, int ay, int aw,
                               String title, String sub, String photo, java.util.UUID photoId, boolean live,
                               boolean canSave, int btnCount) {
        class_332 gfx = ui.graphics();
        int barH = 46;
        gfx.method_25294(ax, ay, ax + aw, ay + barH, SHELL);
        // Centre line of the 46 px bar; the back button, avatar and any right-hand buttons are
        // aligned on it.
        int cy = ay + barH / 2;
        glyphBtn(gfx, ax + 20, cy, false);
        backGlyph(gfx, ax + 22, cy, INK);
        // Face.
        int px = ax + 36;
        paintFaceOn(ui, title, photo, photoId, px, ay + 8, 30, SHELL);
        if (live) {
            disc(gfx, px + 26, ay + 34, 5, SHELL);
            disc(gfx, px + 26, ay + 34, 3, LIVE);
        }
        // Title width is what remains between the text start and the 26 px per button reserved on
        // the right; with ax 0, aw 300 and 4 buttons that is 300 - 8 - 104 - 74 = 114 px.
        draw(gfx, Fonts.bold(), fit(ui.font(), title, ax + aw - 8 - btnCount * 26 - (px + 38)), px + 38, ay + 11, INK);
        int subMax = ax + aw - 8 - btnCount * 26 - (px + 38) - (canSave ? saveChipWidth(ui) + 6 : 0);
        draw(ui, fit(ui.font(), sub, Math.max(20, subMax)), px + 38, ay + 25, live ? LIVE_INK : INK_SOFT);
        // "Save" chip next to the status line — the one-tap adoption of an
        // unknown number.
        if (canSave) {
            int cw = saveChipWidth(ui);
            int tabX = saveChipLeft(ui, ax, aw);
            pill(gfx, tabX, ay + 23, cw, 13, blend(SHELL, HUE, 55));
            draw(ui, "Save", tabX + 7, ay + 25, HUE_INK);
        }
    }

    private static int saveChipWidth(AppContext ui) {
        return ui.font().method_1727("Save") + 14;
    }

    private static int saveChipLeft(AppContext ui, int ax, int aw) {
        // The 104 px equals the 4 x 26 px button reserve paintDm asks for, so the chip sits 4 px
        // left of those buttons.
        return ax + aw - 8 - 104 - saveChipWidth(ui) - 4;
    }

    /** The composer bar at the bottom of a conversation. */
    private void paintWriter(AppContext ui, int ax, int ay, int aw, int ah, boolean armed) {
        class_332 gfx = ui.graphics();
        int barH = 44;
        int py = ay + ah - barH;
        gfx.method_25294(ax, py, ax + aw, py + barH, SHELL);
        // With a photo attached, a strip saying so is drawn in the 22 px just above the composer
        // bar.
        if (outboundPhoto != null) {
            int ph = 22;
            roundedPanel(gfx, ax + 12, py - ph, aw - 24, ph - 4, 9, PANE, 0);
            clipGlyph(gfx, ax + 24, py - ph + 9, HUE);
            draw(ui, "Photo attached", ax + 34, py - ph + 5, HUE_INK);
            crossGlyph(gfx, ax + aw - 28, py - ph + 5, DANGER);
        }
        // The "+" button and the text field.
        disc(gfx, ax + 22, py + 22, 14, PANE_HI);
        plusGlyph(gfx, ax + 17, py + 17, INK_SOFT);
        pill(gfx, ax + 40, py + 4, aw - 92, 36, PANE_HI);
        // The field is created only in a conversation scene; ghostText receives writerField either
        // way.
        if (scene == Scene.SOLO || scene == Scene.CREW) needWriterField(ui, ax + 52, py + 18, aw - 116, 12);
        ghostText(ui, writerField, "Message", ax + 62, py + 18);
        // Send button — pops on send and grows slightly on hover.
        int bxc = ax + aw - 26, byc = py + 22;
        // During the 240 ms kick after a send the button scales from 0.74 back to 1 with an
        // overshoot curve; otherwise it stays at 1.
        float sPop = sendKick.running(240) ? 0.74f + 0.26f * sendKick.t(240, Motion.OUT_BACK) : 1f;
        // Hover is a circle of radius 18 around the button centre, the same radius as the disc
        // drawn below, and at most adds 5% to the scale.
        float sHeat = heat(24141, Math.hypot(curMx - bxc, curMy - byc) <= 18);
        gfx.method_51448().method_22903();
        Motion.scaleAround(gfx, bxc, byc, sPop * (1f + 0.05f * sHeat));
        // When nothing is ready to send, the disc and arrow are drawn translucent instead of
        // hiding the button.
        disc(gfx, bxc, byc, 18, armed ? HUE : withAlpha(HUE, 70));
        sendGlyph(gfx, ax + aw - 29, py + 18, armed ? ON_HUE : withAlpha(ON_HUE, 130));
        gfx.method_51448().method_22909();
    }

    /** A direct conversation: header, messages (newest at the bottom) and composer. */
    private void paintDm(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        class_332 gfx = ui.graphics();
        ThreadView dm = dmOf(ui, openDmNumber);
        String title, sub;
        String photo = null;
        java.util.UUID photoId = null;
        boolean live = false;
        if (dm != null) {
            // The contact lookup matches by phone number and supplies the avatar, its texture id
            // and the online dot.
            title = nameForNumber(ui, dm.otherNumber(), dm.otherName());
            for (ContactView c : ui.snapshot().contacts()) {
                if (dm.otherNumber().equals(c.number())) {
                    photo = c.photo();
                    photoId = c.contactId();
                    live = c.online();
                    break;
                }
            }
            // A moderation thread shows a view-only label instead of presence, whatever the
            // contact's online state.
            sub = isSpyNumber(dm.otherNumber()) ? "Moderation · view only" : live ? "online" : "seen " + seenLabel(dm);
        } else {
            title = nameForNumber(ui, openDmNumber, openDmNumber);
            sub = "tap to start";
        }
        // Save is offered only for an existing thread whose number is not yet a contact and is not
        // a moderation number.
        boolean canSave = dm != null && !contactSaved(ui, dm.otherNumber()) && !isSpyNumber(openDmNumber);
        paintConvoBar(ui, ax, ay, aw, title, sub, photo, photoId, live, canSave, 4);
        // ay + 23 is the vertical centre of the 46 px header drawn by paintConvoBar.
        int hy2 = ay + 23;
        // Header buttons: menu · voice call · video call · search.
        glyphBtn(gfx, glyphBtnCx(ax, aw, 0), hy2, false, hx, hy);
        dotsGlyph(gfx, glyphBtnCx(ax, aw, 0), hy2, INK);
        glyphBtn(gfx, glyphBtnCx(ax, aw, 1), hy2, false, hx, hy);
        handsetGlyph(gfx, glyphBtnCx(ax, aw, 1) - 7, hy2 - 7, INK);
        glyphBtn(gfx, glyphBtnCx(ax, aw, 2), hy2, false, hx, hy);
        camcorderGlyph(gfx, glyphBtnCx(ax, aw, 2) - 6, hy2 - 4, INK);
        // The LENS — message search: lit while the in-chat finder is open.
        glyphBtn(gfx, glyphBtnCx(ax, aw, 3), hy2, talkFinderOpen, hx, hy);
        lensGlyph(gfx, glyphBtnCx(ax, aw, 3) - 4, hy2 - 4, talkFinderOpen ? HUE : INK);
        int headerH = 46;
        if (talkFinderOpen) {
            int ff = ay + 46;
            pill(gfx, ax + 14, ff, aw - 28, 32, PANE_HI);
            lensGlyph(gfx, ax + 26, ff + 12, INK_SOFT);
            if (scene == Scene.SOLO || scene == Scene.CREW) needTalkFinder(ui, ax + 42, ff + 11, aw - 68, 12);
            ghostText(ui, talkFinderField, "Search in chat", ax + 52, ff + 11);
            // The open finder adds a 38 px strip below the header, pushing the message area down.
            headerH += 38;
        }
        // Mark the messages read while the talk is open; the moderation view
        // only observes, so it sends no read receipts.
        if (dm != null && !isSpyNumber(openDmNumber)) {
            // Read marking runs each frame while the talk is open; a moderation view skips it so
            // no receipts are sent.
            settleRead(ui, false, openDmNumber, dm.messages());
        }
        // The 44 px matches paintWriter's bar height, so the message area ends just above the
        // composer.
        int py = ay + ah - 44;
        // The send button is armed by non-blank typed text or by an attached photo alone.
        boolean armed = (writerField != null && !writerField.method_1882().isBlank())
                || outboundPhoto != null;
        if (isSpyNumber(openDmNumber)) {
            paintViewOnly(ui, ax, ay, aw, ah);
        } else {
            paintWriter(ui, ax, ay, aw, ah, armed);
        }
        int top = ay + headerH + 2, bottom = py - 2;
        gfx.method_25294(ax, top, ax + aw, bottom, SHELL);
        scissorLogical(ui, ax, top, ax + aw, bottom);
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(0.0F, -talkOff, 0.0F);
        int y = top + 4;
        java.util.UUID meId = ui.snapshot().ownerId();
        // IN-CHAT FILTER: with the finder open, only the balloons whose text
        // matches are shown.
        String finderQ = talkFinderOpen && talkFinderField != null
                ? talkFinderField.method_1882().trim().toLowerCase(Locale.ROOT) : "";
        if (dm != null) {
            // Starting below any real day makes the first shown message open with a date chip;
            // filtered-out messages produce no chip.
            long lastDay = Long.MIN_VALUE;
            for (ChatMessage msg : dm.messages()) {
                if (!finderQ.isEmpty() && !msgHits(msg, finderQ)) continue;
                // DATE SEPARATOR: a chip at each day turn.
                long day = dayOf(msg.gameTime());
                if (day != lastDay) {
                    y = paintDateChip(ui, ax, y, aw, day);
                    lastDay = day;
                }
                // y is reassigned in the loop, so the lambda gets this effectively final copy of
                // the row's start.
                int yAtStart = y;
                boolean mine = msg.senderId().equals(meId);
                y = withBubbleEntry(ui, msg, yAtStart, () -> paintBubble(ui, ax, yAtStart, aw, msg, mine, hx, hy));
            }
            // y still at its start means no message and no date chip was drawn, so the filter
            // matched nothing.
            if (!finderQ.isEmpty() && y == top + 4) {
                paintVoid(ui, ax, top + 30, aw, "No results",
                        "No messages match \"" + finderQ + "\".", 0);
            }
        } else {
            paintVoid(ui, ax, top + 40, aw, "Start the chat", "Say hi — it arrives instantly.", 0);
        }
        gfx.method_51448().method_22909();
        semRecorte(ui);
        closeRail(talkRail, top, bottom, y - top);
        List<ChatMessage> msgsDm = dm == null ? List.of() : dm.messages();
        // Receives the painted content height and the thread's messages, or an empty list when
        // there is no thread.
        keepAtEnd(top, bottom, y - top, msgsDm);
        // History is requested under the key "p:" plus the other number, with a flag telling
        // whether the finder is filtering.
        if (dm != null) wantHistory(ui, "p:" + dm.otherNumber(), msgsDm, !finderQ.isEmpty());
    }

    /** Bubble width limit: 72% of the column. */
    private static int ballMaxWidth(int aw) {
        // Integer arithmetic: a 250 px column gives 180 px.
        return aw * 72 / 100;
    }

    private static boolean carriesPhoto(ChatMessage msg) {
        // A deleted message or one with a blank body is drawn as a text bubble even when its type
        // is photo.
        return !msg.deleted() && "photo".equalsIgnoreCase(msg.type())
                && msg.body() != null && !msg.body().isBlank();
    }

    private static String ballText(ChatMessage msg) {
        // Deletion is checked first, so a deleted location message still reads "Message deleted".
        if (msg.deleted()) return "Message deleted";
        String body = msg.body() == null ? "" : msg.body();
        if ("location".equalsIgnoreCase(msg.type())) return "Location · " + body;
        return body;
    }

    /** Derives a second texture key from a base id by mixing a salt into its high bits. */
    private static UUID saltedKey(UUID base, long salt) {
        // Only the high 64 bits are XORed; the same salt applied twice gives back the base id, and
        // a salt of 0 leaves it unchanged.
        return new UUID(base.getMostSignificantBits() ^ salt, base.getLeastSignificantBits());
    }

    /** Wraps the text to the bubble's inner width. */
    private static List<String> ballRows(AppContext ui, String text, int ballMax) {
        // The 24 px subtracted here is the horizontal padding paintBubble adds back when sizing
        // the bubble.
        return foldText(ui, text, ballMax - 24);
    }

    /** Draws a square texture, or a plain box when it is missing or fails to load. */
    private static void blitSquare(AppContext ui, java.util.UUID texKey, String bits,
                                   int ax, int ay, int side, int miss) {
        // Any Throwable from the cache or the draw falls back to the same plain box as a missing
        // texture.
        try {
            class_2960 tex =
                    ui.screen().cacheDeTextura().getOrCreate(texKey, bits);
            if (tex == null) box(ui.graphics(), ax, ay, side, side, miss);
            else ui.graphics().method_25290(tex, ax, ay, 0.0F, 0.0F, side, side, side, side);
        } catch (Throwable protegida) {
            box(ui.graphics(), ax, ay, side, side, miss);
        }
    }

    /** Paints one balloon; returns the y just BELOW it. */
    private int paintBubble(AppContext ui, int ax, int ay, int aw, ChatMessage msg, boolean mine, int hx, int hy) {
        // Photo messages take a separate painter and its returned bottom y.
        if (carriesPhoto(msg)) return paintPhotoBubble(ui, ax, ay, aw, msg, mine);
        class_332 gfx = ui.graphics();
        int fill = mine ? MINE_FILL : THEIRS_FILL;
        int ballMax = ballMaxWidth(aw);
        String text = ballText(msg);
        List<String> fold = ballRows(ui, text, ballMax);
        int widest = 0;
        for (String ln : fold) widest = Math.max(widest, ui.font().method_1727(ln));
        // Width is the widest wrapped line plus padding, capped at the limit; a widest line of 100
        // px gives 124 px.
        int bw = Math.min(ballMax, widest + 24);
        int bh = ChatRegras.alturaDaBolha(fold.size());
        String stamp = clockLabel(msg.gameTime());
        String meta = (msg.isEdited() && !msg.deleted() ? "edited · " : "") + stamp;
        // Meta text is drawn at 0.85 scale, so its width is scaled the same way for layout.
        int metaW = (int) (ui.font().method_1727(meta) * 0.85f);
        boolean mark = mine && !msg.deleted();
        // Read ticks light up once anyone has read the message.
        boolean any = mark && msg.isReadByAnyone();
        // The bubble is widened to fit the meta line: 24 px spare when read ticks follow it, 20 px
        // otherwise.
        bw = Math.max(bw, metaW + (mark ? 24 : 20));
        // Own messages sit against the right edge with a 12 px margin, others against the left.
        int bx = mine ? (ax + aw - bw - 12) : (ax + 12);
        int by = ay + 2;
        bubbleShell(gfx, bx, by, bw, bh, fill, mine);
        int textTint = mine ? ON_HUE : INK;
        if (msg.deleted()) textTint = mine ? withAlpha(ON_HUE, 150) : INK_FAINT;
        // Text lines.
        for (int i = 0; i < fold.size(); i++) draw(ui, fold.get(i), bx + 10, by + 7 + 11 * i, textTint);
        int metaTint = mine ? withAlpha(ON_HUE, 170) : INK_FAINT;
        // The meta line is right-aligned, ending 11 px further left when ticks take the corner.
        int right = bx + bw - 8 - (mark ? 11 : 0);
        drawScaled(gfx, ui.font(), meta, right - metaW, by + bh - 12, 0.85f, metaTint);
        if (mark) ticksGlyph(gfx, bx + bw - 17, by + bh - 12, readTint(msg, any, metaTint));
        // SAVED MARK: a gold star on messages saved locally.
        if (savedMsgs.contains(msg.id())) {
            // The star sits just outside the bubble, on the side away from the column edge.
            starGlyph(gfx, mine ? bx - 10 : bx + bw + 3, by + 4, 0xFFFFC53D);
        }
        // Reactions under the balloon.
        int pad = paintReactions(ui, bx, by + bh, bw, msg);
        // by is ay + 2, so this leaves 5 px below the bubble plus whatever height the reactions
        // used.
        return ay + bh + 7 + pad;
    }

}
