package fab.celular.gui.apps;

import fab.celular.client.DeviceClient;
import fab.celular.client.MarcasDoMensageiro;
import fab.celular.data.ContactView;
import fab.celular.data.Numbers;
import fab.celular.data.chat.StatusPost;
import fab.celular.data.chat.ThreadView;
import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.gui.AppContext;
import fab.celular.gui.Dialer;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_332;

/**
 * Messages app: private chats, groups, status posts, profile cards and calls.
 */
public final class MessagesApp extends AppScreen {
    // ─── palette ───

    private int SHELL = -15789544;
    private int INK = -657413;
    private int INK_SOFT = -6050628;
    private int INK_FAINT = -8813670;
    private int HUE = -14227838;
    private int ON_HUE = -16052202;
    private int DANGER = -42401;

    // ─── state machine ───

    /** Every screen the app can show. */
    public enum Scene {
        /**
         * rail and modal are given for each scene. modal marks the overlays shown on top of an
         * open conversation.
         */
        INBOX(0), FEED(0), DIALER(0), SOLO(1), CREW(1), START(0), CREW_NEW(0), CREW_INFO(2), CREW_INVITE(0),
        CREW_RENAME(-1), MSG_MENU(-1, true), MSG_TWEAK(-1, true), POST(-1), REEL(-1), CREW_MEMBER(-1, true),
        CARD(-1), ASK(-1, true),
        /** Attachment sheet over an open conversation. */
        CLIP(-1, true),
        /** Picker for the chat a message is forwarded to. */
        RELAY(0),
        PREFS(-1),
        SAVED(0);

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

    /** Which root tab is open. */
    public enum Deck { TALKS, MOMENTS, DIALS }

    private Scene scene = Scene.INBOX;
    private Deck deck    = Deck.TALKS;

    /** Number of the open private convo, or {@code null} if none. */
    private String openDmNumber = null;

    /** The crew whose conversation is open, or {@code null}. */
    private UUID openCrewId = null;

    /** The message picked from the message menu. */
    private UUID   pickedMsgId   = null;
    private String pickedMsgText = "";
    private boolean pickedMsgInCrew = false;
    private UUID   pickedMsgCrewId  = null;
    private String pickedMsgNumber  = null;

    /** Author whose status the reel shows. */
    private UUID reelAuthorId = null;

    // ─── scroll & motion ───

    private final Motion.Scroll listRail = new Motion.Scroll();
    private final Motion.Scroll talkRail = new Motion.Scroll();

    /** Scroll offset of the list sheets. */
    private int listOff = 0;

    // ─── receipts & notify state ───

    /** Time each message bubble appeared, keyed by message id. */
    private final HashMap<UUID, Long> bubbleBorn = new HashMap<>();

    private final HashMap<UUID, Long> readMark = new HashMap<>();

    /** Pin the view to the newest message on the next paint. */
    private boolean jumpToEnd = false;

    // ─── profile cards & blocking ───

    /** Owner of the open profile card, or {@code null} for your own. */
    private UUID cardOwnerId = null;

    /** Blocked numbers. */
    private final Set<String> walled = MarcasDoMensageiro.BLOQUEADOS;

    /** Photo attached to the next message. */
    private GalleryPhoto outboundPhoto = null;

    /** Attachment sheet taps: photo, location, cancel; tapping outside closes it. */
    private boolean tapClip(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        int cardW = Math.min(aw - 28, 240);
        int cardH = 134;
        int cardX = ax + (aw - cardW) / 2;
        int cardY = ay + (ah - cardH) / 2;
        Scene back = openCrewId != null ? Scene.CREW : Scene.SOLO;
        // Any tap outside the card closes the sheet. Rows are 30 px each below a 36-px header:
        // photo, location, then cancel. Taps elsewhere on the card are consumed and change
        // nothing.
        if (!inside(hx, hy, cardX, cardY, cardW, cardH)) { scene = back; return true; }
        int actY = cardY + 36;
        if (hy >= actY && hy < actY + 30) {
            scene = back;
            // The sheet closes before the picker opens. The chosen photo is only stored in
            // outboundPhoto to go with the next message.
            pickPhoto(ui, ax, ay, aw, ah, p -> outboundPhoto = p);
            return true;
        }
        if (hy >= actY + 30 && hy < actY + 60) {
            // A crew takes priority over a private number. The toast still shows when neither is
            // open, even though nothing was sent.
            if (openCrewId != null) DeviceClient.sendChatGroupLocation(ui.ownerId(), openCrewId.toString(), "");
            else if (openDmNumber != null) DeviceClient.sendChatPrivateLocation(ui.ownerId(), openDmNumber, "");
            ui.screen().toast("Location sent");
            scene = back;
            return true;
        }
        if (hy >= actY + 60 && hy < actY + 90) { scene = back; return true; }
        return true;
    }

    /** "Forward to" — lists every chat except the one the message came from. */
    private void paintRelay(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        class_332 gfx = ui.graphics();
        gfx.method_25294(ax, ay, ax + aw, ay + ah, SHELL);
        paintCrest(ui, ax, ay, aw, "Forward to", null, 0);

        int bodyY = ay + 38 + 4;
        int bodyEnd = ay + ah;

        scissorLogical(ui, ax, bodyY, ax + aw, bodyEnd);
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(0.0F, -listOff, 0.0F);
        int flow = bodyY;

        List<Convo> convos = gatherConvos(ui);
        // A message from a crew is matched by the crew id as a string and a private message by the
        // number. If a crew message has no crew id, nothing is excluded and every chat is listed.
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

        gfx.method_51448().method_22909();
        semRecorte(ui);
        closeRail(listRail, bodyY, bodyEnd, flow - bodyY);
    }

    private boolean tapRelay(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        if (onBack(hx, hy, ax, ay)) { scene = openCrewId != null ? Scene.CREW : Scene.SOLO; return true; }
        int bodyY = ay + 38 + 4;
        int bodyEnd = ay + ah;
        if (hy < bodyY || hy >= bodyEnd) return true;
        int localY = (int) (hy - bodyY + listOff);
        List<Convo> convos = gatherConvos(ui);
        // This must pick the same chat to exclude as paintRelay, or the tapped row and the drawn
        // row drift apart by one.
        String currentExclude = pickedMsgInCrew
                ? (pickedMsgCrewId == null ? null : pickedMsgCrewId.toString())
                : pickedMsgNumber;
        // Each forward target is a 48-px row counted from the top of the list, skipping the
        // excluded chat the same way paintRelay does, so a tap maps to the row that was drawn
        // there. The "No other chats" placeholder takes no tap.
        int walk = 0;
        for (Convo cv : convos) {
            if (currentExclude != null && currentExclude.equals(cv.ref())) continue;
            int stepH = 48;
            if (localY >= walk && localY < walk + stepH) { relayTo(ui, cv); return true; }
            walk += stepH;
        }
        return true;
    }

    private void relayTo(AppContext ui, Convo dest) {
        // The picked message can be gone by the time a target is tapped. The user is then sent
        // back to the open conversation instead of the forward being sent.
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
        if (authorId == null) return null;
        return ui.snapshot().caixaDeMensagens().statuses().stream()
                .filter(sp -> authorId.equals(sp.ownerId()) && liveNow(sp))
                .findFirst().orElse(null);
    }

    // ═══════════════════════════ PROFILE CARD ═══════════════════════════

    private void paintCard(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        boolean selfPost = cardOwnerId == null || cardOwnerId.equals(ui.ownerId());
        if (!selfPost) {
            paintGuestCard(ui, ax, ay, aw, ah, hx, hy);
            return;
        }
        paintSelfCard(ui, ax, ay, aw, ah, hx, hy);
    }

    /** Card layout: avatar on top, column of buttons below it. */
    private static int cardAvY(int ay) { return ay + 38 + 16; }
    /**
     * The buttons start below the 72-px avatar plus 46 px for the name and number lines. Each
     * following button sits 42 px lower, which is a 34-px pill with an 8-px gap.
     */
    private static int cardBtnY(int ay) { return cardAvY(ay) + 72 + 46; }
    /**
     * The button width is capped at 220 px and keeps a 20-px margin on each side. For example, aw
     * = 200 gives a width of 160 at x = ax + 20.
     */
    private static int cardBtnW(int aw) { return Math.min(aw - 40, 220); }
    private static int cardBtnX(int ax, int aw) { return ax + (aw - cardBtnW(aw)) / 2; }

    /** One full-width card button. */
    private void paintCardBtn(AppContext ui, int ax, int aw, int ballY, String tagText, boolean primary, int color) {
        class_332 gfx = ui.graphics();
        int chipW = cardBtnW(aw);
        int ballX = cardBtnX(ax, aw);
        pill(gfx, ballX, ballY, chipW, 34, primary ? HUE : blend(SHELL, color, 40));
        drawCentered(gfx, Fonts.bold(), tagText, ballX, ballY + 13, chipW, primary ? ON_HUE : color);
    }

    private void paintSelfCard(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        class_332 gfx = ui.graphics();
        paintCrest(ui, ax, ay, aw, "My profile", null, 0);

        int faceX = ax + (aw - 72) / 2;
        int faceY = cardAvY(ay);
        String myName = ui.snapshot().ownerName();
        String myPhoto = ui.snapshot().profilePhoto();
        boolean withPic = myPhoto != null && !myPhoto.isBlank();

        haloDisc(gfx, faceX + 36, faceY + 36, 39, HUE);
        paintFaceOn(ui, myName, myPhoto, ui.ownerId(), faceX, faceY, 72, SHELL);

        // Camera badge on the avatar's corner.
        disc(gfx, faceX + 72 - 8, faceY + 72 - 8, 11, SHELL);
        disc(gfx, faceX + 72 - 8, faceY + 72 - 8, 9, HUE);
        shutterGlyph(gfx, faceX + 72 - 14, faceY + 72 - 13, ON_HUE);

        textoEscaladoNoCentro(gfx, Fonts.bold(), myName, ax + aw / 2, faceY + 72 + 10, 1.4f, INK);
        drawCentered(ui, Numbers.formatarInternacional(ui.snapshot().phoneNumber()),
                ax, faceY + 72 + 28, aw, INK_SOFT);

        int ballY = cardBtnY(ay);
        paintCardBtn(ui, ax, aw, ballY, withPic ? "Change photo" : "Add photo", true, 0);
        if (withPic) {
            paintCardBtn(ui, ax, aw, ballY + 42, "Delete photo", false, DANGER);
        }
        drawCentered(ui, "Everyone sees this photo in Messages", ax, ay + ah - 20, aw, INK_FAINT);
    }

    private void paintGuestCard(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        class_332 gfx = ui.graphics();
        paintCrest(ui, ax, ay, aw, "Profile", null, 0);

        ContactView cardRow = cardRowOf(ui, cardOwnerId);
        // A blank custom name on a saved contact falls back to the thread name, then to the status
        // name, then to "Contact".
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

        int faceX = ax + (aw - 72) / 2;
        int faceY = cardAvY(ay);
        haloDisc(gfx, faceX + 36, faceY + 36, 39, HUE);
        paintFaceOn(ui, who, pic, cardOwnerId, faceX, faceY, 72, SHELL);

        textoEscaladoNoCentro(gfx, Fonts.bold(), who, ax + aw / 2, faceY + 72 + 10, 1.4f, INK);
        boolean hasNumber = digits != null && !digits.isBlank();
        drawCentered(ui, hasNumber ? Numbers.formatarInternacional(digits) : "no number saved",
                ax, faceY + 72 + 28, aw, hasNumber ? INK_SOFT : INK_FAINT);

        int ballY = cardBtnY(ay);
        paintCardBtn(ui, ax, aw, ballY, "Message", true, 0); ballY += 42;
        if (hasNumber) { paintCardBtn(ui, ax, aw, ballY, "Call", false, HUE); ballY += 42; }
        boolean hasLivePost = false;
        // Any status post by this author shows the button. Unlike postOf, there is no liveNow
        // filter here.
        for (StatusPost sp : ui.snapshot().caixaDeMensagens().statuses()) {
            if (cardOwnerId.equals(sp.ownerId())) { hasLivePost = true; break; }
        }
        if (hasLivePost) { paintCardBtn(ui, ax, aw, ballY, "View status", false, HUE); ballY += 42; }
        if (hasNumber) {
            boolean isBlocked = walled.contains(digits);
            paintCardBtn(ui, ax, aw, ballY, isBlocked ? "Unblock" : "Block number", false, DANGER);
        }
    }

    private boolean tapCard(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        boolean selfPost = cardOwnerId == null || cardOwnerId.equals(ui.ownerId());
        if (onBack(hx, hy, ax, ay)) {
            // Your own card returns to the status feed and a guest card returns to the private
            // chat. Only a guest card clears cardOwnerId, so your own card keeps no stale owner.
            scene = selfPost ? Scene.FEED : Scene.SOLO;
            if (!selfPost) cardOwnerId = null;
            return true;
        }
        if (selfPost) return tapSelfCard(ui, hx, hy, ax, ay, aw, ah);
        return tapGuestCard(ui, hx, hy, ax, ay, aw, ah);
    }

    private boolean tapSelfCard(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        int faceX = ax + (aw - 72) / 2;
        int faceY = cardAvY(ay);
        boolean withPic = ui.snapshot().profilePhoto() != null && !ui.snapshot().profilePhoto().isBlank();
        int ballY = cardBtnY(ay);
        int actW = cardBtnW(aw);
        int actX = cardBtnX(ax, aw);

        // Tapping the avatar or the first button both open the picker. A null picked photo sends
        // nothing.
        if (inside(hx, hy, faceX, faceY, 72, 72) || inside(hx, hy, actX, ballY, actW, 34)) {
            pickPhoto(ui, ax, ay, aw, ah, shot -> {
                if (shot != null) {
                    DeviceClient.sendAction(ui.ownerId(), "profile.photo", shot.pixels());
                    ui.screen().toast("Changes saved");
                }
            });
            return true;
        }
        if (withPic && inside(hx, hy, actX, ballY + 42, actW, 34)) {
            // An empty string sent for "profile.photo" removes the photo, which matches the
            // "Delete photo" button drawn only when a photo exists.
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

        if (inside(hx, hy, actX, infoY, actW, 34)) {                    // Send message.
            String digits = cardNumberOf(ui, cardOwnerId);
            if (digits != null && !digits.isBlank()) {
                openDmNumber = digits;
                scene = Scene.SOLO;
                // Opening a chat from the card resets the scroll, pins the view to the newest
                // message and drops the bubble and read state left over from the previous chat.
                jumpRail(talkRail, 0); jumpToEnd = true; bubbleBorn.clear(); readMark.clear();
                cardOwnerId = null;
            } else {
                ui.screen().toast("This contact has no number");
            }
            return true;
        }
        infoY += 42;
        String dialDigits = cardNumberOf(ui, cardOwnerId);
        if (dialDigits != null && !dialDigits.isBlank()) {
            if (inside(hx, hy, actX, infoY, actW, 34)) {                // Call.
                Dialer.ligarPara(ui.ownerId(), dialDigits);
                ui.screen().toast("Calling…");
                return true;
            }
            infoY += 42;
        }
        boolean hasLivePost = false;
        // The buttons are laid out in the same order as paintGuestCard: Message, optional Call,
        // optional View status, optional Block. Each button present moves the next one down by 42
        // px, so these checks must match the paint conditions exactly.
        for (StatusPost sp : ui.snapshot().caixaDeMensagens().statuses()) {
            if (cardOwnerId.equals(sp.ownerId())) { hasLivePost = true; break; }
        }
        if (hasLivePost && inside(hx, hy, actX, infoY, actW, 34)) {     // Watch their post.
            // Close the card before switching to the reel.
            UUID id = cardOwnerId;
            reelAuthorId = id;
            cardOwnerId  = null;
            scene  = Scene.REEL;
            DeviceClient.markChatStatusViewed(ui.ownerId(), id);
            return true;
        }
        if (hasLivePost) infoY += 42;

        // Block and Unblock are offered only when the contact has a number, because the blocked
        // set is keyed by the number string.
        String blockDigits = cardNumberOf(ui, cardOwnerId);
        if (blockDigits == null || blockDigits.isBlank()
                || !inside(hx, hy, actX, infoY, actW, 34)) {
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
        int tabTop = ay + ah - 32;
        if (hy >= tabTop) {
            // The bottom 32 px form three equal tab lanes. For example, with aw = 240 each lane is
            // 80 px wide. A tap at the right edge gives lane 3, and any unmatched lane is ignored.
            int lane = (int) ((hx - ax) / (aw / 3));
            if (lane == 0) { deck = Deck.TALKS; scene = Scene.INBOX; jumpRail(listRail, 0); }
            else if (lane == 1) { deck = Deck.MOMENTS; scene = Scene.FEED; jumpRail(listRail, 0); }
            else if (lane == 2) { deck = Deck.DIALS; }
            return true;
        }
        // Recent calls on top; tapping one calls it back. A caller who isn't
        // in your contacts is called on the logged number.
        int bodyY = ay + 48;
        if (hy < bodyY) return true;
        int rel = (int) (hy - bodyY + listOff);
        int flow = 0;
        List<fab.celular.client.DeviceClient.RecentCall> callLog =
                fab.celular.client.DeviceClient.recentCalls();
        if (!callLog.isEmpty()) {
            // A 22-px section header comes before the recent calls and another before the
            // contacts. The header before contacts is counted even when the call log is empty.
            flow += 22;
            for (fab.celular.client.DeviceClient.RecentCall logRow : callLog) {
                if (rel >= flow && rel < flow + 48) {
                    // A participant who is a saved contact is called on the contact's number.
                    // Otherwise the number stored in the log is used.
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
        flow += 22;
        // The contacts are copied before the loop so it walks a fixed list while the tap is
        // handled.
        for (ContactView ct : new ArrayList<>(ui.snapshot().contacts())) {
            if (rel >= flow && rel < flow + 48) {
                // The camera glyph sits between 74 and 48 px from the right edge. A tap there
                // starts a video call and anywhere else on the row starts a voice call.
                boolean video = hx >= ax + aw - 74 && hx < ax + aw - 48;   // tap the camera glyph to video-call
                Dialer.ligarPara(ui.ownerId(), ct.number(), video);
                ui.screen().toast((video ? "Video calling " : "Calling ") + labelOf(ct));
                return true;
            }
            flow += 48;
        }
        return true;
    }

    /** A chat the picker can list — private thread or crew. */
    private record Convo(String ref, String title, String blurb,
                         long stamp, int pending, boolean crew,
                         String faceBits, UUID faceId, int heads, boolean live) {}
}
