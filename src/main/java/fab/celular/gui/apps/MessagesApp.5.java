/*
 * Paints and handles taps for the Messages app's group screens (info, rename, add member), the
 * message action menu, the edit sheet and the status composer. The active screen is held in scene,
 * and openCrewId, pickedMsgId, pickedMsgMine and pickedMsgKind hold the group and message those
 * screens act on. Scrolling lists are shifted up by listOff or infoOff when painted. Their tap
 * code adds the same offset back and repeats the same layout so that hits line up with painted
 * rows. Rename and add-member return to CREW_INFO once they have acted or been backed out of.
 */
package fab.celular.gui.apps;

import fab.celular.client.DeviceClient;
import fab.celular.client.MarcasDoMensageiro;
import fab.celular.data.ContactView;
import fab.celular.data.Numbers;
import fab.celular.data.chat.ChatMessage;
import fab.celular.data.chat.ChatRegras;
import fab.celular.data.chat.GroupView;
import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.gui.AppContext;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_332;

/**
 * The Messages app.
 */
public final class MessagesApp extends AppScreen {
    /**
     * Packed ARGB colours. They are negative because the alpha byte is set.
     */
    private int SHELL = -15789544;
    private int PANE = -15065302;
    private int PANE_HI = -14407112;
    private int INK = -657413;
    private int INK_SOFT = -6050628;
    private int HUE = -14227838;
    private int HUE_INK = -14227838;
    private int ON_HUE = -16052202;
    private int DANGER = -42401;

    /** Scene machine. */
    public enum Scene {
        /**
         * Each scene carries a rail number and a modal flag. The one-argument constructor leaves
         * modal false.
         */
        INBOX(0), FEED(0), DIALER(0), SOLO(1), CREW(1), START(0), CREW_NEW(0),
        CREW_INFO(2),
        CREW_INVITE(0),
        CREW_RENAME(-1),
        MSG_MENU(-1, true),
        MSG_TWEAK(-1, true),
        POST(-1),
        REEL(-1),
        CREW_MEMBER(-1, true), CARD(-1), ASK(-1, true),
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

    /**
     * The app opens on the inbox.
     */
    private Scene scene = Scene.INBOX;

    /**
     * Id of the group being viewed. When it is null, the menu paints the direct chat underneath
     * and tapCrewInvite falls back to INBOX.
     */
    private UUID openCrewId;

    /** Picked message for the context menu or tweak sheet. */
    private UUID pickedMsgId;
    /**
     * Whether the picked message is the user's own. This gates Edit and picks between the "Delete"
     * and "Delete [admin]" labels.
     */
    private boolean pickedMsgMine;
    /**
     * Compared case-insensitively against "text", "photo" and "location" to decide which menu rows
     * appear.
     */
    private String pickedMsgKind = "text";
    /** One scroll rail per list screen. */
    private final Motion.Scroll listRail = new Motion.Scroll();
    /**
     * infoRail and infoOff serve the group info roster, and listRail and listOff serve the
     * add-member list. Each offset is subtracted when painting and added back in hit tests.
     */
    private final Motion.Scroll infoRail = new Motion.Scroll();
    private int listOff, infoOff;

    /**
     * Created through needCrewNameField while painting and released and nulled by dropCrewRename.
     */
    private PillField crewNameField;
    private PillField postField;
    /**
     * A non-null photo switches the composer to caption mode with a fixed dark background.
     */
    private GalleryPhoto postPhoto;
    /**
     * Wrapped with floorMod, so any value, even a negative one, selects a valid entry of
     * FEED_TONES.
     */
    private int postToneIdx;

    /** Favorites. */
    private final Set<UUID> savedMsgs = fab.celular.client.MarcasDoMensageiro.FAVORITAS;
    /**
     * Background tones for text-only posts. With nine entries, postToneIdx 10 selects index 1.
     */
    private static final int[] FEED_TONES = {-14801870, -13808754, -12682246, -9679888, -6599184, -2079620, -1546933,
            -1005253, -15554945};

    /**
     * Returns right after the header when the group can't be found, so the header is still
     * painted. Admins get an Edit action and an Add button. Any member gets a Leave button. A
     * media strip shows up to four of the newest photos, and a clipped, scrollable member roster
     * follows.
     */
    private void paintCrewInfo(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        class_332 gfx = ui.graphics();
        GroupView pack = crewOf(ui, openCrewId);
        boolean boss = pack != null && pack.admins().contains(ui.ownerId());
        boolean inCrew = pack != null && pack.members().contains(ui.ownerId());
        paintCrest(ui, ax, ay, aw, "Group info", boss ? "Edit" : null, HUE_INK);
        if (pack == null) {
            return;
        }
        int heroTop = ay + 38;
        roundedPanel(gfx, ax + 12, heroTop, aw - 24, 100, 12, PANE, 0);
        int avS = 56;
        paintFaceOn(ui, pack.name(), pack.photo(), pack.groupId(), ax + (aw - avS) / 2, heroTop + 12, avS, PANE);
        // The fit width is divided by the 1.3 scale so the name fits aw - 48 after scaling. For
        // example, aw 200 gives 152 / 1.3, which is 116 unscaled pixels.
        textoEscaladoNoCentro(gfx, Fonts.bold(), fit(ui.font(), pack.name(), (int) ((aw - 48) / 1.3F)), ax + aw / 2,
                heroTop + 74, 1.3F, INK);
        drawCentered(ui, pack.members().size() + (pack.members().size() == 1 ? " member" : " members"), ax,
                heroTop + 88, aw, INK_SOFT);
        int flow = crewToolsY(ay);
        // Admins get two half-width buttons. With aw 200, actW is 83, placing them at ax+14 and
        // ax+103 with a 6 px gap. flow then advances 40, which is the 32 px pill plus spacing.
        if (boss) {
            int actW = (aw - 34) / 2;
            pill(gfx, ax + 14, flow, actW, 32, HUE);
            drawCentered(ui.graphics(), Fonts.bold(), "Add", ax + 14, flow + 12, actW, ON_HUE);
            pill(gfx, ax + 20 + actW, flow, actW, 32, blend(SHELL, DANGER, 45));
            drawCentered(ui.graphics(), Fonts.bold(), "Leave group", ax + 20 + actW, flow + 12, actW, DANGER);
            flow += 40;
        } else if (inCrew) {
            pill(gfx, ax + 14, flow, aw - 28, 32, blend(SHELL, DANGER, 45));
            drawCentered(ui.graphics(), Fonts.bold(), "Leave group", ax + 14, flow + 12, aw - 28, DANGER);
            flow += 40;
        }
        List<ChatMessage> shots = crewPhotos(pack);
        // rosterY comes from crewRosterTop using ay, pack and inCrew, not from the running flow
        // value.
        int rosterY = crewRosterTop(ay, pack, inCrew);
        if (!shots.isEmpty()) {
            draw(gfx, Fonts.bold(), "Media \u00b7 " + shots.size(), ax + 20, flow + 4, INK_SOFT);
            int thumbSide = 44;
            int thumbPad = 6;
            // At most four thumbnails, centred as a strip. Four give 4*44 + 3*6 = 194 px, so with
            // aw 200 the strip starts at ax+3. The header still shows the full count.
            int thumbCap = Math.min(4, shots.size());
            int stripW = thumbCap * thumbSide + (thumbCap - 1) * thumbPad;
            int firstX = ax + (aw - stripW) / 2;
            int thumbY = flow + 18;
            // Newest photos first.
            for (int drawn = 0; drawn < thumbCap; drawn++) {
                // Indexing from the end of shots walks the list backwards.
                ChatMessage msg = shots.get(shots.size() - 1 - drawn);
                int thumbX = firstX + drawn * (thumbSide + thumbPad);
                gfx.method_25294(thumbX, thumbY, thumbX + thumbSide, thumbY + thumbSide, PANE);
                // The thumbnail key is derived from the message id and a fixed salt rather than
                // being the bare id.
                blitSquare(ui, saltedKey(msg.id(), 5137838909488709633L), msg.body(), thumbX, thumbY, thumbSide, PANE);
                // Paints the corners in the shell colour so each square thumbnail looks rounded.
                roundOff(gfx, thumbX, thumbY, thumbSide, thumbSide, 8, SHELL);
            }
        }
        draw(gfx, Fonts.bold(), "Members", ax + 20, rosterY - 14, INK_SOFT);
        int floorY = ay + ah;
        // The roster is clipped to the area below rosterY and translated up by infoOff. The
        // matching pop and the clip release come after the loop.
        scissorLogical(ui, ax, rosterY, ax + aw, floorY);
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(0.0F, -infoOff, 0.0F);
        int stack = rosterY;
        for (UUID crewMate : pack.members()) {
            String memberName = nameOfMember(ui, crewMate, pack);
            // Owner takes precedence over Admin. Other members get no badge.
            String badgeText = pack.ownerId().equals(crewMate) ? "Owner"
                    : pack.admins().contains(crewMate) ? "Admin" : null;
            // The painted rows are shifted up by infoOff, so the hover test subtracts it to
            // compare in screen space.
            boolean mHov = underCursor(ax + 12, stack + 3 - infoOff, aw - 24, 40);
            // Tag 4 plus the member's hash gives each row its own hover animation. The invite rows
            // use 5 and the menu rows use 8.
            int rowFill = rowFill(heatId(4, crewMate.hashCode()), mHov);
            boolean mPressed = squeezeOn(ui, mHov, ax + aw / 2, stack + 24);
            roundedPanel(gfx, ax + 12, stack + 3, aw - 24, 40, 12, rowFill, 0);
            paintFaceOn(ui, memberName, null, crewMate, ax + 24, stack + 9, 30, rowFill);
            draw(gfx, Fonts.bold(), fit(ui.font(), memberName, aw - 140), ax + 66, stack + 18, INK);
            if (badgeText != null) {
                int capW = ui.font().method_1727(badgeText) + 12;
                pill(gfx, ax + aw - capW - 24, stack + 16, capW, 14, blend(rowFill, HUE, 45));
                draw(ui, badgeText, ax + aw - capW - 18, stack + 19, HUE_INK);
            }
            squeezeOff(ui, mPressed);
            // Row pitch is 48: a 40 px panel plus gaps.
            stack += 48;
        }
        gfx.method_51448().method_22909();
        semRecorte(ui);
        // Content height is the rows painted. For example, three members give 144.
        closeRail(infoRail, rosterY, floorY, stack - rosterY);
    }

    /**
     * The text field is placed every frame, and the ghost text is shown over it while it is empty.
     */
    private void paintCrewRename(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        class_332 gfx = ui.graphics();
        paintCrest(ui, ax, ay, aw, "Group name", "Save", HUE_INK);
        int flow = ay + 38 + 16;
        draw(ui, "How the group looks to everyone", ax + 20, flow, INK_SOFT);
        pill(gfx, ax + 12, flow + 14, aw - 24, 32, PANE_HI);
        needCrewNameField(ui, ax + 24, flow + 25, aw - 48, 12);
        ghostText(ui, crewNameField, "Group name", ax + 34, flow + 25);
    }

    /**
     * Returns true for every tap, so taps on this screen never fall through to other handlers.
     */
    private boolean tapCrewRename(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        if (onBack(hx, hy, ax, ay)) {
            dropCrewRename(ui);
            return true;
        }
        if (onCrestAction(hx, hy, ax, ay, aw, "Save")) {
            // If the field or the group is missing, Save just closes the screen without sending
            // anything.
            if (crewNameField != null && openCrewId != null) {
                String freshName = crewNameField.method_1882().trim();
                // A name that is empty after trimming keeps the screen open and shows a toast.
                if (freshName.isBlank()) {
                    ui.screen().toast("Name can't be empty.");
                    return true;
                }
                DeviceClient.renameChatGroup(ui.ownerId(), openCrewId.toString(), freshName);
                ui.screen().toast("Name saved");
            }
            dropCrewRename(ui);
            return true;
        }
        return true;
    }

    /**
     * Shared by Back and Save. It releases the field once and returns to group info.
     */
    private void dropCrewRename(AppContext ui) {
        if (crewNameField != null) {
            dropField(ui, crewNameField);
            crewNameField = null;
        }
        scene = Scene.CREW_INFO;
    }

    /**
     * List top shared by paint and tap code: 38 for the header plus 24.
     */
    private static int crewInviteTop(int ay) {
        return ay + 38 + 24;
    }

    /**
     * Sorts a copy of the contacts by label, ignoring case, and paints them in a clipped list
     * scrolled by listOff. An empty book paints a placeholder instead.
     */
    private void paintCrewInvite(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        class_332 gfx = ui.graphics();
        paintCrest(ui, ax, ay, aw, "Add member", null, 0);
        int flow = crewInviteTop(ay);
        draw(gfx, Fonts.bold(), "Tap a contact to add", ax + 20, flow - 16, INK_SOFT);
        GroupView pack = crewOf(ui, openCrewId);
        if (pack == null) {
            return;
        }
        List<ContactView> book = new ArrayList<>(ui.snapshot().contacts());
        book.sort((left, right) -> labelOf(left).compareToIgnoreCase(labelOf(right)));
        int floorY = ay + ah;
        scissorLogical(ui, ax, flow, ax + aw, floorY);
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(0.0F, -listOff, 0.0F);
        int stack = flow;
        for (ContactView ct : book) {
            String who = labelOf(ct);
            boolean aHov = underCursor(ax + 12, stack + 3 - listOff, aw - 24, 40);
            int rowFill = rowFill(heatId(5, ct.contactId().hashCode()), aHov);
            boolean aPressed = squeezeOn(ui, aHov, ax + aw / 2, stack + 24);
            roundedPanel(gfx, ax + 12, stack + 3, aw - 24, 40, 12, rowFill, 0);
            paintFaceOn(ui, who, ct.photo(), ct.contactId(), ax + 24, stack + 9, 30, rowFill);
            draw(gfx, Fonts.bold(), fit(ui.font(), who, aw - 120), ax + 66, stack + 13, INK);
            draw(ui, fit(ui.font(), Numbers.formatar(ct.number()), aw - 120), ax + 66, stack + 26, INK_SOFT);
            disc(gfx, ax + aw - 34, stack + 24 - 2, 10, withAlpha(HUE, 50));
            plusGlyph(gfx, ax + aw - 39, stack + 24 - 7, HUE);
            squeezeOff(ui, aPressed);
            stack += 48;
        }
        if (book.isEmpty()) {
            paintVoid(ui, ax, stack + 16, aw, "No contacts", "Save someone in the Contacts app first.", 0);
            // Adds height for the placeholder so the scroll rail accounts for it.
            stack += 120;
        }
        gfx.method_51448().method_22909();
        semRecorte(ui);
        closeRail(listRail, flow, floorY, stack - flow);
    }

    /**
     * Back returns to group info, and a missing group returns to the inbox. A tap inside the list
     * is mapped to a contact using the same sort and 48 px pitch as paintCrewInvite.
     */
    private boolean tapCrewInvite(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        if (onBack(hx, hy, ax, ay)) {
            scene = Scene.CREW_INFO;
            return true;
        }
        if (openCrewId == null) {
            scene = Scene.INBOX;
            return true;
        }
        int flow = crewInviteTop(ay);
        int floorY = ay + ah;
        // Accepts taps where flow <= hy < floorY.
        if (!(hy < flow) && !(hy >= floorY)) {
            // Converts to list coordinates. For example, hy = flow + 10 with listOff 96 gives
            // localY 106, which falls in the band 96..143, the third contact.
            int localY = (int) (hy - flow + listOff);
            // Same order as paintCrewInvite so rows line up with the hit zones.
            List<ContactView> book = new ArrayList<>(ui.snapshot().contacts());
            book.sort((left, right) -> labelOf(left).compareToIgnoreCase(labelOf(right)));
            int walk = 0;
            for (ContactView ct : book) {
                int stepH = 48;
                // Each band is the full 48 px, so taps in the gaps between panels still hit the
                // row above.
                if (localY >= walk && localY < walk + stepH) {
                    // The payload is the group id and the contact number joined by "|".
                    DeviceClient.sendAction(ui.ownerId(), "chat.group.add", openCrewId.toString() + "|" + ct.number());
                    ui.screen().toast("Adding " + labelOf(ct));
                    scene = Scene.CREW_INFO;
                    return true;
                }
                walk += stepH;
            }
            // Taps below the last row or on an empty list are consumed without acting.
            return true;
        }
        return true;
    }

    /**
     * Six reaction slots spread evenly across the top of the message menu.
     */
    private static final String[] EMOJI_SET = {"\u2764", "\u2665", "\u2605", "\u263a", "\u266a", "\u2713"};
    /**
     * These sizes equal the literals used in paintMsgMenu, msgMenuHeight, paintMsgTweak and
     * paintPost, for example 42 + 26 = 68 for the menu's top.
     */
    private static final int OPT_EMOJI_H = 42, OPT_HEAD_H = 26, OPT_ROW_H = 22;
    private static final int TWEAK_PANEL_H = 104, TWEAK_BTN_W = 68, TWEAK_BTN_H = 28;
    private static final int POST_TOP_H = 42, POST_BAR_H = 40;
    private static final int REEL_HEAD_DY = 16;
    private static final int REEL_BAR_SELF = 30;
    private static final int REEL_BAR_GUEST = 44;
    private static final int ASK_PANEL_H = 116, ASK_BTN_H = 30;

    /**
     * Repaints the open chat, veils it, then paints a centred card whose height depends on which
     * actions the picked message allows.
     */
    private void paintMsgMenu(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        if (openCrewId != null) {
            paintCrew(ui, ax, ay, aw, ah, hx, hy);
        } else {
            paintDm(ui, ax, ay, aw, ah, hx, hy);
        }
        class_332 gfx = ui.graphics();
        overlayVeil(gfx, -1442511092);
        int cardW = Math.min(aw - 32, 230);
        // Edit needs your own text message. Copy allows text or location. Forward allows text,
        // photo or location, unless viewOnlyPick holds.
        boolean mayEdit = pickedMsgMine && "text".equalsIgnoreCase(pickedMsgKind);
        boolean mayCopy = "text".equalsIgnoreCase(pickedMsgKind) || "location".equalsIgnoreCase(pickedMsgKind);
        boolean mayRelay = "text".equalsIgnoreCase(pickedMsgKind) || "photo".equalsIgnoreCase(pickedMsgKind)
                || "location".equalsIgnoreCase(pickedMsgKind);
        boolean mayWipe = mayWipe(ui);
        if (viewOnlyPick(ui)) {
            mayRelay = false;
        }
        // Cancel and Favorite are always present.
        int rows = 1;
        if (mayCopy) {
            rows++;
        }
        if (mayRelay) {
            rows++;
        }
        rows++;
        if (mayWipe) {
            rows++;
        }
        if (mayEdit) {
            rows++;
        }
        // Six rows give 68 + 132 + 8 = 208 px, centred in the area.
        int cardH = msgMenuHeight(rows);
        int cardX = ax + (aw - cardW) / 2;
        int cardY = ay + (ah - cardH) / 2;
        overlayRise(gfx, cardX + cardW / 2, cardY + cardH / 2);
        roundedPanel(gfx, cardX, cardY, cardW, cardH, 14, PANE, 0);
        overlayGrip(gfx, cardX, cardY, cardW);
        // With cardW 230, each slot is 38 px, so the first two emoji centres sit 19 and 57 px in.
        int faceSlotW = cardW / EMOJI_SET.length;
        for (int step = 0; step < EMOJI_SET.length; step++) {
            int ecx = cardX + step * faceSlotW + faceSlotW / 2;
            disc(gfx, ecx, cardY + 21 + 5, 12, PANE_HI);
            String cv = EMOJI_SET[step];
            drawCentered(ui, cv, ecx - faceSlotW / 2, cardY + 21 + 1, faceSlotW, INK);
        }
        drawScaled(gfx, Fonts.bold(), "Message actions", cardX + 16, cardY + 42 + 6, 1.1F, INK);
        // The first action row sits below the 42 px emoji bar and the 26 px header. Rows follow in
        // lanes of 22 px in the order Copy, Forward, Favorite, Edit, Delete, Cancel.
        int actY = cardY + 42 + 26;
        int lane = 0;
        if (mayCopy) {
            paintMenuRow(ui, cardX, actY + lane * 22, cardW, "Copy text", INK);
            lane++;
        }
        if (mayRelay) {
            paintMenuRow(ui, cardX, actY + lane * 22, cardW, "Forward", INK);
            lane++;
        }
        boolean marked = pickedMsgId != null && savedMsgs.contains(pickedMsgId);
        // A message that is already saved shows Unfavorite in its own colour.
        paintMenuRow(ui, cardX, actY + lane * 22, cardW, marked ? "Unfavorite" : "Favorite", marked ? -15043 : INK);
        lane++;
        if (mayEdit) {
            paintMenuRow(ui, cardX, actY + lane * 22, cardW, "Edit", INK);
            lane++;
        }
        if (mayWipe) {
            paintMenuRow(ui, cardX, actY + lane * 22, cardW, pickedMsgMine ? "Delete" : "Delete [admin]", DANGER);
            lane++;
        }
        paintMenuRow(ui, cardX, actY + lane * 22, cardW, "Cancel", INK_SOFT);
        gfx.method_51448().method_22909();
    }

    /**
     * 68 px of emoji bar and header, 22 per row, and 8 of bottom padding.
     */
    private static int msgMenuHeight(int rows) {
        return 68 + rows * 22 + 8;
    }

    /**
     * Hover heat from 0 to 1 is scaled to 0..255 to blend the row background. Rows at 0.01 or less
     * get no background.
     */
    private void paintMenuRow(AppContext ui, int cardX, int rowY, int cardW, String tagText, int color) {
        boolean hov = underCursor(cardX + 8, rowY, cardW - 16, 22);
        float f = heat(heatId(8, tagText.hashCode()), hov);
        if (f > 0.01F) {
            roundedPanel(ui.graphics(), cardX + 8, rowY, cardW - 16, 22, 8,
                    blend(PANE, PANE_HI, Math.round(f * 255.0F)), 0);
        }
        boolean pressed = squeezeOn(ui, hov, cardX + cardW / 2, rowY + 11);
        draw(ui.graphics(), Fonts.bold(), tagText, cardX + 20, rowY + 7, color);
        squeezeOff(ui, pressed);
    }

    private void paintMsgTweak(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        class_332 gfx = ui.graphics();
        // The underlay is the group or direct chat, depending on openCrewId.
        paintUnderlay(ui, openCrewId != null ? Scene.CREW : Scene.SOLO, ax, ay, aw, ah, hx, hy);
        overlayVeil(gfx, -872085748);
        int cardW = Math.min(aw - 28, 250);
        int cardX = ax + (aw - cardW) / 2;
        int cardY = ay + (ah - 104) / 2;
        overlayRise(gfx, cardX + cardW / 2, cardY + 52);
        roundedPanel(gfx, cardX, cardY, cardW, 104, 14, PANE, 0);
        drawScaled(gfx, Fonts.bold(), "Edit message", cardX + 16, cardY + 12, 1.2F, INK);
        pill(gfx, cardX + 14, cardY + 32, cardW - 28, 28, PANE_HI);
        needTweakField(ui, cardX + 26, cardY + 41, cardW - 52, 12);
        // Buttons sit 12 px above the card bottom, with Save at the right edge and Cancel 8 px to
        // its left. With cardW 250, okX is cardX+168 and noX is cardX+92.
        int actY = cardY + 104 - 28 - 12;
        int okX = cardX + cardW - 68 - 14;
        int noX = okX - 68 - 8;
        pill(gfx, noX, actY, 68, 28, PANE_HI);
        drawCentered(gfx, Fonts.bold(), "Cancel", noX, actY + 10, 68, INK);
        pill(gfx, okX, actY, 68, 28, HUE);
        drawCentered(gfx, Fonts.bold(), "Save", okX, actY + 10, 68, ON_HUE);
        gfx.method_51448().method_22909();
    }

    /**
     * Full-screen status composer. With a photo it shows a centred square image, otherwise wrapped
     * preview text on a tone. A caption field and a send disc sit at the bottom.
     */
    private void paintPost(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        class_332 gfx = ui.graphics();
        boolean withPic = postPhoto != null;
        int sheetTint = withPic ? -16381940 : FEED_TONES[Math.floorMod(postToneIdx, FEED_TONES.length)];
        gfx.method_25294(ax, ay, ax + aw, ay + ah, sheetTint);
        int barH = 42;
        int topCy = ay + 20;
        disc(gfx, ax + 22, topCy, 13, 872415231);
        crossGlyph(gfx, ax + 18, topCy - 4, -1);
        // The "Aa" button appears only for text posts.
        if (!withPic) {
            disc(gfx, ax + aw - 54, topCy, 13, 872415231);
            drawCentered(gfx, Fonts.bold(), "Aa", ax + aw - 67, topCy - 4, 26, -1);
        }
        disc(gfx, ax + aw - 22, topCy, 13, 872415231);
        shutterGlyph(gfx, ax + aw - 28, topCy - 5, -1);
        int canvasTop = ay + barH + 4;
        int bottomBarH = 40;
        int canvasEnd = ay + ah - bottomBarH - 4;
        if (withPic) {
            // The square is limited by width minus 16 and by the canvas height, and is centred in
            // both directions.
            int shotSide = Math.min(aw - 16, canvasEnd - canvasTop);
            int shotX = ax + (aw - shotSide) / 2;
            int shotY = canvasTop + (canvasEnd - canvasTop - shotSide) / 2;
            blitSquare(ui, postPhoto.id(), postPhoto.pixels(), shotX, shotY, shotSide, PANE);
            roundOff(gfx, shotX, shotY, shotSide, shotSide, 12, sheetTint);
        } else {
            String teaser = postField != null ? postField.method_1882() : "";
            boolean ghost = teaser == null || teaser.isBlank();
            if (ghost) {
                teaser = "Write something\u2026";
            }
            // The wrap width is divided by the 1.4 scale the lines are drawn at. At most six lines
            // are kept, and the block is centred vertically with 15 px spacing.
            List<String> rows = foldText(ui, teaser, (int) ((aw - 40) / 1.4F));
            if (rows.size() > 6) {
                rows = rows.subList(0, 6);
            }
            int stepY = 15;
            int blockH = rows.size() * stepY;
            int firstY = canvasTop + (canvasEnd - canvasTop - blockH) / 2;
            // The placeholder is drawn in a dimmer tint than real text.
            int inkTint = ghost ? -1996488705 : -1;
            for (int step = 0; step < rows.size(); step++) {
                textoEscaladoNoCentro(gfx, Fonts.bold(), rows.get(step), ax + aw / 2, firstY + step * stepY, 1.4F,
                        inkTint);
            }
        }
        int stripY = ay + ah - bottomBarH;
        int noteX = ax + 12;
        int noteY = stripY + 4;
        int noteH = 32;
        // Works out to aw - 68, leaving room on the right for the send disc. For example, aw 200
        // gives 132.
        int noteW = aw - 12 - 44 - noteX + ax;
        pill(gfx, noteX, noteY, noteW, noteH, blend(sheetTint, 0, 85));
        String ghost = withPic ? "Write a caption\u2026" : "Write your status\u2026";
        needPostField(ui, noteX + 14, noteY + 11, noteW - 28, 12, ghost, blend(sheetTint, 0, 85));
        ghostText(ui, postField, ghost, noteX + 24, noteY + 11, -1711276033);
        // && binds tighter than ||, so a photo post can always be sent, while a text post needs
        // non-blank text.
        boolean liveSend = withPic || postField != null && !postField.method_1882().isBlank();
        int goX = ax + aw - 28;
        int goY = stripY + 20;
        disc(gfx, goX, goY, 16, liveSend ? HUE : 1426063360);
        sendGlyph(gfx, goX - 3, goY - 4, liveSend ? ON_HUE : -1996488705);
    }

    /**
     * Line wrapping is done by ChatRegras.dobrar, which measures width with the current font.
     */
    private static List<String> foldText(AppContext ui, String text, int maxWidth) {
        return ChatRegras.dobrar(text, maxWidth, ui.font()::method_1727);
    }
}
