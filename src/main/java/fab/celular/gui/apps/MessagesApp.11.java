/*
 * Drives a phone messaging screen as a state machine over Scene, with key, wheel and drag input
 * picking the next scene and the fields it needs. Conversation rows are rebuilt from ui.snapshot()
 * on each call: private threads and groups become Convo records, then they are filtered by the
 * blocked set, the Sieve and the search text, and sorted. Outgoing text, photos, edits, renames
 * and status replies go through static DeviceClient calls keyed by ui.ownerId(). Display names
 * fall back from saved contacts to server-side names. Timestamps are world ticks, turned into age
 * labels and day chips, and bubble heights are derived from the font and the available width.
 */
package fab.celular.gui.apps;

import fab.celular.client.DeviceClient;
import fab.celular.client.MarcasDoMensageiro;
import fab.celular.data.ContactView;
import fab.celular.data.Numbers;
import fab.celular.data.chat.ChatMessage;
import fab.celular.data.chat.ChatRegras;
import fab.celular.data.chat.GroupView;
import fab.celular.data.chat.StatusPost;
import fab.celular.data.chat.ThreadView;
import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.gui.AppContext;
import fab.celular.gui.DeviceLayout;
import fab.celular.gui.Motion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_638;

/**
 * The open conversation and the current selection are kept in instance fields, so back navigation
 * must clear the ones the target scene no longer uses.
 */
public final class MessagesApp extends AppScreen {
    private int PANE = -15065302;
    private int PANE_HI = -14407112;
    private int INK_SOFT = -6050628;

    /**
     * Each scene carries a rail number and a modal flag; the one-argument constructor sets modal
     * to false.
     */
    public enum Scene {
        INBOX(0), FEED(0), DIALER(0), SOLO(1), CREW(1), START(0), CREW_NEW(0),
        CREW_INFO(2), CREW_INVITE(0), CREW_RENAME(-1), MSG_MENU(-1, true),
        MSG_TWEAK(-1, true), POST(-1), REEL(-1), CREW_MEMBER(-1, true),
        CARD(-1), ASK(-1, true), CLIP(-1, true), RELAY(0), PREFS(-1),
        SAVED(0);

        final int rail; final boolean modal;
        Scene(int rail) { this(rail, false); }
        Scene(int rail, boolean modal) { this.rail = rail; this.modal = modal; }
    }

    public enum Deck { TALKS, MOMENTS, DIALS }

    public enum Sieve { EVERY, PENDING, CREWS }

    private Scene scene = Scene.INBOX;
    private Deck deck = Deck.TALKS;
    private Sieve sieve = Sieve.EVERY;

    private String openDmNumber = null;
    private UUID openCrewId = null;
    private UUID pickedMsgId = null;
    private boolean pickedMsgInCrew = false;
    private UUID pickedMsgCrewId = null;
    private String pickedMsgNumber = null;
    private UUID pickedMemberId = null;
    private UUID reelAuthorId = null;
    /**
     * Holds the pending confirmation shown in the ASK scene; leaving ASK restores perilBackScene
     * and sets this back to null.
     */
    private Peril periling = null;
    private Scene perilBackScene = Scene.INBOX;

    private final Motion.Scroll listRail = new Motion.Scroll();
    private final Motion.Scroll talkRail = new Motion.Scroll();
    /**
     * Press state read by mouseDragged and mouseReleased: where the press landed, how far the
     * pointer moved in total, and which scene was active at the press.
     */
    private boolean holding = false;
    private double holdX;
    private double holdY;
    private double dragDist = 0;
    private Scene holdScene = null;
    /**
     * Per-message tick maps keyed by message id; both are emptied when a new DM is opened from
     * START, so no stale entries carry over from another conversation.
     */
    private final java.util.HashMap<UUID, Long> bubbleBorn = new java.util.HashMap<>();
    private final Motion.Timer sendKick = new Motion.Timer();
    private final java.util.HashMap<UUID, Long> readMark = new java.util.HashMap<>();
    private boolean finderOpen = false;
    private String finderText = "";
    private PillField writerField = null;
    private PillField tweakField = null;
    private PillField dialField = null;
    private PillField crewNameField = null;
    private PillField postField = null;
    private PillField finderField = null;
    private boolean jumpToEnd = false;
    private GalleryPhoto postPhoto = null;
    private PillField reelReplyField = null;

    private UUID cardOwnerId = null;

    /**
     * A reference to the shared MarcasDoMensageiro.BLOQUEADOS set rather than a copy, so numbers
     * added or removed there take effect on the next gatherConvos call.
     */
    private final Set<String> walled = MarcasDoMensageiro.BLOQUEADOS;

    private Scene prefsBackScene = Scene.INBOX;
    private GalleryPhoto outboundPhoto = null;
    /**
     * Unsent writer text per conversation key, saved when a chat is left with the back key; a
     * blank draft removes the entry instead of storing it.
     */
    private final Map<String, String> draftByConvo = new HashMap<>();

    @Override
    public boolean keyPressed(AppContext ui, int key, int scan, int mods) {
        // Key 256 steps back one level, and the target depends on the current scene. In INBOX it
        // only closes an open finder and otherwise does not consume the key. Arrow cases do not
        // fall through, so any case that does not return falls to the final return false.
        if (key == 256) {
            switch (scene) {
                case INBOX -> {
                    if (finderOpen) {
                        finderOpen = false;
                        finderText = "";
                        if (finderField != null) { dropField(ui, finderField); finderField = null; }
                        return true;
                    }
                }
                case FEED, DIALER -> {
                    scene = Scene.INBOX;
                    deck = Deck.TALKS;
                    jumpRail(listRail, 0);
                    return true;
                }
                case SOLO, CREW -> {
                    // The draft must be saved before writerField is dropped, because dropping it
                    // loses the text.
                    String cKey = openConvoKey();
                    if (cKey != null && writerField != null) {
                        String v = writerField.method_1882();
                        if (v != null && !v.isBlank()) draftByConvo.put(cKey, v);
                        else draftByConvo.remove(cKey);
                    }
                    writerDraft = "";
                    if (writerField != null) { dropField(ui, writerField); writerField = null; }
                    scene = Scene.INBOX; openDmNumber = null; openCrewId = null; outboundPhoto = null; return true;
                }
                case START, CREW_NEW, CREW_INFO -> {
                    // A crew sub-scene returns to the open crew, but START was entered from the
                    // inbox and always goes back there, even if a crew id is still set.
                    scene = openCrewId != null && scene != Scene.START ? Scene.CREW : Scene.INBOX;
                    return true;
                }
                case CREW_INVITE, CREW_RENAME -> {
                    scene = Scene.CREW_INFO;
                    if (crewNameField != null) { dropField(ui, crewNameField); crewNameField = null; }
                    return true;
                }
                case MSG_MENU, MSG_TWEAK -> {
                    scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
                    return true;
                }
                case POST -> {
                    scene = Scene.FEED; postPhoto = null;
                    if (postField != null) { dropField(ui, postField); postField = null; }
                    return true;
                }
                case REEL -> { shutReel(ui); return true; }
                case CREW_MEMBER -> { scene = Scene.CREW_INFO; pickedMemberId = null; return true; }
                case CARD -> {
                    // A card with no owner, or owned by the user, came from the feed. Any other
                    // owner's card returns to the DM and forgets the owner.
                    boolean selfPost = cardOwnerId == null || cardOwnerId.equals(ui.ownerId());
                    scene = selfPost ? Scene.FEED : Scene.SOLO;
                    if (!selfPost) cardOwnerId = null;
                    return true;
                }
                case ASK -> { scene = perilBackScene; periling = null; return true; }
                case CLIP -> { scene = openCrewId != null ? Scene.CREW : Scene.SOLO; return true; }
                case RELAY -> { scene = openCrewId != null ? Scene.CREW : Scene.SOLO; return true; }
                case PREFS -> { scene = prefsBackScene; return true; }
                case SAVED -> { scene = Scene.PREFS; return true; }
                default -> { }
            }
        }
        // Keys 257 and 335 submit the current scene. Failed checks only toast and do not return,
        // so the key reaches return false.
        if (key == 257 || key == 335) {
            switch (scene) {
                case SOLO, CREW -> { fireMessage(ui); return true; }
                case START -> {
                    if (dialField != null) {
                        // Only digits are kept, and exactly 11 are required. For example, an input
                        // of "(11) 98765-4321" becomes "11987654321", which is accepted unless it
                        // equals the user's own normalized number.
                        String dialed = Numbers.soDigitos(dialField.method_1882());
                        if (dialed.length() != 11) ui.screen().toast("Number must be 11 digits.");
                        else if (dialed.equals(Numbers.normalizar(ui.snapshot().phoneNumber())))
                            ui.screen().toast("You can't message yourself.");
                        else {
                            // Opening a DM resets the rail to the top but sets jumpToEnd, and
                            // clears per-message maps and talk tracking left over from any earlier
                            // chat.
                            openDmNumber = dialed; scene = Scene.SOLO; jumpRail(talkRail, 0); jumpToEnd = true; bubbleBorn.clear(); readMark.clear(); resetTalkTrack(); return true;
                        }
                    }
                }
                case CREW_RENAME -> {
                    if (crewNameField != null && openCrewId != null) {
                        String freshName = crewNameField.method_1882().trim();
                        // The name is trimmed before the blank check, so an all-space name is
                        // rejected and stays in the rename scene.
                        if (!freshName.isBlank()) {
                            DeviceClient.renameChatGroup(ui.ownerId(), openCrewId.toString(), freshName);
                            ui.screen().toast("Name saved");
                            dropCrewRename(ui);
                            return true;
                        }
                    }
                }
                case MSG_TWEAK -> {
                    String freshText = tweakField != null ? tweakField.method_1882() : "";
                    if (!freshText.isBlank()) {
                        // The edit targets either the group or the private thread recorded when
                        // the message was picked. If neither id is present, nothing is sent, but
                        // the toast still shows and the scene closes.
                        if (pickedMsgInCrew && pickedMsgCrewId != null)
                            DeviceClient.editChatGroupMessage(ui.ownerId(), pickedMsgCrewId.toString(), pickedMsgId, freshText);
                        else if (!pickedMsgInCrew && pickedMsgNumber != null)
                            DeviceClient.editChatPrivateMessage(ui.ownerId(), pickedMsgNumber, pickedMsgId, freshText);
                        ui.screen().toast("Text updated");
                        dropMsgTweak(ui);
                        return true;
                    }
                }
                case POST -> { firePost(ui); return true; }
                case REEL -> {
                    if (reelReplyField != null) {
                        String reply = reelReplyField.method_1882();
                        // A reply goes out only when it is non-blank and the reel's author is
                        // someone else, so the user cannot reply to their own status.
                        if (!reply.isBlank() && reelAuthorId != null && !reelAuthorId.equals(ui.ownerId())) {
                            DeviceClient.replyChatStatus(ui.ownerId(), reelAuthorId, reply);
                            ui.screen().toast("Replied");
                            reelReplyField.method_1852("");
                            return true;
                        }
                    }
                }
                default -> { }
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(AppContext ui, double cursorX, double cursorY, double wheelX, double wheelY) {
        // The wheel moves whichever scroll rail the current scene maps to, 30 units per wheel
        // step. Scenes with no rail leave the event unconsumed.
        Motion.Scroll sp = railOf(scene);
        if (sp == null) return false;
        sp.wheel(wheelY, 30f);
        mirrorTargets();
        return true;
    }

    @Override
    public boolean mouseDragged(AppContext ui, double cursorX, double cursorY, int btn, double slipX, double slipY) {
        if (btn != 0 || !holding) return false;
        // The Manhattan distance of the drag is accumulated so mouseReleased can tell a drag from
        // a tap. Only the vertical slip moves the rail.
        dragDist += Math.abs(slipX) + Math.abs(slipY);
        Motion.Scroll sp = railOf(scene);
        if (sp != null) sp.dragBy((float) slipY);
        mirrorTargets();
        return true;
    }

    @Override
    public boolean mouseReleased(AppContext ui, double cursorX, double cursorY, int btn) {
        if (btn != 0 || !holding) return false;
        holding = false;
        Motion.Scroll sp = railOf(scene);
        // More than 6 pixels of total movement counts as a drag and ends with a fling and no tap.
        // For example, slips of 4 and 3 give 7, so that release is a drag.
        if (dragDist > 6) {
            if (sp != null) sp.fling();
            mirrorTargets();
            return true;
        }
        if (sp != null) sp.fling();
        mirrorTargets();
        // A tap is ignored if the scene changed between press and release, so a press on one scene
        // cannot fire a control on the next.
        if (scene != holdScene) return true;
        resolvePalette(ui);
        DeviceLayout layout = ui.layout();
        int ax = layout.screenX;
        // The tappable area begins 22 pixels below the top of the screen and reaches the nav bar,
        // but never less than 40 pixels tall.
        int ay = layout.screenY + 22;
        int aw = layout.screenW;
        int ah = Math.max(40, layout.navBarY - ay);
        return tapScene(ui, holdX, holdY, ax, ay, aw, ah);
    }

    private void fireMessage(AppContext ui) {
        if (writerField == null) return;
        String text = writerField.method_1882();
        // A staged photo takes precedence and is sent with the writer text as its caption, which
        // may be blank. Either way the field is cleared and sendKick restarts, even if no crew or
        // DM is open.
        if (outboundPhoto != null) {
            String rawPixels = outboundPhoto.pixels();
            if (openCrewId != null) DeviceClient.sendChatGroupPhoto(ui.ownerId(), openCrewId.toString(), rawPixels, text);
            else if (openDmNumber != null) DeviceClient.sendChatPrivatePhoto(ui.ownerId(), openDmNumber, rawPixels, text);
            outboundPhoto = null; writerField.method_1852(""); sendKick.start(); return;
        }
        if (text.isBlank()) { ui.screen().toast("Write something to send"); return; }
        if (openCrewId != null) DeviceClient.sendChatGroupText(ui.ownerId(), openCrewId.toString(), text);
        else if (openDmNumber != null) DeviceClient.sendChatPrivateText(ui.ownerId(), openDmNumber, text);
        writerField.method_1852(""); sendKick.start();
    }

    /**
     * One inbox row. ref is the phone number for a DM or the group id text for a crew. stamp is
     * the last message's tick, or 0 when empty. heads is the member count, and 0 for DMs.
     */
    private record Convo(String ref, String title, String blurb, long stamp, int pending, boolean crew,
                         String faceBits, UUID faceId, int heads, boolean live) { }

    private List<Convo> gatherConvos(AppContext ui) {
        List<Convo> convos = new ArrayList<>();
        for (ThreadView talk : ui.snapshot().caixaDeMensagens().privateThreads()) {
            List<ChatMessage> log = talk.messages();
            ChatMessage tailMsg = log.isEmpty() ? null : log.get(log.size() - 1);
            ContactView cardRow = savedContact(ui, talk.otherNumber());
            convos.add(new Convo(talk.otherNumber(), nameForNumber(ui, talk.otherNumber(), talk.otherName()),
                    tailMsg == null ? "No messages" : blurbOf(tailMsg),
                    tailMsg == null ? 0 : tailMsg.gameTime(),
                    owedIn(ui, false, talk.otherNumber(), log),
                    false,
                    cardRow == null ? null : cardRow.photo(),
                    cardRow == null ? null : cardRow.contactId(), 0,
                    cardRow != null && cardRow.online()));
        }
        for (GroupView pack : ui.snapshot().caixaDeMensagens().groups()) {
            List<ChatMessage> log = pack.messages();
            ChatMessage tailMsg = log.isEmpty() ? null : log.get(log.size() - 1);
            String crewIdText = pack.groupId().toString();
            convos.add(new Convo(crewIdText, pack.name(),
                    tailMsg == null ? "No messages" : blurbOf(tailMsg),
                    tailMsg == null ? 0 : tailMsg.gameTime(),
                    owedIn(ui, true, crewIdText, log), true,
                    pack.photo(), pack.groupId(),
                    pack.members().size(), anyoneLive(ui, pack)));
        }
        // The search needle is lower-cased with Locale.ROOT to match how keeps lower-cases titles
        // and blurbs.
        String needle = finderText.toLowerCase(Locale.ROOT);
        convos.removeIf(cv -> !keeps(cv, needle));
        // Rows for which isStuck is true come first, then the newest stamp. For example, unstuck
        // rows stamped 500 and 900 order as 900, 500, while an empty conversation with stamp 0
        // sinks to the end of its group.
        convos.sort((lhs, rhs) -> isStuck(lhs) != isStuck(rhs) ? (isStuck(lhs) ? -1 : 1)
                : Long.compare(rhs.stamp(), lhs.stamp()));
        return convos;
    }

    private boolean keeps(Convo cv, String needle) {
        // Blocked numbers hide only private rows; a crew is never hidden by the blocked set. The
        // Sieve checks run before the text match.
        if (!cv.crew() && walled.contains(cv.ref())) return false;
        if (sieve == Sieve.PENDING && cv.pending() <= 0) return false;
        if (sieve == Sieve.CREWS && !cv.crew()) return false;
        if (needle.isBlank()) return true;
        String title = cv.title() == null ? "" : cv.title().toLowerCase(Locale.ROOT);
        String blurb = cv.blurb() == null ? "" : cv.blurb().toLowerCase(Locale.ROOT);
        return title.contains(needle) || blurb.contains(needle);
    }

    private static ContactView savedContact(AppContext ui, String digits) {
        if (digits == null) return null;
        for (ContactView cardRow : ui.snapshot().contacts())
            if (digits.equals(cardRow.number())) return cardRow;
        return null;
    }

    private static boolean anyoneLive(AppContext ui, GroupView pack) {
        for (UUID crewMate : pack.members())
            for (ContactView cardRow : ui.snapshot().contacts())
                if (crewMate.equals(cardRow.contactId()) && cardRow.online()) return true;
        return false;
    }

    /**
     * Resolves a member's label in a fixed order: "You", a saved custom name, the server's member
     * name, a name seen on the member's messages, the saved contact's formatted number, a status
     * author name, and finally "Member " plus the first 6 characters of the UUID. memberName must
     * not return null, since isBlank is called on it.
     */
    private String nameOfMember(AppContext ui, UUID crewMate, GroupView pack) {
        if (crewMate.equals(ui.ownerId())) return "You";
        for (ContactView ct : ui.snapshot().contacts())
            if (crewMate.equals(ct.contactId()) && ct.customName() != null && !ct.customName().isBlank())
                return ct.customName();
        String fromServer = pack.memberName(crewMate);
        if (!fromServer.isBlank()) return fromServer;
        for (ChatMessage msg : pack.messages())
            if (msg.senderId().equals(crewMate) && msg.senderName() != null && !msg.senderName().isBlank())
                return msg.senderName();
        for (ContactView ct : ui.snapshot().contacts())
            if (crewMate.equals(ct.contactId())) return labelOf(ct);
        for (StatusPost sp : ui.snapshot().caixaDeMensagens().statuses())
            if (sp.ownerId().equals(crewMate)) return sp.ownerName();
        return "Member " + crewMate.toString().substring(0, 6);
    }

    private boolean contactSaved(AppContext ui, String digits) {
        if (digits == null) return false;
        for (ContactView ct : ui.snapshot().contacts())
            if (digits.equals(ct.number())) return true;
        return false;
    }

    private String nameForNumber(AppContext ui, String digits, String fallback) {
        // With no number, the fallback is used, or an em dash when the fallback is null. A custom
        // contact name beats the fallback, and a blank fallback becomes the formatted number.
        if (digits == null) return fallback == null ? "\u2014" : fallback;
        for (ContactView ct : ui.snapshot().contacts())
            if (digits.equals(ct.number()) && ct.customName() != null && !ct.customName().isBlank())
                return ct.customName();
        return fallback != null && !fallback.isBlank() ? fallback : Numbers.formatar(digits);
    }

    private static String labelOf(ContactView ct) {
        return ct.customName() != null && !ct.customName().isBlank() ? ct.customName() : Numbers.formatar(ct.number());
    }

    /**
     * Deleted, photo and location messages get fixed labels. Text longer than 40 characters is
     * cut: a 55-character body shows its first 40 characters plus "...".
     */
    private static String blurbOf(ChatMessage msg) {
        if (msg.deleted()) return "Message deleted";
        if ("photo".equalsIgnoreCase(msg.type())) return "[Photo]";
        if ("location".equalsIgnoreCase(msg.type())) return "[Location]";
        String raw = msg.body();
        if (raw == null) return "";
        return raw.length() > 40 ? raw.substring(0, 40) + "..." : raw;
    }

    private static final long[] AGE_STEPS = { 60L, 3600L, 86400L };
    private static final String[] AGE_TAGS = { "m", "h", "d" };

    /**
     * Returns the current world time when a level is loaded, or onLimbo otherwise, so each caller
     * chooses its own neutral value.
     */
    private static long worldTicks(long onLimbo) {
        class_638 level = class_310.method_1551().field_1687;
        return level == null ? onLimbo : level.method_8510();
    }

    private static String agoLabel(long stampTicks) {
        // Non-positive stamps mean no message and give an empty label; otherwise the elapsed ticks
        // are formatted by ChatRegras.idade.
        if (stampTicks <= 0) return "";
        return ChatRegras.idade(worldTicks(0) - stampTicks);
    }

    private static String clockLabel(long stampTicks) { return agoLabel(stampTicks); }

    /**
     * Days are buckets of 1728000 ticks, counted from tick 0.
     */
    private static long dayOf(long stampTicks) { return stampTicks / 1728000L; }

    private int paintDateChip(AppContext ui, int ax, int ay, int aw, long dayOf) {
        class_332 gfx = ui.graphics();
        // The day difference between now and the message day. With no level loaded, the fallback
        // equals the message day, so back is 0 and the chip reads "Today". For example, with dayOf
        // 5 and a current tick of 10,400,000, the current day is 6 and back is 1, giving
        // "Yesterday".
        long back = worldTicks(dayOf * 1728000L) / 1728000L - dayOf;
        String tagText = back <= 0 ? "Today"
                : back == 1 ? "Yesterday"
                : back < 7 ? back + " days ago" : "Over a week ago";
        // The chip is the text width plus 20 pixels, centered and 14 tall. The returned y reserves
        // 20 pixels for the row that follows.
        int inkW = ui.font().method_1727(tagText) + 20;
        int ballX = ax + (aw - inkW) / 2;
        int ballY = ay + 4;
        pill(gfx, ballX, ballY, inkW, 14, ui.theme().dark ? PANE : PANE_HI);
        drawCentered(ui, tagText, ballX, ballY + 3, inkW, INK_SOFT);
        return ay + 20;
    }

    /**
     * Both lookups return the first matching thread or group, and null when the key is null or
     * absent.
     */
    private ThreadView dmOf(AppContext ui, String digits) {
        return digits == null ? null
                : ui.snapshot().caixaDeMensagens().privateThreads().stream()
                        .filter(talk -> digits.equals(talk.otherNumber())).findFirst().orElse(null);
    }

    private GroupView crewOf(AppContext ui, UUID crewId) {
        return crewId == null ? null
                : ui.snapshot().caixaDeMensagens().groups().stream()
                        .filter(pack -> crewId.equals(pack.groupId())).findFirst().orElse(null);
    }

    private StatusPost myPost(AppContext ui) { return postOf(ui, ui.ownerId()); }

    /**
     * Other users' statuses that are still live, ordered newest first by gameTime. The user's own
     * post comes from myPost instead.
     */
    private List<StatusPost> guestPosts(AppContext ui) {
        return ui.snapshot().caixaDeMensagens().statuses().stream()
                .filter(sp -> !sp.ownerId().equals(ui.ownerId()) && liveNow(sp))
                .sorted(NEWEST_FIRST).toList();
    }

    private static boolean liveNow(StatusPost sp) {
        // Without a level, the post's own gameTime stands in for now, so vivoEm is asked about the
        // moment of posting.
        return sp.vivoEm(worldTicks(sp.gameTime()));
    }

    private static final Comparator<StatusPost> NEWEST_FIRST =
            Comparator.comparingLong(StatusPost::gameTime).reversed();

    private static final int VOID_BTN_DY = 88;

    /**
     * Text wins over caption. A post with neither, or a null post, yields an empty string.
     */
    private static String postText(StatusPost sp) {
        if (sp == null) return "";
        if (sp.text() != null && !sp.text().isBlank()) return sp.text();
        if (sp.caption() != null && !sp.caption().isBlank()) return sp.caption();
        return "";
    }

    /**
     * The photo square is 55% of the width, capped at 120: aw 180 gives 99, while aw 300 gives
     * 165, capped to 120.
     */
    private static int photoSide(int aw) { return Math.min(120, aw * 55 / 100); }

    private static int photoBubbleHeight(ChatMessage msg, int aw) {
        // 22 pixels are added for the bubble's non-photo part, plus 12 more when a non-blank
        // caption is shown.
        int ah = photoSide(aw) + 22;
        String note2 = msg.caption() == null ? "" : msg.caption();
        if (!note2.isBlank()) ah += 12;
        return ah;
    }

    private int bubbleHeight(AppContext ui, ChatMessage msg, int aw) {
        // Text bubbles get their height from the number of wrapped rows at the bubble's maximum
        // width. A reaction strip adds 15 pixels, but never on deleted messages.
        int span = carriesPhoto(msg) ? photoBubbleHeight(msg, aw)
                : ChatRegras.alturaDaBolha(ballRows(ui, ballText(msg), ballMaxWidth(aw)).size());
        return !msg.deleted() && !msg.reactions().isEmpty() ? span + 15 : span;
    }
}
