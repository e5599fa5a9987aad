package com.lanvotro.gui.apps;

import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.ContactView;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.chat.ChatMessage;
import com.lanvotro.data.chat.GroupView;
import com.lanvotro.data.chat.ThreadView;
import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.Dialer;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;

public final class MessagesApp extends AppScreen {
    private int PANE     = -15065302;
    private int INK      = -657413;
    private int INK_SOFT = -6050628;
    private int HUE_INK  = -14227838;
    private int DANGER   = -42401;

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

    private enum Peril { DROP_MSG, DROP_POST, KICK, QUIT_CREW }

    private Scene     scene        = Scene.INBOX;
    private String    openDmNumber = null;
    private UUID      openCrewId   = null;

    private UUID    pickedMsgId     = null;
    private String  pickedMsgText   = "";
    private boolean pickedMsgMine   = false;
    private boolean pickedMsgInCrew = false;
    private UUID    pickedMsgCrewId = null;
    private String  pickedMsgNumber = null;
    private String  pickedMsgKind   = "text";

    private UUID   pickedMemberId   = null;
    private String pickedMemberName = "";

    private final Motion.Scroll listRail  = new Motion.Scroll();
    private final Motion.Scroll talkRail  = new Motion.Scroll();
    private final Motion.Scroll infoRail  = new Motion.Scroll();

    private int listOff  = 0;
    private int talkOff  = 0;
    private int infoOff  = 0;

    private final HashMap<UUID, Long> bubbleBorn = new HashMap<>();

    private final HashMap<UUID, Long> readMark = new HashMap<>();

    private String    finderText = "";
    private PillField writerField = null;
    private PillField dialField  = null;
    private PillField crewNameField = null;
    private final LinkedHashSet<String> crewDraftNumbers = new LinkedHashSet<>();

    private final java.util.Map<UUID, int[]> watchDots = new java.util.HashMap<>();

    private boolean jumpToEnd = false;

    private UUID    cardOwnerId   = null;    
    private boolean talkFinderOpen = false;  
    private PillField talkFinderField = null;
    private Scene   prefsBackScene = Scene.INBOX; 

    private GalleryPhoto outboundPhoto = null;

    private String crewNameSeed = "";

    private String writerDraft = "";

    private final java.util.Map<String, String> draftByConvo =
            new java.util.HashMap<>();

    /**
     * Handles taps on an open direct conversation. The order of hit tests matters: header controls
     * win over the compose bar, and both win over the message list.
     */
    private boolean tapDm(AppContext ui,
                          double hx, double hy, int ax, int ay, int aw, int ah) {
        int barH = 46;
        int btnCy = ay + 23;

        // Back arrow. The unsent text is saved per conversation before the field is dropped, and a
        // blank field clears any saved draft, so a stale draft is never restored later.
        if (inside(hx, hy, ax + 4, ay, 34, barH)) {
            String cKey = openConvoKey();
            if (cKey != null && writerField != null) {
                String v = writerField.getValue();
                if (v != null && !v.isBlank()) draftByConvo.put(cKey, v);
                else draftByConvo.remove(cKey);
            }
            scene = Scene.INBOX;
            openDmNumber = null;
            forgetHistoryWindow();
            jumpRail(talkRail, 0);
            writerDraft = "";
            if (writerField != null) {
                dropField(ui, writerField);
                writerField = null;
            }
            return true;
        }

        // A view-only number can still search, open prefs and view the card, but the call buttons
        // only show a toast, and the send, attach and photo-remove hits are skipped.
        boolean spy = isSpyNumber(openDmNumber);

        // The "save contact" chip is hit-tested only while the number is not yet a contact, so one
        // tap adds it once and the chip then stops taking taps.
        if (openDmNumber != null && !spy && !contactSaved(ui, openDmNumber)
                && inside(hx, hy, saveChipLeft(ui, ax, aw), ay + 21, saveChipWidth(ui), 17)) {
            com.lanvotro.client.DeviceClient.addContact(ui.ownerId(), openDmNumber, "", "");
            ui.screen().toast("Saved to contacts");
            return true;
        }

        if (inside(hx, hy, glyphBtnCx(ax, aw, 3) - 12, btnCy - 12, 24, 24)) {
            talkFinderOpen = !talkFinderOpen;
            if (!talkFinderOpen && talkFinderField != null) {
                dropField(ui, talkFinderField);
                talkFinderField = null;
            }
            return true;
        }

        if (inside(hx, hy, glyphBtnCx(ax, aw, 2) - 12, btnCy - 12, 24, 24)) {
            if (spy) ui.screen().toast("View only");
            else Dialer.ligarPara(ui.ownerId(), openDmNumber, true); 
            return true;
        }

        if (inside(hx, hy, glyphBtnCx(ax, aw, 1) - 12, btnCy - 12, 24, 24)) {
            if (spy) ui.screen().toast("View only");
            else Dialer.ligarPara(ui.ownerId(), openDmNumber);
            return true;
        }

        if (inside(hx, hy, glyphBtnCx(ax, aw, 0) - 12, btnCy - 12, 24, 24)) {
            prefsBackScene = Scene.SOLO;
            scene = Scene.PREFS;
            return true;
        }

        // The title strip runs from just past the back arrow to just before the search glyph. The
        // peer id is looked up in contacts first, then in the thread, and nothing happens if
        // neither finds it.
        if (hy >= ay && hy < ay + barH
                && hx >= ax + 40 && hx <= glyphBtnCx(ax, aw, 3) - 12 - 2) {
            java.util.UUID peerId = null;
            for (com.lanvotro.data.ContactView ct : ui.snapshot().contacts()) {
                if (openDmNumber != null && openDmNumber.equals(ct.number())) {
                    peerId = ct.contactId(); break;
                }
            }
            if (peerId == null) {
                com.lanvotro.data.chat.ThreadView t = dmOf(ui, openDmNumber);
                if (t != null) peerId = t.otherId();
            }
            if (peerId != null) { cardOwnerId = peerId; scene = Scene.CARD; return true; }
        }

        int writeY = ay + ah - 44;

        if (!spy && inside(hx, hy, ax + aw - 44, writeY + 4, 40, 36)) {
            fireMessage(ui);
            return true;
        }

        if (!spy && inside(hx, hy, ax + 6, writeY + 6, 32, 32)) {
            scene = Scene.CLIP;
            return true;
        }

        // The small remove chip sits above the compose bar and only takes taps while a photo is
        // attached.
        if (!spy && outboundPhoto != null
                && inside(hx, hy, ax + aw - 34, writeY - 22, 26, 18)) {
            outboundPhoto = null;
            return true;
        }

        int headSpan = barH + (talkFinderOpen ? 38 : 0);
        int lid = ay + headSpan + 2;
        int floorY = writeY - 2;
        // Taps above the list top or on the compose bar are still consumed, so they never fall
        // through to other handlers.
        if (hy < lid || hy >= floorY) return true;

        // This is in list coordinates: screen y relative to the list top, plus the scroll offset.
        int localY = (int) (hy - lid + talkOff);
        ThreadView talk = dmOf(ui, openDmNumber);
        // This local shadows the inbox search field. The lowercased query must match what painting
        // uses, or the rows hit here would differ from the rows drawn.
        String finderText = talkFinderOpen && talkFinderField != null
                ? talkFinderField.getValue().trim().toLowerCase(java.util.Locale.ROOT)
                : "";
        if (talk == null) return true;

        // This replays the paint layout: a 4px top pad, a 20px day header whenever the day
        // changes, then each bubble followed by a 7px gap. If the spacing in painting changes and
        // this does not, taps land on the wrong message.
        int flow = 4;
        long prevDay = Long.MIN_VALUE;
        UUID meId = ui.snapshot().ownerId();
        for (ChatMessage msg : talk.messages()) {
            if (!finderText.isEmpty() && !msgHits(msg, finderText)) continue;
            long day = dayOf(msg.gameTime());
            if (day != prevDay) { flow += 20; prevDay = day; }
            int ballH = bubbleHeight(ui, msg, aw);
            if (localY >= flow && localY < flow + ballH) {
                // Deleted messages still take space and absorb the tap, but they open no menu.
                if (!msg.deleted()) {
                    pickedMsgId = msg.id();
                    pickedMsgText = msg.body();
                    pickedMsgKind = msg.type() == null ? "text" : msg.type();
                    pickedMsgMine = msg.senderId().equals(meId);
                    pickedMsgInCrew = false;
                    pickedMsgCrewId = null;
                    pickedMsgNumber = openDmNumber;
                    scene = Scene.MSG_MENU;
                }
                return true;
            }
            flow += ballH + 7;
        }
        return true;
    }

    /**
     * Same flow as the direct-message handler, plus admin watch controls, which are checked before
     * anything else so they take priority over the header and list.
     */
    private boolean tapCrew(AppContext ui,
                            double hx, double hy, int ax, int ay, int aw, int ah) {
        int barH = 46;
        int crewBtnCy = ay + 23;

        GroupView watchCrew = crewOf(ui, openCrewId);
        boolean watchOn = isWatching(ui, watchCrew);

        if (watchOn) {
            int wipeW = 56;
            int wipeX = watchWipeX(ax, aw);
            int wipeY = ay + barH + 5;
            if (inside(hx, hy, wipeX, wipeY, wipeW, 12)) {
                com.lanvotro.client.DeviceClient.opDeleteChatGroup(ui.ownerId(), watchCrew.groupId());
                ui.screen().toast("Group deleted [admin]");
                scene = Scene.INBOX;
                openCrewId = null;
                return true;
            }
            java.util.UUID wHit = null;
            // Watch dots are stored in content coordinates, so the scroll offset is added to the
            // tap y. A tap within 10px of a dot centre deletes that message.
            double bubbleMy = hy + talkOff;
            for (java.util.Map.Entry<java.util.UUID, int[]> entry : watchDots.entrySet()) {
                int dotX = entry.getValue()[0];
                int dotY = entry.getValue()[1];
                if (Math.hypot(hx - dotX, bubbleMy - dotY) <= 10) {
                    wHit = entry.getKey(); break;
                }
            }
            if (wHit != null) {
                com.lanvotro.client.DeviceClient.opDeleteChatMessage(ui.ownerId(), watchCrew.groupId(), wHit);
                ui.screen().toast("Message deleted [admin]");
                return true;
            }
        }

        // Back arrow, with the same draft save and cleanup as a direct conversation.
        if (inside(hx, hy, ax + 4, ay, 34, barH)) {
            String cKey = openConvoKey();
            if (cKey != null && writerField != null) {
                String v = writerField.getValue();
                if (v != null && !v.isBlank()) draftByConvo.put(cKey, v);
                else draftByConvo.remove(cKey);
            }
            scene = Scene.INBOX;
            openCrewId = null;
            forgetHistoryWindow();
            jumpRail(talkRail, 0);
            writerDraft = "";
            if (writerField != null) {
                dropField(ui, writerField);
                writerField = null;
            }
            return true;
        }

        if (inside(hx, hy, glyphBtnCx(ax, aw, 0) - 12, crewBtnCy - 12, 24, 24)) {
            prefsBackScene = Scene.CREW;
            scene = Scene.PREFS;
            return true;
        }

        // The title area between the back arrow and the 40px right-hand button opens group info
        // with its list scrolled to the top.
        if (inside(hx, hy, ax + 40, ay, aw - 40 - 40, barH)) {
            scene = Scene.CREW_INFO;
            jumpRail(infoRail, 0);
            return true;
        }

        int writeY = ay + ah - 44;

        // Composing is disabled while watching, which mirrors the view-only rule for direct
        // conversations.
        if (!watchOn && inside(hx, hy, ax + aw - 44, writeY + 4, 40, 36)) {
            fireMessage(ui);
            return true;
        }

        if (!watchOn && inside(hx, hy, ax + 6, writeY + 6, 32, 32)) {
            scene = Scene.CLIP;
            return true;
        }

        if (!watchOn && outboundPhoto != null
                && inside(hx, hy, ax + aw - 34, writeY - 22, 26, 18)) {
            outboundPhoto = null;
            return true;
        }

        int lid = crewBodyTop(ay, watchOn);
        int floorY = writeY - 2;
        if (hy < lid || hy >= floorY) return true;

        int localY = (int) (hy - lid + talkOff);
        GroupView pack = crewOf(ui, openCrewId);
        if (pack == null) return true;

        int flow = 4;
        UUID meId = ui.snapshot().ownerId();
        String prevAuthor = null;
        long prevDay = Long.MIN_VALUE;
        // The layout replay for groups adds a 12px author label above another member's message
        // whenever its sender differs from the previous one. A new day or one of your own messages
        // resets the author, so the label shows again afterwards.
        for (ChatMessage msg : pack.messages()) {
            boolean byMe = msg.senderId().equals(meId);
            long day = dayOf(msg.gameTime());
            if (day != prevDay) { flow += 20; prevDay = day; prevAuthor = null; }
            if (!byMe && !Objects.equals(msg.senderName(), prevAuthor)) {
                flow += 12;
                prevAuthor = msg.senderName();
            }
            if (byMe) prevAuthor = null;
            int ballH = bubbleHeight(ui, msg, aw);
            if (localY >= flow && localY < flow + ballH) {
                if (!msg.deleted()) {
                    pickedMsgId = msg.id();
                    pickedMsgText = msg.body();
                    pickedMsgKind = msg.type() == null ? "text" : msg.type();
                    pickedMsgMine = msg.senderId().equals(meId);
                    pickedMsgInCrew = true;
                    pickedMsgCrewId = openCrewId;
                    pickedMsgNumber = null;
                    scene = Scene.MSG_MENU;
                }
                return true;
            }
            flow += ballH + 7;
        }
        return true;
    }

    /**
     * New-conversation screen: a "new group" row, a dial field with a go button, and then the
     * contact list.
     */
    private boolean tapStart(AppContext ui,
                             double hx, double hy, int ax, int ay, int aw, int ah) {
        if (onBack(hx, hy, ax, ay)) {
            scene = Scene.INBOX;
            return true;
        }
        int flow = startCrewY(ay);
        if (inside(hx, hy, ax + 12, flow, aw - 24, 44)) {
            scene = Scene.CREW_NEW;
            crewDraftNumbers.clear();
            jumpRail(listRail, 0);
            return true;
        }

        flow = startDialY(ay);
        if (inside(hx, hy, ax + aw - 62, flow + 22, 38, 22)) {
            if (dialField != null) {
                String dialed = Numbers.soDigitos(dialField.getValue());
                // A dialed number must be exactly 11 digits after non-digits are stripped. It is
                // also compared with the owner's number in normalized form, to block
                // self-messaging.
                if (dialed.length() != 11) {
                    ui.screen().toast("Number must be 11 digits.");
                } else if (dialed.equals(Numbers.normalizar(ui.snapshot().phoneNumber()))) {
                    ui.screen().toast("You can't message yourself.");
                } else {
                    // Opening a conversation resets the scroll and bubble animation state and read
                    // marks, and asks for a jump to the newest message.
                    openDmNumber = dialed;
                    scene = Scene.SOLO;
                    jumpRail(talkRail, 0);
                    jumpToEnd = true;
                    bubbleBorn.clear();
                    readMark.clear();
                    resetTalkTrack();
                }
            }
            return true;
        }

        int rollTop = startListTop(ay);
        int localY = (int) (hy - rollTop + listOff);
        List<ContactView> book = new ArrayList<>(ui.snapshot().contacts());
        String digits2 = dialField != null ? dialField.getValue() : "";
        // The contact filter is a plain substring match on the raw field text, unlike the dial
        // check above, which strips non-digits first.
        if (digits2 != null && !digits2.isBlank()) {
            book.removeIf(ct -> {
                String numStr = ct.number() == null ? "" : ct.number();
                return !numStr.contains(digits2);
            });
        }
        // The sort must match the painted list order, with 48px rows, for the row index to line
        // up.
        book.sort((a, b) -> labelOf(a).compareToIgnoreCase(labelOf(b)));
        int walk = 0;
        for (ContactView ct : book) {
            int stepH = 48;
            if (localY >= walk && localY < walk + stepH) {
                if (ct.number().equals(Numbers.normalizar(ui.snapshot().phoneNumber()))) {
                    ui.screen().toast("You can't message yourself.");
                    return true;
                }
                openDmNumber = ct.number();
                scene = Scene.SOLO;
                jumpRail(talkRail, 0);
                jumpToEnd = true;
                bubbleBorn.clear();
                readMark.clear();
                resetTalkTrack();
                return true;
            }
            walk += stepH;
        }
        return true;
    }

    /**
     * Group creation needs a non-blank name and at least one picked number. The picks are sent as
     * one comma-joined string in the order they were picked.
     */
    private boolean tapCrewNew(AppContext ui,
                               double hx, double hy, int ax, int ay, int aw, int ah) {
        if (onBack(hx, hy, ax, ay)) {
            scene = Scene.START;
            crewDraftNumbers.clear();
            return true;
        }
        if (onCrestAction(hx, hy, ax, ay, aw, "Create")) {
            String who = crewNameField != null ? crewNameField.getValue() : "";
            if (who.isBlank()) { ui.screen().toast("Name is required."); return true; }
            if (crewDraftNumbers.isEmpty()) { ui.screen().toast("Pick at least 1 member."); return true; }
            String picked = String.join(",", crewDraftNumbers);
            DeviceClient.createChatGroup(ui.ownerId(), who, "", picked);
            ui.screen().toast("Group '" + fit(ui.font(), who, 80) + "' created");
            scene = Scene.INBOX;
            crewDraftNumbers.clear();
            return true;
        }
        int flow = crewNewListTop(ay);
        int localY = (int) (hy - flow + listOff);
        List<ContactView> book = new ArrayList<>(ui.snapshot().contacts());
        book.sort((a, b) -> labelOf(a).compareToIgnoreCase(labelOf(b)));
        int walk = 0;
        for (ContactView ct : book) {
            int stepH = 48;
            if (localY >= walk && localY < walk + stepH) {
                // Tapping a contact toggles it; the set makes repeated adds of the same number a
                // no-op.
                if (crewDraftNumbers.contains(ct.number())) {
                    crewDraftNumbers.remove(ct.number());
                } else {
                    crewDraftNumbers.add(ct.number());
                }
                return true;
            }
            walk += stepH;
        }
        return true;
    }

    /**
     * Group info. Admins get Invite and Leave as two half-width buttons on one row, while other
     * members get a single full-width Leave. Anyone else gets no action row.
     */
    private boolean tapCrewInfo(AppContext ui,
                                double hx, double hy, int ax, int ay, int aw, int ah) {
        if (onBack(hx, hy, ax, ay)) {
            scene = Scene.CREW;
            return true;
        }
        GroupView pack = crewOf(ui, openCrewId);
        if (pack == null) return true;
        boolean boss = pack.admins().contains(ui.ownerId());

        if (boss && onCrestAction(hx, hy, ax, ay, aw, "Edit")) {
            scene = Scene.CREW_RENAME;
            if (crewNameField != null) {
                dropField(ui, crewNameField);
                crewNameField = null;
            }
            // The rename field is dropped and rebuilt, so it starts from the current group name
            // instead of leftover text.
            crewNameSeed = pack.name();
            return true;
        }
        if (boss) {
            int actionY = crewToolsY(ay);
            int actW = (aw - 34) / 2;
            if (inside(hx, hy, ax + 14, actionY, actW, 32)) {
                scene = Scene.CREW_INVITE;
                jumpRail(listRail, 0);
                return true;
            }
            if (inside(hx, hy, ax + 20 + actW, actionY, actW, 32)) {
                boolean isOwner = pack.ownerId().equals(ui.ownerId());
                // The owner gets a stronger warning because leaving as owner deletes the group for
                // everyone.
                String warn = isOwner
                        ? "As owner, leaving DELETES the group for everyone. Continue?"
                        : "Leave the group?";
                askFirst(Peril.QUIT_CREW, warn, Scene.CREW_INFO);
                return true;
            }
        } else if (pack.members().contains(ui.ownerId())) {
            if (inside(hx, hy, ax + 14, crewToolsY(ay), aw - 28, 32)) {
                askFirst(Peril.QUIT_CREW, "Leave the group?", Scene.CREW_INFO);
                return true;
            }
        }
        // Only admins can open member actions. Tapping your own row is consumed but opens nothing.
        if (boss) {
            int rosterY = crewRosterTop(ay, pack, true);
            if (hy >= rosterY) {
                int localY = (int) (hy - rosterY + infoOff);
                int walk = 0;
                for (UUID crewMate : pack.members()) {
                    int stepH = 48;
                    if (localY >= walk && localY < walk + stepH) {
                        if (!crewMate.equals(ui.ownerId())) {
                            pickedMemberId = crewMate;
                            pickedMemberName = nameOfMember(ui, crewMate, pack);
                            scene = Scene.CREW_MEMBER;
                        }
                        return true;
                    }
                    walk += stepH;
                }
            }
        }
        return true;
    }

    /**
     * Member action sheet, drawn over a dimmed copy of the group info page. If the group or member
     * is gone, it falls back to the info scene.
     */
    private void paintCrewMember(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        paintCrewInfo(ui, ax, ay, aw, ah, hx, hy);

        GuiGraphics gfx = ui.graphics();
        overlayVeil(gfx, 0xCC05070C);
        GroupView pack = crewOf(ui, openCrewId);
        if (pack == null || pickedMemberId == null) { scene = Scene.CREW_INFO; return; }
        boolean targetIsAdmin = pack.admins().contains(pickedMemberId);
        boolean targetIsOwner = pack.ownerId().equals(pickedMemberId);
        boolean ownerMe       = pack.ownerId().equals(ui.ownerId());

        int cardW = Math.min(aw - 28, 240);
        int cardH = crewMemberHeight(targetIsOwner, ownerMe);
        int cardX = ax + (aw - cardW) / 2;
        int cardY = ay + (ah - cardH) / 2;
        overlayRise(gfx, cardX + cardW / 2, cardY + cardH / 2);
        roundedPanel(gfx, cardX, cardY, cardW, cardH, 14, PANE, 0);
        overlayGrip(gfx, cardX, cardY, cardW);

        paintFaceOn(ui, pickedMemberName, null, pickedMemberId, cardX + 16, cardY + 16, 26, PANE);
        draw(gfx, Fonts.bold(), fit(ui.font(), pickedMemberName, cardW - 60),
                cardX + 50, cardY + 25, INK);

        int ballY = cardY + 50;
        // The owner row offers no actions, only Close. Only the group owner sees the admin toggle,
        // so row positions shift down by one when it is present.
        if (targetIsOwner) {
            paintMenuRow(ui, cardX, ballY, cardW, "Group owner \u2014 no actions", INK_SOFT);
            paintMenuRow(ui, cardX, ballY + 22, cardW, "Close", HUE_INK);
        } else {
            int lane = 0;
            if (ownerMe) {
                paintMenuRow(ui, cardX, ballY, cardW,
                        targetIsAdmin ? "Remove admin" : "Make admin", INK);
                lane++;
            }
            paintMenuRow(ui, cardX, ballY + lane * 22, cardW, "Remove from group", DANGER);
            paintMenuRow(ui, cardX, ballY + (lane + 1) * 22, cardW, "Cancel", INK_SOFT);
        }
        gfx.pose().popPose();
    }

    // Header area plus one 22px row per menu entry; the owner gets an extra admin toggle row.
    private static int crewMemberHeight(boolean isOwner, boolean ownerMe) {
        // For example, the owner viewing a non-owner gets 50 + 3*22 + 8 = 124; every other case
        // gets 50 + 2*22 + 8 = 102.
        return 50 + (!isOwner && ownerMe ? 3 : 2) * 22 + 8;
    }
}
