/*
 * Routes taps on the Messages app's direct-chat, group-chat, new-chat picker, new-group and
 * group-info screens, and paints the member-action card laid over group info. Each tap handler
 * gets the touch point and the app rectangle, checks fixed hit boxes in a set order, and answers
 * by changing `scene` plus the picked-message or picked-member fields that later screens read. Row
 * and bubble hit tests replay the painter's layout (sort order, day dividers, sender labels,
 * bubble heights, scroll offsets) so a touch lands on the row drawn under it. Leaving a chat
 * stores the writer's text in draftByConvo under openConvoKey before the field is dropped.
 */
package fab.celular.gui.apps;

import fab.celular.client.DeviceClient;
import fab.celular.data.ContactView;
import fab.celular.data.Numbers;
import fab.celular.data.chat.ChatMessage;
import fab.celular.data.chat.GroupView;
import fab.celular.data.chat.ThreadView;
import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.gui.AppContext;
import fab.celular.gui.Dialer;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import net.minecraft.class_332;

/**
 * The tap and paint methods share the fields below: a tap handler sets scene and the picked
 * fields, and paintCrewMember reads pickedMemberId and pickedMemberName back.
 */
public final class MessagesApp extends AppScreen {
    private int PANE = -15065302;
    private int INK = -657413;
    private int INK_SOFT = -6050628;
    private int HUE_INK = -14227838;
    private int DANGER = -42401;

    /**
     * Every screen Messages can be on. {@code rail} is the nesting depth,
     * {@code modal} marks screens laid over another one.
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

        Scene(int rail) {
            this(rail, false);
        }

        Scene(int rail, boolean modal) {
            this.rail = rail;
            this.modal = modal;
        }
    }

    /** Actions that need a confirmation first. */
    private enum Peril {
        DROP_MSG,
        DROP_POST,
        KICK,
        QUIT_CREW
    }

    /**
     * The current screen; every handler below ends by keeping or switching it.
     */
    private Scene scene = Scene.INBOX;
    /**
     * Set when a direct chat opens and reset to null by its back button; openCrewId plays the same
     * role for group chats.
     */
    private String openDmNumber = null;
    private UUID openCrewId = null;
    /**
     * The picked-message fields are filled together when a bubble is tapped; pickedMsgInCrew
     * decides whether pickedMsgCrewId or pickedMsgNumber is set, and the other is set to null.
     */
    private UUID pickedMsgId = null;
    private String pickedMsgText = "";
    private boolean pickedMsgMine = false;
    private boolean pickedMsgInCrew = false;
    private UUID pickedMsgCrewId = null;
    private String pickedMsgNumber = null;
    private String pickedMsgKind = "text";
    /**
     * Filled by tapCrewInfo just before switching to CREW_MEMBER.
     */
    private UUID pickedMemberId = null;
    private String pickedMemberName = "";
    private final Motion.Scroll listRail = new Motion.Scroll();
    private final Motion.Scroll talkRail = new Motion.Scroll();
    private final Motion.Scroll infoRail = new Motion.Scroll();
    /**
     * Scroll offsets in pixels, added to the touch's local y when mapping a tap to a row of the
     * list, thread or dossier.
     */
    private int listOff = 0;
    private int talkOff = 0;
    private int infoOff = 0;
    /**
     * Both maps are cleared whenever a direct chat is opened from the picker.
     */
    private final HashMap<UUID, Long> bubbleBorn = new HashMap<>();
    private final HashMap<UUID, Long> readMark = new HashMap<>();
    private String finderText = "";
    private PillField writerField = null;
    private PillField dialField = null;
    private PillField crewNameField = null;
    /**
     * Insertion order is kept and duplicates are impossible; the numbers are joined with commas
     * when the group is created.
     */
    private final LinkedHashSet<String> crewDraftNumbers = new LinkedHashSet<>();
    /**
     * Maps a message id to the {x, y} center of its admin delete dot; tapCrew compares the stored
     * y with touch y plus talkOff, so it is held in unscrolled thread coordinates.
     */
    private final Map<UUID, int[]> watchDots = new HashMap<>();
    private boolean jumpToEnd = false;
    private UUID cardOwnerId = null;
    private boolean talkFinderOpen = false;
    private PillField talkFinderField = null;
    /**
     * The scene PREFS returns to; the header buttons set it to SOLO or CREW before opening prefs.
     */
    private Scene prefsBackScene = Scene.INBOX;
    /**
     * The photo staged to go out with the next message; the X on its chip sets it back to null.
     */
    private GalleryPhoto outboundPhoto = null;
    private String crewNameSeed = "";
    private String writerDraft = "";
    private final Map<String, String> draftByConvo = new HashMap<>();

    /**
     * Every path returns true, so any tap on the direct-chat screen counts as handled even when no
     * hit box matched.
     */
    private boolean tapDm(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        // The header is 46 px tall and header buttons are centered on its middle row, ay + 23.
        int barH = 46;
        int btnCy = ay + 23;

        // BACK. Stash whatever's in the writer for this chat. Without this,
        // typing then tapping <- throws the draft away.
        if (inside(hx, hy, ax + 4, ay, 34, barH)) {
            // A blank writer removes any stored draft, so reopening the chat starts empty instead
            // of restoring old text.
            String cKey = openConvoKey();
            if (cKey != null && writerField != null) {
                String v = writerField.method_1882();
                if (v != null && !v.isBlank()) draftByConvo.put(cKey, v);
                else draftByConvo.remove(cKey);
            }
            // The writer's value is read above before dropField runs here; reversing the order
            // would lose the draft.
            scene = Scene.INBOX; openDmNumber = null; forgetHistoryWindow(); jumpRail(talkRail, 0);
            writerDraft = "";
            if (writerField != null) { dropField(ui, writerField); writerField = null; }
            return true;
        }

        // A spy number turns off saving, calling, sending, the clip button and the photo chip;
        // taps on the call buttons only show a toast.
        boolean spy = isSpyNumber(openDmNumber);
        // "Add to contacts" — unknown number only, never the spy line.
        if (openDmNumber != null && !spy && !contactSaved(ui, openDmNumber)
                && inside(hx, hy, saveChipLeft(ui, ax, aw), ay + 21, saveChipWidth(ui), 17)) {
            DeviceClient.addContact(ui.ownerId(), openDmNumber, "", "");
            ui.screen().toast("Saved to contacts"); return true;
        }
        // Header buttons: each hit rect is 24px around its glyph center.
        if (inside(hx, hy, glyphBtnCx(ax, aw, 3) - 12, btnCy - 12, 24, 24)) {
            // Closing the finder also drops its field, and with no field the bubble walk below
            // uses an empty filter and matches every message.
            talkFinderOpen = !talkFinderOpen;
            if (!talkFinderOpen && talkFinderField != null) { dropField(ui, talkFinderField); talkFinderField = null; }
            return true;
        }
        if (inside(hx, hy, glyphBtnCx(ax, aw, 2) - 12, btnCy - 12, 24, 24)) {
            // Slots 2 and 1 both call Dialer.ligarPara with the open number; slot 2 passes an
            // extra true.
            if (spy) ui.screen().toast("View only"); else Dialer.ligarPara(ui.ownerId(), openDmNumber, true); return true;
        }
        if (inside(hx, hy, glyphBtnCx(ax, aw, 1) - 12, btnCy - 12, 24, 24)) {
            if (spy) ui.screen().toast("View only"); else Dialer.ligarPara(ui.ownerId(), openDmNumber); return true;
        }
        if (inside(hx, hy, glyphBtnCx(ax, aw, 0) - 12, btnCy - 12, 24, 24)) {
            // Slot 0 opens prefs and records SOLO so prefs returns to this chat.
            prefsBackScene = Scene.SOLO; scene = Scene.PREFS; return true;
        }

        // Avatar + name -> the person's contact card.
        if (hy >= ay && hy < ay + barH && hx >= ax + 40
                && hx <= glyphBtnCx(ax, aw, 3) - 12 - 2) {
            // The peer is looked up first among saved contacts by number, then through the
            // thread's otherId; if both miss, the tap falls through to the checks below.
            UUID peerId = null;
            for (ContactView ct : ui.snapshot().contacts()) {
                if (openDmNumber != null && openDmNumber.equals(ct.number())) { peerId = ct.contactId(); break; }
            }
            if (peerId == null) { ThreadView peerChat = dmOf(ui, openDmNumber); if (peerChat != null) peerId = peerChat.otherId(); }
            if (peerId != null) { cardOwnerId = peerId; scene = Scene.CARD; return true; }
        }

        // Send.
        int writeY = ay + ah - 44;
        if (!spy && inside(hx, hy, ax + aw - 44, writeY + 4, 40, 36)) { fireMessage(ui); return true; }
        // Clip button -> pick one photo to send with the next message.
        if (!spy && inside(hx, hy, ax + 6, writeY + 6, 32, 32)) { scene = Scene.CLIP; return true; }
        // X on the staged-photo chip clears it.
        if (!spy && outboundPhoto != null
                && inside(hx, hy, ax + aw - 34, writeY - 22, 26, 18)) {
            outboundPhoto = null; return true;
        }

        // Bubble -> message menu. The rows are shifted by talkOff, so map the
        // touch back into the thread's own coordinates before walking the bubbles.
        int headSpan = barH + (talkFinderOpen ? 38 : 0);
        // The finder bar adds 38 px to the header when open. Example: ay = 100 with the finder
        // closed gives lid = 148; a touch at hy = 200 with talkOff = 30 maps to localY = 82.
        int lid = ay + headSpan + 2;
        int floorY = writeY - 2;
        if (hy >= lid && hy < floorY) {
            int localY = (int) (hy - lid + talkOff);
            ThreadView talk = dmOf(ui, openDmNumber);
            // Walk the same filtered sequence the painter did, or the hit-box
            // drifts relative to the bubble it's drawn over.
            String finderText = talkFinderOpen && talkFinderField != null
                    ? talkFinderField.method_1882().trim().toLowerCase(Locale.ROOT) : "";
            if (talk != null) {
                // Layout replay: flow starts at 4, each new day adds 20 for its divider, and each
                // bubble adds its height plus a 7 px gap. Example: the first message adds a
                // divider (flow 24); a 30 px bubble covers 24–53 and the next starts at 61.
                int flow = 4;
                long prevDay = Long.MIN_VALUE;
                UUID meId = ui.snapshot().ownerId();
                for (ChatMessage msg : talk.messages()) {
                    if (!finderText.isEmpty() && !msgHits(msg, finderText)) continue;
                    long day = dayOf(msg.gameTime());
                    if (day != prevDay) { flow += 20; prevDay = day; }
                    int ballH = bubbleHeight(ui, msg, aw);
                    if (localY >= flow && localY < flow + ballH) {
                        // A tap on a deleted bubble is consumed but opens no menu.
                        if (!msg.deleted()) {
                            // A null message type is treated as "text".
                            pickedMsgId = msg.id(); pickedMsgText = msg.body(); pickedMsgKind = msg.type() == null ? "text" : msg.type();
                            pickedMsgMine = msg.senderId().equals(meId);
                            pickedMsgInCrew = false; pickedMsgCrewId = null; pickedMsgNumber = openDmNumber;
                            scene = Scene.MSG_MENU;
                        }
                        return true;
                    }
                    flow += ballH + 7;
                }
            }
        }
        return true;
    }

    /**
     * Same layout as tapDm with admin watch tools added; every path also returns true.
     */
    private boolean tapCrew(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        int barH = 46;
        int crewBtnCy = ay + 23;
        GroupView watchCrew = crewOf(ui, openCrewId);
        boolean watchOn = isWatching(ui, watchCrew);
        // While watching, admin tools: wipe the whole group or single messages.
        if (watchOn) {
            // The wipe strip is 56x12, 5 px under the header; a hit deletes the whole group, shows
            // a toast and returns to the inbox.
            int wipeW = 56, wipeX = watchWipeX(ax, aw), wipeY = ay + barH + 5;
            if (inside(hx, hy, wipeX, wipeY, wipeW, 12)) {
                DeviceClient.opDeleteChatGroup(ui.ownerId(), watchCrew.groupId());
                ui.screen().toast("Group deleted [admin]"); scene = Scene.INBOX; openCrewId = null; return true;
            }
            // Per-bubble delete dots.
            double bubbleMy = hy + talkOff;
            // A hit is anything within 10 px of a dot's center; if dots overlap, the first entry
            // in HashMap iteration order wins.
            for (Map.Entry<UUID, int[]> entry : watchDots.entrySet()) {
                int dotX = entry.getValue()[0], dotY = entry.getValue()[1];
                if (Math.hypot(hx - dotX, bubbleMy - dotY) <= 10) {
                    DeviceClient.opDeleteChatMessage(ui.ownerId(), watchCrew.groupId(), entry.getKey());
                    ui.screen().toast("Message deleted [admin]"); return true;
                }
            }
        }

        // Back stores the draft and drops the writer in the same order as in tapDm.
        if (inside(hx, hy, ax + 4, ay, 34, barH)) {
            String cKey = openConvoKey();
            if (cKey != null && writerField != null) {
                String v = writerField.method_1882();
                if (v != null && !v.isBlank()) draftByConvo.put(cKey, v);
                else draftByConvo.remove(cKey);
            }
            scene = Scene.INBOX; openCrewId = null; forgetHistoryWindow(); jumpRail(talkRail, 0);
            writerDraft = "";
            if (writerField != null) { dropField(ui, writerField); writerField = null; }
            return true;
        }
        // prefs, then the crew opens its dossier
        if (inside(hx, hy, glyphBtnCx(ax, aw, 0) - 12, crewBtnCy - 12, 24, 24)) {
            prefsBackScene = Scene.CREW; scene = Scene.PREFS; return true;
        }
        // The strip between the back button and the right 40 px opens the dossier with its scroll
        // reset to the top.
        if (inside(hx, hy, ax + 40, ay, aw - 40 - 40, barH)) {
            scene = Scene.CREW_INFO; jumpRail(infoRail, 0); return true;
        }

        // Send / clip / photo chip — dead while watching.
        int writeY = ay + ah - 44;
        if (!watchOn && inside(hx, hy, ax + aw - 44, writeY + 4, 40, 36)) { fireMessage(ui); return true; }
        if (!watchOn && inside(hx, hy, ax + 6, writeY + 6, 32, 32)) { scene = Scene.CLIP; return true; }
        if (!watchOn && outboundPhoto != null
                && inside(hx, hy, ax + aw - 34, writeY - 22, 26, 18)) {
            outboundPhoto = null; return true;
        }

        // Row -> the per-message actions. The body starts lower while watching.
        int lid = crewBodyTop(ay, watchOn);
        // Taps between the body top and 2 px above the writer bar are mapped to rows.
        int floorY = writeY - 2;
        if (hy >= lid && hy < floorY) {
            int localY = (int) (hy - lid + talkOff);
            GroupView pack = crewOf(ui, openCrewId);
            if (pack != null) {
                // Day dividers and sender labels take space before the bubbles,
                // so count them while walking, like the painter does.
                int flow = 4;
                UUID meId = ui.snapshot().ownerId();
                String prevAuthor = null; long prevDay = Long.MIN_VALUE;
                for (ChatMessage msg : pack.messages()) {
                    boolean byMe = msg.senderId().equals(meId);
                    long day = dayOf(msg.gameTime());
                    // A new day resets prevAuthor, so the first message from someone else after a
                    // divider gets a sender label again.
                    if (day != prevDay) { flow += 20; prevDay = day; prevAuthor = null; }
                    // Labels add 12 px only for others' messages when the sender changes; a
                    // message of mine resets prevAuthor. Example: A, A, me, A adds a label before
                    // the first and the fourth message, 24 px in all.
                    if (!byMe && !Objects.equals(msg.senderName(), prevAuthor)) {
                        flow += 12; prevAuthor = msg.senderName();
                    }
                    if (byMe) prevAuthor = null;
                    int ballH = bubbleHeight(ui, msg, aw);
                    if (localY >= flow && localY < flow + ballH) {
                        if (!msg.deleted()) {
                            pickedMsgId = msg.id(); pickedMsgText = msg.body(); pickedMsgKind = msg.type() == null ? "text" : msg.type();
                            pickedMsgMine = msg.senderId().equals(meId);
                            // A crew pick keeps the group id and clears the number, the reverse of
                            // the DM case.
                            pickedMsgInCrew = true; pickedMsgCrewId = openCrewId; pickedMsgNumber = null;
                            scene = Scene.MSG_MENU;
                        }
                        return true;
                    }
                    flow += ballH + 7;
                }
            }
        }
        return true;
    }

    /**
     * Checks back, then the New Group row, then the typed-number button, then the contact rows
     * below startListTop.
     */
    private boolean tapStart(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        if (onBack(hx, hy, ax, ay)) {
            scene = Scene.INBOX; return true;
        }
        // "New Group" action.
        int flow = startCrewY(ay);
        if (inside(hx, hy, ax + 12, flow, aw - 24, 44)) {
            scene = Scene.CREW_NEW; crewDraftNumbers.clear(); jumpRail(listRail, 0); return true;
        }
        // Typed number -> open that chat.
        flow = startDialY(ay);
        // The go button is a 38x22 box at the right of the dial row.
        if (inside(hx, hy, ax + aw - 62, flow + 22, 38, 22)) {
            if (dialField != null) {
                String dialed = Numbers.soDigitos(dialField.method_1882());
                // The value from Numbers.soDigitos must be 11 characters long and must differ from
                // the owner's number as given by Numbers.normalizar.
                if (dialed.length() != 11) ui.screen().toast("Number must be 11 digits.");
                else if (dialed.equals(Numbers.normalizar(ui.snapshot().phoneNumber())))
                    ui.screen().toast("You can't message yourself.");
                else {
                    // Opening a chat resets the thread scroll, asks for a jump to the newest
                    // message, clears bubbleBorn and readMark, and calls resetTalkTrack.
                    openDmNumber = dialed; scene = Scene.SOLO; jumpRail(talkRail, 0); jumpToEnd = true; bubbleBorn.clear(); readMark.clear(); resetTalkTrack();
                }
            }
            return true;
        }

        // Contact rows (honoring listOff and whatever the finder has narrowed
        // to — otherwise index i picks the i-th ROW, not the i-th PERSON).
        int rollTop = startListTop(ay);
        // Taps above the list are consumed without effect.
        if (hy < rollTop) return true;
        int localY = (int) (hy - rollTop + listOff);
        List<ContactView> book = new ArrayList<>(ui.snapshot().contacts());
        String digits2 = dialField != null ? dialField.method_1882() : "";
        // The dial text is used as typed, and contacts whose number does not contain it are
        // dropped; a null number counts as the empty string and is dropped too.
        if (digits2 != null && !digits2.isBlank()) book.removeIf(ct1 -> {
            String numStr = ct1.number() == null ? "" : ct1.number(); return !numStr.contains(digits2);
        });
        // This list paints sorted; the tap must read the SAME order or a row
        // opens somebody else's conversation.
        book.sort((a, b) -> labelOf(a).compareToIgnoreCase(labelOf(b)));
        // Rows are 48 px. Example: listOff = 100 and a touch 30 px below rollTop give localY =
        // 130, which falls in the third row (96–143).
        int walk = 0;
        for (ContactView ct : book) {
            int stepH = 48;
            if (localY >= walk && localY < walk + stepH) {
                // The row's number is compared directly with the owner's normalized number to
                // block self-chats.
                if (ct.number().equals(Numbers.normalizar(ui.snapshot().phoneNumber()))) { ui.screen().toast("You can't message yourself."); return true; }
                openDmNumber = ct.number(); scene = Scene.SOLO; jumpRail(talkRail, 0); jumpToEnd = true; bubbleBorn.clear(); readMark.clear();
                resetTalkTrack();
                return true;
            }
            walk += stepH;
        }
        return true;
    }

    private boolean tapCrewNew(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        // Back returns to the picker and discards the picked members.
        if (onBack(hx, hy, ax, ay)) { scene = Scene.START; crewDraftNumbers.clear(); return true; }
        // Creating needs a non-blank name and at least one pick; the toast shows the name cut to
        // 80 px by fit, and the picks are cleared afterwards.
        if (onCrestAction(hx, hy, ax, ay, aw, "Create")) {
            String who = crewNameField != null ? crewNameField.method_1882() : "";
            if (who.isBlank()) { ui.screen().toast("Name is required."); return true; }
            if (crewDraftNumbers.isEmpty()) { ui.screen().toast("Pick at least 1 member."); return true; }
            String picked = String.join(",", crewDraftNumbers);
            DeviceClient.createChatGroup(ui.ownerId(), who, "", picked);
            ui.screen().toast("Group '" + fit(ui.font(), who, 80) + "' created"); scene = Scene.INBOX;
            crewDraftNumbers.clear(); return true;
        }
        // Member checkbox rows, in the same sorted order as painted.
        int flow = crewNewListTop(ay);
        if (hy < flow) return true;
        int localY = (int) (hy - flow + listOff);
        // This list is sorted but not filtered, matching the order the new-group screen paints.
        List<ContactView> book = new ArrayList<>(ui.snapshot().contacts());
        book.sort((a, b) -> labelOf(a).compareToIgnoreCase(labelOf(b)));
        int walk = 0;
        for (ContactView ct : book) {
            int stepH = 48;
            if (localY >= walk && localY < walk + stepH) {
                // Tapping a row toggles that contact's number in the draft set.
                if (crewDraftNumbers.contains(ct.number())) crewDraftNumbers.remove(ct.number());
                else crewDraftNumbers.add(ct.number());
                return true;
            }
            walk += stepH;
        }
        return true;
    }

    private boolean tapCrewInfo(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        if (onBack(hx, hy, ax, ay)) { scene = Scene.CREW; return true; }
        GroupView pack = crewOf(ui, openCrewId);
        if (pack == null) return true;
        // Only admins get Edit, Invite and member management.
        boolean boss = pack.admins().contains(ui.ownerId());

        // Edit (admin).
        if (boss && onCrestAction(hx, hy, ax, ay, aw, "Edit")) {
            scene = Scene.CREW_RENAME;
            // Seed the field with the current name.
            if (crewNameField != null) { dropField(ui, crewNameField); crewNameField = null; }
            crewNameSeed = pack.name();
            return true;
        }

        // Invite / Leave. An owner leaving deletes the group, so say so and ask first.
        if (boss) {
            int actionY = crewToolsY(ay);
            // Two buttons, each (aw - 34) / 2 wide, with a 14 px left margin and a 6 px gap.
            // Example: aw = 240 gives actW = 103, invite at ax+14..ax+117 and leave starting at
            // ax+123.
            int actW = (aw - 34) / 2;
            if (inside(hx, hy, ax + 14, actionY, actW, 32)) { scene = Scene.CREW_INVITE; jumpRail(listRail, 0); return true; }
            if (inside(hx, hy, ax + 20 + actW, actionY, actW, 32)) {
                // Being owner only changes the warning text; both cases go through askFirst and
                // come back to CREW_INFO.
                boolean isOwner = pack.ownerId().equals(ui.ownerId());
                String warn = isOwner
                    ? "As owner, leaving DELETES the group for everyone. Continue?"
                    : "Leave the group?";
                askFirst(Peril.QUIT_CREW, warn, Scene.CREW_INFO); return true;
            }
        } else if (pack.members().contains(ui.ownerId())) {
            // non-admin Leave button is the same strip
            if (inside(hx, hy, ax + 14, crewToolsY(ay), aw - 28, 32)) { askFirst(Peril.QUIT_CREW, "Leave the group?", Scene.CREW_INFO); return true; }
        }

        // Row tap -> manage member (admins only)
        if (boss) {
            // Rows are 48 px in pack.members() order, shifted by infoOff; tapping your own row is
            // consumed and does nothing.
            int rosterY = crewRosterTop(ay, pack, true);
            if (hy >= rosterY) {
                int localY = (int) (hy - rosterY + infoOff);
                int walk = 0;
                for (UUID crewMate : pack.members()) {
                    int stepH = 48;
                    if (localY >= walk && localY < walk + stepH) {
                        if (!crewMate.equals(ui.ownerId())) {
                            pickedMemberId = crewMate; pickedMemberName = nameOfMember(ui, crewMate, pack); scene = Scene.CREW_MEMBER;
                        }
                        return true;
                    }
                    walk += stepH;
                }
            }
        }
        return true;
    }

    /** Member actions laid over the dossier. */
    private void paintCrewMember(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        // The dossier is painted first, then the veil, so the card appears on top of it.
        paintCrewInfo(ui, ax, ay, aw, ah, hx, hy);
        class_332 gfx = ui.graphics();
        overlayVeil(gfx, 0xCC05070C);
        GroupView pack = crewOf(ui, openCrewId);
        // If the group or the picked member is gone, it falls back to CREW_INFO; the veil is
        // already drawn for this frame.
        if (pack == null || pickedMemberId == null) { scene = Scene.CREW_INFO; return; }
        boolean targetIsAdmin = pack.admins().contains(pickedMemberId);
        boolean targetIsOwner = pack.ownerId().equals(pickedMemberId);
        boolean ownerMe = pack.ownerId().equals(ui.ownerId());
        // The card is at most 240 px wide and centered in the app rect.
        int cardW = Math.min(aw - 28, 240), cardH = crewMemberHeight(targetIsOwner, ownerMe);
        int cardX = ax + (aw - cardW) / 2, cardY = ay + (ah - cardH) / 2;
        overlayRise(gfx, cardX + cardW / 2, cardY + cardH / 2);
        roundedPanel(gfx, cardX, cardY, cardW, cardH, 14, PANE, 0);
        overlayGrip(gfx, cardX, cardY, cardW);
        paintFaceOn(ui, pickedMemberName, null, pickedMemberId, cardX + 16, cardY + 16, 26, PANE);
        draw(gfx, Fonts.bold(), fit(ui.font(), pickedMemberName, cardW - 60), cardX + 50, cardY + 25, INK);
        int ballY = cardY + 50;
        // An owner target gets a fixed info row and Close; crewMemberHeight sizes this case for
        // two rows.
        if (targetIsOwner) {
            paintMenuRow(ui, cardX, ballY, cardW, "Group owner — no actions", INK_SOFT);
            paintMenuRow(ui, cardX, ballY + 22, cardW, "Close", HUE_INK);
            // Both exits make this same call after overlayRise, so any new exit after overlayRise
            // should make it too.
            gfx.method_51448().method_22909(); return;
        }
        // lane counts rows already drawn, 22 px apart from 50 px below the card top; only an owner
        // viewer gets the admin toggle as the first row.
        int lane = 0;
        // Only the group owner can change admin rights.
        if (ownerMe) { paintMenuRow(ui, cardX, ballY + lane * 22, cardW,
            targetIsAdmin ? "Remove admin" : "Make admin", INK); lane++; }
        paintMenuRow(ui, cardX, ballY + lane * 22, cardW, "Remove from group", DANGER); lane++;
        paintMenuRow(ui, cardX, ballY + lane * 22, cardW, "Cancel", INK_SOFT);
        gfx.method_51448().method_22909();
    }

    private static int crewMemberHeight(boolean isOwner, boolean ownerMe) {
        // Height is the 50 px header, 22 px per row and an 8 px margin. Example: an owner viewing
        // a non-owner has 3 rows, 50 + 66 + 8 = 124; every other case has 2 rows, 102.
        return 50 + (!isOwner && ownerMe ? 3 : 2) * 22 + 8;
    }

}
