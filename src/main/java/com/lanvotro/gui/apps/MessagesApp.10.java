package com.lanvotro.gui.apps;

import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.MarcasDoMensageiro;
import com.lanvotro.data.ContactView;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.chat.ChatMessage;
import com.lanvotro.data.chat.ChatRegras;
import com.lanvotro.data.chat.GroupView;
import com.lanvotro.data.chat.StatusPost;
import com.lanvotro.data.chat.ThreadView;
import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.Motion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * The Messages app: the conversation list, the status feed, the dialer, private
 * threads and group chats, plus the sheets and editors opened from them.
 *
 * <p>Sending, editing and renaming are requested through {@link DeviceClient};
 * the transcript shown here is read from the server snapshot.
 */
public final class MessagesApp extends AppScreen {

    /** Every screen of the app, each with its rail index and whether it is a modal sheet. */
    public enum Scene {
        INBOX(0), FEED(0), DIALER(0),          // the deck screens of the one message hub
        SOLO(1), CREW(1),                      // private thread / group chat
        START(0),                              // the "new message" start panel
        CREW_NEW(0), CREW_INFO(2), CREW_INVITE(0), CREW_RENAME(-1), // group creation / info / invite / rename
        MSG_MENU(-1, true), MSG_TWEAK(-1, true), // message options and message editor
        POST(-1), REEL(-1),                    // status composer and status viewer
        CREW_MEMBER(-1, true), CARD(-1), ASK(-1, true), CLIP(-1, true), RELAY(0), PREFS(-1), SAVED(0);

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

    /** The deck — the three roots of the tab dock. */
    public enum Deck { TALKS, MOMENTS, DIALS }

    /** The finder sieve — a local lens over the chat state. */
    public enum Sieve { EVERY, PENDING, CREWS }

    private Scene scene = Scene.INBOX;
    private Deck deck = Deck.TALKS;
    private Sieve sieve = Sieve.EVERY;

    private String openDmNumber = null;    // the thread open in SOLO
    private UUID openCrewId = null;        // the group open in CREW
    private UUID pickedMsgId = null;       // the message a TWEAK is editing
    private boolean pickedMsgInCrew = false;
    private UUID pickedMsgCrewId = null;
    private String pickedMsgNumber = null;
    private UUID pickedMemberId = null;    // the member a CREW_MEMBER is acting on
    private UUID reelAuthorId = null;      // the author of the status a REEL is showing
    private Peril periling = null;         // the action an ASK sheet confirms
    private Scene perilBackScene = Scene.INBOX; // where the ASK sheet returns

    private final Motion.Scroll listRail = new Motion.Scroll();
    private final Motion.Scroll talkRail = new Motion.Scroll();

    // Resolved palette colours.
    private int PANE = 0xFF1A1F2A;

    private int PANE_HI = 0xFF242A38;  private int INK_SOFT = 0xFFA3ACBC;

    // The touch scroll: a press on the stage arms a drag, motion moves the rail
    // under the finger, a release without dragging lands the tap.
    private boolean holding = false;
    private double holdX, holdY, dragDist = 0.0;
    private Scene holdScene = null;

    // Per-message entrance times, keyed by message id, and the send animation timer.
    private final HashMap<UUID, Long> bubbleBorn = new HashMap<>();
    private final Motion.Timer sendKick = new Motion.Timer();

    // Read markers per message, cleared when a thread opens.
    private final HashMap<UUID, Long> readMark = new HashMap<>();
    // The finder strip's state.
    private boolean finderOpen = false;
    private String finderText = "";

    // Text fields of the app's input surfaces.
    private PillField writerField = null;    // the active thread's composer
    private PillField tweakField = null;     // the message editor's replacement text
    private PillField dialField = null;      // the new-message destination number
    private PillField crewNameField = null;  // the group name editor
    private PillField postField = null;      // the status text
    private PillField finderField = null;    // the finder
    // Set when a thread opens so the transcript jumps to the newest message.
    private boolean jumpToEnd = false;

    // The photo picked for a new status.
    private GalleryPhoto postPhoto = null;
    private PillField reelReplyField = null; // reply box for the open status
    // Whose card the CARD scene is showing.
    private UUID cardOwnerId = null;
    // Blocked numbers; their private threads are left out of the list.
    private final Set<String> walled = MarcasDoMensageiro.BLOQUEADOS;
    // The scene PREFS returns to.
    private Scene prefsBackScene = Scene.INBOX;

    // ---- Photo sending ----

    // The photo attached to the next send.
    private GalleryPhoto outboundPhoto = null;
    // The unsent text of each conversation, restored on return.
    private final Map<String, String> draftByConvo = new HashMap<>();

    @Override
    public boolean keyPressed(AppContext ui, int key, int scan, int mods) {
        // 256 is the escape key code; each press moves one level out, returning true only when it
        // did.
        if (key == 256) { // escape climbs back out — one level per press
            switch (scene) {
                case INBOX:    if (finderOpen) { finderOpen = false; finderText = ""; if (finderField != null) { dropField(ui, finderField); finderField = null; } return true; } break;
                case FEED: case DIALER:                      scene = Scene.INBOX; deck = Deck.TALKS; jumpRail(listRail, 0); return true;
                case SOLO: case CREW: {
                    // Keep the unsent text of the thread being left.
                    String cKey = openConvoKey();
                    // A blank composer removes the stored draft, so a cleared thread doesn't bring
                    // back stale text.
                    if (cKey != null && writerField != null) {
                        String v = writerField.getValue();
                        if (v != null && !v.isBlank()) draftByConvo.put(cKey, v); else draftByConvo.remove(cKey);
                    }
                    // Leaving a thread discards any attached photo; only text is kept as a draft.
                    scene = Scene.INBOX; openDmNumber = null; openCrewId = null; outboundPhoto = null; return true;
                }
                // START always returns to the inbox even with a group still open; the other two
                // return to the group when one is open.
                case START: case CREW_NEW: case CREW_INFO:   scene = openCrewId != null && scene != Scene.START ? Scene.CREW : Scene.INBOX; return true;
                case CREW_INVITE: case CREW_RENAME:          scene = Scene.CREW_INFO; if (crewNameField != null) { dropField(ui, crewNameField); crewNameField = null; } return true;
                case MSG_MENU: case MSG_TWEAK:               scene = openCrewId != null ? Scene.CREW : Scene.SOLO; return true;
                case POST:     scene = Scene.FEED; postPhoto = null; if (postField != null) { dropField(ui, postField); postField = null; } return true;
                case REEL:     shutReel(ui); return true;
                case CREW_MEMBER: scene = Scene.CREW_INFO; pickedMemberId = null; return true;
                case CARD: {
                    // A null owner is treated as the player's own card and returns to the feed.
                    boolean selfPost = cardOwnerId == null || cardOwnerId.equals(ui.ownerId());
                    scene = selfPost ? Scene.FEED : Scene.SOLO;
                    // Only a card opened from a private thread clears its owner; the player's own
                    // card keeps it for the feed.
                    if (!selfPost) cardOwnerId = null; return true;
                }
                case ASK:     scene = perilBackScene; periling = null; return true;
                case CLIP:     scene = openCrewId != null ? Scene.CREW : Scene.SOLO; return true;
                case RELAY:   scene = openCrewId != null ? Scene.CREW : Scene.SOLO; return true;
                case PREFS:   scene = prefsBackScene; return true;
                case SAVED:   scene = Scene.PREFS; return true;
                default: break;
            }
        }
        // 257 and 335 are the main and keypad enter keys.
        if (key == 257 || key == 335) { // enter sends / confirms wherever there is something to fire
            switch (scene) {
                case SOLO: case CREW: fireMessage(ui); return true;
                case START:
                    if (dialField != null) {
                        String dialed = Numbers.soDigitos(dialField.getValue());
                        // Only exactly 11 digits are accepted after stripping non-digits; the
                        // break leaves the key unconsumed.
                        if (dialed.length() != 11) { ui.screen().toast("Number must be 11 digits."); break; }
                        // Comparing against the normalized own number keeps differently formatted
                        // copies of it from opening a self thread.
                        if (dialed.equals(Numbers.normalizar(ui.snapshot().phoneNumber()))) { ui.screen().toast("You can't message yourself."); break; }
                        openDmNumber = dialed; scene = Scene.SOLO;
                        jumpRail(talkRail, 0);
                        // Per-message animation and read state belong to the previous thread, so
                        // they are reset before the new one opens.
                        jumpToEnd = true; bubbleBorn.clear(); readMark.clear();
                        resetTalkTrack(); return true;
                    }
                    break;
                case CREW_RENAME:
                    if (crewNameField != null && openCrewId != null) {
                        String freshName = crewNameField.getValue().trim();
                        // A blank name keeps the sheet open and sends nothing.
                        if (!freshName.isBlank()) { DeviceClient.renameChatGroup(ui.ownerId(), openCrewId.toString(), freshName); ui.screen().toast("Name saved"); dropCrewRename(ui); return true; }
                    }
                    break;
                case MSG_TWEAK: {
                    String freshText = tweakField != null ? tweakField.getValue() : "";
                    if (!freshText.isBlank()) {
                        // The message is sent to whichever conversation it was picked in, not the
                        // one open now; with neither target set nothing is sent but the toast
                        // still shows.
                        if (pickedMsgInCrew && pickedMsgCrewId != null) DeviceClient.editChatGroupMessage(ui.ownerId(), pickedMsgCrewId.toString(), pickedMsgId, freshText);
                        else if (!pickedMsgInCrew && pickedMsgNumber != null) DeviceClient.editChatPrivateMessage(ui.ownerId(), pickedMsgNumber, pickedMsgId, freshText);
                        ui.screen().toast("Text updated"); dropMsgTweak(ui); return true;
                    }
                    break;
                }
                case POST: firePost(ui); return true;
                case REEL:
                    if (reelReplyField != null) {
                        String reply = reelReplyField.getValue();
                        // A reply needs non-blank text and an author other than the player, so the
                        // player can't reply to their own status.
                        if (!reply.isBlank() && reelAuthorId != null && !reelAuthorId.equals(ui.ownerId())) {
                            DeviceClient.replyChatStatus(ui.ownerId(), reelAuthorId, reply);
                            ui.screen().toast("Replied");
                            reelReplyField.setValue("");
                            return true;
                        }
                    }
                    break;
                default: break;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(AppContext ui, double cursorX, double cursorY, double wheelX, double wheelY) {
        Motion.Scroll sp = railOf(scene);
        if (sp == null) return false;
        // 30 is the step per wheel notch handed to the rail; the return is always true whenever
        // the scene has a rail.
        sp.wheel(wheelY, 30f); mirrorTargets();
        return true; // the wheel scrolls the current scene's rail wherever the cursor is
    }

    @Override
    public boolean mouseDragged(AppContext ui, double cursorX, double cursorY, int btn, double slipX, double slipY) {
        // Only vertical slip moves the rail, but both axes count toward the drag distance that
        // cancels a tap.
        if (btn == 0 && holding) { dragDist += Math.abs(slipX) + Math.abs(slipY); Motion.Scroll sp = railOf(scene); if (sp != null) sp.dragBy((float) slipY); mirrorTargets(); return true; }
        return false;
    }

    @Override
    public boolean mouseReleased(AppContext ui, double cursorX, double cursorY, int btn) {
        if (btn == 0 && holding) {
            holding = false; Motion.Scroll sp = railOf(scene);
            // Beyond 6 pixels of summed motion on both axes the gesture is a scroll, not a tap,
            // and only the fling runs.
            if (dragDist > 6) { if (sp != null) sp.fling(); mirrorTargets(); return true; }
            if (sp != null) sp.fling(); mirrorTargets();    // a release without dragging counts as a tap
            // The tap only lands on the scene that was pressed; if a drag or key changed the scene
            // meanwhile, the release is swallowed.
            if (scene != holdScene) return true;
            resolvePalette(ui);
            // The tap area starts 22px below the screen top and is at least 40px tall, matching
            // the coordinates tapScene expects.
            DeviceLayout layout = ui.layout(); int ax = layout.screenX, ay = layout.screenY + 22, aw = layout.screenW, ah = Math.max(40, layout.navBarY - ay);
            return tapScene(ui, holdX, holdY, ax, ay, aw, ah);
        }
        return false;
    }

    private void fireMessage(AppContext ui) {
        if (writerField == null) return;
        String text = writerField.getValue();
        // A photo send skips the blank-text check, so a photo may go with an empty caption.
        if (outboundPhoto != null) {
            // A photo send carries the typed text as its caption.
            String rawPixels = outboundPhoto.pixels();
            if (openCrewId != null) DeviceClient.sendChatGroupPhoto(ui.ownerId(), openCrewId.toString(), rawPixels, text);
            else if (openDmNumber != null) DeviceClient.sendChatPrivatePhoto(ui.ownerId(), openDmNumber, rawPixels, text);
            outboundPhoto = null;
            writerField.setValue("");
            sendKick.start(); return;
        }
        // Text and photo sends go to the group when one is open, else to the private thread; with
        // neither open nothing is sent yet the field still clears.
        if (text.isBlank()) { ui.screen().toast("Write something to send"); return; }
        // Send the message to the server; nothing is written locally.
        if (openCrewId != null) DeviceClient.sendChatGroupText(ui.ownerId(), openCrewId.toString(), text);
        else if (openDmNumber != null) DeviceClient.sendChatPrivateText(ui.ownerId(), openDmNumber, text);
        writerField.setValue(""); sendKick.start();
    }

    // One row of the conversation list.
    private record Convo(String ref, String title, String blurb, long stamp, int pending, boolean crew, String faceBits, UUID faceId, int heads, boolean live) {}

    /**
     * Merges private threads and groups into one conversation list, filtered by
     * the finder and sieve; stuck conversations come first, then newest first.
     */
    private List<Convo> gatherConvos(AppContext ui) {
        List<Convo> convos = new ArrayList<>();
        // Private threads — labelled from the contact book.
        for (ThreadView talk : ui.snapshot().caixaDeMensagens().privateThreads()) {
            List<ChatMessage> log = talk.messages();
            // The last entry is taken as the newest, so the logs are assumed to be in send order.
            ChatMessage tailMsg = log.isEmpty() ? null : log.get(log.size() - 1);
            ContactView cardRow = savedContact(ui, talk.otherNumber());
            // The row's ref is the raw other number so the block list and draft keys can match it
            // directly.
            convos.add(new Convo(talk.otherNumber(), nameForNumber(ui, talk.otherNumber(), talk.otherName()),
                    tailMsg == null ? "No messages" : blurbOf(tailMsg),
                    tailMsg == null ? 0L : tailMsg.gameTime(),
                    owedIn(ui, false, talk.otherNumber(), log), false,
                    cardRow == null ? null : cardRow.photo(), cardRow == null ? null : cardRow.contactId(), 0, cardRow != null && cardRow.online()));
        }
        // Groups.
        for (GroupView pack : ui.snapshot().caixaDeMensagens().groups()) {
            List<ChatMessage> log = pack.messages();
            ChatMessage tailMsg = log.isEmpty() ? null : log.get(log.size() - 1);
            // Groups use their id text as the ref, which can't collide with an all-digit private
            // number.
            String crewIdText = pack.groupId().toString();
            convos.add(new Convo(crewIdText, pack.name(),
                    tailMsg == null ? "No messages" : blurbOf(tailMsg),
                    tailMsg == null ? 0L : tailMsg.gameTime(),
                    owedIn(ui, true, crewIdText, log), true, pack.photo(), pack.groupId(), pack.members().size(), anyoneLive(ui, pack)));
        }
        String needle = finderText.toLowerCase(Locale.ROOT);
        // Filtering runs before sorting so only kept rows are compared.
        convos.removeIf(cv -> !keeps(cv, needle));
        convos.sort((lhs, rhs) -> {
            // Stuck conversations stay above the rest.
            if (isStuck(lhs) != isStuck(rhs)) return isStuck(lhs) ? -1 : 1;
            // Newest first; threads with no messages carry stamp 0 and sink to the bottom.
            return Long.compare(rhs.stamp(), lhs.stamp());
        });
        return convos;
    }

    /** Whether a conversation passes the block list, the selected sieve and the finder text. */
    private boolean keeps(Convo cv, String needle) {
        // Blocking applies only to private threads; groups are never hidden by it.
        if (!cv.crew() && walled.contains(cv.ref())) return false;
        if (sieve == Sieve.PENDING && cv.pending() <= 0) return false;
        if (sieve == Sieve.CREWS && !cv.crew()) return false;
        // An empty finder keeps every row that passed the block list and sieve.
        if (needle.isBlank()) return true;
        String title = cv.title() == null ? "" : cv.title().toLowerCase(Locale.ROOT);
        String blurb = cv.blurb() == null ? "" : cv.blurb().toLowerCase(Locale.ROOT);
        return title.contains(needle) || blurb.contains(needle);
    }

    /** The address-book row for a number, or null when the number isn't a saved contact. */
    private static ContactView savedContact(AppContext ui, String digits) {
        if (digits == null) return null;
        for (ContactView cardRow : ui.snapshot().contacts()) if (digits.equals(cardRow.number())) return cardRow;
        return null;
    }

    /** Whether any member of a group is a saved contact that is currently online. */
    private static boolean anyoneLive(AppContext ui, GroupView pack) {
        for (UUID crewMate : pack.members())
            for (ContactView cardRow : ui.snapshot().contacts())
                if (crewMate.equals(cardRow.contactId()) && cardRow.online()) return true;
        return false;
    }

    /** A member's display name, most precise source first, falling back to an id excerpt. */
    private String nameOfMember(AppContext ui, UUID crewMate, GroupView pack) {
        // The player is always shown as "You", ahead of any contact entry.
        if (crewMate.equals(ui.ownerId())) return "You";
        for (ContactView ct : ui.snapshot().contacts())
            if (crewMate.equals(ct.contactId()) && ct.customName() != null && !ct.customName().isBlank()) return ct.customName();
        String fromServer = pack.memberName(crewMate);
        // The server name is checked with isBlank directly, so memberName must not return null
        // here.
        if (!fromServer.isBlank()) return fromServer;
        for (ChatMessage msg : pack.messages())
            if (msg.senderId().equals(crewMate) && msg.senderName() != null && !msg.senderName().isBlank()) return msg.senderName();
        for (ContactView ct : ui.snapshot().contacts())
            if (crewMate.equals(ct.contactId())) return labelOf(ct);
        for (StatusPost sp : ui.snapshot().caixaDeMensagens().statuses())
            if (sp.ownerId().equals(crewMate)) return sp.ownerName();
        // Last resort: the first 6 characters of the id, which is always at least that long.
        return "Member " + crewMate.toString().substring(0, 6);
    }

    /** Whether the contact book holds a number. */
    private boolean contactSaved(AppContext ui, String digits) {
        if (digits == null) return false;
        for (ContactView ct : ui.snapshot().contacts()) if (digits.equals(ct.number())) return true;
        return false;
    }

    /** The address-book name for a number, else the fallback name, else the formatted number. */
    private String nameForNumber(AppContext ui, String digits, String fallback) {
        if (digits == null) return fallback == null ? "—" : fallback;
        for (ContactView ct : ui.snapshot().contacts())
            if (digits.equals(ct.number()) && ct.customName() != null && !ct.customName().isBlank()) return ct.customName();
        return fallback != null && !fallback.isBlank() ? fallback : Numbers.formatar(digits);
    }

    /** Display label for a contact — its custom name, else the formatted number. */
    private static String labelOf(ContactView ct) {
        return ct.customName() != null && !ct.customName().isBlank() ? ct.customName() : Numbers.formatar(ct.number());
    }

    /** A list preview of a message — its body, or a bracketed tag for media / deleted. */
    private static String blurbOf(ChatMessage msg) {
        if (msg.deleted()) return "Message deleted";
        if ("photo".equalsIgnoreCase(msg.type())) return "[Photo]";
        if ("location".equalsIgnoreCase(msg.type())) return "[Location]";
        String raw = msg.body();
        if (raw == null) return "";
        // Example: a 55-character body becomes its first 40 characters plus "...", 43 in all.
        return raw.length() > 40 ? raw.substring(0, 40) + "..." : raw;
    }

    // ---- Time helpers. ----

    /** Age units in seconds and their labels. */
    private static final long[] AGE_STEPS = {60L, 3600L, 86400L};
    private static final String[] AGE_TAGS = {"m", "h", "d"};

    /** The client world's game time, or the given fallback when no world is loaded. */
    private static long worldTicks(long onLimbo) {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? onLimbo : level.getGameTime();
    }

    /**
     * The game-tick age of a stamped thing, or "" when the stamp is unset
     * (a thread with no messages). The stamp is a {@code gameTime()} tick,
     * so subtracting another {@code gameTime()} yields game ticks.
     */
    private static String agoLabel(long stampTicks) {
        // A zero or negative stamp marks a thread with no messages (the list stores 0L for those),
        // so no age is shown.
        if (stampTicks <= 0L) return "";
        // With no world loaded the current time falls back to 0, so the difference is negative for
        // any real stamp.
        return ChatRegras.idade(worldTicks(0L) - stampTicks);
    }

    private static String clockLabel(long stampTicks) {
        return agoLabel(stampTicks);
    }

    /** The day bucket a tick stamp falls in (1728000 ticks per bucket). */
    private static long dayOf(long stampTicks) {
        // Integer division, so ticks 0 to 1727999 all fall in bucket 0; two messages compare as
        // the same day only when this value matches.
        return stampTicks / 1728000L;
    }

    /** A date chip centered in the flow — Today / Yesterday / earlier; returns the y below it. */
    private int paintDateChip(AppContext ui, int ax, int ay, int aw, long dayOf) {
        GuiGraphics gfx = ui.graphics();
        // The fallback is this bucket's own start tick, so with no world loaded the difference is
        // 0 and the chip reads "Today".
        long back = worldTicks(dayOf * 1728000L) / 1728000L - dayOf;
        // Negative differences, from a stamp past the current bucket, also read "Today".
        String tagText = back <= 0L ? "Today" : back == 1L ? "Yesterday" : back < 7L ? back + " days ago" : "Over a week ago";
        // 20px of padding plus the text width; the chip is 14px tall and the caller's next y is
        // 20px below ay.
        int inkW = ui.font().width(tagText) + 20; int ballX = ax + (aw - inkW) / 2; int ballY = ay + 4;
        pill(gfx, ballX, ballY, inkW, 14, ui.theme().dark ? PANE : PANE_HI);
        drawCentered(ui, tagText, ballX, ballY + 3, inkW, INK_SOFT); return ay + 20;
    }

    // ---- Shared lookups and state predicates. ----

    /** The private thread with a number, or null. */
    private ThreadView dmOf(AppContext ui, String digits) {
        return digits == null ? null : ui.snapshot().caixaDeMensagens().privateThreads().stream()
                .filter(talk -> digits.equals(talk.otherNumber())).findFirst().orElse(null);
    }

    /** The group with an id, or null. */
    private GroupView crewOf(AppContext ui, UUID crewId) {
        return crewId == null ? null : ui.snapshot().caixaDeMensagens().groups().stream()
                .filter(pack -> crewId.equals(pack.groupId())).findFirst().orElse(null);
    }

    /** The player's own status post. */
    private StatusPost myPost(AppContext ui) {
        return postOf(ui, ui.ownerId());
    }

    /** Other players' live posts, freshest first. */
    private List<StatusPost> guestPosts(AppContext ui) {
        return ui.snapshot().caixaDeMensagens().statuses().stream()
                .filter(sp -> !sp.ownerId().equals(ui.ownerId()) && liveNow(sp)).sorted(NEWEST_FIRST).toList();
    }

    /** Whether a post is still live at the current world time. */
    private static boolean liveNow(StatusPost sp) {
        // Falls back to the post's own stamp when no world is loaded, so the post is judged at age
        // zero.
        return sp.vivoEm(worldTicks(sp.gameTime()));
    }

    private static final Comparator<StatusPost> NEWEST_FIRST =
            Comparator.comparingLong(StatusPost::gameTime).reversed();
    private static final int VOID_BTN_DY = 88;

    /** The display text of a post (its text, else its caption). */
    private static String postText(StatusPost sp) {
        if (sp == null) return "";
        if (sp.text() != null && !sp.text().isBlank()) return sp.text();
        if (sp.caption() != null && !sp.caption().isBlank()) return sp.caption();
        return "";
    }

    /** The photo square's side: 55% of the pane width, at most 120px. */
    private static int photoSide(int aw) {
        // Example: a 160px pane gives 88; panes of 219px or more are capped at 120.
        return Math.min(120, aw * 55 / 100);
    }

    /**
     * The full bubble height for a photo message: the photo square plus
     * padding, and a caption line when there is one.
     */
    private static int photoBubbleHeight(ChatMessage msg, int aw) {
        // Example: pane 160 gives 88 + 22 = 110, or 122 with a caption.
        int ah = photoSide(aw) + 22; // square plus padding
        String note = msg.caption() == null ? "" : msg.caption();
        if (!note.isBlank()) ah += 12; // caption line under the photo
        return ah;
    }

    /** A bubble's full height — text rows or a photo frame + caption; reactions add their own row. */
    private int bubbleHeight(AppContext ui, ChatMessage msg, int aw) {
        int span = carriesPhoto(msg) ? photoBubbleHeight(msg, aw) : ChatRegras.alturaDaBolha(ballRows(ui, ballText(msg), ballMaxWidth(aw)).size());
        // Deleted messages never show reactions, so they get no extra 15px row even if reactions
        // remain.
        return !msg.deleted() && !msg.reactions().isEmpty() ? span + 15 : span;
    }

}
